package com.mitevan.services.changenotification;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.BaseExternalFunction;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.logging.ServicesEpimLogger;
import com.mitevan.services.mq.MQMessage;
import com.mitevan.services.util.BsessionEpimHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.hibernate.Session;

/**
 * doWork is the only instance entry point; every other method is static and works through its
 * arguments plus the static caches, so concurrent triggers share those caches and wait for each
 * other on the class lock of the synchronized helpers.
 */
public class ChangeNotificationTrigger
    extends BaseExternalFunction
{
    /**
     * Every diagnostic in the class goes through this logger at severe level; the debug traces are
     * gated only by debugEnabled, not by a lower log level.
     */
    protected static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
    /** Language extensions for multi-language attributes. */
    protected static final HashMap languageExtensions = new HashMap();
    
    /** The class logger. */
    protected static final ServicesEpimLogger logger = new ServicesEpimLogger(appLogger);
    /** The properties repository. */
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /**
     * Base datetime for checkCacheCleaned: the cache-clean property is turned into whole seconds
     * since this value, and that count is what gets compared from one check to the next.
     */
    protected static final String timestamp1970 = servicesProperties.getConfig("epim.timestamp1900", "01/01/1970 00:00:00");
    /**
     * Read once when the class loads, so changing the property later has no effect on a loaded
     * class; any value other than "true" in any case turns the traces off.
     */
    protected static final boolean debugEnabled = servicesProperties.getConfig("debug.ChangeNotificationEnabled", "false").equalsIgnoreCase("true");
    /**
     * Set again on every doWork call and passed on explicitly to the static methods, which cannot
     * read an instance field; it only carries the helper within one doWork call.
     */
    protected BsessionEpimHelper bsessionEpimHelper = null;
    /**
     * Shared by all threads and used for the changedDatetime column of the change queue;
     * SimpleDateFormat keeps mutable state while formatting, which is why every use goes through
     * the synchronized formatDatetime.
     */
    protected static SimpleDateFormat datetimeFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
    /**
     * PostgreSQL to_timestamp pattern used together with epimPsqlTimeFormat in the PostgreSQL form
     * of the cache-clean query, where it parses both the stored property value and timestamp1970.
     */
    protected static final String epimPsqlDateFormat = "YYYY-MM-DD";

    /** The PostgreSQL time format. */
    protected static final String epimPsqlTimeFormat = "HH24:MI:SS";
    
    /** The reference delimiter. */
    protected static final String REFERENCE_DELIMITER = "||";
    
    /** The current datetime reference. */
    public static final String CURRENT_DATETIME      = "CURRENT_DATETIME";
    /** The changed by reference. */
    public static final String CHANGED_BY            = "CHANGED_BY";
    /**
     * The three CHANGE_DETAIL tokens render every entry of the change-detail maps, one per
     * attribute, as semicolon-separated text, HTML table rows or CSV lines respectively.
     */
    public static final String CHANGE_DETAIL_PLAIN   = "CHANGE_DETAIL_PLAIN";
    public static final String CHANGE_DETAIL_HTML    = "CHANGE_DETAIL_HTML";
    public static final String CHANGE_DETAIL_CSV     = "CHANGE_DETAIL_CSV";
    /**
     * CHANGE_LIST is matched with startsWith and followed by a separator and a delimiter name,
     * e.g. CHANGE_LIST_COMMA; since CHANGE_LIST_RESTRICTED also starts with it, resolveReferences
     * tests for the longer token inside the same branch.
     */
    public static final String CHANGE_LIST           = "CHANGE_LIST";
    public static final String CHANGE_LIST_RESTRICTED= "CHANGE_LIST_RESTRICTED";
    /**
     * _OLD_VALUE and _NEW_VALUE are suffixes: Price_OLD_VALUE yields the old value of Price. These
     * suffix checks run before the CHANGE_LIST check, so a reference ending in either suffix is
     * never read as a change list.
     */
    public static final String CHANGE_OLD_VALUE      = "_OLD_VALUE";
    public static final String CHANGE_NEW_VALUE      = "_NEW_VALUE";
    public static final String CHANGE_CODE_SET_PROPERTY = "_CODE_SET_PROPERTY_";
    /**
     * A ||CLEAR|| reference resolves to an empty string, so an update value of ||CLEAR|| blanks
     * its target attribute.
     */
    public static final String CHANGE_CLEAR          = "CLEAR";
    /** The internal record id reference. */
    public static final String CHANGE_INTERNAL_RECORD_ID      = "InternalRecordId";
    /**
     * Delimiter names accepted after CHANGE_LIST_ and ERROR_LIST_: COMMA is compared in any case
     * and becomes ",", PIPE must be upper case and becomes "|"; any other suffix text is used
     * literally as the delimiter.
     */
    public static final String DELIMITER_COMMA = "COMMA";
    public static final String DELIMITER_PIPE = "PIPE";
    /**
     * Expands to the keys of the validation-error map, which stays empty unless some row of the
     * call has CN_Validate_Record set and the action is not 3.
     */
    public static final String ERROR_LIST = "ERROR_LIST";
    /**
     * Last cache-clean value seen, in seconds from timestamp1970, or -1 when the property could
     * not be read or parsed. It starts at 0, so the first check flushes the attribute cache unless
     * the property reads exactly 0.
     */
    public static long lastCacheClean = 0;
    /**
     * Wall-clock millisecond time of the last cache-clean query; checkCacheCleaned does nothing
     * within 5 seconds of it.
     */
    public static long lastCacheCleanElapsed = 0;
    /**
     * Per-repository cache of attribute names filled by attributesForRepository and keyed by
     * repository name; checkCacheCleaned replaces it with an empty map when the cache-clean
     * timestamp changes.
     */
    public static HashMap allAttributes = new HashMap();
    /**
     * Keyed by an attribute name and a value joined with "|" and read by codeSetPropertValue; no
     * method in this class adds entries to it.
     */
    public static HashMap codeSetProperties = new HashMap();

    
    /**
     * Attaches an admin session to the item, builds the diff map and, for actions 0, 1 and 3, runs
     * the registry rows, writes the gathered attribute changes into the item and then sends the
     * queued messages; any other action runs no rules. Exceptions from rule processing are logged
     * and not rethrown, while failures before that point, such as the cast or the session lookup,
     * propagate to the caller.
     */
    public void doWork(String repositoryName, long itemId, int action, ItemObject currentItem,
        List diffList, Session hibernateSession, Connection conn) throws Exception {
        
        if (debugEnabled) {
            appLogger.severe("ChangeNotificationTrigger.doWork: Trigger for repository=" + repositoryName + " itemId=" + itemId + " action=" + action);
        }
        // The trigger needs the extended item type; any other ItemObject fails here with a
        // ClassCastException before any rule runs.
        CustomRepositoryItem itemData = (CustomRepositoryItem) (currentItem);
        if (debugEnabled) {
            appLogger.severe("ChangeNotificationTrigger.doWork: change user=" + itemData.getLastUpdateByLogin());
        }
        // The admin session replaces the item's session, so later item reads run under it, and the
        // helper built from it supplies both the query object and the connection used for
        // change-log inserts.
        Bsession bSession = EpimCustomHelper.getAdminBsession();
        itemData.setCurSession(bSession);
        bsessionEpimHelper = BsessionEpimHelper.getInstance(bSession, conn, hibernateSession);
        if (debugEnabled) {
            appLogger.severe("ChangeNotificationTrigger.doWork: appLogger=" + appLogger + " bsession= " + bSession);
        }

        // refresh diffMap
        HashMap itemChanges = new HashMap();
        // The item-aware overload is used so that language-variant diffs are keyed by their
        // F_<id>_<ext> system name, the same form the registry attribute lists and the change
        // logging look up.
        HashMap diffMap = getCurDiffMap(diffList, itemData);

        // Only these action codes run the registry; inside processChangeNotifications the same
        // codes then decide which registry rows apply.
        if ((action == 0) || (action == 1) || (action == 3)) {
            try {
                // changes is passed in and comes back as itemChanges, so one map gathers updates
                // and transformation results across all rows; mqList gathers message maps that
                // processChangeNotifications only records.
                HashMap<String,String> changes = new HashMap<String,String>();
                ArrayList mqList = new ArrayList();
                // The returned map is the same object as changes, so itemChanges and changes hold
                // the same entries after this call.
                itemChanges = processChangeNotifications(repositoryName, itemId,
                                                         itemData, action,
                                                         bsessionEpimHelper, diffMap, changes, mqList);

                //apply the resulting changes to the item
                if (itemChanges.size() > 0)
                    itemData.updateItemDataByFormatAttrHash(itemChanges);
                // Messages go out after the item has been updated in memory with the gathered
                // changes; a failed send is logged per message and does not stop the others.
                processQueueMessages(mqList);
            } catch (Exception ex) {
                // An exception landing here, for instance while applying the changes, skips the
                // message sends and is only logged.
                appLogger.severe(ex);
            }
        }
        if (debugEnabled) {
            appLogger.severe("ChangeNotificationTrigger.doWork: Exit ......");
        }
    }

    /*
     * Create a HashMap of RepositoryItemDiff from list object.
     */
    public static HashMap getCurDiffMap(List diffList) {
        // Keys are the diff names as given; when two diffs share a name the later one in the list
        // replaces the earlier, and a null or empty list gives an empty map, never null.
        HashMap diffMap = new HashMap();
        if ((diffList != null) && (diffList.size() > 0)) {
            String fmtAttrName = "";
            RepositoryItemDiff repoItemDiff = null;
            for (int i=0; i<diffList.size(); i++) {
                repoItemDiff = (RepositoryItemDiff)diffList.get(i);
                fmtAttrName = repoItemDiff.getName();
                diffMap.put(fmtAttrName, repoItemDiff);
            }
            return diffMap;
        }
        else {
            return diffMap;
        }
    }

    /*
     * Create a HashMap of RepositoryItemDiff from list object.
     * It has custom logic for multi-language attributes.
     */
    public static HashMap getCurDiffMap(List diffList, CustomRepositoryItem itemData) {
        if (debugEnabled) {
            appLogger.severe("ChangeNotificationTrigger.getCurDiffMap:  diffList="+diffList);
        }
        
        // Built from the item's format attributes; a language-variant diff whose name is not in it
        // keeps its plain name as key and the miss is logged.
        HashMap<String,String> fmtAttrNameToIdMap = getAttrNameToIdMap(itemData);
        HashMap diffMap = new HashMap();
        if ((diffList != null) && (diffList.size() > 0)) {
            String fmtAttrName = "";
            RepositoryItemDiff repoItemDiff = null;
            for (int i=0; i<diffList.size(); i++) {
                repoItemDiff = (RepositoryItemDiff)diffList.get(i);
                fmtAttrName = repoItemDiff.getName();
                // use the system name for multi-language attributes
                String langExt = repoItemDiff.getLanguageExt();
                // Example: a diff named Description with extension fr, where Description has id
                // 42, is stored under F_42_fr; a null or empty extension keeps the plain name, so
                // the base value and each language variant get separate keys.
                if ((langExt != null) && (langExt.length() > 0))
                {
                    String attrId = fmtAttrNameToIdMap.get(fmtAttrName);
                    if (attrId != null)
                        fmtAttrName = "F_"+attrId+"_"+langExt;
                    else
                        appLogger.severe("ChangeNotificationTrigger.getCurDiffMap: multi-language attribute : "+fmtAttrName+" not found.");
                }
                // A later diff with the same key replaces an earlier one, so at most one diff per
                // key survives.
                diffMap.put(fmtAttrName, repoItemDiff);
                if (debugEnabled) {
                    appLogger.severe("ChangeNotificationTrigger.getCurDiffMap:  fmtAttrName="+fmtAttrName+" languageName="+repoItemDiff.getLanguageName()+" oldValue="+repoItemDiff.getOldValue()+" newValue="+repoItemDiff.getNewValue());
                }
            }
            return diffMap;
        }
        else {
            return diffMap;
        }
    }

    
    /*
     * This method refreshes the diffMap with newly changed attribute Name to value map.
     */
    public static void refreshCurDiffMap(HashMap<String, RepositoryItemDiff> diffMap, HashMap<String,String> newChangedAttrNametoValMap, CustomRepositoryItem itemData) {
        // Merges the changes made so far into the diff map: each changed attribute gets a diff
        // whose new value is the pending change and whose old value is what the item currently
        // holds, so an existing entry loses its original old value; a null diff map is only
        // logged.
        long diffMapSize = 0;
        if (diffMap != null) {
            diffMapSize = diffMap.size();
            long newChangedSize = 0;
            if (newChangedAttrNametoValMap != null)
                newChangedSize = newChangedAttrNametoValMap.size();

            if (debugEnabled) {
                appLogger.severe("ChangeNotificationTrigger.refreshCurDiffMap:  diffMapSize ="+diffMapSize+" newChangedSize = "+newChangedSize);
            }
            String fmtAttrName = "";
            RepositoryItemDiff repoItemDiff = null;
            Iterator<String> iterator;
            String newVal = "";
            String oldVal = "";
            // A null or empty change map leaves the diff map exactly as it was.
            if (newChangedSize > 0) {
                iterator = newChangedAttrNametoValMap.keySet().iterator();
                while (iterator.hasNext()) {
                    fmtAttrName = iterator.next();
                    newVal = newChangedAttrNametoValMap.get(fmtAttrName);
                    // old value is read from the item data
                    try {
                        try {
                            // doWork writes itemChanges into the item only after all rows have
                            // run, so this read still returns the value from before the pending
                            // change.
                            oldVal = itemData.getDataByFormatAttrName(fmtAttrName);
                        } catch (Exception e) {
                            if (debugEnabled) {
                                appLogger.severe("ChangeNotificationTrigger.refreshCurDiffMap: failed to retrieve attribute="+fmtAttrName+": "+e.getMessage());
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        oldVal = "";
                    }
                    // Example: if an earlier row set Status to Approved while the item holds
                    // Draft, the Status entry becomes old=Draft, new=Approved whether or not
                    // Status was part of the original save.
                    repoItemDiff = diffMap.get(fmtAttrName);
                    if (repoItemDiff != null) {
                        repoItemDiff.setNewValue(newVal);
                        repoItemDiff.setOldValue(oldVal);
                    }
                    else {
                        repoItemDiff = new RepositoryItemDiff();
                        repoItemDiff.setName(fmtAttrName);
                        repoItemDiff.setNewValue(newVal);
                        repoItemDiff.setOldValue(oldVal);
                        diffMap.put(fmtAttrName, repoItemDiff);
                    }
                }
            }
        }
        else {
            appLogger.severe("ChangeNotificationTrigger.refreshCurDiffMap diffMap is null!");
        }
    }

    
    /**
     * Execution change notification records for the specified repository and item.
     * 
     * @param repositoryName the repository for the change notifications
     * @param itemId The internal record id
     */
    public static HashMap processChangeNotifications(String repositoryName, long itemId,
                                                     CustomRepositoryItem itemData, int action,
                                                     BsessionEpimHelper bsessionEpimHelper,
                                                     HashMap origDiffMap) {
        // Supplies fresh change and message collections; callers of this overload get the item
        // changes back, while the gathered queue messages stay in this local list and are not
        // returned.
        HashMap<String,String> itemChanges = new HashMap<String,String>();
        ArrayList<HashMap> mqList = new ArrayList<HashMap>();
        return processChangeNotifications(repositoryName, itemId, itemData, action,
                                          bsessionEpimHelper, origDiffMap, itemChanges, mqList);
        
    }
    /**
     * Walks the active registry rows in sequence order and, per row, decides whether it applies to
     * the action, evaluates its conditions, then performs the configured updates, transformation,
     * logging, message, email, work item and translation steps. itemChanges is read and written
     * across rows and is also the returned map; errors in a row's optional steps are logged and
     * the loop goes on, while an exception escaping a row ends the loop with the changes gathered
     * so far still returned.
     */
    public static HashMap processChangeNotifications(String repositoryName, long itemId,
                                                     CustomRepositoryItem itemData, int action,
                                                     BsessionEpimHelper bsessionEpimHelper,
                                                     HashMap diffMap, HashMap<String,String> itemChanges,
                                                     ArrayList<HashMap> mqList) {

        // Both lookups are built once per call from the item's format attributes: restricted names
        // for restricted change lists, and attribute ids for building F_<id>_<ext> names.
        HashMap<String,String> fmtAttrNameToRestrictedNameMap = getAttrNameToRestrictedNameMap(itemData);
        HashMap<String,String> fmtAttrNameToIdMap = getAttrNameToIdMap(itemData);
        // The same DBQuery object is reset with setSql for every statement in this method,
        // including statements run while the registry result set is still being read.
        DBQuery dbQuery = bsessionEpimHelper.getDBQuery();
        if (debugEnabled) {
            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: before check lastCacheClean=" + lastCacheClean + " allAttributes=" + allAttributes.size());
        }
        // Check whether the web server cache was cleaned to get fresh configuration
        checkCacheCleaned(dbQuery);
        if (debugEnabled) {
            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: after check lastCacheClean=" + lastCacheClean + " allAttributes=" + allAttributes.size());
        }
        Date date = new Date();
        // The last-update login is both the user whose groups gate each action and the value
        // written to the changedby column of the change log.
        String changedBy = itemData.getLastUpdateByLogin();
        if (debugEnabled) {
            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: changedBy=" + changedBy);
        }
        // Ensures validateItem runs at most once per call, for the first row that asks for it.
        boolean notValidated = true;
        // Loads every group name of the last-update user; the group columns of the registry rows
        // are matched against this set by exact, case-sensitive name, and if the query fails the
        // set stays empty, so only rows without a group restriction pass those checks.
        String sql = "select g.name from B_GROUP g join B_GROUP_USER gu on g.GROUP_ID = gu.GROUP_ID join B_USER u on gu.USER_ID = u.USER_ID where u.LOGIN = '" + escapeSql(changedBy) + "'";
        dbQuery.setSql(sql);
        HashSet assignedGroups = new HashSet();
        try
        {
            DBResultSet results = dbQuery.executeQuery();
            if (results != null)
            {
                while (results.next())
                {
                    // Column 0 is the group name; a null result set also leaves the set empty.
                    assignedGroups.add(results.getString(0));
                }
            }
         }
         catch (Exception e)
         {
            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Unexpected error on SQL=" + sql + ": " + e.getMessage());
            appLogger.severe(e);
         }

        // Empty until a row requests validation, so ERROR_LIST expands to nothing before then; as
        // a TreeMap its keys come out sorted.
        TreeMap validationErrors = new TreeMap();
        ArrayList<String> multiLanguageSystemNames = new ArrayList<String>();
        HashMap<String,String> extensionForSystemName = new HashMap<String,String>();
        HashMap<String,String> attributeForSystemName = new HashMap<String,String>();
        HashSet<String> languageExtensions = new HashSet<String>();
        HashMap<String,String> systemNameForAttributeWithExtension = new HashMap<String,String>();
        // Fills the five collections declared above with the system name of each attribute and
        // language pair, the extension and base attribute of each system name, the set of
        // extensions, and the reverse lookup from Name_ext text to system name; the local
        // languageExtensions set hides the static field of the same name.
        getMultiLanguageAttributesForRepository(dbQuery, repositoryName, multiLanguageSystemNames, extensionForSystemName, attributeForSystemName, languageExtensions, systemNameForAttributeWithExtension);
        // This local array hides the static cache of the same name; it holds the repository's
        // attribute names in SEQUENCE_NUM order and is read only for rows that set
        // CN_Attribute_All_Action.
        String[] allAttributes = attributesForRepository(repositoryName, dbQuery);

        // Only rows whose CN_Active is exactly 'Yes' are read, ordered by CN_Sequence; the order
        // matters because each row's updates are visible to the rows after it.
        dbQuery.setSql("SELECT * FROM " + dbQuery.identifiers("CN_Registry") +
            " WHERE " + dbQuery.identifiers("CN_Repository_Name") + " = '" + escapeSql(repositoryName) + "'" +
            " AND " + dbQuery.identifiers("CN_Active") + " = 'Yes' ORDER BY " + dbQuery.identifiers("CN_Sequence"));
        if (debugEnabled) {
            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: retrieve table sql=" + dbQuery.getSql());
        }
        
        try {
            DBResultSet results = dbQuery.executeQuery();
            if (results != null) {
                while (results.next()) {
                    // refresh diffMap with the changes made so far
                    if (debugEnabled) {
                        appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: itemChanges="+itemChanges);
                    }
                    // Runs before every row, so updates and transformation results of earlier rows
                    // appear in the diff map, and an action 1 row's changed-attribute check can be
                    // met by an attribute that an earlier row set.
                    refreshCurDiffMap(diffMap, itemChanges, itemData);
                    //process each change notification
                    boolean processChange = true;
                    boolean logChange = false;
                    String [] logAttributes = new String[0];
                    HashSet logAttributesSet = new HashSet();
                    boolean[] logAlways = null;
                    String [] attributeLanguages = new String[0];
                    String externalAttributeSql = null;
                    boolean sendEmail = false;
                    String emailTo = null;
                    String emailSubject = null;
                    String emailBody = null;
                    boolean sendWorkItem = false;
                    String workItemUserName = null;
                    String workflowName = null;
                    String activityName = null;
                    String workItemPropertyNames = null;
                    String workItemPropertyValues = null;
                    boolean updateRecord = false;
                    String[] updateAttributes = null;
                    String[] updateValues = null;
                    HashMap externalAttributes = new HashMap();
                    String sequence = null;
                    HashMap changeDetailOld = new HashMap();
                    HashMap changeDetailNew = new HashMap();
                    boolean updateOnly = true;
                    boolean createOnly = false;
                    boolean deleteOnly = false;
                    boolean validateRecord = false;

                    // CN_ID is written to the change and work-item queues and named in log
                    // messages; a missing id becomes UNDEFINED.
                    String registryId = results.getString("CN_ID");
                    if (registryId == null) {
                        registryId = "UNDEFINED";
                    }
                    if (debugEnabled) {
                        appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: process CN_ID=" + registryId);
                    }

                    //Convert diffMap to changeDetailOld and changeDetailNew hashmaps.
                    Iterator diff = diffMap.keySet().iterator();
                    // changeDetailOld and changeDetailNew start as copies of the diff values;
                    // external attributes, applied updates and logged entries are added later and
                    // feed the CHANGE_DETAIL, _OLD_VALUE and _NEW_VALUE references.
                    while (diff.hasNext()) {
                        String attrName = (String)diff.next();
                        RepositoryItemDiff repoItemDiff = (RepositoryItemDiff) diffMap.get(attrName);
                        changeDetailOld.put(attrName, repoItemDiff.getOldValue());
                        changeDetailNew.put(attrName, repoItemDiff.getNewValue());
                    }                    
                                       
                    //condition grouping
                    String conditionGrouping = results.getString("CN_Condition_Grouping");
                    // Conditions combine with OR unless CN_Condition_Grouping is exactly "AND";
                    // null or any other text means OR.
                    boolean anyCondition = true;
                    if ((conditionGrouping != null) && conditionGrouping.equals("AND")) {
                        anyCondition = false;
                    }
                    //dequeue in sync only
                    String dequeueInSyncOnly = "0";
                    // CN_Log_In_Sync_Only = 'Yes' puts "1" into the dequeueInSyncOnly column of
                    // every change-log row this registry row writes; anything else puts "0".
                    String logInSyncOnly = results.getString("CN_Log_In_Sync_Only");
                    if ((logInSyncOnly != null) && logInSyncOnly.equals("Yes")) {
                        dequeueInSyncOnly = "1";
                    }

                    //conditions
                    String conditionAttributeName = results.getString("CN_Condition_Attribute_Name");
                    String conditionOperator = results.getString("CN_Condition_Operator");
                    String conditionAttributeValue = results.getString("CN_Condition_Attribute_Value");
                    // Starts true, so a row with no condition attribute or no operator is
                    // processed whenever it applies to the action.
                    boolean conditionsMet = true;
                    
                    //update only
                    updateOnly = results.getString("CN_Update_Only", "Yes").equals("Yes");

                    //create only
                    createOnly = results.getString("CN_Create_Only", "No").equals("Yes");

                    //delete only
                    deleteOnly = results.getString("CN_Delete_Only", "No").equals("Yes");
                    
                    if (debugEnabled) {
                        appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: updateOnly="+updateOnly+"  createOnly="+createOnly);
                    }

                    //validate the record once per trigger, if enabled
                    validateRecord = results.getString("CN_Validate_Record", "No").equals("Yes");
                    // Validation is skipped for action 3 and happens for the first row with
                    // CN_Validate_Record = 'Yes', even if that row is later filtered out by action
                    // or conditions; later rows reuse the stored errors.
                    if (validateRecord && notValidated && (action != 3))
                    {
                        // The item id is passed as text; the returned TreeMap replaces the empty
                        // one and is what ERROR_LIST references in this and later rows read.
                        validationErrors = bsessionEpimHelper.validateItem(repositoryName, ""+itemId);
                        if (debugEnabled) {
                            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: trigger record validation errors: "+validationErrors);
                        }
                        notValidated = false;
                    }
                    
                    //skip registry entries that do not apply to the current action
                    if (((action == 1) && ((createOnly) || (deleteOnly))) ||
                        ((action == 0) && ((updateOnly) || (deleteOnly))) ||
                        ((action == 3) && (!deleteOnly)))
                    {
                        // Row selection by action: action 1 runs rows that are neither create-only
                        // nor delete-only; action 0 runs rows that are neither update-only nor
                        // delete-only, and since CN_Update_Only defaults to Yes such a row must
                        // set it to something else; action 3 runs only delete-only rows. Any other
                        // action value passes this filter.
                        conditionsMet = false;
                    }
                    else
                    {
                        //External attribute SQL is evaluated first so that its attributes can be used as conditions
                        externalAttributeSql = results.getString("CN_External_Attributes_SQL");
                        // External SQL runs before the conditions so that its columns can be
                        // tested; its text is expanded with escapeQuotes true, so quotes inside
                        // substituted values are doubled, e.g. O'Neil becomes O''Neil.
                        if (externalAttributeSql != null && externalAttributeSql.trim().length() > 0) {
                            if (debugEnabled) {
                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: externalAttributeSql=" + externalAttributeSql);
                            }
                            dbQuery.setSql(resolveReferences(externalAttributeSql, itemData, bsessionEpimHelper, repositoryName, date, itemChanges, changeDetailOld, changeDetailNew, null, diffMap, fmtAttrNameToRestrictedNameMap, validationErrors,
                                new HashSet(), extensionForSystemName, attributeForSystemName, systemNameForAttributeWithExtension, true));
                            if (debugEnabled) {
                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: external attribute SQL= " + dbQuery.getSql());
                            }
                            try {
                                // Only the first result row is read; each of its columns becomes
                                // an external attribute named by the column, and is also copied
                                // into both change-detail maps with the same old and new value.
                                DBResultSet externalResults = dbQuery.executeQuery(1);
                                if (externalResults != null) {
                                    if (externalResults.next()) {
                                        for (int x = 0; x < externalResults.getColumnCount(); x++) {
                                            String value = externalResults.getString(x);
                                            externalAttributes.put(externalResults.getColumnName(x), value);
                                            changeDetailOld.put(externalResults.getColumnName(x), value);
                                            changeDetailNew.put(externalResults.getColumnName(x), value);
                                        }
                                        if (debugEnabled) {
                                            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: externalAttributes=" + externalAttributes);
                                        }
                                    }
                                }
                                else if (debugEnabled) {
                                    appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: no external attributes found.");
                                }
                            }
                            catch (Exception e) {
                                // A failing external query is only logged; the row carries on with
                                // no external attributes.
                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: failed to retrieve external attributes: "+e.getMessage());
                                appLogger.severe(e);
                            }

                        }

                        //If there are notification conditions, evaluate them now
                        if ((conditionAttributeName != null) && (conditionAttributeName.trim().length() > 0) &&
                            (conditionOperator != null) && (conditionOperator.trim().length() > 0)) {

                            // Condition lists are pipe-separated and matched by position:
                            // attribute i is tested with operator i and value i. Example:
                            // attributes Status|Brand, operators =|Is Not Empty and values Active
                            // test Status equal to Active and Brand not blank.
                            String[] conditionAttributes = conditionAttributeName.split("\\|");
                            String[] conditionOperators = conditionOperator.split("\\|");
                            // A null value list becomes a single empty entry, so every operator
                            // that needs a value then fails the row.
                            if (conditionAttributeValue == null) {
                                conditionAttributeValue = "";
                            }
                            // String.split drops trailing empty strings, so the value list can be
                            // shorter than the attribute list; positions past its end get a null
                            // value, which only Is Empty and Is Not Empty accept.
                            String[] conditionValues = (conditionAttributeValue).split("\\|");
                            if (conditionAttributes.length == conditionOperators.length) {
                                boolean checkConditions = true;
                                // checkConditions ends the loop early: in OR mode at the first met
                                // condition, in AND mode at the first unmet one, and in either
                                // mode on a lookup failure or an invalid operator.
                                for (int i = 0; (i < conditionAttributes.length) && checkConditions; i++) {
                                    boolean conditionMet = false;
                                    String value = null;
                                    //current item values can be referenced by the condition
                                    if (externalAttributes.containsKey(conditionAttributes[i])) {
                                        value = (String) externalAttributes.get(conditionAttributes[i]);
                                    }
                                    else {
                                        try {
                                            //use external function updated value, otherwise use default user session value
                                            if (itemChanges.containsKey(conditionAttributes[i])) {
                                                // itemChanges holds values set by earlier rows that
                                                // are not yet in the item, so a condition sees them
                                                // before doWork applies them.
                                                value = itemChanges.get(conditionAttributes[i]);
                                            }
                                            else
                                                value = itemData.getDataByFormatAttrName(conditionAttributes[i]);
                                        }
                                        catch (Exception e) {
                                            checkConditions = false;
                                            conditionsMet = false;
                                            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: registryId="+registryId+" condition attribute "+conditionAttributes[i]+" not found: "+e.getMessage());
                                        }
                                    }
                                    if (checkConditions) {
                                        // Is Empty treats null and whitespace-only values alike;
                                        // Is Not Empty needs at least one non-space character.
                                        if (conditionOperators[i].equals("Is Empty")) {
                                            if ((value == null) || (value.trim().length() == 0)) {
                                                conditionMet = true;
                                            }
                                        }
                                        else if (conditionOperators[i].equals("Is Not Empty")) {
                                            if ((value != null) && (value.trim().length() > 0)) {
                                                conditionMet = true;
                                            }
                                        }
                                        else {
                                            String conditionValue = null;
                                            if (i < conditionValues.length) {
                                                conditionValue = conditionValues[i];
                                            }
                                            // Every other operator requires a non-blank condition
                                            // value; =, <>, Begin With and End With compare it
                                            // case-sensitively against the untrimmed item value.
                                            if ((conditionValue != null) && (conditionValue.trim().length() > 0)) {
                                                if (conditionOperators[i].equals("=")) {
                                                    if ((value != null) && value.equals(conditionValue)) {
                                                        conditionMet = true;
                                                    }
                                                }
                                                else if (conditionOperators[i].equals("<>")) {
                                                    // A null item value counts as different, so <> is
                                                    // met when the attribute has no value.
                                                    if ((value == null) || (value.equals(conditionValue)==false)) {
                                                        conditionMet = true;
                                                    }
                                                }
                                                else if (conditionOperators[i].equals("Begin With")) {
                                                    if ((value != null) && value.startsWith(conditionValue)) {
                                                        conditionMet = true;
                                                    }
                                                }
                                                else if (conditionOperators[i].equals("End With")) {
                                                    if ((value != null) && value.endsWith(conditionValue)) {
                                                        conditionMet = true;
                                                    }
                                                }
                                                else if (conditionOperators[i].equals("IN"))
                                                {
                                                    if ((value != null) && (value.trim().length() > 0))
                                                    {
                                                        // IN takes a comma-separated list with no trimming:
                                                        // the value Blue matches Red,Blue but not Red, Blue,
                                                        // whose second entry is " Blue"; a blank item value
                                                        // never matches.
                                                        String[] inValues = conditionValue.split("\\,");
                                                        if (inValues != null)
                                                        {
                                                            for (int valueIndex = 0; (valueIndex < inValues.length) && (!conditionMet); valueIndex++)
                                                            {
                                                                if ((inValues[valueIndex] != null) && (inValues[valueIndex].equals(value)))
                                                                {
                                                                    conditionMet = true;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                else {
                                                    // An unknown operator fails the whole row rather
                                                    // than being ignored.
                                                    checkConditions = false;
                                                    conditionsMet = false;
                                                    appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: registryId="+registryId+" condition attribute "+conditionAttributes[i]+" operator: "+conditionOperators[i]+" invalid");
                                                }
                                            }
                                            else {
                                                checkConditions = false;
                                                conditionsMet = false;
                                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: registryId="+registryId+" condition attribute "+conditionAttributes[i]+" operator: "+conditionOperators[i]+" requires value");
                                            }
                                        }
                                        //check "AND" & "OR" logic for this condition
                                        if (conditionMet) {
                                            // In OR mode a met condition ends the loop with
                                            // conditionsMet true, while an unmet one sets it false
                                            // and the loop goes on, so a later match can still set
                                            // it true. In AND mode met conditions leave it
                                            // unchanged and the first unmet one ends the loop with
                                            // false. Example in OR mode with Status=Draft:
                                            // Status=Active then Status=Draft gives false, then
                                            // true.
                                            if (anyCondition) {
                                                checkConditions = false;
                                                conditionsMet = true;
                                            }
                                        }
                                        else {
                                            conditionsMet = false;
                                            if (!anyCondition) {
                                                checkConditions = false;
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: registryId="+registryId+" has "+conditionAttributes.length+" condition attributes but "+conditionOperators.length+" operators.");
                            }
                        }
                    }
                    // Everything below needs the row to have passed both the action filter and its
                    // conditions; the translation at the end needs only this, not the
                    // changed-attribute check.
                    if (conditionsMet) {
                        if (debugEnabled) {
                            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: conditions met - process change");
                        }

                        // These lists become the parallel logAttributes and logAlways arrays used
                        // by the changed-attribute check and the logging loop.
                        ArrayList<String> listedAttributes = new ArrayList<String>();
                        ArrayList<String> listedLanguages = new ArrayList<String>();
                        ArrayList<Boolean> listedLogAlways = new ArrayList<Boolean>();
                                                
                        //notification attributes
                        String cnAttributeNames = results.getString("CN_Attribute_Name");
                        if ((cnAttributeNames != null) && (cnAttributeNames.trim().length() > 0)) {
                            // CN_Attribute_Name, CN_Attribute_Log_Always and CN_Attribute_Language
                            // are comma lists matched by position without trimming; a log-always
                            // flag counts only when it reads Yes in any case, and missing
                            // positions default to false.
                            logAttributes = cnAttributeNames.split("\\,");
                            logAlways = new boolean[logAttributes.length];
                            if (debugEnabled) {
                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: logAttributes.length="+logAttributes.length);
                            }
                            String cnLogAlways = results.getString("CN_Attribute_Log_Always");
                            String [] logAlwaysFlags = null;
                            if ((cnLogAlways != null) && (cnLogAlways.trim().length() > 0))
                                logAlwaysFlags = cnLogAlways.split("\\,");
                                
                            for (int i=0; i<logAttributes.length; i++)
                            {
                                if ((logAlwaysFlags != null) && (i < logAlwaysFlags.length) && (logAlwaysFlags[i] != null) && (logAlwaysFlags[i].equalsIgnoreCase("Yes")))
                                    logAlways[i] = true;
                                else
                                    logAlways[i] = false;
                            }
                                
                            String attributelanguagelist = results.getString("CN_Attribute_Language");
                            if ((attributelanguagelist != null) && (attributelanguagelist.trim().length() > 0)) {
                                attributeLanguages = attributelanguagelist.split("\\,");
                            }
                            else
                                attributeLanguages = new String[0];

                            if (debugEnabled) {
                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: process attributeLanguages="+attributelanguagelist);
                            }

                            // Per attribute: a blank or missing language keeps the plain name; ALL
                            // keeps the plain name and adds F_<id>_<ext> for every extension
                            // loaded for the repository; any other text adds only F_<id>_<text>
                            // and drops the plain name. Example: Description with id 42 and
                            // languages fr and de gives Description, F_42_fr and F_42_de for ALL,
                            // but only F_42_fr for fr. An attribute without an id gets no language
                            // entries.
                            for (int attrIndex=0; attrIndex<logAttributes.length; attrIndex++)
                            {
                                String ext = null;
                                if (attrIndex < attributeLanguages.length)
                                    ext = attributeLanguages[attrIndex];
                                if ((ext != null) && (ext.trim().length()>0))
                                {
                                    if (ext.equals("ALL"))
                                    {
                                        listedAttributes.add(logAttributes[attrIndex]);
                                        listedLogAlways.add(new Boolean(logAlways[attrIndex]));
                                        logAttributesSet.add(logAttributes[attrIndex]);

                                        // Iterates the local extension set filled by
                                        // getMultiLanguageAttributesForRepository, not the static
                                        // field of the same name.
                                        for (String langExt : languageExtensions)
                                        {
                                            String id = fmtAttrNameToIdMap.get(logAttributes[attrIndex]);
                                            if (id != null)
                                            {
                                                listedAttributes.add("F_"+id+"_"+langExt);
                                                listedLogAlways.add(new Boolean(logAlways[attrIndex]));
                                                logAttributesSet.add("F_"+id+"_"+langExt);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        String id = fmtAttrNameToIdMap.get(logAttributes[attrIndex]);
                                        if (id != null)
                                        {
                                            listedAttributes.add("F_"+id+"_"+ext);
                                            listedLogAlways.add(new Boolean(logAlways[attrIndex]));
                                            logAttributesSet.add("F_"+id+"_"+ext);
                                        }
                                    }
                                }
                                else
                                {
                                        listedAttributes.add(logAttributes[attrIndex]);
                                        listedLogAlways.add(new Boolean(logAlways[attrIndex]));
                                        logAttributesSet.add(logAttributes[attrIndex]);
                                }
                            }
                            if (debugEnabled) {
                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: found  listedAttributes = "+listedAttributes+"  listedLanguages = "+listedLanguages+"  listedLogAlways = "+listedLogAlways);
                            }
                        }

                        String allAction = results.getString("CN_Attribute_All_Action");
                        if (debugEnabled) {
                            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: process allAction="+allAction);
                        }

                        // Any non-blank CN_Attribute_All_Action appends every repository attribute
                        // not yet listed with log-always off; the Multi-Language variants also
                        // append every language system name, and the Log Always variants then turn
                        // log-always on for every entry, including the explicitly listed ones.
                        if ((allAction != null) && (allAction.trim().length() > 0))
                        {
                            for (int attrIndex=0; attrIndex<allAttributes.length; attrIndex++)
                            {
                                // logAttributesSet keeps the list free of duplicates and is also
                                // what CHANGE_LIST consults, so an attribute appears in a change
                                // list only if this row logs it.
                                if (!logAttributesSet.contains(allAttributes[attrIndex]))
                                {
                                    listedAttributes.add(allAttributes[attrIndex]);
                                    listedLogAlways.add(new Boolean(false));
                                    logAttributesSet.add(allAttributes[attrIndex]);
                                }
                            }

                            // add all the multi-language attributes if multi-language option is on
                            if (allAction.equals("Changed with Multi-Language") || allAction.equals("Log Always with Multi-Language"))
                            {
                                for (String systemName : multiLanguageSystemNames)
                                {
                                    if (!logAttributesSet.contains(systemName))
                                    {
                                        listedAttributes.add(systemName);
                                        listedLogAlways.add(new Boolean(false));
                                        logAttributesSet.add(systemName);
                                    }
                                }
                            }

                            if (debugEnabled) {
                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: before logAlways replacement   listedLogAlways = "+listedLogAlways);
                            }
                            if (allAction.equals("Log Always") || allAction.equals("Log Always with Multi-Language"))
                            {
                                ArrayList<Boolean> newListedLogAlways = new ArrayList<Boolean>();
                                for (int attrIndex=0; attrIndex<listedLogAlways.size(); attrIndex++)
                                    newListedLogAlways.add(new Boolean(true));
                                listedLogAlways = newListedLogAlways;
                            }
                            
                            if (debugEnabled) {
                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: after adding all action  listedAttributes = "+listedAttributes+"  listedLanguages = "+listedLanguages+"  listedLogAlways = "+listedLogAlways);
                            }
                        }

                        if (debugEnabled) {
                            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: logAttributes="+logAttributes+"   listedAttributes="+listedAttributes);
                        }

                        // The lists become the parallel arrays again; logAlways is rebuilt from
                        // listedLogAlways so its positions line up with the list entries.
                        logAttributes = listedAttributes.toArray(logAttributes);
                        logAlways = new boolean[listedLogAlways.size()];
                        for (int attrIndex=0; attrIndex<listedLogAlways.size(); attrIndex++)
                            logAlways[attrIndex] = (listedLogAlways.get(attrIndex)).booleanValue();
                        
                        if (debugEnabled) {
                            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: logAttributes="+logAttributes.length+"   logAlways="+logAlways.length+"  attributeLanguages="+attributeLanguages.length);
                        }

                        //log the change, if required
                        String cnLogChange = results.getString("CN_Log_Changes");
                        // Logging needs a non-empty attribute list; without one processChange is
                        // turned off for the row, which also suppresses updates, transformation,
                        // messages, email and work items.
                        if ((cnLogChange != null) && (cnLogChange.equalsIgnoreCase("Yes"))) {
                            if ((logAttributes == null) || (logAttributes.length == 0)) {
                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Log changes requires CN_Attribute_Name to be set.");
                                processChange = false;
                            }
                            boolean applicableGroup = false;
                            String logGroups = results.getString("CN_Log_Group");
                            if ((logGroups != null) && (logGroups.trim().length() > 0)) {
                                // Group lists are comma-separated and compared without trimming; a
                                // blank list lets any user qualify. The same rule is applied to
                                // CN_Email_Group, CN_Work_Item_Group and CN_Update_Group below.
                                String[] groups = logGroups.split(",");
                                for (int g=0; g<groups.length; g++) {
                                    if (assignedGroups.contains(groups[g])) {
                                        applicableGroup = true;
                                        break;
                                    }
                                }
                                
                            }
                            else {
                                applicableGroup = true;
                            }
                            if (applicableGroup) {
                                logChange = true;
                            }
                        }

                        //send email, if configured
                        String cnSendEmail = results.getString("CN_Send_Email");
                        // Email needs CN_Email_To, CN_Email_Subject and CN_Email_Body all
                        // non-blank, checked in that order, and the first gap is logged;
                        // placeholders are resolved only later, after updates and logging, so they
                        // see this row's results.
                        if ((cnSendEmail != null) && (cnSendEmail.equalsIgnoreCase("Yes"))) {
                            emailTo = results.getString("CN_Email_To");
                            if ((emailTo != null) && (emailTo.trim().length() > 0)) {
                                emailSubject = results.getString("CN_Email_Subject");
                                if ((emailSubject != null) && (emailSubject.trim().length() > 0)) {
                                    emailBody = results.getString("CN_Email_Body");
                                    if ((emailBody != null) && (emailBody.trim().length() > 0)) {
                                        sendEmail = true;
                                    }
                                    else {
                                        appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Send Email requires CN_Email_Body to be set.");
                                    }
                                }
                                else {
                                    appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Send Email requires CN_Email_Subject to be set.");
                                }
                            }
                            else {
                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Send Email requires CN_Email_To to be set.");
                            }
                            if (sendEmail) {
                                boolean applicableGroup = false;
                                String emailGroups = results.getString("CN_Email_Group");
                                if ((emailGroups != null) && (emailGroups.trim().length() > 0)) {
                                    String[] groups = emailGroups.split(",");
                                    for (int g=0; g<groups.length; g++) {
                                        if (assignedGroups.contains(groups[g])) {
                                            applicableGroup = true;
                                            break;
                                        }
                                    }
                                    
                                }
                                else {
                                    applicableGroup = true;
                                }
                                if (!applicableGroup) {
                                    sendEmail = false;
                                }
                            }
                        }

                        //send work item, if configured
                        String cnSendWorkItem = results.getString("CN_Send_Work_Item");
                        // Work items need user, workflow, activity, property names and property
                        // values all non-blank, checked in that order; the first gap is logged and
                        // the work item is off.
                        if ((cnSendWorkItem != null) && (cnSendWorkItem.equalsIgnoreCase("Yes"))) {
                            workItemUserName = results.getString("CN_User_Name");
                            if ((workItemUserName != null) && (workItemUserName.trim().length() > 0)) {
                                workflowName = results.getString("CN_Workflow_Name");
                                if ((workflowName != null) && (workflowName.trim().length() > 0)) {
                                    activityName = results.getString("CN_Activity_Name");
                                    if ((activityName != null) && (activityName.trim().length() > 0)) {
                                        workItemPropertyNames = results.getString("CN_Property_Name");
                                        if ((workItemPropertyNames != null) && (workItemPropertyNames.trim().length() > 0)) {
                                            workItemPropertyValues = results.getString("CN_Property_Value");
                                            if ((workItemPropertyValues != null) && (workItemPropertyValues.trim().length() > 0)) {
                                                sendWorkItem = true;
                                            }
                                            else {
                                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Send Work Item requires CN_Property_Value to be set.");
                                            }
                                        }
                                        else {
                                            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Send Work Item requires CN_Property_Name to be set.");
                                        }
                                    }
                                    else {
                                        appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Send Work Item requires CN_Activity_Name to be set.");
                                    }
                                }
                                else {
                                    appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Send Work Item requires CN_Workflow_Name to be set.");
                                }
                            }
                            else {
                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Send Work Item requires CN_User_Name to be set.");
                            }
                            if (sendWorkItem) {
                                boolean applicableGroup = false;
                                String workItemGroups = results.getString("CN_Work_Item_Group");
                                if ((workItemGroups != null) && (workItemGroups.trim().length() > 0)) {
                                    String[] groups = workItemGroups.split(",");
                                    for (int g=0; g<groups.length; g++) {
                                        if (assignedGroups.contains(groups[g])) {
                                            applicableGroup = true;
                                            break;
                                        }
                                    }
                                    
                                }
                                else {
                                    applicableGroup = true;
                                }
                                if (!applicableGroup) {
                                    sendWorkItem = false;
                                }
                            }
                        }

                        //update attributes, if configured and not the delete mode
                        if (!deleteOnly) {
                            // Delete-only rows never update. Names and values are comma lists
                            // paired by position and must have equal counts, so a value template
                            // cannot itself contain a comma; e.g. names Status,Reviewer with
                            // values Approved,||CHANGED_BY|| set two attributes.
                            String cnUpdateAttributeNames = results.getString("CN_Update_Attribute_Name");
                            if ((cnUpdateAttributeNames != null) && (cnUpdateAttributeNames.trim().length() > 0)) {
                                String cnUpdateAttributeValues = results.getString("CN_Update_Attribute_Value");
                                if ((cnUpdateAttributeValues != null) && (cnUpdateAttributeValues.trim().length() > 0)) {
                                    updateAttributes = cnUpdateAttributeNames.split("\\,");
                                    updateValues = cnUpdateAttributeValues.split("\\,");
                                    if ((updateAttributes != null) && (updateValues != null) && (updateAttributes.length == updateValues.length)) {
                                        boolean applicableGroup = false;
                                        String updateGroups = results.getString("CN_Update_Group");
                                        if ((updateGroups != null) && (updateGroups.trim().length() > 0)) {
                                            String[] groups = updateGroups.split(",");
                                            for (int g=0; g<groups.length; g++) {
                                                if (assignedGroups.contains(groups[g])) {
                                                    applicableGroup = true;
                                                    break;
                                                }
                                            }
                                            
                                        }
                                        else {
                                            applicableGroup = true;
                                        }
                                        if (applicableGroup) {
                                            updateRecord = true;
                                        }
                                    }
                                    else {
                                        appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: mismatch between CN_Update_Attribute_Name="+cnUpdateAttributeNames+" and "+"CN_Update_Attribute_Value"+"="+cnUpdateAttributeValues);
                                    }
                                }
                                else {
                                    appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: CN_Update_Attribute_Value is empty.");
                                }
                            }
                            else
                            {
                                if (debugEnabled) {
                                    appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: CN_Update_Attribute_Name is empty");
                                }
                            }
                        }
                        //check if desired attributes have changed
                        if (processChange) {
                            // Action 1 needs at least one logged attribute present in the diff
                            // map, which by now includes changes from earlier rows, so a row with
                            // no logged attributes does nothing for action 1; actions 0 and 3
                            // always proceed, and any other action leaves attributeChanged false.
                            boolean attributeChanged = false;
                            //diffmap contains list of attributes which were changed.
                            if (action == 1) {
                                //check if any of the attributes changed
                                for (int i=0; (logAttributes != null) && (i < logAttributes.length); i++) {
                                    // Language variants are compared by system name, which is how
                                    // getCurDiffMap keys their diffs.
                                    if (diffMap.containsKey(logAttributes[i])) {
                                        attributeChanged = true;
                                        break;
                                    }
                                }                           
                            }
                            else if ((action == 0) || (action == 3)) {
                                attributeChanged = true;
                            }
                            
                            processChange = attributeChanged;
                        }
                        if (debugEnabled) {
                            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: processChange= "+processChange);
                        }

                        if (processChange) {
                            // Update values are resolved one at a time with the target attribute
                            // as targetName, so a CHANGE_LIST reference merges into the target's
                            // current list, and each resolved value is at once visible to later
                            // references through itemChanges and changeDetailNew.
                            if (updateRecord) {
                                // add the updated attributes to the diff map
                                RepositoryItemDiff repoItemDiff = null;
                                String oldVal = "";
                                
                                for (int attrIndex=0; attrIndex<updateAttributes.length; attrIndex++) {
                                    String value = resolveReferences(updateValues[attrIndex], itemData, bsessionEpimHelper, repositoryName, date, itemChanges, changeDetailOld, changeDetailNew, updateAttributes[attrIndex], diffMap, fmtAttrNameToRestrictedNameMap, validationErrors, logAttributesSet, extensionForSystemName, attributeForSystemName, systemNameForAttributeWithExtension, false);
                                    if (debugEnabled) {
                                        appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: updating "+updateAttributes[attrIndex]+"="+value);
                                    }
                                    itemChanges.put(updateAttributes[attrIndex], value);
                                    repoItemDiff = (RepositoryItemDiff)diffMap.get(updateAttributes[attrIndex]);
                                    if (repoItemDiff != null)
                                    {
                                            // An existing diff keeps its old value and takes the
                                            // resolved value as its new value.
                                            repoItemDiff.setNewValue(value);
                                            changeDetailNew.put(updateAttributes[attrIndex], value);
                                    }
                                    else
                                    {
                                        // A new diff takes its old value from the item, or an
                                        // empty string if that read fails; putting it into diffMap
                                        // makes the attribute count as changed for the logging
                                        // below and for later rows.
                                        repoItemDiff = new RepositoryItemDiff();
                                        repoItemDiff.setName(updateAttributes[attrIndex]);
                                        repoItemDiff.setNewValue(value);
                                        try
                                        {
                                            oldVal = itemData.getDataByFormatAttrName(updateAttributes[attrIndex]);
                                        }
                                        catch (Exception ex)
                                        {
                                            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: failed to retrieve diff attribute: "+updateAttributes[attrIndex]+":"+ex.getMessage());
                                            ex.printStackTrace();
                                            oldVal = "";
                                        }
                                        repoItemDiff.setOldValue(oldVal);
                                        diffMap.put(updateAttributes[attrIndex], repoItemDiff);
                                        changeDetailOld.put(updateAttributes[attrIndex], oldVal);
                                        changeDetailNew.put(updateAttributes[attrIndex], value);
                                    }
                                }
                            }

                            String transformationName = results.getString("CN_Transformation_Name");
                            if ((transformationName != null) && (transformationName.trim().length() > 0))
                            {
                                // The transformation step receives the same maps as
                                // resolveReferences plus itemChanges; its returned changes are
                                // merged after this row's updates, so they win over an update of
                                // the same attribute.
                                Map transformationChanges = ChangeNotificationTransformationTrigger.processChangeNotificationTransformations(repositoryName, itemId, itemData, action, transformationName, bsessionEpimHelper, diffMap, fmtAttrNameToRestrictedNameMap, validationErrors, logAttributesSet, extensionForSystemName, attributeForSystemName, systemNameForAttributeWithExtension, itemChanges, changeDetailOld, changeDetailNew);
                                if (transformationChanges.size() > 0) {
                                    //add transformation changes to the item changes
                                    itemChanges.putAll(transformationChanges);
                                    if (debugEnabled) {
                                        appLogger.severe("ChangeNotificationTrigger.processChangeTransformations: changes added in itemChanges="+transformationChanges.size());
                                    }
                                }
                            }
                            
                            // Logging writes one queue row per qualifying attribute, all sharing
                            // one change id taken from the NextChangeNotificationSequence routine;
                            // if the sequence cannot be read the change id is null.
                            if (logChange) {
                                //Get change notification sequence
                                dbQuery.setSql("EXEC NextChangeNotificationSequence", "select * from \"NextChangeNotificationSequence\"()");
                                try {
                                    DBResultSet sequenceResults = dbQuery.executeQuery(1);
                                    if ((sequenceResults != null) && sequenceResults.next()) {
                                        sequence = sequenceResults.getString(0);
                                    }
                                }
                                catch (Exception e) {
                                    appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: failed to retrieve sequence: "+e.getMessage());
                                    appLogger.severe(e);
                                }
                                if (dbQuery.getDatabaseType().equals("PostgreSQL")) {
                                    sql = "INSERT INTO \"ChangeNotificationQueue\"(registryId, changeId, repositoryName, internalRecordId, changedby, changedDatetime, attributeName, languageExt, oldValue, newValue, dequeueInSyncOnly, action) values(?,?,?,?,?,?,?,?,?,?,?,?)";
                                }
                                else {
                                    sql = "INSERT INTO ChangeNotificationQueue(registryId, changeId, repositoryName, internalRecordId, changedby, changedDatetime, attributeName, languageExt, oldValue, newValue, dequeueInSyncOnly, action) values(?,?,?,?,?,?,?,?,?,?,?,?)";
                                }
                                
                                PreparedStatement statement = null;
                                try {
                                    // Parameters 1 to 6, 11 and 12 stay the same for every
                                    // attribute of this row; 7 to 10, name, language extension,
                                    // old value and new value, are set per attribute before each
                                    // executeUpdate.
                                    statement = bsessionEpimHelper.getBsessionConn().prepareStatement(sql.toString());
                                    statement.setString(1, registryId);
                                    statement.setString(2, sequence);
                                    statement.setString(3, repositoryName);
                                    statement.setString(4, ""+itemId);
                                    statement.setString(5, itemData.getLastUpdateByLogin());
                                    // The date is taken once at the start of the call, so every
                                    // log row, email timestamp and CURRENT_DATETIME reference of
                                    // the call carries the same time.
                                    statement.setString(6, formatDatetime(date));
                                    statement.setString(11, dequeueInSyncOnly);
                                    statement.setString(12, ""+action);
                                    for (int i=0; i<logAttributes.length; i++) {
                                        
                                        String oldValue = null;
                                        String newValue = null;
                                        String languageName = null;
                                        String languageExtension = null;
                                        String attributeName = logAttributes[i];
                                        String systemName = logAttributes[i];
                                        // A language system name such as F_42_fr is logged under
                                        // its base attribute name with its extension in
                                        // languageExt; plain attributes log a null extension.
                                        if (attributeForSystemName.containsKey(systemName))
                                        {
                                            languageExtension = extensionForSystemName.get(systemName);
                                            attributeName = attributeForSystemName.get(systemName);
                                        }
                                        boolean saveAttribute = false;
                                        RepositoryItemDiff repoItemDiff = (RepositoryItemDiff)diffMap.get(systemName);
                                        // An attribute in the diff map logs its diff old value
                                        // and, as new value, a pending change for its base name if
                                        // there is one, else the diff new value. Otherwise, action
                                        // 0 on a row that is not update-only and action 3 on a
                                        // delete-only row log an empty old value and the current
                                        // value; failing those, the attribute is logged only when
                                        // log-always is set.
                                        if (repoItemDiff != null) {
                                            oldValue = repoItemDiff.getOldValue();
                                            //Retrieve newValue from non-null itemChanges.
                                            if (itemChanges.containsKey(attributeName))
                                            {
                                                newValue = itemChanges.get(attributeName);                                                
                                            }
                                            else
                                            {
                                                newValue = repoItemDiff.getNewValue();
                                            }
                                            if (debugEnabled) {
                                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: diff oldValue="+oldValue+" newValue="+newValue);
                                            }
                                            saveAttribute = true;
                                        }
                                        else if ((action == 0) && (!updateOnly))
                                        {
                                            oldValue = "";
                                            try
                                            {
                                                if (languageExtension != null)
                                                {
                                                    // Language variants are read from the item with
                                                    // their extension, without consulting itemChanges.
                                                    newValue = itemData.getDataByFormatAttrName(attributeName, languageExtension);
                                                }
                                                else if (itemChanges.containsKey(attributeName)){
                                                    newValue = itemChanges.get(attributeName); 
                                                }
                                                else
                                                   newValue = itemData.getDataByFormatAttrName(attributeName);
                                            }
                                            catch (Exception ex)
                                            {
                                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: failed to retrieve newValue attribute: "+attributeName+":"+ex.getMessage());
                                            }
                                            // Null values and values spelling NULL in any case are
                                            // not logged in this case or the action 3 case below.
                                            if ((newValue != null) && (!newValue.equalsIgnoreCase("NULL")))
                                                saveAttribute = true;
                                        }
                                        else if ((action == 3) && (deleteOnly))
                                        {
                                            oldValue = "";
                                            try
                                            {
                                                if (languageExtension != null)
                                                {
                                                    newValue = itemData.getDataByFormatAttrName(attributeName, languageExtension);
                                                }
                                                else if (itemChanges.containsKey(attributeName)){
                                                    newValue = itemChanges.get(attributeName); 
                                                }
                                               else
                                                   newValue = itemData.getDataByFormatAttrName(attributeName);
                                            }
                                            catch (Exception ex)
                                            {
                                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: failed to retrieve newValue attribute: "+attributeName+":"+ex.getMessage());
                                            }
                                            if ((newValue != null) && (!newValue.equalsIgnoreCase("NULL")))
                                                saveAttribute = true;
                                        }
                                        else if (logAlways[i])
                                        {    
                                            if (debugEnabled) {
                                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: log always enabled");
                                            }

                                            //log always: use the current value
                                            try
                                            {
                                                if (languageExtension != null)
                                                    oldValue = itemData.getDataByFormatAttrName(attributeName, languageExtension);
                                                else   
                                                    oldValue = itemData.getDataByFormatAttrName(attributeName);
                                                if (debugEnabled) {
                                                    appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: logAlways for attribute: "+attributeName+"("+languageExtension+") = "+oldValue);
                                                }
                                            }
                                            catch (Exception ex)
                                            {
                                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: failed to retrieve oldValue attribute: "+attributeName+"("+languageExtension+"):"+ex.getMessage());
                                            }
                                            // new value defaults to the current value
                                            if (itemChanges.containsKey(attributeName))
                                                newValue = itemChanges.get(attributeName);
                                            else
                                                newValue = oldValue;
                                            saveAttribute = true;
                                        }
                                                                                
                                        // Each saved attribute is also written into both
                                        // change-detail maps under its system name, so email and
                                        // work-item templates resolved later show what was logged.
                                        if (saveAttribute) {
                                            statement.setString(7, attributeName);
                                            statement.setString(8, languageExtension);
                                            statement.setString(9, oldValue);
                                            statement.setString(10, newValue);
                                            try {
                                                int numRows = statement.executeUpdate();
                                                // Each insert should affect exactly one row; any
                                                // other count is logged and the loop goes on.
                                                if (numRows != 1) {
                                                    appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Log update expected one row affected instead of "+numRows+
                                                        " with:  registryId="+registryId+
                                                        " repositoryName="+repositoryName+
                                                        " internalRecordId="+itemId+
                                                        " attributeName="+attributeName+
                                                        " oldValue="+oldValue +
                                                        " newValue="+newValue +
                                                        " changedBy="+itemData.getLastUpdateByLogin()+
                                                        " changedDatetime="+formatDatetime(date));
                                                }
                                            }
                                            catch (Exception e) {
                                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Failed to update log: "+e.getMessage());
                                                appLogger.severe(e);
                                            }
                                            // add the change details to the change detail maps
                                            changeDetailOld.put(systemName, oldValue);
                                            changeDetailNew.put(systemName, newValue);
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Failed to update log for internal attributes: "+e.getMessage());
                                    appLogger.severe(e);
                                }

                                // External attributes are logged after the item attributes with
                                // languageExt "0" and the same value as old and new, reusing the
                                // prepared statement and its shared parameters.
                                if (externalAttributes.size() > 0) {
                                    Iterator attr = externalAttributes.keySet().iterator();
                                    while (attr.hasNext()) {
                                        String attributeName = (String)attr.next();
                                        String attributeValue = (String)externalAttributes.get(attributeName);
                                        statement.setString(7, attributeName);
                                        statement.setString(8, "0");
                                        statement.setString(9, attributeValue);
                                        statement.setString(10, attributeValue);
                                        try {
                                            int numRows = statement.executeUpdate();
                                            if (debugEnabled) {
                                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: external numRows="+numRows+
                                                    " with:  registryId="+registryId+
                                                    " repositoryName="+repositoryName+
                                                    " internalRecordId="+itemId+
                                                    " attributeName="+attributeName+
                                                    " attributeValue="+attributeValue+
                                                    " changedBy="+itemData.getLastUpdateByLogin()+
                                                    " changedDatetime="+formatDatetime(date));
                                            }
                                            if (numRows != 1) {
                                                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Log update expected one row affected instead of "+numRows);
                                            }
                                        }
                                        catch (Exception e) {
                                            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Failed to update log: "+e.getMessage());
                                            appLogger.severe(e);
                                        }
                                    }
                                }
                                try {
                                    // Commits once per logging row, after all its inserts; a
                                    // commit failure is logged and the row carries on to its
                                    // remaining steps.
                                    bsessionEpimHelper.getBsessionConn().commit();
                                }
                                catch (Exception e) {
                                    appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Failed to commit log updates: "+e.getMessage());
                                    appLogger.severe(e);
                                }
                                finally {
                                    try {
                                        if (statement != null) {
                                            statement.close();
                                        }
                                    }
                                    catch (Exception e) {
                                        appLogger.severe(e);
                                    }
                                }
                            }
                            
                            //send MQ message if configured
                            String sendMq = results.getString("CN_Send_MQ");
                            // messages are collected here and sent after processing
                            if ((sendMq != null) && (sendMq.equalsIgnoreCase("Yes"))) {
                                // Only queue name, repository id, item id and message id are kept;
                                // doWork sends them after all rows, so messages gathered before a
                                // later row fails are still sent.
                                String queueName = results.getString("MQ_Stream_Name");
                                if ((queueName != null) && (queueName.trim().length() > 0)) {
                                    HashMap<String,String> message = new HashMap<String,String>();
                                    mqList.add(message);
                                    message.put("MQ_Stream_Name", queueName);
                                    message.put("RepositoryId", itemData.getRepositoryId().toString());
                                    message.put("InternalRecordId", ""+itemId);
                                    String messageId = results.getString("MQ_Message_ID");
                                    message.put("MQ_Message_ID", messageId);
                                }
                                else {
                                    appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: MQ_Stream_Name not defined for CN_ID = "+registryId);
                                }
                            }

                            //send email if configured
                            if (sendEmail) {
                                //resolve placeholders to current datetime, new & old values
                                emailTo = resolveReferences(emailTo, itemData, bsessionEpimHelper, repositoryName, date, itemChanges, changeDetailOld, changeDetailNew, null, diffMap, fmtAttrNameToRestrictedNameMap, validationErrors, logAttributesSet, extensionForSystemName, attributeForSystemName, systemNameForAttributeWithExtension, false);
                                emailSubject = resolveReferences(emailSubject, itemData, bsessionEpimHelper, repositoryName, date, itemChanges, changeDetailOld, changeDetailNew, null, diffMap, fmtAttrNameToRestrictedNameMap, validationErrors, logAttributesSet, extensionForSystemName, attributeForSystemName, systemNameForAttributeWithExtension, false);
                                emailBody = resolveReferences(emailBody, itemData, bsessionEpimHelper, repositoryName, date, itemChanges, changeDetailOld, changeDetailNew, null, diffMap, fmtAttrNameToRestrictedNameMap, validationErrors, logAttributesSet, extensionForSystemName, attributeForSystemName, systemNameForAttributeWithExtension, false);
                                EmailUtil.saveEmail(emailTo, emailSubject, emailBody);
                            }

                            //send work item if configured
                            if (sendWorkItem) {
                                //resolve placeholders to current datetime, new & old values
                                workItemUserName = resolveReferences(workItemUserName, itemData, bsessionEpimHelper, repositoryName, date, itemChanges, changeDetailOld, changeDetailNew, null, diffMap, fmtAttrNameToRestrictedNameMap, validationErrors, logAttributesSet, extensionForSystemName, attributeForSystemName, systemNameForAttributeWithExtension, false);
                                workflowName = resolveReferences(workflowName, itemData, bsessionEpimHelper, repositoryName, date, itemChanges, changeDetailOld, changeDetailNew, null, diffMap, fmtAttrNameToRestrictedNameMap, validationErrors, logAttributesSet, extensionForSystemName, attributeForSystemName, systemNameForAttributeWithExtension, false);
                                activityName = resolveReferences(activityName, itemData, bsessionEpimHelper, repositoryName, date, itemChanges, changeDetailOld, changeDetailNew, null, diffMap, fmtAttrNameToRestrictedNameMap, validationErrors, logAttributesSet, extensionForSystemName, attributeForSystemName, systemNameForAttributeWithExtension, false);
                                workItemPropertyNames = resolveReferences(workItemPropertyNames, itemData, bsessionEpimHelper, repositoryName, date, itemChanges, changeDetailOld, changeDetailNew, null, diffMap, fmtAttrNameToRestrictedNameMap, validationErrors, logAttributesSet, extensionForSystemName, attributeForSystemName, systemNameForAttributeWithExtension, false);
                                workItemPropertyValues = resolveReferences(workItemPropertyValues, itemData, bsessionEpimHelper, repositoryName, date, itemChanges, changeDetailOld, changeDetailNew, null, diffMap, fmtAttrNameToRestrictedNameMap, validationErrors, logAttributesSet, extensionForSystemName, attributeForSystemName, systemNameForAttributeWithExtension, false);

                                // Resolved values are quoted with escapeSql into literal SQL; the
                                // second form differs only by quoting the table name. changeId is
                                // this row's log sequence, which is only read when the row also
                                // logs changes.
                                dbQuery.setSql("insert into ChangeNotificationWorkItemQueue(changeId, registryId, repositoryName, internalRecordId, userName, workflowName, activityName, workItemPropertyNames, workItemPropertyValues) values('"+escapeSql(sequence)+"','"+escapeSql(registryId)+"','"+escapeSql(repositoryName)+"','"+itemId+"','"+escapeSql(workItemUserName)+"','"+escapeSql(workflowName)+"','"+escapeSql(activityName)+"','"+escapeSql(workItemPropertyNames)+"','"+escapeSql(workItemPropertyValues)+"')", "insert into \"ChangeNotificationWorkItemQueue\"(changeId, registryId, repositoryName, internalRecordId, userName, workflowName, activityName, workItemPropertyNames, workItemPropertyValues) values('"+escapeSql(sequence)+"','"+escapeSql(registryId)+"','"+escapeSql(repositoryName)+"','"+itemId+"','"+escapeSql(workItemUserName)+"','"+escapeSql(workflowName)+"','"+escapeSql(activityName)+"','"+escapeSql(workItemPropertyNames)+"','"+escapeSql(workItemPropertyValues)+"')");
                                try {
                                    if (debugEnabled) {
                                        appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: work item queue: "+dbQuery.getSql());
                                    }
                                    int numRows = dbQuery.executeUpdate();
                                    if (debugEnabled) {
                                        appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: numRows="+numRows);
                                    }
                                    // Same one-row rule as the change log: other counts are
                                    // logged, not treated as errors.
                                    if (numRows != 1) {
                                        appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Work Item Queue update expected one row affected instead of "+numRows+
                                            " with:  changeId="+sequence+
                                            " registryId="+registryId+
                                            " repositoryName="+repositoryName+
                                            " internalRecordId="+itemId+
                                            " workItemUserName="+workItemUserName+
                                            " workflowName="+workflowName+
                                            " activityName="+activityName+
                                            " workItemPropertyNames="+workItemPropertyNames +
                                            " workItemPropertyValues="+workItemPropertyValues);
                                    }
                                }
                                catch (Exception e) {
                                    appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Failed to queue work item: "+e.getMessage());
                                    appLogger.severe(e);
                                }                                                                
                            }
                        }
                        
                        //execute translation
                        String translationName = results.getString("CN_Translation_Name");
                        // Translation runs for every action but 3 once conditions are met, even
                        // when the changed-attribute check turned processChange off, and it
                        // receives diffMap but not itemChanges.
                        if ((translationName != null) && (translationName.trim().length() > 0) && (action != 3))
                        {
                            ChangeNotificationTranslationTrigger.processChangeNotificationTranslations(repositoryName, itemId, itemData, action, translationName, bsessionEpimHelper, diffMap);
                        }
                    }
                    else {
                        if (debugEnabled) {
                            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: no condition met");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Unexpected error: "+e.getMessage());
            appLogger.severe(e);
        }
        // Returns the same map passed in as itemChanges, holding the updates and transformation
        // results of every row that ran.
        return itemChanges;
    }
    
    /**
     * Resolve references for email To, Subject, Body and work item User Name, workflow,
     * activity and property names and values.
     * 
     * @param originalValue the value containing references
     * @param date - timestamp suitable for use with current datetime placeholder
     * @return the value with resolved references
     */
    @SuppressWarnings({ "deprecation", "unchecked" })
    protected static String resolveReferences(String originalValue, CustomRepositoryItem itemData, 
            BsessionEpimHelper bsessionEpimHelper, String repositoryName, Date date,
            HashMap itemChanges, HashMap changeDetailOld, HashMap changeDetailNew, String targetName,
            HashMap diffMap, HashMap fmtAttrNameToRestrictedNameMap,
            TreeMap validationErrors, HashSet logAttributesSet, HashMap<String,String> extensionForSystemName, HashMap<String,String> attributeForSystemName, HashMap<String,String> systemNameForAttributeWithExtension, boolean escapeQuotes)
    {
        // Scans originalValue for ||NAME|| references left to right, copying the text between them
        // and appending each resolved value; escapeQuotes doubles single quotes in resolved values
        // only, not in the literal text, and a reference that resolves to null adds nothing.
        // Example: "Item ||SKU|| changed by ||CHANGED_BY||" with SKU A1 and login editor1 gives
        // "Item A1 changed by editor1".
        StringBuffer resolvedBuffer = new StringBuffer();
        
        boolean convertReferences = true;
        int startIndex = -1;
        int endIndex = 0;
        int lastIndex = 0;
        // Trace for "Item ||SKU|| changed by ||CHANGED_BY||", 38 characters: the first delimiter
        // is at 5, "Item " is copied, the closing one is at 10, so the reference is SKU and
        // lastIndex becomes 12; the next delimiter is at 24, " changed by " is copied, CHANGED_BY
        // closes at 36 and lastIndex 38 reaches the end.
        while (convertReferences) {
            startIndex = originalValue.indexOf(REFERENCE_DELIMITER, lastIndex);
            if (startIndex >= 0) {
                if (lastIndex < startIndex) {
                    // Copy the substring before the reference
                    resolvedBuffer.append(originalValue.substring(lastIndex, startIndex));
                }
                // A delimiter not followed by a letter or digit passes through unconverted
                if ((startIndex + REFERENCE_DELIMITER.length() < originalValue.length()) && 
                        Character.isLetterOrDigit(originalValue.charAt(startIndex + REFERENCE_DELIMITER.length()))) {
                    String reference = null;
                    if (startIndex + REFERENCE_DELIMITER.length() < originalValue.length()) {
                        // With no closing delimiter endIndex is -1, the reference runs to the end
                        // of the text, and after it is resolved the negative endIndex ends the
                        // loop; e.g. "x||ABC" resolves ABC and stops.
                        endIndex = originalValue.indexOf(REFERENCE_DELIMITER, startIndex + REFERENCE_DELIMITER.length());
                        if (startIndex < endIndex) {
                            reference = originalValue.substring(startIndex + REFERENCE_DELIMITER.length(), endIndex);
                        }
                        else {
                            reference = originalValue.substring(startIndex + REFERENCE_DELIMITER.length());
                        }
                    }
                    if (debugEnabled) {
                        appLogger.severe("ChangeNotificationTrigger.resolveReferences: reference="+reference);
                    }
                    if (reference != null) {
                        String referenceValue = null;
                        int codeSetPropertyIndex = 0;
                        // Text after CURRENT_DATETIME is a SimpleDateFormat pattern, e.g.
                        // ||CURRENT_DATETIMEyyyy-MM-dd|| gives the date alone; with nothing after
                        // it the epim.compactTimestampMsFormat setting or yyyyMMddHHmmssSS
                        // applies. An invalid pattern throws from the SimpleDateFormat constructor
                        // and is not caught here.
                        if (reference.startsWith(CURRENT_DATETIME)) {
                            //resolve current datetime using specified format, if any
                            int formatIndex = CURRENT_DATETIME.length();
                            String currentDatetimeFormat = servicesProperties.getConfig("epim.compactTimestampMsFormat", "yyyyMMddHHmmssSS");
                            if (formatIndex < reference.length()) {
                                currentDatetimeFormat = reference.substring(formatIndex);
                            }
                            SimpleDateFormat currentFormat = new SimpleDateFormat(currentDatetimeFormat);
                            referenceValue = currentFormat.format(date);
                        }
                        else if (reference.equals(CHANGED_BY)) {
                            // The item's last-update login, the same user whose groups gate the
                            // row's actions.
                            referenceValue = itemData.getLastUpdateByLogin();
                        }
                        else if (reference.equals(CHANGE_CLEAR)) {
                            referenceValue = "";
                        }
                        else if (reference.equals(CHANGE_INTERNAL_RECORD_ID)) {
                            referenceValue = "" + itemData.getItemId();
                        }
                        else if (reference.equals(CHANGE_DETAIL_PLAIN) || reference.equals(CHANGE_DETAIL_HTML) || reference.equals(CHANGE_DETAIL_CSV)) {
                            // Each entry of changeDetailNew becomes one line, its new value taken
                            // from itemChanges when present and a language system name shown as
                            // Attribute_ext; HashMap iteration gives no fixed line order. PLAIN
                            // example: "Price: old=10, new=12;  Status: old=Draft, new=Approved".
                            // CSV values are not quoted, so a comma inside a value splits its
                            // field.
                            StringBuffer rv = new StringBuffer();
                            Iterator attr = changeDetailNew.keySet().iterator();
                            while (attr.hasNext()) {
                                String attributeName = (String)attr.next();
                                String oldValue = (String)changeDetailOld.get(attributeName);
                                // work with the changes in itemChanges, if they are there
                                String newValue = null;
                                if (itemChanges.containsKey(attributeName)) {
                                    newValue = (String)itemChanges.get(attributeName);
                                }
                                else {
                                    newValue = (String)changeDetailNew.get(attributeName);
                                }
                                // add the language extension to the attribute name
                                if (attributeForSystemName.containsKey(attributeName))
                                {
                                    attributeName = attributeForSystemName.get(attributeName)+"_"+extensionForSystemName.get(attributeName);
                                }                                                                
                                if (reference.equals(CHANGE_DETAIL_PLAIN)) {
                                    if (rv.length() > 0) {
                                        rv.append(";  ");
                                    }
                                    rv.append(attributeName+": old="+oldValue+", new="+newValue);
                                }
                                else if (reference.equals(CHANGE_DETAIL_HTML)) {
                                    // Name and values are HTML-escaped; a null value renders as
                                    // the text null.
                                    rv.append("<TR><TD>"+escapeHtml(attributeName)+"</TD><TD>"+escapeHtml(oldValue)+"</TD><TD>"+escapeHtml(newValue)+"</TD></TR>\n");
                                }
                                else if (reference.equals(CHANGE_DETAIL_CSV)) {
                                    rv.append(attributeName+","+oldValue+","+newValue+"\n");
                                }
                            }
                            referenceValue = rv.toString();
                        }
                        else if (reference.endsWith(CHANGE_OLD_VALUE))
                        {
                            // Strips the suffix and maps Name_ext text such as Description_fr to
                            // its system name before reading changeDetailOld; an unknown name
                            // gives null, so nothing is appended.
                            String attributeName = reference.substring(0, reference.length() - CHANGE_OLD_VALUE.length());

                            if (systemNameForAttributeWithExtension.containsKey(attributeName))
                            {
                                attributeName = systemNameForAttributeWithExtension.get(attributeName);
                            }
                            referenceValue = (String)changeDetailOld.get(attributeName);
                            if (referenceValue == null) {
                                reference = "";
                            }
                        }
                        else if (reference.endsWith(CHANGE_NEW_VALUE)) {
                            String attributeName = reference.substring(0, reference.length() - CHANGE_NEW_VALUE.length());
                            if (systemNameForAttributeWithExtension.containsKey(attributeName))
                            {
                                attributeName = systemNameForAttributeWithExtension.get(attributeName);
                            }
                            // New values prefer a pending change over changeDetailNew, the same
                            // choice the detail tokens make.
                            if (itemChanges.containsKey(attributeName)) {
                                referenceValue = (String)itemChanges.get(attributeName);
                            }
                            else {
                                referenceValue = (String)changeDetailNew.get(attributeName);
                            }
                            if (referenceValue == null) {
                                reference = "";
                            }
                        }
                        else if (reference.startsWith(CHANGE_LIST) || reference.startsWith(CHANGE_LIST_RESTRICTED))
                        {
                            // Example: ||CHANGE_LIST_COMMA|| with target ChangedFields holding
                            // "Price,Size", where Weight is logged and in the diff map, gives
                            // "Price,Size,Weight": current entries and logged changed attributes
                            // are merged in a TreeSet, so the result is sorted, without duplicates
                            // and without blank entries.
                            String changeType = CHANGE_LIST;
                            boolean restrictedList = false;
                            if (reference.startsWith(CHANGE_LIST_RESTRICTED))
                            {
                                changeType = CHANGE_LIST_RESTRICTED;
                                restrictedList = true;
                            }
                            int formatIndex = changeType.length();
                            String delimiter = null;
                            // The delimiter name starts one character after the token, past its
                            // separator, so it begins at index 12 for CHANGE_LIST and 23 for
                            // CHANGE_LIST_RESTRICTED; a bare ||CHANGE_LIST|| has none and resolves
                            // to "Delimiter not specified".
                            if (formatIndex+1 < reference.length()) {
                                delimiter = reference.substring( formatIndex+1);
                            }
                            if ((delimiter != null) && delimiter.equalsIgnoreCase(DELIMITER_COMMA))
                            {
                                delimiter = ",";
                            }
                            else if ((delimiter != null) && delimiter.equals(DELIMITER_PIPE))
                            {
                                delimiter = "|";
                            }
                            if (delimiter != null)
                            {
                                TreeSet changeSet = new TreeSet();
                                // Without a target attribute, as in email or work-item text, there
                                // is nothing to merge into and the value is "Target Not Defined".
                                if (targetName != null)
                                {
                                    String currentChangeList = null;
                                    try
                                    {
                                        if (itemChanges.containsKey(targetName)) {
                                            currentChangeList = (String)itemChanges.get(targetName);
                                        }
                                        else {
                                            // With no pending change for the target, its stored
                                            // value is the list to merge into.
                                            currentChangeList = itemData.getDataByFormatAttrName(targetName);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        appLogger.severe("ChangeNotificationTrigger.resolveReferences: Failed to retrieve value for target attribute: "+targetName+": "+e.getMessage());
                                        referenceValue = "Failed to resolve attribute name '"+targetName+"'";
                                    }
                                    // A null or unreadable current value counts as an empty list.
                                    if (currentChangeList == null)
                                    {
                                        currentChangeList = "";
                                    }
                                    // The leading backslash makes a "|" or "," delimiter split
                                    // literally instead of acting as a regex operator.
                                    String [] changeAttributeList = (currentChangeList).split("\\"+delimiter);
                                    if (changeAttributeList != null)
                                    {
                                        for (int i=0; i<changeAttributeList.length; i++)
                                        {
                                            if ((changeAttributeList[i] != null) && (changeAttributeList[i].length() > 0))
                                            {
                                                changeSet.add(changeAttributeList[i]);
                                            }
                                        }
                                    }
                                    Iterator<String> diffKeys = diffMap.keySet().iterator();
                                    while (diffKeys.hasNext())
                                    {
                                        String changedAttribute = diffKeys.next();
                                        String attributeName = changedAttribute;
                                        String systemName = changedAttribute;
                                        String languageExt = null;
                                        // Language variants enter the list as Attribute_ext, e.g.
                                        // F_42_fr as Description_fr, while the log-set check still
                                        // uses the system name.
                                        if (attributeForSystemName.containsKey(changedAttribute))
                                        {
                                            attributeName = attributeForSystemName.get(changedAttribute);
                                            languageExt = extensionForSystemName.get(changedAttribute);
                                            changedAttribute = attributeName+"_"+languageExt;
                                        }
                                        // the log list is checked by system name
                                        if (logAttributesSet.contains(systemName)) {
                                            // The restricted list uses each attribute's restricted
                                            // name, which falls back to the plain name when blank,
                                            // plus _ext for language variants; a plain attribute
                                            // missing from that map is left out.
                                            if (restrictedList)
                                            {
                                                String restrictedAttribute = (String)fmtAttrNameToRestrictedNameMap.get(attributeName);
                                                if (languageExt != null)
                                                {
                                                    restrictedAttribute += "_"+languageExt;
                                                }
                                                if (restrictedAttribute == null)
                                                {
                                                    continue;
                                                }
                                                changeSet.add(restrictedAttribute);
                                            }
                                            else
                                            {
                                                changeSet.add(changedAttribute);
                                            }
                                        }
                                    }
                                    StringBuffer changeListBuf = new StringBuffer();
                                    Iterator<String> changeAttr = changeSet.iterator();
                                    boolean addDelimiter = false;
                                    while (changeAttr.hasNext())
                                    {
                                        String changeAttributeName = changeAttr.next();
                                        // Delimiters go only between entries, e.g. A, B and C give
                                        // A,B,C with no trailing delimiter.
                                        if (addDelimiter) {
                                            changeListBuf.append(delimiter);
                                        }
                                        changeListBuf.append(changeAttributeName);
                                        addDelimiter = true;
                                    }
                                    referenceValue = changeListBuf.toString();
                                }
                                else
                                {
                                    referenceValue = "Target Not Defined";
                                }
                            }
                            else
                            {
                                referenceValue = "Delimiter not specified";
                            }
                        }
                        //resolve error list
                        else if (reference.startsWith(ERROR_LIST))
                        {
                            // ERROR_LIST reads its delimiter the same way as CHANGE_LIST, e.g.
                            // ||ERROR_LIST_PIPE||, and joins the validation-error keys in sorted
                            // order; without a delimiter the value is "Delimiter not specified".
                            int formatIndex = ERROR_LIST.length();
                            String delimiter = null;
                            if (formatIndex+1 < reference.length()) {
                                delimiter = reference.substring( formatIndex+1);
                            }
                            if ((delimiter != null) && delimiter.equalsIgnoreCase(DELIMITER_COMMA))
                            {
                                delimiter = ",";
                            }
                            else if ((delimiter != null) && delimiter.equals(DELIMITER_PIPE))
                            {
                                delimiter = "|";
                            }
                            if (delimiter != null)
                            {
                                StringBuffer errorListBuf = new StringBuffer();
                                Iterator attr = validationErrors.keySet().iterator();
                                while (attr.hasNext())
                                {
                                    if (errorListBuf.length() > 0) {
                                        errorListBuf.append(delimiter);
                                    }
                                    errorListBuf.append(attr.next());
                                }
                                referenceValue = errorListBuf.toString();
                            }
                            else
                            {
                                referenceValue = "Delimiter not specified";
                            }
                        }
                        else {
                            //value comes from the changes made so far, otherwise from the item data
                            try {
                                // Lookup order for any other name: pending change, then
                                // change-detail value including external attributes, then Name_ext
                                // text mapped to a system name and read as a language variant,
                                // else the item's stored value; a failed item read is only traced
                                // in debug mode and adds nothing.
                                if (itemChanges.containsKey(reference)) {
                                    referenceValue = (String)itemChanges.get(reference);
                                }
                                else if (changeDetailNew.containsKey(reference)) {
                                    referenceValue = (String)changeDetailNew.get(reference);
                                }
                                else {
                                    try {
                                        if (systemNameForAttributeWithExtension.containsKey(reference)) 
                                        {
                                            reference = systemNameForAttributeWithExtension.get(reference);
                                        }
                                        //multi-language attributes are read with their language extension
                                        if (attributeForSystemName.containsKey(reference)) {
                                            // Language variants are read by base attribute and
                                            // extension rather than by system name.
                                            referenceValue = itemData.getDataByFormatAttrName(attributeForSystemName.get(reference), extensionForSystemName.get(reference));
                                        }
                                        else{
                                            referenceValue = itemData.getDataByFormatAttrName(reference);
                                        }
                                    }
                                    catch (Exception e) {
                                        if (debugEnabled) {
                                            appLogger.severe("ChangeNotificationTrigger.resolveReferences: failed to retrieve reference attribute="+reference+": "+e.getMessage());
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                                appLogger.severe("ChangeNotificationTrigger.resolveReferences: Failed to retrieve value for reference attribute: "+reference+": "+e.getMessage());
                                // Only a failure outside the item read reaches here, and its
                                // message text becomes the value.
                                referenceValue = "Failed to resolve '"+reference+"'";
                            }
                        }
                            
                        if (debugEnabled) {
                            appLogger.severe("ChangeNotificationTrigger.resolveReferences: referenceValue="+referenceValue);
                        }
                        
                        if (referenceValue != null) {
                            // Only the external attribute SQL passes true, so only that text has
                            // quotes doubled in substituted values.
                            if (escapeQuotes)
                                resolvedBuffer.append(referenceValue.replaceAll("'", "''"));
                            else
                                resolvedBuffer.append(referenceValue);
                        }
                    }
                }
                else {
                    // A delimiter not followed by a letter or digit is copied as it is and
                    // scanning resumes right after it, so "a || b" stays "a || b".
                    resolvedBuffer.append(originalValue.substring(startIndex, startIndex + REFERENCE_DELIMITER.length()));
                    endIndex  = startIndex;
                }
                // Scanning restarts after the closing delimiter; reaching the end or a missing
                // closing delimiter ends the loop.
                lastIndex = endIndex + REFERENCE_DELIMITER.length();
                if ((lastIndex >= originalValue.length()) || (endIndex < 0)) {
                    convertReferences = false;
                }
            }
            else {
                // No delimiter left: the remaining text is copied and the scan stops.
                resolvedBuffer.append(originalValue.substring(lastIndex));
                convertReferences = false;
            }
        }
        return resolvedBuffer.toString();
    }

    /** Formats a timestamp with the shared datetime format. */
    private static String formatDatetime(Date date) {
        // Every caller shares one formatter, and SimpleDateFormat keeps mutable state while
        // formatting, so calls are serialized on it.
        synchronized (datetimeFormat) {
            return datetimeFormat.format(date);
        }
    }

    /** Escapes single quotes for use inside a SQL string literal. */
    private static String escapeSql(String value) {
        // O'Neil becomes O''Neil; a null value stays null and then concatenates into the SQL as
        // the text null.
        return (value == null) ? null : value.replace("'", "''");
    }

    /** Encodes a text value for use inside HTML content. */
    private static String escapeHtml(String value) {
        // String.valueOf turns null into the text null before escaping; each of & < > " ' becomes
        // its entity, e.g. a<b becomes a&lt;b.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the repository's attribute names in SEQUENCE_NUM order, cached per repository name
     * in the static map until checkCacheCleaned replaces it; being static synchronized it shares
     * the class lock with checkCacheCleaned and getMultiLanguageAttributesForRepository, and it
     * replaces the SQL text of the dbQuery it is given.
     */
    public static synchronized String[] attributesForRepository(String repositoryName, DBQuery dbQuery) {
        String[] attributes = (String [])allAttributes.get(repositoryName);
        if (attributes == null)
        {
            StringBuffer sql = new StringBuffer();
            sql.append("select fa.name from B_FORMAT_ATTR fa ");
            sql.append("join B_PROFILE p on fa.PROFILE_ID = p.PROFILE_ID ");
            sql.append("join B_MASTER_REPOSITORY mr on p.PROFILE_ID = mr.PROFILE_ID ");
            sql.append("where mr.NAME = '"+escapeSql(repositoryName)+"' ");
            sql.append("order by fa.SEQUENCE_NUM");
            dbQuery.setSql(sql.toString());
            if (debugEnabled) {
                appLogger.severe("ChangeNotificationTrigger.attributesForRepository: attributes for repository: "+repositoryName+" sql="+dbQuery.getSql());
            }
            try
            {
                DBResultSet results = dbQuery.executeQuery();
                if (results != null)
                {
                    // The array is sized from the row count first and then filled as rows are
                    // read. A null result set caches null, which reads back as missing, so the
                    // query runs again next time; a query exception caches nothing.
                    attributes = new String [results.getRowCount()];
                    int attr = 0;
                    while (results.next())
                    {
                        attributes[attr++] = results.getString(0);
                    }
                }
                allAttributes.put(repositoryName, attributes);
             }
             catch (Exception e)
             {
                appLogger.severe("ChangeNotificationTrigger.attributesForRepository: Unexpected error: "+e.getMessage());
                appLogger.severe(e);
             }
        }
        return attributes;
    }

    /**
     * At most once per 5 seconds (5 * 1000 ms since lastCacheCleanElapsed) reads the server's
     * WebServerDataCacheCleanTimestamp property as whole seconds since timestamp1970, and replaces
     * the attribute cache with an empty map when that value differs from the last one; the first
     * form uses datediff, the second PostgreSQL to_timestamp and EXTRACT(EPOCH).
     */
    protected static synchronized void checkCacheCleaned(DBQuery dbQuery) {
        if (System.currentTimeMillis() - lastCacheCleanElapsed > 5 * 1000) {
            dbQuery.setSql("select datediff(s, '"+timestamp1970+"', p.PROPERTY_VALUE) from B_SERVER_PROPERTY p " +
                           "where p.PROPERTY_KEY = 'WebServerDataCacheCleanTimestamp'",
                           "select cast(cast(EXTRACT(EPOCH FROM (to_timestamp(p.PROPERTY_VALUE, \'" + epimPsqlDateFormat + " " +
                           epimPsqlTimeFormat + "\')" +
                           " - to_timestamp(\'" + timestamp1970 + "\', '" +
                           epimPsqlDateFormat + " " + epimPsqlTimeFormat + "\')" + ")) as bigint) as VARCHAR)" +
                           " as CleanedTimestamp from B_SERVER_PROPERTY p " +
                           "where p.PROPERTY_KEY = 'WebServerDataCacheCleanTimestamp'"
                        );

            String lastCacheCleanStr = null;
            try {
                DBResultSet results = dbQuery.executeQuery();
                // Only the first column of the first row is used; no row leaves the string null,
                // which then fails to parse.
                if ((results != null) && results.next()) {
                    lastCacheCleanStr = results.getString(0);
                }
             }
             catch (Exception e) {
               appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Unexpected error on SQL="+dbQuery.getSql()+": "+e.getMessage());
               appLogger.severe(e);
             }

            // An unreadable or unparsable value becomes -1, which still counts as a change when
            // the previous value differs, so the cache is flushed once and then kept until the
            // value changes again.
            long newLastCacheClean = -1;
            try {
                newLastCacheClean = Long.parseLong(lastCacheCleanStr);
            }
            catch(Exception exception) {
                appLogger.severe("ChangeNotificationTrigger.processChangeNotifications: Unable to parse the B_SERVER_PROPERTY: 'WebServerDataCacheCleanTimestamp' value="+lastCacheCleanStr+" from SQL="+dbQuery.getSql());
             }
            // Check the cache has been cleared
            if (lastCacheClean !=  newLastCacheClean) {
                // Flush the cache value
                allAttributes = new HashMap();
                // Remembering the new value means later checks flush only on a further change.
                lastCacheClean = newLastCacheClean;
            }
            // Stamped whether or not the query worked, so a failing query is retried no more than
            // once every 5 seconds.
            lastCacheCleanElapsed = System.currentTimeMillis();
        }
    }

    // Looks up a cached code set property value
    public static String codeSetPropertValue(String repositoryName, DBQuery dbQuery, String attributeName, String value, String propertyName)
    {
        // Returns the value cached under the attribute name and value joined with "|", e.g.
        // Color|Red; a missing key gives null.
        return (String)codeSetProperties.get(attributeName+"|"+value);
    }
    
    /**
     * Maps each format attribute name to its restricted name, falling back to the name itself when
     * the restricted name is null or blank; an item without format attributes gives an empty map.
     */
    private static HashMap<String,String> getAttrNameToRestrictedNameMap(CustomRepositoryItem itemData) {
        HashMap<String,String> fmtAttrNameToRestrictedNameMap = new HashMap<String,String>();
        HashMap<Long,BformatAttr> fmtAttrMap = itemData.getFormatAttrHash();
        if ((fmtAttrMap != null) && (fmtAttrMap.size() > 0)) {
            BformatAttr fmtAttr = null;
            String restrictedName = null;
            Iterator<BformatAttr> fmtAttrIter = fmtAttrMap.values().iterator();
            while (fmtAttrIter.hasNext()) {
                fmtAttr = fmtAttrIter.next();
                restrictedName = fmtAttr.getRestrictedName();
                if ((restrictedName == null) || (restrictedName.trim().length() == 0)) {
                    restrictedName = fmtAttr.getName();
                }
                fmtAttrNameToRestrictedNameMap.put(fmtAttr.getName(), restrictedName);
            }
        }
        return fmtAttrNameToRestrictedNameMap;
    }    
    


    /**
     * Sends each gathered message through MQMessage.sendMessage with its queue name, message id,
     * repository id and item id; a false return is logged and the next message is still sent, and
     * a null list sends nothing.
     */
    public static void processQueueMessages(ArrayList<HashMap> mqList)
    {
        if (mqList != null)
        {
            for (int m=0; m<mqList.size(); m++)
            {            
                HashMap<String,String> message = mqList.get(m);
                String queueName = message.get("MQ_Stream_Name");
                String repositoryId = message.get("RepositoryId");
                String internalRecordId = message.get("InternalRecordId");
                String messageId = message.get("MQ_Message_ID");
                if (!MQMessage.sendMessage(queueName, messageId, repositoryId, internalRecordId, null, logger)) {
                    appLogger.severe("Failed to send message "+messageId+" for item="+internalRecordId+" in repository="+repositoryId+" on queue="+queueName);
                }
            }
        }
    }

    /**
     * Loads, for every attribute of the repository and every active non-default language, the
     * system name F_<id>_<ext> and fills the five caller-supplied collections; it runs only when
     * languageExtensions is empty, and processChangeNotifications passes new empty collections, so
     * it queries on every call. Being static synchronized, concurrent triggers wait for each other
     * here and in the other synchronized helpers.
     */
    public static synchronized void getMultiLanguageAttributesForRepository(DBQuery dbQuery, String repositoryName, ArrayList<String> multiLanguageSystemNames, HashMap<String,String> extensionForSystemName, HashMap<String,String> attributeForSystemName, HashSet<String> languageExtensions, HashMap<String,String> systemNameForAttributeWithExtension)
    {
        // only executed when no language extensions are loaded yet
        if (languageExtensions.size() == 0)
        {
            // The first form builds the system name with + and the second with ||; both order rows
            // by attribute sequence, then language sequence, which fixes the order of
            // multiLanguageSystemNames. Example: Description with id 42 and languages fr and de
            // yields F_42_fr and F_42_de.
            dbQuery.setSql("select fa.name, lang.EXTENSION, 'F_' + cast(fa.FORMAT_ATTR_ID as varchar) + '_' + lang.EXTENSION as SystemName " +
                           "from B_FORMAT_ATTR fa " +
                           "join B_PROFILE p on fa.PROFILE_ID = p.PROFILE_ID " +
                           "join B_MASTER_REPOSITORY mr on p.PROFILE_ID = mr.PROFILE_ID " +
                           "cross join B_LANGUAGE lang " +
                           "where mr.NAME = '"+escapeSql(repositoryName)+"' " +
                           "and lang.ACTIVE_IND = 1 " +
                           "and lang.DEFAULT_IND <> 1 " +
                           "order by fa.SEQUENCE_NUM, lang.SEQUENCE_NUM ",
                           "select fa.name, lang.EXTENSION, 'F_' || cast(fa.FORMAT_ATTR_ID as varchar) || '_' || lang.EXTENSION as SystemName " +
                           "from B_FORMAT_ATTR fa " +
                           "join B_PROFILE p on fa.PROFILE_ID = p.PROFILE_ID " +
                           "join B_MASTER_REPOSITORY mr on p.PROFILE_ID = mr.PROFILE_ID " +
                           "cross join B_LANGUAGE lang " +
                           "where mr.NAME = '"+escapeSql(repositoryName)+"' " +
                           "and lang.ACTIVE_IND = 1 " +
                           "and lang.DEFAULT_IND <> 1 " +
                           "order by fa.SEQUENCE_NUM, lang.SEQUENCE_NUM ");
            if (debugEnabled) {
                appLogger.severe("ChangeNotificationTrigger.getMultiLanguageAttributesForRepository: sql="+dbQuery.getSql());
            }
            try
            {
                DBResultSet results = dbQuery.executeQuery();
                // A null result set leaves all five collections empty.
                if (results != null)
                {
                    while (results.next())
                    {
                        String attributeName = results.getString(0);
                        String languageExtension = results.getString(1);
                        String systemName = results.getString(2);
                        multiLanguageSystemNames.add(systemName);
                        extensionForSystemName.put(systemName, languageExtension);
                        attributeForSystemName.put(systemName, attributeName);
                        languageExtensions.add(languageExtension);
                        // The reverse key joins attribute name and extension with an underscore,
                        // e.g. Description_fr maps to F_42_fr, which lets templates refer to
                        // variants by the readable form.
                        systemNameForAttributeWithExtension.put(attributeName+"_"+languageExtension,systemName);
                    }
                }
            }
            catch (Exception e)
            {
               appLogger.severe("ChangeNotificationTrigger.getLanguageExtensions: Unexpected error: "+e.getMessage());
               appLogger.severe(e);
            }
        }
    }

    /**
     * Maps each format attribute name to its id as a decimal string, used to build F_<id>_<ext>
     * names; when two attributes share a name, the one the map iteration reaches last wins, and an
     * item without format attributes gives an empty map.
     */
    private static HashMap<String,String> getAttrNameToIdMap(CustomRepositoryItem itemData)
    {
        HashMap<String,String> fmtAttrNameToIdMap = new HashMap<String,String>();
        HashMap<Long,BformatAttr> fmtAttrMap = itemData.getFormatAttrHash();
        if ((fmtAttrMap != null) && (fmtAttrMap.size() > 0)) {
            BformatAttr fmtAttr = null;
            String id = null;
            Iterator<BformatAttr> fmtAttrIter = fmtAttrMap.values().iterator();
            while (fmtAttrIter.hasNext()) {
                fmtAttr = fmtAttrIter.next();
                id = ""+fmtAttr.getFormatAttrId();
                fmtAttrNameToIdMap.put(fmtAttr.getName(), id);
            }
        }
        return fmtAttrNameToIdMap;
    }    

    
}
