// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.util;

public class FileUtility {
	/** The path as a folder: ends with the separator, so that callers can append a file name. */
	public static String getValidPathString(String path) {
		return path == null || path.endsWith(java.io.File.separator) ? path : path + java.io.File.separator;
	}
}
