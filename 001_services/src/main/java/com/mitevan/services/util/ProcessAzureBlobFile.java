/*
 * Moves files between a local directory and an Azure Blob Storage container, with the direction
 * chosen by the transferDirection argument. processFile first reads and checks each argument from
 * the args map, writing problems to msgs and clearing validArgs, then logs the settings to the
 * report. If the arguments pass, it opens the container from the connection string. It builds a
 * list of names, either from a '*' pattern through WildCardFilter or from the single source name,
 * and transfers at most maxFiles of them. It returns the first name moved, or null if validation
 * failed or nothing was moved.
 */
package com.mitevan.services.util;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Upload or download file(s) to/from an Azure Blob.
 * 
 */
public class ProcessAzureBlobFile extends BaseCustomProcessFile {

    /**
     * Keys looked up in the args map passed to processFile; defineArguments registers the same
     * keys with their help text.
     */
    public static final String AZURE_BLOB_CONNECTION_STRING = "azureConnectionString";
    public static final String AZURE_BLOB_CONTATINER = "azureBlobContainer";
    public static final String SOURCE_FILE_NAME = "sourceFileName";
    public static final String LOCAL_DIRECTORY_NAME = "localDirectoryName";
    public static final String TRANSFER_DIRECTION = "transferDirection";
    /**
     * transferDirection is compared with UPLOAD ignoring case; every other non-blank value takes
     * the download branch.
     */
    public static final String UPLOAD = "upload";
    public static final String DOWNLOAD = "download";
    /**
     * Only the value 'true', in any case, turns deletion on; any other non-blank value keeps the
     * source, and a blank value fails validation.
     */
    public static final String DELETE_AFTER_TRANSFER = "deleteAfterTransfer";
    public static final String MAX_FILES = "maxFiles";
    private static final String SOURCE_DIRECTORY_NAME = "sourceDirectoryName";
    private static final String TARGET_DIRECTORY_NAME = "targetDirectoryName";
    
    public ProcessAzureBlobFile() {
        super();
    }

    public String getDescription() {
        
        return "Uploads files from a local directory to Azure Blob or downloads files from Azure Blob to a local directory";
    }

    public void defineArguments() {
     
        addArgument(AZURE_BLOB_CONNECTION_STRING, "Azure Blob Connection String");
        addArgument(AZURE_BLOB_CONTATINER, "Azure Blob Container name");
        addArgument(SOURCE_FILE_NAME, "Name of the source file to be uploaded (default is export file) or downloaded (required).");
        addArgument(SOURCE_DIRECTORY_NAME, "Name of directory in Azure Container (download) or local file system (upload) containing file(s) to be transferred.");
        addArgument(TARGET_DIRECTORY_NAME, "Target directory in local file system (download) or Azure Container (upload) where files are to be transferred.");
        addArgument(TRANSFER_DIRECTION, "Direction for transfer:  " + UPLOAD + " or " + DOWNLOAD);
        addArgument(DELETE_AFTER_TRANSFER, "Delete source file after transfer if 'true' (default is 'false')");
        addArgument(MAX_FILES, "Maximum number of files to transfer (default = 1)");
    }

