/*
 * Runs one configured SQL query and copies values from its first result row into indexed property
 * name/value pairs in the output parameters. processWorkItem binds quoted property references as
 * query parameters and escapes brace-delimited values. It then borrows a DBQuery from the EPX pool
 * or the default pool, executes it, and hands it back to that same pool. The status output reports
 * SUCCESS whenever the query executed, even when it returned no rows.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.ServicesSubstitution;
import com.mitevan.services.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This Callout BIC runs a SQL query and updates the work item properties with the values of the first row of the result.
 * 
 */

public class SqlSetProperties extends BaseCalloutBic {

	private static final String COPY_PROPERTIES = "copy_properties";
	/**
	 * The read loop in processWorkItem checks only inOutName0 through inOutName19, so any pair
	 * numbered 20 or higher is ignored.
	 */
	private static final int MAX_PROPERTIES = 20;
	private static final String SQL_NUM_ROWS = "sql_num_rows";
	private static final String SQL_QUERY = "sql_query";
	private static final String SET_PROPERTY_MESSAGE = "set_property_message";
	private static final String SET_PROPERTY_STATUS = "set_property_status";

	private static final String DATABASE_NAME = "databaseName";
	private static final String EPIM = "EPIM";
	private static final String EPX = "EPX";
	private static final String[] DATABASE_NAMES = {EPIM, EPX};

	public String getDescription() {
		return "Sets properties in a work item based on the results (first row only) of a query.";
	}


	public void setInputParameters() {
		addInputParameter(DATABASE_NAME, "Database on which to execute the query:  EPIM (default) or EPX", DATABASE_NAMES, null, EPIM, false, 1, null);
		addInputParameter(SQL_QUERY, "Defines the SQL query to execute against the Enable database.  Work item properties can be referenced by surrounding them with double-pipe characters.  NOTE:  Percent signs are used to denote a work item property reference.  To use percent signs in the actual SQL query (e.g., wildcard in LIKE statement), precede each with a backslash character.  For example:  WHERE myColumn LIKE '\\%something\\%'.   A quoted value that references a work item property is passed as a query parameter, so the property value may contain single quotes; curly braces around the reference are optional.  For example:  WHERE myColumn LIKE '%myProperty%' or LIKE '{%myProperty%}'.", null, null, null, true, 1, null);
		addInputParameter("inOutName", "Name of the work item property to be updated with the corresponding in/out value.", null, null, null, false, MAX_PROPERTIES, "properties");
		addInputParameter("inOutValue", "Value to store in the corresponding in/out property.  Result columns can be referenced by surrounding the column name with double-pipe characters.", null, null, null, false, MAX_PROPERTIES, "properties");
	}


