// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.model;

public class BrepositoryFmtAttrMapping {
	private BformatAttr bformatAttr;
	private String name;

	public BformatAttr getBformatAttr() { return bformatAttr; }
	public void setBformatAttr(BformatAttr bformatAttr) { this.bformatAttr = bformatAttr; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
