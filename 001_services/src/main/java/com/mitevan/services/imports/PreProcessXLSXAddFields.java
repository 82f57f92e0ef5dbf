/*
 * Prepares the first sheet of a spreadsheet workbook for import. It reads its options from the
 * args map and appends up to ten named constant-value columns to the header row and to each
 * existing data row. It then shifts rows up so that the header lands at row 0, followed directly
 * by the data. The changed workbook is written beside the source as name_PP.xlsx and can also be
 * copied to a target path. processFile returns that new name, or null when a row number fails to
 * parse, the workbook cannot be opened or written, no data rows exist, or the copy fails.
 */
package com.mitevan.services.imports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.BaseCustomProcessFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Options declared in defineArguments are read back in processFile from the args map, using the
 * same constant keys.
 */
public class PreProcessXLSXAddFields extends BaseCustomProcessFile {

	public static final String COMMA = ",";
	public static final String COMMA_DELIMITER = "COMMA";
	public static final String FILE_ENCODING = "fileEncoding";
	public static final String FILE_TYPE_XLSX = "XLSX";
	public static final String DATE_FORMAT = "dateFormat";
	public static final String DATA_ROW_NUMBER = "dataRowNumber";
	public static final String HEADER_ROW_NUMBER = "headerRowNumber";
	public static final String INCLUDE_ALL_COLUMNS = "includeAllColumns";
	public static final String EXCEL_DATE_FORMAT = "X";
	/**
	 * Caps the number of addColumnName/addColumnValue argument pairs, whose keys carry the
	 * suffixes 0 through 9, and sizes the arrays that hold them.
	 */
	public static final int MAX_COLUMNS = 10;
	public static final String ADD_COLUMN_NAME = "addColumnName";
	public static final String ADD_COLUMN_VALUE = "addColumnValue";
	public static final String TARGET_FILE_NAME = "targetFileName";
	public static final String TRIM_WHITE_SPACE = "trimWhiteSpace";

	/**
	 * Shared instance, used only to supply the default date format when the dateFormat argument is
	 * blank.
	 */
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();

	/**
	 * getDescription
	 *
	 * @return String
	 * 
	 */
	public String getDescription() {
		return ("Preprocesses a .xlsx file containing with possible multiple header rows.  Adds the designated columns and "
				+ "their values to the file to facilitate batch processing of the file.  Generates a new .xlsx file for import"
				+ " into an Enable repository.");
	}

	/**
	 * defineArguments
	 * 
	 */
	public void defineArguments() {
		addArgument(HEADER_ROW_NUMBER,
				"Number of the header row containing the column names with 0 being the first "
						+ "(0 - Default)");
		addArgument(DATA_ROW_NUMBER,
				"Number of the first data row in the spreadsheet with 0 being the first (1 - Default)");
		addArgument(FILE_ENCODING, "Encoding for file, such as UTF-8 (default), UTF-16, etc.");
		addArgument(INCLUDE_ALL_COLUMNS,
				"Include all template columns in file if Yes (default).  Otherwise only include the valid columns "
						+ "specified in the import file.");

		addArgument(TARGET_FILE_NAME,
				"Optional fully-qualified directory path and file name for the pre-processed file, in case it is being handed off"
						+ " to another Scheduled Import.  If left blank, then only the pre-processed file is returned for import.");
		addArgument(TRIM_WHITE_SPACE, "Trim the white space around the value before transforming if 'Yes'");
		addArgument(DATE_FORMAT,
				"Date format for any dates that are found in the spreadsheet.  Examples:  MM/dd/yyyy, MM/dd/yyyy HH:mm:ss, "
						+ "yy-MM-dd, MM/dd/yy");

		// Registers keys by suffixing the loop index, so i = 3 yields "addColumnName3" and
		// "addColumnValue3".
		for (int i = 0; i < MAX_COLUMNS; i++) {
			addArgument(ADD_COLUMN_NAME + i,
					"Name of column to be added to the file (e.g., Batch ID)");
			addArgument(ADD_COLUMN_VALUE + i,
					"Value for named column to be added to the file (e.g., ||Import Job||)");
		}
	}

