package com.mitevan.services.util;

import bsh.NameSpace;

import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.epim.webservice.PromotionHelper;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/*
  Process Promotion Utility runs the workflow steps of promotion jobs
*/
public class ProcessPromotion {
	// get this servicesProperties instance

	protected static final ServicesProperties servicesProperties = ServicesProperties
			.getInstance();

	static final String dbDriver = servicesProperties.getConfig(
			"epim.db.driver", "notFound");
	static final String dbUrl = servicesProperties.getConfig("epim.db.url",
			"notFound");
	static final String dbUserName = servicesProperties.getConfig(
			"epim.db.userName", "notFound");
	static final String dbUserPassword = servicesProperties.getConfig(
			"epim.db.userPassword", "notFound");

	protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl,
			dbUserName, dbUserPassword);

	protected static EmailUtil emailUtil = EmailUtil.getInstance();

	protected static final SimpleDateFormat timestampFormat3 = new SimpleDateFormat(
			servicesProperties.getConfig("epim.timestampFormat",
					"MM/dd/yyyy HH:mm:ss"));

	protected static final SimpleDateFormat timestampFormat = new SimpleDateFormat(
			servicesProperties.getConfig("epim.timestampFormat",
					"MM/dd/yyyy HH:mm:ss"));

	protected static final SimpleDateFormat timestampFormat2 = new SimpleDateFormat(
			servicesProperties.getConfig("epim.timestamp2Format",
					"MM-dd-yyyy HH:mm:ss"));
	protected static final SimpleDateFormat fileDateFormat = new SimpleDateFormat(
			servicesProperties.getConfig("epim.compactTimestampMsFormat",
					"yyyyMMddHHmmssSS"));

	// Names of the package promotion saved sets, including the PPI and PPV
	// sets which identify the validation outcome
	protected static final String PACKAGE_PROMOTION_SAVED_SET = "PP";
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
	protected static final String[] PROMOTION_SAVED_SETS = {
			PACKAGE_PROMOTION_SAVED_SET, PACKAGE_PROMOTION_INVALID_SAVED_SET,
			PACKAGE_PROMOTION_VALID_SAVED_SET };

	static final String validationLogDirectory = servicesProperties
			.getConfig("validation.logDirectoryName");

	// validation levels supported:
	protected static final String RULE = "rule";
	protected static final String ATTRIBUTE = "attribute";
	protected static final String[] VALIDATION_LEVELS = { "", "A", "B", "C",
			"D", "E" };

	// DB / validation constants:
	protected static final int MAX_IN_BATCH = 1000;

	private PrintWriter errorReport = null;
	private String directoryName = null;
	private String fileName = null;
	private HashMap properties = null;
	private int recordsProcessed = 0;
	private int recordsUpdated = 0;
	private int recordsCreated = 0;
	private String lastModifiedBy = null;
	private PrintWriter errorRecords = null;
	private DBQuery dbQuery = null;
	private String workItemId = null;
	private String errorReportName = null;
	private String errorRecordsName = null;
	private EpimHelper epimHelper = null;

	private String emailBody = "";

	boolean isErrorRecordsEmpty = true;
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

	public Hashtable getPromotionJob(NameSpace nameSpace) {
		epimHelper = EpimHelper.getInstance();
		Hashtable ht = new Hashtable();
		properties = retrieveWorkItemProperties(nameSpace);
		String action = "none";
		String promotionName = null;

		// check if the promotion is due
		dbQuery = dbQueryPool.getQuery();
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

		if (dbQuery.getDatabaseType().equals("PostgreSQL")) {
			sql.append(" AND ((DATE_PART('day', now() " + " - pj." +
					dbQuery.identifiers("Created")
					+ " ) * 24 + DATE_PART('hour', now() - pj." + dbQuery.identifiers("Created") + ")) * 60"
					+ " + DATE_PART('minute', now() - pj." + dbQuery.identifiers("Created") + ")) < coalesce(p."
					+ attributeName("Promotions", "Promotion Timeout (Minutes)") + ", 60)");
		} else { // assume MSSQL Server
			sql.append(" AND DATEDIFF(MINUTE, pj.Created, GETDATE())" + 
			           " < isnull(p." + attributeName("Promotions", "Promotion Timeout (Minutes)") + ", 60)");
		}
		          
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
					update.put("Promotion Status", "Processing");
					update.put("Promotion Errors", "");
					StringBuffer errors = new StringBuffer();
					if (epimHelper.updateItemByKey("Promotion Jobs",
							"Promotion Job", promoteJob, update, false, false,
							errors)) {
						jobFound = true;
						action = "promote";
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

		ht.put("action", action);

		dbQueryPool.freeQuery(dbQuery);

		return ht;
	}

	/*
	 * Step 2: start the promotion job
	 */

	public Hashtable startPromotionJob(NameSpace nameSpace) {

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

			SimpleDateFormat sdf = new SimpleDateFormat(
					servicesProperties.getConfig("epim.timestampFormat",
							"MM/dd/yyyy HH:mm:ss"));
			String currentDateTime = sdf.format(new Date()).toString();
			String savedSetName = ScheduledActivitiesHelper
					.getPropertyWithSubstitution(promotionItem, "Saved Set");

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

			long promotionJobId = epimHelper.promoteRepositoryBySavedSet(
					promotionConfigurationName, stagingRepository, savedSetName,
					promotionLevel, promotionValidationInd, errors);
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
					if (groupLockAction != null && (groupLockAction.equals("Attach") || groupLockAction.equals("Attach and Free"))) {
						
						groupLockName = ScheduledActivitiesHelper.substituteParameters(promotionItem, "Group Lock Name", groupLockName);
						WorkflowUtils workflowUtils = new WorkflowUtils();
						Hashtable lockHt = new Hashtable();
						// Attach immediately
						lockHt = workflowUtils.attachLock(groupLockName, true, workItemId);
						if (debugEnabled) {
							Debug.err.println("groupLockName=" + groupLockName + " workItemId=" + workItemId + " lockHt=" + lockHt);
						}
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

	
}
