/*
 * Holds JDBC connection settings, one SQL text and ordered string parameters, and runs that SQL
 * over a lazily opened Connection. executeQuery and executePreparedQuery copy results into a
 * DBResultSet and close the statement at once, executeCursorQuery hands an open result set to
 * DBCursorResultSet, and the update methods return the affected row count. After each call the
 * connection is closed unless retainConnection is set, in which case it stays open for the next
 * call. Dialect helpers build SQL fragments for MSSQL or PostgreSQL from the database.type
 * setting, read once when the class loads.
 */
package com.mitevan.services.db;

import com.mitevan.services.common.ServicesProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Class for connecting and retrieving a set of results
 *
*/

public class DBQuery {
	private String driver;
	private  String url;
	private  String username;
	private  String password;
	private  String  sql;

	/**
	 * When true the connection outlives each execute call and has to be released by close() or
	 * errorClose().
	 */
	private boolean    retainConnection = false;

	// Used for the 'single' connection query
	private Connection connection = null;

	/**
	 * Bound in insertion order as parameters 1, 2, ... by the prepared methods, and kept between
	 * calls until clearParameters().
	 */
	private ArrayList<String> parameters = new ArrayList<String> ();

	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	private static String databaseType = servicesProperties.getConfig("database.type","MSSQL");

	public DBQuery() { }

	/**
	 * Copies settings, SQL and the same Connection object but not the parameter list, so the copy
	 * starts with no parameters while both share one connection.
	 */
	public DBQuery(DBQuery oldQuery) {
		driver     = oldQuery.driver;
		password   = oldQuery.password;
		retainConnection = oldQuery.retainConnection;
		connection = oldQuery.connection;
		sql        = oldQuery.sql;
		url        = oldQuery.url;
		username   = oldQuery.username;
	}

	public DBQuery(String driver, String url, String username, String password, String sql) throws SQLException {
		// setDriver loads the driver class first, so an unknown driver throws SQLException before
		// any other field is set.
		setDriver(driver);
		setUrl(url);
		
		// The literal "notFound" in any letter case is treated as an absent username or password
		// and becomes null.
		if ((username != null) && (username.equalsIgnoreCase("notFound"))) {
			username = null;
		}
		
		if ((password != null) && (password.equalsIgnoreCase("notFound"))) {
			password = null;
		}
		
		setUsername(username);
		setPassword(password);

		setSql(sql);
	}

	synchronized public String getDatabaseType() {
		return DBQuery.databaseType;
		
	}

	/**
	 * Quotes each name in the dialect's style, doubling the closing quote inside it: for MSSQL
	 * ("a]b", "c") gives "[a]]b], [c]", and for PostgreSQL a"b becomes "a""b".
	 */
	public String identifiers(String...identifiers) {
		List<String> names = new LinkedList<String>();
		
		for (String identifier : identifiers) {
			
			switch(getDatabaseType()) {
				case "MSSQL":
					names.add("[" + identifier.replace("]", "]]") + "]");
					break;
					
				case "PostgreSQL":
					names.add("\"" + identifier.replace("\"", "\"\"") + "\"");
					break;
			}
		}
		
		return String.join(", ", names);
	}

	public String withNoLock() {
		String withNoLock = null;
		switch(getDatabaseType()) {
			case "MSSQL":
				withNoLock = " WITH (NOLOCK) ";
				break;
				
			case "PostgreSQL":
				withNoLock = "";
				break;
		}
		return withNoLock;
	}

	public String isNull(String expression) {
		String newExpression = null;
		switch(getDatabaseType()) {
			case "MSSQL":
				newExpression = "isnull(" + expression + ")";
				break;
				
			case "PostgreSQL":
				newExpression = "coalesce(" + expression + ")";
				break;
		}
		
		return newExpression;
	}
	
