// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import org.json.JSONObject;
import stubs.HostDb;

// The SOAP binding answers as the in-process server does.
public class ServerSoapBindingStub extends EJBServer implements Server {
	// the attributes whose values differ between two kept versions of an item: the new values from arg1, the old from arg2
	public ItemHistoryDiff[] getItemHistoryAttrDiffList(Session session, ItemHistory arg1, ItemHistory arg2, boolean arg3) {
		JSONObject newer = values(arg1), older = values(arg2);
		TreeSet<String> names = new TreeSet<>(newer.keySet());
		names.addAll(older.keySet());
		names.remove("InternalRecordId");
		names.remove("Data_Last_Updated");
		List<ItemHistoryDiff> diffs = new ArrayList<>();
		for (String name : names) {
			String oldValue = older.isNull(name) ? null : older.get(name).toString(), newValue = newer.isNull(name) ? null : newer.get(name).toString();
			if (Objects.equals(oldValue, newValue)) continue;
			ItemHistoryDiff diff = new ItemHistoryDiff();
			diff.setName(name);
			diff.setOldValue(oldValue);
			diff.setNewValue(newValue);
			diffs.add(diff);
		}
		return diffs.toArray(new ItemHistoryDiff[0]);
	}

	private static JSONObject values(ItemHistory history) {
		return new JSONObject((String) HostDb.value("epim", "select ITEM_VALUES from B_REPOSITORY_ITEM_HISTORY where REPOSITORY_ITEM_HISTORY_ID = ?", history.getHistoryId()));
	}
}
