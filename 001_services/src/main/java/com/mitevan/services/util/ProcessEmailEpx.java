/*
 * Queues email notifications in the ServicesEmail table and later drains them into properties for
 * a work item to send. saveEmail inserts one row per message. checkForEmail reads a work item's
 * BeanShell NameSpace and, on the first call, tags untagged rows with the work item id. It then
 * reads that item's rows ordered by recipient and subject and merges a run of rows with the same
 * recipient and subject (one row only unless email.digestMode is 'true'). It deletes the merged
 * rows and returns the message fields in a Hashtable whose moreResults flag says whether rows
 * remain. Both methods borrow a DBQuery from a shared pool and return it when they finish.
 */
package com.mitevan.services.util;

import bsh.NameSpace;
import bsh.UtilEvalError;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 *  Name:         ProcessEmailEpx.java
 * 
 *  Description : Process an email notification message that will be placed in an epx work item.
 *  
 *  Parms : None
 */
public class ProcessEmailEpx {
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; the L suffixes keep the product in long arithmetic.
	 */
	public static final long ONE_DAY_MILLIS = 24L * 60L * 60L * 1000L;
	
	/**
	 * Settings are read once, when the class loads, so the database pool and the default sender
	 * and CC stay fixed afterwards. Missing database settings become 'notFound' instead of failing
	 * at load.
	 */
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	protected static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
	protected static ProcessEmailEpx processEmailEpx = null;
	private static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
	private static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
	private static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
	private static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
	private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
	private static String defaultEmailFrom = servicesProperties.getConfig("email.from", "notFound");
	private static String defaultEmailCc = servicesProperties.getConfig("email.CC", "");
	
