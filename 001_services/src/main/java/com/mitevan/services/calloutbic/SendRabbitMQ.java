/*
 * Workflow step that publishes one message to a named RabbitMQ queue through AMQPHelper. It opens
 * the queue by name, sends the message with a content type that defaults to application/xml, and
 * reports the result in messageSent and messageSendStatus. Opening and sending are separate steps
 * with their own error handling. Any failure, including a blank queue name, makes processWorkItem
 * return false.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.util.AMQPHelper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

/**
 * Send a message on a RabbitMQ queue.
 */
public class SendRabbitMQ extends BaseCalloutBic implements CustomCalloutBic {

	// Input Parameters
	private static final String QUEUE_NAME = "queueName";
	private static final String MESSAGE = "message";


	// Output Parameters
	private static final String MESSAGE_SEND_STATUS = "messageSendStatus";
	private static final String MESSAGE_SENT = "messageSent";
	
	private static final String SEND_RABBIT_MQ_BIC = "Send RabbitMQ BIC";
	/**
	 * Used as the input parameter key, so the workflow must supply the value under this exact
	 * name, space included.
	 */
	private static final String CONTENT_TYPE = "Content Type";
	
	@Override
    public String getDescription() {
		return "Send a message on the designated Rabbit MQ queue.";
    }

	@Override
	public void setInputParameters() {
		// Registered as optional, but processWorkItem still fails the step when this value is
		// blank.
		addInputParameter(QUEUE_NAME, "Name of the Rabbit MQ Queue.", null, null, null, false, 1, null);
		addInputParameter(MESSAGE, "Message to be sent.", null, null, null, true, 1, null);
		addInputParameter(CONTENT_TYPE, "Content type of Message."
				+ "(e.g. application/xml, application/json, application/octet-stream, application/x-www-form-urlencoded, application/zip,"
				+ " text/plain, text/html)",
				null, null, null, false, 1, null);
	}

	@Override
	public void setOutputParameters() {
		addOutputParameter(MESSAGE_SENT, "Set to true if message was sent successfully");
		addOutputParameter(MESSAGE_SEND_STATUS, "Detailed error message if message was not sent successfuly");
	}

	@Override
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters, StringBuffer errors) {
		
		// Stays true only if the queue opened and the send succeeded; each failure branch sets it
		// false, and it becomes the return value.
		boolean nonFatalError = true; 

		logDebug(SEND_RABBIT_MQ_BIC, "Inside processWorkItem.");

    	String queueName = getParameter(inputProperties, QUEUE_NAME, null);
    	String message = getParameter(inputProperties, MESSAGE, null);
    	String contentType = getParameter(inputProperties, CONTENT_TYPE, null);

		logDebug(SEND_RABBIT_MQ_BIC, "queueName="+queueName+"  message="+message+ " contentType="+contentType);
    	
		// Falls back so that sendMessage always receives a non-empty content type.
		if(contentType == null || contentType.isEmpty()) {
			contentType = "application/xml";
		}
		
    	// Whitespace-only names count as missing: "  " goes to the else branch and yields "Queue
    	// name not defined."
    	if (queueName != null && queueName.trim().length() > 0) {
    		AMQPHelper qHelper = null;
    		try {
				qHelper = AMQPHelper.getQueue(queueName);
			} catch (UnrecoverableKeyException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException
					| CertificateException | IOException | TimeoutException e) {
				outputParameters.put(MESSAGE_SENT, "false");
	    		outputParameters.put(MESSAGE_SEND_STATUS, "Failed to open queue: " + queueName + ": " + e.getMessage());
	    		nonFatalError = false;
				e.printStackTrace();
			}
    		
    		// qHelper stays null when getQueue threw, so the send is skipped and the failure
    		// output written in the catch above is kept.
    		if (qHelper != null) {  // if queue has been opened successfully, send the message on the queue
    			try {
					qHelper.sendMessage(message, contentType);
					outputParameters.put(MESSAGE_SENT, "true");
		    		outputParameters.put(MESSAGE_SEND_STATUS, "Message sent.");
				} catch (UnrecoverableKeyException | KeyManagementException | NoSuchAlgorithmException
						| KeyStoreException | CertificateException | IOException | TimeoutException e) {
					outputParameters.put(MESSAGE_SENT, "false");
		    		outputParameters.put(MESSAGE_SEND_STATUS, "Failed to send message on queue: " + queueName + ": " + e.getMessage());
		    		nonFatalError = false;
					e.printStackTrace();
				}
    		}
    	} else {
    		outputParameters.put(MESSAGE_SENT, "false");
    		outputParameters.put(MESSAGE_SEND_STATUS, "Queue name not defined.");
    		nonFatalError = false;
    	}
        return nonFatalError;
	}

}
