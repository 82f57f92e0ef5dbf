package com.mitevan.services.util;

import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.EJBServer;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.Server;
import com.mitevan.epim.webservice.TextSearchConfig;
import com.mitevan.epim.webservice.User;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * This helper class allows clients to issue actions against a remote EPIM
 * server.
 */
public class EpimHelper {

	// member definitions
	private static EJBServer server = new EJBServer();
	private boolean useEjb = false;
	private Server binding = null;
	private boolean useBsession = false;
	private Hashtable<String, Attribute[]> attributes = new Hashtable<String, Attribute[]>();
	private EPIMLogger appLogger = null;
	// maximum number times a task will be retried
	private static int MAX_RETRY = 2;
	// pool of database queries used for direct database updates
	protected static DBQueryPool dbQueryPool = new DBQueryPool(EpimHelper.dbDriver, EpimHelper.dbUrl,
			EpimHelper.dbUserName, EpimHelper.dbUserPassword);

	/**
	 * Get application logger
	 *
	 * @return
	 */
	public EPIMLogger getAppLogger() {
		return appLogger;
	}

	/**
	 * Set application logger
	 *
	 * @param appLogger
	 */
	public void setAppLogger(EPIMLogger appLogger) {
		this.appLogger = appLogger;
	}

	/**
	 * Log message
	 *
	 * @param message
	 */
	public void log(String message) {
		if (appLogger != null) {
			appLogger.severe(message);
		} else {
			System.out.println(message);
		}
	}

	/**
	 * Copy attribute values to destination repository. If item already exists,
	 * update the attributes. If it does not exist, create the item. The
	 * primaryKey info is used to uniquely locate the item in the target
	 * repository so existance can be determined.
	 *
	 * @param sourceMap
	 *            attributes and values that are being copied
	 * @param targetRepositoryName
	 *            repository of the destination data
	 * @param primaryKey
	 *            keys and values for item uniqueness
	 * @param trigger
	 *            true if doing full load (with triggers) or incremental
	 *            (not-triggers)
	 * @param errors
	 *            buffer of errors encountered when creating or updating item
	 * @return true if item is created or updated successfully
	 */
	public boolean copyItem(Map sourceMap, String targetRepositoryName, Map primaryKey, boolean trigger, StringBuffer errors) {
		boolean itemCopied = false;

		if (debugEnabled) {
			logError(null, "copyItem: ID targetRepositoryName=" + targetRepositoryName + " primaryKey = " + primaryKey);
		}
		try {
			// build search conditions based on primary key
			SearchCondition[] searchConditions = new SearchCondition[primaryKey.size()];
			int index = 0;
			Iterator<String> keys = primaryKey.keySet().iterator();
			while (keys.hasNext()) {
				String attributeName = (String) keys.next();
				String value = (String) primaryKey.get(attributeName);
				searchConditions[index++] = new SearchCondition(attributeName, "=", value, getDatatype(targetRepositoryName, attributeName), new Boolean(true));
			}
			if (debugEnabled) {
				logError(null, "getting attribute list...");
			}
			// call search
			String[] projectionList = allAttributesForRepository(targetRepositoryName);
			Hashtable[] items = getItems(targetRepositoryName, projectionList, searchConditions);
			if (debugEnabled) {
				logError(null, "items=" + items);
			}

			if ((items != null) && (items.length != 0)) {
				// since item exists, we just need to update it

				// get data attributes to be updated
				HashMap<String, String> item = new HashMap<String, String>();
				Iterator<String> attr = sourceMap.keySet().iterator();
				while (attr.hasNext()) {
					String attributeName = (String) attr.next();
					String value = (String) sourceMap.get(attributeName);
					if ((isDataAttribute(targetRepositoryName, attributeName)) && (!attributeName.equals("itemId"))) {
						item.put(attributeName, value);
					}
				}
				// get itemID so item can be updated
				long itemId = 0;
				try {
					itemId = Long.parseLong((String) items[0].get("itemId"));
				} catch (NumberFormatException e) {
					logError(null, "Unable to parse itemId");
				}

				itemCopied = updateItemTriggerOption(targetRepositoryName, itemId, item, trigger, errors);
			} else {
				// item does not exist, so create a new one

				// get data attributes to be updated
				Hashtable item = new Hashtable();
				Iterator<String> attr = sourceMap.keySet().iterator();
				while (attr.hasNext()) {
					String attributeName = (String) attr.next();
					String value = (String) sourceMap.get(attributeName);

					if ((isDataAttribute(targetRepositoryName, attributeName)) && (value != null) && (!attributeName.equals("itemId"))) {
						item.put(attributeName, value);
					}
				}

				// add new item; if successful, indicate it was updated

				if (createItem(targetRepositoryName, item, errors) > 0) {
					itemCopied = true;
				}
			}
		} catch (Exception ex) {
			logError(null, " item not created or updated. Exception: " + ex.getMessage());
		}
		return itemCopied;
	}

