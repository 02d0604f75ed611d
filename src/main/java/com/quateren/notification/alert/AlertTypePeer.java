package com.quateren.notification.alert;

import java.util.HashMap;

/**
 * Source of the alert type configuration.
 */
public interface AlertTypePeer {

    /**
     * Map from alert type id to template Alert, installed as the cache's alert map.
     */
    public HashMap getAlertMap();

    public HashMap getAlertIdNameMap();
}
