/*
 * Turns a SQL query's first column of record ids into a named saved set in one repository.
 * processWorkItem lets bindQuotedProperties rewrite the SQL and collect values to bind, then runs
 * the query on a DBQuery borrowed from dbQueryPool. It parses each row's first column as a long,
 * then uses EpimHelper to look up the saved set, optionally delete it, create it if absent and add
 * the ids. The outcome goes into the four output parameters that setOutputParameters declares. The
 * boolean return is false when any step fails.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds no per-call state in fields: each processWorkItem call works only on locals and on the
 * query it borrows from dbQueryPool and hands back before it fills the outputs.
 */
public class SqlCreateSavedSet
    extends BaseCalloutBic
{
    static private final String PARM_DELETE_SAVED_SET = "deleteSavedSet";
    static private final String PARM_REPOSITORY_NAME = "repositoryName";
    static private final String PARM_SAVED_SET_NAME = "savedSetName";
    static private final String PARM_CREATE_TEMPORARY_SAVED_SET = "createTemporarySavedSet";
    static private final String SAVED_SET_ID = "savedSetId";
    static private final String SQL_NUM_ROWS = "sql_num_rows";
    static private final String SQL_QUERY = "sql_query";
    /**
     * Shared by both yes/no inputs, but processWorkItem reads them differently: delete is compared
     * case-sensitively with "Yes", while temporary is compared case-insensitively with "No".
     */
    static private final String[] DELETE_SAVED_SET_DROPDOWN = { "Yes", "No" };    
    static private final String SQL_CREATE_SAVED_SET_BIC = "SqlCreateSavedSet BIC";
    
	public SqlCreateSavedSet()
	{
		super();
	}
	
	//
	// Returns the description of the BIC
	//
	public String getDescription()
	{
		return "Creates a saved set using the results of a SQL query which returns a single column (additional columns will be ignored).";
	}
	
	//
	// constructs the input parameters
	//
	public void setInputParameters()
	{
        addInputParameter(SQL_QUERY, 
                "Defines the SQL query to execute against the Enable database that returns a single column - the InternalRecordId of each record to be added to the saved set.  Work item properties can be referenced by surrounding them with percent signs.  NOTE:  To use percent signs in the actual SQL query (e.g., wildcard in LIKE statement), precede each with a backslash character.  For example:  WHERE myColumn LIKE '\\%something\\%'.  A quoted value that references a work item property is passed as a query parameter, so the property value may contain single quotes; curly braces around the reference are optional.  For example:  WHERE myColumn LIKE '%myProperty%' or LIKE '{%myProperty%}'.",
                          null, null, null, true, 1, null);        
        addInputParameter(PARM_REPOSITORY_NAME, 
                "Name of the repository in which the Saved Set is to be defined.  The InternalRecordId values must reside in this repository.",
                          null, null, null, true, 1, null);        
        addInputParameter(PARM_SAVED_SET_NAME, 
                "Name of the saved set to be created.  This needs to be unique or already defined in the designated repository.  If the saved set name is defined in a different repository, this operation will fail with an error.",
                          null, null, null, true, 1, null);        
        // The default "Yes" matches the fallback used in processWorkItem, so leaving this input
        // out deletes an existing set of the same name.
        addInputParameter(PARM_DELETE_SAVED_SET, 
                "Delete the saved set if it already exists if Yes.",
                          DELETE_SAVED_SET_DROPDOWN, null, "Yes", true, 1, null);                            
        addInputParameter(PARM_CREATE_TEMPORARY_SAVED_SET, 
                "Flags the saved set as temporary (which means it won't be visible in the UI) if Yes.",
                          DELETE_SAVED_SET_DROPDOWN, null, "No", true, 1, null);
	}
	
	//
	// constructs output parameters
	//
	public void setOutputParameters()
	{
	    // All four outputs are written together at the end of processWorkItem, even after a failed
	    // query, unless an unexpected exception escapes first.
	    addOutputParameter("isCreated", 
	                       "Saved set succesfully created if true");	    
        addOutputParameter("errorMsg", 
	                       "Details for failure if saved set not created");
        addOutputParameter(SQL_NUM_ROWS, 
                           "Number of rows returned by the SQL query");   
        addOutputParameter(SAVED_SET_ID, 
                "ID of saved set if created");
	}
	
	//
	// the processing on this work item!
	//
	
	public boolean processWorkItem(Work work, HashMap<String,String> inputProperties, HashMap<String,String> outputParameters, StringBuffer errors)
	{
	    // Becomes the return value; each failing step sets it false, and most later steps still
	    // run, so the log shows every failure.
	    boolean noErrors = true;
	    
	    try
	    {
	        logDebug(null, "Inside processWorkItem - inputProperties=" + inputProperties +
	                 "  outputParamaters=" + outputParameters);
	        
	        String sql = getParameter(inputProperties, SQL_QUERY, null);
	        ArrayList<String> sqlValues = new ArrayList<String>();
	        // Returns the rewritten SQL and appends the values to bind to sqlValues, in order; an
	        // empty list selects plain execution below.
	        sql = bindQuotedProperties(work, SQL_QUERY, sql, sqlValues);
	        logDebug(SQL_CREATE_SAVED_SET_BIC, "Pre-escape SQL=" + sql);
	        // Runs after binding, so it works on the SQL text as already rewritten.
	        sql = StringUtils.escapeQuotedValues(sql, "{", "}");
	        logDebug(SQL_CREATE_SAVED_SET_BIC, "Post-escape SQL=" + sql);
	        
	        EpimHelper epimHelper = EpimHelper.getInstance();
	        String repositoryName = getParameter(inputProperties, PARM_REPOSITORY_NAME, null);
	        String savedSetName = getParameter(inputProperties, PARM_SAVED_SET_NAME, null);
	        String deleteSavedSet = getParameter(inputProperties, PARM_DELETE_SAVED_SET, "Yes");
	        String createTemporarySavedSet = getParameter(inputProperties, PARM_CREATE_TEMPORARY_SAVED_SET, "No");
	        
	        logDebug(SQL_CREATE_SAVED_SET_BIC, "repositoryName=" + repositoryName + 
	                 "  savedSetName=" + savedSetName +
	                 "  deleteSavedSet=" + deleteSavedSet + 
	                 "  createTemporarySavedSet=" + createTemporarySavedSet);
	        
	        // These are the values reported when nothing is created: isCreated "false", savedSetId
	        // "0", and 0 rows unless the query ran.
	        String savedSetCreated = "false";
	        String savedSetId = "0";
	        StringBuffer errorMsg = new StringBuffer();
	        int sqlCount = 0;
	        boolean didQueryRun = true;
	        ArrayList<Long> idList = new ArrayList<Long>();
	        // Shared unless the input reads "No" in any case; for example "no" gives a shared set,
	        // while "Yes" or any other text gives a non-shared one.
	        boolean shareSavedSet = createTemporarySavedSet.equalsIgnoreCase("No");
	        
	        DBQuery dbQuery = dbQueryPool.getQuery();
	        dbQuery.setSql(sql);
	        // Clearing first means only this call's values are bound, in the order
	        // bindQuotedProperties collected them.
	        dbQuery.clearParameters();
	        for (String value : sqlValues) dbQuery.addParameter(value);
	        
            try
            {
                DBResultSet results = sqlValues.isEmpty() ? dbQuery.executeQuery() : dbQuery.executePreparedQuery(-1);
                
                if (results != null)
                {
                    // Read before iterating, so sql_num_rows counts every returned row, including
                    // rows whose id fails to parse.
                    sqlCount = results.getRowCount();
                    logDebug(SQL_CREATE_SAVED_SET_BIC, "rows found=" + sqlCount);
                    
                    // A 1-based row counter used only to identify a bad row in the log.
                    int row = 1;
                    
                    while (results.next())
                    {
                        // Only the first column (index 0) is read; any further columns are
                        // ignored.
                        String internalRecordId = results.getString(0);
                        
                        try
                        {
                            // A value that is not a whole number, such as "ABC" or null, throws
                            // here; that row is skipped and the loop goes on, but noErrors turns
                            // false, so no set is created or filled later.
                            Long id = new Long(internalRecordId);
                            idList.add(id);
                        }
                        catch (Exception e)
                        {
                            logError("Failed to convert row: " + row + " internalRecordId=" + internalRecordId +
                                     " to Long: " + e.getMessage());
                            noErrors = false;
                         }
                        
                        row++;
                    }
                    
                    logDebug(SQL_CREATE_SAVED_SET_BIC, "Getting saved set named " + savedSetName + 
                             " for repository: " + repositoryName);
                    // The lookup and the optional delete run even when a row failed to parse, so
                    // an existing set can be deleted while no replacement is created.
                    SavedSet savedSet = epimHelper.getSavedSet(repositoryName, savedSetName);
                    logDebug(SQL_CREATE_SAVED_SET_BIC, "savedSet=" + savedSet);
                    
                    // The comparison is case-sensitive, so "yes" keeps the existing set and the
                    // ids are then added to it.
                    if ((savedSet != null) && (deleteSavedSet.equals("Yes")))
                    {
                        logDebug(SQL_CREATE_SAVED_SET_BIC, "deleting saved set...");
                        
                        if (epimHelper.deleteSavedSet(repositoryName, savedSetName))
                        {
                            logDebug(SQL_CREATE_SAVED_SET_BIC, "savedSet deleted");
                        }
                        else
                        {
                            errorMsg.append("Failed to delete the saved set " + savedSetName + " in repository: " + repositoryName + ";  ");
                            logError("Failed to delete the saved set " + savedSetName + " In repository: " + repositoryName);
                            noErrors = false;
                        }
                        
                        // Cleared even when the delete failed; in that case noErrors is already
                        // false, which stops the creation below.
                        savedSet = null;
                    }
                    
                    // Creation and adding run only when every id parsed and any requested delete
                    // succeeded.
                    if (noErrors)
                    {
                        if (savedSet == null)
                        {
                            logDebug(SQL_CREATE_SAVED_SET_BIC, "creating saved set " + savedSetName +
                                     " on repository: " + repositoryName);
                            
                            // The set is read back after creation to obtain its id; if that read
                            // returns null, savedSetId stays "0" and no ids are added.
                            if (epimHelper.createSavedSet(repositoryName, savedSetName, shareSavedSet))
                            {
                                savedSet = epimHelper.getSavedSet(repositoryName, savedSetName);                                
                            }
                            else
                            {
                                errorMsg.append("Failed to create the saved set " + savedSetName + " in repository: " + repositoryName + ";  ");
                                logError("Failed to create the saved set " + savedSetName + " in repository: " + repositoryName);
                                noErrors = false;                                
                            }
                        }
                        
                        if (savedSet != null)
                        {
                            // Also reached for an existing set that was kept, so its id is
                            // reported as well.
                            savedSetId = "" + savedSet.getSavedSetId();
                            logDebug(SQL_CREATE_SAVED_SET_BIC, "savedSetId=" + savedSetId);
                            
                            // With zero rows no items are added, yet isCreated still becomes
                            // "true" and sql_num_rows is 0.
                            if ((savedSet != null) && (idList.size() > 0))
                            {
                                // Unboxes the collected ids into the primitive long array that
                                // addItemsToSavedSet takes.
                                long[] itemIds = new long[idList.size()];
                                
                                for (int i = 0; i < itemIds.length; i++)
                                {
                                    itemIds[i] = idList.get(i).longValue();
                                }
                                
                                logDebug(SQL_CREATE_SAVED_SET_BIC, "adding " + itemIds.length + 
                                         " items to saved set: " + savedSetName);
                                
                                if (epimHelper.addItemsToSavedSet(repositoryName, savedSetName, itemIds))
                                {
                                    logDebug(SQL_CREATE_SAVED_SET_BIC, "items added");
                                }
                                else
                                {
                                    errorMsg.append("Failed to add " + idList.size() + " items to the saved set " + savedSetName + 
                                                    " in repository: " + repositoryName + ";  ");
                                    logError("Failed to add " + idList.size() + " items to the saved set " + savedSetName + 
                                             " in repository: " + repositoryName);
                                    noErrors = false;
                                }
                            }
                        }
                        
                        // "true" only when every step from parsing onward succeeded in this call.
                        if (noErrors)
                        {
                            savedSetCreated = "true";
                        }
                    }
                }
                else
                {
                    // noErrors is left unchanged on this path, so the method can return true while
                    // isCreated stays "false".
                    didQueryRun = false;
                    errorMsg.append("Query returned no results: " + sql);
                    logError("Query returned no results: " + sql);
                }
            }
            catch (Exception e)
            {
                // The query is closed here and still handed back to the pool after the catch.
                didQueryRun = false;
                errorMsg.append("Failed to execute query: " + sql + ": " + e.getMessage());
                logError("Failed to execute query: " + sql + ": " + e.getMessage());
                noErrors = false;
                dbQuery.close();
            }
            
            dbQueryPool.freeQuery(dbQuery);
	        
            logDebug(SQL_CREATE_SAVED_SET_BIC, "savedSetCreated=" + savedSetCreated + "  savedSetId=" + savedSetId + 
                     "  noErrors=" + noErrors +
                     "  sqlCount=" + sqlCount +
                     "  errorMsg=" + errorMsg);
            
            outputParameters.put("isCreated", savedSetCreated);
            outputParameters.put(SAVED_SET_ID, savedSetId);
            outputParameters.put(SQL_NUM_ROWS, "" +sqlCount);
            outputParameters.put("errorMsg", errorMsg.toString());
	    }
	    catch (Exception e)
	    {
	        // Reached only for failures outside the query block; the outputs are then not written
	        // at all, and the method returns false.
	        logError("Unexpected error: " + e.getMessage());
	        e.printStackTrace();
	        noErrors = false;
	    }
	    
	    return noErrors;
	}
}
