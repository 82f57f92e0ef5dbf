/*
 * Handles one RPC request for scheduled imports in one of two modes chosen from the JSON body. The
 * first lists the Scheduled Imports names whose Description is tagged with a given widget, using a
 * query borrowed from a shared database pool. The second launches a named import: it copies that
 * import's Scheduled Imports record into a new Scheduled Import Jobs record and starts a
 * "Scheduled Import Process" work item through RestApiHelper. Database settings and the REST base
 * URL are read once into static fields that every request shares. Both modes end in the same
 * reply, a StatusCode plus a Body string holding message, status, errors and, for listings,
 * imports.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class RpcScheduledImport extends RpcBase 
{
	/**
	 * These static initialisers run once, when the class loads, so later config changes are not
	 * seen here. Each missing key falls back to the placeholder string given as the second
	 * argument.
	 */
	protected static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	protected static String dbDriver       = servicesProperties.getConfig("epim.db.driver", "notFound");
	protected static String dbUrl          = servicesProperties.getConfig("epim.db.url", "notFound");
	protected static String dbUserName     = servicesProperties.getConfig("epim.db.userName", "notFound");
	protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
	
	/**
	 * A single pool serves every request handled by this class. Each request borrows a query with
	 * getQuery and hands it back with freeQuery.
	 */
	protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
	
	private static String restServerUrl = servicesProperties.getConfig("esms.baseUrl", "notDefined");
	private static String hostName     = servicesProperties.getConfig("enable2020.serverName", "enable2020.serverName not defined");
	private static String userName     = servicesProperties.getConfig("enable2020.userName",   "enable2020.userName not defined");
	private static String userPassword = servicesProperties.getConfig("enable2020.userPassword", "enable2020.userPassword not defined");
	
	
	
	// ----------------------------------------- Status Codes -----------------------------------------------------
	
	protected static final int STATUS_SUCCESS          = 200;
	/**
	 * These values become the reply's StatusCode: 200 on success, 400 for a listing failure or an
	 * invalid request, and 500 for a failed launch or an unexpected error.
	 */
	protected static final int STATUS_BAD_REQUEST      = 400;
	protected static final int STATUS_IMPORT_NOT_FOUND = 404;
	protected static final int STATUS_FAILED_TO_LAUNCH = 500;
	
	
	// ------------------------------------------- Constants --------------------------------------------------------
	
	private static final String SCHEDULED_IMPORTS          = "Scheduled Imports";
	/**
	 * These names are used both as SQL table names and as REST repository names.
	 */
	private static final String SCHEDULED_IMPORT_JOBS      = "Scheduled Import Jobs";
	

	// --------------------------------------- Constructors ----------------------------------------------------------

	protected RpcScheduledImport() 
	{
	}
	
	
	
	/**
	 * A non-blank importWidget takes precedence, so a body that carries both importWidget and
	 * importName only lists imports. The errors buffer collects text from this method and is
	 * handed to the RestApiHelper calls, and its contents are returned in the reply's errors
	 * field.
	 */
	@Override
	public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, String ewToken) 
	{
		// ---------------------- Process the request ---------------------------------
		// ---------------------- Instance variables -------------------------------------
		
		String respMessage = null;
		// respStatus is tracked separately from the numeric status and stays "Success" unless some
		// path sets it to "Failed".
		String respStatus  = "Success";
		
		String importWidget = null;
		String importName   = null;
		String fileName     = null;

		String description  = null; 

		JSONObject response = null;	
		JSONArray imports   = new JSONArray();
		JSONArray matchingImports = new JSONArray();
		JSONObject resp = new JSONObject();
		int status = 0;
		
		StringBuffer errors = new StringBuffer();
	
		
		// Process the json
		try
		{
			// With a null body every field stays null, so control falls through to the
			// invalid-request branch. That branch replaces "body not defined" with its own message
			// and sets 400.
			if (body != null)
			{
				if (body.has("importWidget"))
					importWidget = body.getString("importWidget");
				
				if (body.has("importName"))
					importName = body.getString("importName");

				if (body.has("fileName"))
					fileName = body.getString("fileName");
				
				if (body.has("description"))
					description = body.getString("description");

			}
			else
			{
				respMessage = "body not defined";
				respStatus =  "Failed";
			}


			if (debugEnabled)
				System.out.println("RpcScheduledImport.processRequest: requestUserLogin=" + requestUserLogin + 
						"  importWidget=" + importWidget +
						"  importName=" + importName +
						"  fileName=" + fileName +
						"  description=" + description);

			// ------------------------------------------------------------------------------
			// Request import schedule list for a specific widget
			
			if (importWidget != null && importWidget.trim().length() > 0 )
			{

				// ------------------------- Get database query from pool -------------------------------------

				DBQuery dbQuery = dbQueryPool.getQuery();
				DBResultSet results = null;


				// ---------------------------------------- Add imports -----------------------------------------------

				resp.put("imports", imports);

				// Two SQL variants are handed to DBQuery. In both, each single quote in the widget
				// is doubled, so a'b becomes a''b inside the literal. In the first variant, "[[]"
				// is the T-SQL LIKE form of a literal '[', so widget a'b yields
				// '%ImportWidget=[[]a''b]%', which matches a Description containing
				// ImportWidget=[a'b].
				dbQuery.setSql("select s.Import_Name " + 
						"from [" + SCHEDULED_IMPORTS + "] s "  + 
						"where s.Description like '%ImportWidget=[[]" + importWidget.replaceAll("'", "''") + "]%' " +
						"ORDER BY s.Import_Name",
						"select s." + dbQuery.identifiers("Import Name") + " from " + dbQuery.identifiers(SCHEDULED_IMPORTS) + " s where s." + dbQuery.identifiers("Description") +
						" like '%ImportWidget=[" + importWidget.replaceAll("'", "''") + "]%' ORDER BY s." + dbQuery.identifiers("Import Name"));


				if (debugEnabled)
					System.out.println("RpcScheduledImport.processRequest: get registered query SQL=" + dbQuery.getSql());

				try
				{
					// A null result set is not an error: imports stays empty and the reply still
					// reports success.
					results = dbQuery.executeQuery();

					// Collect the matching import names
					if (results != null)
					{
						while (results.next())
						{
							// imports was attached to resp before the query ran, so each name
							// appended here appears in the reply. Index 0 is the single selected
							// column.
							imports.put(results.getString(0));
						}
					}
					
					status = STATUS_SUCCESS;
					respMessage = "Matching imports returned";		
				}
				catch (Exception e)
				{
					System.out.println("RpcScheduledImport.processRequest:  Failed to retrieve query using sql=" + dbQuery.getSql() + ": " + e.getMessage());
					e.printStackTrace();
					dbQuery.close();
					// A query failure is reported as 400, and the failing SQL is added to errors.
					status = STATUS_BAD_REQUEST;

					errors.append("Failed to retrieve Scheduled Imports using sql=" + dbQuery.getSql() + ": " + e.getMessage() + "  ");
					
					respStatus = "Failed";
				}

				// The query goes back to the pool on both the success path and the failure path.
				dbQueryPool.freeQuery(dbQuery);	

			}
			// ------------------------------------------------------------------------------
			// Request customized import for a specific import name and file name
			
			else if (importName != null  && importName.trim().length() > 0 && 
					fileName != null)
			{
				if (debugEnabled)
					System.out.println("RpcScheduledImport.processRequest: launching import for: importName=" + importName +
							"  description=" + description);

				// Launching needs a non-blank importName, but fileName only has to be non-null, so
				// an empty file name is accepted. jobLaunched alone decides between 200 and 500
				// below.
				boolean jobLaunched = false;
				
				try 
				{
					// Create the Rest Api Helper to interact with repository API
					RestApiHelper restApiHelper = RestApiHelper.getInstance(restServerUrl, ewToken);


					// Get id for repositories
					long scheduledImportsRepoId = restApiHelper.getRepositoryInfo(SCHEDULED_IMPORTS, errors);
					if (debugEnabled)
						System.out.println("RpcScheduledImport.processRequest: scheduledImportsRepoId=" + scheduledImportsRepoId);


					long scheduledImportJobsRepoId = restApiHelper.getRepositoryInfo(SCHEDULED_IMPORT_JOBS, errors);
					if (debugEnabled)
						System.out.println("RpcScheduledImport.processRequest: scheduledImportJobsRepoId=" + scheduledImportJobsRepoId);


					// ----------------------------------------------------------------
					// Retrieve the scheduled import record for the importName 
					HashMap<String, String> keyMap = new HashMap<String, String>();
					// The base record is looked up by its "Import Name" key field.
					keyMap.put("Import Name", importName);

					HashMap<String, String>  item = restApiHelper.getItemByKey(SCHEDULED_IMPORTS, keyMap, null, errors);

					if (debugEnabled)
						System.out.println("RpcScheduledImport.processRequest: item=" + item);


					// If no record matches, no job is created, and errors receives the not-found
					// text that later ends up in the 500 message.
					if (item != null)
					{
						// ----------------------------------------------------------------
						// Add file name and description to base record

						item.put("Import File Name", fileName);	
						
						if (description != null)
							item.put("Description", description);

						// The copied record keeps all of its base fields, with these values
						// overwritten. Description is replaced only when the request supplies one.
						item.put("Manager Login", requestUserLogin);
						item.put("Import Status", "Processing");			
						
						
						// ----------------------------------------------------------------
						// Create a job for the scheduled import
						
						long newItemId = restApiHelper.createItem(SCHEDULED_IMPORT_JOBS, item, errors);
						if (debugEnabled)
							System.out.println("RpcScheduledImport.processRequest: newItemId=" + newItemId);
						
						// Only a positive id counts as a created job; zero or a negative value
						// takes the "not created" branch.
						if (newItemId > 0)
						{
							// Now we need the job number 
							HashSet<String> projectionList = new HashSet<String>();
							projectionList.add("Import Job");
							// The Import Job value is read back from the newly created record,
							// using a projection limited to that one field.
							HashMap newItem = restApiHelper.getItemById(SCHEDULED_IMPORT_JOBS, newItemId, projectionList, errors);
							if (debugEnabled)
								System.out.println("RpcScheduledImport.processRequest: newItem=" + newItem);	
							
							if (newItem != null)
							{
								String jobNumber = (String)newItem.get("Import Job");
								
								// The work item receives the job number and the import name as its
								// properties.
								HashMap wip = new HashMap<String,String>();
								wip.put("Import Job", jobNumber);
								wip.put("Import Name", importName);
	
								if (debugEnabled)
									System.out.println("RpcScheduledImport.processRequest: launch Work Item wip=" + wip);
	
								// Launch the work item
								if (restApiHelper.newWorkItem(null, "Scheduled Import Process", "Start", null, wip, errors)) 
								{
									if (debugEnabled)
										System.out.println("RpcScheduledImport.processRequest: work item launched for job");
	
									// The work item was started directly.
									jobLaunched = true;
								}
								else
								{
									// Failed to launch import - set status to new, and let process sort it out
									// i.e. the job was created so hopefully the wf will eventually pick it up.
									
									// reset the job status to New
									HashMap<String,String>  updates = new HashMap<String,String> ();
									// If starting the work item fails, the job's status is set
									// back to New.
									updates.put("Import Status", "New");

									if (restApiHelper.updateItem(SCHEDULED_IMPORT_JOBS, newItemId, updates, errors))
									{
										if (debugEnabled)
											System.out.println("RpcScheduledImport.processRequest: import job status updated to New for pickup");

										// A successful reset to New still counts as launched,
										// because the job record exists even though no work item
										// was started.
										jobLaunched = true;
									}
									else
									{
										System.out.println("RpcScheduledImport.processRequest: Failed to update job status for pickup - job will not run.");
										
										errors.append(
												"Job not properly configured in Scheduled Import Jobs");
										
									}
								}
							}
							else
							{
								System.out.println("RpcScheduledImport.processRequest: Failed to retrieve Scheduled Import Jobs record.");
								
								errors.append("Failed to retrieve Scheduled Import Jobs record.");
								
							}
						}
						else
						{
							System.out.println("RpcScheduledImport.processRequest: Scheduled Import Jobs record not created.");
							
							errors.append("Scheduled Import Jobs record not created.");
							
						}
					}
					else
					{
						System.out.println("RpcScheduledImport.processRequest: Scheduled Imports record " + importName + " not found.");
						
						errors.append("Scheduled Imports record " + importName + " not found.");

					}

					
				}
				catch (Exception e)
				{
					System.out.println("RpcScheduledImport.processRequest:  Unexpected error with Scheduled Import launch: " + e.getMessage());
					e.printStackTrace();
					
					errors.append("Unexpected error with Scheduled Import launch: " + e.getMessage());

				}

				// Every launch outcome ends here. On failure the message repeats the collected
				// errors text, for example "Failed to launch Scheduled Import: Scheduled Imports
				// record X not found."
				if (jobLaunched)
				{
					status = STATUS_SUCCESS;
					respMessage = "Scheduled Import launched successfully.";		
					if (debugEnabled)
						System.out.println("RpcScheduledImport.processRequest: job launched successfully");
				}
				else
				{
					status = STATUS_FAILED_TO_LAUNCH;
					respMessage = "Failed to launch Scheduled Import: " + errors.toString();	
					respStatus = "Failed";

					System.out.println("RpcScheduledImport.processRequest: failed to launch job: " + errors);
				}
				
			}
			else // invalid request
			{
				// This branch is reached when importWidget is blank and importName is blank or
				// fileName is null.
				status = STATUS_BAD_REQUEST;
				respMessage = "Request must specify importWidget or importName and fileName";
				respStatus =  "Failed";
				
				System.out.println("RpcScheduledImport.processRequest: bad request - missing importWidget or importName/fileName");
			}
		}
		catch (Exception e)
		{
			System.out.println("RpcScheduledImport.processRequest:  Unexpected error with Scheduled Import processing: " + e.getMessage());
			e.printStackTrace();
			// Exceptions thrown outside the inner try blocks, such as while reading the body, are
			// reported as 500.
			status = STATUS_FAILED_TO_LAUNCH;
			respMessage = "Unexpected error with download: " + e.getMessage();	
			respStatus = "Failed";
		}

		
		if (debugEnabled)
			System.out.println("RpcScheduledImport.processRequest:  respStatus=" + respStatus + 
					"  respMessage=" + respMessage);
			
		// Body holds the serialised JSON string, not a nested object, so callers must parse it a
		// second time.
		resp.put("message", respMessage);
		resp.put("status", respStatus);
		resp.put("errors", errors.toString());
		
		response = new JSONObject();		
		response.put("StatusCode", status);
		response.put("Body", resp.toString());
		return response;
	}


}
