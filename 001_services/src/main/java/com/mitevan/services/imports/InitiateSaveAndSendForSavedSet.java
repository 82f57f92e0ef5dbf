/*
 * Starts a save-and-send work item on a named workflow activity for a saved set. processFile first
 * checks the required arguments. It then looks up the repository, the saved set within it and the
 * user through EpimHelper, each lookup only if the previous one succeeded. Up to MAX_PROPERTIES
 * name/value argument pairs become work item properties, with reserved tokens replaced by the IDs
 * found, and EpimUtils.newWorkItem creates the item. The input file is never read; its name is
 * passed on unchanged unless the work item call fails.
 */
package com.mitevan.services.imports;

import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.User;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;

import java.util.HashMap;
import java.util.TreeMap;

/**
 *
 * This is a custom process file class that generates a work item for the specified work flow and property values.
 *
 */

public class InitiateSaveAndSendForSavedSet extends BaseCustomProcessFile
{

   /**
    * Argument keys read from args; PROPERTY_NAME and PROPERTY_VALUE get an index from 0 to 19
    * appended, e.g. propertyName0 and propertyValue0.
    */
   private static final String                 WORKFLOW_NAME       = "workflowName";
   private static final String                 ACTIVITY_NAME       = "activityName";
   private static final String                 WORK_ITEM_NAME      = "workItemName";
   private static final String                 SAVED_SET_NAME      = "savedSetName";
   private static final String                 USER_NAME           = "userName";
   private static final String                 REPOSITORY_NAME     = "repositoryName";
   private static final String                 PROPERTY_NAME       = "propertyName";
   private static final String                 PROPERTY_VALUE      = "propertyValue";
   /**
    * Reserved property values, matched exactly and case-sensitively, that are replaced by the
    * looked-up saved set, user or repository ID.
    */
   private static final String                 KEY_SAVED_SET_ID    = "%savedSetId%";
   private static final String                 KEY_USER_ID         = "%userId%";
   private static final String                 KEY_REPOSITORY_ID   = "%repositoryId%";
   private static final int                    MAX_PROPERTIES      = 20; //supports up to 20 workflow properties


   /**
    * Returns a description of this custom process file option.
    */
   public String getDescription()
   {
      return "Initiates a 'Save and Send' work item on the designated workflow and starting point for the designated saved set and the specified properties.  " +
      "Several reserved words can be specified for the property values: " +
      KEY_SAVED_SET_ID + " - indicates to use the ID for the saved set identified by the " + SAVED_SET_NAME + " property; " +
      KEY_USER_ID + " - use the ID for the user identified by the " + USER_NAME + " property; " +
      KEY_REPOSITORY_ID + " - use the ID for the repository identified by the " + REPOSITORY_NAME + " property" +
      "";
   }


   /**
    * Description of the argument to this custom process file option.
    */
   public void defineArguments()
   {
      addArgument(WORKFLOW_NAME, "Name of the workflow on which to create a work item.");
      addArgument(ACTIVITY_NAME, "Name of the starting point activity in the workflow.");
      addArgument(WORK_ITEM_NAME, "Name of the work item (optional).");
      addArgument(SAVED_SET_NAME, "Name of the saved set to be sent to the work flow.");
      addArgument(USER_NAME, "Login of the initiating user for the workflow (default is 'system').");
      addArgument(REPOSITORY_NAME, "Name of the repository containing the saved set.");
      // Registers propertyName0/propertyValue0 through propertyName19/propertyValue19.
      for(int i=0; i < MAX_PROPERTIES; i++)
      {
         addArgument(PROPERTY_NAME + i, "Name of work item property " + i);
         addArgument(PROPERTY_VALUE + i, "Value for work item property " + i);
      }
   }


