/*
 * Takes an uploaded zip file, unpacks it through EmailUtil.uncompressFile and moves one extracted
 * file into the import directory, returning its name as the file for the rest of the import. The
 * chosen file is the first entry in the listing of the unpacked directory whose lowercased name
 * ends with the extension argument, or simply the first entry when that argument is blank. An
 * unreadable file, a name not ending in .zip, a null listing of the unpacked directory and finding
 * no match are reported to msgs and give a null return.
 */
package com.mitevan.services.imports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.BaseCustomProcessFile;

import java.io.File;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Custom preprocessing file implementation. It uncompresses a zip file and
 * uses the first file found (or the first one with the matching extension).
 * <p>
 * Parameters that need to be passed to the service:
 * <ul>
 * <li>extension</li>
 * </ul>
 */
@SuppressWarnings("rawtypes")
public class UncompressZipFile extends BaseCustomProcessFile {

	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Read once when the class loads from the debug.enabled setting, default "false"; it only
	 * gates the logDebug calls.
	 */
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
	private int recordsProcessed = 0;
	private int recordsUpdated = 0;
	private int recordsCreated = 0;
	private int recordsDeleted = 0;
	private int recordsWithErrors = 0;
	private String jobStatus = null;
	private String importErrors = null;
	private static String EXTENSION = "extension";

	@Override
	public String getDescription() {
		return "Uncompresses a zip file and uses the first file found (or the first one found with the matching extension).";
	}

	@Override
	public void defineArguments() {
		addArgument(EXTENSION, "File extension (with period, e.g., '.xlsx') to extract from the zip file.  If blank then the first file found with any extension will be extracted");
	}

	@Override
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) {

		EmailUtil emailUtil = EmailUtil.getInstance();
		String returnFileName = null;

		logReport("Uncompress File.");
		logReport("directory = " + directoryName);
		logReport("file = " + fileName);
		logReport("arguments = " + args);
		String line = null;

		String matchExtension = (String) args.get(EXTENSION);
		// A null extension is treated as blank, so any entry matches.
		if (matchExtension == null)
			matchExtension = "";


		File checkFile = new File(directoryName + "/" + fileName);
		// Readability is checked first, so no unpacking is tried on a file that cannot be opened.
		if (!checkFile.canRead()) {
			logReport("Unable to read file: " + directoryName + "/" + fileName);
			logError(msgs, "Unable to read file: " + checkFile);
			return null;
		}

		boolean validFileType = false;
		
		// The extension starts at the last dot, e.g. "data.ZIP" gives ".ZIP", which still matches
		// case-insensitively; a name without a dot gives "" and is rejected.
		int extensionIndex = fileName.lastIndexOf('.');
		String extension = extensionIndex >= 0 ? fileName.substring(extensionIndex) : "";
		logReport("File extension = " + extension);
		if (extension.equalsIgnoreCase(".zip")) {
			if (debugEnabled){
				logDebug("Zip file uploaded.  Attempting to unzip to: " + directoryName + "/" + fileName.substring(0, fileName.length() - 4));
			}
			// The returned path is the directory holding the extracted entries, and list() reports
			// that directory's names, which can include subdirectories.
			String unzippedDirectoryName = emailUtil.uncompressFile(fileName, directoryName);
			File unzipDir = new File(unzippedDirectoryName);
			String[] unzipFileNames = unzipDir.list();
			if (unzipFileNames != null) {
				logReport("Zip file contains: " + unzipFileNames.length + " files.");
				for (int i = 0; i < unzipFileNames.length; i++) {
					logReport("Checking file " + unzipFileNames[i]);
					// Only the entry name is lowercased, so the extension argument should be given
					// in lowercase, e.g. ".xlsx" matches "Report.XLSX".
					if (unzipFileNames[i].toLowerCase().endsWith(matchExtension) || (matchExtension.trim().length() == 0)) {
						returnFileName = unzipFileNames[i];
						logReport("Extracing file " + returnFileName);
						File unzippedFile = new File(unzippedDirectoryName, returnFileName);
						File targetFile = new File(directoryName, returnFileName);
						// A failed move is reported to msgs, but returnFileName stays set, so the
						// caller still receives the name.
						if (!unzippedFile.renameTo(targetFile)){
							logReport("Failed to move unzipped file: " + returnFileName + " from " + unzippedDirectoryName + " to " + directoryName);
							logError(msgs, "Failed to move unzipped file: " + returnFileName + " from " + unzippedDirectoryName + " to " + directoryName);
						}
						// Only the first match is moved; other entries stay in the unpacked
						// directory.
						break;
					} else {
						logReport("\tNo match.");
					}
				}
				if (returnFileName == null) {
					logError(msgs, "No matching files found in zip file.");
				}
			} else {
				logReport("Zip file is empty.");
				logError(msgs, "Zip file is empty.");
			}
		}else {
			logReport("File is not a zip file.");		
			logError(msgs, "File is not a zip file.");
		}
	
		if (debugEnabled)
			logDebug("Preprocessing returning FileName= " + returnFileName);
		// null unless a matching entry was found in a readable zip file.
		return returnFileName;
	}

}
