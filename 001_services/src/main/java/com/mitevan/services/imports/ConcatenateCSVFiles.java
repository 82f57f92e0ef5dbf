/*
 * Merges every file in a source directory whose name matches a wildcard pattern into one target
 * file, and writes the attributes of an import template as the single header. processFile reads
 * and defaults the arguments, checks them, and loads the template header. It then creates the
 * output and writes that header. Next it lists and optionally sorts the matching files, and puts
 * the control file first when it lives in a different directory. Each file's header is checked
 * against the template, its rows are copied through parseMultiLine and outputParsedLine, and the
 * file is moved into the import base directory. The target file name is returned, or null when
 * arguments are invalid, the output cannot be created, or processing stops on an invalid file.
 */
package com.mitevan.services.imports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;
import com.mitevan.services.util.WildCardFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

/**
 * Runs as a custom pre-processing step: the name it returns is the file the caller goes on to
 * import.
 */
public class ConcatenateCSVFiles extends BaseCustomProcessFile {
	
	/**
	 * Keys under which processFile looks up its settings in the args map; defineArguments
	 * registers the same keys.
	 */
	public static final String DELIMITER = "delimiter";
	public static final String TEXT_QUALIFIER = "textQualifier";
	public static final String QUOTE_QUALIFIER = "quote";
	public static final String COMMA_DELIMITER = "comma";
	public static final String DEFAULT_DELIMITER = ",";
	public static final String DEFAULT_TEXT_QUALIFIER = "\"";
	public static final String IMPORT_TEMPLATE_NAME = "importTemplateName";
	public static final String SOURCE_DIRECTORY_NAME = "sourceDirectoryName";
	public static final String TARGET_DIRECTORY_NAME = "targetDirectoryName";
	public static final String TARGET_FILE_NAME = "targetFileName";
	public static final String CLEAR_EMPTY_VALUES = "clearEmptyValues";
	/**
	 * Written in place of an empty field when clearEmptyValues is true, so that the import clears
	 * the attribute instead of keeping the repository value.
	 */
	public static final String CLEAR_VALUE = "[clear]";
	public static final String FILE_PATTERN = "filePattern";
	public static final String VALIDATE_HEADER = "validateHeader";
	/**
	 * Header modes differ in two checks: whether extra file columns are allowed ("plus") and
	 * whether template columns may be missing ("some").
	 */
	public static final String VALIDATE_HEADER_ALL = "all";
	public static final String VALIDATE_HEADER_ALL_PLUS = "all plus";
	public static final String VALIDATE_HEADER_SOME = "some";
	public static final String VALIDATE_HEADER_SOME_PLUS = "some plus";
	public static final String INVALID_HEADER_MODE = "invalidHeaderMode";
	public static final String INVALID_HEADER_MODE_IGNORE = "ignore";
	public static final String INVALID_HEADER_MODE_STOP = "stop";
	public static final String SOURCE_FILE_ENCODING = "sourceFileEncoding";
	public static final String TARGET_FILE_ENCODING = "targetFileEncoding";
	public static final String SORT_TYPE = "sortType";
	/**
	 * Matched exactly after trimming and case-sensitively, so a value such as "Name Asc" sorts
	 * nothing.
	 */
	public static final String SORT_TYPE_NONE = "none";
	public static final String SORT_TYPE_FILE_ASC = "file asc";
	public static final String SORT_TYPE_FILE_DESC = "file desc";
	public static final String SORT_TYPE_NAME_ASC = "name asc";
	public static final String SORT_TYPE_NAME_DESC = "name desc";
	
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	protected static EpimHelper epimHelper = EpimHelper.getInstance();
	/**
	 * Instance field read from configuration when the object is built; every concatenated source
	 * file is moved into this directory.
	 */
	String importBaseDirectory=servicesProperties.getConfig("import.baseDirectory");
	
    protected static EmailUtil emailUtil = EmailUtil.getInstance();	

    public String getDescription() {
        return "Concatenate a set of files in the designated source directory that match the designated file name pattern, using the header from the designated import template for all files.  If the sources files are not identical in structure and the import template contains a superset of attributes, some columns may be padded in each appended file.  To prevent the attributes from being cleared, the keepRepoValues import option should be set to true.";
    }

