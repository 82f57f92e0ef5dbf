package com.mitevan.services.changenotification;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Reads a comma-delimited request file and writes a translation request file (CSV or XLSX, with a
 * _PP suffix) plus a log file for import into CN_Translation_Log.
 */
public class ProcessLanguageTranslationRequest extends BaseCustomProcessFile {
	// Services configuration
	private ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Only the exact string "true" turns debugging on.
	 */
	private boolean debugEnabled = (servicesProperties.getConfig("debug.ChangeNotificationEnabled", "false")).equals("true") ? true : false;

	// Argument constants
	public static final String FILE_ENCODING = "fileEncoding";		// File encoding for delimited text files (default UTF-8)
	/**
	 * The same delimiter is used for parsing the input, the CSV request file and the log file.
	 */
	public static final String DELIMITER = ",";														// Delimiter for CSV files
	public static final String REQUEST_FILE_FORMAT = "requestFileFormat";	// File format for generated file
	public static final String FILE_FORMAT_CSV = "CSV";				// CSV Format
	public static final String FILE_FORMAT_XLSX = "XLSX";			// XLSX Format
	public static final String LOG_FILE_IMPORT_TEMPLATE = "logFileImportTemplate";
	public static final String lOG_FILE_DIRECTORY_NAME = "logFileDirectoryName";
	public static final String lOG_FILE_NAME = "logFileName";
	
	// Date formatter for the request date written to the translation log
	private SimpleDateFormat dateFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.dateFormat", "MM/dd/yyyy"));
	
	@Override
	public String getDescription() {
		return "Generates the Translation Request file in CSV or XLSX format from the output of the CN_Generate_Translation_Request_File "
				+ " stored procedure.  Generates a second file to update the CN_Translation_Log for the records/attributes contained in the language translation request.";
	}
	
	@Override
	public void defineArguments() {
		addArgument(FILE_ENCODING, "Encoding for files (e.g., UTF-8, WINDOWS-1251, etc.).  Default is UTF-8");
		addArgument(REQUEST_FILE_FORMAT, "File format for request file (CSV or XLSX)");
		addArgument(LOG_FILE_IMPORT_TEMPLATE, "Name of the Import Template to be used to import the log file into the CN_Translation_Log repository.");
		addArgument(lOG_FILE_DIRECTORY_NAME, "Name of the directory to contain the generated log file.");
		addArgument(lOG_FILE_NAME, "Name of the log file to be generated (e.g., 'TR_UpdateLog_||Export Job||.csv).");
	}
	
