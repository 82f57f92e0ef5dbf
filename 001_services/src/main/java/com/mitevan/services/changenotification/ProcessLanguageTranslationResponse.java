/*
 * Reads a language translation response file, either CSV or the first sheet of an XLSX workbook,
 * with one row per translated attribute, and turns it into two CSV outputs and a scheduled import.
 * processFile runs in stages: it validates its arguments and reads the header and first data row.
 * It then uses that row's CN_Translation_Name to look up the registry entry, which gives the
 * repository and import template, and queries the repository's primary key attributes. Each source
 * row is then written to a log update file, and contiguous rows sharing a primary key are merged
 * into one pivot row keyed by attribute name. After the files are closed, a copy of a template
 * scheduled import is launched on the pivot file, and the log file name is returned, or null on
 * any failure.
 */
package com.mitevan.services.changenotification;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.ScheduledActivitiesHelper;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Driven through the BaseCustomProcessFile hooks: defineArguments declares the argument keys that
 * later arrive in the args map given to processFile.
 */
public class ProcessLanguageTranslationResponse extends BaseCustomProcessFile {

	private ServicesProperties servicesProperties = ServicesProperties.getInstance();

	/**
	 * Read once per instance; only the registry row count printed to Debug.err depends on it.
	 */
	private boolean debugEnabled = servicesProperties.getConfig("debug.ChangeNotificationEnabled", "false")
			.equals("true");

	/**
	 * Keys looked up in the args map, not values; DELIMITER is the one exception and is used both
	 * to parse response lines and to write every output file.
	 */
	public static final String FILE_ENCODING = "fileEncoding";
	public static final String DELIMITER = ",";
	public static final String REQUEST_FILE_FORMAT = "requestFileFormat";
	public static final String FILE_FORMAT_CSV = "CSV";
	public static final String FILE_FORMAT_XLSX = "XLSX";
	public static final String PIVOT_FILE_DIRECTORY_NAME = "pivotFileDirectoryName";
	public static final String LOG_FILE_IMPORT_TEMPLATE = "logFileImportTemplate";
	public static final String lOG_FILE_NAME = "logFileName";
	public static final String TEMPLATE_SCHEDULED_IMPORT = "templateScheduledImport";

