/*
 * Turns rows returned by the CN_DequeueMessage database function into CN_Log items. For each row
 * with an internal record id, queue columns are copied to CN_Log fields through changeLogMap, the
 * record's primary-key columns are read from b_master_repository_item through changePkMap, and
 * EpimHelper creates the item. Each call runs the dequeue function once, because every branch of
 * the outer loop sets moreResults to zero. The single instance from getInstance holds no per-call
 * state; checkForChangeNotifications borrows one DBQuery from a static pool, returns it at the end
 * and returns an empty Hashtable.
 */
package com.mitevan.services.changenotification;

import bsh.NameSpace;
import bsh.UtilEvalError;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.util.Debug;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Process Change Notification dequeues change notification messages
 * and creates CN_Log records for them.
 */

public class ProcessChangeNotificationEpx {
	
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
   */
  public static final long ONE_DAY_MILLIS = 24L * 1000L * 60L * 60L;
	
  /**
   * Upper bound on outer-loop passes: 50 × 1000 = 50,000.
   */
  public static final long MAX_MESSAGES = 50L * 1000L;

  /** Persistent reference to services properties. */
  protected static final ServicesProperties servicesProperties =
      ServicesProperties.getInstance();
  /** Save debug properties. */
  protected static boolean debugEnabled = servicesProperties
      .getConfig("debug.ChangeNotificationEnabled", "false").equalsIgnoreCase(
          "true");
  /** Singleton instance reference. */
  protected static ProcessChangeNotificationEpx processChangeNotificationEpx = null;


	/**
	 * Connection settings are read once at class load; a missing property yields "notFound".
	 */
	private static String dbDriver = servicesProperties.getConfig(
	      "epim.db.driver", "notFound");
	private static String dbUrl = servicesProperties.getConfig("epim.db.url",
	      "notFound");
	private static String dbUserName = servicesProperties.getConfig(
	      "epim.db.userName", "notFound");
	private static String dbUserPassword = servicesProperties.getConfig(
	      "epim.db.userPassword", "notFound");

