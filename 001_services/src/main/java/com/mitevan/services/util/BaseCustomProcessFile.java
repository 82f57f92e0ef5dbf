package com.mitevan.services.util;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Base class for custom file processors. A subclass implements processFile. An instance owns its
 * query pool and every stream opened through newInput or newOutput until cleanup closes them.
 */
public abstract class BaseCustomProcessFile {

	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	
	/**
	 * These settings are read when each instance is constructed. Every instance builds its own
	 * query pool, and any missing setting becomes "notFound".
	 */
	private boolean debugEnabled = servicesProperties.getConfig("debug.enabled","false").equals("true");
	private String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
	private String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
	private String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
	private String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
	private DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
		
	private HashMap outputStreams = new HashMap();
	private HashMap inputStreamReaders = new HashMap();
	
	private Hashtable inactiveItems[] = null;
	private String jobNumber = null;
	private PrintWriter report = null;
	private EmailUtil emailUtil =  EmailUtil.getInstance();
	
	
	/**
	 * Both formats are read from configuration once, when the class loads.
	 */
	protected static final SimpleDateFormat fileTimestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.fileTimestampFormat", "yyyy-MM-dd_HH-mm-ss"));
	private ArrayList argumentList = new ArrayList();
	private boolean includeTimestamp = false;
	
	
	protected static final SimpleDateFormat timestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestamp3Format", "yyyy/MM/dd HH:mm:ss"));
	


	/**
	 * Create an instance of the specified Process Class to handle Custom processing.
	 * @param processClass
	 * @return
	 */
	public static BaseCustomProcessFile getProcessClass (String processClass, StringBuffer errors) {
		BaseCustomProcessFile processFile = null;
		ClassLoader classLoader = BaseCustomProcessFile.class.getClassLoader();

		try {
			Class aClass = classLoader.loadClass(processClass);
			processFile = (BaseCustomProcessFile)aClass.newInstance();
		} catch ( Exception e ) {
			e.printStackTrace();
			 errors.append("Failed to load class: " + processClass + ": " + e.getMessage());
		}

		return processFile;
	}
	


	
	/**
	 * @return the report
	 */
	public PrintWriter getReport() {
		return report;
	}



	/**
	 * @param report the report to set
	 */
	public void setReport(PrintWriter report) {
		this.report = report;
	}



	/**
	 * @return the jobNumber
	 */
	public String getJobNumber() {
		return jobNumber;
	}



	/**
	 * @param jobNumber the jobNumber to set
	 */
	public void setJobNumber(String jobNumber) {
		this.jobNumber = jobNumber;
	}



	/**
	 * Called to process the import file.
	 * 
	 * @param directoryName
	 * @param fileName
	 * @param parameters
	 * @param values
	 * @param keys
	 * @param errors
	 * @return
	 */
	public abstract String processFile(String directoryName, String fileName, HashMap parameters, HashMap values, TreeMap keys, StringBuffer errors);

	
	/**
	 * Every query taken here must be returned with freeQuery.
	 */
	public DBQuery getQuery() {
		return dbQueryPool.getQuery();
	}
	
	public void freeQuery(DBQuery dbQuery) {
		dbQueryPool.freeQuery(dbQuery);
	}
	
	
	/**
	 * Does the specified file exist?
	 * @param directoryName
	 * @param fileName
	 * @return
	 */
	public boolean doesFileExist(String directoryName, String fileName) {
		boolean fileExists = false;
		
		File sourceFile = new File(directoryName, fileName);
		
		return sourceFile.exists();
	}
	
	
	/**
	 * Utility method to output debug messages.
	 * @param message
	 */
	public void logDebug(String message) {
		if ( debugEnabled )
			Debug.err.println(message);
	}
	
	
	/**
	 * Utility method to output report messages.
	 * @param message
	 */
	public void logReport(String message) {
		
		// Each entry is flushed at once so the report shows progress even if the run stops part
		// way. With no report set, entries go only to debug output and are lost when debug is
		// disabled.
		if ( report != null ) {
			
			if ( includeTimestamp )
				report.print(timestampFormat.format(new Date()) + ": ");
			
			report.println(message);
			report.flush();
		} else {
			
			logDebug("REPORT ENTRY: " + message);
		}
	}
	
	
	/**
	 * Utility method to output error messages.
	 * @param message
	 */
	public void logError(String message) {
		Debug.err.println("ERROR: " + message);
	}

	
	/**
	 * Messages are joined with two spaces and the first one gets no separator: "A" then "B" gives
	 * "A  B".
	 */
	public void logError(StringBuffer msgs, String message) {
		Debug.err.println("ERROR: " + message);
		
		if ( msgs.length() > 0 )
			msgs.append("  ");
		msgs.append(message);
	}


