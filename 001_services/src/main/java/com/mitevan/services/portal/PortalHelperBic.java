/*
 * Runs portal review workflow steps over repository records selected either by an explicit list of
 * internal record IDs or by a saved set. Each public SaveAndSend method copies BeanShell namespace
 * variables into the instance's properties map, resolves the repository name, builds one SELECT of
 * InternalRecordId plus the primary-key columns, and walks the rows, refilling a single
 * primary-key map per row before reading and updating items through EpimHelper. Three internal
 * process variants hand each found record to processInternalReview, which writes approved data
 * into the paired Staging repository and then deletes the PreStaging record. Problems go to a
 * timestamped error report file, which is compressed and passed to EmailUtil.saveEmail when any
 * error was flagged. Review feedback and change notes are stored as new items in the
 * Portal_Review_Feedback and Portal_Changes repositories.
 */
package com.mitevan.services.portal;

import bsh.NameSpace;
import bsh.UtilEvalError;

import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Instances keep work-item properties in a field, so one instance carries state from its last
 * retrieveWorkItemProperties call; the configuration, the database pool and the debug flag are
 * static and shared by all instances.
 */
public class PortalHelperBic {

	/**
	 * Work-item variables keyed by their namespace names. retrieveWorkItemProperties fills it and
	 * nothing clears it, so a later call on the same instance overwrites matching keys but keeps
	 * the rest. The SaveAndSend methods also store a resolved savedSetName here.
	 */
	private HashMap properties = new HashMap();
	private EpimHelper epimHelper = null;
	private static EmailUtil emailUtil = EmailUtil.getInstance();
	public static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Read once when the class loads; any letter case of true enables the Debug.err tracing
	 * guarded by this flag.
	 */
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

	protected static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

	private static SimpleDateFormat lastModifiedByDateFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestamp3Format", "yyyy/MM/dd HH:mm:ss"));
	
	private static final int STAGING = 0;
	private static final int PRODUCTION = 1;
	private static final int KEY = 2;
	private static final int DISPLAY = 3;
	
	private static final int BATCH_SIZE = 100;

	public static final String LOCKED = "locked";
	public static final String QUERY = "query";
	/**
	 * Values written as Portal Review Level or Portal Send Level. The code here uses level 1 for
	 * per-record notes and send notes, level 3 for review outcomes and level 4 for each changed
	 * attribute.
	 */
	public static final String LEVEL_1 = "1";
	public static final String LEVEL_2 = "2";
	public static final String LEVEL_3 = "3";
	public static final String LEVEL_4 = "4";
	public static final String LEVEL_5 = "5";

	
    // Parameters for getting database connection from the BIC properties file.
    protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
    protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
	/**
	 * One pool shared by all instances, built from the settings above when the class loads; a
	 * missing setting reaches it as the literal notFound. Each SaveAndSend method takes one query
	 * from it and hands it back with freeQuery after its row loop.
	 */
	private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

    /**
     * Per-instance patterns. In valuesDiffer the first format of each pair is tried first and the
     * second only when it fails; timestampFormat also stamps every datetime value this class
     * writes.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.dateFormat", "MM/dd/yyyy"));
    protected SimpleDateFormat dateFormat2 = new SimpleDateFormat(servicesProperties.getConfig("epim.date2Format", "MM-dd-yyyy"));
    protected SimpleDateFormat timestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
    protected SimpleDateFormat timestampFormat2 = new SimpleDateFormat(servicesProperties.getConfig("epim.timestamp2Format", "MM-dd-yyyy HH:mm:ss"));

    /**
     * Target folder for approved DAM assets. internalDamMasterProcessSaveAndSend copies files here
     * and refuses a FileName whose path would resolve outside it.
     */
    protected final static String damDrop = servicesProperties.getConfig("DAMDrop", "unknown");
    
    /**
     * Portal-side DAM root. Originals live in its Original subfolder and display variants live in
     * the subfolder named by portal.damDisplayVariant.
     */
    protected final static String portalDamRoot = servicesProperties.getConfig("portal.DAMRoot", "unknown");
    
    /**
     * Attribute names copied from the PreStaging item into every Staging write made by
     * processInternalReview; an attribute absent from the item is put into the update as null.
     */
    protected final static String[] PORTAL_UPDATE_ATTRIBUTES = {
    	"Portal Modified By",
    	"Portal Modified Datetime",
    	"Portal Pending Approval Datetime",
    	"Portal Pending Approval Submitted By",
    	"Portal Reviewed By",
    	"Portal Reviewed Datetime",
   };

    private static HashMap warningMaps = new HashMap();
    
	/**
	 * Only the helper is set up here; the properties map stays empty until a SaveAndSend method
	 * calls retrieveWorkItemProperties.
	 */
	public PortalHelperBic() {
		epimHelper = EpimHelper.getInstance();
		}

	/**
	 * Marks each selected Staging record for the portal. It compares the record's IsPortalEditable
	 * values with the matching Production record and sets Portal Status to Submitted - Request
	 * Pending when any value differs or no Production record exists, and to Reviewed otherwise.
	 * Successful updates are noted in Portal_Changes, while lookup and update failures go to the
	 * error report. The returned table holds reportName, directoryName and action.
	 */
	public Hashtable portalProcessSaveAndSend(NameSpace nameSpace)
	    throws BICException {
	 	    	
    	if (debugEnabled) Debug.err.println("Start.");

    	Hashtable ht =  new Hashtable();
    	
		// Must run first, because every getProperty call below reads the map it fills.
		retrieveWorkItemProperties(nameSpace);
		
		// When itemIds is non-blank it selects the records; otherwise the saved set does.
		String id = getProperty("itemIds");
    	String workitemId = getProperty("sys.workitem.uid");
  		String initiator = getProperty("epimUserLoginId");

		String repositoryOperation = getProperty("repositoryOperation");
  	
		String repositoryName = getProperty("epimRepoName");
		String repositoryIdStr = getProperty("repositoryId");
		// The repository name falls back in order: epimRepoName, then repositoryName, then a
		// lookup of repositoryId.
		if (repositoryName == null || repositoryName.trim().length() == 0) {
			Debug.err.println("Work item property epimRepoName not defined.");
			repositoryName = getProperty("repositoryName");
		}
		
        // Taken from the shared pool here and returned by freeQuery after the row loop; the catch
        // below also closes it before it is returned.
        DBQuery dbQuery = dbQueryPool.getQuery();
        
        if ((repositoryName == null || repositoryName.trim().length() == 0) && repositoryIdStr != null && repositoryIdStr.trim().length() > 0) {
        	repositoryName = epimHelper.getRepositoryNameById(repositoryIdStr);
        	}
        
        String productionRepositoryName = null;
        // The Production name is derived by swapping the suffix: CatalogStaging loses its 7
        // characters of Staging and becomes CatalogProduction. A name without the Staging suffix
        // leaves it null, so no Production lookup happens and every found record is marked
        // Submitted - Request Pending.
        if (repositoryName != null && repositoryName.endsWith("Staging")) {
            productionRepositoryName = repositoryName.substring(0, repositoryName.length() - "Staging".length()) + "Production";
        	}
        if (debugEnabled) Debug.err.println("Staging=" + repositoryName + "  Production=" + productionRepositoryName);

        HashMap primaryKey = new HashMap();
        // The map's keys are the key attribute names. Its values are overwritten in place for each
        // result row, so during the loop it holds the current row's key.
        primaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);

    	// These editable attributes serve as the fetched projection and as the set compared
    	// between Staging and Production. If there are none, no item is fetched and every row is
    	// reported as not found.
    	String[] projectionList = epimHelper.getAttributesWithProperty(repositoryName, "IsPortalEditable", "true");
 
        	String savedSetName = getProperty("savedSetName");
			String savedSetId = getProperty("savedSetId");
			// A saved set given only by ID is resolved to its name and written back to properties
			// so that later getProperty calls see it. On failure savedSetName keeps its blank or
			// null value, and the join below filters on that value as it stands.
			if ((savedSetName == null || savedSetName.trim().length() == 0) && savedSetId != null && savedSetId.trim().length() > 0) {
				savedSetName = epimHelper.getSavedSetNameForId(repositoryName, savedSetId);
				if (savedSetName != null) {
					properties.put("savedSetName", savedSetName);
				} else {
					Debug.err.println("Failed to identify saved set name for id=" + savedSetId + " in repository=" + repositoryName);
				}
	        }

        String action = "error";
		
		// Both report files go in this folder; with no setting, the literal notdefined is used as
		// a relative folder name.
		String directoryName = servicesProperties.getConfig("portal.processedDirectory", "notdefined");
		// Report names carry the current epoch milliseconds to keep runs apart, as in Portal
		// Action-<millis>.txt.
		String portalReportName = "Portal Action-" + System.currentTimeMillis() + ".txt";
		FileOutputStream reportFos = null;
		// If the folder is missing or cannot be written, the stream stays null and the report
		// writer is skipped.
		try {
			reportFos = new FileOutputStream(directoryName + "/" + portalReportName);
		} catch (FileNotFoundException e) {
			Debug.err.println("Unable to create a file output stream for: " + directoryName + "/" + portalReportName + ": " + e.getMessage());
		}
		// The name is returned to the caller even when the file could not be created.
		ht.put("reportName", portalReportName);
		
		String errorReportName = "Portal Errors-" + System.currentTimeMillis() + ".txt";
		FileOutputStream errorFos = null;
		try {
			errorFos = new FileOutputStream(directoryName + "/" + errorReportName);
		} catch (FileNotFoundException e) {
			Debug.err.println("Unable to create a file output stream for: " + directoryName + "/" + errorReportName + ": " + e.getMessage());
		}
		ht.put("directoryName", directoryName);
		
		PrintWriter report = null;
		if (reportFos != null) {
			report = new PrintWriter(reportFos);
		}

		PrintWriter errorReport = null;
		if (errorFos != null) {
			errorReport = new PrintWriter(errorFos);
		}
		// Error output falls back to standard output, so the println calls below always have a
		// writer.
		if (errorReport == null) errorReport = new PrintWriter(System.out);
		
		if (debugEnabled) Debug.err.println("repositoryOperation=" + repositoryOperation + " id=" + id
				+ " initiator=" + initiator
                + " savedSetName=" + savedSetName);

		long[] ids = null;
		
        // Read records of those matching the saved set query.
        StringBuffer sql = new StringBuffer();
        StringBuffer where = new StringBuffer();

        // The report header names the selection source: the ID list or the saved set.
        if (id != null && id.trim().length() != 0) {
        	errorReport.println("Selected records (IDs): " + id);
		} else {
			errorReport.println("Saved Set: " + savedSetName);
        }
        errorReport.println("\n\n");
        
        boolean hasErrors = false;

        // For a key {SKU} and itemIds 12,15 the statement becomes SELECT s.InternalRecordId,
        // s.<SKU column> FROM <repository> s WHERE s.InternalRecordId IN (12,15), with each
        // identifier passed through dbQuery.identifiers.
        sql.append("SELECT s." + dbQuery.identifiers("InternalRecordId"));

