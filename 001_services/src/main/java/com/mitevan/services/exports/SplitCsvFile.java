/*
 * Splits one or more CSV sources into numbered part files of at most partSize records each and
 * returns the name produced by zipping them. processFile validates the arguments, creates a
 * working directory named with the current time beside the source, and reads each file returned by
 * extractFiles in order. A part is opened only when a record needs one, and it starts with the
 * header line of the source file being read at that moment. The part counter and row count carry
 * over from one source file to the next. The working directory is then passed to
 * EpimUtils.compressDirectoryTree, and a failure at any step makes the method return null.
 */
package com.mitevan.services.exports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class SplitCsvFile extends BaseCustomProcessFile {

	public static final String DELIMITER = "delimiter";
	public static final String SOURCE_ENCODING = "sourceEncoding";
	public static final String TARGET_ENCODING = "targetEncoding";
	
	public static final String PART_SIZE = "partSize";
	
	/**
	 * Keyword accepted in the delimiter argument, compared without regard to case, that maps to a
	 * literal comma.
	 */
	public static final String COMMA = "COMMA";
	
	
	@Override
	public String getDescription() {
		return "Splits a CSV file into multiple parts, each no larger than the specified maximum number of records." +
			   "Each part will be named <baseFileName>_<partNumber>.csv.  The collection of files will be placed in a ZIP file which is returned.";
	}
	
	
	/**
	 * Declare the arguments for this process.
	 */
	@Override
	public void defineArguments() {
		addArgument(DELIMITER, "Delimiter for the file (COMMA for ',' which is the default)");
		addArgument(SOURCE_ENCODING, "Source file encoding, such as UTF-8 (default), UTF-16, etc.");
		addArgument(TARGET_ENCODING, "Target file encoding, such as UTF-8 (default), UTF-16, etc.");		
		addArgument(PART_SIZE, "Maximum number of records per part.");
	}
	
	
	/**
	 * Split the source file(s) into parts of at most partSize records, each part
	 * repeating the header line, and compress the parts into a ZIP file.
 	 *
	 * @param directoryName The name of the directory where the file resides.
	 * @param fileName The name of the file.
	 * @param args The arguments passed from the scheduled activity.
	 * @param inactiveRecords Collection of records when processing delta files.
	 * @param primaryKey What column to use for the primary key field.
	 * @param msgs Buffer for any error messages.
	 *
	 * @return The name of the file generated or null if an error occurs.
	 */	
	@Override
	public String processFile(String directoryName, String fileName, 
	                          HashMap args, HashMap inactiveRecords, 
														TreeMap primaryKey, StringBuffer msgs) {
		
		// Both names come from the text before the last dot: "sales.eu.csv" gives base "sales.eu"
		// and "sales.eu.zip", while a name with no dot such as "sales" keeps the whole name as
		// base and becomes "sales.zip".
		String newFileName = fileName;			
		String baseFileName = fileName;
		int partNumber = 1;
		int index = fileName.lastIndexOf('.');
		
		if (index < 0) {
			baseFileName = fileName;
			newFileName = fileName + ".zip";
			
		} else {
			baseFileName = fileName.substring(0,index);
			newFileName = fileName.substring(0,index) + ".zip";				
		}
		
		EmailUtil.getInstance();
		
		logReport("Generate update file to update attribute values in items.");
			
		logReport("directory = " + directoryName);
		logReport("file = " + fileName);
		logReport("primary key = " + primaryKey);
		logReport("arguments = " + args);
		
		
		BufferedReader sourceCSV = null;
		PrintWriter target = null;
	
		String[] header = null;
		String[] sourceHeader = null;
				
		String line = null;	
		
		boolean validArgs = true;
		
		long numRows = 0L;
		

		String sourceEncoding = (String) args.get(SOURCE_ENCODING);
		if (sourceEncoding == null || sourceEncoding.trim().length() == 0) {
			sourceEncoding = "UTF-8";
		}
		
		String targetEncoding = (String) args.get(TARGET_ENCODING);
		if (targetEncoding == null || targetEncoding.trim().length() == 0) {
			targetEncoding = "UTF-8";
		}
		
		// Stays 0 when partSize is missing or unparsable, so the range check below also fires and
		// logs a second error in those cases.
		long recordsPerPart = 0;
		
		String partSize = (String) args.get(PART_SIZE);
		if (partSize == null || partSize.trim().length() == 0) {
			logError(msgs, "Property partSize not specified.");	
			validArgs = false;
		} else {
			try {
				recordsPerPart = Long.parseLong(partSize);
			} catch (Exception e) {
				logError(msgs, "Failed to parse partSize=" + partSize);
				validArgs = false;
			}
		}
		
		// Rejects zero and negatives, so the rollover test numRows >= recordsPerPart always has a
		// positive limit.
		if (recordsPerPart < 1) {
			logError(msgs, "Invalid value for partSize=" + recordsPerPart);
			validArgs = false;
		}
		
		// A missing value or COMMA becomes ","; any other value is passed to parseHeader verbatim.
		String delimiter = (String) args.get(DELIMITER);
		if (delimiter == null || delimiter.equalsIgnoreCase(COMMA)) {
			delimiter = ",";		
		}
		
		if (validArgs) {
			logReport("Source Encoding: " + sourceEncoding);
			logReport("Target Encoding: " + targetEncoding);
			logReport("Part Size: " + partSize);
			
			String workingDirectoryName = "FileSplit_" + System.currentTimeMillis();
			
			File workingDirectory = new File(directoryName, workingDirectoryName);
			// If the directory cannot be created the result is set to null, but the split still
			// runs and the ZIP step at the end is skipped.
			if (workingDirectory.mkdir()) {
				logReport("Working directory: " + directoryName + "/" + workingDirectoryName);
			} else {
				logReport("Failed to create working directory: " + directoryName + "/" + workingDirectoryName);
				newFileName = null;
			}
			
			// These are set once before the file loop, so a part still open at the end of one
			// source file keeps filling with records from the next file.
			boolean startNewFile = true;
			numRows = 0;
			target = null;
			
			header = null;
			sourceHeader = null;
			
			ArrayList fileNames = extractFiles(directoryName, fileName, msgs);
			
			for (int f = 0; f < fileNames.size(); f++) {
				fileName = (String) fileNames.get(f);
				logDebug("Opening source file: " + fileName);
				
				sourceCSV = newInput(null, fileName, sourceEncoding);
				if (sourceCSV != null) {
					try {
						// The first line of each source file is taken as its header and is never
						// counted as a record; header keeps the first file's parse while
						// sourceHeader is replaced for each file.
						String headerLine = sourceCSV.readLine();						
						sourceHeader = parseHeader(headerLine, delimiter);

						if (header == null) {
							header = parseHeader(headerLine, delimiter);
						}						
						
						boolean processFile = true;
						
						while (processFile && (line = sourceCSV.readLine()) != null) {

							// Parts are opened only when a record is waiting, so an exact multiple
							// of partSize leaves no empty trailing part: with partSize 1000, 2000
							// records give two parts and 2500 give three, the last holding 500.
							if (startNewFile) {
								if (target != null) {
									closeOutput(target);
								}
								
								// partNumber starts at 1 and is increased after each open, giving
								// sales_1.csv, sales_2.csv and so on inside the working directory.
								String targetFileName = baseFileName + "_" + partNumber + ".csv"; 
								logReport("Target directory: " + directoryName + " File: " + targetFileName );
								target = newOutput(directoryName + "/" + workingDirectoryName, targetFileName, targetEncoding);
								
								numRows = 0;
								startNewFile = false;
								partNumber++;
								
								if (target != null) {
									// The header written is the raw line from the current source
									// file, not the parsed header array.
									target.println(headerLine);
								} else {
									logError("Failed to create file" + directoryName + "/" + workingDirectoryName + "/" + targetFileName);
									// startNewFile is already false at this point, so once an open
									// fails, later source files write nothing.
									processFile = false;
									newFileName = null;
								}
							} 
														
							if (target != null) {
								target.println(line);
								numRows++;
								
								if (numRows >= recordsPerPart) {
									startNewFile = true;
								}
							}
						}	
						
					} catch (Exception e) {			
						// A read failure clears the result, but the loop still closes this input
						// and goes on to the remaining files.
						logError("Error when reading line from file: " + e.getMessage());
						newFileName = null;
					} 
					
				} else {
					logError("Unable to read file " + fileName);
					newFileName = null;					
				}					
				
				closeInput(sourceCSV);
			}
			
			// The last part is closed only here, after every source file, because it may still
			// have been receiving records from a later file.
			closeOutput(target);
			
			// Compression runs only when no step above cleared newFileName; the name returned by
			// compressDirectoryTree becomes the method's result.
			if (newFileName != null) {
				logReport("Creating ZIP of " + workingDirectoryName + " into " + newFileName + " in " + directoryName);
				newFileName = EpimUtils.compressDirectoryTree(directoryName, directoryName + "/" + workingDirectoryName, newFileName);
				logReport("Final output: " + newFileName);
			}
		} else {
			newFileName = null;
		}
		
		return newFileName;
	}
}
