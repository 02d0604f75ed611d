/*
 * Wraps a JDBC Connection taken from a pool so that client code can use it like any Connection
 * while the pool stays responsible for the physical link. Most methods first call assertOpen and
 * then hand the call unchanged to the wrapped connection. Once the wrapper lets go of it, the
 * field is null and those calls throw SQLException instead. close gives the connection back to the
 * pool for reuse, closeActualConnection and finalize send it to the pool's invalidateConnection,
 * and clearDelegate drops it without telling the pool.
 */
package com.quateren.core.database;

import com.quateren.core.lang.QuaterenException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;

import org.apache.log4j.Logger;

public class PooledConnection implements Connection {
  /**
   * Shared by every instance; only finalize writes to it.
   */
  private static Logger logger = Logger.getLogger(PooledConnection.class);

  // TODO Is it risky to reuse connection object ?
  // Rather than having this null, should we maintain a final object and then have
  // an internal flag ? 
  Connection connection;
  /**
   * Receives the connection on close and on invalidation; getUserName and getDatasourceName also
   * require it to be a DefaultConnectionPool.
   */
  ConnectionPool pool;
  /**
   * Kept only to be handed out through getProvider; nothing else in the wrapper calls it.
   */
  ConnectionProvider provider;

  /**
   * Stores the three references as given, with no null checks; a null connection yields a wrapper
   * that reports closed from the start and throws from every guarded method.
   */
  public PooledConnection(ConnectionProvider provider, ConnectionPool pool, Connection connection) {
    this.connection = connection;
    this.pool = pool;
    this.provider = provider;
  }

  /**
   * Hands the physical connection back to the pool instead of closing it, then drops the reference
   * so this wrapper cannot keep driving a connection the pool may give out again; every method
   * guarded by assertOpen throws afterwards.
   */
  public void close() throws SQLException {
    pool.returnConnection(connection);
    connection = null;
  }

  /**
   * Unlike close, sends the connection to invalidateConnection rather than back for reuse.
   * assertOpen runs first, so a second call, or a call after close, throws SQLException and the
   * pool is never called with null.
   */
  void closeActualConnection() throws SQLException, QuaterenException {
    assertOpen();
    pool.invalidateConnection(connection);
    connection = null;
  }

  /**
   * The one guard for the wrapper's state: a null delegate means closed, invalidated or detached,
   * and all three give the same message.
   */
  private void assertOpen() throws SQLException {
    if (connection == null) {
      throw new SQLException("Connection is closed.");
    }
  }

  public void commit() throws SQLException {
    // Each delegating method below has this shape: check, then forward the call unchanged, so
    // results and exceptions come straight from the wrapped connection.
    assertOpen();
    connection.commit();
  }

