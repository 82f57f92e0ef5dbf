package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.BsessionEpimHelper;
import com.mitevan.services.util.ServicesSubstitution;
import com.mitevan.services.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Copies one or more records from a source repository to a target repository using a user defined SQL query.
 * 
 * The BIC will:
 * 1. Select records from the source repository to be copied by a custom sql query. The sql query will return
 * a) the Internal record id of the records to be copied in the first column
 * b) if the records are to be updated, the Internal record id of the records to be updated in the target repository (column 2 of the query)
 * c) Any additional columns that may be referenced by the attribute override values
 * 
 * 2. The Bic then reads each source record and copies the attributes that are also defined
 * in the target repository, skipping filtered attributes and applying any configured attribute overrides.
 * 
 */
public class SqlCopyRepositoryRecordsBic extends BaseCalloutBic implements CustomCalloutBic {

	ServicesProperties servicesProperties = ServicesProperties.getInstance();

	// Parameter value, whether or not repository record is to be created or updated.
	private static final String PARM_CREATE_RECORD = "createRecord";
	// Parameter value, whether or not the trigger is to be enabled once records are copied
	private static final String PARM_ENABLE_TRIGGER = "enableTrigger";

	/**
	 * Number of rows returned by the SQL query.
	 */
	static private final String SQL_NUM_ROWS = "sql_num_rows";
	static private final String SQL_QUERY = "sql_query";
	static private final String SOURCE_REPO_NAME = "sourceRepoName";
	static private final String TARGET_REPO_NAME = "targetRepoName";
	static private final String VALIDATE_AFTER_COPY = "validateAfterCopy";

	// A list of all the copy attributes
	static private final String COPY_ATTRIBUTES = "copyAttributes";

	// Detailed error message if copyStatus is FAIL.
	static private final String COPY_MESSAGE = "copyMessage";
	// Output attribute value for copyStatus (SUCCESS or FAIL).
	static private final String COPY_STATUS = "copyStatus";
	// Output attribute value, number of the records copied
	static private final String COPY_NUM_ROWS = "copy_num_rows";

	// Name of attribute(s) to filter from the copy
	static private final String FILTER_ATTRIBUTES = "filterAttributes";

	/**
	 * Maximum number of attribute(s) to set to explicit value(s).
	 * These attributes override any of their corresponding values from the source
	 */
	static private final int MAX_ATTRIBUTES = 20;

	static private final String CHANNEL_SQL_COPY_BIC = "SQL COPY BIC";

	/**
	 * Return a simple description of this callout.
	 * 
	 * @return the description of this callout.
	 */
	public String getDescription() {
		return "Copies one or more records identified by a SQL query from the designated source " +
				"repository to the designated target repository.  By default, all attributes are " +
				"copied.  Optionally, some attributes may be specified to be inhibited and others " +
				"may be altered by specifying the attributes by name and their new value.  " +
				"The process returns the number of rows read from the query and " +
				"the number of records successfully copied.";
	}

