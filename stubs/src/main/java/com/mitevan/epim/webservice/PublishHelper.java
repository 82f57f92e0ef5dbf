// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import org.json.JSONObject;
import org.json.XML;

// Options kept by name; toXml() writes them as <PublishHelper><option>value</option>...</PublishHelper>.
public class PublishHelper {
	private LinkedHashMap<String, Object> options = new LinkedHashMap<String, Object>();

	public void setCreateImagePackage(String createImagePackage) { options.put("createImagePackage", createImagePackage); }
	public void setDataType(String dataType) { options.put("dataType", dataType); }
	public void setEncodingOption(String encodingOption) { options.put("encodingOption", encodingOption); }
	public void setImageContextList(ArrayList<String> imageContextList) { options.put("imageContextList", imageContextList); }
	public void setImageTypeList(ArrayList<String> imageTypeList) { options.put("imageTypeList", imageTypeList); }
	public void setLangList(ArrayList<Long> langList) { options.put("langList", langList); }
	public void setOutputAllItem(String outputAllItem) { options.put("outputAllItem", outputAllItem); }
	public void setOutputEncoding(String outputEncoding) { options.put("outputEncoding", outputEncoding); }
	public void setOutputNullAttrValue(String outputNullAttrValue) { options.put("outputNullAttrValue", outputNullAttrValue); }
	public void setPendingValueDate(String pendingValueDate) { options.put("pendingValueDate", pendingValueDate); }
	public void setPubContext(PubContext pubContext) { options.put("pubContextId", pubContext == null ? null : pubContext.getPubContextId()); }
	public void setSavedSetDataType(String savedSetDataType) { options.put("savedSetDataType", savedSetDataType); }
	public void setSavedSetIdList(ArrayList<Long> savedSetIdList) { options.put("savedSetIdList", savedSetIdList); }
	public void setTextSearchListFromTSC(ArrayList<TextSearchConfig> textSearchList) { options.put("textSearchConfigNames", textSearchList == null ? null : names(textSearchList)); }
	public void setTransmissionId(long transmissionId) { options.put("transmissionId", transmissionId); }

	private static ArrayList<String> names(ArrayList<TextSearchConfig> list) {
		ArrayList<String> names = new ArrayList<String>();
		for (TextSearchConfig tsc : list) names.add(tsc.getConfigName());
		return names;
	}

	public String toXml() { return XML.toString(new JSONObject(options), "PublishHelper"); }
}
