/*
 * Runs message queues described by rows of the MQ_Registry table. Each active row names pluggable
 * classes that are loaded by name and chained together. Inbound rows get a reader, which reads
 * messages and hands them to a processor. Outbound rows take messages, or one placeholder message,
 * to a generator, pass the generator's output map to a sender, then record statistics and, for
 * scheduled queues, write the next run time back to the registry. Outbound work either loops over
 * all due queues here, or becomes one work item per stream that the single-stream methods pick up
 * by stream name. Every method borrows its query from one static pool built from configuration.
 */
package com.mitevan.services.mq;

import bsh.NameSpace;
import bsh.UtilEvalError;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.logging.ServicesEpxLogger;
import com.mitevan.services.logging.ServicesLogger;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;
import com.mitevan.services.util.ScheduledActivitiesHelper;
import com.mitevan.services.util.ServicesSubstitution;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * All state is static and is built when the class loads, so the static inbound method and every
 * instance share one query pool, one logger and one date formatter.
 */
public class MessageQueueEPXHelper
{
	/**
	 * Used only to write the recalculated MQ_Next_Process_Datetime back to MQ_Registry after a
	 * scheduled queue runs.
	 */
	private static EpimHelper epimHelper = EpimHelper.getInstance();
    private static EmailUtil emailUtil = EmailUtil.getInstance();

    /**
     * Every static setting below is read from this once, at class load, so a configuration change
     * takes effect only after the class is loaded again.
     */
    public static ServicesProperties servicesProperties = ServicesProperties.getInstance();

    /**
     * The value must be exactly true, in any case, to enable this; a missing key falls back to
     * false.
     */
    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false")
        .equalsIgnoreCase("true");

    protected final static EPIMLogger appLogger = EPIMLogManager.getInstance()
        .getLogger("com.mitevan.epim.facade");

    /**
     * A missing key leaves the literal notFound, which is handed to the pool unchanged.
     */
    private static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    private static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
    private static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    private static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");