	/**
	 * Identify the input parameters for this BIC and designate whether each
	 * parameter is optional or required. {@inheritDoc}
	 */
	public void setInputParameters() {
		addInputParameter(SQL_QUERY, 
				"Defines the SQL query to execute against the Enable database. " +
				" The query may contain multiple result columns.  " + 
				"The first column must be the InternalRecordId of the source repository record.  " +
				"If updating records, the second column must contain the " +
				"InternalRecordId of the target record.  By requiring the target record's " +
				"InternalRecordId to be specified gives maximum flexibility in how the source and " +
				"target records are connected.  If the target InternalRecordId is not defined, " +
				"the record will be created (if the copy should only update existing records, " +
				"the query must not return any rows where the second column is null.  " +
				"Any additional columns can be used to alter the values being overridden " +
				"as defined in attrName and attrValue.  " +
				"NOTE:  To use percent signs in the actual SQL query (e.g., wildcard in LIKE statement), " +
				"precede each with a backslash character.  For example:  " +
				"WHERE myColumn LIKE '\\%something\\%'.  " +
				"A quoted value that references a work item property is passed as a query parameter, " +
				"so the property value may contain single quotes; curly braces around the reference " +
				"are optional.  For example:  WHERE myColumn LIKE '%myProperty%' or LIKE '{%myProperty%}'.",
				null, null, null, true, 1, null);

		addInputParameter(SOURCE_REPO_NAME,
				"The source repository name",
				null, null, null, true, 1, null);

		addInputParameter(TARGET_REPO_NAME,
				"The target repository name",
				null, null, null, true, 1, null);

		addInputParameter(
				PARM_CREATE_RECORD,
				"Create a new record if 'true'.  "
						+ "Otherwise, update an existing record as identified by the second result "
						+ "column returned by the query.  If the second column is null, "
						+ "a new record will be created.",
				OPTIONS_TRUE_FALSE, null, "false", true, 1, null);

		addInputParameter(
				PARM_ENABLE_TRIGGER,
				"Activate trigger on target repository if true", OPTIONS_TRUE_FALSE, null, "true", true, 1, null);

		String[] yesNochoices = {"Yes", "No"};
		addInputParameter(
				COPY_ATTRIBUTES,
				"Pipe-delimited list of attributes to be copied from the souurce record. " +
				" If empty, include all attributes (except if any are defined in " +
				FILTER_ATTRIBUTES + ").  If defined, " + FILTER_ATTRIBUTES + 
				" is ignored.",
				null, null, null, false, 1, null);
		
		addInputParameter(
				FILTER_ATTRIBUTES,
				"Pipe-delimited list of attributes to be filtered out of the " +
				"copy (i.e., not transferred from the source record.  " +
				"Only valid if " + COPY_ATTRIBUTES + " not defined.",
				null, null, null, false, 1, null);

		addInputParameter(
				VALIDATE_AFTER_COPY,
				"Validate the records after they have been copied if " +
				"Yes (default is No)", yesNochoices, null, "No", false, 1, null);

		addInputParameter(
				"attrName",
				"Name of attribute to be updated.  If this attribute is transferred " +
				"from the source record, it will be overridden by the corresponding value.",
				null, null, null, false, SqlCopyRepositoryRecordsBic.MAX_ATTRIBUTES, "attributes");
		addInputParameter(
				"attrValue",
				"Value for attribute to be updated.  This may include any combination of " +
				"literals, work item property references, or SQL result column references.",
				null, null, null, false, SqlCopyRepositoryRecordsBic.MAX_ATTRIBUTES,
				"attributes");
	}

	/**
	 * Identify the output parameters for this BIC. {@inheritDoc}
	 */
	public void setOutputParameters() {
		addOutputParameter(
				COPY_STATUS,
				"Results of copy operation (SUCCESS or FAIL)");
		addOutputParameter(
				COPY_MESSAGE,
				"Detailed error message if copyStatus is FAIL");
		addOutputParameter(
				SQL_NUM_ROWS,
				"Number of rows returned by the SQL query");
		addOutputParameter(
				COPY_NUM_ROWS,
				"Number of rows copied");
	}

