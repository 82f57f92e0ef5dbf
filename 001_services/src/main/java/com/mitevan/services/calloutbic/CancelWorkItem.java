/*
 * Cancels one work item by editing its version row in the database directly. The row is moved to a
 * named cancellation activity in the item's own process, or flagged as deleted when no activity
 * name is given. processWorkItem logs in through the shared EpxHelper, looks up the item's
 * versions, adds up to ten name/value properties to the first version found, and then runs a
 * single UPDATE. Failures to read the ID or to log in go to the errors buffer and return false;
 * lookup and update failures only fill the errorMsg output.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.edc.ebis.api.WorkItemVersion;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.util.EpxHelper;

import java.util.HashMap;

/**
 * Cancels a work item in a workflow, routing it to the specified activity.
 *  
 */
public class CancelWorkItem extends BaseCalloutBic
{
    private static final String PARM_CANCEL_ACTIVITY_NAME = "cancelActivityName";
    private static final String PARM_IS_CANCELLED = "isCancelled";
    private static final String PARM_WIP_NAME = "wipName";
    private static final String PARM_WIP_VALUE = "wipValue";
    
    @Override
    public String getDescription()
    {
        return "Cancels a work item on a workflow, routing the work item to the specified cancellation activity.";
    }

    @Override
    public void setInputParameters()
    {
        addInputParameter("workItemId", "ID of the work item to be advanced", null, null, null, true, 1, null);
        addInputParameter("workflowName", "Name of the main workflow in which the work item resides", null, null, null, true, 1, null);
        addInputParameter("activityName", "Name of the activity in which the work item should be found", null, null, null, false, 1, null);
        addInputParameter(PARM_CANCEL_ACTIVITY_NAME, "Name of the activity to which the work item should be routed.  If not defined, th work item is deleted.", null, null, null, false, 1, null);
        addInputParameter(PARM_WIP_NAME, "Name of a work item property to be set", null, null, null, false, 10, "properties");
        addInputParameter(PARM_WIP_VALUE, "Value of a work item property to be set", null, null, null, false, 10, "properties");
    }

    @Override
    public void setOutputParameters()
    {
        addOutputParameter(PARM_IS_CANCELLED, "Work item was successfully cancelled if true");
        addOutputParameter("errorMsg",  "Details for failure if work item was not cancelled");
    }

    @Override
    public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors)
    {
        boolean processedWorkItem = true;
        String cancelledWorkItem = "false";
        String errorMessage = null;
        String workflowName = getParameter(inputProperties, "workflowName", null);
        String workItemIdStr = getParameter(inputProperties, "workItemId", null);
        String activityName = getParameter(inputProperties, "activityName", null);
        String cancelActivityName = getParameter(inputProperties, PARM_CANCEL_ACTIVITY_NAME, null);
        Integer workItemId = null;

        // workItemId must be numeric text: new Integer throws NumberFormatException for anything
        // else, and this method does not catch it. A blank or absent ID skips all work and returns
        // false.
        if (workItemIdStr != null && workItemIdStr.trim().length() > 0) {
            workItemId = new Integer(workItemIdStr);
        }

        if (workItemId != null) {
            EpxHelper epxHelper = EpxHelper.getInstance();

            if (epxHelper.loginToEpx()) {
                // activityName may be null. Only the first returned version is changed.
                WorkItemVersion[] wivs = epxHelper.getAllWorkitemVersions(workflowName, activityName, null, workItemId);

                if (wivs != null && wivs.length > 0) {
                    WorkItemVersion wiv = wivs[0];

                    HashMap<String, String> properties = new HashMap<String, String>();
                    // Slots pair wipName0..wipName9 with wipValue0..wipValue9. A blank name skips
                    // its slot, a missing value becomes the empty string, and a repeated name
                    // keeps the value from the later slot.
                    for (int p = 0; p < 10; p++) {
                        String propertyName = getParameter(inputProperties, PARM_WIP_NAME + p, null);
                        if (propertyName != null && propertyName.trim().length() > 0) {
                            properties.put(propertyName, getParameter(inputProperties, PARM_WIP_VALUE + p, ""));
                        }
                    }
                    wiv.addProperties(properties);

                    // route the current version to the cancellation activity of its process, or mark it deleted
                    DBQuery dbQuery = epxGetQuery();
                    if (cancelActivityName != null && cancelActivityName.trim().length() > 0) {
                        // The activity name is embedded as a SQL literal with each single quote
                        // doubled, so Q'A becomes 'Q''A'. Limiting PROCESS_ID to the work item's
                        // process means the activity is looked up only within that process.
                        dbQuery.setSql("UPDATE P_WORK_ITEM_VERSION SET ACTIVITY_ID = a.ACTIVITY_ID FROM P_ACTIVITY a WHERE a.NAME = '" + cancelActivityName.replace("'", "''")
                                + "' AND a.PROCESS_ID = (SELECT PROCESS_ID FROM P_WORK_ITEM WHERE WORK_ITEM_ID = " + workItemId + ") AND WORK_VERSION_ID = " + wiv.getId());
                    } else {
                        // With no cancellation activity, the version is flagged DELETED_IND = 1
                        // instead of being routed.
                        dbQuery.setSql("UPDATE P_WORK_ITEM_VERSION SET DELETED_IND = 1 WHERE WORK_VERSION_ID = " + wiv.getId());
                    }
                    try {
                        // Exactly one updated row counts as success. Zero rows, for example when
                        // no activity of that name exists in the process, leave isCancelled false
                        // and set an error message.
                        if (dbQuery.executeUpdate() == 1) {
                            cancelledWorkItem = "true";
                        } else {
                            errorMessage = "Activity " + cancelActivityName + " not found for work item with ID=" + workItemId;
                        }
                    } catch (Exception e) {
                        // A failed update is reported only through errorMsg, so the method still
                        // returns true.
                        errorMessage = "Failed to cancel the work item with ID=" + workItemId + " using SQL=" + dbQuery.getSql() + ": " + e.getMessage();
                        dbQuery.close();
                    }
                    // epxFreeQuery runs after both success and failure; in the failure case it
                    // runs after close.
                    epxFreeQuery(dbQuery);
                } else {
                    errorMessage = "Work item with ID=" + workItemId + " not found in workflow " + workflowName;
                }
            } else {
                errors.append("Failed to log into EPX");
                processedWorkItem = false;
            }
        } else {
            errors.append("Failed to retrieve work item id from " + workItemIdStr);
            processedWorkItem = false;
        }

        // isCancelled is always 'true' or 'false'. errorMsg stays null on success and when the
        // failure was written to the errors buffer instead.
        outputParameters.put(PARM_IS_CANCELLED, cancelledWorkItem);
        outputParameters.put("errorMsg", errorMessage);

        return processedWorkItem;
    }

}
