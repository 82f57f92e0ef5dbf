/*
 * Launches a named scheduled export through ScheduledActivitiesHelper, after gathering up to ten
 * property overrides from numbered name/value input pairs. processWorkItem builds an override map,
 * passes it with the export name to executeExportJob, and writes the action and errMsg outputs. A
 * blank export name fails without calling the helper.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.util.ScheduledActivitiesHelper;

import java.util.HashMap;

/**
 * <p><b>Class:</b> InitiateScheduledExport.</p>
 * <p>
 * Class that is responsible for initiating a scheduled export, overriding the listed 
 * scheduled export properties with the supplied values.
 * 
 */
public class InitiateScheduledExport extends BaseCalloutBic implements CustomCalloutBic
{


	///////////////////////////
	// Class Constants
	///////////////////////////

	private static final String SCHEDULED_EXPORT_NAME            = "scheduledExportName";
	private static final String KEY_NAME               = "keyName";
	private static final String KEY_VALUE              = "keyValue";
	private static final String KEYS = "keys";

	/**
	 * Limits the override pairs to indexes 0 to 9. The same limit sets the input count in
	 * setInputParameters and bounds the loop in processWorkItem.
	 */
	private static final int 	MAX_KEYS = 10;

	private static final String INITIATE_STATUS = "action";
	private static final String ERROR_MESSAGES = "errMsg";

	// For logging message.
	private static final String CHANNEL_INITIATE_SCHEDULED_EXPORTS = "Initiate Scheduled Export BIC";



	///////////////////////////
	// Abstract Method Overrides
	///////////////////////////

	@Override
	public String getDescription()
	{
		return "Initiate a scheduled export by overlaying the listed properties.";
	}

	@Override
	public void setInputParameters()
	{
		addInputParameter          (SCHEDULED_EXPORT_NAME, "Name of scheduled export to be initiated.  Must exactly match the Export Name in a Scheduled Export record.", null, null, null, true, 1, null);
		// Name and value are declared with the same MAX_KEYS count and the same keys group;
		// processWorkItem pairs them by numeric suffix.
		addInputParameter          (KEY_NAME,    "Name of scheduled export property to override.", null, null, null, false, MAX_KEYS, KEYS);
		addInputParameter          (KEY_VALUE,   "Value for the corresponding of scheduled export property to override.", null, null, null, false, MAX_KEYS, KEYS);
	}

	@Override
	public void setOutputParameters()
	{
		addOutputParameter        (INITIATE_STATUS, "Results of export operation (success or fail)");
		addOutputParameter        (ERROR_MESSAGES, "Detailed error message if action is fail");
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean processWorkItem(Work work, HashMap<String,String> inputProperties, 
			HashMap<String,String> outputParameters, StringBuffer errors)
	{
		boolean itemProcessed = true;

		logDebug(CHANNEL_INITIATE_SCHEDULED_EXPORTS, "Inside processWorkItem.");

		String scheduledExportName = getParameter(inputProperties, SCHEDULED_EXPORT_NAME, null);

		StringBuffer errMsgBuf = new StringBuffer();

		HashMap exportJobUpdate = new HashMap();

		String scheduledImportsParameters = "";
		String action = "SUCCESS";
		try
		{

			if (scheduledExportName != null && scheduledExportName.trim().length() > 0)
			{
				// Example: keyName3=status with keyValue3=done puts status mapped to done into the
				// map. A blank name skips its pair, a missing value is stored as null, and a
				// repeated name keeps the value from the higher index.
				for (int i=0; i < MAX_KEYS; i++)
				{
					String key = inputProperties.get(KEY_NAME + i);  // Assumes key name contains numeric suffix(i) identifying index of key name/value pair
					String value = inputProperties.get(KEY_VALUE + i);  // Assumes corresponding value name contains numeric suffix(i) identifying index of key name/value pair
					if(key != null && key.trim().length() > 0)
					{
						exportJobUpdate.put(key, value);
					}
				}
				
				// On false, the helper's text in errors is copied into errMsg with line breaks
				// turned into spaces; that buffer belongs to the caller and may already hold
				// earlier text.
				if(!ScheduledActivitiesHelper.executeExportJob(scheduledExportName, exportJobUpdate, true, errors))
				{
					action = "FAIL";
					errMsgBuf.append("**** Failed to create Import Job: " + errors.toString().replace('\n', ' ') + " ");
				}
			}
			else
			{
				// Only this path returns false; helper failures and exceptions set action to FAIL
				// but still return true.
				itemProcessed = false;
				action = "FAIL";
				errMsgBuf.append("**** Missing Mitevan.properties key: " + SCHEDULED_EXPORT_NAME + ". ");
			}
		}
		catch (Exception ex)
		{
			// The exception message is recorded, but itemProcessed keeps its value of true.
			action = "FAIL";
			errMsgBuf.append("Error: " + ex.getMessage() + " ");
		}
		outputParameters.put(ERROR_MESSAGES, errMsgBuf.toString());
		outputParameters.put(INITIATE_STATUS, action);
		return itemProcessed;
	}


}
