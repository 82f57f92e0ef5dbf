package com.mitevan.services.imports;

import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.StringUtils;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Import class to convert a source file (horizontal) containing multiple attribute triplets into 
 * multiple output (vertical) files with one line per attribute triplet.<br>
 */
public class HorizontalToVerticalAttValUomFileFormat extends BaseCustomProcessFile 
{
	// General
	public static final String	DELIMITER  = "delimiter";
	public static final String	FILE_ENCODING = "fileEncoding";

	// Backstage arguments
	private static final String	INCLUDE_COLUMN_1 = "includeColumn1";
	private static final String	INCLUDE_COLUMN_2 = "includeColumn2";
	private static final String	INCLUDE_COLUMN_3 = "includeColumn3";
	private static final String	ATTRIBUTE_NAME_PREFIX = "attributeNamePrefix";
	private static final String	VALUE_PREFIX = "valuePrefix";
	private static final String	UOM_PREFIX = "uomPrefix";
	private static final String TARGET_DIRECTORY = "targetDirectory";
	private static final String TARGET_ATTRIBUTE_NAME = "targetAttributeName";
	private static final String TARGET_VALUE = "targetValue";
	private static final String TARGET_UOM = "targetUom";

	// ====== Internal global variables

	private boolean	  		validArguments = true;
	private HashMap   		arguments;
	private StringBuffer	messages;
	private String 			directory;
	private String 			sourceFilename;

	private String			targetDirectory;
	private String			fileEncoding;
	private String			delimiter;
	private String			attributeNamePrefix;
	private String			valuePrefix;
	private String			uomPrefix;
	private String			targetAttributeName;
	private String			targetValue;
	private String			targetUom;

	private String			headerColumns[];
	private String 			includeColumn1;
	private String 			includeColumn2;
	private String 			includeColumn3;
	private int 			attributeCount;
	/**
	 * These counters and the output writer are only set here, so a second processFile call on the
	 * same instance continues from their previous values.
	 */
	private int 			inputCount = 0;
	private int 			outputCount = 0;

	private int 			fileCount = 0;
	private int 			fileNumber = 0;
	private String 			targetFilename = null;
	private PrintWriter 	output = null;

	// ===== Inherited methods (overwritten) from BaseCustomProcessFile ===========

	/* (non-Javadoc)
	 * @see com.mitevan.services.util.BaseCustomProcessFile#getDescription()
	 */
	@Override
	public String getDescription()
	{
		String result = "Converts a csv file containing multiple attributes as key-value-uoms into (several) vertical files " +
				"containing a separate line for each triplet. \n" +
				"No more than 500k lines will be saved in each target file, using the naming convention:  " +
				"'vertical_<fileNumber>_<sourceFilename>'. \n" +
				"For example, consider an input file containing the following columns: \n" +
				"ITEM_ID, MFR_PART, STATUS, GROUP_1, ATTRIBUTE_NAME_1, VALUE_1, UOM_1, DIFFERENTIATOR_1, GROUP_2, ATTRIBUTE_NAME_2, VALUE_2, UOM_2, DIFFERENTIATOR_2, ... \n" +
				"This will be converted into the multiple rows, with one row per attribute, with the following headers: \n" +
				"ITEM_ID, ATTRIBUTE_NAME, VALUE, UOM \n" +
				"Any global attributes (MFG_PART, STATUS) and extra columns (GROUP_*, DIFFERENTIATOR_*) are ignored. \n" +
				"NOTE: THIS CLASS RETURNS THE SOURCE FILENAME. IT DOES NOT RETURN THE VERTICAL FILES. " +
				"SEPARATE JOBS MUST BE RUN TO PROCESS THE GENERATED FILES.";
		return result;
	}

