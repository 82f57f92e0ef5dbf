/*
 * Serves a request for active work items by reading optional filter strings from the request body
 * and fetching matching items through EpimUtils.getActiveWorkItems as a TreeMap with string keys.
 * Each map value, a map of field names to values, becomes one JSON object in the workItems array,
 * capped at maxRows entries. The reply always uses StatusCode 200, and the outcome is reported
 * through the status and message fields inside the serialized Body.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.util.EpimUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RpcViewActiveWorkItems extends RpcBase {
	
	protected RpcViewActiveWorkItems() {
		
	}
	
	@Override
	public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, String ewToken) {

		String respMessage = "Retrieved Active Work Items Successfully";
		String respStatus = "Success";
		String processingClassName = null;
		JSONObject response = null;
		JSONObject resp = new JSONObject();
		
		String setDefaultStr = null;
		String workflowName = null;
		String taskName = null;
		String creationDateFrom = null;
		String creationDateTo = null;
		String activityName = null;
		String userLogin = null;
		String internalRecordId = null;
		String updatedDateFrom = null;
		String updatedDateTo = null;
		String maxRowsStr = "500";
		int maxRows = 500;
		
		try {
			
			// get request parameters:
			if (body != null) {
				setDefaultStr = getParameter(body,"setDefault",null);
				workflowName = getParameter(body,"workflowName",null);
				taskName = getParameter(body,"taskName",null);
				creationDateFrom = getParameter(body,"creationDateFrom",null);
				creationDateTo = getParameter(body,"creationDateTo",null);
				activityName = getParameter(body,"activityName",null);
				userLogin = getParameter(body,"userLogin",null);
				internalRecordId = getParameter(body,"internalRecordId",null);
				updatedDateFrom = getParameter(body,"updatedDateFrom",null);
				updatedDateTo = getParameter(body,"updatedDateTo",null);
				// The row limit is read from the key "maxRowsStr" and defaults to "500". A
				// non-numeric value makes parseInt throw, which lands in the catch and reports
				// Failed.
				maxRowsStr = getParameter(body,"maxRowsStr","500");
			} 
			
			if (debugEnabled) System.out.println("RpcViewActiveWorkItems:  parameters:  setDefault = " +setDefaultStr+ "  workflowName = " +workflowName+ "  taskName = " +taskName+ "  creationDateFrom = " +creationDateFrom
					+ "  creationDateTo = " +creationDateTo+ "  activityName = " +activityName+ "  userLogin = " +userLogin+ "  internalRecordId = " +internalRecordId
					+ "  updatedDateFrom = " +updatedDateFrom+ "  updatedDateTo = " +updatedDateTo+ "  maxRowsStr = " +maxRowsStr);
			
			// A blank or null value keeps the default of 500, and so does a missing body.
			if (maxRowsStr != null && maxRowsStr.trim().length() > 0) {
				maxRows =  Integer.parseInt(maxRowsStr);
			}
			
			boolean setDefault = false;
			// Only a case-insensitive "true" turns setDefault on, and any other value or none
			// leaves it false.
			if (setDefaultStr != null && setDefaultStr.equalsIgnoreCase("true")) {
				setDefault = true;
			}
			
			// The null passed between userLogin and internalRecordId fills a parameter that this
			// endpoint never reads from the request.
			if (debugEnabled)System.out.println("RpcViewActiveWorkItems:  calling EpimUtils.getActiveWorkItems()...");
			// get the work items from view:
			TreeMap<String,HashMap<String,String>> activeWorkItemsMap = EpimUtils.getActiveWorkItems(setDefault, workflowName, taskName, creationDateFrom, creationDateTo, activityName, userLogin,
					null, internalRecordId, updatedDateFrom, updatedDateTo);
			
            System.out.println("RpcViewActiveWorkItems:  activeWorkItemsMap=" +activeWorkItemsMap);
            
			JSONArray workItems = new JSONArray();
			Iterator<String> wiv = activeWorkItemsMap.keySet().iterator();
			int rowCount = 0;
			if (activeWorkItemsMap.size() > 0) {
				
				// The TreeMap iterates keys in ascending order, so the entries with the lowest
				// keys are kept. For example, maxRows 2 with 5 items returns the first two keys,
				// and maxRows 0 or less gives an empty array.
				for(int row=0; wiv.hasNext() && row < maxRows; row++){
					String wivId = wiv.next();
					HashMap<String, String> rowMap = activeWorkItemsMap.get(wivId);
					JSONObject wij = new JSONObject(rowMap);
					workItems.put(wij);
				}
			}
			// If an exception is thrown before this point, the response has no workItems key, only
			// message and status.
			resp.put("workItems", workItems);
		} catch (Exception e) {
			System.out.println("Unexpected error with getting getting active work items: " +e.getMessage());
			e.printStackTrace();
			respMessage = "Unexpected error with getting active work items: " +e.getMessage();
			respStatus = "Failed";
		}
		
		// build the JSON return object:
		resp.put("message", respMessage);
		resp.put("status", respStatus);
		response = new JSONObject();
		// The status code stays 200 even when respStatus is Failed.
		response.put("StatusCode", 200);
		response.put("Body", resp.toString());
		return response;
	}

}
