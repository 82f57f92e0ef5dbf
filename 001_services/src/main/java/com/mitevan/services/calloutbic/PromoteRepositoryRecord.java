/*
 * Promotes staging records through a named promotion configuration and waits for the resulting job
 * to end. processWorkItem takes the records from a saved set name, otherwise from comma-separated
 * IDs placed in a temporary saved set, otherwise from a saved set ID. It maps the validation mode
 * to a PromotionHelper level, launches the job, and polls its status every ten seconds until it
 * completes, fails, aborts or runs past the timeout. promote tracks setup and launch problems,
 * which go into errors, while promotionStatus and errorMessage hold the job's own outcome;
 * isPromoted is "true" only when both succeed.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.epim.webservice.PromotionHelper;
import com.mitevan.services.util.EpimHelper;

import java.util.HashMap;

public class PromoteRepositoryRecord extends BaseCalloutBic {
    private static final String PARM_IS_PROMOTED = "isPromoted";
    private static final String PARM_VALIDATION_MODE = "validationMode";
    private static final String PROMOTION_CONFIGURATION = "promotionConfiguration";
    private static final String PROMOTION_TIMEOUT = "promotionTimeout";

    private static final String OPTION_ALL = "All";
    private static final String OPTION_WARNING = "Warning";
    private static final String OPTION_VALID = "Valid";
    /**
     * Shown as the choices for the validation mode input, with Valid as its default.
     */
    private static final String[] OPTION_VALIDATION_MODES = {OPTION_ALL,OPTION_WARNING,OPTION_VALID};

    public String getDescription() {
        return "Promotes a single record or a collection of records in a Saved Set from Staging to Production.  Records are validated and promoted based on the designated validation mode.  ";
    }

    public void setInputParameters() {
        addInputParameter("ID", "Internal ID of record to be promoted", null, null, null, false, 1, null);
        addInputParameter("savedSetId", "ID of saved set containing the records to be promoted", null, null, null, false, 1, null);
        addInputParameter("savedSetName", "Name of saved set containing the records to be promoted", null, null, null, false, 1, null);
        addInputParameter(PROMOTION_CONFIGURATION, "Name of the promotion configuration to be used for the promotion", null, null, null, true, 1, null);
        addInputParameter("repositoryName", "Name of the staging repository", null, null, null, true, 1, null);
        addInputParameter(PARM_VALIDATION_MODE, "Validation mode for promotion: All - promote all records (don't validate), Valid - validate and promote only records with no errors, Warning - validate and promote only records with no errors or warnings only.", OPTION_VALIDATION_MODES, null, OPTION_VALID, true, 1, null);
        addInputParameter(PROMOTION_TIMEOUT, "Specifies the number of minutes the job will wait before declaring the promotion a failure.", null, null, "60", true, 1, null);
    }

    @Override
    public void setOutputParameters() {
        addOutputParameter(PARM_IS_PROMOTED, "Promotion operation was successful if true");
        addOutputParameter("errorMsg", "Details of the failure if the promotion was not successufl");
    }


    @Override
    public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors) {
        boolean promote = true;
        String promotionStatus = "true";
        String errorMessage = "";
        // "0" means no ID was given; the same applies to savedSetId.
        String id = getParameter(inputProperties,"ID","0");
        String savedSetId = getParameter(inputProperties,"savedSetId","0");
        String savedSetName = getParameter(inputProperties,"savedSetName",null);
        String promotionConfiguration = getParameter(inputProperties,PROMOTION_CONFIGURATION,null);
        String repositoryName = getParameter(inputProperties,"repositoryName",null);
        String validationMode = getParameter(inputProperties,PARM_VALIDATION_MODE,OPTION_VALID);
        String promotionTimeout = getParameter(inputProperties,PROMOTION_TIMEOUT,"60");

        try {
            EpimHelper epimHelper = EpimHelper.getInstance();
            // Valid, and any mode not matched below, uses the no-errors level.
            int promotionLevel = PromotionHelper.PROMOTE_ONLY_VALIDATED_NO_ERROR;
            if (validationMode.equals(OPTION_WARNING)) {
                promotionLevel = PromotionHelper.PROMOTE_ONLY_VALIDATED_NO_ERROR_OR_WARNING;
            } else if (validationMode.equals(OPTION_ALL)) {
                promotionLevel = PromotionHelper.PROMOTE_ALL;
            }
            // The default of 60 minutes gives 3,600,000 ms; an input of "90" gives 5,400,000 ms.
            long promotionTimeoutMillis = 60*60*1000;
            try {
            	promotionTimeoutMillis = Long.parseLong(promotionTimeout)*60*1000;
            } catch (Exception e) {
            	errors.append("Failed to parse promotionTimeout = " + promotionTimeout + ": " + e.getMessage() + ";  ");
            	// A bad timeout stops the launch, but saved set selection below still runs.
            	promote = false;
            }
            boolean removeSavedSet = false;
            // A saved set name, when given, takes priority over both ID and savedSetId.
            if (savedSetName == null || savedSetName.trim().length() == 0) {
                if (!id.equals("0")) {
                    // build a temporary saved set from the given IDs
                    savedSetName = "PromoteRepositoryRecordBIC_" + System.currentTimeMillis();
                    removeSavedSet = true;
                    if (epimHelper.createSavedSet(repositoryName, savedSetName, true)) {
                    	// For example "101,abc" gives itemIds {101, 0}, records an error for index
                    	// 1, and blocks the promotion.
                    	String[] ids = id.split(",");
                    	if (ids != null) {
                    		long[] itemIds = new long[ids.length];
                    		for (int i=0;i<ids.length;i++) {
                    			itemIds[i] = 0;
                    			try {
                    				itemIds[i] = Long.parseLong(ids[i]);
                    			} catch (Exception e) {
                    				errors.append("Failed to parse id[" + i + "]=" + ids[i] + ": " + e.getMessage() + ";  ");
                    				promote = false;
                    			}
                    		}
                    		if (promote) {
		                        if (!epimHelper.addItemsToSavedSet(repositoryName, savedSetName, itemIds)) {
		                            errors.append("Failed to add IDs=" + id + " to saved set named: " + savedSetName + ";  ");
		                            promote = false;
		                        }
                    		}
                    	} else {
                    		errors.append("Failed to parse IDs;  ");
                    		promote =  false;
                    	}
                    }
                } else if (!savedSetId.equals("0")) {
                    // Turns the saved set ID into the name the promotion call needs; null means
                    // the ID is unknown.
                    savedSetName = epimHelper.getSavedSetNameForId(repositoryName, savedSetId);
                    if (savedSetName == null) {
                        errors.append("Invalid savedSetId: " + savedSetId + ";  ");
                        promote = false;
                    }
                } else {
                    errors.append("No savedSetName, savedSetId, or ID specified;  ");
                    promote = false;
                }
            }

            // Runs only when setup succeeded and a non-blank name was resolved.
            if (promote && savedSetName != null && savedSetName.trim().length() > 0) {

                logDebug("Callout BIC", "promotionConfiguration=" + promotionConfiguration + " staging=" + repositoryName + " savedSetName=" + savedSetName + " level=" + promotionLevel);
                StringBuffer jobErrors = new StringBuffer();
                // A positive value is the launched job's ID. Launch problems are gathered in
                // jobErrors.
                long promotionJobId = epimHelper.promoteRepositoryBySavedSet(promotionConfiguration, repositoryName, savedSetName, promotionLevel, jobErrors);
                String itemsProcessed = null;
                String itemErrors =  null;
                if (promotionJobId > 0) {
                    boolean waitForJob = true;
                    // Despite its name, this holds the start time; the elapsed time is worked out
                    // against it on each poll.
                    long elapsed = System.currentTimeMillis();
                    while (waitForJob) {
                        HashMap jobResults = epimHelper.getJobStatus(promotionJobId, jobErrors);

                        logDebug("Callout BIC", "jobResults=" + jobResults);
                        String jobStatus = "";
                        if (jobResults != null) {
                            jobStatus = (String) jobResults.get(EpimHelper.JOB_STATUS);
                            if (jobStatus == null) {
                                jobStatus = "";
                            }
                            itemsProcessed = (String) jobResults.get(EpimHelper.JOB_TOTAL_ITEMS);
                            itemErrors = (String) jobResults.get(EpimHelper.JOB_NUM_ERRORS);
                            logDebug("Callout BIC", "itemsProcessed=" + itemsProcessed + "  itemErrors=" + itemErrors);
                        }

                        // Codes follow the inline notes. Any other value, including the empty
                        // string used when no result came back, means the job is still running.
                        if (jobStatus.equals("2")) {  // completed with success
                            waitForJob = false;
                        } else if (jobStatus.equals("3")) {  // failed
                            promotionStatus = "false";
                            errorMessage = "Promotion job failed with an error.";
                            waitForJob = false;
                        } else if (jobStatus.equals("4") || jobStatus.equals("5")) { // aborted
                            promotionStatus = "false";
                            errorMessage = "Promotion job was aborted.";
                            waitForJob = false;
                        } else {
                            // The timeout is checked before each ten-second pause, so the real
                            // wait can run past the limit by about one pause plus the poll time.
                            if (System.currentTimeMillis()-elapsed > promotionTimeoutMillis) {
                                promotionStatus = "false";
                                errorMessage = "Promotion job timed out.";
                                waitForJob = false;
                            }
                            try {
                                // An interruption during the pause is swallowed and polling
                                // carries on.
                                Thread.sleep(10000);
                            } catch (Throwable e) {
                            }
                        }
                    }

                } else {
                    errors.append("Failed to launch promotion job: for promotionConfiguration=" + promotionConfiguration + " staging=" + repositoryName + " savedSetName=" + savedSetName + " level=" + promotionLevel + ": " + jobErrors);
                    promote = false;
                }

                // The temporary set is deleted only after a launch attempt; a failed delete is
                // only logged.
                if (removeSavedSet) {
                    if (epimHelper.deleteSavedSet(repositoryName, savedSetName)) {
                        logDebug("Callout BIC", "Saved set " + savedSetName + " removed.");
                    } else {
                        logError("Failed to remove saved set " + savedSetName);;
                    }

                }
            }

            // "true" only when setup and launch succeeded and the job reported completion.
            outputParameters.put("isPromoted", promote ? promotionStatus : "false");
            // Carries only job-outcome messages; setup and launch errors go to the errors buffer
            // instead.
            outputParameters.put("errorMsg", errorMessage);
        } catch (Exception e) {
            logError("Unexpected error: " + e.getMessage());
            errors.append("Unexpected error: " + e.getMessage());
            e.printStackTrace();
            promote = false;
        }

        // Reflects setup and launch only: a job that failed, aborted or timed out still returns
        // true, with isPromoted set to "false".
        return promote;
    }
}
