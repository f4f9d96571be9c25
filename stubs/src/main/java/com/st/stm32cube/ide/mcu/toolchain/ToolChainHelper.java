/* Stand-in for the host IDE, see README. */
package com.st.stm32cube.ide.mcu.toolchain;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

/** The toolchain of a configuration, read from the "toolchain.*" keys of the project's settings file. */
public class ToolChainHelper {

    public static IToolChainInfo getToolChainInfo(IConfiguration config) {
        return new IToolChainInfo() {
            @Override
            public String getName() {
                return config.getSetting("toolchain.name");
            }

            @Override
            public String getVersion() {
                return config.getSetting("toolchain.version");
            }

            @Override
            public String getMcuConfigExeDebugId() {
                return config.getSetting("toolchain.exeDebugId");
            }

            @Override
            public String getMcuConfigExeReleaseId() {
                return config.getSetting("toolchain.exeReleaseId");
            }

            @Override
            public String getMcuConfigLibDebugId() {
                return config.getSetting("toolchain.libDebugId");
            }

            @Override
            public String getMcuConfigLibReleaseId() {
                return config.getSetting("toolchain.libReleaseId");
            }
        };
    }
}
