/*
 * Copies users and group memberships from the Enable database into the EPX database, treating each
 * EPX pool-rule role (ROLE_TYPE_CODE '3') as the counterpart of an Enable group with the same
 * name. processWorkItem runs a fixed series of stages, each guarded by one noFatalError flag: it
 * reserves user ids from S_SEQUENCE, loads both user sets and inserts missing EPX users. It then
 * reloads EPX users through getEpxUsers to learn their ids, and adds and deletes P_ROLE_MEMBER
 * rows so pool-rule membership matches Enable. Logins are matched without regard to case, while
 * group and role names must match exactly. A summary of the changes is returned in the messages
 * output parameter.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Relies on helpers inherited from BaseCalloutBic: getQuery and epxGetQuery supply the two
 * database queries, freeQuery and epxFreeQuery release them, and logDebug and logError do the
 * logging, with logError called both with and without the errorDetails buffer.
 */
public class SyncEPXUsersWithEnable extends BaseCalloutBic implements CustomCalloutBic {

    /** The name of the log channel to use. */
    public static final String SYNC_CHAN = "SyncEPXUsersWithEnable";
    
    /** The name of the column containing the group or role name. */
    public static final String NAME = "NAME";

    /** The name of the Enable column containing the first name of the user. */
    public static final String FIRST_NAME = "FIRST_NAME";

    /** The name of the Enable column containing the last name of the user. */
    public static final String LAST_NAME = "LAST_NAME";

    /** The name of the Enable column containing the middle name of the user. */
    public static final String MIDDLE_NAME = "MIDDLE_NAME";

    /** The name of the Enable column containing the company name of the user. */
    public static final String COMPANY_NAME = "COMPANY_NAME";

    /** The name of the Enable column containing the date the user was created. */
    public static final String CREATION_DATETIME = "CREATION_DATETIME";

    /** The name of the Enable column containing the last update date. */
    public static final String LAST_UPDATE_DATETIME = "LAST_UPDATE_DATETIME";

    /** The key of the groups assigned to the user. */
    public static final String GROUPS = "GROUPS";

    /** The name of the EPX column containing the user's id */
    public static final String USER_ID = "USER_ID";

    /** The name of the output parameter containing detailed messages of what processing took place. */
    public static final String MESSAGES = "messages";

  	/** Services properties */
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();

	/** The PostgreSQL date format */
	protected static final String epimPsqlDateFormat = "YYYY-MM-DD";

	/** The PostgreSQL time of day format */
	protected static final String epimPsqlTimeFormat = "HH24:MI:SS";

	/** The SQL Server date style used by the Enable user query */
	protected static final String epimSqlDateFormat = servicesProperties.getConfig("epim.sqlDateFormat", "101");

	/** The SQL Server time of day style used by the Enable user query */
	protected static final String epimSqlTimeFormat = servicesProperties.getConfig("epim.sqlTimeFormat", "108");

    /**
     * Returns a description of this class.
     * @return	A string describing this class.
     */
    public String getDescription() {
        return "Synchronizes EPX users with Enable based on commong Enable Groups/EPX Roles.  " +
        	   "In order for users to be synched, the EPX Pool Rule role must have the exact same spelling as the Enable Group.  " +
               "This process will create users in EPX if they do not exist, assign EPX Roles to that group to match Enable " +
               "or remove EPX roles from a user if not assigned to the corresponding Group in Enable.  " +
               "This callout BIC relies on the" +
               "DB settings in the Enteworks.properties file.";
    }

    /**
     * Sets the names and descriptions of the required input parameters into this.inputParams.
     */
    public void setInputParameters() {
    }

    /**
     * Sets the names and descriptions of the output parameters into this.outputParams.
     */
    public void setOutputParameters() {
        // messages is the only declared output; processWorkItem stores it under the same key at
        // the end of every run, whether or not a stage failed.
        this.addOutputParameter(MESSAGES, "Detailed messages of what operations took place.");
    }

