package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class ValidateSubmissionForm extends BaseCalloutBic {
	private static final String ACTIVITY_NAME = "activityName";

	private static final String SYS_SENDER_ACTIVITY = "%sys.workitem.senderactivity%";

	private static final String IS_SUBMISSION_VALID = "isSubmissionValid";

	private static final String SUBMISION_ERRORS = "submissionErrors";

	private static final String CHANNEL_VALIDATION_SUBMISSION_FORM = "validationSubmissionForm";


	/**
	 * Provides a description of this operation and its overall purpose.
	 *
	 * @return String representation of this helper function for inclusion in documentation
	 */
	public String getDescription() {
		return ("Validates the designated submission form to ensure required fields are populated.");
	}


	/**
	 * Sets all of the page controls used to display/edit input parameter values.
	 */
	public void setInputParameters() {
		addInputParameter(ACTIVITY_NAME, "Name of the manual activity (default: %sys.workitem.senderactivity%, which only works if this activity immediately follows the manual activity).", null, null,
				SYS_SENDER_ACTIVITY, true, 1, null);
	}

	/**
	 * Sets the parameters that will be available to the workflow post operation.
	 */
	public void setOutputParameters() {
		addOutputParameter(IS_SUBMISSION_VALID, "The submission form has all (if any) required fields are defined if 'true'");
		addOutputParameter(SUBMISION_ERRORS, "Details of submission form validation errors if " + IS_SUBMISSION_VALID + " is 'false'");
	}

	/**
	 * Performs the actual validation work.  Reads the submission form for the designated activity.  Verifies that all
	 * required fields are populated.
	 *
	 * @param work         work item containing specifics to be updated
	 * @param inputProperties mapping of parameter codes to submitted values
	 * @param outputParameters outputs to the processing results to be communicated to the rules engine
	 * @param errors       string buffer for issues that should be appended to the audit log
	 *
	 * @return true if the work item has been successfully processed, false if an actual error occurred
	 */
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters,
			StringBuffer errors) {
		String workItemId = null;

		try {
			// If this fails, workItemId stays null and processing continues with it.
			workItemId = work.getWorkItemId();
		}
		catch (Exception e) {
			logError("Failed to retrieve work item ID for work=" + work + ": " + e.getMessage());
		}

		String activityName = getParameter(inputProperties, ACTIVITY_NAME, null);

		logDebug(CHANNEL_VALIDATION_SUBMISSION_FORM, "Work Item: " + workItemId + ";  Activity: " + activityName);

		boolean isValid = true;
		boolean noErrors = true;
		StringBuffer messages = new StringBuffer();
		// Make sure we have an activity name before attempting retrieval
		if ((activityName != null) && (activityName.trim().length() > 0)) {
			// Retrieve the required fields of the activity's submission form
			DBQuery dbQuery = epxGetQuery();
			StringBuffer sql = new StringBuffer();
			// coalesce turns a missing key or label into an empty string, so the reads below get
			// '' instead of null.
			sql.append("select wit.NAME as formName, coalesce(wif.FIELD_KEY, '') as fieldkey, coalesce(wif.DEFAULT_LABEL, '') as fieldLabel ");
			sql.append("from P_WORK_ITEM_TYPE wit ");
			sql.append("join P_WORK_ITEM_FIELD wif on wif.PARENT_TYPE_ID = wit.TYPE_ID ");
			sql.append("left outer join S_REFERENCE_TYPE rt on wif.REFERENCE_TYPE_ID = rt.REFERENCE_TYPE_ID ");
			// The subquery picks the work item type set by
			// P_WORKITEM_ENABLE_PIM_TASK_WORK_ITEM_TYPE on the named activity, within the process
			// that owns this work item. Only fields with DEFAULT_REQUIRED_IND = 1 are returned.
			sql.append("where wit.TYPE_ID = ( ");
			sql.append("select ap.PROPERTY_VALUE ");
			sql.append("from p_process p ");
			sql.append("join P_ACTIVITY a on a.PROCESS_ID = p.PROCESS_ID ");
			sql.append("join P_ACTIVITY_PROPERTY ap on a.ACTIVITY_ID = ap.ACTIVITY_ID ");
			// workItemId goes in unquoted, as a number literal.
			sql.append("where p.process_id = (select process_id from P_WORK_ITEM where WORK_ITEM_ID = " + workItemId + ") ");
			sql.append("and a.NAME = '" + activityName.replace("'", "''") + "' ");
			sql.append("and ap.PROPERTY_KEY = 'P_WORKITEM_ENABLE_PIM_TASK_WORK_ITEM_TYPE') ");
			sql.append("and wif.DEFAULT_REQUIRED_IND = 1");

			logDebug(CHANNEL_VALIDATION_SUBMISSION_FORM, "Get Submission Form Required Parameters SQL=" + sql);

			dbQuery.setSql(sql.toString());
			try {
				DBResultSet results = dbQuery.executeQuery();
				if (results != null) {
					while (results.next()) {
						results.getString("formName");
						String propertyName = results.getString("fieldkey");
						String propertyLabel = results.getString("fieldLabel");
						// The plain property is checked first. The blob is read only when that is
						// null or blank, and it is decoded as UTF-8. A whitespace-only value
						// counts as missing.
						String workItemPropertyValue = work.getWorkItemProperty(propertyName);
						// If property not found, check blob
						if ((workItemPropertyValue == null) || (workItemPropertyValue.trim().length() == 0)) {
							byte propertyBlob[] = work.getWorkItemPropertyBlob(propertyName);
							if (propertyBlob != null)
								workItemPropertyValue = new String(propertyBlob, StandardCharsets.UTF_8);
						}

						// Fail validation if the property is not found
						if ((workItemPropertyValue == null) || (workItemPropertyValue.trim().length() == 0)) {
							messages.append("Submission form required field: " + propertyLabel + " was not specified;  ");
							isValid = false;
						}

					}
				}
			}
			catch (Exception e) {
				// isValid keeps whatever was found before the failure, and the false return marks
				// the query failure.
				messages.append("Failed to retrieve required submission form fields from Activity: " + activityName + ", work item: " + workItemId
						+ ".  Errors: " + e.getMessage());
				e.printStackTrace();
				noErrors = false;
				dbQuery.close();
			}
			epxFreeQuery(dbQuery);
		}
		else {
			messages.append("Acvitity property: " + ACTIVITY_NAME + " is not defined.");
			noErrors = false;
		}

		// Both outputs are written on every path, including when no activity name was given.
		outputParameters.put(IS_SUBMISSION_VALID, "" + isValid);
		outputParameters.put(SUBMISION_ERRORS, messages.toString());

		return (noErrors);
	}


}
