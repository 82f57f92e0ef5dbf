package com.mitevan.services.exports;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Post-process step that deletes rendition files for every DAMMaster record in a named saved set,
 * under every output path listed in DAMVariants.
 */
public class DAMMasterDeleteAssetFromSavedSet extends BaseCustomProcessFile
{

    protected static EpimHelper epimHelper = EpimHelper.getInstance();
    protected final static ServicesProperties servicesProperties = ServicesProperties.getInstance();
    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

    protected final static String epimDbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    protected final static String epimDbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
    protected final static String epimDbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    protected final static String epimDbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");

    /**
     * Pool of connections to the EPIM database
     */
    protected static DBQueryPool dbQueryPool = new DBQueryPool(epimDbDriver, epimDbUrl, epimDbUserName, epimDbUserPassword);

    protected final static int BATCH_SIZE = 50000;
    protected final static int FIRST_PROPERTY_FIELD = 5;
    protected final static int FIRST_PROPERTY_COLUMN = 5;

    /**
     * These counters and status fields live on the instance and are not reset inside processFile.
     */
    private int recordsProcessed = 0;
    private int recordsWithErrors = 0;
    private String jobStatus = null;
    private String jobErrors = null;

    /***
     * Retrieves rows of DAMMaster rows that match the items in the named Saved Set as put in by the user.
     * It then deletes the actual rendition files in the Mitevan directory structure.  This gets the
     * physical directory paths from the DAMVariants repository, then adds those to the paths in the
     * FilePath column in the DAMMaster repository.  NOTE: this will delete all rendition files associated
     * with the DAM record, no option is provided for that level of specificity.
     * Finally, results are reported out to the log.
     *  @param directoryName The name of the directory where the file was found.
     * @param fileName The name of the file.
     * @param args Additional arguments passed in.
     * @param inactiveRecords Set of records that were marked as inactive for this run.
     * @param primaryKey The set of columns that are primary key to the system.
     *
     */
    @Override
    public String processFile(final String directoryName, final String fileName, final HashMap args, final HashMap inactiveRecords, final TreeMap primaryKey, final StringBuffer msgs) {

        // Taken from the pool before the arguments are checked, so both return paths free it back
        // to the pool.
        DBQuery dbQuery = dbQueryPool.getQuery();
        ArrayList variantDirectories = new ArrayList();
        ArrayList damFilePaths = new ArrayList();
        DBResultSet queryResult = null;
        boolean error = false;
        int recordCount = 0;

        // A missing key and a blank value are reported with different messages. Both stop
        // processing before any query.
        String savedSetName = (String) args.get("SavedSetName");
        if (savedSetName != null) {
            savedSetName = args.get("SavedSetName").toString();
            if (savedSetName.trim().length() <= 0) {
                msgs.append("SavedSetName postprocess key needs a corresponding value in scheduled export");
                jobStatus = "Error";
                jobErrors = msgs.toString();
                updateExportStatus(Integer.toString(recordsProcessed), Integer.toString(recordsWithErrors), jobStatus, jobErrors);
                error = true;
            }
        } else { // SavedSetName argument missing.  Shut down postprocess
            msgs.append("SavedSetName needs to be specified as a postprocess key in scheduled export");
            jobStatus = "Error";
            jobErrors = msgs.toString();
            updateExportStatus(Integer.toString(recordsProcessed), Integer.toString(recordsWithErrors), jobStatus, jobErrors);
            error = true;
        }

        if (!error) {
            // obtain the currently defined DAM variants in the DAMVariants repository
            try {
                dbQuery.setSql("select " + dbQuery.identifiers("OutputPath") + " from " + dbQuery.identifiers("DAMVariants"));
                if (debugEnabled) {
                    logDebug("Attempting to retrieve DAM variant (and original) directories from DAMConfig using SQL = " + dbQuery.getSql());
                }
                queryResult = dbQuery.executeQuery();
                recordCount = queryResult.getRowCount();
                if (debugEnabled) {
                    logDebug("Retrieved "+recordCount+" variant directory folders from DAMVariants repository");
                }
                while (queryResult.next()) {
                    if (debugEnabled) {
                        logDebug("\t" + queryResult.getString(0));
                    }
                    variantDirectories.add(queryResult.getString(0));
                }
            } catch (SQLException e) {
                logError("Failed to retrieve DAM variant folder listings using SQL= " + dbQuery.getSql() + ": " + e.getMessage());
                msgs.append("SQL Error= " + e);
                // report the error status
                jobStatus = "Error";
                jobErrors = msgs.toString();
                updateExportStatus(Integer.toString(recordsProcessed), Integer.toString(recordsWithErrors), jobStatus, jobErrors);
                error = true;
                dbQuery.close();
            }
            // if there are no variants defined, report the error status
            if (variantDirectories == null || variantDirectories.size() <= 0) {
                msgs.append("There are no DAM variants defined in the DAMVariants repository.");
                logReport(msgs.toString());
                jobErrors = msgs.toString();
                jobStatus = "Error";
                updateExportStatus(Integer.toString(recordsProcessed), Integer.toString(recordsWithErrors), jobStatus, jobErrors);
                error = true;
            }

            // Obtain the current damFilePaths from the DAMMaster records that are defined in the named
            // saved set passed in as an argument.
            try {
                dbQuery.setSql("select d." + dbQuery.identifiers("FileName") + ",d." + dbQuery.identifiers("FilePath") + ",d." + dbQuery.identifiers("FileExtension") + " from " +
                        dbQuery.identifiers("DAMMaster") + " d " +
                        "where d." + dbQuery.identifiers("InternalRecordId") + " in " +
                        "\t(select ITEM_ID from B_SAVED_SET s " +
                        "\t\tjoin B_SAVED_SET_ITEM si on s.SAVED_SET_ID = si.SAVED_SET_ID " +
                        "\twhere s.NAME = '" + savedSetName.replace("'", "''") + "')");
                if (debugEnabled) {
                    logDebug("Attempting to retrieve DAMMaster records from DAMMaster repository using SQL = " + dbQuery.getSql());
                }
                queryResult = dbQuery.executeQuery();
                recordCount = queryResult.getRowCount();
                if (debugEnabled) {
                    logDebug("SQL retrieved "+recordCount+" DAMMaster records from DAMMaseter repository");
                }
                logReport("Found " + recordCount + " DAMMaster records in saved set " + savedSetName+":");
                // Column 0 (FileName) is only logged, and column 1 (FilePath) is the relative path
                // joined to each variant directory.
                while (queryResult.next()) {
                    logReport("\t"+queryResult.getString(0));
                    damFilePaths.add(queryResult.getString(1));
                }
            } catch (SQLException e) {
                logReport("Failed to retrieve DAMMaster records using SQL= " + dbQuery.getSql() + ": " + e.getMessage());
                logError("Failed to retrieve DAMMaster records using SQL= " + dbQuery.getSql() + ": " + e.getMessage());
                msgs.append("SQL Error= " + e.getMessage());
                // report the error status
                jobErrors = msgs.toString();
                jobStatus = "Error";
                updateExportStatus(Integer.toString(recordsProcessed), Integer.toString(recordsWithErrors), jobStatus, jobErrors);
                error = true;
                dbQuery.close();
            }
            // An empty saved set counts as an error, and no files are deleted.
            if (damFilePaths == null || damFilePaths.size() <= 0) {
                msgs.append("No DAMMaster records found using Saved Set= " + savedSetName);
                jobErrors = msgs.toString();
                jobStatus = "Error";
                updateExportStatus(Integer.toString(recordsProcessed), Integer.toString(recordsWithErrors), jobStatus, jobErrors);
                error = true;
            }

            // with the current variant paths and damFilePaths properly obtained, iterate through all variants
            // and delete files from those directories in the file structure
            if (!error) {
                jobStatus = "Processing";
                updateExportStatus(Integer.toString(recordsProcessed), Integer.toString(recordsWithErrors), jobStatus, jobErrors);
                // Every variant directory is combined with every file path. Example: 3 variants ×
                // 100 paths give 300 delete attempts, so the counters count files rather than DAM
                // records.
                for (int v = 0; v < variantDirectories.size(); v++) {
                    // Backslashes become forward slashes, which java.io.File accepts on Windows as
                    // well.
                    String currentVariantDirectory = variantDirectories.get(v).toString().replace("\\", "/");
                    // for each variant folder delete all damFilePaths
                    for (int d = 0; d < damFilePaths.size(); d++) {
                        String currentDAMFilePath = damFilePaths.get(d).toString().replace("\\", "/");
                        String fullPath = currentVariantDirectory + "/" + currentDAMFilePath;
                        File fileDir = new File(fullPath);
                        // An unreadable path is treated as missing and counted in
                        // recordsWithErrors. A non-empty directory at that path fails delete() and
                        // is counted too.
                        if (fileDir.canRead()) {
                            boolean deletedFile = false;
                            deletedFile = fileDir.delete();
                            if (!deletedFile) {
                                logError("Failed to delete File: " + fileDir);
                                recordsWithErrors++;
                            } else {
                                logReport("FILE DELETED: " + fileDir);
                                recordsProcessed++;
                            }
                        }
                        else { // we could not read the filepath directory, indicates that the file path does not exist
                            logReport("FILE DOES NOT EXIST: " + fileDir);
                            recordsWithErrors++;
                        }
                    }
                }
            }
        }
        if (debugEnabled) {
            logDebug("End of postprocessing.  Returning fileName= " + fileName);
        }
        // On success, the final counts are reported once more. jobStatus stays "Processing"
        // because nothing here sets another value.
        if (!error) {
            updateExportStatus(Integer.toString(recordsProcessed), Integer.toString(recordsWithErrors), jobStatus, jobErrors);
            dbQueryPool.freeQuery(dbQuery);
            return fileName;
        }
        else { // an error was flagged, don't return the file name
            dbQueryPool.freeQuery(dbQuery);
            return null;
        }
    }

}
