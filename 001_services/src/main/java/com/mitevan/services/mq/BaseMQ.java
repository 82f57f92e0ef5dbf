package com.mitevan.services.mq;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.logging.ServicesLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Base class for message queue components: statistics, registry access and
 * message file output support.
 */
public class BaseMQ
{
	/**
	 * Static fields initialize in the order written, and the fields below read servicesProperties,
	 * so this declaration must stay first.
	 */
	static private ServicesProperties servicesProperties = ServicesProperties.getInstance();
    private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equals("true");

	// Static database objects
	private static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
	private static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
	private static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
	private static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
	/**
	 * One pool is built when the class loads and is shared by every instance and by the static
	 * methods. Unset settings reach it as the fallback text.
	 */
	private static DBQueryPool dbQueryPool =
		new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
	/**
	 * Used to build the quoted date literals in updateStatistics; the pattern comes from
	 * configuration.
	 */
	protected static final SimpleDateFormat dbDatetimeFormat =
		new SimpleDateFormat(servicesProperties.getConfig("epim.timestamp3Format", "yyyy/MM/dd HH:mm:ss"));

	// Metadata describing the arguments and error codes of this queue
	private ArrayList<ArrayList> argumentList = new ArrayList<ArrayList>();
	/**
	 * Each entry is a two-element list: the code as a decimal string, then its description.
	 */
	private ArrayList<ArrayList> errorCodeList = new ArrayList<ArrayList>();
	/**
	 * Stays null until setLogger is called. getMQClass never sets it, so logDebug, logError and
	 * getRegistryForQueue need a setLogger call first.
	 */
	private ServicesLogger logger = null;

	// Message File Processing support
	private HashMap outputStreams = new HashMap();

	// Location of the message queue files:
	protected static final String mqDirectoryName =
		servicesProperties.getConfig("mq.directory", "mq.directory_not_defined");

    // The contents of all of the fields in this message queue's MQ_Registry entry:
    private HashMap<String,String> mqRegistryMap = new HashMap<String,String>();
    // Arguments that control the behavior of the subclass are stored here
    private HashMap<String,String> argsMap = new HashMap<String,String>();

    // This is the status code value for all MQ custom sub-classes to return
	// when nothing happened.
    public static final long MQ_STATUS_NO_MESSAGES = 0;
    /**
     * Zero means nothing happened and this negative value means failure.
     */
    public static final long MQ_STATUS_FAILED = -1;

	/**
	 * Utility method to load the message queue class.
	 * 
	 * @param processClass the Java class name to load
	 * @param mqRegistry the table items for this message queue
	 * @param args any args specified for this process
	 * @param errors used to return any error message
	 * @return the class loaded
	 */
	static public BaseMQ getMQClass(
			String processClass,
			HashMap<String, String> mqRegistry,
			HashMap<String, String> args,
			StringBuffer errors)
	{
		BaseMQ mqClass = null;

		// Get the class loader
		ClassLoader classLoader = BaseMQ.class.getClassLoader();

		// Returns null when the class cannot be loaded, instantiated or cast, and errors then
		// holds the reason. Unlike getMQSendClass, this sets no logger and calls no initialize().
		try {
			Class aClass = classLoader.loadClass(processClass);

			// Create an instance of the loaded class
			mqClass = (BaseMQ)aClass.newInstance();

			new TreeMap();
	        mqClass.setMqRegistryMap(mqRegistry);
	        mqClass.setArgsMap(args);
		} catch (Exception e) {
			e.printStackTrace();
			errors.append("Failed to load class: " + processClass + ": " + e.getMessage());
		}

		return mqClass;
	}

	// STATISTICS FOR ALL STREAMS