    /**
     * Registers the argument keys and their help text; processFile reads the same keys from its
     * args map.
     */
    public void defineArguments() {
    	addArgument(SOURCE_DIRECTORY_NAME, "Name of the directory containing the files to be concatenated");
    	addArgument(FILE_PATTERN, "File pattern to be used to find the files where '*' is a wildcard character.");
    	addArgument(SORT_TYPE, "Specify Sort type for files: </br>"+SORT_TYPE_NONE+" - If sorting of files not Required(default). </br>"+SORT_TYPE_FILE_ASC+" - Sort by file modified date in ascending order. </br>"+SORT_TYPE_FILE_DESC+" - Sort by file modified date in descending order. </br>"+SORT_TYPE_NAME_ASC+" - Sort by filename in ascending order. </br>"+SORT_TYPE_NAME_DESC+" - Sort by filename in ascending order. </br>");
    	addArgument(SOURCE_FILE_ENCODING, "Encoding for source file such as: UTF-8 (default), UTF-16, etc.");
    	addArgument(DELIMITER, "Delimiter for import file ('comma' = ',' and is the default).  The delimiter can only be a single character.");
    	addArgument(TEXT_QUALIFIER, "Text qualifier for import file ('quote' = '\"' and is the default).  The text qualifier can only be a single character.");
    	addArgument(TARGET_DIRECTORY_NAME, "Target directory to place the concatenated file (use the directory passed in if not defined).  This should only be set for Custom import jobs that launch dependent jobs to further process the concatenated file.  Otherwise the concatenated file must reside in the directory specified in the Scheduled Import job if Move File is No or the Imports folder if Move File is Yes.");
    	addArgument(TARGET_FILE_NAME, "Name for the concatenated file.");
    	addArgument(TARGET_FILE_ENCODING, "Encoding for target files such as: UTF-8 (default), UTF-16, etc.");
    	addArgument(IMPORT_TEMPLATE_NAME, "Name of the import template to be used for the concatenated file.  This template must include all columns/attributes that are to be loaded into the target repository.  In most cases, this Import Template will include all columns found in the files to be concatenated, but there may be cases where files have extraneous columns that are not included in the Import Template.  In such cases, the data in those columns will be cleared in the repository unless the keepRepoValues import option is set to true.  If this option is set to true, then empty fields in the source file will not be cleared unless the clearEmptyValues argument is set to true.");
    	addArgument(CLEAR_EMPTY_VALUES, "Replaces empty values in the files with '[clear]' if true.  This is used when the file is imported with the keepRepovalues=true option due to the Import Template being a superset of what may be found in each individual source file, which would result in padding those missing columns with empty values.  If the source file has no value and the corresponding attribute should be cleared, this option should be set to true.  If all source files have he same structure and they match the import template, then the keepRepoValues=true import option does not need to be set and this option can be set to false (default)");
    	addArgument(VALIDATE_HEADER, "Specifies how the header for each source file should be validated: </br>" + 
    			VALIDATE_HEADER_ALL
    			+ " - the header of each source file must contain the exact columns defined in the import template (default). </br>" 
    			+ VALIDATE_HEADER_ALL_PLUS 
    			+ " - the header of each source file must include all of the columns defined in the import template, but may include additional columns, which will be ignored.</br>" 
    			+ VALIDATE_HEADER_SOME 
    			+ " - the header of each source file may contain a subset of the columns defined in the import template, but must not include any additional columns (that would be ignored) </br>" 
    			+ VALIDATE_HEADER_SOME_PLUS 
    			+ " - the header of each source file may contain a subset of the colummns defined in the import templae but may also include additional columns, which will be ignored.");
    	addArgument(INVALID_HEADER_MODE, "Action to control whether an invalid file header should cause the file to be ignored but processing to continue ("
    			+ INVALID_HEADER_MODE_IGNORE + ") or to stop the processing (" + INVALID_HEADER_MODE_STOP + ").");
    }
    

