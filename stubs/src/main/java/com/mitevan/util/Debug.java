// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.util;

import java.io.PrintStream;

public class Debug {
	public static Debug err = new Debug();

	public static PrintStream getErr() { return System.err; }
	public void println(String message) { System.err.println(message); }
	public void println(StringBuffer buf) { System.err.println(buf); }
}
