/*
 * Splits one comma-delimited source file into a main output file plus one output file per
 * configured scheduled import, where each output keeps only the columns named by an import
 * template. Numbered arguments are gathered first. Each scheduled import is then looked up for its
 * directory, file name and template. The results fill parallel per-target arrays (index 0 is the
 * main output, 1..n the scheduled imports), which the reading, writing and launching phases all
 * share. Values are cleaned by regex replacement, and a row is written to a target only when it
 * has a non-blank value and differs from the last row written there. Once all files are closed,
 * each scheduled import that received rows is launched with the configured attribute updates, and
 * the main output's name is returned, or null if any phase failed.
 */
package com.mitevan.services.imports;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.ScheduledActivitiesHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;

/**
 * Splits a multi-repository comma-delimited CSV export file into separate import files based on the Import Template 
 * definitions referenced by the designated Scheduled Imports.  Duplicate rows (providing they are consecutive in the file) are removed
 * as well as rows containing no values.  Jobs for each separate scheduled import are launched by this module.  The main file contains
 * only those columns in the Import Template assigned to the Scheduled Import launching this pre-processing.
 */

public class ProcessMultiRepositoryFile extends BaseCustomProcessFile
{
	
	/**
	 * Separator used both to parse the source header and rows and to write every output file.
	 */
	public static final String DELIMITER = ",";
	/**
	 * Argument keys below are looked up in the args map, and the keys declared in loops get a
	 * numeric suffix from 0 up to their matching maximum minus one.
	 */
	public static final String FILE_ENCODING = "fileEncoding";
	public static final String MAIN_IMPORT_TEMPLATE = "mainImportTemplate";
	public static final String TARGET_SCHEDULED_IMPORT = "targetScheduledImport";
	public static final String SEARCH_VALUE = "searchValue";
	public static final String REPLACE_VALUE = "replaceValue";
	/**
	 * Search/replace arguments are read as searchValue0..searchValue4, each paired with the
	 * replaceValue of the same index.
	 */
	public static final int MAX_SEARCH_REPLACE = 5;
	public static final String IMPORT_ATTRIBUTE_NAME = "importAttributeName";
	public static final String IMPORT_ATTRIBUTE_VALUE = "importAttributeValue";
	/**
	 * Import attribute arguments are read as importAttributeName0..9 with importAttributeValue of
	 * the same index.
	 */
	public static final int MAX_IMPORT_ATTRIBUTES = 10;

	/**
	 * Caps the number of targetScheduledImport arguments, so at most 11 output files are produced
	 * including the main one.
	 */
	public static final int MAX_SCHEDULED_IMPORTS = 10;

	/** Cached ServicesProperties singleton */
	protected static final ServicesProperties	servicesProperties	= ServicesProperties.getInstance();

	/**
	 * Connection settings are read once when the class loads, falling back to the literal
	 * "notFound" when a key is absent.
	 */
	protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");

	protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");

	protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");

	protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");

	/**
	 * Built once at class load from the settings above and shared by all instances.
	 */
	private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

	/**
	 * Debug output is on unless the property is set to something other than "true",
	 * case-insensitively.
	 */
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");

    /**
     * List of attributes required for projection for Scheduled Imports.
     */
    private static String[] projectionList = new String[]
    {
        "Import File Name",
        "Import Directory Name",
        "Template Name"
    };

	/**
	 * Provide a basic label and description.
	 *
	 * @return description of this class
	 */
	public String getDescription()
	{
		// Text must be kept in step with the class Javadoc by hand, since the two are separate
		// copies.
		return "Splits a multi-repository comma-delimited CSV export file into separate import files based on the Import Template " +
		" definitions referenced by the designated Scheduled Imports.  Duplicate rows (providing they are consecutive in the file) are removed" +
		" as well as rows containing no values.  Jobs for each separate scheduled import are launched by this module.  The main file contains" +
		" only those columns in the Import Template assigned to the Scheduled Import launching this pre-processing.";
	}