   /**
    *  Creates a Save and Send work item for the designated workflow, activity, and saved set and using the
    *  specified property names and values.
    *
    * @param directoryName - name of the directory containing the file to be processed.
    * @param fileName - name of the file to be processed.
    * @param args - run time options for this program instance.
    * @param inactiveRecords - ignored
    * @param primaryKey - ignored
    * @param msgs - error messages returned here
    * @return the file name to be passed to the next process file option
    */
   public String processFile(String directoryName,
                             String fileName,
                             HashMap args,
                             HashMap inactiveRecords,
                             TreeMap primaryKey,
                             StringBuffer msgs)
   {

      // Becomes null only when newWorkItem fails; missing arguments and failed lookups are
      // reported in msgs alone, and the original name is still returned in those cases.
      String newFileName = fileName;
      EpimHelper epimHelper  = EpimHelper.getInstance();
      boolean validArgs = true;
      HashMap workItemProperties = new HashMap();
      HashMap properties = new HashMap();

      //get workflow parameters
      String workflowName = (String)args.get(WORKFLOW_NAME);
      // Every required argument is checked before anything else, so msgs lists all missing values
      // at once; workItemName is the only optional one.
      if (workflowName == null || workflowName.trim().length() == 0)
      {
         logError(msgs, "Value required for configuration property " + WORKFLOW_NAME);
         validArgs = false;
      }

      String activityName = (String)args.get(ACTIVITY_NAME);
      if (activityName == null || activityName.trim().length() == 0)
      {
         logError(msgs, "Value required for configuration property " + ACTIVITY_NAME);
         validArgs = false;
      }

      String workItemName = (String)args.get(WORK_ITEM_NAME);

      String savedSetName = (String)args.get(SAVED_SET_NAME);
      if (savedSetName == null || savedSetName.trim().length() == 0)
      {
         logError(msgs, "Value required for configuration property " + SAVED_SET_NAME);
         validArgs = false;
      }

      String userName = (String)args.get(USER_NAME);
      if (userName == null || userName.trim().length() == 0)
      {
         logError(msgs, "Value required for configuration property " + USER_NAME);
         validArgs = false;
      }

      String repositoryName = (String)args.get(REPOSITORY_NAME);
      if (repositoryName == null || repositoryName.trim().length() == 0)
      {
         logError(msgs, "Value required for configuration property " + REPOSITORY_NAME);
         validArgs = false;
      }
      String repositoryId = null;
      String savedSetId = null;
      String userId = null;

      if (validArgs)
      {
         //get Repository info
         Repository repository = epimHelper.getRepository(repositoryName);
         // The lookups run in order and stop at the first one that finds nothing, so only the
         // first failure is reported; the saved set is searched within the named repository.
         if (repository != null)
         {
            // IDs are kept as strings so they can directly replace reserved property values.
            repositoryId = "" + repository.getRepositoryId();
            SavedSet savedSet = epimHelper.getSavedSet(repositoryName, savedSetName);
            if (savedSet != null)
            {
               savedSetId = "" + savedSet.getSavedSetId();
               User user = epimHelper.getUser(userName);
               if (user != null)
               {
                  userId = "" + user.getUserId();
               }
               else
               {
                  logError(msgs, "User " + userName + " not found.");
                  validArgs = false;
               }
            }
            else
            {
               logError(msgs, "Saved Set " + savedSetName + " not found in repository " + repositoryName);
               validArgs = false;
            }
         }
         else
         {
            logError(msgs, "Repository " + repositoryName + " not found!");
            validArgs = false;
         }
      }

      if (validArgs)
      {
         //get workflow properties
         for(int i=0; i < MAX_PROPERTIES; i++)
         {
            String propertyName = (String)args.get(PROPERTY_NAME + i);
            if (propertyName != null && propertyName.trim().length() > 0)
            {
               String propertyValue = (String)args.get(PROPERTY_VALUE + i);
               if (propertyValue == null)
                  propertyValue = "";
               // E.g. propertyValue0 set to %savedSetId% with saved set ID 42 sends 42; any other
               // text, including the token in a different case, is sent as written.
               if (propertyValue.equals(KEY_REPOSITORY_ID))
                  propertyValue = repositoryId;
               else if (propertyValue.equals(KEY_SAVED_SET_ID))
                  propertyValue = savedSetId;
               else if (propertyValue.equals(KEY_USER_ID))
                  propertyValue = userId;
               // A name given at two indices keeps the value from the higher index, because that
               // pair is put later.
               workItemProperties.put(propertyName, propertyValue);
            }
         }

         //add work item to workflow
         logReport("Initiating work item on " + workflowName + "/" + activityName + "(" + workItemName + ") using: " + workItemProperties);
         // A blank name is turned into null before the call; an absent name is already null.
         if (workItemName != null && workItemName.trim().length() == 0)
         {
            workItemName = null;
         }
         StringBuffer errors = new StringBuffer();
         // Creates the item as userName with the collected properties; failure details collect in
         // errors, which goes only to the report, not to msgs.
         if (com.mitevan.services.util.EpimUtils.newWorkItem(userName, workItemProperties, workflowName, activityName, workItemName, errors))
         {
            //workflow item created
            logReport("Work item sent.");
         }
         else
         {
            logReport("Failed to send work item: " + errors);
            newFileName = null;
         }
      }

      return newFileName;
   }

}
