/*
 * Acquires the locks that a Scheduled Export Jobs item asks for before later workflow steps run.
 * The export item is read by its job number. A plain lock is acquired when Lock Action is
 * "Acquire" or "Acquire and Free", and a group lock is attached when Group Lock Action is "Attach"
 * or "Attach and Free". Both steps wait for their lock, using a time limit in minutes and a retry
 * interval taken from the inputs or from defaults. The status from the last step run, any error
 * text and the lock name are written to the outputs, and the return value reports whether every
 * step succeeded.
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

/**
 *
 * Objective for this BIC
 *
 * Acquire the lock for a Scheduled Export in a separate BIC, so that the lock requests are isolated from the
 * maximum threads used by some of the activities after the lock, avoiding deadlocks.
 *
 */
public class LockExportData extends BaseCalloutBic implements CustomCalloutBic
{
  // callout inputs
  private static final String  EXPORT_JOB               = "exportJob";

  /**
   * The value is parsed as a whole number and passed as the lock time limit to both the acquire
   * and the attach calls.
   */
  private static final String  TIMEOUT_PERIOD_SQL       = "lockTimeoutPeriodSQL";

  private static final String  LOCK_RETRY_INTERVAL      = "lockRetryInterval";
  /**
   * Retry intervals offered for selection, in milliseconds; a blank value falls back to 1000.
   */
  private static final String[]  LOCK_RETRY_INTERVAL_OPTIONS = {"500","800","1000","1500","2000","5000"};

  /**
   * Output key only; it carries the plain lock name, not the group lock name.
   */
  private static final String  LOCK_NAME                = "lockName";


  private static final String  CHANNEL_LOCK_EXPORT_DATA = "Lock Export Data BIC";

    // callout outputs
  private static final String LOCK_ACTION_STATUS        = "lockActionStatus";
  /**
   * Receives the whole errors buffer, including any text the caller had already put in it.
   */
  private static final String ERROR_MESSAGES            = "lockActionErrMsg";


  /**
   * Get the description of this custom callout BIC.
  *
   * @return the description of this callout BIC
  */
  public String getDescription()
  {
    return("Acquires a lock for a Scheduled Export based on the lock settings in that Export.  A separate BIC was created to isolate the lock requests from the maximum threads used" +
    " by some of the activities after the lock (Universal Java BIC activities) to avoid deadlocks.  " +
    "" +
    "If the lock action is overwhelmed with a large number of work items, The newest work items will be blocked from acquiring  lock but the " +
    "work items that acquire a lock will still be able to process.");
  }

  /**
   * Define the input parameters to this custom callout BIC.
   */
  public void setInputParameters()
  {
    addInputParameter(EXPORT_JOB,
                      "Export Job Number",
                      null,    // options - String[]
                      null,    // code set - String
                      null,    // default value - String
                      true,   // required - boolean
                      1,
                      null);
    addInputParameter(TIMEOUT_PERIOD_SQL,
                      "If in wait for lock mode and timeout period expires for sql query, force the lock",
                      null,    // options - String[]
                      null,    // code set - String
                      null,    // default value - String
                      false,   // required - boolean
                      1,
                      null);
    addInputParameter(LOCK_RETRY_INTERVAL,
                      "specify the retry interval if in wait for lock mode and the action acquireLock failed",
                      LOCK_RETRY_INTERVAL_OPTIONS,    // options - String[]
                      null,    // code set - String
                      null,    // default value - String
                      false,   // required - boolean
                      1,
                      null);
    addInputParameter("workItemId",
                      "ID of the work item to be locked",
                      null,    // options - String[]
                      null,    // code set - String
                      null,    // default value - String
                      true,   // required - boolean
                      1,
                      null);
  }

  /**
   * Define the output parameters from this custom callout BIC.
   */
  public void setOutputParameters()
  {
    addOutputParameter(LOCK_NAME, "Name of the lock (if successfully acquired)");
    addOutputParameter(LOCK_ACTION_STATUS, "Results of lockAction (SUCCESS or FAIL)");
    addOutputParameter(ERROR_MESSAGES,"Detailed error message if lockAction is FAIL");
  }

