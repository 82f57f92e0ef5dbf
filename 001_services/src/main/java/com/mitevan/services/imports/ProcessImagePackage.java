/*
 * Preprocesses one uploaded file before import: it checks that the file is readable and that its
 * extension is on a configured allow-list. A CSV name is returned unchanged for downstream import,
 * a zip is extracted and each allowed image entry is moved into the image directory, and any other
 * allowed file is moved there as a single image. processFile picks the path, processUnZipped walks
 * the extracted entries through validateImageType and processImage, and processImage guards and
 * performs each move. The five counters plus jobStatus and importErrors are instance state shared
 * by all three methods and reported through updateImportStatus.
 */
package com.mitevan.services.imports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.BaseCustomProcessFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.TreeMap;

public class ProcessImagePackage extends BaseCustomProcessFile {
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /**
     * Read once when the class loads; only the value "true", in any letter case, turns on the
     * logDebug calls guarded throughout.
     */
    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
    /**
     * The counters are never reset here, so they add up over calls on the same instance.
     * processImage and processUnZipped only add to them, while processFile assigns
     * recordsProcessed = 1 on its invalid-type and single-image paths.
     */
    private int recordsProcessed = 0;
    private int recordsUpdated = 0;
    private int recordsCreated = 0;
    private int recordsDeleted = 0;
    private int recordsWithErrors = 0;
    /**
     * Both are passed to every updateImportStatus call. importErrors stays null unless an invalid
     * type or an empty zip sets it.
     */
    private String jobStatus = null;
    private String importErrors = null;
    /**
     * Keys that defineArguments registers and processFile looks up in args; all three must be
     * present, because toString is called directly on each lookup result.
     */
    private static final String VALID_UPLOAD_FILE_TYPES = "validUploadFileTypes";
    private static final String VALID_IMAGE_FILE_TYPES = "validImageFileTypes";
    private static final String IMAGE_DIRECTORY_NAME = "imageDirectoryName";


    public String getDescription() {
        return "Processes a single file or a zip file containing one or more image files.  If the submitted file has " +
                "the csv extension, it is passed on for import processing by ePIM.  If the submitted file has the zip " +
                "extension, the contents of the zip file are processed.  Any valid image files are copied to the " +
                "designated image directory.  If the submitted file is a valid image file, it is copied to the designated image directory.";
    }

    public void defineArguments() {
        addArgument(VALID_UPLOAD_FILE_TYPES, "Pipe-delimited list of filename extensions for valid import files (e.g., .csv|.zip).");
        addArgument(VALID_IMAGE_FILE_TYPES, "Pipe-delimited list of filename extensions for valid image files (e.g., .jpg|.gif|.tif)");
        addArgument(IMAGE_DIRECTORY_NAME, "Fully-qualified path for the target image directory.");
    }

