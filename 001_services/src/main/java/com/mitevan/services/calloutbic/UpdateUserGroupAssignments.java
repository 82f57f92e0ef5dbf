package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.EpimHelper;

import java.util.HashMap;

/**
 * Adds and/or removes groups to the designated users
 */
public class UpdateUserGroupAssignments extends BaseCalloutBic {
	private static final String ADD_GROUP = "addGroup";

	/**
	 * Number of numbered addGroup and removeGroup slots read, suffixed 0 to MAX_GROUPS-1; it is
	 * also the count given to addInputParameter, so the two must stay equal.
	 */
	private static final int MAX_GROUPS = 5;

	private static final String REMOVE_GROUP = "removeGroup";

	private static final String USER_LOGIN = "userLogin";

	private static final String GROUP_ASSIGNMENT_CHANGED = "groupAssignmentChanged";

	private static final String GROUP_ASSIGNMENT_ERRORS = "groupAssignmentErrors";

	private static final String UPDATE_GROUP_ASSIGNMENTS_CHANNEL = "UpdateGroupAssignments";

	private static final ServicesProperties servicesProperties = ServicesProperties.getInstance();

	/**
	 * Provides a description of this operation and its overall purpose.
	 *
	 * @return String representation of this helper function for inclusion in documentation
	 */
	public String getDescription() {
		return ("Adds and/or removes Enable Groups to/from Enable for the designated user.  "
				+ "Requires synchronization with EPX be performed afterwards if user participates in workflow.");
	}


	/**
	 * Sets all of the page controls used to display/edit input parameter values.
	 */
	public void setInputParameters() {
		addInputParameter(USER_LOGIN, "Delimited list of logins to/from which group(s) are to be added/removed.", null, null, null, true, 1, null);
		addInputParameter(ADD_GROUP, "Name of group to be added.", null, null, null, false, MAX_GROUPS, "AddGroup");
		addInputParameter(REMOVE_GROUP, "Name of group to be removed.", null, null, null, false, MAX_GROUPS, "RemoveGroup");
	}

	/**
	 * Sets the parameters that will be available to the workflow post operation.
	 */
	public void setOutputParameters() {
		addOutputParameter(GROUP_ASSIGNMENT_CHANGED, "The expected number of Group assignment changes were made if SUCCESS, otherwise FAIL");
		addOutputParameter(GROUP_ASSIGNMENT_ERRORS, "Details of why the group assignment(s) failed.");
	}

	/**
	 * Escapes single quotes so the value can be embedded in a quoted SQL literal.
	 */
	private static String escapeSql(String value) {
		// Doubling each single quote keeps the value inside the quoted literal, so a'b is sent as
		// a''b.
		return value.replace("'", "''");
	}

