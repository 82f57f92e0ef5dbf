/*
 * Launches a background bulk-update job on the EPIM server for one repository and reports the
 * outcome through two output parameters. processWorkItem collects up to five indexed attribute
 * name/value pairs into a JSON array. It posts that array, the repository name and either a
 * saved-set id or item ids to a custom JSP, whose URL it derives from the configured server URL.
 * It then reads a job id from the JSON reply and polls that job until it finishes or times out.
 * Exceptions and server-reported failures go into a local error buffer, and a non-empty buffer at
 * the end turns the status into FAIL. The method returns true on every path, so callers must read
 * the status parameter.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.epim.webservice.Session;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepoDataUpdateBicHelper extends BaseCalloutBic implements
		CustomCalloutBic {

	/**
	 * Input keys; the name and value keys are read back with an index suffix 0 to 4, e.g.
	 * "update_attr_names0" and "update_attr_values0".
	 */
	private static final String REPO_NAME = "repo_name";
	private static final String REPO_SAVEDSET_ID = "savedset_id";
	private static final String REPO_ITEM_IDS = "item_ids";
	private static final String REPO_UPDATE_ATTR_NAMES = "update_attr_names";
	private static final String REPO_UPDATE_ATTR_VALUES = "update_attr_values";
	/**
	 * Caps both the declared repeat count of the name and value parameters and the loop in
	 * processWorkItem, so the two stay in step.
	 */
	private static final int REPO_UPDATE_ATTR_MAX_NUM = 5;
	/**
	 * Group shared by the name and value parameters so each name slot pairs with the value slot of
	 * the same index.
	 */
	private static final String REPO_UPDATE_ATTR_NAMES_VALUES_GROUP = "update_attr_names_values_group";

	private static final String REPO_DATA_UPDATE_MESSAGE = "repo_data_update_message";
	private static final String REPO_DATA_UPDATE_STATUS = "repo_data_update_status";
	
	private static final String CHANNEL_REPO_DATA_UPDATE_BIC = "Repo Data Update BIC";

	@Override
	public String getDescription() {
		return "Update the repository data by specified repo name, savedSetId or itemIds, and the attribute name-value list.  A background Enable job is launched to perform the update.";
	}

	/**
	 * Only the repository name is mandatory; the saved-set id, item ids and the repeatable
	 * name/value slots are optional here, but processWorkItem fails when no name is supplied.
	 */
	@Override
	public void setInputParameters() {
		// mandatory
		addInputParameter(REPO_NAME,
				"Used to get epim repository records for email body text ",
				null, null, null, true, 1, null);

		// optional source records
		addInputParameter(
				REPO_SAVEDSET_ID,
				"Used to generate an epim repository records export file for email attachment file ",
				null, null, null, false, 1, null);
		addInputParameter(
				REPO_ITEM_IDS,
				"Used to get epim repository records for email body text ",
				null, null, null, false, 1, null);

		// optional for update attribute
		addInputParameter(
				REPO_UPDATE_ATTR_NAMES,
				"The name list of the attributes to be updated. ",
				null,
				null,
				null,
				false,
				REPO_UPDATE_ATTR_MAX_NUM,
				REPO_UPDATE_ATTR_NAMES_VALUES_GROUP);
		addInputParameter(
				REPO_UPDATE_ATTR_VALUES,
				"The value list of the attributes to be updated. ",
				null,
				null,
				null,
				false,
				REPO_UPDATE_ATTR_MAX_NUM,
				REPO_UPDATE_ATTR_NAMES_VALUES_GROUP);

	}

	@Override
	public void setOutputParameters() {
		// mandatory
		addOutputParameter(REPO_DATA_UPDATE_MESSAGE,
				"Detailed error message if repo data update is FAIL");
		addOutputParameter(REPO_DATA_UPDATE_STATUS,
				"Results of repo data update operation (SUCCESS or FAIL)");
	}

	@Override
	public boolean processWorkItem(Work work,
			HashMap<String, String> inputProperties,
			HashMap<String, String> outputParameters, StringBuffer errors) {

		// Gathers every error text for this run; its length alone decides SUCCESS or FAIL at the
		// end. The caller's errors buffer is never written.
		StringBuffer errorBuffer = new StringBuffer(); // for Job error message

		logDebug(CHANNEL_REPO_DATA_UPDATE_BIC, "Inside RepoDataUpdateBicHelper.processWorkItem.");
		 String repoName = getParameter( inputProperties, REPO_NAME, null );
		
		 String itemIds = getParameter( inputProperties, REPO_ITEM_IDS, null );
		 
		 String savedSetId = getParameter( inputProperties, REPO_SAVEDSET_ID, null );
		 

		String name = "";
		String val = "";
		// Logs every raw input key and value for debugging; name and val are reused as scratch
		// variables by the loop below.
		Iterator iterator = inputProperties.keySet().iterator();
		while (iterator.hasNext()) {

			name = (String) iterator.next();
			val = inputProperties.get(name);

			logDebug(CHANNEL_REPO_DATA_UPDATE_BIC, " inputProperties name = " + name
					+ " val = " + val);
		}

		JSONObject jsonAttrValObj = null;
		JSONArray attrNameValListJList = new JSONArray();
		int attrNum = 0;
		
		// Reads pairs in index order and stops at the first blank name, so a gap ends the list:
		// names in slots 0 and 2 with slot 1 empty yield one pair only. A missing value is sent as
		// "", e.g. slot 0 = ("Color", null) gives [{"name":"Color","val":""}].
		for (int i = 0; i < REPO_UPDATE_ATTR_MAX_NUM; i ++){
			
			name = getParameter( inputProperties, REPO_UPDATE_ATTR_NAMES + String.valueOf(i), null);
			val = getParameter( inputProperties, REPO_UPDATE_ATTR_VALUES + String.valueOf(i), null);
			
			logDebug(CHANNEL_REPO_DATA_UPDATE_BIC, " name = " + name
					+ " val = " + val);
			if (name == null || name.equals("")) break; // to end the for loop
			
			if (val == null) val = "";
			
			attrNum ++;
			
			jsonAttrValObj = new JSONObject();
			jsonAttrValObj.put("name", name);
			jsonAttrValObj.put("val", val);
			attrNameValListJList.put(jsonAttrValObj);
			
		}

		// No pairs means no request is sent; the failure is reported only through the outputs and
		// the method still returns true.
		if (attrNum == 0) {
			outputParameters.put(REPO_DATA_UPDATE_STATUS, "FAIL");
			outputParameters
					.put(REPO_DATA_UPDATE_MESSAGE,
							"Failed to do repo update. Error - no update attributes specified.");
			logError("Failed to do repo update. Error - no update attributes specified.");

			// status is reported through the output parameters
			return true;
		}

		// If no session is obtained, only an error is logged here; the getSessionId call below
		// then throws and the outer catch adds that message to errorBuffer.
		EpimHelper epimHelper = EpimHelper.getInstance(false);
		Session epimSession = null;
		try {
			epimSession = epimHelper.getSession();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (epimSession != null) {
			epimHelper.freeSession(epimSession);
		}

		if (epimSession == null) {
			logError(" RepoDataUpdateBicHelper - epimSession is invalid ");
		}

		try {

			String hostURL = ServicesProperties.getInstance().getConfig(
					"epim.serverURL");

			// The endpoint is the server URL cut at the first "services" plus the JSP path, so
			// ".../epim/services/x" becomes ".../epim/custom/ProcessCustReqs.jsp". Without
			// "services", indexOf gives -1, substring throws, and the outer catch records it.
			int index = hostURL.indexOf("services");
			String epimCustomUrl = hostURL.substring(0, index)
					+ "custom/ProcessCustReqs.jsp";

			System.err.println(" epimCustomUrl = " + epimCustomUrl);

			String epimSessionId = String.valueOf(epimSession.getSessionId());
			String userId = String.valueOf(epimSession.getUserId());

			HashMap<String, String> postParamMap = new HashMap<>();
			String custAction = "makeUpdatAllJob";

			postParamMap.put("custAction", custAction);

			// when savedSetId has value, using savedSetId,
			// otherwise using the itemIds
			boolean isSavedSet = false;
			// A non-empty saved-set id takes precedence; item ids are sent only otherwise, and are
			// sent even when they are null.
			if (savedSetId != null && !savedSetId.equals("")) {
				isSavedSet = true;
				postParamMap.put("savedSetId", savedSetId);
			} else {
				postParamMap.put("itemIds", itemIds);
			}
			postParamMap.put("repoName", repoName);

			// The array is serialized whole, so the server receives one parameter holding every
			// pair.
			String attrNameValListJsonStr = attrNameValListJList.toString(); // the whole attr name and val string with "[","]"
			postParamMap.put("attrNameValListJsonStr",
					attrNameValListJsonStr);

			System.err.println("attrNameValListJsonStr = "
					+ attrNameValListJsonStr);

			String jobIdStr = "";
			String dependentJobListJstr = "";

			postParamMap.put("dependentJobJstr", dependentJobListJstr);

			try {

				String retString = EpimUtils.postCustomHttpCall(
						epimCustomUrl, epimSessionId, userId, postParamMap);
				/**
				 * The result is JSON with a "status" entry; on "OK" it
				 * carries a "jobId", otherwise a "msg" describing the failure.
				 */
				System.err.println("make updateAll job result =  " + retString);

				// The reply must be JSON; a parse error is caught by the inner catch and its
				// message goes to errorBuffer.
				JSONObject retJsonObj = new JSONObject(retString);

				String status = "";
				if (retJsonObj.has("status")) {
					status = retJsonObj.getString("status");
				}

				// A missing status is "" and counts as failure. A failure reply without "msg" adds
				// nothing here, but jobIdStr then stays empty and the empty-id branch below
				// records the error.
				if (status.equalsIgnoreCase("OK")) {

					if (retJsonObj.has("jobId")) {
						jobIdStr = retJsonObj.getString("jobId");
					}
				} else {

					if (retJsonObj.has("msg")) {
						String msg = retJsonObj.getString("msg");
						errorBuffer.append(" ");
						errorBuffer.append(msg);
						logError("Fail to make updateAll job msg =  "
								+ msg);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				errorBuffer.append(" ");
				errorBuffer.append(ex.getMessage());
			}

			// wait for jobId job complete
			// if job is successful, we will just continue
			// successfully
			if (jobIdStr != null && !jobIdStr.equals("")) {

				// A job id of "0" means the server queued no update, and the run counts as success
				// without polling.
				if (!jobIdStr.equals("0")) { // do nothing if job id is 0
					// which means that no update job to do
					try {

						// Polls every 10 seconds for up to 7600 seconds, about two hours.
						// errorBuffer is passed to the wait call, and the returned status is only
						// logged, so it does not change the outcome by itself.
						long jobId = Long.parseLong(jobIdStr);
						int pollingIntervalInSeconds = 10;
						int timeoutInSeconds = 7600; // about 2 hours for
						// timeout
						HashMap jobMap = epimHelper
								.waitForCompletedJobStatus(jobId,
										pollingIntervalInSeconds,
										timeoutInSeconds, errorBuffer);

						if (jobMap != null) {
							String updateAllJobStatusStr = (String) jobMap
									.get("status");
							logDebug(CHANNEL_REPO_DATA_UPDATE_BIC, "!!!!!! updateAllJobStatusStr = "
									+ updateAllJobStatusStr);

						} else {
							logError("jobMap is null");
						}

					} catch (Exception ex) {
						ex.printStackTrace();
						errorBuffer.append(" ");
						errorBuffer.append(ex.getMessage());
					}
				}
			} else if (jobIdStr == null || jobIdStr.equals("")) {
				errorBuffer.append(" jobIdStr is empty!");
				logError("jobIdStr is empty!");

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			errorBuffer.append(" ");
			errorBuffer.append(ex.getMessage());
		}

		// Any text in errorBuffer, even a single space, yields FAIL with the whole buffer as the
		// message.
		if (errorBuffer.length() > 0) {

			outputParameters.put(REPO_DATA_UPDATE_STATUS, "FAIL");
			outputParameters
					.put(REPO_DATA_UPDATE_MESSAGE,
							"Failed to do repo update. Error - "
									+ errorBuffer.toString());
			logError("Failed to do repo update. Error -"
					+ errorBuffer.toString());

		} else {

			logDebug(CHANNEL_REPO_DATA_UPDATE_BIC, "repo data update job status - SUCCESS!");

			outputParameters.put(REPO_DATA_UPDATE_STATUS, "SUCCESS");
			outputParameters.put(REPO_DATA_UPDATE_MESSAGE,
					"repo data update job - SUCCESS! ");

			logDebug(CHANNEL_REPO_DATA_UPDATE_BIC, "repo data update job status - SUCCESS!");

		}

		// always true; the workflow reads the status from the output parameters
		return true;
	}

}
