/*
 * Moves files between a local directory and an Azure Blob container in the direction named by
 * transferDirection, using the Azure storage SDK. processWorkItem first reads and checks the
 * inputs, adding a trailing slash to both directory names so they can be put straight in front of
 * file names and blob names. It then opens a container reference from the connection string and
 * either uploads local files or downloads blobs. When the source name holds an asterisk it picks
 * names by wildcard, and maxFiles caps how many it handles. Counts and a SUCCESS or FAIL status go
 * into the output map, and the return value says whether a fatal error occurred.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.util.WildCardFilter;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This BIC uploads files from a local directory to Azure Blob or downloads files from
 * Azure Blob to a local directory.  Optionally, the source file can be deleted after transfer.
 */
public class AzureBlobBicCallout extends BaseCalloutBic
{
    /** Azure Blob Connection String */
    private static final String AZURE_BLOB_CONNECTION_STRING = "azureConnectionString";
    
    /** Azure Blob Container Name */
    private static final String AZURE_BLOB_CONTAINER = "azureBlobContainer";
    
    /** Logging channel */
    private static final String CHANNEL_AZURE_BLOB_BIC = "channelAzureBlobBic";
    
    /** Delete source file after transfer (for upload, delete local; for download, delete Blob object) */
    private static final String DELETE_AFTER_TRANSFER = "deleteAfterTransfer";

    /** Error message for BIC execution */
    private static final String ERROR_MESSAGE = "errorMessage";
    
    /** GetOutputParameters method - number of files found (matching source file name) */
    private static final String FILES_FOUND = "filesFound";
    
    /** Number of files transferred (upload or download) */
    private static final String FILES_TRANSFERRED = "filesTransferred";
    
    /** Maximum number of files to transfer (default is 1) */
    private static final String MAX_FILES = "maxFiles";

    /** SetInputParameters method - source file name */
    private static final String SOURCE_FILE_NAME = "sourceFileName";
    
    /** Target file name */
    private static final String TARGET_FILE_NAME = "targetFileName";
    
    /** SetInputParameters method - transfer direction */
    private static final String TRANSFER_DIRECTION = "transferDirection";
    
    /** Transfer direction input name */
    private static final String UPLOAD = "upload";
    
    /** Transfer direction input name */
    private static final String DOWNLOAD = "download";
    
    /** Transfer direction valid option values */
    private static final String[] DIRECTION_OPTIONS = {UPLOAD, DOWNLOAD};

    /** GetOutputParameters method - status of transfer operation */
    private static final String TRANSFER_STATUS = "transferStatus";

    /** Source directory name for upload or download */
    private static final String SOURCE_DIRECTORY_NAME = "sourceDirectoryName";

    /** Target directory name for upload or download */
    private static final String TARGET_DIRECTORY_NAME = "targetDirectoryName";
    
	/**
	 * @see com.mitevan.services.calloutbic.BaseCalloutBic#getDescription()
	 */
	public String getDescription() 
	{
        return "Uploads files from a local directory to Azure Blob or downloads files from Azure Blob to a local directory";
	}
	
