/*
 * Splits one or more delimited source files column-wise into several part files, each holding the
 * columns listed in numbered configuration properties. processFile reads and checks the arguments,
 * loads the part column lists, opens one writer per part and writes each part's header. It then
 * reads every source file named by extractFiles and writes each parsed data row to every part
 * using that part's columns. The first part's file name is returned for the next step, or null
 * after any failure; part writers are closed at the end in every case.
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
import java.util.TreeMap;

/**
 * Splits a dynamic attribute file into parts
 * 
 */
public class SplitDynamicAttributesFile extends BaseCustomProcessFile {
	// Property names
	public static final String IMPORT_PART_PROPERTY = "importPartProperty";
	public static final String PART_DIRECTORY_NAME = "partDirectoryName";
	public static final String PART_FILE_NAME = "partFileName";
	public static final String DELIMITER = "delimiter";
	public static final String REPOSITORY_NAME = "repositoryName";
	public static final String SOURCE_FILE_ENCODING = "sourceFileEncoding";
	public static final String TARGET_FILE_ENCODING = "targetFileEncoding";

	// Delimiter definition
	public static final String COMMA = "COMMA";
	/**
	 * The configured delimiter is swapped for this value when it is missing, blank or the word
	 * COMMA in any case.
	 */
	public static final String DEFAULT_DELIMITER = ",";  // Comma (a literal comma can't be given in the properties file)

	// Primary class building blocks
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	protected static EpimHelper epimHelper = EpimHelper.getInstance();
	/**
	 * Read once when the class loads; only the text "true", in any case, turns debugging on, and
	 * any other value leaves it off.
	 */
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase(
			"true");

	/**
	 * Return a description of the import.
	 */
	public String getDescription() {
		return "Preprocess import file containing dynamic attributes, "
				+ "splitting the file into multiple parts to avoid "
				+ "exceeding database maximums.  The file is split based "
				+ "on the part lists in the Mitevan.properties  "
				+ "configuration file.  Each part must include the "
				+ "primary key plus some attributes with a total column count "
				+ " of less than 1000.";
	}

	/**
	 * Define command line arguments.
	 */
	public void defineArguments() {
		addArgument(IMPORT_PART_PROPERTY, "name of the property in Mitevan.properties "
				+ "that defines the contents of each import part file "
				+ "(e.g., 'import.part' for: 'import.part1', 'import.part2', etc.)");
		addArgument(PART_DIRECTORY_NAME, "name of directory where parts (after "
				+ "the first) are to be placed");
		addArgument(PART_FILE_NAME, "name of file for secondary parts (for "
				+ "loading into Production).  The suffix '_Partx.csv' will "
				+ "be added to each part.");
		addArgument(DELIMITER, "delimiter for export file.  For a comma, enter '" + COMMA
				+ "' (without quotes).  Default is '" + DEFAULT_DELIMITER + "'");
		addArgument(REPOSITORY_NAME, "name of target repository");
		addArgument(SOURCE_FILE_ENCODING, "encoding for source file such as: UTF-8 (default), UTF-16, etc.");
		addArgument(TARGET_FILE_ENCODING, "encoding for target files such as: UTF-8 (default), UTF-16, etc.");
	}

