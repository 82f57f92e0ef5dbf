package com.mitevan.services.validation;

import com.mitevan.epim.shared.validation.BaseCustomValidationAction;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.services.common.ServicesProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
    ValidateDate:

    Validates that a date meets a set of criteria relative to a date or
    the current time.

    The configuration parameters for this routine are as follows:

    compareOperator:  Defines the comparison operator to compare the target value with the intended comparison time and date.  Must be one of the following:
                        <       Date and time must be before the compare date and time.
                        <=      Date and time must be before or equal to the compare date and time.
                        =       Date and time must be exactly equal to the compare date and time.
                        >=      Date and time must be after or equal to the compare date and time.
                        >       Date and time must be after the compare date and time.
                        <>      Date and time must not be the same as the compare date and time.

    compareAttribute:  Defines either the attribute that contains the comparison value or the special name CURRENT.
                       If the special name "CURRENT" is specified then the current date and time is used.

    compareDateFormat:   Format of the compare attribute's date string, uses SimpleDateFormat conventions (defaults to yyyy/MM/dd HH:mm:ss).

    compareDelta:  Either zero, when the compareAttribute value is used as the comparison value, or some number to add or subtract from the compareAttribute.

    compareDeltaUnits:   Defines the units to be used if compareDelta is specified.

    dateFormat:   Format of the input date string, uses SimpleDateFormat conventions (defaults to yyyy/MM/dd HH:mm:ss).

    errorMessage:  If value fails the comparison test then this message is returned as the reason for the failure.
*/

public class ValidateDate extends BaseCustomValidationAction {

    // Rule configuration parameter keys

    private static final String COMPARE_ATTRIBUTE = "compareAttribute (or CURRENT)";
    private static final String COMPARE_DELTA_UNITS = "compareDeltaUnits";
    private static final String COMPARE_DELTA = "compareDelta";
    private static final String COMPARE_OPERATOR = "compareOperator";
    private static final String ERROR_MESSAGE = "errorMessage";
    private static final String DATE_FORMAT = "dateFormat (yyyy/MM/dd HH:mm:ss)";
    private static final String COMPARE_DATE_FORMAT = "compareDateFormat (yyyy/MM/dd HH:mm:ss)";

    // Constants

    private static final String DEFAULT_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    // Static configuration

    private static final ServicesProperties mouserProperties = ServicesProperties.getInstance();
    private static Log log = LogFactory.getLog(ValidateDate.class);
    private static boolean debugEnabled = mouserProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

    private static String OP_LT = "<", OP_LTEQ = "<=", OP_EQ = "=", OP_GTEQ = ">=", OP_GT = ">", OP_NE="<>";
    private static String[] VALID_OPERATORS = new String[] {OP_LT, OP_LTEQ, OP_EQ, OP_GTEQ, OP_GT, OP_NE};
    private static String[] DELTA_UNITS = new String[] {"MINUTES", "HOURS", "DAYS", "WEEKS", "MONTHS", "YEARS"};
    private static int[] CALENDAR_UNITS = new int[] {Calendar.MINUTE, Calendar.HOUR, Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};

    private static String CURRENT = "CURRENT";

    /**
        Returns the list of property keys needed to configure this validation rule.
    */

    public Collection getPropertyKeyList() throws Exception {
        ArrayList propertyList = new ArrayList();

        propertyList.add(COMPARE_OPERATOR);
        propertyList.add(COMPARE_ATTRIBUTE);
        propertyList.add(COMPARE_DELTA);
        propertyList.add(COMPARE_DELTA_UNITS);
        propertyList.add(ERROR_MESSAGE);

        propertyList.add(DATE_FORMAT);
        propertyList.add(COMPARE_DATE_FORMAT);

        return propertyList;
    }

    /**
        Method that runs this validation routine.  The given attribute value is tested; if the routine returns true the
        validation passed, otherwise it failed.

        @param attrName attribute to validate.
        @param attrValue current value of the attribute.
        @param itemData all attribute data for the item (used to look up the compare attribute).
        @param propertyHash current values for the properties defined by getPropertyKeyList().
        @param errMsg used to return error messages via the StringBuffer append() method (may be long messages so we use StringBuffer instead of String).
        @return true if the validation passes, false otherwise.
    */

