/*
 * Checks that no other record in a repository holds the same value for the attribute being
 * validated. validate asks EpimHelper for the repository's primary key attributes and fills that
 * map with the current item's key values. It then searches the repository for records whose
 * attribute equals attrValue. Each returned record whose key values differ from the current item's
 * is a duplicate and is listed in errMsg; the current item's own record matches its key and is
 * skipped.
 */
package com.mitevan.services.validation;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.validation.BaseCustomValidationAction;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.EpimHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class IsUnique extends BaseCustomValidationAction
{
	private static final String REPOSITORY_NAME = "repositoryName";
	private static final String FOREIGN_KEY = "foreignKey";
	private static final String PRIMARY_KEY = "primaryKey";
	private static final String DATATYPE = "datatype";
	private static final String MATCH_MULTIPLE_RECORDS = "matchMultipleRecords(Y/N)";
	private static final int NUM_KEYS = 7;
	private static final ServicesProperties mouserProperties = ServicesProperties.getInstance();
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private static boolean debugEnabled = mouserProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

	
	private static EpimHelper epimHelper = null;
	public IsUnique(){}

	/**
	 * Only repositoryName is offered as a setting.
	 */
	public Collection getPropertyKeyList() throws Exception
	{
		ArrayList propertyList = new ArrayList();
		propertyList.add(REPOSITORY_NAME);
		return propertyList;
	}
	
	public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap propertyHash, StringBuffer errMsg) throws Exception
	{
		long systemTime = System.currentTimeMillis();
		long elapsedTime = 0;
		boolean valid = true;

		// Fetched again on every call and stored in the shared static field.
		epimHelper = EpimHelper.getInstance(true);
		if (debugEnabled)
		{
			logger.severe("IsUnique.validate: attrName=" + attrName + " attrValue=" + attrValue + " itemData=" + itemData + " propertyHash = " + propertyHash);
		}
		
		// A null or empty value passes without any search, so blank values may repeat across
		// records.
		if (attrValue == null || attrValue.length() == 0)
			return true;
		String repositoryName = (String)propertyHash.get(REPOSITORY_NAME);
		if (repositoryName == null)
		{
			errMsg.append("Configuration parameter: " + REPOSITORY_NAME + " is not defined.");
			return false;
		}
		HashMap primaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);
		if (primaryKey == null)
		{
			errMsg.append("Primary key for " + repositoryName + " not found.");
			return false;
		}
		
		// The key attribute names, in the map's iteration order, become the projection, so the
		// search returns just those fields; the same iteration order is used when results are
		// compared and formatted below.
		String projectionList[] = new String[primaryKey.size()];
		int index = 0;
		for (Iterator attrs = primaryKey.keySet().iterator(); attrs.hasNext();)
		{
			String attributeName = (String)attrs.next();
			projectionList[index++] = attributeName;
			String value = itemData.getDataByFormatAttrName(attributeName);
			if (value == null)
			{
				value = "";
			}
			// Overwrites each entry in the map returned by getPrimaryKeyForRepository with the
			// current item's value. Missing values become "", so they compare equal to missing
			// values in the results.
			primaryKey.put(attributeName, value);
		}
		SearchCondition searchConditions[] = new SearchCondition[1];
		searchConditions[0] = new SearchCondition(attrName, "=", attrValue, "INTEGER", new Boolean(false));

		if (debugEnabled)
		{
			logger.severe("IsUnique: curSession = " + itemData.getCurSession());
		}
		
		// Get the primary keys of all items in the repository that have the same value
		Hashtable[] items = epimHelper.getItems(repositoryName, projectionList, searchConditions);
		if (debugEnabled)
		{
			logger.severe("IsUnique: list=" + items);
			if (items != null)
			{
				logger.severe("IsUnique: items size=" + items.length);
			}
		}
		if (items != null && items.length > 0)
		{
			for (int i=0; i < items.length; i++)
			{
				HashMap recordValue = new HashMap();
				StringBuffer formattedPrimaryKey = new StringBuffer();
				for (Iterator attrs = primaryKey.keySet().iterator(); attrs.hasNext();)
				{
					String attributeName = (String)attrs.next();
					String value = (String)items[i].get(attributeName);
					if (value == null)
					{
						value = "";
					}
					recordValue.put(attributeName, value);
					if (formattedPrimaryKey.length() > 0)
					{
						formattedPrimaryKey.append(";  ");
					}
					formattedPrimaryKey.append(attributeName + "=" + value);
				}

				// HashMap equals compares every key-value pair, so a record that differs in any
				// key attribute counts as a duplicate. With current key id=5 and results id=5 and
				// id=9, errMsg becomes "Must be unique - duplicates found in: [id=9]  ".
				if (!primaryKey.equals(recordValue))
				{
					// The heading is appended only once, before the first duplicate; later
					// duplicates only add their bracketed keys.
					if (valid)
					{
						errMsg.append("Must be unique - duplicates found in: ");
						valid = false;
					}
					errMsg.append("[" + formattedPrimaryKey + "]  ");
				}
			}
		}
		if (debugEnabled)
		{
			elapsedTime = System.currentTimeMillis() - systemTime;
			logger.severe("IsUnique:" + attrName + " Total Elapsed Time: " + elapsedTime + "attrName=" + attrName + " attrValue=" + attrValue);
		}
		
		return valid;
	}
	
	/**
	 * Empty entry point; it does nothing.
	 */
	public static void main (String args[])
	{
		
	}

}