	/**
	 * Updates the import status of the current job.
	 * 
	 * @param recordsProcessed
	 * @param recordsUpdated
	 * @param recordsCreated
	 * @param recordsDeleted
	 * @param recordsWithErrors
	 * @param status
	 * @param importErrors
	 */
	public void updateImportStatus(String recordsProcessed, String recordsUpdated, String recordsCreated, String recordsDeleted, String recordsWithErrors, String status, String importErrors) {
		ImportData importData =  new ImportData();

		// Without a job number the status is only written to debug output and is not stored.
		if ( getJobNumber() != null )
			importData.updateImportJobStatus(getJobNumber(), recordsProcessed, recordsUpdated, recordsCreated, recordsDeleted, recordsWithErrors, null, status, importErrors);
		else
			logDebug("IMPORT JOB STATUS: #Processed: " + recordsProcessed + " #Updated: " + recordsUpdated + " #Created: " + recordsCreated + " #Deleted: " + recordsDeleted + " #Errors: " + recordsWithErrors + " Status: " + status + " Errors: " + importErrors);
	}
	
	
	public void updateImportJob(HashMap update) {
		ImportData importData =  new ImportData();

		if ( getJobNumber() != null )
			importData.updateImportJob(getJobNumber(), update);
		else
			logDebug("Update of import job with: " + update + " failed - job not found.");
	}
	
	
	/**
	 * Updates the export status of the current job.
	 * 
	 * @param recordsProcessed
	 * @param recordsWithErrors
	 * @param status
	 * @param exportErrors
	 */
	public void updateExportStatus(String recordsProcessed, String recordsWithErrors,  String status, String exportErrors) {
		ExportData exportData =  new ExportData();

		if ( getJobNumber() != null )
			exportData.updateExportJobStatus(getJobNumber(), recordsProcessed, recordsWithErrors, status, exportErrors);
		else
			logDebug("EXPORT JOB STATUS: #Processed: " + recordsProcessed + " #Errors: " + recordsWithErrors + " Status: " + status + " Errors: " + exportErrors);
	}
	
	
	/**
	 * Updates the export status of the current job.
	 * 
	 * @param recordsProcessed
	 * @param recordsWithErrors
	 * @param status
	 * @param downloadLink
	 * @param exportErrors
	 */
	public void updateExportStatus(String recordsProcessed, String recordsWithErrors, String status, String downloadLink, String exportErrors) {
		ExportData exportData =  new ExportData();

		if ( getJobNumber() != null )
			exportData.updateExportJobStatus(getJobNumber(), recordsProcessed, recordsWithErrors, status, downloadLink, exportErrors);
		else
			logDebug("EXPORT JOB STATUS: #Processed: " + recordsProcessed + " #Errors: " + recordsWithErrors + " Status: " + status + " Errors: " + exportErrors);
	}

	
	public void updateExport(HashMap update) {
		ExportData exportData =  new ExportData();

		if ( getJobNumber() != null )
			exportData.updateExportJob(getJobNumber(), update);
		else
			logDebug("Update of export job with: " + update + " failed - job not found.");
	}
	

