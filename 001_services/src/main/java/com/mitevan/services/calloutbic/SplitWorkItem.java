/*
 * Splits a work item that references several records into one work item per record.
 * processWorkItem checks its parameters, copies every work item property into a map, and collects
 * record IDs from the comma list in ID or from a saved set found through EpimHelper. For each ID
 * after the first, it creates a new work item at the named activity, with the copied properties
 * and that ID under idName. The current work item keeps the first ID through the itemIds output,
 * and isSplit is cleared when only one ID is found or a new work item cannot be created.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Activity;
import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.apps.agents.bic.Work;
import com.mitevan.apps.agents.bic.datatype.Structure;
import com.mitevan.apps.agents.bic.meta.Data;
import com.mitevan.apps.corba.agent.AgentException;
import com.mitevan.apps.util.corba.ClientPropertyHash;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * Splits a work item with multiple item references to separate work items with the same
 * properties, each referencing a single item.
 */
public class SplitWorkItem extends BaseCalloutBic {
	
	static private final String PARM_ID_NAME = "idName"; //$NON-NLS-1$
	static private final int MAX_PROPERTIES = 20;
	static private final String PARM_IS_SPLIT = "isSplit"; //$NON-NLS-1$
	/**
	 * Output that hands the first ID back to the current work item; idName should name the same
	 * property so it replaces the full list.
	 */
	static private final String ITEM_IDS = "itemIds"; //$NON-NLS-1$
	static private final String USER_LOGIN = "userLogin"; //$NON-NLS-1$
	
	/**
	 * Return a simple description of this callout.
	 * @return the description of this callout.
	 */
	public String getDescription() {
		return "Splits a work item with multiple item references to separate " +
		"work items with the same properties.  This should be used for workflows " +
		"that only suppor single work items but may have been initiated with either " +
		"multiple records selected or with a saved set selected.";
	}
	
	/**
	 * Identify the input parameters for this BIC and designate whether
	 * each parameter is optional or required.
	 * {@inheritDoc}
	 */
	public void setInputParameters() {
	  addInputParameter(USER_LOGIN, "Login name of the user under which to create the split work items (e.g., %initiatedUser%)",
	         null, null, null, false, 1, null);
	
	  addInputParameter("repositoryName", "Name of repository containing items",
	         null, null, null, true, 1, null);
	
	  addInputParameter("ID", "Comma-delimited list of internal record IDs " +
	      "of the records in workflow that need to be split into separate work " +
	      "items.  If only a single ID is present, then this activity does " +
	      "nothing and sends the work item to the next activity.  " +
	      "Must be set if savedSetId or savedSetName is not defined.",
	         null, null, null, false, 1, null);
	
	  addInputParameter("savedSetId", "ID of saved set containing the records " +
	  		"to be split.  Must be set if ID or savedSetName is not defined.",
			null, null, null, false, 1, null);
	
	  addInputParameter("savedSetName", "Name of saved set containing the records " +
	  		"to be split.  Must be set if ID or savedSetId is not defined.",
			null, null, null, false, 1, null);
	  
	  addInputParameter(PARM_ID_NAME, "Name of the property containing the " +
	      "comma-delimited list of internal record IDs.  This should be the " +
	      "same as the ID property value without the percent signs.  " +
	      "The same name must be specified as the output parameter " +
	      ITEM_IDS + " below.",
		     null, null, null, true, 1, null);
	  
	  addInputParameter("activityName", "Name of the starting point activity in " +
	      "which the split work item(s) should be created", null, null, null,
	      true, 1, null);
	}
	
	/**
	 * Identify the output parameters for this BIC.
	 * {@inheritDoc}
	 */
	public void setOutputParameters() {
		addOutputParameter(ITEM_IDS, "Name of the property containing the " +
				"delimited list of IDs.  This should be the same as value of the " +
				"input parameter " + PARM_ID_NAME + " above.");
		addOutputParameter(PARM_IS_SPLIT, "Work item was split if true and false" +
				" if no need to split.");
	}
	
