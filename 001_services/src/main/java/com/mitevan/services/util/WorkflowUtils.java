/*
 * Wraps a database routine named LockWorkflowActivity to lock, attach to, free and detach named
 * locks for a work item. Each operation gives setSql the call in two forms, an EXEC statement and
 * a select from the routine, with the lock name and work item id quoted as literals. It runs the
 * call on a query borrowed from one shared pool and returns a Hashtable whose action entry holds
 * the first column of the first row, or FAIL. The instance methods supply a 500 ms retry interval,
 * and the short overloads read maxLockMinutes from configuration, before delegating to the static
 * do methods; lock and attach can poll, while free and detach try once and throw BICException on
 * error.
 */
package com.mitevan.services.util;

import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;

import java.util.Hashtable;

/**
 * Workflow utilities.
 * 
 */
public class WorkflowUtils {

  // property instance objects
  public static ServicesProperties servicesProperties = ServicesProperties.getInstance();

  /**
   * Debug tracing defaults to off in this class.
   */
  private static boolean debugEnabled =  servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
   
  // constants
  public static final String LOCKED = "locked";
  public static final String QUERY = "query";  

  // db utility variables
  protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
  protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
  protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
  protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
   
  /**
   * One pool for the class, used by every lock operation.
   */
  private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
  
  // Doubles single quotes so the value can be embedded in a SQL string literal
  private static String escapeSql(String value) {
    // Single quotes are doubled because the values go inside quoted SQL literals, so O'Neil
    // becomes O''Neil.
    return value == null ? null : value.replace("'", "''");
  }
  
  /**
   * Polls every 500 ms, and the caller gives the lock lifetime in minutes.
   */
  public Hashtable<String, String> acquireLock(String lock, boolean waitForLock,
          long maxLockMinutes, String workItemId) {
	  long lockRetryIntervalMilis = 500; 
	  return doAcquireLock(lock, waitForLock, maxLockMinutes, lockRetryIntervalMilis, workItemId);
  }
  
  public  Hashtable<String, String> acquireLock(String lock, boolean waitForLock, String workItemId) {
		  long lockRetryIntervalMilis = 500;
		  if (debugEnabled) {
			  Debug.err.println("lock="+lock+" waitForLock="+waitForLock +" workItemId="+workItemId);
		  }
		  // An unparseable setting keeps the default of 60 and prints a message.
		  String maxLockMinutesStr = servicesProperties.getConfig("maxLockMinutes", "60");
		  long maxLockMinutes = 60;
		  try {
			  maxLockMinutes = Long.parseLong(maxLockMinutesStr);
		  } catch (Exception err) {
			  Debug.err.println("Failed to parse maxLockMinutes="+maxLockMinutesStr);
		  }  
		  return doAcquireLock(lock, waitForLock, maxLockMinutes, lockRetryIntervalMilis, workItemId);

  }
  
  /**
   * Sends LOCK. Without waitForLock it makes one attempt; with it, it sleeps
   * lockRetryIntervalMilis between attempts until a non-FAIL action comes back, with no limit on
   * the number of attempts.
   */
  public static Hashtable<String, String> doAcquireLock(String lock, boolean waitForLock,
                                  long maxLockMinutes, long lockRetryIntervalMilis, String workItemId) 
  {
	Hashtable<String, String> ht = new Hashtable<String, String>();
	if (debugEnabled) {
		Debug.err.println("lock="+lock+" waitForLock="+waitForLock+" maxLockMinutes="+maxLockMinutes +" workItemId="+workItemId);
	}
	
    DBQuery dbQuery = dbQueryPool.getQuery();
    // The first string is the EXEC form and the second the select form, and the lifetime is
    // appended as a bare number.
    dbQuery.setSql("EXEC LockWorkflowActivity N'LOCK', '"+escapeSql(lock)+"','"+escapeSql(workItemId)+"',"+maxLockMinutes,
                   "select * from LockWorkflowActivity ('LOCK', '"+escapeSql(lock)+"','"+escapeSql(workItemId)+"',"+maxLockMinutes+")");
    if (debugEnabled) {
    	Debug.err.println("acquire lock sql=" +dbQuery.getSql());
    }
    DBResultSet results = null;
    // FAIL is also the result when the query returns no row. It holds at the start of every pass,
    // since any other value ends the loop.
    String action = "FAIL";
    boolean getLock = true;
    while (getLock) {      
    	try {
           results = dbQuery.executeQuery();
           if (results != null && results.next()) {
	          action = results.getString(0);
           } 
        } catch (Exception e) {
          // A failed execution closes the query and leaves action at FAIL, so with waitForLock the
          // loop sleeps and runs the same query object again.
          dbQuery.close();
          e.printStackTrace();
        }
        if (action.equals("FAIL") && waitForLock) {
    	   // probably the resource was locked
    	   try {
    		 // An interrupt is printed and polling goes on.
    		 Thread.sleep(lockRetryIntervalMilis);
    	   } catch (InterruptedException ex) {
    		 ex.printStackTrace();
    	   }
        } else {
           getLock = false;
        }
    }  
    // The query returns to the pool only after the loop ends, so a waiting caller holds it for the
    // whole wait.
    dbQueryPool.freeQuery(dbQuery);    
    if (debugEnabled) {
    	Debug.err.println("action="+action);
    }
    // Callers read the outcome under the key action; any value other than FAIL comes straight from
    // the routine.
    ht.put("action", action);
    return ht;
  }

public Hashtable<String, String> attachLock(String lock, boolean waitForLock,
          long maxLockMinutes, String workItemId) {
	  long lockRetryIntervalMilis = 500; 
	  return doAttachLock(lock, waitForLock, maxLockMinutes, lockRetryIntervalMilis, workItemId);
}

