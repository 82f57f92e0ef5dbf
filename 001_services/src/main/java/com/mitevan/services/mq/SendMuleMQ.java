/*
 * Sends each string in an input list as its own message on a queue, sharing one communications
 * manager per queue name through a static map. initialize builds and configures that manager from
 * the registry map the first time a queue name is seen, then opens its connection unless it
 * already has a sender. processMessage looks the manager up by the MQ_Name registry property,
 * optionally writes each message to a file, sends it, and closes the connection when lastMessage
 * is true. Both methods write lines to a per-queue report log, and initialize must have created
 * the manager for that queue name before processMessage can send anything.
 */
package com.mitevan.services.mq;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class SendMuleMQ extends BaseCustomSendMQ{

	private final static String MESSAGE_BODY_NAME = "messageBodyName";
	private final static String INTERNAL_RECORD_ID_NAME = "internalRecordIdName";

	/**
	 * Static, so every instance in the JVM shares the same manager and connection for a given
	 * queue name.
	 */
	private static ConcurrentHashMap<String, MQCommunicationsManager> mqCommMgrs = 
			new ConcurrentHashMap<String, MQCommunicationsManager>();


	public String getDescription() {
		StringBuffer description = new StringBuffer();

		description.append("Sends a message on a MULE QUEUE for each message in the designated message body object.");

		return description.toString();
	}

	public void getArguments() {

		addArgument(MESSAGE_BODY_NAME, "Property name containing message body, which is expected to be an ArrayList with one element per message.  Each message will be sent to MULE in a separate payload/message.");
		addArgument(INTERNAL_RECORD_ID_NAME, "Identifies the results name of the collection containing internal record IDs corresponding to the messages that were generated.  This ID is used to manage the Syndication Status and possibly other implementatio-specific operations, such as adding the Validation Level to the Change List");
	}

	public void getErrorCodes() {

		addErrorCode(-1, "Send failed");
	}

	public void initialize() {
		//get the mqRegistry
		HashMap<String, String> mqRegistry = getMqRegistryMap();
		logDebug("mqRegistry=" + mqRegistry);
		
		String queueName = mqRegistry.get("MQ_Name");
		
		// An existing manager is reused as is, so registry values read on later calls never
		// reconfigure it.
		MQCommunicationsManager mqCommMgr = mqCommMgrs.get(queueName);
		if (mqCommMgr == null) {
			mqCommMgr = new MQCommunicationsManager();

			//addMQCommMgr to Map
			mqCommMgrs.put(queueName, mqCommMgr);
			//set hostname
			mqCommMgr.setQueueManagerHostname(mqRegistry.get("MQ_Manager_Host_Name"));
			
			//port
			int mqPort = 0;
			// A missing or non-numeric port makes parseInt throw, which is caught and leaves the
			// port at 0.
			String mqPortString = mqRegistry.get("MQ_Port");
			try {
				mqPort = Integer.parseInt(mqPortString);
			} catch (Exception e) {
				logError("Failed to parse the port: " + mqPortString);
			}
			mqCommMgr.setQueueMgrPort(mqPort);
			// queue manager name
			mqCommMgr.setQueueManager(mqRegistry.get("MQ_Queue_Manager_Name"));
			
			//MQ_Channel_Name
			mqCommMgr.setChannelName(mqRegistry.get("MQ_Channel_Name"));
			
			//check that a password exists
			String mqPassword = mqRegistry.get("MQ_Password");
			// User name and password are set only when a non-empty password is present; otherwise
			// the user name is ignored.
			if(mqPassword != null && mqPassword.length() > 0) {
				mqCommMgr.setEnabledPassword(true);
				
				// set uname
				mqCommMgr.setMQUser(mqRegistry.get("MQ_User_Name"));
						
				// set pswd
				mqCommMgr.setMQPswd(mqRegistry.get("MQ_Password"));
			}
			
			
			//queue name
			mqCommMgr.setQueueName(mqRegistry.get("MQ_Name"));
		} 
		
		PrintWriter reportWriter = getReport(queueName);

		
		// Opening is attempted only when the manager has no sender, so a second initialize for the
		// same queue reports the open connection instead of opening another.
		if (mqCommMgr.getQueueSender() == null) {
			if (mqCommMgr.openConnection() == true) {
				reportWriter.println("Opened connection for queue: " + mqCommMgr.getQueueName());
			} else {
				reportWriter.println("Failed to opened connection for queue: " + mqCommMgr.getQueueName());			
			}
		
		} else {
			reportWriter.println("Connection already open for queue: " + mqCommMgr.getQueueName());
		}
		
		reportWriter.close();
	}
	
	/**
	 * Returns how many messages were handed over successfully; empty bodies, failed sends, thrown
	 * exceptions and runs with sending disabled add nothing to the count.
	 */
	public long processMessage(HashMap<String, Object> inData,boolean lastMessage,
			HashMap<String, Object> outData,StringBuffer errors) {

		//get the params
		String messageBodyName = getArg("messageBodyName");
		String internalRecordIdName = getArg("internalRecordIdName");
		
		String mqSendEnabled = getRegistryProperty("MQ_Send_Enabled");
		String mqLoggingEnabled = getRegistryProperty("MQ_Logging_Enabled");
		
			boolean send = false;
		// Only the exact, case-sensitive value "Yes" turns sending or file logging on; null or any
		// other value leaves them off.
		if (mqSendEnabled != null && mqSendEnabled.equals("Yes")) {
			send = true;
		}
		
		boolean log = false;
		if (mqLoggingEnabled != null && mqLoggingEnabled.equals("Yes")) {
			log = true;
		}
		
		
		String streamName = getRegistryProperty("MQ_Stream_Name");
		String queueName = getRegistryProperty("MQ_Name");

		logDebug("MQ Stream=" + streamName + " Queue Name=" + queueName + "  Message body name=" + messageBodyName + " internalRecordIdName=" + internalRecordIdName);
		// should be an array list
		ArrayList<String> messages = (ArrayList<String>) inData.get(messageBodyName);
		ArrayList<String> internalRecordIds = (ArrayList<String>) inData.get(internalRecordIdName);

		long messageCount = 0;
		if(messages != null) {
			messageCount = messages.size();
		}
		
		//Status message
		logDebug("Messages to be processed= " + messageCount);
		
		long messagesSent = 0;
		
		//obtain the comm manager
		MQCommunicationsManager mqCommMgr = mqCommMgrs.get(queueName);
		PrintWriter reportWriter = getReport(queueName);
		
		if (mqCommMgr != null) {
			
			if (messages != null && messages.size() > 0) {
						
				for (int m=0; m<messages.size(); m++) {
	
					String message = messages.get(m);
					String internalRecordId = null;
					
					// the internal record id at the same index belongs to this message, if present
					if (internalRecordIds != null && m < internalRecordIds.size()) {
						internalRecordId = internalRecordIds.get(m);
					} 
						
					if (message != null && message.trim().length() > 0) {
						String recordId = "";
						// A non-empty record ID is wrapped in underscores for the file name, e.g.
						// "42" becomes "_42_"; otherwise nothing is inserted.
						if(internalRecordId != null && internalRecordId.length() > 0) {
							recordId = "_" + internalRecordId + "_";
						}
						logDebug("internalRecordId=" + internalRecordId + " recordId=" + recordId);
						
						// write out the message to a file
						String messageFileName = "MQ_Out_" + streamName.replaceAll("[^\\w .-]+", "_") + recordId + fileTimestampFormat.format(new Date()) + "_" + m + "_" + System.currentTimeMillis() + ".xml";
						reportWriter.println(fileTimestampFormat.format(new Date()) + ": Sending message: " + messageFileName);
						
						if(log) {
							PrintWriter xmlWriter = newOutput(mqDirectoryName, messageFileName, "UTF-8", false);
							if (xmlWriter != null) {
								xmlWriter.println(message);
								closeOutput(xmlWriter);
							} 
						}
						
						if(send) {
							
							logDebug("Inside send");
							
							try {
								reportWriter.println(fileTimestampFormat.format(new Date()) + ": Sending message on queue: " + mqCommMgr.getQueueName());
								if (mqCommMgr.sendMessage(message) == true) {
									reportWriter.println(fileTimestampFormat.format(new Date()) + ": Message Sent.");
								} else {
									reportWriter.println(fileTimestampFormat.format(new Date()) + ": Failed to Send Message.");
									// A failed send skips the status update and the sent count for
									// this message, and the loop moves on to the next one.
									continue;
								}
	
								//update syndication status
								if(internalRecordId != null) {
									// The status "U" is recorded only after a successful send and
									// only when the message has a record ID.
									BaseMQ.updateSyndicationStatus(queueName, internalRecordId, "U", getLogger());
								}
								
								messagesSent++;
								
							} catch (Exception e) {
								reportWriter.println(fileTimestampFormat.format(new Date()) + ": Failed to process message: " + e.getMessage());
								logError("Failed to process message: " + e.getMessage());
								e.printStackTrace();
							} 
						} else {
							reportWriter.println(fileTimestampFormat.format(new Date()) + ": MQ_Send_Enabled = No - Message not sent.");
							logDebug("MQ_Send_Enabled = No - Message not sent");
						}
						
					} else {
						logError("Message body empty - Message not sent");
						reportWriter.println(fileTimestampFormat.format(new Date()) + ": Message body empty - Message not sent");
					}
				}
	
			} else {
				logError("No messages to send - should not have been called");
			}
			// Closing runs even when the list was empty, and it acts on the shared manager, so
			// every instance using this queue name loses the connection.
			if (lastMessage == true) {
					reportWriter.println(fileTimestampFormat.format(new Date()) + ": Last message sent - closing connection.");
					mqCommMgr.closeConnection();
			}
		} else {
			logError("MQ Manager for queue " + queueName + " not found.");
		}
				
		
		closeOutput(reportWriter);
		
		return messagesSent;
	}

	/**
	 * Builds the per-queue report writer, e.g. queue "ORDERS" writes to "MQ_Outbound_ORDERS.log"
	 * in the MQ directory.
	 */
	private PrintWriter getReport(String queueName) {
		String fileName = "MQ_Outbound_" + queueName + ".log";
		
		PrintWriter reportWriter = newOutput(mqDirectoryName, fileName,
		"UTF-8", true);
		return reportWriter;
	}
}
