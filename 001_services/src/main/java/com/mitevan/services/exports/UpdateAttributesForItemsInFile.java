/*
 * Builds a bulk-import update file: it copies the primary key columns of each source row and adds
 * fixed attribute values taken from the arguments. processFile splits the arguments into the
 * primary key column names and an attribute name-to-value map, then validates them and collects
 * the source files, expanding a .zip if one is given. It then writes the header and streams every
 * row through outputParsedLine. The attribute map is reused for every row, with each row's key
 * values written over the previous ones before output. The result is the incoming file name on
 * success, or null when arguments, output or reading fail.
 */
package com.mitevan.services.exports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.BaseCustomProcessFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 *   Generates a file to update items via a bulk import, and formats the data in the source
 *   file according to the arguments specified.
 */

public class UpdateAttributesForItemsInFile extends BaseCustomProcessFile {

	// Arguments
	public static final String DELIMITER="delimiter";
    public static final String REPOSITORY_NAME="repositoryName";
    public static final String PRIMARY_KEY="primaryKey";
	public static final String ATTRIBUTE="attribute";
    public static final String FILE_NAME="fileName";
    public static final String FILE_ENCODING="fileEncoding";
    
	// Services configuration
    protected static final ServicesProperties servicesProperties=ServicesProperties.getInstance();
    
	// debug?
	private static boolean debugEnabled=servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
    
