package com.mitevan.services.exports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.BaseCustomProcessFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * This is a postprocessing class invoked from a scheduled export.  It can be used to
 * generate a file that updates specific columns for all records included in an export.
 */
public class CreateUpdateFile extends BaseCustomProcessFile {

  /**
   * The delimiter string to separate columns, as specified in the source file.
   */
  public static final String SOURCE_DELIMITER = "sourceDelimiter";

  /**
   * The delimiter string to use for separating columns in the target file.
   */
  public static final String TARGET_DELIMITER = "targetDelimiter";

  /**
   * Value used to indicate that the comma (",") should be used as the delimiter
   */
  public static final String COMMA = "COMMA";


  /**
   * The columns that uniquely identify a record in the source file.
   */
  public static final String PRIMARY_KEY = "primaryKey";

  public static final String ATTRIBUTE_NAME = "attributeName";

  public static final String ATTRIBUTE_VALUE = "attributeValue";


  /**
   * Name of the file to be generated.
   */
  public static final String FILE_NAME = "fileName";

  public static final String FILE_ENCODING = "fileEncoding";

  /**
   * The name of the directory to write the new file.
   */
  public static final String TARGET_DIRECTORY = "targetDirectory";

  /**
   * The maximum number of columns that make up the primary key.
   */
  public static final int MAX_KEYS = 5;

  /**
   * The maximum number of columns to update.
   */
  public static final int MAX_ATTRIBUTES = 10;

  /**
   * Utility class to provide access to the configured service properties.
   */
  protected final static ServicesProperties servicesProperties = ServicesProperties.getInstance();

  /**
   * SimpleDateFormat that can be used to properly format and parse a date and
   * time for a file name.
   */
  protected final static SimpleDateFormat fileTimestampFormat
      = new SimpleDateFormat(servicesProperties.getConfig("epim.fileTimestampFormat", "yyyy-MM-dd_HH-mm-ss"));

  /**
   * Indicates whether to print out additional messages to the log file for debugging purposes.
   */
  private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");


  @Override
  public String getDescription() {
    return "Generates an update file, setting the desired set of columns to specific values for each primary key " +
        "in the source file.  The resulting file can be submitted to an import.  This provides a way to " +
        "update all records that were included in an export (e.g., to indicate the records have been syndicated).";
  }

  @Override
  public void defineArguments() {
    addArgument(SOURCE_DELIMITER, "Delimiter for the source file (" + COMMA + " for ',' which is the default)");
    addArgument(TARGET_DELIMITER, "Delimiter for the target file (" + COMMA + " for ',' which is the default)");
    addArgument(FILE_ENCODING, "Encoding for the files, such as UTF-8 (default), UTF-16, etc.");
    addArgument(TARGET_DIRECTORY, "Name of the directory to place the update file (e.g., D:/Mitevan/shared/ImportSubmissions)");
    // Example: "UpdateRepo_||Export Job||.csv".
    addArgument(FILE_NAME, "Name of the file to be generated (e.g., UpdateRepo_||Export Job||.csv");
    for ( int i = 0; i < MAX_KEYS; i++ ) {
      addArgument(PRIMARY_KEY + i, "Columns that represent the primary key.  The values for this attribute will be extracted from each row in the file and included in the update file.");
    }
    for ( int i = 0; i <  MAX_ATTRIBUTES; i++ ) {
      addArgument(ATTRIBUTE_NAME + i, "Identifies the name of an atribute to be added to the file.");
      addArgument(ATTRIBUTE_VALUE + i, "Specifies the value of the of the named atribute to be added to the file.");
    }
  }