    /**
     * fileName is used as the upload source name when sourceFileName is blank. Returns the first
     * file name transferred, or null when validation fails or no file was moved before an error.
     */
    public String processFile(String directoryName, String fileName, HashMap args,
            HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) {
        
        // Each missing required argument clears this flag, but every check still runs, so msgs
        // collects all problems in one pass.
        boolean validArgs = true;
        String newFileName = null;
        
        String connectionString = (String) args.get(AZURE_BLOB_CONNECTION_STRING);
        if (connectionString == null || connectionString.trim().length() == 0) {
            logError(msgs, "Property " + AZURE_BLOB_CONNECTION_STRING + " not defined.");
            validArgs = false;
        }
        String blobContainer = (String) args.get(AZURE_BLOB_CONTATINER);
        if (blobContainer == null || blobContainer.trim().length() == 0) {
            logError(msgs, "Property " + AZURE_BLOB_CONTATINER + " not defined.");
            validArgs = false;
        }
        String transferDirection = (String) args.get(TRANSFER_DIRECTION);
        if (transferDirection == null || transferDirection.trim().length() == 0) {
            logError(msgs, "Property " + TRANSFER_DIRECTION + " not defined.");
            validArgs = false;
        }
        String sourceFileName = (String) args.get(SOURCE_FILE_NAME);
        // A blank source name is allowed only for upload, where it falls back to fileName; for
        // download, or when the direction is missing, it is an error.
        if (sourceFileName == null || sourceFileName.trim().length() == 0) {
            if (transferDirection != null && 
                transferDirection.equalsIgnoreCase(UPLOAD)) {
                
                sourceFileName = fileName;
            } else {
                logError(msgs, "Property " + SOURCE_FILE_NAME + " not defined.");
                validArgs = false;
            }
        }
        String sourceDirectoryName = (String) args.get(SOURCE_DIRECTORY_NAME);
        // Directory prefixes are made to end in '/' so they can be joined directly to a file name,
        // e.g. 'in' becomes 'in/' and gives 'in/a.csv'. Blank means the working directory for
        // local paths and the container root for blob names.
        if (sourceDirectoryName == null || sourceDirectoryName.trim().length() == 0) {
            sourceDirectoryName = "";
        } else {
            if (sourceDirectoryName.charAt(sourceDirectoryName.length() - 1) != '/') {
                sourceDirectoryName = sourceDirectoryName + "/";
            }
        }
        String targetDirectoryName = (String) args.get(TARGET_DIRECTORY_NAME);
        if (targetDirectoryName == null || targetDirectoryName.trim().length() == 0) {
            targetDirectoryName = "";
        } else {
            if (targetDirectoryName.charAt(targetDirectoryName.length() - 1) != '/') {
                targetDirectoryName = targetDirectoryName + "/";
            }
        }
        String deleteAfterTransfer = (String) args.get(DELETE_AFTER_TRANSFER);
        if (deleteAfterTransfer == null || deleteAfterTransfer.trim().length() == 0) {
            logError(msgs, "Property " + DELETE_AFTER_TRANSFER + " not defined.");
            validArgs = false;
        }
        String maxFilesStr = (String) args.get(MAX_FILES);
        // A blank maxFiles defaults to 1.
        if (maxFilesStr == null || maxFilesStr.trim().length() == 0) {
            maxFilesStr = "1";
        }
        int maxFiles = 1;
        // A value that fails to parse is logged but does not clear validArgs, so the transfer
        // still runs with maxFiles left at 1. Zero or a negative value lets the loops below
        // transfer nothing.
        try {
    		maxFiles = Integer.parseInt(maxFilesStr);
        } catch (Exception e) {
        	logError(msgs, "Failed to parse " + MAX_FILES + " = " + maxFilesStr + ":  " + e.getMessage());
        	logReport("Failed to parse " + MAX_FILES + " = " + maxFilesStr + ":  " + e.getMessage());
        }

        // the connection string holds the account key, so it is masked in the report
        logReport("connectionString - " + (connectionString == null ? null : "********"));
        logReport("blobContainer - " + blobContainer);
        logReport("sourceFileName - " + sourceFileName);
        logReport("transferDirection - " + transferDirection);
        logReport("deleteAfterTransfer - " + deleteAfterTransfer);
        logReport("connectionString - " + (connectionString == null ? null : "********"));
        
        if (validArgs) {
            CloudStorageAccount storageAccount = null;
            CloudBlobClient blobClient = null;
            CloudBlobContainer container = null;
            CloudBlockBlob blob = null;
            
            File downloadFile = null;
                
            try {
                // Any parse or service failure from here on goes to the catch clauses below, which
                // log it and leave newFileName as it stood.
                storageAccount = CloudStorageAccount.parse(connectionString);
                blobClient = storageAccount.createCloudBlobClient();
                container = blobClient.getContainerReference(blobContainer);
                
                // Upload path: names come from the local file system, and each file goes to a blob
                // named targetDirectoryName plus the file name.
                if (transferDirection.equalsIgnoreCase(UPLOAD)) {
                	String[] fileNames = null;
                	// A '*' anywhere in the source name makes it a pattern matched against the
                	// local directory listing. File.list returns null when the path cannot be
                	// listed as a directory; that case is logged and treated as no matches.
                	if (sourceFileName.indexOf('*') >= 0) {
                		File localDirectory = new File(sourceDirectoryName.length() == 0 ? "." : sourceDirectoryName);
                		
                		fileNames = localDirectory.list(new WildCardFilter(sourceFileName));
                		if (fileNames == null) {
                			logError(msgs, "Directory " + localDirectory.getPath() + " could not be listed.");
                			fileNames = new String[0];
                		}
                	} else {
                		fileNames = new String[1];
                		fileNames[0] = sourceFileName;
                	}
                	// The loop stops at maxFiles even when more names matched. For example, with
                	// five matches and maxFiles 2, only the first two names in the order File.list
                	// returned them are uploaded.
                	for (int i = 0;i < fileNames.length && i < maxFiles;i++) {
	                	logReport("Uploading file: " + sourceDirectoryName + fileNames[i]);
		                blob = container.getBlockBlobReference(targetDirectoryName + fileNames[i]);
		                File uploadFile = new File(sourceDirectoryName + fileNames[i]);
		                // A missing local file is logged and skipped, and the remaining uploads
		                // continue.
		                if (uploadFile.exists()) {
			                blob.uploadFromFile(sourceDirectoryName + fileNames[i]);
			                // Deletion follows only after uploadFromFile returns without throwing,
			                // so a failed upload keeps the local file. A failed delete is
			                // reported, but the upload still counts.
			                if (deleteAfterTransfer.equalsIgnoreCase("true") && !uploadFile.delete()) {
			                	logError(msgs, "Failed to delete file " + sourceDirectoryName + fileNames[i]);
			                	logReport("Failed to delete file " + sourceDirectoryName + fileNames[i]);
			                }
			                // Only the first transferred name is kept as the return value.
			                if (newFileName == null) newFileName = fileNames[i];
			    	        logReport("File successfully uploaded to Azure Blob");
		                } else {
		                	logError(msgs, "File " + sourceDirectoryName + fileNames[i] + " not found.");
		                	logReport("File " + sourceDirectoryName + fileNames[i] + " not found.");
		                }
                	}
                } else {
	            	// Download path: names come from blobs under sourceDirectoryName, and each
	            	// blob is written locally to targetDirectoryName plus its name.
	            	String[] fileNames = null;
	            	if (sourceFileName.indexOf('*') >= 0) {
	            		WildCardFilter filter = new WildCardFilter(sourceFileName);
	            		ArrayList<String> fileNameList = new ArrayList<String>();
	            		// Only the last segment of each listed item's URI path is matched against
	            		// the pattern, e.g. '/cont/in/a.csv' gives 'a.csv'. A path ending in '/'
	            		// yields no name and is skipped.
	            		for (ListBlobItem blobItem : container.listBlobs(sourceDirectoryName)) {
	            			String uriPath = blobItem.getUri().getPath();
	            			int slashIndex = uriPath.lastIndexOf('/');
	            			if (slashIndex >= 0 && slashIndex + 1 < uriPath.length()) {
	            				String candidateFileName = uriPath.substring(slashIndex + 1);
	            				if (filter.accept(null, candidateFileName)) {
	            					// A name taken from the container is kept only if its resolved
	            					// local path stays inside targetDirectoryName; names whose
	            					// canonical path falls outside it are reported and skipped.
	            					if (isWithinDirectory(targetDirectoryName, candidateFileName)) {
	            						fileNameList.add(candidateFileName);
	            					} else {
	            						logReport("Skipping blob " + candidateFileName + ": local path is outside " + targetDirectoryName);
	            					}
	            				}
	            			}
	            		}
	            		fileNames = new String[fileNameList.size()];
	            		fileNames = fileNameList.toArray(fileNames);
	            	} else {
	            		fileNames = new String[1];
	            		fileNames[0] = sourceFileName;
	            	}
	            	if (fileNames != null) {
	                	for (int i = 0;i < fileNames.length && i < maxFiles;i++) {
			            	logReport("Downloading blob " + fileNames[i]);
			                blob = container.getBlockBlobReference(sourceDirectoryName + fileNames[i]);
			                // The blob name and the local path are both rebuilt from the bare name
			                // plus the normalised prefixes. The blob is deleted only after
			                // downloadToFile returns without throwing.
			                blob.downloadToFile(targetDirectoryName + fileNames[i]);
			                if (deleteAfterTransfer.equalsIgnoreCase("true")) blob.delete();
			    	        logReport("File successfully downloaded from Azure Blob");
			                if (newFileName == null) newFileName = fileNames[i];
	                	}
	            	} else {
	            		logError(msgs, "No matching blobs found");
	            	}
                }
            } catch (StorageException ex) {
                // A storage service error reports the HTTP status and the service error code; any
                // other exception reports only its message. In both cases processing stops at the
                // failing file and the method returns whatever name was set before it.
                logError(String.format("Error returned from the service. Http code: %d and error code: %s", ex.getHttpStatusCode(), ex.getErrorCode()));
                logReport(String.format("Error returned from the service. Http code: %d and error code: %s", ex.getHttpStatusCode(), ex.getErrorCode()));
                ex.printStackTrace();
            } catch (Exception ex) {
                logError("Azure Blob Transfer Failed: " + ex.getMessage());
                logReport("Azure Blob Transfer Failed: " + ex.getMessage());
                logReport("See EPX log files for details");
                ex.printStackTrace();
            }
        } else {
            newFileName = null; // if args are invalid, report as a failed process
        }
 
        return newFileName;
    }

    /**
     * Resolves the directory and the joined path to canonical form, which removes '..' segments
     * and follows symbolic links, then requires the file to lie strictly below the directory. For
     * example, base 'out/' with 'a.csv' passes, while '..' resolves to the parent and fails, and
     * so does a name that resolves to the directory itself. An empty directory name means the
     * working directory. An IOException propagates and ends the transfer through the general catch
     * in processFile.
     */
    private static boolean isWithinDirectory(String directoryName, String fileName) throws IOException {
        File base = new File(directoryName.length() == 0 ? "." : directoryName).getCanonicalFile();
        File target = new File(directoryName + fileName).getCanonicalFile();
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }

	}
