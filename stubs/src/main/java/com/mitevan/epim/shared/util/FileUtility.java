// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.util;

public class FileUtility {
	public static String getValidPathString(String path) { return path; }
}
