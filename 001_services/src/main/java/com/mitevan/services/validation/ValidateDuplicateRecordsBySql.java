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
 * Validates a record by running a user-supplied SQL expression that counts matching records.
 * The values of the configured attributes fill the '?' insert points of the expression, and
 * exactly one matching record is expected.
 */

public class ValidateDuplicateRecordsBySql extends BaseCustomValidationAction {

    // Static configuration

    private static final String SQL_EXPRESSION = "sqlExpression";
    private static final String ATTRIBUTE_NAME = "attributeName";
    private static final int NUM_ATTRIBUTES = 5;
    private static final String USER_MESSAGE = "userMessage";

    private static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

    static final String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    static final String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
    static final String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    static final String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
    protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

    /**
     * Returns the list of property definitions.
     *
     * @return list of property keys necessary to configure this validator.
     */

    public Collection getPropertyKeyList() throws Exception {
        ArrayList propertyList = new ArrayList();

        propertyList.add(SQL_EXPRESSION);
        for (int i=0; i<NUM_ATTRIBUTES; i++)
            propertyList.add(ATTRIBUTE_NAME + (i + 1));

        propertyList.add(USER_MESSAGE);

        if (debugEnabled)
            logger.severe("ValidateDuplicateRecordsBySql.getPropertyKeyList: " + propertyList);

        return propertyList;
    }

    /**
     * Method that runs this validation routine.  The given attribute value is tested; if the routine returns true the
     * validation passed, otherwise it failed.
     *
     * @param attrName attribute to validate.
     * @param attrValue current value of the attribute.
     * @param itemData all attribute data for the item (used to look up the configured attribute values).
     * @param propertyHash current values for the properties defined by getPropertyKeyList().
     * @param errMsg used to return error messages via the StringBuffer append() method (may be long messages so we use StringBuffer instead of String).
     * @return true if the validation passes, false otherwise.
     */

    public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap propertyHash, StringBuffer errMsg) throws Exception {

        long systemTime = System.currentTimeMillis();
        long elapsedTime = 0;

        boolean valid = true;
        HashMap businessKey = new HashMap();

        if (debugEnabled)
            logger.severe("ValidateDuplicateRecordsBySql.validate: attrName=" + attrName + " attrValue=" + attrValue + " itemData=" + itemData + " propertyHash = " + propertyHash);

        // Handle optional aspects of this rule...

        if (attrValue == null || attrValue.length() == 0)
            return true;

        // Make sure the SQL expression is defined...

        String sqlExpression = (String)propertyHash.get(SQL_EXPRESSION);
        if (sqlExpression == null || sqlExpression.length() == 0) {
            errMsg.append("Property " + SQL_EXPRESSION + " not defined in rule.");
            return false;
        }

        // Pull out up to NUM_ATTRIBUTES attribute names...

        String[] attribute = new String[NUM_ATTRIBUTES];
        int actualAttributes = 0;

        for (int i=0; i<NUM_ATTRIBUTES; i++) {
            attribute[i] = (String)propertyHash.get(ATTRIBUTE_NAME + (i+1));
            if (attribute[i] == null || attribute[i].length() <= 0)
                break;
            actualAttributes++;
        }

        // Grab the error message for the rule:

        String errorMessage = (String)propertyHash.get(USER_MESSAGE);
        if (errorMessage == null || errorMessage.length() == 0) {
            errMsg.append("Property " + USER_MESSAGE + " not defined in rule.");
            return false;
        }

        // Pull the current values for all attributes...

        String[] attributeValue = new String[actualAttributes];

        ArrayList attributes = new ArrayList();
        StringBuffer badAttributesMsg = new StringBuffer(); // attributes missing data

        for (int i=0; i<actualAttributes; i++) {
            attributes.add(attribute[i]);
        }

        HashMap values = itemData.getDataByFormatAttrName(attributes);

        for (int i=0; i<actualAttributes; i++) {
            attributeValue[i] = (String)values.get(attribute[i]);
            if (attributeValue[i] == null || attributeValue[i].length() == 0) {
                if (badAttributesMsg.length() > 0)
                    badAttributesMsg.append(", ");
                badAttributesMsg.append(attribute[i]);
            } else {
                businessKey.put(attribute[i], attributeValue[i]);
            }
        }

        if (badAttributesMsg.length() > 0) {
            errMsg.append("No value defined for attributes: " + badAttributesMsg);
            return false;
        }

        // Build the SQL expression from the user input, substituting each '?' with a parameter for the next attribute
        // value (a quoted '?' becomes the parameter itself, a '?' inside a longer quoted literal is concatenated into it)...

        StringBuffer sql = new StringBuffer();
        int attributeIndex = 0;
        boolean quoted = false;
        sqlExpression = sqlExpression.replaceAll("(?<!')'\\?'(?!')", "?");

        for (int i=0; i<sqlExpression.length(); i++) {
            char c = sqlExpression.charAt(i);
            if (c == '\'')
                quoted = !quoted;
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

        DBQuery dbQuery = dbQueryPool.getQuery();
        DBResultSet results = null;
        long rowCount = 0;

        try {
            if (debugEnabled)
                logger.severe("ValidateDuplicateRecordsBySql: sql=" + sql);

            dbQuery.setSql(sql.toString());
            dbQuery.clearParameters();
            for (int i=0; i<attributeIndex; i++)
                dbQuery.addParameter(attributeValue[i]);
            results = dbQuery.executePreparedQuery(-1);

            if (results != null) {
                if (results.next()) {
                    try {
                        rowCount = Long.parseLong(results.getString(0));
                    } catch (Exception e) {
                        errMsg.append("SQL Execution did not return a row count: " + e.getMessage());
                        valid = false;
                    }
                } else {
                    errMsg.append("SQL Execution did not return any results.");
                }
            }
        } catch (Exception e) {
            // Send the exception to the log and return a generic message
            logger.severe("Failed to process deletion query: " + sql, e);
            dbQuery.close();

            errMsg.append("SQL Execution Failed (see log).");
            valid = false;
        }

        dbQueryPool.freeQuery(dbQuery);

        if (valid && rowCount != 1) {
            errMsg.append(rowCount + " record(s) " + errorMessage);
            valid = false;
        }

        if (debugEnabled) {
            elapsedTime = (System.currentTimeMillis() - systemTime);
            logger.severe("ValidateDuplicateRecordsBySql:" + attrName + " Total Elapsed Time: " + elapsedTime + "attrName=" + attrName + " attrValue=" + attrValue);
        }

        return valid;
    }

    public static void main(String args[]) {
    }
}
