// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.logger;

public class EPIMLogger {
	private String name;

	public EPIMLogger(String name) { this.name = name; }

	public void severe(String message) { System.err.println("SEVERE [" + name + "] " + message); }
	public void severe(Exception e) { severe(String.valueOf(e)); e.printStackTrace(); }
	public void severe(String message, Exception e) { severe(message); e.printStackTrace(); }
}
