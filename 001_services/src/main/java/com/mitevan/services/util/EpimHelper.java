package com.mitevan.services.util;

import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.EJBServer;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.Server;
import com.mitevan.epim.webservice.ServerServiceLocator;
import com.mitevan.epim.webservice.ServerSoapBindingStub;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQueryPool;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisProperties;
import org.hibernate.Session;

public class EpimHelper {

    private ArrayList<HashMap<String, Object>> sessionPool = new ArrayList<HashMap<String, Object>>();
    private boolean sessionLocked = false;

    private static EpimHelper epimHelper = null;
    private static EJBServer server = new EJBServer();

    private boolean useEjb = false;
    private String userName = null;
    private Server binding = null;

    private Bsession adminBsession = null;
    private boolean useBsession = false;

    public EpimHelper () {}

    public EpimHelper (String userName) {
        System.out.println("EpimHelper(" + userName + ")");
        this.userName = userName;
    }

    public static synchronized EpimHelper getInstance(boolean useEjb) {
        epimHelper = getInstance();
        epimHelper.setUseEjb(useEjb);
        return epimHelper;
    }
    
    public static synchronized EpimHelper getInstance() {
        System.out.println("EpimHelper.getInstance()");
        if (epimHelper == null) {
            System.out.println("EpimHelper.getInstance:creating a new instance...");
            epimHelper = new EpimHelper();
        }
        System.out.println("EpimHelper.getInstance:epimHelper=" + epimHelper);
        System.out.println("EpimHelper.getInstance:debugEnabled=" + debugEnabled);
        return epimHelper;
    }

    public static EpimHelper getInstance(EPIMLogger logger, boolean useEjb) {
        EpimHelper eh = getInstance();
        eh.setAppLogger(logger);
        eh.setUseEjb(useEjb);
        eh.logInfo (null, "EpimHelper.getInstance: Obtained EpimHelper instance using EPIMLogger=" + logger + " use EJB=" + useEjb);
        return eh;
    }

    public synchronized void logout(com.mitevan.epim.webservice.Session session) {
        try { 
            logInfo(session, "EpimHelper.logout:attempting to logout...");
            if (useEjb)
                server.logout(session);
            else
                binding.logout(session); 
        }
        catch (Exception  e) {
            logError (session, "EpimHelper.logoutOfEpim:logout failed: " + e.getMessage());
        }
    }
    
    public com.mitevan.epim.webservice.Session loginToEpim() {
        if (this.userName == null) this.userName = servicesProperties.getConfig("epim.userName");
        return loginToEpimAs(userName);
    }

