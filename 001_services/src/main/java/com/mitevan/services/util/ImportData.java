/*
 * Carries a scheduled file import through its workflow steps. Each step is a public method that
 * reads work item variables from a bsh NameSpace and returns a Hashtable whose 'action' and other
 * entries feed later steps. Due schedules are copied into 'Scheduled Import Jobs', and a job is
 * queued, initialized and locked. Remote FTP, S3 or Azure settings are checked, and the file is
 * either submitted as a sync-in job and polled, or loaded directly as a code set or as category
 * attribute associations. Progress goes to the job record and report text goes to
 * Import_<job>.log. Steps overwrite the fields properties, epimHelper, directoryName and fileName,
 * and helper methods then read those fields.
 */
package com.mitevan.services.util;

import bsh.NameSpace;
import bsh.UtilEvalError;

import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.CodeSet;
import com.mitevan.epim.webservice.CodeSetDetail;
import com.mitevan.epim.webservice.ImportConfig;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.PubContext;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.RepositoryViewMapping;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.SyncInHelper;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class ImportData {
  /**
   * Every static setting below is read from this configuration source once, when the class loads.
   */
  protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
  static final String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
  static final String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
  static final String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
  static final String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
  /**
   * One pool serves the whole class and is built at class load from the epim.db.* settings. A
   * missing setting is passed on as the literal "notFound". Methods borrow a DBQuery with getQuery
   * and hand it back with freeQuery.
   */
  protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
  protected static EmailUtil emailUtil = EmailUtil.getInstance();
  /**
   * Writes 'Last Import Datetime' and is the first format tried when updateScheduleFields parses
   * stored datetimes. It reads the same setting as timestampFormat, so both hold the same pattern.
   */
  protected static final SimpleDateFormat timestampFormat3 = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
  /**
   * Formats the current time for the 'Next Import Datetime' comparison in getScheduledImportJob.
   * It is also the second parse attempt in updateScheduleFields.
   */
  protected static final SimpleDateFormat timestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
  /**
   * Third and last parse attempt for stored datetimes; its default pattern uses dashes instead of
   * slashes.
   */
  protected static final SimpleDateFormat timestampFormat2 = new SimpleDateFormat(servicesProperties.getConfig("epim.timestamp2Format", "MM-dd-yyyy HH:mm:ss"));
  /**
   * Stamps moved import files so that two arrivals with the same name get distinct names. The
   * default pattern runs from the year down to milliseconds.
   */
  protected static final SimpleDateFormat fileDateFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.compactTimestampMsFormat", "yyyyMMddHHmmssSS"));
  
  /**
   * Row limit for each batched delete in deleteInactiveRecords. executeDeletionQuery repeats a
   * statement until one run removes fewer rows than this.
   */
  protected static final int BATCH_SIZE = 50000;
  
  // Used with imported code sets
  protected static final int FIRST_PROPERTY_FIELD = 5;
  /**
   * Code set files start with five fixed fields: code, description, parent code, navigation
   * indicator and sequence number. Header names from this index on are property names, and row
   * values from the same index are their values. FIRST_PROPERTY_FIELD is also the result-set
   * column where the key/value pairs start in the comparison queries.
   */
  protected static final int FIRST_PROPERTY_COLUMN = 5;
  /**
   * Stored as 'System Log Directory' whenever updateImportJobStatus is given a log file name.
   */
  static final String importLogDirectory = servicesProperties.getConfig("import.logDirectory"); 
  
  /**
   * Working directory and file of the current import. initiateEpimImport replaces both as it
   * resolves wildcards, moves the file and preprocesses it.
   */
  private String directoryName = null;
  private String fileName = null;
  /**
   * Holds the work item variables from the last call to retrieveWorkItemProperties.
   * updateScheduleFields reads 'Last Import Datetime' from here, so a step that fills this field
   * must come first.
   */
  private HashMap properties = null;

  private DBQuery dbQuery = null;
  private String workItemId = null;
  /**
   * Set at the start of each public step. importCodeSet, updateScheduleFields and the
   * inactive-record helpers use this field instead of fetching their own instance.
   */
  private EpimHelper epimHelper = null;
  
  boolean isErrorRecordsEmpty = true;
  
  /**
   * Debug output is on only when debug.enabled equals "true", in any letter case.
   */
  private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
 
  public static void main(String[] args) {

  }

	/**
	 * Maps a repository attribute name to its view column name through
	 * EpimHelper.viewNameForAttribute, then passes it through dbQuery.identifiers. This lets the
	 * SQL below name attributes by their display names.
	 */
	private String attributeName(DBQuery dbQuery, String repositoryName, String attributeName) {
		return dbQuery.identifiers(EpimHelper.getInstance().viewNameForAttribute(repositoryName, attributeName));
	}
  
  // Check to see if any scheduled imports need to be copied to the scheduled import jobs queue
  public Hashtable getScheduledImportJob(NameSpace nameSpace) {
  	// Finds due schedule records, validates each one, copies the valid ones into new 'Scheduled
  	// Import Jobs' records and then advances or clears their trigger. The returned action is
  	// always "none"; the useful result is the records written.
  	epimHelper = EpimHelper.getInstance();
  	
    Hashtable ht = new Hashtable();
    String action = "none";
    String importName = null;
    
    properties = retrieveWorkItemProperties(nameSpace);
    // The borrowed query is kept in the dbQuery field. It goes back to the pool after the loop,
    // and also after an SQLException.
    dbQuery = dbQueryPool.getQuery();
    StringBuffer sql = new StringBuffer();
    DBResultSet results = null;

    // First check for imports with status = "Active" to be factored into the schedule import jobs.
    sql.append("SELECT " + attributeName(dbQuery,"Scheduled Imports", "Import Name") + ", " + dbQuery.identifiers("InternalRecordId"));
    sql.append(" FROM " + dbQuery.identifiers("Scheduled Imports") + " i " + dbQuery.withNoLock());
    // A record is due when its Status is 'Active' and either 'Import Now' is 'Yes' or 'Scheduled
    // Import' is 'Yes' with 'Next Import Datetime' at or before the current time. The current time
    // is written in the timestampFormat pattern.
    sql.append(" WHERE " + attributeName(dbQuery,"Scheduled Imports", "Status") + " = " + "'" + "Active" + "' ");
    sql.append(" AND (" + attributeName(dbQuery,"Scheduled Imports", "Import Now") + " = " + "'" + "Yes" + "'");
    sql.append(" OR (" + attributeName(dbQuery,"Scheduled Imports", "Scheduled Import") + " = " + "'" + "Yes" + "' ");
    sql.append(" AND " + attributeName(dbQuery,"Scheduled Imports", "Next Import Datetime") + " <= '" + timestampFormat.format(new Date()) + "')) ");
    sql.append(" ORDER BY " + attributeName(dbQuery,"Scheduled Imports", "Import Priority")); // Sort by priority.
       
    if(debugEnabled) {
      Debug.err.println("Check import SQL=" + sql);
    }
    
    results = null;
    try {
    	dbQuery.setSql(sql.toString());
  	  results = dbQuery.executeQuery();
  	  if(results != null) {
  	    while (results.next()) {
  	      // Result columns come back under view names, so the attribute name is translated again
  	      // before the value is read.
  	      importName = results.getString(epimHelper.viewNameForAttribute("Scheduled Imports", "Import Name"));
  	      String id = results.getString("InternalRecordId");
  	      if(debugEnabled) {
  	        Debug.err.println("Found import to validate: " + importName);
  	      }
  	      /*
  	       * Validate the import record.  Imports with errors will
  	       * not be scheduled.
  	       */
  	      StringBuffer importErrors = new StringBuffer();
  	      
  	      // validateItem maps attribute names to messages. A record with any message is logged and
  	      // skipped, so its schedule is not advanced and it comes up again on the next check.
  	      // Example: two failing attributes give "The import record: X has the following errors:
  	      // msgA;  msgB;  ".
  	      TreeMap validationErrors = epimHelper.validateItem("Scheduled Imports", id);
  	      if(validationErrors != null && validationErrors.size() > 0) {
  	        importErrors.append("The import record: " + importName + " has the following errors:  ");
  	        Iterator attrs = validationErrors.keySet().iterator();
  					while(attrs.hasNext()) {
  	  				String attributeName = (String)attrs.next();
  	  				String errorMessage = (String)validationErrors.get(attributeName);
  	  				importErrors.append(errorMessage + ";  ");
  	  			}
  					Debug.err.println(importErrors);
  					continue;
  	      }
  	      
        	// Copy the import information into the import job record.
      		HashMap update = new HashMap();
  	      String[] projectionList = epimHelper.allAttributesForRepository("Scheduled Imports");
  	      // Reloads the full record by its item id so every attribute is available for copying,
  	      // not just the two columns the query selected.
  	      Hashtable importItem = epimHelper.getItemByKey("Scheduled Imports", "itemId", id, projectionList);
          if(importItem != null) {
            String[] jobAttributes = epimHelper.allAttributesForRepository("Scheduled Import Jobs");
            // Copy contents.
            if(debugEnabled) {
              Debug.err.println("Import job importItem=" + importItem);
            }

            // Copies only attributes that the job repository treats as data attributes, and only
            // when the schedule record holds a value under the same name. Other attributes of the
            // schedule record are not carried over.
            for(int i = 0; i < jobAttributes.length; i++) {
              if(epimHelper.isDataAttribute("Scheduled Import Jobs", jobAttributes[i])) { // Is Data Attribute
                String value = (String) importItem.get(jobAttributes[i]);
                if(value != null) {
                  update.put(jobAttributes[i], value);
                }
              }
            }
            // The job's 'Last Submitted By' is the schedule's manager login.
            String managerLogin = (String) importItem.get("Manager Login");
            if(managerLogin != null) {
              update.put("Last Submitted By", managerLogin);
            }
            StringBuffer errors = new StringBuffer();
            if(debugEnabled) {
              Debug.err.println("Copying job=" + update);
            }
            
            // Create the new import job
            if(epimHelper.createItem("Scheduled Import Jobs", update, errors) <= 0) { // Create failed
              // createItem returns the new id, and zero or less means no job was created. The
              // schedule fields are then left untouched, so the copy is attempted again on the
              // next check.
              Debug.err.println("Unable to update Import: " + importName + ": " + errors);
              continue;
            }
            String scheduled = (String) importItem.get("Scheduled Import");
            String importNow = (String) importItem.get("Import Now");
            boolean scheduledImport = false;
            if((scheduled != null && scheduled.equals("Yes")) || (importNow != null && importNow.equals("Yes"))) {
              scheduledImport = true;
            }
            // Runs only after the job record exists, so a failed copy never consumes a scheduled
            // run.
            updateScheduleFields(importName, importItem);
          }
          else { // Import not found
          	// The record matched the query but could not be read back. It is only logged and stays
          	// due.
          	Debug.err.println("Unable to retrieve Import " + importName + " ID=" + id);
          }
  	    }
  		}
  	} 
    catch (SQLException e2) {
  	  e2.printStackTrace();
  	  Debug.err.println("  Unable to create query: " + e2.getMessage());
  	  // After a query failure the DBQuery is closed here and is still handed back to the pool
  	  // below.
  	  dbQuery.close();
  	 }
     
    // Return the query to the pool.
    if(dbQuery != null) {
      dbQueryPool.freeQuery(dbQuery);
    }
    
    ht.put("action", action);
    return ht;
  }
  
  // Check to see if any imports need to be processed
  public Hashtable getImportJob(NameSpace nameSpace) {
  	// Takes Active jobs whose Import Status is 'New', ordered by 'Import Priority' and then
  	// 'Import Job', and marks the first one it can as 'Queued'. On success the action is "import"
  	// and the job's name and number are returned for the next step; otherwise the action stays
  	// "none".
  	epimHelper = EpimHelper.getInstance();
    Hashtable ht = new Hashtable();
    String action = "none";
    String importName = null;
    
    properties = retrieveWorkItemProperties(nameSpace);
    dbQuery = dbQueryPool.getQuery();

    StringBuilder sql = new StringBuilder();
        
    sql.append("SELECT * FROM " + dbQuery.identifiers("Scheduled Import Jobs") + dbQuery.withNoLock());
    sql.append(" WHERE " + attributeName(dbQuery,"Scheduled Import Jobs", "Status") + " = '" + "Active" + "' ");
    sql.append(" AND " + attributeName(dbQuery,"Scheduled Import Jobs", "Import Status") + " = '" + "New" + "' ");
    sql.append(" ORDER BY " + attributeName(dbQuery,"Scheduled Import Jobs", "Import Priority") + ", ");
    sql.append(attributeName(dbQuery,"Scheduled Import Jobs", "Import Job"));
    
    if(debugEnabled) {
      Debug.err.println("Check import jobs SQL=" + sql);
    }
    
    boolean jobFound = false;
    DBResultSet results = null;
    try {
	  	dbQuery.setSql(sql.toString());
      results = dbQuery.executeQuery();
      if(results != null) {
        // The loop ends after the first job that is marked successfully. When the update fails the
        // next candidate is tried, so one failing record does not block the queue.
        while (results.next() && !jobFound) {
          importName = results.getString(epimHelper.viewNameForAttribute("Scheduled Import Jobs", "Import Name"));
          String importJob = results.getString(epimHelper.viewNameForAttribute("Scheduled Import Jobs", "Import Job"));
          if(debugEnabled) {
            Debug.err.println("Found import: " + importName);
          }
          
          HashMap update = new HashMap();
          // Moving the status off 'New' keeps the same job from being picked again, and any
          // earlier error text is cleared.
          update.put("Import Status", "Queued");
          update.put("Import Errors", "");
          StringBuffer errors = new StringBuffer();
          HashMap options = new HashMap();
          if(epimHelper.updateItemByKey("Scheduled Import Jobs", "Import Job", importJob, update, false, false, errors)) {
            // The job was queued successfully
            jobFound = true;
            action = "import";
            ht.put("Import Name", importName);
            ht.put("Import Job", importJob);
            ht.put("automatic", "Yes");
          }
          else {
            Debug.err.println("Unable to update Import: " + importName + ": " + errors);
          }
        }
      }
    }
    catch (SQLException e2) {
	     e2.printStackTrace();
	     Debug.err.println("  Unable to create query: " + e2.getMessage());
	     dbQuery.close();
	  }
    
    // Return the query to the pool.
    if(dbQuery != null) {
      dbQueryPool.freeQuery(dbQuery);
    }
    
    ht.put("action", action);
    return ht;
  }
  
 public Hashtable initializeImport(NameSpace nameSpace) {
 	// Loads the job named in the work item, validates it and writes zeroed counters with status
 	// 'Queued' or 'Error'. It gathers file, directory, saved set and e-mail settings for later
 	// steps. The action is the job's 'Import Type', or "error" when the record is missing or
 	// invalid; in that case an 'Import Failed' e-mail is prepared.
 	epimHelper = EpimHelper.getInstance();
    Hashtable ht = new Hashtable();
    properties = retrieveWorkItemProperties(nameSpace);
    String importName = (String) properties.get("Import Name");
    String importJob = (String) properties.get("Import Job");
    Date importDate = new Date();
    String action = null;
    
    String userEmail = null;
    // When CryptoUtility.decrypt succeeds, the decrypted password is handed on. If it throws or
    // returns null, the value goes on as stored.
    String emailPassword = (String) properties.get("email.userPassword");
    if(emailPassword != null) {
      try {
        String decryptedPassword = CryptoUtility.decrypt(emailPassword);
        if(decryptedPassword != null) {
          emailPassword = decryptedPassword;
        }
      } catch (Exception e1) {
    	  Debug.err.println("Email password decryption failed: " + e1.getMessage());
    	  e1.printStackTrace();
      }
      ht.put("email.userPassword", emailPassword);
    }

    StringBuffer errors = new StringBuffer();

    String[] projectionList = epimHelper.allAttributesForRepository("Scheduled Import Jobs");
    Hashtable importItem  = epimHelper.getItemByKey("Scheduled Import Jobs", "Import Job", importJob, projectionList);
    if(debugEnabled) {
      Debug.err.println(" importJob = " + importJob + " importItem=" + importItem);
    }
    
    if(importItem != null) {
    	String epimUserLogin = (String)importItem.get("Manager Login");
      String epimUserName = emailUtil.getUserNameForLogin(epimUserLogin);
      if(epimUserName == null) {
        epimUserName = "";
      }
      // File name and saved set pass through getPropertyWithSubstitution, while the directory is
      // taken as stored.
      String fileName = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Import File Name");
      if(fileName != null) {
        ht.put("fileName", fileName);
      }
      String directoryName = (String) importItem.get("Import Directory Name");
      if(directoryName != null) {
        ht.put("directoryName", directoryName);
      }
      String savedSetName = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Saved Set");
      if(savedSetName != null) {
        ht.put("savedSetName", savedSetName);
      }
      String importType = (String) importItem.get("Import Type");
      // The import type becomes the workflow action, for example "Template" or "Code Set", unless
      // validation below replaces it with "error".
      action = importType;

      workItemId = (String) properties.get("sys.workitem.uid");
      
      ht.put("Last Import Datetime", timestampFormat3.format(importDate));
      String importStatus = "Queued";
      
      // Validate the import configuration
      TreeMap validationErrors = epimHelper.validateItem("Scheduled Import Jobs", (String)importItem.get("itemId"));
      // Validation messages are collected into the text that becomes the failure e-mail body, and
      // they switch the status written below to 'Error'.
      if(validationErrors != null && validationErrors.size() > 0) {
        errors.append("The import record for import job: " + importJob + " has the following errors:  ");
        Iterator attrs = validationErrors.keySet().iterator();
				while(attrs.hasNext()) {
	  			String attributeName = (String)attrs.next();
	  			String errorMessage = (String)validationErrors.get(attributeName);
	  			errors.append(errorMessage + ";  ");
	  		}
				action = "error";
				importStatus = "Error";
      }
      // Resets all five counters to "0" and stamps the start time, whatever the validation result.
      updateImportJobStatus(importJob, "0", "0", "0", "0", "0", timestampFormat3.format(importDate), importStatus, "");
      
      // Recipient order: 'Email To' when it is filled. Otherwise the Manager Login is used, read
      // as a role giving all its addresses when isValidRole says so, or as a single user.
      userEmail = (String) importItem.get("Email To");
      if(userEmail == null || userEmail.trim().length() == 0) {
      	if(epimUserLogin == null || epimUserLogin.trim().length() == 0) {
      		Debug.err.println("User not defined");
      	}
      	else if(emailUtil.isValidRole(epimUserLogin)){
        	userEmail = emailUtil.getEmailAddressesForRole(epimUserLogin);
        }
      	else {
        	userEmail = emailUtil.getEmailAddressForLogin(epimUserLogin);
        }
      }
      
      // When no address is found, the message is appended to any existing email.notice and mail
      // goes to the email.toDefault address.
      if(userEmail == null) {
        String message = "No e-mail address found for user " + epimUserLogin;
        Debug.err.println(message);
        String notice = (String) properties.get("email.notice");
        if(notice != null) {
          notice += "\n" + message;
        }
        else {
          notice = message;
        }
        ht.put("email.notice", notice);
        userEmail = servicesProperties.getConfig("email.toDefault", "noDefaultDefined@mail.example");
      }

      ht.put("email.to", userEmail);
      ht.put("repositoryDisplayName", importName);
    }
    else {
      action = "error";
      errors.append("Unable to retrieve Import record for import job: " + importJob);
    }
    
    // A missing record or failed validation sends an 'Import Failed' e-mail. When no recipient was
    // resolved, for example because the record was missing, the default address is used.
    if(action.equals("error")) {
      // Inform the administrator the file was not loaded
      if(userEmail == null) {
        userEmail = servicesProperties.getConfig("email.toDefault", "noDefaultDefined@mail.example");
      }
      ht.put("email.to", userEmail);
      ht.put("email.subject", "Import Failed");
      ht.put("email.body", errors.toString());
    }
    ht.put("action", action);

    return ht;
  }
 
 public Hashtable lockImport(NameSpace nameSpace) throws BICException {
 	// Acquires the job's named lock and attaches its group lock when configured, then marks the
 	// job 'Processing'. Any lock failure throws BICException before the status write, so the job
 	// keeps the status set by the previous step.
 	epimHelper = EpimHelper.getInstance();
    Hashtable ht = new Hashtable();
    properties = retrieveWorkItemProperties(nameSpace);
    String importName = (String) properties.get("Import Name");
    String importJob = (String) properties.get("Import Job");
    String workItemId = (String) properties.get("sys.workitem.uid");
    Date importDate = new Date();
    String action = null;
    StringBuffer errors = new StringBuffer();

    String[] projectionList = epimHelper.allAttributesForRepository("Scheduled Import Jobs");
    Hashtable importItem  = epimHelper.getItemByKey("Scheduled Import Jobs", "Import Job", importJob, projectionList);
    if(debugEnabled) {
      Debug.err.println(" importJob = " + importJob + " importItem=" + importItem);
    }
    
    if(importItem != null) {
    	String lockAction = (String)importItem.get("Lock Action");
    	// Both 'Acquire' and 'Acquire and Free' take the lock here. unlockImport releases it for
    	// 'Free' and 'Acquire and Free', so a plain 'Acquire' leaves it held after the job.
    	if(lockAction != null && (lockAction.equals("Acquire") || lockAction.equals("Acquire and Free"))){
    		String lockName = (String)importItem.get("Lock Name");
        if(lockName == null) {
        	throw new BICException("Lock required but not named");
        }
        // The configured name can carry parameters filled from the job record, so the actual lock
        // name can depend on the job's attributes.
        lockName = ScheduledActivitiesHelper.substituteParameters(importItem, "Lock Name", lockName);
        
        WorkflowUtils workflowUtils = new WorkflowUtils();
        Hashtable lockHt = new Hashtable();
	      // The lock is taken for this work item id. Any 'action' other than "SUCCESS", including
	      // a missing one, counts as failure.
	      lockHt = workflowUtils.acquireLock(lockName, true, workItemId);
	      if(debugEnabled) {
	      	Debug.err.println("lockName=" + lockName + " workItemId=" + workItemId + " lockHt=" + lockHt);
	      }
	      String lockStatus = (String)lockHt.get("action");
	      if(lockStatus == null || !lockStatus.equals("SUCCESS")) {
	      	throw new BICException("Failed to acquire lock named: " + lockName);
	      }
      }
    	
    	String grouplockAction = (String)importItem.get("Group Lock Action");
    	// Group locks follow the same pattern with 'Attach' and 'Attach and Free', using
    	// attachLock instead of acquireLock.
    	if(grouplockAction != null && (grouplockAction.equals("Attach") || grouplockAction.equals("Attach and Free"))){
    		String groupLockName = (String)importItem.get("Group Lock Name");
        if(groupLockName == null) {
        	throw new BICException("Lock required but not named");
        }
        groupLockName = ScheduledActivitiesHelper.substituteParameters(importItem, "Group Lock Name", groupLockName);
        
        WorkflowUtils workflowUtils = new WorkflowUtils();
        Hashtable lockHt = new Hashtable();
	      lockHt = workflowUtils.attachLock(groupLockName, true, workItemId);
	      if(debugEnabled) {
	      	Debug.err.println("groupLockName=" + groupLockName + " workItemId=" + workItemId + " lockHt=" + lockHt);
	      }
	      String lockStatus = (String)lockHt.get("action");
	      if(lockStatus == null || !lockStatus.equals("SUCCESS")) {
	      	throw new BICException("Failed to attach lock named: " + groupLockName);
	      }
      }
    	
    	ht.put("Last Import Datetime", timestampFormat3.format(importDate));
      String importStatus = "Processing";
      
      updateImportJobStatus(importJob, "0", "0", "0", "0", "0", timestampFormat3.format(importDate), importStatus, "");
    }
    else {
      // A missing job is only logged. No exception is thrown and the returned table is empty.
      Debug.err.println("Failed to retrieve the import " + importName + " job " + importJob);
    }
    
    return ht;
  }

 public Hashtable unlockImport(NameSpace nameSpace) throws BICException {
 	// Releases the locks configured for the job once it has finished. The lock settings come from
 	// the work item itself when it carries 'Lock Action' or 'Group Lock Action', and otherwise
 	// from the job record.
 	epimHelper = EpimHelper.getInstance();
    Hashtable ht = new Hashtable();
    properties = retrieveWorkItemProperties(nameSpace);
    String importName = (String) properties.get("Import Name");
    String importJob = (String) properties.get("Import Job");
    String workItemId = (String) properties.get("sys.workitem.uid");
    
    boolean isNifiFlow = false;
   
    String lockAction = "";    
    String lockName = "";
    String groupLockAction = "";
    String groupLockName = "";
    
    
    Hashtable importItem = null;
    
    // Lock variables supplied directly with the work item take precedence, and the job record is
    // not read at all in that case.
    if (properties.containsKey("Lock Action") ||  properties.containsKey("Group Lock Action")) {
    	// Lock settings supplied by the NiFi flow
    	isNifiFlow = true;
    	lockAction = (String)properties.get("Lock Action");
	    lockName = (String)properties.get("Lock Name");
	    groupLockAction = (String)properties.get("Group Lock Action");
	    groupLockName = (String)properties.get("Group Lock Name");
    } else {
    	   
	    String[] projectionList = epimHelper.allAttributesForRepository("Scheduled Import Jobs");
	     importItem  = epimHelper.getItemByKey("Scheduled Import Jobs", "Import Job", importJob, projectionList);
	    if(debugEnabled) {
	      Debug.err.println(" importJob = " + importJob + " importItem=" + importItem);
	    }
	    
	    if(importItem != null) {
		        	lockAction = (String)importItem.get("Lock Action");
		        	lockName = (String)importItem.get("Lock Name");
		        	
		        	groupLockAction = (String)importItem.get("Group Lock Action");
		        	groupLockName = (String)importItem.get("Group Lock Name");
	        }
	    else {
	    	// Without a job record there are no lock settings to act on, so the step fails with an
	    	// exception.
	    	throw new BICException("Failed to retrieve the import job.");
	    }
    }
    
    
    if(debugEnabled) {
      Debug.err.println(" lockAction = " + lockAction + " isNifiFlow=" + isNifiFlow);
    }
	        	
    // 'Free' and 'Acquire and Free' release the plain lock; other values leave it alone.
    if ((lockAction != null)  && (lockAction.equals("Free") || lockAction.equals("Acquire and Free"))){
    		
    	if (lockName != null) {
    		 // Parameter substitution needs the job record, which is loaded only in the record
    		 // path. Names supplied with the work item are therefore used exactly as given.
    		 if(!isNifiFlow) { 
 		          lockName = ScheduledActivitiesHelper.substituteParameters(importItem, "Lock Name", lockName);
    		 }
    		 
    		 
		        WorkflowUtils workflowUtils = new WorkflowUtils();
		        Hashtable lockHt = new Hashtable();
		        // Unlike acquireLock, freeLock is passed "*" instead of this work item's id.
		        lockHt = workflowUtils.freeLock(lockName, "*");
		        if(debugEnabled) {
		        	Debug.err.println("unlockName=" + lockName + " workItemId=" + workItemId + " lockHt=" + lockHt);
		        }
		        String lockStatus = (String)lockHt.get("action");
		        // Only an explicit "FAIL" throws. A missing status or any other value is treated
		        // as released.
		        if(lockStatus != null && lockStatus.equals("FAIL")) {
		        	throw new BICException("Unable to free lock: " + lockName + " for work item: " + workItemId);
		        }
    	} else {
    		// An unnamed lock is only logged, and the step still reports success.
    		Debug.err.println("importJob = " + importJob + " free lock not named.");
    		
    	}
    }
    
    
    
    
    if(debugEnabled) {
        Debug.err.println(" groupLockAction = " + groupLockAction);
      }
            	
	    // Group locks are detached for 'Free' or 'Attach and Free', with the same substitution
	    // rule.
	    if (groupLockAction != null && (groupLockAction.equals("Free") || groupLockAction.equals("Attach and Free"))){
	        	
	    	if (groupLockName != null) {
	    		if(!isNifiFlow) {
	    			groupLockName = ScheduledActivitiesHelper.substituteParameters(importItem, "Group Lock Name", groupLockName);
	    		}
			            
			        WorkflowUtils workflowUtils = new WorkflowUtils();
			        Hashtable lockHt = new Hashtable();
			        lockHt = workflowUtils.detachLock(groupLockName, "*");
			        if(debugEnabled) {
			        	Debug.err.println("unlockName=" + groupLockName + " workItemId=" + workItemId + " lockHt=" + lockHt);
			        }
			        String lockStatus = (String)lockHt.get("action");
			        if(lockStatus != null && lockStatus.equals("FAIL")) {
			        	throw new BICException("Unable to free lock: " + groupLockName + " for work item: " + workItemId);
			        }
	    	} else {
	    		Debug.err.println("importJob = " + importJob + " free lock not named.");
	    		
	    	}
    } 
    // Reached only when nothing threw, so "success" also covers the case where no lock needed
    // releasing.
    ht.put("unlockStatus", "success");
    return ht;
  }
  
  // Retrieve the work item properties and place into a HashMap
 public HashMap retrieveWorkItemProperties(NameSpace nameSpace) {
  	// Copies every namespace variable into a map twice: under its own name and under that name
  	// with underscores turned into dots. Example: the variable email_userPassword can be read as
  	// both "email_userPassword" and "email.userPassword". A variable that raises UtilEvalError is
  	// stored as null.
  	String[] variables = nameSpace.getVariableNames();
	  HashMap properties = new HashMap();
	  for(int i = 0; i < variables.length; i++) {
	    String value = null;
	    try {
	      value = (String) nameSpace.getVariable(variables[i]);
	    } catch (UtilEvalError e) {
	      e.printStackTrace();
	    }
	    properties.put(variables[i], value);
	    // The dotted copy is written after the plain one. If a dotted name also exists as a
	    // variable of its own, whichever of the two is processed last keeps its value.
	    properties.put(variables[i].replace('_', '.'), value);
	  }
	  return properties;
	}
  
  /*
   * Update job status information
   */
  public void updateImportJobStatus(String importJob, String recordsProcessed, String recordsUpdated, String recordsCreated, 
      String recordsDeleted, String recordsWithErrors, String lastImportDate, String status, String importErrors) {
    // Same update as the overload below, with no 'System Log File' change.
    updateImportJobStatus(importJob, recordsProcessed, recordsUpdated, recordsCreated, recordsDeleted, recordsWithErrors, lastImportDate, status, importErrors, null);
  }
  
 // Common method for updating import status
  public void updateImportJobStatus(String importJob, String recordsProcessed, String recordsUpdated, String recordsCreated, 
        String recordsDeleted, String recordsWithErrors, String lastImportDate, String status, String importErrors, String systemLogFile) {
 		// Builds a partial update in which each null argument leaves that attribute unchanged, so
 		// callers pass null for counters they do not own. Example: passing null for everything
 		// except status "Completed" writes only 'Import Status' and 'Import Now'.
 		EpimHelper epimHelper = EpimHelper.getInstance();
	  HashMap update = new HashMap();
	  if(recordsProcessed != null) {
	    update.put("# Processed", recordsProcessed);
	  }
	  if(recordsUpdated != null) {
	    update.put("# Updated", recordsUpdated);
	  }
	  if(recordsCreated != null) {
	    update.put("# Created", recordsCreated);
	  }
	  if(recordsDeleted != null) {
	    update.put("# Deleted", recordsDeleted);
	  }
	  if(recordsWithErrors != null) {
	    update.put("# Errors", recordsWithErrors);
	  }
	  if(status != null) {
	    update.put("Import Status", status);
	    // Finishing a job also turns 'Import Now' back to "No".
	    if(status.equals("Completed")) {
	      update.put("Import Now", "No");
	    }
	  }
	  if(lastImportDate != null) {
	    update.put("Last Import Datetime", lastImportDate);
	  }
	  if(importErrors != null) {
	    update.put("Import Errors", importErrors);
	  }
	  // A log file name is always stored together with the configured import log directory.
	  if(systemLogFile != null) {
	    update.put("System Log File", systemLogFile);
	    update.put("System Log Directory", importLogDirectory);
	  }
	  updateImportJob(importJob, update);
  }
  
  public void updateImportJob(String importJob, HashMap update) {
  	// Writes an attribute map to the job found by its 'Import Job' number. An empty map writes
  	// nothing, and a failed update is logged, not thrown.
  	EpimHelper epimHelper = EpimHelper.getInstance();
  	if (update.size() > 0) {
  	    StringBuffer errors = new StringBuffer();
  	    if(!epimHelper.updateItemByKey("Scheduled Import Jobs", "Import Job", importJob, update, false, false, errors)) {
  	        Debug.err.println("Failed to update import record for " + importJob + ": " + errors);
  	    }
	 }
  }
  
  private boolean hasAbortRequested(DBQuery dbQuery, String importJob) {
    // Returns true only when the job's 'Import Status' reads exactly "Aborted". No row, a null
    // status or an SQLException all give false.
    boolean abortRequested = false;
    dbQuery.setSql("select " + attributeName(dbQuery,"Scheduled Import Jobs", "Import Status") + " FROM " 
    		+ dbQuery.identifiers("Scheduled Import Jobs") + dbQuery.withNoLock() 
		+ " WHERE " + attributeName(dbQuery,"Scheduled Import Jobs", "Import Job") 
		+ " = " + importJob,  true);
    System.out.println("sql=" + dbQuery.getSql());
    DBResultSet results = null;
    try {
		  results = dbQuery.executeQuery();
		  if(results != null){
		    if(results.next()) {
		      String abort = results.getString(0);
		      if(abort != null && abort.equals("Aborted")) {
		        abortRequested = true;
		      }
		    }
		  }
		}
    catch (SQLException e) {
	    e.printStackTrace();
	    dbQuery.close();
	  }
	  return abortRequested;
  }
  
  /*
   * Prepare and validate the download settings for the configured source type (FTP, S3 or Azure).
   */
  public Hashtable prepareForFtpDownload(NameSpace nameSpace) {
 	// Checks the job's source settings and returns what the download step needs. The action is
 	// "ftp", "s3" or "Azure" when the matching source type is fully configured, and "file" for any
 	// other source type. It is "error" when a required setting is missing or the job is not found.
 	// Findings are written to the job's report.
 	epimHelper = EpimHelper.getInstance();
    String action = "error";
    Hashtable ht = new Hashtable();
    properties = retrieveWorkItemProperties(nameSpace);
    String importName = (String) properties.get("Import Name");
    String importJob = (String) properties.get("Import Job");
    // These are the values initializeImport returned under the same keys. The download target
    // passed on below uses them rather than the record's raw fields.
    directoryName = (String)properties.get("directoryName");
    String reportDirectoryName = servicesProperties.getConfig("import.baseDirectory");

    fileName = (String)properties.get("fileName");
    StringBuffer importErrors = new StringBuffer();
    String repositoryName = null;
    
    /*
     * We will record messages and warnings in a report which will be 
     * attached to the e-mail notification that will be sent if the
     * import fails.
     */
    String reportFileName = "Import_" + importJob + ".log";
    // Opened in append mode, so every step writing Import_<job>.log adds to the same file. If it
    // cannot be opened, the report goes to standard output instead.
    FileOutputStream reportFos = null;
    try {
      if(debugEnabled) {
       Debug.err.println("Creating report file: " + reportDirectoryName + "/" + reportFileName);
      }
      reportFos = new FileOutputStream(reportDirectoryName + "/" + reportFileName, true);
    }
    catch (FileNotFoundException e) {
      Debug.err.println("Unable to create a file output stream for: " + reportDirectoryName + "/" + reportFileName + ": " + e.getMessage());
    }
    
    /*
     *  Common routine for setting up correct writer
     */
    PrintWriter report = null;
    if(reportFos != null) {
      if(debugEnabled) {
        Debug.err.println("Creating reportWriter");
      }
      report = new PrintWriter(reportFos);
    }
    
    if(report == null) {
      report = new PrintWriter(System.out);
    }
    
    String[] projectionList = epimHelper.allAttributesForRepository("Scheduled Import Jobs");

    Hashtable importItem  = epimHelper.getItemByKey("Scheduled Import Jobs", "Import Job", importJob, projectionList);
    if(importItem != null) {
      String sourceType = (String)importItem.get("Source Type");
      if(sourceType != null && sourceType.equals("FTP")) {
        String  sourceFtp = (String)importItem.get("Source FTP");
        String  sourceFtpDeleteFileFromServer = (String)importItem.get("Source FTP Delete File From Server");
        // A blank delete option defaults to "Yes", so remote files are removed unless the record
        // says otherwise.
        if(sourceFtpDeleteFileFromServer == null || sourceFtpDeleteFileFromServer.trim().length() == 0) {
        	sourceFtpDeleteFileFromServer = "Yes";
        }
        String  sourceFtpListGaps =(String)importItem.get("Source FTP List Gaps");
        String  sourceFtpPort = (String)importItem.get("Source FTP Port");
        String sourceFtpUser = (String)importItem.get("Source FTP User");
        String sourceFtpUserPassword = (String)importItem.get("Source FTP User Password");
        String  sourceFtpPath = (String)importItem.get("Source FTP Path");
        String  sourceFtpFileName = (String)importItem.get("Source FTP File Name");
        String sourceDirectoryName = (String)importItem.get("Import Directory Name");
        String sourceFileName = (String)importItem.get("Import File Name");
        
        if(debugEnabled) {
          Debug.err.println("Import Source is FTP.  Server=" + sourceFtp + "list gaps=" + sourceFtpListGaps + " Port=" +  sourceFtpPort + 
          		" user=" + sourceFtpUser +	" ftp path=" + sourceFtpPath +	" ftp file=" + sourceFtpFileName +	"local path=" + 
              sourceDirectoryName + " local file=" + sourceFileName);
        }
       
        report.println("Source Type: FTP");
        report.println("Source FTP: " + sourceFtp);
        report.println("Source FTP List Gaps: " + sourceFtpListGaps);
        report.println("Source FTP Port: " + sourceFtpPort);
        report.println("Source FTP User: " + sourceFtpUser);
        // Only a mask is written to the report, showing whether a password is set.
        report.println("Source FTP User Password: " + (sourceFtpUserPassword == null ? null : "********"));
        report.println("Source FTP Path: " + sourceFtpPath);
        report.println("Source FTP File Name: " + sourceFtpFileName);
        report.println("Source FTP Delete File From Server: " + sourceFtpDeleteFileFromServer);
        report.println("Source FTP List Gaps: " + sourceFtpListGaps);
        report.println("Source Directory NAme: " + directoryName);
        report.println("Source File Name: " + fileName);
        
        // Server, list-gaps setting, remote file name, remote path, local file name and local
        // directory are all required. Port, user and password get defaults instead of failing
        // validation.
        boolean configurationIsValid = true;
        if(sourceFtp == null || sourceFtp.trim().length() == 0) {
          report.println("Source FTP not defined");
          configurationIsValid = false;
        }
        
        if(sourceFtpListGaps == null || sourceFtpListGaps.trim().length() == 0) {
          report.println("Source FTP List Gaps not defined.");
          configurationIsValid = false;
        }
        
        if(sourceFtpFileName == null || sourceFtpFileName.trim().length() == 0) {
          report.println("Source FTP File Name not defined.");
          configurationIsValid = false;
        }
        
        // 21 is the standard FTP control port.
        if(sourceFtpPort == null || sourceFtpPort.trim().length() == 0) {
        	sourceFtpPort = "21";
        }
        
        // Empty user and password are passed on as empty strings, not as null.
        if(sourceFtpUser == null || sourceFtpUser.trim().length() == 0) {
        	sourceFtpUser = "";
        }
        
        if(sourceFtpUserPassword == null || sourceFtpUserPassword.trim().length() == 0) {
        	sourceFtpUserPassword = "";
        }
        
        report.println("Source FTP User: " + sourceFtpUser);

        if(sourceFtpPath == null || sourceFtpPath.trim().length() == 0) {
          report.println("Source FTP Path not defined.");
          configurationIsValid = false;
        }

        if(sourceFileName == null || sourceFileName.trim().length() == 0) {
          report.println("Import File Name not defined.");
          configurationIsValid = false;
        }
        
        if(sourceDirectoryName == null || sourceDirectoryName.trim().length() == 0) {
          report.println("Import Directory Name not defined.");
          configurationIsValid = false;
        }
        
        // The local target passed on is the fileName and directoryName from the work item. The
        // validation above checked the record's own 'Import File Name' and 'Import Directory
        // Name'.
        if(configurationIsValid) {
          ht.put("sourceFtp", sourceFtp);
          ht.put("sourceFtpDeleteFileFromServer", sourceFtpDeleteFileFromServer);
          ht.put("sourceFtpListGaps", sourceFtpListGaps);
          ht.put("sourceFtpPath", sourceFtpPath);
          ht.put("sourceFtpFileName", sourceFtpFileName);
          ht.put("sourceFtpPort", sourceFtpPort);
          ht.put("sourceFtpUser", sourceFtpUser);
          ht.put("sourceFtpUserPassword", sourceFtpUserPassword);
          ht.put("sourceFileName", fileName);
          ht.put("sourceDirectoryName", directoryName);
          action = "ftp";
        }
        else {
          report.println("FTP Download skipped.");
        }
      }
      else   if(sourceType != null && sourceType.equals("S3")) {
        // S3 settings pass through parameter substitution, unlike the FTP settings, which are read
        // as stored. A blank access key, secret key or role flag is left out of the result.
        String  s3SourceAccessKey = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Source S3 Access Key");
        if(s3SourceAccessKey != null && s3SourceAccessKey.trim().length() > 0) {
        	ht.put("amazon.s3.AWSAccessKey", s3SourceAccessKey);
        }
        
        String  s3SourceSecretKey = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Source S3 Secret Key");
        if(s3SourceSecretKey != null && s3SourceSecretKey.trim().length() > 0) {
        	ht.put("amazon.s3.AWSSecretKey", s3SourceSecretKey);
        }
        
        String  isRoleBasedAuth = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Source S3 Is Role Based Auth");
        if(isRoleBasedAuth != null && isRoleBasedAuth.trim().length() > 0) {
        	ht.put("amazon.s3.isRoleBasedAuth", isRoleBasedAuth);
        }

        // Region and endpoint fall back to empty strings so the result always carries these keys;
        // the path is treated the same way below.
        String  s3SourceRegion = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Source S3 Region");
        if(s3SourceRegion == null) {
        	s3SourceRegion = "";
        }
        ht.put("Source S3 Region", s3SourceRegion);

        String s3SourceEndpoint = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Source S3 Endpoint");
        if(s3SourceEndpoint == null) {
        	s3SourceEndpoint = "";
        }
        ht.put("Source S3 Endpoint", s3SourceEndpoint);
	        
        String sourceS3BucketName = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Source S3 Bucket Name");

        
        String sourceS3Path = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Source S3 Path");
        if(sourceS3Path == null) {
        	sourceS3Path = "";
        }
        String  sourceS3FileName = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Source S3 File Name");
        String  sourceS3DeleteFileFromServer = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Source S3 Delete File From Server");
        String sourceDirectoryName = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Import Directory Name");
        String sourceFileName = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Import File Name");
        
        if(debugEnabled) {
          Debug.err.println("Import Source is S3.  Access Key=" + s3SourceAccessKey + " RoleBasedAuth=" + isRoleBasedAuth + " Region=" +  
          		s3SourceRegion + " Bucket=" +	sourceS3BucketName +	"S3 path=" + sourceS3Path +	" S3 file=" + sourceS3FileName +
          		"S3 Delete File From Server=" + sourceS3DeleteFileFromServer +	"local path=" + sourceDirectoryName + 
          		" local file=" + sourceFileName);
        }
       
        report.println("Source Type: S3");
        report.println("Source S3 Access Key: " + s3SourceAccessKey);
        report.println("Source S3 Is Role Based Auth: " + isRoleBasedAuth);
        report.println("Source S3 Region: " + s3SourceRegion);
        report.println("Source S3 Bucket: " + sourceS3BucketName);
        report.println("Source S3 Path: " + sourceS3Path);
        report.println("Source S3 File Name: " + sourceS3FileName);
        report.println("Source S3 Delete File From Server: " + sourceS3DeleteFileFromServer);
        
        // Only the exact value "Yes" turns deletion on. The flag goes on as the string "true" or
        // "false".
        String deleteFromServer = "false";
        if(sourceS3DeleteFileFromServer != null && sourceS3DeleteFileFromServer.equals("Yes")) {
        	deleteFromServer = "true";
        }
        
        // For S3 only the local file name and directory are validated; bucket and remote file name
        // are not checked.
        boolean configurationIsValid = true;

        if(sourceFileName == null || sourceFileName.trim().length() == 0) {
          report.println("Import File Name not defined.");
          configurationIsValid = false;
        }
        
        if(sourceDirectoryName == null || sourceDirectoryName.trim().length() == 0) {
          report.println("Import Directory Name not defined.");
          configurationIsValid = false;
        }
        
        if(configurationIsValid) {
	        ht.put("sourceS3BucketName", sourceS3BucketName);
          ht.put("sourceS3DeleteFileFromServer", deleteFromServer);
          ht.put("sourceS3Path", sourceS3Path);
          ht.put("sourceS3FileName", sourceS3FileName);
          ht.put("sourceFileName", fileName);
          ht.put("sourceDirectoryName", directoryName);
          action = "s3";
        }
        else {
          report.println("S3 Download skipped.");
        }
      }else   if(sourceType != null && sourceType.equals("Azure")) {
	        // Azure settings are substituted in the same way. Connection string and container are
	        // added here only when non-empty, and are written again once validation passes.
	        String  azureConnectionString = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Source Azure Connection String");
	        if(azureConnectionString != null && azureConnectionString.isEmpty() == false) {
	        	ht.put("Source Azure Connection String", azureConnectionString);
	        }
	        
	        String  azureContainer = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Source Azure Container");
	        if(azureContainer != null && azureContainer.isEmpty() == false) {
	        	ht.put("Source Azure Container", azureContainer);
	        }
	        
	        String sourceAzurePath = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Source Azure Path");
	        if(sourceAzurePath == null) {
	        	sourceAzurePath = "";
	        }
       
	        String sourceDirectoryName = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Import Directory Name");
	        String sourceFileName = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Import File Name");
	        String sourceAzureDeleteFileFromServer = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Source Azure Delete File From Server");
	        
	        if(debugEnabled) {
	          // The connection string is masked in the debug log and in the report.
	          Debug.err.println("Import Source is Azure.  Connection String=" + (azureConnectionString == null ? null : "********") + " Container = " + azureContainer + 
	        		  " Azure Delete File From Server=" + sourceAzureDeleteFileFromServer +	"local path=" + sourceDirectoryName + 
	              " local file=" + sourceFileName + " TargetDirectory = " + directoryName +" SourceAzureDirectory " + sourceAzurePath);
	        }
	       
	        report.println("Source Type: AZURE");
	        report.println("Source AZURE AZURE_CONNECTION_STRING: " + (azureConnectionString == null ? null : "********"));
	        report.println("Source AZURE AZURE_CONTAINER: " + azureContainer);
	        report.println("Source AZURE ATTR_SOURCE_AZURE_DELETE_FILE_FROM_SERVER: " + sourceAzureDeleteFileFromServer);
	        
	        
	        // As for S3, only "Yes" gives "true"; anything else gives "false".
	        String deleteFromServer = "false";
	        if(sourceAzureDeleteFileFromServer != null && sourceAzureDeleteFileFromServer.equals("Yes")) {
	        	deleteFromServer = "true";
	        }
	        
	        boolean configurationIsValid = true;

	        if(sourceFileName == null || sourceFileName.trim().length() == 0) {
	          report.println("Import File Name not defined.");
	          configurationIsValid = false;
	        }
       
	        if(sourceDirectoryName == null || sourceDirectoryName.trim().length() == 0) {
	          report.println("Import Directory Name not defined.");
	          configurationIsValid = false;
	        }
       
	        if(configurationIsValid) {
		        ht.put("Source Azure Connection String", azureConnectionString);
		        ht.put("Source Azure Container", azureContainer);
		        ht.put("Source Azure Delete File From Server", deleteFromServer);
	          ht.put("sourceFileName", fileName);
	          ht.put("sourceDirectoryName", directoryName);
	          ht.put("Source Azure Path", sourceAzurePath);

	          action = "Azure";
	        }else {
	          report.println("Azure Download skipped.");
	        }
      }
      else {
        // For any other source type nothing is validated and the action is "file".
        action = "file";
      }
    }
    else {
      report.println("Failed to find import job: " + importJob);
    }
    
    ht.put("action", action);
    
    // Closing the writer flushes the report; the stream is then closed directly as well.
    report.close();
    
    if(reportFos != null) {
      try {
        reportFos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return ht;
  }
  
  /*
   * Check whether the FTP download step reported an error.
   */
  public Hashtable checkFtpDownload(NameSpace nameSpace) {
	 	// Converts the outcome of the FTP download into an action: "error" when the work item's
	 	// sys.workitem.version.error variable is "true", and "success" otherwise. Only a failure
	 	// writes a line to the report.
	 	epimHelper = EpimHelper.getInstance();
	    String action = "error";
	    Hashtable ht = new Hashtable();
	    properties = retrieveWorkItemProperties(nameSpace);
	    String importName = (String) properties.get("Import Name");
	    String importJob = (String) properties.get("Import Job");
	    directoryName = (String)properties.get("directoryName");
	    String reportDirectoryName = servicesProperties.getConfig("import.baseDirectory");
	    fileName = (String)properties.get("fileName");
	    StringBuffer importErrors = new StringBuffer();
	    String repositoryName = null;
	    
	    /*
	     * We will record messages and warnings in a report which will be 
	     * attached to the e-mail notification that will be sent if the
	     * import fails.
	     */
	    String reportFileName = "Import_" + importJob + ".log";
	    FileOutputStream reportFos = null;
	    try {
	      if(debugEnabled) {
	       Debug.err.println("Creating report file: " + reportDirectoryName + "/" + reportFileName);
	      }
	      reportFos = new FileOutputStream(reportDirectoryName + "/" + reportFileName, true);
	    }
	    catch (FileNotFoundException e) {
	      Debug.err.println("Unable to create a file output stream for: " + reportDirectoryName + "/" + reportFileName + ": " + e.getMessage());
	    }
	    
	    /*
	     *  Common routine for setting up correct writer
	     */
	    PrintWriter report = null;
	    if(reportFos != null) {
	      if(debugEnabled) {
	        Debug.err.println("Creating reportWriter");
	      }
	      report = new PrintWriter(reportFos);
	    }
	    
	    if(report == null) {
	      report = new PrintWriter(System.out);
	    }
	    
	     
	  // A failed FTP download sets the work item version error flag
	  String workItemError = (String)properties.get("sys.workitem.version.error");
	   // Any value other than exactly "true", including a missing variable, counts as success.
	   if(workItemError != null && workItemError.equals("true")) {
	    	report.println("Source FTP failed - check EPX log for details.");
	   } else {
		   // no error, continue
		   action = "success";
	   }
	   
	    ht.put("action", action);
	    
	    report.close();
	    
	    if(reportFos != null) {
	      try {
	        reportFos.close();
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	    }
	    return ht;
  }
 

  public Hashtable checkS3Download(NameSpace nameSpace) {
	 	// Same check as checkFtpDownload, applied to the S3 download; only the report text
	 	// differs.
	 	epimHelper = EpimHelper.getInstance();
	    String action = "error";
	    Hashtable ht = new Hashtable();
	    properties = retrieveWorkItemProperties(nameSpace);
	    String importName = (String) properties.get("Import Name");
	    String importJob = (String) properties.get("Import Job");
	    directoryName = (String)properties.get("directoryName");
	    String reportDirectoryName = servicesProperties.getConfig("import.baseDirectory");
	    fileName = (String)properties.get("fileName");
	    StringBuffer importErrors = new StringBuffer();
	    String repositoryName = null;
	    
	    /*
	     * We will record messages and warnings in a report which will be 
	     * attached to the e-mail notification that will be sent if the
	     * import fails.
	     */
	    String reportFileName = "Import_" + importJob + ".log";
	    FileOutputStream reportFos = null;
	    try {
	      if(debugEnabled) {
	       Debug.err.println("Creating report file: " + reportDirectoryName + "/" + reportFileName);
	      }
	      reportFos = new FileOutputStream(reportDirectoryName + "/" + reportFileName, true);
	    }
	    catch (FileNotFoundException e) {
	      Debug.err.println("Unable to create a file output stream for: " + reportDirectoryName + "/" + reportFileName + ": " + e.getMessage());
	    }
	    
	    /*
	     *  Common routine for setting up correct writer
	     */
	    PrintWriter report = null;
	    if(reportFos != null) {
	      if(debugEnabled) {
	        Debug.err.println("Creating reportWriter");
	      }
	      report = new PrintWriter(reportFos);
	    }
	    
	    if(report == null) {
	      report = new PrintWriter(System.out);
	    }
	    
	     
	  // A failed S3 download sets the work item version error flag
	  String workItemError = (String)properties.get("sys.workitem.version.error");
	   if(workItemError != null && workItemError.equals("true")) {
	    	report.println("Source S3 failed - check EPX log for details.");
	   } else {
		   // no error, continue
		   action = "success";
	   }
	   
	    ht.put("action", action);
	    
	    report.close();
	    
	    if(reportFos != null) {
	      try {
	        reportFos.close();
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	    }
	    return ht;
 }

  public Hashtable checkAzureDownload(NameSpace nameSpace) {
	 	// Same check again for the Azure download; the flag value is also logged when debugging is
	 	// on.
	 	epimHelper = EpimHelper.getInstance();
	    String action = "error";
	    Hashtable ht = new Hashtable();
	    properties = retrieveWorkItemProperties(nameSpace);
	    String importName = (String) properties.get("Import Name");
	    String importJob = (String) properties.get("Import Job");
	    directoryName = (String)properties.get("directoryName");
	    String reportDirectoryName = servicesProperties.getConfig("import.baseDirectory");
	    fileName = (String)properties.get("fileName");
	    StringBuffer importErrors = new StringBuffer();
	    String repositoryName = null;
	    
	    /*
	     * We will record messages and warnings in a report which will be 
	     * attached to the e-mail notification that will be sent if the
	     * import fails.
	     */
	    String reportFileName = "Import_" + importJob + ".log";
	    FileOutputStream reportFos = null;
	    try {
	      if(debugEnabled) {
	       Debug.err.println("Creating report file: " + reportDirectoryName + "/" + reportFileName);
	      }
	      reportFos = new FileOutputStream(reportDirectoryName + "/" + reportFileName, true);
	    }
	    catch (FileNotFoundException e) {
	      Debug.err.println("Unable to create a file output stream for: " + reportDirectoryName + "/" + reportFileName + ": " + e.getMessage());
	    }
	    
	    /*
	     *  Common routine for setting up correct writer
	     */
	    PrintWriter report = null;
	    if(reportFos != null) {
	      if(debugEnabled) {
	        Debug.err.println("Creating reportWriter");
	      }
	      report = new PrintWriter(reportFos);
	    }
	    
	    if(report == null) {
	      report = new PrintWriter(System.out);
	    }
	    
	     
	  // A failed Azure download sets the work item version error flag
	  String workItemError = (String)properties.get("sys.workitem.version.error");
	  if(debugEnabled) {
	    Debug.err.println("workItemError: " + workItemError);
	  }
	   if(workItemError != null && workItemError.equals("true")) {
	    	report.println("Source Azure failed - check EPX log for details.");
	   } else {
		   // no error, continue
		   action = "success";
	   }
	   
	    ht.put("action", action);
	    
	    report.close();
	    
	    if(reportFos != null) {
	      try {
	        reportFos.close();
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	    }
	    return ht;
 }
  
  /**
   * Execute one import; move the import data file to the import directory and initiate the ePIM import.
   */
  public Hashtable initiateEpimImport(NameSpace nameSpace) {
  	// Resolves the actual import file and optionally moves and preprocesses it. It then either
  	// submits an asynchronous sync-in job (action "import", with jobId and reportName for
  	// waitForEpimImport) or runs a code set, category attribute association or custom import
  	// directly (action "valid"). Failures give "error" with an e-mail subject and body.
  	// 'sendEmail' carries the record's notify flag for the outcome.
  	epimHelper = EpimHelper.getInstance();
    String action = "error";
    Hashtable ht = new Hashtable();
    properties = retrieveWorkItemProperties(nameSpace);
    String importName = (String) properties.get("Import Name");
    String importJob = (String) properties.get("Import Job");
    directoryName = (String) properties.get("directoryName");
    String reportDirectoryName = servicesProperties.getConfig("import.baseDirectory");
    fileName = (String)properties.get("fileName");
    
    
    StringBuffer importErrors = new StringBuffer();
    String repositoryName = null;
    boolean fileFound = false;
    boolean importFile = true;
    // Stays 0 unless a sync-in is accepted; waitForEpimImport treats 0 as no job.
    long jobId = 0;
    
    boolean scheduledImport = false;
    String sendEmail = "No";
    boolean importFailed = false;
    
    // Set on every return path. Only the direct-import path and the preprocessing-failure path
    // switch it to "Yes".
    ht.put("hasFileAttached", "No"); // default to no attachment (perhaps overriden below)
    String[] projectionList = epimHelper.allAttributesForRepository("Scheduled Import Jobs");
    Hashtable importItem  = epimHelper.getItemByKey("Scheduled Import Jobs", "Import Job", importJob, projectionList);
    if(importItem != null) {
      String scheduled = (String) importItem.get("Scheduled Import");
      String importNow = (String) importItem.get("Import Now");
      
      if((scheduled != null && scheduled.equals("Yes")) || (importNow != null && importNow.equals("Yes"))) {
        scheduledImport = true;
      }
      if(debugEnabled) {
       Debug.err.println("scheduled=" + scheduled + " importNow=" + importNow);
      }
    }
    
    // Both notify flags default to "Yes" when absent, including when the job record itself is
    // missing.
    String emailNotifySuccess = importItem == null ? null : (String)importItem.get("Email Notify Success");
    if(emailNotifySuccess == null) {
      emailNotifySuccess = "Yes";
    }
    
    String emailNotifyFailure = importItem == null ? null : (String)importItem.get("Email Notify Failure");
    if(emailNotifyFailure == null) {
      emailNotifyFailure = "Yes";
    }
    
    if(debugEnabled) {
      Debug.err.println("importJob = " + importJob + " importItem=" + importItem);
    }

    if(importItem != null) {
      repositoryName = (String) importItem.get("Repository Name");
      String mappingName = (String)importItem.get("Repository View Mapping");
      String templateName = (String)importItem.get("Template Name");
      String importType = (String)importItem.get("Import Type");
      StringBuffer errors = new StringBuffer();
      // The saved set name comes from initializeImport's result. An empty name makes the sync-in
      // run without a saved set.
      String savedSetName = (String) properties.get("savedSetName");
      boolean hasSavedSet = true;
      if(savedSetName == null || savedSetName.length() == 0) {
        savedSetName = "";
        hasSavedSet = false;
      }
      
      boolean skipFileCheck = false;
      // With 'Skip File Check' set to "Yes", a missing file is not an error and the file is never
      // moved.
      String skipFileCheckStr = (String)importItem.get("Skip File Check");
      if(skipFileCheckStr != null) {
        skipFileCheck = skipFileCheckStr.equals("Yes");
      }
      
      String importLanguage = (String)importItem.get("Import Language");
      
      if(debugEnabled) {
        Debug.err.println("repositoryName=" + repositoryName +
            " mappingName=" + mappingName +
            " templateName=" + templateName +
            " importType=" + importType +
            " savedSetName=" + savedSetName +
            " directoryName=" + directoryName +
            " fileName=" + fileName + " importLanguage=" + importLanguage);
      }
      
      /*
       * We will record messages and warnings in a report which will be 
       * attached to the e-mail notification that will be sent if the
       * import fails.
       */
      String reportFileName = "Import_" + importJob + ".log";
      FileOutputStream reportFos = null;
      try {
        if(debugEnabled) {
         Debug.err.println("Creating report file: " + reportDirectoryName + "/" + reportFileName);
        }
        reportFos = new FileOutputStream(reportDirectoryName + "/" + reportFileName, true);
      }
      catch (FileNotFoundException e) {
        Debug.err.println("Unable to create a file output stream for: " + reportDirectoryName + "/" + reportFileName + ": " + e.getMessage());
      }
      
      /*
       *  Common routine for setting up correct writer
       */
      PrintWriter report = null;
      if(reportFos != null) {
        if(debugEnabled) {
          Debug.err.println("Creating reportWriter");
        }
        report = new PrintWriter(reportFos);
      }
      
      if(report == null) {
        report = new PrintWriter(System.out);
      }
      
      /*
       * Check for wild card.  If found, pick the first writable matching file.
       */
      HashMap update = new HashMap();
      // The report name is stored on the job and also put into the in-memory record, so later
      // substitutions and dependent options that read importItem see it.
      update.put("Job Log File", reportFileName);
      importItem.put("Job Log File", reportFileName);
      
      String managerLogin = (String)importItem.get("Manager Login");
      String runAsManagerLogin = (String) importItem.get("Run As Manager Login");
      boolean runAsManager = false;
      if(runAsManagerLogin != null && runAsManagerLogin.equals("Yes")) {
      	runAsManager = true;
      }
      report.println("Import: " + importName);
      report.println("Manager Login: " + managerLogin);
      report.println("Run as manager login: " + runAsManager);
      report.println("Import Directory: " + directoryName);
      report.println("Import File: " + fileName);
      report.println("Type: " + importType);
      // A '*' makes the name a pattern. Matches come from WildCardFilter, and candidates are tried
      // in the order chosen by 'Import File Sort'. Files that cannot be written are passed over.
      if(fileName.indexOf('*') >= 0) {
        File importDirectory = new File(directoryName);
        String[] fileNames = importDirectory.list(new WildCardFilter(fileName));
        boolean candidateFileFound = false;
        if(fileNames != null && fileNames.length > 0) {
          String importFileSort = (String)importItem.get("Import File Sort");
          report.println("Import File Sort: " + importFileSort);
          if(debugEnabled) {
            Debug.err.println("Import File Sort: " + importFileSort);
          }
          // Without a sort setting, names are tried in File.list order, which Java does not
          // guarantee to be any particular order.
          if(importFileSort == null || importFileSort.trim().length() == 0) {
	    int fileIndex = 0;
	    boolean findFile = true;
	    // The length check above guarantees at least one candidate, so index 0 is valid.
	    while(findFile) {
	      String candidateFileName = fileNames[fileIndex];
	      File candidateFile = new File(importDirectory, candidateFileName);
	      if(candidateFile.canWrite()) {
	        fileName = candidateFileName;
	        findFile = false;
	        candidateFileFound = true;
	      }
	      else {
	        fileIndex++;
	        if(fileIndex >= fileNames.length) {
	          findFile = false; // Hit the end of array
	        }
	      }
            }
          }
          else if(importFileSort.equals("Date Ascending") || importFileSort.equals("Date Descending")){
            boolean sortAscending = importFileSort.equals("Date Ascending");
            File[] files = new File[fileNames.length];
            for(int f = 0; f < fileNames.length; f++) {
              files[f] = new File(importDirectory, fileNames[f]);
            }
            // Sorts oldest first by last-modified time; 'Date Descending' walks the same array
            // from the end. Example: files modified at times 10, 20 and 30 are tried 10, 20, 30,
            // or 30, 20, 10 when descending.
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return (Long.valueOf(f1.lastModified())).compareTo(f2.lastModified());
                }});
            boolean findFile = true;
	    int fileIndex = 0;
	    if(!sortAscending) {
	      fileIndex = files.length-1;
	    }
            while(findFile) {
              String candidateFileName = files[fileIndex].getName();
              File candidateFile = new File(importDirectory, candidateFileName);
              if(candidateFile.canWrite()) {
                fileName = candidateFileName;
                findFile = false;
                candidateFileFound = true;
              }
              else if(sortAscending) {
                fileIndex++;
                if(fileIndex >= files.length) {
                  findFile = false; // Hit the end of array
                }
              }
              else { // Sort Descending
                fileIndex--;
                if(fileIndex < 0) {
                  findFile = false; // Hit the end of array
                }
              }
            }
          }
          else if(importFileSort.equals("File Ascending") || importFileSort.equals("File Descending")){
            TreeMap<String, String> sortMap = null;
            // A plain TreeMap keeps names in String.compareTo order, which is case-sensitive:
            // "Z.csv" sorts before "a.csv".
            if(importFileSort.equals("File Ascending")) {
              sortMap = new TreeMap<String, String>();
            }
            else {
              // Reversing the comparison gives 'File Descending', so "b.csv" is tried before
              // "a.csv".
              sortMap = new TreeMap<String, String>(new Comparator<String>() {
                public int compare(String o1, String o2) {
                  return o2.compareTo(o1); // Decending sort
                }
              });
            }
            for(int f = 0; f < fileNames.length; f++) {
              sortMap.put(fileNames[f], fileNames[f]);
            }
            boolean findFile = true;
            Iterator sortedFiles = sortMap.keySet().iterator();
            while(findFile && sortedFiles.hasNext()) {
              String candidateFileName = (String)sortedFiles.next();
              File candidateFile = new File(importDirectory, candidateFileName);
              if(candidateFile.canWrite()) {
                fileName = candidateFileName;
                findFile = false;
                candidateFileFound = true;
              }
            }
          }
          
          // If no match is writable, the name gets a "FILE_LOCKED_" prefix. The prefixed name is
          // then checked like any other, and if it does not exist the missing-file handling below
          // applies.
          if(!candidateFileFound) {
            fileName = "FILE_LOCKED_" + fileName;
          }
          report.println("Actual Import File: " + fileName);
          if(debugEnabled) {
            Debug.err.println("Actual Import File: " + fileName);
          }
          // The resolved name is saved on the job and in the in-memory record.
          update.put("Import File Name", fileName);
          importItem.put("Import File Name", fileName);
        }
        else {
          report.println("No file matched pattern");
          if(debugEnabled) {
            Debug.err.println("No file matched pattern");
          }
        }
      }
      // Runs even when no wildcard was used, because the map always holds 'Job Log File'.
      updateImportJob(importJob, update);
      BufferedReader br = null;
      File file = new File(directoryName, fileName);
      // A missing file ends the job with status 'Completed', not 'Error', and stores the message
      // as its error text. Failure mail and error-dependent options follow unless 'Ignore Missing
      // File' is "1".
      if(!file.exists() && !skipFileCheck) {
        String errorMessage = "Cannot find the file: " + directoryName + "/" + fileName;
        report.println(errorMessage);
        updateImportJobStatus(importJob, "0", "0", "0", "0", "0", null, "Completed", errorMessage);
        String emailSubject = "Failed import " + importName + " job: " + importJob + " file: " + fileName;
        String emailBody = "The import " + importName + ", job " + importJob + ", file " + fileName + " was not found. \n";
        ht.put("email.subject", emailSubject);
        ht.put("email.body", emailBody);
        ht.put("action", "error");
        String ignoreMissingFile = (String)importItem.get("Ignore Missing File");
        // With the flag set the run is quiet: no e-mail and no error-dependent options, though the
        // action is still "error".
        if(ignoreMissingFile != null && ignoreMissingFile.equals("1")) {
          sendEmail = "No";
        }
        else {
          importFailed = true;
          sendEmail = emailNotifyFailure;
        }
      }
      else {
        fileFound = true;
      }
      if(fileFound) {
        String moveFileOption = (String) importItem.get("Move Import File");
        boolean moveFile = true;
        // The file is moved unless 'Move Import File' is "No" or the file check is skipped. The
        // condition groups as (option is "No") or skipFileCheck.
        if(moveFileOption != null && moveFileOption.equals("No") || skipFileCheck) {
          moveFile = false;
        }
        if(moveFile) {
          if(debugEnabled) {
            Debug.err.println("Import is scheduled.");
          }
          // The split is at the last dot, so only the final extension is kept as the extension.
          int extIndex = fileName.lastIndexOf(".");
          String baseName = null;
          String extension = null;
          if(extIndex >= 0) {
            baseName = fileName.substring(0, extIndex);
            extension = fileName.substring(extIndex);
          }
          else {
            baseName = fileName;
            extension = "";
          }
          
          // Example: "orders.v2.csv" gives base "orders.v2" and extension ".csv", and becomes
          // "orders-v2-<timestamp>.csv" in import.baseDirectory. Inner dots become dashes so the
          // stamped name has a single extension.
          String scheduledFileName = baseName.replace('.', '-') + "-" + fileDateFormat.format(new Date()) + extension;
          String importDirectoryName = servicesProperties.getConfig("import.baseDirectory");
          File sourceFile = new File(directoryName, fileName);
          File destFile = new File(importDirectoryName, scheduledFileName);
          
          // A leftover file with the same stamped name is deleted first, because Files.move
          // without options fails when the target already exists.
          if(destFile.exists()) {
            Debug.err.println("Scheduled Import file: " + scheduledFileName + " already exists in: " + importDirectoryName);
            if (!destFile.delete()) {
            	Debug.err.println("Failed to delete " + destFile.getAbsolutePath());
            }
          }
          if(debugEnabled) {
            Debug.err.println("Attempting to move " + sourceFile.getAbsolutePath() + " --> " + destFile.getAbsolutePath());
          }
          try {
            // Directory and file name switch to the moved copy only when the move succeeds. After
            // a failed move, the import continues from the original location.
            Files.move(sourceFile.toPath(), destFile.toPath());
            directoryName = importDirectoryName;
            fileName = scheduledFileName;
            report.println("Import file moved and renamed to: " + destFile.getAbsolutePath());
            if(debugEnabled) {
              Debug.err.println("File moved successfully.");
            }
          } catch (IOException ex) {
            Debug.err.println("Failed to move file! " + ex.getMessage());
            report.println("Failed to move and rename file to: " + destFile.getAbsolutePath() + " -- " + ex.getMessage());
          }
        }
        String deleteSavedSet = (String)importItem.get("Delete Saved Set");
        // Check to see if saved set exists.
        if(debugEnabled) {
          Debug.err.println("Checking if saved set=" + savedSetName + " exists...");
        }
        SavedSet savedSet = null;
        if(repositoryName != null && savedSetName != null) {
          savedSet = epimHelper.getSavedSet(repositoryName, savedSetName);
        }
        if(debugEnabled) {
          Debug.err.println("deleteSavedSet=" + deleteSavedSet + " savedSet=" + savedSet + " repositoryName=" + repositoryName);
        }
        // An existing saved set is removed only when 'Delete Saved Set' is "Yes".
        if(savedSet != null) {
          // Delete the saved set since it will be re-created by the import.
          if(deleteSavedSet != null && deleteSavedSet.equals("Yes")) {
            epimHelper.deleteSavedSet(repositoryName, savedSetName);
          }
        }
        
        /*
         * Optionally pre-process the file with the configured preprocess class.
         */
        String preProcessFile = (String) importItem.get("Preprocess File");
        String preprocessArgumentKeys = (String)importItem.get("Preprocess Keys");
        String preprocessClass = (String)importItem.get("Preprocess Class");
        String preprocessValues = (String)importItem.get("Preprocess Values");
        String includeTimestamp = (String)importItem.get("Include Timestamp");
        
        // Runs when 'Preprocess File' is "1". ProcessFile writes a new file and returns its name,
        // which replaces fileName. A null return means failure and stops the import.
        if(preProcessFile != null && preProcessFile.equals("1")) {
        	HashMap inactiveRecords = new HashMap(); 
          String inactiveRecordsMode = (String) importItem.get("Inactive Records");
          // With 'Inactive Records' set to "Reactivate", the key strings of all inactive rows are
          // loaded and handed to the preprocessor; see getInactiveRecords.
          if(inactiveRecordsMode != null && inactiveRecordsMode.equals("Reactivate")) {
          	String inactiveViewName = (String)importItem.get("Inactive View");
          	inactiveRecords = getInactiveRecords(repositoryName, inactiveViewName); // Caution can be very slow and resource intensive
          }
          // Copying into a TreeMap puts the primary-key attributes in sorted name order.
          TreeMap primaryKey = new TreeMap();
          if(repositoryName != null && repositoryName.trim().length() > 0) {
            primaryKey.putAll(epimHelper.getPrimaryKeyForRepository(repositoryName));
          }

          
          // Arguments come from pairing 'Preprocess Keys' with 'Preprocess Values' through
          // ScheduledActivitiesHelper.getProperties. Each pair is listed in the report.
          HashMap args = ScheduledActivitiesHelper.getProperties(importItem, "Preprocess Keys", preprocessArgumentKeys, preprocessValues);
          StringBuffer msgs = new StringBuffer();
          ProcessFile processFile = ProcessFile.getInstance();
          if(debugEnabled) {
            Debug.err.println("Preprocess file.  Inactive Records = " + inactiveRecords + " primaryKey=" + primaryKey);
          }

          report.println("Preprocess file using class: " + preprocessClass + " and arguments: ");
          Iterator arg = args.keySet().iterator();
          while(arg.hasNext()) {
          	String key = (String)arg.next();
            String value = (String)args.get(key);
            report.println("\tArgument: " + key + " = " + value);
          }
          String newFileName = processFile.processFile(importJob, directoryName, fileName, 
             preprocessClass, args, inactiveRecords, primaryKey, msgs, report, includeTimestamp);
          report.println("\tProcessed File: " + newFileName);
          report.println("\tMessages: " + msgs);
          // A failure sets importFile to false, which skips both the sync-in and the direct
          // imports and attaches the report instead.
          if(newFileName == null) {
            action = "error";
            importFile = false;
            importFailed = true;
            importErrors.append("Failed to initiate ePIM import - preprocessing failed: " + msgs);
            Debug.err.println("Failed to initiate ePIM import - preprocessing failed: " + msgs);
          }
          else {
            fileName = newFileName;
          }
        }
          
          
        if(importFile) {
          if(debugEnabled){
            Debug.err.println("Attempting to load " + directoryName + "/" + fileName);
          }
          /*
           * Start the import of the records; the job status is checked later by waitForEpimImport.
           */
          
          Repository repository = null;
          if(repositoryName != null) {     
            repository = epimHelper.getRepository(repositoryName);
          }

          RepositoryViewMapping viewMapping = null;
          long viewMappingId = 0;

          ImportConfig importConfig = null; 
          PubContext pubContext = null;
          long importConfigId = 0;
          long pubContextId = 0;
          
          
          // Code Set, Custom and Cat Attr Assoc are handled inside this process, and every other
          // type is submitted as a sync-in job. 'Repository' needs a view mapping, 'ERP Template'
          // a PubContext, and any other type an ImportConfig named by 'Template Name'.
          if(!importType.equals("Code Set") && !importType.equals("Custom") && !importType.equals("Cat Attr Assoc")) {
           
        	  if(importType.equals("Repository")) {
	            viewMapping = epimHelper.getRepositoryViewMapping(repositoryName, mappingName, errors);
	            if(viewMapping == null) {
	              Debug.err.println("RepositoryViewMapping not obtained");
	              importErrors.append("RepositoryViewMapping not obtained");
	            }
	            else {
	              viewMappingId = viewMapping.getViewId();
	            }  
            }
            else if(importType.equals("ERP Template")) {

	            pubContext = epimHelper.getPubContext(templateName, errors, 26);
	            if(pubContext == null) {
	              Debug.err.println("Template not obtained: " + errors);
	              importErrors.append("Template not obtained: " + errors);
	              report.println("Template not obtained: " + errors);
	            }
	            else {
	              pubContextId = pubContext.getPubContextId();
	            }   
            }
            else {
	            importConfig = epimHelper.getImportConfig(templateName, errors);
	            if(importConfig == null) {
	              Debug.err.println("Template not obtained: " + errors);
	              importErrors.append("Template not obtained: " + errors);
	              report.println("Template not obtained: " + errors);
	            }
	            else {
	              importConfigId = importConfig.getImportConfigId();
	            }
            }
            
            // Only 'Template', 'Repository' and 'ERP Template' with a successful lookup go on. Any
            // other type falls to the 'must be defined' error, even when its ImportConfig lookup
            // worked.
            if((importType.equals("Template") && importConfig != null) || 
                    (importType.equals("Repository") && viewMapping != null) || 
                    importType.equals("ERP Template") && pubContext != null) {
              SyncInHelper syncInHelper = null;
              try {
                // The repository and view mapping id (0 unless the type is 'Repository') are fixed
                // at construction. File path, template ids, run-as user, options and language are
                // set afterwards.
                syncInHelper = new SyncInHelper(repository, viewMappingId, true, hasSavedSet, savedSetName, null);
                syncInHelper.setFilename(directoryName + "/" + fileName);
                if(importType.equals("Template")){
                  syncInHelper.setImportConfigId(importConfigId);
                }
                else if(importType.equals("ERP Template")){
                	syncInHelper.setExchangePubContextId(pubContextId);
                }
                if(runAsManager) {
                	syncInHelper.setUserToRunJobAs(managerLogin);
                }
                // Set up the optional SyncInHelper options.
                HashMap importOptions = new HashMap();
                String importOptionName = (String)importItem.get("Import Option Name");
                String importOptionValue = (String)importItem.get("Import Option Value");
                
                // Custom options are two comma lists paired by position, and if the counts differ
                // none of them is used. Example: names "a,b" with values "1,2" give a=1 and b=2,
                // while "a,b" with "1" gives nothing.
                if(importOptionName != null && importOptionName.trim().length() > 0 &&
                	importOptionValue != null && importOptionValue.trim().length() > 0) {
                  String[] importOptionNames = importOptionName.split(",");
                  String[] importOptionValues = importOptionValue.split(",");
                  if(importOptionNames != null && importOptionValues != null && importOptionNames.length == importOptionValues.length) {
                    for(int i = 0; i < importOptionNames.length; i++) {
                      importOptions.put(importOptionNames[i], importOptionValues[i]);
                    }
                  }
                }
                
                // Get the default options and over-ride with the custom.  Push to the sync-in helper
                CodeSetDetail[] defaultImportOptions = epimHelper.getCodeSetDetail("Default Import Options");
                // Defaults come from the 'Default Import Options' code set, using the code as
                // option name and the description as value. A custom option with the same name
                // replaces the default and is removed, so the loop below applies only custom
                // options that have no default. Public methods, inherited ones included, are
                // fetched once for all options.
                Method[] methods = SyncInHelper.class.getMethods();
                
                if(defaultImportOptions != null && defaultImportOptions.length > 0) { 
        	       for(int i = 0; i < defaultImportOptions.length; i++) {
        	         String optionName = defaultImportOptions[i].getCode();
        	         String optionValue = defaultImportOptions[i].getDescription();
        	         if(importOptions.containsKey(optionName)) { // Choose custom over default if both exist.
        	           optionValue = (String)importOptions.get(optionName);
        	           importOptions.remove(optionName);
        	         }
        	         setSyncInHelperOption(optionName, optionValue, methods, syncInHelper, importErrors);
        	       }
                }
                
                // Set up any non-default options.
                if(importOptions.size() > 0) {
                	Iterator keys = importOptions.keySet().iterator();
                	while(keys.hasNext()) {
                		String optionName = (String)keys.next();
                    String optionValue = (String)importOptions.get(optionName);
                		setSyncInHelperOption(optionName, optionValue, methods, syncInHelper, importErrors);
                	}
                }

                // A blank language explicitly sets null rather than skipping the setter.
                if(importLanguage != null && importLanguage.trim().length() > 0) {
                  syncInHelper.setLanguageExt(importLanguage);
                }
                else {
                  syncInHelper.setLanguageExt(null);
                }
              }
              catch(Exception e){
                // Any exception while building or configuring the helper is recorded here,
                // including a NumberFormatException from setSyncInHelperOption. If it came after
                // construction, syncInHelper is already set and the job is still submitted below.
                Debug.err.println("Failed to create SyncInHelper instance: " + e.getMessage());
                importErrors.append("Failed to create SyncInHelper instance: " + e.getMessage() + ";  ");
              }
              if(syncInHelper != null) {
                errors = new StringBuffer();
                if(debugEnabled) {
                  Debug.err.println("Initiating sync-in: XML=" + syncInHelper.toXml() + " String=" + syncInHelper.toString());
                }
                // syncIn returns the job id. A positive id gives action "import" so
                // waitForEpimImport can poll it; anything else is recorded as a failure with the
                // returned errors.
                jobId = epimHelper.syncIn(syncInHelper.toXml(), errors);
                if(debugEnabled) {
                  Debug.err.println("sync in jobId=" + jobId);
                }
                if(jobId > 0) {
                  action = "import";
                }
                else {
                  importFailed = true;
                  importErrors.append("Failed to initiate ePIM Import: " + errors + ";  ");
                }
              }
            }
            else {
              importFailed = true;
              action = "error";
              importErrors.append("Failed to initiate ePIM import - Template or Repository must be defined.");
            }
            // The report is closed here but not zipped. waitForEpimImport reopens it by
            // reportName, appends to it, compresses it and attaches it.
            report.close();
            
            if(reportFos != null) {
              try {
                reportFos.close();
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
            ht.put("reportName", reportFileName);
          }
          else {
            // The direct imports finish within this call, so success leads straight to the
            // success-dependent options and the success e-mail. The action is "valid" instead of
            // "import".
            boolean successfulImport = false;
            if(importType.equals("Code Set")) {
              // Code set and association files are always parsed with a comma delimiter.
              successfulImport = importCodeSet(importJob, importName, importItem, directoryName, 
          		   fileName, ",", report, ht, importErrors); // Default comma delim.
            }
            else if(importType.equals("Cat Attr Assoc")) {
              successfulImport = importCategoryAttributeAssociations(importJob, importName, importItem, directoryName, 
              		   fileName, ",", report, ht, importErrors); // Default comma delim.
            }
            else if(importType.equals("Custom")) {
            	// 'Custom' imports do no work here; the job is only marked 'Completed'.
            	updateImportJobStatus(importJob, null, null, null, null, null, null, "Completed", null);
            	successfulImport = true;
            }
            if(successfulImport) {
              action = "valid";
              StringBuffer msgs = new StringBuffer();
              // Dependent options run only after a successful import. If they fail, a failure
              // e-mail is prepared even though the data was imported.
              if(ScheduledActivitiesHelper.initiateSuccessDependentOptions(importItem, report, msgs)) {
                // Email notification to indicate success
                String emailSubject = (String)importItem.get("Email Subject");
                if(emailSubject != null) {
                  // A configured subject or body is re-read through parameter substitution instead
                  // of being used raw.
                  emailSubject = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Email Subject");
                }
                else {
                  emailSubject = "Successful import " + importName + " job: " + importJob + " file: " + fileName;
                }
                String emailBody = (String)importItem.get("Email Body");
                if(emailBody != null) {
                  emailBody = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Email Body");
                }
                else {
                  emailBody = "The import " + importName + ", job " + importJob + ", file " + fileName + " was processed successfully. ";
                }
                ht.put("email.subject", emailSubject);
                ht.put("email.body", emailBody);
                sendEmail = emailNotifySuccess;
              }
              else {
                importFailed = true;
                importErrors.append("Failed to process dependent operations: " + msgs);
                String emailSubject = "Failed import " + importName + " job: " + importJob + " file: " + fileName;
                String emailBody = "The import " + importName + ", job " + importJob + ", file " + fileName + " was not processed successfully. \n" + importErrors;
                ht.put("email.subject", emailSubject);
                ht.put("email.body", emailBody);
                sendEmail = emailNotifyFailure;
              }
            }
            else {
              importFailed = true;
            }
            report.close();
            if(reportFos != null) {
              try {
                reportFos.close();
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
            // compressFile may return a zip name. When it returns null, the plain log is attached.
            String zipFileName = emailUtil.compressFile(reportFileName, reportDirectoryName);
            if(zipFileName != null){
              reportFileName = zipFileName;
            }
          
            ht.put("attachFiles", reportDirectoryName + "/" + reportFileName);
            ht.put("hasFileAttached", "Yes");
          }
        }
        else {
          importFailed = true;
          report.close();
      
          if(reportFos != null) {
            try {
              reportFos.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          String zipFileName = emailUtil.compressFile(reportFileName, reportDirectoryName);
          if(zipFileName != null){
            reportFileName = zipFileName;
          }
          
          ht.put("attachFiles", reportDirectoryName + "/" + reportFileName);
          ht.put("hasFileAttached", "Yes");
        }
        ht.put("action", action);
        // Returned on every path that reaches here; it is "0" when no job was started.
        ht.put("jobId", new Long(jobId).toString());
        ht.put("errors", importErrors.toString());
        // Any path that left the action at "error" marks the job 'Error' with the collected
        // messages and prepares a failure e-mail. A sync-in that was not accepted ends up here,
        // and so does a failed direct import.
        if(action.equals("error")) {
          updateImportJobStatus(importJob, "0", "0", "0", "0", "0", null, "Error", importErrors.toString());
          String emailSubject = "Failed import " + importName + " job: " + importJob + " file: " + fileName + " repository: " + repositoryName;
          String emailBody = "The import " + importName + ", job " + importJob + ", file " + fileName + " was not processed successfully. \n" + importErrors;
          ht.put("email.subject", emailSubject);
          ht.put("email.body", emailBody);
          sendEmail = emailNotifyFailure;
        }
      }
      
      /*
       * Perform error dependent operations (if any)
       */
      if(importFailed) {
        // Error-dependent options run for every failure in this step except a missing file with
        // 'Ignore Missing File' set.
        StringBuffer msgs = new StringBuffer();
        if(!ScheduledActivitiesHelper.initiateErrorDependentOptions(importItem, report, msgs)) {
          importErrors.append("Failed to process error dependent operations: " + msgs);
        }
      }
    }
    else {
      // Without a job record nothing is processed, and the failure e-mail uses the names from the
      // work item.
      ht.put("action", "error");
      String emailSubject = "Failed import " + importName + " job: " + importJob + " file: " + fileName + " repository: " + repositoryName;
      String emailBody = "The import " + importName + ", job " + importJob + ", file " + fileName + " was not processed successfully. \nImport record not found.";
      ht.put("email.subject", emailSubject);
      ht.put("email.body", emailBody);
      sendEmail = emailNotifyFailure;
    }
    
    ht.put("sendEmail", sendEmail);
    return ht;
  }
  

  /**
   * Import a code set from a delimited file by way of the ImportCodeSet table,
   * then add new codes, update modified codes and, on full replacement, delete obsolete codes.
   */
  
  public boolean importCodeSet(String importJob, String importName, Hashtable importItem, String directoryName, String fileName,
    String delimiter, PrintWriter report, Hashtable ht, StringBuffer importErrors) {
    // Loads a delimited code set file into the ImportCodeSet table, then compares it with
    // B_CODE_SET_DETAIL. Missing codes are added parent first and changed ones updated. When 'Code
    // Set Full Replacement' is "1", codes absent from the file are deleted leaf first. Returns
    // false on any open, read, insert, query or delete failure; add and update failures only raise
    // the error count.
    boolean codeSetImported = true;
    
    if(debugEnabled) {
      Debug.err.println("importJob=" + importJob + " importName=" + importName + " importItem=" + importItem + 
     " directoryName=" + directoryName + " fileName=" + fileName + " delimiter=" + delimiter);
    }
    
    String codeSetName = (String)importItem.get("Code Set Name");
    String fullReplacement = (String)importItem.get("Code Set Full Replacement");
    // Counters read as done out of found; for example "3/5" means three of five new codes were
    // added.
    String codesAdded = "0/0";
    String codesModified = "0/0";
    String codesDeleted = "0/0";
    String codesProcessed = "0";
    String totalErrors = "0";
    
    report.println("Code Set: " + codeSetName);
    report.println("Full Replacement: " + fullReplacement);
    report.println("\n\n");
    
    CodeSet codeSet = epimHelper.getCodeSet(codeSetName);
    if(codeSet != null) {
      DBQuery dbQuery = dbQueryPool.getQuery();
      
      // Delete existing records
      dbQuery.setSql(String.format("DELETE FROM %s WHERE %s = %d", dbQuery.identifiers("ImportCodeSet"), 
      		dbQuery.identifiers("CODE_SET_ID"), codeSet.getCodeSetId()), true);
      // Rows left from an earlier import of the same code set are cleared first, so the
      // comparisons below see only this file.
      try {
        dbQuery.executeUpdate();
      }
      catch (SQLException e) {
        report.println("Failed to delete code set import records from temp table: " + e.getMessage() + ";\n");
        Debug.err.println("Failed to delete code set import records: " + e.getMessage());
        dbQuery.close();
      }
      int numberOfAdds = 0;
      int actualAdds = 0;
      int numberOfModifies = 0;
      int actualModifies = 0;
      int numberOfDeletes = 0;
      int actualDeletes = 0;
      int actualErrors = 0;
      long updateStatusTime = System.currentTimeMillis();
      
      int numProperties = 0;
      String columns[] = null;
      // Read and parse the file of code set changes
      File file = new File(directoryName, fileName);
      BufferedReader br = null;
      FileReader fr = null;
      try {
        fr = new FileReader(file);
      }
      catch (FileNotFoundException e) {
        report.println("Failed to open file: " + directoryName + "/" + fileName + ": " + e.getMessage() + "\n");
        Debug.err.println("Failed to open file: " + directoryName + "/" + fileName + ": " + e.getMessage());
        codeSetImported = false;
      }
      
      // Read and parse the file of code set changes
      if(fr != null) {
        br = new BufferedReader(fr);
        String line = null;
        int lineNumber = 1;
        boolean processFile = true;
        String value = null;
  
        try {
          // The first line is the header, and its length fixes numProperties for every row.
          // Example: header "Code,Desc,Parent,Nav,Seq,Color,Size" has seven fields, so
          // numProperties is 2 and rows fill key0/value0 and key1/value1.
          line  = br.readLine();
          // An empty file or blank first line inserts nothing. The comparisons then run against an
          // empty staging set, and under full replacement that selects every existing code for
          // deletion.
          if(line != null && line.trim().length() > 0) {
           columns = StringUtils.parseCsvString(line, delimiter); // Parse columns
           numProperties = columns.length - FIRST_PROPERTY_FIELD; // Calculate the number of code set properties.
           if(debugEnabled) {
             Debug.err.println("File has " + numProperties + " properties.");
           }
          
           while((line = br.readLine()) != null) {
            // codesProcessed counts data lines read, excluding the header.
            codesProcessed = "" + lineNumber;
            lineNumber++;
  
            final String values[] = StringUtils.parseCsvString(line, delimiter);
              if(values != null && values.length > 0) {
                dbQuery.clearParameters();
                StringBuilder sql = new StringBuilder();
                sql.append(String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s", 
                   dbQuery.identifiers("ImportCodeSet"), 
                   dbQuery.identifiers("CODE_SET_ID"), 
                   dbQuery.identifiers("CODE"), 
                   dbQuery.identifiers("DESCRIPTION"), 
                   dbQuery.identifiers("SEQUENCE_NUM"), 
                   dbQuery.identifiers("PARENT_CODE"),
                   dbQuery.identifiers("NAVIGATION_ELEMENT_IND")));
                // Add the code properties.
                for(int i = 0; i < numProperties; i++) {
                  sql.append(String.format(", key%d, value%d", i, i));
                }
              sql.append(") VALUES(");
              // The numeric code set id is appended directly. File values go in as bind parameters
              // in the order they are added, and a null field is written as a literal null without
              // adding a parameter.
              sql.append(codeSet.getCodeSetId() + ", ");
                // File fields map as: 0 code, 1 description, 4 sequence number, 2 parent code, 3
                // navigation indicator, matching the INSERT column order. A row with fewer fields
                // than the header requires throws ArrayIndexOutOfBoundsException, which ends the
                // read loop through the outer catch.
                value = values[0];
                if(value == null) {
                  value = "null";
                }
                else {
                  dbQuery.addParameter(value);
                  value = "?";
                }
                sql.append(value + ", ");
                value = values[1];
                if(value == null) {
                  value = "null";
                }
                else {
                  dbQuery.addParameter(value);
                  value = "?";
                }
                sql.append(value + ", ");
                value = values[4];
                if(value == null) {
                  value = "null";
                }
                else {
                  dbQuery.addParameter(value);
                  value = "?";
                }
                sql.append(value + ", ");
                value = values[2];
                if(value == null) {
                  value = "null";
                }
                else {
                  dbQuery.addParameter(value);
                  value = "?";
                }
                sql.append(value + ", ");
                value = values[3];
                if(value == null) {
                  value = "null";
                }
                else {
                  dbQuery.addParameter(value);
                  value = "?";
                }
                sql.append(value);
  
                // Add the properties.
                for(int i = 0; i < numProperties; i++) {
                  // Each property adds two values, the header name as key and the row value, so
                  // two non-null properties append ", ?, ?, ?, ?".
                  dbQuery.addParameter(columns[FIRST_PROPERTY_COLUMN + i]);
                  value = values[FIRST_PROPERTY_FIELD+i];
                  if(value == null) {
                    value = "null";
                  }
                  else {
                    dbQuery.addParameter(value);
                    value = "?";
                  }
                  sql.append(", ?, " + value);
                }
                sql.append(")");
                dbQuery.setSql(sql.toString());
                
                try {
                	int rowCount = dbQuery.executePreparedUpdate();
                  // Exactly one row must be inserted. Any other count marks the import failed, but
                  // reading continues with the next line.
                  if(rowCount != 1) {
                    report.println("Failed to insert 1 row (actual=" + rowCount + ")");
                    Debug.err.println("Failed to insert 1 row (actual=" + rowCount + ");  ");
                    codeSetImported = false;
                  }
                }
                catch (SQLException e) {
                  report.println("Failed to insert row using sql=" + sql + ": " + e.getMessage());
                  Debug.err.println("Failed to insert row using sql=" + sql + ": " + e.getMessage());
                  codeSetImported = false;
                  dbQuery.close();
                }
              }
              else {
              	report.println("Line=" + lineNumber + "empty");
                Debug.err.println("Line=" + lineNumber + "empty;  ");
                codeSetImported = false;
              }
              // Progress writes are throttled so a large file does not update the job on every
              // line, and the timer restarts after each write.
              if((System.currentTimeMillis()-updateStatusTime) > 300000) { // Every five minutes.
                updateImportJobStatus(importJob, codesProcessed, codesModified, codesAdded, codesDeleted, totalErrors, null, null, null);
                updateStatusTime = System.currentTimeMillis();
              }
            }
          }
        }
        catch (Exception e) {
          report.println("Failed to read line=" + lineNumber + ": " + e.getMessage());
          Debug.err.println("Failed to read line=" + lineNumber + ": " + e.getMessage());
          codeSetImported = false;
        }
        // Written once more after reading, whatever happened inside the loop.
        updateImportJobStatus(importJob, codesProcessed, codesModified, codesAdded, codesDeleted, totalErrors, null, null, null);

        if(fr != null) {
          try {
            fr.close();
          }
          catch (IOException e1) {
            e1.printStackTrace();
          }
        }
        if(br != null) {
          try {
            br.close();
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
  
      // New codes are staging rows whose code has no B_CODE_SET_DETAIL row in the same set. The
      // selected columns are 0 code, 1 description, 2 sequence, 3 parent and 4 navigation
      // indicator, followed by the key/value pairs. Property i is therefore read from columns 5+2i
      // and 6+2i.
      StringBuffer sql = new StringBuffer();
      // Identify new codes
      sql.append("select i.code, i.description, i.sequence_num, i.parent_code, i.navigation_element_ind");
      for(int i = 0; i < numProperties; i++) {
        sql.append(", i.key" + i + ", i.value" + i);
      }
      sql.append(" from  ImportCodeSet i");
      sql.append(" where (select COUNT(*) from B_CODE_SET_DETAIL cd");
      sql.append(" where cd.CODE_SET_ID = i.code_set_id");
      sql.append(" and cd.CODE = i.code) = 0");
      sql.append(" and i.code_set_id = " + codeSet.getCodeSetId());
  
      if(debugEnabled) {
        Debug.err.println("Identify new codes with sql=" + sql);
      }
      dbQuery.setSql(sql.toString());
      try {
        DBResultSet results = dbQuery.executeQuery();
        if(results != null) {
          // getRowCount gives the total before iteration, and this total becomes the denominator
          // of codesAdded.
          numberOfAdds = results.getRowCount();
          codesAdded = "0/" + numberOfAdds;
          report.println("Found " + results.getRowCount() + " new codes.");
          HashMap allCodes = new HashMap();
          while(results.next()) {
            String code = results.getString(0);
            String description = results.getString(1);
            String sequenceNum = results.getString(2);
            String parentCode = results.getString(3);
            // A blank parent code is treated as no parent.
            if(parentCode != null && parentCode.trim().length() == 0) {
              parentCode = null;
            }
            String isNavInd = results.getString(4);
            CodeSetDetail detail = new CodeSetDetail();
            detail.setCode(code);
            detail.setDescription(description);
            if(numProperties > 0) {
              KeyValuePair[] propertyArray = new KeyValuePair[numProperties];
              for(int i = 0; i < numProperties; i++) {
                propertyArray[i] = new KeyValuePair(results.getString(FIRST_PROPERTY_FIELD + (i*2)), results.getString(FIRST_PROPERTY_FIELD + (i*2) + 1));
              }
              detail.setPropertyArray(propertyArray);
            }
            // An unparseable navigation indicator or sequence number becomes 0 and is noted in the
            // report; the code is still added.
            long navElementInd = 0;
            try {
              navElementInd = Long.parseLong(isNavInd);
            }
            catch(Exception e) {
              Debug.err.println("Failed to parse isNavInd=" + isNavInd);
              report.println("Invalid Is Nav_Ind=" + isNavInd + " for code=" + code);
            }
            detail.setNavElementInd(navElementInd);
            detail.setParentCode(parentCode);
            long sequenceNbr = 0;
            try {
              sequenceNbr = Long.parseLong(sequenceNum);
            }
            catch(Exception e) {
              Debug.err.println("Failed to parse sequenceNum=" + sequenceNum);
              report.println("Invalid sequence=" + sequenceNum + " for code=" + code);
            }
            detail.setSequenceNum(sequenceNbr);
            // Codes are keyed by code, so if the query returns the same code twice only the last
            // row is kept.
            allCodes.put(code, detail);
          }
          
          // Add the new codes starting at the root.
          boolean processCodes = true;
          // Adds codes parent before child. Each pass takes one code whose parent is not itself
          // waiting in the map, adds it, removes it and starts over. Example: A (no parent), B
          // under A and C under B are added A, B, C in three passes. If codes remain but none
          // qualifies, they form a parent cycle; all of them are counted as errors and skipped.
          while(processCodes) {
            Iterator code = allCodes.keySet().iterator();
            boolean rootFound = false;
            while(code.hasNext()) {
              String candidateCode = (String)code.next();
              CodeSetDetail detail = (CodeSetDetail)allCodes.get(candidateCode);
              if(!allCodes.containsKey(detail.getParentCode())) { // Find the root
                report.print("\tNew code: " + detail.getCode() + " Description=" + detail.getDescription() + " Sequence_Num=" + detail.getSequenceNum() + 
                    " Parent Code=" + detail.getParentCode() + " Is Nav Ind=" + detail.getNavElementInd());
                if(epimHelper.addCodeSetDetail(codeSetName, detail)) {
                  report.println(" - added successfully");
                  actualAdds++;
                  codesAdded = actualAdds + "/" + numberOfAdds;
                }
                else {
                	report.println("- failed to add code");
                	actualErrors++;
                	totalErrors = "" + actualErrors;
                }
                allCodes.remove(candidateCode); // Process child nodes next
                rootFound = true;
                break;
              }
            }
            if((System.currentTimeMillis()-updateStatusTime) > 300000) { // Every five minutes.
              updateImportJobStatus(importJob, codesProcessed, codesModified, codesAdded, codesDeleted, totalErrors, null, null, null);
              updateStatusTime = System.currentTimeMillis();
            }
            if(allCodes.size() == 0) {
              processCodes = false;
            }
            else if(!rootFound) {
              report.println("Unable to add codes with circular parent references: " + allCodes.keySet());
              actualErrors += allCodes.size();
              totalErrors = "" + actualErrors;
              processCodes = false;
            }
          }
        }
      }
      catch (SQLException e) {
        // This failure is added to importErrors, which ends up in the job's 'Import Errors',
        // instead of only being written to the report.
        importErrors.append("Failed to identify new codes using sql=" + sql + ": " + e.getMessage() + ";  ");
        Debug.err.println("Failed to identify new codes using sql=" + sql + ": " + e.getMessage());
        codeSetImported = false;
        dbQuery.close();
      }
      updateImportJobStatus(importJob, codesProcessed, codesModified, codesAdded, codesDeleted, totalErrors, null, null, null);
      
      // Create Taxonomy view
      if(numProperties > 0) {
        // ExistingTaxonomy flattens each code's stored property values into one column per header
        // property, so modified properties can be compared column by column. It is rebuilt on
        // every import because its columns follow the current header. Two forms of the drop are
        // given, one guarded by a sys.views lookup and one using drop view if exists, and DBQuery
        // picks which runs.
        dbQuery.setSql("if exists ( select * from sys.views where name='ExistingTaxonomy') drop view ExistingTaxonomy", "drop view if exists " + dbQuery.identifiers("ExistingTaxonomy"));
        try {
          dbQuery.executeUpdate();
        }
        catch (SQLException e) {
          report.println("Failed to drop view using sql=" + dbQuery.getSql() + ": " + e.getMessage() + "\n");
          Debug.err.println("Failed to drop view using sql=" + dbQuery.getSql() + ": " + e.getMessage());
          dbQuery.close();  
        }
  
        sql = new StringBuffer();
        sql.append("create view " + dbQuery.identifiers("ExistingTaxonomy") + " as");
        sql.append(" select cd.CODE");
        for(int i = 0; i < numProperties; i++ ) {
          // Property i becomes column pv<i>.Property_Value, named after header field 5+i, with its
          // own pair of outer joins to B_PROPERTY and B_PROPERTY_VALUE.
          sql.append(String.format(", pv%d.Property_Value as %s", i, dbQuery.identifiers(columns[FIRST_PROPERTY_COLUMN + i])));
        }
        sql.append(" from B_CODE_SET_DETAIL cd");
        sql.append(" join B_CODE_SET cs on cs.CODE_SET_ID = cd.CODE_SET_ID");
        for(int i = 0; i < numProperties; i++ ) {
          sql.append(String.format(" left outer join B_PROPERTY prop%d on cd.CODE_SET_DETAIL_ID = prop%d.OBJECT_ID", i, i));
          sql.append(String.format(" left outer join B_PROPERTY_VALUE pv%d on cd.CODE_SET_DETAIL_ID = pv%d.OBJECT_ID and prop%d.PROPERTY_ID = pv%d.PROPERTY_ID", i, i, i, i));
        }
        // Single quotes are doubled so names containing quotes stay inside the SQL string literal.
        sql.append(" where cs.NAME = '" + String.valueOf(codeSetName).replace("'", "''") + "'");
        for(int i = 0; i < numProperties; i++ ) {
          // Each prop<i> join is narrowed to the property named by header field 5+i on code set
          // detail objects.
          sql.append(String.format(" and prop%d.PROPERTY_NAME = '%s'", i, columns[FIRST_PROPERTY_COLUMN + i].replace("'", "''")));
          sql.append(String.format(" and prop%d.OBJECT_TYPE = 'BcodeSetDetail'", i));
        }
  
        dbQuery.setSql(sql.toString());
        try {
          dbQuery.executeUpdate();
        }
        catch (SQLException e) {
          report.println("Failed to create view using sql=" + sql + ": " + e.getMessage() + "\n");
          Debug.err.println("Failed to create view using sql=" + sql + ": " + e.getMessage());
          dbQuery.close();  
        }
      }

      // Update codes that have been modified.
      sql = new StringBuffer();
      // Modified codes are staging rows that match an existing code but differ in description,
      // parent, sequence or any property. Property checks test inequality plus each one-sided
      // null, because <> is not true when either side is null.
      sql.append("select i.code, i.description, i.sequence_num, i.parent_code, i.navigation_element_ind");
      for(int i = 0; i < numProperties; i++) {
        sql.append(", i.key" + i + ", i.value" + i);
      }
      sql.append(" from  ImportCodeSet i");
      sql.append(" join B_CODE_SET_DETAIL cd");
      sql.append(" on cd.CODE_SET_ID = i.code_set_id");
      sql.append(" and cd.CODE = i.code");
      
      if(numProperties > 0) {
        // A left join keeps codes that are missing from the view; their property columns are then
        // null.
        sql.append(" left outer join " + dbQuery.identifiers("ExistingTaxonomy") + " e on i.code = e.code");
      }
      sql.append(" where (cd.DESCRIPTION <> i.description");
      sql.append(" or cd.PARENT_CODE <> i.parent_code");
      sql.append(" or cd.SEQUENCE_NUM <> i.sequence_num");
      for(int i = 0; i < numProperties; i++) { // Check for property differences in code values
        sql.append(String.format(" or e.%s <> i.value%d", dbQuery.identifiers(columns[FIRST_PROPERTY_COLUMN + i]), i));
        sql.append(String.format(" or (e.%s is not null and i.value%d is null)", dbQuery.identifiers(columns[FIRST_PROPERTY_COLUMN + i]), i));
        sql.append(String.format(" or (e.%s is null and i.value%d is not null)", dbQuery.identifiers(columns[FIRST_PROPERTY_COLUMN + i]), i));
      }
      sql.append(") and i.code_set_id = " + codeSet.getCodeSetId());
      if(debugEnabled) {
        Debug.err.println("Identify modified codes with sql=" + sql);
      }

      dbQuery.setSql(sql.toString());
      try {
        DBResultSet results = dbQuery.executeQuery();
        if(results != null) {
          numberOfModifies = results.getRowCount();
          codesModified = "0/" + numberOfModifies;
          report.println("Found " + results.getRowCount() + " modified codes.");
          while(results.next()) {
            String code = results.getString(0);
            String description = results.getString(1);
            String sequenceNum = results.getString(2);
            String parentCode = results.getString(3);
            if(parentCode != null && parentCode.trim().length() == 0) {
              parentCode = null;
            }
            String isNavInd = results.getString(4);
            if(debugEnabled) {
              Debug.err.println("Modified code: " + code + " Description=" + description + " Sequence_Num=" + sequenceNum + 
                 " Parent Code=" + parentCode + " Is Nav Ind=" + isNavInd);
            }
            // The stored detail is fetched and only the compared fields are overwritten, so its
            // other fields keep their fetched values.
            CodeSetDetail detail = epimHelper.getCodeSetDetailForCode(codeSetName, code);
            if(detail != null) {
              detail.setDescription(description);
              long navElementInd = 0;
              try {
                navElementInd = Long.parseLong(isNavInd);
              }
              catch(Exception e) {
                Debug.err.println("Failed to parse isNavInd=" + isNavInd);
                report.println("Failed to parse isNavInd=" + isNavInd + " for code=" + code);
              }
              detail.setNavElementInd(navElementInd);
              detail.setParentCode(parentCode);
              long sequenceNbr = 0;
              try {
                sequenceNbr = Long.parseLong(sequenceNum);
              }
              catch(Exception e) {
                Debug.err.println("Failed to parse sequenceNum=" + sequenceNum);
                report.println("Failed to parse sequence=" + sequenceNum + " for code=" + code);
              }
              detail.setSequenceNum(sequenceNbr);
              if(numProperties > 0) {
                KeyValuePair[] propertyArray = new KeyValuePair[numProperties];
                for(int i = 0; i < numProperties; i++) {
                  propertyArray[i] = new KeyValuePair(results.getString(FIRST_PROPERTY_FIELD + (i*2)), results.getString(FIRST_PROPERTY_FIELD+ (i*2) + 1));
                }
                detail.setPropertyArray(propertyArray);
              }
              report.print("\tUpdate code: " + detail.getCode() + " Description=" + detail.getDescription() + " Sequence_Num=" + detail.getSequenceNum() + 
                  " Parent Code=" + detail.getParentCode() + " Is Nav Ind=" + detail.getNavElementInd());
              if(epimHelper.updateCodeSetDetail(codeSetName, detail)) {
                report.println("- updated successfully");
                actualModifies++;
                codesModified = actualModifies + "/" + numberOfModifies;
              }
              else {
                report.println(" - failed to update code");
              	actualErrors++;
              	totalErrors = "" + actualErrors;
              }
            }
            else {
              // A code that matched in SQL but cannot be fetched is reported, but it is not
              // counted as an error.
              Debug.err.println("Failed to retrieve existing code: " + code); 
              report.println("Failed to retrieve existing code: " + code);
            }
            if((System.currentTimeMillis()-updateStatusTime) > 300000) { // Every five minutes.
              updateImportJobStatus(importJob, codesProcessed, codesModified, codesAdded, codesDeleted, totalErrors, null, null, null);
              updateStatusTime = System.currentTimeMillis();
            }
          }
        }
      }
      catch (SQLException e) {
        report.println("Failed to identify modified codes using sql=" + sql + ": " + e.getMessage() + "\n");
        Debug.err.println("Failed to identify modified codes using sql=" + sql + ": " + e.getMessage());
        codeSetImported = false;
        dbQuery.close();
      }
      
      updateImportJobStatus(importJob, codesProcessed, codesModified, codesAdded, codesDeleted, totalErrors, null, null, null);
  
      // Determine if any obsolete codes need to be deleted as a result of a full replacement
      if(fullReplacement != null && fullReplacement.equals("1")) {
        // Deletion happens only when 'Code Set Full Replacement' is "1"; otherwise codes absent
        // from the file are kept.
        sql = new StringBuffer();
        // Counts all obsolete codes first, to use as the denominator of codesDeleted. The query
        // below returns only those that are currently leaves.
        sql.append("select count(cd.CODE)");
        sql.append(" from  B_CODE_SET_DETAIL cd");
        sql.append(" where (select COUNT(*) from ImportCodeSet i");
        sql.append(" where cd.CODE_SET_ID = i.code_set_id");
        sql.append(" and cd.CODE = i.code) = 0");
        sql.append(" and cd.CODE_SET_ID = " + codeSet.getCodeSetId());
  
        dbQuery.setSql(sql.toString());
        try {
          DBResultSet results = dbQuery.executeQuery();
          if(results != null) {
            if(results.next()) {
              try {
                numberOfDeletes = Integer.parseInt(results.getString(0));
                report.println("Found " + numberOfDeletes + " codes to be deleted.");
              }
              catch(Exception e) {
                Debug.err.println("Failed to parse count: " + results.getString(0));
              }
            }
          }
        }
        catch (SQLException e) {
          report.println("Failed to count obsolete codes using sql=" + sql + ": " + e.getMessage() + "\n");
          Debug.err.println("Failed to count obsolete codes using sql=" + sql + ": " + e.getMessage());
          dbQuery.close();
        }
        
        if(debugEnabled) {
          Debug.err.println("Codes to be deleted: " + numberOfDeletes);
        }

        // The cd2 subquery counts codes that name cd as parent, so a code is selected only when
        // nothing in its set points to it. An obsolete code whose child stays in the file is
        // therefore never selected.
        sql = new StringBuffer();
        sql.append("select cd.CODE");
        sql.append(" from  B_CODE_SET_DETAIL cd");
        sql.append(" where (select COUNT(*) from ImportCodeSet i");
        sql.append(" where cd.CODE_SET_ID = i.code_set_id");
        sql.append(" and cd.CODE = i.code) = 0");
        sql.append(" and (select count(*) from B_CODE_SET_DETAIL cd2");
        sql.append(" where cd2.CODE_SET_ID = cd.CODE_SET_ID");
        sql.append(" and cd2.PARENT_CODE = cd.CODE) = 0");
        sql.append(" and cd.CODE_SET_ID = " + codeSet.getCodeSetId());
  
        dbQuery.setSql(sql.toString());
        if(debugEnabled) {
          Debug.err.println("Find obsolete codes SQL=" + sql);
        }

        boolean deleteRecords = true;
        codesDeleted = "0/" + numberOfDeletes;
        int passNumber = 0;
        // Example: obsolete P with obsolete child Q deletes Q in pass one and P in pass two, and
        // stops after an empty third pass. A code whose delete keeps failing is returned again on
        // each pass, but the loop still ends once a pass deletes nothing.
        while(deleteRecords){
          int deleteCount = 0;
          if(debugEnabled) {
            Debug.err.println("Pass: " + passNumber++);
          }
          try {
            DBResultSet results = dbQuery.executeQuery();
            if(results != null) {
              if(debugEnabled) {
                Debug.err.println("Found " + results.getRowCount() + " obsolete codes.");
              }
              while(results.next()) {
                String code = results.getString(0);
                if(debugEnabled) {
                  Debug.err.println("Obsolete code: " + code);
                }
                report.print("\tDelete code: " + code);
                if(epimHelper.deleteCodeSetDetail(codeSetName, code)) {
                  report.println(" - deleted successfully");
                  actualDeletes++;
                  deleteCount++;
                  codesDeleted = actualDeletes + "/" + numberOfDeletes;
                }
                else {
                  report.println(" - failed to delete code");
                  codeSetImported = false;
                  actualErrors++;
                  totalErrors = "" + actualErrors;
                }
                if((System.currentTimeMillis()-updateStatusTime) > 300000) { // Every five minutes.
                  updateImportJobStatus(importJob, codesProcessed, codesModified, codesAdded, codesDeleted, totalErrors, null, null, null);
                  updateStatusTime = System.currentTimeMillis();
                }
              }
            }
          }
          catch (SQLException e) {
            report.println("Failed to identify obsolete codes using sql=" + sql + ": " + e.getMessage() + "\n");
            Debug.err.println("Failed to identify obsolete codes using sql=" + sql + ": " + e.getMessage());
            codeSetImported = false;
            dbQuery.close();
          }
          /*
           * Only leaf codes are selected, so deleting them can expose new obsolete leaves.
           * Repeat until a pass deletes nothing.
           */
          if(deleteCount == 0) {
            deleteRecords = false;
          }
        }
      }
      updateImportJobStatus(importJob, codesProcessed, codesModified, codesAdded, codesDeleted, totalErrors, null, null, null);
      // The query goes back to the pool only on this branch; the not-found branch never borrowed
      // one.
      dbQueryPool.freeQuery(dbQuery);
    }
    else {
      Debug.err.println("Code set " + codeSetName + " not found.");
      importErrors.append("Code set " + codeSetName + " not found;  ");
      report.println("Code set " + codeSetName + " not found;  ");
      codeSetImported = false;
    }
    // Only a successful run writes 'Completed'. After a failure, initiateEpimImport marks the job
    // 'Error'.
    if(codeSetImported) {
    	updateImportJobStatus(importJob, codesProcessed, codesModified, codesAdded, codesDeleted, totalErrors, null, "Completed", importErrors.toString());
    }
    return codeSetImported;
  }
  
  
  /*
   * Helper to set sync in options.
   */
  public void setSyncInHelperOption(String optionName, String optionValue, Method[]methods, 
  	  SyncInHelper syncInHelper , StringBuffer importErrors) {
    // Applies one option by reflection. The first public method whose name equals "set" +
    // optionName, ignoring case, is called with the value converted to its first parameter type.
    // Example: option "Foo" matches setFoo or SETFOO. Supported types are boolean (true only for
    // "TRUE" in any case), int, long and String. A non-numeric value for an int or long setter
    // throws NumberFormatException to the caller.
    String methodName = "set" + optionName;
    boolean methodFound = false;
    for(int m = 0; m < methods.length; m++) {
      if(methods[m].getName().equalsIgnoreCase(methodName)) {
        Class[] parameterTypes = methods[m].getParameterTypes();
        // Only the first parameter is filled. A matching method with no parameters ends the search
        // unused and is then reported as not found.
        if(parameterTypes != null && parameterTypes.length > 0) {
        	Object[] args = new Object[1];
	        String className = parameterTypes[0].getName();
          // Handle valid SyncInHelper argument types
          if(className.equals("boolean")) {
            args[0] = new Boolean(optionValue.equalsIgnoreCase("TRUE")); 
            methodFound = true;
          }
          else if(className.equals("int")) {
            args[0] = new Integer(optionValue);
            methodFound = true;
          }
          else if(className.equals("long")) {
            args[0] = new Long(optionValue);
            methodFound = true;
          }
          else if(className.equals("java.lang.String")) {
            args[0] = optionValue;
            methodFound = true;
          }
          else {
            // An unsupported type is reported twice: here, and below as an invalid option, because
            // methodFound stays false.
            Debug.err.println("Argument of type " + className + " for Option " + optionName + " not supported.");
            importErrors.append("Argument of type " + className + " for Option " + optionName + " not supported.");
          } 
          if(methodFound) {
            try {
							methods[m].invoke(syncInHelper, args);
						} 
            catch (IllegalArgumentException e) {
							importErrors.append("SyncInHelper option: " + optionName + " argument: " + args[0] + " is invalid;  ");
						} 
            catch (IllegalAccessException e) {
            	importErrors.append("SyncInHelper option: " + optionName + " access is illegal;  ");
						} 
            catch (InvocationTargetException e) {
            	importErrors.append("SyncInHelper option: " + optionName + " target is invalid;  ");
						}
          }
        }
        // The search stops at the first name match even when that method could not be used, so
        // later overloads are never tried.
        break;
      }
    }
    if(!methodFound) {
      Debug.err.println("SyncInHelper." + methodName + " not found");
      importErrors.append("Default option " + optionName + " not valid;  ");
    }
  }
  

  public Hashtable waitForEpimImport(NameSpace nameSpace) {
  	// Polls the sync-in job from initiateEpimImport every ten seconds until it completes, fails or
  	// is aborted, or until the timeout passes, writing progress counts to the job record. It then
  	// attaches the log and report, runs success or error dependent options, and prepares the
  	// e-mail. A completed 'Template' replacement import also gets counts read from the sync
  	// tables.
  	epimHelper = EpimHelper.getInstance();
    Hashtable ht = new Hashtable();
    properties = retrieveWorkItemProperties(nameSpace);
    directoryName = (String)properties.get("directoryName");
    String reportDirectoryName = servicesProperties.getConfig("import.baseDirectory");
    // reportName comes from initiateEpimImport, and the file is reopened for append in
    // import.baseDirectory.
    String reportFileName = (String)properties.get("reportName");
    
    /*
     * It is expected that the report file from the preceding step already exists;
     * it is opened for append.
     */
    FileOutputStream reportFos = null;
    try {
      if(debugEnabled) {
       Debug.err.println("Appending to report file: " + directoryName + "/" + reportFileName);
      }
      reportFos = new FileOutputStream(reportDirectoryName + "/" + reportFileName, true);
    }
    catch (FileNotFoundException e) {
      Debug.err.println("Unable to create a file output stream for: " + directoryName + "/" + reportFileName + ": " + e.getMessage());
    }
    
    /*
     *  Common routine for setting up correct writer
     */
    PrintWriter report = null;
    if(reportFos != null) {
      if(debugEnabled) {
        Debug.err.println("Creating reportWriter");
      }
      report = new PrintWriter(reportFos);
    }
    
    if(report == null) {
      report = new PrintWriter(System.out);
    }
    
    String importName = (String) properties.get("Import Name");
    String importJob = (String) properties.get("Import Job");
    
    String[] projectionList = epimHelper.allAttributesForRepository("Scheduled Import Jobs");
    Hashtable importItem = epimHelper.getItemByKey("Scheduled Import Jobs", "Import Job", importJob, projectionList);
    // A missing record becomes an empty table, so the lookups below return null and fall back to
    // their defaults.
    if(importItem == null) {
    	importItem = new Hashtable();
    }
    
    fileName = (String)properties.get("fileName");
    StringBuffer importMsgs  = new StringBuffer();
    // Messages from the previous step's 'errors' entry start the message list.
    String oldMsgs = (String)properties.get("errors");
    if(oldMsgs != null && oldMsgs.trim().length() > 0) {
      importMsgs.append(oldMsgs);
    }
    String jobIdStr = (String)properties.get("jobId");
    
    String repositoryName = (String)importItem.get("Repository Name");
    
    String completionStats = null;
    String importType = (String)importItem.get("Import Type");
    String repositoryTimeoutStr = null;
    String timeoutAttribute = "Repository Timeout (Minutes)";
    String attachFiles = "";
    // 'Template' imports read 'Template Timeout (Minutes)', and every other type reads 'Repository
    // Timeout (Minutes)'. A missing value means 60 minutes.
    if(importType != null && importType.equals("Template")) {
      timeoutAttribute = "Template Timeout (Minutes)";
    }
    if(timeoutAttribute != null) {
      repositoryTimeoutStr = (String)importItem.get(timeoutAttribute);
    }
    else {
      timeoutAttribute = "timeout attribute uknown";
    }
    if(repositoryTimeoutStr == null) {
      repositoryTimeoutStr = "60"; // Give up after an hour
    }
    
    long jobId = 0;
    try{
      // A missing or unparseable jobId stays 0. Waiting is then skipped and the job is marked
      // 'Error' with "Epim Import Job not found".
      jobId = Long.parseLong(jobIdStr);
    }
    catch(Exception e) {
      Debug.err.println("Failed to parse jobId=" + jobIdStr);
    }
    
    if(debugEnabled){
    	Debug.err.println("timeoutAttribute=" + timeoutAttribute + " repositoryTimeoutStr=" + repositoryTimeoutStr + " importItem=" + importItem);
    }
    
    String emailNotifySuccess = (String)importItem.get("Email Notify Success");
    if(emailNotifySuccess == null) {
      emailNotifySuccess = "Yes";
    }
    
    String emailNotifyFailure = (String)importItem.get("Email Notify Failure");
    if(emailNotifyFailure == null) {
      emailNotifyFailure = "Yes";
    }
    
    String sendEmail = "No";
    String emailSubject = null;
    String emailBody = null;
    String logNotes = "";

    boolean importFailed = false;
    if(jobId > 0) {
      long elapsed = System.currentTimeMillis();
      // Converts minutes to milliseconds: "15" gives 15 * 60 * 1000 = 900000 ms, and the default
      // "60" gives 3600000. If the value cannot be parsed, the 30-minute default here applies.
      long timeoutMillis = 30 * 60 * 1000; //  Default 30 minutes
      try {
        timeoutMillis = Long.parseLong(repositoryTimeoutStr) * 60 * 1000; 
      }
      catch(Exception e) {
        Debug.err.println("Fialed to parse " + timeoutAttribute + "=" + repositoryTimeoutStr);
      }
      report.println("Import Job initiated (Job ID=" + jobId + ") - waiting for completion.");
      if(debugEnabled) {
        Debug.err.println( " Job initiated - waiting for completion");
      }
      HashMap jobResults = new HashMap();
      StringBuffer errors = new StringBuffer();
      boolean waitForJob = true;
      boolean syncInCompleted = false;
      String logFileName  = null;
      String notes = null;
      
      long updateStatusTime = System.currentTimeMillis();
      while(waitForJob) {
        // Each poll returns a status map, and missing counters read as "0". While the job is still
        // reading input, the processed count shows "Reading" plus the total item count.
        jobResults = epimHelper.getJobStatus(jobId, errors);
        String jobStatus = (String)jobResults.get(EpimHelper.JOB_STATUS);
        if(jobStatus == null) {
          jobStatus = "";
        }
        if(debugEnabled) {
          Debug.err.println("jobResults=" + jobResults);
        }
        String recordsProcessed = (String)jobResults.get(EpimHelper.JOB_PROCESSING_COUNT);
        if(recordsProcessed == null) {
          recordsProcessed = "0";
        }
        
        if(jobStatus.equals(EpimHelper.SYNC_IN_JOB_READ_REMOTE_DATA)){
          String totalItems = (String)jobResults.get(EpimHelper.JOB_TOTAL_ITEMS);
          if(totalItems != null && totalItems.length() > 0) {
            recordsProcessed = "Reading " + totalItems;
          }
        }

        logFileName  = (String)jobResults.get(EpimHelper.JOB_LOG_FILE);
        String recordsCreated = (String)jobResults.get(EpimHelper.SYNC_IN_NUM_INSERTS);
        if(recordsCreated == null) {
          recordsCreated = "0";
        }
        String recordsUpdated = (String)jobResults.get(EpimHelper.SYNC_IN_NUM_UPDATES);
        if(recordsUpdated == null) {
          recordsUpdated = "0";
        }
        String recordsWithErrors = (String)jobResults.get(EpimHelper.SYNC_IN_NUM_ERRORS);
        if(recordsWithErrors == null) {
          recordsWithErrors = "0";
        }
        // Update the status after two minutes.
        if((System.currentTimeMillis() - updateStatusTime) > 120000) {
          // Counters are written at most every two minutes while waiting, and once more when the
          // loop ends.
          updateImportJobStatus(importJob, recordsProcessed, recordsUpdated, recordsCreated, "0", recordsWithErrors, null, null, null, logFileName);
          updateStatusTime = System.currentTimeMillis();
        }
        // A completed status ends the wait as success and an error status as failure. An aborted
        // or abort-attempt status ends it without success. Any other status keeps waiting unless
        // the timeout has passed.
        if(jobStatus.equals(EpimHelper.SYNC_IN_JOB_COMPLETED)) {
          syncInCompleted = true;
          waitForJob = false;
          importMsgs.append("Import completed successfully.");
          report.println("Import completed successfully.");
          if(debugEnabled) { // Don't pollute STDERR
            Debug.err.println("Import Processing - Records processed: " + recordsProcessed + ";  Records updated: " + recordsUpdated + ";  Records created: " + recordsCreated + ";  Records with errors: " + recordsWithErrors);
          }
          completionStats = "Import Processing - Records processed: " + recordsProcessed + ";  Records updated: " + recordsUpdated + ";  Records created: " + recordsCreated + ";  Records with errors: " + recordsWithErrors;
          if(debugEnabled) {
            Debug.err.println("completionStats=" + completionStats);
          }
        }
        else if(jobStatus.equals(EpimHelper.SYNC_IN_JOB_ERROR)) {
          importMsgs.append("Import failed with an error.  Please check the ePIM Log Files");
          report.println("Import failed with an error.  Please check the ePIM Log Files");
          syncInCompleted = false;
          waitForJob = false;
          importFailed = true;
        }
        else if(!jobStatus.equals(EpimHelper.SYNC_IN_JOB_ABORTED) && !jobStatus.equals(EpimHelper.SYNC_IN_JOB_ABORT_ATTEMPT)){
          // Elapsed time is measured from when polling began in this step.
          if((System.currentTimeMillis() - elapsed) > timeoutMillis) {
            importMsgs.append("Import did not complete in " + repositoryTimeoutStr + " minutes.");
            report.println("Import did not complete in " + repositoryTimeoutStr + " minutes.");
            syncInCompleted = false;
            waitForJob = false;
            importFailed = true;
          }
          try {
            Thread.sleep(10000); // Check every ten seconds for status.
          }catch(Throwable e) {
              
          }
        }
        else {
          // An abort is not flagged as importFailed here, but because syncInCompleted stays false,
          // the branch after the loop sets it.
          importMsgs.append("Imported aborted by a user.");
          report.println("Imported aborted by a user.");
          syncInCompleted = false;
          waitForJob = false;
        }
        if(!waitForJob) { // Update the status when job has completed.
          updateImportJobStatus(importJob, recordsProcessed, recordsUpdated, recordsCreated, "0", recordsWithErrors, null, null, null, logFileName);
        }
      }
      String replacementStats = null;
      // The log is zipped when possible and attached only if its size is within email.maxFileSize,
      // default 500000 bytes. Example: a 600000-byte log is not attached, and the e-mail says it
      // must be read on the server.
      if(logFileName != null) {
        String logFileDirectory = servicesProperties.getConfig("import.logDirectory");
        String zipFileName = emailUtil.compressFile(logFileName, logFileDirectory);
        if(zipFileName != null){
          logFileName = zipFileName;
        }
        File logFile = new File(logFileDirectory + "/" + logFileName);
        String maxAttachmentSizeStr = servicesProperties.getConfig("email.maxFileSize", "500000");
        long maxAttachmentSize = 500000;
				try {
	        maxAttachmentSize = Long.parseLong(maxAttachmentSizeStr);
        } catch (Exception e) {
        	Debug.err.println("Failed to parse email.maxFileSize=" + maxAttachmentSizeStr);
        }
        if(logFile.length() > maxAttachmentSize) {
        	logNotes = "Import lot file exceeds email maximum of " + maxAttachmentSize + " bytes.  It must be accessed on the server.";
        }
        else {
          attachFiles += logFileDirectory + "/" + logFileName + "\n";
          logNotes = "Log file is attached.";
        }
      }
      else {
      	logNotes = "No log file was generated for the import.";
      }
      
      if(syncInCompleted) {
      	/*
      	 * For replacement template imports, count the added, updated and deleted records.
      	 */
      	 
      	if(importType != null && importType.equals("Template")) {
           // For 'Template' imports whose ImportConfig has getContentsReplacementInd() equal to 1,
           // three counts are read for that configuration id. Rows in EPIM_SYNC_NEW_DATA_<id> with
           // SRC1 = 11 are reported as added and those with SRC1 = 2 as updated. All rows in
           // EPIM_SYNC_OLD_DATA_<id> are reported as deleted.
           String templateName = (String)importItem.get("Template Name");
           System.out.println("templateName=" + templateName);
           long importConfigId = 0;
           ImportConfig importConfig = epimHelper.getImportConfig(templateName, errors);
           System.out.println("importConfig=" + importConfig);
           
           if(importConfig != null) {     
           	importConfigId = importConfig.getImportConfigId();
           	System.out.println("importConfigId=" + importConfigId);
            if(importConfig.getContentsReplacementInd().longValue() == 1) { // Replacement import.
              DBQuery dbQuery = dbQueryPool.getQuery();
              DBResultSet results = null;
              String numberOfAdds = "";
              String numberOfUpdates = "";
              String numberOfDeletes = "";
              dbQuery.setSql("SELECT COUNT(*) from EPIM_SYNC_NEW_DATA_" + importConfigId + " WHERE SRC1 = 11");
              System.out.println("Get New records sql=" + dbQuery.getSql());
              try {
            	  results = dbQuery.executeQuery();
                  if (results != null) {
                	  if (results.next()) {
                		  numberOfAdds = results.getString(0);
                	  }
                  }
                } 
              catch (SQLException e1) {
  			        e1.printStackTrace();
  			        dbQuery.close();
  		        }
             dbQuery.setSql("SELECT COUNT(*) from EPIM_SYNC_NEW_DATA_" + importConfigId + " WHERE SRC1 = 2");
             System.out.println("Get updated records sql=" + dbQuery.getSql());
             try {
            	 results = dbQuery.executeQuery();
            	 if (results != null) {
            		 if (results.next()) {
            			 numberOfUpdates = results.getString(0);
            		 }
            	 }
              } 
             catch (SQLException e1) {
            	 e1.printStackTrace();
            	 dbQuery.close();
             }
             dbQuery.setSql("SELECT COUNT(*) from EPIM_SYNC_OLD_DATA_" + importConfigId);
             System.out.println("Get Deleted records sql=" + dbQuery.getSql());
             try {
            	 results = dbQuery.executeQuery();
            	 if (results != null) {
            		 if (results.next()) {
            			 numberOfDeletes = results.getString(0);
            		 }
            	 }
             } 
             catch (SQLException e1) {
            	 e1.printStackTrace();
            	 dbQuery.close();
             }
             dbQueryPool.freeQuery(dbQuery);
             replacementStats = "Replacement Processing - Records added: " + numberOfAdds + ";  Records updated: " + numberOfUpdates + ";  Records deleted: " + numberOfDeletes;
             System.out.println("replacementStats=" + replacementStats);
            }
           }
      	} 
        
        /*
         * Delete (hard delete) or reactivate inactive records...
         */
      	String inactiveRecords = (String)importItem.get("Inactive Records");
      	// "Delete" hard-deletes inactive records, and the production name is formed by replacing
      	// everything from "Staging" onward. Example: "Items Staging" gives "Items Production". A
      	// name where "Staging" is absent or at position 0 gives null, and then only staging rows
      	// are removed.
      	if(inactiveRecords != null && inactiveRecords.equals("Delete")) {
      		int typeIndex = repositoryName.indexOf("Staging"); // Derive the production repository name from the staging name
      		String productionRepositoryName = null;
          if(typeIndex > 0) {
            productionRepositoryName = repositoryName.substring(0, typeIndex) + "Production";
          }
          deleteInactiveRecords(repositoryName, productionRepositoryName);
      	}
      	else if(inactiveRecords != null && inactiveRecords.equals("Reactivate")) {
      		// "Reactivate" starts the bulk status update in reactivateInactiveRecords.
      		reactivateInactiveRecords(repositoryName);
      	}
        
        StringBuffer msgs = new StringBuffer();
        // Failed dependent options turn a completed import into status 'Error' and a failure
        // e-mail.
        if(!ScheduledActivitiesHelper.initiateSuccessDependentOptions(importItem, report, msgs)) {
       		importMsgs.append("Failed to process dependent operations: " + msgs);
       		syncInCompleted = false;
        }
        // continue on to send success email.
      }
      else { // Import failed.
      	importFailed = true;
      	// continue on to send email failure.
      }
      /*
       *  Attach the report file
       */
      report.close();
      if(reportFos != null) {
        try {
          reportFos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      String zipFileName = emailUtil.compressFile(reportFileName, reportDirectoryName);
      if(zipFileName != null){
        reportFileName = zipFileName;
      }

      // attachFiles is a newline-separated list holding the log, when attached, followed by the
      // report.
      attachFiles += reportDirectoryName + "/" + reportFileName + "\n";
      ht.put("attachFiles", attachFiles);
      ht.put("hasFileAttached", "Yes");
      
      if(syncInCompleted){
        // Only status and messages are written here; the counters were stored when the loop ended.
        updateImportJobStatus(importJob, null, null, null, null, null, null, "Completed", importMsgs.toString());
        // Email notification to indicate success
        emailSubject = (String)importItem.get("Email Subject");
        if(emailSubject != null) {
          emailSubject = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Email Subject");
        }
        else {
          emailSubject = "Successful Import " + importName + " job: " + importJob + " file: " + fileName + " repository: " + repositoryName;
        }
        emailBody = (String)importItem.get("Email Body");
        if(emailBody != null) {
          emailBody = ScheduledActivitiesHelper.getPropertyWithSubstitution(importItem, "Email Body");
        }
        else {
          emailBody = "The import " + importName + ", job " + importJob + ", file " + fileName + " was processed successfully. ";
        }
        
        // The success body is built in order: configured or default text, messages, replacement
        // counts, processing counts, then the log note.
        if(importMsgs.length() > 0) {
          emailBody += "\n\nMessages: " + importMsgs;
        }
        
        if(replacementStats != null) {
          emailBody += "\n\n" + replacementStats + "\n";
        }
        
        if(completionStats != null) {
          emailBody = emailBody +  "\n\n" + completionStats + "\n";
        }
        if(logNotes.length() > 0) {
          emailBody = emailBody + "\n\n" + logNotes + "\n";
        }
        
        sendEmail = emailNotifySuccess;
      }
      else {
        updateImportJobStatus(importJob, null, null, null, null, null, null, "Error", importMsgs.toString());
        emailSubject = "Failed import " + importName + " job: " + importJob + " file: " + fileName + " repository: " + repositoryName;
        emailBody = "The import " + importName + ", job " + importJob + ", file " + fileName + " was not processed successfully. \n" + importMsgs + "\n\n" + notes;
        if(logNotes.length() > 0) {
          emailBody = emailBody + "\n\n" + logNotes + "\n";
        }
        sendEmail = emailNotifyFailure;
      }
      
      /*
       * Perform error dependent operations (if any)
       */
      if(importFailed) {
      	// Error-dependent options run after errors, timeouts and aborts. They do not run when only
      	// the success-dependent options failed, because importFailed stays false in that case.
      	StringBuffer msgs = new StringBuffer();
      	if(!ScheduledActivitiesHelper.initiateErrorDependentOptions(importItem, report, msgs)) {
         		importMsgs.append("Failed to process error dependent operations: " + msgs);
         		syncInCompleted = false;
      	}
      }
    }
    else {
      // No job id means nothing ran: the status becomes 'Error', failure text is prepared, and
      // sendEmail stays "No".
      updateImportJobStatus(importJob, null, null, null, null, null, null, "Error", "Epim Import Job not found");
      emailSubject = "Failed import " + importName + " job: " + importJob + " file: " + fileName + " repository: " + repositoryName;
      emailBody = "The import " + importName + ", job " + importJob + ", file " + fileName + " was not processed successfully. \n Epim Import job was not found.";
    }
    
    if(emailSubject != null) {
    	ht.put("email.subject", emailSubject);
    }
    if(emailBody != null) {
    	ht.put("email.body", emailBody);
    }
    
    ht.put("sendEmail", sendEmail);
    
    return ht;
  }
  
  /*
   * Helper to update schedule fields when the import is scheduled.
   */
  public void updateScheduleFields(String importName, Hashtable importItem) {
    // Updates the trigger on a schedule record after a job has been copied from it. 'Import Now'
    // set to "Yes" is simply turned off and the schedule is left as it was. A scheduled import
    // records its last run and gets its next time, and any other record also just clears 'Import
    // Now'. It reads the properties and epimHelper fields, so a step that sets both must run
    // first.
    HashMap update = new HashMap();
    String importNow = (String)importItem.get("Import Now");
    String scheduled =  (String)importItem.get("Scheduled Import");
    if(importNow != null && importNow.equals("Yes")) {
      update.put("Import Now", "No");
    }
    else if(scheduled != null && scheduled.equals("Yes")) {
      // The last-run time comes from the work item, not from the record. Each stored time is tried
      // against timestampFormat3, timestampFormat and timestampFormat2 in turn. If all fail, the
      // last run counts as now.
      String importDateStr = (String)properties.get("Last Import Datetime");
      Date importDate = new Date();
      try {
        importDate = timestampFormat3.parse(importDateStr);
      }
      catch(Exception e) {
        try {
          importDate = timestampFormat.parse(importDateStr);
        }
        catch(Exception e2) {
          try {
            importDate = timestampFormat2.parse(importDateStr);
          }
          catch(Exception e3) {
            Debug.err.println("Failed to parse importDateStr=" + importDateStr);
          }
        }
      }
      // The raw string is stored even when it could not be parsed.
      update.put("Last Scheduled Import Datetime", importDateStr);
      
      String nextImportDatetimeStr = (String)importItem.get("Next Import Datetime");
      Date nextImportDatetime = null;
      try {
        nextImportDatetime = timestampFormat3.parse(nextImportDatetimeStr);
      }
      catch(Exception e) {
        try {
          nextImportDatetime = timestampFormat.parse(nextImportDatetimeStr);
        }
        catch(Exception e2) {
          try {
            nextImportDatetime = timestampFormat2.parse(nextImportDatetimeStr);
          }
          catch(Exception e3) {
            Debug.err.println("Failed to parse next export date time=" + nextImportDatetimeStr);
            // If the stored next time cannot be parsed, scheduling continues from the last-run
            // time.
            nextImportDatetime = importDate; 
          }
        }
      }
      
      // The active window defaults to the whole day, 00:00:00 to 23:59:59, with both restrictions
      // off.
      String activeTimesOnly =  (String)importItem.get("Active Times Only");
      if(activeTimesOnly == null || activeTimesOnly.trim().length() == 0) {
        activeTimesOnly = "No";
      }
      
      String activeDaysOnly =  (String)importItem.get("Active Days Only");
      if(activeDaysOnly == null || activeDaysOnly.trim().length() == 0) {
        activeDaysOnly = "No";
      }
      
      String activeStartTime =  (String)importItem.get("Active Start Time");
      if(activeStartTime == null || activeStartTime.trim().length() == 0) {
        activeStartTime = "00:00:00";
      }
      
      String activeEndTime =  (String)importItem.get("Active End Time");
      if(activeEndTime == null || activeEndTime.trim().length() == 0) {
        activeEndTime = "23:59:59";
      }
      
      // ScheduledActivitiesHelper computes the next run from the previous next time, the record
      // and the window settings. It also receives the update map and the attribute names 'Next
      // Import Datetime' and 'Scheduled Import'.
      nextImportDatetime = ScheduledActivitiesHelper.nextScheduledDatetime(nextImportDatetime, importItem, "Next Import Datetime", "Scheduled Import", update,
        activeTimesOnly, activeDaysOnly, activeStartTime, activeEndTime);
    }
    else {
      update.put("Import Now", "No");
    }
    StringBuffer errors = new StringBuffer();
    if(debugEnabled) {
      Debug.err.println("Updating import " + importName + " with: " + update);
    }
    // The schedule record is located by 'Import Name' rather than by item id.
    if(!epimHelper.updateItemByKey("Scheduled Imports", "Import Name", importName, update, false, false, errors)) {
      Debug.err.println("Failed to update import record: " + errors);
    }
  }
  
  
  /*
   * Helper method for moving a file: copy it to the new location and delete the original.
   */
  private boolean moveFile(File fromFile, File toFile) {
    // Moves a file by copying it in 1024-byte chunks and then deleting the source. A failed delete
    // is only logged and still counts as moved, which leaves both copies on disk.
    boolean fileMoved = false;
    try{
      FileInputStream fis = new FileInputStream(fromFile);
      FileOutputStream fos = new FileOutputStream(toFile);
      byte[] buffer = new byte[1024];
      int numBytes = 0;
      while((numBytes = fis.read(buffer)) > 0) {
        fos.write(buffer, 0, numBytes);
      }
      fis.close();
      fos.close();
      if (!fromFile.delete()) {
    	  Debug.err.println("Failed to delete file: " + fromFile.getAbsolutePath());
      }
      fileMoved = true;
    }
    catch (Exception e) {
      Debug.err.println("Failed to move file: " + fromFile.getAbsolutePath() + " to: " + toFile.getAbsolutePath() + ": " + e.getMessage());
    }
    return fileMoved;
  }
  
  /*
   * Reactivate previously inactive records
   */
  protected void reactivateInactiveRecords(String repositoryName) {
  	// Starts a bulk update on every record whose 'Reactivated' flag is 1, setting Status to
  	// "Reactivated" and clearing the flag, so handled records are not matched again. The update
  	// runs as a separate job, and a positive id only means it was started.
  	HashMap item = new HashMap();
  	item.put("Status", "Reactivated");
  	item.put("Reactivated", "0"); // Remove the flag
  	SearchCondition[] searchConditions = new SearchCondition[1];
  	searchConditions[0] = new SearchCondition("Reactivated", "=", "1", "BOOLEAN", new Boolean(false));
  	long jobId = epimHelper.updateItems(repositoryName, item, searchConditions, false);
  	if(jobId > 0) {
  	  if(debugEnabled) {
  	    Debug.err.println("Initiated reactivation of records");
  	  }
  	}
  	else {
  		Debug.err.println("Failed to initiate reactivation of records.");
  	}
  }
  
  /*
   * Hard-delete records that are inactive in staging, together with the matching
   * production records, in batches.
   */
  protected void deleteInactiveRecords(String stagingRepositoryName, String productionRepositoryName) {
    // Hard-deletes staging records whose Status is 'Inactive', together with their production
    // counterparts matched on equal primary-key columns. Each table is cleared in statements
    // limited to BATCH_SIZE rows and repeated by executeDeletionQuery. Production goes first
    // because its statements join through the staging B_MASTER_REPOSITORY_ITEM rows. History is
    // deleted before items because the history subselect reads the item rows.
    Repository stagingRepository = epimHelper.getRepository(stagingRepositoryName);
    Repository productionRepository = null;
    if(productionRepositoryName != null) {
      productionRepository = epimHelper.getRepository(productionRepositoryName);
    }
    HashMap primaryKey = epimHelper.getPrimaryKeyForRepository(stagingRepositoryName);
    DBQuery dbQuery = dbQueryPool.getQuery();
    StringBuffer sql = new StringBuffer();
    Attribute attribute = epimHelper.getAttribute(stagingRepositoryName, "Status");
    if(debugEnabled) {
      Debug.err.println("Delete inactive records for " + stagingRepositoryName + "/" + productionRepositoryName);
    }
    if(productionRepositoryName != null) {
    	/*
         * Delete the production B_REPOSITORY_ITEM_HISTORY records
         */
        sql.append("delete from B_REPOSITORY_ITEM_HISTORY where REPOSITORY_ITEM_HISTORY_ID in (");
        // topClause is placed both after select (true) and at the end of the subselect (false),
        // limiting each subselect to BATCH_SIZE rows.
        sql.append(" select " + dbQuery.topClause(BATCH_SIZE, true) + " rh.REPOSITORY_ITEM_HISTORY_ID " +
                   "from B_REPOSITORY_ITEM_HISTORY rh");
        sql.append(" where rh.ITEM_ID in (select mp.item_id from B_MASTER_REPOSITORY_ITEM mp");
      	sql.append(" join b_master_repository_item ms on");
      	// Primary-key columns are compared in pairs. Example: with two key attributes the join
      	// reads "mp.PK_COL_1 = ms.PK_COL_1 and mp.PK_COL_2 = ms.PK_COL_2".
      	for(int i = 0; i < primaryKey.size(); i++) {
          sql.append(" mp.PK_COL_" + (i+1) + " = ms.PK_COL_" + (i+1));
          if(i+1 < primaryKey.size()) {
            sql.append(" and");  
          }
        }
        sql.append(" join " + dbQuery.identifiers(epimHelper.getViewNameForRepository(stagingRepositoryName)) + " s");
        sql.append(" on s." +  dbQuery.identifiers("InternalRecordId") + " = ms.ITEM_ID");
        sql.append(" join B_MASTER_REPOSITORY mrp on mrp.MASTER_REPOSITORY_ID = mp.REPOSITORY_ID");
        sql.append(" join B_MASTER_REPOSITORY mrs on mrs.MASTER_REPOSITORY_ID = ms.REPOSITORY_ID");
        sql.append(" where s." +  dbQuery.identifiers(epimHelper.viewNameForAttribute(stagingRepositoryName, "Status")) + " = 'Inactive'");
        sql.append(" and mrp.NAME = '" + productionRepositoryName + "'");
        sql.append(" and mrs.NAME = '" + stagingRepositoryName + "')");
        sql.append(dbQuery.topClause(BATCH_SIZE, false) + ")");
        dbQuery.setSql(sql.toString());
        if(debugEnabled) {
          Debug.err.println("Clear Production History SQL=" + sql);
        }
        executeDeletionQuery(dbQuery);
    }
      
    // Production item and snapshot rows are removed only when the production repository is found,
    // while the history step above needs only its name.
    if(productionRepository != null) {
        // Delete the master repository item records from production
        sql = new StringBuffer();
        sql.append("delete from B_MASTER_REPOSITORY_ITEM");
        sql.append(" where ITEM_ID in (select " + dbQuery.topClause(BATCH_SIZE, true) + " mp.item_id from B_MASTER_REPOSITORY_ITEM mp");
        sql.append(" join b_master_repository_item ms");
        for(int i = 0; i < primaryKey.size(); i++) {
          if(i == 0) {
            sql.append(" on");
          }
          else {
            sql.append(" and");  
          }
          sql.append(" mp.PK_COL_" + (i+1) + " = ms.PK_COL_" + (i+1));
        }
        sql.append(" join " + dbQuery.identifiers(epimHelper.getViewNameForRepository(stagingRepositoryName)) 
  	  	            + " s on s." +  dbQuery.identifiers("InternalRecordId") + " = ms.ITEM_ID");
        sql.append(" join B_MASTER_REPOSITORY mrp on mrp.MASTER_REPOSITORY_ID = mp.REPOSITORY_ID");
        sql.append(" join B_MASTER_REPOSITORY mrs on mrs.MASTER_REPOSITORY_ID = ms.REPOSITORY_ID");
        sql.append(" where s." + dbQuery.identifiers(epimHelper.viewNameForAttribute(stagingRepositoryName, "Status")) + "= 'Inactive'");
        sql.append(" and mrp.NAME = '" + productionRepositoryName + "'");
        sql.append(" and mrs.NAME = '" + stagingRepositoryName + "'");
        sql.append(dbQuery.topClause(BATCH_SIZE, false) + ")");
        dbQuery.setSql(sql.toString());
        if(debugEnabled) {
          Debug.err.println("Clear Production Repository SQL=" + sql);
        }
        executeDeletionQuery(dbQuery);
        
        // Production snapshot table
        sql = new StringBuffer();
        // Snapshot tables are named B_SNAPSHOT_<repository id>. The filter uses the system name of
        // the staging repository's Status attribute for both snapshot tables.
        sql.append("delete from B_SNAPSHOT_" + productionRepository.getRepositoryId());
        sql.append(" where item_id in (select " + dbQuery.topClause(BATCH_SIZE, true) + " item_id from B_SNAPSHOT_" + productionRepository.getRepositoryId()
        + " where " + attribute.getSystemName() + " = 'Inactive' ");
        sql.append(dbQuery.topClause(BATCH_SIZE, false) + ")");
        dbQuery.setSql(sql.toString());
        if(debugEnabled) {
          Debug.err.println("Clear Production Item Snapshot SQL=" + sql);
        }
        executeDeletionQuery(dbQuery);
    }
    
    /*
     * Delete the staging records, starting with the B_REPOSITORY_ITEM_HISTORY records
     */
    sql = new StringBuffer();
    // Staging rows are cleared in the same history, item, snapshot order whether or not a
    // production repository exists.
    sql.append("delete from B_REPOSITORY_ITEM_HISTORY");
    sql.append(" where REPOSITORY_ITEM_HISTORY_ID in (select " + dbQuery.topClause(BATCH_SIZE, true) + " rh.REPOSITORY_ITEM_HISTORY_ID");
    sql.append(" from B_REPOSITORY_ITEM_HISTORY rh");
    sql.append(" where rh.ITEM_ID in (select " +  dbQuery.identifiers("InternalRecordId") + " from " + dbQuery.identifiers(epimHelper.getViewNameForRepository(stagingRepositoryName)) + " s");
    sql.append(" where s." +  dbQuery.identifiers(epimHelper.viewNameForAttribute(stagingRepositoryName, "Status")) + " = 'Inactive') ");
    sql.append(dbQuery.topClause(BATCH_SIZE, false) + ")");
    dbQuery.setSql(sql.toString());
    if(debugEnabled) {
      Debug.err.println("Clear Staging Item History SQL=" + sql);
    }
    executeDeletionQuery(dbQuery);
    
    // Delete the staging master repository records
    sql = new StringBuffer();
    sql.append("delete from B_MASTER_REPOSITORY_ITEM");
    sql.append(" where\tITEM_ID in (select " + dbQuery.topClause(BATCH_SIZE, true) + " " + dbQuery.identifiers("InternalRecordId") + " from ");
    sql.append(dbQuery.identifiers(epimHelper.getViewNameForRepository(stagingRepositoryName)) + " s");
    sql.append(" where s." + dbQuery.identifiers(epimHelper.viewNameForAttribute(stagingRepositoryName, "Status")) + " = 'Inactive' ");
    sql.append(dbQuery.topClause(BATCH_SIZE, false) + ")");
    dbQuery.setSql(sql.toString());
    if(debugEnabled) {
      Debug.err.println("Clear Staging Item Repository SQL=" + sql);
    }
    executeDeletionQuery(dbQuery);
    
    // Staging snapshot table
    sql = new StringBuffer();
    sql.append("delete from B_SNAPSHOT_" + stagingRepository.getRepositoryId());
    sql.append(" where item_id in (select " + dbQuery.topClause(BATCH_SIZE, true) + " item_id from B_SNAPSHOT_" + stagingRepository.getRepositoryId()
    		+ " where " + attribute.getSystemName() + " = 'Inactive' ");
    sql.append(dbQuery.topClause(BATCH_SIZE, false) + ")");
    dbQuery.setSql(sql.toString());
    if(debugEnabled) {
      Debug.err.println("Clear Staging Item Snapshot SQL=" + sql);
    }
    executeDeletionQuery(dbQuery);
    dbQueryPool.freeQuery(dbQuery);
  }
  
  protected void executeDeletionQuery(DBQuery dbQuery) {
    // Runs the current statement again until one run deletes fewer than BATCH_SIZE rows. Example:
    // 120000 matching rows are removed as 50000, 50000 and 20000; exactly 100000 take a third run
    // that deletes 0. An SQLException stops the loop and closes the query.
    boolean executeQuery = true;
    while(executeQuery) {
      try {
        if(debugEnabled) {
          Debug.err.println("Execute Batch");
        }
        int numRows = dbQuery.executeUpdate();
        if(numRows < BATCH_SIZE) {
          executeQuery = false; // Last batch deleted.
        }
      }
      catch (SQLException e) {
        Debug.err.println("Failed to delete Production History: " + e.getMessage());
        executeQuery = false;
        dbQuery.close();
      }
    }
  }
  
  protected HashMap getInactiveRecords(String stagingRepositoryName, String inactiveViewName) {
  	// Collects one key string per inactive record, listing each primary-key column as name=value;
  	// in order. Example: keys Region and Sku give "Region=EU;Sku=100;". Map values are all "Y" and
  	// act only as presence markers. A blank view name falls back to the repository's own view.
  	HashMap inactiveRecords = new HashMap();
    Repository stagingRepository = epimHelper.getRepository(stagingRepositoryName);
    TreeMap primaryKey = new TreeMap();
    primaryKey.putAll(epimHelper.getPrimaryKeyForRepository(stagingRepositoryName));
    DBQuery dbQuery = dbQueryPool.getQuery();
    
    StringBuffer sql = new StringBuffer();
    if(debugEnabled) {
      Debug.err.println("Retrieve inactive records for " + stagingRepositoryName);
    }
    sql.append("select");
    // The TreeMap puts key columns in sorted attribute-name order, so strings for the same record
    // always list fields in the same order.
    Iterator keys = primaryKey.keySet().iterator();
    boolean notFirst = false;
    String viewName = inactiveViewName;
    if(viewName == null || viewName.trim().length() == 0) {
      viewName = epimHelper.getViewNameForRepository(stagingRepositoryName);
    }
    while(keys.hasNext()) {
      String attributeName = (String)keys.next();
      if(notFirst) {
         sql.append(",");  
      }

      sql.append(" s." + dbQuery.identifiers(epimHelper.viewNameForAttribute(viewName, attributeName)));
      sql.append(" AS " + dbQuery.identifiers(attributeName));
      notFirst = true;
    }
    sql.append(" from B_MASTER_REPOSITORY_ITEM msr " + dbQuery.withNoLock());
    sql.append(" join " + dbQuery.identifiers(viewName) + " s " + dbQuery.withNoLock());
    sql.append(" on s." +  dbQuery.identifiers("InternalRecordId") + " = msr.ITEM_ID");
    sql.append(" where s.Status = 'Inactive'");
    dbQuery.setSql(sql.toString());
    if(debugEnabled) {
      Debug.err.println("Get inactive records SQL=" + sql);
    }
    try {
      
      DBResultSet dbResults = dbQuery.executeQuery();
      if(dbResults != null) {
        int index = 0;
        while(dbResults.next()) {
          StringBuffer item = new StringBuffer();
          for(int r = 0; r < dbResults.getColumnCount(); r++) {
            item.append(dbResults.getColumnName(r) + "=" + dbResults.getString(r) + ";");
          }
          inactiveRecords.put(item.toString(), "Y");
        }
      }
    }
    catch (Exception e) {
      // Any exception ends reading, and the map is returned with whatever rows were read before
      // it.
      Debug.err.println("Failed to process inactive item query");
      dbQuery.close();
    }
    dbQueryPool.freeQuery(dbQuery);
    return inactiveRecords;
  }
  
  public String createProcessingJob(String importName, String fileName, String managerLogin, 
  	String importType, String importPriority, HashMap additionalAttributes, StringBuffer errors) {
  	// Creates a job record directly with Import Status 'Initializing' and returns its 'Import Job'
  	// number, read back by the new internal id. Entries in additionalAttributes are applied last,
  	// so they can override the fixed fields. Returns null if creation or the read-back fails, and
  	// errors receives the reason.
  	String jobNumber = null;
  	DBQuery dbQuery = dbQueryPool.getQuery();
    EpimHelper epimHelper = EpimHelper.getInstance();
    HashMap update = new HashMap();
    update.put("Import Name", importName);
    update.put("Import File Name", fileName);
    update.put("Manager Login", managerLogin);
    update.put("Import Type", importType);
    update.put("Import Priority", importPriority);
    update.put("Import Status", "Initializing");
    if(additionalAttributes != null) {
      update.putAll(additionalAttributes);
    }
    long id = epimHelper.createItem("Scheduled Import Jobs", update, errors);
    if(id > 0) {
      /*
       * Obtain the scheduled import job number and return it.
       */
      StringBuffer sql = new StringBuffer();
      sql.append(String.format("SELECT %s FROM %s %s WHERE %s = %d", attributeName(dbQuery,"Scheduled Import Jobs", "Import Job"), 
      		dbQuery.identifiers("Scheduled Import Jobs"), dbQuery.withNoLock(), dbQuery.identifiers("InternalRecordId"), id));
      try {
        dbQuery.setSql(sql.toString());
        DBResultSet results = dbQuery.executeQuery();
        if(results != null) {
          if(results.next()) {
            jobNumber = results.getString(0);
          }
        }
      }
      catch (Exception e) {
        Debug.err.println("Failed to retrieve new import job query: " + sql + ": " + e.getMessage());
        errors.append("Failed to retrieve new import job query: " + sql + ": " + e.getMessage());
        dbQuery.close();
      }
    }
    dbQueryPool.freeQuery(dbQuery);
    return jobNumber;
  }
  
  /**
   * Import category attribute associations from a delimited file by way of the
   * ImportCategoryAttributeAssociation table and the CategoryAttrAssocProcessImport procedure.
   */
  
  public boolean importCategoryAttributeAssociations(String importJob, String importName, Hashtable importItem, String directoryName, String fileName,
    String delimiter, PrintWriter report, Hashtable ht, StringBuffer importErrors) {
    // Loads a comma file of category attribute association changes into the
    // ImportCategoryAttributeAssociation table for the association named by 'Category Attribute
    // Association Name'. It then runs the CategoryAttrAssocProcessImport routine, which returns
    // added, deleted and error counts. Rows the routine marked with an IMPORT_RESULT are listed in
    // the report. The job ends as 'Completed' or 'Error'.
    boolean categoryAttrAssocImported = true;
    
    if(debugEnabled) {
      Debug.err.println("importJob=" + importJob + " importName=" + importName + " importItem=" + importItem + 
     " directoryName=" + directoryName + " fileName=" + fileName + " delimiter=" + delimiter);
    }
    
    String schedImpCatAttrAssocName = (String)importItem.get("Category Attribute Association Name");
    String associationsAdded = "0/0";
    String associationsModified = "0/0";
    String associationsDeleted = "0/0";
    String associationsProcessed = "0";
    String totalErrors = "0";
    
    report.println("Category Attribute Association Name: " + schedImpCatAttrAssocName);
    report.println("\n\n");
    
    DBQuery dbQuery = dbQueryPool.getQuery();

      String catAttrAssocId = null;
      String catAttrAssocName = null;
      
      // topClause(1, ...) limits the lookup by name to one row, and quotes in the name are
      // doubled.
      dbQuery.setSql("select " + dbQuery.topClause(1, true) + "DYN_ASSOC_ID,NAME from B_DYN_ASSOC where NAME = '" + 
              String.valueOf(schedImpCatAttrAssocName).replace("'", "''") + "'" + dbQuery.topClause(1, false));

      try {
        Debug.err.println("Attempting to retrieve category attribute association using SQL: " + dbQuery
                .getSql());
        DBResultSet rslt = dbQuery.executeQuery();

        if (rslt != null ) {
            
            rslt.next();
            catAttrAssocId = rslt.getString(0);
            catAttrAssocName = rslt.getString(1);
        } 
    	  
        try {
            // A non-numeric or missing id marks the import failed, but processing still continues
            // when a name was found.
            Integer.parseInt(catAttrAssocId);
        } 
        catch(Exception e) {
            Debug.err.println("Failed to parse integer: category attribute association id: " + e.getMessage());
            categoryAttrAssocImported = false;
        }
      }catch (SQLException e) {
            report.println("Failed to retrieve category attribute association from Db: " + e.getMessage() + ";\n");
            Debug.err.println("Failed to retrieve category attribute association from Db: " + e.getMessage());
            dbQuery.close();
         }

        // A found name means the association exists. Without it, everything below is skipped and
        // the job is set to 'Error'.
        if(catAttrAssocName != null){
          
            // The staging table is created on first use. Both forms define the same six columns
            // with a primary key of association id, code and attribute name. One is guarded by a
            // sys.objects lookup and the other uses CREATE TABLE IF NOT EXISTS, and DBQuery
            // chooses which runs.
            dbQuery.setSql(String.format("IF NOT EXISTS ( SELECT * FROM sys.objects WHERE object_id = OBJECT_ID(N'[dbo].[%s]') AND type in (N'U')) BEGIN  CREATE TABLE [dbo].[%s]([%s] [bigint] NOT NULL, [%s] [nvarchar](10) NOT NULL, [%s] [nvarchar](255) NOT NULL, [%s] [nvarchar](255) NOT NULL, [%s] [bigint] NULL, [%s] [nvarchar](50) NULL, PRIMARY KEY CLUSTERED ([%s] ASC, [%s] ASC, [%s] ASC) END",
                   "ImportCategoryAttributeAssociation", "ImportCategoryAttributeAssociation",
                   "CATEGORY_ATTRIBUTE_ASSOCIATION_ID", "IMPORT_MODE",
                   "CODE", "ATTRIBUTE_NAME", "SEQUENCE_NUM", "IMPORT_RESULT", "CATEGORY_ATTRIBUTE_ASSOCIATION_ID", "CODE", "ATTRIBUTE_NAME"),
                    String.format("CREATE TABLE IF NOT EXISTS \"%s\" (\"%s\" bigint NOT NULL, \"%s\" varchar(10) NOT NULL, \"%s\" varchar(255) NOT NULL, \"%s\" varchar(255) NOT NULL, \"%s\" bigint NULL, \"%s\" varchar(50) NULL, PRIMARY KEY (\"%s\", \"%s\", \"%s\"))",
                   "ImportCategoryAttributeAssociation",  
                   "CATEGORY_ATTRIBUTE_ASSOCIATION_ID", "IMPORT_MODE",
                   "CODE", "ATTRIBUTE_NAME", "SEQUENCE_NUM", "IMPORT_RESULT", "CATEGORY_ATTRIBUTE_ASSOCIATION_ID","CODE", "ATTRIBUTE_NAME"));
                   try {
                     Debug.err.println("Attempting to retrieve category attribute association using SQL: " + dbQuery
                        .getSql());
                     
                     dbQuery.executeUpdate();
                   }
                   catch (SQLException e) {
                    report.println("Failed to create category assoc import table table: " + e.getMessage() + ";\n");
                    Debug.err.println("Failed to create category assoc import table table: " + e.getMessage());
                    dbQuery.close();
                  }
                  
                 // Earlier rows for this association are cleared so the routine sees only this
                 // file.
                 dbQuery.setSql(String.format("DELETE FROM %s WHERE %s = %s", dbQuery.identifiers("ImportCategoryAttributeAssociation"), dbQuery.identifiers("CATEGORY_ATTRIBUTE_ASSOCIATION_ID"), catAttrAssocId), true);
             try {
                    dbQuery.executeUpdate();
                }
                catch (SQLException e) {
                    report.println("Failed to delete category attribute association import records from temp table: " + e.getMessage() + ";\n");
                    Debug.err.println("Failed to delete category attribute association import records: " + e.getMessage());
                    dbQuery.close();
                }
             
    
                int numberOfAdds = 0;
                int actualAdds = 0;
                int numberOfModifies = 0;
                int actualModifies = 0;
                int numberOfDeletes = 0;
                int actualDeletes = 0;
                int actualErrors = 0;
                long updateStatusTime = System.currentTimeMillis();
                
               
                String columns[] = null;
                // Read and parse the file of category attribute association changes
                File file = new File(directoryName, fileName);
                BufferedReader br = null;
                FileReader fr = null;
                try {
                    fr = new FileReader(file);
                }
                catch (FileNotFoundException e) {
                    report.println("Failed to open file: " + directoryName + "/" + fileName + ": " + e.getMessage() + "\n");
                    Debug.err.println("Failed to open file: " + directoryName + "/" + fileName + ": " + e.getMessage());
                    categoryAttrAssocImported = false;
                }
                    
                if(fr != null) {
                  br = new BufferedReader(fr);
                  String line = null;
                  int lineNumber = 1;
                  boolean processFile = true;
                  
          
                  try {
                    // The header line is read and parsed, but its fields are not used; data rows
                    // are mapped by position.
                    line  = br.readLine();
                    if(line != null && line.trim().length() > 0) {
                     columns = StringUtils.parseCsvString(line, delimiter); // Parse columns
          
                     while((line = br.readLine()) != null) {
                      associationsProcessed = "" + lineNumber;
                      lineNumber++;
          
                      final String values[] = StringUtils.parseCsvString(line, delimiter);
                        if(values != null && values.length > 0) {
                          dbQuery.clearParameters();
                          StringBuffer sql = new StringBuffer();
                          sql.append(String.format("INSERT INTO %s (%s, %s, %s, %s, %s) VALUES (", 
                             dbQuery.identifiers("ImportCategoryAttributeAssociation"), 
                             dbQuery.identifiers("CATEGORY_ATTRIBUTE_ASSOCIATION_ID"), 
                             dbQuery.identifiers("IMPORT_MODE"), 
                             dbQuery.identifiers("CODE"), 
                             dbQuery.identifiers("ATTRIBUTE_NAME"),
                             dbQuery.identifiers("SEQUENCE_NUM")));
                          sql.append(catAttrAssocId + ", ");
                          
                          // Field mapping: 0 IMPORT_MODE, 1 CODE, 2 ATTRIBUTE_NAME, 3
                          // SEQUENCE_NUM. An empty or missing sequence becomes SQL null. A row
                          // with fewer than four fields throws and ends reading through the outer
                          // catch.
                          String value = values[0];
                          if(value == null) {
                            value = "null";
                          }
                          else {
                            dbQuery.addParameter(value);
                            value = "?";
                          }
                          sql.append(value + ", ");
                          
                          value = values[1];
                          if(value == null) {
                            value = "null";
                          }
                          else {
                            dbQuery.addParameter(value);
                            value = "?";
                          }
                          sql.append(value + ", ");
                          
                          value = values[2];
                          if(value == null) {
                            value = "null";
                          }
                          else {
                            dbQuery.addParameter(value);
                            value = "?";
                          }
                          sql.append(value + ", ");
                          value = values[3];
                          if(value != null && value.length() > 0) {
                            dbQuery.addParameter(value);
                            value = "?";
                          }
                          if(value == null || value.length() == 0) {
                            value = "null";
                          }                
                          sql.append(value);
                            
                          sql.append(")");
                          dbQuery.setSql(sql.toString());
                            
                          try {
                            int rowCount = dbQuery.executePreparedUpdate();
                            if(rowCount != 1) {
                                report.println("Failed to insert 1 row (actual=" + rowCount + ")");
                                Debug.err.println("Failed to insert 1 row (actual=" + rowCount + ");  ");
                                categoryAttrAssocImported = false;
                            }
                          }
                          catch (SQLException e) {
                            report.println("Failed to insert row using sql=" + sql + ": " + e.getMessage());
                            Debug.err.println("Failed to insert row using sql=" + sql + ": " + e.getMessage());
                            categoryAttrAssocImported = false;
                            dbQuery.close();
                          }
                        }
                        else {
                          report.println("Line=" + lineNumber + "empty");
                          Debug.err.println("Line=" + lineNumber + "empty;  ");
                          categoryAttrAssocImported = false;
                        }
                        if((System.currentTimeMillis()-updateStatusTime) > 300000) { // Every five minutes.
                          updateImportJobStatus(importJob, associationsProcessed, associationsModified, associationsAdded, associationsDeleted, totalErrors, null, null, null);
                          updateStatusTime = System.currentTimeMillis();
                        }
                      }
                    }
                    }
                    catch (Exception e) {
                      report.println("Failed to read line=" + lineNumber + ": " + e.getMessage());
                      Debug.err.println("Failed to read line=" + lineNumber + ": " + e.getMessage());
                      categoryAttrAssocImported = false;
                    }
                    updateImportJobStatus(importJob, associationsProcessed, associationsModified, associationsAdded, associationsDeleted, totalErrors, null, null, null);
                    
                    if(fr != null) {
                          try {
                            fr.close();
                          }
                          catch (IOException e1) {
                            e1.printStackTrace();
                          }
                    }
                    if(br != null) {
                      try {
                        br.close();
                      }
                      catch (IOException e) {
                        e.printStackTrace();
                      }
                    }
                    }
                  
                  // Both forms run the routine for this association id, one with exec and one
                  // selecting from it as a function. The first result row gives added, deleted and
                  // error counts, in that order.
                  dbQuery.setSql("exec CategoryAttrAssocProcessImport N'" + catAttrAssocId + "'", "select * from CategoryAttrAssocProcessImport ('" + catAttrAssocId + "')");
                  try {
                    Debug.err.println("Processing category attr assoc import: " + dbQuery
                    .getSql());  
                    DBResultSet rslt = dbQuery.executeQuery();
                    if (rslt != null ) {
                      rslt.next();
                      associationsAdded = rslt.getString(0);
                      associationsDeleted = rslt.getString(1);
                      totalErrors = rslt.getString(2);
   
                    }
                  }
                  
                  catch (SQLException e) {
                    categoryAttrAssocImported = false;
                    report.println("Failed to process category attr assoc import: " + e.getMessage() + ";\n");
                    Debug.err.println("Failed to process category attr assoc import: " + e.getMessage());
                    dbQuery.close();
                  }
                  
                  // Results are listed only when every earlier stage succeeded, ordered by
                  // IMPORT_MODE and then IMPORT_RESULT.
                  if(categoryAttrAssocImported){
                      dbQuery.setSql(String.format("select IMPORT_MODE, IMPORT_RESULT, CODE, ATTRIBUTE_NAME from %s where IMPORT_RESULT is not null and %s = %s order by IMPORT_MODE,IMPORT_RESULT", 
                          dbQuery.identifiers("ImportCategoryAttributeAssociation"), 
                          dbQuery.identifiers("CATEGORY_ATTRIBUTE_ASSOCIATION_ID"), 
                          catAttrAssocId), true);
                    try {
                      Debug.err.println("Attempting to retrieve category attribute association errors SQL: " + dbQuery
                      .getSql());
                     
                      DBResultSet rslt = dbQuery.executeQuery();
                      
                      if (rslt != null ) {
                        report.println("Import Results:");
  
                        while(rslt.next()){
                          // Each row prints as mode, code and attribute, followed by its result
                          // text on an indented line.
                          report.println("\tMapping to " + rslt.getString(0) + ": {Code:" +
                                  rslt.getString(2) +
                                  "|Attribute:" + 
                                  rslt.getString(3) + "}\n");
                          report.println("\t\t" + rslt.getString(1)
                                  + "\n");
                        }
  
                      } 
                   }
                    catch (SQLException e) {
                    report.println("Failed to retrieve category attribute association results: " + e.getMessage() + "\n");
                    Debug.err.println("Failed to retrieve category attribute association results: " + e.getMessage());
                    dbQuery.close();
                  }
                  
                }
                  report.println("Associations Created: " + associationsAdded + "; Associations Deleted: " + 
                                  associationsDeleted + "; Associations Errors: " +
                                  totalErrors + "\n");
                  updateImportJobStatus(importJob, associationsProcessed, associationsModified, associationsAdded, associationsDeleted, totalErrors, null, null, null);
               
           
        	}
        else {
          Debug.err.println("Category attr assoc name " + catAttrAssocName + " not found.");
          importErrors.append("Category attr assoc name " + catAttrAssocName + " not found;  ");
          report.println("Category attr assoc name " + catAttrAssocName + " not found;  ");
          categoryAttrAssocImported = false;
        }
       if(categoryAttrAssocImported) {
    	  // The cache is cleared only when the routine reports something added or deleted. Counts
    	  // of "0" or null on both sides skip it.
    	  if(associationsAdded != null && !associationsAdded.equals("0") || (associationsDeleted != null && !associationsDeleted.equals("0"))) {
    		  Debug.err.println("Clearing ePIM data cache for catAttrAssocId = " + catAttrAssocId);
    		  epimHelper.clearDataCacheCategoryAttrAssoc(Integer.parseInt(catAttrAssocId));
    	  }
    	    // Unlike importCodeSet, this method writes the 'Error' status itself when it fails.
    	    updateImportJobStatus(importJob, associationsProcessed, associationsModified, associationsAdded, associationsDeleted, totalErrors, null, "Completed", importErrors.toString());
       }
       else {
    	   updateImportJobStatus(importJob, associationsProcessed, associationsModified, associationsAdded, associationsDeleted, totalErrors, null, "Error", importErrors.toString());
    	   
       }
    
        // Return the query to the pool.
    
        dbQueryPool.freeQuery(dbQuery);
     
    return categoryAttrAssocImported;
  }
  
}
