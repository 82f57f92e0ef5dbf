package com.mitevan.services.util;

import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.CodeSet;
import com.mitevan.epim.webservice.CodeSetDetail;
import com.mitevan.epim.webservice.EJBServer;
import com.mitevan.epim.webservice.Group;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.Language;
import com.mitevan.epim.webservice.PubContext;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.Server;
import com.mitevan.epim.webservice.User;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import org.jdom2.Element;

public class EpimHelper {
	private static EJBServer server = new EJBServer();

	private boolean useEjb = false;
	private Server binding = null;
	private static int MAX_RETRY = 2;

	private static boolean debugEnabled = EpimHelper.servicesProperties.getConfig("debug.enabled", "true")
			.equalsIgnoreCase("true");

	void listChildren(Element element, Hashtable<String, String> item, Attribute[] attributeList) {
		Iterator<Element> children = element.getChildren().iterator();
		if ((children != null) && children.hasNext()) {
			while (children.hasNext()) {
				Element child = children.next();
				if (child.getChildren().size() > 0) {
					listChildren(child, item, attributeList);
				} else {
					if (child.getName().equals("attr")) {
						String name = child.getAttributeValue("name");
						String value = child.getAttributeValue("value");
						item.put(attributeName(name, attributeList), value);
					} else {
						// put other item info in the map
						item.put(child.getName(), child.getValue());
					}
				}
			}
		}
	}

	/**
	 * @EpimHelper.getGroupsForUser returns an array of the groups of which the
	 *                              user is a member
	 * @param userName-
	 *            the login name of the user
	 * @return the groups of which the user is a member
	 */
	public Group[] getGroupsForUser(String userName) {
		com.mitevan.epim.webservice.Session session = getSession();
		Group[] groups = null;
		int retry = MAX_RETRY;
		while (retry > 0) {
			try {
				if (debugEnabled) {
					logInfo(session, "EpimHelper.getGroupsForUser: getting list of groups...");
				}

				if (useEjb) {
					groups = server.getGroupsByUser(session, userName);
				} else {
					groups = binding.getGroupsByUser(session, userName);
				}
				retry = 0;
			} catch (Exception e) {
				logError(session, "EpimHelper.getGroupsForUser: getGroupsByUser failed: " + e.getMessage());
				e.printStackTrace();
				retry--;
				if (retry > 0) {
					session = reconnectToEpim(session);
				}
			}
		}
		session = freeSession(session);
		return groups;
	}

	/**
	 * @EpimHelper.isMemberOfGroup determines if the specified user is a member of the
	 *                             specified group
	 * @param loginName-
	 *            the login name of the user
	 * @param groupName
	 *            - the name of the group
	 * @return true - if the specified user is a member of this group
	 */
	public boolean isMemberOfGroup(String loginName, String groupName) {
		boolean isMember = false;
		Group groupList[] = getGroupsForUser(loginName);
		if (groupList != null) {
			for (int i = 0; i < groupList.length; i++) {
				if (groupName.equalsIgnoreCase(groupList[i].getName())) {
					isMember = true;
				}
			}
		}
		return isMember;
	}

	/**
	 * @EpimHelper.getUserName determines the userName given the userNum
	 * @param userNum
	 *            - the user's number
	 * @return String userName
	 */
	public String getUserName(String userNum) {
		String userName = null;
		com.mitevan.epim.webservice.Session session = getSession();
		Group[] groups = null;
		int retry = MAX_RETRY;
		while (retry > 0) {
			try {
				User[] users = null;
				if (useEjb) {
					users = server.getUserList(session);
				} else {
					users = binding.getUserList(session);
				}
				for (int i = 0; i < users.length; i++) {
					if (String.valueOf(users[i].getUserId()).equalsIgnoreCase(userNum)) {
						userName = users[i].getLogin();
						break;
					}
				}
				retry = 0;
			} catch (Exception e) {
				log("EpimHelper.getUserName failed: " + e.getMessage());
				e.printStackTrace();
				retry--;
				if (retry > 0) {
					session = reconnectToEpim(session);
				}
			}
		}
		session = freeSession(session);
		return userName;
	}

