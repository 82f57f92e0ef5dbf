/*
 * Wraps a logged-in catalog session, a JDBC connection and a Hibernate session so callers can
 * search, read, create, update, validate and delete repository items by attribute name instead of
 * by the repository's internal system names. Repository lookups go through getRepository, which
 * caches the repository detail and, on first load, has getAttributeMap build three maps per
 * repository: attribute name to mapping, "F_"-prefixed id to attribute name, and primary-key
 * attribute names. Outgoing names are translated with systemName and incoming results with
 * attributeName, and itemId and item_id are swapped at that boundary. Most facade and helper calls
 * run inside a two-attempt loop that resets the Hibernate session between attempts, but only when
 * the helper owns its session. The class also parses XML item lists and job responses, and reads
 * database views through a static query pool shared by all instances.
 */
package com.mitevan.services.util;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.PrincipalCredential;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.webservice.CodeSetDetail;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;

import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * getInstance() keeps one lazily created helper in a static field, while the other factory and the
 * constructors each make a new helper with its own empty caches.
 */
public class BsessionEpimHelper {
	private ArrayList sessionPool = new ArrayList();
	/**
	 * Internal name of the item id. systemName turns a resolved "itemId" into this value before a
	 * search, and attributeName turns it back into "itemId" in results.
	 */
	private static final String BSESSION_INTERNAL_ID = "item_id";
	
	/**
	 * Shared helper returned by getInstance(). It is replaced whenever it is null or its login
	 * produced no Bsession.
	 */
	private static BsessionEpimHelper bsessionEpimHelper = null;

	private String userName = null;
	/**
	 * Session passed to every facade and EpimCustomHelper call. It is null when login failed, and
	 * getInstance() treats that as a reason to build a new helper.
	 */
	private Bsession adminBsession = null;
	private boolean useBsession = false;
	/**
	 * True when this helper created its own session; only then do the retry loops replace the
	 * Hibernate session after a failure. getInstance(Bsession, Connection, Session) sets it false,
	 * so a borrowed session is retried as it is.
	 */
	private boolean myBsession = true;
	private ProfileFacade pf_ = ProfileFacade.getNewInstance();
	/**
	 * rf_ resolves repositories in getRepository, and rif_ performs the delete in deleteItem.
	 */
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryItemFacade rif_ = RepositoryItemFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private SavedSetFacade ssf_ = SavedSetFacade.getNewInstance();

	private Hashtable repositories = new Hashtable();
	private Hashtable attributes = new Hashtable();

	/**
	 * Maps repository name to repository detail. getRepository fills it and nothing clears it, so
	 * a helper keeps a repository's definition for its whole life.
	 */
	private HashMap<String,MasterDetailObject> bsessionRepositories = new HashMap<String,MasterDetailObject>();
	/**
	 * Maps repository name to a map of attribute name to format-attribute mapping, built by
	 * getAttributeMap. An empty entry is treated as missing and rebuilt.
	 */
	private Hashtable bsessionAttributes = new Hashtable();	
	private HashMap<String,HashMap> attributeMaps = new HashMap<String,HashMap>();
	/**
	 * Maps repository name to a map of "F_" plus the mapping's Long key to the attribute name. It
	 * is used to turn system names in results back into attribute names.
	 */
	private HashMap<String,HashMap> systemMaps = new HashMap<String,HashMap>();
	/**
	 * Maps repository name to a map of attribute name to "Yes", for attributes whose pkeySeqNum is
	 * above zero.
	 */
	private HashMap<String,HashMap> primaryKeys = new HashMap<String,HashMap>();


	/**
	 * Connection and Hibernate session used by updates, validation and code-set lookups. On
	 * helpers that own their session, resetDBSession replaces the Hibernate session during
	 * retries.
	 */
	private Connection bsessionConn = null;
	private Session bsessionHibernateSession = null;
	private Hashtable sessionRepositories = new Hashtable();
	private Hashtable sessionAttributes = new Hashtable();

	/**
	 * Must stay declared above the database settings below: static fields initialise in text
	 * order, and those settings read from this instance.
	 */
	private static final ServicesProperties servicesProperties = ServicesProperties.getInstance();

	/**
	 * Counts attempts, not extra retries. Each loop runs while the counter is positive and
	 * decrements it on failure, so 2 means at most two tries with one session reset between them.
	 */
	private static int MAX_RETRY = 2;
	public static final String MEDIA_CONTENT = "data";
	public static final String MEDIA_OBJECT = "media";
	public static final String GENERAL_VALIDATION_ERRORS = "generalValidationErrors";
	public static final String LOCKED = "locked";
	public static final String SESSION = "session";
	public static final String INFO = "INFO";
	public static final String ERROR = "ERR*";

	// Export Job Tables
	public static String JOB_STATUS = "status";
	public static String JOB_DATE = "jobDate";
	public static String JOB_LOG_FILE = "logfile";
	public static String JOB_TOTAL_ITEMS = "totalItems";
	public static String JOB_PROCESSING_COUNT = "processingCount";
	public static String JOB_FILE_NAME = "filename";
	public static String JOB_NUM_ITEM_ERRORS = "numItemErrors";
	public static String JOB_NUM_ATTR_ERRORS = "numAttrErrors";
	/**
	 * Codes 0 to 5 name the same states in every job family below. Codes from 6 up differ by
	 * family: for example, 6 is remote-data reading for sync-in jobs but import-config running for
	 * validation jobs.
	 */
	public static String EXPORT_JOB_QUEUED = "0";
	public static String EXPORT_JOB_RUNNING = "1";
	public static String EXPORT_JOB_COMPLETED = "2";
	public static String EXPORT_JOB_ERROR = "3";
	public static String EXPORT_JOB_ABORTED = "4";
    public static String EXPORT_JOB_ABORT_ATTEMPT = "5";
	
	// Sync-in Job Tables
	public static String SYNC_IN_JOB_QUEUED = "0";
	public static String SYNC_IN_JOB_RUNNING = "1";
	public static String SYNC_IN_JOB_COMPLETED = "2";
	public static String SYNC_IN_JOB_ERROR = "3";
	public static String SYNC_IN_JOB_ABORTED = "4";
    public static String SYNC_IN_JOB_ABORT_ATTEMPT = "5";
	public static String SYNC_IN_JOB_READ_REMOTE_DATA = "6";
	public static String SYNC_IN_NUM_DELETES = "numDeletes";
	public static String SYNC_IN_NUM_INSERTS = "numInserts";
	public static String SYNC_IN_NUM_UPDATES = "numUpdates";
	public static String SYNC_IN_NUM_ERRORS = "numErrors";
	
	// Update-all Job Tables
	public static String UPDATE_ALL_JOB_QUEUED = "0";
	public static String UPDATE_ALL_JOB_RUNNING = "1";
	public static String UPDATE_ALL_JOB_COMPLETED = "2";
	public static String UPDATE_ALL_JOB_ERROR = "3";
	public static String UPDATE_ALL_JOB_ABORTED = "4";
    public static String UPDATE_ALL_JOB_ABORT_ATTEMPT = "5";
	
	// Validation Job Tables
	public static final String VALIDATION_JOB_QUEUED = "0";
	public static final String VALIDATION_JOB_RUNNING = "1";
	public static final String VALIDATION_JOB_COMPLETED = "2";
	public static final String VALIDATION_JOB_ERROR = "3";
	public static final String VALIDATION_JOB_ABORTED = "4";
    public static final String VALIDATION_JOB_ABORT_ATTEMPT = "5";
	public static final String VALIDATION_JOB_IMPORT_CONFIG_RUNNING = "6";
	public static final String VALIDATION_JOB_BULK_RULES_RUNNING = "7";
	public static final String VALIDATION_JOB_REPO_PROMOTE_RUNNING = "8";
	
	// Promotion Job Tables
	public static final String PROMOTION_JOB_QUEUE = "0";
	public static final String PROMOTION_JOB_RUNNING = "1";
	public static final String PROMOTION_JOB_COMPLETED = "2";
	public static final String PROMOTION_JOB_ERROR = "3";
	public static final String PROMOTION_JOB_ABORTED = "4";
    public static final String PROMOTION_JOB_ABORT_ATTEMPT = "5";
	/**
	 * Promotion step codes start at 1000, so they never collide with the state codes 0 to 5 above.
	 */
	public static final String PROMOTION_JOB_CREATE_SAVED_SET = "1000";
	public static final String PROMOTION_JOB_VALIDATION = "1001";
	public static final String PROMOTION_JOB_PROMOTE_ITEMS = "1002";
	public static final String PROMOTION_JOB_SNAPSHOT = "1003";
	
