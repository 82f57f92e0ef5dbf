/*
 * Copies the Original DAM asset of each export row to the portal DAM drop folder, naming each copy
 * by the row's FileName. It writes a new timestamped CSV in the same directory holding every
 * column except FilePath. A row is written to the output only when its asset was copied; rows with
 * no FilePath, an out-of-bounds path or a failed copy are counted as errors. The output header
 * comes from the first extracted file that has a header line. Record and error counts and the
 * collected messages are passed to updateExportStatus at the end. The method returns the output
 * name, or null when arguments are missing or a file cannot be read.
 */
package com.mitevan.services.exports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.BaseCustomProcessFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

public class MoveDamAssets extends BaseCustomProcessFile {

	public static final String DELIMITER 				= "delimiter";
	public static final String COMMA 						= "COMMA";
	public static final String PORTAL_DAM_DROP 			= "portalDamDrop";
	public static final String FILE_ENCODING 			= "fileEncoding";

	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	
	/**
	 * Both roots are read once at class load and fall back to "unknown" when not configured; only
	 * damRoot is used below, and the drop folder comes from the portalDamDrop argument.
	 */
	protected static final String damRoot 					= servicesProperties.getConfig("DAMRoot", "unknown");
	protected static final String portalDamRoot 			= servicesProperties.getConfig("portal.DAMRoot", "unknown");

	/**
	 * Default constructor.
	 */
	public MoveDamAssets() {
		super();
	}

	public String getDescription() {
		return "Copies the DAM assets for the records in the export file to the Portal PIM.  The export file must include the FilePath attribute which is removed from the final file after processing.";
	}

