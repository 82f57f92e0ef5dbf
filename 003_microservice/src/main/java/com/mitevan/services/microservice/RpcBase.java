/*
 * Base for endpoint handlers: a subclass implements processRequest, and getProcessClass creates
 * one from a fully qualified class name through reflection. Shared configuration is read from
 * ServicesProperties when the class loads. Two helpers resolve ||name|| placeholders inside a
 * string and read optional string fields from a JSON request.
 */
package com.mitevan.services.microservice;

import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.services.common.ServicesProperties;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class RpcBase {
	
	protected static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	protected static String hostName = servicesProperties.getConfig("enable2020.serverName", "enable2020.serverName not defined");
	protected static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	protected boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true") ? true : false;
	protected static final String REFERENCE_DELIMITER = "||";

	/**
	 * Returns null after appending the reason to errors when the class cannot be loaded, has no
	 * usable no-argument constructor or is not an RpcBase. Callers must check for null.
	 */
	public static RpcBase getProcessClass(String endpointClass, StringBuffer errors) {
		RpcBase rpcEndpoint = null;
		ClassLoader classLoader = RpcBase.class.getClassLoader();
        try {
			Class aClass = classLoader.loadClass(endpointClass);
			rpcEndpoint = (RpcBase)aClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			errors.append("Failed to load class: " + endpointClass + ": " + e.getMessage());
		}
		return rpcEndpoint;
	}

	abstract public JSONObject processRequest(JSONObject params, String userLogin, long userId, String clientAuthCode);

    // Replaces ||name|| references in value with the matching entries from parameters
    public String substituteParameters(HashMap parameters, String propertyName, String value) {
    	int startIndex = -1;
    	int endIndex = -1;
    	int lastIndex = 0;
    	String referenceValue = null;
    	String newValue = "";
    	boolean convertReferences = true;
    	if (value != null) {
    		while (convertReferences) {
    			startIndex = value.indexOf(REFERENCE_DELIMITER, lastIndex);
	    		if (startIndex >= 0)  {
	    			endIndex = -1;
	    			if (lastIndex < startIndex) {
	    				newValue += value.substring(lastIndex, startIndex);
	    			}
	    			String reference = null;
	           		// Example: "a||x||b" with x mapped to "1" gives "a1b": the text before the
	           		// first delimiter is copied, x is looked up, and scanning resumes after the
	           		// closing delimiter.
	           		if ((startIndex + REFERENCE_DELIMITER.length() < value.length())) {
	           			endIndex = value.indexOf(REFERENCE_DELIMITER, startIndex + REFERENCE_DELIMITER.length());
	           			if (startIndex < endIndex) {
	           				reference = value.substring(startIndex + REFERENCE_DELIMITER.length(), endIndex);
	           			}
	           			else {
	           				// With no closing delimiter, the rest of the string is taken as the
	           				// name, so "a||x" yields "a" plus the value of x and the loop then
	           				// stops.
	           				reference = value.substring(startIndex + REFERENCE_DELIMITER.length());
	           			}
	        			if (reference != null) {
	           				referenceValue = null;
	        				if (parameters.containsKey(reference)) {
	        					// Values are cast to String, so a non-String entry in parameters
	        					// throws ClassCastException.
	        					referenceValue = (String) parameters.get(reference);
	        				}
	        				else {
	        					// A name missing from parameters is replaced by an empty string
	        					// and logged, not left in the text.
	        					referenceValue = "";
	            				System.out.println("RpcBase.substituteParameters:  Reference value= " + referenceValue + " in " + value + " for property: " + propertyName + " does not exist.");
	        				}
	            			newValue += referenceValue;
	        			}
               		}
	           		// When no closing delimiter was found, endIndex is -1 and the check below ends
	           		// the loop; a delimiter in the last two characters adds nothing.
	           		lastIndex = endIndex + REFERENCE_DELIMITER.length();
	           		if (!(lastIndex < value.length() && endIndex >= 0)) {
	           			convertReferences = false;
	           		}
				} else {
					newValue += value.substring(lastIndex);
					convertReferences = false;
				}
			}
    	}
    	// A null value yields an empty string rather than null.
    	return newValue;
    }
	
    /**
     * Returns defaultValue when the key is absent or holds JSON null.
     */
    public String getParameter(JSONObject json, String key, String defaultValue) {
    	String value = defaultValue;
    	if (json.has(key) && !json.isNull(key)) {
    		value = json.getString(key);
    	}
    	return value;
    }

}
