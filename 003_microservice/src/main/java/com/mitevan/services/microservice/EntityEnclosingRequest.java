/*
 * An HTTP request with a JSON body, prepared in two steps. createHttpRequest builds the Apache
 * request from the caller's method and baseURI plus query. finalizeRequest then attaches the body
 * as application/json, casting the request stored by that first call, so it must come second.
 */
package com.mitevan.services.microservice;

import java.net.URI;
import java.util.HashMap;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class EntityEnclosingRequest extends Request {

	JSONObject body = null;

	public EntityEnclosingRequest(String baseURI, String method, JSONObject body, String qry, HashMap<String, String> headers) {
		super(baseURI, method, qry, headers);
		this.body = body;
	}

	public boolean createHttpRequest() {
		// any method with a body (POST, PATCH, DELETE)
		HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
			// An anonymous subclass, so any method name can carry an entity.
			public String getMethod() { return EntityEnclosingRequest.this.getMethod(); }
		};
		request.setURI(URI.create(baseURI + getQry()));
		setHttpRequest(request);
		return true;
	}

	public void finalizeRequest() {
		((HttpEntityEnclosingRequestBase) getHttpRequest()).setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
	}

	public String toString() {
		return super.toString() + ", body=" + body;
	}
}
