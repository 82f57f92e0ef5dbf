/*
 * Copies files from a source directory into a target directory, selecting them with the numbered
 * pattern arguments filePattern1, filePattern2 and so on, read in order until the first missing or
 * blank one. A value containing an asterisk is expanded against the source directory listing
 * through WildCardFilter, and any other value is a single file name that is copied only if it
 * exists. Each copy goes through EpimUtils.copyFile, and counts and name lists of copied and
 * failed files are kept. Progress goes to updateImportStatus during the loop and once at the end,
 * and the totals decide whether processFile returns the incoming file name or null.
 */
package com.mitevan.services.imports;

import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimUtils;
import com.mitevan.services.util.WildCardFilter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Custom preprocessing file implementation. It is used to move files from source directory to target directory based
 * on the file patterns
 * <p>
 * Parameters that need to be passed to the service:
 * <ul>
 * <li>sourceDirectory</li>
 * <li>targetDirectory</li>
 * <li>transferMode</li>
 * <li>filePattern*</li>
 * </ul>
 */
@SuppressWarnings("rawtypes")
public class TransferFiles extends BaseCustomProcessFile {
    private static final String SOURCE_DIRECTORY = "sourceDirectory";
    private static final String TARGET_DIRECTORY = "targetDirectory";
    private static final String TRANSFER_MODE = "transferMode";
    private static final String FILEPATTERN = "filePattern";
    /**
     * Number of pattern arguments declared in defineArguments and quoted in the description; the
     * loop in processFile is not bounded by it and stops at the first missing key instead.
     */
    private static final int MAX_FILEPATTERNS = 20;
    /**
     * These two values appear only in the logged Result line; the caller sees the outcome through
     * the returned file name.
     */
    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_FAILURE = "FAILURE";

    @Override
    public String getDescription() {
        return "This class will move all files from source to target directory passed to the pre-processing module that "
                + "match the specified file patterns (allow up to " + MAX_FILEPATTERNS + " to be specified as separate"
                + "arguments for the module) using the asterisk (*) as the wildcard indicator.";
    }

    @Override
    public void defineArguments() {
        addArgument(SOURCE_DIRECTORY, "Copy files from directory");
        addArgument(TARGET_DIRECTORY, "Move files to directory");
        // processFile compares this value with "any" and "all" using case-sensitive equals, so
        // "All" or "ANY" match neither branch.
        addArgument(TRANSFER_MODE, "all-all files need to be moved for success; any- at least one file need to be moved "
                + "for success");
        // Keys are numbered from 1, e.g. filePattern1 to filePattern20, which is why processFile
        // looks up FILEPATTERN + (numFiles + 1).
        for (int i = 0; i < MAX_FILEPATTERNS; i++) {
            addArgument(FILEPATTERN + (i + 1), "(" + (i + 1) + ") file to be moved.");
        }
    }

