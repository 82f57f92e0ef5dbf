/*
 * Adds nothing to EntityEnclosingRequest; the HTTP method is whatever the caller passes, so it is
 * not forced to DELETE.
 */
package com.mitevan.services.microservice;

import java.util.HashMap;

import org.json.JSONObject;

public class DeleteRequest extends EntityEnclosingRequest {

	public DeleteRequest(String baseURI, String method, JSONObject body, String qry, HashMap<String, String> headers) {
		super(baseURI, method, body, qry, headers);
	}
}
