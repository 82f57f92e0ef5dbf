package com.mitevan.services.imports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/*
 * This import preprocessor class is used to pre-process files that contain dynamic key/value attribute pairs
 * (optionally key/value/UOM triplets).  Rows may be in vertical form, where each row contains a different
 * attribute of the same record.
 * 
 * The file is broken into a set of parts.  Each part contains lines with a subset of the target attributes;
 * the primary key is included in each part.
 * 
 * Before processing each line, the preprocessor compares the value of the input primary key attributes with the
 * previous processed primary key.  When the values change, the accumulated record is written to the part files;
 * the primary key is used to link the parts together.
 * 
 * The attributes of each part are taken from the import templates named importTemplateBase + N, where N is 1-x.
 * The first part is written to <directoryName>/<partFileName>1.csv, the other parts to
 * <partDirectoryName>/<partFileName>N.csv.
 * 
 * The key, value and uom columns each have a number suffix (e.g., name1, name2, name3, ...).
 * 
 * The file delimiter (default is ",") and source file encoding (default is UTF-8) can be overridden.
 * 
 * The arguments are:
 * 
 * 		importTemplateBase = <base-name of the import templates (e.g., SKU_Part_) 
 * 			The part number will be added as the suffix of the import template.  For example, if the base name
 * 			is SKU_Part_, then templates will be 
 *				SKU_Part_1
 *				SKU_Part_2
 *				SKU_Part_3
 * 
 * 		partDirectoryName = <name of directory for parts 2-x>
 * 		partFileName = <base name of the part files; the part number and ".csv" are added to it>
 * 
 * 		keyName = <base-name of the key attributes> - the actual name of the column will have a number suffix (e.g.,
 * 			keyName1, keyName2, etc)
 * 		valueName = <base-name of the value attribute - will have a number suffix (e.g., valueName1, valueName2, etc)
 * 		uomName = <base-name of the optional UOM attribute - will have a number suffix (e.g., uomName1, uomName2, etc)
 * 
 * 		uomSuffix = <string that uom attributes must end with>  This value is appended to the value of the 
 * 			key name attribute to identify the UOM attribute.  For example, if the uomSuffix = _UOM and the
 * 			key name value = "A" then the UOM attribute for "A" would be "A_UOM".  If uomSuffix = U - then 
 * 			the UOM attribute would be "AU".
 * 
 * 		delimiter = <field delimiter> - default is comma
 * 
 * 		repositoryName=<target repository name> - used to determine the default primary key
 * 		repositoryView=<target repository view>
 * 
 * 		alternativeKeyN=<alternative primary key attributes> - used instead of the repository's primary key if defined
 * 
 * 		sourceFileEncoding = <expected encoding of file> - defaults to UTF-8
 * 		targetFileEncoding = <encoding to be used when generating files, defaults to UTF-8)
 * 
 * 		rejectAnyError = <true|false> - reject the processing of the import if any errors occur
 * 
 * 		loadedFileName = <optional file listing the primary keys of the records written>
 */
@SuppressWarnings("unchecked")
public class SplitKeyValueUomTriplexFile extends BaseCustomProcessFile {
	public static final String DELIMITER = "delimiter";
	public static final String IMPORT_TEMPLATE_BASE = "importTemplateBase";
	public static final String PART_DIRECTORY_NAME = "partDirectoryName";
	public static final String PART_FILE_NAME = "partFileName";
	public static final String KEY_NAME = "keyName";
	public static final String VALUE_NAME = "valueName";
	public static final String UOM_NAME = "uomName";
	public static final String UOM_SUFFIX = "uomSuffix";
	public static final String REPOSITORY_NAME = "repositoryName";
	public static final String REPOSITORY_VIEW = "repositoryView";
	public static final String SOURCE_FILE_ENCODING = "sourceFileEncoding";
	public static final String TARGET_FILE_ENCODING = "targetFileEncoding";
	public static final String REJECT_ANY_ERROR = "rejectAnyError";
	public static final String CREATE = "create";
	public static final String LOADED_FILE_NAME = "loadedFileName";
	public static final String ALTERNATIVE_PRIMARY_KEY = "alternativeKey";

	/**
	 * This limits the alternative key arguments to alternativeKey0 through alternativeKey4.
	 */
	public static final int MAX_KEYS = 5;
	
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance ();
	protected static EpimHelper epimHelper = EpimHelper.getInstance();
	