	/**
	 * Create a buffered reader for the given file name.
	 * @param directoryName
	 * @param fileName
	 * @return
	 */
	public BufferedReader newInput(String directoryName, String fileName) {
		return newInput(directoryName, fileName, "UTF-8");
	}

	
	/**
	 * Create a buffered reader for the given file name.
	 * @param directoryName
	 * @param fileName
	 * @param charSet
	 * @return
	 */
	public BufferedReader newInput(String directoryName, String fileName, String charSet) {
		// Returns null when the file cannot be opened or the charset is not supported; the error
		// is only printed. The reader is recorded so that closeInput and cleanup can close it
		// later.
		BufferedReader br = null;
		
		File file = new File(directoryName, fileName);
		
		InputStreamReader isr = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
						
			try {
				isr = new InputStreamReader(fis, charSet);
			} catch ( UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if ( isr != null ) {
			br = new BufferedReader(isr);
			
			// Keyed by the returned reader, because that is the only handle callers pass back.
			inputStreamReaders.put(br, isr);
		}
		
		return br;
	}
	
	
	/**
	 * br must be non-null. The reader is removed from tracking so that cleanup does not close it
	 * again.
	 */
	public void closeInput(BufferedReader br) {

		try {
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		InputStreamReader isr = (InputStreamReader) inputStreamReaders.get(br);
		if ( isr != null ) {
			try {
				isr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			inputStreamReaders.remove(br);
		}
	}
	
	
	public PrintWriter newOutput(String directoryName, String fileName) {
		return newOutput(directoryName, fileName, "UTF-8");
	}
	
	
	/**
	 * Opening the file truncates any existing file. The stream is recorded under the returned
	 * writer so that closeOutput and cleanup can close it.
	 */
	public PrintWriter newOutput(String directoryName, String fileName, String encoding) {
		PrintWriter output = null;
		
		File file = new File(directoryName, fileName);

		try {
			FileOutputStream fos;
			
			fos = new FileOutputStream(file);
					
			OutputStreamWriter osw = null;
			
			try {
				osw = new OutputStreamWriter(fos, encoding);
			} catch ( UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			output = new PrintWriter(osw);
			outputStreams.put(output, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return output;
	}
	
	
	/**
	 * Perform cleanup of the object - this should be called at the end of processing
	 * or in a finally block so that all resources are closed.
	 */
	public void cleanup() {
		// Copies are iterated because closeInput and closeOutput remove entries from the tracked
		// maps; walking those maps directly would throw ConcurrentModificationException.
		HashMap closeInputs = new HashMap();
		closeInputs.putAll(inputStreamReaders);
		Iterator inputs = closeInputs.keySet().iterator();
		while ( inputs.hasNext() ) {
			BufferedReader br = (BufferedReader)inputs.next();
				closeInput(br);
		}

		HashMap closeOutputs = new HashMap();
		closeOutputs.putAll(outputStreams);
		Iterator outputs = closeOutputs.keySet().iterator();
		while ( outputs.hasNext() ) {
			PrintWriter output = (PrintWriter)outputs.next();
			closeOutput(output);
		}
	}


	/**
	 * A null writer is ignored. Closing the PrintWriter closes the chain under it, so the later
	 * close of the stream adds nothing.
	 */
	public void closeOutput(PrintWriter output) {

		if ( output != null ) {
			output.close();
			
			FileOutputStream fos= (FileOutputStream) outputStreams.get(output);
			if ( fos != null ) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				outputStreams.remove(output);
			}
		}
	}
	

	/**
	 * Called to add an argument to the list which the process can accept.
	 * 
	 * @param arg
	 * @param description
	 */
	protected void addArgument(String arg, String description) {
		// Each argument is stored as a two-element list holding the argument and then its
		// description.
		ArrayList argument = new ArrayList();
		argument.add(arg);
		argument.add(description);
		
		argumentList.add(argument);
	}
	
	
	/**
	 * Return the argument list for the class.
	 * @return
	 */
	public ArrayList getArguments() {
		
		// defineArguments runs only while the list is empty. A subclass that defines no arguments
		// has it called again on every call, and once any argument exists it is never called
		// again.
		if ( argumentList.size() == 0 ) {
			// Delegate to the children the responsibility
			// of defining the arguments.
			defineArguments();
		}
		
		return argumentList;
	}
	
	
	/**
	 * This method is provided to allow child process 
	 * classes the vehicle for defining the various 
	 * arguments that they accept.
	 */
	public void defineArguments() {
	}
	
	
	/**
	 * Called to retrieve a description of the process.
	 * @return
	 */
	public String getDescription() {
		return "";
	}
	

	private String cleanBomCharacter(String headerLine) {

		// 65279 is U+FEFF, the byte order mark, which a reader leaves as the first character. The
		// line must not be empty, because charAt(0) throws on an empty string.
		if ( headerLine.charAt(0) != 65279 )
			return headerLine;
		else {
			logDebug("Removing initial BOM character.");
			return headerLine.substring(1);
		}
	}
	
	/**
	 * String.split takes a regular expression, so a delimiter such as "|" or "." must be escaped
	 * by the caller. Trailing empty header names are dropped by split.
	 */
	public String[] simpleParseHeader(String headerLine, String delimiter) {
		return cleanBomCharacter(headerLine).split(delimiter);
	}

	public String[] parseHeader(String headerLine, String delimiter) {
		return StringUtils.parseCsvString(cleanBomCharacter(headerLine), delimiter);
	}

	public String[] parseHeader(String headerLine, char delimiter, char textQualifier) {
		return StringUtils.parseCsvStringToArray(cleanBomCharacter(headerLine), delimiter, textQualifier);
	}

	
	/**
	 * Return the header line based on the import template definition.
	 * @param importTemplateName
	 * @return
	 */
	public String[] getHeaderForImportTemplate(String importTemplateName) {
		// Returns the distinct source column names sorted by name, not in file order. Returns an
		// empty array when the template has no columns and null when the query fails. The query
		// goes back to the pool on both paths, and is closed first when it fails.
		String[] header = null;
		
		DBQuery dbQuery = dbQueryPool.getQuery();
		
		// Escape single quotes so the name stays a string literal.
		String safeTemplateName = importTemplateName == null ? null : importTemplateName.replace("'", "''");
		
		StringBuffer sql = new StringBuffer();
		sql.append("select distinct icc.SOURCE_COLUMN_NAME from B_IMPORT_CONFIG_COLUMN icc ");
		sql.append("join B_IMPORT_CONFIG_DETAIL icd on icd.IMPORT_CONFIG_DETAIL_ID = icc.IMPORT_CONFIG_DETAIL_ID ");
		sql.append("join B_IMPORT_CONFIG ic on ic.IMPORT_CONFIG_ID = icd.IMPORT_CONFIG_ID ");
		sql.append("where ic.NAME = '" + safeTemplateName + "' ");
		sql.append("order by icc.SOURCE_COLUMN_NAME ");

		dbQuery.setSql(sql.toString());
		
		DBResultSet results = null;
		try {
			results = dbQuery.executeQuery();
			if ( results != null ) {
				if ( debugEnabled )
					Debug.err.println("Found " + results.getRowCount() + " columns.");
				
				header = new String[results.getRowCount()];

				
				int index = 0;
				while ( results.next())
				{
					// Column 0 is the only column the query selects.
					header[index] = results.getString(0);
					
					index++;
				}
			}
		} catch (Exception e) {
			Debug.err.println("Failed to retrieve import template columns: " + e.getMessage());
			
			dbQuery.close();
		}
		
		dbQueryPool.freeQuery(dbQuery);
		
		return header;
	}
	

	/**
	 * Return the header line based on the import template definition.
	 * @param importTemplateName
	 * @param delimiter
	 * @return
	 */
	public String getHeaderForImportTemplateAsCsvString(String importTemplateName, String delimiter) {
		// Returns null, not an empty string, when the template has no columns or the query fails.
		String result = null;
		
		String[] header = getHeaderForImportTemplate(importTemplateName);
		
		if ( header != null && header.length > 0 ) {
			
			StringBuilder sb = new StringBuilder();
			
			for ( int i = 0; i < header.length; i++ ) {
				
				if ( i > 0 )
					sb.append(delimiter);
				
				sb.append(header[i]);
			}
			
			result = sb.toString();
		}
		
		
		return result;
	}


	/**
	 * Return a map of header names to null values.
	 * @param header
	 * @return
	 */
	public HashMap<String,String> getMapForHeader(String[] header) {
		// Duplicate header names collapse into a single key.
		HashMap<String,String> headerMap = new HashMap<String,String>();
		
		if ( header != null ) {
			// Add the column headers to the map.
			for ( int c = 0; c < header.length; c++ ) {
				headerMap.put(header[c], null);
			}
		}
		
		return headerMap;
	}
	

	
	/**
	 * Parse a line from the input file containing one or more columns and place the
	 * values from the columns in a map based on the provided header.
	 * 
	 * @param line
	 * @param header
	 * @param delimiter
	 * 
	 * @return
	 */
	public HashMap parseLine(String line, String[] header, String delimiter) {
		return parseLine(line, header, delimiter, false);
	}

	
	/**
	 * Parse a line from the input file containing columns and place the
	 * values from the columns in a map based on the provided header.
	 * 
	 * @param line
	 * @param header
	 * @param delimiter
	 * @param trimWhiteSpace
	 * 
	 * @return
	 */
	public HashMap parseLine(String line, String[] header, String delimiter, boolean trimWhiteSpace) {
		// Columns beyond the header are ignored. Header names past the last parsed column get no
		// key at all, not a null value. The result is never null.
		HashMap parsedLine = new HashMap();
		
		String[] columns = StringUtils.parseCsvString(line, delimiter);
		
		// If we were able to parse some columns, then put them in a map.
		if ( columns != null && columns.length > 0 ) {
			for ( int i = 0; i < columns.length && i < header.length; i++ ) {
				
				String value = columns[i];
				
				if ( value != null && trimWhiteSpace )
					value = value.trim();
				
				parsedLine.put(header[i], value);
			}
		}
		
		return parsedLine;
	}

	
	/**
	 * Read a line (or lines) from the input file containing one or more columns - allows values 
	 * to span lines - and place the values from the columns in a map based on the provided 
	 * header.
	 * 
	 * @param br
	 * @param header
	 * @param delimiter
	 * 
	 * @return
	 */
	public HashMap parseMultiLine(BufferedReader br, String[] header, String delimiter) {
		HashMap parsedLine = null;
		
		String[] columns = StringUtils.parseCsvString(br, delimiter);
		
		// If we were able to parse some columns, then put them in a map.
		if ( columns != null && columns.length > 0 ) {
			parsedLine = new HashMap();
			for ( int i = 0; i < columns.length && i < header.length; i++ ) {
				parsedLine.put(header[i], columns[i]);
			}
		}
		
		return parsedLine;
	}
	
	
	/**
	 * Read a line (or lines) from the input file containing one or more columns - allows values 
	 * to span lines - and place the values from the columns in a map based on the provided 
	 * header.
	 * 
	 * @param br
	 * @param header
	 * @param delimiter
	 * @param textQualifier
	 * 
	 * @return
	 */
	public HashMap parseMultiLine(BufferedReader br, String[] header, char delimiter, char textQualifier) {
		HashMap parsedLine = null;
		
		String[] columns = StringUtils.parseCsvString(br, delimiter, textQualifier);
		
		// If we were able to parse some columns, then put them in a map.
		if ( columns != null && columns.length > 0 ) {
			parsedLine = new HashMap();
			for ( int i = 0; i < columns.length && i < header.length; i++ ) {
				parsedLine.put(header[i], columns[i]);
			}
		}
		
		return parsedLine;
	}
	
	
	/**
	 * Method used to post-process the parsedLine and remove leading and trailing
	 * spaces from all the columns.
	 * @param parsedLine
	 */
	public void removeSpaces(HashMap parsedLine) {
		// Replacing the value of a key that already exists does not change the map's structure, so
		// this loop can write while it iterates.
		Iterator keys = parsedLine.keySet().iterator();
		
		while ( keys.hasNext() ) {
			String key = (String)keys.next();
			
			String value = (String)parsedLine.get(key);
			if ( value != null ) {
				value = value.trim();
				parsedLine.put(key,value);
			}
		}
	}

	
	/**
	 * character is a regular expression, not a literal, so "." would remove every character of
	 * each value.
	 */
	public void removeCharacter(HashMap parsedLine, String character) {
		Iterator keys = parsedLine.keySet().iterator();
		
		while ( keys.hasNext() ) {
			String key = (String)keys.next();
			
			String value = (String)parsedLine.get(key);
			if ( value != null ) {
				value = value.replaceAll(character, "");
				parsedLine.put(key,value);
			}
		}
	}
	
	
	/**
	 * Y or YES in any case becomes "1". Anything else, including a missing value, becomes "0", and
	 * the column is always written.
	 */
	public void convertToBoolean(HashMap parsedLine, String column) {
		
		String booleanValue = "0";
		
		String value = (String)parsedLine.get(column);
		
		if ( value != null && (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("YES")) )
			booleanValue = "1";
		
		parsedLine.put(column, booleanValue);
	}
	
	
	public void insertDecimal(HashMap parsedLine, String column, int decimalPosition) {
		String value = (String) parsedLine.get(column);
		
		if ( value != null && value.length() > decimalPosition ) {
			
			// Counts decimal places from the right: "12345" with 2 becomes "123.45". A value no
			// longer than decimalPosition, such as "45" with 2, is left unchanged.
			value = value.substring(0,value.length() - decimalPosition) + "." + value.substring(value.length() - decimalPosition);
			
			parsedLine.put(column, value);
		}		
	}
	
	
	public void clearBadDate(HashMap parsedLine, String column) {
		String value = (String) parsedLine.get(column);
		
		// Any value that is not exactly 10 characters long, such as "1/2/2020", is cleared, as is
		// "00/00/0000". The key stays in the map with a null value.
		if ( value != null && (value.equals("00/00/0000") || value.length() != 10) ) {
			value = null;
			parsedLine.put(column, value);
		}
	}
	
	
	/**
	 * The scan stops before the last character, so an all-zero value keeps one digit: "000"
	 * becomes "0" and "0012" becomes "12". Null or empty values are left as they are.
	 */
	public void dropLeadingZeros(HashMap parsedLine, String column) {
		String value = (String) parsedLine.get(column);
		
		if ( value != null && value.length() > 0 ) {
			int lastZero = -1;
			for ( int i = 0; i < value.length() - 1; i++ ) {
				if ( value.charAt(i) == '0')
					lastZero = i;
				else
					break;
			}
			
			if ( lastZero >= 0 ) {
				value = value.substring(lastZero + 1);
				parsedLine.put(column, value);
			}
		}

	}
	
	
	/**
	 * Determines if the record matches a previously inactive item and sets
	 * the reactivate flag on it if so.
	 * 
	 * @param parsedLine
	 * @param inactiveRecords
	 * @param primaryKey
	 * @param reactivateColumnName
	 */
	public void reactivateRecord(HashMap parsedLine, HashMap inactiveRecords, TreeMap primaryKey, String reactivateColumnName) {
		
		// The lookup key lists the primary key attributes in the TreeMap's sorted order as
		// "name=value;", for example "ID=12;SITE=A;". The keys in inactiveRecords must be built
		// the same way. A missing value appears as "null". The reactivate column is always set, to
		// "1" or "0".
		String reactivated = "0";
		
		StringBuffer key = new StringBuffer();
		Iterator keys = primaryKey.keySet().iterator();
		while ( keys.hasNext() ) {
			String attributeName = (String)keys.next();
			
			key.append(attributeName + "=" + parsedLine.get(attributeName) + ";");
		}
		
		if ( inactiveRecords.containsKey(key.toString()) ) {
			reactivated = "1";
			logDebug("reactivate record=" + parsedLine);
		}
		
		parsedLine.put(reactivateColumnName, reactivated);
	}

	
	/**
	 * Write a single line containing the header to the output file.
	 * @param output
	 * @param columns
	 * @param delimiter
	 */
	public void outputHeaderLine(PrintWriter output, String[] columns, String delimiter) {
		
		// Only a value that contains the delimiter is quoted. A value that contains a quote but no
		// delimiter is written as it is. Every column name must be non-null.
		for ( int i = 0; i < columns.length; i++) {
			if ( i > 0 )
				output.print(delimiter);
			
			String value = columns[i];
			
			if ( value.contains(delimiter) )
			{
				value = "\"" + value.replaceAll("\\\"", "\"\"") + "\"";
			}
			
			output.print(value);
		}
		
		output.println();
	}
	
	
	/**
	 * Write a single line containing the header to the output file.
	 * @param output
	 * @param columns
	 * @param delimiter
	 * @param textQualifier
	 */
	public void outputHeaderLine(PrintWriter output, String[] columns, char delimiter, char textQualifier) {
		
		// As in the String version, only the delimiter triggers quoting, never the text qualifier
		// alone.
		for ( int i = 0; i < columns.length; i++ ) {
			if ( i > 0 )
				output.print(delimiter);
			
			String value = columns[i];
			
			// if the value contains the delimiter, then we need to
			// wrap it in text qualifiers.
			if ( value.indexOf(delimiter) > -1 ) {
				// if the value contains text qualifiers, then we need to
				// embed them.
				
				// This replaceAll expression escapes the text qualifier in
				// case it is a special character, then tells it to
				// replace it with two of the same character...so for
				// example, if the text qualifier is a double quote " then
				// the expression will look like "\"" and it will replace all
				// " in the input with two double quotes "".
				value = textQualifier + value.replaceAll("\\" + textQualifier, "" + textQualifier + textQualifier) + textQualifier;
			}

			
			output.print(value);
		}
		
		output.println();
	}
	
	
	/**
	 * Write a line to the output file given the parsedLine and the ordering
	 * specified in the columns array.
	 * 
	 * @param output
	 * @param parsedLine
	 * @param columns
	 * @param delimiter
	 */
	public void outputParsedLine(PrintWriter output, HashMap parsedLine, String[] columns, String delimiter) {
		
		// A null or missing value is written as an empty field, so null and "" cannot be told
		// apart in the output. A value containing a quote, the delimiter, CR or LF is quoted with
		// inner quotes doubled: a"b becomes "a""b".
		for ( int i = 0; i < columns.length; i++) {
			if ( i > 0 )
				output.print(delimiter);
			
			String value = (String)parsedLine.get(columns[i]);
			if ( value == null )
				value = "";
			
			if ( value.indexOf ('\"') >= 0 || value.indexOf(delimiter) >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 )
			{
				value = "\"" + value.replaceAll("\\\"", "\"\"") + "\"";
			}
			
			output.print(value);
		}
		
		output.println();
	}
	
	
	/**
	 * Write a line to the output file given the parsedLine and the ordering
	 * specified in the columns array.
	 * 
	 * @param output
	 * @param parsedLine
	 * @param columns
	 * @param delimiter
	 * @param textQualifier
	 */
	public void outputParsedLine(PrintWriter output, HashMap parsedLine, String[] columns, char delimiter, char textQualifier) {
		
		for ( int i = 0; i < columns.length; i++) {
			if ( i > 0 )
				output.print(delimiter);
			
			String value = (String)parsedLine.get(columns[i]);
			if ( value == null )
				value = "";
			
			// if the value contains either the text qualifier, the
			// delimiter or a line break, then we need to wrap it in text qualifiers.
			if ( value.indexOf(textQualifier) >= 0 || value.indexOf(delimiter) >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 ) {
				// if the value contains text qualifiers, then we need to
				// embed them.
				
				// This replaceAll expression escapes the text qualifier in
				// case it is a special character, then tells it to
				// replace it with two of the same character...so for
				// example, if the text qualifier is a double quote " then
				// the expression will look like "\"" and it will replace all
				// " in the input with two double quotes "".
				value = textQualifier + value.replaceAll("\\" + textQualifier, "" + textQualifier + textQualifier) + textQualifier;
			}
			
			output.print(value);
		}
		
		output.println();
	}
	
	/**
	 * Extract the file and return a list of files in the extraction directory. However,
	 * if the specified file does not need extracted, then a list with only the original
	 * filename will be returned.
	 * 
	 * @param directoryName
	 * @param fileName
	 * @param msgs
	 * @return
	 */
	protected ArrayList extractFiles(String directoryName, String fileName, StringBuffer msgs) {
		return extractFiles(directoryName, fileName, null, msgs);
	}

	
	/**
	 * Extract the file and return a list of files in the extraction directory. However,
	 * if the specified file does not need extracted, then a list with only the original
	 * filename will be returned.
	 * 
	 * @param directoryName
	 * @param fileName
	 * @param fileEncoding
	 * @param msgs
	 * @return
	 */
	protected ArrayList extractFiles(String directoryName, String fileName, String fileEncoding, StringBuffer msgs) {
		// Only a lowercase ".zip" suffix triggers extraction. With the default format, "data.zip"
		// unpacks into "data_" followed by the yyyy-MM-dd_HH-mm-ss timestamp, so repeated runs get
		// separate directories. The result lists the absolute paths of the direct entries of that
		// directory, in no guaranteed order. If extraction fails or the directory is empty, the
		// list is empty and the reason is added to msgs. A file that is not a zip is returned as
		// directory + "/" + fileName.
		ArrayList fileNames = new ArrayList();
		
		// If the input file is compressed, uncompress it first.
		if ( fileName.endsWith(".zip") ) {

			int index = fileName.lastIndexOf('.');
			String newName = fileName;
			// A name whose only dot is the first character keeps its full name.
			if ( index > 0 )
				newName = fileName.substring(0, index);
			String targetDirectoryName = directoryName + "/" + newName + "_" + fileTimestampFormat.format(new Date());

			logReport("Source file is compressed - uncompressing: " + fileName + " in " + directoryName + " to " + targetDirectoryName);
			logDebug("Source file is compressed - uncompressing: " + fileName + " in " + directoryName + " to " + targetDirectoryName);

			targetDirectoryName = emailUtil.uncompressFileWithEncoding(fileName, directoryName, targetDirectoryName, fileEncoding);
			if ( targetDirectoryName != null ) {
				File uncompressFile = new File(targetDirectoryName);
				File[] files = uncompressFile.listFiles();
				
				if ( files != null && files.length > 0 ) {
					for ( int f = 0; f < files.length; f++ )
						fileNames.add(files[f].getAbsolutePath());
				} else {
					logError(msgs, "Unable to find file in compressed file.");
					targetDirectoryName = directoryName;
				}
			} else {
				logError(msgs, "Failed to uncompress the file: " + fileName + ".");
				targetDirectoryName = directoryName;
			}
		} else {
			fileNames.add(directoryName + "/" + fileName);
		}
		
		return fileNames;
	}

	
	/**
	 * @return the includeTimestamp
	 */
	public boolean isIncludeTimestamp() {
		return includeTimestamp;
	}



	/**
	 * @param includeTimestamp the includeTimestamp to set
	 */
	public void setIncludeTimestamp(boolean includeTimestamp) {
		this.includeTimestamp = includeTimestamp;
	}
}
