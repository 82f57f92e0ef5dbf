/*
 * Stores and reads messages in a database table that acts as a durable queue, keyed by stream
 * name. The send methods build an INSERT into MQ_MessageQueue, the two retrieve methods dequeue
 * through stored procedures, and the summary method aggregates counts and timestamps per stream.
 * Every database call borrows a DBQuery from one static pool built at class load and returns it to
 * that pool afterwards, and on an SQLException the query is closed before it is returned. Both
 * retrieve methods are static synchronized, so they share the class monitor and never run at the
 * same time within one JVM.
 */
package com.mitevan.services.mq;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.logging.ServicesLogger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class MQMessage
{
	private static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Compared with "true" exactly, so a value such as "TRUE" leaves it false; when the key is
	 * missing the default is false.
	 */
	private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true");

	// create these outside the object so they are only created once
	private static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
	private static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
	private static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
	private static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
	/**
	 * Static initialisers run in textual order, so the four settings above are already read when
	 * the pool is built; a missing key reaches the pool as the literal "notFound".
	 */
	private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
	
	/**
	 * Only its pattern is used when sending: sendMessage builds a new formatter from it on each
	 * call, so concurrent senders never share this SimpleDateFormat, which is not thread-safe.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestamp3Format", "yyyy/MM/dd HH:mm:ss"));
	
	public static final String METADATA_STREAM_NAME		         	= "streamName";
	public static final String METADATA_MESSAGE			         	= "message";
	public static final String METADATA_MESSAGE_ID	      			= "messageId";
	public static final String METADATA_SEQ_NUMBER	      			= "seqNumber";
	public static final String METADATA_REPOSITORY_ID				= "repositoryId";
	public static final String METADATA_INTERNAL_RECORD_ID			= "internalRecordId";
	public static final String METADATA_SAVED_SET_ID				= "savedSetId";
	
	/**
	 * Names the columns read from each dequeued row and the keys used by getProperties.
	 */
	public static final String [] METADATA_DICTIONARY	= {
		METADATA_STREAM_NAME,
		METADATA_MESSAGE,
		METADATA_MESSAGE_ID,
		METADATA_SEQ_NUMBER,
		METADATA_REPOSITORY_ID,
		METADATA_INTERNAL_RECORD_ID,
		METADATA_SAVED_SET_ID
	};
	
	
	/**
	 * These fields hold one dequeued row as strings and are set only by the constructor.
	 */
	String mqStreamName = null;
	String messageId = null;
	String repositoryId = null;
	String internalRecordId = null;
	String savedSetId = null;
	String message = null;
	Date timeStamp = null;
	String seqNumber = null;
	
	
	public MQMessage (String mqStreamName, String messageId, String repositoryId, String internalRecordId, String savedSetId, String message, String seqNumber)
	{
		this.mqStreamName = mqStreamName;
		this.messageId = messageId;
		this.repositoryId = repositoryId;
		this.internalRecordId = internalRecordId;
		this.savedSetId = savedSetId;
		this.message = message;
		this.seqNumber = seqNumber;
	}
	
	// add a message to one of the Durable Message Queues
	public static boolean sendMessage(String mqStreamName, String msgId, String repositoryId, String internalRecordId, String savedSetId, String msg, ServicesLogger logger)
	{
		boolean messageSent = false;
		String sql = null;
		
		if (mqStreamName != null)
		{
			// Each text value becomes a quoted SQL literal with embedded single quotes doubled, or
			// the bare word null; for example O'Brien becomes 'O''Brien'.
			if (msgId == null)
				msgId = "null";
			else
				msgId = "'" + msgId.replaceAll("\\'", "''") + "'";
			
			
			if (msg == null)
				msg = "null";
			else
				msg = "'" + msg.replaceAll("\\'", "''") + "'";
			
			String repositoryIdValue;
			String internalRecordIdValue;
			// The numeric ids are checked before a pooled query is taken, so a bad id returns
			// false without touching the pool.
			try
			{
				repositoryIdValue = toNumericLiteral(repositoryId);
				internalRecordIdValue = toNumericLiteral(internalRecordId);
			} catch (NumberFormatException e)
			{
				logger.logError("Invalid repositoryId (" + repositoryId + ") or internalRecordId (" + internalRecordId + ") - message not sent");
				return messageSent;
			}
			
			DBQuery dbQuery = dbQueryPool.getQuery();
			
			// The timestamp is written as text in the configured pattern, which defaults to
			// yyyy/MM/dd HH:mm:ss.
			dbQuery.setSql("INSERT INTO MQ_MessageQueue(streamName,messageId,repositoryId,internalRecordId,messageTimestamp,message) VALUES('" + 
						mqStreamName.replaceAll("\\'", "''") + "'," +
						msgId + "," +
						repositoryIdValue + "," + 
						internalRecordIdValue + "," + 
						"'" + new SimpleDateFormat(dateFormat.toPattern()).format(new Date()) + "'," +
						msg + ")");
			try
			{
				int rowCount = dbQuery.executeUpdate();
				// Only exactly one inserted row counts as success; any other count is logged with
				// the SQL and the method returns false.
				if (rowCount == 1)
					messageSent = true;
				else
					logger.logError("Failed to send message (" + rowCount + " rows updated) using SQL=" + dbQuery.getSql());
			} catch (SQLException e)
			{
				// The query is closed on failure but is still handed back to the pool below.
				dbQuery.close();
				e.printStackTrace();
				logger.logError("Unable to send message using sql=" + dbQuery.getSql() + ": " + e.getMessage());
			}
			dbQueryPool.freeQuery(dbQuery);
		}
		else
		{
			logger.logError("Message Queue not identified - message not sent");
		}
		return messageSent;
	}
	
	// render a numeric identifier as a SQL literal, or null when not set
	private static String toNumericLiteral(String value)
	{
		// Trims and parses as a long, so " 42 " becomes 42. A null value or "null" in any casing
		// becomes the SQL word null, and text such as "abc" throws NumberFormatException to the
		// caller.
		if (value == null || value.trim().equalsIgnoreCase("null"))
			return "null";
		return String.valueOf(Long.parseLong(value.trim()));
	}
	
	// add a message to one of the Durable Message Queues
	public static boolean sendMessage(String mqStreamName, String msgId, String repositoryId, String internalRecordId, String savedSetId, ServicesLogger logger)
	{
		// Delegates with a null message body, which is stored as SQL null.
		return(sendMessage(mqStreamName, msgId, repositoryId, internalRecordId, savedSetId, null, logger));
		
	}
	
	// add a message to one of the Durable Message Queues
	public static boolean sendMessage(String mqStreamName, String msgId, String msg, ServicesLogger logger)
	{
		// Delegates with null repository, record and saved-set ids, which reach the INSERT as SQL
		// null.
		return(sendMessage(mqStreamName, msgId, null, null, null, msg, logger));
		
	}
	
	/**
	 * Asks the MQ_DequeueMessageBatch procedure to claim up to maxMessages messages for the stream
	 * and returns its two output values under the keys msgBatchId and msgcount. The map is empty
	 * when the stream name is null or the call fails, so callers must check for the keys before
	 * unboxing.
	 */
	public static synchronized java.util.HashMap<String, Long> retrieveMessageBatchId(String mqStreamName, long maxMessages, boolean skipStale, ServicesLogger logger)
	{
		HashMap retMap = new HashMap();
		

		long msgBatchId=-1; 
		long msgcount=0;
		String sql = null;
		String MSG_BATCH_ID_COL_NAME ="MSG_BATCH_ID";
		
		if (mqStreamName != null)
		{
			DBQuery dbQuery = dbQueryPool.getQuery();
			CallableStatement callableStatement = null;

			try  {
				Connection conn = dbQuery.getConnection();

				// A pooled query may not have opened its connection yet, so it is connected on
				// demand before the call is prepared.
				if (conn == null) {
					dbQuery.connect();
					conn = dbQuery.getConnection();
				}

				if (conn==null) logger.logError("conn is null !!!");

				sql = "{call MQ_DequeueMessageBatch(?,?,?,?)}";
				
				callableStatement = conn.prepareCall(sql);
				
				int debugInd=0;
		
				callableStatement.setString(1, mqStreamName.replaceAll("\\'", "''"));
				// The cast keeps only the low 32 bits, so maxMessages must fit in an int.
				callableStatement.setInt(2, (int)maxMessages);
				// Parameters 3 and 4 are outputs that are read after execute: the batch id and the
				// number of messages in that batch.
				callableStatement.registerOutParameter(3, java.sql.Types.BIGINT);
				callableStatement.registerOutParameter(4, java.sql.Types.BIGINT); 
				callableStatement.execute();
				msgBatchId= callableStatement.getLong(3);
				msgcount= callableStatement.getLong(4);

				retMap.put("msgBatchId", new Long(msgBatchId));
				retMap.put("msgcount", new Long(msgcount));

				logger.logChannel("MQ", "BactId = " + msgBatchId + " for the messages for stream: " + mqStreamName);
			}
			catch (SQLException e)
			{
				dbQuery.close();
				e.printStackTrace();
				logger.logError("Unable to retrieve messages for queue = " + mqStreamName + " Exception: " + e.getMessage());
			}
			finally  {
				 try {
					// Closing the statement in finally runs on both success and failure, and any
					// error from close is discarded.
					if (callableStatement != null) callableStatement.close();
				 } catch (Exception e) {
				 }
			}
			
			dbQueryPool.freeQuery(dbQuery);

		}
		else
		{
			logger.logError("MQ Registry name not specified");
		}
		
		return(retMap);
	}
	/**
	 * Dequeues up to maxMessages rows for the stream and wraps each row in an MQMessage. The
	 * result is never null: it is empty when the stream name is null, the query fails, or no
	 * result set comes back.
	 */
	public static synchronized MQMessage [] retrieveMessage(String mqStreamName, long maxMessages, boolean skipStale, ServicesLogger logger)
	{
		MQMessage [] retrievedMessages = new MQMessage[0];
		
		if (mqStreamName != null)
		{
			DBQuery dbQuery = dbQueryPool.getQuery();
			// DBQuery receives two SQL forms: an Exec call with an N-prefixed literal, and a
			// select from the function of the same name. Both carry the stream name with single
			// quotes doubled and the count unquoted.
			dbQuery.setSql("Exec MQ_DequeueMessage N'" + mqStreamName.replaceAll("\\'", "''") + "'," + maxMessages, "select * from \"MQ_DequeueMessage\"('" + mqStreamName.replaceAll("\\'", "''") + "'," + maxMessages + ")");
			logger.logChannel("MQ", "Retrieve messages for queue: " + mqStreamName + " sql=" + dbQuery.getSql());
		try
			{
				DBResultSet results = dbQuery.executeQuery();
				if (results != null)
				{
					logger.logChannel("MQ", "Found " + results.getRowCount() + " records.");
					boolean process = true;
					// The array is sized from the row count up front, and the loop fills one slot
					// per row in row order.
					retrievedMessages = new MQMessage[results.getRowCount()];
					int index = 0;
					
					while (results.next() && process)
					{
						// Columns are read by the METADATA names, so the procedure's result
						// columns must carry exactly those names.
						String streamName		= results.getString(METADATA_STREAM_NAME);
						String message			= results.getString(METADATA_MESSAGE);
						String messageId		= results.getString(METADATA_MESSAGE_ID);
						String seqNumber		= results.getString(METADATA_SEQ_NUMBER);
						String repositoryId		= results.getString(METADATA_REPOSITORY_ID);
						String internalRecordId	= results.getString(METADATA_INTERNAL_RECORD_ID);
						String savedSetId		= results.getString(METADATA_SAVED_SET_ID);
						
						retrievedMessages[index++] = new MQMessage(streamName, messageId, repositoryId, internalRecordId, savedSetId, message, seqNumber);
					}
				}
				else
				{
					logger.logChannel("MQ", "No messages for stream: " + mqStreamName);
				}
			} catch (SQLException e)
			{
				dbQuery.close();
				e.printStackTrace();
				logger.logError("Unable to retrieve messages for queue: " + e.getMessage());
			}
			
			dbQueryPool.freeQuery(dbQuery);

		}
		else
		{
			logger.logError("MQ Registry name not specified");
		}
		
		return(retrievedMessages);
	}
	
	/**
	 * Returns one map per stream, holding its queued count and its oldest and newest timestamps,
	 * ordered by stream name. Unlike the retrieve methods, it returns null rather than an empty
	 * array when no result set comes back or the query fails.
	 */
	public static HashMap<String, String> [] retrieveSummary(ServicesLogger logger)
	{
		HashMap<String, String> [] messageStreams = null;
		String sql = null;
		
		DBQuery dbQuery = dbQueryPool.getQuery();
		sql = "select streamName, count(streamName) as queuedMessages, min(messageTimestamp) as oldestMessage, max(messageTimestamp) as newestMessage from MQ_MessageQueue group by streamName order by streamName";
		
		dbQuery.setSql(sql);
		logger.logDebug("Retrieve summary for Internal Outbound queue sql=" + sql);
		
		try
		{
			DBResultSet results = dbQuery.executeQuery();
			if (results != null)
			{
				logger.logDebug("Found " + results.getRowCount() + " records.");
				boolean process = true;
				messageStreams = new HashMap[results.getRowCount()];
				int index = 0;
				
				while (results.next())
				{
					HashMap<String, String> stats = new HashMap<String, String>();
					messageStreams[index++] = stats;
					// Each column is stored under its own name, so the keys are the aliases in the
					// SQL above, such as queuedMessages.
					for (int c = 0; c < results.getColumnCount(); c++)
					{
						stats.put(results.getColumnName(c), results.getString(results.getColumnName(c)));
					}
				}
			}
			else
			{
				logger.logDebug("No messages in queue");
			}
		} catch (SQLException e)
		{
			dbQuery.close();
			e.printStackTrace();
			logger.logError("Unable to retrieve summary for queue: " + e.getMessage());
		}
		
		dbQueryPool.freeQuery(dbQuery);

		return(messageStreams);
	}
	
	/**
	 * Builds a new map keyed by the METADATA names; timeStamp is not included.
	 */
	public HashMap<String, String> getProperties()
	{
		HashMap<String, String> properties = new HashMap<String, String>();
		
		properties.put(METADATA_STREAM_NAME, mqStreamName);
		properties.put(METADATA_MESSAGE, message);
		properties.put(METADATA_MESSAGE_ID, messageId);
		properties.put(METADATA_SEQ_NUMBER, seqNumber);
		properties.put(METADATA_REPOSITORY_ID, repositoryId);
		properties.put(METADATA_INTERNAL_RECORD_ID, internalRecordId);
		properties.put(METADATA_SAVED_SET_ID, savedSetId);
		
		return(properties);
	}
}
