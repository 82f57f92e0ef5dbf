/*
 * Reads one page of items from a named repository through RestApiHelper and returns them as a JSON
 * array. The request body supplies the conditions, an AND/OR combinator and an optional attribute
 * projection. StatusCode reflects the outcome: 200 on success, 400 for a missing repository name,
 * 404 for an unknown repository and 500 for any exception. Each item's attribute map is flattened
 * into its own JSON object.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RpcRead extends RpcBase {
	
	// status codes
	protected final static int STATUS_SUCCESS = 200;
	protected final static int STATUS_BAD_REQUEST = 400;
	protected final static int STATUS_REPOSITORY_NOT_FOUND = 404;
	protected final static int STATUS_FAILED_TO_UPDATE = 500;

	private static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	
	/**
	 * This is an instance field, evaluated for each new handler. Only the exact value "true" turns
	 * on the console tracing.
	 */
	private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true");

	private static String restServerUrl = servicesProperties.getConfig("esms.baseUrl", "notDefined");
		
	private static String hostName = servicesProperties.getConfig("enable2020.serverName", "enable2020.serverName not defined");
	private static String userName = servicesProperties.getConfig("enable2020.userName", "enable2020.userName not defined");
	private static String userPassword = servicesProperties.getConfig("enable2020.userPassword", "enable2020.userPassword not defined");

	/**
	 * constructor
	 */
	protected RpcRead() {
		super();
	}
	
	/**
	 * Reads a page of items from a repository, filtered by the given conditions.
	 * @param body
	 * @param requestUserLogin
	 * @param requestUserId
	 * @param ewToken
	 * @return response
	 */
	@Override
	public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, String ewToken) {
		String respMessage = null;
		String respStatus = "Success";
		
		String repositoryName = null;
		// These defaults apply when the body omits a field: 1000 items per page, page 1, and
		// conditions joined with AND.
		int pageSize = 1000;
		String andOr = "AND";
		int page = 1;

		JSONObject response = null;

		// response body
		JSONObject resp = new JSONObject();
		JSONArray items = new JSONArray();
		
		// assume success
		int status = STATUS_SUCCESS;
		
		// The buffer is passed to both helper calls and returned as the errors field. The outer
		// catch adds nothing to it.
		StringBuffer errors = new StringBuffer();
		
		new HashMap<String, String>();
		ArrayList<HashMap<String, String>> conditions = new ArrayList<HashMap<String, String>>();
				
		HashSet<String> projectionList = null;

	
		try {
			// check required parameters
			if (body != null) {
				if (body.has("repositoryName")) {
					// get repository name
					repositoryName = body.getString("repositoryName");			
				}
				if (body.has("pageSize")) {
					// get page size
					pageSize = body.getInt("pageSize");			
				}
				if (body.has("page")) {
					// get page number
					page = body.getInt("page");			
				}
				if (body.has("andOr")) {
					// get conditions logic
					andOr = body.getString("andOr");			
				}
				if (body.has("conditions")) {
					// get conditions
					JSONArray cond = body.getJSONArray("conditions");
					// Each condition becomes a map holding only the keys present in its JSON
					// object, so a condition without value2 simply has no value2 entry.
					for (int i = 0; i < cond.length(); i++) {	
						HashMap<String, String> condMap = new HashMap<String, String>();
						conditions.add(condMap);
						
						// get condition details
						JSONObject jcond = cond.getJSONObject(i);
						if (jcond.has("key")) {
							condMap.put("key", jcond.getString("key"));			
						}
						if (jcond.has("operator")) {
							condMap.put("operator", jcond.getString("operator"));			
						}
						if (jcond.has("value1")) {
							condMap.put("value1", jcond.getString("value1"));			
						}
						if (jcond.has("value2")) {
							condMap.put("value2", jcond.getString("value2"));			
						}
					}
				}
				if (body.has("projectionList")) {
					// get projection list - string of attributes to include
					JSONArray proj = body.getJSONArray("projectionList");	
					// projectionList stays null when the key is absent but becomes an empty set
					// for an empty array. The helper therefore receives different values in those
					// two cases.
					projectionList = new HashSet<String>();
					for (int i = 0; i < proj.length(); i++) {		
						projectionList.add(proj.getString(i));
					}
				}
			}
			else {
				// With no body the repository name stays null, so the check below overwrites this
				// message. The caller then gets status 400 and "Request must specify
				// repositoryName".
				respMessage = "body not defined";
				respStatus = "Failed";
			}
			
			if (debugEnabled) {
				System.out.println("RpcRead.processRequest: requestUserLogin=" + requestUserLogin + 
						"  repositoryName=" + repositoryName + 
						"  pageSize=" + pageSize + 
						"  page=" + page + 
						"  andOr=" + andOr + 
						"  conditions=" + conditions + 
						"  projectionList=" + projectionList);
			}
			
			// The inner try handles failures from the REST calls. The outer one catches errors
			// while parsing the body, such as a non-integer pageSize, and those skip the lookup
			// entirely.
			try {
				if (repositoryName != null && repositoryName.trim().length() > 0) {
					RestApiHelper restApiHelper = RestApiHelper.getInstance(restServerUrl, ewToken);
					
					Long repositoryId = restApiHelper.getRepositoryId(repositoryName, errors);
					// A null or non-positive id is treated as a missing repository and answered
					// with 404 without calling readItems.
					if (repositoryId != null && repositoryId > 0) {
						if (debugEnabled) {
							System.out.println("RpcRead.processRequest: calling readItems...");
						}
						ArrayList<HashMap<String, String>> itemsList = restApiHelper.readItems(repositoryName, pageSize, page, 
								conditions, projectionList, andOr, errors);
						if (debugEnabled) {
							System.out.println("RpcRead.processRequest: items=" + items);
						}
						
						// Each item map is copied into its own JSONObject, with attribute order
						// following HashMap iteration. A null value leaves that attribute out,
						// because org.json's put removes keys given null.
						for (int i = 0; i < itemsList.size(); i++) {
							JSONObject item = new JSONObject();
							items.put(item);
							// add attributes to item
							Iterator<String> attr = itemsList.get(i).keySet().iterator();
							while (attr.hasNext()) {
								String name = attr.next();
								String value = itemsList.get(i).get(name);
								item.put(name, value);
							}
						}
					}
					else {
						respMessage = "Repository " + repositoryName + " not found.";
						respStatus = "Failed";
						status = STATUS_REPOSITORY_NOT_FOUND;
					}
				}
				else {
					// bad request
					status = STATUS_BAD_REQUEST;
					respMessage = "Request must specify repositoryName";
					respStatus = "Failed";
					System.out.println("RpcRead.processRequest: bad request - must specify repository name ");
				}
			} catch (Exception e) {
				System.out.println("RpcRead.processRequest:  Unexpected error with record creation: " + e.getMessage());
				e.printStackTrace();
				errors.append("Unexpected error with read: " + e.getMessage());
				// Any exception from these calls is reported as 500, and its message is also
				// appended to errors.
				status = STATUS_FAILED_TO_UPDATE;
				respMessage = "Unexpected error with read: " + e.getMessage();
				respStatus = "Failed";
			}


 		} catch (Exception e) {
			System.out.println("RpcRead.processRequest:  Unexpected error with read: " + e.getMessage());
			e.printStackTrace();
			status = STATUS_FAILED_TO_UPDATE;
			respMessage = "Unexpected error with update: " + e.getMessage();
			respStatus = "Failed";
		}

		if (debugEnabled) {
			System.out.println("RpcRead.processRequest:  respStatus=" + respStatus + "  respMessage=" + respMessage);
		}
		
		// build response
		resp.put("message", respMessage);
		resp.put("status", respStatus);
		resp.put("errors", errors.toString());
		// numItems counts the converted items, so it is 0 on every failure path.
		resp.put("numItems", items.length());
		resp.put("items", items);

		response = new JSONObject();
        // Unlike the envelope's fixed 200 elsewhere, the chosen status code is returned here
        // alongside the stringified Body.
        response.put("StatusCode", status);
        response.put("Body",resp.toString());
		
		return response;
	}
}