	/**
	 * The method is synchronized, so concurrent first calls still create a single shared instance.
	 */
	public static synchronized ProcessEmailEpx getInstance() {
		if (processEmailEpx == null) {
			processEmailEpx = new ProcessEmailEpx();
		}
		return processEmailEpx;
	}

/*
 * Name : checkForEmail()
 *  
 * Description : Process any outstanding email messages in the ServicesEmail database
 *  		table.
 *  
 * Parms : nameSpace
 *  			nameSpace object.
 */
    public synchronized Hashtable checkForEmail(NameSpace nameSpace) {
		Hashtable ht = new Hashtable();
    	HashMap properties = retrieveWorkItemProperties(nameSpace);
    	// Property names are looked up with '.' replaced by '_', e.g. 'sys.workitem.uid' reads the
    	// NameSpace variable sys_workitem_uid.
    	String moreResults = getProperty(properties, "moreResults");
    	String workItemId = getProperty(properties, "sys.workitem.uid");
    	String messagesProcessed = "No";
    	// messagesFound counts this work item's tagged rows and messagesUsed counts those merged
    	// into this call's message; their difference decides moreResults.
    	int messagesFound = 0;
    	int messagesUsed = 0;
    	
    	if (debugEnabled) {
    		Debug.err.println("workItemId=" + workItemId);
    	}
    	
        String sql = null;
        DBQuery dbQuery = dbQueryPool.getQuery();

    	String hasFileAttached = "No";
    	String attachFiles = "";
    	// Only a call without a moreResults variable claims untagged rows and resolves the mail
    	// password. Calls that have one only drain rows already tagged with this id.
    	if (moreResults == null) {
	        // Mark any open records with the current workItemId
	        sql = "update " + dbQuery.identifiers("ServicesEmail") + " set " + dbQuery.identifiers("work_item_id") + " = " + workItemId 
	        		 						+ " where " + dbQuery.identifiers("work_item_id") + " is null";
	        dbQuery.setSql(sql);
	        if (debugEnabled) {
	        	Debug.err.println("sql=" + sql);
	        }
	        int numRows = 0;
		    // A failed update is logged, and processing continues to the reads below.
		    try {
		        numRows = dbQuery.executeUpdate();
		        if (debugEnabled) {
		        	Debug.err.println("tagged=" + numRows + " messages.");
		        }
		    } catch (SQLException e) {
		    	dbQuery.close();
		    	e.printStackTrace();
			    Debug.err.println("Unable to tag e-mail records: " + e.getMessage());
		    }
		    
		    // The password from the NameSpace goes through CryptoUtility.decrypt. If decryption
		    // returns null or throws, the stored value is passed on unchanged.
		    String emailPassword = getProperty(properties, "email.userPassword");
		    try {
		    	String decryptedPassword = CryptoUtility.decrypt(emailPassword);
		    	if (decryptedPassword != null) {
		    		emailPassword = decryptedPassword;
		    	}
	        } catch (Exception e) {
			    Debug.err.println("Email password decryption failed: " + e.getMessage());
	        	e.printStackTrace();
	        }
		    ht.put("email.userPassword", emailPassword);
    	}
    	
        // Get email.digestMode property
    	boolean emailDigestMode = false;
    	// The left outer join from a one-row derived table yields exactly one row, with coalesce
    	// supplying 'false' when Configuration has no email.digestMode key. Only 'true', in any
    	// case, enables digest mode.
    	sql = "select coalesce(c." + dbQuery.identifiers("Value") + ", 'false') as emailDigestMode from (Select 1 as Always) a "
    		+ "left outer join " + dbQuery.identifiers("Configuration") + " c on c." + dbQuery.identifiers("Key") + " = 'email.digestMode'"; 
	    DBResultSet results = null;
	    dbQuery.setSql(sql);
	    if (debugEnabled) {
	    	Debug.err.println("email.digestMode sql=" + sql);
	    }
	    try {
	    	results = dbQuery.executeQuery();
	    	if (results.next()) {
	        	String emailDigestModeStr = results.getString(0);
	        	if (emailDigestModeStr != null) {
	        		emailDigestMode = emailDigestModeStr.equalsIgnoreCase("true");
	        	}
	    	}
	    } catch (SQLException e) {
	    	dbQuery.close();
	    	e.printStackTrace();
		    Debug.err.println("Failed to get email.digestMode property: " + e.getMessage());
	    }

	    // Get all the tagged email records, ordered by recipient and subject
        sql = "select " + dbQuery.identifiers("email_to") + "," 
        				+ dbQuery.identifiers("email_subject") + "," 
        				+ dbQuery.identifiers("email_body") + "," 
        				+ dbQuery.identifiers("seqnumber") + ","
        				+ dbQuery.identifiers("email_attachments") + ","
        				+ dbQuery.identifiers("email_from") + ","
        				+ dbQuery.identifiers("email_cc") + " from " 
        				+ dbQuery.identifiers("ServicesEmail") + " where "
        				+ dbQuery.identifiers("work_item_id") + " = " + workItemId + " order by " 
        				+ dbQuery.identifiers("email_to") + "," 
        				+ dbQuery.identifiers("email_subject");
    	results = null;
	    dbQuery.setSql(sql);
	    if (debugEnabled) {
	    	Debug.err.println("sql=" + sql);
	    }
	    try {
	    	results = dbQuery.executeQuery();
	    } catch (SQLException e) {
	    	dbQuery.close();
	    	e.printStackTrace();
		    Debug.err.println("Failed to process tagged e-mail records: " + e.getMessage());
	    }
	    
	    if (results != null) {
		    String oldTo = null;
		    String oldSubject = null;
		    String oldCc = null;
		    String oldFrom = null;
		    StringBuffer body = new StringBuffer();
		    ArrayList messages = new ArrayList();
		    StringBuffer attachments = new StringBuffer();
		    
		    // The row count is taken before iterating so moreResults can compare it with the rows
		    // actually consumed.
		    messagesFound = results.getRowCount();
		
		    if (debugEnabled) {
		    	Debug.err.println("Found " + results.getRowCount() + " records.");
		    }
		    boolean process = true;
		    // Merges consecutive rows that share the first valid row's recipient and subject,
		    // joining bodies with a newline and attachments with commas. The loop stops at the
		    // first differing row, at a row missing a required field, or after one row when digest
		    // mode is off. For example, rows (a,S),(a,S),(b,T) in digest mode merge the first two,
		    // so messagesUsed is 2 of 3 and the (b,T) row stays for the next call.
		    while (results.next() && process) {
		    	// Sender and CC fall back to the configured defaults unless the row supplies
		    	// non-blank values.
		    	String emailFrom = defaultEmailFrom;
		    	String emailTo = null;
		    	String emailCc = defaultEmailCc;
		    	String emailSubject = null;
		    	String emailBody = null;
		    	String seqNumber = null;
		    	String attachment = null;
		    	// A column read failure leaves the fields not yet read at their defaults; the row
		    	// is rejected only if one of the four required fields is still null.
		    	try {
		    		emailTo = results.getString(0);
		    		emailSubject = results.getString(1);
		    		emailBody = results.getString(2);
		    		seqNumber = results.getString(3);
		    		attachment = results.getString(4);
		    		if (results.getString(5) != null && results.getString(5).trim().length() > 0) {
		    			emailFrom = results.getString(5);
		    		}
		    		if (results.getString(6) != null && results.getString(6).trim().length() > 0) {
		    			emailCc = results.getString(6);
		    		}
		    	} catch (Exception e) {
		    	    Debug.err.println("Failed to retrieve columns: " + e.getMessage());
		    	}
		    	if (emailTo != null && emailSubject != null && emailBody != null && seqNumber != null) {
			    	// The first valid row fixes recipient, subject, sender and CC for the whole
			    	// merged message. Later rows' sender and CC are not compared.
			    	if (oldTo == null) {
			    		oldTo = emailTo;
			    		oldSubject = emailSubject;
			    		oldFrom = emailFrom;
			    		oldCc = emailCc;
			    	}
			    	if (oldTo.equals(emailTo) && oldSubject.equals(emailSubject)) {
		    			body.append("\n");
		    	    	body.append(emailBody);
		    	    	messages.add(seqNumber);
		    	    	if (attachment != null && attachment.trim().length() > 0) {
		    	    		if (attachments.length() > 0) {
		    	    			attachments.append(",");
		    	    		}
		    	    		attachments.append(attachment);
		    	    	}
		    	    	messagesUsed++;
			    	} else {
			    		process = false;
			    	}
		    	} else {
		    		// A row missing recipient, subject, body or sequence number ends the merge
		    		// without being counted.
		    		Debug.err.println("Bad record");
		    		process = false;
		    	}
		    	if (emailDigestMode == false) {
		    		process = false;
		    	}
		    }
		    if (oldTo != null) {
		    	ht.put("email.from", oldFrom);
		    	ht.put("email.to", oldTo);
		    	ht.put("email.CC", oldCc);
		    	ht.put("email.subject", oldSubject);
		        ht.put("email.body", body.toString());
		        // The message is marked rich when the merged body contains '<html>' in any case.
		        if (body.toString().toLowerCase().indexOf("<html>") >= 0) {
		        	ht.put("email.rich", "Yes");
		        } else {
		        	ht.put("email.rich", "No");
		        }
		        if (attachments.length() > 0) {
		        	hasFileAttached = "Yes";
		        	attachFiles = attachments.toString();
		        }
		        messagesProcessed = "Yes";
		        if (messages.size() > 0) {
		        	// Only the rows merged into this message are deleted, one statement per
		        	// sequence number. A failed delete is logged, and the remaining deletes still
		        	// run.
		        	for (int m=0;m < messages.size();m++) {
		        		String seqNumber = (String)messages.get(m);
		        	    sql = "delete from " + dbQuery.identifiers("ServicesEmail") + " where " + dbQuery.identifiers("seqnumber") + " = " + seqNumber;
		        	    dbQuery.setSql(sql);
		        	    if (debugEnabled) {
		        	    	Debug.err.println("Delete Processed Messages: sql=" + sql);
		        	    }
		        	    int numRows = 0;
		        	    try {
		        	        numRows = dbQuery.executeUpdate();
		        	        if (debugEnabled) {
		        	        	Debug.err.println("Deleted=" + numRows + " messages.");
		        	        }
		        	    } catch (SQLException e) {
		        	    	dbQuery.close();
		        	    	e.printStackTrace();
		        		    Debug.err.println("Unable to delete e-mail records: " + e.getMessage());
		        	    }
		        	}
		        }
		    }
		    // For example, 3 tagged rows with 2 merged gives 'Yes', telling the caller that rows
		    // remain for another call.
		    if (messagesFound > messagesUsed) {
		    	ht.put("moreResults", "Yes");
		    } else {
		    	ht.put("moreResults", "No");
		    }
	    }
	    // These keys are set even when no message was built, defaulting to 'No', 'No' and an empty
	    // attachment list.
	    ht.put("messagesProcessed", messagesProcessed);
	    ht.put("hasFileAttached", hasFileAttached);
	    ht.put("attachFiles", attachFiles);
	    // The query goes back to the pool after caught SQL errors as well.
	    dbQueryPool.freeQuery(dbQuery);
		return ht;
    }

/*
 * Name : retrieveWorkItemProperties()
 *  
 * Description : Get a list of properties from a nameSpace object. 
 *  
 * Parms : nameSpace object.
 * 
 * returns hashmap of the fields (fieldname vs. fieldvalue)
 */
	public HashMap retrieveWorkItemProperties(NameSpace nameSpace) {
		// Copies each NameSpace variable into a map keyed by its name. A variable whose read
		// throws UtilEvalError is stored with a null value.
		String[] variables = nameSpace.getVariableNames();
		HashMap properties = new HashMap();
		for (int i = 0;i < variables.length;i++) {
			String value = null;
			try {
				value = (String)nameSpace.getVariable(variables[i]);
			} catch (UtilEvalError e) {
				e.printStackTrace();
			}
			properties.put(variables[i], value);
		}
		return properties;
	}
	
/*
 * Name : getProperty()
 *  
 * Description : Get the value of a Property from a HashMap of properties
 *  		(periods in the key are replaced with underscores). 
 *  
 * Parms : properties - HashMap of properties retrieved from a nameSpace object.
 * 		key - name of property.
 * 
 * returns key value
 */
    public String getProperty(HashMap properties, String key) {
        // Returns null when the key is absent, e.g. key 'email.userPassword' reads the entry
        // 'email_userPassword'.
        return (String)properties.get(key.replace('.', '_'));
    }	
	
/*
 * Name : getProperty()
 *  
 * Description : Get the value of a Property from a HashMap of properties
 *  		(periods in the key are replaced with underscores). 
 *  
 * Parms : properties - HashMap of properties retrieved from a nameSpace object.
 * 		key - name of property.
 * 		defaultValue - value to return if no property matching the key can be found.
 * 
 * returns key value
 */
    public String getProperty(HashMap properties, String key, String defaultValue) {
        // A key that is present but holds null also yields the default.
        String value = (String)properties.get(key.replace('.', '_'));
        if (value == null) {
        	value = defaultValue;
        }
        return value;
    }

/*
 * Name : saveEmail()
 *  
 * Description : Save an email message to the ServicesEmail table.
 *  
 * Parms : sqlTo - recipient of e-mail.
 * 		sqlSubject - subject of email message.
 * 		sqlBody - email message body.
 * 		attachments - list of files to be attached to the email message (full pathname).
 * 
 * returns true if message was successfully stored.
 */
	public static synchronized boolean saveEmail(String sqlTo, String sqlSubject, String sqlBody, String attachments) {
        // Builds the insert as literal SQL, doubling each single quote in recipient, subject, body
        // and attachments so they stay inside their quoted literals, e.g. O'Neil becomes O''Neil.
        // Returns true only when the update reports exactly one row inserted.
        boolean emailSaved = false;
		
		DBQuery dbQuery = dbQueryPool.getQuery();
		// The body is cut to its first 4000 characters before its quotes are doubled.
		if (sqlBody.length() > 4000) {
			sqlBody = sqlBody.substring(0, 4000);
		}
		// Null or blank attachments are written as SQL NULL rather than as an empty string.
		String attachmentValue = "null";
		if (attachments != null && attachments.trim().length() > 0) {
			attachmentValue = "'" + attachments.replaceAll("'", "''") + "'";
		}
		String sql = "insert into " + dbQuery.identifiers("ServicesEmail") + " (" + dbQuery.identifiers("email_to") + "," 
                                          + dbQuery.identifiers("email_subject") + "," 
				                          + dbQuery.identifiers("email_body") 
					                      + ", " + dbQuery.identifiers("email_attachments") + ") values('" 
					                      + (sqlTo == null ? null : sqlTo.replaceAll("'", "''")) + "', '" + sqlSubject.replaceAll("'", "''") + "', '" 
					                      + sqlBody.replaceAll("'", "''") + "', " + attachmentValue + ")";
		dbQuery.setSql(sql);
		if (debugEnabled) {
			Debug.err.println("sql=" + sql);
		}
		int rowCount = 0;
		try {
			rowCount = dbQuery.executeUpdate();
		} catch (Exception e) {
			dbQuery.close();
			Debug.err.println("SQL update error: " + e.getMessage());
			e.printStackTrace();
		}
		// An update failure leaves rowCount at 0, so it is logged here and false is returned.
		if (rowCount == 1) {
			emailSaved = true;
		} else {
			Debug.err.println("Failed to save email message (rowCount=" + rowCount + ")");
		}
		dbQueryPool.freeQuery(dbQuery);
		return emailSaved;
    }
}
