/*
 * Loads a delimited link file into a staging table and reduces it to the differences between that
 * file and the DAMLink records of one linked repository. processFile reads the arguments and calls
 * loadFileToSQL, which drops, recreates and fills the staging table one INSERT per line. It then
 * calls compareSourceFileToDAMLink, which runs five SQL steps in a fixed order against that same
 * table. The static query pool is built once from configuration and supplies the DBQuery objects
 * both methods borrow and return. processFile returns the file name only when both stages report
 * success, otherwise null.
 */
package com.mitevan.services.imports;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.TreeMap;

public class DAMLinksFullReplace extends BaseCustomProcessFile {
    protected static EpimHelper epimHelper = EpimHelper.getInstance();
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();

    //Set to true if extra debugging information should be written to the log in order to support
    // troubleshooting or diagnosis of a situation or problem
    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

    /**
     * Each connection setting falls back to the literal "notFound" when its key is absent, and the
     * pool below is created from whatever these fields hold when the class is initialized.
     */
    protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");                         // Database driver class
    protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");                               // Database JDBC URL
    protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");                     // Database user name
    protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");             // Database user password

    //create query pool for connecting to DB
    private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

    private static final String DELIMITER = ",";

    protected static final int BATCH_SIZE = 50000;
    protected static final int FIRST_PROPERTY_FIELD = 5;
    protected static final int FIRST_PROPERTY_COLUMN = 5;

    /**
     * These three names are both the argument keys registered in defineArguments and the keys
     * looked up in the args map by processFile, so renaming one changes the Scheduled Import
     * configuration contract.
     */
    private static final String LINKED_REPOSITORY_NAME = "linkedRepositoryName";
    private static final String STAGING_TABLE_NAME = "stagingTableName";
    private static final String PRIMARY_KEYS = "primaryKeys";

    @Override
    public String getDescription(){
        return "Treats the import file for the DAMLink repository as a full replacement for the designated repository " +
                "(identified by argument '" + LINKED_REPOSITORY_NAME + "').  The file is loaded into a staging table " +
                "(identified by argument '" + STAGING_TABLE_NAME + "').  The contents of the staging table are compared " +
                "with the subset of records in the DAMLink repository that link to the designated repository.  Any records " +
                "existing in both the staging table AND DAMLink (and having no changes) are deleted from the staging table. " +
                " Any record defined in the DAMLink repository but not found in the staging table is considered to be " +
                "deleted - a record is added to the staging table with the status 'Inactive'.  If the Scheduled Import " +
                "is configured to delete inactive records, those records will be removed.";
    }

    @Override
    public void defineArguments() {
        addArgument(LINKED_REPOSITORY_NAME, "Name of repository for which the import file contains link records.");
        addArgument(STAGING_TABLE_NAME, "Name of staging table, created in the ePIM database.  This table is populated " +
                "by the import file and updated based on the differences between its contents and the current records " +
                "in the DAMLink repository.  The table is subsequently the source of the ePIM SyncIn operation.");
        addArgument(PRIMARY_KEYS, "Pipe-delimited list of primary key attributes in DAMLink repository (e.g., PK1|PK2).");
    }

