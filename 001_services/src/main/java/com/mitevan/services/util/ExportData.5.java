package com.mitevan.services.util;

import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.Session;
import com.mitevan.epim.webservice.UserPreference;
import com.mitevan.services.common.Constants;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

public class ExportData
{

	protected static final String timestamp1970 = servicesProperties.getConfig("epim.timestamp1900", "01/01/1970 00:00:00");

	private static final String logDirectoryName = servicesProperties.getConfig("export.logDirectoryName");
	private static final String epimExportDirectoryName = servicesProperties.getConfig("export.epimDirectoryName");
	private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

	private boolean isJobCompleted = false;

	/**
	 * Runs a repository export job, waits for it to complete and retrieves
	 * the exported file.
	 * @param fileName name (without path) of the destination file to write
	 * @param export repository export values from the properties
	 * @param report field for writing status to through-out this process
	 * @param exportErrors field to track errors in
	 * @return Actual name of the exported file, or null if no file was retrieved
	 */
	public String exportRepository(String fileName, Hashtable<String, String> export, PrintWriter report, StringBuffer exportErrors)
	{
		boolean runExport = true;

		String actualFileName = null;
		String exportJob = export.get("Export Job");

		String lastExportDatetimeStr = export.get("Last Export Datetime");
		if (lastExportDatetimeStr == null || lastExportDatetimeStr.trim().length() == 0)
			lastExportDatetimeStr = timestamp1970;
		String exportExecutionDatetimeStr = export.get("Export Execution Datetime");

		report.println("Export Job: " + exportJob);
		report.println("Last Export: " + lastExportDatetimeStr);
		report.println("This Export: " + exportExecutionDatetimeStr);
		
		DBQuery dbQuery = dbQueryPool.getQuery();
		
		String managerLogin = export.get("Manager Login");
		String runAsManagerLogin = export.get("Run As Manager Login");
		boolean runAsManager = false;
		if ( runAsManagerLogin != null && runAsManagerLogin.equals("Yes") )
			runAsManager = true;
		
		report.println("Manager Login: " + managerLogin);
		report.println("Run as manager login: " + runAsManager);

		String savedSetName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,"Saved Set");
		String repositoryName = export.get("Repository Name");
		String userPreferenceName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,"Repository Preference");
		SearchCondition[] searchConditions = null;
		boolean allConditions = false;

		String exportLanguage = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,"Export Language");

		String transmissionOption = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,"Transmission Option");
		String separateFilesForCategoryAttributes = export.get("Separate Files for Category Attributes");
		String exportFormat = export.get("Repository Format"); 
		String exportEncoding = export.get("Export Encoding"); 

		SavedSet savedSet = null;
		String deltaExport = export.get("Delta Export");
		String additionalConditions = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,"Additional Conditions");
		String additionalConditionsAndOr = export.get("Additional Conditions (AND/OR)");

		if(debugEnabled)
			Debug.err.println("deltaExport="+deltaExport);
		if (deltaExport != null &&
			 (deltaExport.equals("Add")
				|| deltaExport.equals("Add or Change")
				|| deltaExport.equals("Change") 
				|| (deltaExport.equals("Full") && 
						additionalConditions != null && additionalConditions.trim().length() > 0)
				)
			 )
		{
			report.println("Delta Export: " + deltaExport);
			report.println("Additional Conditions: " + additionalConditions);
			if (additionalConditions != null && additionalConditions.trim().length() > 0)
			{
				additionalConditions = additionalConditions.replaceAll("\\[DELTA_DATETIME]",lastExportDatetimeStr).replaceAll("\\[DELTA_DATETIME]",exportExecutionDatetimeStr);
				report.println("Translated Additional Conditions: " + additionalConditions);
			}
			savedSet = getEpimHelper().getSavedSet(repositoryName,savedSetName);

			if (savedSet != null)
			{
				if(debugEnabled)
					Debug.err.println("deleting saved set: "+savedSetName);
				if (!getEpimHelper().deleteSavedSet(repositoryName,savedSetName))
				{
					Debug.err.println("Failed to delete saved set: "+savedSetName);
				}
				savedSet = null;
			}

			if(debugEnabled)
				Debug.err.println("creating saved set: "+savedSetName);
			if (getEpimHelper().createSavedSet(repositoryName, savedSetName, false))
				savedSet = getEpimHelper().getSavedSet(repositoryName, savedSetName);

			if(debugEnabled)
				Debug.err.println("savedSet="+savedSet+" lastExportDatetimeStr="+lastExportDatetimeStr);
			if (savedSet != null)
			{
				getEpimHelper().addDeltaItemsFromViewToSavedSet(repositoryName, savedSetName, deltaExport, lastExportDatetimeStr,
																		  additionalConditions,additionalConditionsAndOr);
			} 
			else
			{
				Debug.err.println("Failed to retrieve saved set: "+savedSetName+" on repository: "+repositoryName);
				runExport = false;
				exportErrors.append("Failed to create and populate delta saved set: "+savedSetName+" on repository: "+repositoryName);
			}
		}

		if (runExport)
		{
			int options = 1; // default
			if (userPreferenceName == null || userPreferenceName.trim().length() == 0)
				options = 3;  // used when no user preference is defined

			boolean useHelper = false;
			String parameters = null;
			
			if ((exportLanguage != null && exportLanguage.trim().length() > 0)
					|| (transmissionOption != null && transmissionOption.trim().length() > 0))
			{
				useHelper = true; 
				com.mitevan.epim.webservice.ExportHelper exportHelper = null;
				try
				{
				   exportHelper = new com.mitevan.epim.webservice.ExportHelper();
				}
				catch (Exception e1)
				{
					Debug.err.println("Failed to retrieve ExportHelper() instance");
					report.println("Failed to retrieve ExportHelper() instance");
					useHelper = false;
				}
				if(exportHelper!=null)
				{
					exportHelper.setRepository(getEpimHelper().getRepository(repositoryName));
					exportHelper.setSavedSet(savedSet);
					int outputFormat = 0;
					if (exportFormat != null && exportFormat.trim().length() > 0)
					{
						for (int c=0; c < Constants.REPOSITORY_FORMAT_CODE.length; c++)
						{
							if (Constants.REPOSITORY_FORMAT_CODE[c].equals(exportFormat))
							{
								outputFormat = c;
								break;
							}
						}			
					}
					exportHelper.setOutputFormat(outputFormat);
					exportHelper.setEncodingOption(exportEncoding);
					long userPreferenceId = 0;
					if (userPreferenceName != null && userPreferenceName.trim().length() > 0)
					{
						StringBuffer errors = new StringBuffer();
						UserPreference userPreference = getEpimHelper().getUserPreference(userPreferenceName,repositoryName, errors);
						if (userPreference != null)
						{
							userPreferenceId = userPreference.getUserPreferenceId();
						}
						else
						{
							Debug.err.println("Failed to retrieve user preference: "+userPreferenceName+": "+errors);
							report.println("Failed to retrieve user preference: "+userPreferenceName+": "+errors);
						}				
					}
					exportHelper.setUserPreferenceId(userPreferenceId);
					int transmissionId = 0;
					if (transmissionOption != null && transmissionOption.trim().length() > 0)
					{
						// quotes are doubled so the name stays a single SQL string literal
						dbQuery.setSql("SELECT TRANSMISSION_OPTION_ID FROM B_TRANSMISSION_OPTION WHERE NAME = '"+transmissionOption.replace("'", "''")+"'",true);
						try
						{
							DBResultSet results = dbQuery.executeQuery();
							if (results != null && results.next())
							{
								String transmissionIdNumber = results.getString(0);
								try
								{
									 transmissionId = Integer.parseInt(transmissionIdNumber);
								}
								catch (Exception e)
								{
									Debug.err.println("Failed to parse transmission option: "+results.getString(0));
								}
							}
						}
						catch (Exception e)
						{
							Debug.err.println("Failed to retrieve transmission ID query: "+dbQuery.getSql()+": "+e.getMessage());
							dbQuery.close();
						}
					}
					long splitFileValue = 0;
					exportHelper.setTransmissionId(transmissionId);
					exportHelper.setProjectionFlag(options);
					exportHelper.setLanguageExt(exportLanguage);
					if ( separateFilesForCategoryAttributes != null && separateFilesForCategoryAttributes.contentEquals("Yes") )
					{
						exportHelper.setSplitFileOption(1);
					}
					parameters = exportHelper.toXml();
				}
			}
			StringBuffer errors = new StringBuffer();
			long jobId = 0L;
				
			boolean launchJob = true;
			if ( runAsManager )
			{
				EpimHelper runAsEpimHelper = new EpimHelper();
				Session managerSession = runAsEpimHelper.loginToEpimAs( managerLogin );
				
				if ( managerSession != null )
				{
					if(useHelper)
					{
						if(debugEnabled)
							Debug.err.println("calling export for manager login: " + managerLogin + ":  parameters="+parameters);
						jobId = runAsEpimHelper.export(parameters, errors);
					}
					else 
					{
						if (savedSetName!= null && savedSetName.trim().length() > 0) 
						{
							if(debugEnabled)
								Debug.err.println("calling exportRepositoryBySavedSetfor manager login: " + managerLogin + ":  repositoryName="+repositoryName+", savedSetName="+savedSetName+", searchConditions="+ Arrays.toString(searchConditions)+", userPreferenceName="+userPreferenceName+", options="+options);
							jobId = runAsEpimHelper.exportRepositoryBySavedSet(repositoryName, savedSetName, searchConditions, allConditions, 
						                                                         userPreferenceName, options, errors);
						}
						else 
						{
							if(debugEnabled)
								Debug.err.println("calling exportRepositoryfor manager login: " + managerLogin + ":  repositoryName="+repositoryName+", searchConditions="+ Arrays.toString(searchConditions)+", userPreferenceName="+userPreferenceName+", options="+options);
						   jobId = runAsEpimHelper.exportRepository(repositoryName, searchConditions, allConditions, userPreferenceName, options, errors);
						}
				   }
					
					runAsEpimHelper.logout(managerSession);
					launchJob = false;
				}
				else
				{
					Debug.err.println("Failed to logon as " + managerLogin + ".  Trying as system.");	
					report.println("Failed to logon as " + managerLogin + ".  Running job as system.");	
				}
			}
			
			if ( launchJob )
			{
				if(useHelper)
				{
					if(debugEnabled)
						Debug.err.println( "calling export:  parameters="+parameters);
					jobId = getEpimHelper().export(parameters, errors);
				}
				else 
				{
					if (savedSetName!= null && savedSetName.trim().length() > 0) 
					{
						if(debugEnabled)
							Debug.err.println("calling exportRepositoryBySavedSet:  repositoryName="+repositoryName+", savedSetName="+savedSetName+", searchConditions="+ Arrays.toString(searchConditions)+", userPreferenceName="+userPreferenceName+", options="+options);
						jobId = getEpimHelper().exportRepositoryBySavedSet(repositoryName, savedSetName, searchConditions, allConditions, 
																								 userPreferenceName, options, errors);
					}
					else 
					{
						if(debugEnabled)
							Debug.err.println("calling exportRepository:  repositoryName="+repositoryName+", searchConditions="+ Arrays.toString(searchConditions)+", userPreferenceName="+userPreferenceName+", options="+options);
					   jobId = getEpimHelper().exportRepository(repositoryName, searchConditions, allConditions, userPreferenceName, options, errors);
					}
				}
			}

			if(debugEnabled)
				Debug.err.println("Returned from export call - jobId="+jobId);
			if (jobId > 0L)
			{
				 report.println("Export initiated job ID="+jobId);
				 long elapsed = System.currentTimeMillis();
				 String repositoryTimeoutStr = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,"Repository Timeout (Minutes)");

				 long timeoutMillis = 1000L * 60 * 30;
				 try
				 {
					 timeoutMillis = Long.parseLong(repositoryTimeoutStr) * 60 * 1000;
				 }
				 catch (Exception e)
				 {
					 Debug.err.println("Fialed to parse Repository Timeout (Minutes)="+repositoryTimeoutStr);
				 }

				 if(debugEnabled)
					 Debug.err.println("ExportData.exportRepository:  Job initiated - waiting for completion");

				 HashMap<String,String> jobResults = new HashMap<String,String>();
				 errors = new StringBuffer();
				 boolean waitForJob = true;
				 boolean exported = false;
				 StringBuffer jobErrors = new StringBuffer();

				 while(waitForJob)
				 {
					 jobResults = getEpimHelper().getJobStatus(jobId, errors);
					 if (errors.length() > 0)
					 {
						 jobErrors.append("getJobStatus: "+errors+"\n");
						 errors = new StringBuffer();
					 }

					 if(debugEnabled)
						 Debug.err.println("ExportData.exportRepository:  jobResults="+jobResults);

					 // Update scheduled export job with current status
					 HashMap<String,String> update = new HashMap<String,String>();
					 String numRecords = jobResults.get(EpimHelper.JOB_PROCESSING_COUNT);
					 if (numRecords != null)
					 {
						 update.put("# Exported", numRecords);
					 }

					 String systemLogFile = jobResults.get(EpimHelper.JOB_LOG_FILE);
					 if(systemLogFile!=null)
					 {
						 update.put("System Log File", systemLogFile);
						 update.put("System Log Directory", logDirectoryName);
						 export.put("System Log File", systemLogFile);
						 export.put("System Log Directory", logDirectoryName);
					 }
					 if (update.size() > 0)
					 {
						 getEpimHelper().updateItemByKey("Scheduled Export Jobs","Export Job",exportJob,update,false,false,errors); 
						 if (errors.length() > 0)
						 {
							 jobErrors.append("updateItemByKey: "+errors+"\n");
							 errors = new StringBuffer();
						 }
					 }

					 String statusSubstr = jobResults.get(EpimHelper.JOB_STATUS);
					 if (statusSubstr == null)
						 statusSubstr = "";

					 if (statusSubstr.equals(EpimHelper.EXPORT_JOB_COMPLETED))
					 {
						 exported = true;
						 waitForJob = false;
						 report.println("Export job completed successfully.");
					 }
					 else if (statusSubstr.equals(EpimHelper.EXPORT_JOB_ERROR) || statusSubstr.equals("4"))
					 {
						 exportErrors.append("Export failed with an error.  Please check the ePIM Log Files");
						 exported = false;
						 waitForJob = false;
						 report.println("Export failed with an error: "+statusSubstr);
					 }
					 else if (statusSubstr.equals(EpimHelper.EXPORT_JOB_ABORTED) || statusSubstr.equals(EpimHelper.EXPORT_JOB_ABORT_ATTEMPT))
					 {
						 exportErrors.append("Export aborted by a user.");
						 exported = false;
						 waitForJob = false;
						 report.println("Export aborted by a user.");
					 }
					 else
					 {
						 if (System.currentTimeMillis() - elapsed > timeoutMillis)
						 {
							 exportErrors.append("Export did not complete in " + repositoryTimeoutStr + " minutes.");
							 report.println("Export timed out after " + repositoryTimeoutStr + " minutes.");
							 exported = false;
							 waitForJob = false;
						 }
						 try
						 {
							 Thread.sleep(10000);
						 }
						 catch (Throwable e)
						 {
						 }
					 }
				 }

				 if (jobErrors.length() > 0)
				 {
					 Debug.err.println("errors reported while waiting for job: "+jobErrors);
				 }

				 if (exported)
				 {
					 if(debugEnabled)
						 Debug.err.println("Export completed - process results: "+jobResults);

					 // Retrieve the file name returned
					 int numRecords = 0;
					 String numRecordsStr = jobResults.get(EpimHelper.JOB_PROCESSING_COUNT);
					 if (numRecordsStr != null)
					 {
						 try
						 {
							 numRecords = Integer.parseInt(numRecordsStr);
						 }
						 catch (Exception e)
						 {
						 }
					 }
					 isJobCompleted = true;
					 report.println("Number of records in export: "+numRecords);

					 if (numRecords > 0)
					 {
						 actualFileName = jobResults.get(EpimHelper.JOB_FILE_NAME);
						 if(!retrieveFile(epimExportDirectoryName, actualFileName, fileName, exportErrors))
							 actualFileName = null;
					 }
				 }
			}
			else
			{
				Debug.err.println("Job not initiated: "+errors);
				exportErrors.append("Export Job not initiated: "+errors+";  ");
			}
		}
		dbQueryPool.freeQuery(dbQuery);
		
		return actualFileName;
	}
}
