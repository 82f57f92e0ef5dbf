/*
 * Asks the EPIM server to export repository records, chosen either by a saved set id or by a
 * comma-delimited item id list and shaped by a named preference, then waits for that export job
 * and copies the file it produces into a target directory. setInputParameters and
 * setOutputParameters declare the keys that processWorkItem later reads from inputProperties and
 * writes into outputParameters. processWorkItem takes a session, posts a custom action to the
 * server's custom JSP, and reads a job id and file directory from the JSON reply. It then polls
 * the job until it finishes or times out, copies the file, frees the session and reports SUCCESS
 * or FAIL.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.epim.webservice.Session;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;

import java.util.HashMap;

import org.json.JSONObject;

/*
 * 
 * 
 * Name of the class: ExportRepoDataUsingPref 
 * 
 * Description of the class: The purpose of this bic is to export data from the repository and place it in a file,
 * using the designated preference of the repository.
 * With this Bic, the User has the option of either writing the data associated with a set of items from a savedset to the export file, 
 * or writing data associated with a comma delimited list of item ids to the export file.
 * 
 *
 */

public class ExportRepoDataUsingPref extends BaseCalloutBic implements CustomCalloutBic 
{

	

	///////////////////////////
	// Class Constants
	///////////////////////////

	private static final String SRC_REPO_NAME = "source_repo_name";
	private static final String SRC_REPO_PREF_NAME = "source_preference_name";
	/**
	 * Either the saved set id or the item id list selects the records; processWorkItem uses the
	 * saved set id whenever it is non-empty and otherwise sends the item ids, even if they are
	 * null.
	 */
	private static final String SRC_REPO_SAVEDSET_ID = "source_savedset_id"; 
	private static final String SRC_REPO_ITEM_IDS = "source_item_ids";

	private static final String TARGET_DIRECTORY_NAME = "targetDirectoryName";
	private static final String TARGET_FILE_NAME = "targetFileName";
	private static final String TARGET_FILE_TYPE = "targetFileType";
	
	/**
	 * Parsed as an int in processWorkItem and passed as the limit for the job wait; a missing or
	 * non-numeric value falls back to 300.
	 */
	private static final String EXPORT_TIMEOUT_SECONDS = "exportTimeoutSeconds";
	
	private static final String EXPORT_MESSAGE = "exportMessage";
	private static final String EXPORT_FILE_PATH = "exportFilePath";
	private static final String EXPORT_STATUS = "exportStatus";

	// Enumerate lists
	private static final String[] fileTypes = {"csv", "xlsx"};

	// For logging message.
	private static final String CHANNEL_EXPORT = "Export Repository Data";

	/**
	 * Shared properties instance whose import.baseDirectory entry seeds the default target
	 * directory below.
	 */
	ServicesProperties servicesProperties=ServicesProperties.getInstance();
	
	/**
	 * Captured when the object is constructed and then used as the default offered for
	 * targetDirectoryName.
	 */
	private String directoryName=servicesProperties.getConfig("import.baseDirectory"); // default taken from the configured import base directory
	
	
	///////////////////////////
	// Abstract Method Overrides
	///////////////////////////

	public String getDescription()
	{
		return "Generate an export file from a specified source repository to a using the designated User Preference";
	}

	/**
	 * The file type is limited to the fileTypes list, and the directory, base name and timeout get
	 * defaults: the configured base directory, ExportRepoData and 300.
	 */
	public void setInputParameters()
	{
		addInputParameter(SRC_REPO_NAME, "The source repository name ", null, null, null, true, 1, null);
		addInputParameter(SRC_REPO_PREF_NAME, "The source repository preference name ", null, null, null, true, 1, null);
		addInputParameter(SRC_REPO_SAVEDSET_ID, "The savedSetId of the source repository ", null, null, null, false, 1, null);
		addInputParameter(SRC_REPO_ITEM_IDS, "If no savedSetId is specified, a Comma-delimited list of item ids can be specified ", null, null, null, false, 1, null);

		addInputParameter(TARGET_DIRECTORY_NAME, "Fully qualified path to directory where export file is to be placed.", null, null, directoryName, true, 1, null);
		addInputParameter(TARGET_FILE_NAME, "Base name for the export file (timestamp and extension will be added to the name).", null, null, "ExportRepoData", true, 1, null);
		addInputParameter(TARGET_FILE_TYPE, "Type of file to be generated.", fileTypes, null, null, true, 1, null);
		
		addInputParameter(EXPORT_TIMEOUT_SECONDS, "Number of seconds before timeout declared for export", null, null, "300", true, 1, null);

	}