	/**
	  * Inputs:
	  *		AZURE_BLOB_CONNECTION_STRING - Azure Blob Connection String
	  *		AZURE_BLOB_CONTAINER - Azure Blob Container Name
	  *		SOURCE_FILE_NAME - name of the source file
	  *		DELETE_AFTER_TRANSFER - Delete the source file after successful upload/download? (default: false)
	  * @see com.mitevan.services.calloutbic.BaseCalloutBic#setInputParameters()
	  */
	public void setInputParameters() 
	{
        addInputParameter(AZURE_BLOB_CONNECTION_STRING, "Azure Blob Connection String", null, null, null, true, 1, null);
        addInputParameter(AZURE_BLOB_CONTAINER, "Azure Blob Container name", null, null, null, true, 1, null);
        addInputParameter(SOURCE_FILE_NAME, "Name of the source file to be uploaded (default is export file) or downloaded (required).", null, null, null, true, 1, null);
        addInputParameter(SOURCE_DIRECTORY_NAME, "Name of directory in Azure Container (download) or local file system (upload) containing file(s) to be transferred.", null, null, null, false, 1, null);
        addInputParameter(TARGET_DIRECTORY_NAME, "Target directory in local file system (download) or Azure Container (upload) where files are to be transferred.", null, null, null, false, 1, null);
        // DIRECTION_OPTIONS lists the two accepted values for the transfer direction.
        addInputParameter(TRANSFER_DIRECTION, "Direction for transfer:  upload or download", DIRECTION_OPTIONS, null, null, true, 1, null);
        addInputParameter(DELETE_AFTER_TRANSFER, "Delete source file after transfer if 'true' (default is 'false')", null, null, null, true, 1, null);
        addInputParameter(MAX_FILES, "Maximum number of files to transfer (default = 1)", null, null, "1", true, 1, null);
	}

	/**
	 * @see com.mitevan.services.calloutbic.BaseCalloutBic#setOutputParameters()
	 */
	public void setOutputParameters() 
	{
        addOutputParameter(TRANSFER_STATUS, "Results of AWS transfer operation (SUCCESS or FAIL)");
        addOutputParameter(FILES_FOUND, "Number of files found for transfer");
        addOutputParameter(FILES_TRANSFERRED, "Number of files successfully transferred");
        addOutputParameter(ERROR_MESSAGE, "Detailed error message if transferStatus is FAIL");
    }
	
