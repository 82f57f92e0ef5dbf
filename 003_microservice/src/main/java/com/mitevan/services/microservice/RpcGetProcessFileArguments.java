/*
 * Looks up a custom processing class by name through BaseCustomProcessFile and returns its
 * description plus its arguments as a JSON array of arg/description pairs. StatusCode is always
 * 200 with a stringified Body, and failure shows only in the status and message fields.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.util.BaseCustomProcessFile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RpcGetProcessFileArguments extends RpcBase {

	/**
	 * constructor
	 */
	protected RpcGetProcessFileArguments() {
		super();
	}
	
	/**
	 * Gets the description and argument list of a custom processing class.
	 * @param body
	 * @param requestUserLogin
	 * @param requestUserId
	 * @param ewToken
	 * @return response
	 */
	@Override
	public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, String ewToken) {
		String respMessage = "Class details retrieved successfully";
		String respStatus = "Success";
		
		String processingClassName = null;
		
		JSONObject response = null;

		// build response
		JSONObject resp = new JSONObject();
		
		try {
			// check required parameters
			if (body != null) {
				// get className
				processingClassName = body.getString("processingClassName");
			}
			else {
				respMessage = "body not defined";
				respStatus = "Failed";
			}
			
			System.out.println("processingClassName=" + processingClassName);

			// get processClass
			BaseCustomProcessFile processFile = null;
			
			// A null body or a blank name skips the lookup, so the response then holds only
			// message and status.
			if (processingClassName != null && processingClassName.trim().length() > 0) {
				StringBuffer errors = new StringBuffer();
				processFile = BaseCustomProcessFile.getProcessClass(processingClassName, errors);
				// A failed lookup does not stop here. The response still gets an empty description
				// and an empty args array, with the collected errors in the message.
				if (processFile == null) {
					System.out.println("RpcGetProcessFileArguments: Failed to get processingClass=" + processingClassName + ": " + errors);
					respMessage = "Failed to get processingClass=" + processingClassName + ": " + errors;
					respStatus = "Failed";
				}
				
				// get argument list
				String description = "";
				ArrayList<ArrayList> argumentList = new ArrayList<ArrayList>();
				if (processFile != null) {
					argumentList = processFile.getArguments();
					description = processFile.getDescription();
				}
				String argsList = new String();

				System.out.println("RpcGetProcessFileArguments: argumentList=" + argumentList + " argsList=" + argsList);
				System.out.println("RpcGetProcessFileArguments: processFile=" + processFile);

				resp.put("description", description);
				
				JSONArray array = new JSONArray();
				resp.put("args", array);	
				
				for (int i = 0; i < argumentList.size(); i++) {
					 ArrayList<String> arg = argumentList.get(i);
					 // Each argument is a list whose first element is the argument name and whose
					 // second is its description. Entries with fewer than two elements are dropped
					 // without notice.
					 if (arg != null && arg.size() > 1) {
						JSONObject jsonArg = new JSONObject();
						jsonArg.put("arg", arg.get(0));
						jsonArg.put("description", arg.get(1));
						array.put(jsonArg);
					 }
				 }
				
			}
		} catch (Exception e) {
			System.out.println("Unexpected error with getting process file arguments: " + e.getMessage());
			e.printStackTrace();
			respMessage = "Unexpected error with getting process file arguments: " + e.getMessage();
			respStatus = "Failed";
		}


		resp.put("message", respMessage);
		resp.put("status", respStatus);

		response = new JSONObject();
        response.put("StatusCode", 200);
        response.put("Body",resp.toString());
		
		return response;
	}
}
