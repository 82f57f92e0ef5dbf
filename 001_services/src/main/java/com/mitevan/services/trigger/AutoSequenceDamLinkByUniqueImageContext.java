/*
 * Renumbers the Image Priority of the DAM link records that share the current item's PK1 and
 * RepositoryName. The newest link of each distinct Image Context gets a low sequential priority,
 * and older links of a context already seen get 100 and upwards. doWork reads the current item's
 * attributes and runs one SQL query through the class's shared query pool. It writes the changed
 * priorities of other records at once through BsessionEpimHelper, and keeps the current record's
 * own new priority in a change map. getCurDiffMap turns the diff list into a map by attribute
 * name, which goes with that change map to ChangeNotificationTrigger before the current item is
 * updated once at the end.
 */
package com.mitevan.services.trigger;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.BaseExternalFunction;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.services.changenotification.ChangeNotificationTrigger;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.BsessionEpimHelper;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.util.Debug;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.hibernate.Session;

public class AutoSequenceDamLinkByUniqueImageContext extends BaseExternalFunction{

	/**
	 * Shared logger; all trace output, debug tracing included, is written at severe level.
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
	 * Connection settings are read once when the class loads; a missing key yields the text
	 * notFound, which is passed to the pool unchanged.
	 */
	protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
	protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
	protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
	protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
	
	/**
	 * One query pool per trigger class, built from the settings above; each query taken from it in
	 * doWork is handed back with freeQuery.
	 */
	private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

