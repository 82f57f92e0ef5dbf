// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

// One kept version of an item: a B_REPOSITORY_ITEM_HISTORY row.
public class ItemHistory {
	private long historyId;

	public long getHistoryId() { return historyId; }
	public void setHistoryId(long historyId) { this.historyId = historyId; }
}