        Iterator keys = primaryKey.keySet().iterator();
		while (keys.hasNext()) {
			String attributeName = (String) keys.next();
			// viewNameForAttribute maps an attribute name to its column in the repository view;
			// the same mapping is used again to read values back from each row.
			sql.append(", s." + dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, attributeName)));
		}
		
		sql.append(" FROM " + dbQuery.identifiers(repositoryName) + " s ");
        
        if (id != null && id.trim().length() != 0) {
            where.append(" WHERE s." + dbQuery.identifiers("InternalRecordId") + " IN (" + id + ")");
		} else {
			// Saved-set selection joins SavedSetFilter on item_id and filters by repository and
			// saved set name; escapeSql doubles any quotes in those names before they go into the
			// literals.
			sql.append(" JOIN " + dbQuery.identifiers("SavedSetFilter") + " f");
			sql.append(" ON s." + dbQuery.identifiers("InternalRecordId") + " = f." + dbQuery.identifiers("item_id"));
            where.append(" WHERE f." + dbQuery.identifiers("RepositoryName") + " = '" + escapeSql(repositoryName) + "'");
            where.append(" AND f." + dbQuery.identifiers("SavedSetName") + " = '" + escapeSql(savedSetName) + "'");
        }
			
		// where is kept separate so the JOIN can be appended to sql first and the WHERE clause
		// after it.
		sql.append(where);
		
		dbQuery.setSql(sql.toString());
		
        if (debugEnabled) Debug.err.println("Get selected SKUs SQL=" + dbQuery.getSql());
        
        try {
			DBResultSet results = dbQuery.executeQuery();
			// A null result set skips the loop without flagging an error.
			if (results != null) {
				if (debugEnabled) Debug.err.println("Found " + results.getRowCount() + " Records");
	            errorReport.println(results.getRowCount() + " records selected for approve/reject processing");
				
	            // Each row drives one record; an error on one record is reported and the loop
	            // moves on to the next.
	            while (results.next()) {
	            	// A fresh iterator is needed for each row, because the one used to build the
	            	// SELECT is already exhausted.
	            	keys = primaryKey.keySet().iterator();
	    			while (keys.hasNext()) {
	    				String attributeName = (String) keys.next();
	    				String value = results.getString(epimHelper.viewNameForAttribute(repositoryName, attributeName));	    				
	    				primaryKey.put(attributeName, value);
	    			}
	    			
	    			// A new update map is made per row, so status fields from one record do not
	    			// carry into the next.
	    			HashMap update = new HashMap();
	    			
	    			Hashtable stagingItem = null;
	    			Hashtable productionItem = null;

	    			// Default status, kept when the Production record exists and all compared
	    			// values match.
	    			String portalStatus = "Reviewed";

	    			if (projectionList != null && projectionList.length > 0) {
	    				// Both items are fetched with the same key values, so the Staging and
	    				// Production records must share their key attributes.
	    				stagingItem = epimHelper.getItemByKey(repositoryName, primaryKey, projectionList);
		    	        if (productionRepositoryName != null) {
		    	        	productionItem = epimHelper.getItemByKey(productionRepositoryName, primaryKey, projectionList);
		    	        	}
		    	        }

	    			if (stagingItem != null) {
	    				
	    				String[] portalMemberAttributes = epimHelper.getAttributesWithProperty(repositoryName, "IsPortalMemberIdentifier", "true");
	    				String portalMember = "unknown";
	    				if (portalMemberAttributes != null && portalMemberAttributes.length > 0) {
	    					// Only the first attribute flagged IsPortalMemberIdentifier is used;
	    					// with none, the member is recorded as unknown.
	    					portalMember = (String) stagingItem.get(portalMemberAttributes[0]);
	    					}
	    				
	    				// If the Production item exists, then determine how to set the Portal Status.
	    				// If the data values for the editable attributes are different between the
	    				// Staging record and the Production record, then set Portal Status to
	    				// "Submitted - Request Pending".  Otherwise, set it to "Reviewed".
	    				if (productionItem != null) {
		    				// Null values count as empty strings, so a null against an empty
		    				// string is no change. The loop stops at the first difference: Staging
		    				// Color red against Production blue sets the pending status.
		    				for (int i = 0; i < projectionList.length; i++) {
		    					String stagingValue = (String) stagingItem.get(projectionList[i]);
		    					if (stagingValue == null) stagingValue = "";
		    					String productionValue = (String) productionItem.get(projectionList[i]);
		    					if (productionValue == null) productionValue = "";
		    					if (!stagingValue.equals(productionValue)) {
		    						portalStatus = "Submitted - Request Pending";
		    						break;
		    						}
		    					}
	    					}
	    				else {
	    					portalStatus = "Submitted - Request Pending";
		    				}
	    				
	    				// Portal Status is written on every found record, even when it already
	    				// held the same value.
	    				update.put("Portal Status", portalStatus);
	    				
	    				// Log the status change to Portal_Changes.
	    				String portalChangeMessage = "unknown action for: " + primaryKey;
	    				// Each status writes its own who/when pair, both stamped with
	    				// timestampFormat, and picks its Portal_Changes message.
	    				if (portalStatus.equals("Submitted - Request Pending")) {
	    					update.put("Portal Pending Approval Submitted By", initiator);
	    					update.put("Portal Pending Approval Datetime", timestampFormat.format(new Date()));
	    					portalChangeMessage = "Record: " + primaryKey + " submitted for review.";
	    					}
	    				else if (portalStatus.equals("Reviewed")) {
	    					update.put("Portal Reviewed By", initiator);
	    					update.put("Portal Reviewed Datetime", timestampFormat.format(new Date()));
	    					portalChangeMessage = "Record: " + primaryKey + " has been reviewed.";
	    					}
	    				
	    				StringBuffer errors = new StringBuffer();
	    				// On success a level 1 note goes to Portal_Changes; on failure the
	    				// helper's errors text is written to the report and the run is flagged.
	    				if (epimHelper.updateItemByKey(repositoryName, primaryKey, update, false, false, errors)) {
	    					logPortalChanges(portalMember, initiator, LEVEL_1, repositoryName, portalChangeMessage);
	    					}
						else {
							Debug.err.println("Failed to update repository " + repositoryName + " record: " + primaryKey + " with: " + update + ": " + errors);
		    				errorReport.println("Failed to update repository " + repositoryName + " record: " + primaryKey + " with: " + update + ": " + errors);
		    				hasErrors = true;
							}

	    			} else {
	    				Debug.err.println("Could not find repository " + repositoryName + " record: " + primaryKey);
	    				errorReport.println("Could not find repository " + repositoryName + " record: " + primaryKey);
	    				hasErrors = true;
	    			}
				}
			}
		} catch(Exception e) {
			Debug.err.println("Failed to query repository: " + repositoryName + ": " + e.getMessage());
			errorReport.println("Failed to query repository: " + repositoryName + ": " + e.getMessage());
			e.printStackTrace();
			hasErrors = true;
			dbQuery.close();
		}
        // Returned to the pool on both the normal path and the exception path.
        dbQueryPool.freeQuery(dbQuery);
		
		if (report != null) report.close();
		if (reportFos != null) {
			try {
				reportFos.close();
			} catch (java.io.IOException e) {
			}
		}

		// Closing the error writer flushes it before the file is compressed below; without that
		// step the attachment could be empty or partial.
		if (errorReport != null) errorReport.close();
		if (errorFos != null) {
			try {
				errorFos.close();
			} catch (java.io.IOException e) {
			}
		}

		// Mail goes to the initiator's address when the login maps to one, and otherwise to
		// default.email.
		if (hasErrors) {
			String emailTo = emailUtil.getEmailAddressForLogin(initiator);
			if (emailTo == null) emailTo = servicesProperties.getConfig("default.email", "unknown");
			String emailSubject = "Portal Processing Errors";
			String emailBody = "One or more errors were encountered the records submitted for processing.";
			// compressFile returns the compressed file's name or null; on success the attachment
			// path points at that file instead of the text report.
			String zipFileName = emailUtil.compressFile(errorReportName, directoryName);
			String attachFiles = "";
			if (zipFileName != null) {
				emailBody = emailBody + "\n\nDetailed report is attached.";
				errorReportName = zipFileName;
			} else {
				emailBody = emailBody + "\n\nNo report generated.";
			}

			// A failed send is only logged; the method still returns normally.
			if (!EmailUtil.saveEmail(emailTo, emailSubject, emailBody, directoryName + "/" + errorReportName)) {
				Debug.err.println("Failed to send e-mail to initiator: " + initiator + " at: " + emailTo);
			}
		}
		
		ht.put("action", action);
		return ht;
	}

/**
 * Moves DAM records from Requires Review to Reviewed. Each selected record whose Portal Status is
 * exactly Requires Review is updated with Reviewed, the initiator and the current time; records in
 * any other status are left unchanged and not reported. Selection, error reporting and mail follow
 * the same steps as portalProcessSaveAndSend.
 */
