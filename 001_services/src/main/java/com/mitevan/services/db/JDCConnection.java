/*
 * Wraps a physical JDBC connection so that pool code can lease it and callers can use it as an
 * ordinary Connection. lease flags it in use and stamps the time. close hands it back to the
 * owning JDCConnectionPool instead of closing it, and expireLease is what clears the flag again.
 * Every other Connection method forwards straight to the wrapped connection, so statements and
 * transactions act on the real connection. The inuse flag and timestamp are the state the pool
 * reads through inUse and getLastUse.
 */
package com.mitevan.services.db;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A pooled connection: close() returns it to its JDCConnectionPool, all else goes to the wrapped connection.
 */
public class JDCConnection implements Connection {

    /**
     * Owner of this wrapper; close and remove both delegate to it, so it must not be null.
     */
    private JDCConnectionPool pool;
    private Connection conn;
    /**
     * Starts false; within this class only lease sets it and only expireLease clears it.
     */
    private boolean inuse;
    /**
     * Milliseconds since the epoch of the last successful lease, 0 until the first one.
     */
    private long timestamp;

    public JDCConnection(Connection conn, JDCConnectionPool pool) {
        this.conn = conn;
        this.pool = pool;
        this.inuse = false;
        this.timestamp = 0;
    }

    /**
     * Synchronized so that two threads racing for the same connection cannot both see inuse false;
     * exactly one gets true. When the connection is already leased it returns false without
     * touching the timestamp.
     */
    public synchronized boolean lease() {
        if (inuse) {
            return false;
        }
        inuse = true;
        timestamp = System.currentTimeMillis();
        return true;
    }

    /**
     * Asks the driver to confirm the connection within 5 seconds; a thrown SQLException counts as
     * invalid rather than propagating, so callers get a plain yes or no.
     */
    public boolean validate() {
        try {
            return conn.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    public boolean inUse() {
        return inuse;
    }

    public long getLastUse() {
        return timestamp;
    }

    /**
     * Does not close the physical connection, so try-with-resources or a plain close call sends
     * the connection back to the pool; what happens next is up to returnConnection.
     */
    public void close() throws SQLException {
        pool.returnConnection(this);
    }

    /**
     * Clears only the flag; the timestamp keeps the time of the last lease, which getLastUse still
     * reports.
     */
    protected void expireLease() {
        inuse = false;
    }

    /**
     * Remove this connection from the pool, closing the wrapped connection
     */
    public void remove() throws SQLException {
        pool.removeConnection(this);
    }

    /**
     * Exposes the raw connection to package and subclass code; closing what it returns closes the
     * physical connection rather than returning it to the pool.
     */
    protected Connection getConnection() {
        return conn;
    }

    /**
     * From here on each method forwards to the wrapped connection with its arguments unchanged.
     * Objects created here belong to the physical connection and stay open after a return to the
     * pool unless the caller closes them.
     */
    public Statement createStatement() throws SQLException { return conn.createStatement(); }
    public PreparedStatement prepareStatement(String sql) throws SQLException { return conn.prepareStatement(sql); }
    public CallableStatement prepareCall(String sql) throws SQLException { return conn.prepareCall(sql); }
    public String nativeSQL(String sql) throws SQLException { return conn.nativeSQL(sql); }
    public void setAutoCommit(boolean autoCommit) throws SQLException { conn.setAutoCommit(autoCommit); }
    public boolean getAutoCommit() throws SQLException { return conn.getAutoCommit(); }
    public void commit() throws SQLException { conn.commit(); }
    public void rollback() throws SQLException { conn.rollback(); }
    /**
     * Reports the physical connection's state, so it stays false after close() has returned the
     * wrapper to the pool.
     */
    public boolean isClosed() throws SQLException { return conn.isClosed(); }
    public DatabaseMetaData getMetaData() throws SQLException { return conn.getMetaData(); }
    public void setReadOnly(boolean readOnly) throws SQLException { conn.setReadOnly(readOnly); }
    public boolean isReadOnly() throws SQLException { return conn.isReadOnly(); }
    public void setCatalog(String catalog) throws SQLException { conn.setCatalog(catalog); }
    public String getCatalog() throws SQLException { return conn.getCatalog(); }
    public void setTransactionIsolation(int level) throws SQLException { conn.setTransactionIsolation(level); }
    public int getTransactionIsolation() throws SQLException { return conn.getTransactionIsolation(); }
    public SQLWarning getWarnings() throws SQLException { return conn.getWarnings(); }
    public void clearWarnings() throws SQLException { conn.clearWarnings(); }
    public Statement createStatement(int type, int concurrency) throws SQLException { return conn.createStatement(type, concurrency); }
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException { return conn.prepareStatement(sql, type, concurrency); }
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { return conn.prepareCall(sql, type, concurrency); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { return conn.getTypeMap(); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { conn.setTypeMap(map); }
    public void setHoldability(int holdability) throws SQLException { conn.setHoldability(holdability); }
    public int getHoldability() throws SQLException { return conn.getHoldability(); }
    public Savepoint setSavepoint() throws SQLException { return conn.setSavepoint(); }
    public Savepoint setSavepoint(String name) throws SQLException { return conn.setSavepoint(name); }
    public void rollback(Savepoint savepoint) throws SQLException { conn.rollback(savepoint); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { conn.releaseSavepoint(savepoint); }
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException { return conn.createStatement(type, concurrency, holdability); }
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { return conn.prepareStatement(sql, type, concurrency, holdability); }
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { return conn.prepareCall(sql, type, concurrency, holdability); }
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { return conn.prepareStatement(sql, autoGeneratedKeys); }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { return conn.prepareStatement(sql, columnIndexes); }
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { return conn.prepareStatement(sql, columnNames); }
    public Clob createClob() throws SQLException { return conn.createClob(); }
    public Blob createBlob() throws SQLException { return conn.createBlob(); }
    public NClob createNClob() throws SQLException { return conn.createNClob(); }
    public SQLXML createSQLXML() throws SQLException { return conn.createSQLXML(); }
    /**
     * Makes the same check as validate, but with the caller's timeout, and passes SQLException on.
     */
    public boolean isValid(int timeout) throws SQLException { return conn.isValid(timeout); }
    public void setClientInfo(String name, String value) throws SQLClientInfoException { conn.setClientInfo(name, value); }
    public void setClientInfo(Properties properties) throws SQLClientInfoException { conn.setClientInfo(properties); }
    public String getClientInfo(String name) throws SQLException { return conn.getClientInfo(name); }
    public Properties getClientInfo() throws SQLException { return conn.getClientInfo(); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return conn.createArrayOf(typeName, elements); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return conn.createStruct(typeName, attributes); }
    public void setSchema(String schema) throws SQLException { conn.setSchema(schema); }
    public String getSchema() throws SQLException { return conn.getSchema(); }
    public void abort(Executor executor) throws SQLException { conn.abort(executor); }
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { conn.setNetworkTimeout(executor, milliseconds); }
    public int getNetworkTimeout() throws SQLException { return conn.getNetworkTimeout(); }
    /**
     * unwrap and isWrapperFor ask the physical connection, so unwrapping reaches the driver's
     * connection and this wrapper is not considered.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { return conn.unwrap(iface); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return conn.isWrapperFor(iface); }
}