    private static boolean debugEnabled = servicesProperties.getConfig ("debug.enabled", "false").equalsIgnoreCase ("true");

	public String getDescription() {
		return "Preprocess import file containing dynamic attributes in key/value pairs or optionally in key/value/UOM triplets. "
				+ "Files may contain explicit attribute names or pairs/triplets of columns that are numbered consecutively for each "
				+ "pair/triplet.  When a file is processed, the contents of each record are split into pre-defined parts as "
				+ "defined in the designated import templates and each file is loaded separately.  The first part is loaded by this "
				+ "import and subsequent parts are loaded by dependent imports that do not require pre-processing.  If consecutive "
				+ "files contain the same primary key, the values from those lines are combined into a single update (split amongst the "
				+ "defined parts).  This allows for vertical files where each row contains the primary key and a single key/value pair or "
				+ "key/value/UOM triplet and multiple rows are for the same repository record.  Except for the last part, any empty rows "
				+ "for a part are filtered out since they won't make any changes to the target record, reducing overall import processing "
				+ "time.  All records are included in the last part as it should be the only one that is validated but this requires the "
				+ "parts to be daisy-chained together to ensure it is truly the final part that is loaded.  Each part import template "
				+ "can have up to 1022 attributes, including the primary key.";
	}

	public void defineArguments() {
		addArgument(IMPORT_TEMPLATE_BASE, "Base name of the import templates that will load each import part.  The part number will be added "
				+ "to this name.  For example, if the base name is 'SKU_Part_', then the import templates must be named 'SKU_Part_1', "
				+ "'SKU_Part_2', etc.  The templates must be named consecutively.  Once a template is not found, no additional templates will "
				+ "be checked.");
		addArgument(PART_DIRECTORY_NAME, "Name of directory where parts (after the first) are to be placed");
		addArgument(PART_FILE_NAME, "Name of file for secondary parts (for loading into Production).  The suffix 'x.csv' will be added to "
				+ "each part.");
		addArgument(KEY_NAME, "Name of the attribute key column.  Each key column must have a number as a suffix, starting with 1.  For example, "
				+ "if the key name is 'AttributeName' then the columns in the file must be 'AttributeName1', 'AttributeName2', etc.  The numbers "
				+ "must be consecutive - once a column number is not found, no other columns will be processed.");
		addArgument(VALUE_NAME, "Name of the attribute value column.  Each value column must have a number as a suffix, starting with 1.  Each "
				+ "name column must be paird with a key column.  For example, if there's a column 'AttributeName5' there must also be a value column"
				+ " (e.g., 'AttributeValue5'.");
		addArgument(UOM_NAME, "Name of the optional attribute uom column. Each uom column must have a number as a suffix, starting with 1.  The "
				+ "UOM columns are optional so each name/value column pair may not have one.  Buf for each UOM column defined, there must be a "
				+ "corresponding name/value pair.  For example, if there is an 'AttributeUOM4', there must also be an 'AttributeName4' and 'AttributeValue4'.  "
				+ "If the value of a UOM column is blank, then no UOM attribute will be updated in the part files.");
		addArgument(UOM_SUFFIX, "Suffix used to identify uom attributes.  The value of this argument is appended to the value of the attribute name "
				+ "defined in the keyName column.  For example, if the suffix is defined as '_UOM', then the UOM attribute for the attribute "
				+ "'Door_Width' would be 'Door_Width_UOM'.  If the suffix is defined as ' UOM', then the UOM attribute name for the attribute 'Door Width' "
				+ "would be 'Door Width UOM'.  All UOM attributes must be defined with the same suffix.");
		addArgument(DELIMITER, "Delimiter for export file ('comma' = ',' and is the default)");
		addArgument(REPOSITORY_NAME, "Name of target repository");
		addArgument(SOURCE_FILE_ENCODING, "Encoding for source file such as: UTF-8 (default), UTF-16, etc.");
		addArgument(TARGET_FILE_ENCODING, "Encoding for target files such as: UTF-8 (default), UTF-16, etc.");
		addArgument(REJECT_ANY_ERROR, "Reject the file if there are any errors (e.g., invalid attributes) if true");
		for (int k = 0; k < MAX_KEYS; k++) {
			addArgument(ALTERNATIVE_PRIMARY_KEY + k, "Alternative primary key (" + k + ") if defined.  The default is to use the repository's primary key.");
		}
	}

