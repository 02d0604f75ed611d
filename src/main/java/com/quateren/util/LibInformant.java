/*
 * Routes informative log messages from library code to one optional process-wide LibInform
 * callback held in a static field. setLoggingCallback installs or replaces it, loggingOn reports
 * whether one is set, and both logOptional forms forward to it, the array form first joining its
 * parts into one string. While no callback is set, every logging call does nothing. main is a
 * console self-test that logs before and after installing a local logger.
 */
package com.quateren.util;

public class LibInformant {
  /**
   * Shared by all callers in the process; null means logging is off.
   */
  private static LibInform m_logCallback = null;

  //--------
  // used at startup to set a logging callback for informative messages:
  public static synchronized LibInform setLoggingCallback(LibInform logger) {
    // Returns the previous callback, so a caller can restore it later; passing null turns logging
    // off.
    LibInform hold = m_logCallback;
    m_logCallback = logger;
    return hold;
  }

  //--------

  public static boolean loggingOn() {
    return (m_logCallback != null);
  }

  //--------
  public static void logOptional(int level, String msg) {

    if (m_logCallback != null) {
      // Any Throwable raised by the callback is swallowed, so a failing logger never reaches the
      // code that logged.
      try {
        if (msg != null) {
          m_logCallback.logOptional(level, msg);
        } else {
          // A null message is forwarded as an empty string, so the callback never receives null.
          m_logCallback.logOptional(level, "");
        }

      } catch ( Throwable ex ) {
        // do nothing
      }
    }
  }

  //--------
  public static void logOptional(int level, Object [] msgs) {
    // The string is built only when a callback is set. Parts are joined with no separator, and
    // null elements appear as the text "null".
    if (m_logCallback != null) {
      StringBuffer b = new StringBuffer( );
      for (int i=0; i<msgs.length; i++) {
        if (msgs[i] != null) {
          b.append( msgs[i].toString() );
        } else {
          b.append("null");
        }
      }
      logOptional(level, b.toString());
    } 
  }
 
  //--------
  public static void main(String args[]) {
    // local test class to test logging calls
    class testLogger 
          implements com.quateren.util.LibInform
    {
     public void logOptional(int lvl, String msg) {
      System.out.println("testLogger called with LogLevel="+lvl+", Message='"+msg+"'");
     }
    }; 
    
    System.out.println("start LibInformant.main() test.");
    try {
      System.out.println("Log when logger null:");
      // No callback is installed yet, so this call must print nothing.
      LibInformant.logOptional(1,
                               "ERROR: this msg should not be output");
                               
      
      System.out.println("set the logger to valid class");
      try {
        testLogger myLogger = new testLogger();
        LibInformant.setLoggingCallback(myLogger); // associate the class with the logger calls
        System.out.println("OK: setLoggingCallback accepted "+"testLogger"+" as logger");
      } catch (Exception ex) {
        System.out.println("ERROR: setLoggingCallback causes exception:");
        return;
      }

      System.out.println("test logging:");
      LibInformant.logOptional(2, 
                               "required info message");
      // The four parts arrive as the single message "fatal info as an array of String objects".
      LibInformant.logOptional(5, 
                               new Object[] {"fatal info "
                                             , "as an "
                                             , "array of "
                                             , "String objects"});

    } catch ( Throwable ex ){
      System.out.println("ERROR: caught unexpected exception:");
      return;
    }


    System.out.println("end LibInformant.main() test");

  } // end main()

  //-------------------------------
} // end class LibInformant
