// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class Property {
	private String propertyName;
	private String propertyValue;

	public String getPropertyName() { return propertyName; }
	public void setPropertyName(String propertyName) { this.propertyName = propertyName; }
	public String getPropertyValue() { return propertyValue; }
	public void setPropertyValue(String propertyValue) { this.propertyValue = propertyValue; }
}
