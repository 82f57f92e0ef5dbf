// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.edc.ebis.api;

public class Session {
	public void close() { throw new UnsupportedOperationException("host stand-in"); }
	public WorkItemVersion createWorkItemVersion(String processFlowName, String activityName, Object workItemName, Object properties) throws APIException { throw new UnsupportedOperationException("host stand-in"); }
	public WorkItemVersion getWorkItemVersion(String workItemVersionId) { throw new UnsupportedOperationException("host stand-in"); }
	public WorkItemVersion[] getWorkItemVersions(String processFlowName, String activityName, String workItemName, Integer workItemId) { throw new UnsupportedOperationException("host stand-in"); }
	public int purgeWorkItems(Object processFlowName, Object activityName, String workitemName, boolean completedOnly, Object fromDate, Object toDate, boolean archive) { throw new UnsupportedOperationException("host stand-in"); }
}
