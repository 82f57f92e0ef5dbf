package com.mitevan.services.util;

import bsh.NameSpace;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBCursorResultSet;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.util.Debug;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * This scheduled service provides the following export functions:
 *
 * Using the export information specified in an exportJob, generates an output file
 * and writes it to the specified location.
 *
 * The following types of sources are supported:
 * - view in database,
 * - a table in the data mart database.
 *
 * The following types of output files are supported:
 * - comma-delimited
 * - tab-delimited
 * - XLSX
 *
 * An export can either be:
 * - full export which writes out all rows the view or a table,
 * - delta export which includes only rows created or modified since the
 *   last successful export.  In the view SQL, [DELTA_DATETIME] is replaced with the
 *   last export datetime and [EXPORT_DATETIME] with the export execution datetime.
 *
*/

public class ExportData {

	protected final static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	protected final static String timestamp1970 = servicesProperties.getConfig("epim.timestamp1900", "01/01/1970 00:00:00");
	protected final static SimpleDateFormat timestampFormat3 = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
	protected final static SimpleDateFormat fileTimestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.fileTimestampFormat", "yyyy-MM-dd_HH-mm-ss"));
	protected final static String directoryName = servicesProperties.getConfig("export.directoryName");
	private static DBQueryPool dbQueryPool = new DBQueryPool(ExportData.dbDriver, ExportData.dbUrl, ExportData.dbUserName, ExportData.dbUserPassword);
	private static DBQueryPool dataMartQueryPool = new DBQueryPool(ExportData.dataMartDriver, ExportData.dataMartUrl, ExportData.dataMartUserName, ExportData.dataMartUserPassword);
	private HashMap<String, String> properties = null;
	private EmailUtil emailUtil = EmailUtil.getInstance();
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
	private boolean isJobCompleted = false;

	/**
	 * Updates the # Processed, # Errors, Export Status and/or Export Errors fields in the Scheduled Export Jobs
	 * repository.   Does nothing if all arguments are null.
	 *
	 * @param exportJob - the unique key for the scheduled export job objects.
	 * @param recordsProcessed - the status to set the # Processed field in the Scheduled Export Jobs repository to.
	 * @param recordsWithErrors - the status to set the # Errors field in the Scheduled Export Jobs repository to.
	 * @param status - the status to set the Export Status field in the Scheduled Export Jobs repository to.
	 * @param exportErrors - the status to set the Export Errors field in the Scheduled Export Jobs repository to.
	 */
	public void updateExportJobStatus(String exportJob, String recordsProcessed, String recordsWithErrors, String status, String exportErrors) {
		updateExportJobStatus(exportJob, recordsProcessed, recordsWithErrors, status, null, exportErrors);
	}

	/**
	 * Updates the # Processed, # Errors, Export Status and/or Export Errors fields in the Scheduled Export Jobs
	 * repository.   Does nothing if all arguments are null.
	 *
	 * @param exportJob - the unique key for the scheduled export job objects.
	 * @param recordsProcessed - the status to set the # Processed field in the Scheduled Export Jobs repository to.
	 * @param recordsWithErrors - the status to set the # Errors field in the Scheduled Export Jobs repository to.
	 * @param status - the status to set the Export Status field in the Scheduled Export Jobs repository to.
	 * @param downloadLink - the link to set the Download Link field in the Scheduled Export Jobs repository to.
	 * @param exportErrors - the status to set the Export Errors field in the Scheduled Export Jobs repository to.
	 */
	public void updateExportJobStatus(String exportJob, String recordsProcessed, String recordsWithErrors, String status, String downloadLink, String exportErrors) {
		// update the status fields in the repository
		HashMap<String,String> update = new HashMap<String,String>();
		if (recordsProcessed != null) { update.put("# Processed", recordsProcessed); }
		if (recordsWithErrors != null) { update.put("# Errors", recordsWithErrors); }
		if (status != null) { update.put("Export Status", status); }
		if (downloadLink != null) { update.put("Download Link", downloadLink); }
		if (exportErrors != null) { update.put("Export Errors", exportErrors); }
		updateExportJob(exportJob, update);
	}

