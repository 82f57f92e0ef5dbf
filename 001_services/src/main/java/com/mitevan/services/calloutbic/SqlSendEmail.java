/*
 * Runs a SQL query and turns each returned row into one e-mail, filling the from, to, subject,
 * body and attachment templates from that row's column values before saving the message through
 * EmailUtil. Work-item property references in quoted SQL values are bound as query parameters.
 * Rows can be processed in batches, with a thread sleep after each full batch. Sent and failed
 * counts, the row count and an overall status are written to the output parameters, and the return
 * value reports whether any error occurred.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.ServicesSubstitution;
import com.mitevan.services.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SqlSendEmail extends BaseCalloutBic implements CustomCalloutBic {

	private static final String EMAIL_ATTACHMENT = "email_attachment";
	private static final String EMAIL_BODY = "email_body";
	
	private static final String EMAIL_FAIL_COUNT = "email_fail_count";
	private static final String EMAIL_FROM = "email_from";
	private static final String EMAIL_SEND_COUNT = "email_send_count";
	private static final String EMAIL_SEND_MESSAGE = "email_send_message";
	private static final String EMAIL_SEND_STATUS = "email_send_status";
	private static final String EMAIL_SUBJECT = "email_subject";
	private static final String EMAIL_TO = "email_to";

	private static final String CHANNEL_SEND_EMAIL_BIC = "Send Email BIC";

	/**
	 * Batch size and delay are optional; a missing, blank or unparsable size leaves batching off.
	 */
	private static final String PARM_BATCH_SIZE = "batchSize";
	private static final String PARM_BATCH_DELAY_MINUTES = "batchDelayMinutes";
	private static final String SQL_NUM_ROWS = "sql_num_rows";
	private static final String SQL_QUERY = "sql_query";
	
	
	@Override
	public String getDescription() {
		return "Send an e-mail message to one or more recipients for each row returned in the specified SQL query.  "
				+ "The recipient(s) can be any combination of  e-mail addresses, Enable user logins, or Enable Groups.  "
				+ "If the query returns 0 rows, then no e-mails will be generated.";
	}
	
	@Override
	public void setInputParameters() {
		addInputParameter(SQL_QUERY, 
				"Defines the SQL query to execute against the Enable database.  Work item properties can be referenced by surrounding them with "
					+ "percent signs.  NOTE:  To use percent signs in the actual SQL query (e.g., wildcard in LIKE statement), precede each with a "
					+ "backslash character.  For example:  WHERE myColumn LIKE '\\%something\\%'.  A quoted value that references a work item property "
					+ "is passed as a query parameter, so the property value may contain single quotes; curly braces around the reference are optional."
					+ "  For example:  WHERE myColumn LIKE '%myProperty%' or LIKE '{%myProperty%}'.", 
				null, null, null, true, 1, null);
		addInputParameter(EMAIL_FROM, 
				"Optional from address.  If empty, global default will be used.", null, null, null, false, 1, null);
		addInputParameter(EMAIL_TO, 
				"Comma-delimited list of any combination of e-mail addresses,  Enable user logins, or "
					+ "Enable Group names.  Keywords surrounded by percent signs will be translated into the "
					+ "corresponding work item property values.  Keywords surrounded by double-pipe characters will be translated into the "
					+ "named query result column.", 
				null, null, null, true, 1, null);
		addInputParameter(EMAIL_SUBJECT,
				"Subject line for e-mail.  Keywords surrounded by percent signs will be translated into the "
					+ "corresponding work item property values.  Keywords surrounded by double-pipe characters will be translated into the "
					+ "named query result column.", 
				null, null, null, true, 1, null);
		addInputParameter(EMAIL_BODY,
				"Body text for e-mail.  Keywords surrounded by percent signs will be translated into the "
					+ "corresponding work item property values.  Keywords surrounded by double-pipe characters will be translated into the "
					+ "named query result column.",
				null, null, null, true, 1, null);
		addInputParameter(EMAIL_ATTACHMENT,
				"Fully-qualified path to file to be attached to the e-mail message.  Keywords surrounded by percent signs will be translated into the "
					+ "corresponding work item property values.  Keywords surrounded by double-pipe characters will be translated into the "
					+ "named query result column.",
				null, null, null, false, 1, null);
		addInputParameter(PARM_BATCH_SIZE, 
			"Number of records to process before delaying.  A value of zero (or blank) means no batch dely will be applied.", 
			null, null, null, false, 1, null);
		addInputParameter(PARM_BATCH_DELAY_MINUTES, 
			"Number of minutes to delay processing after each batch has been processed.", 
			null, null, null, false, 1, null);
	}
	
	@Override
	public void setOutputParameters() {
		addOutputParameter(EMAIL_SEND_STATUS,
				"Results of e-mail query send operation.  "
					+ "SUCCESS if there were no errors, even if no e-mails were generated due to the query "
					+ "returning no rows.  FAIL if there were any errors with executing the SQL or sending any e-mails.");
		addOutputParameter(EMAIL_SEND_MESSAGE,
				"Detailed error message if email.send.status is FAIL");
		addOutputParameter(SQL_NUM_ROWS,
				"Number of rows returned by the SQL query");
		addOutputParameter(EMAIL_SEND_COUNT,
				"Number of e-mail messages sent successfully.");
		addOutputParameter(EMAIL_FAIL_COUNT,
				"Number of e-mail messages that failed to be sent.");
	}
	
	@Override
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors) {
		logDebug(CHANNEL_SEND_EMAIL_BIC, "Inside processWorkItem.");

		String sql = getParameter(inputProperties, SQL_QUERY, null);
		logDebug("Callout BIC", "Pre-escape SQL=" + sql);
		// Quoted work-item property references are collected in order into sqlValues; a non-empty
		// list later selects the prepared-query path.
		ArrayList<String> sqlValues = new ArrayList<String>();
		sql = bindQuotedProperties(work, SQL_QUERY, sql, sqlValues);
		// Escaping runs after binding, so it only touches quoted values that were not turned into
		// parameters.
		sql = StringUtils.escapeQuotedValues(sql, "{", "}");
		logDebug("Callout BIC", "Post-escape SQL=" + sql);
		// One map is reused for every row: it first holds the raw templates under the parameter
		// keys, and each row's column values are then written over it by column name.
		HashMap rowMap = new HashMap();
		String emailFrom = getParameter(inputProperties, EMAIL_FROM, null);
		String emailTo = getParameter(inputProperties, EMAIL_TO, null);
		String emailSubject = getParameter(inputProperties, EMAIL_SUBJECT, null);
		String emailBody = getParameter(inputProperties, EMAIL_BODY, null);
		String emailAttachment = getParameter(inputProperties, EMAIL_ATTACHMENT, null);
		
		int failCount = 0;
		int sentCount = 0;
		int sqlCount = 0;
		boolean didQueryRun = true;
		boolean noErrors = true;
		
		// A query column named like one of these keys, such as email_to, would replace the stored
		// template in the map for that row onward.
		rowMap.put(EMAIL_FROM, emailFrom);
		rowMap.put(EMAIL_TO, emailTo);
		rowMap.put(EMAIL_SUBJECT, emailSubject);
		rowMap.put(EMAIL_BODY, emailBody);
		rowMap.put(EMAIL_ATTACHMENT, emailAttachment);
		String batchSizeStr = getParameter(inputProperties, PARM_BATCH_SIZE, "0");
		int batchSize = 0;
		// On a parse failure batchSize stays 0, which turns batch delays off.
		try { batchSize = Integer.parseInt(batchSizeStr); } 
		catch(Exception e) { logError("Failed to parse batchSize = " + batchSizeStr); }
		String batchDelayStr = getParameter(inputProperties, PARM_BATCH_DELAY_MINUTES, "0");
		long batchDelayMillis = 0;
		// Example: 5 minutes gives 5 * 60 * 1000 = 300000 ms. The product is formed in int before
		// widening to long, so minutes above 35791 wrap around.
		try { batchDelayMillis = Integer.parseInt(batchDelayStr) * 60 * 1000; } 
		catch(Exception e) { logError("Failed to parse batchDelayMinutes = " + batchDelayStr); }

		// Get a DB query from the pool
		DBQuery dbQuery = dbQueryPool.getQuery();
		dbQuery.setSql(sql);
		dbQuery.clearParameters();
		for (String value : sqlValues) dbQuery.addParameter(value);
		try {

			// Without bound values the plain query runs; otherwise the prepared query runs with
			// the collected values.
			DBResultSet results = sqlValues.isEmpty() ? dbQuery.executeQuery() : dbQuery.executePreparedQuery(-1);
			if (results != null) {
				// Reported immediately and later compared with sentCount to decide SUCCESS.
				sqlCount = results.getRowCount();
				outputParameters.put(SQL_NUM_ROWS, ("" + sqlCount));

				// One-based counter used only in log lines.
				int row = 1;
				int batch = 0;
				while (results.next()) {
					// Make the row's column values available for substitution
					for (int c = 0; c < results.getColumnCount(); c++) {
						rowMap.put(results.getColumnName(c), results.getString(c));
					}

					// Each template is expanded against rowMap, which now holds the current row's
					// columns; per the parameter text, double-pipe keywords take column values and
					// percent keywords take work-item properties.
					String rowEmailFrom = ServicesSubstitution.substituteParameters(rowMap, EMAIL_FROM, emailFrom);
					String rowEmailTo = ServicesSubstitution.substituteParameters(rowMap, EMAIL_TO, emailTo);
					String rowEmailSubject = ServicesSubstitution.substituteParameters(rowMap, EMAIL_SUBJECT, emailSubject);
					String rowEmailBody = ServicesSubstitution.substituteParameters(rowMap, EMAIL_BODY, emailBody);
					String rowEmailAttachment = ServicesSubstitution.substituteParameters(rowMap, EMAIL_ATTACHMENT, emailAttachment);

					logDebug(CHANNEL_SEND_EMAIL_BIC, "row: " + row + " rowEmailTo=" + rowEmailTo + "  rowEmailSubject=" + rowEmailSubject + " rowEmailBody=" + rowEmailBody + " rowEmailAttachment=" + rowEmailAttachment);
					
					// A true result counts as sent; a false one bumps failCount and marks the run
					// as failed, but the loop goes on to the next row.
					if(EmailUtil.saveEmail(rowEmailFrom, rowEmailTo, null, rowEmailSubject, rowEmailBody, rowEmailAttachment))
						sentCount++;
					else {
						failCount++;
						logError("Failed to send row: " + row + " rowEmailFrom=" + rowEmailFrom + " rowEmailTo=" + rowEmailTo + "  rowEmailSubject=" + rowEmailSubject + " rowEmailBody=" + rowEmailBody + " rowEmailAttachment=" + rowEmailAttachment);
						noErrors = false;
					}
					
					row++;
					// A batch size of zero means no batch delay
					if(batchSize > 0 && ++batch >= batchSize) {
						batch = 0;
						// Any exception from the sleep, such as an interrupt, is ignored and
						// processing continues.
						try { Thread.sleep(batchDelayMillis); } catch(Exception e) {}
					}
				}
			} else {
				// A null result set reports FAIL but leaves noErrors unchanged, so the method
				// still returns true in this case.
				didQueryRun = false;
				outputParameters.put(EMAIL_SEND_STATUS, "FAIL");
				outputParameters.put(EMAIL_SEND_MESSAGE, "Query returned no results: " + sql);
				logDebug(CHANNEL_SEND_EMAIL_BIC, "Query returned no results: " + sql);
			}
			
		} catch (Exception e) {
			didQueryRun = false;
			outputParameters.put(EMAIL_SEND_STATUS, "FAIL");
			outputParameters.put(EMAIL_SEND_MESSAGE, "Failed to execute query: " + sql + ": " + e.getMessage());
			noErrors = false;
			logError("Failed to execute query: " + sql + ": " + e.getMessage());
			// The failed query is closed before it is handed back to the pool below.
			dbQuery.close();
		}

		// Ensure we return the query to the pool
		dbQueryPool.freeQuery(dbQuery);
		
		// Counts are published only when the query produced a result set; the failure paths above
		// have already set their own status.
		if(didQueryRun) {
			outputParameters.put(EMAIL_SEND_COUNT, ("" + sentCount));
			outputParameters.put(EMAIL_FAIL_COUNT, ("" + failCount));
			// Zero rows gives 0 == 0 and reports SUCCESS. Any failed send leaves sentCount below
			// sqlCount, which gives FAIL.
			if(sentCount == sqlCount) {
				outputParameters.put(EMAIL_SEND_STATUS, "SUCCESS");
			} else {
				outputParameters.put(EMAIL_SEND_STATUS, "FAIL");
				outputParameters.put(EMAIL_SEND_MESSAGE, "Not all rows sent as messages.");
				noErrors = false;
			}
		}
		
		// False after a query exception, any failed send, or a count mismatch; true otherwise,
		// including when the result set was null.
		return noErrors;
	}	

}
