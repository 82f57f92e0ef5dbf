/*
 * Handles a create-record call. It reads repositoryName and an attributes object from the JSON
 * body, then checks through RestApiHelper that the repository exists. It asks the helper to create
 * an item with those attributes and reports the outcome. The result is a JSON object with
 * StatusCode and a Body string holding message, status, errors and, on success, internalRecordId.
 * Exceptions are caught and mapped to status codes instead of propagating.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class RpcCreate extends RpcBase {
	
	/**
	 * The codes follow HTTP: 400 for a missing or blank repository name, and 404 when the
	 * repository id lookup fails. 500 means creation returned no id or an exception was thrown.
	 */
	protected static final int STATUS_SUCCESS = 200;
	protected static final int STATUS_BAD_REQUEST = 400;
	protected static final int STATUS_REPOSITORY_NOT_FOUND = 404;
	protected static final int STATUS_FAILED_TO_CREATE = 500;

	private static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true") ? true : false;
	/**
	 * Read once at class load; this URL and the token given to processRequest are what
	 * RestApiHelper receives.
	 */
	private static String restServerUrl = servicesProperties.getConfig("esms.baseUrl", "notDefined");
	private static String hostName = servicesProperties.getConfig("enable2020.serverName", "enable2020.serverName not defined");
	private static String userName = servicesProperties.getConfig("enable2020.userName", "enable2020.userName not defined");
	private static String userPassword = servicesProperties.getConfig("enable2020.userPassword", "enable2020.userPassword not defined");


	protected RpcCreate() {}

	@Override	
	public JSONObject processRequest(    
			JSONObject body, 
			String requestUserLogin, 
			long requestUserId, 
			String ewToken) {

		String respMessage = null;
		String respStatus = "Success";
		String repositoryName = null;
		JSONObject response = null;
		JSONObject resp = new JSONObject();
		int status = STATUS_SUCCESS;
		StringBuffer errors = new StringBuffer();
		HashMap<String, String> attributeMap = new HashMap<String, String>();

		try {
			if (body != null) {
				// Absent keys leave repositoryName null or the attribute map empty; an empty
				// attributes object still reaches createItem.
				if (body.has("repositoryName")) {
					repositoryName = body.getString("repositoryName");
				}
				if (body.has("attributes")) {
					JSONObject attributes = body.getJSONObject("attributes");
					Iterator<String> attr = attributes.keys();
					while (attr.hasNext()) {
						String attributeName = attr.next();
						// Each attribute value is read with getString and stored in a flat String
						// map that createItem receives whole.
						String attributeValue = attributes.getString(attributeName);
						attributeMap.put(attributeName, attributeValue);
					}
				}
			}
			else {
				respMessage = "body not defined";
				respStatus = "Failed";
			}
			
			if (debugEnabled) {
				System.out.println("RpcCreate.processRequest:" +
				" requestUserLogin=" + requestUserLogin +
				"  repositoryName=" + repositoryName + "  attributes=" + attributeMap);
			}
			// A blank name such as "  " counts as missing and gives status 400.
			if ((repositoryName != null) && (repositoryName.trim().length() > 0)) {
				try {
					RestApiHelper restApiHelper = RestApiHelper.getInstance(restServerUrl, ewToken);
					Long repositoryId = restApiHelper.getRepositoryId(repositoryName, errors);
					// A null or non-positive id is treated as repository not found.
					if (repositoryId != null && repositoryId > 0L) {
						long newItemId = restApiHelper.createItem(repositoryName, attributeMap, errors);
						if (debugEnabled) {
							System.out.println("RpcCreate.processRequest: newItemId=" + newItemId);
						}
						// createItem signals failure with an id of zero or less; anything it
						// appended to errors still reaches the caller.
						if (newItemId > 0L) {
							resp.put("internalRecordId", newItemId);
						}
						else {
							respMessage = "New record not created in repository: " + repositoryName;
							respStatus = "Failed";
							status = RpcCreate.STATUS_FAILED_TO_CREATE;
						}
						
					}
					else {
						respMessage = "Repository " + repositoryName + " not found.";
						respStatus = "Failed";
						status = RpcCreate.STATUS_REPOSITORY_NOT_FOUND;
					}
				}
				catch (Exception e) {
					System.out.println("RpcCreate.processRequest:  Unexpected error with record creation: " + e.getMessage());
					e.printStackTrace();
					errors.append("Unexpected error with Scheduled Import launch: " + e.getMessage());
					status = RpcCreate.STATUS_FAILED_TO_CREATE;
					respMessage = "Unexpected error with create: " + e.getMessage();
					respStatus = "Failed";
				}
			}
			else {
				status = RpcCreate.STATUS_BAD_REQUEST;
				respMessage = "Request must specify repositoryName and attributes";
				respStatus = "Failed";
				System.out.println("RpcCreate.processRequest: bad request - missing repository name ");
			}
		}
		catch (Exception e) {
			System.out.println("RpcCreate.processRequest:  Unexpected error with record creation: " + e.getMessage());
			e.printStackTrace();
			status = RpcCreate.STATUS_FAILED_TO_CREATE;
			respMessage = "Unexpected error with create: " + e.getMessage();
			respStatus = "Failed";
		}
        
        if (debugEnabled) {
    		System.out.println("RpcCreate.processRequest: " +
			" respStatus=" + respStatus +
			"  respMessage=" + respMessage);
        }
		// On success message is null, and org.json put with a null value leaves the key out.
		// errors is included on every outcome, as an empty string when nothing was recorded.
		resp.put("message", respMessage);
		resp.put("status", respStatus);

		resp.put("errors", errors.toString());

		response = new JSONObject();
		response.put("StatusCode", status);
		// Body holds the serialized text of resp rather than a nested object, so a consumer must
		// parse it again.
		response.put("Body", resp.toString());

		return response;
	}
	
}