	/**
	 * processFile
	 *
	 * Adds the configured columns and their values to every row of the first
	 * sheet, removes the rows around the header row and writes the result to a
	 * new .xlsx file.
	 *
	 * @param directoryName
	 *            File directory of files to be processed
	 * @param fileName
	 *            Name of files to be processed
	 * @param args
	 *            Optional additional arguments to be used for processing file
	 * @param primaryKey
	 *            Primary key data of the import (not used here)
	 * @param msgs
	 *            Additional information that can be used for producing
	 *            email/report details
	 * @return String containing the name of the preprocessed file for import or
	 *         NULL if file should not be included in the import.
	 */
	public String processFile(String directoryName, String fileName, HashMap args,
			HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) {
		// Cleared when a row-number argument fails to parse; the workbook is then never opened,
		// and null is returned whatever newFileName holds.
		boolean processFile = true;
		String newFileName = fileName;

		logReport("PreProcess XLSX Import Template file.");
		logReport("directory = " + directoryName);
		logReport("file = " + fileName);
		logReport("arguments = " + args);

		String fileEncoding = (String) args.get(FILE_ENCODING);
		if ((fileEncoding == null) || (fileEncoding.trim().length() == 0)) {
			fileEncoding = "UTF-8";
		}

		boolean includeAllColumns = true;
		String includeAllColumnsOption = (String) args.get(INCLUDE_ALL_COLUMNS);
		// Only "No", in any case, turns the option off; a missing or blank value, or any other
		// value, leaves it on.
		if ((includeAllColumnsOption != null) && includeAllColumnsOption.equalsIgnoreCase("No")) {
			includeAllColumns = false;
		}
		logReport(INCLUDE_ALL_COLUMNS + " = " + includeAllColumns);

		String headerRowNumberStr = (String) args.get(HEADER_ROW_NUMBER);
		int headerRowNumber = 0;
		if ((headerRowNumberStr != null) && (headerRowNumberStr.trim().length() > 0)) {
			try {
				// The string is parsed without trimming, so surrounding spaces count as a parse
				// failure.
				headerRowNumber = Integer.parseInt(headerRowNumberStr);
			} catch (Exception e) {
				logError(msgs, "Failed to parse " + HEADER_ROW_NUMBER + "=" + headerRowNumberStr);
				processFile = false;
			}
		}
		logReport("Header Row: " + headerRowNumber);

		String dataRowNumberStr = (String) args.get(DATA_ROW_NUMBER);
		// The default of 1 places the data immediately after a header at row 0, so no rows are
		// removed.
		int dataRowNumber = 1;
		if ((dataRowNumberStr != null) && (dataRowNumberStr.trim().length() > 0)) {
			try {
				dataRowNumber = Integer.parseInt(dataRowNumberStr);
			} catch (Exception e) {
				logError(msgs, "Failed to parse " + DATA_ROW_NUMBER + "=" + dataRowNumberStr);
				processFile = false;
			}
		}
		logReport("Data Row: " + dataRowNumber);

		String targetFileName = (String) args.get(PreProcessXLSXAddFields.TARGET_FILE_NAME);
		boolean trimWhiteSpace = false;
		String trimWhiteSpaceStr = (String) args.get(PreProcessXLSXAddFields.TRIM_WHITE_SPACE);
		if ((trimWhiteSpaceStr != null) && (trimWhiteSpaceStr.trim().length() > 0)) {
			// Only "Yes", in any case, enables trimming; anything else leaves it off.
			trimWhiteSpace = (trimWhiteSpaceStr.equalsIgnoreCase("Yes"));
		}
		logReport(PreProcessXLSXAddFields.TRIM_WHITE_SPACE + " = " + trimWhiteSpace);

		String[] addColumnNames = new String[MAX_COLUMNS];
		String[] addColumnValues = new String[MAX_COLUMNS];
		int numAddColumns = 0;
		HashMap<String, String> addColumnMap = new HashMap<String, String>();
		// Slots with a blank name are skipped and the rest are packed; if only slots 2 and 5 are
		// set, they become entries 0 and 1 and numAddColumns is 2.
		for (int i = 0; i < MAX_COLUMNS; i++) {
			String columnName = (String) args.get(ADD_COLUMN_NAME + i);
			String columnValue = (String) args.get(ADD_COLUMN_VALUE + i);
			if ((columnName != null) && (columnName.trim().length() > 0)) {
				// The value can be allowed to be empty as long as the name is
				// set
				if (columnValue == null) {
					columnValue = "";
				}
				// Keyed by name, so a duplicate name keeps only its last value here, while the
				// arrays keep both entries.
				addColumnMap.put(columnName, columnValue);

				addColumnNames[numAddColumns] = columnName;
				addColumnValues[numAddColumns] = columnValue;
				numAddColumns++;
			}
		}

		String dateFormatString = (String) args.get(DATE_FORMAT);
		if ((dateFormatString == null) || (dateFormatString.trim().length() == 0)) {
			// Falls back to the epim.dateFormat setting, and to MM/dd/yyyy if that setting is
			// absent.
			dateFormatString = servicesProperties.getConfig("epim.dateFormat", "MM/dd/yyyy");
		}

		logReport("Add Columns Defined: " + addColumnMap.size());
		Iterator<String> cols = addColumnMap.keySet().iterator();
		while (cols.hasNext()) {
			String columnName = cols.next();
			String columnValue = addColumnMap.get(columnName);
			logReport("\tColumn: " + columnName + " = " + columnValue);
		}

		if (processFile) {
			Row row = null;

			CellStyle textFormatStyle = null;
			Workbook wb = null;

			try {
				// Any failure to open leaves wb null; the else branch at the end then logs to msgs
				// and returns null.
				wb = WorkbookFactory.create(new File(directoryName, fileName));
			} catch (EncryptedDocumentException e1) {
				e1.printStackTrace();
			} catch (InvalidFormatException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (wb != null) {
				textFormatStyle = wb.createCellStyle();
				textFormatStyle.setDataFormat((short) BuiltinFormats.getBuiltinFormat("text"));

				// Get first sheet from the workbook
				Sheet sh = wb.getSheetAt(0);

				// Read header
				String headerLine = "";
				// getLastCellNum is one past the last cell index, so it serves directly as the
				// loop bound and the array size.
				row = sh.getRow(headerRowNumber);
				int numColumns = 0;
				int maxColumns = (int) row.getLastCellNum();
				int targetRow = 0;
				String[] header = new String[maxColumns];
				// The scan stops at the first blank name, so a header of A,B,"",D gives numColumns
				// 2 and the new columns start at index 2, replacing any cells already there.
				for (int c = 0; c < maxColumns; c++) {
					Cell cell = row.getCell(c);
					String columnName = cell.getStringCellValue();
					if ((columnName != null) && (columnName.trim().length() > 0)) {
						if (numColumns > 0) {
							headerLine += COMMA;

						}
						headerLine += columnName;
						header[numColumns++] = columnName;
					} else {
						break;
					}
				}

				logReport("Header line: " + headerLine);
				logReport("File contains " + header.length + " columns");

				// Create new columns entries in the header row
				for (int i = 0; i < numAddColumns; i++) {
					// Data rows use the same index, numColumns + i, which keeps each added value
					// under its name.
					Cell outCell = row.createCell((numColumns + i), Cell.CELL_TYPE_STRING);
					outCell.setCellValue(addColumnNames[i]);
				}
				if (maxColumns > numColumns + numAddColumns) {
					for (int i = numColumns + numAddColumns; i < maxColumns; i++) {
						// TODO: remove the columns to the right of the last
						// current column
					}
				}

				// Iterate through each rows from first sheet
				int numRows = sh.getLastRowNum();
				logReport("Number of rows: " + numRows);
				// getLastRowNum is a zero-based index, hence the inclusive bound; rows before
				// dataRowNumber get no added values.
				for (int r = dataRowNumber; r <= numRows; r++) {
					row = sh.getRow(r);

					if (row != null) {
						row.getLastCellNum();

						// Add the values to the new columns
						for (int i = 0; i < numAddColumns; i++) {
							Cell outCell = row.createCell((numColumns + i), Cell.CELL_TYPE_STRING);
							outCell.setCellValue(addColumnValues[i]);
						}

						// Counts only rows that exist; null rows are logged and skipped, and the
						// total decides whether any output is produced.
						targetRow++;
					} else {
						logReport("Row: " + r + " is empty.");
					}
				}

				logReport("Processed " + targetRow + " rows.");

				if (targetRow == 0) {
					logReport("File contained no valid rows.");
					// A null name also skips the writing step below.
					newFileName = null;
				}

				// Remove the rows between the header row and the first data row
				if ((dataRowNumber - headerRowNumber) > 1) {
					// The gap is removed first because it relies on the original row numbers; with
					// a header at 2 and data at 5, rows 5 to the last row move up by 2, and
					// numRows shrinks to match the new last row.
					int deleteRows = dataRowNumber - headerRowNumber - 1;
					sh.shiftRows(dataRowNumber, numRows, -deleteRows);
					logReport("Removed " + deleteRows + " post-header rows.");
					numRows -= deleteRows;
				}

				// Remove any rows preceding the header row
				if (headerRowNumber > 0) {
					// Moves the header and everything below it up by headerRowNumber, so a header
					// at row 2 ends up at row 0 with its data starting at row 1.
					sh.shiftRows(headerRowNumber, numRows, -headerRowNumber);
					logReport("Removed " + headerRowNumber + " pre-header rows.");
				}

				if (newFileName != null) {
					logReport("Generate XLSX file.");
					// Only the last extension is replaced, so "orders.v2.xlsx" becomes
					// "orders.v2_PP.xlsx"; a name without a dot just has "_PP.xlsx" appended.
					int extIndex = fileName.lastIndexOf('.');
					if (extIndex >= 0) {
						newFileName = fileName.substring(0, extIndex) + "_PP.xlsx";
					} else {
						newFileName = fileName + "_PP.xlsx";
					}

					// Remove any invalid characters
					newFileName = newFileName.replaceAll("\\&", "and").replaceAll("\\'", "");

					// Write the output to a file
					FileOutputStream out = null;
					// The new file is written into the same directory as the source, using the
					// sanitised name.
					logReport("New file name = " + newFileName);
					try {
						out = new FileOutputStream(directoryName + "/" + newFileName);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					// If the stream could not be opened or the write fails, the result becomes
					// null and the import receives no file.
					if (out != null) {
						try {
							wb.write(out);
						} catch (IOException e) {
							logError("Failed to create XLSX file: " + e.getMessage());
							newFileName = null;
						}
					} else {
						logError("Unable to create " + directoryName + "/" + newFileName);
						newFileName = null;
					}

					if (out != null) {
						try {
							// The stream is closed whether or not the write succeeded, and errors
							// on close are ignored.
							out.close();
						} catch (IOException e) {
							// do nothing
						}
					}

					// Copy file to new location, in case we are handing the file off to another Enable 'hot
					// folder' for further processing,
					if ((newFileName != null) && (targetFileName != null)
							&& (targetFileName.trim().length() > 0)) {
						// The copy is made from the file just written; if it fails, the result is
						// nulled and the failure is also added to msgs for the report.
						if (EmailUtil.copyFile(directoryName + "/" + newFileName, targetFileName, false) == true) {
							logReport("Pre-Processed File copied to: " + targetFileName);
						}
						else {
							logReport("Failed to copy the Pre-Processed file to: " + targetFileName);
							msgs.append("Failed to copy the Pre-Processed file to: " + targetFileName);
							newFileName = null;
						}
					}

					if (wb != null) {
						try {
							// The workbook is closed only after writing and copying are finished.
							wb.close();
						} catch (IOException e) {
							logError("Failed to close wb: " + e.getMessage());
							e.printStackTrace();
						}
					}
				}
			} else {
				// Opening failed, so the error goes to msgs and no file is returned.
				logError(msgs, "Failed to create XLSX file");
				newFileName = null;
			}

		}
		// newFileName starts as the input name, so this check is what stops a parse failure from
		// returning the original file.
		return processFile ? newFileName : null;
	}

}