	/**
	 * These three keys are the only values processWorkItem writes to outputParameters;
	 * exportFilePath is set only on success.
	 */
	public void setOutputParameters()
	{
		addOutputParameter(EXPORT_STATUS, "Results of export operation (SUCCESS or FAIL)");
		addOutputParameter(EXPORT_MESSAGE, "Detailed error message if exportStatus is FAIL");
		addOutputParameter(EXPORT_FILE_PATH, "Fully-qualified path for export file if exportStatus is SUCCESS");
	}

	@Override
	public boolean processWorkItem(Work work, HashMap<String,String> inputProperties, 
			HashMap<String,String> outputParameters, StringBuffer errors)
	{
		boolean jobCompleted = false;
		logDebug(CHANNEL_EXPORT, "Inside ExportRepositoryDataUsingPreference.processWorkItem.");

		// --- Get the configuration input parameters...
		String srcRepoName = getParameter(inputProperties, SRC_REPO_NAME, null);
		String srcRepoPrefName = getParameter(inputProperties, SRC_REPO_PREF_NAME, null);
		String srcItemIds = getParameter(inputProperties, SRC_REPO_ITEM_IDS, null);
		String srcSavedSetId = getParameter(inputProperties, SRC_REPO_SAVEDSET_ID, null);		
    	String targetDirectoryName = getParameter(inputProperties, TARGET_DIRECTORY_NAME, null);
		String targetFileName = getParameter(inputProperties, TARGET_FILE_NAME, null);
		String targetFileType = getParameter(inputProperties, TARGET_FILE_TYPE, null);
		String exportTimeoutStr = getParameter(inputProperties, EXPORT_TIMEOUT_SECONDS, null);
		// Default used when the parameter is absent or not an integer: Integer.parseInt throws on
		// null or on text such as "5m", the catch logs it, and 300 stays.
		int exportTimeout = 300;
		try {
			exportTimeout = Integer.parseInt(exportTimeoutStr);
		}
		catch (Exception e) {
			logError("Failed to parse exportTimeoutStr=" + exportTimeoutStr);
		}
    	
		
   // Generate a unique file name string.
       String exportFileName = targetFileName + "_"+ System.currentTimeMillis();
       // The millisecond timestamp keeps names distinct across runs, so base ExportRepoData
       // becomes ExportRepoData_<millis>; this same name is sent to the server and reused later to
       // find and name the output file.
       logDebug(CHANNEL_EXPORT, " exportFileName =  "+exportFileName);
 
  //  Get the EPIM session object.
 		EpimHelper epimHelper = EpimHelper.getInstance(false);
 		Session epimSession = null;
 		try {
 				// A failure here only prints the stack trace; with a null session the later
 				// getSessionId call throws inside the try below, which records the exception
 				// message and ends in FAIL.
 				epimSession = epimHelper.getSession();
 		} catch (Exception ex) {
 			ex.printStackTrace();
 		}

 		if (epimSession == null) {
 			logError(" epimSession is invalid ");
 		}
 		
 		// Collects every failure reason; its text becomes the exportMessage when the run fails.
 		StringBuffer errorBuffer = new StringBuffer();
 		try {
 			String hostURL = ServicesProperties.getInstance().getConfig("epim.serverURL");
 			int index = hostURL.indexOf("services");
 			// Everything before the first "services" in the configured server URL is kept and
 			// custom/ProcessCustReqs.jsp is appended, so .../services/X becomes
 			// .../custom/ProcessCustReqs.jsp; if "services" is absent, indexOf gives -1, substring
 			// throws, and the outer catch records it.
 			String epimCustomUrl = hostURL.substring(0, index) + "custom/ProcessCustReqs.jsp";
 			logDebug(CHANNEL_EXPORT, " epimCustomUrl = "+epimCustomUrl);
 			String epimSessionId = String.valueOf(epimSession.getSessionId());
 			String userId = String.valueOf(epimSession.getUserId());

 			HashMap<String, String> postParamMap = new HashMap<String, String>();
 			String custAction = "exportRepoRecordsBySavedSetIdOrItemIds";
 			postParamMap.put("custAction", custAction);
 			boolean isSavedSet = false;
 			// A null or empty saved set id means the item id list is sent instead; only one of the
 			// two keys is put in the map.
 			if (srcSavedSetId != null && !srcSavedSetId.equals(""))
 			{
 				isSavedSet = true;
 				postParamMap.put("savedSetId", srcSavedSetId);
 			} else {
 				postParamMap.put("itemIds", srcItemIds);
 			}

 			postParamMap.put("repoName",srcRepoName );
 			postParamMap.put("repoPrefName", srcRepoPrefName);
 			String dependentJobListJstr = "";
 			postParamMap.put("exportFileName", exportFileName);
 			postParamMap.put("dependentJobJstr",dependentJobListJstr);
 			postParamMap.put("fileFormat", targetFileType);
 			postParamMap.put("createZipFileFlag","0" ); 
 			

 			String fileDir = "";
 			String exportJobIdStr = "";

 			try {
 			   // The reply is parsed as JSON: status OK carries jobId and fileDir, any other
 			   // status may carry msg. A missing status counts as failure, and a non-OK reply
 			   // without msg adds nothing to errorBuffer.
 			   String retString = EpimUtils.postCustomHttpCall(epimCustomUrl, epimSessionId, userId, postParamMap);
 			   logDebug(CHANNEL_EXPORT, "make export job result =  " + retString);
 			   JSONObject retJsonObj = new JSONObject(retString);
 			   String status = "";
 			   if (retJsonObj.has("status")) {
 				  status = retJsonObj.getString("status");
 			   }
 			   if (status.equalsIgnoreCase("OK")) {
 				  if (retJsonObj.has("jobId")) {
 					  exportJobIdStr = retJsonObj.getString("jobId");	
 				  }
 				  if (retJsonObj.has("fileDir")) {
 					 fileDir = retJsonObj.getString("fileDir");
 				  }
 			   } else {
 				  if (retJsonObj.has("msg")) {
 					  String msg = retJsonObj.getString("msg");
 					 errorBuffer.append(" ");
 					 errorBuffer.append("Fail to make export job msg "+msg);
 					 logError("Fail to make export job msg =  "+msg);
 				  }
 			   }
 			} catch (Exception ex) {
 				ex.printStackTrace();
 				errorBuffer.append(" ");
 				errorBuffer.append(ex.getMessage());
 			}
 			// Only a non-empty job id leads to waiting; an id that does not parse to a positive
 			// long skips the wait and leaves jobCompleted false, with only a logged error and
 			// nothing added to errorBuffer.
 			if (exportJobIdStr != null && !exportJobIdStr.equals("")) {
 				//wait for job execution/completion
 				long jobId = 0;
 				try {
 					jobId = Long.parseLong(exportJobIdStr);
 				}
 				catch (Exception e) {
 					logError("Failed to parse exportJobIdStr=" + exportJobIdStr + ": " + e.getMessage());
 				}
 				if (jobId > 0) {
 					errors = new StringBuffer();
 					// The job is polled through EpimHelper with exportTimeout as the limit; the
 					// returned map's JOB_STATUS must equal EXPORT_JOB_COMPLETED for the export to
 					// count.
 					HashMap jobMap = epimHelper.waitForCompletedJobStatus(jobId, 5, exportTimeout, errors);
 					String jobStatus = (String) jobMap.get(EpimHelper.JOB_STATUS);
 					String exportFilePath = targetDirectoryName + "/" + exportFileName + "." + targetFileType;
 					// The copy runs only after the job completed, because && short-circuits; for
 					// type csv the source is fileDir + name_<millis>/name_<millis>.csv and the
 					// destination is targetDirectory/name_<millis>.csv.
 					if (jobStatus != null && jobStatus.equals(EpimHelper.EXPORT_JOB_COMPLETED)
 							&& EpimUtils.copyFile(fileDir+exportFileName+"/"+exportFileName + "." + targetFileType, exportFilePath, false)) {
 						outputParameters.put(EXPORT_FILE_PATH, exportFilePath);
 						jobCompleted = true;
 					}
 					else {
 						errorBuffer.append("Job failed to complete successfully - jobStatus = " + jobStatus);
 					}
 				}
 			} else {
 				// Reached only when the job id is empty, so both checks report why no job could be
 				// waited on; fileDir is checked as well because the reply may lack it.
 				if (exportJobIdStr == null || exportJobIdStr.equals("")) {
 					errorBuffer.append(" exportJobIdStr is empty!");
 					logError("exportJobIdStr is empty!");

 				}
 				if (fileDir == null || fileDir.equals("")) {
 					errorBuffer.append(" fileDir is empty!");
 					logError("fileDir is empty!");
 				}
 			}
 		} catch (Exception ex) {
 			ex.printStackTrace();
 			errorBuffer.append(" ");
 			errorBuffer.append(ex.getMessage());
 		}

 		// The session is freed whether or not the export succeeded, since every exception above is
 		// caught before this point.
 		if (epimSession != null) {
 			epimHelper.freeSession(epimSession);
 		}

 		// jobCompleted is true only after a completed job and a successful copy, and the method
 		// returns the same value as the exportStatus written here.
 		if (jobCompleted) 
 		{
 				logDebug(CHANNEL_EXPORT, "Export - successful!");
 				outputParameters.put(EXPORT_STATUS, "SUCCESS");
 				outputParameters.put(EXPORT_MESSAGE, "Export - successful");
 			} else 
 		{
 				outputParameters.put(EXPORT_STATUS, "FAIL");
 			    outputParameters.put(EXPORT_MESSAGE, "Failed to coyp the repository data. Error - " + errorBuffer.toString());
 			    logError("Failed to copy the repository. Error -" + errorBuffer.toString());
 			}

		return jobCompleted;
	}

}
