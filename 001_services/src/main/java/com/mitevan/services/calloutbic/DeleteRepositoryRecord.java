/*
 * Deletes one record from a named repository by its internal ID. When the ID input is blank or "0"
 * and primary-key name/value pairs are given, the itemId is first looked up with those pairs,
 * which need not be the repository's real primary key. The resulting ID must parse to a positive
 * long before deleteItem is called. isDeleted and errorMsg are always written, and the return
 * value equals isDeleted.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.util.EpimHelper;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * This class implements the logic to delete a record from the designated Tempus  repository.
 *
 */
public class DeleteRepositoryRecord extends BaseCalloutBic {


    private static final String PARM_ENABLE_TRIGGER     = "enableTrigger";
    private static final String PARM_IS_DELETED         = "isDeleted";
    
    
    // Maximum number of attributes that can be set on the record.
    private static final int MAX_ATTRIBUTES = 20;
    
    // Maximum number of keys that can be specified for matching records.
    private static final int MAX_KEYS = 5;


    @Override
    public String getDescription() {
        return "Deletes a repository record identified by the ID or designated primary key (which does not have to be the repository primary key).";
    }


    @Override
    public void setInputParameters() {
        addInputParameter("repositoryName", "Name of repository in in which a record is to be deleted.", null, null, null, true, 1, null);
        addInputParameter("ID", "Internal ID of the repository record to be deleted (0 or blank if none).", null, null, null, false, 1, null);   
        addInputParameter("pkName", "Attribute name for primary key (actual or alternative) of record to be deleted.", null, null, null, false, MAX_KEYS, "pk");  
        addInputParameter("pkValue", "Attribute value for primary key (actual or alternative) of record to be deleted.", null, null, null, false, MAX_KEYS, "pk");  
        // The default "true" is applied again when the parameter is read in processWorkItem.
        addInputParameter(PARM_ENABLE_TRIGGER, "Activate trigger on target repository if true", OPTIONS_TRUE_FALSE, null, "true", true, 1, null);

    }


    @Override
    public void setOutputParameters() {
        addOutputParameter(PARM_IS_DELETED, "Set to true if the desginated record(s) are deleted.");
        addOutputParameter("errorMsg", "Detailed message why the record could not be created or updated (if ID is '0')");
    }


    @Override
    public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors) {

        boolean recordDeleted = false;
        
        EpimHelper epimHelper = EpimHelper.getInstance();

        String repositoryName = getParameter(inputProperties, "repositoryName", null);
        
        
        String itemId = getParameter(inputProperties, "ID", null);
        
        // Up to five pairs, pkName0..pkName4, are read; blank names are skipped, values may be
        // null, and a repeated name keeps the last value.
        HashMap key = new HashMap();
        for (int i=0; i<MAX_KEYS; i++) {
            String keyName = getParameter(inputProperties, "pkName" + i, null);
            String keyValue = getParameter(inputProperties, "pkValue" + i, null);
            if (keyName != null && keyName.trim().length() > 0)
                key.put(keyName, keyValue);
                
        }
        
        // A key lookup happens only without a usable ID. For example, ID="0" with pkName0=SKU and
        // pkValue0=A1 fetches the itemId of the record matching SKU=A1.
        if ((itemId == null || itemId.trim().length() == 0 || itemId.trim().equals("0")) && key.size() > 0) {
            Hashtable item = epimHelper.getItemByKey(repositoryName, key, new String[] {"itemId"});
            if (item != null)
                itemId = (String) item.get("itemId");
        }
        
        String enableTriggerStr = getParameter(inputProperties, PARM_ENABLE_TRIGGER, "true");
        // Only the exact lowercase "true" gives true; "TRUE" or "yes" give false.
        boolean enableTrigger = enableTriggerStr.equals("true");
        
        StringBuffer statusMsg = new StringBuffer();
        
        // Verify valid ID if specified.
        long id = 0;
        // A null ID (no lookup match), or text such as "12a", fails to parse and leaves id at 0.
        // The not-defined branch below then also runs, so errors receives both messages.
        try {
            id = Long.parseLong(itemId);            
        }
        catch (Exception e) {
            logError("Failed to parse ID=" + itemId);
            errors.append("Failed to parse ID=" + itemId);
            
        }
        
        StringBuffer deleteErrors = new StringBuffer();
        // Zero and negative IDs are treated as not defined.
        if (id > 0) {
            
            // An ID was specified;  attempt to delete the record with that ID.
            if (epimHelper.deleteItem(repositoryName, id, deleteErrors) )
                recordDeleted = true;
            else {
                logError("Failed to delete item=" + id + ": " + deleteErrors);
                errors.append("Failed to delete item=" + id + ": " + deleteErrors);
            }
        }
        else {
            logError("Parameter ID not defined.");
            errors.append("Parameter ID not defined.");
        }
        
        // Both outputs are set on every path, so errorMsg is an empty string after a successful
        // delete.
        outputParameters.put(PARM_IS_DELETED, "" + recordDeleted);
        outputParameters.put("errorMsg", errors.toString());
        

        return recordDeleted;

    }

}
