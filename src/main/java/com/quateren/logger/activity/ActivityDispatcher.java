package com.quateren.logger.activity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the activity services by class name and hands each event to every one of them. Adding a
 * class name again replaces its service.
 */
public class ActivityDispatcher {
    private Map services = new LinkedHashMap();

    public synchronized void addService(String className, ActivityService service) {
        services.put(className, service);
    }

    public synchronized void log(ActivityEvent event) {
        for (Iterator iter = services.values().iterator(); iter.hasNext();) {
            ((ActivityService) iter.next()).log(event);
        }
    }
}