  @Override
  public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) {
    // Returns the incoming fileName unchanged on success and null on any failure; the update file
    // itself is written under targetDirectory/fileName.
    String newFileName = fileName;

    String originalFileName = fileName;
    int index = originalFileName.lastIndexOf('.');
    if ( index < 0 ) {
      originalFileName = originalFileName + ".csv";
    }
    else {
      originalFileName = originalFileName.substring(0, index) + ".csv";
    }
    String uncompressDirectory = directoryName;

    // Utility class for email related functionality and functionality that is related to emails:
    final EmailUtil emailUtil = EmailUtil.getInstance();

    logReport("Generate update file to update attribute values in items.");
    logReport("directory = " + directoryName);
    logReport("file = " + fileName);
    logReport("primary key = " + primaryKey);
    logReport("arguments = " + args);

    String line = null;
    boolean validArgs = true;

    // Get the source and target delimiter:
    String sourceDelimiter = (String) args.get(SOURCE_DELIMITER);
    // A blank value or "COMMA" in any case means ","; any other string, such as "|", is used as
    // given.
    if ( sourceDelimiter == null || sourceDelimiter.trim().length() == 0 || sourceDelimiter.equalsIgnoreCase(COMMA) ) {
      sourceDelimiter = ",";
    }
    logReport("Source Delimiter = " + sourceDelimiter);
    String targetDelimiter = (String) args.get(TARGET_DELIMITER);
    if ( targetDelimiter == null || targetDelimiter.trim().length() == 0 || targetDelimiter.equalsIgnoreCase(COMMA) ) {
      targetDelimiter = ",";
    }
    logReport("Target Delimiter = " + targetDelimiter);

    // Get the target file definition info:
    String targetDirectoryName = (String) args.get(TARGET_DIRECTORY);
    if ( targetDirectoryName == null || targetDirectoryName.trim().length() == 0 ) {
      logError(msgs, "Argument " + TARGET_DIRECTORY + " not defined.");
      validArgs = false;
    }
    String targetFileName = (String) args.get(FILE_NAME);
    if ( targetFileName == null || targetFileName.trim().length() == 0 ) {
      logError(msgs, "Argument " + FILE_NAME + " not defined.");
      validArgs = false;
    }
    String fileEncoding = (String) args.get(FILE_ENCODING);
    if ( fileEncoding == null || fileEncoding.trim().length() == 0 ) {
      fileEncoding = "UTF-8";
    }

    // Update values:
    HashMap outputValues = new HashMap();

    // The primary key for the update file.  These are the columns from
    // the source file that will be included in the target file so
    // each record can be uniquely identified.
    HashMap targetPrimaryKey = new HashMap();
    // Keys are read from primaryKey0 to primaryKey4. Gaps are allowed, and a column named twice
    // collapses into one map entry.
    for ( int i = 0; i < MAX_KEYS; i++ ) {
      String value = (String) args.get(PRIMARY_KEY + i);
      if ( value != null && value.trim().length() > 0 ) {
        targetPrimaryKey.put(value, null);
      }
    }
    logReport("Target Primary Key: " + targetPrimaryKey);
    if ( targetPrimaryKey.size() == 0 ){
      logError(msgs, "Argument " + PRIMARY_KEY + " not defined.");
      validArgs = false;
    }

    // The others, i.e., attribute values:
    for ( int i = 0; i < MAX_ATTRIBUTES; i++ ) {
      String attributeName = (String) args.get(ATTRIBUTE_NAME + i);
      String value = (String) args.get(ATTRIBUTE_VALUE + i);
      if ( attributeName != null && attributeName.trim().length() > 0 ) {
        outputValues.put(attributeName, value);
      }
    }
    logReport("Attributes: " + outputValues);
    if ( outputValues.size() == 0 ){
      logError(msgs, "Argument " + ATTRIBUTE_NAME + " not defined.");
      validArgs = false;
    }
    
    if ( targetPrimaryKey.size() == 0 ) {
      logError("Primary key not defined.  ");
      validArgs = false;
    }
    if ( outputValues.size() == 0 ) {
      logError("Argument " + ATTRIBUTE_NAME + " not defined.  ");
      validArgs = false;
    }

    // All argument checks run before this point, so every missing argument is reported in one pass
    // rather than one per run.
    if ( validArgs ) {

      ArrayList fileNames = new ArrayList();
      /*
       * Is this a compressed file?  If so, then extract the contents:
       */
      if ( fileName.endsWith(".zip") ) {
        logReport("Source file is compressed - uncompressing...");
        logDebug("Source file is compressed - uncompressing...");
        // Come up with a workspace directory to uncompress the file.  This
        // will start with the filename and then add a timestamp to ensure
        // it is unique:
        index = fileName.lastIndexOf('.');
        String newName = fileName;
        if ( index > 0 ) {
          newName = fileName.substring(0, index);
        }
        String workDirectoryName = directoryName + "/" + newName + fileTimestampFormat.format(new Date());
        uncompressDirectory = emailUtil.uncompressFile(fileName, directoryName, workDirectoryName);
        if ( uncompressDirectory != null ) {
          // Find the file contained in the directory:
          File uncompressFile = new File(uncompressDirectory);
          File[] files = uncompressFile.listFiles();
          // Every extracted file is processed and must carry its own header line. Their rows are
          // appended to the single target file.
          if ( files != null && files.length > 0 ) {
          for ( int f = 0; f < files.length; f++ ){
            fileNames.add(files[f].getName());
          }
          }
          else {
            logError("Unable to find file in compressed file.");
            // On failure, fileNames stays empty, so only the header row gets written.
            uncompressDirectory = directoryName;
          }
        }
        else {
          logError("Failed to uncompress the file: " + fileName);
          uncompressDirectory = directoryName;
        }
      }
      else {
        fileNames.add(fileName);
      }


      // Prepare to write the file:
      logReport("Target directory: " + targetDirectoryName + " File: " + targetFileName + " TargetPrimaryKey: " + targetPrimaryKey);
      // A null writer means the target file could not be opened, and nothing is read.
      PrintWriter target = newOutput(targetDirectoryName, targetFileName);
      logReport("Target: " + target);
      if ( target != null ) {
        // Print the header:
        boolean notFirstColumn = false;
        // Header and targetColumns are filled from the same map iterations, so column names and
        // row values stay aligned. Primary key columns come first, then the update attributes.
        String[] targetColumns = new String[targetPrimaryKey.size() + outputValues.size()];
        logReport("Target file has " + targetColumns.length + " columns.");
        int targetColIndex = 0;
        Iterator key = targetPrimaryKey.keySet().iterator();
        while (key.hasNext()) {
          String attributeName = (String) key.next();
          logReport("Key attribute name=" + attributeName);
          if (notFirstColumn) {
            target.print(targetDelimiter);
          }
          target.print(attributeName);
          targetColumns[targetColIndex++] = attributeName;
          notFirstColumn = true;
        }
        key = outputValues.keySet().iterator();
        while (key.hasNext()) {
          String attributeName = (String) key.next();
          logReport("Update attribute name=" + attributeName);
          // Update columns always get a leading delimiter. That is only correct because validArgs
          // guarantees at least one primary key column was written before them.
          target.print(targetDelimiter + attributeName);
          targetColumns[targetColIndex++] = attributeName;
        }
        target.println();
        // Process each file
        for ( int f = 0; f < fileNames.size(); f++ ){
          fileName = (String) fileNames.get(f);
          // Prepare to read the file:
          BufferedReader br = newInput(uncompressDirectory, fileName, fileEncoding);
          if ( debugEnabled ) {
            logDebug("uncompressDirectory=" + uncompressDirectory + " fileName=" + fileName + " fileEncoding=" + fileEncoding);
          }
          if ( br != null ) {
            // Identify the columns in the header:
            String headerLine = null;
            try {
              headerLine = br.readLine();
            }
            catch ( IOException e1 ) {
              logError("Failed to read header line from " + fileName + ": " + e1.getMessage());
            }
            logReport("Header line: " + headerLine);
            String[] header = parseHeader(headerLine, sourceDelimiter);
            if ( header != null ) {
              logReport("File contains " + header.length + " columns");
              // Process each line
              try {
                // Every line after the header produces exactly one output row, including blank
                // lines. A key column absent from the header yields a null value for that row.
                while ( (line = br.readLine()) != null ) {
                  HashMap values = parseLine(line, header, sourceDelimiter);
                  logDebug("Processing line: " + line + " values: " + values);
                  // Get the primary key attributes:
                  key = targetPrimaryKey.keySet().iterator();
                  while (key.hasNext()) {
                    String attributeName = (String) key.next();
                    String value = (String) values.get(attributeName);
                    outputValues.put(attributeName, value);
                  }
                  logDebug("Values=" + outputValues);
                  // Write the output:
                  outputParsedLine(target, outputValues, targetColumns, targetDelimiter);
                }
              }
              catch ( Exception e ) {
                // An exception stops reading only the current file. Remaining files are still
                // processed, and the output is closed before null is returned.
                logError("Error when reading line from file: " + e.getMessage());
                newFileName = null;
              }
            }
            else {
              logError("Header line not found in " + fileName);
              newFileName = null;
            }
          }
          // closeInput is reached even when br is null.
          closeInput(br);
        }
        closeOutput(target);
      }
      else {
        logError("Unable to read file " + fileName);
        newFileName = null;
      }
    }
    else {
      newFileName = null;
    }
    return newFileName;
  }
}