	/**
	 * The row limit sits in a different place per dialect: for 10 rows MSSQL yields " TOP 10 "
	 * when nearSelect is true and "" otherwise, while PostgreSQL yields "" when true and " LIMIT
	 * 10 " when false.
	 */
	public String topClause(int recordCount, boolean nearSelect) {
		String topClause = null;
		
		switch(getDatabaseType()) {
			case "MSSQL":
				topClause = (nearSelect)?" TOP " + recordCount + " " : "";
				break;
				
			case "PostgreSQL":
				topClause = (nearSelect)?"": " LIMIT " + recordCount + " ";
				break;
		}
		
		return topClause;
	}
	
	public DBResultSet executeQuery() throws SQLException {
		// Passes -1 as maxRows when no limit is given.
		return executeQuery(-1);
	}

	public DBResultSet executeQuery(int maxRows)  throws SQLException {
		Statement  statement = null;
		ResultSet  resultSet = null;
		DBResultSet dbResultSet;

		try
		{
			connect();

			statement = getConnection().createStatement();

			resultSet = statement.executeQuery(sql);

			// The ResultSet is closed right after this, so DBResultSet has to take everything it
			// needs during construction.
			dbResultSet = new DBResultSet(resultSet, maxRows);

			// close DB resources (just resultset and statement)
			resultSet.close();
			resultSet = null;
			
			statement.close();
			statement = null;

			// determine if DBQuery needs to be closed
			if (retainConnection != true) {
				// close the connection when it is not retained
				close();
			}

			return dbResultSet;
		}
		catch (SQLException e) {
			// On failure the resources opened so far are closed quietly, the connection is dropped
			// through errorClose(), which subclasses may override, unless retained, and the
			// original exception is rethrown.
			if (resultSet != null) {
				try { resultSet.close(); } catch (SQLException ex) {}
			}

			if (statement != null) {
				try { statement.close(); } catch (SQLException ex) {}
			}
			
			if (getConnection() != null && retainConnection != true) {
				errorClose();
			}

			throw e;
		}
	}

	public DBCursorResultSet executeCursorQuery() throws SQLException {
		Statement  statement = null;
		ResultSet  resultSet = null;
		DBCursorResultSet dbCursorResultSet;

		try {
			connect();

			statement = getConnection().createStatement();

			resultSet = statement.executeQuery(sql);

			// The statement and result set stay open here; DBCursorResultSet.close() releases them
			// and, when not retained, this query's connection.
			dbCursorResultSet = new DBCursorResultSet(resultSet, statement, this);

			return dbCursorResultSet;
		}
		catch (SQLException e) {
			if (resultSet != null) {
				try { resultSet.close(); } catch (SQLException ex) {}
			}

			if (statement != null) {
				try { statement.close(); } catch (SQLException ex) {}
			}
			
		
			if (getConnection() != null && retainConnection != true) {
				errorClose();
			}

			throw e;
		}
	}
	
	public DBResultSet executePreparedQuery(int maxRows) throws SQLException {
		PreparedStatement statement = null;
		ResultSet  resultSet = null;
		DBResultSet dbResultSet;

		try
		{
			connect();

			statement = getConnection().prepareStatement(sql);
			
			//Set Parameters in Order Entered
			for (int i = 0; i < parameters.size(); i++) {
				String value = parameters.get(i);
				statement.setString(i+1, value);
			}
			
			resultSet = statement.executeQuery();

			dbResultSet = new DBResultSet(resultSet, maxRows);

			// close DB resources (just resultset and statement)
			resultSet.close();
			resultSet = null;
			statement.close();
			statement = null;

			// determine if DBQuery needs to be closed
			if (retainConnection != true) {
				// close the connection when it is not retained
				close();
			}

			return dbResultSet;
		}
		catch (SQLException e) {
			if (resultSet != null) {
				try { resultSet.close(); } catch (SQLException ex) {}
			}

			if (statement != null) {
				try { statement.close(); } catch (SQLException ex) {}
			}
			
			if (getConnection() != null && retainConnection != true) {
				errorClose();
			}

			throw e;
		}
	}