	/**
	 * Splits the given file(s) into part files according to the part lists in the configuration.
	 * Returns the name of the first part file, or null if an error occurred.
	 */
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords,
			TreeMap primaryKey, StringBuffer msgs) {
		// Newly created import file name
		String newFileName = "SKUDataPart1.csv";

		EpimHelper epimHelper = EpimHelper.getInstance();
		String uncompressDirectory = directoryName;
		EmailUtil emailUtil = EmailUtil.getInstance();

		logReport("Split dynamic attribute file into parts.");
		logReport("directory = " + directoryName);
		logReport("file = " + fileName);
		logReport("arguments = " + args);

		// Retrieve arguments
		String delimiter = (String) args.get(DELIMITER);
		// Example: an argument of "comma" or "  " gives ",", while ";" is kept as given.
		if (delimiter == null || delimiter.trim().length() == 0 || delimiter.equalsIgnoreCase(COMMA)) {
			delimiter = DEFAULT_DELIMITER;
		}

		logReport("delimiter = " + delimiter);

		String partDirectoryName = (String) args.get(PART_DIRECTORY_NAME);
		String partFileName = (String) args.get(PART_FILE_NAME);
		String importPartProperty = (String) args.get(IMPORT_PART_PROPERTY);
		String repositoryName = (String) args.get(REPOSITORY_NAME);
		String sourceFileEncoding = (String) args.get(SOURCE_FILE_ENCODING);
		if (sourceFileEncoding == null || sourceFileEncoding.trim().length() == 0) {
			sourceFileEncoding = "UTF-8";
		}
		String targetFileEncoding = (String) args.get(TARGET_FILE_ENCODING);
		if (targetFileEncoding == null || targetFileEncoding.trim().length() == 0) {
			targetFileEncoding = "UTF-8";
		}

		logDebug("importPartProperty=" + importPartProperty + " repositoryName=" + repositoryName
				+ " repositoryName=" + repositoryName + " sourceFileEncoding=" + sourceFileEncoding
				+ " targetFileEncoding=" + targetFileEncoding);

		// Each missing argument is logged to msgs before anything stops, so one run reports every
		// problem at once.
		boolean validArgs = true;

		if (importPartProperty == null || importPartProperty.trim().length() == 0) {
			logError(msgs, "Argument " + IMPORT_PART_PROPERTY + " not defined.");
			validArgs = false;
		}
		if (partDirectoryName == null || partDirectoryName.trim().length() == 0) {
			logError(msgs, "Argument " + PART_DIRECTORY_NAME + " not defined.");
			validArgs = false;
		}
		if (partFileName == null || partFileName.trim().length() == 0) {
			logError(msgs, "Argument " + PART_FILE_NAME + " not defined.");
			validArgs = false;
		}
		if (repositoryName == null || repositoryName.trim().length() == 0) {
			logError(msgs, "Argument " + REPOSITORY_NAME + " not defined.");
			validArgs = false;
		}

		// Retrieve part file lists from Mitevan.properties
		ArrayList partsList = new ArrayList();
		int numParts = 0;
		String part;
		boolean getParts = true;
		while (getParts) {
			// Keys are the prefix plus 1, 2, 3 and so on, and reading stops at the first missing
			// or blank value. Example: with import.part1 and import.part2 set and import.part3
			// absent, numParts ends at 2, and a later import.part4 is never read.
			part = servicesProperties.getConfig(importPartProperty + (numParts + 1));
			if (part != null && part.trim().length() > 0) {
				partsList.add(part);
				numParts++;
			} else {
				getParts = false;
			}
		}

		String parts[] = null;
		if (numParts > 0) {
			parts = new String[numParts];
			for (int i = 0; i < numParts; i++) {
				parts[i] = (String) partsList.get(i);
			}
		} else {
			logReport("No part properties starting with: " + importPartProperty + " found.");
			validArgs = false;
		}

		PrintWriter[] partOutput = null;
		long lineCount = 0L;

		if (validArgs) {
			// Open files and write headers to each part
			partOutput = new PrintWriter[numParts];
			String partHeader[][] = new String[numParts][];
			for (int p = 0; p < numParts; p++) {
				// Only the first part goes into the source directory, and its bare file name (no
				// directory) becomes the return value; every later part goes into
				// partDirectoryName. Example: partFileName "SKU" gives "SKU_Part1.csv" here and
				// "SKU_Part2.csv" in the part directory.
				if (p == 0) {
					partOutput[p] = newOutput(directoryName, partFileName + "_Part" + (p + 1) + ".csv",
							targetFileEncoding);
					logReport("Creating Part " + (p + 1) + " file: " + directoryName + "/" + partFileName
							+ "_Part" + (p + 1) + ".csv");
					newFileName = partFileName + "_Part" + (p + 1) + ".csv";
				} else {
					partOutput[p] = newOutput(partDirectoryName, partFileName + "_Part" + (p + 1) + ".csv",
							targetFileEncoding);
					logReport("Creating Part " + (p + 1) + " file: " + partDirectoryName + "/" + partFileName
							+ "_Part" + (p + 1) + ".csv");
				}
				// Part lists come from the properties file, so they are always split on a comma,
				// whatever delimiter the source files use.
				partHeader[p] = parseHeader((String) partsList.get(p), DEFAULT_DELIMITER);
			}

			// Traverse files containing the attributes and split into parts
			// Perform additional validation of columns
			logReport("Validate columns in file.");

			// The union of all part columns, used only to report header names that no part will
			// take; such columns are logged but do not stop processing.
			HashMap validColumns = new HashMap();
			// Validate each column to ensure no misspelling or case difference
			for (int p = 0; p < numParts; p++) {
				for (int i = 0; i < partHeader[p].length; i++) {
					validColumns.put(partHeader[p][i], "Y");
				}
			}

			// Extract files into list
			ArrayList fileNames = extractFiles(directoryName, fileName, sourceFileEncoding, msgs);

			// Loop through all files and process each
			if (fileNames.size() > 0) {
				// Write headers to each part
				for (int p = 0; p < numParts; p++) {
					// Headers are written only when there are source files, so with none the part
					// files are still created but left without a header.
					outputHeaderLine(partOutput[p], partHeader[p], delimiter);
					logReport("Part " + (p + 1) + " will have " + partHeader[p].length + " columns.");
				}
				BufferedReader br;
				for (int f = 0; f < fileNames.size(); f++) {
					fileName = (String) fileNames.get(f);
					logDebug("Opening source file: " + fileName);
					// The directory is passed as null, so each name in the list is used exactly as
					// extractFiles returned it.
					br = newInput(null, fileName, sourceFileEncoding);
	
					String line;
					String header = null;
					try {
						header = br.readLine();
					} catch (Exception e) {
						logError(msgs, "Unexpected error while reading header line: " + e.getMessage() + ".");
					}
					// A missing header marks the run as failed, but the loop still moves on to the
					// next source file.
					if (header == null) {
						logReport("Header line in " + fileName + " not defined.");
						logError(msgs, "Header line in " + fileName + " not defined.");
						newFileName = null;
					}
		
					// Remove delimiters from end of header row
					int removeColumns = 0;
					// Each pass removes one character, so this trim assumes a one-character
					// delimiter. Example: "SKU,Color,,," becomes "SKU,Color" after three passes.
					while (header != null && header.endsWith(delimiter)) {
						header = header.substring(0, header.length() - 1);
						removeColumns++;
					}
					String[] headerColumns = parseHeader(header, delimiter);

					if (headerColumns != null) {
						logReport("File " + fileName + " contains " + headerColumns.length + " columns.");

						// Validate header values (report invalid values)
						for (int i = 0; i < headerColumns.length; i++) {
							if (!validColumns.containsKey(headerColumns[i])) {
								logReport("Column (" + (i + 1) + ") = \"" + headerColumns[i]
										+ "\" is not valid - check spelling and case.");
							}
						}

						logReport("Process file " + fileName + ".");
						boolean processFile = true;
						line = null;
						try {
							// lineCount keeps growing across all source files, so the final report
							// gives the total for the run.
							while ((line = br.readLine()) != null) {
								lineCount++;
								boolean notCategorized = false;
								HashMap values = parseLine(line, headerColumns, delimiter);
	
								// A line that parses to nothing is skipped for every part alike,
								// which keeps row n of each part file matching the same source
								// row.
								if (values != null && values.size() > 0) {
										for (int p = 0; p < numParts; p++) {
											// Split into multiple files
											outputParsedLine(partOutput[p], values, partHeader[p], delimiter);
										}
								}
							}
						} catch (Exception e) {
							// A read or write error stops only the current file; the remaining
							// files are still processed, but null will be returned.
							logError(msgs, "Unexpected error: " + e.getMessage() + ".");
							logReport("Unexpected error: " + e.getMessage());
							newFileName = null;
							e.printStackTrace();
						}							
					} else {
						logError(msgs, "Header Row not defined in " + fileName + ".");
						logReport("Header Row not defined in " + fileName);
						newFileName = null;
					}
					// Each source reader is closed before the next file is opened, including after
					// an error in the loop above.
					closeInput(br);
				}
			} else {
				logError(msgs, "No files to process");
				newFileName = null;
			}

			logReport("Processed " + lineCount + " lines from the files. ");
		} else {
			newFileName = null;
		}

		// Clean up and return
		for (int p = 0; partOutput != null && p < numParts; p++) {
			closeOutput(partOutput[p]);
		}
		
		// Null means at least one argument, header, file or line failed, even when some part files
		// were written.
		return newFileName;
	}

}
