/*
 * Runs one job step by loading a class named at run time and handing the file to it. processFile
 * loads processClass through this class's own class loader and creates it as a
 * BaseCustomProcessFile with its no-argument constructor. It gives the instance the job number,
 * report writer and timestamp flag, then calls its processFile and returns that result. On any
 * failure the error is logged and appended to msgs, and cleanup runs if an instance exists; the
 * method then returns null.
 */
package com.mitevan.services.util;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.util.Debug;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Name:        ProcessFile.java
 * 
 * Description:    Route the file to the appropriate program for processing.
 */
public class ProcessFile {

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static ProcessFile processFile = new ProcessFile();
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");


    public static ProcessFile getInstance() {
        return processFile;
    }

    
    public String processFile(String jobNumber, String directoryName, 
                              String fileName, String processClass, HashMap args,
                              HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs,
                              PrintWriter report, String includeTimestamp) {
        String newFileName = null;
        
        // A blank class name only appends a message to msgs and returns null.
        if (processClass == null || processClass.trim().length() == 0) {
            msgs.append(" Process Class not defined for Job.  No processing done.");
        } else {
            if (debugEnabled) {
                Debug.err.println("Class=" + processClass + " args=" + args);
            }
            ClassLoader classLoader = this.getClass().getClassLoader();
            BaseCustomProcessFile processFile = null; 
            try {
                Class aClass = classLoader.loadClass(processClass);
                if (debugEnabled) {
                    Debug.err.println("Getting instance for class...");
                }
                // newInstance needs an accessible no-argument constructor. A class that is not a
                // BaseCustomProcessFile fails the cast, and the catch below handles it.
                processFile = (BaseCustomProcessFile)aClass.newInstance();
                if (debugEnabled) {
                	Debug.err.println("processFile=" + processFile);
                }
                processFile.setJobNumber(jobNumber);
                processFile.setReport(report);
                // Timestamps are turned on only for the exact value 'Yes'; any other value leaves
                // the instance's default.
                if (includeTimestamp != null && includeTimestamp.equals("Yes")) {
                	processFile.setIncludeTimestamp(true);
                }
                if (debugEnabled) {
                    Debug.err.println("Invoking processing....");
                }
                newFileName = processFile.processFile(directoryName, fileName, args, inactiveRecords, primaryKey, msgs);
                if (debugEnabled) {
                	Debug.err.println("Processing completed - newFileName=" + newFileName);
                }
            } catch (Exception e) {
                Debug.err.println("Unable to load and execute process class: " + processClass + " with arguments = " + args + ": " + e.getMessage());
                e.printStackTrace();
                msgs.append("Unable to load and execute process class: " + processClass + " with arguments = " + args + ": " + e.getMessage());
                // The report line and cleanup happen only when the instance was created before the
                // failure. Errors from cleanup itself are logged and not rethrown.
                if (processFile != null) {
                    try {
                        if (report != null) {
                            report.println("Process failed with unexpected error: " + e.getMessage());
                        }
                        processFile.cleanup();
                    } catch (Exception e2) {
                        Debug.err.println("Failed to cleanup failed process class: " + processClass + ": " + e2.getMessage());
                        e2.printStackTrace();
                    }
                }
            }
            if (debugEnabled) {
            	Debug.err.println("Processing completed.");
            }
        }
        return newFileName;
    }
}
