/*
 * Single-method contract taking source and target file names, properties and a buffer.
 */
package com.mitevan.services.util;

import java.util.HashMap;

public interface CustomProcessFile {
	
	 public String processFile(String sourceFileName, String targetFileName, HashMap properties, StringBuffer sbLiteral);
}