	/**
	 * Updates the data in the Scheduled Export Job item with the export job string.
	 *
	 * @param exportJob the export job to update.
	 * @param update the set of values for the fields to update.
	 */
	void updateExportJob(String exportJob, HashMap<String,String> update) {
		// update the status fields in the repository
		if (update.size() > 0) {
			update.put("Last Export Update Datetime", timestampFormat3.format(new Date()));
			StringBuffer errors = new StringBuffer();
			if (!getEpimHelper().updateItemByKey("Scheduled Export Jobs", "Export Job", exportJob, update, false, false, errors)) {
				Debug.err.println("Failed to update export record for " + exportJob + ": " + errors);
			}
		}
	}

	public Hashtable<String, String> prepareExportEmail(NameSpace nameSpace) {
		// put any required values in here and return the Hashtable
		Hashtable<String, String> ht = new Hashtable<String, String>();
		properties = retrieveWorkItemProperties(nameSpace);
		String action = properties.get("action");
		String exportJob = properties.get("Export Job");
		String fileName = properties.get("fileName");
		String reportFileName = "Export_" + exportJob + ".log";
		String body = null;
		String subject = null;
		String emailBody = null;
		String emailSubject = null;
		String sendEmail;
		String[] projectionList = getEpimHelper().allAttributesForRepository("Scheduled Export Jobs");
		Hashtable<String, String> export = getEpimHelper().getItemByKey("Scheduled Export Jobs", "Export Job", exportJob, projectionList);
		if (export == null) {
			export = new Hashtable<String, String>();
			export.put("Export Errors", "Unable to retrieve export job " + exportJob);
			Debug.err.println("FAILED To retrieve export job: " + exportJob);
		}
		String exportName = export.get("Export Name");
		subject =  "Successful Export: " + exportName;
		String emailNotifySuccess = export.get("Email Notify Success");
		if(emailNotifySuccess == null){
			emailNotifySuccess = "Yes";
		}
		String emailNotifyFailure = export.get("Email Notify Failure");
		if(emailNotifyFailure == null){
			emailNotifyFailure = "Yes";
		}
		String userName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Manager Login");
		String userEmail = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Email To");
		if (userEmail == null || userEmail.trim().length() == 0) {
			if (userName == null || userName.trim().length() == 0) {
				Debug.err.println("User not defined");
			} else {
				if (emailUtil.isValidRole(userName)) {
					userEmail = emailUtil.getEmailAddressesForRole(userName);
				} else {
					userEmail = emailUtil.getEmailAddressForLogin(userName);
				}
			}
		}
		if (userEmail == null) {
			String message = "No e-mail address found for user " + userName;
			Debug.err.println(message);
			String notice = (String)properties.get("email.notice");
			if (notice != null) {
				notice = notice + "\n" + message;
			} else {
				notice = message;
			}
			ht.put("email.notice", notice);
			userEmail = servicesProperties.getConfig("email.toDefault", "noDefaultDefined@mail.example");
		}
		ht.put("email.to", userEmail); // default
		emailSubject = null;
		emailBody = null;
		sendEmail = emailNotifySuccess;
		switch (action) {
			case "Email":
				String emailRecipient = (String) properties.get("email.to");
				body = "Export file " + fileName + " sent via e-mail to: " + emailRecipient;
				break;
			case "File":
				String targetPath = (String) properties.get("Target Path");
				body = "Export file " + fileName + " copied to " + targetPath + " on the WEB Server.";
				break;
			case "FTP": {
				String ftpServer = (String) properties.get("Target FTP");
				targetPath = (String) properties.get("Target Path");
				body = "Export file " + fileName + " uploaded to " + targetPath + " on the FTP server: " + ftpServer + ".";
				break;
			}
			case "S3": {
				String s3BucketName = (String) properties.get("Target S3 Bucket Name");
				targetPath = (String) properties.get("Target Path");
				String targetEndpoint = (String) properties.get("Target S3 Endpoint");
				String targetRegion = (String) properties.get("Target S3 Region");
				if (targetRegion == null || targetRegion.trim().length() == 0) {
					targetRegion = "[Default]";
				}
				String transferStatus = (String) properties.get("transferStatus");
				String filesFound = (String) properties.get("filesFound");
				String filesTransferred = (String) properties.get("filesTransferred");
				String errorMessage = (String) properties.get("errorMessage");
				if (transferStatus.equals("SUCCESS")) {
					body = "Export file " + fileName + " uploaded to S3 folder \"" + targetPath + "\" on the Amazon S3 bucket: " + s3BucketName + " in Region: " + targetRegion + " with Endpoint: " + targetEndpoint + ".";
				} else {
					// override the standard Successful e-mail message
					emailSubject = "Failed Scheduled Export: " + exportName;
					sendEmail = emailNotifyFailure;
					body = "Export file " + fileName + " failed uploaded to folder \"" + targetPath + "\" on the Amazon S3 bucket: " + s3BucketName + " in Region: " + targetRegion + ".   with Endpoint: " + targetEndpoint + " Files Found: " + filesFound + " Files Transferred: " + filesTransferred + "  Errors: " + errorMessage;
					updateExportJobStatus(exportJob, null, null, "Error", null, body);
				}
				break;
			}
			case "Azure": {
				String azureConnectionString = (String) properties.get("Target Azure Connection String");
				String azureContainer = (String) properties.get("Target Azure Container");
				targetPath = (String) properties.get("Target Path");
				String transferStatus = (String) properties.get("transferStatus");
				String filesFound = (String) properties.get("filesFound");
				String filesTransferred = (String) properties.get("filesTransferred");
				String errorMessage = (String) properties.get("errorMessage");
				if (transferStatus.equals("SUCCESS")) {
					body = "Export file " + fileName + " uploaded to Azure \"" + targetPath + "\" on the Azure Container: " + azureContainer;
				} else {
					// override the standard Successful e-mail message
					emailSubject = "Failed Scheduled Export: " + exportName;
					sendEmail = emailNotifyFailure;
					body = "Export file " + fileName + " failed uploaded to folder \"" + targetPath + "\" on the Azure Container: " + azureContainer + " Files Found: " + filesFound + " Files Transferred: " + filesTransferred + "  Errors: " + errorMessage;
					updateExportJobStatus(exportJob, null, null, "Error", null, body);
					body = "Export file empty - processing stopped.";
				}
				break;
			}
			case "None":
				// Exported file is empty so exit
				body = "Export file empty - processing stopped.";
				break;
			default:
				// Failure
				// override the standard Successful e-mail message
				emailSubject = "Failed Scheduled Export: " + exportName;
				String errors = (String) export.get("Export Errors");
				emailBody = "The export " + exportName + "(" + exportJob + ") failed: " + errors;
				sendEmail = emailNotifyFailure;
				break;
		}
		if (emailSubject == null) {
			emailSubject = export.get("Email Subject");
			if (emailSubject != null) {
				emailSubject = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Email Subject");
			} else {
				emailSubject = subject;
			}
		}
		if (emailBody == null) {
			emailBody = export.get("Email Body");
			if (emailBody != null) {
				emailBody = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Email Body");
			} else {
				emailBody = body;
			}
		}
		String attachFiles = "";
		String attachLogs = export.get("Email Attach Logs");
		if (attachLogs != null && attachLogs.equals("Yes")) {
			String systemLogDirectoryName = export.get("System Log Directory");
			String systemLogFile = export.get("System Log File");
			if (systemLogDirectoryName != null && systemLogDirectoryName.trim().length() > 0 && systemLogFile != null && systemLogFile.trim().length() > 0) {
				attachFiles = attachFiles + "\n" + systemLogDirectoryName + "/" + systemLogFile;
			}
			attachFiles = attachFiles + "\n" + directoryName + "/" + reportFileName;
		}
		ht.put("attachFiles", attachFiles);
		ht.put("email.subject", emailSubject);
		ht.put("email.body", emailBody);
		ht.put("sendEmail", sendEmail);
		return ht;
	}

