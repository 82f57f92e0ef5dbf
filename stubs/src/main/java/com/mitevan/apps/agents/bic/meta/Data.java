// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.apps.agents.bic.meta;

public class Data {
	private Object value;

	public Object getValue() { return value; }
	public void setValue(Object value) { this.value = value; }
}