	/**
	 * Copy attribute values to destination repository. If item already exists,
	 * update the attributes. If it does not exist, create the item. The
	 * primaryKey info is used to uniquely locate the item in the target
	 * repository so existance can be determined.
	 *
	 * @param sourceMap
	 *            attributes and values that are being copied
	 * @param targetRepositoryName
	 *            repository of the destination data
	 * @param idAttributeName
	 *            attribute name of uniqueness key
	 * @param idAttributeValue
	 *            value of uniqueness key
	 * @param trigger
	 *            true if doing full load (with triggers) or incremental
	 *            (not-triggers)
	 * @param errors
	 *            buffer of errors encountered when creating or updating item
	 * @return true if item is created or updated successfully
	 */
	public boolean copyItem(Map sourceMap, String targetRepositoryName, String idAttributeName, String idAttributeValue, boolean trigger, StringBuffer errors) {

		if (debugEnabled) {
			logError(null, "copyItem: ID targetRepositoryName=" + targetRepositoryName + " attr = " + idAttributeName + "=" + idAttributeValue);
		}
		HashMap<String, String> primaryKey = new HashMap<String, String>();
		primaryKey.put(idAttributeName, idAttributeValue);
		return copyItem(sourceMap, targetRepositoryName, primaryKey, trigger, errors);
	}

	/**
	 * Return the attribute's datatype
	 *
	 * @param repositoryName
	 *            repository
	 * @param attributeName
	 *            attribute name
	 * @return attribute datatype
	 */
	public String getDatatype(String repositoryName, String attributeName) {
		Repository repository = null;
		Attribute[] attributes = null;

		String datatype = "UNKNOWN";

		repository = getRepository(repositoryName);
		if (repository != null) {
			attributes = getAttributeList(repositoryName);
			if (attributes != null) {
				for (int i = 0; i < attributes.length; i++) {
					if (attributes[i].getName().equals(attributeName)) {
						datatype = attributes[i].getDataType();
						break;
					}
				}
			}
		}
		return datatype;
	}

	/**
	 * The name of the attribute that holds the job status
	 */
	public static String JOB_STATUS = "status";

