package com.quateren.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The DatabaseManager class interface.
 */
public interface IDatabaseManager {
    /**
     * Gets a valid connection from the pool or creates a new one if the existing one is in invalid state
     *
     * @return the connection
     * @throws SQLException SQL Error
     */
    Connection getConnection() throws SQLException;

    /**
     * Releases the given connection to the pool for re-use
     *
     * @param newConnection the connection
     */
    void release(Connection newConnection);

    /**
     * Closes the database connection if it is not closed  and logs the failure
     *
     * @param failedConn The connection
     * @param tries The tries.
     * @return True if the connection has to be retried, otherwise false.
     *
     * @throws SQLException SQL Error
     */
    boolean failedDatabaseConnection(Connection failedConn, int tries) throws SQLException;

    /**
     * Closes the database connection if it is not closed  and logs the failure
     * @param failedConn the connection
     * @param e sql exception
     * @return True if the connection has to be retried, otherwise false.
     * @throws SQLException SQL Error
     */
    boolean failedDatabaseConnection(Connection failedConn, SQLException e) throws SQLException;

    /**
     * Closes the database connection if it is not closed  and logs the failure
     * @param failedConn the connection
     * @param e sql exception
     * @param tries The tries.
     * @return True if the connection has to be retried, otherwise false.
     *
     * @throws SQLException SQL Error
     */
    boolean failedDatabaseConnection(Connection failedConn, SQLException e, int tries) throws SQLException;

    /**
     * Gets Timezone
     * @return The timezone.
     */
    String getTimezone();

    /**
     * Gets DB User
     *
     * @return The database user id.
     */
    String getDBUser();

    /**
     * Close the database connection.
     */
    void close();

}
