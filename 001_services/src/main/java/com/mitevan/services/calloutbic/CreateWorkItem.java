/*
 * Creates a new work item at a chosen manual activity of a workflow through EpimUtils.newWorkItem,
 * and records the outcome in the isCreated and errorMsg output parameters. processWorkItem reads
 * the inputs and builds a property map, either by copying every property of the current work item
 * (when the first property name is "*") or from indexed name/value input pairs. It then makes the
 * creation call. The return value is false only when copying the current properties fails; a
 * failed creation call reports isCreated=false but still returns true.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.apps.agents.bic.datatype.Structure;
import com.mitevan.apps.agents.bic.meta.Data;
import com.mitevan.apps.util.corba.ClientPropertyHash;
import com.mitevan.services.util.EpimUtils;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * This class implements the logic to create a work item in a particular step of a Tempus  workflow.
 *
 */
public class CreateWorkItem extends BaseCalloutBic {

    // Maximum number of properties that can be set on the work item.
    private static final int MAX_PROPERTIES = 20;

    // Parameter names for inputs/outputs.
    private static final String PARM_WIP_NAME           = "wipName";
    /**
     * Base names of the repeated property parameters; processWorkItem reads them with numeric
     * suffixes, from wipName0/wipValue0 up to wipName19/wipValue19.
     */
    private static final String PARM_WIP_VALUE          = "wipValue";
    private static final String PARM_IS_CREATED         = "isCreated";
    private static final String USER_LOGIN              = "userLogin";

    
 
    private static final String CREATE_WORK_ITEM_CHANNEL      = "CreateWorkItem";

    
    @Override
    public String getDescription() {
        return "Creates a work item on a workflow at the designated starting point activity with the speciied work item properties.";
    }

    @Override
    public void setInputParameters() {      
        addInputParameter(USER_LOGIN, "Login name of the user under which to create the work item (e.g., %initiatedUser%)", null, null, null, false, 1, null);
        addInputParameter("workflowName",     "Name of the main workflow in which the work item will be created"     , null, null, null, true, 1, null  );
        addInputParameter("activityName"    , "Name of the starting point manual activity in which the work item should be created"   , null, null, null, true, 1, null  );
        addInputParameter("workItemName"    , "Optional name for the work item"                                      , null, null, null, false, 1, null  );
        addInputParameter("workItemDescription" , "Optional description for the work item"                          , null, null, null, false, 1, null  );
        // Names and values share the "properties" group and the same MAX_PROPERTIES count, so name
        // N pairs with value N by suffix.
        addInputParameter(PARM_WIP_NAME     , "Name of a work item property to be set (* = copy all properties)", null, null, null, false, MAX_PROPERTIES, "properties" );
        addInputParameter(PARM_WIP_VALUE    , "Value of a work item property to be set (* = copy all properties)", null, null, null, false, MAX_PROPERTIES, "properties" );

    }