	/**
	 * Main routine for processing work item. {@inheritDoc}
	 */
	public boolean processWorkItem(Work work, 
			HashMap<String, String> inputProperties, 
			HashMap<String, String> outputParameters,
			StringBuffer errors) {

		BsessionEpimHelper bsessionEpimHelper = BsessionEpimHelper.getInstance();
		boolean noFatalError = true;

		logDebug(CHANNEL_SQL_COPY_BIC, 
				"Inside SqlCopyRepositoryRecordsBic.processWorkItem.processWorkItem.");

		String sql = getParameter(inputProperties, SQL_QUERY, null);
		ArrayList<String> sqlValues = new ArrayList<String>();
		sql = bindQuotedProperties(work, SQL_QUERY, sql, sqlValues);
		logDebug(CHANNEL_SQL_COPY_BIC, "Pre-escape SQL=" + sql);
		sql = StringUtils.escapeQuotedValues(sql, "{", "}");
		logDebug(CHANNEL_SQL_COPY_BIC, "Post-escape SQL=" + sql);

		String sourceRepoName = getParameter(inputProperties, SOURCE_REPO_NAME, null );
		String targetRepoName = getParameter(inputProperties, TARGET_REPO_NAME, null );

		String createRecordStr = getParameter(inputProperties, PARM_CREATE_RECORD, "false");
		boolean createRecord = (createRecordStr.equals("true") ? true : false);
		String enableTriggerStr = getParameter(inputProperties, PARM_ENABLE_TRIGGER, "true");
		boolean enableTrigger = (enableTriggerStr.equals("true") ? true : false);
		
		String validateAfterCopyStr = getParameter(inputProperties, 
				VALIDATE_AFTER_COPY, "No");
		boolean validateAfterCopy = validateAfterCopyStr.equals("Yes");

		String copyAttributesList = getParameter(inputProperties, COPY_ATTRIBUTES, null);
		String[] copyAttributes = null;
		if ((copyAttributesList != null) && (copyAttributesList.trim().length() > 0)) {
			copyAttributes = copyAttributesList.split("\\|");
		}
		
		if (copyAttributes == null) {
			copyAttributes = bsessionEpimHelper.allAttributesForRepository(sourceRepoName);
		}

		String filterAttributesList = getParameter(inputProperties, 
				FILTER_ATTRIBUTES, null);
		String[] filterAttributes = null;
		HashSet filterAttributesSet = new HashSet();
		if ((filterAttributesList != null) && (filterAttributesList.trim().length() > 0)) {
			filterAttributes = filterAttributesList.split("\\|");
			for (int filterIndex = 0; filterIndex < filterAttributes.length; filterIndex++) {
				filterAttributesSet.add(filterAttributes[filterIndex]);
			}
		}

		HashMap override = new HashMap();
		for (int i=0; i < MAX_ATTRIBUTES; i++) {
			String attributeName = getParameter(inputProperties, "attrName" + i, null);
			String attributeValue = getParameter(inputProperties, "attrValue" + i, null);
			if ((attributeName != null) && (attributeName.trim().length() > 0)) {
				override.put(attributeName, attributeValue);
			}
		}

		int copyCount = 0;
		int sqlCount = 0;
		boolean fatalError = false;
		boolean hasErrors = false;
		DBQuery dbQuery = dbQueryPool.getQuery();
		StringBuffer errorBuffer = new StringBuffer();

		try {
			// Get all the valid attributes for target repository
			// There is no way to use the API to pull records without pulling the attributes.
			// If none specified, all attributes are pulled.  Since only target attributes are
			// needed in the target record, create a set of valid target attibutes to use for
			// confirmation.
			String[] ta = bsessionEpimHelper.allAttributesForRepository(targetRepoName);
			HashSet<String> targetAttributes = new HashSet<String>();
			if (ta != null) {
				targetAttributes = new HashSet<String>(Arrays.asList(ta));
			}

			logDebug(CHANNEL_SQL_COPY_BIC, "Copy SQL=" + sql);
			dbQuery.setSql(sql);
			dbQuery.clearParameters();
			for (String value : sqlValues) dbQuery.addParameter(value);

			try {
				DBResultSet results = sqlValues.isEmpty() ? dbQuery.executeQuery() : dbQuery.executePreparedQuery(-1);
				// Loop through each record that resulted from the query
				if (results != null) {
					int row = 0;
					sqlCount = results.getRowCount();

					while (results.next()) {
						// Hashmap for setting target attributes
						HashMap update = new HashMap();
						// Hashmap for replacing results values
						HashMap rowMap = new HashMap();

						String sourceId = results.getString(0);
						String targetId = null;
						if (results.getColumnCount() > 1) {
							targetId = results.getString(1);
						}
						for (int c = 0; c < results.getColumnCount(); c++) {
							rowMap.put(results.getColumnName(c), results.getString(c));
						}
						
						Hashtable<String, String> item = bsessionEpimHelper.getItemByKey(sourceRepoName, 
								"itemId", sourceId, copyAttributes);

						if (item != null) {
							row++;

							// Copy the source attributes that exist in the target and are not filtered out
							Iterator<String> attr = item.keySet().iterator();
							while (attr.hasNext()) {
								String attributeName = attr.next();
								// NOTE:  Don't take out the filterAttributesSet check even though it
								// should be caught by the targetAttributes check.
								if (!filterAttributesSet.contains(attributeName) &&
										targetAttributes.contains(attributeName)) {
									String value  = item.get(attributeName);
									update.put(attributeName, value);
								}
							}

							// Override updated attributes with explicitly set values in BIC configuration
							for (int attrIndex = 0; attrIndex < MAX_ATTRIBUTES; attrIndex++) {
								String attributeName = getParameter(
										inputProperties, 
										"attrName" + attrIndex, null);
								String aVal = getParameter(inputProperties, 
										"attrValue" + attrIndex, null);
								String value = 
									ServicesSubstitution.substituteParameters(
											rowMap, "attrValue" + attrIndex, aVal);
								if ((attributeName != null) && (attributeName.trim().length() > 0) &&
										targetAttributes.contains(attributeName))  {
									update.put(attributeName, value);
								}
							}

							StringBuffer sbuf = new StringBuffer();

							// Update the target record when not creating and a target ID was returned;
							// otherwise create a new record.
							if (!createRecord && targetId != null) {
								HashMap key = new HashMap();
								key.put("itemId", targetId);
								if (targetId != null) {
									logDebug(CHANNEL_SQL_COPY_BIC, "Updating record: " + update);
									if (bsessionEpimHelper.updateItemByKey(targetRepoName, "itemId",
											targetId, update, enableTrigger, true, sbuf)) {
										copyCount++;
										if (validateAfterCopy) {
											bsessionEpimHelper.validateItem(targetRepoName, targetId);
										}
									} else {
										logError("Failed to update record with targetId=" + targetId +
												" from sourceId=" + sourceId + " row=" + row + ": " + sbuf);
										errors.append("Failed to update record with targetId=" + targetId +
												" from sourceId=" + sourceId + " row=" + row + ": " + sbuf +
												";  ");
										hasErrors = true;
									}
								}
							} else {
								logDebug(CHANNEL_SQL_COPY_BIC, "Creating record: " + update);
								long id = bsessionEpimHelper.createItem(targetRepoName, update, enableTrigger, sbuf);
								if (id > 0) {
									copyCount++;
									if (validateAfterCopy) {
										bsessionEpimHelper.validateItem(targetRepoName, "" + id);
									}
								} else {
									logError("Failed to create record from sourceId=" + sourceId +
											" row=" + row + ": " + sbuf);
									errors.append("Failed to create record from sourceId=" + sourceId +
											" row=" + row + ": " + sbuf + ";  ");
									hasErrors = true;
								}
							}
						} else {
							logError("Failed to retrieve item with sourceId=" + sourceId);
							errors.append("Failed to retrieve item with sourceId=" + sourceId + ";  ");
							hasErrors = true;
						}
					}
				} else {
					logError("Query returned no results.");
					errors.append("Query returned no results;  ");
					hasErrors = true;
				}

			} catch (Exception e) {
				logError("Failed to execute query: " + sql + ": " + e.getMessage());
				errors.append("Failed to execute query: " + sql + ": " + e.getMessage() + ";  ");
				hasErrors = true;
				dbQuery.close();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			errorBuffer.append(new StringBuffer("Unexpected error: " + ex.getMessage()));
			logError("Unexpected error: " + ex.getMessage());
			noFatalError = false;
			hasErrors = true;
		}

		dbQueryPool.freeQuery(dbQuery);

		if (hasErrors) {
			outputParameters.put(COPY_STATUS, "FAIL");
			outputParameters.put(COPY_MESSAGE, "Failed to copy the repository data. Errors - "
					+ errorBuffer.toString());

			logError( "Failed to copy the repository. Errors -"  + errorBuffer.toString());
		} else {
			logDebug(CHANNEL_SQL_COPY_BIC, "Repo Data Copy - successful!");
			outputParameters.put(COPY_STATUS, "SUCCESS");
			outputParameters.put(COPY_MESSAGE, "Repo Data Copy - successful");
			outputParameters.put(SQL_NUM_ROWS, "" + sqlCount);
			outputParameters.put(COPY_NUM_ROWS, "" + copyCount);
		}
		return noFatalError;
	}
}
