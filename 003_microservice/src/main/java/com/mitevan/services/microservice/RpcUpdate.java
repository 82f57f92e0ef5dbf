package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 
 * This class provides the functionality of the "Update" endpoint.  Its job is to update the attributes for 
 * a record in a repository.  
 * 
 * The request JSON includes
 * 
 * 	repositoryName = name of the repository containing the record to update.
 * 	internalRecordId = internal record ID of the record to update
 * 	attributes = JSON object containing keys for each attribute to be updated
 * 
 * Response behavior:
 * 
 * 	If the request is missing parameters: return Status Code 400.
 * 	If repository not found: return Status Code 404 with error message saying repository name not found.
 *	If success updating: return Status Code 200.
 *	If error updating: return status code 500 with error message with details of the failure.
 * 
 */
public class RpcUpdate extends RpcBase {
	
	/**
	 * Sent as StatusCode, so unlike the Sql endpoint the HTTP code reflects the outcome.
	 */
	protected static final int STATUS_SUCCESS = 200;
	protected static final int STATUS_BAD_REQUEST = 400;
	protected static final int STATUS_REPOSITORY_NOT_FOUND = 404;
	protected static final int STATUS_FAILED_TO_UPDATE = 500;
	
	// set up properties:
	private static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Only the exact string "true" turns on debug output.
	 */
	private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true");

	// set up the REST Server URL:
	private static String restServerUrl = servicesProperties.getConfig("esms.baseUrl", "notDefined");
	
	// set up credentials if needed:
	private static String hostName = servicesProperties.getConfig("enable2020.serverName", "enable2020.serverName not defined");
	private static String userName = servicesProperties.getConfig("enable2020.userName", "enable2020.userName not defined");
	private static String userPassword = servicesProperties.getConfig("enable2020.userPassword", "enable2020.userPassword not defined");

	protected RpcUpdate() {
	}

	@Override
	public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, String ewToken) {
		String respMessage = null;
		String respStatus = "Success";
		String repositoryName = null;
		long internalRecordId = 0;
		JSONObject attributes = null;
		JSONObject response = null;
		JSONObject resp = new JSONObject();
		int status = STATUS_SUCCESS;
		
		StringBuffer errors = new StringBuffer();
		
		HashMap<String,String> attributeMap = new HashMap<String,String>();

		try {
			
			// get request parameters:
			if (body != null) {
				if (body.has("repositoryName"))
					repositoryName = body.getString("repositoryName");
				if (body.has("internalRecordId"))
					internalRecordId = body.getLong("internalRecordId");
				if (body.has("attributes")) {
					attributes = body.getJSONObject("attributes");
					Iterator<String> attr = attributes.keys();
					while (attr.hasNext()) {
						String attributeName = attr.next();
						// Any attribute value that getString rejects aborts the request through
						// the outer catch with status 500.
						String attributeValue = attributes.getString(attributeName);
						attributeMap.put(attributeName, attributeValue);
					}
				}
			} else {
				respMessage = "body not defined";
				respStatus = "Failed";
			}
			
			if (debugEnabled) System.out.println("RpcUpdate.processRequest: requestUserLogin=" +requestUserLogin+ "  repositoryName=" +repositoryName+ "  internalRecordId=" +internalRecordId+ "  attributes=" +attributeMap);
			
			// All three are required. internalRecordId must be positive, and an empty attributes
			// object counts as missing. A null body also ends in the 400 branch, which replaces
			// "body not defined".
			if (repositoryName != null && repositoryName.trim().length() > 0 && internalRecordId > 0 && attributeMap.size() > 0) {
			
				try {
					// use the RestApiHelper to update the record:
					RestApiHelper restApiHelper = RestApiHelper.getInstance(restServerUrl, ewToken);
					
					// get the repository ID for the now-known repository name:
					Long repositoryId = restApiHelper.getRepositoryId(repositoryName, errors);

					// A null or non-positive ID is treated as not found and gives 404.
					if (repositoryId != null && repositoryId > 0) {
						boolean itemUpdated = restApiHelper.updateItem(repositoryName, internalRecordId, attributeMap, errors);
						
						if (debugEnabled) System.out.println("RpcUpdate.processRequest: itemUpdated=" + itemUpdated);
				
						// A false result from updateItem maps to 500; errors may hold the details.
						if (!itemUpdated) {
							respMessage = "Record with ID=" +internalRecordId+ " not updated in repository: " +repositoryName;
							respStatus = "Failed";
							status = STATUS_FAILED_TO_UPDATE;
						}			

					} else {  // couldn't find repository:
						respMessage = "Repository " + repositoryName+ " not found.";
						respStatus = "Failed";
						status = STATUS_REPOSITORY_NOT_FOUND;							
					}
					
				} catch (Exception e) {
					System.out.println("RpcUpdate.processRequest:  Unexpected error with record creation: " +e.getMessage());
					e.printStackTrace();
					errors.append("Unexpected error with Scheduled Import launch: " +e.getMessage());
					status = STATUS_FAILED_TO_UPDATE;
					respMessage = "Unexpected error with update: " + e.getMessage();
					respStatus = "Failed";
				}
			
			} else {  // bad request:
				
				status = STATUS_BAD_REQUEST;
				respMessage = "Request must specify repositoryName, internalRecordId, and attributes";
				respStatus = "Failed";
				System.out.println("RpcUpdate.processRequest: bad request - must specify repository name, internalRecordId, and attributes ");
				
			}
			
		} catch (Exception e) {
			System.out.println("RpcUpdate.processRequest:  Unexpected error with record update: " +e.getMessage());
			e.printStackTrace();
			status = STATUS_FAILED_TO_UPDATE;
			respMessage = "Unexpected error with update: " + e.getMessage();
			respStatus = "Failed";
		}
		
		if (debugEnabled) System.out.println("RpcUpdate.processRequest:  respStatus=" + respStatus + "  respMessage=" + respMessage);
		
		// build response:
		resp.put("message", respMessage);
		resp.put("status", respStatus);
		resp.put("errors", errors.toString());
		response = new JSONObject();
		response.put("StatusCode", status);
		response.put("Body", resp.toString());
		
		return response;
	}

}
