package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.BsessionEpimHelper;
import com.mitevan.services.util.ServicesSubstitution;
import com.mitevan.services.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This Callout BIC runs a SQL query and creates or updates records in the designated repository based on the results of the query.
 * 
 */

public class SqlUpdateRepositoryRecords extends BaseCalloutBic {

	private static final String SQL_NUM_ROWS = "sqlNumRows";
	private static final String SQL_QUERY = "sqlQuery";
	private static final String PARM_ENABLE_TRIGGER = "enableTrigger";
	private static final String PARM_VALIDATE_RECORD = "validateRecord";
	private static final String UPDATE_NUM_ROWS = "updateNumRows";
	private static final String CREATE_NUM_ROWS = "createNumRows";
	private static final String UPDATE_STATUS = "updateStatus";
	private static final String UPDATE_MESSAGE = "updateMessage";
	private static final String CHANNEL_SQL_UPDATE_BIC = "sqlUpdateBic";
	private static final int MAX_ATTRIBUTES = 40;

	public String getDescription() {
		return "Updates one or more repository records identified by the ID in the first column of each result row from the designated query.  If the ID is null, a new record will be created using the specified data (that may or may not be derived from the query results).";
	}


	public void setInputParameters() {
		addInputParameter(SQL_QUERY, "SQL Query identifying the records to be updated.  The first column must be the InternalRecordId of each record to be updated or null if a new record is to be created.  additional columns may be returned and referenced in the name/value pairs by surrounding the column names with double-pipe characters (e.g., ||myResultColumn||).  NOTE:  To use percent signs in the actual SQL query (e.g., wildcard in LIKE statement), precede each with a backslash character.  For example:  WHERE myColumn LIKE '\\%something\\%'.  A quoted value that references a work item property is passed as a query parameter, so the property value may contain single quotes; curly braces around the reference are optional.  For example:  WHERE myColumn LIKE '%myProperty%' or LIKE '{%myProperty%}'.", null, null, null, true, 1, null);
		addInputParameter("repositoryName", "Name of repository in in which the records are to be updated/created.", null, null, null, true, 1, null);
		addInputParameter(PARM_ENABLE_TRIGGER, "Activate trigger on target repository if true", OPTIONS_TRUE_FALSE, null, "true", true, 1, null);
		addInputParameter(PARM_VALIDATE_RECORD, "Validate the record after the update if true (default)", OPTIONS_TRUE_FALSE, null, "true", false, 1, null);
		addInputParameter("attrName", "Name of attribute to be updated.", null, null, null, false, MAX_ATTRIBUTES, "attributes");
		addInputParameter("attrValue", "Value for attribute to be updated.  This can reference work item property names (surrounded by '%'), query result column names (surrounded by '||'), literal values, or any combination.", null, null, null, false, MAX_ATTRIBUTES, "attributes");
	}


	public void setOutputParameters() {
		addOutputParameter("ID", "Delimited list of IDs of records that were created or updated ('0' means error)");
		addOutputParameter(UPDATE_STATUS, "Results of update operation (SUCCESS or FAIL)");
		addOutputParameter(UPDATE_MESSAGE, "Detailed error message if updateStatus is FAIL");
		addOutputParameter(SQL_NUM_ROWS, "Number of rows returned by the SQL query");
		addOutputParameter(UPDATE_NUM_ROWS, "Number of repository records updated");
		addOutputParameter(CREATE_NUM_ROWS, "Number of repository records created");
	}