	/**
	 * Sets all of the message queue statistics to zero. Deletes the statistics
	 * table and re-creates a row with all counters set to 0 for every stream
	 * in the registry.
	 * 
	 * @param logger the logger object to log any messages to
	 */
	public static void clearStatistics(ServicesLogger logger)
	{
		// Get a query object to use
		DBQuery dbQuery = dbQueryPool.getQuery();

		// Delete the statistics table
		dbQuery.setSql("delete from MQ_Statistics");

		// The delete and the insert are separate statements. A failed delete is only logged and
		// the insert still runs, and the query goes back to the pool either way.
		try {
			// Execute the delete statement
			int numRows = dbQuery.executeUpdate();
			logger.logDebug("Deleted " + numRows + " MQ_Statistics.");
		} catch (Exception exc) {
			logger.logError("Failed to clear MQ_Statistics: " + exc.getMessage());
			exc.printStackTrace();
		}

		// Re-populate the table with empty statistics
		dbQuery.setSql(
				"insert into MQ_Statistics(streamName, received, elapsedReceived, " +
					"processed, elapsedProcessed, retrieved, elapsedRetrieved, " +
					"generated, elapsedGenerated, sent, elapsedSent) " +
					"select " + dbQuery.identifiers("MQ_Stream_Name") + ",0,0,0,0,0,0,0,0,0,0 " +
					"from " + dbQuery.identifiers("MQ_Registry"));

		// Execute the insert statement
		logger.logDebug("populate statistics using sql=" + dbQuery.getSql());

		// Inserts one row per MQ_Registry entry with every counter at 0. The last* date columns
		// are not listed, so they get the table default.
		try {
			int numRows = dbQuery.executeUpdate();
			logger.logDebug("Reset " + numRows + " MQ_Statistics.");
		} catch (Exception exc) {
			logger.logError("Failed to reset MQ_Statistics: " + exc.getMessage());
			exc.printStackTrace();
		}

		// Return the query to the pool of available queries
		dbQueryPool.freeQuery(dbQuery);
	}

