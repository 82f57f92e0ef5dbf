/*
 * Loads the named JDBC driver class, builds one pool for a single database URL, and hands out its
 * connections for URLs with the jdbc:jdc: prefix.
 */
package com.mitevan.services.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Hands out connections of one JDCConnectionPool for URLs starting with jdbc:jdc:
 */
public class JDCConnectionDriver {

    public static final String URL_PREFIX = "jdbc:jdc:";
    private JDCConnectionPool pool;

    @SuppressWarnings("deprecation")
    public JDCConnectionDriver(String driver, String url, String user, String password,
                               int poolSize, long timeout, long idleTimeout, boolean debug)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Instantiating the class runs its static initialiser.
        Class.forName(driver).newInstance();
        pool = new JDCConnectionPool(url, user, password, poolSize, timeout, idleTimeout, debug);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        // Other URLs give null, as JDBC drivers do for URLs they reject; the rest of the URL and
        // info are ignored.
        if (!url.startsWith(URL_PREFIX)) {
            return null;
        }
        return pool.getConnection();
    }
}
