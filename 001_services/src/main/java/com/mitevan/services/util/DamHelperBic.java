/*
 * Runs the steps of a file-intake workflow for a digital asset store, driven through BeanShell
 * NameSpace objects: list an inbound directory, move files to staging, rename them with generated
 * IDs, validate them through an HTTP service, copy them to a drop directory, poll until DAMMaster
 * records show they were processed, then set flags on those records. Each step after createReport
 * that receives a NameSpace first copies its variables into the instance's properties map and
 * reads its inputs from there through getProperty. Steps hand data on by name: the Hashtable each
 * one returns holds keys such as action, files, hasError, startTime and saved timestamps, and
 * later steps read values under those same names. The file steps append their lines to one report
 * file named by reportDirectoryName and reportFileName. A parallel single-file path, submitAsset
 * and checkAssetStatus, uses fileName and filePath instead of a comma-separated files list.
 */
package com.mitevan.services.util;

import bsh.NameSpace;
import bsh.UtilEvalError;

import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.webservice.Attribute;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DamHelperBic {
	/**
	 * Work item variables captured by retrieveWorkItemProperties and read back by getProperty;
	 * entries are only added or overwritten, never removed, so values from an earlier call on the
	 * same instance stay visible.
	 */
	private HashMap properties = new HashMap();
	private EpimHelper epimHelper = null;
	/**
	 * Shared by all instances; getLoginForUser uses it to map a user name to a login.
	 */
	private static EmailUtil emailUtil = EmailUtil.getInstance();
	public static ServicesProperties servicesProperties = ServicesProperties
			.getInstance();
	/**
	 * Read once when the class loads, case-insensitively, so later changes to debug.enabled do not
	 * affect the Debug.err tracing guarded by this flag.
	 */
	private static boolean debugEnabled = servicesProperties.getConfig(
			"debug.enabled", "false").equalsIgnoreCase("true");
	protected static final EPIMLogger appLogger = EPIMLogManager.getInstance()
			.getLogger("com.mitevan.epim.facade");
	/**
	 * Formats the timestamp that createReport puts in the report file name; with the default
	 * pattern the name ends with a part such as 2-digit month and day separated by dashes and
	 * underscores, so it contains no colons or slashes.
	 */
	private static SimpleDateFormat fileDateFormat = new SimpleDateFormat(
			servicesProperties.getConfig("epim.fileTimestampFormat",
					"yyyy-MM-dd_HH-mm-ss"));

	private static final int STAGING = 0;
	private static final int PRODUCTION = 1;
	private static final int KEY = 2;
	private static final int DISPLAY = 3;
	private static final int BATCH_SIZE = 100;
	private ArrayList queryPool = new ArrayList();

	public static final String LOCKED = "locked";
	public static final String QUERY = "query";

	protected String dbDriver = servicesProperties.getConfig("epim.db.driver",
			"notFound");
	protected String dbUrl = servicesProperties.getConfig("epim.db.url",
			"notFound");
	protected String dbUserName = servicesProperties.getConfig(
			"epim.db.userName", "notFound");
	protected String dbUserPassword = servicesProperties.getConfig(
			"epim.db.userPassword", "notFound");
	/**
	 * Two date patterns are kept because valuesDiffer tries dateFormat first and falls back to
	 * dateFormat2, accepting slash- or dash-separated dates.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(
			servicesProperties.getConfig("epim.dateFormat", "MM/dd/yyyy"));
	protected SimpleDateFormat dateFormat2 = new SimpleDateFormat(
			servicesProperties.getConfig("epim.date2Format", "MM-dd-yyyy"));

	/**
	 * Same primary and fallback arrangement as the date formats, used by valuesDiffer for
	 * TIMESTAMP attributes.
	 */
	protected SimpleDateFormat timestampFormat = new SimpleDateFormat(
			servicesProperties.getConfig("epim.timestampFormat",
					"MM/dd/yyyy HH:mm:ss"));
	protected SimpleDateFormat timestampFormat2 = new SimpleDateFormat(
			servicesProperties.getConfig("epim.timestamp2Format",
					"MM-dd-yyyy HH:mm:ss"));
	/**
	 * validateFiles takes the validation service's answer from between these two tags and compares
	 * it, ignoring case, with RESULT_OK.
	 */
	protected static String RESULT_TAG = "<result>";
	protected static String RESULT_END_TAG = "</result>";
	protected static String RESULT_OK = "ok";
	/**
	 * Static cache filled by getWarningMap, one map per repository name, shared by every instance
	 * for the life of the class.
	 */
	private static HashMap warningMaps = new HashMap();

	/**
	 * The EpimHelper singleton does all repository work here: creating, reading, updating and
	 * deleting items.
	 */
	public DamHelperBic() {
		epimHelper = EpimHelper.getInstance();
	}

	/**
	 * Builds a text form such as "Sku=42;  Color=red;  " in array order, with a trailing separator
	 * after every pair; a missing attribute appears as "=null" because string concatenation
	 * renders null that way.
	 */
	private String formatPrimaryKey(String[] primaryKeyAttributes, Map item) {
		StringBuffer key = new StringBuffer();
		for (int i = 0; i < primaryKeyAttributes.length; i++) {
			String attributeName = primaryKeyAttributes[i];
			String value = (String) item.get(attributeName);
			key.append(attributeName + "=" + value + ";  ");
		}
		return key.toString();
	}

	/**
	 * Decides whether an attribute's old and new text values differ, comparing by the attribute's
	 * data type. NUMBER, DATE and TIMESTAMP values are parsed first, and a blank or unparseable
	 * value counts as null, so two such values are equal. Other types compare trimmed strings.
	 * Null and an empty string differ for those types but are equal for NUMBER, where both parse
	 * to null. An unknown (null) attribute returns false, so it never counts as a change.
	 */
	protected boolean valuesDiffer(Attribute attribute, String attributeName,
			String oldValue, String newValue) {
		boolean valuesDiffer = true;
		if (attribute != null) {
			String datatype = attribute.getDataType();
			// BigDecimal.compareTo ignores scale, so "1.50" and "1.5" compare as equal here, while
			// equals() would call them different.
			if (datatype.equals("NUMBER")) {
				BigDecimal oldDecimal = null;
				BigDecimal newDecimal = null;
				if (oldValue != null && oldValue.trim().length() > 0) {
					try {
						oldDecimal = new BigDecimal(oldValue);
					} catch (Exception e) {
						Debug.err.println("HelperBic.valuesDiffer: "
								+ "Unable to convert decimal " + attributeName
								+ " old value=" + oldValue);
					}
				}

				if (newValue != null && newValue.trim().length() > 0) {
					try {
						newDecimal = new BigDecimal(newValue);
					} catch (Exception e) {
						Debug.err.println("HelperBic.valuesDiffer: "
								+ "Unable to convert decimal " + attributeName
								+ " new value=" + newValue);
					}
				}

				// Equal when both sides are null, which includes blank or unparseable input, or
				// when both parsed and compareTo gives 0; a single parsed side against a null side
				// leaves valuesDiffer true.
				if ((oldDecimal == null && newDecimal == null) ||

				(oldDecimal != null && newDecimal != null && oldDecimal
						.compareTo(newDecimal) == 0)) {
					valuesDiffer = false;
				}
			} else if (datatype.equals("DATE")) {
				Date oldDate = null;
				Date newDate = null;
				if (oldValue != null && oldValue.trim().length() > 0) {
					try {
						// The dash-separated pattern is tried only after the slash pattern fails,
						// so a date written either way parses to the same Date, and the two
						// compare equal.
						oldDate = dateFormat.parse(oldValue);
					} catch (Exception e) {
						try {
							oldDate = dateFormat2.parse(oldValue);
						} catch (Exception e2) {
							Debug.err.println("HelperBic.valuesDiffer: "
									+ "Unable to convert " + attributeName
									+ " old value=" + oldValue);
						}
					}
				}

				if (newValue != null && newValue.trim().length() > 0) {
					try {
						newDate = dateFormat.parse(newValue);
					} catch (Exception e) {
						try {
							newDate = dateFormat2.parse(newValue);
						} catch (Exception e2) {
							Debug.err.println("HelperBic.valuesDiffer: "
									+ "Unable to convert " + attributeName
									+ " new value=" + newValue);
						}
					}
				}

				// Same equality rule as the NUMBER branch, applied to the parsed Date objects.
				if ((oldDate == null && newDate == null)
						|| (oldDate != null && newDate != null && oldDate
								.compareTo(newDate) == 0)) {
					valuesDiffer = false;

				}
			} else if (datatype.equals("TIMESTAMP")) {
				Date oldDate = null;
				Date newDate = null;
				if (oldValue != null && oldValue.trim().length() > 0) {
					try {
						// Timestamps parse with the slash pattern first and then the dash pattern,
						// both with hours, minutes and seconds.
						oldDate = timestampFormat.parse(oldValue);
					} catch (Exception e) {
						try {
							oldDate = timestampFormat2.parse(oldValue);
						} catch (Exception e2) {
							Debug.err.println("HelperBic.valuesDiffer: "
									+ "Unable to convert " + attributeName
									+ " old value=" + oldValue);
						}
					}
				}

				if (newValue != null && newValue.trim().length() > 0) {
					try {
						newDate = timestampFormat.parse(newValue);
					} catch (Exception e) {
						try {
							newDate = timestampFormat2.parse(newValue);
						} catch (Exception e2) {
							Debug.err.println("HelperBic.valuesDiffer: "
									+ "Unable to convert " + attributeName
									+ " new value=" + newValue);
						}
					}
				}

				if ((oldDate == null && newDate == null)
						|| (oldDate != null && newDate != null && oldDate
								.compareTo(newDate) == 0)) {
					valuesDiffer = false;

				}
			} else {
				// Plain text: both null is equal, otherwise both must be non-null and equal after
				// trimming, so "abc " equals "abc" but null differs from "".
				if ((oldValue == null && newValue == null)

						|| (oldValue != null && newValue != null && oldValue
								.trim().equals(newValue.trim()))) {
					valuesDiffer = false;

				}

			}
		} else {
			// With no attribute definition the method returns false, so the caller treats the
			// value as unchanged.
			Debug.err.println("HelperBic.valuesDiffer:  "
					+ "Invalid Approval attribute: " + attributeName);
			valuesDiffer = false;
		}

		return valuesDiffer;
	}

	/**
	 * Builds the report file name only; no file is created here. The returned entries are the
	 * reportDirectoryName and reportFileName that later steps read back to open the report for
	 * appending.
	 */
	public Hashtable createReport(NameSpace nameSpace,
			String reportDirectoryName, String reportName) throws BICException {
		if (debugEnabled)
			Debug.err.println("Start.");
		Hashtable ht = new Hashtable();
		// For reportName "intake" the result is "intake_" plus the current time in fileDateFormat
		// plus ".txt".
		String actualReportName = reportName + "_"
				+ fileDateFormat.format(new Date()) + ".txt";
		ht.put("reportDirectoryName", reportDirectoryName);
		ht.put("reportFileName", actualReportName);
		return ht;
	}

	// Lists the files in the inbound directory and returns them as a
	// comma-separated list

	public Hashtable checkForFiles(NameSpace nameSpace, String filePath)
			throws BICException {
		if (debugEnabled)
			Debug.err.println("Start.");
		// Returns action "move" as soon as the directory holds at least one entry, and "error"
		// when it is empty or is not a directory; files is the comma-joined list of entry names
		// from File.list, which later steps split on commas.
		Hashtable ht = new Hashtable();
		String action = "error";
		retrieveWorkItemProperties(nameSpace);

		// Get report FileOuputStream
		String reportDirectoryName = getProperty("reportDirectoryName");
		String reportFileName = getProperty("reportFileName");
		FileOutputStream reportFos = null;
		PrintWriter report = null;

		StringBuffer files = new StringBuffer();
		File inboundDir = new File(filePath);
		if (inboundDir.isDirectory()) {
			String[] fileNames = inboundDir.list();
			if (fileNames != null && fileNames.length > 0) {
				for (int i = 0; i < fileNames.length; i++) {
					if (files.length() > 0)
						files.append(",");
					files.append(fileNames[i]);

					// Open report for appending if not open
					if (report == null) {
						// The report is opened lazily, on the first entry found, so an empty or
						// missing directory adds nothing to the report file; it is opened in
						// append mode after createReport named it.
						try {
							reportFos = new FileOutputStream(
									reportDirectoryName + "/" + reportFileName,
									true);
						} catch (FileNotFoundException e) {
							Debug.err.println("Unable to open a file output "
									+ "stream for: " + reportDirectoryName
									+ "/" + reportFileName + ": "
									+ e.getMessage());
						}
						if (reportFos != null) {
							report = new PrintWriter(reportFos);
						}
						report(report, "Process Asset Files in " + filePath
								+ "\n\n");
					}
					report(report, "\tFound file: " + fileNames[i]);

					action = "move";
				}
			}
		} else {
			Debug.err.println("Designated inbound directory: '" + filePath
					+ "' does not exist!");
		}
		// Must run even when nothing was found; PrintWriter buffers, so lines reach the file only
		// when it is closed here.
		closeReport(report, reportFos);
		ht.put("action", action);
		ht.put("files", files.toString());
		return ht;
	}

	/**
	 * Moves each listed file from filePath to targetPath. The returned files value lists only the
	 * files that moved, so later steps never see a failed one. For files "a.jpg,b.jpg" where b.jpg
	 * fails, action is "success", hasError is "Yes" and files is "a.jpg".
	 */
	public Hashtable moveFiles(NameSpace nameSpace, String filePath,
			String targetPath) throws BICException {
		if (debugEnabled)
			Debug.err.println("Start.");
		Hashtable ht = new Hashtable();
		String action = "error";
		String hasError = null;

		retrieveWorkItemProperties(nameSpace);
		// The comma-separated list returned by checkForFiles, read back as a work item variable.
		String files = getProperty("files");

		// Get report FileOuputStream
		String reportDirectoryName = getProperty("reportDirectoryName");
		String reportFileName = getProperty("reportFileName");
		FileOutputStream reportFos = null;
		try {
			// Append mode keeps earlier steps' lines; a failure to open only logs, and report()
			// then writes to Debug.err instead.
			reportFos = new FileOutputStream(reportDirectoryName + "/"
					+ reportFileName, true);
		} catch (FileNotFoundException e) {
			Debug.err.println("Unable to open a file output stream for: "
					+ reportDirectoryName + "/" + reportFileName + ": "
					+ e.getMessage());
		}
		PrintWriter report = null;
		if (reportFos != null) {
			report = new PrintWriter(reportFos);
		}

		StringBuffer movedFiles = new StringBuffer();
		report(report, "\nMove Files from " + filePath
				+ " to Staging Directory " + targetPath + "\n\n");

		if (files != null && files.length() > 0) {
			String[] file = files.split(",");
			if (file != null) {
				for (int i = 0; i < file.length; i++) {
					String sourceFile = filePath + "/" + file[i];
					String targetFile = targetPath + "/" + file[i];

					// action becomes "success" after any single move succeeds and stays so even if
					// later files fail; hasError records the failures separately.
					if (EpimUtils.moveFile(sourceFile, targetFile, false)) {
						if (movedFiles.length() > 0)
							movedFiles.append(",");
						movedFiles.append(file[i]);
						report(report, "\tSuccessfully moved file " + file[i]);
						action = "success";
					} else {
						report(report, "\tUnable to move file " + file[i]);
						hasError = "Yes";
					}
				}
			} else {
				report(report, "\tFailed to parse list of files: " + files);
				hasError = "Yes";
			}
		} else {
			report(report, "\tNo files defined in work item!");
			hasError = "Yes";
		}
		closeReport(report, reportFos);
		ht.put("action", action);
		// hasError is added only when set, because Hashtable rejects null values.
		if (hasError != null)
			ht.put("hasError", hasError);
		ht.put("files", movedFiles.toString());
		return ht;
	}

	/**
	 * Renames each file to an ID obtained by creating and then deleting a temporary IDGenerator
	 * item. Returns the new names in files, plus an originalFileName_<newName> entry for every
	 * file so the original name can be looked up later. A file whose rename fails keeps its
	 * original name, but it is still listed and counts toward action "success".
	 */
	public Hashtable renameFiles(NameSpace nameSpace, String filePath)
			throws BICException {
		if (debugEnabled)
			Debug.err.println("Start.");
		Hashtable ht = new Hashtable();
		String action = "error";
		String hasError = null;
		retrieveWorkItemProperties(nameSpace);
		String files = getProperty("files");

		// Get report FileOuputStream
		String reportDirectoryName = getProperty("reportDirectoryName");
		String reportFileName = getProperty("reportFileName");
		FileOutputStream reportFos = null;
		try {
			reportFos = new FileOutputStream(reportDirectoryName + "/"
					+ reportFileName, true);
		} catch (FileNotFoundException e) {
			Debug.err.println("Unable to open a file output stream for: "
					+ reportDirectoryName + "/" + reportFileName + ": "
					+ e.getMessage());
		}
		PrintWriter report = null;
		if (reportFos != null) {
			report = new PrintWriter(reportFos);
		}

		String[] projectionList = { "ID" };
		StringBuffer renamedFiles = new StringBuffer();
		report(report, "\nRenaming files\n\n");

		if (files != null && files.length() > 0) {
			String[] file = files.split(",");
			if (file != null) {
				for (int i = 0; i < file.length; i++) {
					String originalFileName = file[i];
					String newFileName = file[i];
					String sourceFile = filePath + "/" + file[i];
					// The extension keeps its leading dot, so "photo.JPG" with generated ID
					// "12345" becomes "12345.JPG"; a name without a dot gets no extension.
					int extIndex = file[i].lastIndexOf('.');
					String extension = "";
					if (extIndex > -1) {
						extension = file[i].substring(extIndex);
					}

					// Create a record in the IDGenerator repository,
					// then retrieve the ID generated for it
					HashMap update = new HashMap();
					// The item exists only so the repository assigns an ID; its itemId is then
					// used to read back the generated ID attribute.
					update.put("WorkFlow Comment", "ID");
					StringBuffer errors = new StringBuffer();
					long id = epimHelper.createItem("IDGenerator", update,
							errors);
					// createItem's return is treated as a valid item id only when positive;
					// otherwise newFileName stays equal to the original and the file is reported
					// as not renamed.
					if (id > 0) {
						String imageId = null;
						Hashtable item = epimHelper.getItemByKey(
								"IDGenerator", "itemId", "" + id,
								projectionList);
						if (item != null) {
							imageId = (String) item.get("ID");
							if (imageId != null) {
								newFileName = imageId + extension;
							} else {
								Debug.err.println("Generated ID is "
										+ "not defined.");
							}
						} else {
							Debug.err.println("Failed to retrieve record "
									+ "with id=" + id + ": " + errors);
						}

						// Now delete the IDGenerator record, we don't need it
						// any more
						errors = new StringBuffer();
						// The temporary item is deleted whether or not the ID was read, so every
						// created IDGenerator record is removed, and a failed delete is only
						// logged.
						if (!epimHelper.deleteItem("IDGenerator", id, errors)) {
							Debug.err.println("Failed to delete "
									+ "IDGenerator record ID=" + imageId + ": "
									+ errors);
						}
					}

					// Now rename the file
					if (!originalFileName.equals(newFileName)) {
						// The new name is placed in the same directory as the original.
						File originalFile = new File(sourceFile);
						File newFile = new File(filePath + "/" + newFileName);
						if (originalFile.renameTo(newFile)) {
							report(report, "\tFile " + originalFileName
									+ " renamed to " + newFileName);
						} else {
							report(report, "\tFailed to rename file "
									+ originalFileName + " to " + newFileName);
							hasError = "Yes";
							// Reverting keeps the returned files list pointing at a file that
							// still exists under that name.
							newFileName = originalFileName; // use original file
															// name
						}
					} else {
						// Reached when no ID was obtained; the file stays in the list but hasError
						// is set.
						report(report, "\tFile " + originalFileName
								+ " not renamed.");
						hasError = "Yes";
					}
					// Keyed by the new name; setFlagsForFiles can read it back with a bracketed
					// reference such as "[originalFileName_]".
					ht.put("originalFileName_" + newFileName, originalFileName);
					if (renamedFiles.length() > 0)
						renamedFiles.append(",");
					renamedFiles.append(newFileName);
					// Set for every file handled, so any non-empty list yields "success" even when
					// every rename failed.
					action = "success";
				}
			} else {
				report(report, "\tFailed to parse list of files: " + files);
				hasError = "Yes";
			}
		} else {
			report(report, "\tNo files defined in work item!");
			hasError = "Yes";
		}

		closeReport(report, reportFos);
		if (hasError != null)
			ht.put("hasError", hasError);
		ht.put("action", action);
		ht.put("files", renamedFiles.toString());
		return ht;
	}

	/**
	 * Validate the files in the staging area to verify that the extensions are
	 * in the list of valid extensions, then have the image validation service
	 * check each file against the given minimum width and height. Invalid
	 * files are moved to the invalid directory.
	 * 
	 * @param validExtensionList
	 *            this is the list of extensions, separated by commas
	 */
	public Hashtable validateFiles(NameSpace nameSpace, String filePath,
			String validExtensionList, String minWidth, String minHeight,
			String validateOption, String invalidDirectoryName)
			throws BICException {
		if (debugEnabled)
			Debug.err.println("Start.");
		// Returns action "valid" if at least one file passes, and files lists only the passing
		// files; every failing file is moved to invalidDirectoryName and sets hasError.
		Hashtable ht = new Hashtable();
		String action = "error";
		String hasError = null;
		retrieveWorkItemProperties(nameSpace);
		String files = getProperty("files");

		// Get report FileOuputStream
		String reportDirectoryName = getProperty("reportDirectoryName");
		String reportFileName = getProperty("reportFileName");
		FileOutputStream reportFos = null;
		try {
			reportFos = new FileOutputStream(reportDirectoryName + "/"
					+ reportFileName, true);
		} catch (FileNotFoundException e) {
			Debug.err.println("Unable to open a file output stream for: "
					+ reportDirectoryName + "/" + reportFileName + ": "
					+ e.getMessage());
		}
		PrintWriter report = null;
		if (reportFos != null) {
			report = new PrintWriter(reportFos);
		}

		// Create a map of the list of valid extensions
		HashMap validExtensions = new HashMap();
		// Entries are used exactly as split, without trimming or case folding, so the list
		// "jpg,png" accepts "a.jpg" but rejects "a.JPG", and a list written "jpg, png" stores "
		// png".
		if (validExtensionList != null) {
			String[] extensions = validExtensionList.split(",");
			if (extensions != null) {
				for (int i = 0; i < extensions.length; i++) {
					validExtensions.put(extensions[i], "Yes");
				}
			}
		}
		StringBuffer validFiles = new StringBuffer();
		String sourceFile = null;
		report(report, "\nValidate files in Staging Directory " + filePath
				+ "\n\n");
		if (files != null && files.length() > 0) {
			String[] file = files.split(",");
			if (file != null) {
				for (int i = 0; i < file.length; i++) {
					boolean validFile = true;
					String errorMessage = "";
					sourceFile = filePath + "/" + file[i];
					// The extension is compared without its dot. A name with no dot, or one ending
					// in a dot, skips the extension check and goes straight to the service.
					int lastPeriodIndex = file[i].lastIndexOf(".");
					if (lastPeriodIndex >= 0
							&& lastPeriodIndex + 1 < file[i].length()) {
						String fileExtension = file[i]
								.substring(lastPeriodIndex + 1);
						if (validExtensions.containsKey(fileExtension) == false) {
							validFile = false;
							errorMessage = "Invalid extension: "
									+ fileExtension + " not one of: "
									+ validExtensionList;
						}
					}

					// The service is asked only about files whose extension passed; its answer
					// decides validity.
					if (validFile) {
						String enableURL = servicesProperties
								.getConfig("enable.webUrl");
						enableURL += "/enable.dam/ValidateImage.ashx";

						StringBuffer reqParameterStrBuf = new StringBuffer();
						try {
							reqParameterStrBuf.append("imagename=");
							// Only the image name is URL-encoded; width, height, directory path
							// and option are sent exactly as given.
							reqParameterStrBuf.append(URLEncoder.encode(
									file[i], "UTF-8"));
							reqParameterStrBuf.append("&validwidth=");
							reqParameterStrBuf.append(minWidth);
							reqParameterStrBuf.append("&validheight=");
							reqParameterStrBuf.append(minHeight);
							reqParameterStrBuf.append("&dirpath=");
							reqParameterStrBuf.append(filePath);
							reqParameterStrBuf.append("&validateoption=");
							reqParameterStrBuf.append(validateOption);

							// setDoOutput makes this a POST with a form-encoded body; the body is
							// written and closed before the response is read.
							URL url = new URL(enableURL);
							URLConnection con = url.openConnection();

							con.setDoInput(true);
							con.setDoOutput(true);
							con.setUseCaches(false);

							con.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");

							DataOutputStream dataOutputStream = new DataOutputStream(
									con.getOutputStream());

							dataOutputStream.writeBytes(reqParameterStrBuf
									.toString());

							dataOutputStream.flush();
							dataOutputStream.close();

							StringBuffer retBuf = new StringBuffer();
							// readLine drops line breaks, so a multi-line response is joined into
							// one string before the tags are searched.
							InputStream in = con.getInputStream();
							BufferedReader bufReader = new BufferedReader(
									new InputStreamReader(in));
							String lineStr = bufReader.readLine();
							while (lineStr != null) {
								retBuf.append(lineStr);
								lineStr = bufReader.readLine();
							}
							if (debugEnabled)
								Debug.err.println("retBuf=" + retBuf);
							in.close();
							String response = retBuf.toString();

							// For the response "<result>ok</result>", beginIndex becomes 0 + 8 = 8
							// and endIndex is 10, so the extracted message is "ok". Without an
							// opening tag the text is taken from the start.
							int beginIndex = response.indexOf(RESULT_TAG);
							int endIndex = response.indexOf(RESULT_END_TAG);
							if (beginIndex >= 0
									&& (beginIndex + RESULT_TAG.length()) < response
											.length()) {
								beginIndex += RESULT_TAG.length();
							} else {
								beginIndex = 0;
							}

							if (endIndex < 0)
								endIndex = response.length() - 1;
							errorMessage = response.substring(beginIndex,
									endIndex);
						} catch (Exception e) {
							errorMessage = "Failed to validate file for validation URL="
									+ enableURL
									+ " parameters="
									+ reqParameterStrBuf
									+ ": "
									+ e.getMessage();
							validFile = false;
						}
						// Any answer other than "ok", ignoring case, marks the file invalid, and
						// that answer becomes the message written to the report.
						if (!(errorMessage
								.equalsIgnoreCase(DamHelperBic.RESULT_OK))) {
							validFile = false;
						}
					}

					if (validFile) {
						if (validFiles.length() > 0)
							validFiles.append(",");
						validFiles.append(file[i]);
						report(report, "\tFile " + file[i] + " is valid.");
						action = "valid";
					} else {
						report(report, "\tFile " + file[i]
								+ " is not valid: " + errorMessage);
						// Move file to the invalid directory
						String invalidFile = invalidDirectoryName + "/"
								+ file[i];
						// A failed move is reported, and the file still counts as invalid and
						// stays out of the returned list.
						if (!(EpimUtils.moveFile(sourceFile, invalidFile, false))) {
							report(report, "\tFailed to move file "
									+ sourceFile + " to " + invalidFile);
						}
						hasError = "Yes";
					}
				}
			} else {
				report(report, "\tFailed to parse list of files: " + files);
				hasError = "Yes";
			}
		} else {
			report(report, "\tNo files defined in work item!");
			hasError = "Yes";
		}
		closeReport(report, reportFos);
		if (hasError != null)
			ht.put("hasError", hasError);

		ht.put("action", action);
		ht.put("files", validFiles.toString());
		return ht;
	}

	/**
	 * Copies the files to the DAMDrop directory and deletes the source files.
	 * The timestamps of existing DAMMaster records are saved so that it can
	 * later be checked whether the DAM has processed the files.
	 */
	public Hashtable submitFiles(NameSpace nameSpace, String filePath)
			throws BICException {
		if (debugEnabled)
			Debug.err.println("Start.");
		// Copies each listed file to the DAMDrop directory, deletes the source after a successful
		// copy, and returns the copied names with action "submitted". Before copying it records
		// the file's current DAMMaster timestamps under per-file keys. checkSubmittedFiles
		// compares those timestamps against the record later to detect processing.
		Hashtable ht = new Hashtable();
		String action = "error";
		String hasError = null;
		retrieveWorkItemProperties(nameSpace);

		// Target path is the DAM drop directory
		String targetPath = servicesProperties.getConfig("DAMDrop");
		String files = getProperty("files");

		// Get report FileOuputStream
		String reportDirectoryName = getProperty("reportDirectoryName");
		String reportFileName = getProperty("reportFileName");
		FileOutputStream reportFos = null;
		try {
			reportFos = new FileOutputStream(reportDirectoryName + "/"
					+ reportFileName, true);
		} catch (FileNotFoundException e) {
			Debug.err.println("Unable to open a file output stream for: "
					+ reportDirectoryName + "/" + reportFileName + ": "
					+ e.getMessage());
		}
		PrintWriter report = null;
		if (reportFos != null) {
			report = new PrintWriter(reportFos);
		}

		String[] projectionList = { "creationDatetime",
				"attrLastUpdateDatetime", "FileName" };
		StringBuffer movedFiles = new StringBuffer();
		report(report, "\nMove Files from " + filePath + " to DAM_DROP ("
				+ targetPath + ") Directory\n\n");
		if (files != null && files.length() > 0) {
			String[] file = files.split(",");
			if (file != null) {
				for (int i = 0; i < file.length; i++) {
					String sourceFile = filePath + "/" + file[i];
					String targetFile = targetPath + "/" + file[i];

					// Save the timestamps of an existing DAMMaster record for
					// this file; they are used later to check whether the DAM
					// has processed the new version.
					Hashtable item = epimHelper.getItemByKey("DAMMaster",
							"FileName", file[i], projectionList);
					// ADD or UPDATE appears only in the report line, telling whether a DAMMaster
					// record already existed for this file name.
					String addOrUpdate = "ADD";
					if (item != null) {
						addOrUpdate = "UPDATE";
						String oldUpdateDatetime = (String) item
								.get("attrLastUpdateDatetime");
						String oldCreationDatetime = (String) item
								.get("creationDatetime");
						if (oldUpdateDatetime != null) {
							// Keys carry the file name, e.g. "attrLastUpdateDatetime_12345.JPG";
							// null values are skipped because Hashtable rejects them, and a file
							// with no earlier record saves nothing.
							ht.put("attrLastUpdateDatetime_" + file[i],
									oldUpdateDatetime);
						}
						if (oldCreationDatetime != null) {
							ht.put("creationDatetime_" + file[i],
									oldCreationDatetime);
						}
					}

					// The copy target falls back to "unknown" when DAMDrop is not configured,
					// while targetPath above is used only in the report heading.
					String directoryName = servicesProperties.getConfig(
							"DAMDrop", "unknown");
					if (EpimUtils.copyFile(sourceFile, directoryName + "/"
							+ file[i], false)) {
						if (movedFiles.length() > 0)
							movedFiles.append(",");
						movedFiles.append(file[i]);
						action = "submitted";
						// Overwritten after each successful copy, so it holds the time of the last
						// copy; checkSubmittedFiles measures its timeout from this value.
						ht.put("startTime", new Long(System.currentTimeMillis())
								.toString());
						report(report, "\tSuccessfully copied file " + file[i]
								+ " (" + addOrUpdate + ")");

						// Now remove file
						File removeFile = new File(sourceFile);
						// The copy already succeeded, so a failed delete is reported and logged
						// without setting hasError.
						if (removeFile.delete() == false) {
							Debug.err.println("Failed to remove file "
									+ sourceFile + " after copying it.");
							report(report, "\tFailed to delete file "
									+ sourceFile);
						}
					} else {
						report(report, "\tFailed to copy file from "
								+ sourceFile + " to " + directoryName + "/"
								+ file[i]);
						hasError = "Yes";
					}
				}
			} else {
				report(report, "\tFailed to parse list of files: " + files);
				hasError = "Yes";
			}
		} else {
			report(report, "\tNo files defined in work item!");
			hasError = "Yes";
		}
		closeReport(report, reportFos);
		if (hasError != null)
			ht.put("hasError", hasError);

		ht.put("action", action);
		ht.put("files", movedFiles.toString());
		return ht;
	}

	/**
	 * Check if the files submitted to the DAM have been processed. A file that
	 * is still in the DAMDrop directory is not processed yet.
	 * 
	 * If the file is no longer in the DAMDrop directory, the DAMMaster record
	 * for the file is checked: the file counts as processed if the record is
	 * new (creationDatetime is set and was not set before) or if its
	 * attrLastUpdateDatetime has changed.
	 * 
	 * If not all files are processed within the timeout period
	 * (dam.uploadTimeoutMillis), the files not processed are reported.
	 */
	public Hashtable checkSubmittedFiles(NameSpace nameSpace)
			throws BICException {
		if (debugEnabled)
			Debug.err.println("Start.");
		// Polls the files returned by submitFiles and returns action "processed", "wait" or
		// "error". A file counts as processed only when it has left the DAMDrop directory and its
		// DAMMaster record is new or its update time changed. While some remain unprocessed and
		// the timeout has not passed, it returns "wait" and writes nothing to the report.
		Hashtable ht = new Hashtable();
		String action = "error";
		String hasError = null;
		retrieveWorkItemProperties(nameSpace);

		// Must point at the same directory submitFiles copied into, since presence there means the
		// file is not yet picked up.
		String filePath = servicesProperties.getConfig("DAMDrop");
		String files = getProperty("files");

		// Get report FileOuputStream
		String reportDirectoryName = getProperty("reportDirectoryName");
		String reportFileName = getProperty("reportFileName");
		FileOutputStream reportFos = null;
		try {
			reportFos = new FileOutputStream(reportDirectoryName + "/"
					+ reportFileName, true);
		} catch (FileNotFoundException e) {
			Debug.err.println("Unable to open a file output stream for: "
					+ reportDirectoryName + "/" + reportFileName + ": "
					+ e.getMessage());
		}
		PrintWriter report = null;
		if (reportFos != null) {
			report = new PrintWriter(reportFos);
		}

		String[] projectionList = { "creationDatetime",
				"attrLastUpdateDatetime", "FileName" };
		boolean allFilesProcessed = true;
		HashSet filesNotProcessed = new HashSet();
		StringBuffer filesProcessed = new StringBuffer();
		if (files != null && files.length() > 0) {
			String[] file = files.split(",");
			if (file != null) {
				for (int i = 0; i < file.length; i++) {
					String sourceFile = filePath + "/" + file[i];
					File submittedFile = new File(sourceFile);
					if (debugEnabled)
						Debug.err.println("Looking for file " + file[i]);
					// Only files that have left the drop directory are looked up in DAMMaster.
					if (!(submittedFile.exists())) {
						Hashtable item = epimHelper.getItemByKey("DAMMaster",
								"FileName", file[i], projectionList);
						if (debugEnabled)
							Debug.err.println("File not found.  DAMMaster "
									+ "record: " + item);
						if (item != null) {
							// These are the per-file values submitFiles returned; getProperty
							// turns dots into underscores, so "attrLastUpdateDatetime_a.jpg" is
							// read as "attrLastUpdateDatetime_a_jpg".
							String oldUpdateDatetime = getProperty("attrLastUpdateDatetime_"
									+ file[i]);
							String oldCreateDatetime = getProperty("creationDatetime_"
									+ file[i]);
							String newUpdateDatetime = (String) item
									.get("attrLastUpdateDatetime");
							String newCreationDatetime = (String) item
									.get("creationDatetime");

							if (debugEnabled)
								Debug.err.println("oldCreateDatetime="
										+ oldCreateDatetime
										+ " newCreationDatetime="
										+ newCreationDatetime
										+ " oldUpdateDatetime="
										+ oldUpdateDatetime
										+ " newUpdateDatetime="
										+ newUpdateDatetime);
							// Check if this is a new or updated record
							if (
							// Not a new record ?
							!(newCreationDatetime != null && oldCreateDatetime == null)
									&&
									// Not an updated record ?
									!(newUpdateDatetime != null && (oldUpdateDatetime == null || !newUpdateDatetime
											.equals(oldUpdateDatetime)))) {

								// Reached when the record is neither newly created (creation time
								// present now, none saved) nor updated (update time present and
								// either none was saved or it differs), so the file still counts
								// as pending.
								filesNotProcessed.add(file[i]);
								allFilesProcessed = false;
							}
						} else {
							// The file left the drop directory but no DAMMaster record exists for
							// it yet.
							filesNotProcessed.add(file[i]);
							allFilesProcessed = false;
						}
					} else {
						// Still present in the drop directory, so the file has not been picked up
						// yet.
						filesNotProcessed.add(file[i]);
						if (debugEnabled)
							Debug.err.println("File " + file[i]
									+ " still in Drop folder");
						allFilesProcessed = false;
					}
				}
				// The report section is written only on a final outcome, so repeated "wait" polls
				// add nothing to the report.
				if (allFilesProcessed) {
					report(report, "\nChecking files submitted to DAM_DROP "
							+ "directory\n\n");
					action = "processed";
					for (int i = 0; i < file.length; i++) {
						report(report, "\tFile " + file[i]
								+ " processed by the DAM");
						if (filesProcessed.length() > 0)
							filesProcessed.append(",");
						filesProcessed.append(file[i]);
					}
				} else {
					boolean timeout = false;
					// Check if we have reached the timeout period.
					String startTimeStr = getProperty("startTime");
					long startTime = 0;
					long timeoutMillis = 0;
					try {
						// Missing or unparseable startTime or timeout settings land in the catch
						// and force a timeout at once. Otherwise, with startTime 1000 and now
						// 700000, 699000 exceeds the default 600000 ms and the wait ends.
						startTime = Long.parseLong(startTimeStr);
						timeoutMillis = Long.parseLong(servicesProperties
								.getConfig("dam.uploadTimeoutMillis", "600000"));
						if ((System.currentTimeMillis() - startTime) > timeoutMillis) {
							if (debugEnabled)
								Debug.err.println("Timeout "
										+ (System.currentTimeMillis() - startTime)
										+ " > " + timeoutMillis);
							timeout = true;
						}
					} catch (Exception e) {
						report(report, "Failed to parse start time: "
								+ startTimeStr);
						timeout = true;
					}
					// On timeout the partly processed files are still passed on: action becomes
					// "processed" if any file made it, otherwise it stays "error", and hasError is
					// always set.
					if (timeout) {
						report(report, "\nChecking files submitted to DAM_DROP "
								+ "directory\n\n");
						report(report, "\tProcessing of files not completed "
								+ "within prescribed time period.\n");

						for (int i = 0; i < file.length; i++) {
							if (filesNotProcessed.contains(file[i])) {
								report(report, "\tFile " + file[i]
										+ " NOT processed by the DAM");
							} else {
								report(report, "\tFile " + file[i]
										+ " processed by the DAM");
								if (filesProcessed.length() > 0)
									filesProcessed.append(",");
								filesProcessed.append(file[i]);
								action = "processed";
							}
						}
						hasError = "Yes";
						// The files entry is set only in this branch.
						ht.put("files", filesProcessed.toString());
					} else {
						if (debugEnabled)
							Debug.err.println("File processing has not "
									+ "timed out yet.");
						// "wait" is returned without hasError, leaving it to the caller to repeat
						// this check.
						action = "wait";
					}
				}
			} else {
				report(report, "\nChecking files submitted to DAM_DROP "
						+ "directory\n\n");
				report(report, "\tFailed to parse list of files: " + files);
				hasError = "Yes";
			}
		} else {
			report(report, "\nChecking files submitted to DAM_DROP "
					+ "directory\n\n");
			report(report, "\tNo files defined in work item!");
			hasError = "Yes";
		}
		closeReport(report, reportFos);
		if (hasError != null)
			ht.put("hasError", hasError);

		ht.put("action", action);
		return ht;
	}

	public Hashtable setFlagsForFiles(NameSpace nameSpace, HashMap updateMap)
			throws BICException {
		if (debugEnabled)
			Debug.err.println("Start.");
		// Applies the same attribute updates to the DAMMaster record of each listed file, matched
		// by FileName. A value written as "[name]" is replaced per file by the work item property
		// name followed by the file name. Returns action "updated" if any update succeeded, and
		// files lists the updated names.
		Hashtable ht = new Hashtable();
		String action = "error";
		String hasError = null;
		retrieveWorkItemProperties(nameSpace);

		String files = getProperty("files");

		// Get report FileOuputStream
		String reportDirectoryName = getProperty("reportDirectoryName");
		String reportFileName = getProperty("reportFileName");
		FileOutputStream reportFos = null;
		try {
			reportFos = new FileOutputStream(reportDirectoryName + "/"
					+ reportFileName, true);
		} catch (FileNotFoundException e) {
			Debug.err.println("Unable to open a file output stream for: "
					+ reportDirectoryName + "/" + reportFileName + ": "
					+ e.getMessage());
		}
		PrintWriter report = null;
		if (reportFos != null) {
			report = new PrintWriter(reportFos);
		}

		StringBuffer updatedFiles = new StringBuffer();
		report(report, "\nSetting Flags in DAMMaster for files.\n\n");

		// Use a TreeMap to sort the attributes
		TreeMap sortedMap = new TreeMap(updateMap);

		// Report the attributes to be updated
		Iterator attr = sortedMap.keySet().iterator();
		// The TreeMap copy lists attributes in sorted key order, both in the report and in each
		// update; keys must be mutually comparable, which String keys are.
		report(report, "\tAttributes to be updated:");
		while (attr.hasNext()) {
			String attributeName = (String) attr.next();
			String value = (String) sortedMap.get(attributeName);
			report(report, "\t\t" + attributeName + " = " + value);
		}

		if (files != null && files.length() > 0) {
			String[] file = files.split(",");
			if (file != null) {
				for (int i = 0; i < file.length; i++) {
					HashMap update = new HashMap();
					// A fresh iterator is needed for each file because the one used for reporting
					// is exhausted.
					attr = sortedMap.keySet().iterator();
					while (attr.hasNext()) {
						String attributeName = (String) attr.next();
						String value = (String) sortedMap.get(attributeName);

						// Check if the value is a reference in brackets
						// ("[...]"). If it is, then retrieve the value from the
						// work item property named by the reference followed
						// by the file name.
						if (value != null && value.startsWith("[")) {
							// The first and last characters are stripped whatever they are. For
							// value "[originalFileName_]" and file "12345.JPG" the property name
							// is "originalFileName_12345.JPG", which getProperty reads as
							// "originalFileName_12345_JPG"; an unknown property puts null into the
							// update.
							String propertyName = value.substring(1,
									value.length() - 1) + file[i];

							String actualValue = getProperty(propertyName);
							if (debugEnabled)
								Debug.err.println("Attribute " + attributeName
										+ " reference: " + value
										+ " propertyName=" + propertyName
										+ " value=" + actualValue);
							update.put(attributeName, actualValue);
						} else {
							update.put(attributeName, value);
						}
					}

					StringBuffer errors = new StringBuffer();
					if (debugEnabled)
						Debug.err.println("Updating record " + file[i]
								+ " with " + update);
					// The boolean arguments are passed as false; errors collects the helper's
					// message for the report.
					if (epimHelper.updateItemByKey("DAMMaster", "FileName",
							file[i], update, false, false, errors)) {
						report(report, "\tUpdated flags for " + file[i]
								+ " successfully");
						if (updatedFiles.length() > 0)
							updatedFiles.append(",");
						updatedFiles.append(file[i]);
						action = "updated";
					} else {
						report(report, "\tFailed to update flags for "
								+ file[i] + ": " + errors);
						hasError = "Yes";
					}
				}
			} else {
				report(report, "\tFailed to parse list of files: " + files);
				hasError = "Yes";
			}
		} else {
			report(report, "\tNo files defined in work item!");
			hasError = "Yes";
		}
		closeReport(report, reportFos);
		if (hasError != null)
			ht.put("hasError", hasError);
		ht.put("action", action);
		ht.put("files", updatedFiles.toString());
		return ht;
	}

	/**
	 * Compresses the report file and returns the name of the compressed file.
	 */
	public Hashtable compressReport(NameSpace nameSpace) throws BICException {
		if (debugEnabled)
			Debug.err.println("Start.");
		// On success the returned reportFileName replaces the earlier name for later steps; on
		// failure the Hashtable comes back empty and the old name stays in effect.
		Hashtable ht = new Hashtable();
		retrieveWorkItemProperties(nameSpace);

		String reportDirectoryName = getProperty("reportDirectoryName");
		String reportFileName = getProperty("reportFileName");

		String compressedFileName = EpimUtils.compressFile(reportFileName,
				reportDirectoryName);

		if (compressedFileName != null) {
			ht.put("reportFileName", compressedFileName);
		} else {
			Debug.err.println("Failed to compress: " + reportDirectoryName
					+ "/" + reportFileName);
		}
		return ht;
	}

	/**
	 * Single-file form of submitFiles: copies filePath, a full file path rather than a directory,
	 * to the DAMDrop directory as fileName. It saves the record's old timestamps under unsuffixed
	 * keys for checkAssetStatus. Unlike submitFiles it leaves the source file in place, and it
	 * returns action "copy" or "error".
	 */
	public Hashtable submitAsset(NameSpace nameSpace) throws BICException {
		if (debugEnabled)
			Debug.err.println("Start.");
		Hashtable ht = new Hashtable();
		retrieveWorkItemProperties(nameSpace);
		String fileName = getProperty("fileName");
		String filePath = getProperty("filePath");

		// Get report FileOuputStream
		String reportDirectoryName = getProperty("reportDirectoryName");
		String reportFileName = getProperty("reportFileName");
		FileOutputStream reportFos = null;
		try {
			reportFos = new FileOutputStream(reportDirectoryName + "/"
					+ reportFileName, true);
		} catch (FileNotFoundException e) {
			Debug.err.println("Unable to open a file output stream for: "
					+ reportDirectoryName + "/" + reportFileName + ": "
					+ e.getMessage());
		}
		PrintWriter report = null;
		if (reportFos != null) {
			report = new PrintWriter(reportFos);
		}

		// Save creationDatetime and attrLastUpdateDatetime before
		// copying in order to verify later if file was processed or not.
		String[] projectionList = { "creationDatetime",
				"attrLastUpdateDatetime", "FileName" };
		// Timestamps are captured before the copy so a record created or updated by processing can
		// be told apart from the existing one.
		Hashtable item = epimHelper.getItemByKey("DAMMaster", "FileName",
				fileName, projectionList);
		if (item != null) {
			String oldUpdateDatetime = (String) item
					.get("attrLastUpdateDatetime");
			String oldCreationDatetime = (String) item.get("creationDatetime");
			if (oldUpdateDatetime != null) {
				ht.put("attrLastUpdateDatetime", oldUpdateDatetime);
			}
			if (oldCreationDatetime != null) {
				ht.put("creationDatetime", oldCreationDatetime);
			}
		}
		String directoryName = servicesProperties.getConfig("DAMDrop",
				"unknown");
		// startTime is recorded only on a successful copy, and checkAssetStatus measures its
		// timeout from it.
		if (EpimUtils.copyFile(filePath, directoryName + "/" + fileName, false)) {
			ht.put("action", "copy");
			ht.put("startTime", new Long(System.currentTimeMillis()).toString());
			report(report, "Successfully copied file " + filePath + " to "
					+ directoryName + "/" + fileName);
		} else {
			ht.put("action", "error");
			report(report, "Failed to copy file from " + filePath + " to "
					+ directoryName + "/" + fileName);
		}
		closeReport(report, reportFos);
		return ht;
	}

	/**
	 * Single-file form of checkSubmittedFiles, using the unsuffixed timestamp keys saved by
	 * submitAsset. It returns "processed" when the file has left the drop directory and its record
	 * is new or changed. It returns "timeout" after dam.uploadTimeoutMillis, or at once if
	 * startTime cannot be parsed, and "wait" otherwise.
	 */
	public Hashtable checkAssetStatus(NameSpace nameSpace) throws BICException {
		if (debugEnabled)
			Debug.err.println("Start.");
		Hashtable ht = new Hashtable();
		// Stays "wait" unless the file is found processed or the timeout passes.
		String action = "wait";
		retrieveWorkItemProperties(nameSpace);
		String fileName = getProperty("fileName");
		String oldUpdateDatetime = getProperty("attrLastUpdateDatetime");
		String oldCreateDatetime = getProperty("creationDatetime");
		boolean fileProcessed = false;

		// Get report FileOuputStream
		String reportDirectoryName = getProperty("reportDirectoryName");
		String reportFileName = getProperty("reportFileName");
		FileOutputStream reportFos = null;
		try {
			reportFos = new FileOutputStream(reportDirectoryName + "/"
					+ reportFileName, true);
		} catch (FileNotFoundException e) {
			Debug.err.println("Unable to open a file output stream for: "
					+ reportDirectoryName + "/" + reportFileName + ": "
					+ e.getMessage());
		}
		PrintWriter report = null;
		if (reportFos != null) {
			report = new PrintWriter(reportFos);
		}

		// If the file can be found in the drop directory, then it is not
		// processed yet
		String directoryName = servicesProperties.getConfig("DAMDrop",
				"unknown");
		// Presence in the drop directory means the file is not processed yet, so the repository is
		// not queried.
		File submittedFile = new File(directoryName + "/" + fileName);
		if (!(submittedFile.exists())) {
			String[] projectionList = { "attrLastUpdateDatetime",
					"creationDatetime", "FileName" };
			Hashtable item = epimHelper.getItemByKey("DAMMaster", "FileName",
					fileName, projectionList);
			// Compare the retrieved timestamps with the ones saved when the
			// file was submitted.
			if (item != null) {
				String newUpdateDatetime = (String) item
						.get("attrLastUpdateDatetime");
				String newCreationDatetime = (String) item
						.get("creationDatetime");
				if (debugEnabled)
					Debug.err.println("oldCreateDatetime=" + oldCreateDatetime
							+ " newCreationDatetime=" + newCreationDatetime
							+ " oldUpdateDatetime=" + oldUpdateDatetime
							+ " newUpdateDatetime=" + newUpdateDatetime);
				// Check if we have a new record
				if ((newCreationDatetime != null && oldCreateDatetime == null)
						||
						// Check if we have an update to the same record
						(newUpdateDatetime != null
								&& (oldUpdateDatetime == null || (oldUpdateDatetime != null && !newUpdateDatetime
										.equals(oldUpdateDatetime))))) {
					// Same test as in checkSubmittedFiles: a creation time with none saved means a
					// new record, and an update time that is new or differs from the saved one
					// means an updated record.
					fileProcessed = true;
				}
			}
		}

		if (fileProcessed) {
			action = "processed";
			report(report, "File " + fileName + " processed by the DAM");
		} else {
			boolean timeout = false;
			// Check if we have reached the timeout period.
			String startTimeStr = getProperty("startTime");
			long startTime = 0;
			long timeoutMillis = 0;
			try {
				startTime = Long.parseLong(startTimeStr);
				timeoutMillis = Long.parseLong(servicesProperties.getConfig(
						"dam.uploadTimeoutMillis", "600000"));
				// The elapsed time must strictly exceed the limit, so exactly timeoutMillis after
				// startTime still returns "wait".
				if ((System.currentTimeMillis() - startTime) > timeoutMillis) {
					timeout = true;
				}
			} catch (Exception e) {
				report(report, "Failed to parse start time: " + startTimeStr);
				timeout = true;
			}
			if (timeout) {
				// A timeout is reported but no hasError entry is added; the action value alone
				// signals it.
				action = "timeout";
				report(report, "Upload of file timed out");
			}
		}
		closeReport(report, reportFos);
		ht.put("action", action);
		return ht;
	}

	/**
	 * Uses the repository's primary key map only for its key names as the projection, then
	 * overwrites it with the item's values for those names. If the item is not found, the map
	 * comes back as the repository helper gave it. A null or empty key map is returned without any
	 * lookup.
	 */
	public HashMap getPrimaryKeyForItem(String id, String repositoryName) {
		HashMap primaryKey = epimHelper
				.getPrimaryKeyForRepository(repositoryName);
		if (primaryKey != null && primaryKey.size() > 0) {
			String[] projectionList = new String[primaryKey.size()];
			int index = 0;
			Iterator keys = primaryKey.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				projectionList[index++] = key;
			}

			Hashtable item = epimHelper.getItemByKey(repositoryName, "itemId",
					id, projectionList);
			// Put items in primary key var
			if (item != null) {
				// putAll copies every projected attribute the helper returned into the same map
				// that is returned.
				primaryKey.putAll(item);
			} else {
				Debug.err.println("HelperBic.getPrimaryKeyForItem: "
						+ "Did not find record for itemId=" + id);
			}
		}

		return primaryKey;
	}

	/**
	 * Dots in the key become underscores before lookup, so getProperty("att.numberOfFiles") reads
	 * the variable captured as "att_numberOfFiles"; a null key throws.
	 */
	public String getProperty(String key) {
		return (String) properties.get(key.replace('.', '_'));
	}

	/**
	 * Same underscore mapping as the one-argument form; the default is used only for a missing or
	 * null entry.
	 */
	public String getProperty(String key, String defaultValue) {
		String value = (String) properties.get(key.replace('.', '_'));
		if (value == null)
			value = defaultValue;
		return value;
	}

	/**
	 * Copies every variable of the namespace into properties under its own name. Each value is
	 * cast to String, so variables must hold strings or null. A variable that cannot be read is
	 * stored as null after the stack trace is printed.
	 */
	public void retrieveWorkItemProperties(NameSpace nameSpace) {
		String[] variables = nameSpace.getVariableNames();
		for (int i = 0; i < variables.length; i++) {
			String value = null;
			try {
				value = (String) nameSpace.getVariable(variables[i]);
			} catch (UtilEvalError e) {
				e.printStackTrace();
			}
			// Stored without clearing earlier entries, so variables absent from this namespace
			// keep values from previous calls on this instance.
			properties.put(variables[i], value);
		}
	}

	/**
	 * Returns email settings for the workflow; the password is passed through
	 * CryptoUtility.decrypt, and its returned key is email.userPassword while the others keep
	 * their config names.
	 */
	public Hashtable loadProperties(NameSpace nameSpace) {
		Hashtable ht = new Hashtable();
		retrieveWorkItemProperties(nameSpace);

		String emailServer = servicesProperties.getConfig("email.server",
				"UNKNOWN");
		String emailUser = servicesProperties.getConfig("email.userName",
				"UNKNOWN");
		String emailPassword = servicesProperties.getConfig("email.password");
		// If decryption throws or returns null, the configured value is used unchanged.
		if (emailPassword != null && emailPassword.length() > 0) {
			try {
				String decryptedPassword = CryptoUtility.decrypt(emailPassword);
				if (decryptedPassword != null) {
					emailPassword = decryptedPassword;
				}
			} catch (Exception e) {
			}
		}
		// Hashtable.put rejects null values, so a missing password becomes an empty string.
		if (emailPassword == null) {
			emailPassword = "";
		}
		String emailFrom = servicesProperties.getConfig("email.from", "UNKNOWN");
		String emailNotice = servicesProperties.getConfig("email.notice", "");
		String emailCC = servicesProperties.getConfig("email.CC", "");

		ht.put("email.server", emailServer);
		ht.put("email.userName", emailUser);
		ht.put("email.userPassword", emailPassword);
		ht.put("email.CC", emailCC);
		ht.put("email.from", emailFrom);
		ht.put("email.notice", emailNotice);

		return ht;
	}

	/**
	 * Returns a single status entry: an error message unless exactly one attachment is reported,
	 * otherwise att.0.status, or "OK" when that is missing.
	 */
	public Hashtable verifyAttachment(NameSpace nameSpace) {
		Hashtable ht = new Hashtable();
		retrieveWorkItemProperties(nameSpace);
		getProperty("jobId");
		String att_numberOfFiles = getProperty("att.numberOfFiles");
		String att_0_status = getProperty("att.0.status");

		String error = "";
		int numberOfAttachments = 0;

		try {
			// A missing or non-numeric count leaves numberOfAttachments at 0.
			numberOfAttachments = Integer.parseInt(att_numberOfFiles);
		} catch (Exception e) {
			error = "Could not get attachment info: " + e.getMessage();
		}
		// This check runs even after a parse failure, so its message replaces the parse error: a
		// missing count yields "Found 0 attachments.  There should be only 1.".
		if (numberOfAttachments != 1) {
			error = "Found " + numberOfAttachments
					+ " attachments.  There should be only 1.";
		}

		// Any error message takes precedence over the attachment's own status.
		String status = "OK";
		if (att_0_status != null) {
			status = att_0_status;
		}
		if (error.length() > 0) {
			status = error;
		}
		ht.put("status", status);

		return ht;
	}

	/**
	 * Reads debug.enabled on every call, case-sensitively, and prints to System.out, unlike the
	 * class-level flag, which is read once, ignores case and goes to Debug.err.
	 */
	void logDebugMsg(String message) {
		boolean debugEnabled = ServicesProperties.getInstance().getConfig(
				"debug.enabled", "false").equals("true");
		if (debugEnabled)
			System.out.println(message);
	}

	/**
	 * Fallback chain: a null user name becomes default.userName; if EmailUtil finds no login for
	 * that name, default.login is used, and "not found" is returned when that is unset too.
	 */
	private String getLoginForUser(String userName) {
		String login = null;
		if (userName == null) {
			userName = ServicesProperties.getInstance().getConfig(
					"default.userName", "not found");
		}
		login = emailUtil.getLoginForName(userName);
		if (login == null) {
			login = ServicesProperties.getInstance().getConfig(
					"default.login", "not found");

		}
		return login;
	}

	/**
	 * Retrieves the status and the user who last changed the workflow status
	 * from the workflow status item for a given item key
	 */
	private HashMap getWorkflowStatus(String repositoryName, HashMap primaryKey) {
		// The result always holds both keys: "WorkFlow Status" as one of "0" to "3" and "Last
		// Changed By", which is null when no item is found.
		HashMap statusMap = new HashMap();
		String status = "0";
		String changedBy = null;
		String itemId = null;

		String[] projectionList = { "WorkFlowPost", "Last Changed By", "itemId" };

		Hashtable item = epimHelper.getItemByKey(repositoryName, primaryKey,
				projectionList);
		if (debugEnabled)
			Debug.err.println("HelperBic.getWorkflowStatus: item=" + item);

		if (item != null) {
			itemId = (String) item.get("itemId");

			// First get the status from the current process instance
			status = getProperty("WorkFlowPost" + itemId);
			if (debugEnabled)
				Debug.err.println("HelperBic.getWorkflowStatus: "
						+ "status (wi)=" + status);
			// A status stored in the current work item under "WorkFlowPost" plus the item id wins
			// over the repository item's value.
			if (status == null) {
				// OK, we don't have the status in the current workitem, so
				// just use the one from the repository item.
				status = (String) item.get("WorkFlowPost");
			}
			changedBy = (String) item.get("Last Changed By");
			if (debugEnabled)
				Debug.err.println("HelperBic.getWorkflowStatus: " + "status="
						+ status + " changedBy=" + changedBy);
		}
		// Any status outside "0" to "3", including null, is normalized to "0".
		if (status == null || (!status.equals("1") && !status.equals("2")
				&& !status.equals("3") && !status.equals("0"))) {
			status = "0";
		}

		if (debugEnabled)
			Debug.err.println("HelperBic.getWorkflowStatus: final " + "status="
					+ status);
		statusMap.put("WorkFlow Status", status);
		statusMap.put("Last Changed By", changedBy);
		return statusMap;
	}

	/**
	 * Creates a formatted string of the primary key for a message or report
	 */
	private String formatPrimaryKey(HashMap primaryKey) {
		// Joins entries as "key=value; key=value" in the map's iteration order, replacing a null
		// key or value so no "null" text appears.
		StringBuffer formattedKey = new StringBuffer();

		if (primaryKey != null) {
			// Index through the map
			Iterator keys = primaryKey.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				String value = (String) primaryKey.get(key);
				if (key == null) {
					key = "keynotdefined";
				}
				if (value == null) {
					value = "";
				}
				if (formattedKey.length() > 0)
					formattedKey.append("; ");
				formattedKey.append(key + "=" + value);
			}
		} else {
			formattedKey.append("primaryKey not defined");
		}
		return formattedKey.toString();
	}

	/**
	 * Returns a warning map for a given repository. This map contains the
	 * attributes that need to be monitored for changes in order to report them
	 * as warnings.
	 */
	private HashMap getWarningMap(String repositoryName) {
		HashMap map = (HashMap) warningMaps.get(repositoryName);
		// Built on first request from config warningAttributes.<repository>, split on commas
		// without trimming, and cached even when empty, so the setting is read once per repository
		// for the life of the class.
		if (map == null) {
			// Create a new warning map
			map = new HashMap();
			String mapStr = servicesProperties
					.getConfig("warningAttributes." + repositoryName);
			if (mapStr != null && mapStr.length() > 0) {
				String[] attributes = mapStr.split(",");
				if (attributes != null) {
					for (int i = 0; i < attributes.length; i++) {
						map.put(attributes[i], "Y");
					}
				}
			}
			// Add it to the map of repositories
			warningMaps.put(repositoryName, map);
		}
		return map;
	}

	/**
	 * This function extracts the item Id from the composite ID that includes
	 * the repository index.
	 */
	private long extractItemId(String idStr) {
		// Takes the digits before the first underscore, e.g. "123_4" gives 123; idStr must contain
		// an underscore, and a non-numeric prefix yields 0.
		int uIndex = idStr.indexOf("_");
		long id = 0;
		idStr = idStr.substring(0, uIndex);
		try {
			id = Long.parseLong(idStr);
		} catch (Exception e) {
		}

		return id;
	}

	/**
	 * This function extracts the repository index from the composite ID that
	 * includes the item Id.
	 */
	private int extractRepositoryIndex(String idStr) {
		// Takes the text after the first underscore, e.g. "123_4" gives 4; a non-numeric suffix
		// yields 0.
		int uIndex = idStr.indexOf("_");
		int repositoryIndex = 0;
		String repositoryStr = idStr.substring(uIndex + 1);
		idStr = idStr.substring(0, uIndex);
		try {
			repositoryIndex = Integer.parseInt(repositoryStr);
		} catch (Exception e) {
		}

		return repositoryIndex;
	}

	/**
	 * Writes out a report line to the report or the error stream if the report
	 * is not defined for some reason.
	 */
	private void report(PrintWriter report, String message) {
		// Report lines go to the report file when it opened, otherwise to Debug.err with a
		// "REPORT:" prefix, so callers may pass a null writer.
		if (report != null) {
			report.println(message);
		} else {
			Debug.err.println("REPORT: " + message);
		}
	}

	/**
	 * Closes a report and its output stream
	 */
	private void closeReport(PrintWriter report, FileOutputStream reportFos) {
		// Closing the PrintWriter flushes its buffer, without which the lines written during the
		// step would not reach the file.
		if (report != null)
			report.close();
		if (reportFos != null) {
			try {
				reportFos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
