/*
 * Turns one or more delimited import files of key/value dynamic attribute rows into several part
 * files for loading into a repository. processFile reads and validates the arguments and loads the
 * part column lists from configuration properties. It then opens one output per part and reads
 * each extracted source file. Consecutive rows with the same primary key are merged into one
 * record, and each record is written to every part and optionally to a loaded-keys file. When the
 * primary key changes, or the input ends, the merged record may first be checked against the
 * repository through recordInReview and recordExists. The returned file name is null whenever any
 * argument, header, row or record check rejects the file.
 */
package com.mitevan.services.imports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Plugs into the BaseCustomProcessFile framework: defineArguments registers the argument names
 * below, and processFile receives their values in args, keyed by those same names.
 */
public class SplitDynamicAttributesFromKeyValuePairFile extends BaseCustomProcessFile
{
    /**
     * Names of the arguments read from args in processFile, also used as the names registered in
     * defineArguments.
     */
    public static final String DELIMITER = "delimiter";
    public static final String IMPORT_PART_PROPERTY = "importPartProperty";
    public static final String PART_DIRECTORY_NAME = "partDirectoryName";
    public static final String PART_FILE_NAME = "partFileName";
    public static final String KEY_NAME = "keyName";
    public static final String VALUE_NAME = "valueName";
	public static final String REPOSITORY_NAME = "repositoryName";
	public static final String REPOSITORY_VIEW = "repositoryView";
    public static final String SOURCE_FILE_ENCODING = "sourceFileEncoding";
    public static final String TARGET_FILE_ENCODING = "targetFileEncoding";
    public static final String REJECT_ANY_ERROR = "rejectAnyError";
	/**
	 * NEW_RECORD takes one of the three values below; processFile rejects any other value and
	 * treats a missing or blank value as CREATE.
	 */
	public static final String NEW_RECORD = "newRecord";
	    public static final String CREATE = "create";
	    public static final String REJECT_ROW = "rejectRow";
	    public static final String REJECT_FILE = "rejectFile";
	public static final String REJECT_IN_REVIEW = "rejectInReview";
	public static final String LOADED_FILE_NAME = "loadedFileName";
	public static final String ALTERNATIVE_PRIMARY_KEY = "alternativeKey";

    /**
     * Number of alternative key arguments, so the accepted names are alternativeKey0 through
     * alternativeKey4.
     */
    public static final int MAX_KEYS = 5;
    
