/*
 * Exports repository records to a file and queues an e-mail that carries that file together with
 * up to five extra attachment paths. processWorkItem gathers the attachment paths from numbered
 * parameters and posts an export request to a custom endpoint derived from the configured server
 * URL. It then waits for the export job and puts the exported file's full path at the front of the
 * comma-separated attachment list. The e-mail is queued through EmailUtil.saveEmail only when no
 * error was collected; otherwise FAIL and the collected text are written under the output keys.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.epim.webservice.Session;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class RepoDataEmailBicHelper extends BaseCalloutBic implements CustomCalloutBic {
	private static final String REPO_NAME = "repo_name";
	private static final String REPO_PREF_NAME = "preference_name";
	private static final String REPO_SAVEDSET_ID = "savedset_id";
	private static final String REPO_ITEM_IDS = "item_ids";
	private static final String REPO_EXPORT_FILE_NAME_PREFIX = "export_file_name_prefix";
	private static final String REPO_EXPORT_FILE_TYPE = "export_file_type";

	/**
	 * Upper bound of the attachment loop in processWorkItem, which reads the keys
	 * email_attachment0 through email_attachment4.
	 */
	private static final int EMAIL_ATTACHMENT_MAX_NUM=5;
	private static final String EMAIL_ATTACHMENT = "email_attachment";
	private static final String EMAIL_BODY = "email_body";
	private static final String EMAIL_SUBJECT = "email_subject";
	private static final String EMAIL_TO = "email_to";
	private static final String EMAIL_SEND_MESSAGE = "email_send_message";
	private static final String EMAIL_SEND_STATUS = "email_send_status";
	
	/**
	 * Log channel passed to the logDebug calls in this class.
	 */
	private static final String CHANNEL_SEND_EMAIL_BIC = "Repo Data Email BIC";
    /**
     * No default is registered for the export type, but processWorkItem falls back to "xlsx" when
     * the value is absent.
     */
    private static final String[] EXPORT_FILE_TYPE_OPTIONS = {"xlsx","csv"};
	
	@Override
	public String getDescription() {
		return "Exports data from a repository using a saved set or list of IDs and user preference to control content.  The resulting file is sent as an attachment in an " + 
			   "e-mail message to one or more recipients, identified by any combination of " +
			   "e-mail addresses, Enable user logins, or Enable Groups.  The e-mail is " +
			   "queued for processing based on the Email Manager settings.";
	}
	
	@Override
	public void setInputParameters() {
		addInputParameter( EMAIL_TO, "Comma-delimited list of any combination of " +
			"e-mail addresses,  Enable user logins, or Enable Group names.",
				null, null, null, true, 1, null);
		addInputParameter( EMAIL_SUBJECT, "Subject line for e-mail", 
				null, null, null, true, 1, null);
		addInputParameter( EMAIL_BODY, "Body text for e-mail", 
				null, null, null, true, 1, null);
		//Repository parameters
		addInputParameter( REPO_NAME, "Used to get epim repository records for email body text "
							, null, null, null, true, 1, null);
		addInputParameter( REPO_PREF_NAME, "Used to get epim repository records for email body text ", 
							null, null, null, true, 1, null);
		addInputParameter( REPO_SAVEDSET_ID, "Used to generate an epim repository records export file for email attachment file ", 
							null, null, null, false, 1, null);
		addInputParameter( REPO_ITEM_IDS, "Used to get epim repository records for email body text ", 
						null, null, null, false, 1, null);
		//Export file
		addInputParameter( REPO_EXPORT_FILE_NAME_PREFIX, "The prefix of the generated export file name "
						, null, null, null, true, 1, null);
		addInputParameter( REPO_EXPORT_FILE_TYPE, "Select a export file type ", 
							EXPORT_FILE_TYPE_OPTIONS, null, null, true, 1, null);
		
		// Registered with a count of EMAIL_ATTACHMENT_MAX_NUM under the group "emailGroup", so the
		// user can supply several extra files.
		addInputParameter( EMAIL_ATTACHMENT, "Fully-qualified path to optional additional file " +
			"to be attached to the e-mail message", 
				null, null, null, false, EMAIL_ATTACHMENT_MAX_NUM, "emailGroup");
	}
	
	@Override
	public void setOutputParameters() {
		addOutputParameter(EMAIL_SEND_STATUS, "Results of e-mail send operation (SUCCESS or FAIL)");
		addOutputParameter(EMAIL_SEND_MESSAGE, "Detailed error message if email.send.status is FAIL");
	}

	@Override
	public boolean processWorkItem(Work work, HashMap<String,String> inputProperties, 
			HashMap<String,String> outputParameters, StringBuffer errors) {
		logDebug(CHANNEL_SEND_EMAIL_BIC, "Inside RepoDataEmailBicHelper.processWorkItem.");

		String emailTo = getParameter( inputProperties, EMAIL_TO, null);
		String emailSubject = getParameter( inputProperties, EMAIL_SUBJECT, null);
		String emailBody = getParameter( inputProperties, EMAIL_BODY, null);

		String emailAttachment = null;
		String attachFilePath = "";
		// The loop stops at the first missing or empty entry, so later entries are ignored after a
		// gap. For example, if index 0 holds "a.pdf", index 1 is empty and index 2 holds "b.txt",
		// only "a.pdf" is attached. Paths that are read are joined with commas, so "a.pdf" and
		// "b.txt" become "a.pdf,b.txt".
		for(int i = 0;i < EMAIL_ATTACHMENT_MAX_NUM; i++) {
			attachFilePath = getParameter( inputProperties, 
											EMAIL_ATTACHMENT + String.valueOf(i), 
											null );
			logDebug(CHANNEL_SEND_EMAIL_BIC, " attachFilePath = " + attachFilePath); 
			if(attachFilePath == null || attachFilePath.equals("")) {
				break;
			}
			if(emailAttachment== null) {
				emailAttachment = attachFilePath;
			}
			else {
				emailAttachment = emailAttachment+","+attachFilePath;
			}
		}
		logDebug(CHANNEL_SEND_EMAIL_BIC, " emailAttachment:  " + emailAttachment); 
		
		//make the email attachment file for records from the epim repository
		String repoName = getParameter( inputProperties, REPO_NAME, null);
		String repoPrefName = getParameter( inputProperties, REPO_PREF_NAME, null);
		String itemIds = getParameter( inputProperties, REPO_ITEM_IDS, null);
		String savedSetId = getParameter( inputProperties, REPO_SAVEDSET_ID, null);
		// If no prefix is given, the export file name starts with "RecordsInfo".
		String exportFilePrefix = getParameter( inputProperties, REPO_EXPORT_FILE_NAME_PREFIX, "RecordsInfo");
		String exportFileType = getParameter( inputProperties, REPO_EXPORT_FILE_TYPE, "xlsx");
		// The timestamp suffix keeps names from separate runs apart unless two runs start in the
		// same millisecond.
		String exportFileName = exportFilePrefix + "_" + System.currentTimeMillis(); 
		System.err.println(" exportFileName =  " + exportFileName); 
		EpimHelper epimHelper;
		epimHelper = EpimHelper.getInstance(false);

		Session epimSession = null;
		try {
			// The session supplies only its id and user id for the HTTP post and is returned at
			// once. A null session makes getSessionId throw inside the outer try, which records
			// the failure.
			epimSession = epimHelper.getSession();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if(epimSession != null) {
			epimHelper.freeSession(epimSession);
		}
		if(epimSession == null) {
			logError(" RepoDataEmailBicHelper - epimSession is invalid ");
		}
		StringBuffer errorBuffer = new StringBuffer();
		try {
			String hostURL = ServicesProperties.getInstance().getConfig("epim.serverURL");
			// The endpoint keeps the URL text before the first "services" and appends the custom
			// page path. A URL without "services" makes substring throw, and the outer catch
			// records that.
			int index = hostURL.indexOf("services");
			String epimCustomUrl = hostURL.substring(0,index) + "custom/ProcessCustReqs.jsp";
			logError(" epimCustomUrl = " + epimCustomUrl); 
			
			String epimSessionId = String.valueOf(epimSession.getSessionId());
			String userId = String.valueOf(epimSession.getUserId());
			HashMap<String,String> postParamMap = new HashMap<String,String>();
			String custAction = "exportRepoRecordsBySavedSetIdOrItemIds";
			
			boolean isSavedSet = false; //true if use specified saved set, false is use list of ids
			// A non-empty saved set id wins over the item id list; custAction is set the same way
			// in both branches.
			if (savedSetId != null && !savedSetId.equals("")) {
				isSavedSet = true;
				postParamMap.put("custAction", custAction);
				postParamMap.put("savedSetId", savedSetId);
			}
			else {
				postParamMap.put("custAction", custAction);
				postParamMap.put("itemIds", itemIds);
			}
			
			postParamMap.put("repoName", repoName);
			postParamMap.put("repoPrefName", repoPrefName);
			String dependentJobListJstr = "";
			postParamMap.put("exportFileName", exportFileName);
			postParamMap.put("dependentJobJstr", dependentJobListJstr);
			postParamMap.put("fileFormat", exportFileType);
			postParamMap.put("createZipFileFlag", "0");
			
			String fileDir = "";
			String exportJobIdStr = "";
			//return{"jobId":"1234","fileDir":"example name","status":"OK"/"Error ", msg}
			try {
				String retString = EpimUtils.postCustomHttpCall(epimCustomUrl, epimSessionId, userId, postParamMap);
				logDebug(CHANNEL_SEND_EMAIL_BIC, "make export job result =  " + retString); 
				JSONObject retJsonObj = new JSONObject(retString);
				String status = "";
				if(retJsonObj.has("status")) {
					status=retJsonObj.getString("status");
				}
				// Unlike the copy helper, this step only records the job id and directory; the
				// wait happens below, once both values are known.
				if(status.equalsIgnoreCase("OK")) {
					if(retJsonObj.has("jobId")){
						exportJobIdStr=retJsonObj.getString("jobId");
					}
					if(retJsonObj.has("fileDir")){
						fileDir = retJsonObj.getString("fileDir");
					}
				} else {
					if(retJsonObj.has("msg")){
						String msg = retJsonObj.getString("msg");
						errorBuffer.append(" ");
						errorBuffer.append(msg);
						logError("Fail to make export job msg =  "+msg);
					}
				}	
			} catch (Exception ex) {
				ex.printStackTrace();
				errorBuffer.append(" ");
				errorBuffer.append(ex.getMessage());
			}
			
			// The export job id and the directory must both be present before waiting. The else
			// branch reports whichever of the two is empty.
			if(exportJobIdStr != null && !exportJobIdStr.equals("") && fileDir != null && !fileDir.equals("")) {
						
				try {
					long jobId = Long.parseLong(exportJobIdStr); 
					int pollingIntervalInSeconds = 10;
					int timeoutInSeconds = 7600;
					
					// Blocks until the export job finishes or the wait ends. Any message the wait
					// appends to errorBuffer makes the final result FAIL.
					HashMap jobMap = epimHelper.waitForCompletedJobStatus(jobId, pollingIntervalInSeconds, timeoutInSeconds, errorBuffer);
					if (jobMap != null) {
						// The name of the produced file comes from the completed job's map rather
						// than from exportFileName. It is joined to fileDir with no separator
						// added.
						String fileName = (String) jobMap.get("filename");
						if(fileName != null && !fileName.equals("")) {
							logDebug(CHANNEL_SEND_EMAIL_BIC, "!!!!!! - Add to email attachment: fileDir = " + fileDir + " fileName = " + fileName);
							logDebug(CHANNEL_SEND_EMAIL_BIC, "!!!!!! before emailAttachment = " + emailAttachment);
							// The export file goes first in the list. For example, fileDir
							// "/exp/", file "R.xlsx" and existing list "a.pdf" give
							// "/exp/R.xlsx,a.pdf".
							if(emailAttachment != null && !emailAttachment.equals("")) {
								emailAttachment = fileDir + fileName + "," + emailAttachment;
							}
							else {
								emailAttachment = fileDir + fileName;
							}
							logDebug(CHANNEL_SEND_EMAIL_BIC, "!!!!!! AFTER emailAttachment = " + emailAttachment);
						}
						else {
							errorBuffer.append(" ");
							errorBuffer.append("No attachment file generated.");
							logError("No attachment file generated.");
						}
					}
					else {
						logError("jobMap is null");
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					errorBuffer.append(" ");
					errorBuffer.append(ex.getMessage());
				}
			}
			else {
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
		// Any collected text means FAIL, and the e-mail is not queued at all in that case.
		if (errorBuffer.length() > 0) {
			outputParameters.put(EMAIL_SEND_STATUS, "FAIL");
			outputParameters.put(EMAIL_SEND_MESSAGE, "Failed to save e-mail. Error - "+errorBuffer.toString());
			logError("Failed to get data for e-mail. Error -"+errorBuffer.toString());
		}
		else {
			logDebug(CHANNEL_SEND_EMAIL_BIC, "emailTo="+emailTo+
					"  emailSubject="+emailSubject+" emailBody="+emailBody+
					" emailAttachment="+emailAttachment); 
			// saveEmail's boolean decides the final status; on success the message lists every
			// attachment path that was queued.
			if (EmailUtil.saveEmail(emailTo, emailSubject, emailBody, emailAttachment)) {
				logDebug(CHANNEL_SEND_EMAIL_BIC, "saveEmail data status - SUCCESS!");
				outputParameters.put(EMAIL_SEND_STATUS, "SUCCESS");
				outputParameters.put(EMAIL_SEND_MESSAGE, "Generated emailAttachment: " + emailAttachment);
			}
			else {
				logError("saveEmail data status - FAIL!");
				outputParameters.put(EMAIL_SEND_STATUS, "FAIL");
				outputParameters.put(EMAIL_SEND_MESSAGE, "Failed to save e-mail.");
			}
		}
		// The result is reported only through outputParameters; the method returns true whether or
		// not the e-mail was queued.
		return true;
	}
}
