package com.mitevan.services.util;

import bsh.NameSpace;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class ExportData {

    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    protected static final String timestamp1970 = servicesProperties.getConfig("epim.timestamp1900", "01/01/1970 00:00:00");
    protected static final SimpleDateFormat timestampFormat3 = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
    protected static final SimpleDateFormat timestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
    protected static final SimpleDateFormat timestampFormat2 = new SimpleDateFormat(servicesProperties.getConfig("epim.timestamp2Format", "MM-dd-yyyy HH:mm:ss"));
    protected static final SimpleDateFormat fileTimestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.fileTimestampFormat", "yyyy-MM-dd_HH-mm-ss"));

    protected static final String directoryName = servicesProperties.getConfig("export.directoryName");
    private static final String logDirectoryName = servicesProperties.getConfig("export.logDirectoryName");
    private static final String publicationDirectoryName = servicesProperties.getConfig("export.publicationDirectoryName");
    private static final String publicationLogDirectoryName = servicesProperties.getConfig("export.publicationLogDirectoryName");
    private static final String epimExportDirectoryName = servicesProperties.getConfig("export.epimDirectoryName");
    private static final String validationLogDirectoryName = servicesProperties.getConfig("validation.logDirectoryName");

    private static final String locale = servicesProperties.getConfig("epim.locale", "en");
    private static final MessageHelper messageHelper = MessageHelper.getInstance();

    protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
    protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");

    protected static String dataMartDriver = servicesProperties.getConfig("dataMart.driver", "notFound");
    protected static String dataMartUrl = servicesProperties.getConfig("dataMart.url", "notFound");
    protected static String dataMartUserName = servicesProperties.getConfig("dataMart.userName", "notFound");
    protected static String dataMartUserPassword = servicesProperties.getConfig("dataMart.userPassword", "notFound");

    static final String epxDbDriver = servicesProperties.getConfig("epx.db.driver", "notFound");
    static final String epxDbUrl = servicesProperties.getConfig("epx.db.url", "notFound");
    static final String epxDbUserName = servicesProperties.getConfig("epx.db.userName", "notFound");
    static final String epxDbUserPassword = servicesProperties.getConfig("epx.db.userPassword", "notFound");

    private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
    private static DBQueryPool dataMartQueryPool = new DBQueryPool(dataMartDriver, dataMartUrl, dataMartUserName, dataMartUserPassword);
    private static DBQueryPool epxDbQueryPool = new DBQueryPool(epxDbDriver, epxDbUrl, epxDbUserName, epxDbUserPassword);

    private static HashMap<String, String> imageContextSize = null;
    private String EMPTY_FILE_NAME = "***EMPTY FILE***";       

    private String repositoryName = null;
    private HashMap<String, String> properties = null;

    private DBQuery dbQuery = null;
    private EpimHelper epimHelper = null;

    private EmailUtil emailUtil = EmailUtil.getInstance();

    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

    private static boolean versionUpdated = false;
    private boolean isJobCompleted = false;    
    
    public static void main(String[] args) {
       
    }

    private synchronized EpimHelper getEpimHelper() {        
        if (epimHelper == null) {
            epimHelper = EpimHelper.getInstance();                
        }
        return epimHelper;
    }

    private synchronized void setServicesBuild() {
        if (!versionUpdated) {            
            String servicesBuild = null;
            //get the current Services version from the properties file in the Services jar file
            try {
                if (debugEnabled) {Debug.err.println("Retrieve ServicesBuild.properties...");}
                Properties p = new Properties();
                URL url = ClassLoader.getSystemResource("com/mitevan/services/ServicesBuild.properties");
                if (debugEnabled) {Debug.err.println("url=" + url);}
                if (url != null) {
                    p.load(url.openStream());
                }
                servicesBuild = (String) p.get("Services.build");
                if (debugEnabled) {Debug.err.println("Properties=" + p + "  servicesBuild=" + servicesBuild);}
            } catch (Exception e) {
                Debug.err.println("Failed to retrieve the ServicesBuild.properties from the Services.jar file: " + e.getMessage());
                e.printStackTrace();
            }
            if (servicesBuild != null) {
                //now check the version stored in the DB
                DBQuery dbQuery = dbQueryPool.getQuery();
                String currentBuild = null;
                try {
                    dbQuery.setSql("SELECT " + dbQuery.identifiers("Value") + " FROM " + dbQuery.identifiers("Configuration") + " WHERE " + dbQuery.identifiers("Key") + " = 'Services.build'");
                    DBResultSet results = dbQuery.executeQuery();
                    if (results != null && results.next()) {
                        currentBuild = results.getString(0);
                    }
                } catch (Exception e) {
                    Debug.err.println("Failed to retrieve services build with SQL: " + dbQuery.getSql() + ": " + e.getMessage());
                    dbQuery.close();
                }
                dbQueryPool.freeQuery(dbQuery);
                //now do the compare
                if (currentBuild != null && currentBuild.equals(servicesBuild)) {
                    //nothing to do
                    versionUpdated = true;
                } else {
                    //update the configuration table    
                    HashMap update = new HashMap();
                    update.put("Key", "Services.build");
                    update.put("Value", servicesBuild);

                    StringBuffer errors = new StringBuffer();
                    if (getEpimHelper().updateItemByKey("Configuration", "Key", "Services.build", update, false, true, errors)) {
                        if (debugEnabled) {Debug.err.println("Updated Configuration property ServicesBuild.properrties=" + servicesBuild);}
                        versionUpdated = true;
                    } else {
                        Debug.err.println("Failed to update the Configuration property ServicesBuild.properties with: " + servicesBuild + ": " + errors);
                    }
                }
            }
            
            //get the configuration value for the attachment max size from EPX's config table
            DBQuery epxDbQuery = epxDbQueryPool.getQuery();
            long attachmentMaxSize = 0;
            try {
                epxDbQuery.setSql("select coalesce(ATTACHMENT_MAX_SIZE, 0) from S_SERVER");
                DBResultSet results = epxDbQuery.executeQuery();
                if (results != null && results.next()) {
                    attachmentMaxSize = results.getInteger(0).longValue();
                }
            } catch (Exception e) {
                Debug.err.println("Failed to retrieve EPX attachment max size with with SQL: " + epxDbQuery.getSql() + ": " + e.getMessage());
                epxDbQuery.close();
            }
            if (attachmentMaxSize < 2000) {
                //set new configuration value
                try {
                    epxDbQuery.setSql("update S_SERVER set ATTACHMENT_MAX_SIZE = 92160000");
                    int numRows = epxDbQuery.executeUpdate();
                    if (numRows != 1)
                        Debug.err.println("Unexpectedly updated " + numRows + " with SQL: " + epxDbQuery.getSql());
                } catch (Exception e) {
                    Debug.err.println("Failed to update EPX attachment max size with with SQL: " + epxDbQuery.getSql() + ": " + e.getMessage());
                    epxDbQuery.close();
                }
            }            
            //free connection
            epxDbQueryPool.freeQuery(epxDbQuery);            
        }
    }

    public Hashtable<String, String> cleanupExpiredJobs(NameSpace nameSpace) {
        Hashtable<String, String> ht = new Hashtable<String, String>();
        //set properties
        properties = retrieveWorkItemProperties(nameSpace);
        String action = "none";
        dbQuery = dbQueryPool.getQuery();

        //first get the list of possible export jobs to be deleted
        String expireCompletedDaysStr = servicesProperties.getConfig("export.expireCompletedDays");
        long expireCompletedDays = 3;
        try {
            expireCompletedDays = Long.parseLong(expireCompletedDaysStr);
        } catch (Exception e) {
            Debug.err.println("Failed to parse export.expireCompletedDays=" + expireCompletedDaysStr);
        }
        String expireActiveDaysStr = servicesProperties.getConfig("export.expireActiveDays");
        long expireActiveDays = 2;
        try {
            expireActiveDays = Long.parseLong(expireActiveDaysStr);
        } catch (Exception e) {
            Debug.err.println("Failed to parse export.expireActiveDays=" + expireActiveDaysStr);
        }
        String expireCompletedDate = ExportData.timestampFormat.format(new Date(new Date().getTime() - (expireCompletedDays * 24 * 60 * 60 * 1000))); // expires entries older than specified number of days
        String expireActiveDate = ExportData.timestampFormat.format(new Date(new Date().getTime() - (expireActiveDays * 24 * 60 * 60 * 1000))); // expires entries older than specified number of days

        //Select Completed or Aborted Export Jobs older than the completed expiry, and other Export Jobs older than the active expiry
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Job") + ", " + dbQuery.identifiers("InternalRecordId"));
        sql.append(" FROM " + dbQuery.identifiers("Scheduled Export Jobs") + " i " + dbQuery.withNoLock());
        sql.append(" WHERE (((" + attributeName(dbQuery, "Scheduled Export Jobs", "Export Status") + " = '" + "Completed" + "'");
        sql.append(" OR " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Status") + " = '" + "Aborted" + "')");
        sql.append(" AND " + dbQuery.identifiers("Data_Last_Updated") + " < '" + expireCompletedDate + "')");
        sql.append(" OR (" + attributeName(dbQuery, "Scheduled Export Jobs", "Export Status") + " <> '" + "Completed" + "'");
        sql.append(" AND " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Status") + " <> '" + "Aborted" + "'");
        sql.append(" AND " + dbQuery.identifiers("Data_Last_Updated") + " < '" + expireActiveDate + "'))");
        if (debugEnabled) {Debug.err.println("Check expired jobs SQL=" + sql);}
        try {
            dbQuery.setSql(sql.toString(), true);
            DBResultSet results = dbQuery.executeQuery();
            if (results != null) {
                while (results.next()) {
                    String exportJob = results.getString(getEpimHelper().viewNameForAttribute("Scheduled Export Jobs", "Export Job"));
                    if (debugEnabled) {Debug.err.println("Deleting Export Job=" + exportJob);}
                    String id = results.getString("InternalRecordId");
                    long itemId = 0;
                    try {
                        itemId = Long.parseLong(id);
                    } catch (Exception e) {
                        Debug.err.println("Failed to parse id=" + id);
                    }
                    if (itemId > 0) {
                        StringBuffer errors = new StringBuffer();
                        if (!getEpimHelper().deleteItem("Scheduled Export Jobs", itemId, errors)) {
                           Debug.err.println("Failed to delete export job=" + exportJob + ": " + errors);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Debug.err.println("Failed to process deletion query: " + e.getMessage());
            dbQuery.close();
        }

        //now get the list of possible import jobs to be deleted
        expireCompletedDays = 3;
        expireCompletedDaysStr = servicesProperties.getConfig("import.expireCompletedDays");
        try {
            expireCompletedDays = Long.parseLong(expireCompletedDaysStr);
        } catch (Exception e) {
            Debug.err.println("Failed to parse import.expireCompletedDays=" + expireCompletedDaysStr);
        }
        expireActiveDays = 2;
        expireActiveDaysStr = servicesProperties.getConfig("import.expireActiveDays");
        try {
            expireActiveDays = Long.parseLong(expireActiveDaysStr);
        } catch (Exception e) {
            Debug.err.println("Failed to parse import.expireActiveDays=" + expireActiveDaysStr);
        }
        expireCompletedDate = ExportData.timestampFormat.format(new Date(new Date().getTime() - (expireCompletedDays * 24 * 60 * 60 * 1000))); // expires entries older than specified number of days
        expireActiveDate = ExportData.timestampFormat.format(new Date(new Date().getTime() - (expireActiveDays * 24 * 60 * 60 * 1000))); // expires entries older than specified number of days

        //Select Completed or Aborted import Jobs older than the completed expiry, and other import Jobs older than the active expiry
        sql = new StringBuffer();
        sql.append("SELECT " + attributeName(dbQuery, "Scheduled Import Jobs", "Import Job") + " , " + dbQuery.identifiers("InternalRecordId"));
        sql.append(" FROM " + dbQuery.identifiers("Scheduled Import Jobs") + dbQuery.withNoLock());
        sql.append(" WHERE (((" + attributeName(dbQuery, "Scheduled Import Jobs", "Import Status") + " = '" + "Completed" + "'");
        sql.append(" OR " + attributeName(dbQuery, "Scheduled Import Jobs", "Import Status") + " = '" + "Aborted" + "')");
        sql.append(" AND " + dbQuery.identifiers("Data_Last_Updated") + " < '" + expireCompletedDate + "')");
        sql.append(" OR (" + attributeName(dbQuery, "Scheduled Import Jobs", "Import Status") + " <> '" + "Completed" + "'");
        sql.append(" AND " + attributeName(dbQuery, "Scheduled Import Jobs", "Import Status") + " <> '" + "Aborted" + "'");
        sql.append(" AND " + dbQuery.identifiers("Data_Last_Updated") + " < '" + expireActiveDate + "'))");
        if (debugEnabled) {Debug.err.println("Check expired jobs SQL=" + sql);}
        DBResultSet results = null;
        try {
            dbQuery.setSql(sql.toString());
            results = dbQuery.executeQuery();
            if (results != null) {
                while (results.next()) {
                    String importJob = results.getString(getEpimHelper().viewNameForAttribute("Scheduled Import Jobs", "Import Job"));
                    if (debugEnabled) {Debug.err.println("Deleting Import Job=" + importJob);}
                    String id = results.getString("InternalRecordId");
                    long itemId = 0;
                    try {
                        itemId = Long.parseLong(id);
                    } catch (Exception e) {
                        Debug.err.println("Failed to parse id=" + id);
                    }
                    if (itemId > 0) {
                        StringBuffer errors = new StringBuffer();
                        if (!getEpimHelper().deleteItem("Scheduled Import Jobs", itemId, errors)) {
                            Debug.err.println("Failed to delete import job=" + importJob+ ": " + errors);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Debug.err.println("Failed to process deletion query: " + e.getMessage());
            dbQuery.close();
        }

        //now get the list of possible promotion jobs to be deleted
        long promoteCompletedDays = 3;
        String promoteCompletedDaysStr = servicesProperties.getConfig("promote.expireCompletedDays");
        try {
            promoteCompletedDays = Long.parseLong(promoteCompletedDaysStr);
        } catch (Exception e) {
            Debug.err.println("Failed to parse promote.expireCompletedDays=" + promoteCompletedDaysStr);
        }
        long promoteActiveDays = 2;
        String promoteActiveDaysStr = servicesProperties.getConfig("promote.expireActiveDays");
        try {
            promoteActiveDays = Long.parseLong(promoteActiveDaysStr);
        } catch (Exception e) {
            Debug.err.println("Failed to parse promote.expireActiveDays=" + promoteActiveDaysStr);
        }
        String promoteCompletedDate = ExportData.timestampFormat.format(new Date(new Date().getTime() - (promoteCompletedDays * 24 * 60 * 60 * 1000))); // expires entries older than specified number of days
        String promoteActiveDate = ExportData.timestampFormat.format(new Date(new Date().getTime() - (promoteActiveDays * 24 * 60 * 60 * 1000))); // expires entries older than specified number of days

//get the completed or aborted promotion jobs past the completed expiry, and the other ones past the active expiry
        sql = new StringBuffer();
        sql.append(String.format("SELECT %s, %s FROM %s %s",
                attributeName(dbQuery, "Promotion Jobs", "Promotion Job"),
                dbQuery.identifiers("InternalRecordId"),
                dbQuery.identifiers("Promotion Jobs"),
                dbQuery.withNoLock()));
        sql.append(String.format(" WHERE (((%s='%s' OR %s='%s') AND %s < '%s')",
                attributeName(dbQuery, "Promotion Jobs", "Promotion Status"),
                "Completed",
                attributeName(dbQuery, "Promotion Jobs", "Promotion Status"),
                "Aborted",
                dbQuery.identifiers("Data_Last_Updated"),
                promoteCompletedDate));
        sql.append(String.format(" OR (%s<>'%s' AND %s<>'%s' AND %s < '%s'))",
                attributeName(dbQuery, "Promotion Jobs", "Promotion Status"),
                "Completed",
                attributeName(dbQuery, "Promotion Jobs", "Promotion Status"),
                "Aborted",
                dbQuery.identifiers("Data_Last_Updated"),
                promoteActiveDate));
        if (debugEnabled) {Debug.err.println("Check promotion jobs to be cleaned up SQL=" + sql);}
        results = null;
        try {
            dbQuery.setSql(sql.toString());
            results = dbQuery.executeQuery();
            if (results != null) {
                while (results.next()) {
                    String promotionJob = results.getString(getEpimHelper().viewNameForAttribute("Promotion Jobs", "Promotion Job"));
                    if (debugEnabled) {Debug.err.println("Deleting Promotion Job=" + promotionJob);}
                    String id = results.getString("InternalRecordId");
                    long itemId = 0;
                    try {
                        itemId = Long.parseLong(id);
                    } catch (Exception e) {
                        Debug.err.println("Failed to parse id=" + id);
                    }
                    if (itemId > 0) {
                        StringBuffer errors = new StringBuffer();
                        if (!getEpimHelper().deleteItem("Promotion Jobs", itemId, errors)) {
                            Debug.err.println("Failed to delete promotion job=" + promotionJob + ": " + errors);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Debug.err.println("Failed to process deletion query: " + e.getMessage());
            dbQuery.close();
        }
        return ht;
    }    
}
