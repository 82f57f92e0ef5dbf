/*
 * Uploads a file to the DAM by copying it into the DAM source folder, then creates a DAMLink
 * record tying the file name to an existing record of a given repository. processWorkItem checks
 * the required inputs and takes the file name from the path. It resolves the source folder from
 * the DAMConfig record keyed 'SourceFolder', caching it in a static field. After the copy, it
 * reads the repository's primary-key attributes and the target record's values for them, and
 * stores those values with the image properties in the new DAMLink record. Output
 * uploadAndLinkStatus is SUCCESS only when the DAMLink record gets a positive id, which is also
 * the return value.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class DamUploadAndLinkFile extends BaseCalloutBic {


    // Parameter names for the inputs/outputs.
    private static final String PARM_FILE_PATH                  = "filePath";
    /**
     * Image context, priority and caption are copied into the DAMLink record as "Image Context",
     * "Image Priority" and "Image Caption".
     */
    private static final String PARM_IMAGE_CONTEXT              = "imageContext";
    private static final String PARM_IMAGE_PRIORITY             = "imagePriority";
    private static final String PARM_IMAGE_CAPTION              = "imageCaption";
    private static final String PARM_UPLOAD_AND_LINK_STATUS     = "uploadAndLinkStatus";

    // Requires a DAMConfig record with Key='SourceFolder' and Value=the DAM's source folder.
    private static String sourceFolder = null;
    /**
     * Only the Value column of the DAMConfig record is requested when looking up the source
     * folder.
     */
    private static String projectionList[] = { "Value" };
    
 
    private static final String CHANNEL_DAM_UPLOAD_AND_LINK      = "DAM Upload and Link";

    @Override
    public String getDescription() {
        return "Uploads the designated file to the DAM and links it to the designated record in the designated repository.";
    }


    @Override
    public void setInputParameters() {
        addInputParameter("repositoryName", "Name of repository in in which a record is to be updated/created.", null, null, null, true, 1, null);
        addInputParameter("ID", "Internal ID of the repository record to be updated (0 or blank if none).", null, null, null, false, 1, null);   
        addInputParameter(PARM_FILE_PATH, "Fully-qualified path of the file to be uploaded.", null, null, null, true, 1, null);
        addInputParameter(PARM_IMAGE_CAPTION, "Optional caption for linked file.", null, null, null, false, 1, null);
        addInputParameter(PARM_IMAGE_CONTEXT, "Context for linked image.", null, "Image Context", null, true, 1, null);
        addInputParameter(PARM_IMAGE_PRIORITY, "Optional priority for the image.", null, null, "99", false, 1, null);
 

    }

    @Override
    public void setOutputParameters() {
        addOutputParameter(PARM_UPLOAD_AND_LINK_STATUS, "Status of upload and link operation.  SUCCESS if file is uploaded and linked successfully.");
        addOutputParameter("errorMsg", "Detailed message why the file was not uploaded and linked if status FAILED");

    }

    @Override
    public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors) {

        boolean fileUploadedAndLinked = false;
        EpimHelper epimHelper = EpimHelper.getInstance();
        String repositoryName = this.getParameter(inputProperties, "repositoryName", null);
        String itemId = this.getParameter(inputProperties, "ID", null);
        
        String filePath = getParameter(inputProperties, PARM_FILE_PATH, null);
        String imageCaption = getParameter(inputProperties, PARM_IMAGE_CAPTION, null);
        String imageContext= getParameter(inputProperties, PARM_IMAGE_CONTEXT, null);
        String imagePriority = getParameter(inputProperties, PARM_IMAGE_PRIORITY, null);

        
        StringBuffer errorMsgs = new StringBuffer();
        boolean validParms = true;

        // All four checks run before anything is reported, so every missing parameter is listed.
        // For example, a blank filePath and ID give "Parameter filePath must be defined;
        // Parameter ID must be defined;  ".
        if (filePath == null || filePath.trim().length() == 0) {
            errorMsgs.append("Parameter " +   PARM_FILE_PATH + " must be defined;  ");
            validParms = false;
        }
        if (repositoryName == null || repositoryName.trim().length() == 0) {
            errorMsgs.append("Parameter repositoryName must be defined;  ");
            validParms = false;
        }
        if (itemId == null || itemId.trim().length() == 0) {
            errorMsgs.append("Parameter ID must be defined;  ");
            validParms = false;
        }
        if (imageContext == null || imageContext.trim().length() == 0) {
            errorMsgs.append("Parameter " + PARM_IMAGE_CONTEXT + " must be defined;  ");
            validParms = false;
        }
        if (!validParms)
            errors.append(errorMsgs);
        
        if (validParms) {
            // Extract the file name from the fully-qualified path.
            String fileName = filePath;
            // A forward slash takes precedence; a backslash is used only when the path has none.
            // "/in/a.jpg" and "C:\in\a.jpg" both give "a.jpg", while "dir/" keeps the whole path
            // because nothing follows the slash.
            int lastSlashIndex = filePath.lastIndexOf('/');
            if (lastSlashIndex < 0)
                lastSlashIndex = filePath.lastIndexOf('\\');
            if (lastSlashIndex >= 0 && lastSlashIndex + 1 < filePath.length())
                fileName = filePath.substring(lastSlashIndex + 1);
            
            logDebug(CHANNEL_DAM_UPLOAD_AND_LINK, "filePath=" + filePath + " fileName=" + fileName);
            
            // The lookup runs until a folder is found; once set, the static value is shared by all
            // later calls in the process. If no record exists, the field stays null and the next
            // call tries again.
            if (sourceFolder == null) {
                Hashtable<String,String> item = epimHelper.getItemByKey("DAMConfig", "Key", "SourceFolder", projectionList );
                if (item != null)
                    sourceFolder = item.get("Value");
            }
            logDebug(CHANNEL_DAM_UPLOAD_AND_LINK, "sourceFolder=" + sourceFolder);

            // Without a source folder nothing is copied and the result stays FAIL, with only a log
            // entry.
            if (sourceFolder != null) {
                // Copy the designated file to the DAM source folder which causes it to be uploaded to the DAM.
                if (EpimUtils.copyFile(filePath, sourceFolder + "/" + fileName, false)) {
                    
                    // Create a DAMLink record to link the uploaded file to the specified repository record.
                    // Retrieve the primary key for the repository.
                    HashMap<String,String> key = epimHelper.getPrimaryKeyOrderForRepository(repositoryName);
                    HashMap<String,String> update = new HashMap<String,String>();
                    
                    String repoProjectionList[] = key.values().toArray( new String[0] );                    
                    Hashtable<String,String> pKey = epimHelper.getItemByKey(repositoryName, "itemId", itemId, repoProjectionList);
                    logDebug(CHANNEL_DAM_UPLOAD_AND_LINK, "pKey=" + pKey);
                    // If no record with this itemId is found, no DAMLink record is created and the
                    // status stays FAIL.
                    if (pKey != null && pKey.size() > 0) {                  
                        
                        // Store the designated primary key in the DAMLink record.
                        Iterator<String> keys = key.keySet().iterator();
                        // For example, a key map {1=SKU, 2=Region} and a record with SKU=A1,
                        // Region=EU give PK1=A1 and PK2=EU in the DAMLink record.
                        while(keys.hasNext()) {
                            String keyNumber = keys.next();
                            String attributeName = key.get(keyNumber);
                            String value = pKey.get(attributeName);
                            update.put("PK" + keyNumber, value);
                        }
                        
                        // Also associate the target repository name.
                        update.put("RepositoryName", repositoryName);
                        
                        // Retrieve the repositoryId for the repository.
                        Repository repository = epimHelper.getRepository(repositoryName);
                        logDebug(CHANNEL_DAM_UPLOAD_AND_LINK, "repository=" + repository);
                        // RepositoryId is added only when the repository lookup succeeds;
                        // otherwise the record is created without it.
                        if (repository != null) {
                            Long repositoryId = repository.getRepositoryId();
                            logDebug(CHANNEL_DAM_UPLOAD_AND_LINK, "repositoryId=" + repositoryId);
                            update.put("RepositoryId", repositoryId.toString());
                        }
                        
                        // Store the other image properties.
                        update.put("Image Caption", imageCaption);
                        update.put("Image Context", imageContext);
                        update.put("Image Priority", imagePriority);
                        update.put("FileName", fileName);
                        
                        // Create a new DAMLink record to associate the uploaded file with the desired repository record.
                        logDebug(CHANNEL_DAM_UPLOAD_AND_LINK, "Creating new DAMLink record: " + update);
                        // A positive id is the only success signal; the shared errors buffer is
                        // passed in and then logged when creation fails.
                        long newId = epimHelper.createItem("DAMLink", update, true, errors);
                        if (newId > 0)
                            // DAM Link record successfully created.
                            fileUploadedAndLinked = true;
                        else
                            // Failed to create the DAM Link record.
                            logError("Failed to create DAMLink record: " + errors );

    
                    }
                }
                else
                    logError("Failed to copy the file from " + filePath + " to=" + sourceFolder + "/" + fileName);
                
            }
            else
                logError("SourceFolder not found");
            
        }

        // errorMsg is written in both branches, so callers always find the parameter set, holding
        // whatever was appended to errors.
        if (fileUploadedAndLinked) {
            outputParameters.put("uploadAndLinkStatus", "SUCCESS");
            outputParameters.put("errorMsg", errors.toString());
        }
        else {
            outputParameters.put("uploadAndLinkStatus", "FAIL");
            outputParameters.put("errorMsg", errors.toString());
        }


        return fileUploadedAndLinked;
    }

}
