package com.mitevan.services.util;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.EJBServer;
import com.mitevan.epim.webservice.Property;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.Server;
import com.mitevan.epim.webservice.SortCondition;
import com.mitevan.epim.webservice.UserPreference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import org.hibernate.Session;

public class EpimHelper
{
	private static EpimHelper epimHelper = null;
	private static EJBServer server = new EJBServer();
	private boolean useEjb = false;
	private Server binding = null;
  private Bsession adminBsession = null;
  private boolean useBsession = false;

	
	// Cache of objects
	private Hashtable<String, Repository> repositories = new Hashtable<String, Repository>();
	private Hashtable<String, Attribute[]> attributes = new Hashtable<String, Attribute[]>();
  private Hashtable<String, HashMap<Long, BformatAttr>> bsessionAttributes = new Hashtable<String, HashMap<Long, BformatAttr>>();
  private Session bsessionHibernateSession = null;


	
	private static int MAX_RETRY = 2;
	private static boolean debugEnabled = EpimHelper.servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");
	
	/**
	 * This method reads the attribute list for a repository, loading it from EPIM and caching it when it is not cached yet.
	 * @param repositoryName
	 * @return
	 */
	public Attribute[] getAttributeList(String repositoryName) {
		Repository repository = this.getRepository(repositoryName);
		Attribute[] attributeList = (Attribute[]) attributes.get(repositoryName);
		
        // Not found, load the object from epim.
        if (repository == null || attributeList == null || attributeList.length == 0) {
        	com.mitevan.epim.webservice.Session session = this.getSession();
			this.logInfo(session, "EpimHelper.getAttributeList: Getting repository and attributes for " + repositoryName);
            int retry = MAX_RETRY;
            while (retry > 0) {
            	try {
                    // Capture the repository and its attribute list
            		if (this.useEjb) {
            			repository = server.getRepositoryByName(session, repositoryName, true);
            		} else {
            			repository = binding.getRepositoryByName(session, repositoryName, true);
            		}
                	if (repository != null) {
                		repositories.put(repositoryName, repository);
                	}

                	if (this.useEjb) {
                		attributeList = server.getRepositoryAttributeList(session, repository);
                	} else {
                		attributeList = binding.getRepositoryAttributeList(session, repository);
                	}
                    if (attributeList != null) {
                        attributes.put(repositoryName, attributeList);
                    }
                    retry = 0;
                } catch (Exception e) {
                	this.logInfo(session, "EpimHelper.getAttributeList: failed: " + e.getMessage());
                	retry--;
                	if (retry > 0) {
                		session = this.reconnectToEpim(session);
                	} else {
                		this.logError(session, "Unable to retrieve repository or attribute list");
                	}
					e.printStackTrace();
                }
            }
        	this.logInfo(session, "EpimHelper.getAttributeList: attributeList=" + attributeList);

			session = this.freeSession(session);
        }
        return attributeList;
	}

	/**
	 * This method reads the attribute list from bsession for a repository.
	 * @param repositoryName
	 * @return
	 */
	public HashMap<Long, BformatAttr> bsessionGetAttributeMap(String repositoryName) {
		MasterRepositoryObject repository = this.bsessionGetRepository(repositoryName);
		HashMap<Long, BformatAttr> bsessionAttributeMap = this.bsessionAttributes.get(repositoryName);

        // Not found, load the object from epim.
        if (bsessionAttributeMap == null || bsessionAttributeMap.size() == 0) {
			this.logInfo(null, "EpimHelper.bsessionGetAttributeList: Getting repository and attributes for " + repositoryName);
            if (repository != null) {
            	bsessionAttributeMap = EpimCustomHelper.getFormatAttrMap(repository);
                if (bsessionAttributeMap != null) {
                	bsessionAttributes.put(repositoryName, bsessionAttributeMap);
                } else {
                	this.logError(null, "EpimHelper.bsessionGetAttributeList: Failed to retrieve attribute list.");
                }
            } else {
            	this.logError(null, "EpimHelper.bsessionGetAttributeList:  Failed to retrieve repository for : " + repositoryName);

            }
        	this.logInfo(null, "EpimHelper.getAttributeList: bsessionAttributeMap=" + bsessionAttributeMap);
        }
        return bsessionAttributeMap;
	}

