// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.apps.agents.bic;

public class StringSubstitution {
	private char delimiter;
	private char escape;

	public StringSubstitution(char delimiter, char escape) {
		this.delimiter = delimiter;
		this.escape = escape;
	}

	// Replaces each <delimiter>name<delimiter> by the work item's property (else the activity's, e.g. sys.*; else empty); escape+delimiter gives the delimiter.
	public String parseReplace(String value, Work work) throws BICException {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			int end = c == delimiter ? value.indexOf(delimiter, i + 1) : -1;
			if (c == escape && i + 1 < value.length() && value.charAt(i + 1) == delimiter) {
				result.append(delimiter);
				i++;
			} else if (end > i) {
				String name = value.substring(i + 1, end);
				String property = work.getWorkItemProperty(name);
				if (property == null) property = work.getActivity().getProperty(name);
				result.append(property == null ? "" : property);
				i = end;
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
