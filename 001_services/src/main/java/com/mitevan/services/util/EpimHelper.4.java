package com.mitevan.services.util;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.EJBServer;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.Property;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.Server;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import org.hibernate.Session;

public class EpimHelper {

	private static EJBServer server = new EJBServer(); 
	private boolean useEjb = false;
	private Server binding = null;
	
	private Bsession adminBsession = null;
	private boolean useBsession = false;
	private Connection bsessionConn = null;
	private Session bsessionHibernateSession = null;
	
	private static int MAX_RETRY = 2;
	
	protected static DBQueryPool dbQueryPool = new DBQueryPool(
			EpimHelper.dbDriver, EpimHelper.dbUrl, EpimHelper.dbUserName, EpimHelper.dbUserPassword);

	private static boolean debugEnabled = EpimHelper.servicesProperties
			.getConfig("debug.enabled", "true")
			.equalsIgnoreCase("true") ? true
			: false;
	
	public long updateItemsBySavedSet(String repositoryName,
			HashMap<String, String> item, String savedSetName, SearchCondition[] searchConditions, boolean trigger) {

		long jobId = -1L;
		Repository repository = getRepository(repositoryName);
		getAttributeList(repositoryName);

		if (debugEnabled)
			logInfo(null, "EpimHelper.updateItemsBySavedSet("
					+ repositoryName + "[" + repository + "]" + ", "
					+ item.size() + " savedSetName="+savedSetName);

		if (repository != null) {
			KeyValuePair[] kvp = new KeyValuePair[item.size()]; 
			int index = 0;
			
			for (Iterator attr = item.keySet().iterator(); attr.hasNext();) {
				String attributeName = (String) attr.next();
				String key = systemName(repositoryName, attributeName);
				String value = (String) item.get(attributeName);
				
				if (debugEnabled) {
					logInfo(null, "EpimHelper.updateItemsBySavedSet: attribute("+index+") name="+attributeName+" key="+key+" value="+value);
				}
				
				kvp[index++] = new KeyValuePair(key, value);
			} //for
			
			if (searchConditions != null) {
				searchConditions = convertSearchConditions(repositoryName, searchConditions);
			}
			
			SavedSet savedSet = getSavedSet(repositoryName, savedSetName);	
			if (savedSet != null) {
				com.mitevan.epim.webservice.Session session = getSession();
				int retry = MAX_RETRY;
				while (retry > 0) {
					try {
						if (debugEnabled) {
							logInfo(session,"EpimHelper.updateItemsBySavedSet: attempting to update items"); 
						}
						if (useEjb) {
							jobId = server.updateItemsBySavedSet(session, repository, savedSet, kvp, searchConditions, true, trigger);
						} else {
							jobId = binding.updateItemsBySavedSet(session, repository, savedSet, kvp, searchConditions, true, trigger);
						}
						retry = 0;
						if (debugEnabled) {
							logInfo(session, "EpimHelper.updateItemsBySavedSet: jobId="+jobId);
						}
					} catch (Exception e) {
						logError(session, "EpimHelper.updateItemsBySavedSet: updateItemsBySavedSet failed: " + e.getMessage());
						e.printStackTrace();
						if (--retry > 0) session = reconnectToEpim(session);
					} //catch
				} //while (retry >0)
				session = freeSession(session);
			} else {
				logError(null,"EpimHelper.updateItemsBySavedSet: could not find saved set: " + savedSetName);
			}
		} else if (debugEnabled) 
			logInfo(null, "EpimHelper.updateItemsBySavedSet: repository "
					+ repositoryName + " not found.");
		return jobId;
	} //updateItemsBySavedSet
	
	public String systemName(String attributeName, Attribute[] attributeList) {
		String systemName = attributeName;
		
		for (int i=0; i < attributeList.length; i++) {
			if (attributeList[i].getName().equalsIgnoreCase(attributeName)) 
			{ systemName = attributeList[i].getSystemName();
				break;
			}
		}
		return systemName;
	}
	
