package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;

import java.util.HashMap;

/**
 * Validates whether a work item can be advanced by the specified user.
 */
public class ValidateWorkItem extends BaseCalloutBic {
	/** Parameter controlling whether the work item was advanced */
	private static final String PARM_IS_ADVANCED = "isAdvanced";

	/** Parameter containing the name of a work item property */
	private static final String PARM_WIP_NAME = "wipName";

	/** Parameter containing the value of a work item property */
	private static final String PARM_WIP_VALUE = "wipValue";


	/**
	 * Provides a description of this operation and its overall purpose.
	 *
	 * @return String representation of this helper function for inclusion in documentation
	 */
	public String getDescription() {
		return ("Validates whether a work item on a workflow can be advanced by the designated user.");
	}


	/**
	 * Sets all of the page controls used to display/edit input parameter values.
	 */
	public void setInputParameters() {
		// Each parameter here has a count of 1, so it takes a single value.
		addInputParameter("workItemId", "ID of the work item to be advanced", null, null, null, true, 1, null);
		addInputParameter("workflowName", "Name of the main workflow in which the work item resides", null, null, null, true, 1, null);
		addInputParameter("activityName", "Name of the activity in which the work item should be found", null, null, null, false, 1, null);
		addInputParameter("userLogin", "Login ID of the user to advance the work item.", null, null, null, false, 1, null);
	}

	/**
	 * Sets the parameters that will be available to the workflow post operation.
	 */
	public void setOutputParameters() {
		addOutputParameter("isValid", "Work item can be advanced by user if true");
		addOutputParameter("errorMsg", "Details for failure if work item cannot not be advanced by user");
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
		// Nothing is read and no outputs are set, so isValid and errorMsg stay absent. Returning
		// false reports an actual error to the caller for every work item.
		boolean processed = false;

		return (processed);
	}

}
