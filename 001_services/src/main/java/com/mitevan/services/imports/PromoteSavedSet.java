/*
 * Promotes the items of a named saved set from a staging repository to a production repository,
 * one item at a time. processFile reads and checks the arguments, then asks EpimHelper for three
 * things: the staging primary-key attributes, all attribute names, and the saved set's item ids.
 * For each id it fetches the item, builds its key and validates it. A valid item has its data
 * attributes written to production by that key; an invalid one has each of its validation errors
 * logged. Counts of processed, promoted and failed items go to updateImportStatus at the end.
 */
package com.mitevan.services.imports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class PromoteSavedSet extends BaseCustomProcessFile 
{
	/**
	 * Keys looked up in the args map passed to processFile; the same strings label the arguments
	 * registered in defineArguments.
	 */
	public static final String REPOSITORY_NAME = "repositoryName";
	public static final String REPOSITORY_VIEW = "repositoryView";
	public static final String PRODUCTION_REPOSITORY_NAME = "productionRepositoryName";
	public static final String SAVED_SET_NAME = "savedSetName";


	/**
	 * Shared singletons set once when the class loads; recordExists uses this epimHelper, while
	 * processFile takes its own local instance.
	 */
	protected static final ServicesProperties servicesProperties;
	protected static EpimHelper epimHelper;

    static {
    	servicesProperties = ServicesProperties.getInstance();
    	epimHelper = EpimHelper.getInstance();    	
    }

	private static boolean debugEnabled;
	static
	{
		debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
	}
	
	public PromoteSavedSet()
	{
		super();
	}
	
	public String getDescription()
	{
		return "Promotes the valid records in the designated saved set to Production.";
	}
	
	public void defineArguments()
	{
		addArgument(REPOSITORY_NAME, "name of staging repository containing saved set");
		addArgument(REPOSITORY_VIEW, "name of view for the staging repository");
		addArgument(SAVED_SET_NAME, "name of the saved set containing the records to be promoted");
	}
	
	/**
	 * Returns fileName unchanged when all four arguments are present, even if some items fail
	 * validation or promotion. Returns null when any argument is missing or blank, after recording
	 * each missing one in msgs.
	 */
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) 
	{		
		String newFileName = fileName;
		
		EpimHelper epimHelper = EpimHelper.getInstance();
		String uncompressDirectory = directoryName;
		EmailUtil emailUtil = EmailUtil.getInstance();
		
		String jobStatus = "Completed";
		
		logReport("Promote valid records in saved set.");		

		logReport("arguments = " + args);
		String repositoryName = (String)args.get(REPOSITORY_NAME);
		String repositoryView = (String)args.get(REPOSITORY_VIEW);
		String productionRepositoryName = (String)args.get(PRODUCTION_REPOSITORY_NAME);
		String savedSetName = (String)args.get(SAVED_SET_NAME);

		logDebug("repositoryName=" + repositoryName + " repositoryView=" + repositoryView + " productionRepositoryName=" + productionRepositoryName);

		logReport("Staging Repository: " + repositoryName);
		logReport("Saved Set: " + savedSetName);
		logReport("Production Repository: " + productionRepositoryName);
		
		// Every check runs even after one fails, so msgs lists all missing arguments, not only the
		// first.
		boolean validArgs = true;
		if (repositoryName == null || repositoryName.trim().length() == 0)
		{
			logError(msgs, "Argument " + REPOSITORY_NAME + " not defined.");			
			validArgs = false;
		}
		if (repositoryView == null || repositoryView.trim().length() == 0)
		{
			logError(msgs, "Argument " + REPOSITORY_VIEW + " not defined.");			
			validArgs = false;
		}
		if (productionRepositoryName == null || productionRepositoryName.trim().length() == 0)
		{
			logError(msgs, "Argument " + PRODUCTION_REPOSITORY_NAME + " not defined.");			
			validArgs = false;
		}
		if (savedSetName == null || savedSetName.trim().length() == 0)
		{
			logError(msgs, "Argument " + SAVED_SET_NAME + " not defined.");			
			validArgs = false;
		}

		int processCount = 0;
		int updateCount = 0;
		int errorCount = 0;
		
		if (validArgs)
		{
			HashMap targetPrimaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);
			logDebug("primaryKey=" + targetPrimaryKey);

			String [] projectionList = epimHelper.allAttributesForRepository(repositoryName);
			// The ids come back as longs and are turned into strings with ""+ids[i] for the lookup
			// and validation calls below.
			long[] ids = epimHelper.getItemIdsForSavedSet(repositoryName, savedSetName);
			
			// A null or empty id array skips the loop, but a Completed status with zero counts is
			// still reported.
			if (ids != null && ids.length > 0)
			{
				logReport("Found " + ids.length + " records to promote.");
				
				for (int i = 0; i < ids.length; i++)
				{			
					Hashtable item = epimHelper.getItemByKey(repositoryName, "itemId", ""+ids[i], projectionList);
					
					// construct current primaryKey
					HashMap key = new HashMap();
					// Copies only the primary-key attributes from the fetched item, e.g. key names
					// {sku, locale} and an item {sku=A1, locale=en, name=Bolt} give {sku=A1,
					// locale=en}; this key, not the staging itemId, identifies the record in
					// production.
					for (Iterator attr = targetPrimaryKey.keySet().iterator(); attr.hasNext();)
					{
						String attributeName = (String)attr.next();						
						String value = (String)item.get(attributeName);
						key.put(attributeName, value);
					}
					
					// Every id in the saved set counts as processed, whether it later validates or
					// not.
					processCount++;			
					
					logReport("Processing record: " + key);
					
					// validate
					TreeMap validationErrors = epimHelper.validateItem(repositoryName, ""+ids[i]);
					
					// Only an empty error map lets the item through; a non-empty map holds
					// attribute names as keys with their messages as values.
					if (validationErrors.size() == 0)
					{
						// no validation errors - promote to Production
						logReport("\tNo validation errors - promoting to Production");
						
						// construct data attributes to update
						HashMap update = new HashMap();
						for (Iterator attr = item.keySet().iterator(); attr.hasNext();)
						{
							String attributeName = (String)attr.next();
							
							// Non-data attributes are left out, so only data values are copied to
							// production.
							if (epimHelper.isDataAttribute(repositoryName, attributeName))
							{
								String value = (String)item.get(attributeName);
								update.put(attributeName, value);
							}								
						}
						
						StringBuffer errors = new StringBuffer();
						// A false result counts as an error and the text collected in errors is
						// logged; items rejected by validation above are not counted in
						// errorCount.
						if (epimHelper.updateItemByKey(productionRepositoryName, key, update, false, true, errors))
						{
							logReport("\t\tRecord promoted successfully");
							updateCount++;
						}
						else
						{
							logReport("\t\tFailed to promote record: " + errors);
							errorCount++;
						}
					}
					else
					{
						// validation errors - don't promote
						logReport("\tValidation errors found - record not promoted");
						
						for (Iterator attr = validationErrors.keySet().iterator(); attr.hasNext();)
						{
							String attributeName = (String)attr.next();
							String errorMessage = (String)validationErrors.get(attributeName);
							
							logReport("\t\t" + attributeName + " - " + errorMessage);
						}
					}
				}
			}
			else
			{
				logReport("Saved set does not contain any records.");
			}
			
			// The status is Completed whenever the arguments were valid, whatever errorCount ends
			// up as.
			updateImportStatus(""+processCount, ""+updateCount, "0", "0", ""+errorCount, "Completed", msgs.toString());
			
			logReport("Promoted " + updateCount + " out of " + processCount + " records with " + errorCount + " errors.");
		}
		else
		{
			jobStatus = "Error";			
			updateImportStatus("0", "0", "0", "0", "0", jobStatus, msgs.toString());
			newFileName = null;
		}
			
		return newFileName;
	}

	/**
	 * Looks the key up through the given view and returns true only when a non-empty item comes
	 * back; the errors buffer is filled by the helper but not returned.
	 */
	private boolean recordExists(String repositoryName, String viewName, HashMap targetPrimaryKey, String[] projectionList)
	{
		boolean recordExists = false;
		
		StringBuffer errors = new StringBuffer();
		
		logDebug("Checking for existing record: " + targetPrimaryKey);
		Hashtable item = epimHelper.getItemByKeyFromView(repositoryName, viewName, targetPrimaryKey, projectionList, errors);
		if (item != null && item.size() > 0)
			recordExists = true;
	

		logDebug("Existing record: " + item + " recordExists=" + recordExists);
		
		return recordExists;
	}
}