	/**
	 * Performs the actual group assignment updates.
	 *
	 * @param work         work item containing specifics to be updated
	 * @param inputProperties mapping of parameter codes to submitted values
	 * @param outputParameters outputs to the processing results to be communicated to the rules engine
	 * @param errors       string buffer for issues that should be appended to the audit log
	 *
	 * @return true if the work item has been successfully processed, false if an actual error occurred
	 */
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters,
			StringBuffer errors) {
		EpimHelper.getInstance();
		boolean processRequest = true;
		String userLogins = getParameter(inputProperties, USER_LOGIN, null);
		int numAdds = 0;
		int numRemoves = 0;
		int expectedGroupsAdded = 0;
		int groupsAdded = 0;
		int expectedGroupsRemoved = 0;
		int groupsRemoved = 0;

		// Collect the groups to add and remove
		String[] addGroup = new String[MAX_GROUPS];
		String[] removeGroup = new String[MAX_GROUPS];
		// Blank slots are skipped and kept names are packed at the front. With only addGroup2 set,
		// numAdds is 1 and the name sits at index 0.
		for (int g = 0; g < MAX_GROUPS; g++) {
			String groupName = getParameter(inputProperties, ADD_GROUP + g, null);
			if ((groupName != null) && (groupName.trim().length() > 0))
				addGroup[numAdds++] = groupName;

			groupName = getParameter(inputProperties, REMOVE_GROUP + g, null);
			if ((groupName != null) && (groupName.trim().length() > 0))
				removeGroup[numRemoves++] = groupName;

		}

		boolean validProperties = true;
		// Need to validate userLogin and at least one group to add or remove
		if ((userLogins == null) || (userLogins.trim().length() == 0)) {
			logError(errors, "At least one userLogin must be defined.");
			validProperties = false;
		}

		if ((numAdds == 0) && (numRemoves == 0)) {
			logError(errors, "At least one addGroup or removeGroup must be specified.");
			validProperties = false;
		}

		if (validProperties) {
			DBQuery dbQuery = getQuery();
			// Logins are comma separated, and each piece is trimmed before lookup.
			String[] login = userLogins.split(",");
			// Process each user
			for (int i = 0; (i < login.length) && processRequest; i++) {
				String userId = null;
				dbQuery.setSql("SELECT user_id from b_user where login = '" + escapeSql(login[i].trim()) + "'");
				try {
					logDebug(UPDATE_GROUP_ASSIGNMENTS_CHANNEL, "Getting user id SQL=" + dbQuery.getSql());
					DBResultSet results = dbQuery.executeQuery();
					if (results != null && results.next()) {
						userId = results.getString(0);
					}
				}
				catch (Exception e) {
					logError(errors, "Failed to retrieve user login: " + login[i] + ": " + e.getMessage() + ";  ");
					processRequest = false;
					dbQuery.close();
				}

				// An unknown login still adds its full share to the expected totals. With 2
				// logins, 1 add and the second login unknown, expected is 2 but added is at most
				// 1, so the result is FAIL rather than a false return.
				if ((userId == null) && processRequest) {
					expectedGroupsRemoved += numRemoves;
					expectedGroupsAdded += numAdds;
				}

				if ((userId != null) && processRequest) {
					// Remove the old group
					for (int g = 0; (g < numRemoves) && processRequest; g++) {
						// This is counted before the group lookup, so an unknown group name also
						// leaves the totals short.
						expectedGroupsRemoved++;
						String groupId = null;
						dbQuery.setSql("SELECT group_id from b_group where name = '" + escapeSql(removeGroup[g]) + "'");
						try {
							logDebug(UPDATE_GROUP_ASSIGNMENTS_CHANNEL, "Getting remove group id SQL=" + dbQuery.getSql());
							DBResultSet results = dbQuery.executeQuery();
							if (results != null && results.next()) {
								groupId = results.getString(0);
							}
						}
						catch (Exception e) {
							logError(errors, "Failed to retrieve remove group: " + removeGroup[g] + ": " + e.getMessage() + ";  ");
							processRequest = false;
							dbQuery.close();
						}

						if (groupId != null && processRequest) {
							// rowCount is 0 when the user was not in the group, which counts as a
							// shortfall in the totals.
							dbQuery.setSql("DELETE from B_GROUP_USER where user_id = " + userId + " and group_id = " + groupId);
							try {
								logDebug(UPDATE_GROUP_ASSIGNMENTS_CHANNEL, "Deleting user/group assignment SQL=" + dbQuery.getSql());
								int rowCount = dbQuery.executeUpdate();
								groupsRemoved += rowCount;
							}
							catch (Exception e) {
								logError(errors, "Failed to remove user/group assignment: " + removeGroup[g] + ": " + e.getMessage() + ";  ");
								processRequest = false;
								dbQuery.close();
							}
						}
					}

					// Add the new group
					for (int g = 0; (g < numAdds) && processRequest; g++) {
						expectedGroupsAdded++;
						String groupId = null;
						dbQuery.setSql("SELECT group_id from b_group where name = '" + escapeSql(addGroup[g]) + "'");
						try {
							logDebug(UPDATE_GROUP_ASSIGNMENTS_CHANNEL, "Getting add group id SQL=" + dbQuery.getSql());
							DBResultSet results = dbQuery.executeQuery();
							if (results != null && results.next()) {
								groupId = results.getString(0);
							}
						}
						catch (Exception e) {
							logError(errors, "Failed to retrieve add group: " + addGroup[g] + ": " + e.getMessage() + ";  ");
							processRequest = false;
							dbQuery.close();
						}

						if (groupId != null && processRequest) {
							// NOT EXISTS makes the insert add no row when the pair already exists,
							// which gives rowCount 0 and a FAIL report. DISTINCT over constant
							// columns yields at most one row. Only PostgreSQL gets INSERT INTO;
							// other database types get a bare INSERT.
							dbQuery.setSql(
									"insert " + (dbQuery.getDatabaseType().equals("PostgreSQL") ? "into " : "") + "B_GROUP_USER (GROUP_ID, USER_ID) SELECT DISTINCT " + groupId + " as GROUP_Id, " + userId
											+ " as USER_Id FROM B_GROUP_USER gu WHERE NOT EXISTS (SELECT * FROM B_GROUP_USER gu2 WHERE "
											+ "gu2.GROUP_ID = " + groupId + " AND gu2.USER_ID = " + userId + ")");
							try {
								logDebug(UPDATE_GROUP_ASSIGNMENTS_CHANNEL, "Adding user/group assignment SQL=" + dbQuery.getSql());
								int rowCount = dbQuery.executeUpdate();
								groupsAdded += rowCount;
							}
							catch (Exception e) {
								logError(errors, "Failed to add user/group assignment: " + addGroup[g] + ": " + e.getMessage() + ";  ");
								processRequest = false;
								dbQuery.close();
							}
						}
					}
				}
			}
			freeQuery(dbQuery);
		}
		else
			processRequest = false;

		// Outputs are only written when no query failed. A count mismatch still returns true and
		// is reported through the outputs instead.
		if (processRequest) {
			String errorMessage = "";
			if (groupsAdded != expectedGroupsAdded) {
				errorMessage += "Expected to add " + expectedGroupsAdded + " groups but only added " + groupsAdded + ";  ";
			}

			if (groupsRemoved != expectedGroupsRemoved) {
				errorMessage += "Expected to remove " + expectedGroupsRemoved + " groups but only removed " + groupsRemoved + ";  ";
			}

			if (errorMessage.length() > 0) {
				outputParameters.put(GROUP_ASSIGNMENT_CHANGED, "FAIL");
				outputParameters.put(GROUP_ASSIGNMENT_ERRORS, errorMessage);
			}
			else
				outputParameters.put(GROUP_ASSIGNMENT_CHANGED, "SUCCESS");
		}
		return (processRequest);
	}


}
