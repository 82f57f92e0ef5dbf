/*
 * Starts an image report job by calling a database routine with an optional server name, and
 * returns the job id that the routine yields. processWorkItem borrows a query from dbQueryPool,
 * runs the call, reads the first column of the first row as the job id, and gives the query back
 * to the pool. Any failure sets action to FAIL and adds a message.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;

import java.util.HashMap;

public class InitiateImageReport extends BaseCalloutBic implements CustomCalloutBic 
{


	///////////////////////////
	// Class Constants
	///////////////////////////

	private static final String SERVER_NAME = "epimDbServer";

	private static final String IMAGE_REPORT_JOB_ID = "jobIDNbr";
	private static final String INITIATE_STATUS = "action";
	private static final String ERROR_MESSAGES = "errMsg";

	// For logging message.
	private static final String CHANNEL_INITIATE_IMAGE_REPORT = "Initiate Image Report BIC";



	///////////////////////////
	// Abstract Method Overrides
	///////////////////////////

	public String getDescription()
	{
		return "Initiate image report by sending in name of the server containing the JBoss slave process that is targeted for running the utility. Output parameter would be job id for image report utility job. ";
	}

	public void setInputParameters()
	{
		addInputParameter(SERVER_NAME, "Name of the server containing the JBoss slave process that is targeted for running the utility.", null, null, null, false, 1, null);
	}

	public void setOutputParameters()
	{
		addOutputParameter(IMAGE_REPORT_JOB_ID, "Job id of initiated image report job");
		addOutputParameter(INITIATE_STATUS, "Results of initiation of image report operation (SUCCESS or FAIL)");
		addOutputParameter(ERROR_MESSAGES, "Detailed error message if action is FAIL");
	}

	@Override
	public boolean processWorkItem(Work work, HashMap<String,String> inputProperties, 
			HashMap<String,String> outputParameters, StringBuffer errors)
	{
		logDebug(CHANNEL_INITIATE_IMAGE_REPORT, "Inside processWorkItem.");

		// --- Get the configuration input parameters...
		String dbServerName = getParameter(inputProperties, SERVER_NAME, null);

		StringBuffer errMsgBuf = new StringBuffer();
		String action = "SUCCESS";
		String jobId = null;

		try
		{
			DBQuery dbQuery = dbQueryPool.getQuery();

			// Two forms of the same call are supplied: a stored-procedure call with an N-prefixed
			// Unicode literal, and a select from a function of that name. Which one runs is left
			// to DBQuery. A null server name is concatenated as the text null.
			dbQuery.setSql(
					"DAM_CreateJob_ImageReport N'" + escapeSql(dbServerName) + "'",
					"select * from " +
					"\"DAM_CreateJob_ImageReport\"" +
					"('" + escapeSql(dbServerName) + "')");

			try
			{
				DBResultSet results = dbQuery.executeQuery();
				if(( results != null ) && results.next())
				{
					// Index 0 reads the first column of the first row, and any further rows are
					// ignored.
					jobId = results.getString(0);
				}
				else
				{
					action = "FAIL";
					errMsgBuf.append("No job id returned from stored procedure. ");
				}
			}
			catch(Exception e)
			{
				errMsgBuf.append("Failed to execute stored procecure. Exception: " + e.getMessage() + "\r\n ");
				action = "FAIL";
				// The query is closed after a failed execute and is still handed back to the pool
				// below.
				dbQuery.close();
			}

			dbQueryPool.freeQuery(dbQuery);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			errMsgBuf.append("Exception: " + ex.getMessage() + "\r\n ");
			action = "FAIL";
		}

		outputParameters.put(ERROR_MESSAGES, errMsgBuf.toString());
		outputParameters.put(IMAGE_REPORT_JOB_ID, jobId);
		outputParameters.put(INITIATE_STATUS, action);

		// Always true, so the outcome is read from the action output; jobIDNbr stays null on
		// failure.
		return true;
	}

	// Doubles single quotes so the value stays inside its SQL string literal.
	private static String escapeSql(String value)
	{
		// Example: srv'1 becomes srv''1, so the SQL text reads 'srv''1'.
		return value == null ? null : value.replace("'", "''");
	}
}