  /**
   * Unlike acquireLock, no debug trace is printed, and a parse failure explicitly resets the
   * lifetime to 60.
   */
  public Hashtable<String, String> attachLock(String lock, boolean waitForLock, String workItemId) {
	  long lockRetryIntervalMilis = 500; 
	  String maxLockMinutesStr = servicesProperties.getConfig("maxLockMinutes", "60");
	  long maxLockMinutes = 60;
	  try {
		  maxLockMinutes = Long.parseLong(maxLockMinutesStr);
	  } catch (Exception e) {
		  Debug.err.println("Failed to parse maxLockMinutes="+maxLockMinutesStr);
		  maxLockMinutes = 60;
	  }
	  return doAttachLock(lock, waitForLock, maxLockMinutes, lockRetryIntervalMilis, workItemId);
	  
  }
  
/**
 * Polls the same way as doAcquireLock but passes ATTACH to the routine.
 */
public static Hashtable<String, String>  doAttachLock(String lock, boolean waitForLock,
                                  long maxLockMinutes, long lockRetryIntervalMilis, String workItemId) {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		if (debugEnabled) {
			Debug.err.println("lock="+lock+" waitForLock="+waitForLock+" maxLockMinutes="+maxLockMinutes +" workItemId="+workItemId);
		}
		
		DBQuery dbQuery = dbQueryPool.getQuery();
		dbQuery.setSql("EXEC LockWorkflowActivity N'ATTACH', '"+escapeSql(lock)+"','"+escapeSql(workItemId)+"',"+maxLockMinutes,
                   "select * from LockWorkflowActivity ('ATTACH', '"+escapeSql(lock)+"','"+escapeSql(workItemId)+"',"+maxLockMinutes+")");
		if (debugEnabled) {
			Debug.err.println("attach lock sql=" +dbQuery.getSql());
		}
		DBResultSet results = null;
		String action = "FAIL";
		boolean getLock = true;
		while (getLock) {      
			try {
				results = dbQuery.executeQuery();
				if (results != null && results.next()) {
					action = results.getString(0);
				} 
			} catch (Exception e) {
				dbQuery.close();
				e.printStackTrace();
			}
			if (action.equals("FAIL") && waitForLock) {
				// probably the resource was locked
				try {
					Thread.sleep(lockRetryIntervalMilis);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			} else {
				getLock = false;
			}
		}  
		dbQueryPool.freeQuery(dbQuery);    
		if (debugEnabled) {
			Debug.err.println("action="+action);
		}
		ht.put("action", action);
		return ht;
 }

public Hashtable<String, String> freeLock(String lock, String workItemId) throws BICException {
   return doFreeLock(lock, workItemId);
}

/**
 * Sends FREE with a zero lifetime in one attempt; an empty result returns FAIL rather than
 * throwing.
 */
public static Hashtable<String, String> doFreeLock(String lock, String workItemId) throws BICException {
    Hashtable<String, String> ht = new Hashtable<String, String>();
    DBQuery dbQuery = dbQueryPool.getQuery();
    DBResultSet results = null;
   
      dbQuery.setSql("EXEC LockWorkflowActivity N'FREE', '"+escapeSql(lock)+"', '"+escapeSql(workItemId)+"',0",
                     "select * from LockWorkflowActivity ('FREE', '"+escapeSql(lock)+"','"+escapeSql(workItemId)+"',0)");
      if (debugEnabled) {
      	Debug.err.println("free lock sql=" +dbQuery.getSql());
      }
      results = null;
      String action = "FAIL";
      
      try {
         results = dbQuery.executeQuery();
         if (results != null && results.next()) {
            action = results.getString(0);
         } 
      } catch (Exception e) {
    	// An execution error closes the query and ends in a BICException naming the lock.
    	dbQuery.close();
        e.printStackTrace();
        throw new BICException("Unable to free lock: "+lock);
      }
   
    dbQueryPool.freeQuery(dbQuery);
    
    ht.put("action", action);
    return ht;
  }

public  Hashtable<String, String> detachLock(String lock, String workItemId) throws BICException {
	   return doDetachLock(lock, workItemId);
}

/**
 * Works like doFreeLock but passes DETACH and adds the cause message to the exception text.
 */
public static Hashtable<String, String> doDetachLock(String lock, String workItemId) throws BICException {
	    Hashtable<String, String> ht = new Hashtable<String, String>();
	    DBQuery dbQuery = dbQueryPool.getQuery();
	    DBResultSet results = null;
	   
	      dbQuery.setSql("EXEC LockWorkflowActivity N'DETACH', '"+escapeSql(lock)+"', '"+escapeSql(workItemId)+"',0",
	                     "select * from LockWorkflowActivity ('DETACH', '"+escapeSql(lock)+"','"+escapeSql(workItemId)+"',0)");
	      if (debugEnabled) {
	      	Debug.err.println("detach sql=" +dbQuery.getSql());
	      }
	      results = null;
	      String action = "FAIL";
	      
	      try {
	         results = dbQuery.executeQuery();
	         if (results != null && results.next()) {
	            action = results.getString(0);
	         } 
	      } catch (Exception e) {
	    	dbQuery.close();
	        e.printStackTrace();
	        throw new BICException("Unable to free lock: "+lock+": "+e.getMessage());
	      }
	   
	    dbQueryPool.freeQuery(dbQuery);
	    
	    ht.put("action", action);
	    return ht;
}
}
