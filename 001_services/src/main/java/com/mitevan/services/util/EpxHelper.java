/*
 * Lazily created singleton around one shared Session. The session is opened by SessionHelper with
 * a server name, user name and password read from ServicesProperties. The stored password is first
 * passed through CryptoUtility.decrypt, and the raw value is kept if decrypt returns null or
 * throws. Each work-item method makes at most two attempts: on an exception it logs out, logs in
 * again and loops once more. After a second failure it returns its default value. sendEmail makes
 * a single attempt.
 */
package com.mitevan.services.util;

import com.mitevan.edc.ebis.api.APIException;
import com.mitevan.edc.ebis.api.Session;
import com.mitevan.edc.ebis.api.SessionHelper;
import com.mitevan.edc.ebis.api.WorkItemVersion;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.services.common.ServicesProperties;

import java.util.Map;

/**
 * This is a helper class that creates and logs in a shared Session so that it can be used by other classes.
 * This class can be overwritten so that custom logic can be executed in the various methods.
 *
 */
public class EpxHelper {

	private static EpxHelper epxHelper = null;
	
	private static ServicesProperties envManager = ServicesProperties.getInstance();
	
	protected static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	
	private Session session = null;
	
	/**
	 * Unlike ConfigurationHelper, this defaults to "true" and compares ignoring case, so debug
	 * logging is on unless the setting says otherwise.
	 */
	private boolean debugEnabled = envManager.getConfig("debug.enabled", "true").equalsIgnoreCase("true"); 
	
	public static synchronized EpxHelper getInstance( ) {
		System.out.println("EpxHelper.getInstance()");	
		if (EpxHelper.epxHelper == null) {
			
				System.out.println("EpxHelper.getInstance:creating a new instance...");
				epxHelper = new EpxHelper();
				// The instance is kept even if login fails. Its session is then null, so a later
				// operation throws inside its try block and goes through the relogin path.
				if ( epxHelper.loginToEpx() ) {
					System.out.println("EpxHelper.getInstance:login successful");
				} else {
					System.out.println("EpxHelper.getInstance:login failed");
				}
		}
		return epxHelper;
	}
	
	public boolean loginToEpx() {
		
		boolean login = false;

		String serverName = envManager.getConfig("epx.serverName");
		String userName = envManager.getConfig("epx.userName");
		String userPassword = envManager.getConfig("epx.userPassword");
		try {
			String decryptedPassword = CryptoUtility.decrypt(userPassword);
			if (decryptedPassword != null) {
				userPassword = decryptedPassword;
			}
		} catch (Exception e1) {
			System.out.println("EpxHelper.loginToEpx: password decryption failed: " +  e1.getMessage());
			e1.printStackTrace();
		}

		if ( debugEnabled) {
    		appLogger.severe("EpxHelper.loginToEpx:serverName=" + serverName + " userName=" + userName);
    	}
		try {
			// Nothing clears session before this call. If createSession throws, the field keeps
			// its previous value and the result reflects that value.
			session = SessionHelper.getInstance().createSession(serverName, userName, userPassword, true );
    	} catch ( Exception e ) {
    		appLogger.severe("EpxHelper.loginToEpx:getServer failed: " + e.getMessage());
    		e.printStackTrace();
    	}
		
    	if ( session != null ) {
    		login = true;
    	}
    	return login;
	}
	
	public void logoutOfEpx( ) {
		try {
			if ( debugEnabled) {
				System.out.println("EpxHelper.logoutOfEpx:attempting to logout...");
			}
			// With a null session this throws a NullPointerException, which is caught and logged
			// here.
			session.close();
		} catch ( Exception e ) { 
			appLogger.severe("EpxHelper.logoutOfEpx:logout failed: " + e.getMessage());
    		e.printStackTrace();
        }
	}
	
	public WorkItemVersion getWorkitemVersion(String workItemVersionId) {
		// retry starts at 2 and success sets it to 0. A first failure decrements it to 1 and
		// triggers logout and login before the loop runs again. A second failure decrements it to
		// 0 and ends the loop, returning null.
		int retry = 2;
		WorkItemVersion wiv = null;
		while (retry > 0) {
			try {
				wiv = session.getWorkItemVersion(workItemVersionId);
				retry = 0;
			} catch (Exception e ) {
	    		System.out.println("EpxHelper.getAllWorkitemVersions failed: " + e.getMessage());
	    		e.printStackTrace();
	    		if ( --retry > 0) {
	    			logoutOfEpx();
	    			loginToEpx();
	    		}
	        }
		}
		return wiv;
	}
	
	public WorkItemVersion[] getAllWorkitemVersions() {
		int retry = 2;
		WorkItemVersion[] wivs = null;
		while (retry > 0) {
			try {
				wivs = session.getWorkItemVersions(null, null, null, null);
				retry = 0;
			} catch (Exception e ) {
	    		appLogger.severe("EpxHelper.getAllWorkitemVersions failed: " + e.getMessage());
	    		e.printStackTrace();
	    		if ( --retry > 0) {
	    			logoutOfEpx();
	    			loginToEpx();
	    		}
	        }
		}
		return wivs;
	}
	
	public WorkItemVersion[] getAllWorkitemVersions(String processFlowName, String activityName, String workItemName, Integer workItemId) {
		int retry = 2;
		WorkItemVersion[] wivs = null;
		while (retry > 0) {
			try {
				wivs = session.getWorkItemVersions(processFlowName, activityName, workItemName, workItemId);
				retry = 0;
			} catch (Exception e ) {
				appLogger.severe("EpxHelper.getAllWorkitemVersions failed: " + e.getMessage());
	    		e.printStackTrace();
	    		if ( --retry > 0) {
	    			logoutOfEpx();
	    			loginToEpx();
	    		}
	        }
		}
		return wivs;
	}
	
