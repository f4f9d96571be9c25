/* Stand-in for the host IDE, see README. */
package com.st.stm32cube.ide.mcu.analytics.core;

import java.util.concurrent.TimeUnit;

public class MCUAnalyticsUtils {

    /** Lower case, blanks turned into underscores: "Static Library" gives "static_library". */
    public static String format(String value) {
        return value.trim().toLowerCase().replaceAll("\\s+", "_");
    }

    /** The whole range units that hold the duration, for example 125 s in minutes gives "2-3 minutes". */
    public static String getDurationRangeValue(long duration, TimeUnit unit, TimeUnit rangeUnit) {
        long start = rangeUnit.convert(duration, unit);
        return start + "-" + (start + 1) + " " + rangeUnit.name().toLowerCase();
    }
}
