// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.edc.ebis.api;

import java.util.Map;
import stubs.HostDb;

// A P_WORK_ITEM_VERSION row of the epx database.
public class WorkItemVersion {
	private final long id;

	public WorkItemVersion(long id) { this.id = id; }

	public void addProperties(Map<String, String> properties) {
		for (Map.Entry<String, String> property : properties.entrySet()) put(property.getKey(), property.getValue());
	}

	public void addProperty(String name, String value) throws APIException { put(name, value); }

	public boolean clearError() { return HostDb.update("epx", "update P_WORK_ITEM_VERSION set ERROR_MESSAGE = null where WORK_VERSION_ID = ?", id) > 0; }
	public Long getId() { return id; }

	public WorkItemVersionVO getWorkItemVersionVO() {
		WorkItemVersionVO vo = new WorkItemVersionVO();
		vo.setErrorExceptionMessage((String) HostDb.value("epx", "select ERROR_MESSAGE from P_WORK_ITEM_VERSION where WORK_VERSION_ID = ?", id));
		return vo;
	}

	// Moves the work item to the next activity of its process (by ACTIVITY_ID); at the last activity it is completed (STATUS_CODE 4).
	public void send() throws APIException {
		Object activityId = HostDb.value("epx", "select ACTIVITY_ID from P_WORK_ITEM_VERSION where WORK_VERSION_ID = ?", id);
		if (activityId == null) throw new APIException("Work item version " + id + " not found");
		String next = "select n.ACTIVITY_ID from P_ACTIVITY a join P_ACTIVITY n on n.PROCESS_ID = a.PROCESS_ID and n.ACTIVITY_ID > a.ACTIVITY_ID where a.ACTIVITY_ID = ?"
				+ " order by n.ACTIVITY_ID limit 1";
		Object nextId = HostDb.value("epx", next, activityId);
		if (nextId != null) activityId = nextId;
		int status = HostDb.value("epx", next, activityId) == null ? 4 : 0;
		HostDb.update("epx", "update P_WORK_ITEM_VERSION set ACTIVITY_ID = ?, STATUS_CODE = ?, LAST_UPDATE_DATETIME = now() where WORK_VERSION_ID = ?", activityId, status, id);
		HostDb.update("epx", "update P_WORK_ITEM set STATUS_CODE = ?, LAST_UPDATE_DATETIME = now() where WORK_ITEM_ID = (select WORK_ITEM_ID from P_WORK_ITEM_VERSION"
				+ " where WORK_VERSION_ID = ?)", status, id);
	}

	private void put(String name, String value) {
		HostDb.update("epx", "delete from P_WORK_ITEM_PROPERTY where WORK_VERSION_ID = ? and PROPERTY_KEY = ?", id, name);
		HostDb.update("epx", "insert into P_WORK_ITEM_PROPERTY (WORK_VERSION_ID, PROPERTY_KEY, PROPERTY_VALUE) values (?, ?, ?)", id, name, value);
	}
}
