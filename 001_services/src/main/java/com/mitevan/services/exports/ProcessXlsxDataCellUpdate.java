/*
 * Fills a table area of a static XLSX template with data from a delta file by asking the EPIM
 * server to perform the change. It opens an EPIM session through EpimHelper and derives the custom
 * request page from the epim.serverURL setting. It then packs the data file, template path and
 * target area into an XlsxFileChangeParamsObj and posts its JSON with custAction
 * customChangeXlsxFilePartialData through EpimUtils.postCustomHttpCall. The output goes into the
 * input's directory, under the input's name with its extension replaced by ".xlsx". The method
 * returns that name when the JSON reply's status is "OK" in any case, and otherwise returns null
 * with the reason added to msgs.
 */
package com.mitevan.services.exports;

import com.mitevan.epim.shared.util.XlsxFileChangeParamsObj;
import com.mitevan.epim.webservice.Session;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Populates a table area of a static XLSX template with delta data by posting a
 * customChangeXlsxFilePartialData request to the EPIM custom request page.
 */
public class ProcessXlsxDataCellUpdate extends BaseCustomProcessFile {

	@Override
	public void defineArguments() {
		addArgument("dataFileEncoding", "The encoding name of the delta data file.");
		addArgument("dataFileDelim", "Delimiter for the csv delta data file (COMMA for ',' which is the default)");
		addArgument("dataFileType", "The file type of the delta data file (csv/xlsx).");
		addArgument("originalStaticTemplatePath", "The file path of the original static xlsx template file .");
		addArgument("targetTableAreaSheetNum", "The sheet number of the target table on the original xlsx template file.");
		addArgument("recordFillDirection", "The direction of the target table data update (VERTICAL/HORIZONTAL).");
		addArgument("targetTableAreaStartCellRef", "The start cell ref of the target table to be updated.");
		addArgument("targetTableAreaEndCellRef", "The end cell ref of the target table to be updated.");
	}

	@Override
	public String getDescription() {
		return "This process takes a source CSV file, and an existing static XLSX template file, "
			+ "and a start cell ref (e.g.  R6) and a end cell ref (e.g. AD20) of the table area to be populated of static XLSX template file, "
			+ "and a data populating direction (Horizontally or Vertically), "
			+ "and a sheet number of the table on the static XLSX xlsx template file "
			+ "then it creates a new XLSX file from the static XLSX template file, "
			+ "and populates the specified table area Horizontally or Vertically with the CSV data. "
			+ "Only the CSV columns matched with the cell values of the first row (Vertically) or column(Horizontal) are used to populate the table area.";
	}

