package com.mitevan.services.imports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.util.BaseCustomProcessFile;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Converts the import file from the source encoding to the target encoding.
 *
 */
public class EncodeFile extends BaseCustomProcessFile {
    /**
     * The argument value "comma" is accepted as an alias for ','.
     */
    public static final String COMMA = "comma";
    public static final String DELIMITER = "delimiter";
    public static final String SOURCE_ENCODING = "sourceEncoding";
    public static final String TARGET_ENCODING = "targetEncoding";

    @Override
    public String getDescription() {
        return "Converts the import file from one file encoding to another.";
    }

    @Override
    public void defineArguments() {
        addArgument(DELIMITER, "Delimiter for the file (default or comma is ',')");
        addArgument(SOURCE_ENCODING, "Source file encoding, such as UTF-8 (default), UTF-16, etc.");
        addArgument(TARGET_ENCODING, "Target file encoding, such as UTF-8 (default), UTF-16, etc.");
    }

    @Override
    public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords,
                              TreeMap primaryKey, StringBuffer msgs) {
        String newFileName = fileName;

        String originalFileName = fileName;
        String targetFileName = fileName;
        // Look for the index of the last '.' in the file
        int index = originalFileName.lastIndexOf('.');
        // The target name swaps the extension for _PP.csv: items.txt gives items_PP.csv, and
        // a.b.txt gives a.b_PP.csv. Without a dot the added .csv stays, so items gives
        // items.csv_PP.csv.
        if (index < 0) {
            originalFileName = originalFileName + ".csv";
            targetFileName = originalFileName + "_PP.csv";
        } else {
            originalFileName = originalFileName.substring(0, index) + ".csv";
            targetFileName = originalFileName.substring(0, index) + "_PP.csv";

        }

        // Make sure the e-mail utility is initialized
        EmailUtil.getInstance();

        // Describe the directory, file and arguments in the report
        logReport("Generate update file to update attribute values in items.");
        logReport("directory = " + directoryName);
        // log the file we're about to process
        logReport("file = " + fileName);
        logReport("primary key = " + primaryKey);
        logReport("arguments = " + args);

        // Declare temporary variables to support looping through the text file
        String line = null;

        String sourceEncoding = (String)args.get(SOURCE_ENCODING);
        if (sourceEncoding == null || sourceEncoding.trim().length() == 0) {
            sourceEncoding = "UTF-8";
        }

        String targetEncoding = (String)args.get(TARGET_ENCODING);
        if (targetEncoding == null || targetEncoding.trim().length() == 0) {
            targetEncoding = "UTF-8";
        }

        // The delimiter only affects header parsing. Data lines are copied unchanged.
        String delimiter = (String)args.get(DELIMITER);
        if (delimiter == null || delimiter.trim().length() == 0 || delimiter.equals(COMMA)) {
            delimiter = ",";
        }

        logReport("Source Encoding: " + sourceEncoding);
        logReport("Target Encoding: " + targetEncoding);

        String[] header = null;
        String[] sourceHeader = null;

        logReport("Target directory: " + directoryName + " File: " + targetFileName);

        // Open target file
        PrintWriter target = newOutput(directoryName, targetFileName, targetEncoding);

        // If the target cannot be opened, nothing is read and the original file name is returned.
        if (target != null) {
// get list of files (may contain multiple files)
            ArrayList fileNames = extractFiles(directoryName, fileName, msgs);

            for (int f = 0; f < fileNames.size(); f++) {
// read the first line from the file, and take info as column headers
                fileName = (String)fileNames.get(f);
                logDebug("Opening source file: " + fileName);

                BufferedReader br = newInput(null, fileName, sourceEncoding);
                if (br != null) {
                    try {
                        String headerLine = br.readLine();
// Get the column headers as a string array
                        sourceHeader = parseHeader(headerLine, delimiter);

                        // Only the first file's header line is written. Every later file's first
                        // line is read and dropped, so all files are expected to share one header.
                        if (header == null) {
                            header = parseHeader(headerLine, delimiter);
                            target.println(headerLine);
                        }

                        while ((line = br.readLine()) != null) {
                            // Re-encoding happens here: lines are decoded with the source encoding
                            // and written with the target encoding. println ends each line with
                            // the platform line separator.
                            target.println(line);
                        }
                    } catch (Exception e) {
                        // A failure in one file makes the result null, but the remaining files are
                        // still copied.
                        logError("Error when reading line from file: " + e.getMessage());
                        newFileName = null;
                    }
                } else {
                    logError("Unable to read file " + fileName);
                    newFileName = null;
                }

                closeInput(br);
            }

            closeOutput(target);
            if (newFileName != null) {
                newFileName = targetFileName;
            }
        }
// Return the re-encoded file name (the original base name with _PP.csv appended), or null on a read error
        return (newFileName);
    }

}
