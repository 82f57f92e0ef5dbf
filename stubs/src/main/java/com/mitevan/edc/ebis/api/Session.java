// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.edc.ebis.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import stubs.HostDb;

// A logged-in S_USER of the workflow server (epx database).
public class Session {
	private final int userId;

	Session(int userId) { this.userId = userId; }

	// The stand-in keeps no server-side session state.
	public void close() {
	}

	// Starts a work item (P_WORK_ITEM + its current P_WORK_ITEM_VERSION) at the activity of the process.
	public WorkItemVersion createWorkItemVersion(String processFlowName, String activityName, Object workItemName, Object properties) throws APIException {
		List<Map<String, Object>> rows = HostDb.rows("epx", "select a.PROCESS_ID, a.ACTIVITY_ID from P_ACTIVITY a join P_PROCESS p on p.PROCESS_ID = a.PROCESS_ID"
				+ " where p.NAME = ? and a.NAME = ?", processFlowName, activityName);
		if (rows.isEmpty()) throw new APIException("Activity " + activityName + " of process " + processFlowName + " not found");
		Object workItemId = HostDb.value("epx", "insert into P_WORK_ITEM (PROCESS_ID, CREATED_BY, NAME) values (?, ?, ?) returning WORK_ITEM_ID",
				rows.get(0).get("process_id"), userId, workItemName == null ? null : workItemName.toString());
		Object versionId = HostDb.value("epx", "insert into P_WORK_ITEM_VERSION (WORK_ITEM_ID, ACTIVITY_ID, OWNER_USER_ID) values (?, ?, ?) returning WORK_VERSION_ID",
				workItemId, rows.get(0).get("activity_id"), userId);
		return new WorkItemVersion(((Number) versionId).longValue());
	}

	public WorkItemVersion getWorkItemVersion(String workItemVersionId) {
		Object id = HostDb.value("epx", "select WORK_VERSION_ID from P_WORK_ITEM_VERSION where WORK_VERSION_ID = ?", Long.parseLong(workItemVersionId));
		return id == null ? null : new WorkItemVersion(((Number) id).longValue());
	}

	// Current versions, each filter applied when not null.
	public WorkItemVersion[] getWorkItemVersions(String processFlowName, String activityName, String workItemName, Integer workItemId) {
		StringBuilder sql = new StringBuilder("select v.WORK_VERSION_ID from P_WORK_ITEM_VERSION v join P_WORK_ITEM wi on wi.WORK_ITEM_ID = v.WORK_ITEM_ID"
				+ " join P_PROCESS p on p.PROCESS_ID = wi.PROCESS_ID join P_ACTIVITY a on a.ACTIVITY_ID = v.ACTIVITY_ID where v.CURRENT_IND = 1 and v.DELETED_IND = 0");
		List<Object> args = new ArrayList<Object>();
		String[] columns = { "p.NAME", "a.NAME", "wi.NAME", "wi.WORK_ITEM_ID" };
		Object[] values = { processFlowName, activityName, workItemName, workItemId };
		for (int i = 0; i < columns.length; i++) {
			if (values[i] != null) {
				sql.append(" and ").append(columns[i]).append(" = ?");
				args.add(values[i]);
			}
		}
		List<WorkItemVersion> versions = new ArrayList<WorkItemVersion>();
		for (Map<String, Object> row : HostDb.rows("epx", sql + " order by v.WORK_VERSION_ID", args.toArray())) {
			versions.add(new WorkItemVersion(((Number) row.get("work_version_id")).longValue()));
		}
		return versions.toArray(new WorkItemVersion[0]);
	}

	// Deletes the work items of that name (only the completed ones, STATUS_CODE 4, when completedOnly) with their versions; returns the number of versions.
	public int purgeWorkItems(Object processFlowName, Object activityName, String workitemName, boolean completedOnly, Object fromDate, Object toDate, boolean archive) {
		return HostDb.update("epx", "with w as (select WORK_ITEM_ID from P_WORK_ITEM where NAME = ? and (not ? or STATUS_CODE = 4)),"
				+ " v as (select WORK_VERSION_ID from P_WORK_ITEM_VERSION where WORK_ITEM_ID in (select WORK_ITEM_ID from w)),"
				+ " p as (delete from P_WORK_ITEM_PROPERTY where WORK_VERSION_ID in (select WORK_VERSION_ID from v)),"
				+ " a as (delete from P_VERSION_ATTACHMENT where WORK_VERSION_ID in (select WORK_VERSION_ID from v)),"
				+ " l as (delete from P_VERSION_LINEAGE where CHILD_VERSION_ID in (select WORK_VERSION_ID from v) or PARENT_VERSION_ID in (select WORK_VERSION_ID from v)),"
				+ " i as (delete from P_WORK_ITEM where WORK_ITEM_ID in (select WORK_ITEM_ID from w))"
				+ " delete from P_WORK_ITEM_VERSION where WORK_VERSION_ID in (select WORK_VERSION_ID from v)", workitemName, completedOnly);
	}
}
