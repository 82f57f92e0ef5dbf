// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

import java.util.LinkedHashMap;
import org.json.JSONObject;
import org.json.XML;

// Options kept by name; toXml() writes them as <PromotionHelper><option>value</option>...</PromotionHelper>.
public class PromotionHelper {
	public static final int PROMOTE_ALL = 0;
	public static final int PROMOTE_ONLY_VALIDATED_NO_ERROR = 1;
	public static final int PROMOTE_ONLY_VALIDATED_NO_ERROR_OR_WARNING = 2;

	private LinkedHashMap<String, Object> options = new LinkedHashMap<String, Object>();

	public void setPromoteConfigName(String promoteConfigName) { options.put("promoteConfigName", promoteConfigName); }
	public void setSavedSetName(String savedSetName) { options.put("savedSetName", savedSetName); }
	public void setValidationJobOptionInd(int validationJobOptionInd) { options.put("validationJobOptionInd", validationJobOptionInd); }
	public void setValidationTypeInd(int validationTypeInd) { options.put("validationTypeInd", validationTypeInd); }

	public String toXml() { return XML.toString(new JSONObject(options), "PromotionHelper"); }
}
