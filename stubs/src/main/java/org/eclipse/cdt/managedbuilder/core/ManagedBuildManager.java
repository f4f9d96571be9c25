/* Stand-in for the host IDE (CDT managed build), see README. */
package org.eclipse.cdt.managedbuilder.core;

import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Status;

/** A project's configurations, read from its settings file (see README); the first is the default. */
public class ManagedBuildManager {

    public static final String SETTINGS_FILE = "mcu-build.properties";

    private static final Pattern MACRO = Pattern.compile("\\$\\{(\\w+)\\}");

    /**
     * Unlike CDT, which keeps build settings in the .cproject file, this stub reads its
     * configurations from mcu-build.properties and returns null when that file cannot be read.
     */
    public static IManagedBuildInfo getBuildInfo(IProject project) {
        Properties settings = new Properties();
        try (InputStream in = project.getFile(SETTINGS_FILE).getContents(true)) {
            settings.load(in);
        } catch (Exception e) {
            return null;
        }
        String[] names = settings.getProperty("configurations", "").split("\\s*,\\s*");
        IConfiguration[] configurations = new IConfiguration[names.length];
        for (int i = 0; i < names.length; i++) {
            configurations[i] = new Configuration(project, names[i], settings);
        }
        IManagedProject managedProject = () -> configurations;
        return new IManagedBuildInfo() {
            @Override
            public IConfiguration getDefaultConfiguration() {
                return configurations[0];
            }

            @Override
            public IManagedProject getManagedProject() {
                return managedProject;
            }
        };
    }

    /** Resolves the configuration macros PWD (its build folder) and the artifact's prefix and file name. */
    public static IBuildMacroProvider getBuildMacroProvider() {
        return (value, nonexistentMacrosValue, listDelimiter, contextType, contextData) -> {
            if (contextType != IBuildMacroProvider.CONTEXT_CONFIGURATION || !(contextData instanceof Configuration)) {
                throw new BuildMacroException(Status.error("No configuration to resolve " + value));
            }
            Configuration config = (Configuration) contextData;
            Matcher matcher = MACRO.matcher(value);
            return matcher.replaceAll(m -> Matcher.quoteReplacement(config.macro(m.group(1), nonexistentMacrosValue)));
        };
    }

    private static class Configuration implements IConfiguration {
        private final IProject project;
        private final String name;
        private final Properties settings;

        Configuration(IProject project, String name, Properties settings) {
            this.project = project;
            this.name = name;
            this.settings = settings;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getBaseId() {
            return getSetting("baseId");
        }

        @Override
        public String getSetting(String key) {
            return settings.getProperty(name + "." + key, settings.getProperty(key));
        }

        /**
         * Only these three macros resolve; any other, such as ConfigName, which CDT resolves,
         * gives nonexistentMacrosValue, and listDelimiter is ignored.
         */
        String macro(String macro, String undefined) {
            switch (macro) {
            case "PWD":
                return project.getLocation().append(name).toOSString();
            case "BuildArtifactFilePrefix":
                return getSetting("artifactPrefix") == null ? "" : getSetting("artifactPrefix");
            case "BuildArtifactFileName":
                String extension = getSetting("artifactExtension");
                String artifact = getSetting("artifactName");
                return artifact == null ? undefined : extension == null ? artifact : artifact + "." + extension;
            default:
                return undefined;
            }
        }
    }
}
