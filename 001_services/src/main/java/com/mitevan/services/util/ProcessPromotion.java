/*
 * Runs the steps of two promotion workflows. Each step receives a BeanShell NameSpace holding the
 * work item's variables, copies them into the shared properties map, and works through the
 * EpimHelper singleton and pooled database queries. It returns a Hashtable whose "action" entry,
 * plus any email and report entries, is handed to the next step. Scheduled promotions pass through
 * getPromotionJob, lockPromotion, startPromotionJob, waitForPromotion and unlockPromotion. Package
 * promotions pass through launchWorkItem, createReport, packagePromotionDefineSavedSets,
 * packagePromotionValidate, packagePromotionPromote and packagePromotionCleanup, linked by the
 * saved-set id and by rows in PP_WorkTable. The instance fields epimHelper, properties and dbQuery
 * are overwritten at the start of most steps, so one instance must not run two steps at the same
 * time.
 */
package com.mitevan.services.util;

import bsh.NameSpace;
import bsh.UtilEvalError;

import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.epim.webservice.PromotionHelper;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBCursorResultSet;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/*
  Process Promotion Utility runs the workflow steps of promotion jobs
*/
public class ProcessPromotion {
	//////////////////////////////////////////////////////////////////////////////
	// Fields
	//////////////////////////////////////////////////////////////////////////////
	// get this servicesProperties instance

	protected static final ServicesProperties servicesProperties = ServicesProperties
			.getInstance();

	/**
	 * Connection settings are read once, when the class loads. A missing key yields the text
	 * "notFound". All four values feed the single DBQueryPool below, which every step in this
	 * class borrows from.
	 */
	static final String dbDriver = servicesProperties.getConfig(
			"epim.db.driver", "notFound");
	static final String dbUrl = servicesProperties.getConfig("epim.db.url",
			"notFound");
	static final String dbUserName = servicesProperties.getConfig(
			"epim.db.userName", "notFound");
	static final String dbUserPassword = servicesProperties.getConfig(
			"epim.db.userPassword", "notFound");

