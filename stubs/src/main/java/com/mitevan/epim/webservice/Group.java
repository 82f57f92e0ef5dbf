// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class Group {
	private String name;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
