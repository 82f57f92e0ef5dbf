/*
 * Looks up one property of one code in a code set through EpimHelper, and returns its value with a
 * true/false flag and any error text.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.util.EpimHelper;

import java.util.HashMap;

public class GetCodeSetProperty extends BaseCalloutBic {

	@Override
	public String getDescription() {
		return "Retrieves the specified property from the specified code set code from the specified code set.";
	}

	@Override
	public void setInputParameters() {
		addInputParameter("codeSetName", "Name of the code set, hierarchy or taxonomy", null, null, null, true, 1, null);
		addInputParameter("codeSetCode", "Code value in the designated code set, hierarchy or taxonomy", null, null, null, true, 1, null);
		addInputParameter("codeSetProperty", "Name of the property to be returned in the code set, hierarchy or taxonomy", null, null, null, true, 1, null);
	}

	@Override
	public void setOutputParameters() {
		addOutputParameter("isRetrieved", "Property was retrieved successfully if 'true'");
		addOutputParameter("propertyValue", "Value for the property if retrieved");
		addOutputParameter("errorMsg", "Detailed message if property retrieval failed.");
	}

	@Override
	public boolean processWorkItem(Work work,
								   HashMap<String,String> inputProperties, 
								   HashMap<String,String> outputParameters, 
								   StringBuffer errors) {
		String codeSetName = getParameter(inputProperties, PARM_CODE_SET_NAME, null);
		String codeSetCode = getParameter(inputProperties, PARM_CODE_SET_CODE, null);
		String codeSetProperty = getParameter(inputProperties, PARM_CODE_SET_PROPERTY, null);

		// The code's properties come back as a name-to-value map, and the requested name is looked
		// up exactly as given.
		HashMap<String, String> properties = EpimHelper.getInstance().getCodeSetDetailOptionForCode(codeSetName, codeSetCode);
		boolean isRetrieved = properties.containsKey(codeSetProperty);
		// A missing property leaves propertyValue null and appends a message to the caller's
		// errors buffer.
		if (!isRetrieved) {
			errors.append("Property " + codeSetProperty + " not found for code " + codeSetCode + " in code set " + codeSetName);
		}

		// The flag is written as the text true or false. errorMsg copies the whole errors buffer,
		// including anything already in it when this method was called.
		outputParameters.put(PARM_IS_RETRIEVED, "" + isRetrieved);
		outputParameters.put(PARM_PROPERTY_VALUE, properties.get(codeSetProperty));
		outputParameters.put(PARM_ERROR_MSG, errors.toString());

		// Returns false for a missing property so the caller can treat the item as failed.
		return isRetrieved;
	}

}
