/*
 * Reads a text file of taxonomy node names, one per line, and launches one export job per line
 * through ScheduledActivitiesHelper.executeExportJob. Each job is limited to the repository
 * records whose taxonomy attribute equals that node. All arguments are checked before any line is
 * read, and a missing required one ends the run with a null result. Between jobs the loop sleeps
 * for the node delay, and after each full sub-batch of successful launches it reports progress and
 * waits for the sub-batch delay. When createZipFile is "Yes", the node jobs share a group lock
 * named by the batch number, and a final "<scheduledExport>Zip" job takes a lock of that same
 * name. A DBQuery borrowed from the pool is used only to quote identifiers and build the row-limit
 * clause, and it is handed back at the end.
 */
package com.mitevan.services.exports;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.ScheduledActivitiesHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * ProcessTaxonomyTemplateNodeList
 * 
 * This process takes a text file with a list of node names, one per line, and initiates an export job for each one,
 * which is expected to use the ProcessTaxonomyExportTemplate post-processing block to generate a taxonomy-specific template.
 * The taxonomy templates are named <taxonomyNode>_<datetime>.xlsx.  If requested, a zip export job is initiated afterwards
 * to consolidate them into a single file using the TaxonomyTemplateExportZip post-processing block.
 */
public class ProcessTaxonomyTemplateNodeList extends BaseCustomProcessFile {
	
	/**
	 * Keys under which callers pass values in args; defineArguments registers these same keys, so
	 * renaming one changes what every caller must supply.
	 */
	private static final String REPOSITORY_NAME = "repositoryName";
	private static final String TAXONOMY_ATTRIBUTE_NAME = "taxonomyAttributeName";
	private static final String BATCH_NUMBER = "batchNumber";
	private static final String PUBLICATION_NAME = "publicationName";
	private static final String RECORDS_PER_SUB_BATCH = "recordsPerSubBatch";
	private static final String SUB_BATCH_DELAY_MINUTES = "subBatchDelayMinutes";
	private static final String NODE_DELAY_SECONDS = "nodeDelaySeconds";
	private static final String MANAGER_LOGIN = "managerLogin";
	private static final String CREATE_ZIP_FILE = "createZipFile";
	private static final String USER_EMAIL_ADDRESS = "userEmailAddress";
	private static final String SCHEDULED_EXPORT = "scheduledExport";
	
	private static final String VALUE = "value";
	
	private static final int MAX_ATTRIBUTES = 10;	
	
	/**
	 * Shared configuration; the instance fields below read the DB connection settings from it when
	 * the object is built, with "notFound" as the text used when a key is absent.
	 */
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
	String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
	String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
	
	String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
	/**
	 * Pool built per instance from the settings above; each processFile run borrows one query from
	 * it and frees it before returning.
	 */
	DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

	/**
	 * getDescription
	 */
	@Override
	public String getDescription() {
		return "Reads the taxonomy template entries in the file and kicks off a Template Taxonomy export for each one, " +
				"setting Parameter1 to the publication name, Parameter2 to the taxonomy node, " +
				"Parameter3 to the name of the saved set for each job in the form: " + 
				"'TaxonomyTemplate_<taxonomyNode>_<datetime>', and Parameter4 to the batch number.  Each " +
				"launched job should use the ProcessTaxonomyExportTemplate post-procesdsing block to generate " +
				"the corresponding template.  The collection of template jobs can be consolidated " +
				"into a single file using the TaxonomyTemplateExportZip post-processing block.";
	}
	
	/**
	 * defineArguments
	 */
	@Override
	public void defineArguments() {
		// Set the arguments for this instance of the process class
		addArgument(REPOSITORY_NAME, "name of the repository containing the items to be added to the saved set.");
		addArgument(TAXONOMY_ATTRIBUTE_NAME, "Name of the attribute containing the taxonomy node values" );
		addArgument(BATCH_NUMBER, "Batch number for all of the jobs being initiated." );
		addArgument(PUBLICATION_NAME, "Name of the publication to be used in shading the template columns." );
		addArgument(RECORDS_PER_SUB_BATCH, "Number of records in each sub-batch (with delay between)." );		
		addArgument(SUB_BATCH_DELAY_MINUTES, "Timed delay between sub-batches in minutes." );
		addArgument(NODE_DELAY_SECONDS, "Timed delay between nodes in seconds." );
		addArgument(MANAGER_LOGIN, "Login id of the owner for each export job." );
		addArgument(CREATE_ZIP_FILE, "Create a zip file of all batch files if Yes." );
		addArgument(USER_EMAIL_ADDRESS, "Send all template files to this e-mail address if specified." );
		addArgument(SCHEDULED_EXPORT, "Name of scheduled export to be used for individual template exports." );
	}

