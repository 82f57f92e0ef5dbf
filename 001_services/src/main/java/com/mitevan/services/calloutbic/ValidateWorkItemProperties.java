package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;

import java.util.HashMap;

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
	 * Not implemented; the work item is never reported as processed.
	 *
	 * @param work         work item enumerated from the work queue
	 * @param inputProperties mapping of parameter codes to submitted values
	 * @param outputParameters outputs to the processing results to be communicated to the rules engine
	 * @param errors       string buffer for issues that should be appended to the audit log
	 *
	 * @return always false
	 */
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters,
			StringBuffer errors) {
		boolean processed = false;

		return (processed);
	}

}