    /**
     * Built while the class initializes, so if the constructor throws, the class itself fails to
     * load and no method here can run.
     */
    private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName,
        dbUserPassword);

    // defaults used when a queue does not define its own limit
    private static long MAX_INBOUND_MESSAGES = 100;
    /**
     * The outbound methods fall back to 1, not to this value, when MQ_Max_Messages does not parse;
     * this value only seeds an unread local.
     */
    private static long MAX_OUTBOUND_MESSAGES = 10000;

    /**
     * All diagnostic output of this class goes through this logger, including setup and timing
     * figures logged at error level.
     */
    private static final ServicesLogger logger = new ServicesEpxLogger();

    /**
     * The same pattern both parses and writes MQ_Next_Process_Datetime, so the stored text must
     * use it: by default month/day/year with a 24-hour clock and seconds.
     */
    private static final String MQ_DATE_FORMAT = servicesProperties.getConfig("mq.dateFormat",
	    "MM/dd/yyyy HH:mm:ss");

    /**
     * One formatter instance is shared by every method that reads or writes the next process
     * datetime.
     */
    private static SimpleDateFormat scheduleDateFormat = new SimpleDateFormat(MQ_DATE_FORMAT);

    /**
     * Processes all active inbound message queues registered in MQ_Registry. Acts as the common
     * entry point to process any registered inbound message queues.
     * 
     * @param curProperties
     *            current properties (only logged)
     * @return status of the processing (action, errors, readMsgCount)
     */
    public static synchronized Hashtable processInboundMessages(HashMap curProperties)
    {
        logger.logDebug("processInboundMessages start - curProperties = " + curProperties);
        // Every inbound registry row writes into this one table, so a later row overwrites action
        // and readMsgCount from earlier rows, and an empty table comes back when no row matched.
        Hashtable ht = new Hashtable();
        // The query borrowed here is handed back with freeQuery just before the return, after the
        // outer catch.
        DBQuery dbQuery = dbQueryPool.getQuery();

        try
        {
            // retrieve all active messaging queue inbound entries
            String sql = "SELECT * FROM " + dbQuery.identifiers("MQ_Registry") + " "
                + dbQuery.withNoLock() + " where " + dbQuery.identifiers("MQ_Direction") + " = '"
                + "In" + "' AND " + dbQuery.identifiers("MQ_Active") + " = '" + "Yes" + "'";
            // The filter values are literals, so only rows whose MQ_Direction is exactly In and
            // whose MQ_Active is exactly Yes are read.
            dbQuery.setSql(sql);
            logger.logDebug("processInboundMessages: Get MQ_Registry Inbound Queue sql=" + sql);
            // A null result is not an error path; it falls to the else branch, which only logs.
            DBResultSet results = dbQuery.executeQuery();
            if (results != null)
            {

                logger.logDebug("processInboundMessages: Found " + results.getRowCount()
                    + " records.");

                // Read started in all the inbound queues
                while (results.next())
                {
                    // Copies every column of the current row, keyed by column name; the class
                    // lookups and both ServicesSubstitution calls read from this map.
                    HashMap<String, String> mqRegistry = new HashMap<String, String>();
                    String mqName = results.getString("MQ_Name");

                    // Columns are read by zero-based index up to getColumnCount(), so the map
                    // holds one entry per selected column.
                    for (int c = 0; c < results.getColumnCount(); c++)
                    {
                        mqRegistry.put(results.getColumnName(c), results.getString(c));
                    }

                    // mqName is string key or name of the queue
                    logger.logDebug("Processing queue " + mqName);
                    // Exceptions are caught per row, so one broken queue definition records FAILED
                    // and the remaining rows are still processed.
                    try
                    {
                        String mqReadMsgClassFullName = mqRegistry.get("MQ_Receive_Class");
                        String mqProcessMsgClassFullName = mqRegistry
                            .get("MQ_Process_Message_Class");

                        logger.logDebug("mqReadMsgClassFullName=" + mqReadMsgClassFullName
                            + "  mqProcessMsgClassFullName=" + mqProcessMsgClassFullName);

                        String processMsgKeys = mqRegistry
                            .get("MQ_Process_Message_Keys");
                        String processMsgVals = mqRegistry
                            .get("MQ_Process_Message_Values");
                        // Builds the processor's argument map from the row and its
                        // MQ_Process_Message_Keys and MQ_Process_Message_Values columns; the read
                        // arguments below are built the same way from their own columns with the
                        // MQREAD tag.
                        HashMap<String, String> mqProcessArgs = ServicesSubstitution.getProperties(
                            mqRegistry, processMsgKeys, processMsgVals, logger, "MQPROCESS");

                        // One buffer collects messages from loading the processor, loading the
                        // reader and the read itself, so text appended at any of these steps turns
                        // an otherwise complete run into FAIL.
                        StringBuffer errors = new StringBuffer();
                        // Instantiate the message process class first
                        BaseCustomInboundMQMsgProc processMsgClass = null;

                        // Only null and the exact empty string skip loading; a name of only spaces
                        // is still passed to getProcessClass.
                        if (mqProcessMsgClassFullName != null && !mqProcessMsgClassFullName.equals(""))
                        {
                            // On failure this returns null and may append to errors; a null result
                            // sends the row to the not-defined branch further down.
                            processMsgClass = BaseCustomInboundMQMsgProc.getProcessClass(
                                mqProcessMsgClassFullName, mqRegistry, mqProcessArgs, logger, errors);
                        }
                        else
                        {
                            logger.logError("mqProcessMsgClassFullName is empty");
                        }

                        if (processMsgClass == null)
                        {
                            logger.logError("processMsgClass is null");
                        }

                        // Both a loaded processor and a receive class name with non-blank text are
                        // required before any reading starts.
                        if (processMsgClass != null && mqReadMsgClassFullName != null
                            && mqReadMsgClassFullName.trim().length() > 0)
                        {

                            String readMsgKeys = mqRegistry.get("MQ_Receive_Keys");
                            String readMsgVals = mqRegistry.get("MQ_Receive_Values");

                            HashMap<String, String> mqReadArgs = ServicesSubstitution.getProperties(
                                mqRegistry, readMsgKeys, readMsgVals, logger, "MQREAD");

                            String mqMaxMessagesString = mqRegistry
                                .get("MQ_Max_Messages");
                            // Long.parseLong throws on null as well as on bad text, so a missing
                            // column and a value such as abc both fall back to 100, while a value
                            // of 250 gives 250.
                            long mqMaxMessages = MAX_INBOUND_MESSAGES;
                            try
                            {
                                mqMaxMessages = Long.parseLong(mqMaxMessagesString);
                            }
                            catch (Exception e)
                            {
                                mqMaxMessages = MAX_INBOUND_MESSAGES;
                                logger.logError("Failed to parse MQ_Max_Messages = "
                                    + mqMaxMessagesString);
                            }
                            String mqBatchSizeString = mqRegistry.get("MQ_Batch_Size");
                            // Batch size defaults to 1 in the same way when MQ_Batch_Size is
                            // missing or does not parse.
                            long batchSize = 1;
                            try
                            {
                                batchSize = Long.parseLong(mqBatchSizeString);
                            }
                            catch (Exception e)
                            {
                                batchSize = 1;
                                logger.logError("Failed to parse MQ_Batch_Size = "
                                    + mqBatchSizeString);
                            }
                            logger.logDebug("mqMaxMessages=" + mqMaxMessages + " batchSize="
                                + batchSize);

                            // Read operation to read data from an external source
                            BaseCustomReadMQ readMqClass = BaseCustomReadMQ.getMQReadClass(
                                mqReadMsgClassFullName, mqRegistry, mqReadArgs, logger, errors);
                            // A null reader means the class could not be loaded; the row is marked
                            // FAILED and the collected load messages are reported.
                            if (readMqClass != null)
                            {
                                HashMap<String, Object> outData = new HashMap<String, Object>();

                                // Read a unit of messages and then process each.
                                long readMsgCount = readMqClass.readAndProcessMessage(mqMaxMessages,
                                    batchSize, processMsgClass, mqReadArgs, outData, errors);
                                // The reader is given the processor, the message limit and the
                                // batch size, reads and processes messages itself, and returns how
                                // many it read.
                                logger.logDebug("processInboundMessages: Inbound messages readMsgCount: "
                                    + readMsgCount);
                                // The count is stored as text, so callers read readMsgCount as a
                                // String.
                                ht.put("readMsgCount", String.valueOf(readMsgCount));

                                // FAIL marks a read that ran but reported errors, while FAILED
                                // marks a row whose classes could not be loaded or that threw.
                                if (errors.toString().length() > 0)
                                {
                                    ht.put("action", "FAIL");
                                    ht.put("errors", errors.toString());
                                }
                                else
                                {
                                    ht.put("action", "OK");
                                }
                            }
                            else
                            {
                                ht.put("action", "FAILED");
                                ht.put("errors", "processInboundMessages: Failed to load "
                                    + "readMqClass class: " + readMqClass + ": " + errors.toString());
                                logger.logError("processInboundMessages: Failed to load "
                                    + "readMqClass class: " + readMqClass + ": " + errors);
                            }
                        }
                        else
                        {
                            // Reached when the processor did not load or the receive class name is
                            // blank; the reported attribute name is fixed text and does not name
                            // the column that was checked.
                            ht.put("action", "FAILED");
                            ht.put("errors", "processInboundMessages: Attribute "
                                + "MQ_Callout_Class not defined.");
                            logger.logError("processInboundMessages: Attribute "
                                + "MQ_Callout_Class not defined.");
                        }
                    }
                    catch (Exception e)
                    {
                        // Any exception from loading, parsing or reading for this row lands here,
                        // and the loop moves on to the next row.
                        e.printStackTrace();
                        ht.put("action", "FAILED");
                        ht.put("errors", "processInboundMessages: Exception - " + e.getMessage());
                        logger.logError("processInboundMessages: Unable to retrieve MQ records "
                            + "from MQ_Registry: " + e.getMessage());
                    }
                }
            }
            else
            {
                logger.logError("No results returned.");

            }

        }
        catch (Exception ex)
        {

            // Only errors before or while iterating rows reach here, because per-row exceptions
            // are caught inside the loop.
            logger.logError("Failed to retrieve inbound queues: " + ex.getMessage());
            ex.printStackTrace();
            // The query is closed here and is still handed back to the pool by the freeQuery call
            // that follows the catch.
            dbQuery.close();
        }
        dbQueryPool.freeQuery(dbQuery);
        return ht;
    }

    /**
     * With curProperties null, the work item id comes only from the name space, and stays empty if
     * the name space is null too.
     */
    public Hashtable processOutboundMessages(NameSpace nameSpace)
    {
	HashMap curProperties = null;

	return processOutboundMessages(nameSpace, curProperties);
    }

    /**
     * Processes messages for each message queue registered. Starts the processing of the next
     * message queue after the current queue has been processed. Repeats the pass over all queues
     * until a pass processes no messages.
     * 
     * @param nameSpace
     *            work item properties
     * @param curProperties
     *            properties used when no name space is given
     * @return empty table
     */
    public Hashtable processOutboundMessages(NameSpace nameSpace, HashMap curProperties)
    {
	// Nothing is ever put in this table, so callers always receive an empty table.
	Hashtable ht = new Hashtable();

	long moreResults = MAX_OUTBOUND_MESSAGES;

	HashMap wiProperties = null;

	String workItemId = "";

	// The name space wins when both sources are given; curProperties is read only for its
	// workItemId key, and the id is used only in the debug log.
	if (nameSpace != null)
	{
	    wiProperties = retrieveWorkItemProperties(nameSpace);
	    // getProperty swaps dots for underscores, so this looks up sys_workitem_uid in the
	    // retrieved map.
	    workItemId = getProperty(wiProperties, "sys.workitem.uid");
	}
	else if (curProperties != null)
	{
	    workItemId = (String) curProperties.get("workItemId");
	}
	logger.logDebug("workItemId=" + workItemId);
	String sql = null;
	// One query serves every pass of the outer loop; the registry is queried again at the start of
	// each pass, so queues that become due mid-run join the next pass.
	DBQuery dbQuery = dbQueryPool.getQuery();
	DBResultSet results = null;

	// Passes repeat until one pass processes nothing, meaning no generator and no successful send
	// reported a positive count on any queue.
	boolean exhaustInternalQueue = true;

	while (exhaustInternalQueue)
	{
	    boolean processedAtLeastOneMessage = false;

	    // retrieve all active messaging queue outbound entries
	    sql = "select * from " + dbQuery.identifiers("MQ_Registry") + " " + dbQuery.withNoLock()
		+ " where " + dbQuery.identifiers("MQ_Direction") + " = '" + "Out" + "' and "
		+ dbQuery.identifiers("MQ_Active") + "='" + "Yes" + "' and (("
		+ dbQuery.identifiers("MQ_Scheduled_Queue") + " = 'Yes' and "
		+ dbQuery.identifiers("MQ_Next_Process_Datetime") + (dbQuery.getDatabaseType().equals("PostgreSQL") ? "::timestamp < now()) " : " < getdate()) ") + "or ("
		+ dbQuery.identifiers("MQ_Scheduled_Queue") + " = 'No'))";

	    // A row is due when it is scheduled (Yes) and its next datetime is before now, or when it
	    // is unscheduled (No); PostgreSQL casts the stored value to a timestamp and uses now(),
	    // other databases use getdate(), and rows with any other scheduled value are never
	    // selected.
	    dbQuery.setSql(sql);
	    logger.logDebug("retrieve outbound registry sql=" + sql);
	    try
	    {
		results = dbQuery.executeQuery();
		if (results != null)
		{

		    logger.logDebug("Found " + results.getRowCount() + " records.");

		    while (results.next())
		    {
			// Starts the setup timer covering argument building and class loading; the same
			// variable is reused afterwards as the start time of each timed step.
			long elapsed = System.currentTimeMillis();
			String mqRegistryName = results.getString("MQ_Name");
			String mqStreamName = results.getString("MQ_Stream_Name");

			String mqMaxMessagesString = results.getString("MQ_Max_Messages");
			// Unlike the inbound path, a missing or unparsable limit falls back to 1, so such a
			// queue moves at most one message per pass.
			long mqMaxMessages = 1;
			try
			{
			    mqMaxMessages = Long.parseLong(mqMaxMessagesString);
			}
			catch (Exception e)
			{
			    logger.logError("Failed to parse MQ_Max_Messages = "
				+ mqMaxMessagesString);
			}

			String mqBatchSizeString = results.getString("MQ_Batch_Size");
			long batchSize = 1;
			try
			{
			    batchSize = Long.parseLong(mqBatchSizeString);
			}
			catch (Exception e)
			{
			    logger.logError("Failed to parse MQ_Batch_Size = "
				+ mqBatchSizeString);
			}

			String mqSkipStale = results.getString("MQ_Skip_Stale_Message");
			boolean mqSkipStaleMessage = false;
			// Only the exact text Yes enables stale skipping, which is passed through to
			// retrieveMessage.
			if (mqSkipStale != null && mqSkipStale.equals("Yes"))
			{
			    mqSkipStaleMessage = true;
			}

			String mqGenerateMessageClassName = results
			    .getString("MQ_Generate_Message_Class");
			String mqGenerateMessageKeys = results
			    .getString("MQ_Generate_Message_Keys");
			String mqGenerateMessageValues = results
			    .getString("MQ_Generate_Message_Values");
			String mqSendClassName = results.getString("MQ_Send_Class");
			String mqSendKeys = results.getString("MQ_Send_Keys");
			String mqSendValues = results.getString("MQ_Send_Values");

			String mqUseInternalQueueFlag = results
			    .getString("MQ_Generate_Use_Internal_Queue");
			// A null column is treated as Yes, so the internal queue is used unless the column is
			// exactly No.
			if (mqUseInternalQueueFlag == null)
			{
			    mqUseInternalQueueFlag = "Yes";
			}
			boolean noInternalQueue = mqUseInternalQueueFlag.equals("No");

			HashMap<String, String> mqRegistry = new HashMap<String, String>();
			for (int c = 0; c < results.getColumnCount(); c++)
			{
			    mqRegistry.put(results.getColumnName(c), results.getString(c));
			}

			// The generator's arguments are built with the MQSEND tag, the same tag used for the
			// send arguments.
			HashMap mqGenerateMessageArgs = ServicesSubstitution.getProperties(mqRegistry,
			    mqGenerateMessageKeys, mqGenerateMessageValues, logger, "MQSEND");

			StringBuffer errors = new StringBuffer();
			// Loading appends any failure text to errors; the buffer is replaced before the sender
			// loads so each failure log shows only its own step.
			BaseCustomGenerateMQ mqGenerateMessageClass = BaseCustomGenerateMQ
			    .getMQGenerateClass(mqGenerateMessageClassName, mqRegistry,
				mqGenerateMessageArgs, logger, errors);

			if (mqGenerateMessageClass != null)
			{
			    HashMap mqSendArgs = ServicesSubstitution.getProperties(mqRegistry, mqSendKeys,
				mqSendValues, logger, "MQSEND");

			    errors = new StringBuffer();
			    BaseCustomSendMQ sendMqClass = BaseCustomSendMQ.getMQSendClass(mqSendClassName,
				mqRegistry, mqSendArgs, logger, errors);

			    // Setup time is folded into the retrieval time reported in statistics, through the
			    // initial value of elapsedRetrieved.
			    long setupElapsed = System.currentTimeMillis() - elapsed;
			    logger.logError("Setup time: " + setupElapsed);

			    if (sendMqClass != null)
			    {
				long messagesRetrieved = 0;
				long messagesGenerated = 0;
				long messagesSent = 0;

				Date lastRetrieved = null;
				Date lastGenerated = null;
				Date lastSent = null;

				long elapsedRetrieved = setupElapsed;
				long elapsedGenerated = 0;
				long elapsedSent = 0;

				boolean processMessages = true;

				while (processMessages)
				{
				    // Shrinks the batch so the run never asks for more than the limit; with a
				    // limit of 10, a batch of 4 and 8 already retrieved, 4 + 8 >= 10, so the batch
				    // becomes 2, and batchSize stays reduced for the remaining rounds of this
				    // queue.
				    if ((batchSize + messagesRetrieved) >= mqMaxMessages)
				    {
					batchSize = mqMaxMessages - messagesRetrieved;
				    }

				    MQMessage[] messages = null;

				    // retrieve message from custom queue if configured
				    elapsed = System.currentTimeMillis();
				    // Without an internal queue, one placeholder message carrying only the stream
				    // name lets the generator run once per round and produce its own data. With
				    // batch size 1 and a limit of 3, the placeholder is not short of the batch, so
				    // three rounds run before the limit stops the loop.
				    if (noInternalQueue)
				    {
					// create dummy message to process
					messages = new MQMessage[1];
					messages[0] = new MQMessage(mqStreamName, null, null, null, null, null,
					    null);
				    }
				    else
				    {
					// Asks the internal queue for up to batchSize messages of this stream,
					// honouring the stale-skip flag.
					messages = MQMessage.retrieveMessage(mqStreamName, batchSize,
					    mqSkipStaleMessage, logger);
				    }
				    elapsedRetrieved = elapsedRetrieved
					+ (System.currentTimeMillis() - elapsed);

				    // Only an empty first fetch stops at once; an empty later fetch still reaches
				    // the generator, with lastBatch set because 0 is below the batch size, so it
				    // can finish work begun in earlier rounds.
				    if (messages.length <= 0 && messagesRetrieved <= 0)
				    {
					logger.logDebug("No messages on inbound queue");
					processMessages = false;
				    }
				    else
				    {
					if (messages.length > 0)
					{
					    lastRetrieved = new Date();
					}

					boolean lastBatch = false;
					// The round is the last when it reaches the limit or comes back short; with a
					// limit of 10, 6 already retrieved and 4 returned, 4 + 6 >= 10 makes it last.
					if (((messages.length + messagesRetrieved) >= mqMaxMessages)
					    || (messages.length < batchSize))
					{
					    lastBatch = true;
					}

					HashMap<String, Object> outData = new HashMap<String, Object>();

					errors = new StringBuffer();
					elapsed = System.currentTimeMillis();
					// The generator fills outData from the messages; a negative count signals
					// failure and skips the sender for this round.
					long count = mqGenerateMessageClass.processMessage(messages, lastBatch,
					    outData, errors);
					elapsedGenerated = elapsedGenerated
					    + (System.currentTimeMillis() - elapsed);

					logger.logDebug("Generated message count = " + count + "  outData="
					    + outData.size());

					if (count < 0)
					{
					    logger.logError("Failed to generate messages: " + errors);
					}
					else
					{
					    lastGenerated = new Date();
					    messagesGenerated = messagesGenerated + count;

					    // The generator's output is copied into inData and outData is replaced, so
					    // the sender reads the generated data and writes its own results into a
					    // fresh map.
					    HashMap<String, Object> inData = new HashMap<String, Object>();
					    inData.putAll(outData);

					    outData = new HashMap<String, Object>();

					    errors = new StringBuffer();
					    elapsed = System.currentTimeMillis();
					    // A positive generator count alone keeps the outer loop going, even if the
					    // sender then fails.
					    if (count > 0)
					    {
						processedAtLeastOneMessage = true;
					    }

					    // count now holds the sender's result; a negative value is logged as a
					    // send failure and leaves messagesSent unchanged.
					    count = sendMqClass.processMessage(inData, lastBatch, outData,
						errors);
					    elapsedSent = elapsedSent + (System.currentTimeMillis() - elapsed);

					    logger.logDebug("Send message count = " + count + " outData="
						+ outData);

					    if (count < 0)
					    {
						logger.logError("Failed to send messages: " + errors);
					    }
					    else
					    {
						lastSent = new Date();
						messagesSent = messagesSent + count;

						logger.logDebug("Message processing successful");

						if (count > 0)
						{
						    processedAtLeastOneMessage = true;
						}
					    }
					}

					// Retrieved messages, or the one placeholder, are counted whether or not
					// generating and sending succeeded, so failed rounds still use up the limit.
					messagesRetrieved = messagesRetrieved + messages.length;

					// Stops at the limit or after a short batch; the short-batch test is what ends
					// a placeholder run when the batch size is above 1.
					if ((messagesRetrieved >= mqMaxMessages)
					    || (messages.length < batchSize))
					{
					    processMessages = false;
					}
				    }

				}

				// Statistics are written only when this queue moved something; the zero and null
				// arguments in front are passed unchanged, and only the retrieve, generate and
				// send figures of this run are supplied.
				if ((messagesRetrieved > 0) || (messagesGenerated > 0) || (messagesSent > 0))
				{
				    elapsed = System.currentTimeMillis();
				    logger.logDebug("messagesRetrieve=" + messagesRetrieved
					+ " messagesGenerated=" + messagesGenerated + " messagesSent="
					+ messagesSent);
				    if (!BaseMQ.updateStatistics(mqStreamName, 0, null, 0, 0, null, 0,
					messagesRetrieved, lastRetrieved, elapsedRetrieved,
					messagesGenerated, lastGenerated, elapsedGenerated, messagesSent,
					lastSent, elapsedSent, logger))
				    {
					logger.logError("Failed to update statistics.");
				    }
				    logger.logError("Update Statistics elapsed = "
					+ (System.currentTimeMillis() - elapsed));

				}

				// The schedule advances whenever the generator and sender loaded, even if no
				// message was processed, because the registry query already chose this queue as
				// due.
				String scheduledProcess = mqRegistry.get("MQ_Scheduled_Queue");

				if (scheduledProcess != null
				    && scheduledProcess.trim().equalsIgnoreCase("Yes"))
				{

				    String nextDateTimeString = mqRegistry.get("MQ_Next_Process_Datetime");

				    Date scheduleDatetime = null;
				    try
				    {
					// A parse failure leaves scheduleDatetime null, which is still handed to
					// nextScheduledDatetime; a null result there is logged below and leaves the
					// registry unchanged.
					scheduleDatetime = scheduleDateFormat.parse(nextDateTimeString);
				    }
				    catch (Exception e)
				    {
					e.printStackTrace();
					logger
					    .logError("Failed to parse nextDateTimeString="
						+ nextDateTimeString);
				    }

				    String scheduleType = mqRegistry.get("MQ_Schedule_Type");
				    String periodStr = mqRegistry.get("MQ_Schedule_Period");
				    String scheduleDaysOfWeekStr = mqRegistry.get("MQ_Schedule_Days");

				    // Computes the next run from the stored datetime, the schedule type, the
				    // period and the days column, all as raw registry text.
				    Date newDate = ScheduledActivitiesHelper.nextScheduledDatetime(
					scheduleDatetime, scheduleType, periodStr, scheduleDaysOfWeekStr,
					null);

				    if (newDate != null)
				    {
					// update registry
					HashMap<String, String> update = new HashMap<String, String>();
					// The new time is written in the same pattern it is parsed with, so the next
					// due check and the next parse read back what was written.
					update.put("MQ_Next_Process_Datetime", scheduleDateFormat
					    .format(newDate));
					// The update is keyed by MQ_Stream_Name, not by MQ_Name, so every registry row
					// sharing this stream name receives the new datetime.
					if (!epimHelper.updateItemByKey("MQ_Registry", "MQ_Stream_Name",
					    mqStreamName, update, false, false, errors))
					{
					    logger
						.logError("Failed to update MQ registry " + mqRegistryName
						    + ": " + errors);
					}

				    }
				    else
				    {
					logger.logError("Failed to calculate the next datetime for"
					    + " MQ registry " + mqRegistryName);
				    }
				}
			    }
			    else
			    {
				logger.logError("Failed to load send class " + mqSendClassName + ": "
				    + errors);
			    }
			}
			else
			{
			    logger.logError("Failed to load generate message class "
				+ mqGenerateMessageClassName + ": " + errors);
			}

		    }
		}
		else
		{
		    logger.logError("Failed to retrieve outbound MQ_Registry entries");
		}
	    }
	    catch (SQLException e)
	    {
		// After a SQL error the query is closed, and the outer loop continues only if this pass
		// had already processed something.
		dbQuery.close();
		e.printStackTrace();
		logger.logError("Unable to retrieve MQ registry entry: " + e.getMessage());
	    }
	    catch (RuntimeException e)
	    {
		// The query goes back to the pool before the runtime exception propagates to the caller.
		dbQueryPool.freeQuery(dbQuery);
		throw e;
	    }

	    // Ends the outer loop after a pass where nothing was generated or sent with a positive
	    // count.
	    if (!processedAtLeastOneMessage)
	    {
		exhaustInternalQueue = false;
		logger.logDebug("nothing processed from queue - terminating");
	    }

	} // end while exhaustInternalQueue
	dbQueryPool.freeQuery(dbQuery);
	return ht;
    }

    /**
     * Does not process any queue itself. It creates one MQ Process work item per due outbound
     * queue, each carrying only a streamName entry, which is the key the single-stream methods
     * below read back.
     */
    public Hashtable launchWorkItemsForQueues(NameSpace nameSpace)
    {
	Hashtable ht = new Hashtable();

	long moreResults = MAX_OUTBOUND_MESSAGES;

	// nameSpace must not be null here, because retrieveWorkItemProperties calls getVariableNames
	// on it.
	HashMap wiProperties = retrieveWorkItemProperties(nameSpace);

	String sql = null;
	DBQuery dbQuery = dbQueryPool.getQuery();
	DBResultSet results = null;

	// retrieve all active messaging queue outbound entries
	sql = "select " + dbQuery.identifiers("MQ_Stream_Name") + ","
	    + dbQuery.identifiers("MQ_Generate_Use_Internal_Queue") + " from "
	    + dbQuery.identifiers("MQ_Registry") + " " + dbQuery.withNoLock() + " where "
	    + dbQuery.identifiers("MQ_Direction") + " = '" + "Out" + "' and "
	    + dbQuery.identifiers("MQ_Active") + "='" + "Yes" + "' and (("
	    + dbQuery.identifiers("MQ_Scheduled_Queue") + " = 'Yes' and "
	    + dbQuery.identifiers("MQ_Next_Process_Datetime");
	// Completes the same due filter as processOutboundMessages, but selects only the two columns
	// needed to start the work items.
	if (dbQuery.getDatabaseType().equals("PostgreSQL"))
	{
	    sql = sql + "::timestamp < now()) ";
	}
	else
	{
	    sql = sql + " < getdate()) ";
	}
	sql = sql + "or (" + dbQuery.identifiers("MQ_Scheduled_Queue") + " = 'No'))";

	dbQuery.setSql(sql);
	logger.logDebug("retrieve outbound registry sql=" + sql);
	try
	{
	    results = dbQuery.executeQuery();
	    if (results != null)
	    {

		logger.logDebug("Found " + results.getRowCount() + " records.");

		while (results.next())
		{
		    long elapsed = System.currentTimeMillis();
		    String mqStreamName = results.getString("MQ_Stream_Name");
		    String mqGenerateUsingInternalQueue = results
			.getString("MQ_Generate_Use_Internal_Queue");

		    HashMap wip = new HashMap();

		    wip.put("streamName", mqStreamName);

		    String startingPoint = "Single Queue Start";

		    // Only the exact text Yes picks the batch starting point; null or any other value
		    // picks the plain one, unlike the processing methods, where a null internal-queue flag
		    // means the queue is used.
		    if (mqGenerateUsingInternalQueue != null && mqGenerateUsingInternalQueue.equals("Yes"))
		    {
			startingPoint = "Single Queue Batches Start";
		    }

		    StringBuffer errors = new StringBuffer();

		    // A failed creation is logged with its error text and the loop moves on to the next
		    // stream, so one failure does not stop the others.
		    if (EpimUtils.newWorkItem(wip, "MQ Process", startingPoint, null, errors))
		    {
			logger.logDebug("Created work iten for stream: " + mqStreamName);
		    }
		    else
		    {
			logger.logError("Failed to create work item for stream: " + mqStreamName + ": "
			    + errors);
		    }
		}
	    }
	    else
	    {
		logger.logError("Failed to retrieve outbound MQ_Registry entries");
	    }
	}
	catch (SQLException e)
	{
	    // The query is closed after a SQL error and then still returned to the pool below.
	    dbQuery.close();
	    e.printStackTrace();
	    logger.logError("Unable to retrieve MQ registry entry: " + e.getMessage());
	}

	dbQueryPool.freeQuery(dbQuery);
	return ht;
    }

    /**
     * Processes only the message queue passed in the work item. Does NOT process any other queues.
     * 
     * @param nameSpace
     *            work item properties holding the stream name
     * @return empty table
     */
    public Hashtable processSingleOutboundStream(NameSpace nameSpace)
    {
	Hashtable ht = new Hashtable();

	long moreResults = MAX_OUTBOUND_MESSAGES;

	// nameSpace must not be null, as in launchWorkItemsForQueues, because its variable names are
	// read immediately.
	HashMap wiProperties = retrieveWorkItemProperties(nameSpace);

	// The stream name comes from the work item's streamName entry; if it is missing, the lookup
	// returns null.
	String streamName = getProperty(wiProperties, "streamName");
	logger.logDebug("streamName=" + streamName);
	String sql = null;
	DBQuery dbQuery = dbQueryPool.getQuery();
	DBResultSet results = null;

	// retrieve messaging queue outbound entry for this stream
	sql = "select * from " + dbQuery.identifiers("MQ_Registry") + " " + dbQuery.withNoLock()
	    + " where " + dbQuery.identifiers("MQ_Stream_Name") + " = '"
	    + (streamName == null ? null : streamName.replace("'", "''")) + "'";

	// Single quotes in the name are doubled, so a name such as ab'c is sent as 'ab''c' and stays
	// one SQL string literal.
	dbQuery.setSql(sql);
	logger.logDebug("stream: " + streamName + " retrieve outbound registry sql=" + sql);
	try
	{
	    results = dbQuery.executeQuery();
	    if (results != null)
	    {

		logger.logDebug("stream: " + streamName + " Found " + results.getRowCount()
		    + " records.");

		// should be only one
		if (results.next())
		{
		    // Only the first matching row is used, and unlike processOutboundMessages there is no
		    // repeat pass: the queue runs until its own limit or a short batch, and the method
		    // returns.
		    long elapsed = System.currentTimeMillis();
		    String mqRegistryName = results.getString("MQ_Name");

		    String mqMaxMessagesString = results.getString("MQ_Max_Messages");
		    // Like the all-queue path, a missing or unparsable limit means at most one message in
		    // this run.
		    long mqMaxMessages = 1;
		    try
		    {
			mqMaxMessages = Long.parseLong(mqMaxMessagesString);
		    }
		    catch (Exception e)
		    {
			logger.logError("Failed to parse MQ_Max_Messages = "
			    + mqMaxMessagesString);
		    }

		    String mqBatchSizeString = results.getString("MQ_Batch_Size");
		    long batchSize = 1;
		    try
		    {
			batchSize = Long.parseLong(mqBatchSizeString);
		    }
		    catch (Exception e)
		    {
			logger.logError("Failed to parse MQ_Batch_Size = "
			    + mqBatchSizeString);
		    }

		    String mqSkipStale = results.getString("MQ_Skip_Stale_Message");
		    boolean mqSkipStaleMessage = false;
		    if (mqSkipStale != null && mqSkipStale.equals("Yes"))
		    {
			mqSkipStaleMessage = true;
		    }

		    String mqGenerateMessageClassName = results
			.getString("MQ_Generate_Message_Class");
		    String mqGenerateMessageKeys = results
			.getString("MQ_Generate_Message_Keys");
		    String mqGenerateMessageValues = results
			.getString("MQ_Generate_Message_Values");
		    String mqSendClassName = results.getString("MQ_Send_Class");
		    String mqSendKeys = results.getString("MQ_Send_Keys");
		    String mqSendValues = results.getString("MQ_Send_Values");

		    String mqUseInternalQueueFlag = results
			.getString("MQ_Generate_Use_Internal_Queue");
		    if (mqUseInternalQueueFlag == null)
		    {
			mqUseInternalQueueFlag = "Yes";
		    }
		    // As elsewhere, only the exact text No turns off the internal queue; null counts as
		    // Yes.
		    boolean noInternalQueue = mqUseInternalQueueFlag.equals("No");

		    HashMap<String, String> mqRegistry = new HashMap<String, String>();
		    for (int c = 0; c < results.getColumnCount(); c++)
		    {
			mqRegistry.put(results.getColumnName(c), results.getString(c));
		    }

		    // Arguments for the generator and the sender are built from the row and their key and
		    // value columns, both with the MQSEND tag.
		    HashMap mqGenerateMessageArgs = ServicesSubstitution.getProperties(mqRegistry,
			mqGenerateMessageKeys, mqGenerateMessageValues, logger, "MQSEND");

		    StringBuffer errors = new StringBuffer();
		    BaseCustomGenerateMQ mqGenerateMessageClass = BaseCustomGenerateMQ
			.getMQGenerateClass(mqGenerateMessageClassName, mqRegistry,
			    mqGenerateMessageArgs, logger, errors);

		    if (mqGenerateMessageClass != null)
		    {
			HashMap mqSendArgs = ServicesSubstitution.getProperties(mqRegistry, mqSendKeys,
			    mqSendValues, logger, "MQSEND");

			errors = new StringBuffer();
			BaseCustomSendMQ sendMqClass = BaseCustomSendMQ.getMQSendClass(mqSendClassName,
			    mqRegistry, mqSendArgs, logger, errors);

			// Setup time covers argument building and class loading; it is added to the retrieval
			// time sent to updateStatistics.
			long setupElapsed = System.currentTimeMillis() - elapsed;
			logger.logError("stream: " + streamName + " Setup time: " + setupElapsed);

			if (sendMqClass != null)
			{
			    long messagesRetrieved = 0;
			    long messagesGenerated = 0;
			    long messagesSent = 0;

			    Date lastRetrieved = null;
			    Date lastGenerated = null;
			    Date lastSent = null;

			    long elapsedRetrieved = setupElapsed;
			    long elapsedGenerated = 0;
			    long elapsedSent = 0;

			    boolean processMessages = true;

			    while (processMessages)
			    {
				logger.logDebug("stream: " + streamName + " Processing messages ("
				    + messagesRetrieved + "/" + mqMaxMessages);

				// Clamps the batch to what remains under the limit; with a limit of 5, a batch of
				// 3 and 3 retrieved, the second round asks for 2.
				if ((batchSize + messagesRetrieved) >= mqMaxMessages)
				{
				    batchSize = mqMaxMessages - messagesRetrieved;
				}

				MQMessage[] messages = null;

				// retrieve message from custom queue if configured
				elapsed = System.currentTimeMillis();
				if (noInternalQueue)
				{
				    // create dummy message to process
				    messages = new MQMessage[1];
				    // The placeholder message uses the work item's stream name rather than the
				    // row's MQ_Stream_Name column, which the query matched to it.
				    messages[0] = new MQMessage(streamName, null, null, null, null, null,
					null);
				}
				else
				{
				    messages = MQMessage.retrieveMessage(streamName, batchSize,
					mqSkipStaleMessage, logger);
				}
				elapsedRetrieved = elapsedRetrieved
				    + (System.currentTimeMillis() - elapsed);

				// An empty first fetch ends the run at once; later empty fetches still reach the
				// generator with lastBatch true.
				if (messages.length <= 0 && messagesRetrieved <= 0)
				{
				    logger.logDebug("stream: " + streamName
					+ "  No messages on inbound queue");
				    processMessages = false;
				}
				else
				{
				    if (messages.length > 0)
				    {
					lastRetrieved = new Date();
				    }

				    // With a limit of 5, 3 already retrieved and 2 returned from a batch of 2, the
				    // total reaches 5, so this round is the last.
				    boolean lastBatch = false;
				    if (((messages.length + messagesRetrieved) >= mqMaxMessages)
					|| (messages.length < batchSize))
				    {
					lastBatch = true;
				    }

				    HashMap<String, Object> outData = new HashMap<String, Object>();

				    errors = new StringBuffer();
				    elapsed = System.currentTimeMillis();
				    long count = mqGenerateMessageClass.processMessage(messages, lastBatch,
					outData, errors);
				    elapsedGenerated = elapsedGenerated
					+ (System.currentTimeMillis() - elapsed);

				    logger.logDebug("stream: " + streamName + " Generated message count = "
					+ count + "  outData=" + outData.size());

				    if (count < 0)
				    {
					logger.logError("stream: " + streamName
					    + " Failed to generate messages: " + errors);
				    }
				    else
				    {
					lastGenerated = new Date();
					messagesGenerated = messagesGenerated + count;

					// The sender receives a copy of the generator's output and writes into a fresh
					// outData map.
					HashMap<String, Object> inData = new HashMap<String, Object>();
					inData.putAll(outData);

					outData = new HashMap<String, Object>();

					errors = new StringBuffer();
					elapsed = System.currentTimeMillis();

					count = sendMqClass
					    .processMessage(inData, lastBatch, outData, errors);
					elapsedSent = elapsedSent + (System.currentTimeMillis() - elapsed);

					logger.logDebug("stream: " + streamName + " Send message count = "
					    + count + " outData=" + outData);

					if (count < 0)
					{
					    logger.logError("stream: " + streamName + " Failed to send messages: "
						+ errors);
					}
					else
					{
					    lastSent = new Date();
					    messagesSent = messagesSent + count;

					    logger.logDebug("stream: " + streamName
						+ " Message processing successful");
					}
				    }

				    // Counted regardless of generate or send success, so failed rounds still count
				    // toward the limit.
				    messagesRetrieved = messagesRetrieved + messages.length;

				    if ((messagesRetrieved >= mqMaxMessages)
					|| (messages.length < batchSize))
				    {
					processMessages = false;
				    }
				}

			    }

			    // Statistics are written once, after the loop, and only if this run moved
			    // anything.
			    if ((messagesRetrieved > 0) || (messagesGenerated > 0) || (messagesSent > 0))
			    {
				elapsed = System.currentTimeMillis();
				logger.logDebug("stream: " + streamName + " messagesRetrieve="
				    + messagesRetrieved + " messagesGenerated=" + messagesGenerated
				    + " messagesSent=" + messagesSent);
				if (!BaseMQ.updateStatistics(streamName, 0, null, 0, 0, null, 0,
				    messagesRetrieved, lastRetrieved, elapsedRetrieved, messagesGenerated,
				    lastGenerated, elapsedGenerated, messagesSent, lastSent, elapsedSent,
				    logger))
				{
				    logger.logError("stream: " + streamName + " Failed to update statistics.");
				}
				logger.logError("stream: " + streamName + " Update Statistics elapsed = "
				    + (System.currentTimeMillis() - elapsed));
			    }

			    // The schedule is advanced after the run whenever both classes loaded, whether or
			    // not messages were processed.
			    String scheduledProcess = mqRegistry.get("MQ_Scheduled_Queue");

			    if (scheduledProcess != null && scheduledProcess.trim().equalsIgnoreCase("Yes"))
			    {

				String nextDateTimeString = mqRegistry.get("MQ_Next_Process_Datetime");

				Date scheduleDatetime = null;
				try
				{
				    scheduleDatetime = scheduleDateFormat.parse(nextDateTimeString);
				}
				catch (Exception e)
				{
				    e.printStackTrace();
				    logger.logError("stream: " + streamName
					+ " Failed to parse nextDateTimeString=" + nextDateTimeString);
				}

				String scheduleType = mqRegistry.get("MQ_Schedule_Type");
				String periodStr = mqRegistry.get("MQ_Schedule_Period");
				String scheduleDaysOfWeekStr = mqRegistry.get("MQ_Schedule_Days");

				Date newDate = ScheduledActivitiesHelper.nextScheduledDatetime(
				    scheduleDatetime, scheduleType, periodStr, scheduleDaysOfWeekStr, null);

				if (newDate != null)
				{
				    // update registry
				    HashMap<String, String> update = new HashMap<String, String>();
				    update.put("MQ_Next_Process_Datetime", scheduleDateFormat.format(newDate));
				    // The registry row is updated by the work item's stream name, the same value
				    // used to select it.
				    if (!epimHelper.updateItemByKey("MQ_Registry", "MQ_Stream_Name",
					streamName, update, false, false, errors))
				    {
					logger.logError("stream: " + streamName
					    + " Failed to update MQ registry " + mqRegistryName + ": "
					    + errors);
				    }
				}
				else
				{
				    logger.logError("stream: " + streamName
					+ " Failed to calculate the next datetime for" + " MQ registry "
					+ mqRegistryName);
				}
			    }
			}
			else
			{
			    logger.logError("stream: " + streamName + " Failed to load send class "
				+ mqSendClassName + ": " + errors);
			}
		    }
		    else
		    {
			logger.logError("stream: " + streamName + " Failed to load generate message class "
			    + mqGenerateMessageClassName + ": " + errors);
		    }

		}
	    }
	    else
	    {
		logger.logError("stream: " + streamName + " Failed to retrieve outbound MQ_Registry entries");
	    }
	}
	catch (SQLException e)
	{
	    // After a SQL error the query is closed and handed back to the pool further down.
	    dbQuery.close();
	    e.printStackTrace();
	    logger.logError("stream: " + streamName + " Unable to retrieve MQ registry entry: " + e.getMessage());
	}
	catch (RuntimeException e)
	{
	    // The query is returned before the runtime exception reaches the caller.
	    dbQueryPool.freeQuery(dbQuery);
	    throw e;
	}
	logger.logDebug("stream: " + streamName + " exiting.");
	dbQueryPool.freeQuery(dbQuery);
	return ht;
    }

    /**
     * Batch-id variant of processSingleOutboundStream: each round claims a batch of internal-queue
     * messages by id, the generator reads that batch itself by stream and id, the sender delivers
     * the result, and a batch whose last step succeeded is deleted. Statistics are flushed at the
     * end and during long runs, and per-batch timings are summarised in the log.
     */
    public Hashtable processSingleOutboundStreamByBatches(NameSpace nameSpace)
    {
	Hashtable ht = new Hashtable();

	long moreResults = MAX_OUTBOUND_MESSAGES;

	HashMap wiProperties = retrieveWorkItemProperties(nameSpace);

	String streamName = getProperty(wiProperties, "streamName");
	logger.logDebug("streamName=" + streamName + " START.");

	// Start time of the whole method, reported in the END log line.
	long methodElapsed = System.currentTimeMillis();

	String sql = null;
	DBQuery dbQuery = dbQueryPool.getQuery();
	DBResultSet results = null;

	// retrieve messaging queue outbound entry for this stream
	sql = "select * from " + dbQuery.identifiers("MQ_Registry") + " " + dbQuery.withNoLock()
	    + " where " + dbQuery.identifiers("MQ_Stream_Name") + " = '"
	    + (streamName == null ? null : streamName.replace("'", "''")) + "'";

	dbQuery.setSql(sql);
	logger.logDebug("stream: " + streamName + " retrieve outbound registry sql=" + sql);
	try
	{
	    results = dbQuery.executeQuery();
	    if (results != null)
	    {

		logger.logDebug("stream: " + streamName + " Found " + results.getRowCount()
		    + " records.");

		// should be only one
		if (results.next())
		{
		    long elapsed = System.currentTimeMillis();
		    String mqRegistryName = results.getString("MQ_Name");

		    String mqMaxMessagesString = results.getString("MQ_Max_Messages");
		    // A missing or unparsable limit falls back to 1, so the first fetched batch already
		    // reaches the limit.
		    long mqMaxMessages = 1;
		    try
		    {
			mqMaxMessages = Long.parseLong(mqMaxMessagesString);
		    }
		    catch (Exception e)
		    {
			logger.logError("Failed to parse MQ_Max_Messages = "
			    + mqMaxMessagesString);
		    }

		    String mqBatchSizeString = results.getString("MQ_Batch_Size");
		    long batchSize = 1;
		    try
		    {
			batchSize = Long.parseLong(mqBatchSizeString);
		    }
		    catch (Exception e)
		    {
			logger.logError("Failed to parse MQ_Batch_Size = "
			    + mqBatchSizeString);
		    }

		    String mqSkipStale = results.getString("MQ_Skip_Stale_Message");
		    boolean mqSkipStaleMessage = false;
		    if (mqSkipStale != null && mqSkipStale.equals("Yes"))
		    {
			mqSkipStaleMessage = true;
		    }

		    String mqGenerateMessageClassName = results
			.getString("MQ_Generate_Message_Class");
		    String mqGenerateMessageKeys = results
			.getString("MQ_Generate_Message_Keys");
		    String mqGenerateMessageValues = results
			.getString("MQ_Generate_Message_Values");
		    String mqSendClassName = results.getString("MQ_Send_Class");
		    String mqSendKeys = results.getString("MQ_Send_Keys");
		    String mqSendValues = results.getString("MQ_Send_Values");

		    String mqUseInternalQueueFlag = results
			.getString("MQ_Generate_Use_Internal_Queue");
		    if (mqUseInternalQueueFlag == null)
		    {
			mqUseInternalQueueFlag = "Yes";
		    }
		    // When this is true, no batch is ever fetched, msgBatchId stays null, and the first
		    // round ends the loop without generating or sending.
		    boolean noInternalQueue = mqUseInternalQueueFlag.equals("No");

		    HashMap<String, String> mqRegistry = new HashMap<String, String>();
		    for (int c = 0; c < results.getColumnCount(); c++)
		    {
			mqRegistry.put(results.getColumnName(c), results.getString(c));
		    }

		    HashMap mqGenerateMessageArgs = ServicesSubstitution.getProperties(mqRegistry,
			mqGenerateMessageKeys, mqGenerateMessageValues, logger, "MQSEND");

		    StringBuffer errors = new StringBuffer();
		    BaseCustomGenerateMQ mqGenerateMessageClass = BaseCustomGenerateMQ
			.getMQGenerateClass(mqGenerateMessageClassName, mqRegistry,
			    mqGenerateMessageArgs, logger, errors);

		    if (mqGenerateMessageClass != null)
		    {
			HashMap mqSendArgs = ServicesSubstitution.getProperties(mqRegistry, mqSendKeys,
			    mqSendValues, logger, "MQSEND");

			errors = new StringBuffer();
			BaseCustomSendMQ sendMqClass = BaseCustomSendMQ.getMQSendClass(mqSendClassName,
			    mqRegistry, mqSendArgs, logger, errors);

			long setupElapsed = System.currentTimeMillis() - elapsed;
			logger.logError("stream: " + streamName + " Setup time: " + setupElapsed);

			if (sendMqClass != null)
			{
			    // The plain counters are reset after each statistics flush; the total counters run
			    // for the whole call and drive both the limit check and the summary.
			    long messagesRetrieved = 0;
			    long totalMessagesRetrieved = 0;
			    Long messagesRetrievedLong = null;
			    long messagesGenerated = 0;
			    long totalMessagesGenerated = 0;
			    long messagesSent = 0;
			    long totalMessagesSent = 0;

			    Date lastRetrieved = null;
			    Date lastGenerated = null;
			    Date lastSent = null;

			    long elapsedRetrieved = setupElapsed;
			    long elapsedGenerated = 0;
			    long elapsedSent = 0;

			    // Timings in milliseconds, one entry per batch, used only for the averages and
			    // summary line logged after the loop.
			    ArrayList<Long> batchRetrieved = new ArrayList<Long>();
			    ArrayList<Long> batchGenerated = new ArrayList<Long>();
			    ArrayList<Long> batchSent = new ArrayList<Long>();
			    ArrayList<Long> batchTotal = new ArrayList<Long>();

			    long retrivedPTime = 0;
			    long genPTime = 0;
			    long sentPTime = 0;
			    long batchStartedPTime = 0;

			    boolean processMessages = true;
			    // Time of the last statistics flush; a new flush is due more than 10000 ms later.
			    long updateStatisticsTime = System.currentTimeMillis();

			    while (processMessages)
			    {
				batchStartedPTime = System.currentTimeMillis();
				Long msgBatchId = null;
				// Reset each round so a failed fetch cannot reuse the previous round's count.
				messagesRetrievedLong = null;

				logger.logDebug("stream: " + streamName + " Processing messages ("
				    + messagesRetrieved + "/" + mqMaxMessages);

				// retrieve message from custom queue if configured
				elapsed = System.currentTimeMillis();
				if (!noInternalQueue)
				{
				    // retrieve message batch/batchid from EPIM Message Queue table
				    long startTime = System.currentTimeMillis();
				    // Returns a map whose msgBatchId and msgcount entries give the claimed batch
				    // id and how many messages it holds; either may be missing.
				    HashMap<String, Long> retMsgInfoMap = MQMessage.retrieveMessageBatchId(
					streamName, batchSize, mqSkipStaleMessage, logger);
				    msgBatchId = retMsgInfoMap.get("msgBatchId");
				    messagesRetrievedLong = retMsgInfoMap
					.get("msgcount");
				    if (messagesRetrievedLong != null)
				    {
					// The batch size is not reduced near the limit here, so with a limit of 10 and
					// full batches of 4, totals of 4, 8 and then 12 are fetched before the limit
					// check stops the loop.
					messagesRetrieved += messagesRetrievedLong
					    .longValue();
					totalMessagesRetrieved += messagesRetrievedLong
					    .longValue();
					logger.logDebug("MQMessage.retrieveMessageBatchId"
					    + " Ptime = "
					    + (System.currentTimeMillis() - startTime)
					    + " msgBatchId = " + msgBatchId
					    + " for streamName = " + streamName + " batchSize = "
					    + batchSize
					    + " messagesRetrievedLong.longValue() = "
					    + messagesRetrievedLong.longValue());
				    }
				    else
				    {
					logger.logDebug("MQMessage.retrieveMessageBatchId"
					    + " Ptime = "
					    + (System.currentTimeMillis() - startTime)
					    + " msgBatchId = " + msgBatchId
					    + " for streamName = " + streamName + " batchSize = "
					    + batchSize + " messagesRetrievedLong is null ");
				    }

				    retrivedPTime = System.currentTimeMillis() - startTime;
				    batchRetrieved.add(new Long(retrivedPTime));
				}
				elapsedRetrieved = elapsedRetrieved
				    + (System.currentTimeMillis() - elapsed);

				// A round is processed only with a positive batch id and a positive message count;
				// anything else ends the loop as an empty queue.
				if (msgBatchId != null && msgBatchId.longValue() > 0
				    && (messagesRetrievedLong != null && messagesRetrievedLong
					.longValue() > 0))
				{
				    lastRetrieved = new Date();

				    // lastBatch stays false in every round of this method.
				    boolean lastBatch = false;
				    HashMap<String, Object> xmlMsgData = new HashMap<String, Object>();

				    // use xml messages retrieved using retrieveMessageBatchId() above and
				    // process this message batch/batchid to generate send xml data
				    errors = new StringBuffer();
				    elapsed = System.currentTimeMillis();
				    // This generator overload receives the stream name and batch id instead of
				    // message objects and writes the generated data into xmlMsgData.
				    long count = mqGenerateMessageClass.processMessage(streamName, msgBatchId
					.longValue(), lastBatch, xmlMsgData, errors);
				    elapsedGenerated = elapsedGenerated
					+ (System.currentTimeMillis() - elapsed);

				    genPTime = (System.currentTimeMillis() - elapsed);
				    batchGenerated.add(new Long(genPTime));

				    logger.logDebug("stream: " + streamName + " msgBatchId = " + msgBatchId
					+ " Generated message count = " + count + "  xmlMsgData="
					+ xmlMsgData.size() + " PTime = "
					+ (System.currentTimeMillis() - elapsed));

				    if (count < 0)
				    {
					logger.logError("stream: " + streamName
					    + " Failed to generate messages: " + errors);
				    }
				    else
				    {
					lastGenerated = new Date();
					messagesGenerated = messagesGenerated + count;
					totalMessagesGenerated = totalMessagesGenerated + count;

					HashMap<String, Object> outData = new HashMap<String, Object>();

					// The sender receives xmlMsgData directly, not a copy, and writes its results
					// into outData.
					errors = new StringBuffer();
					elapsed = System.currentTimeMillis();

					// use xml generated msg data and send to the final destination
					count = sendMqClass.processMessage(xmlMsgData, lastBatch, outData, errors);
					elapsedSent = elapsedSent + (System.currentTimeMillis() - elapsed);

					sentPTime = (System.currentTimeMillis() - elapsed);
					batchSent.add(new Long(sentPTime));

					logger.logDebug("stream: " + streamName + " msgBatchId = " + msgBatchId
					    + " Send message count = " + count + " outData=" + outData
					    + " pTime = " + (System.currentTimeMillis() - elapsed));

					if (count < 0)
					{
					    logger.logError("stream: " + streamName + " Failed to send messages: "
						+ errors);
					}
					else
					{
					    lastSent = new Date();
					    messagesSent = messagesSent + count;
					    totalMessagesSent = totalMessagesSent + count;

					    logger.logDebug("stream: " + streamName
						+ " Message processing successful");
					}
				    }

				    //delete the processed message batch/batchid messages from MESSAGE_QUEUE table
				    elapsed = System.currentTimeMillis();
				    // count holds the send result when generating succeeded, or the negative
				    // generate result when it failed, so a batch stays in the table if the last
				    // step run failed. A generate count of 5 followed by a send count of -1 keeps
				    // the batch.
				    if (count >= 0)
				    {
					mqGenerateMessageClass.deleteMsgsFromMessageQueueTableByBatchId(msgBatchId);
				    }
					logger.logDebug("stream: " + streamName + " msgBatchId = " + msgBatchId
						+ " delete Ptime = "
						+ (System.currentTimeMillis() - elapsed));

				    // Total time of this batch, from the start of the round through the delete.
				    batchTotal.add(new Long((System.currentTimeMillis() - batchStartedPTime)));
				}
				else
				{
				    logger.logDebug("stream: " + streamName + "  No messages on inbound queue");
				    processMessages = false;
				}

				// Checked on the running total, so a large final batch can take the total past the
				// limit.
				if (totalMessagesRetrieved >= mqMaxMessages)
				{
				    processMessages = false;
				}

				// update statistics when done or at most every 10 seconds
				if ((!processMessages || (System.currentTimeMillis() - updateStatisticsTime) > 10000)
				    && ((messagesRetrieved > 0) || (messagesGenerated > 0) || (messagesSent > 0)))
				{
				    elapsed = System.currentTimeMillis();
				    logger.logDebug("stream: " + streamName + " messagesRetrieve="
					+ messagesRetrieved + " messagesGenerated=" + messagesGenerated
					+ " messagesSent=" + messagesSent);
				    // update statistics
				    if (!BaseMQ.updateStatistics(streamName, 0, null, 0, 0, null, 0,
					messagesRetrieved, lastRetrieved, elapsedRetrieved,
					messagesGenerated, lastGenerated, elapsedGenerated, messagesSent,
					lastSent, elapsedSent, logger))
				    {
					logger.logError("stream: " + streamName + " Failed to update statistics.");
				    }
				    logger.logError("stream: " + streamName + " Update Statistics elapsed = "
					+ (System.currentTimeMillis() - elapsed));

				    // Resetting here makes each updateStatistics call report only the rounds since
				    // the previous flush, while the total counters keep growing.
				    messagesRetrieved = 0;
				    messagesGenerated = 0;
				    messagesSent = 0;

				    lastRetrieved = null;
				    lastGenerated = null;
				    lastSent = null;

				    // Setup time was in the first flush's retrieval time; resetting to 0 keeps it
				    // out of later flushes.
				    elapsedRetrieved = 0;
				    elapsedGenerated = 0;
				    elapsedSent = 0;

				    updateStatisticsTime = System.currentTimeMillis();

				}
			    }

			    long rTotalTime = 0;
			    double averageR = 0;
			    double averageG = 0;
			    double averageS = 0;
			    double averageB = 0;
			    if (batchRetrieved.size() > 0)
			    {
				for (int i = 0; i < batchRetrieved.size(); i++)
				{
				    rTotalTime = rTotalTime + (batchRetrieved.get(i)).longValue();
				    logger.logError("i = " + i + " batchRetrieved Time = "
					+ (batchRetrieved.get(i)).longValue());
				}
				// Both operands are long, so the average is truncated before it becomes a double;
				// total times of 7 ms over 2 batches give 3.0, not 3.5.
				averageR = rTotalTime / batchRetrieved.size();
				logger.logError("BatchPTime::  rTotalTime = " + rTotalTime + " averageR = "
				    + averageR + " size = " + batchRetrieved.size());
			    }

			    long gTotalTime = 0;
			    if (batchGenerated.size() > 0)
			    {
				for (int i = 0; i < batchGenerated.size(); i++)
				{
				    gTotalTime = gTotalTime + (batchGenerated.get(i)).longValue();
				    logger.logError("i = " + i + " batchGenerated Time = "
					+ (batchGenerated.get(i)).longValue());
				}
				averageG = gTotalTime / batchGenerated.size();
				logger.logError("BatchPTime::  gTotalTime = " + gTotalTime + " averageG = "
				    + averageG + " size = " + batchGenerated.size());
			    }

			    long sTotalTime = 0;
			    if (batchSent.size() > 0)
			    {
				for (int i = 0; i < batchSent.size(); i++)
				{
				    sTotalTime = sTotalTime + (batchSent.get(i)).longValue();
				    logger.logError("i = " + i + " batchSent Time = "
					+ (batchSent.get(i)).longValue());
				}
				averageS = sTotalTime / batchSent.size();
				logger.logError("BatchPTime::  sTotalTime = " + sTotalTime + " averageS = "
				    + averageS + " size = " + batchSent.size());
			    }

			    // The summary line is logged only when at least one batch completed a round, since
			    // batchTotal is added to once per processed batch.
			    long bTotalTime = 0;
			    if (batchTotal.size() > 0)
			    {
				for (int i = 0; i < batchTotal.size(); i++)
				{
				    bTotalTime = bTotalTime + (batchTotal.get(i)).longValue();
				    logger.logDebug("i = " + i + " batchTotal Time = "
					+ (batchTotal.get(i)).longValue());
				}
				averageB = bTotalTime / batchTotal.size();
				logger.logError("BatchPTime::  bTotalTime = " + bTotalTime + " averageB = "
				    + averageB + " size = " + batchTotal.size());

				// stream name, total retreived, total generated, total sent, total
				// batches,batch size,retrieve total time, retrieve average time,
				// generate
				// total time, generate average time,
				// send total time, send average time,
				// total for all total time, batch average time
				logger.logError("BatchRecordPTime:: "
				    + "stream,"
				    + "total retreived,total generted, total sent,batch size,batches,"
				    + "retreive time,retreive average,"
				    + "generate time,generate average,"
				    + "send time,send average,"
				    + "total time,total average\r\n"
				    + "BatchRecordPTime::  "
				    + streamName
				    + ","
				    + totalMessagesRetrieved
				    + ","
				    + totalMessagesGenerated
				    + ","
				    + totalMessagesSent + "," + batchTotal.size() + ","
				    + batchSize + "," + rTotalTime + "," + averageR + ","
				    + gTotalTime + "," + averageG + "," + sTotalTime + ","
				    + averageS + "," + bTotalTime + "," + averageB);
			    }

			    // The schedule advances after the run whenever both classes loaded, even when no
			    // batch was found.
			    String scheduledProcess = mqRegistry.get("MQ_Scheduled_Queue");

			    if (scheduledProcess != null && scheduledProcess.trim().equalsIgnoreCase("Yes"))
			    {

				String nextDateTimeString = mqRegistry.get("MQ_Next_Process_Datetime");

				Date scheduleDatetime = null;
				try
				{
				    scheduleDatetime = scheduleDateFormat.parse(nextDateTimeString);
				}
				catch (Exception e)
				{
				    e.printStackTrace();
				    logger.logError("stream: " + streamName
					+ " Failed to parse nextDateTimeString=" + nextDateTimeString);
				}

				String scheduleType = mqRegistry.get("MQ_Schedule_Type");
				String periodStr = mqRegistry.get("MQ_Schedule_Period");
				String scheduleDaysOfWeekStr = mqRegistry.get("MQ_Schedule_Days");

				Date newDate = ScheduledActivitiesHelper.nextScheduledDatetime(
				    scheduleDatetime, scheduleType, periodStr, scheduleDaysOfWeekStr, null);

				if (newDate != null)
				{
				    // update registry
				    HashMap<String, String> update = new HashMap<String, String>();
				    update.put("MQ_Next_Process_Datetime", scheduleDateFormat.format(newDate));
				    // Keyed by the work item's stream name; errors is the buffer left from the
				    // last step that replaced it, so a failure log may also carry that step's
				    // earlier text.
				    if (!epimHelper.updateItemByKey("MQ_Registry", "MQ_Stream_Name",
					streamName, update, false, false, errors))
				    {
					logger.logError("stream: " + streamName
					    + " Failed to update MQ registry " + mqRegistryName + ": "
					    + errors);
				    }
				}
				else
				{
				    logger.logError("stream: " + streamName
					+ " Failed to calculate the next datetime for" + " MQ registry "
					+ mqRegistryName);
				}
			    }
			}
			else
			{
			    logger.logError("stream: " + streamName + " Failed to load send class "
				+ mqSendClassName + ": " + errors);
			}
		    }
		    else
		    {
			logger.logError("stream: " + streamName + " Failed to load generate message class "
			    + mqGenerateMessageClassName + ": " + errors);
		    }

		}
	    }
	    else
	    {
		logger.logError("stream: " + streamName + " Failed to retrieve outbound MQ_Registry entries");
	    }
	}
	catch (SQLException e)
	{
	    dbQuery.close();
	    e.printStackTrace();
	    logger.logError("stream: " + streamName + " Unable to retrieve MQ registry entry: " + e.getMessage());
	}
	catch (RuntimeException e)
	{
	    dbQueryPool.freeQuery(dbQuery);
	    throw e;
	}
	// Total wall time of the method, from the START log to here, including setup and statistics
	// writes.
	logger.logError("stream: " + streamName + " END - Elapsed time (millis): "
	    + (System.currentTimeMillis() - methodElapsed));

	dbQueryPool.freeQuery(dbQuery);
	return ht;
    }

    /**
     * Retrieves all the work item properties and puts them in a map. Property names are kept as
     * they appear in the name space (dots replaced by underscores); getProperty maps dotted keys
     * accordingly.
     * 
     * @param nameSpace
     *            work item name space
     * @return map of variable names to their string values
     */
    public static HashMap retrieveWorkItemProperties(NameSpace nameSpace)
    {
	// Every variable in the name space becomes one map entry, even when its value cannot be read.
	String[] variables = nameSpace.getVariableNames();

	HashMap properties = new HashMap();
	for (int i = 0; i < variables.length; i++)
	{
	    String value = null;
	    try
	    {
		// Each variable must hold a String or null; any other type throws ClassCastException,
		// which is not caught here, while an evaluation error leaves the value null.
		value = (String) nameSpace.getVariable(variables[i]);
	    }
	    catch (UtilEvalError e)
	    {
		e.printStackTrace();
	    }
	    // dots in the property names appear as underscores in the name space
	    properties.put(variables[i], value);
	}
	return properties;
    }

    /**
     * Dots in the key become underscores before the lookup, so sys.workitem.uid is read as
     * sys_workitem_uid, and a key without dots is looked up unchanged.
     */
    public static String getProperty(HashMap properties, String key)
    {
	return (String) properties.get(key.replace('.', '_'));
    }

    /**
     * A missing key and a stored null both yield defaultValue; any other stored value is returned
     * as found.
     */
    public static String getProperty(HashMap properties, String key, String defaultValue)
    {
	String value = (String) properties.get(key.replace('.', '_'));

	if (value == null)
	{
	    value = defaultValue;
	}

	return value;
    }

}
