/*
 * Purges work items of one process that have sat at status code 4 for longer than a given number
 * of minutes. It removes their rows from the P_ tables through one query object and from the B_
 * tables through another. processWorkItem first selects up to 1000 matching WORK_ITEM_IDs into a
 * comma-separated list. It then runs seven deletes in a fixed child-before-parent order, each
 * guarded by a shared success flag, so the first failure skips every later step. Per-step row
 * counts are gathered into the messages output parameter, and both query objects are released
 * before the flag is returned.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;

import java.util.HashMap;
import java.util.TreeMap;

public class SafePurgeCompletedWorkItems extends BaseCalloutBic implements CustomCalloutBic {
	
    /**
     * Log channel name passed to every logDebug call in this class.
     */
    public static final String PURGE_CHAN = "SafePurgeWorkItems";
	public static final String NAME = "NAME";
	public static final String PROCESS_NAME = "processName";
	public static final String EXPIRE_MINUTES = "expireMinutes";
	public static final String MIDDLE_NAME = "MIDDLE_NAME";
	public static final String COMPANY_NAME = "COMPANY_NAME";
	public static final String CREATION_DATETIME = "CREATION_DATETIME";
	public static final String LAST_UPDATE_DATETIME = "LAST_UPDATE_DATETIME";
	public static final String GROUPS = "GROUPS";
	public static final String USER_ID = "USER_ID";
	public static final String MESSAGES = "messages";
             
   // Enable Global Params
    protected final static ServicesProperties servicesProperties = ServicesProperties.getInstance();
    protected final static String epimPsqlDateFormat = "YYYY-MM-DD";
    protected final static String epimPsqlTimeFormat = "HH24:MI:SS";
    protected final static String epimSqlDateFormat = servicesProperties.getConfig("epim.sqlDateFormat", "101");
    protected final static String epimSqlTimeFormat = servicesProperties.getConfig("epim.sqlTimeFormat", "108");




	@Override
    public String getDescription() {
		return "Purges completed work items in a safe manner without unlinking active work items from their respective repository records.";
    }

	@Override
	public void setInputParameters() {
		addInputParameter(PROCESS_NAME, "Name of the process on which to purge completed work items (default: %sys.mainflow.name%)", null, null, "%sys.mainflow.name%", true, 1, null);
		// 1440 minutes is 24 hours; the value must be a whole number, because processWorkItem
		// rejects anything that is not digits with optional surrounding whitespace.
		addInputParameter(EXPIRE_MINUTES, "Number of minutes work item must be at End activit before it is purged (default is one day)", null, null, "1440", true, 1, null);
    }

    @Override
    public void setOutputParameters() {
    	// Written on every return path, failures included, with the running summary built in
    	// processWorkItem.
    	addOutputParameter(MESSAGES, "Detailed messages of what operations took place.");
    }

	@Override
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors) {
		
		logDebug(PURGE_CHAN, "Inside processWorkItem.");

    	// Success flag shared by all steps: once any step sets it false, every later step is
    	// skipped and it becomes the return value.
    	boolean noFatalError = true;  // Assume no errors
		// enableDbQuery runs the deletes on B_ tables, while epxDbQuery runs the select and the
		// deletes on P_ tables; each is released at the end through its matching free call.
		DBQuery enableDbQuery = getQuery();
		DBQuery epxDbQuery = epxGetQuery();
		DBResultSet results = null;
		long newId = 0;
		
		TreeMap<String,String> primaryUserData = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER );
		TreeMap<String,String> enableUserData = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER );
    	HashMap<String,String> userGroups = new HashMap<String,String>();
    	StringBuffer messages = new StringBuffer();
    	
    	// Get parameters
        String processName = getParameter(inputProperties, PROCESS_NAME, "not_defined");
        // If the fallback "not_defined" is returned, it fails the digit check below and the run
        // ends with an error before any SQL is built.
        String expireMinutes = getParameter(inputProperties, EXPIRE_MINUTES, "not_defined");
        // escape quotes so the process name stays inside its SQL literal
        String safeProcessName = processName == null ? null : processName.replace("'", "''");
    	
    	// build SQL string to get expired completed work items
    	StringBuffer expiredWorkItems = new StringBuffer();  // comma-separated string of expired work items
    	// The expire value is pasted into SQL text, so only digits with optional surrounding
    	// whitespace pass: " 60 " is accepted and trimmed to 60, while "-5", "1.5" or "60;" are
    	// rejected and nothing is selected or deleted.
    	if (expireMinutes == null || !expireMinutes.matches("\\s*\\d+\\s*")) {
    		logError(errors, "Failed to retrieve expired work items: invalid expireMinutes " + expireMinutes);
    		noFatalError = false;
    	} else {
    	expireMinutes = expireMinutes.trim();
    	// setSql receives the same query twice, first in SQL Server syntax (top, DATEADD, getdate)
    	// and then in PostgreSQL syntax (limit, interval cast). With expireMinutes 60 they compare
    	// LAST_UPDATE_DATETIME against DATEADD(minute, -60, getdate()) and now() - '60
    	// minute'::interval. Both cap the batch at 1000 rows, so older items beyond that are left
    	// untouched by this call.
    	epxDbQuery.setSql(   "select top 1000 wi.WORK_ITEM_ID from P_WORK_ITEM wi join P_PROCESS p on wi.PROCESS_ID = p.PROCESS_ID where " +
    			             "p.NAME = '" + safeProcessName + "' and " +
    			             "wi.status_code = 4 and " +
    			             "wi.LAST_UPDATE_DATETIME < DATEADD(minute, -" + expireMinutes + ", getdate()) ",
    			             
    			             "select wi.WORK_ITEM_ID from P_WORK_ITEM wi join P_PROCESS p on wi.PROCESS_ID = p.PROCESS_ID where " +
	                         "p.NAME = '" + safeProcessName + "' and " +
	                         "wi.status_code = 4 and " +
	                         "wi.LAST_UPDATE_DATETIME < now() - '" + expireMinutes + " minute'::interval limit 1000" );
        
        logDebug(PURGE_CHAN,"Get Expired Work Items SQL=" + epxDbQuery.getSql());
         
        try {
        	results = epxDbQuery.executeQuery();
        	// A null result set leaves the ID list empty, which is handled the same as finding no
        	// expired items.
        	if (results != null) {
        		messages.append("Found " + results.getRowCount() + " expired work items.  ");
                            
        		// build comma-separated string of expired WORK_ITEM_IDs
        		while (results.next()) {
        			// Each row adds its single selected column; rows 17 and 42 produce "17,42",
        			// which is later pasted into every IN (...) clause below.
        			if( expiredWorkItems.length() > 0 ) expiredWorkItems.append(",");  // delimit comma separated string
        			expiredWorkItems.append(results.getString(0));
        		}
                            
        	}
        } catch (Exception e) {
        	// The ID list may be partly filled at this point, but clearing the flag keeps every
        	// delete step from using it.
        	logError(errors, "Failed to retrieve expired work items: " + e.getMessage());
        	epxDbQuery.close();
        	noFatalError = false;
        }
    	}
        
        // if we have expired work-items that need to be cleaned up, delete the related rows for these work-items from Enable tables
        if ( expiredWorkItems.length() > 0 ) {
        	
        	// Deletes run children first: properties, lineages and attachments, which are tied to
        	// versions by version id, go before P_WORK_ITEM_VERSION, and versions go before
        	// P_WORK_ITEM, so no row is left pointing to a removed parent.
        	if ( noFatalError ) {
	        	// delete WORK_ITEM_PROPERTYs
	        	epxDbQuery.setSql("delete from P_WORK_ITEM_PROPERTY where WORK_PROPERTY_ID in (" + 
	        			          "select wip.WORK_PROPERTY_ID from P_WORK_ITEM_PROPERTY wip join P_WORK_ITEM_VERSION wiv on wiv.WORK_VERSION_ID = wip.WORK_VERSION_ID join P_WORK_ITEM wi on wi.WORK_ITEM_ID = wiv.WORK_ITEM_ID where wi.WORK_ITEM_ID IN (" + expiredWorkItems + "))" );
	            logDebug(PURGE_CHAN,"Delete Work Item Properties SQL=" + epxDbQuery.getSql());
	            try {
		            int numItems = epxDbQuery.executeUpdate();
		            messages.append("Deleted " + numItems + " work items properties.  ");
		            logDebug(PURGE_CHAN,"Deleted " + numItems + " Work Item Properties");
	            } catch (Exception e) {
	            	logError(errors, "Failed to delete Work Item Properties: " + e.getMessage());
	            	e.printStackTrace();
	            	epxDbQuery.close();
	            	noFatalError = false;
	        	}
        	}
        	
        	// A lineage row is matched when either its child or its parent version belongs to a
        	// purged item, so links between a purged version and a version of another item are
        	// removed as well.
        	if ( noFatalError ) {
	        	// delete VERSION_LINEAGEs
	        	epxDbQuery.setSql("delete from P_VERSION_LINEAGE where LINEAGE_ID in ( " + 
	        			          "select vl.LINEAGE_ID from P_VERSION_LINEAGE vl join P_WORK_ITEM_VERSION wiv on vl.CHILD_VERSION_ID = wiv.WORK_VERSION_ID or vl.PARENT_VERSION_ID = wiv.WORK_VERSION_ID join P_WORK_ITEM wi on wi.WORK_ITEM_ID = wiv.WORK_ITEM_ID where wi.WORK_ITEM_ID IN (" + expiredWorkItems + "))" );
	            logDebug(PURGE_CHAN,"Delete Work Item Version Lineages SQL=" + epxDbQuery.getSql());
	            try {
		            int numItems = epxDbQuery.executeUpdate();
		            messages.append("Deleted " + numItems + " work item version lineages.  ");
		            logDebug(PURGE_CHAN,"Deleted " + numItems + " Work Item Version Lineages");
	            } catch (Exception e) {
	            	logError(errors, "Failed to delete Work Item Version Lineages: " + e.getMessage());
	            	e.printStackTrace();
	            	epxDbQuery.close();
	            	noFatalError = false;
	        	}
        	}
        	if ( noFatalError ) {
        		// delete VERSION_ATTACHMENTs
        		epxDbQuery.setSql("delete from P_VERSION_ATTACHMENT where VERSION_ATTACHMENT_ID in ( " + 
        				          "select va.VERSION_ATTACHMENT_ID from P_VERSION_ATTACHMENT va join P_WORK_ITEM_VERSION wiv on va.WORK_VERSION_ID = wiv.WORK_VERSION_ID join P_WORK_ITEM wi on wi.WORK_ITEM_ID = wiv.WORK_ITEM_ID where wi.WORK_ITEM_ID IN (" + expiredWorkItems + "))" );
        		logDebug(PURGE_CHAN,"Delete Work Item Version Attachments SQL=" + epxDbQuery.getSql());
        		try {
        			int numItems = epxDbQuery.executeUpdate();
        			messages.append("Deleted " + numItems + " work item version attachments.  ");
        			logDebug(PURGE_CHAN,"Deleted " + numItems + " Work Item Version Attachments");
        		} catch (Exception e) {
        			logError(errors, "Failed to delete Work Item Version Attachments: " + e.getMessage());
        			e.printStackTrace();
        			epxDbQuery.close();
        			noFatalError = false;
        		}
        	}
        	
        	// Must follow the three deletes above, because those locate their rows by joining
        	// through P_WORK_ITEM_VERSION and would find nothing once the versions are gone.
        	if ( noFatalError ) {
        		// delete WORK_ITEM_VERSIONs
        		epxDbQuery.setSql("delete from P_WORK_ITEM_VERSION where WORK_VERSION_ID in ( " + 
        				          "select wiv.WORK_VERSION_ID from P_WORK_ITEM_VERSION wiv join P_WORK_ITEM wi on wi.WORK_ITEM_ID = wiv.WORK_ITEM_ID where wi.WORK_ITEM_ID IN (" + expiredWorkItems + "))" );
        		logDebug(PURGE_CHAN,"Delete Work Item Versions SQL=" + epxDbQuery.getSql());
        		try {
        			int numItems = epxDbQuery.executeUpdate();
        			messages.append("Deleted " + numItems + " work item versions.  ");
        			logDebug(PURGE_CHAN,"Deleted " + numItems + " Work Item Versions");
        		} catch (Exception e) {
        			logError(errors, "Failed to delete Work Item Versions: " + e.getMessage());
        			e.printStackTrace();
        			epxDbQuery.close();
        			noFatalError = false;
        		}
        	}
        	
        	// The subselect only filters P_WORK_ITEM by the same ID list again, so exactly the
        	// items found by the initial select are removed.
        	if ( noFatalError ) {
        		// delete WORK_ITEMs
        		epxDbQuery.setSql("delete from P_WORK_ITEM where WORK_ITEM_ID in ( " + 
        				          "select wi.WORK_ITEM_ID from P_WORK_ITEM wi where wi.WORK_ITEM_ID IN (" + expiredWorkItems + "))" );
        		logDebug(PURGE_CHAN,"Delete Work Items SQL=" + epxDbQuery.getSql());
        		try {
        			int numItems = epxDbQuery.executeUpdate();
        			messages.append("Deleted " + numItems + " work items.  ");
        			logDebug(PURGE_CHAN,"Deleted " + numItems + " Work Items");
        		} catch (Exception e) {
        			logError(errors, "Failed to delete Work Items: " + e.getMessage());
        			e.printStackTrace();
        			epxDbQuery.close();
        			noFatalError = false;
        		}
        	}
        	
        	// The B_ tables are cleaned through enableDbQuery in the same child-first order:
        	// version items, then versions, then work items. These steps run only after every P_
        	// delete succeeded, and they match B_ rows on the same WORK_ITEM_ID values.
        	if ( noFatalError ) {
	        	// delete WORK_ITEM_VERSION_ITEMs (Enable EPIM tables)
	        	enableDbQuery.setSql("delete from B_WORK_ITEM_VERSION_ITEM where WORK_ITEM_VERSION_ITEM_ID in ( " + 
	        			          "select wivi.WORK_ITEM_VERSION_ITEM_ID from B_WORK_ITEM_VERSION_ITEM wivi join B_WORK_ITEM_VERSION wiv on wiv.WORK_ITEM_VERSION_ID = wivi.WORK_ITEM_VERSION_ID where wiv.WORK_ITEM_ID IN (" + expiredWorkItems + "))" );
	            logDebug(PURGE_CHAN,"Delete EPIM Work Item Version Items SQL=" + enableDbQuery.getSql());
	            try {
		            int numItems = enableDbQuery.executeUpdate();
		            messages.append("Deleted " + numItems + " EPIM work item version items.  ");
		            logDebug(PURGE_CHAN,"Deleted " + numItems + " EPIM Work Item Version Items");
	            } catch (Exception e) {
	            	logError(errors, "Failed to delete EPIM Work Item Version Items: " + e.getMessage());
	            	e.printStackTrace();
	            	enableDbQuery.close();
	            	noFatalError = false;
	        	}
        	}
        	 
        	// Needs the version items above removed first, since their delete found its rows by
        	// joining to B_WORK_ITEM_VERSION.
        	if ( noFatalError ) {
        		// delete WORK_ITEM_VERSIONs (Enable EPIM tables)
        		enableDbQuery.setSql("delete from B_WORK_ITEM_VERSION where WORK_ITEM_VERSION_ID in ( " + 
        				          "select wiv.WORK_ITEM_VERSION_ID from B_WORK_ITEM_VERSION wiv where wiv.WORK_ITEM_ID IN (" + expiredWorkItems + "))" );
        		logDebug(PURGE_CHAN,"Delete EPIM Work Item Versions SQL=" + enableDbQuery.getSql());
        		try {
        			int numItems = enableDbQuery.executeUpdate();
        			messages.append("Deleted " + numItems + " EPIM work item versions.  ");
        			logDebug(PURGE_CHAN,"Deleted " + numItems + " EPIM Work Item Versions");
        		} catch (Exception e) {
        			logError(errors, "Failed to delete EPIM Work Item Versions: " + e.getMessage());
        			e.printStackTrace();
        			enableDbQuery.close();
        			noFatalError = false;
        		}
        	}

        	if ( noFatalError ) {
        		// delete WORK_ITEMs (Enable EPIM tables)
        		enableDbQuery.setSql("delete from B_WORK_ITEM where WORK_ITEM_ID in ( " + 
        				          "select wi.WORK_ITEM_ID from B_WORK_ITEM wi where wi.WORK_ITEM_ID IN (" + expiredWorkItems + "))" );
        		logDebug(PURGE_CHAN,"Delete EPIM Work Items SQL=" + enableDbQuery.getSql());
        		try {
        			int numItems = enableDbQuery.executeUpdate();
        			messages.append("Deleted " + numItems + " EPIM work items.");
        			logDebug(PURGE_CHAN,"Deleted " + numItems + " EPIM Work Items");
        		} catch (Exception e) {
        			logError(errors, "Failed to delete EPIM Work Items: " + e.getMessage());
        			e.printStackTrace();
        			enableDbQuery.close();
        			noFatalError = false;
        		}
        	}

        } else {
        	// Also reached when the expire value was rejected or the select failed before any row
        	// was read; in those cases errors already holds the reason.
        	logDebug(PURGE_CHAN,"No Work Items to purge in process " + processName);
        }
        
    	// Runs on every path, whether the purge completed, stopped at a failed step or found
    	// nothing.
    	freeQuery( enableDbQuery );
    	epxFreeQuery( epxDbQuery );

    	// Published even on failure, listing the counts of the steps that finished before the
    	// failing one.
    	outputParameters.put(MESSAGES, messages.toString());
        // false means some step failed and the steps after it were skipped; errors holds the
        // message.
        return noFatalError;
	}

}
