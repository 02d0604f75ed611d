package com.quateren.service.persistence.hibernate;

import com.quateren.database.DatabaseManagerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.connection.ConnectionProvider;

/**
 * Use DatabaseManagerFactory.getInstance().getConnection() to get a Connection and
 * release the connection back to the pool using DatabaseManagerFactory.getInstance().release(con)
 */
public class HibernateConnectionProvider implements ConnectionProvider {

    static Logger Log = LogManager.getLogger(HibernateConnectionProvider.class);

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.hibernate.connection.ConnectionProvider#configure(java.util.Properties
     * )
     */
    public void configure(Properties properties) throws HibernateException {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.hibernate.connection.ConnectionProvider#getConnection()
     */
    public Connection getConnection() throws SQLException {

        if (Log.isDebugEnabled()) {
            Log.debug("Entering HibernateConnectionProvider.getConnection()");
        }
        Connection dbConn = DatabaseManagerFactory.getInstance().getConnection();

        return dbConn;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.hibernate.connection.ConnectionProvider#closeConnection(java.sql.Connection)
     */
    public void closeConnection(Connection conn) {

        if (Log.isDebugEnabled()) {
            Log.debug("Entering HibernateConnectionProvider.closeConnection()");
        }
        // The connection is released back to the pool rather than closed directly.
        DatabaseManagerFactory.getInstance().release(conn);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.hibernate.connection.ConnectionProvider#close()
     */
    public void close() throws HibernateException {
    }

    public boolean supportsAggressiveRelease() {
        // Returning false means Hibernate will not release connections after each statement when
        // using this provider.
        return false;
    }

    /**
     * Returns the nearest stack frame whose class is under com.quateren but outside
     * com.quateren.service, or null if no frame matches.
     */
    public static StackTraceElement getCallerStackTraceElement() {
        StackTraceElement[] stackTraceArray = (new Throwable()).getStackTrace();
        for (int i = 0; stackTraceArray != null && i < stackTraceArray.length; i++) {
            String className = stackTraceArray[i].getClassName();

            // Frame 0 is this method itself. It lies in com.quateren.service and so is always
            // skipped.
            if (className.startsWith("com.quateren")
                    && !className.startsWith("com.quateren.service")) {
                return stackTraceArray[i];
            }
        }
        return null;
    }

}