  /**
   * Implement the BIC logic for this callout point.
   */
  public boolean processWorkItem(Work work,
                                  HashMap<String, String> inputProperties,
                                  HashMap<String, String> outputParameters,
                                  StringBuffer errors)
  {
    logDebug(CHANNEL_LOCK_EXPORT_DATA, "Inside processWorkItem.");
    String exportJob        = getParameter(inputProperties, EXPORT_JOB, null);
    String timeoutPeriod = getParameter(inputProperties, TIMEOUT_PERIOD_SQL, null);
    String workItemId       = getParameter(inputProperties, "workItemId", null);
    EpimHelper epimHelper = EpimHelper.getInstance();



    //  Fall back to the configured maximum lock minutes

    if( timeoutPeriod == null || timeoutPeriod.equals("") ) {
      // A blank input falls back to the configured maxLockMinutes, which itself defaults to "60".
      timeoutPeriod = ServicesProperties.getInstance().getConfig("maxLockMinutes", "60");
    }

    long   maxLockMinutes = 60;

    try {
      // For example, "90" gives 90 minutes. A value such as "1h" fails to parse, so the limit
      // stays at 60 and only a log line records the failure.
      maxLockMinutes = Long.parseLong(timeoutPeriod);
    }
    catch( Exception e) {
      Debug.err.println("Failed to parse lockTimeoutPeriodSQL = " + timeoutPeriod);
    }

    //  This parameter represents the interval that the BIC retries to acquire lock.

    String lockRetryIntervalStr = getParameter(inputProperties, LOCK_RETRY_INTERVAL, null);

    if( lockRetryIntervalStr == null || lockRetryIntervalStr.equals("") ) {
      lockRetryIntervalStr = "1000";  //  default to one second
    }

    long   lockRetryIntervalMilis  = 1000;

    try {
      lockRetryIntervalMilis  = Long.parseLong(lockRetryIntervalStr);
    }
    catch( Exception e) {
      // An unparsable interval such as "1s" is reset to 1000 ms.
      lockRetryIntervalMilis  = 1000;
      Debug.err.println("Failed to parse lockRetryInterval=" + lockRetryIntervalStr);
    }



    // ret and lockStatus are shared by both lock steps. The group step overwrites them, so the
    // final status comes from the last step attempted, while noError keeps a failure from either
    // step.
    Hashtable ret = null;
    String lockName = null;
    String lockStatus   = null;
    boolean noError         = true;

    // All attributes are fetched so that the lock actions, the lock names and any values used in
    // name substitution are present in the item.
    String[] projectionList = epimHelper.allAttributesForRepository("Scheduled Export Jobs");
    Hashtable exportItem = epimHelper.getItemByKey("Scheduled Export Jobs", "Export Job", exportJob, projectionList);



    logDebug(CHANNEL_LOCK_EXPORT_DATA, " exportJob = " + exportJob + " exportItem=" + exportItem);
    // A null item means the job number matched nothing, so no lock is attempted and the result is
    // a failure.
    if (exportItem != null) {
        //  acquire lock

        String lockAction = (String)exportItem.get("Lock Action");
        // Any other value, including null, skips the plain lock and goes straight to the group
        // lock check.
        if( lockAction != null && (lockAction.equals("Acquire") || lockAction.equals("Acquire and Free")) ) {
          lockName = (String)exportItem.get("Lock Name");;
          if (lockName != null) {
            lockName = ScheduledActivitiesHelper.substituteParameters(exportItem,"Lock Name",lockName);


            try {
              // This call is static and in wait mode. If it throws, ret stays null, so the status
              // check below also adds a "Failed to acquire" message.
              ret = WorkflowUtils.doAcquireLock(lockName, true, maxLockMinutes, lockRetryIntervalMilis, workItemId);

            } catch (Exception ex) {
              ex.printStackTrace();
              errors.append(" ");
              errors.append("Failed lockAction: " + lockAction + ". Error: " + ex.getMessage());
              noError = false;
            }

            logDebug(CHANNEL_LOCK_EXPORT_DATA, "lockName=" +lockName +" workItemId=" +workItemId +" ret=" +ret);

            lockStatus = ret != null ? (String)ret.get("action") : null;

            if( lockStatus == null || !lockStatus.equals("SUCCESS") ) {
              errors.append("Failed to acquire lock named: " + lockName);
              noError = false;
            }

          }
          else {
            errors.append("Lock required but not named");
            noError = false;
          }
        }

        String grouplockAction = (String)exportItem.get("Group Lock Action");
        // This check does not depend on the plain lock step, so both locks can be taken for the
        // same item, even after the plain lock has failed.
        if( grouplockAction != null && (grouplockAction.equals("Attach") || grouplockAction.equals("Attach and Free")) ) {
          String groupLockName = (String)exportItem.get("Group Lock Name");;
          if (groupLockName != null) {
            groupLockName = ScheduledActivitiesHelper.substituteParameters(exportItem,"Group Lock Name",groupLockName);


            try {
              WorkflowUtils workflowUtils = new WorkflowUtils();
              // Unlike the acquire call, attaching goes through a new WorkflowUtils instance.
              ret = workflowUtils.doAttachLock(groupLockName, true, maxLockMinutes, lockRetryIntervalMilis, workItemId);

            } catch (Exception ex) {
              ex.printStackTrace();
              errors.append(" ");
              errors.append("Failed lockAction: " + grouplockAction + ". Error: " + ex.getMessage());
              noError = false;
            }

            logDebug(CHANNEL_LOCK_EXPORT_DATA, "groupLockName=" +groupLockName +" workItemId=" +workItemId +" ret=" +ret);

            // If doAttachLock throws after a plain lock was acquired, ret still holds the acquire
            // result, so the status read here is that earlier one.
            lockStatus = ret != null ? (String)ret.get("action") : null;

            if( lockStatus == null || !lockStatus.equals("SUCCESS") ) {
              errors.append("Failed to attach lock named: " + groupLockName);
              noError = false;
            }

          }
          else {
            errors.append("Lock required but not named");
            noError = false;
          }
        }

    }
    else{ //  can't retrieve export job
      errors.append("Failed to retrieve the export job.");
      noError = false;
    }

    // Set as soon as a plain lock name is found, even if acquiring it then fails; it stays null
    // when no plain lock is asked for.
    outputParameters.put(LOCK_NAME, lockName);
    outputParameters.put(ERROR_MESSAGES, errors.toString());

    // When the export asks for neither kind of lock, lockStatus stays null, so the status reads
    // FAIL while noError, and the return value, remain true.
    if( lockStatus == null || !noError ) {
      lockStatus = "FAIL";
    }

    outputParameters.put(LOCK_ACTION_STATUS, lockStatus);

    // Returns false if any lookup or lock step failed.
    return(noError);
  }


}
