// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class SortCondition {
	private String attributeName;
	private boolean ascending;

	public SortCondition(String attributeName, boolean ascending) {
		this.attributeName = attributeName;
		this.ascending = ascending;
	}

	public String getAttributeName() { return attributeName; }
	public void setAttributeName(String attributeName) { this.attributeName = attributeName; }
	public boolean isAscending() { return ascending; }
	public void setAscending(boolean ascending) { this.ascending = ascending; }
}
