package com.mitevan.services.util;

import bsh.NameSpace;
import bsh.UtilEvalError;
import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.epim.webservice.CodeSet;
import com.mitevan.epim.webservice.CodeSetDetail;
import com.mitevan.epim.webservice.Language;
import com.mitevan.epim.webservice.PubContext;
import com.mitevan.epim.webservice.PublishHelper;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.Session;
import com.mitevan.epim.webservice.TextSearchConfig;
import com.mitevan.epim.webservice.UserPreference;
import com.mitevan.services.common.Constants;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBCursorResultSet;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * This scheduled service provides the following export functions:
 *
 * Using the export information specified in an exportJob, generates an output file
 * and writes it to the specified location.
 *
 * The following types of sources are supported:
 * - view in database,
 * - a table in the data mart database.
 *
 * The following types of output files are supported:
 * - comma-delimited
 * - tab-delimited
 * - XLSX
 *
 * An export can either be:
 * - full export which writes out all rows the view or a table,
 * - delta export which includes only rows created or modified since the
 *   last successful export.  In the view SQL, [DELTA_DATETIME] is replaced with the
 *   last export datetime and [EXPORT_DATETIME] with the export execution datetime.
 *
*/
// Scheduled export job handling: reads the job's settings, runs the chosen export type,
// post-processes and prepares the output file, delivers it to the configured target,
// and records the outcome.
public class ExportData {

    /**
     * Every static setting below is read from this shared ServicesProperties instance when the
     * class is loaded, so configuration changes made later are not seen by these fields.
     */
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /**
     * Fallback for a missing Last Export Datetime in the export methods, so a first delta run
     * compares against this early timestamp and picks up everything dated after it; the default
     * has the same MM/dd/yyyy HH:mm:ss shape as the formats below.
     */
    protected static final String timestamp1970 = servicesProperties.getConfig("epim.timestamp1900", "01/01/1970 00:00:00");
    /**
     * timestampFormat3 and timestampFormat are built from the same key and default pattern;
     * timestampFormat3 formats the datetimes written back to job and export records, while
     * timestampFormat formats the cleanup cutoffs and the due-time filter used in SQL.
     */
    protected static final SimpleDateFormat timestampFormat3 = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
    protected static final SimpleDateFormat timestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
    /**
     * Dash-separated alternative, tried last when updateScheduleFields parses a stored Next Export
     * Datetime.
     */
    protected static final SimpleDateFormat timestampFormat2 = new SimpleDateFormat(servicesProperties.getConfig("epim.timestamp2Format", "MM-dd-yyyy HH:mm:ss"));
    /**
     * Pattern for timestamps embedded in file names: archived copies get an underscore plus this
     * stamp before the extension, and exportView appends it directly to the base name, e.g.
     * orders.csv becomes orders<stamp>.csv.
     */
    protected static final SimpleDateFormat fileTimestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.fileTimestampFormat", "yyyy-MM-dd_HH-mm-ss"));

    /**
     * Working directory for all export output: the report log, generated and retrieved files,
     * archived copies, and the files prepareFile renames, zips or unzips are all resolved against
     * it.
     */
    protected static final String directoryName = servicesProperties.getConfig("export.directoryName");
    /**
     * Recorded as System Log Directory for repository export jobs, so the log can later be
     * attached to e-mails.
     */
    private static final String logDirectoryName = servicesProperties.getConfig("export.logDirectoryName");
    /**
     * publicationDirectoryName holds files produced by template (publish) jobs and is where
     * exportTemplate retrieves from; publicationLogDirectoryName is recorded as the log directory
     * of those jobs.
     */
    private static final String publicationDirectoryName = servicesProperties.getConfig("export.publicationDirectoryName");
    private static final String publicationLogDirectoryName = servicesProperties.getConfig("export.publicationLogDirectoryName");
    /**
     * Source directory for repository export files in exportRepository and for the zip archives
     * that moveFile extracts.
     */
    private static final String epimExportDirectoryName = servicesProperties.getConfig("export.epimDirectoryName");
    /**
     * Directory holding validation logs and correction zips; exportValidate both inspects files
     * here and retrieves from it.
     */
    private static final String validationLogDirectoryName = servicesProperties.getConfig("validation.logDirectoryName");

    /**
     * Locale and message bundle used only by exportTemplate to format its first report lines.
     */
    private static final String locale = servicesProperties.getConfig("epim.locale", "en");
    private static final MessageHelper messageHelper = MessageHelper.getInstance();

    /**
     * Connection settings default to the literal string notFound when a key is missing; the pools
     * below are built from these values at class load.
     */
    protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
    protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");

    /**
     * Data mart connection settings, used by exportView for any Export Type other than View.
     */
    protected static String dataMartDriver = servicesProperties.getConfig("dataMart.driver", "notFound");
    protected static String dataMartUrl = servicesProperties.getConfig("dataMart.url", "notFound");
    protected static String dataMartUserName = servicesProperties.getConfig("dataMart.userName", "notFound");
    protected static String dataMartUserPassword = servicesProperties.getConfig("dataMart.userPassword", "notFound");

    /**
     * Settings for the epx database, used only by setServicesBuild to read and adjust
     * S_SERVER.ATTACHMENT_MAX_SIZE.
     */
    static final String epxDbDriver = servicesProperties.getConfig("epx.db.driver", "notFound");
    static final String epxDbUrl = servicesProperties.getConfig("epx.db.url", "notFound");
    static final String epxDbUserName = servicesProperties.getConfig("epx.db.userName", "notFound");
    static final String epxDbUserPassword = servicesProperties.getConfig("epx.db.userPassword", "notFound");

    /**
     * Shared pools, one per database; every getQuery in this class is paired with a freeQuery on
     * the same pool, and a query whose statement threw is closed before being handed back.
     */
    private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
    private static DBQueryPool dataMartQueryPool = new DBQueryPool(dataMartDriver, dataMartUrl, dataMartUserName, dataMartUserPassword);
    private static DBQueryPool epxDbQueryPool = new DBQueryPool(epxDbDriver, epxDbUrl, epxDbUserName, epxDbUserPassword);

    /**
     * Lazy, class-wide cache filled once by getImageContextSize; null means not loaded yet.
     */
    private static HashMap<String, String> imageContextSize = null;
    /**
     * Sentinel name prepareFile returns when an unzipped archive contains no files;
     * processExportJob then creates an empty file under the configured file name instead of
     * treating the export as failed.
     */
    private String EMPTY_FILE_NAME = "***EMPTY FILE***";       

    private String repositoryName = null;
    /**
     * Work item variables of the most recent workflow call on this instance; each method taking a
     * NameSpace replaces this map before reading it.
     */
    private HashMap<String, String> properties = null;

    /**
     * Pooled query borrowed by the NameSpace-driven methods for the length of one call;
     * exportView, exportRepository, exportTemplate and createProcessingJob use local queries
     * instead.
     */
    private DBQuery dbQuery = null;
    /**
     * Created lazily by getEpimHelper; most repository reads and writes in this class go through
     * it.
     */
    private EpimHelper epimHelper = null;

    private EmailUtil emailUtil = EmailUtil.getInstance();

    /**
     * Turns on the verbose Debug.err tracing; error messages are logged whether or not it is set.
     */
    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

    /**
     * Class-wide flag: once setServicesBuild has confirmed or written the build number it stays
     * true, and every later call skips both the build check and the attachment size check.
     */
    private static boolean versionUpdated = false;
    /**
     * Set by the delimited branch of exportView and by exportRepository, exportTemplate and
     * exportValidate when their job finished, even with no file; processExportJob reads it to
     * treat a missing file as an empty, successful run. It is only ever set to true.
     */
    private boolean isJobCompleted = false;    
    
    public static void main(String[] args) {
       
    }

    /**
     * Synchronized lazy getter, so concurrent callers on one instance end up sharing a single
     * helper reference.
     */
    private synchronized EpimHelper getEpimHelper() {        
        if (epimHelper == null) {
            epimHelper = EpimHelper.getInstance();                
        }
        return epimHelper;
    }

