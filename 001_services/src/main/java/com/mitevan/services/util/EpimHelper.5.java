package com.mitevan.services.util;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.EJBServer;
import com.mitevan.epim.webservice.ItemHistory;
import com.mitevan.epim.webservice.ItemHistoryDiff;
import com.mitevan.epim.webservice.ItemState;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.Server;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import org.hibernate.Session;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class EpimHelper
{	
	private static EJBServer server = new EJBServer();
	private boolean useEjb = false;
    private Server binding = null;
    private Bsession adminBsession = null;
    private boolean useBsession = false;    

    private Hashtable<String, Repository> repositories = new Hashtable<>();
    private Session bsessionHibernateSession = null;
    
	private static int MAX_RETRY = 2;
	
	private static boolean debugEnabled = EpimHelper.servicesProperties.getConfig("debug.enabled","true").equalsIgnoreCase("true");


	/**
	 * Creates a new item using the attribute key-value pairs.
	 * @param item - a Map containing the key-value pairs for attributes to set in the new item
	 * @param errors - A buffer containing any errors encountered
	 * @return long - returns the item id retrieved from the database after the commit is successfully completed.
	 */
	public long createItem (String repositoryName, Map item, boolean trigger, StringBuffer errors)
	{		
        if(useBsession)
        {
            return bsessionCreateItem(repositoryName, item, trigger, errors);
        }
		long itemId = -1;
		Repository repository = getRepository(repositoryName);
		logInfo(null,"EpimHelper.createItem("+repositoryName+"["+repository+"], "+item.size());
		if(repository != null)
		{	
			//create a set of key value pairs to be used to create the item
			KeyValuePair[] kvp = new KeyValuePair[item.size()];
			int index = 0;
			Iterator<String> attr = item.keySet().iterator();
			while(attr.hasNext())
			{
				String attributeName = attr.next();
				String key = systemName(repositoryName, attributeName);
				String value = (String)item.get(attributeName);
				kvp[index++] = new KeyValuePair(key, value);
			}
            com.mitevan.epim.webservice.Session session = getSession();
        	int retry = MAX_RETRY;
        	while(retry > 0) 
			{
				try
				{
					logInfo(session, "EpimHelper.createItem: attempting to create item");
					if(useEjb)
					{
						itemId = server.createItem(session, repository, kvp);					
					}
					else
					{
						itemId = binding.createItem(session,repository,kvp);
					}
					retry = 0;
					logInfo(session, "EpimHelper.createItem: created item id=" + itemId);
				}
				catch(Exception e)
				{
					logError(session,"EpimHelper.update: createItem failed: " + e.getMessage());
					e.printStackTrace();
					errors.append("Create Item failed: "+e.getMessage());
					retry--;
					if(retry > 0)
					{
						session = reconnectToEpim(session);
					}
				}
			}
        	session = freeSession(session);

		}
		else
		{
			if(debugEnabled){logInfo(null,"EpimHelper.createItem: repository " + repositoryName + " not found.");}
			errors.append("Repository '"+repositoryName + "' not found.");
		}
		return itemId;
	}

    /**
     * bsessionCreateItem
     *
     * Creates a new item using the key-values pairs provided with no options to skip streams or set trigger option.
     *
     * @param item - a Map that contains key-value pairs for defining the new item
     * @param errors - a StringBuffer for holding any errors
     * @return - item ID if the create was successful, else -1
     */
    public long bsessionCreateItem (String repositoryName, Map item, StringBuffer errors)
    {
        return bsessionCreateItem (repositoryName, item, true, errors);
    }

    /**
     * bsessionCreateItem
     *
     * Creates a new item with the attribute key-value pairs specified.
     *
     * @param item - a Map containing the key-value pairs for attributes and their values.
     * @param trigger - the trigger option passed on to the item creation.
     * @param errors - a StringBuffer for holding any errors
     * @return - item ID if the create is successful, else -1
     */
    public long bsessionCreateItem (String repositoryName, Map item, boolean trigger, StringBuffer errors)
    {
        long itemId = -1;
        MasterRepositoryObject repository = bsessionGetRepository(repositoryName);
        if(debugEnabled){logInfo(null,"EpimHelper.bsessionCreateItem("+repositoryName+"["+repository+"], "+item.size());}
        if(repository != null)
        {
            //create a Map containing the attribute name and value for creating the new item
            HashMap<String, String> idValMap = new HashMap();
            int index = 0;
            Iterator<String> attr = item.keySet().iterator();
            while(attr.hasNext())
            {
                String attributeName = attr.next();
                String key = systemName(repositoryName, attributeName);
                String value = (String)item.get(attributeName);
                idValMap.put(key, value);
            }

            int retry = MAX_RETRY;
            while(retry > 0) 
            {
                try
                {
                    if(debugEnabled){logInfo(null, "EpimHelper.bsessionCreateItem: attempting to create item");}
                    CustomRepositoryItem cri = EpimCustomHelper.createItem(repository, idValMap, trigger, adminBsession);
                    if(cri != null) 
                    {
                        Long id = cri.getItemId();
                        if(id != null)
                        {
                            itemId = id.longValue();
                        }
                    }
                    else
                    {
                        errors.append("Create Item failed.");
                    }
                    retry = 0;
                    if(debugEnabled){logInfo(null, "EpimHelper.bsessionCreateItem: created item id=" + itemId);}
                }
                catch(Exception e)
                {
                    logError(null,"EpimHelper.bsessionCreateItem: createItem failed: " + e.getMessage());
                    e.printStackTrace();
                    errors.append("EpimHelper.bsessionCreateItem:  Create Item failed: "+e.getMessage());
                    retry--;
                    if(retry > 0)
                    {
                        try
                        {
                            setBsessionHibernateSession(EpimCustomHelper.resetDBSession(bsessionHibernateSession));
                        }
                        catch(Exception e1)
                        {
                            logError(null, "EpimHelper.bsessionCreateItem: failed to reset session: " + e1.getMessage());
                        }
                    }
                }
            }
        }
        else
        {
            if(debugEnabled){logInfo(null,"EpimHelper.createItem: repository " + repositoryName + " not found.");}
            errors.append("Repository '"+repositoryName + "' not found.");
        }
        return itemId;
    }

    public boolean deleteItem (String repositoryName, long itemId, StringBuffer errors)
	{
		boolean itemDeleted = false;

		Repository repository = getRepository(repositoryName);
		if(repository != null)
		{
            com.mitevan.epim.webservice.Session session = getSession();
        	int retry = MAX_RETRY;
        	while(retry > 0) 
			{
				try
				{
					if(debugEnabled){logInfo(session, "EpimHelper.deleteItem: attempting to delete itemId=" + itemId);}

					if(useEjb)
					{
						server.deleteItem(session, repository, itemId);					
					}
					else
					{
						binding.deleteItem(session, repository, itemId);
					}
					itemDeleted = true;
					retry = 0;
					if(debugEnabled){logInfo(session, "EpimHelper.deleteItem: deleted item");}
				}
				catch(Exception e)
				{
					errors.append("deleteItem() failed: "+e.getMessage());
					logError(session,"EpimHelper.deleteItem: deleteItem failed: " + e.getMessage());
					e.printStackTrace();
					retry--;
					if(retry > 0)
					{
						session = reconnectToEpim(session);
					}
				}
			}
        	session = freeSession(session);
		}
		else
		{
			errors.append("Repository " + repositoryName + " not found.");
			if(debugEnabled){logInfo(null,"EpimHelper.deleteItem: repository " + repositoryName + " not found.");}
		}
		return itemDeleted;
	}

	
	public HashMap<String, String> deleteItemsTriggerOption (String repositoryName, String savedSetName, 
			SearchCondition searchConditions[], boolean triggerOption)
	{
		HashMap<String, String> jobMap = null;
		//loads the repository into the cache if needed
		getRepository(repositoryName);
		Repository _tmpRep = repositories.get(repositoryName);
		if(debugEnabled){log("deleteItemsTriggerOption:  repository=" + _tmpRep);}
		if(_tmpRep != null)
		{
			SavedSet ss = null;
			if(savedSetName != null)
			{
				ss = new SavedSet();
				ss.setName(savedSetName);
			}
			if(debugEnabled){log("EpimHelper.deleteItems:converting search conditions");}
			
			if(searchConditions != null)
			{
				searchConditions = convertSearchConditions(repositoryName, searchConditions);				
			}
			com.mitevan.epim.webservice.Session session = getSession();
			long jobId = -1;
			int retry = MAX_RETRY;
			while(retry > 0) 
			{
				try
				{
					if(useEjb)
					{
						jobId = server.deleteItems(session, _tmpRep, ss, searchConditions,true,triggerOption);
					}
					else
					{
						jobId = binding.deleteItems(session, _tmpRep, ss, searchConditions,true,triggerOption);
					}
					retry = 0;
				}
				catch(Exception e)
				{
					log("EpimHelper.deleteItems: delete failed: " + e.getMessage());
					e.printStackTrace();
					retry--;
					if(retry > 0)
					{
						session = reconnectToEpim(session);
					}
				}
			}
        	session = freeSession(session);
			
			if(jobId > 0)
			{
				StringBuffer errors = new StringBuffer();
				jobMap = waitForCompletedJobStatus(jobId, 3, errors);					
			}
			
		}
		
		return jobMap;
	}

	
	/**
	 * For a given repository, deletes all item data.
	 * @param repositoryName Name of repository who's items will be deleted.
	 * @param errors Returns error text if an exception occurs.
	 * @return true if all data has been deleted, false if any exception occurred or the repository was not found.
	 */
	public boolean deleteAllRepositoryData (String repositoryName, StringBuffer errors)
	{
		boolean dataDeleted = false;

		Repository repository = getRepository(repositoryName);
		if(repository != null)
		{
            com.mitevan.epim.webservice.Session session = getSession();
        	int retry = MAX_RETRY;
        	while(retry > 0) 
			{
				try
				{
					if(debugEnabled){logInfo(session, "EpimHelper.deleteAllRepositoryData: attempting to delete all repository data");}

					if(useEjb)
					{
						server.deleteAllRepositoryData(session, repository);
					}
					else
					{
						binding.deleteAllRepositoryData(session, repository);
					}
					dataDeleted = true;
					retry = 0;
					if(debugEnabled){logInfo(session, "EpimHelper.deleteAllRepositoryData: all items deleted from repository");}
				}
				catch(Exception e)
				{
					errors.append("deleteAllRepositoryData() failed: "+e.getMessage());
					logError(session,"EpimHelper.deleteAllRepositoryData: deleteAllRepositoryData() failed: " + e.getMessage());
					e.printStackTrace();
					retry--;
					if(retry > 0)
					{
						session = reconnectToEpim(session);
					}
				}
			}
        	session = freeSession(session);
		}
		else
		{
			errors.append("Repository " + repositoryName + " not found.");
			if(debugEnabled){logInfo(null,"EpimHelper.deleteItem: repository " + repositoryName + " not found.");}
		}
		return dataDeleted;
	}

	/**
	 * Does validation and gets the resulting validation log to report back the errors found.  tries to cross reference
	 * each attribute with it's validation error. 
	 * @param repositoryName - name of repository for item
	 * @param itemId - item id for item to be validated
	 * @return TreeMap
	 */
	public TreeMap<String, String> validateItem (String repositoryName, String itemId)
	{
        if(useBsession)
        {
            return bsessionValidateItem(repositoryName, itemId);
        }
		Attribute[] attributeList = getAttributeList(repositoryName);
		
		TreeMap<String, String> attributeErrors = new TreeMap<>();
		StringBuffer validation = new StringBuffer();
		
		Repository repository = getRepository(repositoryName);
		long id = 0;
		try
		{
			id = Long.parseLong(itemId);
		}
		catch(NumberFormatException e)
		{
			logError(null,"EpimHelper.validateItem():unable to parse itemId=" + itemId+": "+e.getMessage());
			validation.append("Unable to parse itemId=" + itemId);
		}
		if(id > 0)
		{
			if(repository != null)
			{
                com.mitevan.epim.webservice.Session session = getSession();
            	int retry = MAX_RETRY;
            	while(retry > 0) 
				{
					try
					{
						if(debugEnabled){logInfo(session, "EpimHelper.validateItem: attempting to validate item");}

						ItemState itemState = null;	
						if(useEjb)
						{
							itemState = server.getItemState(session, repository, id, true);						
						}
						else
						{
							itemState = binding.getItemState(session, repository, id, true);
						}
						
						if(itemState.isErrorFound()) 
						{ 
							//must find all errors
							String validationLog = itemState.getValidationLog();
							logInfo(session, "EpimHelper.validateItem: validationLog="+validationLog);
							//Iterate through the xml to cross reference each validation stream for each attribute
							SAXBuilder sb = new SAXBuilder();
							//do not resolve external entities or DTDs
							sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
							sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
							StringReader sr = new StringReader(validationLog);
							
							try
							{
								//get an xml doc that can crawl
								Document doc = sb.build(sr);
								Element e = doc.getRootElement();
								//iterate through the doc elements which should be key - value pairs
								Iterator<Element> error = e.getChildren().iterator();
								while(error.hasNext())
								{
									Element errorElement = error.next();
									String attributeName = attributeName(errorElement.getName(), attributeList);
									String value = errorElement.getValue();
									if(value != null && value.trim().length() > 0)
									{
										String errors = (String)attributeErrors.get(attributeName);
										if(errors == null)
										{
											errors = value;
										}
										else
										{
											errors += "; " + value;
										}
										attributeErrors.put(attributeName, errors);
									}
								}
							}
							catch(Exception e)
							{
								logError(session, "EpimHelper.validateItem: Unable to parse validation log:" + e.getMessage());
							}
						 }
						retry = 0;
					}
					catch(Exception e)
					{
						logError(session, "EpimHelper.validateItem: validation failed: " + e.getMessage());
						e.printStackTrace();
						retry--;
						if(retry > 0)
						{
							session = reconnectToEpim(session);
						}
					}
				}
	        	session = freeSession(session);
			}
			else
			{
				if(debugEnabled){logInfo(null,"EpimHelper.validateItem: Cannot find both the product and item repositories");}
				validation.append("Repository " + repositoryName + " not found");
			}
		}
		
		if(validation.length() > 0)
		{
			attributeErrors.put("generalValidationErrors", validation.toString());
		}
		
		return attributeErrors;
	}
	
	
	/**
	 * Returns a validation log that is different than the other validateItem method.
	 * @param repositoryName - name of repository for item
	 * @param itemId - id of item to be validated
	 * @param name - name of the attribute in order to associate the name with the errors.
	 * @return String containing a similar validation message
	 */
	public String validateItem (String repositoryName, String itemId, String name)
	{
		StringBuffer validation = new StringBuffer();
		
		TreeMap validationErrors = validateItem(repositoryName, itemId);
		
		Iterator<String> errors = validationErrors.keySet().iterator();
		while(errors.hasNext())
		{
			String attributeName = errors.next();
			String error = (String)validationErrors.get(attributeName);
			if(error != null && error.trim().length() > 0)
			{
				if(validation.length() > 0)
				{
					validation.append("|");
				}
				validation.append(name+" - "+attributeName+":"+error);
			}
		}
		
		return validation.toString();
	}

    /**
     * bsessionValidateItem
     *
     * Performs a custom validation on an item and returns the validation problems.
     *
     * @param itemId - id of item to be validated
     * @return TreeMap of attribute names to their validation errors
     */
    public TreeMap bsessionValidateItem (String repositoryName, String itemId)
    {
        TreeMap attributeErrors = new TreeMap();
        StringBuffer validation = new StringBuffer();

        MasterRepositoryObject repository = bsessionGetRepository(repositoryName);
        HashMap<Long, BformatAttr> attributeMap = bsessionGetAttributeMap(repositoryName);
        HashMap<String, ArrayList<String>> validateMap = null;
        long id = 0;
        try
        {
            id = Long.parseLong(itemId);
        }
        catch(NumberFormatException e)
        {
            logError(null,"EpimHelper.bsessionValidateItem():unable to parse itemId=" + itemId+": "+e.getMessage());
            validation.append("Unable to parse itemId=" + itemId);
        }
        if(id > 0)
        {
            if(repository != null)
            {
                int retry = MAX_RETRY;
                while(retry > 0)
                {
                    try
                    {
                        logInfo(null, "EpimHelper.bsessionValidateItem: attempting to validate item");
                        validateMap = EpimCustomHelper.validateItem(repository, new Long(id), adminBsession, bsessionHibernateSession);
                        retry = 0;
                    }
                    catch(Exception e)
                    {
                        logError(null, "EpimHelper.bsessionValidateItem: validation failed: " + e.getMessage());
                        e.printStackTrace();
                        retry--;
                        if(retry > 0)
                        {
                            try
                            {
                                setBsessionHibernateSession(EpimCustomHelper.resetDBSession(bsessionHibernateSession));
                            }
                            catch(Exception e1)
                            {
                                logError(null, "EpimHelper.bsessionValidateItem: failed to reset session: " + e1.getMessage());
                            }
                        }
                    }
                }
            }
            else
            {
                logInfo(null,"EpimHelper.bsessionValidateItem: Cannot find both the product and item repositories");
                validation.append("Repository " + repositoryName + " not found");
            }
        }

        if(validateMap != null)
        {
            Iterator<String> attr = validateMap.keySet().iterator();
            while(attr.hasNext())
            {
                String fmtId = attr.next();
                BformatAttr formatAttr = attributeMap.get(new Long(fmtId.substring(2)));
                List errorList = (List)validateMap.get(fmtId);
                Iterator<String> errors = errorList.iterator();
                StringBuffer error = new StringBuffer();
                while(errors.hasNext())
                {
                    String message = errors.next();
                    if(error.length() > 0) { error.append(";  ");}
                    error.append(message);
                }
                String attributeName = formatAttr.getName();
                attributeErrors.put(attributeName, error.toString());
            }
        }

        if(validation.length() > 0)
        {
            attributeErrors.put("generalValidationErrors", validation.toString());
        }
        logInfo(null,"EpimHelper.bsessionValidateItem: attributeErrors="+attributeErrors);

        return attributeErrors;
    }
	
	/**
	 * Calls getItemHistoryAttrDiffList.  If a change occurred, then the old value will be returned and written back to the
	 * item.  If this was a newly added item then the item will be deleted.
	 * @param repositoryName - Name of the repository this item came from
	 * @param itemIdString - the id for the item in which to roll back
	 * @param errors - a buffer to hold any errors encountered.
	 * @return boolean true if rollback is successful
	 */
	public boolean rollbackItem (String repositoryName, String itemIdString, StringBuffer errors)
	{
		boolean rolledBack = false;
		long itemId = 0;
		try
		{
			itemId = Long.parseLong(itemIdString);
		}
		catch(NumberFormatException e)
		{
			logError(null,"EpimHelper.rollbackItem(): Unable to parse itemId=" + itemIdString);
		}
		
		Repository repository = getRepository(repositoryName);
		if(repository != null)
		{
	
			//get the current value
            com.mitevan.epim.webservice.Session session = getSession();
			ItemHistory history[] = null;
			int retry = MAX_RETRY;
			while(retry > 0) 
			{
				try
				{							
					if(debugEnabled){logInfo(session, "EpimHelper.rollbackItem(): Getting item history list for itemid=" + itemId);}
					if(useEjb)
					{
						history = server.getItemHistoryList(session, repository, itemId, null, null, 0L, 0L);						
					}
					else
					{
						history = binding.getItemHistoryList(session, repository, itemId, null, null, 0L, 0L);
					}
					
					if(debugEnabled){logInfo(session, "EpimHelper.rollbackItem(): got it="+history);}
					retry = 0;
				}
				catch(Exception e)
				{
					logError(session, "EpimHelper.rollbackItem(): Unable to retrieve history: " + e.getMessage());
					retry--;
					if(retry > 0)
					{
						session = reconnectToEpim(session);
					}
				}
			}
        	session = freeSession(session);
			
	
			if(history != null && history.length > 0)
			{
				if(debugEnabled){logInfo(null,"EpimHelper.rollbackItem(): Found item history length=" + history.length);}
				//If there is more than one history then something has changed and needs to be checked.
				if(history.length == 1)
				{
					//the item has only been inserted so nothing to roll back to you can delete
					if(debugEnabled){logInfo(null, "EpimHelper.rollbackItem(): deleting itemId=" + itemIdString);}
					if(deleteItem(repositoryName, itemId, errors))
					{
						rolledBack = true;
					}
				}
				else
				{
					ItemHistoryDiff itemHistoryDiff[] = null;
                    session = getSession();
					retry = MAX_RETRY;
					while(retry > 0) 
					{
						try
						{							
							if(debugEnabled){logInfo(session, "EpimHelper.rollbackItem(): getting history diff list");}
							itemHistoryDiff = binding.getItemHistoryAttrDiffList(session, history[0], history[1], true);
							if(debugEnabled){logInfo(session, "EpimHelper.rollbackItem(): got it");}
							retry = 0;
						}
						catch(Exception e)
						{
							logError(session, "EpimHelper.rollbackItem(): Unable to getItemHistoryAttrDiffList: " + e.getMessage());
							e.printStackTrace();
							retry--;
							if(retry > 0)
							{
								session = reconnectToEpim(session);
							}
						}
					}
		        	session = freeSession(session);
					
					//do a history diff list the old value will be in the history diff.
					if(itemHistoryDiff != null)
					{ 
						//roll back what changed to it's old value.
						if(debugEnabled){logInfo(null,"EpimHelper.rollbackItem(): Changes found - update to previous version");}
						HashMap<String, String> rollback = new HashMap<String, String>();
						for(int i=0; i < itemHistoryDiff.length; i++)
						{
							String attributeName = itemHistoryDiff[i].getName();
							String oldValue = itemHistoryDiff[i].getOldValue();
							String newValue = itemHistoryDiff[i].getNewValue();
							if(isDataAttribute(repositoryName, attributeName))
							{
								//only data attributes whose value actually changed are rolled back
								if((oldValue == null && newValue != null) ||
									(oldValue != null && newValue == null) || 
									(oldValue != null && !oldValue.equals(newValue)))
								{
									rollback.put(attributeName, oldValue);
								}								
							}
						}
						if(rollback.size() > 0)
						{
							if(updateItem(repositoryName, itemId, rollback, errors))
							{
								rolledBack = true;
							}							
						}
						else 
						{
							rolledBack = true; //technically we rolled back now to the current value since we found no difference
						}
					}
					else
					{
						//no history diff was found, so nothing is changed
						rolledBack = true; //technically we didn't change anything so it's rolled back
					}
				}
			}
			else
			{
				logInfo(null,"EpimHelper.rollbackItem(): No history found for item");
			}
		}
		else
		{
			logInfo(null,"EpimHelper.rollbackItem():  Repository " + repositoryName + " not found");
		}
		return rolledBack;
	}

	public Hashtable<String, String>[] parseResult(String result, Attribute[] attributeList)
	{
		Vector<Hashtable<String, String>> items = new Vector<Hashtable<String,String>>();
		
		SAXBuilder sb = new SAXBuilder();
		//do not resolve external entities or DTDs
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try
		{
			//get an xml doc that can crawl
			Document doc = sb.build(new StringReader(result));
			Element e = doc.getRootElement();
			if(e == null)
			{
				logInfo(null,"EpimHelper.parseResult: no items found");
				return null;
			}
			//iterate through the "item" elements of the doc
			Iterator<Element> children = e.getChildren().iterator();
			if(children != null && children.hasNext())
			{
				while(children.hasNext())
				{
					Element child = children.next();
					if(child.getName().equals("item"))
					{
						Hashtable<String, String> item = new Hashtable<String, String>(); 
						
						listChildren(child, item, attributeList);
						items.add(item);
					}
				}
			}			
		}
		catch (JDOMException e)
		{
			logError(null,"EpimHelper.parseResult: parse failed: "+e.getMessage());
			e.printStackTrace();
		}	
		catch(IOException e)
		{
			logError(null,"EpimHelper.parseResult: parse failed: "+e.getMessage());
			e.printStackTrace();				
		}
		
		Hashtable<String, String>[] foundItems = new Hashtable[items.size()];
		
		for(int i = 0; i < items.size(); i++)
		{
			foundItems[i] = (Hashtable<String, String>)items.get(i);
		}
			
		return foundItems;
	}
	
	public HashMap<String, String> parseResponse(String result)
	{
		if(debugEnabled)logInfo(null,"EpimHelper.parseResponse: response="+result);
		
		HashMap<String, String> response = new HashMap<String, String>();
		
		SAXBuilder sb = new SAXBuilder();
		//do not resolve external entities or DTDs
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try
		{
			//get an xml doc that can crawl
			Document doc = sb.build(new StringReader(result));
			Element e = doc.getRootElement();
			if(e == null)
			{
				logInfo(null,"EpimHelper.parseResponse: no items found");
				return null;
			}
			//iterate through the children of the job element which should be key - value pairs
			Element jobElement = e.getChild("job");
			if(jobElement != null)
			{
				Iterator<Element> children = jobElement.getChildren().iterator();
				if(children != null && children.hasNext())
				{
					while(children.hasNext())
					{
						Element child = children.next();
						response.put(child.getName(), child.getValue());
					}
				}
			}
			else
			{
				logError(null,"Unable to find job element in result");
			}
		}
		catch (JDOMException e)
		{
			logError(null,"EpimHelper.parseResponse: parse failed: "+e.getMessage());
			e.printStackTrace();
		}	
		catch(IOException e)
		{
			logError(null,"EpimHelper.parseResponse: parse failed: "+e.getMessage());
			e.printStackTrace();				
		}
		
		return response;
	}
	

}
