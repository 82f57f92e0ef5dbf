/*
 * Splits a delimited import file, optionally a zip of several files, into per-part output files
 * whose columns come from numbered configuration properties. It first reads each record's Portal
 * Status from the target repository over a pooled database query. It then routes each data line:
 * every record goes to the part files, and each record also goes either to the full-update files
 * or to the partial-update files. The partial files drop IsPortalEditable columns that are not key
 * columns. The first part file's name is returned to the calling import, and null signals any
 * failure.
 */
package com.mitevan.services.imports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBCursorResultSet;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Stateless per call apart from the static configuration, helper and connection pool shared by
 * every instance.
 */
public class UpdatePortalRecordsWithDynamicAttributes extends BaseCustomProcessFile {

	/**
	 * Keys looked up in the args map handed to processFile; defineArguments registers them.
	 */
	public static final String DELIMITER 		= "delimiter";
	public static final String IMPORT_PART_PROPERTY = "importPartProperty";
	public static final String REPOSITORY_NAME 	= "repositoryName";
	public static final String PART_FILE_NAME	= "partFileName";
	public static final String PARTIAL_FILE_NAME = "partialFileName";
	public static final String FULL_FILE_NAME 	= "fullFileName";

	public static final String IMPORT_FILE_ENCODING = "importFileEncoding";
	public static final String EXPORT_FILE_ENCODING = "exportFileEncoding";

	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();

	protected static final SimpleDateFormat fileTimestampFormat =
		new SimpleDateFormat(servicesProperties.getConfig("epim.fileTimestampFormat", "yyyy-MM-dd_HH-mm-ss"));

	protected static EpimHelper epimHelper = EpimHelper.getInstance();

	private static boolean debugEnabled = "true".equalsIgnoreCase(servicesProperties.getConfig("debug.enabled", "false"));


	/**
	 * Connection settings fall back to "notFound" when the configuration lacks them; the pool
	 * below is built from them once, at class load.
	 */
	protected static String dbDriver =
		servicesProperties.getConfig("epim.db.driver", "notFound");

	protected static String dbUrl =
		servicesProperties.getConfig("epim.db.url", "notFound");

	protected static String dbUserName =
		servicesProperties.getConfig("epim.db.userName", "notFound");

	protected static String dbUserPassword =
		servicesProperties.getConfig("epim.db.userPassword", "notFound");

	// single pool of database connections
	private static DBQueryPool dbQueryPool =
		new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

	public UpdatePortalRecordsWithDynamicAttributes() {
		super();
	}

	public String getDescription() {
		return "Splits the syndication file into two separate files for each designated part.  "
			+ "The parts are determined by the attribute lists in the Mitevan.properties configuration file."
			+ "  For each part, the main file is for Staging records not currently Portal Status = Modified."
			+ "  The second file is for the Staging records with Portal Status = Modified."
			+ "  This second file excludes all IsPortalEditable attributes."
			+ "  The original file parts are loaded into the Production repository as-is."
			+ "  The first part is processed by the import calling this processing block."
			+ "  Subsequent parts must be imported by dependent imports."
			+ "  The partial and full files are loaded into the staging repository by dependent imports.";
	}

	/**
	 * The literal names used for importPartProperty and partFileName are the same strings as the
	 * matching constants, so lookups in processFile find them.
	 */
	public void defineArguments() {
		addArgument("importPartProperty", "name of the property in Mitevan.properties that defines the contents of each import part file "
						+ "(e.g., 'import.part' for: 'import.part1', 'import.part2', etc.)");
		addArgument(REPOSITORY_NAME, "Name of target repository (e.g., PIM_Item_Staging)");
		addArgument("partFileName", "name of file for secondary parts (for loading into Production).  "
						+ "The suffix '_Partx.csv' will be added to each part.");
		addArgument(PARTIAL_FILE_NAME, "Name of the file to be created containing only partial update records.");
		addArgument(FULL_FILE_NAME, "Name of file to be created containing only full update records.");
		addArgument(DELIMITER, "delimiter for export file (default is ',')");
		addArgument(IMPORT_FILE_ENCODING, "encoding for import file such as: UTF-8 (default), UTF-16, etc.");
		addArgument(EXPORT_FILE_ENCODING, "encoding for generated files such as: UTF-8 (default), UTF-16, etc.");
	}

