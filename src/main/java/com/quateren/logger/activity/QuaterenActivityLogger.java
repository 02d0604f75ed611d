/*
 * Keeps one static dispatcher shared by every caller in the JVM: addService turns a
 * comma-separated list of class names into instances and registers each with it by name, and
 * logActivity passes each event to it.
 */
package com.quateren.logger.activity;

import com.quateren.logger.QuaterenLogger;

import java.util.StringTokenizer;

public class QuaterenActivityLogger {
    private static ActivityDispatcher dispatcher = new ActivityDispatcher();

    public QuaterenActivityLogger() {
    }

    public static void addService(String classNames) {
        if (classNames != null) {
            StringTokenizer st = new StringTokenizer(classNames, ",");
            while (st.hasMoreTokens()) {
                String className = st.nextToken().trim();
                try {
                    // Each name is trimmed first; a class that fails to load, construct or cast is
                    // reported and skipped, and the other names are still tried.
                    ActivityService instance = (ActivityService) Class.forName(className).newInstance();
                    dispatcher.addService(className, instance);
                    QuaterenLogger.logInfo("Added activity logging service, class:" + className);
                }
                catch (Throwable t) {
                    QuaterenLogger.logInfo("Could not add activity logging service, class:" + className);
                    t.printStackTrace();
                }
            }
        }
    }

    public static void logActivity(ActivityEvent event) {
        dispatcher.log(event);
    }
}
