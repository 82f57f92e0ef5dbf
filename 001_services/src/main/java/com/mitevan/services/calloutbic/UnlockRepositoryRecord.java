/*
 * Clears the workflow lock flag of one repository item by setting WORKFLOW_STATE to 0 in
 * B_MASTER_REPOSITORY_ITEM for the given numeric ID, using a query borrowed from dbQueryPool. Only
 * an update of exactly one row counts as success. The result goes to isUnlocked, and on failure
 * the collected errors go to errorMsg.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.db.DBQuery;

import java.util.HashMap;

public class UnlockRepositoryRecord extends BaseCalloutBic {

	private static final String PARM_IS_UNLOCKED = "isUnlocked";
	
	@Override
	public String getDescription() {
		return "Unlocks a repository record (or set of records identified by a saved set) for workflow.";
	}

	@Override
	public void setInputParameters() {
		addInputParameter("repositoryName", "Name of repository containing record(s) to be unlocked.", null, null, null, true, 1, null);
		addInputParameter("ID", "Internal ID of the repository record to be unlocked.", null, null, null, false, 1, null);
		addInputParameter("savedSetId", "(TBD) Name of saved set containing the records to be unlocked.", null, null, null, false, 1, null);
		addInputParameter("savedSetName", "(TBD) Name of saved set containing the records to be unlocked.", null, null, null, false, 1, null);
	}

	@Override
	public void setOutputParameters() {
		addOutputParameter(PARM_IS_UNLOCKED, "Repository records have been unlocked if 'true'");
		addOutputParameter("errorMsg", "Details of why the record(s) have not been unlocked.  Identifies each item by primary key.");
	}

	@Override
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties,
			HashMap<String, String> outputParameters, StringBuffer errors) {

		// Starts true and is set to false by each failure path; it feeds both the isUnlocked
		// output and the return value.
		boolean recordUnlocked = true;

		String repositoryName = getParameter(inputProperties, "repositoryName", null);
		String itemId = getParameter(inputProperties, "ID", null);

		// Borrowed before the branch and handed back by freeQuery just before the return, so both
		// branches release it.
		DBQuery dbQuery = dbQueryPool.getQuery();

		// Update the WORKFLOW_STATE field for the corresponding item in the b_ table.
		
		if (itemId != null && itemId.trim().length() > 0) {
			StringBuffer sql = new StringBuffer();
			sql.append("UPDATE B_MASTER_REPOSITORY_ITEM SET WORKFLOW_STATE = 0 ");
			
			try {
				// Only a numeric ID is placed in the SQL text
				sql.append("WHERE ITEM_ID = " + Long.parseLong(itemId.trim()));
				dbQuery.setSql(sql.toString());
				int numRows = dbQuery.executeUpdate();
				// Zero rows, meaning no such item, and several rows both count as failure.
				if (numRows != 1) {
					errors.append("Updated " + numRows + " instead of the expected 1 row.");
					recordUnlocked = false;
				}
			} catch (Exception e) {
				recordUnlocked = false;
				errors.append("Failed to execute SQL=" + sql + " to unlock repository record: " + e.getMessage());
			}
		} else {
			recordUnlocked = false;
			errors.append("No ID specified for repository record to be unlocked.");
		}

		if (recordUnlocked) {
			outputParameters.put(PARM_IS_UNLOCKED, "" + true);
		} else {
			outputParameters.put(PARM_IS_UNLOCKED, "" + false);
			// errorMsg is written only on failure, and it holds the whole errors buffer.
			outputParameters.put("errorMsg", errors.toString());
		}
		
		dbQueryPool.freeQuery(dbQuery);	
		return recordUnlocked;
	}

}