	/**
	 * Does work only for actions 0 and 1; any other action just logs entry and exit. Failures
	 * inside the try blocks are logged and not rethrown.
	 */
	public void doWork(String repositoryName, long itemId, int action, ItemObject curObject, List diffList, Session hibernateSession, Connection conn) throws Exception {
		
		if (debugEnabled) { appLogger.severe("AutoSequenceDamLinkByUniqueImageContext.doWork: Trigger for repository="+repositoryName+" itemId="+itemId+" action="+action); }
		
        try {
           CustomRepositoryItem itemData = (CustomRepositoryItem)curObject;
           HashMap itemChanges = new HashMap();
           
           // The item is read and updated under the admin session, and the same session backs the
           // helper that updates the other DAM links.
           Bsession bSession = EpimCustomHelper.getAdminBsession();
           if (debugEnabled) { appLogger.severe("AutoSequenceDamLinkByUniqueImageContext.doWork: appLogger=" + appLogger + " bsession= " + bSession);  }
           
           itemData.setCurSession(bSession);
           BsessionEpimHelper bsessionEpimHelper = BsessionEpimHelper.getInstance(bSession,conn, hibernateSession);
           // Built before the action check but used only by the change notification step.
           HashMap curDiffMap = getCurDiffMap(diffList);
           
           if (action == 0 || action == 1) {
              try {
            	  
            	String damLinkRepositoryName = itemData.getDataByFormatAttrName("RepositoryName");
            	// A missing RepositoryName becomes empty so it can still be escaped and matched in
            	// the query.
            	if (damLinkRepositoryName == null) { damLinkRepositoryName = ""; }
            	if (debugEnabled) { appLogger.severe("AutoSequenceDamLinkByUniqueImageContext.doWork: damLinkRepositoryName="+damLinkRepositoryName); }
            	  
                String imageContext = itemData.getDataByFormatAttrName("Image Context");
                // A missing context on the current item becomes the text null, while a missing
                // stored context below becomes empty, so the two never count as the same context.
                if (imageContext == null) { imageContext = "null"; }

                String pk1 = itemData.getDataByFormatAttrName("PK1");
                if (debugEnabled) { appLogger.severe("AutoSequenceDamLinkByUniqueImageContext.doWork: pk1="+pk1); }
                
                // Without PK1 there is no query, no change notification step and no update of the
                // current item.
                if (pk1 != null) {
                	
                    // Get other dam links for item sorted by date
                	DBQuery dbQuery = dbQueryPool.getQuery();
                	StringBuffer sql = new StringBuffer();
                	// Columns are read by index below: 0 record id, 1 context, 2 priority. Rows
                	// come newest first, so the newest link of each context takes the low number.
                	sql.append("select dl."+dbQuery.identifiers("InternalRecordId")+", dl."+dbQuery.identifiers("Image_Context")+", dl."+dbQuery.identifiers("Image_Priority")+" ");
                	sql.append("from "+dbQuery.identifiers("DAMLink")+" dl ");
                	// Single quotes in the values are doubled so they stay inside the SQL string
                	// literals.
                	sql.append("where dl."+dbQuery.identifiers("PK1")+" = '"+pk1.replaceAll("\\'", "''")+"' ");
                	sql.append("and dl."+dbQuery.identifiers("RepositoryName")+" = '"+damLinkRepositoryName.replaceAll("\\'", "''")+"' ");
                	sql.append("order by dl."+dbQuery.identifiers("Created")+" desc");
                	
                	dbQuery.setSql( sql.toString() );
                	
                	if (debugEnabled) { appLogger.severe("Get Image linked order SQL="+dbQuery.getSql()); }
                	
                	HashSet<String> contextSet = new HashSet<String>();
                	HashSet<String> fixedContextSet = new HashSet<String>();

                	boolean updateThisRecord = true;
                	int newImagePriority = 1;
                	// Set this to something beyond the unique sorted context values
                	int oldImagePriority = 100;
                	// For action 0 the current item claims priority 1 and its context before any
                	// row is read, so stored links start at 2, and a result row for the current
                	// record is never put into the change map.
                	if (action == 0) {
                		contextSet.add(imageContext);
                		itemChanges.put("Image Priority", ""+(newImagePriority++));
                		updateThisRecord = false;
                	}
                	
                	try {
                		DBResultSet results = dbQuery.executeQuery();
                		HashMap<String,String> update = new HashMap<String,String>();
                		
                		String oldImageContext = null;
                		String oldPriority = null;
                		String newPriority = null;
                		
                		if (results != null) {
                    		while (results.next()) {

                    			// An id that fails to parse is logged and left at 0.
                    			String internalRecordId = results.getString(0);
                    			long id = 0;
                    			try {
                    				id = Long.parseLong(internalRecordId);
                    			} catch (Exception fmtException) {
                    				appLogger.severe("Failed to parse item id="+internalRecordId+" for internalRecordId="+internalRecordId);
                    			}
                    			
                    			oldImageContext = results.getString(1);
                    			if (oldImageContext == null) { oldImageContext = ""; }
                    			oldPriority = results.getString(2);
                    			// A missing stored priority counts as 0, which no computed value
                    			// equals, so such rows are always written.
                    			if (oldPriority == null) { oldPriority = "0"; }
                    			
                    			// Example with action 1 and rows, newest first, with contexts A,
                    			// B, A, C: they get 1, 2, 100, 3. With action 0 and current
                    			// context B, the current item takes 1 and the rows get 2, 100,
                    			// 101, 3.
                    			if (contextSet.contains(oldImageContext)) {
                    				newPriority = ""+(oldImagePriority++);
                    			} else {
                    				contextSet.add(oldImageContext);
                	    			newPriority = ""+(newImagePriority++);
                    			}

                    			// Only update if necessary
                    			if (!newPriority.equals(oldPriority)) {
	                    			// Save the first value for this record
	                    			if (id == itemData.getItemId()) {
	                    				// Only the first new value for the current record is kept;
	                    				// it is applied at the end with the other changes, not
	                    				// through a separate update.
	                    				if (updateThisRecord) {
	                    					itemChanges.put("Image Priority", newPriority);
	                    					updateThisRecord = false;
	                    				}
	                    			} else {
		                    			// The same map is reused for every row, its one key
		                    			// overwritten each time. Other records are updated at
		                    			// once, one call per changed row, and a failed update is
		                    			// only logged.
		                    			update.put("Image Priority", newPriority);
		                    			StringBuffer errors = new StringBuffer();
		            					if (!bsessionEpimHelper.updateItemTriggerOption("DAMLink", id, update, false, errors)) {
		            						appLogger.severe("Failed to update DAMLink id="+id+": with: "+newPriority+": "+errors);
		                    			}		                    				
	                    			}
                    			}
                    		}
                    	}
                	} catch (Exception e2) {
                		// A failure in the query or in a row update ends the loop and is printed;
                		// the run then goes on to change notifications.
                		Debug.err.println("Failed to retrieve sequenced dam links for PK1="+pk1+": " + e2.getMessage());
                		e2.printStackTrace();
                	
                		dbQuery.close();
                	}
                	// The query goes back to the pool on both paths; after a failure it is closed
                	// first.
                	dbQueryPool.freeQuery(dbQuery);
                	
                	// Check for change notifications on this record if it is create or update
                	itemChanges.putAll(ChangeNotificationTrigger.processChangeNotifications(repositoryName, itemId, itemData, action, bsessionEpimHelper, curDiffMap));
                	
                	// Invoke the item update if there are changes
                	if (itemChanges.size() > 0) {
                		itemData.updateItemDataByFormatAttrHash(itemChanges);
                	}
                }
                
              } catch (Exception ex) {
                 appLogger.severe(ex);
             }
          }  
        } catch (Exception e) {
            appLogger.severe("AutoSequenceDamLinkByUniqueImageContext.doWork: Unexpected error: " + e.getMessage());
            appLogger.severe(e);
        }
        
        if (debugEnabled) { appLogger.severe("AutoSequenceDamLinkByUniqueImageContext.doWork: Exit ......"); }
	}

	/**
	 * Indexes the diffs by attribute name; a later diff with the same name replaces an earlier
	 * one, and a null or empty list gives an empty map. Each element must be a RepositoryItemDiff
	 * or the cast fails.
	 */
	protected static HashMap getCurDiffMap(List diffList) {
		if (debugEnabled) { appLogger.severe("JohnstoneCallOut.getCurDiffMap:  diffList=" + diffList);}
		
		HashMap diffMap = new HashMap();
	
		if (diffList != null && diffList.size() > 0) {
			String fmtAttrName = "";
			RepositoryItemDiff repoItemDiff = null;
			
			for (int i=0; i < diffList.size(); i++) {
				repoItemDiff = (RepositoryItemDiff)diffList.get(i);
				fmtAttrName = repoItemDiff.getName();
				diffMap.put(fmtAttrName, repoItemDiff);
				if (debugEnabled) { appLogger.severe("JohnstoneCallOut.getCurDiffMap:  fmtAttrName=" + fmtAttrName + " oldValue="+ repoItemDiff.getOldValue() + " newValue=" + repoItemDiff.getNewValue()); }
			}
			
			return diffMap;
		}

		return diffMap;
	}

}
