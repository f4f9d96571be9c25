/*
 * Holds the plug-in's shared instance and lazily resolves filesystem paths of command-line tools
 * shipped inside the bundle's tools folder. start sets the instance and stop clears it, and the
 * path getters call getDefault, so they only work while the plug-in is started. Each resolved path
 * is cached in a static field after the first successful lookup. If resolution throws, the field
 * stays null and the next call tries again.
 */
package zendelio;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "com.st.stm32cube.ide.mcu.buildanalyzer.ui"; //$NON-NLS-1$

    /**
     * Each tool name is joined to TOOLS_DIR to form a bundle-relative path, e.g.
     * "tools/arm-none-eabi-objdump".
     */
    public static final String TOOLS_DIR = "tools"; //$NON-NLS-1$
    public static final String TOOL_ADDR2LINE = "arm-none-eabi-addr2line"; //$NON-NLS-1$
    public static final String TOOL_OBJDUMP = "arm-none-eabi-objdump"; //$NON-NLS-1$
    public static final String TOOL_CXXFILT = "arm-none-eabi-c++filt"; //$NON-NLS-1$

    // The shared instance
    private static Activator plugin;

    /**
     * Cached absolute paths, null until the first successful lookup in the matching getter.
     */
    private static String addr2linePath = null;
    private static String objdumpPath = null;

    /**
     * The constructor
     */
    public Activator() {
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Must be set before any tool path is requested, because the getters reach the bundle
        // through getDefault.
        plugin = this;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before the superclass stops, so getDefault returns null from here on.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }

    public static ImageDescriptor getImageDescriptor(String path) {
        // The image path is looked up inside this bundle, identified by PLUGIN_ID.
        return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

    public static String getAddr2LinePath() {
        if (addr2linePath == null) {
            URL fileUrl = FileLocator.find(getDefault().getBundle(), new Path(TOOLS_DIR + "/" + TOOL_ADDR2LINE), null);
            try {
                // toFileURL turns the bundle entry into a file: URL, extracting it to disk if
                // needed, so the tool can be run as an external process.
                addr2linePath = FileLocator.toFileURL(fileUrl).getPath();
            } catch (IOException e) {
                // The cached path stays null, so a later call repeats the lookup.
                e.printStackTrace();
            }
        }
        return addr2linePath;
    }
    
    public static String getObjdumpPath() {
        if (objdumpPath == null) {
            URL fileUrl = FileLocator.find(getDefault().getBundle(), new Path(TOOLS_DIR + "/" + TOOL_OBJDUMP), null);
            try {
                // Here the exception is dropped without output, and the method returns null.
                objdumpPath = FileLocator.toFileURL(fileUrl).getPath();
            } catch (IOException e) {
            }
        }
        return objdumpPath;
    }
    
}
