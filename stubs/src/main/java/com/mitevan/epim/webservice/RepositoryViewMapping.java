// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class RepositoryViewMapping {
	private String name;
	private long viewId;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public long getViewId() { return viewId; }
	public void setViewId(long viewId) { this.viewId = viewId; }
}
