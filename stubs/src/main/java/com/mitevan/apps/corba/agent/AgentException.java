// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.apps.corba.agent;

public class AgentException extends Exception {
	public AgentException(String message) { super(message); }
}
