/*
 * Checks that a dot-separated taxonomy value on the attribute being validated agrees with the
 * taxonomy held in another attribute of the same item. validate reads three settings from
 * propertyHash. It reduces each side to its whole value, its first segment or its last segment,
 * then compares the two parts exactly, case included. Each failure appends one message to errMsg
 * and returns false at once, so a call adds at most one message.
 */
package com.mitevan.services.validation;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.validation.BaseCustomValidationAction;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.services.common.ServicesProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Stateless apart from the static logger and debug flag, so one instance can validate any number
 * of values.
 */
public class CompareTaxonomyValues extends BaseCustomValidationAction
{
	//configuration parameters
	private static final String ASSIGNED_TAXONOMY_PART = "assignedTaxonomyPart (All/First/Last)";
	/**
	 * Names the other item attribute whose value is read with getDataByFormatAttrName and compared
	 * against the attribute being validated.
	 */
	private static final String COMPARE_TAXONOMY_ATTRIBUTE = "compareTaxonomyAttribute";
	/**
	 * Like the assigned-part key, this whole string, bracketed hint included, is the exact key
	 * validate looks up in propertyHash.
	 */
	private static final String COMPARE_TAXONOMY_PART = "compareTaxonomyPart (All/First/Last)";
	
	//values
	private static final String TAXOMOMY_PART_ALL = "All";
	private static final String TAXONOMY_PART_FIRST = "First";
	private static final String TAXONOMY_PART_LAST = "Last";
	
	private static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

	public CompareTaxonomyValues(){}
	
	/**
	 * Returns the three keys validate requires; if any one is missing from propertyHash,
	 * validation fails with a configuration message.
	 */
	public Collection getPropertyKeyList() throws Exception
	{
		ArrayList propertyList = new ArrayList();
		propertyList.add(ASSIGNED_TAXONOMY_PART);
		propertyList.add(COMPARE_TAXONOMY_ATTRIBUTE);
		propertyList.add(COMPARE_TAXONOMY_PART);
		
		return propertyList;
	}
	
	public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap propertyHash, StringBuffer errMsg) throws Exception
	{
		long systemTime = System.currentTimeMillis();
		long elapsedTime = 0;
		boolean valid = true;

		if (debugEnabled)
		{
			logger.severe("CompareTaxonomyValues.validate: attrName=" + attrName + " attrValue=" + attrValue + " itemData=" + itemData + " propertyHash = " + propertyHash);
		}
		
		//validate configuration parameters
		String assignedTaxonomyPart = (String)propertyHash.get(ASSIGNED_TAXONOMY_PART);
		// Settings are checked in the order assigned part, compare attribute, compare part, and
		// only the first missing one is reported.
		if (assignedTaxonomyPart == null)
		{
			errMsg.append("Configuration parameter: " + ASSIGNED_TAXONOMY_PART + " is not defined.");
			return false;
		}
		String compareTaxonomyAttributeName = (String)propertyHash.get(COMPARE_TAXONOMY_ATTRIBUTE);
		if (compareTaxonomyAttributeName == null)
		{
			errMsg.append("Configuration parameter: " + COMPARE_TAXONOMY_ATTRIBUTE + " is not defined.");
			return false;
		}
		String compareTaxonomyPart = (String)propertyHash.get(COMPARE_TAXONOMY_PART);
		if (compareTaxonomyPart == null)
		{
			errMsg.append("Configuration parameter: " + COMPARE_TAXONOMY_PART + " is not defined.");
			return false;
		}
		
		//validate assigned taxonomy part
		if (assignedTaxonomyPart.equalsIgnoreCase(TAXONOMY_PART_FIRST))
		{
			int index = attrValue == null ? -1 : attrValue.indexOf('.');
			if (index > 0)
			{
				attrValue = attrValue.substring(0,index);
			}
		}
		else if (assignedTaxonomyPart.equalsIgnoreCase(TAXONOMY_PART_LAST))
		{
			// Last keeps the text after the final dot, so "A.B.C" becomes "C". "A.B." with a
			// trailing dot and ".C" with its only dot at index 0 are kept whole, and null stays
			// null.
			int index = attrValue == null ? -1 : attrValue.lastIndexOf('.');
			if (index > 0 && index + 1 < attrValue.length())
			{
				attrValue = attrValue.substring(index + 1);
			}
		}
		else if (!assignedTaxonomyPart.equalsIgnoreCase(TAXOMOMY_PART_ALL))
		{
			errMsg.append("Property " + ASSIGNED_TAXONOMY_PART + "=" + assignedTaxonomyPart +
			" must be one of " + TAXOMOMY_PART_ALL + ", " + TAXONOMY_PART_FIRST + ", or " + TAXONOMY_PART_LAST);
			return false;
		}
	
		//get comparison taxonomy value
		String compareAttributeValue = itemData.getDataByFormatAttrName(compareTaxonomyAttributeName);
		// A compare value that is null or only whitespace skips the part handling entirely, so an
		// invalid compareTaxonomyPart setting is reported only when the compare attribute has a
		// value.
		if (compareAttributeValue != null && compareAttributeValue.trim().length() > 0)
		{
			if (compareTaxonomyPart.equalsIgnoreCase(TAXONOMY_PART_FIRST))
			{
				int index = compareAttributeValue.indexOf('.');
				if (index > 0)
				{
					compareAttributeValue = compareAttributeValue.substring(0,index);
				}
			}
			else if (compareTaxonomyPart.equalsIgnoreCase(TAXONOMY_PART_LAST))
			{
				int index = compareAttributeValue.lastIndexOf('.');
				if (index > 0 && index + 1 < compareAttributeValue.length())
				{
					compareAttributeValue = compareAttributeValue.substring(index + 1);
				}
			}
			else if (!compareTaxonomyPart.equalsIgnoreCase(TAXOMOMY_PART_ALL))
			{
				errMsg.append("Property " + COMPARE_TAXONOMY_PART + "=" + compareTaxonomyPart +
				" must be one of " + TAXOMOMY_PART_ALL + ", " + TAXONOMY_PART_FIRST + ", or " + TAXONOMY_PART_LAST);
				return false;
			}
			
			
			// Case-sensitive exact match; a null attrValue never equals the non-blank compare
			// part, so it fails here.
			if (!compareAttributeValue.equals(attrValue))
			{
				errMsg.append("Taxonomy part '" + attrValue + "' does not match " + compareTaxonomyAttributeName + " part '" + compareAttributeValue + "'");
				return false;
			}
		}
		else if (attrValue != null && attrValue.trim().length() > 0)
		{
			errMsg.append("Attribute " + compareTaxonomyAttributeName + " is not defined.");
			return false;
		}
				
		if (debugEnabled)
		{
			elapsedTime = System.currentTimeMillis() - systemTime;
			logger.severe("CompareTaxonomyValues:" + attrName + " Total Elapsed Time: " + elapsedTime + "attrName=" + attrName + " attrValue=" + attrValue);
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
