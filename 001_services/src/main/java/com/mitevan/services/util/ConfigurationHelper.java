/*
 * Lazily built shared instance that loads every Key/Value row of the Configuration table into an
 * in-memory map on the first getInstance call. Database settings are read from ServicesProperties
 * when the class loads and are used to build a DBQueryPool. Later calls return the cached map, and
 * getProperty looks keys up in it.
 */
package com.mitevan.services.util;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;

import java.util.HashMap;

public class ConfigurationHelper 
{
	
	private static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true");

	/**
	 * These static fields are initialised in textual order, so servicesProperties must be declared
	 * above them. A missing setting is passed to the pool as the literal "notFound".
	 */
	private static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
	private static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
	private static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
	private static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");

	private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
	
	private static ConfigurationHelper configurationHelper = null;
	
    private HashMap<String, String> keyValuePairs = null;

	public static synchronized ConfigurationHelper getInstance( ) {

        if (configurationHelper == null) {
        	configurationHelper = new ConfigurationHelper();
        	configurationHelper.keyValuePairs = new HashMap<String, String>();
    		
        	DBQuery dbQuery = dbQueryPool.getQuery();
    		// Column and table names go through dbQuery.identifiers before they are joined into
    		// the SQL.
    		dbQuery.setSql("select " +  dbQuery.identifiers("Key") + ", " +  dbQuery.identifiers("Value") + " from " + dbQuery.identifiers("Configuration"));
    		try {
    			DBResultSet results = dbQuery.executeQuery();
    			if (results != null) {
    				int index = 0;
    				while (results.next()) {
    					// Fields are read by zero-based position in select order: 0 is Key and 1
    					// is Value. For a duplicate key, the later row overwrites the earlier one.
    					String key = results.getString(0);
    					String value = results.getString(1);
    					configurationHelper.keyValuePairs.put(key, value);
    				}
    			}
    		} catch (Exception e) {
    			System.out.println("Failed to retrieving Price N Min rounding rule configuration.");
    			e.printStackTrace();
    			dbQuery.close();
    			dbQueryPool.freeQuery(dbQuery);
    			// The partly filled instance is returned to this caller, but the static reference
    			// is cleared, so the next getInstance call queries again.
    			ConfigurationHelper failedHelper = configurationHelper;
    			configurationHelper = null;
    			return failedHelper;
    		}
          
        }
        return configurationHelper;
	}

	public String getProperty(String key) {
		// Returns null for a key that is not in the table.
		return keyValuePairs.get(key);
	}
}
