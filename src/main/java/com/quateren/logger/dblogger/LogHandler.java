/*
 * Writes LoggerData to the database once init supplies the settings.
 */
package com.quateren.logger.dblogger;

public interface LogHandler {
    public void init(LoggerInfo loggerInfo);

    public void logToDatabase(LoggerData loggerData);
}
