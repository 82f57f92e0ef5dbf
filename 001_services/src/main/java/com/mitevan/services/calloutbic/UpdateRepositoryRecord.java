/*
 * Creates or updates one repository item through EpimHelper, taking attribute name/value pairs
 * from indexed inputs. When createRecord is true a new item is created. Otherwise the target is
 * the ID input or, if that is blank or 0, the item found by the indexed primary key pairs, and the
 * item may then be validated. The resolved ID and the accumulated errors go to the ID and errorMsg
 * outputs, and the return value says whether the create or update succeeded.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.util.EpimHelper;

import java.util.HashMap;
import java.util.Hashtable;

public class UpdateRepositoryRecord extends BaseCalloutBic {

	private static final String PARM_CREATE_RECORD = "createRecord";
	private static final String PARM_ENABLE_TRIGGER = "enableTrigger";
	private static final String PARM_VALIDATE_RECORD = "validateRecord";
	
	/**
	 * Number of indexed slots: the loops in processWorkItem read attrName0 to attrName19 and
	 * pkName0 to pkName4.
	 */
	private static final int MAX_ATTRIBUTES = 20;
	private static final int MAX_KEYS = 5;
	
	@Override
	public String getDescription() {
		return "Updates a repository record identified by the ID or designated primary key "
			+ "(which does not have to be the repository primary key).  "
			+ "If the " + PARM_CREATE_RECORD + " flag is set, a new record will be created.";
	}

	@Override
	public void setInputParameters() {
		addInputParameter("repositoryName", "Name of repository in in which a record is to be updated/created.", null, null, null, true, 1, null);
		addInputParameter("ID", "Internal ID of the repository record to be updated (0 or blank if none).", null, null, null, false, 1, null);
		addInputParameter("pkName", "Attribute name for primary key (actual or alternative) of record to be updated.", null, null, null, false, MAX_KEYS, "pk");
		addInputParameter("pkValue", "Attribute value for primary key (actual or alternative) of record to be updated.", null, null, null, false, MAX_KEYS, "pk");
		addInputParameter(PARM_CREATE_RECORD, "Create a new record if 'true'", OPTIONS_TRUE_FALSE, null, "false", true, 1, null);
		addInputParameter(PARM_ENABLE_TRIGGER, "Activate trigger on target repository if true", OPTIONS_TRUE_FALSE, null, "true", true, 1, null);
		addInputParameter(PARM_VALIDATE_RECORD, "Validate the record after the update if true (default)", OPTIONS_TRUE_FALSE, null, "true", false, 1, null);
		addInputParameter("attrName", "Name of attribute to be updated.", null, null, null, false, MAX_ATTRIBUTES, "attributes");
		addInputParameter("attrValue", "Value for attribute to be updated.", null, null, null, false, MAX_ATTRIBUTES, "attributes");
	}

	@Override
	public void setOutputParameters() {
		addOutputParameter("ID", "ID of record that was created or updated ('0' means error)");
		addOutputParameter("errorMsg", "Detailed message why the record could not be created or updated (if ID is '0')");
	}

	@Override
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters,
			StringBuffer errors) {

		boolean recordUpdated = false;
		
		EpimHelper epimHelper = EpimHelper.getInstance();

		String repositoryName = getParameter(inputProperties, "repositoryName", null);
		String itemId = getParameter(inputProperties, "ID", null);
		HashMap key = new HashMap<>();
		// Pairs with a null or blank name are skipped, and a repeated name keeps the later value
		// because put replaces it.
		for (int i = 0; i < MAX_KEYS; i++) {
			String keyName = getParameter(inputProperties, "pkName" + i, null);
			String keyValue = getParameter(inputProperties, "pkValue" + i, null);
			if (keyName != null && keyName.trim().length() > 0) {
				key.put(keyName, keyValue);
			}
		}
		String createRecordStr = getParameter(inputProperties, PARM_CREATE_RECORD, "false");
		// Each flag is true only for the exact lowercase string true, so True or TRUE count as
		// false.
		boolean createRecord = createRecordStr.equals("true");
		String enableTriggerStr = getParameter(inputProperties, PARM_ENABLE_TRIGGER, "true");
		boolean enableTrigger = enableTriggerStr.equals("true");
		String validateRecordStr = getParameter(inputProperties, PARM_VALIDATE_RECORD, "true");
		boolean validateRecord = validateRecordStr.equals("true");
		
		HashMap update = new HashMap<>();
		for (int i = 0; i < MAX_ATTRIBUTES; i++) {
			String attributeName = getParameter(inputProperties, "attrName" + i, null);
			String attributeValue = getParameter(inputProperties, "attrValue" + i, null);
			if (attributeName != null && attributeName.trim().length() > 0) {
				update.put(attributeName, attributeValue);
			}
		}
		
		logDebug("Callout BIC", "createRecord=" + createRecord + " update=" + update);
		
		StringBuffer updateErrors = new StringBuffer();
		
		if (createRecord) {
			
			long id = epimHelper.createItem(repositoryName, update, enableTrigger, updateErrors);
			if (id > 0) {
				recordUpdated = true;
				itemId = "" + id;
			} else {
				errors.append("Failed to create item update=" + update + ": " + updateErrors);
			}
		
		} else {
			
			// The key lookup runs only when no usable ID was given. For example, a blank ID with
			// pkName0 SKU and pkValue0 A1 passes {SKU=A1} to getItemByKey and takes the itemId
			// entry of the result.
			if (itemId == null || itemId.trim().length() == 0 || itemId.trim().equals("0")) {
				String[] projectionList = {"itemId"};
				if (key.size() > 0) {
					Hashtable item = epimHelper.getItemByKey(repositoryName, key, projectionList);
					// If nothing matches, itemId keeps its null, blank or 0 value, and the branch
					// below reports ID 0.
					if (item != null) {
						itemId = (String) item.get("itemId");
					}
				} else {
					errors.append("Neither ID nor pkNamex defined.");
				}
			}
			long id = 0;
			if (itemId != null && itemId.trim().length() > 0) {
				try {
					// Parses the untrimmed string, so an ID of " 5" fails here, leaves id at 0 and
					// adds a parse error.
					id = Long.parseLong(itemId);
				} catch (Exception e) {
					errors.append("Failed to parse itemId=" + itemId + ": " + e.getMessage());
				}
			}
			if (id > 0) {
				if (epimHelper.updateItemTriggerOption(repositoryName, id, update, enableTrigger, updateErrors)) {
					recordUpdated = true;
					itemId = "" + id;
				} else {
					errors.append("Failed to update item id=" + id + " update=" + update + ": " + updateErrors);
				}
			} else {
				// no record identified, so report ID 0
				itemId = "0";
			}
			// Validation depends only on the flag and on id, so it also runs after an update that
			// failed.
			if (validateRecord && id > 0) {
				epimHelper.validateItem(repositoryName, itemId);
			}
		
		}

		// Holds the new or updated ID, 0 when no item was identified, or the unchanged input ID
		// when creation failed.
		outputParameters.put("ID", itemId);
		outputParameters.put("errorMsg", "" + errors.toString());

		return recordUpdated;
	}

}
