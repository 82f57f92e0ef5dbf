/*
 * Rewrites a delimited import file so that configured target columns get values built from
 * formulas over other columns in the same row. Arguments come in numbered sets (target column,
 * bracketed formula, joining delimiter), read from index 0 up to the first blank target column.
 * The header is copied and target columns not already in it are appended. Each data row is then
 * parsed against that extended header, has its target values recomputed, and is written back in
 * header order to a "_PP" copy in the same directory. Returns the new file name, or null when the
 * input or header can't be read or the row loop fails.
 */
package com.mitevan.services.imports;

import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PreProcessConcatenateColumns extends BaseCustomProcessFile {
	//Private constants
	private static final String TARGETCOLUMN = "targetColumn";
	private static final String FORMULA = "formulaExpression";
	private static final String TARGETDELIMITER = "targetDelimiter";
	/**
	 * Only limits how many numbered argument sets defineArguments advertises; processFile keeps
	 * reading indices until it meets a blank target column, without this cap.
	 */
	private static final int MAX_COLUMNS = 5;
	private static final String DEFAULT_DELIMITER = ",";
	private static final String DELIMITER = "delimiter";
	private static final String DEFAULT_FILEENCODING = "UTF-8";
	private static final String FILEENCODING = "fileEncoding";

	/**
	 * Describe what this module does
	 * @return description of behavior
	 */
	public String getDescription() {
		return "Performs concatenations of data to specific columns within an import template. A forumla expression of Other columns within the template can be used. Assumes that all columns already exist and does not create/remove any columns.";
	}

	/**
	 * Define what allowable arguments are allowed to this module
	 */
	public void defineArguments() {
		addArgument(DELIMITER, "Delimiter for import file (default is '" + DEFAULT_DELIMITER + "')");
		addArgument(FILEENCODING, "Encoding for file, such as UTF-8 (default), UTF-16, etc.");
		for (int i=0; i<MAX_COLUMNS;i++){
			addArgument(TARGETCOLUMN + i, "Name of column to be modified.");
			addArgument(FORMULA + i, "New value concatenation order (EX: [attr1][attr2]). NOTE: Attributes must be in brackets.");
			addArgument(TARGETDELIMITER + i, "Delimiter between concatenated attributes. NOTE: specify [comma] or [space] if using either of these as the delimiter.");
		}
	}

	/**
	 * Process the function on the file and return a filename.
	 */
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs)
	{
		// ----------------------------------------------------------------------
		//   Initialize module
		//
		logDebug("Begin PreProcessConcatenateColumns...");
		String newFileName = null;

		// Get passed arguments
		logDebug("Loading arguments...");
		String delimiter = (String) args.get(DELIMITER);
		if(delimiter == null || delimiter.trim().length() == 0) {
			delimiter = DEFAULT_DELIMITER;
		}
		logDebug(">> delimiter: " + delimiter);
		String fileEncoding = (String) args.get(FILEENCODING);
		if(fileEncoding == null || fileEncoding.trim().length() == 0){
			fileEncoding = DEFAULT_FILEENCODING;
		}
		logDebug(">> fileEncoding: " + fileEncoding);

		// Build list of columns that will have new values computed.
		// ----------------------------------------------------------------------
		logDebug("Building HashMap of configured columns + formulas...");
		HashMap<String, String> addedColumns = new HashMap<String, String>();
		int numColumns = 0;
		boolean getAttributes = true;
		// Indices are read one after another from 0, and the loop ends at the first missing or
		// blank target column, so a gap (targetColumn0 and targetColumn2 set, targetColumn1 blank)
		// drops every later set. A target without a formula is counted but not added, so it is
		// never recomputed.
		while (getAttributes) {
			String attribute = (String) args.get(TARGETCOLUMN + numColumns);
			if (attribute != null && attribute.trim().length() > 0) {
				String formula = (String) args.get(FORMULA + numColumns);
				if (formula != null) {
					addedColumns.put(attribute, formula);
				}
				numColumns++;
			} else {
				getAttributes = false;
			}
		}
		logDebug(">> addedColumns: " + addedColumns.toString());
		logReport("Added " + numColumns + " column + formula arguments from the pre-process");

		// Build the HashMap of delimeter to attribute.
		// ----------------------------------------------------------------------
		logDebug("Building HashMap of configured columns + delimiters...");
		HashMap<String, String> columnDelimiters = new HashMap<String, String>();
		numColumns = 0;
		getAttributes = true;
		// Same walk as above, so both maps cover the same targets. A missing delimiter or
		// "[comma]" gives ",", "[space]" gives one space, and any other value is used exactly as
		// typed, untrimmed.
		while(getAttributes){
			String attribute = (String) args.get(TARGETCOLUMN + numColumns);
			if(attribute != null && attribute.trim().length() > 0){
				String columnDelimiter = (String) args.get(TARGETDELIMITER + numColumns);
				if(columnDelimiter == null || columnDelimiter.trim().equals("[comma]")){
					columnDelimiters.put(attribute, DEFAULT_DELIMITER);
				} else if(columnDelimiter.trim().equals("[space]")){
					columnDelimiters.put(attribute, " ");
				} else {
					columnDelimiters.put(attribute, columnDelimiter);
				}
				numColumns++;
			} else {
				getAttributes = false;
			}
		}
		logDebug(">> columnDelimiters: " + columnDelimiters.toString());

		// Initialize our incoming and outgoing files
		// ----------------------------------------------------------------------
		logDebug("Opening input and output...");
		BufferedReader br = newInput(directoryName, fileName, fileEncoding);
		if (br == null) {
			Debug.err.println("Unable to open input file: " + fileName);
			return null;
		}
		// Define the new file name and open the output file
		int extensionIndex = fileName.lastIndexOf(".");
		if(extensionIndex > 0){
			logDebug("Creating new file...");
			newFileName = fileName.substring(0, extensionIndex) + "_PP" +  fileName.substring(extensionIndex);
			logDebug(">> newFileName: " + newFileName);
		} else {
			newFileName = fileName + "_PP";
		}
		PrintWriter output = newOutput(directoryName, newFileName);

		// Re-construct the header, adding the new columns at the end.
		// ----------------------------------------------------------------------
		// Read in the original header line
		logDebug("Reading header...");
		String header = null;
		try {
			header = br.readLine();
			logDebug(">> header: " + header);
		}catch (Exception e){
			Debug.err.println("Unexpected error while reading header line: " + e.getMessage());
		}

		// A failed or empty read leaves header null; both files are closed and null is returned so
		// the caller sees the failure.
		if (header == null) {
			closeInput(br);
			closeOutput(output);
			return null;
		}

		// Re-print the original header to the new file.
		logDebug("Building header...");
		output.print(header);

		// Add columns that are not yet in the header; stops at the first one already present.
		logDebug("Converting header to array for comparisson...");
		List<String> newHeader = Arrays.asList(parseHeader(header, delimiter));
		logReport("Original header has " + newHeader.size() + " columns.");
		numColumns = 0;
		getAttributes = true;
		// Targets are checked against the original header columns, and the walk stops at the first
		// target that is blank or already present. With targets A (present) and B (absent), B is
		// not appended either. The extended header string is what rows are later parsed and
		// written against.
		while (getAttributes) {
			String attribute = (String) args.get(TARGETCOLUMN + numColumns);
			if (attribute != null && attribute.trim().length() > 0 && !newHeader.contains(attribute)) {
				logDebug("Adding " + attribute + " to the end of the header...");
				header = header + delimiter + attribute;
				output.print(delimiter + attribute);
				numColumns++;
			} else {
				getAttributes = false;
			}
		}
		logDebug("New header: [" + header.toString() + "]");
		logReport("New header has " + numColumns + " columns.");

		// Terminate new header line.
		output.println();
		logDebug("Done building header line...");

		// Initialize the record sets and values used in processing
		// ----------------------------------------------------------------------
		try {
			logDebug("Begin Processing...");
			String line = null;
			logDebug("Parsing header for keys...");
			// hdr includes the appended columns, so rows written through outputParsedLine carry
			// those columns in the same order as the new header line.
			String[] hdr = parseHeader(header, delimiter); // contains array of keys
			logDebug("Begin readLine loop...");
			int numRows = 0;
			// ================
			// Main loop begins
			while ((line = br.readLine()) != null) {
				logDebug("> numRows: " + numRows);
				logDebug("Building HashMap from parseLine...");
				HashMap<String,String> parsedLine = parseLine(line, hdr, delimiter);
				HashMap<String,String> modifiedColumns = new HashMap<String,String>();
				//Repeat text replacement for all modified columns.
				for(String key : addedColumns.keySet()){
					String formula = addedColumns.get(key);
					String formulaDelimiter = columnDelimiters.get(key);
					logDebug("Replacing values based off expression " + formula + " for key: " + key.toString());

					// Each "[name]" in the formula is looked up in the current row by column name.
					// appendReplacement copies the literal text before the match and drops the
					// bracketed part, then the value and the column's delimiter are appended. An
					// unknown name stays in the text, since its unmatched region is copied by the
					// next appendReplacement or by appendTail.
					Pattern pattern = Pattern.compile("\\[(.+?)\\]");
					Matcher matcher = pattern.matcher(formula);
					StringBuffer newValue = new StringBuffer();

					int numMatches = 0;
					while(matcher.find()) {
						String replacement = parsedLine.get(matcher.group(1));
						if (replacement != null){
							logDebug("Found pattern replacement: " + matcher.group(1).toString() + " > " + replacement);
							matcher.appendReplacement(newValue, "");
							newValue.append(replacement);
							// The delimiter follows only non-blank values, so an empty column adds
							// nothing between its neighbours.
							if(replacement != null && replacement.trim().length() > 0){
								newValue.append(formulaDelimiter);
							}
							numMatches++;
						}else{
							logDebug("Could not find a value for key: " + matcher.group(1).toString());
						}
					}
					matcher.appendTail(newValue);
					// Removes the last character of the built value. Example: formula "[a][b]",
					// a="X", b="Y", delimiter "-": the buffer "X-Y-" becomes "X-Y".
					String writeValue = newValue.length() > 0 ? newValue.substring(0, newValue.length() - 1) : "";

					logReport("Found " + numMatches + " column>value matches for key: " + key.toString());
					logDebug("Updating new value for key: " + key.toString() + " > " + writeValue);
					modifiedColumns.put(key, writeValue);
				}
				logDebug("Merging new and updated values into the line...");
				logDebug(">> modifiedColumns: " + modifiedColumns);
				// Computed values overwrite any existing values of the same columns in the row
				// before it is written.
				parsedLine.putAll(modifiedColumns);
				// write out the new line to the new import file
				logDebug("Writing new line...");
				logDebug(">> parsedLine: " + parsedLine);
				outputParsedLine(output, parsedLine, hdr, delimiter);
				numRows++;
			} // end while
			logDebug("Done readLine loop...");
			// Main loop ends
			// ================
			logDebug("Done Processing...");
			logReport("Processed " + numRows + " lines.");
		}catch (Exception e){
			Debug.err.println("Unexpected error: " + e.getMessage());
			newFileName = null;
		}
		// Close all of the files
		closeInput(br);
		closeOutput(output);
		logDebug("End PreProcessConcatenateColumns...");
		return newFileName;
	}
}
