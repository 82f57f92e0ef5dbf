/*
 * Converts a DAM link file whose rows name records by business-key values into a file whose rows
 * name them by repository record ID. processFile first queries the repository for every record
 * whose configured keys are all non-null and builds an in-memory map from key values to ID, then
 * looks up the repository's master ID by name. Each input row is parsed against its header and its
 * key values are looked up in that map. Matching rows are written in the fixed targetColumns
 * layout with the ID, repository fields and an "Active" status filled in; rows without a match are
 * logged and skipped. Returns the "_PP" file name, or null on invalid arguments or any failure.
 */
package com.mitevan.services.imports;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Pre-process a DAM link file: the business key columns of each record are
 * replaced with the record's ID, looked up in the repository.
 */
public class PreProcessImageLinksFile extends BaseCustomProcessFile {

    //
    // DB Configuration
    //
    static final ServicesProperties servicesProperties = ServicesProperties.getInstance();

    /**
     * Read once at class load; a missing setting becomes "notFound", which is passed as-is to the
     * pool below.
     */
    protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound" );
    protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");

	/**
	 * One pool shared by every instance; processFile borrows a single query from it and hands it
	 * back on the success path and on each failure of the two lookups.
	 */
	private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);


	// Constants
    private static final String DEFAULT_DELIMITER  	= ",";
    private static final String DELIMITER  			= "delimiter";
    private static final String SOURCE_ENCODING  	= "sourceEncoding";
    private static final String TARGET_ENCODING 	= "targetEncoding";

    private static final String REPOSITORY_NAME	 	= "repositoryName";
    private static final String BUSINESS_KEY		= "businessKey";
    private static final String ID_ATTRIBUTE		= "idAttribute";

    private static final String ID_KEY				= "idKey";
    private static final String YES					= "Y";

	private static final String TAB					= "TAB";
	private static final String COMMA				= "COMMA";

    private static final int MAX_BUSINESS_KEYS = 5;
    /**
     * Indexed by the same loop bound as MAX_BUSINESS_KEYS in defineArguments, so it needs at least
     * that many entries.
     */
    private static final String[] KEY_PLACE = { "1st", "2nd", "3rd", "4th", "5th" };

    /**
     * Fixed output column order. Values are taken from each parsed row by these names, so FileName
     * and the three Image columns pass through only if the input header uses the same names; the
     * other four are filled in by processFile.
     */
    private static final String[] targetColumns =
    {
    	"RepositoryName",
    	"RepositoryId",
    	"PK1",
    	"FileName",
    	"DAMStatus",
    	"Image Caption",
    	"Image Context",
    	"Image Priority"
    };

	/**
	  * Describe what this module does
	  * @return description of behavior
	  */
	public String getDescription() {
		return "Preprocesses a generic DAM Link file that contains one or more business keys, the file name, and the image context, priority, and caption.  The business keys are replaced with a single ID value.";
	}

	/**
	  * Define what allowable arguments are allowed to this pre-process module
	  */
	public void defineArguments() {
        addArgument(DELIMITER, "Delimiter for file (<char>|TAB|COMMA) (default is "+ COMMA + ")");
        addArgument(SOURCE_ENCODING, "source encoding for files (UTF-8 default)");
        addArgument(TARGET_ENCODING, "target encoding for files (UTF-8 default)");

        for(int i=0; i<MAX_BUSINESS_KEYS; i++){
			String place = null;
            addArgument(BUSINESS_KEY+i, "Name of the " + KEY_PLACE[i] + " business key for the repository.");
		}
        addArgument(ID_ATTRIBUTE, "Name of the ID attribute that uniquely identifies a single record");

        addArgument(REPOSITORY_NAME, "Name of repository for which the assets are being linked");


	}


	/**
	  * Process the function on the file and return a filename
	  */
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs)
	{
		String newFileName = null;
		HashMap keyMap = new HashMap();

		String repositoryId = null;

		EpimHelper epimHelper = EpimHelper.getInstance();

		try{
		// ----------------------------------------------------------------------
		//   Initialize module
		//
		boolean validArgs = true;

		// Get and validate passed arguments
        String delimiter = (String) args.get(DELIMITER);
        if(delimiter == null || delimiter.trim().length() == 0){
            delimiter = DEFAULT_DELIMITER;
        }
        // TAB and COMMA are matched case-insensitively; any other value is used as a literal
        // delimiter.
        if(delimiter.equalsIgnoreCase(TAB)){
            delimiter = "\t";
        }
        else if(delimiter.equalsIgnoreCase(COMMA)){
            delimiter = ",";
        }

        String sourceEncoding = (String) args.get(SOURCE_ENCODING);
        if(sourceEncoding == null || sourceEncoding.trim().length() == 0){
        	sourceEncoding = "UTF-8";
        }

        String targetEncoding = (String) args.get(TARGET_ENCODING);
        if(targetEncoding == null || targetEncoding.trim().length() == 0){
        	targetEncoding = "UTF-8";
        }

        // set the list of business keys
        ArrayList businessKeys = new ArrayList();
        // All five indices are checked and blanks are skipped rather than ending the scan, so
        // setting only keys 0 and 2 gives a two-key list.
        for(int i=0; i<MAX_BUSINESS_KEYS; i++){
            String key = (String) args.get(BUSINESS_KEY+i);
            if (key != null && key.trim().length() > 0) {
                    businessKeys.add(key);
            }
        }

        String idAttribute = (String) args.get(ID_ATTRIBUTE);
        if(idAttribute == null || idAttribute.trim().length() == 0){
			logError(msgs, "Argument " + ID_ATTRIBUTE + " not defined.");
			validArgs = false;
        }

        String repositoryName = (String) args.get(REPOSITORY_NAME);
        if(repositoryName == null || repositoryName.trim().length() == 0){
			logError(msgs, "Argument " + REPOSITORY_NAME + " not defined.");
			validArgs = false;
        }

        if (validArgs) {
			// create query to go against the db

			DBQuery dbQuery = dbQueryPool.getQuery();

			StringBuffer sql = new StringBuffer();
			// Selects the ID attribute first, then each business key in list order; the read loop
			// below relies on that order, with column 0 as the ID and column i+1 as key i.
			sql.append("SELECT " + dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, idAttribute)));
			for (int i = 0; i < businessKeys.size(); i++) {
				sql.append(", " + dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, (String) businessKeys.get(i))));
			}
            sql.append(" FROM " + dbQuery.identifiers(repositoryName));

            // put together where clause
            // all keys must be non-null
            sql.append(" WHERE " + dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, (String)businessKeys.get(0))) + " IS NOT NULL");
            for (int i = 1; i < businessKeys.size(); i++) {
                sql.append(" AND " + dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, (String)businessKeys.get(i))) + " IS NOT NULL");
            }

            //
			// loop thru all records.... load up map of keys to id
			//
            String recordId;
            DBResultSet results = null;
            HashMap recordKey;
            String key;
            String value;
            try {
                dbQuery.setSql(sql.toString());
                logDebug("Business Keys SQL=" + sql);

                // The put in the update clause runs after each row is read and maps a map of key
                // name to value onto the ID. HashMap equality compares contents, so a per-row map
                // built later with the same names and values finds it. Rows sharing the same key
                // values keep the last ID read.
                for (results = dbQuery.executeQuery(); results != null && results.next(); keyMap.put(recordKey, recordId)){
                    recordId = results.getString(0);
                    recordKey = new HashMap();
                    for (int i = 0; i < businessKeys.size(); i++) {
                        key = (String)businessKeys.get(i);
                        value = results.getString(i+1);
                        recordKey.put(key, value);
                    }
                }
            } catch (Exception e) {
                Debug.err.println("Failed to process business keys query: " + sql  + ": " + e.getMessage());
                //
                // close existing connection
                //
                dbQuery.close();
                dbQueryPool.freeQuery(dbQuery);
                throw e;
            }

            //
            // get the repository ID
            //

			results = null;
            try{
				// Single quotes in the name are doubled so it stays one SQL string literal. Only
				// the first result row is used; with no match repositoryId stays null.
				dbQuery.setSql("Select Master_Repository_ID FROM B_MASTER_REPOSITORY WHERE NAME='"+ repositoryName.replace("'", "''") + "'");
                logDebug("RepositoryId SQL=" + sql);

				results = dbQuery.executeQuery();
				if (results != null && results.next()){
					repositoryId = results.getString(0);
				}
            } catch (Exception e) {
                Debug.err.println("Failed to process repositoryID query: " + sql  + ": " + e.getMessage());
                //
                // close existing connection
                //
                dbQuery.close();
                dbQueryPool.freeQuery(dbQuery);
                throw e;
            }

            // Reached only when both queries succeeded; the failure paths free the query
            // themselves.
            dbQueryPool.freeQuery(dbQuery);

			BufferedReader br = newInput(directoryName, fileName, sourceEncoding);
            int extensionIndex = fileName.lastIndexOf(".");

			// "links.csv" gives "links_PP.csv"; without a usable extension "_PP" is just appended.
			if (extensionIndex > 0) {
				newFileName = fileName.substring(0, extensionIndex) + "_PP" +  fileName.substring(extensionIndex);
			} else {
				newFileName = fileName + "_PP";
			}

			PrintWriter output = null;

			output = newOutput(directoryName, newFileName, targetEncoding);
			// The output header is always targetColumns, whatever the input header holds.
			for (int i=0; i < targetColumns.length; i++) {
                if (i > 0)
                    output.print(delimiter);
                output.print(targetColumns[i]);
            }
            output.println();

 			// Read in the fields defined in the header
            String header = null;
			try
			{
				header = br.readLine();
			}
			catch (Exception e)
			{
                Debug.err.println("Unexpected error while reading header line: " + e.getMessage());
            }

            // strip off ending delimiter
            while (header != null && header.endsWith(delimiter)) {
            	  header = header.substring(0, header.length()-1);
            }
			String[] headerColumns = parseHeader(header, delimiter);

			// setup output line buffer

            HashMap output_line = new HashMap();

			String line = null;
			// One line is read ahead: each pass takes the buffered line and reads the next before
			// parsing, and a null buffered line ends the loop.
			String nextLine = br.readLine();
			long numRecords = 0;
			HashMap values = null;

            //
            // loop thru the file, translate key fields to id
            //

		    boolean readFile = true;
		    try
                    {
			    while(readFile == true){
					line = nextLine;

					if (line != null) {

						nextLine = br.readLine();
						values = parseLine(line, headerColumns, delimiter);
						// Counts every data row read, including rows later skipped for lack of an
						// ID.
						numRecords++;

                        // build key from num businessKeys defined

                        HashMap lookupKey = new HashMap();

                        // Values are fetched by the configured key names, so those names must
                        // match the input header's column names exactly for the lookup map to
                        // equal a stored one.
                        for (int i = 0; i < businessKeys.size(); i++) {
                            key = (String)businessKeys.get(i);
                            value = (String)values.get(key);

                            lookupKey.put(key, value);
                        }

                        // get the id for the key - put it in the pk1 column
                        String idValue = (String) keyMap.get(lookupKey);
                        // Only matched rows are written; PK1 takes the looked-up ID and the
                        // repository columns are added so the fixed layout is filled.
                        if (idValue != null)
                        {
                            values.put("PK1", idValue);
                            values.put("RepositoryId", repositoryId);
                            values.put("DAMStatus", "Active");
                            values.put("RepositoryName", repositoryName);

							outputParsedLine(output, values, targetColumns, delimiter);
                        }
                        else{
                            logError("ID not found for record with key: " + lookupKey);
                            logReport("ID not found for record with key: " + lookupKey);
                        }

                    }
                    else
                    {
						readFile = false;
					}
				}
			}
			catch (Exception e)
			{
                Debug.err.println("Unexpected error: " + e.getMessage());
                newFileName = null;
            }

            // Done processing
            logReport("Processed " + numRecords + " records.");
			// Close all of the files
			closeInput(br);
			closeOutput(output);
        }
		else{
				// Invalid arguments
				newFileName = null;
			}
		}
		catch(Exception e)
		{
            logReport("Pre-processing failed unexpectantly: " + e.getMessage());
		    e.printStackTrace(getReport());
			newFileName = null;
		}
		return newFileName;
	}
}
