/*
 * Wraps an open forward-only JDBC ResultSet together with its Statement and the DBQuery that
 * produced it, so rows are read one at a time instead of all at once. The constructor reads column
 * names and SQL types from the metadata; each next() copies the whole row into currentRow, and the
 * getters read from that copy using zero-based indexes. close() releases the result set and the
 * statement, and also closes the query's connection unless the query retains it.
 */
package com.mitevan.services.db;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Class for using JDBC's ForwardOnly ResultSet.
 *
 */
public class DBCursorResultSet {
	private int columnCount;
	
	private int    [] types;
	private String [] names;
	private Object [] currentRow;
	
	private ResultSet resultSet;
	private Statement statement;
	private DBQuery   dbQuery;
	
	public DBCursorResultSet(ResultSet resultSet, Statement statement, DBQuery dbQuery) throws SQLException {
		currentRow = null;
		
		this.resultSet = resultSet;
		this.statement = statement;
		this.dbQuery = dbQuery;
		populate(resultSet);
	}

	/**
	 * Matching ignores case and returns the first hit, so with duplicate column names the earlier
	 * column wins.
	 */
	public int findColumn(String name) throws SQLException {
		for (int i = 0; i < columnCount; i++) {
			if (names[i].equalsIgnoreCase(name)) {
				return i;
			}
		}

		throw new SQLException("column " + name + " not in result set");
	}

	public int getColumnCount() {
		return columnCount;
	}

	public String getColumnName(int index) throws SQLException {
		validateIndex(index);
		return names[index];
	}

	public int getColumnType(int index) throws SQLException {
		validateIndex(index);
		return types[index];
	}

	public Object getObject(int index) throws SQLException {
		// Throws until next() has returned true at least once.
		if (currentRow == null) {
			throw new SQLException("no current row");
		}

		validateIndex(index);
		return currentRow[index];
	}

	public Object getObject(String name) throws SQLException {
		return getObject(findColumn(name));
	}

	public String getString(int index) throws SQLException {
		return getString(index, null);
	}

	/**
	 * nullValue lets the caller choose what a SQL NULL reads as, for example "" instead of null.
	 */
	public String getString(int index, String nullValue) throws SQLException {
		Object column = getObject(index);
		
		if (column != null) {
			return column.toString();
		}
		else {
			return nullValue;
		}
	}

	public String getString(String name) throws SQLException {
		return getString(findColumn(name));
	}

	public String getString(String name, String nullValue) throws SQLException {
		return getString(findColumn(name), nullValue);
	}

	public boolean next() {
		boolean hasNext = false;
		try {
			// JDBC columns are 1-based while currentRow is 0-based, hence the i + 1 below.
			if (resultSet.next()) {
				// create new current row
				currentRow = new Object[columnCount];

				for (int i = 0; i < columnCount; i++) {
					// Clobs are objects that need to be read before the result
					// set
					// is moved. So read as a string and save that value.
					if (types[i] == java.sql.Types.CLOB) {
						Clob clob = (Clob) resultSet.getObject(i + 1);
						if (clob != null) {
							// getSubString takes a 1-based start, so 1L with the full length
							// copies the whole text; the long length is cast to int.
							currentRow[i] = clob.getSubString(1L, (int) clob.length());
						}
						else {
							currentRow[i] = null;
						}
					} else {
						currentRow[i] = resultSet.getObject(i + 1);
					}
				}

				hasNext = true;
			}
		}
		catch (SQLException e) {
			// The SQLException is wrapped unchecked because next() declares no checked exception.
			throw new RuntimeException(e);
		}

		return hasNext;
	}

	private void populate(ResultSet resultSet) throws SQLException {
		ResultSetMetaData rsmd = resultSet.getMetaData();

		columnCount = rsmd.getColumnCount();
		names = new String[columnCount];
		types = new int[columnCount];

		for (int i = 0; i < columnCount; i++) {
			names[i] = rsmd.getColumnName(i + 1);
			types[i] = rsmd.getColumnType(i + 1);
		}
	}

	private void validateIndex(int index) throws SQLException {
		if (index < 0 || index >= columnCount) {
			throw new SQLException("index " + index + " out of bounds");
		}
	}

	public void close() {
		
		try {
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
			
			statement.close();
			statement = null;
			
			// The query is closed only when it does not retain its connection, so a retained
			// connection stays usable for later queries.
			if ((dbQuery != null) && (dbQuery.isRetainConnection() != true)) {
				dbQuery.close();
			}
		}
		catch (Exception e) {}
	}
}
