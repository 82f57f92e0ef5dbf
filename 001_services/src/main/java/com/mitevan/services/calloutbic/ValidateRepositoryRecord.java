package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.EpimHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Used to validate a single repository record based on specified validation level or explicit list of attributes that
 * must remain valid.  Defaults to requiring entire record to be valid.
 */
public class ValidateRepositoryRecord extends BaseCalloutBic {
	/** Group code used to determine applicable conditions */
    private static final String GROUP_CONDITIONS = "conditions";

    /** Max number of attributes to be validated */
    private static final int MAX_ATTRIBUTES = 40;

    /** Parameter containing name of the attribute to be validated */
    private static final String PARM_ATTRIBUTE_NAME = "attribute_name";

    /** Parameter containing flag determining whether warnings should be ignored  */
    private static final String PARM_ALLOW_WARNINGS = "allow_warnings";

    /** Parameter containing validation errors returned by validation rules */
    private static final String PARM_VALIDATION_ERRORS = "validationErrors";

	/** Parameter containing short validation error message */
	private static final String PARM_ERROR_MSG_SHORT = "errorMsgShort";

    /** Parameter containing HTML formatted validation error message */
    private static final String PARM_ERROR_MSG_HTML = "errorMsgHtml";

	/** Parameter containing short, HTML formatted validation error message */
	private static final String PARM_ERROR_MSG_HTML_SHORT = "errorMsgHtmlShort";

    /** Parameter controlling whether validation level and rule name are stripped from error messages */
    private static final String PARM_USE_SHORT_MESSAGES = "useShortMessages";

    /** Applicable values for true/false parameters */
	private final static String TRUE_FALSE[] = { "true", "false" };

    /** Parameter used to determine applicable validation level */
	private static final String PARM_VALIDATION_LEVEL = "validationLevel";

	/** List of valid validation levels */
	private final static String VALIDATION_LEVELS[] = { "A", "B", "C", "D", "E" };

	private static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	


	/**
	 * Provides a description of this operation and its overall purpose.
	 *
	 * @return String representation of this helper function for inclusion in documentation
	 */
	public String getDescription() {
		return ("Validates the repository record identified by the ID parameter.  "
				+ "Optionally lists the attributes that must not have validation errors in order to be considered valid.  "
				+ "Optionally relies on validation level to determine which validation level errors apply.  "
				+ "Otherwise, requires the entire record to pass validation.");
	}


	@Override
	public void setInputParameters() {
		addInputParameter("repositoryName", "Name of repository containing record(s) to be validated.", null, null, null, true, 1, null);
		addInputParameter("ID", "Internal ID of the repository record to be validated.", null, null, null, false, 1, null);
		addInputParameter(PARM_VALIDATION_LEVEL, "Validation level to be applied where A is the highest and E is the lowest.  "
				+ "Selection of a level implies inclusion of all lower levels.  "
				+ "Note:  Enable may have the validation levels relabeled.  Consult the sharedConfig.properties file to determine "
				+ "the appropriate level by letter.", VALIDATION_LEVELS, null, null, false, 1, null);
		addInputParameter(PARM_USE_SHORT_MESSAGES, "Strip out validation level and rule name from error messages if true.", TRUE_FALSE, null, "false", false, 1, null);
		addInputParameter(PARM_ALLOW_WARNINGS, "Ignore warning validation errors if true", OPTIONS_TRUE_FALSE, null, "false", true, 1, null);
		addInputParameter(PARM_ATTRIBUTE_NAME, "Name of attribute that must be valid if entire record does not have to pass validation.  If no attributes are listed, then the record may not have any validation errors.", null, null, null, false, MAX_ATTRIBUTES, "attributes");
	}

	/**
	 * Sets the parameters that will be available to the workflow post operation.
	 */
	public void setOutputParameters() {
		addOutputParameter("isValid", "Repository records are valid if 'true'");
		addOutputParameter("errorMsg", "Details of why the record(s) are not valid.  Identifies each item by attribute name and the condition(s) that failed.");
		addOutputParameter(PARM_ERROR_MSG_HTML, "Details of why the record(s) are not valid in HTML table format.  Identifies each item by primary key and the condition(s) that failed.");
	}

