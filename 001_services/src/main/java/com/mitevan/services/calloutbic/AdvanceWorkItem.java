/*
 * Updates and sends one workflow work item for a callout step. After a login through the shared
 * EpxHelper, the id, workflow, optional activity and work item name locate matching versions,
 * numbered name/value inputs become properties, and the first match is updated and sent. The
 * boolean return and errors buffer report a missing id or failed login, while isAdvanced and
 * errorMsg report whether the send itself worked.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.edc.ebis.api.WorkItemVersion;
import com.mitevan.services.util.EpxHelper;

import java.util.HashMap;

/**
 * Advances an Mitevan work item.
 *
 */
public class AdvanceWorkItem extends BaseCalloutBic {

    // Parameter names
    private static final String PARM_IS_ADVANCED = "isAdvanced";
    private static final String PARM_WIP_NAME = "wipName";
    private static final String PARM_WIP_VALUE = "wipValue";
    /**
     * Upper bound for the numbered wipName/wipValue pairs, used both when declaring the inputs and
     * when reading them back as suffixes 0 to 19.
     */
    private static final int MAX_PROPERTIES = 20;
    private static final String CHANNEL_ADVANCE_WORK_ITEM = "advanceWorkItem";

    @Override
    public String getDescription() {
        return "Advances a work item on a workflow";
    }

    @Override
    public void setInputParameters() {
        addInputParameter("workItemId", "ID of the work item to be advanced", null, null, null, true, 1, null);
        addInputParameter("workflowName", "Name of the main workflow in which the work item resides", null, null, null, true, 1, null);
        addInputParameter("activityName", "Name of the activity in which the work item should be found", null, null, null, false, 1, null);
        addInputParameter("workItemName", "Name of the work item to be advanced", null, null, null, false, 1, null);
        // Both property inputs share the "properties" group and maximum, so each name pairs with
        // the value of the same index.
        addInputParameter(PARM_WIP_NAME, "Name of a work item property to be set", null, null, null, false, MAX_PROPERTIES, "properties");
        addInputParameter(PARM_WIP_VALUE, "Value of a work item property to be set", null, null, null, false, MAX_PROPERTIES, "properties");
    }

    @Override
    public void setOutputParameters() {
        addOutputParameter(PARM_IS_ADVANCED, "Work item was successfully advanced if true");
        addOutputParameter("errorMsg", "Details for failure if work item was not advanced");
    }

    /**
     * Override the superclass and advance the work item.   Will update the work item
     * properties defined by the caller before advancing the work item.
     * @param work Work interface object.
     * @return true - if the work item was processed successfully.
     */
    @Override
    public boolean processWorkItem(Work work,
                               HashMap<String, String> inputProperties,
                               HashMap<String, String> outputParameters,
                               StringBuffer errors) {

        // Stays true unless the id is missing or login fails; finding no work item or a failed
        // send still returns true, with isAdvanced left "false".
        boolean processedWorkItem = true;
        String advancedWorkItem = "false";
        String errorMessage = null;
        String workflowName = getParameter(inputProperties, "workflowName", null);
        String workItemIdStr = getParameter(inputProperties, "workItemId", null);
        String activityName = getParameter(inputProperties, "activityName", null);
        String workItemName = getParameter(inputProperties, "workItemName", null);
        Integer workItemId = null;

        // A blank or absent id leaves workItemId null and takes the error branch; a non-numeric id
        // makes the Integer constructor throw NumberFormatException out of this method.
        if (workItemIdStr != null && workItemIdStr.trim().length() > 0) {
        	workItemId = new Integer(workItemIdStr);
        }

        if (workItemId != null) {
        	EpxHelper epxHelper = EpxHelper.getInstance();

        	if (epxHelper.loginToEpx()) {
        		WorkItemVersion[] wivs = epxHelper.getAllWorkitemVersions(workflowName, activityName, workItemName, workItemId);

        		if (wivs != null && wivs.length > 0) {
        			// Only the first returned version is used; any others are ignored.
        			WorkItemVersion wiv = wivs[0];

    	        	HashMap<String, String> properties = new HashMap<String, String>();

    	        	String propertyName = null;
    	        	String propertyValue = null;

    	            // Reads keys such as wipName0 and wipValue0; blank names are skipped, a
    	            // missing value becomes "", and a repeated name keeps the highest index, e.g.
    	            // wipName2=status and wipName5=status leave the value of wipValue5.
    	            for (int p = 0; p < MAX_PROPERTIES; p++) {
    	            	propertyName = getParameter(inputProperties, PARM_WIP_NAME + p, null);
    	            	if (propertyName != null && propertyName.trim().length() > 0) {
    	            		propertyValue = getParameter(inputProperties, PARM_WIP_VALUE + p, "");
    	            		properties.put(propertyName, propertyValue);
    	            	}
    	            }
    	            logDebug(CHANNEL_ADVANCE_WORK_ITEM, "Advancing work item " + wiv.getId() + " with properties: " + properties);
    	            if (epxHelper.updateAndSendWorkitem("" + wiv.getId(), properties)) {
    	            	advancedWorkItem = "true";
    	            } else {
    	            	errorMessage = "Failed to update and send the work item with ID=" + wiv.getId() + " and properties: " + properties;
    	            }
        		}
        	} else {
    			errors.append("Failed to log into EPX");
    			processedWorkItem = false;
        	}
        } else {
        	errors.append("Failed to retrieve work item id from " + workItemIdStr);
        	processedWorkItem = false;
        }

        // Both outputs are written on every path, so errorMsg is null unless the send failed,
        // including when login failed or no version matched.
        outputParameters.put(PARM_IS_ADVANCED, advancedWorkItem);
        outputParameters.put("errorMsg", errorMessage);

    	return processedWorkItem;
    }
}
