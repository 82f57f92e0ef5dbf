/*
 * Reads a scheduled import job's lock settings from the repository and, for one work item,
 * acquires a named lock, attaches a group lock, or both, then reports the outcome through output
 * parameters used for routing. processWorkItem first resolves the timeout in minutes and the retry
 * interval in milliseconds from its inputs, with fallbacks. It then looks up the import job by key
 * and runs each lock step only when the job's matching action setting asks for it. Every failure
 * appends to the shared errors buffer and clears noError, and both steps write the same
 * lockStatus, so the group step's result replaces the lock step's.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.ScheduledActivitiesHelper;
import com.mitevan.services.util.WorkflowUtils;
import com.mitevan.util.Debug;

import java.util.HashMap;
import java.util.Hashtable;

public class LockImportData extends BaseCalloutBic implements CustomCalloutBic {

    private static final String IMPORT_JOB = "importJob";
    private static final String TIMEOUT_PERIOD_SQL = "lockTimeoutPeriodSQL";
    private static final String LOCK_RETRY_INTERVAL = "lockRetryInterval";
    /**
     * Offered choices for the retry interval, read as milliseconds once parsed in processWorkItem.
     */
    private static final String[] LOCK_RETRY_INTERVAL_OPTIONS = {"500", "800", "1000", "1500", "2000", "5000"};
    private static final String LOCK_NAME = "lockName";
    private static final String CHANNEL_LOCK_IMPORT_DATA = "Lock Import Data BIC";
    private static final String LOCK_ACTION_STATUS = "lockActionStatus";
    private static final String ERROR_MESSAGES = "lockActionErrMsg";


    /**
     * Description of the BIC.
     */

    public String getDescription() {
        return "Acquires a lock for a Scheduled Import based on the lock settings in that Import.  A separate BIC was created to isolate the lock requests from the maximum threads used by some of the activities after the lock (Universal Java BIC activities) to avoid deadlocks.  If the lock action is overwhelmed with a large number of work items, the newest work items will be blocked from acquiring  lock but the work items that acquire a lock will still be able to process.";
    }

    /**
     * Identifies and adds all input properties that the BIC consumes.
     */
    public void setInputParameters() {
        addInputParameter(IMPORT_JOB, "Import Job Number", null, null, null, true, 1, null);
        // Optional; its value becomes maxLockMinutes in processWorkItem.
        addInputParameter(TIMEOUT_PERIOD_SQL, "If in wait for lock mode and timeout period expires for sql query, force the lock", null, null, null, false, 1, null);
        addInputParameter(LOCK_RETRY_INTERVAL, "specify the retry interval if in wait for lock mode and the action acquireLock failed", LOCK_RETRY_INTERVAL_OPTIONS, null, null, false, 1, null);
        addInputParameter("workItemId","ID of the work item to be locked",null,null,null,true,1,null);
    }


    /**
     * Identifies and adds all output parameters that will be set by the BIC.
     */
    @Override
    public void setOutputParameters() {
        addOutputParameter(LOCK_NAME, "Name of the lock (if successfully acquired)");
        addOutputParameter(LOCK_ACTION_STATUS, "Results of lockAction (SUCCESS or FAIL)");
        addOutputParameter(ERROR_MESSAGES, "Detailed error message if lockAction is FAIL");
    }


    /**
     * This is the method that gets executed for a given work item.
     *
     * @param work - Enable Activity Work object passed to the BIC
     * @param inputProperties - Hashmap of BIC input properties.
     * @param outputParameters - Hashmap of BIC output parameters.
     * @param errors - Error string passed out of the BIC.
     * @return - boolean. true means no error.
     */
    @Override
    public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors) {

        logDebug(CHANNEL_LOCK_IMPORT_DATA, "Inside processWorkItem.");

        String importJob = getParameter(inputProperties, IMPORT_JOB, null);

        String timeoutPeriod = getParameter(inputProperties, TIMEOUT_PERIOD_SQL, null);

        String workItemId = getParameter(inputProperties, "workItemId", null);
        EpimHelper epimHelper = EpimHelper.getInstance();
        // A missing or empty timeout falls back to the maxLockMinutes service property, which
        // itself defaults to "60".
        if (timeoutPeriod == null || timeoutPeriod.equals("")) {
            timeoutPeriod = ServicesProperties.getInstance().getConfig("maxLockMinutes", "60");
        }

        // If the text does not parse, for example "abc", this 60 stays and only a log line is
        // written, so a bad timeout never fails the work item.
        long maxLockMinutes = 60;
        try {
            maxLockMinutes = Long.parseLong(timeoutPeriod);
        } catch (Exception e) {

            Debug.err.println("Failed to parse lockTimeoutPeriodSQL = " + timeoutPeriod);

        }

        String lockRetryIntervalStr = getParameter(inputProperties, LOCK_RETRY_INTERVAL, null);
        // A missing or empty interval becomes 1000 ms. A value that does not parse also falls back
        // to 1000 below.
        if (lockRetryIntervalStr == null || lockRetryIntervalStr.equals("")) {
            lockRetryIntervalStr = "1000";
        }

        long lockRetryIntervalMilis = 1000;
        try {
            lockRetryIntervalMilis = Long.parseLong(lockRetryIntervalStr);
        } catch (Exception e) {
            lockRetryIntervalMilis = 1000;
            Debug.err.println("Failed to parse lockRetryInterval=" + lockRetryIntervalStr);
        }

        // Shared by the acquire and attach steps below.
        Hashtable<String, String> ret = null;
        String lockName = null;
        String lockStatus = null;
        boolean noError = true;

        /**
         * Look up the import job to determine its lock settings.
         */
        String[] projectionList = epimHelper.allAttributesForRepository("Scheduled Import Jobs");
        // A null result is treated as a missing job and fails the work item.
        Hashtable<String, String> importItem = epimHelper.getItemByKey("Scheduled Import Jobs", "Import Job", importJob, projectionList);

        logDebug(CHANNEL_LOCK_IMPORT_DATA, " importJob = " + importJob + " importItem=" + importItem);
        if (importItem != null) {

            String lockAction = importItem.get("Lock Action");
            // Any other Lock Action value, or none, skips acquiring, and lockName then stays null
            // in the outputs.
            if (lockAction != null && (lockAction.equals("Acquire") || lockAction.equals("Acquire and Free"))) {

                lockName = importItem.get("Lock Name");
                if (lockName != null) {
                    // substitute parameters in the lock name from the import job
                    lockName = ScheduledActivitiesHelper.substituteParameters(importItem, "Lock Name", lockName);
                    try {
                        // The timeout and retry interval resolved above are passed on here.
                        ret = WorkflowUtils.doAcquireLock(lockName, true, maxLockMinutes, lockRetryIntervalMilis, workItemId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        errors.append(" ").append("Failed lockAction: " + lockAction + ". Error: " + ex.getMessage());
                        noError = false;
                    }
                    logDebug(CHANNEL_LOCK_IMPORT_DATA, "lockName=" + lockName + " workItemId=" + workItemId + " ret=" + ret);
                    // When the call threw, ret is still null, so a second "Failed to acquire"
                    // message follows the exception text.
                    lockStatus = ret != null ? ret.get("action") : null;
                    if (lockStatus == null || (!lockStatus.equals("SUCCESS"))) {
                        errors.append("Failed to acquire lock named: " + lockName);
                        noError = false;
                    }

                } else {
                    errors.append("Lock required but not named");
                    noError = false;
                }
            }

            // The group step runs whatever the outcome of the acquire step, even after it failed.
            String grouplockAction = importItem.get("Group Lock Action");
            if (grouplockAction != null && (grouplockAction.equals("Attach") || grouplockAction.equals("Attach and Free"))) {

                String groupLockName = importItem.get("Group Lock Name");
                if (groupLockName != null) {

                    // substitute parameters in the group lock name from the import job
                    groupLockName = ScheduledActivitiesHelper.substituteParameters(importItem, "Group Lock Name", groupLockName);
                    WorkflowUtils wfUtils = new WorkflowUtils();
                    // Cleared so a result left over from the acquire step cannot be read as the
                    // attach result.
                    ret = null;
                    try {
                        ret = wfUtils.doAttachLock(groupLockName, true, maxLockMinutes, lockRetryIntervalMilis, workItemId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        errors.append(" ").append("Failed lockAction: " + lockAction + ". Error: " + ex.getMessage());
                        noError = false;
                    }
                    logDebug(CHANNEL_LOCK_IMPORT_DATA, "groupLockName=" + groupLockName + " workItemId=" + workItemId + " ret=" + ret);
                    lockStatus = ret != null ? ret.get("action") : null;
                    if (lockStatus == null || (!lockStatus.equals("SUCCESS"))) {
                        errors.append("Failed to attach lock named: " + groupLockName);
                        noError = false;
                    }
                } else {
                    errors.append("Lock required but not named");
                    noError = false;
                }

            }

        } else {
            errors.append("Failed to retrieve the import job.");
            noError = false;
        }

        /**
         * Use output parameters to handle routing logic and view errors.
         */
        outputParameters.put("lockName", lockName);
        outputParameters.put("lockActionErrMsg", errors.toString());
        // When the job is found but neither action is set, lockStatus is still null and noError
        // true, so the status becomes FAIL while the method returns true.
        if (lockStatus == null || !noError) {
            lockStatus = "FAIL";
        }
        outputParameters.put("lockActionStatus", lockStatus);
        return noError;
    }

}
