package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;

import java.util.HashMap;

public class RollbackRepositoryRecord extends BaseCalloutBic {
    private static final String PARM_DELETE_MODE            = "deleteMode";
    private static final String PARM_IS_ROLLED_BACK         = "isRolledBack";

    private static final String DELETE_MODE_NEVER           = "NEVER";
    private static final String DELETE_MODE_STAGING_ONLY    = "STAGING_ONLY";
    private static final String DELETE_MODE_ALWAYS          = "ALWAYS";
    private static final String [] DELETE_OPTIONS = {DELETE_MODE_NEVER, DELETE_MODE_STAGING_ONLY, DELETE_MODE_ALWAYS};
    
    @Override
    public String getDescription() {
        return  "Rolls back a repository record identified by the designated ID, saved set (for multiple records) or primary key (which does not have to be the repository primary key).  Record is either restored to what is in Production or deleted depending upon the deleteMode: \n" +
        		"     NEVER - record is not deleted\n" +
        		"      STAGING_ONLY - record is deleted if it is in Staging only\n" +
        		"      ALWAYS - record is deleted from Staging and Production (if present)";
    }
    
    @Override
    public void setInputParameters() {
        // generic 'identification' (multi-level group)
        // This "group" uses 2 parameters to identify a unique record in the repository.
        //    If there are multiple repository records that meet the criteria, it is up to the user 
        //    to pick or define an algorithm as to which record to get.
        addInputParameter("repositoryName", "Name of repository in in which a record is to be updated/created.", null, null, null, true, 1, null);

        // repeatable 'identification' group (either ID or this group of parameters)
        addInputParameter("ID", "Internal ID of the repository record to be updated (0 or blank if none).", null, null, null, false, 1, null);
        addInputParameter("pkName", "Attribute name for primary key (actual or alternative) of record to be rolled back.", null, null, null, true, 5, "pk");
        addInputParameter("pkValue", "Attribute value for primary key (actual or alternative) of record to be rolled back.", null, null, null, true, 5, "pk");

        // repeatable 'identification' group (either ID or this parameter)
        addInputParameter("savedSetId", "Name of saved set containing the records to be updated (mass update).", null, null, null, false, 1, null);
        addInputParameter("savedSetName", "Name of saved set containing the records to be updated (mass update).", null, null, null, false, 1, null);

        // update mode
        addInputParameter(PARM_DELETE_MODE, "Specifies the delete mode for the record (see description above)", DELETE_OPTIONS, null, DELETE_MODE_STAGING_ONLY, true, 1, null);
    }
    
    @Override
    public void setOutputParameters() {
        addOutputParameter(PARM_IS_ROLLED_BACK, "Set to true if record was rolled back");
        addOutputParameter("errorMsg", "Detailed message why the record could not be rolled back");
    }
    
    @Override
    public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors) {
        return false;
    }
}
