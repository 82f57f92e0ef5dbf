// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.apps.agents.bic;

public class StringSubstitution {
	private char delimiter;
	private char escape;

	public StringSubstitution(char delimiter, char escape) {
		this.delimiter = delimiter;
		this.escape = escape;
	}

	public String parseReplace(String value, Work work) throws BICException { throw new UnsupportedOperationException("host stand-in"); }
}
