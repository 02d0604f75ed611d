/*
 * Writes ProcessorActivityEvents to a database table through QueryRunner batch inserts. log
 * ignores other event types, appends to a shared static buffer and flushes once the buffer holds
 * MAX_TO_BUFFER events; since that is 1, each accepted event is written at once. flush copies the
 * buffer into an array, builds one parameter list per event and clears the buffer, all under the
 * buffer's lock. A separate static table holds per-transaction vectors keyed by a wrapping
 * counter.
 */
package com.quateren.notification.logger;

import com.quateren.dboperations.util.QueryRunner;
import com.quateren.logger.activity.ActivityEvent;
import com.quateren.logger.activity.ActivityService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ProcessorActivityLogger implements ActivityService {
    
    private static final int MAX_TO_BUFFER = 1;
    private static final int MAX_TRANSACTIONS = 1000;
    
    // The table is in sql/arafprocessoractivity.sql
    private static final String INSERT_QUERY = "INSERT INTO ARAFPROCESSORACTIVITY "
            + "(PROCESSORID, ACTIONID, RESOURCEID, STATUSID, INFO, REASON) VALUES (?, ?, ?, ?, ?, ?)";
    
    private static final Vector eventBuffers = new Vector(MAX_TO_BUFFER);
    private static Hashtable transBuffer = new Hashtable();
    
    private static int transBufferCount = 0;
    
    
    /**
     * Stores an empty vector under the next counter value, as a string key, and returns that
     * number. Numbers repeat after MAX_TRANSACTIONS calls, and reusing a number replaces the
     * vector stored under it.
     */
    public static int startLoggingInTrans() {

        int nextCount = getNextBufferCount();
        
        transBuffer.put(String.valueOf(nextCount), new Vector());
        return nextCount;
        
    }

    /**
     * Returns the next buffer number, wrapping around at MAX_TRANSACTIONS.
     */
    private static int getNextBufferCount() {
        synchronized (ProcessorActivityLogger.class)
        {
            // Taking the modulo before incrementing keeps returned values in 0..999: after 999 is
            // returned the counter holds 1000, which the next call reduces to 0.
            transBufferCount = transBufferCount%MAX_TRANSACTIONS;
            
            return transBufferCount++;            
        }
 
    }


    public void log(ActivityEvent event) {
        
        // check to see if the event is log- able
        if (!(event instanceof ProcessorActivityEvent)) return;
        
        synchronized(eventBuffers)
        {
            eventBuffers.add(event);
            if (eventBuffers.size() == MAX_TO_BUFFER)
            {
                flush();
            }
        }
    }
    
    
    public void flush()
    {
        synchronized(eventBuffers)
        {

            int numEvents = eventBuffers.size();
            
            if (numEvents > 0) {
                ProcessorActivityEvent[] events = (ProcessorActivityEvent[])eventBuffers.toArray(new ProcessorActivityEvent[eventBuffers.size()]);
                logEventToDB(events);
            }            
                        
            // Cleared under the same lock that log takes, so no event can be added between the
            // write and the clear.
            eventBuffers.clear();
        }

    }
    
    
    private void logEventToDB(ProcessorActivityEvent[] event) {
        
        ArrayList[] paramLists = new ArrayList[event.length];
        for (int i = 0; i < event.length; i++) {
            ArrayList params = new ArrayList();
            params.add(Integer.valueOf(event[i].processorId));
            params.add(Integer.valueOf(event[i].actionId));
            params.add(Integer.valueOf(event[i].resourceId));
            params.add(Integer.valueOf(event[i].statusId));
            // The INFO and REASON columns receive the lists' toString output, in the same order as
            // the placeholders in INSERT_QUERY.
            params.add(event[i].infoList.toString());
            params.add(event[i].reasonList.toString());
            paramLists[i] = params;
        }
        QueryRunner.executeBatch(INSERT_QUERY, paramLists);
    }
}
