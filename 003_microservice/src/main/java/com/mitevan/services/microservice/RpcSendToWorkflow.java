/*
 * Forwards a request to a workflow activity. It reads a process flow name, an activity name, and
 * an optional user login, work item name and string properties from the JSON body, then calls
 * RestApiHelper.newWorkItem using the caller's token. Configuration is read once into static
 * fields when the class loads. The reply has the same shape as the scheduled-import handler, a
 * StatusCode plus a Body string with message and status. When no message was set, the collected
 * errors text becomes the message.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQueryPool;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RpcSendToWorkflow extends RpcBase 
{
	protected static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	protected static String dbDriver       = servicesProperties.getConfig("epim.db.driver", "notFound");
	protected static String dbUrl          = servicesProperties.getConfig("epim.db.url", "notFound");
	protected static String dbUserName     = servicesProperties.getConfig("epim.db.userName", "notFound");
	protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
	
	/**
	 * This pool is shared by every request handled through this class.
	 */
	protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
	
	private static String restServerUrl = servicesProperties.getConfig("esms.baseUrl", "notDefined");
	private static String hostName      = servicesProperties.getConfig("enable2020.serverName", "enable2020.serverName not defined");
	private static String userName      = servicesProperties.getConfig("enable2020.userName",   "enable2020.userName not defined");
	private static String userPassword  = servicesProperties.getConfig("enable2020.userPassword", "enable2020.userPassword not defined");
	
	
	
	// ----------------------------------------- Status Codes -----------------------------------------------------
	
	protected static final int STATUS_SUCCESS          = 200;
	/**
	 * These values become the reply's StatusCode: 400 when a required field is missing, 500 when
	 * the launch fails or throws.
	 */
	protected static final int STATUS_BAD_REQUEST      = 400;
	protected static final int STATUS_IMPORT_NOT_FOUND = 404;
	protected static final int STATUS_FAILED_TO_LAUNCH = 500;
	
	
	// ------------------------------------------- Constants --------------------------------------------------------
	
	private static final String SCHEDULED_IMPORTS          = "Scheduled Imports";
	private static final String SCHEDULED_IMPORT_JOBS      = "Scheduled Import Jobs";
	

	// --------------------------------------- Constructors ----------------------------------------------------------

	protected RpcSendToWorkflow() {}
	
	
	
	@Override
	public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, String ewToken) 
	{
		// ---------------------- Process the request ---------------------------------
		// ---------------------- Instance variables -------------------------------------
		
		String respMessage = null;
		String respStatus  = "Success";
		
		String userLogin = null;
		String processFlowName = null;
		String activityName = null;
		String workItemName = null;
		String repositoryName = null;
		long internalRecordId = 0;
		// properties receives every key of the body's properties object, read as strings. It stays
		// empty when that object is absent.
		HashMap<String, String> properties = new HashMap<String, String>();;

		JSONObject response = null;	
		JSONArray imports   = new JSONArray();
		JSONArray matchingImports = new JSONArray();
		JSONObject resp = new JSONObject();
		int status = 0;
		
		StringBuffer errors = new StringBuffer();
	
		
		// Process the json
		try
		{
			// With a null body, processFlowName stays null, so the 400 branch runs. The "body not
			// defined" message is kept, because the errors fallback below applies only when
			// respMessage is null.
			if (body != null)
			{
				// ------------- userLogin
				if (body.has("userLogin"))
					userLogin = body.getString("userLogin");

				// ------------- processFlowName
				if (body.has("processFlowName"))
					processFlowName = body.getString("processFlowName");

				// ------------- activityName
				if (body.has("activityName"))
					activityName = body.getString("activityName");

				// ------------- workItemName
				if (body.has("workItemName"))
					workItemName = body.getString("workItemName");
				
				// ------------- repositoryName
				if (body.has("repositoryName"))
					repositoryName = body.getString("repositoryName");

				// ------------- internalRecordId
				if (body.has("internalRecordId"))
					internalRecordId = body.getLong("internalRecordId");

				// ------------- properties
				if (body.has("properties"))
				{
					JSONObject props = body.getJSONObject("properties");
					
					Iterator<String> keys = props.keys();

					while (keys.hasNext())
					{
						String key = keys.next();
						// The value is read with getString, so any exception it throws is caught
						// by the outer catch and reported as 500.
						String value = props.getString(key);
						properties.put(key, value);
					}
				}

			}
			else
			{
				respMessage = "body not defined";
				respStatus =  "Failed";
			}


			if (debugEnabled)
				System.out.println("RpcSendToWorkflow.processRequest: requestUserLogin=" + requestUserLogin + 
							"  userLogin=" + userLogin +
							"  processFlowName=" + processFlowName +
							"  activityName=" + activityName +
							"  workItemName=" + workItemName +
							"  repositoryName=" + repositoryName +
							"  internalRecordId=" + internalRecordId + 
							"  properties=" + properties);


			// ------------------------------------------------------------------------------
			// Send a work item to the given process flow activity
			
			if ((processFlowName != null && processFlowName.trim().length() > 0) &&
					(activityName != null && activityName.trim().length() > 0) )
			{
				// Both names must be non-blank. userLogin and workItemName are not checked and may
				// be passed through as null.
				try 
				{
					// Create the Rest Api Helper to interact with repository API
					RestApiHelper restApiHelper = RestApiHelper.getInstance(restServerUrl, ewToken);

					
					// Launch the work item
					if(debugEnabled)
						System.out.println("RpcSendToWorkflow.processRequest: launch Work Item...");
											
					// The errors buffer is handed to the helper along with the request values.
					if (restApiHelper.newWorkItem(userLogin, processFlowName, activityName, workItemName, properties, errors)) 
					{
						if (debugEnabled)
							System.out.println("RpcSendToWorkflow.processRequest: work item launched");
	
						status = STATUS_SUCCESS;
						respMessage = "Work item sent successfully.";		
						if (debugEnabled)
							System.out.println("RpcSendToWorkflow.processRequest: work item sent successfully");
					}
					else // failed to launch workflow
					{
						// respMessage stays null on this path, so the errors text becomes the
						// reply message.
						status = STATUS_FAILED_TO_LAUNCH;
						errors.append("Failed to launch work item:  " + errors + "  ");	
						respStatus = "Failed";
					}
					
				}
				catch (Exception e)
				{
					System.out.println("RpcSendToWorkflow.processRequest:  Unexpected error with Send to Workflow: " + e.getMessage());
					e.printStackTrace();
					
					errors.append("Unexpected error with sending to workflow: " + e.getMessage());
					status = STATUS_FAILED_TO_LAUNCH;
					respStatus = "Failed";
				}
			}
			else // invalid request
			{
				status = STATUS_BAD_REQUEST;
				// Example: a body with processFlowName "P" and no activityName gives status 400
				// and the message "Request must include processFlowName (P) and activityName
				// (null)".
				errors.append("Request must include processFlowName (" + processFlowName + ") and activityName (" + activityName + ")  ");			
				respStatus =  "Failed";
			}
	
		}
		catch (Exception e)
		{
			System.out.println("RpcSendToWorkflow.processRequest:  Unexpected error with Send to Workflow processing: " + e.getMessage());
			e.printStackTrace();
			
			status = STATUS_FAILED_TO_LAUNCH;
			respMessage = "Unexpected error with send to workflow processing: " + e.getMessage();	
			respStatus = "Failed";
		}

		
		// This fallback supplies the message for the launch-failure and missing-field paths, which
		// write only to errors.
		if (respMessage == null && errors.length() > 0)
			respMessage = errors.toString();
		
		if (debugEnabled)
			System.out.println("RpcSendToWorkflow.processRequest:  respStatus=" + respStatus + 
					"  respMessage=" + respMessage);
			
		resp.put("message", respMessage);
		resp.put("status", respStatus);
		
		// Unlike the scheduled-import reply, this one has no separate errors field; any error text
		// appears only through the message.
		response = new JSONObject();		
		response.put("StatusCode", status);
		response.put("Body", resp.toString());
		return response;
	}


}
