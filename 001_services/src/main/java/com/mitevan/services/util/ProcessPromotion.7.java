package com.mitevan.services.util;

import bsh.NameSpace;

import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Process a pending Promotion
 */
public class ProcessPromotion {
	static final String validationLogDirectory = servicesProperties.getConfig("validation.logDirectoryName");
	private HashMap properties = null;
	private EpimHelper epimHelper = null;
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
	
	protected void reportValidationErrors(PrintWriter report, String validationLogFile, String repositoryName, String workingDirectoryName) {
		if (debugEnabled) {
			Debug.err.println("reportValidationErrors from " + validationLogDirectory + "/" + validationLogFile);
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(validationLogDirectory + "/" + validationLogFile);
		} catch (FileNotFoundException e) {
			Debug.err.println("Failed to access validation log: " + validationLogDirectory + "/" + validationLogFile);
			e.printStackTrace();
		}
		if (debugEnabled) {
			Debug.err.println("fis=" + fis);
		}
		if (fis != null) {
			InputStreamReader sourceFile = null;

			try {
				sourceFile = new InputStreamReader(fis, "UTF-8");
			} catch (Exception e) {
				Debug.err.println("Failed to open log file: " + validationLogDirectory + "/" + validationLogFile + ": " + e.getMessage());
			}

			if (sourceFile == null) {
				report.println("Unable to open '" + validationLogDirectory + "/" + validationLogFile + "'.");

			} else {
				BufferedReader br = new BufferedReader(sourceFile);
				String line = null;
				TreeMap primaryKey = new TreeMap();
				HashMap itemsWithErrors = new HashMap();
				HashMap errorsForItems = new HashMap();
				boolean processing = true;
				boolean firstErrorFound = false;
				boolean processLine;
				boolean endOfFile = false;
				String errorLine = "";
				ArrayList primaryKeys = new ArrayList();
				String recordValidationLevel = null;

				while (processing) {
					processLine = true;
					line = null;
					try {
						line = br.readLine();
						if (debugEnabled) {
							Debug.err.println("line=" + line);
						}
					} catch (IOException e) {
						Debug.err.println("Failed to read line from validation log file: " + e.getMessage());
						e.printStackTrace();
					}
					if (line == null) {
						endOfFile = true;
						processing = false;
						line = "";
					}

					if (firstErrorFound || line.startsWith("ERROR:")) {
						firstErrorFound = true;
					} else {
						continue;
					}

					if (line.length() == 0 || line.indexOf("Starting batches") > 0 || line.indexOf("Proccessed batch") > 0 || line.indexOf("Processed batch") > 0 || line.indexOf("have been changed in this record by normalization rule") > 0) {
						processLine = false;
					} else {
						int index = line.indexOf("Initialized");
						if (index > 0) {
							index = line.indexOf("batches", index);
							if (index > 0) {
								processLine = false;
							}
						}
					}
					if (debugEnabled) {
						Debug.err.println("processLine=" + processLine);
					}
					// Multiline error?
					if (processLine) {
						if (errorLine.length() > 0 && !line.startsWith("ERROR:") && !line.startsWith("\t") && !line.startsWith("VALIDATION SUMMARY INFO")) {
							if (debugEnabled) {
								Debug.err.println("Item " + primaryKey + " has multi-line error.");
							}
							errorLine = errorLine + " " + line;
							processLine = false;
						} else if (errorLine.length() > 0 && (line.startsWith("ERROR:") || line.startsWith("\t") || line.startsWith("VALIDATION SUMMARY INFO"))) {
							if (debugEnabled) {
								Debug.err.println("errorLine=" + errorLine);
							}
							String ruleValidationLevel = "E";
							int levelIndex = errorLine.indexOf(":Failed Level ");
							if (levelIndex > 0 && levelIndex + ":Failed Level ".length() + 1 < errorLine.length()) {
								ruleValidationLevel = errorLine.substring(levelIndex + ":Failed Level ".length(), levelIndex + ":Failed Level ".length() + 1);
							}

							if (debugEnabled) {
								Debug.err.println("rule level=" + ruleValidationLevel);
							}

							// The error applies when the record's validation level does not sort after the rule's level
							if (recordValidationLevel.compareTo(ruleValidationLevel) <= 0) {

								// assemble data in maps
								HashMap applicableErrors = (HashMap) itemsWithErrors.get(primaryKey);
								if (applicableErrors == null) {
									applicableErrors = new HashMap();
									itemsWithErrors.put(primaryKey, applicableErrors);
								}
								String attributeName = null;
								String ruleName = null;
								String errorDetails = null;
								// The levelIndex, ':Failed Level ' case:
								if (levelIndex > 0) {
									int ruleNameIndex = errorLine.indexOf('\"', levelIndex);
									if (ruleNameIndex > 0 && ruleNameIndex + 1 < errorLine.length()) {
										int ruleEndIndex = errorLine.indexOf('\"', ruleNameIndex + 1);
										if (ruleEndIndex > ruleNameIndex) {
											ruleName = errorLine.substring(ruleNameIndex + 1, ruleEndIndex);
											if (ruleEndIndex + 3 < errorLine.length()) {
												errorDetails = errorLine.substring(ruleEndIndex + 3);
											} else {
												errorDetails = errorLine;
											}
										}
									}
								} else {// Not the ':Failed Level ' case:
									levelIndex = errorLine.indexOf(":Failed rule ");
									if (levelIndex > 0 && levelIndex + ":Failed rule ".length() + 1 < errorLine.length()) {
										int ruleNameIndex = errorLine.indexOf('\"', levelIndex);
										if (ruleNameIndex > 0 && ruleNameIndex + 1 < errorLine.length()) {
											int ruleEndIndex = errorLine.indexOf('\"', ruleNameIndex + 1);
											if (ruleEndIndex > ruleNameIndex) {
												ruleName = errorLine.substring(ruleNameIndex + 1, ruleEndIndex);
												if (ruleEndIndex + 3 < errorLine.length()) {
													errorDetails = errorLine.substring(ruleEndIndex + 3);
												} else {
													errorDetails = errorLine;
												}
											}
										}
									} else { // not the failed rule, not the ':Failed Level ' case
										if (errorLine.indexOf("not found in code set list") > 0) {
											ruleName = "Code Set";
										} else if (errorLine.indexOf("data is required") > 0) {
											ruleName = "Data Required";
										} else if (errorLine.indexOf("exceeds the defined attribute max size of") > 0) {
											ruleName = "Data Size";
										} else if (errorLine.indexOf("invalid data") > 0) {
											ruleName = "Data Type";
										} else {
											ruleName = "Other";
										}
										int detailIndex = errorLine.indexOf(':');
										if (detailIndex > 0) {
											errorDetails = errorLine.substring(detailIndex);
										} else {
											errorDetails = errorLine;
										}

									}
								}
								int attributeNameIndex = errorLine.indexOf(':');
								if (attributeNameIndex > 0) {
									attributeName = errorLine.substring(1, attributeNameIndex);
								} else {
									attributeName = errorLine;
								}

								if (ruleName == null) {
									ruleName = errorLine;
									errorDetails = errorLine;
								}
								HashMap ruleAttribute = new HashMap();
								ruleAttribute.put("rule", ruleName);
								ruleAttribute.put("attribute", attributeName);
								applicableErrors.put(ruleAttribute, errorDetails);

								HashMap pKeys = (HashMap) errorsForItems.get(ruleAttribute);
								if (pKeys == null) {
									pKeys = new HashMap();
									errorsForItems.put(ruleAttribute, pKeys);
								}
								pKeys.put(primaryKey, errorDetails);
								if (debugEnabled) {
									Debug.err.println("rule applies - ruleAttribute=" + ruleAttribute + " details=" + errorDetails + " applicableErrors=" + applicableErrors);
								}
							} else if (debugEnabled) {
								Debug.err.println("rule does not apply");
							}
						}
						// Determine which line this is.
						if (processLine) {
							if (line.startsWith("ERROR:")) {
								recordValidationLevel = "A"; // default
								int levelIndex = line.indexOf("Item Validation Level: ");
								if (levelIndex > 0 && levelIndex + "Item Validation Level: ".length() + 1 < line.length()) {
									recordValidationLevel = line.substring(levelIndex + "Item Validation Level: ".length(), levelIndex + "Item Validation Level: ".length() + 1);
								}
								if (debugEnabled) {
									Debug.err.println("error line found with record validation level: " + recordValidationLevel);
								}
								
								primaryKey = new TreeMap();
								String primaryKeyFields = line.substring(7);
								boolean moreKeys = true;
								while (moreKeys) {
									int openBracketIndex = primaryKeyFields.indexOf("[");
									int closeBracketIndex = primaryKeyFields.indexOf("]");
									if (openBracketIndex > 0 && closeBracketIndex > 0) {
										String attributeName = primaryKeyFields.substring(0, openBracketIndex);
										String value = primaryKeyFields.substring(openBracketIndex + 1, closeBracketIndex);
										primaryKey.put(attributeName, value);
										if (!primaryKeys.contains(attributeName)) {
											primaryKeys.add(attributeName);
										}
										if (closeBracketIndex + 1 < primaryKeyFields.length()) {
											primaryKeyFields = primaryKeyFields.substring(closeBracketIndex + 2);
										} else {
											moreKeys = false;
										}
									} else {
										moreKeys = false;
									}
								}
								errorLine = "";
							} else if (line.startsWith("\t")) {
								errorLine = line;

							} else {
								System.out.println("Unexpected line: " + line);
							}
						}
						if (line.indexOf("VALIDATION SUMMARY INFO") >= 0) {
							endOfFile = true;
							processing = false;
						}
					}
				}
				// OK, time to write out the report
				report.println("		Number of Items with Applicable Errors: " + itemsWithErrors.size());
				Iterator aItems = itemsWithErrors.keySet().iterator();
				while (aItems.hasNext()) {
					TreeMap key = (TreeMap) aItems.next();
					HashMap applicableErrors = (HashMap) itemsWithErrors.get(key);
					report.println("\n			" + formatPrimaryKey(key) + " has " + applicableErrors.size() + " applicable errors:\n");
					Iterator ruleAttributes = applicableErrors.keySet().iterator();
					while (ruleAttributes.hasNext()) {
						HashMap ra = (HashMap) ruleAttributes.next();
						String ruleName = (String) ra.get("rule");
						String attributeName = (String) ra.get("attribute");
						String errorDetails = (String) applicableErrors.get(ra);
						report.println("				" + attributeName + "	[" + ruleName + "]	" + errorDetails);
					}
				}

				// Emit some correction files
				if (errorsForItems.size() > 0) {
					report.println("\n\nCorrection Files for Repository: " + repositoryName);
				}

				int correctionFileThreshold = 5; // above this many items, the records are not listed in the summary

				Iterator aErrors = errorsForItems.keySet().iterator();

				while (aErrors.hasNext()) {
					HashMap ruleAttribute = (HashMap) aErrors.next();
					HashMap errantItems = (HashMap) errorsForItems.get(ruleAttribute);
					String ruleName = (String) ruleAttribute.get("rule");
					String attributeName = (String) ruleAttribute.get("attribute");
					Iterator eItems = errantItems.keySet().iterator();
					String correctionsFile = repositoryName + "_" + ruleName + "_" + attributeName + ".csv";
					String correctionsFileName = correctionsFile.replace('\\', '-').replace('/', '-').replace(':', '-').replace('*', '-').replace('?', '-').replace('\"', '\'').replace('<', '-').replace('>', '-').replace('>', '-');

					FileOutputStream correctionsFos = null;
					try {
						// append
						correctionsFos = new FileOutputStream(workingDirectoryName + "/" + correctionsFileName, true);
					} catch (FileNotFoundException e) {
						Debug.err.println("Unable to open a file output stream for: " + workingDirectoryName + "/" + correctionsFileName + ": " + e.getMessage());
					}

					PrintWriter correctionsReport = null;
					OutputStreamWriter correctionsOsw = null;

					if (correctionsFos != null) {
						try {
							correctionsOsw = new OutputStreamWriter(correctionsFos, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						if (correctionsOsw != null) {
							correctionsReport = new PrintWriter(correctionsOsw);
						}
					}

					boolean printHeader = true;
					while (eItems.hasNext()) {
						TreeMap pKey = (TreeMap) eItems.next();
						String errorDetails = (String) errantItems.get(pKey);

						if (printHeader) {
							report.println("\n\nFile: " + correctionsFileName);
							if (correctionsReport != null) {
								correctionsReport.println(formatPrimaryKeyHeader(pKey) + attributeName + ",Error Details for [" + ruleName + "]");
							}
							if (errantItems.size() <= correctionFileThreshold) {
								report.println(formatPrimaryKeyHeader(pKey) + attributeName + ",Error Details for [" + ruleName + "]");
							} else {
								report.println("\n(Too many records - see the actual corrections file)");
							}
							printHeader = false;
						}
						if (correctionsReport != null) {
							correctionsReport.println(formatPrimaryKeyValues(pKey) + "," + errorDetails);
						}
						if (errantItems.size() <= correctionFileThreshold) {
							report.println(formatPrimaryKeyValues(pKey) + "," + errorDetails);
						}
					}
					closeReport(correctionsReport, correctionsFos);
				}
			}
		}
	}
	
	/**
	 * Promote one staging repository using the given name.
	 * Monitor the promotion job and wait for it to finish
	 * 
	 * @param promotionName - the name of the promotion
	 * @param repositoryName - the staging repository to promote
	 * @param savedSetName - the name of the promotion save set
	 * @param promotionLevel - the promotion level
	 * @param report - the report writer
	 * @param jobNumber - the Import Data Job name (the job ID)
	 * @return true if the promotion completed successfully
	 */
	protected boolean promoteRepository(String promotionName, String repositoryName, String savedSetName, int promotionLevel, PrintWriter report, String jobNumber) {
		StringBuffer errors = new StringBuffer();
		boolean promoted = true;
		long jobId = 0;
		ImportData importData = new ImportData();
		importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null, "Promote " + repositoryName, null);

		if (debugEnabled) {
			Debug.err.println("promote " + promotionName + " staging=" + repositoryName + " level=" + promotionLevel);
		}
		long promotionJobId = epimHelper.promoteRepositoryBySavedSet(promotionName, repositoryName, savedSetName, promotionLevel, 0, errors);
		String promotionStatus = "Processing";
		String jobErrors = "";

		if (promotionJobId > 0) {
			long elapsed = System.currentTimeMillis();
			String repositoryTimeoutStr = "600";
			long timeoutMillis = 30 * 60 * 1000;
			try {
				timeoutMillis = Long.parseLong(repositoryTimeoutStr) * 60 * 1000;
			} catch (Exception e) {
				Debug.err.println("Fialed to parse Repository Timeout (Minutes)=" + repositoryTimeoutStr);
			}
			if (debugEnabled) {
				Debug.err.println(" Job initiated - waiting for completion");
			}
			HashMap jobResults = new HashMap();
			boolean waitForJob = true;
			String logFileName = null;
			String notes = null;
			while (waitForJob) {
				jobResults = epimHelper.getJobStatus(promotionJobId, errors);
				String jobStatus = (String) jobResults.get(EpimHelper.JOB_STATUS);
				if (jobStatus == null) {
					jobStatus = "";
				}
				String itemsProcessed = (String) jobResults.get(EpimHelper.JOB_TOTAL_ITEMS);
				String itemErrors = (String) jobResults.get(EpimHelper.JOB_NUM_ERRORS);

				if (debugEnabled) {
					Debug.err.println("jobResults=" + jobResults);
				}

				if (jobStatus.equals("2")) { // success status
					waitForJob = false;
					report.println("		Promotion Completed Successfully.  Records Processed: " + itemsProcessed + "  Number of errors: " + itemErrors);
				} else if (jobStatus.equals("3")) { // failure
					report.println("		Promotion failed with an error.  Please check the ePIM Log Files");
					promoted = false;
					waitForJob = false;
				} else if (jobStatus.equals("4") || jobStatus.equals("5")) { // aborted
					report.println("		Promotion aborted by a user.");
					promoted = false;
					waitForJob = false;
				} else {
					if (System.currentTimeMillis() - elapsed > timeoutMillis) {
						report.println("		Promotion did not complete in " + repositoryTimeoutStr + " minutes.");
						promoted = false;
						waitForJob = false;
					}
					try {
						Thread.sleep(10000);
					} catch (Throwable t) {
					}
				}
			}
		} else {
			Debug.err.println("		Failed to initiate promotion job: " + errors);
			report.println("		Failed to initiate promotion job: " + errors);
			promoted = false;
			importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null, "Error", "Failed to initiate promotion on " + repositoryName);
		}
		return promoted;
	}

