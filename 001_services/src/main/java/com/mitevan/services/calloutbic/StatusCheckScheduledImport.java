/*
 * Polls the database until every scheduled import whose Parameter1 value appears in a
 * colon-delimited input list has an Import Status of 'Completed', or until a timeout passes.
 * processWorkItem first parses the polling interval and timeout and turns the list into a quoted
 * SQL IN list. It then runs one lookup query for the repository id and two attribute ids, which
 * name the snapshot table and its columns. The same pooled DBQuery then runs a count query in a
 * loop, sleeping between polls, and the result goes to the action and errMsg outputs.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Status Check on scheduled import jobs by parameter1s
 * 
 * 
 */
public class StatusCheckScheduledImport extends BaseCalloutBic implements CustomCalloutBic {

	// input parameters
	private static final String SCHEDULED_IMPORTS_PARAMETERS1 = "ScheduledImportsParameters"; 
	private static final String POLLING_INTERVAL = "pollingInterval";
	private static final String MAX_TIMEOUT = "maxTimeout";
	/**
	 * This class reads no input under this key; it only writes the SUCCESS or FAIL outcome to it.
	 */
	private static final String CHECK_STATUS = "action";

	// output parameters
	private static final String ERROR_MESSAGES = "errMsg";

	// Channel Message constant string
	private static final String CHANNEL_STATUS_CHECK_SCHEDULED_IMPORT = "Status Check Scheduled Import BIC";

	@Override
	public String getDescription() {
		return "Status checking on scheduled import jobs by parameter1s.";
	}

	/**
	 * This method needs to be overwritten to define the input parameters this
	 * service needs For ScheduledImport service -
	 */
	@Override
	public void setInputParameters() {
		addInputParameter(SCHEDULED_IMPORTS_PARAMETERS1, "Colon-delimited list of parameter1s in each scheduled import to check status for", null, null, null, false, 1, null);
		addInputParameter(POLLING_INTERVAL, "Polling interval in seconds", null, null, null, false, 1, null);
		addInputParameter(MAX_TIMEOUT, "Max timeout in seconds", null, null, null, false, 1, null);
	}

	/**
	 * This method needs to be overwritten to define the parameters this service
	 * returns
	 */
	@Override
	public void setOutputParameters() {
		addOutputParameter(CHECK_STATUS, "Results of initiation of image report operation (SUCCESS or FAIL)");
		addOutputParameter(ERROR_MESSAGES, "Detailed error message if action is FAIL");
	}

