package com.mitevan.services.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

public class JDCConnectionPool {

    private Vector connections;
    private String url, user, password;
    /**
     * Both timeouts are compared against System.currentTimeMillis(), so they are in milliseconds.
     */
    private long timeout = 60000;                   // 60-second default timeout
    private long idleConnectionTimeout = 600000;    // 10 min.
    private ConnectionReaper reaper;
    private int poolsize = 10;                      // default pool size threshold
    private boolean debugEnabled = false;
    /**
     *
     *
     *
     * <p><b>Description:</b>  Constructor of the JDCConnectionPool class.
     *
     * <br><br>
     * @param url                    database URL
     * @param user                   database user
     * @param password               database password
     * @param poolsize               number of connections above which idle ones are removed
     * @param timeout                time after which an in-use connection is considered stale
     * @param idleConnectionTimeout  time after which an unused connection is considered idle
     * @param debugEnabled           debug output enabled
     */
    public JDCConnectionPool(String url, String user, String password,
                             int poolsize, long timeout,
                             long idleConnectionTimeout, boolean debugEnabled) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.poolsize = poolsize;
        this.timeout = timeout;
        this.idleConnectionTimeout = idleConnectionTimeout;
        this.debugEnabled = debugEnabled;
        connections = new Vector();
        // The reaper is started before the constructor returns and is handed this pool.
        reaper = new ConnectionReaper(this);
        reaper.start();
        if (debugEnabled) {
            System.out.println("JDCConnectionPool:New connection pool created.");
        }
    }
    /**
     *
     *
     * <p><b>Description:</b>  Close stale connections, and connections that have been idle past the idleTimeout while we have more than pool size connections
     *
     * <br><br>
     */
    public synchronized void reapConnections() {
        if (debugEnabled)
            System.out.println("JDCConnectionPool:reapConnections(): Looking for Stale connections...");
        // Cutoffs are in milliseconds. With timeout 60000 and the clock at 1,000,000, the stale
        // cutoff is 940,000, so a leased connection last used at 900,000 is checked with
        // validate().
        long stale = System.currentTimeMillis() - timeout;
        long idle = System.currentTimeMillis() - idleConnectionTimeout;
        // Iterates over a copy because removeConnection() deletes from connections, and removing
        // from the Vector being enumerated would skip elements.
        Enumeration connlist = ((Vector)connections.clone()).elements();
        JDCConnection conn;
        while ((connlist != null) && (connlist.hasMoreElements())) {
            conn = (JDCConnection)connlist.nextElement();
            //Check for stale connections (too long locked and no longer valid)
            if ((conn.inUse()) && (stale > conn.getLastUse()) && !conn.validate()) {
                if (debugEnabled)
                    System.out.println("JDCConnectionPool:reapConnections(): Connection " + conn + " is stale - removing.");
                removeConnection(conn);
            }
            //Check for pool size cleanup - remove connections > poolsize that are idle for idle timeout
            if (connections.size() > poolsize) {
                // Only the surplus above poolsize is removed, and only unleased connections past
                // the idle cutoff. With 13 connections and poolsize 10, at most 3 go.
                int removeCount = connections.size() - poolsize;
                if (debugEnabled)
                    System.out.println("JDCConnectionPool:reapConnections(): There are " + connections.size() + " connections (" + removeCount + " more than threshold=" + poolsize + ") - Attempt to remove idle connections");
                connlist = ((Vector)connections.clone()).elements();
                while ((connlist != null) && (connlist.hasMoreElements()) && (removeCount > 0)) {
                    conn = (JDCConnection)connlist.nextElement();
                if (debugEnabled)
                    System.out.println("JDCConnectionPool:reapConnections(): inUse=" + conn.inUse() + " idle=" + idle + " lastUse=" + conn.getLastUse());
                    if (!conn.inUse() && idle > conn.getLastUse()) {
                        if (debugEnabled)
                            System.out.println("JDCConnectionPool:reapConnections(): Connection " + conn + " is idle - removing.");
                        removeConnection(conn);
                        removeCount--;
                    }
                }
            }
        }
    }
    /**
     *
     *
     * <p><b>Description:</b>  Close all connections in the pool
     *
     * <br><br>
     */
    public synchronized void closeConnections() {
        // Closes every connection, including ones still leased to callers.
        Enumeration connlist = ((Vector)connections.clone()).elements();
        JDCConnection conn;
        while ((connlist != null) && (connlist.hasMoreElements())) {
            conn = (JDCConnection)connlist.nextElement();
            removeConnection(conn);
        }
    }
    /**
     *
     *
     * <p><b>Description:</b>  Close the connection and remove it from the pool
     *
     * <br><br>
     */
    protected synchronized void removeConnection(JDCConnection conn) {
        if (debugEnabled)
            System.out.println("JDCConnectionPool:removeConnection(): Removing connection " + conn + " from pool=" + this + " size=" + connections.size());
        try {
            if (debugEnabled)
                System.out.println("JDCConnectionPool:removeConnection(): Attempting to close connection first");
            // Removal still happens when close() throws SQLException; any other exception leaves
            // the connection in the pool.
            conn.getConnection().close();
        }
        catch(java.sql.SQLException e) {
            System.out.println("JDCConnectionPool:removeConnection() close failed but removing anyway: " + e.getMessage());
        }
        //Remove connection from array
        connections.removeElement(conn);
        if (debugEnabled)
            System.out.println("JDCConnectionPool:removeConnection(): Pool=" + this + " size now: " + connections.size());
    }
    /**
     *
     *
     *
     * <p><b>Description:</b>  Leases a connection from the pool, creating a new one if none is available
     * @return a leased connection
     * <br><br>
     */
    public synchronized Connection getConnection() throws SQLException {
        // The pool has no upper bound. When no existing connection can be leased, a new one is
        // always opened; poolsize only limits what reapConnections() keeps.
        JDCConnection c;
        for (int i = 0; i < connections.size(); i++) {
            c = (JDCConnection)connections.elementAt(i);
            if (c.lease()) {
                if (debugEnabled) {
                    System.out.println("JDCConnectionPool:getConnection(): Found connection in pool: " + c);
                }
                return c;
            }
        }
        Connection conn = DriverManager.getConnection(url, user, password);
        c = new JDCConnection(conn, this);
        // Leased before it is added, so another caller never finds it free in the pool. If
        // DriverManager throws, nothing is added.
        c.lease();
        connections.addElement(c);
        if (debugEnabled) {
            System.out.println("JDCConnectionPool:getConnection(): New connection " + c + " Pool=" + this + " size=" + connections.size());
        }
        return c;
    }
    /**
     *
     *
     *
     * <p><b>Description:</b>  Return a connection to the pool (expireLease)
     *
     * <br><br>
     */
    public synchronized void returnConnection(JDCConnection conn) {
        if (debugEnabled) {
            System.out.println("JDCConnectionPool:returnConnection(): Returning connection " + conn + " from pool=" + this);
        }
        // The connection stays open and in the pool for the next lease; only reaping or
        // closeConnections() closes it.
        conn.expireLease();
    }
}