	/**
	 * @EpimHelper.getUsers Gets all of the users for a group
	 * @param group
	 *            - the name of the group for which the users are wanted
	 * @return a map containing the login name as the key and the user's first and
	 *         last name as the value
	 */
	public TreeMap getUsers(String group) {
		TreeMap allGroupUsers = new TreeMap();
		User[] users = getUsersForGroup(group);
		if (users != null) {
			for (int i = 0; i < users.length; i++) {
				allGroupUsers.put(users[i].getLogin(), users[i].getFirstName() + " " + users[i].getLastName());
			}
		}
		return allGroupUsers;
	}

	/**
	 * Get the list of EPIM users in a group
	 * 
	 * @param groupName
	 * @return the users in the group
	 */
	public User[] getUsersForGroup(String groupName) {
		User[] userList = null;
		com.mitevan.epim.webservice.Session session = getSession();
		int retry = MAX_RETRY;
		while (retry > 0) {
			try {
				if (debugEnabled) {
					log("EpimHelper.getUsersForGroup:getting user list...");
				}
				if (useEjb) {
					userList = server.getUsersByGroup(session, groupName);
				} else {
					userList = binding.getUsersByGroup(session, groupName);
				}
				retry = 0;
			} catch (Exception e) {
				log("EpimHelper.getUsersForGroup failed: " + e.getMessage());
				e.printStackTrace();
				retry--;
				if (retry > 0) {
					session = reconnectToEpim(session);
				}
			}
		}
		session = freeSession(session);
		return userList;
	}

	public PubContext getPublicationContext(String repositoryName, String publicationContextName) {
		Repository repository = getRepository(repositoryName);
		PubContext pubContextList[] = null;
		PubContext pubContext = null;
		com.mitevan.epim.webservice.Session session = getSession();
		int retry = MAX_RETRY;
		while (retry > 0) {
			try {
				if (debugEnabled) {
					logInfo(session, "EpimHelper.getPublicationContext: getting context...");
				}
				if (useEjb) {
					pubContextList = server.getPubContextListForRepository(session, repository.getRepositoryId());
				} else {
					pubContextList = binding.getPubContextListForRepository(session, repository.getRepositoryId());
				}
				retry = 0;
			} catch (Exception e) {
				logError(session, "getPublicationContext failed: " + e.getMessage());
				e.printStackTrace();
				retry--;
				if (retry > 0) {
					session = reconnectToEpim(session);
				}
			}
		}

		if (pubContextList != null) {
			for (int i = 0; i < pubContextList.length; i++) {
				if (pubContextList[i].getName().equals(publicationContextName)) {
					pubContext = pubContextList[i];
					break;
				}
			}
		}
		session = freeSession(session);
		return pubContext;
	}

	public PubContext getPublicationContextByName(String publicationContextName) {
		com.mitevan.epim.webservice.Session session = getSession();
		PubContext pubContext = null;
		int retry = MAX_RETRY;
		while (retry > 0) {
			try {
				if (debugEnabled) {
					logInfo(session, "EpimHelper.getPublicationContext: getting context...");
				}
				if (useEjb) {
					pubContext = server.getPubContextByName(session, publicationContextName);
				} else {
					pubContext = binding.getPubContextByName(session, publicationContextName);
				}
				retry = 0;
			} catch (Exception e) {
				logError(session, "getPublicationContextByName failed: " + e.getMessage());
				e.printStackTrace();
				retry--;
				if (retry > 0) {
					session = reconnectToEpim(session);
				}
			}
		}
		session = freeSession(session);
		return pubContext;
	}

	public Language getLanguageByExtension(String languageExtension) {
		com.mitevan.epim.webservice.Session session = getSession();
		Language languageList[] = null;
		Language language = null;
		int retry = MAX_RETRY;
		while (retry > 0) {
			try {
				if (debugEnabled) {
					logInfo(session, "EpimHelper.getLanguageByExtension: getting languages...");
				}
				if (useEjb) {
					languageList = server.getLanguageList(session);
				} else {
					languageList = binding.getLanguageList(session);
				}
				retry = 0;
			} catch (Exception e) {
				logError(session, "getPublicationContext failed: " + e.getMessage());
				e.printStackTrace();
				retry--;
				if (retry > 0) {
					session = reconnectToEpim(session);
				}
			}
		}

		if (languageList != null) {
			for (int i = 0; i < languageList.length; i++) {
				if (languageList[i].getExtension().equals(languageExtension)) {
					language = languageList[i];
					break;
				}
			}
		}
		session = freeSession(session);
		return language;
	}