	// Database Pool --------------------------------------------------------------------------
	/*
	 * This pool is shared by the ProcessPromotion class.
	 */
	protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl,
			dbUserName, dbUserPassword);

	protected static EmailUtil emailUtil = EmailUtil.getInstance();

	/**
	 * Uses the same configured pattern as timestampFormat. It formats Last Promotion Datetime
	 * values and is the first of three formats tried when updateScheduleFields parses stored
	 * datetimes.
	 */
	protected static final SimpleDateFormat timestampFormat3 = new SimpleDateFormat(
			servicesProperties.getConfig("epim.timestampFormat",
					"MM/dd/yyyy HH:mm:ss"));

	// Timestamp -------------------------------
	protected static final SimpleDateFormat timestampFormat = new SimpleDateFormat(
			servicesProperties.getConfig("epim.timestampFormat",
					"MM/dd/yyyy HH:mm:ss"));

	/**
	 * Dash-separated pattern. updateScheduleFields tries it as the third and last parser, after
	 * timestampFormat3 and timestampFormat.
	 */
	protected static final SimpleDateFormat timestampFormat2 = new SimpleDateFormat(
			servicesProperties.getConfig("epim.timestamp2Format",
					"MM-dd-yyyy HH:mm:ss"));
	/**
	 * Compact timestamp that createReport appends to report file names, so a base name "PkgReport"
	 * becomes "PkgReport_<compact timestamp>.txt". Successive runs then get distinct files.
	 */
	protected static final SimpleDateFormat fileDateFormat = new SimpleDateFormat(
			servicesProperties.getConfig("epim.compactTimestampMsFormat",
					"yyyyMMddHHmmssSS"));

	// Names of the package promotion saved sets, including the PPI and PPV
	// sets which identify the validation outcome
	protected static final String PACKAGE_PROMOTION_SAVED_SET = "PP";
	/**
	 * Names of the PPI and PPV sets are built like the PP sets: prefix + savedSetId + repository
	 * name + spec id. PPI receives records that failed validation; PPV receives records that
	 * passed and then get promotion-property updates.
	 */
	protected static final String PACKAGE_PROMOTION_INVALID_SAVED_SET = "PPI";
	protected static final String PACKAGE_PROMOTION_VALID_SAVED_SET = "PPV";
	// Key’s used to access the Reason for ItemId rejection of an ItemId
	protected static final String RECORD_VALIDATION_LEVEL_KEY = "Item Validation Level: ";
	// Key’s used to access the Error Reason of an ItemId
	protected static final String ERROR_VALIDATION_LEVEL_KEY = ":Failed Level ";
	protected static final String ERROR_VALIDATION_RULE_KEY = ":Failed rule ";

	protected static final String IMPLICIT_RULE_CODE_SET = "not found in code set list";
	protected static final String IMPLICIT_RULE_DATA_IS_REQUIRED = "data is required";
	protected static final String IMPLICIT_RULE_DATA_EXCEEDS_SIZE = "exceeds the defined attribute max size of";
	protected static final String IMPLICIT_RULE_INVALID_DATA = "invalid data";
	/**
	 * packagePromotionCleanup walks this list and deletes all three sets for every package
	 * repository.
	 */
	protected static final String[] PROMOTION_SAVED_SETS = {
			PACKAGE_PROMOTION_SAVED_SET, PACKAGE_PROMOTION_INVALID_SAVED_SET,
			PACKAGE_PROMOTION_VALID_SAVED_SET };

	/**
	 * Directory joined with the log file name that the job status reports. reportValidationErrors
	 * opens the file at that path.
	 */
	static final String validationLogDirectory = servicesProperties
			.getConfig("validation.logDirectoryName");

	// validation levels supported:
	protected static final String RULE = "rule";
	protected static final String ATTRIBUTE = "attribute";
	/**
	 * Index 0 is an empty placeholder. packagePromotionValidate compares the workflow comment
	 * against entries 1 to 5, ignoring case, and uses the matching index as the
	 * VALIDATION_LEVEL_IND value, so a comment of "c" gives 3.
	 */
	protected static final String[] VALIDATION_LEVELS = { "", "A", "B", "C",
			"D", "E" };

	// DB / validation constants:
	protected static final int MAX_IN_BATCH = 1000;

	private PrintWriter errorReport = null;
	private String directoryName = null;
	private String fileName = null;
	/**
	 * Work item variables from the most recent retrieveWorkItemProperties call. getProperty reads
	 * them, and so does updateScheduleFields for Last Promotion Datetime.
	 */
	private HashMap properties = null;
	private int recordsProcessed = 0;
	private int recordsUpdated = 0;
	private int recordsCreated = 0;
	private String lastModifiedBy = null;
	private PrintWriter errorRecords = null;
	/**
	 * Only getPromotionJob and attributeName use this field. The package steps borrow their own
	 * local query objects from the pool.
	 */
	private DBQuery dbQuery = null;
	private String workItemId = null;
	private String errorReportName = null;
	private String errorRecordsName = null;
	/**
	 * Reassigned at the start of most steps. The helpers updatePromotionJobStatus,
	 * updateScheduleFields, createSavedSet, updateRepository, validateRepository and
	 * promoteRepository read it, so they depend on a step having set it first.
	 */
	private EpimHelper epimHelper = null;

	private String emailBody = "";

	boolean isErrorRecordsEmpty = true;
	/**
	 * Parsed once at class load. Any value other than "true" (ignoring case) turns off the
	 * Debug.err tracing used throughout.
	 */
	private static boolean debugEnabled = servicesProperties.getConfig(
			"debug.enabled", "false").equalsIgnoreCase("true");

	public static void main(String[] args) {
	}

	/*
	 * 1. Check the promotions table for promotions that are due and not
	 * already running, and start a promotion job for each. 2. Then pick up one
	 * new promotion job and mark it as processing.
	 */

	private String attributeName(String repositoryName, String attributeName) {
		return dbQuery.identifiers(epimHelper.viewNameForAttribute(
				repositoryName, attributeName));
	}

	/**
	 * Runs in two phases with one borrowed query. The first phase starts jobs for promotions that
	 * are due. The second claims the highest-priority job in New status by moving it to Processing
	 * and returns its key under "Promotion Job". The "action" entry becomes "promote" when either
	 * phase sets it, otherwise "none".
	 */
	public Hashtable getPromotionJob(NameSpace nameSpace) {
		epimHelper = EpimHelper.getInstance();
		Hashtable ht = new Hashtable();
		properties = retrieveWorkItemProperties(nameSpace);
		String action = "none";
		String promotionName = null;

		// check if the promotion is due
		dbQuery = dbQueryPool.getQuery();
		// The first query selects promotions flagged Promote Now, or scheduled with a Next
		// Promotion Datetime at or before now; that comparison is made against text formatted with
		// timestampFormat. It excludes any promotion that already has a job in New status, or a
		// job in Processing status younger than its timeout.
		StringBuffer sql = new StringBuffer();

		// A promotion whose job is still in Processing state becomes eligible
		// to start again once the promotion timeout has expired.

		sql.append("SELECT p."
				+ attributeName("Promotions", "Promotion Name")
				+ ", p."
				+ dbQuery.identifiers("InternalRecordId")
				+ " FROM "
				+ dbQuery.identifiers("Promotions")
				+ " p "
				+ dbQuery.withNoLock()
				+ " WHERE (p."
				+ attributeName("Promotions", "Promote Now")
				+ " = '"
				+ "Yes"
				+ "'"
				+ " OR (p."
				+ attributeName("Promotions", "Scheduled Promotion")
				+ " = '"
				+ "Yes"
				+ "'"
				+ " AND p."
				+ attributeName("Promotions", "Next Promotion Datetime")
				+ " <= '" + timestampFormat.format(new Date()) + "'))"
				+ " AND p." + attributeName("Promotions", "Promotion Name")
				+ " NOT IN ( SELECT pj."
				+ attributeName("Promotions", "Promotion Name") + " FROM "
				+ dbQuery.identifiers("Promotion Jobs") + " pj "
				+ dbQuery.withNoLock() + " WHERE pj." 
				+ attributeName("Promotion Jobs", "Promotion Status") 
				+ " = '" + "New" + "'"
				+ " OR (pj." + attributeName("Promotion Jobs", "Promotion Status") 
				+ " = '" + "Processing" + "'");

		// The PostgreSQL branch turns the job's age into minutes from the day, hour and minute
		// parts of the interval. An age of 1 day 2 hours 5 minutes gives (1*24+2)*60+5 = 1565.
		// That figure is compared with the promotion's timeout, which defaults to 60 when null.
		if (dbQuery.getDatabaseType().equals("PostgreSQL")) {
			sql.append(" AND ((DATE_PART('day', now() " + " - pj." +
					dbQuery.identifiers("Created")
					+ " ) * 24 + DATE_PART('hour', now() - pj." + dbQuery.identifiers("Created") + ")) * 60"
					+ " + DATE_PART('minute', now() - pj." + dbQuery.identifiers("Created") + ")) < coalesce(p."
					+ attributeName("Promotions", "Promotion Timeout (Minutes)") + ", 60)");
		} else { // assume MSSQL Server
			// The SQL Server branch expresses the same age test with DATEDIFF in minutes and
			// isnull, so a null timeout also counts as 60 minutes.
			sql.append(" AND DATEDIFF(MINUTE, pj.Created, GETDATE())" + 
			           " < isnull(p." + attributeName("Promotions", "Promotion Timeout (Minutes)") + ", 60)");
		}
		          
		// Closes the Processing condition and the NOT IN subquery, then orders candidates so the
		// lowest Promotion Priority value comes first.
		sql.append(")) ORDER BY p." + attributeName("Promotions", "Promotion Priority"));

		if (debugEnabled) {
			Debug.err.println("Check ready promotion jobs SQL=" + sql);
		}

		boolean jobFound = false;
		DBResultSet results = null;
		try {
			dbQuery.setSql(sql.toString());
			results = dbQuery.executeQuery();
			if (results != null) {
				if (debugEnabled) {
					Debug.err.println("Found " + results.getRowCount()
							+ " ready promotion jobs.");
				}
				// The row loop continues only while jobFound is false. Every candidate before that
				// point is validated and scheduled in priority order.
				while (results.next() && !jobFound) {
					// get the next project promotion name
					promotionName = results.getString(epimHelper
							.viewNameForAttribute("Promotions",
									"Promotion Name"));
					String id = results.getString("InternalRecordId");
					if (debugEnabled) {
						Debug.err.println("Found promotion: " + promotionName);
					}

					StringBuffer promotionErrors = new StringBuffer();

					// validate the promotion attributes for the promotion
					// name.
					TreeMap validationErrors = epimHelper.validateItem(
							"Promotions", id);

					if (validationErrors != null && validationErrors.size() > 0) {
						promotionErrors
								.append("The promotion record: "
										+ promotionName
										+ " has the following errors:  ");
						Iterator attrs = validationErrors.keySet().iterator();
						while (attrs.hasNext()) {
							String attributeName = (String) attrs.next();
							String errorMessage = (String) validationErrors
									.get(attributeName);
							promotionErrors.append(errorMessage + ";  ");
						}

					} else {
						// Start the process

						String[] projectionList = epimHelper
								.allAttributesForRepository("Promotions");

						Hashtable promotionItem = epimHelper.getItemByKey(
								"Promotions", "itemId", id, projectionList);

						if (promotionItem != null) {
							// copy the data fields from promotion to promotion
							// job
							HashMap update = new HashMap();
							
							String[] jobAttributes = epimHelper.allAttributesForRepository("Promotion Jobs");
							
							// copy all of the attributes from promotionItem over to the update Hashmap, since there is
							// a one-to-one relationship between Promotion and Promotion Jobs attributes
							if (debugEnabled) {
								Debug.err.println("Promotion job promotionItem=" + promotionItem);
							}
							
							// Copies only data attributes of Promotion Jobs that also hold a
							// non-null value in the promotion record. This lookup by identical
							// name relies on both repositories using the same attribute labels.
							for (int i = 0; i < jobAttributes.length; i += 1) {
								// Copy over only the data attributes of Promotion Jobs
								if (epimHelper.isDataAttribute("Promotion Jobs", jobAttributes[i])) {
									String value = (String) promotionItem.get(jobAttributes[i]);
									if (value != null) {
										update.put(jobAttributes[i], value);
									}
								} 
							}
							
							
							StringBuffer errors = new StringBuffer();

							// Creates the job from the copied fields. A false result logs the
							// collected errors and sets jobFound and action.
							if (!ScheduledActivitiesHelper
									.executePromotionJob(promotionName, update, true, errors)) {
								Debug.err
										.println("Unable to create work item for promotion: "
												+ promotionName + ": " + errors);
								jobFound = true;
								action = "promote";
							}
							// keep the next promotion date schedule updated.
							updateScheduleFields(promotionName, promotionItem);
						} else {
							Debug.err
									.println("Failed to retrieve full promotion record for promotion: "
											+ promotionName);
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			Debug.err.println("  Unable to create query: " + e.getMessage());
			dbQuery.close();
		}

		if (debugEnabled) {
			Debug.err.println("dbDriver=" + dbDriver + " dbUrl=" + dbUrl
					+ " dbUserName=" + dbUserName);
		}

		// pick up the next new Promotion Job

		sql = new StringBuffer();
		// Phase two lists jobs in New status ordered by priority. The first one whose status
		// update succeeds is claimed, and the rest wait for a later call.
		sql.append(String.format(
				"SELECT * FROM %s %s WHERE %s = '%s' ORDER BY %s",
				dbQuery.identifiers("Promotion Jobs"),
				dbQuery.withNoLock(),
				attributeName("Promotion Jobs", "Promotion Status"),
				"New",
				attributeName("Promotion Jobs", "Promotion Priority")));

		if (debugEnabled) {
			Debug.err.println("Check idle promotion jobs SQL=" + sql);
		}

		jobFound = false;
		try {
			dbQuery.setSql(sql.toString());
			results = dbQuery.executeQuery();
			if (results != null) {
				while (results.next() && !jobFound) {
					// get the next promotion job name
					String promoteJob = results
							.getString(epimHelper.viewNameForAttribute(
									"Promotion Jobs", "Promotion Job"));
					if (debugEnabled) {
						Debug.err.println("Found promotion: " + promoteJob);
					}
					HashMap update = new HashMap();
					// Setting Processing and clearing Promotion Errors marks the job as taken. If
					// the update fails, the loop tries the next New job.
					update.put("Promotion Status", "Processing");
					update.put("Promotion Errors", "");
					StringBuffer errors = new StringBuffer();
					if (epimHelper.updateItemByKey("Promotion Jobs",
							"Promotion Job", promoteJob, update, false, false,
							errors)) {
						jobFound = true;
						action = "promote";
						// Later steps read this job key from their namespace to find the Promotion
						// Jobs record.
						ht.put("Promotion Job", promoteJob);
					} else {
						Debug.err.println("Unable to update Promote Job: "
								+ promoteJob + ": " + errors);
					}
				}
			}
		} catch (SQLException e) {
			dbQuery.close();
			e.printStackTrace();
			Debug.err.println("  Unable to create query: " + e.getMessage());
		}

		// Holds "promote" if either phase set it, otherwise "none".
		ht.put("action", action);

		dbQueryPool.freeQuery(dbQuery);

		return ht;
	}

	/*
	 * Step 2: start the promotion job
	 */

	public Hashtable startPromotionJob(NameSpace nameSpace) {

		// Loads the claimed job record and starts the platform promotion for its staging saved
		// set. It returns the platform job id as "promotionJobId" for waitForPromotion, along with
		// timing values. When the record cannot be found, action stays "none" and nothing is
		// written.
		this.epimHelper = EpimHelper.getInstance();
		Hashtable ht = new Hashtable();

		properties = retrieveWorkItemProperties(nameSpace);

		String promotionJob = (String) properties.get("Promotion Job");

		String[] projectionList = epimHelper
				.allAttributesForRepository("Promotion Jobs");

		Hashtable promotionItem = epimHelper.getItemByKey("Promotion Jobs",
				"Promotion Job", promotionJob, projectionList);

		StringBuffer promotionErrors = new StringBuffer();

		String jobIdStr = (String) properties.get("promotionJobId");
		String action = "none";

		if (promotionItem != null) {
			String promotionName = (String) promotionItem.get("Promotion Name");

			String promotionConfigurationName = (String) promotionItem
					.get("Promotion Configuration Name");
			String repositoryName = (String) promotionItem
					.get("Promotion Staging Repository");

			String stagingRepository = (String) promotionItem
					.get("Promotion Staging Repository");
			String productionRepository = (String) promotionItem
					.get("Promotion Production Repository");

			// Built locally from the same pattern key as timestampFormat. It produces the
			// currentDateTime value handed back to the workflow.
			SimpleDateFormat sdf = new SimpleDateFormat(
					servicesProperties.getConfig("epim.timestampFormat",
							"MM/dd/yyyy HH:mm:ss"));
			String currentDateTime = sdf.format(new Date()).toString();
			String savedSetName = ScheduledActivitiesHelper
					.getPropertyWithSubstitution(promotionItem, "Saved Set");

			// currentTime is in epoch milliseconds. maxTimeout is 20*60*60*1000 = 72,000,000 ms,
			// both returned as strings for the workflow to compare.
			ht.put("currentDateTime", currentDateTime);
			// This is a 20 hour timeout
			long maxTimeout = 20 * 60 * 60 * 1000;
			ht.put("currentTime", Long.toString(System.currentTimeMillis()));
			ht.put("maxTimeout", Long.toString(maxTimeout));

			StringBuffer errors = new StringBuffer();
			if (debugEnabled) {
				Debug.err.println("***** Promote .......");
			}
			EpimHelper epimHelper = EpimHelper.getInstance();

			// first purge older sets of promotion items.
			deleteOldPromotionSavedSets(stagingRepository);
			deleteOldPromotionSavedSets(productionRepository);

			String promoteWarnings = null;
			int promotionLevel = -1;

			// "All", "Warning" and "Valid" map to the three PromotionHelper levels. Any other
			// non-blank option leaves the level at -1. A blank option falls back to the Promote
			// Warnings flag, where "Yes" allows warnings and any other value allows only records
			// without errors.
			String promotionOption = ScheduledActivitiesHelper
					.getPropertyWithSubstitution(promotionItem,
							"Promotion Option");
			if (promotionOption != null && promotionOption.trim().length() > 0) {
				if (promotionOption.equals("All")) {
					promotionLevel = PromotionHelper.PROMOTE_ALL;
				} else if (promotionOption.equals("Warning")) {
					promotionLevel = PromotionHelper.PROMOTE_ONLY_VALIDATED_NO_ERROR_OR_WARNING;
				} else if (promotionOption.equals("Valid")) {
					promotionLevel = PromotionHelper.PROMOTE_ONLY_VALIDATED_NO_ERROR;
				}
			} else { // to support prior behavior when promotionOption was not
						// used.
				promoteWarnings = ScheduledActivitiesHelper
						.getPropertyWithSubstitution(promotionItem,
								"Promote Warnings");
				promotionLevel = PromotionHelper.PROMOTE_ONLY_VALIDATED_NO_ERROR;
				if (promoteWarnings != null && promoteWarnings.equals("Yes")) {
					promotionLevel = PromotionHelper.PROMOTE_ONLY_VALIDATED_NO_ERROR_OR_WARNING;
				}
			}
			// Default promotion validation indicator
			int promotionValidationInd = 2;

			String skipValidation = ScheduledActivitiesHelper
					.getPropertyWithSubstitution(promotionItem,
							"Promotion Skip Validation");
			if (skipValidation != null && skipValidation.equals("Yes")) {
				// indicator used when validation is skipped
				promotionValidationInd = 20;
			}

			if (debugEnabled) {
				Debug.err.println("promote " + promotionName + "("
						+ promotionJob + ") promotionConfigurationName="
						+ promotionConfigurationName + " staging="
						+ stagingRepository + " level=" + promotionLevel
						+ " promotionValidationInd=" + promotionValidationInd);
			}

			// A positive return is the platform job id. Zero or less means the promotion did not
			// start, and errors holds the reason.
			long promotionJobId = epimHelper.promoteRepositoryBySavedSet(
					promotionConfigurationName, stagingRepository, savedSetName,
					promotionLevel, promotionValidationInd, errors);
			// The status stays Processing on success and becomes Error on failure. It is written
			// together with a Last Promotion Datetime of now and any accumulated error text.
			String promotionStatus = "Processing";
			if (promotionJobId > 0) {
				ht.put("promotionJobId", String.valueOf(promotionJobId));
				action = "promote";
			} else {
				Debug.err.println("***** Promote failed: " + errors);
				promotionErrors.append(errors);
				action = "error";
				promotionStatus = "Error";
			}
			// update the promotion status
			updatePromotionJobStatus(promotionJob, null, null, null,
					timestampFormat3.format(new Date()), promotionStatus,
					promotionErrors.toString());

		} else {
			Debug.err.println("Unable to retrieve Promotion " + promotionJob);
		}

		ht.put("action", action);
		return ht;

	}

	/*
	 * Step 0: Acquire individual lock and group locks (if provided)
	 * The promotion job creates a work item which must in turn acquire the lock and attach
	 * the group lock.
	 */
	
	public Hashtable lockPromotion(NameSpace nameSpace) throws BICException {

		// Acquires the promotion's own lock and attaches its group locks for the current work
		// item. Any failure throws a BICException, which ends the step in the caller. A missing
		// job record also throws. The returned table is empty.
		epimHelper = EpimHelper.getInstance();
		Hashtable ht = new Hashtable();

		properties = retrieveWorkItemProperties(nameSpace);
		String promotionName = (String) properties.get("Promotion Name");
		String promotionJob = (String) properties.get("Promotion Job");

		String workItemId = (String) properties.get("sys.workitem.uid");

		Date validationDate = new Date();

		String action = null;

		StringBuffer errors = new StringBuffer();

		// Retrieve the promotionItem attributes for the current request

		String[] projectionList = epimHelper
				.allAttributesForRepository("Promotion Jobs");

		Hashtable promotionItem = epimHelper.getItemByKey("Promotion Jobs",
				"Promotion Job", promotionJob, projectionList);

		if (debugEnabled) {
			Debug.err.println(" promotionJob = " + promotionJob
					+ " promotionName = " + promotionName + " promotionItem="
					+ promotionItem);
		}

		if (promotionItem != null) {

			// The actions "Acquire" and "Acquire and Free" both need a Lock Name. A missing name
			// throws before any lock is requested.
			String lockAction = ScheduledActivitiesHelper
			.getPropertyWithSubstitution(promotionItem,
					"Lock Action");
		
			if (lockAction != null && (lockAction.equals("Acquire") || lockAction.equals("Acquire and Free"))) {
	
				String lockName = ScheduledActivitiesHelper
				.getPropertyWithSubstitution(promotionItem,
						"Lock Name");
				if (lockName == null) {
					throw new BICException("Lock required but not named");
				}
				// The acquire call is made with immediate mode for this work item. Any result
				// other than "SUCCESS" under "action", including none at all, throws.
				WorkflowUtils workflowUtils = new WorkflowUtils();
				Hashtable lockHt = new Hashtable();
				// Acquire immediately
				lockHt = workflowUtils.acquireLock(lockName, true, workItemId);
				
				String lockStatus = (String) lockHt.get("action");
				
				if (lockStatus == null || !lockStatus.equals("SUCCESS")) {
					throw new BICException("Failed to acquire lock named: " + lockName);
				
				}
		
			}
			
			// Now that we have acquired the individual lock, we need to parse out the Group Lock Action and 
			// Group Lock Name fields.
			
			String groupLockActions = ScheduledActivitiesHelper
				.getPropertyWithSubstitution(promotionItem,
						"Group Lock Action");
			// Group Lock Action and Group Lock Name are comma-separated lists paired by position,
			// and extra entries in the longer list are ignored. With actions "Attach,Free" and
			// names "G1,G2", only G1 is attached here; G2 is handled by unlockPromotion.
			String groupLockNames = ScheduledActivitiesHelper
				.getPropertyWithSubstitution(promotionItem,
						"Group Lock Name");
			
			// Check to see if we have Group Locks to handle
			if (groupLockActions != null && groupLockActions.trim().length() > 0 &&
					groupLockNames != null && groupLockNames.trim().length() > 0) {
				String[] lockActions = groupLockActions.split(",");
				String[] lockNames = groupLockNames.split(",");
				for (int gl = 0; gl < lockActions.length && gl < lockNames.length; gl += 1) {
					String groupLockAction = lockActions[gl];
					String groupLockName = lockNames[gl];
					// Only "Attach" and "Attach and Free" entries attach a lock. Names are
					// compared exactly, so a space left after a comma stops the action from
					// matching.
					if (groupLockAction != null && (groupLockAction.equals("Attach") || groupLockAction.equals("Attach and Free"))) {
						
						// Substitution runs on each name separately, so every comma-separated name
						// may contain its own parameters.
						groupLockName = ScheduledActivitiesHelper.substituteParameters(promotionItem, "Group Lock Name", groupLockName);
						WorkflowUtils workflowUtils = new WorkflowUtils();
						Hashtable lockHt = new Hashtable();
						// Attach immediately
						lockHt = workflowUtils.attachLock(groupLockName, true, workItemId);
						if (debugEnabled) {
							Debug.err.println("groupLockName=" + groupLockName + " workItemId=" + workItemId + " lockHt=" + lockHt);
						}
						// Each attach has to report "SUCCESS". The first failure throws, and locks
						// already taken in this step stay in place.
						String lockStatus = (String) lockHt.get("action");
						
						if (lockStatus == null || !lockStatus.equals("SUCCESS")) {
							throw new BICException("Failed to attach lock named: " + groupLockName);
						}

					}
				}
				
			}
			// the lock acquisition (and attachment, if any) was successful, proceed to start the promotion
			String processingStatus = "Processing";
			
			
		} else {
			// Promotion Job could not be found
			throw new BICException("Failed to retrieve the promotion job.");
		}

		return ht;
	}

	


    /**
     * Reverses lockPromotion. The individual lock is freed for "Free" or "Acquire and Free", and a
     * missing name is only logged. Group entries marked "Free" or "Attach and Free" are detached
     * for every holder. Only an explicit "FAIL" result throws; a null result is accepted.
     */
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
                // Freeing the individual lock does not check the result, so a failed free is not
                // reported here.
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
                // Pairs actions and names by position, as lockPromotion does, so both lists must
                // stay aligned between the two steps.
                for (int gl=0; gl<lockActions.length && gl<lockNames.length; gl++) {
                    String groupLockAction = lockActions[gl];
                    String groupLockName = lockNames[gl];
                    if (groupLockAction != null && (groupLockAction.equals("Free") || groupLockAction.equals("Attach and Free"))) {
                        groupLockName= ScheduledActivitiesHelper.substituteParameters(promotionItem, "Group Lock Name", groupLockName);
                        WorkflowUtils workflowUtils = new WorkflowUtils();
                        Hashtable lockHt = new Hashtable();
                        lockHt = workflowUtils.detachLock(groupLockName, "*");  // detach all values of that name
                        if (debugEnabled) {Debug.err.println("promotion=" + promotionName + "(" + promotionJob + ") unlockName=" + groupLockName + " workItemId=" + workItemId + " lockHt=" + lockHt);}
                        // A missing "action" entry counts as success here, unlike the attach path,
                        // which requires "SUCCESS".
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

    /**
     * Copies every namespace variable into a new map, both under its own name and with underscores
     * turned into dots. For example, "sys_workitem_uid" is stored under that name and as
     * "sys.workitem.uid". A variable that cannot be read is stored as null. The cast assumes each
     * variable holds a String.
     */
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

    /**
     * Turns dots into underscores before the lookup, so "sys.workitem.uid" finds the variable
     * stored as "sys_workitem_uid". Keys without dots, such as "Package Name", are looked up
     * unchanged.
     */
    public String getProperty(String key) {
        return (String) properties.get(key.replace('.', '_'));
    }

    /**
     * Same lookup as getProperty(key). The default is used only when no entry exists or the stored
     * value is null, so an empty string is returned as is.
     */
    public String getProperty(String key, String defaultValue) {
        String value = (String) properties.get(key.replace('.', '_'));
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }


    public Hashtable waitForPromotion(NameSpace nameSpace) {
        // Polls the platform job started by startPromotionJob every 10 seconds until it completes,
        // fails, is aborted, or runs past its timeout. It then records counts and the final status
        // on the Promotion Jobs record and runs the success or error dependent options. Only the
        // success path fills the email entries.
        epimHelper = EpimHelper.getInstance();
        Hashtable ht = new Hashtable();
        properties = retrieveWorkItemProperties(nameSpace);

        String promotionName = (String) properties.get("Promotion Name");
        String promotionJob = (String) properties.get("Promotion Job");
        String[] projectionList = epimHelper.allAttributesForRepository("Promotion Jobs");
        Hashtable promotionItem = epimHelper.getItemByKey("Promotion Jobs", "Promotion Job", promotionJob, projectionList);
        // A missing job record becomes an empty table, so the attribute lookups below return null
        // instead of failing.
        if (promotionItem == null) {
            promotionItem = new Hashtable();
        }

        StringBuffer promotionErrors = new StringBuffer();
        String jobIdStr = (String) properties.get("promotionJobId");
        String promotionStagingRepository = ScheduledActivitiesHelper.getPropertyWithSubstitution(promotionItem, "Promotion Staging Repository");
        String completionStats = null;
        // Dependent-option output from this step goes to standard output, because no report file
        // is opened here.
        PrintWriter report = new PrintWriter(System.out);

        long jobId = 0;
        // An unparseable or missing promotionJobId leaves jobId at 0. The step then records Error
        // with "Epim Promotion Job not found" and zero counts.
        try { jobId= Long.parseLong(jobIdStr); } catch(Exception pe) { Debug.err.println("promotionName="+promotionName+"("+promotionJob+") Failed to parse jobId="+jobIdStr);}


        if (jobId>0) {
            long elapsed = System.currentTimeMillis();
            // A blank timeout becomes "600" minutes, which is 600*60*1000 = 36,000,000 ms. A value
            // that cannot be parsed keeps the 30-minute default.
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
            // Progress counts are written back to the job record at most once every 120 seconds
            // while polling. Missing counts are sent as "0".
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

                // Only the completed status marks success. The error, aborted and abort-attempt
                // statuses end the loop with a message in promotionErrors.
                if (jobStatus.equals(EpimHelper.SYNC_IN_JOB_COMPLETED)) {
                    promotionCompleted = true;
                    completion = true;
                    System.out.println("completionStats=" + completionStats);
                } else if (jobStatus.equals(EpimHelper.SYNC_IN_JOB_ERROR)) {
                    promotionErrors.append("Promotion failed with an error.  Please check the ePIM Log Files");
                    promotionCompleted = false;
                    completion = true;
                } else if (jobStatus.equals(EpimHelper.SYNC_IN_JOB_ABORTED) || jobStatus.equals(EpimHelper.SYNC_IN_JOB_ABORT_ATTEMPT)) {
                    promotionErrors.append("Promotioned aborted by a user.");
                    promotionCompleted = false;
                    completion = true;
                } else {
                    // The timeout is checked only while the job is still running. The thread
                    // sleeps 10 seconds after each such check, even on the pass that detects the
                    // timeout.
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
            // On success the status becomes Completed even when the dependent operations fail. In
            // that case their messages are stored in Promotion Errors and the email reports
            // failure.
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
                // On failure, Error is written before the error dependent options run. Messages
                // they add to promotionErrors therefore reach neither the record nor the returned
                // table.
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
        // Always stamps Last Promotion Datetime with now. A Promote Now of "Yes" is reset to "No"
        // and the schedule is left alone. Otherwise the next scheduled datetime is computed from
        // the stored one and the active window settings. Saving is keyed by Promotion Name.
        HashMap update = new HashMap();
        update.put("Last Promotion Datetime", timestampFormat3.format(new Date()));
        String promoteNow = (String) promotionItem.get("Promote Now");
        if (promoteNow != null && promoteNow.equals("Yes")) {
            update.put("Promote Now", "No");
        } else {
            // Reads the last datetime from the work item properties, not from promotionItem. Three
            // formats are tried in turn, and when none parses the value stays at now.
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
            // If none of the three formats parses the stored next datetime, the last promotion
            // datetime is used instead.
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

            // Blank active-window settings default to "No", "No", 00:00:00 and 23:59:59. By
            // default, then, every day and the whole day count as active.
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
            // The update map is passed in, so anything the helper adds is saved together with Last
            // Promotion Datetime below. The returned date is only assigned locally.
            nextPromotionDatetime = ScheduledActivitiesHelper.nextScheduledDatetime(nextPromotionDatetime, promotionItem, "Next Promotion Datetime", "Scheduled Promotion", update, activeTimesOnly, activeDaysOnly, activeStartTime, activeEndTime);

        }
        StringBuffer errors = new StringBuffer();
        if (debugEnabled) {Debug.err.println("Update promotion with: " + update);}
        if (!epimHelper.updateItemByKey("Promotions", "Promotion Name", promotionName, update, false, false, errors)) {
            Debug.err.println("Failed to update promotion record: " + errors);
        }

    }


    /**
     * Null arguments leave the matching fields untouched, so a caller can update counts without
     * changing status or errors. Promote Now is set to "No" on every call.
     */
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
        // Removes saved sets in the given repository whose names begin with
        // "repoPromoteStagingSavedSetName_TEMP_". A failed delete shows only in debug output, and
        // a null list does nothing.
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
        // Prepares naming for a package-promotion run. The saved-set id wraps the work item uid in
        // underscores, so uid "W17" gives "_W17_"; without a uid, the current milliseconds are
        // used instead. A per-item subdirectory is created, and if mkdir fails the report
        // directory itself becomes the working directory.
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
        // Diagnostic step that only logs the view name mapped to the given repository and returns
        // an empty table.
        Hashtable ht = new Hashtable();
        EpimHelper epimHelper=EpimHelper.getInstance();

        Debug.err.println("Repository "+repositoryName+" = "+epimHelper.viewNameForRepository(repositoryName));
        return ht;
    }

	/**
	 * Identifies the repository and selected items for the workflow and creates a named saved set
	 * for the selected items.  If the selected repository is not the root of the package, the related
	 * records of each parent package are identified and named saved sets are created for them.  Then
	 * named saved sets are created for all remaining packages, filled with the records related to
	 * their parent package.
	 * @param nameSpace The BSH Name Space.
	 * @return A Hashtable with attributes of the result to pass along.
	 */
	public Hashtable packagePromotionDefineSavedSets(NameSpace nameSpace)
	{
		epimHelper = EpimHelper.getInstance();

		Hashtable ht = new Hashtable();

		properties = retrieveWorkItemProperties(nameSpace);

		String reportDirectoryName = getProperty("reportDirectoryName");
		String reportWorkingDirectoryName = getProperty("reportWorkingDirectoryName");
		String reportFileName = getProperty("reportFileName");

		// Saved as epoch milliseconds. packagePromotionCleanup reads it back to report the total
		// processing time.
		ht.put("startTime", ""+System.currentTimeMillis());
		String workItemUid = getProperty("sys.workitem.uid");
		if (workItemUid == null)
		{
			Debug.err.println("Work Item ID not found.  Using current time instead.");
			workItemUid = "" + System.currentTimeMillis();
		}
		// Every saved set here is named "PP" + requestId + repository + spec id. For example,
		// requestId "_W17_", repository "Items" and spec id "3" give "PP_W17_Items3", and later
		// steps rebuild the same names from savedSetId.
		String requestId = getProperty("savedSetId");
		boolean validateOnly = false;
		// Validation-only mode comes from a workflowType of "Validate", or else from validateOnly
		// "Yes" in any case. Action "validate" is what packagePromotionCleanup later reports as a
		// validate-only success.
		String wfType = getProperty("workflowType");
		if (wfType != null && wfType.equals("Validate"))
		{
			validateOnly = true;
		}
		else
		{
			String tmp = getProperty("validateOnly");
			if (tmp != null && tmp.equalsIgnoreCase("Yes"))
			{
				validateOnly= true;
			}
		}

		// Setup the report file and the PrintWriter for output to it
		FileOutputStream reportFos = null;
		OutputStreamWriter reportOsw = null;
		try
		{
			// The report file is opened in append mode, so every later step adds to the same file.
			// If it cannot be opened, the report goes to the Debug error stream.
			reportFos = new FileOutputStream(reportWorkingDirectoryName + "/" + reportFileName, true);
		}
		catch(FileNotFoundException e)
		{
			Debug.err.println("Unable to open a file output stream for: " + reportWorkingDirectoryName + "/" + reportFileName + ": " + e.getMessage());
		}
		PrintWriter report = null;
		if (reportFos != null)
		{
			try
			{
				reportOsw = new OutputStreamWriter(reportFos, "UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			if (reportOsw != null)
			{
				report = new PrintWriter(reportOsw);
			}
		}
		if (report == null)
		{
			report = new PrintWriter(Debug.err.getErr());
		}

		report.println("\nPackage Promotion Started: " + timestampFormat.format(new Date()) + "\n");

		String action = "success";
		if (validateOnly)
		{
			action = "validate";
		}

		boolean processPromotion = true;

		DBQuery dbQuery = dbQueryPool.getQuery();

		long[] itemIds = null;
		String repositoryName = null;
		String repositoryId = null;

		// Send an email
		String popErrorList = "";

		String emailSubject = "";

		String jobErrors = "";

		String emailTo = null;

		// Recipients are the user's or role's addresses when a login id is present. Otherwise, or
		// when that lookup gives null, the default.email configuration is used.
		String epimUserLoginId = getProperty("epimUserLoginId");
		if (epimUserLoginId != null)
		{
			EmailUtil emailUtil = EmailUtil.getInstance();
			emailTo = emailUtil.getEmailAddressesForUserOrRole(epimUserLoginId);
		}

		if (emailTo == null)
		{
			emailTo = servicesProperties.getConfig("default.email", "DEFAULT_EMAIL_NOT_DEFINED");
		}

		ht.put("email.to", emailTo);

		String emailSubjectPrefix = servicesProperties.getConfig("email.notice", "");
		ht.put("email.notice", emailSubjectPrefix);

		PackagePromotionSpecification[] packagePromotionSpecs = null;
		HashMap ppsMap = new HashMap();
		String packageName = getProperty("Package Name");

		// Only the first comma-separated package name is used, and it is returned so later steps
		// see the trimmed list.
		if (packageName != null)
		{
			// Only the first listed package is used.
			String[] packageNames = packageName.split(",");
			if (packageNames != null && packageNames.length > 0)
			{
				packageName = packageNames[0];  // Any extras listed we blow away
				ht.put("Package Name", packageName);
			}
			
			packagePromotionSpecs = PackagePromotionSpecification.getPackagePromotionSpecification(packageName, report);
		}
		
		if (debugEnabled)
		{
			Debug.err.println("Creating promotion job.");
		}
		ImportData importData = new ImportData();
		StringBuffer errors = new StringBuffer();
		String workflowId = "200";
		String deleteInactiveContentFlag = null;
		// Creates the tracking job whose number is passed to every later status update. The
		// inactive-content flag is null here, so no extra map is sent. A null job number means the
		// status updates are skipped.
		String jobNumber = importData.createProcessingJob("Promote Package " + packageName + "_" + System.currentTimeMillis(), "", "admin", "Package Promotion", workflowId, deleteInactiveContentFlag == null ? null : new HashMap(java.util.Collections.singletonMap("Inactive Records", deleteInactiveContentFlag)), errors);
		if (jobNumber != null)
		{
			ht.put("jobId", jobNumber);
			if (jobNumber != null)
			{
				importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null, "Processing", null);
			}
		}

		if (packagePromotionSpecs != null)
		{
			
			// Loop through the packages and find higher level packages that
			// have child packages.
			int maxLevel = 0;
			HashMap parentMap = new HashMap();
			// Indexes the specs three ways: child repository to spec, parent repository to a
			// sorted set of child names, and the deepest level. Levels 0 to 2 are reported as "3
			// levels".
			for (int i=0; i<packagePromotionSpecs.length; i++)
			{
				ppsMap.put(packagePromotionSpecs[i].getChildRepositoryName(), packagePromotionSpecs[i]);
				
				if (packagePromotionSpecs[i].getPackageLevel() > maxLevel)
				{
					maxLevel = packagePromotionSpecs[i].getPackageLevel();
				}
				
				if (packagePromotionSpecs[i].getParentRepositoryName() != null)
				{
					TreeSet childSet = (TreeSet) parentMap.get(packagePromotionSpecs[i].getParentRepositoryName());
					if (childSet == null)
					{
						childSet = new TreeSet();
						parentMap.put(packagePromotionSpecs[i].getParentRepositoryName(), childSet);
					}
					childSet.add(packagePromotionSpecs[i].getChildRepositoryName());
				}
			}
			
			report.println("\nPackage: " + packageName + " has " + (maxLevel+1) + " levels:\n");
			String rootRepo = packagePromotionSpecs[0].getChildRepositoryName();  // Assume the first item is the top level repository
			int level = 0;
			// The tree is printed starting from the first spec, which the code treats as the root
			// package.
			printPackageTree("\t", parentMap, packagePromotionSpecs[0].getChildRepositoryName(), report);
			report.println();
		}
		else
		{
			report(report, "No Package Promotion specification found for " + packageName);
			jobErrors = "No Package Promotion specification found for " + packageName;
			Debug.err.println("Package Promotion Job Failed (1)");
			action = "error";
			processPromotion = false;
		}

		String ids = null;
		String packageSavedSetName = null;
		HashSet processedPackages = new HashSet();
		if (processPromotion)
		{
			if (debugEnabled)
			{
				Debug.err.println("Generate saved set.");
			}
			// An explicit itemIds list takes precedence over savedSetName. When repositoryName is
			// blank, it is resolved from repositoryId, and an unparseable id is looked up as 0.
			ids = getProperty("itemIds");
			packageSavedSetName = getProperty("savedSetName");
			repositoryName = getProperty("repositoryName");

			repositoryId = getProperty("repositoryId");
			if (debugEnabled)
			{
				Debug.err.println("ids="+ids+"  packageSavedSetName="+packageSavedSetName+"  repositoryName="+repositoryName+"  repositoryId="+repositoryId);
			}

			if (repositoryName == null || repositoryName.trim().length() == 0)
			{
				long repoId = 0l;
				try
				{
					repoId = Long.parseLong(repositoryId);
				}
				catch (Exception e)
				{
					Debug.err.println("Failed to parse repositoryId="+repositoryId);
				}
				repositoryName = epimHelper.getRepositoryNameById(repoId);
				if (repositoryName == null)
				{
					report(report, "Repository Name not defined.");
					processPromotion = false;
				}
				if (debugEnabled)
				{
					Debug.err.println("repositoryName="+repositoryName);
				}
			}
		}

		if (debugEnabled)
		{
			Debug.err.println("ids="+ids+" packageSavedSetName="+packageSavedSetName+" repositoryName="+repositoryName);
		}
		StringBuffer selectedBuf = new StringBuffer();
		selectedBuf.append("Repository: " + repositoryName);
		if (processPromotion)
		{
			if (ids != null && ids.trim().length() > 0)
			{
				selectedBuf.append(" individual items selected: " + ids);

				// An entry that cannot be parsed stays 0 and is still included in the later
				// updates and saved set.
				String[] id = ids.split(",");
				if (id != null)
				{
					itemIds = new long[id.length];
					for (int i=0; i<id.length; i++)
					{
						itemIds[i] = 0l;
						try
						{
							itemIds[i] = Long.parseLong(id[i]);
						}
						catch (Exception e)
						{
							Debug.err.println("Failed to parse ID: "+id[i]+": "+e.getMessage());
						}
					}
				}
			}
			else if (packageSavedSetName != null && packageSavedSetName.trim().length() > 0)
			{
				selectedBuf.append(" saved set selected: " + packageSavedSetName);
				itemIds = epimHelper.getItemIdsForSavedSet(repositoryName, packageSavedSetName);
				if (itemIds == null || itemIds.length == 0)
				{
					report(report, "Saved set " + packageSavedSetName + " is not found or is empty.");
					jobErrors = "Saved set " + packageSavedSetName + " not found or is empty.";
					Debug.err.println("Package Promotion Job Failed (2)");
					action = "error";
					processPromotion = false;
				}
			}
			else
			{
				report(report, "\t\tNo records in repository " + repositoryName + " have been defined.");
				jobErrors = "No records in repository " + repositoryName + " have been defined.";
				Debug.err.println("Package Promotion Job Failed (3)");
				action = "error";
				processPromotion = false;
			}
		}

		report.println(selectedBuf + "\n");

		// Clear the workflow state of the selected records, in batches.
		if (processPromotion)
		{
			// Clears workflow_state on the selected items in batches of MAX_IN_BATCH. A batch that
			// updates a different number of rows than it listed is only logged, and processing
			// continues.
			int MAX_SIZE = MAX_IN_BATCH;
			int numItems = 0;
			int startIndex = 0;
			int numRows = 0;
			StringBuffer sql = new StringBuffer();
			boolean clearRecordLocks = true;
			if (debugEnabled)
			{
				Debug.err.println("Clearing workflow locks in items");
			}
			while (startIndex < itemIds.length)
			{
				sql = new StringBuffer();
				sql.append("update b_master_repository_item set workflow_state=0 where item_id in (");
				numItems = 0;
				boolean notFirst = false;
				for (int i = startIndex; i < startIndex + MAX_SIZE && i < itemIds.length; i++)
				{
					if (notFirst)
					{
						sql.append(",");
					}
					sql.append(itemIds[i]);
					numItems++;
					notFirst = true;
				}
				sql.append(")");

				try
				{
					dbQuery.setSql(sql.toString());
					numRows = dbQuery.executeUpdate();
					if (numRows != numItems)
					{
						Debug.err.println("Expected to update " + numItems + " but updated " + numRows + " using SQL=" + sql);
					}
				}
				catch (Exception e)
				{
					Debug.err.println("Clearing of workflow lock using sql: " + sql + " failed: " + e.getMessage());
					e.printStackTrace();
					dbQuery.close();
				}

				startIndex = startIndex + MAX_SIZE;
			}
		}

		int startingLevel = 0;
		
		// The selected repository has to be one of the package's repositories. Without a matching
		// spec, no saved sets are built.
		PackagePromotionSpecification packagePromotionSpec = (PackagePromotionSpecification) ppsMap.get(repositoryName);

		String pkgSavedSetName = null;

		if (packagePromotionSpec != null)
		{
			pkgSavedSetName = "PP" + requestId + repositoryName + packagePromotionSpec.getId();

			if (processPromotion)
			{
				if (debugEnabled)
				{
					Debug.err.println("Create saved set " + pkgSavedSetName + " in repository: " + repositoryName + " for query access");
				}
				// createSavedSet returns "error" on failure and otherwise returns the incoming
				// action unchanged, so "validate" is kept.
				action = createSavedSet(pkgSavedSetName, report, itemIds, repositoryName, jobNumber, action);
				if (!action.equals("error"))
				{
					// Packages added here are skipped later, when the remaining package sets are
					// filled from their parents.
					processedPackages.add(packagePromotionSpec);  // Save this for later and to trace child packages
				}
				else
				{
					report(report, "\tSaved not created for " + repositoryName);
					Debug.err.println("Package Promotion Job Failed (4)");
					processPromotion = false;
				}
			}
		}
		else
		{
			report(report, "\tNo Package Promotion Spec found for repository: " + repositoryName);
			processPromotion = false;
		}

		if (processPromotion)
		{

			if (debugEnabled)
			{
				Debug.err.println("Found "+itemIds.length+" items.");
				StringBuffer buf = new StringBuffer();
				buf.append("itemIds=");
				for (int i=0; i<itemIds.length; i++)
				{
					if (i > 0)
					{
						buf.append(", ");
					}
					buf.append(itemIds[i]);
				}
				Debug.err.println(buf);
			}

			// If the item IDs are not from the parent repository (i.e. the repository that has no
			// listed parent, save of the item list for the root, parent repository must be generated
			// by traversing from the current package up to the top of the chain by looking at the
			// join SQL for each package and building the select sql as well as adding each repository
			// alias to the list.   As we generate the select SQL we can also identify the repository
			// names and the aliases which makes it easier for processing through the data once we
			// are able to execute the query.  Steps:
			//   - Start with current package and append current package join SQL
			//   - Save current package alias and current package repository name (makes this easier to pass into routines later)
			//   - Loop while parent package has a value
			//       - Append current package alias.ItemID as "current package repository name" opening each section with a comma
			//       - append parent join SQL to the new select SQL
			if (!repositoryName.equals(packagePromotionSpecs[0].getChildRepositoryName()))
			{
				// When the selection sits below the root, the code walks up to the root through
				// parent names, pushing each spec onto a stack, then pops them root-first to chain
				// the join SQL. Every popped spec except the selected one adds a select column
				// named after its repository. For Root, Mid and Leaf with Leaf selected, the
				// columns are Root and Mid.
				report.println("\nRepository " + repositoryName + " not root-level.  Identifying packages from selected items.\n");
				// Cycle through packages from current package to root package (repo with null parent repository name)
				// generating the SELECT and FROM portion of the query as you go

				String tableAliasPrefix = packagePromotionSpecs[0].getChildRepositoryAlias();

				StringBuffer sql = new StringBuffer();
				StringBuffer selectSql = new StringBuffer();
				boolean findTopLevel = true;
				
				Stack specStack = new Stack();
				
				String cAlias = packagePromotionSpec.getChildRepositoryAlias();

				startingLevel = packagePromotionSpec.getPackageLevel();

				if (packagePromotionSpec != null)
				{
					specStack.push(packagePromotionSpec);
					
					while (findTopLevel)
					{
						// packagePromotionSpec is reassigned on each step up. After this loop it
						// refers to the root spec, not the selected one.
						PackagePromotionSpecification pps = (PackagePromotionSpecification) ppsMap.get(packagePromotionSpec.getParentRepositoryName());
						if (pps != null)
						{
							if (debugEnabled)
							{
								Debug.err.println("Adding promotion spec for repo: " + pps.getChildRepositoryName());
							}
							specStack.push(pps);
							packagePromotionSpec = pps;
						}
						else
						{
							findTopLevel = false;
						}
					}

					// Examine the specs in reverse order
					while (!specStack.empty())
					{
						PackagePromotionSpecification pps = (PackagePromotionSpecification) specStack.pop();
						
						sql.append(pps.getJoinSql());

						if (!specStack.empty())
						{
							if (selectSql.length() > 0)
							{
								selectSql.append(", ");
							}
							selectSql.append(pps.getChildRepositoryAlias() + "." + dbQuery.identifiers("InternalRecordId") + " as " + dbQuery.identifiers(pps.getChildRepositoryName()));
						}
						
						processedPackages.add(pps);
					}

					// Link that saved set to the selected items in the root repository
					sql.append(" LEFT OUTER JOIN B_MASTER_REPOSITORY_ITEM mri" + cAlias + " ON mri" + cAlias + ".ITEM_ID = " + cAlias + "." + dbQuery.identifiers("InternalRecordId"));
					sql.append(" JOIN B_SAVED_SET_ITEM ssi ON " + cAlias + "." + dbQuery.identifiers("InternalRecordId") + " = ssi.ITEM_ID");
					sql.append(" JOIN B_SAVED_SET ss on ssi.SAVED_SET_ID = ss.SAVED_SET_ID");
					sql.append(" WHERE ss.NAME = '" + pkgSavedSetName.replace("'", "''") + "'");
					
					if (debugEnabled)
					{
						Debug.err.println("Root Item ID SQL=SELECT DISTINCT "+selectSql+sql);
					}
					dbQuery.setSql("SELECT DISTINCT " + selectSql + sql.toString());
					DBResultSet results = null;
					try
					{
						results = dbQuery.executeQuery();
						if (results != null)
						{
							// Setup HashSets that will hold the specific, distinct records for each level of the hierarchy
							HashSet[] validIds = new HashSet[results.getColumnCount()];
							String repositories[] = new String[results.getColumnCount()];
							// Setup a HashSet for each column.  Column headings are repo names.
							for (int c = 0; c < results.getColumnCount(); c++)
							{
								validIds[c] = new HashSet();
								repositories[c] = results.getColumnName(c);
							}

							while (results.next())
							{
								for (int c = 0; c < results.getColumnCount(); c++)
								{
									String idString = results.getString(c);
									if (idString != null && !idString.equalsIgnoreCase("NULL"))
									{
										validIds[c].add(idString);
									}
								}
							}

							// Loop through all of the columns (repositories) and add the records from validIds to the respective repository and saved set
							for (int c = 0; c < results.getColumnCount(); c++)
							{
								// Column names have to equal child repository names so the spec
								// can be found. For each ancestor, any existing set with this
								// run's name is deleted, then recreated and filled.
								PackagePromotionSpecification pps = (PackagePromotionSpecification) ppsMap.get(repositories[c]);
								String savedSetName = "PP" + requestId + pps.getChildRepositoryName() + pps.getId();
								report(report, "\t Repository: " + pps.getChildRepositoryName() + " [" + savedSetName + "]");
								if (jobNumber != null)
								{
									int statCount = c + 1;
									importData.updateImportJobStatus(jobNumber, "" + statCount, "0", "0", "0", null, null, "Create Saved Set " + savedSetName, null);
								}

								// Delete any exiting saved set for this process and recreate it
								if (debugEnabled)
								{
									Debug.err.println("Deleting saved set: " + savedSetName + " for repository: " + pps.getChildRepositoryName());
								}
								epimHelper.deleteSavedSet(pps.getChildRepositoryName(), savedSetName);
								if (epimHelper.createSavedSet(pps.getChildRepositoryName(), savedSetName, false))
								{
									SavedSet savedSet = epimHelper.getSavedSet(pps.getChildRepositoryName(), savedSetName);
									if (savedSet == null)
									{
										report(report, "\t\tCreated saved set with different name than " + savedSetName);
										Debug.err.println("Package Promotion Job Failed (5)");
										action = "error";
									}
								}
								else
									{
									report(report, "\t\tFailed to create saved set " + savedSetName);
									jobErrors = "Failed to create saved set " + savedSetName;
									Debug.err.println("Package Promotion Job Failed (6)");
									action = "error";
								}
								// If an id fails to parse, index does not advance, so the next id
								// takes that slot. Slots left unfilled at the end keep 0.
								itemIds = new long[validIds[c].size()];
								if (debugEnabled)
								{
									Debug.err.println("Found " + validIds[c].size() + " records for repository " + pps.getChildRepositoryName());
								}
								int index = 0;
								Iterator vids = validIds[c].iterator();
								while (vids.hasNext())
								{
									itemIds[index] = 0l;
									String id = (String) vids.next();
									try
									{
										itemIds[index++] = Long.parseLong(id);
									}
									catch (Exception e)
									{
										Debug.err.println("Failed to parse ID: " + id + ": " + e.getMessage());
									}
								}

								if (itemIds != null && itemIds.length > 0)
								{
									report(report, "\t\tAdding " + itemIds.length + " records (" + timestampFormat.format(new Date()) + ").");
									if (!epimHelper.addItemsToSavedSet(pps.getChildRepositoryName(), savedSetName, itemIds))
									{
										report(report, "\t\t\tFailed to add " + itemIds.length + " items to saved set.");
										jobErrors = "Failed to add " + itemIds.length + " items to saved set.";
										Debug.err.println("Package Promotion Job Failed (7)");
										action = "error";
									}
								}
								else
								{
									report(report, "\t\tNo records added to saved set.");
								}
							}
						}
					}
					catch (Exception e)
					{
						report.println("Failed to retrieve items for root repository: " + e.getMessage());
						Debug.err.println("Failed to retrieve items for root repository: " + e.getMessage());
						jobErrors = "Failed to retrieve items for root repository: " + e.getMessage();
						Debug.err.println("Package Promotion Job Failed (8)");
						action = "error";
						processPromotion = false;
						e.printStackTrace();
						dbQuery.close();
					}
				}

				if (debugEnabled)
				{
					Debug.err.println("Root records Found "+itemIds.length+" items.");
					StringBuffer buf = new StringBuffer();
					buf.append("itemIds=");
					for (int i=0; i<itemIds.length; i++)
					{
						if (i > 0)
						{
							buf.append(", ");
						}
						buf.append(itemIds[i]);
					}
					Debug.err.println(buf);
				}
			}
		}

		if (processPromotion)
		{
			// Fills the set for every package not handled above with records reached through its
			// join SQL from its parent's PP set. This works when parents appear earlier in the
			// spec array than their children. A spec with no parent spec gets an empty set.
			report.println("\nCreate Saved Sets for Remaining Packages:\n");
			for (int i=0; i<packagePromotionSpecs.length; i++)
			{
				if (!processedPackages.contains(packagePromotionSpecs[i]))
				{
					String savedSetName = "PP" + requestId + packagePromotionSpecs[i].getChildRepositoryName() + packagePromotionSpecs[i].getId();
					report(report, "\tRepository: " + packagePromotionSpecs[i].getChildRepositoryName() + " [" + savedSetName + "]");
					if (jobNumber != null)
					{
						importData.updateImportJobStatus(jobNumber, "" + (i + 1), "0", "0", "0", null, null, "Create Saved Set " + savedSetName, null);
					}
					SavedSet savedSet = epimHelper.getSavedSet(packagePromotionSpecs[i].getChildRepositoryName(), savedSetName);
					if (savedSet == null)
					{
						if (epimHelper.createSavedSet(packagePromotionSpecs[i].getChildRepositoryName(), savedSetName, false))
						{
							savedSet = epimHelper.getSavedSet(packagePromotionSpecs[i].getChildRepositoryName(), savedSetName);
							if (savedSet == null)
							{
								report(report, "\t\tCreated saved set with different name than " + savedSetName);
								Debug.err.println("Package Promotion Job Failed (9)");
								action = "error";
							}
						}
						else
							{
							report(report, "\t\tFailed to create saved set " + savedSetName);
							jobErrors = "Failed to create saved set " + savedSetName;
							Debug.err.println("Package Promotion Job Failed (10)");
							action = "error";
						}
					}
					itemIds = null;
					PackagePromotionSpecification parentSpec = (PackagePromotionSpecification) ppsMap.get(packagePromotionSpecs[i].getParentRepositoryName());
					if (parentSpec != null)
					{
						String pAlias = parentSpec.getChildRepositoryAlias();
						String cAlias = packagePromotionSpecs[i].getChildRepositoryAlias();
						StringBuilder sql = new StringBuilder();
						// Starting from the parent's saved set, the query joins the parent
						// repository and then the child join SQL, and returns the distinct child
						// record ids.
						sql.append(String.format(
								"SELECT DISTINCT %s.%s " +
								"FROM B_SAVED_SET ss " +
								"JOIN B_SAVED_SET_ITEM ssi ON ss.SAVED_SET_ID = ssi.SAVED_SET_ID " +
								"JOIN B_MASTER_REPOSITORY_ITEM mri %s ON ssi.ITEM_ID = mri.ITEM_ID " +
								"JOIN %s %s ON mri.ITEM_ID = %s.%s " +
								"%s " +
								"WHERE ss.NAME = '%s'",
								dbQuery.identifiers(cAlias), dbQuery.identifiers("InternalRecordId"),
								dbQuery.withNoLock(),
								dbQuery.identifiers(parentSpec.getChildRepositoryName()), pAlias, pAlias, dbQuery.identifiers("InternalRecordId"),
								packagePromotionSpecs[i].getJoinSql(),
								("PP" + requestId + packagePromotionSpecs[i].getParentRepositoryName() + parentSpec.getId()).replace("'", "''")));  // Saved Set Name

						if (debugEnabled)
						{
							Debug.err.println("SavedSet Identification SQL=" + sql);
						}
						dbQuery.setSql(sql.toString());
						DBResultSet results = null;
						try
						{
							results = dbQuery.executeQuery();
							if (results != null)
							{
								ArrayList validIds = new ArrayList();
								while (results.next())
								{
									String idString = results.getString(0);
									if (idString != null && !idString.equalsIgnoreCase("NULL"))
									{
										validIds.add(idString);
									}
								}

								itemIds = new long[validIds.size()];
								if (debugEnabled)
								{
									Debug.err.println("Found " + validIds.size() + " records.");
								}
								for (int index = 0; index < validIds.size(); index++)
								{
									itemIds[index] = 0l;
									try
									{
										itemIds[index] = Long.parseLong((String) validIds.get(index));
									}
									catch (Exception e)
									{
										Debug.err.println("Failed to parse ID: " + validIds.get(index) + ": " + e.getMessage());
									}
								}
							}
						}
						catch (Exception e)
						{
							Debug.err.println("Failed to retrieve items for repository " + packagePromotionSpecs[i].getChildRepositoryName() + ": " + e.getMessage());
							report.println("Failed to retrieve items for repository " + packagePromotionSpecs[i].getChildRepositoryName() + ": " + e.getMessage());
							jobErrors = "Failed to retrieve items for repository " + packagePromotionSpecs[i].getChildRepositoryName() + ": " + e.getMessage();
							Debug.err.println("Package Promotion Job Failed (11)");
							action = "error";
							e.printStackTrace();
							dbQuery.close();
						}
					}

					if (itemIds != null && itemIds.length > 0)
					{
						report(report, "\t\tAdding " + itemIds.length + " records (" + timestampFormat.format(new Date()) + ").");
						if (!epimHelper.addItemsToSavedSet(packagePromotionSpecs[i].getChildRepositoryName(), savedSetName, itemIds))
						{
							report(report, "\t\t\tFailed to add " + itemIds.length + " items to saved set.");
							jobErrors = "Failed to add " + itemIds.length + " items to saved set.";
							Debug.err.println("Package Promotion Job Failed (12)");
							action = "error";
						}
					}
					else
					{
						report(report, "\t\tNo records added to saved set.");
					}
				}
			}
		}

		// The query goes back to the pool before the result is assembled. On error, the email text
		// and an Error job status carrying the last recorded message are added.
		dbQueryPool.freeQuery(dbQuery);
		ht.put("action", action);
		if (action.equals("error"))
		{
			ht.put("email.body", "Package Promotion process failed on package "+packageName+".  Please see the attached report for details.");
			ht.put("email.subject", "Failed to process Package Promotion for "+packageName);

			if (jobNumber != null)
			{
				importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "" + jobErrors, null, "Error", null);
			}
		}
		closeReport(report, reportFos);
		return ht;
	}



	/*
	 * Display the Package Tree, recursively.
	 */
	private void printPackageTree( String indent, HashMap parentMap, String repoName, PrintWriter report) {
		// Prints one repository per line, indented one tab deeper per level. Children come in
		// TreeSet order, so they are listed alphabetically. The recursion assumes the parent map
		// has no cycles.
		report.println( indent + repoName);
		TreeSet children = (TreeSet) parentMap.get(repoName);
		if ( children != null) {
			for ( Iterator child = children.iterator(); child.hasNext();) {
				String childName = (String) child.next();
				printPackageTree( indent + "\t", parentMap, childName, report);
			}
		}
	}

	/*
	 * Quote a value as an SQL string literal.
	 */
	private static String sqlString( String value) {
		// Doubles embedded quotes, so O'Neil becomes 'O''Neil'.
		return "'" + value.replace( "'", "''") + "'";
	}

	/*
	 * Validates the package
	 */
	public Hashtable packagePromotionValidate( NameSpace nameSpace)
		throws BICException
	{
	    epimHelper = epimHelper.getInstance();
	    Hashtable ht = new Hashtable();

		properties = retrieveWorkItemProperties( nameSpace);
        String reportDirectoryName = getProperty("reportDirectoryName");
        String workingDirectoryName = getProperty("reportWorkingDirectoryName");
        String reportFileName = getProperty("reportFileName");

        String workflowComment = getProperty("workflowComment");
        if (debugEnabled) {
        	Debug.err.println("workflowComment="+workflowComment);
        }

        // The job number is placed directly into SQL, so it is reduced to its numeric text: " 42 "
        // becomes "42". Without a job number the literal null is used. Text that is not a number
        // stops the step with an error.
        String jobNumber = getProperty( "jobId");
        String jobNumberSql = "null";

        ImportData importData = new ImportData();
        FileOutputStream reportFos = null;
        try {
        	reportFos = new FileOutputStream( workingDirectoryName + "/" + reportFileName, true);
        }
        catch( FileNotFoundException e) {
        	Debug.err.println( "Unable to open a file output stream for: " + workingDirectoryName + "/" + reportFileName + ": " + e.getMessage());
        }
        PrintWriter report = null;
        OutputStreamWriter reportOsw = null;
        if ( reportFos != null) {
        	try {
        		reportOsw = new OutputStreamWriter(reportFos,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (reportOsw != null) {
				report = new PrintWriter( reportOsw);
			}
        }
        String savedSetId = getProperty("savedSetId");
        // The default target level is 5. A workflow comment matching a level letter in any case,
        // such as "B", sets the target to 2 and turns on raising for specs that allow it.
        int targetValidationLevel = 5;
        boolean raiseValidationLevel = false;
        if ( workflowComment !=null) {
        	for ( int i=1; i < VALIDATION_LEVELS.length; i++) {
        		if ( workflowComment.equalsIgnoreCase(VALIDATION_LEVELS[i])) {
                		targetValidationLevel = i;
                		report(report, "Raise validation level to: " + workflowComment.toUpperCase());
                		raiseValidationLevel = true;
                        break;
        		}
        	}
        }

        String action = "success";
        boolean processPromotion = true;
        DBQuery dbQuery = dbQueryPool.getQuery();
        HashMap update = null;
        PackagePromotionSpecification[] packagePromotionSpecs = null;
        HashMap ppsMap = new HashMap();
        // Work-table rows carry the package id, so this second index finds a spec from a row.
        HashMap ppsIdMap = new HashMap();
        String packageName = getProperty( "Package Name");
        if ( packageName != null) {
        	packagePromotionSpecs =
        		PackagePromotionSpecification.getPackagePromotionSpecification( packageName, report);
        }
        if ( debugEnabled) {
        	Debug.err.println( "packagePromotionSpecs="+packagePromotionSpecs);
        }
        if ( packagePromotionSpecs != null) {
        	for ( int i=0; i < packagePromotionSpecs.length; i++) {
        		ppsMap.put( packagePromotionSpecs[i].getChildRepositoryName(), packagePromotionSpecs[i]);
        		ppsIdMap.put( packagePromotionSpecs[i].getId(), packagePromotionSpecs[i]);
        	}
        }
        else {
        	// Error - could not get the top level promotion spec.
        	report( report, "No Package Promotion specification found for " + packageName);
        	Debug.err.println("Package Promotion Job Failed (13)");
        	action = "error";
        	processPromotion = false;
        }
        if ( processPromotion && jobNumber != null) {
        	try {
        		jobNumberSql = String.valueOf( Long.parseLong( jobNumber.trim()));
        	}
        	catch( NumberFormatException e) {
        		report( report, "Invalid job number: " + jobNumber);
        		Debug.err.println("Package Promotion Job Failed (13)");
        		action = "error";
        		processPromotion = false;
        	}
        }
        if ( debugEnabled) {
        	Debug.err.println( "Validate the groups");
        }
        /**
         *	Validate the saved set of each package promotion specification, starting with the last one.
         */
        if ( processPromotion) {
        	String repositoryName = null;
        	String savedSetName = null;
        	report( report, "\nValidate Saved Sets for Packages:\n");
        	// Validates packages from the last spec back to the first and stops at the first
        	// failed validation job.
        	for ( int i=packagePromotionSpecs.length-1; i>=0 && processPromotion; i--) {

        		update = new HashMap();
        		repositoryName = packagePromotionSpecs[i].getChildRepositoryName();
        		savedSetName = "PP" + savedSetId + packagePromotionSpecs[i].getChildRepositoryName() + packagePromotionSpecs[i].getId();
	   	   	   	if ( debugEnabled) {
					Debug.err.println("Validation repository: "+repositoryName+" saved set: "+savedSetName);
				}

				if ( jobNumber != null) {
					importData.updateImportJobStatus(jobNumber, "" + (i+1),"0", "0", "0", null, null, "Validate " + repositoryName, null);
				}

     	       	report( report, "\n\n\tValidate Repository: " + repositoryName + "  Saved Set: [" + savedSetName + "]\n");
     	       	if ( debugEnabled) {
     	       		Debug.err.println("Raise Validation Level " + packagePromotionSpecs[i].isRaiseValidationLevel());
     	       	}
	       	   	// Only records in the package's saved set whose level is 0 or above the target are
	       	   	// lowered to the target. With target 2, records at 0, 3, 4 or 5 become 2, while
	       	   	// records at 1 or 2 keep their level.
	       	   	if ( packagePromotionSpecs[i].isRaiseValidationLevel() && raiseValidationLevel) {
	       	   		report( report, "\t\tRaise validation level to: " + VALIDATION_LEVELS[targetValidationLevel] + "\n");
	       	   	   	StringBuffer sql = new StringBuffer();
	       	   	   	sql.append("update B_MASTER_REPOSITORY_ITEM set VALIDATION_LEVEL_IND = " + targetValidationLevel + " ");
	       	   	   	sql.append("WHERE ITEM_ID IN ");
	       	   	   	sql.append("(select mi.ITEM_ID from B_MASTER_REPOSITORY_ITEM mi ");
	       	   	   	sql.append("join B_SAVED_SET_ITEM ssi on ssi.ITEM_ID = mi.ITEM_ID ");
	       	   	   	sql.append("join B_SAVED_SET ss on ss.SAVED_SET_ID = ssi.SAVED_SET_ID ");
	       	   	   	sql.append("where ss.NAME = " + sqlString( savedSetName) + " ");
	       	   	   	sql.append("AND (mi.VALIDATION_LEVEL_IND = 0 ");
	       	   	   	sql.append("OR mi.VALIDATION_LEVEL_IND > " + targetValidationLevel + "))");
	         		dbQuery.setSql( sql.toString());
	       	   	   	if ( debugEnabled) {
		   				Debug.err.println("Raise Validation Level SQL="+sql);
	         		}
	        		try {
	        			int numRows = dbQuery.executeUpdate();
	        			report( report, "\t\tRaised validation level on " + numRows + " records (" + timestampFormat.format( new Date()) + ").");
	        		}
	        		catch( Exception e) {
	        			Debug.err.println( "Failed to update validation level for items in repository " + repositoryName + ": " + e.getMessage());
	        			StringBuffer sb = new StringBuffer();
	        			sb.append( "Failed to update validation level for items in repository " + repositoryName + ": ");
	        			report.println(sb.toString()+e.getMessage());
	        			e.printStackTrace();
	        			dbQuery.close();
	        		}

	       	   	}
	       	   	// Package Errors is cleared before validation, so flags left from an earlier run
	       	   	// do not stay on records that now pass.
	       	   	if ( packagePromotionSpecs[i].isUpdatePackageErrors()) {
	       	   		// Clear any errors prior to processing the records.
    	 	 		report( report, "\tClearing Package Errors from " + repositoryName);
    	 	 		update = new HashMap();
    	 	 		update.put( "Package Errors", "");
    	 	 		updateRepository( repositoryName, savedSetName, update, report, jobNumber);
	         	}
     	       	report( report, "\t\tPerforming validation (" + timestampFormat.format( new Date()) + ").");
     	       	if ( debugEnabled) {
     	       		Debug.err.println( "Validate saved set.");
     	       	}
        		if ( !validateRepository( repositoryName, savedSetName, report, jobNumber, workingDirectoryName)) {
        			processPromotion = false;
        			Debug.err.println("Package Promotion Job Failed (14)");
        			action = "error";
        		}
    		}
        }

        if ( processPromotion) {
        	/**
        	 * Identify failing packages and fill a work table with the packages and their associated records.
        	 */
        	if ( debugEnabled) {
        		Debug.err.println( "Update package valid flags on top level records.");
        	}
        	report( report, "\nPackages with validation errors:");
	    	HashMap invalidPackages = new HashMap();
	    	// Writes one PP_WorkTable row per package record. Root rows come from the root PP set
	    	// with a null parent. Child rows are joined to their parent record through the spec's
	    	// join SQL and are limited to records in both the parent's and the child's PP sets.
	    	// childStatus holds HAS_ERROR_IND.
	    	for ( int i=0; i < packagePromotionSpecs.length; i ++) {
	    		HashMap promotionProperties = new HashMap();
	    		StringBuffer workSql = new StringBuffer();
 	    		String cAlias = packagePromotionSpecs[i].getChildRepositoryAlias();
 	   			String childRepositoryName = packagePromotionSpecs[i].getChildRepositoryName();
 	   			String cJoinSql = packagePromotionSpecs[i].getJoinSql();
 	   			String[] displayAttributes = packagePromotionSpecs[i].getDisplayAttributes();
 	   			HashMap<String, String> ssInternalPrimaryKey =
 	   				epimHelper.getPrimaryKeyForRepository( childRepositoryName);
 	   			StringBuffer primaryKeySql = new StringBuffer();
 	   			// Builds a readable key from the display attributes, such as Code=A1; Name=Widget,
 	   			// with 'null' for missing values. The concatenation operator follows the database
 	   			// type.
 	   			for ( int a=0; a < displayAttributes.length; a++) {
 	   				if ( primaryKeySql.length() > 0) {
 	   					primaryKeySql.append( dbQuery.getDatabaseType().equals("PostgreSQL") ? "||'; '||" : "+'; '+");
 	   				}

 	   				primaryKeySql.append( "'"+displayAttributes[a]+
 	   						"=' "+(dbQuery.getDatabaseType().equals("PostgreSQL") ? "||" : "+")+" coalesce(cast("+cAlias+"."+dbQuery.identifiers(epimHelper.viewNameForAttribute(childRepositoryName, displayAttributes[a]))+
 	   						" as VARCHAR), 'null')");

 	   			}
 	   			if ( i == 0) {
 	   				workSql.append("SELECT " + jobNumberSql + " as jobNumber," + packagePromotionSpecs[i].getId()+" as packageId, " +
 	   						"null as parentRepository, null as parentRepositoryId, ");
 	   				workSql.append("null as parentId, '" +
 	 	 	   				packagePromotionSpecs[i].getChildRepositoryName() + "' as childRepository, ");
 	   				workSql.append("null as childRepositoryId, " +
 	 	 	   			cAlias +"."+dbQuery.identifiers("InternalRecordId")+" as childId, ");
 	     	 	   	workSql.append(primaryKeySql + " as childPrimaryKey, ");
 	     	 	   	workSql.append("mri" + cAlias + ".HAS_ERROR_IND as childStatus ");
 	     	 	    workSql.append(" FROM B_SAVED_SET ss");
 	     	 	    workSql.append(" JOIN B_SAVED_SET_ITEM ssi ON ss.SAVED_SET_ID = ssi.SAVED_SET_ID");
 	     	 	    workSql.append(" JOIN B_MASTER_REPOSITORY_ITEM mrir0 "+dbQuery.withNoLock() +" ON ssi.ITEM_ID = mrir0.ITEM_ID");
 	     	 	    workSql.append(" JOIN "+dbQuery.identifiers(childRepositoryName)+" " + cAlias + " ON mri"+cAlias+".ITEM_ID = "+cAlias+"."+dbQuery.identifiers("InternalRecordId"));
 	   				workSql.append(" WHERE ss.NAME = " + sqlString("PP" + savedSetId + packagePromotionSpecs[0].getChildRepositoryName() + packagePromotionSpecs[0].getId()));

 	   			}
 	   			else {
  	   				PackagePromotionSpecification ppps = packagePromotionSpecs[i].getParent();
 	 	 	   		String parentId = "null";
 	 	 	   		String pAlias = "null";
 	 	 	   		String parentRepositoryName = "null";
 	 	 	   		if ( ppps != null) {
 	 	 	   			pAlias = ppps.getChildRepositoryAlias();
      	 	 	   		parentRepositoryName = ppps.getChildRepositoryName();
      	 	 	   		parentId = pAlias + "." + dbQuery.identifiers("InternalRecordId");
     	 	   			workSql.append("SELECT " + jobNumberSql + " as jobNumber," + packagePromotionSpecs[i].getId() + " as packageId, '" +
     	 	 	   				dbQuery.identifiers(parentRepositoryName)+"' as parentRepository, null as parentRepositoryId, ");
     	 	   			workSql.append(parentId+" as parentId, '" +
     	 	   					dbQuery.identifiers(packagePromotionSpecs[i].getChildRepositoryName()) + "' as childRepository, ");
     	 	   			workSql.append("null as childRepositoryId, " +
     	 	   				cAlias+"."+dbQuery.identifiers("InternalRecordId")+" as childId, ");
     	 	     	 	workSql.append(primaryKeySql + " as childPrimaryKey, ");
     	 	     	 	workSql.append("mri" + cAlias + ".HAS_ERROR_IND as childStatus ");
     	 	    	 	workSql.append(" FROM B_SAVED_SET ss");
     	 	    	 	workSql.append(" JOIN B_SAVED_SET_ITEM ssi ON ss.SAVED_SET_ID = ssi.SAVED_SET_ID");
     	 	    	 	workSql.append(" JOIN B_MASTER_REPOSITORY_ITEM mri" + pAlias + dbQuery.withNoLock() +" ON ssi.ITEM_ID = mri" + pAlias + ".ITEM_ID");
     	 	    	 	workSql.append(" JOIN "+dbQuery.identifiers(parentRepositoryName) + " "+pAlias+" ON mri"+pAlias+".ITEM_ID = "+pAlias+"."+dbQuery.identifiers("InternalRecordId"));
     	 	    	 	workSql.append(cJoinSql);
     	 	    	 	workSql.append(" JOIN B_SAVED_SET_ITEM ssi" + cAlias + " ON ssi" + cAlias + ".ITEM_ID = " + cAlias + "."+dbQuery.identifiers("InternalRecordId"));
     	 	    	 	workSql.append(" JOIN B_SAVED_SET ss"+cAlias+" ON ssi"+cAlias+".SAVED_SET_ID = ss"+cAlias+".SAVED_SET_ID");
     	 	    	 	workSql.append(" LEFT OUTER JOIN B_MASTER_REPOSITORY_ITEM mri" + cAlias + "" +dbQuery.withNoLock() +" ON mri"+cAlias+".ITEM_ID = "+cAlias+"."+dbQuery.identifiers("InternalRecordId"));
     	 	    	 	workSql.append(" WHERE ss.NAME = " + sqlString("PP" + savedSetId + ppps.getChildRepositoryName() + ppps.getId()));
     	 	    	 	workSql.append(" AND ss"+cAlias+".NAME = " +
     	 	    	 		sqlString("PP" + savedSetId + packagePromotionSpecs[i].getChildRepositoryName()+ packagePromotionSpecs[i].getId()));
 	 	 	   		}
	 	 	   		else {
	 	 	   			// Error, could not find the parent spec so we can't compute the child records.
	 	 	   			Debug.err.println("Parent Spec not found for child spec " + i + " id="+packagePromotionSpecs[i].getId());
	 	 	   		}
 	 	   		}
		 	 	try {
		 	   		dbQuery.setSql("INSERT INTO PP_WorkTable(jobNumber, packageId, parentRepository, parentRepositoryId, parentId, childRepository, childRepositoryId, childId, childPrimaryKey, childStatus) " + workSql);
					if ( debugEnabled) {
						Debug.err.println( "Updating work table with sql="+dbQuery.getSql());
					}
					int rowCount = dbQuery.executeUpdate();
        			if ( debugEnabled) {
        				Debug.err.println( "Inserted " + rowCount + " rows.");
        			}
		 	   	}
		 	   	catch( Exception e) {
		 	   		Debug.err.println( "Failed to insert records for Package ID=" + packagePromotionSpecs[i].getId() + ": " + e.getMessage());
		 	   		report.println( "Failed to insert records for Package ID=" + packagePromotionSpecs[i].getId() + ": "+e.getMessage());
		 	  		Debug.err.println("Package Promotion Job Failed (15)");
		 	  		action = "error";
		 	  		e.printStackTrace();
		 	   		dbQuery.close();
		 	   	}
	    	}
	    	// Set the packageParentRepository as the entry point to each package
	    	// unless the parent itself is a package (treat the grandparent as the entry point.)
	    	boolean identifyRootRecords = true;
	    	// Repeatedly replaces a row's parentId with its parent row's parentId until no row
	    	// changes, so every row ends up pointing at its root record. For Root R, Mid M and
	    	// Leaf L, the first pass sets L's parent to R, and the second pass changes nothing.
	    	// Two dialect variants of the statement are supplied.
	    	dbQuery.setSql( "update pp1 set pp1.parentId = pp2.parentId from PP_Worktable pp1 join PP_WorkTable pp2 on pp1.parentId = pp2.childId and pp1.jobNumber = pp2.jobNumber where pp2.parentRepository is not null and pp1.jobNumber = '"+jobNumberSql+"'",
	    			"update PP_WorkTable pp1 set parentId = pp2.parentId from PP_WorkTable pp2 where pp1.parentId = pp2.childId and pp1.jobNumber = pp2.jobNumber and pp2.parentRepository is not null and pp1.jobNumber = '"+jobNumberSql+"'");
			if ( debugEnabled) {
				Debug.err.println( "Updating work table records for grandparents with sql="+dbQuery.getSql());
			}
			while ( identifyRootRecords) {
				int rowCount = 0;
				try {
					rowCount = dbQuery.executeUpdate();
    	 			if ( debugEnabled) {
    	 				Debug.err.println( "Updated " + rowCount + " rows.");
    	 			}
				}
				catch( Exception e) {
					Debug.err.println( "Failed to update work table for jobNumber=" + jobNumber + ": " + e.getMessage());
	     	  		report.println( "Failed to update work table for jobNumber=" + jobNumber + ": "+e.getMessage());
	     	  		Debug.err.println("Package Promotion Job Failed (16)");
	     	  		action = "error";
	     	  		e.printStackTrace();
		     	   	dbQuery.close();

				}
				// A failed update also leaves rowCount at 0, which ends the loop.
				if ( rowCount == 0) {
					identifyRootRecords = false;
				}
			}
	    	// Root rows then point at themselves, so every row of one package shares that
	    	// package's root id in parentId.
	    	dbQuery.setSql( "update PP_Worktable set parentId = childId WHERE parentId IS NULL AND jobNumber = " + jobNumberSql);
			if ( debugEnabled) {
				Debug.err.println( "Updating work table records for grandparents with sql="+dbQuery.getSql());
			}
   				int rowCount = 0;
   				try {
    	 			rowCount = dbQuery.executeUpdate();
    	 			if ( debugEnabled) {
    	 				Debug.err.println( "Updated " + rowCount + " root rows.");
    	 			}
    	 		}
    	 	   	catch( Exception e) {
    	 	   		Debug.err.println( "Failed to update root rows for jobNumber=" + jobNumber + ": " + e.getMessage());
	     	  		report.println( "Failed to update root rows for jobNumber=" + jobNumber + ": "+e.getMessage());
	     	  		Debug.err.println("Package Promotion Job Failed (17)");
	     	  		action = "error";
	     	  		e.printStackTrace();
		     	   	dbQuery.close();
    	 	   	}

    	 	update = new HashMap();
    	 	// Each promotion property maps a root attribute to a work item property name. Its
    	 	// value is read through getProperty and written only to valid root packages.
    	 	HashMap promotionProperties = packagePromotionSpecs[0].getPromotionProperties();
            if ( promotionProperties.size() > 0) {
            	for ( Iterator props = promotionProperties.keySet().iterator(); props.hasNext(); ) {
            		String attributeName = (String) props.next();
            		String propertyName = (String) promotionProperties.get( attributeName);
            		if ( attributeName != null && attributeName.trim().length() > 0 &&
            			propertyName != null && propertyName.trim().length() > 0) {
                			String propertyValue = getProperty( propertyName);
                			update.put( attributeName, propertyValue);
            		}
    	        }
            }
    	    /**
	    	 * Now, for each top-level record, apply any promotion properties and set to valid.
	    	 */
	    	dbQuery.setSql("select COUNT(parentId) from (select distinct parentId from PP_WorkTable where jobNumber = "+jobNumberSql+" AND childStatus > 0) v");
	    	DBResultSet countResults = null;
	    	String topLevelRows = "";
			if ( debugEnabled) {
				Debug.err.println( "Invalid Packages count SQL="+dbQuery.getSql());
	 	 	}
	        try {
	  			countResults = dbQuery.executeQuery();
	  			if ( countResults != null && countResults.next()) {
	  				topLevelRows = countResults.getString( 0);
	  				if (debugEnabled) {
	  					Debug.err.println( "Update final package records found=" + topLevelRows);
	  				}
	  	   		}
	  			else if ( debugEnabled) {
	  				Debug.err.println( "No final package records found");
	  			}
	        }
		   	catch( Exception e) {
		   		Debug.err.println( "Failed to retrieve count for items for package " + packagePromotionSpecs[0].getChildRepositoryName() + ": " + e.getMessage());
	     	  	report.println( "Failed to retrieve count for items for package " + packagePromotionSpecs[0].getChildRepositoryName() + ": "+e.getMessage());
	     	  	Debug.err.println("Package Promotion Job Failed (18)");
	     	  	action = "error";
	     	  	e.printStackTrace();
		     	dbQuery.close();
		   	}

		   	StringBuffer sql = new StringBuffer();
	    	// Selects the root rows of failing packages plus every failing row, ordered by root id
	    	// and then package id. The loop below treats a row with a null parentRepository as the
	    	// start of the next package.
	    	sql.append("select * from");
	    	sql.append(" (select * from PP_WorkTable ");
	    	sql.append(" where jobNumber = " + jobNumberSql + " AND parentRepository is NULL");
	    	sql.append(" AND childId in (select parentId from PP_WorkTable where parentId is NOT NULL and childStatus > 0)");
	    	sql.append(" UNION");
	    	sql.append(" select * from PP_WorkTable where jobNumber = " + jobNumberSql + " AND childStatus > 0) v");
	    	sql.append(" order by v.parentId, v.packageId");
		   	dbQuery.setSql(sql.toString());
		   	if ( debugEnabled) {
	   			Debug.err.println( "New Invalid Packages SQL="+sql);
	   		}
		   	DBCursorResultSet results = null;
		   	try {
	  			results = dbQuery.executeCursorQuery();
	  			if ( results != null) {
	  				HashMap errorRecords = new HashMap();
	  				String oldPackageInternalId = null;
	  				String oldPrimaryKeyValue = null;
	  				String oldRepositoryName = null;
	  				long updateCount = 0;
	  		        long errorCount = 0;
	  		        String jobErrors = "";
	  				long updateStatusTime = System.currentTimeMillis();

			   	   	while ( results.next()) {
			   	   		if ( debugEnabled && oldPackageInternalId == null) {
			   	   			Debug.err.println("Found package error records.");
			   	   		}
			   	   		String packageId = results.getString( "packageId");
			   	   		String parentRepository = results.getString( "parentRepository");
			   	   		String parentId = results.getString( "parentId");
			   	   		String childRepository = results.getString( "childRepository");
			   	   		String childId = results.getString( "childId");
			   	   		String childPrimaryKey = results.getString( "childPrimaryKey");
			   	   		String childStatus = results.getString( "childStatus");
			   	   		String rootRecordId = results.getString( "rootRecordId");

			   	   		if (debugEnabled) {
			   	   			Debug.err.println( "Checking packageId="+packageId+", childRepository="+childRepository
			   	   					+", childId="+childId +", childStatus="+childStatus);
			   	   		}
			   	   		// Reaching a new root row reports the previous package's collected errors
			   	   		// and starts a fresh map for the new one.
			   	   		if ( parentRepository == null) {
			   	   			/**
				   	   		 * First, report and reset the values for the last record, if there was a row prior to this one.
				   	   		 */
			   	   			if ( oldPackageInternalId != null) {
			   	   				if ( debugEnabled) {
					   	   			Debug.err.println("Update package ID="+oldPackageInternalId+", key="+oldPrimaryKeyValue);
					   	   		}
			   	   				reportPackage(
			   	   					packagePromotionSpecs, errorRecords,
			   	   					oldRepositoryName, oldPackageInternalId, oldPrimaryKeyValue,
			   	   					invalidPackages, report, ppsIdMap);
					   	   		errorRecords = new HashMap();
			   	   			}
			   	   			oldPackageInternalId = childId;
			   	   			oldPrimaryKeyValue = childPrimaryKey;
			   	   			oldRepositoryName = childRepository;
			   	   		}

			   	   		HashMap packageIdErrors = (HashMap)errorRecords.get( packageId);
			   	   		if ( packageIdErrors == null) {
			   	   			packageIdErrors = new HashMap();
			   	   			errorRecords.put( packageId, packageIdErrors);
			   	   		}
			   	   		// Check if this record is valid or whether warnings are being promoted.
			   	   		PackagePromotionSpecification pps =
			   	   			(PackagePromotionSpecification)ppsIdMap.get( packageId);
			   	   		// A row counts as an error unless its status is 0, or 1 while that spec
			   	   		// promotes warnings. Only the first entry per record is kept. Status 1 is
			   	   		// labelled Warning, 2 Unknown, 3 Severe, and any other value keeps its raw
			   	   		// text.
			   	   		if ( !childStatus.equals("0") &&
			   	   			!(childStatus.equals("1") && pps.isPromoteWarnings()) &&
			   	   			!packageIdErrors.containsKey( childId)) {
			   	   			String errorCode = "UNKNOWN";
			   	   			if ( childStatus.equals("1")) {
			   	   				errorCode = "Warning";
			   	   			}
			   	   			else if ( childStatus.equals("2")) {
			   	   				errorCode = "Unknown";
			   	   			}
			   	   			else if ( childStatus.equals("3")) {
			   	   				errorCode = "Severe";
			   	   			}
			   	   			else {
			   	   				errorCode = childStatus;
			   	   			}
			   	   			packageIdErrors.put( childId, childPrimaryKey+"("+errorCode+")");
			   	   			if ( debugEnabled) {
			   	   				Debug.err.println( "This record has an error: " + " errorCode=" + errorCode);
			   	   			}
			   	   		}

			   	   		// The tracking job status is refreshed at most every 10 seconds while rows
			   	   		// are scanned.
			   	   		if ( System.currentTimeMillis() - updateStatusTime > 10000) {
							if ( jobNumber != null) {
								importData.updateImportJobStatus(jobNumber, topLevelRows, "" + updateCount, "0", "0", "" + errorCount, null, "Update Packages" , jobErrors);
							}
							updateStatusTime = System.currentTimeMillis();
					    }

			   	   	}
			   	   	results.close();
			   	   	dbQuery.close();
	   	   			// The last package has no following root row to trigger its report, so it is
	   	   			// reported after the loop.
	   	   			if ( oldPackageInternalId != null) {
	   	   				if ( debugEnabled) {
				   	   			Debug.err.println("Update final package ID="+oldPackageInternalId+", key="+oldPrimaryKeyValue);
				   	   		}
		   	   			reportPackage(
		   	   					packagePromotionSpecs, errorRecords,
		   	   					oldRepositoryName, oldPackageInternalId, oldPrimaryKeyValue,
		   	   					invalidPackages, report, ppsIdMap);
	   	   			}
			   	   	if ( debugEnabled) {
			   	   		Debug.err.println( "Total Number of invalid packages: " + invalidPackages.size());
			   	   	}

			   	   	/**
		   	   		 * Build a saved set with all of the invalid packages.
		   	   		 */
			   	   	if ( invalidPackages.size() > 0) {
			   	   		report( report,  "\t\tSetting SEVERE error on " + invalidPackages.size() + " records.\n");
			   	   		if ( debugEnabled) {
			   	   			Debug.err.println( "Creating invalid saved set for " + packagePromotionSpecs[0].getChildRepositoryName() + " with " +
			   	   					invalidPackages.size() + " records.");
			   	   		}
     		   	   		long[] ids = new long[ invalidPackages.size()];
			   	   		int index = 0;
			   	   		String idStr = null;
			   	   		for ( Iterator id = invalidPackages.keySet().iterator(); id.hasNext(); index++) {
			   	   			idStr = (String) id.next();
			   	   			ids[index] = 0;
			   	   			try {
			   	   				ids[index] = Long.parseLong( idStr);
			   	   			}
			   	   			catch( Exception e) {
			   	   				Debug.err.println( "Failed to parse invalid id: " + idStr);
			   	   			}
			   	   		}
			   	   		if ( packagePromotionSpecs[0].isUpdatePackageErrors()) {
			   	   			action = createSavedSet(
     								"PPI" + savedSetId + packagePromotionSpecs[0].getChildRepositoryName() + packagePromotionSpecs[0].getId(),
     								report, ids, packagePromotionSpecs[0].getChildRepositoryName(), jobNumber, action);
			   	   			if ( !action.equals("error")) {
			   	   				if ( debugEnabled) {
						     		   	Debug.err.println("Set Package Errors = Yes on invalid saved set in "+packagePromotionSpecs[0].getChildRepositoryName());
						     		}
			   	   				HashMap setErrorUpdate = new HashMap();
			 	     		 	 	setErrorUpdate.put("Package Errors", "Yes");
			 	     		 	 	updateRepository(
 			 	     		 	 		packagePromotionSpecs[0].getChildRepositoryName(),
			         	     		 	"PPI" + savedSetId + packagePromotionSpecs[0].getChildRepositoryName() + packagePromotionSpecs[0].getId(),
			         	     		setErrorUpdate, report, jobNumber);
						     	}
			   	   			else {
			   	   				Debug.err.println("Package Promotion Job Failed (19)");
			   	   			}
			   	   		}
			  	   		String savedSetName = "PP" + savedSetId + packagePromotionSpecs[0].getChildRepositoryName() + packagePromotionSpecs[0].getId();
			  	   		if ( ids.length > 0) {
			  	   			if ( epimHelper.removeItemsFromSavedSet( packagePromotionSpecs[0].getChildRepositoryName(), savedSetName, ids)) {
			  	   				report.println("\n\t\t" + ids.length + " items removed from the saved set " + savedSetName);
			  	   			}
			  	   			else {
			  	   				Debug.err.println("\t\tFailed to remove " + ids.length + " items from the saved set " + savedSetName);
			  	   				report.println("\t\tFailed to remove " + ids.length + " items from the saved set " + savedSetName);
			  	   				Debug.err.println("Package Promotion Job Failed (20)");
			  	   				action = "error";
			  	   			}
			  	   		}
			   	   	}
			   	   	else {
			     	   	report( report, "\tNo Invalid packages found.");
			     	}
		   	   		/**
		   	   		 * Build a saved set with all of the packages that are valid.
		   	   		 */
		   	   		ArrayList validPackages = new ArrayList();
	     		   	/**
   					 *	Get all of the items that are part of the current saved set.
             	   	 */
     		   	   	long[] ids = epimHelper.getItemIdsForSavedSet( packagePromotionSpecs[0].getChildRepositoryName(), "PP" + savedSetId + packagePromotionSpecs[0].getChildRepositoryName() + packagePromotionSpecs[0].getId());
     		   		// Valid packages are the root PP set items not found among the invalid ids. A
     		   		// PPV set is created and updated only when there are valid packages and at
     		   		// least one promotion property.
     		   		if ( ids != null && ids.length > 0) {
     		   			for ( int i=0; i < ids.length; i++) {
     		   				if ( !invalidPackages.containsKey( "" + ids[i])) {
     		   					validPackages.add( new Long( ids[i]));
     		   				}
     		   			}
     		   		}

	     		   	if ( debugEnabled) {
	     		   		Debug.err.println( "Total number of valid packages: " + validPackages.size() + " update="+update);
	     		   	}
	     		   	if ( validPackages.size() > 0 && update.size() > 0) {
     		   			ids = new long[ validPackages.size()];
     		   			Long packageId;
     		   			for ( int i=0; i < ids.length; i++) {
     		   				ids[i] = 0;
             		   		try {
             		   			 packageId = (Long) validPackages.get( i);
             		   			 ids[i] = packageId.longValue();
             		   		 }
             		   		catch( Exception e) {
             		   			Debug.err.println( "Failed to retrieve package ID: " + e.getMessage());
             		   		}

     		   			}
     		   			action = createSavedSetAndUpdate(
        		   			"PPV" + savedSetId + packagePromotionSpecs[0].getChildRepositoryName() + packagePromotionSpecs[0].getId(),
         	     		 	report, ids, update, packagePromotionSpecs[0].getChildRepositoryName(), jobNumber, action);
     		   		}

	  			}
	  			// No values found.
	  			else {
	  				report.println("\tNo package records found.");
	  				Debug.err.println("Package Promotion Job Failed (21)");
	  				action = "error";
	  			}
		   	}
		   	catch( Exception e) {
		 	   	Debug.err.println( "Failed to retrieve items for package " + packagePromotionSpecs[0].getChildRepositoryName() + ": " + e.getMessage());
		 	   	report.println( "Failed to retrieve items for package " + packagePromotionSpecs[0].getChildRepositoryName() + ": "+e.getMessage());
		 	   	e.printStackTrace( Debug.getErr());
		 	  	Debug.err.println("Package Promotion Job Failed (22)");
		 	  	action = "error";
		 	}

	   		if ( debugEnabled) {
	   			Debug.err.println("Update non-top-level records");
	   		}
	     	report( report, "\nRemove invalid records in non-top level repositories.");
     	    String packageRepositoryName = packagePromotionSpecs[0].getChildRepositoryName();
     	    String packageRepositoryAlias = packagePromotionSpecs[0].getChildRepositoryAlias();
     	    String packageId = packagePromotionSpecs[0].getId();

     		// Handles each non-root spec. The query joins every child row to its parent row, whose
     		// parentId is now the root id, and left-joins the root PP set. A missing v.ITEM_ID
     		// therefore means the package's root was removed as invalid or was never in the set.
     		for ( int i=1; i < packagePromotionSpecs.length; i ++) {

     			report( report, "\n\tRepository: " + packagePromotionSpecs[i].getChildRepositoryName() +
     				"  Package Promotion Spec ID: " + packagePromotionSpecs[i].getId() +
     				"  Package-Dependent: " + packagePromotionSpecs[i].isPackageDependent() +
     				" (" + timestampFormat.format( new Date()) + ")\n");
     			sql = new StringBuffer();
     			StringBuffer countSql = new StringBuffer();
     			StringBuffer retrieveSql = new StringBuffer();
 	    		String cAlias = packagePromotionSpecs[i].getChildRepositoryAlias();
 	   			String childRepositoryName = packagePromotionSpecs[i].getChildRepositoryName();
 	   			String childId = packagePromotionSpecs[i].getId();
	   			String cJoinSql = packagePromotionSpecs[i].getJoinSql();
 	   			String[] displayAttrs = packagePromotionSpecs[i].getDisplayAttributes();
 	   			StringBuffer primaryKeySql = new StringBuffer();
 	   			for ( int a=0; a < displayAttrs.length; a++) {
 	   				if ( primaryKeySql.length() > 0) {
 	   					primaryKeySql.append( "+'; '+");
 	   				}
 	   				String attrName = displayAttrs[a];
 	   				primaryKeySql.append("'"+attrName+"=' + cast("+cAlias+".["+attrName+"] as VARCHAR)");
 	   			}

     			if ( jobNumber != null) {
					importData.updateImportJobStatus(jobNumber, topLevelRows, "0", "0", "0", "0", null,"Update " + childRepositoryName + " items", null);
				}
    			long updateCount = 0;
	            long errorCount = 0;
	            String jobErrors = "";
    			long updateStatusTime = System.currentTimeMillis();

	            retrieveSql.append("SELECT DISTINCT v.ITEM_ID,  pp.childId ,pp.childPrimaryKey, pp.childStatus");
 	            // Counts the distinct parent rows for this package id, used only as the progress
 	            // figure for the status update.
 	            countSql.append("SELECT DISTINCT count(ppp.childId)");

                sql.append(" from PP_WorkTable pp");
                sql.append(" join PP_WorkTable ppp on pp.parentId = ppp.childId and pp.jobNumber = ppp.jobNumber");
     			sql.append(" left outer join (select ssi.* from  B_SAVED_SET_ITEM ssi");
     			sql.append(" join B_SAVED_SET ss on ss.SAVED_SET_ID = ssi.SAVED_SET_ID");
     			sql.append(" where ss.NAME = " + sqlString("PP" + savedSetId +packageRepositoryName+ packageId));
     			sql.append(") v on v.ITEM_ID = pp.parentId ");
     			sql.append(" where pp.jobNumber = "+jobNumberSql);
     			sql.append(" and pp.packageId = "+packagePromotionSpecs[i].getId());

     			countSql.append(sql);
     			dbQuery.setSql(countSql.toString());
     	    	countResults = null;
     	    	topLevelRows = "";
     			if ( debugEnabled) {
     				Debug.err.println( "Invalid " + packageRepositoryName + " records count for " + childRepositoryName + " SQL="+countSql);
     	 	 	}
     	        try {
     	  			countResults = dbQuery.executeQuery();
     	  			if ( countResults != null && countResults.next()) {
     	  				topLevelRows = countResults.getString( 0);
     	  				if (debugEnabled) {
     	  					Debug.err.println( "Update final package records for non-root level found=" + topLevelRows);
     	  				}
     	  	   		}
     	  			else if ( debugEnabled) {
     	  				Debug.err.println( "No final package records for non-root level found");
     	  			}
     	        }
     		   	catch( Exception e) {
     		   		Debug.err.println("\t\tFailed to retrieve item count for package child: " + e.getMessage());
     		   		report.println("\t\tFailed to retrieve item count for package child: " + e.getMessage());
     		   		Debug.err.println("Package Promotion Job Failed (23)");
     		   		action = "error";
     		   		e.printStackTrace();
     			   	dbQuery.close();
     		   	}
     		   	retrieveSql.append( sql);
				if ( debugEnabled) {
	     			Debug.err.println( "Invalid " + packageRepositoryName + " records for " + childRepositoryName + " SQL="+retrieveSql);
	     		}
				HashMap invalidRecords = new HashMap();
				results = null;
				dbQuery.setSql( retrieveSql.toString());
		   	   	try {
		  			results = dbQuery.executeCursorQuery();
		  			if ( results != null) {
		  				if (debugEnabled) {
			  	   			Debug.err.println( "Found " + childRepositoryName + " item error records.");
			  	   		}
				   	   	while ( results.next()) {
				   	   		String packageInternalRecordId = results.getString( 0);
				   	   		String childItemId = results.getString( 1);
				   	   		String childPrimaryKey = results.getString( 2);
				   	   		String hasErrorIndVal = results.getString( 3);
				   	   		int hasErrorInd = 0;
				   	   		try {
				   	   			hasErrorInd = Integer.parseInt( hasErrorIndVal);
				   	   		}
				   	   		catch( Exception e) {
				   	   			Debug.err.println( "failed to parse has error ind value="+hasErrorIndVal);
				   	   		}
			   	   			boolean hasError = false;

			   	   			if (debugEnabled) {
			   	   				Debug.err.println( "promoteWarnings="+packagePromotionSpecs[i].isPromoteWarnings()+
			   	   					"  hasErrorInd="+hasErrorInd+
			   	   					" childItemId="+childItemId+
			   	   					" childPrimaryKey="+childPrimaryKey+
			   	   					" packageInternalRecordId="+packageInternalRecordId +
			   	   					" packageDependent="+packagePromotionSpecs[i].isPackageDependent());
			   	   			}
			   	   		    /**
				   	   		 *  This record is invalid if it has an error (or a warning when warnings are not promoted),
				   	   		 *  or if it is package dependent and its package is not in the package saved set.
				   	   		 */
				   	   		if (
				   	   			(packagePromotionSpecs[i].isPromoteWarnings() && hasErrorInd > 1) ||
				   	   			(!packagePromotionSpecs[i].isPromoteWarnings() && hasErrorInd > 0)
				   	   			||   (     (packageInternalRecordId == null) &&    ( packagePromotionSpecs[i].isPackageDependent()) ) )
				   	   	{
    						report( report, "\t\t" + childPrimaryKey);
    						invalidRecords.put( childItemId, childPrimaryKey);
				   	   	}

				   	   	}
				   	if ( debugEnabled) {
				   		Debug.err.println("Total number of invalidRecords in child repository: " + invalidRecords.size());
				   	}
				   	// Invalid child records follow the same path as invalid packages: an optional
				   	// PPI set flagged Package Errors, then removal from the child's PP set.
				   	if ( invalidRecords.size() > 0) {
				   		long[] ids = new long[ invalidRecords.size()];
			   	   		int index = 0;
			   	   		String idStr = null;
			   	   		for ( Iterator id = invalidRecords.keySet().iterator(); id.hasNext(); index++) {
			   	   			idStr = (String) id.next();
			   	   			ids[index] = 0;
			   	   			try {
			   	   				ids[index] = Long.parseLong( idStr);
			   	   			}
			   	   			catch( Exception e) {
			   	   				Debug.err.println( "Failed to parse child id["+index+"]=" + idStr);
			   	   			}
			   	   		}

			   	   		/**
			   	   		 *  Build a saved set with all of the children with error or errors.
			   	   		 */
				  		if ( packagePromotionSpecs[i].isUpdatePackageErrors()) {
     		   				report( report,  "\n\tSetting SEVERE error on " + invalidRecords.size() + " records.");
		   	   				if ( debugEnabled) {
			   	   				Debug.err.println( "Creating invalid saved set for " + childRepositoryName + " with " +
			   	   						invalidRecords.size() + "records.");
			   	   			}
				   	   	   	action = createSavedSet(
     								"PPI" + savedSetId + childRepositoryName + packagePromotionSpecs[i].getId(),
     								report, ids, childRepositoryName, jobNumber, action);
				   	   	   	if ( !action.equals("error")) {
				   	   	   		if ( debugEnabled) {
							     	Debug.err.println("Set Package Errors = Yes on invalid saved set in "+packagePromotionSpecs[i].getChildRepositoryName());
							     }
								 HashMap setErrorUpdate = new HashMap();
				     	 	 	 setErrorUpdate.put("Package Errors", "Yes");
				     	 	 	 updateRepository(
				     	 	 		childRepositoryName,
									"PPI" + savedSetId + childRepositoryName + packagePromotionSpecs[i].getId(),
									setErrorUpdate,
									report,
									jobNumber);
							 }
				   	   	   	else {
				   	   	   		Debug.err.println("Package Promotion Job Failed (24)");
				   	   	   	}
				  		}
					    String savedSetName = "PP" + savedSetId + packagePromotionSpecs[i].getChildRepositoryName() + packagePromotionSpecs[i].getId();
			  	   		if ( ids.length > 0) {
			  	   			if ( epimHelper.removeItemsFromSavedSet( packagePromotionSpecs[i].getChildRepositoryName(), savedSetName, ids)) {
			  	   				report.println("\n\t\t" + ids.length + " items removed from the saved set " + savedSetName);
			  	   			}
			  	   			else {
			  	   				Debug.err.println("\t\tFailed to remove " + ids.length + " items from the saved set " + savedSetName);
			  	   				report.println("\t\tFailed to remove " + ids.length + " items from the saved set " + savedSetName);
			  	   				Debug.err.println("Package Promotion Job Failed (25)");
			  	   				action = "error";
			  	   			}
			  	   		}
				   	}
						/**
		     		   	 *  Check against all of the items that are part of the current saved set to build list of valid items.
		     		   	 */
		     		   	ArrayList validRecords = new ArrayList();
		     		   	// Valid records are the child's PP set items not in invalidRecords. The
		     		   	// spec's own promotion properties are applied to them through a PPV set
		     		   	// when there are any.
		     		   	String savedSetName = "PP" + savedSetId + childRepositoryName + childId;
		     		   	if ( debugEnabled) {
					   	   	Debug.err.println("Getting ids for saved set=" + savedSetName+" in "+childRepositoryName);
					   	}
	     		   		long[] ids = epimHelper.getItemIdsForSavedSet( childRepositoryName, savedSetName);
	     		   		if ( ids != null && ids.length > 0) {
	     		   			for ( int c=0; c < ids.length; c++) {
	     		   				if ( debugEnabled) {
			     		   			Debug.err.println("Checking if invalid records includes id="+ids[c]);
			     		   	 	}
	     		   				if ( !invalidRecords.containsKey( "" + ids[c])) {
	     		   					if ( debugEnabled) {
			     		   				Debug.err.println("Record is valid");
			     		   			}
	     		   					validRecords.add( new Long( ids[c]));
	     		   				}
	     		   			}
	     		   		}

					    /**
	             		 * Retrieve the values of the attributes for the update if any.
	             		 */
						update = new HashMap();
						promotionProperties = packagePromotionSpecs[i].getPromotionProperties();
						if ( debugEnabled) {
							Debug.err.println("promotionProperties="+promotionProperties);
						}
						if ( promotionProperties.size() > 0) {
							for ( Iterator props = promotionProperties.keySet().iterator(); props.hasNext(); ) {
								String attributeName = (String) props.next();
								String propertyName = (String) promotionProperties.get( attributeName);
								if ( debugEnabled) {
									Debug.err.println("promotion properties attribute="+attributeName+" from property="+propertyName+" value="+getProperty( propertyName));
								}
								if ( attributeName != null && attributeName.trim().length() > 0 &&
									propertyName != null && propertyName.trim().length() > 0) {
										String propertyValue = getProperty( propertyName);
										update.put( attributeName, propertyValue);
								}
							}
						}
	     		   	    /**
	             		 *	Build a saved set with all of the records that are valid.
	             		 */
	             		if ( debugEnabled) {
	             			Debug.err.println("Total number of child repository valid package records: "+validRecords.size()+" update="+update);
	             		}
	             		if ( validRecords.size() > 0 && update.size() > 0) {
     		   			ids = new long[ validRecords.size()];
     		   			Long id;
     		   			for ( int c=0; c < ids.length; c++) {
     		   				ids[c] = 0;
             		   		try {
             		   			id = (Long) validRecords.get( c);
             		   			ids[c] = id.longValue();
             		   			 if ( debugEnabled) {
			     		   			Debug.err.println("Value="+validRecords.get( c)+" longValue="+ids[c]);
			     		   	 	 }
             		   		}
             		   		catch( Exception e) {
             		   			Debug.err.println( "Failed to retrieve valid id: " + e.getMessage());
             		   		}

     		   			}
     		   			if ( debugEnabled) {
             		   		Debug.err.println("Creating valid saved set");
             		   	}
     		   			action = createSavedSetAndUpdate(
        		   			"PPV" + savedSetId + packagePromotionSpecs[i].getChildRepositoryName() + packagePromotionSpecs[i].getId(),
         	     		 	report, ids, update, childRepositoryName, jobNumber, action);
     		   			if ( debugEnabled) {
     		   				Debug.err.println("action="+action);
     		   			}
     		   		}
		   	   		// Closing the cursor and query at the end of each spec lets the next spec
		   	   		// reuse the same pooled query object.
		   	   		results.close();
     			   	dbQuery.close();

		  		}
		  		// No values found.
		  		else {
		  			report.println("\t\tNo package child records found");
		  			Debug.err.println("Package Promotion Job Failed (26)");
		  			action = "error";
		  			if ( jobNumber != null) {
						importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null, "Error", "No package child " + childRepositoryName + " records found");
					}
		  		}
		   	}
		   	catch( Exception e) {
		   		Debug.err.println( "\t\tFailed to retrieve items for package child: " + e.getMessage());
		   		e.printStackTrace( Debug.getErr());
		   		report.println( "\t\tFailed to retrieve items for package child: " + e.getMessage());
		   		e.printStackTrace( report);
		  		Debug.err.println("Package Promotion Job Failed (27)");
		  		action = "error";
		  		if ( jobNumber != null) {
					importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null,  "Error", "Failed to retrieve items for package child " + childRepositoryName);
				}
		   	}
    	}
        }
        dbQueryPool.freeQuery(dbQuery);
        ht.put( "action", action);
        if ( action.equals("error")) {
			ht.put( "email.body", "Package Promotion process failed on package " + packageName + ".  Please see the attached report for details.");
			ht.put( "email.subject", "Failed to process Package Promotion for " + packageName);
		}

		closeReport( report, reportFos);
    	return ht;
	}


    /**
     * Promote package
     */
    public Hashtable packagePromotionPromote(NameSpace nameSpace) {
        // Promotes each package repository's PP saved set with its spec's promotion configuration,
        // from the last spec back to the first. Specs without a configuration are skipped. A
        // failed promotion sets action "error" but does not stop the loop. A validateOnly of "Yes"
        // skips promotion entirely.
        epimHelper = EpimHelper.getInstance();

        Hashtable     ht    = new Hashtable();
        properties = retrieveWorkItemProperties(nameSpace);

        getProperty("reportDirectoryName");
        String workingDirectoryName = getProperty("reportWorkingDirectoryName");
        String reportFileName = getProperty("reportFileName");
        String validateOnly = getProperty("validateOnly");

        if ( validateOnly == null ) {
            validateOnly = "No";
        }

        new ImportData();
        String jobNumber = getProperty("jobId");

        FileOutputStream reportFos = null;
        try {
            reportFos = new FileOutputStream(workingDirectoryName + "/" + reportFileName, true);
        } catch (FileNotFoundException e) {
            Debug.err.println("Unable to open a file output stream for: " + workingDirectoryName + "/" + reportFileName + ": " + e.getMessage());
        }

        PrintWriter report = null;
        OutputStreamWriter reportOsw = null;
        if (reportFos != null) {
            try {
                reportOsw = new OutputStreamWriter(reportFos, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (reportOsw != null) {
                report = new PrintWriter(reportOsw);
            }
        }

        String action = "success";
        String savedSetId = getProperty("savedSetId");

        boolean processPromotion = true;
        DBQuery dbQuery = dbQueryPool.getQuery();

        PackagePromotionSpecification[] packagePromotionSpecs = null;
        HashMap ppsMap = new HashMap();

        String packageName = getProperty("Package Name");
        if ( packageName != null ) {
            packagePromotionSpecs = PackagePromotionSpecification.getPackagePromotionSpecification(packageName, report);
        }

        if ( packagePromotionSpecs != null ) {
            for ( int i=0; i<packagePromotionSpecs.length; i++ ) {
                ppsMap.put(packagePromotionSpecs[i].getChildRepositoryName(), packagePromotionSpecs[i]);
            }
        } else {
            report(report, "No Package Promotion specification found for " + packageName);
            Debug.err.println("Package Promotion Job Failed (28)");
            action = "error";
            processPromotion = false;
        }

        if ( processPromotion ) {
            String      repositoryName = null;
            String      savedSetName = null;

            if ( ! validateOnly.equalsIgnoreCase("Yes") ) {
                report(report, "\nPromote Saved Sets in Packages\n");

                for (int i = packagePromotionSpecs.length - 1; (i >= 0) && processPromotion; i -= 1) {
                    repositoryName = packagePromotionSpecs[i].getChildRepositoryName();
                    savedSetName = "PP" + savedSetId + packagePromotionSpecs[i].getChildRepositoryName() + packagePromotionSpecs[i].getId();
                    report(report, "\tPromote Repository: " + repositoryName + "  Saved Set: " + savedSetName + " in repository: " + repositoryName + " (" + timestampFormat.format(new Date()) + ")");

                    String      promotionConfigurationName = packagePromotionSpecs[i].getPromotionConfiguration();
                    if ( promotionConfigurationName != null && promotionConfigurationName.trim().length() > 0 ) {
                        // Records with no errors are promoted, and records with warnings are added
                        // when the spec promotes warnings.
                        int promotionLevel = PromotionHelper.PROMOTE_ONLY_VALIDATED_NO_ERROR;
                        if ( packagePromotionSpecs[i].isPromoteWarnings() ) {
                            promotionLevel = PromotionHelper.PROMOTE_ONLY_VALIDATED_NO_ERROR_OR_WARNING;
                        }

                        if (promoteRepository(promotionConfigurationName, repositoryName, savedSetName, promotionLevel, report, jobNumber)) {
                            report(report, "\t\tSaved set promoted successfully.");
                        } else {
                            report(report, "\t\tSaved set failed promotion.");
                            Debug.err.println("Package Promotion Job Failed (29)");
                            action = "error";
                        }
                    }
                }
            } else {
                report(report, "\tPromotion Skipped per user-direction.");
            }
        }

        ht.put("action", action);

        closeReport(report, reportFos);

        dbQueryPool.freeQuery(dbQuery);

        return ht;
    }

    /**
     * Clean up package
     */
    public Hashtable packagePromotionCleanup(NameSpace nameSpace) {
        // Deletes this run's PP, PPI and PPV sets and work-table rows, then turns the action
        // passed down from the earlier steps into the final email text and job status. It appends
        // the elapsed time and, when a working subdirectory was used, replaces the report with a
        // zip.
        epimHelper = EpimHelper.getInstance();

        Hashtable     ht    = new Hashtable();
        properties = retrieveWorkItemProperties(nameSpace);

        String reportDirectoryName = getProperty("reportDirectoryName");
        String workingDirectoryName = getProperty("reportWorkingDirectoryName");
        String reportFileName = getProperty("reportFileName");

        ImportData importData = new ImportData();
        String jobNumber = getProperty("jobId");

        FileOutputStream reportFos = null;
        try {
            reportFos = new FileOutputStream(workingDirectoryName + "/" + reportFileName, true);
        } catch (FileNotFoundException e) {
            Debug.err.println("Unable to open a file output stream for: " + workingDirectoryName + "/" + reportFileName + ": " + e.getMessage());
        }

        PrintWriter report = null;
        OutputStreamWriter reportOsw = null;
        if (reportFos != null) {
            try {
                reportOsw = new OutputStreamWriter(reportFos, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (reportOsw != null) {
                report = new PrintWriter(reportOsw);
            }
        }

        String action = getProperty("action");
        String savedSetId = getProperty("savedSetId");

        boolean processPromotion = true;
        DBQuery dbQuery = dbQueryPool.getQuery();

        PackagePromotionSpecification[] packagePromotionSpecs = null;
        HashMap ppsMap = new HashMap();

        String packageName = getProperty("Package Name");
        if ( packageName != null ) {
            packagePromotionSpecs = PackagePromotionSpecification.getPackagePromotionSpecification(packageName, report);
        }

        if ( packagePromotionSpecs != null ) {
            for ( int i=0; i<packagePromotionSpecs.length; i++ ) {
                ppsMap.put(packagePromotionSpecs[i].getChildRepositoryName(), packagePromotionSpecs[i]);
            }
        } else {
            report(report, "No Package Promotion specification found for " + packageName);
            Debug.err.println("Package Promotion Job Failed (30)");
            action = "error";
            processPromotion = false;
        }

        if ( processPromotion ) {
            String      repositoryName = null;
            String      savedSetName = null;

            report(report, "\nClean up member records for Packages\n");

            for (int i = packagePromotionSpecs.length - 1; (i >= 0) && processPromotion; i -= 1) {
                repositoryName = packagePromotionSpecs[i].getChildRepositoryName();
                savedSetName = "PP" + savedSetId + packagePromotionSpecs[i].getChildRepositoryName() + packagePromotionSpecs[i].getId();
                report(report, "\n\tClean up repository: " + repositoryName + " (" + timestampFormat.format(new Date()) + ")");

                // Only sets that exist are deleted. A failed delete sets "error", which then
                // changes the final email and status.
                for (int s=0; s<PROMOTION_SAVED_SETS.length; s++) {
                    savedSetName = PROMOTION_SAVED_SETS[s] + savedSetId + repositoryName + packagePromotionSpecs[i].getId();
                    SavedSet savedSet = epimHelper.getSavedSet(repositoryName, savedSetName);
                    if (savedSet != null) {
                        report(report, "\t\tRemoving saved set: " + savedSetName);
                        if (epimHelper.deleteSavedSet(repositoryName, savedSetName)) {
                            report(report, "\t\t\tSaved set removed.");
                        } else {
                            report(report, "\t\t\tFailed to remove Saved set.");
                            Debug.err.println("Package Promotion Job Failed (31)");
                            action = "error";
                        }
                    }
                }
            }
        }

        report(report, "\t\tCleanup Work Table (" + timestampFormat.format(new Date()) + ")");
        int rowCount = 0;

        try {
            // A null job number produces "= null", which matches no rows in SQL, so nothing is
            // deleted. A non-numeric job number throws, which is caught below.
            dbQuery.setSql("delete from PP_WorkTable where jobNumber = " + (jobNumber == null ? null : Long.valueOf(jobNumber.trim())));
            rowCount = dbQuery.executeUpdate();
        } catch (Exception e) {
            report(report, "\t\t\tCleanup query failed using SQL=" + dbQuery.getSql() + ": " + e.getMessage());
            dbQuery.close();
            Debug.err.println("Package Promotion Job Failed (32)");
            action = "error";
        }

        report(report, "\t\t\tRemoved " + rowCount + " records from the work table (" + timestampFormat.format(new Date()) + ").");

        ht.put("action", action);

        // "success" and "validate" both record Completed with their own email wording. Any other
        // action records Error.
        if ( action.equals("success")) {
            ht.put("email.body", "Package Promotion processed successfully for package " + packageName + ".  Please see the attached report for details.");
            ht.put("email.subject", "Successfully processed Package Promotion for " + packageName);

            if ( jobNumber != null ) {
                importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null, "Completed", null);
            }
        } else if (action.equals("validate")) {
            ht.put("email.body", "Package Promotion (validate only) processed successfully for package " + packageName + ".  Please see the attached report for details.");
            ht.put("email.subject", "Successfully processed Package Promotion (validate only) for " + packageName);

            if ( jobNumber != null ) {
                importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null, "Completed", null);
            }
        } else {
            ht.put("email.body", "Package Promotion process failed on package " + packageName + ".  Please see the attached report for details.");
            ht.put("email.subject", "Failed to process Package Promotion for " + packageName);
            report(report, "\n\nPackage Promotion failed.");

            if ( jobNumber != null ) {
                importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null, "Error", null);
            }
        }

        String startTimeStr = getProperty("startTime");
        long   startTime    = 0;

        try {
            startTime = Long.parseLong(startTimeStr);
        } catch (Exception e) {
            Debug.err.println("Failed to parse startTimeStr=" + startTimeStr);
        }

        String      processingTime = null;

        // Elapsed milliseconds are split into hours and minutes, and seconds are dropped.
        // 7,385,000 ms is 7385 s, which is 123 min 5 s, which becomes "2 hours, 3 minutes.". A
        // missing startTime gives "Unknown".
        if (startTime > 0) {
            long elapsedTime = System.currentTimeMillis() - startTime;
            long seconds     = elapsedTime / 1000;
            long minutes     = seconds / 60;
            seconds = seconds - (minutes * 60);

            long hours = minutes / 60;
            minutes = minutes - (hours * 60);

            if (hours == 1) {
                processingTime = hours + " hour, ";
            } else {
                processingTime = hours + " hours, ";
            }

            if (minutes == 1) {
                processingTime += minutes + " minute.";
            } else {
                processingTime += minutes + " minutes.";
            }
        } else {
            processingTime = "Unknown";
        }

        report(report, "\n\nEnd of Package Promotion process.  Processing time: " + processingTime);

        closeReport(report, reportFos);

        // When the report directory differs from the working directory, compress the working directory into a zip file in the report directory.
        if (! reportDirectoryName.equals(workingDirectoryName) ) {
            String zipFileName = null;
            int index = reportFileName.lastIndexOf('.');
            if (index > 0) {
                zipFileName = reportFileName.substring(0, index) + ".zip";
            } else {
                zipFileName = reportFileName + ".zip";
            }
            zipFileName = EpimUtils.compressDirectory(reportDirectoryName, workingDirectoryName, true, zipFileName);

            if (zipFileName != null) {
                ht.put("reportFileName", zipFileName);
            } else {
                Debug.err.println("Failed to create zip file.");
                if ( ! EpimUtils.copyFile(workingDirectoryName + "/" + reportFileName, reportDirectoryName, false) ) {
                    Debug.err.println("Failed to copy report file " + reportFileName + " from " + workingDirectoryName + " to " + reportDirectoryName);
                }

                ht.put("reportDirectoryName", workingDirectoryName);
            }
        }

        dbQueryPool.freeQuery(dbQuery);

        return ht;
    }

    /**
     * Helper method to report the package and associated records
     */
    protected void reportPackage(PackagePromotionSpecification[] packagePromotionSpecs, HashMap errorRecords, String oldRepositoryName, String oldPackageInternalId, String oldPrimaryKeyValue, HashMap invalidPackages, PrintWriter report, HashMap ppsIdMap) {
        // Reports a package's errors repository by repository, printing the package header once,
        // and lists each failing record's key. A package with any error is added to
        // invalidPackages under its root id. A package with no errors gets a no-errors line.
        StringBuffer errorMessage = new StringBuffer();
        boolean outputPackageName = true;
        errorMessage.append("This package has the following errors: ");
        boolean packageHasErrors = false;

        Iterator ep = errorRecords.keySet().iterator();
        while (ep.hasNext()) {
            String key = (String) ep.next();
            HashMap packageErrorRecords = (HashMap) errorRecords.get(key);
            PackagePromotionSpecification pps = (PackagePromotionSpecification) ppsIdMap.get(key);

            if (packageErrorRecords.size() > 0) {
                packageHasErrors = true;
                if ( outputPackageName ) {
                    report(report, "\n\tPackage: " + oldPrimaryKeyValue + " in repository " + oldRepositoryName + " has errors:");
                    outputPackageName = false;
                }

                report(report, "\t\t[REPOSITORY: " + pps.getChildRepositoryName() + "]: ");
                errorMessage.append(" [REPOSITORY: " + pps.getChildRepositoryName() + "]: ");

                Iterator ids = packageErrorRecords.keySet().iterator();
                while (ids.hasNext()) {
                    String id = (String) ids.next();
                    String pkey = (String) packageErrorRecords.get(id);

                    report(report, "\t\t\t" + pkey);
                    errorMessage.append(pkey + "; ");
                }
            }
        }

        String allErrors = null;

        if (packageHasErrors) {
            allErrors = errorMessage.toString();

            if ( debugEnabled ) {
                Debug.err.println("Saving invalid packages:  oldPackageInternalId=" + oldPackageInternalId + ", oldPrimaryKeyValue=" + oldPrimaryKeyValue);
            }
            invalidPackages.put(oldPackageInternalId, oldPrimaryKeyValue);
        } else {
            report(report, "\n\tPackage " + oldPrimaryKeyValue + " in repository " + oldRepositoryName + " has no errors.");
        }
    }

    /**
     * Helper method to create saved set of package member records and report activity.
     */
    protected String createSavedSet(String savedSetName, PrintWriter report, long[] ids, String repositoryName, String jobNumber, String action) {
        // Creates the set by name and fills it only when the platform kept the requested name. On
        // any failure it returns "error"; otherwise it returns the incoming action unchanged, so
        // an earlier "error" is passed through.
        report(report, "\t\tCreating saved set " + savedSetName + " and adding " + ids.length + " records .");

        String actualSavedSetName = epimHelper.createSavedSetWithName(repositoryName, savedSetName, false);
        if (actualSavedSetName != null) {
            if (actualSavedSetName.equals(savedSetName)) {
                report(report, "\t\t\tAdding " + ids.length + " records.");

                if (epimHelper.addItemsToSavedSet(repositoryName, savedSetName, ids) ) {
                    report(report, "\t\t\tSuccessfully created and populated saved set.");
                } else {
                    report(report, "\t\t\tFailed to add " + ids.length + " items to saved set.");
                    Debug.err.println("Package Promotion Job Failed (33)");
                    action = "error";
                }
            } else {
                report(report, "\t\t\tSaved set created with different name: " + actualSavedSetName);
                Debug.err.println("Package Promotion Job Failed (34)");
                action = "error";
            }
        } else {
            report(report, "\t\t\tFailed to create saved set.");
            Debug.err.println("Package Promotion Job Failed (35)");
            action = "error";
        }

        return action;
    }

    /**
     * Helper method to update the repository and report activity.
     */
    protected String createSavedSetAndUpdate(String savedSetName, PrintWriter report, long[] ids, HashMap update, String repositoryName, String jobNumber, String action) {
        // Same flow as createSavedSet, followed by a bulk update of the new set through
        // updateRepository. Any failed stage returns "error".
        report(report, "\t\tUpdating " + ids.length + " records using " + update);

        String actualSavedSetName = epimHelper.createSavedSetWithName(repositoryName, savedSetName, false);

        if ( debugEnabled ) {
            Debug.err.println("Repository=" + repositoryName + " desired saved set=" + savedSetName + " actual saved set=" + actualSavedSetName);
        }
        if (actualSavedSetName != null) {
            if (actualSavedSetName.equals(savedSetName)) {
                report(report, "\t\tAdding " + ids.length + " records.");
                if ( epimHelper.addItemsToSavedSet(repositoryName, savedSetName, ids) ) {
                    report(report, "\t\t\tSuccessfully created and populated saved set.");

                    if ( debugEnabled ) {
                        Debug.err.println("Update saved set using: " + update);
                    }
                    if ( updateRepository(repositoryName, actualSavedSetName, update, report, jobNumber)) {
                        report(report, "\t\tSuccessfully updated repository");

                        if ( debugEnabled ) {
                            Debug.err.println("Success");
                        }
                    } else {
                        report(report, "\t\tFailed to update repository");
                        Debug.err.println("Package Promotion Job Failed (36)");
                        action = "error";

                        if ( debugEnabled ) {
                            Debug.err.println("Failed");
                        }
                    }
                } else {
                    report(report,"\t\t\tFailed to add " + ids.length + " items to saved set.");
                    Debug.err.println("Package Promotion Job Failed (37)");
                    action = "error";
                }
            } else {
                report(report,"\t\tSaved set created with different name: " + actualSavedSetName);
                Debug.err.println("Package Promotion Job Failed (38)");
                action = "error";
            }
        } else {
            report(report, "\t\tFailed to create saved set.");
            Debug.err.println("Package Promotion Job Failed (39)");
            action = "error";
        }

        return action;
    }

    /**
     * Starts a bulk update of every item in the saved set and polls it every 10 seconds until
     * completed, error, aborted, or timed out. The timeout comes from
     * packagePromotion.validationTimeout, default 60 minutes, so "45" gives 2,700,000 ms. Progress
     * goes to the tracking job about every 10 seconds. Returns true only when the job completes.
     */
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

    /**
     * Starts validation of the saved set and polls it the same way as updateRepository, with the
     * same timeout setting. Afterwards it summarises the job's validation log into the report and
     * writes correction files. A job that fails to start returns false.
     */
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
			// The log is summarised even after a failure or timeout, as long as the job status
			// names a log file.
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
	
	/**
	 * Parses the validation log and reports, for each record, the errors that apply to its
	 * validation level. It also writes one CSV correction file per rule and attribute. Lines
	 * before the first "ERROR:" line are skipped, and parsing ends at the "VALIDATION SUMMARY
	 * INFO" line or at end of file.
	 */
	protected void reportValidationErrors(PrintWriter report, String validationLogFile, String repositoryName, String workingDirectoryName) {
		if (debugEnabled) {
			Debug.err.println("reportValidationErrors from " + validationLogDirectory + "/" + validationLogFile);
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(validationLogDirectory + "/" + validationLogFile);
		} catch (FileNotFoundException e) {
			Debug.err.println("Failed to access validation log: " + validationLogDirectory + "/" + validationLogFile);
			e.printStackTrace();
		}
		if (debugEnabled) {
			Debug.err.println("fis=" + fis);
		}
		if (fis != null) {
			InputStreamReader sourceFile = null;

			try {
				sourceFile = new InputStreamReader(fis, "UTF-8");
			} catch (Exception e) {
				Debug.err.println("Failed to open log file: " + validationLogDirectory + "/" + validationLogFile + ": " + e.getMessage());
			}

			if (sourceFile == null) {
				report.println("Unable to open '" + validationLogDirectory + "/" + validationLogFile + "'.");

			} else {
				BufferedReader br = new BufferedReader(sourceFile);
				String line = null;
				TreeMap primaryKey = new TreeMap();
				HashMap itemsWithErrors = new HashMap();
				HashMap errorsForItems = new HashMap();
				boolean processing = true;
				boolean firstErrorFound = false;
				boolean processLine;
				boolean endOfFile = false;
				String errorLine = "";
				ArrayList primaryKeys = new ArrayList();
				String recordValidationLevel = null;

				while (processing) {
					processLine = true;
					line = null;
					try {
						line = br.readLine();
						if (debugEnabled) {
							Debug.err.println("line=" + line);
						}
					} catch (IOException e) {
						Debug.err.println("Failed to read line from validation log file: " + e.getMessage());
						e.printStackTrace();
					}
					if (line == null) {
						endOfFile = true;
						processing = false;
						line = "";
					}

					// Once the first error line is seen, firstErrorFound stays set and every later
					// line is examined.
					if (firstErrorFound || line.startsWith("ERROR:")) {
						firstErrorFound = true;
					} else {
						continue;
					}

					// Blank lines, batch progress lines and normalization notices are ignored. A
					// line counts as a progress line when the marker appears after its first
					// character.
					if (line.length() == 0 || line.indexOf("Starting batches") > 0 || line.indexOf("Proccessed batch") > 0 || line.indexOf("Processed batch") > 0 || line.indexOf("have been changed in this record by normalization rule") > 0) {
						processLine = false;
					} else {
						int index = line.indexOf("Initialized");
						if (index > 0) {
							index = line.indexOf("batches", index);
							if (index > 0) {
								processLine = false;
							}
						}
					}
					if (debugEnabled) {
						Debug.err.println("processLine=" + processLine);
					}
					// Multiline error?
					if (processLine) {
						// A line that is not an ERROR, tab or summary line continues the pending
						// error text and is joined to it with a space.
						if (errorLine.length() > 0 && !line.startsWith("ERROR:") && !line.startsWith("\t") && !line.startsWith("VALIDATION SUMMARY INFO")) {
							if (debugEnabled) {
								Debug.err.println("Item " + primaryKey + " has multi-line error.");
							}
							errorLine = errorLine + " " + line;
							processLine = false;
						} else if (errorLine.length() > 0 && (line.startsWith("ERROR:") || line.startsWith("\t") || line.startsWith("VALIDATION SUMMARY INFO"))) {
							if (debugEnabled) {
								Debug.err.println("errorLine=" + errorLine);
							}
							// The rule level is the single character after ":Failed Level ",
							// defaulting to "E". The error applies when the record's level letter
							// sorts at or before it: record B with rule C applies, record D with
							// rule C does not.
							String ruleValidationLevel = "E";
							int levelIndex = errorLine.indexOf(":Failed Level ");
							if (levelIndex > 0 && levelIndex + ":Failed Level ".length() + 1 < errorLine.length()) {
								ruleValidationLevel = errorLine.substring(levelIndex + ":Failed Level ".length(), levelIndex + ":Failed Level ".length() + 1);
							}

							if (debugEnabled) {
								Debug.err.println("rule level=" + ruleValidationLevel);
							}

							// The error applies when the record's validation level does not sort after the rule's level
							if (recordValidationLevel.compareTo(ruleValidationLevel) <= 0) {

								// assemble data in maps
								HashMap applicableErrors = (HashMap) itemsWithErrors.get(primaryKey);
								if (applicableErrors == null) {
									applicableErrors = new HashMap();
									itemsWithErrors.put(primaryKey, applicableErrors);
								}
								String attributeName = null;
								String ruleName = null;
								String errorDetails = null;
								// The levelIndex, ':Failed Level ' case:
								if (levelIndex > 0) {
									// The rule name is the text between the first pair of double
									// quotes after the marker. The details start three characters
									// after the closing quote, or are the whole line when it ends
									// too soon.
									int ruleNameIndex = errorLine.indexOf('\"', levelIndex);
									if (ruleNameIndex > 0 && ruleNameIndex + 1 < errorLine.length()) {
										int ruleEndIndex = errorLine.indexOf('\"', ruleNameIndex + 1);
										if (ruleEndIndex > ruleNameIndex) {
											ruleName = errorLine.substring(ruleNameIndex + 1, ruleEndIndex);
											if (ruleEndIndex + 3 < errorLine.length()) {
												errorDetails = errorLine.substring(ruleEndIndex + 3);
											} else {
												errorDetails = errorLine;
											}
										}
									}
								} else {// Not the ':Failed Level ' case:
									levelIndex = errorLine.indexOf(":Failed rule ");
									if (levelIndex > 0 && levelIndex + ":Failed rule ".length() + 1 < errorLine.length()) {
										int ruleNameIndex = errorLine.indexOf('\"', levelIndex);
										if (ruleNameIndex > 0 && ruleNameIndex + 1 < errorLine.length()) {
											int ruleEndIndex = errorLine.indexOf('\"', ruleNameIndex + 1);
											if (ruleEndIndex > ruleNameIndex) {
												ruleName = errorLine.substring(ruleNameIndex + 1, ruleEndIndex);
												if (ruleEndIndex + 3 < errorLine.length()) {
													errorDetails = errorLine.substring(ruleEndIndex + 3);
												} else {
													errorDetails = errorLine;
												}
											}
										}
									} else { // not the failed rule, not the ':Failed Level ' case
										// Errors without a rule marker are named by phrase: code
										// set, required data, size, or invalid data, and "Other"
										// otherwise. Their details start at the first colon, which
										// is kept.
										if (errorLine.indexOf("not found in code set list") > 0) {
											ruleName = "Code Set";
										} else if (errorLine.indexOf("data is required") > 0) {
											ruleName = "Data Required";
										} else if (errorLine.indexOf("exceeds the defined attribute max size of") > 0) {
											ruleName = "Data Size";
										} else if (errorLine.indexOf("invalid data") > 0) {
											ruleName = "Data Type";
										} else {
											ruleName = "Other";
										}
										int detailIndex = errorLine.indexOf(':');
										if (detailIndex > 0) {
											errorDetails = errorLine.substring(detailIndex);
										} else {
											errorDetails = errorLine;
										}

									}
								}
								// Skips the leading tab and takes the text up to the first colon,
								// so "\tColor: data is required" yields attribute "Color", rule
								// "Data Required" and details ": data is required".
								int attributeNameIndex = errorLine.indexOf(':');
								if (attributeNameIndex > 0) {
									attributeName = errorLine.substring(1, attributeNameIndex);
								} else {
									attributeName = errorLine;
								}

								if (ruleName == null) {
									ruleName = errorLine;
									errorDetails = errorLine;
								}
								// The rule and attribute pair is used as a map key by content.
								// Errors with the same pair on different records gather under one
								// entry, and each entry becomes one correction file.
								HashMap ruleAttribute = new HashMap();
								ruleAttribute.put("rule", ruleName);
								ruleAttribute.put("attribute", attributeName);
								applicableErrors.put(ruleAttribute, errorDetails);

								HashMap pKeys = (HashMap) errorsForItems.get(ruleAttribute);
								if (pKeys == null) {
									pKeys = new HashMap();
									errorsForItems.put(ruleAttribute, pKeys);
								}
								pKeys.put(primaryKey, errorDetails);
								if (debugEnabled) {
									Debug.err.println("rule applies - ruleAttribute=" + ruleAttribute + " details=" + errorDetails + " applicableErrors=" + applicableErrors);
								}
							} else if (debugEnabled) {
								Debug.err.println("rule does not apply");
							}
						}
						// Determine which line this is.
						if (processLine) {
							if (line.startsWith("ERROR:")) {
								// A new ERROR line starts a record. Its level letter follows "Item
								// Validation Level: " and defaults to "A". Its key is read from
								// the text after the first 7 characters.
								recordValidationLevel = "A"; // default
								int levelIndex = line.indexOf("Item Validation Level: ");
								if (levelIndex > 0 && levelIndex + "Item Validation Level: ".length() + 1 < line.length()) {
									recordValidationLevel = line.substring(levelIndex + "Item Validation Level: ".length(), levelIndex + "Item Validation Level: ".length() + 1);
								}
								if (debugEnabled) {
									Debug.err.println("error line found with record validation level: " + recordValidationLevel);
								}
								
								primaryKey = new TreeMap();
								String primaryKeyFields = line.substring(7);
								boolean moreKeys = true;
								// Reads Name[value] pairs in order, dropping the closing bracket
								// and one following separator each time, so "Code[A1] Name[W]"
								// gives Code=A1 and Name=W. A name cannot be empty, because
								// openBracketIndex has to be above 0.
								while (moreKeys) {
									int openBracketIndex = primaryKeyFields.indexOf("[");
									int closeBracketIndex = primaryKeyFields.indexOf("]");
									if (openBracketIndex > 0 && closeBracketIndex > 0) {
										String attributeName = primaryKeyFields.substring(0, openBracketIndex);
										String value = primaryKeyFields.substring(openBracketIndex + 1, closeBracketIndex);
										primaryKey.put(attributeName, value);
										if (!primaryKeys.contains(attributeName)) {
											primaryKeys.add(attributeName);
										}
										if (closeBracketIndex + 1 < primaryKeyFields.length()) {
											primaryKeyFields = primaryKeyFields.substring(closeBracketIndex + 2);
										} else {
											moreKeys = false;
										}
									} else {
										moreKeys = false;
									}
								}
								errorLine = "";
							} else if (line.startsWith("\t")) {
								errorLine = line;

							} else {
								System.out.println("Unexpected line: " + line);
							}
						}
						if (line.indexOf("VALIDATION SUMMARY INFO") >= 0) {
							endOfFile = true;
							processing = false;
						}
					}
				}
				// OK, time to write out the report
				report.println("		Number of Items with Applicable Errors: " + itemsWithErrors.size());
				// The TreeMap keys keep attribute order stable, so every item line prints its key
				// fields in the same order.
				Iterator aItems = itemsWithErrors.keySet().iterator();
				while (aItems.hasNext()) {
					TreeMap key = (TreeMap) aItems.next();
					HashMap applicableErrors = (HashMap) itemsWithErrors.get(key);
					report.println("\n			" + formatPrimaryKey(key) + " has " + applicableErrors.size() + " applicable errors:\n");
					Iterator ruleAttributes = applicableErrors.keySet().iterator();
					while (ruleAttributes.hasNext()) {
						HashMap ra = (HashMap) ruleAttributes.next();
						String ruleName = (String) ra.get("rule");
						String attributeName = (String) ra.get("attribute");
						String errorDetails = (String) applicableErrors.get(ra);
						report.println("				" + attributeName + "	[" + ruleName + "]	" + errorDetails);
					}
				}

				// Emit some correction files
				if (errorsForItems.size() > 0) {
					report.println("\n\nCorrection Files for Repository: " + repositoryName);
				}

				// Correction files list every item. The report shows their rows only when a file
				// has five items or fewer, and otherwise shows a pointer to the file.
				int correctionFileThreshold = 5; // above this many items, the records are not listed in the summary

				Iterator aErrors = errorsForItems.keySet().iterator();

				while (aErrors.hasNext()) {
					HashMap ruleAttribute = (HashMap) aErrors.next();
					HashMap errantItems = (HashMap) errorsForItems.get(ruleAttribute);
					String ruleName = (String) ruleAttribute.get("rule");
					String attributeName = (String) ruleAttribute.get("attribute");
					Iterator eItems = errantItems.keySet().iterator();
					String correctionsFile = repositoryName + "_" + ruleName + "_" + attributeName + ".csv";
					// Characters that cannot appear in file names are replaced: backslash, slash,
					// colon, asterisk, question mark, and angle brackets become dashes, and double
					// quotes become single quotes.
					String correctionsFileName = correctionsFile.replace('\\', '-').replace('/', '-').replace(':', '-').replace('*', '-').replace('?', '-').replace('\"', '\'').replace('<', '-').replace('>', '-').replace('>', '-');

					FileOutputStream correctionsFos = null;
					try {
						// append
						correctionsFos = new FileOutputStream(workingDirectoryName + "/" + correctionsFileName, true);
					} catch (FileNotFoundException e) {
						Debug.err.println("Unable to open a file output stream for: " + workingDirectoryName + "/" + correctionsFileName + ": " + e.getMessage());
					}

					PrintWriter correctionsReport = null;
					OutputStreamWriter correctionsOsw = null;

					if (correctionsFos != null) {
						try {
							correctionsOsw = new OutputStreamWriter(correctionsFos, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						if (correctionsOsw != null) {
							correctionsReport = new PrintWriter(correctionsOsw);
						}
					}

					// The CSV header comes from the first item's key fields. Rows line up with it
					// only when every item has the same key attributes.
					boolean printHeader = true;
					while (eItems.hasNext()) {
						TreeMap pKey = (TreeMap) eItems.next();
						String errorDetails = (String) errantItems.get(pKey);

						if (printHeader) {
							report.println("\n\nFile: " + correctionsFileName);
							if (correctionsReport != null) {
								correctionsReport.println(formatPrimaryKeyHeader(pKey) + attributeName + ",Error Details for [" + ruleName + "]");
							}
							if (errantItems.size() <= correctionFileThreshold) {
								report.println(formatPrimaryKeyHeader(pKey) + attributeName + ",Error Details for [" + ruleName + "]");
							} else {
								report.println("\n(Too many records - see the actual corrections file)");
							}
							printHeader = false;
						}
						if (correctionsReport != null) {
							correctionsReport.println(formatPrimaryKeyValues(pKey) + "," + errorDetails);
						}
						if (errantItems.size() <= correctionFileThreshold) {
							report.println(formatPrimaryKeyValues(pKey) + "," + errorDetails);
						}
					}
					closeReport(correctionsReport, correctionsFos);
				}
			}
		}
	}
	
	/**
	 * Promote one staging repository using the given name.
	 * Monitor the promotion job and wait for it to finish
	 * 
	 * @param promotionName - the name of the promotion
	 * @param repositoryName - the staging repository to promote
	 * @param savedSetName - the name of the promotion save set
	 * @param promotionLevel - the promotion level
	 * @param report - the report writer
	 * @param jobNumber - the Import Data Job name (the job ID)
	 * @return true if the promotion completed successfully
	 */
	protected boolean promoteRepository(String promotionName, String repositoryName, String savedSetName, int promotionLevel, PrintWriter report, String jobNumber) {
		// Starts a platform promotion of the saved set with validation indicator 0 and polls it
		// every 10 seconds. The timeout is fixed at "600" minutes, which is 36,000,000 ms. Returns
		// true only when the job reports the completed status.
		StringBuffer errors = new StringBuffer();
		boolean promoted = true;
		long jobId = 0;
		ImportData importData = new ImportData();
		// Marks the tracking job as promoting this repository before the promotion starts, so the
		// status is visible even if starting fails.
		importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null, "Promote " + repositoryName, null);

		if (debugEnabled) {
			Debug.err.println("promote " + promotionName + " staging=" + repositoryName + " level=" + promotionLevel);
		}
		long promotionJobId = epimHelper.promoteRepositoryBySavedSet(promotionName, repositoryName, savedSetName, promotionLevel, 0, errors);
		String promotionStatus = "Processing";
		String jobErrors = "";

		if (promotionJobId > 0) {
			long elapsed = System.currentTimeMillis();
			String repositoryTimeoutStr = "600";
			long timeoutMillis = 30 * 60 * 1000;
			try {
				timeoutMillis = Long.parseLong(repositoryTimeoutStr) * 60 * 1000;
			} catch (Exception e) {
				Debug.err.println("Fialed to parse Repository Timeout (Minutes)=" + repositoryTimeoutStr);
			}
			if (debugEnabled) {
				Debug.err.println(" Job initiated - waiting for completion");
			}
			HashMap jobResults = new HashMap();
			boolean waitForJob = true;
			String logFileName = null;
			String notes = null;
			while (waitForJob) {
				jobResults = epimHelper.getJobStatus(promotionJobId, errors);
				String jobStatus = (String) jobResults.get(EpimHelper.JOB_STATUS);
				if (jobStatus == null) {
					jobStatus = "";
				}
				String itemsProcessed = (String) jobResults.get(EpimHelper.JOB_TOTAL_ITEMS);
				String itemErrors = (String) jobResults.get(EpimHelper.JOB_NUM_ERRORS);

				if (debugEnabled) {
					Debug.err.println("jobResults=" + jobResults);
				}

				if (jobStatus.equals("2")) { // success status
					waitForJob = false;
					report.println("		Promotion Completed Successfully.  Records Processed: " + itemsProcessed + "  Number of errors: " + itemErrors);
				} else if (jobStatus.equals("3")) { // failure
					report.println("		Promotion failed with an error.  Please check the ePIM Log Files");
					promoted = false;
					waitForJob = false;
				} else if (jobStatus.equals("4") || jobStatus.equals("5")) { // aborted
					report.println("		Promotion aborted by a user.");
					promoted = false;
					waitForJob = false;
				} else {
					if (System.currentTimeMillis() - elapsed > timeoutMillis) {
						report.println("		Promotion did not complete in " + repositoryTimeoutStr + " minutes.");
						promoted = false;
						waitForJob = false;
					}
					try {
						Thread.sleep(10000);
					} catch (Throwable t) {
					}
				}
			}
		} else {
			Debug.err.println("		Failed to initiate promotion job: " + errors);
			report.println("		Failed to initiate promotion job: " + errors);
			promoted = false;
			importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null, "Error", "Failed to initiate promotion on " + repositoryName);
		}
		return promoted;
	}

	/**
	 * Report a string to the given print writer
	 * 
	 * @param report
	 * @param message
	 */
	private void report(PrintWriter report, String message) {
		// Each line is flushed at once, so the report stays current if a step fails later. With no
		// writer, the message goes to Debug.err with a "REPORT: " prefix.
		if (report != null) {
			report.println(message);
			report.flush();
		} else {
			Debug.err.println("REPORT: " + message);
		}
	}

	/**
	 * Close the given print writer and file output stream
	 * 
	 * @param report
	 * @param reportFos
	 */
	private void closeReport(PrintWriter report, FileOutputStream reportFos) {
		// Closing the writer closes the file stream beneath it. The explicit stream close then
		// covers a stream whose writer could not be built.
		if (report != null) {
			report.close();
		}
		if (reportFos != null) {
			try {
				reportFos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starting method
	 * 
	 * @param nameSpace
	 *            - the namespace object for the work item
	 * @return
	 * @throws BICException
	 */
	public Hashtable launchWorkItem(NameSpace nameSpace) throws BICException {
		// Starts one work item per comma-separated workflow type taken from workflowType or
		// workflowTypeList. "Promote" and "Validate" both create Package Promotions items, and
		// "Sort" creates an Automated Sort item. Unknown types are logged, and a creation failure
		// throws and skips the remaining types.
		epimHelper = EpimHelper.getInstance();
		Hashtable ht = new Hashtable();
		properties = retrieveWorkItemProperties(nameSpace);
		if (debugEnabled) {
			Debug.err.println("Start - properties: " + properties);
		}

		// String properties are retrieved here
		String workflowType = getProperty("workflowType");
		if (workflowType == null || workflowType.trim().length() == 0) {
			workflowType = getProperty("workflowTypeList");
		}

		StringBuffer errors = new StringBuffer();

		if (workflowType == null || workflowType.trim().length() == 0) {
			Debug.err.println("Property: workflowType or workflowTypeList not set.");
		} else {
			String[] workflowTypes = workflowType.split(",");

			for (int i = 0; i < workflowTypes.length; i++) {
				properties.put("workflowType", workflowTypes[i]);

				// Lookup the Saved Set Name
				String savedSetId = getProperty("savedSetId");
				String savedSetName = getProperty("savedSetName");
				// The saved-set name is resolved from its id only when no name is present. After
				// the first type stores the name, later iterations skip the lookup.
				if ((savedSetId != null && savedSetId.trim().length() > 0) && (savedSetName == null || savedSetName.trim().length() == 0)) {
					String repositoryName = getProperty("repositoryName");
					if (repositoryName == null || repositoryName.trim().length() == 0) {
						String repositoryId = getProperty("repositoryId");
						long id = 0;
						try {
							id = Long.parseLong(repositoryId);
						} catch (Exception e) {
							Debug.err.println("Failed to parse repository ID=" + repositoryId);
						}
						repositoryName = epimHelper.getRepositoryNameById(id);
					}
					savedSetName = epimHelper.getSavedSetNameForId(repositoryName, savedSetId);
					if (savedSetName != null) {
						properties.put("savedSetName", savedSetName);
					} else {
						Debug.err.println("Failed to identify saved set name for id=" + savedSetId + " in repository=" + repositoryName);
					}
				}

				if (workflowTypes[i].equals("Promote")) {
					if (!EpimUtils.newWorkItem(properties, "Package Promotions", "Start", null, errors)) {
						throw new BICException("Failed to create Package Promotions work item: " + errors);
					}
				} else if (workflowTypes[i].equals("Validate")) {
					if (!EpimUtils.newWorkItem(properties, "Package Promotions", "Start", null, errors)) {
						throw new BICException("Failed to create Package Promotions work item: " + errors);
					}
				} else if (workflowTypes[i].equals("Sort")) {
					if (!EpimUtils.newWorkItem(properties, "Automated Sort", "Start", null, errors)) {
						throw new BICException("Failed to create Automated Sort work item: " + errors);
					}
				} else {
					Debug.err.println("Unknown workfow type: " + workflowTypes[i]);
				}
			}
		}
		return ht;
	}

	/**
	 * Get a string representation of the primary key that can be printed on one line
	 * 
	 * @param primaryKey
	 * @return
	 */
	private String formatPrimaryKey(TreeMap primaryKey) {
		// Joins the key's attributes in sorted order, so {Code=A1, Name=W} becomes "Code=A1;
		// Name=W;  ".
		StringBuffer key = new StringBuffer();
		String attributeName;
		String value;
		Iterator keys = primaryKey.keySet().iterator();
		while (keys.hasNext()) {
			attributeName = (String) keys.next();
			value = (String) primaryKey.get(attributeName);
			key.append(attributeName + "=" + value + ";  ");
		}
		return key.toString();
	}

	/**
	 * Get a string representation of the primary key field names suitable for a CSV file header
	 * 
	 * @param primaryKey
	 * @return
	 */
	private String formatPrimaryKeyHeader(TreeMap primaryKey) {
		// Produces "Code,Name," with a trailing comma. The caller then appends the attribute and
		// error-details column names.
		StringBuffer key = new StringBuffer();
		String attributeName;
		String value;
		Iterator keys = primaryKey.keySet().iterator();
		while (keys.hasNext()) {
			attributeName = (String) keys.next();
			value = (String) primaryKey.get(attributeName);
			key.append(attributeName + ",");
		}
		return key.toString();
	}

	/**
	 * Get a string representation of the primary key field values suitable for a CSV file line
	 * 
	 * @param primaryKey
	 * @return
	 */
	private String formatPrimaryKeyValues(TreeMap primaryKey) {
		// Produces the values in the same sorted order as the header, such as "A1,W,". The caller
		// appends the error details after one more comma.
		StringBuffer key = new StringBuffer();
		String attributeName;
		String value;
		Iterator keys = primaryKey.keySet().iterator();
		while (keys.hasNext()) {
			attributeName = (String) keys.next();
			value = (String) primaryKey.get(attributeName);
			key.append(value + ",");
		}
		return key.toString();
	}
}
