/*
 * Runs a SQL query and creates one new work item through EpimUtils.newWorkItem for each row it
 * returns. Each row's columns are loaded into rowMap, which ServicesSubstitution uses to resolve
 * the user, workflow, activity, name, description and up to MAX_PROPERTIES name/value inputs for
 * that row. The current work item's properties can be copied first, so that the listed properties
 * override them. Rows can be processed in batches with a sleep after each batch. The sent and
 * failed counts, a status and a message are written to the outputs, and isCreated and errorMsg are
 * derived from the status and message.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.apps.agents.bic.datatype.Structure;
import com.mitevan.apps.agents.bic.meta.Data;
import com.mitevan.apps.util.corba.ClientPropertyHash;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.EpimUtils;
import com.mitevan.services.util.ServicesSubstitution;
import com.mitevan.services.util.StringUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Holds no per-call state in fields; rowMap, the counters and the borrowed query are all locals of
 * processWorkItem.
 */
public class SqlCreateWorkItem
    extends BaseCalloutBic
{
    static private final String COPY_PROPERTIES = "copy_properties";
    /**
     * Sets both how many name/value inputs are declared and how many indexed inputs
     * processWorkItem reads, from wipName0/wipValue0 through wipName19/wipValue19.
     */
    static private final int MAX_PROPERTIES = 20;
    static private final String PARM_BATCH_SIZE = "batchSize";    
    static private final String PARM_BATCH_DELAY_MINUTES = "batchDelayMinutes"; 
    static private final String PARM_IS_CREATED = "isCreated";
    static private final String PARM_WIP_NAME = "wipName";
    static private final String PARM_WIP_VALUE = "wipValue";
    static private final String SQL_NUM_ROWS = "sql_num_rows";
    static private final String SQL_QUERY = "sql_query";
    static private final String WORK_ITEM_FAIL_COUNT = "work_item_fail_count";
    static private final String WORK_ITEM_SEND_COUNT = "work_item_send_count";
    /**
     * Status and message are never declared as outputs, but processWorkItem writes them to
     * outputParameters and derives isCreated and errorMsg from them.
     */
    static private final String WORK_ITEM_SEND_MESSAGE = "work_item_send_message";
    static private final String WORK_ITEM_SEND_STATUS = "work_item_send_status";      
    static private final String USER_NAME = "userName";
    
    static private final String[] COPY_PROPERTIES_DROPDOWN = { "Yes", "No" };
    
    public SqlCreateWorkItem()
    {
        super();
    }
    
    //
    // Returns the description of the BIC
    //
    public String getDescription()
    {
        return "Creates a work item on a workflow at the designated starting point activity with " +
               "the specified work item properties for each row returned in the designated SQL query.  " +
               "If the query returns 0 rows, then no work items will be generated.";
    }
    
    //
    // constructs the input parameters
    //
    public void setInputParameters()
    {
        addInputParameter(SQL_QUERY,
                          "Defines the SQL query to execute against the Enable database.  Work item properties can be referenced by " +
                          "surrounding them with percent signs.  NOTE:  To use percent signs in the actual SQL query (e.g., wildcard in LIKE statement), " +
                          "precede each with a backslash character.  For example:  WHERE myColumn LIKE '\\%something\\%'." +
                          "  A quoted value that references a work item property is passed as a query parameter, so the property value may " +
                          "contain single quotes; curly braces around the reference are optional.  " +
                          "For example:  WHERE myColumn LIKE '%myProperty%' or LIKE '{%myProperty%}'.",
                              null, null, null, true, 1, null);
        addInputParameter(USER_NAME,
                "Login of the user for which to create the work item.  Blank means to use the default defined in Mitevan.properties",
                          null, null, null, false, 1, null);
        addInputParameter("workflowName",
                "Name of the main workflow in which the work item resides",
                          null, null, null, true, 1, null);        
        addInputParameter("activityName",
                "Name of the starting point manual activity in which the work item should be found",
                          null, null, null, true, 1, null);      
        addInputParameter("workItemName",
                "Optional name for the work item",
                          null, null, null, false, 1, null);
        addInputParameter("workItemDescription",
                "Optional description for the work item",
                          null, null, null, false, 1, null);        
        addInputParameter(PARM_BATCH_SIZE,
                "Number of records to process before delaying.  A value of zero (or blank) means no batch dely will be applied.",
                          null, null, null, false, 1, null);
        addInputParameter(PARM_BATCH_DELAY_MINUTES,
                "Number of minutes to delay processing after each batch has been processed.",
                          null, null, null, false, 1, null);        
        addInputParameter(COPY_PROPERTIES,
                "Copy all work item properties from the current work item to the new work item if YES.  These properties may be overwritten by the subsequent properties listed below.",
                          COPY_PROPERTIES_DROPDOWN, null, "No", true, 1, null);          
        // Name and value share the "properties" group and are paired by index, so wipName3 is set
        // to the resolved wipValue3.
        addInputParameter(PARM_WIP_NAME,
                          "Name of a work item property to be set (* in first property = copy all properties)",
                          null, null, null, false, MAX_PROPERTIES, "properties");
        addInputParameter(PARM_WIP_VALUE,
                          "Value of a work item property to be set (* in first property = copy all properties)",
                          null, null, null, false, MAX_PROPERTIES, "properties");
    }
    
    //
    // constructs output parameters
    //
    public void setOutputParameters()
    {
        addOutputParameter(PARM_IS_CREATED, 
                           "Work items were successfully created if true");       
        addOutputParameter("errorMsg", 
                           "Details for failure if work item was not advanced");
        addOutputParameter(SQL_NUM_ROWS, 
                           "Number of rows returned by the SQL query");       
        addOutputParameter(WORK_ITEM_SEND_COUNT,
                           "Number of work items sent successfully.");        
        addOutputParameter(WORK_ITEM_FAIL_COUNT,
                           "Number of work items that failed to be sent.");
    }
    
    //
    // the processing on this work item!
    //
    
    public boolean processWorkItem(Work work, HashMap<String,String> inputProperties, HashMap<String,String> outputParameters, StringBuffer errors)
    {
        logDebug(null, "Inside processWorkItem - inputProperties=" + inputProperties +
                 "  outputParamaters=" + outputParameters);
                        
        String sql = getParameter(inputProperties, SQL_QUERY, null);
        ArrayList<String> sqlValues = new ArrayList<String>();
        // Returns the rewritten SQL and collects the values to bind into sqlValues; when the list
        // is empty the query runs without parameters.
        sql = bindQuotedProperties(work, SQL_QUERY, sql, sqlValues);
        logDebug("Callout BIC", "Pre-escape SQL=" + sql);
        sql = StringUtils.escapeQuotedValues(sql, "{", "}");
        logDebug("Callout BIC", "Post-escape SQL=" + sql);
        
        String copyProperties = getParameter(inputProperties, COPY_PROPERTIES, "No");
        // One map is used for every row and never cleared, so the four names stored after
        // substitution stay visible to the next row unless a column of the same name replaces
        // them.
        HashMap rowMap = new HashMap();
        int failCount = 0;
        int sentCount = 0;
        int sqlCount = 0;
        // Stays true unless the query throws or returns null; only then are the counts and the
        // final status check skipped.
        boolean didQueryRun = true;
        boolean noErrors = true;
        
        String batchSizeStr = getParameter(inputProperties, PARM_BATCH_SIZE, "0");
        int batchSize = 0;
        
        try
        {
            // A blank or non-numeric size leaves batchSize at 0, which disables the delay.
            batchSize = Integer.parseInt(batchSizeStr);
        }
        catch (Exception e)
        {
            logError("Failed to parse batchSize = " + batchSizeStr);
        }        
        
        String batchDelayStr = getParameter(inputProperties, PARM_BATCH_DELAY_MINUTES, "0");
        long batchDelayMillis = 0;
        
        try
        {
            // Minutes become milliseconds, for example "2" gives 2 * 60 * 1000 = 120000; the
            // product is computed in int, so it is exact only up to 35791 minutes.
            batchDelayMillis = Integer.parseInt(batchDelayStr) * 60 * 1000;
        }
        catch (Exception e)
        {
            logError("Failed to parse batchDelayMinutes = " + batchDelayStr);
        }
        
        logDebug(null, "rowMap=" + rowMap + " sql=" + sql);
        
        DBQuery dbQuery = dbQueryPool.getQuery();
        dbQuery.setSql(sql);
        dbQuery.clearParameters();
        for (String value : sqlValues) dbQuery.addParameter(value);
        
        try
        {
            DBResultSet results = sqlValues.isEmpty() ? dbQuery.executeQuery() : dbQuery.executePreparedQuery(-1);
            
            if (results != null)
            {
                // Written as soon as the query returns, so sql_num_rows is present even if
                // creating a work item later fails.
                sqlCount = results.getRowCount();
                outputParameters.put(SQL_NUM_ROWS, "" + sqlCount);
                int row = 1;
                int batch = 0;
                
                while(results.next())
                {
                    // Tracks this row only: a failed property copy sets it false and skips
                    // creation without raising failCount.
                    boolean isCreated = true;
                    
                    // Column indexes are 0-based; each column name maps to that row's value as a
                    // string.
                    for (int c = 0; c < results.getColumnCount(); c++)
                    {
                        rowMap.put(results.getColumnName(c), results.getString(c));
                    }
                    
                    // Each template input is resolved against the current row's column values, so
                    // each row can target a different user, workflow or activity.
                    String userName = ServicesSubstitution.substituteParameters(rowMap, USER_NAME,
                                                                                getParameter(inputProperties, USER_NAME, null));
                    String workflowName = ServicesSubstitution.substituteParameters(rowMap, "workflowName",
                                                                                    getParameter(inputProperties, "workflowName", null));
                    String activityName = ServicesSubstitution.substituteParameters(rowMap, "activityName", 
                                                                                    getParameter(inputProperties, "activityName", null)); 
                    String workItemName = ServicesSubstitution.substituteParameters(rowMap, "workItemName",
                                                                                    getParameter(inputProperties, "workItemName", null));
                    String workItemDescription = ServicesSubstitution.substituteParameters(rowMap, "workItemDescription",
                                                                                           getParameter(inputProperties, "workItemDescription", null));
                    
                    rowMap.put("workflowName", workflowName);
                    rowMap.put("activityName", activityName);
                    rowMap.put("workItemName", workItemName);
                    rowMap.put("workItemDescription", workItemDescription);
                    
                    HashMap propertiesMap = new HashMap();
                                        
                    // Copying happens only for the exact string "Yes"; any other value, including
                    // "YES", skips it.
                    if ((copyProperties != null) && copyProperties.equals("Yes"))
                    {
                        try
                        {
                            Structure wI = work.getWorkItem();
                            ClientPropertyHash hash = wI.getTable();
                            
                            for (Enumeration k = hash.deepKeys(); k.hasMoreElements(); ) 
                            {
                                String key = (String)k.nextElement();                                
                                // Each key found in the work item's table is read through
                                // work.getProperty; a missing Data gives a null entry, and a value
                                // that is not a String makes the cast throw, which fails this row.
                                Data dataValue = work.getProperty(key);
                                String value = null;
                                
                                if (dataValue != null)
                                {
                                    value = (String)dataValue.getValue();
                                }
                                    
                                propertiesMap.put(key, value);                                
                            }
                        }
                        catch (Exception e)
                        {
                            logError("Failed to retrieve all work item properties: " + e.getMessage());
                            errors.append("Failed to retrieve all work item properties: " + e.getMessage());
                            e.printStackTrace();
                            isCreated = false;
                            noErrors = false;
                        }
                    }
                    
                    // Listed properties are added after the copied ones, so the same name
                    // overrides a copied value; a blank name is skipped, and a null value becomes
                    // "".
                    for (int p = 0; p < MAX_PROPERTIES; p++)
                    {
                        String pVal = getParameter(inputProperties, PARM_WIP_NAME + p, null);
                        String name = ServicesSubstitution.substituteParameters(rowMap, PARM_WIP_NAME + p, pVal);
                        
                        pVal = getParameter(inputProperties, PARM_WIP_VALUE + p, null);
                        String value = ServicesSubstitution.substituteParameters(rowMap, PARM_WIP_VALUE + p, pVal);
                        
                        if (value == null)
                        {
                            value = "";
                        }
                        
                        if ((name != null) && (name.trim().length() > 0))
                        {
                            propertiesMap.put(name, value);
                        }
                    }                    
                    
                    if (isCreated)
                    {
                        // Workflow, activity and work item names go through substitution a second
                        // time, this time on the values already resolved above.
                        String rowWorkflowName = ServicesSubstitution.substituteParameters(rowMap, "workflowName",
                                                                                           workflowName);
                        String rowActivityName = ServicesSubstitution.substituteParameters(rowMap, "activityName",
                                                                                           activityName);
                        String rowWorkItemName = ServicesSubstitution.substituteParameters(rowMap, "workItemName",
                                                                                           workItemName);
                        
                        logDebug(null, "Creating work item for user=" + userName + " with propertiesMap=" + propertiesMap +
                                 " rowWorkflowName=" + rowWorkflowName + " rowActivityName=" + rowActivityName +
                                 " rowWorkItemName=" + rowWorkItemName);
                        
                        // A fresh buffer for each row keeps one row's creation errors out of the
                        // next row's message.
                        StringBuffer createErrors = new StringBuffer(); 
                        
                        if (EpimUtils.newWorkItem(userName, propertiesMap, rowWorkflowName, rowActivityName, 
                                                     rowWorkItemName, createErrors))
                        {    
                            sentCount++;
                            logDebug("Callout BIC", "Created work item on " + rowWorkflowName + "(" + rowActivityName +
                                     ") with properties=" + propertiesMap);
                        }
                        else
                        {
                            failCount++;
                            logError("Failed to create work item on " + rowWorkflowName + "(" + rowActivityName + ") with properties=" +
                                     propertiesMap + ": " + createErrors);
                            errors.append("Failed to create work item on " + rowWorkflowName + "(" + rowActivityName +
                                          ") with properties=" + propertiesMap + ": " + createErrors);
                            isCreated = false;
                            noErrors = false;
                        }
                    }
                    
                    row++;
                    
                    // Every row counts toward the batch, including failed or skipped ones; with
                    // batchSize 100 the sleep follows rows 100, 200 and so on, including after the
                    // last row when the total is a multiple of 100.
                    batch++;
                    
                    // a batch size of zero means no batch delay
                    if ((batchSize > 0) && (batch >= batchSize))
                    {
                        batch = 0;
                        
                        try
                        {
                            // Blocks the thread that is processing this work item; an
                            // interruption, or an IllegalArgumentException from a negative delay,
                            // is swallowed and processing goes on.
                            Thread.sleep(batchDelayMillis);
                        }
                        catch (Exception e) {}
                    }
                }
            }
            else
            {
                // noErrors stays true on this path, so the method can return true while isCreated
                // is "false".
                didQueryRun = false;
                outputParameters.put(WORK_ITEM_SEND_STATUS, "FAIL");
                outputParameters.put(WORK_ITEM_SEND_MESSAGE, "Query returned no results: " + sql);
                logError("Query returned no results: " + sql);
            }
        }
        catch (Exception e)
        {
            didQueryRun = false;
            outputParameters.put(WORK_ITEM_SEND_STATUS, "FAIL");
            outputParameters.put(WORK_ITEM_SEND_MESSAGE, "Failed to execute query: " + sql + ": " + e.getMessage());
            logError("Failed to execute query: " + sql + ": " + e.getMessage());
            noErrors = false;
            // The query is closed here and still handed back to the pool below.
            dbQuery.close();
        }
        
        dbQueryPool.freeQuery(dbQuery);
        
        if (didQueryRun)
        {
            outputParameters.put(WORK_ITEM_SEND_COUNT, "" +sentCount);
            outputParameters.put(WORK_ITEM_FAIL_COUNT, "" + failCount);
            
            // Success needs every returned row sent; for example 10 rows with one failed property
            // copy give sent 9 and failed 0, so the status is FAIL. A query with zero rows gives 0
            // == 0 and SUCCESS.
            if (sentCount == sqlCount)
            {
                outputParameters.put(WORK_ITEM_SEND_STATUS, "SUCCESS");            
            }
            else
            {            
                outputParameters.put(WORK_ITEM_SEND_STATUS, "FAIL");
                outputParameters.put(WORK_ITEM_SEND_MESSAGE, "Not all rows sent as work items.");
                noErrors = false;
            }
        }
        
        // isCreated is "true" only for a SUCCESS status; errorMsg is null when no message was
        // stored, as on full success.
        outputParameters.put(PARM_IS_CREATED, "" + "SUCCESS".equals(outputParameters.get(WORK_ITEM_SEND_STATUS)));
        outputParameters.put("errorMsg", outputParameters.get(WORK_ITEM_SEND_MESSAGE));
        return noErrors;  
    }
}
