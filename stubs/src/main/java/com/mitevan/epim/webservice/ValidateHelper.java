// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

import java.util.LinkedHashMap;
import org.json.JSONObject;
import org.json.XML;

// Options kept by name; toXml() writes them as <ValidateHelper><option>value</option>...</ValidateHelper>.
public class ValidateHelper {
	private LinkedHashMap<String, Object> options = new LinkedHashMap<String, Object>();

	public void setBuildCorrectionFile(boolean buildCorrectionFile) { options.put("buildCorrectionFile", buildCorrectionFile); }
	public void setBuildCorrectionFileTypeCode(long buildCorrectionFileTypeCode) { options.put("buildCorrectionFileTypeCode", buildCorrectionFileTypeCode); }
	public void setDoDynamicAttrCheck(boolean doDynamicAttrCheck) { options.put("doDynamicAttrCheck", doDynamicAttrCheck); }
	public void setOptionCode(long optionCode) { options.put("optionCode", optionCode); }
	public void setOutputFileType(long outputFileType) { options.put("outputFileType", outputFileType); }
	public void setReportValidationLevel(long reportValidationLevel) { options.put("reportValidationLevel", reportValidationLevel); }
	public void setRepository(Repository repository) { options.put("repositoryId", repository == null ? null : repository.getRepositoryId()); }
	public void setSavedSet(SavedSet savedSet) { options.put("savedSetId", savedSet == null ? null : savedSet.getSavedSetId()); }

	public String toXml() { return XML.toString(new JSONObject(options), "ValidateHelper"); }
}