	public int executeUpdate() throws SQLException {
		Statement statement = null;

		try {
			connect();

			statement = getConnection().createStatement();

			int result = statement.executeUpdate(sql);

			// close the statement
			statement.close();
			statement = null;
				
			// special case for single connections, close the connection
			if (retainConnection != true) {
				//close connection
				getConnection().close();
				setConnection(null);
			}

			return result;
		}
		catch (SQLException e) {
			if (statement != null){
				try { statement.close(); } catch (SQLException ex) {}
			}
			
			if (getConnection() != null && retainConnection != true) {
				try { getConnection().close(); } catch (SQLException ex) {}
				setConnection(null);
			}

			throw e;
		}
	}
	
	public int executePreparedUpdate() throws SQLException {
		PreparedStatement statement = null;

		try {
			connect();

			statement = getConnection().prepareStatement(sql);
			
			//Set Parameters in Order Entered
			for (int i = 0; i < parameters.size(); i++) {
				String value = parameters.get(i);
				statement.setString(i+1, value);
			}

			int result = statement.executeUpdate();

			// close the statement
			statement.close();
			statement = null;
				
			// special case for single connections, close the connection
			if (retainConnection != true) {
				//close connection
				getConnection().close();
				setConnection(null);
			}

			return result;
		}
		catch (SQLException e) {
			if (statement != null){
				try { statement.close(); } catch (SQLException ex) {}
			}
			
			if (getConnection() != null && retainConnection != true) {
				try { getConnection().close(); } catch (SQLException ex) {}
				setConnection(null);
			}

			throw e;
		}
	}
	
	
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Connect to a JDBC data source
	 */
	public void connect() throws SQLException {
		// connect a new connection if there isn't one
		if (getConnection() == null) {
			setConnection(DriverManager.getConnection(url, username, password));
		}
	}

	public String getDriver() {
		return driver;
	}


	public String getPassword() {
		return password;
	}


	public String getSql() {
		return sql;
	}


	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public void setDriver(String driver) throws SQLException {
		try
		{
			// Loading the class lets a JDBC driver register itself with DriverManager, which
			// connect() uses; any failure is rethrown as SQLException.
			Class.forName(driver);
		}
		catch (Exception e) { throw new SQLException("Couldn't find driver: '" + driver + "' :" + e.getMessage()); }

		this.driver = driver;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	/**
	 * Picks the SQL for the configured type; with any other type the stored SQL stays as it was.
	 */
	public void setSql(String tsql, String pgsql) {
		switch(getDatabaseType()) {
			case "MSSQL":
				this.sql = tsql;
				break;
				
			case "PostgreSQL":
				this.sql = pgsql;
				break;
		}
			
	}
	
	public void setSql(String sql, boolean pgsqlEqualsTsql) {
		//Just validity check
		assert (pgsqlEqualsTsql == true);
		switch(getDatabaseType()) {
			case "MSSQL":
			case "PostgreSQL":
				this.sql = sql;
				break;
		}
		
	}
	

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setRetainConnection(boolean retain) {
		retainConnection = retain;
	}
	
	public void addParameter(String parameter) {
		parameters.add(parameter);
	}
	
	public void clearParameters() {
		parameters = new ArrayList<String>();
	}

	/**
	 * Close errors are ignored and the field is cleared either way, so the next execute call opens
	 * a fresh connection.
	 */
	public void close() {
		// disconnect if there is a connection
		if (getConnection() != null) {
			try { getConnection().close(); } catch (SQLException e) {}
			setConnection(null);
		}
	}

	public void errorClose() {
		close(); 
	}

	public boolean hasSameConnection(DBQuery query) {
		// Compares references, so two queries that both have no connection also count as sharing
		// one.
		return (this.getConnection() == query.getConnection());
	}
	
	public boolean isRetainConnection() {
		return retainConnection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}
}
