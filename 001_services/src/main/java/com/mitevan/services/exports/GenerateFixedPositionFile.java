/*
 * Builds one fixed-position output file from one or more delimited export files, formatting each
 * source record through its own FixedPositionMappings. processFile collects the numbered source
 * and mapping argument pairs, loads and validates every mapping, opens each source and reads its
 * header, then merges the sources. Each line of the first source is formatted and written,
 * followed by the lines of every other source whose key column equals that line's key. The merge
 * only moves each reader forward, keeping one read-ahead line per secondary file, so every source
 * must be sorted on the key in the same order. The output is written beside the input under a
 * derived name; that name is returned, and null is returned when arguments, mappings or a primary
 * line fail.
 */
package com.mitevan.services.exports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.logging.ServicesEpxLogger;
import com.mitevan.services.logging.ServicesLogger;
import com.mitevan.services.util.BaseCustomProcessFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/*
   This module allows a fixed-position file to be generated from one or more exports.
 */
public class GenerateFixedPositionFile extends BaseCustomProcessFile {
    // argument names
    public static final String COMMA = "COMMA";
    /**
     * Argument names looked up in the args map; COMMA is not a name but the value of the delimiter
     * argument that stands for a comma.
     */
    public static final String DELIMITER = "delimiter";
    public static final String KEY_NAME = "keyName";
    public static final String MAPPING_FILE = "mappingFile";
    public static final String SOURCE_FILE = "sourceFile";
    public static final String SPACE = "[SPACE]";
    public static final String FILE_ENCODING = "fileEncoding";

    /**
     * Bounds the numbered suffixes of the source and mapping arguments to 0 through 4, so a pair
     * numbered 5 or higher is never read.
     */
    public static final int MAX_FILES = 5;

    // used to reference service properties that can be defined outside of this module
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /**
     * Read once when the class is initialised, with a default of false when the property is
     * absent.
     */
    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase(
            "true");

    /**
     * Static, so one logger is shared by every instance and handed to each FixedPositionMappings
     * that is built.
     */
    private static ServicesLogger logger = new ServicesEpxLogger();


    @Override
    public String getDescription()
    {
        // User-facing text; the mapping columns it describes are interpreted by
        // FixedPositionMappings.
        return ("Creates a fixed position file using one or more export files as a source and " +
                "one or more mapping files to define the format of the output file.  One format file is defined for each format record appearing in " +
                "the file.  If multiple files are defined, records in each file must be related by a common key and sorted on " +
                "that same key.  This allows the file processing to complete the file merge in a single pass.  The " +
                "order of the records is determined by the order the file mappings are defined.  " +
                "If there is a one-to-one mapping of the different records, then the same file can be used as the " +
                "source for each format.  The mapping files must be comma-delimited files with the following columns: " +
                "</BR> Description - user-description for field (not used in processing) " +
                "</BR> Type - datatype for field:  N - numeric with leading zeros for padding, A - alphanumeric with trailing spaces for padding. " +
                "</BR> Length - number of character columns for field " +
                "</BR> Start - starting column position with first column being 1 " +
                "</BR> End - ending column position with first column being 1 " +
                "</BR> Value - value for field or export file column reference (denoted by double-pipe characters).  " +
                "A single space can be denoted with: " + SPACE + "." +
                "</BR> Each mapping file is validated, ensuring the Start and End positions match the accumulated length of each field. " );
    }

    @Override
    public void defineArguments()
    {
        // Each argument registered here is read back by the same constant name in processFile.
        addArgument(DELIMITER, "Delimiter for source and target files (COMMA for comma which is the default).");
        addArgument(KEY_NAME, "Name of column in each source file that represents the primary key");
        addArgument(FILE_ENCODING, "Encoding for files (default=UTF-8)");

        // Registers sourceFile_0 through sourceFile_4 and mappingFile_0 through mappingFile_4,
        // matching the lookup loop in processFile.
        for (int i = 0; i < MAX_FILES; i++) {
            addArgument(SOURCE_FILE + "_" + i, "Name of source file.  If the file is not found, the file passed to this module will be used.");
            addArgument(MAPPING_FILE + "_" + i, "Name of mapping file.");
        }
    }

