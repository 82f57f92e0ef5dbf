/*
 * Runs one pass of inbound message queue processing through MessageQueueEPXHelper and reports its
 * outcome through output parameters; it takes no inputs.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.mq.MessageQueueEPXHelper;

import java.util.HashMap;
import java.util.Hashtable;

/*
 * 
 * 
 * Name of the class: InboundMQBicHelper 
 * 
 * Description of the class: Launcher class for InboundMQBicHelper agent which processes the inbound message queue messages.
 */
public class InboundMQBicHelper extends BaseCalloutBic implements CustomCalloutBic {

        private static final String Inbound_MQName = "InboundMQName";
	private static final String Repository_Name = "RepositoryName";
	private static final String Import_Template_Name = "ImportTemplateName";
	
	//output parameters
	private static final String Generated_Import_File_Name = "GeneratedImportFileName";
	
	private static final String Import_Job_Id = "ImportJobId";
	private static final String STATUS = "InboundMQStatus";
	private static final String ERROR_MESSAGES = "InboundMQErrMsg";

	// For logging message.
	private static final String CHANNEL_InboundMQBicHelper = "InboundMQBicHelper";
	

	@Override
	public String getDescription() {
		return "This InboundMQBicHelper ... " ;
	}

	/**
	 * No inputs are declared, and processWorkItem hands the helper an empty property map.
	 */
	@Override
	public void setInputParameters() {
	}

	@Override
	public void setOutputParameters() {
		addOutputParameter(Generated_Import_File_Name, "the name of the import file name generated from selected MQ");
		addOutputParameter(STATUS, "Results of unlockAction (SUCCESS or FAIL)");
		addOutputParameter(ERROR_MESSAGES, "Detailed error message if unlockAction is FAIL");
		

	}

	@Override
	public boolean processWorkItem(Work work, HashMap<String,String> inputProperties, 
			                        HashMap<String, String> outputParameters, StringBuffer errors) {
		logDebug(CHANNEL_InboundMQBicHelper, "Inside processWorkItem.");
		// Stays null if the helper throws, and the status output below then becomes FAIL.
		Hashtable<String, String> ret=null;
		
		try
		{	
			HashMap curProperties = new HashMap();

			 // The helper returns a table, and its action entry becomes the InboundMQStatus
			 // output.
			 ret = MessageQueueEPXHelper.processInboundMessages(curProperties);



		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			errors.append(" ");
			errors.append("Failed  InboundMQ  Error: " + ex.getMessage());
		}

		outputParameters.put(ERROR_MESSAGES, errors.toString());
		// If the returned table has no action entry, Hashtable.get yields null and the status is
		// written as null.
		outputParameters.put(STATUS, ret != null ? ret.get("action") : "FAIL");
		
		// Always true, so success or failure is reported only through InboundMQStatus and
		// InboundMQErrMsg.
		return true;
	}

}
