/*
 * When an item arrives with action code 3, reads its "Attribute ID" value, queries the Automated
 * Sort Group view for rows whose attribute matches, and deletes each matching group through
 * EpimHelper. A static DBQueryPool, built once from configured connection settings, lends the
 * query and gets it back afterwards. Other action codes skip the deletion and only log entry and
 * exit. Exceptions inside the deletion block are logged, not rethrown.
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

public class AutomatedSortAttributeTrigger extends BaseExternalFunction{

	protected static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Debug logging is on when the key is missing, or when its value is "true" in any letter case.
	 */
	protected static final boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");
	
	protected static EpimHelper epimHelper = EpimHelper.getInstance();
	
	protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
	protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
	protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
	protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
	
	/**
	 * Created at class load from the settings above; any missing key falls back to the literal
	 * "notFound".
	 */
	private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

	/**
	 * Synchronized on the instance, so concurrent calls on the same trigger object run one at a
	 * time.
	 */
	public synchronized void doWork(String repositoryName, long itemId, int action, ItemObject curObject, List diffList) throws Exception {
		
		if (debugEnabled) { appLogger.severe("MQTrigger.doWork: Trigger for repository="+repositoryName+" itemId="+itemId+" action="+action); }
		
		EpimHelper epimHelper = EpimHelper.getInstance();

        // initialise Current item and Primary Session
        CustomRepositoryItem itemData = (CustomRepositoryItem)curObject;
        Bsession bSession = EpimCustomHelper.getAdminBsession();
        // The admin session is attached to the item before any of its data is read below.
        itemData.setCurSession(bSession);

        HashMap itemChanges = new HashMap();

        // Only action code 3 runs the cleanup; every other code falls through to the exit log.
        if (action == 3) {
    		
        	// Delete any Automated Sort Groups referencing this attribute
        	String attributeId;
    		String internalRecordId;
    		long id;
    		try {
    			attributeId = itemData.getDataByFormatAttrName("Attribute ID");
    			
    			if (attributeId != null) {
            		// Search by attribute ID
            		DBQuery dbQuery = dbQueryPool.getQuery();
            		dbQuery.setSql("SELECT " +
            				dbQuery.identifiers("InternalRecordId") +
            				" FROM " + dbQuery.identifiers(epimHelper.viewNameForRepository("Automated Sort Group")) +
            				" WHERE " + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Group", "Attribute ID")) + " = '" + attributeId.replaceAll("\\'", "''") + "'");
            		
            		if (debugEnabled) { appLogger.severe("Find automated sort groups SQL="+dbQuery.getSql()); }
        
            		try {
            			DBResultSet results = dbQuery.executeQuery();
            			if (results != null) {
            				while (results.next()) {
            					// Index 0 is the single InternalRecordId column selected above.
            					internalRecordId = results.getString(0);
            					// Reset for each row, so a value that fails to parse leaves 0 and
            					// the id > 0 check skips that row.
            					id = 0;
            					try {
            						id = Long.parseLong(internalRecordId);
            					} catch (Exception fmtException) {
            						appLogger.severe("Failed to parse item id="+internalRecordId+" for Automated Sort Attribute="+attributeId);
            					}
            					
            					if (id > 0) {
            						StringBuffer errors = new StringBuffer();
        							// deleteItem fills errors when it returns false; the failure
        							// is logged and the loop goes on to the next group.
        							if (!epimHelper.deleteItem("Automated Sort Group", id, errors)) {
        								appLogger.severe("Failed to delete Automated Sort GROUP="+id+": "+errors);
        							}
            					} 

            				}
            			}
            		} catch (Exception e2) {
            			Debug.err.println("Failed to retrieve Automated Sort Groups for Automated Sort Attribute ID="+attributeId+": " + e2.getMessage());
            			e2.printStackTrace();
            		
            			// On a query failure the query is closed here and then still returned to
            			// the pool below.
            			dbQuery.close();
            		}
            		dbQueryPool.freeQuery(dbQuery);
    			}
        	} catch (Exception ex) {
        		// Failures reading the attribute or building the query are logged and swallowed,
        		// so doWork still reaches its exit log.
        		appLogger.severe(ex);
        	}
        }
        
        if (debugEnabled) { appLogger.severe("MQTrigger.doWork: Exit ......"); }
	}

}
