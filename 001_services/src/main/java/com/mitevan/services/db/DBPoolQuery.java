package com.mitevan.services.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Gets its connections from one JDCConnectionDriver held in a static field and shared by all
 * instances. The first connect() builds it with that instance's pool size and timeouts. Later
 * instances reuse it whatever their own settings are.
 */
@Deprecated
public abstract class DBPoolQuery extends DBQuery {
	private static JDCConnectionDriver connectionPoolDriver = null;
	private int     poolSize              = 10;
	/**
	 * 5*60*1000 = 300000 ms, and the idle timeout is 10*60*1000 = 600000 ms.
	 */
	private long    connectionTimeout     = 5*60*1000;
	private long    idleConnectionTimeout = 10*60*1000;

	private boolean debugEnabled = false;

	public DBPoolQuery() { }


	public DBPoolQuery(String driver, String url, String username, String password, String sql, int poolSize, long timeout, long idleTimeout) throws SQLException {
		super(driver, url, username, password, sql);
		this.poolSize              = poolSize;
		this.connectionTimeout     = timeout;
		this.idleConnectionTimeout = idleTimeout;
	}

	@Override
	public DBResultSet executeQuery(int maxRows) throws SQLException {
		DBResultSet dbResults = null;

		try {
			// A first failure is only printed, and the query then runs once more. Only the second
			// attempt's SQLException reaches the caller.
			dbResults = super.executeQuery(maxRows);
		} catch (SQLException e) {
			System.out.println("DBPoolQuery.executeQuery(): Error: " + e.getMessage());
		}

		if (dbResults == null) {
			if (debugEnabled) {
				System.out.println("DBPoolQuery:executeQuery(): No results returned from first query - retry");
			}

			dbResults = super.executeQuery(maxRows);
		}

		return dbResults;
	}

	/**
	 * Return the connection pool driver shared by all instances
	 * @return connection driver reference
	 */
	public synchronized JDCConnectionDriver getConnectionPoolDriver() {
		return connectionPoolDriver;
	}

	/**
	 * Associate the JDBC driver to be associated with this object
	 * @param connectionPoolDriver  connection driver
	 */
	public synchronized void setConnectionPoolDriver (JDCConnectionDriver connectionPoolDriver) {
		// The field is static, so setting it from any instance replaces the pool driver for every
		// instance.
		DBPoolQuery.connectionPoolDriver = connectionPoolDriver;
	}

	/**
	 * Connect to a JDBC data source
	 * @throws SQLException Thrown when error occurs connecting or creating pool
	 */
	@Override
	public synchronized void connect() throws SQLException {
		if (getConnectionPoolDriver() == null) {
			try {
				if (debugEnabled) {
					System.out.println("DBPoolQuery:connect():Getting driver...");
				}

				setConnectionPoolDriver(new JDCConnectionDriver(getDriver(), getUrl(),  getUsername(), getPassword(), poolSize, connectionTimeout, idleConnectionTimeout, debugEnabled));
			}
			catch (ClassNotFoundException e) {
				throw new SQLException("Class not found for driver: " + getDriver() + " Error: " + e.getMessage());
			}
			catch (InstantiationException e) {
				throw new SQLException("Unable to create connection pool" + e.getMessage());
			}
			catch (IllegalAccessException e) {
				throw new SQLException("Illegal Access in creating connection pool: " + e.getMessage());
			}
		}

		Connection c;

		// A connection this query already holds is kept. The pool is asked only when none is held.
		if (getConnection() != null) {
			return;
		}

		c = getConnectionPoolDriver().connect("jdbc:jdc:", null);

		setConnection(c);
	}

	/**
	 * Handle Error Close connection, just try to remove it from pool
	*/
	@Override
	public void errorClose() {
		if (debugEnabled) {
			System.out.println("DBPoolQuery:errorClose():connection=" + getConnection());
		}

		if (getConnection() != null) {
			// Assumes the held connection came from the pool. It is removed rather than closed. A
			// failed removal is only printed, and the query drops the connection either way.
			JDCConnection poolConnection = (JDCConnection)getConnection();

			try {
				if (debugEnabled) {
					System.out.println("DBPoolQuery:errorClose():Attempting to remove connection");
				}

				poolConnection.remove();
			}
			catch (SQLException e) {
				System.out.println("DBPoolQuery:errorClose():Removal of connection failed: " + e.getMessage());
			}

			setConnection(null);
		}
	}

	/**
	 * Return the setting for connection timeout
	*/
	public long getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Set the connection timeout value
	*/

	public void setConnectionTimeout(long connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Return the pool size
	*/
	public int  getPoolSize() {
		return poolSize;
	}


	/**
	 * Set the pool size
	*/
	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	/**
	 * Turn debugging on and off
	*/
	public void setDebugEnabled(boolean flag) {
		debugEnabled = flag;
	}
}
