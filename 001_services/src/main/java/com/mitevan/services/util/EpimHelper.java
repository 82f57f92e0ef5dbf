package com.mitevan.services.util;

import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.CodeSet;
import com.mitevan.epim.webservice.CodeSetDetail;
import com.mitevan.epim.webservice.EJBServer;
import com.mitevan.epim.webservice.Group;
import com.mitevan.epim.webservice.ImportConfig;
import com.mitevan.epim.webservice.ItemHistory;
import com.mitevan.epim.webservice.ItemHistoryDiff;
import com.mitevan.epim.webservice.ItemState;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.Language;
import com.mitevan.epim.webservice.PromotionHelper;
import com.mitevan.epim.webservice.Property;
import com.mitevan.epim.webservice.PubContext;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.RepositoryLink;
import com.mitevan.epim.webservice.RepositoryViewMapping;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.Server;
import com.mitevan.epim.webservice.ServerServiceLocator;
import com.mitevan.epim.webservice.ServerSoapBindingStub;
import com.mitevan.epim.webservice.SortCondition;
import com.mitevan.epim.webservice.SyncInHelper;
import com.mitevan.epim.webservice.TextSearchConfig;
import com.mitevan.epim.webservice.User;
import com.mitevan.epim.webservice.UserPreference;
import com.mitevan.epim.webservice.ValidateHelper;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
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

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisProperties;
import org.hibernate.Session;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * This helper class allows clients to issue actions against a remote EPIM
 * server.
 */
public class EpimHelper {

    /**
     * Pool of sessions shared by every caller of this instance. Each entry is a map holding a
     * Boolean under LOCKED and a session under SESSION. addSession adds entries, freeSession
     * unlocks them and reconnectToEpim swaps the session inside an entry. No method in this class
     * removes an entry, so the pool only grows, by one entry each time getSession finds every
     * existing session locked.
     */
    private ArrayList<HashMap<String, Object>> sessionPool = new ArrayList<HashMap<String, Object>>();
    /**
     * Exclusive-lock flag, consulted only when useExclusiveLock is set. getSession waits while it
     * is true and then sets it, and freeSession clears it. There is one flag for the whole
     * instance, so at most one caller at a time holds the exclusive lock, whichever pooled session
     * it received.
     */
    private boolean sessionLocked = false;

    /**
     * Singleton returned by the getInstance methods. It is created lazily on the first call and
     * then kept for the life of the class.
     */
    private static EpimHelper epimHelper = null;
    /**
     * Shared by every instance and used in place of binding whenever useEjb is true. It is created
     * when the class is initialised, so no login or URL is needed to have it.
     */
    private static EJBServer server = new EJBServer();

    /**
     * Chooses the transport for every remote call: true goes through the static server, false
     * through binding. The getInstance overloads that take this flag overwrite it on the
     * singleton, so the latest caller's choice also applies to everyone already holding the
     * instance.
     */
    private boolean useEjb = false;
    /**
     * Login name used by loginToEpim. loginToEpimAs overwrites it, so later automatic logins from
     * getSession or reconnectToEpim use the last user passed there.
     */
    private String userName = null;
    /**
     * SOAP stub created on the first non-EJB login and reused for every later call. It stays null
     * if that creation fails.
     */
    private Server binding = null;

    /**
     * Admin session passed to EpimCustomHelper by every bsession-path method. Nothing here creates
     * it, so it has to be supplied through setAdminBsession for those methods to have a session to
     * pass.
     */
    private Bsession adminBsession = null;
    /**
     * When true, getItemByKey, updateItemTriggerOption, createItem and validateItem hand their
     * work to their bsession variants instead of the remote server, and logMessage tags messages
     * with "[bsession]".
     */
    private boolean useBsession = false;

    /**
     * Leaves userName null, so the first loginToEpim reads it from the epim.userName setting.
     */
    public EpimHelper () {}

    /**
     * Fixes the login user up front, so loginToEpim skips the configuration lookup.
     */
    public EpimHelper (String userName) {
        System.out.println("EpimHelper(" + userName + ")");
        this.userName = userName;
    }

    /**
     * Returns the shared singleton after switching its transport. Because the instance is shared,
     * the new useEjb value also applies to every other holder of it.
     */
    public static synchronized EpimHelper getInstance(boolean useEjb) {
        epimHelper = getInstance();
        epimHelper.setUseEjb(useEjb);
        return epimHelper;
    }
    
    /**
     * Creates the singleton lazily. Being synchronized, two concurrent first calls cannot each
     * create their own instance.
     */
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

    /**
     * Not synchronized itself, but the instance comes from the synchronized getInstance(). Setting
     * the logger and the transport here changes them for every holder of the singleton.
     */
    public static EpimHelper getInstance(EPIMLogger logger, boolean useEjb) {
        EpimHelper eh = getInstance();
        eh.setAppLogger(logger);
        eh.setUseEjb(useEjb);
        eh.logInfo (null, "EpimHelper.getInstance: Obtained EpimHelper instance using EPIMLogger=" + logger + " use EJB=" + useEjb);
        return eh;
    }

    /**
     * Ends a remote session through whichever transport useEjb selects. Any failure is logged and
     * swallowed, so callers such as reconnectToEpim carry on and log in again regardless.
     */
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
    
    /**
     * Logs in as the configured or constructor-supplied user. getSession and reconnectToEpim use
     * this login whenever they need a fresh session.
     */
    public com.mitevan.epim.webservice.Session loginToEpim() {
        // The configuration value is read only while userName is still null, so once a user has
        // been set it sticks for all later logins.
        if (this.userName == null) this.userName = servicesProperties.getConfig("epim.userName");
        return loginToEpimAs(userName);
    }