	public void setOutputParameters() {
		addOutputParameter(SQL_NUM_ROWS, "Number of rows returned by the SQL query");
		addOutputParameter(SET_PROPERTY_STATUS, "Indicates whether set property operation was successful (SUCCESS) or failed (FAIL).");
		addOutputParameter(SET_PROPERTY_MESSAGE, "Reason for failure.");
	}


	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors) {
		// Any value other than exactly EPX, lowercase epx included, selects the default pool, and
		// the same test is repeated when the query is freed.
		String database = getParameter(inputProperties, DATABASE_NAME, EPIM);
		String sql = getParameter(inputProperties, SQL_QUERY, null);
		ArrayList<String> sqlValues = new ArrayList<String>();
		// Quoted property references are collected into sqlValues in order so they can be bound as
		// prepared-statement parameters, and the SQL returned here is what gets escaped and
		// executed.
		sql = bindQuotedProperties(work, SQL_QUERY, sql, sqlValues);
		// Before we process the SQL, we need to put escape characters in front of any apostrophes that
		// occur between curly braces { }.  These symbols denote a property reference so these
		// apostrophes come from the property value and will break the SQL query.
		logDebug("Callout BIC", "Pre-escape SQL=" + sql);
		sql = StringUtils.escapeQuotedValues(sql,  "{", "}");
		logDebug("Callout BIC", "Post-escape SQL=" + sql);
		// Maps each column name to its string value for the first row only, and is the source for
		// ||column|| references in the inOutValue inputs.
		HashMap rowMap = new HashMap();
		int sqlCount = 0;
		boolean didQueryRun = true;
		boolean noErrors = true;
		String workItemId = null;
		try {
			workItemId = work.getWorkItemId();
		} catch (Exception e) {
			logError("Failed to retrieve work item ID for work=" + work + ": " + e.getMessage());
		}
		
		// Get a DB Query object from an object pool.
		DBQuery dbQuery = null;
		if (database.equals(EPX)) {
			dbQuery = epxDbQueryPool.getQuery();
		} else {
			dbQuery = dbQueryPool.getQuery();
		}
		// Parameters are cleared before binding because a pooled DBQuery may still hold values
		// from its previous use.
		dbQuery.setSql(sql);
		dbQuery.clearParameters();
		for (String value : sqlValues) dbQuery.addParameter(value);

		try {
			// With no collected values the plain executeQuery path runs; otherwise
			// executePreparedQuery binds the collected values in the order they were collected.
			DBResultSet results = sqlValues.isEmpty() ? dbQuery.executeQuery() : dbQuery.executePreparedQuery(-1);
			if (results != null) {
				sqlCount = results.getRowCount();
				// The full row count is reported even though only the first row is used below.
				outputParameters.put(SQL_NUM_ROWS, ("" + sqlCount));
				int row = 1;
				if (results.next()) {
					for (int c=0 ; c<results.getColumnCount() ; c++) {
						rowMap.put(results.getColumnName(c), results.getString(c));
					}
					// Example: inOutName2=unitPrice and inOutValue2=||PRICE||, with a first row
					// where PRICE is 12.50, produce outputs inOutName2=unitPrice and
					// inOutValue2=12.50. A slot whose name is blank or absent writes nothing,
					// though its value is still substituted first.
					for (int propIndex=0 ; propIndex<MAX_PROPERTIES ; propIndex++) {
						String propertyName = getParameter(inputProperties, "inOutName" + propIndex, null);
						String pVal = getParameter(inputProperties, "inOutValue" + propIndex, null);
						String value = ServicesSubstitution.substituteParameters(rowMap, "inOutValue" + propIndex, pVal);
						if (propertyName != null && propertyName.trim().length() > 0) {
							logDebug("Callout BIC", "Saving output parameter (inOutName" + propIndex + "/" + "inOutValue" + propIndex + ": " + propertyName + " value: " + value);
							// Save the property name and value as output parameters.
							outputParameters.put("inOutName" + propIndex, propertyName);
							outputParameters.put("inOutValue" + propIndex, value);
						}
					}
				}
			} else {
				// A null result set writes FAIL to the outputs but leaves noErrors true, so the
				// method still returns true; only an exception makes it return false.
				didQueryRun = false;
				outputParameters.put(SET_PROPERTY_STATUS, "FAIL");
				outputParameters.put(SET_PROPERTY_MESSAGE, "Query returned no results: " + sql);
				logError("WI=" + workItemId + " - Query returned no results: " + sql);
			}
		} catch (Exception e) {
			didQueryRun = false;
			outputParameters.put(SET_PROPERTY_STATUS, "FAIL");
			outputParameters.put(SET_PROPERTY_MESSAGE, "Failed to execute query: " + sql + ": " + e.getMessage());
			logError("WI=" + workItemId + " - Failed to execute query: " + sql + ": " + e.getMessage());
			e.printStackTrace();
			noErrors = false;
			dbQuery.close();
		}
		// Return the DB Query to the object pool.
		if (database.equals(EPX)) {
			// The DBQuery must return to the pool it was borrowed from, so this repeats the EPX
			// test made when borrowing it; on the exception path it has already been closed.
			epxDbQueryPool.freeQuery(dbQuery);
		} else {
			dbQueryPool.freeQuery(dbQuery);
		}
		
		// SUCCESS is set even when the query returned zero rows and no pairs were written; after a
		// failure the FAIL status set earlier stays in place.
		if (didQueryRun) {
			outputParameters.put(SET_PROPERTY_STATUS, "SUCCESS");
		}
		return noErrors;
	}
}