	/**
	 * Return the system name for a repository attribute, given the attribute name. 
	 * Defaults to the attribute name if not found. 
	 * 
	 * @param attributeName
	 * @return 
	 */
	public String systemName(String repositoryName, String attributeName) {
		String systemName = attributeName;
		Attribute[]attributeList = getAttributeList(repositoryName);

		if (attributeList != null) {
			for (int i=0; i < attributeList.length; i++) {
				if (attributeList[i].getName().equalsIgnoreCase(attributeName)) {
					systemName = attributeList[i].getSystemName();
					break;
				}
			}
		}
		return systemName;
	} //systemName
	
	/**
	 * Return the attribute name for a repository attribute, given the system name. 
	 * Defaults to the system name if not found. 
	 * 
	 * @param systemName
	 * @return 
	 */
	public String attributeName(String systemName, Attribute[] attributeList) {
		String attributeName = systemName;
		for (int i=0; i < attributeList.length; i++) {
			if (attributeList[i].getSystemName().equalsIgnoreCase(systemName)) 
			{ 
				attributeName = attributeList[i].getName();
				break;
			}
		}
		return attributeName;
	} //attributeName
	
	public String bsessionSystemName(String attributeName, String repositoryName) {
		String systemName = attributeName;
		HashMap<Long,BformatAttr>attributeMap = bsessionGetAttributeMap(repositoryName);
		
		for (Iterator<Long>attr = attributeMap.keySet().iterator();attr.hasNext();){
			Long attrId = attr.next();
			String name = attributeMap.get(attrId).toString();
			if (name.equals(attributeName)){
				systemName = "F_"+attrId.toString();
				break;
			}
		}
		
		return systemName;
	}
	
	public String bsessionAttributeName(String systemName, String repositoryName) {
		String attributeName = systemName;
		return attributeName;
	} //attributeName
	
	/**
	 * Return an array of all attribute names for a repository.
	 * @param repositoryName
	 * @return
	 */
	public String[] allAttributesForRepository(String repositoryName) {
		
		if (debugEnabled) 
			logInfo(null, "EpimHelper.allAttributesForRepository("
					+ repositoryName + ")");
		Attribute[] attributeList = getAttributeList(repositoryName);
		String []allAttributes = null;

		if (attributeList != null) {
			allAttributes = new String[attributeList.length];
			for (int i=0; i < attributeList.length; i++) {
				allAttributes[i] = attributeList[i].getName();
			}
		}
		return allAttributes;
	} //allAttributesForRepository
	
	/**
	 * Return an array of all data attribute names for a repository.
	 * @param repositoryName
	 * @return
	 */
	public String[] allDataAttributesForRepository(String repositoryName) {
		
		if (debugEnabled) 
			logInfo(null, "EpimHelper.allAttributesForRepository("
					+ repositoryName + ")");
		Attribute[] attributeList = getAttributeList(repositoryName);
		String []allAttributes = null;

		if (attributeList != null) {
			allAttributes = new String[attributeList.length];
			for (int i=0; i < attributeList.length; i++) {
				String systemName = attributeList[i].getSystemName();
				if (systemName != null && systemName.startsWith("F_")) {
					allAttributes[i] = attributeList[i].getName();
				}
			}
		}
		return allAttributes;
	} //allAttributesForRepository	
	
	/**
	 * Return an array of attribute names having the designated property attribute set 
	 * @param repositoryName
	 * @param propertyName
	 * @return
	 */
	public String[] allAttributesWithPropertyValue(String repositoryName,
			String propertyName, String propertyValue) {
		String []allMatchingAttributes = null;
		ArrayList matchingAttributes = new ArrayList();
		Attribute[] attributeList = getAttributeList(repositoryName);
		Property[] properties;
		String value;
		
		if (attributeList != null) {
			for (int a_ind=0; a_ind < attributeList.length; a_ind++) {
				properties = attributeList[a_ind].getPropertyArray();
				if (properties != null) {
					for (int p_ind = 0; p_ind < properties.length; p_ind++) {
						if (properties[p_ind].getPropertyName().equals(propertyName)) {
							value = properties[p_ind].getPropertyValue();
							if (value != null) {
								if (value.equals("1")) {
									matchingAttributes.add(attributeList[a_ind].getName());
									break;
								}
							}
						} //if
					} //for
				} //if
			} //for
		} //if
		
		allMatchingAttributes = new String[matchingAttributes.size()];
		for (int i2 = 0; i2 < matchingAttributes.size(); i2++) {
			allMatchingAttributes[i2] = (String)matchingAttributes.get(i2);
		} //for
		return allMatchingAttributes;
	} //allAttributesWithPropertyValue
	
