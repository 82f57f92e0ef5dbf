/*
 * Splits a header-led text file into a first part, written beside the input as fileName + ".split"
 * with the header and up to numberOfRecords data lines, and a remainder file with the header plus
 * every later line. processFile reads its arguments, copies lines through the base class's reader
 * and writer helpers, then renames the temporary remainder to its configured name. It returns the
 * first part's name, or null when the remainder name is missing, the output cannot be opened,
 * reading fails, or an old remainder cannot be deleted.
 */
package com.mitevan.services.imports;

import com.mitevan.services.util.BaseCustomProcessFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.TreeMap;

public class SplitImportFile extends BaseCustomProcessFile {
	private static final String ENCODING = "encoding";
	private static final String NUMBER_OF_RECORDS = "numberOfRecords";
	private static final String REMAINDER_FILE = "remainderFile";
	
	private static final int MAX_ATTRIBUTES = 10;

	public String getDescription() {
		return "Splits the import file into two parts:  The first part is processed and the the second part is staged "
				+ "in the designated target directory.";
	}

	public void defineArguments() {
		addArgument(NUMBER_OF_RECORDS, "Maximum number of records for first part.  If file has fewer records, it is not split.");
		addArgument(REMAINDER_FILE, "Name of file containing the remaining records.  If there are no remaining records, the remainder "
				+ "file is not created.  This file is going to be created in the configured Imports directory."
				+ "The Scheduled Import should be configured to not move the file so many copies of the file do "
				+ "not get created. If it is a large file, the disk can fill quickly if the file is moved. ");
		addArgument(ENCODING, "Encoding for file (default is UTF-8)");
	}

	public String processFile(String directoryName, String fileName, HashMap args,
			HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) {
		String newFileName = null;
		
		// Extract arguments
		String encoding = (String) args.get(ENCODING);
		if (encoding == null || encoding.trim().length() == 0) {
			encoding = "UTF-8";
		}
		
		String numberOfRecordsString = (String) args.get(NUMBER_OF_RECORDS);
		// This default stays in force whenever parsing fails, including when the argument is
		// absent, because Long.parseLong throws on null.
		long numberOfRecords = 10000L;
		try {
			numberOfRecords = Long.parseLong(numberOfRecordsString);
		} catch (Exception e) {
			logError(msgs, "Failed to parse property " + NUMBER_OF_RECORDS + "=" + numberOfRecordsString);
		}
		
		String remainderFile = (String) args.get(REMAINDER_FILE);
		if (remainderFile == null || remainderFile.trim().length() <= 0) {
			logError(msgs, "Property " + REMAINDER_FILE + " not defined.");
		} else {
			// The remainder is written under this prefixed name first, so an existing remainder
			// file is only deleted and replaced after the copy has finished.
			String tempRemainderFile = "TMP_" + remainderFile;
			
			// Open the input stream for the file
			BufferedReader br = newInput(directoryName, fileName);
			
			// Create the new file that will contain the first few records
			newFileName = fileName + ".split";
			PrintWriter output = newOutput(directoryName, newFileName, encoding);
			PrintWriter remainder = null;
			if (output != null) {			
				// Read the header
				String header = null;
				try {
					header = br.readLine();
				} catch (Exception e) {
					logError(msgs, "Unexpected error while reading header line: " + e.getMessage());
					newFileName = null;
				}
				if (newFileName != null) {
					// Write the header to the output file
					output.println(header);
					String line;
					long lineCount = 0L;
					boolean processFile = true;
					try {
						// Read the lines until we have the desired number of lines
						line = null;
						while (((line = br.readLine()) != null) && (lineCount < numberOfRecords)) {
							output.println(line);
							lineCount++;
						}
						logReport("First part contains " + lineCount + " lines.");
						// A null line means the input ended within the limit, so no temporary
						// remainder file is created.
						if (line != null) {
							// There is more data to process.  Create the remainder file
							remainder = newOutput(directoryName, tempRemainderFile, encoding);
							if (remainder != null) {
								// Write the header to the second file and the current line
								remainder.println(header);
								remainder.println(line);
								// Starts at 1 because the carried-over line was just written.
								lineCount = 1;
								while ((line = br.readLine()) != null) {
									remainder.println(line);
									lineCount++;
								}
								logReport("Second part contains " + lineCount + " lines");
								
							} else {
								logError(msgs, "Failed to create second part!");
							}
						} else {
							logReport("No second part.");
						}
					} catch (Exception e) {
						logError(msgs, "Unexpected error: " + e.getMessage());
						newFileName = null;
					} finally {
						// Both writers are closed even after an error, before the rename below
						// touches the temporary file.
						closeOutput(remainder);
						closeOutput(output);
					}
				}
			} else {
				logError(msgs, " Failed to open " + newFileName);	
				newFileName = null;
			}
			// The input is closed before the files are renamed.
			closeInput(br);
			
			File file = new File(directoryName, tempRemainderFile);
			File renameFile = new File(directoryName, remainderFile);
			
			// When no remainder was written, an existing remainder is still deleted; the rename
			// then finds no temporary file and only logs a report, leaving the return value
			// unchanged.
			if (!renameFile.exists() || renameFile.delete()) {
				if(file.renameTo(renameFile)) {
					logReport( "Temp file renamed to " + remainderFile);
				} else {
					logReport( "Failed to rename file to: " + remainderFile);
				}
				
			} else {
				logReport( "Failed to delete the old file: " + remainderFile);
				// Failing to delete the old remainder makes the whole call return null, even
				// though the first part was written.
				newFileName = null;
			}
		}
		return newFileName;
	}
}
