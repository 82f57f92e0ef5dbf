package com.mitevan.services.mq;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This object is used to retrieve and process all messages in a message queue.
 */
public interface CustomInboundMQMsgProcInterface
{
	/**
	 * Process the supplied messages.
	 * 
	 * @param messages the contents of the batch entries. The Batch_Descriptor contains:
	 * 	METADATA: the information that describes the batch as a whole. This could include
	 * 		something like the delivery time of the batch. This can be a single entry per batch.
	 * 	DATA: the information that describes the contents of the individual batch entry. This
	 * 		could be the article information such as part number, change number, etc.
	 * @param firstSequence the starting sequence number of the batches being processed
	 * @param lastSequence the ending sequence number of the batches being processed
	 * @param reprocess is this an initial processing or a re-processing pass?
	 * @param dryRun for test purposes only
	 * @param registry the registry entry for this inbound queue, which is
	 * 	a HashMap containing name/value pairs.
	 * @param properties additional name/value pairs for this processing pass
	 * @param output the writer to send output to
	 * @param errmsg put any error message in this string buffer
	 * @return a status code such as MQ_STATUS_NO_MESSAGES or MQ_STATUS_FAILED
	 */
	public long processInboundMsgs(
		ArrayList messages,
		long firstSequence,
		long lastSequence,
		boolean reprocess,
		boolean dryRun,
		HashMap<String,String> registry,
		HashMap<String,Object> properties,
		PrintWriter output,
		StringBuffer errmsg);

	// These methods are exported as metadata to explain this inbound message queue:
	public String getDescription();
	/**
	 * BaseMQ declares getArguments and getErrorCodes as protected. A BaseMQ subclass implementing
	 * this interface must therefore override both as public, while BaseMQ's public getDescription
	 * already satisfies the interface.
	 */
	public void getArguments();
	public void getErrorCodes();
}