	/**
	 * Update the statistics in this object
	 *  
	 * @param mqStreamName the name of the message queue stream to update
	 * @param received the number of messages received during this time period
	 * @param lastReceived the time of the last message received
	 * @param elapsedReceived the time it took to receive the messages
	 * @param processed the number of received messages that were processed
	 * @param lastProcessed the time the last message was processed
	 * @param elapsedProcessed how long it took to process the received messages
	 * @param retrieved how many messages were retrieved by the processed messages
	 * @param lastRetrieved the time the last message was retrieved
	 * @param elapsedRetrieved how long it took to retrieve the processed messages
	 * @param generated how many messages were generated as a result of processing received messages  
	 * @param lastGenerated the time the last message was generated
	 * @param elapsedGenerated how long it took to generate the messages
	 * @param sent how many messages were sent (regardless of their queue)
	 * @param lastSent the time of the last message generated and sent
	 * @param elapsedSent how long it took to send the messages
	 * @param logger the logger object to log any messages to
	 * @return was the update successful?
	 */
	public static boolean updateStatistics(
		String mqStreamName,
		long received,
		Date lastReceived,
		long elapsedReceived,
		long processed,
		Date lastProcessed,
		long elapsedProcessed,
		long retrieved,
		Date lastRetrieved,
		long elapsedRetrieved,
		long generated,
		Date lastGenerated,
		long elapsedGenerated,
		long sent,
		Date lastSent,
		long elapsedSent,
		ServicesLogger logger)
	{
		// Read-modify-write: the stored totals are read, the new counts are added here, and the
		// sums are written back.
		boolean updated = false;

		// Get a query object to use
		DBQuery dbQuery = dbQueryPool.getQuery();

		// Retrieve the current statistics
		dbQuery.setSql("select * from MQ_Statistics where streamName = '" +
		    escapeSqlLiteral(mqStreamName) + "'");

		// Holds the result row for this queue:
		String streamName = null;
		long totalReceived = 0;
		long totalProcessed = 0;
		long totalRetrieved = 0;
		long totalGenerated = 0;
		long totalSent = 0;
		String lastReceivedDate = null;
		String lastProcessedDate = null;
		String lastRetrievedDate = null;
		String lastGeneratedDate = null;
		String lastSentDate = null;
		long totalElapsedReceived = 0;
		long totalElapsedProcessed = 0;
		long totalElapsedRetrieved = 0;
		long totalElapsedGenerated = 0;
		long totalElapsedSent = 0;
		// When no row exists, or the select fails before the row is read, streamName stays null
		// and the insert branch below runs.
		try {
			logger.logDebug("get stream statistics using sql=" + dbQuery.getSql());
			DBResultSet results = dbQuery.executeQuery();

			// Record the previous statistics for this queue, if there are any
			if (results != null && results.next()) {
				streamName = results.getString("streamName");
				// Counters are read as text and parsed. A null or non-numeric column throws, is
				// caught below, and the remaining totals keep their defaults.
				totalReceived = Long.parseLong(results.getString("received"));
				lastReceivedDate = results.getString("lastReceived");
				totalElapsedReceived = Long.parseLong(results.getString("elapsedReceived"));
				totalProcessed = Long.parseLong(results.getString("processed"));
				lastProcessedDate = results.getString("lastProcessed");
				totalElapsedProcessed = Long.parseLong(results.getString("elapsedProcessed"));
				totalRetrieved = Long.parseLong(results.getString("retrieved"));
				lastRetrievedDate = results.getString("lastRetrieved");
				totalElapsedRetrieved = Long.parseLong(results.getString("elapsedRetrieved"));
				totalGenerated = Long.parseLong(results.getString("generated"));
				lastGeneratedDate = results.getString("lastGenerated");
				totalElapsedGenerated = Long.parseLong(results.getString("elapsedGenerated"));
				totalSent = Long.parseLong(results.getString("sent"));
				lastSentDate = results.getString("lastSent");
				totalElapsedSent = Long.parseLong(results.getString("elapsedSent"));
			}
		} catch (Exception exc) {
			logger.logError("Failed to retrieve MQ_Statistics for stream: " +
				mqStreamName + ": " + exc.getMessage());
			exc.printStackTrace();
		}

		StringBuffer updateClause = new StringBuffer();
		// Only a category with a positive count changes its three columns. Example: stored
		// received=10, elapsedReceived=500; a call with received=3 and elapsedReceived=120 writes
		// 13 and 620 and sets lastReceived. A zero count leaves the columns alone and ignores the
		// elapsed value passed in.
		if (received > 0) {
			totalReceived += received;
			// lastReceived must not be null when received is positive. The date is wrapped in
			// single quotes so it can be embedded as a literal.
			lastReceivedDate = "'" + dbDatetimeFormat.format(lastReceived) + "'";
			totalElapsedReceived += elapsedReceived;

			// Add the received updates to the sql:
			if (updateClause.length() > 0) {
				updateClause.append(", ");
			}
			updateClause.append("received=" + totalReceived + ", ");
			updateClause.append("lastReceived=" + lastReceivedDate + ", " +
				"elapsedReceived" + "=");
			updateClause.append(totalElapsedReceived);
		}

		if (processed > 0) {
			totalProcessed += processed;
			lastProcessedDate = "'" + dbDatetimeFormat.format(lastProcessed) + "'";
			totalElapsedProcessed += elapsedProcessed;

			// Add the processed updates to the sql:
			if (updateClause.length() > 0) {
				updateClause.append(", ");
			}
			updateClause.append("processed=" + totalProcessed + ", " +
				"lastProcessed");
			updateClause.append("=" + lastProcessedDate + ", " +
				"elapsedProcessed" + "=" + totalElapsedProcessed);
		}

		if (retrieved > 0) {
			totalRetrieved += retrieved;
			lastRetrievedDate = "'" + dbDatetimeFormat.format(lastRetrieved) + "'";
			totalElapsedRetrieved += elapsedRetrieved;

			// Add the retrieved updates to the sql:
			if (updateClause.length() > 0) {
				updateClause.append(", ");
			}
			updateClause.append("retrieved=" + totalRetrieved + ", " +
				"lastRetrieved" + "=");
			updateClause.append(lastRetrievedDate + ", " +
				"elapsedRetrieved" + "=" + totalElapsedRetrieved);
		}

		if (generated > 0) {
			totalGenerated += generated;
			lastGeneratedDate = "'" + dbDatetimeFormat.format(lastGenerated) + "'";
			totalElapsedGenerated += elapsedGenerated;

			// Add the generated updates to the sql:
			if (updateClause.length() > 0) {
				updateClause.append(", ");
			}
			updateClause.append("generated=" + totalGenerated + ", ");
			updateClause.append("lastGenerated=" + lastGeneratedDate +
				", " + "elapsedGenerated" + "=");
			updateClause.append(totalElapsedGenerated);
		}

		if (sent > 0) {
			totalSent += sent;
			lastSentDate = "'" + dbDatetimeFormat.format(lastSent) + "'";
			totalElapsedSent += elapsedSent;

			// Add the sent updates to the sql:
			if (updateClause.length() > 0) {
				updateClause.append(", ");
			}
			updateClause.append("sent=");
			updateClause.append(totalSent + ", " +
				"lastSent" + "=" + lastSentDate + ", " +
				"elapsedSent" + "=");
			updateClause.append(totalElapsedSent);
		}

		// Build the SQL needed to update the statistics:
		StringBuffer sql = new StringBuffer();
		boolean updateStatisticsTable = true;

		// Generate an INSERT statement if there is no row in the table for this queue
		if (streamName == null) {
			// Construct the INSERT statement to create the initial row
			// in the statistics table:
			sql.append("insert into MQ_Statistics(streamName, received, ");
			sql.append("lastReceived, elapsedReceived, processed, ");
			sql.append("lastProcessed, elapsedProcessed, ");
			sql.append("retrieved, lastRetrieved, elapsedRetrieved");
			sql.append(", generated, lastGenerated, elapsedGenerated");
			sql.append(", sent, lastSent,elapsedSent) values (");
			sql.append("'" + escapeSqlLiteral(mqStreamName) + "', " + totalReceived + ", " +
				lastReceivedDate + ", " + totalElapsedReceived + ",");
			sql.append(totalProcessed + ", " +
				lastProcessedDate + ", " + totalElapsedProcessed + ", " +
				totalRetrieved);
			sql.append(", " + lastRetrievedDate + ", " + totalElapsedRetrieved +
				", ");
			sql.append(totalGenerated + ", " +
				lastGeneratedDate + ", " + totalElapsedGenerated + ", " +
				totalSent + ", ");
			sql.append(lastSentDate + ", " + totalElapsedSent + ")");
		} else if (updateClause.length() > 0) {
			// Construct the UPDATE statement to update the statistics:
			sql.append("update MQ_Statistics set " + updateClause);

			// Update the statistics for our stream:
			sql.append(" where streamName='" + escapeSqlLiteral(mqStreamName) + "'");
		} else {
			// An existing row with no positive counts is logged as an error and the method returns
			// false without writing.
			logger.logError("No updates specified for stream " + mqStreamName);
			updateStatisticsTable = false;
		}

		if (updateStatisticsTable) {
			logger.logDebug("update statistics using sql=" + sql);
			dbQuery.setSql(sql.toString());
	
			try {
				int numRows = dbQuery.executeUpdate();
				logger.logDebug("Updated " + numRows + " MQ_Statistics.");
				// Exactly one row must have been written for the update to count as successful
				if (numRows == 1) {
					updated = true;
				}
			} catch (Exception exc) {
				logger.logError("Failed to update MQ_Statistics using SQL=" +
					sql + ": " + exc.getMessage());
				exc.printStackTrace();
				dbQuery.close();
			}
		}

		// Return the database connection to the pool
		dbQueryPool.freeQuery(dbQuery);

		// True only when exactly one row was inserted or updated.
		return updated;
	}