    @Override
    public void setOutputParameters() {
        addOutputParameter("isCreated", "Work item was successfully created if true");
        addOutputParameter("errorMsg", "Details for failure if work item was not advanced");
    }

    
    @Override
    public boolean processWorkItem(Work work, HashMap<String,String> inputProperties, HashMap<String,String> outputParameters, StringBuffer errors) {

        String userLogin = getParameter(inputProperties, USER_LOGIN, null);
        String workflowName = getParameter(inputProperties, "workflowName", null);
        String activityName = getParameter(inputProperties, "activityName", null);
        String workItemName = getParameter(inputProperties, "workItemName", null);
        String workItemDescription = getParameter(inputProperties, "workItemDescription", null);
        // Only index 0 is read up front; it is used to detect the "*" copy-all marker and for the
        // start log line.
        String propertyName = getParameter(inputProperties, PARM_WIP_NAME + "0", null);              
        String propertyValue= getParameter(inputProperties, PARM_WIP_VALUE + "0", null);

        
        logDebug(CREATE_WORK_ITEM_CHANNEL, 
                "start - userLogin=" + userLogin + "  workflowName=" + workflowName + "  activityName=" + activityName + "  workItemName=" + workItemName + "  propertyName=" + propertyName + "  propertyValue="+ propertyValue);
        
        // isCreated drives the output parameters, while noFatalError is the return value; only a
        // failure while copying existing properties clears both.
        boolean isCreated = true;
        boolean noFatalError = true;
        
        try {
            

            // Create a HashMap with all the designated properties to be set in the work item.
            HashMap propertiesMap = new HashMap();
            // With "*" as the first name, the current work item's properties are copied and any
            // other indexed pairs are ignored.
            if (propertyName != null && propertyName.equals("*")) {
                
                // Copy all properties from the current work into the new work item.
                try {

                    Structure workItem = work.getWorkItem();                    
                    ClientPropertyHash hash = workItem.getTable();                    
                    // Every deep key of the current item's table is copied; a key whose Data is
                    // null is put with a null value, and a non-String value would fail the cast
                    // and land in the catch.
                    Enumeration keys = hash.deepKeys();
                    while (keys.hasMoreElements()) {
                        String key = (String)keys.nextElement();
                        Data dataValue  = work.getProperty(key);
                        String value = null;
                        if (dataValue != null)
                            value = (String)dataValue.getValue();
                        propertiesMap.put(key, value);
                    }
                }
                catch (Exception e) {
                    logError("Failed to retrieve all work item properties: " + e.getMessage()); 
                    errors.append( "Failed to retrieve all work item properties: " + e.getMessage()); 
                    e.printStackTrace();
                    // Clearing isCreated here makes the creation step be skipped and the outputs
                    // report false with the error text.
                    isCreated = false;
                    noFatalError = false;
                }                
            }
            else {
                // Add all the designated property name/value pairs to the HashMap.
                for (int p=0; p<MAX_PROPERTIES; p++) {
                    String name = getParameter(inputProperties, PARM_WIP_NAME + p, null);
                    String value = getParameter(inputProperties, PARM_WIP_VALUE + p, null);
                    if (name != null) {
                        if (value == null)
                            value = "";
                        propertiesMap.put(name, value);
                    }
                }
            }
            
            logDebug(CREATE_WORK_ITEM_CHANNEL, "propertiesMap=" + propertiesMap);

            // Reached with isCreated still true unless copying failed above.
            if (isCreated) {
                
                // Create the new work item.
                StringBuffer createErrors = new StringBuffer();
                logDebug(CREATE_WORK_ITEM_CHANNEL, "creating a new work item...");
                // Creation errors are gathered in their own buffer, then appended to errors with
                // the workflow, activity and property map for context.
                if (EpimUtils.newWorkItem(userLogin, propertiesMap, workflowName, activityName, workItemName, createErrors))
                    logDebug("Callout BIC", "Created work item on " + workflowName + "(" + activityName + ") with properties=" + propertiesMap);                   
                else {
                    logError("Failed to create work item on " + workflowName + "(" + activityName + ") with properties=" + propertiesMap + ": " + createErrors);
                    errors.append("Failed to create work item on " + workflowName + "(" + activityName + ") with properties=" + propertiesMap + ": " + createErrors);
                    isCreated = false;
                }
            }
            // errorMsg is written only on failure, carrying everything appended to errors during
            // this call.
            if (isCreated)
                outputParameters.put(PARM_IS_CREATED, "true");
            else {
                outputParameters.put(PARM_IS_CREATED, "false");
                outputParameters.put("errorMsg", errors.toString());
            }
        }
        catch (Exception e) {
            // The outer catch only logs; output parameters written before the exception stay as
            // they are, and the return is whatever noFatalError held.
            logError("Unexpected error: " + e.getMessage());
            e.printStackTrace();
        }

        return noFatalError;
    }


}
