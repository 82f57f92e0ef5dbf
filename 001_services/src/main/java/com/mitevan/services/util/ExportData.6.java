package com.mitevan.services.util;
import com.mitevan.epim.webservice.CodeSet;
import com.mitevan.epim.webservice.Language;
import com.mitevan.epim.webservice.PubContext;
import com.mitevan.epim.webservice.PublishHelper;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.Session;
import com.mitevan.epim.webservice.TextSearchConfig;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ExportData {
  protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
  protected static final String timestamp1970 = servicesProperties.getConfig("epim.timestamp1900", "01/01/1970 00:00:00");
  private static final String publicationDirectoryName = servicesProperties.getConfig("export.publicationDirectoryName");
  private static final String publicationLogDirectoryName = servicesProperties.getConfig("export.publicationLogDirectoryName");
  private static final String locale = servicesProperties.getConfig("epim.locale", "en");

  private static final MessageHelper messageHelper = MessageHelper.getInstance();
  private static DBQueryPool dbQueryPool = new DBQueryPool(ExportData.dbDriver, ExportData.dbUrl, ExportData.dbUserName, ExportData.dbUserPassword);
  private DBQuery dbQuery = null;

  private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

  private boolean isJobCompleted = false;

  /**
   * Runs the export job described by the scheduled export settings, waits for it to finish and
   * retrieves the produced file.
   *
   * @return the name of the retrieved export file, or null if the export or the retrieval failed
   */
  public String exportTemplate(String fileName, Hashtable<String, String> export, Hashtable<String, String> ht, PrintWriter report, StringBuffer exportErrors) {
    String actualFileName = null;
    boolean runExport = true;

    if (debugEnabled) {
      Debug.err.println("fileName=" + fileName + " export=" + export);
    }

    report.println("File Name: " + fileName);

    String exportJob = export.get("Export Job");
    String lastExportDatetimeStr = export.get("Last Export Datetime");
    if (lastExportDatetimeStr == null || lastExportDatetimeStr.trim().length() == 0) {
      lastExportDatetimeStr = timestamp1970;
    }

    String exportExecutionDatetimeStr = export.get("Export Execution Datetime");
    report.println(messageHelper.formatMessage(locale, "scheduledExport.report.exportJob", new Object[]{exportJob}));
    report.println(messageHelper.formatMessage(locale, "scheduledExport.report.lastExport", new Object[]{lastExportDatetimeStr}));
    report.println(messageHelper.formatMessage(locale, "scheduledExport.report.thisExport", new Object[]{exportExecutionDatetimeStr}));
    if (debugEnabled) {
      Debug.err.println("exportJob=" + exportJob + " lastExportDatetimeStr=" + lastExportDatetimeStr);
    }

    String managerLogin = export.get("Manager Login");
    String runAsManagerLogin = export.get("Run As Manager Login");
    boolean runAsManager = false;
    if (runAsManagerLogin != null && runAsManagerLogin.equals("Yes")) {
      runAsManager = true;
    }
    report.println("Manager Login: " + managerLogin);
    report.println("Run as manager login: " + runAsManager);

    // Now retrieve settings to create the publish XML:
    String repositoryName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Repository Name");

    String savedSetName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Saved Set");
    String exportTemplateName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Export Template");

    long publicationContextId = 0;
    PubContext pubContext = null;
    if (repositoryName != null && repositoryName.trim().length() > 0) {
      pubContext = getEpimHelper().getPublicationContextByName(exportTemplateName);
    }
    if (pubContext != null) {
      publicationContextId = pubContext.getPubContextId();
    } else {
      report.println("\tFailed to retrieve Publication Context for Export Template: " + exportTemplateName);
      if (debugEnabled) Debug.err.println("Failed to retrieve Publication Context for Export Template: " + exportTemplateName);
    }

    String damRoot = servicesProperties.getConfig("DAMRoot");
    if (damRoot != null && !damRoot.endsWith("/") && !damRoot.endsWith("\\")) {
      damRoot = damRoot + "/";
    }

    String imageTypes = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "ImageType");
    String imageContexts = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Image Context");

    String exportIncludeImages = export.get("Export Include Images");
    String createImageZip = "no";
    if (exportIncludeImages != null && exportIncludeImages.equalsIgnoreCase("Yes")) {
      createImageZip = "yes";
    }

    StringBuilder savedSetIds = new StringBuilder();
    ArrayList<Long> savedSetIdList = new ArrayList<Long>();

    String deltaExport = export.get("Delta Export");
    String additionalConditions = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Additional Conditions");
    String additionalConditionsAndOr = export.get("Additional Conditions (AND/OR)");
    if (debugEnabled) {
      Debug.err.println("deltaExport=" + deltaExport + " additionalConditions=" + additionalConditions +
          " additionalConditionsAndOr=" + additionalConditionsAndOr);
    }
    if (deltaExport != null && (deltaExport.equals("Add") || deltaExport.equals("Add or Change") || deltaExport.equals("Change") ||
        (deltaExport.equals("Full") && additionalConditions != null && additionalConditions.trim().length() > 0))) {
      report.println("Delta Export: " + deltaExport);
      report.println("Additional Conditions: " + additionalConditions);
      if (additionalConditions != null && additionalConditions.trim().length() > 0) {
        additionalConditions = (additionalConditions.replaceAll("\\[DELTA_DATETIME]",lastExportDatetimeStr)).replaceAll("\\[EXPORT_DATETIME]", exportExecutionDatetimeStr);
        report.println("Translated Additional Conditions: " + additionalConditions);
      }
      SavedSet savedSet = getEpimHelper().getSavedSet(repositoryName, savedSetName);

      if (savedSet != null) {
        if (debugEnabled) Debug.err.println("deleting saved set: " + savedSetName);
        if (!getEpimHelper().deleteSavedSet(repositoryName, savedSetName)) {
          Debug.err.println("Failed to delete saved set: " + savedSetName);
        }
        savedSet = null;
      }
      if (debugEnabled) Debug.err.println("creating saved set: " + savedSetName);
      if (getEpimHelper().createSavedSet(repositoryName, savedSetName, false)) {
        savedSet = getEpimHelper().getSavedSet(repositoryName, savedSetName);
      }

      if (debugEnabled) Debug.err.println("savedSet=" + savedSet + " lastExportDatetimeStr=" + lastExportDatetimeStr);

      if (savedSet != null) {
        getEpimHelper().addDeltaItemsFromViewToSavedSet(repositoryName, savedSetName, deltaExport,
            lastExportDatetimeStr, additionalConditions, additionalConditionsAndOr);
        savedSetIds.append("" + savedSet.getSavedSetId());
        savedSetIdList.add(savedSet.getSavedSetId());
      } else {
        Debug.err.println("Failed to retrieve saved set: " + savedSetName + " on repository: " + repositoryName);
        exportErrors.append("Failed to create and populate delta saved set: " + savedSetName + " on repository: " + repositoryName);
        runExport = false;
      }
      if (debugEnabled) {
        Debug.err.println("savedSetIds=" + savedSetIds);
      }

    } else {
      String rootRepositorySavedSets = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Root Repository Saved Sets");
      String linkedRepositorySavedSets = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Linked Repository Saved Set");
      String linkedRepositoryNames = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Linked Repository Name");

      if (debugEnabled) {
        Debug.err.println("rootRepositorySavedSets=" + rootRepositorySavedSets + "  linkedRepositorySavedSets=" + linkedRepositorySavedSets + "  linkedRepositoryNames=" + linkedRepositoryNames);
      }

      if (rootRepositorySavedSets != null) {
        String[] savedSets = rootRepositorySavedSets.split(",");
        if (savedSets != null) {
          for (String set : savedSets) {
            SavedSet rootSavedSet = getEpimHelper().getSavedSet(repositoryName, set);
            if (rootSavedSet != null) {
              if (savedSetIds.length() > 0) savedSetIds.append(",");
              savedSetIds.append("" + rootSavedSet.getSavedSetId());
              savedSetIdList.add(rootSavedSet.getSavedSetId());
            } else {
              Debug.err.println("rootSavedSets=" + set + " not found");
            }
          }
        } else {
          Debug.err.println("No rootSavedSets");
        }
      }
      if (linkedRepositorySavedSets != null && linkedRepositoryNames != null) {
        String[] savedSets = linkedRepositorySavedSets.split(",");
        String[] linkedRepositories = linkedRepositoryNames.split(",");
        if (savedSets != null && linkedRepositories != null && savedSets.length == linkedRepositories.length) {
          for (int i = 0; i < savedSets.length; i++) {
            SavedSet linkedSavedSet = getEpimHelper().getSavedSet(linkedRepositories[i], savedSets[i]);
            if (linkedSavedSet != null) {
              if (savedSetIds.length() > 0) savedSetIds.append(",");
              savedSetIds.append("" + linkedSavedSet.getSavedSetId());
              savedSetIdList.add(linkedSavedSet.getSavedSetId());
            }
          }
        }
      }
    }
    if (debugEnabled) {
      Debug.err.println("savedSetIds=" + savedSetIds);
    }

    if (runExport) {
      String publicationHierarchyName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Publication Hierarchy");
      long publicationHierarchyId = 0;
      CodeSet publicationHierarchy = getEpimHelper().getCodeSet(publicationHierarchyName);
      if (publicationHierarchy != null) {
        publicationHierarchyId = publicationHierarchy.getCodeSetId();
      }

      String publicationAsOfDate = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Publication As Of Date");
      if (publicationAsOfDate == null) publicationAsOfDate = "";
      String includeNullValues = export.get("Export Include Null Values");
      String outputToFile = export.get("Output To File");
      String outputToTable = export.get("Output To Table");
      String savedSetIdString = savedSetIds.toString();

      // Encoding option.
      String exportEncoding = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Export Encoding");
      if(exportEncoding == null || exportEncoding.trim().length() == 0) {
    	  exportEncoding = "UTF-8";
      }

      String exportSource = "Staging";
      if (repositoryName != null) {
        Repository repository = getEpimHelper().getRepository(repositoryName);
        if (debugEnabled) {
          Debug.err.println("repository=" + repository);
        }
        if (repository != null) {
          Long repositoryType = repository.getRepositoryType();
          if (debugEnabled) {
            Debug.err.println("repositoryType=" + repositoryType);
          }
          if (repositoryType != null) {
            if (repositoryType == 2) exportSource = "Production";
          } else {
            if (repositoryName.endsWith("Production")) exportSource = "Production";
          }
        }
      }
      if (debugEnabled) Debug.err.println("exportSource=" + exportSource);

      // get the optional Language List
      String exportLanguages = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Export Language");
      ArrayList<Long> langList = new ArrayList<Long>();

      if (exportLanguages != null && exportLanguages.trim().length() > 0) {
    	String[] languages = exportLanguages.split(",");
    	if(languages != null) {
    		for (String s : languages) {
    			Language language = getEpimHelper().getLanguageByExtension(s);
    			if (language != null) {
    				Long exportLanguageId = language.getLanguageId();
    				langList.add(exportLanguageId);
    				if (debugEnabled) Debug.err.println("Language=" + s + "  id=:" + exportLanguageId);
    			}
			}
    	}
      }

      //retrieve transmissionId from B_Transmission_Option table based on export transmission Option.
      String transmissionOption = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Transmission Option");
      long transmissionId = 0;
      if (transmissionOption != null && transmissionOption.trim().length() > 0) {
        DBQuery dbQuery = dbQueryPool.getQuery();
        dbQuery.setSql("SELECT TRANSMISSION_OPTION_ID FROM B_TRANSMISSION_OPTION WHERE NAME = '" + transmissionOption.replace("'", "''") + "'", true);
        if (debugEnabled) {
          Debug.err.println("Transmission option SQL=" + dbQuery.getSql());
        }
        try {
          DBResultSet results = dbQuery.executeQuery();
          if (results != null && results.next()) {
            String transmissionIdNumber = results.getString(0);
            try {
              transmissionId = Integer.parseInt(transmissionIdNumber);
            } catch (Exception e) {
              Debug.err.println("Failed to parse transmission option: " + results.getString(0));
            }
          }
        } catch (Exception e) {
          Debug.err.println("Failed to retrieve transmission ID query: " + dbQuery.getSql() + ": " + e.getMessage());
          dbQuery.close();
        }
        dbQueryPool.freeQuery(dbQuery);
      }
      if (debugEnabled) {
        Debug.err.println("transmissionId=" + transmissionId);
      }


      ArrayList<TextSearchConfig> textSearchList = new ArrayList<TextSearchConfig>();
      // get the optional Root Repository Search Configs
      String rootRepositorySearchConfigs = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Root Repository Search Configs");
      // get the optional Linked Repository Search Config
      String linkedRepositorySearchConfigs = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Linked Repository Search Config");
      // get the optional Linked Search Repository Name
      String linkedSearchRepositoryNames = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Linked Search Repository Name");

      if (debugEnabled) {
        Debug.err.println("rootRepositorySearchConfigs={" +  rootRepositorySearchConfigs + "}");
      }
      if (debugEnabled) {
        Debug.err.println("linkedRepositorySearchConfigs={" +  linkedRepositorySearchConfigs + "}");
      }
      if (debugEnabled) {
        Debug.err.println("linkedSearchRepositoryNames={" +  linkedSearchRepositoryNames + "}");
      }

      if (rootRepositorySearchConfigs != null && rootRepositorySearchConfigs.length() > 0) {
        String[] savedSearches = rootRepositorySearchConfigs.split(",");
        if (savedSearches != null) {
          for (String search : savedSearches) {
            TextSearchConfig savedSearch = getEpimHelper().getTextSearchConfig(repositoryName, search);
            if (savedSearch != null) {
              textSearchList.add(savedSearch);
            }
          }
        }
      }
      //get Linked Repository Search Config
      if (linkedRepositorySearchConfigs != null && linkedRepositorySearchConfigs.length() > 0
          && linkedSearchRepositoryNames != null && linkedSearchRepositoryNames.length() > 0) {
        String[] savedSearches = linkedRepositorySearchConfigs.split(",");
        String[] linkedRepositories = linkedSearchRepositoryNames.split(",");
        if (savedSearches != null && linkedRepositories != null && savedSearches.length == linkedRepositories.length) {
          for (int i = 0; i < savedSearches.length; i++) {
            TextSearchConfig savedSearch = getEpimHelper().getTextSearchConfig(linkedRepositories[i], savedSearches[i]);
            if (savedSearch != null) {
              textSearchList.add(savedSearch);
            }
          }
        }
      }
      if (debugEnabled) {
        Debug.err.println("textSearchList=" + textSearchList);
      }

      String publishXml = null;
      if ((exportLanguages != null && exportLanguages.trim().length() > 0) || (transmissionOption != null && transmissionOption.trim().length() > 0)) {
        PublishHelper publishHelper = null;
        try {
          publishHelper = new PublishHelper();
        } catch (Exception e) {
          Debug.err.println("Failed to retrieve PublishHelper() instance");
          report.println("Failed to retrieve PublishHelper() instance");
        }
        if (publishHelper != null) {
          publishHelper.setDataType(exportSource);
          publishHelper.setSavedSetDataType(exportSource);

          publishHelper.setEncodingOption(exportEncoding);
          //image Context list
          ArrayList<String> imageContextList = new ArrayList<String>();
          String imageContext = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Image Context");
          if (imageContext != null && imageContext.trim().length() > 0) {
            String[] contexts = imageContext.split(",");
            if  (contexts != null) {
              for (String s : contexts) {
                imageContextList.add(s);
              }
            }
          }
          publishHelper.setImageContextList(imageContextList);

          //image Type list
          ArrayList<String> imageTypeList = new ArrayList<String>();
          String imageType = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "ImageType");
          if (imageType != null && imageType.trim().length() > 0) {
            String[] types = imageType.split(",");
            if (types != null) {
              for (String s : types) {
                imageTypeList.add(s);
              }
            }
          }
          publishHelper.setImageTypeList(imageTypeList);

          //Set language list.
          publishHelper.setLangList(new ArrayList<Long>(langList));

          //output all items
          String outputAllItem = "0";
          if (savedSetIdList.size() == 0 && textSearchList.size() == 0) {
            outputAllItem = "1";
          }
          if (debugEnabled) Debug.err.println("outputAllItem=" + outputAllItem);
          publishHelper.setOutputAllItem(outputAllItem);

          publishHelper.setOutputEncoding(exportEncoding);
          if (includeNullValues != null && includeNullValues.equals("Yes")) {
            includeNullValues = "1";
          }
          if (debugEnabled) {
            Debug.err.println("includeNullValues=" + includeNullValues);
          }
          publishHelper.setOutputNullAttrValue(includeNullValues);
          publishHelper.setPendingValueDate(publicationAsOfDate);
          publishHelper.setPubContext(pubContext);
          publishHelper.setSavedSetDataType(exportSource);
          publishHelper.setSavedSetIdList(savedSetIdList);
          if (textSearchList.size() > 0) {
            if (debugEnabled) Debug.err.println("Attempting to setTextSearchListFromTSC");
            try {
              publishHelper.setTextSearchListFromTSC(textSearchList);
            } catch (Exception e) {
              Debug.err.println("setTextSearchListFromTSC failed: " + e.getMessage());
              e.printStackTrace();
            }
          } else {
            if (debugEnabled) Debug.err.println("No defined textSearchList.");
          }
          publishHelper.setTransmissionId(transmissionId);
          publishHelper.setCreateImagePackage(createImageZip);
          publishXml = publishHelper.toXml();
          if (debugEnabled) {
            Debug.err.println("publishHelper=" + publishHelper + " xml=" + publishXml);
          }
        }
      }
      if (publishXml == null) {
        ExportHelper exportHelper = new ExportHelper(repositoryName, publicationContextId, imageTypes, damRoot, imageContexts,
            createImageZip, savedSetIdString, publicationHierarchyId, publicationAsOfDate, includeNullValues, outputToFile, outputToTable, exportEncoding);
        publishXml = exportHelper.getXml();
      }
      if (debugEnabled) {
        Debug.err.println("Publish XML=" + publishXml);
      }
      // Now call Publish
      String publishInputFQName = null;
      String publishSchedule = null;
      StringBuffer errors = new StringBuffer();
      HashMap<String, String> response = null;
      long jobId = 0;
      boolean launchJob = true;
      if (runAsManager) {
        EpimHelper runAsEpimHelper = new EpimHelper();
        Session managerSession = runAsEpimHelper.loginToEpimAs(managerLogin);
        if (managerSession != null) {
          if (debugEnabled) {
            Debug.err.println("calling publish for manager login:" + managerLogin + "  exportJob=" + exportJob + ", publishInputFQName=" + publishInputFQName + ", publishSpec=" + publishXml + ", publishSchedule=" + publishSchedule);
          }
          response = runAsEpimHelper.publish(exportJob, publishInputFQName, publishXml, publishSchedule, errors);
          runAsEpimHelper.logout(managerSession);
          launchJob = false;
        } else {
          Debug.err.println("Failed to logon as " + managerLogin + ".  Trying as system.");
          report.println("Failed to logon as " + managerLogin + ".  Running job as system.");
        }
      }
      if (launchJob) {
        if (debugEnabled) {
          Debug.err.println("calling publish:  exportJob=" + exportJob + ", publishInputFQName=" + publishInputFQName + ", publishSpec=" + publishXml + ", publishSchedule=" + publishSchedule);
        }
        response = getEpimHelper().publish(exportJob, publishInputFQName, publishXml, publishSchedule, errors);
      }
      if (debugEnabled) {
        Debug.err.println("Returned from publish - response=" + response);
      }

      try {
        jobId = Long.parseLong(response.get("jobID"));
      } catch (Exception e) {
        Debug.err.println("Failed to parse jobId=" + response.get("jobID"));
      }

      if (jobId > 0) {
        long elapsed = System.currentTimeMillis();
        String repositoryTimeoutStr = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Repository Timeout (Minutes)");
        long timeoutMillis = 1800000L;   // 30 minutes in milliseconds - default timeout

        try {
          timeoutMillis = Long.parseLong(repositoryTimeoutStr) * 60 * 1000;
        } catch (Exception e) {
          Debug.err.println("Fialed to parse Repository Timeout (Minutes)=" + repositoryTimeoutStr);
        }
        if (debugEnabled) Debug.err.println("Job initiated - waiting for completion");
        HashMap<String, String> jobResults = new HashMap<String, String>();
        boolean waitForJob = true;
        boolean exported = false;
        StringBuffer jobErrors = new StringBuffer();

        while (waitForJob) {
          errors = new StringBuffer();
          jobResults = getEpimHelper().getJobStatus(jobId, errors);
          if (errors.length() > 0) {
            jobErrors.append("getJobStatus: " + errors + "\n");
            errors = new StringBuffer();
          }
          if (debugEnabled) Debug.err.println("jobResults=" + jobResults);

          HashMap<String, String> update = new HashMap<String, String>();
          String numRecords = jobResults.get(EpimHelper.JOB_PROCESSING_COUNT);
          if (numRecords != null) {
            update.put("# Exported", numRecords);
          }
          String systemLogFile = jobResults.get(EpimHelper.JOB_LOG_FILE);
          if (systemLogFile != null) {
            update.put("System Log File", systemLogFile);
            update.put("System Log Directory", publicationLogDirectoryName);
            export.put("System Log File", systemLogFile);
            export.put("System Log Directory", publicationLogDirectoryName);
          }
          if (update.size() > 0) {
            update.put("# Exported", numRecords);
            getEpimHelper().updateItemByKey("Scheduled Export Jobs", "Export Job", exportJob, update, false, false, errors);
            if (errors.length() > 0) {
              jobErrors.append("updateItemByKey: " + errors + "\n");
              errors = new StringBuffer();
            }
          }

          String statusSubstr = jobResults.get(EpimHelper.JOB_STATUS);
          if (statusSubstr == null) statusSubstr = "";
          if (statusSubstr.equals(EpimHelper.EXPORT_JOB_COMPLETED)) {
            exported = true;
            waitForJob = false;
          } else if (statusSubstr.equals(EpimHelper.EXPORT_JOB_ERROR) || statusSubstr.equals("4")) {
            exportErrors.append("Export failed with an error.  Please check the ePIM Log Files");
            exported = false;
            waitForJob = false;
            report.println("Export failed with an error.  Please check the ePIM log files.");
          } else if (statusSubstr.equals(EpimHelper.EXPORT_JOB_ABORTED) || statusSubstr.equals(EpimHelper.EXPORT_JOB_ABORT_ATTEMPT)) {
            exportErrors.append("Export aborted by a user.");
            report.println("Export aborted by a user.");
            exported = false;
            waitForJob = false;
          } else {
            if (System.currentTimeMillis() - elapsed > timeoutMillis) {
              exportErrors.append("Export did not complete in " + repositoryTimeoutStr + " minutes.");
              report.println("Export did not complete in " + repositoryTimeoutStr + " minutes.");
              exported = false;
              waitForJob = false;
            }
            try {
              Thread.sleep(10000);
            } catch (Throwable e) {
              // do nothing;
            }
          }
        }
        if (jobErrors.length() > 0) {
          Debug.err.println("errors reported while waiting for job: " + jobErrors);
        }

        if (exported) {
          String logFileName = jobResults.get(EpimHelper.JOB_LOG_FILE);
          ht.put("logDirectoryName", publicationLogDirectoryName);
          if (logFileName != null) {
            ht.put("logFileName", publicationLogDirectoryName + "/" + logFileName);
          }
          int numRecords = 0;
          String numRecordsStr = jobResults.get(EpimHelper.JOB_PROCESSING_COUNT);
          if (numRecordsStr != null) {
            try {
              numRecords = Integer.parseInt(numRecordsStr);
            } catch (Exception e) {
              // do nothing
            }
          }
          isJobCompleted = true;
          report.println("Total records exported: " + numRecords);
          actualFileName = jobResults.get(EpimHelper.JOB_FILE_NAME);
          if (!retrieveFile(publicationDirectoryName, actualFileName, fileName, exportErrors)) {
            actualFileName = null;
          }
        }
      } else {
        Debug.err.println("Job not initiated: " + errors);
        exportErrors.append("Export Job not initiated: " + errors + ";  ");
      }
    }
    return actualFileName;
  }

}