	/**
	 * Returns partFileName + "1.csv" in directoryName, or null. Null means an argument is missing,
	 * no template exists, a source file or header cannot be read, or rejectAnyError is set and an
	 * unknown column or attribute appears. Rejection never stops processing: the part files are
	 * still written.
	 */
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) {
		String newFileName = "DataPart1.csv";
		EpimHelper epimHelper = EpimHelper.getInstance();
		EmailUtil.getInstance();

		logReport( "Split dynamic attribute file into parts.");
		logReport( "directory = " + directoryName);
		logReport( "file = " + fileName);
		logReport( "arguments = " + args);
		String delimiter = (String) args.get(DELIMITER);
		// "comma" maps to ","; any other value is used exactly as given.
		if (delimiter == null || delimiter.trim().length() == 0 || delimiter.equalsIgnoreCase ("comma")) {
			delimiter = ",";
		}
		logReport( "delimiter = " + delimiter);
		
		// Extract arguments - Start
		String partDirectoryName = (String) args.get(PART_DIRECTORY_NAME);
		String partFileName = (String) args.get(PART_FILE_NAME);
		String keyName = (String) args.get(KEY_NAME);
		String valueName = (String) args.get(VALUE_NAME);
		String uomName = (String) args.get(UOM_NAME);
		String uomSuffix = (String) args.get(UOM_SUFFIX);
		if (uomSuffix == null || uomSuffix.trim().length() == 0) {
			// With no suffix given, the UOM for attribute "Width" goes to "WidthUOM".
			uomSuffix = "UOM";
		}
		
		String importTemplateBase = (String) args.get(IMPORT_TEMPLATE_BASE);
		String repositoryName = (String) args.get(REPOSITORY_NAME);
		String repositoryView = (String) args.get(REPOSITORY_VIEW);

		String sourceFileEncoding = (String) args.get(SOURCE_FILE_ENCODING);
		if (sourceFileEncoding == null || sourceFileEncoding.trim().length() == 0) {
			sourceFileEncoding = "UTF-8";
		}
		String targetFileEncoding = (String) args.get(TARGET_FILE_ENCODING);
		if (targetFileEncoding == null || targetFileEncoding.trim().length() == 0) {
			targetFileEncoding = "UTF-8";
		}
		
		String rejectAnyErrorFlag = (String) args.get(REJECT_ANY_ERROR);
		if (rejectAnyErrorFlag == null) {
			rejectAnyErrorFlag = "false";
		}
		boolean rejectAnyError = rejectAnyErrorFlag.equalsIgnoreCase ("true");
		
		String loadedFileName = (String) args.get(LOADED_FILE_NAME);
		
		int numKeys = 0;

		HashMap alternativePrimaryKey = new HashMap <String, String> ();
		// Only the names matter. The "Y" values are replaced by each row's key values once this
		// map becomes targetPrimaryKey.
		for (int k = 0; k < MAX_KEYS; k++) {
			String alternativeKeyName = (String) args.get(ALTERNATIVE_PRIMARY_KEY + k);
			if (alternativeKeyName != null && alternativeKeyName.trim().length() > 0) {
				alternativePrimaryKey.put(alternativeKeyName,  "Y");
			}
		}
		
		// Extract arguments - End
		logDebug ("importTemplateBase=" + importTemplateBase + " repositoryName=" + repositoryName + " repositoryName=" + repositoryName
				+ " repositoryView=" + repositoryView + " sourceFileEncoding=" + sourceFileEncoding + " targetFileEncoding=" + targetFileEncoding
				+ " keyName=" + keyName + " valueName=" + valueName + " uomName=" + uomName + " uomSuffix=" + uomSuffix
				+ " partDirectoryName=" + partDirectoryName + " rejectAnyError=" + rejectAnyError + " alternative key=" + alternativePrimaryKey);

		// Validate properties
		boolean validArgs = true;
		if (importTemplateBase == null || importTemplateBase.trim().length() == 0) {
			logError(msgs, "Argument " + IMPORT_TEMPLATE_BASE + " not defined.");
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

		
		if (keyName == null || keyName.trim().length() == 0) {
			logError(msgs, "Argument " + KEY_NAME + " not defined.");
			validArgs = false;
		}
		
		if (valueName == null || valueName.trim().length() == 0) {
			logError(msgs, "Argument " + VALUE_NAME + " not defined.");
			validArgs = false;
		}

		if (uomName == null || uomName.trim().length() == 0) {
			logError(msgs, "Argument " + UOM_NAME + " not defined.");
			validArgs = false;
		}

		// Extract import template information for file parts - the part number and attribute list
		ArrayList <String[]> partsList = new ArrayList<String[]> ();
		int numParts = 0;
		boolean getParts = true;
		// Templates are probed as base1, base2, and so on. The first missing or empty template
		// ends the search, so a gap in the numbering hides every later template.
		while (getParts) {
			String [] part = getHeaderForImportTemplate (importTemplateBase + (numParts + 1));
			if (part != null && part.length > 0) {
				partsList.add(part);
				numParts++;
			} else {
				getParts = false;
			}
		}
		logDebug("partList=" + partsList);
		
		if (numParts <= 0) {
			logReport( "No part import templates starting with: " + importTemplateBase + " found.");
			validArgs = false;
			newFileName = null;
		}

		if (!validArgs) {
			newFileName = null;
		}
		PrintWriter [] partOutput = null;
		PrintWriter loadedOutput = null;
		if (validArgs) {
			// Determine the target primary key
			HashMap targetPrimaryKey = alternativePrimaryKey;
			if (targetPrimaryKey.size() == 0) {
				targetPrimaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);
				logReport( "Using default primary key: " + targetPrimaryKey);
			} else {
				logReport( "Using alternative primary key: " + targetPrimaryKey);
			}

			logDebug ("targetPrimaryKey=" + targetPrimaryKey + " numParts=" + numParts);
			
			partOutput = new PrintWriter[numParts];
			String[][] partHeader = new String [numParts][];
			for (int p = 0; p < numParts; p++) {
				logDebug("Open output for part: " + (p + 1));
				// Only the first part goes in directoryName, where this import loads it. Later
				// parts go to partDirectoryName for the dependent imports.
				if (p == 0) {
					// The first part is placed in the import directory so it is loaded by this import; the other
					// parts are staged in the part directory.
					newFileName = partFileName + (p + 1) + ".csv";
					partOutput[p] = newOutput(directoryName, newFileName, targetFileEncoding);
					logReport( "Creating Part " + (p + 1) + " file: " + directoryName + "/" + newFileName);
				} else {
					partOutput[p] = newOutput(partDirectoryName, partFileName + (p + 1) + ".csv", targetFileEncoding);
					logReport( "Creating Part " + (p + 1) + " file: " + partDirectoryName + "/" + partFileName + (p + 1) + ".csv");
				}
				partHeader[p] = partsList.get(p);
			}

			// Initialize counters
			long lineCount = 0L;
			long errorCount = 0L;
			long elapsed = System.currentTimeMillis();
			String [] projectionList = new String [targetPrimaryKey.size()];
			String [] loadedColumns = new String [targetPrimaryKey.size()];
			
			int pkindex = 0;
			// The column order of the loaded file follows this map's iteration order. The header
			// and the data rows both use loadedColumns, so they stay aligned.
			Iterator pkeys = targetPrimaryKey.keySet().iterator();
			while (pkeys.hasNext()) {
				String attributeName = (String) pkeys.next();
				loadedColumns [pkindex] = attributeName;
				projectionList[pkindex++] = attributeName;
			}
			
			if (loadedFileName != null && loadedFileName.trim().length() > 0) {
				logReport( "Creating loaded file: " + directoryName + "/" + loadedFileName);
				loadedOutput = newOutput (directoryName, loadedFileName);
				for (int i = 0; i < loadedColumns.length; i++) {
					if (i > 0) {
						loadedOutput.print (delimiter);
					}
					loadedOutput.print (loadedColumns [i]);
				}
				loadedOutput.println();
			}

			// Create a valid columns hash to determine which columns to process and which to ignore - validate the whole file in case the
			// header has some columns that aren't in the part files
			logReport("Validate columns in file."); 
			// This is the union of all part headers. An attribute name is accepted if any part
			// template has it, and each part is written against its own header.
			HashMap validColumns = new HashMap <String, String> ();
			for (int p = 0; p < numParts; p++) {
				for (int i = 0; i < partHeader [p].length; i++) {
					validColumns.put(partHeader[p][i], "Y");
				}
			}

			// Process the file
			ArrayList fileNames = extractFiles(directoryName, fileName, sourceFileEncoding, msgs);
			// Part headers are written once, before any source file is read, so all extracted
			// files feed the same part files.
			if (fileNames.size() > 0) {
				// Write the header for each part
				for (int p = 0; p < numParts; p++) {
					outputHeaderLine(partOutput[p], partHeader[p], delimiter);
					logReport( "Part " + (p + 1) + " will have " + partHeader[p].length + " columns.");
				}
			
				for (int f = 0; f < fileNames.size(); f++) {
					fileName = (String) fileNames.get(f);

					logDebug ("Opening source file: " + fileName);
					BufferedReader br = newInput (null, fileName, sourceFileEncoding);						
					logDebug ("br=" + br);

					// Read the header on the first line
					String header = null;
					try {
						header = br.readLine();
					} catch (Exception e) {
						logError(msgs, "Unexpected error while reading header line: " + e.getMessage() + ".");
						logDebug("Unexpected error while reading header line: " + e.getMessage() + ".");
					}
					if (header == null) {
						logReport("Header line in " + fileName + " not defined.");
						logError(msgs, "Header line in " + fileName + " not defined.");
						newFileName = null;
					}
				
					// Remove trailing delimiters from the header
					int removeColumns = 0;
					while (header != null && header.endsWith (delimiter)) {
						header = header.substring (0, header.length() - 1);
						removeColumns++;
					}

					HashMap nonKeyValueColumns = new HashMap <String, String> ();
					String [] headerColumns = parseHeader (header, delimiter);
					if (headerColumns != null) {
						logReport("File " + fileName + " contains " + headerColumns.length + " columns.");
						logDebug("File " + fileName + " contains " + headerColumns.length + " columns.");
						for (int i = 0; i < headerColumns.length; i++) {
							// Numbered key, value and UOM columns are not in any template and are
							// read per row below, so they skip this check. Any column that merely
							// starts with one of these prefixes is exempt as well.
							if (!validColumns.containsKey(headerColumns[i])) {
								// Ignore columns with key, value and uom prefixes - they are validated below
								if (!headerColumns[i].startsWith(keyName) &&
										!headerColumns[i].startsWith(valueName) &&
										!headerColumns[i].startsWith(uomName)) {
									logReport("Column (" + (i + 1) + ") = \"" + headerColumns[i] + "\" is not valid - check spelling and case.");
									logDebug("Column (" + (i + 1) + ") = \"" + headerColumns[i] + "\" is not valid - check spelling and case.");
									if (rejectAnyError) {	
										newFileName = null;
									}
								}
							} else if (!targetPrimaryKey.containsKey(headerColumns[i])) {
								// Save off non-primary key columns
								nonKeyValueColumns.put(headerColumns[i], "Y");
							}
						}
						
						logReport("Non-key/value columns: ");
						Iterator nonKeyValCols = nonKeyValueColumns.keySet().iterator();
						while (nonKeyValCols.hasNext()) {
							String columnName = (String) nonKeyValCols.next();
							logReport("\t" + columnName);
						}
						logReport("\n");

						logReport("Process file " + fileName + ".");
						logDebug("Process file " + fileName + ".");
						// lastKey and targetValues start empty for each source file. A record is
						// therefore always flushed at the end of its own file and never continues
						// into the next file.
						HashMap lastKey = new HashMap <String, String> ();
						HashMap values = null;
						HashMap targetValues = new HashMap <String, String> ();
						try {
							while ((values = parseMultiLine (br, headerColumns, delimiter)) != null) {
								lineCount++;
								// The import status is refreshed at most once every 30 seconds,
								// however many lines are read.
								if (System.currentTimeMillis() - elapsed > 30000L) {
									updateImportStatus ("Lines Read: " + lineCount, null, null, null, "" + errorCount, null, null);
									elapsed = System.currentTimeMillis();
								}
								
								// Skip empty records
								if (values.size() > 0) {

									// Extract the primary key and determine if the key has changed.  If so, output the current record.
									Iterator keys = targetPrimaryKey.keySet().iterator();
									// This overwrites the values of targetPrimaryKey with the
									// current row's key. A key column missing from the row becomes
									// null here, and that null is compared and written like any
									// other value.
									while (keys.hasNext()) {
										String attributeName = (String) keys.next();
										String value = (String) values.get (attributeName);
										targetPrimaryKey.put (attributeName, value);
									}
									
									// Rows are grouped only while they are adjacent. A key that
									// comes back after a different key starts a new record, and
									// both records are written separately. The size check stops a
									// flush before the first row of a file.
									if (!targetPrimaryKey.equals (lastKey) && targetValues.size() > 0) {
										boolean saveRecord = true;
										if (saveRecord) {
											logDebug("saving records ");
											for (int p = 0; p < numParts; p++) {
												boolean hasData = true;
												if (hasData) {
													outputParsedLine (partOutput[p], targetValues, partHeader [p], delimiter);
												}
											}
											
											if (loadedOutput != null) {
												outputParsedLine (loadedOutput, targetValues, loadedColumns, delimiter);
											}
											logDebug("lines written");
										}
										targetValues = new HashMap <String, String> ();
									}
									
									// Pick up all values from eligible lines in the record - keys/values/UOM as pairs/triplets and non-key fields
									targetValues.putAll (targetPrimaryKey);
									
									// Pick up non-key/value columns
									boolean lineHasError = false;
									nonKeyValCols = nonKeyValueColumns.keySet().iterator();
									// These columns are copied from every row of the record, so
									// the value from the last row of the record wins.
									while (nonKeyValCols.hasNext()) {
										String columnName = (String) nonKeyValCols.next();
										String value = (String) values.get (columnName);
										targetValues.put (columnName, value);
									}

									// Pick up key/value/UOM values
									int index = 1;
									boolean extractValues = true;
									while (extractValues) {
										// If the key name exists then assume that the others exist as well
										if (values.containsKey (keyName + index)) {
											String attributeName = (String) values.get(keyName + index);
											String value = (String) values.get (valueName + index);
											String uom = (String) values.get (uomName + index);
											if (attributeName != null && attributeName.trim().length() > 0) {
												attributeName = attributeName.trim();
												// An attribute name found in no template is skipped.
												// With rejectAnyError the result becomes null, but
												// the row's other values are still written to the
												// parts.
												if (!validColumns.containsKey(attributeName)) {
													logReport("Column (" + keyName + index + "): \"" + attributeName + "\" = " + value
														+ " is not valid - check spelling and case.");
													logDebug("Column (" + keyName + index + "): \"" + attributeName + "\" = " + value
															+ " is not valid - check spelling and case.");
													lineHasError = true;	
													if (rejectAnyError) {	
														newFileName = null;
													}
												} else {
													// If the same attribute appears more than once
													// within a record, the value from the last row wins.
													targetValues.put(attributeName, value);
													if (uom != null && uom.trim().length() > 0) {
														// UOM is written only when non-blank. For example,
														// attribute "Width", suffix "_UOM" and uom "mm" give
														// Width_UOM = mm. A blank UOM adds nothing.
														targetValues.put(attributeName + uomSuffix, uom);
													}
												}
											} else {
												extractValues = false;
											}
										} else {
											extractValues = false;
										}
										index++;
									}
									
									if (lineHasError) {
										// This counts rows with at least one unknown attribute,
										// not the number of unknown attributes.
										errorCount++;
									}
									// The key is remembered after the row is merged, so the next
									// row is compared against it.
									lastKey.putAll (targetPrimaryKey);
								} // values.size > 0
							}
							// Save last targets
							if (targetValues.size() > 0) {
								for (int p = 0; p < numParts; p++) {
									outputParsedLine (partOutput[p], targetValues, partHeader [p], delimiter);
								}
								if (loadedOutput != null) {
									outputParsedLine (loadedOutput, targetValues, loadedColumns, delimiter);
								}
							}
						} catch (Exception e) {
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
					closeInput (br);
				}
			} else {
				logError (msgs, "No files to process");
				newFileName = null;
			}
			logReport( "Processed " + lineCount + " lines from the files. ");
			
		}

		// Outputs are closed whether or not processing succeeded, so partial part files can remain
		// even when the result is null.
		if (partOutput != null) {
			for (int p = 0; p < numParts; p++) {
				closeOutput (partOutput[p]);
			}
		}
		if (loadedOutput != null) {
			closeOutput (loadedOutput);
		}
		return newFileName;
	}

}