	/**
	 * Defines the arguments (parameters) that can be passed to the Java class. Also allows for the defining of a description for each argument.
	 */
	public void defineArguments()
	{
		// Encoding applies to the output writers only, since newInput is called without it.
		addArgument(FILE_ENCODING, "Encoding for file, such as UTF-8 (default), UTF-16, etc.");
        addArgument(MAIN_IMPORT_TEMPLATE, "Name of import template for the main import (e.g., ||Template Name||)");
		// Registers targetScheduledImport0 through targetScheduledImport9.
		for (int i = 0; i < MAX_SCHEDULED_IMPORTS; i++)
		{
			addArgument(TARGET_SCHEDULED_IMPORT + i, "Name of a target Scheduled Import which must be of type Import Template.  The assigned import template dictates the columns to be included in the extracted file.  The Import Template is responsible for mapping the column names in the multi-repository file to the appropriate target attribute.");
		}
		for (int i = 0; i < MAX_SEARCH_REPLACE; i++)
		{
			// Values are Java regular expressions passed to String.replaceAll, so characters such
			// as '.', '|' or '(' must be escaped to match literally.
			addArgument(SEARCH_VALUE + i, "Regular expression defining sequence of characters (such as newline=\\n) to be replaced in any value in which it is found.  For example, to find line breaks, the value should be (without quotes): '(\\r|\\n)'.");
			// Because String.replaceAll is used, '$' and '\' in the replacement are special and
			// need escaping to appear literally.
			addArgument(REPLACE_VALUE + i, "Replacement value for each instance of the corresponding search value that is found (empty=remove the search character(s).");	       
		}
		for (int i = 0; i < MAX_IMPORT_ATTRIBUTES; i++)
		{
			// The names and values collected here become the update map handed to each launched
			// scheduled import.
			addArgument(IMPORT_ATTRIBUTE_NAME + i, "Name of attribute to be set in each target scheduled import.");
			addArgument(IMPORT_ATTRIBUTE_VALUE + i, "Value of attribute to be set in each target scheduled import.");	       
		}
	}