    /**
     * Returns null when the upload or the extracted directory cannot be read, and fileName on
     * every other path, including a rejected type. The zip and image paths report their own
     * status; the CSV path reports none.
     */
    public String processFile(String directoryName, String fileName, HashMap args, HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) {

        EmailUtil emailUtil = EmailUtil.getInstance();
        boolean validFileType = false;
        String returnFileName = fileName;

        // Pipes become commas before splitting, so either separator works. For example,
        // ".csv|.zip" becomes [".csv", ".zip"]. The entries keep their leading dot, since they are
        // matched against extension below.
        String uploadFileTypesCommaDelim = args.get(VALID_UPLOAD_FILE_TYPES).toString().replace('|',',');
        String imageFileTypesCommaDelim = args.get(VALID_IMAGE_FILE_TYPES).toString().replace('|',',');
        String[] allowedUploadFileTypes = uploadFileTypesCommaDelim.split(",");
        String[] allowedImageFileTypes = imageFileTypesCommaDelim.split(",");
        String imageDirectoryName = args.get(IMAGE_DIRECTORY_NAME).toString();
        String unzippedDirectoryName;
        String[] unzipFileNames;

        // An unreadable upload stops here with status "Error" and zero counts, before any
        // extension check.
        File checkFile = new File(directoryName + '/' + fileName);
        if(!checkFile.canRead()) {
            jobStatus = "Error";
            importErrors = "Unable to read file: "+checkFile;
            updateImportStatus(Integer.toString(recordsProcessed), Integer.toString(recordsUpdated), Integer.toString(recordsCreated), Integer.toString(recordsDeleted), Integer.toString(recordsWithErrors), jobStatus, importErrors);
            return null;
        }
        else{

        // The extension keeps its dot and comes from the last one. For example, "a.b.JPG" gives
        // ".JPG", which matches ".jpg" because compareToIgnoreCase ignores case. A name without a
        // dot gives "".
        int extensionIndex = fileName.lastIndexOf('.');
        String extension = extensionIndex < 0 ? "" : fileName.substring(extensionIndex);

        // confirm if uploaded file is of the correct type
        for (int z = 0; z < allowedUploadFileTypes.length; z++) {
           Integer checkFileExtension = allowedUploadFileTypes[z].compareToIgnoreCase(extension);
            if(checkFileExtension == 0) {
                validFileType = true;
                break;
            }
        }

        // A rejected upload still counts as one processed record with one error, and the status is
        // "Completed". The message lists the allowed types comma-separated, for example ".csv,
        // .zip".
        if(!validFileType) {
            recordsProcessed = 1;
            recordsWithErrors = 1;
            jobStatus = "Completed";
            importErrors = "Uploaded file "+fileName+" is not one of the allowed upload file types: ";
            for (int e = 0; e < allowedUploadFileTypes.length; e++) {
               if(e > 0) { importErrors += ", "; }
               importErrors += allowedUploadFileTypes[e];
            }
            updateImportStatus(Integer.toString(recordsProcessed), Integer.toString(recordsUpdated), Integer.toString(recordsCreated), Integer.toString(recordsDeleted), Integer.toString(recordsWithErrors), jobStatus, importErrors);
            logReport(importErrors);
            if(debugEnabled){ logDebug("End of preprocessing.");}
            return fileName;
        }

        // check for zip - unzip, process zipped directory content
        if(extension.equalsIgnoreCase(".zip")) {
            // The logged target strips the last four characters, ".zip", from the name; the
            // directory actually used is whatever uncompressFile returns.
            if(debugEnabled){ logDebug("Zip file uploaded.  Attempting to unzip to: "+directoryName + "/" + fileName.substring(0,fileName.length()-4)); }
            unzippedDirectoryName = emailUtil.uncompressFile(fileName, directoryName);
            File unzipDir = new File(unzippedDirectoryName);
            // list() returns null when the path is not a readable directory; processUnZipped
            // treats null like an empty listing.
            unzipFileNames = unzipDir.list();

            // On this failure only an error is logged; no import status is updated before
            // returning null.
            if(!unzipDir.canRead()) {
                logError("Unable to read unzipped directory: "+unzipDir);
                if(debugEnabled){ logDebug("End of preprocessing."); }
                return null;
            }

            if(debugEnabled){ logDebug("File successfully unzipped.  Call processUnZipped() method to process contained files"); }
            // processUnZipped sets the final status and counts for the zip path, and its return
            // value is not used here.
            processUnZipped(unzippedDirectoryName, unzipFileNames, imageDirectoryName, allowedImageFileTypes);
        }

        // check for csv - if so, leave it alone and pass file name back for processing by ePIM
        else if(extension.equalsIgnoreCase(".csv")) {
            if(debugEnabled){ logDebug("CSV file uploaded.  Preprocesing will return file name " + returnFileName + " to initiate ePIM import."); }
            // returnFileName already holds fileName, so the CSV is handed back untouched and no
            // counters or status change.
            returnFileName = fileName;
        }

        // process uploaded file as image
        else {
            if(debugEnabled){ logDebug("Image file uploaded.  Call processImage() for: "+fileName); }
            // Any allowed extension other than .zip and .csv lands here, without a check against
            // the image-type list. The boolean result is ignored, and errors show only through the
            // counters processImage updates.
            processImage(directoryName, imageDirectoryName, fileName);
            // This assignment overwrites any earlier value rather than adding to it.
            recordsProcessed = 1;
            jobStatus = "Completed";
            updateImportStatus(Integer.toString(recordsProcessed), Integer.toString(recordsUpdated), Integer.toString(recordsCreated), Integer.toString(recordsDeleted), Integer.toString(recordsWithErrors), jobStatus, importErrors);
        }

        if(debugEnabled){ logDebug("End of preprocessing."); }

        if(debugEnabled){ logDebug("Preprocessing returning FileName= "+returnFileName); }
        return returnFileName;
        }

    }

