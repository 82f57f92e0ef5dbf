package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.EpimUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * This BIC creates a work item on the Notify workflow to generate a work item event.
 */
public class WorkflowNotification extends BaseCalloutBic{

	private static final String PARM_NOTIFY_RECIPIENT 			= "notifyRecipient";	
	private static final String PARM_NOTIFY_SENT 				= "notifySent";

	/**
	 * This is not in PARMS and is not declared as an input, so processWorkItem always fills it
	 * from the clock.
	 */
	private static final String PARM_WORK_ITEM_NOTIFICATION_DATE = "workItemNotificationDate";
		/**
		 * These values must match the literals in PARMS, because inputs are declared with the
		 * constants but copied through the list. Changing one side alone leaves a declared input
		 * that is never copied.
		 */
		private static final String PARM_WORK_ITEM_TASK_NAME 	= "taskName";              
		private static final String PARM_WORK_ITEM_TASK_ROLE 	= "taskRole";              
		private static final String PARM_WORK_ITEM_TASK_DESCRIPTION = "taskDescription"; 
		private static final String PARM_WORK_ITEM_TASK_STATUS 	= "taskStatus";            
		private static final String PARM_WORK_ITEM_COMMENT_HISTORY = "workflowCommentHistory";   
		private static final String PARM_WORK_ITEM_CREATION_DATE = "workItemCreationDate"; 
		  

	/**
	 * Must stay declared above dateFormat, because static fields initialize in textual order and
	 * dateFormat's initializer reads this instance.
	 */
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();

	// Format of the notification date, configurable through epim.timestampFormat
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(servicesProperties.getConfig(
			"epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));

	/* Input parameters copied to the Notify work item:
	 *   notifyRecipient
	 *   repositoryName
	 *   repositoryId
	 *   workItemId
         *
         *   These are optional:
	 *     taskName
	 *     taskRole
	 *     taskDescription
	 *     taskStatus
	 *     workflowCommentHistory
	 *     workItemCreationDate
	 */
	private static final String[] PARMS = {PARM_NOTIFY_RECIPIENT,"repositoryName","repositoryId","workItemId","taskName","taskRole","taskDescription","taskStatus",
	                                                   PARM_WORK_ITEM_COMMENT_HISTORY, PARM_WORK_ITEM_CREATION_DATE};


	public WorkflowNotification() {
		super();
	}

	/**
	 * Returns the description of this business interface component.
	 */
	public String getDescription() {

		return "Generates a work item on the Notify workflow to generate a notification work item event.";
	}

	/**
	 * Declares the input parameters of this BIC.
	 */
	public void setInputParameters() {
		
		// The four inputs passed true here are the mandatory ones listed above PARMS, and the
		// optional ones below pass false.
		addInputParameter(PARM_NOTIFY_RECIPIENT, "Group or login name of the recipient for the notification.",
				null,null,null,
				true, 1, null);
		addInputParameter("repositoryName", "Name of the repository containing the record represented by the work item.",
				null,null,null,
				true, 1, null);
		addInputParameter("repositoryId", "ID of the repository containing the record represented by the work item.", null, null, null,
				true, 1, null);
		addInputParameter("workItemId", "ID of the work item for which the notification is to be generated.", null, null, null,
				true, 1, null);
		addInputParameter(PARM_WORK_ITEM_TASK_NAME, "Work Item Task (e.g. Notify)", null, null, null,
				false, 1, null);
		addInputParameter(PARM_WORK_ITEM_TASK_ROLE, "Value of a work item property to be set", null, null, null,
				false, 1, null);
		addInputParameter(PARM_WORK_ITEM_TASK_DESCRIPTION, "Value of a work item property to be set", null, null, null,
				false, 1, null);
		addInputParameter(PARM_WORK_ITEM_TASK_STATUS, "Value of a work item property to be set", null, null, null,
				false, 1, null);
		addInputParameter(PARM_WORK_ITEM_COMMENT_HISTORY, "Value of a work item property to be set", null, null, null,
				false, 1, null);
		addInputParameter(PARM_WORK_ITEM_CREATION_DATE, "Value of a work item property to be set", null, null, null,
				false, 1, null);
	}
	
	public void setOutputParameters() {
		addOutputParameter(PARM_NOTIFY_SENT, "Notify work item was successfully created if true");
		addOutputParameter("errorMsg", "Details for failure if notify work item was not created");
		
	}


	/**
	 * Creates the Notify work item from the input parameters.
	 * 
	 * @return true if the Notify work item was created, false otherwise
	 */
	public boolean processWorkItem(Work workItem, 
			HashMap<String, String> inputProperties, 
			HashMap<String, String> outputParameters, StringBuffer errors) {
		
		// Flag to determine if the notification was sent
		boolean notifySent = false;
		
		// Copy the input parameters into the properties of the new work item.
		HashMap propertiesMap = new HashMap();
		// Every name in PARMS gets a key even when its input is absent, so the new work item
		// always carries the full key set. The value is whatever getParameter returns, with null
		// given as the default.
		for (int i=0; i < PARMS.length; i++)
		{
			// Ensure that this ends up as a String object
			String parmValue = getParameter(inputProperties, PARMS[i], null);
			propertiesMap.put(PARMS[i],  parmValue);
		}


		// The notification date is always set to the current time
		propertiesMap.put(PARM_WORK_ITEM_NOTIFICATION_DATE,  dateFormat.format(new Date()));

		String workflowName = "Workflow Notification";  // The workflow will be invoked literally by this name
		String activityName = "Start";       // The activity will be invoked literally by this name
		String workItemName = "Notify";       // The work item to invoke will be as follows
		String workItemDescription = null;
		// Kept apart from the caller's errors so the log line reports only this create attempt's
		// messages.
		StringBuffer createErrors = new StringBuffer();

		// Create the new work item using the parameters specified above and those from the input parameters
		if  (EpimUtils.newWorkItem(propertiesMap,
				workflowName, activityName, workItemName,
				createErrors))	{

			// Create is successful
			notifySent = true;
			logDebug("Callout BIC", "Created work item on " + workflowName + "(" + activityName + ") with properties=" + propertiesMap);
			outputParameters.put(PARM_NOTIFY_SENT, "true");  // Create is sucessful
		}else {
			// Create failed, report the errors
			outputParameters.put(PARM_NOTIFY_SENT, "false");       // Create failed
			logError("Failed to create work item on " + workflowName + "(" + activityName + ") with properties=" + propertiesMap + ": " + createErrors);
			errors.append("Failed to create work item on " + workflowName + "(" + activityName + ") with properties=" + propertiesMap + ": " + createErrors);
			// errors is appended to, not cleared, so errorMsg also carries any text already in the
			// caller's buffer.
			outputParameters.put("errorMsg", errors.toString()); // include the error in the return value

		}
		// Always agrees with the notifySent output parameter set in the branch above.
		return notifySent;
	}
}
