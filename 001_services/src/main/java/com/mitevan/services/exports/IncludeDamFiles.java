/*
 * Reads one or more export data files and copies the DAM assets that their rows reference from
 * under damRoot into a working directory named by the current time. Each asset keeps its relative
 * path there, and the working directory is then zipped next to the input. Assets come from two
 * sources. Columns whose header starts with variantFilePathColumn hold full variant-relative
 * paths. filePathColumn holds a base path, which is joined with variants from per-row variant
 * columns and from the global variant1 to variant10 arguments. The export data files are copied
 * into the same directory so they ship inside the zip. newFileName also serves as the failure
 * flag: once it is null, the remaining files are skipped and null is returned instead of a zip
 * name. Every source and target path is checked with isInsideDirectory before copying.
 */
package com.mitevan.services.exports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

public class IncludeDamFiles extends BaseCustomProcessFile {

	/**
	 * Keys looked up in the args map passed to processFile; COMMA_DELIMITER is the value that
	 * selects a ',' delimiter.
	 */
	public static final String DELIMITER 				= "delimiter";
	public static final String COMMA_DELIMITER 			= "COMMA";
	public static final String VARIANT_FILE_PATH_COLUMN 	= "variantFilePathColumn";
	public static final String VARIANT_COLUMN 			= "variantColumn";
	public static final String FILE_PATH_COLUMN 			= "filePathColumn";
	public static final String FILE_ENCODING 			= "fileEncoding";
	public static final String VARIANT 						= "variant";
	public static final String TARGET_FILE_NAME 			= "targetFileName";

	/**
	 * Count of numbered variant arguments: defineArguments registers variant1 to variant10 and
	 * processFile reads the same ten keys.
	 */
	public static final int MAX_VARIANTS = 10;

	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	
	/**
	 * Resolved once when the class loads; if DAMRoot is not configured, "unknown" is used and then
	 * acts as a relative directory name.
	 */
	protected static final String damRoot = servicesProperties.getConfig("DAMRoot", "unknown");

	public IncludeDamFiles() {
		super();
	}

	public String getDescription() {
		return "Retrieves the DAM Files referenced by the export file.  Which variants are included is dependent upon the configuration.  Each row of the file can specify one or more variants, a single file and one or more variants for it to be copied or a single file and a list of variants to be copied for each row.  The specific behavior is dependent on the property settings below.";
	}

	public void defineArguments() {
		addArgument(DELIMITER, "Delimiter for export file (default is " + COMMA_DELIMITER +" for: ','");
		addArgument(TARGET_FILE_NAME, "Name of the data file in the zipped package.  If the export contains multiple files, "
				+ " each file after the first will be numbered.  For example, if the target file name is 'mydata', the first file will "
				+ " be named 'mydata.csv', the next named 'mydata_2.csv', and the next 'mydata_3.csv', and so on.");
		addArgument(VARIANT_FILE_PATH_COLUMN, "Name of column(s) containing variant file path to asset variants to be included. The expected format for the "
				+ "values in the variant file path column is:  <variant>/<numberedFolder>/<actualFileName> Where <variant> is the desired variant (e.g., Thumbnail, Original, Web, etc.), "
				+ "<numberedFolder> is the sub folder under the variant folder containing the desired file, and "
				+ "<actualFileName> is the actual name of the file including the appropriate extension (for all variants, this should be '.jpg').  Each variant file path column must start with this name.  For example, if the variant "
				+ "columns were defined as 'Variant File Path 1', 'Variant File Path 2', 'Variant File Path 3', then the setting "
				+ "should be 'Variant File Path'.");
		addArgument(FILE_PATH_COLUMN, "Name of the column containing the file path as defined in DAMMaster.  The values must be in the format of <numberedFolder>/<fileName> "
				+ "where <numberedFolder> is the numbered subfolder containing the file and its variants and <fileName> is the name of the original file name.  If this property is set, the variantColumn and/or variant properties must also be set.");
		addArgument(VARIANT_COLUMN, "Name of the column(s) containing the variant(s) to be retrieved for the file identified by "
				+ "the file specified in the column identified by the filePathColumn property.  Each variant column must start "
				+ "with this name.  For example, if the variants are specified in columns:  'Variant', 'Variant 2', 'Variant 3' "
				+ "then the value must be 'Variant'.  The variant column name should not match the beginning of any other column, otherwise "
				+ "it will be mistaken as a variant column.");
		for (int i = 0; i < MAX_VARIANTS ; i++) {
			addArgument(VARIANT + (i + 1), "Name of variant to be copied for each file identified by the value in the column identified by filePathColumn property.");
		}
		addArgument(FILE_ENCODING, "Encoding for file such as: UTF-8 (default), UTF-16, etc.");
	}