	/**
	 * Process the work item.
	 */
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer err) 
	{
		  // noFatalError becomes the return value and turns false only on invalid inputs or a
		  // thrown exception. noErrors drives the SUCCESS/FAIL status and also turns false for
		  // per-file problems such as a missing local file or an unlistable directory.
		  boolean noFatalError = true;
		  boolean noErrors = true;
		  int foundFileCount = 0;
		  int transferredFileCount = 0;
		  StringBuffer errMsg = new StringBuffer();
		
        logDebug(CHANNEL_AZURE_BLOB_BIC, "Inside processWorkItem.");
  
        // validArgs gathers the result of every check below instead of stopping at the first one,
        // so each missing required input is logged before the method gives up.
        boolean validArgs = true;
        String newFileName = null;
        String connectionString = getParameter(inputProperties, AZURE_BLOB_CONNECTION_STRING, null);
  
  		if (connectionString == null || connectionString.trim().length() == 0)
  		{
  			logError("Property " + AZURE_BLOB_CONNECTION_STRING + " not defined.");
  			validArgs = false;
  		}

  		String blobContainer = getParameter(inputProperties, AZURE_BLOB_CONTAINER, null);

  		if (blobContainer == null || blobContainer.trim().length() == 0)
  		{
  			logError("Property " + AZURE_BLOB_CONTAINER + " not defined.");
  			validArgs = false;
  		}

  		String transferDirection = getParameter(inputProperties, TRANSFER_DIRECTION, null);

  		if (transferDirection == null || transferDirection.trim().length() == 0)
  		{
  			logError("Property " + TRANSFER_DIRECTION + " not defined.");
  			validArgs = false;
  		}

  		String sourceFileName = getParameter(inputProperties, SOURCE_FILE_NAME, null);

  		if (sourceFileName == null || sourceFileName.trim().length() == 0)
  		{
  			logError("Property " + SOURCE_FILE_NAME + " not defined.");
  			validArgs = false;
  		}

      String sourceDirectoryName = getParameter(inputProperties, SOURCE_DIRECTORY_NAME, null);
      
      // An absent or blank source directory becomes the empty string; otherwise a trailing slash
      // is added, so 'in' becomes 'in/' and the file 'a.csv' resolves to 'in/a.csv'.
      if (sourceDirectoryName == null || sourceDirectoryName.trim().length() == 0)
      {
          sourceDirectoryName = "";
      }
      else
      {
          if (sourceDirectoryName.charAt(sourceDirectoryName.length() - 1) != '/')
          {
              sourceDirectoryName = sourceDirectoryName + "/";
          }
      }
      
      String targetDirectoryName = getParameter(inputProperties, TARGET_DIRECTORY_NAME, null);
      
      // The target directory is normalized the same way: with 'out' and 'a.csv', an upload writes
      // blob 'out/a.csv' and a download writes local file 'out/a.csv'.
      if (targetDirectoryName == null || targetDirectoryName.trim().length() == 0)
      {
          targetDirectoryName = "";
      }
      else
      {
          if (targetDirectoryName.charAt(targetDirectoryName.length() - 1) != '/')
          {
              targetDirectoryName = targetDirectoryName + "/";
          }
      }
  
  		String deleteAfterTransfer = getParameter(inputProperties, DELETE_AFTER_TRANSFER, null);
  		
  		// deleteAfterTransfer is required, but only the value 'true', ignoring case, deletes the
  		// source; any other text keeps it.
  		if (deleteAfterTransfer == null || deleteAfterTransfer.trim().length() == 0)
  		{
  			logError("Property " + DELETE_AFTER_TRANSFER + " not defined.");
  			validArgs = false;
  		}
  		
      String maxFilesStr = getParameter(inputProperties, MAX_FILES, "1");
      if (maxFilesStr == null || maxFilesStr.trim().length() == 0)
      {
          maxFilesStr = "1";
      }
  		
      int maxFiles = 1;
      
      try
      {
          // A blank or unparseable maxFiles leaves the cap at 1. The parse failure is only logged
          // and does not mark the inputs invalid. A value of 0 or less makes both transfer loops
          // skip every file.
          maxFiles = Integer.parseInt(maxFilesStr);
      }
      catch (Exception e)
      {
          logError("Failed to parse maxFiles = " + maxFilesStr + ":  " + e.getMessage());
      }
  		logDebug(CHANNEL_AZURE_BLOB_BIC, "blobContainer - "+blobContainer+
  			 		                       "  sourceFileName - "+sourceFileName+" transferDirection - "+transferDirection+
  			 		                       "  deleteAfterTransfer - "+deleteAfterTransfer );
        

        // When any required input is missing, no connection is attempted, and only the fatal flag
        // is cleared.
        if (validArgs)
        {
            CloudStorageAccount storageAccount = null;
            CloudBlobClient blobClient = null;
            CloudBlobContainer container = null;
            CloudBlockBlob blob = null;
    
    		try 
    		{
    			storageAccount = CloudStorageAccount.parse(connectionString);
    			blobClient = storageAccount.createCloudBlobClient();
    			container = blobClient.getContainerReference(blobContainer);
             
    			
    			// Only 'upload', in any case, selects the upload branch; every other direction
    			// value, including a misspelt one, takes the download branch.
    			if (transferDirection.equalsIgnoreCase(UPLOAD))
    			{
    			    String[] fileNames = null;
    			    
    			    if (sourceFileName.indexOf('*') >= 0)
    			    {
                    // Use a wildcard to search for files
    			        File localDirectory = new File(sourceDirectoryName.length() == 0 ? "." : sourceDirectoryName);
    			        
    			        // File.list returns bare names, or null when the path is not a readable
    			        // directory. An empty source directory is replaced by '.', so the listing
    			        // runs in the current working directory.
    			        fileNames = localDirectory.list(new WildCardFilter(sourceFileName));
    			        
    			        if (fileNames == null)
    			        {
    			            logError("Directory " + localDirectory.getPath() + " could not be listed.");
    			            errMsg.append("Directory " + localDirectory.getPath() + " could not be listed.");
    			            noErrors = false;
    			            // The empty array lets the loop below run zero times, so this case
    			            // ends as FAIL with zero counts rather than an exception.
    			            fileNames = new String[0];
    			        }
    			    }
    			    else
    			    {
    			        // Single filename specified
    			        fileNames = new String[1];
    			        fileNames[0] = sourceFileName;
    			    }
    			    
                // The cap applies in listing order, which File.list does not guarantee: with 5
                // matches and maxFiles 2, only the first two names returned are uploaded.
                for (int i = 0; i < fileNames.length && i < maxFiles; i++)
                {
                    // Upload the file from the local repository
                    
                    logDebug(CHANNEL_AZURE_BLOB_BIC, "Uploading file: " + sourceDirectoryName + fileNames[i]);
                    // The blob name is the target directory plus the bare file name, so local
                    // 'in/a.csv' with target 'out/' becomes blob 'out/a.csv'.
                    blob = container.getBlockBlobReference(targetDirectoryName + fileNames[i]);
                    
                    File uploadFile = new File(sourceDirectoryName + fileNames[i]);
                    
                    // A single explicit name may not exist, and a listed file can vanish before
                    // upload. Either case is logged and recorded as a per-file error, and the loop
                    // goes on.
                    if (uploadFile.exists())
                    {
                        // For uploads, foundFileCount counts only existing files reached within
                        // the maxFiles cap.
                        ++foundFileCount;
                        
                        blob.uploadFromFile(sourceDirectoryName + fileNames[i]);
                        
                        ++transferredFileCount;
                        
                        // The local file is deleted only after uploadFromFile returns without
                        // throwing. A failed delete is logged but does not change the status.
                        if (deleteAfterTransfer.equalsIgnoreCase("true"))
                        {
                            if (!uploadFile.delete())
                            {
                                logError("Failed to delete file " + sourceDirectoryName + fileNames[i]);
                            }
                        }
                        
                        if (newFileName == null)
                        {
                            newFileName = fileNames[i];
                        }
        
                        logDebug(CHANNEL_AZURE_BLOB_BIC, "File successfully uploaded to Azure Blob");
                    }
                    else
                    {
                        logError("File " + sourceDirectoryName + fileNames[i] + " not found.");
                        errMsg.append("File " + sourceDirectoryName + fileNames[i] + " not found.");
                        noErrors = false;
                    }
                }
    			}
    			else
    			{
    			    String[] fileNames = null;
    			    
    			    if (sourceFileName.indexOf('*') >= 0)
    			    {
    			        // Use wildcards to search for and retrieve blobs
                
    			        WildCardFilter filter = new WildCardFilter(sourceFileName);
    			        ArrayList<String> fileNameList = new ArrayList<String>();
    			        
    			        // listBlobs is given the source directory as a prefix, and only the last
    			        // segment of each item's URI path is matched against the pattern.
    			        for (ListBlobItem blobItem : container.listBlobs(sourceDirectoryName))
    			        {
    			            String uriPath = blobItem.getUri().getPath();
    			            int slashIndex = uriPath.lastIndexOf('/');
    			            
                    // An item whose path ends in a slash has nothing after it and is skipped. For
                    // example, path '/container/in/a.csv' yields the candidate 'a.csv'.
                    if (slashIndex >= 0 && slashIndex + 1< uriPath.length())
                    {
                        String candidateFileName = uriPath.substring(slashIndex + 1);
                        
                        // A blob has no local directory, so null is passed as the directory
                        // argument of the filter.
                        if (filter.accept(null, candidateFileName))
                        {
                            // On download, foundFileCount counts every wildcard match before the
                            // maxFiles cap: 5 matches with maxFiles 2 report filesFound 5 and
                            // filesTransferred 2. An explicit single name adds nothing to it.
                            ++foundFileCount;
                            
                            fileNameList.add(candidateFileName);
                            
                        } // end if filter accepts the blob
                    } // end if blob has a filename
    			        } // end for each blob in the directory
    			        
    			        fileNames = new String[fileNameList.size()];
    			        // toArray fills the presized array, giving the same order in which
    			        // listBlobs returned the matches.
    			        fileNames = fileNameList.toArray(fileNames);
    			    }
    			    else
    			    {
    			        fileNames = new String[1];
    			        fileNames[0] = sourceFileName;
    			    } // end if file name is specified or blob wildcard search needed
      			    
    			    if (fileNames != null)
    			    {
    			        
                // The first download that throws ends the whole loop, and files already written
                // stay in place. The local path is relative to the working directory when the
                // target directory is empty.
                for (int i = 0; i < fileNames.length && i < maxFiles; i++)
                {
                    // Download the file to the local repository

                    logDebug(CHANNEL_AZURE_BLOB_BIC, "Downloading blob " + fileNames[i]);
                    blob = container.getBlockBlobReference(sourceDirectoryName + fileNames[i]);
                    blob.downloadToFile(targetDirectoryName + fileNames[i]);

                    ++transferredFileCount;
                    
                    if (deleteAfterTransfer.equalsIgnoreCase("true"))
                    {
                        // delete runs only after downloadToFile has returned, so the blob is
                        // removed only once the local copy has been written.
                        blob.delete();
                    }

                    logDebug(CHANNEL_AZURE_BLOB_BIC, "File successfully downloaded from Azure Blob");
                    
                    if (newFileName == null)
                    {
                        newFileName = fileNames[i];
                    }
                        
                } // end for each file to be downloaded
    			    } // end if blob (files) are found
    			    else
    			    {
    			        // No files found
    			        
                logDebug(CHANNEL_AZURE_BLOB_BIC, "No matching blobs found");
                errMsg.append("No matching blobs found.  ");
                noErrors = true; // Defaults to taking no action
    			    }
    			} // end if upload or download
    		}
    		catch (StorageException ex) 
    		{
    			// StorageException is caught before the general Exception because it is a subclass
    			// of it. It reports the HTTP status and the service error code, and it counts as
    			// fatal. Counts gathered before the failure are still written to the outputs
    			// below.
    			logError(String.format("Error returned from the service. Http code: %d and error code: %s", ex.getHttpStatusCode(), ex.getErrorCode()));
    			errMsg.append(String.format("Error returned from the service. Http code: %d and error code: %s", ex.getHttpStatusCode(), ex.getErrorCode()));
    			ex.printStackTrace();
    			noErrors = false;
    			noFatalError = false;
    		}
    		catch (Exception ex) 
    		{
    			// Any other exception, such as a local I/O failure inside uploadFromFile or
    			// downloadToFile, is also treated as fatal.
    			logError("Azure Blob Transfer Failed: " + ex.getMessage());
    			logError("See EPX log files for details");
    			errMsg.append("Azure Blob Transfer Failed: " + ex.getMessage());
    			ex.printStackTrace();
    			noErrors = false;
    			noFatalError = false;
    		}
        }
        else
        {
            // Invalid parameters
            noFatalError = false;
        }
  		
      // Update output properties
  		
  		outputParameters.put(FILES_FOUND, "" + foundFileCount);
      // Both counts are written on every path; with invalid inputs they stay 0.
      outputParameters.put(FILES_TRANSFERRED, "" + transferredFileCount);
      
      if (noErrors)
      {
          outputParameters.put(TRANSFER_STATUS, "SUCCESS");
      }
      else
      {
          outputParameters.put(TRANSFER_STATUS, "FAIL");
          // ERROR_MESSAGE is set only on FAIL. The accumulated messages are appended one after
          // another without separators.
          outputParameters.put(ERROR_MESSAGE, "Failed to transfer one or more files: " + errMsg);
      }
      
  	  // The return value reflects only fatal problems: a run in which some files were missing
  	  // still returns true, with status FAIL.
  	  return noFatalError;
    }
}
