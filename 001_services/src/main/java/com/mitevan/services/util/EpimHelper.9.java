package com.mitevan.services.util;

import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.EJBServer;
import com.mitevan.epim.webservice.PromotionHelper;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.Server;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBCursorResultSet;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import org.hibernate.Session;

public class EpimHelper {

	private static EJBServer server = new EJBServer();
	private boolean useEjb = false;
	private Server binding = null;
	private Hashtable<String, Attribute[]> attributes = new Hashtable<String, Attribute[]>();
	private Connection bsessionConn = null;
	private Session bsessionHibernateSession = null;
	private static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	public static String epimSqlDateFormat = servicesProperties.getConfig("epim.sqlDateFormat","101");
	public static String epimSqlTimeFormat = servicesProperties.getConfig("epim.sqlTimeFormat","108");
	private static int MAX_RETRY = 2;
	protected static DBQueryPool dbQueryPool = new DBQueryPool(
			EpimHelper.dbDriver, EpimHelper.dbUrl, EpimHelper.dbUserName,
			EpimHelper.dbUserPassword);
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");
	private static boolean useRestrictedName = servicesProperties.getConfig("useRestrictedName","true").equalsIgnoreCase("true");

	public boolean isUseEjb() {
		return useEjb;
	}

	public void setUseEjb(boolean useEjb) {
		this.useEjb = useEjb;
	}

	public SearchCondition[] convertSearchConditions(String repositoryName,
			SearchCondition[] searchConditions) {
		Attribute[] attributeList = getAttributeList(repositoryName);

		for (int c = 0; c < searchConditions.length; c++) {
			searchConditions[c].setAttributeName(systemName(
					searchConditions[c].getAttributeName(), attributeList));
		}
		return searchConditions;
	}

