/*
 * Turns one repository query into a series of batch exports. processFile validates the arguments
 * and builds a SELECT of InternalRecordId from the repository, optionally limited by a Create or
 * Data_Last_Updated cutoff and extra SQL. It writes every id returned to a CSV named with the
 * current time in the given directory. While reading, it groups the ids into batches of batchSize
 * and hands each batch to createSavedSet, which rebuilds a saved set named after the part and
 * launches the target scheduled export with Parameter1 and Parameter2 set to that set and part.
 * Part and record counts go to updateExportStatus, and the CSV name is returned only if every step
 * succeeded.
 */
package com.mitevan.services.exports;

import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.ScheduledActivitiesHelper;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class SplitDeltaExportIntoMultipleParts extends BaseCustomProcessFile {

	/**
	 * Raw SQL fragment appended to the query; it is only used when deltaExport is non-blank.
	 */
	public static final String ADDITIONAL_CONDITIONS = "additionalConditions";  // Additional SQL for delta exports.
	/**
	 * Used verbatim as the connector between the cutoff and the additional conditions; it defaults
	 * to AND when absent.
	 */
	public static final String ADDITIONAL_CONDITIONS_AND_OR = "additionalConditionsAndOr";  // Indicates how to combine with delta criteria.
	/**
	 * Only "Add", "Add or Change" and "Change" (in any case) add a cutoff; any other non-blank
	 * value, such as Full, runs with no cutoff but still allows additionalConditions.
	 */
	public static final String DELTA_EXPORT = "deltaExport";					// Indicates the type of delta export
	public static final String EXPORT_JOB_NAME = "exportJobName";            // Used to update export name in scheduled activity.
	public static final String LAST_EXPORT_DATETIME = "lastExportDatetime";   // Date and time for delta export.
	public static final String PART_EXPORT_TEMPLATE = "partExportTemplate";

	public static final String TARGET_SCHEDULED_EXPORT = "targetScheduledExport";
	
	// Required arguments
	public static final String REPOSITORY_NAME = "repositoryName";
	/**
	 * Number of selected rows per part; the last part may hold fewer.
	 */
	public static final String BATCH_SIZE = "batchSize";    // Number of records per batch.
	/**
	 * Each part's saved set is this name plus "_" and the part number.
	 */
	public static final String SAVED_SET_NAME = "savedSetName";  // Base name of saved sets to create.
	
	
	// Any additional
	public static final String PARAMETER3 = "parameter3";   
	public static final String PARAMETER4 = "parameter4";
	public static final String PARAMETER5 = "parameter5";
	
	
	
	
	@Override
	public String getDescription() {
		return "Splits a delta export into multiple export jobs, each including up to the maximum records per job.  " + 
		       "This can be used in situations where the target system cannot process large files.  " +
		       "The delta date and time is specified and optionally additional conditions.  " +
		       "The processing uses this information to generate separate saved sets for each batch of the specified size and " +
		       "then launches Scheduled Export jobs using the designated Scheduled Export as a template for each job, updating only the Parameter1 attribute " +
		       "to the name of the saved set for the part and Parameter2 to the part number, and optionally Parameter3 - Parameter5 with any additional data.  " +
		       "This allows the target Scheduled Export to have full control over the file naming convention and how the saved set " +
		       "is used (e.g., in 'Saved Set' or 'Root Repository Saved Sets' attributes.  " +
		       "This processing can be used in conjunction with any export type and format that can operate on a saved set."; 
	}
	
	
	/**
	 * Declare the arguments for this process.
	 */
	@Override
	public void defineArguments() {
		addArgument(REPOSITORY_NAME, "Name of the repository being exported.  Example:  ||Repository Name||");
		addArgument(BATCH_SIZE, "Number of records to be included in each batch/part.  Example:  1000");
		addArgument(SAVED_SET_NAME, "Name of the saved set to be generated with the part number being appended to each one created.  Example: 'Product ||Export Job|| Batch' will produce saved set 'Product 3819 Batch 1 for the first batch.");

		addArgument(DELTA_EXPORT, "Specifies whether the export is a full or:  Add - new records only; Change/Add or Change - new or changed records; Full - all records but enable additionalConditions " +
		                          "Example: ||Delta Export||.  If blank, a full export is performed and any additional conditions are ignored.");
		addArgument(LAST_EXPORT_DATETIME, "Date and time of when the last export was processed.  Empty if export is a full export.  Example:  ||Last Export Datetime||");
		addArgument(ADDITIONAL_CONDITIONS_AND_OR, "Specifies whether the additional conditions should be combined with the lastExportDatetime with an AND or OR.  Example: ||Additional Conditions (AND/OR)||");
		addArgument(ADDITIONAL_CONDITIONS, "If lastExportDatetime is set, the additional conditions can be specified to further qualify what records are to be included in the delta export.  The additional conditions must reference "+
		                                   "the repository being exported using the alias 'v'.  For example:  v.InternalRecordId in (<query identifying the records to be included>). If attributes are referenced (e.g., ||Additional Conditions||), " +
		                                   "those attributes cannot also have references to attributes.  For example, if Additional Conditions includes ||Last Export Datetime|| or ||Parameter1}}, the " +
		                                   "resulting SQL will not have ||Last Export Datetime|| and ||Parameter1|| resolved.  In such cases, this argument must have the full SQL with the references to ||Last Export Datetime|| and ||Parameter1||.  " +
		                                   "The keyword [DELTA_DATETIME] cannot be specified in this argument - use ||Last Export Datetime|| instead.");
																																	

		addArgument(TARGET_SCHEDULED_EXPORT, "Name of a target Scheduled Export to be used as the template for each of the batch exports.  This Scheduled Export should utilize locking to serialize the " +
		                                     "processing of the individual jobs.  This process will create a unique job for each part and update it's Parameter1 to the Saved Set Name, Parameter2 to the Part Number.  " +
		                                     "The part number will also be appended to the existing Export Name.  Example:  Product Batch Export");
		addArgument(EXPORT_JOB_NAME, "Name to be used in the target scheduled export job (with the part number appended) if defined.  If not defined, the job name in the target scheduled export template will be used as is. " +
		                             "Example: 'Split Export ||Export Job|| Part' will produce something like 'Split Export 8293 Part 1'");
		addArgument(PARAMETER3, "Value to be stored in attribute Parameter3 for any other information that needs to be passed to the batch jobs.  For example, if all jobs needed the master job number: ||Export Job||");
		addArgument(PARAMETER4, "Value to be stored in attribute Parameter4 for any other information that needs to be passed to the batch jobs.");
		addArgument(PARAMETER5, "Value to be stored in attribute Parameter5 for any other information that needs to be passed to the batch jobs.");
	}
	
	
	/**
	 * Select the records of the repository matching the delta criteria, write their ids to
	 * a file and create a saved set and launch the target scheduled export for each batch.
 	 *
	 * @param directoryName The name of the directory where the file resides.
	 * @param fileName The name of the file.
	 * @param args The arguments passed from the scheduled activity.
	 * @param inactiveRecords Collection of records when processing delta files.
	 * @param primaryKey What column to use for the primary key field.
	 * @param msgs Buffer for any error messages.
	 *
	 * @return The name of the file generated or null if an error occurs.
	 */	
	@Override
	public String processFile(String directoryName, String fileName, 
	                          HashMap args, HashMap inactiveRecords, 
														TreeMap primaryKey, StringBuffer msgs) {
		
		EpimHelper epimHelper = EpimHelper.getInstance();
		
		BufferedReader br = null;
	
		String[] header = null;
		HashMap[] targetOldValues = null;
		
		String[] targetDirectoryName = null;
		String[] targetFileName = null;
		String[][] targetHeader =  null;
		PrintWriter[] targetOutput = null;
		long[] numLines = null;
		
		int numTargets = 0;
		boolean processFile = true;	
				  
									
		logReport("Process split export file.");
		
			
		logReport("directory = " + directoryName);
		logReport("file = " + fileName);
		logReport("arguments = " + args);
		
		String line = null;	
		
		boolean validArgs = true;	
		// numRecords and part feed the "part/records" text passed to updateExportStatus at the
		// end, on failure as well as on success.
		long numRecords = 0;
		int part = 0;
		
		String repositoryName = (String) args.get(REPOSITORY_NAME);
		if (repositoryName == null || repositoryName.trim().length() == 0) {
			logError(msgs, "Parameter " + REPOSITORY_NAME + " not defined.");
			validArgs = false;
		}
		logReport("Repository Name=" + repositoryName);
		
		int batchSize = 0;
		String batchSizeString = (String) args.get(BATCH_SIZE);
		// An unparsable value is logged here and leaves batchSize at 0, so the check below also
		// marks the arguments invalid.
		if (batchSizeString != null && batchSizeString.trim().length() > 0) {
			try {
				batchSize = Integer.parseInt(batchSizeString);
			} catch (Exception e) {
				logError(msgs, "Failed to parse " + BATCH_SIZE + "=" + batchSizeString);
			}
		}
		
		if (batchSize == 0) {
			logError(msgs, "Parameter " + BATCH_SIZE + " not defined.");
			validArgs = false;
		}
		logReport("Batch Size=" + batchSize);
		
		String savedSetName = (String) args.get(SAVED_SET_NAME);
		if (savedSetName == null || savedSetName.trim().length() == 0) {
			logError(msgs, "Parameter " + SAVED_SET_NAME + " not defined.");
			validArgs = false;
		}
		logReport("Saved Set Name=" + savedSetName);
		
		String deltaExport = (String) args.get(DELTA_EXPORT);
		if (deltaExport == null) {
			deltaExport = "";
		}
		logReport("Delta Export=" + deltaExport);
		
		String lastExportDatetime = (String) args.get(LAST_EXPORT_DATETIME);
		if (lastExportDatetime == null) {
			lastExportDatetime = "";
		}
		logReport("Last Export Datetime=" + lastExportDatetime);
		
		// The three delta modes compare rows against lastExportDatetime, so a blank datetime is an
		// argument error for them; other modes accept it empty.
		if ((deltaExport.equalsIgnoreCase("Add") || deltaExport.equalsIgnoreCase("Add or Change") || deltaExport.equalsIgnoreCase("Change")) && lastExportDatetime.trim().length() == 0) {
			logError(msgs, "Parameter " + LAST_EXPORT_DATETIME + " required for Delta Exports.");
			logReport("Parameter " + LAST_EXPORT_DATETIME + " required for Delta Exports.");
			validArgs = false;
		}
		

		String additionalConditionsAndOr = (String) args.get(ADDITIONAL_CONDITIONS_AND_OR);
		if (additionalConditionsAndOr == null) {
			additionalConditionsAndOr = "AND";
		}
		logReport("Additional Conditions (AND/OR)=" + additionalConditionsAndOr);
		
		String additionalConditions = (String) args.get(ADDITIONAL_CONDITIONS);
		if (additionalConditions == null) {
			additionalConditions = "";
		}
		logReport("Additional Conditions=" + additionalConditions);
		
		
		String targetScheduledExport = (String) args.get(TARGET_SCHEDULED_EXPORT);
		if (targetScheduledExport == null || targetScheduledExport.trim().length() == 0) {
			logError(msgs, "Parameter " + TARGET_SCHEDULED_EXPORT + " not defined.");
			validArgs = false;
		}
		logReport("Target Scheduled Export=" + targetScheduledExport);
		
		String exportJobName = (String) args.get(EXPORT_JOB_NAME);
		if (exportJobName == null) {
			exportJobName = "";
		}
		logReport("Export Job Name=" + exportJobName);
		
		
		String parameter3 = (String) args.get(PARAMETER3);
		if (parameter3 == null) {
			parameter3 = "";
		}
		logReport("Parameter3=" + parameter3);
		
		String parameter4 = (String) args.get(PARAMETER4);
		if (parameter4 == null) {
			parameter4 = "";
		}
		logReport("Parameter4=" + parameter4);
		
		String parameter5 = (String) args.get(PARAMETER5);
		if (parameter5 == null) {
			parameter5 = "";
		}
		logReport("Parameter5=" + parameter5);
		
		// The millisecond timestamp gives each run its own id list name.
		String newFileName = "SplitDeltaExportIntoMultipleParts_" + System.currentTimeMillis() + ".csv";
		logReport("Item List File Name=" + newFileName);
		
		
		if (validArgs) {				
			// The file has a single InternalRecordId column: this header followed by one id per
			// selected row.
			PrintWriter output = newOutput(directoryName, newFileName);
			output.println("InternalRecordId");
						
			DBQuery dbQuery = getQuery();
			
			StringBuffer sql = new StringBuffer();
			// whereAnd starts as WHERE and becomes the AND/OR connector once a cutoff is added, so
			// additional conditions either open the WHERE clause or are joined to the cutoff.
			String whereAnd = "WHERE";
			sql.append("SELECT v." + dbQuery.identifiers("InternalRecordId") + " FROM " + dbQuery.identifiers(repositoryName) + " v ");	
			
			// Quotes are doubled so the datetime stays a single SQL literal.
			String escapedLastExportDatetime = lastExportDatetime.replace("'", "''");
			
			// Add selects rows created after the cutoff.
			if (deltaExport.equalsIgnoreCase("Add")) {
				sql.append(whereAnd + " v." + dbQuery.identifiers("Create") + " > '" + escapedLastExportDatetime + "'");
				whereAnd = additionalConditionsAndOr;
				
			} else if (deltaExport.equalsIgnoreCase("Add or Change") || deltaExport.equalsIgnoreCase("Change")) {
				// Both change modes use the same test on the last data update, so "Add or Change"
				// and "Change" select the same rows.
				sql.append(whereAnd + " v." + dbQuery.identifiers("Data_Last_Updated") + " > '" + escapedLastExportDatetime + "' ");
				whereAnd = additionalConditionsAndOr;
			}
			
			// With deltaExport Full and conditions "v.Status = 'A'", the query becomes "SELECT
			// v.<id> FROM <repo> v WHERE v.Status = 'A'"; with a blank deltaExport the conditions
			// are dropped and every record is selected.
			if (additionalConditions.trim().length() > 0 && deltaExport.trim().length() > 0) {
				sql.append(whereAnd + " " + additionalConditions);
			}
						
			DBResultSet results = null;
			dbQuery.setSql(sql.toString());
			
			logReport("Export SQL=" + sql);
	
			try {			
				results = dbQuery.executeQuery();
				
				if (results != null) {
					int recordsInBatch = 0;
					String internalRecordId;
					ArrayList<Long> itemIds = new ArrayList<Long>();
					
					while (results.next()) {
						// The query selects one column, read here at index 0.
						internalRecordId = results.getString(0);
						output.println(internalRecordId);
						
						// An id that is not a number is still written to the file and counted
						// toward the batch and the total, but it is left out of the saved set, so
						// that set holds fewer than batchSize ids.
						try {
							itemIds.add(new Long(internalRecordId));
						} catch (Exception e) {
							logError("Failed to parse the internalRecordId=" + internalRecordId);
						}
						
						++recordsInBatch;
						++numRecords;
						
						// With batchSize 1000 and 2500 rows, parts 1 and 2 are created here at
						// rows 1000 and 2000, and the remaining 500 become part 3 after the loop.
						if (recordsInBatch == batchSize) {
							++part;
							
							// A failed part marks the run as failed, but the loop keeps going, so
							// later parts are still created and launched.
							if (!createSavedSet(epimHelper, repositoryName, exportJobName, parameter3, parameter4, parameter5, targetScheduledExport, savedSetName, part, itemIds, msgs)) {
								processFile = false;
							}
							
							recordsInBatch = 0;
							itemIds = new ArrayList<Long>();
						}
					}
					
					// When the row count is an exact multiple of batchSize, itemIds is empty here
					// and no extra part is created.
					if (itemIds.size() > 0) { // Process remaining part.
						++part;
						
						if (!createSavedSet(epimHelper, repositoryName, exportJobName, parameter3, parameter4, parameter5, targetScheduledExport, savedSetName, part, itemIds, msgs)) {
							processFile = false;
						}
					}
				}

			} catch (Exception e) {	
				logError("Unexpected error: " + e.getMessage());
				logReport("Unexpected error: " + e.getMessage());

				e.printStackTrace();
				processFile = false;				
				// On any error the query is closed here, and freeQuery below still runs
				// afterwards.
				dbQuery.close();
			}
						
			freeQuery(dbQuery);
			closeOutput(output);
			
		} else {
			processFile = false;
		}		

		// End of process
		
		if (!processFile) {
			newFileName = null;	
			// The first status value reads part/records, for example "3/2500" after the run traced
			// above; invalid arguments report "0/0" with the collected messages.
			updateExportStatus(part + "/" + numRecords, "0", "Error", msgs.toString());
			
		} else {
			updateExportStatus(part + "/" + numRecords, "0", "Completed", null);
		}

		return(newFileName);
	}	
	
	
	/**
	 * Create and populate the saved set for the part and launch the target scheduled export
	 * with Parameter1 set to the saved set name and Parameter2 to the part number.
	 *
	 * @return true if the saved set was populated and the export launched.
	 */
	private boolean createSavedSet(EpimHelper epimHelper, String repositoryName, String exportJobName, String parameter3, String parameter4, String parameter5, String targetScheduledExport, String savedSetName, int part, ArrayList<Long> itemIds, StringBuffer msgs) {
		
		// Starts true and is cleared by any failed step; processFile treats a false return from
		// any part as a failed run.
		boolean processFile = true;
		
		// For savedSetName "Product Batch" and part 2 this gives "Product Batch_2"; exportJobName
		// gets the same suffix, and a blank exportJobName leaves exportJob null.
		String partSavedSet = savedSetName + "_" + part;
		String exportJob = null;
		if (exportJobName.trim().length() > 0) {
			exportJob = exportJobName + "_" + part;
		}
		
		// Any existing set with this name is deleted before the create, so its earlier contents
		// are not carried into this part.
		epimHelper.deleteSavedSet(repositoryName, partSavedSet);
		
		if (!epimHelper.createSavedSet(repositoryName, partSavedSet, true)) {
			logError(msgs, "Failed to create the saved set " + partSavedSet);
			logReport("Failed to create the saved set " + partSavedSet);
			processFile = false;
			
		} else {
			SavedSet savedSet = epimHelper.getSavedSet(repositoryName, partSavedSet);
			// A missing set or an empty id list fails the part without adding to msgs; the list is
			// empty when every id in a full batch failed to parse.
			if (savedSet != null && itemIds.size() > 0 ) {
				
				// The Long values are unboxed into the primitive array that addItemsToSavedSet
				// takes.
				long ids[] = new long[itemIds.size()];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = itemIds.get(i);
				}
				
				if (epimHelper.addItemsToSavedSet(repositoryName, partSavedSet, ids)) {
					logReport("Saved Set " + partSavedSet + " created and populated - launching export.");
					
					// These attribute values are passed with the template name to
					// executeExportJob.
					HashMap updates = new HashMap();
					updates.put("Parameter1", partSavedSet);
					updates.put("Parameter2", "" + part);
					
					// processFile replaces missing parameters with "", so these checks always pass
					// from that caller and blank values are still sent.
					if (parameter3 != null) {
						updates.put("Parameter3", parameter3);
					}
					
					if (parameter4 != null) {
						updates.put("Parameter4", parameter4);
					}
					
					if (parameter5 != null) {
						updates.put("Parameter5", parameter5);
					}
					
					// Export Name is only overridden when exportJobName was given.
					if (exportJob != null) {
						updates.put("Export Name", exportJob);
					}

					
					StringBuffer errors = new StringBuffer();
					// Launch errors are gathered in a local buffer and written to the report only,
					// not to msgs.
					if (ScheduledActivitiesHelper.executeExportJob(targetScheduledExport, updates, true, errors)) {
						logReport("\tExport launched successfully.");
						
					} else {
						logReport("\tFailed to launch: " + errors);
						processFile = false;
					}
					
				} else {
					logError("Failed to add items to saved set " + partSavedSet);
					logReport("Failed to add items to saved set " + partSavedSet);
					processFile = false;
				}
				
			} else {
				processFile = false;
			}
		}
		
		return processFile;
	}
}
