// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.edc.ebis.api;

import java.util.Map;

public class WorkItemVersion {
	public void addProperties(Map<String, String> properties) { throw new UnsupportedOperationException("host stand-in"); }
	public void addProperty(String name, String value) throws APIException { throw new UnsupportedOperationException("host stand-in"); }
	public boolean clearError() { throw new UnsupportedOperationException("host stand-in"); }
	public Long getId() { throw new UnsupportedOperationException("host stand-in"); }
	public WorkItemVersionVO getWorkItemVersionVO() { throw new UnsupportedOperationException("host stand-in"); }
	public void send() throws APIException { throw new UnsupportedOperationException("host stand-in"); }
}