	public void defineArguments() {
		addArgument(DELIMITER, "Delimiter for export file (default is COMMA for ',')");
		addArgument(PORTAL_DAM_DROP, "Fully-qualied path for the Portal DAM Drop (e.g., //portalServer/$C/DAM_Drop)");
		addArgument(FILE_ENCODING, "Encoding for file such as: UTF-8, UTF-16 (default), etc.");
	}




	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey,
			StringBuffer msgs) {

		logDebug("directoryName=" + directoryName + " fileName=" + fileName + " args=" + args);
		
		String newFileName = fileName;
		String originalFileName = fileName;
		
		// Builds the output name from the input name: "export.txt" gives "export_<timestamp>.csv",
		// and "export" gives "export.csv_<timestamp>.csv".
		int index = originalFileName.lastIndexOf('.');
		if (index < 0) {
			originalFileName += ".csv";
			newFileName = originalFileName + "_" + fileTimestampFormat.format(new Date()) + ".csv";
		} else {
			originalFileName = originalFileName.substring(0, index) + ".csv";
			newFileName = originalFileName.substring(0, index) + "_" + fileTimestampFormat.format(new Date()) + ".csv";
		}
		String uncompressDirectory = directoryName;


		EmailUtil emailUtil = EmailUtil.getInstance();
		logReport("Generate update file to update attribute values in items.");
		logReport("directory = " + directoryName);
		logReport("file = " + fileName);
		logReport("primary key = " + primaryKey);
		logReport("arguments = " + args);

		BufferedReader br = null;
		PrintWriter output = null;
		String line = null;

		// validate delimiter
		String delimiter = (String) args.get(DELIMITER);
		// Unlike IncludeDamFiles, a blank delimiter also falls back to ','.
		if (delimiter == null || delimiter.trim().length() == 0 || delimiter.equals(COMMA)) {
			delimiter =  ",";
		}

		logReport("delimiter = " + delimiter);

		String portalDamDrop = (String) args.get(PORTAL_DAM_DROP);
		
		String fileEncoding = (String) args.get(FILE_ENCODING);
		if (fileEncoding == null) {
			// Input files are read as UTF-16 unless another encoding is given.
			fileEncoding = "UTF-16";
		}

		logDebug("delimiter=" + delimiter + " portalDamDrop=" + portalDamDrop + " fileEncoding=" + fileEncoding);
		boolean validArgs = true;
		long recordCount = 0;
		long errorCount = 0;
		boolean failedToCopyFile = false;
		
		if (portalDamDrop == null || portalDamDrop.trim().length() == 0) {
			logError("Argument portalDamDrop not defined.  ");
			validArgs = false;
		}

		// copy the asset of each record to the portal DAM drop and write the records without FilePath to the output file
		if (validArgs) {
			output = newOutput(directoryName, newFileName);
			ArrayList fileNames = extractFiles(directoryName, fileName, msgs);
			
			ArrayList outputHeaderList = new ArrayList();
			String[] outputHeader = null;
			
			if (fileNames.size() > 0) {
			
				for (int f = 0; f < fileNames.size(); f++) {
					fileName = (String) fileNames.get(f);
					logDebug("Opening source file: " + fileName);
	   	
					// Extracted names are passed with a null directory, so they are used as given.
					br = newInput(null, fileName, fileEncoding);
					if (br != null) {
						String headerLine = null;
						try {
							headerLine = br.readLine();
						} catch (IOException e) {
							logError("Failed to read header line from " + fileName + ": " + e.getMessage());
						}
						logReport("Header line: " + headerLine);
						String[] header = parseHeader(headerLine, delimiter);
						if (header != null) {
							logReport("File contains " + header.length + " columns");
							
							// The header is written once, from the first file that has one; later
							// files are still parsed with their own header, but their rows are
							// written in this first header's column order.
							if (outputHeaderList.size() == 0) {
								for (int i = 0; i < header.length; i++) {
									// Only a column named exactly "FilePath" is dropped; the match
									// is case-sensitive.
									if (!header[i].equals("FilePath")) {
										outputHeaderList.add(header[i]);
									}
								}
								outputHeader = new String[outputHeaderList.size()];
								for (int i = 0; i < outputHeaderList.size(); i++) {
									outputHeader[i] = (String)outputHeaderList.get(i);
									if (i > 0) {
										output.print(",");
									}
									output.print(outputHeader[i]);
								}
								output.println();
							}
	
							try {
								while ((line = br.readLine()) != null) {
									// Counts every data line, including the ones that end up as
									// errors.
									recordCount++;
									HashMap values = parseLine(line, header, delimiter);
									logDebug("Processing line: " + line + " values: " + values);
	
									String assetFileName = (String) values.get("FileName");
									if (assetFileName == null) {
										assetFileName = "";
									}
									
									String assetFilePath = (String) values.get("FilePath");
									if (assetFilePath != null && assetFilePath.trim().length() > 0) {
									
										// Source is damRoot/Original/<FilePath> and target is the
										// drop folder plus FileName. For example, FilePath
										// "0042/shoe.tif" with FileName "shoe.tif" copies
										// damRoot/Original/0042/shoe.tif to <drop>/shoe.tif.
										String originalFileSource = damRoot + "/" + "Original" + "/" + assetFilePath;
										String originalFileTarget = portalDamDrop + "/" + assetFileName;
										
										logDebug("Copying " + originalFileSource + " to " + originalFileTarget);
										logReport("Copying " + originalFileSource + " to " + originalFileTarget);
										
										// Both paths must stay inside their roots after
										// canonicalization; otherwise the row is counted as an
										// error and not written.
										if (!isInsideDirectory(damRoot + "/" + "Original", originalFileSource)
												|| !isInsideDirectory(portalDamDrop, originalFileTarget)) {
											logReport("\tInvalid DAM Asset path " + originalFileSource + " or target " + originalFileTarget);
											failedToCopyFile = true;
											errorCount++;
										} else if (emailUtil.copyFile(originalFileSource, originalFileTarget, false)) {
											// Writing after a successful copy keeps the output
											// limited to assets present in the drop folder.
											outputParsedLine(output, values, outputHeader, delimiter);
										} else {
											logReport("\tFailed to copy the Original DAM Asset from " + originalFileSource + " to " + originalFileTarget);
											failedToCopyFile = true;
											errorCount++;
										}
										
	
									} else {
										logReport("FilePath not defined for FileName " + assetFileName);
										failedToCopyFile = true;
										errorCount++;
									}
								}
							} catch (Exception e) {
								logError(msgs, "Error when reading line from file: " + e.getMessage());
								// A read failure nulls the result, but the remaining extracted
								// files are still processed.
								newFileName = null;
							}
	
						} else {
							logError(msgs, "Header line not found in " + fileName);
							newFileName = null;
						}
						
	
					}
	
					closeInput(br);
				}
			
				// The output is closed only when at least one file was extracted.
				closeOutput(output);

			}

		} else {
			logError("Unable to read file " + fileName);
			newFileName = null;
		}

		// One summary message is added to msgs, however many copies failed.
		if (failedToCopyFile) {
			msgs.append("Failed to copy at least one asset file;  ");
		} 

		updateExportStatus("" + recordCount, "" + errorCount, null, msgs.toString()); 
		return newFileName;

	}

	/**
	 * Uses the same containment test as IncludeDamFiles: paths are canonicalized, compared with a
	 * trailing separator, and an IOException counts as outside.
	 */
	private static boolean isInsideDirectory(String baseDirectory, String path) {
		try {
			String base = new File(baseDirectory).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}


}
