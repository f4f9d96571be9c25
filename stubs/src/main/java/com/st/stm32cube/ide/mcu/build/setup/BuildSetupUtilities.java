/* Stand-in for the host IDE, see README. */
package com.st.stm32cube.ide.mcu.build.setup;

import com.st.stm32cube.ide.mcu.productdb.core.Board;
import com.st.stm32cube.ide.mcu.productdb.core.ITargetObject;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

/** The build setup of a configuration, read from the project's settings file (see README). */
public class BuildSetupUtilities {

    public enum BuildType {
        Executable, StaticLibrary
    }

    public static ITargetObject getBoard(IConfiguration config) {
        String name = config.getSetting("board");
        return name == null ? null : new Board(name, Boolean.parseBoolean(config.getSetting("boardGeneric")));
    }

    public static ITargetObject getMcu(IConfiguration config) {
        String name = config.getSetting("mcu");
        return name == null ? null : () -> name;
    }

    public static String getOptimization(IConfiguration config) {
        return config.getSetting("optimization");
    }

    public static String getDialect(IConfiguration config) {
        return config.getSetting("dialect");
    }

    public static boolean isParallelBuildEnabled(IConfiguration config) {
        return Boolean.parseBoolean(config.getSetting("parallelBuild"));
    }
}