	/**
	 * This method loads a user preference object from EPIM
	 * @param userPreferenceName
	 * @param repositoryName
	 * @param errors
	 * @return
	 */
	public UserPreference getUserPreference(String userPreferenceName, String repositoryName, StringBuffer errors) {
        Repository repository = this.getRepository(repositoryName);
        UserPreference userPreference = null;
        
        if (repository != null) {
        	int retry = MAX_RETRY;
            com.mitevan.epim.webservice.Session session = this.getSession();

            while (retry > 0) {
                try {
                    // Capture the user preference
                	if (this.useEjb) {
                		userPreference = server.getUserPreferenceByName(session, repository, userPreferenceName);
                	} else {
                		userPreference = binding.getUserPreferenceByName(session, repository, userPreferenceName);
                	}
                    retry = 0;
                } catch (Exception e) {
                	this.logError(session, "EpimHelper.getUserPreference: failed: " + e.getMessage());
                	retry--;
                	if (retry > 0) {
                		session = this.reconnectToEpim(session);
                	} else {
                		errors.append("Unable to retrieve preference: " + e.getMessage());
                	}
					e.printStackTrace();
                }
            }
			session = this.freeSession(session);
        } else {
        	errors.append("GetUserPreference: Repository " + repositoryName + " not found in: " + this.repositories + "  ");
        }
        return userPreference;
	}
	

	
	/**
	 * This method returns the primary key for a repository
	 * @param repositoryName
	 * @return HashMap<String, String> <attribute name, "Yes">
	 */
	public HashMap<String, String> getPrimaryKeyForRepository(String repositoryName) {
		HashMap<String, String> primaryKey = null;
		Attribute[] attributes = this.getAttributeList(repositoryName);
		
		if (attributes != null && attributes.length > 0) {
			primaryKey = new HashMap<String, String>();
			for (int i=0; i < attributes.length; i++) {
				if (attributes[i].getPkeySeqNum() != null && attributes[i].getPkeySeqNum() > 0L) {
					primaryKey.put(attributes[i].getName(), "Yes");
				}
			}
		}
		return primaryKey;
	}

	/**
	 * This method returns the sequence of the primary key. 
	 * @param repositoryName
	 * @return HashMap<String, String> <key sequence, attribute name>
	 */
	public HashMap<String, String> getPrimaryKeyOrderForRepository(String repositoryName) {
		HashMap<String, String> primaryKey = null;
		Attribute[] attributes = this.getAttributeList(repositoryName);
		
		if (attributes != null && attributes.length > 0) {
			primaryKey = new HashMap<String, String>();
			for (int i=0; i < attributes.length; i++) {
				if (attributes[i].getPkeySeqNum() != null && attributes[i].getPkeySeqNum() > 0L) {
					primaryKey.put(attributes[i].getPkeySeqNum().toString(), attributes[i].getName());
				}
			}
		}
		return primaryKey;
	}

