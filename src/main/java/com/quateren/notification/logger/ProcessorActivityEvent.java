/*
 * Holds one processor activity record: four integer ids fixed at construction plus two key-value
 * lists, info and reasons, that callers fill before logging. ProcessorActivityLogger reads these
 * package-private fields directly when it builds insert parameters.
 */
package com.quateren.notification.logger;

import com.quateren.logger.activity.ActivityEvent;
import com.quateren.util.InfoList;

public class ProcessorActivityEvent extends ActivityEvent {

    int processorId;
    int actionId;
    int resourceId;
    int statusId;
    InfoList infoList = new InfoList();
    InfoList reasonList = new InfoList();
    
    
    public ProcessorActivityEvent(int processorId, int actionId, int resourceId, int statusId) {
        super();
        this.processorId = processorId;
        this.actionId = actionId;
        this.resourceId = resourceId;
        this.statusId = statusId;
    }

    
    public void addReason(String key, String value){
        reasonList.put(key, value);
    }
    
    public void addInfo(String key, String value){
        infoList.put(key, value);
    }

}
