package com.mitevan.services.imports;

import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Pre-process the import file to add a header line.  This is useful when you
 * have a file to load that doesn't have a header line to identify its columns.
 *
 *
 * <B>DAM Import Template</B><BR>
 * No changes.
 *
 * <B>Pre-Process Arguments</B>
 * <BR><I>targetDirectoryName</I> Target directory name can be set if daisy-chaining pre-processing modules (default is working directory)
 * <BR><I>targetFileName</I> Target file name can be set if daisy-chaining pre-processing modules (default is originalFileName_PP.originalExtension)
 * <BR><I>headerLine</I> Pipe-delimited header line to be inserted at the beginning of the
 * 		file.  NOTE:  This value must be pipe-delimited regardless of what the delimiter is for the file.
 * <BR><I>delimiter</I> Delimiter for export file ('comma' and default is ',')
 * <BR><I>fileEncoding</I> Encoding for file (default is 'UTF-8')
 *
 */
public class PreProcessAddHeader extends BaseCustomProcessFile {
	// Constants
	private static final String DEFAULT_DELIMITER = ",";
	private static final String COMMA = "comma";
	private static final String FILE_ENCODING = "fileEncoding";
	private static final String DEFAULT_ENCODING = "UTF-8";
	private static final String DELIMITER = "delimiter";
	private static final String HEADER_LINE = "headerLine";
	private static final String TARGET_FILE_NAME = "targetFileName";
	private static final String TARGET_DIRECTORY_NAME = "targetDirectoryName";

	/**
	  * Describe what this module does
	  * @return description of behavior
	  */
	public String getDescription() {
		return "Adds a header line to the CSV import file before loading. ";
	}

	/**
	  * Define what allowable arguments are allowed to this pre-process module
	  */
	public void defineArguments() {
		addArgument(TARGET_DIRECTORY_NAME, "Target directory name can be set if daisy-chaining pre-processing modules (default is working directory)");
		addArgument(TARGET_FILE_NAME, "Target file name can be set if daisy-chaining pre-processing modules (default is originalFileName_PP.originalExtension)");
		addArgument(HEADER_LINE, "Pipe-delimited header line to be inserted at the beginning of the file.  NOTE:  This value must be pipe-delimited regardless of what the delimiter is for the file (the pipe characters will be converted to the designated delimiter before being inserted)");
		addArgument(DELIMITER, "Delimiter for export file ('" + COMMA + "' and default is '" + DEFAULT_DELIMITER + "')");
		addArgument(FILE_ENCODING, "Encoding for file (default is '" + DEFAULT_ENCODING + "')");
	}

	/**
	  * Process the function on the file and return a filename
	  */
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs)
	{
		// ----------------------------------------------------------------------
		//   Initialize module
		//
		String newFileName = null;
		boolean validArgs = true;

		// Get and validate passed arguments
		String targetDirectoryName = (String) args.get(TARGET_DIRECTORY_NAME);
		// Without a target directory, the output goes next to the input file.
		if (targetDirectoryName == null || targetDirectoryName.trim().length() == 0) {
			targetDirectoryName = directoryName; // default
		}

		// Not defaulted here, because the default name is built from the input name only once the
		// input has opened.
		String targetFileName = (String) args.get(TARGET_FILE_NAME);

		String headerLine = (String) args.get(HEADER_LINE);
		// A blank header is fatal: no file is opened and null is returned.
		if (headerLine == null || headerLine.trim().length() == 0) {
			logError(msgs, "Argument " + HEADER_LINE + " not defined.");
			validArgs = false;
		}

		String delimiter = (String) args.get(DELIMITER);
		// Only the word "comma" (any case) is mapped; any other value, such as ";" or "\t", is
		// used exactly as given.
		if (delimiter == null || delimiter.trim().length() == 0 || delimiter.equalsIgnoreCase(COMMA)) {
			delimiter = DEFAULT_DELIMITER;
		}

		String fileEncoding = (String) args.get(FILE_ENCODING);
		if(fileEncoding == null || fileEncoding.trim().length() == 0){
			fileEncoding = DEFAULT_ENCODING;
		}

		// ----------------------------------------------------------------------
		//   Report on our arguments in use
		//
		logReport("PreProcessing - PreProcessAddHeader");
		logReport("Header Line - " + headerLine);
		logReport("Delimiter - " + delimiter);
		logReport("File Encoding - " + fileEncoding);
		logReport("Target Directory - " + targetDirectoryName);

		// ----------------------------------------------------------------------
		//   Do our actual work
		//
		if(validArgs){			// Initialize our incoming and outgoing files
			// The input is opened only when the arguments are valid; if it cannot be opened, null
			// is returned.
			BufferedReader br = newInput(directoryName, fileName, fileEncoding);
			if (br != null) {
				// Define the new file name and open the output file
				if (targetFileName == null || targetFileName.trim().length() == 0) {
					// "data.csv" becomes "data_PP.csv". "data" and ".hidden" have no usable
					// extension (index is -1 or 0), so they become "data_PP.csv" and
					// ".hidden_PP.csv".
					int extensionIndex = fileName.lastIndexOf(".");
					if (extensionIndex > 0) {
						newFileName = fileName.substring(0, extensionIndex) + "_PP" +  fileName.substring(extensionIndex);
					}
					else {
						newFileName = fileName + "_PP.csv";
					}
				} else {
					newFileName = targetFileName;
				}
				logReport("Target File Name - " + newFileName);

				PrintWriter output = newOutput(targetDirectoryName, newFileName, fileEncoding);
				if (output != null) {
					// The delimiter is used as a regex replacement string, so "$" or "\" in it is
					// not copied literally. For example, "Id|Name|Size" with ";" becomes
					// "Id;Name;Size".
					headerLine = headerLine.replaceAll("\\|", delimiter);
					logReport("Actual Header Line - " + headerLine);
					// The header must be written before any input line so it ends up as the first
					// line; every input line is then copied unchanged.
					output.println(headerLine);

					// Open file and run our processing
					String line = null;
					try {
						while ((line = br.readLine()) != null) {
							output.println(line);
						}
					}catch (Exception e){
		                Debug.err.println("Unexpected error: " + e.getMessage());
		                // After a read failure, the partial output is still closed below, but null
		                // tells the caller not to use it.
		                newFileName = null;
		            }

					closeOutput(output);
				} else {
					logError(msgs, "Failed to open " + newFileName + " in directory " + directoryName);
					newFileName = null;
				}
				closeInput(br);
			} else { // Couldn't open the file
				logError(msgs, "Failed to open file " + fileName + " in directory " + directoryName);
				newFileName = null;
			}
		}else{		// Invalid arguments
			newFileName = null;
		}

		// Null on any failure; otherwise the name of the new file, which lives in
		// targetDirectoryName.
		return newFileName;
	}

}
