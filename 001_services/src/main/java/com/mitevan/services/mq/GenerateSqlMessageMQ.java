/*
 * Builds outbound MQ message bodies from database results and puts them into the caller's outData
 * map. Bodies go in as a list under the messageColumn argument value, and internal record IDs go
 * in as a list of strings under the internalRecordIdColumn value. The batch-based processMessage
 * first loads any bodies already stored for the batch in MQ_MessageQueue, then picks a per-stream
 * generator by stream name, and a stored body replaces the generated one for the same ID. The
 * array-based processMessage instead runs the substituted sqlString once per message. Code set and
 * profile IDs found by name are cached in two instance maps, so later calls on the same instance
 * skip those lookups.
 */
package com.mitevan.services.mq;

import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.ServicesSubstitution;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
* SQL driven MQ message generator. Creates message bodies from SQL query or stored procedure results
* and stores them, together with the internal record IDs, in the returned outData map.
*
* Arguments:
* sqlString - A SQL statement containing double-piped tokens (for example "||internalRecordId||") identifying
* fields or metadata that should be substituted before the query is run.
*
* messageColumn - The name of the column in the result set that contains the body of the
* outbound message.
*
* internalRecordIdColumn - The name of the column in the result set that contains the internal record IDs
* of the generated messages.
*/
public class GenerateSqlMessageMQ extends BaseCustomGenerateMQ {

	/**
	 * Argument names used both with addArgument and getArg; SQL_STRING is also passed to the
	 * substitution call as the name of the parameter being substituted.
	 */
	private static final String SQL_STRING = "sqlString";
	private static final String MESSAGE_COLUMN = "messageColumn";
	private static final String INTERNAL_RECORD_ID_COLUMN = "internalRecordIdColumn";
	/**
	 * Lazily filled cache from B_CODE_SET name to CODE_SET_ID, shared by all generators and kept
	 * across calls on this instance; a name with no matching row is never stored, so it is queried
	 * again on the next call.
	 */
	private HashMap<String, Long> codeSetNameToIdMap = new HashMap<String, Long>();	
	/**
	 * Same kind of cache for b_profile name to profile_id; only genItemSKUXmlMsgs reads or fills
	 * it.
	 */
	private HashMap<String, Long> profileNameToIdMap = new HashMap<String, Long>();	

	@Override
	public void getArguments()  {
		addArgument(SQL_STRING, "SQL string that generates a result set with one or more columns with one column being designated as the messageBodyColumn.  Any other columns will be added to the metaData as keys using the data from the first result row.  Substitutes any parameter reference which is denoted by surrounding double-pipe characters with the value in the metaData.  For example, to include the internalRecordId field in a stored procedure call, the SQL would be: EXEC GetXMLForItem N||internalRecordId||.  If the stored procedure handles either an individual record or a saved set, the SQL might be:  EXEC GetXMLForItemOrSavedSet N||internalRecordId||,||savedSetId||.");
		addArgument(MESSAGE_COLUMN, "Identifies the results column name containing the collection of message bodies. All result columns will be stored in the outData object, which will be available as the inData object in a Send MQ class.  The message body entry will contain an ArrayList with each element containing a results column row.  The non-message body columns will be populated only from the values in the first row (the data for these columns will be ignored in subsequent rows).");
		addArgument(INTERNAL_RECORD_ID_COLUMN, "Identifies the results column name containing the internal reord IDs corresponding to the messages that were generated.  This ID is used to manage the Syndication Status and possibly other implementatio-specific operations, such as adding the Validation Level to the Change List");
	}
	
	@Override
	public String getDescription() {
		StringBuffer description = new StringBuffer();
		description.append("Generates an outbound message body from the results of a SQL query. ");
		description.append("The query must retrieve the message as one of its columns and optionally ");
		description.append("include any additional columns to be stored as metadata.  Only the values ");
		description.append("from the first row of the non-message body columns will be stored.  The ");
		description.append("SQL can be a literal SELECT or EXEC and may contain references to metadata ");
		description.append("by surrounding he name of the metadata field with double-pipe characters. ");
		// The list from getDelimitedMetadataList is appended so the description names the metadata
		// fields that can be written between double pipes in sqlString.
		description.append("The available metadata fields are: " + getDelimitedMetadataList() + ". ");
		return description.toString();
	}
	
	@Override
	public void getErrorCodes() {
		// These codes line up with what both processMessage methods return: 0 when no rows were
		// produced, -1 on a missing argument or a generator failure; any positive value is a row
		// count.
		addErrorCode(0L, "No messages generated but no errors." );
		addErrorCode(-1L, "Failed to generate messages.");
	}
		