    /**
     * Returns targetFileName on success; directoryName and fileName identify the control file that
     * triggered the job.
     */
    public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords,
            TreeMap primaryKey, StringBuffer msgs) {
    	String newFileName = null;
    	logReport("Concatenate CSV Files.");
    	logReport("directory = " + directoryName);
    	logReport("file = " + fileName);
    	logReport("arguments = " + args);
    	
    	String sourceDirectoryName = (String)args.get(SOURCE_DIRECTORY_NAME);
    	String filePattern = (String)args.get(FILE_PATTERN);
    	String sortType = (String)args.get(SORT_TYPE);
    	// A missing or empty sortType keeps the files in the order returned by the directory
    	// listing.
    	if(sortType == null || sortType.length() == 0) {
    		sortType = SORT_TYPE_NONE;
    	}
    	String sourceFileEncoding = (String)args.get(SOURCE_FILE_ENCODING);
    	if (sourceFileEncoding == null || sourceFileEncoding.trim().length() == 0) {
    		sourceFileEncoding = "UTF-8";
    	}
    	String delimiterStr = (String)args.get(DELIMITER);
    	// Blank or the keyword "comma" (any case) becomes ','; any other text is kept as typed and
    	// checked for length further down.
    	if (delimiterStr == null || delimiterStr.trim().length() == 0 || delimiterStr.equalsIgnoreCase(COMMA_DELIMITER)) {
    		delimiterStr = DEFAULT_DELIMITER;
    	}
    	// Fallback used only when delimiterStr fails the single-character check; processing does
    	// not run in that case.
    	char delimiter = ',';
    	logReport("delimiter = " + delimiterStr);
    	String textQualifierStr = (String)args.get(TEXT_QUALIFIER);
    	if (textQualifierStr == null || textQualifierStr.trim().length() == 0 || textQualifierStr.equalsIgnoreCase(QUOTE_QUALIFIER)) {
    		textQualifierStr = DEFAULT_TEXT_QUALIFIER;
    	}
    	logReport("text qualifier = '" + textQualifierStr + "'");
    	char textQualifier = '"';
    	String targetDirectoryName = (String)args.get(TARGET_DIRECTORY_NAME);
    	// Without a target directory, the concatenated file is written next to the control file.
    	if(targetDirectoryName == null || targetDirectoryName.trim().length() == 0) {
    		targetDirectoryName = directoryName;
    	}
    	String targetFileName = (String)args.get(TARGET_FILE_NAME);
    	String targetFileEncoding = (String)args.get(TARGET_FILE_ENCODING);
    	if (targetFileEncoding == null || targetFileEncoding.trim().length() == 0) {
    		targetFileEncoding = "UTF-8";
    	}
    	String importTemplateName = (String)args.get(IMPORT_TEMPLATE_NAME);
    	String clearEmptyValuesStr = (String)args.get(CLEAR_EMPTY_VALUES);
    	boolean clearEmptyValues = false;
    	// Only a case-insensitive "true" turns clearing on; any other value leaves it off.
    	if (clearEmptyValuesStr != null && clearEmptyValuesStr.equalsIgnoreCase("true")) {
    		clearEmptyValues = true;
    	}
    	String validateHeader = (String)args.get(VALIDATE_HEADER);
    	// Defaults to the strictest mode, where file columns must equal template columns exactly.
    	if(validateHeader == null || validateHeader.trim().length() == 0) {
    		validateHeader = VALIDATE_HEADER_ALL;
    	}
    	String invalidHeaderMode = (String)args.get(INVALID_HEADER_MODE);
    	if(invalidHeaderMode == null || invalidHeaderMode.trim().length() == 0) {
    		invalidHeaderMode = INVALID_HEADER_MODE_IGNORE;
    	}
    	logReport("sourceDirectoryName =" + sourceDirectoryName);
    	logReport("sortType = "+sortType);
    	logReport("filePattern = " + filePattern);
    	logReport("sourceFileEncoding = " + sourceFileEncoding);
    	logReport("targetDirectoryName = " + targetDirectoryName);
    	logReport("targetFileEncoding = " + targetFileEncoding);
    	logReport("importTemplateName = " + importTemplateName);
    	logReport("clearEmptyValuesStr = " + clearEmptyValuesStr);
    	logReport(VALIDATE_HEADER + " = " + validateHeader);
    	logReport(INVALID_HEADER_MODE + " = " + invalidHeaderMode);
    	boolean validArgs = true;
    	// The check runs after defaulting, so "comma" passes as ',' while "tab" or ";;" is
    	// rejected.
    	if(delimiterStr.length() != 1) {
    		logError(msgs, "Argument " + DELIMITER + " must be limited to a single character.");
    		validArgs = false;
    	}
    	else {
    		delimiter = delimiterStr.charAt(0);
    	}
    	if (textQualifierStr.length() != 1) {
    		logError(msgs, "Argument " + TEXT_QUALIFIER + " must be limited to a single character.");
    		validArgs = false;
    	}
    	else {
    		textQualifier = textQualifierStr.charAt(0);
    	}
    	if (sourceDirectoryName == null || sourceDirectoryName.trim().length() == 0) {
    		logError(msgs, "Argument " + SOURCE_DIRECTORY_NAME + " not defined.");
    		validArgs = false;
    	}
    	if (filePattern == null || filePattern.trim().length() == 0) {
    		logError(msgs, "Argument " + FILE_PATTERN + " not defined.");
    		validArgs = false;
    	}
    	if (targetFileName == null || targetFileName.trim().length() == 0) {
    		logError(msgs, "Argument " + TARGET_FILE_NAME + " not defined.");
    		validArgs = false;
    	}
    	if (importTemplateName == null || importTemplateName.trim().length() == 0) {
    		logError(msgs, "Argument " + IMPORT_TEMPLATE_NAME + " not defined.");
    		validArgs = false;
    	}
    	// The header is fetched even if earlier arguments failed. The set built from it gives fast
    	// membership tests when each file's header is compared.
    	String[] targetHeader = getHeaderForImportTemplate(importTemplateName);
    	HashSet<String> targetHeaderColumns = new HashSet<String>();
    	if (targetHeader == null || targetHeader.length == 0) {
    		logError(msgs, "Import template " + importTemplateName + " has no attributes.");
    		validArgs = false;
    		
    	}
    	else {
    		logReport("Import Template " + importTemplateName + " has " + targetHeader.length + " columns.");
    		for (int c = 0; c < targetHeader.length; c++) {
    			logReport("\t" + targetHeader[c]);
    			targetHeaderColumns.add(targetHeader[c]);
    		}
    	}

    	PrintWriter output = null;
    	PrintWriter loadedOutput = null;
    	// Also serves as the abort flag: once false, the file loop ends and the method returns
    	// null.
    	boolean processFiles = true;
    	if (validArgs) {
    		File importDirectory = new File(sourceDirectoryName);
    		
    		int totalFilesToConcatenate = 0;
    		int processedFiles = 0;
    		int invalidFiles = 0;
    		int filesConcatenated = 0;
    		int rowsConcatenated = 0;
    		// The output is created before any source file is listed, so a run with no matching
    		// files still produces a file that holds only the header.
    		output = newOutput(targetDirectoryName, targetFileName, targetFileEncoding);
        	if (output == null) {
        		logError(msgs, "Failed to create file " + targetFileName + " in directory " + targetDirectoryName);
        		// abort processing
        		processFiles = false;
        	}
    		if (processFiles) {
    			/* if we successfully create the file, reset newFileName */
    			newFileName = targetFileName;
    			// Track the last time we posted to the import status table
    			long elapsed = System.currentTimeMillis();
        		// The header comes from the template, not from any source file, so every appended
        		// file is mapped onto these columns.
        		outputHeaderLine(output, targetHeader, delimiter, textQualifier);
        		// Names are relative to sourceDirectoryName and filtered by the wildcard pattern.
        		String[] fileNames = importDirectory.list(new WildCardFilter(filePattern));
        		// File.list returns null when the directory is missing or cannot be read; an empty
        		// array lets the run continue with zero files.
        		if (fileNames == null) {
        			// source directory missing or unreadable
        			fileNames = new String[0];
        		}
        		// Any value that matches none of the four sort types leaves the list unsorted.
        		sortType = sortType.trim();
        		if (!sortType.equals(SORT_TYPE_NONE)) {
        			if(sortType.equals(SORT_TYPE_FILE_ASC)) {
        				// File objects are built only so that lastModified can be read; the sorted
        				// names are copied back into fileNames afterwards.
        				File[] files = new File[fileNames.length];
        				for(int f=0; f<fileNames.length; f++) {
        					files[f] = new File(importDirectory, fileNames[f]);
        				}
        				Arrays.sort(files, new Comparator<File>(){
        					public int compare(File f1, File f2){
        						// Oldest first; files with equal timestamps keep their listing
        						// order, because Arrays.sort on objects is stable.
        						return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
        					} 
        				});; 
        				fileNames = new String[files.length];
        				for(int f=0; f<files.length; f++) {
        					fileNames[f] = files[f].getName();
        				}
        			}
        			else if(sortType.equals(SORT_TYPE_FILE_DESC)) {
        				File[] files = new File[fileNames.length];
        				for(int f=0; f<fileNames.length; f++) {
        					files[f] = new File(importDirectory, fileNames[f]);
        				}
        				Arrays.sort(files, new Comparator<File>(){
        					public int compare(File f1, File f2){
        						// Arguments are swapped relative to the ascending case, so the
        						// newest file comes first.
        						return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
        					} 
        				});; 
        				fileNames = new String[files.length];
        				for(int f=0; f<files.length; f++) {
        					fileNames[f] = files[f].getName();
        				}
        			}
        			else if(sortType.equals(SORT_TYPE_NAME_ASC)) {
        				// String.compareTo compares character codes, so upper case sorts before
        				// lower case: "B.csv" comes before "a.csv".
        				Arrays.sort(fileNames, new Comparator<String>(){
							public int compare(String f1, String f2){
        						return f1.compareTo(f2);
        					} 
        				});; 
        			}
        			else if(sortType.equals(SORT_TYPE_NAME_DESC)) {
        				Arrays.sort(fileNames, new Comparator<String>(){
        					public int compare(String f1, String f2){
        						return f2.compareTo(f1);
        					} 
        				});; 
        			}
        		}
        		totalFilesToConcatenate = fileNames.length;
        		// One timestamp per run, shared by every moved file. For example, a.csv becomes
        		// <millis>_a.csv in the import base directory, so it does not clash with files
        		// from earlier runs.
        		String filePrefix = "" + System.currentTimeMillis() + "_";
        		String[] allFileNames = null;
        		/* If the source directory differs from the directory where the control file resides, then include the control file to be 
        		 * concatenated.
        		 */
        		boolean fileMoved = false;
        		// The paths are compared as plain strings, so the same directory written two
        		// different ways counts as different.
        		if (!sourceDirectoryName.equals(directoryName)) {
        			fileMoved = true;
        			totalFilesToConcatenate++;
        			// append the control file to the list of data files to concatenate
        			allFileNames = new String[totalFilesToConcatenate];
        			int index = 0;
        			// ensures the control file appears as the first file in the concatenated output file.
        			allFileNames[index++] = fileName;
        			for (int i = 0; i < fileNames.length; i++) {
        				allFileNames[index++] = fileNames[i];
        			}
        		}
        		else {
        			allFileNames = fileNames;
        		}
        		logReport("Found " + totalFilesToConcatenate + " files to be concatenated.");
        		// The check on processFiles lets stop mode end the loop right after the first
        		// invalid file.
        		for (int i = 0; i < allFileNames.length && processFiles; i++) {
        			logReport("Processing File: " + allFileNames[i]);
        			processedFiles++;
        			boolean processFile = true;
        			String dName = sourceDirectoryName;
        			// Only the prepended control file is read from directoryName; every other file
        			// comes from the source directory.
        			if (i == 0 && fileMoved) {
        				dName = directoryName;
        			}
        			BufferedReader br = newInput(dName, allFileNames[i], sourceFileEncoding);
        			String[] fileHeader = null;
        			if (br != null) {
        				// check header.
        				String headerLine = null;
        				try {
        					// If reading fails, headerLine stays null and the file is handled as
        					// having no header.
        					headerLine = br.readLine();
        				}
        				catch (IOException e) {
        					logReport("Failed to read header line " + e.getMessage());
        					e.printStackTrace();
        				}
        				if (headerLine != null && headerLine.length() > 0) {
        					fileHeader = parseHeader(headerLine, delimiter, textQualifier);
        					logReport("\tFile has " + fileHeader.length + " columns.");
        					HashSet<String> fileColumns = new HashSet<String>();
        					for (int c = 0; c < fileHeader.length; c++) {
        						// Collects the file columns that the template knows about; the
        						// second loop uses this set to find template columns the file
        						// lacks.
        						if (targetHeaderColumns.contains(fileHeader[c])) {
        							fileColumns.add(fileHeader[c]);
        						}
        						else {
        							logReport("\tColumn " + fileHeader[c] + " not in target.");
        							if (validateHeader.equals(VALIDATE_HEADER_ALL) || validateHeader.equals(VALIDATE_HEADER_SOME)) {
        								// discard the current file as selecting VALIDATE_HEADER_ALL or VALIDATE_HEADER_SOME requires that every column in the 
        								// file is also in the target header (import template attributes)
        								processFile = false;
        							}
        						}
        					}
                			// Example: template [sku,name,price] and file [sku,name,color].
                			// "color" rejects the file under all and some, and the missing "price"
                			// rejects it under all and all plus. It is accepted only under some
                			// plus, or under any unrecognized mode, because then neither check
                			// rejects it.
                			for (int c = 0; c < targetHeader.length; c++) {
                				if (!fileColumns.contains(targetHeader[c])) {
                					logReport("\tColumn " + targetHeader[c] + " not in source.");
                         			if (validateHeader.equals(VALIDATE_HEADER_ALL) || validateHeader.equals(VALIDATE_HEADER_ALL_PLUS)) {
                						// discard the current file as selecting VALIDATE_HEADER_ALL or VALIDATE_HEADER_ALL_PLUS requires that every
                						// column in the target header is also in the file.
                						processFile = false;
                					}
                				}
                			}

        				}
        				else {
        					logReport("\tHeader not found");
        					processFile = false;
        				}
        			}
        			else {
        				logReport("\tFailed to open file");
        				processFile = false;
        			}
        			if (processFile) {
        				boolean concatenateFile = true;
        				while (concatenateFile) {
        					// Reads one record as a map from column name to value, keyed by this
        					// file's header; a null or empty map ends the file.
        					HashMap values = parseMultiLine(br, fileHeader, delimiter, textQualifier);
        					if (values != null && values.size() > 0) {
        						if (clearEmptyValues) {
                					/* we have to inspect each attribute in the parsed line and update the values HashMap
                					 * if the corresponding field in the inputLine is empty, because once the data is in the values HashMap,
                					 * if the value is blank, then it would be cleared in the repository. (This is not the case
                					 * if the import option is keepRepoValues = true).
                					 */
                					for (int c = 0; c < fileHeader.length; c++) {
                						// Only this file's own columns are inspected. Template
                						// columns absent from the file are not marked here and are
                						// left to outputParsedLine.
                						String value = (String)values.get(fileHeader[c]);
                						if (value == null || value.length() == 0) {
                							values.put(fileHeader[c], CLEAR_VALUE);
                						}
                					}
        						}
        						// output the results.
        						outputParsedLine(output, values, targetHeader, delimiter, textQualifier);
        						rowsConcatenated++;
        					}
        					else {
        						/* no more input */
        						concatenateFile = false;
        					}
        				} /* concatenation of file complete */
        				closeInput(br);
        				filesConcatenated++;
        				// don't move the file if it is the original control file.
        				if (i > 0 || !fileMoved) {
           					if(!EpimUtils.moveFile(sourceDirectoryName+"/"+allFileNames[i], importBaseDirectory+"/"+filePrefix+allFileNames[i], false)) {
           						logReport("\tFailed to move " + allFileNames[i] + " to " + importBaseDirectory+ "/" + filePrefix + allFileNames[i]);
           					}
        				}
        				/* report progress every 15 secs */
        				if (System.currentTimeMillis() - elapsed > (15 * 1000)) {
        					// The third field reports files/rows during the run, while the final
        					// update reports files only.
        					updateImportStatus(processedFiles + "/" + totalFilesToConcatenate, null, filesConcatenated + "/" + rowsConcatenated, null, "" + invalidFiles, null, null);
        					elapsed = System.currentTimeMillis();
        				}
        			}
        			else {
        				/* the file could not be opened or its header is invalid; the file is left where it is. */
        				if (br != null) {
        					closeInput(br);
        				}
        				logReport("\t\tFile is Invalid");
        				// Invalid files are counted and skipped; their rows never reach the
        				// output.
        				invalidFiles++;
        				// optionally abort
        				if (invalidHeaderMode.equals(INVALID_HEADER_MODE_STOP)) {
        					logReport("\tAborting processing due to invalid file.");
        					processFiles = false;
        				}
        				else {
        					logReport("\tIgnoring file but continuing processing.");
        				}
        			}
        		} /* end of looping through files */
    		}
    		// The totals are logged and posted even when the output could not be created; in that
    		// case every counter is zero.
    		logReport("Processed " + processedFiles + " out of " + totalFilesToConcatenate + " files.");
    		logReport("Concatenated " + filesConcatenated + " files.");
    		logReport("Rejected files " + invalidFiles);
    		updateImportStatus(processedFiles + "/" + totalFilesToConcatenate, null, "" + filesConcatenated, null, "" + invalidFiles, null, null);
    		// After an abort, the target file keeps the rows already written but null is returned,
    		// so it is not passed on for import.
    		if (!processFiles) {
    			newFileName = null;
    		}
    	
    		/* close the output stream before exiting */
    		closeOutput(output);
    	}
    
    	return newFileName;
    }
    
}