	/**
	 * Retrieve all of the statistics from the MQ_Statistics table.
	 * 
	 * @param logger the logger object to log any messages to
	 * @return a HashMap[] array containing the statistics that was retrieved
	 */
	public static HashMap<String, String>[] retrieveAllStatistics(ServicesLogger logger)
	{
		// Array containing all of the statistics:
		HashMap<String, String>[] allStatistics = null;

		// Get a query object to use
		DBQuery dbQuery = dbQueryPool.getQuery();

		// The left join starts from MQ_Registry, so every registered stream is listed even without
		// a statistics row; its s.* columns are then null. Rows are ordered by queue name, then by
		// stream name.
		dbQuery.setSql(
			"select s.*, m.* from " + dbQuery.identifiers("MQ_Registry") + " m " +
				dbQuery.withNoLock() + " left outer join " + "MQ_Statistics" + " s " +
				"on m." + dbQuery.identifiers("MQ_Stream_Name") +
				" = s." + "streamName" +
				" order by m." + dbQuery.identifiers("MQ_Name") + ", s." +
				"streamName"
			);

		try {
			logger.logDebug("get statistics using sql=" + dbQuery.getSql());
			DBResultSet results = dbQuery.executeQuery();

			// Create the list of statistics that will be returned:
			if (results != null) {
				// Create the return array and reset our row position counter:
				allStatistics = new HashMap[results.getRowCount()];
				int index = 0;

				// Copy each row of the result set into our returned array:
				while (results.next()) {
					HashMap<String, String> stats = new HashMap<String, String>();
					allStatistics[index++] = stats;
					// Copy each column from the results to this stats element:
					for (int c = 0; c < results.getColumnCount(); c++) {
						// Save the row value with its column id:
						stats.put(results.getColumnName(c),
							results.getString(results.getColumnName(c)));
					}
				}
			}
		} catch (Exception exc) {
			logger.logError("Failed to retrieve MQ_Statistics using sql=" +
				dbQuery.getSql() + ": " + exc.getMessage());
			exc.printStackTrace();
		}

		// Return the query object back to the pool
		dbQueryPool.freeQuery(dbQuery);
		return allStatistics;
	}