	/**
	 * Get the status of a job.
	 *
	 * @param jobId
	 *            the id that was returned from a bulk operation
	 * @param errors
	 *            errors that occurred when attempting to get status
	 * @return a HashMap of response values from getJobStatus call
	 */
	public HashMap<String, String> getJobStatus(long jobId, StringBuffer errors) {
		HashMap<String, String> jobResults = new HashMap<String, String>();
		if (jobId >= 0) {
			// get session
			String jobStatus = null;
			com.mitevan.epim.webservice.Session session = getSession();
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled) {
						logInfo(session, "EpimHelper.getJobStatus: attempting to get status for jobId=" + jobId);
					}

					if (useEjb) {
						jobStatus = server.getJobStatus(session, jobId);
					} else {
						jobStatus = binding.getJobStatus(session, jobId);
					}
					jobResults.put("jobStatus", jobStatus);

					// put the status message values into the results
					try {
						SAXBuilder sb = new SAXBuilder();
						sb.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						Document doc = sb.build(new StringReader(jobStatus));
						Element e = doc.getRootElement();
						if (e != null) {
							Iterator<Element> children = e.getChildren().iterator();
							if (children != null && children.hasNext()) {
								while (children.hasNext()) {
									Element child = (Element) children.next();
									String key = child.getName();
									if (key.equals("StatusMessage")) {
										Iterator<Element> statusMessage = child.getChildren().iterator();
										while (statusMessage.hasNext()) {
											Element statusMessageChild = statusMessage.next();
											String messageKey = statusMessageChild.getName();
											String value = (String) statusMessageChild.getValue();
											jobResults.put(messageKey, value);
										}
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						logError(session, "EpimHelper.getJobStatus: unable to parse job status=" + jobStatus +
								": " + e.getMessage());
					}

					retry = 0;
					if (debugEnabled) {
						logInfo(session, "EpimHelper.getJobStatus: job status retrieved");
					}
				} catch (Exception e) {
					logError(session, "EpimHelper.getJobStatus: failed to retrieve job status: " + e.getMessage());
					if (--retry > 0) {
						session = reconnectToEpim(session);
					} else {
						jobResults.put(JOB_STATUS, "3");
						errors.append("Unable to retrieve job status: " + e.getMessage());
					}
				}
			}
			session = freeSession(session);
		}
		return jobResults;
	}

	/**
	 * Wait without a timeout for job to complete and return the resulting status
	 *
	 * @param jobId
	 *            jobId that was returned from a bulk operation
	 * @param pollingIntervalInSeconds
	 *            polling interval for status
	 * @param errors
	 *            errors that occurred when attempting to get status
	 * @return the job's completed status or an error status
	 */
	public HashMap<String, String> waitForCompletedJobStatus(long jobId, int pollingIntervalInSeconds, StringBuffer errors) {
		return waitForCompletedJobStatus(jobId, pollingIntervalInSeconds, 0, errors);
	}

	/**
	 * Returns when job completes, fails, is cancelled or timeout occurs
	 *
	 * @param jobId
	 *            jobId that was returned from a bulk operation
	 * @param pollingIntervalInSeconds
	 *            polling interval for status
	 * @param timeoutInSeconds
	 *            polling time that must lapse before polling ends
	 * @param errors
	 *            errors that occurred when attempting to get status
	 * @return the job's completed status or an error status
	 */
	public HashMap<String, String> waitForCompletedJobStatus(long jobId, int pollingIntervalInSeconds, int timeoutInSeconds, StringBuffer errors) {
		HashMap<String, String> jobResults = null;
		boolean jobDone = false;
		long timer = System.currentTimeMillis();

		while (!jobDone) {
			// get the current job status
			jobResults = getJobStatus(jobId, errors);
			if (debugEnabled) {
				logInfo(null, "EpimHelper.waitForCompletedJobStatus: jobResults=" + jobResults);
			}

			// check the results to see if the job is done
			String statusSubstr = (String) jobResults.get(JOB_STATUS);
			if (statusSubstr == null) {
				statusSubstr = "";
			} // get status substring
			if (statusSubstr.equals("2")) {
				jobDone = true;
			} // successful
			else if (statusSubstr.equals("3") || statusSubstr.equals("4")) {
				jobDone = true;
			} // failed or cancelled
			else {
				// not done, so check timer
				if ((timeoutInSeconds > 0) && ((System.currentTimeMillis() - timer) > (timeoutInSeconds * 1000))) {
					// timeout has occurred
					jobResults.put(JOB_STATUS, "3");
					jobDone = true;
				}
				// sleep for polling interval
				try {
					Thread.sleep(pollingIntervalInSeconds * 1000);
				} catch (Throwable throwable) {
				}
			}
		}
		return jobResults;
	}

	/**
	 * Add item IDs to an Epim Saved Set. The items are added in batches; a
	 * failed batch stops the remaining batches.
	 *
	 * @param repositoryName
	 *            repository containing saved set
	 * @param savedSetName
	 *            saved set to add items to
	 * @param itemIds
	 *            array of item IDs to add
	 * @return boolean indicating if all items were added
	 */
	public boolean addItemsToSavedSet(String repositoryName, String savedSetName, long[] itemIds) {
		boolean itemsAdded = true;

		// get savedSet
		SavedSet savedSet = getSavedSet(repositoryName, savedSetName);
		if (savedSet != null) {
			if (debugEnabled) {
				logInfo(null, "EpimHelper.addItemsToSavedSet: attempting to add " + itemIds.length + " items to saved set=" + savedSetName + " in repository=" + repositoryName);
			}
			// get a query object for the update
			DBQuery dbQuery = dbQueryPool.getQuery();
			int savedSetBatchSize = 1000;
			if (itemIds.length < savedSetBatchSize) {
				savedSetBatchSize = itemIds.length;
			}
			int processedCount = 0;
			while ((processedCount < itemIds.length) && itemsAdded) {
				if ((processedCount + savedSetBatchSize) >= itemIds.length) {
					savedSetBatchSize = itemIds.length - processedCount;
				}
				// create a multi-row insert statement for this batch
				StringBuffer sql = new StringBuffer();
				sql.append("insert into B_SAVED_SET_ITEM(SAVED_SET_ID,ITEM_ID) values");
				for (int i = 0; i < savedSetBatchSize; i++) {
					if (i > 0) {
						sql.append(",");
					}
					sql.append("(" + savedSet.getSavedSetId() + "," + itemIds[i + processedCount] + " )");
				}

				// execute update
				try {
					dbQuery.setSql(sql.toString());
					int rowCount = dbQuery.executeUpdate();
					// indicate if a failure occurs
					if (rowCount != savedSetBatchSize) {
						logError(null, "EpimHelper.addItemsToSavedSet: inserted " + rowCount + " records when expecting " + savedSetBatchSize);
						itemsAdded = false;
					}
				} catch (Exception e) {
					logError(null, "EpimHelper.addItemsToSavedSet: failed to insert saved set items using SQL=" + sql + ": " + e.getMessage());
					e.printStackTrace();
					dbQuery.close();
					itemsAdded = false;
				}
				processedCount += savedSetBatchSize;
			}
			dbQueryPool.freeQuery(dbQuery);
		} // saved set does not exist
		else {
			logInfo(null, "EpimHelper.addItemsToSavedSet:  Cannot find saved set=" + savedSetName + " for repository=" + repositoryName);
		}
		return itemsAdded;
	}

	/**
	 * Return a SavedSet object for the given saved set name. If no saved set
	 * exists, then null is returned.
	 *
	 * @param repositoryName
	 *            repository name
	 * @param savedSetName
	 *            saved set name
	 * @return SavedSet object or null if saved set was not located
	 */
	public SavedSet getSavedSet(String repositoryName, String savedSetName) {
		SavedSet savedSet = null;

		if (debugEnabled) {
			logInfo(null, "EpimHelper.getSavedSet: getting repository=" + repositoryName);
		}
		Repository repository = getRepository(repositoryName);
		if (repository != null) {
			if (debugEnabled) {
				logInfo(null, "EpimHelper.getSavedSet: attempting to get session...");
			}
			// get session
			com.mitevan.epim.webservice.Session session = getSession();
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled) {
						logInfo(session, "EpimHelper.getSavedSet: attempting to get saved sets for repository=" + repositoryName);
					}
					SavedSet savedSets[] = null;
					if (useEjb) {
						savedSets = server.getSavedSetList(session, repository);
					} else {
						savedSets = binding.getSavedSetList(session, repository);
					}
					if (savedSets != null && savedSets.length > 0) {
						for (int i = 0; i < savedSets.length; i++) {
							if (savedSets[i].getName().equals(savedSetName)) {
								savedSet = savedSets[i];
								break;
							}
						}
					}
					retry = 0;
					if (debugEnabled) {
						logInfo(session, "EpimHelper.getSavedSet: SavedSet=" + savedSet);
					}
				} catch (Exception e) {
					System.out.println("EpimHelper.getSavedSet: failed to retrieve savedSet list for session=" + session + ": " + e.getMessage());
					e.printStackTrace();
					logError(session, "EpimHelper.getSavedSet: failed to retrieve savedSet list: " + e.getMessage());
					if (--retry > 0) {
						session = reconnectToEpim(session);
					}
				}
			}
			session = freeSession(session);
		} else {
			logInfo(null, "EpimHelper.getSavedSet: Could not find repository=" + repositoryName);
		}
		return savedSet;
	}

	/**
	 * Return an TextSearchConfig object for the given searchConfig name.
	 *
	 * @param repositoryName
	 *            repository name
	 * @param searchConfigName
	 *            search config name
	 * @return SearchConfig object or null if search config was not located
	 */
	public TextSearchConfig getTextSearchConfig(String repositoryName, String searchConfigName) {
		TextSearchConfig searchConfig = null;
		Repository repository = getRepository(repositoryName);
		if (repository != null) {
			// get session
			com.mitevan.epim.webservice.Session session = getSession();
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled) {
						logInfo(session, "EpimHelper.getTextSearchConfig: attempting to get search config for repository=" + repositoryName);
					}
					TextSearchConfig searchConfigs[] = null;
					if (useEjb) {
						searchConfigs = server.getTextSearchConfigList(session, repository);
					} else {
						searchConfigs = binding.getTextSearchConfigList(session, repository);
					}
					if (searchConfigs != null && searchConfigs.length > 0) {
						for (int i = 0; i < searchConfigs.length; i++) {
							if (searchConfigs[i].getConfigName().equals(searchConfigName)) {
								searchConfig = searchConfigs[i];
								break;
							}
						}
					}
					retry = 0;
					if (debugEnabled) {
						logInfo(session, "EpimHelper.getTextSearchConfig: SearchConfig=" + searchConfig);
					}
				} catch (Exception e) {
					System.out.println("EpimHelper.getTextSearchConfig: failed to retrieve searchConfig list for session=" + session + ": " + e.getMessage());
					e.printStackTrace();
					logError(session, "EpimHelper.getTextSearchConfig: failed to retrieve searchConfig list: " + e.getMessage());
					if (--retry > 0) {
						session = reconnectToEpim(session);
					}
				}
			}
			session = freeSession(session);
		} else {
			logInfo(null, "EpimHelper.getTextSearchConfig: Could not find repository=" + repositoryName);
		}
		return searchConfig;
	}

	/**
	 * Get object describing provided user
	 *
	 * @param userName
	 *            user login name
	 * @return User object
	 */
	public User getUser(String userName) {
		User user = null;

		int retry = MAX_RETRY;
		com.mitevan.epim.webservice.Session session = getSession();
		User[] userList = null;
		while (retry > 0) {
			try {
				if (debugEnabled) {
					logInfo(session, "EpimHelper.getUser:getting get user list...");
				}

				if (useEjb) {
					userList = server.getUserList(session);
				} else {
					userList = binding.getUserList(session);
				}
				retry = 0;
			} catch (Exception e) {
				logError(session, "EpimHelper.getCodeSetDetail:getUserList failed: " + e.getMessage());
				e.printStackTrace();
				if (--retry > 0) {
					session = reconnectToEpim(session);
				}
			}
		}
		if (userList != null) {
			for (int i = 0; i < userList.length; i++) {
				if (userList[i].getLogin().equals(userName)) {
					user = userList[i];
					break;
				}
			}
		}
		session = freeSession(session);
		return user;
	}

	// logging Methods

	/**
	 * Log a message with session info; INFO messages are only logged when
	 * debugging is enabled.
	 */
	public void logMessage(com.mitevan.epim.webservice.Session session, String messageType, String message) {
		String sessionInfo = "[NO SESSION]";
		String sessionId = "";
		if (useBsession) {
			sessionInfo = "[bsession]";
		} else if (session != null) {
			sessionInfo = "[Session=" + session.getSessionId() + "; User=" + session.getUserId() + "]";
		}
		if (messageType.equals("INFO")) {
			if (debugEnabled) {
				log(message + ": " + sessionInfo);
			}
		} else {
			log(message + ": " + sessionInfo);
		}
	}

	/**
	 * @param session
	 * @param message
	 */
	public void logInfo(com.mitevan.epim.webservice.Session session, String message) {
		logMessage(session, "INFO", message);
	}

	/**
	 * @param session
	 * @param message
	 */
	public void logError(com.mitevan.epim.webservice.Session session, String message) {
		logMessage(session, "ERR*", message);
	}

	/**
	 * Set debug flag
	 */
	private static boolean debugEnabled = EpimHelper.servicesProperties.getConfig("debug.enabled", "true")
			.equalsIgnoreCase("true");

	/**
	 * Create saved set
	 *
	 * @param repositoryName
	 *            repository to contain saved set
	 * @param savedSetName
	 *            name of saved set to be created
	 * @param share
	 *            true if set is shared
	 * @return true if set is created
	 */
	public boolean createSavedSet(String repositoryName, String savedSetName, boolean share) {
		SavedSet savedSet = null;
		boolean setCreated = false;
		savedSet = new SavedSet();
		long shareInd = 0;
		if (share) {
			shareInd = 1;
		}
		savedSet.setName(savedSetName);
		savedSet.setSharedInd(shareInd);
		Repository repository = getRepository(repositoryName);
		if (repository != null) {
			savedSet.setMasterRepositoryId(repository.getRepositoryId());

			// create saved set now
			// get session
			com.mitevan.epim.webservice.Session session = getSession();
			savedSet.setUserId(session.getUserId());
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled) {
						logInfo(session, "EpimHelper.createSavedSet: attempting to create saved set=" + savedSetName + " in repository=" + repositoryName);
					}

					if (useEjb) {
						server.createSavedSet(session, savedSet);
					} else {
						binding.createSavedSet(session, savedSet);
					}
					retry = 0;
					if (debugEnabled) {
						logInfo(session, "EpimHelper.createSavedSet: created saved set");
					}
					setCreated = true;
				} catch (Exception e) {
					logError(session, "EpimHelper.createSavedSet: failed to create saved set: " + e.getMessage());
					if (--retry > 0) {
						session = reconnectToEpim(session);
					}
				}
			}
			session = freeSession(session);
		} // saved set repository does not exist
		else {
			logInfo(null, "EpimHelper.createSavedSet:  Cannot find repository=" + repositoryName + " for repository=" + repositoryName);
		}
		return setCreated;
	}

	/**
	 * Create saved set, but return actual name assigned by server instead of
	 * success or failure
	 *
	 * @param repositoryName
	 *            repository to contain saved set
	 * @param savedSetName
	 *            name of saved set to be created
	 * @param share
	 *            true if set is shared
	 * @return actual name assigned to saved set or null if it was not created
	 */
	public String createSavedSetWithName(String repositoryName, String savedSetName, boolean share) {
		SavedSet savedSet = null;
		String actualSavedSetName = null;
		savedSet = new SavedSet();
		long shareInd = 0;
		if (share) {
			shareInd = 1;
		}
		savedSet.setName(savedSetName);
		savedSet.setSharedInd(shareInd);
		Repository repository = getRepository(repositoryName);
		if (repository != null) {
			savedSet.setMasterRepositoryId(repository.getRepositoryId());

			// create saved set now
			// get session
			com.mitevan.epim.webservice.Session session = getSession();
			savedSet.setUserId(session.getUserId());
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					long id = 0;
					SavedSet actualSavedSet = null;
					if (debugEnabled) {
						logInfo(session, "EpimHelper.createSavedSet: attempting to create saved set=" + savedSetName + " in repository=" + repositoryName);
					}

					if (useEjb) {
						id = server.createSavedSet(session, savedSet);
					} else {
						id = binding.createSavedSet(session, savedSet);
					}
					retry = 0;
					if (debugEnabled) {
						logInfo(session, "EpimHelper.createSavedSet: created saved set");
					}

					// re-get the set so the name is accurate
					if (useEjb) {
						actualSavedSet = server.getSavedSet(session, id);
					} else {
						actualSavedSet = binding.getSavedSet(session, id);
					}
					if (actualSavedSet != null) {
						actualSavedSetName = actualSavedSet.getName();
					} else {
						logError(session, "EpimHelper.createSavedSetWithName: failed to retrieve created saved set");
					}
				} catch (Exception e) {
					logError(session, "EpimHelper.createSavedSetWithName: failed to create saved set: " + e.getMessage());
					if (--retry > 0) {
						session = reconnectToEpim(session);
					}
				}
			}
			session = freeSession(session);
		} // saved set repository does not exist
		else {
			logInfo(null, "EpimHelper.createSavedSetWithName:  Cannot find repository=" + repositoryName + " for repository=" + repositoryName);
		}
		return actualSavedSetName;
	}

	/**
	 * Remove items from the Epim Saved Set.
	 *
	 * @param repositoryName
	 *            repository containing saved set
	 * @param savedSetName
	 *            saved set to remove items from
	 * @param itemIds
	 *            array of item IDs being removed
	 * @return boolean indicating if all items were removed
	 */
	public boolean removeItemsFromSavedSet(String repositoryName, String savedSetName, long[] itemIds) {
		SavedSet savedSet = null;
		boolean itemsRemoved = false;
		// get savedSet
		savedSet = getSavedSet(repositoryName, savedSetName);

		if (savedSet != null) {
			// get session
			com.mitevan.epim.webservice.Session session = getSession();
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled) {
						logInfo(session, "EpimHelper.removeItemsFromSavedSet: attempting to remove items from saved set=" + savedSetName + " in repository=" + repositoryName);
					}

					if (useEjb) {
						server.removeItemsFromSavedSet(session, savedSet, itemIds);
					} else {
						binding.removeItemsFromSavedSet(session, savedSet, itemIds);
					}
					retry = 0;
					if (debugEnabled) {
						logInfo(session, "EpimHelper.removeItemsFromSavedSet: items removed from saved set");
					}
					itemsRemoved = true;
				} catch (Exception e) {
					logError(session, "EpimHelper.removeItemsFromSavedSet: failed to remove items from saved set: " + e.getMessage());
					if (--retry > 0) {
						session = reconnectToEpim(session);
					}
				}
			}
			session = freeSession(session);
		} else {
			logInfo(null, "EpimHelper.removeItemsFromSavedSet:  Cannot find saved set=" + savedSetName + " for repository=" + repositoryName);
		}
		return itemsRemoved;
	}

}
