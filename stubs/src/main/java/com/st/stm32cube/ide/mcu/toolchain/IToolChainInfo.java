/* Stand-in for the host IDE, see README. */
package com.st.stm32cube.ide.mcu.toolchain;

public interface IToolChainInfo {
    String getName();

    String getVersion();

    String getMcuConfigExeDebugId();

    String getMcuConfigExeReleaseId();

    String getMcuConfigLibDebugId();

    String getMcuConfigLibReleaseId();
}