    /**
     * Callout BIC entry point.
     * @param work			Provides access to the work item
     * @param inputParams	Input parameters as name/value pairs
     * @param outputParams	Output parameters as name/value pairs
     * @param errorDetails	Details of any errors that occurred
     * @return	Returns true on success; false on failure
     */
    public boolean processWorkItem(Work work, HashMap<String, String> inputParams,
                                   HashMap<String, String> outputParams, StringBuffer errorDetails) {

        logDebug(SYNC_CHAN, "Inside processWorkItem.");
        
        // Once this flag turns false, each later stage guarded by it is skipped, but the queries
        // are still freed and the messages gathered so far are still returned.
        boolean noFatalError = true;
        DBQuery enableDbQuery = getQuery();
        // enableDbQuery reads the Enable tables, and epxDbQuery is reused for every EPX read and
        // write in turn, so each setSql replaces the statement before it.
        DBQuery epxDbQuery = epxGetQuery();
        DBResultSet results = null;
        // Holds the next id to hand out; it starts from the S_USER sequence and is later reset
        // from the P_ROLE_MEMBER sequence, so the two counters never mix.
        long newId = 0;
        // Both user maps are keyed by login with CASE_INSENSITIVE_ORDER, so 'JSmith' in Enable and
        // 'jsmith' in EPX count as the same user for every containsKey lookup across the maps.
        // Each value is a per-user HashMap of column values plus a GROUPS set.
        TreeMap<String, HashMap> epxUsers = new TreeMap<String, HashMap>(String.CASE_INSENSITIVE_ORDER);
        TreeMap<String, HashMap> enableUsers = new TreeMap<String, HashMap>(String.CASE_INSENSITIVE_ORDER);
        // Maps pool-rule role name to its ROLE_ID string; it is a plain HashMap, so a group
        // matches a role only when it is spelled with the same case.
        HashMap<String,String> poolRuleRoles = new HashMap<String,String>();
        StringBuffer messages = new StringBuffer();
        String userSequence = null;
        
        
        // Get the current max user sequence in EPX 
        epxDbQuery.setSql("SELECT SEQUENCE_NUMBER FROM S_SEQUENCE WHERE TABLE_NAME='S_USER'");
        logDebug(SYNC_CHAN, "Get EPX user Sequence SQL="+epxDbQuery.getSql());
        try {
        	// A null result set or no row leaves userSequence null, which the check below treats
        	// as a failure just as it treats an exception.
        	results = epxDbQuery.executeQuery();
            if(null != results)	{
            		
            	if(results.next()){
            		userSequence = results.getString(0);
            	}
            }
        }
        catch (Exception e) {
            // The exception text goes into errorDetails; userSequence stays null, so the check
            // below adds a second error as well.
            logError(errorDetails, "Failed to retrieve EPX S_USER sequence: " +
                     e.getMessage());
            epxDbQuery.close();
            noFatalError = false;
        }
        if (userSequence == null) {
            logError(errorDetails, "Failed to retrieve sequence for EPX S_USER table");
            noFatalError = false;
        } else {
            // Parse the sequence as a long so we have it handy when we want it.
            try {
                // A non-numeric stored value, e.g. '12a', fails here and stops every later stage,
                // so no user is inserted with a guessed id.
                newId = Long.parseLong(userSequence);
            }
            catch (Exception e) {
                logError(errorDetails, "Failed to parse userSequence="+userSequence);
                noFatalError = false;
            }
        }                   
        
        
        // Get EPX users and their role assignments
        if(noFatalError) {
            // getEpxUsers fills epxUsers in place; its result overwrites noFatalError, but the
            // Enable query below still runs even when it returns false.
            noFatalError = getEpxUsers(epxDbQuery, epxUsers, errorDetails);
            messages.append("Found "+epxUsers.size()+" EPX Users.\n");
            
            // Get Enable users and Enable Assignments
            enableDbQuery.setSql("select u.login, " +
            					 "g.NAME," +
            					 "u.FIRST_NAME, " +
            					 "u.LAST_NAME, " +
            					 "u.MIDDLE_NAME, " +
            					 "u.COMPANY_NAME, " +
            					 "convert(VARCHAR, u.CREATION_DATETIME, " + epimSqlDateFormat + ") + ' ' + convert(VARCHAR, u.CREATION_DATETIME, " + epimSqlTimeFormat +") as CREATION_DATETIME, " +
            					 "convert(VARCHAR, isnull(u.LAST_UPDATE_DATETIME, getdate()), " + epimSqlDateFormat + ") + ' ' + convert(VARCHAR, isnull(u.LAST_UPDATE_DATETIME, getdate()), " + epimSqlTimeFormat +") as LAST_UPDATE_DATETIME " +
            					 "from b_user u " +
                                 "join B_GROUP_USER gu on gu.USER_ID = u.USER_ID " +
                                 "join B_GROUP g on g.GROUP_ID = gu.GROUP_ID " +
                                 "order by u.LOGIN, g.NAME",
                                 "select u.login, " +
                                 "g.NAME," +
            					 "u.FIRST_NAME, " +
            					 "u.LAST_NAME, " +
            					 "u.MIDDLE_NAME, " +
            					 "u.COMPANY_NAME, " +
            					 "to_char(u.CREATION_DATETIME, 'YYYY-MM-DD HH24:MI:SS') as CREATION_DATETIME, " +
            					 "to_char(coalesce(u.LAST_UPDATE_DATETIME, now()), 'YYYY-MM-DD HH24:MI:SS') as LAST_UPDATE_DATETIME " +
                                 "from b_user u " +
                                 "join B_GROUP_USER gu on gu.USER_ID = u.USER_ID " +
                                 "join B_GROUP g on g.GROUP_ID = gu.GROUP_ID " +
                                 "order by u.LOGIN, g.NAME");
            // The statement is given in two dialects: the first uses convert, isnull and getdate
            // (SQL Server), the second uses to_char, coalesce and now (PostgreSQL). Both
            // inner-join users to groups, so an Enable user with no group yields no rows and is
            // never synced. A missing LAST_UPDATE_DATETIME is replaced by the current time, and
            // rows come sorted by login and then group name.
            logDebug(SYNC_CHAN, "Get Enable user and groups assignments SQL="+enableDbQuery.getSql());
            try {
                results = enableDbQuery.executeQuery();
                if(null != results)	{
                		
                    while(results.next()) {
                        String login = results.getString(0);
                        // Each user appears once per group. The first row for a login creates the
                        // entry and copies the user columns, and later rows for that login, even
                        // in a different case, only add their group. For example, rows (amy,
                        // Buyers) and (amy, Sellers) give one entry with GROUPS {Buyers, Sellers}.
                        HashMap user = enableUsers.get(login);
                        if (user == null) {
                            user = new HashMap();
                            enableUsers.put(login, user);
                            
                            String value = results.getString(FIRST_NAME);
                            user.put(FIRST_NAME, value);
                            value = results.getString(LAST_NAME);
                            user.put(LAST_NAME, value);
                            value = results.getString(MIDDLE_NAME);
                            user.put(MIDDLE_NAME, value);
                            value = results.getString(COMPANY_NAME);
                            user.put(COMPANY_NAME, value);
                            value = results.getString(CREATION_DATETIME);
                            user.put(CREATION_DATETIME, value);
                            value = results.getString(LAST_UPDATE_DATETIME);
                            user.put(LAST_UPDATE_DATETIME, value);
                            
                            user.put(GROUPS, new HashSet());
                        }
                        // Column 1 is g.NAME; the group is added to the set on every row,
                        // including the first row that created the entry.
                        String group = results.getString(1);
                        HashSet groups = (HashSet)user.get(GROUPS);
                        groups.add(group);
                    }
                }
            }
            catch (Exception e) {
                logError(errorDetails, "Failed to retrieve Enable users and groups: " +
                         e.getMessage());
                e.printStackTrace();
                enableDbQuery.close();
                // A failure here may leave enableUsers partly filled; its size is still reported
                // below, but no EPX changes are made.
                noFatalError = false;
            }
            
        }
        
        // Runs even after a failure, so the message may report zero or a partial count.
        messages.append("Found "+enableUsers.size()+" Enable Users.\n");
        
        logDebug(SYNC_CHAN, "EPX Users="+epxUsers);
        logDebug(SYNC_CHAN, "Enable users: "+enableUsers);
        
        // Add Enable users to EPX if they do not exist
        if(noFatalError) {
        		
            // Only logins absent from epxUsers are inserted. epxUsers holds only users with
            // APPLICATION_USER_IND = 0, so any other EPX login is not found by this lookup.
            Iterator<String> user = enableUsers.keySet().iterator();
            while(user.hasNext()) {
            		
                String login = user.next();
                if (!epxUsers.containsKey(login)) {
                		
                    // newId is incremented before use, so the first new user takes the stored
                    // sequence value plus one; a sequence of 100 and three new users gives ids
                    // 101, 102 and 103.
                    newId++;
                    
                    HashMap enableUserInfo = enableUsers.get(login);
                    // Missing name parts become empty strings, so the literals below never hold
                    // the word null; the two datetime values are not defaulted and are inserted as
                    // the strings the Enable query formatted.
                    String firstName = (String) enableUserInfo.get(FIRST_NAME);
                    if(null == firstName){
                    	firstName = "";
                    }
                    String lastName = (String) enableUserInfo.get(LAST_NAME);
                    if(null == lastName){
                    	lastName = "";
                    }
                    String middleName = (String) enableUserInfo.get(MIDDLE_NAME);
                    if(null == middleName){
                    	middleName = "";
                    }
                    String companyName = (String) enableUserInfo.get(COMPANY_NAME);
                    if(null == companyName){
                    	companyName = "";
                    }
                    String creationDatetime = (String) enableUserInfo.get(CREATION_DATETIME);
                    String lastUpdateDatetime = (String) enableUserInfo.get(LAST_UPDATE_DATETIME);

                    // Values are concatenated into the statement text, and each text value has
                    // every single quote doubled, so O'Brien is written as 'O''Brien'. The
                    // password column takes the epx.newUserPasswordHash setting or its built-in
                    // default. SERVER_ID is 1, VALID_IND is 1, and APPLICATION_USER_IND is 0,
                    // which lets the reload below find the user.
                    epxDbQuery.setSql("INSERT INTO S_USER" +
                                     "(USER_ID, " +
                                     "SERVER_ID, " +
                                     "LOGIN, " +
                                     "PSWD, " +
                                     "FIRST_NAME, " +
                                     "LAST_NAME, " +
                                     "MIDDLE_NAME, " +
                                     "COMPANY_NAME, " +
                                     "EMAIL_NOTIFY_IND, " +
                                     "EMAIL_OVERRIDE_IND, " +
                                     "LOGGED_IN_IND, " +
                                     "APPLICATION_USER_IND, " +
                                     "CREATION_DATETIME, " +
                                     "CREATED_BY, " +
                                     "LAST_UPDATE_DATETIME, " +
                                     "LAST_UPDATE_BY, " +
                                     "VALID_IND, " +
                                     "LOCKOUT_IND, " +
                                     "DELETED_IND, " +
                                     "HAS_DB_ACCOUNT_IND, " +
                                     "RECLOCK, " +
                                     "PASSWORD_EXPIRY, " +
                                     "MULTIPLE_SESSION_IND, " +
                                     "AUDIT_ADMIN_IND, " +
                                     "PKI_AUTH_IND, " +
                                     "PKI_AUTH_ONLY) " +
                                     "VALUES(" +
                                     newId + "," +                                      
                                     "1 , " +
                                     "'" + login.replaceAll("\\'","''") +"', " +
                                     "'" + servicesProperties.getConfig("epx.newUserPasswordHash", "A66AA36E56CA944089D9C3647CBFC238F0E36F5CC67AF3B01039A08860D10989") + "', " +
                                     "'" + firstName.replaceAll("\\'","''") +"', " +
                                     "'" + lastName.replaceAll("\\'","''") +"', " +
                                     "'" + middleName.replaceAll("\\'","''") +"', " +
                                     "'" + companyName.replaceAll("\\'","''") +"', " +
                                     "0, " +
                                     "0, " +
                                     "0, " +
                                     "0 , " +
                                     "'" + creationDatetime +"', " +
                                     "0, " +
                                     "'" + lastUpdateDatetime +"', " +
                                     "0 , " +
                                     "1 , " +
                                     "0 , " +
                                     "0 , " +
                                     "0," +
                                     "0, " +
                                     "'2050-01-01 00:00:00', "+
                                     "1, " +
                                     "0, " +
                                     "0, " +
                                     "0 )");
                    logDebug(SYNC_CHAN, "Add EPX user SQL="+epxDbQuery.getSql());
                    try {
                    	
                        int rowCount = epxDbQuery.executeUpdate();
                        if (rowCount == 1) {
                            // Records the login as present with an empty map that has no USER_ID
                            // or GROUPS; the reload after the sequence update replaces it with a
                            // full entry.
                            epxUsers.put(login, new HashMap());
                            messages.append("Added user "+login+"\n");
                        }
                        else {
                            // A row count other than one is only logged; the id stays used and the
                            // run continues.
                            logError("Enable user "+login+" not added to EPX.");
                        }
                    }
                    catch (Exception e) {
                        logError(errorDetails, "Failed to create EPX user using SQL="+
                                 epxDbQuery.getSql()+": "+
                                 e.getMessage());
                        e.printStackTrace();
                        epxDbQuery.close();
                        // After a failed insert, the loop still goes on for the remaining users
                        // with noFatalError false, and the sequence update below still runs.
                        noFatalError = false;
                    }
                    
                }
            }
            
            // Set the highest new user sequence in EPX 
            epxDbQuery.setSql("UPDATE TOP(1) S_SEQUENCE SET SEQUENCE_NUMBER="+(newId+1)+" FROM S_SEQUENCE WHERE TABLE_NAME='S_USER'",
            		          "UPDATE S_SEQUENCE SET SEQUENCE_NUMBER="+(newId+1)+" WHERE TABLE_NAME='S_USER'");
            // The stored value becomes newId + 1, one past the last id handed out: with ids 101 to
            // 103 used, it is set to 104. It is written even when no user was added, e.g. 100
            // becomes 101. Two dialect forms are passed again, the first using UPDATE TOP(1) ...
            // FROM.
            logDebug(SYNC_CHAN, "Update EPX user Sequence SQL="+epxDbQuery.getSql());
            try {
                int rowCount = epxDbQuery.executeUpdate();
                if (rowCount != 1) {
                    // A row count other than one is only logged and does not stop the run.
                    logError("Failed to updaet S_USER sequence to "+(newId+1)+".");
                }
            }
            catch (Exception e) {
                logError(errorDetails, "Failed to update EPX S_USER sequence using SQL="+
                         epxDbQuery.getSql()+": "+
                         e.getMessage());
                e.printStackTrace();
                epxDbQuery.close();
                noFatalError = false;
            }
            
            
            
        }
        
        
        // The ids given by the inserts are read back from S_USER rather than taken from newId, and
        // this fresh map, with USER_ID and GROUPS for every user, is what the role stages use.
        if (noFatalError) {
            // Reload EPX users so we know the user_id for newly added users
            epxUsers = new TreeMap<String, HashMap>(String.CASE_INSENSITIVE_ORDER);
            noFatalError = getEpxUsers(epxDbQuery, epxUsers, errorDetails);
            messages.append("Found "+epxUsers.size()+" EPX Users after EPX update.\n");
        }
        
        // Get the current max role member sequence in EPX
        if (noFatalError) {
            // Same read-and-parse steps as for S_USER, but newId is now reset to the P_ROLE_MEMBER
            // counter, dropping the user counter value.
            String roleMemberSequence = null;
            epxDbQuery.setSql("SELECT SEQUENCE_NUMBER FROM S_SEQUENCE WHERE TABLE_NAME='P_ROLE_MEMBER'");
            logDebug(SYNC_CHAN, "Get EPX role member Sequence SQL="+epxDbQuery.getSql());
            try {
                results = epxDbQuery.executeQuery();
                if(null != results)	{
                    if(results.next()){
                        roleMemberSequence = results.getString(0);
                    }
                }
            }
            catch (Exception e) {
                logError(errorDetails, "Failed to retrieve EPX P_ROLE_MEMBER sequence: " +
                         e.getMessage());
                epxDbQuery.close();
                noFatalError = false;
            }
            if (roleMemberSequence == null) {
                logError(errorDetails, "Failed to retrieve sequence for EPX P_ROLE_MEMBER table");
                noFatalError = false;
            } else {
                // Parse the sequence as a long so we have it handy when we want it.
                try {
                    // A stored value of 500, for example, means the first membership row inserted
                    // below gets MEMBER_ID 501.
                    newId = Long.parseLong(roleMemberSequence);
                }
                catch (Exception e) {
                    logError(errorDetails, "Failed to parse roleMemberSequence="+roleMemberSequence);
                    noFatalError = false;
                }
            }
        }
        
        // Get EPX Roles (Pool Rules Only since they will be equivalent of Enable Groups )
        if (noFatalError) {
            // Only roles with ROLE_TYPE_CODE '3' are loaded, the same filter getEpxUsers applies,
            // so roles of other types are never added or removed. If two such roles share a name,
            // the one read last wins in the map.
            epxDbQuery.setSql("select r.NAME, r.ROLE_ID from P_ROLE r WHERE r.ROLE_TYPE_CODE = '3' ");
            logDebug(SYNC_CHAN, "Get EPX Pool Rule Roles SQL="+epxDbQuery.getSql());
            try {
                results = epxDbQuery.executeQuery();
                if(null != results)	{
                    while(results.next()) {
                        String role = results.getString(0);
                        String roleId = results.getString(1);
                        poolRuleRoles.put(role,roleId);
                    }
                }
            }
            catch (Exception e) {
                logError(errorDetails, "Failed to retrieve EPX pool rule roles: " +
                         e.getMessage());
                e.printStackTrace();
                epxDbQuery.close();
                noFatalError = false;
            }
            
        }
        
        // Reported even when loading was skipped or failed, in which case the count is zero or
        // partial.
        messages.append("Found "+poolRuleRoles.size()+" EPX Pool Rule roles.\n");
        logDebug(SYNC_CHAN, "EPX Pool Rule Roles="+poolRuleRoles);
        
        
        // Add Enable group assignments to user if they do not exist
        if(noFatalError) {
        	
            // Adds a P_ROLE_MEMBER row for each Enable group of a shared user that has a pool-rule
            // role of the same name not already among the user's EPX pool-rule roles; groups with
            // no such role are ignored. E.g. Enable {Buyers, Admins}, EPX {Sellers}, roles
            // {Buyers, Sellers}: only Buyers is added here.
            Iterator<String> user = enableUsers.keySet().iterator();
            while(user.hasNext()) {
            
                String login = user.next();
                if (epxUsers.containsKey(login)) {    // This user exists in both Enable and EPX.
                    HashMap enableUserInfo = enableUsers.get(login);
                    if (enableUserInfo != null) {
                        HashSet groups = (HashSet)enableUserInfo.get(GROUPS);
                        if (groups != null) {
                        	
                            Iterator<String> grp = groups.iterator();
                            while(grp.hasNext()) {
                            	
                                String group = grp.next();
                                // Both this check and the epxGroups check are case-sensitive, so a
                                // group named 'buyers' does not match the role 'Buyers'.
                                if (poolRuleRoles.containsKey(group)) {
                                	
                                    HashMap epxUserInfo = epxUsers.get(login);
                                    if (epxUserInfo != null) {
                                        HashSet epxGroups = (HashSet)epxUserInfo.get(GROUPS);
                                        if(epxGroups != null && !epxGroups.contains(group)) {
                                             // USER_ID and ROLE_ID are strings from the result
                                             // sets and are concatenated unquoted; role_member_id
                                             // is null, and enabled_ind and role_order are fixed
                                             // at 1.
                                             String userId = (String)epxUserInfo.get(USER_ID);
                                             newId++;
                                             String roleId = poolRuleRoles.get(group);
                                             epxDbQuery.setSql("INSERT INTO P_ROLE_MEMBER " +
                           				                       "(MEMBER_ID, " +
                           				                       "owner_role_id, " +
                           				                       "user_id, " +
                           				                       "role_member_id, " +
                           				                       "enabled_ind, " +
                           				                       "role_order, " +
                           				                       "reclock) " +
                           				                       "values("+newId+", "+roleId+", "+userId+", null, 1, 1, 0)");
                                              logDebug(SYNC_CHAN, "Assign EPX user to Role SQL="+epxDbQuery.getSql());
                                              try {
                                                  int rowCount = epxDbQuery.executeUpdate();
                                                  if (rowCount == 1) {
                                                      messages.append("Assigned EPX user "+login+" to role "+group+".\n");
                                                  }
                                                  else {
                                                      // As with users, a row count other than one is
                                                      // logged and the id is not reused.
                                                      logError("Role "+group+" not assigned to user "+login);
                                                  }
                                              }
                                              catch (Exception e) {
                                                  logError(errorDetails, "Failed to assign EPX role to user using SQL="+
                                                  		 epxDbQuery.getSql()+": "+
                                                           e.getMessage());
                                                  e.printStackTrace();
                                                  epxDbQuery.close();
                                                  // A failure clears the flag, but the loops go on and
                                                  // the P_ROLE_MEMBER sequence update below still
                                                  // runs.
                                                  noFatalError = false;
                                              }
                                        }
                                    }
                                    
                                }
                            }
                        }
                    }
                }
            }
            
            // Set the highest new role member sequence in EPX 
            epxDbQuery.setSql("UPDATE TOP(1) S_SEQUENCE SET SEQUENCE_NUMBER="+(newId+1)+" FROM S_SEQUENCE WHERE TABLE_NAME='P_ROLE_MEMBER'",
            		          "UPDATE S_SEQUENCE SET SEQUENCE_NUMBER="+(newId+1)+" WHERE TABLE_NAME='P_ROLE_MEMBER'");
            // Same rule as the S_USER counter: the stored value becomes one past the last
            // MEMBER_ID used, or the read value plus one when nothing was inserted.
            logDebug(SYNC_CHAN, "Update EPX role member Sequence SQL="+epxDbQuery.getSql());
            try {
                int rowCount = epxDbQuery.executeUpdate();
                if (rowCount != 1) {
                    logError("Failed to updaet P_ROLE_MEMBER sequence to "+(newId+1)+".");
                }
            }
            catch (Exception e) {
                logError(errorDetails, "Failed to update EPX P_ROLE_MEMBER sequence using SQL="+
                         epxDbQuery.getSql()+": "+
                         e.getMessage());
                e.printStackTrace();
                epxDbQuery.close();
                noFatalError = false;
            }
            
        }
        
        // Remove EPX group assignments from user if they do not exist in Enable
        if(noFatalError) {
            
            // Iterates the EPX map loaded before the additions above. Any role just added came
            // from the user's Enable groups, so it never qualifies for removal. In the example
            // above, Sellers is deleted, since the user holds that pool-rule role in EPX but not
            // in Enable. Users found in only one system are left untouched.
            Iterator<String> user = epxUsers.keySet().iterator();
            while(user.hasNext()) {
                
                String login = user.next();
                if (enableUsers.containsKey(login)) {    // This user exists in both Enable and EPX.
                    HashMap epxUserInfo = epxUsers.get(login);
                    if (epxUserInfo != null) {
                        HashSet groups = (HashSet)epxUserInfo.get(GROUPS);
                        if (groups != null) {
                            
                            Iterator<String> grp = groups.iterator();
                            while(grp.hasNext()) {
                                
                                String group = grp.next();
                                if (poolRuleRoles.containsKey(group)) {
                                    
                                    HashMap enableUserInfo = enableUsers.get(login);
                                    if (enableUserInfo != null) {
                                        HashSet enableGroups = (HashSet)enableUserInfo.get(GROUPS);
                                        if(enableGroups != null && !enableGroups.contains(group)) {
                                            String userId = (String)epxUserInfo.get(USER_ID);
                                            newId++;
                                            String roleId = poolRuleRoles.get(group);
                                            // Deletes every membership row the user has for that
                                            // role. The success message is written only when
                                            // exactly one row is removed; any other count,
                                            // including several matching rows, is logged as an
                                            // error.
                                            epxDbQuery.setSql("delete from P_ROLE_MEMBER where OWNER_ROLE_ID = "+roleId+" AND USER_ID = "+userId);
                                              logDebug(SYNC_CHAN, "Delete EPX role from user SQL="+epxDbQuery.getSql());
                                              try {
                                                  int rowCount = epxDbQuery.executeUpdate();
                                                  if (rowCount == 1) {
                                                      messages.append("Removed role "+group+" from user "+login+".\n");
                                                  }
                                                  else {
                                                      logError("Role "+group+" not removed user "+login);
                                                  }
                                              }
                                              catch (Exception e) {
                                                  logError(errorDetails, "Failed to remove EPX role from user using SQL="+
                                                           epxDbQuery.getSql()+": "+
                                                           e.getMessage());
                                                  e.printStackTrace();
                                                  epxDbQuery.close();
                                                  noFatalError = false;
                                              }
                                        }
                                    }
                                    
                                }
                            }
                        }
                    }
                }
            }
            
        }
        
        
        // Both queries are released on every path, including after a fatal error, since nothing
        // above returns early.
        freeQuery(enableDbQuery);
        epxFreeQuery(epxDbQuery);
        
        // Set output parameters for callers
        outputParams.put("messages", messages.toString());
        
        // True only if every stage ran without a fatal error; row-count mismatches, which are only
        // logged, do not make it false.
        return noFatalError;
    }
    