	/**
	 * Report a string to the given print writer
	 * 
	 * @param report
	 * @param message
	 */
	private void report(PrintWriter report, String message) {
		if (report != null) {
			report.println(message);
			report.flush();
		} else {
			Debug.err.println("REPORT: " + message);
		}
	}

	/**
	 * Close the given print writer and file output stream
	 * 
	 * @param report
	 * @param reportFos
	 */
	private void closeReport(PrintWriter report, FileOutputStream reportFos) {
		if (report != null) {
			report.close();
		}
		if (reportFos != null) {
			try {
				reportFos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starting method
	 * 
	 * @param nameSpace
	 *            - the namespace object for the work item
	 * @return
	 * @throws BICException
	 */
	public Hashtable launchWorkItem(NameSpace nameSpace) throws BICException {
		epimHelper = EpimHelper.getInstance();
		Hashtable ht = new Hashtable();
		properties = retrieveWorkItemProperties(nameSpace);
		if (debugEnabled) {
			Debug.err.println("Start - properties: " + properties);
		}

		// String properties are retrieved here
		String workflowType = getProperty("workflowType");
		if (workflowType == null || workflowType.trim().length() == 0) {
			workflowType = getProperty("workflowTypeList");
		}

		StringBuffer errors = new StringBuffer();

		if (workflowType == null || workflowType.trim().length() == 0) {
			Debug.err.println("Property: workflowType or workflowTypeList not set.");
		} else {
			String[] workflowTypes = workflowType.split(",");

			for (int i = 0; i < workflowTypes.length; i++) {
				properties.put("workflowType", workflowTypes[i]);

				// Lookup the Saved Set Name
				String savedSetId = getProperty("savedSetId");
				String savedSetName = getProperty("savedSetName");
				if ((savedSetId != null && savedSetId.trim().length() > 0) && (savedSetName == null || savedSetName.trim().length() == 0)) {
					String repositoryName = getProperty("repositoryName");
					if (repositoryName == null || repositoryName.trim().length() == 0) {
						String repositoryId = getProperty("repositoryId");
						long id = 0;
						try {
							id = Long.parseLong(repositoryId);
						} catch (Exception e) {
							Debug.err.println("Failed to parse repository ID=" + repositoryId);
						}
						repositoryName = epimHelper.getRepositoryNameById(id);
					}
					savedSetName = epimHelper.getSavedSetNameForId(repositoryName, savedSetId);
					if (savedSetName != null) {
						properties.put("savedSetName", savedSetName);
					} else {
						Debug.err.println("Failed to identify saved set name for id=" + savedSetId + " in repository=" + repositoryName);
					}
				}

				if (workflowTypes[i].equals("Promote")) {
					if (!EpimUtils.newWorkItem(properties, "Package Promotions", "Start", null, errors)) {
						throw new BICException("Failed to create Package Promotions work item: " + errors);
					}
				} else if (workflowTypes[i].equals("Validate")) {
					if (!EpimUtils.newWorkItem(properties, "Package Promotions", "Start", null, errors)) {
						throw new BICException("Failed to create Package Promotions work item: " + errors);
					}
				} else if (workflowTypes[i].equals("Sort")) {
					if (!EpimUtils.newWorkItem(properties, "Automated Sort", "Start", null, errors)) {
						throw new BICException("Failed to create Automated Sort work item: " + errors);
					}
				} else {
					Debug.err.println("Unknown workfow type: " + workflowTypes[i]);
				}
			}
		}
		return ht;
	}

	/**
	 * Get a string representation of the primary key that can be printed on one line
	 * 
	 * @param primaryKey
	 * @return
	 */
	private String formatPrimaryKey(TreeMap primaryKey) {
		StringBuffer key = new StringBuffer();
		String attributeName;
		String value;
		Iterator keys = primaryKey.keySet().iterator();
		while (keys.hasNext()) {
			attributeName = (String) keys.next();
			value = (String) primaryKey.get(attributeName);
			key.append(attributeName + "=" + value + ";  ");
		}
		return key.toString();
	}

	/**
	 * Get a string representation of the primary key field names suitable for a CSV file header
	 * 
	 * @param primaryKey
	 * @return
	 */
	private String formatPrimaryKeyHeader(TreeMap primaryKey) {
		StringBuffer key = new StringBuffer();
		String attributeName;
		String value;
		Iterator keys = primaryKey.keySet().iterator();
		while (keys.hasNext()) {
			attributeName = (String) keys.next();
			value = (String) primaryKey.get(attributeName);
			key.append(attributeName + ",");
		}
		return key.toString();
	}

	/**
	 * Get a string representation of the primary key field values suitable for a CSV file line
	 * 
	 * @param primaryKey
	 * @return
	 */
	private String formatPrimaryKeyValues(TreeMap primaryKey) {
		StringBuffer key = new StringBuffer();
		String attributeName;
		String value;
		Iterator keys = primaryKey.keySet().iterator();
		while (keys.hasNext()) {
			attributeName = (String) keys.next();
			value = (String) primaryKey.get(attributeName);
			key.append(value + ",");
		}
		return key.toString();
	}
}
