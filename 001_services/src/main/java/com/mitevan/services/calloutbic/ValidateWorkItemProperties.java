package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;

import java.util.HashMap;

/**
 * Checks that each property named in up to 20 numbered wip slots has a value when that slot is
 * marked required.
 */
public class ValidateWorkItemProperties extends BaseCalloutBic {

	/**
	 * Provides a description of this operation and its overall purpose.
	 *
	 * @return String representation of this helper function for inclusion in documentation
	 */
	public String getDescription() {
		return ("Validates whether a work item has the required and actual properties defined.  This would typically be the first "
				+ "activity in a workflow or subflow.");
	}


	@Override
	public void setInputParameters() {
		// Both parameters share the wip group and a count of 20, pairing each numbered name with
		// its required flag. The loop bound in processWorkItem must match this count.
		addInputParameter("wipName", "Name of the work item property", null, null, null, true, 20, "wip");
		addInputParameter("wipRequired", "Property is required if 'true'", OPTIONS_TRUE_FALSE, null, "true", true, 20, "wip");
	}

	/**
	 * Sets the parameters that will be available to the workflow post operation.
	 */
	public void setOutputParameters() {
		addOutputParameter("isValid", "Work item properties are valid if true");
		addOutputParameter("errorMsg", "Details for failure if work item properties are not valid");
	}

	/**
	 * Checks that each work item property marked as required has a value.
	 *
	 * @param work         work item enumerated from the work queue
	 * @param inputProperties mapping of parameter codes to submitted values
	 * @param outputParameters outputs to the processing results to be communicated to the rules engine
	 * @param errors       string buffer for issues that should be appended to the audit log
	 *
	 * @return true if the work item has been processed
	 */
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters,
			StringBuffer errors) {
		boolean processed = true;
		boolean isValid = true;
		StringBuffer messages = new StringBuffer();

		// Blank names are skipped. A missing required flag defaults to "true", and any other value
		// skips the check.
		for (int i = 0; i < 20; i++) {
			String propertyName = getParameter(inputProperties, PARM_WORK_ITEM_PROPERTY_NAME + i, null);
			if (propertyName != null && propertyName.trim().length() > 0
					&& getParameter(inputProperties, PARM_WORK_ITEM_PROPERTY_REQUIRED + i, "true").equals("true")) {
				String propertyValue = work.getWorkItemProperty(propertyName);
				// A whitespace-only value counts as missing, and no blob fallback is tried.
				if (propertyValue == null || propertyValue.trim().length() == 0) {
					messages.append("Required work item property: " + propertyName + " is not defined;  ");
					isValid = false;
				}
			}
		}

		outputParameters.put(PARM_IS_VALID, "" + isValid);
		outputParameters.put(PARM_ERROR_MSG, messages.toString());

		// This is always true. Missing properties are reported only through isValid and errorMsg.
		return (processed);
	}

}
