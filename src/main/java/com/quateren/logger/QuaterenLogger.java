package com.quateren.logger;

import com.quateren.thread.util.BooleanThreadLocal;
import com.quateren.thread.util.StackThreadLocal;
import com.quateren.util.QuaterenException;

import java.sql.SQLException;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <CODE>QuaterenLogger</CODE> represents wrapper on top of the Log4j
 * <CODE>Logger</CODE> object.
 */
public class QuaterenLogger {

    /**
     * Public and not final: assigning it replaces the logger for every caller of this class.
     */
    public static Logger Log;

    public static final String NEWLINE = "^";

    // Default INFO logging is enabled
    private static BooleanThreadLocal infoEnabled = new BooleanThreadLocal(true);

    private static BooleanThreadLocal stackInfoEnabled = new BooleanThreadLocal(false);

    private static BooleanThreadLocal debugEnabled = new BooleanThreadLocal(true);

    private static StackThreadLocal ndc = new StackThreadLocal();

    static {
        // Configure the logger.
        System.out.println("Configuring Log4j in QuaterenLogger");
        // Runs once on first use of the class and prints both messages to standard output.
        Log = LogManager.getLogger("com.quateren.DEFAULT");
        System.out.println("DEFAULT QuaterenLogger defined");
    }
    
    public static Stack getNDC() {
        return ndc.getStack();
    }

    public static void resetNDC() {
        ndc.reset();
    }

    public static void pushNDC(Object obj) {
        ndc.push(obj);
    }

    public static Object popNDC() {
        return ndc.pop();
    }

    public static Object peekNDC() {
        return ndc.peek();
    }
    
    
    public static void logNDC() {
    	// Stack.toString renders the entries as "[a, b, c]", bottom first.
    	logInfo(getNDC().toString());    	
    }
    
    
    /**
     * This will tell whether stack info should be printed along with the log.
     * 
     * @return true for logging stack otherwise false.
     */
    public static boolean isStackInfoEnabled() {
        return stackInfoEnabled.booleanValue();
    }

    /**
     * This will set weather stack info can be logged.
     * 
     * @param stackInfoEnabled
     */
    public static void setStackInfoEnabled(boolean stackInfoEnabled) {
        QuaterenLogger.stackInfoEnabled.set(stackInfoEnabled);
    }

    /**
     * This will tell whether info logging is enabled.
     * 
     * @return true for enabled level otherwise false.
     */
    public static boolean isInfoEnabled() {
        return infoEnabled.booleanValue();
    }
    
    /**
     * This will enable/disable the info logging.
     * @param logEnabled
     */
    public static void setInfoEnabled(boolean logEnabled) {
    	infoEnabled.set(logEnabled);
    }
    

    /**
     * Checks whether debug logging is enable or not.
     * 
     * @return true for enabled level otherwise false.
     */
    public static boolean isDebugEnabled() {
        return debugEnabled.booleanValue();
    }

    public static void setDebugEnabled(boolean logEnabled) {
    	debugEnabled.set(logEnabled);
    }
    

    /**
     * Logs the error.
     * 
     * @param text
     * 			   Error associated with the logging level.
     * @param e
     * 			   An exception that has occurred.
     */
    public static void logException(Exception e, String text) {
        // With stack info enabled the text is prefixed by the first frame outside this class, e.g.
        // "com.x.Foo.bar(Foo.java:10)::text".
        Log.error((isStackInfoEnabled() ? getCallerStackTraceElement() + "::"
                : "")
                + text, e);
    }

    /**
     * Logs the error text.
     * @param text
     */
    public static void logError(String text) {
        Log.error((isStackInfoEnabled() ? getCallerStackTraceElement() + "::"
                : "")
                + text);
    }

    public static void logError(String text, SQLException sqle) {
        // sqle must be non-null; its code, SQL state and message are appended to the text.
        String tmp = (isStackInfoEnabled() ? getCallerStackTraceElement()
                + "::" : "")
                + text
                + " Error Code :"
                + sqle.getErrorCode()
                + " Error State :"
                + sqle.getSQLState()
                + " Error Message :"
                + sqle.getMessage();

        Log.error(tmp, sqle);
    }

    public static void logError(String text, QuaterenException ae) {
        String tmp = (isStackInfoEnabled() ? getCallerStackTraceElement()
                + "::" : "") + text + " Error Code :" + ae.getErrorCode()
                + " Error Message :" + ae.getMessage();

        Log.error(tmp, ae);
    }

    public static void logError(String text, Exception e) {
        String tmp = (isStackInfoEnabled() ? getCallerStackTraceElement()
                + "::" : "")
                + text;
        Log.error(tmp, e);
    }

    public static void logDebug(final String text) {
        // This flag is checked before Log4j's own debug level, so both must allow the message.
        if (isDebugEnabled()) {
            Log
                    .debug((isStackInfoEnabled() ? getCallerStackTraceElement()
                            + "::"
                            : "")
                            + text);
        }
    }

    public static void logInfo(final String text) {
        if (isInfoEnabled()) {
            Log
                    .info((isStackInfoEnabled() ? getCallerStackTraceElement()
                            + "::" : "")
                            + text);
        }
    }

    public static void logStackTrace() {
        logDebug(getStackTrace());
    }

    public static StackTraceElement getCallerStackTraceElement() {
        // Frame 0 is this method, so all leading frames from this class are skipped to reach the
        // caller. Returns null if every frame is in this class.
        StackTraceElement[] stackTraceArray = new Throwable().getStackTrace();
        
        for (int i = 0; stackTraceArray != null && i < stackTraceArray.length; i++) {
            if (!QuaterenLogger.class.getName().equals(
                    stackTraceArray[i].getClassName())) {
                return stackTraceArray[i];
            }
        }
        
        return null;
    }

    public static String getStackTrace() {
        StackTraceElement[] stackTraceArray = new Throwable().getStackTrace();
        StringBuffer stackTrace = new StringBuffer();    
        
        // Drops every frame from this class, not only the leading ones.
        for (int i = 0; stackTraceArray != null && i < stackTraceArray.length; i++) {
            if (!QuaterenLogger.class.getName().equals(
                    stackTraceArray[i].getClassName())) {
                stackTrace.append("\tat " + stackTraceArray[i] + "\n");
            }
        }
        return stackTrace.toString();
    }
    
}
