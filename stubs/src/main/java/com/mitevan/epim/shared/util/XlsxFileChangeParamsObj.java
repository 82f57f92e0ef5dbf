// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.util;

import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;

public class XlsxFileChangeParamsObj {
	private String srcStaticTemplateFilePath;
	private String outputFilePath;
	private String xlsxFileEncodeName;
	private ArrayList<HashMap<String, String>> dataFileDeltaInfoMapList;

	public XlsxFileChangeParamsObj(String srcStaticTemplateFilePath, String outputFilePath, String xlsxFileEncodeName,
			ArrayList<HashMap<String, String>> dataFileDeltaInfoMapList) {
		this.srcStaticTemplateFilePath = srcStaticTemplateFilePath;
		this.outputFilePath = outputFilePath;
		this.xlsxFileEncodeName = xlsxFileEncodeName;
		this.dataFileDeltaInfoMapList = dataFileDeltaInfoMapList;
	}

	public static HashMap<String, String> createDataFileDeltaInfoMap(String dataFileType, String dataFilePath, String dataFileEncoding, String dataFileDelim,
			String dataApplySheetNum, String dataApplyDerection, String dataApplyStartCellRef, String dataApplyEndCellRef) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("dataFileType", dataFileType);
		map.put("dataFilePath", dataFilePath);
		map.put("dataFileEncoding", dataFileEncoding);
		map.put("dataFileDelim", dataFileDelim);
		map.put("dataApplySheetNum", dataApplySheetNum);
		map.put("dataApplyDerection", dataApplyDerection);
		map.put("dataApplyStartCellRef", dataApplyStartCellRef);
		map.put("dataApplyEndCellRef", dataApplyEndCellRef);
		return map;
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("srcStaticTemplateFilePath", srcStaticTemplateFilePath);
		json.put("outputFilePath", outputFilePath);
		json.put("xlsxFileEncodeName", xlsxFileEncodeName);
		json.put("dataFileDeltaInfoMapList", dataFileDeltaInfoMapList);
		return json;
	}
}
