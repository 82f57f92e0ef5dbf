/*
 * A plain holder for a reply's JSON body, headers and status code; the fields are package-visible
 * and set only by the constructor here.
 */
package com.mitevan.services.microservice;

import java.util.HashMap;

import org.json.JSONObject;

public class Response {

	JSONObject body = null;
	HashMap<String, String> headers = null;
	int statusCode = 0;

	public Response(JSONObject body, HashMap<String, String> headers, int statusCode) {
		this.body = body;
		this.headers = headers;
		this.statusCode = statusCode;
	}

	public String toString() {
		return 	"statusCode=" + statusCode + 
				", headers=" + headers + 
				", body=" + body;
	}
}
