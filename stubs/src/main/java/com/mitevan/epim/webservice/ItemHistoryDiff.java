// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class ItemHistoryDiff {
	private String name;
	private String oldValue;
	private String newValue;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getOldValue() { return oldValue; }
	public void setOldValue(String oldValue) { this.oldValue = oldValue; }
	public String getNewValue() { return newValue; }
	public void setNewValue(String newValue) { this.newValue = newValue; }
}