	/**
	 * Return an array of all global attribute names for a repository.
	 * These are attributes where static indicator = 1;
	 * @param repositoryName
	 * @return
	 */
	public String[] allGlobalAttributesForRepository(String repositoryName) {
		
		if (debugEnabled) 
			logInfo(null, "EpimHelper.allGlobalAttributesForRepository("
					+ repositoryName + ")");
		Attribute[] attributeList = getAttributeList(repositoryName);
		ArrayList allGlobalAttributes = new ArrayList();
		String []allAttributes = null;

		if (attributeList != null) {
			allAttributes = new String[attributeList.length];
			for (int i=0; i < attributeList.length; i++) {
				boolean isDataAttribute = false;
				Long isStatic = attributeList[i].getStaticInd();
				if (attributeList[i].getSystemName().startsWith("F_")) {
					isDataAttribute = true;
				}
				if (isStatic != null && isStatic.longValue() == 1
						&& isDataAttribute) {
					allGlobalAttributes.add(attributeList[i].getName());
				}
			}
			allAttributes = new String[allGlobalAttributes.size()];
			for (int i=0; i < allAttributes.length; i++) {
				allAttributes[i] = (String)allGlobalAttributes.get(i);
			}
		}
		return allAttributes;
	} //allGlobalAttributesForRepository

	/**
	 * Return an array of all dynamic association attributes mapped to the repository at the node, (or any of its ancestors).
	 * @param repositoryName
	 * @param taxonomyNode
	 * @return
	 */
	public String[] allDynamicAttributesForRepositoryAndNode(
			String repositoryName, String taxonomyNode) {
		return allDynamicAttributesForRepositoryAssociationsAndNode(repositoryName, "Dynamic Association", taxonomyNode);
	} //allDynamicAttributesForRepositoryAndNode
	
	/**
	 * Return an array of all dynamic association attributes mapped to the repository
	 * for the specified association at the node, (or any of its ancestors).
	 * @param repositoryName
	 * @param associations
	 * @param taxonomyNode
	 * @return
	 */
	public String[] allDynamicAttributesForRepositoryAssociationsAndNode(
			String repositoryName, String associations, String taxonomyNode) {
		
		if (debugEnabled) 
			logInfo(null, "EpimHelper.allDynamicAttributesForRepositoryAndNode("
					+ repositoryName + ")");
		ArrayList dynamicAttributes = new ArrayList();
		
		DBQuery dbQuery = dbQueryPool.getQuery();
		
		//check the root, each ancestor and the node itself for matching mappings
		String []nodes = taxonomyNode.split("\\.");
		StringBuffer inheritedNode = new StringBuffer();
		DBResultSet attrResults = null;
		for (int n=0; n < nodes.length; n++) {
			if (inheritedNode.length() > 0) {
				inheritedNode.append(".");
			}
			inheritedNode.append(nodes[n]);
			dbQuery.setSql("SELECT f.NAME FROM B_DYN_ASSOC_ATTR_MAP dm join B_DYN_ASSOC d on dm.DYN_ASSOC_ID = d.DYN_ASSOC_ID join B_FORMAT_ATTR f on dm.FORMAT_ATTR_ID = f.FORMAT_ATTR_ID where d.NAME = '"
					+ associations.replaceAll("'", "''") + "' and dm.CODE_SET_DETAIL_CODE = '" + inheritedNode.toString().replaceAll("'", "''") +"' order by f.NAME");
		
			logInfo(null,"allDynamicAttributesForRepositoryAndNode SQL="+dbQuery.getSql());
			try {
				attrResults = dbQuery.executeQuery();
				if (attrResults != null) {
					while (attrResults.next()) {
						dynamicAttributes.add(attrResults.getString(0));
					}
				} else {
					logInfo(null,"No Dynamic attributes found for node "+inheritedNode);
				}
			} catch (SQLException e) {
				logError(null, "Unable to create query: "+e.getMessage());
				dbQuery.close();
			}
		} //for
		dbQueryPool.freeQuery(dbQuery);
		String []allAttributes = new String[dynamicAttributes.size()];
		for (int i = 0; i < allAttributes.length; i++) {
			allAttributes[i] = (String) dynamicAttributes.get(i);
		}
		return allAttributes;
	} //allDynamicAttributesForRepositoryAssociationsAndNode
	