	/**
	 * Performs the actual validation work.
	 *
	 * @param work         work item enumerated from the work queue
	 * @param inputProperties mapping of parameter codes to submitted values
	 * @param outputParameters outputs to the processing results to be communicated to the rules engine
	 * @param errors       string buffer for issues that should be appended to the audit log
	 *
	 * @return true if the work item has been successfully processed, false if an actual error occurred
	 */
	public boolean processWorkItem(Work work, HashMap<String, String> inputProperties, HashMap<String, String> outputParameters,
			StringBuffer errors) {
		EpimHelper epimHelper = EpimHelper.getInstance();
		boolean validationProcessed = true;

		// Get parameters
		String repositoryName = getParameter(inputProperties, "repositoryName", null);
		String itemId = getParameter(inputProperties, "ID", null);
		String validationLevel = getParameter(inputProperties, PARM_VALIDATION_LEVEL, null);
		HashMap<String, Integer> validationLevelMap = new HashMap<String, Integer>();
		// -1 means no level filtering. It also stays -1 when the given level matches none of A to
		// E.
		int applicableLevel = -1;
		if (validationLevel != null) {
			for (int i = 0; i < VALIDATION_LEVELS.length; i++) {
				if (validationLevel.equals(VALIDATION_LEVELS[i]))
					applicableLevel = i;
				// Keys are the configured label for each level, defaulting to the letter, so level
				// names parsed from error text still match after relabeling. If level b is
				// configured as X, then X maps to 1.
				String levelLabel = servicesProperties.getConfig("validation.job.level." + VALIDATION_LEVELS[i].toLowerCase(),
						VALIDATION_LEVELS[i]);
				validationLevelMap.put(levelLabel, new Integer(i));
			}
		}
		logDebug("Callout BIC", "Validation Level Map=" + validationLevelMap);

		// Any value other than exactly "true" counts as false.
		boolean useShortMessages = getParameter(inputProperties, PARM_USE_SHORT_MESSAGES, "false").equals("true");

		// Determine whether warnings are ignored
		boolean allowWarnings = getParameter(inputProperties, PARM_ALLOW_WARNINGS, "false").equals("true");

		// Get list of attributes that must be valid
		HashSet<String> validAttributes = new HashSet<String>();
		// All 40 slots are scanned, so gaps are allowed. An empty set means every attribute must
		// be valid.
		for (int p = 0; p < MAX_ATTRIBUTES; p++) {
			String attributeName = getParameter(inputProperties, PARM_ATTRIBUTE_NAME + p, null);
			if ((attributeName != null) && (attributeName.trim().length() > 0)) {
				validAttributes.add(attributeName);
			}
		}

		boolean hasError = false;
		TreeMap validationErrors = new TreeMap();
		StringBuffer errorMessage = new StringBuffer();
		StringBuffer errorMessageHtml = new StringBuffer();
		// The table is opened before any errors are known, but it is only published when hasError
		// is set.
		errorMessageHtml.append("<TABLE border=\"1\"><TR><TH>Attribute</TH><TH>Error</TH></TR>");

		// Get record
		if ((itemId != null) && (itemId.trim().length() > 0)) {
			validationErrors = epimHelper.validateItem(repositoryName, itemId);
			// With warnings allowed, a stored HAS_ERROR_IND of 1 or less discards every error,
			// including those on listed attributes. A missing row only logs and keeps the errors.
			// A query failure returns false but still evaluates the errors.
			if (allowWarnings) {
				// Clear the errors if the record has no error-level failures
				DBQuery dbQuery = getQuery();
				dbQuery.setSql(
						"select case when HAS_ERROR_IND <= 1 then 'true' else 'false' end as noError from B_MASTER_REPOSITORY_ITEM where item_id = '"
								+ itemId.trim().replace("'", "''") + "'");
				try {
					DBResultSet results = dbQuery.executeQuery();
					if ((results != null) && results.next()) {
						String noError = results.getString(0);
						if (noError.equals("true"))
							validationErrors = new TreeMap();
					}
					else
						logError("Query validation status returned no results for SQL=" + dbQuery.getSql());
				}
				catch (Exception e) {
					logError("Failed to query validation status using SQL=" + dbQuery.getSql() + ": " + e.getMessage());
					validationProcessed = false;
					dbQuery.close();
				}
				freeQuery(dbQuery);
			}

			if (validationErrors.size() > 0) {
				// Iterate through error list
				Iterator attribute = validationErrors.keySet().iterator();
				while (attribute.hasNext()) {
					String attributeName = (String) attribute.next();
					String validationError = (String) validationErrors.get(attributeName);
					boolean applicableError = true;

					// Expects text shaped like "Failed Level B rule R1: missing", where the label
					// is the text between "Failed Level " and " rule". Errors whose level index is
					// below applicableLevel are ignored, so choosing C (index 2) drops A and B
					// errors. Labels not found in the map stay applicable.
					if ((applicableLevel > -1) && validationError.startsWith("Failed Level")) {
						int ruleIndex = validationError.indexOf(" rule");
						if (ruleIndex > 0) {
							String levelName = validationError.substring("Failed Level ".length(), ruleIndex);
							logDebug("Callout BIC", "Found levelName='" + levelName + "'");
							Integer levelNumber = validationLevelMap.get(levelName);
							if ((levelNumber != null) && (levelNumber < applicableLevel)) {
								applicableError = false;
							}

							if (useShortMessages) {
								// This keeps the text after the first colon that follows " rule",
								// so "Failed Level B rule R1: missing" becomes " missing". If the
								// colon is the last character, the result is ":".
								int errorIndex = validationError.indexOf(":", ruleIndex);
								if (errorIndex > 0) {
									if (errorIndex + 1 < validationError.length())
										errorIndex++;
									validationError = validationError.substring(errorIndex);
								}
							}
						}
					}

					// An error counts only if its level applies and either no attributes were
					// listed or this attribute is listed.
					if (applicableError && ((validAttributes.size() == 0) || (validAttributes.contains(attributeName)))) {
						hasError = true;
						errorMessageHtml.append("<TR><TD>" + attributeName + "</TD><TD>" + validationError + "</TD></TR>");
						if (errorMessage.length() > 0)
							errorMessage.append(";  ");
						errorMessage.append(attributeName + " - " + validationError);
					}
				}

			}
			errorMessageHtml.append("</TABLE>");
		}
		else {
			// hasError stays false here, so isValid is still written as "true". Only the false
			// return signals this case.
			validationProcessed = false;
			errors.append("Validation processing failed - No item identified.");
		}

		// Set the validation results
		if (hasError) {
			outputParameters.put("isValid", "false");
			outputParameters.put("errorMsg", errorMessage.toString());
			outputParameters.put(PARM_ERROR_MSG_HTML, errorMessageHtml.toString());
		}
		else {
			outputParameters.put("isValid", "true");
		}

		return (validationProcessed);

	}

}
