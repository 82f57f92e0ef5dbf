package com.mitevan.services.util;

import bsh.NameSpace;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.util.Debug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ExportData {

    protected static final String	directoryName              = servicesProperties.getConfig("export.directoryName");
    private static final String	epimExportDirectoryName    = servicesProperties.getConfig("export.epimDirectoryName");
    private static final String	validationLogDirectoryName = servicesProperties.getConfig("validation.logDirectoryName");

    private String	      EMPTY_FILE_NAME    = "***EMPTY FILE***";

    private EmailUtil emailUtil          = EmailUtil.getInstance();

	private static boolean	debugEnabled;
	static {
		debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
	}
	
	private boolean isJobCompleted = false;

	/**
	 * Runs a validation job for the configured repository, waits for it to finish and
	 * retrieves the resulting log or correction file.
	 * 
	 * @return the name of the retrieved file, or null if none was retrieved
	 */

	public String exportValidate(String fileName, Hashtable<String, String> export, PrintWriter report,
			StringBuffer exportErrors) {
		String actualFileName = null;

		String exportJob = export.get("Export Job");
		String savedSetName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Saved Set");

		// default validation option
		long validateOption = 2;
		String validationOption = export.get("Validation Option");
		if (validationOption != null && validationOption.trim().length() > 0) {
			try {
				validateOption = Integer.parseInt(validationOption);
			} catch (Exception e) {
				Debug.err.println("Failed to parse validationOption=" + validationOption);
				exportErrors.append("Failed to parse Validation Option=" + validationOption);
				report.println("Failed to parse Validation Option=" + validationOption);
			}
		}
		report.println("Validation Option - " + validateOption);

		String repositoryName = ScheduledActivitiesHelper.getPropertyWithSubstitution(export, "Repository Name");
		Repository repository = getEpimHelper().getRepository(repositoryName);
		long repositoryId = 0;
		if (repository != null)
			repositoryId = repository.getRepositoryId();

		report.println("Validate repository - " + repositoryName);
		if (savedSetName != null)
			report.println("Saved Set - " + savedSetName);

		String correctionFileTypeStr = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,
				"Correction File Type");
		if (correctionFileTypeStr == null)
			correctionFileTypeStr = "0";

		long correctionFileTypeCode = 0;
		long outputFileType = 0;
		boolean buildCorrectionFile = false;
		if (correctionFileTypeStr.equals("1")) {
			correctionFileTypeCode = 1;
			buildCorrectionFile = true;
		} else if (correctionFileTypeStr.equals("2")) {
			correctionFileTypeCode = 2;
			buildCorrectionFile = true;
			outputFileType = 0;
		}

		report.println("Output File Type - " + outputFileType);
		report.println("Build Correction File - " + buildCorrectionFile);
		report.println("Correction File Type - " + correctionFileTypeCode);

		String validateCategoryDynamicAttributesStr = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,
				"Validate Category/Dynamic Attributes");
		boolean validateCategoryDynamicAttributes = false;
		if (validateCategoryDynamicAttributesStr != null
				&& validateCategoryDynamicAttributesStr.equalsIgnoreCase("Yes"))
			validateCategoryDynamicAttributes = true;

		report.println("Validate Category/Dynamic Attributes - " + validateCategoryDynamicAttributes);

		String reportValidationLevelStr = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,
				"Report Validation Level");
		long reportValidationLevel = 0;
		try {
			reportValidationLevel = Long.parseLong(reportValidationLevelStr);
		} catch (Exception e) {
			Debug.err.println("Failed to parse reportValidationLevelStr=" + reportValidationLevelStr);
		}

		report.println("Report Validation Level - " + reportValidationLevel);

		StringBuffer errors = new StringBuffer();

		if (debugEnabled)
			Debug.err.println("calling validate:  repositoryName=" + repositoryName + ", savedSetName=" + savedSetName
					+ ", buildCorrectionFile= " + buildCorrectionFile + ", correctionFileTypeCode="
					+ correctionFileTypeCode + ", outputFileType=" + outputFileType
					+ ", validateCategoryDynamicAttributes=" + validateCategoryDynamicAttributes + ", validateOption="
					+ validateOption + ", reportValidationLevel=" + reportValidationLevel);

		long jobId = getEpimHelper().validate(repositoryName, savedSetName, buildCorrectionFile, correctionFileTypeCode,
				outputFileType, validateCategoryDynamicAttributes, validateOption, reportValidationLevel, errors);

		if (debugEnabled)
			Debug.err.println("Returned from validate call - jobId=" + jobId);

		report.println("Validation Job - " + jobId);

		if (jobId > 0) {
			report.println("Validate initiated job ID=" + jobId);

			// job was initiated - wait for completion
			// if file generated succesfully then get the file

			long elapsed = System.currentTimeMillis();

			String repositoryTimeoutStr = ScheduledActivitiesHelper.getPropertyWithSubstitution(export,
					"Repository Timeout (Minutes)");
			long timeoutMillis = 30 * 60 * 1000; // thirty minutes default
			try {
				timeoutMillis = Long.parseLong(repositoryTimeoutStr) * 60 * 1000;
			} catch (Exception e) {
				Debug.err.println("Fialed to parse Repository Timeout (Minutes)=" + repositoryTimeoutStr);
			}

			if (debugEnabled)
				Debug.err.println("ExportData.exportValidate:  Job initiated - waiting for completion");

			HashMap<String, String> jobResults = new HashMap<String, String>();
			errors = new StringBuffer();
			boolean waitForJob = true;
			boolean validated = false; // true if successfully completed
			StringBuffer jobErrors = new StringBuffer();

			String correctionFileName = null;

			while (waitForJob) {
				jobResults = getEpimHelper().getJobStatus(jobId, errors);
				if (errors.length() > 0) {
					jobErrors.append("getJobStatus: " + errors + "\n");
					errors = new StringBuffer();
				}

				if (debugEnabled)
					Debug.err.println("ExportData.exportValidate:  jobResults=" + jobResults);


				HashMap<String, String> update = new HashMap<String, String>();
				String numRecords = jobResults.get(EpimHelper.JOB_PROCESSING_COUNT);
				if (numRecords != null) {
					update.put("# Exported", numRecords);
				}

				String systemLogFile = jobResults.get(EpimHelper.JOB_LOG_FILE);
				if (systemLogFile != null) {
					update.put("System Log File", systemLogFile);
					update.put("System Log Directory", validationLogDirectoryName);
					export.put("System Log File", systemLogFile);
					export.put("System Log Directory", validationLogDirectoryName);
				}

				String numErrors = jobResults.get(EpimHelper.JOB_NUM_ITEM_ERRORS);
				if (numErrors != null) {
					update.put("# Errors", numErrors);
				}

				// report possible intermediate values for number exported, number errors, and log file
				if (update.size() > 0) {
					if (debugEnabled)
						Debug.err.println("Update job: " + exportJob + " with update: " + update);
					getEpimHelper().updateItemByKey("Scheduled Export Jobs", "Export Job", exportJob, update,
							false, false, errors);
					if (errors.length() > 0) {
						jobErrors.append("updateItemByKey: " + errors + "\n");
						errors = new StringBuffer();
					}
				}

				String statusSubstr = jobResults.get(EpimHelper.JOB_STATUS);
				if (statusSubstr == null)
					statusSubstr = "";

				switch (statusSubstr) {
				case "2": // success
					validated = true;
					waitForJob = false;
					report.println("Validation job completed successfully.");

					// replace the last three characters of the log file name with "zip"
					String expectedCorrectionFileName = systemLogFile.substring(0, systemLogFile.length() - 3) + "zip";

					if (outputFileType == 0) {
						correctionFileName = "corrections_" + repositoryId + "_" + jobId + ".zip";

						// copy the correction file to the name expected from the log file name

						File correctionFile = new File(validationLogDirectoryName, correctionFileName);
						if (correctionFile.exists()) {
							if (EpimUtils.copyFile(validationLogDirectoryName + "/" + correctionFileName,
									validationLogDirectoryName + "/" + expectedCorrectionFileName, false)) {
								if (debugEnabled)
									Debug.err.println("Adjusted correction file name from " + correctionFileName + " to "
											+ expectedCorrectionFileName);
							} else {
								Debug.err.println("Failed to copy " + correctionFileName + " to "
										+ expectedCorrectionFileName + " in directory "
										+ validationLogDirectoryName);
							}
						}
					}

					correctionFileName = expectedCorrectionFileName;

					update = new HashMap<String, String>();
					File correctionFile = new File(validationLogDirectoryName, correctionFileName);
					if (correctionFile.exists()) {
						update.put("System Correction File", correctionFileName);
						report.println("Correction File: " + correctionFileName);
					} else
						report.println("No Correction File Found");
					if (update.size() > 0) {
						if (debugEnabled)
							Debug.err.println("Update job: " + exportJob + " with update: " + update);
						getEpimHelper().updateItemByKey("Scheduled Export Jobs", "Export Job", exportJob,
								update, false, false, errors);
						if (errors.length() > 0) {
							jobErrors.append("updateItemByKey: " + errors + "\n");
							errors = new StringBuffer();
						}
					}
					break;
				case "3": // failure
					exportErrors.append("Validation failed with an error.  Please check the ePIM Log Files");
					validated = false;
					waitForJob = false;
					report.println("Validation failed with an error: " + statusSubstr);
					break;
				case "4":
				case "5": // stopped or aborted
					exportErrors.append("Validation aborted by a user.");
					validated = false;
					waitForJob = false;
					report.println("Validation aborted by a user.");
					break;
				default: // waiting
					if (System.currentTimeMillis() - elapsed > timeoutMillis) {
						exportErrors.append("Validation did not complete in " + repositoryTimeoutStr + " minutes.");
						report.println("Validation timed out after " + repositoryTimeoutStr + " minutes.");
						validated = false;
						waitForJob = false;
					}
					try {
						Thread.sleep(10 * 1000); // wait 10 seconds
					} catch (Throwable e) {
					}
				}
			}

			if (jobErrors.length() > 0)
				Debug.err.println("errors reported while waiting for job: " + jobErrors);

			if (validated) {
				// job completed - get file

				if (debugEnabled)
					Debug.err.println("Validation completed - process results: " + jobResults);

				int numRecords = 0;
				String numRecordsStr = jobResults.get(EpimHelper.JOB_PROCESSING_COUNT);
				if (numRecordsStr != null) {
					try {
						numRecords = Integer.parseInt(numRecordsStr);
					} catch (Exception e) {
					}
				}

				this.isJobCompleted = true;
				
				report.println("Number of records in validation: " + numRecords);

				if (numRecords > 0) {
					// determine file name to get.

					String returnCorrectionFile = export.get("Return Correction File");
					if (returnCorrectionFile != null && returnCorrectionFile.contentEquals("Yes"))
						actualFileName = correctionFileName;
					else
						actualFileName = jobResults.get(EpimHelper.JOB_LOG_FILE);

					if (!retrieveFile(validationLogDirectoryName, actualFileName, fileName, exportErrors))
						actualFileName = null;
				}
			}
		}

		else {
			// job could not be initiated

			Debug.err.println("Job not initiated: " + errors);
			exportErrors.append("Validate Job not initiated: " + errors + ";  ");
		}

		return actualFileName;
	}

	public boolean retrieveFile(String actualDirectoryName, String actualFileName, String targetFileName,
			StringBuffer exportErrors) {
		boolean fileRetrieved = false;

		if (debugEnabled)
			Debug.err.println("actualFileName=" + actualFileName);

		if (actualFileName != null) {
			File targetFile = new File(directoryName, targetFileName);
			File actualFile = new File(directoryName, actualFileName);

			if (targetFile.exists()) {
				if (debugEnabled)
					Debug.err.println("Deleting target file: " + targetFile.getAbsolutePath());
				if (!targetFile.delete())
					Debug.err.println("Failed to delete existing " + targetFileName);
			}

			if (actualFile.exists()) {
				if (debugEnabled)
					Debug.err.println("Deleting actual file: " + actualFile.getAbsolutePath());
				if (!actualFile.delete())
					Debug.err.println("Failed to delete existing " + actualFileName);
			}

			if (debugEnabled)
				Debug.err.println(
						"Moving actual file: " + actualDirectoryName + "/" + actualFileName + " to " + directoryName);
			if (EpimUtils.copyFile(actualDirectoryName + "/" + actualFileName, directoryName + "/" + actualFileName,
					false)) {
				if (debugEnabled)
					Debug.err.println("File moved");
				fileRetrieved = true;
			} else {
				fileRetrieved = false;
				Debug.err.println("Failed to move " + epimExportDirectoryName + "/" + actualFileName + " to "
						+ directoryName);
				exportErrors
						.append("Failed to move export file: " + actualFileName + " to: " + directoryName + ";  ");
			}
		} else {
			fileRetrieved = false;
			exportErrors.append("Export file not generated;  ");
		}

		return fileRetrieved;
	}

	public String prepareFile(String exportJob, String actualDirectoryName, String actualFileName,
			String targetFileName, StringBuffer exportErrors, String compressFile) {
		// actualFileName is the name of the file that has been created by the job.

		if (targetFileName.equals("<ActualFileName>")) {
			targetFileName = actualFileName;
			HashMap<String, String> update = new HashMap<String, String>();
			update.put("Export File Name", actualFileName);
			updateExportJob(exportJob, update);
		}

		String newFileName = targetFileName;

		if (debugEnabled)
			Debug.err.println("actualDirectoryName: " + actualDirectoryName + " actualFileName=" + actualFileName
					+ " targetFileName=" + targetFileName + " compressFile=" + compressFile + " exportErrors="
					+ exportErrors);
		if (actualFileName != null && targetFileName != null) {
			String actualExtension = extensionForFile(actualFileName);
			String targetExtension = extensionForFile(targetFileName);

			if (!actualFileName.equalsIgnoreCase(targetFileName)) {
				File targetFile = new File(directoryName, targetFileName);
				File actualFile = new File(directoryName, actualFileName);

				if (targetFile.exists()) {
					if (debugEnabled)
						Debug.err.println("Deleting target file: " + targetFile.getAbsolutePath());
					if (!targetFile.delete())
						Debug.err.println("Failed to delete existing " + targetFileName);
				}

				if (actualFile.exists()) {
					if (targetExtension.equalsIgnoreCase(".zip") && !actualExtension.equalsIgnoreCase(".zip")) {
						// create a zip file from the actual file

						if (debugEnabled)
							Debug.err.println(
									"Implied Compressing " + actualFileName + " in " + directoryName + " to " + targetFileName);
						newFileName = emailUtil.compressFile(actualFileName, directoryName, targetFileName);
						if (newFileName == null || !newFileName.equals(targetFileName)) {
							Debug.err.println("Failed to compress file: " + directoryName + "/" + actualFileName
									+ " to " + targetFileName);
							exportErrors.append("Failed to copy file: " + directoryName + "/" + actualFileName
									+ " to " + targetFileName + ";  ");
							newFileName = null;
						}
					} else if (actualExtension.equals(".zip") && !targetExtension.equalsIgnoreCase(".zip")) {
						// unzip actual file - there should be only one entry -
						// use it as the target

						if (debugEnabled)
							Debug.err.println("Unzip actual file");
						String uncompressedDirectoryName = emailUtil.uncompressFile(actualFileName, directoryName);

						if (uncompressedDirectoryName != null) {
							File uncompressedFile = new File(uncompressedDirectoryName);
							File[] files = uncompressedFile.listFiles();

							if (files != null && files.length > 0) {
								if (debugEnabled)
									Debug.err.println("Copying uncompressed file: " + files[0].getAbsolutePath() + " to "
											+ directoryName + "/" + targetFileName);
								if (!EpimUtils.copyFile(files[0].getAbsolutePath(), directoryName + "/" + targetFileName, false)) {
									Debug.err.println("Failed to move uncompressed file: " + files[0].getAbsolutePath()
											+ " to " + targetFileName);
									exportErrors.append("Failed to move uncompressed file: "
											+ files[0].getAbsolutePath() + " to " + targetFileName + ";  ");
									newFileName = null;
								}
							} else {
								Debug.err.println("No file found in uncompressed file: " + actualFileName);
								exportErrors.append("No file found in uncompressed file: " + actualFileName + ";  ");
								newFileName = EMPTY_FILE_NAME;
							}
						} else {
							Debug.err.println("Failed to uncompress file: " + uncompressedDirectoryName);
							exportErrors.append("Failed to uncompress file: " + uncompressedDirectoryName + ";  ");
							newFileName = null;
						}

					} else {
						if (!EpimUtils.copyFile(directoryName + "/" + actualFileName, directoryName + "/" + targetFileName,
								false)) {
							Debug.err.println(
									"Failed to copy file: " + directoryName + "/" + actualFileName + " to " + targetFileName);
							exportErrors.append("Failed to copy file: " + directoryName + "/" + actualFileName + " to "
									+ targetFileName + ";  ");
							newFileName = null;
						}
					}
				} else {
					Debug.err.println("Actual file: " + directoryName + "/" + actualFileName + " does not exist.");
					exportErrors.append("Actual file: " + directoryName + "/" + actualFileName + " does not exist;  ");
					newFileName = null;
				}
			}

			// check if file needs to be compressed

			if (compressFile != null && compressFile.equalsIgnoreCase("Yes") && newFileName != null
					&& !targetExtension.equalsIgnoreCase(".zip")) {
				String newTargetFileName = nameForFile(targetFileName) + ".zip"; // change
																					// the
																					// extension
																					// to
																					// .zip

				if (debugEnabled)
					Debug.err.println("Compressing " + targetFileName + " in " + directoryName + " to " + newTargetFileName);
				newFileName = emailUtil.compressFile(targetFileName, directoryName, newTargetFileName);

				if (newFileName == null || !newFileName.equals(newTargetFileName)) {
					Debug.err.println("Failed to compress file: " + directoryName + "/" + actualFileName + " to "
							+ newTargetFileName);
					exportErrors.append("Failed to copy file: " + directoryName + "/" + actualFileName + " to "
							+ newTargetFileName + ";  ");
					newFileName = null;
				}
			}
		} else {
			newFileName = null;
			exportErrors.append(
					"Both actualFileName=" + actualFileName + " and targetFileName=" + targetFileName + " not defined;  ");
			Debug.err.println(
					"Both actualFileName=" + actualFileName + " and targetFileName=" + targetFileName + " not defined.");
		}

		if (debugEnabled)
			Debug.err.println("newFileName=" + newFileName + " exportErrors=" + exportErrors);

		return newFileName;
	}

	private String extensionForFile(String fileName) {
		String extension = fileName;

		if (fileName != null && fileName.length() > 0) {
			int index = fileName.lastIndexOf('.'); // look for period at the beginning of the extension

			if (index > 0) {
				extension = fileName.substring(index);
			}
		}

		return extension;
	}

	private String nameForFile(String fileName) {
		String name = fileName;

		if (fileName != null && fileName.length() > 0) {
			int index = fileName.lastIndexOf('.'); // look for period at the
													// beginning of the extension

			if (index > 0) {
				name = fileName.substring(0, index);
			}
		}

		return name;
	}

	public Hashtable moveFile(NameSpace nameSpace) {
		Hashtable ht = new Hashtable();

		return ht;
	}

	protected String moveFile(String fileName, String targetFileName, StringBuffer errors) {

		if (debugEnabled)
			Debug.err.println("moving file: " + fileName + " to: " + targetFileName);
		String movedFile = null;

		File exportDir = new File(epimExportDirectoryName);
		File exportZipFile = new File(exportDir, fileName);
		String exportZipFileFullPath = epimExportDirectoryName + "/" + exportZipFile.getName();
		try {
			ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(exportZipFileFullPath)));
			ZipFile zipFile = new ZipFile(exportZipFileFullPath);
			ZipEntry file;
			if ((file = zipIn.getNextEntry()) != null) {

				File exportFile = new File(epimExportDirectoryName + "/" + file.getName());
				if (!isInsideDirectory(new File(epimExportDirectoryName + "/"), exportFile)) {
					zipIn.close();
					zipFile.close();
					throw new IOException("Zip entry " + file.getName() + " is outside of " + epimExportDirectoryName);
				}
				InputStream is = zipFile.getInputStream(file);
				FileOutputStream os = new FileOutputStream(exportFile);

				byte[] buf = new byte[1024];
				int len;
				while ((len = is.read(buf)) > 0) {
					os.write(buf, 0, len);
				}
				os.close();
				is.close();
				zipIn.close();
				zipFile.close();

				File zipFileDelete = new File(exportZipFileFullPath);
				boolean deleted = zipFileDelete.delete();
				if (deleted) {
					String exportFileFullPath = epimExportDirectoryName + "/" + exportFile.getName();
					String targetFileFullPath = directoryName + "/" + targetFileName;
					if (debugEnabled)
						Debug.err.println("copying export file");
					if (EpimUtils.copyFile(exportFileFullPath, targetFileFullPath, false)) {
						boolean csvDeleted = exportFile.delete();
						if (!csvDeleted)
							errors.append("  CSV export file NOT deleted.");
						movedFile = targetFileFullPath;
					}
				} else
					errors.append("  Zip file could NOT be deleted.");

			} else
				errors.append("  Zip file empty!");
		} catch (Exception e) {
			Debug.err.println("Unable to move file: " + e.getMessage());
			e.printStackTrace();
			errors.append("  Unexpected error: " + e.getMessage());
		}
		return movedFile;
	}

	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
}
