package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;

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
		// Not implemented; the work item is never processed.
		return false;
	}

}