	@Override
	// Process File method processes a single file, in a directory
	// Any HashMap args are options specified for the event/service for the processor
	// And you can return in the StringBuffer msgs to be collected for output to a log file if needed.
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) {
		// Returns the generated request file name only when every step succeeds, and null
		// otherwise. Null also covers invalid arguments, a missing or empty input file, and
		// registry or key lookup failures.
		DBQuery dbQuery = getQuery();
		String newFileName = null;
		Date requestDate = new Date();
		
		logReport("ProcessLanguageTranslationRequest.");
		logReport("directory = " + directoryName);
		logReport("file = " + fileName);
		logReport("arguments = " + args);

		// Process Arguments
		boolean validArgs = true;
		
		// Retrieve the file encoding to be used
		String fileEncoding = (String)args.get(FILE_ENCODING);
		// A blank encoding falls back to UTF-8. The same encoding is used for the input, the CSV
		// request file and the log file.
		if (fileEncoding == null || fileEncoding.trim().length() == 0) {
			fileEncoding = "UTF-8";
		}
		logReport("file encoding = " + fileEncoding);
		
		// Get Request File Format
		String requestFileFormat = (String)args.get(REQUEST_FILE_FORMAT);
		// Matched case-insensitively, so xlsx and csv are accepted.
		if (requestFileFormat == null || requestFileFormat.trim().length() == 0) {
			logError(msgs, "Argument " + REQUEST_FILE_FORMAT + " not set");
			validArgs = false;
		}
		else if (!requestFileFormat.equalsIgnoreCase(FILE_FORMAT_XLSX) && !requestFileFormat.equalsIgnoreCase(FILE_FORMAT_CSV)) {
			logError(msgs, "Argument " + REQUEST_FILE_FORMAT + " must be set to " + FILE_FORMAT_XLSX + " or " + FILE_FORMAT_CSV);
			validArgs = false;
		}
		
		// Get the file import template to be used to load the information into the CN_Translation_Log
		String logFileImportTemplate = (String)args.get(LOG_FILE_IMPORT_TEMPLATE);
		if (logFileImportTemplate == null || logFileImportTemplate.trim().length() == 0) {
			logError(msgs, "Argument " + LOG_FILE_IMPORT_TEMPLATE + " not set");
			validArgs = false;
		}
		
		// Log file output location and name
		String logFileDirectoryName = (String)args.get(lOG_FILE_DIRECTORY_NAME);
		if (logFileDirectoryName == null || logFileDirectoryName.trim().length() == 0) {
			logError(msgs, "Argument " + lOG_FILE_DIRECTORY_NAME + " not set");
			validArgs = false;
		}
		String logFileName = (String)args.get(lOG_FILE_NAME);
		if (logFileName == null || logFileName.trim().length() == 0) {
			logError(msgs, "Argument " + lOG_FILE_NAME + " not set");
			validArgs = false;
		}
		

		boolean isXlsTarget = false;
		
		// Input file stuff
		SXSSFWorkbook outWb = null;
		BufferedReader br = null;
		String[] header = null;
		HashMap values = null;
		
		// Processing data
		String repositoryName = null;
		String descriptiveAttribute = null;
		
		boolean processFile = true;
		
		String[] primaryKeyName = null;
		String[] primaryKeyRestrictedName = null;
		int primaryKeySize = 0;
		
		String[] descriptiveAttributeName = null;
		String[] requestFileHeader = null;
		int descriptiveAttributeSize = 0;
		
		// Output file stuff
		PrintWriter output = null;
		
		PrintWriter logOutput = null;
		String[] transactionLogHeader = null;
	
		// Every argument is checked and each problem is logged before this point, so one run
		// reports all missing arguments.
		if (validArgs) {
			if (requestFileFormat.equalsIgnoreCase(FILE_FORMAT_XLSX)) {
				isXlsTarget = true;
			}
			logReport("Request File Format: " + requestFileFormat + " is XLSX target: " + isXlsTarget);
			
			// Open the input file

			br = newInput(directoryName, fileName, fileEncoding);

			if (br != null) {
					// Retrieve the header row from the delimited file.
					String headerLine = null;
					try {
						headerLine = br.readLine();
						if (headerLine != null) {
							header = parseHeader(headerLine, DELIMITER);
						}
					}
					catch (IOException e) {
						logError(msgs, "Failed to retrieve header line: " + e.getMessage());
						e.printStackTrace();
						processFile = false;
					}
					
					// Read the first record with data
					values = null;
					if (header != null && header.length > 0) {
						logReport("Generated request file has " + header.length + " columns.");
						
						try {
							values = parseMultiLine(br, header, DELIMITER);
						} catch (Exception e) {
							logError(msgs, "Failed to read the first data line: " + e.getMessage());
							e.printStackTrace();
						}
						if (values != null) {
							logReport("First data row: " + values);
							// Get the Repository Name and if there is a descriptive attributes from the translation registry
							String translationName = (String)values.get("CN_Translation_Name");
							logReport("Translation Name=" + translationName);
							if (translationName != null && translationName.trim().length() > 0) {
								dbQuery.setSql("SELECT * from " + dbQuery.identifiers("CN_Translation_Registry") 
										+ " WHERE " + dbQuery.identifiers("CN_Translation_Name") + "='" + translationName.replace("'", "''") + "'");
								DBResultSet results = null;
								try {
									results = dbQuery.executeQuery();
									// Only the first matching registry row is used.
									if (results != null && results.next()) {
										if (debugEnabled) Debug.err.println("Found " + results.getRowCount() + " transformation records.");
										repositoryName  = results.getString("CN_Repository_Name");
										descriptiveAttribute = results.getString("CN_Descriptive_Attribute_Name");
										if (descriptiveAttribute != null && descriptiveAttribute.trim().length() > 0) {
											// The names are split on commas without trimming. For
											// "A, B" the second name is " B", and it must match an
											// input header exactly.
											descriptiveAttributeName = descriptiveAttribute.split("\\,");
											if (descriptiveAttributeName != null) {
												descriptiveAttributeSize = descriptiveAttributeName.length;
											}
										}
										
									}
								}
								 catch (Exception e) {
									Debug.err.println("Failed to retrieve transformation registry entry using SQL=" + dbQuery.getSql() + ": " + e.getMessage());
									dbQuery.close();
								}
							}
							else {
								logError(msgs, "Translation Registry entry not defined in file");
								processFile = false;
							}
						}
						else {
							logError(msgs, "First data row is empty in file");
							processFile = false;
						}
					}
					else {
						logError(msgs, "Header line not found in file " + fileName);
						processFile = false;
					}
			}
			else {
				logError(msgs, "File " + fileName + " not found.");
				processFile = false;
			}
		}
		else {
			processFile = false;
		}
		
		// Now retrieve the repository's key attributes
		if (processFile) {
 			logReport("Repository Name=" + repositoryName);
			if (repositoryName != null && repositoryName.trim().length() > 0 ) {
				// Key attributes are those with PKEY_SEQ_NUM above 0, where null counts as 0,
				// ordered by sequence. Single quotes in the name are doubled so the SQL literal
				// stays intact, e.g. it's becomes it''s.
				dbQuery.setSql("SELECT fa.NAME, fa.RESTRICTED_NAME from B_FORMAT_ATTR FA INNER JOIN B_MASTER_REPOSITORY mr ON mr.PROFILE_ID = fa.PROFILE_ID WHERE mr.NAME = '" 
						+ repositoryName.replace("'", "''") + "' AND " + dbQuery.isNull("fa.PKEY_SEQ_NUM, 0") + " > 0 ORDER BY fa.PKEY_SEQ_NUM");
				DBResultSet results = null;
				try {
					results = dbQuery.executeQuery();
					if (results != null) {
						// Both arrays are sized from the row count, and the loop below fills one
						// slot per returned row. With zero keys, the request file has no key
						// columns.
						primaryKeySize = results.getRowCount();
						primaryKeyName = new String[primaryKeySize];
						primaryKeyRestrictedName  = new String[primaryKeySize];
						
						logReport("Found " + primaryKeySize + " attributes in primary key:");
						int keyIndex = 0;
						while (results.next()) {
							// Columns are read by position here: 0 is NAME, 1 is RESTRICTED_NAME.
							primaryKeyName[keyIndex] = results.getString(0);
							primaryKeyRestrictedName[keyIndex] = results.getString(1);
							logReport("\tKey Attribute(" + keyIndex + "): " + primaryKeyName[keyIndex] + " (Restricted: " + primaryKeyRestrictedName[keyIndex] + ")");
							keyIndex++;
						}
					}
					else {
						logError(msgs, "Primary key not found for repository " + repositoryName);
						processFile = false;
					}
				}
				 catch (Exception e) {
					Debug.err.println("Failed to retrieve primary keys using SQL=" + dbQuery.getSql() + ": " + e.getMessage());
					dbQuery.close();
					processFile = false;
				}
			}
			else {
				logError(msgs, "Repository Name not found in translation registry.");
				processFile = false;
			}
		}
		
		// Open the CN_Translation_Log output file and establish the header column
		if (processFile) {
 			// The log file is opened before the request file. Rows already written to it stay
 			// there even if a later step fails and null is returned.
 			logOutput = newOutput(logFileDirectoryName, logFileName, fileEncoding);
			transactionLogHeader = getHeaderForImportTemplate(logFileImportTemplate);
			if (logOutput == null) {
				logError(msgs, "Failed to open file " + logFileName + " in directory " + logFileDirectoryName);
				processFile = false;
			}
			else if (transactionLogHeader == null || transactionLogHeader.length == 0) {
				logError(msgs, "Failed to retrieve import template " + logFileImportTemplate);
				processFile = false;
			}
			else {
				outputHeaderLine(logOutput, transactionLogHeader, DELIMITER);
			}
		}
		
		if (processFile) {
			// Generate the header of the new file: translation columns, record ID, keys, descriptive attributes, then attribute name/value/translated value
			ArrayList requestHeaderList = new ArrayList();
			requestHeaderList.add("CN_Translation_Name");
				requestHeaderList.add("CN_Attribute_Language");
			requestHeaderList.add("CN_Translate_Language");
			requestHeaderList.add("CN_Internal_Record_ID");
			// A key that is also a descriptive attribute appears twice, because the list keeps
			// duplicates.
			for (int i = 0; i < primaryKeySize; i++) {
				requestHeaderList.add(primaryKeyName[i]);
			}
			
			logReport("Found " + descriptiveAttributeSize + " descriptive attributes:");
			for (int i = 0; i < descriptiveAttributeSize; i++) {
				requestHeaderList.add(descriptiveAttributeName[i]);
				logReport("\tDescriptive attribute(" + i + "): " + descriptiveAttributeName[i]);
			}
			requestHeaderList.add("CN_Attribute_Name");
			requestHeaderList.add("CN_Attribute_Value");
			requestHeaderList.add("CN_Attribute_Translated_Value");
			
			// Now convert the arraylist into a Java pure array
			requestFileHeader = new String[requestHeaderList.size()];
			for (int i = 0; i < requestHeaderList.size(); i++) {
				requestFileHeader[i] = (String)requestHeaderList.get(i);
			}
			logReport("Request File Contains " + requestHeaderList.size() + " columns: " + requestHeaderList);

			// Depending on output file type, do setup processing
			Row row = null;				
			Sheet outSh = null;					
			int rownum = 0;
			CellStyle textFormatStyle = null;
			if (isXlsTarget) {
			
				// Create our output Excel Worksheet
				outWb = new SXSSFWorkbook(100); // keep 100 rows in memory, exceeding rows will be flushed to disk
				if (outWb != null) {
					// Generate the header row
					textFormatStyle = outWb.createCellStyle();
					// Every data cell gets the built-in text format so Excel treats the values as
					// text.
					textFormatStyle.setDataFormat((short)BuiltinFormats.getBuiltinFormat("text"));
					
					outSh = outWb.createSheet();
					Row headerRow = outSh.createRow(rownum++);
					for (int c = 0; c < requestFileHeader.length; c++) {
						Cell outCell = headerRow.createCell(c, Cell.CELL_TYPE_STRING);
						outCell.setCellValue(requestFileHeader[c]);
					}
				}
				else {
					logError(msgs, "Failed to create Excel Workbook");
					processFile = false;
				}
			}
			else {
				// Create new delimited text file using the input file name as the base name
				int extIndex = fileName.lastIndexOf('.');
				if (extIndex >= 0) {
					newFileName = fileName.substring(0, extIndex) + "_PP.csv";
				}
				else {
					newFileName = fileName + "_PP.csv";
				}
				// Replace & with "and" and remove ' characters
				newFileName = newFileName.replaceAll("\\&", "and").replaceAll("\\'", "");
				
				// Open the output
				output = newOutput(directoryName, newFileName, fileEncoding);
				// The CSV header also advances rownum, so in both formats rownum counts the header
				// row. After 3 data rows rownum is 4, and the report below prints 3.
				rownum++;
				if (output != null) {
					outputHeaderLine(output, requestFileHeader, DELIMITER);
				}
				else {
					logError(msgs, "Failed to open " + newFileName + " in directory " + directoryName);
					processFile = false;
				}
			}
			
			// Process each line in our request file

			if (processFile) {
				while (values != null) {
					// Generate attribute values for the CN_PKn values (n=1 through N)
					for (int i = 0; i < primaryKeySize; i++) {
 						// Copies the key columns into CN_PK1..CN_PKn in key sequence order for the
 						// log template. With two keys, CN_PK1 holds the lowest-sequence key.
 						values.put("CN_PK" + (i + 1),(String)values.get(primaryKeyName[i]));
					}
					values.put("CN_Repository_Name", repositoryName);
					values.put("CN_Request_Date", dateFormat.format(requestDate));
					values.put("CN_Request_Status", "Requested");
					// Each row goes to the log file before its request row. Every row gets the
					// same request date, taken when the run started.
					outputParsedLine(logOutput, values, transactionLogHeader, DELIMITER);
					
					if (isXlsTarget) {
						// Generate the data row
						logDebug("Saving row " + rownum + " to spreadsheet.");
						// Data rows start at index 1 because the header occupies row 0.
						Row outRow = outSh.createRow(rownum);
						for (int c = 0; c < requestFileHeader.length; c++) {
							Cell outCell = outRow.createCell(c);
							outCell.setCellType(Cell.CELL_TYPE_STRING);
							outCell.setCellStyle(textFormatStyle);
							String value = (String)values.get(requestFileHeader[c]);
							outCell.setCellValue(value);
						}
					}
					else {
						// Output to delimited text file
						outputParsedLine(output, values, requestFileHeader, DELIMITER);
					}
					rownum++;
					
					// Retrieve the next line
					try {
						// A read error ends the loop and marks the run failed. Rows already
						// written remain in the outputs.
						values = parseMultiLine(br, header, DELIMITER);
					}
					catch (Exception e) {
						logReport("Failed to read line " + rownum + ": " + e.getMessage());
						e.printStackTrace();
						processFile = false;
						values = null;
					}
				}
			}
			logReport("Processed " + (rownum - 1) + " rows.");
			// Only the header was counted, so no data row was written.
			if (rownum == 1) {
				logReport("File contained no valid rows.");
				newFileName = null;
			}
		}
		
		// Close input from file
		closeInput(br);
		
		// Clean up the output method
		if (isXlsTarget) {
			// Write the XLSX file out
			if (processFile ) {
				logReport("Generate XLSX file.");
				// Formulate a new filename for the new processed file
				// If the file name contains a '.', replace the extension with _PP.xlsx, otherwise append it
				int extIndex = fileName.lastIndexOf('.');
				if (extIndex >= 0) {
					newFileName = fileName.substring(0, extIndex) + "_PP.xlsx";
				}
				else {
					newFileName = fileName + "_PP.xlsx";
				}
				// Replace & with "and" and remove ' characters
				newFileName = newFileName.replaceAll("\\&", "and").replaceAll("\\'", "");
				
				FileOutputStream out = null;
				logReport("New file name = " + newFileName);
				try {
					out = new FileOutputStream(directoryName + "/" + newFileName);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (out != null) {
					try {
						outWb.write(out);
					} catch (IOException e) {
						logError("Failed to create XLSX file: " + e.getMessage());
						processFile = false;
					}
				}
				else {
					logError("Unable to create " + directoryName + "/" + newFileName);
					processFile = false;
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
			if (outWb != null) {
				outWb.dispose();
			}
		}
		else {
			// Close off our output file if it is open
			closeOutput(output);
		}
		closeOutput(logOutput);
		// Any failure returns null, even when output files were created.
		if (!processFile) {
			newFileName = null;
		}
		// The query is freed last, after the error paths have already closed it.
		freeQuery(dbQuery);
		return newFileName;
	}
}
