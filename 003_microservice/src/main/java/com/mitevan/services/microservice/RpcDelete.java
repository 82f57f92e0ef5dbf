/*
 * Handles a delete-records call. It reads repositoryName and an internalRecordIds array from the
 * JSON body, then checks through RestApiHelper that the repository exists. It asks the helper to
 * delete all listed ids in one call and reports the outcome. The result is a JSON object with
 * StatusCode and a Body string holding message, status and errors. Exceptions are caught and
 * mapped to status codes instead of propagating.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;

import org.json.JSONArray;
import org.json.JSONObject;

public class RpcDelete extends RpcBase {
	
	/**
	 * 400 means a missing name or no ids, and 404 means the repository id lookup failed. 500 means
	 * deleteItems returned false or an exception was thrown.
	 */
	protected static final int STATUS_SUCCESS = 200;
	protected static final int STATUS_BAD_REQUEST = 400;
	protected static final int STATUS_REPOSITORY_NOT_FOUND = 404;
	protected static final int STATUS_FAILED_TO_DELETE = 500;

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


	protected RpcDelete() {}

	@Override	
	public JSONObject processRequest(    
			JSONObject body, 
			String requestUserLogin, 
			long requestUserId, 
			String ewToken) {

		String respMessage = null;
		String respStatus = "Success";
		String repositoryName = null;
		long ids[] = null;
		JSONObject response = null;
		JSONObject resp = new JSONObject();
		int status = STATUS_SUCCESS;
		StringBuffer errors = new StringBuffer();
		StringBuffer deleteIds = new StringBuffer();
		
		try {
			if (body != null) {
				if (body.has("repositoryName")) {
					repositoryName = body.getString("repositoryName");
				}
				if (body.has("internalRecordIds")) {
					// Each element must be readable as a long; an element that is not numeric
					// throws, and the outer catch turns that into status 500.
					JSONArray internalRecordIds = body.getJSONArray("internalRecordIds");
					if (internalRecordIds != null) {
						ids = new long[internalRecordIds.length()];
						for (int i = 0; i < internalRecordIds.length(); i++) {
							ids[i] = internalRecordIds.getLong(i);
							if (i > 0) {
								// deleteIds joins the ids with commas, so [5, 7] becomes "5,7"; it
								// is used only for logging and the failure message.
								deleteIds.append(",");
							}
							deleteIds.append("" + ids[i]);
						}
					}
				}
			}
			else {
				respMessage = "body not defined";
				respStatus = "Failed";
			}
			
			if (debugEnabled) {
				System.out.println("RpcDelete.processRequest:" +
				" requestUserLogin=" + requestUserLogin + "  repositoryName=" + repositoryName + "  deleteIds=" + deleteIds);
			}
			// An empty internalRecordIds array is rejected with 400, the same as a missing one.
			if ((repositoryName != null) && (repositoryName.trim().length() > 0) && (ids != null && ids.length > 0)) {
				try {
					RestApiHelper restApiHelper = RestApiHelper.getInstance(restServerUrl, ewToken);
					// A null or non-positive id is treated as repository not found.
					Long repositoryId = restApiHelper.getRepositoryId(repositoryName, errors);
					if (repositoryId != null && repositoryId > 0L) {
						// All ids go to deleteItems together and come back as a single boolean, so
						// there is no per-record result.
						boolean itemsDeleted = restApiHelper.deleteItems(repositoryName, ids, errors);
						if (debugEnabled) {
							System.out.println("RpcDelete.processRequest: itemsDeleted=" + itemsDeleted);
						}
						// On success message stays null, so the Body carries only status and
						// errors.
						if (!itemsDeleted) {
							respMessage = "Records with IDs=" + deleteIds + " not deleted from repository: " + repositoryName;
							respStatus = "Failed";
							status = RpcDelete.STATUS_FAILED_TO_DELETE;
						}
						
					}
					else {
						respMessage = "Repository " + repositoryName + " not found.";
						respStatus = "Failed";
						status = RpcDelete.STATUS_REPOSITORY_NOT_FOUND;
					}
				}
				catch (Exception e) {
					System.out.println("RpcDelete.processRequest:  Unexpected error with record deletion: " + e.getMessage());
					e.printStackTrace();
					errors.append("Unexpected error with record deletion: " + e.getMessage());
					status = RpcDelete.STATUS_FAILED_TO_DELETE;
					respMessage = "Unexpected error with record deletion: " + e.getMessage();
					respStatus = "Failed";
				}
			}
			else {
				status = RpcDelete.STATUS_BAD_REQUEST;
				respMessage = "Request must specify repositoryName, and internalRecordIds";
				respStatus = "Failed";
				System.out.println("RpcDelete.processRequest: bad request - must specify repository name, and internalRecordIds ");
			}
		}
		catch (Exception e) {
			System.out.println("RpcDelete.processRequest:  Unexpected error with record delete: " + e.getMessage());
			e.printStackTrace();
			status = RpcDelete.STATUS_FAILED_TO_DELETE;
			respMessage = "Unexpected error with delete: " + e.getMessage();
			respStatus = "Failed";
		}
        
        if (debugEnabled) {
    		System.out.println("RpcDelete.processRequest: " +
			" respStatus=" + respStatus +
			"  respMessage=" + respMessage);
        }
		// org.json put with a null value leaves the key out, so message is absent on success;
		// errors is included on every outcome, possibly empty.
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