	// QUERY DATABASE

	/**
	 * Update a message's syndication status by calling MQ_Update_Syndication_Status.
	 *  
	 * @param queueName the name of the queue that holds the Id
	 * @param internalRecordId the record id of the message to update
	 * @param syndicationStatus the new status 
	 * @param logger the logger object to log any messages to
	 */
	public static void updateSyndicationStatus(
		String queueName,
		String internalRecordId,
		String syndicationStatus,
		ServicesLogger logger)
	{
		// Get a database query object to use to send our command
		DBQuery dbQuery = dbQueryPool.getQuery();

		// Generate the call to the procedure (first form) or function (second form):
		dbQuery.setSql(
			"EXEC MQ_Update_Syndication_Status N'" + escapeSqlLiteral(queueName) + "','" +
				escapeSqlLiteral(internalRecordId) + "',N'" + escapeSqlLiteral(syndicationStatus) + "'",
			"select * from  \"MQ_Update_Syndication_Status\"('" + escapeSqlLiteral(queueName) + "','" +
				escapeSqlLiteral(internalRecordId) + "','" + escapeSqlLiteral(syndicationStatus) + "')");

		// Log the call to the procedure for debugging purposes:
		logger.logDebug("Update Syndication Status SQL=" +
			dbQuery.getSql());

		// Execute the stored procedure/function
		try {
			// The result is not read and failures are only logged, so the caller cannot tell
			// whether the status changed.
			dbQuery.executeQuery();
		} catch (Exception exc) {
			logger.logError("Failed to update statistics with SQL=" +
				dbQuery.getSql() + ": " + exc.getMessage());
			exc.printStackTrace();
		}

		// Return the query object back to the pool
		dbQueryPool.freeQuery(dbQuery);
	}

	/**
	 * Doubles single quotes so the value can be embedded in a quoted SQL literal.
	 * A null value is returned unchanged.
	 */
	private static String escapeSqlLiteral(String value)
	{
		// Example: it's becomes it''s. A null passes through, and concatenating it between quotes
		// yields the text null.
		return value == null ? null : value.replace("'", "''");
	}

	// GENERIC UTILITY METHODS

	/**
	 * @param directoryName the name of the directory to begin our search
	 * @param fileName the name of the file to locate
	 * @return true if the file exists
	 */
	public boolean doesFileExist(String directoryName, String fileName)
	{
		// A null directoryName makes fileName resolve on its own, against the working directory.
		File sourceFile = new File(directoryName, fileName);
		return sourceFile.exists();
	}

	// LOGGING

	/**
	 * Pass through routine that will reveal the caller's class and method.
	 */
	public void logDebug(String message)
	{
		// The depth must stay in step with the call chain; adding another wrapper between caller
		// and logger would report the wrong caller.
		logger.logDebugWithCaller(4, message);
	}

	/**
	 * Pass through routine that will reveal the caller's class and method.
	 */
	public void logError(String message)
	{
		logger.logErrorWithCaller(4, message);
	}

	// ACCESSOR METHODS

	/**
	 * The method returns the description of this queue.
	 * @return the description of this queue
	 */
	public String getDescription()
	{
		// Default no description
		return null;
	}

	/**
	 * Child classes can use this call to set argument information.
	 * @param arg the argument name
	 * @param description explain this argument in meta data
	 */
	protected void addArgument(String arg, String description)
	{
		// A two-element list: argument name, then description.
		ArrayList argument = new ArrayList();
		argument.add(arg);
		argument.add(description);
		this.argumentList.add(argument);
	}

