/*
 * Runs a configured SQL query and, for each result row, creates a Notify work item at the Start
 * activity of the Workflow Notification workflow. Each item's properties come from the inputs
 * listed in PARMS, with ||column|| references resolved against that row, plus a timestamp.
 * processWorkItem binds quoted property references as query parameters, escapes brace-delimited
 * values, borrows a DBQuery from the default pool, walks every row and then frees the DBQuery.
 * Optional batching pauses for a set number of minutes after every batchSize rows. The outputs
 * report the row count, how many items were created and whether every creation succeeded. The
 * return value reflects only whether the query block finished without an exception.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.EpimUtils;
import com.mitevan.services.util.ServicesSubstitution;
import com.mitevan.services.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * This Callout BIC runs a SQL query and creates a work item for each result row on the Notify workflow in order to
 * create a notification.
 * 
 */

public class SqlWorkflowNotification extends BaseCalloutBic {

	private static final String PARM_BATCH_SIZE = "batchSize";
	private static final String PARM_BATCH_DELAY_MINUTES = "batchDelayMinutes";
	private static final String PARM_NOTIFY_RECIPIENT = "notifyRecipient";
	private static final String PARM_NOTIFY_SENT = "notifySent";
	private static final String PARM_NOTIFY_SENT_COUNT = "notifySentCount";
	private static final String SQL_NUM_ROWS = "sql_num_rows";
	private static final String SQL_QUERY = "sql_query";
	private static final String PARM_WORK_ITEM_CREATION_DATE = "workItemCreationDate";
	private static final String PARM_WORK_ITEM_COMMENT_HISTORY = "workflowCommentHistory";
	/**
	 * This is not an input parameter: processWorkItem sets it on every notify work item to the
	 * current time, formatted with dateFormat.
	 */
	private static final String PARM_WORK_ITEM_NOTIFICATION_DATE = "workItemNotificationDate";
	private static final String PARM_WORK_ITEM_TASK_DESCRIPTION = "taskDescription";
	private static final String PARM_WORK_ITEM_TASK_NAME = "taskName";
	private static final String PARM_WORK_ITEM_TASK_ROLE = "taskRole";
	private static final String PARM_WORK_ITEM_TASK_STATUS = "taskStatus";

	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Built once from the epim.timestampFormat setting, with MM/dd/yyyy HH:mm:ss passed as the
	 * fallback, and used for every notification date.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));

	// Properties set on each notify work item.  Their values may reference result
	// columns of the SQL query (e.g., ||colName||), which are substituted per row.
	private static final String[] PARMS = {
		PARM_NOTIFY_RECIPIENT,
		"repositoryName",
		"repositoryId",
		"workItemId",
		PARM_WORK_ITEM_TASK_NAME,
		PARM_WORK_ITEM_TASK_ROLE,
		PARM_WORK_ITEM_TASK_DESCRIPTION,
		PARM_WORK_ITEM_TASK_STATUS,
		PARM_WORK_ITEM_COMMENT_HISTORY,
		PARM_WORK_ITEM_CREATION_DATE
	};

	public String getDescription() {
		return "Executes a SQL query and generates a work item for each result row on the Notify workflow to generate a notification work item event.";
	}


	public void setInputParameters() {
		addInputParameter(SQL_QUERY, "Defines the SQL query to execute against the Enable database.  Each of the properties below can reference SQL column results by surrounding the column names with double-pipe characters.  NOTE:  Percent signs are used to denote a work item property reference.  To use percent signs in the actual SQL query (e.g., wildcard in LIKE statement), precede each with a backslash character.  For example:  WHERE myColumn LIKE '\\%something\\%'.  A quoted value that references a work item property is passed as a query parameter, so the property value may contain single quotes; curly braces around the reference are optional.  For example:  WHERE myColumn LIKE '%myProperty%' or LIKE '{%myProperty%}'.", null, null, null, true, 1, null);
		addInputParameter(PARM_NOTIFY_RECIPIENT, "Group or login name of the recipient for the notification.", null, null, null, true, 1, null);
		addInputParameter("repositoryName", "Name of the repository containing the record represented by the work item.", null, null, null, true, 1, null);
		addInputParameter("repositoryId", "ID of the repository containing the record represented by the work item.", null, null, null, true, 1, null);
		addInputParameter("workItemId", "ID of the work item for which the notification is to be generated.", null, null, null, true, 1, null);
		addInputParameter(PARM_WORK_ITEM_TASK_NAME, "Work Item Task (e.g. Notify)", null, null, null, false, 1, null);
		addInputParameter(PARM_WORK_ITEM_TASK_ROLE, "Value of a work item property taskRole to be set", null, null, null, false, 1, null);
		addInputParameter(PARM_WORK_ITEM_TASK_DESCRIPTION, "Value of a work item property taskDescription to be set", null, null, null, false, 1, null);
		addInputParameter(PARM_WORK_ITEM_TASK_STATUS, "Value of a work item property taskStatus to be set", null, null, null, false, 1, null);
		addInputParameter(PARM_WORK_ITEM_COMMENT_HISTORY, "Value of a work item property workflowCommentHistory to be set", null, null, null, false, 1, null);
		addInputParameter(PARM_WORK_ITEM_CREATION_DATE, "Value of a work item property workItemCreationDate to be set", null, null, null, false, 1, null);
		// Both batch inputs default to 0; a batchSize of 0 or less disables the pause entirely,
		// whatever the delay.
		addInputParameter(PARM_BATCH_SIZE, "Number of records to process before delaying.  A value of zero (or blank) means no batch delay will be applied.", null, null, "0", false, 1, null);
		addInputParameter(PARM_BATCH_DELAY_MINUTES, "Number of minutes to delay processing after each batch has been processed.", null, null, "0", false, 1, null);
	}


	public void setOutputParameters() {
		addOutputParameter(SQL_NUM_ROWS, "Number of rows returned by the SQL query");
		addOutputParameter(PARM_NOTIFY_SENT_COUNT, "Number of notices sent");
		addOutputParameter(PARM_NOTIFY_SENT, "All notify work items were successfully created if true");
		addOutputParameter("errorMsg", "Details for failure if notify work item was not created");
	}


	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors) {
		boolean notifySent = true;
		// Every notify work item goes to this fixed workflow, activity and item name; none of the
		// three comes from the inputs.
		String workflowName = "Workflow Notification";
		String activityName = "Start";
		String workItemName = "Notify";
		String workItemDescription = null;
		String sql = getParameter(inputProperties, SQL_QUERY, null);
		ArrayList<String> sqlValues = new ArrayList<String>();
		sql = bindQuotedProperties(work, SQL_QUERY, sql, sqlValues);
		// Before we process the SQL, we need to put escape characters in front of any apostrophes that
		// occur between curly braces { }.  These symbols denote a property reference so these
		// apostrophes come from the property value and will break the SQL query.
		logDebug("Callout BIC", "Pre-escape SQL=" + sql);
		sql = StringUtils.escapeQuotedValues(sql,  "{", "}");
		logDebug("Callout BIC", "Post-escape SQL=" + sql);
		HashMap rowMap = new HashMap();
		int sqlCount = 0;
		int sentCount = 0;
		int failCount = 0;
		boolean didQueryRun = true;
		boolean noErrors = true;
		String batchSizeStr = getParameter(inputProperties, PARM_BATCH_SIZE, "0");
		int batchSize = 0;
		try {
			// An unparsable batchSize is only logged and leaves batchSize at 0, so the run
			// continues with no pauses.
			batchSize = Integer.parseInt(batchSizeStr);
		} catch (Exception e) {
			logError("Failed to parse " + PARM_BATCH_SIZE + " = " + batchSizeStr);
		}
		String batchDelayStr = getParameter(inputProperties, PARM_BATCH_DELAY_MINUTES, "0");
		long batchDelayMillis = 0;
		try {
			// Example: a batchDelayMinutes of 5 gives 5*60*1000 = 300000 milliseconds; an
			// unparsable value is logged and leaves the delay at 0.
			batchDelayMillis = Integer.parseInt(batchDelayStr)*60*1000;
		} catch (Exception e) {
			logError("Failed to parse " + PARM_BATCH_DELAY_MINUTES + " = " + batchDelayStr);
		}
		
		// Get a DB Query object from an object pool.
		DBQuery dbQuery = dbQueryPool.getQuery();
		dbQuery.setSql(sql);
		dbQuery.clearParameters();
		for (String value : sqlValues) dbQuery.addParameter(value);

		try {
			// With no collected values the plain executeQuery path runs; otherwise the collected
			// values are bound in collection order through executePreparedQuery.
			DBResultSet results = sqlValues.isEmpty() ? dbQuery.executeQuery() : dbQuery.executePreparedQuery(-1);
			if (results != null) {
				// sqlCount is the full row count reported in sql_num_rows, whatever the number of
				// work items actually created.
				sqlCount = results.getRowCount();
				int row = 1;
				int batch = 0;
				while (results.next()) {
					HashMap propertiesMap = new HashMap();
					for (int c=0 ; c<results.getColumnCount() ; c++) {
						// rowMap is declared outside the loop and reused, so each row overwrites
						// the entries for its columns before the PARMS values are resolved.
						rowMap.put(results.getColumnName(c), results.getString(c));
					}
					for (int i=0 ; i<PARMS.length ; i++) {
						String parmValue = getParameter(inputProperties, PARMS[i], null);
						// Example: notifyRecipient set to ||OWNER_GROUP|| with a row whose
						// OWNER_GROUP column is buyers gives that work item
						// notifyRecipient=buyers, while another row can name a different
						// recipient.
						parmValue = ServicesSubstitution.substituteParameters(rowMap, PARMS[i], parmValue);
						propertiesMap.put(PARMS[i], parmValue);
					}
					propertiesMap.put(PARM_WORK_ITEM_NOTIFICATION_DATE, dateFormat.format(new Date()));

					StringBuffer createErrors = new StringBuffer();
					// A failed creation is counted and logged but does not stop the loop; later
					// rows are still processed, and notifySent becomes false for the whole run.
					if (EpimUtils.newWorkItem(propertiesMap, workflowName, activityName, workItemName, createErrors)) {
						// Notify work item successfully created
						sentCount++;
						logDebug("Callout BIC", "Created work item on " + workflowName + "(" + activityName + ") with properties=" + propertiesMap);
					} else {
						failCount++;
						notifySent = false;
						logError("Failed to create work item on " + workflowName + "(" + activityName + ") with properties=" + propertiesMap + ": " + createErrors);
						errors.append("Failed to create work item on " + workflowName + "(" + activityName + ") with properties=" + propertiesMap + ": " + createErrors);
					}
					// Count how many records have been processed and sleep for the
					// configured delay after each batch.
					batch++;
					// Example: batchSize 3 with 7 rows pauses after rows 3 and 6, resetting the
					// counter each time; row 7 starts a new batch that ends without a pause. With
					// 6 rows a pause also follows the last row.
					if (batchSize > 0 && batch >= batchSize) {
						batch = 0;
						try {
							// Any exception from the sleep is swallowed, including an interrupt or
							// the IllegalArgumentException a negative delay causes, and processing
							// moves on to the next row.
							Thread.sleep(batchDelayMillis);
						} catch (Exception e) {}
					}
				}
			} else {
				// A null result set sets notifySent to false but logs only at debug level and adds
				// nothing to errors, and the method still returns true.
				notifySent = false;
				logDebug("Callout BIC", "Query returned no results: " + sql);
			}
		} catch (Exception e) {
			// An exception anywhere in execution or the row loop, including one from work item
			// creation, skips all remaining rows; the counts reached so far are still written
			// below.
			didQueryRun = false;
			errors.append("Failed to execute query: " + sql + ": " + e.getMessage());
			logError("Failed to execute query: " + sql + ": " + e.getMessage());
			noErrors = false;
			dbQuery.close();
		}
		// Return the DB Query to the object pool.
		dbQueryPool.freeQuery(dbQuery);
		// These two outputs are written on every path, so after an exception they show the rows
		// and work items handled before it.
		outputParameters.put(SQL_NUM_ROWS, ("" + sqlCount));
		outputParameters.put(PARM_NOTIFY_SENT_COUNT, ("" + sentCount));
		if (notifySent) {
			outputParameters.put(PARM_NOTIFY_SENT, "true");
		} else {
			// errorMsg receives the whole errors buffer, which holds each creation failure
			// appended in the loop.
			outputParameters.put("errorMsg", errors.toString());
			outputParameters.put(PARM_NOTIFY_SENT, "false");
		}
		// Returns false only when an exception left the query block; creation failures and a null
		// result still return true.
		return didQueryRun;
	}
}