	public boolean processWorkItem(Work work, HashMap inputProperties, HashMap outputParameters, StringBuffer errors) {
		BsessionEpimHelper bsessionEpimHelper = BsessionEpimHelper.getInstance();

		// Assume the BIC will complete without hitting a fatal error.  Errors which occur
		// while updating or creating records are not considered fatal.
		boolean noFatalError = true;

		String sql = getParameter(inputProperties, SQL_QUERY, null);
		ArrayList<String> sqlValues = new ArrayList<String>();
		sql = bindQuotedProperties(work, SQL_QUERY, sql, sqlValues);
		// Before we process the SQL, we need to put escape characters in front of any apostrophes that
		// occur between curly braces { }.  These symbols denote a property reference so these
		// apostrophes come from the property value and will break the SQL query.
		logDebug(CHANNEL_SQL_UPDATE_BIC, "Pre-escape SQL=" + sql);
		sql = StringUtils.escapeQuotedValues(sql,  "{", "}");
		logDebug(CHANNEL_SQL_UPDATE_BIC, "Post-escape SQL=" + sql);
		String repositoryName = getParameter(inputProperties, "repositoryName", null);
		String enableTriggerStr = getParameter(inputProperties, PARM_ENABLE_TRIGGER, "true");
		boolean enableTrigger = enableTriggerStr.equals("true");
		String validateRecordStr = getParameter(inputProperties, PARM_VALIDATE_RECORD, "true");
		boolean validateRecord = validateRecordStr.equals("true");
		int updateCount = 0;
		int createCount = 0;
		int sqlCount = 0;
		boolean fatalError = false;
		boolean hasErrors = false;
		// Get a DB Query object from an object pool.
		DBQuery dbQuery = dbQueryPool.getQuery();
		StringBuffer ids = new StringBuffer();
		StringBuffer errorBuffer = new StringBuffer();
		
		// The target attributes for the repository define the attributes that can be updated in the
		// operation.  Attributes can only be updated/created if they are attached to the target repository.
		try {
			String[] ta = bsessionEpimHelper.allAttributesForRepository(repositoryName);
			HashSet targetAttributes = new HashSet();
			if (ta != null) {
				targetAttributes = new HashSet(Arrays.asList(ta));
			}
			logDebug(CHANNEL_SQL_UPDATE_BIC, "Update SQL=" + sql);
			dbQuery.setSql(sql);
			dbQuery.clearParameters();
			for (String value : sqlValues) dbQuery.addParameter(value);

			try {
				DBResultSet results = sqlValues.isEmpty() ? dbQuery.executeQuery() : dbQuery.executePreparedQuery(-1);
				if (results != null) {
					sqlCount = results.getRowCount();
					int row = 0;
					while (results.next()) {
						row++;
						HashMap update = new HashMap();
						HashMap rowMap = new HashMap();
						StringBuffer sbuf = new StringBuffer();
						String sourceId = results.getString(0);

						for (int c=0 ; c<results.getColumnCount() ; c++) {
							rowMap.put(results.getColumnName(c), results.getString(c));
						}
						// Iterate through the name/value pairs (attrName<X> and attrValue<X>) that contain the
						// name/value pairs that will be applied to each record in the update operation.
						for (int attrIndex=0 ; attrIndex<MAX_ATTRIBUTES ; attrIndex++) {
							String attributeName = getParameter(inputProperties, "attrName" + attrIndex, null);
							// If a name is specified, update it with the specified value.  The value may contain static information,
							// work item property references (e.g., %propName%), or query result column references (e.g., ||colName||).
							if (attributeName != null && attributeName.trim().length() > 0) {
								String aVal = getParameter(inputProperties, "attrValue" + attrIndex, null);
								String value = ServicesSubstitution.substituteParameters(rowMap, "attrValue" + attrIndex, aVal);
								// Check if the target repository has the attribute
								if (attributeName != null && attributeName.trim().length() > 0 && targetAttributes.contains(attributeName)) {
									update.put(attributeName, value);
								}
							}
						}
						if (sourceId != null) {
							logDebug(CHANNEL_SQL_UPDATE_BIC, "Updating record: " + update);
							// If the source row had an ID, treat it as an update
							if (bsessionEpimHelper.updateItemByKey(repositoryName, "itemId", sourceId, update, enableTrigger, true, sbuf)) {
								updateCount++;
								if (ids.length() > 0)
									ids.append(",");
								ids.append(sourceId);
								if (validateRecord) {
									bsessionEpimHelper.validateItem(repositoryName, sourceId);
								}
							} else {
								logError("Failed to update record with sourceId=" + sourceId + " row=" + row + ": " + sbuf);
								errors.append("Failed to update record with sourceId=" + sourceId + " row=" + row + ": " + sbuf + ";  ");
								hasErrors = true;
							}
						} else {
							// Otherwise treat it as a create
							logDebug(CHANNEL_SQL_UPDATE_BIC, "Creating record: " + update);
							long id = bsessionEpimHelper.createItem(repositoryName, update, enableTrigger, sbuf);
							if (id > 0) {
								updateCount++;
								createCount++;
								if (ids.length() > 0)
									ids.append(",");
								ids.append("" + id);
								if (validateRecord) {
									bsessionEpimHelper.validateItem(repositoryName, "" + id);
								}
							} else {
								logError("Failed to create record from sourceId=" + sourceId + " row=" + row + ": " + sbuf);
								errors.append("Failed to create record from sourceId=" + sourceId + " row=" + row + ": " + sbuf + ";  ");
								hasErrors = true;
							}
						}
					}
				} else {
					logError("Query returned no results.");
					errors.append("Query returned no results;  ");
					hasErrors = true;
				}
			} catch (Exception e) {
				logError("Failed to execute query: " + sql + ": " + e.getMessage());
				errors.append("Failed to execute query: " + sql + ": " + e.getMessage() + ";  ");
				hasErrors = true;
				dbQuery.close();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			errorBuffer.append("Unexpected error: " + ex.getMessage());
			logError("Unexpected error: " + ex.getMessage());
			noFatalError = false;
			hasErrors = true;
		}
		// Return the DB Query to the object pool.
		dbQueryPool.freeQuery(dbQuery);
		if (hasErrors) {
			outputParameters.put(UPDATE_STATUS, "FAIL");
			outputParameters.put(UPDATE_MESSAGE, "Failed to copy the repository data. Errors - " + errorBuffer.toString());
			logError("Failed to copy the repository. Errors -" + errorBuffer.toString());
		} else {
			logDebug(CHANNEL_SQL_UPDATE_BIC, "Repo Data Copy - successful!");
			outputParameters.put(UPDATE_STATUS, "SUCCESS");
			outputParameters.put(UPDATE_MESSAGE, "Repo Data Copy - successful");
			outputParameters.put(SQL_NUM_ROWS, "" + sqlCount);
			outputParameters.put(UPDATE_NUM_ROWS, "" + updateCount);
			outputParameters.put(CREATE_NUM_ROWS, "" + createCount);
			outputParameters.put("ID", ids.toString());
		}

		return noFatalError;
	}
}