    @Override
    public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords,
                            TreeMap primaryKey,StringBuffer msgs)
    {
        // Derives the output name by inserting _PP before the last dot, e.g. export.csv becomes
        // export_PP.csv; with no dot, or a dot only at position 0, PP.csv is appended, so export
        // becomes exportPP.csv.
        String newFileName = fileName;
        int index = fileName.lastIndexOf('.');
        if (index > 0)
        {
            newFileName = fileName.substring(0,index) + "_PP" + fileName.substring(index);
        } else {
            newFileName = fileName + "PP" + ".csv";
        }

        String uncompressDirectory = directoryName;

        EmailUtil emailUtil = EmailUtil.getInstance();

        logReport("Generate update file to update attribute values in items.");
        logReport("directory = " + directoryName);
        logReport("file = " + fileName);
        logReport("primary key = " + primaryKey);
        logReport("arguments = " +args);

        ArrayList<BufferedReader> brs = new ArrayList<BufferedReader>();
        ArrayList<String []> headers = new ArrayList<String []>();

        FixedPositionMappings [] fixedPositionMappings = null;

        String line = null;
        boolean validArgs = true;

        // A blank value or the word COMMA in any case becomes ","; any other value is used as
        // given for both header and line parsing.
        String delimiter = (String) args.get(DELIMITER);
        if (delimiter == null || delimiter.trim().length() == 0 || delimiter.equalsIgnoreCase(COMMA))
        {
            delimiter = ",";
        }
        logReport("delimiter = " + delimiter);

        // A missing key only marks the arguments invalid, so the remaining checks still run and
        // every problem is added to msgs in one pass.
        String keyName = (String) args.get(KEY_NAME);
        if (keyName == null || keyName.trim().length() == 0)
        {
            logReport("Argument " + KEY_NAME + " not defined.");
            logError(msgs,"Argument " + KEY_NAME + " not defined.");
            validArgs = false;
        }
        logReport("Key Name = " + keyName);

        String fileEncoding = (String) args.get(FILE_ENCODING);
        if (fileEncoding == null || fileEncoding.trim().length() == 0)
        {
            fileEncoding = "UTF-8";
        }
        logReport("File Encoding = " + fileEncoding);


        // pull in values for each source and mapping files
        int numFiles = 0;
        String[] sourceFiles = new String[MAX_FILES];
        String [] mappingFiles = new String[MAX_FILES];

        // A slot counts only when both its source and mapping are non-blank, and counted slots are
        // packed to the front; if only _1 and _3 are set they become entries 0 and 1, and entry 0
        // is the primary file.
        for (int i = 0; i < MAX_FILES; i++)
        {
            String sourceFile = (String) args.get(SOURCE_FILE + "_" + i);
            String mappingFile = (String) args.get(MAPPING_FILE + "_" + i);

            if (sourceFile != null && sourceFile.trim().length() > 0 &&
                    mappingFile != null && mappingFile.trim().length() > 0)
            {
                // A source path that does not exist falls back to the input file, which lets one
                // export feed several mappings.
                File file = new File(sourceFile);
                if (!file.exists())
                {
                    logReport("Source file: " + sourceFile + " not found - using " + directoryName + "/" + fileName + " instead.");
                    sourceFile = directoryName + "/" + fileName;
                }

                file = new File(mappingFile);
                if (!file.exists())
                {
                    logReport("Mapping file: " + mappingFile + " not found.  ");
                    logError(msgs,"Mapping file: " + mappingFile + " not found.  ");
                    validArgs = false;
                }

                // A missing mapping file is still stored and counted here; validArgs being false
                // keeps it from ever being loaded.
                sourceFiles[numFiles] = sourceFile;
                mappingFiles[numFiles] = mappingFile;
                numFiles++;
            }
        }

        // Reached when no slot had both values set, including when every argument is absent.
        if (numFiles == 0)
        {
            logReport("At least one Source and Mapping file must be defined.");
            logError(msgs,"At least one Source and Mapping file must be defined.");
            validArgs = false;
        }

        // Starts as the argument check and turns false on any later failure; it also serves as the
        // condition of the merge loop.
        boolean processFile = validArgs;

        if (validArgs)
        {
            fixedPositionMappings = new FixedPositionMappings[numFiles];
            // The loop does not stop at the first invalid mapping, so every mapping is loaded
            // before processing is refused.
            for (int i = 0; i < numFiles; i++)
            {
                fixedPositionMappings[i] = new FixedPositionMappings(mappingFiles[i],logger);

                if (!fixedPositionMappings[i].isValid())
                {
                    processFile = false;
                }
            }
        }



        if (processFile) {
            PrintWriter output = newOutput(directoryName, newFileName);
            // One flag per source; a flag set true stops further reads from that reader.
            boolean [] eof = new boolean [numFiles]; // holds eof indication for each file
            if (output != null) {

                String [] [] sourceHeader = new String [numFiles][];
                for (int i = 0; i < numFiles; i++) {
                    // A null directory is passed, so the stored path is used as given, whether
                    // from the argument or from the input-file fallback.
                    BufferedReader br = newInput(null, sourceFiles[i], fileEncoding);
                    if (br != null) {
                        brs.add(br);
                        String header = null;
                        try {
                            header = br.readLine();
                        } catch (IOException e) {
                            logReport("Failed to read header for file " + sourceFiles[i] + ": " + e.getMessage());
                            e.printStackTrace();
                            processFile = false;
                        }
                        // A blank or missing header yields an empty column list, so every line of
                        // that file is parsed against no columns.
                        if (header != null && header.trim().length() > 0) {
                            headers.add(parseHeader(header, delimiter));
                        } else {
                            logReport("Missing header for file " + sourceFiles[i]);
                            headers.add(new String[0]);
                        }
                        eof[i] = false;
                    } else {
                        logReport("Failed to open " + sourceFiles[i]);
                        processFile = false;
                    }
                }
            } else {
                logError(msgs,"Failed to open " + newFileName);
                processFile = false;
            }


            if (processFile) {
                // values and oldKey hold the last parsed line and key of each file across passes
                // of the merge loop; for a secondary file this is a one-line read-ahead kept until
                // the primary reaches its key.
                HashMap[] values = new HashMap[numFiles];
                String[] oldKey = new String[numFiles];
                String currentKey = "";

                // basic procedure here is to fetch line from primary file then loop on all
                // non-primary files picking up lines until the record no longer matches.
                while (processFile) {
                    // Within one pass the primary is handled first and the secondaries follow in
                    // slot order, so the records for one key appear in the order the mappings were
                    // defined.
                    for (int i = 0; i < numFiles && processFile; i++) {
                        if (i == 0) {
                            // this is the primary file so get a line from it
                            try {
                                // A null read at end of the primary file ends the whole merge;
                                // secondary lines still unread at that point are never written.
                                line = brs.get(i).readLine();
                            } catch (IOException e) {
                                logReport("Failed to read primary file: " + e.getMessage());
                                logError(msgs,"Failed to read primary file: " + e.getMessage());
                                e.printStackTrace();
                                processFile = false;
                                newFileName = null;
                                line = null;
                            }
                            if (line != null) {
                                values[i] = parseLine(line, headers.get(i), delimiter);
                                // A line without the key column gets the empty key, which matches
                                // any secondary line whose key is also missing.
                                currentKey = (String) values[i].get(keyName);
                                if (currentKey == null) {
                                    logReport("Key " + keyName + " not defined in line: " + line);
                                    currentKey = "";
                                }
                                StringBuffer errors = new StringBuffer();
                                // A primary line that cannot be formatted aborts the whole run and
                                // makes the method return null.
                                String formattedLine = fixedPositionMappings[i].generateLine(values[i],errors);
                                if (formattedLine != null) {
                                    output.println(formattedLine);
                                } else {
                                    logReport("Failed to format primary line=" + line + " values=" + values[i] );
                                    logError(msgs,"Failed to format primary line=" + line + ": " + errors);
                                    processFile = false;
                                    newFileName = null;
                                }
                            } else {
                                processFile = false;
                            }
                        } else {
                            // process any redundant file lines - reprocess against primary file
                            if (oldKey[i] != null && oldKey[i].equals(currentKey)) {
                                // The held read-ahead line now matches the new primary key, so it
                                // is written before any further reads; e.g. with secondary keys A
                                // then B, B was held while the primary was at A and is written
                                // here when the primary reaches B.
                                StringBuffer errors = new StringBuffer();
                                String formattedLine = fixedPositionMappings[i].generateLine(values[i], errors);
                                if (formattedLine != null) {
                                    output.println(formattedLine);
                                } else {
                                    // Unlike a primary failure, a secondary format failure is only
                                    // logged and processing carries on.
                                    logReport("Failed to format file: " + sourceFiles[i] + " line=" + line + ": " + errors);
                                }
                            }

                            // this loops on taking a line from the file until the file no longer
                            // has any lines that match - which also causes processing in the outer
                            // loop to continue.  This assumes the files are correctly sorted into
                            // the same order.  A line held for a future primary line is kept.
                            boolean getSecondaryLines = oldKey[i] == null || oldKey[i].compareTo(currentKey) <= 0;
                            // Reads go on while the held key is not ahead of the primary key;
                            // String.compareTo orders keys character by character, so "10" sorts
                            // before "9" and the files must be sorted the same way.
                            while (getSecondaryLines && !eof[i]) {
                                try {
                                    line = brs.get(i).readLine();
                                } catch (IOException e) {
                                    logReport("Failed to read line from " + sourceFiles[i] + ": " + e.getMessage());
                                    e.printStackTrace();
                                    line = null;
                                }
                                if (line != null) {
                                    values[i] = parseLine(line, headers.get(i), delimiter);
                                    // The new key replaces the held one, which is what the next
                                    // pass compares against.
                                    oldKey[i] = (String) values[i].get(keyName);
                                    if (oldKey[i] == null) {
                                        logReport("Key: " + keyName + " not set in file.");
                                        oldKey[i] = "";
                                    }
                                    logDebug("File: " + i + " oldKey=" + oldKey[i] + " currentKey=" + currentKey);

                                    // process this record if it matches the key
                                    if (oldKey[i] != null && oldKey[i].equals(currentKey)) {
                                        StringBuffer errors = new StringBuffer();
                                        // Every secondary line with the matching key is written,
                                        // so one primary line can be followed by several records
                                        // from the same file.
                                        String formattedLine = fixedPositionMappings[i].generateLine(values[i], errors);
                                        if (formattedLine != null) {
                                            output.println(formattedLine);
                                        } else {
                                            logReport("Failed to format line: " + line + " with vaules=" + values[i]);
                                            // Stops reading this file for the current primary key;
                                            // the line that failed stays held in values and
                                            // oldKey.
                                            getSecondaryLines = false;
                                        }
                                    } else {
                                        // check to see if this secondary record or primary file is behind
                                        if (oldKey[i].compareTo(currentKey) > 0) {
                                            // A key ahead of the primary means the primary has not
                                            // reached it yet, so the line is kept for a later
                                            // pass.
                                            logDebug("Secondary record is for future primary file line.");
                                            // secondary file is further ahead so hold on to this line and
                                            // exit the loop so processing continues on to the next
                                            // line in the primary file.  Note that if there are no
                                            // secondary files this logic never gets exercised.
                                            getSecondaryLines = false;
                                        } else {
                                            // A key behind the primary cannot match any later
                                            // primary line, because both files are sorted, so the
                                            // line is dropped and reading continues.
                                            logDebug("Secondary record is behind primary so primary did not exit.");
                                            logReport("File " + sourceFiles[i] + " has key: " + oldKey[i] + " not defined in primary file.");
                                        }
                                    }
                                } else {
                                    logReport("Reached the end of file " + sourceFiles[i]);
                                    // The last parsed line and key stay held, so a later primary
                                    // line with that same key writes it again.
                                    eof[i]=true;
                                }
                            }
                        }
                    }
                }

                // Only reached once the primary file is exhausted or a read or format failure has
                // stopped the loop.
                closeOutput(output);
                for (int i = 0; i < numFiles; i++)
                {
                    closeInput(brs.get(i));
                }
            }
        } else {
            // Invalid arguments or mappings: no output is opened and the caller gets null.
            newFileName = null;
        }

        // Returns the bare output file name, without the directory, or null.
        return(newFileName);
    }
}