    public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap propertyHash, StringBuffer errMsg) throws Exception {

        if (debugEnabled)
            log.info("ValidateDate.validate(" + attrName + "=" + attrValue + " propertyHash=" + propertyHash);

        long systemTime = System.currentTimeMillis();
        long elapsedTime = 0;

        boolean valid = true;

        // Handle optional nature of this rule...

        if (attrValue == null || attrValue.length() == 0)
            return true;

        // Read and verify the rule configuration...

        String operator, compareAttribute, compareDeltaUnits, errorMessage, dateFormat, compareDateFormat;
        int deltaValue=0;

        // Check for a valid comparison operator:

        operator = (String)propertyHash.get(COMPARE_OPERATOR);
        if (operator == null || operator.trim().length() == 0) {
            errMsg.append("compareOperator not defined for rule;  ");
            valid = false;
        } else {
            boolean validOperator = false;
            for (int i=0; i<VALID_OPERATORS.length; i++) {
                if (operator.equals(VALID_OPERATORS[i])) {
                    validOperator = true;
                    break;
                }
            }
            if (!validOperator) {
                errMsg.append("compareOperator=" + operator + " operator must be one of: ");
                for (int i=0; i<VALID_OPERATORS.length; i++) {
                    if (i > 0) errMsg.append(", ");
                    errMsg.append(VALID_OPERATORS[i]);
                }
                errMsg.append(";  ");
                valid = false;
            }
        }

        // Verify the compare attribute...

        compareAttribute = (String)propertyHash.get(COMPARE_ATTRIBUTE);
        if (compareAttribute == null || compareAttribute.trim().length() == 0) {
            errMsg.append(COMPARE_ATTRIBUTE + " not defined for rule;  ");
            valid = false;
        }

        // Verify the compare difference value.  Note that it's allowed to be zero:

        String compareDelta = (String)propertyHash.get(COMPARE_DELTA);
        deltaValue = 0;
        if (compareDelta != null && compareDelta.trim().length() > 0) {
            try {
                deltaValue = Integer.parseInt(compareDelta);
            } catch (Exception e) {
                errMsg.append("compareDelta=" + compareDelta + " not a valid number;  ");
                valid = false;
            }
        }

        // Verify the compare units.  If no compare difference is defined we don't need to check this:

        compareDeltaUnits = (String)propertyHash.get(COMPARE_DELTA_UNITS);
        int deltaUnitIndex = -1;
        if (deltaValue != 0 && (compareDeltaUnits == null || compareDeltaUnits.trim().length() == 0)) {
            errMsg.append("compareDeltaUnits not defined for rule;  ");
            valid = false;
        } else if (deltaValue != 0) {
            for (int i=0; i<DELTA_UNITS.length; i++) {
                if (compareDeltaUnits.equalsIgnoreCase(DELTA_UNITS[i])) {
                    deltaUnitIndex = i;
                    break;
                }
            }
            if (deltaUnitIndex < 0) {
                errMsg.append("compareDeltaUnits=" + compareDeltaUnits + " must be one of: ");
                for (int i=0; i<DELTA_UNITS.length; i++) {
                    if (i > 0) errMsg.append(", ");
                    errMsg.append(DELTA_UNITS[i]);
                }
                errMsg.append(";  ");
                valid = false;
            }
        }

        errorMessage = (String)propertyHash.get(ERROR_MESSAGE);

        // Default error message:

        if (valid && (errorMessage == null || errorMessage.trim().length() == 0)) {
            String delta = "";
            if (deltaValue > 0)
                delta = "+" + deltaValue + "(" + compareDeltaUnits + ")";
            else if (deltaValue < 0)
                delta = deltaValue + "(" + compareDeltaUnits + ")";
            errorMessage = "Must be " + operator + " " + compareAttribute + delta;
        }

        // Date formats:

        dateFormat = (String)propertyHash.get(DATE_FORMAT);
        if (dateFormat == null || dateFormat.trim().length() == 0) {
            dateFormat = DEFAULT_DATE_FORMAT;
        }

        compareDateFormat = (String)propertyHash.get(COMPARE_DATE_FORMAT);
        if (compareDateFormat == null || compareDateFormat.trim().length() == 0) {
            compareDateFormat = DEFAULT_DATE_FORMAT;
        }

        if (debugEnabled)
            log.info("ValidateDate.validate: operator=" + operator + " compareAttribute=" + compareAttribute + " compareDelta=" + compareDelta + " compareDeltaUnits=" + compareDeltaUnits + " errorMessage= " + errorMessage + " dateFormat=" + dateFormat + " compareDateFormat=" + compareDateFormat);

        // Create the date values...

        Date dateVal = null;
        if (valid) {
            try {
                SimpleDateFormat cdf = new SimpleDateFormat(dateFormat);
                cdf.setLenient(false);
                dateVal = cdf.parse(attrValue);
            } catch (Exception e) {
                errMsg.append(attrName + "=" + attrValue + " not a valid date.");
                valid = false;
            }
        }

        if (debugEnabled)
            log.info("ValidateDate.validate: dateVal=" + dateVal);

        Date compareDateVal = null;

        if (valid) {
            if (compareAttribute.equals(CURRENT)) {
                if (debugEnabled)
                    log.info("ValidateDate.validate: Setting comparison date to current date.");

                compareDateVal = new Date();
            } else {
                String compareDate = itemData.getDataByFormatAttrName(compareAttribute);

                if (debugEnabled)
                    log.info("ValidateDate.validate: compareDate=" + compareDate);

                if (compareDate == null || compareDate.trim().length() == 0) {
                    errMsg.append("No value for " + COMPARE_ATTRIBUTE + ";  ");
                    valid = false;
                } else {
                    try {
                        SimpleDateFormat cdf = new SimpleDateFormat(compareDateFormat);
                        cdf.setLenient(false);
                        compareDateVal = cdf.parse(compareDate);
                    } catch (Exception e) {
                        errMsg.append(compareAttribute + "=" + compareDate + " not a valid date.");
                        valid = false;
                    }
                }
            }
        }

        if (debugEnabled)
            log.info("ValidateDate.validate: compareDateVal=" + compareDateVal);

        // Adjust the comparison date value...

        if (valid && deltaValue != 0) {
            if (debugEnabled)
                log.info("ValidateDate.validate: Adjusting compare date by " + deltaValue + " " + DELTA_UNITS[deltaUnitIndex]);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(compareDateVal);
            calendar.add(CALENDAR_UNITS[deltaUnitIndex], deltaValue);
            compareDateVal = calendar.getTime();
        }

        if (debugEnabled)
            log.info("ValidateDate.validate: adjusted compareDateVal=" + compareDateVal);

        // Now do the checking:

        if (valid) {
            int comparison = dateVal.compareTo(compareDateVal);

            if (comparison < 0) {
                if (debugEnabled)
                    log.info("ValidateDate.validate: date is less than compare date.");

                if (!(operator.equals(OP_LT) || operator.equals(OP_LTEQ) || operator.equals(OP_NE))) {
                    errMsg.append(errorMessage);
                    valid = false;
                }
            } else if (comparison == 0) {
                if (debugEnabled)
                    log.info("ValidateDate.validate: date equals compare date.");

                if (!(operator.equals(OP_LTEQ) || operator.equals(OP_EQ) || operator.equals(OP_GTEQ)))  {
                    errMsg.append(errorMessage);
                    valid = false;
                }
            } else {
                if (debugEnabled)
                    log.info("ValidateDate.validate: date is greater than compare date.");

                if (!(operator.equals(OP_GT) || operator.equals(OP_GTEQ) || operator.equals(OP_NE)))  {
                    errMsg.append(errorMessage);
                    valid = false;
                }
            }
        }

        if (debugEnabled) {
            elapsedTime = (System.currentTimeMillis() - systemTime);
            log.info("ValidateDate:" + attrName + " valid=" + valid + " errMsg=" + errMsg + " Total Elapsed Time: " + elapsedTime);
        }

        return valid;
    }

    public static void main(String args[]) {
    }
}
