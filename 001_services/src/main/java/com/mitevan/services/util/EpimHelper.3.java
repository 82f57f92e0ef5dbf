package com.mitevan.services.util;
import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.EJBServer;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.RepositoryLink;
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
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class EpimHelper {

	private static EJBServer server = new EJBServer();
	private boolean useEjb = false;
	private Server binding = null;

	private Hashtable<String, Repository> repositories = new Hashtable<String, Repository>(); // name, repository
	
	private static int MAX_RETRY = 2;
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");
	
	/**
	 * Get items by key.
	 * @param repositoryName name of the repository to search
	 * @param keyAttribute name of the attribute key
	 * @param keyValue value of the key
	 * @param projectionList list of attributes to return in search
	 * @return Array of items that match the key
	 */
	public Hashtable[] getItemsByKey(String repositoryName, String keyAttribute, String keyValue, String[] projectionList) {
		HashMap<String,String> key = new HashMap<String, String>();
		key.put(keyAttribute, keyValue);
		return getItemsByKey(repositoryName, key, projectionList);
	}
	
	/**
	 * Get items by key.
	 * @param repositoryName name of the repository to search
	 * @param key Map of attributes that make up the key (<keyName, keyValue>)
	 * @param projectionList List of attributes to return in search
	 * @return Array of items that match the key
	 */
	public Hashtable[] getItemsByKey(String repositoryName, Map key, String[] projectionList) {
		Hashtable[] items = null;
		Repository repository = getRepository(repositoryName);
		if (debugEnabled)
			logInfo(null, "EpimHelper.getItemByKey(" + repositoryName + "["+repository+"], " + key + " projection=" + projectionList);
		if (repository != null) {
			SearchCondition[] searchConditions = new SearchCondition[key.size()];
			Iterator<String> keys = key.keySet().iterator();
			int condition = 0;
			while (keys.hasNext()) {
				String attributeName = keys.next();
				String value = (String)key.get(attributeName);
				if (value != null)
					searchConditions[condition++] = new SearchCondition(attributeName, "=", value, "", new Boolean(false));
				else
					searchConditions[condition++] = new SearchCondition(attributeName, "IS NULL", value, "", new Boolean(false));
			}
			
			items = getItems(repositoryName, projectionList, searchConditions);
		}
		return items;
	}

	/**
	 * Get the linked items
	 * @param parentRepositoryName parent repository
	 * @param childRepositoryName child repository
	 * @param itemIds parent items
	 * @param linkName link name
	 * @return Map containing key/value pairs of items that match the linked items
	 */
	public Map getLinkedItems(String parentRepositoryName, String childRepositoryName, String[] itemIds, String linkName) {
		logInfo(null, "EpimHelper.getLinkedItems(" + parentRepositoryName + ", " + linkName +")");
		Map linkedMap = new HashMap();
		
		getRepository(parentRepositoryName);
		getRepository(childRepositoryName);
		
		Repository repository = repositories.get(parentRepositoryName);
		
		Attribute[] attributeList = getAttributeList(parentRepositoryName);
		
		logInfo(null, "EpimHelper.getLinkedItems:repository="+repository+"  attributeList="+attributeList);

		if (repository != null && attributeList != null) {
			// create the search condition
			String itemIdList = "";
			for (int i = 0; i < itemIds.length; i++) {
				itemIdList += itemIds[i];
				if (i < itemIds.length-1)
					itemIdList += ",";
			}
			SearchCondition[] searchList = new SearchCondition[2];
			SearchCondition sc = new SearchCondition();
			sc.setAttributeName("ITEM_ID");
			sc.setOperator("IN");
			sc.setValue(itemIdList);
			sc.setDataType("VARCHAR");
			sc.setCaseInsensitiveSearch(new Boolean(false));
			searchList[0] = sc;
		
			Repository linkedRepo = (Repository) repositories.get(childRepositoryName);
			SearchCondition sc1 = new SearchCondition();
			sc1.setAttributeName("LINKED_REPOSITORY_ID");
			sc1.setOperator("IN");
			sc1.setValue(String.valueOf(linkedRepo.getRepositoryId()));
			sc1.setDataType("VARCHAR");
			sc1.setCaseInsensitiveSearch(new Boolean(false));
			searchList[1] = sc1;
			
			try {
				logInfo(null, "EpimHelper.getLinkedItems:initiating search using " + searchList.length  + " conditions...");
				com.mitevan.epim.webservice.Session session = getSession();
				String result = null;

				if (useEjb)
					result = server.searchItemWithLinkRelationshipPub(session, repository, searchList, null,
							true, 1L, 100L);
				else
					result = binding.searchItemWithLinkRelationshipPub(session, repository, searchList, null,
						true, 1L, 100L);
				
				logInfo(session, "EpimHelper.getLinkedItems:result=" + result);
				
				linkedMap = parseLinkedRelationshipResult(result);
			
				session = freeSession(session);
			} catch (Exception e) {
				logError(null, "EpimHelper.getLinkedItems: failed: " + e.getMessage());
				e.printStackTrace();
			}
		}
		
		return linkedMap;
	}

	/**
	 * Parse the XML in the search result
	 * @param result XML result from the search
	 * @return map containing key/value pairs of linked item ids
	 */
	public HashMap<String, List<String>> parseLinkedRelationshipResult(String result) {
		HashMap<String, List<String>> items = new HashMap<String, List<String>>();
		
		SAXBuilder sb = new SAXBuilder();
		// reject DOCTYPE declarations so no external entities are resolved
		sb.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try {
			Document doc = sb.build(new StringReader(result));
			Element e = doc.getRootElement();
			if (e == null) {
				logInfo(null, "EpimHelper.parseLinkedRelationshipResult: no items found");
				return null;
			}
			Iterator<Element> children = (Iterator<Element>) e.getChildren().iterator();
			while (children != null && children.hasNext()) {
				Element child = (Element)children.next();
				if (child.getName().equalsIgnoreCase("item")) {
					Iterator<Element> grandChildren = (Iterator<Element>) child.getChildren().iterator();
					while (grandChildren != null && grandChildren.hasNext()) {
						String itemId = null;
						List<String> childItems = new ArrayList<String>();
						while (grandChildren.hasNext()) {
							Element grandChild = (Element)grandChildren.next();
							if (grandChild.getName().equalsIgnoreCase("itemId")) {
								itemId = grandChild.getValue();
							} else if (grandChild.getName().equalsIgnoreCase("linkRelationshipList")) {
								Iterator<Element> linkListChildren = grandChild.getChildren().iterator();
								// only the first child of the link relationship list is examined
								if (linkListChildren != null && linkListChildren.hasNext()) {
									Element linkListChild = linkListChildren.next();
									if (linkListChild.getName().equalsIgnoreCase("linkRelationship")) {
										Iterator<Element> linkRelChildren = linkListChild.getChildren().iterator();
										while (linkRelChildren != null && linkRelChildren.hasNext()) {
											while (linkRelChildren.hasNext()) {
												Element linkRelChild = linkRelChildren.next();
												if (linkRelChild.getName().equalsIgnoreCase("linkedItemList")) {
													Iterator<Element> linkItemListChildren = linkRelChild.getChildren().iterator();
													while (linkItemListChildren != null && linkItemListChildren.hasNext()) {
														while (linkItemListChildren.hasNext()) {
															Element linkItemListChild = linkItemListChildren.next();
				
															if (linkItemListChild.getName().equalsIgnoreCase("linkedItem")) {
																Iterator<Element> linkItemChildren = linkItemListChild.getChildren().iterator();
																while (linkItemChildren != null && linkItemChildren.hasNext()) {
																	while (linkItemChildren.hasNext()) {
																		Element linkItemChild = linkItemChildren.next();
																		if (linkItemChild.getName().equalsIgnoreCase("linkedItemId"))
																			childItems.add(linkItemChild.getValue());
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}								
							}
							if (childItems != null && childItems.size() > 0)
								items.put(itemId, childItems);
						}
					}
				}
			}
		} catch (JDOMException e) {
			log("EpimHelper.parseLinkedRelationshipResult: parse failed: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			log("EpimHelper.parseLinkedRelationshipResult: parse failed: " + e.getMessage());
			e.printStackTrace();
		}

		
		return items;
	}

	/**
	 * Add links to an item.
	 * @param repositoryName parent repository
	 * @param itemId parent item id
	 * @param linkName link name
	 * @param isParent is item a parent
	 * @param linkedItemIds linked ids
	 * @throws Exception can throw Exception
	 */
	public void addManualLinkItems(String repositoryName, String itemId, String linkName, boolean isParent, String[] linkedItemIds) throws Exception {
		try {
			getRepository(repositoryName);
			
			Repository repository1 = (Repository) repositories.get(repositoryName);
			
			KeyValuePair[] kvp = new KeyValuePair[linkedItemIds.length];
			for(int i = 0; i < linkedItemIds.length; i++)
			    kvp[i] = new KeyValuePair(linkedItemIds[i], linkedItemIds[i]);
			
			com.mitevan.epim.webservice.Session session = getSession();
			String result = null;
			
			if (useEjb)
				result = server.addManualLinkRelationshipItems(session, repository1, Long.parseLong(itemId), linkName, isParent, kvp);
			else
				result = binding.addManualLinkRelationshipItems(session, repository1, Long.parseLong(itemId), linkName, isParent, kvp);
			
			logInfo(session, "EpimHelper.addManualLinkItems: Result for itemId " + itemId + "=" + result);
			
			session = freeSession(session);
		} catch (Exception e) {
			logError(null, "EpimHelper.addManualLinkItems failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Remove a manually-created link to an item.
	 * @param repositoryName main repository name
	 * @param itemId item to remove the links
	 * @param linkName name of the link
	 * @param isParent true if the parent id is an item in the main repository
	 * @param linkedItemIds linked ids in the remote repository
	 * @throws Exception
	 */
	public void removeManualLinkItems(String repositoryName, String itemId, String linkName, boolean isParent, String[] linkedItemIds) throws Exception {
		try {
			getRepository(repositoryName);
			
			Repository repository1 = (Repository) repositories.get(repositoryName);
			
			KeyValuePair[] kvp = new KeyValuePair[linkedItemIds.length];
			for(int i = 0; i < linkedItemIds.length; i++)
			    kvp[i] = new KeyValuePair(linkedItemIds[i], linkedItemIds[i]);
			
			com.mitevan.epim.webservice.Session session = getSession();
			String result = null;
			
			if (useEjb)
				result = server.removeManualLinkRelationshipItems(session, repository1, Long.parseLong(itemId), linkName, isParent, kvp);
			else
				result = binding.removeManualLinkRelationshipItems(session, repository1, Long.parseLong(itemId), linkName, isParent, kvp);

			logInfo(session, "EpimHelper.removeManualLinkItems: Result for itemId " + itemId + "=" + result);

			session = freeSession(session);
		} catch (Exception e) {
			logError(null, "EpimHelper.removeManualLinkItems failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Remove all manual links to an item.  Uses #getLinkedItems to find the linked items.
	 * @param parentRepositoryName parent repository name
	 * @param childRepositoryName child repository name
	 * @param itemId parent item name
	 * @param linkName link name
	 * @param isParent is the link parent to linked items
	 * @return true if links were removed
	 * @throws Exception Exception
	 */
	public boolean removeAllManualLinkItems(String parentRepositoryName, String childRepositoryName, String itemId, String linkName, boolean isParent) throws Exception {
		boolean removed = false;
		try {
			getRepository(parentRepositoryName);
			
			Repository parentRepository = (Repository) repositories.get(parentRepositoryName);
			
			Map linkedItems = getLinkedItems(parentRepositoryName, childRepositoryName, new String[] { itemId }, linkName);
			List linkedItemIds = (List)linkedItems.get(itemId);
			if (linkedItemIds != null && linkedItemIds.size() > 0) {
				KeyValuePair[] kvp = new KeyValuePair[linkedItemIds.size()];
				for(int i = 0; i < linkedItemIds.size(); i++) {
					String link = (String)linkedItemIds.get(i);
					kvp[i] = new KeyValuePair(link, link);
				}
				
				com.mitevan.epim.webservice.Session session = getSession();
				String result = null;
				
				if (useEjb)
					result = server.removeManualLinkRelationshipItems(session, parentRepository, Long.parseLong(itemId), linkName, isParent, kvp);
				else
					result = binding.removeManualLinkRelationshipItems(session, parentRepository, Long.parseLong(itemId), linkName, isParent, kvp);
				
				removed = true;
				
				logInfo(session, "EpimHelper.removeAllManualLinkItems: Result for itemId " + itemId + "=" + result);

				session = freeSession(session);
			} else {
				logError(null, "EpimHelper.removeAllManualLinkItems: no linked items for itemId="+itemId);
			}
		} catch (Exception e) {
			logError(null, "EpimHelper.removeAllManualLinkItems failed: " + e.getMessage());
			e.printStackTrace();
		}
		
		return removed;
	}

	/**
	 * Import links.  The job is submitted to the server and this method waits for it to complete.
	 * @param parentRepositoryName repository to link to
	 * @param childRepositoryName child repository
	 * @param linkName name of the link
	 * @param fileName name of the link file
	 * @param parentCols columns in the parent repository attributes used to match child items
	 * @param childCols columns in the child repository attributes used to match the parent items
	 * @return true if the import ran without an exception
	 * @throws Exception Exception
	 */
	public boolean importLinks(String parentRepositoryName, String childRepositoryName, String linkName, String fileName, String parentCols, String childCols) throws Exception {
		boolean imported = false;
		
		try {
			getRepository(parentRepositoryName);
			getRepository(childRepositoryName);
			
			Repository parentRep = (Repository) repositories.get(parentRepositoryName);
			Repository childRep = (Repository) repositories.get(childRepositoryName);
			
			int linkId = getLinkId(parentRepositoryName, linkName);
			
			String fileDelimiter = ",";
			String fileTextQualifier = "\"";
			int fileStartRow = 2;
			int fileStopRow = 1000000;
			
			com.mitevan.epim.webservice.Session session = getSession();
			long returnValue = 0;
			
			if (useEjb)
				returnValue = server.importLink(session, parentRep, childRep, fileName, fileDelimiter, fileTextQualifier, fileStartRow, fileStopRow, linkId, parentCols, childCols);
			else
				returnValue = binding.importLink(session, parentRep, childRep, fileName, fileDelimiter, fileTextQualifier, fileStartRow , fileStopRow, linkId, parentCols, childCols);
			
			session = freeSession(session);
			
			// wait until the link job completes
			StringBuffer errors = new StringBuffer();
			waitForCompletedJobStatus(returnValue, 5, errors);
			
			imported = true;
		} catch (Exception e) {
			logError(null, "EpimHelper.importLinks failed: " + e.getMessage());
			e.printStackTrace();
		}
		
		return imported;
	}

	/**
	 * Get the link id.
	 * @param repositoryName repository name
	 * @param linkName link name
	 * @return link id
	 */
	public int getLinkId(String repositoryName, String linkName) {
		int linkId = 0;
		
		getRepository(repositoryName);
		RepositoryLink[] repLinks = this.getParentRepositoryLinkList(repositoryName);
		for(int i = 0; i < repLinks.length; i++){
			RepositoryLink rep = repLinks[i];
			if (rep.getName().equalsIgnoreCase(linkName)) {
				linkId = rep.getLinkId().intValue();
				break;
			}			
		}
		return linkId;
	}

	/**
	 * Get list of parent repository links
	 * @param repositoryName parent repository name
	 * @return array of repository links
	 */
	public RepositoryLink[] getParentRepositoryLinkList(String repositoryName) {
		RepositoryLink[] repoLinkArray = null;
		try {
			getRepository(repositoryName);
			Repository rep = (Repository) repositories.get(repositoryName);
			com.mitevan.epim.webservice.Session session = getSession();
			if (useEjb)
				repoLinkArray = server.getParentRepositoryLinkList(session, rep);
			else
				repoLinkArray = binding.getParentRepositoryLinkList(session, rep);
			
			session = freeSession(session);
		} catch (Exception e) {
			logInfo(null, "EpimHelper.getParentRepositoryLinkList failed: " + e.getMessage());
			e.printStackTrace();
		}
		return repoLinkArray;
	}

	/**
	 * Update all items based on the attribute key.
	 * @param repositoryName repository to search
	 * @param keyAttribute attribute used to match
	 * @param keyValue keyvalue to match
	 * @param item item keys/values to update
	 * @param trigger should system triggers be executed
	 * @param errors error object to return attribute name validation failures during update
	 * @return number of items been updated
	 */
	public int updateItems(String repositoryName, String keyAttribute, String keyValue, HashMap<String, String> item, boolean trigger, StringBuffer errors) {
		int itemsUpdated = 0;
		
		// create the search conditions
		SearchCondition[] searchConditions = new SearchCondition[1];
		searchConditions[0] = new SearchCondition(keyAttribute, "=", keyValue, "INTEGER", new Boolean(false));

		// get the projection list for the search results
		String[] projectionList = { "itemId", keyAttribute };
		
		Repository repository = getRepository(repositoryName);
		Attribute[] attributeList = getAttributeList(repositoryName);
		
		if (debugEnabled)
			logInfo(null, "EpimHelper.updateItems:repository="+repository+"  attributeList="+attributeList);

		if (repository != null && attributeList != null) {
			searchConditions = convertSearchConditions(repositoryName, searchConditions);

			// search EPIM for the key
			Hashtable[] result = null;
			
			if (debugEnabled)
				logInfo(null, "EpimHelper.updateItems:Searching");

			result = getItems(repositoryName, projectionList, searchConditions);
	
			if (result != null && result.length > 0) {
				logInfo(null, "EpimHelper.updateItems:Found " + result.length + " items.  result[0]=" + result[0]);

				for (int i=0; i < result.length; i++) {
					long itemId = 0;
					try {
						itemId = Long.parseLong((String)result[i].get("itemId"));
					} catch (NumberFormatException e) {
						logError(null, "EpimHelper.updateItems: Unable to parse internal id="+result[i].get("itemId"));
					}
					if (itemId > 0) {
						if (updateItem(repositoryName, itemId, item, errors))
							itemsUpdated++;
					}
				}
			}
		}
		return itemsUpdated;
	}

	/**
	 * Update items based on the search conditions
	 * @param repositoryName repository to search
	 * @param item item keys/values to update
	 * @param searchConditions conditions to match items
	 * @param trigger should system triggers be executed
	 * @return job id if successful, -1 if rejected or failed
	 */
	public long updateItems(String repositoryName, HashMap<String, String> item, SearchCondition[] searchConditions, boolean trigger) {
		long jobId = -1;
		
		Repository repository = getRepository(repositoryName);
		getAttributeList(repositoryName);
		
		if (debugEnabled)
			logInfo(null, "EpimHelper.updateItems(" + repositoryName + "["+repository+"], " + item.size());

		if (repository != null) {
			// create the updateItems parameters
			KeyValuePair[] kvp = new KeyValuePair[item.size()];
			int index = 0;
			Iterator<String> attr = item.keySet().iterator();
			while (attr.hasNext()) {
				String attributeName = (String)attr.next();
				String key = systemName(repositoryName, attributeName);
				String value = (String)item.get(attributeName);
				
				if (debugEnabled)
					logInfo(null, "EpimHelper.updateItems: attribute("+index+") name=" + attributeName + " key=" + key + " value=" + value);

				kvp[index++] = new KeyValuePair(key, value);
			} 
			
			// update the attributes
			searchConditions = convertSearchConditions(repositoryName, searchConditions);

			com.mitevan.epim.webservice.Session session = getSession();
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled)
						logInfo(session, "EpimHelper.updateItems: attempting to update items");
						
					if (useEjb)
						jobId = server.updateItemsTriggerOption(session, repository, kvp, searchConditions,
								true, trigger);
					else
						jobId = binding.updateItemsTriggerOption(session, repository, kvp, searchConditions,
								true, trigger);
					retry = 0;
					if (debugEnabled)
						logInfo(session, "EpimHelper.updateItems: jobId="+jobId);
				} catch (Exception e) {
					logError(session, "EpimHelper.updateItems: updateItemsTriggerOption failed: " + e.getMessage());
					e.printStackTrace();
					retry--;
					if (retry > 0)
						session = reconnectToEpim(session);
				}
			}
			session = freeSession(session);
		} else {
			if (debugEnabled)
				logInfo(null, "EpimHelper.updateItems: repository " + repositoryName + " not found.");
		}
		
		return jobId;
	}
	
	/**
	 * Update items in a saved set based on the search conditions
	 * @param repositoryName repository to search
	 * @param item item keys/values to update
	 * @param savedSetName name of the saved set
	 * @param searchConditions conditions to match items
	 * @param trigger should system triggers be executed
	 * @return job id if successful, -1 if rejected or failed
	 */
	public long updateItems(String repositoryName, HashMap<String, String> item, String savedSetName, SearchCondition[] searchConditions, boolean trigger) {
		long jobId = -1;
		
		Repository repository = getRepository(repositoryName);
		getAttributeList(repositoryName);
		SavedSet savedSet = getSavedSet(repositoryName, savedSetName);
		
		if (debugEnabled)
			logInfo(null, "EpimHelper.updateItems(" + repositoryName + "["+repository+"], " + item.size() + " savedSet: "+savedSet);

		if (repository != null && savedSet != null) {
			// create the updateItems parameters
			KeyValuePair[] kvp = new KeyValuePair[item.size()];
			int index = 0;
			Iterator<String> attr = item.keySet().iterator();
			while (attr.hasNext()) {
				String attributeName = attr.next();
				String key = systemName(repositoryName, attributeName);
				String value = (String)item.get(attributeName);
				
				if (debugEnabled)
					logInfo(null, "EpimHelper.updateItems: attribute("+index+") name=" + attributeName + " key=" + key + " value=" + value);

				kvp[index++] = new KeyValuePair(key, value);
			} 
			
			// update the attributes
			searchConditions = convertSearchConditions(repositoryName, searchConditions);
			
			com.mitevan.epim.webservice.Session session = getSession();
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled)
						logInfo(session, "EpimHelper.updateItems: attempting to update items");

					if (useEjb)
						jobId = server.updateItemsTriggerOption(session, repository, kvp, searchConditions,
								true, trigger);
					else
						jobId = binding.updateItemsTriggerOption(session, repository, kvp, searchConditions,
								true, trigger);
					retry = 0;
					if (debugEnabled)
						logInfo(session, "EpimHelper.updateItems: jobId="+jobId);
				} catch (Exception e) {
					logError(session, "EpimHelper.updateItems: updateItemsTriggerOption failed: " + e.getMessage());
					e.printStackTrace();
					retry--;
					if (retry > 0)
						session = reconnectToEpim(session);
				}
			}
			session = freeSession(session);
		} else {
			if (repository == null)
				logInfo(null, "EpimHelper.updateItems: repository " + repositoryName + " not found.");
			if (savedSet == null)
				logInfo(null, "EpimHelper.updateItems: saved set " + savedSetName + " not found.");
		}
		
		return jobId;
	}

}
