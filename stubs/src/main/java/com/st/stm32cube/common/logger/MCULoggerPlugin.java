/* Stand-in for the host IDE, see README. */
package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/** Writes to the Eclipse log. */
public class MCULoggerPlugin {
    public static void logException(String pluginId, Throwable e) {
        Platform.getLog(MCULoggerPlugin.class).log(new Status(IStatus.ERROR, pluginId, String.valueOf(e.getMessage()), e));
    }
}
