/*
 * Builds an import file that sets fixed attribute values on every record of an export file, and
 * copies each record's DAM asset from the DAM root to the portal DAM root. processFile reads and
 * checks the arguments, then writes a header of primary key columns followed by attribute columns.
 * For each file that extractFiles returns, and each data line in it, processFile writes one output
 * row and then copies the Original asset and its variant image. The outputValues map is shared by
 * all rows. Its attribute entries keep their configured constants, while its primary key entries
 * are overwritten on each line.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * This class copies all of the DAM Assets for the selected items in a specified file to the Internal PIM DAM
 * and produces an import file to update the designated attributes of those items.
 * <p>
 * The arguments for this process are:<br>
 * delimiter - the delimiter used for parsing the export file;<br>
 * fileName - the name of the target file;<br>
 * fileEncoding - the encoding of the export file;<br>
 * variant - the name of the DAM variant copied along with the original;<br>
 * primaryKey1 .. primaryKey5 - the primary key attributes of the target repository; and<br>
 * attribute1 .. attribute5 - the attributes to be updated, in the format attributeName=value.<br>
 *
 */
public class MoveDamAssetsAndUpdateAttributesForItemsInFile  extends BaseCustomProcessFile {
    public static final String DELIMITER = "delimiter";        // delimiter for export file
    public static final String REPOSITORY_NAME = "repositoryName";    // name of repository for target item
    /**
     * Used as a prefix. defineArguments registers primaryKey1 to primaryKey5, and processFile
     * treats any argument whose name starts with this text as a primary key.
     */
    public static final String PRIMARY_KEY = "primaryKey";
    /**
     * Prefix for attribute1 to attribute5. processFile treats any argument whose name starts with
     * it as an attributeName=value pair.
     */
    public static final String ATTRIBUTE = "attribute";
    public static final String FILE_NAME = "fileName";
    public static final String FILE_ENCODING = "fileEncoding";
    public static final String VARIANT = "variant";
    /**
     * Upper bound for both numbered argument loops in defineArguments, giving five primary key and
     * five attribute arguments.
     */
    public static final int MAX_ATTRIBUTES = 5;
    
    /**
     * Read once when the class loads and shared by all instances.
     */
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    
    /**
     * If the key is not configured, the root becomes the relative path "unknown". File paths built
     * from it then resolve against the process working directory.
     */
    protected static final String damRoot = servicesProperties.getConfig("DAMRoot", "unknown");
    protected static final String portalDamRoot = servicesProperties.getConfig("portal.DAMRoot", "unknown");
    
    /**
     * Returns a description of this process and its use.  The description cannot use any HTML tags.
     *
     * @return Description of process.
     */
    @Override
    public String getDescription() {
        return " Moves the DAM assets to the Internal PIM and produces an import file to update the designated attributes to the specified values for each record in the file." +
        "  The export file must include the FilePath attribute which is removed from the final file after processing.";
    }

    /**
     * Defines the acceptable arguments for this process.
     */
    @Override
    public void defineArguments() {
        addArgument(DELIMITER, "Delimiter for export file (default is ',')");
        addArgument(FILE_NAME, "Name of target file (without FilePath column).");
        addArgument(FILE_ENCODING, "Encoding for file such as: UTF-8, UTF-16 (default), etc.");
        addArgument(VARIANT, "Name of variant to be copied along with the original (default is Thumbnail).");
       // With i running from 0 to 4, this registers names primaryKey1 through primaryKey5. The
       // attribute loop below does the same for attribute1 through attribute5.
       for (int i = 0; i < MAX_ATTRIBUTES; i++) {
            addArgument(PRIMARY_KEY + (i + 1), "Primary key attribute (" +(i + 1) + ") for target repository.");
       }
       for (int i = 0; i < MAX_ATTRIBUTES; i++) {
            addArgument(ATTRIBUTE + (i + 1), "Attribute (" +(i + 1) + ") to be updated in each record.  The value must be in the format:  <attributeName>=<value> for target repository.");
       }
     }