	/**
	 * Polls the Scheduled Import Jobs repository until all matching imports are
	 * Completed or the max timeout elapses
	 * 
	 * @param work
	 *            Work object
	 * @param inputProperties
	 *            input properties
	 * @param outputParameters
	 *            output properties
	 * @param errors
	 *            errors to be returned to the user
	 * @return always true; the outcome is reported in the action output
	 */
	@Override
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters,
			StringBuffer errors) {
		logDebug(CHANNEL_STATUS_CHECK_SCHEDULED_IMPORT, "Inside processWorkItem.");

		String scheduledImportsParameters = getParameter(inputProperties, SCHEDULED_IMPORTS_PARAMETERS1, null);
		String pollingInterval = getParameter(inputProperties, POLLING_INTERVAL, null);
		String maxTimeout = getParameter(inputProperties, MAX_TIMEOUT, null);

		// Starts as SUCCESS and is only ever changed to FAIL, so any failure along the way sticks.
		String action = "SUCCESS";
		StringBuffer errMsgBuf = new StringBuffer();
		// These "-1" values mark a lookup that found nothing; they are checked after the lookup
		// query.
		String repositoryId = "-1";
		String fImportStatus = "-1";
		String fParameter1 = "-1";
		// Defaults of 20 seconds and 36000 seconds (ten hours) apply when the input is null or
		// blank.
		int pollingIntervalInt = 20; //in seconds
		int maxTimeoutInt = 36000; //in seconds
		//Start processing

		boolean promotionJobStartedB = false;
		try{
			// A null or blank list skips all work and sets FAIL with "not present".
			if(scheduledImportsParameters != null && scheduledImportsParameters.trim().length() > 0) {
				promotionJobStartedB = true;
			}
			if(promotionJobStartedB) {
			    //validate inputs
                if(pollingInterval != null && pollingInterval.trim().length() > 0) {
                    try{
                        // The raw string is parsed without trimming, so " 30" throws
                        // NumberFormatException even though it passed the blank check.
                        pollingIntervalInt = Integer.parseInt(pollingInterval);
                    }catch(Exception e){
                        action = "FAIL";
                        fatalError("pollingInterval is not valid: " + pollingInterval);
                    }
                }
                //validate inputs
                if(maxTimeout != null && maxTimeout.trim().length() > 0) {
                    try{
                        maxTimeoutInt = Integer.parseInt(maxTimeout);
                    }catch(Exception e){
                        action = "FAIL";
                        fatalError("maxTimeout is not valid: " + maxTimeout);
                    }
                }

				String commaSeparatedParameter1s = "";
				String[] parametersList = scheduledImportsParameters.split(":");
				// Example: input "A:B's" builds "'A','B''s'," and the trailing comma is cut below,
				// giving 'A','B''s'. Segments are not trimmed, so " A" is matched with its space.
				for(String parameter:parametersList) {
					if(parameter!=null && parameter.trim().length() > 0) {
						// escape quotes so the value stays a SQL string literal
						commaSeparatedParameter1s = commaSeparatedParameter1s + "'" + parameter.replace("'", "''") + "',";
					}
				}
				if(commaSeparatedParameter1s.trim().length() > 0) {
					commaSeparatedParameter1s = commaSeparatedParameter1s.substring(0,commaSeparatedParameter1s.length()-1);
				}

				// Empty only when every segment is blank, e.g. "::".
				if(commaSeparatedParameter1s.trim().length() <=0 ) {
					action = "FAIL";						
					errMsgBuf.append("ScheduledImportsParameters is not valid: " + scheduledImportsParameters + " ");
				} else {
					//Do the status checking until its completed or interval elapsed
					if(pollingIntervalInt <=0 ) {
						fatalError("Invalid polling interval:" + pollingIntervalInt);
					}
					if(maxTimeoutInt <=0 ) {
						fatalError("Invalid max interval:" + maxTimeoutInt);
					}
					boolean done = false;
					long startTime = System.currentTimeMillis();
                    // One pooled query object serves the lookup and every poll, and is handed back
                    // to the pool after the loop ends.
                    DBQuery dbQuery = dbQueryPool.getQuery();
					//get the repositoryId, F_importStatus and F_Parameter1 attribute
					try{
					    // Returns one row of three scalar subqueries, read back as columns 0, 1
					    // and 2 in this order: repository id, Import Status attribute id,
					    // Parameter1 attribute id.
					    dbQuery.setSql("select (select MASTER_REPOSITORY_ID from B_MASTER_REPOSITORY where name='Scheduled Import Jobs') as RepositoryId,"
					            + "(select FORMAT_ATTR_ID from B_FORMAT_ATTR where PROFILE_ID=(select " + dbQuery.topClause(1, true) + "profile_id from B_MASTER_REPOSITORY where name='Scheduled Import Jobs'" + dbQuery.topClause(1, false) + ") and name='Import Status') as FImportStatus,"
					            + "(select FORMAT_ATTR_ID from B_FORMAT_ATTR where PROFILE_ID=(select " + dbQuery.topClause(1, true) + "profile_id from B_MASTER_REPOSITORY where name='Scheduled Import Jobs'" + dbQuery.topClause(1, false) + ") and name='Parameter1') as FParameter1");
					    logDebug(CHANNEL_STATUS_CHECK_SCHEDULED_IMPORT,"Help select query: sql=" + dbQuery.getSql());
					    DBResultSet results = dbQuery.executeQuery();
					    if(results != null) {
					        int numUsers = results.getRowCount();
					        for (int i = 0; i < numUsers; i++) {
					            if(results.next()) {
					                repositoryId = results.getString(0);
					                fImportStatus = results.getString(1);
					                fParameter1 = results.getString(2);
					            }
					        }
					    }
					}catch(SQLException e){
						action = "FAIL";
						errMsgBuf.append("Error in quering for ScheduledImportJobs Id and F attrs: " + e.getMessage() + " ");
						dbQuery.close();
						e.printStackTrace();
						// Setting done here skips both the not-found check and the polling loop.
						done = true;
					}
					// A subquery with no match yields null, and an empty result leaves the "-1"
					// marker; either one stops the check as FAIL.
					if(!done && (repositoryId == null || fImportStatus == null || fParameter1 == null
							|| "-1".equals(repositoryId) || "-1".equals(fImportStatus) || "-1".equals(fParameter1))) {
						action = "FAIL";
						errMsgBuf.append("ScheduledImportJobs Id and F attrs not found. ");
						done = true;
					}
					while(!done) {
						//check status
						String count = "-1";
						try{
							// Example: repository 12 with attribute ids 7 (Import Status) and 9
							// (Parameter1) gives "select count(*) ... from B_SNAPSHOT_12 where F_9
							// in (...) and F_7<>'Completed'", counting listed imports not yet
							// complete.
							dbQuery.setSql("select count(*) as Count from B_SNAPSHOT_"+ repositoryId + " where F_" + fParameter1 + " in ("+commaSeparatedParameter1s+") and F_" + fImportStatus + "<>'Completed'");
							logDebug(CHANNEL_STATUS_CHECK_SCHEDULED_IMPORT,"Select query: sql=" + dbQuery.getSql());
							DBResultSet results = dbQuery.executeQuery();
							if(results != null) {
								int numUsers = results.getRowCount();
								for (int i = 0; i < numUsers; i++) {
									if(results.next()) {
										// The count comes back as a string; if several rows came
										// back, the last one read is kept.
										count = results.getString(0);
									}
								}
							}
						}catch(SQLException e){
							// count stays "-1" after this error, so this pass does not end the
							// loop; only a later zero count or the timeout can.
							action = "FAIL";
							errMsgBuf.append("Error in quering for incomplete ScheduledImportJobs: " + e.getMessage() + " ");
							dbQuery.close();
							e.printStackTrace();
						}
						// "0" also results when no row matches any listed value, so unknown
						// Parameter1 values count as done.
						if(count != null && count.equals("0")) {
							//done
							done = true;
						}
						//check time elapsed
						if(maxTimeoutInt >0 && (System.currentTimeMillis() - startTime) > (maxTimeoutInt*1000)) {
							// Reached once more than maxTimeoutInt*1000 ms have passed, e.g.
							// 36,000,000 ms by default. It runs after the completion check, so a
							// timeout in the same pass still leaves action FAIL.
							done = true;
							action = "FAIL";
							errMsgBuf.append("Check Status of ScheduledImportJobs operation timed out. ");
						}
						// Sleeps pollingIntervalInt*1000 ms, 20,000 ms by default, and only when
						// another poll will follow.
						if(!done && pollingIntervalInt >0) {
							//sleep
							Thread.sleep(pollingIntervalInt*1000);
						}
					}
					dbQueryPool.freeQuery(dbQuery);
				}
			} else {
				action = "FAIL";
				errMsgBuf.append("ScheduledImportsParameters not present. ");
			}
		} catch(Exception e) {
			// Any exception that escapes the branches above, such as an interrupt during the
			// sleep, ends the check as FAIL with its message appended.
			action = "FAIL";
			errMsgBuf.append("Error: " + e.getMessage() + " ");
		}

		outputParameters.put(ERROR_MESSAGES, errMsgBuf.toString());
		outputParameters.put(CHECK_STATUS, action);
		// Callers must read the outcome from the action output, since the return value does not
		// change.
		return true;
	}
}
