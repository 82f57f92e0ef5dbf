package com.mitevan.services.imports;

import com.mitevan.services.util.BaseCustomProcessFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes the first sheet of an .xlsx as delimited text named <name>.csv in the same directory.
 */
public class ProcessConvertXlsxToCsv extends BaseCustomProcessFile {

	public static final String DELIMITER = "delimiter";
	public static final String COMMA = ",";
	public static final String FILE_ENCODING = "fileEncoding";

	/**
	 * getDescription
	 *
	 * @return String
	 * 
	 */
	public String getDescription() {
		return "Converts .xlsx Excel file to CSV. ";
	}

	/**
	 * defineArguments
	 *
	 * 
	 */
	public void defineArguments() {
		addArgument(DELIMITER, "delimiter for export file (default is ',')");
		addArgument(FILE_ENCODING, "Encoding for file, such as UTF-8 (default), UTF-16, etc.");
	}

	/**
	 * processFile
	 *
	 * Perform the processing of the specified file and generate a new file to
	 * import. This generated import file will be used during the actual import.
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
		String newFileName = null;

		logReport("Convert XLSX to CSV file.");
		logReport("directory = " + directoryName);
		logReport("file = " + fileName);
		logReport("arguments = " + args);
		String line = null;

		String delimiter = (String) args.get(DELIMITER);
		if ((delimiter == null) || (delimiter.trim().length() == 0)) {
			delimiter = COMMA;
		}

		String fileEncoding = (String) args.get(FILE_ENCODING);
		if ((fileEncoding == null) || (fileEncoding.trim().length() == 0)) {
			fileEncoding = "UTF-8";
		}

		// Remove the "xlsx" extension and add "csv"
		int extIndex = fileName.lastIndexOf('.');
		if (extIndex >= 0) {
			// Example: Book.xlsx becomes Book.csv, and Book becomes Book.csv.
			newFileName = fileName.substring(0, extIndex) + ".csv";
		} else {
			newFileName = fileName + ".csv";
		}

		PrintWriter output = null;
		output = newOutput(directoryName, newFileName, fileEncoding);
		if (output != null) {
			// write UTF-8 BOM first if the output is of UTF-8 encoding
			if ("UTF-8".equalsIgnoreCase(fileEncoding)) {
				// U+FEFF is encoded by the writer as the UTF-8 byte order mark, letting readers
				// detect the encoding. Other encodings get no mark.
				output.print('\ufeff');
				output.flush();
			}
		}else
	    {
			newFileName = null;
	    }

		InputStream is = null;
		try {
			is = new FileInputStream(directoryName + '/' + fileName);
		} catch (FileNotFoundException e) {
			logError("Failed to open " + directoryName + '/' + fileName);
			newFileName = null;
		}
		if ((output != null) && (is != null)) {
			XSSFWorkbook wb = null;
			try {
				wb = new XSSFWorkbook(is);
			} catch (IOException e) {
				logError("Failed to read workbook: " + e.getMessage());
				newFileName = null;
			}

			if (wb != null) {
				// Get first sheet from the workbook
				Sheet sh = wb.getSheetAt(0);

				// Iterate through each rows from first sheet
				int rownum = 0;
				String headerLine = null;
				Row row = sh.getRow(0);
				// Row 0 is always taken as the header. If it is missing, zero columns are read and
				// an empty first line is written.
				int numColumns = (row == null) ? 0 : (int) row.getLastCellNum();
				logReport("Number of columns: " + numColumns);

				String[] header = new String[numColumns];
				for (int c = 0; c < numColumns; c++) {
					Cell cell = row.getCell(c);
					// Numeric header cells are forced to string type so getStringCellValue does
					// not throw. This changes only the in-memory workbook.
					if (cell != null) cell.setCellType(Cell.CELL_TYPE_STRING);
					header[c] = (cell == null) ? "" : cell.getStringCellValue();
					if (c > 0) {
						output.print(delimiter);
					}
					output.print(header[c]);
				}
				output.println();
				int numRows = sh.getLastRowNum();
				logReport("Number of rows: " + numRows);

				for (int r = 1; r <= numRows; r++) {
					row = sh.getRow(r);
					// Each row is written to its own last cell, so field counts can differ from
					// the header. An absent row still writes an empty line, keeping row positions.
					int rowColumns = (row == null) ? 0 : (int) row.getLastCellNum();
					for (int c = 0; c < rowColumns; c++) {
						Cell cell = row.getCell(c);
						if (c > 0) {
							output.print(delimiter);
						}

						String value = "";
						if (cell != null) {
							try {
								// Values are tried as a string first, then as a number, so a
								// numeric 5 is written as 5.0. Anything else is forced to string
								// type.
								value = cell.getStringCellValue();
							} catch (Exception stringException) {
								try {
									value = String.valueOf(cell.getNumericCellValue());
								} catch (Exception numericException) {
									// Force it to be treated as a string
									cell.setCellType(Cell.CELL_TYPE_STRING);
									value = cell.getStringCellValue();
								}
							}

							// Quote values containing commas or quotes when comma-delimited
							if (delimiter.equals(COMMA)
									&& ((value.indexOf(COMMA) >= 0) ||  (value.indexOf('"') >= 0))) {
								value = '"' + value.replaceAll("\"", "\"\"") + '"';
							}
						}

						output.print(value);
					}
					output.println();
				}
				try {
					is.close();
				} catch (IOException e) {
					// do nothing
				}
				closeOutput(output);
			}
		}

		// Null whenever the output, input or workbook could not be opened.
		return newFileName;
	}

}