	public boolean deleteItem(String repositoryName, long itemId) {
		boolean itemDeleted = false;

		Repository repository = getRepository(repositoryName);
		if (repository != null) {
			com.mitevan.epim.webservice.Session session = getSession();
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled) logInfo(session, "EpimHelper.deleteItem: attempting to delete itemId="
							+ itemId);
					if (useEjb) server.deleteItem(session, repository, itemId);
					else binding.deleteItem(session, repository, itemId);
					itemDeleted = true;
					retry = 0;
					if (debugEnabled) logInfo(session, "EpimHelper.deleteItem: deleted item");
				} catch (Exception e) {
					logError(session, "EpimHelper.deleteItem: deleteItem failed: "
							+ e.getMessage());
					e.printStackTrace();
					if (--retry > 0)
						session = reconnectToEpim(session);
				}
			}
			session = freeSession(session);
		} else if (debugEnabled) logInfo(null, "EpimHelper.deleteItem: repository "
				+ repositoryName + " not found.");

		return itemDeleted;
	}

	public Hashtable getItemByKeyFromView(String repositoryName,
			String viewName, Map key, String[] projectionList,
			StringBuffer errors) {
		Hashtable item = new Hashtable();
		Attribute[] attributes = getAttributeList(repositoryName);

		DBQuery dbQuery = dbQueryPool.getQuery();
		StringBuffer sql = new StringBuffer();
		StringBuffer whereSql = new StringBuffer();

		sql.append("SELECT ");
		boolean needComma = false;
		for (int i = 0; i < projectionList.length; i++) {
			if (projectionList[i].equals("itemId") == false) {
				Attribute attribute = null;
				for (int a = 0; a < attributes.length; a++) {
					if (attributes[a].getName().equals(projectionList[i])) {
						attribute = attributes[a];
						break;
					}
				}
				if (attribute != null && attribute.getSnapshotIndicator()) {
					String attributeName = attribute.getName();
					if (attribute.getRestrictedName() != null) attributeName = attribute.getRestrictedName();
					if (needComma)
						sql.append(",");
					needComma = true;
					if (attribute.getDataType().equals("DATE")) {
						sql.append("CONVERT(VARCHAR, " + dbQuery.identifiers(attributeName) + ", "+epimSqlDateFormat+") AS "
								+ dbQuery.identifiers(attribute.getName()));
					} else if (attribute.getDataType().equals("TIMESTAMP")) {
						sql.append("CONVERT(VARCHAR, " + dbQuery.identifiers(attributeName) + ", "+epimSqlDateFormat+") +' '+CONVERT(VARCHAR, "
								+ dbQuery.identifiers(attributeName) + ", "+epimSqlTimeFormat+") AS "
								+ dbQuery.identifiers(attribute.getName()));
					} else {
						sql.append(dbQuery.identifiers(attributeName) + " as "
								+ dbQuery.identifiers(attribute.getName()));
					}
				}
			} else {
				if (needComma)
					sql.append(",");
				needComma = true;
				sql.append(dbQuery.identifiers("InternalRecordId") + " AS "
						+ "itemId");
			}
		}

		Iterator<String> keys = key.keySet().iterator();
		while (keys.hasNext()) {
			String attributeName = keys.next();
			String value = (String) key.get(attributeName);
			if (attributeName.equals("itemId")) {
				if (whereSql.length() > 0)
					whereSql.append(" AND ");
				whereSql
						.append(dbQuery.identifiers("InternalRecordId") + " = "
								+ value);
			} else {
				Attribute attribute = null;
				for (int a = 0; a < attributes.length; a++) {
					if (attributes[a].getName().equals(attributeName)) {
						attribute = attributes[a];
						break;
					}
				}
				if (whereSql.length() > 0)
					whereSql.append(" AND ");
				if (attribute != null) {
					if (attribute.getRestrictedName() != null) attributeName = attribute.getRestrictedName();
					if (attribute.getDataType().equals("NUMBER")) {
						if (value == null)
							value = "null";
					} else {
						if (value == null)
							value = "null";
						else
							value = "'" + value.replaceAll("\\'", "''") + "'";
					}
					whereSql.append(dbQuery.identifiers(attributeName) + "="
							+ value);
				}
			}
		}
		sql.append(" FROM " + dbQuery.identifiers(viewName) + " WHERE "
				+ whereSql);
		dbQuery.setSql(sql.toString());
		if (debugEnabled) logInfo(null, "EpimHelper.getItemByKeyFromView: sql="
				+ sql);

		DBResultSet results = null;

		try {
			results = dbQuery.executeQuery();

			if (results != null) {
				if (results.next()) {
					for (int c = 0; c < results.getColumnCount(); c++) {
						String value = results.getString(c);
						if (value != null)
							item.put(results.getColumnName(c), value);
					}
				}
			} else {
				errors.append("Item " + key + " not found in " + viewName);
				logError(null, "EpimHelper.getItemByKeyFromView: item " + key
						+ " not found in " + viewName);
			}
		} catch (Exception e) {
			errors.append("Error executing query: " + e.getMessage());
			logError(null, "EpimHelper.getItemByKeyFromView: " + errors);
			dbQuery.close();
		}

		dbQueryPool.freeQuery(dbQuery);

		return item;
	}

	public Hashtable[] getItemsByKeyFromView(String repositoryName,
			String viewName, Map key, String[] projectionList,
			StringBuffer errors) {
		Hashtable[] item = null;
		DBQuery dbQuery = dbQueryPool.getQuery();
		Attribute[] attributes = getAttributeList(repositoryName);

		StringBuffer sql = new StringBuffer();
		StringBuffer whereSql = new StringBuffer();

		sql.append("SELECT ");
		boolean needComma = false;

		for (int i = 0; i < projectionList.length; i++) {
			if (projectionList[i].equals("itemId") == false) {
				Attribute attribute = null;
				for (int a = 0; a < attributes.length; a++) {
					if (attributes[a].getName().equals(projectionList[i])) {
						attribute = attributes[a];
						break;
					}
				}
				if (attribute != null && attribute.getSnapshotIndicator()) {
					String attributeName = attribute.getName();
					if (attribute.getRestrictedName() != null) attributeName = attribute.getRestrictedName();
					if (needComma)
						sql.append(",");
					needComma = true;

					if (attribute.getDataType().equals("DATE")) {
						sql.append("CONVERT(VARCHAR, " + dbQuery.identifiers(attributeName) + ", "+epimSqlDateFormat+") AS "
								+ dbQuery.identifiers(attribute.getName()));
					} else if (attribute.getDataType().equals("TIMESTAMP")) {
						sql.append("CONVERT(VARCHAR, " + dbQuery.identifiers(attributeName) + ", "+epimSqlDateFormat+") +' '+CONVERT(VARCHAR, "
								+ dbQuery.identifiers(attributeName) + ", "+epimSqlTimeFormat+") AS "
								+ dbQuery.identifiers(attribute.getName()));
					} else {
						sql.append("[" + attributeName + "]"
								+ " as [" + attribute.getName() + "]");
					}
				}
			} else {
				if (needComma)
					sql.append(",");
				needComma = true;
				sql.append(dbQuery.identifiers("InternalRecordId") + " AS "
						+ "itemId");
			}
		}

		Iterator<String> keys = key.keySet().iterator();
		while (keys.hasNext()) {
			String attributeName = keys.next();
			String value = (String) key.get(attributeName);

			if (attributeName.equals("itemId")) {
				if (whereSql.length() > 0)
					whereSql.append(" AND ");
				whereSql
						.append(dbQuery.identifiers("InternalRecordId") + " = "
								+ value);
			} else {
				Attribute attribute = null;
				for (int a = 0; a < attributes.length; a++) {
					if (attributes[a].getName().equals(attributeName)) {
						attribute = attributes[a];
						break;
					}
				}
				if (whereSql.length() > 0)
					whereSql.append(" AND ");
				if (attribute != null) {
					if (attribute.getRestrictedName() != null) attributeName = attribute.getRestrictedName();
					if (attribute.getDataType().equals("NUMBER")) {
						if (value == null)
							value = "null";
					} else {
						if (value == null)
							value = "null";
						else
							value = "'" + value.replaceAll("\\'", "''") + "'";
					}

					whereSql.append(dbQuery.identifiers(attributeName) + "="
							+ value);
				}
			}
		}
		sql.append(" FROM " + dbQuery.identifiers(viewName) + " WHERE "
				+ whereSql);
		dbQuery.setSql(sql.toString());
		if (debugEnabled) logInfo(null, "EpimHelper.getItemsByKeyFromView: sql="
				+ sql);

		DBResultSet results = null;

		try {
			results = dbQuery.executeQuery();

			if (results != null) {
				item = new Hashtable[results.getRowCount()];
				int index = 0;
				while (results.next()) {
					item[index] = new Hashtable();
					for (int c = 0; c < results.getColumnCount(); c++) {
						String value = results.getString(c);
						if (value != null) item[index].put(
								results.getColumnName(c), value);
					}
					index++;
				}
			} else {
				errors.append("Item " + key + " not found in " + viewName);
				logError(null, "EpimHelper.getItemsByKeyFromView: item " + key
						+ " not found in " + viewName);
			}
		} catch (Exception e) {
			errors.append("Error executing query: " + e.getMessage());
			logError(null, "EpimHelper.getItemsByKeyFromView: " + errors);
			dbQuery.close();
		}

		dbQueryPool.freeQuery(dbQuery);

		return item;
	}

	public boolean addDeltaItemsFromViewToSavedSet(String repositoryName,
			String savedSetName, String deltaType, String deltaDatetime,
			String additionalConditions, String andOr) {
		boolean itemsAdded = true;
		SavedSet savedSet = getSavedSet(repositoryName, savedSetName);
		String viewName = getViewNameForRepository(repositoryName);
		DBQuery dbQuery = dbQueryPool.getQuery();
		if (debugEnabled) System.out
				.println("EpimHelper.addDeltaItemsFromViewToSavedSet: repositoryName="
						+ repositoryName
						+ " savedSetName="
						+ savedSetName
						+ " deltaType="
						+ deltaType
						+ " deltaDatetime="
						+ deltaDatetime);

		long[] itemIds = null;

		if (savedSet != null) {
			StringBuffer sql = new StringBuffer();
			StringBuffer whereSql = new StringBuffer();
			sql.append("SELECT v." + dbQuery.identifiers("InternalRecordId")
					+ " FROM " + dbQuery.identifiers(viewName) + " v ");
			sql.append("JOIN B_MASTER_REPOSITORY_ITEM i on i.ITEM_ID = v."
					+ dbQuery.identifiers("InternalRecordId") + " ");
			if (deltaType.equals("Add")) {
				// we are adding only
				sql.append("WHERE i.CREATION_DATETIME > '" + deltaDatetime
						+ "'");
				if ((additionalConditions != null)
						&& (additionalConditions.trim().length() > 0)) {
					sql.append(andOr + " " + additionalConditions);
				}
			} else if (deltaType.equals("Add or Change")) {
				// we are logging adds or changes
				sql.append("WHERE (i.CREATION_DATETIME > '" + deltaDatetime
						+ "'");
				sql.append("OR i.ATTR_LAST_UPDATE_DATETIME > '" + deltaDatetime
						+ "')");
				if ((additionalConditions != null)
						&& (additionalConditions.trim().length() > 0)) {
					sql.append(andOr + " " + additionalConditions);
				}
			} else if (deltaType.equals("Change")) {
				// we are logging changes only
				sql.append("WHERE i.ATTR_LAST_UPDATE_DATETIME > '"
						+ deltaDatetime + "'");
				if ((additionalConditions != null)
						&& (additionalConditions.trim().length() > 0)) {
					sql.append(andOr + " " + additionalConditions);
				}
			} else {
				if ((additionalConditions != null)
						&& (additionalConditions.trim().length() > 0)) {
					sql.append("WHERE " + additionalConditions);
				}
			}
			dbQuery.setSql(sql.toString());

			ArrayList ids = new ArrayList();
			if (debugEnabled) System.out
					.println("EpimHelper.addDeltaItemsFromViewToSavedSet: sql=" + sql);

			DBCursorResultSet results = null;
			int retry = MAX_RETRY;
			while (retry > 0) {
				ids = new ArrayList();
				try {
					results = dbQuery.executeCursorQuery();
					if (results != null)
						while (results.next())
							ids.add(results.getString(0));
					results.close();
					retry = 0;
				} catch (Exception e) {
					logError(null,
							"EpimHelper.addDeltaItemsFromViewToSavedSet: failed to get IDs: "
									+ e.getMessage());
					dbQuery.close();
					if (--retry == 0) itemsAdded = false;
				}
			}

			dbQueryPool.freeQuery(dbQuery);

			boolean processIds = true;
			int startIndex = 0;
			while (itemsAdded && processIds) {
				if (ids.size() > startIndex) {
					int endIndex = startIndex + 1000;
					if (endIndex > ids.size()) endIndex = ids.size();
					itemIds = new long[endIndex - startIndex];
					for (int i = 0; i < itemIds.length; i++) {
						try {
							itemIds[i] = 0;
							itemIds[i] = Long.parseLong((String)ids.get(startIndex + i));
						} catch(Exception e){
							System.out.println("EpimHelper.addDeltaItemsFromViewToSavedSet: failed to parse: "+ids.get(startIndex + i));
						}
					}
					com.mitevan.epim.webservice.Session session = getSession();
					retry = MAX_RETRY;
					while (retry > 0) {
						try {
							if (debugEnabled) System.out
									.println("EpimHelper.addDeltaItemsFromViewToSavedSet: attempting to add items to saved set="
											+ savedSetName
											+ " in repository="
											+ repositoryName);
							if (useEjb) server.addItemsToSavedSet(session,
									savedSet, itemIds);
							else binding.addItemsToSavedSet(session, savedSet,
									itemIds);
							retry = 0;
							if (debugEnabled) System.out
									.println("EpimHelper.addDeltaItemsFromViewToSavedSet: items added to saved set");
						} catch (Exception e) {
							System.out
									.println("EpimHelper.addDeltaItemsFromViewToSavedSet: failed to add items to saved set: "
											+ e.getMessage());
							if (--retry > 0)
								session = reconnectToEpim(session);
							else itemsAdded = false;
						}
					}
					session = freeSession(session);
					startIndex = startIndex + 1000;
					if (startIndex > ids.size()) processIds = false;
				} else
					processIds = false;
			}
		} else {
			System.out.println("EpimHelper.addDeltaItemsFromViewToSavedSet:  Cannot find saved set="
					+ savedSetName + " for repository=" + repositoryName);
		}

		return itemsAdded;
	}

	public String getViewNameForRepository(String repositoryName) {
		String viewName = null;

		String useTabName = servicesProperties.getConfig(
				"repository.useTabForViewName", "false");
		if (useTabName.equals("true")) {
			DBQuery dbQuery = dbQueryPool.getQuery();

			StringBuffer sql = new StringBuffer();
			sql
					.append("SELECT tab_name FROM b_master_repository where name = '"
							+ (repositoryName == null ? null : repositoryName.replace("'", "''")) + "'");
			dbQuery.setSql(sql.toString());

			if (debugEnabled) logInfo(null, "EpimHelper.getViewNameForRepository SQL="
					+ dbQuery.getSql());

			try {
				DBResultSet rslt = dbQuery.executeQuery();
				if (rslt != null) {
					rslt.next();
					viewName = rslt.getString(0);
				} else
					logError(null,
							"EpimHelper.getViewNameForRepository: Repository does not exist");

			} catch (SQLException e) {
				logError(null,
						"EpimHelper.getViewNameForRepository: failed to get repository tab name: "
								+ e.getMessage());
				dbQuery.close();
			}
			dbQueryPool.freeQuery(dbQuery);
		} else
			viewName = repositoryName;

		return viewName;
	}

	public long promoteRepositoryBySavedSet(String promoteConfigName,
			String stagingRepositoryName, String savedSetName,
			int promotionOption, StringBuffer errors) {
		return promoteRepositoryBySavedSet(promoteConfigName,
				stagingRepositoryName, savedSetName, promotionOption,
				2, errors);
	}

	public long promoteRepositoryBySavedSet(String promoteConfigName,
			String stagingRepositoryName, String savedSetName,
			int promotionOption, int validationOption, StringBuffer errors) {
		long jobId = 0;
		int retry = MAX_RETRY;

		com.mitevan.epim.webservice.Session session = getSession();
		while (retry > 0) {
			try {
				// Construct the promotionHelper parameters for the promotion.
				PromotionHelper promotionHelper = new PromotionHelper();
				promotionHelper.setPromoteConfigName(promoteConfigName);
				promotionHelper.setSavedSetName(savedSetName);
				promotionHelper.setValidationTypeInd(promotionOption);
				promotionHelper.setValidationJobOptionInd(validationOption);
				String params = promotionHelper.toXml();

				if (debugEnabled) logInfo(session, "promoteRepositoryBySavedSet: promotion params= " +
						params);
				if (useEjb) jobId = server.promoteToProduction(session, params);
				else jobId = binding.promoteToProduction(session, params);
				retry = 0;
				if (debugEnabled) log("promoteRepositoryBySavedSet: promotion job " + jobId
						+ " initiated");

			} catch (Exception e) {
				logError(session, "promoteToProduction: failed: "
						+ e.getMessage());
				errors.append("Unable to initiate promotion by saved set: "
						+ e.getMessage());
				if (--retry > 0)
					session = reconnectToEpim(session);
				e.printStackTrace();
			}
		}
		session = freeSession(session);
		return jobId;
	}

	public Connection getBsessionConn() {
		return bsessionConn;
	}

	public void setBsessionConn(Connection bsessionConn) {
		this.bsessionConn = bsessionConn;
	}

	public Session getBsessionHibernateSession() {
		return bsessionHibernateSession;
	}

	public void setBsessionHibernateSession(Session bsessionHibernateSession) {
		this.bsessionHibernateSession = bsessionHibernateSession;
	}

	public String viewNameForRepository(String repositoryName) {
		String viewName = repositoryName;

		String useTabForRepoName = servicesProperties
				.getConfig("repository.useTabForViewName");
		if (useTabForRepoName == null)
			useTabForRepoName = "false";
		if (useTabForRepoName.equals("true")) {
			Repository repository = getRepository(repositoryName);
			if (repository != null)
				viewName = repository.getDataPoolUserName();
		}

		return viewName;
	}

	public String viewNameForAttribute(String repositoryName,
			String attributeName) {
		String viewName = attributeName;

		if (useRestrictedName) {
			Attribute attribute = getAttribute(repositoryName, attributeName);
			if (attribute != null) {
				String restrictedName = attribute.getRestrictedName();
				if (restrictedName != null && restrictedName.trim().length() > 0)
					viewName = restrictedName;
			}
		}
		return viewName;
	}

	public String nameForLogin(String login) {
		EmailUtil emailUtil = EmailUtil.getInstance();
		return emailUtil.getUserNameForLogin(login);
	}

	public boolean clearDataCacheCategoryAttrAssoc(int dynAssocId) {
		com.mitevan.epim.webservice.Session session = getSession(); 
		// clear the data cache
		try {
			logInfo(session, "EpimHelper.clearCategoryAttrAssocDataCache:" + "Attempting to clear cache for dynAssocId: " + dynAssocId + "...");
			if (useEjb)
				server.clearDataCache(session, "CATEGORY_ATTR_ASSOC", dynAssocId);
			else
				binding.clearDataCache(session, "CATEGORY_ATTR_ASSOC", dynAssocId);
		}
		catch (Exception e) {
			logError(session, "EpimHelper.clearDataCacheCategoryAttrAssoc:"	+ "clearDataCache failed: " + e.getMessage());
		}

		session = freeSession(session);
		return true;
	}
	
}