    /**
     * Copies the files matching the configured patterns from the source directory to the target directory.
     * 
     * @param directoryName the full path of the directory the file should be in
     * @param fileName the name of the file to be processed
     * @param args arguments specified in the interface config file
     * @param inactiveRecords a map of records that are to be deleted (key is the primary key)
     * @param primaryKey a TreeMap of primary key fields, before the column index is looked up
     * @param msgs buffer collecting error messages
     * @return the fileName to be used, or null if the transfer failed
     */
    @Override
    public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords,
            TreeMap primaryKey, StringBuffer msgs) {

        String sourceDirectory = (String) args.get(SOURCE_DIRECTORY);
        String targetDirectory = (String) args.get(TARGET_DIRECTORY);
        String transferMode = (String) args.get(TRANSFER_MODE);
        logReport("Transfer Files.");
        logReport(SOURCE_DIRECTORY + "= " + sourceDirectory);
        logReport(TARGET_DIRECTORY + "= " + targetDirectory);
        logReport(TRANSFER_MODE + "= " + transferMode);
        // All three checks run before any return so that msgs collects every missing argument at
        // once; if any is missing, nothing is copied and null is returned.
        boolean validArgs = true;
        if (sourceDirectory == null || sourceDirectory.trim().length() == 0) {
            logError(msgs, "Argument " + SOURCE_DIRECTORY + " not defined.");
            validArgs = false;
        }
        if (targetDirectory == null || targetDirectory.trim().length() == 0) {
            logError(msgs, "Argument " + TARGET_DIRECTORY + " not defined.");
            validArgs = false;
        }
        if (transferMode == null || transferMode.trim().length() == 0) {
            logError(msgs, "Argument " + TRANSFER_MODE + " not defined.");
            validArgs = false;
        }

        if (validArgs) {
            File importDirectory = new File(sourceDirectory);
            int totalFilesToCopy = 0;
            int numCopiedFiles = 0;
            int numNotCopiedFiles = 0;
            String result = STATUS_SUCCESS;
            List<String> totalFiles = new ArrayList<>();
            List<String> copiedFiles = new ArrayList<>();
            List<String> notCopiedFiles = new ArrayList<>();
            int numFiles = 0;
            boolean getFiles = true;
            ArrayList fileNames = new ArrayList();
            // Holds the time of the last progress update rather than a duration; it is reset after
            // each update.
            long elapsed = System.currentTimeMillis();
            // A gap ends the scan: if filePattern2 is blank, filePattern3 and later are never
            // read.
            while (getFiles) {
                String file_Name = (String) args.get(FILEPATTERN + (numFiles + 1));
                logReport("file_Name[" + (numFiles + 1) + "]=" + file_Name);
                if (file_Name != null && file_Name.trim().length() > 0) {
                    // Any asterisk makes the value a wildcard pattern; values without one are
                    // literal file names.
                    if (file_Name.indexOf('*') >= 0) {
                        String[] file_Names = importDirectory.list(new WildCardFilter(file_Name));
                        // list() returns null when the source directory cannot be read
                        if (file_Names == null) {
                            file_Names = new String[0];
                        }
                        // A pattern with no matches adds zero and does not fail on its own; only
                        // the combined total is judged after the loop.
                        totalFilesToCopy += file_Names.length;
                        if (file_Names.length > 0) {
                            for (int j = 0; j < file_Names.length; j++) {
                                totalFiles.add(file_Names[j]);
                                // Paths are built by plain string concatenation, so both directory
                                // arguments need a trailing separator, e.g. "/in/" plus "a.csv".
                                if (EpimUtils.copyFile(sourceDirectory + file_Names[j],
                                        targetDirectory + file_Names[j], false)) {
                                    numCopiedFiles++;
                                    copiedFiles.add(file_Names[j]);
                                } else {
                                    numNotCopiedFiles++;
                                    notCopiedFiles.add(file_Names[j]);
                                }
                            }
                        }
                    } else {
                        Path path = Paths.get(sourceDirectory + file_Name);
                        // A literal name that does not exist is skipped and not counted in
                        // totalFilesToCopy, so it never counts as a failed copy.
                        if (Files.exists(path)) {
                            totalFilesToCopy++;
                            totalFiles.add(file_Name);
                            if (EpimUtils.copyFile(sourceDirectory + file_Name, targetDirectory + file_Name, false)) {
                                numCopiedFiles++;
                                copiedFiles.add(file_Name);
                            } else {
                                numNotCopiedFiles++;
                                notCopiedFiles.add(file_Name);
                            }
                        }
                    }
                    fileNames.add(file_Name);
                    numFiles++;
                    // The time is checked only after a whole pattern finishes, so one large
                    // pattern can run well past 15 seconds without an update; the first field
                    // reads copied/total, e.g. "3/5".
                    if (System.currentTimeMillis() - elapsed > 15000) {
                        updateImportStatus(numCopiedFiles + "/" + totalFilesToCopy, null, "" + numCopiedFiles, null,
                                "" + numNotCopiedFiles, null, null);
                        elapsed = System.currentTimeMillis();
                    }
                } else {
                    getFiles = false;
                }
            }
            // The first matching branch wins. With 5 files found and 3 copied, mode "all" fails
            // and nulls fileName while "any" succeeds; with 0 copied it fails in any mode, and
            // with 0 found it fails before copies are checked.
            if (totalFilesToCopy == 0) {
                logError(msgs, "There are no files found");
                result = STATUS_FAILURE;
                // Clearing fileName is what makes the final return null, which the caller treats
                // as a failed transfer.
                fileName = null;
            } else if (numCopiedFiles == 0) {
                logError(msgs, "No files are successfully moved");
                result = STATUS_FAILURE;
                fileName = null;
            } else if (numCopiedFiles == totalFilesToCopy) {
                result = "SUCCESS";
            } else if (transferMode.equals("any")) {
                result = "SUCCESS";
            } else if (transferMode.equals("all")) {
                logError(msgs, "transferMode=All, Some files are successfully moved while others are not");
                result = STATUS_FAILURE;
                fileName = null;
            }
            logReport("Total Files To Copy= " + totalFilesToCopy);
            logReport("Copied Files= " + numCopiedFiles);
            logReport("Not Copied Files= " + numNotCopiedFiles);
            logReport("Result= " + result);
            logReport("List of total files:");
            for (String s : totalFiles) {
                logReport(s);
            }
            logReport("List of copied files:");
            for (String s : copiedFiles) {
                logReport(s);
            }
            logReport("List of not copied files:");
            for (String s : notCopiedFiles) {
                logReport(s);
            }
            // Sent whenever the arguments were valid, including failed runs, so the last status
            // always holds the final counts.
            updateImportStatus(numCopiedFiles + "/" + totalFilesToCopy, null,
                    "" + numCopiedFiles, null, "" + numNotCopiedFiles,
                    null, null);
        }
        // Invalid arguments give null; otherwise the incoming fileName is returned unless one of
        // the failure branches cleared it.
        return validArgs ? fileName : null;
    }

}