    /**
     * Compares the Services.build value packaged in ServicesBuild.properties with the
     * Services.build row of the Configuration table and writes the packaged value when they differ
     * or the row is missing, then raises S_SERVER.ATTACHMENT_MAX_SIZE in the epx database when it
     * is below 2000. Only a matching value or a successful update sets versionUpdated, so when the
     * properties file cannot be read the whole routine, including the attachment size check,
     * repeats on every call.
     */
    private synchronized void setServicesBuild() {
        if (!versionUpdated) {            
            String servicesBuild = null;
            //get the current Services version from the properties file in the Services jar file
            try {
                if (debugEnabled) {Debug.err.println("Retrieve ServicesBuild.properties...");}
                Properties p = new Properties();
                // The resource is looked up through the system class loader; a null URL leaves the
                // Properties empty, so servicesBuild ends up null and the database comparison is
                // skipped.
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
                    // Table and column names go through dbQuery.identifiers; the key itself is a
                    // fixed literal in the SQL.
                    dbQuery.setSql("SELECT " + dbQuery.identifiers("Value") + " FROM " + dbQuery.identifiers("Configuration") + " WHERE " + dbQuery.identifiers("Key") + " = 'Services.build'");
                    DBResultSet results = dbQuery.executeQuery();
                    if (results != null && results.next()) {
                        // Only the first column of the first row is read; no row leaves
                        // currentBuild null, which counts as a mismatch below.
                        currentBuild = results.getString(0);
                    }
                } catch (Exception e) {
                    // A failed read closes the query and also leaves currentBuild null, so the
                    // update below is still attempted.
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
                    // The row is written through updateItemByKey keyed on Key = Services.build;
                    // versionUpdated becomes true only if that call reports success, otherwise the
                    // next call tries again.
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
                // coalesce turns a NULL column into 0, so an unset size is handled like a
                // too-small one.
                epxDbQuery.setSql("select coalesce(ATTACHMENT_MAX_SIZE, 0) from S_SERVER");
                DBResultSet results = epxDbQuery.executeQuery();
                if (results != null && results.next()) {
                    // A missing S_SERVER row or a failed query leaves attachmentMaxSize at 0,
                    // which also triggers the update below.
                    attachmentMaxSize = results.getInteger(0).longValue();
                }
            } catch (Exception e) {
                Debug.err.println("Failed to retrieve EPX attachment max size with with SQL: " + epxDbQuery.getSql() + ": " + e.getMessage());
                epxDbQuery.close();
            }
            // Any value under 2000, e.g. 0 from a NULL column or a failed read, is replaced with
            // the fixed size below; values of 2000 or more are left as they are.
            if (attachmentMaxSize < 2000) {
                //set new configuration value
                try {
                    epxDbQuery.setSql("update S_SERVER set ATTACHMENT_MAX_SIZE = 92160000");
                    int numRows = epxDbQuery.executeUpdate();
                    // The statement has no WHERE clause, so every S_SERVER row is updated; a count
                    // other than one is only logged, not treated as an error.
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

    /**
     * Deletes stale workflow records in three independent passes, over Scheduled Export Jobs,
     * Scheduled Import Jobs and Promotion Jobs. Each pass reads two day counts from configuration,
     * turns them into cutoff timestamps, selects finished records older than the completed cutoff
     * and unfinished ones older than the active cutoff, and deletes them one by one. Query and
     * delete failures are logged and do not stop the later passes; the returned table is always
     * empty.
     */
    public Hashtable<String, String> cleanupExpiredJobs(NameSpace nameSpace) {
        Hashtable<String, String> ht = new Hashtable<String, String>();
        //set properties
        properties = retrieveWorkItemProperties(nameSpace);
        String action = "none";
        // One pooled query serves all three passes and is freed at the end.
        dbQuery = dbQueryPool.getQuery();

        //first get the list of possible export jobs to be deleted
        String expireCompletedDaysStr = servicesProperties.getConfig("export.expireCompletedDays");
        // The default applies when the key is missing as well as when it is not a number, since
        // Long.parseLong(null) throws NumberFormatException and lands in the catch.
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
        // The day count is a long, so days * 24 * 60 * 60 * 1000 is computed in long arithmetic;
        // e.g. 3 days gives 259,200,000 ms before now. The result is formatted with
        // timestampFormat and compared as a quoted literal in SQL.
        String expireCompletedDate = ExportData.timestampFormat.format(new Date(new Date().getTime() - (expireCompletedDays * 24 * 60 * 60 * 1000))); // expires entries older than specified number of days
        String expireActiveDate = ExportData.timestampFormat.format(new Date(new Date().getTime() - (expireActiveDays * 24 * 60 * 60 * 1000))); // expires entries older than specified number of days

        //Select Completed or Aborted Export Jobs older than the completed expiry, and other Export Jobs older than the active expiry
        StringBuffer sql = new StringBuffer();
        // Selects (status Completed or Aborted and last updated before the completed cutoff) or
        // (any other status and last updated before the active cutoff). A NULL status makes both
        // the = and the <> tests unknown in SQL, so such rows match neither branch and are kept.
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
                    // Result columns are read by their view column names, the same names
                    // attributeName quoted in the SELECT.
                    String exportJob = results.getString(getEpimHelper().viewNameForAttribute("Scheduled Export Jobs", "Export Job"));
                    if (debugEnabled) {Debug.err.println("Deleting Export Job=" + exportJob);}
                    String id = results.getString("InternalRecordId");
                    long itemId = 0;
                    try {
                        // An id that does not parse stays 0 and the row is skipped rather than
                        // deleting anything.
                        itemId = Long.parseLong(id);
                    } catch (Exception e) {
                        Debug.err.println("Failed to parse id=" + id);
                    }
                    if (itemId > 0) {
                        StringBuffer errors = new StringBuffer();
                        // Items are deleted while the result set is still being read; a failed
                        // delete is logged and the loop moves on to the next row.
                        if (!getEpimHelper().deleteItem("Scheduled Export Jobs", itemId, errors)) {
                           Debug.err.println("Failed to delete export job=" + exportJob + ": " + errors);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception abandons the rest of this pass only; the import and promotion passes
            // below still run.
            Debug.err.println("Failed to process deletion query: " + e.getMessage());
            dbQuery.close();
        }

        //now get the list of possible import jobs to be deleted
        expireCompletedDays = 3;
        // The import pass mirrors the export pass with its own import.* keys and the same 3 and 2
        // day defaults.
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
        // Promotion Jobs use promote.* keys with the same defaults; the query below applies the
        // same filter, written with String.format.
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
        // String.format only places the already quoted identifiers and the formatted cutoffs; the
        // status literals Completed and Aborted are fixed.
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
        // Freed once after all three passes.
        dbQueryPool.freeQuery(dbQuery);
        return ht;
    }    

	/********************************************************
	 * Return a scheduled export job.
	 * 
	 ********************************************************/
	
	public Hashtable<String,String> getScheduledExportJob(NameSpace nameSpace) {
		Hashtable<String,String> ht = new Hashtable<String,String>();
		// Loads the work item variables and borrows the shared query for the whole scan; the
		// returned table only ever carries action = none.
		properties = retrieveWorkItemProperties(nameSpace);
		String action = "none";
		
		dbQuery = dbQueryPool.getQuery();
		// Does real work only until versionUpdated is set; after that this call returns
		// immediately.
		setServicesBuild();

		StringBuffer sql = new StringBuffer();		
		sql = new StringBuffer();
		sql.append("SELECT " + attributeName(dbQuery, "Scheduled Exports", "Export Name") + ", " +  dbQuery.identifiers("InternalRecordId"));
		sql.append(" FROM " + dbQuery.identifiers("Scheduled Exports") + " i " +  dbQuery.withNoLock());
		// A record is due when it is Active and either has Export Now = Yes, or has Scheduled
		// Export = Yes and a Next Export Datetime at or before now. Ordering by Export Priority
		// ascending means records with lower priority values get their jobs created first.
		sql.append(" WHERE " + attributeName(dbQuery, "Scheduled Exports", "Status") + " = '" + "Active" + "'");
		sql.append(" AND (" + attributeName(dbQuery, "Scheduled Exports", "Export Now") + " = '" + "Yes" + "'");
		sql.append(" OR (" + attributeName(dbQuery, "Scheduled Exports", "Scheduled Export") + " = '" + "Yes" + "'");
		sql.append(" AND " + attributeName(dbQuery, "Scheduled Exports", "Next Export Datetime") + " <= '" + timestampFormat.format(new Date()) +"'");
		sql.append(")) ORDER BY " + attributeName(dbQuery, "Scheduled Exports", "Export Priority"));
		
		if (debugEnabled)
			Debug.err.println("Check export jobs SQL=" + sql);
		
		try {
			dbQuery.setSql(sql.toString(),true);
			DBResultSet results = dbQuery.executeQuery();
			if (results != null) {
				while (results.next()) {
					String exportName = results.getString(getEpimHelper().viewNameForAttribute("Scheduled Exports", "Export Name"));
					String id = results.getString("InternalRecordId"); 
					if (debugEnabled)
						Debug.err.println("Found export: " + exportName);
											
					StringBuilder exportErrors = new StringBuilder();
					
					// A record that fails validation is skipped without any update, so it stays
					// due and is checked again on the next poll.
					TreeMap<String, String> validationErrors = getEpimHelper().validateItem("Scheduled Exports", id);
					if (validationErrors != null && validationErrors.size() > 0)
					{
						exportErrors.append("The export record: " + exportName + " has the following errors:  ");
						for (String attributeName : validationErrors.keySet()) {
							String errorMessage = validationErrors.get(attributeName);
							exportErrors.append(errorMessage + ";  ");
						}
						continue;
					}
					HashMap<String, String> update = new HashMap<String,String>();
					String [] projectionList = getEpimHelper().allAttributesForRepository("Scheduled Exports");
					// The full record is reloaded by item id so that every attribute, not just the
					// name, is available for copying into the job.
					Hashtable<String, String> exportItem = getEpimHelper().getItemByKey("Scheduled Exports","itemId", id, projectionList);
					if (exportItem != null) {
						String scheduled = exportItem.get("Scheduled Export");
						String exportNow = exportItem.get("Export Now");
						// Remembers whether the schedule must be advanced after a job is created;
						// either flag is enough.
						boolean scheduledExport = false;
						if ((scheduled != null && scheduled.equals("Yes")) ||
							(exportNow != null && exportNow.equals("Yes")))
							scheduledExport = true;
						
						String skipIfBusy = exportItem.get("Skip If Busy");
						boolean initiateJob = true;
						boolean updateJob = false;
						// With Skip If Busy = Yes, any job of the same export still New, Queued or
						// Processing blocks a new one. In that case no job is created and the
						// schedule fields are left untouched, so the record stays due and is
						// reconsidered on the next poll.
						if (skipIfBusy != null && skipIfBusy.equals("Yes")) {							
							sql = new StringBuffer();
							sql.append("SELECT " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Job"));
							sql.append(" FROM " + dbQuery.identifiers("Scheduled Export Jobs") + dbQuery.withNoLock());
							// quotes in the export name are doubled so the literal stays intact
							sql.append(" WHERE " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Name") + " = '" + (exportName == null ? null : exportName.replace("'", "''")) + "'");
							// These three statuses are the ones that count as busy; Completed,
							// Aborted, Error or any other status does not block.
							sql.append(" AND (" + attributeName(dbQuery, "Scheduled Export Jobs", "Export Status") + " = '" + "New" + "'");
							sql.append(" OR " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Status") + " = '" + "Queued" + "'");
							sql.append(" OR " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Status") + " = '" + "Processing" + "')");
					
							if (debugEnabled)
								Debug.err.println("Check active jobs (for skip if busy) SQL=" + sql);
							try {
								dbQuery.setSql(sql.toString(),true);
								DBResultSet activeJobResults = dbQuery.executeQuery();
								// Only the row count matters; the job names themselves are not
								// read.
								if (activeJobResults != null && activeJobResults.getRowCount() > 0) 
								{
									initiateJob = false;
									updateJob = true;
								}
							}
							catch (Exception e) {
								// If the busy check fails, initiateJob stays true and a job is
								// created anyway.
								Debug.err.println("Failed to process active job query: " + e.getMessage());
								dbQuery.close();
							}
						}
						
						if (initiateJob) {
							String [] jobAttributes = getEpimHelper().allAttributesForRepository("Scheduled Export Jobs");
							if (debugEnabled)
								Debug.err.println("Export job exportItem="+exportItem);
							// Copies each data attribute of Scheduled Export Jobs that has a value
							// under the same name on the export record; an attribute named
							// differently in the two repositories is not carried over, and null
							// values are left out.
							for (String jobAttribute : jobAttributes) {
								if (getEpimHelper().isDataAttribute("Scheduled Export Jobs",jobAttribute)) {
									String value = exportItem.get(jobAttribute);
									if (value != null)
										update.put(jobAttribute, value);
								}
							}
							// The submitter is the resolved Manager Login of the export
							// definition.
							String managerLogin = ScheduledActivitiesHelper.getPropertyWithSubstitution(exportItem, "Manager Login");
							if (managerLogin != null)
								update.put("Submitted By", managerLogin);
							
							StringBuffer errors = new StringBuffer();
							if (debugEnabled)
								Debug.err.println("Copying job="+update);
							
							// The schedule is advanced only when
							// ScheduledActivitiesHelper.executeExportJob reports success, so a
							// failed job creation leaves the record due for the next poll.
							if (ScheduledActivitiesHelper.executeExportJob(exportName, update,true,errors))
								updateJob = true;
							else
								Debug.err.println("Unable to update Export: "+exportName+ ": " +errors);
							
							// For an Export Now run this resets the flag; for a scheduled run it
							// moves Next Export Datetime forward.
							if (scheduledExport && updateJob)
								updateScheduleFields(exportName,exportItem);
						}
					}
					else
						Debug.err.println("Unable to retrieve Export "+exportName+" ID="+id);	
				}
			}
		} 
		catch (SQLException e2) {
			e2.printStackTrace();
			Debug.err.println("  Unable to create query: " + e2.getMessage());
			dbQuery.close();
		}
		if (dbQuery != null)
			dbQueryPool.freeQuery(dbQuery);
		
		// The action is always none: this step only creates job records, which getExportJob picks
		// up separately.
		ht.put("action", action);
		return ht;
	}

	/**
	 * Maps a repository attribute to its view column through EpimHelper.viewNameForAttribute and
	 * quotes it with the query's identifiers, so the SQL in this class refers to attributes by
	 * their repository names.
	 */
	private String attributeName(DBQuery dbQuery, String repositoryName, String attributeName) {
		return dbQuery.identifiers(EpimHelper.getInstance().viewNameForAttribute(repositoryName, attributeName));
	}
	
	
	/********************************************************
	 * Try to find an export job so that the workflow system can perform work.
	 * 
	 ********************************************************/
	
	public Hashtable<String,String> getExportJob(NameSpace nameSpace) {
		// Claims one job for the workflow. Active jobs in status New are read in Export Priority
		// order, and the first one whose status can be switched to Processing is handed on as
		// Export Job with action export; if none can be claimed the action stays none.
		Hashtable<String,String> ht = new Hashtable<String,String>();
		properties = retrieveWorkItemProperties(nameSpace);
		String action = "none";
		
		dbQuery = dbQueryPool.getQuery();
		StringBuilder sql = new StringBuilder();
		// SELECT * is used, but only the Export Job column is read from each row.
		sql.append("SELECT * FROM " + dbQuery.identifiers("Scheduled Export Jobs") + dbQuery.withNoLock());
		sql.append(" WHERE " + attributeName(dbQuery, "Scheduled Export Jobs", "Status") + " = '" + "Active" + "'");
		sql.append(" AND " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Status") + " = '" + "New" + "'");
		sql.append(" ORDER BY " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Priority"));
		
		if (debugEnabled)
			Debug.err.println("Check export jobs SQL=" + sql);
		
		boolean jobFound = false;
		try {
			dbQuery.setSql(sql.toString(),true);
			DBResultSet results = dbQuery.executeQuery();
			if (results != null) {
			    // The loop ends after the first successful claim; rows after it are not processed.
			    while (results.next() && !jobFound) {
					String exportJob = results.getString(getEpimHelper().viewNameForAttribute("Scheduled Export Jobs", "Export Job"));
					if (debugEnabled)
						Debug.err.println("Found export: " + exportJob);					
					
					// Clearing Export Errors at claim time removes messages left from an earlier
					// attempt of the same job.
					HashMap<String,String> update = new HashMap<String,String>();
					update.put("Export Status", "Processing");
					update.put("Export Errors", "");					
			        StringBuffer errors = new StringBuffer();   
			        
					// The status update doubles as the claim; a row whose update fails is logged
					// and the next candidate is tried.
					if (getEpimHelper().updateItemByKey("Scheduled Export Jobs","Export Job",exportJob,update,false,false,errors)) {
						jobFound = true;
						action = "export";
						ht.put("Export Job", exportJob);
					}
					else
						Debug.err.println("Unable to update Export: "+exportJob+ ": " +errors);					
			    }
			}
		} 
		catch (SQLException e2) {
			dbQuery.close();
			e2.printStackTrace();
			Debug.err.println("  Unable to create query: " + e2.getMessage());
		}
		if (dbQuery != null)
			dbQueryPool.freeQuery(dbQuery);
		
		ht.put("action", action);
		return ht;		
	}

	// lock the export (prevent others from exporting until complete)
	
	public Hashtable<String,String> lockExport(NameSpace nameSpace) throws BICException {
		// Takes the locks that an export job's record asks for, before the export runs. A missing
		// record, a missing lock name or a lock that cannot be obtained all throw BICException, so
		// the workflow stops before exporting; on success an empty table is returned.
		Hashtable<String,String> ht = new Hashtable<String,String>();
		properties = retrieveWorkItemProperties(nameSpace);
		
		String exportJob = properties.get("Export Job");
		String workItemId = properties.get("sys.workitem.uid");

		String [] projectionList = getEpimHelper().allAttributesForRepository("Scheduled Export Jobs");
		Hashtable<String, String> exportItem = getEpimHelper().getItemByKey("Scheduled Export Jobs","Export Job", exportJob, projectionList);
		if (debugEnabled)
			Debug.err.println(" exportJob = " + exportJob + " exportItem="+exportItem);
		
		if (exportItem != null) {
			String lockAction = exportItem.get("Lock Action");
			// Acquire and Acquire and Free both take the named lock here; the Free half of Acquire
			// and Free happens in unlockExport.
			if (lockAction != null && (lockAction.equals("Acquire") || lockAction.equals("Acquire and Free"))) {		
				String lockName = exportItem.get("Lock Name");
				if (lockName == null) 
					throw new BICException("Lock required but not named");
				else {
					// The stored name is passed through
					// ScheduledActivitiesHelper.substituteParameters with the job record, and the
					// resulting name is the one locked.
					lockName = ScheduledActivitiesHelper.substituteParameters(exportItem,"Lock Name",lockName);
				}
				WorkflowUtils workflowUtils = new WorkflowUtils();
				// The lock is taken on behalf of this work item's sys.workitem.uid; unlockExport
				// later frees it with * as the second argument instead of that id.
				Hashtable<String,String> lockHt = workflowUtils.acquireLock(lockName, true, workItemId);
				if (debugEnabled)
					Debug.err.println("lockName="+lockName+" workItemId="+workItemId+ " lockHt="+lockHt);
				// Anything other than an action of SUCCESS, including a missing one, counts as
				// failure.
				String lockStatus = lockHt.get("action");
				if (lockStatus != null && lockStatus.equals("SUCCESS")) {
				} else {
					throw new BICException("Failed to acquire lock named: " + lockName);
				}
			}
			
			String grouplockAction = exportItem.get("Group Lock Action");
			// Group locks follow the same pattern with Attach and Attach and Free, through
			// WorkflowUtils.attachLock.
			if (grouplockAction != null && (grouplockAction.equals("Attach") || grouplockAction.equals("Attach and Free"))) {		
				String groupLockName = exportItem.get("Group Lock Name");
				if (groupLockName == null) 
					throw new BICException("Lock required but not named");
				else {
					groupLockName = ScheduledActivitiesHelper.substituteParameters(exportItem,"Group Lock Name",groupLockName);
				}
				WorkflowUtils workflowUtils = new WorkflowUtils();
				Hashtable<String,String> lockHt = workflowUtils.attachLock(groupLockName, true, workItemId);
				if (debugEnabled)
					Debug.err.println("groupLockName="+groupLockName+" workItemId="+workItemId+ " lockHt="+lockHt);
				String lockStatus = lockHt.get("action");
				if (lockStatus != null && lockStatus.equals("SUCCESS")) {
				} else {
					throw new BICException("Failed to attach lock named: " + groupLockName);
				}
			}					
		} else
			throw new BICException("Failed to retrieve the export job.");
		
		// Reaching here means every requested lock was obtained; the table carries no entries.
		return ht;
	}	

	// release the lock on the export
	
	public Hashtable<String,String> unlockExport(NameSpace nameSpace) throws BICException {
		// Releases the locks that lockExport took, after the export. Lock settings come either
		// from the work item itself, used exactly as given, or from the job record with the names
		// passed through substituteParameters as in lockExport. Only a lock call answering FAIL
		// throws BICException; a missing record or an unnamed lock is logged and otherwise
		// ignored.
		Hashtable<String,String> ht = new Hashtable<String,String>();
		properties = retrieveWorkItemProperties(nameSpace);
		String exportName = properties.get("Export Name");
		String exportJob = properties.get("Export Job");
		String workItemId = properties.get("sys.workitem.uid");
		
		boolean isNifiFlow = false;
		Hashtable<String, String> exportItem = null;
		String lockAction = "";
		String lockName = "";
		String groupLockAction = "";
		String groupLockName = "";
		
		// The presence of either lock key in the work item selects the isNifiFlow path, where no
		// record is read and the names are not substituted.
		if (properties.containsKey("Lock Action") || properties.containsKey("Group Lock Action")) {  // lock settings passed as work item properties
			isNifiFlow = true;
			lockAction = properties.get("Lock Action");
			lockName = properties.get("Lock Name");
			groupLockAction = properties.get("Group Lock Action");
			groupLockName = properties.get("Group Lock Name");
		}
		else {
			String [] projectionList = getEpimHelper().allAttributesForRepository("Scheduled Export Jobs");
			exportItem = getEpimHelper().getItemByKey("Scheduled Export Jobs","Export Job", exportJob, projectionList);
			if (debugEnabled)
				Debug.err.println(" exportJob = " + exportJob + " exportItem="+exportItem);	
			// Without a record there is nothing to release; the empty table returned here has no
			// unlockStatus entry.
			if (exportItem == null) {
				Debug.err.println("Failed to retrieve the export "+exportName+" job " +exportJob);
				return ht;
			}
			lockAction = exportItem.get("Lock Action");
			lockName = exportItem.get("Lock Name");
			groupLockAction = exportItem.get("Group Lock Action");
			groupLockName = exportItem.get("Group Lock Name");
		}
		
		if (debugEnabled)
			Debug.err.println(" exportJob = " + exportJob + " isNifiFlow="+isNifiFlow);
		
		// Free and Acquire and Free release the named lock; Acquire alone leaves it held.
		if (lockAction != null && (lockAction.equals("Free") || lockAction.equals("Acquire and Free"))) {		
			if (lockName != null) {
				// free the named lock
				if (! isNifiFlow)
					lockName = ScheduledActivitiesHelper.substituteParameters(exportItem,"Lock Name",lockName);
				WorkflowUtils workflowUtils = new WorkflowUtils();
				Hashtable<String,String> lockHt = workflowUtils.freeLock(lockName, "*");		
				if (debugEnabled)
					Debug.err.println("unlockName="+lockName+" workItemId="+workItemId+ " lockHt="+lockHt);
				String lockStatus = lockHt.get("action");
				// A missing status or any status other than FAIL is accepted as released.
				if (lockStatus == null || ! lockStatus.equals("FAIL")) {
				} else {
					throw new BICException("Unable to free lock: " + lockName + " for work item: " + workItemId);
				}
			} else {
				Debug.err.println("exportJob = " + exportJob + " free lock not named.");
			}
		}
		
		// Free and Attach and Free detach from the group lock through WorkflowUtils.detachLock,
		// with the same FAIL-only error rule.
		if (groupLockAction != null && (groupLockAction.equals("Free") || groupLockAction.equals("Attach and Free"))) {		
			if (groupLockName != null) {
				// detach from the named group lock
				if (! isNifiFlow)
					groupLockName = ScheduledActivitiesHelper.substituteParameters(exportItem,"Group Lock Name",groupLockName);
				WorkflowUtils workflowUtils = new WorkflowUtils();
				Hashtable<String,String> lockHt = workflowUtils.detachLock(groupLockName, "*");		
				if (debugEnabled)
					Debug.err.println("unlockName="+groupLockName+" workItemId="+workItemId+ " lockHt="+lockHt);
				String lockStatus = lockHt.get("action");
				if (lockStatus == null || ! lockStatus.equals("FAIL")) {
				} else {
					throw new BICException("Unable to free lock: " + groupLockName + " for work item: " + workItemId);
				}
			} else {
				Debug.err.println("exportJob = " + exportJob + " free lock not named.");
			}
		}
		
		// Reached when the record or work item settings were found and no release call answered
		// FAIL.
		ht.put("unlockStatus", "success");
		return ht;
		
	}		
	
	/********************************************************
	 * Update the export scheduling fields. 
	 ********************************************************/
	
	public void updateScheduleFields(String exportName,Hashtable<String,String> exportItem) {
		
		// Moves the schedule of a Scheduled Exports record after a job was created for it: Last
		// Export Datetime becomes now, an Export Now run only resets that flag, and a scheduled
		// run gets its Next Export Datetime recomputed by
		// ScheduledActivitiesHelper.nextScheduledDatetime from the stored value and the active
		// window settings.
		HashMap<String,String> update = new HashMap<String,String>();
		
		// update last export datetime
		
		Date exportDate = new Date();
		String currentTimeStr = ExportData.timestampFormat3.format(exportDate);
		update.put("Last Export Datetime", currentTimeStr);
		
		// if export now was set, just set to No else update next export datetime
		
		String exportNow = exportItem.get("Export Now");
		// When both flags are Yes, only Export Now is reset and Next Export Datetime is not
		// advanced, so the scheduled run still falls due at its stored time.
		if (exportNow != null && exportNow.equals("Yes")) {
			update.put("Export Now", "No");
		}
		else {
			String scheduled = exportItem.get("Scheduled Export");
			if (scheduled != null && scheduled.equals("Yes")) {
		        
		        String nextExportDatetimeStr = exportItem.get("Next Export Datetime");
		        Date nextExportDatetime = null;
		        try {
		        	// The stored value is tried with timestampFormat3, timestampFormat and
		        	// timestampFormat2 in turn; if all fail, including for a null value whose
		        	// parse throws, the current time becomes the starting point.
		        	nextExportDatetime = timestampFormat3.parse(nextExportDatetimeStr);
		        }
		        catch (Exception e1) {
			        try {
			        	nextExportDatetime = timestampFormat.parse(nextExportDatetimeStr);
			        }
			        catch (Exception e2) {
				        try {
				        	nextExportDatetime = timestampFormat2.parse(nextExportDatetimeStr);
				        }
				        catch (Exception e3) {
				        	Debug.err.println("Failed to parse next export date time="+nextExportDatetimeStr);
				        	nextExportDatetime = exportDate;
				        }	        	
			        }
		        }
		        
		        // Blank or missing window settings default to No, No, 00:00:00 and 23:59:59, which
		        // spans the whole day.
		        String activeTimesOnly = exportItem.get("Active Times Only");
		        if (activeTimesOnly == null || activeTimesOnly.trim().length() == 0)
		        	activeTimesOnly = "No";
		        String activeDaysOnly = exportItem.get("Active Days Only");
		        if (activeDaysOnly == null || activeDaysOnly.trim().length() == 0)
		        	activeDaysOnly = "No";
		        String activeStartTime = exportItem.get("Active Start Time");
		        if (activeStartTime == null || activeStartTime.trim().length() == 0)
		        	activeStartTime = "00:00:00";
		        String activeEndTime = exportItem.get("Active End Time");
		        if (activeEndTime == null || activeEndTime.trim().length() == 0)
		        	activeEndTime = "23:59:59";		        
				// The update map is passed along so the helper can add further fields to the same
				// write; the returned date is formatted with timestampFormat3.
				nextExportDatetime = ScheduledActivitiesHelper.nextScheduledDatetime(nextExportDatetime,exportItem, "Next Export Datetime", "Scheduled Export", update,
						activeTimesOnly,
						activeDaysOnly,
						activeStartTime,
						activeEndTime);
				update.put("Next Export Datetime", ExportData.timestampFormat3.format(nextExportDatetime));
			}
		}
        StringBuffer errors = new StringBuffer();   
        // The record is addressed by Export Name; a failed write is only logged, leaving the
        // stored schedule as it was.
        if (!getEpimHelper().updateItemByKey("Scheduled Exports","Export Name",exportName,update,false,false,errors))
        	Debug.err.println("Failed to update export record: " +errors);		

	}


	/**
	 * Function for processing record from Scheduled Export Jobs repository
	 * @param nameSpace  Name space containing the work item properties
	 * @return  parameters for the next phase
	 *
	 */
	public Hashtable<String, String> processExportJob(NameSpace nameSpace) {
		// Runs one claimed job end to end: loads and validates the job record, archives an older
		// output file, dispatches on Export Type to produce a file, optionally post-processes it,
		// has prepareFile rename, zip or unzip it, applies Empty File Action, prepares delivery by
		// Target Type, runs success or error dependent options, and finally writes the status to
		// the job and last-export times to the Scheduled Exports record. The returned table
		// carries action (none, export, Email, File, FTP, S3, Azure, None or error) plus the
		// delivery settings the next workflow step needs.
		Hashtable<String, String> ht = new Hashtable<String, String>();

		properties = retrieveWorkItemProperties(nameSpace);
		String action = "none";
		String exportJob = properties.get("Export Job");
		String exportName = null;
		Date exportDate = new Date();
		// When the work item carries email.userPassword it is decrypted with CryptoUtility; if
		// decryption throws or yields null, the original value is passed on unchanged in the
		// returned table.
		String emailPassword = properties.get("email.userPassword");
		if (emailPassword != null) {
			try {
				String decryptedPassword = CryptoUtility.decrypt(emailPassword);
				if (decryptedPassword != null) {
					emailPassword = decryptedPassword;
				}
			} catch (Exception e) {
				Debug.err.println("Email password decryption failed: " + e.getMessage());
				e.printStackTrace();
			}
			ht.put("email.userPassword", emailPassword);
		}

		// The per-job report is Export_<job>.log in the working directory; prepareExportEmail
		// rebuilds the same name when attaching logs. If the file cannot be created, report lines
		// go to standard output instead.
		String reportFileName = "Export_" + exportJob + ".log";
		FileOutputStream reportFos = null;
		try {
			if (debugEnabled) Debug.err.println("Creating report file: " + directoryName + "/" + reportFileName);
			reportFos = new FileOutputStream(directoryName + "/" + reportFileName);
		} catch (FileNotFoundException e) {
			Debug.err.println("Unable to create a file output stream for: "
								+ directoryName + "/" + reportFileName + ": " + e.getMessage());
		}

		PrintWriter report = null;
		if (reportFos != null) {
			if (debugEnabled) Debug.err.println("Creating reportWriter");
			report = new PrintWriter( reportFos);
		}
		if (report == null) {
			report = new PrintWriter(System.out);
		}

		String[] projectionList = getEpimHelper().allAttributesForRepository("Scheduled Export Jobs");

		// All attributes are fetched because the export methods, substitutions and post-processing
		// read many of them from this map, and some methods also put values into it for later
		// steps.
		Hashtable<String, String> export = getEpimHelper().getItemByKey("Scheduled Export Jobs", "Export Job",
																			exportJob, projectionList);
		// update collects changes for the Scheduled Export Jobs record and exportUpdate those for
		// the parent Scheduled Exports record; each is written at the end only if it is non-empty.
		HashMap<String, String> update = new HashMap<String,String>();
		HashMap<String, String> exportUpdate = new HashMap<String,String>();

		String fileName = null;
		String actualFileName = null;
		StringBuffer exportErrors = new StringBuffer();
		boolean exportFailed = false;
		if (export != null) {
			// validate the export definition
			TreeMap<String, String> validationErrors = getEpimHelper().validateItem("Scheduled Export Jobs", export.get("itemId"));
			// there are validation errors - display the message and do not launch the export process
			if (validationErrors != null && validationErrors.size() > 0) {
				// With validation errors no export runs and actualFileName stays null, so the
				// missing-file handling further down decides the status.
				exportErrors.append("The export record: " + exportJob + " has the following errors:  ");
				for (String attributeName : validationErrors.keySet()) {
					String errorMessage = validationErrors.get(attributeName);
					exportErrors.append(errorMessage + ";  ");
				}
			} else {
				exportName = export.get("Export Name");
				fileName = export.get("Export File Name");

				// The substituted name replaces the configured one both in this map and in the
				// record, so later steps and the record show the resolved name.
				String newFileName = ScheduledActivitiesHelper.substituteParameters(export, "Export File Name", fileName);
				report.println("Export Name: " + exportName);
				report.println("File Name: " + newFileName);
				if (!newFileName.equals(fileName)) {
					fileName = newFileName;
					export.put("Export File Name", fileName);
					update.put("Export File Name", fileName);
				}

				// check if the target file exists.  If it does, rename the file to archive
				File oldExportFile = new File(directoryName, fileName);
				// An earlier output with the same name is moved aside: orders.csv becomes
				// orders_<stamp>.csv, and a name without a dot such as orders becomes
				// orders_<stamp>.archive. A failed rename is only logged.
				if (oldExportFile.exists()) {
					int index = fileName.lastIndexOf('.');
					String archiveFileName;
					if (index < 0) {
						archiveFileName = fileName + "_" + fileTimestampFormat.format(new Date()) + ".archive";
					} else {
						archiveFileName = fileName.substring(0, index) + "_" + fileTimestampFormat.format(new Date()) + fileName.substring(index);
					}
					if (debugEnabled) Debug.err.println("Target file " + fileName + " already exists - archive to: " + archiveFileName);
					File archiveFile = new File(directoryName, archiveFileName);
					if (!oldExportFile.renameTo(archiveFile)) {
						Debug.err.println("Unable to rename " + oldExportFile.getAbsolutePath() + " to: " + archiveFile.getAbsolutePath());
					}
				}

				// if the delta export is set, shift the export time back by the delta export offset (in minutes)
				String deltaExport = export.get("Delta Export");
				String deltaExportOffsetStr = export.get("Delta Export Offset");
				// The shift needs any non-blank Delta Export value, even Full, and a positive
				// offset; an offset of 15 moves exportDate back 15 * 60 * 1000 = 900,000 ms, so
				// the next delta window overlaps this one by 15 minutes.
				if (deltaExport != null && deltaExport.trim().length() > 0 &&
					deltaExportOffsetStr != null && deltaExportOffsetStr.trim().length() > 0) {
					int deltaExportOffset = 0;
					try {
						// An unparsable offset is reported and left at 0, so no shift happens.
						deltaExportOffset = Integer.parseInt(deltaExportOffsetStr);
					} catch (Exception e) {
						report.println("Failed to parse Delta Export Offset = " + deltaExportOffsetStr);
					}
					if (deltaExportOffset > 0) {
						exportDate = new Date(exportDate.getTime() - deltaExportOffset*60*1000);
						report.println("Shifting Delta Export by " + deltaExportOffset + " minutes.");
					}
				}
				// The export methods read this value for [EXPORT_DATETIME], and the same possibly
				// shifted time is later written as Export Execution Datetime and Last Export
				// Datetime.
				export.put("Export Execution Datetime",timestampFormat3.format(exportDate));

				String exportType = export.get("Export Type");
				report.println("Export Type: " + exportType);
				if (exportType != null) {

					// Each branch returns the name of the file it left in the working directory,
					// or null when nothing usable was produced.
					switch (exportType) {
						case "View":
						case "DataMart":
							// View reads the main database and DataMart the data mart; exportView
							// chooses the pool from this same Export Type.
							actualFileName = exportView(fileName, export, ht, report, exportErrors);
							break;
						case "Repository":
							actualFileName = exportRepository(fileName, export, report, exportErrors);
							break;
						case "Export Template":
						case "ERP Template":
							// Both template types go through the publish path in exportTemplate.
							actualFileName = exportTemplate(fileName, export, ht, report, exportErrors);
							break;
						case "Custom":
							// Custom runs no export: the configured file, or the resolved Custom
							// Source File Name when set, is expected to exist already in the
							// working directory.
							actualFileName = fileName;
							String customSourceFileName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Custom Source File Name");
							if (customSourceFileName != null && customSourceFileName.trim().length() > 0) {
								actualFileName = customSourceFileName;
							}
							break;
						case "Validate":
							actualFileName = exportValidate(fileName, export, report, exportErrors);
							break;
						default:
							// An unknown type leaves actualFileName null, so the missing-file
							// handling below decides the outcome.
							exportErrors.append("Unknown export type: " + exportType);
					}
				} else {
					exportErrors.append("Export type not defined.  ");
				}
			}
			if (debugEnabled) Debug.err.println("Found export job: " + exportJob + ": " + export);

			// action is export whenever the record exists; the code below replaces it with the
			// delivery target, None or error.
			action = "export";
		} else {
			Debug.err.println("Did not find Export job: " + exportJob + " in "
									+ "Scheduled Export Jobs" + " repository.");
		}

		report.println("Actual export file name: " + actualFileName);

		if (actualFileName != null) {
			String postProcessFile = export.get("Postprocess File");
			String postProcessArgumentKeys = export.get("Postprocess Keys");
			String postProcessClass = export.get("Postprocess Class");
			String postProcessValues = export.get("Postprocess Values");
			String includeTimestamp = export.get("Include Timestamp");

			// Post-processing runs only when Postprocess File is exactly 1.
			if (postProcessFile != null && postProcessFile.equals("1")) {
				// postprocess file using the configured class
				TreeMap<String, String> primaryKey = new TreeMap<String, String>();
				if (repositoryName != null) {
					primaryKey.putAll(getEpimHelper().getPrimaryKeyForRepository(repositoryName));
				}
				// Postprocess Keys and Postprocess Values are combined into the argument map by
				// ScheduledActivitiesHelper.getProperties.
				HashMap<String,String> args = ScheduledActivitiesHelper.getProperties(export, "Postprocess Keys", postProcessArgumentKeys, postProcessValues);
				StringBuffer msgs = new StringBuffer();
				ProcessFile processFile = ProcessFile.getInstance();

				report.println("Postprocess file.\n\tPrimary Key=" + primaryKey + "\n\tClass=" + postProcessClass + "\n\tArguments=" + args);
				if (debugEnabled) Debug.err.println("Postprocess file.  primaryKey=" + primaryKey + " clas=" + postProcessClass + " arguments=" + args);
				// ProcessFile returns the name of the file it produced, or null on failure; on
				// success that file replaces the export output for all later steps.
				String newFileName = processFile.processFile(exportJob, directoryName, actualFileName, postProcessClass, args, null, primaryKey, msgs, report, includeTimestamp);
				if (newFileName == null) {
					action = "error";
					exportFailed = true;
					report.println("Export failed: postprocessing failed: " + msgs);
					exportErrors.append("Failed to complete ePIM export - postprocessing failed: " + msgs);
					Debug.err.println("Failed to complete ePIM export - postprocessing failed: " + msgs);
				} else {
					actualFileName = newFileName;
				}
			}

			String newFileName = null;
			String compressFile;
			// After a failed post-process prepareFile is skipped and newFileName stays null, so
			// the job falls into the could-not-prepare branch below.
			if (!exportFailed) {
				compressFile = export.get("Compress File");
				// prepareFile brings the output to the configured file name, zipping or unzipping
				// by extension and honouring Compress File.
				newFileName = prepareFile(exportJob, directoryName, actualFileName, fileName, exportErrors, compressFile);
			}
			if (newFileName != null && newFileName.trim().length() > 0) {
				// A blank or missing Empty File Action means Continue.
				String emptyFileAction = export.get("Empty File Action");
				if (emptyFileAction == null || emptyFileAction.trim().length() == 0) {
					emptyFileAction = "Continue";
				}
				// Starts as empty so the sentinel case below counts as empty without inspecting
				// any file.
				boolean isFileEmpty = true;
				// For the sentinel a zero-byte file is created under the configured name; if
				// creation fails it is only logged.
				if (newFileName.equals(EMPTY_FILE_NAME)) {
					newFileName = fileName;
					File emptyFile = new File(directoryName, newFileName);
					try {
						emptyFile.createNewFile();
					} catch (IOException ioe) {
						Debug.err.println("Error while creating a new empty file: "
								+ directoryName + "/" + fileName + " :" + ioe.getMessage());
					}
				} else {
					// For a real file EpimUtils.checkForEmptyFile decides whether it counts as
					// empty.
					isFileEmpty = EpimUtils.checkForEmptyFile(exportJob, directoryName, newFileName, exportErrors);
				}
				if (isFileEmpty) {
					report.println("Export file is empty.  Action: " + emptyFileAction);
				}
				// Delivery happens for a non-empty file, or for an empty one when the action is
				// Continue. An empty file with Error fails the job; with any other action, such as
				// Stop, nothing is delivered, the action becomes None, success dependent options
				// are skipped and the job still completes.
				if (!isFileEmpty || emptyFileAction.equals("Continue")) {
					fileName = newFileName;

					// A missing Target Type becomes empty, which matches no case below and leaves
					// the action at export.
					String targetType = export.get("Target Type");
					if (targetType == null) {
						targetType = "";
					}
					report.println("Export target: " + targetType);

					switch (targetType) {
						// For Email the recipient, subject, body and attachment list are handed to
						// the next workflow step; nothing is sent here.
						case "Email" :
							// A null Target Email falls back to the default.email setting, or the
							// literal notdefined.
							String emailTo = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target Email");
							if (emailTo == null) {
								report.println("Attribute email.to not defined - using default.");
								emailTo = servicesProperties.getConfig("default.email", "notdefined");
							}
							report.println("EmailTo: " + emailTo);
							ht.put("email.to", emailTo);

							// The raw value only decides whether a subject was configured; the
							// substituted value is what is actually used.
							String emailSubject = export.get("Email Subject");
							if (emailSubject != null) {
								emailSubject = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Email Subject");
							} else {
								emailSubject = "Export: " + exportJob;
							}
							String emailBody = export.get("Email Body");
							if (emailBody != null) {
								emailBody = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Email Body");
							} else {
								emailBody = "Here's your export";
							}

							ht.put("email.body", emailBody);
							ht.put("email.subject", emailSubject);

							// attachFiles is a newline-separated list of full paths: the export
							// file first, then optionally the system log and this job's report.
							String attachFiles = directoryName + "/" + fileName;

							String attachLogs = export.get("Target Email Attach Logs");
							if (attachLogs != null && attachLogs.equals("Yes")) {
								String systemLogDirectoryName = export.get("System Log Directory");
								String systemLogFile = export.get("System Log File");
								if (systemLogDirectoryName != null && systemLogDirectoryName.trim().length() > 0 &&
									systemLogFile != null && systemLogFile.trim().length() > 0) {
									attachFiles += "\n" + systemLogDirectoryName + "/" + systemLogFile;
								}
								attachFiles += "\n" + directoryName + "/" + reportFileName;
							}
							ht.put("attachFiles", attachFiles);

							action = "Email";

							report.println("Target Type: Email");
							report.println("Target Email To: " + emailTo);
							report.println("Target Email Subject: " + emailSubject);
							report.println("Target Email Body: " + emailBody);
							break;
						case "File" :
							// copy the file to target folder
							String targetPath = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target Path");
							// File copies the output into the resolved Target Path unless that
							// path equals the working directory, compared ignoring case.
							ht.put("Target Path", targetPath);
							action = "File";

							report.println("Copying file from: " + directoryName + "/" + fileName + " to: " + targetPath + "/" + fileName);
							if (!directoryName.equalsIgnoreCase(targetPath)) {
								// The append flag passed to EpimUtils.copyFile is true unless
								// Target Overwrite File is Yes; a failed copy fails the job.
								String overwrite = export.get("Target Overwrite File");
								boolean append = true;
								if (overwrite != null && overwrite.equals("Yes")) {
									append = false;
								}
								boolean success = EpimUtils.copyFile(directoryName + "/" + fileName, targetPath + "/" + fileName, append);
								if (!success) {
									exportErrors.append("Failed to move the file: " + directoryName + "/" + fileName + " to: " + targetPath);
									Debug.err.println("Failed to move the file: " + directoryName + "/" + fileName + " to: " + targetPath);
									report.println("Export not successful: failed to move the file " + directoryName + "/" + fileName + " to: " + targetPath);
									exportFailed = true;
								}
							} else {
								report.println("File is already in target directory - not copied.");
							}

							report.println("Target Type: File");
							report.println("Target File Path: " + targetPath);
							break;
						// FTP, S3 and Azure only hand connection settings to the next workflow
						// step; no transfer happens in this method.
						case "FTP" :
							String targetFtp = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target FTP");
							if (targetFtp == null) {
								targetFtp = "";
							}
							ht.put("Target FTP", targetFtp);

							String targetFtpPort = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target FTP Port");
							if (targetFtpPort == null || targetFtpPort.trim().length() == 0) {
								// A blank port defaults to 21.
								targetFtpPort = "21";
							}
							ht.put("Target FTP Port", targetFtpPort);

							String targetFtpUser = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target FTP User");
							if (targetFtpUser == null) {
								targetFtpUser = "";
							}
							ht.put("Target FTP User", targetFtpUser);

							String targetFtpUserPassword = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target FTP User Password");
							if (targetFtpUserPassword == null) {
								targetFtpUserPassword = "";
							}
							ht.put("Target FTP User Password", targetFtpUserPassword);

							targetPath = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target Path");
							if (targetPath == null) {
								targetPath = "";
							}
							ht.put("Target Path", targetPath);

							action = "FTP";

							report.println("Target Type: FTP");
							report.println("Target FTP Server: " + targetFtp);
							report.println("Target FTP Port: " + targetFtpPort);
							report.println("Target FTP User: " + targetFtpUser);
							// secrets are masked in the report
							report.println("Target FTP Password: " + (targetFtpUserPassword.isEmpty() ? "" : "********"));
							report.println("Target FTP Path: " + targetPath);
							break;
						case "S3":
							// S3 access key, secret key and role flag are passed on only when
							// non-blank; region, endpoint, bucket and path are always passed, as
							// empty strings when unset.
							String s3TargetAccessKey = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target S3 Access Key");
							if (s3TargetAccessKey != null && s3TargetAccessKey.trim().length() > 0) {
								ht.put("amazon.s3.AWSAccessKey", s3TargetAccessKey);
							}

							String s3TargetSecretKey = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target S3 Secret Key");
							if (s3TargetSecretKey != null && s3TargetSecretKey.trim().length() > 0) {
								ht.put("amazon.s3.AWSSecretKey", s3TargetSecretKey);
							}

							String isRoleBasedAuth = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target S3 Is Role Based Auth");
							if (isRoleBasedAuth != null && isRoleBasedAuth.trim().length() > 0) {
								ht.put("amazon.s3.isRoleBasedAuth", isRoleBasedAuth);
							}

							String s3TargetRegion = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target S3 Region");
							if (s3TargetRegion == null) {
								s3TargetRegion = "";
							}
							ht.put("Target S3 Region", s3TargetRegion);

							String s3TargetEndpoint = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target S3 Endpoint");
							if (s3TargetEndpoint == null) {
								s3TargetEndpoint = "";
							}
							ht.put("Target S3 Endpoint", s3TargetEndpoint);

							String s3TargetBucketName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target S3 Bucket Name");
							if (s3TargetBucketName == null) {
								s3TargetBucketName = "";
							}
							ht.put("Target S3 Bucket Name", s3TargetBucketName);

							targetPath = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target Path");
							if (targetPath == null) {
								targetPath = "";
							}
							ht.put("Target Path", targetPath);

							action = "S3";

							report.println("Target Type: S3");
							report.println("Target S3 Access Key: " + s3TargetAccessKey);
							report.println("Target S3 Secret Key: "
									+ (s3TargetSecretKey != null && s3TargetSecretKey.trim().length() > 0 ? "********" : s3TargetSecretKey));
							report.println("Target S3 Is Role Based Auth: " + isRoleBasedAuth);
							report.println("Target S3 Region: " + s3TargetRegion);
							report.println("Target S3 Bucket: " + s3TargetBucketName);
							report.println("Target S3 Path: " + targetPath);
							break;
						case "Azure":
							String azureConnectionString = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target Azure Connection String");
							// Azure connection string and container are passed only when
							// non-empty; the connection string is masked in the report.
							if (azureConnectionString != null && !azureConnectionString.isEmpty()) {
								ht.put("Target Azure Connection String", azureConnectionString);
							}

							String azureContainer = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target Azure Container");
							if (azureContainer != null && !azureContainer.isEmpty()) {
								ht.put("Target Azure Container", azureContainer);
							}

							targetPath = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target Path");
							if (targetPath == null) {
								targetPath = "";
							}
							ht.put("Target Path", targetPath);

							action = "Azure";

							report.println("Target Type: AZURE");
							report.println("Target AZURE AZURE_CONNECTION_STRING: "
									+ (azureConnectionString != null && !azureConnectionString.isEmpty() ? "********" : azureConnectionString));
							report.println("Target AZURE AZURE_CONTAINER: " + azureContainer);
							report.println("Target AZURE Path: " + targetPath);
							break;
					}
				} else if (emptyFileAction.equals("Error")) {
					// Error is the only Empty File Action that turns an empty file into a failed
					// job.
					exportFailed = true;
					if (debugEnabled) Debug.err.println("Empty file treated as error.");
				} else {
					action = "None";
				}

				StringBuffer msgs = new StringBuffer();
				// Success dependent options run only for a delivered file; a failure there fails
				// the job and sets the action to error.
				if (!exportFailed && (!isFileEmpty || emptyFileAction.equals("Continue"))) {
					if (!ScheduledActivitiesHelper.initiateSuccessDependentOptions(export, report, msgs)) {
						action = "error";
						exportErrors.append("Failed to process dependent operations: " + msgs);
						Debug.err.println("Failed to process dependent operations: " + msgs);
						report.println("Export not successful: dependent operations failed: " + msgs);
						exportFailed = true;
					}
				}

				// On failure the job record gets Error and its Export Now copy is reset to No.
				if (exportFailed) {
					update.put("Export Status", "Error");
					String exportNow = export.get("Export Now");
					if (exportNow == null) {
						exportNow = "";
					}
					if (exportNow.equals("Yes")) {
						update.put("Export Now", "No");
					}
				} else {
					// On success the file name and directory go back to the workflow, the parent
					// record gets Last Export Datetime, and Last Scheduled Export Datetime is set
					// only for a scheduled run that was not an Export Now run.
					update.put("Export Status", "Completed");

					ht.put("fileName", fileName);
					ht.put("directoryName", directoryName);

					// exportDate may have been shifted back by the delta offset, so the stored
					// last export time can be earlier than the actual run.
					exportUpdate.put("Last Export Datetime", timestampFormat3.format(exportDate));
					update.put("Export Execution Datetime", timestampFormat3.format(exportDate));
					String scheduledExport = export.get("Scheduled Export");
					String exportNow = export.get("Export Now");
					if (exportNow == null) {
						exportNow = "";
					}
					if (exportNow.equals("Yes")) {
						update.put("Export Now", "No");
					} else if (scheduledExport != null && scheduledExport.equals("Yes")) {
						exportUpdate.put("Last Scheduled Export Datetime", timestampFormat3.format(exportDate));
					}
				}
			} else {
				// the file could not be prepared
				update.put("Export Status", "Error");
				// Preparing the file failed, or post-processing did, so the collected errors are
				// stored on the job.
				update.put("Export Errors", exportErrors.toString());
				report.println("Export not successful: unable to prepare file: " + exportErrors);
				exportFailed = true;
			}
		} else {
			// No file name came back. If a job on this instance completed (e.g. a repository
			// export that exported 0 records) and Empty File Action is blank, Continue or Stop,
			// the run counts as an empty success with action None, and Continue also runs success
			// dependent options. Anything else, including an unknown type or a failed export,
			// marks the job Error with the collected messages.
			String emptyFileAction = export.get("Empty File Action");
			if (emptyFileAction == null || emptyFileAction.trim().length() == 0) {
				emptyFileAction = "Continue";
			}
			if (isJobCompleted && (emptyFileAction.equals("Continue") || emptyFileAction.equals("Stop"))) {
				action = "None";
				StringBuffer msgs = new StringBuffer();
				if (emptyFileAction.equals("Continue")) {
					if (!ScheduledActivitiesHelper.initiateSuccessDependentOptions(export, report, msgs)) {
						action = "error";
						exportErrors.append("Failed to process dependent operations: " + msgs);
						Debug.err.println("Failed to process dependent operations: " + msgs);
						report.println("Export not successful: dependent operations failed: " + msgs);
						exportFailed = true;
					}
				}

				if (exportFailed) {
					update.put("Export Status", "Error");
					String exportNow = export.get("Export Now");
					if (exportNow == null) {
						exportNow = "";
					}
					if (exportNow.equals("Yes")) {
						update.put("Export Now", "No");
					}
				} else {
					update.put("Export Status", "Completed");

					exportUpdate.put("Last Export Datetime", timestampFormat3.format(exportDate));
					update.put("Export Execution Datetime", timestampFormat3.format(exportDate));
					String scheduledExport = export.get("Scheduled Export");
					String exportNow = export.get("Export Now");
					if (exportNow == null) {
						exportNow = "";
					}
					if (exportNow.equals("Yes")) {
						update.put("Export Now", "No");
					} else if (scheduledExport != null && scheduledExport.equals("Yes")) {
						exportUpdate.put("Last Scheduled Export Datetime", timestampFormat3.format(exportDate));
					}
				}
			} else {
				update.put("Export Status", "Error");
				update.put("Export Errors", exportErrors.toString());
				report.println("Export not successful: " + exportErrors);
				exportFailed = true;
			}
		}

		// if there are errors, initiate error dependent options
		if (exportFailed) {
			// Error dependent options run for every failed job; if they also fail, the action
			// becomes error and their message is appended to Export Errors.
			StringBuffer msgs = new StringBuffer();
			if (!ScheduledActivitiesHelper.initiateErrorDependentOptions(export, report, msgs)) {
				action = "error";
				exportErrors.append("Failed to process error dependent operations: " + msgs);
				update.put("Export Errors", exportErrors.toString());
				Debug.err.println("Failed to process error dependent operations: " + msgs);
			}
		}

		// The job record is written only when something changed and the job key is known; a failed
		// write turns the action into error.
		if (update.size() > 0 && exportJob != null) {
			StringBuffer errors = new StringBuffer();
			boolean success = getEpimHelper().updateItemByKey("Scheduled Export Jobs",
							"Export Job", exportJob, update, false, false, errors);
			if (!success) {
				Debug.err.println("Unable to update Export Job: " + exportJob + ": " + errors);
				action = "error";
			}
		}

		if (exportUpdate.size() > 0 && exportName != null) {
			// update the scheduled export correlated with the export job if it exists
			Hashtable<String, String> existingExport = getEpimHelper().getItemByKey("Scheduled Exports", "Export Name", exportName, null);
			// The parent Scheduled Exports record is updated only if one with this Export Name
			// exists; jobs without a matching export definition skip this.
			if (existingExport != null && existingExport.size() > 0) {
				StringBuffer errors = new StringBuffer();
				if (debugEnabled) Debug.err.println("Updating export: " + exportName + " with: " + exportUpdate);
				boolean success = getEpimHelper().updateItemByKey("Scheduled Exports",
						"Export Name", exportName, exportUpdate, false, false, errors);
				if (!success) {
					Debug.err.println("Unable to update Scheduled Export: " + exportName + ": " + errors);
					action = "error";
				}
			}
		}

		// Closing the report flushes it, so the log is complete before a later step attaches it.
		report.close();
		if (reportFos != null) {
			try {
				reportFos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		ht.put("action", action);

		return ht;
	}


	/**
	 * Updates the # Processed, # Errors, Export Status and/or Export Errors fields in the Scheduled Export Jobs
	 * repository.   Does nothing if all arguments are null.
	 *
	 * @param exportJob - the unique key for the scheduled export job objects.
	 * @param recordsProcessed - the status to set the # Processed field in the Scheduled Export Jobs repository to.
	 * @param recordsWithErrors - the status to set the # Errors field in the Scheduled Export Jobs repository to.
	 * @param status - the status to set the Export Status field in the Scheduled Export Jobs repository to.
	 * @param exportErrors - the status to set the Export Errors field in the Scheduled Export Jobs repository to.
	 */
	public void updateExportJobStatus(String exportJob, String recordsProcessed, String recordsWithErrors, String status, String exportErrors) {
		// Same as the full overload, with no Download Link.
		updateExportJobStatus(exportJob, recordsProcessed, recordsWithErrors, status, null, exportErrors);
	}

	/**
	 * Updates the # Processed, # Errors, Export Status and/or Export Errors fields in the Scheduled Export Jobs
	 * repository.   Does nothing if all arguments are null.
	 *
	 * @param exportJob - the unique key for the scheduled export job objects.
	 * @param recordsProcessed - the status to set the # Processed field in the Scheduled Export Jobs repository to.
	 * @param recordsWithErrors - the status to set the # Errors field in the Scheduled Export Jobs repository to.
	 * @param status - the status to set the Export Status field in the Scheduled Export Jobs repository to.
	 * @param downloadLink - the link to set the Download Link field in the Scheduled Export Jobs repository to.
	 * @param exportErrors - the status to set the Export Errors field in the Scheduled Export Jobs repository to.
	 */
	public void updateExportJobStatus(String exportJob, String recordsProcessed, String recordsWithErrors, String status, String downloadLink, String exportErrors) {
		// update the status fields in the repository
		HashMap<String,String> update = new HashMap<String,String>();
		// Null arguments are left out, so only the given fields change; with all of them null the
		// map stays empty and updateExportJob writes nothing.
		if (recordsProcessed != null) { update.put("# Processed", recordsProcessed); }
		if (recordsWithErrors != null) { update.put("# Errors", recordsWithErrors); }
		if (status != null) { update.put("Export Status", status); }
		if (downloadLink != null) { update.put("Download Link", downloadLink); }
		if (exportErrors != null) { update.put("Export Errors", exportErrors); }
		updateExportJob(exportJob, update);
	}

	/**
	 * Updates the data in the Scheduled Export Job item with the export job string.
	 *
	 * @param exportJob the export job to update.
	 * @param update the set of values for the fields to update.
	 */
	void updateExportJob(String exportJob, HashMap<String,String> update) {
		// update the status fields in the repository
		if (update.size() > 0) {
			// The Last Export Update Datetime stamp is added only alongside a real change, so an
			// empty update never touches the record.
			update.put("Last Export Update Datetime", timestampFormat3.format(new Date()));
			StringBuffer errors = new StringBuffer();
			if (!getEpimHelper().updateItemByKey("Scheduled Export Jobs", "Export Job", exportJob, update, false, false, errors)) {
				Debug.err.println("Failed to update export record for " + exportJob + ": " + errors);
			}
		}
	}

	/**
	 * Builds the notification for a finished job from the action that earlier steps left in the
	 * work item. Success actions describe where the file went, a failed S3 or Azure transfer or
	 * any unrecognised action produces a failure message, and sendEmail carries whichever of Email
	 * Notify Success or Email Notify Failure applies. The returned table holds the recipient,
	 * subject, body, attachment list and an optional notice.
	 */
	public Hashtable<String, String> prepareExportEmail(NameSpace nameSpace) {
		// put any required values in here and return the Hashtable
		Hashtable<String, String> ht = new Hashtable<String, String>();
		properties = retrieveWorkItemProperties(nameSpace);
		// action is whatever processExportJob, or a transfer step after it, left in the work item.
		String action = properties.get("action");
		String exportJob = properties.get("Export Job");
		String fileName = properties.get("fileName");
		String reportFileName = "Export_" + exportJob + ".log";
		String body = null;
		String subject = null;
		String emailBody = null;
		String emailSubject = null;
		String sendEmail;
		String[] projectionList = getEpimHelper().allAttributesForRepository("Scheduled Export Jobs");
		Hashtable<String, String> export = getEpimHelper().getItemByKey("Scheduled Export Jobs", "Export Job", exportJob, projectionList);
		// A missing job record is replaced by a map holding only an error text, so the failure
		// message below can still be built.
		if (export == null) {
			export = new Hashtable<String, String>();
			export.put("Export Errors", "Unable to retrieve export job " + exportJob);
			Debug.err.println("FAILED To retrieve export job: " + exportJob);
		}
		String exportName = export.get("Export Name");
		subject =  "Successful Export: " + exportName;
		// Both notify flags default to Yes when unset.
		String emailNotifySuccess = export.get("Email Notify Success");
		if(emailNotifySuccess == null){
			emailNotifySuccess = "Yes";
		}
		String emailNotifyFailure = export.get("Email Notify Failure");
		if(emailNotifyFailure == null){
			emailNotifyFailure = "Yes";
		}
		// The recipient is Email To when set; otherwise Manager Login is resolved either as a
		// role's addresses or as a login's address.
		String userName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Manager Login");
		String userEmail = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Email To");
		if (userEmail == null || userEmail.trim().length() == 0) {
			if (userName == null || userName.trim().length() == 0) {
				Debug.err.println("User not defined");
			} else {
				if (emailUtil.isValidRole(userName)) {
					userEmail = emailUtil.getEmailAddressesForRole(userName);
				} else {
					userEmail = emailUtil.getEmailAddressForLogin(userName);
				}
			}
		}
		// With no address found, the email.toDefault setting is used and a notice line is appended
		// to any notice already in the work item.
		if (userEmail == null) {
			String message = "No e-mail address found for user " + userName;
			Debug.err.println(message);
			String notice = properties.get("email.notice");
			if (notice != null) {
				notice = notice + "\n" + message;
			} else {
				notice = message;
			}
			ht.put("email.notice", notice);
			userEmail = servicesProperties.getConfig("email.toDefault", "noDefaultDefined@mail.example");
		}
		ht.put("email.to", userEmail); // default
		emailSubject = null;
		emailBody = null;
		// Success notification unless a branch below switches to the failure flag.
		sendEmail = emailNotifySuccess;
		switch (action) {
			case "Email":
				// The address named in the body is the target e-mail set by processExportJob, not
				// the notification recipient.
				String emailRecipient = properties.get("email.to");
				body = "Export file " + fileName + " sent via e-mail to: " + emailRecipient;
				break;
			case "File":
				String targetPath = properties.get("Target Path");
				body = "Export file " + fileName + " copied to " + targetPath + " on the WEB Server.";
				break;
			case "FTP": {
				String ftpServer = properties.get("Target FTP");
				targetPath = properties.get("Target Path");
				body = "Export file " + fileName + " uploaded to " + targetPath + " on the FTP server: " + ftpServer + ".";
				break;
			}
			case "S3": {
				String s3BucketName = properties.get("Target S3 Bucket Name");
				targetPath = properties.get("Target Path");
				String targetEndpoint = properties.get("Target S3 Endpoint");
				String targetRegion = properties.get("Target S3 Region");
				if (targetRegion == null || targetRegion.trim().length() == 0) {
					targetRegion = "[Default]";
				}
				// transferStatus, filesFound, filesTransferred and errorMessage come from the
				// transfer step that ran before this one; only SUCCESS counts as success.
				String transferStatus = properties.get("transferStatus");
				String filesFound = properties.get("filesFound");
				String filesTransferred = properties.get("filesTransferred");
				String errorMessage = properties.get("errorMessage");
				if (transferStatus.equals("SUCCESS")) {
					body = "Export file " + fileName + " uploaded to S3 folder \"" + targetPath + "\" on the Amazon S3 bucket: " + s3BucketName + " in Region: " + targetRegion + " with Endpoint: " + targetEndpoint + ".";
				} else {
					// override the standard Successful e-mail message
					emailSubject = "Failed Scheduled Export: " + exportName;
					// A failed upload switches to the failure flag and also rewrites the job
					// record to Error with this body as its errors.
					sendEmail = emailNotifyFailure;
					body = "Export file " + fileName + " failed uploaded to folder \"" + targetPath + "\" on the Amazon S3 bucket: " + s3BucketName + " in Region: " + targetRegion + ".   with Endpoint: " + targetEndpoint + " Files Found: " + filesFound + " Files Transferred: " + filesTransferred + "  Errors: " + errorMessage;
					updateExportJobStatus(exportJob, null, null, "Error", null, body);
				}
				break;
			}
			case "Azure": {
				String azureConnectionString = properties.get("Target Azure Connection String");
				String azureContainer = properties.get("Target Azure Container");
				targetPath = properties.get("Target Path");
				String transferStatus = properties.get("transferStatus");
				String filesFound = properties.get("filesFound");
				String filesTransferred = properties.get("filesTransferred");
				String errorMessage = properties.get("errorMessage");
				if (transferStatus.equals("SUCCESS")) {
					body = "Export file " + fileName + " uploaded to Azure \"" + targetPath + "\" on the Azure Container: " + azureContainer;
				} else {
					// override the standard Successful e-mail message
					emailSubject = "Failed Scheduled Export: " + exportName;
					sendEmail = emailNotifyFailure;
					body = "Export file " + fileName + " failed uploaded to folder \"" + targetPath + "\" on the Azure Container: " + azureContainer + " Files Found: " + filesFound + " Files Transferred: " + filesTransferred + "  Errors: " + errorMessage;
					updateExportJobStatus(exportJob, null, null, "Error", null, body);
					body = "Export file empty - processing stopped.";
				}
				break;
			}
			// None means the file was empty and not delivered; it gets the success subject and the
			// success notify flag.
			case "None":
				// Exported file is empty so exit
				body = "Export file empty - processing stopped.";
				break;
			// Every other action, including error and export (no target matched), is reported as a
			// failure with the Export Errors stored on the job record.
			default:
				// Failure
				// override the standard Successful e-mail message
				emailSubject = "Failed Scheduled Export: " + exportName;
				String errors = export.get("Export Errors");
				emailBody = "The export " + exportName + "(" + exportJob + ") failed: " + errors;
				sendEmail = emailNotifyFailure;
				break;
		}
		// A subject or body set by a failure branch above wins; otherwise a configured Email
		// Subject or Email Body is used after substitution, and the built text only as the last
		// choice.
		if (emailSubject == null) {
			emailSubject = export.get("Email Subject");
			if (emailSubject != null) {
				emailSubject = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Email Subject");
			} else {
				emailSubject = subject;
			}
		}
		if (emailBody == null) {
			emailBody = export.get("Email Body");
			if (emailBody != null) {
				emailBody = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Email Body");
			} else {
				emailBody = body;
			}
		}
		// Each path is prefixed with a newline, so a non-empty list starts with one; with Email
		// Attach Logs not Yes the list stays empty.
		String attachFiles = "";
		String attachLogs = export.get("Email Attach Logs");
		if (attachLogs != null && attachLogs.equals("Yes")) {
			String systemLogDirectoryName = export.get("System Log Directory");
			String systemLogFile = export.get("System Log File");
			if (systemLogDirectoryName != null && systemLogDirectoryName.trim().length() > 0 && systemLogFile != null && systemLogFile.trim().length() > 0) {
				attachFiles = attachFiles + "\n" + systemLogDirectoryName + "/" + systemLogFile;
			}
			attachFiles = attachFiles + "\n" + directoryName + "/" + reportFileName;
		}
		ht.put("attachFiles", attachFiles);
		ht.put("email.subject", emailSubject);
		ht.put("email.body", emailBody);
		// sendEmail is the raw Email Notify value, Yes when unset.
		ht.put("sendEmail", sendEmail);
		return ht;
	}

	/**
	 * This method queries the database and creates a file whose contents will be uploaded to the target location.
	 *
	 * The following properties are read from the Scheduled Export Jobs repository for each view to export:
	 * 1. Export Type: 'View' queries the database, anything else queries the data mart.
	 * 2. View SQL must be a valid SQL query.
	 * 3. View Format must be TAB, COMMA, or XLSX.
	 * 4. Delta Export (Full or Delta)
	 * 5. Last Export Datetime indicates the last time this export job ran.
	 *
	 * @param fileName the name of file to be created in the export directory.
	 * @param export the set of export job attribute-values.
	 * @param ht the set of work item properties.
	 * @param report the PrintWriter log for the export process.
	 * @param exportErrors the contents of any errors from the export process.
	 * @return name of the export file.
	 */
	public String exportView(String fileName, Hashtable<String,String> export, Hashtable<String,String> ht, PrintWriter report, StringBuffer exportErrors) {
		// Runs the View SQL against the main database (View) or the data mart (any other type) and
		// writes every row to a timestamped file in the working directory, either delimited text
		// with a header row or an XLSX sheet. For delta runs [DELTA_DATETIME] and
		// [EXPORT_DATETIME] in the SQL are replaced before parameters are substituted. Progress
		// goes to # Processed about every ten seconds and the final count to # Exported; a failed
		// query, a failed XLSX write or an error while writing text rows returns null instead of
		// the file name.
		String actualFileName = null;
		String exportType = export.get("Export Type");
		String exportJob = export.get("Export Job");
		String deltaExport = export.get("Delta Export");
		String lastExportDatetimeStr = export.get("Last Export Datetime");
		String exportExecutionDatetimeStr = export.get("Export Execution Datetime");
		String exportEncoding = export.get("Export Encoding");
		// A blank Last Export Datetime makes [DELTA_DATETIME] become timestamp1970.
		if (lastExportDatetimeStr == null || lastExportDatetimeStr.trim().length() == 0) {
			lastExportDatetimeStr = timestamp1970;
		}
		report.println("Export Job: " + exportJob);
		report.println("Last Export: " + lastExportDatetimeStr);
		report.println("This Export: " + exportExecutionDatetimeStr);

		// Set delimiter according to View Format attribute
		boolean isXlsxTarget = false;
		String fileExtension = ".csv";
		// TAB maps to a tab, a missing value or COMMA to a comma, and XLSX selects a workbook; any
		// other value, e.g. a pipe, is used literally as the delimiter with a .csv extension.
		String delimiter = export.get("View Format");
		if (delimiter != null && delimiter.equals("TAB")) {
			delimiter = "\t";
		} else if (delimiter == null || delimiter.equals("COMMA")) {
			delimiter = ",";
		}
		if (delimiter.equals("XLSX")) {
			isXlsxTarget = true;
			fileExtension = ".xlsx";
		}
		report.println("Delimiter: " + delimiter);

		// get the viewSql from manager item
		String viewSql = export.get("View SQL");
		report.println("View SQL: " + viewSql);

		// The timestamp is appended with no separator and the extension is replaced: orders.txt
		// with COMMA becomes orders<stamp>.csv, and orders with XLSX becomes orders<stamp>.xlsx.
		// prepareFile later copies or converts this file to the configured name.
		int index = fileName.lastIndexOf(".");
		if (index < 0) {
			actualFileName = fileName + fileTimestampFormat.format(new Date()) + fileExtension;
		} else {
			actualFileName = fileName.substring(0, index) + fileTimestampFormat.format(new Date()) + fileExtension;
		}

		// edit the SQL for the delta export
		if (deltaExport != null && !deltaExport.equals("Full") && viewSql != null) {
			// Replacement happens only when Delta Export is set and not Full, e.g. WHERE Updated >
			// '[DELTA_DATETIME]' becomes WHERE Updated > '<last export time>'.
			viewSql = viewSql.replaceAll("\\[DELTA_DATETIME]", lastExportDatetimeStr).replaceAll("\\[EXPORT_DATETIME]", exportExecutionDatetimeStr);
		}

		// execute the viewSql
		DBQuery dbQuery;
		DBQueryPool queryPool;
		// Any type other than View, which from processExportJob means DataMart, reads the data
		// mart pool.
		if (exportType.equals("View")) {
			queryPool = dbQueryPool;
		} else {
			// Exports from the Data Mart
			queryPool = dataMartQueryPool;
		}
		dbQuery = queryPool.getQuery();
		if (debugEnabled) { Debug.err.println("Before viewSql=" + viewSql); }
		// Parameter substitution runs after the delta placeholders were replaced, so it sees the
		// already filled SQL.
		viewSql = ScheduledActivitiesHelper.substituteParameters(export, "View SQL", viewSql);
		report.println("Post-substitution view SQL: " + viewSql);
		if (debugEnabled) { Debug.err.println("After viewSql=" + viewSql); }
		dbQuery.setSql(viewSql, true);
		DBCursorResultSet results = null;
		try {
			// A failed query closes the connection and leaves results null, so no file is written
			// and null is returned.
			results = dbQuery.executeCursorQuery();
		} catch (SQLException e) {
			dbQuery.close();
			Debug.err.println("Unable to query view: " + e.getMessage());
			exportErrors.append("Unable to query view: " + e.getMessage());
			actualFileName = null;
		}
		if (results != null) {
			if (debugEnabled) { Debug.err.println("Query execution successful"); }
			int rownum = 0;
			String value;
			if (isXlsxTarget) {
				report.println("Generating Excel File");
				// SXSSFWorkbook keeps only the last 100 rows in memory and flushes older rows to
				// temporary files, which dispose() deletes at the end; every data cell uses the
				// builtin text format so values stay text in the sheet.
				SXSSFWorkbook outWb = new SXSSFWorkbook(100);
				CellStyle textFormatStyle = outWb.createCellStyle();
				textFormatStyle.setDataFormat((short) BuiltinFormats.getBuiltinFormat("text"));
				Sheet outSh = outWb.createSheet();
				// Row 0 is the header with the column names; data rows start at 1.
				Row headerRow = outSh.createRow(rownum++);
				for (int c = 0; c < results.getColumnCount(); c++) {
					Cell outCell = headerRow.createCell(c, Cell.CELL_TYPE_STRING);
					try {
						outCell.setCellValue(results.getColumnName(c));
					} catch (Exception e) {
						Debug.err.println("Failed to retrieve column header " + c + ": " + e.getMessage());
						report.println("Failed to retrieve column header " + c + ": " + e.getMessage());
						e.printStackTrace();
					}
				}
				long elapsed = System.currentTimeMillis();
				int totalRecordCount = 0;
				while (results.next()) {
					Row outRow = outSh.createRow(rownum++);
					for (int c = 0; c < results.getColumnCount(); c++) {
						value = null;
						try {
							value = results.getString(c);
						} catch (Exception e) {
							Debug.err.println("Failed to retrieve column " + c + " in row " + rownum + ": " + e.getMessage());
							report.println("Failed to retrieve column " + c + " in row " + rownum + ": " + e.getMessage());
							e.printStackTrace();
						}
						Cell outCell = outRow.createCell(c);
						outCell.setCellStyle(textFormatStyle);
						// SQL NULL becomes a blank cell, not an empty string.
						if (value != null) {
							outCell.setCellType(Cell.CELL_TYPE_STRING);
							outCell.setCellValue(value);
						} else {
							outCell.setCellType(Cell.CELL_TYPE_BLANK);
						}
					}
					totalRecordCount++;
					// Progress is written at most about every ten seconds: once more than 10,000
					// ms have passed since the last write, # Processed gets the running count and
					// # Errors is set to 0.
					if (System.currentTimeMillis() - elapsed > 10000) {
						elapsed = System.currentTimeMillis();
						updateExportJobStatus(exportJob, "" + totalRecordCount, "0", null, exportErrors.toString());
					}
				}
				results.close();
				HashMap<String, String> update = new HashMap<>();
				// The final count goes to # Exported.
				update.put("# Exported", Integer.toString(totalRecordCount));
				report.println("Total Records Processed: " + totalRecordCount);
				StringBuffer errors = new StringBuffer();
				getEpimHelper().updateItemByKey("Scheduled Export Jobs", "Export Job", exportJob, update, false, false, errors);
				if (debugEnabled) { Debug.err.println("Generate XLSX file."); }
				FileOutputStream out = null;
				// The workbook is written only after all rows were read; if the file cannot be
				// opened nothing is written and null is returned.
				try {
					out = new FileOutputStream(directoryName + "/" + actualFileName);
				} catch (FileNotFoundException e) {
					Debug.err.println("Failed to create file: " + directoryName + "/" + actualFileName + ": " + e.getMessage());
					report.println("Failed to create file: " + directoryName + "/" + actualFileName + ": " + e.getMessage());
					exportErrors.append("Failed to create file: " + directoryName + "/" + actualFileName + ": " + e.getMessage() + ";  ");
					e.printStackTrace();
				}
				if (out != null) {
					try {
						outWb.write(out);
					} catch (IOException e) {
						Debug.err.println("Failed to update XLSX file: " + e.getMessage());
						report.println("Failed to update XLSX file: " + e.getMessage());
						exportErrors.append("Failed to update XLSX file: " + e.getMessage() + ";  ");
						actualFileName = null;
					}
				} else {
					Debug.err.println("Unable to create " + directoryName + "/" + actualFileName);
					report.println("Unable to create " + directoryName + "/" + actualFileName);
					exportErrors.append("Unable to create " + directoryName + "/" + actualFileName + ";  ");
					actualFileName = null;
				}
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					// ignore
				}
				// dispose removes the temporary row files even when the write failed.
				outWb.dispose();
			} else {
				if (debugEnabled) { Debug.err.println("Creating export file: " + directoryName + "/" + actualFileName + " encoding=" + exportEncoding); }
				report.println("File Encoding: " + exportEncoding);
				// Delimited output goes through an OutputStreamWriter in Export Encoding, UTF-8
				// when blank.
				File file = new File(directoryName, actualFileName);
				FileOutputStream exportFos = null;
				OutputStreamWriter osw = null;
				PrintWriter exportWriter = null;
				try {
					exportFos = new FileOutputStream(file);
					osw = null;
					try {
						// An unsupported encoding leaves osw and exportWriter null; the file has
						// already been created empty and its name is still returned, so the
						// empty-file rules in processExportJob apply.
						if (exportEncoding == null || exportEncoding.trim().length() == 0) {
							exportEncoding = "UTF-8";
						}
						osw = new OutputStreamWriter(exportFos, exportEncoding);
					} catch (UnsupportedEncodingException e) {
						Debug.err.println("Invalid encoding option: " + exportEncoding + ": " + e.getMessage());
						e.printStackTrace();
					}
					if (debugEnabled) { Debug.err.println("Creating export writer"); }
					if (osw != null) {
						exportWriter = new PrintWriter(osw);
					}
				} catch (FileNotFoundException e) {
					Debug.err.println("Unable to create a file output stream for: " + directoryName + "/" + actualFileName + ": " + e.getMessage());
					e.printStackTrace();
				}
				if (exportWriter != null) {
					try {
						// output the header
						if (debugEnabled) { Debug.err.println("Output header.  ColumnCount=" + results.getColumnCount()); }
						// Header names follow the same quoting rule as the data values below.
						for (int i = 0; i < results.getColumnCount(); i++) {
							if (i > 0) { exportWriter.print(delimiter); }
							value = results.getColumnName(i);
							if (value == null) { value = ""; }
							// Quoting applies only to comma output: a value containing a comma, a
							// double quote, CR or LF is wrapped in quotes with inner quotes
							// doubled, so a"b,c is written as "a""b,c". Tab and other delimiters
							// are written raw.
							if (delimiter.equals(",") && (value.contains(delimiter) || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
								value = "\"" + value.replaceAll("\"", "\"\"") + "\"";
							}
							exportWriter.print(value);
						}
						exportWriter.println();
						long elapsed = System.currentTimeMillis();
						int totalRecordCount = 0;
						// Each row is written as it is read, with NULL written as an empty field.
						while (results.next()) {
							for (int i = 0; i < results.getColumnCount(); i++) {
								if (i > 0) { exportWriter.print(delimiter); }
								value = results.getString(i);
								if (value == null) { value = ""; }
								if (delimiter.equals(",") && (value.contains(delimiter) || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
									value = "\"" + value.replaceAll("\"", "\"\"") + "\"";
								}
								exportWriter.print(value);
							}
							exportWriter.println();
							totalRecordCount++;
							if (System.currentTimeMillis() - elapsed > 10000) {
								elapsed = System.currentTimeMillis();
								updateExportJobStatus(exportJob, "" + totalRecordCount, "0", null, exportErrors.toString());
							}
						}
						results.close();
						HashMap<String, String> update = new HashMap<>();
						update.put("# Exported", Integer.toString(totalRecordCount));
						report.println("Total Records Processed: " + totalRecordCount);
						// Only the delimited branch marks the job as completed.
						isJobCompleted = true;
						StringBuffer errors = new StringBuffer();
						getEpimHelper().updateItemByKey("Scheduled Export Jobs", "Export Job", exportJob, update, false, false, errors);
					} catch (Exception e) {
						// Any error while writing discards the result: null is returned and the
						// partly written file is left where it is.
						Debug.err.println("Unexpected error: " + e.getMessage());
						e.printStackTrace(Debug.getErr());
						exportErrors.append("Unexpected error while exporting view: " + e.getMessage() + ";  ");
						actualFileName = null;
						results.close();
					}
				} else {
					Debug.err.println("No export file created.");
				}
				// The PrintWriter is closed before the underlying streams; closing it also closes
				// osw and exportFos, so the later close calls have nothing left to do.
				if (exportWriter != null) {
					if (debugEnabled) { Debug.err.println("Closing exportWriter."); }
					exportWriter.flush();
					exportWriter.close();
				}
				if (exportFos != null) {
					try {
						if (debugEnabled) { Debug.err.println("Closing exportFos."); }
						exportFos.flush();
						exportFos.close();
						if (osw != null) {
							osw.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if (debugEnabled) { Debug.err.println("No results in query."); }
		}
		// The directory is handed to the workflow even when no file was produced.
		ht.put("directoryName", directoryName);
		// The connection goes back to whichever pool it came from.
		queryPool.freeQuery(dbQuery);
		return actualFileName;
	}


	/**
	 * Runs a repository export job, waits for it to complete and retrieves
	 * the exported file.
	 * @param fileName name (without path) of the destination file to write
	 * @param export repository export values from the properties
	 * @param report field for writing status to through-out this process
	 * @param exportErrors field to track errors in
	 * @return Actual name of the exported file, or null if no file was retrieved
	 */
	public String exportRepository(String fileName, Hashtable<String, String> export, PrintWriter report, StringBuffer exportErrors)
	{
		// Asks for an export of a whole repository or a saved set, optionally as the user named by
		// Manager Login, then polls the job every ten seconds until it completes, fails, is
		// aborted or exceeds Repository Timeout (Minutes). For delta types the saved set is
		// rebuilt first from items added or changed since the last export. Only a completed job
		// with at least one record leads to a file copy from the repository export directory.
		boolean runExport = true;

		String actualFileName = null;
		String exportJob = export.get("Export Job");

		String lastExportDatetimeStr = export.get("Last Export Datetime");
		if (lastExportDatetimeStr == null || lastExportDatetimeStr.trim().length() == 0)
			lastExportDatetimeStr = timestamp1970;
		String exportExecutionDatetimeStr = export.get("Export Execution Datetime");

		report.println("Export Job: " + exportJob);
		report.println("Last Export: " + lastExportDatetimeStr);
		report.println("This Export: " + exportExecutionDatetimeStr);
		
		// Borrowed only for the Transmission Option lookup and freed before returning.
		DBQuery dbQuery = dbQueryPool.getQuery();
		
		String managerLogin = export.get("Manager Login");
		String runAsManagerLogin = export.get("Run As Manager Login");
		boolean runAsManager = false;
		if ( runAsManagerLogin != null && runAsManagerLogin.equals("Yes") )
			runAsManager = true;
		
		report.println("Manager Login: " + managerLogin);
		report.println("Run as manager login: " + runAsManager);

		String savedSetName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,"Saved Set");
		String repositoryName = export.get("Repository Name");
		String userPreferenceName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,"Repository Preference");
		// searchConditions stays null and allConditions false, so the export covers the whole
		// repository or saved set.
		SearchCondition[] searchConditions = null;
		boolean allConditions = false;

		String exportLanguage = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,"Export Language");

		String transmissionOption = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,"Transmission Option");
		String separateFilesForCategoryAttributes = export.get("Separate Files for Category Attributes");
		String exportFormat = export.get("Repository Format"); 
		String exportEncoding = export.get("Export Encoding"); 

		SavedSet savedSet = null;
		String deltaExport = export.get("Delta Export");
		String additionalConditions = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,"Additional Conditions");
		String additionalConditionsAndOr = export.get("Additional Conditions (AND/OR)");

		if(debugEnabled)
			Debug.err.println("deltaExport="+deltaExport);
		// Delta types Add, Add or Change and Change, and Full with Additional Conditions, all
		// rebuild the named saved set: an existing one is deleted, a new one created and filled by
		// addDeltaItemsFromViewToSavedSet with the delta type, the last export time and the
		// translated conditions.
		if (deltaExport != null &&
			 (deltaExport.equals("Add")
				|| deltaExport.equals("Add or Change")
				|| deltaExport.equals("Change") 
				|| (deltaExport.equals("Full") && 
						additionalConditions != null && additionalConditions.trim().length() > 0)
				)
			 )
		{
			report.println("Delta Export: " + deltaExport);
			report.println("Additional Conditions: " + additionalConditions);
			if (additionalConditions != null && additionalConditions.trim().length() > 0)
			{
				// Placeholders in Additional Conditions are filled the same way as in view SQL.
				additionalConditions = additionalConditions.replaceAll("\\[DELTA_DATETIME]",lastExportDatetimeStr).replaceAll("\\[EXPORT_DATETIME]",exportExecutionDatetimeStr);
				report.println("Translated Additional Conditions: " + additionalConditions);
			}
			savedSet = getEpimHelper().getSavedSet(repositoryName,savedSetName);

			if (savedSet != null)
			{
				if(debugEnabled)
					Debug.err.println("deleting saved set: "+savedSetName);
				if (!getEpimHelper().deleteSavedSet(repositoryName,savedSetName))
				{
					Debug.err.println("Failed to delete saved set: "+savedSetName);
				}
				savedSet = null;
			}

			if(debugEnabled)
				Debug.err.println("creating saved set: "+savedSetName);
			if (getEpimHelper().createSavedSet(repositoryName, savedSetName, false))
				savedSet = getEpimHelper().getSavedSet(repositoryName, savedSetName);

			if(debugEnabled)
				Debug.err.println("savedSet="+savedSet+" lastExportDatetimeStr="+lastExportDatetimeStr);
			if (savedSet != null)
			{
				getEpimHelper().addDeltaItemsFromViewToSavedSet(repositoryName, savedSetName, deltaExport, lastExportDatetimeStr,
																		  additionalConditions,additionalConditionsAndOr);
			} 
			else
			{
				Debug.err.println("Failed to retrieve saved set: "+savedSetName+" on repository: "+repositoryName);
				// Without the saved set the delta cannot be applied, so no export is started and
				// the job fails with this message.
				runExport = false;
				exportErrors.append("Failed to create and populate delta saved set: "+savedSetName+" on repository: "+repositoryName);
			}
		}

		if (runExport)
		{
			int options = 1; // default
			if (userPreferenceName == null || userPreferenceName.trim().length() == 0)
				options = 3;  // used when no user preference is defined

			boolean useHelper = false;
			String parameters = null;
			
			// Export Language or Transmission Option selects the XML-driven export: a
			// com.mitevan.epim.webservice.ExportHelper is filled and serialised with toXml, and
			// export(parameters) is called instead of exportRepository or
			// exportRepositoryBySavedSet.
			if ((exportLanguage != null && exportLanguage.trim().length() > 0)
					|| (transmissionOption != null && transmissionOption.trim().length() > 0))
			{
				useHelper = true; 
				com.mitevan.epim.webservice.ExportHelper exportHelper = null;
				try
				{
				   exportHelper = new com.mitevan.epim.webservice.ExportHelper();
				}
				catch (Exception e1)
				{
					Debug.err.println("Failed to retrieve ExportHelper() instance");
					report.println("Failed to retrieve ExportHelper() instance");
					useHelper = false;
				}
				if(exportHelper!=null)
				{
					exportHelper.setRepository(getEpimHelper().getRepository(repositoryName));
					exportHelper.setSavedSet(savedSet);
					int outputFormat = 0;
					// The output format is the index of Repository Format in
					// Constants.REPOSITORY_FORMAT_CODE; a blank or unknown value gives index 0.
					if (exportFormat != null && exportFormat.trim().length() > 0)
					{
						for (int c=0; c < Constants.REPOSITORY_FORMAT_CODE.length; c++)
						{
							if (Constants.REPOSITORY_FORMAT_CODE[c].equals(exportFormat))
							{
								outputFormat = c;
								break;
							}
						}			
					}
					exportHelper.setOutputFormat(outputFormat);
					exportHelper.setEncodingOption(exportEncoding);
					// 0 is passed when no preference is configured or the named one is not found.
					long userPreferenceId = 0;
					if (userPreferenceName != null && userPreferenceName.trim().length() > 0)
					{
						StringBuffer errors = new StringBuffer();
						UserPreference userPreference = getEpimHelper().getUserPreference(userPreferenceName,repositoryName, errors);
						if (userPreference != null)
						{
							userPreferenceId = userPreference.getUserPreferenceId();
						}
						else
						{
							Debug.err.println("Failed to retrieve user preference: "+userPreferenceName+": "+errors);
							report.println("Failed to retrieve user preference: "+userPreferenceName+": "+errors);
						}				
					}
					exportHelper.setUserPreferenceId(userPreferenceId);
					int transmissionId = 0;
					if (transmissionOption != null && transmissionOption.trim().length() > 0)
					{
						// quotes are doubled so the name stays a single SQL string literal
						dbQuery.setSql("SELECT TRANSMISSION_OPTION_ID FROM B_TRANSMISSION_OPTION WHERE NAME = '"+transmissionOption.replace("'", "''")+"'",true);
						try
						{
							// Only the first row's first column is used; an unparsable id leaves
							// transmissionId at 0.
							DBResultSet results = dbQuery.executeQuery();
							if (results != null && results.next())
							{
								String transmissionIdNumber = results.getString(0);
								try
								{
									 transmissionId = Integer.parseInt(transmissionIdNumber);
								}
								catch (Exception e)
								{
									Debug.err.println("Failed to parse transmission option: "+results.getString(0));
								}
							}
						}
						catch (Exception e)
						{
							Debug.err.println("Failed to retrieve transmission ID query: "+dbQuery.getSql()+": "+e.getMessage());
							dbQuery.close();
						}
					}
					long splitFileValue = 0;
					exportHelper.setTransmissionId(transmissionId);
					exportHelper.setProjectionFlag(options);
					exportHelper.setLanguageExt(exportLanguage);
					// Split files are requested only for exactly Yes.
					if ( separateFilesForCategoryAttributes != null && separateFilesForCategoryAttributes.contentEquals("Yes") )
					{
						exportHelper.setSplitFileOption(1);
					}
					parameters = exportHelper.toXml();
				}
			}
			StringBuffer errors = new StringBuffer();
			long jobId = 0L;
				
			boolean launchJob = true;
			// With Run As Manager Login the job is started from a separate EpimHelper logged in as
			// the manager and logged out right after; if the login fails, launchJob stays true and
			// the job is started as the system below.
			if ( runAsManager )
			{
				EpimHelper runAsEpimHelper = new EpimHelper();
				Session managerSession = runAsEpimHelper.loginToEpimAs( managerLogin );
				
				if ( managerSession != null )
				{
					if(useHelper)
					{
						if(debugEnabled)
							Debug.err.println("calling export for manager login: " + managerLogin + ":  parameters="+parameters);
						jobId = runAsEpimHelper.export(parameters, errors);
					}
					else 
					{
						// Without the helper, a named saved set selects
						// exportRepositoryBySavedSet, otherwise the whole repository is exported.
						if (savedSetName!= null && savedSetName.trim().length() > 0) 
						{
							if(debugEnabled)
								Debug.err.println("calling exportRepositoryBySavedSetfor manager login: " + managerLogin + ":  repositoryName="+repositoryName+", savedSetName="+savedSetName+", searchConditions="+ Arrays.toString(searchConditions)+", userPreferenceName="+userPreferenceName+", options="+options);
							jobId = runAsEpimHelper.exportRepositoryBySavedSet(repositoryName, savedSetName, searchConditions, allConditions, 
						                                                         userPreferenceName, options, errors);
						}
						else 
						{
							if(debugEnabled)
								Debug.err.println("calling exportRepositoryfor manager login: " + managerLogin + ":  repositoryName="+repositoryName+", searchConditions="+ Arrays.toString(searchConditions)+", userPreferenceName="+userPreferenceName+", options="+options);
						   jobId = runAsEpimHelper.exportRepository(repositoryName, searchConditions, allConditions, userPreferenceName, options, errors);
						}
				   }
					
					runAsEpimHelper.logout(managerSession);
					launchJob = false;
				}
				else
				{
					Debug.err.println("Failed to logon as " + managerLogin + ".  Trying as system.");	
					report.println("Failed to logon as " + managerLogin + ".  Running job as system.");	
				}
			}
			
			if ( launchJob )
			{
				if(useHelper)
				{
					if(debugEnabled)
						Debug.err.println( "calling export:  parameters="+parameters);
					jobId = getEpimHelper().export(parameters, errors);
				}
				else 
				{
					if (savedSetName!= null && savedSetName.trim().length() > 0) 
					{
						if(debugEnabled)
							Debug.err.println("calling exportRepositoryBySavedSet:  repositoryName="+repositoryName+", savedSetName="+savedSetName+", searchConditions="+ Arrays.toString(searchConditions)+", userPreferenceName="+userPreferenceName+", options="+options);
						jobId = getEpimHelper().exportRepositoryBySavedSet(repositoryName, savedSetName, searchConditions, allConditions, 
																								 userPreferenceName, options, errors);
					}
					else 
					{
						if(debugEnabled)
							Debug.err.println("calling exportRepository:  repositoryName="+repositoryName+", searchConditions="+ Arrays.toString(searchConditions)+", userPreferenceName="+userPreferenceName+", options="+options);
					   jobId = getEpimHelper().exportRepository(repositoryName, searchConditions, allConditions, userPreferenceName, options, errors);
					}
				}
			}

			if(debugEnabled)
				Debug.err.println("Returned from export call - jobId="+jobId);
			// A job id of 0 or less means the job was not started; the errors from the call are
			// added to exportErrors.
			if (jobId > 0L)
			{
				 report.println("Export initiated job ID="+jobId);
				 long elapsed = System.currentTimeMillis();
				 String repositoryTimeoutStr = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,"Repository Timeout (Minutes)");

				 // Default timeout of 30 minutes (1,800,000 ms), replaced by Repository Timeout
				 // (Minutes) when it parses, e.g. 45 gives 2,700,000 ms; a missing or non-numeric
				 // value keeps the default.
				 long timeoutMillis = 1000L * 60 * 30;
				 try
				 {
					 timeoutMillis = Long.parseLong(repositoryTimeoutStr) * 60 * 1000;
				 }
				 catch (Exception e)
				 {
					 Debug.err.println("Fialed to parse Repository Timeout (Minutes)="+repositoryTimeoutStr);
				 }

				 if(debugEnabled)
					 Debug.err.println("ExportData.exportRepository:  Job initiated - waiting for completion");

				 HashMap<String,String> jobResults = new HashMap<String,String>();
				 errors = new StringBuffer();
				 boolean waitForJob = true;
				 boolean exported = false;
				 StringBuffer jobErrors = new StringBuffer();

				 // Each pass reads the job status, copies the running count and log file name to
				 // the job record, and stops on completed, error (including status 4), aborted or
				 // abort attempt. Only the still-running case checks the timeout and then sleeps
				 // 10 s, so the default 30 minutes allow roughly 180 polls.
				 while(waitForJob)
				 {
					 jobResults = getEpimHelper().getJobStatus(jobId, errors);
					 if (errors.length() > 0)
					 {
						 jobErrors.append("getJobStatus: "+errors+"\n");
						 errors = new StringBuffer();
					 }

					 if(debugEnabled)
						 Debug.err.println("ExportData.exportRepository:  jobResults="+jobResults);

					 // Update scheduled export job with current status
					 HashMap<String,String> update = new HashMap<String,String>();
					 // Intermediate counts are written to # Exported while the job runs.
					 String numRecords = jobResults.get(EpimHelper.JOB_PROCESSING_COUNT);
					 if (numRecords != null)
					 {
						 update.put("# Exported", numRecords);
					 }

					 String systemLogFile = jobResults.get(EpimHelper.JOB_LOG_FILE);
					 if(systemLogFile!=null)
					 {
						 update.put("System Log File", systemLogFile);
						 update.put("System Log Directory", logDirectoryName);
						 // The log file name is also put into the export map, where
						 // processExportJob reads it when attaching logs to an e-mail.
						 export.put("System Log File", systemLogFile);
						 export.put("System Log Directory", logDirectoryName);
					 }
					 if (update.size() > 0)
					 {
						 getEpimHelper().updateItemByKey("Scheduled Export Jobs","Export Job",exportJob,update,false,false,errors); 
						 if (errors.length() > 0)
						 {
							 jobErrors.append("updateItemByKey: "+errors+"\n");
							 errors = new StringBuffer();
						 }
					 }

					 String statusSubstr = jobResults.get(EpimHelper.JOB_STATUS);
					 if (statusSubstr == null)
						 statusSubstr = "";

					 if (statusSubstr.equals(EpimHelper.EXPORT_JOB_COMPLETED))
					 {
						 exported = true;
						 waitForJob = false;
						 report.println("Export job completed successfully.");
					 }
					 else if (statusSubstr.equals(EpimHelper.EXPORT_JOB_ERROR) || statusSubstr.equals("4"))
					 {
						 exportErrors.append("Export failed with an error.  Please check the ePIM Log Files");
						 exported = false;
						 waitForJob = false;
						 report.println("Export failed with an error: "+statusSubstr);
					 }
					 else if (statusSubstr.equals(EpimHelper.EXPORT_JOB_ABORTED) || statusSubstr.equals(EpimHelper.EXPORT_JOB_ABORT_ATTEMPT))
					 {
						 exportErrors.append("Export aborted by a user.");
						 exported = false;
						 waitForJob = false;
						 report.println("Export aborted by a user.");
					 }
					 else
					 {
						 // Once the limit is passed the loop still sleeps one last 10 s before
						 // ending.
						 if (System.currentTimeMillis() - elapsed > timeoutMillis)
						 {
							 exportErrors.append("Export did not complete in " + repositoryTimeoutStr + " minutes.");
							 report.println("Export timed out after " + repositoryTimeoutStr + " minutes.");
							 exported = false;
							 waitForJob = false;
						 }
						 try
						 {
							 Thread.sleep(10000);
						 }
						 catch (Throwable e)
						 {
						 }
					 }
				 }

				 // Errors from status reads and record updates during polling are only logged;
				 // they do not fail the export.
				 if (jobErrors.length() > 0)
				 {
					 Debug.err.println("errors reported while waiting for job: "+jobErrors);
				 }

				 if (exported)
				 {
					 if(debugEnabled)
						 Debug.err.println("Export completed - process results: "+jobResults);

					 // Retrieve the file name returned
					 int numRecords = 0;
					 String numRecordsStr = jobResults.get(EpimHelper.JOB_PROCESSING_COUNT);
					 if (numRecordsStr != null)
					 {
						 try
						 {
							 numRecords = Integer.parseInt(numRecordsStr);
						 }
						 catch (Exception e)
						 {
						 }
					 }
					 // The job counts as completed even with zero records, which lets
					 // processExportJob treat the missing file as an empty success.
					 isJobCompleted = true;
					 report.println("Number of records in export: "+numRecords);

					 // With 0 records, or an unparsable count, no file is fetched and null is
					 // returned.
					 if (numRecords > 0)
					 {
						 // retrieveFile copies the job's file from the repository export directory
						 // into the working directory under the same name.
						 actualFileName = jobResults.get(EpimHelper.JOB_FILE_NAME);
						 if(!retrieveFile(epimExportDirectoryName, actualFileName, fileName, exportErrors))
							 actualFileName = null;
					 }
				 }
			}
			else
			{
				Debug.err.println("Job not initiated: "+errors);
				exportErrors.append("Export Job not initiated: "+errors+";  ");
			}
		}
		dbQueryPool.freeQuery(dbQuery);
		
		return actualFileName;
	}

  /**
   * Runs the export job described by the scheduled export settings, waits for it to finish and
   * retrieves the produced file.
   *
   * @return the name of the retrieved export file, or null if the export or the retrieval failed
   */
  public String exportTemplate(String fileName, Hashtable<String, String> export, Hashtable<String, String> ht, PrintWriter report, StringBuffer exportErrors) {
    // Builds a publish specification for a template export, starts it with publish() (optionally
    // as the manager), polls it like exportRepository and copies the produced file from the
    // publication directory. Items come from a rebuilt delta saved set, or from listed root and
    // linked saved sets and text search configs; on the PublishHelper path, having none of these
    // outputs all items. The XML comes from PublishHelper when Export Language or Transmission
    // Option is set, otherwise from the unqualified ExportHelper, a different class from the one
    // used in exportRepository.
    String actualFileName = null;
    boolean runExport = true;

    if (debugEnabled) {
      Debug.err.println("fileName=" + fileName + " export=" + export);
    }

    report.println("File Name: " + fileName);

    String exportJob = export.get("Export Job");
    String lastExportDatetimeStr = export.get("Last Export Datetime");
    if (lastExportDatetimeStr == null || lastExportDatetimeStr.trim().length() == 0) {
      lastExportDatetimeStr = timestamp1970;
    }

    String exportExecutionDatetimeStr = export.get("Export Execution Datetime");
    report.println(messageHelper.formatMessage(locale, "scheduledExport.report.exportJob", new Object[]{exportJob}));
    report.println(messageHelper.formatMessage(locale, "scheduledExport.report.lastExport", new Object[]{lastExportDatetimeStr}));
    report.println(messageHelper.formatMessage(locale, "scheduledExport.report.thisExport", new Object[]{exportExecutionDatetimeStr}));
    if (debugEnabled) {
      Debug.err.println("exportJob=" + exportJob + " lastExportDatetimeStr=" + lastExportDatetimeStr);
    }

    String managerLogin = export.get("Manager Login");
    String runAsManagerLogin = export.get("Run As Manager Login");
    boolean runAsManager = false;
    if (runAsManagerLogin != null && runAsManagerLogin.equals("Yes")) {
      runAsManager = true;
    }
    report.println("Manager Login: " + managerLogin);
    report.println("Run as manager login: " + runAsManager);

    // Now retrieve settings to create the publish XML:
    String repositoryName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Repository Name");

    String savedSetName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Saved Set");
    String exportTemplateName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Export Template");

    long publicationContextId = 0;
    PubContext pubContext = null;
    // The publication context is looked up by the Export Template name, and only when a Repository
    // Name is set; otherwise its id stays 0.
    if (repositoryName != null && repositoryName.trim().length() > 0) {
      pubContext = getEpimHelper().getPublicationContextByName(exportTemplateName);
    }
    if (pubContext != null) {
      publicationContextId = pubContext.getPubContextId();
    } else {
      report.println("\tFailed to retrieve Publication Context for Export Template: " + exportTemplateName);
      if (debugEnabled) Debug.err.println("Failed to retrieve Publication Context for Export Template: " + exportTemplateName);
    }

    String damRoot = servicesProperties.getConfig("DAMRoot");
    // DAMRoot gets a trailing separator when it lacks one, e.g. /data/dam becomes /data/dam/.
    if (damRoot != null && !damRoot.endsWith("/") && !damRoot.endsWith("\\")) {
      damRoot = damRoot + "/";
    }

    String imageTypes = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "ImageType");
    String imageContexts = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Image Context");

    String exportIncludeImages = export.get("Export Include Images");
    // Image packaging is requested only for Export Include Images = Yes, compared ignoring case.
    String createImageZip = "no";
    if (exportIncludeImages != null && exportIncludeImages.equalsIgnoreCase("Yes")) {
      createImageZip = "yes";
    }

    StringBuilder savedSetIds = new StringBuilder();
    ArrayList<Long> savedSetIdList = new ArrayList<Long>();

    String deltaExport = export.get("Delta Export");
    String additionalConditions = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Additional Conditions");
    String additionalConditionsAndOr = export.get("Additional Conditions (AND/OR)");
    if (debugEnabled) {
      Debug.err.println("deltaExport=" + deltaExport + " additionalConditions=" + additionalConditions +
          " additionalConditionsAndOr=" + additionalConditionsAndOr);
    }
    // The delta rebuild works as in exportRepository; the rebuilt set becomes the only saved set
    // in the specification.
    if (deltaExport != null && (deltaExport.equals("Add") || deltaExport.equals("Add or Change") || deltaExport.equals("Change") ||
        (deltaExport.equals("Full") && additionalConditions != null && additionalConditions.trim().length() > 0))) {
      report.println("Delta Export: " + deltaExport);
      report.println("Additional Conditions: " + additionalConditions);
      if (additionalConditions != null && additionalConditions.trim().length() > 0) {
        additionalConditions = (additionalConditions.replaceAll("\\[DELTA_DATETIME]",lastExportDatetimeStr)).replaceAll("\\[EXPORT_DATETIME]", exportExecutionDatetimeStr);
        report.println("Translated Additional Conditions: " + additionalConditions);
      }
      SavedSet savedSet = getEpimHelper().getSavedSet(repositoryName, savedSetName);

      if (savedSet != null) {
        if (debugEnabled) Debug.err.println("deleting saved set: " + savedSetName);
        if (!getEpimHelper().deleteSavedSet(repositoryName, savedSetName)) {
          Debug.err.println("Failed to delete saved set: " + savedSetName);
        }
        savedSet = null;
      }
      if (debugEnabled) Debug.err.println("creating saved set: " + savedSetName);
      if (getEpimHelper().createSavedSet(repositoryName, savedSetName, false)) {
        savedSet = getEpimHelper().getSavedSet(repositoryName, savedSetName);
      }

      if (debugEnabled) Debug.err.println("savedSet=" + savedSet + " lastExportDatetimeStr=" + lastExportDatetimeStr);

      if (savedSet != null) {
        getEpimHelper().addDeltaItemsFromViewToSavedSet(repositoryName, savedSetName, deltaExport,
            lastExportDatetimeStr, additionalConditions, additionalConditionsAndOr);
        savedSetIds.append("" + savedSet.getSavedSetId());
        savedSetIdList.add(savedSet.getSavedSetId());
      } else {
        Debug.err.println("Failed to retrieve saved set: " + savedSetName + " on repository: " + repositoryName);
        exportErrors.append("Failed to create and populate delta saved set: " + savedSetName + " on repository: " + repositoryName);
        runExport = false;
      }
      if (debugEnabled) {
        Debug.err.println("savedSetIds=" + savedSetIds);
      }

    } else {
      // Without a delta, saved sets come from the comma-separated root list, looked up in
      // Repository Name, and from linked sets paired by position with Linked Repository Name.
      // Example: sets A,B with repositories R1,R2 use A in R1 and B in R2; lists of different
      // lengths use no linked set at all. Root sets not found are logged, missing linked sets are
      // skipped silently.
      String rootRepositorySavedSets = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Root Repository Saved Sets");
      String linkedRepositorySavedSets = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Linked Repository Saved Set");
      String linkedRepositoryNames = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Linked Repository Name");

      if (debugEnabled) {
        Debug.err.println("rootRepositorySavedSets=" + rootRepositorySavedSets + "  linkedRepositorySavedSets=" + linkedRepositorySavedSets + "  linkedRepositoryNames=" + linkedRepositoryNames);
      }

      // Names are split on commas only; spaces around them stay part of the name.
      if (rootRepositorySavedSets != null) {
        String[] savedSets = rootRepositorySavedSets.split(",");
        if (savedSets != null) {
          for (String set : savedSets) {
            SavedSet rootSavedSet = getEpimHelper().getSavedSet(repositoryName, set);
            if (rootSavedSet != null) {
              if (savedSetIds.length() > 0) savedSetIds.append(",");
              savedSetIds.append("" + rootSavedSet.getSavedSetId());
              savedSetIdList.add(rootSavedSet.getSavedSetId());
            } else {
              Debug.err.println("rootSavedSets=" + set + " not found");
            }
          }
        } else {
          Debug.err.println("No rootSavedSets");
        }
      }
      if (linkedRepositorySavedSets != null && linkedRepositoryNames != null) {
        String[] savedSets = linkedRepositorySavedSets.split(",");
        String[] linkedRepositories = linkedRepositoryNames.split(",");
        if (savedSets != null && linkedRepositories != null && savedSets.length == linkedRepositories.length) {
          for (int i = 0; i < savedSets.length; i++) {
            SavedSet linkedSavedSet = getEpimHelper().getSavedSet(linkedRepositories[i], savedSets[i]);
            if (linkedSavedSet != null) {
              if (savedSetIds.length() > 0) savedSetIds.append(",");
              savedSetIds.append("" + linkedSavedSet.getSavedSetId());
              savedSetIdList.add(linkedSavedSet.getSavedSetId());
            }
          }
        }
      }
    }
    if (debugEnabled) {
      Debug.err.println("savedSetIds=" + savedSetIds);
    }

    if (runExport) {
      String publicationHierarchyName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Publication Hierarchy");
      long publicationHierarchyId = 0;
      // An unknown Publication Hierarchy leaves its id at 0.
      CodeSet publicationHierarchy = getEpimHelper().getCodeSet(publicationHierarchyName);
      if (publicationHierarchy != null) {
        publicationHierarchyId = publicationHierarchy.getCodeSetId();
      }

      // A missing as-of date is passed as an empty string.
      String publicationAsOfDate = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Publication As Of Date");
      if (publicationAsOfDate == null) publicationAsOfDate = "";
      String includeNullValues = export.get("Export Include Null Values");
      String outputToFile = export.get("Output To File");
      String outputToTable = export.get("Output To Table");
      String savedSetIdString = savedSetIds.toString();

      // Encoding option.
      String exportEncoding = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Export Encoding");
      if(exportEncoding == null || exportEncoding.trim().length() == 0) {
    	  exportEncoding = "UTF-8";
      }

      // The data source is Staging unless the repository's type is 2 or, when the type is null,
      // its name ends with Production.
      String exportSource = "Staging";
      if (repositoryName != null) {
        Repository repository = getEpimHelper().getRepository(repositoryName);
        if (debugEnabled) {
          Debug.err.println("repository=" + repository);
        }
        if (repository != null) {
          Long repositoryType = repository.getRepositoryType();
          if (debugEnabled) {
            Debug.err.println("repositoryType=" + repositoryType);
          }
          if (repositoryType != null) {
            if (repositoryType == 2) exportSource = "Production";
          } else {
            if (repositoryName.endsWith("Production")) exportSource = "Production";
          }
        }
      }
      if (debugEnabled) Debug.err.println("exportSource=" + exportSource);

      // get the optional Language List
      String exportLanguages = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Export Language");
      ArrayList<Long> langList = new ArrayList<Long>();

      // Languages are listed by extension; extensions that do not resolve are left out.
      if (exportLanguages != null && exportLanguages.trim().length() > 0) {
    	String[] languages = exportLanguages.split(",");
    	if(languages != null) {
    		for (String s : languages) {
    			Language language = getEpimHelper().getLanguageByExtension(s);
    			if (language != null) {
    				Long exportLanguageId = language.getLanguageId();
    				langList.add(exportLanguageId);
    				if (debugEnabled) Debug.err.println("Language=" + s + "  id=:" + exportLanguageId);
    			}
			}
    	}
      }

      //retrieve transmissionId from B_Transmission_Option table based on export transmission Option.
      String transmissionOption = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Transmission Option");
      long transmissionId = 0;
      if (transmissionOption != null && transmissionOption.trim().length() > 0) {
        // This lookup uses its own pooled query, freed right after.
        DBQuery dbQuery = dbQueryPool.getQuery();
        dbQuery.setSql("SELECT TRANSMISSION_OPTION_ID FROM B_TRANSMISSION_OPTION WHERE NAME = '" + transmissionOption.replace("'", "''") + "'", true);
        if (debugEnabled) {
          Debug.err.println("Transmission option SQL=" + dbQuery.getSql());
        }
        try {
          DBResultSet results = dbQuery.executeQuery();
          if (results != null && results.next()) {
            String transmissionIdNumber = results.getString(0);
            try {
              transmissionId = Integer.parseInt(transmissionIdNumber);
            } catch (Exception e) {
              Debug.err.println("Failed to parse transmission option: " + results.getString(0));
            }
          }
        } catch (Exception e) {
          Debug.err.println("Failed to retrieve transmission ID query: " + dbQuery.getSql() + ": " + e.getMessage());
          dbQuery.close();
        }
        dbQueryPool.freeQuery(dbQuery);
      }
      if (debugEnabled) {
        Debug.err.println("transmissionId=" + transmissionId);
      }


      ArrayList<TextSearchConfig> textSearchList = new ArrayList<TextSearchConfig>();
      // get the optional Root Repository Search Configs
      String rootRepositorySearchConfigs = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Root Repository Search Configs");
      // get the optional Linked Repository Search Config
      String linkedRepositorySearchConfigs = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Linked Repository Search Config");
      // get the optional Linked Search Repository Name
      String linkedSearchRepositoryNames = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Linked Search Repository Name");

      if (debugEnabled) {
        Debug.err.println("rootRepositorySearchConfigs={" +  rootRepositorySearchConfigs + "}");
      }
      if (debugEnabled) {
        Debug.err.println("linkedRepositorySearchConfigs={" +  linkedRepositorySearchConfigs + "}");
      }
      if (debugEnabled) {
        Debug.err.println("linkedSearchRepositoryNames={" +  linkedSearchRepositoryNames + "}");
      }

      // Root search configs are looked up in Repository Name; linked ones pair by position with
      // Linked Search Repository Name, and unequal list lengths drop all linked configs.
      if (rootRepositorySearchConfigs != null && rootRepositorySearchConfigs.length() > 0) {
        String[] savedSearches = rootRepositorySearchConfigs.split(",");
        if (savedSearches != null) {
          for (String search : savedSearches) {
            TextSearchConfig savedSearch = getEpimHelper().getTextSearchConfig(repositoryName, search);
            if (savedSearch != null) {
              textSearchList.add(savedSearch);
            }
          }
        }
      }
      //get Linked Repository Search Config
      if (linkedRepositorySearchConfigs != null && linkedRepositorySearchConfigs.length() > 0
          && linkedSearchRepositoryNames != null && linkedSearchRepositoryNames.length() > 0) {
        String[] savedSearches = linkedRepositorySearchConfigs.split(",");
        String[] linkedRepositories = linkedSearchRepositoryNames.split(",");
        if (savedSearches != null && linkedRepositories != null && savedSearches.length == linkedRepositories.length) {
          for (int i = 0; i < savedSearches.length; i++) {
            TextSearchConfig savedSearch = getEpimHelper().getTextSearchConfig(linkedRepositories[i], savedSearches[i]);
            if (savedSearch != null) {
              textSearchList.add(savedSearch);
            }
          }
        }
      }
      if (debugEnabled) {
        Debug.err.println("textSearchList=" + textSearchList);
      }

      String publishXml = null;
      // PublishHelper is used only when languages or a transmission option are set; otherwise, or
      // if it cannot be created, publishXml stays null and the ExportHelper below builds the XML.
      if ((exportLanguages != null && exportLanguages.trim().length() > 0) || (transmissionOption != null && transmissionOption.trim().length() > 0)) {
        PublishHelper publishHelper = null;
        try {
          publishHelper = new PublishHelper();
        } catch (Exception e) {
          Debug.err.println("Failed to retrieve PublishHelper() instance");
          report.println("Failed to retrieve PublishHelper() instance");
        }
        if (publishHelper != null) {
          // exportSource is applied to both the data type and the saved-set data type.
          publishHelper.setDataType(exportSource);
          publishHelper.setSavedSetDataType(exportSource);

          publishHelper.setEncodingOption(exportEncoding);
          //image Context list
          ArrayList<String> imageContextList = new ArrayList<String>();
          // Image Context and ImageType are read again here and split on commas into lists.
          String imageContext = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Image Context");
          if (imageContext != null && imageContext.trim().length() > 0) {
            String[] contexts = imageContext.split(",");
            if  (contexts != null) {
              for (String s : contexts) {
                imageContextList.add(s);
              }
            }
          }
          publishHelper.setImageContextList(imageContextList);

          //image Type list
          ArrayList<String> imageTypeList = new ArrayList<String>();
          String imageType = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "ImageType");
          if (imageType != null && imageType.trim().length() > 0) {
            String[] types = imageType.split(",");
            if (types != null) {
              for (String s : types) {
                imageTypeList.add(s);
              }
            }
          }
          publishHelper.setImageTypeList(imageTypeList);

          //Set language list.
          publishHelper.setLangList(new ArrayList<Long>(langList));

          //output all items
          String outputAllItem = "0";
          // With no saved sets and no text searches the whole data source is output (outputAllItem
          // 1).
          if (savedSetIdList.size() == 0 && textSearchList.size() == 0) {
            outputAllItem = "1";
          }
          if (debugEnabled) Debug.err.println("outputAllItem=" + outputAllItem);
          publishHelper.setOutputAllItem(outputAllItem);

          publishHelper.setOutputEncoding(exportEncoding);
          // Yes becomes 1; any other value, including null, is passed unchanged.
          if (includeNullValues != null && includeNullValues.equals("Yes")) {
            includeNullValues = "1";
          }
          if (debugEnabled) {
            Debug.err.println("includeNullValues=" + includeNullValues);
          }
          publishHelper.setOutputNullAttrValue(includeNullValues);
          publishHelper.setPendingValueDate(publicationAsOfDate);
          publishHelper.setPubContext(pubContext);
          publishHelper.setSavedSetDataType(exportSource);
          publishHelper.setSavedSetIdList(savedSetIdList);
          if (textSearchList.size() > 0) {
            if (debugEnabled) Debug.err.println("Attempting to setTextSearchListFromTSC");
            try {
              publishHelper.setTextSearchListFromTSC(textSearchList);
            } catch (Exception e) {
              Debug.err.println("setTextSearchListFromTSC failed: " + e.getMessage());
              e.printStackTrace();
            }
          } else {
            if (debugEnabled) Debug.err.println("No defined textSearchList.");
          }
          publishHelper.setTransmissionId(transmissionId);
          publishHelper.setCreateImagePackage(createImageZip);
          publishXml = publishHelper.toXml();
          if (debugEnabled) {
            Debug.err.println("publishHelper=" + publishHelper + " xml=" + publishXml);
          }
        }
      }
      if (publishXml == null) {
        // The fallback builder receives the comma-joined saved set ids, image types and contexts
        // as strings instead of lists.
        ExportHelper exportHelper = new ExportHelper(repositoryName, publicationContextId, imageTypes, damRoot, imageContexts,
            createImageZip, savedSetIdString, publicationHierarchyId, publicationAsOfDate, includeNullValues, outputToFile, outputToTable, exportEncoding);
        publishXml = exportHelper.getXml();
      }
      if (debugEnabled) {
        Debug.err.println("Publish XML=" + publishXml);
      }
      // Now call Publish
      String publishInputFQName = null;
      // publishInputFQName and publishSchedule are always null in the publish calls below.
      String publishSchedule = null;
      StringBuffer errors = new StringBuffer();
      HashMap<String, String> response = null;
      long jobId = 0;
      boolean launchJob = true;
      // Running as the manager follows the same login and fall-back-to-system rule as
      // exportRepository.
      if (runAsManager) {
        EpimHelper runAsEpimHelper = new EpimHelper();
        Session managerSession = runAsEpimHelper.loginToEpimAs(managerLogin);
        if (managerSession != null) {
          if (debugEnabled) {
            Debug.err.println("calling publish for manager login:" + managerLogin + "  exportJob=" + exportJob + ", publishInputFQName=" + publishInputFQName + ", publishSpec=" + publishXml + ", publishSchedule=" + publishSchedule);
          }
          response = runAsEpimHelper.publish(exportJob, publishInputFQName, publishXml, publishSchedule, errors);
          runAsEpimHelper.logout(managerSession);
          launchJob = false;
        } else {
          Debug.err.println("Failed to logon as " + managerLogin + ".  Trying as system.");
          report.println("Failed to logon as " + managerLogin + ".  Running job as system.");
        }
      }
      if (launchJob) {
        if (debugEnabled) {
          Debug.err.println("calling publish:  exportJob=" + exportJob + ", publishInputFQName=" + publishInputFQName + ", publishSpec=" + publishXml + ", publishSchedule=" + publishSchedule);
        }
        response = getEpimHelper().publish(exportJob, publishInputFQName, publishXml, publishSchedule, errors);
      }
      if (debugEnabled) {
        Debug.err.println("Returned from publish - response=" + response);
      }

      try {
        // The job id is read from the jobID entry of the response; a missing or non-numeric value
        // leaves 0, which counts as not started.
        jobId = Long.parseLong(response.get("jobID"));
      } catch (Exception e) {
        Debug.err.println("Failed to parse jobId=" + response.get("jobID"));
      }

      if (jobId > 0) {
        long elapsed = System.currentTimeMillis();
        String repositoryTimeoutStr = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Repository Timeout (Minutes)");
        long timeoutMillis = 1800000L;   // 30 minutes in milliseconds - default timeout

        try {
          timeoutMillis = Long.parseLong(repositoryTimeoutStr) * 60 * 1000;
        } catch (Exception e) {
          Debug.err.println("Fialed to parse Repository Timeout (Minutes)=" + repositoryTimeoutStr);
        }
        if (debugEnabled) Debug.err.println("Job initiated - waiting for completion");
        HashMap<String, String> jobResults = new HashMap<String, String>();
        boolean waitForJob = true;
        boolean exported = false;
        StringBuffer jobErrors = new StringBuffer();

        while (waitForJob) {
          // errors is reset on every pass, so each status read reports only its own messages.
          errors = new StringBuffer();
          jobResults = getEpimHelper().getJobStatus(jobId, errors);
          if (errors.length() > 0) {
            jobErrors.append("getJobStatus: " + errors + "\n");
            errors = new StringBuffer();
          }
          if (debugEnabled) Debug.err.println("jobResults=" + jobResults);

          HashMap<String, String> update = new HashMap<String, String>();
          String numRecords = jobResults.get(EpimHelper.JOB_PROCESSING_COUNT);
          if (numRecords != null) {
            update.put("# Exported", numRecords);
          }
          String systemLogFile = jobResults.get(EpimHelper.JOB_LOG_FILE);
          if (systemLogFile != null) {
            update.put("System Log File", systemLogFile);
            // Template jobs record their log under the publication log directory.
            update.put("System Log Directory", publicationLogDirectoryName);
            export.put("System Log File", systemLogFile);
            export.put("System Log Directory", publicationLogDirectoryName);
          }
          if (update.size() > 0) {
            update.put("# Exported", numRecords);
            getEpimHelper().updateItemByKey("Scheduled Export Jobs", "Export Job", exportJob, update, false, false, errors);
            if (errors.length() > 0) {
              jobErrors.append("updateItemByKey: " + errors + "\n");
              errors = new StringBuffer();
            }
          }

          String statusSubstr = jobResults.get(EpimHelper.JOB_STATUS);
          if (statusSubstr == null) statusSubstr = "";
          if (statusSubstr.equals(EpimHelper.EXPORT_JOB_COMPLETED)) {
            exported = true;
            waitForJob = false;
          } else if (statusSubstr.equals(EpimHelper.EXPORT_JOB_ERROR) || statusSubstr.equals("4")) {
            exportErrors.append("Export failed with an error.  Please check the ePIM Log Files");
            exported = false;
            waitForJob = false;
            report.println("Export failed with an error.  Please check the ePIM log files.");
          } else if (statusSubstr.equals(EpimHelper.EXPORT_JOB_ABORTED) || statusSubstr.equals(EpimHelper.EXPORT_JOB_ABORT_ATTEMPT)) {
            exportErrors.append("Export aborted by a user.");
            report.println("Export aborted by a user.");
            exported = false;
            waitForJob = false;
          } else {
            if (System.currentTimeMillis() - elapsed > timeoutMillis) {
              exportErrors.append("Export did not complete in " + repositoryTimeoutStr + " minutes.");
              report.println("Export did not complete in " + repositoryTimeoutStr + " minutes.");
              exported = false;
              waitForJob = false;
            }
            try {
              Thread.sleep(10000);
            } catch (Throwable e) {
              // do nothing;
            }
          }
        }
        if (jobErrors.length() > 0) {
          Debug.err.println("errors reported while waiting for job: " + jobErrors);
        }

        // The log location is passed back to the workflow, and unlike exportRepository the file is
        // retrieved whatever the record count.
        if (exported) {
          String logFileName = jobResults.get(EpimHelper.JOB_LOG_FILE);
          ht.put("logDirectoryName", publicationLogDirectoryName);
          if (logFileName != null) {
            ht.put("logFileName", publicationLogDirectoryName + "/" + logFileName);
          }
          int numRecords = 0;
          String numRecordsStr = jobResults.get(EpimHelper.JOB_PROCESSING_COUNT);
          if (numRecordsStr != null) {
            try {
              numRecords = Integer.parseInt(numRecordsStr);
            } catch (Exception e) {
              // do nothing
            }
          }
          isJobCompleted = true;
          report.println("Total records exported: " + numRecords);
          actualFileName = jobResults.get(EpimHelper.JOB_FILE_NAME);
          if (!retrieveFile(publicationDirectoryName, actualFileName, fileName, exportErrors)) {
            actualFileName = null;
          }
        }
      } else {
        Debug.err.println("Job not initiated: " + errors);
        exportErrors.append("Export Job not initiated: " + errors + ";  ");
      }
    }
    return actualFileName;
  }


	/**
	 * Runs a validation job for the configured repository, waits for it to finish and
	 * retrieves the resulting log or correction file.
	 * 
	 * @return the name of the retrieved file, or null if none was retrieved
	 */

	public String exportValidate(String fileName, Hashtable<String, String> export, PrintWriter report,
			StringBuffer exportErrors) {
		// Starts a validation job for a repository or saved set, polls it like the export methods,
		// and on success makes the correction zip available under a name derived from the log
		// file. When records were validated, either that correction file (Return Correction File =
		// Yes) or the log file is copied into the working directory. Returns that file name, or
		// null when nothing was retrieved.
		String actualFileName = null;

		String exportJob = export.get("Export Job");
		String savedSetName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Saved Set");

		// default validation option
		long validateOption = 2;
		// Validation Option defaults to 2; a value that does not parse is reported in
		// exportErrors, but the job still runs with 2.
		String validationOption = export.get("Validation Option");
		if (validationOption != null && validationOption.trim().length() > 0) {
			try {
				validateOption = Integer.parseInt(validationOption);
			} catch (Exception e) {
				Debug.err.println("Failed to parse validationOption=" + validationOption);
				exportErrors.append("Failed to parse Validation Option=" + validationOption);
				report.println("Failed to parse Validation Option=" + validationOption);
			}
		}
		report.println("Validation Option - " + validateOption);

		String repositoryName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Repository Name");
		Repository repository = getEpimHelper().getRepository(repositoryName);
		// The repository id is used only to build the correction file name; it stays 0 when the
		// repository is not found.
		long repositoryId = 0;
		if (repository != null)
			repositoryId = repository.getRepositoryId();

		report.println("Validate repository - " + repositoryName);
		if (savedSetName != null)
			report.println("Saved Set - " + savedSetName);

		String correctionFileTypeStr = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,
				"Correction File Type");
		// Correction File Type 1 or 2 requests a correction file with that code; any other value,
		// including a missing one, requests none. outputFileType stays 0 in every case.
		if (correctionFileTypeStr == null)
			correctionFileTypeStr = "0";

		long correctionFileTypeCode = 0;
		long outputFileType = 0;
		boolean buildCorrectionFile = false;
		if (correctionFileTypeStr.equals("1")) {
			correctionFileTypeCode = 1;
			buildCorrectionFile = true;
		} else if (correctionFileTypeStr.equals("2")) {
			correctionFileTypeCode = 2;
			buildCorrectionFile = true;
			outputFileType = 0;
		}

		report.println("Output File Type - " + outputFileType);
		report.println("Build Correction File - " + buildCorrectionFile);
		report.println("Correction File Type - " + correctionFileTypeCode);

		String validateCategoryDynamicAttributesStr = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,
				"Validate Category/Dynamic Attributes");
		boolean validateCategoryDynamicAttributes = false;
		if (validateCategoryDynamicAttributesStr != null
				&& validateCategoryDynamicAttributesStr.equalsIgnoreCase("Yes"))
			validateCategoryDynamicAttributes = true;

		report.println("Validate Category/Dynamic Attributes - " + validateCategoryDynamicAttributes);

		String reportValidationLevelStr = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,
				"Report Validation Level");
		long reportValidationLevel = 0;
		try {
			// Report Validation Level defaults to 0 when missing or not numeric.
			reportValidationLevel = Long.parseLong(reportValidationLevelStr);
		} catch (Exception e) {
			Debug.err.println("Failed to parse reportValidationLevelStr=" + reportValidationLevelStr);
		}

		report.println("Report Validation Level - " + reportValidationLevel);

		StringBuffer errors = new StringBuffer();

		if (debugEnabled)
			Debug.err.println("calling validate:  repositoryName=" + repositoryName + ", savedSetName=" + savedSetName
					+ ", buildCorrectionFile= " + buildCorrectionFile + ", correctionFileTypeCode="
					+ correctionFileTypeCode + ", outputFileType=" + outputFileType
					+ ", validateCategoryDynamicAttributes=" + validateCategoryDynamicAttributes + ", validateOption="
					+ validateOption + ", reportValidationLevel=" + reportValidationLevel);

		long jobId = getEpimHelper().validate(repositoryName, savedSetName, buildCorrectionFile, correctionFileTypeCode,
				outputFileType, validateCategoryDynamicAttributes, validateOption, reportValidationLevel, errors);

		if (debugEnabled)
			Debug.err.println("Returned from validate call - jobId=" + jobId);

		report.println("Validation Job - " + jobId);

		if (jobId > 0) {
			report.println("Validate initiated job ID=" + jobId);

			// job was initiated - wait for completion
			// if file generated succesfully then get the file

			long elapsed = System.currentTimeMillis();

			String repositoryTimeoutStr = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,
					"Repository Timeout (Minutes)");
			long timeoutMillis = 30 * 60 * 1000; // thirty minutes default
			try {
				timeoutMillis = Long.parseLong(repositoryTimeoutStr) * 60 * 1000;
			} catch (Exception e) {
				Debug.err.println("Fialed to parse Repository Timeout (Minutes)=" + repositoryTimeoutStr);
			}

			if (debugEnabled)
				Debug.err.println("ExportData.exportValidate:  Job initiated - waiting for completion");

			HashMap<String, String> jobResults = new HashMap<String, String>();
			errors = new StringBuffer();
			boolean waitForJob = true;
			boolean validated = false; // true if successfully completed
			StringBuffer jobErrors = new StringBuffer();

			String correctionFileName = null;

			while (waitForJob) {
				// Besides the count and log file, each pass records # Errors from the job status.
				jobResults = getEpimHelper().getJobStatus(jobId, errors);
				if (errors.length() > 0) {
					jobErrors.append("getJobStatus: " + errors + "\n");
					errors = new StringBuffer();
				}

				if (debugEnabled)
					Debug.err.println("ExportData.exportValidate:  jobResults=" + jobResults);


				HashMap<String, String> update = new HashMap<String, String>();
				String numRecords = jobResults.get(EpimHelper.JOB_PROCESSING_COUNT);
				if (numRecords != null) {
					update.put("# Exported", numRecords);
				}

				String systemLogFile = jobResults.get(EpimHelper.JOB_LOG_FILE);
				if (systemLogFile != null) {
					update.put("System Log File", systemLogFile);
					update.put("System Log Directory", validationLogDirectoryName);
					export.put("System Log File", systemLogFile);
					export.put("System Log Directory", validationLogDirectoryName);
				}

				String numErrors = jobResults.get(EpimHelper.JOB_NUM_ITEM_ERRORS);
				if (numErrors != null) {
					update.put("# Errors", numErrors);
				}

				// report possible intermediate values for number exported, number errors, and log file
				if (update.size() > 0) {
					if (debugEnabled)
						Debug.err.println("Update job: " + exportJob + " with update: " + update);
					getEpimHelper().updateItemByKey("Scheduled Export Jobs", "Export Job", exportJob, update,
							false, false, errors);
					if (errors.length() > 0) {
						jobErrors.append("updateItemByKey: " + errors + "\n");
						errors = new StringBuffer();
					}
				}

				String statusSubstr = jobResults.get(EpimHelper.JOB_STATUS);
				if (statusSubstr == null)
					statusSubstr = "";

				// Status strings are compared exactly; any value other than 2 to 5, including
				// empty, is treated as still running.
				switch (statusSubstr) {
				case "2": // success
					validated = true;
					waitForJob = false;
					report.println("Validation job completed successfully.");

					// replace the last three characters of the log file name with "zip"
					String expectedCorrectionFileName = systemLogFile.substring(0, systemLogFile.length() - 3) + "zip";

					// The job writes corrections_<repositoryId>_<jobId>.zip, e.g.
					// corrections_7_301.zip; it is copied to the log name with its last three
					// characters replaced by zip, e.g. validate_301.log gives validate_301.zip.
					if (outputFileType == 0) {
						correctionFileName = "corrections_" + repositoryId + "_" + jobId + ".zip";

						// copy the correction file to the name expected from the log file name

						File correctionFile = new File(validationLogDirectoryName, correctionFileName);
						if (correctionFile.exists()) {
							if (EpimUtils.copyFile(validationLogDirectoryName + "/" + correctionFileName,
									validationLogDirectoryName + "/" + expectedCorrectionFileName, false)) {
								if (debugEnabled)
									Debug.err.println("Adjusted correction file name from " + correctionFileName + " to "
											+ expectedCorrectionFileName);
							} else {
								Debug.err.println("Failed to copy " + correctionFileName + " to "
										+ expectedCorrectionFileName + " in directory "
										+ validationLogDirectoryName);
							}
						}
					}

					// From here on the correction file is always the derived name, whether or not
					// the copy above happened.
					correctionFileName = expectedCorrectionFileName;

					update = new HashMap<String, String>();
					File correctionFile = new File(validationLogDirectoryName, correctionFileName);
					// System Correction File is recorded only if the derived file actually exists.
					if (correctionFile.exists()) {
						update.put("System Correction File", correctionFileName);
						report.println("Correction File: " + correctionFileName);
					} else
						report.println("No Correction File Found");
					if (update.size() > 0) {
						if (debugEnabled)
							Debug.err.println("Update job: " + exportJob + " with update: " + update);
						getEpimHelper().updateItemByKey("Scheduled Export Jobs", "Export Job", exportJob,
								update, false, false, errors);
						if (errors.length() > 0) {
							jobErrors.append("updateItemByKey: " + errors + "\n");
							errors = new StringBuffer();
						}
					}
					break;
				case "3": // failure
					exportErrors.append("Validation failed with an error.  Please check the ePIM Log Files");
					validated = false;
					waitForJob = false;
					report.println("Validation failed with an error: " + statusSubstr);
					break;
				case "4":
				case "5": // stopped or aborted
					exportErrors.append("Validation aborted by a user.");
					validated = false;
					waitForJob = false;
					report.println("Validation aborted by a user.");
					break;
				default: // waiting
					if (System.currentTimeMillis() - elapsed > timeoutMillis) {
						exportErrors.append("Validation did not complete in " + repositoryTimeoutStr + " minutes.");
						report.println("Validation timed out after " + repositoryTimeoutStr + " minutes.");
						validated = false;
						waitForJob = false;
					}
					try {
						Thread.sleep(10 * 1000); // wait 10 seconds
					} catch (Throwable e) {
					}
				}
			}

			if (jobErrors.length() > 0)
				Debug.err.println("errors reported while waiting for job: " + jobErrors);

			if (validated) {
				// job completed - get file

				if (debugEnabled)
					Debug.err.println("Validation completed - process results: " + jobResults);

				int numRecords = 0;
				String numRecordsStr = jobResults.get(EpimHelper.JOB_PROCESSING_COUNT);
				if (numRecordsStr != null) {
					try {
						numRecords = Integer.parseInt(numRecordsStr);
					} catch (Exception e) {
					}
				}

				// Completion is recorded even with zero records, as in the other job types.
				this.isJobCompleted = true;
				
				report.println("Number of records in validation: " + numRecords);

				// Nothing is retrieved when the job reports 0 records or an unparsable count.
				if (numRecords > 0) {
					// determine file name to get.

					String returnCorrectionFile = export.get("Return Correction File");
					// Return Correction File must be exactly Yes to retrieve the correction zip
					// instead of the log.
					if (returnCorrectionFile != null && returnCorrectionFile.contentEquals("Yes"))
						actualFileName = correctionFileName;
					else
						actualFileName = jobResults.get(EpimHelper.JOB_LOG_FILE);

					if (!retrieveFile(validationLogDirectoryName, actualFileName, fileName, exportErrors))
						actualFileName = null;
				}
			}
		}

		else {
			// job could not be initiated

			Debug.err.println("Job not initiated: " + errors);
			exportErrors.append("Validate Job not initiated: " + errors + ";  ");
		}

		return actualFileName;
	}

	/**
	 * Copies a file produced by a job from its own directory into the working directory under the
	 * same name. Files named targetFileName and actualFileName in the working directory are
	 * deleted first, so an old result is not mistaken for the new one; a failed copy or a null
	 * file name returns false with a message in exportErrors.
	 */
	public boolean retrieveFile(String actualDirectoryName, String actualFileName, String targetFileName,
			StringBuffer exportErrors) {
		boolean fileRetrieved = false;

		if (debugEnabled)
			Debug.err.println("actualFileName=" + actualFileName);

		if (actualFileName != null) {
			File targetFile = new File(directoryName, targetFileName);
			File actualFile = new File(directoryName, actualFileName);

			if (targetFile.exists()) {
				if (debugEnabled)
					Debug.err.println("Deleting target file: " + targetFile.getAbsolutePath());
				if (!targetFile.delete())
					Debug.err.println("Failed to delete existing " + targetFileName);
			}

			if (actualFile.exists()) {
				if (debugEnabled)
					Debug.err.println("Deleting actual file: " + actualFile.getAbsolutePath());
				if (!actualFile.delete())
					Debug.err.println("Failed to delete existing " + actualFileName);
			}

			if (debugEnabled)
				Debug.err.println(
						"Moving actual file: " + actualDirectoryName + "/" + actualFileName + " to " + directoryName);
			// The copy keeps the job's own file name; renaming to the configured target happens
			// later in prepareFile.
			if (EpimUtils.copyFile(actualDirectoryName + "/" + actualFileName, directoryName + "/" + actualFileName,
					false)) {
				if (debugEnabled)
					Debug.err.println("File moved");
				fileRetrieved = true;
			} else {
				fileRetrieved = false;
				Debug.err.println("Failed to move " + epimExportDirectoryName + "/" + actualFileName + " to "
						+ directoryName);
				exportErrors
						.append("Failed to move export file: " + actualFileName + " to: " + directoryName + ";  ");
			}
		} else {
			fileRetrieved = false;
			exportErrors.append("Export file not generated;  ");
		}

		return fileRetrieved;
	}

	/**
	 * Brings the produced file to the configured target name in the working directory and returns
	 * the name to deliver, or null on failure. A target of <ActualFileName> adopts the produced
	 * name and records it on the job. When the names differ, a .zip target for a non-zip file zips
	 * it, a .zip file for a non-zip target is unzipped and its first file copied, and otherwise
	 * the file is copied; Compress File = Yes then zips a non-zip target.
	 */
	public String prepareFile(String exportJob, String actualDirectoryName, String actualFileName,
			String targetFileName, StringBuffer exportErrors, String compressFile) {
		// actualFileName is the name of the file that has been created by the job.

		if (targetFileName.equals("<ActualFileName>")) {
			// The job record is updated so the stored Export File Name matches what is delivered.
			targetFileName = actualFileName;
			HashMap<String, String> update = new HashMap<String, String>();
			update.put("Export File Name", actualFileName);
			updateExportJob(exportJob, update);
		}

		String newFileName = targetFileName;

		if (debugEnabled)
			Debug.err.println("actualDirectoryName: " + actualDirectoryName + " actualFileName=" + actualFileName
					+ " targetFileName=" + targetFileName + " compressFile=" + compressFile + " exportErrors="
					+ exportErrors);
		if (actualFileName != null && targetFileName != null) {
			// Extensions include the dot, as extensionForFile returns them.
			String actualExtension = extensionForFile(actualFileName);
			String targetExtension = extensionForFile(targetFileName);

			// When the names match ignoring case the file is already in place and only the
			// compression step below may apply.
			if (!actualFileName.equalsIgnoreCase(targetFileName)) {
				File targetFile = new File(directoryName, targetFileName);
				File actualFile = new File(directoryName, actualFileName);

				// The old target is removed first so the copy or zip below starts without it.
				if (targetFile.exists()) {
					if (debugEnabled)
						Debug.err.println("Deleting target file: " + targetFile.getAbsolutePath());
					if (!targetFile.delete())
						Debug.err.println("Failed to delete existing " + targetFileName);
				}

				if (actualFile.exists()) {
					// Example: actual orders<stamp>.csv with target orders.zip is compressed into
					// orders.zip; compressFile must return exactly the target name, anything else
					// counts as failure.
					if (targetExtension.equalsIgnoreCase(".zip") && !actualExtension.equalsIgnoreCase(".zip")) {
						// create a zip file from the actual file

						if (debugEnabled)
							Debug.err.println(
									"Implied Compressing " + actualFileName + " in " + directoryName + " to " + targetFileName);
						newFileName = emailUtil.compressFile(actualFileName, directoryName, targetFileName);
						if (newFileName == null || !newFileName.equals(targetFileName)) {
							Debug.err.println("Failed to compress file: " + directoryName + "/" + actualFileName
									+ " to " + targetFileName);
							exportErrors.append("Failed to copy file: " + directoryName + "/" + actualFileName
									+ " to " + targetFileName + ";  ");
							newFileName = null;
						}
					} else if (actualExtension.equals(".zip") && !targetExtension.equalsIgnoreCase(".zip")) {
						// unzip actual file - there should be only one entry -
						// use it as the target

						if (debugEnabled)
							Debug.err.println("Unzip actual file");
						// emailUtil.uncompressFile returns a directory; the first entry that
						// File.listFiles returns there is copied to the target name, and listFiles
						// guarantees no particular order.
						String uncompressedDirectoryName = emailUtil.uncompressFile(actualFileName, directoryName);

						if (uncompressedDirectoryName != null) {
							File uncompressedFile = new File(uncompressedDirectoryName);
							File[] files = uncompressedFile.listFiles();

							if (files != null && files.length > 0) {
								if (debugEnabled)
									Debug.err.println("Copying uncompressed file: " + files[0].getAbsolutePath() + " to "
											+ directoryName + "/" + targetFileName);
								if (!EpimUtils.copyFile(files[0].getAbsolutePath(), directoryName + "/" + targetFileName, false)) {
									Debug.err.println("Failed to move uncompressed file: " + files[0].getAbsolutePath()
											+ " to " + targetFileName);
									exportErrors.append("Failed to move uncompressed file: "
											+ files[0].getAbsolutePath() + " to " + targetFileName + ";  ");
									newFileName = null;
								}
							} else {
								Debug.err.println("No file found in uncompressed file: " + actualFileName);
								exportErrors.append("No file found in uncompressed file: " + actualFileName + ";  ");
								// An archive with no files returns the EMPTY_FILE_NAME sentinel,
								// which processExportJob handles as an empty file rather than an
								// error.
								newFileName = EMPTY_FILE_NAME;
							}
						} else {
							Debug.err.println("Failed to uncompress file: " + uncompressedDirectoryName);
							exportErrors.append("Failed to uncompress file: " + uncompressedDirectoryName + ";  ");
							newFileName = null;
						}

					} else {
						// Neither side is a zip in the sense above, so the produced file is copied
						// to the target name with append off.
						if (!EpimUtils.copyFile(directoryName + "/" + actualFileName, directoryName + "/" + targetFileName,
								false)) {
							Debug.err.println(
									"Failed to copy file: " + directoryName + "/" + actualFileName + " to " + targetFileName);
							exportErrors.append("Failed to copy file: " + directoryName + "/" + actualFileName + " to "
									+ targetFileName + ";  ");
							newFileName = null;
						}
					}
				} else {
					Debug.err.println("Actual file: " + directoryName + "/" + actualFileName + " does not exist.");
					exportErrors.append("Actual file: " + directoryName + "/" + actualFileName + " does not exist;  ");
					newFileName = null;
				}
			}

			// check if file needs to be compressed

			if (compressFile != null && compressFile.equalsIgnoreCase("Yes") && newFileName != null
					&& !targetExtension.equalsIgnoreCase(".zip")) {
				// Compression keeps the base name: orders.csv becomes orders.zip, and a name
				// without a dot such as orders also becomes orders.zip.
				String newTargetFileName = nameForFile(targetFileName) + ".zip"; // change
																					// the
																					// extension
																					// to
																					// .zip

				if (debugEnabled)
					Debug.err.println("Compressing " + targetFileName + " in " + directoryName + " to " + newTargetFileName);
				// The zip is built from the file named targetFileName in the working directory.
				newFileName = emailUtil.compressFile(targetFileName, directoryName, newTargetFileName);

				if (newFileName == null || !newFileName.equals(newTargetFileName)) {
					Debug.err.println("Failed to compress file: " + directoryName + "/" + actualFileName + " to "
							+ newTargetFileName);
					exportErrors.append("Failed to copy file: " + directoryName + "/" + actualFileName + " to "
							+ newTargetFileName + ";  ");
					newFileName = null;
				}
			}
		} else {
			newFileName = null;
			exportErrors.append(
					"Both actualFileName=" + actualFileName + " and targetFileName=" + targetFileName + " not defined;  ");
			Debug.err.println(
					"Both actualFileName=" + actualFileName + " and targetFileName=" + targetFileName + " not defined.");
		}

		if (debugEnabled)
			Debug.err.println("newFileName=" + newFileName + " exportErrors=" + exportErrors);

		return newFileName;
	}

	/**
	 * Returns the text from the last dot on, dot included, e.g. orders.csv gives .csv and a.b.zip
	 * gives .zip. A name with no dot or only a leading dot comes back whole, so README gives
	 * README and .zip gives .zip; null or empty is returned as is.
	 */
	private String extensionForFile(String fileName) {
		String extension = fileName;

		if (fileName != null && fileName.length() > 0) {
			int index = fileName.lastIndexOf('.'); // look for period at the beginning of the extension

			if (index > 0) {
				extension = fileName.substring(index);
			}
		}

		return extension;
	}

	/**
	 * Counterpart of extensionForFile: the text before the last dot, e.g. a.b.csv gives a.b; a
	 * name whose only dot is its first character, or that has none, is returned whole.
	 */
	private String nameForFile(String fileName) {
		String name = fileName;

		if (fileName != null && fileName.length() > 0) {
			int index = fileName.lastIndexOf('.'); // look for period at the
													// beginning of the extension

			if (index > 0) {
				name = fileName.substring(0, index);
			}
		}

		return name;
	}

	/**
	 * Workflow wrapper for moveFile with the work item's fileName and targetFileName; the action
	 * is moved on success and error when no path comes back.
	 */
	public Hashtable moveFile(NameSpace nameSpace) {
		Hashtable ht = new Hashtable();
		properties = retrieveWorkItemProperties(nameSpace);
		String action = "moved";
		StringBuffer errors = new StringBuffer();

		if (moveFile(properties.get("fileName"), properties.get("targetFileName"), errors) == null) {
			Debug.err.println("Failed to move file: " + errors);
			action = "error";
		}

		ht.put("action", action);
		return ht;
	}

	/**
	 * Extracts the first entry of a zip archive in the repository export directory, deletes the
	 * archive, copies the extracted file to targetFileName in the working directory and deletes
	 * the extracted copy. Returns the full target path, or null with any reason in errors; entries
	 * after the first are ignored.
	 */
	protected String moveFile(String fileName, String targetFileName, StringBuffer errors) {

		if (debugEnabled)
			Debug.err.println("moving file: " + fileName + " to: " + targetFileName);
		String movedFile = null;

		File exportDir = new File(epimExportDirectoryName);
		File exportZipFile = new File(exportDir, fileName);
		// Only the last name component of fileName is kept, so any directory part in it is
		// dropped.
		String exportZipFileFullPath = epimExportDirectoryName + "/" + exportZipFile.getName();
		try {
			// ZipInputStream only supplies the first entry; its bytes are read through the ZipFile
			// opened on the same archive.
			ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(exportZipFileFullPath)));
			ZipFile zipFile = new ZipFile(exportZipFileFullPath);
			ZipEntry file;
			if ((file = zipIn.getNextEntry()) != null) {

				File exportFile = new File(epimExportDirectoryName + "/" + file.getName());
				// An entry whose path resolves outside the export directory, e.g. one named
				// ../x.csv, stops the move with an IOException before anything is written.
				if (!isInsideDirectory(new File(epimExportDirectoryName + "/"), exportFile)) {
					zipIn.close();
					zipFile.close();
					throw new IOException("Zip entry " + file.getName() + " is outside of " + epimExportDirectoryName);
				}
				InputStream is = zipFile.getInputStream(file);
				FileOutputStream os = new FileOutputStream(exportFile);

				// Copies in 1 KB chunks until read returns no more bytes.
				byte[] buf = new byte[1024];
				int len;
				while ((len = is.read(buf)) > 0) {
					os.write(buf, 0, len);
				}
				os.close();
				is.close();
				zipIn.close();
				zipFile.close();

				File zipFileDelete = new File(exportZipFileFullPath);
				// The extracted file is copied only after the archive was deleted; if deletion
				// fails nothing is copied and null is returned.
				boolean deleted = zipFileDelete.delete();
				if (deleted) {
					String exportFileFullPath = epimExportDirectoryName + "/" + exportFile.getName();
					String targetFileFullPath = directoryName + "/" + targetFileName;
					if (debugEnabled)
						Debug.err.println("copying export file");
					if (EpimUtils.copyFile(exportFileFullPath, targetFileFullPath, false)) {
						boolean csvDeleted = exportFile.delete();
						if (!csvDeleted)
							errors.append("  CSV export file NOT deleted.");
						movedFile = targetFileFullPath;
					}
				} else
					errors.append("  Zip file could NOT be deleted.");

			} else
				errors.append("  Zip file empty!");
		} catch (Exception e) {
			Debug.err.println("Unable to move file: " + e.getMessage());
			e.printStackTrace();
			errors.append("  Unexpected error: " + e.getMessage());
		}
		return movedFile;
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The base
	 * gets a trailing separator so that a sibling such as /exports2/a.csv does not pass as inside
	 * /exports.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

    /**
     * Copies every variable of the BeanShell NameSpace into a new map, once under its own name and
     * once with underscores turned into dots, e.g. email_userPassword is also stored as
     * email.userPassword. A variable that cannot be read is stored as null; one holding a
     * non-String value makes the cast throw ClassCastException to the caller.
     */
    public HashMap<String, String> retrieveWorkItemProperties(NameSpace nameSpace) {
    	String[] variables = nameSpace.getVariableNames();
    	HashMap<String, String> properties = new HashMap<String, String>();
    	for (String variable : variables) {
    	  String value = null;
		try {
			value = (String)nameSpace.getVariable(variable);
		} catch (UtilEvalError e) {
			e.printStackTrace();
		}
			properties.put(variable, value);
			// For a name without an underscore both puts use the same key, so the map holds just
			// one entry for it.
			properties.put(variable.replace('_', '.'), value);
    	}
    	return properties;
    }


    

    /**
     * Loads the Image Context Type Assignment code set once into the class-wide cache, mapping
     * code to description. When the code set is not found an empty map is cached and never
     * reloaded.
     */
    protected synchronized HashMap<String, String> getImageContextSize() {
        if (imageContextSize == null) {
            imageContextSize = new HashMap<String, String>();
            // get image size from the image context type assignment Code Set
            CodeSetDetail[] codeSetDetail = getEpimHelper().getCodeSetDetail("Image Context Type Assignment");
            if (codeSetDetail != null) {
                for (CodeSetDetail setDetail : codeSetDetail) {
                    imageContextSize.put(setDetail.getCode(), setDetail.getDescription());
                }
            }
        }
        return imageContextSize;
    }

    /**
     * Compresses the given file and every file in the given files directory into a zip file
     * placed next to the source file.
     * @param indexFile name of the file to compress
     * @param directoryName directory holding the file to compress
     * @param zipFileName directory whose files are added to the zip file
     *
     * @return name of the zip file, or null on failure
     */
    protected String compressFiles(String indexFile, String directoryName, String zipFileName) {
        // Writes <base>.zip next to indexFile in directoryName, e.g. catalog.xml gives catalog.zip
        // and catalog gives catalog.zip. The first entry is indexFile itself, followed by every
        // direct child of the directory named by zipFileName under its plain name. Returns the zip
        // name, or null on any error, such as a subdirectory in that folder or a child named like
        // indexFile, which ZipOutputStream rejects as a duplicate entry.
        String fileName = null;
        try {
            // create output stream for the zip file
            int suffixPos = indexFile.lastIndexOf(".");
            if (suffixPos > 0) {
                fileName = indexFile.substring(0, suffixPos) + ".zip";
            } else {
                fileName = indexFile + ".zip";
            }
            File archive = new File(directoryName + "/" + fileName);
            FileOutputStream zos = new FileOutputStream(archive);
            ZipOutputStream zipOut = new ZipOutputStream(zos);

            // Add the source file to the zip file stream
            ZipEntry ze = new ZipEntry(indexFile);
            zipOut.putNextEntry(ze);
            FileInputStream fis = new FileInputStream(directoryName + "/" + indexFile);
            int len;
            byte[] buffer = new byte[1000];
            while ((len = fis.read(buffer)) > 0) {
                zipOut.write(buffer, 0, len);
            }
            fis.close();
            zipOut.closeEntry();

            // Get Asset Directory
            File assetDir = new File(zipFileName);

            String assetFile = null;
            // A zipFileName that is not a directory adds nothing, leaving a zip holding only
            // indexFile.
            if (assetDir.isDirectory()) {
                //iterate over all files in assetDir
                File[] children = assetDir.listFiles();
                if (children != null) {
                    for (File child : children) {
                        assetFile = child.getName();
                        ze = new ZipEntry(assetFile);
                        zipOut.putNextEntry(ze);
                        fis = new FileInputStream(child.getAbsolutePath());
                        buffer = new byte[1000];
                        while ((len = fis.read(buffer)) > 0) {
                            zipOut.write(buffer, 0, len);
                        }
                        fis.close();
                        zipOut.closeEntry();
                    }
                }
            }
            zipOut.finish();
            zipOut.close();
        } catch (Exception e) {
            fileName = null;
            System.out.println("EmailUtil.compressFile:  Unexpected error while compressing file: " + indexFile + " in directory: " + ExportData.directoryName + ": " + e.getMessage());
        }
        return fileName;
    }


    /**
     * Creates a new Scheduled Export Jobs item in status New from the given fields and returns its
     * generated Export Job value, looked up by InternalRecordId. additionalAttributes are applied
     * last and so override any of the fixed fields, including Export Status. Returns null when
     * creation fails or the lookup finds nothing.
     */
    public String createProcessingJob(
            String exportName,
            String fileName, //:< Export File Name
            String managerLogin,
            String exportType,
            String exportPriority,
            HashMap<String, String> additionalAttributes,
            StringBuffer errors) {
        String exportJobNumber = null;
        DBQuery dbQuery = ExportData.dbQueryPool.getQuery();
        HashMap<String, String> update = new HashMap<String, String>();
        update.put("Export Name", exportName);
        update.put("Export File Name", fileName); //:< Export File Name
        update.put("Manager Login", managerLogin);
        update.put("Export Type", exportType);
        update.put("Export Priority", exportPriority);
        update.put("Export Status", "New");
        if (additionalAttributes != null) {
            update.putAll(additionalAttributes);
        }
        // createItem returns the new internal id; 0 or less means the item was not created and no
        // lookup is made.
        long id = getEpimHelper().createItem("Scheduled Export Jobs", update, errors);
        if (id > 0) {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Job"));
            sql.append(" FROM " + dbQuery.identifiers("Scheduled Export Jobs") + dbQuery.withNoLock());
            // The numeric id is appended directly into the WHERE clause.
            sql.append(" WHERE " + dbQuery.identifiers("InternalRecordId") + " = " + id);
            DBResultSet results;
            try {
                dbQuery.setSql(sql.toString(), true);
                results = dbQuery.executeQuery();
                if (results != null) {
                    if (results.next()) {
                        exportJobNumber = results.getString(0);
                    }
                }
            }
            catch (Exception e) {
                Debug.err.println("Failed to retrieve new export job query: " + sql + ": " + e.getMessage());
                errors.append("Failed to retrieve new export job query: " + sql + ": " + e.getMessage());
                dbQuery.close();
            }
        }
        // The query is freed whether or not the item was created.
        ExportData.dbQueryPool.freeQuery(dbQuery);
        return exportJobNumber;
    }

    /**
     * Calls the PublishHelper setter named set + optionName, matched ignoring case, converting
     * optionValue to the type of its first parameter: String as is, int and long by parsing,
     * boolean true only for TRUE in any case. Only the first method with a matching name is tried.
     * A setter without parameters or with another parameter type is reported in importErrors as
     * not valid; a non-numeric value for int or long throws NumberFormatException to the caller.
     */
    public void setPublishHelperOption(String optionName, String optionValue, Method[] methods, PublishHelper publishHelper, StringBuffer importErrors) {
        if (debugEnabled) {
            Debug.err.println("Processing option=" + optionName + "  value= " + optionValue);
        }

        // E.g. optionName OutputEncoding becomes setOutputEncoding, which matches a
        // setOutputEncoding(String) method.
        String methodName = "set" + optionName;
        boolean methodFound = false;
        Method[] ma = methods;
        int len = ma.length;
        for (int i = 0; i < len; ++i) {
            Method m = ma[i];
            if (!m.getName().equalsIgnoreCase(methodName)) {
                continue;
            }
            Class<?>[] argTypes = m.getParameterTypes();
            if (argTypes.length > 0) {
                Object[] args = new Object[1];
                String typeName = argTypes[0].getName();
                if (debugEnabled) {
                    Debug.err.println(" PublishHelper." + m.getName() + " = " + typeName);
                }
                switch (typeName) {
                    case "java.lang.String": {
                        args[0] = optionValue;
                        methodFound = true;
                    }
                    break;
                    case "int": {
                        args[0] = new Integer(optionValue);
                        methodFound = true;
                    }
                    break;
                    case "long": {
                        args[0] = new Long(optionValue);
                        methodFound = true;
                    }
                    break;
                    case "boolean": {
                        // Any value other than TRUE, such as yes or 1, sets false.
                        args[0] = optionValue.equalsIgnoreCase("TRUE") ? true : false;
                        methodFound = true;
                    }
                    break;
                    default: {
                        methodFound = false;
                        Debug.err.println("Argument of type " + typeName + " for Option " + optionName + " not supported.");
                        importErrors.append("Argument of type " + typeName + " for Option " + optionName + " not supported.");

                    }
                    break;
                }
                if (methodFound) {
                    try {
                        // Invocation failures become importErrors messages; methodFound stays
                        // true, so no not-found message is added for them.
                        m.invoke(publishHelper, args);
                    }
                    catch (IllegalArgumentException iae) {
                        importErrors.append("PublishHelper option: " + optionName + " argument: " + args[0] + " is invalid;  ");
                    }
                    catch (IllegalAccessException iae) {
                        importErrors.append("PublishHelper option: " + optionName + " access is illegal;  ");
                    }
                    catch (InvocationTargetException iae) {
                        importErrors.append("PublishHelper option: " + optionName + " target is invalid;  ");
                    }
                }
            }
            // The loop stops at the first name match, whether or not the call succeeded.
            break;
        }
        // Also reached after an unsupported parameter type, so that case gets this message next to
        // the type message.
        if (!methodFound) {
            Debug.err.println("PublishHelper." + methodName + " not found");
            importErrors.append("Default option " + optionName + " not valid;  ");
        }
    }

}
