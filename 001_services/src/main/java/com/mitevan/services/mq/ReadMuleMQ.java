/*
 * Reads inbound messages from a queue through an MQCommunicationsManager, or from a single test
 * file when the readFile argument is set, and hands them in batches to a callback for processing.
 * initialize must run before readAndProcessMessage, because the read looks up the manager that
 * initialize caches by queue name; if none exists it logs an error and reads nothing. Each run
 * appends its progress to a per-queue log file and updates the stream's statistics at the end.
 */
package com.mitevan.services.mq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/** Read inbound messages from MULE MQ, or from a test file when one is configured, and process them.
 */
public class ReadMuleMQ extends BaseCustomReadMQ {

	/**
	 * Static, so one manager per queue name is shared by every reader in the JVM and outlives each
	 * run.
	 */
	private static HashMap<String, MQCommunicationsManager> mqCommMgrs = new HashMap<String, MQCommunicationsManager>();
	private final static String READ_FILE_KEY = "readFile";

	@Override
	public String getDescription() {
		StringBuffer description = new StringBuffer();
		
		description.append("Reads a specified number of inbound messages with specified batch size " +
							"on a MULE QUEUE, and call a specified message process callback class to " +
							"process the messages. ");

		return description.toString();
	}

	@Override
	public void getArguments() {
		addArgument(READ_FILE_KEY, "Fully-qualified path to test file if defined.  Otherwise read from MULE. ");
	}


	@Override
	public void getErrorCodes() {
		addErrorCode(-1L, "Read failed");
	}

