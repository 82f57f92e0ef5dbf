/*
 * Frees or detaches a named workflow lock for a work item by calling WorkflowUtils, with the
 * unLockAction input choosing the call. processWorkItem returns false only when the action is
 * missing or empty. Any other outcome, including an unknown action or a thrown exception, returns
 * true and reports through the unlockActionStatus and unlockActionErrMsg outputs.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.util.WorkflowUtils;

import java.util.HashMap;
import java.util.Hashtable;

public class UnLockWorkFlow extends BaseCalloutBic implements CustomCalloutBic {

	// input parameters
	private static final String UNLOCK_NAME = "unLockName";
	private static final String UNLOCK_ACTION = "unLockAction";

	// action names
	private static final String UNLOCK_ACTION_Unlock = "Unlock";
	private static final String UNLOCK_ACTION_Detach = "Detach";
	/**
	 * Options offered for unLockAction; processWorkItem matches them ignoring case, so unlock also
	 * selects doFreeLock.
	 */
	private final static String[] UNLOCK_ACTION_OPTIONS = { UNLOCK_ACTION_Unlock, UNLOCK_ACTION_Detach };
	
	// unlock work flow output parameters
	private static final String UNLOCK_ACTION_STATUS = "unlockActionStatus";
	private static final String ERROR_MESSAGES = "unlockActionErrMsg";
	
	private static final String CHANNEL_LOCK_WORK_FLOW = "UnLockWorkFlowBIC";

	@Override
	public String getDescription() {
		return "This UnLock Work Flow Bic unlock a workflow. "
			+ "The input parameters include:  "
			+ UNLOCK_NAME + ", "
			+ UNLOCK_ACTION + " (Unlock/Detach), "
			+ "workItemId";
	}

	@Override
	public void setInputParameters() {
		addInputParameter(UNLOCK_NAME, "Specify a unlock name.", null, null, null, true, 1, null);
		addInputParameter(UNLOCK_ACTION, "Select a unlock action from the selection.",
				UNLOCK_ACTION_OPTIONS, null, null, true, 1, null);
		addInputParameter("workItemId", "ID of the work item to be unlocked.  A value of '*' indicates the work item ID should be ignored.",
						  null, null, "%sys.workitem.uid%", true, 1, null);
	}

	@Override
	public void setOutputParameters() {
		addOutputParameter(UNLOCK_ACTION_STATUS, "Results of unlockAction (SUCCESS or FAIL)");
		addOutputParameter(ERROR_MESSAGES, "Detailed error message if unlockAction is FAIL");
	}

	@Override
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties,
			HashMap<String, String> outputParameters, StringBuffer errors) {
		logDebug(CHANNEL_LOCK_WORK_FLOW, "Inside processWorkItem.");
		
		String lockName = getParameter(inputProperties, UNLOCK_NAME, null);
		String unlockAction = getParameter(inputProperties, UNLOCK_ACTION, null);
		String workItemId = getParameter(inputProperties, "workItemId", null);

		if (unlockAction == null || unlockAction.equals(""))
		{
			// problem: unlockAction is not specified or empty
			errors.append("No value specified for the parameter: " + UNLOCK_ACTION);
			return false;
		}

		// Stays null when the action is unrecognised or the call throws, which turns the status
		// into FAIL below.
		Hashtable<String,String> ret = null;

		try {

			if (unlockAction.equalsIgnoreCase(UNLOCK_ACTION_Unlock))
			{
				ret = WorkflowUtils.doFreeLock(lockName, workItemId);
			}
			else if (unlockAction.equalsIgnoreCase(UNLOCK_ACTION_Detach))
			{
				ret = WorkflowUtils.doDetachLock(lockName, workItemId);
			}
			else {
				// unlockAction is neither Unlock nor Detach
				errors.append(" ").append("Invlaid unlockAction: "+unlockAction);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			errors.append(" ").append("Failed lockAction: "+unlockAction+". Error: "+ex.getMessage());
		}

		// Copies the whole errors buffer, so any text already in it also goes into the output.
		outputParameters.put(ERROR_MESSAGES, errors.toString());

		String action = null;
		if (ret != null)
		{
			// The status is the action entry of the returned table, and a missing entry or a null
			// table falls back to FAIL. For example, an action of Release yields FAIL, with
			// Invlaid unlockAction: Release in the error output.
			action = ret.get("action");
		}
		if (action == null)
			action = "FAIL";

		outputParameters.put(UNLOCK_ACTION_STATUS, action);

		// Returns true even when the status is FAIL, so the status output is the only sign of the
		// outcome.
		return true;
	}
}
