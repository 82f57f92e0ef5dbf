package com.mitevan.services.util;

import bsh.NameSpace;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.util.Debug;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;

// Scheduled export job handling: reads the job's settings, runs the chosen export type,
// post-processes and prepares the output file, delivers it to the configured target,
// and records the outcome.
public class ExportData {

	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();

	protected static final SimpleDateFormat timestampFormat3
		= new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));

	protected static final SimpleDateFormat fileTimestampFormat
		= new SimpleDateFormat(servicesProperties.getConfig("epim.fileTimestampFormat", "yyyy-MM-dd_HH-mm-ss"));

	protected static final String directoryName = servicesProperties.getConfig("export.directoryName");

	private String EMPTY_FILE_NAME = "***EMPTY FILE***";

	private String repositoryName = null;

	private HashMap<String, String> properties = null;

	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

	private boolean isJobCompleted = false;

	/**
	 * Function for processing record from Scheduled Export Jobs repository
	 * @param nameSpace  Name space containing the work item properties
	 * @return  parameters for the next phase
	 *
	 */
	public Hashtable<String, String> processExportJob(NameSpace nameSpace) {
		Hashtable<String, String> ht = new Hashtable<String, String>();

		properties = retrieveWorkItemProperties(nameSpace);
		String action = "none";
		String exportJob = properties.get("Export Job");
		String exportName = null;
		Date exportDate = new Date();
		String emailPassword = properties.get("email.userPassword");
		if (emailPassword != null) {
			try {
				String decryptedPassword = CryptoUtility.decrypt(emailPassword);
				if (decryptedPassword != null) {
					emailPassword = decryptedPassword;
				}
			} catch (Exception e) {
				Debug.err.println("Email password decryption failed: " + e.getMessage());
				e.printStackTrace();
			}
			ht.put("email.userPassword", emailPassword);
		}

		String reportFileName = "Export_" + exportJob + ".log";
		FileOutputStream reportFos = null;
		try {
			if (debugEnabled) Debug.err.println("Creating report file: " + directoryName + "/" + reportFileName);
			reportFos = new FileOutputStream(directoryName + "/" + reportFileName);
		} catch (FileNotFoundException e) {
			Debug.err.println("Unable to create a file output stream for: "
								+ directoryName + "/" + reportFileName + ": " + e.getMessage());
		}

		PrintWriter report = null;
		if (reportFos != null) {
			if (debugEnabled) Debug.err.println("Creating reportWriter");
			report = new PrintWriter( reportFos);
		}
		if (report == null) {
			report = new PrintWriter(System.out);
		}

		String[] projectionList = getEpimHelper().allAttributesForRepository("Scheduled Export Jobs");

		Hashtable<String, String> export = getEpimHelper().getItemByKey("Scheduled Export Jobs", "Export Job",
																			exportJob, projectionList);
		HashMap<String, String> update = new HashMap<String,String>();
		HashMap<String, String> exportUpdate = new HashMap<String,String>();

		String fileName = null;
		String actualFileName = null;
		StringBuffer exportErrors = new StringBuffer();
		boolean exportFailed = false;
		if (export != null) {
			// validate the export definition
			TreeMap<String, String> validationErrors = getEpimHelper().validateItem("Scheduled Export Jobs", export.get("itemId"));
			// there are validation errors - display the message and do not launch the export process
			if (validationErrors != null && validationErrors.size() > 0) {
				exportErrors.append("The export record: " + exportJob + " has the following errors:  ");
				for (String attributeName : validationErrors.keySet()) {
					String errorMessage = validationErrors.get(attributeName);
					exportErrors.append(errorMessage + ";  ");
				}
			} else {
				exportName = export.get("Export Name");
				fileName = export.get("Export File Name");

				String newFileName = ScheduledActivitiesHelper.substituteParameters(export, "Export File Name", fileName);
				report.println("Export Name: " + exportName);
				report.println("File Name: " + newFileName);
				if (!newFileName.equals(fileName)) {
					fileName = newFileName;
					export.put("Export File Name", fileName);
					update.put("Export File Name", fileName);
				}

				// check if the target file exists.  If it does, rename the file to archive
				File oldExportFile = new File(directoryName, fileName);
				if (oldExportFile.exists()) {
					int index = fileName.lastIndexOf('.');
					String archiveFileName;
					if (index < 0) {
						archiveFileName = fileName + "_" + fileTimestampFormat.format(new Date()) + ".archive";
					} else {
						archiveFileName = fileName.substring(0, index) + "_" + fileTimestampFormat.format(new Date()) + fileName.substring(index);
					}
					if (debugEnabled) Debug.err.println("Target file " + fileName + " already exists - archive to: " + archiveFileName);
					File archiveFile = new File(directoryName, archiveFileName);
					if (!oldExportFile.renameTo(archiveFile)) {
						Debug.err.println("Unable to rename " + oldExportFile.getAbsolutePath() + " to: " + archiveFile.getAbsolutePath());
					}
				}

				// if the delta export is set, shift the export time back by the delta export offset (in minutes)
				String deltaExport = export.get("Delta Export");
				String deltaExportOffsetStr = export.get("Delta Export Offset");
				if (deltaExport != null && deltaExport.trim().length() > 0 &&
					deltaExportOffsetStr != null && deltaExportOffsetStr.trim().length() > 0) {
					int deltaExportOffset = 0;
					try {
						deltaExportOffset = Integer.parseInt(deltaExportOffsetStr);
					} catch (Exception e) {
						report.println("Failed to parse Delta Export Offset = " + deltaExportOffsetStr);
					}
					if (deltaExportOffset > 0) {
						exportDate = new Date(exportDate.getTime() - deltaExportOffset*60*1000);
						report.println("Shifting Delta Export by " + deltaExportOffset + " minutes.");
					}
				}
				export.put("Export Execution Datetime",timestampFormat3.format(exportDate));

				String exportType = export.get("Export Type");
				report.println("Export Type: " + exportType);
				if (exportType != null) {

					switch (exportType) {
						case "View":
						case "DataMart":
							actualFileName = exportView(fileName, export, ht, report, exportErrors);
							break;
						case "Repository":
							actualFileName = exportRepository(fileName, export, report, exportErrors);
							break;
						case "Export Template":
						case "ERP Template":
							actualFileName = exportTemplate(fileName, export, ht, report, exportErrors);
							break;
						case "Custom":
							actualFileName = fileName;
							String customSourceFileName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Custom Source File Name");
							if (customSourceFileName != null && customSourceFileName.trim().length() > 0) {
								actualFileName = customSourceFileName;
							}
							break;
						case "Validate":
							actualFileName = exportValidate(fileName, export, report, exportErrors);
							break;
						default:
							exportErrors.append("Unknown export type: " + exportType);
					}
				} else {
					exportErrors.append("Export type not defined.  ");
				}
			}
			if (debugEnabled) Debug.err.println("Found export job: " + exportJob + ": " + export);

			action = "export";
		} else {
			Debug.err.println("Did not find Export job: " + exportJob + " in "
									+ "Scheduled Export Jobs" + " repository.");
		}

		report.println("Actual export file name: " + actualFileName);

		if (actualFileName != null) {
			String postProcessFile = export.get("Postprocess File");
			String postProcessArgumentKeys = export.get("Postprocess Keys");
			String postProcessClass = export.get("Postprocess Class");
			String postProcessValues = export.get("Postprocess Values");
			String includeTimestamp = export.get("Include Timestamp");

			if (postProcessFile != null && postProcessFile.equals("1")) {
				// postprocess file using the configured class
				TreeMap<String, String> primaryKey = new TreeMap<String, String>();
				if (repositoryName != null) {
					primaryKey.putAll(getEpimHelper().getPrimaryKeyForRepository(repositoryName));
				}
				HashMap<String,String> args = ScheduledActivitiesHelper.getProperties(export, "Postprocess Keys", postProcessArgumentKeys, postProcessValues);
				StringBuffer msgs = new StringBuffer();
				ProcessFile processFile = ProcessFile.getInstance();

				report.println("Postprocess file.\n\tPrimary Key=" + primaryKey + "\n\tClass=" + postProcessClass + "\n\tArguments=" + args);
				if (debugEnabled) Debug.err.println("Postprocess file.  primaryKey=" + primaryKey + " clas=" + postProcessClass + " arguments=" + args);
				String newFileName = processFile.processFile(exportJob, directoryName, actualFileName, postProcessClass, args, null, primaryKey, msgs, report, includeTimestamp);
				if (newFileName == null) {
					action = "error";
					exportFailed = true;
					report.println("Export failed: postprocessing failed: " + msgs);
					exportErrors.append("Failed to complete ePIM export - postprocessing failed: " + msgs);
					Debug.err.println("Failed to complete ePIM export - postprocessing failed: " + msgs);
				} else {
					actualFileName = newFileName;
				}
			}

			String newFileName = null;
			String compressFile;
			if (!exportFailed) {
				compressFile = export.get("Compress File");
				newFileName = prepareFile(exportJob, directoryName, actualFileName, fileName, exportErrors, compressFile);
			}
			if (newFileName != null && newFileName.trim().length() > 0) {
				String emptyFileAction = export.get("Empty File Action");
				if (emptyFileAction == null || emptyFileAction.trim().length() == 0) {
					emptyFileAction = "Continue";
				}
				boolean isFileEmpty = true;
				if (newFileName.equals(EMPTY_FILE_NAME)) {
					newFileName = fileName;
					File emptyFile = new File(directoryName, newFileName);
					try {
						emptyFile.createNewFile();
					} catch (IOException ioe) {
						Debug.err.println("Error while creating a new empty file: "
								+ directoryName + "/" + fileName + " :" + ioe.getMessage());
					}
				} else {
					isFileEmpty = EpimUtils.checkForEmptyFile(exportJob, directoryName, newFileName, exportErrors);
				}
				if (isFileEmpty) {
					report.println("Export file is empty.  Action: " + emptyFileAction);
				}
				if (!isFileEmpty || emptyFileAction.equals("Continue")) {
					fileName = newFileName;

					String targetType = export.get("Target Type");
					if (targetType == null) {
						targetType = "";
					}
					report.println("Export target: " + targetType);

					switch (targetType) {
						case "Email" :
							String emailTo = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target Email");
							if (emailTo == null) {
								report.println("Attribute email.to not defined - using default.");
								emailTo = servicesProperties.getConfig("default.email", "notdefined");
							}
							report.println("EmailTo: " + emailTo);
							ht.put("email.to", emailTo);

							String emailSubject = export.get("Email Subject");
							if (emailSubject != null) {
								emailSubject = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Email Subject");
							} else {
								emailSubject = "Export: " + exportJob;
							}
							String emailBody = export.get("Email Body");
							if (emailBody != null) {
								emailBody = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Email Body");
							} else {
								emailBody = "Here's your export";
							}

							ht.put("email.body", emailBody);
							ht.put("email.subject", emailSubject);

							String attachFiles = directoryName + "/" + fileName;

							String attachLogs = export.get("Target Email Attach Logs");
							if (attachLogs != null && attachLogs.equals("Yes")) {
								String systemLogDirectoryName = export.get("System Log Directory");
								String systemLogFile = export.get("System Log File");
								if (systemLogDirectoryName != null && systemLogDirectoryName.trim().length() > 0 &&
									systemLogFile != null && systemLogFile.trim().length() > 0) {
									attachFiles += "\n" + systemLogDirectoryName + "/" + systemLogFile;
								}
								attachFiles += "\n" + directoryName + "/" + reportFileName;
							}
							ht.put("attachFiles", attachFiles);

							action = "Email";

							report.println("Target Type: Email");
							report.println("Target Email To: " + emailTo);
							report.println("Target Email Subject: " + emailSubject);
							report.println("Target Email Body: " + emailBody);
							break;
						case "File" :
							// copy the file to target folder
							String targetPath = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target Path");
							ht.put("Target Path", targetPath);
							action = "File";

							report.println("Copying file from: " + directoryName + "/" + fileName + " to: " + targetPath + "/" + fileName);
							if (!directoryName.equalsIgnoreCase(targetPath)) {
								String overwrite = export.get("Target Overwrite File");
								boolean append = true;
								if (overwrite != null && overwrite.equals("Yes")) {
									append = false;
								}
								boolean success = EpimUtils.copyFile(directoryName + "/" + fileName, targetPath + "/" + fileName, append);
								if (!success) {
									exportErrors.append("Failed to move the file: " + directoryName + "/" + fileName + " to: " + targetPath);
									Debug.err.println("Failed to move the file: " + directoryName + "/" + fileName + " to: " + targetPath);
									report.println("Export not successful: failed to move the file " + directoryName + "/" + fileName + " to: " + targetPath);
									exportFailed = true;
								}
							} else {
								report.println("File is already in target directory - not copied.");
							}

							report.println("Target Type: File");
							report.println("Target File Path: " + targetPath);
							break;
						case "FTP" :
							String targetFtp = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target FTP");
							if (targetFtp == null) {
								targetFtp = "";
							}
							ht.put("Target FTP", targetFtp);

							String targetFtpPort = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target FTP Port");
							if (targetFtpPort == null || targetFtpPort.trim().length() == 0) {
								targetFtpPort = "21";
							}
							ht.put("Target FTP Port", targetFtpPort);

							String targetFtpUser = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target FTP User");
							if (targetFtpUser == null) {
								targetFtpUser = "";
							}
							ht.put("Target FTP User", targetFtpUser);

							String targetFtpUserPassword = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target FTP User Password");
							if (targetFtpUserPassword == null) {
								targetFtpUserPassword = "";
							}
							ht.put("Target FTP User Password", targetFtpUserPassword);

							targetPath = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target Path");
							if (targetPath == null) {
								targetPath = "";
							}
							ht.put("Target Path", targetPath);

							action = "FTP";

							report.println("Target Type: FTP");
							report.println("Target FTP Server: " + targetFtp);
							report.println("Target FTP Port: " + targetFtpPort);
							report.println("Target FTP User: " + targetFtpUser);
							// secrets are masked in the report
							report.println("Target FTP Password: " + (targetFtpUserPassword.isEmpty() ? "" : "********"));
							report.println("Target FTP Path: " + targetPath);
							break;
						case "S3":
							String s3TargetAccessKey = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target S3 Access Key");
							if (s3TargetAccessKey != null && s3TargetAccessKey.trim().length() > 0) {
								ht.put("amazon.s3.AWSAccessKey", s3TargetAccessKey);
							}

							String s3TargetSecretKey = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target S3 Secret Key");
							if (s3TargetSecretKey != null && s3TargetSecretKey.trim().length() > 0) {
								ht.put("amazon.s3.AWSSecretKey", s3TargetSecretKey);
							}

							String isRoleBasedAuth = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target S3 Is Role Based Auth");
							if (isRoleBasedAuth != null && isRoleBasedAuth.trim().length() > 0) {
								ht.put("amazon.s3.isRoleBasedAuth", isRoleBasedAuth);
							}

							String s3TargetRegion = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target S3 Region");
							if (s3TargetRegion == null) {
								s3TargetRegion = "";
							}
							ht.put("Target S3 Region", s3TargetRegion);

							String s3TargetEndpoint = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target S3 Endpoint");
							if (s3TargetEndpoint == null) {
								s3TargetEndpoint = "";
							}
							ht.put("Target S3 Endpoint", s3TargetEndpoint);

							String s3TargetBucketName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target S3 Bucket Name");
							if (s3TargetBucketName == null) {
								s3TargetBucketName = "";
							}
							ht.put("Target S3 Bucket Name", s3TargetBucketName);

							targetPath = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target Path");
							if (targetPath == null) {
								targetPath = "";
							}
							ht.put("Target Path", targetPath);

							action = "S3";

							report.println("Target Type: S3");
							report.println("Target S3 Access Key: " + s3TargetAccessKey);
							report.println("Target S3 Secret Key: "
									+ (s3TargetSecretKey != null && s3TargetSecretKey.trim().length() > 0 ? "********" : s3TargetSecretKey));
							report.println("Target S3 Is Role Based Auth: " + isRoleBasedAuth);
							report.println("Target S3 Region: " + s3TargetRegion);
							report.println("Target S3 Bucket: " + s3TargetBucketName);
							report.println("Target S3 Path: " + targetPath);
							break;
						case "Azure":
							String azureConnectionString = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target Azure Connection String");
							if (azureConnectionString != null && !azureConnectionString.isEmpty()) {
								ht.put("Target Azure Connection String", azureConnectionString);
							}

							String azureContainer = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target Azure Container");
							if (azureContainer != null && !azureContainer.isEmpty()) {
								ht.put("Target Azure Container", azureContainer);
							}

							targetPath = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Target Path");
							if (targetPath == null) {
								targetPath = "";
							}
							ht.put("Target Path", targetPath);

							action = "Azure";

							report.println("Target Type: AZURE");
							report.println("Target AZURE AZURE_CONNECTION_STRING: "
									+ (azureConnectionString != null && !azureConnectionString.isEmpty() ? "********" : azureConnectionString));
							report.println("Target AZURE AZURE_CONTAINER: " + azureContainer);
							report.println("Target AZURE Path: " + targetPath);
							break;
					}
				} else if (emptyFileAction.equals("Error")) {
					exportFailed = true;
					if (debugEnabled) Debug.err.println("Empty file treated as error.");
				} else {
					action = "None";
				}

				StringBuffer msgs = new StringBuffer();
				if (!exportFailed && (!isFileEmpty || emptyFileAction.equals("Continue"))) {
					if (!ScheduledActivitiesHelper.initiateSuccessDependentOptions(export, report, msgs)) {
						action = "error";
						exportErrors.append("Failed to process dependent operations: " + msgs);
						Debug.err.println("Failed to process dependent operations: " + msgs);
						report.println("Export not successful: dependent operations failed: " + msgs);
						exportFailed = true;
					}
				}

				if (exportFailed) {
					update.put("Export Status", "Error");
					String exportNow = export.get("Export Now");
					if (exportNow == null) {
						exportNow = "";
					}
					if (exportNow.equals("Yes")) {
						update.put("Export Now", "No");
					}
				} else {
					update.put("Export Status", "Completed");

					ht.put("fileName", fileName);
					ht.put("directoryName", directoryName);

					exportUpdate.put("Last Export Datetime", timestampFormat3.format(exportDate));
					update.put("Export Execution Datetime", timestampFormat3.format(exportDate));
					String scheduledExport = export.get("Scheduled Export");
					String exportNow = export.get("Export Now");
					if (exportNow == null) {
						exportNow = "";
					}
					if (exportNow.equals("Yes")) {
						update.put("Export Now", "No");
					} else if (scheduledExport != null && scheduledExport.equals("Yes")) {
						exportUpdate.put("Last Scheduled Export Datetime", timestampFormat3.format(exportDate));
					}
				}
			} else {
				// the file could not be prepared
				update.put("Export Status", "Error");
				update.put("Export Errors", exportErrors.toString());
				report.println("Export not successful: unable to prepare file: " + exportErrors);
				exportFailed = true;
			}
		} else {
			String emptyFileAction = export.get("Empty File Action");
			if (emptyFileAction == null || emptyFileAction.trim().length() == 0) {
				emptyFileAction = "Continue";
			}
			if (isJobCompleted && (emptyFileAction.equals("Continue") || emptyFileAction.equals("Stop"))) {
				action = "None";
				StringBuffer msgs = new StringBuffer();
				if (emptyFileAction.equals("Continue")) {
					if (!ScheduledActivitiesHelper.initiateSuccessDependentOptions(export, report, msgs)) {
						action = "error";
						exportErrors.append("Failed to process dependent operations: " + msgs);
						Debug.err.println("Failed to process dependent operations: " + msgs);
						report.println("Export not successful: dependent operations failed: " + msgs);
						exportFailed = true;
					}
				}

				if (exportFailed) {
					update.put("Export Status", "Error");
					String exportNow = export.get("Export Now");
					if (exportNow == null) {
						exportNow = "";
					}
					if (exportNow.equals("Yes")) {
						update.put("Export Now", "No");
					}
				} else {
					update.put("Export Status", "Completed");

					exportUpdate.put("Last Export Datetime", timestampFormat3.format(exportDate));
					update.put("Export Execution Datetime", timestampFormat3.format(exportDate));
					String scheduledExport = export.get("Scheduled Export");
					String exportNow = export.get("Export Now");
					if (exportNow == null) {
						exportNow = "";
					}
					if (exportNow.equals("Yes")) {
						update.put("Export Now", "No");
					} else if (scheduledExport != null && scheduledExport.equals("Yes")) {
						exportUpdate.put("Last Scheduled Export Datetime", timestampFormat3.format(exportDate));
					}
				}
			} else {
				update.put("Export Status", "Error");
				update.put("Export Errors", exportErrors.toString());
				report.println("Export not successful: " + exportErrors);
				exportFailed = true;
			}
		}

		// if there are errors, initiate error dependent options
		if (exportFailed) {
			StringBuffer msgs = new StringBuffer();
			if (!ScheduledActivitiesHelper.initiateErrorDependentOptions(export, report, msgs)) {
				action = "error";
				exportErrors.append("Failed to process error dependent operations: " + msgs);
				update.put("Export Errors", exportErrors.toString());
				Debug.err.println("Failed to process error dependent operations: " + msgs);
			}
		}

		if (update.size() > 0 && exportJob != null) {
			StringBuffer errors = new StringBuffer();
			boolean success = getEpimHelper().updateItemByKey("Scheduled Export Jobs",
							"Export Job", exportJob, update, false, false, errors);
			if (!success) {
				Debug.err.println("Unable to update Export Job: " + exportJob + ": " + errors);
				action = "error";
			}
		}

		if (exportUpdate.size() > 0 && exportName != null) {
			// update the scheduled export correlated with the export job if it exists
			Hashtable<String, String> existingExport = getEpimHelper().getItemByKey("Scheduled Exports", "Export Name", exportName, null);
			if (existingExport != null && existingExport.size() > 0) {
				StringBuffer errors = new StringBuffer();
				if (debugEnabled) Debug.err.println("Updating export: " + exportName + " with: " + exportUpdate);
				boolean success = getEpimHelper().updateItemByKey("Scheduled Exports",
						"Export Name", exportName, exportUpdate, false, false, errors);
				if (!success) {
					Debug.err.println("Unable to update Scheduled Export: " + exportName + ": " + errors);
					action = "error";
				}
			}
		}

		report.close();
		if (reportFos != null) {
			try {
				reportFos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		ht.put("action", action);

		return ht;
	}

}