    /**
     * This is the method that is called to transform the data in the file.
     *
     * @param directoryName      The name of the directory in which the file resides.
     * @param fileName           The name of the file to be processed.
     * @param arguments          The arguments specified for this process when it was configured for this feed.
     * @param offlineRecords     The offline records for the corresponding file.
     * @param primaryKeyNames    The primary key attribute names.
     * @param messages           Any messages generated as a result of this event.  The messages will be sent to an administrator or user who owns the feed.
     * @return  The new file name if the processing is successful.   A null value is returned if the processing failed.
     */
    @Override
    public String processFile(String directoryName, String fileName, HashMap arguments, HashMap offlineRecords, TreeMap primaryKeyNames, StringBuffer messages) {
        // Returned unchanged on success, so downstream steps keep the incoming name. Each failure
        // path sets it to null.
        String newFileName = fileName;
        String originalFileName = fileName;
        int index = originalFileName.lastIndexOf('.');
        if (index < 0)
            originalFileName = originalFileName + ".csv";
        else
            originalFileName = originalFileName.substring(0, index) + ".csv";
        String uncompressDirectory = directoryName;
        EmailUtil emailUtil = EmailUtil.getInstance();
        
        logReport("Generate update file to update attribute values in items and copy asset files.");
        logReport("directory = " + directoryName);
        logReport("file = " + fileName);
        logReport("primary key = " + primaryKeyNames);
        logReport("arguments = " + arguments);
        
        String line = null;
        
        // A missing delimiter argument falls back to a comma. An empty string is kept as given.
        String delimiter = (String)arguments.get(DELIMITER);
        if (delimiter == null)
            delimiter = ",";
        
        logReport("delimiter = " + delimiter);
        
        // Only a blank value is rejected below. A null fileName passes validation and is handed to
        // newOutput as is.
        String targetFileName = (String)arguments.get(FILE_NAME);
 
        // Defaults to UTF-16, unlike the CSV-to-XLSX process, which defaults to UTF-8.
        String fileEncoding = (String)arguments.get(FILE_ENCODING);
        if (fileEncoding == null)
            fileEncoding = "UTF-16";

        // Column name to value for each output row. It starts with the configured attribute
        // constants, and each data line adds or overwrites its primary key entries.
        HashMap outputValues = new HashMap();
        // Only the keys are used, as the set of primary key column names. HashMap iteration order
        // decides their order in the output.
        HashMap targetPrimaryKey = new HashMap();
        
        // retrieve primary keys and attributes to be set
        Iterator arg = arguments.keySet().iterator();
        String argument = null;
        String value = null;
        String[] keyValue = null;
        
        // Example: primaryKey1=SKU adds the key "SKU", and attribute1=Status=Active maps Status to
        // Active.
        while (arg.hasNext()) {
            argument = (String)arg.next();
            value = (String)arguments.get(argument);
            
            // A null argument value is treated as empty. A primaryKey argument with no value
            // therefore adds "" as a key name.
            if (value == null)
                value = "";
            
            if (argument.startsWith(PRIMARY_KEY)) {
                targetPrimaryKey.put(value, null);
            } else if (argument.startsWith(ATTRIBUTE)) {
                // "Status=Active" splits into two parts and is accepted. "Status=" yields one
                // part, because split drops trailing empty strings. "a=b=c" yields three parts.
                // Both of those are rejected.
                keyValue = value.split("\\=");
                
                if (keyValue == null || keyValue.length != 2) {
                    // A bad pair is only logged. Validation fails only when no pair at all was
                    // accepted.
                    logError("Argument: " + argument + " does not have <attributeName>=<value> for value.  ");            
                } else
                    outputValues.put(keyValue[0], keyValue[1]);
            }
        }
        
        logReport("Target Primary Key: " + targetPrimaryKey);
                
        String variant =  (String)arguments.get(VARIANT);
        
        // A blank or missing variant falls back to Thumbnail. The variant is used as a folder name
        // under both DAM roots.
        if (variant == null || variant.trim().length() == 0)
            variant = "Thumbnail";
        
        boolean validArgs = true;
        
        // Processing needs at least one primary key, which also ensures the header's first column
        // is a key.
        if (targetPrimaryKey.size() == 0) {
            logError("Primary key not defined.  ");
            validArgs = false;
        }
        
        if (outputValues.size() == 0) {
            logError("Argument attribute not defined.  ");
            validArgs = false;
        }
        
        // A blank name is rejected, but a null name is not checked here.
        if (targetFileName != null && targetFileName.trim().length() == 0) {
            logError("Argument fileName not defined.  ");
            validArgs = false;
        }
        
        if (validArgs) {
            // copy files to a working (extract) directory
            ArrayList fileNames = extractFiles(directoryName, fileName, messages);
            
            logReport("Target directory: " + directoryName + " File: " + targetFileName);
            
            PrintWriter target = newOutput(directoryName, targetFileName);
            
            if (target != null) {
                boolean notFirstColumn = false;
                
                // Records the column order, primary keys first and then attributes.
                // outputParsedLine uses it so each row lines up with the header written here.
                String[] targetColumns = new String[targetPrimaryKey.size() + outputValues.size()];
                int targetColIndex = 0;
                String assetFileName = null;
                String assetFilePath = null;
                String originalFileSource = null;
                String originalFileTarget = null;
                String thumbnailFileSource = null;
                String thumbnailFileTarget = null;
                String thumbnailFileSourceTmp = null;
                String thumbnailFileTargetTmp = null;
                
                // write header line for target file
                arg = targetPrimaryKey.keySet().iterator();
                
                while (arg.hasNext()) {
                    argument = (String)arg.next();
                    
                    // Only primary key columns need this flag. Attribute columns always follow at
                    // least one key, so they always print a leading delimiter.
                    if (notFirstColumn) {
                        target.print(delimiter);
                    }

                    target.print(argument);
                    targetColumns[targetColIndex++] = argument;
                    notFirstColumn = true;
                }
                
                arg = outputValues.keySet().iterator();
                
                while (arg.hasNext()) {
                    argument = (String)arg.next();
                    
                    target.print(delimiter + argument);
                    targetColumns[targetColIndex++] = argument;                                
                }
                
                target.println();
                
                // The fileName parameter is reused for each extracted file from here on, so later
                // log messages name the extracted file.
                for (int f = 0; f < fileNames.size(); f++) {
                    fileName = (String)fileNames.get(f);
                    logDebug("Opening source file: " + fileName);
                    
                    // The directory is passed as null, so each entry in fileNames is used as
                    // given.
                    BufferedReader br = newInput(null, fileName, fileEncoding);
                    
                    if (br != null) {
                        String headerLine = null;
                        
                        try {
                            headerLine = br.readLine();
                        } catch (java.io.IOException e) {
                            logError("Failed to read header line from " + fileName + ": " + e.getMessage());
                        }
                        
                        logReport("Header line: " + headerLine);
                        
                        String[] header = parseHeader(headerLine, delimiter);
                        
                        if (header != null) {
                            logReport("File contains " + header.length + " columns");
                            HashMap values = null;
                            
                            try {
                                // Each line is split into a column-to-value map by parseLine,
                                // using the header's column names.
                                while ((line = br.readLine()) != null) {
                                    values = parseLine(line, header, delimiter);
                                    
                                    // add primary key values for this line
                                    arg = targetPrimaryKey.keySet().iterator();
                                    
                                    // Copies this line's primary key values into the shared map. A
                                    // key column missing from the file gives null. A key that
                                    // shares a name with an attribute overwrites that attribute's
                                    // constant.
                                    while (arg.hasNext()) {
                                        argument = (String)arg.next();
                                        value = (String)values.get(argument);
                                        
                                        outputValues.put(argument, value);
                                    }
                                    
                                    // The row is written before any asset copy, so it appears in
                                    // the output even if the copy is skipped or fails.
                                    outputParsedLine(target, outputValues, targetColumns, delimiter);
                                                           
                                    // retrieve FileName and FilePath values
                                    assetFileName = (String)values.get("FileName");
                                    
                                    if (assetFileName == null)
                                        assetFileName = "";
                                    
                                    assetFilePath = (String)values.get("FilePath");
                                    
                                    // Assets are copied only when FilePath is non-blank. FilePath
                                    // locates the source under the DAM root, and FileName names
                                    // the target under the portal root.
                                    if (assetFilePath != null && assetFilePath.trim().length() > 0) {
                                        // copy file from the DAM root to the portal DAM root
                                        originalFileSource = damRoot + "/" + "Original" + "/" + assetFilePath;
                                        originalFileTarget = portalDamRoot + "/" + "Original" + "/" + assetFileName;

                                        // The variant image is always a .jpg. Text after the last
                                        // dot is replaced, and ".jpg" is appended when there is no
                                        // dot.
                                        thumbnailFileSourceTmp = assetFilePath + ".jpg";
                                        index = assetFilePath.lastIndexOf(".");
                                        
                                        if (index >= 0)
                                            thumbnailFileSourceTmp = assetFilePath.substring(0,  index) + ".jpg";
                                        
                                        thumbnailFileSource = damRoot + "/" + variant + "/" + thumbnailFileSourceTmp;

                                        thumbnailFileTargetTmp = assetFileName + ".jpg";
                                        index = assetFileName.lastIndexOf(".");
                                        
                                        if (index >= 0)
                                            thumbnailFileTargetTmp = assetFileName.substring(0,  index) + ".jpg";
                                        
                                        thumbnailFileTarget = portalDamRoot + "/" + variant + "/" + thumbnailFileTargetTmp;
                                        
                                        // All four paths must resolve inside their own root
                                        // folder. For example, a FilePath such as ../x escapes
                                        // /dam/Original, so no asset for that row is copied.
                                        if (!isInsideFolder(damRoot + "/" + "Original", originalFileSource)
                                                || !isInsideFolder(portalDamRoot + "/" + "Original", originalFileTarget)
                                                || !isInsideFolder(damRoot + "/" + variant, thumbnailFileSource)
                                                || !isInsideFolder(portalDamRoot + "/" + variant, thumbnailFileTarget)) {
                                            logReport("\t\tFilePath " + assetFilePath + " or FileName " + assetFileName + " resolves outside the DAM folders; asset not copied.");
                                        } else {
                                            logReport("\tCopying asset: " + originalFileSource + " to: " + originalFileTarget);
                                            
                                            // A failed copy is only reported. It does not change
                                            // the returned file name.
                                            if (!emailUtil.copyFile(originalFileSource, originalFileTarget, false)) {
                                                logReport("\t\tFailed to copy the Original DAM Asset from " + originalFileSource + " to " + originalFileTarget);
                                            }
                                            
                                            // check to see if thumbnail exists
                                            File thumbnailFile = new File(thumbnailFileSource);
                                            
                                            // The variant is copied only when its source file
                                            // exists. A missing variant is skipped without a
                                            // message.
                                            if (thumbnailFile.exists()) {
                                                logReport("\tCopying asset variant: " + thumbnailFileSource + " to: " + thumbnailFileTarget);
                                                
                                                if (!emailUtil.copyFile(thumbnailFileSource, thumbnailFileTarget, false)) {
                                                    logReport("\t\tFailed to copy the " + variant + " DAM Asset from " + thumbnailFileSource + " to " + thumbnailFileTarget);
                                                }
                                            }
                                        }
                                    } else {
                                        logReport("FilePath not defined for FileName " + assetFileName);
                                    }
                                }
                            } catch (Exception e) {
                                logError("Error when reading line from file: " + e.getMessage());
                                newFileName = null;
                            }
                        } else {
                            // The run fails, but the loop continues with the next extracted file.
                            logError("Header line not found in " + fileName);
                            newFileName = null;
                        }
                    } else {
                        // An unreadable source file is reported, but the run is not marked as
                        // failed.
                        logReport("Unable to read export file.");
                    }
                    
                    // Called for every entry, including when the reader is null.
                    closeInput(br);
                }
                
                // Closed only after all extracted files have been written into the single output.
                closeOutput(target);
            } else {
                // Reached when newOutput returns null. No source file is read, and the result is
                // null.
                logError("Unable to read file " + fileName);
                newFileName = null;
            }
        } else {
            newFileName = null;
        }
        
        return(newFileName);
    }

    /**
     * Resolves both paths canonically, which removes "." and ".." segments and follows symbolic
     * links, then compares by prefix. The separator is appended so that /dam/Original2/x is not
     * accepted under /dam/Original. A path equal to the folder itself returns false, and any
     * IOException also returns false.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