    /**
     * Get EPX users, and their Pool Rule Roles.
     * @param epxDbQuery	db query instance
     * @param epxUsers		a gathering place for the users
     * @param errorDetails	error details will be added here
     * @return	success
     */
    private boolean getEpxUsers(DBQuery epxDbQuery, TreeMap<String, HashMap> epxUsers, StringBuffer errorDetails) {
        // Fills the caller's map in place and returns false only when the query throws; a null
        // result set or no rows leaves the map empty and still returns true.
        boolean noFatalError = true;
        // Assume case-insensitive EPX users
         epxDbQuery.setSql("select u.login, r.NAME, u.user_id from s_user u " +
        		           "left outer join P_ROLE_MEMBER rm on rm.USER_ID = u.USER_ID " +
        		           "left outer join P_ROLE r on r.ROLE_ID = rm.OWNER_ROLE_ID and r.ROLE_TYPE_CODE = '3' " +
        		           "where u.APPLICATION_USER_IND = 0 " +
                           "order by u.LOGIN, r.NAME");
         // The role join carries the ROLE_TYPE_CODE filter in its ON clause, so memberships in
         // other role types give a null role name instead of dropping the row, and users with no
         // memberships still appear once. Only users with APPLICATION_USER_IND = 0 are read.
         logDebug(SYNC_CHAN, "Get EPX user and Role assignments SQL="+epxDbQuery.getSql());
         try {
             DBResultSet results = epxDbQuery.executeQuery();
             if(null != results)	{
                 while(results.next()) {
                     String login = results.getString(0);
                     String role = results.getString(1);
                     String userId = results.getString(2);
                     // Build case-insensitive groups by user
                     HashMap<String,Object> epxUserInfo = epxUsers.get(login);
                     if (epxUserInfo == null) {
                         epxUserInfo = new HashMap<String,Object>();
                         epxUsers.put(login, epxUserInfo);
                         // USER_ID is taken from the first row for a login; later rows for the
                         // same login, including case variants of it, do not overwrite it.
                         epxUserInfo.put(USER_ID, userId);
                     }
                     HashSet<String> groups = (HashSet)epxUserInfo.get(GROUPS);
                     // GROUPS is created even for a user whose only row has a null role, so every
                     // loaded user has the set.
                     if (groups == null) {
                         groups = new HashSet<String>();
                         epxUserInfo.put(GROUPS, groups);
                     }
                     // Null names from the outer join are skipped, so a user without pool-rule
                     // roles gets an empty set.
                     if (role != null) {
                         groups.add(role);
                     }
                 }
             }
         }
         catch (Exception e) {
             logError(errorDetails, "Failed to retrieve EPX users and roles: " +
                      e.getMessage());
             e.printStackTrace();
             // On failure the map may hold the users read so far; the caller's later guarded
             // stages are skipped because false is returned.
             epxDbQuery.close();
             noFatalError = false;
         }


            return noFatalError;
    }

}
