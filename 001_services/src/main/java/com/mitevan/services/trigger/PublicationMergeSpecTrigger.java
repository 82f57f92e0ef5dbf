/*
 * Deletes the Publication Merge Node items that belong to a merge spec item when doWork is called
 * with action 3. It reads the item's Merge Spec ID, selects the InternalRecordId of each
 * Publication Merge Node row holding that ID, and removes each row's item through EpimHelper. A
 * query is taken from a static DBQueryPool shared by all instances and freed afterwards. Lookup
 * and delete errors are logged rather than propagated. Other action values do no lookup.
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

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

public class PublicationMergeSpecTrigger extends BaseExternalFunction
{
	protected static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * A missing debug.enabled key defaults to "true", so debug output is on unless it is set to
	 * another value. The debug messages go out through severe.
	 */
	protected static final boolean debugEnabled = servicesProperties.getConfig ("debug.enabled", "true").equalsIgnoreCase("true");

	protected static EpimHelper epimHelper = EpimHelper.getInstance();
	protected static String dbDriver = servicesProperties.getConfig ("epim.db.driver", "notFound");
	protected static String dbUrl = servicesProperties.getConfig ("epim.db.url", "notFound");
	protected static String dbUserName = servicesProperties.getConfig ("epim.db.userName", "notFound");
	protected static String dbUserPassword = servicesProperties.getConfig ("epim.db.userPassword", "notFound");
	/**
	 * Created once at class load from the epim.db.* properties, with "notFound" for any that are
	 * absent. It is shared by every instance of this class.
	 */
	private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

    /**
     * The method lock is per instance. Separate instances are not serialised, although they use
     * the same static pool.
     */
    public synchronized void doWork(String repositoryName, long itemId, int action, ItemObject currentItem, List diffList) throws Exception 
    {
		if (debugEnabled) appLogger.severe("PublicationMergeSpecTrigger.doWork: Trigger for repository=" + repositoryName + " itemId=" + itemId + " action=" + action);
		
		// Get a current instance of our helper class
		EpimHelper epimHelper = EpimHelper.getInstance();

		// Get the data from the current item
		CustomRepositoryItem itemData = (CustomRepositoryItem)currentItem;

		// Get an admin user session
		Bsession bSession = EpimCustomHelper.getAdminBsession();
		// Get EPIM to populate the Itemdata 
		itemData.setCurSession(bSession);
			
		HashMap<String, String> isChanged = new HashMap<String, String>();
		
		if (action == 3)		
		{
			// When a publication merge spec is removed, we have to remove any associated publication merge
			// nodes.
			try
			{
				String mergeSpecId = itemData.getDataByFormatAttrName("Merge Spec ID");
				if (mergeSpecId != null)
				{
					// Rewrites the ID as plain decimal text, e.g. "2.0E1" gives "20". A
					// non-numeric value throws here, and the outer catch logs it before any query
					// is built.
					String mergeSpecIdLiteral = new BigDecimal(mergeSpecId.trim()).toPlainString();
					DBQuery dbQuery = dbQueryPool.getQuery();
					// The value is wrapped in quotes only when the database type is PostgreSQL;
					// other databases get the bare number. The column name is resolved through
					// viewNameForAttribute.
					dbQuery.setSql("SELECT " + 
							dbQuery.identifiers("InternalRecordId") + 
							" FROM " + 
							dbQuery.identifiers("Publication Merge Node") +
							" WHERE " +
							dbQuery.identifiers(epimHelper.viewNameForAttribute("Publication Merge Node", "Merge Spec ID")) +
							" = " + 
							(dbQuery.getDatabaseType().equals("PostgreSQL") ? "'" + mergeSpecIdLiteral + "'" : mergeSpecIdLiteral));
	                if (debugEnabled) appLogger.severe("Find publication merge nodes SQL=" + dbQuery.getSql());
	                try
	                {
	                    DBResultSet results = dbQuery.executeQuery();
	                    if (results != null)
	                    {
	                        while (results.next())
	                        {
	                            String internalRecordId = results.getString(0);
	                            // A row whose first column does not parse as a long leaves id at
	                            // 0. The id > 0 test then skips it, and so does a zero or negative
	                            // id.
	                            long id = 0;
	                            try {
	                            	id = Long.parseLong(internalRecordId);
	                            } catch (Exception e) {
	                            	appLogger.severe("Failed to parse item id=" + internalRecordId + " for Publication Merge Spec=" + mergeSpecId);
	                            }
	                            if (id > 0)
	                            {
	                            	StringBuffer errors = new StringBuffer();
	                            	// When the delete fails, the message collected in errors is
	                            	// logged and the loop continues with the next row.
	                            	if (!epimHelper.deleteItem("Publication Merge Node", id, errors))
	                            		appLogger.severe("Failed to delete Publication Merge Node=" + id + ": " + errors.toString());
	                            }
	                        }
	                    }
	                }
	                catch (Exception e)
	                {
	        			Debug.err.println("Failed to retrieve Publication Merge Nodes for Merge Spec ID=" + mergeSpecId + ": " + e.getMessage());
	        			e.printStackTrace();
	        			// On a failed lookup the query is closed first, and freeQuery below still
	        			// returns it to the pool.
	        			dbQuery.close();               	
	                }
					
					dbQueryPool.freeQuery(dbQuery);
				}
			
			} 
			catch (Exception ex)
			{
				// Logs the Merge Spec ID parse error or any other lookup failure instead of
				// rethrowing it.
				appLogger.severe(ex);
			}
		}
		
		if (debugEnabled) appLogger.severe("PublicationMergeSpecTrigger.doWork: Exit ......");
	}	

}