	@Override
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) {
		String outputFilePath = null;
		
		// Only the text after the last dot is dropped: "delta.csv" becomes "delta.xlsx" and
		// "a.b.csv" becomes "a.b.xlsx", while a name with no dot just gets ".xlsx" appended.
		String outputFileName = fileName;
		if(outputFileName.lastIndexOf(".") != -1){
			outputFileName = outputFileName.substring(0, outputFileName.lastIndexOf("."));
		}
		outputFileName += ".xlsx";
		outputFilePath = directoryName + "/" + outputFileName;
		logDebug(" - outputFilePath = " + outputFilePath +" outputFileName = " + outputFileName + " directoryName = " + directoryName);
		logReport("ProcessXlsxDataCellUpdate - processFile ");
		logReport("directory = " + directoryName);
		logReport("file = " + fileName);
		logReport("arguments = " + args);
        
        System.err.println("ProcessXlsxDataCellUpdate - Start processFile delta data file - directory = " + directoryName + " fileName = " + fileName);
        String retString = "";
        Session epimSession = null;
        // A failure to get the session is written to msgs, and the null check below then ends the
        // run before any request is sent.
        try{
        	epimSession = EpimHelper.getInstance(false).getSession();
		}
		catch(Exception ex){
			ex.printStackTrace();
			msgs.append("epimSession is invalid, message - " + ex.getMessage());
		}
        
        if(epimSession == null){
        	logError(" epimSession is invalid ");
			msgs.append("epimSession is invalid");
			outputFileName = null;
			return null;
        }
        
        try {
			// The page address is everything before the first "services" in the configured URL
			// plus "custom/ProcessCustReqs.jsp". If "services" is absent, indexOf gives -1,
			// substring throws, and the catch below returns null.
			String hostURL = servicesProperties.getConfig("epim.serverURL");
			int index = hostURL.indexOf("services");
			String epimCustomUrl = hostURL.substring(0, index) + "custom/ProcessCustReqs.jsp";
			logDebug(" epimCustomUrl = " + epimCustomUrl);
			
			String epimSessionId = String.valueOf(epimSession.getSessionId());
			String userId = String.valueOf(epimSession.getUserId());
			
			String srcStaticTemplateFilePath = (String)args.get("originalStaticTemplatePath");
			
			// Only "xlsx" in any case yields xlsx; null, empty or any other value becomes csv.
			String dataFileType = (String)args.get("dataFileType");
			if(dataFileType == null || dataFileType.equals("")){
				dataFileType = "csv";
			}
			else if(dataFileType.equalsIgnoreCase("csv")){
				dataFileType = "csv";
			}
			else if(dataFileType.equalsIgnoreCase("xlsx")){
				dataFileType = "xlsx";
			}
			else{
				dataFileType = "csv";
			}
			
			String dataFilePath = directoryName + "/" + fileName;
			
			// Encoding defaults to UTF-8 and the delimiter to ","; otherwise both are passed on
			// exactly as given.
			String dataFileEncoding = (String)args.get("dataFileEncoding");
			if(dataFileEncoding == null || dataFileEncoding.equals("")){
				dataFileEncoding = "UTF-8";
			}
			
			String dataFileDelim = (String)args.get("dataFileDelim");
			if(dataFileDelim == null || dataFileDelim.equals("")){
				dataFileDelim = ",";
			}
			
			String xlsxFileEncodeName = "";
			ArrayList<HashMap<String, String>> curDataFileDeltaInfoMapList = new ArrayList<HashMap<String, String>>();
			
			// Sheet defaults to "0" and direction to "V". The start and end cell refs are passed
			// through unchecked and may be null.
			String dataApplySheetNum = (String)args.get("targetTableAreaSheetNum");
			if(dataApplySheetNum == null || dataApplySheetNum.equals("")){
				dataApplySheetNum = "0";
			}
			
			String dataApplyDerection = (String)args.get("recordFillDirection");
			if(dataApplyDerection == null || dataApplyDerection.equals("")){
				dataApplyDerection = "V";
			}
			
			String dataApplyStartCellRef = (String)args.get("targetTableAreaStartCellRef");
			
			String dataApplyEndCellRef = (String)args.get("targetTableAreaEndCellRef");
			
			logDebug(" directoryName = " + directoryName + " fileName = " + fileName);
			logDebug(" dataFilePath = " + dataFilePath +" dataFileEncoding =  " + dataFileEncoding + " dataFileDelim = " + dataFileDelim);
			logDebug(" srcStaticTemplateFilePath = " + srcStaticTemplateFilePath);
			logDebug(" xlsxFileEncodeName =  " + xlsxFileEncodeName +" dataApplySheetNum = " + dataApplySheetNum + " dataApplyDerection = " + dataApplyDerection +  " dataApplyStartCellRef = " + dataApplyStartCellRef + " dataApplyEndCellRef = " + dataApplyEndCellRef);
			logDebug(" outputFilePath =  " + outputFilePath);
			
			//create the CustomDataFileDelta Information object instances
			HashMap<String, String> curDataFileDeltaInfoVMap = XlsxFileChangeParamsObj.createDataFileDeltaInfoMap(dataFileType, dataFilePath, dataFileEncoding, dataFileDelim, dataApplySheetNum, dataApplyDerection, dataApplyStartCellRef, dataApplyEndCellRef);
			// The request carries a list of delta entries, and this process always sends exactly
			// one.
			curDataFileDeltaInfoMapList.add(curDataFileDeltaInfoVMap);
			//create the XlsxFileChangeParams object instance
			XlsxFileChangeParamsObj paramsObj = new XlsxFileChangeParamsObj(srcStaticTemplateFilePath, outputFilePath, xlsxFileEncodeName, curDataFileDeltaInfoMapList);
			
			// The whole parameter object travels as one JSON string in a single form field beside
			// custAction.
			String jsonXlsxFileChangeParams = paramsObj.toJSONObject().toString();
			String custAction = "customChangeXlsxFilePartialData";
			HashMap<String, String> postParamMap = new HashMap<String, String>();
			postParamMap.put("custAction", custAction);
			postParamMap.put("jsonXlsxFileChangeParams", jsonXlsxFileChangeParams);
			
			long startTime = System.currentTimeMillis();
			// The session id and user id identify the caller to the server, and the reply text is
			// parsed below as JSON.
			retString = EpimUtils.postCustomHttpCall(epimCustomUrl, epimSessionId, userId, postParamMap);
			logDebug("customChangeXlsxFilePartialData Ptime = " + (System.currentTimeMillis()-startTime) + " retString = " + retString);

			// A reply without a status is treated as a failure, and a missing msg leaves an empty
			// reason. A reply that is not JSON throws and is handled by the catch.
			JSONObject retJsonObj = new JSONObject(retString);
			String status = "";
			if(retJsonObj.has("status")){
				status = retJsonObj.getString("status");
			}
			if(!status.equalsIgnoreCase("OK")){
				String errMsg = "";
				if(retJsonObj.has("msg")){
					errMsg = retJsonObj.getString("msg");
				}
				msgs.append(" ");
				msgs.append("Fail to make customChangeXlsxFilePartialData call, the message - " + errMsg);
				logError("Fail to make customChangeXlsxFilePartialData call, the message - " + errMsg);
				outputFileName = null;
			}
			else{
				logDebug(" The xlsx output file is generated - " + outputFilePath);
			}
			
		} catch (Exception ex) {
			// Any exception from URL building through reply parsing adds its message to msgs and
			// makes the result null.
			ex.printStackTrace();
			msgs.append(" ");
			msgs.append("Fail to make customChangeXlsxFilePartialData call, the message - " + ex.getMessage());
			logError("Fail to make customChangeXlsxFilePartialData call, the message - " + ex.getMessage());
			outputFileName = null;
		}
		// On success this is the bare output file name in directoryName, not the full path.
		return outputFileName;
	}

}
