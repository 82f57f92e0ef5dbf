package com.mitevan.services.util;

import bsh.NameSpace;
import bsh.UtilEvalError;

import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.util.Debug;
import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class ProcessPromotion {

    protected static final SimpleDateFormat timestampFormat3 = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
    protected static final SimpleDateFormat timestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
    protected static final SimpleDateFormat timestampFormat2 = new SimpleDateFormat(servicesProperties.getConfig("epim.timestamp2Format", "MM-dd-yyyy HH:mm:ss"));
    protected static final SimpleDateFormat fileDateFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.compactTimestampMsFormat", "yyyyMMddHHmmssSS"));

    private HashMap properties = null;
    private EpimHelper epimHelper = null;
    private String emailBody = "";

    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");


    public Hashtable unlockPromotion(NameSpace nameSpace) throws BICException {
        epimHelper = EpimHelper.getInstance();
        Hashtable ht = new Hashtable();
        properties = retrieveWorkItemProperties(nameSpace);

        String promotionName = (String) properties.get("Promotion Name");
        String promotionJob = (String) properties.get("Promotion Job");
        String workItemId = (String) properties.get("sys.workitem.uid");
        Date promotionDate = new Date();
        String action = null;
        StringBuffer errors = new StringBuffer();
        String[] projectionList = epimHelper.allAttributesForRepository("Promotion Jobs");
        Hashtable promotionItem = epimHelper.getItemByKey("Promotion Jobs", "Promotion Job", promotionJob, projectionList);
        if (debugEnabled) {Debug.err.println(" promotionJob = " + promotionJob + " promotionName = " + promotionName + " promotionItem=" + promotionItem);}
        if (promotionItem != null) {
            String lockAction = ScheduledActivitiesHelper.getPropertyWithSubstitution(promotionItem, "Lock Action");
            if (lockAction != null && (lockAction.equals("Free") || lockAction.equals("Acquire and Free"))) {
                String lockName = ScheduledActivitiesHelper.getPropertyWithSubstitution(promotionItem, "Lock Name");
                if (lockName != null) {
                    WorkflowUtils workflowUtils = new WorkflowUtils();
                    Hashtable lockHt = new Hashtable();
                    lockHt = workflowUtils.freeLock(lockName, workItemId);
                } else {
                    Debug.err.println("promotionName = " + promotionName + "(" + promotionJob + ")  free lock not named.");
                }
            }

            String groupLockActions = ScheduledActivitiesHelper.getPropertyWithSubstitution(promotionItem, "Group Lock Action");
            String groupLockNames = ScheduledActivitiesHelper.getPropertyWithSubstitution(promotionItem, "Group Lock Name");
            if (groupLockActions != null && groupLockActions.trim().length() > 0 &&
                    groupLockNames != null && groupLockNames.trim().length() > 0
                    ) {
                // values are separated by commas
                String[] lockActions = groupLockActions.split(",");
                String[] lockNames = groupLockNames.split(",");
                for (int gl=0; gl<lockActions.length && gl<lockNames.length; gl++) {
                    String groupLockAction = lockActions[gl];
                    String groupLockName = lockNames[gl];
                    if (groupLockAction != null && (groupLockAction.equals("Free") || groupLockAction.equals("Attach and Free"))) {
                        groupLockName= ScheduledActivitiesHelper.substituteParameters(promotionItem, "Group Lock Name", groupLockName);
                        WorkflowUtils workflowUtils = new WorkflowUtils();
                        Hashtable lockHt = new Hashtable();
                        lockHt = workflowUtils.detachLock(groupLockName, "*");  // detach all values of that name
                        if (debugEnabled) {Debug.err.println("promotion=" + promotionName + "(" + promotionJob + ") unlockName=" + groupLockName + " workItemId=" + workItemId + " lockHt=" + lockHt);}
                        String lockStatus = (String) lockHt.get("action");
                        if (lockStatus != null && lockStatus.equals("FAIL")) {
                            throw new BICException("Unable to free lock: " + groupLockName + " for work item: " + workItemId);
                        }
                    } else {
                        Debug.err.println("promotionName = " + promotionName + "(" + promotionJob + ") free lock not named.");
                    }
                }

            }
        } else {
            throw new BICException("Failed to retrieve the promotion configuration.");
        }
        return ht;
    }

    public HashMap retrieveWorkItemProperties(NameSpace nameSpace) {
        String[] variables = nameSpace.getVariableNames();
        HashMap properties = new HashMap();

        for (int i = 0; i < variables.length; i++) {
            String value = null;
            try {
                value = (String) nameSpace.getVariable(variables[i]);
            } catch (UtilEvalError e) {
                e.printStackTrace();
            }
            properties.put(variables[i], value);
            properties.put(variables[i].replace('_', '.'), value);
        }

        return properties;
    }

    public String getProperty(String key) {
        return (String) properties.get(key.replace('.', '_'));
    }

    public String getProperty(String key, String defaultValue) {
        String value = (String) properties.get(key.replace('.', '_'));
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }


    public Hashtable waitForPromotion(NameSpace nameSpace) {
        epimHelper = EpimHelper.getInstance();
        Hashtable ht = new Hashtable();
        properties = retrieveWorkItemProperties(nameSpace);

        String promotionName = (String) properties.get("Promotion Name");
        String promotionJob = (String) properties.get("Promotion Job");
        String[] projectionList = epimHelper.allAttributesForRepository("Promotion Jobs");
        Hashtable promotionItem = epimHelper.getItemByKey("Promotion Jobs", "Promotion Job", promotionJob, projectionList);
        if (promotionItem == null) {
            promotionItem = new Hashtable();
        }

        StringBuffer promotionErrors = new StringBuffer();
        String jobIdStr = (String) properties.get("promotionJobId");
        String promotionStagingRepository = ScheduledActivitiesHelper.getPropertyWithSubstitution(promotionItem, "Promotion Staging Repository");
        String completionStats = null;
        PrintWriter report = new PrintWriter(System.out);

        long jobId = 0;
        try { jobId= Long.parseLong(jobIdStr); } catch(Exception pe) { Debug.err.println("promotionName="+promotionName+"("+promotionJob+") Failed to parse jobId="+jobIdStr);}


        if (jobId>0) {
            long elapsed = System.currentTimeMillis();
            String repositoryTimeoutStr = (String) promotionItem.get("Promotion Timeout (Minutes)");
            if (repositoryTimeoutStr==null || repositoryTimeoutStr.trim().length()==0) {
                            repositoryTimeoutStr="600";
            }
            long timeoutMillis = 30*60*1000L; // 30 minutes
            try { timeoutMillis = Long.parseLong(repositoryTimeoutStr) * 60L * 1000L; } catch(Exception pe)  { Debug.err.println("promotionName="+promotionName+"("+promotionJob+") Fialed to parse "+"Repository Timeout (Minutes)" + "=" + repositoryTimeoutStr);}
            if (debugEnabled) {Debug.err.println("promotionName="+promotionName+"("+promotionJob+")  Job initiated - waiting for completion");}
            HashMap results = new HashMap();
            StringBuffer errors1 = new StringBuffer();
            boolean completion = false;
            boolean promotionCompleted = false;
            String logFileName = null;
            String notes = null;
            long updateStatusTime = System.currentTimeMillis();
            String processedCount = null;
            String errorCount = null;
            String updateCount = null;
            while (!completion) {
                results = epimHelper.getJobStatus(jobId, errors1);
                String jobStatus = (String) results.get(EpimHelper.JOB_STATUS);
                if (jobStatus== null) jobStatus = "";
                if (debugEnabled) {Debug.err.println("promotionName="+promotionName+"("+promotionJob+") jobResults="+results);}
                processedCount = (String) results.get(EpimHelper.JOB_PROCESSING_COUNT);
                if (processedCount==null) {
                    processedCount = "0";
                }
                errorCount = (String) results.get(EpimHelper.JOB_NUM_ITEM_ERRORS);
                if (errorCount==null) {
                    errorCount = "0";
                }
                updateCount = (String) results.get(EpimHelper.JOB_NUM_ITEM_UPDATES);
                if (updateCount==null) {
                    updateCount = "0";
                }

                // update the status every 120 seconds.
                if (System.currentTimeMillis() - updateStatusTime > 120000) {
                    updatePromotionJobStatus(promotionJob, processedCount, errorCount, updateCount, null, null, null);
                    updateStatusTime = System.currentTimeMillis();
                }

                if (jobStatus.equals(EpimHelper.SYNC_IN_JOB_COMPLETED)) {
                    promotionCompleted = true;
                    completion = true;
                    System.out.println("completionStats=" + completionStats);
                } else if (jobStatus.equals(EpimHelper.SYNC_IN_JOB_ERROR)) {
                    promotionErrors.append("Promotion failed with an error.  Please check the ePIM Log Files");
                    promotionCompleted = true;
                    completion = true;
                } else if (jobStatus.equals(EpimHelper.SYNC_IN_JOB_ABORTED) || jobStatus.equals(EpimHelper.SYNC_IN_JOB_ABORT_ATTEMPT)) {
                    promotionErrors.append("Promotioned aborted by a user.");
                    promotionCompleted = false;
                    completion = true;
                } else {
                    if (System.currentTimeMillis() - elapsed > timeoutMillis) {
                        promotionErrors.append("Promotion did not complete in " + repositoryTimeoutStr + " minutes.");
                        promotionCompleted = false;
                        completion = true;
                    }
                    try {
                        Thread.sleep(10000);
                    } catch (Throwable te) {
                    }
                }
            }

            if (debugEnabled) {Debug.err.println("promotionName="+promotionName+"("+promotionJob+") promotionCompleted="+promotionCompleted);}
            if (promotionCompleted) {
                StringBuffer msgs = new StringBuffer();
                if (ScheduledActivitiesHelper.initiateSuccessDependentOptions(promotionItem, report, msgs)) {
                    String emailSubject = "Successful promotion " + promotionName + "(" + promotionJob + ")";
                    String emailBody = "The promotion " + promotionName + "(" + promotionJob + ") was processed successfully. ";
                    ht.put("email.subject", emailSubject);
                    ht.put("email.body", emailBody);

                } else {
                    promotionErrors.append("Failed to process dependent operations: " + msgs);
                    String emailSubject = "Failed promotion " + promotionName + "(" + promotionJob + ")";
                    String emailBody = "The promotion " + promotionName + "(" + promotionJob + ") was not processed successfully. \n" + promotionErrors;
                    ht.put("email.subject", emailSubject);
                    ht.put("email.body", emailBody);
                }
                updatePromotionJobStatus(promotionJob, processedCount, errorCount, updateCount, null, "Completed", promotionErrors.toString());

            } else {
                updatePromotionJobStatus(promotionJob, processedCount, errorCount, updateCount, null, "Error", promotionErrors.toString());

                StringBuffer msgs = new StringBuffer();
                if (!ScheduledActivitiesHelper.initiateErrorDependentOptions(promotionItem, report, msgs)) {
                    promotionErrors.append("Failed to process error dependent operations: " + msgs);
                }
            }
        } else {
            updatePromotionJobStatus(promotionJob, "0", "0", "0",null, "Error", "Epim Promotion Job not found");
        }

        return ht;
    }

    public void updateScheduleFields(String promotionName, Hashtable promotionItem) {
        HashMap update = new HashMap();
        update.put("Last Promotion Datetime", timestampFormat3.format(new Date()));
        String promoteNow = (String) promotionItem.get("Promote Now");
        if (promoteNow != null && promoteNow.equals("Yes")) {
            update.put("Promote Now", "No");
        } else {
            String promoteDateStr = (String) properties.get("Last Promotion Datetime");
            Date promotionDate = new Date();
            try {
                promotionDate = timestampFormat3.parse(promoteDateStr);
            } catch (Exception pe) {
                try {
                    promotionDate = timestampFormat.parse(promoteDateStr);
                } catch (Exception pe2) {
                    try {
                        promotionDate = timestampFormat2.parse(promoteDateStr);
                    } catch (Exception pe3) {
                        Debug.err.println("Failed to parse promoteDateStr=" + promoteDateStr);
                    }
                }
            }
            if (debugEnabled) {Debug.err.println("promoteDateStr=" + promoteDateStr + " promotionDate=" + promotionDate);}
            String nextPromotionDatetimeStr = (String) promotionItem.get("Next Promotion Datetime");
            Date nextPromotionDatetime = null;
            try {
                nextPromotionDatetime = timestampFormat3.parse(nextPromotionDatetimeStr);
            } catch (Exception pe) {
                try {
                    nextPromotionDatetime = timestampFormat.parse(nextPromotionDatetimeStr);
                } catch (Exception pe2) {
                    try {
                        nextPromotionDatetime = timestampFormat2.parse(nextPromotionDatetimeStr);
                    } catch (Exception pe3) {
                        Debug.err.println("Failed to parse next promotion date time=" + nextPromotionDatetimeStr);
                        nextPromotionDatetime = promotionDate;
                    }
                }
            }

            String activeTimesOnly = (String) promotionItem.get("Active Times Only");
            if (activeTimesOnly == null || activeTimesOnly.trim().length() == 0) {
                activeTimesOnly = "No";
            }

            String activeDaysOnly = (String) promotionItem.get("Active Days Only");
            if (activeDaysOnly == null || activeDaysOnly.trim().length() == 0) {
                activeDaysOnly = "No";
            }

            String activeStartTime = (String) promotionItem.get("Active Start Time");
            if (activeStartTime == null || activeStartTime.trim().length() == 0) {
                activeStartTime = "00:00:00";
            }

            String activeEndTime = (String) promotionItem.get("Active End Time");
            if (activeEndTime == null || activeEndTime.trim().length() == 0) {
                activeEndTime = "23:59:59";
            }

            if (debugEnabled) {Debug.err.println("nextPromotionDatetimeStr=" + nextPromotionDatetimeStr + " nextPromotionDatetime=" + nextPromotionDatetime);}
            nextPromotionDatetime = ScheduledActivitiesHelper.nextScheduledDatetime(nextPromotionDatetime, promotionItem, "Next Promotion Datetime", "Scheduled Promotion", update, activeTimesOnly, activeDaysOnly, activeStartTime, activeEndTime);

        }
        StringBuffer errors = new StringBuffer();
        if (debugEnabled) {Debug.err.println("Update promotion with: " + update);}
        if (!epimHelper.updateItemByKey("Promotions", "Promotion Name", promotionName, update, false, false, errors)) {
            Debug.err.println("Failed to update promotion record: " + errors);
        }

    }


    private void updatePromotionJobStatus(String jobNumber, String processedCount, String errorCount, String updatedCount, String lastPromotionDate, String status, String promotionErrors) {
        HashMap update = new HashMap();
        if (status != null) {
            update.put("Promotion Status", status);
        }
        update.put("Promote Now", "No");
        if (processedCount != null) {
            update.put("# Processed", processedCount);
        }
        if (errorCount != null) {
            update.put("# Errors", errorCount);
        }
        if (updatedCount != null) {
            update.put("# Updated", updatedCount);
        }
        if (lastPromotionDate != null) {
            update.put("Last Promotion Datetime", lastPromotionDate);
        }
        if (promotionErrors != null) {
            update.put("Promotion Errors", promotionErrors);
        }

        if (update.size() > 0) {
            StringBuffer errors = new StringBuffer();
            if (!epimHelper.updateItemByKey("Promotion Jobs", "Promotion Job", jobNumber, update, false, false, errors)) {
                Debug.err.println("Failed to update promotion record for jobNumber=" + jobNumber + ": " + errors);
            }
        }
    }

    // Delete the temporary promotion saved sets for the given repository
    public void deleteOldPromotionSavedSets(String repositoryName) {
        epimHelper = EpimHelper.getInstance();
        Hashtable ht = new Hashtable();
        SavedSet[] savedSetList = epimHelper.getSavedSetList(repositoryName);
        if (savedSetList!=null) {
            for (int i=0; i<savedSetList.length; i++) {
                if (savedSetList[i].getName().startsWith("repoPromoteStagingSavedSetName_TEMP_")) {
                   if (debugEnabled) {Debug.err.println("Attempt to delete saved set: "+savedSetList[i].getName()+" for repository: "+repositoryName);}
                   if (epimHelper.deleteSavedSet(repositoryName,savedSetList[i].getName())) {
                       if (debugEnabled) {Debug.err.println("Saved set: "+savedSetList[i].getName()+" deleted.");}
                   } else {
                       if (debugEnabled) {Debug.err.println("Failed to delete Saved set: "+savedSetList[i].getName());}
                   }
                }
            }
        }
    }




    public Hashtable createReport(NameSpace nameSpace, String reportDirectoryName, String reportName) throws BICException {
        if (debugEnabled) {Debug.err.println("Start.");}
        Hashtable ht = new Hashtable();
        properties = retrieveWorkItemProperties(nameSpace);
        String uniqueId = getProperty("sys.workitem.uid");
        if (uniqueId==null) {
            Debug.err.println("Work Item ID not found.  Using current time instead.");
            uniqueId = "" + System.currentTimeMillis();
        }
        String savedSetId='_'+uniqueId+'_';
        ht.put("savedSetId", savedSetId);
        String workingDirectoryName = reportDirectoryName+"/"+uniqueId;
        File workingDirectory = new File(workingDirectoryName);
        String actualReportName = reportName;
        if (workingDirectory.mkdir()) {
            // all done
        } else {
            workingDirectoryName = reportDirectoryName;
        }

        actualReportName += "_" + fileDateFormat.format(new Date()) + ".txt";

        ht.put("reportDirectoryName", reportDirectoryName);
        ht.put("reportFileName", actualReportName);
        ht.put("reportWorkingDirectoryName", workingDirectoryName);
        return ht;
    }

    public Hashtable testView(NameSpace nameSpace, String repositoryName)  throws BICException {
        if (debugEnabled) {Debug.err.println("Start.");}
        Hashtable ht = new Hashtable();
        EpimHelper epimHelper=EpimHelper.getInstance();

        Debug.err.println("Repository "+repositoryName+" = "+epimHelper.viewNameForRepository(repositoryName));
        return ht;
    }
}
