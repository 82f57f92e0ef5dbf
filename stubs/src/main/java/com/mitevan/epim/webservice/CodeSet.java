// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class CodeSet {
	private long codeSetId;
	private String name;

	public long getCodeSetId() { return codeSetId; }
	public void setCodeSetId(long codeSetId) { this.codeSetId = codeSetId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