	/**
	 * This method returns a list of attributes in a repository which have a specific property.
	 * @param repositoryName
	 * @param propertyName
	 * @param propertyValue
	 * @return
	 */
	public String[] getAttributesWithProperty(String repositoryName, String propertyName, String propertyValue) {
		String[] attributes = null;
		
		// Load the repository attributes
		Attribute[] repoAttributes = epimHelper.getAttributeList(repositoryName);
		ArrayList attr = new ArrayList();
		this.logInfo(null, "EpimHelper.getAttributesWithProperty: Repository '" + repositoryName + "'  propertyName=" + propertyName + " propertyValue=" + propertyValue);
		if (repoAttributes != null) {
			for (int i=0; i < repoAttributes.length; i++) {
				Property[] properties = repoAttributes[i].getPropertyArray();
				if (properties != null) {
					for (int p=0; p < properties.length; p++) {
						if (properties[p].getPropertyName().equals(propertyName) && properties[p].getPropertyValue().equalsIgnoreCase(propertyValue)) {
							attr.add(repoAttributes[i].getName());
							break;
						}
					}
				}
			}
		} else {
			logError(null, "No attributes found for repository '" + repositoryName + "'  propertyName=" + propertyName);
		}
		logInfo(null, "EpimHelper.getAttributesWithProperty: found " + attr.size() + " attributes ");
		
		attributes = new String[attr.size()];
		for (int i=0; i < attributes.length; i++) {
			attributes[i] = (String)attr.get(i);
		}
		return attributes;
	}
	
 
	/**
	 * This method performs an item search for the first 1000 items. The projectionList is for attribute names,
	 * not system names. The projection list and the search conditions are converted to system names before the search.
	 *   
	 * <p><b>Example:</b>
	 * <blockquote><pre>
	 * SearchCondition[] searchConditions = new SearchCondition[1];
	 * searchConditions[0] = new SearchCondition("Name", "=", "SAMPLE", "", new Boolean(false));
	 * Hashtable<String, String>[] items = epimHelper.getItems(repositoryName, projectionList, searchConditions);
	 * </pre></blockquote>
	 *
	 * @param repositoryName
	 * @param projectionList
	 * @param searchConditions
	 * @return
	 */
	public Hashtable<String, String>[] getItems(String repositoryName, String[] projectionList, SearchCondition[] searchConditions) {
        if (debugEnabled) logInfo(null, "EpimHelper.getItems(" + repositoryName + ", " + projectionList + ")");
        Hashtable<String, String>[] items = null;
        Repository repository = this.getRepository(repositoryName);
        Attribute[] attributeList = this.getAttributeList(repositoryName);
        
        if (debugEnabled) logInfo(null, "EpimHelper.getItems:repository=" + repository + "  attributeList=" + attributeList);

        if (repository != null && attributeList != null) {
        	
        	// Convert the projection list to system names (API requirements)
        	String[] systemProjectionList = null;
        	if (projectionList != null) {
            	systemProjectionList = new String[projectionList.length];
            	for (int p=0; p < projectionList.length; p++) {
            		systemProjectionList[p] = this.systemName(projectionList[p], attributeList);
            	}
        	}
        	
        	// Convert the user search conditions to system names (API requirements)
        	searchConditions = this.convertSearchConditions(repositoryName, searchConditions);
        	
        	com.mitevan.epim.webservice.Session session = this.getSession();
            int retry = MAX_RETRY;
            while (retry > 0) {
            	try {
            		if (debugEnabled) logInfo(session, "EpimHelper.getItems:initiating search...");
            		
                	String result = null;
            		if (this.useEjb) {
            			result = server.searchItem(session, repository, searchConditions, null, true, systemProjectionList, 1L, 1000L);
            		} else {
            			result = binding.searchItem(session, repository, searchConditions, null, true, systemProjectionList, 1L, 1000L);
            		}

                	// Parse the string result
            		if (debugEnabled) {
            			String truncatedResult = result;
             			if (result != null && result.length() > 200) {
            				truncatedResult = result.substring(0, 200);
            			}
                        logInfo(session, "EpimHelper.getItems: result1=" + truncatedResult);
            		}                	
                	items = this.parseResult(result, attributeList);
                    retry = 0;
                } catch (Exception e) {
                	this.logError(session, "EpimHelper.getItems: failed: " + e.getMessage());
					e.printStackTrace();
                	retry--;
                	if (retry > 0) {
                		session = this.reconnectToEpim(session);
                	}
                }
            }
            session = this.freeSession(session);
        }
        
        if (debugEnabled) {
	        if (items != null) {
	        	logInfo(null, "EpimHelper.getItems:found a total of " + items.length + " items");
	        } else {
	        	logInfo(null, "EpimHelper.getItems:found no items");
	        }
        }

        return items;
	}
	