	/**
	 * process the file contents, one record at a time
	 */
	@Override
	public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords,
							  TreeMap primaryKey, StringBuffer msgs) {
		// set the output file as the original file for starters
		String newFileName = fileName;
		
		// acquire a DB query from the pool
		DBQuery dbQuery = dbQueryPool.getQuery();

		// get arguments
		boolean validArgs = true;
		
		// Each required string argument is checked for null or blank; a failure is logged to msgs
		// and clears validArgs without stopping, so one run reports every missing argument.
		String repositoryName = (String) args.get(REPOSITORY_NAME);
		if ( (repositoryName == null) || (repositoryName.trim().length() == 0) ) {
			logError(msgs, "Argument " + REPOSITORY_NAME + " not defined.");
			validArgs = false;
		}
		
		String taxonomyAttributeName = (String) args.get(TAXONOMY_ATTRIBUTE_NAME);
		if ( (taxonomyAttributeName == null) || (taxonomyAttributeName.trim().length() == 0) ) {
			logError(msgs, "Argument " + TAXONOMY_ATTRIBUTE_NAME + " not defined.");
			validArgs = false;
		}
		
		String batchNumber = (String) args.get(BATCH_NUMBER);
		if ( (batchNumber == null) || (batchNumber.trim().length() == 0) ) {
			logError(msgs, "Argument " + BATCH_NUMBER + " not defined.");
			validArgs = false;
		}
		
		String publicationName = (String) args.get(PUBLICATION_NAME);
		if ( (publicationName == null) || (publicationName.trim().length() == 0) ) {
			logError(msgs, "Argument " + PUBLICATION_NAME + " not defined.");
			validArgs = false;
		}

		// The default is used only when the value is present but not an integer: the parse failure
		// is reported and validArgs stays true. For example, "ten" leaves 10 in force, while a
		// blank value is an error.
		int recordsPerSubBatch = 10;
		String recordsPerSubBatchStr = (String) args.get(RECORDS_PER_SUB_BATCH);
		if ( (recordsPerSubBatchStr == null) || (recordsPerSubBatchStr.trim().length() == 0) ) {
			logError(msgs, "Argument " + RECORDS_PER_SUB_BATCH + " not defined.");
			validArgs = false;
		} else {
			try {
				recordsPerSubBatch = Integer.parseInt(recordsPerSubBatchStr);
			} catch (Exception e) {
				logReport("Failed to parse argument " + RECORDS_PER_SUB_BATCH + " = " + recordsPerSubBatchStr);
			}
		}
		
		// Minutes to pause after each full sub-batch; the default of 2 is kept when parsing fails.
		int subBatchDelay = 2;
		String subBatchDelayStr = (String) args.get(SUB_BATCH_DELAY_MINUTES);
		if ( (subBatchDelayStr == null) || (subBatchDelayStr.trim().length() == 0) ) {
			logError(msgs, "Argument " + SUB_BATCH_DELAY_MINUTES + " not defined.");
			validArgs = false;
		} else {
			try {
				subBatchDelay = Integer.parseInt(subBatchDelayStr);
			} catch (Exception e) {
				logReport("Failed to parse argument " + SUB_BATCH_DELAY_MINUTES + " = " + subBatchDelayStr);
			}
		}
		
		// Seconds to sleep after every node; the default of 2 is kept when parsing fails.
		int nodeDelay = 2;
		String nodeDelayStr = (String) args.get(NODE_DELAY_SECONDS);
		if ( (nodeDelayStr == null) || (nodeDelayStr.trim().length() == 0) ) {
			logError(msgs, "Argument " + NODE_DELAY_SECONDS + " not defined.");
			validArgs = false;
		} else {
			try {
				nodeDelay = Integer.parseInt(nodeDelayStr);
			} catch (Exception e) {
				logReport("Failed to parse argument " + NODE_DELAY_SECONDS + " = " + nodeDelayStr);
			}
		}
		
		String managerLogin = (String) args.get(MANAGER_LOGIN);
		if ( (managerLogin == null) || (managerLogin.trim().length() == 0) ) {
			logError(msgs, "Argument " + MANAGER_LOGIN + " not defined.");
			validArgs = false;
		}

		String createZipFile = (String) args.get(CREATE_ZIP_FILE);
		if ( (createZipFile == null) || (createZipFile.trim().length() == 0) ) {
			logError(msgs, "Argument " + CREATE_ZIP_FILE + " not defined.");
			validArgs = false;
		}
		
		// When blank or null, no email target is set on any job.
		String userEmailAddress = (String) args.get(USER_EMAIL_ADDRESS);
		// optional
		
		String scheduledExport = (String) args.get(SCHEDULED_EXPORT);
		if ( (scheduledExport == null) || (scheduledExport.trim().length() == 0) ) {
			logError(msgs, "Argument " + SCHEDULED_EXPORT + " not defined.");
			validArgs = false;
		}		

		if (validArgs) {
			boolean updateFile = false;
				
			// Each line, blank ones included, is used as a node exactly as read, with no trimming.
			BufferedReader br = newInput(directoryName, fileName);
			int numProcessed = 0;
			int numCreated = 0;
			int numUpdated = 0;
			int numErrors = 0;
			int subBatch = 0;		
			
			// One timestamp is taken for the whole run, so every template file and saved set from
			// the same input shares one suffix; the default pattern gives 14 digits.
			SimpleDateFormat dateFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.compactTimestampFormat", "yyyyMMddHHmmss"));
			String datetime = dateFormat.format(new Date());
			
			String taxonomyNode = null;
			try {
				while ((taxonomyNode = br.readLine()) != null) {
					// The template file name replaces each run of characters other than word
					// characters, space, dot and hyphen with "_", so "A/B:C" becomes
					// "A_B_C_<datetime>.xlsx". The saved set name and Parameter2 keep the raw node
					// text. topClause(1, ...) is placed both before the column and after the
					// WHERE, so whichever position the database dialect uses limits the sub-query
					// to one row.
					numProcessed++;
					
					// build a raw SQL WHERE clause for a sub-query (single quotes escaped for the SQL literal)
					String additionalConditions = "v." + dbQuery.identifiers("InternalRecordId") + " in ( " +
												  "select " + dbQuery.topClause(1, true) + dbQuery.identifiers("InternalRecordId") + " from " + dbQuery.identifiers(repositoryName) + " r where " +
												  "r." + dbQuery.identifiers(taxonomyAttributeName) + " = '" + taxonomyNode.replace("'", "''") + "'" + dbQuery.topClause(1, false) + ") ";
					
					// use safe file names
					String templateFileName = taxonomyNode.replaceAll("[^\\w .-]+", "_") + "_" + datetime + ".xlsx";										
					
					// build the saved set name using datetime for uniqueness
					String savedSetName = "TaxonomyTemplate_" + taxonomyNode + "_" + datetime;
					
					// Construct the export job update arguments
					HashMap exportJobUpdate = new HashMap();
					// Export File Name and Custom Source File Name both get the cleaned template
					// name, and each job is created with Scheduled Export and Export Now set to
					// "No".
					exportJobUpdate.put("Manager Login", managerLogin);
					exportJobUpdate.put("Export File Name", templateFileName);
					exportJobUpdate.put("Custom Source File Name", templateFileName);
					exportJobUpdate.put("Saved Set", savedSetName);
					exportJobUpdate.put("Scheduled Export", "No");
					exportJobUpdate.put("Export Now", "No");					
					exportJobUpdate.put("Additional Conditions", additionalConditions);
					exportJobUpdate.put("Repository Name", repositoryName);
					// Parameter1 to Parameter4 carry the publication, node, saved set name and
					// batch number to the job's post-processing block.
					exportJobUpdate.put("Parameter1", publicationName);
					exportJobUpdate.put("Parameter2", taxonomyNode);
					exportJobUpdate.put("Parameter3", savedSetName);
					exportJobUpdate.put("Parameter4", batchNumber);
					// This is an exact, case-sensitive match, so a value such as "yes" skips both
					// the group lock and the final zip job.
					if (createZipFile.equals("Yes")) {
						exportJobUpdate.put("Group Lock Name", batchNumber);
						exportJobUpdate.put("Group Lock Action", "Attach and Free");
					}
					// An email target is set on node jobs only when no zip is requested; with zip
					// enabled, the address goes on the zip job alone.
					if ( (userEmailAddress != null) && (userEmailAddress.trim().length() > 0) && (!createZipFile.equals("Yes"))) {
						exportJobUpdate.put("Target Type", "Email");
						exportJobUpdate.put("Target Email", userEmailAddress);
					}
					
					// execute the export job initiation update
					StringBuffer errors = new StringBuffer(); 
					// Only successful launches advance subBatch and numCreated; a failure adds to
					// numErrors, and its error text is flattened onto one report line.
					if (ScheduledActivitiesHelper.executeExportJob(scheduledExport, exportJobUpdate, true, errors)) {
						logReport("\t" + taxonomyNode + " initiated.  ");
						subBatch++;
						numCreated++;
					} else {
						logReport("\t" + taxonomyNode + " failed: " + errors.toString().replace('\n',' ') + ".  ");
						numErrors++;
					}
					
					// accumulate the sub-batch
					if (subBatch >= recordsPerSubBatch) {
						// Reports the running created and error totals at each sub-batch boundary.
						updateExportStatus("" + numCreated, "" + numErrors, null, null);
						subBatch = 0;
						// reset the timer before each delay
						long timer = System.currentTimeMillis();
						// For example, 2 minutes gives 2 × 60 × 1000 = 120000 ms; the product is
						// computed as an int before it is stored in the long.
						long delayMilliseconds = subBatchDelay * 60 * 1000;
						// Pause here until complete
						while ( (System.currentTimeMillis() - timer) < delayMilliseconds ) {
							try {
								Thread.sleep(1000);
							} catch (Throwable t) {
								// Not complete, keep waiting.
							}
						}
					}
					
					// node delay
					try {
						// Applied after every line, including failed launches and the last line;
						// with 2 seconds this is 2000 ms. An interrupt only ends this one sleep
						// early.
						Thread.sleep(nodeDelay * 1000);
					} catch (Throwable t) {
						// Not complete, ignore.
					}
				}
				
				// Runs after the loop regardless of how many node jobs succeeded, including when
				// the file had no lines.
				if (createZipFile.equals("Yes")) {
					// Initiate the zip file export
					// Construct the export job update arguments
					HashMap exportJobUpdate = new HashMap();
					exportJobUpdate.put("Manager Login", managerLogin);
					// The zip is named "<batchNumber>.zip", and its Lock Name matches the Group
					// Lock Name given to every node job in this run.
					exportJobUpdate.put("Export File Name", batchNumber + ".zip");
					exportJobUpdate.put("Scheduled Export", "No");
					exportJobUpdate.put("Export Now", "No");
					exportJobUpdate.put("Parameter1", publicationName);
					exportJobUpdate.put("Parameter4", batchNumber);	
					exportJobUpdate.put("Lock Name", batchNumber);
					if ( (userEmailAddress != null) && (userEmailAddress.trim().length() > 0) ) {
						exportJobUpdate.put("Target Type", "Email");
						exportJobUpdate.put("Target Email", userEmailAddress);
					}
					
					// execute the export job initiation update
					StringBuffer errors = new StringBuffer(); 
					// The zip job uses the scheduled export name with "Zip" appended, for example
					// "TemplateExport" becomes "TemplateExportZip". Its outcome is only reported
					// and does not change the return value.
					if (ScheduledActivitiesHelper.executeExportJob(scheduledExport + "Zip" , exportJobUpdate, true, errors)) {
						logReport(scheduledExport + "Zip initiated.  ");
					} else {
						logReport(scheduledExport + "Zip failed: " + errors.toString().replace('\n',' ') + ".  ");
					}
				}

			} catch (IOException e) {
				// A read failure ends the loop, but jobs already launched stay launched; the null
				// file name then signals failure to the caller.
				logReport("Unexpected error during processing: " + e.getMessage());
				e.printStackTrace();
				// Something's wrong.  Don't make a file out of this
				newFileName = null;
			} 
		} else {
			newFileName = null;				// invalid arguments
		}
		
		// done with the DB query
		dbQueryPool.freeQuery(dbQuery);
		
		// On success this is the input file name unchanged; it is null on invalid arguments or a
		// read error.
		return newFileName;
	}

}
