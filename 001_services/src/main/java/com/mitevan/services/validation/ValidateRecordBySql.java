package com.mitevan.services.validation;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.validation.BaseCustomValidationAction;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
* Runs a configured SQL query for the item being validated.  Each <i>?</i> in the SQL
* is bound as a parameter to the value of the next configured attribute (a quoted <i>'?'</i> as well).
* If the query returns a row whose first column is not blank, that value is appended
* as the error message and the validation fails.
*
* Property Hash required:
*	<li>sqlExpression - SQL with optional inserts as denoted by ?
*
* The following properties are optional.
*	<li>attributeName1-5 - data from item currently being processed that is then placed in the sql expression,
		one value per <i>?</i>, in order.
*
*/
public class ValidateRecordBySql extends BaseCustomValidationAction {

	private final static String SQL_EXPRESSION = "sqlExpression";
	private final static String ATTRIBUTE_NAME = "attributeName";
	private final static int NUM_ATTRIBUTES = 5;

	private static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

	static final String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
	static final String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
	static final String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
	static final String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");

	protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

	public Collection getPropertyKeyList() throws Exception {
		ArrayList propertyList = new ArrayList();
		propertyList.add(SQL_EXPRESSION);
		for (int i=0; i<NUM_ATTRIBUTES; ++i) {
			propertyList.add(ATTRIBUTE_NAME+(i+1));
		}
		if (debugEnabled) {
			logger.severe("ValidateRecordBySql.getPropertyKeyList: "+propertyList);
		}

		return propertyList;
	}

	public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap propertyHash, StringBuffer errMsg) throws Exception {
		long systemTime = System.currentTimeMillis();
		long elapsedTime = 0;
		boolean valid = true;

		if (debugEnabled) {
			logger.severe("ValidateRecordBySql.validate: attrName="+attrName+
			              " attrValue="+attrValue+
			              " itemData="+itemData+
			              " propertyHash = "+propertyHash);
		}

		/* The SQL expression is required */
		String sqlExpression = (String)propertyHash.get(SQL_EXPRESSION);
		if ((sqlExpression == null) || (sqlExpression.length() == 0)) {
			errMsg.append("Property "+SQL_EXPRESSION+" not defined in rule.");
			return false;
		}

		/* Determine number of attributes specified for use in SQL */
		String[] attribute = new String[NUM_ATTRIBUTES];
		int actualAttributes = 0;
		for (int i=0; i<NUM_ATTRIBUTES; ++i) {
			attribute[i] = (String)propertyHash.get(ATTRIBUTE_NAME+(i+1));
			if ((attribute[i] == null) || (attribute[i].length() <= 0)) {
				break;
			}
			++actualAttributes;
		}

		/* Get the attributes' values */
		String[] attributeValue = new String[actualAttributes];
		ArrayList attributes = new ArrayList();
		for (int i=0; i<actualAttributes; ++i) {
			attributes.add(attribute[i]);
		}
		HashMap values = itemData.getDataByFormatAttrName(attributes);
		for (int i=0; i<actualAttributes; ++i) {
			attributeValue[i] = (String)values.get(attribute[i]);
		}

		/* Replace ? in sqlExpression with parameters for data retrieved from attributes: a quoted '?' becomes the
		 * parameter itself, a ? inside a longer quoted literal is concatenated into it */
		StringBuffer sql = new StringBuffer();
		int attributeIndex = 0;
		boolean quoted = false;
		sqlExpression = sqlExpression.replaceAll("(?<!')'\\?'(?!')", "?");
		for (int i=0; i<sqlExpression.length(); ++i) {
			char c =sqlExpression.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			}
			if (c == '?') {
				if (attributeIndex >= actualAttributes) {
					errMsg.append("SQL Expression has more insert points than defined attributes.");
					return false;
				}
				attributeIndex++;
				sql.append(!quoted ? "?" : servicesProperties.getConfig("database.type", "MSSQL").equals("PostgreSQL") ? "' || ? || '" : "' + ? + '");
			} else {
				sql.append(c);
			}
		}
		if (attributeIndex < actualAttributes) {
			errMsg.append("SQL Expression has fewer insert points than defined attributes.");
			return false;
		}

		/* Query */
		DBQuery dbQuery = dbQueryPool.getQuery();
		DBResultSet results = null;
		String sqlError = null;
		try {
			if (debugEnabled) {
				logger.severe("ValidateRecordBySql: sql="+sql);
			}
			dbQuery.setSql(sql.toString());
			dbQuery.clearParameters();
			for (int i=0; i<attributeIndex; ++i) {
				dbQuery.addParameter(attributeValue[i]);
			}
			results = dbQuery.executePreparedQuery(-1);
			if (results != null) {
				if (results.next()) {
					sqlError = results.getString(0);
				}
			}
		} catch (Exception e) {
			logger.severe("Failed to process deletion query: "+sql, e);
			dbQuery.close();
			errMsg.append("SQL Execution Failed (see log).");
			valid = false;
		}

		/* Check return value */
		if ((sqlError != null) && (sqlError.trim().length() > 0)) {
			errMsg.append(sqlError);
			valid = false;
		}

		/** Release connection back to the pool. */
		dbQueryPool.freeQuery(dbQuery);

		/* Dump timing data if requested */
		if (debugEnabled) {
			elapsedTime = System.currentTimeMillis() - systemTime;
			logger.severe("ValidateRecordBySql:" + attrName + " Total Elapsed Time: " + elapsedTime+
			              "attrName="+attrName+
			              " attrValue="+attrValue);
		}

		return valid;
	}

	public static void main(String[] args) {
	}
}