	/**
	 * This method performs a search for the item ids of a saved set. 
	 * @param repositoryName
	 * @param savedSetName
	 * @return
	 */
	public long[] getItemIdsForSavedSet(String repositoryName, String savedSetName) {
        long[] result = null;
        if (debugEnabled) logInfo(null, "EpimHelper.getItemIdsForSavedSet(" + repositoryName + ", " + savedSetName + ")");
        Repository repository = this.getRepository(repositoryName);
        Attribute[] attributeList = this.getAttributeList(repositoryName);
        
        if (debugEnabled) logInfo(null, "EpimHelper.getItemIdsForSavedSet:repository=" + repository + "  attributeList=" + attributeList);

        if (repository != null && attributeList != null) {
        	com.mitevan.epim.webservice.Session session = this.getSession();
            int retry = MAX_RETRY;
            while (retry > 0) {
            	try {
            		if (debugEnabled) logInfo(session, "EpimHelper.getItemIdsForSavedSet:initiating search...");
            		
            		if (this.useEjb) {
            			result = server.getItemIdsBySavedSetName(savedSetName,repository.getRepositoryId(), session);
            		} else {
            			result = binding.getItemIdsBySavedSetName(savedSetName,repository.getRepositoryId(), session);
            		}
            		
            		if (debugEnabled) {
            			logInfo(session, "EpimHelper.getItemIdsForSavedSet:result=" + result);            			
            		}
            			
                    retry = 0;
                } catch (Exception e) {
                	this.logError(session, "EpimHelper.getItemIdsForSavedSet: failed: " + e.getMessage());
					e.printStackTrace();
                	retry--;
                	if (retry > 0) {
                		session = this.reconnectToEpim(session);
                	}
                }
            }
            session = this.freeSession(session);
        }
        
        if (debugEnabled) {
	        if (result != null) {
	        	logInfo(null, "EpimHelper.getItemIdsForSavedSet:found a total of " + result.length + " items");
	        } else {
	        	logInfo(null, "EpimHelper.getItemIdsForSavedSet:found no items");
	        }
        }

        return result;
	}