	/**
	 * Returns the name of the zip built in directoryName, or null if arguments are invalid or any
	 * step marks the run as failed.
	 */
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey,
			StringBuffer msgs) {
		String newFileName = fileName;
		String originalFileName = fileName;
		// The zip name replaces the text after the last dot, so "export.csv" becomes "export.zip"
		// and "export" becomes "export.zip".
		int index = newFileName.lastIndexOf('.');
		if (index < 0) {
			newFileName += ".zip";
		} else {
			newFileName = newFileName.substring(0, index) + ".zip";
		}
		String uncompressDirectory = directoryName;


		EmailUtil emailUtil = EmailUtil.getInstance();
		logReport("Include DAM Files in export.");
		logReport("directory = " + directoryName);
		logReport("file = " + fileName);
		logReport("primary key = " + primaryKey);
		logReport("arguments = " + args);

		BufferedReader br = null;
		String line = null;

		// validate delimiter
		String delimiter = (String) args.get(DELIMITER);
		// Only a missing value or the word COMMA maps to ','; any other value is used as the
		// delimiter as given.
		if (delimiter == null || delimiter.equals(COMMA_DELIMITER)) {
			delimiter = ",";
		}

		logReport("delimiter = " + delimiter);

		String targetFilePrefix = (String) args.get(TARGET_FILE_NAME);
		String fileEncoding = (String) args.get(FILE_ENCODING);
		if (fileEncoding == null) {
			fileEncoding = "UTF-8";
		}

		String variantFilePathColumn = (String) args.get(VARIANT_FILE_PATH_COLUMN);
		// Blank column settings are treated as unset, so the validity checks below see them as
		// null.
		if (variantFilePathColumn != null && variantFilePathColumn.trim().length() == 0) {
			variantFilePathColumn = null;
		}
		String variantColumn = (String) args.get(VARIANT_COLUMN);
		if (variantColumn != null && variantColumn.trim().length() == 0) {
			variantColumn = null;
		}
		String filePathColumn = (String) args.get(FILE_PATH_COLUMN);
		if (filePathColumn != null && filePathColumn.trim().length() == 0) {
			filePathColumn = null;
		}
		HashSet variants = new HashSet();
		// Non-blank values of variant1 to variant10 are kept untrimmed, and the set drops
		// duplicates so each global variant is copied once per row.
		for (int i = 0; i < MAX_VARIANTS; i++) {
			String variant = (String)args.get(VARIANT + (i + 1));
			if (variant != null && variant.trim().length() > 0) {
				variants.add(variant);
			}
		}

		logReport("Variant File Path Column: " + variantFilePathColumn);
		logReport("Variant Column: " + variantColumn);
		logReport("File Path Column: " + filePathColumn);
		logReport("Global Variants: " + variants);
		
		boolean validArgs = true;
		// filePathColumn alone gives no variant to fetch, so it is switched off; if
		// variantFilePathColumn is also absent, the next check rejects the run as well.
		if (filePathColumn != null && variantColumn == null && variants.size() == 0) {
			logError("Argument variantColumn or variant must be defined with filePathColumn");
			filePathColumn = null;
			validArgs = false;
		}
			
		if (variantFilePathColumn == null && filePathColumn == null) {
			logError("Valid variantFilePathColumn or filePathColumn must be defined.");
			validArgs = false;
		}
		
		if (validArgs) {
			ArrayList fileNames = extractFiles(directoryName, fileName, msgs);
			logReport("Found " + fileNames.size() + " + files to be processed.");

	
			// The millisecond suffix keeps this run's files apart from other runs in the same
			// directory; if mkdir fails (for example the directory already exists), the run is
			// marked failed and no file is processed.
			String workingDirectoryName = directoryName + "/" + System.currentTimeMillis();
			File workingDirectory = new File(workingDirectoryName);
			if (workingDirectory.mkdir()) {
				logReport("Working directory: " + workingDirectoryName);
			} else {
				logReport("Failed to create working directory: " + workingDirectoryName);
				newFileName = null;
			}
	
			int fileCount = 1;
			// Stops at the first failure, because every failure path sets newFileName to null.
			for (Iterator files = fileNames.iterator(); files.hasNext() && newFileName != null; ) {
				String actualFileName = (String) files.next();
				logReport("Processing file: " + actualFileName);
				// Keeps only the part after the last '/', so "/data/in/items.csv" gives
				// "items.csv"; a name ending in '/' or without '/' is kept whole.
				index = actualFileName.lastIndexOf("/");
				if (index >= 0 && index + 1 < actualFileName.length()) {
					originalFileName = actualFileName.substring(index + 1);
				} else {
					originalFileName = actualFileName;
				}
				logReport("Original file: " + originalFileName);
				String targetFileName = originalFileName;
				// With a prefix "mydata", the files become mydata.csv, mydata_2.csv, mydata_3.csv;
				// fileCount advances only when a prefix is set.
				if (targetFilePrefix != null) {
					targetFileName = targetFilePrefix;
					if (fileCount > 1) {
						targetFileName = targetFileName + "_" + fileCount;
					}
					targetFileName = targetFileName + ".csv";
					fileCount++;
				}
				logReport("Target file: " + targetFileName);
				if (!emailUtil.copyFile(actualFileName, workingDirectoryName + "/" + targetFileName, false)) {
					logReport("Failed to copy file: " + originalFileName + " from " + directoryName + " to " + workingDirectoryName + "/" + targetFileName);
					newFileName = null;
				}
	
				if (newFileName != null) {
					// Reads the copy in the working directory, not the original, using the
					// configured encoding.
					br = newInput(workingDirectoryName, targetFileName, fileEncoding);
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
							HashSet variantFileNameColumns = new HashSet();
							HashSet variantColumns = new HashSet();
							// Columns are classified by header prefix; because of the else-if, a
							// header that matches both prefixes counts only as a variant file path
							// column.
							for (int c = 0; c < header.length; c++) {
								if (variantFilePathColumn != null && header[c].startsWith(variantFilePathColumn)) {
									variantFileNameColumns.add(header[c]);
								} else if (variantColumn != null && header[c].startsWith(variantColumn)) {
									variantColumns.add(header[c]);
								} 
							}
							try {
								while ((line = br.readLine()) != null) {
									HashMap values = parseLine(line, header, delimiter);
									for (Iterator columns = variantFileNameColumns.iterator(); columns.hasNext(); ) {
										String columnName = (String) columns.next();
										String filePath = (String) values.get(columnName);
										if (filePath != null && filePath.trim().length() > 0) {
											// The row value is joined to damRoot and
											// canonicalized, so a value such as "../x" that leaves
											// damRoot is logged and skipped without failing the
											// run.
											if (!isInsideDirectory(damRoot, damRoot + "/" + filePath)) {
												logReport("File path " + filePath + " is outside of " + damRoot);
											} else if (copyDamFile(damRoot + "/" + filePath, workingDirectoryName, filePath)) {
												logReport("Copied " + filePath);
											}
										}
									
									}
	 								
									if (filePathColumn != null) {
										String filePath = (String) values.get(filePathColumn);
										if (filePath != null && filePath.trim().length() > 0) {
											// Per row, the variants are the global ones plus any
											// non-blank values in this row's variant columns.
											HashSet allVariants = new HashSet();
											allVariants.addAll(variants);
											for (Iterator columns = variantColumns.iterator(); columns.hasNext(); ) {
												String columnName = (String) columns.next();
												String variant = (String) values.get(columnName);
												if (variant != null && variant.trim().length() > 0) {
													allVariants.add(variant);
												}
											}
											String variantFilePath = null;
											// Only Original keeps the stored extension; other
											// variants always use .jpg. For example,
											// "0042/shoe.tif" with Web is read from
											// damRoot/Web/0042/shoe.jpg and stored as
											// Web/0042/shoe.jpg in the working directory.
											int extensionIndex = filePath.lastIndexOf(".");
											if (extensionIndex < 0) {
												variantFilePath = filePath + ".jpg";
											} else {
												variantFilePath = filePath.substring(0, extensionIndex) + ".jpg";
											}
											for (Iterator v = allVariants.iterator(); v.hasNext(); ) {
												String variant = (String) v.next();
												String targetFilePath = filePath;
												// The comparison ignores case, so "original" and
												// "ORIGINAL" also select the unchanged path.
												if (!variant.equalsIgnoreCase("Original")) {
													targetFilePath = variantFilePath;
												}
												if (!isInsideDirectory(damRoot, damRoot + "/" + variant + "/" + targetFilePath)) {
													logReport("File path " + variant + "/" + targetFilePath + " is outside of " + damRoot);
												} else if (copyDamFile(damRoot + "/" + variant + "/" + targetFilePath, workingDirectoryName, variant + "/" + targetFilePath)) {
													logReport("Copied " + variant + "/" + filePath);
												}
											}
										}
									}
								}
							} catch (Exception e) {
								// Any exception while reading or handling rows marks the run
								// failed, which ends the file loop and skips the zip.
								logError("Error when reading line from file: " + e.getMessage());
								newFileName = null;
							}
						} else {
							logError("Header line not found in " + fileName);
							newFileName = null;
						}
					} else {
						logReport("Unable to read export file.");
					}
					
					// Reached whether or not newInput returned a reader.
					closeInput(br);
				}
			}
	
			if (newFileName != null) {
				logReport("Creating ZIP of " + workingDirectoryName + " into " + newFileName + " in " + directoryName);
				// The returned name replaces newFileName and becomes the method's result.
				newFileName = EpimUtils.compressDirectoryTree(directoryName, workingDirectoryName, newFileName);
				logReport("Final output: " + newFileName);
			} else {
				logError("Unable to read file " + fileName);
				newFileName = null;
			}
		} else {
			newFileName = null;
		}
		return newFileName;

	}

	/**
	 * 
	 * Copy specified file to a location under the specified directory using a nested directory
	 * structure reflecting the folder relative path specified in the to parameter (e.g., folder/subfolder/file.txt 
	 * results in folder and subfolder under the directory to specified)
	 * 
	 * @param from
	 * @param to
	 * @return true if copy succeeded, false otherwise
	 */
	protected boolean copyDamFile(String from, String workingDirectory, String to) {
		// Starts true so that a successful copy leaves it unchanged.
		boolean fileCopied = true;
		
		// Rejects a relative target such as "../../x" that would resolve outside the working
		// directory.
		if (!isInsideDirectory(workingDirectory, workingDirectory + "/" + to)) {
			logReport("Target path " + to + " is outside of " + workingDirectory);
			return false;
		}
		
		// Backslashes are normalized first, so "Web\0042\shoe.jpg" and "Web/0042/shoe.jpg" both
		// create Web and Web/0042 before the copy.
		String[] fileParts = to.replace('\\', '/').split("/");
		
		if (fileParts != null && fileParts.length > 1) {
			File directory = null;
			
			// The last part is the file name, so only the parts before it become directories, each
			// created inside the previous one.
			for (int p = 0; p < fileParts.length - 1; p++) {
				if (p == 0) {
					directory = new File(workingDirectory, fileParts[p]);
				} else {
					directory = new File(directory, fileParts[p]);
				}
				if (!directory.isDirectory()) {
					// A failed mkdir is only logged; the copy is still attempted and reports its
					// own failure.
					if (!directory.mkdir()) {
						logReport("Failed to create directory " + directory.getAbsolutePath());
					}
				}
			}
			if (!EmailUtil.copyFile(from, workingDirectory + "/" + to, false)) {
				logReport("Failed to copy " + from + " to " + workingDirectory + "/" + to);
				fileCopied = false;
			}
		}
		
		return fileCopied;
	}	

	/**
	 * Canonical paths resolve ".." and links before comparing. The added separator stops "/dam2/x"
	 * from counting as inside "/dam". An IOException is treated as outside.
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
