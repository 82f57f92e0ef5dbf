// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class ItemState {
	private String validationLog;
	private boolean errorFound;

	public String getValidationLog() { return validationLog; }
	public void setValidationLog(String validationLog) { this.validationLog = validationLog; }
	public boolean isErrorFound() { return errorFound; }
	public void setErrorFound(boolean errorFound) { this.errorFound = errorFound; }
}