	/**
	 * Returns the name of the first part file, or null when arguments are invalid, the input
	 * cannot be read, or the portal-status query fails; msgs collects error text, and the borrowed
	 * DBQuery is returned to the pool on every path that reaches the end.
	 */
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords,
							  TreeMap primaryKey, StringBuffer msgs) {

		logDebug("directoryName=" + directoryName + " fileName=" + fileName
			+ " args=" + args + " primaryKey=" + primaryKey);

		// get database connection
		DBQuery dbQuery = dbQueryPool.getQuery();

		// Starts as the input name, is replaced by the Part1 name once outputs are created, and is
		// set to null on any error.
		String newFileName = fileName;
		String originalFileName = fileName;
		int index = fileName.lastIndexOf('.');
		if (index < 0) {
			originalFileName = fileName + ".csv";
		} else {
			originalFileName = fileName.substring(0, index) + ".csv";
		}

		String uncompressDirectory = directoryName;

		EmailUtil emailUtil = EmailUtil.getInstance();

		logReport("Split file into parts and generate update files to update attribute values in Staging items.");
		logReport("directory = " + directoryName);
		logReport("file = " + fileName);
		logReport("primary key = " + primaryKey);
		logReport("arguments = " + args);

		String line = null;

		// A null or blank delimiter falls back to a comma; encodings below fall back to UTF-8 the
		// same way.
		String delimiter = (String) args.get(DELIMITER);
		if (delimiter == null || delimiter.trim().length() == 0) {
			delimiter = ",";
		}

		logReport("delimiter = " + delimiter);

		// get other args
		String partFileName = (String) args.get(PART_FILE_NAME);
		String partialFileName = (String) args.get(PARTIAL_FILE_NAME);
		String fullFileName = (String) args.get(FULL_FILE_NAME);
		String repositoryName = (String) args.get(REPOSITORY_NAME);

		String importFileEncoding = (String) args.get(IMPORT_FILE_ENCODING);
		if (importFileEncoding == null || importFileEncoding.trim().length() == 0) {
			importFileEncoding = "UTF-8";
		}
		String exportFileEncoding = (String) args.get(EXPORT_FILE_ENCODING);
		if (exportFileEncoding == null || exportFileEncoding.trim().length() == 0) {
			exportFileEncoding = "UTF-8";
		}

		String baseFileName = null;
		// A blank fullFileName is taken from the input name without its extension, e.g.
		// "items.zip" gives "items", so full outputs become "items_Part1.csv", and so on.
		if (fullFileName == null || fullFileName.trim().length() == 0) {
			index = fileName.lastIndexOf('.');
			if (index < 0) {
				fullFileName = fileName;
			} else {
				fullFileName = fileName.substring(0, index);
			}
		}

		index = fileName.lastIndexOf('.');
		if (index < 0) {
			baseFileName = fileName;
		} else {
			baseFileName = fileName.substring(0, index);
		}

		String importPartProperty = (String) args.get(IMPORT_PART_PROPERTY);
		// Every missing required argument is logged into msgs rather than stopping at the first,
		// so the caller sees all problems at once.
		boolean validArgs = true;
		if (importPartProperty == null || importPartProperty.trim().length() == 0) {
			logError(msgs, "Argument " + IMPORT_PART_PROPERTY + " not defined.");
			validArgs = false;
		}
		if (partialFileName == null || partialFileName.trim().length() == 0) {
			logError(msgs, "Argument " + PARTIAL_FILE_NAME + " not defined.");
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

		/*
		 * Get the part properties
		 *
		 * import.part1=...
		 * import.part2=...
		 * ...
		**/
		ArrayList partsList = new ArrayList();
		// Reads importPartProperty + 1, + 2, ... until the first missing or blank value; with
		// "import.part1" and "import.part2" set but no "import.part3", numParts ends at 2, and a
		// gap (part1, part3) stops at 1.
		int numParts = 0;
		boolean getParts = true;
		while (getParts) {
			String propertyName = importPartProperty + (numParts + 1);

			logDebug("Retrieve configuration property: '" + propertyName + "'");

			String part = servicesProperties.getConfig(propertyName);

			logDebug("Part: " + part);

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
			for (int i = 0 ; i < numParts ; i++) {
				parts[i] = (String) partsList.get(i);
			}
		} else {
			// Having no parts at all counts as invalid arguments, which skips all processing.
			logError(msgs, "No part properties starting with: " + importPartProperty + " found.");
			validArgs = false;
		}

		PrintWriter[] partOutput = null;		// print the primary key + parts columns
		PrintWriter[] partOutputFullTarget = null;	// for loading full content to staging
		PrintWriter[] partOutputPartialTarget = null;	// for loading partial content to staging

		logDebug(IMPORT_PART_PROPERTY + "=" + importPartProperty
			+ " " + PARTIAL_FILE_NAME + "=" + partialFileName
			+ " " + FULL_FILE_NAME + "=" + fullFileName
			+ " " + REPOSITORY_NAME + "=" + repositoryName
			+ " " + IMPORT_FILE_ENCODING + "=" + importFileEncoding
			+ " " + EXPORT_FILE_ENCODING + "=" + exportFileEncoding
			+ " validArgs=" + validArgs);


		// From here on, numParts is at least one and every required argument is non-blank.
		if (validArgs) {
			// The keys of this map are the target repository's primary-key attribute names; its
			// iteration order fixes the order of key parts both in the SQL and in each record's
			// lookup key.
			HashMap targetPrimaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);
			logReport("Target Primary Key: " + targetPrimaryKey);
			logDebug("Target Primary Key: " + targetPrimaryKey);

			// Attributes flagged IsPortalEditable, plus Portal Status added below, make up the set
			// withheld from partial-update files.
			String[] portalAttributes = epimHelper.getAttributesWithProperty(repositoryName, "IsPortalEditable", "true");

			// create a map of the portalAttributes
			HashMap portalAttributeMap = new HashMap();
			if (portalAttributes != null) {
				for (int i = 0 ; i < portalAttributes.length ; i++) {
					portalAttributeMap.put(portalAttributes[i], "Y");
				}
			}
			portalAttributeMap.put("Portal Status", "Y");

			logDebug("portalAttributeMap=" + portalAttributeMap);

			epimHelper.allAttributesForRepository(repositoryName);


			// Three writers per part: the part file for production, the full file for staging, and
			// the partial file for staging.
			partOutput = new PrintWriter[numParts];
			partOutputFullTarget = new PrintWriter[numParts];
			partOutputPartialTarget = new PrintWriter[numParts];
			String partHeader[][] = new String[numParts][];
			String partialPartHeader[][] = new String[numParts][];

			for (int p = 0 ; p < numParts ; p++) {
				// Names follow partFileName + "_Part" + n + ".csv", e.g. "Prod" gives
				// "Prod_Part1.csv" and "Prod_Part2.csv".
				partOutput[p] = newOutput(directoryName, partFileName + "_Part" + (p + 1) + ".csv", exportFileEncoding);

				// the first part file is returned so it can be handled directly in the calling import
				if (p == 0) {
					newFileName = partFileName + "_Part" + (p + 1) + ".csv";
				}

				partOutputFullTarget[p] = newOutput(directoryName, fullFileName + "_Part" + (p + 1) + ".csv", exportFileEncoding);
				partOutputPartialTarget[p] = newOutput(directoryName, partialFileName + "_Part" + (p + 1) + ".csv", exportFileEncoding);
				// Each part's definition line is parsed as a header with the same delimiter as the
				// data.
				partHeader[p] = parseHeader((String) partsList.get(p), delimiter);
			}


			long lineCount = 0;

			// create set of valid columns
			HashMap validColumns = new HashMap();
			// Union of all part columns; it is used only to report input columns that no part will
			// carry.
			for (int p = 0 ; p < numParts ; p++) {
				for (int i = 0 ; i < partHeader[p].length ; i++) {
					logDebug("Part " + p + " column " + i + " header " + partHeader[p][i]);
					validColumns.put(partHeader[p][i], "Y");
				}
			}

			ArrayList fileNames = new ArrayList();
			// A zip is extracted into a new directory named after the file plus a timestamp, and
			// every extracted file is processed in turn.
			if (fileName.endsWith(".zip")) {
				logReport("Source file is compressed - uncompressing...");
				logDebug("Source file is compressed - uncompressing...");

				index = fileName.lastIndexOf('.');
				String newName = fileName;
				if (index > 0) {
					newName = fileName.substring(0, index);
				}

				// For "items.zip" this is directoryName + "/items" followed by the formatted
				// current time.
				String targetDirectoryName = directoryName + "/" + newName + fileTimestampFormat.format(new Date());

				uncompressDirectory = emailUtil.uncompressFileWithEncoding(fileName, directoryName, targetDirectoryName, importFileEncoding);

				if (uncompressDirectory != null) {
					File uncompressFile = new File(uncompressDirectory);
					File[] files = uncompressFile.listFiles();
					if (files != null && files.length > 0) {
						for (int f = 0 ; f < files.length ; f++) {
							fileNames.add(files[f].getName());
						}
					} else {
						// On either failure the list stays empty, so no lines are read, but the
						// part outputs are still created and get their headers below.
						logError(msgs, "Unable to find file in compressed file.");
						uncompressDirectory = directoryName;
						newFileName = null;
					}
				} else {
					logError(msgs, "Failed to uncompress the file: " + fileName + ".");
					uncompressDirectory = directoryName;
					newFileName = null;
				}

			} else {
				fileNames.add(fileName);
			}

			// get portal status from target repository
			HashMap portalStatusMap = new HashMap();
			StringBuffer sql = new StringBuffer();
			// The query's first column is Portal Status, and its second is the key attributes cast
			// to text and joined with '|'.
			sql.append("SELECT " + dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, "Portal Status")) + ",");

			Iterator key = targetPrimaryKey.keySet().iterator();

			boolean notFirstAttribute = false;
			while (key.hasNext()) {
				String attributeName = (String) key.next();

				if (notFirstAttribute) {
					// PostgreSQL joins strings with ||, and other database types here with +, so
					// the key expression matches the '|' join used per record below.
					sql.append(dbQuery.getDatabaseType().equals("PostgreSQL") ? "||'|'||" : "+'|'+");
				}
				sql.append(" cast("+dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, attributeName))+" as VARCHAR) ");
				notFirstAttribute = true;
			}

			sql.append(" FROM " + dbQuery.identifiers(repositoryName));
			dbQuery.setSql(sql.toString());

			logDebug("Get portal status SQL=" + dbQuery.getSql());

			try {
				DBCursorResultSet results = dbQuery.executeCursorQuery();
				if (results != null) {

					while (results.next()) {
						String portalStatus = results.getString(0);
						// A null Portal Status is stored as "Approved", the same default used when
						// a record has no row at all.
						if (portalStatus == null) {
							portalStatus = "Approved";
						}
						String recordKey = results.getString(1);
						portalStatusMap.put(recordKey, portalStatus);
					}
				}

			} catch (Exception e) {
				Debug.err.println("Failed to retrive portal status from: " + repositoryName + ": " + e.getMessage());
				e.printStackTrace();
				logError(msgs, "Failed to retrieve portal status from: " + repositoryName + ": " + e.getMessage() + ".");
				// Clearing the file list stops all line processing after a query failure while the
				// outputs are still closed normally.
				fileNames.clear();
				newFileName = null;
			}

			// Headers are written before any data: part and full files copy the part definition
			// line verbatim, while partial files get a filtered header.
			for (int p = 0 ; p < numParts ; p++) {
				// output the corresponding part of the file definition
				partOutput[p].println((String) partsList.get(p));

				/*
				 * determine list of columns in partOutputPartialTarget.
				 * these are columns where the attribute is not an IsPortalEditable
				 * or the column is part of the primary key
				 *
				*/
				logReport("Part " + (p + 1) + " will have " + partHeader[p].length + " columns.");
				ArrayList partialHeaderList = new ArrayList();

				boolean notFirstColumn = false;
				for (int i = 0 ; i < partHeader[p].length ; i++) {
					// A column stays in the partial file when it is a key column, even if it is
					// portal-editable, or when it is not portal-editable; key columns are thus
					// always kept so the record can be matched.
					if (targetPrimaryKey.containsKey(partHeader[p][i])
						|| !portalAttributeMap.containsKey(partHeader[p][i])) {
						partialHeaderList.add(partHeader[p][i]);

						if (notFirstColumn) {
							partOutputPartialTarget[p].print(delimiter);
						}
						String value = partHeader[p][i];
						if (value == null) {
							value = "";
						}

						// A header containing the delimiter or a quote is wrapped in quotes with
						// inner quotes doubled, e.g. a"b becomes "a""b".
						if (value.indexOf(delimiter) >= 0 || value.indexOf('"') >= 0) {
							value = '"' + value.replaceAll("\\\"", "\"\"") + '"';
						}

						partOutputPartialTarget[p].print(value);

						notFirstColumn = true;
					}
				}

				partOutputPartialTarget[p].println();
				// The filtered column list is kept so that partial data lines are written in
				// exactly the partial header's columns and order.
				partialPartHeader[p] = new String[partialHeaderList.size()];
				for (int i = 0 ; i < partialPartHeader[p].length ; i++) {
					partialPartHeader[p][i] = (String) partialHeaderList.get(i);
				}

				partOutputFullTarget[p].println((String) partsList.get(p));
			}

			long linesProcessed = 0;
			long startTime = System.currentTimeMillis();

			// for each file...
			for (int f = 0 ; f < fileNames.size() ; f++) {
				// Names here are relative to uncompressDirectory, which is the extraction
				// directory for zips and the original directory otherwise.
				fileName = (String) fileNames.get(f);

				// open input file
				BufferedReader br = newInput(uncompressDirectory, fileName, importFileEncoding);
				if (br != null) {
					String headerLine = null;
					try {
						// read the header line
						headerLine = br.readLine();
					} catch (IOException e1) {
						logError(msgs, "Failed to read header line from " + fileName + ": " + e1.getMessage() + ".");
					}
					logReport("Header line: " + headerLine);


					// A header that could not be read is passed on as null; the null check below
					// then treats the file as lacking a header.
					String[] header = parseHeader(headerLine, delimiter);
					if (header != null) {
						logReport("File + " + fileName + " contains " + header.length + " columns");

						for (int i = 0 ; i < header.length ; i++) {
							// Unknown columns are only reported; their values never reach any
							// output because output goes by the part headers.
							if (!validColumns.containsKey(header[i])) {
								logReport("Column (" + (i + 1) + ") = \"" + header[i] + "\" is not valid - check spelling and case.");
							}
						}

						// read the data lines
						try {
							while ((line = br.readLine()) != null) {
								linesProcessed++;


								// Every 300000 ms, that is five minutes, the running line count is
								// pushed as import status and the timer restarts.
								long elapsedTime = System.currentTimeMillis() - startTime;
								if (elapsedTime > (1000 * 60 * 5)) { // update import status every 5 minutes
									updateImportStatus(("" + linesProcessed), "0", "0", "0", "0", "Processing", msgs.toString());
									startTime = System.currentTimeMillis();
								}

								// Values are keyed by this file's own header, so column order may
								// differ from the part definitions.
								HashMap values = parseLine(line, header, delimiter);

								// build the record key from the primary key values

								key = targetPrimaryKey.keySet().iterator();

								notFirstAttribute = false;
								StringBuffer keyBuf = new StringBuffer();
								// Builds the same '|'-joined key as the SQL by walking the same
								// map in the same order; for key values 100 and X it gives
								// "100|X".
								while (key.hasNext()) {
									String attributeName = (String) key.next();

									String value = (String) values.get(attributeName);
									// Overwrites the map values with this record's key values;
									// only existing keys are replaced, so the key set and
									// iteration order stay the same.
									targetPrimaryKey.put(attributeName, value);

									if (notFirstAttribute) {
										keyBuf.append("|");
									}
									keyBuf.append(value);
									notFirstAttribute = true;
								}

								// A missing Status counts as "Active", and a record absent from
								// the repository counts as "Approved".
								String status = (String) values.get("Status");
								if (status == null) {
									status = "Active";
								}

								String portalStatus = (String) portalStatusMap.get(keyBuf.toString());

								if (portalStatus == null) {
									portalStatus = "Approved";
								}

								// if portalStatus = modified or "Submitted - Request Pending" and status is not inactive then exclude IsPortalEditable attributes
								boolean updateFull = true;
								// Only a Modified or "Submitted - Request Pending" record whose
								// Status is not "Inactive" takes the partial route; for example,
								// Modified with no Status column goes partial, while Modified with
								// Status "Inactive" goes full.
								if ((portalStatus.equals("Modified") || portalStatus.equals("Submitted - Request Pending")) && !status.equals("Inactive")) {
									updateFull = false;
								}



								// output complete line to primary file parts
								for (int p = 0 ; p < numParts ; p++) {
									// Every line reaches every part file regardless of portal
									// status.
									outputParsedLine(partOutput[p], values, partHeader[p], delimiter);
								}


								// records that can be fully updated
								if (updateFull) {
									// Each line lands in exactly one of the full or partial sets,
									// in every part.
									for (int p = 0 ; p < numParts ; p++) {
										outputParsedLine(partOutputFullTarget[p], values, partHeader[p], delimiter);
									}

								// for Portal Status = Modified records, output partial update file
								} else {
									// Uses the filtered header, so only the columns kept in the
									// partial file's header are written.
									for (int p = 0 ; p < numParts ; p++) {
										outputParsedLine(partOutputPartialTarget[p], values, partialPartHeader[p], delimiter);
									}
								}
							}
						} catch (Exception e) {
							// A read or parse error ends the current file's remaining lines and
							// nulls the result, but later files are still processed.
							logError("Error when reading line from file: " + e.getMessage());
							e.printStackTrace();
							newFileName = null;
						}
					} else {
						logError(msgs, "Header line not found in " + fileName + ".");
						newFileName = null;
					}
					closeInput(br);
				} else {
					logError(msgs, "Unable to read file " + fileName + ".");
					newFileName = null;
				}
			}

			// Every writer is closed, including after errors, so the partially written outputs are
			// flushed.
			for (int p = 0 ; p < numParts ; p++) {
				closeOutput(partOutput[p]);
				closeOutput(partOutputFullTarget[p]);
				closeOutput(partOutputPartialTarget[p]);
			}

		} else {
			// Invalid arguments produce no output files and a null result.
			newFileName = null;
		}

		// free database connection back to pool
		dbQueryPool.freeQuery(dbQuery);

		// The pooled query was freed just above, so a caller that receives null still leaves no
		// connection checked out.
		return newFileName;
	}
}
