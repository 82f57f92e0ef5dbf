// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

import java.util.LinkedHashMap;
import org.json.JSONObject;
import org.json.XML;

// Options kept by name; toXml() writes them as <ExportHelper><option>value</option>...</ExportHelper>.
public class ExportHelper {
	private LinkedHashMap<String, Object> options = new LinkedHashMap<String, Object>();

	public void setEncodingOption(String encodingOption) { options.put("encodingOption", encodingOption); }
	public void setLanguageExt(String languageExt) { options.put("languageExt", languageExt); }
	public void setOutputFormat(int outputFormat) { options.put("outputFormat", outputFormat); }
	public void setProjectionFlag(int projectionFlag) { options.put("projectionFlag", projectionFlag); }
	public void setRepository(Repository repository) { options.put("repositoryId", repository == null ? null : repository.getRepositoryId()); }
	public void setSavedSet(SavedSet savedSet) { options.put("savedSetId", savedSet == null ? null : savedSet.getSavedSetId()); }
	public void setSplitFileOption(int splitFileOption) { options.put("splitFileOption", splitFileOption); }
	public void setTransmissionId(int transmissionId) { options.put("transmissionId", transmissionId); }
	public void setUserPreferenceId(long userPreferenceId) { options.put("userPreferenceId", userPreferenceId); }

	public String toXml() { return XML.toString(new JSONObject(options), "ExportHelper"); }
}