	/**
	 * This method performs an item search for the items from start to end. The projectionList is for attribute
	 * names, not system names. The projection list and the search conditions are converted to system names
	 * before the search.
	 *
	 * @param repositoryName
	 * @param projectionList
	 * @param searchConditions
	 * @param start
	 * @param end
	 * @return
	 */
	public Hashtable[] getItems(String repositoryName, String[] projectionList, SearchCondition[] searchConditions, int start, int end) {
        if (debugEnabled) logInfo(null, "EpimHelper.getItems(" + repositoryName + ", " + projectionList + ")");
        Hashtable[] items = null;
        Repository repository = this.getRepository(repositoryName);
        Attribute[] attributeList = this.getAttributeList(repositoryName);
        
        if (debugEnabled) logInfo(null, "EpimHelper.getItems:repository=" + repository + "  attributeList=" + attributeList);

        if (repository != null && attributeList != null) {
        	
        	// Convert the projection list to system names (API requirements)
        	String[] systemProjectionList = null;
        	if (projectionList != null) {
            	systemProjectionList = new String[projectionList.length];
            	for (int p=0; p < projectionList.length; p++) {
            		systemProjectionList[p] = this.systemName(projectionList[p], attributeList);
            	}
        	}
        	
        	// Convert the user search conditions to system names (API requirements)
        	searchConditions = this.convertSearchConditions(repositoryName, searchConditions);
        	
        	com.mitevan.epim.webservice.Session session = this.getSession();
            int retry = MAX_RETRY;
            while (retry > 0) {
            	try {
            		if (debugEnabled) logInfo(session, "EpimHelper.getItems:initiating search...");
            		
                	String result = null;
            		if (this.useEjb) {
            			result = server.searchItem(session, repository, searchConditions, null, true, systemProjectionList, start, end);
            		} else {
            			result = binding.searchItem(session, repository, searchConditions, null, true, systemProjectionList, start, end);
            		}

                	// Parse the string result
            		if (debugEnabled) {
            			String truncatedResult = result;
             			if (result != null && result.length() > 200) {
            				truncatedResult = result.substring(0, 200);
            			}
                        logInfo(session, "EpimHelper.getItems: result2=" + truncatedResult);
            		}                	
                	items = this.parseResult(result, attributeList);
                    retry = 0;
                } catch (Exception e) {
                	this.logError(session, "EpimHelper.getItems: failed: " + e.getMessage());
					e.printStackTrace();
                	retry--;
                	if (retry > 0) {
                		session = this.reconnectToEpim(session);
                	}
                }
            }
            session = this.freeSession(session);
        }
        
        if (debugEnabled) {
	        if (items != null) {
	        	logInfo(null, "EpimHelper.getItems:found a total of " + items.length + " items");
	        } else {
	        	logInfo(null, "EpimHelper.getItems:found no items");
	        }
        }

        return items;
	}
	
	
	/**
	 * This method performs an item search with sort conditions for the items from start to end. The projection
	 * list, the search conditions and the sort conditions are converted to system names before the search.
	 * @param repositoryName
	 * @param projectionList
	 * @param searchConditions
	 * @param sortConditions
	 * @param andAll
	 * @param start
	 * @param end
	 * @return Hashtable<String, String>[]
	 */
	public Hashtable[] getItems(String repositoryName, String[] projectionList, SearchCondition[] searchConditions, SortCondition[] sortConditions, boolean andAll, int start, int end) {
        if (debugEnabled) logInfo(null, "EpimHelper.getItems(" + repositoryName + ", " + (projectionList != null ? projectionList.length : null) + ")");
        Hashtable[] items = null;
        Repository repository = this.getRepository(repositoryName);
        Attribute[] attributeList = this.getAttributeList(repositoryName);
        
        if (debugEnabled) logInfo(null, "EpimHelper.getItems:repository=" + repository + "  attributeList=" + attributeList);

        if (repository != null && attributeList != null) {
        	
        	// Convert the projection list to system names (API requirements)
        	String[] systemProjectionList = null;
        	if (projectionList != null) {
            	systemProjectionList = new String[projectionList.length];
            	for (int p=0; p < projectionList.length; p++) {
            		systemProjectionList[p] = this.systemName(projectionList[p], attributeList);
            	}
        	}
        	
        	// Convert the user sort and search conditions to system names (API requirements)
        	searchConditions = this.convertSearchConditions(repositoryName, searchConditions);
        	if (sortConditions != null) {
	        	for (int c=0; c < sortConditions.length; c++) {
	        		sortConditions[c].setAttributeName(this.systemName(sortConditions[c].getAttributeName(), attributeList));
	        	}
        	}
        	
        	com.mitevan.epim.webservice.Session session = this.getSession();
            int retry = MAX_RETRY;
            while (retry > 0) {
            	try {
            		if (debugEnabled) logInfo(session, "EpimHelper.getItems:initiating search...");
            		
                	String result = null;
            		if (this.useEjb) {
            			result = server.searchItem(session, repository, searchConditions, sortConditions, andAll, systemProjectionList, start, end);
            		} else {
            			result = binding.searchItem(session, repository, searchConditions, sortConditions, andAll, systemProjectionList, start, end);
            		}

                	// Parse the string result
            		if (debugEnabled) {
            			String truncatedResult = result;
             			if (result != null && result.length() > 200) {
            				truncatedResult = result.substring(0, 200);
            			}
                        logInfo(session, "EpimHelper.getItems: result3=" + truncatedResult);
            		}                	
                	items = this.parseResult(result, attributeList);
                    retry = 0;
                } catch (Exception e) {
                	this.logError(session, "EpimHelper.getItems: failed: " + e.getMessage());
					e.printStackTrace();
                	retry--;
                	if (retry > 0) {
                		session = this.reconnectToEpim(session);
                	}
                }
            }
            session = this.freeSession(session);
        }
        
        if (debugEnabled) {
	        if (items != null) {
	        	logInfo(null, "EpimHelper.getItems:found a total of " + items.length + " items");
	        } else {
	        	logInfo(null, "EpimHelper.getItems:found no items");
	        }
        }

        return items;
	}
	
	
	/**
	 * This method returns the item ids of a saved set.
	 * @param savedSetName
	 * @param repositoryName
	 * @return
	 */
	public long[] getItemIdsBySavedSetName(String savedSetName, String repositoryName) {
	    long[] itemIds = null;
	    
	    Repository repository = this.getRepository(repositoryName);
	    
	    com.mitevan.epim.webservice.Session session = this.getSession();
        int retry = MAX_RETRY;
        while (retry > 0) {
        	try {
        		if (this.useEjb) {
        			itemIds = server.getItemIdsBySavedSetName(savedSetName, repository.getRepositoryId(), session);
        		} else {
        			itemIds = binding.getItemIdsBySavedSetName(savedSetName, repository.getRepositoryId(), session);
        		}
                retry = 0;
            } catch (Exception e) {
            	this.log("EpimHelper.getItemIdsBySavedSetName: failed: " + e.getMessage());
				e.printStackTrace();
            	retry--;
            	if (retry > 0) {
            		session = this.reconnectToEpim(session);
            	}
            }
        }
        session = this.freeSession(session);
	    
		return itemIds;		
	}
	