	public Attribute getAttribute(String repositoryName, String attributeName) {
		Attribute attribute = null;
		Attribute[] attributeList = getAttributeList(repositoryName);
		if (attributeList != null) {
			for (int i=0;i<attributeList.length;i++) {
				if (attributeList[i].getName().equals(attributeName)) {
					attribute = attributeList[i];
					break;
				} //if
			} //for
		} //if
		return attribute;
	} //getAttribute
	
	public int setValidationStatusInSavedSet(int validationStatus,
			String repositoryName, String savedSetName) {

		if (debugEnabled)
			logInfo(null, "EpimHelper.setValidationStatusInSavedSet("
					+ validationStatus + "," + repositoryName + "," + savedSetName + ")");
		int rowsAffected = 0;
		DBQuery dbQuery = dbQueryPool.getQuery();
		dbQuery
				.setSql("UPDATE B_MASTER_REPOSITORY_ITEM set HAS_ERROR_IND = " + validationStatus 
						+ " FROM B_MASTER_REPOSITORY_ITEM as i JOIN " + dbQuery.identifiers(repositoryName) 
						+ " r on r.InternalRecordId = i.ITEM_ID join B_SAVED_SET_ITEM ssi on r.InternalRecordId = ssi.ITEM_ID"
						+ " join B_SAVED_SET ss on ssi.SAVED_SET_ID = ss.SAVED_SET_ID WHERE ss.NAME = '"
						+ String.valueOf(savedSetName).replace("'", "''") + "'"); 
						
		logInfo(null,"set validation state SQL="
				+ dbQuery.getSql());
		try {
			rowsAffected = dbQuery.executeUpdate();
		} catch (SQLException e) {
			logError(null, "Unable to create/execute query: "
							+ e.getMessage());
			dbQuery.close();
		}
		dbQueryPool.freeQuery(dbQuery);
		return rowsAffected;
	} //setValidationStatusInSavedSet
	
	public boolean updateItem(String repositoryName, long itemId, HashMap<String, String> item, StringBuffer errors) {
		System.out.println("EpimHelper.updateItem: calling updateItemTriggerOption...");
		logInfo(null, "EpimHelper.updateItem: Calling updateItemTriggerOption...");
		return this.updateItemTriggerOption(repositoryName, itemId, item, false, errors);
	} //updateItem
	
