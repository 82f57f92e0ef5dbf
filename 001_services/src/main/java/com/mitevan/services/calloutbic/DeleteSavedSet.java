/*
 * Deletes a named saved set from a repository, first fetching it through EpimHelper.getSavedSet so
 * that a missing set and a failed delete produce different messages. processWorkItem reads the
 * repository and saved-set names, then calls deleteSavedSet only when the lookup found the set. It
 * writes isDeleted and errorMsg from its own result. The return value matches isDeleted; an
 * unexpected exception makes it false and leaves outputs unset if thrown before they are written.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.services.util.EpimHelper;

import java.util.HashMap;

/**
 * This Callout BIC class implements the logic to delete a Saved Set from a Tempus  repository.
 *
 */
public class DeleteSavedSet extends BaseCalloutBic {

    // Parameter Names for inputs and outputs.
    private static final String PARM_REPOSITORY_NAME    = "repositoryName";
    private static final String PARM_SAVED_SET_NAME     = "savedSetName";
    private static final String PARM_IS_DELETED         = "isDeleted";
    
    /**
     * Debug channel name used for every logDebug call in this class.
     */
    private static final String DELETE_SAVED_SET_BIC    = "DeleteSavedSet BIC";

    @Override
    public String getDescription() {
        return "Deletes a saved set.";
    }

    @Override
    public void setInputParameters() {
        addInputParameter(PARM_REPOSITORY_NAME, "Name of the repository in which the Saved Set is to be deleted.", null, null, null, true, 1, null);
        addInputParameter(PARM_SAVED_SET_NAME, "Name of the saved set to be deleted.", null, null, null, true, 1, null);
    }

    @Override
    public void setOutputParameters() {
        addOutputParameter(PARM_IS_DELETED, "Saved set succesfully deleted if true");
        addOutputParameter("errorMsg", "Details for failure if saved set not deleted");

    }

    /**
     * Process the work item, deleting the designated saved set based on the input parameters.
     * 
     */
    @Override
    public boolean processWorkItem(Work work, HashMap inputProperties, HashMap outputParameters, StringBuffer errors) {
    
        // Single success flag; it feeds the isDeleted output and the return value, so the two
        // always agree when the outputs are written.
        boolean noErrors = true;
        
        try {
            logDebug(DELETE_SAVED_SET_BIC, "Inside processWorkItem - inputProperties=" + inputProperties + "  outputParamaters=" + outputParameters);
            
            // Retrieve parameter values.
            EpimHelper epimHelper = EpimHelper.getInstance();           
            String repositoryName = getParameter(inputProperties, PARM_REPOSITORY_NAME, null);
            String savedSetName = getParameter(inputProperties, PARM_SAVED_SET_NAME, null);
            
            logDebug(DELETE_SAVED_SET_BIC, "repositoryName=" + repositoryName + "  savedSetName=" + savedSetName);
                    
            // Messages go into this local buffer, which alone becomes errorMsg; nothing is
            // appended to the errors parameter here.
            StringBuffer errorMsg = new StringBuffer();
            
            logDebug(DELETE_SAVED_SET_BIC, "Getting saved set named " + savedSetName + " for repository: " + repositoryName);
            
            // Attempt to retrieve the saved set.
            SavedSet savedSet =  epimHelper.getSavedSet(repositoryName, savedSetName);
            
            logDebug(DELETE_SAVED_SET_BIC, "savedSet=" + savedSet);

            // Checking existence first means a missing set is reported as "Failed to find", while
            // a deleteSavedSet call that returns false is reported as "Failed to delete".
            if (savedSet != null) {
                // The saved set exists;  Delete the saved set.
                logDebug(DELETE_SAVED_SET_BIC, "deleting saved set...");
                if (epimHelper.deleteSavedSet(repositoryName, savedSetName)) 
                    logDebug(DELETE_SAVED_SET_BIC, "savedSet deleted");
                else {
                    savedSet = null;
                    errorMsg.append("Failed to delete the saved set " + savedSetName + " in repository: " + repositoryName + ";  ");
                    logError("Failed to delete the saved set " + savedSetName + " In repository: " + repositoryName);
                    noErrors = false;
                }
            }
            else {
                errorMsg.append("Failed to find the saved set " + savedSetName + " in repository: " + repositoryName + ";  ");
                logError("Failed to find the saved set " + savedSetName + " In repository: " + repositoryName);
                noErrors = false;
                
            }       
            
            // isDeleted is written as the text "true" or "false" through string concatenation with
            // the flag.
            outputParameters.put(PARM_IS_DELETED, "" + noErrors );
            outputParameters.put("errorMsg", errorMsg.toString());      
        }
        catch (Exception e) {
            logError("Unexpected error: " + e.getMessage());
            e.printStackTrace();
            // Forcing false here makes any exception, including one thrown by the lookup or the
            // delete call, a failed result for the caller.
            noErrors = false;
        }
        
        return noErrors;
    }
}
