/*
 * Static helpers that read their settings once, when the class loads, and share two database query
 * pools: one from the epim.db.* properties and one from the epx.db.* properties. They also share
 * the epimHelper instance for repository reads, updates and deletes. The methods start workflow
 * work items by posting a form over HTTP, check, abort and clear scheduled import, export and
 * promotion job records, and map review repositories to prefixes and roles through a table built
 * on first use. Others copy, move and zip files, decide whether an export file holds data, and
 * list, delete or relink work items using both databases. Each database helper borrows a DBQuery
 * from a pool and hands it back with freeQuery before returning.
 */
package com.mitevan.services.util;

import com.mitevan.epim.shared.util.CustomReadXlsxFileHeaderRow;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class EpimUtils {
    
    /**
     * Source of the export formatting and media settings below, read once when the class loads.
     */
    private static final EnvironmentManager epimEnvMgr = EnvironmentManager.getInstance();
    
    private static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    
    /**
     * Read once when the class loads. Only the text "true", in any case, turns on the extra
     * println tracing used throughout the class, so changing the setting later has no effect until
     * the class is loaded again.
     */
    private static boolean debugEnabled = (servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true"));
    
    /**
     * Shared helper used for every repository update, lookup and delete here, and for mapping
     * repository attribute names to view column names in the job queries.
     */
    protected static EpimHelper epimHelper = EpimHelper.getInstance();

    protected static final String encoding = "UTF-8";
    /**
     * Platform line separator. It is the default row delimiter below when export.rowDelimeter is
     * not configured.
     */
    protected static final String CRLF = System.getProperty("line.separator");
    /**
     * Each export setting passes through getSpecialChar, so a configured "/t" becomes a real tab
     * and "/r/n" becomes CR LF, while the "," default comes back unchanged.
     */
    protected static final String fieldSeparator = getSpecialChar( epimEnvMgr.getConfig("export.fieldSeparator", ",") );
    protected static final String textQualifier = getSpecialChar( epimEnvMgr.getConfig("export.textQualifier", "\"") );
    protected static final String rowDelimeter = getSpecialChar( epimEnvMgr.getConfig("export.rowDelimeter", CRLF) );
    protected static final String rowDelimeterReplace = getSpecialChar( epimEnvMgr.getConfig("export.rowDelimeter.replace", " ") );
    
    /**
     * The media header names and the folder file limit are read with no fallback value, unlike the
     * settings above.
     */
    protected static final String mediaUniqueIdenditifierHeader = epimEnvMgr.getConfig("export.mediaHeader.uniqueIdentifier");
    protected static final String mediaMetaDataHeader = epimEnvMgr.getConfig("export.mediaHeader.metaData");
    protected static final String mediaLinkHeader = epimEnvMgr.getConfig("export.mediaHeader.link");

    protected static final String mediaFolderFileLimit = epimEnvMgr.getConfig("export.mediaFolder.fileLimit");
    
    /**
     * The four epim connection settings fall back to the text "notFound" when a key is absent, and
     * the pool below is built from them as the class loads.
     */
    protected static final String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    protected static final String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
    protected static final String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    protected static final String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
    /**
     * Pool for the epim database. Every method here that takes a query from it hands that query
     * back with freeQuery, even after a failure.
     */
    protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

    protected static String epxDbDriver = servicesProperties.getConfig("epx.db.driver", "notFound");
    protected static String epxDbUrl = servicesProperties.getConfig("epx.db.url", "notFound");
    protected static String epxDbUserName = servicesProperties.getConfig("epx.db.userName", "notFound");
    protected static String epxDbUserPassword = servicesProperties.getConfig("epx.db.userPassword", "notFound");
    /**
     * Second pool, for the epx database. Only getActiveWorkItems, deleteWorkItem and
     * relinkWorkItem take queries from it.
     */
    private static DBQueryPool epxDbQueryPool = new DBQueryPool(epxDbDriver, epxDbUrl, epxDbUserName, epxDbUserPassword);

    /**
     * Style code passed as the third argument of SQL Server's convert() when getActiveWorkItems
     * formats dates for an MSSQL epx database.
     */
    public static String epimSqlDateFormat = servicesProperties.getConfig("epim.sqlDateFormat", "101");    
    public static String epimSqlTimeFormat = servicesProperties.getConfig("epim.sqlTimeFormat", "108");
    protected static final String epimPsqlDateFormat = "YYYY-MM-DD";
    
    /**
     * Column indexes into each row of reviewRepositories. Columns 3 and 4 hold role1 and role2 and
     * are addressed by their literal numbers in role1ForRepository, role2ForRepository and
     * getRepositoryPrefixes.
     */
    private static final int REPOSITORY_NAME = 0;
    private static final int REPOSITORY_DISPLAY_NAME = 1;
    private static final int REPOSITORY_PREFIX = 2;
    
    /**
     * Filled by the first call to getRepositoryPrefixes and never rebuilt afterwards, so any later
     * change to the review.* settings is not seen.
     */
    private static String[][] reviewRepositories = null; 
    
    /**
     * Chunk size: a count of bytes in copyFile, and a count of chars for the single read in the
     * XML/JSON branch of checkForEmptyFile.
     */
    private static final int BSIZE = 1024;
    
    /**
     * Turns a slash-escaped setting into the control characters it names: "/r/n", "/n", "/r" and
     * "/t", matched ignoring case, so "/T" also gives a tab. Any other text comes back unchanged,
     * and null becomes an empty string instead of staying null.
     */
    private static String getSpecialChar(String str) {
        String returnStr = "";
        
        if (str != null) {
            returnStr = str;
            
            if (str.equalsIgnoreCase("/r/n")) {
                return "\r\n";
            } else if (str.equalsIgnoreCase("/n")) { 
                return "\n";
            } else if (str.equalsIgnoreCase("/r")) {
                return "\r";
            } else if (str.equalsIgnoreCase("/t")) {
                return "\t";
            }
        }
        
        return returnStr;
    }

    /**
     * Escape single quotes for use inside an SQL string literal.
     */
    private static String escapeSql(String value) {
        // Each quote is doubled, so it's becomes it''s and the value can sit between single quotes
        // in the SQL text. Null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Format a numeric identifier for use in an SQL statement.
     */
    private static String sqlNumber(String value) {
        // Parses the value and prints it again, so only a plain long can reach the SQL text; for
        // example " 042 " becomes "42". Non-numeric input throws NumberFormatException, null
        // throws NullPointerException, and callers rely on their catch blocks to skip the
        // statement when that happens.
        return Long.toString(Long.parseLong(value.trim()));
    }

    /**
     * Determine if the value is a numeric identifier.
     */
    private static boolean isNumber(String value) {
        // True only when the trimmed value parses as a long. The is...Active checks use this as a
        // guard before the job id is joined into their SQL without quotes.
        if (value == null) {
            return false;
        }
        try {
            Long.parseLong(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A null or blank role gives null. Otherwise the method reads the option map of the role's
     * code in the "Reviewers" code set and returns its "Reviewer 1" entry, which is null when that
     * code or entry is absent.
     */
    public static String getReviewerForRole(String role) {
        String reviewer = null;
        
        if (role != null && role.trim().length() > 0) {
            HashMap assignments = epimHelper.getCodeSetDetailOptionForCode("Reviewers", role);
            
            if (assignments != null) {
                reviewer = (String) assignments.get("Reviewer 1");
            }
        }
        
        return reviewer;
    }
    
    /**
     * Update attributes of an item in an EPIM repository.
     * 
     * @param repositoryName (String)
     * @param itemId (String)
     * @param update HashMap
     */
    public static boolean updateRepositoryItem(String repositoryName, String itemId, HashMap update) {
        // The item is matched on its "itemId" attribute. The helper's error text is only printed,
        // so a caller learns of a failure only through the false result.
        boolean itemUpdated = true;
        
        System.out.println("EpimUtils.updateRepositoryItem: updating id=" + itemId + " in repository: " + repositoryName + " with: " + update);
        StringBuffer errors = new StringBuffer();
        if (!epimHelper.updateItemByKey(repositoryName, "itemId", itemId, update, false, false, errors)) {
            System.out.println("EpimUtils.updateRepositoryItem: update of id=" + itemId + " in repository: " + repositoryName + " failed: " + errors);
            itemUpdated = false;
        }
        
        return itemUpdated;
    }
    
    /**
     * Start a workflow.
     * 
     * @param                           parameterNameMap
     * @param                           epxFlowName
     * @param                           epxStartingPoint
     * @param                           workItemName
     * @param                           errors
     * @return                          true if the work item was started
     */
    public static boolean newWorkItem(HashMap parameterNameMap, String epxFlowName, String epxStartingPoint, String workItemName, StringBuffer errors) {
     
        // Passes a null user name, so the other overload falls back to the configured
        // epx.userName.
        return newWorkItem(null, parameterNameMap, epxFlowName, epxStartingPoint, workItemName, errors);
    }

    /**
     * Builds a URL-encoded form of user name, gId, flow name, starting point, an optional work
     * item name and the caller's parameters, posts it to epx.URL, and joins the reply lines
     * without separators. Success is decided only by a statusCode element equal to "100" in that
     * reply. A reply with no statusCode element returns false and adds nothing to errors.
     */
    public static boolean newWorkItem(String userName, HashMap parameterNameMap, String epxFlowName, String epxStartingPoint, String workItemName, StringBuffer errors) {

        String epxURL = null;
        boolean result = false;
        
        StringBuffer reqParameterStrBuf = new StringBuffer();
        

        try {

            epxURL = servicesProperties.getConfig("epx.URL", null); 
            String epxUsername = userName;
            
            // A blank or null caller name falls back to the configured epx.userName.
            if (epxUsername == null || epxUsername.trim().length() == 0) {
                epxUsername = servicesProperties.getConfig("epx.userName", null);
            }
            String epxGId = servicesProperties.getConfig("epim.gId", null);  
           
            // The URL, the user name, epim.gId, the flow name and the starting point must all be
            // non-empty. Otherwise the method returns false with every value listed in errors, and
            // no connection is opened.
            if (epxURL == null || epxURL.length() == 0 || epxUsername == null || epxUsername.length() == 0 || epxGId == null || epxGId.length() == 0 || epxFlowName == null || epxFlowName.length() == 0 || epxStartingPoint == null || epxStartingPoint.length() == 0) {
                errors.append("Required fields not defined: epxURL=" + epxURL + " epxUsename=" + epxUsername + " epxGId=" + epxGId + " epxFlowName=" + epxFlowName + " epxStartingPoint=" + epxStartingPoint);
                return false;
            }
            
            reqParameterStrBuf.append("username");
            reqParameterStrBuf.append("=");
            // Values are URL-encoded as UTF-8 so that spaces, & and = inside them cannot split the
            // form fields; for example "A&B" is sent as "A%26B".
            reqParameterStrBuf.append(java.net.URLEncoder.encode(epxUsername, "UTF-8")); 
            reqParameterStrBuf.append("&");
            
            reqParameterStrBuf.append("gId");
            reqParameterStrBuf.append("=");
            reqParameterStrBuf.append(java.net.URLEncoder.encode(epxGId, "UTF-8")); 
            reqParameterStrBuf.append("&");
            
            reqParameterStrBuf.append("tm_flowname");
            reqParameterStrBuf.append("=");
            reqParameterStrBuf.append(java.net.URLEncoder.encode(epxFlowName, "UTF-8")); 
            reqParameterStrBuf.append("&");

            reqParameterStrBuf.append("tm_startingpoint");
            reqParameterStrBuf.append("=");
            reqParameterStrBuf.append(java.net.URLEncoder.encode(epxStartingPoint, "UTF-8")); 
            
            // The work item name pair is added only when the name is non-null, so an empty string
            // is still sent as an empty value.
            if (workItemName != null) {
                
                reqParameterStrBuf.append("&");
                reqParameterStrBuf.append("tm_workitemname");
                reqParameterStrBuf.append("=");
                reqParameterStrBuf.append(java.net.URLEncoder.encode(workItemName, "UTF-8")); 
                
            }
            
            // Each map entry becomes one more &name=value pair, in HashMap iteration order. Names
            // are appended as they are and values are encoded, and a null value is sent as an
            // empty string. Keys and values are cast to String, so any other type throws
            // ClassCastException, which the catch below turns into a false result.
            if (parameterNameMap != null && parameterNameMap.size() > 0) {
                String paramName = null;
                String paramValue = null;
                Iterator iterator = parameterNameMap.keySet().iterator();
                while (iterator.hasNext()) {
                    paramName = (String) iterator.next();
                    paramValue = (String) parameterNameMap.get(paramName);
                    
                    if (debugEnabled) {
                        System.out.println("EpimUtils.newWorkItem: paramName = " + paramName + " paramValue = " + paramValue);
                    }
                    
                    reqParameterStrBuf.append("&");
                    reqParameterStrBuf.append(paramName);
                    reqParameterStrBuf.append("=");
                    reqParameterStrBuf.append(java.net.URLEncoder.encode( (paramValue == null ?  "" : paramValue), "UTF-8")); 
                }
            }
    
            if (debugEnabled) {
                System.out.println("EpimUtils.newWorkItem: epxURL = " + epxURL + "  reqParameterStrBuf = " + reqParameterStrBuf.toString());
            }
            
    
            URL url = new URL(epxURL);
            // Because doOutput is set and a body is written, an http URL sends the request as a
            // POST.
            URLConnection con = url.openConnection();
    
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    
            
            DataOutputStream dataOutputStream = new DataOutputStream(con.getOutputStream());
            // writeBytes writes one byte per char. The encoded values are pure ASCII after URL
            // encoding, so their text reaches the server unchanged.
            dataOutputStream.writeBytes(reqParameterStrBuf.toString());
            dataOutputStream.flush();
            dataOutputStream.close();
    
            StringBuffer retBuf = new StringBuffer();
    
            // Getting the input stream completes the request and waits for the reply. For http
            // URLs an error status makes this call throw, which lands in the catch block below.
            InputStream in = con.getInputStream();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));
            String lineStr = bufReader.readLine();
            
            if (debugEnabled) {
                System.out.println("EpimUtils.newWorkItem: result lineStr = " + lineStr);
            }
    
            while (lineStr != null) {
                retBuf.append(lineStr);
                lineStr = bufReader.readLine();
                if (debugEnabled) {
                    System.out.println("EpimUtils.newWorkItem: result - lineStr = " + lineStr);
                }
            }
            in.close();
            
            if (debugEnabled) {
                System.out.println("EpimUtils.newWorkItem: retBuf = " + retBuf.toString());
            }
    
            // Get status code
            int startIndex = retBuf.indexOf("<statusCode>");
            // The status is found by plain text search, not by XML parsing. For the reply
            // <r><statusCode>100</statusCode></r>, startIndex is 3, the substring runs from 15 to
            // endIndex 18, and the result is "100". The > 0 test means a tag at the very start of
            // the reply is not accepted.
            int endIndex = retBuf.indexOf("</statusCode>");
            if (debugEnabled) {
                System.out.println("EpimUtils.newWorkItem: startIndex = " + startIndex + " endIndex=" + endIndex);
            }
            if (startIndex > 0 && endIndex > 0) {
                String statusCode = retBuf.substring(startIndex + "<statusCode>".length(), endIndex);
                if (debugEnabled) {
                    System.out.println("EpimUtils.newWorkItem: statusCode = " + statusCode);
                }
                
                if (statusCode != null && statusCode.equals("100")) {
                    result = true;
                } else {

                    // Get error message
                    startIndex = retBuf.indexOf("<statusMessage>");
                    // On any status other than "100", the statusMessage text, if the reply has
                    // one, is appended to errors as "Status=..." and the result stays false.
                    endIndex = retBuf.indexOf("</statusMessage>");
                    if (debugEnabled) {
                        System.out.println("EpimUtils.newWorkItem: startIndex = " + startIndex + " endIndex=" + endIndex);
                    }
                    if (startIndex > 0 && endIndex > 0) {
                        String statusMessage = retBuf.substring(startIndex + "<statusMessage>".length(), endIndex);
                        errors.append("Status="+statusMessage);
                    }
                }
            }
    
        } catch (Exception ex) {
            // Any failure, such as a bad URL, a refused connection, an HTTP error or a cast error,
            // returns false. It appends the exception message, the URL and the body built so far
            // to errors.
            System.out.println(ex);
            errors.append(ex.getMessage());
            errors.append("  EPX URL=" + epxURL+ "  reqParameterStrBuf=" + reqParameterStrBuf);
            result = false;
        }

        return result;
    }
    
    /**
     * Class to create a unique ID.
     * 
     */
    public static class UniqueID {
        /**
         * Starts at the load time in milliseconds and rises by one on each call under the class
         * lock, so ids drawn within one JVM never repeat. After a restart the new ids stay above
         * the earlier ones only if fewer ids were drawn than milliseconds passed.
         */
        private static long current = System.currentTimeMillis();

        public static synchronized long get() {
            return current++;
        }
    }

    /**
     * Replaces the five XML special characters with entity references and copies every other char
     * as it is; for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Null and "" are returned
     * unchanged.
     */
    public static String forXML(String source) {
        if (source == null || source.equals("")) {
            return source;
        }
        int len = source.length();
        StringBuffer dest = new StringBuffer(len);
        char c = source.charAt(0);
        for (int i = 0; i < len; i++) {
            c = source.charAt(i);
            if (c == '<') {
                dest.append("&lt;");
            } else if (c == '>') {
                dest.append("&gt;");
            } else if (c == '"') {
                dest.append("&quot;");
            } else if (c == '\'') {
                dest.append("&#039;");
            } else if (c == '&') {
                dest.append("&amp;");
            } else {
                dest.append(c);
            }
        }
        return dest.toString();
    }

    /**
     * Determine if this import job is active.
     * 
     * @param  importJob (String)
     * @return           (boolean)
     */
    public static boolean isImportActive(String importJob) {
        // A job id that is not numeric counts as inactive and returns before any query runs. That
        // check is also what allows the id to be placed in the SQL below without quotes.
        boolean importActive = false;
        if (!isNumber(importJob)) {
            return importActive;
        }
        
        DBQuery dbQuery = dbQueryPool.getQuery();                                           
        // The table name and column names are mapped through the helper and quoted with
        // identifiers(). A job counts as active when a row has its id and a status outside
        // Aborted, Completed and Error. Under SQL rules a NULL status does not match NOT IN, so
        // such a row does not count.
        dbQuery.setSql( 
               "SELECT " + dbQuery.identifiers(epimHelper.viewNameForAttribute("Scheduled Import Jobs", "Import Name")) + 
               " FROM " + dbQuery.identifiers("Scheduled Import Jobs") + 
               " WHERE " + dbQuery.identifiers(epimHelper.viewNameForAttribute("Scheduled Import Jobs", "Import Job")) +
               " = " + importJob + 
               " AND " + dbQuery.identifiers(epimHelper.viewNameForAttribute("Scheduled Import Jobs", "Import Status")) +
               " NOT IN ('Aborted', 'Completed', 'Error')" );

        if (debugEnabled) {
            System.out.println("EpimUtils.isImportActive: sql=" + dbQuery.getSql());
        }
        
        DBResultSet results = null;
        try {
            results = dbQuery.executeQuery();
            if (results != null && results.getRowCount() > 0) {
                importActive = true;
            }
        } catch (Exception e) {
            // After a query failure the query is closed and the job is reported as inactive; it is
            // still handed back to the pool on the next line.
            dbQuery.close();
        }
        dbQueryPool.freeQuery(dbQuery);

        return importActive;
    }

    /**
     * Determine if this export job is active.
     * 
     * @param  exportJob (String)
     * @return           (boolean)
     */
    public static boolean isExportActive(String exportJob) {
        // Same check as isImportActive, run against the export job table. A non-numeric id counts
        // as inactive without running a query.
        boolean exportActive = false;
        if (!isNumber(exportJob)) {
            return exportActive;
        }
        
        DBQuery dbQuery = dbQueryPool.getQuery();                                           
        dbQuery.setSql( 
               "SELECT " + dbQuery.identifiers(epimHelper.viewNameForAttribute("Scheduled Export Jobs", "Export Name")) + 
               " FROM " + dbQuery.identifiers("Scheduled Export Jobs") + 
               " WHERE " + dbQuery.identifiers(epimHelper.viewNameForAttribute("Scheduled Export Jobs", "Export Job")) +
               " = " + exportJob + 
               " AND " + dbQuery.identifiers(epimHelper.viewNameForAttribute("Scheduled Export Jobs", "Export Status")) +
               " NOT IN ('Aborted', 'Completed', 'Error')" );

        if (debugEnabled) {
            System.out.println("EpimUtils.isExportActive: sql=" + dbQuery.getSql());
        }
        
        DBResultSet results = null;
        try {
            results = dbQuery.executeQuery();
            if (results != null && results.getRowCount() > 0) {
                exportActive = true;
            }
        } catch (Exception e) {
            // After a failure the query is closed, the job is reported as inactive, and the query
            // is still freed to the pool.
            dbQuery.close();
        }
        dbQueryPool.freeQuery(dbQuery);

        return exportActive;
    }

    /**
     * Determine if this promotion job is active.
     * 
     * @param  promotionJob (String)
     * @return           (boolean)
     */
    public static boolean isPromotionActive(String promotionJob) {
        // Same check again, against the promotion job table and its status column.
        boolean promotionActive = false;
        if (!isNumber(promotionJob)) {
            return promotionActive;
        }
        
        DBQuery dbQuery = dbQueryPool.getQuery();                                           
        dbQuery.setSql( 
               "SELECT " + dbQuery.identifiers(epimHelper.viewNameForAttribute("Promotion Jobs", "Promotion Name")) + 
               " FROM " + dbQuery.identifiers("Promotion Jobs") + 
               " WHERE " + dbQuery.identifiers(epimHelper.viewNameForAttribute("Promotion Jobs", "Promotion Job")) +
               " = " + promotionJob + 
               " AND " + dbQuery.identifiers(epimHelper.viewNameForAttribute("Promotion Jobs", "Promotion Status")) +
               " NOT IN ('Aborted', 'Completed', 'Error')" );

        if (debugEnabled) {
            System.out.println("EpimUtils.isExportActive: sql=" + dbQuery.getSql());
        }
        
        DBResultSet results = null;
        try {
            results = dbQuery.executeQuery();
            if (results != null && results.getRowCount() > 0) {
                promotionActive = true;
            }
        } catch (Exception e) {
            // After a failure the query is closed, the job is reported as inactive, and the query
            // is still freed to the pool.
            dbQuery.close();
        }
        dbQueryPool.freeQuery(dbQuery);

        return promotionActive;
    }

    /**
     * Abort an import that is in a non-completed state.
     * 
     * @param  importJob (String)
     * @param  errors    (StringBuffer)
     * @return           (boolean)
     */
    public static boolean abortImport(String importJob, StringBuffer errors) {
        
        // Only an active job is aborted. Its record is found by its "Import Job" value and its
        // "Import Status" is set to "Aborted". A non-numeric or finished job lands in the else
        // branch and only adds a message to errors.
        boolean importAborted = false;
        
        if (isImportActive(importJob)) {
            
            HashMap update = new HashMap();
            update.put("Import Status", "Aborted");
            StringBuffer epimErrors = new StringBuffer();
            if (epimHelper.updateItemByKey("Scheduled Import Jobs", "Import Job", importJob, update, false, false, epimErrors)) {
                importAborted = true;
            } else {
                errors.append("Failed to abort import: " + epimErrors);
                if (debugEnabled) {
                    System.out.println("EpimUtils.abortImport: failed to update record: " + errors);
                }
            }
        } else {
            errors.append("Import " + importJob + " is not currently active.");
        }
        
        return importAborted;
    }

    /**
     * Abort an export that is in a non-completed state.
     * 
     * @param  exportJob (String)
     * @param  errors    (StringBuffer)
     * @return           (boolean)
     */
    public static boolean abortExport(String exportJob, StringBuffer errors) {
        
        // Same flow as abortImport, keyed on "Export Job", setting "Export Status" to "Aborted".
        boolean exportAborted = false;
        
        if (isExportActive(exportJob)) {
            
            HashMap update = new HashMap();
            update.put("Export Status", "Aborted");
            StringBuffer epimErrors = new StringBuffer();
            if (epimHelper.updateItemByKey("Scheduled Export Jobs", "Export Job", exportJob, update, false, false, epimErrors)) {
                exportAborted = true;
            } else {
                errors.append("Failed to abort export: " + epimErrors);
                if (debugEnabled) {
                    System.out.println("EpimUtils.abortExport: failed to update record: " + errors);
                }
            }
        } else {
            errors.append("Export " + exportJob + " is not currently active.");
        }
        
        return exportAborted;
    }

    /**
     * Clear an import that is NOT in a non-completed state.
     * 
     * @param  importJob (String)
     * @param  errors    (StringBuffer)
     * @return           (boolean)
     */
    public static boolean clearImport(String importJob, StringBuffer errors) {
        
        // Deletes the job record outright, but only when the job is not active. The record's
        // itemId is read first because deleteItem takes the numeric item id, not the job number.
        boolean importCleared = false;
        
        if (!isImportActive(importJob)) {
            
            String[] projectionList = { "itemId" };
            StringBuffer epimErrors = new StringBuffer();
            Hashtable deleteItem = epimHelper.getItemByKey("Scheduled Import Jobs", "Import Job", importJob, projectionList);
            if (deleteItem != null) {
                long itemId = 0;
                try {
                    // An itemId that is missing or not numeric leaves itemId at 0, so the delete
                    // below is skipped and errors holds only the parse message.
                    itemId = Long.parseLong( (String) deleteItem.get("itemId"));
                } catch (Exception e) {
                    errors.append("Failed to parse itemId=" + deleteItem.get("itemId"));
                }
                
                if (itemId > 0) {
                    epimErrors = new StringBuffer();
                    if (epimHelper.deleteItem("Scheduled Import Jobs", itemId, epimErrors)) {
                        importCleared = true;
                    } else {
                        errors.append("Unable to clear import: " + epimErrors);
                    }
                }
                
            } else {
                errors.append("Failed to locate record: " + importJob);
                if (debugEnabled) {
                    System.out.println("EpimUtils.abortImport: failed to update record: " + importJob);
                }
            }
            
        } else {
            errors.append("Import " + importJob + " is currently active - it must be aborted first.");
        }
        
        return importCleared;
    }

    /**
     * Clear an export that is NOT in a non-completed state.
     * 
     * @param  exportJob (String)
     * @param  errors    (StringBuffer)
     * @return           (boolean)
     */
    public static boolean clearExport(String exportJob, StringBuffer errors) {
        
        // Same flow as clearImport, for the export job table.
        boolean exportCleared = false;
        
        if (!isExportActive(exportJob)) {
            
            String[] projectionList = { "itemId" };
            StringBuffer epimErrors = new StringBuffer();
            Hashtable deleteItem = epimHelper.getItemByKey("Scheduled Export Jobs", "Export Job", exportJob, projectionList);
            if (deleteItem != null) {
                long itemId = 0;
                try {
                    // An unparsable itemId leaves 0, which skips the delete below.
                    itemId = Long.parseLong( (String) deleteItem.get("itemId"));
                } catch (Exception e) {
                    errors.append("Failed to parse itemId=" + deleteItem.get("itemId"));
                }
                
                if (itemId > 0) {
                    epimErrors = new StringBuffer();
                    if (epimHelper.deleteItem("Scheduled Export Jobs", itemId, epimErrors)) {
                        exportCleared = true;
                    } else {
                        errors.append("Unable to clear export: " + epimErrors);
                    }
                }
                
            } else {
                errors.append("Failed to locate record: " + exportJob);
                if (debugEnabled) {
                    System.out.println("EpimUtils.clearExport: failed to update record: " + exportJob);
                }
            }
            
        } else {
            errors.append("Export " + exportJob + " is currently active - it must be aborted first.");
        }
        
        return exportCleared;
    }
    
    /**
     * Clear a promotion that is NOT in a non-completed state.
     * 
     * @param  promotionJob       (String)
     * @param  errors             (StringBuffer)
     * @return                    (boolean)
     */
    public static boolean clearPromotion(String promotionJob, StringBuffer errors) {
        
        // Same flow as clearImport, for promotion jobs. Its lookup failure is printed whether or
        // not debug output is enabled.
        boolean promotionCleared = false;
        
        if (!isPromotionActive(promotionJob)) {
            
            String[] projectionList = { "itemId" };
            StringBuffer epimErrors = new StringBuffer();
            Hashtable deleteItem = epimHelper.getItemByKey("Promotion Jobs", "Promotion Job", promotionJob, projectionList);
            if (deleteItem != null) {
                long itemId = 0;
                try {
                    // An unparsable itemId leaves 0, which skips the delete below.
                    itemId = Long.parseLong( (String) deleteItem.get("itemId"));
                } catch (Exception e) {
                    errors.append("Failed to parse itemId=" + deleteItem.get("itemId"));
                }
                
                if (itemId > 0) {
                    epimErrors = new StringBuffer();
                    if (epimHelper.deleteItem("Promotion Jobs", itemId, epimErrors)) {
                        promotionCleared = true;
                    } else {
                        errors.append("Unable to clear promotion: " + epimErrors);
                    }
                }
                
            } else {
                errors.append("Failed to locate record: " + promotionJob);
                System.out.println("EpimUtils.clearPromotion: failed to update record: " + promotionJob);
            }
            
        } else {
            errors.append("Promotion " + promotionJob + " is currently active - it must be aborted first.");
        }
        
        return promotionCleared;
    }
        
    /**
     * Lookup the reviewers for this repository based on the roles
     * configured for the repository.
     * 
     * @param repositoryName (String)
     * @param id             (String)
     * @param reviewer1Role  (String)
     * @param reviewer2Role  (String)
     */
    public static HashMap getReviewers(String repositoryName, String id, String reviewer1Role, String reviewer2Role) {
        // The two roles come from columns 3 and 4 of the review repository table. An unknown
        // repository yields the text "NOT FOUND" as a role, which is then looked up in the
        // "Reviewers" code set like any other role code. Only reviewers that are found are put in
        // the map, so it can come back empty.
        HashMap reviewers = new HashMap();
        String reviewer1 = null;
        String reviewer2 = null;
        Hashtable item = null;
        String[] projectionList = { "itemId" };
        
        String role1 = role1ForRepository(repositoryName);
        if (role1 != null) {
            reviewer1 = getReviewerForRole(role1);
        }
        
        String role2 = role2ForRepository(repositoryName);
        if (role2 != null) {
            reviewer2 = getReviewerForRole(role2);
        }
        
        if (debugEnabled) {
            System.out.println("EpimUtils.getReviewers:  reviewer1=" + reviewer1 + " reviewer2 = " + reviewer2);
        }
        if (reviewer1 != null) {
            reviewers.put("reviewGroup1", reviewer1);
        }
        if (reviewer2 != null) {
            reviewers.put("reviewGroup2", reviewer2);
        }

        return reviewers;
    }

    
    /**
     * Copy one file to another location and possibly append the content
     * if the target file already exists.  The file copied is NOT removed
     * from the from location.
     * 
     * @param  from   (String)  qualified name of old file
     * @param  to     (String)  qualified name of new file
     * @param  append (boolean) true means if the to file exists then append
     *                          into the file
     */
    public static boolean copyFile(String from, String to, boolean append) {
        
        // Copies through NIO channels in BSIZE chunks. With append true the bytes go onto the end
        // of an existing target; with false the target is truncated first. Any exception is
        // printed and gives false, and null paths give false without trying.
        boolean fileCopied = false;
        
        if (from != null && to != null) {
            try {
                FileInputStream fis = new FileInputStream(from);
                FileChannel in = fis.getChannel();
          
                FileOutputStream fos = new FileOutputStream(to, append);
                FileChannel out = fos.getChannel();
          
                ByteBuffer buffer = ByteBuffer.allocate(BSIZE);
          
                while (in.read(buffer) != -1) {
                    // flip limits the buffer to the bytes just read, so write sends only those
                    // bytes; clear then readies the buffer for the next read.
                    buffer.flip();
                    out.write(buffer);
                    buffer.clear();
                }
                
                in.close();
                out.close();
                
                fis.close();
                fos.close();
                
                fileCopied = true;
                
            } catch (Exception e) {
                System.out.println("EpimUtils.copyFile:  failed to copy file: " + from + " to: " + to + ": " + e.getMessage());
            } 
        }
        
        return fileCopied;
    }
    
    /**
     * Move one file to another location and possibly append the content
     * if the target file already exists.  The file moved is removed
     * from the from location.
     * 
     * @param  from   (String)  qualified name of old file
     * @param  to     (String)  qualified name of new file
     * @param  append (boolean) true means if the to file exists then append
     *                          into the file
     */
    public static boolean moveFile(String from, String to, boolean append) {
        if (debugEnabled) {
            System.out.println("from=" + from + " to=" + to + " append=" + append);
        }
        
        boolean fileMoved = false;
        
        // The source is deleted only after the copy reports success. If the delete fails, the
        // method returns false even though the target already holds the data.
        if (copyFile(from, to, append)) {
            File source = new File(from);
            if (source.delete()) {
                fileMoved = true;
            } else {
                System.out.println("Failed to remove " + from + " after copying it to: " + to);
            }
        }

        return fileMoved;
    }
    
    /**
     * Find a line in a file.
     * 
     * @param  searchString (String)
     * @param  fileName     (String)
     * @return              (String)
     */
    public static String findInFile(String searchString, String fileName) {
        
        // Returns the first line that contains searchString, compared case-sensitively, or null
        // when no line does. A missing file or any other exception, including a null search
        // string, is printed and also gives null.
        String foundLine = null;
        
        try {
            BufferedReader br = new BufferedReader(new FileReader(fileName));
            String line = null;
            while((line = br.readLine()) != null ) {
                if (line.indexOf(searchString) >= 0) {
                    foundLine = line;
                    break;
                }
            }
            
            br.close();
            
            return foundLine;
            
        } catch (Exception e) {
            System.out.println("EpimUtils.findInFile: failed to process file: " + e.getMessage());
        }
        
        return foundLine;
    }
    
    /**
     * Get the production repository that corresponds with the input staging repository
     * name by replacing "Staging" with "Production"
     * 
     * @param  repositoryName (String)
     * @return                (String)
     */
    public static String productionRepositoryForStaging(String repositoryName) {
        
        // Cuts the name at the first "Staging" and appends "Production", dropping anything after
        // it: "Items Staging Copy" becomes "Items Production". A name without "Staging", or one
        // that starts with it, comes back unchanged, and null throws NullPointerException.
        String productionRepositoryName = repositoryName;
        
        int suffixIndex = repositoryName.indexOf("Staging");
        
        if (suffixIndex > 0) {
            productionRepositoryName = repositoryName.substring(0, suffixIndex) + "Production";
        }
         
        return productionRepositoryName;
    }
    
    /**
     * Get the configured prefix for this review repository.
     * 
     * @param repositoryName (String)
     */
    public static synchronized String prefixForRepository(String repositoryName) {
        // Linear scan over the review table that prints every row it compares. When several rows
        // share the name, the last one wins. An unknown name gives "NOT FOUND", which differs from
        // the "notFound" stored for a setting missing from a known row.
        String prefix = null;
        
        String[][] repositories = getRepositoryPrefixes();
        for (int p=0; p < repositories.length; p++) {
            System.out.println("repostoryName=" + repositoryName + " tableEntry=" + repositories[p][REPOSITORY_NAME]);
            if (repositories[p][REPOSITORY_NAME].equals(repositoryName)) {
                prefix = repositories[p][REPOSITORY_PREFIX]; 
            }
        }
        
        if (prefix == null) {
            prefix = "NOT FOUND";
        }
        
        return prefix;
    }
    
    /**
     * Same scan as prefixForRepository, returning column 3 (role1). It keeps the last match and
     * returns "NOT FOUND" when there is none.
     */
    public static synchronized String role1ForRepository(String repositoryName) {
        String prefix = null;
        
        String[][] repositories = getRepositoryPrefixes();
        for (int p=0; p < repositories.length; p++) {
            if (repositories[p][REPOSITORY_NAME].equals(repositoryName)) {
                prefix = repositories[p][3]; 
            }
        }
        
        if (prefix == null) {
            prefix = "NOT FOUND";
        }
        
        return prefix;
    }

    /**
     * Same scan again, returning column 4 (role2).
     */
    public static synchronized String role2ForRepository(String repositoryName) {
        String prefix = null;
        
        String[][] repositories = getRepositoryPrefixes();
        for (int p=0; p < repositories.length; p++) {
            if (repositories[p][REPOSITORY_NAME].equals(repositoryName)) {
                prefix = repositories[p][4]; 
            }
        }
        
        if (prefix == null) {
            prefix = "NOT FOUND";
        }
        
        return prefix;
    }
    
    /**
     * Retrieve the configured prefixes for review repositories so that 
     * for change review the caller can determine if the input repository
     * actually supports change review.
     * 
     */
    public static String[][] getRepositoryPrefixes() {
        // Built on first use from review.repositories, a comma-separated list of keys. For each
        // key K it reads review.K.repositoryName, .displayName, .repositoryPrefix, .role1 and
        // .role2. For example "items,media" gives two rows. Keys are not trimmed, so "items,
        // media" looks up "review. media...". An unset list gives one row for the key
        // "notdefined".
        if (reviewRepositories == null) {
            String reviewRepositoryList = servicesProperties.getConfig("review.repositories", "notdefined");
            System.out.println("reviewRepositoryList=" + reviewRepositoryList);
            
            String[] repositories = reviewRepositoryList.split(",");
            reviewRepositories = new String[repositories.length][5];
            
            for (int i=0; i<repositories.length; i++) {
                reviewRepositories[i][REPOSITORY_NAME] = servicesProperties.getConfig("review." + repositories[i] + ".repositoryName", "notFound");
                reviewRepositories[i][REPOSITORY_DISPLAY_NAME] = servicesProperties.getConfig("review." + repositories[i] + ".displayName", "notFound");
                reviewRepositories[i][REPOSITORY_PREFIX] = servicesProperties.getConfig("review." + repositories[i] + ".repositoryPrefix", "notFound");
                reviewRepositories[i][3] = servicesProperties.getConfig("review." + repositories[i] + ".role1", "notFound");
                reviewRepositories[i][4] = servicesProperties.getConfig("review." + repositories[i] + ".role2", "notFound");

                System.out.println("repositoryName=" + reviewRepositories[i][REPOSITORY_NAME]);
                System.out.println("displayName=" + reviewRepositories[i][REPOSITORY_DISPLAY_NAME]);
                System.out.println("prefix=" + reviewRepositories[i][REPOSITORY_PREFIX]);
                System.out.println("role1=" + reviewRepositories[i][3]);
                System.out.println("role2=" + reviewRepositories[i][4]);
            }
        }
        
        return reviewRepositories;
    }
    
    /**
     * Compress a file into a zip file of the same base name in the same directory.
     *
     * @param    sourceFile  (String)
     * @param    directoryName (String)
     * @return   zipFileName (String)
     */
    public static String compressFile(String sourceFile, String directoryName) {
        
        // The zip takes the source name with its last extension replaced: "report.csv" becomes
        // "report.zip" and "a.b.c" becomes "a.b.zip". A name with no dot, or whose only dot is its
        // first char, gets ".zip" added, so ".env" becomes ".env.zip".
        String zipFileName = null;

        int dotIndex = sourceFile.lastIndexOf(".");
        if (dotIndex > 0) {
            zipFileName = sourceFile.substring(0, dotIndex) + ".zip";
        } else {
            zipFileName = sourceFile + ".zip";
        }
        
        return compressFile(sourceFile, directoryName, zipFileName);
    }
    
    /**
     * Compress a file into the named zip file in the same directory.
     *
     * @param    sourceFile  (String)
     * @param    directoryName (String)
     * @param    zipFileName (String)
     * @return   zipFileName (String)
     */
    public static String compressFile(String sourceFile, String directoryName, String zipFileName) {
        
        // Both the source and the zip paths are relative to directoryName, and an existing zip is
        // overwritten. The entry is named with sourceFile as given, so any folder parts in it
        // become folders inside the archive. Returns the zip name, or null after any exception.
        try {
            
            ZipOutputStream zipOutputStream = null;
            File zipFile = new File(directoryName + "/" + zipFileName);
            FileOutputStream zos = new FileOutputStream(zipFile);
            zipOutputStream = new ZipOutputStream(zos);

            ZipEntry zipEntry = new ZipEntry(sourceFile);
            zipOutputStream.putNextEntry(zipEntry);

            FileInputStream fis = new FileInputStream(directoryName + "/" + sourceFile);
            if (fis!=null)
            {
              byte bytes[] = new byte[1000];
              int    bytesRead = 0;
              // Copies in 1000-byte chunks until read returns -1 at end of file.
              while ((bytesRead=fis.read(bytes))>0) {
                        zipOutputStream.write(bytes, 0, bytesRead);
                    }
              fis.close();
            }

            zipOutputStream.closeEntry();

            zipOutputStream.finish();
            zipOutputStream.close();
            
        } catch (Exception e) {
            System.out.println("EmailUtil.compressFile:  Unexpected error while compressing file: " + sourceFile + " in directory: " + directoryName + ": " + e.getMessage());
            zipFileName = null;
        }

        return zipFileName;

    }


    /**
     * Compress the files of a sub directory into a zip file.
     *
     * @param    directoryName (String)
     * @param    zipDirectoryName (String)
     * @param    zipFileName (String)
     * @return   zipFileName (String)
     */
    public static String compressDirectory(String directoryName, String zipDirectoryName, String zipFileName) {
        
        // The folder to zip is read as relative to directoryName.
        return compressDirectory(directoryName, zipDirectoryName, false, zipFileName);
    }

    /**
     * Compress the files of a directory into a zip file.
     *
     * @param    directoryName (String)
     * @param    zipDirectoryName (String)
     * @param    zipFullPath (boolean)
     * @param    zipFileName (String)
     * @return   zipFileName (String)
     */
    public static String compressDirectory(String directoryName, String zipDirectoryName, boolean zipFullPath, String zipFileName) {
        
        // With zipFullPath false the folder zipped is directoryName/zipDirectoryName; with true
        // the folder path is used as given. The zip itself is always written in directoryName.
        // Only the folder's direct entries are added, under their bare names, and the call returns
        // null if any entry cannot be opened as a file.
        try {
            
            ZipOutputStream zipOutputStream = null;
            if (!zipFullPath) {
                zipDirectoryName = directoryName + "/" + zipDirectoryName;
            }
            File zipFile = new File(directoryName + "/" + zipFileName);
            FileOutputStream zos = new FileOutputStream(zipFile);
            zipOutputStream = new ZipOutputStream(zos);

            File zipDirectory = new File(zipDirectoryName);
            // list() gives null when the path is not a readable directory, and then the result is
            // a zip with no entries rather than an error.
            String[] fileNames = zipDirectory.list();
            
            if (fileNames != null) {

                for (int f = 0; f < fileNames.length; f++) { 
                
                    ZipEntry zipEntry = new ZipEntry(fileNames[f]);
                    zipOutputStream.putNextEntry(zipEntry);
    
                    FileInputStream fis = new FileInputStream(zipDirectoryName + "/" + fileNames[f]);
                    if (fis != null) {
                        byte bytes[] = new byte[1000];
                        int  bytesRead = 0;
                        while ((bytesRead=fis.read(bytes))>0) {
                                  zipOutputStream.write(bytes, 0, bytesRead);
                              }
                        fis.close();
                    }
        
                    zipOutputStream.closeEntry();
                }
            }

            zipOutputStream.finish();
            zipOutputStream.close();
            
        } catch (Exception e) {
            System.out.println("EmailUtil.compressFile:  Unexpected error while compressing directory: " + zipDirectoryName + " in directory: " + directoryName + ": " + e.getMessage());
            zipFileName = null;
        }

        return zipFileName;
    }

    /**
     * Compress a directory tree into a zip file.
     *
     * @param    directoryName (String)
     * @param    zipDirectoryName (String)
     * @param    zipFileName (String)
     * @return   zipFileName (String)
     */
    public static String compressDirectoryTree(String directoryName, String zipDirectoryName, String zipFileName) {
        
        // The zip is written in directoryName, but zipDirectoryName is used as given, not joined
        // to directoryName. Entry names start from the tree root because compressFiles is called
        // with an empty root path.
        try {
            
            ZipOutputStream zipOutputStream = null;
            File zipFile = new File(directoryName + "/" + zipFileName);
            FileOutputStream zos = new FileOutputStream(zipFile);
            zipOutputStream = new ZipOutputStream(zos);
            
            if (!compressFiles(zipOutputStream, zipDirectoryName, "")) {
                // A false result from compressFiles makes the return value null, even though the
                // partly written zip is still finished and left on disk.
                zipFileName = null;
            }

            zipOutputStream.finish();
            zipOutputStream.close();
            
        } catch (Exception e) {
            System.out.println("EmailUtil.compressFile:  Unexpected error while compressing directory: " + zipDirectoryName + " in directory: " + directoryName + ": " + e.getMessage());
            zipFileName = null;
        }

        return zipFileName;
    }
    
    // Recursively adds the files of a directory to the zip stream under the given root path
    public static boolean compressFiles(ZipOutputStream zipOutputStream, String zipDirectoryName, String zipRootDirectoryName) {
        
        // Each nested folder adds its name to the root path, so dir/a/b.txt is stored as the entry
        // "a/b.txt". Empty folders add no entries. The returned flag takes the value of each
        // nested call in turn, and is set false if this level throws.
        boolean filesCompressed = true;
        try {

            File zipDirectory = new File(zipDirectoryName);
            String[] fileNames = zipDirectory.list();
            
            if (fileNames != null) {
                for (int f = 0; f < fileNames.length; f++) {
                
                    System.out.println("EpimUtils.compressFiles: Checking file: " + fileNames[f] + " in " + zipDirectoryName);
                    
                    File file = new File(zipDirectoryName + "/" + fileNames[f]);
                    
                    String zipFileName = null;
                    // At the top level the root is empty, so the entry is the bare file name;
                    // below that it is root/name.
                    if (zipRootDirectoryName.length() > 0) {
                        zipFileName = zipRootDirectoryName + "/" + fileNames[f]; 
                    } else {
                        zipFileName = fileNames[f];
                    }
                    
                    if (file.isDirectory()) {
                        System.out.println("EpimUtils.compressFiles: File is directory - compress its contents.");
                        filesCompressed = compressFiles(zipOutputStream, zipDirectoryName + "/" + fileNames[f], zipFileName);
                    } else {

                        System.out.println("EpimUtils.compressFiles: adding file " + zipDirectoryName + "/" +  fileNames[f] + " to " + zipRootDirectoryName + "/" + fileNames[f]);
                        ZipEntry zipEntry = new ZipEntry(zipFileName);
                        zipOutputStream.putNextEntry(zipEntry);
        
                        FileInputStream fis = new FileInputStream(zipDirectoryName + "/" + fileNames[f]);
                        if (fis != null) {
                            byte bytes[] = new byte[1000];
                            int  bytesRead = 0;
                            while ((bytesRead=fis.read(bytes))>0) {
                                      zipOutputStream.write(bytes, 0, bytesRead);
                                  }
                            fis.close();
                        }
            
                        zipOutputStream.closeEntry();
                    }
                }
            }

        } catch (Exception e) {
            System.out.println("EmailUtil.compressFile:  Unexpected error while compressing directory: " + zipDirectoryName + ": " + e.getMessage());
            filesCompressed = false;
        }
        
        return filesCompressed;
    }
    
    /**
     * Joins the session id, the current time in milliseconds and the user id with underscores,
     * then Base64-encodes the bytes in the platform's default charset. For example "s1", time 1000
     * and "u2" give the text s1_1000_u2 before encoding. The time part makes each call's token
     * differ.
     */
    public static String encodeCustTKHeader(String epimSessionId, String userId) {

        String custTKHeader = epimSessionId + "_" + System.currentTimeMillis() + "_" + userId;
        byte[] custTKHeaderBytes = Base64.getEncoder().encode(custTKHeader.getBytes());
        
        return new String(custTKHeaderBytes);
    }
    
    
    /**
     * Posts the map as a form body plus a tstamp field, with the encoded token in a custTK request
     * header. It returns the reply lines joined without separators. After a failure it returns
     * whatever was read before the exception, usually "", and only prints the stack trace, so a
     * caller cannot tell a failure from an empty reply.
     */
    public static String postCustomHttpCall(String epimCustomUrl, String epimSessionId, String userId, HashMap<String, String> postParamMap) {

        StringBuffer retBuf = new StringBuffer();
        
        String custTKStr = encodeCustTKHeader(epimSessionId, userId);
        
        if (debugEnabled) {
            System.out.println("postCustomHttpCall epimCustomUrl = " + epimCustomUrl);
        }

        try {
            StringBuffer reqParameterStrBuf = new StringBuffer();
            String pName = "";
            String pVal = "";          
            Iterator<String> iterator = postParamMap.keySet().iterator();
            
            while (iterator.hasNext()) {                
                
                pName = iterator.next();
                pVal = postParamMap.get(pName);

                if (debugEnabled) {
                    System.out.println("postCustomHttpCall pName = " + pName + " pVal=" + pVal);
                }
                // Each pair, including the first, is preceded by "&", so the body starts with "&".
                // A null value makes URLEncoder.encode throw, which sends the whole call to the
                // catch block.
                reqParameterStrBuf.append("&");
                reqParameterStrBuf.append(pName);
                reqParameterStrBuf.append("=");
                reqParameterStrBuf.append(java.net.URLEncoder.encode( pVal, "UTF-8"));
                
            }
            
            //adding time stamp to prevent caching
            reqParameterStrBuf.append("&");
            // The current time in milliseconds makes every body different, so no cache can reuse
            // an earlier reply.
            reqParameterStrBuf.append("tstamp");
            reqParameterStrBuf.append("=");
            reqParameterStrBuf.append(java.net.URLEncoder.encode( String.valueOf(System.currentTimeMillis()), "UTF-8"));
           
            if (debugEnabled) {
                System.out.println("postCustomHttpCall reqParameterStrBuf = " + reqParameterStrBuf.toString());
            }

            URL url = new URL(epimCustomUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Base64 output can contain +, / and =, so the token is URL-encoded before it is put
            // in the header.
            con.setRequestProperty("custTK", java.net.URLEncoder.encode(custTKStr, "UTF-8"));

            DataOutputStream dataOutputStream = new DataOutputStream(con.getOutputStream());
            dataOutputStream.writeBytes(reqParameterStrBuf.toString());
            dataOutputStream.flush();
            dataOutputStream.close();

            InputStream in = con.getInputStream();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));
            String lineStr = bufReader.readLine();

            while (lineStr != null) {
                retBuf.append(lineStr);
                lineStr = bufReader.readLine();
                if (debugEnabled) {
                    System.out.println("postCustomHttpCall result - lineStr = " + lineStr);
                }
            }
            in.close();

            if (debugEnabled) {
                System.out.println("postCustomHttpCall retBuf = " + retBuf.toString());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retBuf.toString();
	}
    
    /**
     * Decides whether a file has no data and appends each reason to errors. A lower-case .zip is
     * first uncompressed through EmailUtil and its first listed file is checked. The check then
     * depends on the extension: .xlsx uses the header-row reader, .xls reads the first sheet, .xml
     * and .json need at least one char, and anything else is treated as delimited text. A file
     * that is missing or cannot be opened counts as empty.
     */
    public static boolean checkForEmptyFile(String exportJob, String directoryName, String fileName, StringBuffer errors) {

        boolean isFileEmpty = false;
        
        EmailUtil emailUtil = EmailUtil.getInstance();
        File actualFile = null;
        String extension = null;
        
        if (debugEnabled) {
            System.out.println("EpimUtils.checkForEmptyFile: directoryName: " + directoryName + " fileName=" + fileName);
        } 
        
        if (fileName != null) {
            // extensionForFile returns the whole name when there is no dot, so "data" fails every
            // extension test below and is checked as delimited text. The zip test is
            // case-sensitive, so only a lower-case .zip is uncompressed.
            extension = extensionForFile(fileName);
            actualFile = new File(directoryName, fileName);
            if (actualFile.exists() && extension.equals(".zip")) {
                if (debugEnabled) {
                    System.out.println("EpimUtils.checkForEmptyFile: Unzip actual file");
                }
                
                String uncompressedDirectoryName = emailUtil.uncompressFile(fileName, directoryName);

                if (uncompressedDirectoryName != null) {
                    // Later paths are resolved inside the uncompressed folder instead of the
                    // original directory.
                    directoryName = uncompressedDirectoryName;
                    
                    File uncompressedFile = new File(uncompressedDirectoryName);
                    // listFiles does not promise an order, so when the archive holds several
                    // files, which one is checked depends on the file system.
                    File[] files = uncompressedFile.listFiles();
                    if (files != null && files.length > 0) {
                        if (debugEnabled) {
                            System.out.println("EpimUtils.checkForEmptyFile: Checking uncompressed file if empty: " + files[0].getAbsolutePath());
                        }

                        fileName = files[0].getName();
                        extension = extensionForFile(fileName);
                        actualFile = new File(directoryName, fileName);
                        
                    } else {
                        System.out.println("EpimUtils.checkForEmptyFile: No file found in uncompressed file: " + fileName);
                        errors.append("No file found in uncompressed file: " + fileName + ";  ");
                        // A null fileName sends the code to the "does not exist" branch below, so
                        // the method returns true.
                        fileName = null;
                    }
                } else {
                    System.out.println("EpimUtils.checkForEmptyFile: Failed to uncompress file: " + uncompressedDirectoryName);
                    errors.append("Failed to uncompress file: " + uncompressedDirectoryName + ";  ");
                    fileName = null;
                }
            }
        }

        System.out.println("EpimUtils.checkForEmptyFile: directoryName=" + directoryName + " fileName=" + fileName + " extension=" + extension);

        // actualFile is set whenever fileName is non-null, and the && stops before it when
        // fileName is null.
        if (fileName != null && actualFile.exists()) {
            if (extension.equalsIgnoreCase(".xlsx")) {

                //read excel to get the header row and data row list
                ArrayList<String> headerRowNameList = new ArrayList<String>();
                HashMap<String,Long> columnNameToPosMap = new HashMap<String,Long>();
                ArrayList<ArrayList<String>> previewDataRowList = new ArrayList<ArrayList<String>>();

                try {
                    CustomReadXlsxFileHeaderRow customReadXlsxFileHeaderRow = new CustomReadXlsxFileHeaderRow();
                    // Asks the reader for the header names and one preview row (1L). A failure is
                    // only printed and leaves the lists empty, which the next test treats as "no
                    // header", so the file counts as empty.
                    customReadXlsxFileHeaderRow.getHeaderRowAndPreviewDataList(directoryName + "/" + fileName, null, 1L, headerRowNameList, columnNameToPosMap, previewDataRowList);
                } catch (Exception ex) {
                    System.out.println("EpimUtils.checkForEmptyFile: Failed to preview file: " + ex.getMessage());
                    ex.printStackTrace();
                }

                // The file counts as empty when it has no header, no preview row, or a first row
                // whose values are all null or blank; for example ["", " ", null] counts as empty.
                if(headerRowNameList.size() == 0) {
                    isFileEmpty = true;
                    System.out.println("EpimUtils.checkForEmptyFile: XLSX file: " + directoryName + "/" + fileName + " has no header.");
                    errors.append("XLSX file: " + directoryName + "/" + fileName + " has no data;  ");
                } else if(previewDataRowList.size() == 0) {
                    isFileEmpty = true;
                    System.out.println("EpimUtils.checkForEmptyFile: XLSX file: " + directoryName + "/" + fileName + " has no data rows.");
                    errors.append("XLSX file: " + directoryName + "/" + fileName + " has no data;  ");
                } else {
                    ArrayList<String> dataRow = previewDataRowList.get(0);
                    if (dataRow != null) {
                        //Check that the first data row has data
                        boolean hasData = false;
                        for (int c=0; c<dataRow.size(); c++) {
                            String value = dataRow.get(c);
                            if (value != null && value.trim().length() > 0) {
                                hasData = true;
                                break;
                            }                        }
                        if (!hasData) {
                            isFileEmpty = true;
                            System.out.println("EpimUtils.checkForEmptyFile: XLSX file: " + directoryName + "/" + fileName + " has no data.");
                            errors.append("XLSX file: " + directoryName + "/" + fileName + " has no data;  ");
                        }
                    } else {
                        isFileEmpty = true;
                        System.out.println("EpimUtils.checkForEmptyFile: XLSX file: " + directoryName + "/" + fileName + " has no data in first row.");
                        errors.append("XLSX file: " + directoryName + "/" + fileName + " has no data;  ");
                    }
                }
            } else if (extension.equalsIgnoreCase(".xls")) {
                 System.out.println("EpimUtils.checkForEmptyFile: EpimUtils.checkForEmptyFile: checking XLS file...");

                 InputStream is = null;
                 try {
                    is = new FileInputStream(directoryName + "/" + fileName);
                 } catch (FileNotFoundException e2) {
                    System.out.println("EpimUtils.checkForEmptyFile: Failed to open XLS file " + directoryName + "/" + fileName + ": " + e2.getMessage());
                    errors.append("Failed to open XLS file " + directoryName + "/" + fileName + ": " + e2.getMessage() + ";  ");
                    isFileEmpty = true;
                 }
                 if (is != null) {
                     HSSFWorkbook wb = null;
                     try {
                        wb = new HSSFWorkbook(is);
                     } catch (IOException e1) {
                         System.out.println("EpimUtils.checkForEmptyFile: Failed to read workbook: " + e1.getMessage());
                         errors.append("Failed to read workbook: " + e1.getMessage() + ";  ");
                         isFileEmpty = true;
                     }
                     if (wb != null) {
                          Sheet sh = wb.getSheetAt(0);
                          // Check the header row and the first data row
                          boolean hasData = false;
                          // getLastRowNum is the zero-based index of the last row, so a sheet that
                          // holds only a header row gives 0 and takes the "has no rows" branch.
                          int numRows = sh.getLastRowNum();
                          if (debugEnabled) {
                             System.out.println("EpimUtils.checkForEmptyFile: XLS file has " + numRows + " rows.");
                          }
                          
                          if (numRows > 0) {
                             Row row = sh.getRow(0);
                             // getLastCellNum is one past the last cell index, and -1 for a row
                             // with no cells, so both a missing row and an empty row mean no
                             // columns.
                             int numColumns = (row == null) ? 0 : row.getLastCellNum();
                             if (debugEnabled) {
                                System.out.println("EpimUtils.checkForEmptyFile: XLS file has " + numColumns + " in header.");
                             }

                             if (numColumns > 0) {
                                // Only the row at index 1, the first data row, is checked. If it
                                // is missing, numColumns is 0, the loop is skipped, and hasData
                                // stays false.
                                row = sh.getRow(1);
                                numColumns = (row == null) ? 0 : row.getLastCellNum();
                                if (debugEnabled) {
                                   System.out.println("EpimUtils.checkForEmptyFile: XLS file has " + numColumns + " in first data row.");
                                }

                                for (int c=0; c < numColumns; c++) {
                                    Cell cell = row.getCell(c);
                                    String value = null;
                                    // toString renders a number, a formula or text as text, so any
                                    // cell with a non-blank rendering counts as data.
                                    if (cell != null) {
                                       value = cell.toString();
                                    }

                                    if (value != null && value.trim().length() > 0) {
                                        hasData = true;
                                        break;
                                    }
                                }
                             }
    
                          } else {
                             System.out.println("EpimUtils.checkForEmptyFile: XLS file: " + directoryName + "/" + fileName + " has no rows.");
                             errors.append("XLS file: " + directoryName + "/" + fileName + " has no rows;  ");
                             
                          }
                          
                          // A sheet with no data row reaches this point too, so errors receives
                          // both the "no rows" and the "no data" message.
                          if (!hasData) {
                             isFileEmpty = true;
                             System.out.println("EpimUtils.checkForEmptyFile: XLS file: " + directoryName + "/" + fileName + " has no data.");
                             errors.append("XLS file: " + directoryName + "/" + fileName + " has no data;  ");
                          }
                          
                          try {
                             wb.close();
                          } catch (IOException e) {}
                     } else {
                         isFileEmpty = true;
                         System.out.println("EpimUtils.checkForEmptyFile: Failed to open XLS workbook: " + directoryName + "/" + fileName);
                         errors.append("Failed to open XLS workbook: " + directoryName + "/" + fileName + ";  ");
                     }
                    try {
                       // The input stream is closed after the workbook, whether or not the
                       // workbook could be read.
                       is.close();
                    } catch (IOException e) {}
                } else {
                    // Reached only when the file could not be opened; the catch block above has
                    // already recorded the error.
                    isFileEmpty = true;
                    System.out.println("EpimUtils.checkForEmptyFile: Failed to open XLSX file: " + directoryName + "/" + fileName);
                    errors.append("Failed to openXLSX file: " + directoryName + "/" + fileName + ";  ");
                }  
            } else if (extension.equalsIgnoreCase(".xml") || extension.equalsIgnoreCase(".json")) {
                
                 BufferedReader br = null;
                 
                 File file = new File(directoryName, fileName);
                 
                 InputStreamReader isr = null;
                 FileInputStream fis = null;
                 try {
                    fis = new FileInputStream(file);
                    isr = new InputStreamReader(fis);
                 } catch (Exception e) {
                     isFileEmpty = true;
                     System.out.println("EpimUtils.checkForEmptyFile: Failed to open file: " + directoryName + "/" + fileName);
                     errors.append("Failed to open file: " + directoryName + "/" + fileName + ";  ");
                     e.printStackTrace();
                 } 

                if (isr != null) {
                    br = new BufferedReader(isr); 
                    
                    // One char is enough. read returns -1 at end of file, so a zero-byte file
                    // counts as empty, while a file holding only whitespace does not.
                    char[] cbuf = new char[BSIZE];
                    int numChars = 0; 
                    try {
                        numChars = br.read(cbuf, 0, BSIZE);
                    } catch (IOException e) {
                        System.out.println("EpimUtils.checkForEmptyFile: Failed to read line in file: " + directoryName + "/" + fileName + ": " + e.getMessage());
                        errors.append("Failed to read line in file: " + directoryName + "/" + fileName + ": " + e.getMessage() + ";  ");
                        e.printStackTrace();
                    }    
                    // A read error leaves numChars at 0, so it also marks the file as empty.
                    if (numChars <= 0) {
                        isFileEmpty = true;
                        System.out.println("EpimUtils.checkForEmptyFile: file: " + directoryName + "/" + fileName + " has no data.");
                        errors.append("File: " + directoryName + "/" + fileName + " has no data.");
                    }
                    
                    try {
                       br.close();
                    } catch (IOException e) {}
                    try {
                        isr.close();
                     } catch (IOException e) {}
                }
                if (fis != null) {
                    try {
                       fis.close();
                    } catch (IOException e) {}
                 } 
                 
            } else {
                 
                 BufferedReader br = null;
                 
                 File file = new File(directoryName, fileName);
                 
                 InputStreamReader isr = null;
                 FileInputStream fis = null;
                 try {
                    fis = new FileInputStream(file);
                    isr = new InputStreamReader(fis);
                 } catch (Exception e) {
                     isFileEmpty = true;
                     System.out.println("EpimUtils.checkForEmptyFile: Failed to open delimited file: " + directoryName + "/" + fileName);
                     errors.append("Failed to open delimited file: " + directoryName + "/" + fileName + ";  ");
                     e.printStackTrace();
                 } 

                // The first line is taken as the header of the delimited file.
                if (isr != null) {
                    br = new BufferedReader(isr); 
                    
                    String line = null;
                    try {
                        line = br.readLine();
                    } catch (IOException e) {
                        System.out.println("EpimUtils.checkForEmptyFile: Failed to read header line in delimited file: " + directoryName + "/" + fileName + ": " + e.getMessage());
                        errors.append("Failed to read header line in delimited file: " + directoryName + "/" + fileName + ": " + e.getMessage() + ";  ");
                        e.printStackTrace();
                    }    
                    // The following line is checked only when the header line has text. A second
                    // line that is missing or blank marks the file as empty.
                    if (line != null && line.trim().length() > 0) {
                          try {
                              // This is just to check if there is a data row after the header
                              line = br.readLine();
                          } catch (IOException e) {
                              e.printStackTrace();
                          }    
                          if (line == null || line.trim().length() == 0) {
                            isFileEmpty = true;
                            System.out.println("EpimUtils.checkForEmptyFile: Delimited file: " + directoryName + "/" + fileName + " has no data.");
                            errors.append("Delimited file: " + directoryName + "/" + fileName + " has no data.");
                          }
                    }
                    
                    try {
                       br.close();
                    } catch (IOException e) {}
                    try {
                        isr.close();
                     } catch (IOException e) {}
                }
                if (fis != null) {
                    try {
                       fis.close();
                    } catch (IOException e) {}
                 } 
            }
        } else {
              isFileEmpty = true;
              System.out.println("EpimUtils.checkForEmptyFile: Actual file: " + directoryName + "/" + fileName + " does not exist.");
              errors.append("Actual file: " + directoryName + "/" + fileName + " does not exist;  ");
        }

        if (debugEnabled) {
            System.out.println("EpimUtils.checkForEmptyFile: isFileEmpty=" + isFileEmpty + " errors=" + errors);
        }
        
        return isFileEmpty;
     }
    
     protected static String extensionForFile(String fileName) {

        // Returns the text from the last dot on, dot included: "a.b.csv" gives ".csv". With no
        // dot, or only a leading dot, the whole name comes back, so "README" gives "README". Null
        // and "" are returned as they are.
        String extension = fileName;
        
        if (fileName != null && fileName.length() > 0) {
            int index = fileName.lastIndexOf('.');
            if (index > 0) {
                extension = fileName.substring(index);
            }
        }
        
        return extension;
     }

     /**
      * Lists current work item versions from the epx database, keyed by version id as a string and
      * sorted as text. It merges in matching rows from the epim tables and adds a WIVILink status
      * taken from each record's latest work item link. Filters go into LIKE or = conditions, so
      * callers can pass % wildcards to LIKE. Both queries go back to their pools at the end, even
      * after failures.
      */
     public static TreeMap<String, HashMap<String,String>> getActiveWorkItems(boolean setDefault, 
                                                                              String wWorkflow, 
                                                                              String wTask, 
                                                                              String wCreationDateFrom, 
                                                                              String wCreationDateTo, 
                                                                              String wActivity, 
                                                                              String wUser, 
                                                                              String wTaskStatus,
                                                                              String wInternalRecordId,
                                                                              String wUpdatedDateFrom, 
                                                                              String wUpdatedDateTo) {

         DBQuery enableDbQuery = dbQueryPool.getQuery();                                           
         DBQuery epxDbQuery = epxDbQueryPool.getQuery();                                           

         StringBuffer enableDataClause = new StringBuffer();
         StringBuffer enableFromClause = new StringBuffer();
         StringBuffer enableWhereClause = new StringBuffer();

         StringBuffer epxDataClause = new StringBuffer();
         StringBuffer epxFromClause = new StringBuffer();
         StringBuffer epxWhereClause = new StringBuffer();

         StringBuffer workItemLinkedSql = new StringBuffer();
         
         TreeMap<String, HashMap<String,String>> activeWorkItemsMap = new TreeMap<String, HashMap<String,String>>();
         HashMap<String,String> itemLinkMap = new HashMap<String,String>();
         boolean filterTaskName = false;
         
         // With setDefault true every filter is cleared. A null filter also becomes "", and an
         // empty filter adds no condition.
         if (wWorkflow == null || setDefault) {
             wWorkflow = "";
         }
         if (wTask == null || setDefault) {
             wTask = "";
         }
         if (wCreationDateFrom == null || setDefault) {
             wCreationDateFrom = "";
         }
         if (wCreationDateTo == null || setDefault) {
             wCreationDateTo = "";
         }
         if (wActivity == null || setDefault) {
             wActivity = "";
         }
         if (wUser == null || setDefault) {
             wUser = "";
         }
         if (wTaskStatus == null || setDefault) {
             wTaskStatus = "";
         }
         if (wInternalRecordId == null || setDefault) {
             wInternalRecordId = "";
         }
         if (wUpdatedDateFrom == null || setDefault) {
             wUpdatedDateFrom = "";
         }
         if (wUpdatedDateTo == null || setDefault) {
             wUpdatedDateTo = "";
         }

         // Column 0 is the version id as text, or "" when there is none. The merge loop reads it
         // with getString(0) to find the epx row with the same id.
         enableDataClause.append(" coalesce(cast(ewiv.WORK_ITEM_VERSION_ID as VARCHAR), '') as \"EnableWorkItemVersionId\"");
         enableDataClause.append(", ewi.WORK_ITEM_ID as \"EnableWorkItemId\"");
         enableDataClause.append(", ewiv.PROCESS_ID");
         enableDataClause.append(", m.NAME as \"RepositoryName\"");
         enableDataClause.append(", coalesce(ewiv.TASK_NAME, '**** NOT AT TASK ****') as \"TaskName\"");
         enableDataClause.append(", ewi.WORK_ITEM_ID as \"EnableWorkItemId\""); 
         enableDataClause.append(", ewiv.ACTIVITY_ID"); 
         enableDataClause.append(", coalesce(cast(ewivi.ITEM_ID as VARCHAR), '') as \"EnableItemId\""); 

         enableFromClause.append(" from B_WORK_ITEM ewi " + enableDbQuery.withNoLock()); 
         enableFromClause.append(" left outer join B_WORK_ITEM_VERSION ewiv " + enableDbQuery.withNoLock() + " on ewi.WORK_ITEM_ID = ewiv.WORK_ITEM_ID and ewiv.STATUS = 0"); 
         enableFromClause.append(" left outer join b_work_Item_version_item ewivi " + enableDbQuery.withNoLock() + " on ewivi.WORK_ITEM_VERSION_ID = ewiv.WORK_ITEM_VERSION_ID and ewivi.STATUS = 0"); 
         enableFromClause.append(" left outer join B_MASTER_REPOSITORY m " + enableDbQuery.withNoLock() + " on m.MASTER_REPOSITORY_ID = ewiv.REPOSITORY_ID");

         // Filtering on ewiv.STATUS drops the rows that the outer join leaves without a version,
         // so only work items with a current version come back.
         enableWhereClause.append(" WHERE ewiv.STATUS = 0");
         // The task filter is applied only on the epim side. filterTaskName later drops epx rows
         // that received no TaskName from a matching epim row.
         if (wTask.length() > 0) { 
             enableWhereClause.append(" and ewiv.TASK_NAME LIKE '" + escapeSql(wTask) + "'"); 
             filterTaskName = true;
         }

         // Column 0 is the map key and must equal the epim side's column 0 for the two rows to
         // merge.
         epxDataClause.append(" wiv.WORK_VERSION_ID as \"WORK_VERSION_ID\"");
         epxDataClause.append(", p.NAME as \"Workflow\"");
         epxDataClause.append(", wip3.PROPERTY_VALUE as \"RepositoryName\"");
         epxDataClause.append(", coalesce(u.LOGIN, '') as \"OwnerLogin\"");
         epxDataClause.append(", a.ARC_ACTOR_NAME as \"ActorRole\"");
         epxDataClause.append(", coalesce(r.ROLE_RESOLUTION_CLOB, '') as \"AssignedProperty\"");
         epxDataClause.append(", coalesce(wip.PROPERTY_VALUE, '') as \"AssignedLogin\"");
         epxDataClause.append(", iu.LOGIN as \"Initiator\"");
         epxDataClause.append(", a.NAME as \"Activity\"");
         epxDataClause.append(", wip2.PROPERTY_VALUE as \"InternalRecordId\"");
         epxDataClause.append(", wi.WORK_ITEM_ID as \"WORK_ITEM_ID\"");

         // An MSSQL database formats the dates with convert() and the configured style. Any other
         // database type gets to_char in the year-month-day form.
         if (epxDbQuery.getDatabaseType().equals("MSSQL")) {
             epxDataClause.append(", convert(VARCHAR(10), wi.CREATION_DATETIME, " + epimSqlDateFormat + ") as \"Created\"");
             epxDataClause.append(", convert(VARCHAR(10), wiv.LAST_UPDATE_DATETIME, " + epimSqlDateFormat + ") as \"Updated\"");
         } else {
             epxDataClause.append(", to_char(wi.CREATION_DATETIME, 'YYYY-MM-DD') as \"Created\"");
             epxDataClause.append(", to_char(wiv.LAST_UPDATE_DATETIME, 'YYYY-MM-DD') as \"Updated\"");
         }
         
         epxDataClause.append(", a.ACTIVITY_TYPE_CODE as \"ACTIVITY_TYPE_CODE\"");

         epxFromClause.append(" from P_WORK_ITEM_VERSION wiv " + epxDbQuery.withNoLock());
         epxFromClause.append(" join P_WORK_ITEM wi " + epxDbQuery.withNoLock() + " on wi.WORK_ITEM_ID = wiv.WORK_ITEM_ID");
         epxFromClause.append(" left outer join S_USER u " + epxDbQuery.withNoLock() + " on u.USER_ID = wiv.OWNER_USER_ID");
         epxFromClause.append(" join P_PROCESS p " + epxDbQuery.withNoLock() + " on p.PROCESS_ID = wi.PROCESS_ID");
         epxFromClause.append(" join P_ACTIVITY a " + epxDbQuery.withNoLock() + " on a.ACTIVITY_ID = wiv.ACTIVITY_ID");
         // The two inner joins on the itemIds and repositoryFriendlyName properties exclude any
         // version that lacks either property.
         epxFromClause.append(" join P_WORK_ITEM_PROPERTY wip2 " + epxDbQuery.withNoLock() + " on wiv.WORK_VERSION_ID = wip2.WORK_VERSION_ID and wip2.PROPERTY_KEY = 'itemIds'"); 
         epxFromClause.append(" join P_WORK_ITEM_PROPERTY wip3 " + epxDbQuery.withNoLock() + " on wiv.WORK_VERSION_ID = wip3.WORK_VERSION_ID and wip3.PROPERTY_KEY = 'repositoryFriendlyName'"); 
         epxFromClause.append(" left outer join P_WORK_ITEM_PROPERTY wip4 " + epxDbQuery.withNoLock() + " on wiv.WORK_VERSION_ID = wip4.WORK_VERSION_ID and wip4.PROPERTY_KEY = 'taskName'"); 
         epxFromClause.append(" left outer join P_ROLE r " + epxDbQuery.withNoLock() + " on r.ROLE_ID = a.ARC_ACTOR_ID");
         // The assigned login is the version property whose key equals the role's resolution text;
         // for example, a resolution text of "approver" selects the value of the "approver"
         // property.
         epxFromClause.append(" left outer join P_WORK_ITEM_PROPERTY wip " + epxDbQuery.withNoLock() + " on wip.WORK_VERSION_ID = wiv.WORK_VERSION_ID and wip.PROPERTY_KEY = cast(r.ROLE_RESOLUTION_CLOB as VARCHAR(500))");
         epxFromClause.append(" left outer join S_USER iu " + epxDbQuery.withNoLock() + " on iu.USER_ID = wi.CREATED_BY");
         
         // For each item id it keeps the row with the highest WORK_ITEM_VERSION_ITEM_ID, which
         // gives the status of that item's latest link. For example, item 7 with rows 10 (status
         // 0) and 12 (status 1) gives "1".
         workItemLinkedSql.append("SELECT wivi1.ITEM_ID, wivi1.STATUS "); 
         workItemLinkedSql.append(" FROM b_work_item_version_item wivi1 " + enableDbQuery.withNoLock() + " ");
         workItemLinkedSql.append(" JOIN (SELECT wivi2.item_id,");
         workItemLinkedSql.append(" MAX(wivi2.WORK_ITEM_VERSION_ITEM_ID) AS max_id");
         workItemLinkedSql.append(" FROM  b_work_item_version_item wivi2 " + enableDbQuery.withNoLock() + " ");
         workItemLinkedSql.append(" GROUP BY wivi2.ITEM_ID) y ON y.ITEM_ID = wivi1.ITEM_ID AND y.max_id = wivi1.WORK_ITEM_VERSION_ITEM_ID");
            
         // Only current, undeleted versions whose status code is not '4' are listed.
         epxWhereClause.append(" WHERE wiv.CURRENT_IND = 1"); 
         epxWhereClause.append(" and wiv.DELETED_IND = 0");
         epxWhereClause.append(" and wiv.STATUS_CODE <> '4'");
         
         if (wWorkflow.length() > 0) { epxWhereClause.append(" and p.NAME LIKE '" + escapeSql(wWorkflow) + "'"); }
         if (wActivity.length() > 0) { epxWhereClause.append(" and a.NAME LIKE '" + escapeSql(wActivity) + "'"); }
         // The user filter matches the owner's login, the assigned login, or the initiator's
         // login.
         if (wUser.length() > 0) { epxWhereClause.append(" and (coalesce(u.LOGIN, '') LIKE '" + escapeSql(wUser) + "'" +  " OR coalesce(wip.PROPERTY_VALUE, '') LIKE '" + escapeSql(wUser) + "'" + " OR iu.LOGIN LIKE '" + escapeSql(wUser) + "')"); }
         if (wInternalRecordId.length() > 0) { epxWhereClause.append(" and wip2.PROPERTY_VALUE = '" + escapeSql(wInternalRecordId) + "'");}
         // Date filters are compared as quoted text, so the values must use a format the database
         // converts to a date on its own.
         if (wCreationDateFrom .length() > 0) { epxWhereClause.append(" and wi.CREATION_DATETIME >= '" + escapeSql(wCreationDateFrom) + "'"); }
         if (wCreationDateTo.length() > 0) { epxWhereClause.append(" and wi.CREATION_DATETIME <= '" + escapeSql(wCreationDateTo) + "'"); }
         if (wUpdatedDateFrom .length() > 0) { epxWhereClause.append(" and wiv.LAST_UPDATE_DATETIME >= '" + escapeSql(wUpdatedDateFrom) + "'"); }
         if (wUpdatedDateTo.length() > 0) { epxWhereClause.append(" and wiv.LAST_UPDATE_DATETIME <= '" + escapeSql(wUpdatedDateTo) + "'"); }

         DBResultSet results = null;
         
         try {
            epxDbQuery.setSql("SELECT " + epxDataClause.toString() + epxFromClause.toString() + epxWhereClause.toString());
            
            System.out.println("EpimUtils.getActiveWorkItems: epx view sql=" + epxDbQuery.getSql());
            
            results = epxDbQuery.executeQuery();
            if (results != null) {
               System.out.println("EpimUtils.getActiveWorkItems: number of EPX rows=" +results.getRowCount());
               while (results.next()) {
                   
                   HashMap<String, String> rowMap = new HashMap<String, String>();
                   String workItemVersion = results.getString(0);
                   // The joins can return one version several times. Only the first row for each
                   // version id is kept, and the rest are skipped.
                   if (!activeWorkItemsMap.containsKey(workItemVersion)) {
                       activeWorkItemsMap.put(workItemVersion, rowMap);
                   } else {
                       System.out.println("EpimUtils.getActiveWorkItems: duplicate found for work item version=" + workItemVersion);
                       continue;
                   }
                   for (int f=0; f<results.getColumnCount(); f++) {
                       // Columns are stored by name. Epim columns merged later overwrite epx
                       // columns of the same name, so RepositoryName ends up as the epim value
                       // when a match exists.
                       rowMap.put(results.getColumnName(f), results.getString(f));
                   }
               }
            } else {
                System.out.println("EpimUtils.getActiveWorkItems: no epx data returned");
            }
            
         } catch (Exception e) {
            System.out.println("Get EPX Data Unexpected error: " + e.getMessage());
            e.printStackTrace();
            // After a failure the query is closed and the method goes on, so the map may be empty
            // or partly filled.
            epxDbQuery.close();
         }

         System.out.println("EpimUtils.getActiveWorkItems: found " + activeWorkItemsMap.size() + " in work item versions.");

         try {
             enableDbQuery.setSql("SELECT " + enableDataClause.toString() + enableFromClause.toString() + enableWhereClause.toString());
             
             System.out.println("EpimUtils.getActiveWorkItems: enable view sql=" + enableDbQuery.getSql());
             
             results = enableDbQuery.executeQuery();
             if (results != null) {
                System.out.println("EpimUtils.getActiveWorkItems: enable rows=" +results.getRowCount());
                while (results.next()) {
                    
                    String workItemVersion = results.getString(0);

                    HashMap<String, String> rowMap = activeWorkItemsMap.get(workItemVersion);
                    // Epim rows with no matching epx version are skipped, so the map only ever
                    // holds epx versions.
                    if (rowMap == null) {
                        System.out.println("EpimUtils.getActiveWorkItems: enable work item version=" + workItemVersion + " not found in EPX");
                        continue;
                    }
                    for (int f=0; f<results.getColumnCount(); f++) {
                        rowMap.put(results.getColumnName(f), results.getString(f));
                    }
                }
             } else {
                 System.out.println("EpimUtils.getActiveWorkItems: no enable data returned");
             }
             
          } catch (Exception e) {
              System.out.println("Get Enable Data Unexpected error: " + e.getMessage());
              e.printStackTrace();
              enableDbQuery.close();
          }
         
         try {
             enableDbQuery.setSql(workItemLinkedSql.toString());
             
             System.out.println("EpimUtils.getActiveWorkItems: repository item link sql=" + enableDbQuery.getSql());
             
             results = enableDbQuery.executeQuery();
             if (results != null) {
                System.out.println("EpimUtils.getActiveWorkItems: repository item link rows=" +results.getRowCount());
                while (results.next()) {
                    String itemId = results.getString(0);
                    String status = results.getString(1);
                    // Maps each item id, as text, to the status of its latest link.
                    itemLinkMap.put(itemId, status);
                }
             } else {
                 System.out.println("EpimUtils.getActiveWorkItems: no enable repository item link data returned");
             }
             
          } catch (Exception e) {
              System.out.println("Get Enable repository item link Unexpected error: " + e.getMessage());
              e.printStackTrace();
              enableDbQuery.close();
          }
         
         // Determine link status
         HashSet<String> removeWivIds = new HashSet<String>();
         // Ids to drop are collected first and removed after the loop, because removing map
         // entries while iterating the key set this way would throw
         // ConcurrentModificationException.
         Iterator<String> wiv = activeWorkItemsMap.keySet().iterator();
         while (wiv.hasNext()) {
             String wivId = wiv.next();
             HashMap<String, String> rowMap = activeWorkItemsMap.get(wivId);
             
             String taskName = rowMap.get("TaskName");
             // With a task filter set, a version that got no TaskName from the epim side is
             // removed. Matched epim rows always have a task name, since the SQL turns a missing
             // one into a placeholder.
             if (filterTaskName && (taskName == null || taskName.trim().length() == 0)) {
                 removeWivIds.add(wivId);
                 continue;
             }

             String activityTypeCode = rowMap.get("ACTIVITY_TYPE_CODE");
             String linkStatus = "N/A";
             // A link status is set only for activity type code "8". It is looked up by the
             // InternalRecordId property and becomes "Not Linked" when that id has no link rows.
             // Every other activity gets "N/A".
             if (activityTypeCode != null && activityTypeCode.equals("8")) {
                 String internalRecordId = rowMap.get("InternalRecordId");
                 if (itemLinkMap.containsKey(internalRecordId)) {
                     linkStatus = itemLinkMap.get(internalRecordId);
                 } else {
                     linkStatus = "Not Linked";
                 }
             }
             rowMap.put("WIVILink", linkStatus);
         }
         
         System.out.println("EpimUtils.getActiveWorkItems: removing " + removeWivIds.size() + " items.");
         Iterator<String> unwantedWiv = removeWivIds.iterator();
         while (unwantedWiv.hasNext()) {
             String wivId = unwantedWiv.next();
             activeWorkItemsMap.remove(wivId);
         }
         
         dbQueryPool.freeQuery(enableDbQuery);
         epxDbQueryPool.freeQuery(epxDbQuery);
         
         return activeWorkItemsMap;
     }
     
     /**
      * Runs the DeleteWorkItemFromEnable routine on the epim database and adds its first result to
      * msgBuf. It then reads, from the "Workflow Properties" code set, which attribute holds the
      * work item id for this workflow and which repository it belongs to. Finally it clears that
      * attribute on the item whose id is internalRecordId. Failures are printed and the method
      * goes on to the next step.
      */
     public static void deleteWorkItem(String workflowName, String workItemId, String internalRecordId, StringBuffer msgBuf) {
         DBQuery enableDbQuery = dbQueryPool.getQuery();                                           
         DBQuery epxDbQuery = epxDbQueryPool.getQuery();                                           
         DBResultSet results = null;
         String repositoryName = null;
         
         // Remove from Enable
         String epxDbName = servicesProperties.getConfig("epx.db.name", "Not Defined");
         
         try {
             // Both a procedure-call form and a function-select form of the same call are
             // supplied. sqlNumber makes a non-numeric id throw here, which skips this step
             // through the catch block.
             enableDbQuery.setSql("EXEC DeleteWorkItemFromEnable " + sqlNumber(workItemId) + "," + sqlNumber(internalRecordId) + ",'" + epxDbName + "'", 
                                  "select * from \"DeleteWorkItemFromEnable\"(" + sqlNumber(workItemId) + "," + sqlNumber(internalRecordId) + ",'" + epxDbName + "')");
             System.out.println("EpimUtils.deleteWorkItem:: delete work item sql=" + enableDbQuery.getSql());
             results = enableDbQuery.executeQuery();
             if (results != null && results.next()) {
                 msgBuf.append("Enable: " + results.getString(0));
             }
             
          } catch (Exception e) {
              System.out.println("EpimUtils.deleteWorkItem: Failed to delete work item from Enable: " + e.getMessage());
              enableDbQuery.close();
          }
         
         // Look up the work item attribute and repository of the workflow so the attribute can be cleared
         
         HashMap update = new HashMap();
         
         try {
             // Looks up this workflow's code in the "Workflow Properties" code set. It returns the
             // values of its "Workitem ID Attribute Name" and "Repository Name" properties, and
             // only the first row is used.
             enableDbQuery.setSql("select pv.PROPERTY_VALUE, pv2.PROPERTY_VALUE " + 
                         " from b_code_set_detail csd" + 
                         " join B_CODE_SET cs on cs.CODE_SET_ID = csd.CODE_SET_ID" + 
                         " join B_PROPERTY p on p.PROPERTY_NAME = 'Workitem ID Attribute Name' and p.OBJECT_ID = cs.CODE_SET_ID" + 
                         " join B_PROPERTY_VALUE pv on pv.PROPERTY_ID = p.PROPERTY_ID and csd.CODE_SET_DETAIL_ID = pv.OBJECT_ID" + 
                         " join B_PROPERTY p2 on p2.PROPERTY_NAME = 'Repository Name' and p.OBJECT_ID = cs.CODE_SET_ID" + 
                         " join B_PROPERTY_VALUE pv2 on pv2.PROPERTY_ID = p2.PROPERTY_ID and csd.CODE_SET_DETAIL_ID = pv2.OBJECT_ID" + 
                         " where p.OBJECT_ID = cs.CODE_SET_ID and p.OBJECT_TYPE = 'BcodeSet'" + 
                         " and cs.name = 'Workflow Properties'" + 
                         "and csd.code = '" + escapeSql(workflowName) + "'");
             System.out.println("EpimUtils.deleteWorkItem: delete work item sql=" + enableDbQuery.getSql());
             results = enableDbQuery.executeQuery();
             if (results != null && results.next()) {
                 // The attribute name is mapped to null, which tells updateItem to clear that
                 // attribute.
                 update.put(results.getString(0), null);
                 repositoryName = results.getString(1);
             }
             
          } catch (Exception e) {
              System.out.println("EpimUtils.deleteWorkItem: Failed to delete work item from EPX: " + e.getMessage());
              enableDbQuery.close();
          }
         
         if (update.size() > 0 && repositoryName != null) {
             long itemId = 0;
             try {
                 // internalRecordId must parse as a positive long; otherwise no update is made and
                 // nothing is added to msgBuf.
                 itemId=Long.parseLong(internalRecordId);
             } catch(Exception e) {
                 System.out.println("EpimUtils.deleteWorkItem: failed to parse internalRecordId=" + internalRecordId);
             }
             
             if (itemId > 0) {
                 StringBuffer errors = new StringBuffer();
                 System.out.println("EpimUtils.deleteWorkItem: updating item " + itemId + " in repository " + repositoryName + " with: " + update);
                 if (epimHelper.updateItem(repositoryName, itemId, update, errors)) {
                     msgBuf.append("Cleared work item field in " + repositoryName + " repository using: " + update + ".  ");
                 } else {
                     msgBuf.append("**** Failed to clear work item field: " + errors.toString().replace('\n', ' '));
                 }
             }
         }
         
         dbQueryPool.freeQuery(enableDbQuery);
         epxDbQueryPool.freeQuery(epxDbQuery);
     }
     
     /**
      * Reads the process id, activity id and task name of the given version from the epx database,
      * then passes them with the workflow name and the three ids to UpdateEnableWorkflowLink on
      * the epim database. All three details must be found first; otherwise msgBuf lists the values
      * that were found and no update runs.
      */
     public static void relinkWorkItem(String workflowName, String workItemId, String workItemVersionId, String internalRecordId, StringBuffer msgBuf) {

         DBQuery enableDbQuery = dbQueryPool.getQuery();                                           
         DBQuery epxDbQuery = epxDbQueryPool.getQuery();                                           
         DBResultSet results = null;
         String processId = null;
         String activityId = null;
         String taskName = null;
          
         // Get details
         try {
             // sqlNumber throws for a non-numeric version id before any query runs, which leaves
             // all three details null.
             epxDbQuery.setSql("select p.PROCESS_ID as processId, a.ACTIVITY_ID as activityId, wip.PROPERTY_VALUE as taskName" +
                               " from P_PROCESS p" + 
                               " join P_ACTIVITY a on a.PROCESS_ID = p.PROCESS_ID" + 
                               " join P_WORK_ITEM_VERSION wiv on wiv.ACTIVITY_ID = a.ACTIVITY_ID" + 
                               " join P_WORK_ITEM_PROPERTY wip on wip.PROPERTY_KEY = 'taskName' and wip.WORK_VERSION_ID = wiv.WORK_VERSION_ID" + 
                               " where wiv.WORK_VERSION_ID = " + sqlNumber(workItemVersionId));
             
             System.out.println("EpimUtils.linkWorkItem:: get workflow details sql=" + epxDbQuery.getSql());
             
             results = epxDbQuery.executeQuery();
             if (results != null && results.next()) {
                 processId = results.getString("processId");
                 activityId = results.getString("activityId");
                 taskName = results.getString("taskName");
             }
              
          } catch (Exception e) {
              System.out.println("EpimUtils.linkWorkItem: Failed to get workflow details from EPX: " + e.getMessage());
              epxDbQuery.close();
          }
          
         if (processId != null && activityId != null && taskName != null) {
         
             try {
                 // In the procedure form the workflow name is sent as an N'' Unicode literal. The
                 // process and activity ids come straight from the epx query and are placed
                 // without quotes.
                 enableDbQuery.setSql("EXEC UpdateEnableWorkflowLink N'" + escapeSql(workflowName) + "'," + 
                                                                         processId + "," + 
                                                                         activityId + ",'" + 
                                                                         escapeSql(taskName) + "', " + 
                                                                         sqlNumber(internalRecordId) + ", " + 
                                                                         sqlNumber(workItemId) + ", " + 
                                                                         sqlNumber(workItemVersionId), 
                                      
                                      "select * from \"UpdateEnableWorkflowLink\"('" + escapeSql(workflowName) + "'," + 
                                                                                       processId + "," + 
                                                                                       activityId + ",'" + 
                                                                                       escapeSql(taskName) + "', " + 
                                                                                       sqlNumber(internalRecordId) + ", " + 
                                                                                       sqlNumber(workItemId) + ", " + 
                                                                                       sqlNumber(workItemVersionId) + ")");

                 System.out.println("EpimUtils.linkWorkItem: update workflow link sql=" + enableDbQuery.getSql());
                 results = enableDbQuery.executeQuery();
                 if (results != null && results.next()) {
                     msgBuf.append("Enable: " + results.getString(0) + ".  ");
                 }
                 
              } catch (Exception e) {
                  System.out.println("EpimUtils.linkWorkItem: Failed to delete work item from Enable: " + e.getMessage());
                  enableDbQuery.close();
              }
          } else {
              msgBuf.append("Failed to retrieve all workflow details for work item version: " + workItemVersionId + ".  ");
              msgBuf.append("(processId="+processId + ", activityId="+activityId + ", taskName="+taskName + ")  ");
          }
         
         dbQueryPool.freeQuery(enableDbQuery);
         epxDbQueryPool.freeQuery(epxDbQuery);
     }
}