	/**
	 * Pattern comes from the epim.dateFormat setting, defaulting to MM/dd/yyyy, and is used only
	 * for the CN_Request_Date column of the log file.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			this.servicesProperties.getConfig("epim.dateFormat", "MM/dd/yyyy"));

	@Override
	public String getDescription() {
		return "Pivots a language translation response file (combining contiguous rows for the same record into a single row, matching the Import Template defined in the associated Language Translation registry record.  Creates a separate file to update the Language Translation Log.  Launches a Scheduled Export with the appropriate Import Template for the target repository.  Imports the update file into the Language Translation log repository.";
	}

	@Override
	public void defineArguments() {

		addArgument(FILE_ENCODING, "Encoding for files (e.g., UTF-8, WINDOWS-1251, etc.).  Default is UTF-8");
		addArgument(REQUEST_FILE_FORMAT, "File format for request file (CSV or XLSX)");
		addArgument(PIVOT_FILE_DIRECTORY_NAME,
				"Name of the directory to contain the pivoted file (e.g., D:/Mitevan/shared/ImportSubmissions).");
		addArgument(LOG_FILE_IMPORT_TEMPLATE,
				"Name of the Import Template to be used to import the log file into the CN_Translation_Log repository.");
		addArgument(lOG_FILE_NAME,
				"Name of the log file to be generated (e.g., 'TR_UpdateLog_||Export Job||.csv).");
		addArgument(TEMPLATE_SCHEDULED_IMPORT,
				"Name of the scheduled import to be used as a template for the language update import job.");

	}

	/**
	 * A single processFile flag gates every stage after argument checks, so a failure skips all
	 * later stages while the input and output files still reach their close calls; the returned
	 * name is the _PP.csv log file written into directoryName.
	 */
	@Override
	public String processFile(String directoryName, String fileName, HashMap args,
			@SuppressWarnings("rawtypes") HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) {

		DBQuery dbQuery = getQuery();
		String newFileName = null;

		// Captured once, so every log row written in this run carries the same request date.
		Date responseDate = new Date();

		logReport("Process Language Translation Response.");
		logReport("directory = " + directoryName);
		logReport("file = " + fileName);
		logReport("arguments = " + args);

		String line = null;

		boolean validArgs = true;

		// Only the encoding has a default (UTF-8); every other argument is required.
		String fileEncoding = (String) args.get(FILE_ENCODING);
		if (fileEncoding == null || fileEncoding.trim().length() == 0) {
			fileEncoding = "UTF-8";
		}
		logReport("file encoding = " + fileEncoding);

		// Each check only clears validArgs instead of returning, so one run reports every missing
		// or invalid argument in msgs.
		String requestFileFormat = (String) args.get(REQUEST_FILE_FORMAT);
		if (requestFileFormat == null || requestFileFormat.trim().length() == 0) {
			logError(msgs, "Argument " + REQUEST_FILE_FORMAT + " not set");
			validArgs = false;
		} else {
			if ((!requestFileFormat.equalsIgnoreCase(FILE_FORMAT_XLSX))
					&& (!requestFileFormat.equalsIgnoreCase(FILE_FORMAT_CSV))) {
				logError(msgs, "Argument " + REQUEST_FILE_FORMAT + " must be set to " + FILE_FORMAT_XLSX + " or "
						+ FILE_FORMAT_CSV);
				validArgs = false;
			}
		}

		String pivotFileDirectoryName = (String) args.get(PIVOT_FILE_DIRECTORY_NAME);
		if (pivotFileDirectoryName == null || pivotFileDirectoryName.trim().length() == 0) {
			logError(msgs, "Argument " + PIVOT_FILE_DIRECTORY_NAME + " not set");
			validArgs = false;
		}

		String logFileImportTemplate = (String) args.get(LOG_FILE_IMPORT_TEMPLATE);
		if (logFileImportTemplate == null || logFileImportTemplate.trim().length() == 0) {
			logError(msgs, "Argument " + LOG_FILE_IMPORT_TEMPLATE + " not set");
			validArgs = false;
		}

		String logFileName = (String) args.get(lOG_FILE_NAME);
		if (logFileName == null || logFileName.trim().length() == 0) {
			logError(msgs, "Argument " + lOG_FILE_NAME + " not set");
			validArgs = false;
		}

		String templateScheduledImport = (String) args.get(TEMPLATE_SCHEDULED_IMPORT);
		if (templateScheduledImport == null || templateScheduledImport.trim().length() == 0) {
			logError(msgs, "Argument " + TEMPLATE_SCHEDULED_IMPORT + " not set");
			validArgs = false;
		}

		String pivotFileName = null;
		boolean isXlsxSource = false; // Indicates if request file is XLSX.

		SXSSFWorkbook outWb = null;

		BufferedReader br = null;
		String header[] = null;
		@SuppressWarnings("unchecked")
		HashMap values = null;

		String repositoryName = null;
		String importTemplateName = null;
		String translationLanguage = null;
		String[] importTemplateHeader = null;
		boolean processFile = true;
		String[] primaryKeyName = null;
		String[] primaryKeyRestrictedName = null;
		int primaryKeySize = 0;
		String[] requestFileHeader = null;
		PrintWriter logOutput = null;
		String[] transactionLogHeader = null;
		PrintWriter pivotOutput = null;
		int rownum = 0;
		int recordnum = 0;

		// Required input to read XLSX request file using POI
		InputStream is = null;
		XSSFWorkbook wb = null;
		Sheet sh = null;
		int numRows = 0;
		Row row = null;
		int numColumns = 0;
		String[] xlsxHeader = null;
		// End of POI inputs

		if (validArgs) {

			// The format comes from the argument, not the file extension, so a .csv name with XLSX
			// set is still opened as a workbook.
			if (requestFileFormat.equalsIgnoreCase(FILE_FORMAT_XLSX)) {
				isXlsxSource = true;
			}

			if (isXlsxSource) {
				try {
					is = new FileInputStream(directoryName + "/" + fileName);
				} catch (FileNotFoundException fileNotFound) {
					logError("Failed to open " + directoryName + "/" + fileName);
					newFileName = null;
					processFile = false;
				}
				if (is != null) {
					try {
						wb = new XSSFWorkbook(is);
					} catch (IOException readException) {
						logError("Failed to read workbook: " + readException.getMessage());
						newFileName = null;
						processFile = false;
					}
				}
				if (wb != null) {
					// Use the first sheet
					sh = wb.getSheetAt(0);
					if (sh != null) {
						// Read the first row, which contains the column headings
						String headerLine = "";
						// rownum is the index of the next sheet row to read; after the header and
						// first data row it is 2.
						row = sh.getRow(rownum++);
						if (row != null) {
							// getLastCellNum is one past the last cell index, so it serves
							// directly as the column count; header cells are read as text.
							numColumns = row.getLastCellNum();
							xlsxHeader = new String[numColumns];
							// Get the number of rows in the sheet
							numRows = sh.getLastRowNum() + 1; // lastrowNum is 'zero-based'
							logReport("XLSX File has " + (numRows - 1) + " data rows, " + numColumns + " columns.");
							// Read the headers and store in an array
							for (int c = 0; c < numColumns; c++) {
								Cell cell = row.getCell(c);
								xlsxHeader[c] = cell.getStringCellValue();
								if (c > 0) {
									headerLine = headerLine + DELIMITER;
								}
								headerLine = headerLine + xlsxHeader[c];
							}
							logReport("XLSX Header: " + headerLine);
							// Read the first data row
							values = new HashMap();
							row = sh.getRow(rownum++);
							if (row != null) {
								for (int c = 0; c < numColumns; c++) {
									// Missing cells become blank cells, so every header column
									// gets a key in values, with an empty string for absent data.
									Cell cell = row.getCell(c, Row.CREATE_NULL_AS_BLANK);
									// Forcing string type lets numeric cells be read with
									// getStringCellValue, which rejects numeric cells otherwise.
									cell.setCellType(Cell.CELL_TYPE_STRING); // Treat everything as a string
									String value = cell.getStringCellValue();
									values.put(xlsxHeader[c], value);
								}
							} else {
								logReport("First data row empty - file rejected.");
								processFile = false;
							}
						} else {
							logReport("Header row empty - file rejected.");
							processFile = false;
						}
					} else {
						logError(msgs, "Worksheet not found in " + fileName + " - file rejected.");
						processFile = false;
					}
				}
			} else {
				br = newInput(directoryName, fileName, fileEncoding);

				if (br != null) {
					// LAnguage translation response files are comma delimited
					String headerLine = null;

					try {
						headerLine = br.readLine();
						if (headerLine != null) {
							header = parseHeader(headerLine, DELIMITER);
						}
					} catch (IOException e) {
						logError(msgs, "Failed to retrieve header line: " + e.getMessage());
						e.printStackTrace();
						processFile = false;
					}
					if (header != null && header.length > 0) {
						logReport("Response file has " + header.length + " columns.");

						try {
							// For CSV, rownum counts data lines read; the header read above does
							// not advance it.
							line = br.readLine();
							rownum++;
						} catch (IOException e) {
							logError(msgs, "Failed to read the first data line: " + e.getMessage());
							e.printStackTrace();
						}

						values = parseLine(line, header, DELIMITER);

					} else {
						logError(msgs, "Header row empty - file rejected.");
						processFile = false;
					}
				} else {
					// File was not found.
					logError(msgs, "File " + fileName + " not found.");
					processFile = false;
				}
			}
		} else {
			processFile = false; // Invalid arguments
		}

		if (processFile) {
			logReport("First data row: " + values);
			// Language and registry name are taken from the first data row only; later rows are
			// not checked against them.
			translationLanguage = (String) values.get("CN_Translate_Language");
			if (translationLanguage == null || translationLanguage.trim().length() == 0) {
				logError(msgs, "Translation response file missing translation language");
				processFile = false;
			}
			String translationName = (String) values.get("CN_Translation_Name");
			logReport("Translation Name=" + translationName);
			if (translationName == null || translationName.trim().length() <= 0) {
				logError(msgs, "Translation Registry entry not defined in file");
				processFile = false;
			} else {
				// Single quotes in the name are doubled so the value stays inside the SQL string
				// literal, e.g. O'Neil becomes O''Neil.
				dbQuery.setSql("SELECT * from " + dbQuery.identifiers("CN_Translation_Registry") + " WHERE "
						+ dbQuery.identifiers("CN_Translation_Name") + "='" + translationName.replace("'", "''")
						+ "'");
				DBResultSet results = null;
				try {
					results = dbQuery.executeQuery();
					// A missing registry entry does not clear processFile here; repositoryName
					// stays null, so the next stage stops the run with the repository-not-found
					// error.
					if (results == null || !results.next()) {
						logError(msgs, "Translation Registry " + translationName + " not found.");
					} else {
						if (debugEnabled) {
							Debug.err.println("Found " + results.getRowCount() + " transformation records.");
						}
						repositoryName = results.getString("CN_Repository_Name");
						importTemplateName = results.getString("CN_Import_Template_Name");
						if (importTemplateName == null || importTemplateName.trim().length() <= 0) {
							logError(msgs, "Translation Registry " + translationName + " attribute "
									+ "CN_Import_Template_Name" + " not valid.");
							processFile = false;
						} else {
							logDebug("Getting header for import template " + importTemplateName);
							// The import template's columns become the pivot file's header, so
							// attribute names in the response must match those column names to
							// land in the output.
							importTemplateHeader = getHeaderForImportTemplate(importTemplateName);
							if (importTemplateHeader == null || importTemplateHeader.length == 0) {
								logError(msgs, "Translation Registry " + translationName + " import template "
										+ importTemplateName + " not valid.");
								processFile = false;
							}
						}
					}
				} catch (Exception e) {
					logError(msgs, "Translation Registry " + translationName + " query failed.");
					Debug.err.println("Failed to retrieve transformation registry entry using SQL=" + dbQuery.getSql()
							+ ": " + e.getMessage());
					dbQuery.close();
					processFile = false;
				}
			}
		}

		if (processFile) {
			logReport("Repository Name=" + repositoryName);
			if (repositoryName == null || repositoryName.trim().length() <= 0) {
				logError(msgs, "Repository Name not found in translation registry.");
				processFile = false;
			} else {
				// Only attributes with a positive PKEY_SEQ_NUM are key parts, with null treated as
				// 0; ordering by sequence makes index i line up with CN_PK(i+1) later.
				dbQuery.setSql(
						"SELECT fa.NAME, fa.RESTRICTED_NAME from B_FORMAT_ATTR FA INNER JOIN B_MASTER_REPOSITORY mr ON mr.PROFILE_ID = fa.PROFILE_ID WHERE mr.NAME = '"
								+ repositoryName.replace("'", "''")
								+ "' AND " + dbQuery.isNull("fa.PKEY_SEQ_NUM, 0") + " > 0 ORDER BY fa.PKEY_SEQ_NUM");
				DBResultSet results = null;
				try {
					results = dbQuery.executeQuery();
					if (results != null) {
						// The arrays are sized from the row count before iterating, so keyIndex
						// fills them exactly once per returned row.
						primaryKeySize = results.getRowCount();
						primaryKeyName = new String[primaryKeySize];
						primaryKeyRestrictedName = new String[primaryKeySize];
						logReport("Found " + primaryKeySize + " attributes in primary key:");
						int keyIndex = 0;
						while (results.next()) {
							primaryKeyName[keyIndex] = results.getString(0);
							primaryKeyRestrictedName[keyIndex] = results.getString(1);
							logReport("\tKey Attribute(" + keyIndex + "): " + primaryKeyName[keyIndex]
									+ " (Restricted: " + primaryKeyRestrictedName[keyIndex] + ")");
							keyIndex++;
						}
					} else {
						logError(msgs, "Primary key not found for repository " + repositoryName);
						processFile = false;
					}
				} catch (Exception e) {
					logReport("Failed to retrieve primary keys using SQL=" + dbQuery.getSql() + ": " + e.getMessage());
					dbQuery.close();
					processFile = false;
				}
			}
		}

		// Setup output file for updating the translation log
		if (processFile) {
			// Create the names of the log update file and the pivot file
			int extIndex = fileName.lastIndexOf('.');
			// Both output names derive from the input name minus its last extension, e.g.
			// resp.xlsx gives resp_PP.csv and resp_PIVOT.csv; a name without a dot keeps it whole.
			if (extIndex >= 0) {
				newFileName = fileName.substring(0, extIndex) + "_PP.csv";
				pivotFileName = fileName.substring(0, extIndex) + "_PIVOT.csv";
			} else {
				newFileName = fileName + "_PP.csv";
				pivotFileName = fileName + "_PIVOT.csv";
			}
			logReport("Transaction Log update file: " + newFileName);
			logReport("Pivot update file: " + pivotFileName);
			// Ampersands become "and" and apostrophes are dropped after the name was logged, so
			// R&D's.csv is written as RandDs_PP.csv.
			newFileName = newFileName.replaceAll("\\&", "and");
			newFileName = newFileName.replaceAll("\\'", "");
			logOutput = newOutput(directoryName, newFileName, fileEncoding);
			logDebug("Getting header for import template " + logFileImportTemplate);
			// The log file's columns come from the log import template, so values written later
			// are selected by those column names.
			transactionLogHeader = getHeaderForImportTemplate(logFileImportTemplate);
			if (logOutput == null) {
				logReport("Failed to open file " + newFileName + " in directory " + directoryName);
				processFile = false;
			} else {
				if (transactionLogHeader == null || transactionLogHeader.length == 0) {
					logReport("Failed to retrieve import template " + logFileImportTemplate);
					processFile = false;
				} else {
					outputHeaderLine(logOutput, transactionLogHeader, DELIMITER);
				}
			}
		}

		// Setup for pivoted file.  This file is used by an Import Template that matches
		// the repository being processed.  All rows with the same primary key can be combined
		// into a single row.
		if (processFile) {
			// Pivot file will have the same columns as the Import Template that matches
			// The repository and language being processed.

			logReport("Transaction Log update file contains " + importTemplateHeader.length + " columns");

			pivotFileName = pivotFileName.replaceAll("\\&", "and");
			pivotFileName = pivotFileName.replaceAll("\\'", "");
			// The pivot file goes to the pivot directory, not the input directory, because the
			// scheduled import reads it from there.
			pivotOutput = newOutput(pivotFileDirectoryName, pivotFileName, fileEncoding);

			if (pivotOutput == null) {
				logError(msgs, "Failed to open " + pivotFileName + " in directory " + pivotFileDirectoryName);
				processFile = false;
			} else {
				outputHeaderLine(pivotOutput, importTemplateHeader, DELIMITER);
			}
		}

		// Read the response file and output each line.
		if (processFile) {

			boolean readFile = true;

			// Holds the key of the record being accumulated; null marks that no row has been seen
			// yet.
			HashMap oldPrimaryKey = null;

			HashMap pivotValues = new HashMap();

			while (readFile) {
				logDebug("row=" + (rownum - 1) + " values=" + values);
				// Setup primary key values
				for (int i = 0; i < primaryKeySize; i++) {
					// Key parts are copied into CN_PK1..CN_PKn in key sequence order so the log
					// row carries the key in generic columns regardless of repository.
					values.put("CN_PK" + (i + 1), (String) values.get(primaryKeyName[i]));
				}

				// Setup repository name
				values.put("CN_Repository_Name", repositoryName);
				values.put("CN_Request_Date", dateFormat.format(responseDate));
				values.put("CN_Request_Status", "Updated");

				logDebug("Output transaction log update with values: " + values);
				// Every source row produces one log row, whether or not it is merged into an
				// existing pivot record.
				outputParsedLine(logOutput, values, transactionLogHeader, DELIMITER);

				HashMap primaryKeyMap = new HashMap();

				for (int i = 0; i < primaryKeySize; i++) {
					String keyValue = (String) values.get(primaryKeyName[i]);
					primaryKeyMap.put(primaryKeyName[i], keyValue);
				}

				// Process the output line
				logDebug("Line primary key=" + primaryKeyMap);
				String attributeName = (String) values.get("CN_Attribute_Name");
				String translatedValue = (String) values.get("CN_Attribute_Translated_Value");

				boolean startNewRecord = true;
				// Example with key A color, A size, B color: row one puts color and then the key;
				// row two adds size with startNewRecord false; row three writes {key A, color,
				// size}, then starts {key B, color}.
				if (oldPrimaryKey != null && !oldPrimaryKey.equals(primaryKeyMap)) {
					// Save the complete pivoted record
					logDebug("Saving complete record with pivotValues=" + pivotValues);
					outputParsedLine(pivotOutput, pivotValues, importTemplateHeader, DELIMITER);
					recordnum++;
					pivotValues = new HashMap();
				} else {
					// Only contiguous rows merge: a key that reappears after a different key
					// starts a second pivot row.
					logDebug("First row (" + (oldPrimaryKey == null) + ") or same record.");
					pivotValues.put(attributeName, translatedValue);
					if (oldPrimaryKey != null) {
						// oldPrimaryKey already initialized correctly
						startNewRecord = false;
					}
				}

				if (startNewRecord) {
					logDebug("Starting new record - reset and get primary key.");
					// The key columns are added with the first attribute, so each pivot row
					// carries its key values in the repository's own key column names.
					pivotValues.putAll(primaryKeyMap);
					pivotValues.put(attributeName, translatedValue);
					oldPrimaryKey = new HashMap();
					oldPrimaryKey.putAll(primaryKeyMap);
				}

				// Initialize the values map
				values = new HashMap();

				// Retrieve the next row
				if (isXlsxSource) {
					// Null sheet rows are skipped without ending the loop; a present row whose
					// cells are all blank still yields keys and is processed.
					while (values.size() == 0 && rownum < numRows) {
						logDebug("Retrieve XLSX row " + rownum);
						row = sh.getRow(rownum++);
						if (row != null) {
							for (int c = 0; c < numColumns; c++) {
								Cell cell = row.getCell(c, Row.CREATE_NULL_AS_BLANK);
								cell.setCellType(Cell.CELL_TYPE_STRING); // Treat everything as a string
								String value = cell.getStringCellValue();
								values.put(xlsxHeader[c], value);
							}
						}
						logDebug("XLSX values=" + values);
					}
				} else {
					// Blank CSV lines are skipped; end of file or a read error leaves values empty
					// and ends the outer loop.
					while (line != null && values.size() == 0) {
						logDebug("Retrieve CSV line " + rownum);
						try {
							line = br.readLine();
							rownum++;
						} catch (IOException e) {
							logReport("Failed to read line " + rownum + ": " + e.getMessage());
							e.printStackTrace();
							processFile = false;
							line = null;
						}
						if (line != null && line.trim().length() > 0) {
							values = parseLine(line, header, DELIMITER);
						}
					}
				}
				logDebug("After retrieve row values=" + values);
				// An empty values map is the sole end signal for both formats.
				if (values.size() == 0) {
					readFile = false;
				}
			}
			// Save the last record
			logDebug("Final pivotValues=" + pivotValues);
			// The record still accumulating when input runs out has not been written by the loop,
			// so it is written here.
			if (pivotValues.size() > 0) {
				outputParsedLine(pivotOutput, pivotValues, importTemplateHeader, DELIMITER);
			}
			logReport("Processed " + (rownum - 1) + " rows.");
			// A final rownum of 1 is reported as no valid rows and clears the returned name,
			// though processFile itself stays true.
			if (rownum == 1) {
				logReport("File contained no valid rows.");
				newFileName = null;
			}

		}

		// Outputs are closed before the import is scheduled so the pivot file is complete on disk
		// when the job starts.
		closeOutput(pivotOutput);
		closeOutput(logOutput);

		if (isXlsxSource) {
			if (wb != null) {

				try {
					wb.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			closeInput(br);
		}

		// Schedule import job using the pivot file
		if (processFile) {
			@SuppressWarnings("unchecked")
			HashMap updates = new HashMap();
			// Values override fields of the template scheduled import; repository Products and
			// language French give the import name TRR_Products_French.
			updates.put("Import Name", "TRR_" + repositoryName + "_" + translationLanguage);
			updates.put("Template Name", importTemplateName);
			updates.put("Import Language", translationLanguage);
			updates.put("Import Directory Name", pivotFileDirectoryName);
			updates.put("Import File Name", pivotFileName);
			updates.put("Source Type", "File");
			updates.put("Saved Set", pivotFileName);
			updates.put("Repository Name", repositoryName);
			updates.put("Preprocess File", "No");
			// Preprocessing is switched off so the pivot file is imported as written.
			updates.put("Preprocess Class", null);
			updates.put("Preprocess Keys", null);
			updates.put("Preprocess Values", null);

			// Schedule the import job using the scheduled activities API
			StringBuffer errors = new StringBuffer();
			// A failed launch also clears processFile, so the caller gets null even though both
			// files were written.
			if (ScheduledActivitiesHelper.executeImportJob(templateScheduledImport, updates, true, errors)) {
				logReport("Successfully launched pivot import job.");
			} else {
				logReport("Failed to launch pivot import job: " + errors);
				processFile = false;
			}
		}

		if (!processFile) {
			newFileName = null;
		}

		freeQuery(dbQuery);

		// Null whenever any stage failed; otherwise the cleaned log file name, relative to
		// directoryName.
		return newFileName;
	}
}