	/**
	 * Write the target file with the primary key values of each source row
	 * followed by the attribute values given in the arguments.
	 * 
	 */
	public String processFile(String directoryName,String fileName,HashMap args,HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) {
		String newFileName=fileName;
		String originalFileName=fileName;

        // Replaces the extension with .csv, e.g. items.txt becomes items.csv, and a name with no
        // dot gets .csv appended.
        int index=originalFileName.lastIndexOf('.');
        if (index<0) {
            originalFileName+=".csv";
        } else {
            originalFileName=originalFileName.substring(0,index)+".csv";
        }
        // Source files are read from here; a successful .zip extraction switches it to the
        // extracted directory.
        String uncompressDirectory=directoryName;
		EmailUtil emailUtil=EmailUtil.getInstance();
        
        logReport("Generate update file to update attribute values in items.");
        logReport("directory = "+directoryName);
        logReport("file = "+fileName);
        logReport("primary key = "+primaryKey);
        logReport("arguments = "+args);

        String line=null;
        String delimiter=(String) args.get(DELIMITER);
		if (delimiter==null) {
            delimiter=",";
		}
        logReport("delimiter = "+delimiter);
        
        // Determine the name of the file to be created.
        String targetFileName=(String) args.get(FILE_NAME);
        
        // Used when reading each source file; the target file is opened by newOutput without this
        // encoding.
        String fileEncoding=(String) args.get(FILE_ENCODING);
        if (fileEncoding==null) {
            fileEncoding="UTF-16";
        }

        // Collect the primary key columns and the attribute values to set from the arguments
        HashMap outputValues=new HashMap();
        HashMap targetPrimaryKey=new HashMap();
        // Arguments are matched by prefix, so primaryKey1 and primaryKey2 each add a column, and
        // any other arguments such as delimiter fall through both tests.
        Iterator argIterator=args.keySet().iterator();
        while (argIterator.hasNext()) {
            String argument=(String) argIterator.next();
            String value=(String) args.get(argument);
            // A null value becomes empty, so a primaryKey argument without a value adds a column
            // with an empty name.
            if (value==null) {
                value="";
            }
            
            // The argument value is the column name; the map holds names only, so repeating a name
            // across arguments yields one column.
            if (argument.startsWith(PRIMARY_KEY)) {
            	targetPrimaryKey.put(value,null);
            } else if (argument.startsWith(ATTRIBUTE)) {
                // Value is of the form <attributeName>=<value>
                String[] keyValue=value.split("\\=");
                // Status=Active gives Status and Active; a=b=c gives three parts and Status= gives
                // one, since split drops trailing empty strings, so both are logged as errors and
                // skipped.
                if (keyValue!=null && keyValue.length==2) {
                	outputValues.put(keyValue[0], keyValue[1]);
                } else {
                	logError("Argument: "+argument+" does not have <attributeName>=<value> for value.  ");
                }
            }
        }
        logReport("Target Primary Key: "+targetPrimaryKey);
        
        // Validate the arguments
        boolean validArgs=true;
        if (targetPrimaryKey.size()==0) {
            logError("Primary key not defined.  ");
            validArgs=false;
        }
        if (outputValues.size()==0) {
            logError("Argument attribute not defined.  ");
            validArgs=false;
        }
        // A missing fileName argument passes this check; only one that is blank after trimming is
        // rejected.
        if (targetFileName!=null && targetFileName.trim().length()==0) {
            logError("Argument fileName not defined.  ");
            validArgs=false;
        }
        if (validArgs) {

            // Uncompress the file if necessary
            ArrayList fileNames = new ArrayList();
            if (fileName.endsWith(".zip")) {
                logReport("Source file is compressed - uncompressing...");
                logDebug("Source file is compressed - uncompressing...");
                // The extraction directory is the name before the last dot plus a timestamp, e.g.
                // data.zip becomes directoryName/data followed by the formatted time; a name
                // starting with a dot keeps its full name.
                index=fileName.lastIndexOf('.');
                String newName=fileName;
                if (index>0) {
                    newName=fileName.substring(0,index);
                }
                String targetDirectoryName=directoryName+"/"+newName+fileTimestampFormat.format(new Date());
                uncompressDirectory=emailUtil.uncompressFile(fileName,directoryName,targetDirectoryName);
                if (uncompressDirectory!=null) {
                    File uncompressFile = new File(uncompressDirectory);
                    File[] files = uncompressFile.listFiles();
                    if (files != null && files.length > 0) {
                        // Process every file in the uncompressed directory
                        for (int f = 0; f < files.length; f++) {
                            fileNames.add(files[f].getName());
                        }
                    } else {
                        logError("Unable to find file in compressed file.");
                        // Falling back to the source directory leaves fileNames empty, so only the
                        // header is written.
                        uncompressDirectory = directoryName;
                    }
                } else {
                    logError("Failed to uncompress the file: " + fileName);
                    uncompressDirectory = directoryName;
                }
            } else {
                // Process the source file
                fileNames.add(fileName);
            }
           
            logReport("Target directory: "+directoryName+" File: "+targetFileName+" TargetPrimaryKey: "+targetPrimaryKey);
            PrintWriter target=newOutput(directoryName,targetFileName);
            logReport("Target: "+target);
            
            if (target!=null) {
            	// Print the header out
                boolean notFirstColumn=false;
                // Records the column order printed in the header, primary keys first and then
                // attributes, and is passed with every row so values line up with it.
                String[] targetColumns=new String[targetPrimaryKey.size()+outputValues.size()];
                int targetColIndex=0;
                Iterator key=targetPrimaryKey.keySet().iterator();
                while (key.hasNext()) {
                    String attributeName=(String) key.next();
                    if (debugEnabled) {
	                    logDebug("attributeName="+attributeName);
                    }
                    if (notFirstColumn) {
                    	// The delimiter separates the primary key columns only.
                    	target.print(delimiter);
                    }
					target.print(attributeName);
					targetColumns[targetColIndex++]=attributeName;
                    notFirstColumn=true;
                }
                key=outputValues.keySet().iterator();
                while (key.hasNext()) {
                    String attributeName=(String) key.next();
                    if (debugEnabled) {
	                    logDebug("attributeName="+attributeName);
                    }
                    // force commas.
                    target.print(","+attributeName);
					targetColumns[targetColIndex++]=attributeName;
                }
            	target.println();

                // Now proces the files
                for (int f=0;f<fileNames.size();f++) {
                    // Reassigns the parameter; the returned name was captured at the start, so
                    // later files do not change it.
                    fileName=(String) fileNames.get(f);

                    BufferedReader br = newInput(uncompressDirectory, fileName, fileEncoding);
                    if (debugEnabled) {
                        logDebug("uncompressDirectory=" + uncompressDirectory + " fileName=" + fileName + " fileEncoding="+fileEncoding);
                    }

                    if (br != null) {
                        // 1:  read in header line
                        String headerLine = null;
                        try {
                            headerLine = br.readLine();
                        } catch (IOException e) {
                            logError("Failed to read header line from " + fileName + ": " + e.getMessage());
                        }

                        logReport("Header line: " + headerLine);
                        String header[] = parseHeader(headerLine, delimiter);
                        if (header != null) {
                            logReport("File contains " + header.length + " columns");

                            // 2:  read in each line of data from the file
                            try {
                                // Each source file supplies its own header, so files in one .zip
                                // may order their columns differently.
                                while ((line = br.readLine()) != null) {
                                    HashMap values = parseLine(line, header, delimiter);

                                    // Copy the primary key attributes
                                    key = targetPrimaryKey.keySet().iterator();
                                    while (key.hasNext()) {
                                        String attributeName = (String) key.next();
                                        // A key column absent from this file's header gets
                                        // whatever parseLine maps for that name, and overwrites
                                        // the previous row's value for it in the shared map.
                                        String value = (String) values.get(attributeName);
                                        outputValues.put(attributeName,value);
                                    }
                                    outputParsedLine(target,outputValues,targetColumns,delimiter);
                                }
                            } catch (Exception e) {
                                logError("Error when reading line from file: " + e.getMessage());
                                newFileName = null;
                            }
                        } else {
                            logError("Header line not found in " + fileName);
                            newFileName = null;
                        }
                    }
                    // Called for every entry, including when newInput returned null.
                    closeInput(br);
                }
                closeOutput(target);
            } else {
                // Reached when newOutput returns null for the target file.
                logError("Unable to read file "+fileName);
                newFileName=null;
            }
        } else {
            // can't process file
            newFileName=null;
        }
        
		// Returns the file name passed in, or null if any step above failed.
		return newFileName;
	}
}
