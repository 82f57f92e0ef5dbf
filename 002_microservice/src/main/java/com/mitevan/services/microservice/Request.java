/*
 * Holds an HTTP method, an optional JSON body, a query string and headers that map each name to a
 * list of values; the fields are package-private and read directly.
 */
package com.mitevan.services.microservice;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Request {
	public Request(String method, JSONObject body, String qry, HashMap<String, ArrayList<String>> headers) {
		this.method = method;
		this.body = body;
		this.qry = qry;
		this.headers = headers;
	}
	String method;
	JSONObject body;
	String qry;
	HashMap<String, ArrayList<String>> headers;

	
}
