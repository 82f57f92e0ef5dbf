/*
 * Rolls back staging repository records to their production state, or deletes them, according to
 * deleteMode. processWorkItem picks the target ids from ID, else from a primary-key lookup, else
 * from a saved set, looking up the set's name from its id if needed. For each id it reads the
 * record's key attributes and finds the production record with the same key values. With ALWAYS it
 * deletes both records; otherwise it copies every data attribute from production when a production
 * record exists, and deletes the staging record under STAGING_ONLY when none does. A failure on
 * one record clears isRolledBack but does not stop the remaining records, and the outputs and
 * return value carry the result.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;

import java.util.HashMap;
import java.util.Hashtable;

public class RollbackRepositoryRecord extends BaseCalloutBic {
    /**
     * Input and output keys used beyond the shared parameter names.
     */
    private static final String PARM_DELETE_MODE            = "deleteMode";
    private static final String PARM_IS_ROLLED_BACK         = "isRolledBack";

    private static final String DELETE_MODE_NEVER           = "NEVER";
    private static final String DELETE_MODE_STAGING_ONLY    = "STAGING_ONLY";
    private static final String DELETE_MODE_ALWAYS          = "ALWAYS";
    /**
     * Choices offered for deleteMode; STAGING_ONLY is the declared default and also the fallback
     * in processWorkItem.
     */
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

        // Starts true and is cleared by any failure, so a saved set that resolves to zero records
        // still reports success.
        boolean rolledBack = true;

        EpimHelper epimHelper = EpimHelper.getInstance();

        String repositoryName = getParameter(inputProperties, "repositoryName", null);
        String itemId = getParameter(inputProperties, "ID", null);
        HashMap<String, String> key = new HashMap<String, String>();
        for (int i = 0; i < 5; i++) {
            String keyName = getParameter(inputProperties, "pkName" + i, null);
            if (keyName != null && keyName.trim().length() > 0) {
                key.put(keyName, getParameter(inputProperties, "pkValue" + i, null));
            }
        }
        String savedSetId = getParameter(inputProperties, "savedSetId", null);
        String savedSetName = getParameter(inputProperties, "savedSetName", null);
        String deleteMode = getParameter(inputProperties, PARM_DELETE_MODE, DELETE_MODE_STAGING_ONLY);

        // the records: by ID, by key or by saved set
        long id = 0;
        // An unparseable ID leaves id at 0, so the key or saved-set path is tried next, but the
        // parse error stays in errors.
        if (itemId != null && itemId.trim().length() > 0) {
            try {
                id = Long.parseLong(itemId.trim());
            } catch (Exception e) {
                errors.append("Failed to parse ID=" + itemId + ": " + e.getMessage() + ";  ");
            }
        }
        long[] ids = null;
        // Only a positive id counts, so "0" or a blank ID falls through to the key group.
        if (id > 0) {
            ids = new long[] {id};
        } else if (key.size() > 0) {
            // The key lookup asks only for itemId and takes that single record's id.
            Hashtable<String, String> item = epimHelper.getItemByKey(repositoryName, key, new String[] {"itemId"});
            if (item != null) {
                ids = new long[] {Long.parseLong(item.get("itemId"))};
            }
        } else {
            // The saved-set name wins; the id is used only to look up a name when the name is
            // blank.
            if ((savedSetName == null || savedSetName.trim().length() == 0) && savedSetId != null && savedSetId.trim().length() > 0) {
                savedSetName = epimHelper.getSavedSetNameForId(repositoryName, savedSetId);
            }
            if (savedSetName != null && savedSetName.trim().length() > 0) {
                ids = epimHelper.getItemIdsForSavedSet(repositoryName, savedSetName);
            }
        }
        // Nothing resolved: the error is recorded, and the empty array makes the loop below do
        // nothing.
        if (ids == null) {
            errors.append("No record found for ID=" + itemId + ", key=" + key + ", savedSetId=" + savedSetId + ", savedSetName=" + savedSetName + ";  ");
            ids = new long[0];
            rolledBack = false;
        }

        // restore each record from Production, or delete it per the delete mode
        String productionRepositoryName = EpimUtils.productionRepositoryForStaging(repositoryName);
        // The repository's primary-key attribute names are used both to read the staging record
        // and to find its production counterpart.
        String[] keyNames = epimHelper.getPrimaryKeyForRepository(repositoryName).keySet().toArray(new String[0]);
        String[] dataAttributes = epimHelper.allDataAttributesForRepository(repositoryName);
        for (int i = 0; i < ids.length; i++) {
            StringBuffer itemErrors = new StringBuffer();
            // Each record is re-read by id to get its key values; a missing record is a failure,
            // but the loop continues with the next id.
            Hashtable<String, String> item = epimHelper.getItemByKey(repositoryName, "itemId", "" + ids[i], keyNames);
            if (item == null) {
                errors.append("Record ID=" + ids[i] + " not found;  ");
                rolledBack = false;
                continue;
            }
            HashMap<String, String> primaryKey = new HashMap<String, String>();
            for (String keyName : keyNames) {
                primaryKey.put(keyName, item.get(keyName));
            }
            Hashtable<String, String> productionItem = epimHelper.getItemByKey(productionRepositoryName, primaryKey, null);
            boolean done = true;
            // The production delete runs only if the staging delete succeeded, because &&
            // short-circuits, and is skipped when there is no production record.
            if (deleteMode.equals(DELETE_MODE_ALWAYS)) {
                done = epimHelper.deleteItem(repositoryName, ids[i], itemErrors)
                        && (productionItem == null || epimHelper.deleteItem(productionRepositoryName, Long.parseLong(productionItem.get("itemId")), itemErrors));
            } else if (productionItem != null) {
                // Copies every data attribute from production; an attribute production lacks is
                // put as null.
                HashMap<String, String> rollback = new HashMap<String, String>();
                for (String attributeName : dataAttributes) {
                    rollback.put(attributeName, productionItem.get(attributeName));
                }
                done = epimHelper.updateItem(repositoryName, ids[i], rollback, itemErrors);
            } else if (deleteMode.equals(DELETE_MODE_STAGING_ONLY)) {
                done = epimHelper.deleteItem(repositoryName, ids[i], itemErrors);
            }
            // The per-record itemErrors are folded into the shared errors buffer, tagged with the
            // record id.
            if (!done) {
                errors.append("Failed to roll back record ID=" + ids[i] + ": " + itemErrors + ";  ");
                rolledBack = false;
            }
        }

        // errors also holds any text the caller's buffer already contained.
        outputParameters.put(PARM_IS_ROLLED_BACK, "" + rolledBack);
        outputParameters.put("errorMsg", errors.toString());

        return rolledBack;
    }
}
