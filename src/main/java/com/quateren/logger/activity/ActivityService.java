package com.quateren.logger.activity;

/**
 * Interface for activity logging services
 */
public interface ActivityService {
    /**
     * Implementations need a public no-argument constructor, because QuaterenActivityLogger creates
     * them by class name.
     */
    public void log(ActivityEvent event);
    public void flush();
}