	@Override
	public long processMessage(String mqStreamName, long msgBatchId, boolean lastMesage, HashMap<String, Object> outData, StringBuffer errors) {
		long status = 0;
		boolean processMessages = true;
	
		// Process arguments -- get the SQL string
		String sqlString = getArg(SQL_STRING);
		if (sqlString == null || sqlString.trim().length() == 0) {
			logError("Argument " + SQL_STRING + " not defined.");
			processMessages = false;
			status = -1;
		}

		// Process arguments -- get the message column name
		String messageColumn = getArg(MESSAGE_COLUMN);
		if (messageColumn == null || messageColumn.trim().length() == 0) {
			logError("Argument " + MESSAGE_COLUMN + " is not defined.");
			processMessages = false;
			status = -1;
		}

		
		// Process arguments -- get the internal record id column name
		String internalRecordIdColumn = getArg(INTERNAL_RECORD_ID_COLUMN);
		// A missing ID column is only logged: processing goes on, and the ID list is still stored
		// in outData under that null or blank key.
		if (internalRecordIdColumn == null || internalRecordIdColumn.trim().length() == 0) {
			logError("Argument " + INTERNAL_RECORD_ID_COLUMN + " is not defined.");
		}
				
		try {
			if (processMessages) {
				
				// Get the messages in the map
				HashMap<Long, String> internalMsgMap = getInternalMsgMapPerBatch(msgBatchId);
				
				
				// Stream names are compared case-insensitively, so "pricing single" takes this
				// branch too; each generator returns its row count, or -1 if it failed before
				// reading results.
				if ("Pricing Single".equalsIgnoreCase(mqStreamName)) {
					
					status = genPricingXmlMsgs(msgBatchId, messageColumn, internalRecordIdColumn, outData, internalMsgMap);
				} else if ("Item/SKU Single".equalsIgnoreCase(mqStreamName)) {
					
					status = genItemSKUXmlMsgs(msgBatchId, messageColumn, internalRecordIdColumn, outData, internalMsgMap);
				} else if ("ADC Single".equalsIgnoreCase(mqStreamName)) {
					
					status = genADCXmlMsgs(msgBatchId, messageColumn, internalRecordIdColumn, outData, internalMsgMap);
				} else if ("SKU Link Single".equalsIgnoreCase(mqStreamName)) {
					
					status = genSKULinkXmlMsgs(msgBatchId, messageColumn, internalRecordIdColumn, outData, internalMsgMap);
				} else if ("MDD Hierarchy Single".equalsIgnoreCase(mqStreamName)) {
					
					status = genMDDHierarchyXmlMsgs(msgBatchId, messageColumn, internalRecordIdColumn, outData, internalMsgMap);
				} else if ("Vendor SKU Single".equalsIgnoreCase(mqStreamName)) {
					
					status = genVendorSKUXmlMsgs(msgBatchId, messageColumn, internalRecordIdColumn, outData, internalMsgMap);
				} else if ("Surcharge Single".equalsIgnoreCase(mqStreamName)) {
					
					status = genSurchargeXmlMsgs(msgBatchId, messageColumn, internalRecordIdColumn, outData, internalMsgMap);
				} else if ("Pricing Count".equalsIgnoreCase(mqStreamName)) {
					
					// "Pricing Count" calls no procedure; it republishes only the bodies already
					// stored for the batch.
					status = genInteranlXmlMsgs(msgBatchId, messageColumn, internalRecordIdColumn, outData, internalMsgMap);
				} else {
					// An unrecognised stream leaves outData unchanged and reports 0, the "no
					// messages but no errors" code.
					status = 0;
					logError("MQ Stream Name: " + mqStreamName + " not processed.");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return status;
	}


	/**
	 * get messages per batch from internal MQ_MessageQueue table
	 */
	private HashMap<Long, String> getInternalMsgMapPerBatch(long batchId) {
		HashMap<Long, String> idToMessageMap = new HashMap<Long, String>();
		
		DBQuery dbQuery = getQuery();
		Connection conn;
		Statement statement=null;
		ResultSet resultSet = null;
		try {
			conn = dbQuery.getConnection();
			// Reuses the DBQuery's open connection, connecting first only when it has none; every
			// generator follows the same pattern.
			if (conn == null) {
				dbQuery.connect();
				conn = dbQuery.getConnection();
			}
			if (conn == null) {
				logError("conn is null !!!");
			}
			statement = conn.createStatement();
			
			// Default dialect uses square-bracket identifiers and PostgreSQL uses plain ones; the
			// batch id is a long appended as text, so batch 42 gives "where batchId = 42".
			String sql = "SELECT [internalRecordId], [message] FROM [MQ_MessageQueue]  where batchId = " + batchId + " and message is not NULL";
			if (dbQuery.getDatabaseType().equals("PostgreSQL")) sql = "SELECT internalRecordId, message FROM MQ_MessageQueue where batchId = " + batchId + " and message is not NULL";
			resultSet = statement.executeQuery(sql);

			Long id = null;
			String msg = "";
			
			while( resultSet.next() ) {
				 id = new Long(resultSet.getLong(1));
				 msg = resultSet.getString(2);
				 
				 // The SQL already filters NULL messages; this check also drops empty strings so a
				 // blank stored body never overrides a generated one.
				 if (msg != null && !msg.equals(""))
					 idToMessageMap.put(id, msg);
			}

			resultSet.close();
		} catch (SQLException e) {
			// The DBQuery is closed on failure but is still handed back through freeQuery below,
			// because neither catch block returns early.
			dbQuery.close();
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			dbQuery.close();
		} finally {
			try {
				if (statement != null) 
					statement.close();
				
			} catch (Exception ex) {
			}
		}
		freeQuery(dbQuery);
		return idToMessageMap;

	}

	
	/**
	 * Runs the substituted SQL string for each message and collects the message bodies
	 * and internal record IDs into outData.
	 */
	@Override
	public long processMessage(MQMessage[] messages, boolean lastMesage, HashMap<String, Object> outData, StringBuffer errors) {
		long status = 0;
		boolean processMessages = true;
	
		// Process arguments -- get the SQL string
		String sqlString = getArg(SQL_STRING);
		if (sqlString == null || sqlString.trim().length() == 0) {
			logError("Argument " + SQL_STRING + " not defined.");
			processMessages = false;
			status = -1;
		}

		// Process arguments -- get the message column name
		String messageColumn = getArg(MESSAGE_COLUMN);
		if (messageColumn == null || messageColumn.trim().length() == 0) {
			logError("Argument " + MESSAGE_COLUMN + " is not defined.");
			processMessages = false;
			status = -1;
		}
		
		// Process arguments -- get the internal record id column name
		String internalRecordIdColumn = getArg(INTERNAL_RECORD_ID_COLUMN);
		if (internalRecordIdColumn == null || internalRecordIdColumn.trim().length() == 0) {
			logError("Argument " + INTERNAL_RECORD_ID_COLUMN + " is not defined.");
		}
		
		if (processMessages) {
			DBQuery dbQuery = getQuery();
			
			HashMap<String, String> properties = new HashMap<String, String>();
			properties.putAll(getMqRegistryMap());
			properties.putAll(getArgsMap());
			
			ArrayList<String> messageBody = new ArrayList<String>();
			ArrayList<String> internalRecordId = new ArrayList<String>();
			long numRows = 0;
			// Rows from every message are appended to the same two lists and counted together in
			// numRows.
			for (int m = 0; m < messages.length; m++) {	
				// Get the parameterized sql string
				logDebug("properties for message: " + messages[m].getProperties());
				properties.putAll(messages[m].getProperties());
				
				// Per the argument help text, each ||name|| token is replaced by the property
				// value: with internalRecordId 1001, "EXEC GetXMLForItem N||internalRecordId||"
				// becomes "EXEC GetXMLForItem N1001".
				String sql = ServicesSubstitution.substituteParameters(properties, SQL_STRING, sqlString, getLogger(), "GENSQLMSG");
				dbQuery.setSql(sql);
				logDebug("Generate messages for queue: sql=" + sql);

				try {
					DBResultSet results = dbQuery.executeQuery();
					if (results != null) {
						logDebug("Found " + results.getRowCount() + " records.");
						boolean process = true;
						while (results.next()) {
							// Process each row
							if (numRows == 0) {
								// Get non-message body fields from the first row only
								for (int c = 0; c < results.getColumnCount(); c++) {
									// Add the column as key/value to the out data
									if (!messageColumn.equals(results.getColumnName(c))) {
										outData.put(results.getColumnName(c), results.getString(c));
									}
								}
							}
							
							// Get the message column data to store later
							String body = results.getString(messageColumn);
							if (body == null)  {
								logError("Message Body is empty");
								body = "";
							}
							
							messageBody.add(body);
							// IDs are collected only when the column argument is set, so the ID
							// list can be empty while the body list is full.
							if (internalRecordIdColumn != null) {
								String id = results.getString(internalRecordIdColumn);
								internalRecordId.add(id);
							}
							numRows++;
						}
					} else {
						logError("Failed to retrieve message ");
					}
				} catch (SQLException e) {
					dbQuery.close();
					e.printStackTrace();
					logError("Unable to retrieve message: " + e.getMessage());
				}
			}
			// Total rows across all messages; 0 means nothing was generated, matching the error
			// code list.
			status = numRows;
			// Load the message body array list.
			outData.put(messageColumn, messageBody);
			outData.put(internalRecordIdColumn, internalRecordId);
			freeQuery(dbQuery);
		}

		return status;
	}

	/**
	 * Resolves the Taxonomy and Yes/No code set IDs and the SKU and Item profile IDs, using the
	 * caches when possible, then calls RH_GetItemSKUXMLRows for the batch and reads its rows
	 * through getXMLMsgsFromResultSet.
	 */
	private long genItemSKUXmlMsgs(long msgBatchId, String messageColumn,
			String internalRecordIdColumn, HashMap<String, Object> outData, HashMap<Long, String> internalMsgMap) {
		
		long numRows = 0;
		
		DBQuery dbQuery = getQuery();
		
		// code set id
		Long taxonomyCSId = null;
		Long yesNoCSId = null;
		
		Long itemProfileId = null;
		Long SKUProfileId = null;
		
		// Array positions matter: index 0 and 1 are read back from the caches below to pick each
		// ID.
		String[] codeSetNames = {"Taxonomy", "Yes/No"};
		String[] profileNames = {"SKU", "Item"};
		// reported as a failure unless the messages are generated
		numRows = -1;
		
		CallableStatement callableStatement = null;
		
		Connection conn;
		Statement statement = null;
		ResultSet resultSet = null;
		
		try {
			conn = dbQuery.getConnection();
			if (conn == null) {
				dbQuery.connect();
				conn = dbQuery.getConnection();
			}
			if (conn == null) {
				logError("conn is null !!!");
			}
			statement = conn.createStatement();
			
			// code set id
			Long codeSetId = null;
			String codeSetName = "";
			for (int i=0; i < codeSetNames.length; i++) {
				codeSetName = codeSetNames[i];
				codeSetId = codeSetNameToIdMap.get(codeSetName);
				if (codeSetId == null) {
					String sql = "SELECT [CODE_SET_ID] FROM [B_CODE_SET]  where name = '" + codeSetName + "'";
					if (dbQuery.getDatabaseType().equals("PostgreSQL")) sql = "SELECT CODE_SET_ID FROM B_CODE_SET where name = '" + codeSetName + "'";
					resultSet = statement.executeQuery(sql);
					// Only the first matching row is used; with no row the name is not cached and
					// its ID is read back as null below.
					if( resultSet.next() ) {
						codeSetId = new Long(resultSet.getLong(1));
						resultSet.close();
						codeSetNameToIdMap.put(codeSetName, codeSetId);
					} 
				}
			}
				
			// profile id
			Long pId = null;
			String pName = "";
			for (int i=0; i < profileNames.length; i++) {
				pName = profileNames[i];
				pId = profileNameToIdMap.get(pName);
				if (pId == null) {
						// Profile lookup has a single form for both dialects because it uses
						// unquoted identifiers.
						String sql = "select profile_id from b_profile where name = '" + pName + "'";
						resultSet = statement.executeQuery(sql);
						if( resultSet.next() ) {
							pId = new Long(resultSet.getLong(1));
							resultSet.close();
							profileNameToIdMap.put(pName, pId);
						}
				}
			}
			// The plain statement is closed before the procedure call, but the same connection is
			// reused for prepareCall.
			statement.close();
			
			// IDs are read back from the caches rather than the loop variables, so values fetched
			// now and values cached by earlier calls are handled the same way.
			taxonomyCSId = codeSetNameToIdMap.get(codeSetNames[0]);
			yesNoCSId = codeSetNameToIdMap.get(codeSetNames[1]);
			SKUProfileId = profileNameToIdMap.get(profileNames[0]);
			itemProfileId = profileNameToIdMap.get(profileNames[1]);	

			String sql = "{call RH_GetItemSKUXMLRows(?,?,?,?,?,?)}";			
			
			callableStatement = conn.prepareCall(sql);
            
			// Parameter positions must follow the procedure's order: 1 is SQL NULL as VARCHAR, 2
			// the batch id, 3 Taxonomy, 4 Yes/No, 5 SKU profile, 6 Item profile.
			callableStatement.setNull(1, Types.VARCHAR);
			callableStatement.setLong(2, msgBatchId); // batch id parameter
			callableStatement.setLong(3, taxonomyCSId);  // taxonomyCSId
			callableStatement.setLong(4, yesNoCSId);  // yesNoCSId
			callableStatement.setLong(5, SKUProfileId);  // SKUProfileId
			callableStatement.setLong(6, itemProfileId);  // itemProfileId

			numRows = getXMLMsgsFromResultSet(callableStatement, internalMsgMap, internalRecordIdColumn, messageColumn, outData);
						
			
		} catch (SQLException e) {
			dbQuery.close();
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			dbQuery.close();
		} finally {
			try {
				if (callableStatement != null) 
					callableStatement.close();
				
			} catch (Exception ex) {
			}
		}
		
		freeQuery(dbQuery);
		
		return numRows;
	}

	/**
	 * Resolves the Price Type, Yes/No and Pricing Status code set IDs, then calls
	 * RH_GetPricingXMLRows for the batch; the structure matches genItemSKUXmlMsgs without profile
	 * lookups.
	 */
	private long genPricingXmlMsgs(long msgBatchId, String messageColumn,
			String internalRecordIdColumn, HashMap<String, Object> outData, HashMap<Long, String> internalMsgMap) {
		
		long numRows = 0;
		
		DBQuery dbQuery = getQuery();
		
		// code set id
		Long priceTypeCSId = null;
		Long yesNoCSId = null;
		Long pricingStatusCSId = null;
		
		// Order is significant: indexes 0, 1 and 2 map to the second, third and fourth procedure
		// parameters.
		String[] codeSetNames = {"Price Type", "Yes/No", "Pricing Status"};
		// reported as a failure unless the messages are generated
		numRows = -1;
		
		CallableStatement callableStatement = null;
		
		Connection conn;
		Statement statement = null;
		ResultSet resultSet = null;
		
		try {
			conn = dbQuery.getConnection();
			if (conn == null) {
				dbQuery.connect();
				conn = dbQuery.getConnection();
			}
			if (conn == null) {
				logError("conn is null !!!");
			}
			statement = conn.createStatement();
			
			// code set id
			Long codeSetId = null;
			String codeSetName = "";
			for (int i=0; i < codeSetNames.length; i++) {
				codeSetName = codeSetNames[i];
				codeSetId = codeSetNameToIdMap.get(codeSetName);
				if (codeSetId == null) {
					String sql = "SELECT [CODE_SET_ID] FROM [B_CODE_SET]  where name = '" + codeSetName + "'";
					if (dbQuery.getDatabaseType().equals("PostgreSQL")) sql = "SELECT CODE_SET_ID FROM B_CODE_SET where name = '" + codeSetName + "'";
					resultSet = statement.executeQuery(sql);
					if( resultSet.next() ) {
						codeSetId = new Long(resultSet.getLong(1));
						resultSet.close();
						codeSetNameToIdMap.put(codeSetName, codeSetId);
					} 
				}
			}
				
			statement.close();
			
			priceTypeCSId = codeSetNameToIdMap.get(codeSetNames[0]);
			yesNoCSId = codeSetNameToIdMap.get(codeSetNames[1]);
			pricingStatusCSId = codeSetNameToIdMap.get(codeSetNames[2]);	

			String sql = "{call RH_GetPricingXMLRows(?,?,?,?)}";			
			
			callableStatement = conn.prepareCall(sql);
              
			callableStatement.setLong(1, msgBatchId); // batch id parameter
			callableStatement.setLong(2, priceTypeCSId);  // priceTypeCSId
			callableStatement.setLong(3, yesNoCSId);  // yesNoCSId
			callableStatement.setLong(4, pricingStatusCSId); 

			numRows = getXMLMsgsFromResultSet(callableStatement, internalMsgMap, internalRecordIdColumn, messageColumn, outData);
						
			
		} catch (SQLException e) {
			dbQuery.close();
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			dbQuery.close();
		} finally {
			try {
				if (callableStatement != null) 
					callableStatement.close();
				
			} catch (Exception ex) {
			}
		}
		
		freeQuery(dbQuery);
		 
		return numRows;
	}
	
	/**
	 * Not a real db sp; builds the message list from the messages already stored for the batch
	 */
	private long genInteranlXmlMsgs(long msgBatchId, String messageColumn,
			String internalRecordIdColumn, HashMap<String, Object> outData,
			HashMap<Long, String> internalMsgMap) {
		long numRows = 0;
		
		try {
			ArrayList<String> messageBodyList = new ArrayList<String>();
			ArrayList<String> internalRecordId = new ArrayList<String>();
			
			long id = 0l;
			String msgXmlStr = "";
			String internalMsg = "";
			
			// Example: a map of 7 to "<a/>" and 9 to "<b/>" yields bodies ["<a/>", "<b/>"] and IDs
			// ["7", "9"] in iteration order, and returns 2; an empty map returns 0 and stores two
			// empty lists.
			for (Map.Entry<Long, String> e : internalMsgMap.entrySet()){
		    	if (e.getValue() != null && !(e.getValue()).equals(""))
		    		messageBodyList.add(e.getValue());		   
		    	if (internalRecordIdColumn != null) {
					internalRecordId.add(String.valueOf(e.getKey()));
				}

		    	numRows++;
			}
			
			outData.put(messageColumn, messageBodyList);

			outData.put(internalRecordIdColumn, internalRecordId);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return numRows;
	}


	
	/**
	 * Resolves only the Yes/No code set ID, then calls RH_GetVendorSKUXMLRows with the batch id
	 * and that ID.
	 */
	private long genVendorSKUXmlMsgs(long msgBatchId, String messageColumn,
			String internalRecordIdColumn, HashMap<String, Object> outData,
			HashMap<Long, String> internalMsgMap) {
		
		long numRows = 0;
		
		DBQuery dbQuery = getQuery();
		
		// code set id
		Long yesNoCSId = null;
		
		String[] codeSetNames = {"Yes/No"};
		// reported as a failure unless the messages are generated
		numRows = -1;
		
		CallableStatement callableStatement = null;
		
		Connection conn;
		Statement statement = null;
		ResultSet resultSet = null;
		
		try {
			conn = dbQuery.getConnection();
			if (conn == null) {
				dbQuery.connect();
				conn = dbQuery.getConnection();
			}
			if (conn == null) {
				logError("conn is null !!!");
			}
			statement = conn.createStatement();
			
			// code set id
			Long codeSetId = null;
			String codeSetName = "";
			for (int i=0; i < codeSetNames.length; i++) {
				codeSetName = codeSetNames[i];
				codeSetId = codeSetNameToIdMap.get(codeSetName);
				if (codeSetId == null) {
					String sql = "SELECT [CODE_SET_ID] FROM [B_CODE_SET]  where name = '" + codeSetName + "'";
					if (dbQuery.getDatabaseType().equals("PostgreSQL")) sql = "SELECT CODE_SET_ID FROM B_CODE_SET where name = '" + codeSetName + "'";
					resultSet = statement.executeQuery(sql);
					if( resultSet.next() ) {
						codeSetId = new Long(resultSet.getLong(1));
						resultSet.close();
						codeSetNameToIdMap.put(codeSetName, codeSetId);
					} 
				}
			}
				
			statement.close();
			
			yesNoCSId = codeSetNameToIdMap.get(codeSetNames[0]);	

			String sql = "{call RH_GetVendorSKUXMLRows(?,?)}";		
			
			callableStatement = conn.prepareCall(sql);
              
			callableStatement.setLong(1, msgBatchId); // batch id parameter
			callableStatement.setLong(2, yesNoCSId);  // yesNoCSId

			numRows = getXMLMsgsFromResultSet(callableStatement, internalMsgMap, internalRecordIdColumn, messageColumn, outData);
						
			
		} catch (SQLException e) {
			dbQuery.close();
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			dbQuery.close();
		} finally {
			try {
				if (callableStatement != null) 
					callableStatement.close();
				
			} catch (Exception ex) {
			}
		}
		
		freeQuery(dbQuery);
		 
		return numRows;
		
	}

	/**
	 * Resolves only the Kit Type code set ID, then calls RH_GetSKULinkXMLRows with the batch id
	 * and that ID; the result starts at -1 so any failure is reported.
	 */
	private long genSKULinkXmlMsgs(long msgBatchId, String messageColumn,
			String internalRecordIdColumn, HashMap<String, Object> outData,
			HashMap<Long, String> internalMsgMap) {
		
		long numRows = -1;
		
		DBQuery dbQuery = getQuery();
		
		// code set id
		Long kitTypeCSId = null;
		
		String[] codeSetNames = {"Kit Type"};
		
		CallableStatement callableStatement = null;
		
		Connection conn;
		Statement statement = null;
		ResultSet resultSet = null;
		
		try {
			conn = dbQuery.getConnection();
			if (conn == null) {
				dbQuery.connect();
				conn = dbQuery.getConnection();
			}
			if (conn == null) {
				logError("conn is null !!!");
			}
			statement = conn.createStatement();
			
			// code set id
			Long codeSetId = null;
			String codeSetName = "";
			for (int i=0; i < codeSetNames.length; i++) {
				codeSetName = codeSetNames[i];
				codeSetId = codeSetNameToIdMap.get(codeSetName);
				if (codeSetId == null) {
					String sql = "SELECT [CODE_SET_ID] FROM [B_CODE_SET]  where name = '" + codeSetName + "'";
					if (dbQuery.getDatabaseType().equals("PostgreSQL")) sql = "SELECT CODE_SET_ID FROM B_CODE_SET where name = '" + codeSetName + "'";
					resultSet = statement.executeQuery(sql);
					if( resultSet.next() ) {
						codeSetId = new Long(resultSet.getLong(1));
						resultSet.close();
						codeSetNameToIdMap.put(codeSetName, codeSetId);
					} 
				}
			}
				
			statement.close();
			
			kitTypeCSId = codeSetNameToIdMap.get(codeSetNames[0]);	

			String sql = "{call RH_GetSKULinkXMLRows(?,?)}";		
			
			callableStatement = conn.prepareCall(sql);
              
			callableStatement.setLong(1, msgBatchId); // batch id parameter
			callableStatement.setLong(2, kitTypeCSId);  // kitTypeCSId

			numRows = getXMLMsgsFromResultSet(callableStatement, internalMsgMap, internalRecordIdColumn, messageColumn, outData);
						
			
		} catch (SQLException e) {
			dbQuery.close();
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			dbQuery.close();
		} finally {
			try {
				if (callableStatement != null) 
					callableStatement.close();
				
			} catch (Exception ex) {
			}
		}
		
		freeQuery(dbQuery);
		 
		return numRows;
		
	}

	/**
	 * Needs no code set lookups: RH_GetSurchargeXMLRows takes only the batch id, and its rows go
	 * through getXMLMsgsFromResultSet.
	 */
	private long genSurchargeXmlMsgs(long msgBatchId, String messageColumn,
			String internalRecordIdColumn, HashMap<String, Object> outData,
			HashMap<Long, String> internalMsgMap) {
		
		long numRows = -1;
		
		DBQuery dbQuery = getQuery();

		
		CallableStatement callableStatement = null;
		
		Connection conn;
		ResultSet resultSet = null;
		
		try {
			conn = dbQuery.getConnection();
			if (conn == null) {
				dbQuery.connect();
				conn = dbQuery.getConnection();
			}
			if (conn == null) {
				logError("conn is null !!!");
			}
			
			String sql = "{call RH_GetSurchargeXMLRows(?)}";		
			
			callableStatement = conn.prepareCall(sql);
              
			callableStatement.setLong(1, msgBatchId); // batch id parameter
			
			numRows = getXMLMsgsFromResultSet(callableStatement, internalMsgMap, internalRecordIdColumn, messageColumn, outData);
						
			
		} catch (SQLException e) {
			dbQuery.close();
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			dbQuery.close();
		} finally {
			try {
				if (callableStatement != null) 
					callableStatement.close();
				
			} catch (Exception ex) {
			}
		}
		
		freeQuery(dbQuery);
		 
		return numRows;
	}


	/**
	 * Same shape as genSurchargeXmlMsgs, calling RH_GetMDDHierarchyXMLRows with just the batch id.
	 */
	private long genMDDHierarchyXmlMsgs(long msgBatchId, String messageColumn,
			String internalRecordIdColumn, HashMap<String, Object> outData,
			HashMap<Long, String> internalMsgMap) {
		
		long numRows = -1;
		
		DBQuery dbQuery = getQuery();

		
		CallableStatement callableStatement = null;
		
		Connection conn;
		ResultSet resultSet = null;
		
		try {
			conn = dbQuery.getConnection();
			if (conn == null) {
				dbQuery.connect();
				conn = dbQuery.getConnection();
			}
			if (conn == null) {
				logError("conn is null !!!");
			}
			
			String sql = "{call RH_GetMDDHierarchyXMLRows(?)}";		
			
			callableStatement = conn.prepareCall(sql);
              
			callableStatement.setLong(1, msgBatchId); // batch id parameter
			
			numRows = getXMLMsgsFromResultSet(callableStatement, internalMsgMap, internalRecordIdColumn, messageColumn, outData);
						
			
		} catch (SQLException e) {
			dbQuery.close();
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			dbQuery.close();
		} finally {
			try {
				if (callableStatement != null) 
					callableStatement.close();
				
			} catch (Exception ex) {
			}
		}
		
		freeQuery(dbQuery);
		 
		return numRows;
		
		
	}

	/**
	 * Same shape as genSurchargeXmlMsgs, calling RH_GetADCXMLRows with just the batch id.
	 */
	private long genADCXmlMsgs(long msgBatchId, String messageColumn,
			String internalRecordIdColumn, HashMap<String, Object> outData,
			HashMap<Long, String> internalMsgMap) {
		
		long numRows = -1;
		
		DBQuery dbQuery = getQuery();

		
		CallableStatement callableStatement = null;
		
		Connection conn;
		ResultSet resultSet = null;
		
		try {
			conn = dbQuery.getConnection();
			if (conn == null) {
				dbQuery.connect();
				conn = dbQuery.getConnection();
			}
			if (conn == null) {
				logError("conn is null !!!");
			}
			
			String sql = "{call RH_GetADCXMLRows(?)}";		
			
			callableStatement = conn.prepareCall(sql);
              
			callableStatement.setLong(1, msgBatchId); // batch id parameter
			
			numRows = getXMLMsgsFromResultSet(callableStatement, internalMsgMap, internalRecordIdColumn, messageColumn, outData);
						
			
		} catch (SQLException e) {
			dbQuery.close();
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			dbQuery.close();
		} finally {
			try {
				if (callableStatement != null) 
					callableStatement.close();
				
			} catch (Exception ex) {
			}
		}
		
		freeQuery(dbQuery);
		 
		return numRows;
		
		
		
	}


	/**
	 * Deletes the messages of the given batch from the MQ_MessageQueue table
	 */
	@Override
	public void deleteMsgsFromMessageQueueTableByBatchId(Long msgBatchId) {
		DBQuery dbQuery = getQuery();
		 
		Connection conn;
		Statement statement=null;
		try {
			conn = dbQuery.getConnection();
			if (conn == null) {
				dbQuery.connect();
				conn = dbQuery.getConnection();
			}
			if (conn == null) {
				logError("conn is null !!!");
			}
			statement = conn.createStatement();
			
			// The Long is unboxed into the SQL text, so batch 42 gives "where batchId = 42";
			// PostgreSQL gets the form without brackets.
			String sql = "DELETE FROM [MQ_MessageQueue] " + " where batchId = " + msgBatchId.longValue();
			if (dbQuery.getDatabaseType().equals("PostgreSQL")) sql = "DELETE FROM MQ_MessageQueue where batchId = " + msgBatchId.longValue();
	    	
	    	statement.execute(sql);

		} catch (SQLException e) {
			dbQuery.close();
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			dbQuery.close();
		} finally {
			try {
				if (statement != null) 
					statement.close();
				
			} catch (Exception ex) {
			}
		}
		freeQuery(dbQuery);
	}
	
	/**
	 * Shared reader for every procedure-based generator. Columns are read by position: column 1
	 * must be the internal record ID as a number and column 2 the generated body, while
	 * messageColumn is used only as the outData key. Example: stored map {5: "<s/>"} and rows (5,
	 * "<g5/>"), (6, null) give bodies ["<s/>", ""], IDs ["5", "6"], and a return of 2.
	 */
	private long getXMLMsgsFromResultSet(CallableStatement callableStatement, HashMap<Long, String> internalMsgMap, String internalRecordIdColumn, String messageColumn, HashMap<String, Object> outData) throws Exception {
		long numRows = 0;		
		
		ArrayList<String> messageBodyList = new ArrayList<String>();
		ArrayList<String> internalRecordId = new ArrayList<String>();
		
		// The procedure's first result must be a result set, because getResultSet is read straight
		// after execute.
		callableStatement.execute();
		
		ResultSet resultSet = callableStatement.getResultSet();
		
		long id = 0l;
		String msgXmlStr = "";
		String internalMsg = "";
		while (resultSet.next()) {							
			// Prefer the stored message for this id, otherwise use the generated one
			id = resultSet.getLong(1);
			// A stored body for this ID wins over column 2, which is then not read at all.
			internalMsg = internalMsgMap.get(new Long(id));
			if (internalMsg != null && !internalMsg.equals(""))
				messageBodyList.add(internalMsg);
			else {
				msgXmlStr = resultSet.getString(2);
				if (msgXmlStr == null)  {
					logError("Message Body is empty");
					msgXmlStr = "";
				}
				
				messageBodyList.add(msgXmlStr);
			}
			
			// IDs are added only when the column argument is set, keeping the ID list empty
			// otherwise.
			if (internalRecordIdColumn != null) {
				internalRecordId.add(String.valueOf(id));
			}

			numRows++;
		}
		
		resultSet.close();

		// Load the message body array list.
		outData.put(messageColumn, messageBodyList);			 

		// also put the internal record id here
		outData.put(internalRecordIdColumn, internalRecordId);
		
		return numRows;
		
	}
}