	/**
	 * Main routine for processing work item.
	 * @param work {@inheritDoc}
	 * @param inputProperties {@inheritDoc}
	 * @param outputParameters {@inheritDoc}
	 * @param errors {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	public boolean processWorkItem(Work work,
			HashMap<String,String> inputProperties, HashMap<String,String> outputParameters,
			StringBuffer errors) {
	  // Starts true and is cleared only on the single-ID path or a failed creation, so a call that
	  // fails parameter checks still outputs "true".
	  boolean isSplit = true;
	  boolean noErrors = true;
	  
	  EpimHelper epimHelper = EpimHelper.getInstance();
	
	  String userLogin = getParameter(inputProperties, USER_LOGIN, null);
	  String repositoryName = getParameter(inputProperties, "repositoryName", null);
	  String itemIds = getParameter(inputProperties, "ID", null);
	  String savedSetId = getParameter(inputProperties, "savedSetId", null);
	  String savedSetName = getParameter(inputProperties, "savedSetName", null);
	  String itemIdName = getParameter(inputProperties, PARM_ID_NAME, null);
	  String activityName = getParameter(inputProperties, "activityName", null);
	
	  // Only all three sources blank is an error; the checks accumulate, so errors can hold
	  // several messages joined by ";  ".
	  if (((itemIds == null) || (itemIds.trim().length() == 0)) &&
		((savedSetId == null) || (savedSetId.trim().length() == 0)) &&
		((savedSetName == null) || (savedSetName.trim().length() == 0))) {
		errors.append("Parameter ID, savedSetId or savedSetName must be defined;  ");
	    noErrors = false;
	  }
	
	  if ((itemIdName == null) || (itemIdName.trim().length() == 0)) {
	    errors.append("Parameter idName not defined;  ");
	        noErrors = false;
	  }
	
	  if ((activityName == null) || (activityName.trim().length() == 0)) {
	    errors.append("Parameter activityName not defined;  ");
	    noErrors = false;
	  }
	  
	  // Maps property name to string value and is passed whole to each newWorkItem call; only the
	  // idName entry changes between calls.
	  HashMap propertiesMap = new HashMap();
	  try {
		Structure wI = work.getWorkItem();
		
		ClientPropertyHash hash = wI.getTable();
		
		// A property with no Data is stored as null, and a non-String value fails the cast, which
		// lands in the catch below.
		Enumeration k = hash.deepKeys();
		while (k.hasMoreElements()){
			String key = (String)k.nextElement();
			Data dataValue = work.getProperty(key);

		    String value = null;
			if (dataValue != null) {
				value = (String)dataValue.getValue();
			}
			
			propertiesMap.put(key, value);
		}
	  } catch(Exception e) {
		logError("Failed to retrieve all work item properties: " + e.getMessage());
		errors.append("Failed to retrieve all work item properties: " +
			e.getMessage());
	    e.printStackTrace();
	    noErrors = false;
	  }

	  // The split runs only if the checks and the property copy passed; failures reading the flow
	  // name or work item name below set noErrors but do not skip it.
	  if (noErrors) {
	    Activity activity = work.getActivity();
	    String workflowName = null;
	    try {
	      workflowName = activity.getFlowName();
	    } catch(AgentException e) {
	      e.printStackTrace();
	      errors.append("Failed to retrieve flow name from activity: " +
		  e.getMessage() + ";  ");
	      noErrors = false;
	    }
	
	    String workItemName = null;
	    try {
	      workItemName = work.getName();
	    } catch(BICException e) {
	      e.printStackTrace();
	      errors.append("Failed to retrieve work Item Name: " +
		  e.getMessage() + ";  ");
	      noErrors = false;
	    }
	    
	    StringBuffer createErrors = new StringBuffer();
	
	    
	    String[] ids = null;
	    if ((itemIds != null) && (itemIds.trim().length() > 0)) {
	      // Splits on a literal comma with no trimming: "101, 102" yields "101" and " 102", and
	      // trailing empty entries are dropped by String.split.
	      ids = itemIds.split("\\,");
	    } else {
	      // The ID list wins over any saved set; within the saved set, savedSetId wins, because
	      // its name overwrites any given savedSetName before the IDs are fetched by name.
	      if ((savedSetId != null) && (savedSetId.trim().length() > 0)) {
	        savedSetName = epimHelper.getSavedSetNameForId(repositoryName,
	            savedSetId);
	      }
	
	      long[] longIds = epimHelper.getItemIdsBySavedSetName(savedSetName, repositoryName);
	
	      // A null result leaves ids null and leads to the "No IDs found" branch.
	      if (longIds != null) {
	        ids = new String[longIds.length];
	        for (int i =0; i < longIds.length; i++) {
	          ids[i] = "" + longIds[i];
	        }
	      }
	    }
	
	    // Starts at 1 because ids[0] stays with the current item: "101,102,103" creates two items,
	    // for 102 and 103, and outputs 101.
	    if ((ids != null) && (ids.length > 1)) {
	      for (int i = 1; i < ids.length; i++) {
	        // Only need to change the ID and pass all other properties every time
	    	// a new work item is created.
	      	propertiesMap.put(itemIdName, ids[i]);
	      	// createErrors is shared by every pass, so a later failure message also carries the
	      	// text of earlier ones.
	      	if (EpimUtils.newWorkItem(userLogin, propertiesMap, workflowName, activityName, workItemName, createErrors)) {
	            logDebug("Callout BIC", "Created work item on " + workflowName + "(" + activityName +
	                  ") with properties=" + propertiesMap);
	      	} else {
	            logError("Failed to create work item on " + workflowName + "(" + activityName +
	                  ") with properties=" + propertiesMap + ": " + createErrors);
	        errors.append("Failed to create work item on " + workflowName + "(" + activityName +
	                      ") with properties=" + propertiesMap + ": " + createErrors);
	        // A failed creation leaves noErrors true, so the loop goes on and the call still
	        // returns true.
	        isSplit = false;
	      	}
	      } // end loop through IDs and generate work items
	      
	      outputParameters.put(ITEM_IDS, ids[0]);
	    } else if ((ids != null) && (ids.length > 0)) {
	      // Exactly one ID means no new work items; the ID is passed through unchanged.
	      isSplit = false;
	      outputParameters.put(ITEM_IDS, ids[0]);
	    } else {
	      // This is only logged; nothing is appended to errors, though the call returns false.
	      logError("No IDs found.");
	      noErrors = false;
	    }
	  }
	  // Written on every path, as "true" or "false".
	  outputParameters.put(PARM_IS_SPLIT, "" + isSplit);
	  return noErrors;
	}
}
