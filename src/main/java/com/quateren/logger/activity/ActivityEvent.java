package com.quateren.logger.activity;

/**
 * Base class of the events handed to QuaterenActivityLogger.logActivity; each ActivityService
 * picks out the subclasses it logs.
 */
public class ActivityEvent {

    public ActivityEvent() {
    }
}