    /**
     * Returns null, with an explanatory importErrors, when the listing is null or empty, and ""
     * after processing entries. Every entry counts as processed; one with a disallowed extension
     * also counts as an error and is left in place.
     */
    public String processUnZipped(String unzippedDirectoryName, String[] unzipFileNames, String imageDirectoryName, String[] allowedImageFileTypes) {
        String unzippedExtension;

        if(debugEnabled){ logDebug("Begin processing unzipped files..."); }

        // process any unzipped files
        if(unzipFileNames == null || unzipFileNames.length < 1) {
            jobStatus = "Completed";
            importErrors = "No files were found in the unzipped directory: "+unzippedDirectoryName;
            updateImportStatus(Integer.toString(recordsProcessed), Integer.toString(recordsUpdated), Integer.toString(recordsCreated), Integer.toString(recordsDeleted), Integer.toString(recordsWithErrors), jobStatus, importErrors);
            logReport(importErrors);
            if(debugEnabled){ logDebug("End of preprocessing."); }
            return null;
        }

        // process each file in the zip
        else{
            for (int uz = 0; uz < unzipFileNames.length; uz++) {

                // verify file type
                int unzippedExtensionIndex = unzipFileNames[uz].lastIndexOf('.');
                // Uses the same last-dot rule as processFile. For example, "scan.tar.gif" gives
                // ".gif", and "README" gives "", which matches no listed type unless the list
                // holds an empty entry.
                unzippedExtension = unzippedExtensionIndex < 0 ? "" : unzipFileNames[uz].substring(unzippedExtensionIndex);

                if(debugEnabled){ logDebug("Processing unzipped file: "+unzipFileNames[uz]); }

                // Entries are checked only by extension; no file content is inspected.
                boolean validImageType = validateImageType(unzippedExtension,allowedImageFileTypes);

                // move unzipped file to image directory
                if(validImageType) {
                    if(debugEnabled){ logDebug("recordsWithErrors will be updated from" + Integer.toString(recordsProcessed) + " to " + Integer.toString(recordsProcessed + 1)); }
                    recordsProcessed += 1;
                    if (debugEnabled) {
                        logDebug("Unzipped image found.  Call processImage() for: " + unzipFileNames[uz]);
                    }
                    processImage(unzippedDirectoryName, imageDirectoryName, unzipFileNames[uz]);
                } else {
                    if (debugEnabled) {
                        logDebug("recordsProcessed will be updated from" + Integer.toString(recordsProcessed) + " to " + Integer.toString(recordsProcessed + 1));
                    }
                    if (debugEnabled) {
                        logDebug("recordsWithErrors will be updated from" + Integer.toString(recordsWithErrors) + " to " + Integer.toString(recordsWithErrors + 1));
                    }
                    recordsProcessed += 1;
                    recordsWithErrors += 1;
                    // Rebuilt for each rejected entry; ".jpg|.gif" is reported as ".jpg, .gif".
                    String allowedFileTypes = "";
                    for (int e = 0; e < allowedImageFileTypes.length; e++) {
                        if (e > 0) {
                            allowedFileTypes += ", ";
                        }
                        allowedFileTypes += allowedImageFileTypes[e];
                    }
                    logReport("Unzipped file " + unzipFileNames[uz] + " was not processed.  It is not one of the allowed image file types: " + allowedFileTypes);
                }
            }

            // update import status, wrap things up
            jobStatus = "Completed";
            // Written once after the loop, so the reported counts include each entry's
            // processImage updates.
            updateImportStatus(Integer.toString(recordsProcessed), Integer.toString(recordsUpdated), Integer.toString(recordsCreated), Integer.toString(recordsDeleted), Integer.toString(recordsWithErrors), jobStatus, importErrors);
            if(debugEnabled){ logDebug("End of zip file processing."); }
            return "";
        }
    }