  public Statement createStatement() throws SQLException {
    assertOpen();
    return connection.createStatement();
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    assertOpen();
    return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
 }

  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    assertOpen();
    return connection.createStatement(resultSetType, resultSetConcurrency);
  }

  public boolean getAutoCommit() throws SQLException {
    assertOpen();
    return connection.getAutoCommit();
  }

  public String getCatalog() throws SQLException {
    assertOpen();
    return connection.getCatalog();
  }

  public int getHoldability() throws SQLException {
    assertOpen();
    return connection.getHoldability();
  }

  public DatabaseMetaData getMetaData() throws SQLException {
    assertOpen();
    return connection.getMetaData();
  }

  public int getTransactionIsolation() throws SQLException {
    assertOpen();
    return connection.getTransactionIsolation();
  }

  public Map getTypeMap() throws SQLException {
    assertOpen();
    return connection.getTypeMap();
  }

  public SQLWarning getWarnings() throws SQLException {
    assertOpen();
    return connection.getWarnings();
  }

  /**
   * Returns true once the wrapper is closed or detached.
   */
  public boolean isClosed() throws SQLException {
    // A detached wrapper answers true without touching the delegate; otherwise the answer is the
    // wrapped connection's own, so a wrapper still holding a connection the driver has closed also
    // reports true.
    if (connection == null) {
      return true;
    }
    return connection.isClosed();
  }

  public boolean isReadOnly() throws SQLException {
    assertOpen();
    return connection.isReadOnly();
  }

  public String nativeSQL(String sql) throws SQLException {
    assertOpen();
    return connection.nativeSQL(sql);
  }

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    assertOpen();
    return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    assertOpen();
    return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
  }

  public CallableStatement prepareCall(String sql) throws SQLException {
    assertOpen();
    return connection.prepareCall(sql);
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    assertOpen();
    return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    assertOpen();
    return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
  }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    assertOpen();
    return connection.prepareStatement(sql, autoGeneratedKeys);
  }

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    assertOpen();
    return connection.prepareStatement(sql, columnIndexes);
  }

  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    assertOpen();
    return connection.prepareStatement(sql, columnNames);
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException {
    assertOpen();
    return connection.prepareStatement(sql);
  }

  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    assertOpen();
    connection.releaseSavepoint(savepoint);
  }

  public void rollback() throws SQLException {
    assertOpen();
    connection.rollback();
  }

  public void rollback(Savepoint savepoint) throws SQLException {
    assertOpen();
    connection.rollback(savepoint);
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException {
    assertOpen();
    connection.setAutoCommit(autoCommit);
  }

  public void setCatalog(String catalog) throws SQLException {
    assertOpen();
    connection.setCatalog(catalog);
  }

  public void setHoldability(int holdability) throws SQLException {
    assertOpen();
    connection.setHoldability(holdability);
  }

  public void setReadOnly(boolean readOnly) throws SQLException {
    assertOpen();
    connection.setReadOnly(readOnly);
  }

  public Savepoint setSavepoint() throws SQLException {
    assertOpen();
    return connection.setSavepoint();
  }

  public Savepoint setSavepoint(String name) throws SQLException {
    assertOpen();
    return connection.setSavepoint(name);
  }

  public void setTransactionIsolation(int level) throws SQLException {
    assertOpen();
    connection.setTransactionIsolation(level);
  }

  public void setTypeMap(Map map) throws SQLException {
    assertOpen();
    connection.setTypeMap(map);
  }

  public void clearWarnings() throws SQLException {
    assertOpen();
    connection.clearWarnings();
  }

  protected void finalize() throws Throwable {
    // A wrapper that was closed, invalidated or detached has nothing left to clean up.
    if (connection == null) {
      return;
    }

    // TODO Find out why connections are discarded without being closed.
    logger.warn("Connection found to be discarded without closing ", new Throwable());
    logger.info("Finalization of pooled connection instance : " + this);
    
    // Takes the same path as closeActualConnection, not returnConnection; any exception is caught
    // and logged so nothing escapes the finalizer.
    try {
      pool.invalidateConnection(connection);
    } catch (final Exception e) {
      // TODO Remove this once stable.
      logger.error("For the purpose of test ONLY ; should be removed once stable : " + e.getMessage(), e);
    }
  }

  /**
   * No assertOpen here: returns null once the wrapper is closed or detached, so callers must check
   * the result.
   */
  protected Connection getDelegate() {
    return connection;
  }

  // Detaches the underlying connection without returning it to the pool.
  protected void clearDelegate() {
    // The pool is not told, so a caller that still needs the connection must fetch it through
    // getDelegate before calling this.
    connection = null;
  }

  protected ConnectionProvider getProvider() throws SQLException {
    // Checked like the delegating methods even though the provider field stays set after close, so
    // the provider is reachable only while the wrapper is open.
    assertOpen();
    return provider;
  }
  
  public String getUserName() {
  	// Reads the name from the pool's connection factory settings, not from the open connection, so
  	// it still answers after close; if the pool is not a DefaultConnectionPool, the cast throws
  	// ClassCastException.
  	return ((DefaultConnectionPool) pool).getConnectionFactory().getConnectionInfo().getUserName();
  }
  
  public String getDatasourceName() {
  	// Same route and cast as getUserName, returning the data source from the factory's connection
  	// info.
  	return ((DefaultConnectionPool) pool).getConnectionFactory().getConnectionInfo().getDataSource();
  }

  // JDBC 4 methods: handed on to the wrapped connection.

  public java.sql.Clob createClob() throws SQLException {
    assertOpen();
    return connection.createClob();
  }

  public java.sql.Blob createBlob() throws SQLException {
    assertOpen();
    return connection.createBlob();
  }

  public java.sql.NClob createNClob() throws SQLException {
    assertOpen();
    return connection.createNClob();
  }

  public java.sql.SQLXML createSQLXML() throws SQLException {
    assertOpen();
    return connection.createSQLXML();
  }

  public boolean isValid(int timeout) throws SQLException {
    // Per JDBC the timeout is in seconds, and zero means no time limit on the check.
    assertOpen();
    return connection.isValid(timeout);
  }

  public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException {
    connection.setClientInfo(name, value);
  }

  public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException {
    connection.setClientInfo(properties);
  }

  public String getClientInfo(String name) throws SQLException {
    assertOpen();
    return connection.getClientInfo(name);
  }

  public java.util.Properties getClientInfo() throws SQLException {
    assertOpen();
    return connection.getClientInfo();
  }

  public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    assertOpen();
    return connection.createArrayOf(typeName, elements);
  }

  public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    assertOpen();
    return connection.createStruct(typeName, attributes);
  }

  public void setSchema(String schema) throws SQLException {
    assertOpen();
    connection.setSchema(schema);
  }

  public String getSchema() throws SQLException {
    assertOpen();
    return connection.getSchema();
  }

  public void abort(java.util.concurrent.Executor executor) throws SQLException {
    assertOpen();
    connection.abort(executor);
  }

  public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
    assertOpen();
    // The value is passed on unchanged; per JDBC, zero means no timeout.
    connection.setNetworkTimeout(executor, milliseconds);
  }

  public int getNetworkTimeout() throws SQLException {
    assertOpen();
    return connection.getNetworkTimeout();
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    assertOpen();
    // Only the wrapped connection is asked, here and in isWrapperFor, so this wrapper's own type
    // is never matched.
    return connection.unwrap(iface);
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    assertOpen();
    return connection.isWrapperFor(iface);
  }
}