	/**
	 * One pool shared by all calls; each call borrows a single query and frees it before
	 * returning.
	 */
	private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl,
	      dbUserName, dbUserPassword);

  
	/**
	 * Each pair is {queue result column, CN_Log field}; for example, the changeId value is stored
	 * under CN_Change_ID.
	 */
	private static String[][] changeLogMap =
	{
		{"seqNumber", "CN_Log_ID"},
		{"changeId", "CN_Change_ID"},
		{"registryId", "CN_Registry_ID"},
		{"repositoryName", "CN_Repository_Name"},
		{"internalRecordId", "CN_Internal_Record_ID"},
		{"attributeName", "CN_Attribute_Name"},
		{"languageExt", "CN_Attribute_Language"},
		{"oldValue", "CN_Old_Value"},
		{"newValue", "CN_New_Value"},
		{"changedby", "CN_Changed_By"},
		{"action", "CN_Action"},
		{"changedDatetime", "CN_Changed_Datetime"},
	};

	/**
	 * Each pair is {b_master_repository_item column, CN_Log field}, added to the same field map
	 * after the queue columns.
	 */
	private static String[][] changePkMap =
	{
		{"PK_COL_1", "CN_PK1"},
		{"PK_COL_2", "CN_PK2"},
		{"PK_COL_3", "CN_PK3"},
		{"PK_COL_4", "CN_PK4"},
		{"PK_COL_5", "CN_PK5"}
	};

  /**
   * Create and return the only instance of ProcessChangeNotificationEpx.
   */
  public static synchronized ProcessChangeNotificationEpx getInstance() {

    if (debugEnabled) {

      Debug
          .err
          .println("before processChangeNotificationEpx="
              + processChangeNotificationEpx);
    }

    // Created lazily; the static synchronized method keeps two threads from each creating an
    // instance.
    if (processChangeNotificationEpx == null) {
      processChangeNotificationEpx = new ProcessChangeNotificationEpx();
    }

    if (debugEnabled) {
      Debug.err.println("after processChangeNotificationEpx="
          + processChangeNotificationEpx);
    }

    return processChangeNotificationEpx;
  }


  /**
   * Synchronized on the single instance, so only one call processes the queue at a time.
   */
  public synchronized Hashtable checkForChangeNotifications(NameSpace nameSpace)
  {

    EpimHelper epimHelper = EpimHelper.getInstance();

    Hashtable ht = new Hashtable();

    HashMap properties = retrieveWorkItemProperties(nameSpace);

    long moreResults = MAX_MESSAGES;

    // Looked up as "sys_workitem_uid" because getProperty turns dots into underscores; the value
    // is only logged.
    String workItemId = getProperty(properties, "sys.workitem.uid");

    String messagesProcessed = "No";

    int messagesFound = 0;
    int messagesUsed = 0;

    if (debugEnabled) {
      Debug.err.println("workItemId=" + workItemId);
    }

		String sql = null;

    DBQuery dbQuery = dbQueryPool.getQuery();


    com.mitevan.services.db.DBResultSet results = null;
    com.mitevan.services.db.DBResultSet pkResults = null;

    while (moreResults > 0)
    {
			moreResults--;

			dbQuery.setSql("Exec CN_DequeueMessage","select * from \"CN_DequeueMessage\"()");

			if (debugEnabled) {
	      Debug.err.println("sql=" + dbQuery.getSql());
	    }

			try
		  {
				results = dbQuery.executeQuery();

	      if (results != null) {

	        if (debugEnabled) {
	          Debug.err.println("Found " + results.getRowCount() + " queue records.");
	        }

					boolean process = true;

	        while (results.next() && process)
				  {
						String internalRecordId = results.getString("internalRecordId");

				    // Rows with a null internalRecordId are skipped without creating a CN_Log
				    // item.
				    if (internalRecordId != null)
						{
							HashMap create = new HashMap();
							for (int i = 0; i < changeLogMap.length; i++)
							{
								create.put(changeLogMap[i][1], results.getString(changeLogMap[i][0]));
							}

							// The id is concatenated into the SQL as a bare number.
							sql = "select PK_COL_1,PK_COL_2,PK_COL_3,PK_COL_4,PK_COL_5 from b_master_repository_item where item_id = "+internalRecordId;
							dbQuery.setSql(sql);

							if (debugEnabled) {
			          Debug.err.println("pk sql=" + sql);
			        }

							try
						  {
								// Replaces the shared query's SQL while the dequeue result is
								// still being read; only the first matching row's primary-key
								// columns are copied.
								pkResults = dbQuery.executeQuery();

					      if (pkResults != null) {

					        if (debugEnabled) {
					          Debug.err.println("Found " + pkResults.getRowCount() + "  repository records.");
					        }

									if (pkResults.next() && process)
				      		{
										for (int i = 0; i < changePkMap.length; i++)
										{
											create.put(changePkMap[i][1], pkResults.getString(changePkMap[i][0]));
										}
									}

								}
							}
				      catch (SQLException e)
							{
								// On failure the item is still created below, without the
								// primary-key fields.
								dbQuery.close();
			          e.printStackTrace();
			          Debug.err.println("Unable to retrieve the primary key for record: "+e.getMessage());
							}

							StringBuffer errors = new StringBuffer();


							if (debugEnabled)
							{
								Debug.err.println("Creating CN_Log record: "+create);
							}

	  					// createItem returns 0 on failure, with details appended to errors; any
	  					// other value is the new item id.
	  					long id = epimHelper.createItem("CN_Log",create,false,errors);

							if (debugEnabled)
							{
								Debug.err.println("CN_Log record ID="+id);
							}

							// A failure stops further dequeue calls, but the remaining rows of the
							// current result are still processed.
							if (id == 0l)
							{
								Debug.err.println("Failed to create CN_Log record: "+create+": "+errors);
								moreResults = 0l;
							}
						}
					}

					// Ends the outer loop after the first dequeue result has been handled.
					moreResults = 0l;

				}
				else
				{
					moreResults = 0l;
				}
			}
			catch (SQLException e)
      {
				// A dequeue failure closes the query and ends the loop; the query is still
				// returned to the pool below.
				dbQuery.close();
        e.printStackTrace();
        Debug.err.println("Unable to dequeue a record: "+e.getMessage());
				moreResults = 0l;
			}
		}

		dbQueryPool.freeQuery(dbQuery);

		return ht;
  }

  /**
   * Retrieves the work item's properties for processing
   * 
   * @return the work item properties
   */
  public HashMap retrieveWorkItemProperties(NameSpace nameSpace) {

    // Each variable is cast to String; a UtilEvalError is printed, and the variable is stored with
    // a null value.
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
    }

    return properties;
  }

  /**
   * Default version that assigns null as the default value.
   * 
   */
  public String getProperty(HashMap properties, String key) {

    // Dots become underscores before lookup; for example, "sys.workitem.uid" reads
    // "sys_workitem_uid". Returns null when the key is absent.
    return (String) properties.get(key.replace('.', '_'));
  }

  /**
   * Returns the property value, or the default value when it is not set.
   * 
   * @param properties the work item properties.
   * @param key property name; dots are looked up as underscores.
   * @param defaultValue replacement value to use when key has no value.
   */
  public String getProperty(HashMap properties, String key, String defaultValue) {

    String value = null;

    value = (String) properties.get(key.replace('.', '_'));

    // The default replaces only null, either an absent key or a stored null; an empty string is
    // returned as is.
    if (value == null) {
      value = defaultValue;
    }

    return value;
  }
}