    /**
     * Moves fileDirectory/fileName to imageDirectory/fileName and returns false if the target
     * escapes the image directory, an existing target cannot be deleted, or the move fails. A
     * failed delete sets the result to false, but the move is still attempted.
     */
    public boolean processImage(String fileDirectory, String imageDirectory, String fileName) {
        File fileDir = new File(fileDirectory + '/' + fileName);
        File targetDir = new File(imageDirectory + '/' + fileName);
        boolean processImageSuccess = true;
        boolean deletedExistingImage = false;
        if (debugEnabled) {
            logDebug("Processing image: " + fileName);
        }
        if (debugEnabled) {
            logDebug("Attempting to move image file: " + fileDir + " to " + targetDir);
        }

        // Checked before any delete, so a name such as "../x.jpg" is rejected without touching
        // files outside imageDirectory and counts as one error.
        if (!isWithinDirectory(new File(imageDirectory + '/'), targetDir)) {
            recordsWithErrors += 1;
            logError("Image file name resolves outside the image directory: " + fileName);
            return false;
        }

        /* Delete the existing file, if exists*/
        if (targetDir.canRead()) {
            // Whether the delete happened decides, after a successful move, whether recordsUpdated
            // or recordsCreated grows.
            deletedExistingImage = targetDir.delete();
            if (!deletedExistingImage) {
                logError("Failed to delete existing image: "+targetDir);
                processImageSuccess = false;
            } else {
                logReport("Existing image overwritten: "+targetDir);
            }
        }

        // renameTo reports failure by returning false rather than throwing; that path adds one to
        // recordsWithErrors.
        if (fileDir.renameTo(targetDir)) {
            logReport("Successfully uploaded image: " + fileName);
            if (deletedExistingImage) {
                if (debugEnabled) {
                    logDebug("recordsUpdated will be updated from" + Integer.toString(recordsUpdated) + " to " + Integer.toString(recordsUpdated + 1));
                }
                recordsUpdated += 1;
            } else {
                if (debugEnabled) {
                    logDebug("recordsCreated will be updated from" + Integer.toString(recordsCreated) + " to " + Integer.toString(recordsCreated + 1));
                }
                recordsCreated += 1;
            }
        } else {
            if (debugEnabled) {
                logDebug("recordsWithErrors will be updated from" + Integer.toString(recordsWithErrors) + " to " + Integer.toString(recordsWithErrors + 1));
            }
            recordsWithErrors += 1;
            logError("Unable to move image from :" + fileDir + " to " + targetDir);
            processImageSuccess = false;
        }
        return processImageSuccess;
    }

    /**
     * Compares canonical paths, which resolve "." and ".." and, where the platform supports them,
     * symbolic links. For example, with base /data/img, the name "../etc/a.jpg" resolves to
     * /data/etc/a.jpg and is rejected.
     */
    private static boolean isWithinDirectory(File directory, File file) {
        try {
            java.nio.file.Path base = directory.getCanonicalFile().toPath();
            java.nio.file.Path target = file.getCanonicalFile().toPath();
            // Path.startsWith compares whole name elements, so /data/img2/a.jpg is not inside
            // /data/img. A target equal to the base, as with an empty name, is also rejected.
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException e) {
            // If either path cannot be canonicalised, the file is treated as outside the
            // directory.
            return false;
        }
    }

    /**
     * Confirm that the unzipped file  is one of the allowed image file types
     *
     * @param fileExtension
     * @param validImageTypes
     * @return boolean
     */
    public boolean validateImageType (String fileExtension, String[] validImageTypes) {
        // Returns true on the first case-insensitive exact match; an empty validImageTypes array
        // always yields false.
        boolean validImage = false;
        for (int x = 0; x < validImageTypes.length; x++) {
            Integer checkImage = validImageTypes[x].compareToIgnoreCase(fileExtension);
            if(checkImage == 0) {
                validImage = true;
                break;
            }
        }
        return validImage;
    }
}