    @Override
    public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords,
                              TreeMap primaryKey, StringBuffer msgs){
        // Each argument is read with toString, so a missing key in args throws a
        // NullPointerException here rather than being reported.
        String repositoryName = args.get(LINKED_REPOSITORY_NAME).toString();
        String stagingTableName = args.get(STAGING_TABLE_NAME).toString();
        // Pipes are turned into commas before splitting, so "PK1|PK2" becomes the array
        // ["PK1","PK2"]; these names are later used both as staging column names and as DAMLink
        // attribute names.
        String primaryKeysCommaDelim = args.get(PRIMARY_KEYS).toString().replace('|',',');
        String[] primaryKeys = primaryKeysCommaDelim.split(",");
        // This query is reserved for the comparison stage; loadFileToSQL borrows its own query
        // from the pool, so two pooled queries are held while the file loads.
        DBQuery dbQuery = dbQueryPool.getQuery();


        // Verify that at least one primary key was provided
        if (primaryKeys.length > 0 && primaryKeys != null) {
            // Call the loadFileToSQL method that will create and load the 'staging' table and
            // check the result
            if(debugEnabled){
                logDebug("Attempting to import file " +
                        fileName +
                        " to SQL staging table by calling loadFileToSQL(" +
                        directoryName + "," +
                        fileName + "," +
                        "," +
                        "," +
                        repositoryName + ")");
            }
            // The delimiter is fixed to a comma here; if loading fails the comparison is skipped,
            // because it would compare DAMLink against an incomplete staging table.
            boolean loadFileSuccessful = loadFileToSQL(directoryName, fileName, ",", stagingTableName, primaryKeys);

            if(!loadFileSuccessful){
                logError("loadFileSuccessful= " + loadFileSuccessful);
                dbQueryPool.freeQuery(dbQuery);
                return null;
            }
            if(debugEnabled){
                logDebug("File Successfully loaded");
            }
            if(debugEnabled){
                logDebug("Attempting to compare deltas and update staging table by calling compareSourceFileToDAMLink()");
            }
            // The query is returned to the pool immediately after the comparison, before its
            // result is checked, so both the success and failure paths below have already released
            // it.
            boolean runComparisonsSuccessful = compareSourceFileToDAMLink(dbQuery, stagingTableName, repositoryName, primaryKeys);
            dbQueryPool.freeQuery(dbQuery);
            if(!runComparisonsSuccessful){
                logError("runComparisonsSuccessful= " + runComparisonsSuccessful);
                return null;
            }
            if(debugEnabled){
                logDebug("End of preprocessing.  Returning fileName= " + fileName);
            }
            // Returning the unchanged file name signals success to the caller; null on every other
            // path signals that processing should not continue.
            return fileName;
        } else {

            // If no primary key was provided, record error and call it a day
            logError("At least one primary key must be defined in the Scheduled Import arguments");
            logReport("At least one primary key must be defined in the Scheduled Import arguments");
            dbQueryPool.freeQuery(dbQuery);

            return null;
        }
    }

    /**
     * Updates the staging table to match any additions, deletions or changes in the DAM Link
     * associations based on the set of DAM Link associations imported from the source file.
     *
     * @param dbQuery            object to access SQL data
     * @param stagingTableName   table identifier
     * @param repositoryName     name of repository for which the source file contains link records.
     * @param primaryKeys        a String[] containing keys defining a container object in the given repository.
     * @return                   true if the operation was completed without issues, false if an error was encountered
     */
    private boolean compareSourceFileToDAMLink(DBQuery dbQuery, String stagingTableName, String repositoryName, String[] primaryKeys) {
        // Each step below catches its own SQLException, clears this flag and closes the query, but
        // execution still falls through to the later steps; the flag only decides the return
        // value.
        boolean methodSuccessful = true;

        // Step 1 set all staging records to be Active
        try {
            // Rows inserted by loadFileToSQL never set Status, so this marks every loaded row
            // Active; it must run before Step 4, otherwise the Inactive rows added there would be
            // overwritten, and Step 5 relies on the Active value to pick deletable rows.
            dbQuery.setSql("update " + dbQuery.identifiers(stagingTableName) + " set " + dbQuery.identifiers("Status") +
                    " = 'Active'");
            dbQuery.executeUpdate();
        } catch (SQLException e) {
            logError("Failed to set staging table status to Active using SQL=" + dbQuery.getSql() + ": " + e.getMessage());
            logReport("Failed to insert row using sql=" + dbQuery.getSql() + ": " + e.getMessage());
            methodSuccessful = false;
            dbQuery.close();
        }

        // Step 2 get RepositoryId for the repositoryName
        String repositoryId = null;
        try {
            // Single quotes in the repository name are doubled so the literal stays valid SQL, for
            // example O'Hara becomes 'O''Hara'; only the first result row is read.
            dbQuery.setSql("select MASTER_REPOSITORY_ID from B_MASTER_REPOSITORY where NAME = '" + repositoryName.replace("'", "''") + "'");
            DBResultSet queryResult = dbQuery.executeQuery();
            queryResult.next();
            repositoryId = queryResult.getString(0);
        } catch (SQLException e) {
            logError("Failed to resolve repositoryId using SQL=" + dbQuery.getSql() + ": " + e.getMessage());
            logReport("Failed get repository ID from database using SQL=" + dbQuery.getSql() + ": " + e.getMessage());
            methodSuccessful = false;
            dbQuery.close();
        }

        // Step 3 update RepositoryId in staging table
        try {
            // This update has no where clause and stamps the repository id and name on every
            // loaded row; Steps 4 and 5 join on RepositoryId, so without it no staging row would
            // match and every DAMLink row of the repository would be inserted as Inactive.
            dbQuery.setSql("update " + dbQuery.identifiers(stagingTableName) + " set " + dbQuery.identifiers("RepositoryId") + " = '" + repositoryId + "'," +
                    dbQuery.identifiers("Repository Name") + " = '" + repositoryName.replace("'", "''") + "'");
            dbQuery.executeUpdate();
        } catch (SQLException e) {
            logError("Failed to resolve repositoryId using SQL=" + dbQuery.getSql() + ": " + e.getMessage());
            logReport("Failed get repository ID from database using SQL=" + dbQuery.getSql() + ": " + e.getMessage());
            methodSuccessful = false;
            dbQuery.close();
        }

        // Step 4 insert all DAMLink records that aren't in staging table as 'Inactive' so they get deleted
        StringBuffer insertInactives = new StringBuffer();

        // ImportRecordId is left out of the column list so the identity or serial column numbers
        // the new rows, and Image Caption is not copied for inactive rows.
        insertInactives.append("insert into " + dbQuery.identifiers(stagingTableName) +
                "(" + dbQuery.identifiers("Image Context") +
                "," + dbQuery.identifiers("Image Priority") +
                "," + dbQuery.identifiers("RepositoryId") +
                "," + dbQuery.identifiers("FileName") +
                "," + dbQuery.identifiers("Status"));

        // Key columns are appended in the same order here and in the select list below, because
        // the insert matches columns by position.
        for (int i = 0; i < primaryKeys.length; i++) {
            insertInactives.append(", " + dbQuery.identifiers(primaryKeys[i]));
        }

        // On PostgreSQL the select item is the bare literal 'Inactive'; for any other database
        // type it is written as Status='Inactive', the alias-equals-expression form that SQL
        // Server accepts, and in both cases the value lands in the Status column by position.
        insertInactives.append(") select " +
                "dl." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", "Image Context")) +
                ",dl." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", "Image Priority")) +
                ",dl." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", "RepositoryId")) +
                ",dl." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", "FileName")) +
                "," + (dbQuery.getDatabaseType().equals("PostgreSQL") ? "" : dbQuery.identifiers("Status") + "=") + "'Inactive'");

        for (int i = 0; i < primaryKeys.length; i++) {
            // epimHelper.viewNameForAttribute translates each DAMLink attribute name into the
            // column name used in the DAMLink view, while the staging side uses the attribute
            // names directly.
            insertInactives.append(",dl." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", primaryKeys[i])));
        }

        // join DAMLink to staging table
        insertInactives.append(" from " + dbQuery.identifiers("DAMLink") + " dl " +
                "left join " + dbQuery.identifiers(stagingTableName) + " i on " +
                "dl." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", "Image Context")) + " = i." + dbQuery.identifiers("Image Context") +
                " and dl." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", "Image Priority")) + " = i." + dbQuery.identifiers("Image Priority") +
                " and dl." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", "RepositoryId")) + " = i." + dbQuery.identifiers("RepositoryId"));

        // Key columns are compared through dbQuery.isNull with '' as the substitute, so a missing
        // key on one side and an empty one on the other still match; the where clause appended
        // next keeps only DAMLink rows of this repository whose left join found no staging row
        // (ImportRecordId is null), i.e. links absent from the file.
        for (int i = 0; i < primaryKeys.length; i++) {
            insertInactives.append(" and " + dbQuery.isNull("dl." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", primaryKeys[i])) +",''") + "= " + dbQuery.isNull("i." + dbQuery.identifiers(primaryKeys[i]) + ",''") + " ");
        }

        // distinguish records for current repository only that have no match in the staging table (because there's no match they were deleted)
        insertInactives.append("where dl." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", "RepositoryId")) + "=" + (dbQuery.getDatabaseType().equals("PostgreSQL") ? "'" + repositoryId + "'" : repositoryId) + " and i." + dbQuery.identifiers("ImportRecordId") + " is null");

        if(debugEnabled) {
            logDebug("Attempting to insert inactives into staging table using SQL=\n " + insertInactives);
        }

        // The repository id is quoted as a string literal in the where clause only for PostgreSQL
        // and left bare otherwise; if Step 2 failed, repositoryId is still null and that text is
        // concatenated into the statement.
        dbQuery.setSql(insertInactives.toString());
        try {
            dbQuery.executeUpdate();
        } catch (SQLException e) {
            logError("Failed to execute query.  Error= " + e.getMessage());
            methodSuccessful = false;
            dbQuery.close();
        }

        // Step 5 delete records from staging table that have no changes
        StringBuffer deleteNoChanges = new StringBuffer();
        // The subquery finds staging rows that match a DAMLink row on context, priority,
        // repository and every key, are still Active, and carry the same file name and caption;
        // those unchanged rows are deleted. For example a staging row (Main, 1, PK1=X, a.jpg, Cap)
        // matching DAMLink exactly is removed, while the same row with caption Cap2 stays as a
        // change.
        deleteNoChanges.append("delete from " + dbQuery.identifiers(stagingTableName) + " where " + dbQuery.identifiers("ImportRecordId") + " in (" +

               "select i2." + dbQuery.identifiers("ImportRecordId") + " from " + dbQuery.identifiers("DAMLink") + " dl2 " +

               "join " + dbQuery.identifiers(stagingTableName) + " i2 on " +
               "dl2." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", "Image Context")) + " = i2." + dbQuery.identifiers("Image Context") +

               " and dl2." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", "Image Priority")) + " = i2." + dbQuery.identifiers("Image Priority") +

               " and dl2." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", "RepositoryId")) + " = i2." + dbQuery.identifiers("RepositoryId") + " ");

        // match on each primary key
        for (int i = 0; i < primaryKeys.length; i++) {
            // The same null-to-empty key comparison as in Step 4 is used, so a row counted as
            // present in Step 4 is also matched here.
            deleteNoChanges.append(" and " + dbQuery.isNull("dl2." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", primaryKeys[i])) + ",''") + "=" + dbQuery.isNull("i2." + dbQuery.identifiers(primaryKeys[i]) + ",''") + " ");
        }

        // only active records of the current repository whose file name and caption are unchanged
        deleteNoChanges.append(" where dl2." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", "RepositoryId")) + "=" + (dbQuery.getDatabaseType().equals("PostgreSQL") ? "'" + repositoryId + "'" : repositoryId) +

                " and i2." + dbQuery.identifiers("Status") + " = 'Active' " +

                " and " + dbQuery.isNull("dl2." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", "FileName")) + ",''") + " = " + dbQuery.isNull("i2." + dbQuery.identifiers("FileName") + ",''") + " ");

        // The closing parenthesis ends the subquery opened by the in clause; the Status filter
        // above keeps the Inactive rows from Step 4 out of the subquery so those deletions
        // survive.
        deleteNoChanges.append(" and " + dbQuery.isNull("dl2." + dbQuery.identifiers(epimHelper.viewNameForAttribute("DAMLink", "Image Caption")) + ",''") + " = " + dbQuery.isNull("i2." + dbQuery.identifiers("Image Caption") + ",''") + ")");

        if(debugEnabled) {
            logDebug("Attempting to delete records with no changes using SQL=\n " + deleteNoChanges.toString());
        }

        dbQuery.setSql(deleteNoChanges.toString());
        try {
            dbQuery.executeUpdate();
        } catch (SQLException e) {
            logError("Failed to execute query.  Error= " + e.getMessage());
            methodSuccessful = false;
            dbQuery.close();
        }

        // True only if none of the five steps threw an SQLException; a step that succeeds but
        // affects zero rows still counts as success.
        return methodSuccessful;
    }

    /**
     * Loads the external DAM Link association file into the database and creates or modifies the
     * staging table where the DAM Links associations will be stored for processing.
     *
     * @param directoryName        directory name containing source file
     * @param fileName             the external DAM Link association file
     * @param delimiter            the character or string sequence used to delimit field values.
     * @param stagingTableName     table identifier
     * @param primaryKeys          a String[] containing keys defining a container object in the given repository.
     * @return                     true if the DAM Links association file was successfully loaded into the database
     */
    public boolean loadFileToSQL(String directoryName,
                                 String fileName,
                                 String delimiter,
                                 String stagingTableName,
                                 String[] primaryKeys) {
        // Starts true and is only ever cleared, so any single failed line or statement makes the
        // whole load report failure while earlier inserted rows remain in the table.
        boolean importSuccessful = true;

        // Create a file object using the filename passed into the method
        File file = new File(directoryName, fileName);

        // Create the BufferedReader and open the file using FileReader
        BufferedReader br = null;
        FileReader fr = null;
        try {
            // If the file cannot be opened, the flag is cleared and the database is never touched,
            // so any existing staging table is left as it was.
            fr = new FileReader(file);
        } catch (FileNotFoundException e) {
            logReport("Failed to open file: " +
                    directoryName +
                    "/" +
                    fileName +
                    ": " +
                    e.getMessage() +
                    "\n");
            logDebug("Failed to open file: " +
                    directoryName +
                    "/" +
                    fileName +
                    ": " +
                    e.getMessage() +
                    "\n");

            importSuccessful = false;
        }

        // Read the file
        if (fr != null) {
            br = new BufferedReader(fr);
            String line = null;
            int lineNumber = 1;
            String[] columns = null;
            // This query is separate from the one processFile holds for the comparison and is
            // freed at the end of this block.
            DBQuery dbQuery = dbQueryPool.getQuery();

            // The SQL Server variant checks sys.objects for a user table of that name and drops it
            // before recreating it, which makes each run start from an empty table.
            StringBuffer createTableMSSQL = new StringBuffer();

            // Drop the staging table if it already exists
            createTableMSSQL.append("IF  EXISTS (SELECT * FROM sys.objects WHERE object_id = OBJECT_ID(N'[dbo].[" +
                    stagingTableName +
                    "]') AND type in (N'U'))" +
                    "DROP TABLE [dbo].[" +
                    stagingTableName +
                    "] ");

            // The table defines only PK1 through PK5 as key columns; since the insert below names
            // the configured primary keys directly as columns, keys outside those five names
            // cannot be stored.
            createTableMSSQL.append("CREATE TABLE [" +
                    stagingTableName +
                    "](" +
                    "[ImportRecordId] [bigint] IDENTITY(1,1) NOT NULL," +
                    "[FileName] [varchar](max) NULL," +
                    "[Image Caption] [varchar](max) NULL," +
                    "[Image Priority] [varchar](max) NULL," +
                    "[Image Context] [varchar](max) NULL," +
                    "[RepositoryId] [varchar](max) NULL," +
                    "[Repository Name] [varchar](max) NULL," +
                    "[Id] [varchar](max) NULL," +
                    "[Status] [varchar](20) NULL," +
                    "[PK1] [varchar](20) NULL," +
                    "[PK2] [varchar](20) NULL," +
                    "[PK3] [varchar](20) NULL," +
                    "[PK4] [varchar](20) NULL," +
                    "[PK5] [varchar](MAX) NULL" +
                    ") ON [PRIMARY];");

            StringBuffer createTablePostgres = new StringBuffer();
            createTablePostgres.append("DROP TABLE IF EXISTS " +
                    dbQuery.identifiers(stagingTableName) +
                    "; ");

            createTablePostgres.append("CREATE TABLE " +
                    dbQuery.identifiers(stagingTableName) +
                    "(" +
                    "\"ImportRecordId\" serial NOT NULL," +
                    "\"FileName\" text NULL," +
                    "\"Image Caption\" text NULL," +
                    "\"Image Priority\" text NULL," +
                    "\"Image Context\" text NULL," +
                    "\"RepositoryId\" text NULL," +
                    "\"Repository Name\" text NULL," +
                    "\"Id\" text NULL," +
                    "\"Status\" varchar(20) NULL," +
                    "\"PK1\" text NULL," +
                    "\"PK2\" text NULL," +
                    "\"PK3\" text NULL," +
                    "\"PK4\" text NULL," +
                    "\"PK5\" text NULL" +
                    ");");

            if(debugEnabled) {
                logDebug("Attempting to create staging table using MSSQL=\n " + createTableMSSQL + " Postgres=" + createTablePostgres);
            }

            // Both dialect variants are handed to setSql together, and the statement actually run
            // is chosen by dbQuery.
            dbQuery.setSql(createTableMSSQL.toString(), createTablePostgres.toString());

            try {
                // A failure to create the table is logged and the query closed, but the flag is
                // not cleared and loading still proceeds.
                dbQuery.executeUpdate();
            } catch (SQLException e) {
                logReport("Failed to create staging table: " +
                        e.getMessage() +
                        ";\n");
                logDebug("Failed to create " +
                        stagingTableName +
                        " table: " +
                        e.getMessage() +
                        ";\n");
                dbQuery.close();
            }

            if(debugEnabled) {
                logDebug("Attempting to upload CSV file to table " + stagingTableName);
            }

            try {
                // Get the columns from the first line as a string
                line = br.readLine();

                if (line != null && line.trim().length() > 0) {
                    // Parse the column names from the line
                    columns = StringUtils.parseCsvString(line, delimiter);

                    while ((line = br.readLine()) != null) {
                        lineNumber = lineNumber + 1;

                        // Get the values for the current line as a string
                        String[] values = StringUtils.parseCsvString(line, delimiter);

                        // A line that parses to nothing is reported and marks the load failed, but
                        // reading continues with the next line.
                        if (values != null && values.length > 0) {

                            StringBuffer sql = new StringBuffer();

                            // Fields map by position: fields 0 to 3 go to FileName, Image Caption,
                            // Image Priority and Image Context, then one field per primary key in
                            // order. With keys PK1,PK2 the line a.jpg,Cap,1,Main,X,Y yields
                            // VALUES('a.jpg','Cap','1','Main','X','Y').
                            sql.append("INSERT INTO " +  dbQuery.identifiers(stagingTableName) + " (");

                            sql.append(dbQuery.identifiers("FileName") + ", ");
                            sql.append(dbQuery.identifiers("Image Caption") + ", ");
                            sql.append(dbQuery.identifiers("Image Priority") + ", ");
                            sql.append(dbQuery.identifiers("Image Context") + " ");

                            for(int i=0; i<primaryKeys.length; i++){
                                sql.append(", " + dbQuery.identifiers(primaryKeys[i]));
                            }

                            sql.append(") VALUES(");

                            // Null values are written as SQL null without quotes; other values are
                            // wrapped in single quotes, with embedded single quotes doubled so the
                            // SQL statement does not fail
                            String value = values[0];
                            if (value == null) {
                                value = "null";
                            } else {
                                value = "'" + value.replaceAll("'", "''") + "'";
                            }
                            sql.append(value + ", ");

                            value = values[1];
                            if (value == null) {
                                value = "null";
                            } else {
                                value = "'" + value.replaceAll("'", "''") + "'";
                            }
                            sql.append(value + ", ");

                            value = values[2];
                            if (value == null) {
                                value = "null";
                            } else {
                                value = "'" + value.replaceAll("'", "''") + "'";
                            }
                            sql.append(value + ", ");

                            value = values[3];
                            if (value == null) {
                                value = "null";
                            } else {
                                value = "'" + value.replaceAll("'", "''") + "'";
                            }
                            sql.append(value );

                            // Primary key values follow the four fixed columns
                            int currentColumn = 4;

                            // Key values start at field 4 and are always quoted; a line with fewer
                            // than four plus the number of keys fields, or a null key value,
                            // throws an exception that the outer catch turns into a failed load,
                            // ending the read loop.
                            for (int k = 0; k < primaryKeys.length; k++) {
                                sql.append(", ");

                                value = values[currentColumn];

                                value = "'" + value.replaceAll("'", "''") + "'";
                                sql.append(value);

                                currentColumn++;
                            }

                            sql.append(")");
                            dbQuery.setSql(sql.toString());

                            try {
                                // Exactly one row is expected per INSERT; any other count is
                                // treated as a failure without stopping the loop.
                                int rowCount = dbQuery.executeUpdate();
                                if (rowCount != 1) {
                                    logError("Failed to insert 1 row (actual=" + rowCount + ")");
                                    importSuccessful = false;
                                }
                            } catch (SQLException e) {
                                logError("Failed to insert row using sql=" + sql + ": " + e.getMessage());
                                logReport("Failed to insert row using sql=" + sql + ": " + e.getMessage());
                                importSuccessful = false;
                                dbQuery.close();
                            }
                        } else {
                            logError("Line=" + lineNumber + "empty");
                            logReport("Line=" + lineNumber + "empty");
                            importSuccessful = false;
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any exception inside the reading block ends processing of the remaining lines;
                // rows already inserted stay in the staging table.
                logDebug("Failed to read line=" +
                        lineNumber +
                        ": " +
                        e.getMessage());
                logReport("Failed to read line=" +
                        lineNumber +
                        ": " +
                        e.getMessage());
                importSuccessful = false;
            }

            // Close resources
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Free query from the pool
            dbQueryPool.freeQuery(dbQuery);
        }

        // processFile uses this flag to decide whether to run the comparison, so a false value
        // leaves the staging table exactly as loaded.
        return importSuccessful;
    }
}
