// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.apps.agents.bic;

import com.mitevan.apps.agents.bic.datatype.Structure;
import com.mitevan.apps.agents.bic.meta.Data;
import com.mitevan.edc.ebis.api.WorkItemVersion;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import stubs.HostDb;

// What the host's BIC agent hands to a callout: one work item version, its properties and its activity.
public class Work {
	private final String workItemId;
	private final Long versionId;
	private final Structure workItem = new Structure();
	private final Map<String, String> activityProperties = new HashMap<String, String>();
	private final Activity activity = new Activity(activityProperties);

	/** The current version of work item workItemId of the epx database, with its properties and its activity's (plus sys.*). */
	public Work(String workItemId) {
		List<Map<String, Object>> rows = HostDb.rows("epx", "select v.WORK_VERSION_ID, v.ACTIVITY_ID, wi.NAME, wi.CREATION_DATETIME, a.NAME as ACTIVITY_NAME,"
				+ " p.NAME as PROCESS_NAME, u.LOGIN from P_WORK_ITEM wi join P_WORK_ITEM_VERSION v on v.WORK_ITEM_ID = wi.WORK_ITEM_ID and v.CURRENT_IND = 1"
				+ " join P_ACTIVITY a on a.ACTIVITY_ID = v.ACTIVITY_ID join P_PROCESS p on p.PROCESS_ID = wi.PROCESS_ID left join S_USER u on u.USER_ID = wi.CREATED_BY"
				+ " where wi.WORK_ITEM_ID = ?", Long.parseLong(workItemId));
		if (rows.isEmpty()) throw new IllegalArgumentException("Work item " + workItemId + " not found");
		Map<String, Object> row = rows.get(0);
		this.workItemId = workItemId;
		this.versionId = ((Number) row.get("work_version_id")).longValue();
		for (Map<String, Object> p : HostDb.rows("epx", "select PROPERTY_KEY, PROPERTY_VALUE from P_WORK_ITEM_PROPERTY where WORK_VERSION_ID = ? order by WORK_PROPERTY_ID", versionId)) {
			workItem.getTable().put((String) p.get("property_key"), p.get("property_value"));
		}
		for (Map<String, Object> p : HostDb.rows("epx", "select PROPERTY_KEY, PROPERTY_VALUE from P_ACTIVITY_PROPERTY where ACTIVITY_ID = ?", row.get("activity_id"))) {
			activityProperties.put((String) p.get("property_key"), (String) p.get("property_value"));
		}
		activityProperties.put("sys.mainflow.name", (String) row.get("process_name"));
		activityProperties.put("sys.workflow.name", (String) row.get("process_name"));
		activityProperties.put("sys.activity.name", (String) row.get("activity_name"));
		activityProperties.put("sys.workitem.name", (String) row.get("name"));
		activityProperties.put("sys.workitem.initiator", (String) row.get("login"));
		activityProperties.put("sys.workitem.creationdate", String.valueOf(row.get("creation_datetime")));
		activityProperties.put("sys.workitem.uid", workItemId);
		activityProperties.put("sys.workitem.version.uid", String.valueOf(versionId));
	}

	/** In memory, no database: the work item's properties and its activity's properties (sys.* included) as given. */
	public Work(String workItemId, Map<String, String> properties, Map<String, String> activityProperties) {
		this.workItemId = workItemId;
		this.versionId = null;
		workItem.getTable().putAll(properties);
		this.activityProperties.putAll(activityProperties);
		this.activityProperties.putIfAbsent("sys.workitem.uid", workItemId);
	}

	/** Writes the work item's properties (getWorkItem().getTable(), with what the callout put there) back to P_WORK_ITEM_PROPERTY; nothing in memory. */
	public void save() {
		if (versionId == null) return;
		Map<String, String> properties = new HashMap<String, String>();
		for (Map.Entry<String, Object> p : workItem.getTable().entrySet()) properties.put(p.getKey(), p.getValue() == null ? null : p.getValue().toString());
		new WorkItemVersion(versionId).addProperties(properties);
	}

	public void addAttachments(Attachment[] attachments) {
		if (versionId == null) return;
		for (Attachment a : attachments) {
			HostDb.update("epx", "insert into P_VERSION_ATTACHMENT (WORK_VERSION_ID, FILE_NAME, FILE_SIZE, ATTACH_DATETIME) values (?, ?, ?, to_timestamp(? / 1000.0))",
					versionId, a.getFileName(), a.getSize(), a.getTime());
		}
	}

	public Activity getActivity() { return activity; }
	public String getName() throws BICException { return activityProperties.get("sys.workitem.name"); }

	public Data getProperty(String key) {
		if (!workItem.getTable().containsKey(key)) return null;
		Data data = new Data();
		data.setValue(workItem.getTable().get(key));
		return data;
	}

	public Structure getWorkItem() throws BICException { return workItem; }
	public String getWorkItemId() { return workItemId; }

	public String getWorkItemProperty(String propertyName) {
		Object value = workItem.getTable().get(propertyName);
		return value == null ? null : value.toString();
	}

	public byte[] getWorkItemPropertyBlob(String propertyName) {
		return versionId == null ? null : (byte[]) HostDb.value("epx", "select PROPERTY_BLOB from P_WORK_ITEM_PROPERTY where WORK_VERSION_ID = ? and PROPERTY_KEY = ?",
				versionId, propertyName);
	}
}
