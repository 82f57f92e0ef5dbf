package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Status Check on regenerate variant by job ids
 * 
 * 
 */
public class StatusCheckRegenerateVariant extends BaseCalloutBic implements CustomCalloutBic {

	// input parameters
	private static final String REGENERATE_VARIANT_JOB_IDS = "ColonSeparatedJobIdsForRegenerateVariantJobs"; 
	private static final String POLLING_INTERVAL = "pollingInterval";
	private static final String MAX_TIMEOUT = "maxTimeout";
	private static final String CHECK_STATUS = "action";

	// output parameters
	private static final String ERROR_MESSAGES = "errMsg";

	// Channel Message constant string
	private static final String CHANNEL_STATUS_CHECK_REGENERATE_VARIANT = "Status Check Image Report BIC";

	@Override
	public String getDescription() {
		return "Status checking on regenerate variant jobs by job ids.";
	}

	/**
	 * This method needs to be overwritten to define the input parameters this
	 * service needs For Regenerate Variant service -
	 */
	@Override
	public void setInputParameters() {
		addInputParameter(REGENERATE_VARIANT_JOB_IDS, "Colon-delimited list of job ids for regenerate variant jobs", null, null, null, false, 1, null);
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
	 * Polls B_JOB until all regenerate variant jobs complete or the max timeout elapses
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
		logDebug(CHANNEL_STATUS_CHECK_REGENERATE_VARIANT, "Inside processWorkItem.");

		String colonSeparatedJobIdsForRegenerateVariantJobs = getParameter(inputProperties, REGENERATE_VARIANT_JOB_IDS, null);
		String pollingInterval = getParameter(inputProperties, POLLING_INTERVAL, null);
		String maxTimeout = getParameter(inputProperties, MAX_TIMEOUT, null);

		StringBuffer errMsgBuf = new StringBuffer();
		// action starts as SUCCESS and every later path only changes it to FAIL. Once any step
		// fails, the result stays FAIL.
		String action = "SUCCESS";
		int pollingIntervalInt = 20; //in seconds
		int maxTimeoutInt = 36000; //in seconds
		//Start processing

		boolean promotionJobStartedB = false;
		try{
			if(colonSeparatedJobIdsForRegenerateVariantJobs != null && colonSeparatedJobIdsForRegenerateVariantJobs.trim().length() > 0) {
				promotionJobStartedB = true;
			}
			if(promotionJobStartedB) {
				//validate inputs
				String commaSeparatedJobIds = "";
				// Example: "12: 34::56" becomes "12,34,56". Empty pieces are skipped, and each
				// piece is trimmed before parsing. A non-numeric piece throws
				// NumberFormatException, which the outer catch reports as FAIL.
				String[] jobIdList = colonSeparatedJobIdsForRegenerateVariantJobs.split(":");
				for(String jobid:jobIdList) {
					if(jobid!=null && jobid.trim().length() > 0) {
						// only numeric ids go into the SQL
						commaSeparatedJobIds = commaSeparatedJobIds + Integer.parseInt(jobid.trim()) + ",";
					}
				}
				if(commaSeparatedJobIds.trim().length() > 0) {
					// Drops the trailing comma left by the loop, e.g. "12,34," becomes "12,34".
					commaSeparatedJobIds = commaSeparatedJobIds.substring(0,commaSeparatedJobIds.length()-1);
				}

				//validate inputs
				if(pollingInterval != null && pollingInterval.trim().length() > 0) {
					try{
						pollingIntervalInt = Integer.parseInt(pollingInterval);
					}catch(Exception e){
						// A bad value keeps the 20-second default, and the FAIL set here cannot be
						// undone later.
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

				// This is empty when the input held only colons and blanks, e.g. "::".
				if(commaSeparatedJobIds.trim().length() <=0 ) {
					action = "FAIL";						
					errMsgBuf.append("commaSeparatedJobIds is not valid. ");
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
					DBQuery dbQuery = dbQueryPool.getQuery();
					while(!done) {
						//check status
						String count = "-1";
						try{
							// Counts listed jobs whose status is not 1. Ids with no B_JOB row are
							// not counted, and under SQL comparison rules neither are rows with a
							// NULL status, so neither kind holds the loop open.
							dbQuery.setSql("select count(*) as Count from B_JOB where JOB_ID in ("+commaSeparatedJobIds+") and status<>1");
							logDebug(CHANNEL_STATUS_CHECK_REGENERATE_VARIANT,"Select query: sql=" + dbQuery.getSql());
							DBResultSet results = dbQuery.executeQuery();
							if(results != null) {
								int numUsers = results.getRowCount();
								for (int i = 0; i < numUsers; i++) {
									if(results.next()) {
										count = results.getString(0);
									}
								}
							}
						}catch(SQLException e){
							action = "FAIL";
							errMsgBuf.append("Error in quering B_JOB: " + e.getMessage() + " ");
							dbQuery.close();
							e.printStackTrace();
						}
						// Zero means every listed job that exists in B_JOB has status 1.
						if(count != null && count.equals("0")) {
							//done
							done = true;
						}
						//check time elapsed
						if(maxTimeoutInt >0 && (System.currentTimeMillis() - startTime) > (maxTimeoutInt*1000)) {
							done = true;
							action = "FAIL";
							errMsgBuf.append("Checking status of regenerate variant jobs operation timed out. ");
						}
						if(!done && pollingIntervalInt >0) {
							//sleep
							Thread.sleep(pollingIntervalInt*1000);
						}
					}
					// The query goes back to the pool only when the loop exits normally.
					dbQueryPool.freeQuery(dbQuery);
				}
			} else {
				action = "FAIL";
				errMsgBuf.append("ColonSeparatedJobIdsForRegenerateVariantJobs is not valid. ");
			}
		} catch(Exception e) {
			// Bad ids and an interrupted sleep both land here with the same generic message.
			action = "FAIL";
			errMsgBuf.append("Failed checking status of regenerate variant jobs. ");
		}

		outputParameters.put(ERROR_MESSAGES, errMsgBuf.toString());
		outputParameters.put(CHECK_STATUS, action);
		// The return value is always true, and the outcome is carried only in action and errMsg.
		return true;
	}
}