	/* (non-Javadoc)
	 * @see com.mitevan.services.util.BaseCustomProcessFile#defineArguments()
	 */
	@Override
	public void defineArguments()
	{
		addArgument(DELIMITER, "Delimiter for the import and export files ('comma' = ',' and is the default)");
		addArgument(FILE_ENCODING, "Encoding for source and target files such as: UTF-8 (default), UTF-16, etc.");
		addArgument(ATTRIBUTE_NAME_PREFIX, "Required. Prefix of the attribute name column.  Each attribute name " +
				"column must have a number as a suffix, starting with 1.  For example, if the prefix is " +
				"'AttributeName' then the columns in the file must be 'AttributeName1', 'AttributeName2', etc. " +
				" The numbers must be consecutive - once a column number is not found, no other columns " +
				"will be processed.");
		addArgument(VALUE_PREFIX, "Required. Prefix of the attribute value column.  Each value " +
				"column must have a number as a suffix, starting with 1. " +
				" Each attribute name column must be paired with a value column.  For example, if there's an " +
				"'AttributeName5' column there must also be an 'AttributeValue5' column.");
		addArgument(UOM_PREFIX, "Optional. Prefix of the attribute uom column. Each uom " +
				"column must have a number as a suffix, starting with 1. " +
				" The UOM columns are optional so each name/value column pair may not have one.  But " +
				"for each UOM column defined, there must be corresponding name and value columns.  For " +
				"example, if there is an 'AttributeUOM4', there must also be an 'AttributeName4' and an " +
				"'AttributeValue4' columns.  If the value of a UOM column-prefix is blank, then " +
				"no UOM attribute will be updated in the export file.");
		addArgument(TARGET_DIRECTORY, "Optional. Target directory containing the vertical files. Each file will " +
				"contain about 500k records. If this value is not provided, it defaults to " +
				"the source directory.");
		addArgument(TARGET_ATTRIBUTE_NAME, "Optional. Target column name for Attribute Name. Default: Attribute Name");
		addArgument(TARGET_VALUE, "Optional. Target column name for Attribute Value. Default: Value");
		addArgument(TARGET_UOM, "Optional. Target column name for Unit of Measure. Default: UOM");
	}