public Hashtable portalDamProcessSaveAndSend(NameSpace nameSpace)
    throws BICException {
 	    	
	if (debugEnabled) Debug.err.println("Start.");

	Hashtable ht =  new Hashtable();
	
	retrieveWorkItemProperties(nameSpace);
	
	String id = getProperty("itemIds");
	String workitemId = getProperty("sys.workitem.uid");
	String initiator = getProperty("epimUserLoginId");
	String repositoryOperation = getProperty("repositoryOperation");
	
	String repositoryName = getProperty("epimRepoName");
	String repositoryIdStr = getProperty("repositoryId");
    // The query is taken before the name is resolved, and it is still returned to the pool after
    // the loop.
    DBQuery dbQuery = dbQueryPool.getQuery();

    if (repositoryName == null || repositoryName.trim().length() == 0) {
		Debug.err.println("Work item property epimRepoName not defined.");
		repositoryName = getProperty("repositoryName");
	}

	if ((repositoryName == null || repositoryName.trim().length() == 0) && repositoryIdStr != null && repositoryIdStr.trim().length() > 0) {
		repositoryName = epimHelper.getRepositoryNameById(repositoryIdStr);
		}
    
    String productionRepositoryName = null;
    if (repositoryName != null && repositoryName.endsWith("Staging")) {
        productionRepositoryName = repositoryName.substring(0, repositoryName.length() - "Staging".length()) + "Production";
    	}
    if (debugEnabled) Debug.err.println("Staging=" + repositoryName + "  Production=" + productionRepositoryName);
    
    HashMap primaryKey = new HashMap();
    primaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);
    String[] editableList = epimHelper.getAttributesWithProperty(repositoryName, "IsPortalEditable", "true");
    if (debugEnabled) Debug.err.println("editableList=" + editableList);
    // A null attribute list becomes empty, so the projection below still has room for Portal
    // Status.
    if (editableList == null) {
    	editableList = new String[0];
    	}
    
    // Build a project list that includes the editableList plus the Portal Status.
    String[] projectionList = new String[editableList.length + 1];
    for (int i = 0; i < editableList.length; i++) {
        projectionList[i] = editableList[i];
    	}
    projectionList[editableList.length] =  "Portal Status";
	    
	    String savedSetName = getProperty("savedSetName");
		String savedSetId = getProperty("savedSetId");
		if ((savedSetName == null || savedSetName.trim().length() == 0) && savedSetId != null && savedSetId.trim().length() > 0) {
			savedSetName = epimHelper.getSavedSetNameForId(repositoryName, savedSetId);
			if (savedSetName != null) {
				properties.put("savedSetName", savedSetName);
			} else {
				Debug.err.println("Failed to identify saved set name for id=" + savedSetId + " in repository=" + repositoryName);
			}
        }

    String action = "error";
	
	String directoryName = servicesProperties.getConfig("portal.processedDirectory", "notdefined");
	String portalReportName = "Portal Action-" + System.currentTimeMillis() + ".txt";
	FileOutputStream reportFos = null;
	try {
		reportFos = new FileOutputStream(directoryName + "/" + portalReportName);
	} catch (FileNotFoundException e) {
		Debug.err.println("Unable to create a file output stream for: " + directoryName + "/" + portalReportName + ": " + e.getMessage());
	}
	ht.put("reportName", portalReportName);
	
	String errorReportName = "Portal Errors-" + System.currentTimeMillis() + ".txt";
	FileOutputStream errorFos = null;
	try {
		errorFos = new FileOutputStream(directoryName + "/" + errorReportName);
	} catch (FileNotFoundException e) {
		Debug.err.println("Unable to create a file output stream for: " + directoryName + "/" + errorReportName + ": " + e.getMessage());
	}
	ht.put("directoryName", directoryName);
	
	PrintWriter report = null;
	if (reportFos != null) {
		report = new PrintWriter(reportFos);
	}

	PrintWriter errorReport = null;
	if (errorFos != null) {
		errorReport = new PrintWriter(errorFos);
	}
	if (errorReport == null) errorReport = new PrintWriter(System.out);
	
	if (debugEnabled) Debug.err.println("repositoryOperation=" + repositoryOperation + " id=" + id
			+ " initiator=" + initiator
	        + " savedSetName=" + savedSetName);

	long[] ids = null;
	
    // Read records of those matching the saved set query.
    StringBuffer sql = new StringBuffer();
    StringBuffer where = new StringBuffer();

    if (id != null && id.trim().length() != 0) {
    	errorReport.println("Selected records (IDs): " + id);
	} else {
		errorReport.println("Saved Set: " + savedSetName);
    }
    errorReport.println("\n\n");
    
    boolean hasErrors = false;

    sql.append("SELECT s." + dbQuery.identifiers("InternalRecordId"));

    Iterator keys = primaryKey.keySet().iterator();
	while (keys.hasNext()) {
		String attributeName = (String) keys.next();
		sql.append(", s." + dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, attributeName)));
	}
	
	sql.append(" FROM " + dbQuery.identifiers(repositoryName) + " s ");
    
    if (id != null && id.trim().length() != 0) {
        where.append(" WHERE s." + dbQuery.identifiers("InternalRecordId") + " IN (" + id + ")");
	} else {
		sql.append(" JOIN " + dbQuery.identifiers("SavedSetFilter") + " f");
		sql.append(" ON s." + dbQuery.identifiers("InternalRecordId") + " = f.item_id");
        where.append(" WHERE f." + dbQuery.identifiers("RepositoryName") + " = '" + escapeSql(repositoryName) + "'");
        where.append(" AND f." + dbQuery.identifiers("SavedSetName") + " = '" + escapeSql(savedSetName) + "'");
    }
		
	sql.append(where);
	
	dbQuery.setSql(sql.toString());
	
    if (debugEnabled) Debug.err.println("Get selected SKUs SQL=" + dbQuery.getSql());
    
    try {
		DBResultSet results = dbQuery.executeQuery();
		if (results != null) {
			if (debugEnabled) Debug.err.println("Found " + results.getRowCount() + " Records");
            errorReport.println(results.getRowCount() + " records selected for approve/reject processing");
			
            while (results.next()) {
            	keys = primaryKey.keySet().iterator();
    			while (keys.hasNext()) {
    				String attributeName = (String) keys.next();
    				String value = results.getString(epimHelper.viewNameForAttribute(repositoryName, attributeName));	    				
    				primaryKey.put(attributeName, value);
    			}
    			
    			HashMap update = new HashMap();
    			
    			Hashtable stagingItem = null;
    			Hashtable productionItem = null;

    			if (projectionList != null && projectionList.length > 0) {
    				stagingItem = epimHelper.getItemByKey(repositoryName, primaryKey, projectionList);
    				}
    			else {
    				Debug.err.println("No IsPortalEditable attributes found in " + repositoryName);
    				}
    			
    			if (stagingItem != null) {
    				
    				// The match is exact and case-sensitive; a null status is treated like any
    				// other non-matching value.
    				String portalStatus = (String) stagingItem.get("Portal Status");
    				if (portalStatus != null && portalStatus.equals("Requires Review")) {

    					// All three fields go in one update call.
    					update.put("Portal Status", "Reviewed");
    					update.put("Portal Reviewed By", initiator);
    					update.put("Portal Reviewed Datetime", timestampFormat.format(new Date()));
    					
    					StringBuffer errors = new StringBuffer();
    					// Success writes no change note here; only failures are reported.
    					if (epimHelper.updateItemByKey(repositoryName, primaryKey, update, false, false, errors)) {
    						}
    					else {
    						Debug.err.println("Failed to update repository " + repositoryName + " record: " + primaryKey + " with: " + update + ": " + errors);
    	    				errorReport.println("Failed to update repository " + repositoryName + " record: " + primaryKey + " with: " + update + ": " + errors);
    	    				hasErrors = true;
    						}
    					}

    				} else {
    				// A missing item is reported and flagged, which triggers the error mail.
    				Debug.err.println("Could not find repository " + repositoryName + " record: " + primaryKey);
    				errorReport.println("Could not find repository " + repositoryName + " record: " + primaryKey);
    				hasErrors = true;
    				}
				}
			}
		} catch(Exception e) {
		Debug.err.println("Failed to query repository: " + repositoryName + ": " + e.getMessage());
		errorReport.println("Failed to query repository: " + repositoryName + ": " + e.getMessage());
		e.printStackTrace();
		hasErrors = true;
		dbQuery.close();
		}
    dbQueryPool.freeQuery(dbQuery);
	
	if (report != null) report.close();
	if (reportFos != null) {
		try {
			reportFos.close();
		} catch (java.io.IOException e) {
		}
	}

	if (errorReport != null) errorReport.close();
	if (errorFos != null) {
		try {
			errorFos.close();
		} catch (java.io.IOException e) {
		}
	}

	if (hasErrors) {
		String emailTo = emailUtil.getEmailAddressForLogin(initiator);
		if (emailTo == null) emailTo = servicesProperties.getConfig("default.email", "unknown");
		String emailSubject = "Portal Processing Errors";
		String emailBody = "One or more errors were encountered the records submitted for processing.";
		String zipFileName = emailUtil.compressFile(errorReportName, directoryName);
		String attachFiles = "";
		if (zipFileName != null) {
			emailBody = emailBody + "\n\nDetailed report is attached.";
			errorReportName = zipFileName;
		} else {
			emailBody = emailBody + "\n\nNo report generated.";
		}

		if (!EmailUtil.saveEmail(emailTo, emailSubject, emailBody, directoryName + "/" + errorReportName)) {
			Debug.err.println("Failed to send e-mail to initiator: " + initiator + " at: " + emailTo);
		}
	}
	
	ht.put("action", action);
	return ht;
}

	/**
	 * Applies internal review decisions to PreStaging records. Each selected record is fetched
	 * with all its attributes from the PreStaging repository, and also from the matching Staging
	 * repository when one exists, then passed to processInternalReview; a false result flags the
	 * run. Missing PreStaging records and query failures go to the error report and trigger the
	 * mail.
	 */
	public Hashtable internalProcessSaveAndSend(NameSpace nameSpace)
    throws BICException {
 	    	
	if (debugEnabled) Debug.err.println("Start.");

	Hashtable ht =  new Hashtable();
	
	retrieveWorkItemProperties(nameSpace);
	
	String id = getProperty("itemIds");
	String workitemId = getProperty("sys.workitem.uid");
	String initiator = getProperty("epimUserLoginId");

	String repositoryOperation = getProperty("repositoryOperation");

	String repositoryName = getProperty("epimRepoName");
    DBQuery dbQuery = dbQueryPool.getQuery();

    if (repositoryName == null || repositoryName.trim().length() == 0) {
		Debug.err.println("Work item property epimRepoName not defined.");
		repositoryName = getProperty("repositoryName");
	}
	
	String repositoryIdStr = getProperty("repositoryId");
	if ((repositoryName == null || repositoryName.trim().length() == 0) && repositoryIdStr != null && repositoryIdStr.trim().length() > 0) {
		repositoryName = epimHelper.getRepositoryNameById(repositoryIdStr);
		}
    
    String stagingRepositoryName = null;
    // Example: CatalogPreStaging loses its 10 characters of PreStaging and becomes CatalogStaging.
    // Without the PreStaging suffix the Staging name stays null, so no Staging item is fetched and
    // processInternalReview receives a null Staging name.
    if (repositoryName != null && repositoryName.endsWith("PreStaging")) {
        stagingRepositoryName = repositoryName.substring(0, repositoryName.length() - "PreStaging".length()) + "Staging";
    	}
    if (debugEnabled) Debug.err.println("PreStaging=" + repositoryName + "  Staging=" + stagingRepositoryName);
    
    HashMap primaryKey = new HashMap();
    primaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);
    // Only these attributes are compared and copied when an existing Staging record is approved.
    String[] portalAttributes = epimHelper.getAttributesWithProperty(repositoryName, "IsPortalEditable", "true");
    if (debugEnabled) Debug.err.println("portal attribute=" + portalAttributes);

    String internalCommentAttribute = null;
    // Only the first IsInternalComment attribute is used; its value becomes the comment in review
    // feedback and is copied to Staging.
    String[] internalCommentAttributes = epimHelper.getAttributesWithProperty(repositoryName, "IsInternalComment", "true");
    
    if (internalCommentAttributes != null && internalCommentAttributes.length > 0) {
    	internalCommentAttribute = internalCommentAttributes[0];
    	}

    // Retrieve all attributes since they are needed when a staging record
    // needs to be created.
    String[] projectionList = epimHelper.allAttributesForRepository(repositoryName);

    String portalMemberAttribute = null;
    // The first member-identifier attribute. Its value names the portal member on each feedback
    // entry for the record, or unknown when it is absent.
    String[] portalMemberAttributes = epimHelper.getAttributesWithProperty(repositoryName, "IsPortalMemberIdentifier", "true");

    if (portalMemberAttributes != null && portalMemberAttributes.length > 0) {
    	portalMemberAttribute = portalMemberAttributes[0];
    	}

    String savedSetName = getProperty("savedSetName");
	String savedSetId = getProperty("savedSetId");
	if ((savedSetName == null || savedSetName.trim().length() == 0) && savedSetId != null && savedSetId.trim().length() > 0) {
		savedSetName = epimHelper.getSavedSetNameForId(repositoryName, savedSetId);
		if (savedSetName != null) {
			properties.put("savedSetName", savedSetName);
		} else {
			Debug.err.println("Failed to identify saved set name for id=" + savedSetId + " in repository=" + repositoryName);
		}
    }
	
    String action = "error";
	
	String directoryName = servicesProperties.getConfig("portal.processedDirectory", "notdefined");
	
	// Only an error report is produced here, so the returned table has no reportName entry.
	String errorReportName = "Portal Errors-" + System.currentTimeMillis() + ".txt";
	FileOutputStream errorFos = null;
	try {
		errorFos = new FileOutputStream(directoryName + "/" + errorReportName);
	} catch (FileNotFoundException e) {
		Debug.err.println("Unable to create a file output stream for: " + directoryName + "/" + errorReportName + ": " + e.getMessage());
	}
	ht.put("directoryName", directoryName);
	
	PrintWriter errorReport = null;
	if (errorFos != null) {
		errorReport = new PrintWriter(errorFos);
	}
    if (errorReport == null) errorReport = new PrintWriter(System.out);
	
	if (debugEnabled) Debug.err.println("repositoryOperation=" + repositoryOperation + " id=" + id
			+ " initiator=" + initiator
	        + " savedSetName=" + savedSetName);

	long[] ids = null;
	
    // Read records of those matching the saved set query.
    StringBuffer sql = new StringBuffer();
    StringBuffer where = new StringBuffer();

    if (id != null && id.trim().length() != 0) {
    	errorReport.println("Selected records (IDs): " + id);
	} else {
		errorReport.println("Saved Set: " + savedSetName);
    }
    errorReport.println("\n\n");
    
    boolean hasErrors = false;

    sql.append("SELECT s." + dbQuery.identifiers("InternalRecordId"));

    Iterator keys = primaryKey.keySet().iterator();
	while (keys.hasNext()) {
		String attributeName = (String) keys.next();
		sql.append(", s." + dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, attributeName)));
	}
	
	sql.append(" FROM " + dbQuery.identifiers(repositoryName) + " s ");
    
    if (id != null && id.trim().length() != 0) {
        where.append(" WHERE s." + dbQuery.identifiers("InternalRecordId") + " IN (" + id + ")");
	} else {
		sql.append(" JOIN " + dbQuery.identifiers("SavedSetFilter") + " f");
		sql.append(" ON s." + dbQuery.identifiers("InternalRecordId") + " = f.item_id");
        where.append(" WHERE f." + dbQuery.identifiers("RepositoryName") + " = '" + escapeSql(repositoryName) + "'");
        where.append(" AND f." + dbQuery.identifiers("SavedSetName") + " = '" + escapeSql(savedSetName) + "'");
    }
		
	sql.append(where);
	
	dbQuery.setSql(sql.toString());
	
    if (debugEnabled) Debug.err.println("Get selected SKUs SQL=" + dbQuery.getSql());
	
    try {
		DBResultSet results = dbQuery.executeQuery();
		if (results != null) {
			if (debugEnabled) Debug.err.println("Found " + results.getRowCount() + " Records");
            errorReport.println(results.getRowCount() + " records selected for approve/reject processing");
			
            while (results.next()) {
            	keys = primaryKey.keySet().iterator();
    			while (keys.hasNext()) {
    				String attributeName = (String) keys.next();
    				String value = results.getString(epimHelper.viewNameForAttribute(repositoryName, attributeName));	    				
    				primaryKey.put(attributeName, value);
    			}

        		Hashtable preStagingItem = null;
        		Hashtable stagingItem = null;

        		if (projectionList != null && projectionList.length > 0) {
        	        // Both lookups use the full attribute list, so a new Staging record can be
        	        // created from the PreStaging values.
        	        preStagingItem = epimHelper.getItemByKey(repositoryName, primaryKey, projectionList);
        			if (stagingRepositoryName != null) {
        		        stagingItem = epimHelper.getItemByKey(stagingRepositoryName, primaryKey, projectionList);
        				}
        			}

        		if (preStagingItem != null) {
        			// submittedBy comes from the PreStaging record, so each feedback entry is
        			// tagged with the original submitter rather than with the initiator of this
        			// run.
        			String submittedBy = (String) preStagingItem.get("Portal Pending Approval Submitted By");
        			String portalMember = portalMemberAttribute != null ? (String) preStagingItem.get(portalMemberAttribute) : null;
        			if (portalMember == null) portalMember = "unknown";
        			// After a failed review, processing continues with the next row; only the flag
        			// records the failure.
        			if (!processInternalReview(preStagingItem, stagingItem, projectionList, portalAttributes, repositoryName, stagingRepositoryName, portalMember, portalMemberAttribute, submittedBy, errorReport, internalCommentAttribute, initiator, primaryKey)) {
        				hasErrors = true;
        				}
        		} else {
        			// The report line includes the key so the missing record can be traced.
        			errorReport.println("\tPreStaging record with key=" + primaryKey + " not found!");
        			Debug.err.println("PreStaging record not found!");
    				hasErrors = true;
        			}
				}
			}
		} catch(Exception e) {
		Debug.err.println("Failed to query repository: " + repositoryName + ": " + e.getMessage());
		errorReport.println("Failed to query repository: " + repositoryName + ": " + e.getMessage());
		e.printStackTrace();
		hasErrors = true;
		dbQuery.close();
		}
    dbQueryPool.freeQuery(dbQuery);
	
	if (errorReport != null) errorReport.close();
	if (errorFos != null) {
		try {
			errorFos.close();
		} catch (java.io.IOException e) {
		}
	}

	if (hasErrors) {
		String emailTo = emailUtil.getEmailAddressForLogin(initiator);
		if (emailTo == null) emailTo = servicesProperties.getConfig("default.email", "unknown");
		String emailSubject = "Portal Processing Errors";
		String emailBody = "One or more errors were encountered the records submitted for processing.";
		String zipFileName = emailUtil.compressFile(errorReportName, directoryName);
		String attachFiles = "";
		if (zipFileName != null) {
			emailBody = emailBody + "\n\nDetailed report is attached.";
			errorReportName = zipFileName;
		} else {
			emailBody = emailBody + "\n\nNo report generated.";
		}

		if (!EmailUtil.saveEmail(emailTo, emailSubject, emailBody, directoryName + "/" + errorReportName)) {
			Debug.err.println("Failed to send e-mail to initiator: " + initiator + " at: " + emailTo);
		}
	}
	
	ht.put("action", action);
	return ht;
}

	/**
	 * Applies review decisions to DAM master records and moves their files. Approved assets are
	 * copied from the portal's Original folder to the DAM drop. Assets that were copied, and
	 * rejected assets, are then deleted from the portal together with their JPEG display variant.
	 * The record goes through processInternalReview unless the copy failed. A renamed asset also
	 * has its old files removed, and its DAMLink_PreStaging records are repointed to the new
	 * FileName.
	 */
	public Hashtable internalDamMasterProcessSaveAndSend(NameSpace nameSpace)
    throws BICException {
 	    	
	if (debugEnabled) Debug.err.println("Start.");

	Hashtable ht =  new Hashtable();
	
	retrieveWorkItemProperties(nameSpace);
	
	String id = getProperty("itemIds");
	String workitemId = getProperty("sys.workitem.uid");
	String initiator = getProperty("epimUserLoginId");

	String repositoryOperation = getProperty("repositoryOperation");

	// The repository is fixed rather than read from the work item.
	String repositoryName = "DAMMaster_PreStaging";
    DBQuery dbQuery = dbQueryPool.getQuery();

    if (repositoryName == null || repositoryName.trim().length() == 0) {
		Debug.err.println("Work item property epimRepoName not defined.");
		repositoryName = getProperty("repositoryName");
	}
	
    String stagingRepositoryName = null;
    // The Staging name drops the 11-character _PreStaging suffix, so DAMMaster_PreStaging becomes
    // DAMMaster.
    if (repositoryName != null && repositoryName.endsWith("_PreStaging")) {
        stagingRepositoryName = repositoryName.substring(0, repositoryName.length() - "_PreStaging".length());
    	}
    if (debugEnabled) Debug.err.println("PreStaging=" + repositoryName + "  Staging=" + stagingRepositoryName);
    
    HashMap primaryKey = new HashMap();
    primaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);
    String[] portalAttributes = epimHelper.getAttributesWithProperty(repositoryName, "IsPortalEditable", "true");
    if (debugEnabled) Debug.err.println("portal attribute=" + portalAttributes);

    String internalCommentAttribute = null;
    String[] internalCommentAttributes = epimHelper.getAttributesWithProperty(repositoryName, "IsInternalComment", "true");
    
    if (internalCommentAttributes != null && internalCommentAttributes.length > 0) {
    	internalCommentAttribute = internalCommentAttributes[0];
    	}

    // Retrieve all attributes since they are needed when a staging record
    // needs to be created.
    String[] projectionList = epimHelper.allAttributesForRepository(repositoryName);

    String portalMemberAttribute = null;
    String[] portalMemberAttributes = epimHelper.getAttributesWithProperty(repositoryName, "IsPortalMemberIdentifier", "true");

    if (portalMemberAttributes != null && portalMemberAttributes.length > 0) {
    	portalMemberAttribute = portalMemberAttributes[0];
    	}

    String savedSetName = getProperty("savedSetName");
	String savedSetId = getProperty("savedSetId");
	if ((savedSetName == null || savedSetName.trim().length() == 0) && savedSetId != null && savedSetId.trim().length() > 0) {
		savedSetName = epimHelper.getSavedSetNameForId(repositoryName, savedSetId);
		if (savedSetName != null) {
			properties.put("savedSetName", savedSetName);
		} else {
			Debug.err.println("Failed to identify saved set name for id=" + savedSetId + " in repository=" + repositoryName);
		}
    }
	
    String action = "error";
	
	String directoryName = servicesProperties.getConfig("portal.processedDirectory", "notdefined");
	// Subfolder of portalDamRoot that holds display variants, read once per run.
	String displayVariant = servicesProperties.getConfig("portal.damDisplayVariant", "notFound");
	
	String errorReportName = "Portal Errors-" + System.currentTimeMillis() + ".txt";
	FileOutputStream errorFos = null;
	try {
		errorFos = new FileOutputStream(directoryName + "/" + errorReportName);
	} catch (FileNotFoundException e) {
		Debug.err.println("Unable to create a file output stream for: " + directoryName + "/" + errorReportName + ": " + e.getMessage());
	}
	ht.put("directoryName", directoryName);
	
	PrintWriter errorReport = null;
	if (errorFos != null) {
		errorReport = new PrintWriter(errorFos);
	}
    if (errorReport == null) errorReport = new PrintWriter(System.out);
	
	if (debugEnabled) Debug.err.println("repositoryOperation=" + repositoryOperation + " id=" + id
			+ " initiator=" + initiator
	        + " savedSetName=" + savedSetName);

	long[] ids = null;
	
    // Read records of those matching the saved set query.
    StringBuffer sql = new StringBuffer();
    StringBuffer where = new StringBuffer();

    if (id != null && id.trim().length() != 0) {
    	errorReport.println("Selected records (IDs): " + id);
	} else {
		errorReport.println("Saved Set: " + savedSetName);
    }
    errorReport.println("\n\n");
    
    boolean hasErrors = false;

    sql.append("SELECT s." + dbQuery.identifiers("InternalRecordId"));

    Iterator keys = primaryKey.keySet().iterator();
	while (keys.hasNext()) {
		String attributeName = (String) keys.next();
		sql.append(", s." + dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, attributeName)));
	}
	
	sql.append(" FROM " + dbQuery.identifiers(repositoryName) + " s ");
    
    if (id != null && id.trim().length() != 0) {
        where.append(" WHERE s." + dbQuery.identifiers("InternalRecordId") + " IN (" + id + ")");
	} else {
		sql.append(" JOIN " + dbQuery.identifiers("SavedSetFilter") + " f");
		sql.append(" ON s." + dbQuery.identifiers("InternalRecordId") + " = f.item_id");
        where.append(" WHERE f." + dbQuery.identifiers("RepositoryName") + " = '" + escapeSql(repositoryName) + "'");
        where.append(" AND f." + dbQuery.identifiers("SavedSetName") + " = '" + escapeSql(savedSetName) + "'");
    }
		
	sql.append(where);
	
	dbQuery.setSql(sql.toString());
	
    if (debugEnabled) Debug.err.println("Get selected SKUs SQL=" + dbQuery.getSql());
	
    try {
		DBResultSet results = dbQuery.executeQuery();
		if (results != null) {
			if (debugEnabled) Debug.err.println("Found " + results.getRowCount() + " Records");
            errorReport.println(results.getRowCount() + " records selected for approve/reject processing");
			
            while (results.next()) {
            	keys = primaryKey.keySet().iterator();
    			while (keys.hasNext()) {
    				String attributeName = (String) keys.next();
    				String value = results.getString(epimHelper.viewNameForAttribute(repositoryName, attributeName));	    				
    				primaryKey.put(attributeName, value);
    			}

        		Hashtable preStagingItem = null;
        		Hashtable stagingItem = null;

        		if (projectionList != null && projectionList.length > 0) {
        	        preStagingItem = epimHelper.getItemByKey(repositoryName, primaryKey, projectionList);
        			if (stagingRepositoryName != null) {
        		        stagingItem = epimHelper.getItemByKey(stagingRepositoryName, primaryKey, projectionList);
        				}
        			}

        		if (preStagingItem != null) {
        			// FileName is the current asset name; Original FileName, read further down,
        			// detects renames.
        			String fileName = (String) preStagingItem.get("FileName");
        			String reviewAction = (String) preStagingItem.get("Review Action");
        			
        			String submittedBy = (String) preStagingItem.get("Portal Pending Approval Submitted By");
        			String portalMember = portalMemberAttribute != null ? (String) preStagingItem.get(portalMemberAttribute) : null;
        			if (portalMember == null) portalMember = "unknown";
        			
        			if (debugEnabled) Debug.err.println("fileName=" + fileName + " reviewAction=" + reviewAction);
        			// Both checks resolve canonical paths, so a FileName containing ../ that
        			// leaves the Original folder or the DAM drop is refused and reported in the
        			// else branch below.
        			if (fileName != null && isWithinDirectory(portalDamRoot + "/" + "Original", portalDamRoot + "/" + "Original" + "/" + fileName)
        					&& isWithinDirectory(damDrop, damDrop + "/" + fileName)) {
        				boolean deleteAsset = false;
        				// Set the process record to true.  It is set to false only if
        				// a file is approved but the target cannot be copied to the DAM
        				boolean processRecord = true;
        				
        				String assetSource = portalDamRoot + "/" + "Original" + "/" + fileName;
        				// The target keeps the same file name inside the DAM drop.
        				String assetTarget = damDrop + "/" + fileName;
        				
            			// Check if the asset has been approved and copy it to the DAM drop
            			// location.
            			if (reviewAction != null && reviewAction.equals("Approved")) {
            				File assetFile = new File(assetSource);
            				// A missing source is reported and noted in feedback, but it does not
            				// flag the run. deleteAsset stays false, so nothing is deleted, and
            				// the record is still reviewed.
            				if (assetFile.exists()) {
                				if (debugEnabled) Debug.err.println("Copying asset from " + assetSource + " to " + assetTarget);
                				// Only a successful copy lets the portal original be deleted, so
                				// an approved asset is not removed before it reaches the drop.
                				if (EmailUtil.copyFile(assetSource, assetTarget, false)) {
                					// File was successfully copied to the DAMDrop location
                					deleteAsset = true;
                					logPortalReviewFeedback(portalMember, submittedBy, LEVEL_1, stagingRepositoryName, "Asset " + fileName + " submitted to Internal DAM");
                				} else {
                					errorReport.println("Failed to copy file from: " + assetSource + " to " + assetTarget);
                					hasErrors = true;
                					processRecord = false;
                				}
            				} else {
            					logPortalReviewFeedback(portalMember, submittedBy, LEVEL_1, stagingRepositoryName, "Asset " + assetSource + " not found.");
                				errorReport.println("Failed to find file: " + assetSource);
            				}
            			}

            			// Rejections delete the portal files without copying anything to the drop.
            			if (reviewAction != null && (
            						reviewAction.equals("Rejected - Request Update")
            						|| reviewAction.equals("Rejected - Reset Portal"))) {
        					deleteAsset = true;
            			}

            			if (deleteAsset) {
            				File assetFile = new File(assetSource);
            				// A missing file counts as a failed delete and flags the run.
            				if (assetFile.exists() && assetFile.delete()) {
                				logDebugMsg("DAM Asset " + fileName + " deleted from Portal DAM");
            				} else {
                				errorReport.println("Failed to delete portal asset: " + assetSource);
                				hasErrors = true;
            				}

            				// The display variant name swaps the last extension for .jpg:
            				// photo.tif gives photo.jpg, photo gives photo.jpg, and .hidden, with
            				// its dot at index 0, gives .hidden.jpg.
            				String displayVariantFileName = fileName + ".jpg";
            				int index = fileName.lastIndexOf('.');
            				if (index > 0) {
            					displayVariantFileName = fileName.substring(0, index) + ".jpg";
            				}
            				String displayVariantSource = portalDamRoot + "/" + displayVariant + "/" + displayVariantFileName;
            				File displayVariantFile = new File(displayVariantSource);
            				// A failure to delete the variant produces only a debug message, not
            				// an error.
            				if (!displayVariantFile.delete()) {
                				logDebugMsg("Failed to delete " + displayVariantFile.getAbsolutePath());
            				}

            			}
            			// Skipped only when an approved copy failed, so the PreStaging record
            			// stays in place for a later run.
            			if (processRecord && !processInternalReview(preStagingItem, stagingItem, projectionList, portalAttributes, repositoryName, stagingRepositoryName, portalMember, portalMemberAttribute, submittedBy, errorReport, internalCommentAttribute, initiator, primaryKey)) {
            				hasErrors = true;
            				}

            			// If the asset's file name has changed, then the old asset files
            			// are removed and the new name is set in all matching DAMLink_PreStaging
            			// records.
        				String originalFileName = (String) preStagingItem.get("Original FileName");
        				// Runs whatever the review outcome, including when processRecord is false.
        				// The comparison ignores case, so a change in letter case alone is not
        				// treated as a rename.
        				if (originalFileName != null && !fileName.equalsIgnoreCase(originalFileName)) {
            				logDebugMsg("File name was renamed from: " + originalFileName + " to: " + fileName + " - delete original files.");
            				
            				String originalAssetSource = portalDamRoot + "/" + "Original" + "/" + originalFileName;

            				String originalVariantFileName = originalFileName + ".jpg";
            				int index = originalFileName.lastIndexOf('.');
            				if (index > 0) {
            					originalVariantFileName = originalFileName.substring(0, index) + ".jpg";
            				}
            				String originalVariantSource = portalDamRoot + "/" + displayVariant + "/" + originalVariantFileName;
            				
            				File originalFile = new File(originalAssetSource);
            				// Each old file is deleted only if its path stays inside its folder; a
            				// failed delete produces only a debug message.
            				if (isWithinDirectory(portalDamRoot + "/" + "Original", originalAssetSource) && !originalFile.delete()) {
                				logDebugMsg("Failed to delete " + originalFile.getAbsolutePath());
            				}
            				
            				File originalVariantFile = new File(originalVariantSource);
            				if (isWithinDirectory(portalDamRoot + "/" + displayVariant, originalVariantSource) && !originalVariantFile.delete()) {
                				logDebugMsg("Failed to delete " + originalVariantFile.getAbsolutePath());
            				}
            				
            				// Update all the DAMLink_PreStaging records to set up the new asset name.
            				String[] damLinkProjectionList = { "itemId" };
            				SearchCondition[] searchConditions = new SearchCondition[1];
            				searchConditions[0] = new SearchCondition("FileName", "=", originalFileName, "VARCHAR", new Boolean(true));
            				
            					// A null result means there are no links to rename.
            					Hashtable[] damLinkItems = epimHelper.getItems("DAMLink_PreStaging", damLinkProjectionList, searchConditions);
            					
            					if (damLinkItems != null) {
                    				logDebugMsg("Found " + damLinkItems.length + " DAMLink_PreStaging records with original name");
                    				HashMap update = new HashMap();
                    				update.put("FileName", fileName);

                    				for (int i = 0; i < damLinkItems.length; i++) {
                    					String damLinkId = (String) damLinkItems[i].get("itemId");
                    					if (damLinkId != null) {
                    						StringBuffer errors = new StringBuffer();

                        					logDebugMsg("Updating DAMLink_PreStaging with ItemID=" + damLinkId);
                        					// Each link gets the same FileName update. A failed
                        					// update flags the run, while a match without an
                        					// itemId is reported but not flagged.
                        					if (!epimHelper.updateItemByKey("DAMLink_PreStaging", "itemId", damLinkId, update, false, false, errors)) {
                        						errorReport.println("Failed to update DAMLink_PreStaging record with itemId=" + damLinkId + ": " + errors);
                        						hasErrors = true;
                        					}
                    					} else {
                    						errorReport.println("Failed to retrieve itemId for DAMLink_PreStaging record.");
                    					}
                    				}
            					} else {
                    				logDebugMsg("No DAMLink_PreStaging records to rename.");
            					}
        				}

	        		} else {
	        			// Also reached when FileName resolves outside the allowed folders, since
	        			// both cases share this branch.
	        			errorReport.println("Cannot process request for: " + primaryKey + " = FileName not defined");
	    				hasErrors = true;
	        			}
        			
        		} else {
        			errorReport.println("\tPreStaging record not found!");
        			Debug.err.println("PreStaging record not found!");
    				hasErrors = true;
        			}
				}
			}
		} catch(Exception e) {
		Debug.err.println("Failed to query repository: " + repositoryName + ": " + e.getMessage());
		errorReport.println("Failed to query repository: " + repositoryName + ": " + e.getMessage());
		e.printStackTrace();
		hasErrors = true;
		dbQuery.close();
		}
    dbQueryPool.freeQuery(dbQuery);
	
	if (errorReport != null) errorReport.close();
	if (errorFos != null) {
		try {
			errorFos.close();
		} catch (java.io.IOException e) {
		}
	}

	if (hasErrors) {
		String emailTo = emailUtil.getEmailAddressForLogin(initiator);
		if (emailTo == null) emailTo = servicesProperties.getConfig("default.email", "unknown");
		String emailSubject = "Portal Processing Errors";
		String emailBody = "One or more errors were encountered the records submitted for processing.";
		String zipFileName = emailUtil.compressFile(errorReportName, directoryName);
		String attachFiles = "";
		if (zipFileName != null) {
			emailBody = emailBody + "\n\nDetailed report is attached.";
			errorReportName = zipFileName;
		} else {
			emailBody = emailBody + "\n\nNo report generated.";
		}

		if (!EmailUtil.saveEmail(emailTo, emailSubject, emailBody, directoryName + "/" + errorReportName)) {
			Debug.err.println("Failed to send e-mail to initiator: " + initiator + " at: " + emailTo);
		}
	}
	
	ht.put("action", action);
	return ht;
}

	/**
	 * Applies review decisions to DAM link PreStaging records. A record is passed to
	 * processInternalReview only when DAMMaster already holds an asset with its FileName, or when
	 * its review action is a rejection; otherwise it is reported as pointing to a missing asset.
	 * Records with no FileName are skipped without an error entry.
	 */
	public Hashtable internalDamLinkProcessSaveAndSend(NameSpace nameSpace)
    throws BICException {
 	    	
	if (debugEnabled) Debug.err.println("Start.");

	Hashtable ht =  new Hashtable();
	
	retrieveWorkItemProperties(nameSpace);
	
	String id = getProperty("itemIds");
	String workitemId = getProperty("sys.workitem.uid");
	String initiator = getProperty("epimUserLoginId");

	String repositoryOperation = getProperty("repositoryOperation");

	String repositoryName = getProperty("epimRepoName");
    DBQuery dbQuery = dbQueryPool.getQuery();

    if (repositoryName == null || repositoryName.trim().length() == 0) {
		Debug.err.println("Work item property epimRepoName not defined.");
		repositoryName = getProperty("repositoryName");
	}
	
	String repositoryIdStr = getProperty("repositoryId");
	if ((repositoryName == null || repositoryName.trim().length() == 0) && repositoryIdStr != null && repositoryIdStr.trim().length() > 0) {
		repositoryName = epimHelper.getRepositoryNameById(repositoryIdStr);
		}
    
    String stagingRepositoryName = null;
    // The Staging name is the repository name without _PreStaging, so DAMLink_PreStaging gives
    // DAMLink; other names leave it null.
    if (repositoryName != null && repositoryName.endsWith("_PreStaging")) {
        stagingRepositoryName = repositoryName.substring(0, repositoryName.length() - "_PreStaging".length());
    	}
    if (debugEnabled) Debug.err.println("PreStaging=" + repositoryName + "  Staging=" + stagingRepositoryName);
    
    HashMap primaryKey = new HashMap();
    primaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);
    String[] portalAttributes = epimHelper.getAttributesWithProperty(repositoryName, "IsPortalEditable", "true");
    // This trace is printed whether or not debug is enabled.
    Debug.err.println("portal attribute=" + portalAttributes);

    String internalCommentAttribute = null;
    String[] internalCommentAttributes = epimHelper.getAttributesWithProperty(repositoryName, "IsInternalComment", "true");
    
    if (internalCommentAttributes != null && internalCommentAttributes.length > 0) {
    	internalCommentAttribute = internalCommentAttributes[0];
    	}

    String[] projectionList = epimHelper.allAttributesForRepository(repositoryName);

    String portalMemberAttribute = null;
    String[] portalMemberAttributes = epimHelper.getAttributesWithProperty(repositoryName, "IsPortalMemberIdentifier", "true");

    if (portalMemberAttributes != null && portalMemberAttributes.length > 0) {
    	portalMemberAttribute = portalMemberAttributes[0];
    	}
    if (debugEnabled) Debug.err.println("portalMemberAttribute=" + portalMemberAttribute);
    
    String savedSetName = getProperty("savedSetName");
	String savedSetId = getProperty("savedSetId");
	if ((savedSetName == null || savedSetName.trim().length() == 0) && savedSetId != null && savedSetId.trim().length() > 0) {
		savedSetName = epimHelper.getSavedSetNameForId(repositoryName, savedSetId);
		if (savedSetName != null) {
			properties.put("savedSetName", savedSetName);
		} else {
			Debug.err.println("Failed to identify saved set name for id=" + savedSetId + " in repository=" + repositoryName);
		}
    }
	
    String action = "error";
	
	String directoryName = servicesProperties.getConfig("portal.processedDirectory", "notdefined");
	
	String errorReportName = "Portal Errors-" + System.currentTimeMillis() + ".txt";
	FileOutputStream errorFos = null;
	try {
		errorFos = new FileOutputStream(directoryName + "/" + errorReportName);
	} catch (FileNotFoundException e) {
		Debug.err.println("Unable to create a file output stream for: " + directoryName + "/" + errorReportName + ": " + e.getMessage());
	}
	ht.put("directoryName", directoryName);
	
	PrintWriter errorReport = null;
	if (errorFos != null) {
		errorReport = new PrintWriter(errorFos);
	}
    if (errorReport == null) errorReport = new PrintWriter(System.out);
	
	if (debugEnabled) Debug.err.println("repositoryOperation=" + repositoryOperation + " id=" + id
			+ " initiator=" + initiator
	        + " savedSetName=" + savedSetName);

	long[] ids = null;
	
    // Read records of those matching the saved set query.
    StringBuffer sql = new StringBuffer();
    StringBuffer where = new StringBuffer();

    if (id != null && id.trim().length() != 0) {
    	errorReport.println("Selected records (IDs): " + id);
	} else {
		errorReport.println("Saved Set: " + savedSetName);
    }
    errorReport.println("\n\n");
    
    // DAMMaster is looked up by FileName; only whether the item exists is used below.
    String[] damProjectionList = { "itemId", "FileName" };
    
    boolean hasErrors = false;

    sql.append("SELECT s." + dbQuery.identifiers("InternalRecordId"));

    Iterator keys = primaryKey.keySet().iterator();
	while (keys.hasNext()) {
		String attributeName = (String) keys.next();
		sql.append(", s." + dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, attributeName)));
	}
	
	sql.append(" FROM " + dbQuery.identifiers(repositoryName) + " s ");
    
    if (id != null && id.trim().length() != 0) {
        where.append(" WHERE s." + dbQuery.identifiers("InternalRecordId") + " IN (" + id + ")");
	} else {
		sql.append(" JOIN " + dbQuery.identifiers("SavedSetFilter") + " f");
		sql.append(" ON s." + dbQuery.identifiers("InternalRecordId") + " = f.item_id");
        where.append(" WHERE f." + dbQuery.identifiers("RepositoryName") + " = '" + escapeSql(repositoryName) + "'");
        where.append(" AND f." + dbQuery.identifiers("SavedSetName") + " = '" + escapeSql(savedSetName) + "'");
    }
		
	sql.append(where);
	
	dbQuery.setSql(sql.toString());
	
    if (debugEnabled) Debug.err.println("Get selected SKUs SQL=" + dbQuery.getSql());
	
    try {
		DBResultSet results = dbQuery.executeQuery();
		if (results != null) {
			if (debugEnabled) Debug.err.println("Found " + results.getRowCount() + " Records");
            errorReport.println(results.getRowCount() + " records selected for approve/reject processing");
			
            while (results.next()) {
            	keys = primaryKey.keySet().iterator();
    			while (keys.hasNext()) {
    				String attributeName = (String) keys.next();
    				String value = results.getString(epimHelper.viewNameForAttribute(repositoryName, attributeName));	    				
    				primaryKey.put(attributeName, value);
    			}

        		Hashtable preStagingItem = null;
        		Hashtable stagingItem = null;

        		if (projectionList != null && projectionList.length > 0) {
        	        // The full attribute list is fetched so that a missing Staging link can be
        	        // created from the PreStaging values.
        	        preStagingItem = epimHelper.getItemByKey(repositoryName, primaryKey, projectionList);
        			if (stagingRepositoryName != null) {
        		        stagingItem = epimHelper.getItemByKey(stagingRepositoryName, primaryKey, projectionList);
        				}
        			}

        		if (preStagingItem != null) {
        			String submittedBy = (String) preStagingItem.get("Portal Pending Approval Submitted By");
        			String portalMember = null;
        			if (portalMemberAttribute != null) portalMember = (String) preStagingItem.get(portalMemberAttribute);
        			if (portalMember == null) portalMember = "unknown";
        			String fileName = (String) preStagingItem.get("FileName");
        			if (fileName != null) {
        				String reviewAction = (String) preStagingItem.get("Review Action");
        				// A null action becomes empty, so the equals checks below need no null
        				// guard.
        				if (reviewAction == null) reviewAction = "";
        				Hashtable damItem = epimHelper.getItemByKey("DAMMaster", "FileName", fileName, damProjectionList);
        				// Rejections bypass the asset check, so a link can be rejected even after
        				// its asset is gone.
        				if (damItem != null || reviewAction.equals("Rejected - Request Update") || reviewAction.equals("Rejected - Reset Portal")
                				) {
                			// On failure the run is flagged, but the loop continues with the next
                			// link.
                			if (!processInternalReview(preStagingItem, stagingItem, projectionList, portalAttributes, repositoryName, stagingRepositoryName, portalMember, portalMemberAttribute, submittedBy, errorReport, internalCommentAttribute, initiator, primaryKey)) {
                				hasErrors = true;
                				}
        				} else {
                			errorReport.println("\tLink " + primaryKey + " refers to non-existant asset.");
            				hasErrors = true;
            				Debug.err.println("\tLink refers to non-existant asset: " + fileName);
        					}
        				}
	        		
        		} else {
        			errorReport.println("\tPreStaging record with primaryKey=" + primaryKey + " not found!");
        			Debug.err.println("PreStaging record with primaryKey=" + primaryKey + " not found!");
    				hasErrors = true;
        			}
				}
			}
		} catch(Exception e) {
		Debug.err.println("Failed to query repository: " + repositoryName + ": " + e.getMessage());
		errorReport.println("Failed to query repository: " + repositoryName + ": " + e.getMessage());
		e.printStackTrace();
		hasErrors = true;
		dbQuery.close();
		}
    dbQueryPool.freeQuery(dbQuery);
	
	if (errorReport != null) errorReport.close();
	if (errorFos != null) {
		try {
			errorFos.close();
		} catch (java.io.IOException e) {
		}
	}

	if (hasErrors) {
		String emailTo = emailUtil.getEmailAddressForLogin(initiator);
		if (emailTo == null) emailTo = servicesProperties.getConfig("default.email", "unknown");
		String emailSubject = "Portal Processing Errors";
		String emailBody = "One or more errors were encountered the records submitted for processing.";
		String zipFileName = emailUtil.compressFile(errorReportName, directoryName);
		String attachFiles = "";
		if (zipFileName != null) {
			emailBody = emailBody + "\n\nDetailed report is attached.";
			errorReportName = zipFileName;
		} else {
			emailBody = emailBody + "\n\nNo report generated.";
		}

		if (!EmailUtil.saveEmail(emailTo, emailSubject, emailBody, directoryName + "/" + errorReportName)) {
			Debug.err.println("Failed to send e-mail to initiator: " + initiator + " at: " + emailTo);
		}
	}
	
	ht.put("action", action);
	return ht;
}

	/**
	 * Sends selected PreStaging records back for review. Each found record gets Portal Status
	 * Requires Review with the initiator and the time, plus a level 1 feedback entry asking for
	 * review. Missing records and failed updates go only to Debug.err, so only a query failure
	 * sets hasErrors and triggers the error mail.
	 */
	public Hashtable internalReviewSaveAndSend(NameSpace nameSpace)
    throws BICException {
 	    	
	if (debugEnabled) Debug.err.println("Start.");

	Hashtable ht =  new Hashtable();
	
	retrieveWorkItemProperties(nameSpace);
	
	String id = getProperty("itemIds");
	String workitemId = getProperty("sys.workitem.uid");
	String initiator = getProperty("epimUserLoginId");

	String repositoryOperation = getProperty("repositoryOperation");

	String repositoryName = getProperty("epimRepoName");
    DBQuery dbQuery = dbQueryPool.getQuery();

    if (repositoryName == null || repositoryName.trim().length() == 0) {
		Debug.err.println("Work item property epimRepoName not defined.");
		repositoryName = getProperty("repositoryName");
	}
	
	String repositoryIdStr = getProperty("repositoryId");
	if ((repositoryName == null || repositoryName.trim().length() == 0) && repositoryIdStr != null && repositoryIdStr.trim().length() > 0) {
		repositoryName = epimHelper.getRepositoryNameById(repositoryIdStr);
		}
    
    String stagingRepositoryName = null;
    // The Staging name here is used only to tag the feedback entries.
    if (repositoryName != null && repositoryName.endsWith("PreStaging")) {
        stagingRepositoryName = repositoryName.substring(0, repositoryName.length() - "PreStaging".length()) + "Staging";
    	}
    if (debugEnabled) Debug.err.println("PreStaging=" + repositoryName + "  Staging=" + stagingRepositoryName);
    
    HashMap primaryKey = new HashMap();
    primaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);

    String internalCommentAttribute = null;
    String[] internalCommentAttributes = epimHelper.getAttributesWithProperty(repositoryName, "IsInternalComment", "true");
    
    if (internalCommentAttributes != null && internalCommentAttributes.length > 0) {
    	internalCommentAttribute = internalCommentAttributes[0];
    	}

    String portalMemberAttribute = null;
    String[] portalMemberAttributes = epimHelper.getAttributesWithProperty(repositoryName, "IsPortalMemberIdentifier", "true");

    if (portalMemberAttributes != null && portalMemberAttributes.length > 0) {
    	portalMemberAttribute = portalMemberAttributes[0];
    	}
    if (portalMemberAttribute == null) Debug.err.println("No attribute defined with IsPortalMemberIdentifier=true");
    if (internalCommentAttribute == null) Debug.err.println("No attribute defined with IsInternalComment=true");
    
    // The projection holds just what the feedback needs: the comment, the member and the
    // submitter.
    String[] projectionList = { internalCommentAttribute, portalMemberAttribute, "Portal Pending Approval Submitted By" };
            
    String savedSetName = getProperty("savedSetName");
	String savedSetId = getProperty("savedSetId");
	if ((savedSetName == null || savedSetName.trim().length() == 0) && savedSetId != null && savedSetId.trim().length() > 0) {
		savedSetName = epimHelper.getSavedSetNameForId(repositoryName, savedSetId);
		if (savedSetName != null) {
			properties.put("savedSetName", savedSetName);
		} else {
			Debug.err.println("Failed to identify saved set name for id=" + savedSetId + " in repository=" + repositoryName);
		}
    }

    String action = "error";
	
	String directoryName = servicesProperties.getConfig("portal.processedDirectory", "notdefined");
	
	String errorReportName = "Portal Errors-" + System.currentTimeMillis() + ".txt";
	FileOutputStream errorFos = null;
	try {
		errorFos = new FileOutputStream(directoryName + "/" + errorReportName);
	} catch (FileNotFoundException e) {
		Debug.err.println("Unable to create a file output stream for: " + directoryName + "/" + errorReportName + ": " + e.getMessage());
	}
	ht.put("directoryName", directoryName);
	
	PrintWriter errorReport = null;
	if (errorFos != null) {
		errorReport = new PrintWriter(errorFos);
	}
    if (errorReport == null) errorReport = new PrintWriter(System.out);
	
	if (debugEnabled) Debug.err.println("repositoryOperation=" + repositoryOperation + " id=" + id
			+ " initiator=" + initiator
	        + " savedSetName=" + savedSetName);

	long[] ids = null;
	
    // Read records of those matching the saved set query.
    StringBuffer sql = new StringBuffer();
    StringBuffer where = new StringBuffer();

    if (id != null && id.trim().length() != 0) {
    	errorReport.println("Selected records (IDs): " + id);
	} else {
		errorReport.println("Saved Set: " + savedSetName);
    }
    errorReport.println("\n\n");
    
    boolean hasErrors = false;

    sql.append("SELECT s." + dbQuery.identifiers("InternalRecordId"));

    Iterator keys = primaryKey.keySet().iterator();
	while (keys.hasNext()) {
		String attributeName = (String) keys.next();
		sql.append(", s." + dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, attributeName)));
	}
	
	sql.append(" FROM " + dbQuery.identifiers(repositoryName) + " s ");
    
    if (id != null && id.trim().length() != 0) {
        where.append(" WHERE s." + dbQuery.identifiers("InternalRecordId") + " IN (" + id + ")");
	} else {
		sql.append(" JOIN " + dbQuery.identifiers("SavedSetFilter") + " f");
		sql.append(" ON s." + dbQuery.identifiers("InternalRecordId") + " = f.item_id");
        where.append(" WHERE f." + dbQuery.identifiers("RepositoryName") + " = '" + escapeSql(repositoryName) + "'");
        where.append(" AND f." + dbQuery.identifiers("SavedSetName") + " = '" + escapeSql(savedSetName) + "'");
    }
		
	sql.append(where);
	
	dbQuery.setSql(sql.toString());
	
    if (debugEnabled) Debug.err.println("Get selected SKUs SQL=" + dbQuery.getSql());
    
    try {
		DBResultSet results = dbQuery.executeQuery();
		if (results != null) {
			if (debugEnabled) Debug.err.println("Found " + results.getRowCount() + " Records");
            errorReport.println(results.getRowCount() + " records selected for approve/reject processing");
			
        	// Built once before the loop, so every record in the run gets the same timestamp and
        	// the same map is reused for each update.
        	HashMap update = new HashMap();
			update.put("Portal Status", "Requires Review");
			update.put("Portal Requires Review Requested By", initiator);
			update.put("Portal Requires Review Datetime", timestampFormat.format(new Date()));
            
            while (results.next()) {
            	keys = primaryKey.keySet().iterator();
    			while (keys.hasNext()) {
    				String attributeName = (String) keys.next();
    				String value = results.getString(epimHelper.viewNameForAttribute(repositoryName, attributeName));	    				
    				primaryKey.put(attributeName, value);
    			}
    			
        		// A null result means the record was not found, which is only logged.
        		Hashtable item = epimHelper.getItemByKey(repositoryName, primaryKey, projectionList);
        		
        		if (item != null) {
        			String submittedBy = (String) item.get("Portal Pending Approval Submitted By");
        			String portalMember = portalMemberAttribute != null ? (String) item.get(portalMemberAttribute) : null;
        			if (portalMember == null) portalMember = "unknown";
        			
        			StringBuffer errors = new StringBuffer();
					// Feedback is written only after the status update succeeds.
					if (epimHelper.updateItemByKey(repositoryName, primaryKey, update, false, false, errors)) {
						logPortalReviewFeedback(portalMember, submittedBy, LEVEL_1, stagingRepositoryName, "Please review " + repositoryName + " record: " + primaryKey);
	        			} else {
		        			Debug.err.println("Failed to update Portal Status in " + repositoryName + " record: " + primaryKey + ": " + errors);
	        			}
        		} else {
        			Debug.err.println("Failed to find " + repositoryName + " record: " + primaryKey);
        			}
				}
			}
		} catch(Exception e) {
		Debug.err.println("Failed to query repository: " + repositoryName + ": " + e.getMessage());
		errorReport.println("Failed to query repository: " + repositoryName + ": " + e.getMessage());
		e.printStackTrace();
		hasErrors = true;
		dbQuery.close();
		}
    dbQueryPool.freeQuery(dbQuery);
	
	if (errorReport != null) errorReport.close();
	if (errorFos != null) {
		try {
			errorFos.close();
		} catch (java.io.IOException e) {
		}
	}

	if (hasErrors) {
		String emailTo = emailUtil.getEmailAddressForLogin(initiator);
		if (emailTo == null) emailTo = servicesProperties.getConfig("default.email", "unknown");
		String emailSubject = "Portal Processing Errors";
		String emailBody = "One or more errors were encountered the records submitted for processing.";
		String zipFileName = emailUtil.compressFile(errorReportName, directoryName);
		String attachFiles = "";
		if (zipFileName != null) {
			emailBody = emailBody + "\n\nDetailed report is attached.";
			errorReportName = zipFileName;
		} else {
			emailBody = emailBody + "\n\nNo report generated.";
		}

		if (!EmailUtil.saveEmail(emailTo, emailSubject, emailBody, directoryName + "/" + errorReportName)) {
			Debug.err.println("Failed to send e-mail to initiator: " + initiator + " at: " + emailTo);
		}
	}
	
	ht.put("action", action);
	return ht;
}

	/**
	 * Applies one PreStaging record's Review Action to Staging and returns false if any step
	 * failed. Approved copies changed portal attributes into an existing Staging record, or all
	 * data attributes into a new one. Rejected - Request Update sets Requires Review. Rejected -
	 * Reset Portal sets Approved and, when no Staging record exists, creates one as Inactive.
	 * Needs Review and unknown actions write nothing. After a successful Staging write the
	 * PreStaging record is deleted, and the decisions are logged as review feedback.
	 */
	private boolean processInternalReview(Hashtable preStagingItem, 
			Hashtable stagingItem, 
			String[] projectionList, 
			String[] portalAttributes, 
			String repositoryName, 
			String stagingRepositoryName, 
			String portalMember, 
			String portalMemberAttribute, 
			String submittedBy, 
			PrintWriter errorReport, 
			String internalCommentAttribute, 
			String initiator,
			HashMap primaryKey) {
		
		boolean reviewProcessed = true;
		
		HashMap update = new HashMap();
		String portalStatus = "Reviewed";
		
		if (debugEnabled) Debug.err.println("preStagingItem=" + preStagingItem + " stagingItem=" + stagingItem);
		
		if (debugEnabled) Debug.err.println("portalMember=" + portalMember + " portalMemberAttribute=" + portalMemberAttribute);
		
		if (debugEnabled) Debug.err.println("submittedBy=" + submittedBy);
		
		if (preStagingItem != null) {
			// The level 1 header is written before the action is known, so it appears even when
			// nothing changes.
			logPortalReviewFeedback(portalMember, submittedBy, LEVEL_1, stagingRepositoryName, "Record: " + primaryKey);
			
			String internalComment = "";
			if (internalCommentAttribute != null) {
				internalComment = (String) preStagingItem.get(internalCommentAttribute);
				if (internalComment == null) internalComment = "";
				}
			String reviewAction = (String) preStagingItem.get("Review Action");
			// A missing Review Action counts as Needs Review, which logs a note and leaves both
			// repositories untouched.
			if (reviewAction == null) reviewAction = "Needs Review";
			
			if (reviewAction.equals("Approved")) {
				// The internal comment from PreStaging is appended to the outcome message.
				logPortalReviewFeedback(portalMember, submittedBy, LEVEL_3, stagingRepositoryName, "Approved.  " + internalComment);
				update.put("Portal Approved By", initiator);
				update.put("Portal Approved Datetime", timestampFormat.format(new Date()));
				
				if (stagingItem != null) {
					boolean displayHeader = true;
					boolean hasChanges = false;
					for (int i = 0; i < portalAttributes.length; i++) {
						String newValue = (String) preStagingItem.get(portalAttributes[i]);
						String oldValue = (String) stagingItem.get(portalAttributes[i]);
						// A change is a non-null new value that differs from the old one or
						// replaces a null; a portal attribute with a null new value is not copied.
						// Example: old 10 and new 12 logs Price  10 --> 12 at level 4 and puts 12
						// in the update.
						if ((oldValue == null) && newValue != null || oldValue != null && newValue != null && !oldValue.equals(newValue)) {
							if (displayHeader) {
								logPortalReviewFeedback(portalMember, submittedBy, LEVEL_3, stagingRepositoryName, "Attributes:");
								displayHeader = false;
							}
							logPortalReviewFeedback(portalMember, submittedBy, LEVEL_4, stagingRepositoryName, portalAttributes[i] + "  " + oldValue + " --> " + newValue);
							update.put(portalAttributes[i], newValue);
							hasChanges = true;
							}
						}
					// Portal Status is still written as Approved with no attribute changes, so the
					// record is updated and the PreStaging record deleted.
					if (!hasChanges) {
						logPortalReviewFeedback(portalMember, submittedBy, LEVEL_3, stagingRepositoryName, "No Changes.");
					}
					update.put("Portal Status", "Approved");
				} else {
					logPortalReviewFeedback(portalMember, submittedBy, LEVEL_3, stagingRepositoryName, "Creating Record.");
					for (int i = 0; i < projectionList.length; i++) {
						// Only attributes that isDataAttribute accepts for the Staging repository
						// are copied into the new record.
						if (epimHelper.isDataAttribute(stagingRepositoryName, projectionList[i])) {
							update.put(projectionList[i], (String) preStagingItem.get(projectionList[i]));
							}
						}
					update.put("Portal Status", "Approved");
					}
				}
			else if (reviewAction.equals("Rejected - Request Update")) {
				logPortalReviewFeedback(portalMember, submittedBy, LEVEL_3, stagingRepositoryName, "Not Approved.  " + internalComment);
				update.put("Portal Status", "Requires Review");
				update.put("Portal Approved By", initiator);
				update.put("Portal Approved Datetime", timestampFormat.format(new Date()));
				}
			else if (reviewAction.equals("Rejected - Reset Portal")) {
				logPortalReviewFeedback(portalMember, submittedBy, LEVEL_3, stagingRepositoryName, "Not Approved.  " + internalComment);
				update.put("Portal Status", "Approved");
				update.put("Portal Approved By", initiator);
				update.put("Portal Approved Datetime", timestampFormat.format(new Date()));
				// With no Staging record, the reset creates one marked Inactive.
				if (stagingItem == null) {
					update.put("Status", "Inactive"); 
					}
				}
			else if (reviewAction.equals("Needs Review")) {
				logPortalReviewFeedback(portalMember, submittedBy, LEVEL_3, stagingRepositoryName, "Record still needs to be reviewed");
				}
			else {
				// An unrecognised action leaves the update empty, so nothing is written and the
				// PreStaging record is kept.
				errorReport.println("Unknown review action: " + reviewAction
						+ " for " + primaryKey + " in " + stagingRepositoryName);
					reviewProcessed = false;
				}

			// update is empty only for Needs Review and unknown actions, so those two cases skip
			// all writes.
			if (update.size() > 0) {
				boolean successfulUpdate = false;
				
				// The comment is written even when it is empty; its key is the first
				// IsInternalComment attribute.
				update.put(internalCommentAttribute, internalComment);

				// Get the timestamps from the PreStaging record for portal action
				// and copy them to the Staging records.  The timestamps need
				// to be copied from PreStaging so that the actual time of the
				// action is not lost.
				for (int i = 0; i < PORTAL_UPDATE_ATTRIBUTES.length; i++) {
					update.put(PORTAL_UPDATE_ATTRIBUTES[i], preStagingItem.get(PORTAL_UPDATE_ATTRIBUTES[i]));
				}
				
				if (stagingItem != null) {
					StringBuffer errors = new StringBuffer();
					if (debugEnabled) Debug.err.println("Updating item: " + primaryKey + " in Staging: " + update);
					// Success sets successfulUpdate, which allows the PreStaging delete below.
					if (epimHelper.updateItemByKey(stagingRepositoryName, primaryKey, update, false, true, errors)) {
						logPortalReviewFeedback(portalMember, submittedBy, LEVEL_3, stagingRepositoryName, "Staging Record Updated.");
						successfulUpdate = true;
						}
					else {
						errorReport.println("Failed to update " + primaryKey + " record in: " + stagingRepositoryName + " repository: " + errors);
							reviewProcessed = false;
						}
					}
				else {
					// A new record needs its key values, so the current primary-key map is merged
					// into the update before creation.
					update.putAll(primaryKey);
					StringBuffer errors = new StringBuffer();
					if (debugEnabled) Debug.err.println("Creating item: " + primaryKey + " in Staging: " + update);
					long newId = epimHelper.createItem(stagingRepositoryName, update, errors);
					// createItem signals success with a positive new ID; zero or less is a
					// failure.
					if (newId > 0) {
						logPortalReviewFeedback(portalMember, submittedBy, LEVEL_3, stagingRepositoryName, "Staging record Created.");
						successfulUpdate = true;
						}
					else {
						errorReport.println("Failed to create record: " + primaryKey + " in " + stagingRepositoryName + " repository: " + errors);
						reviewProcessed = false;
						}
					}

				// Delete the record from the PreStaging repository
				if (successfulUpdate) {
					String idStr = (String) preStagingItem.get("itemId");
					// A missing or non-numeric itemId is reported and leaves the PreStaging record
					// in place; the record is deleted only for a parsed ID above zero.
					long recordId = 0;
					try {
						recordId = Long.parseLong(idStr);
					} catch(Exception e) {
						errorReport.println("Failed to parse ID=" + idStr);
			            reviewProcessed = false;
					}
					if (recordId > 0) {
						StringBuffer errors = new StringBuffer();
						if (!epimHelper.deleteItem(repositoryName, recordId, errors)) {
							errorReport.println("Failed to remove " + primaryKey + " record from " + repositoryName);
				            reviewProcessed = false;
						}
					}
				}
			}
		} else {
			Debug.err.println("Could not find repository " + repositoryName + " record: " + primaryKey);
			errorReport.println("Could not find repository " + repositoryName + " record: " + primaryKey);
            reviewProcessed = false;
		}
		return reviewProcessed;
	}

    /**
     * Renders the listed attributes in array order as name=value pairs, each followed by a
     * semicolon and two spaces, so a missing Color gives SKU=123;  Color=null;  for example.
     */
    private String formatPrimaryKey(String[] primaryKeyAttributes, Map item) {
    	StringBuffer key = new StringBuffer();
    	for (int i = 0; i < primaryKeyAttributes.length; i++) {
			String attributeName = primaryKeyAttributes[i];
	    	String value = (String) item.get(attributeName);
			key.append(attributeName + "=" + value + ";  ");
    	}
    	return key.toString();
    }

	/**
	 * Compares two text values by the attribute's data type and returns true when they differ.
	 * NUMBER compares BigDecimal values, so 1.0 and 1.00 match. DATE and TIMESTAMP parse with the
	 * first format of their pair and fall back to the second. Other types compare trimmed strings.
	 * A null attribute returns false.
	 */
	protected boolean valuesDiffer(Attribute attribute, String attributeName, String oldValue, String newValue) {
		boolean valuesDiffer = true;
		if (attribute != null) {
			String datatype = attribute.getDataType();
			if (datatype.equals("NUMBER")) {
				BigDecimal oldDecimal = null;
				BigDecimal newDecimal = null;
				if (oldValue != null && oldValue.trim().length() > 0) {
					try {
						oldDecimal = new BigDecimal(oldValue);
					} catch(Exception e) {
			            Debug.err.println("HelperBic.valuesDiffer: Unable to convert decimal " + attributeName + " old value=" + oldValue);
					}
				}
				if (newValue != null && newValue.trim().length() > 0) {
					try {
						newDecimal = new BigDecimal(newValue);
					} catch(Exception e) {
			            Debug.err.println("HelperBic.valuesDiffer: Unable to convert decimal " + attributeName + " new value=" + newValue);
					}
				}
				// Blank and unparseable values both become null, so they count as equal to each
				// other, while a parsed value against null differs.
				if ((oldDecimal == null && newDecimal == null) || (oldDecimal != null && newDecimal != null && oldDecimal.compareTo(newDecimal) == 0)) {
					valuesDiffer = false;
				}
			}
			else if (datatype.equals("DATE")) {
				Date oldDate = null;
				Date newDate = null;
				if (oldValue != null && oldValue.trim().length() > 0) {
					try {
						// The second pattern is tried only when the first fails, so with the
						// default formats a slash-separated date and a dash-separated date naming
						// the same day compare equal.
						oldDate = dateFormat.parse(oldValue);
					} catch(Exception e) {
						try {
							oldDate = dateFormat2.parse(oldValue);
						} catch(Exception e2) {
							Debug.err.println("HelperBic.valuesDiffer: Unable to convert " + attributeName + " old value=" + oldValue);
						}
					}
				}
				if (newValue != null && newValue.trim().length() > 0) {
					try {
						newDate = dateFormat.parse(newValue);
					} catch(Exception e) {
						try {
							newDate = dateFormat2.parse(newValue);
						} catch(Exception e2) {
							Debug.err.println("HelperBic.valuesDiffer: Unable to convert " + attributeName + " old value=" + oldValue);
						}
					}
				}
				if ((oldDate == null && newDate == null) || (oldDate != null && newDate != null && oldDate.compareTo(newDate) == 0)) {
					valuesDiffer = false;
				}
			}
			else if (datatype.equals("TIMESTAMP")) {
				Date oldDate = null;
				Date newDate = null;
				if (oldValue != null && oldValue.trim().length() > 0) {
					try {
						oldDate = timestampFormat.parse(oldValue);
					} catch(Exception e) {
						try {
							oldDate = timestampFormat2.parse(oldValue);
						} catch(Exception e2) {
							Debug.err.println("HelperBic.valuesDiffer: Unable to convert " + attributeName + " old value=" + oldValue);
						}
					}
				}
				if (newValue != null && newValue.trim().length() > 0) {
					try {
						newDate = timestampFormat.parse(newValue);
					} catch(Exception e) {
						try {
							newDate = timestampFormat2.parse(newValue);
						} catch(Exception e2) {
							Debug.err.println("HelperBic.valuesDiffer: Unable to convert " + attributeName + " old value=" + oldValue);
						}
					}
				}
				if ((oldDate == null && newDate == null) || (oldDate != null && newDate != null && oldDate.compareTo(newDate) == 0)) {
					valuesDiffer = false;
				}
			} else {
				// Whitespace at either end is ignored, but null and an empty string still differ.
				if ((oldValue == null && newValue == null) || (oldValue != null && newValue != null && oldValue.trim().equals(newValue.trim()))) {
					valuesDiffer = false;
				}
			}
		} else {
			Debug.err.println("HelperBic.valuesDiffer:  Invalid Approval attribute: " + attributeName);
			valuesDiffer = false;
		}
		return valuesDiffer;
	}
	
	/**
	 * Fills the repository's key map for the record with the given itemId by fetching just the key
	 * attributes. When the record is not found, the map comes back as getPrimaryKeyForRepository
	 * returned it.
	 */
	public HashMap getPrimaryKeyForItem(String id, String repositoryName) {
        HashMap primaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);
		if (primaryKey != null && primaryKey.size() > 0) {
			String[] projectionList = new String[primaryKey.size()];
			int index = 0;
            Iterator keys = primaryKey.keySet().iterator();
            while (keys.hasNext()) {
				String key = (String) keys.next();
				projectionList[index++] = key;
            	}
            // The lookup uses itemId as its single key attribute, with the key attribute names as
            // the projection.
            Hashtable item = epimHelper.getItemByKey(repositoryName, "itemId", id, projectionList);
            if (item != null) {
            	primaryKey.putAll(item);
            	} else {
            		Debug.err.println("HelperBic.getPrimaryKeyForItem: Did not find record for itemId=" + id);
            	}
		}
		return primaryKey;
	}
	
	/**
	 * Dots in the key become underscores before lookup, so sys.workitem.uid reads the entry stored
	 * as sys_workitem_uid.
	 */
	public String getProperty(String key) {
		return (String) properties.get(key.replace('.', '_'));
	}
	
	/**
	 * Uses the same key mapping. The default is returned only when the stored value is null, so an
	 * empty string is returned as it is.
	 */
	public String getProperty(String key, String defaultValue) {
		String value = (String) properties.get(key.replace('.', '_'));
		if (value == null) value = defaultValue;
		return value;
	}

	/**
	 * Copies every namespace variable into properties under its own name. Each value must be a
	 * String or null, because a non-String raises a ClassCastException that is not caught. A
	 * UtilEvalError stores null for that name.
	 */
	public void retrieveWorkItemProperties(NameSpace nameSpace) {
		
		String[] variables = nameSpace.getVariableNames();
		for (int i = 0; i < variables.length; i++) {
			String value = null;
			try {
				value = (String) nameSpace.getVariable(variables[i]);
			} catch (UtilEvalError e) {
				e.printStackTrace();
			}
			// Names are stored unchanged, so a variable whose name contains a dot cannot be
			// reached through getProperty, which looks up underscores.
			properties.put(variables[i], value);
		}
	}
	
    /**
     * Records one feedback line as a new Portal_Review_Feedback item stamped with the current
     * time. A failed create is only logged, so callers continue.
     */
    protected void logPortalReviewFeedback(String portalMember, String submittedBy, String level, String repositoryName, String message) {
		HashMap update = new HashMap();
		update.put("Portal Review Datetime", timestampFormat.format(new Date()));
		update.put("Portal Review Level", level);
		update.put("Portal Review Message", message);
		update.put("Portal Pending Approval Submitted By", submittedBy);
		update.put("Portal Member", portalMember);
		update.put("Repository Name", repositoryName);
		StringBuffer errors = new StringBuffer();
		if (debugEnabled) Debug.err.println("update=" + update);
		// A result of zero or less means no item was created.
		if (epimHelper.createItem("Portal_Review_Feedback", update, errors) <= 0) {
			Debug.err.println("Failed to save portal review feedback: " + update + ": " + errors);
			}
    }

	/**
	 * Same shape as logPortalReviewFeedback, but writes Send fields into Portal_Changes.
	 */
	protected void logPortalChanges(String portalMember, String submittedBy, String level, String repositoryName, String message) {
		HashMap update = new HashMap();
		update.put("Portal Send Datetime", timestampFormat.format(new Date()));
		update.put("Portal Send Level", level);
		update.put("Portal Send Message", message);
		update.put("Portal Pending Approval Submitted By", submittedBy);
		update.put("Portal Member", portalMember);
		update.put("Repository Name", repositoryName);
		StringBuffer errors = new StringBuffer();
		if (debugEnabled) Debug.err.println("update=" + update);
		if (epimHelper.createItem("Portal_Changes", update, errors) <= 0) {
			Debug.err.println("Failed to save portal changes: " + update + ": " + errors);
			}
	}
	
	/**
	 * Reads debug.enabled on every call with a case-sensitive match, so a setting of TRUE turns on
	 * the static-flag tracing but not these messages.
	 */
	void logDebugMsg(String message) {
        boolean debugEnabled = ServicesProperties.getInstance().getConfig("debug.enabled", "false").equals("true");
        if (debugEnabled) Debug.err.println(message);
	}

	/**
	 * Falls back twice: a null user name uses default.userName, and a name with no login uses
	 * default.login.
	 */
	private String getLoginForUser(String userName) {
		String login = null;
		if (userName == null) userName = ServicesProperties.getInstance().getConfig("default.userName", "not found");
		login = emailUtil.getLoginForName(userName);
		if (login == null) {
			login = ServicesProperties.getInstance().getConfig("default.login", "not found");
		}
		return login;
	}
	
	/**
	 * Joins the entries as key=value with a semicolon and a space between them, as in SKU=123;
	 * Color=. Null values print as empty, a null map gives primaryKey not defined, and the order
	 * follows the map's iteration.
	 */
	private String formatPrimaryKey(HashMap primaryKey) {
		StringBuffer formattedKey = new StringBuffer();
		if (primaryKey != null) {
            Iterator keys = primaryKey.keySet().iterator();
            while (keys.hasNext()) {
				String key = (String) keys.next();
				String value = (String) primaryKey.get(key);
				if (key == null) key = "keynotdefined";
				if (value == null) value = "";
				if (formattedKey.length() > 0) formattedKey.append("; ");
				formattedKey.append(key + "=" + value);
			}
		} else {
			formattedKey.append("primaryKey not defined");
		}
		return formattedKey.toString();
	}

	// Doubles single quotes so the value can be embedded in a SQL string literal.
	private static String escapeSql(String value) {
		// String.valueOf turns a null input into the text null, so a null saved set name is
		// compared against that string.
		return String.valueOf(value).replace("'", "''");
	}

	// Returns true when the path resolves to a location inside the given directory.
	private static boolean isWithinDirectory(String directory, String path) {
		try {
			String root = new File(directory).getCanonicalPath();
			// Appending the separator stops a sibling such as Original2 from matching Original.
			// The directory itself, or any path that cannot be resolved, returns false.
			return new File(path).getCanonicalPath().startsWith(root + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