	/**
	 * This method loops in pages of 1000 until all of the items that match the criteria are retrieved.
	 * @param repositoryName
	 * @param searchConditions
	 * @param projectionList
	 * @return
	 */
	public Hashtable[] getAllItems(String repositoryName, SearchCondition[] searchConditions, String[] projectionList) {
		ArrayList allItems = new ArrayList();
		
		int start = 1;
		int end = 0;
		boolean processing = true;
		while (processing) {
			end = start + 999;
	        if (debugEnabled) System.out.println("EpimHelper.getAllItems: retrieving " + start + " to " + end);
	        
	        
	        
			Hashtable[] items = null;
			items = epimHelper.getItems(repositoryName, projectionList, searchConditions, start, end);
			if (items != null) {
		        if (debugEnabled) System.out.println("EpimHelper.getAllItems: found " + items.length + " items");

				for (int i=0; i < items.length; i++) {
					allItems.add(items[i]);
				}
				
				if (items.length == 1000) {
					start = start + 1000;
				} else {
					processing = false;
				}
			} else {
				processing = false;
			}
		}

		
		Hashtable[] items = new Hashtable[allItems.size()];
		for (int i=0; i < allItems.size(); i++) {
			items[i] = (Hashtable) allItems.get(i);
		}
		
		return items;
	}

	
	/**
	 * This method returns the item associated with a primary key. If more than one key was found, only the
	 * first is returned.
	 * @param repositoryName
	 * @param keyAttribute
	 * @param keyValue
	 * @param projectionList
	 * @return
	 */
	public Hashtable<String, String> getItemByKey(String repositoryName, String keyAttribute, String keyValue, String[] projectionList) {
		HashMap<String, String> key = new HashMap<String, String>();
		key.put(keyAttribute, keyValue);
		return getItemByKey(repositoryName, key, projectionList);
	}
	