    /*
    * Method processFile
    *
    * @param    directoryName       a String
    * @param    fileName            a String
    * @param    args                a HashMap
    * @param    inactiveRecords     a  HashMap
    * @param    primaryKey          a TreeMap
    * @param    msgs                a StringBuffer
    *
    * @return   a String: the processed file name
    *
    */
    public String processFile( String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs )
	{
	    // Used only to look up the Scheduled Import records by name.
	    EpimHelper epimHelper = EpimHelper.getInstance();

	    // Single success flag: once false, each later phase is skipped, but opened files are still
	    // closed and the method returns null.
	    boolean processFile = true;
	    String newFileName = fileName;
		String header[] = null;
		HashMap targetOldValues[] = null;
		BufferedReader br = null;
		String targetDirectoryName[] = null;
		String targetFileName[] = null;
		String targetHeader[][] = null;
		PrintWriter targetOutput[] = null;
		long numLines[] = null;
		int numTargets = 0;

		logReport("Process multi-repository file.");
		logReport("directory = " + directoryName);
		logReport("file = " + fileName);

		logReport("arguments = " + args);

		String line = null;

		boolean validArgs = true;

	    // Get the File Encoding
	    String fileEncoding = (String)args.get( FILE_ENCODING );
	    // A missing or blank encoding falls back to UTF-8.
	    if (fileEncoding == null || fileEncoding.trim().length()==0)
	    {
	    	fileEncoding = "UTF-8";
	    }
	    
        String mainImportTemplate = (String)args.get( MAIN_IMPORT_TEMPLATE );
        // A missing main template is recorded in msgs and blocks all processing, yet the remaining
        // arguments are still checked so every problem is reported in one run.
        if (mainImportTemplate == null || mainImportTemplate.trim().length()==0)
        {
            logError(msgs, "Parameter " + MAIN_IMPORT_TEMPLATE + " not defined.");
            validArgs = false;
        }

        ArrayList scheduledImportNames = new ArrayList();
        String scheduledImports[] = null;
        boolean processArguments = true;
        // Collection stops at the first missing or blank index, so if targetScheduledImport0 and 2
        // are set but 1 is blank, only import 0 is used.
        for (int i=0; i<MAX_SCHEDULED_IMPORTS && processArguments; i++)
        {
        	String importName = (String)args.get( TARGET_SCHEDULED_IMPORT + i );
        	if (importName != null && importName.trim().length() > 0)
        	{
        		scheduledImportNames.add(importName);
        	}
        	else
        	{
        		processArguments = false;
        	}
        }

        // scheduledImports stays null when no target is named, which is safe only because
        // validArgs is then false and the code that reads it is skipped.
        if (scheduledImportNames.size() > 0)
        {
        	scheduledImports = new String[scheduledImportNames.size()];
        	for (int i=0; i<scheduledImportNames.size(); i++)
        	{
        		scheduledImports[i] = (String)scheduledImportNames.get(i);
        	}
        }
        else
        {
            logError(msgs, "At least one " + TARGET_SCHEDULED_IMPORT + " argument must be defined.");
            validArgs = false;
        }

        // retrieve search and replace argument values
        ArrayList searchValuesList = new ArrayList();
        ArrayList replaceValuesList = new ArrayList();
        String searchValues[] = null;
        String replaceValues[] = null;
        processArguments = true;
        // Same stop-at-first-gap rule as the scheduled imports; a missing replaceValue defaults to
        // empty, so matches are deleted.
        for (int i=0; i<MAX_SEARCH_REPLACE && processArguments; i++)
        {
        	String searchValue = (String)args.get( SEARCH_VALUE + i );
        	if (searchValue != null && searchValue.trim().length() > 0)
        	{
        		searchValuesList.add(searchValue);
        		String replaceValue = (String)args.get( REPLACE_VALUE + i );
        		if (replaceValue == null)
        		{
        			replaceValue = "";
        		}
        		replaceValuesList.add(replaceValue);
        	}
        	else
        	{
        		processArguments = false;
        	}
        }
        // Both arrays are sized by the search list so that index i always pairs a pattern with its
        // replacement.
        searchValues = new String[searchValuesList.size()];
        replaceValues = new String[searchValuesList.size()];
        for (int i=0; i<searchValuesList.size(); i++)
        {
        	searchValues[i] = (String)searchValuesList.get(i);
        	String replaceValue = "";
        	if (i < replaceValuesList.size())
        	{
        		replaceValue = (String)replaceValuesList.get(i);
        	}
    		replaceValues[i] = replaceValue;
        }

        // retrieve import attribute argument values
        ArrayList importAttributeNamesList = new ArrayList();
        ArrayList importAttributeValuesList = new ArrayList();
        String importAttributeNames[] = null;
        String importAttributeValues[] = null;
        processArguments = true;
        // Attributes also stop at the first blank name; a missing value becomes an empty string
        // rather than being dropped.
        for (int i=0; i<MAX_IMPORT_ATTRIBUTES && processArguments; i++)
        {
        	String attributeName = (String)args.get( IMPORT_ATTRIBUTE_NAME + i );
        	if (attributeName != null && attributeName.trim().length() > 0)
        	{
        		importAttributeNamesList.add(attributeName);
        		String attributeValue = (String)args.get( IMPORT_ATTRIBUTE_VALUE + i );
        		if (attributeValue == null)
        		{
        			attributeValue = "";
        		}
        		importAttributeValuesList.add(attributeValue);
        	}
        	else
        	{
        		processArguments = false;
        	}
        }
        importAttributeNames = new String[importAttributeNamesList.size()];
        importAttributeValues = new String[importAttributeNamesList.size()];
        for (int i=0; i<importAttributeNamesList.size(); i++)
        {
        	importAttributeNames[i] = (String)importAttributeNamesList.get(i);
        	importAttributeValues[i] = (String)importAttributeValuesList.get(i);
        }

        if( validArgs )
        {
            // The main output name swaps the extension for "_PP.csv" and then drops '&' and
            // apostrophes, e.g. "a&b's.txt" becomes "aandbs_PP.csv".
            int extIndex = fileName.lastIndexOf( '.' );
            if( extIndex >= 0 )
                newFileName = fileName.substring( 0, extIndex ) + "_PP.csv";
            else
                newFileName = fileName + "_PP.csv";
            // Replace any &
            newFileName = newFileName.replaceAll( "\\&", "and" );
            // Remove any '
            newFileName = newFileName.replaceAll( "\\'", "" );

            // Initialize the array structures - first index is the main import, the rest are the scheduled imports
            numTargets = scheduledImports.length + 1;
            // Parallel arrays indexed by target: slot 0 is the main output in the source
            // directory, slot i+1 matches scheduledImports[i].
            targetDirectoryName = new String[numTargets];
            targetFileName = new String[numTargets];
            targetHeader = new String[numTargets][];
            targetOutput = new PrintWriter[numTargets];
            targetOldValues = new HashMap[numTargets];
            numLines = new long[numTargets];

            targetDirectoryName[0] = directoryName;
            targetFileName[0] = newFileName;
        	// The template's column names serve both as the output header and as lookup keys into
        	// each parsed row; null or empty means the template was not found.
        	targetHeader[0] = getHeaderForImportTemplate(mainImportTemplate);
        	if (targetHeader[0] == null || targetHeader[0].length == 0)
        	{
                logReport("Import Template " + mainImportTemplate + " not defined for the main import.");
                processFile = false;
        	}

            numLines[0] = 0;
            for (int i=0; i<scheduledImports.length; i++)
            {
          		// Each import is fetched from the "Scheduled Imports" repository by its "Import
          		// Name", requesting only the projected attributes read below.
          		Hashtable item = epimHelper.getItemByKey("Scheduled Imports", "Import Name", scheduledImports[i], projectionList);
                if( item != null )
                {
                    // Determine the directory name
                    String tgn = (String)item.get( "Import Directory Name" );
                    // Each missing attribute is logged separately and clears the flag, and the
                    // loop keeps going so all problems across all imports show in one run.
                    if( tgn != null && tgn.trim().length() > 0 )
                        targetDirectoryName[i+1] = tgn;
                    else
                    {
	                    logReport("Attribute Import Directory Name not defined in Scheduled Import: " + scheduledImports[i]);
                        processFile = false;
                    }

                    // Determine the import file name
                    String tfn = (String)item.get( "Import File Name" );
                    if( tfn != null && tfn.trim().length() > 0 )
                        targetFileName[i+1] = tfn;
                    else
                    {
	                    logReport("Attribute Import File Name not defined in Scheduled Import: " + scheduledImports[i]);
                        processFile = false;
                    }

                    // Determine the template name
                    String ttn = (String)item.get( "Template Name" );
                    if( ttn != null && ttn.trim().length() > 0 )
                    {
                    	targetHeader[i+1] = getHeaderForImportTemplate(ttn);
                    	if (targetHeader[i+1] == null || targetHeader[i+1].length == 0)
                    	{
		                    logReport("Import Template " + ttn + " not defined for Scheduled Import: " + scheduledImports[i]);
	                        processFile = false;
                    	}
                    }
                    else
                    {
	                    logReport("Attribute Template Name not defined in Scheduled Import: " + scheduledImports[i]);
                        processFile = false;
                    }

                    numLines[i] = 0;
                }
                else
                {
                    logReport("Scheduled Import not found: " + scheduledImports[i]);
                    processFile = false;
                }
            }
        }
        else
            processFile = false;

        if( processFile )
        {
            // Read the file and retrieve the header line ( so that we can map columns to attributes )
            br = newInput( directoryName, fileName );
            // A null reader means the source could not be opened, which stops the later phases.
            processFile = (br != null);
            if (br != null)
            {
                // Read the header line
                String headerLine = null;
                try
                {
                    // Only the first physical line is taken as the header, and column names from
                    // it become the keys of each parsed row.
                    headerLine = br.readLine();
                }
                catch( IOException e1 )
                {
                    logError("Failed to read header line from " + fileName + ": " + e1.getMessage());
                    processFile = false;
                }
                logReport("Header line: " + headerLine);
                // Parsing still runs after a read failure, and a null result is treated the same
                // as a header with no columns.
                header = parseHeader( headerLine, DELIMITER );

                if( header != null )
                    logReport("File contains " + header.length + " columns");
                else
                {
                    logReport("No columns found in file.");
                    processFile = false;
                }
            }
        }

        if( processFile )
        {
            // Open the output files and write the header as necessary per target
            logReport("Split Targets:");
            // The loop keeps going after a failed open so that every writer that did open gets its
            // header and is closed later.
            for( int i=0; i<numTargets; i++ )
            {
            	if( i == 0 )
		            logReport( "\tScheduled Import: " + "N/A" + "  Directory: " + targetDirectoryName[i] + "  File: " + targetFileName[i] );
            	else
		            logReport( "\tScheduled Import: " + scheduledImports[i-1] + "  Directory: " + targetDirectoryName[i] + "  File: " + targetFileName[i] );
                targetOutput[i] = newOutput( targetDirectoryName[i], targetFileName[i], fileEncoding );
                if (targetOutput[i] == null)
                {
	                logReport("Failed to create output file " + targetFileName[i] + " in directory + " + targetDirectoryName[i]);
                	processFile = false;
                }
                else
                	outputHeaderLine( targetOutput[i], targetHeader[i], DELIMITER );
            }
        }

        // Split each row of the source file into the target files
        if( processFile )
        {
        	boolean readFile = true;
            while( readFile )
            {
                // Read the line and parse each value into the corresponding column
                HashMap values = parseMultiLine( br, header, DELIMITER );
                if( values != null )
                {
                    logDebug("Processing export line with values: " + values );

                    // Build each type target of record
                    for( int i=0; i<numTargets; i++ )
                    {
                        // A fresh map per target per record, since the map is kept as the target's
                        // last written row.
                        HashMap targetValues = new HashMap();
                        for( int column=0; column < targetHeader[i].length; column++ )
                        {
                            // Lookup is by exact column name, so template columns absent from the
                            // source header produce null and are left out of the row.
                            String value = (String)values.get( targetHeader[i][column] );
                            // Blank values are left out, so a record whose template columns are
                            // all blank yields an empty map and writes nothing.
                            if( value != null && value.trim().length()>0 )
                            {
                                // Clean the value
                                for( int searchIndex=0; searchIndex<searchValues.length; searchIndex++ )
                                {
                                    // Patterns run in argument order, each on the result of the
                                    // previous, so an earlier replacement can create or remove a
                                    // later match.
                                    value = value.replaceAll( searchValues[searchIndex], replaceValues[searchIndex] );
                                }
                                targetValues.put( targetHeader[i][column], value );
                            }
                        }
                        logDebug( "Target(" + i + ") values: " + targetValues );
                        // Duplicates are dropped only against the last row written to the same
                        // target: source rows A, A, B write A and B, while A, B, A write all
                        // three.
                        if( targetValues.size() > 0 && (targetOldValues[i]==null || !targetValues.equals( targetOldValues[i] )) )
                        {
                        	// Save the old values
                        	targetOldValues[i] = targetValues;

                            // Output the line
                            outputParsedLine( targetOutput[i], targetValues, targetHeader[i], DELIMITER );
                            // Counts rows written per target, and these counts decide which
                            // scheduled imports get launched.
                            numLines[i]++;
                        }
                    }
                }
                else
                    readFile = false;
            }
        }

        // Closing runs whatever the flag says, so that a partial run does not leave open handles.
        if( br != null )
            closeInput( br );
        for( int i=0; i<numTargets; i++ )
	        closeOutput( targetOutput[i] );

        if( processFile )
        {
            // Create update map
            HashMap updates = new HashMap();
            // One update map is built and shared by every launched import.
            for( int i=0; i<importAttributeNames.length; i++ )
            	updates.put( importAttributeNames[i], importAttributeValues[i] );

        	// Launch the separate scheduled imports
            for( int i=0; i<scheduledImports.length; i++ )
            {
            	// Counts are offset by one because slot 0 is the main output, which is never
            	// launched here; an import that received no rows is skipped.
            	if( numLines[i+1] > 0 )
            	{
		            logReport("Launching scheduled import: " + scheduledImports[i] + " for " + numLines[i+1] + " rows.");
            		StringBuffer errors = new StringBuffer();
            		// Errors from the launch are gathered in a per-import buffer so each failure
            		// message stays with its import.
            		if( ScheduledActivitiesHelper.executeImportJob( scheduledImports[i], updates, true, errors ) )
        	            logReport("\tImport launched successfully.");
            		else
            		{
    	                logReport("\tFailed to launch: " + errors);
                        // A launch failure makes the method return null even though the files were
                        // written and other imports may already have launched.
                        processFile = false;
            		}
            	}
            	else 
            	{
		            logReport("Skipping scheduled import: " + scheduledImports[i] + " - no rows saved");
            	}
            }
        }

        if( !processFile )
            newFileName = null;

		// Non-null only when every phase succeeded, in which case it is the name of the main
		// output file written to the source directory.
		return newFileName;
	}
}
