/*
 * Compares the value being validated with another attribute of the same item, using a configured
 * operator, datatype and rule for missing values. validate reads four settings from propertyHash
 * and converts both strings to Long or BigDecimal, or keeps them as text. It reduces the
 * comparison to a signed int whose sign the operator then tests. A null value is ordered before or
 * after any present value as nullValue says, and two null values count as equal. Configuration and
 * parse errors append a message and return false at once, while an operator mismatch appends a
 * message and returns false at the end.
 */
package com.mitevan.services.validation;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.validation.BaseCustomValidationAction;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.services.common.ServicesProperties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class CompareValues extends BaseCustomValidationAction
{
	//configuration paramters
	private static final String COMPARE_ATTRIBUTE = "compareAttribute";
	/**
	 * Operator tokens are matched with equals, so they must be written exactly, with no spaces;
	 * "<>" means not equal.
	 */
	private static final String COMPARE_LESS_THAN = "<";
	private static final String COMPARE_LESS_THAN_OR_EQUAL = "<=";
	private static final String COMPARE_EQUAL = "=";
	private static final String COMPARE_GREATER_THAN_OR_EQUAL = ">=";
	private static final String COMPARE_GREATER_THAN = ">";
	private static final String COMPARE_NOT_EQUAL = "<>";
	/**
	 * As with the other hinted keys, the full string including the bracketed hint is the key
	 * looked up in propertyHash.
	 */
	private static final String COMPARE_OPERATOR = "compareOperator (<, <=, =, >=, >, <>)";
	private static final String COMPARE_DATATYPE_INT = "int";
	private static final String COMPARE_DATATYPE_DECIMAL = "decimal";
	private static final String COMPARE_DATATYPE_CHAR = "char";
	private static final String COMPARE_DATATYPE = "datatype (int, decimal, char)";
	/**
	 * "<" makes a missing value sort below any present value and ">" above it; these tokens are
	 * separate from the operator set even though the symbols coincide.
	 */
	private static final String COMPARE_NULL_LESS_THAN = "<";
	private static final String COMPARE_NULL_GREATER_THAN = ">";
	private static final String COMPARE_NULL_VALUE = "nullValue (<, >)";

	private static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

	public CompareValues(){}
	
	/**
	 * Returns the four keys validate requires; the order here has no effect on validate.
	 */
	public Collection getPropertyKeyList() throws Exception
	{
		ArrayList propertyList = new ArrayList();
		propertyList.add(COMPARE_OPERATOR);
		propertyList.add(COMPARE_ATTRIBUTE);
		propertyList.add(COMPARE_DATATYPE);
		propertyList.add(COMPARE_NULL_VALUE);
		
		return propertyList;
	}
	
	public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap propertyHash, StringBuffer errMsg) throws Exception
	{
		long systemTime = System.currentTimeMillis();
		long elapsedTime = 0;
		boolean valid = true;

		if (debugEnabled)
		{
			logger.severe("CompareValues.validate: attrName=" + attrName + " attrValue=" + attrValue + " itemData=" + itemData + " propertyHash = " + propertyHash);
		}
		
		String compareAttributeName = (String)propertyHash.get(COMPARE_ATTRIBUTE);
		if (compareAttributeName == null)
		{
			errMsg.append("Configuration parameter: " + COMPARE_ATTRIBUTE + " is not defined.");
			return false;
		}
		String compareOperator = (String)propertyHash.get(COMPARE_OPERATOR);
		if (compareOperator == null)
		{
			errMsg.append("Configuration parameter: " + COMPARE_OPERATOR + " is not defined.");
			return false;
		}
		String compareDatatype = (String)propertyHash.get(COMPARE_DATATYPE);
		if (compareDatatype == null)
		{
			errMsg.append("Configuration parameter: " + COMPARE_DATATYPE + " is not defined.");
			return false;
		}
		String compareNullValue = (String)propertyHash.get(COMPARE_NULL_VALUE);
		if (compareNullValue == null)
		{
			errMsg.append("Configuration parameter: " + COMPARE_NULL_VALUE + " is not defined.");
			return false;
		}
				
		String compareAttributeValue = itemData.getDataByFormatAttrName(compareAttributeName);
		
		// nullFirstValue is used when only attrValue is missing, nullSecondValue when only the
		// compared value is missing, and the two always have opposite signs. For example,
		// nullValue "<" with attrValue null and the other value "5" gives -1, so ">=" fails and
		// "<" passes.
		int nullFirstValue = 0;
		int nullSecondValue = 0;
		
		if (compareNullValue.equals(COMPARE_NULL_LESS_THAN))
		{
			nullFirstValue = -1;
			nullSecondValue = 1;
		}
		else if (compareNullValue.equals(COMPARE_NULL_GREATER_THAN))
		{
			nullFirstValue = 1;
			nullSecondValue = -1;
		}
		else
		{
			// Any other nullValue, even one with surrounding spaces, is rejected here before any
			// value is parsed.
			errMsg.append("Configuration parameter: " + COMPARE_NULL_VALUE + " is not valid.");
			return false;
		}
		
		
		int comparison = 0;
		// Datatype names are matched exactly and case-sensitively.
		if (compareDatatype.equals(COMPARE_DATATYPE_INT))
		{
			Long longVal1 = null;
			if (attrValue != null)
			{
				long longValue = 0;
				try
				{
					// Long.parseLong accepts only an optional sign and digits, so "1.5", " 7" or
					// an empty string fail here rather than counting as missing; only null counts
					// as missing.
					longValue = Long.parseLong(attrValue);
				}
				catch (Exception e)
				{
					errMsg.append("Failed to pars int value: " + attrValue);
					return false;
				}
				longVal1 = new Long(longValue);
			}
			Long longVal2 = null;
			if (compareAttributeValue != null)
			{
				long longValue = 0;
				try
				{
					longValue = Long.parseLong(compareAttributeValue);
				}
				catch (Exception e)
				{
					errMsg.append("Failed to pars int value for attribute: " + compareAttributeName + "=" + compareAttributeValue);
					return false;
				}
				longVal2 = new Long(compareAttributeValue);
			}
			if (longVal1 == null && longVal2 == null)
			{
				//both values missing: treated as equal
			}
			else if (longVal1 == null)
			{
				comparison = nullFirstValue;
			}
			else if (longVal2 == null)
			{
				comparison = nullSecondValue;
			}
			else
			{
				// Numeric order: 9 against 10 gives a negative result, unlike the char branch.
				comparison = longVal1.compareTo(longVal2);
			}
		}
		else if (compareDatatype.equals(COMPARE_DATATYPE_DECIMAL))
		{
			BigDecimal decimalVal1 = null;
			if (attrValue != null)
			{
				try
				{
					// BigDecimal accepts forms such as "1.5", "-2" and "1E3"; empty or non-numeric
					// text fails.
					decimalVal1 = new BigDecimal(attrValue);
				}
				catch (Exception e)
				{
					errMsg.append("Failed to pars decimal value: " + attrValue);
					return false;
				}
			}
			BigDecimal decimalVal2 = null;
			if (compareAttributeValue != null)
			{
				try
				{
					decimalVal2 = new BigDecimal(compareAttributeValue);
				}
				catch (Exception e)
				{
					errMsg.append("Failed to pars decimal value for attribute: " + compareAttributeName + "=" + compareAttributeValue);
					return false;
				}
			}

			if (decimalVal1 == null && decimalVal2 == null)
			{
				//both values missing: treated as equal
			}
			else if (decimalVal1 == null)
			{
				comparison = nullFirstValue;
			}
			else if (decimalVal2 == null)
			{
				comparison = nullSecondValue;
			}
			else
			{
				// compareTo ignores scale, so "1.0" and "1.00" compare as 0, which equals would
				// not.
				comparison = decimalVal1.compareTo(decimalVal2);
			}			
		}
		else if (compareDatatype.equals(COMPARE_DATATYPE_CHAR))
		{
			if (attrValue == null && compareAttributeValue == null)
			{
				//both values missing: treated as equal
			}
			else if (attrValue == null)
			{
				comparison = nullFirstValue;
			}
			else if (compareAttributeValue == null)
			{
				comparison = nullSecondValue;
			}
			else
			{
				// Lexicographic by character code and case-sensitive: "10" is less than "9", and
				// "B" is less than "a". Only the sign of the result is used below.
				comparison = attrValue.compareTo(compareAttributeValue);
			}			
		}
		// Each operator fails when the sign of comparison breaks it; for example, "<=" fails only
		// when comparison is positive. The message shows the other attribute's raw text, which is
		// null when it is missing.
		if (compareOperator.equals(COMPARE_LESS_THAN))
		{
			if (comparison >= 0)
			{
				errMsg.append("Attribute is not less than " + compareAttributeName + "=" + compareAttributeValue);
				valid = false;
			}
		}
		else if (compareOperator.equals(COMPARE_LESS_THAN_OR_EQUAL))
		{
			if (comparison > 0)
			{
				errMsg.append("Attribute is not less than or equal to " + compareAttributeName + "=" + compareAttributeValue);
				valid = false;
			}
		}
		else if (compareOperator.equals(COMPARE_EQUAL))
		{
			if (comparison != 0)
			{
				errMsg.append("Attribute is not equal to " + compareAttributeName + "=" + compareAttributeValue);
				valid = false;
			}
		}
		else if (compareOperator.equals(COMPARE_GREATER_THAN_OR_EQUAL))
		{
			if (comparison < 0)
			{
				errMsg.append("Attribute is not greater than or equal to " + compareAttributeName + "=" + compareAttributeValue);
				valid = false;
			}
		}
		else if (compareOperator.equals(COMPARE_GREATER_THAN))
		{
			if (comparison <= 0)
			{
				errMsg.append("Attribute is not greater than " + compareAttributeName + "=" + compareAttributeValue);
				valid = false;
			}
		}
		else if (compareOperator.equals(COMPARE_NOT_EQUAL))
		{
			if (comparison == 0)
			{
				errMsg.append("Attribute is not not equal to " + compareAttributeName + "=" + compareAttributeValue);
				valid = false;
			}
		}
		
		if (debugEnabled)
		{
			elapsedTime = System.currentTimeMillis() - systemTime;
			logger.severe("CompareValues:" + attrName + " Total Elapsed Time: " + elapsedTime + "attrName=" + attrName + " attrValue=" + attrValue);
		}
		
		return valid;
	}
	
	/**
	 * Empty entry point; it does nothing.
	 */
	public static void main (String args[])
	{
		
	}

}