    /**
     * Opens a new remote session for the given user and returns it, or returns null if any step
     * fails. Every failure is logged and none is thrown. The returned session is not added to the
     * pool here; getSession does that.
     */
    public synchronized com.mitevan.epim.webservice.Session loginToEpimAs(String userName) {
        logInfo(null, "EpimHelper.loginToEpimAs: " + userName);

        com.mitevan.epim.webservice.Session newSession = null;
        // Recorded before the login is tried, so even a failed attempt changes the user for later
        // automatic logins from loginToEpim.
        this.userName = userName;
        String hostURL = servicesProperties.getConfig("epim.serverURL");
        String gid = servicesProperties.getConfig("epim.gId");
        // The same millisecond value sets both the socket read timeout and the connection timeout
        // of Axis HTTP clients. The default 1800000 ms is 30 minutes. AxisProperties is static, so
        // the setting applies to Axis as a whole in this JVM, not just to this helper's stub.
        String timeoutMillisStr = servicesProperties.getConfig("epim.timeoutMillis", "1800000");
        AxisProperties.setProperty("axis.http.client.connection.default.so.timeout", timeoutMillisStr);
        AxisProperties.setProperty("axis.http.client.connection.default.connection.timeout", timeoutMillisStr);
        // Fixed source-application value passed to loginByGID on both transports.
        String sourceApplication = "enable";
        logInfo(null, "EpimHelper.loginToEpimAs: hostURL = " + hostURL + " gid = " + gid);
        // The locator is used only when binding still has to be created, but it is built on every
        // call.
        ServerServiceLocator loc = new ServerServiceLocator();
        logInfo(null, "EpimHelper.loginToEpimAs: loc = " + loc);
        if (useEjb) {
            
            logInfo(null, "EpimHelper.loginToEpimAs: using EJB to login...");
            try {
                // The EJB path has no stub to create: the shared server logs in directly with the
                // configured gid.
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
                    // The cast ties binding to the Axis stub class. A malformed hostURL or a
                    // service failure is logged and leaves binding null.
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
                // Any exception from this login, including one caused by binding still being null
                // after a failed stub creation, is caught below and ends with a null return.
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
        // Scans from the front, so lower-index sessions are reused first. Returns null when the
        // pool is empty or every entry is locked. The check and the locking happen inside this
        // synchronized method, so two callers cannot claim the same entry.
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
        // A null session from a failed login is dropped, so the pool holds only real sessions. The
        // entry starts locked because the caller of getSession is about to use it.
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
        // Takes a free pooled session or logs in for a new one. When useExclusiveLock is set, it
        // then also takes the instance-wide exclusive flag. The result can be null when no session
        // was free and the login failed, and callers pass it to the remote call unchanged. Every
        // caller hands it back through freeSession, which unlocks the entry and clears the
        // exclusive flag.
        logInfo(null, "EpimHelper.getSession: getSession - start - useExclusiveLock=" + useExclusiveLock + " sessionLocked=" + sessionLocked + " **EPIM**");
        com.mitevan.epim.webservice.Session session = lockSession();
        logInfo(null, "EpimHelper.getSession: Locked session: " + session + " **EPIM**");

        // Reached only when every pooled session is in use, so the pool grows by one new session
        // owned by this caller.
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
                // Registered already locked, so lockSession cannot give this session to another
                // caller before this one frees it.
                addSession(session);
                logInfo(null, "EpimHelper.getSession: Session added **EPIM**");
            }
        }

        if (useExclusiveLock) {
            logInfo(session, "EpimHelper.getSession: getting Exclusive lock: " + session + " **EPIM**");
            // Holds the start time of the wait, not an elapsed duration: the loop compares the
            // current time minus this value against timeoutMillis.
            long elapsed = System.currentTimeMillis();
            long timeoutMillis = 5 * 60 * 1000; // default 5 minutes;
            try {
                    // exclusiveLockTimeoutMillis comes from configuration with the default
                    // "300000". An unparsable value is logged and the 5-minute fallback above
                    // stays in force.
                    timeoutMillis = Long.parseLong(exclusiveLockTimeoutMillis);
            }
            catch (Exception e) {
                logError(session, "EpimHelper.getSession: failed to parse exclusiveLockTimeoutMillis=" + exclusiveLockTimeoutMillis);
            }

            logInfo(session, "EpimHelper.getSession: Acquiring Exclusive Lock **EPIM**");
            // Polls every 500 ms. wait releases this object's monitor, so other synchronized
            // methods of the helper can run in the meantime. Example: with the default 300000 ms,
            // a waiter that still sees the flag set after just over 300 seconds clears it itself
            // and takes the lock. A holder that never calls freeSession therefore blocks others
            // for about five minutes at most.
            while (sessionLocked) {
                logInfo(session, "EpimHelper.getSession: Waiting for Exclusive Lock **EPIM**");
                try {
                    wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if ((System.currentTimeMillis() - elapsed) > timeoutMillis) {
                    logError(session, "EpimHelper.getSession: Wait for lock timeout - freeing lock.");
                    sessionLocked = false;
                }
            }
            // Set even when the wait ended by timeout, so the waiter takes over the exclusive lock
            // from whichever caller held it.
            sessionLocked = true;
            logInfo(session, "EpimHelper.getSession: Exclusive Lock Acquired **EPIM**");
        }
        logInfo(session, "EpimHelper.getSession: getSession: " + session + " **EPIM**");
        return session;
    }
    
    /**
     * Returns a session to the pool by finding it with equals and clearing its LOCKED flag; a
     * session that is not in the pool is ignored. Always returns null, so callers can write
     * session = freeSession(session) and drop their reference. It is not synchronized.
     */
    public com.mitevan.epim.webservice.Session freeSession(com.mitevan.epim.webservice.Session session) {
        logInfo(session, "EpimHelper.freeSession: session=" + session);
        // The exclusive flag is cleared before the pool entry is unlocked, whether or not session
        // is null and whether or not it belongs to the pool.
        if (useExclusiveLock) {
            logInfo(session, "EpimHelper.freeSession: Freeing Exclusive Lock **EPIM**");
            sessionLocked = false;
        }
        if (session != null) {
            // Matching uses equals, so the session passed in must be the one that getSession or
            // reconnectToEpim returned; a stale session from before a reconnect no longer matches.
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

    /**
     * Replaces a pooled session after a failed call. The matching entry's session is logged out, a
     * new one is obtained with loginToEpim and stored in the same entry. The retry loops assign
     * the result back to their session variable, so the freeSession that follows finds the new
     * session in the pool. A session that is not in the pool is returned unchanged, without a
     * logout.
     */
    public synchronized com.mitevan.epim.webservice.Session reconnectToEpim(com.mitevan.epim.webservice.Session session) {
        logInfo(session, "EpimHelper.reconnectToEpim: session=" + session + " from pool(" + sessionPool.size() + ") **EPIM**");
        com.mitevan.epim.webservice.Session newSession = session;
        if (session != null) {
            for (int i=0; i<sessionPool.size();i++) {
                HashMap<String, Object> entry = sessionPool.get(i);
                com.mitevan.epim.webservice.Session entrySession = (com.mitevan.epim.webservice.Session)entry.get(SESSION);
                if (session.equals(entrySession)) {
                    // logout swallows its own failures, so the fresh login still goes ahead after
                    // a logout that failed.
                    logout (session);
                    try {
                        newSession = loginToEpim();
                        // If the new login returns null, the entry keeps the old session object
                        // and null is handed back to the caller.
                        if (newSession != null) {
                            logInfo(session, "EpimHelper.reconnectToEpim: New session created for: " + i + " **EPIM**");
                            // Only the SESSION value is replaced. LOCKED stays true, so the caller
                            // keeps ownership of the entry under the new session.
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
            // With no session to replace, a fresh one is taken from the pool. When
            // useExclusiveLock is set, this goes through the exclusive-lock wait again.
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
    
    /**
     * Name-keyed caches filled by getRepository and getAttributeList. getRepository fetches both
     * again when either entry is missing or the attribute array is empty. Nothing here removes
     * entries, so metadata stays cached for the life of this instance.
     */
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
    /**
     * Bsession-path counterparts of the caches above, filled by bsessionGetRepository and
     * bsessionGetAttributeMap. The attribute map is keyed by format attribute id.
     */
    private Hashtable<String, MasterRepositoryObject> bsessionRepositories = new Hashtable<String, MasterRepositoryObject>(); // repository cache;
    private Hashtable<String, HashMap<Long, BformatAttr>> bsessionAttributes = new Hashtable<String, HashMap<Long, BformatAttr>>(); // attribute cache;
    /**
     * Supplied from outside through setBsessionConn and passed only to
     * EpimCustomHelper.updateItemTriggerOption.
     */
    private Connection bsessionConn = null;
    /**
     * Hibernate session used by the bsession path. After a failed attempt the bsession retry loops
     * replace it with the result of EpimCustomHelper.resetDBSession.
     */
    private Session bsessionHibernateSession = null;

    /****************************
	 * Caches per session
	 ****************************/ 
    private Hashtable sessionRepositories = new Hashtable(); // repository cache;
    private Hashtable sessionAttributes = new Hashtable(); // attribute cache;

    /**
     * When null, log writes to standard output instead of a logger.
     */
    private EPIMLogger appLogger=null;
    
    /**
     * Declared before every static field that reads configuration. Static initialisers run in
     * textual order, and the later fields call getConfig on this instance while the class loads.
     */
    private static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /**
     * Style codes inserted verbatim into the CONVERT expressions that getItemByKeyFromView and
     * getItemsByKeyFromView build for DATE and TIMESTAMP columns on databases other than
     * PostgreSQL. The date code also formats the date part of timestamps.
     */
    public static String epimSqlDateFormat = servicesProperties.getConfig("epim.sqlDateFormat", "101");
    public static String epimSqlTimeFormat = servicesProperties.getConfig("epim.sqlTimeFormat", "108");

    // number of attempts for repository lookups
    private static int MAX_RETRY = 2;
    public static final String MEDIA_CONTENT = "data";  
    public static final String MEDIA_OBJECT = "media";
    /**
     * Key under which validateItem and bsessionValidateItem store errors not tied to an attribute;
     * those methods write the same literal rather than this constant.
     */
    public static final String GENERAL_VALIDATION_ERRORS = "generalValidationErrors";

    // properties map keys
    public static final String LOCKED = "locked";
    /**
     * Keys of each sessionPool entry map.
     */
    public static final String SESSION = "session";

    // log types
    public static final String INFO="INFO";
    /**
     * logError passes the same literal "ERR*". logMessage treats every type other than "INFO" as
     * an error and logs it even when debugging is off.
     */
    public static final String ERROR="ERR*";
    
    // job status keys
    public static String JOB_STATUS = "status";
    /**
     * Keys of job-status maps. getJobStatus fills such a map from the children of the
     * StatusMessage element, and waitForCompletedJobStatus reads the JOB_STATUS entry.
     */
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
    
    /**
     * Status codes kept as strings. waitForCompletedJobStatus treats "2" as finished and "3" or
     * "4" as failed or cancelled. getJobStatus writes "3" itself after its last failed attempt to
     * reach the server.
     */
    public static String EXPORT_JOB_QUEUED  ="0";
    public static String EXPORT_JOB_RUNNING  ="1";
    public static String EXPORT_JOB_COMPLETED  ="2";
    public static String EXPORT_JOB_ERROR  ="3";
    public static String EXPORT_JOB_ABORTED  ="4";
    public static String EXPORT_JOB_ABORT_ATTEMPT ="5";

    /**
     * The sync-in set adds code "6". waitForCompletedJobStatus treats it as still running, because
     * it is neither "2", "3" nor "4".
     */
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

    /**
     * Connection settings for the shared dbQueryPool. When a setting is missing, the "notFound"
     * default is passed to DBQueryPool as it is.
     */
    static final String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    static final String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
    static final String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    static final String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");

    
    // shared DB query pool
    protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

    /**
     * Defaults are debug logging on, restricted names on, exclusive lock off and a lock timeout of
     * 300000 ms. Each boolean is true only for a case-insensitive "true".
     */
    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");
    private static boolean useRestrictedName = servicesProperties.getConfig("useRestrictedName", "true").equalsIgnoreCase("true");
    private static boolean useExclusiveLock = servicesProperties.getConfig("useExclusiveLock", "false").equalsIgnoreCase("true");
    private static String exclusiveLockTimeoutMillis = servicesProperties.getConfig("exclusiveLockTimeoutMillis", "300000");

    /**
     * Bsession-path lookup: returns the cached MasterRepositoryObject, or loads it through
     * EpimCustomHelper with the admin Bsession and caches the object together with its
     * format-attribute map. A null result is neither cached nor retried, so each later call asks
     * again. An exception counts as a failed attempt: the Hibernate session is reset before the
     * next one, and after MAX_RETRY failures null is returned. Unlike getRepository, this method
     * is not synchronized.
     */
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

                        // A missing attribute map is only logged; the repository stays cached, and
                        // bsessionGetAttributeMap tries to rebuild the map later.
                        if (bsessionAttributeMap != null)
                            bsessionAttributes.put(repositoryName, bsessionAttributeMap);
                        else
                            logError(null, "EpimHelper.bsessionGetRepository: failed to retrieve attribute map for repository=" + repositoryName);

                        retry = 0; // no need to retry if we've found the repository and attributes.
                    }
                    else
                        retry = 0; // retry only after an exception
                }
                catch (Exception e) {
                    logError(null, "EpimHelper.bsessionGetRepository: " + e.getMessage());
                    --retry;
                    if (retry > 0)
                        try {
                            // The reset replaces bsessionHibernateSession for every later bsession
                            // call, not just for this retry.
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


    /**
     * Returns the repository for a name and goes to the server only when the repository or a
     * non-empty attribute array is missing from the caches; a cache hit takes no session. A fetch
     * also stores the attribute list, which is why getAttributeList calls this method first.
     * Returns null when the server has no such repository or every attempt failed.
     */
    public synchronized Repository getRepository(String repositoryName) {
        Repository repository = null;
        repository = repositories.get(repositoryName);
        Attribute[] attributeList = attributes.get(repositoryName);
        // An empty attribute array counts as a miss, so a repository whose attribute list came
        // back empty is fetched again on every call.
        if (repository == null || attributeList == null|| attributeList.length == 0) {
            // MAX_RETRY is 2, so the loop makes at most two attempts. If the first throws, the
            // session is replaced through reconnectToEpim and the call is repeated once; a second
            // exception ends the loop. A call that returns normally, even with null, sets retry to
            // 0 and is not repeated. Most remote operations below follow the same pattern.
            int retry = MAX_RETRY;
            // A session is taken only on a cache miss. It is returned with freeSession after the
            // loop, however the loop ended.
            com.mitevan.epim.webservice.Session session = getSession();
            while (retry > 0) {
                try {
                    logInfo(null, "EpimHelper.getRepository:  getting repository by name: " + repositoryName);
                    if (useEjb) 
                        repository = server.getRepositoryByName(session, repositoryName, true);
                    else
                        repository = binding.getRepositoryByName(session, repositoryName, true);

                    if (repository != null) {
                        // Cached before the attribute fetch, so a failed attribute fetch still
                        // leaves the repository in the cache.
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
        // A non-numeric id is logged and then looked up as id 0.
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
        // Not cached: every call asks the server. Returns null when the repository is missing or
        // both attempts fail.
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

	
	/**
	 * This method reads the attribute list for a repository, loading it from EPIM and caching it when it is not cached yet.
	 * @param repositoryName
	 * @return
	 */
	public Attribute[] getAttributeList(String repositoryName) {
		// getRepository normally leaves the attribute list in the cache, so the block below runs
		// only when the list is still absent or empty, or the repository could not be found.
		Repository repository = this.getRepository(repositoryName);
		Attribute[] attributeList = attributes.get(repositoryName);
		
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
                	// The repository is cached only when found, and the attribute list only when
                	// non-null, so a partial failure leaves the other cache entry as it was.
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
                	// Early failures are logged as INFO; only the last failed attempt logs an
                	// error. Either way, the method returns whatever attributeList last held.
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
		// bsessionGetRepository normally caches the map already. This fallback rebuilds it from
		// the repository object only when the cached map is missing or empty, and returns null if
		// neither source produced a map.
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
        // Looks the preference up by name within the repository. errors receives a message only
        // when the repository is missing or the last attempt fails, and the method then returns
        // null.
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
                		// Only the last failed attempt writes to errors, so one recovered failure
                		// leaves errors untouched.
                		errors.append("Unable to retrieve preference: " + e.getMessage());
                	}
					e.printStackTrace();
                }
            }
			session = this.freeSession(session);
        } else {
        	// The message embeds the whole repository cache, so it lists every Repository cached
        	// so far.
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
		// An attribute belongs to the key when its pkey sequence number is set and above zero.
		// Example: attributes Sku (sequence 1), Store (sequence 2) and Color (no sequence) give
		// {Sku=Yes, Store=Yes}. Returns null, not an empty map, when the attribute list is missing
		// or empty.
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
		// Same selection as getPrimaryKeyForRepository, but keyed by the sequence number as a
		// string, so the Sku/Store example yields {"1"=Sku, "2"=Store}. Two attributes with the
		// same sequence number leave only the later one in the map.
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
		// The property name must match exactly, while the value is compared ignoring case. The
		// break keeps an attribute from being added twice when several of its properties match.
		// The result is never null: a missing attribute list yields an empty array.
		String[] attributes = null;
		
		// Load the repository attributes
		Attribute[] repoAttributes = this.getAttributeList(repositoryName);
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
        // Searches the first 1000 matches (positions 1 to 1000) with andAll fixed to true and no
        // sort. Returns null when the repository or attribute list is missing or every attempt
        // failed; otherwise returns the parsed items keyed by display name.
        if (debugEnabled) logInfo(null, "EpimHelper.getItems(" + repositoryName + ", " + projectionList + ")");
        Hashtable<String, String>[] items = null;
        Repository repository = this.getRepository(repositoryName);
        Attribute[] attributeList = this.getAttributeList(repositoryName);
        
        if (debugEnabled) logInfo(null, "EpimHelper.getItems:repository=" + repository + "  attributeList=" + attributeList);

        if (repository != null && attributeList != null) {
        	
        	// Convert the projection list to system names (API requirements)
        	String[] systemProjectionList = null;
        	// A null projection list is passed on as null. Each given name is translated to its
        	// system name, or kept as it is when no attribute has that display name.
        	if (projectionList != null) {
            	systemProjectionList = new String[projectionList.length];
            	for (int p=0; p < projectionList.length; p++) {
            		systemProjectionList[p] = this.systemName(projectionList[p], attributeList);
            	}
        	}
        	
        	// Convert the user search conditions to system names (API requirements)
        	searchConditions = this.convertSearchConditions(repositoryName, searchConditions);
        	
        	// The conversion above rewrites the caller's SearchCondition objects in place, so
        	// after this call their attribute names hold system names.
        	com.mitevan.epim.webservice.Session session = this.getSession();
            int retry = MAX_RETRY;
            while (retry > 0) {
            	try {
            		if (debugEnabled) logInfo(session, "EpimHelper.getItems:initiating search...");
            		
                	String result = null;
            		if (this.useEjb) {
            			// 1L and 1000L bound the result window: positions 1 through 1000.
            			result = server.searchItem(session, repository, searchConditions, null, true, systemProjectionList, 1L, 1000L);
            		} else {
            			result = binding.searchItem(session, repository, searchConditions, null, true, systemProjectionList, 1L, 1000L);
            		}

                	// Parse the string result
            		if (debugEnabled) {
            			// Only the first 200 characters of the XML result are logged, which keeps
            			// large results out of the debug log.
            			String truncatedResult = result;
             			if (result != null && result.length() > 200) {
            				truncatedResult = result.substring(0, 200);
            			}
                        logInfo(session, "EpimHelper.getItems: result1=" + truncatedResult);
            		}                	
                	// parseResult turns the XML into one Hashtable per item with display-name
                	// keys. A parse failure yields an empty array, not an exception, so the
                	// attempt still ends the loop.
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
        // Fetches the ids of the items in a named saved set. The repository and attribute list are
        // loaded first only to check that the repository exists; the call itself uses the
        // repository id. Returns null when the repository is missing or both attempts fail.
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
        // Same as the 1000-item overload but with a caller-chosen window. start and end are item
        // positions passed straight to searchItem, as getAllItems does with 1–1000, 1001–2000 and
        // so on.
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
        // Adds sort conditions and a caller-chosen andAll flag to the windowed search. Only the
        // length of the projection list is logged here, not its contents.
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
        	// Sort conditions, like search conditions, are rewritten in place on the caller's
        	// objects. Names without a matching display name are kept as given.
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
	    // Same remote call as getItemIdsForSavedSet, but without the check for a missing
	    // repository. Failures are written through log, which always goes to the application
	    // logger at severe level.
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
		// Pages through the search 1000 items at a time. Example: with 2500 matches, the windows
		// 1–1000, 1001–2000 and 2001–3000 return 1000, 1000 and 500 items, and the short last page
		// stops the loop. With exactly 2000 matches, a third call returns an empty page before the
		// loop stops. A null page, as after repeated failures, also ends paging and keeps what was
		// collected so far.
		ArrayList allItems = new ArrayList();
		
		int start = 1;
		int end = 0;
		boolean processing = true;
		while (processing) {
			// The window is inclusive: start 1 gives end 1000, start 1001 gives end 2000.
			end = start + 999;
	        if (debugEnabled) System.out.println("EpimHelper.getAllItems: retrieving " + start + " to " + end);
	        
	        
	        
			Hashtable[] items = null;
			// The same conditions array goes to every page. getItems rewrites it to system names
			// on the first page, and later pages translate it again, keeping any name that has no
			// matching display name.
			items = this.getItems(repositoryName, projectionList, searchConditions, start, end);
			if (items != null) {
		        if (debugEnabled) System.out.println("EpimHelper.getAllItems: found " + items.length + " items");

				for (int i=0; i < items.length; i++) {
					allItems.add(items[i]);
				}
				
				// A page of exactly 1000 items may not be the last, so the next window is
				// requested.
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
		// Wraps the single key in a map for the composite-key overload.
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
         
        // With useBsession set, the lookup goes through the bsession path and the remote search
        // below is skipped.
        if (this.useBsession) {
      		return this.bsessionGetItemByKey(repositoryName, key, projectionList);        	
        }
        
        Repository repository = this.getRepository(repositoryName);
        if (debugEnabled) logInfo(null, "EpimHelper.getItemByKey(" + repositoryName + "[" + repository + "], " + key + " projection=" + projectionList);
        if (repository != null) {
	        	// Build a search condition for each key attribute
	        	SearchCondition[] searchConditions = new SearchCondition[key.size()];
	        	// One condition per key attribute, all joined by the search's and-all flag; a null
	        	// value becomes an IS NULL test. Names stay display names here, and getItems
	        	// converts them.
	        	Iterator<String> keys = key.keySet().iterator();
	        	int condition = 0;
	        	while (keys.hasNext()) {
	        		String attributeName = keys.next();
	        		String value = key.get(attributeName);	        		
	        		
	        		if (value != null) {
	        			searchConditions[condition++] = new SearchCondition(attributeName, "=", value, "", new Boolean(false));
	        		} else {
		        		searchConditions[condition++] = new SearchCondition(attributeName, "IS NULL", value, "", new Boolean(false));	        			
	        		}
				}
	        	
	        	// Only the first of up to 1000 matches is returned, in whatever order the server
	        	// returned them.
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
        // Bsession-path key lookup. Conditions and projection use system names taken from the
        // web-service attribute list, the search goes through EpimCustomHelper with the admin
        // Bsession, and the first item's values are returned keyed by display name.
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
	        		// projectionList is rewritten in place, so the caller's array holds system
	        		// names afterwards.
	        		projectionList[p] = this.systemName(repositoryName, projectionList[p]);
	        	}

	        	int retry = MAX_RETRY;
	            while (retry > 0) {
	            	try {
	            		CustomRepositoryItemList itemList = EpimCustomHelper.searchRepositoryItemList(repository, searchConditions, true, projectionList, null, adminBsession);
	            		ArrayList items = itemList.getItems();
		            	// Only the first matching item is converted. Attributes whose custom value
		            	// or value is null are left out, because a Hashtable cannot hold null
		            	// values.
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
	                	// A failed attempt resets the Hibernate session before the second try; the
	                	// search itself still uses adminBsession.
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
		// Builds the same conditions as getItemByKey but returns every match among the first 1000
		// positions, or null when the repository is missing.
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
		// Finds the items linked to the given parent items in the child repository and returns a
		// map from parent item id to the list of linked item ids. Both repositories are loaded
		// into the cache first, because the conditions need the child's repository id.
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
			// Joins the ids into one IN list: ["10", "11", "12"] becomes "10,11,12".
			for (int i = 0; i < itemIds.length; i++) {
				itemIdList += itemIds[i];
				if (i < itemIds.length-1)
					itemIdList += ",";
			}
			// Two conditions: parent item id in the list, and linked repository id equal to the
			// child repository's id. Both are declared as VARCHAR with case-insensitive search
			// off.
			SearchCondition[] searchList = new SearchCondition[2];
			SearchCondition sc = new SearchCondition();
			sc.setAttributeName("ITEM_ID");
			sc.setOperator("IN");
			sc.setValue(itemIdList);
			sc.setDataType("VARCHAR");
			sc.setCaseInsensitiveSearch(new Boolean(false));
			searchList[0] = sc;
		
			Repository linkedRepo = repositories.get(childRepositoryName);
			SearchCondition sc1 = new SearchCondition();
			sc1.setAttributeName("LINKED_REPOSITORY_ID");
			sc1.setOperator("IN");
			// linkedRepo is read from the cache that getRepository filled above.
			sc1.setValue(String.valueOf(linkedRepo.getRepositoryId()));
			sc1.setDataType("VARCHAR");
			sc1.setCaseInsensitiveSearch(new Boolean(false));
			searchList[1] = sc1;
			
			try {
				logInfo(null, "EpimHelper.getLinkedItems:initiating search using " + searchList.length  + " conditions...");
				com.mitevan.epim.webservice.Session session = getSession();
				String result = null;

				// The search covers result positions 1 to 100 only. This is a single attempt with
				// no reconnect.
				if (useEjb)
					result = server.searchItemWithLinkRelationshipPub(session, repository, searchList, null,
							true, 1L, 100L);
				else
					result = binding.searchItemWithLinkRelationshipPub(session, repository, searchList, null,
						true, 1L, 100L);
				
				logInfo(session, "EpimHelper.getLinkedItems:result=" + result);
				
				// Replaces the empty default map. If anything throws, the method returns that
				// empty map instead.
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
		// Walks root > item > itemId, and item > linkRelationshipList > first linkRelationship >
		// linkedItemList > linkedItem > linkedItemId, matching element names ignoring case.
		// Example: an item with itemId 5 whose linked items carry linkedItemId 9 and 11 gives
		// {"5"=["9","11"]}. A parse failure is logged and the map built so far is returned; a
		// document without a root element returns null.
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
			Iterator<Element> children = e.getChildren().iterator();
			while (children != null && children.hasNext()) {
				Element child = children.next();
				if (child.getName().equalsIgnoreCase("item")) {
					Iterator<Element> grandChildren = child.getChildren().iterator();
					// The inner loop below reads every grandchild, so this outer loop body runs
					// once per item. itemId and the linked-id list are shared by all grandchildren
					// of that item.
					while (grandChildren != null && grandChildren.hasNext()) {
						String itemId = null;
						List<String> childItems = new ArrayList<String>();
						while (grandChildren.hasNext()) {
							Element grandChild = grandChildren.next();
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
							// The entry is rewritten after each grandchild once linked ids exist,
							// using the itemId seen so far. The final value therefore holds all
							// linked ids of the item, and items without linked ids get no entry.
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
		// Adds manual link relationships from one item to the given items, sending each linked id
		// as both key and value of a KeyValuePair. itemId must parse as a long. A parse failure or
		// any remote failure is logged and swallowed, so despite the throws clause nothing reaches
		// the caller.
		try {
			getRepository(repositoryName);
			
			// Read back from the cache that getRepository has just filled; it is null when the
			// repository does not exist.
			Repository repository1 = repositories.get(repositoryName);
			
			// One pair per linked id. An empty array sends no pairs.
			KeyValuePair[] kvp = new KeyValuePair[linkedItemIds.length];
			for(int i = 0; i < linkedItemIds.length; i++)
			    kvp[i] = new KeyValuePair(linkedItemIds[i], linkedItemIds[i]);
			
			// Single attempt with no reconnect, unlike the retrying operations.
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
		// Mirror of addManualLinkItems: the same key/value pairs go to the removal call, with a
		// single attempt, and failures are logged and swallowed.
		try {
			getRepository(repositoryName);
			
			Repository repository1 = repositories.get(repositoryName);
			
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
		// Removes every manual link of one item. getLinkedItems finds the linked ids, which are
		// then removed in one call. Returns true once the removal call returns, without inspecting
		// its result, and false when the item has no linked ids or anything throws.
		boolean removed = false;
		try {
			getRepository(parentRepositoryName);
			
			Repository parentRepository = repositories.get(parentRepositoryName);
			
			Map linkedItems = getLinkedItems(parentRepositoryName, childRepositoryName, new String[] { itemId }, linkName);
			// The map is keyed by the item id as returned in the search XML, so itemId must be
			// given in that same string form.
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
		// Starts a link-import job from a delimited file and blocks until the job ends. The file
		// uses a comma delimiter and a double-quote qualifier, and rows 2 through 1000000 are
		// read, so the first row of the file is not imported. The link id comes from getLinkId and
		// is 0 when no link has that name.
		boolean imported = false;
		
		try {
			getRepository(parentRepositoryName);
			getRepository(childRepositoryName);
			
			Repository parentRep = repositories.get(parentRepositoryName);
			Repository childRep = repositories.get(childRepositoryName);
			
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
			// Polls the job every 5 seconds with no timeout. The returned status is not inspected.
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
		// Matches the link name ignoring case among the parent repository's links and returns the
		// first match's id, or 0 when none matches.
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
		// Single attempt; any failure is logged as INFO and null is returned.
		RepositoryLink[] repoLinkArray = null;
		try {
			getRepository(repositoryName);
			Repository rep = repositories.get(repositoryName);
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
		// Finds every item whose key attribute equals keyValue and updates each one separately
		// through updateItem, which runs without triggers. Returns the number of updates that
		// succeeded; errors collects the messages from the failed ones.
		int itemsUpdated = 0;
		
		// create the search conditions
		SearchCondition[] searchConditions = new SearchCondition[1];
		// The fourth SearchCondition argument, which copyItem fills with the attribute's data
		// type, is fixed to INTEGER here.
		searchConditions[0] = new SearchCondition(keyAttribute, "=", keyValue, "INTEGER", new Boolean(false));

		// get the projection list for the search results
		String[] projectionList = { "itemId", keyAttribute };
		
		Repository repository = getRepository(repositoryName);
		Attribute[] attributeList = getAttributeList(repositoryName);
		
		if (debugEnabled)
			logInfo(null, "EpimHelper.updateItems:repository="+repository+"  attributeList="+attributeList);

		if (repository != null && attributeList != null) {
			// Conditions are converted here and again inside getItems. A name already in system
			// form is kept unless some attribute's display name equals it.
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
						// An item whose itemId does not parse as a positive long is logged,
						// skipped and not counted.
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
		// Starts a server-side bulk update of every item matching the conditions and returns the
		// job id without waiting; -1 means the repository was missing or both attempts failed.
		// getAttributeList is called to fill the cache that systemName uses below.
		long jobId = -1;
		
		Repository repository = getRepository(repositoryName);
		getAttributeList(repositoryName);
		
		if (debugEnabled)
			logInfo(null, "EpimHelper.updateItems(" + repositoryName + "["+repository+"], " + item.size());

		if (repository != null) {
			// create the updateItems parameters
			KeyValuePair[] kvp = new KeyValuePair[item.size()];
			// Each item entry becomes a KeyValuePair of system name and value, and a null value is
			// sent as null.
			int index = 0;
			Iterator<String> attr = item.keySet().iterator();
			while (attr.hasNext()) {
				String attributeName = attr.next();
				String key = systemName(repositoryName, attributeName);
				String value = item.get(attributeName);
				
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
		// Like the conditions-only bulk update but restricted to a named saved set. Both the
		// repository and the saved set must resolve; otherwise -1 is returned and the missing one
		// is logged.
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
				String value = item.get(attributeName);
				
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
						jobId = server.updateItemsBySavedSet(session, repository, savedSet, kvp, searchConditions,
								true, trigger);
					else
						jobId = binding.updateItemsBySavedSet(session, repository, savedSet, kvp, searchConditions,
								true, trigger);
					retry = 0;
					if (debugEnabled)
						logInfo(session, "EpimHelper.updateItems: jobId="+jobId);
				} catch (Exception e) {
					logError(session, "EpimHelper.updateItems: updateItemsBySavedSet failed: " + e.getMessage());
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

	
	/**
	 * Same request as the saved-set overload of updateItems. Here null search conditions are
	 * allowed and passed on unconverted, and the saved set is looked up only after the repository
	 * check.
	 */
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
				String value = item.get(attributeName);
				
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
						// The pre-decrement folds the count and the test into one step: after the
						// first failure retry becomes 1 and a reconnect follows; after the second
						// it becomes 0 and the loop ends.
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
	
	/**
	 * Maps a display name to a system name with a case-insensitive comparison and returns the
	 * first match. Example: with an attribute named "Color" whose system name is "F_12", both
	 * "Color" and "color" give "F_12", while an unknown "Size" comes back unchanged. attributeList
	 * must not be null.
	 */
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
		// Uses the cached attribute list and loads it if needed. A missing list leaves the name
		// unchanged.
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
		// Reverse of systemName: system name to display name, ignoring case. The input is returned
		// when nothing matches, so non-attribute keys such as itemId pass through unchanged.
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
	
	/**
	 * Finds the format attribute whose toString() equals the display name exactly,
	 * case-sensitively, and builds the system name from its map key: id 42 gives "F_42". An
	 * unknown name is returned unchanged.
	 */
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
		// Returns the system name unchanged.
		return systemName;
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
		// Display names in attribute-list order; null when the list is unavailable.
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
			ArrayList<String> dataAttributes = new ArrayList<String>();
			for (int i=0; i < attributeList.length; i++) {
				String systemName = attributeList[i].getSystemName();
				// A system name starting with "F_" marks a data attribute; isDataAttribute and
				// allGlobalAttributesForRepository use the same test. System attributes with other
				// prefixes are left out.
				if (systemName != null && systemName.startsWith("F_")) {
					dataAttributes.add(attributeList[i].getName());
				}
			}
			allAttributes = dataAttributes.toArray(new String[dataAttributes.size()]);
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
		// An attribute matches when it has a property with exactly the given name whose value is
		// the string "1". The break stops at the first such property, so no attribute is added
		// twice. Returns an empty array, never null.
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
		// Keeps attributes that are data attributes, with a system name starting with "F_", and
		// that have static indicator 1; a null indicator counts as not static. Returns null only
		// when the attribute list is unavailable.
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
		// Uses the fixed association name "Dynamic Association".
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
		// Collects the attribute names mapped to the association at the node and at every
		// ancestor, querying the database once per level. Example: node "10.20.30" is queried as
		// "10", "10.20" and "10.20.30", root first, and names are appended in that order, sorted
		// by name within each level. A name mapped at several levels appears several times.
		ArrayList dynamicAttributes = new ArrayList();
		
		DBQuery dbQuery = dbQueryPool.getQuery();
		
		//check the root, each ancestor and the node itself for matching mappings
		String []nodes = taxonomyNode.split("\\.");
		// inheritedNode grows by one segment on each pass and is never reset, which produces the
		// ancestor prefixes in order.
		StringBuffer inheritedNode = new StringBuffer();
		DBResultSet attrResults = null;
		for (int n=0; n < nodes.length; n++) {
			if (inheritedNode.length() > 0) {
				inheritedNode.append(".");
			}
			inheritedNode.append(nodes[n]);
			// Single quotes in both values are doubled so that they stay inside the SQL string
			// literals.
			dbQuery.setSql("SELECT f.NAME FROM B_DYN_ASSOC_ATTR_MAP dm join B_DYN_ASSOC d on dm.DYN_ASSOC_ID = d.DYN_ASSOC_ID join B_FORMAT_ATTR f on dm.FORMAT_ATTR_ID = f.FORMAT_ATTR_ID where d.NAME = '"
					+ associations.replaceAll("'", "''") + "' and dm.CODE_SET_DETAIL_CODE = '" + inheritedNode.toString().replaceAll("'", "''") +"' order by f.NAME");
		
			logInfo(null,"allDynamicAttributesForRepositoryAndNode SQL="+dbQuery.getSql());
			try {
				attrResults = dbQuery.executeQuery();
				if (attrResults != null) {
					while (attrResults.next()) {
						// Column 0 of the result is the attribute name from B_FORMAT_ATTR.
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
		// The pooled query object is returned only after every level has run.
		dbQueryPool.freeQuery(dbQuery);
		String []allAttributes = new String[dynamicAttributes.size()];
		for (int i = 0; i < allAttributes.length; i++) {
			allAttributes[i] = (String) dynamicAttributes.get(i);
		}
		return allAttributes;
	} //allDynamicAttributesForRepositoryAssociationsAndNode
	
	/**
	 * Exact, case-sensitive name match, unlike systemName. Returns null when no attribute or no
	 * list is found.
	 */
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
		// Sets HAS_ERROR_IND to validationStatus directly in the database for every item of the
		// repository that belongs to the named saved set, and returns the number of rows updated,
		// or 0 on failure.
		int rowsAffected = 0;
		DBQuery dbQuery = dbQueryPool.getQuery();
		// Two forms of the same update are given to setSql. Both join the repository's table to
		// saved-set membership by item id, quote table and column names through identifiers, and
		// double quotes in the saved-set name.
		dbQuery
				.setSql("UPDATE B_MASTER_REPOSITORY_ITEM set HAS_ERROR_IND = " + validationStatus 
						+ " FROM B_MASTER_REPOSITORY_ITEM as i JOIN " + dbQuery.identifiers(repositoryName) 
						+ " r on r.InternalRecordId = i.ITEM_ID join B_SAVED_SET_ITEM ssi on r.InternalRecordId = ssi.ITEM_ID"
						+ " join B_SAVED_SET ss on ssi.SAVED_SET_ID = ss.SAVED_SET_ID WHERE ss.NAME = '"
						+ String.valueOf(savedSetName).replace("'", "''") + "'",
						"UPDATE B_MASTER_REPOSITORY_ITEM i set HAS_ERROR_IND = " + validationStatus
						+ " FROM " + dbQuery.identifiers(repositoryName) + " r join B_SAVED_SET_ITEM ssi on r." + dbQuery.identifiers("InternalRecordId") + " = ssi.ITEM_ID"
						+ " join B_SAVED_SET ss on ssi.SAVED_SET_ID = ss.SAVED_SET_ID WHERE r." + dbQuery.identifiers("InternalRecordId") + " = i.ITEM_ID and ss.NAME = '"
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
		// Updates one item with triggers off. updateItems and rollbackItem use this form. The
		// message goes to standard output as well as to the log.
		System.out.println("EpimHelper.updateItem: calling updateItemTriggerOption...");
		logInfo(null, "EpimHelper.updateItem: Calling updateItemTriggerOption...");
		return this.updateItemTriggerOption(repositoryName, itemId, item, false, errors);
	} //updateItem
	
	public boolean updateItemTriggerOption(String repositoryName, long itemId, HashMap<String, String> item, boolean trigger, StringBuffer errors) {

		// Sends one item's values, keyed by system name, to the server, or hands the work to the
		// bsession variant when useBsession is set. Returns true only if the remote call returned
		// without throwing.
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
				String value = item.get(attributeName);
				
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
					// Appended on every failed attempt, so two failures leave two messages even
					// though the method reports a single false.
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

		// Bsession-path update through EpimCustomHelper. Keys are passed as given, without
		// conversion to system names.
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
				String value = item.get(attributeName);
				// Null values become empty strings because Hashtable rejects null values, so on
				// this path clearing an attribute is sent as an empty string.
				if (value==null){value="";}
				safeItem.put(attributeName,value);				
			} //for
			
			int retry = MAX_RETRY;
			while (retry > 0) {
				try {
					if (debugEnabled) {
						logInfo(null,"EpimHelper.bsessionUpdateItemTriggerOption: attempting to update item"); 
					}
					// The helper receives the admin Bsession, the Hibernate session and the JDBC
					// connection supplied through the setters. A false return is logged but does
					// not cause a retry.
					itemUpdated = EpimCustomHelper.updateItemTriggerOption(repository, itemId, safeItem, trigger, adminBsession, bsessionHibernateSession, bsessionConn);
					if (itemUpdated) {
						if (debugEnabled) {
							logInfo(null, "EpimHelper.bsessionUpdateItemTriggerOption: item updated");
						}
					} else {
						logError(null, "EpimHelper.bsessionUpdateItemTriggerOption: Failed to update item: "+itemId+" in "+repositoryName+ " with: "+safeItem);
					}
					retry = 0;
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
		// Single-attribute form of the composite-key update.
		key.put(keyAttribute,keyValue);
		return this.updateItemByKey(repositoryName, key, item, trigger, createIfMissing, errors);
	} //updateItemByKey(String...)
	
	public boolean updateItemByKey(String repositoryName, HashMap<String, String> key, HashMap<String, String> item, 
			boolean trigger, boolean createIfMissing, StringBuffer errors) {

		// Finds the item by key and updates the first match. When nothing matches and
		// createIfMissing is set, it creates the item from the item values plus the key values
		// instead. Returns true when the update or the creation succeeded; errors gets "Record not
		// found." when nothing matched and creation was not requested.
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
				String value = key.get(attributeName);
				// Here a blank value, not only null, becomes an IS NULL test; getItemByKey turns a
				// blank string into an equality test instead.
				if (value != null && value.trim().length() > 0)
					searchConditions[conditionIndex++] = new SearchCondition(attributeName,"=",value,"",new Boolean(false));
				else
					searchConditions[conditionIndex++] = new SearchCondition(attributeName,"IS NULL", null,"",new Boolean(false));				
			} //while
			
			// Only itemId is projected, since nothing else from the match is used.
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
				// putAll modifies the caller's item map, adding the key attributes so that the new
				// item carries its key.
				item.putAll(key);  //add key values to item to be created
				
				Hashtable newItem = new Hashtable();
				for (Iterator attrs = item.keySet().iterator(); attrs.hasNext(); ) {
					String attributeName = (String) attrs.next();
					String value = item.get(attributeName);
					// Null values are dropped because the Hashtable passed to createItem cannot
					// hold them.
					if (value != null) newItem.put(attributeName, value);
				}
				// createItem returns -1 on failure, so any id of 0 or more counts as created here;
				// copyItem uses the stricter test of greater than 0.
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
		
		// Updates only the first item that matches the caller's conditions, and getItems converts
		// those conditions to system names in place. A non-numeric item id is logged and nothing
		// is updated.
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
		// Delegates with the trigger option set to true.
		itemId = createItem(repositoryName, item, true, errors);
		return itemId;
	} //createItem


	/**
	 * Creates a new item using the attribute key-value pairs.
	 * @param item - a Map containing the key-value pairs for attributes to set in the new item
	 * @param errors - A buffer containing any errors encountered
	 * @return long - returns the item id retrieved from the database after the commit is successfully completed.
	 */
	public long createItem (String repositoryName, Map item, boolean trigger, StringBuffer errors)
	{		
        // With useBsession set, creation goes through the bsession variant.
        if(useBsession)
        {
            return bsessionCreateItem(repositoryName, item, trigger, errors);
        }
		// Returns the new item's id, or -1 when the repository is missing or both attempts failed.
		// errors gets a message for each failed attempt.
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
        // Delegates with the trigger option set to true.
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
        // Builds a map from system name to value, using names from the web-service attribute list,
        // and creates the item through EpimCustomHelper. Returns the created item's id, or -1 when
        // the helper returns nothing, returns an item without an id, or throws twice.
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
		// Deletes one item by id and returns true once the remote call succeeds. Each failed
		// attempt appends a message to errors.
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
		// Starts a bulk delete, optionally restricted to a saved set and to conditions, then waits
		// for the job to end. Returns the final job-status map, or null when the repository is
		// missing or no positive job id came back.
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
				// Only the name is set on this SavedSet; it is not looked up on the server first.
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
			
			// A job id of 0 or less means the delete did not start, so no wait is done and null is
			// returned.
			if(jobId > 0)
			{
				StringBuffer errors = new StringBuffer();
				// Polls every 3 seconds with no timeout, so this call blocks until the job reaches
				// status 2, 3 or 4.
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
		// Removes every item of the repository in one remote call. errors gets one message for
		// each failed attempt.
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
        // With useBsession set, validation goes through bsessionValidateItem instead.
        if(useBsession)
        {
            return bsessionValidateItem(repositoryName, itemId);
        }
		Attribute[] attributeList = getAttributeList(repositoryName);
		
		// A TreeMap keeps the result sorted by attribute name.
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
		// An id that fails to parse, or is 0 or negative, skips the server call; a parse failure
		// is reported under generalValidationErrors.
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
						
						// When the server reports no error, the map stays empty apart from any
						// general error.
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
										String errors = attributeErrors.get(attributeName);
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
								// A log that cannot be parsed is only logged. The attempt still
								// counts as successful and is not retried.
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
		
		// Parse errors for the id and a missing repository end up in this general entry.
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
		// Flattens the error map into one line: each entry becomes "name - attribute:error", and
		// entries are joined by "|". Example: name "Row 4" with {Color=Required, Size=Too long}
		// gives "Row 4 - Color:Required|Row 4 - Size:Too long". Returns an empty string when there
		// are no errors.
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
        // Validates through EpimCustomHelper and maps the result, keyed by system names such as
        // "F_12", back to display names through the bsession attribute map.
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

        // Runs after the attempts. validateMap stays null when the id was invalid, the repository
        // was missing or both attempts failed.
        if(validateMap != null)
        {
            Iterator<String> attr = validateMap.keySet().iterator();
            while(attr.hasNext())
            {
                String fmtId = attr.next();
                // The first two characters of the key are dropped to get the numeric format
                // attribute id: "F_12" becomes 12.
                BformatAttr formatAttr = attributeMap.get(new Long(fmtId.substring(2)));
                List errorList = (List)validateMap.get(fmtId);
                Iterator<String> errors = errorList.iterator();
                // Messages for one attribute are joined with a semicolon and two spaces.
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
		// Undoes the latest change to an item. An item with a single history entry is deleted;
		// otherwise every data attribute that differs between the first two history entries is
		// written back to its old value with triggers off. An unparsable id is logged, and the
		// method continues with id 0.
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
			// History failures are retried like the other remote calls, but without a stack trace.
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
					// The deletion uses deleteItem, so its failures also land in errors.
					if(deleteItem(repositoryName, itemId, errors))
					{
						rolledBack = true;
					}
				}
				else
				{
					ItemHistoryDiff itemHistoryDiff[] = null;
					boolean diffRetrieved = false;
                    session = getSession();
					retry = MAX_RETRY;
					while(retry > 0) 
					{
						try
						{							
							if(debugEnabled){logInfo(session, "EpimHelper.rollbackItem(): getting history diff list");}
							// The diff compares history[0] with history[1], the first two entries
							// in the order the server returned them.
							itemHistoryDiff = binding.getItemHistoryAttrDiffList(session, history[0], history[1], true);
							diffRetrieved = true;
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
							// Example: old "Red" with new "Blue" is rolled back to "Red"; old null
							// with new "Blue" is rolled back to null, clearing the value; values
							// that are equal or both null are skipped. Attributes that are not
							// data attributes are never restored.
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
						// A rollback map with entries means a real update; no differing data
						// attribute means nothing needs writing and the item counts as rolled
						// back.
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
						rolledBack = diffRetrieved; //technically we didn't change anything so it's rolled back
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
		// Returns one Hashtable per "item" element directly under the root; other children are
		// ignored. A parse failure is logged and an empty array is returned, so callers see no
		// items rather than an error; only a document without a root element gives null.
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
		
		// An empty vector gives an empty array, so a parse failure and a search with no matches
		// both return length 0.
		Hashtable<String, String>[] foundItems = new Hashtable[items.size()];
		
		for(int i = 0; i < items.size(); i++)
		{
			foundItems[i] = items.get(i);
		}
			
		return foundItems;
	}
	
	public HashMap<String, String> parseResponse(String result)
	{
		// Reads the children of the root's "job" element as name-to-text pairs. Returns an empty
		// map when there is no job element or the XML cannot be parsed.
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
	


	/**
	 * Flattens an item element by recursing through every element that has children and recording
	 * only the leaves. An "attr" leaf contributes its name attribute, mapped to a display name,
	 * with its value attribute; any other leaf contributes its element name and text. Example:
	 * <itemId>7</itemId> plus a nested <attr name="F_12" value="Red"/> gives {itemId=7,
	 * Color=Red}. A later leaf with the same key overwrites an earlier one.
	 */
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
		// Returns the groups of the given user, or null when both attempts fail.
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
		// Group names are compared ignoring case. The loop does not stop at the first match, which
		// leaves the result the same.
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
		// Fetches the full user list and returns the login of the user whose id, as a string,
		// equals userNum ignoring case. Returns null when none matches or the list could not be
		// read.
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
		// A TreeMap sorts the result by login. A missing first or last name appears as "null" in
		// the value, as Java string concatenation writes it.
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
		// Lists the repository's publication contexts and returns the one whose name matches
		// exactly, or null.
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
		// Looks the context up by name on the server directly, without a repository.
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
		// Scans the full language list for an exact extension match and returns null when none
		// matches.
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
		// Returns the repository's saved sets, or null when the repository is missing or both
		// attempts failed.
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
		// Compares the parsed id with each saved set's id; an unparsable id is treated as 0.
		// Returns null when nothing matches.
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
		// Returns every detail of the named code set; isMemberOfCodeset builds on it.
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
		// Resolves the code set by name first with getCodeSet, which takes and frees its own
		// session, and then asks for the details and their options by code set id.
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
		// Returns true once the create call returns; false when the code set is missing or both
		// attempts fail.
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
		// The detail's own code selects the entry to update.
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
		// Updates each detail with its own session and retry loop. A detail that fails twice sets
		// the result to false, but the remaining details are still sent.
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
		// Returns true once the remote delete returns; false when the code set is missing or both
		// attempts fail.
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
		// Fetches the full code-set list and returns the entry whose name matches exactly, or
		// null.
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
		// A session is taken even when the code set is not found, and it is freed at the end in
		// either case. Returns the matching detail's description, or null.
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
		// Same lookup as getCodeSetDescriptionForCode, but returns the whole detail instead of its
		// description.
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
		// Returns the property pairs of the detail whose code matches exactly, as a map. An
		// unknown code set or code gives an empty map.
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
		// The first attribute whose name matches, ignoring case, decides: it is a data attribute
		// when its system name starts with "F_". Unknown names give false.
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
		// Compares the login with each detail's description, ignoring case.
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
		// Membership comes from the code set with this fixed name; the two methods below work the
		// same way with their own names.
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
		// Every message, informational or error, goes to the application logger at severe level.
		// Without a logger, it is printed to standard output.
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
		// Writes one item into the target repository: searches by primary key, updates the first
		// match, or creates a new item when none exists. Only data attributes, those with a system
		// name starting with "F_", are copied, and itemId is never copied, so a source item's id
		// does not travel to the target.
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
				String attributeName = keys.next();
				String value = (String) primaryKey.get(attributeName);
				// Key conditions carry each attribute's data type from getDatatype, "UNKNOWN" when
				// it is not found. Unlike the other key lookups, the last SearchCondition argument
				// is true here.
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
					String attributeName = attr.next();
					String value = (String) sourceMap.get(attributeName);
					// The update map keeps null values, so a null in the source clears the target
					// value; the create path below drops nulls.
					if ((isDataAttribute(targetRepositoryName, attributeName)) && (!attributeName.equals("itemId"))) {
						item.put(attributeName, value);
					}
				}
				// get itemID so item can be updated
				long itemId = 0;
				try {
					// An unparsable id leaves 0, which is still passed to updateItemTriggerOption.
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
					String attributeName = attr.next();
					String value = (String) sourceMap.get(attributeName);

					if ((isDataAttribute(targetRepositoryName, attributeName)) && (value != null) && (!attributeName.equals("itemId"))) {
						item.put(attributeName, value);
					}
				}

				// add new item; if successful, indicate it was updated

				if (createItem(targetRepositoryName, item, errors) > 0) {
					// Success here needs an id greater than 0.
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
			// Single-key form that builds a one-entry primary key for the map overload.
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

		// Exact, case-sensitive name match; "UNKNOWN" when the repository, the list or the
		// attribute is missing.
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
	 * Get the status of a job.
	 *
	 * @param jobId
	 *            the id that was returned from a bulk operation
	 * @param errors
	 *            errors that occurred when attempting to get status
	 * @return a HashMap of response values from getJobStatus call
	 */
	public HashMap<String, String> getJobStatus(long jobId, StringBuffer errors) {
		// Returns a map with the raw status XML under "jobStatus" plus each child of the
		// StatusMessage element as name to text. Example: a StatusMessage holding status 1 and
		// totalItems 50 adds status=1 and totalItems=50, so the JOB_STATUS entry reads "1". A
		// negative jobId returns an empty map without contacting the server.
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
					// Stored before parsing, so the raw XML is returned even when parsing fails.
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
									Element child = children.next();
									String key = child.getName();
									if (key.equals("StatusMessage")) {
										Iterator<Element> statusMessage = child.getChildren().iterator();
										while (statusMessage.hasNext()) {
											Element statusMessageChild = statusMessage.next();
											String messageKey = statusMessageChild.getName();
											String value = statusMessageChild.getValue();
											jobResults.put(messageKey, value);
										}
										// Only the first StatusMessage element is read.
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						// A parse failure is logged and does not count as a failed attempt.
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
						// After the last failed attempt the status is set to "3", so waiting
						// callers see the job as failed and stop polling.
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
		// A timeout of 0 turns off the timeout check, so this waits until the job ends.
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
		// Polls getJobStatus until JOB_STATUS is "2", "3" or "4", or until the timeout passes, in
		// which case the status is forced to "3". Any other value, including a missing one, keeps
		// polling.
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
			String statusSubstr = jobResults.get(JOB_STATUS);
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
					// The sleep also runs after a timeout is detected, so the method returns one
					// interval later. Example: 10-second polling with a 60-second timeout polls at
					// about 0, 10, up to 70 seconds; the 70-second poll finds more than 60 seconds
					// elapsed, and the method returns around 80 seconds. Interrupts are ignored.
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
		// Writes saved-set membership straight into the database with multi-row inserts instead of
		// going through the remote API.
		boolean itemsAdded = true;

		// get savedSet
		SavedSet savedSet = getSavedSet(repositoryName, savedSetName);
		if (savedSet != null) {
			if (debugEnabled) {
				logInfo(null, "EpimHelper.addItemsToSavedSet: attempting to add " + itemIds.length + " items to saved set=" + savedSetName + " in repository=" + repositoryName);
			}
			// get a query object for the update
			DBQuery dbQuery = dbQueryPool.getQuery();
			// The batch size is 1000, or the whole array when that is smaller. Example: 2500 ids
			// are inserted as 1000, 1000 and then 500 rows, the last batch shrunk by the check
			// below. An empty array inserts nothing and returns true.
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
					// Each row is (saved set id, item id), for example (7,101 ),(7,102 ). Both
					// values are numbers, so they need no quoting.
					sql.append("(" + savedSet.getSavedSetId() + "," + itemIds[i + processedCount] + " )");
				}

				// execute update
				try {
					dbQuery.setSql(sql.toString());
					int rowCount = dbQuery.executeUpdate();
					// indicate if a failure occurs
					if (rowCount != savedSetBatchSize) {
						// A short row count or an exception stops all later batches. Rows already
						// inserted by earlier batches stay in place.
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
		// Looks the saved set up by exact name in the repository's list. Returns null when the
		// repository or the set is missing or both attempts fail.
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
		// Same pattern as getSavedSet, matching on the config name.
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
		// Fetches the full user list and returns the entry whose login matches exactly, or null.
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
		// Appends the session id and user id, "[bsession]" on the bsession path, or "[NO
		// SESSION]". Messages of type "INFO" are dropped unless debugEnabled is set; every other
		// type is always logged.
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
		// Creates an empty saved set owned by the session's user. The shared indicator is 1 when
		// share is set and 0 otherwise. Returns true once the create call returns.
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
			// The owner is the pooled session's user, i.e. the user this helper logged in as.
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
		// The server may assign a different name than the one requested, so the set is read back
		// by the returned id and its actual name is returned.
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
					// retry is cleared as soon as the create succeeds, so a failed read-back is
					// not retried and leaves the name null.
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
		// Removes the ids through the remote API and returns true once the call returns.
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


    @SuppressWarnings("deprecation")

    public boolean deleteSavedSet(String repositoryName, String savedSetName)
    {
        // Returns true once the remote delete returns. Both the saved set and the repository must
        // be found first.
        boolean setCreated = false;
        SavedSet savedSet = getSavedSet(repositoryName, savedSetName);
        Repository repository = getRepository(repositoryName);
        if (repository != null && savedSet != null)
        {
            com.mitevan.epim.webservice.Session session = getSession();
            int retry = MAX_RETRY;
            while (retry > 0)
            {
                try
                {
                    if (debugEnabled)
                    {
                        logInfo(session, "EpimHelper.deleteSavedSet: attempting to delete saved set=" + savedSetName + " in repository=" + repositoryName);
                    }
                    if (useEjb)
                    {
                        server.deleteSavedSet(session, savedSet);
                    }
                    else
                    {
                        binding.deleteSavedSet(session, savedSet);
                    }
                    retry = 0;
                    if (debugEnabled)
                    {
                        logInfo(session, "EpimHelper.deleteSavedSet: deleted saved set");
                    }
                    setCreated = true;
                }
                catch (Exception e)
                {
                    logError(session, "EpimHelper.deleteSavedSet: failed to delete saved set: " + e.getMessage());
                    if (--retry > 0)
                    {
                        session = reconnectToEpim(session);
                    }
                }
            }
            session = freeSession(session);
        }
        else
        {
            logInfo(null, "EpimHelper.deleteSavedSet:  Cannot find repository=" + repositoryName + " for repository=" + repositoryName);
        }
        return setCreated;
    }

    @SuppressWarnings("deprecation")
    public long snapshotSavedSet(String repositoryName, String savedSetName)
    {
        // Starts a snapshot job for the named saved set and returns its id without waiting, or -1
        // if both attempts fail.
        long jobId = -1;
        Repository repository = getRepository(repositoryName);
        repository = repositories.get(repositoryName);
        com.mitevan.epim.webservice.Session session = getSession();
        int retry = MAX_RETRY;
        while (retry > 0)
        {
            try
            {
                if (useEjb)
                {
                    jobId = server.snapshotSavedSet(session, repository.getRepositoryId(), savedSetName);
                }
                else
                {
                    jobId = binding.snapshotSavedSet(session, repository.getRepositoryId(), savedSetName);
                }
                retry = 0;
                if (debugEnabled)
                {
                    logInfo(session, "EpimHelper.snapshotSavedSet: build snapshot for saved set initiated.");
                }
            }
            catch (Exception e)
            {
                logError(session, "EpimHelper.snapshotSavedSet: update failed: " + e.getMessage());
                e.printStackTrace();
                if (--retry > 0)
                {
                    session = reconnectToEpim(session);
                }
            }
        }
        session = freeSession(session);
        return jobId;
    }

    @SuppressWarnings("rawtypes")

    public boolean addManualLink(String repositoryName, String linkName, long parentItemId,
                                 long childItemId, long sequenceNumber, StringBuffer error)
    {
        // Links one child under one parent: the pair sent is (child id, sequence number) as
        // strings, and the parent flag is true. errors gets a message for each failed attempt.
        boolean linkAdded = false;
        Repository repository = getRepository(repositoryName);
        if (repository != null)
        {
            int retry = MAX_RETRY;
            com.mitevan.epim.webservice.Session session = getSession();
            ArrayList aList = new ArrayList();
            aList.add(new KeyValuePair(new Long(childItemId).toString(), new Long(sequenceNumber).toString()));
            while (retry > 0)
            {
                try
                {
                    String result = null;
                    if (useEjb)
                    {
                        result = server.addManualLinkRelationshipItems(session, repository, parentItemId, linkName, true, (com.mitevan.epim.webservice.KeyValuePair[]) aList.toArray(new com.mitevan.epim.webservice.KeyValuePair[aList.size()]));
                    }
                    else
                    {
                        result = binding.addManualLinkRelationshipItems(session, repository, parentItemId, linkName, true, (com.mitevan.epim.webservice.KeyValuePair[]) aList.toArray(new com.mitevan.epim.webservice.KeyValuePair[aList.size()]));
                    }
                    if (debugEnabled)
                    {
                        logInfo(session, "EpimHelper.addManualLink: link added - result=" + result);
                    }
                    retry = 0;
                    linkAdded = true;
                }
                catch (Exception e)
                {
                    logError(session, "EpimHelper.addManualLink: failed: " + e.getMessage());
                    error.append("Unable to add link: " + e.getMessage());
                    if (--retry > 0)
                    {
                        session = reconnectToEpim(session);
                    }
                    e.printStackTrace();

                }
            }
            session = freeSession(session);
        }
        else
        {
            error.append("Repository " + repositoryName + " not found");
        }

        return linkAdded;
    }

    @SuppressWarnings("deprecation")

    public long exportRepositoryBySavedSet(String repositoryName, String savedSetName,
                                           com.mitevan.epim.webservice.SearchCondition[] searchConditions, boolean allConditions,
                                           String userPreferenceName, int options, StringBuffer errors)
    {
        // Starts an export limited to a saved set and returns the job id without waiting. Returns
        // 0 when the repository or the saved set is missing or the call fails. A null preference
        // name exports without a user preference.
        long jobId = 0;
        Repository repository = getRepository(repositoryName);
        UserPreference userPreference = null;
        if (userPreferenceName != null)
        {
            userPreference = getUserPreference(userPreferenceName, repositoryName, errors);
        }
        if (repository != null)
        {
            int retry = MAX_RETRY;
            SavedSet savedSet = getSavedSet(repositoryName, savedSetName);
            if (savedSet != null)
            {
                com.mitevan.epim.webservice.Session session = getSession();
                while (retry > 0)
                {
                    try
                    {
                        if (useEjb)
                        {
                            jobId = server.exportRepositoryBySavedSet(session, repository, userPreference, searchConditions, allConditions, null, options, savedSet.getSavedSetId());
                        }
                        else
                        {
                            jobId = binding.exportRepositoryBySavedSet(session, repository, userPreference, searchConditions, allConditions, null, options, savedSet.getSavedSetId());
                        }
                        retry = 0;
                        if (debugEnabled)
                        {
                            log("EpimHelper.exportRepositoryByUserPreference: waiting for job " + jobId + " to complete");
                        }
                    }
                    catch (Exception e)
                    {
                        logError(session, "EpimHelper.epoxrtRepositoryBySavedSet: failed: " + e.getMessage());
                        errors.append("Unable to export repository by saved set: " + e.getMessage());
                        if (--retry > 0)
                        {
                            session = reconnectToEpim(session);
                        }
                        e.printStackTrace();
                    }
                }
                session = freeSession(session);
            }
        }
        else
        {
            logError(null, "EpimHelper.exportRepository: repository not found: " + repositoryName);
            errors.append("Repository not found: " + repositoryName + " in " + repositories);
        }
        return jobId;

    }

    @SuppressWarnings("deprecation")

    public long exportRepository(String repositoryName,
            SearchCondition[] searchConditions, boolean allConditions,
            String userPreferenceName, int options, StringBuffer errors)
    {
        // Like exportRepositoryBySavedSet without the saved set; here a blank preference name also
        // means no preference. Search conditions are passed as given, without conversion to system
        // names.
        long jobId = 0;
        Repository repository = getRepository(repositoryName);
        if (repository != null)
        {
            UserPreference userPreference = null;
            if (userPreferenceName != null
                    && userPreferenceName.trim().length() > 0)
            {
                userPreference = getUserPreference(userPreferenceName,
                        repositoryName, errors);
            }
            int retry = MAX_RETRY;
            com.mitevan.epim.webservice.Session session = getSession();
            while (retry > 0)
            {
                try
                {
                    if (useEjb)
                    {
                        jobId = server.exportRepository(session, repository,
                                userPreference, searchConditions, allConditions,
                                null, options);
                    } else
                    {
                        jobId = binding.exportRepository(session, repository,
                                userPreference, searchConditions, allConditions,
                                null, options);
                    }
                    retry = 0;
                    if (debugEnabled)
                    {
                        log("EpimHelper.exportRepository: waiting for job " + jobId
                                + " to complete");
                    }
                } catch (Exception e)
                {
                    logError(session, "EpimHelper.exportRepository: failed: "
                            + e.getMessage());
                    errors.append("Unable to export repository: "
                            + e.getMessage());
                    if (--retry > 0)
                    {
                        session = reconnectToEpim(session);
                    }
                    e.printStackTrace();
                }
            }
            session = freeSession(session);
        } else
        {
            logError(null, "EpimHelper.exportRepository: repository not found: "
                    + repositoryName);
            errors.append("Repository not found: " + repositoryName + " in "
                    + repositories);
        }

        return jobId;
    }

    @SuppressWarnings("deprecation")

    public long export(String parameters, StringBuffer errors)
    {
        // Passes a raw parameter string to the server's export and returns the job id, or 0 on
        // failure.
        long jobId = 0;
        int retry = MAX_RETRY;
        com.mitevan.epim.webservice.Session session = getSession();
        while (retry > 0)
        {
            try
            {
                if (useEjb)
                {
                    jobId = server.export(session, parameters);
                } else
                {
                    jobId = binding.export(session, parameters);
                }
                retry = 0;
                if (debugEnabled)
                {
                    log("EpimHelper.export: waiting for job " + jobId + " to complete");
                }
            } catch (Exception e)
            {
                logError(session, "EpimHelper.export: failed: " + e.getMessage());
                errors.append("Unable to initiate export: " + e.getMessage());
                if (--retry > 0)
                {
                    session = reconnectToEpim(session);
                }
                e.printStackTrace();
            }
        }
        session = freeSession(session);
        return jobId;
    }

    @SuppressWarnings("deprecation")

    public String extensionForLanguage(String language, StringBuffer errors) {
        // Matches the language name ignoring case and returns its extension, or null when none
        // matches.
        long jobId = 0;
        int retry = MAX_RETRY;
        com.mitevan.epim.webservice.Session session = getSession();
        String extension = null;
        while (retry > 0)
        {
            try
            {
                com.mitevan.epim.webservice.Language[] languages = null;
                if (useEjb)
                {
                    languages = server.getLanguageList(session);
                }
                else
                {
                    languages = binding.getLanguageList(session);
                }
                if (languages != null)
                {
                    for (int i = 0; i < languages.length; i++)
                    {
                        if (languages[i].getName().equalsIgnoreCase(language))
                        {
                            extension = languages[i].getExtension();
                            break;
                        }
                    }
                }
                retry = 0;
            }
            catch (Exception e)
            {
                logError(session, "EpimHelper.getLanguageList: failed: "
                        + e.getMessage());
                errors.append("Unable to retrieve Language List: "
                        + e.getMessage());
                if (--retry > 0) {
                    session = reconnectToEpim(session);
                }
                e.printStackTrace();
            }
        }
        session = freeSession(session);
        return extension;
    }

    @SuppressWarnings("deprecation")

    public HashMap<String, String> publish(String publishName, String publishInputFQName,
                                           String publishSpec, String publishSchedule, StringBuffer errors)
    {
        // Starts a publication and returns the job element's fields as parsed by parseResponse.
        // Returns an empty map when both attempts fail.
        HashMap<String, String> responseMap = new HashMap<String, String>();
        String responseStr = null;
        long jobId = 0;
        int retry = MAX_RETRY;
        com.mitevan.epim.webservice.Session session = getSession();
        while (retry > 0)
        {
            try
            {
                if (useEjb)
                {
                    responseStr = server.publish(session, publishName, publishInputFQName, publishSpec, publishSchedule);

                }
                else
                {
                    responseStr = binding.publish(session, publishName, publishInputFQName, publishSpec, publishSchedule);
                }
                retry = 0;
                responseMap = parseResponse(responseStr);
                if (debugEnabled)
                {
                    log("EpimHelper.publish: waiting for job " + jobId + " to complete");
                }
            }
            catch (Exception e)
            {
                logError(session, "EpimHelper.publish: failed: " + e.getMessage());
                errors.append("Unable to publish: " + e.getMessage());
                if (--retry > 0)
                {
                    session = reconnectToEpim(session);
                }
                e.printStackTrace();
            }
        }
        session = freeSession(session);
        return responseMap;
    }

    @SuppressWarnings("deprecation")

    public RepositoryViewMapping getRepositoryViewMapping(String repositoryName , String mappingName, StringBuffer errors)
    {
        // Returns the mapping with the exact name. There is no break, so with duplicate names the
        // last one wins.
        com.mitevan.epim.webservice.RepositoryViewMapping[] viewMappings = null;
        RepositoryViewMapping viewMapping = null;
        Repository repository = getRepository(repositoryName);
        if (repository != null)
        {
            com.mitevan.epim.webservice.Session session = getSession();
            int retry = MAX_RETRY;
            while (retry > 0)
            {
                try
                {
                    if (useEjb)
                    {
                        viewMappings = server.getViewMappingList(session, repository, true);
                    }
                    else
                    {
                        viewMappings = binding.getViewMappingList(session, repository, true);
                    }
                    retry = 0;
                }
                catch (Exception e)
                {
                    logError(session, "EpimHelper.getGroupsForUser: getRepositoryViewMapping failed: " + e.getMessage());
                    e.printStackTrace();
                    errors.append("getViewMappingList() failed: " + e.getMessage());
                    if (--retry > 0)
                    {
                        session = reconnectToEpim(session);
                    }
                }
            }
            session = freeSession(session);
            if (viewMappings != null)
            {
                for (int i = 0; i < viewMappings.length; i++)
                {
                    if (viewMappings[i].getName().equals(mappingName))
                    {
                        viewMapping = viewMappings[i];
                    }
                }
            }
        }
        else
        {
            errors.append("Repository " + repositoryName + " not found.");
        }

        return viewMapping;
    }

    public ImportConfig getImportConfig(String configName, StringBuffer errors)
    {
        // Reads the import configuration directly from the database: column 0 is the id and column
        // 1 the replacement indicator, with coalesce turning a null indicator into 0. Returns an
        // ImportConfig with only those two fields set, or null with a message in errors.
        ImportConfig importConfig = null;

        if (configName != null)
        {
            DBQuery dbQuery = dbQueryPool.getQuery();
            // quotes are doubled so the name cannot break out of the SQL literal
            dbQuery.setSql("select IMPORT_CONFIG_ID, coalesce(REPOSITORY_REPLACEMENT_IND, 0) from B_IMPORT_CONFIG where NAME = '" + configName.replace("'", "''") + "'");
            if (debugEnabled)
            {
                logInfo(null, "EpimHelper.getImportConfig: sql=" + dbQuery.getSql());
            }
            DBResultSet results = null;
            try
            {
                results = dbQuery.executeQuery();
                if (results != null)
                {
                    // Only the first row is read.
                    if (results.next())
                    {
                        String value = results.getString(0);
                        if (value != null)
                        {
                            long id = 0;
                            try
                            {
                                id = Long.parseLong(value);
                            }
                            catch (Exception e)
                            {
                                logError(null, "EpimHelper.getImportConfig: failed to parse config ID=" + value);
                                errors.append("EpimHelper.getImportConfig: failed to parse config ID=" + value);
                            }
                            // An id of 0, or one that fails to parse, yields no config.
                            if (id > 0)
                            {
                                importConfig = new ImportConfig();
                                importConfig.setImportConfigId(id);

                                String repositoryReplacementIndStr = results.getString(1);
                                Long repositoryReplacementInd = new Long(0);
                                try
                                {
                                    repositoryReplacementInd = Long.parseLong(repositoryReplacementIndStr);
                                }
                                catch (Exception e)
                                {
                                    logError(null, "EpimHelper.getImportConfig: failed to parse repositoryReplacementInd=" + repositoryReplacementIndStr);
                                    errors.append("EpimHelper.getImportConfig: failed to parse repositoryReplacementInd=" + repositoryReplacementIndStr);
                                }
                                importConfig.setContentsReplacementInd(repositoryReplacementInd);
                            }
                        }
                        else
                        {
                            logError(null, "EpimHelper.getImportConfig: import config " + configName + " empty");
                            errors.append("EpimHelper.getImportConfig: import config " + configName + " empty");
                        }
                    }
                }
                else
                {
                    logError(null, "EpimHelper.getImportConfig: import config " + configName + " not found");
                    errors.append("EpimHelper.getImportConfig: import config " + configName + " not found");
                }
            }
            catch (Exception e)
            {
                logError(null, "EpimHelper.getImportConfig: failed to retrieve import config: " + e.getMessage());
                errors.append("EpimHelper.getImportConfig: failed to retrieve import config: " + e.getMessage());
                dbQuery.close();
            }
            dbQueryPool.freeQuery(dbQuery);

        }
        else
        {
            logError(null, "EpimHelper.getImportConfig: No import configuration specified.");
            errors.append("EpimHelper.getImportConfig: No import configuration specified.");
        }
        return importConfig;
    }

    @SuppressWarnings("deprecation")
    public PubContext getPubContext(String templateName, StringBuffer errors, int typeCode)
    {
        // Same lookup pattern as getImportConfig, filtered by name and typeCode. Only the id is
        // set on the returned PubContext.
        PubContext pubContext = null;

        if (templateName != null)
        {
            DBQuery dbQuery = dbQueryPool.getQuery();
            // quotes are doubled so the name cannot break out of the SQL literal
            dbQuery.setSql("select PUB_CONTEXT_ID from B_PUB_CONTEXT where NAME = '" + templateName.replace("'", "''") + "' and TYPE_CODE = " + typeCode);
            if (debugEnabled)
            {
                logInfo(null, "EpimHelper.getPubContext: sql=" + dbQuery.getSql());
            }
            DBResultSet results = null;
            try
            {
                results = dbQuery.executeQuery();
                if (results != null)
                {
                    if (results.next())
                    {
                        String value = results.getString(0);
                        if (value != null)
                        {
                            long id = 0;
                            try
                            {
                                id = Long.parseLong(value);
                            }
                            catch (Exception e)
                            {
                                logError(null, "EpimHelper.getPubContext: failed to parse pubContext ID=" + value);
                                errors.append("EpimHelper.getPubContext: failed to parse pubContext ID=" + value);
                            }
                            if (id > 0)
                            {
                                pubContext = new PubContext();
                                pubContext.setPubContextId(id);
                            }
                        }
                        else
                        {
                            logError(null, "EpimHelper.getPubContext: pubContext " + templateName + " empty");
                            errors.append("EpimHelper.getPubContext: pubContext " + templateName + " empty");
                        }
                    }
                }
                else
                {
                    logError(null, "EpimHelper.getPubContext: pubContext " + templateName + " not found");
                    errors.append("EpimHelper.getPubContext: pubContext " + templateName + " not found");
                }
            }
            catch (Exception e)
            {
                logError(null, "EpimHelper.getPubContext: failed to retrieve pubContext: " + e.getMessage());
                errors.append("EpimHelper.getPubContext: failed to retrieve pubContext: " + e.getMessage());
                dbQuery.close();
            }
            dbQueryPool.freeQuery(dbQuery);

        }
        else
        {
            logError(null, "EpimHelper.getPubContext: No pubContext specified.");
            errors.append("EpimHelper.getPubContext: No pubContext specified.");
        }
        return pubContext;
    }

    public long syncIn(String repositoryName, String epimMappingName, String savedSetName, String fileNameFullPath, boolean validateAfter, boolean allowTriggers)
    {
        // Delegates with keepRepoValues set to false.
        return syncIn(repositoryName, epimMappingName, savedSetName, fileNameFullPath, validateAfter, false, allowTriggers);
    }

    public long syncIn(String repositoryName, String epimMappingName, String savedSetName, String fileNameFullPath, boolean validateAfter, boolean keepRepoValues, boolean allowTriggers)
    {
        // Builds the sync-in parameters from the repository and the named view mapping, then
        // starts the job and returns its id without waiting. Returns 0 when the repository or the
        // mapping is missing or the start fails.
        long jobId = 0;

        SyncInHelper syncInHelper = new SyncInHelper();
        Repository repository = this.getRepository(repositoryName);
        if (repository != null)
        {
            syncInHelper.setRepository(repository);
            StringBuffer errors = new StringBuffer();
            RepositoryViewMapping repositoryViewMapping = this.getRepositoryViewMapping(repositoryName, epimMappingName, errors);
            if (repositoryViewMapping != null)
            {
                syncInHelper.setViewId(repositoryViewMapping.getViewId());
                syncInHelper.setSavedSetName(savedSetName);
                // Results are saved as a set only when a non-blank saved-set name is given.
                syncInHelper.setSaveAsSet(savedSetName != null && savedSetName.trim().length() > 0);
                syncInHelper.setFilename(fileNameFullPath);
                syncInHelper.setValidateAfterSyncInd(validateAfter);
                syncInHelper.setKeepRepoValues(keepRepoValues);
                syncInHelper.setRecreatePLT(true);

                logInfo(null, "syncInHelper XML=" + syncInHelper.toXml());

                jobId = syncIn(syncInHelper.toXml(), errors);
                if (jobId <= 0)
                {
                    logError(null, "Failed to initiate sync-in: " + errors);
                }
            }
            else
            {
                logError(null, "Failed to retrieve repository view mapping: " + repositoryViewMapping + ":  " + errors);
            }
        }
        else
        {
            logError(null, "Failed to retrieve repository: " + repositoryName);
        }
        return jobId;
    }

    @SuppressWarnings("deprecation")

    public long syncIn(String options, StringBuffer errors)
    {
        // Per-attempt messages collect in callErrors and reach errors only when the last attempt
        // fails, so a success on the retry leaves errors untouched.
        long jobId = 0;
        int retry = MAX_RETRY;
        com.mitevan.epim.webservice.Session session = getSession();
        StringBuffer callErrors = new StringBuffer();
        while (retry > 0)
        {
            try
            {
                if (useEjb)
                {
                    jobId = server.syncIn(session, options);
                }
                else
                {
                    jobId = binding.syncIn(session, options);
                }
                retry = 0;
                if (debugEnabled)
                {
                    log("EpimHelper.syncIn: waiting for job " + jobId + " to complete");
                }
            }
            catch (Exception e)
            {
                logError(session, "EpimHelper.syncIn: failed: " + e.getMessage());
                callErrors.append("Unable to initiate sync in: " + e.getMessage());
                if (--retry > 0)
                {
                    session = reconnectToEpim(session);
                }
                else
                {
                    errors.append(callErrors);
                }
                e.printStackTrace();
            }
        }
        session = freeSession(session);
        return jobId;
    }

    @SuppressWarnings("deprecation")

    public long validate(String repositoryName, String savedSetName, boolean buildCorrectionFile, boolean validateDynamicAttributes, long validateOptions, StringBuffer errors)
    {
        // Delegates with correction-file type, output file type and report level all 0.
        return validate(repositoryName, savedSetName, buildCorrectionFile, 0, 0, validateDynamicAttributes, validateOptions, 0, errors);
    }

    public long validate(String repositoryName, String savedSetName, boolean buildCorrectionFile,  long correctionFileTypeCode, long outputFileType, boolean validateDynamicAttributes, long validateOptions, long reportValidationLevel, StringBuffer errors)
    {
        // Builds the validation parameters as XML and starts the job, returning its id without
        // waiting. A named saved set that is not found returns 0 at once with a message; a null
        // name validates without a saved set.
        long jobId = 0;
        int retry = MAX_RETRY;
        Repository repository = getRepository(repositoryName);
        SavedSet ss = null;
        if (savedSetName != null)
        {
            ss = getSavedSet(repositoryName, savedSetName);
            if (ss == null) {
                logError(null, "Failed to find saved set named '" + savedSetName + "' for repository: " + repositoryName);
                errors.append("Saved set not found: " + savedSetName);
                return jobId;
            }
        }
        if (repository != null)
        {
            com.mitevan.epim.webservice.Session session = getSession();

            ValidateHelper validateHelper = new ValidateHelper();
            validateHelper.setRepository(repository);
            validateHelper.setSavedSet(ss);
            validateHelper.setBuildCorrectionFile(buildCorrectionFile);
            validateHelper.setBuildCorrectionFileTypeCode(correctionFileTypeCode);
            validateHelper.setOutputFileType(outputFileType);
            validateHelper.setDoDynamicAttrCheck(validateDynamicAttributes);
            validateHelper.setOptionCode(validateOptions);
            validateHelper.setReportValidationLevel(reportValidationLevel);

            String validateParams = validateHelper.toXml();

            if (debugEnabled)
            {
                log("Validate parameters: " + validateParams);
            }

            while (retry > 0)
            {
                try
                {
                    if (useEjb)
                    {
                        jobId = server.validate(session, validateParams);
                    }
                    else
                    {
                        jobId = binding.validate(session, validateParams);
                    }
                    retry = 0;
                    if (debugEnabled)
                    {
                        log("EpimHelper.validate: waiting for job " + jobId + " to complete");
                    }
                }
                catch (Exception e)
                {
                    logError(session, "EpimHelper.validate: failed: " + e.getMessage());
                    errors.append("Unable to initiate validate: "
                            + e.getMessage());
                    if (--retry > 0)
                    {
                        session = reconnectToEpim(session);
                    }
                    e.printStackTrace();
                }
            }
            session = freeSession(session);

        }
        return jobId;
    }

	public boolean isUseEjb() {
		return useEjb;
	}

	public void setUseEjb(boolean useEjb) {
		this.useEjb = useEjb;
	}

	public SearchCondition[] convertSearchConditions(String repositoryName,
			SearchCondition[] searchConditions) {
		// Rewrites each condition's attribute name to its system name on the caller's objects and
		// returns the same array. Names with no matching display name are kept.
		Attribute[] attributeList = getAttributeList(repositoryName);

		for (int c = 0; c < searchConditions.length; c++) {
			searchConditions[c].setAttributeName(systemName(
					searchConditions[c].getAttributeName(), attributeList));
		}
		return searchConditions;
	}

	/**
	 * Same as the three-argument deleteItem, but without collecting errors.
	 */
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

	/**
	 * Renders a value for a numeric SQL comparison. A number is normalised through BigDecimal;
	 * anything else becomes a quoted literal with quotes doubled. Examples: " 42 " gives 42, "1e3"
	 * gives 1000, "O'Neil" gives 'O''Neil', and null gives null.
	 */
	private static String numericSqlValue(String value) {
		if (value == null)
			return "null";
		try {
			return new java.math.BigDecimal(value.trim()).toPlainString();
		} catch (NumberFormatException e) {
			return "'" + value.replace("'", "''") + "'";
		}
	}

	public Hashtable getItemByKeyFromView(String repositoryName,
			String viewName, Map key, String[] projectionList,
			StringBuffer errors) {
		// Reads one item straight from a database view instead of the remote API. Columns come
		// from the projection, filters from the key map, and the first result row is returned
		// keyed by column alias, which is the display name.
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
				// Only attributes with the snapshot indicator set are selected. The column is the
				// restricted name when one exists, aliased to the display name.
				if (attribute != null && attribute.getSnapshotIndicator()) {
					String attributeName = attribute.getName();
					if (attribute.getRestrictedName() != null) attributeName = attribute.getRestrictedName();
					if (needComma)
						sql.append(",");
					needComma = true;
					// PostgreSQL dates and timestamps are formatted with to_char. Other databases
					// use CONVERT with the configured style codes, a timestamp being the date
					// part, a space and the time part.
					if (dbQuery.getDatabaseType().equals("PostgreSQL") && (attribute.getDataType().equals("DATE") || attribute.getDataType().equals("TIMESTAMP"))) {
						sql.append("to_char(" + dbQuery.identifiers(attributeName) + ", '" + (attribute.getDataType().equals("DATE") ? "YYYY-MM-DD" : "YYYY-MM-DD HH24:MI:SS") + "') AS " + dbQuery.identifiers(attribute.getName()));
					} else if (attribute.getDataType().equals("DATE")) {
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
				// itemId maps to the view's InternalRecordId column.
				sql.append(dbQuery.identifiers("InternalRecordId") + " AS "
						+ "itemId");
			}
		}

		Iterator<String> keys = key.keySet().iterator();
		while (keys.hasNext()) {
			String attributeName = keys.next();
			String value = (String) key.get(attributeName);
			// Key entries are joined with AND in the map's iteration order. itemId and NUMBER
			// attributes go through numericSqlValue; other values are quoted with quotes doubled.
			// Example: {itemId=55, Color=Red} gives InternalRecordId = 55 AND Color='Red', with
			// identifiers quoted by DBQuery.
			if (attributeName.equals("itemId")) {
				if (whereSql.length() > 0)
					whereSql.append(" AND ");
				whereSql
						.append(dbQuery.identifiers("InternalRecordId") + " = "
								+ numericSqlValue(value));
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
						value = numericSqlValue(value);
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
					// DBResultSet columns are indexed from 0 here. Null column values are left out
					// of the Hashtable.
					for (int c = 0; c < results.getColumnCount(); c++) {
						String value = results.getString(c);
						if (value != null)
							item.put(results.getColumnName(c), value);
					}
				}
			} else {
				// A null result set is reported as not found; an empty result set simply leaves
				// the Hashtable empty.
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
		// Multi-row form of getItemByKeyFromView: the same SELECT is built, and each result row
		// becomes one Hashtable in an array sized by the row count. Returns null when the query
		// fails or yields no result set.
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

					if (dbQuery.getDatabaseType().equals("PostgreSQL") && (attribute.getDataType().equals("DATE") || attribute.getDataType().equals("TIMESTAMP"))) {
						sql.append("to_char(" + dbQuery.identifiers(attributeName) + ", '" + (attribute.getDataType().equals("DATE") ? "YYYY-MM-DD" : "YYYY-MM-DD HH24:MI:SS") + "') AS " + dbQuery.identifiers(attribute.getName()));
					} else if (attribute.getDataType().equals("DATE")) {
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
		// Collects the ids of items in the repository's view that were added or changed after
		// deltaDatetime, and adds them to the saved set through the remote API in chunks of 1000.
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
			dbQuery.clearParameters();
			// deltaType picks the filter: "Add" tests the creation time, "Change" the last
			// attribute update time, and "Add or Change" either one. deltaDatetime is bound once
			// for each placeholder. Any other deltaType uses only additionalConditions, which is
			// appended as SQL text and joined to the time filter by andOr.
			if (deltaType.equals("Add")) {
				// we are adding only
				sql.append("WHERE i.CREATION_DATETIME > ? ");
				dbQuery.addParameter(deltaDatetime);
				if ((additionalConditions != null)
						&& (additionalConditions.trim().length() > 0)) {
					sql.append(andOr + " " + additionalConditions);
				}
			} else if (deltaType.equals("Add or Change")) {
				// we are logging adds or changes
				sql.append("WHERE (i.CREATION_DATETIME > ? ");
				sql.append("OR i.ATTR_LAST_UPDATE_DATETIME > ?) ");
				dbQuery.addParameter(deltaDatetime);
				dbQuery.addParameter(deltaDatetime);
				if ((additionalConditions != null)
						&& (additionalConditions.trim().length() > 0)) {
					sql.append(andOr + " " + additionalConditions);
				}
			} else if (deltaType.equals("Change")) {
				// we are logging changes only
				sql.append("WHERE i.ATTR_LAST_UPDATE_DATETIME > ? ");
				dbQuery.addParameter(deltaDatetime);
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

			DBResultSet results = null;
			int retry = MAX_RETRY;
			while (retry > 0) {
				// The id list is reset before each attempt, so a failed first query leaves no
				// partial ids.
				ids = new ArrayList();
				try {
					results = dbQuery.executePreparedQuery(-1);
					if (results != null)
						while (results.next())
							ids.add(results.getString(0));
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
					// Example: 2300 ids go out as positions 0–999, 1000–1999 and 2000–2299;
					// startIndex then reaches 3000, past the size, and the loop ends. With exactly
					// 2000 ids, the third pass finds no ids left and stops.
					int endIndex = startIndex + 1000;
					if (endIndex > ids.size()) endIndex = ids.size();
					itemIds = new long[endIndex - startIndex];
					for (int i = 0; i < itemIds.length; i++) {
						try {
							itemIds[i] = 0;
							// An id that fails to parse is sent as 0.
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
		// With repository.useTabForViewName set to "true", the view name is the repository's
		// tab_name column read from the database; otherwise it is the repository name itself.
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
		// Delegates with validationOption 2.
		return promoteRepositoryBySavedSet(promoteConfigName,
				stagingRepositoryName, savedSetName, promotionOption,
				2, errors);
	}

	public long promoteRepositoryBySavedSet(String promoteConfigName,
			String stagingRepositoryName, String savedSetName,
			int promotionOption, int validationOption, StringBuffer errors) {
		// Builds the promotion parameters as XML and starts the promotion job. Returns the job id
		// without waiting, or 0 when both attempts fail.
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
		// Reads the same setting as getViewNameForRepository but takes the view name from the
		// repository's data-pool user name instead of the database. An unset value counts as
		// "false".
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
		// With useRestrictedName on, a non-blank restricted name replaces the attribute name;
		// otherwise the name is returned unchanged.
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
		// Delegates to the EmailUtil singleton.
		EmailUtil emailUtil = EmailUtil.getInstance();
		return emailUtil.getUserNameForLogin(login);
	}

	public boolean clearDataCacheCategoryAttrAssoc(int dynAssocId) {
		// Asks the server to clear its CATEGORY_ATTR_ASSOC data cache for one dynamic association.
		// Makes a single attempt; a failure is logged and true is still returned.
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