	/**
	 * This method returns the item associated with a primary key. If more than one key was found, only the
	 * first is returned.
	 * @param repositoryName
	 * @param key
	 * @param projectionList
	 * @return Hashtable<String, String>
	 */
	public Hashtable<String, String> getItemByKey(String repositoryName, Map<String, String> key, String[] projectionList) {
        Hashtable<String, String> item = null;
         
        if (this.useBsession) {
      		return this.bsessionGetItemByKey(repositoryName, key, projectionList);        	
        }
        
        Repository repository = this.getRepository(repositoryName);
        if (debugEnabled) logInfo(null, "EpimHelper.getItemByKey(" + repositoryName + "[" + repository + "], " + key + " projection=" + projectionList);
        if (repository != null) {
	        	// Build a search condition for each key attribute
	        	SearchCondition[] searchConditions = new SearchCondition[key.size()];
	        	Iterator<String> keys = key.keySet().iterator();
	        	int condition = 0;
	        	while (keys.hasNext()) {
	        		String attributeName = (String) keys.next();
	        		String value = (String) key.get(attributeName);	        		
	        		
	        		if (value != null) {
	        			searchConditions[condition++] = new SearchCondition(attributeName, "=", value, "", new Boolean(false));
	        		} else {
		        		searchConditions[condition++] = new SearchCondition(attributeName, "IS NULL", value, "", new Boolean(false));	        			
	        		}
				}
	        	
	        	Hashtable<String, String>[] items = this.getItems(repositoryName, projectionList, searchConditions);
	        	if (items != null && items.length > 0) {
	        		item = items[0];
	        	}
	        }
        
        
        return item;
	}
	
	
	/**
	 * This method returns the item associated with a primary key. If more than one key was found, only the
	 * first is returned.
	 * @param repositoryName
	 * @param key
	 * @param projectionList
	 * @return
	 */
	public Hashtable bsessionGetItemByKey(String repositoryName, Map key, String[] projectionList) {
        Hashtable item = null;
        MasterRepositoryObject repository = this.bsessionGetRepository(repositoryName);
        Attribute[] attributeList = this.getAttributeList(repositoryName);

        if (debugEnabled) logInfo(null, "EpimHelper.bsessionGetItemByKey(" + repositoryName + "[" + repository + "], " + key + " projection=" + projectionList);
        if (repository != null) {
	        	// Build a search condition for each key attribute, using system names
	        	SearchCondition[] searchConditions = new SearchCondition[key.size()];
	        	Iterator<String> keys = key.keySet().iterator();
	        	int condition = 0;
	        	String value = null;
	        	while (keys.hasNext()) {
	        		String attributeName = keys.next();
	        		value = (String) key.get(attributeName);
	        		if (value != null) {
	        			searchConditions[condition++] = new SearchCondition(this.systemName(repositoryName, attributeName), "=", value, "", new Boolean(false));
	        		} else {
		        		searchConditions[condition++] = new SearchCondition(this.systemName(repositoryName, attributeName), "IS NULL", value, "", new Boolean(false));	        			
	        		}
				}

	        	// Convert projectionlist to system names
	        	for (int p=0; p < projectionList.length; p++) {
	        		projectionList[p] = this.systemName(repositoryName, projectionList[p]);
	        	}

	        	int retry = MAX_RETRY;
	            while (retry > 0) {
	            	try {
	            		CustomRepositoryItemList itemList = EpimCustomHelper.searchRepositoryItemList(repository, searchConditions, true, projectionList, null, adminBsession);
	            		ArrayList items = itemList.getItems();
		            	if (items != null && items.size() > 0) {
		            		// Returning first item only
		            		CustomRepositoryItem cri = (CustomRepositoryItem) items.get(0);
		            		item = new Hashtable();
		            		Iterator<String> attr = cri.getItemMap().keySet().iterator();
		            		while (attr.hasNext()) {
								String systemName  = attr.next();
		            			CustomFormatAttrValue customValue = (CustomFormatAttrValue) cri.getItemMap().get(systemName);
		            			if (customValue != null) {
		            				value = customValue.getValue();
		            				if (value != null) {
		            					item.put(this.attributeName(systemName, attributeList), value);	
		            				}
		            			}
							}
		            	}
	                    
	                    retry = 0;
	                } catch (Exception e) {
	                	this.logError(null, "EpimHelper.bsessionGetItemByKey:  failed to retrieve item: " + e.getMessage());
						e.printStackTrace();
	                	retry--;
	                	if (retry > 0) {
	                		try {
								this.setBsessionHibernateSession(EpimCustomHelper.resetDBSession(this.bsessionHibernateSession));
							} catch (Exception e1) {
								this.logError(null, "EpimHelper.bsessionGetItemByKey: failed to reset session: " + e1.getMessage());
							}
	                	}
	                }
	            }
	        }
        
        
        return item;
	}
	

}
