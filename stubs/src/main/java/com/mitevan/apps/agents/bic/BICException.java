// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.apps.agents.bic;

public class BICException extends Exception {
	public BICException(String message) { super(message); }
}
