/*
 * Reads chosen attributes of one repository record and copies them into work-item properties.
 * processWorkItem gathers up to five primary-key name/value pairs and up to twenty
 * attribute-to-property mappings. It looks the record up by internal ID when one is given,
 * otherwise by the key map, requesting only the mapped attributes. Each value it gets back, or ""
 * when the attribute is absent, is written to its named property in the work item's table. The
 * outcome goes to the isRetrieved and error-message outputs, and the return value equals
 * isRetrieved.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.apps.util.corba.ClientPropertyHash;
import com.mitevan.services.util.EpimHelper;

import java.util.HashMap;
import java.util.Hashtable;

public class RetrieveRepositoryRecord extends BaseCalloutBic {

    @Override
    public String getDescription() {
        return "Retrieves the designated attributes in the repository record identified by the ID or the designated primary key (which does not have to be the repository primary key).  The values for the attributes are stored in the designated work item properties.";
    }
    
    @Override
    public void setInputParameters() {
        // generic 'identification' (multi-level group)
        // This "group" uses 2 parameters to identify a unique record in the repository.
        //    If there are multiple repository records that meet the criteria, it is up to the user 
        //    to pick or define an algorithm as to which record to get.
        addInputParameter("repositoryName", "Name of repository in which a record is to be retrieved.", null, null, null, true, 1, null);
        addInputParameter("ID", "Internal ID of the repository record to be retrieved.", null, null, null, false, 1, null);

        // repeatable 'identification' group
        addInputParameter("pkName", "Attribute name for primary key (actual or alternative) of record to be retrieved.", null, null, null, true, 5, "pk");
        addInputParameter("pkValue", "Attribute value for primary key (actual or alternative) of record to be retrieved.", null, null, null, true, 5, "pk");

        // repeatable 'values' group.  Task will retrieve the attribute and set it to the property name.
        // e.g.
        //     attrName="ModifiedBy"
        //     outputProperty="ModifiedBy"
        //
        //     retrieves the attribute "ModifiedBy" and sets the value to "ModifiedBy".
        addInputParameter("attrName", "Name of attribute to be retrieved.", null, null, null, true, 20, "attributes");
        addInputParameter("outputProperty", "Name of work item property to be populated with attribute value.", null, null, null, true, 20, "attributes");

    }
    
    @Override
    public void setOutputParameters() {
        addOutputParameter("isRetrieved", "Set to true if the repository record was retrieved");
        addOutputParameter("errorMsg", "Detailed message why the record could not be retrieved");
    }
    
    @Override
    public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors) {

        boolean recordRetrieved = false;

        EpimHelper epimHelper = EpimHelper.getInstance();

        String repositoryName = getParameter(inputProperties, "repositoryName", null);
        String itemId = getParameter(inputProperties, "ID", null);
        // Slots with a blank key name are skipped, but a key value may be null. If a name is
        // repeated, the later slot's value wins.
        HashMap<String, String> key = new HashMap<String, String>();
        for (int i = 0; i < 5; i++) {
            String keyName = getParameter(inputProperties, "pkName" + i, null);
            if (keyName != null && keyName.trim().length() > 0) {
                key.put(keyName, getParameter(inputProperties, "pkValue" + i, null));
            }
        }
        // Maps each attribute to its target property; a repeated attribute keeps the last slot's
        // property. The keys then form the projection, so only mapped attributes are requested.
        HashMap<String, String> outputProperties = new HashMap<String, String>();
        for (int i = 0; i < 20; i++) {
            String attributeName = getParameter(inputProperties, "attrName" + i, null);
            if (attributeName != null && attributeName.trim().length() > 0) {
                outputProperties.put(attributeName, getParameter(inputProperties, "outputProperty" + i, null));
            }
        }
        String[] projectionList = outputProperties.keySet().toArray(new String[0]);

        Hashtable<String, String> item = null;
        // The ID is trimmed and looked up as the "itemId" attribute; the key map is used only when
        // the ID is blank.
        if (itemId != null && itemId.trim().length() > 0) {
            item = epimHelper.getItemByKey(repositoryName, "itemId", itemId.trim(), projectionList);
        } else if (key.size() > 0) {
            item = epimHelper.getItemByKey(repositoryName, key, projectionList);
        } else {
            // Writing an error here stops the generic "no record found" message below from also
            // being added.
            errors.append("Neither ID nor pkNamex defined.");
        }

        if (item != null) {
            try {
                // Attributes missing from the record are written as "", so existing property
                // values are overwritten with empty strings rather than kept.
                ClientPropertyHash hash = work.getWorkItem().getTable();
                for (String attributeName : projectionList) {
                    String value = item.get(attributeName);
                    hash.putParseKey(outputProperties.get(attributeName), value == null ? "" : value);
                }
                recordRetrieved = true;
            } catch (Exception e) {
                errors.append("Failed to set the work item properties: " + e.getMessage());
            }
        } else if (errors.length() == 0) {
            errors.append("No record found in " + repositoryName + " for ID=" + itemId + " key=" + key);
        }

        // errors is the caller's buffer, so the message also contains any text it already held.
        outputParameters.put(PARM_IS_RETRIEVED, "" + recordRetrieved);
        outputParameters.put(PARM_ERROR_MSG, errors.toString());

        return recordRetrieved;
    }
}