    /**
     * Shared configuration source; processFile reads the part column lists from it by property
     * name.
     */
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /**
     * Repository access used by recordExists and recordInReview to look up items by primary key.
     */
    protected static EpimHelper epimHelper = EpimHelper.getInstance();
    
    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled",
            "false").equalsIgnoreCase("true");
    
    @Override
    public String getDescription()
    {
        return "Preprocess import file containing dynamic attributes in key/value pairs, " +
                "combines multiple lines (if for the same target record), then " +
                "splitting the file into multiple parts to avoid exceeding database maximums.  " +
                "The file is split based on the part lists in the configuration file.  " +
                "Each part must include the primary key plus some attributes with a total column " +
                "count of less than 1000.";
    }
    
    /**
     * Registers every argument name with its help text, including one alternative key argument per
     * index below MAX_KEYS.
     */
    @Override
    public void defineArguments()
    {
        addArgument(IMPORT_PART_PROPERTY,
                "name of the property in Mitevan.properties that defines the contents of " +
                "each import part file (e.g., 'import.part' for: 'import.part1', 'import.part2', etc.)");
        addArgument(PART_DIRECTORY_NAME,
                "name of directory where parts (after the first) are to be placed");
        addArgument(PART_FILE_NAME,
                "name of file for secondary parts (for loading into Production).  " +
                "The suffix 'x.csv' will be added to each part.");
        addArgument(KEY_NAME,
        		"name of the dynamic attribute key column.  " +
                "Each key column must have a number as a suffix, starting with 1.  " +
                "Multiple key attribute columns can be defined in the file so long as the numbers " +
                "are consecutive");
        addArgument(VALUE_NAME,
        		"name of the dynamic attribute value column.  " +
                "Each value column must have a number as a suffix, starting with 1.");
        addArgument(DELIMITER,
                "delimiter for export file " +
                "('comma' = ',' and is the default)");
        addArgument(REPOSITORY_NAME,
        		"name of target repository");
        addArgument(REPOSITORY_VIEW,
        		"name of view for the target repository (for newRecord= rejectRow or rejectFile)");
        addArgument(SOURCE_FILE_ENCODING,
            "encoding for source file such as: UTF-8 (default), UTF-16, etc.");
        addArgument(TARGET_FILE_ENCODING,
            "encoding for target files such as: UTF-8 (default), UTF-16, etc.");
        addArgument(REJECT_ANY_ERROR,
                "reject the file if there are any errors (e.g., invalid attributes) if true");
        addArgument(NEW_RECORD,
        		"specifies what should happen to new records " +
        		"(" + CREATE + " - create in target repository; " +
        		REJECT_ROW + " - reject row but continue processing file; " +
        		" " + REJECT_FILE + " - reject entire file).");
        addArgument(REJECT_IN_REVIEW,
        	"Reject records that are currently in review " +
        	"(Workitem Id not empty) if 'Yes'");
        addArgument(LOADED_FILE_NAME,
        	"Name of file containin the primary keys for only the loaded items " +
        	"(if " + REJECT_IN_REVIEW + "=true)");
	    for (int k = 0; k < MAX_KEYS; k++)
	    {
		    addArgument(ALTERNATIVE_PRIMARY_KEY + k, "Alternative primary key (" + k +
							    ") if defined.");
			
		}
	    
    }
   
    /**
     * Returns the name of the first part file, which is written into directoryName, or null if the
     * arguments, headers, columns, rows or repository checks cause a rejection. Error text goes to
     * msgs; inactiveRecords and primaryKey are not read here.
     */
    @Override
    public String processFile(String directoryName, String fileName, HashMap args,
            HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs)
    {
        // Fallback return value; it is replaced by partFileName + "1.csv" once the first part is
        // opened, and set to null on any rejection.
        String newFileName = "DataPart1.csv";
        EpimHelper epimHelper = EpimHelper.getInstance();

        String uncompressDirectory = directoryName;

        EmailUtil.getInstance();
        
        logReport("Split dynamic attribute file into parts.");
        logReport("directory = " + directoryName);
        logReport("file = " + fileName);
        logReport("arguments = " + args);
        
        // get all the arguments
        String delimiter = (String) args.get(DELIMITER);
        // A missing or blank delimiter, or the word "comma", in any case, becomes ",".
        if (delimiter == null || delimiter.trim().length() == 0 ||
                delimiter.equalsIgnoreCase("comma"))
        {
            delimiter = ",";
        }
        logReport("delimiter = " + delimiter);
        
        String partDirectoryName = (String) args.get(PART_DIRECTORY_NAME);
        String partFileName = (String) args.get(PART_FILE_NAME);
        String keyName = (String) args.get(KEY_NAME);
        String valueName = (String) args.get(VALUE_NAME);
        String importPartProperty = (String) args.get(IMPORT_PART_PROPERTY);
        String repositoryName = (String) args.get(REPOSITORY_NAME);
        String repositoryView = (String) args.get(REPOSITORY_VIEW);
        String sourceFileEncoding = (String) args.get(SOURCE_FILE_ENCODING);
        if (sourceFileEncoding == null || sourceFileEncoding.trim().length() == 0)
        {
            sourceFileEncoding = "UTF-8";
        }
        String targetFileEncoding = (String) args.get(TARGET_FILE_ENCODING);
        if (targetFileEncoding == null || targetFileEncoding.trim().length() == 0)
        {
            targetFileEncoding = "UTF-8";
        }
        // Only the text "true", in any case, turns on rejectAnyError; any other value, or none,
        // leaves it false.
        String rejectAnyErrorFlag = (String) args.get(REJECT_ANY_ERROR);
        if (rejectAnyErrorFlag == null)
        {
            rejectAnyErrorFlag = "false";
        }
        boolean rejectAnyError = rejectAnyErrorFlag.equalsIgnoreCase("true");
        String newRecord = (String) args.get(NEW_RECORD);
        if (newRecord == null || newRecord.trim().length() == 0)
        {
        	newRecord = CREATE;
        }
        // rejectInReview is enabled only by "Yes", in any case, unlike the "true" flag above.
        String rejectInReviewStr = (String) args.get(REJECT_IN_REVIEW);
        if (rejectInReviewStr == null)
        {
        	rejectInReviewStr = "No";
        }
        boolean rejectInReview = rejectInReviewStr.equalsIgnoreCase("Yes");
        String loadedFileName = (String) args.get(LOADED_FILE_NAME);
        
        int numKeys = 0;
        
        // Collects the non-blank alternativeKey0..alternativeKey4 values as key column names with
        // a placeholder value of "Y"; the values are overwritten later with each row's key values.
        HashMap alternativePrimaryKey = new HashMap();
        for (int k=0; k < MAX_KEYS; k++)
        {
	        String alternativeKeyName = 
	                (String) args.get(ALTERNATIVE_PRIMARY_KEY + k);
	        if (alternativeKeyName != null && alternativeKeyName.trim().length() > 0)
			{
	        	alternativePrimaryKey.put(alternativeKeyName, "Y");
			}
        }
        
        logDebug("importPartProperty=" + importPartProperty + 
        		" " + REPOSITORY_NAME + "=" + repositoryName + 
        		" " + REPOSITORY_NAME + "=" + repositoryName + 
        		" " + REPOSITORY_VIEW + "=" + repositoryView + 
        		" sourceFileEncoding=" + sourceFileEncoding +
                " targetFileEncoding=" + targetFileEncoding +
                " keyName=" + keyName +
                " valueName=" + valueName +
                " partDirectoryName=" + partDirectoryName +
                " " + REJECT_ANY_ERROR + "=" + rejectAnyError +
                " " + NEW_RECORD + "=" + newRecord +
                " " + REJECT_IN_REVIEW + "=" + rejectInReview +
                " alternative key=" + alternativePrimaryKey);
        
        // Each check below logs its own error and clears validArgs, so every missing argument is
        // reported before processing is skipped.
        boolean validArgs = true;
        if (importPartProperty == null || importPartProperty.trim().length() == 0)
        {
        	logError(msgs, "Argument " + IMPORT_PART_PROPERTY + " not defined.");
        	validArgs = false;
        }
        if (partDirectoryName == null || partDirectoryName.trim().length() == 0)
        {
        	logError(msgs, "Argument " + PART_DIRECTORY_NAME + " not defined.");
        	validArgs = false;
        }
        if (partFileName == null || partFileName.trim().length() == 0)
        {
        	logError(msgs, "Argument " + PART_FILE_NAME + " not defined.");
        	validArgs = false;
        }
        if (repositoryName == null || repositoryName.trim().length() == 0)
        {
        	logError(msgs, "Argument " + REPOSITORY_NAME + " not defined.");
        	validArgs = false;
        }
        if (keyName == null || keyName.trim().length() == 0)
        {
        	logError(msgs, "Argument " + KEY_NAME + " not defined.");
        	validArgs = false;
        }
        if (valueName == null || valueName.trim().length() == 0)
        {
        	logError(msgs, "Argument " + VALUE_NAME + " not defined.");
        	validArgs = false;
        }
        // A repository view is needed only when records must be looked up, which is for rejectRow
        // and rejectFile.
        if (!newRecord.equals(CREATE) && (repositoryView == null || repositoryView.trim().length() == 0))
        {
        	logError(msgs, "Argument " + REPOSITORY_VIEW + " not defined.");
        	validArgs = false;
        }
        if (rejectInReview && (loadedFileName == null || loadedFileName.trim().length() == 0))
        {
        	logError(msgs, "Argument " + LOADED_FILE_NAME + " not defined.");
        	validArgs = false;
        }
        // Reads importPartProperty + 1, + 2, ... from configuration and stops at the first missing
        // or blank one. For example, with "import.part", if import.part1 and import.part2 are set
        // but import.part3 is not, then import.part4 is never read and there are 2 parts.
        ArrayList partsList = new ArrayList();
        int numParts = 0;
        boolean getParts = true;
        while (getParts)
        {
            String part = servicesProperties.getConfig(
                    importPartProperty + (numParts + 1));
            
            if (part != null && part.trim().length() > 0)
            {
                partsList.add(part);
                numParts++;
            }
            else
            {
                getParts = false;
            }
        }
        logDebug("partList=" + partsList);
        String[] parts = null;
        // Copies the list into an array; if no parts are found, processing is refused because
        // there would be nothing to write.
        if (numParts > 0)
        {
            parts = new String[numParts];
            for (int i=0; i < numParts; i++)
            {
                parts[i] = (String) partsList.get(i);
            }
        }
        else
        {
            logReport("No part properties starting with: " +
                    importPartProperty + " found.");
        	validArgs = false;
        }
        // This check comes after the REPOSITORY_VIEW check, so an unknown newRecord value is
        // reported here and may also have caused a missing-view error above.
        if (!newRecord.equals(CREATE) && 
        		!newRecord.equals(REJECT_ROW) && 
        		!newRecord.equals(REJECT_FILE))
        {
        	logError(msgs, "Argument " + NEW_RECORD + " not one of: " +
        			CREATE + "; " + 
        			REJECT_ROW + "; " + 
        			REJECT_FILE);
        	validArgs = false;
        }

        PrintWriter partOutput[] = null;
        PrintWriter loadedOutput = null;
        
        // Processing happens only when every argument check passed; otherwise the result is null
        // and no outputs are opened.
        if (validArgs)
        {
        	// The alternative keys, when any are given, replace the repository's own primary key.
        	// This same map object is reused below to hold the current row's key values.
        	HashMap targetPrimaryKey = alternativePrimaryKey;
        	if (targetPrimaryKey.size() == 0)
        	{
        		targetPrimaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);
        		logReport("Using default primary key: " + targetPrimaryKey);
        	}
        	else
        	{
        		logReport("Using alternative primary key: " + targetPrimaryKey);
        	}
            
            logDebug("targetPrimaryKey=" + targetPrimaryKey + " numParts=" + numParts);

            // Each part p gets an open writer and its column names parsed from the matching
            // property, so indexes in partOutput, partHeader and partsList line up.
            partOutput = new PrintWriter[numParts];
            String partHeader[][] = new String[numParts][];
            
        	// open output file(s)
            for (int p=0; p < numParts; p++)
            {
                logDebug("Open output for part: " + (p+1));
                
                // the first part is written to the source directory
                if (p == 0)
                {
                    // Part files are named partFileName + number + ".csv". For example, with
                    // partFileName "Load" and 3 parts, the names are Load1.csv in directoryName,
                    // and Load2.csv and Load3.csv in partDirectoryName.
                    newFileName = partFileName + (p+1) + ".csv";
                    partOutput[p] = newOutput(directoryName, newFileName,
                            targetFileEncoding);
                	logReport("Creating Part " + (p+1) + " file: " + directoryName + "/" + newFileName);
               }
                // the remaining parts are written to the part directory
                else
                {
                    partOutput[p] = newOutput(partDirectoryName,
                    		partFileName + (p+1) + ".csv", targetFileEncoding);
                	logReport("Creating Part " + (p+1) + " file: " + partDirectoryName + "/" + partFileName + (p+1) + ".csv");
                }
                
                // The property text is split with the same delimiter as the data, so part lists
                // must use that delimiter for their columns to match the file's columns.
                partHeader[p] = parseHeader((String)partsList.get(p), delimiter);
                
            }
            long lineCount = 0;
        	long errorCount = 0;
        	long elapsed = System.currentTimeMillis();

        	// primary key columns used for record lookups and the loaded file
        	String[] projectionList = new String[targetPrimaryKey.size()];
        	String[] loadedColumns = new String[targetPrimaryKey.size()];
        	// Both arrays take the key names in the map's iteration order, so the loaded file's
        	// columns and the lookup projection list share one order.
        	int pkindex = 0;
    		Iterator pkeys = targetPrimaryKey.keySet().iterator();
    		while (pkeys.hasNext())
    		{
    			String attributeName = (String) pkeys.next();
    			loadedColumns[pkindex] = attributeName;
    			projectionList[pkindex++] = attributeName;
    		}
        	// The loaded file is created whenever loadedFileName is given, whether or not
        	// rejectInReview is set. It starts with a header row of the key column names.
        	if (loadedFileName != null && loadedFileName.trim().length() > 0)
        	{
            	logReport("Creating loaded file: " + directoryName + "/" + loadedFileName);
            	loadedOutput = newOutput(directoryName,
                        loadedFileName);
            	for (int i=0; i < loadedColumns.length; i++)
            	{
            		if (i > 0)
            		{
            			loadedOutput.print(delimiter);
            		}
            		loadedOutput.print(loadedColumns[i]);
            	}
            	loadedOutput.println();
        	}
		
			logReport("Validate columns in file.");
   		 	// Any column named in at least one part is accepted, both as a file column and as a
   		 	// dynamic attribute name. Names are compared exactly, with case.
   		 	HashMap validColumns = new HashMap();
   		 	for (int p=0; p < numParts; p++)
   		 	{
                for (int i=0; i < partHeader[p].length; i++)
                {
               	 	validColumns.put(partHeader[p][i], "Y");
                }
   		 	}
   		 	
            // The source may expand into several files; all of them feed the same part outputs and
            // the same counters.
            ArrayList fileNames = extractFiles(directoryName, fileName,
                    sourceFileEncoding, msgs);
            
            if (fileNames.size() > 0)
            {
                for (int p=0; p < numParts; p++)
                {
                    // Each part's header line is the raw configured property text, written once
                    // before any data from any source file.
                    partOutput[p].println((String) partsList.get(p));
                	logReport("Part " + (p+1) + " will have " +
                			partHeader[p].length + " columns.");
                }
                
            	for (int f=0; f < fileNames.size(); f++)
            	{
            		// fileName is reused to hold the current extracted file; newInput is given a
            		// null directory, so these names are used as returned by extractFiles.
            		fileName = (String) fileNames.get(f);
                    
            		logDebug("Opening source file: " + fileName);
                    
                    // Obtain an input file reader
                    BufferedReader br = newInput(null, fileName, sourceFileEncoding);                    
                    logDebug("br=" + br);

                     // get the line with the names
                     String header = null;
                     // A read failure is logged and leaves header null, which is then handled like
                     // an empty file.
                     try
                     {
                         header = br.readLine();
                     }
                     catch(Exception e)
                     {
     					logError(msgs,
    							"Unexpected error while reading header line: " +
    							e.getMessage() + ".");
                         logDebug("Unexpected error while reading header line: " +
                                 e.getMessage() + ".");
                     }
         			// A missing header rejects the whole result, but the loop still tries to go on
         			// and the else branch below reports it again.
         			if (header == null)
         			{
						logReport("Header line in " + fileName + " not defined.");
                     	logError(msgs, "Header line in " + fileName + " not defined.");
                     	newFileName = null;
         			}
         			
         			int removeColumns = 0;
                     // Trailing delimiters are stripped so empty trailing header cells do not
                     // become columns; for example, "SKU,Name,," becomes "SKU,Name" with ",".
                     while (header != null && header.endsWith(delimiter))
                     {
                    	 header = header.substring(0, header.length() - 1);
                    	 removeColumns++;
                     }
                     
                	 // Holds the part columns found directly in this file's header, other than key
                	 // columns, which are copied into targetValues separately on every row.
                	 HashMap nonKeyValueColumns = new HashMap();
                	 
                	 String[] headerColumns = parseHeader(header, delimiter);
                	 
                	 // A null result from parseHeader skips the file and rejects the result.
                	 if (headerColumns != null)
                	 {
                     	logReport("File " + fileName + " contains " + headerColumns.length + " columns.");
                    	logDebug("File " + fileName + " contains " + headerColumns.length + " columns.");
        				// Sorts each header column into three groups: known part columns, dynamic
        				// key/value columns that start with keyName or valueName, and unknown
        				// columns. Unknown columns are only logged unless rejectAnyError is set.
        				for (int i=0; i < headerColumns.length; i++)
        				{
        						if (validColumns.containsKey(headerColumns[i]))
        						{
        							if (targetPrimaryKey.containsKey(headerColumns[i]) == false)
        							{
                    					// primary key is already on file - don't need it twice
        								nonKeyValueColumns.put(headerColumns[i], "Y");
        							}
        						}
        						else if (headerColumns[i].startsWith(keyName) ||
        								headerColumns[i].startsWith(valueName))
        						{
        		                	// keyed columns need to be matched later
        						}
        						else
        						{
        							logReport("Column (" + (i+1) + ") = \"" + headerColumns[i] +
                        				"\" is not valid - check spelling and case.");
        							logDebug("Column (" + (i+1) + ") = \"" + headerColumns[i] +
                        				"\" is not valid - check spelling and case.");
        							if (rejectAnyError)
        							{
        		                    	newFileName = null;
        							}
        						}
        				}
                    	
        				logReport("Non-key/value columns: ");
        				Iterator nonKeyValCols = nonKeyValueColumns.keySet().iterator();
                    	while (nonKeyValCols.hasNext())
                    	{
                    		String columnName = (String) nonKeyValCols.next();
  							logReport("\t" + columnName);
                    	}
                    	logReport("\n");
                     	logReport("Process file " + fileName + ".");
                    	logDebug("Process file " + fileName + ".");
                        // lastKey holds the key of the record being merged, and targetValues holds
                        // that record's merged columns. Both start empty, so the first row never
                        // triggers a write.
                        boolean processFile = true;
                         String line = null;
                         HashMap lastKey = new HashMap();
                         HashMap targetValues = new HashMap();
                         HashMap values = null;
                         try
                         {
                             // parseMultiLine returns a map from header column to value for each
                             // logical record and null at the end of input; its handling of
                             // quoting or line breaks is not shown.
                             while ((values = parseMultiLine(br, headerColumns, delimiter)) != null)
                             {
                                 lineCount++;
                                 // Reports progress through updateImportStatus at most about once
                                 // every 15 seconds, passing the lines read and the error count.
                                 if (System.currentTimeMillis() - elapsed > 15000)
								 {
									updateImportStatus(
											"Lines Read: " + lineCount,null,
											null,null,
											errorCount + "",
											null,null);
									elapsed = System.currentTimeMillis();
								 }
	
                                 // A row that parses to an empty map is counted but otherwise
                                 // ignored; it leaves lastKey, targetValues and the key map
                                 // unchanged.
                                 if (values.size() > 0)
                                 {
                                	 // Populate target primary key keys/values
                					 Iterator keys = targetPrimaryKey.keySet().iterator();
                					 // Overwrites the key map in place with this row's key values;
                					 // a key column missing from the row is stored as null.
                					 while (keys.hasNext())
                					 {
                						 String attributeName = (String) keys.next();
                						 String value = (String) values.get(attributeName);
                						 targetPrimaryKey.put(attributeName, value);
                					 }
                					
                					 // if primary key changed, output it; skip if this is the first line
                					 if (targetPrimaryKey.equals(lastKey) == false && targetValues.size() > 0)
                					 {
                						 // The key differs from the previous row's key, so the
                						 // merged record for lastKey is finished. Merging only
                						 // joins rows whose keys are next to each other, so input
                						 // must be grouped by key. For example, keys 100, 100,
                						 // 200, 100 give three records: 100, then 200, then 100
                						 // again.
                						 boolean saveRecord = true;
                						 // The in-review check runs first. A record rejected here
                						 // is not also checked for existence.
                						 if (rejectInReview)
                						 {
                        					 if (recordInReview(repositoryName, repositoryView,
                        							 lastKey))
                        					 {
                        						 logReport("Record with primaryKey=" +
                        								 lastKey +
                        								 " is in review - record rejected.");
                        						 saveRecord = false;
                        						 if (newRecord.equals(REJECT_FILE))
                        						 {
                        							 logReport("File rejected due to in-review record.");
                        							 newFileName = null;
                        						 }
                        					 }
                						 }
                						 
                						 // For rejectRow and rejectFile, a record must already
                						 // exist in the view. rejectFile also clears the result,
                						 // but processing continues, so all rejections are still
                						 // logged.
                						 if (saveRecord && !newRecord.equals(CREATE) &&
                								 recordExists(repositoryName, repositoryView,
                										 lastKey, projectionList) == false)
                						 {
                							 logReport("Record with primaryKey=" +
                									 lastKey +
                									 " does not exist - record rejected.");
                							 saveRecord = false;
                							 if (newRecord.equals(REJECT_FILE))
                							 {
                								 logReport("File rejected due to non-existent record.");
                								 newFileName = null;
                							 }
                						 }
                						
                						 // A saved record is written to every part, each with only
                						 // its own columns, and its key columns go to the loaded
                						 // file.
                						 if (saveRecord)
                						 {
                							 for (int p=0; p < numParts; p++)
                							 {
                								 outputParsedLine(partOutput[p], targetValues, partHeader[p], delimiter);
                							 }
                							 if (loadedOutput != null)
                							 {
                								 outputParsedLine(loadedOutput, targetValues, loadedColumns, delimiter);
                							 }
                						 }
                						 // Starts a fresh record for the new key, so values from
                						 // the finished record do not carry over.
                						 targetValues = new HashMap();
                					 }
    	                		        
                					 // save primary key fields
                					 targetValues.putAll(targetPrimaryKey);
                					
                					 // Non-key part columns present in the file are copied from
                					 // the current row. A later row with the same key overwrites
                					 // earlier values, including with null when the cell is empty.
                					 boolean lineHasError = false;
                		        	 nonKeyValCols = nonKeyValueColumns.keySet().iterator();
                                 	while (nonKeyValCols.hasNext())
                                 	{
                                 			String columnName = (String) nonKeyValCols.next();
                                 			String value = (String) values.get(columnName);
                                 			targetValues.put(columnName, value);
                                 	}
                                 	
                					 // extract dynamic attributes
                					 int index = 1;
                					 // Walks keyName1/valueName1, keyName2/valueName2, ... and
                					 // stops at the first index whose key column is absent or
                					 // blank. For example, Attr1="Color", Val1="Red", Attr2=""
                					 // adds Color=Red and then stops, so Attr3 is never read.
                					 boolean extractValues = true;
               						 while (extractValues)
                					 {
                						 if (values.containsKey(keyName + index))
                						 {
                							 String attributeName = (String) values.get(keyName + index);
                							 String value = (String) values.get(valueName + index);

                							 if (attributeName != null && attributeName.trim().length() > 0)
                							 {
                								 attributeName = attributeName.trim();
                								 // A dynamic attribute name must be one of the part
                								 // columns after trimming. An unknown name marks the
                								 // row as an error, and its value is dropped.
                								 if (validColumns.containsKey(attributeName) == false)
                								 {
                									 logReport("Column (" + keyName + index +
                											 "): \"" + attributeName + 
                											 "\" = " + value +
                											 " is not valid - check spelling and case.");
                									 logDebug("Column (" + keyName + index +
                											 "): \"" + attributeName + 
                											 "\" = " + value +
                											 " is not valid - check spelling and case.");
                										 lineHasError = true;
                										 if (rejectAnyError)
                										 {
                											 newFileName = null;
                										 }
                									
                								 }
		                						 else
		                						 {
		                							 targetValues.put(attributeName,value);
		                						 }
		        							}
			        						else
	                						 {
		        								extractValues = false;
		        							}
		        						}
		        						else
		        						{
		        							extractValues = false;
		                                }
		        						index++;
	                				 }
	                				
	                				 // errorCount counts rows with at least one unknown dynamic
	                				 // attribute; unknown header columns do not add to it.
	                				 if (lineHasError)
	                				 {
	                					 errorCount++;
	                				 }
	
	                				 // Remembers this row's key so the next row can tell whether
	                				 // it belongs to the same record.
	                				 lastKey.putAll(targetPrimaryKey);
	        					}
	        				}
	        				
	                        // Writes the last record after the input ends, which the key-change
	                        // test above never does. At this point targetPrimaryKey still holds
	                        // the key of the last non-empty row.
	                        if (targetValues.size() > 0)
	                        {
	                       	 	boolean saveRecord = true;
	    						if (rejectInReview)
	    						{
	        						// The same in-review, existence and rejectFile rules as the
	        						// key-change write apply here, checked against the current key
	        						// map.
	        						if (recordInReview(repositoryName, repositoryView, targetPrimaryKey))
	        						{
	        							logReport("Record with primaryKey=" +
	        									targetPrimaryKey +
	        									" is in review - record rejected.");
	        							saveRecord = false;
	        							if (newRecord.equals(REJECT_FILE))
	        							{
	        								logReport("File rejected due to in-review record.");
	        								newFileName = null;
	        							}
	        						}
	    						}
	    						if (saveRecord && newRecord.equals(CREATE) == false && 
	    								recordExists(repositoryName, repositoryView,
	    										targetPrimaryKey, projectionList) == false)
	    						{
	    							logReport("Record with primaryKey=" + targetPrimaryKey +
	    									" does not exist - record rejected.");
	    							saveRecord = false;
	    							if (newRecord.equals(REJECT_FILE))
	    							{
	    								newFileName = null;
	    								logReport("File rejected due to non-existent record.");
	    							}
	        					}
	    						
	    						if (saveRecord)
	    						{
	    							for (int p=0; p < numParts; p++)
	    							{
	    								outputParsedLine(partOutput[p], targetValues, partHeader[p], delimiter);
	    							}
	    							if (loadedOutput != null)
	    							{
	    								outputParsedLine(loadedOutput, targetValues, loadedColumns, delimiter);
	    							}
	    						}
	        				}
	                     }
	                     catch(Exception e)
	                     {
	                        // Any exception while reading rows rejects the result and skips the
	                        // final record write for this file; later source files are still
	                        // processed.
	                        logError(msgs, "Unexpected error: " + e.getMessage() + ".");
	                        logReport("Unexpected error: " + e.getMessage());
	                         newFileName = null;
	                         e.printStackTrace();
	                     }
        			}
        			else
        			{
                     	logError(msgs, "Header Row not defined in " + fileName + ".");
                    	logReport("Header Row not defined in " + fileName);
                     	newFileName = null;
        			}
       				 
   					// cleanup
   					closeInput(br);
        		}
        	}
        	else
        	{
        		// If extraction yields no files, the result is rejected, and the part files keep
        		// only their header lines.
        		logError(msgs, "No files to process");
        		newFileName = null;
        	}
			
			// lineCount is cumulative over all source files, including rows that were empty or
			// rejected.
			logReport("Processed " + lineCount + " lines from the files. ");

        }
        else
        {
        	newFileName = null;
        }
        
        // close all of the part files
        if (partOutput != null)
        {
            // Part writers exist only when the arguments were valid; each one is closed, whether
            // or not the run was rejected.
            for (int p=0; p < numParts; p++)
            {
            	closeOutput(partOutput[p]);
            }
        }
        
    	// The loaded-keys writer is closed here after every source file has written to it.
    	if (rejectInReview || loadedOutput != null)
    	{
    		closeOutput(loadedOutput);
    	}
        
        // The caller gets the first part's name only if nothing set it to null along the way.
        return newFileName;
    }
    
    /*
     * Checks repository to see if record exists
     */
    private boolean recordExists(String repositoryName, String viewName,
    		HashMap targetPrimaryKey, String[] projectionList)
    {
    	// Any non-empty item returned for the key counts as existing; lookup errors collected in
    	// errors are not checked here.
    	boolean recordExists = false;
    	
        StringBuffer errors = new StringBuffer();
		logDebug("Checking for existing record: " +
				targetPrimaryKey);
		
		// The projection list holds only the key columns, since only whether an item is found
		// matters here.
		Hashtable item = epimHelper.getItemByKeyFromView(repositoryName, viewName,
				targetPrimaryKey, projectionList, errors);
		
		if (item != null && item.size() > 0)
		{
			recordExists = true;
		}
		logDebug("Existing record: " + item  + " recordExists=" + recordExists);
    	
        return recordExists;
    }
    
    /*
     * Checks whether the record has a non-empty, non-zero workitem id
     */
    private boolean recordInReview(String repositoryName, String viewName,
    		HashMap targetPrimaryKey)
    {
    	boolean recordInReview = false;
    	
        StringBuffer errors = new StringBuffer();
        // Only the WorkItem Id column is requested. A value that is blank or "0", after trimming,
        // means the record is not in review.
        String projectionList[] = {"WorkItem Id"};
		logDebug("Checking for in review record: " +
				targetPrimaryKey);
		// An item that is not found, or is returned empty, counts as not in review, so
		// recordInReview returns false for it.
		Hashtable item = epimHelper.getItemByKeyFromView(repositoryName, viewName,
				targetPrimaryKey, projectionList, errors);

		if (item != null && item.size() > 0)
		{
			String workItemId = (String) item.get("WorkItem Id");
			if (workItemId != null && workItemId.trim().length() > 0 &&
					workItemId.trim().equals("0") == false)
			{
				recordInReview = true;
			}
		}
		logDebug("Existing record: " + item  + " recordInReview=" + recordInReview);
    	
        return recordInReview;
    }
	
}
