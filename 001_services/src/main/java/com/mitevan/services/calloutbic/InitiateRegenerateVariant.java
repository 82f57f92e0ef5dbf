/*
 * Starts regenerate-variant jobs for a comma-separated list of scheduled imports by calling one
 * database routine, and passes back the job id list that the routine returns. processWorkItem
 * first checks that the list is not blank. It then borrows a query from dbQueryPool, runs the call
 * with the list and the optional server name, reads one string result, and gives the query back to
 * the pool. Every failure sets action to FAIL with a message, while the method itself always
 * returns true.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;

import java.util.HashMap;

public class InitiateRegenerateVariant extends BaseCalloutBic implements CustomCalloutBic 
{


	///////////////////////////
	// Class Constants
	///////////////////////////

	private static final String SERVER_NAME = "epimDbServer";
	private static final String SCHEDULED_IMPORTS = "ScheduledImports";
	private static final String REGENERATE_VARIANT_JOB_IDS = "ColonSeparatedJobIdsForRegenerateVariantJobs";
	private static final String INITIATE_STATUS = "action";
	private static final String ERROR_MESSAGES = "errMsg";

	// For logging message.
	private static final String CHANNEL_INITIATE_REGENERATE_VARIANT = "Initiate Regenerate Variant BIC";



	///////////////////////////
	// Abstract Method Overrides
	///////////////////////////

	public String getDescription()
	{
		return "Initiate regenerate variant jobs for as many as the scheduled imports defined. "
		+ "Input parameters are: "
		+ "Comma-delimited list of scheduled imports, "
		+ "for which regenerate variant jobs will be initiated, with their saved sets as arguments; "
		+ "Name of the server containing the JBoss slave process that is targeted for running the utility. "
		+ "Output parameter would be a colon-delimited list of job ids for the initiated regenerate variant jobs. ";
	}

	public void setInputParameters()
	{
		addInputParameter(SERVER_NAME, "Name of the server containing the JBoss slave process that is targeted for running the utility.", null, null, null, false, 1, null);
		addInputParameter(SCHEDULED_IMPORTS, "Comma-delimited list of scheduled imports, "
		+ "for which regenerate variant jobs will be initiated, with their saved sets as arguments.", null, null, null, false, 1, null);
	}

	public void setOutputParameters()
	{
		addOutputParameter(REGENERATE_VARIANT_JOB_IDS, "Colon-delimited list of job "
		+ "ids for the initiated regenerate variant jobs");
		addOutputParameter(INITIATE_STATUS, "Results of initiation of image report operation (SUCCESS or FAIL)");
		addOutputParameter(ERROR_MESSAGES, "Detailed error message if action is FAIL");
	}

	@Override
	public boolean processWorkItem(Work work, HashMap<String,String> inputProperties, 
			HashMap<String,String> outputParameters, StringBuffer errors)
	{
		logDebug(CHANNEL_INITIATE_REGENERATE_VARIANT, "Inside processWorkItem.");

		// --- Get the configuration input parameters...
		String dbServerName = getParameter(inputProperties, SERVER_NAME, null);
		String scheduledImports = getParameter(inputProperties, SCHEDULED_IMPORTS, null);

		StringBuffer errMsgBuf = new StringBuffer();
		String action = "SUCCESS";
		// Reported as -1 whenever no result row is read, including the blank-list and exception
		// paths.
		String jobIds = "-1";

		// A null, empty or whitespace-only list fails at once, without touching the database.
		if( scheduledImports != null && scheduledImports.trim().length() > 0 )
		{

			try
			{
				DBQuery dbQuery = dbQueryPool.getQuery();

				// The whole comma list goes in as a single string argument, followed by the server
				// name, in both procedure-call and function-select forms; DBQuery picks which one
				// runs. A null server name becomes the text null in the SQL.
				dbQuery.setSql(
						"DAM_CreateJob_RegenerateVariant N'" + escapeSql(scheduledImports) + "', N'" + escapeSql(dbServerName) +"'",
						"select * from " +
						"\"DAM_CreateJob_RegenerateVariant\"" +
						"('" + escapeSql(scheduledImports) + "', '" + escapeSql(dbServerName) +"')");

				try
				{
					DBResultSet results = dbQuery.executeQuery();
					if(( results != null ) && results.next())
					{
						// The first column of the first row is taken verbatim as the job id list;
						// nothing here splits or checks it.
						jobIds = results.getString(0);
					}
					else
					{
						action = "FAIL";
						errMsgBuf.append("No job ids returned from stored procedure. ");
					}
				}
				catch(Exception e)
				{
					errMsgBuf.append("Failed to execute stored procecure. Exception: " + e.getMessage() + "\r\n ");
					action = "FAIL";
					// Closed after a failed execute, yet still returned to the pool just below.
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
		}
		else
		{
			action = "FAIL";
			errMsgBuf.append("Error " + SCHEDULED_IMPORTS + " property is missing.\r\n ");
		}

		outputParameters.put(ERROR_MESSAGES, errMsgBuf.toString());
		outputParameters.put(REGENERATE_VARIANT_JOB_IDS, jobIds);
		outputParameters.put(INITIATE_STATUS, action);

		// Always true, so callers read the outcome from the action output and the errMsg text.
		return true;
	}

	// Doubles single quotes so the value stays inside its SQL string literal.
	private static String escapeSql(String value)
	{
		// Example: imp1,imp'2 becomes imp1,imp''2. Commas are left alone, so the list stays one
		// literal.
		return value == null ? null : value.replace("'", "''");
	}
}
