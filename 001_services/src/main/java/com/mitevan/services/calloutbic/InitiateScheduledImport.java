/*
 * Starts one import job for each name in a comma-separated list of scheduled imports, using
 * ScheduledActivitiesHelper.executeImportJob. Each job receives a map of attribute updates. By
 * default the map holds a fresh random UUID under Parameter1, and all the UUIDs are collected into
 * an output string. If the first importAttributeName input is filled in, the map holds the
 * supplied name/value pairs instead and no UUIDs are made. The overall SUCCESS or FAIL result and
 * the collected error text are returned through output parameters.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.util.ScheduledActivitiesHelper;

import java.util.HashMap;
import java.util.UUID;

/**
 *
 *  Generate random number and create corresponding Import job for each scheduled import in the input parameter.
 *
 */
public class InitiateScheduledImport extends BaseCalloutBic implements CustomCalloutBic
{
  /**
   * Input key for the list of import names; a missing or blank value sets FAIL before any job is
   * started.
   */
  private static final String SCHEDULED_IMPORTS         = "ScheduledImports";
  /**
   * Output key for the collected UUIDs, built as ":" plus each UUID in turn, so two imports give
   * ":u1:u2". It stays empty in attribute mode.
   */
  private static final String SCHEDULED_IMPORTS_PARAMETERS1 = "ScheduledImportsParameters";
  private static final String INITIATE_STATUS            = "action";
  private static final String ERROR_MESSAGES             = "errMsg";
  private static final String CHANNEL_INITIATE_SCHEDULED_IMPORTS = "Initiate Scheduled Import BIC";

  private static final String IMPORT_ATTRIBUTE_GROUP     = "importAttribute";
  /**
   * Name and value inputs are paired by the index appended to these prefixes, from 0 up to
   * MAX_IMPORT_ATTRIBUTES - 1.
   */
  private static final String IMPORT_ATTRIBUTE_NAME      = "importAttributeName_";
  private static final String IMPORT_ATTRIBUTE_VALUE     = "importAttributeValue_";
  private static final int    MAX_IMPORT_ATTRIBUTES      = 20;

  /**
   * Get the description of this custom callout BIC.
   */
  public String getDescription()
  {
    return "Initiate scheduled imports by sending in an input parameter of comma-delimited list of scheduled imports. Random UUID numbers are generated for each scheduled import and result stored in Parameter1 for each corresponding scheduled import for later scheduled import job status tracking.  " +
           "If the optional name/value pairs are defined, the Parameter1 attribute is NOT populated with the UUID.  Instead only the designated attributes are updated with the specified values.";
  }

  /**
   * Define the input parameters to this custom callout BIC.
   */
  public void setInputParameters()
  {
    addInputParameter(SCHEDULED_IMPORTS,
                      "Comma-delimited list of scheduled imports to initiate.",
                      null,    // options - String[]
                      null,    // code set - String
                      null,    // default value - String
                      false,   // required - boolean
                      1, // max values - int
                      null);
    addInputParameter(IMPORT_ATTRIBUTE_NAME,
                      "Name of the Scheduled Import Attribute to be updated with importAttributeValue_<number>.  If the first field is defined, the UUID is not generated and instead only the specified name/value pairs are updated in the designated attributes in the Import job being launched.",
                      null,    // options - String[]
                      null,    // code set - String
                      null,    // default value - String
                      false,   // required - boolean
                      MAX_IMPORT_ATTRIBUTES, // max values - int
                      IMPORT_ATTRIBUTE_GROUP);
    addInputParameter(IMPORT_ATTRIBUTE_VALUE,
            "Name of the Scheduled Import Attribute to be updated with importAttributeValue_",
            null,    // options - String[]
            null,    // code set - String
            null,    // default value - String
            false,   // required - boolean
            MAX_IMPORT_ATTRIBUTES, // max values - int
            IMPORT_ATTRIBUTE_GROUP);
  }

  /**
   * Define the output parameters from this custom callout BIC.
   */
  public void setOutputParameters()
  {
    addOutputParameter(SCHEDULED_IMPORTS_PARAMETERS1, "Colon-delimited list of Parameter1s for each corresponding inputs of Scheduled Imports");
    addOutputParameter(INITIATE_STATUS, "Results of e-mail send operation (success or fail)");
    addOutputParameter(ERROR_MESSAGES, "Detailed error message if action is fail");
  }

  /**
   * Implement the BIC logic for this callout point.
   */
  public boolean processWorkItem(Work work,
                                 HashMap<String, String> inputProperties,
                                 HashMap<String, String> outputParameters,
                                 StringBuffer errors)
  {
    logDebug(CHANNEL_INITIATE_SCHEDULED_IMPORTS, "Inside processWorkItem.");
    String scheduledImports = getParameter(inputProperties, SCHEDULED_IMPORTS, null);
    StringBuffer errMsgBuf = new StringBuffer();
    String  scheduledImportsParameters = "";

    String action     = "SUCCESS";

    try {
      if( scheduledImports != null && scheduledImports.trim().length() > 0  ) {

        // Entries are not trimmed, so "A, B" passes " B" as the second import name.
        String[] scheduledImportsList = scheduledImports.split(",");

        for (String schedImportName : scheduledImportsList) {
          // A new map is made for each import, so one job's updates never carry into the next.
          HashMap  importJobUpdate = new HashMap();

          //  Check for the presence of IMPORT_ATTRIBUTE_NAME attribute to determine whether or not to create UUID
          String firstAttribute = getParameter(inputProperties, IMPORT_ATTRIBUTE_NAME + "0", null);

          // The same index-0 input is read on every pass, so the choice between UUID mode and
          // attribute mode is the same for every import in the list.
          if( firstAttribute != null && firstAttribute.length() > 0 ) {
            // All twenty indexes are read and put into the map, whether or not an input was
            // supplied for them.
            for (int i = 0; i < MAX_IMPORT_ATTRIBUTES; i++) {
              String attributeName  = getParameter(inputProperties, IMPORT_ATTRIBUTE_NAME+i, null);
              String attributeValue = getParameter(inputProperties, IMPORT_ATTRIBUTE_VALUE+i, null);
              importJobUpdate.put(attributeName,attributeValue);
            }
          }
          else {
            String param = UUID.randomUUID().toString();
            importJobUpdate.put("Parameter1",param);
            scheduledImportsParameters = scheduledImportsParameters + ":" + param;
          }

          // A failed job sets FAIL but the loop goes on with the remaining imports. The errors
          // buffer is flattened to one line before it is added to the message.
          if( !ScheduledActivitiesHelper.executeImportJob( schedImportName, importJobUpdate, true, errors) ) {
            action     = "FAIL";
            errMsgBuf.append("**** Failed to create Import Job: " + errors.toString().replace('\n', ' ')  + " ");
          }



        }

      }
      else {
        action = "FAIL";
        errMsgBuf.append("**** Missing Mitevan.properties key: ScheduledImports. ");
      }
    }
    catch(Exception e){
      // Any exception ends the loop, so the imports after the one being handled are not started.
      action = "FAIL";
      errMsgBuf.append("Error: " + e.getMessage() + " ");
    }

    outputParameters.put(ERROR_MESSAGES, errMsgBuf.toString());
    outputParameters.put(SCHEDULED_IMPORTS_PARAMETERS1, scheduledImportsParameters);
    outputParameters.put(INITIATE_STATUS, action);
    // Always returns true; success or failure reaches the caller only through the action output.
    return true;
  }
}