	/**
	 * Get the list of Saved Sets in the specified repository
	 * 
	 * @param repositoryName
	 * @return the saved sets of the repository
	 */
	public SavedSet[] getSavedSetList(String repositoryName) {
		SavedSet[] savedSet = null;
		Repository repository = getRepository(repositoryName);
		if (repository != null) {
			com.mitevan.epim.webservice.Session session = getSession();
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled) {
						logInfo(session, "EpimHelper.getSavedSetList: getting code set detail...");
					}
					if (useEjb) {
						savedSet = server.getSavedSetList(session, repository);
					} else {
						savedSet = binding.getSavedSetList(session, repository);
					}
					retry = 0;
				} catch (Exception e) {
					logError(session, "EpimHelper.getSavedSetList: getSavedSetList failed: " + e.getMessage());
					e.printStackTrace();
					retry--;
					if (retry > 0) {
						session = reconnectToEpim(session);
					}
				}
			}
			session = freeSession(session);
		} else {
			logError(null, "EpimHelper.getSavedSetList:  repository " + repositoryName + " not found.");
		}
		return savedSet;
	}

	/**
	 * Get the name of the saved set with the given id in the specified repository
	 * 
	 * @param repositoryName
	 * @param savedSetId
	 * 
	 * @return the name of the saved set. return null if saved set isn't found
	 */
	public String getSavedSetNameForId(String repositoryName, String savedSetId) {
		SavedSet[] savedSetList = null;
		String savedSetName = null;

		long id = 0;
		try {
			id = Long.parseLong(savedSetId);
		} catch (Exception e) {
			System.out.println("EpimHelper.getSavedSetForId: failed to parse the saved set id=" + savedSetId);
		}
		savedSetList = getSavedSetList(repositoryName);
		if (savedSetList != null) {
			for (int i = 0; i < savedSetList.length; i++) {
				if (savedSetList[i].getSavedSetId() == id) {
					savedSetName = savedSetList[i].getName();
					// quit looking once we've found the savedSet
					return savedSetName;
				}
			}
		}
		return savedSetName;

	}

	/**
	 * Get the details of the specified code set
	 * 
	 * @param codeSetName
	 * @return an array of CodeSetDetail objects holding code, description pairs
	 */
	public CodeSetDetail[] getCodeSetDetail(String codeSetName) {
		com.mitevan.epim.webservice.Session session = getSession();
		CodeSetDetail[] codeSetDetail = null;
		int retry = MAX_RETRY;
		while (retry > 0) {
			try {
				if (debugEnabled) {
					logInfo(session, "EpimHelper.getCodeSetDetail:getting code set detail...");
				}
				if (useEjb) {
					codeSetDetail = server.getCodeSetDetailByName(session, codeSetName);
				} else {
					codeSetDetail = binding.getCodeSetDetailByName(session, codeSetName);
				}
				retry = 0;
			} catch (Exception e) {
				logError(session, "EpimHelper.getCodeSetDetail:getCodeSetDetailByName failed: " + e.getMessage());
				e.printStackTrace();
				retry--;
				if (retry > 0) {
					session = reconnectToEpim(session);
				}
			}
		}
		session = freeSession(session);
		return codeSetDetail;
	}

	/**
	 * Get a portion of the hierarchy (consists of only the nodes right below the
	 * specified nodeId)
	 * 
	 * @param codeSetName
	 * @param nodeId
	 * @return an array of CodeSetDetail objects, one per node
	 */
	public CodeSetDetail[] getCodeSetDetailSegment(String codeSetName, long nodeId) {
		com.mitevan.epim.webservice.Session session = getSession();
		CodeSetDetail[] codeSetDetail = null;
		int retry = MAX_RETRY;
		while (retry > 0) {
			try {
				if (debugEnabled) {
					logInfo(session, "EpimHelper.getCodeSetDetailSegment: getting code set detail...");
				}
				if (useEjb) {
					codeSetDetail = server.getHierarchySegment(session, codeSetName, nodeId);
				} else {
					codeSetDetail = binding.getHierarchySegment(session, codeSetName, nodeId);
				}
				retry = 0;
			} catch (Exception e) {
				logError(session,
						"EpimHelper.getCodeSetDetailSegment: getCodeSetDetailByName failed: " + e.getMessage());
				e.printStackTrace();
				retry--;
				if (retry > 0) {
					session = reconnectToEpim(session);
				}
			}
		}
		session = freeSession(session);
		return codeSetDetail;
	}

	/**
	 * Get the details of the specified code set, including their options
	 * 
	 * @param codeSetName
	 * @return an array of CodeSetDetail objects, or null if the code set isn't found
	 */
	public CodeSetDetail[] getCodeSetDetailOption(String codeSetName) {
		CodeSetDetail[] codeSetDetail = null;
		CodeSet codeSet = getCodeSet(codeSetName);
		if (codeSet != null) {
			com.mitevan.epim.webservice.Session session = getSession();
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled) {
						logInfo(session, "EpimHelper.getCodeSetDetailOption:getting code set detail...");
					}
					if (useEjb) {
						codeSetDetail = server.getCodeSetDetailOption(session, codeSet.getCodeSetId(), true);
					} else {
						codeSetDetail = binding.getCodeSetDetailOption(session, codeSet.getCodeSetId(), true);
					}
					retry = 0;
				} catch (Exception e) {
					logError(session, "EpimHelper.getCodeSetDetailOption: failed: " + e.getMessage());
					e.printStackTrace();
					retry--;
					if (retry > 0) {
						session = reconnectToEpim(session);
					}
				}
			}
			session = freeSession(session);
		} else {
			logError(null, "EpimHelper.getCodeSetDetailOption: could not find code set " + codeSetName);
		}
		return codeSetDetail;
	}

	/**
	 * Add a detail to the specified code set
	 * 
	 * @param codeSetName
	 * @param detail
	 * @return true if the detail was added
	 */
	public boolean addCodeSetDetail(String codeSetName, CodeSetDetail detail) {
		boolean detailAdded = false;
		CodeSetDetail[] codeSetDetail = null;
		CodeSet codeSet = getCodeSet(codeSetName);
		if (codeSet != null) {
			com.mitevan.epim.webservice.Session session = getSession();
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled) {
						logInfo(session, "EpimHelper.addCodeSetDetail:adding detail to code set");
					}

					if (useEjb) {
						server.createCodeSetDetail(session, codeSet.getCodeSetId(), detail);
					} else {
						binding.createCodeSetDetail(session, codeSet.getCodeSetId(), detail);
					}
					retry = 0;
					detailAdded = true;
				} catch (Exception e) {
					logError(session, "EpimHelper.addCodeSetDetail: failed: " + e.getMessage());
					e.printStackTrace();
					retry--;
					if (retry > 0) {
						session = reconnectToEpim(session);
					}
				}
			}
			session = freeSession(session);
		}
		return detailAdded;
	}

	/**
	 * Update a detail to the specified code set
	 * 
	 * @param codeSetName
	 * @param detail
	 * @return true if the detail was updated
	 */
	public boolean updateCodeSetDetail(String codeSetName, CodeSetDetail detail) {
		boolean detailAdded = false;
		CodeSetDetail[] codeSetDetail = null;
		CodeSet codeSet = getCodeSet(codeSetName);
		if (codeSet != null) {
			com.mitevan.epim.webservice.Session session = getSession();
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled) {
						logInfo(session, "EpimHelper.addCodeSetDetail:adding detail to code set");
					}

					if (useEjb) {
						server.updateCodeSetDetail(session, codeSet.getCodeSetId(), detail.getCode(), detail);
					} else {
						binding.updateCodeSetDetail(session, codeSet.getCodeSetId(), detail.getCode(), detail);
					}
					retry = 0;
					detailAdded = true;
				} catch (Exception e) {
					logError(session, "EpimHelper.addCodeSetDetail: failed: " + e.getMessage());
					e.printStackTrace();
					retry--;
					if (retry > 0) {
						session = reconnectToEpim(session);
					}
				}
			}
			session = freeSession(session);
		}
		return detailAdded;
	}

	/**
	 * Update multiple details to the Code Set
	 * 
	 * @param codeSetName
	 * @param details
	 * @return false if any detail could not be updated
	 */
	public boolean updateCodeSetDetails(String codeSetName, CodeSetDetail[] details) {
		boolean codeSetUpdated = true;
		CodeSetDetail[] codeSetDetail = null;
		CodeSet codeSet = getCodeSet(codeSetName);
		if (codeSet != null) {
			for (int i = 0; i < details.length; i++) {
				com.mitevan.epim.webservice.Session session = getSession();
				int retry = MAX_RETRY;
				while (retry > 0) {
					try {
						if (debugEnabled) {
							logInfo(session, "EpimHelper.addCodeSetDetail:adding detail to code set");
						}
						if (useEjb) {
							server.updateCodeSetDetail(session, codeSet.getCodeSetId(), details[i].getCode(),
									details[i]);
						} else {
							binding.updateCodeSetDetail(session, codeSet.getCodeSetId(), details[i].getCode(),
									details[i]);
						}
						retry = 0;
					} catch (Exception e) {
						logError(session, "EpimHelper.addCodeSetDetail: failed: " + e.getMessage());
						e.printStackTrace();
						retry--;
						if (retry > 0) {
							session = reconnectToEpim(session);
						} else {
							codeSetUpdated = false;
						}
					}
				}
				session = freeSession(session);
			}
		}
		return codeSetUpdated;
	}

	/**
	 * Remove the code from the code set
	 * 
	 * @param codeSetName
	 * @param code
	 * @return true if the code was deleted
	 */
	public boolean deleteCodeSetDetail(String codeSetName, String code) {
		boolean deleted = false;
		CodeSet codeSet = getCodeSet(codeSetName);
		if (codeSet != null) {
			com.mitevan.epim.webservice.Session session = getSession();
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled) {
						logInfo(session, "deleteCodeSetDetail: deleting code set detail=" + code + "...");
					}

					if (useEjb) {
						server.deleteCodeSetDetail(session, codeSet.getCodeSetId(), code);
					} else {
						binding.deleteCodeSetDetail(session, codeSet.getCodeSetId(), code);
					}
					retry = 0;
					deleted = true;
				} catch (Exception e) {
					logError(session, "EpimHelper.deleteCodeSetDetail: failed: " + e.getMessage());
					e.printStackTrace();
					retry--;
					if (retry > 0) {
						session = reconnectToEpim(session);
					}
				}
			}
			session = freeSession(session);
		} else {
			logError(null, "EpimHelper.deleteCodeSetDetail: code=" + code + " not found");
		}
		return deleted;
	}

	/**
	 * Retrieves the code set with the given name from EPIM
	 * 
	 * @param codeSetName
	 * @return the codeSet that was retrieved, or null if not found
	 */
	public CodeSet getCodeSet(String codeSetName) {
		com.mitevan.epim.webservice.Session session = getSession();
		CodeSet codeSet = null;
		CodeSet codeSetList[] = null;
		int retry = MAX_RETRY;
		while (retry > 0) {
			try {
				if (debugEnabled) {
					logInfo(session, "EpimHelper.getCodeSetDetail:getting code set detail...");
				}
				if (useEjb) {
					codeSetList = server.getCodeSetList(session);
				} else {
					codeSetList = binding.getCodeSetList(session);
				}
				retry = 0;
			} catch (Exception e) {
				logError(session, "EpimHelper.getCodeSetDetail:getCodeSetDetailByName failed: " + e.getMessage());
				e.printStackTrace();
				retry--;
				if (retry > 0) {
					session = reconnectToEpim(session);
				}
			}
		}
		if (codeSetList != null) {
			for (int i = 0; i < codeSetList.length; i++) {
				if (codeSetList[i].getName().equals(codeSetName)) {
					codeSet = codeSetList[i];
					break;
				}
			}
		}
		session = freeSession(session);
		return codeSet;
	}

	/**
	 * Get the description that is associated with the specified code from the
	 * specified code set
	 * 
	 * @param codeSetName
	 * @param code
	 * @return the description, or null if not found
	 */
	public String getCodeSetDescriptionForCode(String codeSetName, String code) {
		String description = null;
		CodeSet codeSet = getCodeSet(codeSetName);
		CodeSetDetail codeSetDetail = null;
		com.mitevan.epim.webservice.Session session = getSession();
		if (codeSet != null) {
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled) {
						logInfo(session, "EpimHelper.getCodeSetDetail:getting code set detail...");
					}
					if (useEjb) {
						codeSetDetail = server.getCodeSetDetailByCode(session, codeSet.getCodeSetId(), code);
					} else {
						codeSetDetail = binding.getCodeSetDetailByCode(session, codeSet.getCodeSetId(), code);
					}
					if (codeSetDetail != null) {
						description = codeSetDetail.getDescription();
					}
					retry = 0;
				} catch (Exception e) {
					logError(session, "EpimHelper.getCodeSetDetail:getCodeSetDetailByName failed: " + e.getMessage());
					e.printStackTrace();
					retry--;
					if (retry > 0) {
						session = reconnectToEpim(session);
					}
				}
			}
		}
		session = freeSession(session);
		return description;
	}

	/**
	 * Get the details that are associated with the specified code from the
	 * specified code set
	 * 
	 * @param codeSetName
	 * @param code
	 * @return the detail, or null if not found
	 */
	public CodeSetDetail getCodeSetDetailForCode(String codeSetName, String code) {
		String description = null;
		CodeSet codeSet = getCodeSet(codeSetName);
		CodeSetDetail codeSetDetail = null;
		com.mitevan.epim.webservice.Session session = getSession();
		if (codeSet != null) {
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled) {
						logInfo(session, "EpimHelper.getCodeSetDetailForCode:getting code set detail...");
					}
					if (useEjb) {
						codeSetDetail = server.getCodeSetDetailByCode(session, codeSet.getCodeSetId(), code);
					} else {
						codeSetDetail = binding.getCodeSetDetailByCode(session, codeSet.getCodeSetId(), code);
					}
					retry = 0;
				} catch (Exception e) {
					logError(session,
							"EpimHelper.getCodeSetDetailForCode:getCodeSetDetailByCode failed: " + e.getMessage());
					e.printStackTrace();
					retry--;
					if (retry > 0) {
						session = reconnectToEpim(session);
					}
				}
			}
		}
		session = freeSession(session);
		return codeSetDetail;
	}

	public HashMap<String, String> getCodeSetDetailOptionForCode(String codeSetName, String code) {
		HashMap<String, String> properties = new HashMap<String, String>();

		String description = null;
		CodeSet codeSet = getCodeSet(codeSetName);

		CodeSetDetail[] codeSetDetail = getCodeSetDetailOption(codeSetName);
		if (codeSetDetail != null) {
			for (int i = 0; i < codeSetDetail.length; i++) {
				if (codeSetDetail[i].getCode().equals(code)) {
					KeyValuePair[] propertyArray = codeSetDetail[i].getPropertyArray();
					if (propertyArray != null) {
						for (int p = 0; p < propertyArray.length; p++) {
							properties.put(propertyArray[p].getKey(), propertyArray[p].getValue());
						}
					}
					break;
				}
			}
		}
		return properties;
	}

	/**
	 * Determine if the specified attribute is a data attribute
	 * 
	 * @param repositoryName
	 * @param attributeName
	 * @return true if the attribute is a data attribute
	 */
	public boolean isDataAttribute(String repositoryName, String attributeName) {
		boolean isDataAttribute = false;

		Attribute[] attributeList = getAttributeList(repositoryName);
		if (attributeList != null) {
			for (int i = 0; i < attributeList.length; i++) {
				if (attributeList[i].getName().equalsIgnoreCase(attributeName)) {
					if (attributeList[i].getSystemName().startsWith("F_")) {
						isDataAttribute = true;
					}
					break;
				}
			}
		}

		return isDataAttribute;
	}

	/**
	 * Determines if the user is a member of the specified code set
	 * 
	 * @param loginName
	 * @param codeSet
	 * @return true if a detail of the code set has the login name as description
	 */
	public boolean isMemberOfCodeset(String loginName, String codeSet) {
		boolean isMember = false;

		CodeSetDetail[] members = getCodeSetDetail(codeSet);
		if (members != null) {
			for (int i = 0; i < members.length; i++) {
				if (loginName.equalsIgnoreCase(members[i].getDescription())) {
					isMember = true;
				}
			}
		}

		return isMember;
	}

	/**
	 * Determines if the specified userName is a category manager
	 * 
	 * @param loginName - the name of the user
	 * @return true if loginName refers to a category manager. false, otherwise.
	 */
	public boolean isCategoryManager(String loginName) {
		return isMemberOfCodeset(loginName, "OM Category Managers");
	}

	/**
	 * Determines if the specified userName is a category manager superviser
	 * 
	 * @param loginName - the name of the user
	 * @return true if loginName refers to a category manager supervisor. false, otherwise.
	 */
	public boolean isCategoryManagerSupervisor(String loginName) {
		return isMemberOfCodeset(loginName, "OM Category Manager Supervisors");

	}

	/**
	 * Determine is the specified user is a business administrator user
	 * 
	 * @param loginName- the name of the user
	 * @return - true if loginName refers to a user that is a business administrator
	 *         user. false otherwise.
	 */
	public boolean isBusinessAdministrator(String loginName) {
		return isMemberOfCodeset(loginName, "OM Business Administrators");
	}

}
