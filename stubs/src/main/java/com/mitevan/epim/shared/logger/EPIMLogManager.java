// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.logger;

public class EPIMLogManager {
	private static final EPIMLogManager instance = new EPIMLogManager();

	public static EPIMLogManager getInstance() { return instance; }
	public EPIMLogger getLogger(String name) { return new EPIMLogger(name); }
}
