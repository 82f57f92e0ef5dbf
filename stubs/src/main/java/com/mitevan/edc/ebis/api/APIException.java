// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.edc.ebis.api;

public class APIException extends Exception {
	public APIException(String message) { super(message); }
}
