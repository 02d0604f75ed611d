package com.quateren.util;

import com.quateren.dboperations.report.ReportOperations;
import com.quateren.logger.QuaterenLogger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * When a session ends, drops the report objects bound to it. These are a sequence, a temp table
 * and the registry row, all found through the report id stored for the session id.
 */
public class SessionInfo implements HttpSessionListener {

	static Logger logger = LogManager.getLogger(SessionInfo.class);

    private ServletContext context = null;

    public void sessionCreated(HttpSessionEvent se){
    }

    public void sessionDestroyed(HttpSessionEvent se) {
        cleanupSession(se);
    }

    private void cleanupSession(HttpSessionEvent se) {
        // Reused for each step's result. Each step runs whether or not the previous one succeeded,
        // and failures are only logged.
        boolean flag = false;

        // Create an instance of the ReportOperations class.
        try {
            ReportOperations reportOperations = new ReportOperations(null);

            // Get the current session from the HttpSessionEvent
            HttpSession session = se.getSession();
            QuaterenLogger.logInfo("Performing session clean up for session:" + session.getId());

            // Select the unique temp table id corresponding to the session that is being invalidated.
            String reportId = reportOperations.getReportIdForSessionId(session.getId());

            // If no report was executed as part of this session, then no temp table/sequence exists
            // for that session and have nothing to delete.
            if (reportId == null || reportId.equals("")) {
                QuaterenLogger.logInfo("No database/system object(s) bound to this session:" + session.getId());
                return;
            }

            // Delete the sequence that has the same tempTableId
            try {
                flag = reportOperations.dropSequence(reportId);
            } catch (QuaterenException ae) {
                logger.error("Quateren Exception occured while dropping sequence for session:" + session.getId(), ae);
                flag = false;
            }
            if (flag == false) {
                QuaterenLogger.logInfo("Could not find/delete sequence for session:" + session.getId());
            }
            else {
                // Succeeded in deleting the sequence
                QuaterenLogger.logInfo("Dropped sequence for session:" + session.getId());
            }

            // Delete the temp table that has the same tempTableId
            try {
                flag = reportOperations.dropTemporaryTableById(reportId);
            } catch (QuaterenException ae) {
                logger.error("Quateren Exception occured while dropping table for session:" + session.getId(), ae);
                flag = false;
            }
            if (flag == false) {
                QuaterenLogger.logInfo("Could not find/delete table for session:" + session.getId());
            }
            else {
                // Succeeded in deleting the table.
                QuaterenLogger.logInfo("Dropped table for session:" + session.getId());
            }

            // Now delete the corresponding entry from the master report table (ARREPORTTABLES).
            try {
                flag = reportOperations.deleteReportTableEntryById(reportId);
            } catch (QuaterenException ae) {
                logger.error("Quateren Exception occured while deleting temp table entry for session:" + session.getId(), ae);
                flag = false;
            }
            if (flag == false) {
                QuaterenLogger.logInfo("Could not find/delete temp table entry for session:" + session.getId());
            }
            else {
                // Succeeded!
                QuaterenLogger.logInfo("Deleted temp table entry from ARREPORTTABLES for session:" + session.getId());
            }
        } catch (IllegalStateException ise) {
            // Thrown when the session was already invalidated before its id could be read. Nothing
            // is cleaned up.
            QuaterenLogger.logInfo("No clean is performed as session is already invalidated");
        } catch (QuaterenException ae) {
            // Thrown before any drop step ran; logged with its details.
            logger.error("Quateren Exception occured in cleanupSession() ", ae);
        }

    } // End of cleanupSession
}
