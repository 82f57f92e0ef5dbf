/*
 * Copies the rows of a SQL query into a target repository in two stages. The query results are
 * first written as a CSV file, with a header row of column names, into a configured directory. A
 * sync-in import job for that file is then requested over HTTP through a custom endpoint and
 * polled until it finishes. Work-item property references in quoted SQL values are bound as query
 * parameters before the query runs. Failures are gathered into a text buffer rather than thrown,
 * and status, message and row count are reported through output parameters.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.epim.webservice.Session;
import com.mitevan.epim.webservice.SyncInHelper;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;
import com.mitevan.services.util.StringUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SqlRepoDataCopyBicHelper extends BaseCalloutBic implements CustomCalloutBic {

	/**
	 * Configuration singleton captured when the instance is built; it supplies the default export
	 * directory below and is read again for the server URL during processing.
	 */
	ServicesProperties servicesProperties = ServicesProperties.getInstance();

	private static final String SQL_NUM_ROWS = "sql_num_rows";
	private static final String SQL_QUERY = "sql_query";
	
	private static final String SOURCE_DIRECTORY_NAME = "sourceDirectoryName";
	private static final String SOURCE_FILE_NAME = "sourceFileName";
	private static final String TARGET_REPO_NAME = "targetRepoName";
	private static final String TARGET_REPO_IMPORT_TEMPLATE_NAME = "targetRepoImportTemplateName";
	private static final String TARGET_KEEP_REPO_VALUES = "keepRepoValues";
	private static final String VALIDATE_AFTER_COPY = "validateAfterCopy";
	private static final String REPO_DATA_COPY_MESSAGE = "repoDataCopyMessage";
	private static final String REPO_DATA_COPY_STATUS = "repoDataCopyStatus";

	private static final String CHANNEL_REPO_DATA_COPY_BIC = "SQL Repo Data COPY BIC";

	/**
	 * Starts as the import.baseDirectory setting and is the default shown for the directory input.
	 * processWorkItem assigns the chosen directory back to this field, so a later call on the same
	 * instance falls back to the directory used last.
	 */
	private String directoryName = servicesProperties.getConfig("import.baseDirectory");

	@Override
	public String getDescription() {
		return "Copy data from the results of a SQL query to a target repository by generating a SQL export file using the specified query and then importing the data into the target repository using the designated import template.  This BIC would typically be used when moving data from a request repository to the actual data repository. ";
	}
	
	@Override
	public void setInputParameters() {
		addInputParameter(SQL_QUERY, 
				"Defines the SQL query to execute against the Enable database.  Each column will be a column in the generated import file.  The columns in the file must match the source names in the designated import template.  "
					+ "A quoted value that references a work item property is passed as a query parameter, so the property value may contain single quotes; curly braces around the reference are optional."
					+ "  For example:  WHERE myColumn LIKE '%myProperty%' or LIKE '{%myProperty%}'.", 
				null, null, null, true, 1, null);

		addInputParameter(SOURCE_DIRECTORY_NAME,
                "Fully qualified path to directory where source file is to be placed.", null, null,
                directoryName, true, 1, null);

		addInputParameter(SOURCE_FILE_NAME,
				"Base name for source file (timestamp and extension will be added to the name).",
				null, null, "SqlRepoDataCopyBic", true, 1, null);

		addInputParameter(TARGET_REPO_NAME,
				"The target repository name", 
				null, null, null, true, 1, null);

		addInputParameter(TARGET_REPO_IMPORT_TEMPLATE_NAME,
				"The import template name of the target repository ", 
				null, null, null, false, 1, null);

		// Both Yes/No switches offer these choices; the defaults given here match the fallbacks
		// used when the values are read in processWorkItem.
		String[] yesNochoices = {"Yes", "No"};
		addInputParameter(TARGET_KEEP_REPO_VALUES,
				"Retain repository values if value in file is empty if Yes (default is Yes)",
				yesNochoices, null, "Yes", true, 1, null);

		addInputParameter(VALIDATE_AFTER_COPY,
				"Validate the records after they have been copied if Yes (default is No)",
				yesNochoices, null, "No", false, 1, null);
	}
	
	@Override
	public void setOutputParameters() {
		addOutputParameter(REPO_DATA_COPY_STATUS,
                "Results of e-mail send operation (SUCCESS or FAIL)");
        addOutputParameter(REPO_DATA_COPY_MESSAGE,
                "Detailed error message if email.send.status is FAIL");
		addOutputParameter(SQL_NUM_ROWS,
				"Number of rows returned by the SQL query");
	}
	
	@Override
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors) {
		logDebug(CHANNEL_REPO_DATA_COPY_BIC, "Inside SqlRepoDataCopyBicHelper.processWorkItem.processWorkItem.");
		
		String sql = getParameter(inputProperties, SQL_QUERY, null);
		ArrayList<String> sqlValues = new ArrayList<String>();
		// Quoted work-item property references are taken out of the SQL and their values
		// collected, in order, into sqlValues for binding. A non-empty list later selects the
		// prepared-query path.
		sql = bindQuotedProperties(work, SQL_QUERY, sql, sqlValues);
		logDebug("Callout BIC", "Pre-escape SQL=" + sql);
		// Escaping runs after binding, so it only sees quoted values that were not turned into
		// parameters.
		sql = StringUtils.escapeQuotedValues(sql, "{", "}");
		logDebug("Callout BIC", "Post-escape SQL=" + sql);
		
		// Writes the chosen directory back into the shared field; the export path and the import
		// path are both built from it.
		directoryName = getParameter(inputProperties, SOURCE_DIRECTORY_NAME, directoryName);
		String baseFileName = getParameter(inputProperties, SOURCE_FILE_NAME, "SqlRepoDataCopyBic");
		logDebug("Callout BIC", "Base File Name=" + baseFileName + ", Export SQL=" + sql);

		String targetRepoName = getParameter(inputProperties, TARGET_REPO_NAME, null);
		String targetRepoImportTemplateName = getParameter(inputProperties, TARGET_REPO_IMPORT_TEMPLATE_NAME, null);
		String keepRepoValuesStr = getParameter(inputProperties, TARGET_KEEP_REPO_VALUES, "Yes"); 
		// Only the exact string Yes counts as true, so yes, Y or an empty value all mean false.
		boolean keepRepoValues = (!"Yes".equals(keepRepoValuesStr))?false:true;
		String validateAfterCopyStr = getParameter(inputProperties, VALIDATE_AFTER_COPY, "No"); 
		boolean validateAfterCopy = (!"Yes".equals(validateAfterCopyStr))?false:true;

		int exportCount = 0;
		int sqlCount = 0;
		boolean noErrors = true;
		// The session is needed only for its session id and user id, which authenticate the custom
		// HTTP call made later.
		EpimHelper epimHelper = EpimHelper.getInstance(false);		
		Session epimSession = null;
		try {
			epimSession = epimHelper.getSession();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		if(epimSession != null) {
			// The session goes back to the helper at once; the same object is still read for its
			// ids further down.
			epimHelper.freeSession(epimSession);
		}

		// Without a session nothing is exported or imported, and the row count is reported as 0.
		if(epimSession == null) {
			logError(" epimSession is invalid ");
			outputParameters.put(REPO_DATA_COPY_STATUS, "FAIL");
			outputParameters.put(REPO_DATA_COPY_MESSAGE, "Failed to copy the repository data. Error - epimSession is invalid");
		}

		if(epimSession != null) {
			//export the data
			StringBuffer errorBuffer = new StringBuffer();
			try {
				String hostURL = ServicesProperties.getInstance().getConfig("epim.serverURL");
				// Everything before the first occurrence of services is kept and
				// custom/ProcessCustReqs.jsp is appended. If services is absent, indexOf returns
				// -1, substring throws, and the outer catch records the message.
				int index = hostURL.indexOf("services");
				String epimCustomUrl = hostURL.substring(0, index) + "custom/ProcessCustReqs.jsp";
				logDebug("SQL Repo Data COPY BIC", " epimCustomUrl = " + epimCustomUrl);
				String epimSessionId = String.valueOf(epimSession.getSessionId());
				String userId = String.valueOf(epimSession.getUserId());
				boolean fileExported = true;
				// The millisecond suffix keeps repeated runs from reusing a file name, e.g. base
				// SqlRepoDataCopyBic gives SqlRepoDataCopyBic_<millis>.csv.
				String fileName = baseFileName + "_" + System.currentTimeMillis() + ".csv";
				logDebug("SQL Repo Data COPY BIC", " fileName = " + fileName);
				// A null writer skips both query and import and records a file-creation error.
				PrintWriter output = this.newOutput(directoryName, fileName);
				if (output != null) {
					logDebug("SQL Repo Data COPY BIC", "Import File SQL=" + sql);
					DBQuery dbQuery = dbQueryPool.getQuery();
					dbQuery.setSql(sql);
					dbQuery.clearParameters();
					// Values are bound in the order bindQuotedProperties collected them, matching
					// the placeholder order in the SQL.
					for (String value : sqlValues) dbQuery.addParameter(value);
					try {
						DBResultSet results = sqlValues.isEmpty() ? dbQuery.executeQuery() : dbQuery.executePreparedQuery(-1);
						if (results != null) {
							// Taken from the result set before iterating and reported even if the
							// import stage later fails.
							sqlCount = results.getRowCount();
							// Output the column names as the first row.
							for (int c = 0; c < results.getColumnCount(); c++) {
								if (c > 0)
									output.print(",");
								output.print(results.getColumnName(c));
							}
							output.println();
							int row = 0;
							while (results.next()) {
								for (int c = 0; c < results.getColumnCount(); c++) {
									// Properly escape the value for CSV.
									String value = results.getString(c);
									// SQL nulls become empty cells, which the keepRepoValues
									// switch governs on import.
									if (value == null)
										value = "";
									// Values holding a comma, double quote, CR or LF are wrapped
									// in quotes with inner quotes doubled, e.g. a,"b" becomes
									// "a,""b""".
									if (value.indexOf(",") >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
										value = '"' + value.replaceAll("\\\"", "\"\"") + '"';
									}
									if (c > 0)
										output.print(",");
									output.print(value);
								}
								output.println();
								row++;
							}
						}
					}
					catch (Exception e) {
						// A failed query suppresses the import step; the file left on disk may
						// hold only part of the data.
						fileExported = false;
						logError("Failed to execute query: " + sql + ": " + e.getMessage());
						noErrors = false;
						errorBuffer.append(" ");
						errorBuffer.append("Failed to execute query: " + e.getMessage());
						// The failed query is closed here and still handed back to the pool on the
						// next line.
						dbQuery.close();
					}
					dbQueryPool.freeQuery(dbQuery);
					// The writer is closed before the import is requested so that the import reads
					// a complete file.
					this.closeOutput(output);
					//import the file
					if (fileExported) {
						try {
							String importFilePath = directoryName + "/" + fileName;
							// Passed to the job wait below as its polling interval and overall
							// timeout, both in seconds.
							int pollingIntervalInSeconds = 10;
							int timeoutInSeconds = 7600;
							//sync in 
							SyncInHelper syncInHelper = new SyncInHelper();
							syncInHelper.setRecreatePLT(true);
							syncInHelper.setSaveAsSet(false);
							syncInHelper.setValidateAfterSyncInd(validateAfterCopy);
							syncInHelper.setCheckForChangedDataBeforeUpdate(false);
							syncInHelper.setEncodingOption("UTF-8");
							// Only keepRepoValues and validateAfterCopy come from inputs; the
							// other sync-in options are fixed, and toXml serialises all of them
							// into the request.
							syncInHelper.setKeepRepoValues(keepRepoValues);
							syncInHelper.setFilename(importFilePath);
							syncInHelper.setShouldReMapTemplateColumns(false);
							String parameters = syncInHelper.toXml();
							logDebug("SQL Repo Data COPY BIC", "syncIn parameter string = [" + parameters + "]");
							HashMap syncInPostParamMap = new HashMap();
							String custAction = "makeSyncInJob";
							syncInPostParamMap.put("custAction", custAction);
							syncInPostParamMap.put("syncInParams", parameters);
							syncInPostParamMap.put("targetImportCfgName", targetRepoImportTemplateName);
							syncInPostParamMap.put("targetRepoName", targetRepoName);
							syncInPostParamMap.put("needUpdateSyncInHelper", "1");
							// The reply is expected to be a JSON object with status and either
							// jobId or msg; a non-JSON reply throws and is recorded by the catch
							// below.
							String makeSyncInJobRetString = EpimUtils.postCustomHttpCall(epimCustomUrl, epimSessionId, userId, syncInPostParamMap);
							logDebug("SQL Repo Data COPY BIC", "make SyncIn job result =  " + makeSyncInJobRetString);
							JSONObject retJsonObj = new JSONObject(makeSyncInJobRetString);
							String status = "";
							String syncInJobIdStr = "";
							if (retJsonObj.has("status")) {
								status = retJsonObj.getString("status");
							}
							// Compared case-insensitively; a reply without status leaves it empty
							// and takes the else branch.
							if (status.equalsIgnoreCase("OK")) {
								if (retJsonObj.has("jobId")) {
									syncInJobIdStr = retJsonObj.getString("jobId");
									// A non-numeric jobId throws NumberFormatException, caught
									// below. errorBuffer is handed to the wait call, so anything
									// it appends turns the result into FAIL.
									HashMap jobMap = epimHelper.waitForCompletedJobStatus(new Long(syncInJobIdStr).longValue(), pollingIntervalInSeconds, timeoutInSeconds, errorBuffer);
									logDebug("SQL Repo Data COPY BIC", "syncIn jobMap=" + jobMap);
									if (jobMap != null) {
										// The finished job's status is only logged here; the
										// reported outcome depends solely on errorBuffer.
										status = (String)jobMap.get("stuts");
										logDebug("SQL Repo Data COPY BIC", "!!!!Finish the syncIn job with the status =  " + status);
									}
									else {
										logError("syncIn jobMap is null");
									}
								}
							}
							else {
								// A non-OK reply adds an error only when it carries msg, and an OK
								// reply with no jobId adds none.
								if (retJsonObj.has("msg")) {
									String msg = retJsonObj.getString("msg");
									errorBuffer.append(" ");
									errorBuffer.append("Fail to make syncIn job - " + msg);
									logError("Fail to make syncIn job for the Copy funtion. msg =  " + msg);
								}
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
							errorBuffer.append(" ");
							errorBuffer.append(ex.getMessage());
						}
					}
				}
				else {
					errorBuffer.append(" ");
					errorBuffer.append("Failed to create export file " + fileName);
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				errorBuffer.append(" ");
				errorBuffer.append(ex.getMessage());
			}


			// Any text in errorBuffer, from export or import, makes the copy report FAIL with that
			// text appended.
			if (errorBuffer.length() > 0) {
				outputParameters.put(REPO_DATA_COPY_STATUS, "FAIL");
				outputParameters.put(REPO_DATA_COPY_MESSAGE, 
									 "Failed to copy the repository data. Error - " + errorBuffer.toString());
				logError("Failed to copy the repository. Error -" + errorBuffer.toString());
			}
			else {
				logDebug(CHANNEL_REPO_DATA_COPY_BIC, "Repo Data Copy - successful!");
				outputParameters.put(REPO_DATA_COPY_STATUS, "SUCCESS");
				outputParameters.put(REPO_DATA_COPY_MESSAGE, "Repo Data Copy - successful");
			}
		}
		
		// Set on every path, including 0 when no session was obtained or the query failed.
		outputParameters.put(SQL_NUM_ROWS, ("" + sqlCount));

		// Always returns true; callers learn of failures only through the status and message
		// outputs.
		return true;
	}
}
