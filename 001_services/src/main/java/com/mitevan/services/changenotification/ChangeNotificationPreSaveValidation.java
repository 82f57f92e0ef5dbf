/*
 * Runs before a repository item is saved and hands change-notification processing the user's
 * edits, returning the attribute values that processing wants written back. validate drives the
 * flow: it attaches an admin session, finds the master repository, builds a diff map from the
 * item's pre-save diff list through getCurDiffMap, calls
 * ChangeNotificationTrigger.processChangeNotifications, and converts the returned name/value pairs
 * into CustomFormatAttrValue entries keyed by system id. getCurDiffMap relies on getAttrMaps to
 * translate diff system names ("F_" plus format attribute id) into format attribute names. The
 * loggers and the debug flag are static and shared by every instance.
 */
package com.mitevan.services.changenotification;

import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.validation.BaseCustomPreSaveValidationAction;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.logging.ServicesEpimLogger;
import com.mitevan.services.util.BsessionEpimHelper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;

public class ChangeNotificationPreSaveValidation extends
    BaseCustomPreSaveValidationAction {
    /**
     * Reassigned on every validate call to a helper built from that call's admin session, JDBC
     * connection and Hibernate session, then passed on to the trigger.
     */
    protected BsessionEpimHelper bsessionEpimHelper = null;
    protected static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
    protected static final HashMap languageExtensions = new HashMap();
    protected static final ServicesEpimLogger logger = new ServicesEpimLogger(appLogger);
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /**
     * Read once when the class loads; only a case-insensitive "true" turns on the severe-level
     * tracing below, and any other value or a missing key leaves it off.
     */
    protected static final boolean debugEnabled = servicesProperties.getConfig("debug.ChangeNotificationEnabled",
        "false").equalsIgnoreCase("true") ? true : false;
 
    /**
     * getPropertyKeyList
     *
     * @return Collection
     * @throws Exception
     */
    public Collection<String> getPropertyKeyList() throws Exception {
        // No configurable property keys are declared, so an empty list is returned.
        ArrayList<String> propertyList = new ArrayList<String>();
        return propertyList;
    }

    /**
     * Get the list of properties with their types.
     *
     * @return
     * @throws Exception
     */
    public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception {
        // Likewise empty, so no typed properties are offered for configuration.
        OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>();
        return propertyList;
    }

    /**
     * validate
     *
     * @param attrName String
     * @param attrValue String
     * @param currentItem ItemObject
     * @param propertyHash HashMap
     * @param errMsg StringBuffer
     * @param hibernateSession Session
     * @param conn Connection
     * @return HashMap
     * @throws Exception
     */
    public HashMap<String, CustomFormatAttrValue> validate(String attrName,
        String attrValue,
        ItemObject currentItem,
        HashMap<String, String> propertyHash, StringBuffer errMsg,
        Session hibernateSession,
        java.sql.Connection conn) throws Exception {
        HashMap itemChanges = new HashMap();
        HashMap<String,CustomFormatAttrValue> preSaveChanges = new HashMap<String,CustomFormatAttrValue>();
        HashMap<String,String> systemNameToFmtAttrNameMap = new HashMap<String,String>();
        CustomRepositoryItem cri = null;
        CustomRepositoryItem itemData = (CustomRepositoryItem) currentItem;
        cri = itemData;
        // The item is bound to the admin session, not the caller's, so the repository lookups
        // below run under that session.
        Bsession bSession = EpimCustomHelper.getAdminBsession();
        cri.setCurSession(bSession);
        this.bsessionEpimHelper = BsessionEpimHelper.getInstance(bSession, conn, hibernateSession);
        MasterRepositoryObject mro = cri.getMasterDetailObject();
        // Falls back to loading the master detail by repository id when the item has none
        // attached.
        if (mro == null) {
            mro = RepositoryFacade.getInstance().getMasterDetail(cri.
                getRepositoryId(), cri.getCurSession());
        }

        // Get valid format attributes
        HashMap<String, String> attrNameToSysIdMap = DataCacheManager.
            getAttrNameToSysIdMap(mro.getMasterRepository().
                                  getMasterRepositoryId());
        // Tracing is written at severe level, so it appears whatever the logger's threshold is,
        // but only when the debug flag is on.
        if (debugEnabled) {
            appLogger.severe("ChangeNotificationPreSaveValidation.doWork:  attrNameToSysIdMap=" + attrNameToSysIdMap);
        }
        // Repository name for the message
        BmasterRepository masterRepository = mro.getMasterRepository();
        // "unknown" is used in the notification when the master repository is absent.
        String repositoryName = "unknown";
        if (masterRepository != null) {
            repositoryName = masterRepository.getName();
        }
        // ID of the repository item
        Long id = cri.getItemId();
        // A null item id is passed to the trigger as 0.
        long itemId = 0;
        if (id != null) {
            itemId = id;
        }

        // Get user's changes to the format attributes in the form of a HashMap (key = attribute name value = RepositoryItemDiff)
        List<RepositoryItemDiff> diffList = cri.getPreSaveDiffList();
        // As a side effect this call fills systemNameToFmtAttrNameMap, which is otherwise empty
        // here.
        HashMap diffMap = this.getCurDiffMap(diffList, cri,
                                             attrNameToSysIdMap,
                                             systemNameToFmtAttrNameMap);

        // Initialize the status code - change
        int action = 1;
        // The trigger receives 1 when the diff map has at least one entry and 0 when the user
        // changed nothing.
        if (diffMap.size() == 0) {
            // No change, the diff map is empty
            action = 0;
        }

        // Any exception from the trigger or the conversion loop is logged and swallowed, so the
        // save goes ahead with whatever entries were added before the failure, possibly none.
        try {
            HashMap<String,String> changes = new HashMap<String,String>();
            ArrayList mqList = new ArrayList();
            itemChanges = ChangeNotificationTrigger.processChangeNotifications(repositoryName,
                    itemId, cri, action, bsessionEpimHelper, diffMap, changes,
                    mqList);
            if (debugEnabled) {
                appLogger.severe("ChangeNotificationPreSaveValidation.doWork:  itemChanges=" + itemChanges);
            }
            if (itemChanges.size() > 0) {
                Iterator<String> chgAttr = itemChanges.keySet().iterator();
                while(chgAttr.hasNext()) {
                    String attributeName = chgAttr.next();
                    String value = (String) itemChanges.get(attributeName);
                    // The trigger's keys are format attribute names; a name found in
                    // attrNameToSysIdMap is replaced by its system id, otherwise it is used
                    // unchanged.
                    if (attrNameToSysIdMap.containsKey(attributeName)) {
                        attributeName = attrNameToSysIdMap.get(attributeName);
                    }
                    // If two returned names map to the same key, the later one overwrites the
                    // earlier.
                    preSaveChanges.put(attributeName,
                                        new CustomFormatAttrValue(attributeName, value));
                }
            }
        } catch (Exception ex) {
            appLogger.severe(ex);
        }
        if (debugEnabled) {
            appLogger.severe("ChangeNotificationPreSaveValidation.doWork:  preSaveChanges=" + preSaveChanges);
        }
        return preSaveChanges;
    }

    /**
     * load the user's changes from the diff list into a HashMap keyed by format attribute name;
     * multi-language attributes are keyed by their system id with the language extension.
     *
     * @param diffList List
     * @param cri CustomRepositoryItem
     * @param fmtAttrNameToIdMap HashMap
     * @param systemNameToFmtAttrNameMap HashMap
     * @return HashMap
     */
    public static HashMap getCurDiffMap(List diffList,
                                        CustomRepositoryItem cri,
                                        HashMap<String,String> fmtAttrNameToIdMap,
                                        HashMap<String,String> systemNameToFmtAttrNameMap) {
        if (debugEnabled) {
            appLogger.severe("ChangeNotificationPreSaveValidation.getCurDiffMap:  diffList=" + diffList);
        }
        // Must run first: the lookups in the loop depend on the map it fills.
        getAttrMaps(cri, systemNameToFmtAttrNameMap);

        HashMap diffMap = new HashMap();
        // A null or empty diff list yields an empty map, which makes validate send action 0.
        if (diffList != null && diffList.size() > 0) {
            String systemName = "";
            String fmtAttrName = "";
            RepositoryItemDiff repoItemDiff = null;
            for (int i = 0; i < diffList.size(); i++) {
                repoItemDiff = (RepositoryItemDiff) diffList.get(i);
                if (debugEnabled) {
                    appLogger.severe("ChangeNotificationPreSaveValidation.getCurDiffMap: getName(): " + repoItemDiff.getName() +
                                     "  repoItemDiff.getLanguageExt():" + repoItemDiff.getLanguageExt());
                }
                systemName = repoItemDiff.getName();
                // Gives null when the system name is not one of the item's format attributes, and
                // the diff is then stored under a null key.
                fmtAttrName = systemNameToFmtAttrNameMap.get(systemName);
                // If null then not a format attribute
                String langExt = repoItemDiff.getLanguageExt();
                // For a language-specific diff, the key becomes system id plus extension; e.g. an
                // attribute whose id maps to "12" with extension "en" is keyed "F_12_en".
                if (langExt != null && langExt.length() > 0) {
                    // Multi-language attribute - add language extension
                    String attrId = fmtAttrNameToIdMap.get(fmtAttrName);
                    // If the name has no id, the diff stays under the plain format attribute name
                    // and an error is logged.
                    if (attrId != null) {
                        fmtAttrName = "F_"  + attrId + "_" + langExt;
                    } else {
                        // Log multi-language attribute not found
                        appLogger.severe("ChangeNotificationPreSaveValidation.getCurDiffMap: multi-language attribute : " + fmtAttrName + " not found.");
                    }
                }
                // A later diff with the same key replaces an earlier one, so one entry survives
                // per attribute and language.
                diffMap.put(fmtAttrName, repoItemDiff);
                if (debugEnabled) {
                    appLogger.severe("ChangeNotificationPreSaveValidation.getCurDiffMap:  fmtAttrName=" + fmtAttrName + " languageName=" +
                        repoItemDiff.getLanguageName() + " oldValue=" + repoItemDiff.getOldValue() + " newValue=" + repoItemDiff.getNewValue());
                }
            } // For diffList
            // Both return points hand back the same map instance.
            return diffMap;
        }
        return diffMap;
    }

    /**
     * generate a Map of system names to attribute names using the itemData parameter
     *
     * @param cri CustomRepositoryItem
     * @param systemNameToAttrNameMap HashMap
     */
    private static void getAttrMaps(CustomRepositoryItem cri,
                            HashMap<String, String> systemNameToAttrNameMap) {
        // Only the values are used; the Long keys are ignored.
        HashMap<Long, BformatAttr> fmtAttrMap = cri.getFormatAttrHash();
        if (fmtAttrMap != null && fmtAttrMap.size() > 0) {
            BformatAttr fmtAttr = null;
            Iterator<BformatAttr> fmtAttrIter = fmtAttrMap.values().iterator();
            while (fmtAttrIter.hasNext()) {
                fmtAttr = fmtAttrIter.next();
                // System names are built as "F_" plus the numeric id, so id 12 gives the key
                // "F_12" mapped to that attribute's name.
                String id = "" + fmtAttr.getFormatAttrId();
                systemNameToAttrNameMap.put("F_" + id, fmtAttr.getName());
            }
        }
        if (debugEnabled) {
            appLogger.severe("systemNameToAttrNameMap=" + systemNameToAttrNameMap);
        }
    }
}
