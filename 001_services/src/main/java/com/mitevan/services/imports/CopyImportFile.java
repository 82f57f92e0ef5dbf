/*
 * Copies the incoming import file to the path given in the copyFile argument, then returns the
 * original name so the same file can still be imported. It returns null, and logs an error, when
 * the argument is missing or blank or when the copy fails.
 */
package com.mitevan.services.imports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.util.BaseCustomProcessFile;

import java.util.HashMap;
import java.util.TreeMap;

public class CopyImportFile extends BaseCustomProcessFile {

	/**
	 * Argument key holding the full destination path, including the file name, of the copy.
	 */
	private final static String COPY_FILE = "copyFile";
	private final static int MAX_ATTRIBUTES = 10;

    public String getDescription() {
        return "Copies the import file using the designated file name, then processes the original file so that it can be processed by a second import job (e.g., for another repository or different pre-processing.";
    }
    
    public void defineArguments() {
    	addArgument(COPY_FILE, "Path and name of the copy of the import file.");
    }

    /**
     * Copies the import file to the location given by the copyFile argument.
     * 
     * @return the original file name if the copy succeeded, otherwise null
     */
    public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords,
            TreeMap primaryKey, StringBuffer msgs) {
    	
    	String newFileName = null;
    	
    	String copyFile = (String)args.get(COPY_FILE);
    	
    	// A value that is null, empty or only whitespace counts as undefined.
    	if (copyFile != null && copyFile.trim().length() > 0) {
    		// The source path is built by joining the directory and file name with "/".
    		if (EmailUtil.copyFile(directoryName + "/" + fileName, copyFile, false)) {
    			newFileName = fileName;
    		}
    		else {
    			logError(msgs, "Failed to copy " + directoryName + "/" + fileName + " to " + copyFile);
    		}
    	}
    	else {
    		logError(msgs, "Property " + COPY_FILE + " not defined.");
    	}
    	
        return newFileName;
    }
    
}