    public synchronized com.mitevan.epim.webservice.Session loginToEpimAs(String userName) {
        logInfo(null, "EpimHelper.loginToEpimAs: " + userName);

        com.mitevan.epim.webservice.Session newSession = null;
        this.userName = userName;
        String hostURL = servicesProperties.getConfig("epim.serverURL");
        String gid = servicesProperties.getConfig("epim.gId");
        String timeoutMillisStr = servicesProperties.getConfig("epim.timeoutMillis", "1800000");
        AxisProperties.setProperty("axis.http.client.connection.default.so.timeout", timeoutMillisStr);
        AxisProperties.setProperty("axis.http.client.connection.default.connection.timeout", timeoutMillisStr);
        String sourceApplication = "enable";
        logInfo(null, "EpimHelper.loginToEpimAs: hostURL = " + hostURL + " gid = " + gid);
        ServerServiceLocator loc = new ServerServiceLocator();
        logInfo(null, "EpimHelper.loginToEpimAs: loc = " + loc);
        if (useEjb) {
            
            logInfo(null, "EpimHelper.loginToEpimAs: using EJB to login...");
            try {
                newSession = server.loginByGID(this.userName, gid, sourceApplication, true, null);
            } 
            catch (Exception e) {
                logError(null, "EpimHelper.loginToEpimAs: loginByGID failed: " + e.getMessage());
                e.printStackTrace();
            }
        }
        else {
            logInfo(null, "EpimHelper.loginToEpimAs: not using EJB to login...");
            // create the binding if it has not been done so far...
            if (binding == null) {
                if (loc == null)
                    logError(null, "EpimHelper.loginToEpimAs: getServer loc is null");
                try {
                    binding = (ServerSoapBindingStub)loc.getserver(new URL (hostURL));
                } catch (MalformedURLException e) {
                    logError(null, "EpimHelper.loginToEpimAs: getServer failed: " + e.getMessage() + " hostURL = " + hostURL);
                    e.printStackTrace();
                } catch (ServiceException e) {
                    logError(null, "EpimHelper.loginToEpimAs: getServer failed: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            try {
                logInfo(null, "EpimHelper.loginToEpimAs: getting session using: userName=" + userName + " gid=" + gid + " sourceApplication=" + sourceApplication + "...");
                newSession = binding.loginByGID(this.userName, gid, sourceApplication, true, null);
            } 
            catch (Exception e) {
                logError(null, "EpimHelper.loginToEpimAs: loginByGID failed: " + e.getMessage());
                e.printStackTrace();
            }
        
        }

        logInfo(null, "EpimHelper.loginToEpimAs: " + userName + " newSession=" + newSession);
        return newSession;
    }

    /**
	 *  Returns the first unlocked session of the sessionPool, marking it as locked.
	 */
    private synchronized com.mitevan.epim.webservice.Session lockSession() {
        com.mitevan.epim.webservice.Session session = null;
        for (int i=0; i<sessionPool.size();i++) {
            HashMap<String, Object> entry = sessionPool.get(i);
            Boolean locked = (Boolean)entry.get(LOCKED);
            if (! locked.booleanValue()) {
                session = (com.mitevan.epim.webservice.Session)(entry.get(SESSION));
                entry.put(LOCKED, new Boolean(true));
                break;
            }
        }
        return session;
    }

    /**
	 *  Adds the session to the sessionPool, marked as locked.
	 */
    private synchronized void addSession(com.mitevan.epim.webservice.Session session) {
        if (session != null) {
            HashMap<String, Object> newEntry = new HashMap<String, Object>();
            newEntry.put(LOCKED, new Boolean(true));
            newEntry.put(SESSION, session);
            sessionPool.add(newEntry);
        }
    }


    /**
	 * Returns a session from the internally maintained pool.
	 */
    public synchronized com.mitevan.epim.webservice.Session getSession() {
        logInfo(null, "EpimHelper.getSession: getSession - start - useExclusiveLock=" + useExclusiveLock + " sessionLocked=" + sessionLocked + " **EPIM**");
        com.mitevan.epim.webservice.Session session = lockSession();
        logInfo(null, "EpimHelper.getSession: Locked session: " + session + " **EPIM**");

        if (session == null) {
            logInfo(session, "EpimHelper.getSession: No free session - creating new one");
            try {
                session = loginToEpim();
                logInfo(null, "EpimHelper.getSession: session: " + session + " **EPIM**");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (session == null) {
                logError(null, "EpimHelper.getSession: No session created!");
            }
            else { 
                addSession(session);
                logInfo(null, "EpimHelper.getSession: Session added **EPIM**");
            }
        }

        if (useExclusiveLock) {
            logInfo(session, "EpimHelper.getSession: getting Exclusive lock: " + session + " **EPIM**");
            long elapsed = System.currentTimeMillis();
            long timeoutMillis = 5 * 60 * 1000; // default 5 minutes;
            try {
                    timeoutMillis = Long.parseLong(exclusiveLockTimeoutMillis);
            }
            catch (Exception e) {
                logError(session, "EpimHelper.getSession: failed to parse exclusiveLockTimeoutMillis=" + exclusiveLockTimeoutMillis);
            }

            logInfo(session, "EpimHelper.getSession: Acquiring Exclusive Lock **EPIM**");
            while (sessionLocked) {
                logInfo(session, "EpimHelper.getSession: Waiting for Exclusive Lock **EPIM**");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if ((System.currentTimeMillis() - elapsed) > timeoutMillis) {
                    logError(session, "EpimHelper.getSession: Wait for lock timeout - freeing lock.");
                    sessionLocked = false;
                }
            }
            sessionLocked = true;
            logInfo(session, "EpimHelper.getSession: Exclusive Lock Acquired **EPIM**");
        }
        logInfo(session, "EpimHelper.getSession: getSession: " + session + " **EPIM**");
        return session;
    }
    
    public com.mitevan.epim.webservice.Session freeSession(com.mitevan.epim.webservice.Session session) {
        logInfo(session, "EpimHelper.freeSession: session=" + session);
        if (useExclusiveLock) {
            logInfo(session, "EpimHelper.freeSession: Freeing Exclusive Lock **EPIM**");
            sessionLocked = false;
        }
        if (session != null) {
            for (int i=0; i<sessionPool.size();i++) {
                HashMap<String, Object> entry = sessionPool.get(i);
                com.mitevan.epim.webservice.Session entrySession = (com.mitevan.epim.webservice.Session)entry.get(SESSION);
                if (session.equals(entrySession)) {
                    entry.put(LOCKED, new Boolean(false));
                    break;
                }
            }
            logInfo(session, "EpimHelper.freeSession: session freed");
        }
        return null;
    }

    public synchronized com.mitevan.epim.webservice.Session reconnectToEpim(com.mitevan.epim.webservice.Session session) {
        logInfo(session, "EpimHelper.reconnectToEpim: session=" + session + " from pool(" + sessionPool.size() + ") **EPIM**");
        com.mitevan.epim.webservice.Session newSession = session;
        if (session != null) {
            for (int i=0; i<sessionPool.size();i++) {
                HashMap<String, Object> entry = sessionPool.get(i);
                com.mitevan.epim.webservice.Session entrySession = (com.mitevan.epim.webservice.Session)entry.get(SESSION);
                if (session.equals(entrySession)) {
                    logout (session);
                    try {
                        newSession = loginToEpim();
                        if (newSession != null) {
                            logInfo(session, "EpimHelper.reconnectToEpim: New session created for: " + i + " **EPIM**");
                            entry.put(SESSION, newSession);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        else {
            logError(null, "EpimHelper.reconnectToEpim: session not defined - get new one");
            newSession = getSession();
        }
        
        if (newSession != null) {
        	logInfo(session, "EpimHelper.reconnectToEpim: newSession=" + newSession.getSessionId() + " **EPIM**");
        } else {
        	logInfo(null, "EpimHelper.reconnectToEpim: no new session acquired.");
        }
        return newSession;
    }
    
    private Hashtable<String, Repository> repositories = new Hashtable<String, Repository>(); // repository cache;
    private Hashtable<String, Attribute[]> attributes = new Hashtable<String, Attribute[]>(); // attribute cache;

    public boolean isUseBsession() {
        return useBsession;
    }

    public void setUseBsession(boolean useBsession) {
        this.useBsession = useBsession;
    }

    public Bsession getAdminBsession() {
        return adminBsession;
    }

    public void setAdminBsession(Bsession adminBsession) {
        this.adminBsession = adminBsession;
    }
    private Hashtable<String, MasterRepositoryObject> bsessionRepositories = new Hashtable<String, MasterRepositoryObject>(); // repository cache;
    private Hashtable<String, HashMap<Long, BformatAttr>> bsessionAttributes = new Hashtable<String, HashMap<Long, BformatAttr>>(); // attribute cache;
    private Connection bsessionConn = null;
    private Session bsessionHibernateSession = null;

    /****************************
	 * Caches per session
	 ****************************/ 
    private Hashtable sessionRepositories = new Hashtable(); // repository cache;
    private Hashtable sessionAttributes = new Hashtable(); // attribute cache;

    private EPIMLogger appLogger=null;
    
    private static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    public static String epimSqlDateFormat = servicesProperties.getConfig("epim.sqlDateFormat", "101");
    public static String epimSqlTimeFormat = servicesProperties.getConfig("epim.sqlTimeFormat", "108");

    // number of attempts for repository lookups
    private static int MAX_RETRY = 2;
    public static final String MEDIA_CONTENT = "data";  
    public static final String MEDIA_OBJECT = "media";
    public static final String GENERAL_VALIDATION_ERRORS = "generalValidationErrors";

    // properties map keys
    public static final String LOCKED = "locked";
    public static final String SESSION = "session";

    // log types
    public static final String INFO="INFO";
    public static final String ERROR="ERR*";
    
    // job status keys
    public static String JOB_STATUS = "status";
    public static String JOB_DATE = "jobDate";
    public static String JOB_LOG_FILE = "logfile";
    public static String JOB_TOTAL_ITEMS = "totalItems";
    public static String JOB_PROCESSING_COUNT = "processingCount";
    public static String JOB_FILE_NAME = "filename";
    public static String JOB_NUM_ERRORS = "numErrors";
    public static String JOB_NUM_ITEM_ERRORS = "numItemErrors";
    public static String JOB_NUM_ITEM_UPDATES = "numItemUpdates";
    public static String JOB_NUM_ATTR_ERRORS = "numAttrErrors";
    public static String JOB_NUM_UPDATES = "numUpdates";
    
    public static String EXPORT_JOB_QUEUED  ="0";
    public static String EXPORT_JOB_RUNNING  ="1";
    public static String EXPORT_JOB_COMPLETED  ="2";
    public static String EXPORT_JOB_ERROR  ="3";
    public static String EXPORT_JOB_ABORTED  ="4";
    public static String EXPORT_JOB_ABORT_ATTEMPT ="5";

    public static String SYNC_IN_JOB_QUEUED  ="0";
    public static String SYNC_IN_JOB_RUNNING  ="1";
    public static String SYNC_IN_JOB_COMPLETED  ="2";
    public static String SYNC_IN_JOB_ERROR  ="3";
    public static String SYNC_IN_JOB_ABORTED  ="4";
    public static String SYNC_IN_JOB_ABORT_ATTEMPT ="5";
    public static String SYNC_IN_JOB_READ_REMOTE_DATA="6";

    public static String SYNC_IN_NUM_DELETES = "numDeletes";
    public static String SYNC_IN_NUM_INSERTS = "numInserts";
    public static String SYNC_IN_NUM_UPDATES = "numUpdates";
    public static String SYNC_IN_NUM_ERRORS = "numErrors";
    
    public static String UPDATE_ALL_JOB_QUEUED  ="0";
    public static String UPDATE_ALL_JOB_RUNNING  ="1";
    public static String UPDATE_ALL_JOB_COMPLETED  ="2";
    public static String UPDATE_ALL_JOB_ERROR  ="3";
    public static String UPDATE_ALL_JOB_ABORTED  ="4";
    public static String UPDATE_ALL_JOB_ABORT_ATTEMPT ="5";
    
    // same codes apply to VALIDATION, PROMOTION, etc.
    public static final String VALIDATION_JOB_QUEUED  ="0";
    public static final String VALIDATION_JOB_RUNNING  ="1";
    public static final String VALIDATION_JOB_COMPLETED  ="2";
    public static final String VALIDATION_JOB_ERROR  ="3";
    public static final String VALIDATION_JOB_ABORTED  ="4";
    public static final String VALIDATION_JOB_ABORT_ATTEMPT ="5";
    public static final String VALIDATION_JOB_IMPORT_CONFIG_RUNNING ="6";
    public static final String VALIDATION_JOB_BULK_RULES_RUNNING ="7";
    public static final String VALIDATION_JOB_REPO_PROMOTE_RUNNING ="8";

    // same codes in PROMOTION
    public static final String PROMOTION_JOB_QUEUE="0"; // queued
    public static final String PROMOTION_JOB_RUNNING="1";
    public static final String PROMOTION_JOB_COMPLETED="2";
    public static final String PROMOTION_JOB_ERROR="3";
    public static final String PROMOTION_JOB_ABORTED="4";
    public static final String PROMOTION_JOB_ABORT_ATTEMPT="5";

    // job steps as stored in promotion_jobs status field 1000+
    // to make them not conflict with generic above.
    public static final String PROMOTION_JOB_CREATE_SAVED_SET="1000"; // creating saved set of items
    public static final String PROMOTION_JOB_VALIDATION="1001"; // validation step
    public static final String PROMOTION_JOB_PROMOTE_ITEMS="1002";// promoting items
    public static final String PROMOTION_JOB_SNAPSHOT="1003";//saving snapshot of source repository

    static final String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    static final String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
    static final String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    static final String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");

    
    // shared DB query pool
    protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");
    private static boolean useRestrictedName = servicesProperties.getConfig("useRestrictedName", "true").equalsIgnoreCase("true");
    private static boolean useExclusiveLock = servicesProperties.getConfig("useExclusiveLock", "false").equalsIgnoreCase("true");
    private static String exclusiveLockTimeoutMillis = servicesProperties.getConfig("exclusiveLockTimeoutMillis", "300000");

    public MasterRepositoryObject bsessionGetRepository(String repositoryName) {
        MasterRepositoryObject bsessionRepository = bsessionRepositories.get(repositoryName);
        if (bsessionRepository == null) {
            int retry = MAX_RETRY;
            logInfo(null, "EpimHelper.bsessionGetRepository(" + repositoryName + ")");
            while (retry > 0) {
                try {
                    bsessionRepository = EpimCustomHelper.getMasterRepositoryObjectByName(repositoryName, adminBsession);
                    if (bsessionRepository != null) {
                        bsessionRepositories.put(repositoryName, bsessionRepository);
                        HashMap<Long, BformatAttr> bsessionAttributeMap = EpimCustomHelper.getFormatAttrMap(bsessionRepository);

                        if (bsessionAttributeMap != null)
                            bsessionAttributes.put(repositoryName, bsessionAttributeMap);
                        else
                            logError(null, "EpimHelper.bsessionGetRepository: failed to retrieve attribute map for repository=" + repositoryName);

                        retry = 0; // no need to retry if we've found the repository and attributes.
                    }
                }
                catch (Exception e) {
                    logError(null, "EpimHelper.bsessionGetRepository: " + e.getMessage());
                    --retry;
                    if (retry > 0)
                        try {
                            setBsessionHibernateSession(EpimCustomHelper.resetDBSession(bsessionHibernateSession));
                        } catch (Exception e1) {
                            logError(null, "EpimHelper.bsessionGetRepository: failed to reset session: " + e1.getMessage());
                        }
                    e.printStackTrace();
                }
                
            }
        }
        return bsessionRepository;
    }


    public synchronized Repository getRepository(String repositoryName) {
        Repository repository = null;
        repository = (Repository)repositories.get(repositoryName);
        Attribute[] attributeList = (Attribute[])attributes.get(repositoryName);
        if (repository == null || attributeList == null|| attributeList.length == 0) {
            int retry = MAX_RETRY;
            com.mitevan.epim.webservice.Session session = getSession();
            while (retry > 0) {
                try {
                    logInfo(null, "EpimHelper.getRepository:  getting repository by name: " + repositoryName);
                    if (useEjb) 
                        repository = server.getRepositoryByName(session, repositoryName, true);
                    else
                        repository = binding.getRepositoryByName(session, repositoryName, true);

                    if (repository != null) {
                        repositories.put(repositoryName, repository);
                        logInfo(null, "EpimHelper.getRepository:  getting attribute list for repository: " + repository);
                        if (useEjb) 
                            attributeList = server.getRepositoryAttributeList (session, repository);
                        else
                            attributeList = binding.getRepositoryAttributeList (session, repository);
                        if (attributeList != null) {
                            attributes.put(repositoryName, attributeList);
                        }
                        else
                            logError(session, "EpimHelper.getRepository: attribute list for " + repositoryName + " not found.");
                    }
                    else {
                        logError(session, "EpimHelper.getRepository: repository " + repositoryName + " not found.");
                    }
                    retry = 0; // retry only after an exception
                } 
                catch (Exception e) {
                    logError(session, "EpimHelper.getRepository: failed: " + e.getMessage());
                    --retry;
                    if (retry > 0)
                        session = reconnectToEpim(session);
                    e.printStackTrace();
                }
            }
            session = freeSession(session);
        }
        return repository;
    }

    public String getRepositoryNameById(String repositoryIdStr) {
        long repositoryId = 0;
        try {
            repositoryId = Long.parseLong(repositoryIdStr);
        }
        catch (Exception e) {
            logError(null, "EpimHelper.getRepositoryNameById: cannot parse repository ID " + repositoryIdStr);
        }
        return getRepositoryNameById(repositoryId);
    }

    public String getRepositoryNameById(long repositoryId) {
        Repository repository = null;
        String repositoryName = null;
        int retry = MAX_RETRY;
        com.mitevan.epim.webservice.Session session = getSession();
        while (retry > 0) {
            try {
                if (useEjb) 
                    repository = server.getRepositoryById(session, repositoryId);
                else
                    repository = binding.getRepositoryById(session, repositoryId);

                if (repository != null) {
                    repositoryName = repository.getName();
                }
                else {
                    logError(session, "EpimHelper.getRepositoryNameById: repository with ID " + repositoryId + " not found.");
                }
                retry = 0; // retry only after an exception
            } 
            catch (Exception e) {
                logError(session, "EpimHelper.getRepositoryNameById: failed: " + e.getMessage());
                --retry;
                if (retry > 0)
                    session = reconnectToEpim(session);
                e.printStackTrace();
            }
        }
        session = freeSession(session);
        return repositoryName;
    }

}
