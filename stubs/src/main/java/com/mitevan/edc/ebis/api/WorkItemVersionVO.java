// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.edc.ebis.api;

public class WorkItemVersionVO {
	private String errorExceptionMessage;

	public String getErrorExceptionMessage() { return errorExceptionMessage; }
	public void setErrorExceptionMessage(String errorExceptionMessage) { this.errorExceptionMessage = errorExceptionMessage; }
}
