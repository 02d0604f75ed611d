/*
 * Supplies values by column name for the SQL parameters.
 */
package com.quateren.logger.dblogger;

public interface LoggerData {
    public Object getObject(String name);
}
