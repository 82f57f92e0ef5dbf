/*
 * Sends Request objects against a single host fixed when the maker is built, and offers a login
 * call that sends credentials as an HTTP Basic Authorization header. Debug logging follows the
 * debug.enabled property read when the maker is created.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

public class RequestMaker {

	private static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	
	private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true") ? true : false;

	private String epimHost = null;

	public RequestMaker(String epimHost) {
		this.epimHost = epimHost;
	}

	public Response DoBasicAuth(String user, String password) throws IOException {
		HashMap<String, String> headers = new HashMap<String, String>();
		// The value is "Basic " plus the Base64 of the user, a colon and the password, encoded as
		// UTF-8.
		headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		headers.put("Accept", "application/json");
		return Do(new Request(epimHost, "GET", "/api/login", headers));
	}

	public Response Do(Request req) throws IOException {
		// Overwrites whatever base URI the Request was built with, so every request sent here goes
		// to epimHost.
		req.baseURI = epimHost;
		if (debugEnabled) {
			System.out.println("RequestMaker.Do: " + req);
		}
		return req.execute();
	}

}