	// Database connection pool
	static final String dbDriver = servicesProperties.getConfig("epim.db.driver","notFound");
	static final String dbUrl = servicesProperties.getConfig("epim.db.url","notFound");
	static final String dbUserName = servicesProperties.getConfig("epim.db.userName","notFound");
	static final String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword","notFound");
	/**
	 * One pool for all helper instances. getItemByKeyFromView borrows a query from it and returns
	 * it with freeQuery.
	 */
	protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver,dbUrl,dbUserName,dbUserPassword);
	/**
	 * On by default when the property is absent, and any letter case of "true" enables it. It
	 * gates logInfo output as well as the extra debug logging calls.
	 */
	private boolean debugEnabled = servicesProperties.getConfig("debug.enabled","true").equalsIgnoreCase("true");

	/**
	 * Leaves the session, connection and Hibernate session null; they must be supplied through the
	 * setters before any repository call.
	 */
	public BsessionEpimHelper() {
		
	}
	
	/**
	 * Builds a new helper with its own system login, Hibernate session and connection. Each of the
	 * three steps catches its own failure, prints it and moves on, so the returned helper can hold
	 * null parts. A null Bsession makes getInstance() build another helper on its next call.
	 */
	static public BsessionEpimHelper getBsession() {
		
		BsessionEpimHelper beh = new BsessionEpimHelper();
		
		String gid = "**********";
		String singleSignOnId = "MVtYKwi3r8PckB+5Nk5N5g==";
		// Credential for the "system" principal, built from the constant values above.
		PrincipalCredential principalCredential = new PrincipalCredential("system", singleSignOnId.getBytes());
		principalCredential.setPassword(gid);
		principalCredential.setFromApp("enable");
		principalCredential.setExternalSessionInfo("someInfo");
		
		Bsession bsession = null;
		
	    boolean allowexpire = true;
	    try {
			// Left null on any exception, and later facade calls then receive a null session.
			bsession = SecurityFacade.getInstance().login(principalCredential, allowexpire);
		} catch (Exception e) {
			System.out.println("Failed to create bsession: " + e.getMessage());
			e.printStackTrace();
		}
		
	    Session hibernateSession = null;
	    
	    try {
	    	// Opens a hibernate session for the current database
	    	hibernateSession = DataAccessHelper.openSession();
	    	
	    } catch (Exception e) {
			System.out.println("BsessionEpimHelper.getInstanceCreateSession: Failed to create hibernate session: " + e.getMessage());
			e.printStackTrace();
	    }

	    Connection dbConn = null;
	    
	    try {
	    	
	    	// The current connection is tried first. The pooled connection below is requested only
	    	// when this step gives null, whether returned as null or left null by an exception.
	    	dbConn = DataAccessHelper.getCurrentConnection();
	    	
	    } catch (Exception e) {
			System.out.println("BsessionEpimHelper.getInstanceCreateSession: Failed to create dbConn=" + e.getMessage());
			e.printStackTrace();
	    }

	    if (dbConn == null) {
	    	
		    try {
		    	
		    	dbConn = DataAccessManager.getPooledDBConnection();
		    	
		    } catch (Exception e) {
				System.out.println("BsessionEpimHelper.getInstanceCreateSession: Failed to create dbConn2: " + e.getMessage());
				e.printStackTrace();
		    }
	    	
	    }
	    
		// useBsession is set while myBsession keeps its default true, so retry loops on this
		// helper may reset its Hibernate session.
		beh.setAdminBsession(bsession);
		beh.setBsessionConn(dbConn);
		beh.setBsessionHibernateSession(hibernateSession);
		beh.setUseBsession(true);
		
		beh.logInfo("BsessionEpimHelper.getInstance: Obtained BsessionEpimHelper using created session");
		
		return beh;

	}

	/**
	 * Stores the name only. As with the no-argument constructor, the session, connection and
	 * Hibernate session stay null.
	 */
	public BsessionEpimHelper(String userName) {
		System.out.println("BsessionEpimHelper(" + userName + ")");
		this.userName = userName;


	}

	/**
	 * Lazily builds the shared helper and rebuilds it when the earlier login left no Bsession, so
	 * a failed login is tried again on the next call.
	 */
	public static BsessionEpimHelper getInstance() {

		if (bsessionEpimHelper==null || bsessionEpimHelper.getAdminBsession()==null) { 
			bsessionEpimHelper = getBsession();
		}
		return bsessionEpimHelper;
	}	

	/**
	 * Closes the connection, then the Hibernate session, then logs out; each step has its own try,
	 * so a caught failure in one does not skip the rest. It does not check myBsession, so on a
	 * helper from getInstance(Bsession, Connection, Session) it also closes the caller's
	 * connection and session and logs out the caller's Bsession.
	 */
	public void close() {
		try {
			getBsessionConn().close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			getBsessionHibernateSession().close();
		} catch (HibernateException e) {
			e.printStackTrace();
		}
		try {
			SecurityFacade.getInstance().logout(getAdminBsession());
		} catch (CatalogException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps resources that belong to the caller. myBsession is false, so failed calls are retried
	 * without resetting the caller's Hibernate session. Every call returns a new helper with empty
	 * caches.
	 */
	public static BsessionEpimHelper getInstance(Bsession bsession,Connection conn,Session hibernateSession) {
		
		BsessionEpimHelper helper = new BsessionEpimHelper();
		
		helper.setAdminBsession(bsession);
		helper.setBsessionConn(conn);
		helper.setBsessionHibernateSession(hibernateSession);
		helper.setUseBsession(true);
		helper.setMyBsession(false);
		
		helper.logInfo("BsessionEpimHelper.getInstance: Obtained BsessionEpimHelper instance using bsession=" + bsession);
		
		return helper;
	}
	
	/**
	 * Returns the repository detail from the cache, or loads it through rf_ by name and then by
	 * id. A missing result is thrown inside the loop, so it counts as a failed attempt, and after
	 * two failed attempts the result is null. On success the detail is cached before
	 * getAttributeMap runs: that method calls back into this one and would otherwise recurse
	 * without end.
	 */
	public MasterDetailObject getRepository(String repositoryName) {
		
		MasterDetailObject repository = bsessionRepositories.get(repositoryName);
		
		if (repository==null) {
			
			int retry = MAX_RETRY;

			logInfo("BsessionEpimHelper.getRepository: retrieve from facade");
			
			while (retry>0) {
				
				try {
					
					BmasterRepository bsessionRepository = rf_.getMasterRepository(repositoryName, getAdminBsession());
					
					if (bsessionRepository != null) {
						
						repository = rf_.getMasterDetail(bsessionRepository.getRepositoryId(),getAdminBsession());
						
						logInfo("BsessionEpimHelper.getRepository:  repository=" + repository);
						
						if (repository != null) {
							
							// Must come before getAttributeMap below, because that call re-enters
							// getRepository and has to find this entry.
							bsessionRepositories.put(repositoryName, repository);
							logInfo("BsessionEpimHelper.getRepository:  pkNameMap()=" + repository.getPkNameMap());

							logInfo("BsessionEpimHelper.getRepository:  retrieve attribute map.");

							// Builds the attribute, system-name and primary-key maps as part of
							// the first load.
							this.getAttributeMap(repositoryName);

							retry = 0;
											
						} else {
							
							throw new Exception("BsessionEpimHelper.getRepository:  failed to retrieve repository");
							
						}
						
					} else {
						
						throw new Exception("BsessionEpimHelper.getRepository:  Failed to retrieve repository for " + repositoryName);
						
					}
					
				} catch (Exception e) {
					
					logError("BsessionEpimHelper.getRepository: " + e.getMessage());
					
					// Predecrement: with retry at 2, the first failure leaves 1, so the session is
					// reset (if owned) and the loop tries again; the second failure leaves 0 and
					// ends the loop. A helper that does not own its session still gets the second
					// attempt, only without the reset.
					if (--retry>0 && this.isMyBsession()) {
						
						// reset hibernate session
						
						try {
							
							this.setBsessionHibernateSession(EpimCustomHelper.resetDBSession(bsessionHibernateSession));
							
						} catch (Exception e1) {
							
							logError("BsessionEpimHelper.getRepository: failed to reset session: " + e1.getMessage());
							
						}
						
					}
					
					e.printStackTrace();
					
				}

			}

		}
		
		return repository;
		
	}

	/**
	 * Makes sure the maps are built, then returns the repository's system map. Despite the
	 * declared types, its keys are "F_"-prefixed strings and its values are attribute names, as
	 * getAttributeMap stores them. It is null when the repository's mappings could not be loaded.
	 */
	public HashMap<Long,BrepositoryFmtAttrMapping> getSystemMap(String repositoryName) {
		
		this.getAttributeMap(repositoryName);
		
		HashMap systemMap = systemMaps.get(repositoryName);
		
		return systemMap;
		
	}
	
	/**
	 * Returns the map of attribute name to mapping, building it on a miss or when the cached map
	 * is empty. If the repository loads but has no mappings, an empty uncached map is returned, so
	 * the next call tries again. If the repository cannot be loaded, the cached value is returned,
	 * which is null or empty.
	 */
	public HashMap<String,BrepositoryFmtAttrMapping> getAttributeMap(String repositoryName) {

		HashMap bsessionAttributeMap = (HashMap)bsessionAttributes.get(repositoryName);
		
		if ((bsessionAttributeMap == null) || (bsessionAttributeMap.size() == 0)) {
			
			logInfo("BsessionEpimHelper.getAttributeMap: Getting repository and attributes for " + repositoryName);
			
			MasterRepositoryObject repository = getRepository(repositoryName);
			
			if (repository != null) {
			
				HashMap map = repository.getBrepositoryFmtAttrMappingHash();
				
				bsessionAttributeMap = new HashMap();
				
				HashMap systemNameMap = new HashMap();
				HashMap primaryKeyMap = new HashMap();
				
				if (map != null && map.size() > 0) {
		
					Iterator at = map.keySet().iterator();
		
					while (at.hasNext()) {
		
						// The source map's key is a Long id; its "F_" form is the key
						// attributeName looks up when translating result names. For example, id 42
						// named SKU gives "F_42" mapped to SKU.
						Long systemName = (Long) at.next();
		
						BrepositoryFmtAttrMapping attribute = (BrepositoryFmtAttrMapping)map.get(systemName);
		
						String attributeName = attribute.getBformatAttr().getName();
						
						bsessionAttributeMap.put(attributeName, attribute);
						
						systemNameMap.put("F_" + systemName,attributeName);
						
						Long pkeySeqNum = attribute.getBformatAttr().getPkeySeqNum();
						
						// Any positive sequence number marks a key attribute. For example,
						// pkeySeqNum 1 on SKU stores SKU mapped to "Yes", while null or 0 adds
						// nothing.
						if ((pkeySeqNum != null) && (pkeySeqNum > 0)) {
							
							primaryKeyMap.put(attributeName, "Yes");
							
						}
		
					}
					
					// All three maps are cached together, and only when at least one mapping
					// exists.
					bsessionAttributes.put(repositoryName,bsessionAttributeMap);
					systemMaps.put(repositoryName,systemNameMap);
					primaryKeys.put(repositoryName, primaryKeyMap);
					
				} else {
					
					logError("BsessionEpimHelper.getAttributeMap: Failed to retrieve attribute list.");  //$NON-NLS-1$
					
				}
				
			} else {
				
				logError("BsessionEpimHelper.getAttributeMap:  Failed to retrieve repository for : " + repositoryName);
				
			}
			
		}
		
		return bsessionAttributeMap;
		
	}

	/**
	 * Single-attribute form of the Map overload below.
	 */
	public Hashtable getItemByKey(String repositoryName,String attribute,
			String value, String[] projectionList) {
				
		HashMap key = new HashMap();
		
		key.put(attribute, value);
		
		return getItemByKey(repositoryName,key,projectionList);
		
	}
	
	/**
	 * Finds the first item matching the key entries and returns its non-null values keyed by
	 * attribute name, plus "itemId" as text ("0" when the item has no id). Returns null when the
	 * repository is missing, nothing matches or both attempts fail. projectionList must not be
	 * null, because its length is read.
	 */
	public Hashtable getItemByKey(String repositoryName, Map key,
			String[] projectionList) {

		Hashtable item = null;
		
		MasterRepositoryObject repository = getRepository(repositoryName);
		
		// Make sure we have the attribute map... which will contain the
		// corresponding system names.
		//
		HashMap attributeMap = getAttributeMap(repositoryName);
		HashMap<Long,BrepositoryFmtAttrMapping> systemMap = getSystemMap(repositoryName); // convert system names found in results back to attribute names...

		if (debugEnabled) {
		
			logInfo("BsessionEpimHelper.getItemByKey(" + repositoryName  + "[" + repository + "], " + key + " projection=" + projectionList);
		
		}
		
		if (repository != null) {

		    SearchCondition[] searchConditions = null;
			
			// One condition per key entry, each under the attribute's system name. A null value
			// becomes an IS NULL test instead of an equality: for example, {SKU: "A1", Color:
			// null} gives SKU = A1 and Color IS NULL.
			searchConditions = new SearchCondition[key.size()];
		
			Iterator keys = key.keySet().iterator();

			int condition = 0;
			
			while (keys.hasNext()) {
				
				String attributeName = (String)keys.next();
				String value = (String)key.get(attributeName);
				
				if (value != null) {
				
					searchConditions[condition++] = new SearchCondition(
						systemName(repositoryName,attributeName), "=", value, "", new Boolean(false));  //$NON-NLS-1$ //$NON-NLS-2$
				
				} else {
					
					searchConditions[condition++] = new SearchCondition(
							systemName(repositoryName,attributeName), "IS NULL", value, "", new Boolean(false));  //$NON-NLS-1$ //$NON-NLS-2$
					
				}
			
				
			}
			
			CustomRepositoryItemList itemList = null;

			if (debugEnabled) {
			
				logInfo("BsessionEpimHelper.getItemByKey: prepare projectionlist.");
			
			}
			
			// Projection names are translated as well, so the item map comes back keyed by system
			// names, which are mapped back below.
			String[] systemProjectionList = new String[projectionList.length];
			
			for (int p = 0; p < projectionList.length; p++) {
				systemProjectionList[p] = systemName(repositoryName,projectionList[p]);
			}
		
			int retry = MAX_RETRY;
			
			while (retry>0) {
				
				try {

					if (debugEnabled) {
						logInfo("BsessionEpimHelper.getItemByKey: search repository");
					}
					
					itemList = EpimCustomHelper.searchRepositoryItemList(repository, searchConditions,
							true, systemProjectionList, null, adminBsession);  

					if (debugEnabled) {
						logInfo("BsessionEpimHelper.getItemByKey: itemList=" + itemList);
					}
					
					if (itemList != null) {
					
						ArrayList items = itemList.getItems();

						if (debugEnabled) {
							logInfo("BsessionEpimHelper.getItemByKey: items=" + items);
						}
						
						if (items != null && items.size() >  0) {	

							// Only the first hit is used; further matches for a non-unique key are
							// ignored.
							CustomRepositoryItem cri = (CustomRepositoryItem) items.get(0);
					
							if (debugEnabled) {
								logInfo("BsessionEpimHelper.getItemByKey: cri=" + cri);
							}
							
							item = new Hashtable();
							
							Iterator attr = cri.getItemMap().keySet().iterator();
							
							while (attr.hasNext()) {
								
								String systemName = (String)attr.next();
								
								CustomFormatAttrValue customValue = (CustomFormatAttrValue)cri.getItemMap().get(systemName);
								
								if (customValue != null) {
									String value = customValue.getValue();
									
									if (value != null) {
										// Uses the system map fetched above. A result name missing
										// from it keeps its system name, except item_id, which
										// becomes itemId.
										item.put(attributeName(systemMap,systemName),value);
									}
								
								}
							}
							
							Long itemId = cri.getItemId();
							long id = 0;
							
							if (itemId != null) {
								id = itemId.longValue();
							}
							
							// Written last, so it replaces any itemId already copied from the
							// projected values.
							item.put("itemId", "" + id);
							
						}
						
					}
					
					// Reached on success even when nothing matched, so an empty result is not
					// retried.
					retry = 0;
					
				} catch (Exception e) {
					
					logError("BsessionEpimHelper.getItemByKey:  failed to retrieve item: " + e.getMessage());
					
					e.printStackTrace();
					
					if (--retry>0 && this.isMyBsession()) {
						
						try {
							
							this.setBsessionHibernateSession(EpimCustomHelper.resetDBSession(bsessionHibernateSession));
							
						} catch (Exception e1) {
							
							logError("BsessionEpimHelper.getItemByKey: failed to reset session: " + e1.getMessage());
							
						}
						
					}
					
				}
				
			}
			
		}
		
		if (debugEnabled) {
		
			logInfo("BsessionEpimHelper.getItemByKey: item=" + item);
		
		}
		
		return item;

	}
	
	/**
	 * Runs the same search as getItemByKey but returns the first raw CustomRepositoryItem,
	 * projecting only the item id. Returns null when nothing matches, the repository is missing or
	 * both attempts fail. deleteItem uses it to get the object the facade deletes.
	 */
	public CustomRepositoryItem getCustomRepositoryItemByKey(String repositoryName, Map key) {

		CustomRepositoryItem item = null;
		
		MasterRepositoryObject repository = getRepository(repositoryName);
		
		// Make sure we have the attribute map... which will contain the
		// corresponding system names.
		//
		HashMap attributeMap = getAttributeMap(repositoryName);
		HashMap<Long,BrepositoryFmtAttrMapping> systemMap = getSystemMap(repositoryName);

		if (debugEnabled) {
		
			logInfo("BsessionEpimHelper.getCustomRepositoryItemByKey(" + repositoryName  + "[" + repository + "], " + key);
		}		
		
		if (repository != null) {

		    SearchCondition[] searchConditions = null;
			
			searchConditions = new SearchCondition[key.size()];
		
			Iterator keys = key.keySet().iterator();

			int condition = 0;
			
			while (keys.hasNext()) {
				
				String attributeName = (String)keys.next();
				
				String systemName = systemName(repositoryName,attributeName);
				
				String value = (String)key.get(attributeName);
				
				if (debugEnabled) {
					logInfo("BsessionEpimHelper.getCustomRepositoryItemByKey: attributeName=" + attributeName + " systemName=" + systemName + " value=" + value);
				}					
				
				if (value != null) {
				
					searchConditions[condition++] = new SearchCondition(
						systemName, "=", value, "", new Boolean(false));  //$NON-NLS-1$ //$NON-NLS-2$
				
				} else {
					
					searchConditions[condition++] = new SearchCondition(
							systemName, "IS NULL", value, "", new Boolean(false));  //$NON-NLS-1$ //$NON-NLS-2$
					
				}
			
				
			}
			
			CustomRepositoryItemList itemList = null;

			if (debugEnabled) {
				logInfo("BsessionEpimHelper.getCustomRepositoryItemByKey: prepare projectionlist.");
			}			
			
			String[] systemProjectionList = new String[1];
			
			systemProjectionList[0] = systemName(repositoryName,"itemId");
			
			int retry = MAX_RETRY;
			
			while (retry>0) {
				
				try {

					if (debugEnabled) {
						logInfo("BsessionEpimHelper.getCustomRepositoryItemByKey: search repository");
					}					
					
					itemList = EpimCustomHelper.searchRepositoryItemList(repository, searchConditions,
							true, systemProjectionList, null, adminBsession);  

					if (debugEnabled) {
					
						logInfo("BsessionEpimHelper.getCustomRepositoryItemByKey: itemList=" + itemList);
					
					}
					
					if (itemList != null) {
					
						ArrayList items = itemList.getItems();
						
						if (debugEnabled) {
						
							logInfo("BsessionEpimHelper.getCustomRepositoryItemByKey: items=" + items);
						
						}
						
						if (items != null && items.size() >  0) {	

							item = (CustomRepositoryItem) items.get(0);
							
						}
						
					}
					
					retry = 0;
					
				} catch (Exception e) {
					
					logError("BsessionEpimHelper.getCustomRepositoryItemByKey:  failed to retrieve item: " + e.getMessage());
					
					e.printStackTrace();
					
					if (--retry>0 && this.isMyBsession()) {
						
						try {
							
							this.setBsessionHibernateSession(EpimCustomHelper.resetDBSession(bsessionHibernateSession));
							
						} catch (Exception e1) {
							
							logError("BsessionEpimHelper.getCustomRepositoryItemByKey: failed to reset session: " + e1.getMessage());
							
						}
						
					}
					
				}
				
			}
			
		}
		
		if (debugEnabled) {
		
			logInfo("BsessionEpimHelper.getCustomRepositoryItemByKey: item=" + item);
		
		}
		
		return item;

	}
	
	/**
	 * Runs a paged search with caller-supplied conditions on attribute names and returns one
	 * Hashtable per hit, keyed by attribute name with "itemId" added. Returns null when nothing is
	 * found, the repository or its attribute map is missing, or both attempts fail. start and end
	 * reach the search unchanged; a null projectionList is passed on as null, but searchConditions
	 * must be non-null.
	 */
	public Hashtable[] getItems(String repositoryName,
			String[] projectionList, SearchCondition[] searchConditions, int start, int end) {

		if (debugEnabled) {
			logInfo("BsessionEpimHelper.getItems(" + repositoryName  + ", " + projectionList + ")");
		}
		
		Hashtable[] items = null; 
		
		MasterRepositoryObject repository = getRepository(repositoryName);
		HashMap attributeMap = getAttributeMap(repositoryName);
	    
		if (debugEnabled) {
			logInfo("BsessionEpimHelper.getItems: repository=" + repository);
		}		
		
		if (repository != null && attributeMap != null) {
		
		String[] systemProjectionList = null;
		
		if (projectionList != null) {
			
			systemProjectionList = new String[projectionList.length];
			
			for (int p = 0; p < projectionList.length;p++) {
				
				systemProjectionList[p] = systemName(repositoryName,projectionList[p]);
				
				if (debugEnabled) {
					logInfo("BsessionEpimHelper.getItems: projectionList[" + p + "]=" + projectionList[p] + " system=" + systemProjectionList[p]);
				}
				
			}
			
		}
		
		// convertSearchConditions rewrites the caller's condition objects in place, so after this
		// call they hold system names instead of attribute names.
		searchConditions = convertSearchConditions(repositoryName,searchConditions);
	    
		if (debugEnabled) {
			for (int i = 0; i < searchConditions.length;i++) {
				logInfo("BsessionEpimHelper.getItems: searchCondition[" + i + "]=" + searchConditions[i].getAttributeName() + " " + searchConditions[i].getOperator() + " " + searchConditions[i].getValue());
			}
		}		
		
		int retry = MAX_RETRY;
		
		while (retry>0) {
			
			try {

				if (debugEnabled) {
					logInfo("BsessionEpimHelper.getItems: initiating search...");
				}
			
				String result = null;  

				CustomRepositoryItemList itemList = EpimCustomHelper.searchRepositoryItemList(repository, searchConditions,
							true, systemProjectionList, null, adminBsession, start, end);

				// A null list from the search throws here and is handled as a failed attempt.
				ArrayList itemsList = itemList.getItems();
				
				if (itemsList != null && itemsList.size() > 0) {
					
					items = new Hashtable[itemsList.size()];
					
					for (int i = 0; i < itemsList.size();i++) {
						
						CustomRepositoryItem cri = (CustomRepositoryItem)itemsList.get(i);
						
						items[i] = new Hashtable();
						
						Iterator attr = cri.getItemMap().keySet().iterator();
						
						while (attr.hasNext()) {
							
							String systemName = (String)attr.next();
							
							CustomFormatAttrValue cfValue = (CustomFormatAttrValue)cri.getItemMap().get(systemName);
							
							String value = null;
							
							if (cfValue != null) {
							    value = cfValue.getValue();
							}
							
				        	if (value != null) {
								// Translates through the repository's system map, giving the same
								// result as getItemByKey's prefetched map.
								items[i].put(attributeName(repositoryName,systemName),value);
				        	}
			        	
						}
						
						
						Long itemId = cri.getItemId();
						long id = 0;
						
						if (itemId != null) {
							id = itemId.longValue();
						}
						
						// Item id as text, "0" when the item has none; it replaces any translated
						// item_id value.
						items[i].put("itemId", "" + id);
						logInfo("BsessionEpimHelper.getItems: itemId=" + itemId + " id=" + id);
						
					}
					
				}
				
				retry = 0;
				
			} catch (Exception e) {
				
				logError("BsessionEpimHelper.getItems: failed: " + e.getMessage());
				
				e.printStackTrace();
				
				if (--retry>0 && this.isMyBsession()) {
					
					try {
						
						this.setBsessionHibernateSession(EpimCustomHelper.resetDBSession(bsessionHibernateSession));
						
					} catch (Exception e1) {
						
						logError("BsessionEpimHelper.getItems: failed to reset session: " + e1.getMessage());
						
					}
					
				}
				
			}
			
		}
		
		}
		
		
		if (debugEnabled) {
			
			if (items != null) {
				logInfo("BsessionEpimHelper.getItems: found a total of " + items.length + " items");
			} else {
				logInfo("BsessionEpimHelper.getItems: found no items");
			}
			
		}
		
		return items;

		
	}

	/**
	 * Fetches the range 0 to 999 through the paged overload.
	 */
	public Hashtable[] getItems(String repositoryName,
			String[] projectionList, SearchCondition[] searchConditions) {

		if (debugEnabled) {
		
			logInfo("BsessionEpimHelper.getItems(" + repositoryName  + ", " + projectionList + ")");
		
		}
			    
		return getItems(repositoryName, projectionList,
			searchConditions, 0, 999);
	}
	
	/**
	 * Translates an attribute name into the repository's system name. It falls back to the input
	 * when the repository is missing or the lookup throws. A resolved "itemId" becomes item_id,
	 * the counterpart of the mapping in attributeName.
	 */
	public String systemName(String repositoryName, String attributeName) {
		
		String systemName = attributeName;
		
		MasterDetailObject mro = getRepository(repositoryName);
		
		if (mro != null) {
			
			try {
				
				systemName = EpimCustomHelper.systemName(mro, attributeName);
				
				if (systemName.equals("itemId")) {
					systemName = BSESSION_INTERNAL_ID;
				}
				
			} catch (Exception e) {
			
				logError("BsessionEpimHelper.systemName:  failed to retrieve system name: " + e.getMessage());
				
				e.printStackTrace();
				
			}
			
		}
		
		return systemName;
		
	}
	
	/**
	 * Reverses systemName using a prepared system map. The input is returned unchanged when the
	 * map is null; otherwise a mapped name replaces it, and item_id, mapped or not, becomes
	 * itemId. For example, with {"F_42": "SKU"}, "F_42" gives SKU, "F_7" stays F_7 and "item_id"
	 * gives itemId.
	 */
	public String attributeName(HashMap systemMap, String systemName) {
		
		String attributeName = systemName;
		
		if (systemMap != null) {
		
		    if (systemMap.containsKey(systemName)) {
		    
			    attributeName = (String)systemMap.get(systemName);
			    
		    }
		    
		    if (attributeName != null && attributeName.equals(BSESSION_INTERNAL_ID)) {
		    	attributeName = "itemId"; // Map item_id back into itemId for external consumers
		    }
		    
		}
		
		return attributeName;
		
	}	
	
	/**
	 * Same as above, with the map taken from getSystemMap, which loads it on first use.
	 */
	public String attributeName(String repositoryName, String systemName) {
		
		HashMap systemMap = getSystemMap(repositoryName);
		
		return attributeName(systemMap,systemName); 
		
	}
	
	/**
	 * Rewrites each condition's attribute name to its system name in place and returns the same
	 * array. A null array or a null element throws.
	 */
	public SearchCondition[] convertSearchConditions(String repositoryName,SearchCondition[] searchConditions) {

		logInfo("BsessionEpimHelper.convertSearchConditions:converting conditions");
		
		for (int c = 0; c < searchConditions.length;c++) {
			
	    	logInfo("BsessionEpimHelper.convertSearchConditions:condition before=" + searchConditions[c].getAttributeName());
			
			searchConditions[c].setAttributeName(systemName(repositoryName,searchConditions[c].getAttributeName()));
			
	    	logInfo("BsessionEpimHelper.convertSearchConditions:condition after: " + searchConditions[c].getAttributeName() + " (" + searchConditions[c].getOperator() + ") " + searchConditions[c].getValue());
			
		}
		
		return searchConditions;
		
	}
	
	/**
	 * Single-attribute form of the key-based update below.
	 */
	public boolean updateItemByKey(String repositoryName, String keyName,
	    String keyValue, HashMap update, boolean trigger, boolean createIfMissing, StringBuffer errors) {
		
		HashMap key = new HashMap();
		
		key.put(keyName,keyValue);
		
	    return updateItemByKey(repositoryName,key,update, trigger, createIfMissing, errors);
	    
	}
    
    /**
     * Looks the item up by key, then updates it with the given values, or creates it from those
     * values when it is missing and createIfMissing is set. Returns true only when the update or
     * create reports success. Each failure path appends a reason to errors, except an itemId that
     * parses to 0 or below, which is skipped silently and returns false.
     */
    public boolean updateItemByKey(String repositoryName, HashMap key, HashMap update, boolean trigger, boolean createIfMissing, StringBuffer errors) {
    	
	    boolean itemUpdated = false;
	    
	    // The key's own attribute names form the projection, because the lookup only needs the
	    // item id that getItemByKey adds to any item it returns.
	    String[] projectionList = new String[key.size()];
	    
	    Iterator attr = key.keySet().iterator();
	    
	    int index = 0;
	    
	    while (attr.hasNext()) {
	    	
	    	projectionList[index++] = (String)attr.next();
	    	
	    }
		
	    Hashtable item = getItemByKey(repositoryName,key,projectionList);
	    
		if (item != null) {
			
			// Update existing item
			
			// Get item ID
			
			long itemId = 0;
			
			try  {
			    // A missing or non-numeric itemId throws, so the parse failure is recorded and
			    // itemId stays 0, which skips the update below.
			    itemId = Long.parseLong((String)item.get("itemId"));
			} catch (Exception e) {
				logError("BsessionEpimHelper.updateItemByKey: Failed to parse itemId=" + item.get("itemId") + " for key=" + key);
				errors.append("Failed to parse internal ID for item.");
			}
			
			StringBuffer updateErrors = new StringBuffer();
			
			if (itemId > 0) {
				
				if (updateItemTriggerOption(repositoryName,itemId,update,trigger,updateErrors)) {
					itemUpdated = true;
				} else {
					errors.append("Failed to update item: " + key + " in repository: " + repositoryName + ": " + updateErrors);
				}
				
			}
		} else if (createIfMissing) {
		
			// create item
			
			StringBuffer createErrors = new StringBuffer();
			
			// Created from the update map alone, so key values reach the new item only if the
			// update map also carries them.
			if (createItem(repositoryName, update, trigger, createErrors) > 0) {
				itemUpdated = true;
			} else {
				errors.append("Failed to create item: " + key + " in repository: " + repositoryName + ": " + createErrors);
			}
			
		} else {
			errors.append("Did not find item: " + key + " in repository: " + repositoryName);
		}
		
		return itemUpdated;
		
    }
	
	/**
	 * Writes the values to an existing item by id. Attribute names are passed through
	 * untranslated, unlike in createItem. errors gets one entry per failed attempt, so two
	 * failures add two messages, while a false result without an exception is only logged.
	 */
	public boolean updateItemTriggerOption(String repositoryName, long itemId, HashMap item, boolean trigger, StringBuffer errors) {

		boolean itemUpdated = false;

		Hashtable safeItem = new Hashtable();
		
		MasterRepositoryObject repository = getRepository(repositoryName);

		if (debugEnabled) {
		    logInfo("BsessionEpimHelper.updateItemTriggerOption(" + repositoryName + "[" + repository + "], " + itemId + ", " + item.size());
		}
		
		if (repository != null) {

			// Ensure the hash map does not contain
			// null values...

			Iterator attr = item.keySet().iterator();

			while (attr.hasNext()) {

				String attributeName = (String) attr.next();
				String value = (String) item.get(attributeName);

				// Null values become empty text because Hashtable rejects null values and the put
				// below would throw.
				if (value == null) {
					value = "";
				}

				safeItem.put(attributeName, value);

			}

			int retry = MAX_RETRY;

			while (retry > 0) {

				try {

					if (debugEnabled) {
						logInfo("BsessionEpimHelper.updateItemTriggerOption: attempting to update item");
					}

					// Passes this helper's Hibernate session and connection. A session reset
					// during a retry is read from the field, so the next attempt uses the new
					// session.
					itemUpdated = EpimCustomHelper.updateItemTriggerOption(repository, itemId, safeItem, trigger, adminBsession, bsessionHibernateSession, bsessionConn);

					if (itemUpdated) {
						if (debugEnabled) {
							logInfo("BsessionEpimHelper.updateItemTriggerOption: item updated");
						}
					} else {
						logError("BsessionEpimHelper.updateItemTriggerOption: Failed to update item: " + itemId + " in " + repositoryName + " with: " + safeItem);
					}

					retry = 0;

				} catch (Exception e) {

					logError("BsessionEpimHelper.updateItemTriggerOption: updateItem failed: " + e.getMessage());

					e.printStackTrace();

					errors.append("updateItem failed: " + e.getMessage() + ";  ");

					if (--retry > 0 && this.isMyBsession()) {

						try {
							logError("BsessionEpimHelper.updateItemTriggerOption: attempt to reset connection...");
							this.setBsessionHibernateSession(EpimCustomHelper.resetDBSession(bsessionHibernateSession));

						} catch (Exception e1) {

							logError("BsessionEpimHelper.updateItemTriggerOption: failed to reset session: " + e1.getMessage());

						}

					}

				}

			}

		} else {
		    if (debugEnabled) {
			logInfo("BsessionEpimHelper.updateItemTriggerOption: repository " + repositoryName + " not found.");
		    }
		}

		return itemUpdated;
	    }	
	
	/**
	 * Creates the item with triggers on; see the overload for what is returned.
	 */
	public long createItem(String repositoryName, Map item, StringBuffer errors) {
		return createItem(repositoryName, item, true, errors);  // triggers on creation by default
	}
	
	/**
	 * Creates an item from attribute-name values and returns its new id. Returns -1 when the
	 * repository is missing, creation returns no item, the item has no id, or both attempts fail.
	 * Names go through systemName first, so {SKU: "A1"} is sent under SKU's system name, and each
	 * failed attempt appends to errors.
	 */
	public long createItem(String repositoryName, Map item, boolean trigger, StringBuffer errors) {
		
		long itemId = -1;
		
		MasterRepositoryObject repository = getRepository(repositoryName);
		
		if (debugEnabled) {
			logInfo("BsessionEpimHelper.createItem(" + repositoryName + "[" + repository + "], " + item);
		}
		
		if (repository != null) {
		  
			HashMap idValMap = new HashMap();
			
			int index = 0;
			
			Iterator attr = item.keySet().iterator();
			
			while (attr.hasNext()) {
				
				String attributeName = (String)attr.next();
				
				String key = systemName(repositoryName,attributeName);
				
				String value = (String)item.get(attributeName);
				
				// Values are copied as given, nulls included, which a HashMap accepts, unlike the
				// Hashtable in updateItemTriggerOption.
				idValMap.put(key, value);
				
			}
			
			int retry = MAX_RETRY;
			
			while (retry>0) {
				
				try {

					if (debugEnabled) {
						logInfo("BsessionEpimHelper.createItem: attempting to create item");
					}
					
					// A null item is recorded as a failure but ends the loop without a second
					// attempt, because retry is set to 0 either way.
					CustomRepositoryItem cri = EpimCustomHelper.createItem(repository, idValMap, trigger, adminBsession); 
				
					if (cri != null) {
						
						Long id = cri.getItemId();
						
						if (id != null) {
							
							itemId = id.longValue();
							
						}
						
					} else {
						
						errors.append("Create Item failed.");
						
					}
					
					retry = 0;
					
					if (debugEnabled) {
						logInfo("BsessionEpimHelper.createItem: created item id=" + itemId);
					}
					

				} catch (Exception e) {
					
					logError("BsessionEpimHelper.createItem: createItem failed: " + e.getMessage());
					
					e.printStackTrace();
					
					errors.append("BsessionEpimHelper.createItem:  Create Item failed: " + e.getMessage());
					
					if (--retry>0 && this.isMyBsession()) {
						
						try {
							
							this.setBsessionHibernateSession(EpimCustomHelper.resetDBSession(bsessionHibernateSession));
							
						} catch (Exception e1) {
							
							logError("BsessionEpimHelper.createItem: failed to reset session: " + e1.getMessage());
							
						}
						
					}
					
				}
			
			}
			
		} else {
			
			if (debugEnabled) {
				logInfo("BsessionEpimHelper.createItem: repository " + repositoryName + " not found.");
			}
			errors.append("Repository '" + repositoryName + "' not found.");
			
		}
		
		return itemId;
		
	}
	
	/**
	 * Validates a stored item and returns a map of attribute name to joined messages, sorted by
	 * name. An unparsable id or a missing repository adds a message under
	 * GENERAL_VALIDATION_ERRORS. An id of 0 or below, or two failed attempts, gives a map with no
	 * validation entries.
	 */
	public TreeMap validateItem(String repositoryName, String itemId) {
		
		TreeMap attributeErrors = new TreeMap();
		
		StringBuffer validation = new StringBuffer();
		
		MasterRepositoryObject repository = getRepository(repositoryName);
		
		HashMap<String,BrepositoryFmtAttrMapping> attributeMap = getAttributeMap(repositoryName);
        HashMap validateMap = null;
		
		long id = 0;
		
		try {
			id = Long.parseLong(itemId);
		} catch (NumberFormatException e) {
			logError("BsessionEpimHelper.validateItem():unable to parse itemId=" + itemId + ": " + e.getMessage());
			validation.append("Unable to parse itemId=" + itemId);
		}
		
		if (id > 0) {
		    
			if (repository != null) {
				
				int retry = MAX_RETRY;
				
				while (retry>0) {
					
					try {
		
						logInfo("BsessionEpimHelper.validateItem: attempting to validate item");
						
						validateMap = EpimCustomHelper.validateItem(repository, new Long(id), adminBsession, bsessionHibernateSession);
						
						retry = 0;

					} catch (Exception e) {
						
						logError("BsessionEpimHelper.validateItem: validation failed: " + e.getMessage());
						
						e.printStackTrace();
						
						if (--retry>0 && this.isMyBsession()) {
							
							try {
								
								this.setBsessionHibernateSession(EpimCustomHelper.resetDBSession(bsessionHibernateSession));
								
							} catch (Exception e1) {
								
								logError("BsessionEpimHelper.validateItem: failed to reset session: " + e1.getMessage());
								
							}
							
						}
						
					}

				}
				
			} else {
				
					logInfo("BsessionEpimHelper.validateItem: Cannot find both the product and item repositories");
					validation.append("Repository " + repositoryName + " not found");

			}
			
		}
		
		logInfo("BsessionEpimHelper.validateItem: validateMap=" + validateMap);
		
		if (validateMap != null) {

			Iterator attr = validateMap.keySet().iterator();
			
			while (attr.hasNext()) {
				
				String fmtId = (String) attr.next();
				
				// Validation keys are translated like search results, so a key missing from the
				// system map is kept as it is.
				String attributeName = attributeName(repositoryName,fmtId);
				
				BrepositoryFmtAttrMapping formatAttr = attributeMap.get(attributeName);
			
				logInfo("BsessionEpimHelper.validateItem: fmtId=" + fmtId + " attributeName=" + attributeName + " formatAttr=" + formatAttr);
				
				List errorList = (List)validateMap.get(fmtId);
				
				Iterator errors = errorList.iterator();
				
				StringBuffer error = new StringBuffer();
				
				// Messages for one attribute are joined with ";  "; for example, ["required", "too
				// long"] gives "required;  too long".
				while (errors.hasNext()) {
				
					String message = (String)errors.next();
					
					if (error.length() > 0) {
						
						error.append(";  ");
						
					}
					
					error.append(message);
					
				}
				
				// A later key that translates to the same attribute name replaces the earlier
				// entry.
				attributeErrors.put(attributeName, error.toString());
		
			}
			
		}
		
		if (validation.length() > 0) {
			
			attributeErrors.put(GENERAL_VALIDATION_ERRORS,validation.toString());
			
		}
		
		logInfo("BsessionEpimHelper.validateItem: attributeErrors=" + attributeErrors);
		
		return attributeErrors;
		
	}
	
	/**
	 * Flattens validateItem's result into one line: each non-blank entry becomes "name -
	 * attribute:error", joined with "|" in sorted key order. For example, name Widget with {Color:
	 * required, Size: too long} gives "Widget - Color:required|Widget - Size:too long". General
	 * errors appear under the key generalValidationErrors, and an empty result gives empty text.
	 */
	public String validateItem(String repositoryName, String itemId, String name) {
		
		StringBuffer validation = new StringBuffer();
		
		TreeMap validationErrors = validateItem(repositoryName,itemId);
		
		Iterator errors = validationErrors.keySet().iterator();
		
		while (errors.hasNext()) {
		
			String attributeName = (String)errors.next();
			
			String error = (String)validationErrors.get(attributeName);
			
			if (error != null && error.trim().length() > 0) {
				
				logInfo("BsessionEpimHelper.validationItem: adding attributeName=" + attributeName + " error=" + error);
				
				if (validation.length() > 0) {
				
					validation.append("|");
					
				}
				
				validation.append(name + " - " + attributeName + ":" + error);
				
			}
			
		}
		
		return validation.toString();
		
	}

	/**
	 * Finds the item through an item_id key, then deletes the found object through the facade.
	 * Returns true only when the facade call returns without throwing. A missing item is logged
	 * and returns false without any delete attempt.
	 */
	public boolean deleteItem(String repositoryName, long itemId) {
		
		boolean itemDeleted = false;
		
		HashMap key = new HashMap();
		
		// Keyed by the internal id name, which getCustomRepositoryItemByKey passes through
		// systemName before searching.
		key.put(BSESSION_INTERNAL_ID, "" + itemId);
		
		CustomRepositoryItem item = getCustomRepositoryItemByKey(repositoryName, key);
		
		MasterRepositoryObject repository = getRepository(repositoryName);
	    
		if (item != null) {
			
			int retry = MAX_RETRY;
			
        	while (retry>0) {
				
				try {
				
				    if (debugEnabled) {
				    	logInfo("BsessionEpimHelper.deleteItem: attempting to delete itemId=" + itemId);
				    }
			
				    // The false flag goes to the facade as it is; the returned item is only
				    // logged.
				    CustomRepositoryItem deletedItem = rif_.deleteItem(item, false, getAdminBsession());

				    itemDeleted = true;
				    
					retry = 0;

					if (debugEnabled) {
					    logInfo("BsessionEpimHelper.deleteItem: deleted item: " + deletedItem);
					}
					
				} catch (Exception e) {
					
					logError("BsessionEpimHelper.deleteItem: deleteItem failed: " + e.getMessage());
					
					e.printStackTrace();
					
					if (--retry>0 &&  this.isMyBsession()) {
						
						try {
							
							this.setBsessionHibernateSession(EpimCustomHelper.resetDBSession(bsessionHibernateSession));
							
						} catch (Exception e1) {
							
							logError("BsessionEpimHelper.validateItem: failed to reset session: " + e1.getMessage());
							
						}
						
					}
					

				}
			
			}
			
		} else {
		    logInfo("BsessionEpimHelper.deleteItem: item with ID= " + itemId + " not found.");
		}
		
		return itemDeleted;
		
	}
	
	/**
	 * Returns a map of attribute name to "Yes" for key attributes. A repository that cannot be
	 * loaded gives an empty map, and a loaded one whose mappings were never cached gives null.
	 */
	public HashMap getPrimaryKey(String repositoryName) {
		
		HashMap primaryKey = new HashMap();
		
		MasterDetailObject repository = getRepository(repositoryName);
		
		if (repository != null) {
		
			primaryKey = primaryKeys.get(repositoryName);
			
		}
		
		return primaryKey;
		
	}

	
	/**
	 * Lists attribute names in HashMap iteration order, which is not defined. Returns null when no
	 * attribute map is available and an empty array when the map is empty.
	 */
	public String[] allAttributesForRepository(String repositoryName) {
		
		if (debugEnabled) {
			logInfo("BsessionEpimHelper.allAttributesForRepository(" + repositoryName + ")");
		}
		
		HashMap<String,BrepositoryFmtAttrMapping> attributeMap = getAttributeMap(repositoryName);
		
		String[] allAttributes = null;
		
		if (attributeMap != null) {
			
			allAttributes = new String[attributeMap.size()];
			
			int index = 0;
			
			Iterator attrs = attributeMap.keySet().iterator();
			
			while (attrs.hasNext()) {
				
				String attributeName = (String)attrs.next();
				
				BrepositoryFmtAttrMapping bfam = attributeMap.get(attributeName);
				
				allAttributes[index++] = attributeName;
				
			}
			
		}
		
		return allAttributes;
		
	}

	
	/**
	 * Parses an XML document whose root holds item elements and returns one Hashtable per item,
	 * flattened by listChildren; children with other names are skipped. attributeMap serves as a
	 * system map that translates attr names as attributeName does. A parse error is logged and
	 * gives an empty array, because the document is built before any item is read.
	 */
	public Hashtable[] parseResult(String result,HashMap attributeMap) {

	
		Vector items = new Vector();
		
		SAXBuilder		sb = new SAXBuilder();
		
		// do not resolve external entities or DTDs
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		
		try {
			
			Document doc = sb.build(new StringReader(result));
			
			Element e = doc.getRootElement();
			
			if (e == null) {
				
				logInfo("BsessionEpimHelper.parseResult: no items found");
				return null;
				
			}
	
			Iterator children = e.getChildren().iterator();
	
			if (children != null && children.hasNext()) {
	
				while (children.hasNext()) {
	
					Element child = (Element)children.next();
	
					if (child.getName().equals("item")) {
	
						Hashtable item = new Hashtable();
	
						listChildren(child,item,attributeMap);
						
						items.add(item);
						
					}
					
				}
				
			}
	
		} catch (JDOMException e) {
			logError("BsessionEpimHelper.parseResult: parse failed: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			logError("BsessionEpimHelper.parseResult: parse failed: " + e.getMessage());
			e.printStackTrace();
		}
		
		// Copies the Vector into an array, so a parse error returns an empty array, not null.
		Hashtable[] foundItems = new Hashtable[items.size()];
		
		for (int i = 0; i < items.size();i++) {
			
			foundItems[i] = (Hashtable)items.get(i);
			
		}
		
		return foundItems;

	}

	/*
	 * <job> <status>0</status> <jobDate>0</jobDate> <logfile>logfile</logfile>
	 * <totalItems>totalItems</totalItems>
	 * <processingCount>processingCount</processingCount>
	 * <filename>filename</filename> </job>
	 */

	public HashMap parseResponse(String result) {

		// Reads the job element under the root and returns each of its child element names mapped
		// to their text; for example, <status>2</status> gives status mapped to "2". The root's
		// own name is not checked. A missing job element or a parse error is logged and gives an
		// empty map.
		if (debugEnabled) {
		    logInfo("BsessionEpimHelper.parseResponse: response=" + result);
		}
	
		HashMap response = new HashMap();
		
		SAXBuilder		sb = new SAXBuilder();
		
		// do not resolve external entities or DTDs
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		
		try {
			
			Document doc = sb.build(new StringReader(result));
			
			Element e = doc.getRootElement();
			
			if (e == null) {
				
				logInfo("BsessionEpimHelper.parseResponse: no items found");
				return null;
				
			}
	
			// Only the first job child is read; any later job elements are ignored.
			Element jobElement = e.getChild("job");
			
			if (jobElement != null) {
	
			Iterator children = jobElement.getChildren().iterator();
	
			if (children != null && children.hasNext()) {
	
				while (children.hasNext()) {
	
					Element child = (Element)children.next();

					if (debugEnabled) {
					    logInfo("BsessionEpimHelper.parseResponse: child=" + child.getName() + " = " + child.getValue());
					}
					
					// A repeated child name keeps the last value.
					response.put(child.getName(), child.getValue());
						
				}
				
			}
	
			} else {
				logError("Unable to find job element in result");
			}
			
		} catch (JDOMException e) {
			logError("BsessionEpimHelper.parseResponse: parse failed: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			logError("BsessionEpimHelper.parseResponse: parse failed: " + e.getMessage());
			e.printStackTrace();
		}
		
		return response;

	}

	/**
	 * Flattens an element tree into one Hashtable, storing every leaf at any depth, so leaves with
	 * the same name overwrite earlier ones. Leaves named attr contribute their name and value
	 * attributes, with the name passed through attributeName; other leaves contribute their
	 * element name and text. For example, <attr name="F_42" value="A1"/> with {F_42: SKU} gives
	 * SKU mapped to A1. An attr without a value attribute gives null, which Hashtable rejects by
	 * throwing; parseResult catches only parse and I/O errors, so that exception reaches its
	 * caller.
	 */
	void listChildren(Element element,Hashtable item,HashMap attributeMap) {
	
		Iterator children = element.getChildren().iterator();
	
		if (children != null && children.hasNext()) {
	
			while (children.hasNext()) {
	
				Element child = (Element)children.next();
	
				// Any element with children is descended into and adds no entry of its own.
				if (child.getChildren().size() > 0) {
	
					listChildren(child,item,attributeMap);
	
				} else {
	
					if (child.getName().equals("attr")) {
						
						String name = child.getAttributeValue("name");
						String value = child.getAttributeValue("value");
						
						item.put(attributeName(attributeMap,name), value);
						
					} else {
	
						item.put(child.getName(), child.getValue());
						
					}
					
				}
				
			}
			
		}
		
	}	
	
	/**
	 * Reports every attribute as a data attribute; both arguments are ignored.
	 */
	public boolean isDataAttribute(String repositoryName, String attributeName) {
		
		boolean isDataAttribute = true;

		return isDataAttribute;
		
	}
	
	/**
	 * Writes to standard output whatever the value of debugEnabled, unlike logInfo.
	 */
	public void log(String message) {
		System.out.println(message);
	}
	
	/**
	 * Looks up a code-set entry by set name and code, with the usual two attempts. Returns null
	 * when both attempts fail; otherwise it returns whatever EpimCustomHelper gives for the code.
	 */
	public BcodeSetDetail getCodeSetDetailForCode(String codeSetName, String code) {
		
		String description = null;
		BcodeSetDetail codeSetDetail = null;
		
		int retry = MAX_RETRY;
		
		while (retry>0) {
			
			try {

				if (debugEnabled) {
					logInfo("BsessionEpimHelper.getCodeSetDetailForCode:getting code set detail...");
				}
			
				codeSetDetail = EpimCustomHelper.getCodeSetDetailByCode(codeSetName, code,
						adminBsession, bsessionHibernateSession);

				retry = 0;
				
			} catch (Exception e) {
				
				logError("BsessionEpimHelper.getCodeSetDetailForCode:getCodeSetDetailByCode failed: " + e.getMessage());
				
				e.printStackTrace();
				
				if (--retry>0 && this.isMyBsession()) {
					
					try {
						
						this.setBsessionHibernateSession(EpimCustomHelper.resetDBSession(bsessionHibernateSession));
						
					} catch (Exception e1) {
						
						logError("BsessionEpimHelper.getCodeSetDetailForCode: failed to reset session: " + e1.getMessage());
						
					}
					
				}
				
			}
		
		}
		
		return codeSetDetail;
		
	}
	
    /**
     * Fetches the code-set entries under a taxonomy node. Only RemoteException counts as a failed
     * attempt; a runtime exception is not caught here and goes to the caller.
     */
    public CodeSetDetail[] getCodeSetDetailSegment(String taxonomyName, long nodeId) {
		
		CodeSetDetail[] codeSetDetail = null;
		
		int retry = MAX_RETRY;
		
		while (retry>0) {
			
			try {

				if (debugEnabled) {
					logInfo("BsessionEpimHelper.getCodeSetDetailSegment: getting code set detail...");
				}
			
				codeSetDetail = EpimCustomHelper.getHierarchySegment(adminBsession, bsessionHibernateSession, taxonomyName, nodeId);

				retry = 0;
				
			} catch (RemoteException e) {
				
				logError("BsessionEpimHelper.getCodeSetDetailSegment: getCodeSetDetailByName failed: " + e.getMessage());
				
				e.printStackTrace();
				
				if (--retry>0 && this.isMyBsession()) {
					
					try {
						
						this.setBsessionHibernateSession(EpimCustomHelper.resetDBSession(bsessionHibernateSession));
						
					} catch (Exception e1) {
						
						logError("BsessionEpimHelper.getCodeSetDetailSegment: failed to reset session: " + e1.getMessage());
						
					}
					
				}
				
			}
		
		}
		
		return codeSetDetail;
		
	}

	/**
	 * Reads one row from a database view with plain SQL instead of the facades: it selects the
	 * projected attributes' mapping names from the view, where each known key attribute equals its
	 * quoted value. Always returns a Hashtable, which is empty when no row matches. errors gets a
	 * message when the query returns no result set or throws. The query comes from the shared pool
	 * and is freed after the try, whether or not it failed.
	 */
	public Hashtable getItemByKeyFromView(String repositoryName, String viewName, Map key, String[] projectionList, StringBuffer errors) {
		
		Hashtable item = new Hashtable();
		
		MasterRepositoryObject repository = getRepository(repositoryName);
	
		DBQuery dbQuery = dbQueryPool.getQuery();
		
		HashMap<String,BrepositoryFmtAttrMapping> attributeMap = getAttributeMap(repositoryName);
		
		StringBuffer sql = new StringBuffer();
		StringBuffer whereSql = new StringBuffer();
		
		sql.append("SELECT ");
		
		boolean needComma = false;
		
		for (int i = 0; i < projectionList.length; i++) {
		
			// Projection names not in the attribute map are skipped, so the select list holds only
			// known attributes, each written by mapping name through identifiers.
			BrepositoryFmtAttrMapping attribute = attributeMap.get(projectionList[i]);

			logInfo("BsessionEpimHelper.getItemByKeyFromView: attribute=" + attribute);
			
			if (attribute != null) {
				
				if (needComma) {
					sql.append(",");
				}
				needComma = true;
				
				String sqlName = attribute.getName();
				
				sql.append(dbQuery.identifiers(sqlName));
				
			}
			
		}
		
		Iterator keys = key.keySet().iterator();

		while (keys.hasNext()) {
			
			String attributeName = (String)keys.next();
			String value = (String)key.get(attributeName);
			
			BrepositoryFmtAttrMapping attribute = attributeMap.get(attributeName);
		
			if (whereSql.length()>0) {
				whereSql.append(" AND ");
			}
			
			if (attribute != null) {
			
				// The WHERE side uses the key's attribute name itself, not the mapping name used
				// in the select list. Values go through sqlLiteral, so O'Brien becomes 'O''Brien'.
				whereSql.append(dbQuery.identifiers(attributeName) + "=" + sqlLiteral(value));
				
			}
			
		}
		
		sql.append(" FROM " + dbQuery.identifiers(viewName) + " WHERE " + whereSql);
		
		dbQuery.setSql(sql.toString());
		
		if (debugEnabled) {
			logInfo("BsessionEpimHelper.getItemByKeyFromView: sql=" + sql);
		}
		
		DBResultSet results = null;
		
		try {
			
			results = dbQuery.executeQuery();
			
			if (results != null) {
				// Only the first row is read. Columns are numbered from 0 up to the column count
				// minus one, and null values are left out.
				if (results.next()) {
						
					for (int c = 0; c < results.getColumnCount();c++) {
						
						String value = results.getString(c);
						
						if (value != null) {
						
							item.put(results.getColumnName(c),value);
							
						}
						
					}
					
				}
			} else {
				errors.append("Item " + key + " not found in " + viewName);
				logError("BsessionEpimHelper.getItemByKeyFromView: item " + key + " not found in " + viewName);
			}
			
		} catch (Exception e) {
			
			errors.append("Error executing query: " + e.getMessage());
			logError("BsessionEpimHelper.getItemByKeyFromView: " + errors);
			// The query is closed after a failure but is still returned to the pool below.
			dbQuery.close();
			
		}
		
		dbQueryPool.freeQuery(dbQuery);
		
		return item;
		
	}
	
	/**
	 * Quotes a value as an SQL text literal by doubling each single quote, so it's gives 'it''s;
	 * null becomes the bare word NULL.
	 */
	private static String sqlLiteral(String value) {
		if (value == null) {
			return "NULL";
		}
		return "'" + value.replace("'", "''") + "'";
	}
	
	/**
	 * Builds a query on this helper's own connection instead of a pooled one, set to retain that
	 * connection. Returns null when the helper has no connection. A failure to set the driver is
	 * printed, and the query is still returned.
	 */
	public DBQuery getDBQuery() {
		
		DBQuery dbQuery = null;
		
		if (getBsessionConn() != null) {
			
			dbQuery = new DBQuery();
			
			dbQuery.setConnection(getBsessionConn());
			
			try {
			
				dbQuery.setDriver(dbDriver);
				
			} catch (SQLException e) {
				
				e.printStackTrace();
				
			}
			
			dbQuery.setRetainConnection(true);
			
		}
		
		return dbQuery;
		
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
	
	/**
	 * Picks the view name for a repository: the repository name itself, or the loaded master
	 * repository's name when repository.useTabForViewName is exactly "true". That match is
	 * case-sensitive, unlike debug.enabled. A repository that cannot be loaded keeps the input
	 * name.
	 */
	public String viewNameForRepository(String repositoryName) {
		
		String viewName = repositoryName;
		
		String useTabForRepoName = servicesProperties.getConfig("repository.useTabForViewName");
		
		if (useTabForRepoName == null) {
			useTabForRepoName = "false";
		}
		
		if (useTabForRepoName.equals("true")) {
			
			MasterRepositoryObject repository = getRepository(repositoryName);
			
			if (repository != null) {
				viewName = repository.getMasterRepository().getName();
			}
			
		}
		
		return viewName;
		
	}
	
	/**
	 * Returns the attribute's restricted name when its mapping has one; otherwise, including for
	 * an unknown attribute, it returns the attribute name unchanged.
	 */
	public String viewNameForAttribute(String repositoryName, String attributeName) {
		
		String viewName = attributeName;
		
		HashMap<String,BrepositoryFmtAttrMapping> attributeMap = getAttributeMap(repositoryName);
		
		if (attributeMap != null) {
			
			BrepositoryFmtAttrMapping attribute = attributeMap.get(attributeName);
			
			if (attribute != null) {
				
				BformatAttr bFormatAttr = attribute.getBformatAttr();
				
				if (bFormatAttr != null) {
					
					String restrictedName = bFormatAttr.getRestrictedName();
					
					if (restrictedName != null) {
						viewName = restrictedName;
					}
					
				}
				
			}
			
		}
		
		return viewName;
		
	}
	
	/**
	 * Delegates to the shared EmailUtil instance.
	 */
	public String nameForLogin(String login) {
		
		EmailUtil emailUtil = EmailUtil.getInstance();
		
		return emailUtil.getUserNameForLogin(login);
		
	}
	
	/**
	 * Routes through logError so both levels share one output; nothing is written when
	 * debugEnabled is false.
	 */
	public void logInfo(String message) {
		if (debugEnabled) {
			logError(message);
		}
	}
	
	/**
	 * Always prints to standard output, whatever the value of debugEnabled.
	 */
	public void logError(String message) {
		System.out.println(message);
	}

	public boolean isUseBsession() {
		return useBsession;
	}

	public void setUseBsession(boolean useBsession) {
		this.useBsession = useBsession;
	}

	public boolean isMyBsession() {
		return myBsession;
	}

	public void setMyBsession(boolean myBsession) {
		this.myBsession = myBsession;
	}
	
	public Bsession getAdminBsession() {
		return adminBsession;
	}

	public void setAdminBsession(Bsession adminBsession) {
		this.adminBsession = adminBsession;
	}


}
