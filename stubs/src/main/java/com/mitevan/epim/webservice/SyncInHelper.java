// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

import java.util.LinkedHashMap;
import org.json.JSONObject;
import org.json.XML;

// Options kept by name; toXml() writes them as <SyncInHelper><option>value</option>...</SyncInHelper>.
public class SyncInHelper {
	private LinkedHashMap<String, Object> options = new LinkedHashMap<String, Object>();

	public SyncInHelper() {}

	public SyncInHelper(Repository repository, long viewId, boolean updateExistingInd, boolean saveAsSet, String savedSetName, Object userToRunJobAs) {
		setRepository(repository);
		setViewId(viewId);
		options.put("updateExistingInd", updateExistingInd);
		setSaveAsSet(saveAsSet);
		setSavedSetName(savedSetName);
		options.put("userToRunJobAs", userToRunJobAs);
	}

	public void setCheckForChangedDataBeforeUpdate(boolean checkForChangedDataBeforeUpdate) { options.put("checkForChangedDataBeforeUpdate", checkForChangedDataBeforeUpdate); }
	public void setDependentJobJsonStr(String dependentJobJsonStr) { options.put("dependentJobJsonStr", dependentJobJsonStr); }
	public void setEncodingOption(String encodingOption) { options.put("encodingOption", encodingOption); }
	public void setExchangePubContextId(long exchangePubContextId) { options.put("exchangePubContextId", exchangePubContextId); }
	public void setFilename(String filename) { options.put("filename", filename); }
	public void setImportConfigId(long importConfigId) { options.put("importConfigId", importConfigId); }
	public void setKeepRepoValues(boolean keepRepoValues) { options.put("keepRepoValues", keepRepoValues); }
	public void setLanguageExt(String languageExt) { options.put("languageExt", languageExt); }
	public void setRecreatePLT(boolean recreatePLT) { options.put("recreatePLT", recreatePLT); }
	public void setRepository(Repository repository) { options.put("repositoryId", repository == null ? null : repository.getRepositoryId()); }
	public void setSaveAsSet(boolean saveAsSet) { options.put("saveAsSet", saveAsSet); }
	public void setSavedSetName(String savedSetName) { options.put("savedSetName", savedSetName); }
	public void setShouldReMapTemplateColumns(boolean shouldReMapTemplateColumns) { options.put("shouldReMapTemplateColumns", shouldReMapTemplateColumns); }
	public void setUserToRunJobAs(String userToRunJobAs) { options.put("userToRunJobAs", userToRunJobAs); }
	public void setValidateAfterSyncInd(boolean validateAfterSyncInd) { options.put("validateAfterSyncInd", validateAfterSyncInd); }
	public void setViewId(long viewId) { options.put("viewId", viewId); }

	public String toXml() { return XML.toString(new JSONObject(options), "SyncInHelper"); }
}
