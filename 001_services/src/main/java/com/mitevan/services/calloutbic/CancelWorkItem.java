package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;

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
        return false;
    }

}
