// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class PubContext {
	private String name;
	private long pubContextId;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public long getPubContextId() { return pubContextId; }
	public void setPubContextId(long pubContextId) { this.pubContextId = pubContextId; }
}
