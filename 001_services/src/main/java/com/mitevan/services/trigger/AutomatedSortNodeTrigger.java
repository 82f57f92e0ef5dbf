/*
 * On action 3, finds every Automated Sort Attribute record whose Taxonomy Node ID equals the
 * current item's Taxonomy Node ID and deletes each one through EpimHelper. Both the table and the
 * column names are looked up through EpimHelper before quoting, and the single query comes from
 * the class's shared pool and goes back to it afterwards. Other actions only log entry and exit,
 * and errors are logged, not rethrown.
 */
package com.mitevan.services.trigger;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.BaseExternalFunction;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.util.Debug;

import java.util.HashMap;
import java.util.List;

public class AutomatedSortNodeTrigger extends BaseExternalFunction{

	/**
	 * Shared logger; trace output is written at severe level.
	 */
	protected static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Tracing is on unless debug.enabled holds something other than true, case ignored; a missing
	 * key counts as on.
	 */
	protected static final boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");
	
	protected static EpimHelper epimHelper = EpimHelper.getInstance();
	
	/**
	 * Read once when the class loads; a missing key yields the text notFound, passed to the pool
	 * unchanged.
	 */
	protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
	protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
	protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
	protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
	
	/**
	 * One query pool per trigger class; the query taken in doWork is handed back with freeQuery.
	 */
	private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

	/**
	 * Synchronized on the instance, so calls on one trigger object run one at a time. The item and
	 * admin session are set up for every action, though only action 3 does any work.
	 */
	public synchronized void doWork(String repositoryName, long itemId, int action, ItemObject curObject, List diffList) throws Exception {
		
		if (debugEnabled) { appLogger.severe("AutomatedSortNodeTrigger.doWork: Trigger for repository="+repositoryName+" itemId="+itemId+" action="+action); }
		
		EpimHelper epimHelper = EpimHelper.getInstance();

        // initialise Current item and Primary Session
        CustomRepositoryItem itemData = (CustomRepositoryItem)curObject;
        Bsession bSession = EpimCustomHelper.getAdminBsession();
        itemData.setCurSession(bSession);

        HashMap itemChanges = new HashMap();

        if (action == 3) {
    		
        	// Delete any Automated Sort Attributes referencing this taxonomy node
        	String taxonomyNodeId;
    		String internalRecordId;
    		long id;
    		try {
    			taxonomyNodeId = itemData.getDataByFormatAttrName("Taxonomy Node ID");
    			
    			// Without a Taxonomy Node ID nothing is searched or deleted.
    			if (taxonomyNodeId != null) {
            		// Search by taxonomy node ID
            		DBQuery dbQuery = dbQueryPool.getQuery();
            		// The view and column names come from viewNameForRepository and
            		// viewNameForAttribute; single quotes in the ID are doubled to keep it inside
            		// the literal.
            		dbQuery.setSql("SELECT " +
            				dbQuery.identifiers("InternalRecordId") +
            				" FROM " + dbQuery.identifiers(epimHelper.viewNameForRepository("Automated Sort Attribute")) +
            				" WHERE " + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Attribute", "Taxonomy Node ID")) + " = '" + taxonomyNodeId.replaceAll("\\'", "''") + "'");
            		
            		if (debugEnabled) { appLogger.severe("Find automated sort attributes SQL="+dbQuery.getSql()); }
        
            		try {
            			DBResultSet results = dbQuery.executeQuery();
            			if (results != null) {
            				while (results.next()) {
            					internalRecordId = results.getString(0);
            					id = 0;
            					try {
            						// An id that cannot be parsed stays 0 and is skipped by the
            						// check below.
            						id = Long.parseLong(internalRecordId);
            					} catch (Exception fmtException) {
            						appLogger.severe("Failed to parse item id="+internalRecordId+" for Automated Sort Node="+taxonomyNodeId);
            					}
            					
            					if (id > 0) {
            						StringBuffer errors = new StringBuffer();
        							// A failed delete is logged and the loop goes on with the next
        							// row.
        							if (!epimHelper.deleteItem("Automated Sort Attribute", id, errors)) {
        								appLogger.severe("Failed to delete Automated Sort Attribute="+id+": "+errors);
        							}
            					} 

            				}
            			}
            		} catch (Exception e2) {
            			// A failure while reading or deleting ends the loop after the deletes
            			// already done.
            			Debug.err.println("Failed to retrieve Automated Sort Nodes for Automated Sort Node ID="+taxonomyNodeId+": " + e2.getMessage());
            			e2.printStackTrace();
            		
            			dbQuery.close();
            		}
            		// Freed on both paths; closed first when the query failed.
            		dbQueryPool.freeQuery(dbQuery);
    			}
        	} catch (Exception ex) {
        		// Errors from reading the attribute or building the query are logged and not
        		// rethrown.
        		appLogger.severe(ex);
        	}
        }
        
        if (debugEnabled) { appLogger.severe("AutomatedSortNodeTrigger.doWork: Exit ......"); }
	}

}
