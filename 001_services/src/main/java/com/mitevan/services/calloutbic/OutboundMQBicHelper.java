/*
 * Hands one work item's ID to MessageQueueEPXHelper's outbound message processing and reports the
 * returned action as the status. The status is FAIL when the call throws or returns nothing.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.mq.MessageQueueEPXHelper;

import java.util.HashMap;
import java.util.Hashtable;

public class OutboundMQBicHelper extends BaseCalloutBic implements CustomCalloutBic {
	/**
	 * output parameters
	 */
	private static final String STATUS = "OutboundMQStatus";
	private static final String ERROR_MESSAGES = "OutboundMQErrMsg";
	
	/**
	 * BIC-specific channels
	 */
	private static final String CHANNEL_OutboundMQBicHelper = "OutboundMQBicHelper";

	@Override
	public String getDescription() {
		return "This OutboundMQBicHelper ... workItemId";
	}
	
	@Override
	public void setInputParameters() {
    	addInputParameter("workItemId","ID of the work item",null,null,null,true,1,null);

	}
	@Override
	public void setOutputParameters() {	
		 addOutputParameter(STATUS, "Results(SUCCESS or FAIL)");
	     addOutputParameter(ERROR_MESSAGES, "Detailed error message if OutboundMQ is failed");
	    
	}
	@Override
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors) {
		logDebug(CHANNEL_OutboundMQBicHelper, "Inside processWorkItem.");
		 String workItemId = getParameter(inputProperties, "workItemId", null);
		Hashtable<String, String> ret = null;

		try {
			HashMap<String, String> curProperties = new HashMap<>();
			// The only property passed on is the work item ID.
			curProperties.put("workItemId", workItemId);
			MessageQueueEPXHelper mqh = new MessageQueueEPXHelper();
			ret = mqh.processOutboundMessages(null, curProperties);

		} catch (Exception ex) {
			ex.printStackTrace();
			errors.append(" ").append("Failed  InboundMQ  Error: " + ex.getMessage());
		}

		outputParameters.put("OutboundMQErrMsg", errors.toString());
		// The status is whatever the helper placed under "action", or FAIL if no result came back.
		outputParameters.put("OutboundMQStatus", ret != null ? ret.get("action") : "FAIL");

		// Always true, so failures are visible only through the two output parameters.
		return true;
	}
}
