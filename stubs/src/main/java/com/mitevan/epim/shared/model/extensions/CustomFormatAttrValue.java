// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.model.extensions;

public class CustomFormatAttrValue {
	private String attributeName;
	private String value;

	public CustomFormatAttrValue(String attributeName, String value) {
		this.attributeName = attributeName;
		this.value = value;
	}

	public String getAttributeName() { return attributeName; }
	public String getValue() { return value; }
}