	/**
	 * Child classes override this method to describe any arguments that are used.
	 */
	protected void getArguments()
	{
		// Override this to describe any arguments this queue expects
		// using the addArgument() call.
	}

	/**
	 * This method calls the getArguments() method which retrieves any arguments
	 * @return the argument list
	 */
	public ArrayList retrieveArguments()
	{
		// The list is never cleared, so every call appends again. If getArguments adds entries, a
		// second call returns each argument twice.
		getArguments();
		return this.argumentList;
	}

	/**
	 * Child classes can use this call to set the error code information.
	 * @param errorCode the numerical value of the code that may be returned
	 * @param description explain this error code in meta data
	 */
	protected void addErrorCode(long errorCode, String description)
	{
		ArrayList<String> code = new ArrayList<String>();
		// Stored as a decimal string, e.g. -1 becomes "-1".
		code.add(errorCode + "");
		code.add(description);
		this.errorCodeList.add(code);
	}

	/**
	 * Child classes override this method to describe any error codes that are used.
	 */
	protected void getErrorCodes()
	{
		// Override this to describe any error codes this queue returns
		// using the addErrorCode() call.
	}

	/**
	 * This method calls the getErrorCodes() method which retrieves any error codes
	 * @return the error code list
	 */
	public ArrayList retrieveErrorCodes()
	{
		// As with retrieveArguments, repeated calls append duplicate entries.
		getErrorCodes();
		return this.errorCodeList;
	}

	// MESSAGE FILE MANAGEMENT

