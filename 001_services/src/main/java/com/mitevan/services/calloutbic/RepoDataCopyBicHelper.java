/*
 * Copies repository records from a source repository to a target repository as two server-side
 * jobs, an export followed by an import. processWorkItem reads its settings from inputProperties
 * under the keys registered in setInputParameters. It posts an export request to a custom endpoint
 * derived from the configured server URL and polls that job. When the export reports a job id, it
 * builds import settings that point at the exported file, declares the export job as a dependency,
 * posts the import and polls it too. Every problem goes into one buffer, and that buffer alone
 * decides the status and message written under the keys from setOutputParameters.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.epim.shared.model.extensions.DependentJob;
import com.mitevan.epim.shared.model.extensions.DependentJobList;
import com.mitevan.epim.webservice.Session;
import com.mitevan.epim.webservice.SyncInHelper;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class RepoDataCopyBicHelper extends BaseCalloutBic implements CustomCalloutBic {
	/**
	 * Each key below is both the name registered in setInputParameters and the key read back from
	 * inputProperties in processWorkItem, so renaming one side alone breaks the lookup.
	 */
	private static final String SRC_REPO_NAME = "source_repo_name";
	private static final String SRC_REPO_PREF_NAME = "source_preference_name";
	private static final String SRC_REPO_SAVEDSET_ID = "source_savedset_id";
	private static final String SRC_REPO_ITEM_IDS = "source_item_ids";
	
	private static final String TARGET_REPO_NAME = "target_repo_name";
	private static final String TARGET_REPO_IMPORT_TEMPLATE_NAME = "target_repo_import_template_name";
	private static final String TARGET_FILE_TYPE = "targetFileType";
	private static final String TARGET_KEEP_REPO_VALUES = "keepRepoValues";
	private static final String VALIDATE_AFTER_COPY = "validateAfterCopy";
	
	/**
	 * Output keys that processWorkItem fills with the final status and message.
	 */
	private static final String REPO_DATA_COPY_MESSAGE = "repo_data_copy_message";
	private static final String REPO_DATA_COPY_STATUS = "repo_data_copy_status";
	
	/**
	 * Log channel passed to every logDebug call in this class.
	 */
	private static final String CHANNEL_REPO_DATA_COPY_BIC = "Repo Data COPY BIC";
	/**
	 * The chosen type is sent as the export's fileFormat and is also used as the extension of the
	 * import file path, so both jobs agree on the file name.
	 */
	private static final String[] fileTypes = {"csv","xlsx"};
	
	@Override
	public String getDescription() {
		return "Copy data from a specified source repository " +
				"to a target repository by generating an export file " +
				"using the designated User Preference " +
				"and then importing the data into the target repository" +
				" using the designated import template. " +
				" This BIC would typically be used when moving data from a request " +
				"repository to the actual data repository. ";
	}
	
	@Override
	public void setInputParameters() {
		//Source repository parameters
		addInputParameter( SRC_REPO_NAME, "The source repository name ", null, null, null, true, 1, null);
		addInputParameter( SRC_REPO_PREF_NAME, "The source repository preference name ", null, null, null, true, 1, null);
		addInputParameter( SRC_REPO_SAVEDSET_ID, "The savedSetId of the source repository ", null, null, null,
				false, 1, null);
		addInputParameter( SRC_REPO_ITEM_IDS, "If no savedSetId is specified, a Comma-delimited list of item ids can be specified ",
				null, null, null,
				false, 1, null);
		
		//Target repository parameters
		addInputParameter( TARGET_REPO_NAME, "The target repository name", null, null, null, true, 1, null);
		addInputParameter( TARGET_REPO_IMPORT_TEMPLATE_NAME, "The import template name of the target repository ", 
				null, null, null, false, 1, null);
		
		//General parameters
		addInputParameter( TARGET_FILE_TYPE, "Type of file to be generated.", fileTypes, null, "csv", true, 1, null);
		// processWorkItem compares these answers with an exact, case-sensitive "Yes", so any other
		// text, including "yes", counts as No.
		String[] yesNochoices = {"Yes","No"};
		addInputParameter( TARGET_KEEP_REPO_VALUES, "Retain repository values if value in file is empty if Yes (default is Yes)", 
					yesNochoices, null, "Yes", true, 1, null);
		addInputParameter( VALIDATE_AFTER_COPY, "Validate the records after they have been copied if Yes (default is No)", 
				yesNochoices, null, "No", false, 1, null);
		
	}
	@Override
	public void setOutputParameters() {
		addOutputParameter(REPO_DATA_COPY_STATUS, "Results of e-mail send operation (SUCCESS or FAIL)");
		addOutputParameter(REPO_DATA_COPY_MESSAGE, "Detailed error message if email.send.status is FAIL");
	}

	/**
	 * The outcome is reported only through outputParameters, and the method returns true whenever
	 * it finishes, even after a failure. The errors argument is not written to.
	 */
	@Override
	public boolean processWorkItem(Work work, HashMap<String,String> inputProperties, 
			HashMap<String,String> outputParameters, StringBuffer errors) {
		logDebug(CHANNEL_REPO_DATA_COPY_BIC, "Inside RepoDataCopyBicHelper.processWorkItem.");
		String srcRepoName = getParameter( inputProperties, SRC_REPO_NAME, null);
		String srcRepoPrefName = getParameter( inputProperties, SRC_REPO_PREF_NAME, null);
		String srcItemIds = getParameter( inputProperties, SRC_REPO_ITEM_IDS, null);
		String srcSavedSetId = getParameter( inputProperties, SRC_REPO_SAVEDSET_ID, null);
		
		String targetRepoName = getParameter( inputProperties, TARGET_REPO_NAME, null);
		String targetRepoImportTemplateName = getParameter( inputProperties, TARGET_REPO_IMPORT_TEMPLATE_NAME, null);
		String targetFileType = getParameter( inputProperties, TARGET_FILE_TYPE, "csv");
		String keepRepoValuesStr = getParameter( inputProperties, TARGET_KEEP_REPO_VALUES, "Yes");
		// keepRepoValues is true only for the exact value "Yes", with "Yes" as the default when
		// the parameter is absent.
		boolean keepRepoValues = keepRepoValuesStr.equals("Yes");
		
		String validateAfterCopyStr = getParameter( inputProperties, VALIDATE_AFTER_COPY, "No");
		boolean validateAfterCopy = validateAfterCopyStr.equals("Yes");
		
		String exportFilePrefix = "CopyRecords"; 
		// The name is the prefix, an underscore and the current millisecond count, for example
		// CopyRecords_ followed by that number. It is reused in the import path, so both jobs must
		// see the same value.
		String exportFileName = exportFilePrefix + "_" + System.currentTimeMillis();
		logDebug(CHANNEL_REPO_DATA_COPY_BIC, " exportFileName =  " + exportFileName); 
		
		// Both job waits below use these values: a poll every 10 seconds, with 7600 seconds passed
		// as the timeout of each wait.
		int pollingIntervalInSeconds = 10;
		int timeoutInSeconds = 7600;
		
		//Get session
		EpimHelper epimHelper;
		epimHelper = EpimHelper.getInstance(false);		
		Session epimSession = null;
		try {
			// The session is used here only to supply its id and user id for the HTTP posts, and
			// it is returned to the helper straight away. If getSession throws, the session stays
			// null, and the later getSessionId call throws inside the outer try, which records the
			// failure.
			epimSession = epimHelper.getSession();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if(epimSession != null) {
			epimHelper.freeSession(epimSession);
		}
		
		if(epimSession == null) {
			logError(" epimSession is invalid ");
		}
		
		StringBuffer errorBuffer = new StringBuffer();
		try {
			String hostURL = ServicesProperties.getInstance().getConfig("epim.serverURL");
			// The endpoint keeps everything before the first "services" in the configured URL and
			// appends the custom page path. If the URL has no "services", indexOf gives -1,
			// substring throws, and the outer catch records the failure.
			int index = hostURL.indexOf("services");
			
			String epimCustomUrl = hostURL.substring(0,index) + "custom/ProcessCustReqs.jsp";
			logDebug(CHANNEL_REPO_DATA_COPY_BIC, " epimCustomUrl = " + epimCustomUrl); 
			
			String epimSessionId = String.valueOf(epimSession.getSessionId());
			String userId = String.valueOf(epimSession.getUserId());
			HashMap<String,String> postParamMap = new HashMap<String,String>();
			String custAction = "exportRepoRecordsBySavedSetIdOrItemIds";
			postParamMap.put("custAction", custAction);
			boolean isSavedSet = false; //true if use specified saved set, false is use list of ids
			
			// A non-empty saved set id wins; otherwise the item id list is sent, even if it is
			// null.
			if (srcSavedSetId != null && !srcSavedSetId.equals("")) {
				isSavedSet = true;
				postParamMap.put("savedSetId", srcSavedSetId);
			}
			else {
				postParamMap.put("itemIds", srcItemIds);
			}
			postParamMap.put("repoName", srcRepoName);
			postParamMap.put("repoPrefName", srcRepoPrefName);
			// The export is posted with an empty dependency list, so it depends on no other job.
			// The same variable is later filled with the import's dependency on this export.
			String dependentJobListJstr = "";
			postParamMap.put("exportFileName", exportFileName);
			postParamMap.put("dependentJobJstr", dependentJobListJstr);
			postParamMap.put("fileFormat", targetFileType);
			// With the zip flag off, the import path built below can name the plain exported file
			// with the chosen extension.
			postParamMap.put("createZipFileFlag", "0");
			
			String fileDir = "";
			String exportJobIdStr = "";
			//return{"jobId":"1234","fileDir":"example name","status":"OK"/"Error ", msg}
			try {
				String retString = EpimUtils.postCustomHttpCall(epimCustomUrl, epimSessionId, userId, postParamMap);
				logDebug(CHANNEL_REPO_DATA_COPY_BIC, "make export job result =  " + retString); 
				
				JSONObject retJsonObj = new JSONObject(retString);
				// status starts empty, so a reply without "status" falls into the error branch. If
				// that reply also lacks "msg", nothing is appended here, but the empty job id is
				// reported later.
				String status = "";
				if(retJsonObj.has("status")) {
					status=retJsonObj.getString("status");
				}
				if(status.equalsIgnoreCase("OK")) {
					if(retJsonObj.has("jobId")){
						exportJobIdStr=retJsonObj.getString("jobId");
						logDebug(CHANNEL_REPO_DATA_COPY_BIC,  "Export job: "+exportJobIdStr+" - wait for job to complete.");
						// Blocks this thread until the export job finishes or the wait ends. The
						// status read from the returned map is only logged and does not stop the
						// import.
						HashMap jobMap = epimHelper.waitForCompletedJobStatus(new Long(exportJobIdStr).longValue(),
																				pollingIntervalInSeconds, 
																				timeoutInSeconds, 
																				errorBuffer);
						logDebug(CHANNEL_REPO_DATA_COPY_BIC,  "Export jobMap: "+jobMap);
						if (jobMap != null) {
							status = (String) jobMap.get("stuts");
							logDebug(CHANNEL_REPO_DATA_COPY_BIC,  "!!!!Finish the export job with the status =  "+ status);
						}
						else {
							logError("syncIn jobMap is null");
						}
					}
					// fileDir is read even when no jobId came back; it is only used to build the
					// import path.
					if(retJsonObj.has("fileDir")){
						fileDir = retJsonObj.getString("fileDir");
					}
				} else {
					if(retJsonObj.has("msg")){
						String msg = retJsonObj.getString("msg");
						errorBuffer.append(" ");
						errorBuffer.append("Fail to make export job msg "+ msg);
						logError("Fail to make export job msg =  "+msg);
					}
				}	
			} catch (Exception ex) {
				ex.printStackTrace();
				errorBuffer.append(" ");
				errorBuffer.append(ex.getMessage());
			}
			// Only the export job id is checked before importing. An empty fileDir is not caught
			// here and simply yields a shorter path.
			if(exportJobIdStr != null && !exportJobIdStr.equals("")) {
				
				//import file full path and name.
				try {
					// fileDir is joined without adding a separator. For example, fileDir "/exp/",
					// name N and type csv give "/exp/N/N.csv", so fileDir must already end with a
					// separator.
					String importFilePath = fileDir + exportFileName + "/" + exportFileName 
							+ "." + targetFileType; 
					long jobId = Long.parseLong(exportJobIdStr); 
					
					SyncInHelper syncInHelper = new SyncInHelper();
					// Only keepRepoValues, validateAfterCopy and the file path come from the
					// inputs; every other import setting here is fixed.
					syncInHelper.setRecreatePLT(true);
					syncInHelper.setSaveAsSet(false);
					syncInHelper.setValidateAfterSyncInd(validateAfterCopy);
					syncInHelper.setCheckForChangedDataBeforeUpdate(false);
					syncInHelper.setEncodingOption("UTF-8");
					syncInHelper.setKeepRepoValues(keepRepoValues);
					syncInHelper.setFilename(importFilePath);
					
					// The import job is declared dependent on the export job through its id,
					// serialized to JSON and stored in the import settings.
					DependentJobList dependentJobList = new DependentJobList(new DependentJob(new Long(exportJobIdStr),
					new Long(3L)));
					dependentJobListJstr = dependentJobList.toJSONString();
					syncInHelper.setDependentJobJsonStr(dependentJobListJstr);
					syncInHelper.setShouldReMapTemplateColumns(false);
					
					// All import settings travel as one XML string in the syncInParams post field.
					String parameters = syncInHelper.toXml();					
					logDebug(CHANNEL_REPO_DATA_COPY_BIC, "syncIn parameter string = [" + parameters + "]");		
					
					HashMap syncInPostParamMap = new HashMap<String,String>();
					
					custAction = "makeSyncInJob";
					syncInPostParamMap.put("custAction", custAction);
					syncInPostParamMap.put("syncInParams", parameters);
					// The import template name is optional, so this value may be null when the
					// parameter was not given.
					syncInPostParamMap.put("targetImportCfgName", targetRepoImportTemplateName);
					syncInPostParamMap.put("targetRepoName", targetRepoName);
					syncInPostParamMap.put("needUpdateSyncInHelper", "1");
					
					String makeSyncInJobRetString = EpimUtils.postCustomHttpCall(epimCustomUrl, epimSessionId, userId, syncInPostParamMap);
					logDebug(CHANNEL_REPO_DATA_COPY_BIC, "make SyncIn job result =  " + makeSyncInJobRetString); 
					
					JSONObject retJsonObj = new JSONObject(makeSyncInJobRetString);
					String status = "";
					String syncInJobIdStr ="";
					if(retJsonObj.has("status")) {
						status=retJsonObj.getString("status");
					}
					// The import reply is handled like the export reply: "OK" plus a jobId leads
					// to a wait, and any other status adds its msg, if present, to the error
					// buffer.
					if(status.equalsIgnoreCase("OK")) {
						if(retJsonObj.has("jobId")){
							syncInJobIdStr=retJsonObj.getString("jobId");
							
							HashMap jobMap = epimHelper.waitForCompletedJobStatus(new Long(syncInJobIdStr).longValue(),
																				  pollingIntervalInSeconds, 
																				  timeoutInSeconds, 
																				  errorBuffer);
							if (jobMap != null) {
								status = (String) jobMap.get("stuts");
								logDebug(CHANNEL_REPO_DATA_COPY_BIC, "!!!!Finish the syncIn job with the status =  "+ status);
							}
							else {
								logError("syncIn jobMap is null");
							}
						}
					} else {
						if(retJsonObj.has("msg")){
							String msg = retJsonObj.getString("msg");
							errorBuffer.append(" ");
							errorBuffer.append("Fail to make syncIn job - "+ msg);
							logError("Fail to make syncIn job for the Copy funtion. msg =  "+msg);
						}
					}		
				}
				catch (Exception ex) {
					ex.printStackTrace();
					errorBuffer.append(" ");
					errorBuffer.append(ex.getMessage());
				}
			}
			else {
				// This branch is reached only when the export job id is empty, so this first check
				// always holds. The fileDir message is added as well whenever the export reply
				// gave no directory.
				if(exportJobIdStr == null || exportJobIdStr.equals("")) {
					errorBuffer.append(" exportJobIdStr is empty!");
					logError("exportJobIdStr is empty!");
				}				
				if(fileDir == null || fileDir.equals("")) {
					errorBuffer.append(" fileDir is empty!");
					logError("fileDir is empty!");
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			errorBuffer.append(" ");
			errorBuffer.append(ex.getMessage());
		}
		// Any text in errorBuffer means FAIL, including text that waitForCompletedJobStatus
		// appends through the buffer it was given.
		if (errorBuffer.length() > 0) {
			outputParameters.put(REPO_DATA_COPY_STATUS, "FAIL");
			outputParameters.put(REPO_DATA_COPY_MESSAGE, "Failed to copy the repository data. Error - "
																										 +errorBuffer.toString());
			logError("Failed to copy the repository. Error -"+errorBuffer.toString());
		}
		else {
			logDebug(CHANNEL_REPO_DATA_COPY_BIC, "Repo Data Copy - successful!");
			outputParameters.put(REPO_DATA_COPY_STATUS, "SUCCESS");
			outputParameters.put(REPO_DATA_COPY_MESSAGE, "Repo Data Copy - successful");
		}
		return true;
	}
}
