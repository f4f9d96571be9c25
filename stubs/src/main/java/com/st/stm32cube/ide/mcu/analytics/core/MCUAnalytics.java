/* Stand-in for the host IDE, see README. */
package com.st.stm32cube.ide.mcu.analytics.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;

/** The analytics service: what it is sent is written to the Eclipse log, and sent nowhere. */
public class MCUAnalytics {

    private static final List<String> events = new ArrayList<>();

    public static synchronized void registerEvent(IProject project, String event) {
        events.add(project == null ? event : project.getName() + ": " + event);
    }

    public static synchronized void sendAnalyticsData() {
        for (String event : events) {
            log("Analytics event " + event);
        }
        events.clear();
    }

    public static void sendAnalyticsData(IProject project, Map<String, String> data) {
        log("Analytics data " + project.getName() + ": " + new TreeMap<>(data));
    }

    private static void log(String message) {
        Platform.getLog(MCUAnalytics.class).info(message);
    }
}
