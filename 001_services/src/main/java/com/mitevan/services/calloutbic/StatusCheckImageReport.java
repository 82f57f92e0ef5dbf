package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Status Check on imagereport jobByJobId 
 * 
 * 
 */
public class StatusCheckImageReport extends BaseCalloutBic implements CustomCalloutBic {

	// input parameters
	private static final String IMAGE_REPORT_JOB_ID = "jobIDNbr"; 
	private static final String POLLING_INTERVAL = "pollingInterval";
	private static final String MAX_TIMEOUT = "maxTimeout";
	private static final String CHECK_STATUS = "action";

	// output parameters
	private static final String ERROR_MESSAGES = "errMsg";

	// Channel Message constant string
	private static final String CHANNEL_STATUS_CHECK_IMAGE_REPORT = "Status Check Image Report BIC";

	@Override
	public String getDescription() {
		return "Status checking on image report job by job id property. ";
	}

	/**
	 * This method needs to be overwritten to define the input parameters this
	 * service needs For Image Report service -
	 */
	@Override
	public void setInputParameters() {
		addInputParameter(CHECK_STATUS, "Results of initiation of image report operation (SUCCESS or FAIL)", null, null, null, false, 1, null);
		addInputParameter(IMAGE_REPORT_JOB_ID, "Job id of initiated image report job", null, null, null, false, 1, null);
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
	 * Polls B_JOB until the image report job completes or the max timeout elapses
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
		logDebug(CHANNEL_STATUS_CHECK_IMAGE_REPORT, "Inside processWorkItem.");

		String action = getParameter(inputProperties, CHECK_STATUS, null);
		String jobIDNbr = getParameter(inputProperties, IMAGE_REPORT_JOB_ID, null);
		String pollingInterval = getParameter(inputProperties, POLLING_INTERVAL, null);
		String maxTimeout = getParameter(inputProperties, MAX_TIMEOUT, null);

		StringBuffer errMsgBuf = new StringBuffer();
		int jobIdInt = -1;
		// When these inputs are absent or blank, the defaults apply: polls 20 seconds apart and an
		// overall limit of 36000 seconds (10 hours).
		int pollingIntervalInt = 20; //in seconds
		int maxTimeoutInt = 36000; //in seconds
		//Start processing

		boolean promotionJobStartedB = false;
		try{
			// Only "1" or "success", in any case, counts as a started job. Null, blank or any
			// other value goes to the else branch and reports FAIL without polling.
			if(action != null && action.trim().length() > 0 && (action.equalsIgnoreCase("1") || action.equalsIgnoreCase("success"))) {
				promotionJobStartedB = true;
			}
			if(promotionJobStartedB) {
				//validate inputs
				if(jobIDNbr != null && jobIDNbr.trim().length() > 0) {
					try{
						// A parse failure leaves jobIdInt at -1, so the check below appends the
						// same job id message a second time.
						jobIdInt = Integer.parseInt(jobIDNbr);
					}catch(Exception e){
						action = "FAIL";						
						errMsgBuf.append("jobId is not valid: " + jobIDNbr + " ");
					}
				} else {
					action = "FAIL";
					errMsgBuf.append("jobId is not valid: " + jobIDNbr + " ");
				}
				//validate inputs
				if(pollingInterval != null && pollingInterval.trim().length() > 0) {
					try{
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

				// Zero, negative or unparsed ids skip polling entirely, and no query is taken from
				// the pool.
				if(jobIdInt <=0 ) {
					action = "FAIL";						
					errMsgBuf.append("jobId is not valid: " + jobIDNbr + " ");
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
						String jobStatus = "-1";
						try{
							// jobIDNbr reaches here only after Integer.parseInt accepted it, so
							// the text placed in the SQL is a plain integer.
							dbQuery.setSql("select status from B_JOB where JOB_ID="+jobIDNbr);
							logDebug(CHANNEL_STATUS_CHECK_IMAGE_REPORT,"Select query: sql=" + dbQuery.getSql());
							DBResultSet results = dbQuery.executeQuery();
							if(results != null) {
								int numUsers = results.getRowCount();
								for (int i = 0; i < numUsers; i++) {
									if(results.next()) {
										jobStatus = results.getString(0);
									}
								}
							}
						}catch(SQLException e){
							action = "FAIL";
							errMsgBuf.append("Error in quering B_JOB: " + e.getMessage() + " ");
							dbQuery.close();
							e.printStackTrace();
						}
						// A missing B_JOB row also leaves "-1", so only the timeout ends the wait
						// for an unknown job.
						if(jobStatus != null && jobStatus.equals("1")) {
							//done
							done = true;
						}
						//check time elapsed
						if(maxTimeoutInt >0 && (System.currentTimeMillis() - startTime) > (maxTimeoutInt*1000)) {
							done = true;
							action = "FAIL";
							errMsgBuf.append("image report operation timed out. ");
						}
						// Skipping the sleep once done lets a finished or timed-out job return at
						// once.
						if(!done && pollingIntervalInt >0) {
							//sleep
							Thread.sleep(pollingIntervalInt*1000);
						}
					}
					dbQueryPool.freeQuery(dbQuery);
				}
			} else {
				action = "FAIL";
				errMsgBuf.append("image report operation not submitted. ");
			}
		} catch(Exception e) {
			action = "FAIL";
			errMsgBuf.append("jobId is not valid: " + jobIDNbr + " ");
		}

		outputParameters.put(ERROR_MESSAGES, errMsgBuf.toString());
		// On success, action is still the input value, such as "1" or "success" in its original
		// case. It is not rewritten to "SUCCESS".
		outputParameters.put(CHECK_STATUS, action);
		// Callers must read the action output, because the return value never signals failure.
		return true;
	}
}
