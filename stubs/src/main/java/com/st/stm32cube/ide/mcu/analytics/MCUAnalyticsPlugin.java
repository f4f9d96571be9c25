/* Stand-in for the host IDE, see README. */
package com.st.stm32cube.ide.mcu.analytics;

import org.osgi.framework.FrameworkUtil;

public class MCUAnalyticsPlugin {
    public static String getUniqueIdentifier() {
        return FrameworkUtil.getBundle(MCUAnalyticsPlugin.class).getSymbolicName();
    }
}