	public boolean updateAndSendWorkitem( String workItemVersionId, Map<String, String> properties ){
		boolean sent = false;
		int retry = 2;
		WorkItemVersion wiv = null;
		while (retry > 0) {
			try {
				// A null result is not an error: the loop ends without retrying and false is
				// returned.
				wiv = session.getWorkItemVersion(workItemVersionId);
				if ( debugEnabled) {
					appLogger.severe("EpxHelper.updateAndSendWorkitem(): Found work item version");
				}
				if (wiv != null)
	    		{
	    			if ( debugEnabled) {
	    				appLogger.severe("EpxHelper.updateAndSendWorkitem(): Adding properties...");
	    			}
    				wiv.addProperties(properties);
    				if ( debugEnabled) {
	    				appLogger.severe("EpxHelper.updateAndSendWorkitem(): Sending workitem...");
	    			}
	    			wiv.send();
	    			if ( debugEnabled) {
	    				appLogger.severe("EpxHelper.updateAndSendWorkitem(): Sent");
	    			}
	    			sent = true;
	    		}
				retry = 0;
			} catch (Exception e ) {
				appLogger.severe("EpxHelper.updateAndSendWorkitem failed: " + e.getMessage());
	    		e.printStackTrace();
	    		if ( --retry > 0) {
	    			logoutOfEpx();
	    			loginToEpx();
	    		}
	        }
        }
		return sent;
	}
	
	public int purgeWorkitem(String workitemName) {
		// Purge workItems
		int numItems = 0;
		int retry = 2;
		while (retry > 0) {
			try {
				if (debugEnabled) {
    				appLogger.severe("EpxHelper.purgeWorkitem(): Purging workitem versions named=" + workitemName);
    			}	
				// Only the work item name is given as a filter; the other arguments are nulls and
				// fixed flags. numItems stays 0 if both attempts fail.
				numItems = session.purgeWorkItems(null, null, workitemName, true, null, null , false);
				if (debugEnabled) {
    				appLogger.severe("EpxHelper.purgeWorkitem(): Purged " + numItems + " versions");
    			}
				retry = 0;
			} catch (Exception e ) {
				appLogger.severe("EpxHelper.reassignWorkitem failed: " + e.getMessage());
	    		e.printStackTrace();
	    		if ( --retry > 0) {
	    			logoutOfEpx();
	    			loginToEpx();
	    		}
	        }
        }
		return numItems;
	}
	
	public boolean clearProcessError( String workItemVersionId ){
		boolean errorCleared = false;
		int retry = 2;
		while (retry > 0) {
			try {
				if ( debugEnabled) {
					appLogger.severe("EpxHelper.clearProcessError(): retriving workItemVersionId=" + workItemVersionId);
				}
				WorkItemVersion wiv  = session.getWorkItemVersion(workItemVersionId);
				if (wiv != null)
	    		{
	    			if ( debugEnabled) {
	    				appLogger.severe("EpxHelper.clearProcessError(): Clearing error...");
	    			}
	    			errorCleared = wiv.clearError();
	    		}
				retry = 0;
			} catch (Exception e ) {
				appLogger.severe( "EpxHelper.clearProcessError failed: " + e.getMessage() );
	    		e.printStackTrace();
	    		if ( --retry > 0) {
	    			logoutOfEpx();
	    			loginToEpx();
	    		}
	        }
        }
		return errorCleared;
	}
	
	public String getProcessError( String workItemVersionId ){
		// "No error" is returned when no work item version is found. Only after the second failure
		// is the message replaced with the last exception's text.
		String errorMessage = "No error";
		int retry = 2;
		while (retry > 0) {
			try {
				if ( debugEnabled) {
					appLogger.severe("EpxHelper.clearProcessError(): retrieving workItemVersionId=" + workItemVersionId);
				}
				WorkItemVersion wiv  = session.getWorkItemVersion(workItemVersionId);
				if (wiv != null)
	    		{
	    			if ( debugEnabled) {
	    				appLogger.severe("EpxHelper.clearProcessError(): Getting error message...");
	    			}
	    			errorMessage = wiv.getWorkItemVersionVO().getErrorExceptionMessage();
	    		}
				retry = 0;
			} catch (Exception e ) {
				appLogger.severe( "EpxHelper.clearProcessError failed: " + e.getMessage() );
	    		e.printStackTrace();
	    		if ( --retry > 0) {
	    			logoutOfEpx();
	    			loginToEpx();
	    		} else {
	    			errorMessage = "Unable to retrieve error: " + e.getMessage();
	    		}
	        }
        }
		return errorMessage;
	}
	
	public Session getSession() {
		return session;
	}
	
	public boolean sendEmail(String toAddress, String subject, String body) {
		boolean emailSent = false;
		WorkItemVersion wiv  = null;
		try {
			// Only APIException is caught, so other exceptions, such as the NullPointerException
			// from a null session, reach the caller. There is no retry.
			wiv = session.createWorkItemVersion("EmailNotificationProcess", "Start", null, null);
			if ( wiv != null )
			{
				wiv.addProperty("email.to", toAddress);
				wiv.addProperty("email.subject", subject);
				wiv.addProperty("email.body", body);
				
				wiv.send();
				
				emailSent = true;
			}
		} catch (APIException e) {
			appLogger.severe("EpxHeler.sendEmail: Unable to send Email: " + e.getMessage());
			appLogger.severe(e);
		}
		
		return emailSent;
	}
}