	/**
	 * Use this utility method to make an output file to write to.
	 * 
	 * @param directoryName the location of the file to be created
	 * @param fileName the name of the target file
	 * @param encoding the type of encoding to use (e.g. UTF-8)
	 * @param appendFile if the file exists, should we append or truncate?
	 * @return the output object to send information to
	 */
	public PrintWriter newOutput(
		String directoryName,
		String fileName,
		String encoding,
		boolean appendFile)
	{
		PrintWriter output = null;

		// Returns null when the file cannot be opened. appendFile false truncates an existing
		// file.
		File file = new File(directoryName, fileName);
		try {
			// Open the file using the requested encoding
			FileOutputStream fos = new FileOutputStream (file, appendFile);
			OutputStreamWriter osw = null;
			try {
				osw = new OutputStreamWriter(fos, encoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Now when we write to the stream it will convert to the encoding
			output = new PrintWriter(osw);
			// The underlying stream is kept so closeOutput can close it. Writers from here should
			// be closed through closeOutput so the entry is removed.
			outputStreams.put(output, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return output;
	}

	/**
	 * Closes the specified file output object
	 * @param output the writer returned by newOutput
	 */
	public void closeOutput(PrintWriter output)
	{
		// Accepts null, so the result of a failed newOutput can be passed straight in.
		if (output != null) {
			// Close the object that is writing to the file
			output.close();

			// Close the output stream used by the writer:
			FileOutputStream fos = (FileOutputStream)outputStreams.get(output);
			// Closing the PrintWriter already closed this stream through the writer chain, and
			// closing a FileOutputStream again has no effect. A writer that did not come from
			// newOutput has no entry and is only closed.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Remove this entry so it can be freed for garbage collection:
				outputStreams.remove(output);
			}
		}
	}

	// MESSAGE PROCESSING SUPPORT

	/**
	 * Returns a comma delimited list of item names so a get query can be constructed
	 * for table items.
	 * @return the sorted, comma delimited names of all args and registry entries
	 */
	public String getDelimitedMetadataList()
	{
		// Only keys are used, merged and sorted without duplicates. Example: args {b, a} and
		// registry {a, c} give "a, b, c".
		StringBuffer delimitedList = new StringBuffer();

		// Put all of the keys onto a sorted set:
		TreeMap<String, String> allKeys = new TreeMap<String, String>();
		allKeys.putAll(this.argsMap);
		allKeys.putAll(this.mqRegistryMap);

		for (Iterator key = allKeys.keySet().iterator(); key.hasNext();) {
			// Separate each element in the table with the delimiter
			if (delimitedList.length() > 0) {
				delimitedList.append(", ");
			}

			// Attach this table item name to the delimited list
			delimitedList.append(key.next());
		}

		return delimitedList.toString();
	}

	/**
	 * Retrieve the MQ registry entry for the given queue name.
	 * 
	 * @param mqName the name of the queue we want to read its entry
	 * @return a HashMap containing the simple values for this queue's registry entry
	 */
	public HashMap<String,String> getRegistryForQueue(String mqName)
	{
		// Get a query object to use
		DBQuery dbQuery = dbQueryPool.getQuery();
		DBResultSet results = null;
		HashMap<String,String> mqRegistry = new HashMap<String,String>();

		// Retrieve the selected record or records:
		String sql = "select * from " + dbQuery.identifiers("MQ_Registry") + " " +
				dbQuery.withNoLock() +
				" where " + dbQuery.identifiers("MQ_Name") + " = '" + mqName.replaceAll("\\'", "''") + "'";
		// The regex \\' matches a single quote, so quotes in mqName are doubled as
		// escapeSqlLiteral does. mqName must not be null.
		dbQuery.setSql(sql);
		logger.logDebug("getRegistryForQueue: retrieve registry sql=" + sql);

		try {
			results = dbQuery.executeQuery();

			if (results != null) {
				logger.logDebug("getRegistryForQueue: Found " +
					results.getRowCount() + " records.");
				// Only the first row is used. With no match, or on an SQLException, the returned
				// map is empty.
				if (results.next()) {
			    	// Set all of the values into our mqRegistry map:
			    	for (int c = 0; c < results.getColumnCount(); c++) {
			    		mqRegistry.put(results.getColumnName(c), results.getString(c));
			    	}
			    }
			 }
		} catch (SQLException e) {
			dbQuery.close();
			e.printStackTrace();
			logger.logError("getRegistryForQueue: Unable to retrieve MQ registry entry: " + e.getMessage());
		}

		// Return the object back to the pool
		dbQueryPool.freeQuery(dbQuery);

		return mqRegistry;
	}

	/**
	 * Sets the contents of this queue's MQ_Registry entry in this object for use by
	 * accessor methods.
	 * 
	 * @param registryMap the registry values to add
	 */
	protected void setMqRegistryMap(HashMap<String, String> registryMap)
	{
		// Merges into the existing map rather than replacing it: repeated calls accumulate, a
		// later value wins for the same key, and null is ignored.
		if (registryMap != null) {
			this.mqRegistryMap.putAll(registryMap);
		}
	}

	/**
	 * Sets the args available to this component
	 * 
	 * @param args the arguments to add
	 */
	protected void setArgsMap(HashMap<String, String> args)
	{
		if (args != null) {
			this.argsMap.putAll(args);
		}
	}

	/**
	 * @return a query object taken from the shared pool
	 */
	protected DBQuery getQuery()
	{
		// Every query taken here must be handed back through freeQuery.
		return dbQueryPool.getQuery();
	}

	/**
	 * @param dbQuery the query object to return to the shared pool
	 */
	protected void freeQuery(DBQuery dbQuery)
	{
		dbQueryPool.freeQuery(dbQuery);
	}

	// ACCESSOR METHODS

	/**
	 * @return the mqRegistryMap
	 */
	protected HashMap<String, String> getMqRegistryMap()
	{
		// Returns the live map, so changes made by a caller show up in getRegistryProperty.
		return mqRegistryMap;
	}

	/**
	 * @return a map containing all of the args
	 */
	protected HashMap<String,String> getArgsMap()
	{
		return argsMap;
	}

	/**
	 * Retrieve a specific argument value for this queue. 
	 * @param name the name of the argument 
	 * @return the value of the argument or null if it does not exist
	 */
	public String getArg(String name)
	{
		return argsMap.get(name);
	}

	/**
	 * Retrieve a specific property from this queue's MQ_Registry entry. 
	 * @param name the name of the property 
	 * @return the value of the property or null if it does not exist
	 */
	public String getRegistryProperty(String name)
	{
		return mqRegistryMap.get(name);
	}

	/**
	 * @return the logger
	 */
	protected ServicesLogger getLogger()
	{
		return logger;
	}

	/**
	 * @param logger the logger to set
	 */
	protected void setLogger(ServicesLogger logger)
	{
		this.logger = logger;
	}
}
