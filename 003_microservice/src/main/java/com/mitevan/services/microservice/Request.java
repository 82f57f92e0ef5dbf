/*
 * Builds and sends one HTTP GET or DELETE with the Apache HttpClient and packs the reply into a
 * Response. A caller supplies the base URI, method, query suffix and header map, then calls
 * execute. execute picks the request type through createHttpRequest, copies every header onto it,
 * calls the empty finalizeRequest hook, and sends it on a fresh client. It then gathers the
 * response headers, status code and a JSON body. The client lives for a single execute call and is
 * closed in its finally block.
 */
package com.mitevan.services.microservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;

public class Request {

	/**
	 * Only "GET" and "DELETE" produce a request, matched case-sensitively, so "get" is rejected.
	 */
	String method = null;
	/**
	 * Appended as-is to baseURI to form the request URI, so it must carry its own leading slash
	 * and any query string.
	 */
	String qry = null;
	HashMap<String, String> headers = null;
	String baseURI = null;
	/**
	 * Replaced by createHttpRequest on each execute, so a value set earlier through setHttpRequest
	 * is overwritten before sending.
	 */
	HttpRequestBase httpRequest = null;
	
	public HttpRequestBase getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpRequestBase httpRequest) {
		this.httpRequest = httpRequest;
	}

	/**
	 * No configuration is read here; while true, execute logs every step, every header and the
	 * full response body.
	 */
	boolean debugEnabled = true;

	public String getMethod() { return method; }
	public void setMethod(String method) { this.method = method; }

	public String getQry() { return qry; }
	public void setQry(String qry) { this.qry = qry; }

	public HashMap<String, String> getHeaders() { return headers; }
	public void setHeaders(HashMap<String, String> headers) { this.headers = headers; }
	
	public Request(String baseURI, String method, String qry, HashMap<String, String> headers) {
		System.out.println("Request:  baseURI=" + baseURI + ", method=" + method + ", qry=" + qry + ", headers=" + headers);
		this.baseURI = baseURI;
		this.method = method;
		this.qry = qry;
		this.headers = headers;
	}
	
	/**
	 * Example: method "GET" with qry "/api/login" yields an HttpGet for baseURI followed by
	 * "/api/login". Any other method leaves httpRequest unchanged and returns false. A null method
	 * makes the switch throw NullPointerException, which execute catches.
	 */
	public boolean createHttpRequest() {
		boolean isCreated = false;
		switch (getMethod()) {
		case "GET":
            HttpGet getRequest = new HttpGet(baseURI + getQry());
            this.httpRequest = getRequest;
            isCreated = true;
			break;
		case "DELETE":
			HttpDelete httpDelete = new HttpDelete(baseURI + getQry());
			this.httpRequest = httpDelete;
            isCreated = true;
			break;
		default:
			System.out.println("Request.createHttpRequest: unsupported method=" + getMethod());
		}
		
		return isCreated;
	}
	
	/**
	 * Runs after all headers are attached and before sending, so an override sees the fully
	 * prepared request; here it does nothing.
	 */
	public void finalizeRequest() {
		
	}
	
	public String toString() {
		return 	"method="  + getMethod() + 
				", qry=" + getQry() + 
				", headers=" + getHeaders();
	}
	
	/**
	 * Failures inside the try are printed and swallowed. The caller then gets a Response with
	 * status 0, a null body and whatever headers were read before the error. Only closing the
	 * client in finally can still throw IOException.
	 */
	public Response execute() throws MalformedURLException, IOException, ProtocolException, RuntimeException {
		JSONObject responseBody = null;
		HashMap<String, String> resHeaders = new HashMap<String, String>();
		int statusCode = 0;
		CloseableHttpClient httpClient = null;

		if (debugEnabled) {
			System.out.println("Request.execute: " + this.toString());
		}
		try {
			if (debugEnabled) {
				System.out.println("Request.execute: creating client");
			}
			httpClient = HttpClients.createDefault();
			if (debugEnabled) {
				System.out.println("Request.execute: httpClient=" + httpClient);
			}
			if (createHttpRequest()) {
								
				if (debugEnabled) {
					System.out.println("Request.execute: processing headers");
				}
				// The header map must be non-null here; each entry becomes a request header, in
				// the map's iteration order.
				Iterator<String> header = headers.keySet().iterator();
				while (header.hasNext()) {
					String key = header.next();
					String value = headers.get(key);
					if (debugEnabled) {
						System.out.println("Request.execute: header key=" + key + "  value=" + value);
					}
					getHttpRequest().addHeader(key, value);
				}

				if (debugEnabled) {
					System.out.println("Request.execute: finalize request");
				}
				finalizeRequest();

				if (debugEnabled) {
					System.out.println("Request.execute: execute request");
				}
				
		        JSONObject myResponse = null;
				CloseableHttpResponse httpResponse = httpClient.execute(getHttpRequest());
				if (debugEnabled) {
					System.out.println("Request.execute: response=" + httpResponse.toString());
				}
				// Response headers are stored by name, so a header name that repeats keeps only
				// its last value.
				Header[] hdrs = httpResponse.getAllHeaders();
				if (hdrs != null) {
					for (int i = 0; i < hdrs.length; i++) {
						resHeaders.put(hdrs[i].getName(), hdrs[i].getValue());
						if (debugEnabled) {
							System.out.println("Request.execute: header[" + i + "]=" + hdrs[i].toString());
						}
					}
				}
				StatusLine statusLine = httpResponse.getStatusLine();
				if (statusLine != null) {
					if (debugEnabled) {
						System.out.println(
								"Request.execute: status code=" + statusLine.getStatusCode() + " = " + statusLine.toString());
					}
					// statusCode stays 0 when the response has no status line.
					statusCode = statusLine.getStatusCode();
				}

				if (debugEnabled) {
					System.out.println("Request.execute: statusCode=" + statusCode);
				}

				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					if (debugEnabled) {
						System.out.println("Request.execute: getting response body");
					}
		            // Reads with the platform default charset and joins lines without separators,
		            // so a multi-line body arrives as a single line.
		            BufferedReader br = new BufferedReader(new InputStreamReader((entity.getContent())));
		            String output;
		            StringBuffer resp = new StringBuffer();
		            while ((output = br.readLine()) != null) {
		            	resp.append(output);
		            }
		            br.close();
					if (debugEnabled) {
						System.out.println("Request.execute: response body=" + resp);
					}
				    String contentType = entity.getContentType() == null ? null : entity.getContentType().getValue();
				    // Only a content type containing application/json, such as "application/json;
				    // charset=UTF-8", is parsed; any other body is logged but the Response gets a
				    // null body. Malformed JSON throws here and lands in the catch.
				    if (contentType != null && contentType.indexOf("application/json") >= 0) {
				    	responseBody = new JSONObject(resp.toString());
				    }
				}
			}
			else {
				System.out.println("Request.execute:  Failed to create HTTP Client Request.");
			}
		} catch (Exception e) {
			if (debugEnabled) {
				System.out.println("Request.execute: unexpected error: " + e.getMessage());
			}
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				httpClient.close();
			}
		}

		
		return new Response(
				responseBody,
				resHeaders,
				statusCode);
	}
	
}
