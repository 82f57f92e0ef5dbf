package com.mitevan.services.exports;

import com.mitevan.services.util.BaseCustomProcessFile;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Converts a delimited text file to a single-sheet XLSX file beside it. Every cell is written as a
 * string, including the header row.
 */
public class ProcessConvertCsvToXlsx extends BaseCustomProcessFile {
    public static final String COMMA = "COMMA";
    public static final String DELIMITER = "delimiter";        // delimiter for export file
    public static final String FILE_ENCODING = "fileEncoding";

	/**
	 * Returns a description of this process and its use.  The description cannot use any HTML tags.
	 *
	 * @return Description of process.
	 */
	@Override
    public String getDescription() {
		return "Converts a CSV file to XLSX.";
	}

	/**
	 * Defines the acceptable arguments for this process.
	 */
    @Override
    public void defineArguments() {
		addArgument(DELIMITER, "Delimiter for the file (COMMA for ',' which is the default)");
		addArgument(FILE_ENCODING, "File encoding, such as UTF-8 (default), UTF-16, etc.");
	}
	
	/**
	 * This is the method that is called to transform the data in the file.
	 *
	 * @param directoryName      The name of the directory in which the file resides.
	 * @param fileName           The name of the file to be processed.
	 * @param arguments          The arguments specified for this process when it was configured for this feed.
	 * @param offlineRecords     The offline records for the corresponding file.
	 * @param primaryKeyNames    The list of primary key attribute names.
	 * @param messages           Any messages generated as a result of this event.  The messages will be sent to an administrator or user who owns the feed.
	 * @return  The new file name if the processing is successful.   A null value is returned if the processing failed.
	 */
    @Override
    public String processFile(String directoryName, String fileName, HashMap arguments, HashMap offlineRecords, TreeMap primaryKeyNames, StringBuffer messages) {
        String newFileName = null;
        boolean failed = false;

		logReport("Convert CSV to XLSX file.");
		logReport("directory = " + directoryName);
		logReport("file = " + fileName);
		logReport("arguments = " + arguments);
		String line = null;
        String delimiter = (String)arguments.get(DELIMITER);
        
        // A missing or blank delimiter, or the word COMMA in any case, all mean ",". Any other
        // value is used literally.
        if (delimiter == null || delimiter.trim().length() == 0 || delimiter.equalsIgnoreCase(COMMA))
            delimiter = ",";
        
        logReport("delimiter = " + delimiter);
		String fileEncoding = (String)arguments.get(FILE_ENCODING);
		
		if (fileEncoding == null || fileEncoding.trim().length() == 0)
			fileEncoding = "UTF-8";

		BufferedReader br = newInput(directoryName, fileName, fileEncoding);
        // Only the last 100 rows stay in memory and earlier ones go to temporary files, so the
        // file size is not limited by the heap. Rows can only be appended in increasing order.
        SXSSFWorkbook wb = new SXSSFWorkbook(100); // keep 100 rows in memory, older rows are flushed to disk
		CellStyle textFormatStyle = wb.createCellStyle();
		// The text format keeps Excel from reinterpreting values, for example by dropping leading
		// zeros or turning long codes into numbers.
		textFormatStyle.setDataFormat((short) BuiltinFormats.getBuiltinFormat("text"));
		Sheet sh = wb.createSheet();
		int rownum = 0;

		if (br != null) {
			String headerLine = null;
			try {
				headerLine = br.readLine();
			} catch (java.io.IOException e) {
				logError("Failed to read header line from " + fileName + ": " + e.getMessage());
			}
			
			logReport("Header line: " + headerLine);
            String[] header = parseHeader(headerLine, delimiter);
            
			if (header != null) {
			    logReport("File contains " + header.length + " columns");
				Row row = sh.createRow(rownum);

			    for (int c = 0; c < header.length; c++) {
                    Cell cell = row.createCell(c, Cell.CELL_TYPE_STRING);
                    cell.setCellValue(header[c]);
			    }

			    HashMap values = null;
				try {
					// parseMultiLine returns one record per call, which may span several physical
					// lines. null marks the end of input.
					while ((values = parseMultiLine(br, header, delimiter)) != null) {
					    rownum++;
                        row = sh.createRow(rownum);
                        
                        for (int c = 0; c < header.length; c++) {
                            Cell cell = row.createCell(c);
                            cell.setCellType(Cell.CELL_TYPE_STRING);
                            cell.setCellStyle(textFormatStyle);
                            cell.setCellValue((String) values.get(header[c]));
                        }
					}

					// rownum counts data rows only, because the header occupies row 0.
					logReport("Processed " + rownum + " rows.");

				} catch (Exception e) {
					logError("Error when reading line from file: " + e.getMessage());
					failed = true;
				}

			} else {
			    logError("Header line not found in " + fileName);
			    failed = true;
			}
			
			closeInput(br);
			// "items.csv" becomes "items.xlsx", and a name without a dot gets ".xlsx" appended.
			int extIndex = fileName.lastIndexOf('.');
			
			if (extIndex >= 0) {
			    newFileName = fileName.substring(0, extIndex) + ".xlsx";
			} else {
			    newFileName = fileName + ".xlsx";
			}
			
            FileOutputStream out = null;
            logReport("New file name = " + newFileName);
			
			// The workbook is written even after a parse failure, holding the rows read up to that
			// point. The method still returns null in that case.
			try {
			    out = new FileOutputStream(directoryName + "/" + newFileName);
			} catch (FileNotFoundException e) {
			    e.printStackTrace();
			}
			
			if (out != null) {
			    try {
			        wb.write(out);
			    } catch (IOException e) {
			        logError("Failed to create XLSX file: " + e.getMessage());
			        failed = true;
			    }
			} else {
			    logError("Unable to create " + directoryName + "/" + newFileName);
			    failed = true;
			}
			
			try {
			    if (out != null)
			        out.close();
            } catch (IOException e) {}

		} else {
			// newFileName is still null here, so an unreadable input also returns null.
			logError("Unable to read file " + fileName);
		}

		// This removes the temporary files the streaming workbook created. It runs on every path,
		// including when the input could not be read.
		wb.dispose();
		return(failed ? null : newFileName);
    }
}