	@Override
	public void initialize() {
		//before the read, fire up a MQ Communications Manager based on the mqRegistry variables  
		HashMap<String, String> mqRegistry = getMqRegistryMap();
		logDebug("mqRegistry=" + mqRegistry);
		
		String queueName = mqRegistry.get("MQ_Name");
		MQCommunicationsManager mqCommMgr = mqCommMgrs.get(queueName);
		
		// Only the first initialize for a queue name configures a manager; later registry changes
		// for the same name are not applied.
		if(mqCommMgr == null) {
			mqCommMgr = new MQCommunicationsManager();
			mqCommMgrs.put(queueName, mqCommMgr);

			mqCommMgr.setQueueManagerHostname(mqRegistry.get("MQ_Manager_Host_Name"));
			int mqPort = 0;
			String mqPortString = mqRegistry.get("MQ_Port");
			
			try {
				// A missing or non-numeric port is logged and leaves the port at 0.
				mqPort = Integer.parseInt(mqPortString);
			} catch (Exception e) {
				logError("Failed to parse the port: " + mqPortString);
			}
				
			mqCommMgr.setQueueMgrPort(mqPort);
			mqCommMgr.setQueueManager(mqRegistry.get("MQ_Queue_Manager_Name"));
			mqCommMgr.setChannelName(mqRegistry.get("MQ_Channel_Name"));

			String mqPassword = mqRegistry.get("MQ_Password");

			// Authentication is enabled only when a non-empty password is configured.
			if (mqPassword != null && mqPassword.length() > 0) {
				mqCommMgr.setEnabledPassword(true);
				mqCommMgr.setMQUser(mqRegistry.get("MQ_User_Name"));
				mqCommMgr.setMQPswd(mqRegistry.get("MQ_Password"));
			}

			mqCommMgr.setQueueName(mqRegistry.get("MQ_Name"));
		}
	}

	
	@Override
	public long readAndProcessMessage(long maxSize, long batchSize, BaseCustomInboundMQMsgProc processMsgCallBackClass, HashMap<String, String> mqReadArgs, HashMap<String, Object> outData, StringBuffer errors) {
		long readMsgCount = 0;
		String streamName = getRegistryProperty("MQ_Stream_Name");
		String queueName = getRegistryProperty("MQ_Name");
		logDebug("MQ Stream=" + streamName + " Queue Name=" + queueName);
		
		String testFile = getArg(READ_FILE_KEY);		//when set, messages are read from this test file instead of the queue
		
		MQCommunicationsManager mqCommMgr = mqCommMgrs.get(queueName);
		long curBatchSize = batchSize;
		// A batch size of zero or less is treated as 1, so each fetch asks for at least one
		// message; the callback still receives the original batchSize.
		if (curBatchSize <= 0) {
			curBatchSize = 1;
		}
		// A maxSize of 0 means no limit; a negative value makes the method read nothing and return
		// 0.
		if(mqCommMgr == null || maxSize < 0) {
			if(mqCommMgr == null) {
				logError("MQ Manager not defined for Queue: " + queueName);
			} else {
				logError("Since maxSize is set to "+maxSize+" so no messages to read  - should not have been called");
			}
		} else {
			String logFileName = "MQ_Inbound_" + queueName + ".log";
			PrintWriter reportWriter = newOutput(mqDirectoryName, logFileName, "UTF-8", true);
			reportWriter.println(fileTimestampFormat.format(new Date()) + ": Start: ");
			
			ArrayList<String> msgList = null;
					
			String msg = "";

			long batchId = 0;
			boolean hasMessageFlag = true;

			StringBuffer errBuf = new StringBuffer();
			boolean isFirstBatch = true;
			long readCount=0;
			long processCount=0;
			
			// This map is shared by every callback invocation in this run, so the callback can
			// keep state between batches.
			HashMap<String, Object> workingDataMap = new HashMap<String,Object>();
			//read messages only as long as there are message(s) in the MULE queue
			while(((maxSize==0) || readMsgCount<maxSize) && hasMessageFlag){
				
				try {
					logDebug("Read up to " + curBatchSize + " messages from inbound queue.");
					startRead();
					// With a test file, the whole file becomes one message and the loop ends after
					// this pass.
					if ((testFile != null) && testFile.trim().length() > 0) {
						readCount=0;
						String message = readTestFile(testFile);
						hasMessageFlag = false;		//the test file is read only once
						if ((message != null) && (message.trim().length() > 0)) {
							reportWriter.println("Test File Source: " + testFile);
							msgList=new ArrayList<String>();
							msgList.add(message);
							readCount=msgList.size();
						}
					} else {
						msgList = mqCommMgr.fetchMessageList(curBatchSize);
						readCount=0;
						if(msgList!=null) {
							readCount=msgList.size();
						}
					}
					stopRead(readCount);	
					logDebug("Read " + readCount + " messages from inbound queue.");

					//sufficient amount of message(s) read that warrant a call to the class 
					if(readCount > 0 && (readCount >= curBatchSize) ) {
						
						//Update the counters 
						readMsgCount = msgList.size() + readMsgCount;
						batchId++;
						
						logDebug("Process messages from inbound queue.");
						startProcess();
						processCount = (processMsgCallBackClass.processInboundMsgs(msgList, batchId, batchSize, isFirstBatch, false, mqReadArgs, workingDataMap, reportWriter, errBuf));
						stopProcess(processCount);
						logDebug("Processed " + processCount + " messages from inbound queue.");
						
						//Reset isFirstBatch
						isFirstBatch = false;
						
						//Clear the msgList
						msgList.clear(); msgList = null;
					} else {
						// A short batch ends the loop but stays in msgList, so the final call
						// below processes it. For example, with a batch size of 10 and 25 messages
						// waiting, batches 1 and 2 are processed here and the last 5 go out as
						// batch 3.
						hasMessageFlag = false;
					}
				} catch(Exception e) {
						reportWriter.println(fileTimestampFormat.format(new Date()) + ": failed to get message: " + e.getMessage());
						e.printStackTrace();
						errBuf.append(e.getMessage());
						// Any read or processing error stops the loop; its message goes to the
						// report file and errBuf, not to the caller's errors.
						hasMessageFlag = false;
				}
			}//~while
			
			// msgList is null after a full batch has been processed or after a fetch returned
			// null, so an empty list replaces it.
			if(msgList==null){
				msgList=new ArrayList<String>();
			}
			//Update the counters 
			readMsgCount = msgList.size() + readMsgCount;
			// The final call is made whenever anything was read in this run, even if msgList is
			// now empty. With exactly 20 messages and a batch size of 10, the callback gets batch
			// 3 with no messages.
			batchId++;
			
			//send any messages on the msgList to be processed
				if(readMsgCount>0 || msgList.size() >0 ) {
					logDebug("Process last batch of messages(" + msgList.size() + ") from inbound queue.");
					startProcess();
					processCount = ((processMsgCallBackClass.processInboundMsgs(msgList, batchId, batchSize, isFirstBatch, false, mqReadArgs, workingDataMap, reportWriter, errBuf)));
					stopProcess(processCount);
					
					//Reset isFirstBatch
					isFirstBatch = false;
				}
				msgList.clear(); msgList = null;

			
			closeOutput(reportWriter);
			updateStatistics(streamName, getLogger());
		}
		
		return readMsgCount;
	}

	
	/**
	 * Joins the file's lines with no separators and decodes them with the platform default
	 * charset. A read failure is logged, and whatever was read before it, possibly nothing, is
	 * returned.
	 */
	private String readTestFile(String filePath) {
		BufferedReader br = null;
		File file = new File(filePath);
		InputStreamReader isr = null;
		FileInputStream fis=null;
		String line = null;
		StringBuffer message = new StringBuffer();
			
		//Read from the file
		try {
			fis=new FileInputStream(file);
			try{
				isr = new InputStreamReader(fis);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			if(isr != null ) {
				br = new BufferedReader(isr);
			}
			
			if(br != null) {
				while ((line = br.readLine()) != null ) {
					//Append the line to the message
					message.append(line);
				}
					
				br.close();
			}
		} catch(Exception e) {
			logError("Failed to read test file: " + filePath);
			e.printStackTrace();
		}
		// Closing the file stream here also covers the case where the reader was never created.
		if(fis != null){
			try{
				fis.close();
			}catch(IOException e){
				
			}
		}
		if(isr != null){
			try {
				isr.close();
			} catch (IOException e) {
			}
		
		}
			
		return message.toString();

	}

}
