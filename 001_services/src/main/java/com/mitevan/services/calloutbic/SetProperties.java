/*
 * Copies up to 20 name/value pairs from the inOutName and inOutValue input parameters into the
 * output parameters under the same indexed keys, skipping slots that have no name.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;

import java.util.HashMap;

/**
 * SetProperties
 */
public class SetProperties extends BaseCalloutBic {

    // Configuration properties / constants
    private static final int MAX_PROPERTIES = 20;

	@Override
    public String getDescription() {
		return "Sets properties in a work item.";
    }

	@Override
	public void setInputParameters() {
		// Each parameter is registered with a count of MAX_PROPERTIES in the properties group, and
		// processWorkItem reads them back with suffixes 0 to 19.
		addInputParameter("inOutName", "Name of the work item property to be created/updated with the corresponding value.  ", null, null, null, false, MAX_PROPERTIES, "properties");
		addInputParameter("inOutValue", "Value to be stored in the corresponding work item property.  ", null, null, null, false, MAX_PROPERTIES, "properties");
    }

    @Override
    public void setOutputParameters() {
    }

	@Override
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors) {

		boolean noErrors = true;
        for (int p = 0; p < MAX_PROPERTIES; p++) {
        	String propertyName = getParameter(inputProperties, "inOutName" + p, null);
        	String value = getParameter(inputProperties, "inOutValue" + p, null);
        	
        	// Don't let nulls in
        	if(value == null) value = "";

        	// Blank or missing names skip the slot. With inOutName3 = "status" and no inOutValue3,
        	// the output gets inOutName3 = "status" and inOutValue3 = "".
        	if (propertyName != null && propertyName.trim().length() > 0) {
                logDebug("Callout BIC", "Saving output parameter (inOutName" + p + "/inOutValue" + p + ": " + propertyName + " value: " + value);
                
        		outputParameters.put("inOutName" + p, propertyName);
        		outputParameters.put("inOutValue" + p, value);
        	}
        }
        // No path in the loop sets noErrors false, so this returns true.
        return noErrors;
	}

}
