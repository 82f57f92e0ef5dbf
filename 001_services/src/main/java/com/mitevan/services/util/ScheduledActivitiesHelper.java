/*
 * Starts follow-on jobs when a scheduled job ends, and works out when a schedule should next run.
 * A job item holds comma-separated lists of operation types, names, immediate flags, argument keys
 * and argument values, paired by position. initiateDependentOperations walks those lists and, for
 * each Import, Export or Promotion entry, creates a job item from a named template and can start a
 * workflow work item for it. substituteParameters expands ||reference|| tokens in names and
 * values. The nextScheduledDatetime overloads step a time forward by the schedule period until it
 * is later than now, optionally kept inside active hours and days.
 */
package com.mitevan.services.util;

import com.mitevan.services.common.Constants;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQueryPool;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Every member is static, so the static initialisers below run once, in the order written, the
 * first time the class is used. That first use also builds the database pool from configuration.
 */
public class ScheduledActivitiesHelper {
	/**
	 * Declared first because the static initialisers below read it, and Java runs static
	 * initialisers in the order they appear. If it were moved below them, it would still be null
	 * when they run.
	 */
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Formats the next run time that nextScheduledDatetime writes into the caller's update map. It
	 * uses the same configured pattern as timestampFormat.
	 */
	protected final static SimpleDateFormat timestampFormat3 = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));

	/**
	 * The four connection settings fall back to the text "notFound" when the key is not
	 * configured. They are passed unchanged to the pool constructor.
	 */
	final static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
	final static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
	final static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
	final static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
	protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
	protected static EmailUtil emailUtil = EmailUtil.getInstance();

	/**
	 * Formats the "Last Import Datetime" value that executeImportJob stamps on each new import
	 * job.
	 */
	protected final static SimpleDateFormat timestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
	/**
	 * True only when "debug.enabled" is the text "true" in any letter case; any other value, or no
	 * value, gives false. It turns on the extra console output in the import and scheduling
	 * methods.
	 */
	private static boolean debugEnabled = (servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true"));
	/**
	 * Used by initiateDependentOperations to look up export templates. The execute and launch
	 * methods call EpimHelper.getInstance() into a local variable of the same name.
	 */
	protected static EpimHelper epimHelper = EpimHelper.getInstance();
	
	/**
	 * Marks both ends of a reference in substituteParameters. Its length of two is used to skip
	 * past each marker.
	 */
	protected static final String REFERENCE_DELIMITER = "||";
	/**
	 * Matched with case-sensitive equals against each entry of the dependent operation type list,
	 * so "import" would be reported as an unknown type.
	 */
	public static final String JOB_TYPE_IMPORT = "Import";
	public static final String JOB_TYPE_EXPORT = "Export";
	
	/**
	 * Reference prefix for the current time. Any text after it inside the markers is used as a
	 * SimpleDateFormat pattern.
	 */
	public static final String CURRENT_DATETIME = "CURRENT_DATETIME";
	/**
	 * 7 × 24 × 60 × 60 × 1000 = 604,800,000. That fits in an int, so the int arithmetic does not
	 * overflow before the result is widened to long.
	 */
	public static final long MILLISECONDS_PER_WEEK = 7 * 24 * 60 * 60 * 1000;
	
	/**
	 * Reads the five "Dependent ..." attributes of the finished job and hands them to
	 * initiateDependentOperations.
	 */
	public static boolean initiateSuccessDependentOptions(Hashtable jobItem, PrintWriter report, StringBuffer importErrors) {
		report.println("Initate Sucess Dependent Operations: ");
		String dependentOperationTypes = (String) jobItem.get("Dependent Operation Type");
		String dependentOperations = (String) jobItem.get("Dependent Operation");
		String dependentOperationImmediates = (String) jobItem.get("Dependent Operation Immediate");
		String dependentKeys = (String) jobItem.get("Dependent Keys");
		String dependentValues = (String) jobItem.get("Dependent Values");
		return initiateDependentOperations(jobItem, report, importErrors, dependentOperationTypes, dependentOperations, dependentOperationImmediates,
				dependentKeys, dependentValues);
	}

	/**
	 * Same as the success path, but reads the "Error Dependent ..." attributes, so a job can name
	 * different follow-ups for failure.
	 */
	public static boolean initiateErrorDependentOptions(Hashtable jobItem, PrintWriter report, StringBuffer importErrors) {
		report.println("Initate Error Dependent Operations: ");
		
		String dependentOperationTypes = (String) jobItem.get("Error Dependent Operation Type");
		String dependentOperations = (String) jobItem.get("Error Dependent Operation");
		String dependentOperationImmediates = (String) jobItem.get("Error Dependent Operation Immediate");
		String dependentKeys = (String) jobItem.get("Error Dependent Keys");
		String dependentValues = (String) jobItem.get("Error Dependent Values");
		return initiateDependentOperations(jobItem, report, importErrors, dependentOperationTypes, dependentOperations, dependentOperationImmediates,
				dependentKeys, dependentValues);
	}

	/**
	 * Pairs the operation types with the operation names by position and handles each pair in
	 * turn. A failed or unknown entry is written to importErrors and the report, and the loop goes
	 * on to the next entry. The argument map is built once and the same map is passed to every
	 * operation.
	 */
	public static boolean initiateDependentOperations(Hashtable jobItem, PrintWriter report, StringBuffer importErrors, String dependentOperationTypes,
			String dependentOperations, String dependentOperationImmediates, String dependentKeys, String dependentValues) {

		boolean noErrors = true;
		StringBuffer errors = null;
		// Both the names and the types must be non-blank. Otherwise nothing is started and nothing
		// beyond the heading is written to the report.
		if (dependentOperations != null && dependentOperations.trim().length() > 0 && dependentOperationTypes != null && dependentOperationTypes.trim().length() > 0) {
			// The split entries are not trimmed. So "Import, Export" yields " Export", which fails
			// the equals test and is reported as an unknown type.
			String[] operationTypes = dependentOperationTypes.split("\\,");
			String[] operations = dependentOperations.split("\\,");
			String[] operationImmediates = null;
			// The immediate list is optional. When it is absent, every operation in the loop is
			// treated as not immediate.
			if (dependentOperationImmediates != null) {
				operationImmediates = dependentOperationImmediates.split("\\,");
			}
			if (operationTypes != null && operations != null) {
				// The argument values have their references resolved against the finished job item
				// before any operation is started.
				HashMap update = getProperties(jobItem, "Dependent Keys", dependentKeys, dependentValues);
				if (update != null && update.size() != 0) {
					Iterator keyIterator = update.keySet().iterator();
					report.println("Dependent Arguments: ");
					while (keyIterator.hasNext()) {
						String key = (String) keyIterator.next();
						String value = (String) update.get(key);
						report.println("\t" + key + " = " + value);
					}
				} else {
					report.println("No Dependent Arguments");
				}
				// Stops at the shorter of the two lists. For example, three names with two types
				// start only the first two operations.
				for (int i = 0; i < operations.length && i < operationTypes.length; i++) {
					boolean executeImmediately = false;
					// Only the exact text "Yes" at the same position counts. A missing entry, or
					// any other text, leaves the operation deferred.
					if (operationImmediates != null && operationImmediates.length > i && operationImmediates[i].equals("Yes")) {
						executeImmediately = true;
					}
					// The operation name may itself contain references, for example one built from
					// an attribute of the finished job.
					String operation = substituteParameters(jobItem, "Dependent Operation", operations[i]);
					if (operationTypes[i].equals(JOB_TYPE_EXPORT)) {
						report.println("Initiating dependent export=" + operation);
						report.println("\tExecute Immediately: " + executeImmediately);                              
						errors = new StringBuffer();
						
						// The export template is checked here before launching. When it is
						// missing, only the report gets "Could not find"; nothing is added to
						// importErrors.
						String[] projectionList = epimHelper.allAttributesForRepository("Scheduled Exports");
						Hashtable item = epimHelper.getItemByKey("Scheduled Exports", "Export Name", operation, projectionList);
						
						if (item != null) {
							if (!executeExportJob(operation, update, executeImmediately, errors)) {
								importErrors.append("Failed to initiate dependent export: " + operation + ": " + errors + ";  ");
								report.println("\tFailed to initiate dependent export: "  + errors + ";  ");
								System.out.println("Failed to initiate dependent export: " + errors);
							}
						}	else {
							report.println("Could not find export="  + operation);
						}
					} else if (operationTypes[i].equals(JOB_TYPE_IMPORT)) {
						report.println("Initiating dependent import=" + operation);
						report.println("\tExecute Immediately: " + executeImmediately);                              
						errors = new StringBuffer();
						// A missing import template comes back from executeImportJob as an error
						// message, so it lands in importErrors.
						if (!executeImportJob(operation, update, executeImmediately, errors)) {
							importErrors.append("Failed to initiate dependent import: " + operation + ": " + errors + ";  ");
							report.println("\tFailed to initiate dependent import: " + errors + ";  ");
							System.out.println("Failed to initiate dependent import: " + errors);
						}		
					} else if (operationTypes[i].equals("Promotion")) {
						report.println("Initiating dependent promotion=" + operation);
						errors = new StringBuffer();
						if (!executePromotionJob(operation, update, executeImmediately, errors)) {
							importErrors.append("Failed to initiate dependent promotion: " + operation + ": " + errors + ";  ");
							report.println("\tFailed to initiate dependent promotion: " + operation + ": " + errors + ";  ");
							System.out.println("Failed to initiate dependent promotion: " + operation + ": " + errors);
						}
					} else {
						// Unknown types are recorded in both places and skipped, so the entries
						// that follow still run.
						importErrors.append("Dependent Operation Type=" + operationTypes[i] + " unknown;  ");
						report.println("Dependent Operation Type=" + operationTypes[i] + " unknown;  ");
					}
					
				}
			}
		}
		
		return noErrors;
	}
	
	

	
		
	/**
	 * Looks up the template in "Scheduled Imports" by "Import Name" and creates a "Scheduled
	 * Import Jobs" item from it. Returns true once that item is created, even if starting the work
	 * item then fails. Returns false when the template is missing, or when createItem gives an id
	 * of zero or less.
	 */
	public static boolean executeImportJob(String importName, HashMap updates, boolean launchImmediate, StringBuffer errors) {
		EpimHelper epimHelper = EpimHelper.getInstance();
		HashMap create = new HashMap();
		boolean jobCreated = false;
		
		String jobNumber = null;
		
		String[] projectionList = epimHelper.allAttributesForRepository("Scheduled Imports");
		Hashtable item = epimHelper.getItemByKey("Scheduled Imports", "Import Name", importName, projectionList);
		if (debugEnabled) {
			System.out.println("importName=" + importName + " launchImmediate=" + launchImmediate + " item=" + item + " updates=" + updates);
		}
		String[] jobAttributes = null;
		
		String attributeName;
		String value;
		if (item != null) {
			jobAttributes = epimHelper.allAttributesForRepository("Scheduled Import Jobs");
			// Copies each attribute the template has a value for, but only those the helper
			// reports as data attributes of the job repository.
			for (int i=0; i< jobAttributes.length; i++) {
				if (epimHelper.isDataAttribute("Scheduled Import Jobs", jobAttributes[i])) {
					value = (String) item.get(jobAttributes[i]);
					if (value != null) {
						create.put(jobAttributes[i], value);
					}
				}
			}
			
			// Arguments are applied after the template copy, so they win. For example, a template
			// "File Name" of a and an argument of b gives b. An argument that had no value arrives
			// as an empty string from getProperties.
			if (updates != null) {
				Iterator attr = updates.keySet().iterator();
				while (attr.hasNext()) {
					attributeName  = (String) attr.next();
					value = (String) updates.get(attributeName);
					if (epimHelper.isDataAttribute("Scheduled Import Jobs", attributeName)) {
						create.put(attributeName, value);
					}
				}
			}
			
			// The item is created already marked Processing. If the work item cannot be started,
			// the status is set back to New further down.
			if (launchImmediate) {
				create.put("Import Status", "Processing");
			}
			create.put("Last Import Datetime", timestampFormat.format(new Date()));
			
			long id = epimHelper.createItem("Scheduled Import Jobs", create, errors);
			// A positive id means the item was created. Any other id leads only to a console
			// message; errors is passed in to createItem.
			if (id > 0) {
				jobCreated=true;
				String[] jobProjectionList = {"Import Job"};
				// Reads back the stored "Import Job" attribute of the new item by its itemId. The
				// work item is keyed by that number.
				Hashtable newItem = epimHelper.getItemByKey("Scheduled Import Jobs", "itemId", "" + id, jobProjectionList);
				if (newItem != null) {
					jobNumber = (String) newItem.get("Import Job");
				} 
				// A work item is started only when an immediate launch was asked for and a job
				// number was read back.
				if (launchImmediate && jobNumber != null) {
					HashMap wip = new HashMap();
					wip.put("Import Job", jobNumber);
					wip.put("Import Name", importName);
					if (!EpimUtils.newWorkItem(wip, "Scheduled Import Process", "Start", null, errors)) {
						System.out.println("Failed to create work item: " + errors);
						HashMap revertUpdate = new HashMap();
						revertUpdate.put("Import Status", "New");
						// Puts the status back to New so the job is not left marked Processing
						// with no work item running. The two false flags are passed to the helper
						// unchanged.
						if (!epimHelper.updateItemByKey("Scheduled Import Jobs", "itemId", "" + id, revertUpdate, false, false, errors)) {
							System.out.println("Failed to create import job work item and failed to revert job status");
						} 
					}
				}
			} else {
				System.out.println("Failed to create job on Scheduled Import Jobs: " + errors);
			}
			
		} else {
			// The message goes into the caller's buffer, and the method returns false.
			errors.append("Import named: " + importName + " not found."); 
		}

		return jobCreated;
	}
	
	/**
	 * Succeeds exactly when launchExportJob returns a job number. A job that was created but whose
	 * number could not be read back also counts as a failure here.
	 */
	public static boolean executeExportJob(String exportName, HashMap updates, boolean launchImmediate, StringBuffer errors) {
		boolean jobExecuted = false;
		String jobNumber = launchExportJob(exportName, updates, launchImmediate, errors);
		if (jobNumber != null) {
			jobExecuted = true;
		}
		return jobExecuted;
	}          

	/**
	 * Same steps as executeImportJob, but on the export repositories, without a last-run
	 * timestamp, and returning the new "Export Job" number. It returns null when the template is
	 * missing, creation fails, or the number cannot be read back. A work item that fails to start
	 * still returns the number.
	 */
	public static String launchExportJob(String exportName, HashMap updates, boolean launchImmediate, StringBuffer errors) {
		EpimHelper epimHelper = EpimHelper.getInstance();
		HashMap create = new HashMap();
		
		String jobNumber = null;
		
		String[] projectionList = epimHelper.allAttributesForRepository("Scheduled Exports");
		Hashtable item = epimHelper.getItemByKey("Scheduled Exports", "Export Name", exportName, projectionList);
		String[] jobAttributes = null;
		
		String attributeName;
		String value;
		if (item != null) {
			jobAttributes = epimHelper.allAttributesForRepository("Scheduled Export Jobs");
			for (int i=0; i< jobAttributes.length; i++) {
				if (epimHelper.isDataAttribute("Scheduled Export Jobs", jobAttributes[i])) {
					value = (String) item.get(jobAttributes[i]);
					if (value != null) {
						create.put(jobAttributes[i], value);
					}
				}
			}
			
			if (updates != null) {
				Iterator attr = updates.keySet().iterator();
				while (attr.hasNext()) {
					attributeName  = (String) attr.next();
					value = (String) updates.get(attributeName);
					if (epimHelper.isDataAttribute("Scheduled Export Jobs", attributeName)) {
						create.put(attributeName, value);
					}
				}
			}
			
			if (launchImmediate) {
				create.put("Export Status", "Processing");
			}
			
			long id = epimHelper.createItem("Scheduled Export Jobs", create, errors);
			if (id > 0) {
				String[] jobProjectionList = {"Export Job"};
				Hashtable newItem = epimHelper.getItemByKey("Scheduled Export Jobs", "itemId", "" + id, jobProjectionList);
				if (newItem != null) {
					jobNumber = (String) newItem.get("Export Job");
				} else {
					// Reached only when newItem is null, so the message prints null.
					System.out.println("Failed to retrieve new job: " + newItem);
				}
				if (launchImmediate && jobNumber != null) {
					HashMap wip = new HashMap();
					wip.put("Export Job", jobNumber);
					wip.put("Export Name", exportName);
					// The work item carries both the job number and the export name.
					if (!EpimUtils.newWorkItem(wip, "Scheduled Export Process", "Start", null, errors)) {
						System.out.println("Failed to launch work item: " + errors);
						HashMap revertUpdate = new HashMap();
						revertUpdate.put("Export Status", "New");
						// Reverts by itemId, like the import path, so it works even though the job
						// number is known.
						if (!epimHelper.updateItemByKey("Scheduled Export Jobs", "itemId", "" + id, revertUpdate, false, false, errors)) {
							System.out.println("Failed to create export job work item and failed to revert job status");
						}                                 
					}
				}
			} else {
				System.out.println("Failed to create job on Scheduled Export Jobs: " + errors);
			}
			
		} else {
			errors.append("Export named: " + exportName + " not found."); 
		}
		return jobNumber;
	}          

		
	/**
	 * Creates a "Promotion Jobs" item from the "Promotions" template named promotionName. Returns
	 * true only when the follow-up step also succeeds. For an immediate launch that step is
	 * starting the "Scheduled Promote Process" work item; otherwise it is setting "Promote Now" to
	 * "Yes" on the new job.
	 */
	public static boolean executePromotionJob(String promotionName, HashMap updates, boolean launchImmediate, StringBuffer errors) {
		EpimHelper epimHelper = EpimHelper.getInstance();
		boolean jobCreated = false;
		HashMap create = new HashMap();
		
		String jobNumber = null;
		
		// The attribute names fetched from the template are those of the job repository. Those are
		// the same names the copy loop below reads from it.
		String[] projectionList = epimHelper.allAttributesForRepository("Promotion Jobs");
		Hashtable item = epimHelper.getItemByKey("Promotions", "Promotion Name", promotionName, projectionList);
		String[] jobAttributes = null;
		
		String attributeName;
		String value;
		if (item != null) {
			jobAttributes = epimHelper.allAttributesForRepository("Promotion Jobs");
			for (int i=0; i< jobAttributes.length; i++) {
				if (epimHelper.isDataAttribute("Promotion Jobs", jobAttributes[i])) {
					value = (String) item.get(jobAttributes[i]);
					if (value != null) {
						create.put(jobAttributes[i], value);
					}
				}
			}
			
			if (updates != null) {
				Iterator attr = updates.keySet().iterator();
				while (attr.hasNext()) {
					attributeName  = (String) attr.next();
					value = (String) updates.get(attributeName);
					if (epimHelper.isDataAttribute("Promotion Jobs", attributeName)) {
						create.put(attributeName, value);
					}
				}
			}
			
			if (launchImmediate) {
				create.put("Promotion Status", "Processing");
			}
			
			long id = epimHelper.createItem("Promotion Jobs", create, errors);
			if (id > 0) {
				String[] jobProjectionList = {"Promotion Job"};
				// Unlike the import and export paths, the later updates find the job by its
				// "Promotion Job" number rather than by its itemId.
				Hashtable newItem = epimHelper.getItemByKey("Promotion Jobs", "itemId", "" + id, jobProjectionList);
				if (newItem != null) {
					jobNumber = (String) newItem.get("Promotion Job");
				} else {
					System.out.println("Failed to retrieve new job: " + newItem);
				}
				// Starts the work item whether or not a job number was read back.
				if (launchImmediate) {
					HashMap wip = new HashMap();
					wip.put("Promotion Job", jobNumber);
					if (EpimUtils.newWorkItem(wip, "Scheduled Promote Process", "Start", null, errors)) {
						jobCreated = true;
					} else {
						// If the work item fails, the job is set to New with "Promote Now" at
						// "Yes", the same flag the deferred branch sets. The method still returns
						// false.
						HashMap revertUpdate = new HashMap();
						revertUpdate.put("Promotion Status", "New");
						revertUpdate.put("Promote Now", "Yes");
						if (!epimHelper.updateItemByKey("Promotion Jobs", "Promotion Job", jobNumber, revertUpdate, false, false, errors)) {
							System.out.println("Failed to create promotion job work item and failed to revert job status");
						}                                 
					}
				} else {
					// The deferred path only sets the flag on the job and starts no work item.
					HashMap promoteNow = new HashMap();
					promoteNow.put("Promote Now", "Yes");
					if (!epimHelper.updateItemByKey("Promotion Jobs", "Promotion Job", jobNumber, promoteNow, false, false, errors)) {
						System.out.println("Failed to create promotion job work item and failed to revert job status");
					} else {
						jobCreated = true;
					}
				}
			} else {
				System.out.println("Failed to create promotion job: " + errors);
			}
			
		} else {
			errors.append("Promotion named: " + promotionName + " not found."); 
		}

		return jobCreated;
	}          
	
	/**
	 * Splits the keys and values on commas and pairs them by position. Each value is passed
	 * through substituteParameters. A key with no value at its position gets null, which comes
	 * back as an empty string: keys "A,B,C" with values "1,2" give {A=1, B=2, C=""}. Blank or null
	 * keys give an empty map. A repeated key keeps its last value, and keys are not trimmed.
	 */
	public static HashMap<String, String> getProperties(Hashtable<String, String>item, String propertyName, String propertyKeys, String propertyValues) {
		HashMap<String, String> properties = new HashMap<String, String>();
		if (propertyKeys != null && propertyKeys.trim().length() > 0) {
			String keys[]= propertyKeys.split(",");
			String values[]= null;
			if (propertyValues != null && propertyValues.trim().length() > 0) {
				values = propertyValues.split(",");
			}
			for (int i=0; i<keys.length; i++) {
				String value = null;
				if (values != null && values.length > i) {
					value = values[i];
				}
				// The key itself is passed as the property name, and it is used only in console
				// messages about references that cannot be resolved.
				String newValue = substituteParameters(item, keys[i], value);
				properties.put(keys[i], newValue);
			}
		}
		
		return properties;
	}
	

	
	/**
	 * Returns null when the attribute is absent; otherwise returns its value with references
	 * expanded against the same item.
	 */
	public static String getPropertyWithSubstitution(Hashtable item, String propertyName) {
		String value = (String) item.get(propertyName);
		if (value != null) {
			value = substituteParameters(item, propertyName, value);
		}
		return value;
	}

	// Replaces ||reference|| tokens with item attributes, keyed values (Keys.key) or the current datetime
	public static String substituteParameters(Hashtable item, String propertyName, String value) {
		// lastIndex marks where the unread text starts. Text between references is copied as is,
		// so "out_||Name||.csv" with Name=feed becomes "out_feed.csv". A null value returns an
		// empty string.
		int startIndex;
		int endIndex=-1;
		int lastIndex=0;
		String newValue="";
		boolean convertReferences=true;
		String reference;
		if (value != null) {
			while (convertReferences) {
				startIndex = value.indexOf(REFERENCE_DELIMITER, lastIndex);
				if (startIndex < 0) {
					newValue += (value.substring(lastIndex));
					convertReferences=false;
				} else {
					if (lastIndex < startIndex) {
						newValue += value.substring(lastIndex, startIndex);
					}
					reference=null;
					endIndex=-1;
					// A marker at the very end of the string, as in "abc||", yields no reference.
					// endIndex stays -1 and the loop stops, giving "abc".
					if (startIndex + REFERENCE_DELIMITER.length() < value.length()) {
						endIndex = value.indexOf(REFERENCE_DELIMITER, startIndex+REFERENCE_DELIMITER.length()); 
						if (startIndex < endIndex) {
							reference = value.substring(startIndex+REFERENCE_DELIMITER.length(), endIndex);
						} else {
							// A reference with no closing marker runs to the end of the string.
							// The loop then stops because endIndex is negative.
							reference = value.substring(startIndex+REFERENCE_DELIMITER.length());
						}
					}
					
					if (reference != null) {
						String referenceValue = null;
						int periodIndex = reference.indexOf('.');
						// A period after the first character makes this a keyed lookup. So a time
						// pattern that contains a period, such as CURRENT_DATETIMEHH.mm, ends up
						// in the "Key not defined" branch, not the time branch.
						if (periodIndex > 0) {
							String attributeReference = reference.substring(0, periodIndex);
							String keyReference = null;
							if (periodIndex + 1 < reference.length()) {
								keyReference = reference.substring(periodIndex + 1);
							}
							String valuesReference = null;
							if (attributeReference.endsWith("Keys")) {
								// Builds the paired attribute name from the text before the first
								// "Keys". For example, "Dependent Keys.Region" looks up Region in
								// "Dependent Keys" and takes the value at the same position from
								// "Dependent Values".
								valuesReference = attributeReference.substring(0, attributeReference.indexOf("Keys")) + "Values";
							}
							if (keyReference != null && valuesReference != null) {			
								// A Hashtable cannot hold null values, so once both keys are
								// present the two strings below are non-null.
								if (item.containsKey(attributeReference) && item.containsKey(valuesReference)) {
									String referenceKeys = (String) item.get(attributeReference);
									String referenceValues = (String) item.get(valuesReference);
									String attributeKeys[]= referenceKeys.split(",");
									String attributeValues[]= null;
									if (referenceValues != null && referenceValues.trim().length() > 0) {
										attributeValues = referenceValues.split(",");
									}
									boolean keyFound = false;
									String attributeValue=null;
									// Only the first matching key is used. If it has no value at
									// its position, attributeValue stays null.
									for (int keyIndex=0; keyIndex<attributeKeys.length; keyIndex++) {
										if (attributeKeys[keyIndex].equals(keyReference)) {
											if (attributeValues != null && attributeValues.length > keyIndex) {
												attributeValue = attributeValues[keyIndex];
											} 
											keyFound = true;
											break;
										}
									}
									if (keyFound) {
										referenceValue = attributeValue;
									} else {
										// The message text itself is put into the result, so the
										// problem shows up in the expanded value rather than being
										// dropped.
										referenceValue = "Key " + keyReference + " not found in attribute " + attributeReference;
									}
								} else {
									// A missing Keys or Values attribute expands to nothing and is
									// logged to the console.
									referenceValue = "";
									System.out.println("Reference value= " + attributeReference + " or " + valuesReference + " in " + value + " for property: " + 
											propertyName + " does not exist.");
								}
							} else {
								referenceValue = "Key not defined in  " + reference;
								System.out.println("Key not defined in  " + reference);
							}
						} else if (reference.startsWith(CURRENT_DATETIME)) {
							// With no text after the prefix, the configured compact pattern is
							// used. Otherwise the text after it is the pattern, so "HHmm" at 14:05
							// gives "1405". A pattern SimpleDateFormat rejects throws an
							// IllegalArgumentException, which this method does not catch.
							int formatIndex = CURRENT_DATETIME.length();
							String datetimeFormat = servicesProperties.getConfig("epim.compactTimestampMsFormat", "yyyyMMddHHmmssSS");
							if (formatIndex < reference.length()) {
								datetimeFormat = reference.substring(formatIndex);
							}
							SimpleDateFormat currentFormat = new SimpleDateFormat(datetimeFormat);
							referenceValue = currentFormat.format(new Date());
						} else if (item.containsKey(reference)) {
							referenceValue = (String) item.get(reference);
						} else {
							// An unknown attribute expands to an empty string and processing goes
							// on.
							referenceValue = "";
							System.out.println("Reference value= " + referenceValue + " in " + value + " for property: " + 
									propertyName + " does not exist.");
						}
						newValue += referenceValue;
					}
					// Moves past the closing marker. The loop ends when that runs past the end of
					// the string, or when no closing marker was found.
					lastIndex = endIndex+REFERENCE_DELIMITER.length();
					if (lastIndex >= value.length() || endIndex < 0) {
						convertReferences=false;
					}
				}
			}
		}
		return newValue;
	}
	
	/**
	 * Reads the schedule fields from the item, uses the whole day as the active window, and turns
	 * both active checks off. The result is written into update.
	 */
	public static Date nextScheduledDatetime(Date scheduleDatetime, Hashtable item, String nextDatetimeAttributeName, String scheduledJobAttributeName, HashMap update) {
		return nextScheduledDatetime( scheduleDatetime, item,  nextDatetimeAttributeName, scheduledJobAttributeName,  update, "No", "No",
				"00:00:00",  "23:59:59");

	}	

	/**
	 * Schedule Type defaults to Minutes here and again in the core overload. The caller must pass
	 * a non-null update map, which receives the result formatted with timestampFormat3 under
	 * nextDatetimeAttributeName.
	 */
	public static Date nextScheduledDatetime(Date scheduleDatetime, Hashtable item, String nextDatetimeAttributeName, String scheduledJobAttributeName, HashMap update,
				String activeTimesOnly, String activeDaysOfWeekOnly, String activeStartTime, String activeEndTime) {
		String scheduleType = (String) item.get("Schedule Type");
		if (scheduleType == null) {
			scheduleType = "Minutes";
		}
		String periodStr =(String)item.get("Schedule Period");
		EpimHelper.getInstance();
		String scheduleDaysOfWeekStr = (String) item.get("Schedule Days");
		String scheduleExcludeDatesCodeSet = (String) item.get("Schedule Exclude Dates Code Set");
		scheduleDatetime = nextScheduledDatetime(scheduleDatetime, scheduleType, periodStr, scheduleDaysOfWeekStr, scheduleExcludeDatesCodeSet, activeTimesOnly,
				activeDaysOfWeekOnly, activeStartTime, activeEndTime);
		update.put(nextDatetimeAttributeName, timestampFormat3.format(scheduleDatetime));
		return scheduleDatetime;
	}
	

	/**
	 * Convenience overload with both active checks off and the whole day as the window.
	 */
	public static Date nextScheduledDatetime(Date scheduleDatetime, String scheduleType, String periodStr, String scheduleDaysOfWeekStr, String scheduleExcludeDatesCodeSet) {
		return nextScheduledDatetime( scheduleDatetime,  scheduleType,  periodStr, scheduleDaysOfWeekStr,  scheduleExcludeDatesCodeSet,  "No",  "No",
				"00:00:00",  "23:59:59");
	}
	
	/**
	 * Finds the first time later than now reached by adding whole periods to scheduleDatetime. For
	 * example, a 10:00 start with a 60-minute period at 12:30 gives 11:00, 12:00, then 13:00. The
	 * active-hours and active-day checks apply only to the Minutes type.
	 */
	public static Date nextScheduledDatetime(Date scheduleDatetime, String scheduleType, 
			String periodStr, String scheduleDaysOfWeekStr, String scheduleExcludeDatesCodeSet,
			String activeTimesOnly, String activeDaysOfWeekOnly, String activeStartTime, String activeEndTime) {
		// Calculate the first future date/time when the job should be run
		// First calculate the minimum date as being one period from the last datetime or current datetime
		// Then look forward to find the next scheduled date/time.
		
		System.out.println("ScheduledActivitiesHelper.nextScheduledDatetime: scheduleDatetime=" + scheduleDatetime + ", scheduleType=" + scheduleType + 
				"  periodStr="  + periodStr + ",  scheduleDaysOfWeekStr="  + scheduleDaysOfWeekStr + ",  scheduleExcludeDatesCodeSet="  + scheduleExcludeDatesCodeSet +
				"  activeTimesOnly=" + activeTimesOnly + ", activeDaysOfWeekOnly=" + activeDaysOfWeekOnly + ", activeStartTime=" + activeStartTime + ", activeEndTime=" + activeEndTime);
		if (scheduleType == null) {
			scheduleType = "Minutes";
		}
		// The defaults cover the whole day, 0 to 86,399 seconds. They stay in effect when a bound
		// cannot be parsed.
		long activeStartTimeSeconds = 0;
		long activeEndTimeSeconds = 24 * 60 * 60 -1;
		SimpleDateFormat dateFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timeFormat", "HH:mm:ss"));
		Date reference = new Date();
		Date date = null;
		try {
			// Both bounds are parsed with the same format and in the same zone as midnight, so
			// each difference is seconds since midnight. For example, "08:30:00" gives 30,600.
			reference = dateFormat.parse("00:00:00");
		} catch (Exception e) {
			System.out.println("ScheduledActivitiesHelper.nextScheduledDatetime: failed to parse: 00:00:00");
		}
		
		try {
			date = dateFormat.parse(activeStartTime);
			activeStartTimeSeconds = (date.getTime() - reference.getTime()) / 1000;
		} catch (Exception e) {
			System.out.println("ScheduledActivitiesHelper.nextScheduledDatetime: failed to parse activeStartTime=" + activeStartTime);
		}

		try {
			date = dateFormat.parse(activeEndTime);
			activeEndTimeSeconds = (date.getTime() - reference.getTime()) / 1000;
		} catch (Exception e) {
			System.out.println("ScheduledActivitiesHelper.nextScheduledDatetime: failed to parse activeEndTime=" + activeEndTime);
		}

		
	
		Date startingDate = scheduleDatetime;
		long period=1;
		try {
			// A null or non-numeric period falls back to one unit of the schedule type.
			period = Long.parseLong(periodStr);
		} catch (Exception e) {
			System.out.println("Failed to convert Schedule Period=" + periodStr);
		}	
		
		// Get Days of Week
      String daysOfWeek[] = new String[0];
      if (scheduleDaysOfWeekStr != null && scheduleDaysOfWeekStr.trim().length() > 0) {
      	daysOfWeek = scheduleDaysOfWeekStr.split(",");
      }
      // Index 0 to 6 maps Sunday to Saturday. The code indexes Constants.SCHEDULE_DAYS by the same
      // positions, so that array must list its names in this Sunday-first order.
      int calendarDaysOfWeek[] =  {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};
      
    	boolean calculateDatetime = true;
    	int dayOfWeek;
    
    	while (calculateDatetime) {
    		Calendar calendar = new GregorianCalendar();
    		calendar.setTime(scheduleDatetime);
    		// The date fields read below are computed in the JVM default time zone.
    		calendar.setTimeZone(TimeZone.getDefault());
    		dayOfWeek =  calendar.get(Calendar.DAY_OF_WEEK);

    		if (scheduleType.equals("Minutes")) {
    			int minutes = (int) period;
    			calendar.add(Calendar.MINUTE, minutes);
    		} else if (scheduleType.equals("Days")) {
    			int days = (int) period;
    			calendar.add(Calendar.DAY_OF_YEAR, days);
    		} else if (scheduleType.equals("Days Of Week")) {
    			int currentDayIndex=0;
    			for (int i=0; i<calendarDaysOfWeek.length; i++) {
    				if (dayOfWeek == calendarDaysOfWeek[i]) {
    					currentDayIndex=i;
    					break;
    				}
    			}
      
    			int addDays=0;
    			for (int i=0; i<7 && addDays==0; i++) {
    				currentDayIndex++;
    				if (currentDayIndex >= 7) {
    					currentDayIndex=0;
    				}
    				for (int d=0; d<daysOfWeek.length; d++) {
    					if (Constants.SCHEDULE_DAYS[currentDayIndex].equals(daysOfWeek[d])) {
    						addDays = i+1;
    						break;
    					}
    				}
    			}
    			// With no listed day matching, or an empty list, the job moves one week ahead.
    			if (addDays == 0) {
    				addDays = 7;
    			}
    			calendar.add(Calendar.DAY_OF_YEAR, addDays);
    		} else if (scheduleType.equals("Weeks")) {
    			int addDays = ((int) period) * 7;
    			calendar.add(Calendar.DAY_OF_YEAR, addDays);
    		} else {
    			int addMonths = (int) period;
    			calendar.add(Calendar.MONTH, addMonths);
    		} 
    		scheduleDatetime = calendar.getTime();
    		
    		if (debugEnabled) {
    			System.out.println("ScheduledActivitiesHelper.nextScheduledDatetime: new scheduleDatetime=" + scheduleDatetime);
    		}
    		
    		// See if scheduleDatetime is greater than the current time
    		if (scheduleDatetime.getTime() > (new Date()).getTime()) {
    			boolean foundFutureDatetime = true;
    			
					int newMonth = calendar.get(Calendar.MONTH);
					int newDay = calendar.get(Calendar.DAY_OF_MONTH);
					int newYear = calendar.get(Calendar.YEAR);
					int newHour = calendar.get(Calendar.HOUR_OF_DAY);
					int newMinute = calendar.get(Calendar.MINUTE);
					int newSecond = calendar.get(Calendar.SECOND);
					// Seconds since midnight, for comparison with the active bounds. For example,
					// 14:05:30 gives 50,730.
					int newSecondsOfDay = ((newHour * 60) + newMinute) * 60 + newSecond;
					
					int newDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
    			
    			if (debugEnabled) {
    				System.out.println("ScheduledActivitiesHelper.nextScheduledDatetime: newYear=" + newYear + ", newMonth=" +  newMonth + ",  newDay=" + newDay +
    						",  newHour=" + newHour + ",  newMinute=" + newMinute + ",  newSecond=" + newSecond + ",  newSecondsOfDay=" + newSecondsOfDay + ",  newDayOfWeek=" + newDayOfWeek);
    			}
					
       		if (foundFutureDatetime) {
       			// Check whether to do a time check
       			if (scheduleType.equals("Minutes") && (activeTimesOnly.equals("Yes"))) {
      				boolean findTime = true;
       				
       				// If cannot find time with boundaries of 7 days then quit to avoid infinite loop
       				if (scheduleDatetime.getTime() > startingDate.getTime() + MILLISECONDS_PER_WEEK) {
       					System.out.println("ScheduledActivitiesHelper.nextScheduledDatetime():  Unable to find a valid time in 7 days.");
       					calculateDatetime=false;	
      					findTime=false;
       					continue;
       				}
       				// With active days turned on and an empty days list, no step passes. The loop
       				// then runs until the one-week limit.
       				if (activeDaysOfWeekOnly.equals("Yes")) {
      					boolean validDay=false;
        				for (int d=0; d<daysOfWeek.length; d++) {
        					System.out.println("ScheduledActivitiesHelper.nextScheduledDatetime(): d=" + d + "  newDayOfWeek=" + newDayOfWeek + "  CALENDAR_DAYS[]=" + Constants.SCHEDULE_DAYS[newDayOfWeek-1]
        							+ " daysOfWeek[]=" + daysOfWeek[d]);
        					// Calendar numbers its days from 1 (Sunday) to 7, so subtracting one
        					// gives the 0-to-6 position used for the names.
        					if (Constants.SCHEDULE_DAYS[newDayOfWeek-1].equals(daysOfWeek[d])) {
        						validDay=true;
        						break;
        					}
       					}
        				if (!validDay) {
        					findTime=false;
        				}
       				}
       				System.out.println("ScheduledActivitiesHelper.nextScheduledDatetime(): findTime=" + findTime + "  newSecondsOfDay="  + newSecondsOfDay
        				+ "  activeStartTimeSeconds=" + activeStartTimeSeconds + "  activeEndTimeSeconds=" + activeEndTimeSeconds);
       				// Both bounds are inclusive. A window that crosses midnight, such as 22:00 to
       				// 02:00, matches no time, so it ends only through the one-week limit.
       				if (findTime && newSecondsOfDay >= activeStartTimeSeconds && newSecondsOfDay <= activeEndTimeSeconds) {
        				calculateDatetime=false;
        			} 
       			} else {
       				// Found a good time
      				calculateDatetime=false;
       			}
       		}
    		}
    	}

		if (debugEnabled) {
			System.out.println("nextScheduledDatetime: next scheduleDatetime=" + scheduleDatetime);		
		} 
		return scheduleDatetime;
	}
	
	
}