	/**
	 * This method is the main part of the import.  
	 * 
	 * @param directoryName - the absolute path name of a directory.
	 * @param fileName - the name of the source input file located in the directory.
	 * @param args - the HashMap of arguments
	 * @param inactiveRecords - the NOT USED parameter
	 * @param primaryKey - the NOT USED parameter
	 * @param msgs - the buffer for storing the logging messages.
	 * @return String - the source filename, or null on failure
	 */
	@Override
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs)
	{
		arguments = args;
		messages = msgs;
		directory = directoryName;
		sourceFilename = fileName;
		// Every argument is read before validity is checked, so all missing required arguments are
		// reported together.
		this.processArguments();
		if (!validArguments) {
			return null;
		}

		// Read the file and process the data
		BufferedReader br = newInput(directory, sourceFilename, fileEncoding);
		if (!readHeader(br)) {
			return null;
		}
		ProcessData(br);
		closeInput(br);
		return sourceFilename;
	}

	// ===== Private methods =====

	/**
	 * This method is the heart of the processing.  It uses the data members described above to 
	 * process the records in the file, writing an output line per valid attribute triplet. <br>
	 * 
	 * @param 	br - the input reader, already pointing to the first data record
	 */
	private void ProcessData(BufferedReader br)
	{
		// Prepare the output header
		ArrayList<String> outputColumns = new ArrayList<>();
		outputColumns.add(includeColumn1);
		// Blank optional include columns are left out of the header, and ProcessData leaves them
		// out of each row the same way, so the two stay aligned.
		if (!StringUtils.isNullOrWhitespace(includeColumn2)) {
			outputColumns.add(includeColumn2);
		}
		if (!StringUtils.isNullOrWhitespace(includeColumn3)) {
			outputColumns.add(includeColumn3);
		}
		outputColumns.add(targetAttributeName);
		outputColumns.add(targetValue);
		outputColumns.add(targetUom);

		String [] outputHeader = new String[outputColumns.size()];
		outputColumns.toArray(outputHeader);
		report("Output header: " + String.join(",", outputHeader));

		// Process the file
		Map line;
		while (true) {
			// Runs before the read, so the first file, with its header, is always created, even
			// when the source has no data records.
			CreateTargetFileIfNecessary(outputHeader);
			line = parseMultiLine(br, headerColumns, delimiter);
			// Both null and an empty map end the whole run, not just the current record.
			if (line == null || line.isEmpty()) {
				break;
			}

			// Process each attribute, rather than each record
			for (int a = 1; a <= attributeCount; a++) {
				// Prepare the output record
				HashMap<String, String> outputData = new HashMap<>();
				// includeColumn1 is written with no blank check because processArguments already
				// requires it.
				outputData.put(includeColumn1, (String) line.get(includeColumn1));
				if (!StringUtils.isNullOrWhitespace(includeColumn2)) {
					outputData.put(includeColumn2, (String) line.get(includeColumn2));
				}
				if (!StringUtils.isNullOrWhitespace(includeColumn3)) {
					outputData.put(includeColumn3, (String) line.get(includeColumn3));
				}
				// Only write out attributes that have a name
				String attributeName = (String) line.get(attributeNamePrefix + a);
				if (!StringUtils.isNullOrWhitespace(attributeName)) {
					String value = (String) line.get(valuePrefix + a);
					// A triplet is written only when both name and value are non-blank, so a
					// record can produce zero lines.
					if (!StringUtils.isNullOrWhitespace(value)) {
						outputData.put(targetAttributeName, attributeName);
						outputData.put(targetValue, value);
						// Records without a UOM column for this number get an empty UOM rather
						// than null.
						outputData.put(targetUom, (String) line.getOrDefault(uomPrefix + a, ""));
						// Write the line
						outputParsedLine(output, outputData, outputHeader, delimiter);
						// outputCount covers the whole run. fileCount covers only the current file
						// and is reset on rollover.
						outputCount++;
						fileCount++;
					}
				}
			}

			// Cheap processing log entry
			inputCount++;
			// Progress is logged every 100000 input records, whatever the number of output lines.
			if (inputCount % 100000 == 0) {
				report("Processed " + inputCount + " input records. Generated " + outputCount + " output records.");
			}
		} // End of while loop for data records

		// Cleanup
		CloseTargetFile();
	}

	/**
	 * Creates the target file and writes the header row if necessary
	 * @param headers - the headers to use
	 */
	private void CreateTargetFileIfNecessary(String[] headers) 
	{
		// The size check runs before each input record is read, so all triplets of one record
		// always land in the same file and a file can pass 500000 lines. With ">" a file rolls
		// over only after 500001 lines, and a record with 10 triplets arriving at 499995 gives
		// 500005 lines.
		if (output == null || fileCount > 500000) {
			CloseTargetFile();			
			fileNumber++;
			fileCount = 0;
			// For example, the second file for "items.csv" is "vertical_2_items.csv".
			targetFilename = "vertical_" + fileNumber + "_" + sourceFilename;
			report("Opening " + targetFilename + " for writing");
			// Open the new file
			output = newOutput(targetDirectory, targetFilename, fileEncoding);

			// Write out the header
			this.outputHeaderLine(output, headers, delimiter);
		}
	}

	/**
	 * Closes any existing output file
	 */
	private void CloseTargetFile() {
		if (output != null) {
			// inputCount here is the running total across all files, not per file.
			report("Processed " + inputCount + " input records. Wrote " + fileCount + " records to " + targetFilename + ".");
			closeOutput(output);
		}
	}

	/**
	 * Process the header row of the input file. Note the data columns presence in the headerRecord <br>
	 * 
	 * @param 	br - the input reader, already pointing at the header row.
	 * @return  boolean	- True if header is correct, False if incorrect.
	 */
	private boolean readHeader(BufferedReader br)
	{
		// The first row should be the headers
		String header;
		try {
			header = br.readLine();
		} catch (Exception e) {
			error("Unexpected error while reading header line: " +
						e.getMessage() + ".");
			return false;
		}

		// A null or empty parse result fails the import before any output file is opened.
		headerColumns = super.parseHeader(header, delimiter);
		if (headerColumns == null || headerColumns.length == 0) {
			error("Header row not defined in " + sourceFilename + ".");
			return false;
		}
		
		report("File " + sourceFilename + " contains " + headerColumns.length + " columns.");
		
		// Verify the file definition contains what we're looking for
		boolean foundCol1 = false;
		boolean foundCol2 = false;
		boolean foundCol3 = false;
		int i;
		for (i=0; i<headerColumns.length; i++) {
			// The match is exact and case-sensitive. Include columns 2 and 3 are checked only when
			// they were given.
			if (headerColumns[i].equals(includeColumn1)) {
				foundCol1 = true;
			}
			if (!StringUtils.isNullOrWhitespace(includeColumn2) && headerColumns[i].equals(includeColumn2)) {
				foundCol2 = true;
			}
			if (!StringUtils.isNullOrWhitespace(includeColumn3) && headerColumns[i].equals(includeColumn3)) {
				foundCol3 = true;
			}
		}

		// Required columns
		boolean foundRequiredColumns = true;
		if (!foundCol1) {
			error("Could not find primary column " + includeColumn1);
			foundRequiredColumns = false;
		}
		if (!StringUtils.isNullOrWhitespace(includeColumn2) && !foundCol2) {
			error("Could not find included column " + includeColumn2);
			foundRequiredColumns = false;
		}
		if (!StringUtils.isNullOrWhitespace(includeColumn3) && !foundCol3) {
			error("Could not find included column " + includeColumn3);
			foundRequiredColumns = false;
		}
		if (!foundRequiredColumns) {
			return false;
		}
		
		// Need to find the attribute-value-uom columns
		Map<Integer, Integer> attributeNameColumns = new HashMap<>();
		Map<Integer, Integer> valueColumns = new HashMap<>();
		Map<Integer, Integer> uomColumns = new HashMap<>();
		int ctr;
		for (i=0; i<headerColumns.length; i++) {
			// A column that starts with a prefix but has a non-numeric or empty suffix is logged
			// and skipped. It does not fail the header. A suffix like "01" parses to 1, and a
			// repeated number keeps the later column.
			try {
				if (headerColumns[i].startsWith(attributeNamePrefix)) {
					ctr = Integer.parseInt(headerColumns[i].substring(attributeNamePrefix.length()));
					attributeNameColumns.put(ctr, i);
				}
				if (headerColumns[i].startsWith(valuePrefix)) {
					ctr = Integer.parseInt(headerColumns[i].substring(valuePrefix.length()));
					valueColumns.put(ctr, i);
				}
				// A column can match more than one prefix. Each match is tried on its own, and a
				// parse failure on an earlier prefix skips the checks after it.
				if (headerColumns[i].startsWith(uomPrefix)) {
					ctr = Integer.parseInt(headerColumns[i].substring(uomPrefix.length()));
					uomColumns.put(ctr, i);
				}				
			} catch (NumberFormatException e) {
				// Log the invalid column and continue with the next one
				error("Invalid column name " + headerColumns[i]);
				error(e.toString());
			}
		}

		// Verify that the triplets are valid and consecutive
		int nextCtr = 1;
		foundRequiredColumns = true;
		int colNum;
		// Walks the name numbers from 1 and stops at the first gap. With name columns 1, 2, 3 and
		// 5, the loop stops at 4, and column 5 is ignored without an error.
		while (true) {
			// -1 works as the "absent" marker because column indexes are never negative.
			colNum = attributeNameColumns.getOrDefault(nextCtr, -1);
			if (colNum == -1) {
				break;
			}
			colNum = valueColumns.getOrDefault(nextCtr, -1);
			// A missing value column marks failure but does not stop the loop, so every missing
			// value column is reported in one run. UOM columns are not checked here.
			if (colNum == -1) {
				error("Attribute " + headerColumns[attributeNameColumns.get(nextCtr)] + " does not have a value column.");
				foundRequiredColumns = false;		
			}
			nextCtr++;
		}

		if (!foundRequiredColumns) {
			return false;
		}
		
		// nextCtr has gone one past the last consecutive number, e.g. 4 after finding 1 to 3,
		// which gives 3.
		attributeCount = nextCtr-1;
		if (attributeCount == 0) {
			error("No attribute-value-uom columns found in header.");
			return false;
		}
		
		report("Found " + attributeCount + " attributes in header.");

		return true;
	}

	/**
	 * Writes a message to the log debug and the customProcess logs
	 * @param message
	 */
	private void report(String message)
	{
		super.logDebug(message);
		super.logReport(message);
	}

	/**
	 * Writes an error message to the log messages and the customProcess logs
	 * @param error
	 */
	private void error(String error)
	{
		super.logError(messages, error);
		super.logReport(error);
	}

	/**
	 * Extract the custom arguments. Missing required arguments mark the arguments as invalid. <br>
	 */
	private void processArguments()
	{
		delimiter = getArg(DELIMITER, ",", false);
		// "comma" is matched without regard to case. Any other value is used as given after
		// trimming.
		if ("comma".equalsIgnoreCase(delimiter)) {
			delimiter = ",";
		}
		includeColumn1 = getArg(INCLUDE_COLUMN_1, "", true); // Default is to fail
		includeColumn2 = getArg(INCLUDE_COLUMN_2, "", false);
		includeColumn3 = getArg(INCLUDE_COLUMN_3, "", false);

		// This has to come before the target directory lookup, which falls back to this directory.
		directory = validateRequired("Directory", directory, "", true);
		sourceFilename = validateRequired("Source Filename", sourceFilename, "", true);
		targetDirectory = getArg(TARGET_DIRECTORY, directory, false);
		fileEncoding = getArg(FILE_ENCODING, "UTF-8", false);
		attributeNamePrefix = getArg(ATTRIBUTE_NAME_PREFIX, "Attribute Name", true);
		valuePrefix = getArg(VALUE_PREFIX, "Value", true);
		uomPrefix = getArg(UOM_PREFIX, "UOM", false);
		targetAttributeName = getArg(TARGET_ATTRIBUTE_NAME, "Attribute Name", false);
		targetValue = getArg(TARGET_VALUE, "Value", false);
		targetUom = getArg(TARGET_UOM, "UOM", false);
	}

	/**
	 * A generic method to extract a key from the arguments
	 * @param key to look up in the arguments
	 * @param defaultValue to use if value is blank
	 * @param required if true, means object is required
	 * @return String
	 */
	private String getArg(String key, String defaultValue, boolean required)
	{
		String result = (String)arguments.get(key);
		result = validateRequired(key, result, defaultValue, required);
		return result;
	}

	/**
	 * Falls back to the default for a blank value, flags a missing required value,
	 * and logs the trimmed result.
	 * @param key
	 * @param value
	 * @param defaultValue
	 * @param required
	 * @return the trimmed value
	 */
	private String validateRequired(String key, String value, String defaultValue, boolean required)
	{
		String result = value;
		if (StringUtils.isNullOrWhitespace(result)) {
			result = defaultValue;
			if (required) {
				validArguments = false;
				error(key + " is required.");
			}
		}
		// Every caller passes a non-null default, so result is never null here. The trimmed value
		// is what gets logged and used, not the raw argument.
		result = result.trim();
		report(key + " = " + result);
		return result;
	}
}
