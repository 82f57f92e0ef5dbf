package com.mitevan.services.util;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.util.Debug;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ProcessPromotion {
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    protected static final SimpleDateFormat timestampFormat = new SimpleDateFormat
		(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));

    private EpimHelper epimHelper = null;

    private static boolean debugEnabled =
	servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

    protected boolean updateRepository(String repositoryName, String savedSetName, HashMap update, PrintWriter report, String jobNumber) {
	StringBuffer errors = new StringBuffer();
	boolean updated = true;
	long jobId = 0;

	ImportData importData = new ImportData();
	long errorCount = 0;
	long updateCount = 0;
	String jobErrors = "";
	long updateStatusTime = System.currentTimeMillis();

	if (debugEnabled) {
	    Debug.err.println("Updating " + repositoryName + " savedSet=" + savedSetName + " with: " + update);
	}
	jobId = epimHelper.updateItemsBySavedSet(repositoryName, update, savedSetName,
							    null, false);
	if (debugEnabled) {
	    Debug.err.println("jobId="+jobId);
	}
	if (jobId > 0) {
	    long elapsed = System.currentTimeMillis();
	    String repositoryTimeoutStr = servicesProperties.getConfig("packagePromotion.validationTimeout", "60");
	    long timeoutMillis = 30 * 60 * 1000;

	    try {
		timeoutMillis = Long.parseLong(repositoryTimeoutStr)*60*1000;
	    } catch (Exception e) {
		Debug.err.println("Failed to parse property packagePromotion.validationTimeout="+repositoryTimeoutStr);
	    }

	    if (debugEnabled) {
	      Debug.err.println("Job initiated - waiting for completion");
	    }
	    HashMap jobResults = new HashMap();
	    errors = new StringBuffer();
	    boolean waitForJob = true;
	    String numRecords = null;
	    String numUpdates = null;
	    while (waitForJob) {
		jobResults = epimHelper.getJobStatus(jobId, errors);
		if (debugEnabled) {
		  Debug.err.println("Update all jobResults="+jobResults);
		}
		numUpdates = (String) jobResults.get(EpimHelper.JOB_PROCESSING_COUNT);
		numRecords = (String) jobResults.get(EpimHelper.JOB_TOTAL_ITEMS);
		String statusSubstr = (String) jobResults.get(EpimHelper.JOB_STATUS);
		if (statusSubstr == null) {
		    statusSubstr = "";
		}
		if (statusSubstr.equals(EpimHelper.UPDATE_ALL_JOB_COMPLETED)) {   // Completed
		    updated = true;
		    waitForJob = false;
		    report.println("\t\t\tUpdate Saved Set job completed successfully.");
		} else if (statusSubstr.equals(EpimHelper.UPDATE_ALL_JOB_ERROR)) {  // Failed
		    updated = false;
		    waitForJob = false;
		    report.println("\t\t\tUpdate Saved Set failed with an error: "+statusSubstr);
		    jobErrors = "Update Saved Set failed with an error: "+statusSubstr;
		} else if (statusSubstr.equals(EpimHelper.UPDATE_ALL_JOB_ABORTED) ||      // Aborted
			statusSubstr.equals(EpimHelper.UPDATE_ALL_JOB_ABORT_ATTEMPT)) {
		    updated = false;
		    waitForJob = false;
		    report.println("\t\t\tUpdate Saved Set aborted by a user.");
		    jobErrors = "Update Saved Set aborted by a user.";
		} else {
			if (System.currentTimeMillis() - elapsed > timeoutMillis) {
				report.println("\t\tUpdate Saved Set timed out after "+repositoryTimeoutStr+" minutes.");
				jobErrors = "Update Saved Set timed out after "+repositoryTimeoutStr+" minutes.";
				updated = false;
				waitForJob = false;
			}
		    try {
				Thread.sleep(10000);
		    } catch (Throwable t) {
			// nothing to do
		    }
		}
		if (System.currentTimeMillis() - updateStatusTime > 10000) {
		    if (jobNumber != null) {
			importData.updateImportJobStatus(jobNumber, numRecords, numUpdates, "0", "0", "0", null, "Clear Package Errors in " + repositoryName,
							 jobErrors);
		    }
		    updateStatusTime = System.currentTimeMillis();
		}
	    }
	} else {
	    updated = false;
	    report.println("\t\tFailed to initiate update job ");
	    importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null, "Error",
					     "Failed to initiate update job");

	}
	return updated;
    }

    protected boolean validateRepository(String repositoryName, String savedSetName, PrintWriter report, String jobNumber, String workingDirectoryName) {
		StringBuffer errors = new StringBuffer();
		boolean validated = true;
		long jobId = 0;
		String jobErrors = "";
		long updateStatusTime = System.currentTimeMillis();

		ImportData importData = new ImportData();

		jobId = epimHelper.validate(repositoryName, savedSetName, false, false, 3, errors);
		if (jobId > 0) {
			long elapsed = System.currentTimeMillis();
			String repositoryTimeoutStr = servicesProperties.getConfig("packagePromotion.validationTimeout", "60");
			long timeoutMillis = 30 * 60 * 1000;

			try {
			timeoutMillis = Long.parseLong(repositoryTimeoutStr)*60*1000;
			} catch (Exception e) {
			Debug.err.println("Failed to parse property packagePromotion.validationTimeout="+repositoryTimeoutStr);
			}

			if (debugEnabled) {
			Debug.err.println("Job initiated - waiting for completion");
			}
			HashMap jobResults = new HashMap();
			errors = new StringBuffer();
			boolean waitForJob = true;
			String numRecords = null;
			String numErrors = null;
			while (waitForJob) {
			jobResults = epimHelper.getJobStatus(jobId, errors);
			if (debugEnabled) {
				Debug.err.println("jobResults="+jobResults);
			}
			numRecords = (String) jobResults.get(EpimHelper.JOB_PROCESSING_COUNT);
			numErrors = (String) jobResults.get(EpimHelper.JOB_NUM_ITEM_ERRORS);
			String statusSubstr = (String) jobResults.get(EpimHelper.JOB_STATUS);
			if (statusSubstr == null) {
				statusSubstr = "";
			}
			if (statusSubstr.equals("2")) {   // Completed
				validated = true;
				waitForJob = false;
				report.println("\t\tValidation job completed successfully ("+timestampFormat.format(new Date())+").");
			} else if (statusSubstr.equals("3")) {  // Failed
				validated = false;
				waitForJob = false;
				report.println("\t\tValidation failed with an error: "+statusSubstr);
				jobErrors = "Validation failed with an error: "+statusSubstr;
			} else if (statusSubstr.equals("4") || statusSubstr.equals("5")) {      // Aborted
				validated = false;
				waitForJob = false;
				report.println("\t\tValidation aborted by a user.");
				jobErrors = "Validation aborted by a user.";
			} else {
				if (System.currentTimeMillis() - elapsed > timeoutMillis) {
					report.println("\t\tValidation timed out after "+repositoryTimeoutStr+" minutes.");
					jobErrors = "Validation timed out after "+repositoryTimeoutStr+" minutes.";
					validated = false;
					waitForJob = false;
				}
				try {
					Thread.sleep(10000);
				} catch (Throwable t) {
				// nothing to do
				}
			}
			if (System.currentTimeMillis() - updateStatusTime > 10000) {
				if (jobNumber != null) {
				importData.updateImportJobStatus(jobNumber, numRecords, "0", "0", "0",
											 numErrors, null, "Validate " + repositoryName, jobErrors);
				}
				updateStatusTime = System.currentTimeMillis();
			}
			}
			report.println("\t\tValidation processed " + numRecords);
			String logFile = (String) jobResults.get(EpimHelper.JOB_LOG_FILE);
			if (logFile != null && logFile.trim().length() > 0) {
			reportValidationErrors(report, logFile, repositoryName, workingDirectoryName);
			} else {
			report.println("\t\tNo Validation Log File available.");
			}
			if (jobNumber != null) {
			importData.updateImportJobStatus(jobNumber, numRecords, "0", "0", "0", numErrors, null, "Validate "+repositoryName,
											 jobErrors);
			}
		} else {
			Debug.err.println("Job not initiated: " + errors);
			report.println("\t\tValidate saved set " + savedSetName + " in repository " + repositoryName +
							 " not initiated.");
			if (jobNumber != null) {
			importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null, "Error",
											 "Validation of " + repositoryName + "not initiated: " + errors);
			}
			validated = false;
		}
		return validated;
	}
}