	/**
	 * This method queries the database and creates a file whose contents will be uploaded to the target location.
	 *
	 * The following properties are read from the Scheduled Export Jobs repository for each view to export:
	 * 1. Export Type: 'View' queries the database, anything else queries the data mart.
	 * 2. View SQL must be a valid SQL query.
	 * 3. View Format must be TAB, COMMA, or XLSX.
	 * 4. Delta Export (Full or Delta)
	 * 5. Last Export Datetime indicates the last time this export job ran.
	 *
	 * @param fileName the name of file to be created in the export directory.
	 * @param export the set of export job attribute-values.
	 * @param ht the set of work item properties.
	 * @param report the PrintWriter log for the export process.
	 * @param exportErrors the contents of any errors from the export process.
	 * @return name of the export file.
	 */
	public String exportView(String fileName, Hashtable<String,String> export, Hashtable<String,String> ht, PrintWriter report, StringBuffer exportErrors) {
		String actualFileName = null;
		String exportType = export.get("Export Type");
		String exportJob = export.get("Export Job");
		String deltaExport = export.get("Delta Export");
		String lastExportDatetimeStr = export.get("Last Export Datetime");
		String exportExecutionDatetimeStr = export.get("Export Execution Datetime");
		String exportEncoding = export.get("Export Encoding");
		if (lastExportDatetimeStr == null || lastExportDatetimeStr.trim().length() == 0) {
			lastExportDatetimeStr = timestamp1970;
		}
		report.println("Export Job: " + exportJob);
		report.println("Last Export: " + lastExportDatetimeStr);
		report.println("This Export: " + exportExecutionDatetimeStr);

		// Set delimiter according to View Format attribute
		boolean isXlsxTarget = false;
		String fileExtension = ".csv";
		String delimiter = export.get("View Format");
		if (delimiter != null && delimiter.equals("TAB")) {
			delimiter = "\t";
		} else if (delimiter == null || delimiter.equals("COMMA")) {
			delimiter = ",";
		}
		if (delimiter.equals("XLSX")) {
			isXlsxTarget = true;
			fileExtension = ".xlsx";
		}
		report.println("Delimiter: " + delimiter);

		// get the viewSql from manager item
		String viewSql = export.get("View SQL");
		report.println("View SQL: " + viewSql);

		int index = fileName.lastIndexOf(".");
		if (index < 0) {
			actualFileName = fileName + fileTimestampFormat.format(new Date()) + fileExtension;
		} else {
			actualFileName = fileName.substring(0, index) + fileTimestampFormat.format(new Date()) + fileExtension;
		}

		// edit the SQL for the delta export
		if (deltaExport != null && !deltaExport.equals("Full") && viewSql != null) {
			viewSql = viewSql.replaceAll("\\[DELTA_DATETIME]", lastExportDatetimeStr).replaceAll("\\[EXPORT_DATETIME]", exportExecutionDatetimeStr);
		}

		// execute the viewSql
		DBQuery dbQuery;
		DBQueryPool queryPool;
		if (exportType.equals("View")) {
			queryPool = dbQueryPool;
		} else {
			// Exports from the Data Mart
			queryPool = dataMartQueryPool;
		}
		dbQuery = queryPool.getQuery();
		if (debugEnabled) { Debug.err.println("Before viewSql=" + viewSql); }
		viewSql = ScheduledActivitiesHelper.substituteParameters(export, "View SQL", viewSql);
		report.println("Post-substitution view SQL: " + viewSql);
		if (debugEnabled) { Debug.err.println("After viewSql=" + viewSql); }
		dbQuery.setSql(viewSql, true);
		DBCursorResultSet results = null;
		try {
			results = dbQuery.executeCursorQuery();
		} catch (SQLException e) {
			dbQuery.close();
			Debug.err.println("Unable to query view: " + e.getMessage());
			exportErrors.append("Unable to query view: " + e.getMessage());
			actualFileName = null;
		}
		if (results != null) {
			if (debugEnabled) { Debug.err.println("Query execution successful"); }
			int rownum = 0;
			String value;
			if (isXlsxTarget) {
				report.println("Generating Excel File");
				SXSSFWorkbook outWb = new SXSSFWorkbook(100);
				CellStyle textFormatStyle = outWb.createCellStyle();
				textFormatStyle.setDataFormat((short) BuiltinFormats.getBuiltinFormat("text"));
				Sheet outSh = outWb.createSheet();
				Row headerRow = outSh.createRow(rownum++);
				for (int c = 0; c < results.getColumnCount(); c++) {
					Cell outCell = headerRow.createCell(c, Cell.CELL_TYPE_STRING);
					try {
						outCell.setCellValue(results.getColumnName(c));
					} catch (Exception e) {
						Debug.err.println("Failed to retrieve column header " + c + ": " + e.getMessage());
						report.println("Failed to retrieve column header " + c + ": " + e.getMessage());
						e.printStackTrace();
					}
				}
				long elapsed = System.currentTimeMillis();
				int totalRecordCount = 0;
				while (results.next()) {
					Row outRow = outSh.createRow(rownum++);
					for (int c = 0; c < results.getColumnCount(); c++) {
						value = null;
						try {
							value = results.getString(c);
						} catch (Exception e) {
							Debug.err.println("Failed to retrieve column " + c + " in row " + rownum + ": " + e.getMessage());
							report.println("Failed to retrieve column " + c + " in row " + rownum + ": " + e.getMessage());
							e.printStackTrace();
						}
						Cell outCell = outRow.createCell(c);
						outCell.setCellStyle(textFormatStyle);
						if (value != null) {
							outCell.setCellType(Cell.CELL_TYPE_STRING);
							outCell.setCellValue(value);
						} else {
							outCell.setCellType(Cell.CELL_TYPE_BLANK);
						}
					}
					totalRecordCount++;
					if (System.currentTimeMillis() - elapsed > 10000) {
						elapsed = System.currentTimeMillis();
						updateExportJobStatus(exportJob, "" + totalRecordCount, "0", null, exportErrors.toString());
					}
				}
				results.close();
				HashMap<String, String> update = new HashMap<>();
				update.put("# Exported", Integer.toString(totalRecordCount));
				report.println("Total Records Processed: " + totalRecordCount);
				StringBuffer errors = new StringBuffer();
				getEpimHelper().updateItemByKey("Scheduled Export Jobs", "Export Job", exportJob, update, false, false, errors);
				if (debugEnabled) { Debug.err.println("Generate XLSX file."); }
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(directoryName + "/" + actualFileName);
				} catch (FileNotFoundException e) {
					Debug.err.println("Failed to create file: " + directoryName + "/" + actualFileName + ": " + e.getMessage());
					report.println("Failed to create file: " + directoryName + "/" + actualFileName + ": " + e.getMessage());
					exportErrors.append("Failed to create file: " + directoryName + "/" + actualFileName + ": " + e.getMessage() + ";  ");
					e.printStackTrace();
				}
				if (out != null) {
					try {
						outWb.write(out);
					} catch (IOException e) {
						Debug.err.println("Failed to update XLSX file: " + e.getMessage());
						report.println("Failed to update XLSX file: " + e.getMessage());
						exportErrors.append("Failed to update XLSX file: " + e.getMessage() + ";  ");
					}
				} else {
					Debug.err.println("Unable to create " + directoryName + "/" + actualFileName);
					report.println("Unable to create " + directoryName + "/" + actualFileName);
					exportErrors.append("Unable to create " + directoryName + "/" + actualFileName + ";  ");
				}
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					// ignore
				}
			} else {
				if (debugEnabled) { Debug.err.println("Creating export file: " + directoryName + "/" + actualFileName + " encoding=" + exportEncoding); }
				report.println("File Encoding: " + exportEncoding);
				File file = new File(directoryName, actualFileName);
				FileOutputStream exportFos = null;
				OutputStreamWriter osw = null;
				PrintWriter exportWriter = null;
				try {
					exportFos = new FileOutputStream(file);
					osw = null;
					try {
						if (exportEncoding == null || exportEncoding.trim().length() == 0) {
							exportEncoding = "UTF-8";
						}
						osw = new OutputStreamWriter(exportFos, exportEncoding);
					} catch (UnsupportedEncodingException e) {
						Debug.err.println("Invalid encoding option: " + exportEncoding + ": " + e.getMessage());
						e.printStackTrace();
					}
					if (debugEnabled) { Debug.err.println("Creating export writer"); }
					if (osw != null) {
						exportWriter = new PrintWriter(osw);
					}
				} catch (FileNotFoundException e) {
					Debug.err.println("Unable to create a file output stream for: " + directoryName + "/" + actualFileName + ": " + e.getMessage());
					e.printStackTrace();
				}
				if (exportWriter != null) {
					try {
						// output the header
						if (debugEnabled) { Debug.err.println("Output header.  ColumnCount=" + results.getColumnCount()); }
						for (int i = 0; i < results.getColumnCount(); i++) {
							if (i > 0) { exportWriter.print(delimiter); }
							value = results.getColumnName(i);
							if (value == null) { value = ""; }
							if (delimiter.equals(",") && (value.contains(delimiter) || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
								value = "\"" + value.replaceAll("\"", "\"\"") + "\"";
							}
							exportWriter.print(value);
						}
						exportWriter.println();
						long elapsed = System.currentTimeMillis();
						int totalRecordCount = 0;
						while (results.next()) {
							for (int i = 0; i < results.getColumnCount(); i++) {
								if (i > 0) { exportWriter.print(delimiter); }
								value = results.getString(i);
								if (value == null) { value = ""; }
								if (delimiter.equals(",") && (value.contains(delimiter) || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
									value = "\"" + value.replaceAll("\"", "\"\"") + "\"";
								}
								exportWriter.print(value);
							}
							exportWriter.println();
							totalRecordCount++;
							if (System.currentTimeMillis() - elapsed > 10000) {
								elapsed = System.currentTimeMillis();
								updateExportJobStatus(exportJob, "" + totalRecordCount, "0", null, exportErrors.toString());
							}
						}
						results.close();
						HashMap<String, String> update = new HashMap<>();
						update.put("# Exported", Integer.toString(totalRecordCount));
						report.println("Total Records Processed: " + totalRecordCount);
						isJobCompleted = true;
						StringBuffer errors = new StringBuffer();
						getEpimHelper().updateItemByKey("Scheduled Export Jobs", "Export Job", exportJob, update, false, false, errors);
					} catch (Exception e) {
						Debug.err.println("Unexpected error: " + e.getMessage());
						e.printStackTrace(Debug.getErr());
						results.close();
					}
				} else {
					Debug.err.println("No export file created.");
				}
				if (exportWriter != null) {
					if (debugEnabled) { Debug.err.println("Closing exportWriter."); }
					exportWriter.flush();
					exportWriter.close();
				}
				if (exportFos != null) {
					try {
						if (debugEnabled) { Debug.err.println("Closing exportFos."); }
						exportFos.flush();
						exportFos.close();
						if (osw != null) {
							osw.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if (debugEnabled) { Debug.err.println("No results in query."); }
		}
		ht.put("directoryName", directoryName);
		queryPool.freeQuery(dbQuery);
		return actualFileName;
	}

} // end class file