	public boolean updateItemTriggerOption(String repositoryName, long itemId, HashMap<String, String> item, boolean trigger, StringBuffer errors) {

		boolean itemUpdated = false;
		
		if (useBsession)
			return bsessionUpdateItemTriggerOption(repositoryName, itemId, item, trigger, errors);
		
		Repository repository = getRepository(repositoryName);

		if (debugEnabled)
			logInfo(null, "EpimHelper.updateItemTriggerOption("
					+ repositoryName + "[" + repository + "]" + ", " + itemId
					+ ", " + item.size());

		if (repository != null) {
			KeyValuePair[] kvp = new KeyValuePair[item.size()]; 
			int index = 0;
			
			for (Iterator attr = item.keySet().iterator(); attr.hasNext();) {
				String attributeName = (String) attr.next();
				String key = systemName(repositoryName, attributeName);
				String value = (String) item.get(attributeName);
				
				kvp[index++] = new KeyValuePair(key, value);
			} //for
			
			com.mitevan.epim.webservice.Session session = getSession();
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled) {
						logInfo(session,"EpimHelper.updateItemTriggerOption: attempting to update item"); 
					}
					if (useEjb) {
						server.updateItemTriggerOption(session, repository, itemId, kvp, trigger);
					} else {
						binding.updateItemTriggerOption(session, repository, itemId, kvp, trigger);
					}
					if (debugEnabled) {
						logInfo(session, "EpimHelper.updateItemTriggerOption: item updated");
					}
					retry = 0;
					itemUpdated = true;
				} catch (Exception e) {
					logError(session, "EpimHelper.updateItemTriggerOption: updateItem failed: " + e.getMessage());
					e.printStackTrace();
					errors.append("updateItem failed: " + e.getMessage()+";  ");
					if (--retry > 0) session = reconnectToEpim(session);
				} //catch
			} //while (retry >0)
			session = freeSession(session);
		} else if (debugEnabled) 
			logInfo(null, "EpimHelper.updateItemTriggerOption: repository "
					+ repositoryName + " not found.");
		return itemUpdated;
	} //updateItemTriggerOption
	
	public boolean bsessionUpdateItemTriggerOption(String repositoryName, long itemId, HashMap<String, String> item, boolean trigger, StringBuffer errors) {

		boolean itemUpdated = false;
		Hashtable safeItem = new Hashtable();
		
		MasterRepositoryObject repository = bsessionGetRepository(repositoryName);

		if (debugEnabled)
			logInfo(null, "EpimHelper.bsessionUpdateItemTriggerOption("
					+ repositoryName + "[" + repository + "]" + ", " + itemId
					+ ", " + item.size());

		if (repository != null) {			
			for (Iterator attr = item.keySet().iterator(); attr.hasNext();) {
				String attributeName = (String) attr.next();
				String value = (String) item.get(attributeName);
				if (value==null){value="";}
				safeItem.put(attributeName,value);				
			} //for
			
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled) {
						logInfo(null,"EpimHelper.bsessionUpdateItemTriggerOption: attempting to update item"); 
					}
					itemUpdated = EpimCustomHelper.updateItemTriggerOption(repository, itemId, safeItem, trigger, adminBsession, bsessionHibernateSession, bsessionConn);
					if (itemUpdated) {
						if (debugEnabled) {
							logInfo(null, "EpimHelper.bsessionUpdateItemTriggerOption: item updated");
						}
					} else {
						logError(null, "EpimHelper.bsessionUpdateItemTriggerOption: Failed to update item: "+itemId+" in "+repositoryName+ " with: "+safeItem);
					}
					retry = 0;
					itemUpdated = true;
				} catch (Exception e) {
					logError(null, "EpimHelper.bsessionUpdateItemTriggerOption: updateItem failed: " + e.getMessage());
					e.printStackTrace();
					errors.append("updateItem failed: " + e.getMessage()+";  ");
					if (--retry > 0) {
						try {
							this.setBsessionHibernateSession(EpimCustomHelper.resetDBSession(bsessionHibernateSession));
						} catch (Exception setE) {
							logError(null, "EpimHelper.bsessionUpdateItemTriggerOption: failed to reset session: " + setE.getMessage());
						}
					} //if
				} //catch
			} //while (retry >0)
		} else if (debugEnabled) 
			logInfo(null, "EpimHelper.bsessionUpdateItemTriggerOption: repository "
					+ repositoryName + " not found.");
		return itemUpdated;
	} //bsessionUpdateItemTriggerOption	
	
	public boolean updateItemByKey(String repositoryName, String keyAttribute, String keyValue, HashMap<String, String> item, boolean trigger, boolean createIfMissing, StringBuffer errors) {
		HashMap<String, String> key = new HashMap<String, String>();
		key.put(keyAttribute,keyValue);
		return this.updateItemByKey(repositoryName, key, item, trigger, createIfMissing, errors);
	} //updateItemByKey(String...)
	
	public boolean updateItemByKey(String repositoryName, HashMap<String, String> key, HashMap<String, String> item, 
			boolean trigger, boolean createIfMissing, StringBuffer errors) {

		boolean itemUpdated = false;
		Repository repository = getRepository(repositoryName);

		if (debugEnabled)
			logInfo(null, "EpimHelper.updateItemByKey("
					+ repositoryName + "[" + repository + "]" + ", " +key+", "+item.size());

		if (repository != null) {
			SearchCondition[] searchConditions = new SearchCondition[key.size()]; 
			Iterator keys = key.keySet().iterator(); 
			int conditionIndex = 0;
			while (keys.hasNext()) {
				String attributeName = (String) keys.next();
				String value = (String) key.get(attributeName);
				if (value != null && value.trim().length() > 0)
					searchConditions[conditionIndex++] = new SearchCondition(attributeName,"=",value,"",new Boolean(false));
				else
					searchConditions[conditionIndex++] = new SearchCondition(attributeName,"IS NULL", null,"",new Boolean(false));				
			} //while
			
			String []projectionList = new String[] { "itemId"  };
			Hashtable[] items =  getItems(repositoryName, projectionList, searchConditions);

			if (items != null && items.length > 0) {
				long itemId = 0;
				try {
					itemId = Long.parseLong((String) items[0].get("itemId"));
				} catch (NumberFormatException e) {
					logError(null, "EpimHelper.updateItemByKey: failed to parse item id=: " + items[0].get("itemId"));
					errors.append("Failed to parse item id: " + items[0].get("itemId"));
				}
				if (itemId > 0) {
					itemUpdated = this.updateItemTriggerOption(repositoryName, itemId, item, trigger, errors);
				} //if
			} else if (createIfMissing) {
				item.putAll(key);  //add key values to item to be created
				
				Hashtable newItem = new Hashtable();
				for (Iterator attrs = item.keySet().iterator(); attrs.hasNext(); ) {
					String attributeName = (String) attrs.next();
					String value = (String)item.get(attributeName);
					if (value != null) newItem.put(attributeName, value);
				}
				if (createItem(repositoryName, newItem, errors) > -1L)
					itemUpdated = true;
			} else errors.append("Record not found.");
		} //if
		if (errors.length() > 0) {
			logError(null, "EpimHelper.updateItemByKey: errors=" + errors);
		}
		return itemUpdated;
	} //updateItemByKey(String, HashMap, HashMap,boolean, boolean, StringBuffer)
	
	public boolean updateItemBySearchConditions(String repositoryName,
			SearchCondition[] searchConditions, HashMap<String, String> item,
			boolean trigger, StringBuffer errors) {
		
		boolean itemUpdated = false;
		Repository repository = getRepository(repositoryName);
		
		if (debugEnabled) {
			logInfo(null,"EpimHelper.updateItemBySearchConditions("+ repositoryName + "[" + repository + "] item=" + item);
			for (int i=0;i<searchConditions.length;i++) {
				logInfo(null, "EpimHelper.updateItemBySearchConditions: attribute="+searchConditions[i].getAttributeName()+
						" operator="+searchConditions[i].getOperator()+" value="+searchConditions[i].getValue());
			}
		} //if
		
		if (repository != null) {
			
			String []projectionList = new String[] {"itemId"}; 
			Hashtable[] items =  getItems(repositoryName, projectionList, searchConditions);
			
			if (items != null && items.length > 0) {
				long itemId = 0;
				try {
					itemId = Long.parseLong((String) items[0].get("itemId"));
				} catch (NumberFormatException e) {
					logInfo(null, "EpimHelper.updateItemByKey: failed to parse item id=: " + items[0].get("itemId"));
				}
				if (itemId > 0) {
					itemUpdated = this.updateItemTriggerOption(repositoryName, itemId, item, trigger, errors);
				} //if
			}
		}
		return itemUpdated;
	} //updateItemBySearchConditions
	
	/**
	 * Creates an item with triggers enabled.
	 */
	public long createItem(String repositoryName, Map item, StringBuffer errors) {
		long itemId = -1L;
		itemId = createItem(repositoryName, item, true, errors);
		return itemId;
	} //createItem
} //EpimHelper
