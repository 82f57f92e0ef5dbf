/*
 * Looks up users' email addresses, display names and logins, and group membership, in the b_user,
 * b_group and b_group_user tables, and queues outgoing mail by inserting rows into the
 * ServicesEmail table. It also zips, unzips and copies files on disk. Each lookup borrows a
 * DBQuery from one shared static pool and returns it through freeQuery before it returns. The
 * combined lookups (getNameForUserOrRole, getEmailAddressesForUserOrRole) first call isValidRole
 * and then choose the group or the login path. The dialect-dependent queries hand setSql two SQL
 * variants: one using + concatenation, isnull and FOR XML PATH, and one using ||, coalesce and
 * string_agg.
 */
package com.mitevan.services.common;

import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class EmailUtil
{
    /**
     * Configuration source shared by the static fields below; every database setting is read from
     * it once, when the class loads.
     */
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /**
     * Debug logging is on unless the "debug.enabled" setting is present and holds something other
     * than "true" (case-insensitive), because the default passed in is "true".
     */
    public static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");
    /**
     * Instance returned by getInstance. The constructor is public, so other instances can also
     * exist; they share the same static pool.
     */
    private static EmailUtil emailUtil = new EmailUtil();
    
    protected static final String epimDbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    protected static final String epimDbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
    protected static final String epimDbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    protected static final String epimDbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
    /**
     * Built once from the epim.db.* settings. Any setting that is missing arrives here as the
     * literal "notFound".
     */
    protected static DBQueryPool epimDbQueryPool = new DBQueryPool(epimDbDriver, epimDbUrl, 
                                                                       epimDbUserName, epimDbUserPassword);

    /**
     * Aliases the same pool object, so the instance lookups and the static saveEmail draw from one
     * pool.
     */
    protected static DBQueryPool dbQueryPool = epimDbQueryPool;
    
    protected static boolean useEnable = false;

    /**
     * Buffer size in bytes for copyFile.
     */
    private static final int BSIZE = 1024;

    public EmailUtil()
    {        
    }
    
    /**
     * Returns the instance created at class load; no lazy creation is needed.
     */
    public static EmailUtil getInstance()
    {
        return emailUtil;
    }    
    
    /**
     * Matches the whole "FIRST LAST" form of the name case-insensitively. For example, "Ann Lee"
     * is compared as 'ANN LEE' against UPPER(first_name) + ' ' + UPPER(last_name). Returns the
     * email of the first matching row, or null when no row matches or the query fails. userName
     * must not be null, because toUpperCase is called on it.
     */
    public String getEmailAddressForName(String userName)
    {   
        String emailAddress = null;
        // A query is borrowed here and must reach freeQuery below on every path, including the
        // catch path.
        DBQuery dbQuery = dbQueryPool.getQuery();
        try
        {
            // Single quotes are doubled so the name stays inside the SQL string literal; for
            // example, O'Neil becomes O''Neil.
            dbQuery.setSql("SELECT email FROM b_user WHERE UPPER(first_name) + ' ' + UPPER(last_name) = " +
                           "'" + userName.toUpperCase().replace("'", "''") + "'", 
                            "SELECT email FROM b_user WHERE UPPER(first_name) || ' ' || UPPER(last_name) = " +
                            "'" + userName.toUpperCase().replace("'", "''") + "'");
            DBResultSet results = dbQuery.executeQuery();
            if (results!=null)
            {
                if (results.next())
                {
                    emailAddress = results.getString(0);
                }
            }
        }
        catch (SQLException e)
        {
            // On failure the query is closed, and execution then falls through to freeQuery, so
            // the pool gets it back either way.
            dbQuery.close();
            
            e.printStackTrace();
            System.out.println("EmailUtil.getEmailAddressForName: Unable to initialize DBQuery: "+e.getMessage());
        }
        
        dbQueryPool.freeQuery(dbQuery);
        return emailAddress;
    }
    
    /**
     * A null or blank login returns null without borrowing a query. Otherwise the login is matched
     * case-insensitively, and the first row's email, possibly null, is returned.
     */
    public String getEmailAddressForLogin(String login)
    {   
        String emailAddress = null;
        // This guard also keeps freeQuery inside the branch, so a query is released only when one
        // was taken.
        if (login!=null &&
            login.trim().length()>0)
        {
            DBQuery dbQuery = dbQueryPool.getQuery();
            try
            {
                dbQuery.setSql("SELECT email FROM b_user WHERE UPPER(login) = " +
                               "'" + login.toUpperCase().replace("'", "''") + "'");
                DBResultSet results = dbQuery.executeQuery();
                if (results!=null)
                {
                    if (results.next())
                    {
                        emailAddress = results.getString(0);
                    }
                }
            }
            catch (SQLException e)
            {
                dbQuery.close();
                
                e.printStackTrace();
                System.out.println("EmailUtil.getEmailAddressForLogin: Unable to initialize DBQuery: "+e.getMessage());
            }
            
            dbQueryPool.freeQuery(dbQuery);
        }
        
        return emailAddress;
    }
    
    /**
     * Builds "first last" in the database, with the original case, for the user whose login
     * matches case-insensitively. Returns null when there is no match or on error. login must be
     * non-null.
     */
    public String getUserNameForLogin(String login)
    {   
        String userName = null;
        DBQuery dbQuery = dbQueryPool.getQuery();
        try
        {
            // The two variants differ only in the string concatenation operator: + in the first
            // and || in the second.
            dbQuery.setSql("SELECT first_name + ' ' + last_name FROM b_user " +
            		           "WHERE UPPER(login) = " +
                           "'" + login.toUpperCase().replace("'", "''") + "'",
                           "SELECT first_name || ' ' || last_name FROM b_user " +
                           "WHERE UPPER(login) = " +
                           "'" + login.toUpperCase().replace("'", "''") + "'");
            DBResultSet results = dbQuery.executeQuery();
            if (results!=null)
            {
                if (results.next())
                {
                    userName = results.getString(0);
                }
            }
        }
        catch (SQLException e)
        {
            dbQuery.close();
            
            e.printStackTrace();
            System.out.println("EmailUtil.getEmailAddressForLogin: Unable to initialize DBQuery: "+e.getMessage());
        }
        
        dbQueryPool.freeQuery(dbQuery);
        return userName;
    }
    
    /**
     * A role name is returned exactly as passed in, without being looked up in its stored form.
     * Any other value is treated as a login and mapped to the user's full name, which can be null.
     */
    public String getNameForUserOrRole(String loginOrRole)
    {
        String name=null;
        // The role check runs first, so a login that equals a group name, ignoring case, is
        // returned unchanged as a role.
        if (isValidRole(loginOrRole))
        {
            name = loginOrRole;
        }
        else
        {
            name = getUserNameForLogin(loginOrRole);
        }
        
        return name;
    }
    
    /**
     * Returns the full names of the members of the group whose name matches case-insensitively.
     * The result is an empty array when the group has no members, and null when the query returns
     * no result set or fails.
     */
    public String[] getUsersWithRole(String roleName)
    {
        String[] userNames = null;
        DBQuery dbQuery = dbQueryPool.getQuery();
        try
        {
            dbQuery.setSql("SELECT u.first_name + ' ' + u.last_name FROM b_user u, b_group g, b_group_user gr " +
                           "WHERE upper(g.name) = '"+roleName.toUpperCase().replace("'", "''")+"' AND u.user_id = gr.user_id AND " +
                           "gr.group_id = g.group_id",
                           "SELECT u.first_name || ' ' || u.last_name FROM b_user u, b_group g, b_group_user gr " +
                           "WHERE upper(g.name) = '"+roleName.toUpperCase().replace("'", "''")+"' AND u.user_id = gr.user_id AND " +
                           "gr.group_id = g.group_id");
            System.out.println("EmailUtil.getUsersWithRole: sql="+dbQuery.getSql());
            DBResultSet results = dbQuery.executeQuery();
            if (results!=null)
            {
                // The array is sized from the reported row count before any row is read, then
                // filled in row order by next().
                int numUsers = results.getRowCount();
                userNames = new String[numUsers];
                for (int i=0; i<numUsers; i++)
                {
                    if (results.next())
                    {
                        userNames[i] = results.getString(0);
                    }
                    else
                    {
                        // This shouldn't happen
                        userNames[i] = "NO MORE USERS";
                    }
                }
            }
        }
        catch (SQLException e)
        {
            dbQuery.close();
            
            e.printStackTrace();
            System.out.println("EmailUtil.getEmailAddressForLogin: Unable to initialize DBQuery: "+e.getMessage());
        }
        
        dbQueryPool.freeQuery(dbQuery);
        return userNames;
    }
    
    /**
     * Collects the members' emails into one comma-separated string, skipping null or blank
     * addresses. For example, rows a@x, null and b@x give "a@x,b@x". The result is never null: it
     * is "" when there are no rows or the query fails.
     */
    public String getEmailAddressesForRole(String roleName)
    {
        StringBuffer emailAddresses = new StringBuffer();
        DBQuery dbQuery = dbQueryPool.getQuery();
        try
        {
            dbQuery.setSql("SELECT email FROM b_user u, b_group g, b_group_user gr " +
                    "WHERE upper(g.name) = '"+roleName.toUpperCase().replace("'", "''")+"' AND u.user_id = gr.user_id AND " +
                    "gr.group_id = g.group_id");
            if (debugEnabled)
            {
                System.out.println("Email Addresses for Role SQL="+dbQuery.getSql());
            }

            DBResultSet results = dbQuery.executeQuery();
            if (results!=null)
            {
                while (results.next())
                {
                    String address = results.getString(0);
                    // Only non-blank addresses are kept, so the commas come out right even when
                    // some users have no email.
                    if (address!=null &&
                        address.trim().length()>0)
                    {
                        // A comma is added only after the first address, so the string has no
                        // leading or trailing separator.
                        if (emailAddresses.length()>0)
                        {
                            emailAddresses.append(",");
                        }
                        emailAddresses.append(results.getString(0));
                    }
                }
            }
        }
        catch (SQLException e)
        {
            dbQuery.close();
            
            e.printStackTrace();
            System.out.println("EmailUtil.getEmailAddressesForRole: Unable to initialize DBQuery: "+e.getMessage());
        }
        
        dbQueryPool.freeQuery(dbQuery);
        return emailAddresses.toString();
    }
        
    /**
     * Resolves a group to all of its members' addresses, or otherwise resolves a login to one
     * address. The result type depends on the path: the group path gives "" when nothing is found,
     * and the login path gives null.
     */
    public String getEmailAddressesForUserOrRole(String roleOrLoginName)
    {
        String emailAddresses = null;
        // The group test takes precedence over the login test, as in getNameForUserOrRole.
        if (isValidRole(roleOrLoginName))
        {
            emailAddresses = getEmailAddressesForRole(roleOrLoginName);
        }
        else
        {
            emailAddresses = getEmailAddressForLogin(roleOrLoginName);
        }

        return emailAddresses;
    }
    
    /**
     * This saves the message in the database table.
     * 
     * @param sqlTo
     * @param sqlSubject
     * @param sqlBody
     * @return
     */
    public synchronized static boolean saveEmail(String sqlTo, String sqlSubject, String sqlBody)
    {
    	// Delegates with no attachments. The chain ends in the six-argument form, which does the
    	// work.
    	return saveEmail(sqlTo,sqlSubject,sqlBody,null);
    }
    
    /**
     * This saves the message in the database table.
     * 
     * @param sqlTo
     * @param sqlSubject
     * @param sqlBody
     * @param attachments
     * @return
     */
    public synchronized static boolean saveEmail(String sqlTo, String sqlSubject, String sqlBody, String attachments /* Comma-delimited list */)
    {
    	// Delegates with no sender and no CC, which are both stored as SQL null by the full form.
    	return saveEmail(null,sqlTo,null,sqlSubject,sqlBody,attachments);
    }
    
    /**
     * This saves the message in the database table.
     * 
     * @param sqlFrom
     * @param sqlTo
     * @param sqlCc
     * @param sqlSubject
     * @param sqlBody
     * @param attachments
     * @return
     */
    public synchronized static boolean saveEmail(String sqlFrom, String sqlTo, String sqlCc, String sqlSubject, String sqlBody, String attachments /* Comma-delimited list */)
    {
        // Holds true only when the insert reports exactly one affected row. Every other path
        // leaves it false.
        boolean emailSaved = false;
        // Takes the query straight from epimDbQueryPool. One query object is reused for every
        // address lookup and for the final insert, and each setSql replaces the statement set
        // before it.
        DBQuery dbQuery = epimDbQueryPool.getQuery();
        String sql=null;
        String postgreSql = null;
        // To, subject and body are all required. If any of them is null, nothing is queried or
        // inserted, and the method returns false after logging.
        if (sqlTo!=null && 
            sqlSubject !=null && 
            sqlBody!=null)
        {
        	// The literal text null is spliced into the insert when there are no attachments.
        	// Otherwise the quoted, quote-doubled list is used.
        	String attachmentValue = "null";
        	if (attachments!=null &&
        		attachments.trim().length()>0)
        	{
        		attachmentValue = "'"+attachments.replaceAll("'", "''")+"'";
        	}
        	String[] addresses = sqlTo.split(",");
        	StringBuffer actualTo = new StringBuffer();
        	for (int i=0; i<addresses.length; i++)
        	{
        		// Any entry containing "@" is taken as a literal address. Any other entry is
        		// treated as a group name or login and expanded through the database.
        		if ((addresses[i].contains("@")))
        		{
        			if (actualTo.length()>0)
        			{
        				actualTo.append(",");
        			}
        			
        			actualTo.append(addresses[i]);
        		}
        		else
        		{
        			// Takes the union of the emails of the group's members and of the user with
        			// this exact login, leaving out empty emails. FOR XML PATH('') joins them as
        			// ",a,b", STUFF removes the first character to give "a,b", and isnull turns no
        			// rows into "".
        			sql = "select isnull(STUFF((select ',' + email as [text()] from (select u.email from B_USER u join B_GROUP_USER gu on gu.USER_ID = u.USER_ID join B_GROUP g " +
        					"on gu.GROUP_ID = g.GROUP_ID where g.NAME = '"+addresses[i].replace("'", "''")+"' and len(isnull(u.email, '')) > 0 union select u.email from b_user u where u.LOGIN = '"+addresses[i].replace("'", "''")+
        					"' and len(isnull(u.email, '')) > 0) e FOR XML PATH('')), 1, 1, ''), '') as emailAddresses";
        			
        			// Same lookup using string_agg and coalesce. Unlike the first variant, this
        			// one compares the group name case-insensitively. The login comparison in both
        			// variants stays exact.
        			postgreSql = "select coalesce((select string_agg(email, ',' ) from (select u.email from B_USER u join B_GROUP_USER gu on gu.USER_ID = u.USER_ID join B_GROUP g " +
        					"on gu.GROUP_ID = g.GROUP_ID where upper(g.NAME) = '"+addresses[i].toUpperCase().replace("'", "''")+"' and length(coalesce(u.email, '')) > 0 union select u.email from b_user u where u.LOGIN = '"
        					+addresses[i].replace("'", "''")+"' and length(coalesce(u.email, '')) > 0) as e ), '') as emailAddresses";
        	
        			dbQuery.setSql(sql, postgreSql);
        			if (debugEnabled)
        			{
        			    System.out.println("EpimUtils.saveEmail: email sql="+dbQuery.getSql());
        			}
        			try
        			{
        				DBResultSet results = dbQuery.executeQuery();
        				if (results!=null &&
        					results.next())
        				{
        					String emailTo = results.getString(0);
        					if (emailTo!=null &&
        						emailTo.length()>0)
        					{
        						if (actualTo.length()>0)
        						{
        							actualTo.append(",");
        						}

        						actualTo.append(emailTo);
        					}
        				}
        			}
        			catch (Exception e)
        			{
        				// A failed lookup only drops that entry. The loop goes on with the
        				// remaining recipients.
        				dbQuery.close();

        				System.out.println("EpimUtils.saveEmail: SQL get addresses error: "+e.getMessage());
        				e.printStackTrace();
        			}
        		}
        	}
        	
        	// CC entries are expanded by the same rules as To. A null or blank sqlCc gives an
        	// empty buffer, which is stored as SQL null.
        	StringBuffer actualCc = new StringBuffer();
        	if (sqlCc!=null && 
        		sqlCc.trim().length()>0)
        	{
        		String[] ccAddresses = sqlCc.split(",");
        		for (int i=0; i<ccAddresses.length; i++)
        		{
            		if ((ccAddresses[i].contains("@")))
            		{
            			if (actualCc.length()>0)
            			{
            				actualCc.append(",");
            			}
            			
            			actualCc.append(ccAddresses[i]);
            		}
            		else
            		{
            			sql = "select isnull(STUFF((select ',' + email as [text()] from (select u.email from B_USER u join B_GROUP_USER gu on gu.USER_ID = u.USER_ID join B_GROUP g " +
            					"on gu.GROUP_ID = g.GROUP_ID where g.NAME = '"+ccAddresses[i].replace("'", "''")+"' and len(isnull(u.email, '')) > 0 union select u.email from b_user u where u.LOGIN = '"+ccAddresses[i].replace("'", "''")+
            					"' and len(isnull(u.email, '')) > 0) e FOR XML PATH('')), 1, 1, ''), '') as emailAddresses";
            			
            			postgreSql = "select coalesce((select string_agg(email, ',' ) from (select u.email from B_USER u join B_GROUP_USER gu on gu.USER_ID = u.USER_ID join B_GROUP g " +
            					"on gu.GROUP_ID = g.GROUP_ID where upper(g.NAME) = '"+ccAddresses[i].toUpperCase().replace("'", "''")+"' and length(coalesce(u.email, '')) > 0 union select u.email from b_user u where u.LOGIN = '"+ccAddresses[i].replace("'", "''")+
            					"' and length(coalesce(u.email, '')) > 0) as e ), '') as emailAddresses";
            		
            			dbQuery.setSql(sql, postgreSql);
            			if (debugEnabled)
            			{
            			    System.out.println("EpimUtils.saveEmail: email CC sql="+dbQuery.getSql());
            			}
            			
            			try
            			{
            				DBResultSet results = dbQuery.executeQuery();
            				if (results!=null &&
            					results.next())
            				{
            					String emailCc = results.getString(0);
            					if (emailCc!=null &&
            						emailCc.length()>0)
            					{
            						if (actualCc.length()>0)
            						{
            							actualCc.append(",");
            						}

            						actualCc.append(emailCc);
            					}
            				}
            			}
            			catch (Exception e)
            			{
            				dbQuery.close();

            				System.out.println("EpimUtils.saveEmail: SQL get CC addresses error: "+e.getMessage());
            				e.printStackTrace();
            			}
            		}
        		}
        	}

        	// The message is stored only when at least one To address came out of the expansion.
        	// When no entry resolved, nothing is inserted.
        	if (actualTo.length()>0)
        	{
        		// The from and cc values are turned into ready SQL fragments: either the bare word
        		// null or a quoted literal with its quotes doubled.
        		if (sqlFrom==null ||
        			sqlFrom.trim().length()==0)
        		{
        			sqlFrom = "null";
        		}
        		else
        		{
        			sqlFrom = "'"+sqlFrom.replaceAll("'", "''")+"'";
        		}
        		
        		sqlCc = actualCc.toString();
        		if (sqlCc==null ||
        			sqlCc.trim().length()==0)
        		{
        			sqlCc = "null";
        		}
        		else
        		{
        			sqlCc = "'"+sqlCc.replaceAll("'", "''")+"'";
        		}
        		
        		// identifiers() is applied to the table and column names so the query object can
        		// render them for the database in use. All values are spliced in as literals, with
        		// single quotes doubled.
        		sql = "insert into " + dbQuery.identifiers("ServicesEmail") + " (" + dbQuery.identifiers("email_from") + "," + dbQuery.identifiers("email_to") + "," + 
        		dbQuery.identifiers("email_cc") + "," +
                dbQuery.identifiers("email_subject") + "," + dbQuery.identifiers("email_body") + ", "+ dbQuery.identifiers("email_attachments") +") values(" +
                 sqlFrom + ", '" +actualTo.toString().replaceAll("'", "''") +  
                "', "+sqlCc+", '" + sqlSubject.replaceAll("'", "''") + "', '" + sqlBody.replaceAll("'", "''") +
                "', "+attachmentValue+")"; 
        		dbQuery.setSql(sql);
        		if (debugEnabled)
        		{
        		    System.out.println("EpimUtils.saveEmail: sql="+sql);
        		}

        		// Starts at 0, so an exception from executeUpdate leads to the failure branch
        		// below.
        		int rowCount = 0;
        		try
        		{
        			rowCount = dbQuery.executeUpdate();
        		}
        		catch (Exception e)
        		{
        			dbQuery.close();

        			// SQL error - couldn't save email
        			System.out.println("EpimUtils.saveEmail: SQL update error: "+e.getMessage());
        			e.printStackTrace();
        		}
        		
        		// Anything other than exactly one inserted row counts as not saved.
        		if (rowCount==1)
        		{
        			emailSaved = true;
        		}
        		else
        		{
        			// Failed to save email
        			System.out.println("EpimUtils.saveEmail: failed to save email message");
        		}
        	}
        	else
        	{
        		// There is no valid email address to save
        		System.out.println("EpimUtils.saveEmail: No valid e-mail addresses defined.  sqlTo="+sqlTo);
        	}
        }
        else
        {
            System.out.println("EpimUtils.saveEmail: Not all required fields defined.  sqlTo="+sqlTo+
            		                                                           "  sqlSubject="+sqlSubject+
            		                                                           "  sqlBody="+sqlBody);
        }

        // The query is returned on every path, including when the required fields were missing and
        // no statement was run.
        epimDbQueryPool.freeQuery(dbQuery);
        return emailSaved;
    }
    
    /**
     * True when at least one b_group name matches roleName case-insensitively. False when none
     * matches or the query fails. roleName must be non-null.
     */
    public boolean isValidRole(String roleName)
    {
        boolean validRole = false;
        DBQuery dbQuery = dbQueryPool.getQuery();
        try
        {
            dbQuery.setSql("SELECT g.name from b_group g " +
            		           "WHERE upper(g.name) = '"+roleName.toUpperCase().replace("'", "''")+"'");
            System.out.println("EmailUtil.isValidRole: sql="+dbQuery.getSql());
            DBResultSet results = dbQuery.executeQuery();
            if (results!=null)
            {
                // Any positive row count counts as a match; duplicate group names make no
                // difference.
                int numRoles = results.getRowCount();
                if (numRoles>0)
                {
                    validRole = true;
                }
            }
        }
        catch (SQLException e)
        {
            dbQuery.close();
            e.printStackTrace();
            System.out.println("EmailUtil.isValidRole: Unable to execute DBQuery: "+e.getMessage());
        }
        
        dbQueryPool.freeQuery(dbQuery);
        return validRole;
    }   
    
    /**
     * Returns the login, not an email, of the first user whose upper-cased "FIRST LAST" equals the
     * upper-cased userName. The result is null when there is no match or on error.
     */
    public String getLoginForName(String userName)
    {   
        String emailAddress = null;
        DBQuery dbQuery = dbQueryPool.getQuery();
        try
        {
            dbQuery.setSql("SELECT login FROM b_user WHERE UPPER(first_name) + ' ' + UPPER(last_name) = " +
                           "'" + userName.toUpperCase().replace("'", "''") + "'",
                           "SELECT login FROM b_user WHERE UPPER(first_name) || ' ' || UPPER(last_name) = " + 
                           "'" + userName.toUpperCase().replace("'", "''") + "'");
            DBResultSet results = dbQuery.executeQuery();
            if (results!=null)
            {
                if (results.next())
                {
                    emailAddress = results.getString(0);
                }
            }
        }
        catch (SQLException e)
        {
            dbQuery.close();
            
            e.printStackTrace();
            System.out.println("EmailUtil.getLoginForName: Unable to initialize DBQuery: "+e.getMessage());
        }
        
        dbQueryPool.freeQuery(dbQuery);
        return emailAddress;
    }
    
    /**
     * Derives the zip name by replacing the last extension: "report.csv" gives "report.zip" and
     * "data" gives "data.zip". A name whose only dot is at index 0, such as ".profile", gets
     * ".zip" appended.
     */
    public String compressFile(String sourceFile, String directoryName)
    {
        String zipFileName = null;
        int dotIndex = sourceFile.lastIndexOf(".");
        if (dotIndex>0)
        {
            zipFileName = sourceFile.substring(0, dotIndex)+".zip";
        }
        else
        {
            zipFileName = sourceFile+".zip";
        }
        
        return compressFile(sourceFile, directoryName, zipFileName);
    }
    
    /**
     * Writes directoryName/zipFileName holding one entry named with the sourceFile string as
     * given. Returns zipFileName without the directory, or null on any failure. An existing file
     * with that name is overwritten.
     */
    public String compressFile(String sourceFile, String directoryName, String zipFileName)
    {
        try
        {
            ZipOutputStream zipOutputStream = null;

            File zipFile = new File(directoryName + "/" + zipFileName);
            FileOutputStream zos = new FileOutputStream(zipFile);
            zipOutputStream = new ZipOutputStream(zos);
            // The entry name is sourceFile itself, so a relative path such as "sub/a.txt" is kept
            // inside the archive.
            ZipEntry zipEntry = new ZipEntry(sourceFile);
            zipOutputStream.putNextEntry(zipEntry);

            FileInputStream fis = new FileInputStream(directoryName + "/" + sourceFile);

            if (fis != null)
            {
                byte[] b = new byte[1000];
                int bytesRead = 0;
                // Copies in 1000-byte chunks until read reports end of file.
                while ((bytesRead = fis.read(b)) > 0)
                {
                    zipOutputStream.write(b, 0, bytesRead);
                }

                fis.close();
            }

            zipOutputStream.closeEntry();
            zipOutputStream.finish();
            zipOutputStream.close();
        }
        catch (Exception e)
        {
            System.out.println("EmailUtil.compressFile:  Unexpected error while compressing file: "+
                               sourceFile + " in directory: " + directoryName+": "+e.getMessage());
            // Any exception turns the result into null; callers test for null, not for an
            // exception.
            zipFileName = null;
        }

        return zipFileName;
    }
    
    /**
     * Unzips with the platform default encoding into a new folder named after the archive.
     */
    public String uncompressFile(String sourceFile, String directoryName)
    {
        return uncompressFileWithEncoding(sourceFile, directoryName, null);
    }
    
    /**
     * The target folder is the archive name without its last extension, under directoryName. For
     * example, "orders.zip" in "/tmp" gives "/tmp/orders". With no usable dot, the folder name
     * falls back to directoryName itself, so "archive" in "in" gives "in/in".
     */
    public String uncompressFileWithEncoding(String sourceFile, String directoryName, String fileEncoding)
    {
        String newDirectoryName = directoryName;
        // See if the sourceFile has an extension we should use
        int index = sourceFile.lastIndexOf('.');
        if (index>0)
        {
            newDirectoryName = sourceFile.substring(0, index);
        }
    
        String unzipDirectory =  directoryName+"/"+newDirectoryName;
        
        return uncompressFileWithEncoding(sourceFile, directoryName, unzipDirectory, fileEncoding);
    }
    
    public String uncompressFile( String sourceFile, String sourceDirectoryName, String targetDirectoryName)
    {  
    	return uncompressFileWithEncoding(sourceFile,sourceDirectoryName,targetDirectoryName, null);
    }
    
    /**
     * The target folder must not exist yet. It is created with mkdir, which makes only one level,
     * so its parent must already exist. When the folder exists or cannot be created, null is
     * passed on, extraction is skipped and null is returned.
     */
    public String uncompressFileWithEncoding( String sourceFile, String sourceDirectoryName, String targetDirectoryName, String fileEncoding)
    {  
        InputStream zipFile=null; 
        String newDirectory = null;
        
        File unzipFile = new File(targetDirectoryName);
        // Refusing an existing folder means an unzip never writes over an earlier one.
        if (!unzipFile.exists())
        {
            if (!unzipFile.mkdir())
            {
                System.out.println("Failed to create unzip directory: "+targetDirectoryName);
                targetDirectoryName = null; 
            }
        }
        else
        {
            System.out.println("Unzip directory: "+targetDirectoryName+" cannot be created - file already exists.");
            targetDirectoryName = null;
        }    	
        newDirectory = uncompressFileWithEncodingIntoDirectory(sourceFile,sourceDirectoryName,targetDirectoryName,fileEncoding);
        
        return newDirectory;
    }
    
    /**
     * Uses flatten=true, which puts every file directly in the target folder.
     */
    public String uncompressFileWithEncodingIntoDirectory(String sourceFile, String sourceDirectoryName, String targetDirectoryName, String fileEncoding)
    {
    	return uncompressFileWithEncodingIntoDirectory(sourceFile,sourceDirectoryName,targetDirectoryName,fileEncoding, true /* flatten */);
    }

    /**
     * Extracts every entry of sourceDirectoryName/sourceFile into targetDirectoryName and returns
     * that folder. It returns null when the target is null or the archive cannot be opened. A
     * failure inside the loop ends extraction but still returns the folder.
     */
    public String uncompressFileWithEncodingIntoDirectory(String sourceFile, String sourceDirectoryName, String targetDirectoryName, String fileEncoding, boolean flatten)
    {
        InputStream zipFile=null; 
        ZipEntry entry;
        
        // A null target, as set by the caller above, skips all work and comes back as null.
        if (targetDirectoryName!=null)
        {
            try
            {
                zipFile = new FileInputStream(sourceDirectoryName+"/"+sourceFile);
            }
            catch (FileNotFoundException e1)
            {
                System.out.println("Failed to open zipe file: "+sourceDirectoryName+"/"+sourceFile);
                targetDirectoryName=null;
            }
            
            if (zipFile!=null)
            {
                ZipInputStream stream = new ZipInputStream(zipFile);
                
                try
                {
                    byte[] buffer = new byte[2048];
                    File targetDirectory = new File(targetDirectoryName);
                    // Each getNextEntry positions the stream at the start of that entry's data.
                    // The reads below then stop at the entry's end.
                    while((entry = stream.getNextEntry())!= null)
                    {
                        if(debugEnabled)
                        {
                            System.out.println("Entry: "
                                +entry.getName()+" len  "+entry.getSize());
                        }
                        
                        // Write the files to the disk
                        
                        // Find the actual directory and name
                        int slashIndex = entry.getName().lastIndexOf('/');
                        // Falls back to a backslash so archives built with Windows separators also
                        // split into folder and name.
                        if (slashIndex<0)
                        {
                        	slashIndex = entry.getName().lastIndexOf('\\');
                        }
                        
                        String actualDirectory = "";
                        String actualName = entry.getName();                        
                        // A slash at index 0 is not split. When splitting, actualName keeps the
                        // leading slash: "docs/a.txt" gives actualDirectory "docs" and actualName
                        // "/a.txt", and the doubled slash in the joined path is harmless to File.
                        if (slashIndex>0)
                        {
                        	actualName = entry.getName().substring(slashIndex);
                        	actualDirectory = entry.getName().substring(0, slashIndex);
                        }
                        
                        // Set up the output path
                        String outpath = null;
                        // In flattened mode, entries with the same file name in different folders
                        // end up at the same path, and the later entry overwrites the earlier one.
                        if (flatten)
                        {
                        	// Place all the files in the root unzip directory location
                        	outpath=targetDirectoryName+"/"+actualName;
                        }
                        else
                        {
                        	// Place all files in their embedded directory locations
                            File subDirectory = new File(targetDirectoryName, actualDirectory);
                            // Entries whose folder part resolves outside the target, for example
                            // "../x", are skipped before any folder is created.
                            if (!isInsideDirectory(targetDirectory, subDirectory))
                            {
                                System.out.println("Skipping zip entry outside of unzip directory: "+entry.getName());
                                continue;
                            }
                            // mkdirs creates every missing level of the entry's folder path.
                            if (!subDirectory.exists())
                            {
                            	subDirectory.mkdirs();
                            }
                            // Set up the output path including interior directories
                            outpath=targetDirectoryName+"/"+actualDirectory+"/"+actualName;
                        }
                        
                        // Folder entries such as "docs/" resolve to a directory path. Opening that
                        // path for output fails, the inner catch logs it and the loop moves on.
                        File outputFile = new File(outpath);
                        // This is checked again on the final file path, because in flattened mode
                        // the name alone could still climb out through "..".
                        if (!isInsideDirectory(targetDirectory, outputFile))
                        {
                            System.out.println("Skipping zip entry outside of unzip directory: "+entry.getName());
                            continue;
                        }
                        FileOutputStream output = null;
                        OutputStreamWriter osw = null;
                        try
                        {
                            output = new FileOutputStream(outputFile);
                            
                            try
                            {
                                if (fileEncoding!=null)
                                {
                                    osw = new OutputStreamWriter(output, fileEncoding);
                                }
                                else
                                {
                                    osw = new OutputStreamWriter(output);
                                }
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                e.printStackTrace();
                            }
                            int len = 0;
                            // Raw entry bytes go straight to the FileOutputStream in 2048-byte
                            // chunks until read returns -1 at the end of the entry.
                            while ((len = stream.read(buffer)) > 0)
                            {
                                output.write(buffer, 0, len);
                            }
                        }
                        catch (Exception e)
                        {
                            System.out.println("Failure in reading from zip file: "+e.getMessage());
                        }
                        finally
                        {
                            // Both streams are closed in finally, so a failed write does not leave
                            // the output file open.
                            if(output!=null)
                            {
                                output.close();
                            }
                            if(osw!=null)
                            {
                                osw.close();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // This catches IOExceptions from getNextEntry and from isInsideDirectory's
                    // canonical path lookup, which stop the whole loop, not just one entry.
                    System.out.println("Failed to process zip file: "+e.getMessage());
                }
                finally
                {
	                try
	                {
	                    stream.close();
	                }
	                catch (IOException e)
	                {
	                    e.printStackTrace();
	                }
                }
            }
        }

        // Even when extraction stopped partway, the target folder is returned. Callers cannot tell
        // that from success.
        return targetDirectoryName; 
    }

    /**
     * Compares canonical paths, which resolve ".." and links. The separator suffix keeps
     * "/tmp/out2" from counting as inside "/tmp/out", while "/tmp/out" itself and "/tmp/out/a"
     * both count.
     */
    private static boolean isInsideDirectory(File baseDirectory, File file) throws IOException
    {
        String basePath = baseDirectory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // A file equal to the base directory is accepted, which lets a top-level entry's folder
        // part resolve to the target itself.
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }


	/**
	 * Copies the bytes of from into to, adding them to the end when append is true and replacing
	 * the contents otherwise. Returns true only when the whole copy loop finished. Failures are
	 * logged and reported as false.
	 */
	public static boolean copyFile(String from, String to, boolean append)
	{
		if (debugEnabled)
		{
            System.out.println("from="+from+" to="+to+" append="+append);
		}
		
		boolean fileCopied = false;
		File source = new File(from);
		File dest = new File(to);
		InputStream is = null;
		OutputStream os = null;
		try
		{
		    is = new FileInputStream(source);
		    // With append=false, FileOutputStream truncates an existing destination before any
		    // bytes are written.
		    os = new FileOutputStream(dest, append);
		    byte[] buffer = new byte[BSIZE];
		    int length;
		    // Copies in BSIZE chunks until read reports end of file.
		    while ((length = is.read(buffer)) > 0)
		    {
		        os.write(buffer, 0, length);
		    }
		    // Set only after the loop completes, so any exception part way through leaves the
		    // result false.
		    fileCopied = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("Failed to copy "+from+" to: "+to+": "+e.getMessage());
		}
		finally
		{
			// Each stream is closed in its own try, so a failing close of the input still lets the
			// output be closed.
			try
            {
	            if(is!=null)
	            {
	            	is.close();
	            }
            }
            catch (IOException e)
            {
	            e.printStackTrace();
            }
            try
            {
	            if(os!=null)
	            {
	            	os.close();
	            }
            }
            catch (IOException e)
            {
	            e.printStackTrace();
            }
		}
		
		return fileCopied;
	}
}
