package com.mitevan.services.validation;

import com.mitevan.epim.shared.validation.BaseCustomValidationAction;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.EpimHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* Validates that the date in the bound attribute compares, using the configured operator
* (&lt;, &lt;=, =, &gt;=, &gt;, &lt;&gt;), to a date attribute of linked items in another repository.<br>
* Linked items are found by matching foreign key attributes of the item being validated to
* primary key attributes in the repository.  The compare date may be shifted by a delta before comparing.
* <br><br>
*
* <table border="cellborder" cellspacing="0" cellpadding="2" width="100%" valign="top">
*	<tr><th align="left">Property Name</th><th align="left">Description</th><th align="left">Example</th></tr>
*	<tr><td>compareOperator</td><td>Operator for comparison of dates.</td><td>&lt;&gt;</td></tr>
*	<tr><td>compareAttribute (or CURRENT)</td><td>Name of attribute in the linked repository to use for date
*             comparison.</td><td>ReceiveDate</td></tr>
*	<tr><td>compareDelta</td><td>Integer adjust to add/subtract to compareAttribute's date value.</td><td>-7</td></tr>
*	<tr><td>compareDeltaUnits</td><td>Units for compareDelta (MINUTES, HOURS, DAYS, WEEKS, MONTHS, YEARS).</td><td>DAYS</td></tr>
*	<tr><td>errorMessage</td><td>Error message to display if rule fails.  If null, the message is constructed
*             from compareOperator, compareAttribute and compareDelta.</td><td>Must be operator and tolerence</td></tr>
*	<tr><td>dateFormat (yyyy/MM/dd HH:mm:ss)</td><td>The format used to parse the values on the attribute the rule is being
*             bound to.</td><td>MM/dd/yyyy</td></tr>
*	<tr><td>compareDateFormat (yyyy/MM/dd HH:mm:ss)</td><td>The format used to parse the values on the compareAttribute.</td><td>yy-MM-dd HH:mm:ss</td></tr>
*	<tr><td>repositoryName</td><td>The repository to look for compareAttribute's value in.</td><td>dm_document</td></tr>
*	<tr><td>anyOrAll</td><td>If multiple linked items are found, determines whether ALL or ANY of them
*             must satisfy the criteria.</td><td>ALL</td></tr>
*	<tr><td>foreignKey1</td><td>Name of attribute in the bound item that refers to the primary key in the compareAttribute
*             repository.</td><td>PartNumber</td></tr>
*	<tr><td>primaryKey1</td><td>Name of... [see foreignKey1].</td><td>ManufacturerNumber</td></tr>
*	<tr><td>foreignKey2</td><td>If the primary key for items in the compare table is compound, you can specify a second
*             key.</td><td></td></tr>
*	<tr><td>primaryKey2</td><td>Name of... [see forignKey1].</td><td></td></tr>
*	<tr><td>...</td><td>Up to 5 be defined.</td><td></td></tr>
*
* </table>
*
*/
public class ValidateLinkedDate extends BaseCustomValidationAction {
	private final static String COMPARE_ATTRIBUTE = "compareAttribute (or CURRENT)";
	private final static String COMPARE_DELTA_UNITS = "compareDeltaUnits";
	private final static String COMPARE_DELTA = "compareDelta";
	private final static String COMPARE_OPERATOR = "compareOperator";
	private final static String ERROR_MESSAGE = "errorMessage";
	private final static String DATE_FORMAT = "dateFormat (yyyy/MM/dd HH:mm:ss)";
	private final static String COMPARE_DATE_FORMAT = "compareDateFormat (yyyy/MM/dd HH:mm:ss)";
	private final static String DEFAULT_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	private final static String REPOSITORY_NAME = "repositoryName";
	private final static String FOREIGN_KEY = "foreignKey";
	private final static String PRIMARY_KEY = "primaryKey";
	private final static int MAX_KEYS = 5;
	private final static String ANY_OR_ALL = "anyOrAll";
	private final static String ALL = "ALL";

	private static final ServicesProperties mouserProperties = ServicesProperties.getInstance();
	private static Log log = LogFactory.getLog(ValidateLinkedDate.class);
	private static boolean debugEnabled = mouserProperties.getConfig("debug.enabled","false").equalsIgnoreCase("true");

	/* Compare operators */
	private static String OP_LT = "<";
	private static String OP_LTEQ = "<=";
	private static String OP_EQ = "=";
	private static String OP_GTEQ = ">=";
	private static String OP_GT = ">";
	private static String OP_NE = "<>";
	private static String[] VALID_OPERATORS = {OP_LT,OP_LTEQ,OP_EQ,OP_GTEQ,OP_GT,OP_NE};

	/* Time Units */
	private static String[] DELTA_UNITS = {"MINUTES","HOURS","DAYS","WEEKS","MONTHS","YEARS"};
	private static int[] CALENDAR_UNITS = {Calendar.MINUTE,
	                                       Calendar.HOUR,
	                                       Calendar.DATE,
	                                       Calendar.WEEK_OF_YEAR,
	                                       Calendar.MONTH,
	                                       Calendar.YEAR};

	private static String CURRENT="CURRENT";

	private static EpimHelper epimHelper = EpimHelper.getInstance();

	/*
	* (non-Javadoc)
	* @see com.mitevan.epim.shared.validation.BaseCustomValidationAction#getPropertyKeyList()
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
		propertyList.add(REPOSITORY_NAME);
		propertyList.add(ANY_OR_ALL);
		for (int i=0; i<MAX_KEYS; ++i) {
			propertyList.add(FOREIGN_KEY+(i+1));
			propertyList.add(PRIMARY_KEY+(i+1));
		}

		return propertyList;
	}

	/*
	* (non-Javadoc)
	* @see com.mitevan.epim.shared.validation.BaseCustomValidationAction#validate(java.lang.String, java.lang.String, com.mitevan.epim.shared.validation.ItemObject, java.util.HashMap, java.lang.StringBuffer)
	*/
	public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap propertyHash, StringBuffer errMsg) throws Exception {
		if (debugEnabled) {
			log.info("ValidateLinkedDate.validate("+attrName+"="+attrValue+" propertyHash="+propertyHash);
		}
		long systemTime = System.currentTimeMillis();
		long elapsedTime = 0;

		boolean valid = true;

		/* Don't bother for Blank values */
		if ((attrValue == null) || (attrValue.length() == 0)) {
			return true;
		}

		/* Get rule properties */
		/* Operator */
		String operator = (String) propertyHash.get(COMPARE_OPERATOR);
		if ((operator == null) || (operator.trim().length() == 0)) {
			errMsg.append("compareOperator not defined for rule;  ");
			valid = false;
		} else {
			boolean validOperator = false;
			for (int i=0; i<VALID_OPERATORS.length; ++i) {
				if (operator.equals(VALID_OPERATORS[i])) {
					validOperator = true;
					break;
				}
			}
			if (!validOperator) {
				errMsg.append("compareOperator="+operator+" operator must be one of: ");
				for (int i=0; i<VALID_OPERATORS.length; ++i) {
					if (i > 0) {
						errMsg.append(", ");
					}
					errMsg.append(VALID_OPERATORS[i]);
				}
				errMsg.append(";  ");
				valid = false;
			}
		}

		/* Compare Attribute */
		String compareAttribute = (String) propertyHash.get(COMPARE_ATTRIBUTE);
		if ((compareAttribute == null) || (compareAttribute.trim().length() == 0)) {
			errMsg.append("compareAttribute (or CURRENT) not defined for rule;  ");
			valid = false;
		}

		/* Rolling value */
		String compareDelta = (String) propertyHash.get(COMPARE_DELTA);
		int deltaValue = 0;
		if ((compareDelta != null) && ((compareDelta.trim().length() > 0))) {
			try {
				deltaValue = Integer.parseInt(compareDelta);
			} catch (Exception e) {
				errMsg.append("compareDelta="+compareDelta+" not a valid number;  ");
				valid = false;
			}
		}

		/* Rolling unit */
		String compareDeltaUnits = (String) propertyHash.get(COMPARE_DELTA_UNITS);
		int deltaUnitIndex = -1;
		if ((deltaValue != 0) && ((compareDeltaUnits == null) || (compareDeltaUnits.trim().length() == 0))) {
			errMsg.append("compareDeltaUnits not defined for rule;  ");
			valid = false;
		} else if ((compareDeltaUnits != null) && (compareDeltaUnits.trim().length() != 0)) {
			for (int i=0; i<DELTA_UNITS.length; ++i) {
				if (compareDeltaUnits.equalsIgnoreCase(DELTA_UNITS[i])) {
					deltaUnitIndex = i;
					break;
				}
			}
			if (deltaUnitIndex < 0) {
				errMsg.append("compareDeltaUnits="+compareDeltaUnits+" must be one of: ");
				for (int i=0; i<DELTA_UNITS.length; ++i) {
					if (i > 0) {
						errMsg.append(", ");
					}
					errMsg.append(DELTA_UNITS[i]);
				}
				errMsg.append(";  ");
			}
		}

		/* Error Message */
		String errorMessage = (String) propertyHash.get(ERROR_MESSAGE);
		if (valid && ((errorMessage == null) || (errorMessage.trim().length() == 0))) {
			String delta = "";
			if (deltaValue > 0) {
				delta = "+"+deltaValue+"("+compareDeltaUnits+")";
			} else if (deltaValue < 0) {
				delta = deltaValue+"("+compareDeltaUnits+")";
			}
			errorMessage = "Must be "+operator+" "+compareAttribute+delta;
		}

		/* Date Format */
		String dateFormat = (String) propertyHash.get(DATE_FORMAT);
		if ((dateFormat == null) || (dateFormat.trim().length() == 0)) {
			dateFormat = DEFAULT_DATE_FORMAT;
		}

		/* CompareDate Format */
		String compareDateFormat = (String) propertyHash.get(COMPARE_DATE_FORMAT);
		if ((compareDateFormat == null) || (compareDateFormat.trim().length() == 0)) {
			compareDateFormat = DEFAULT_DATE_FORMAT;
		}

		/* Repository name */
		String repositoryName = (String) propertyHash.get(REPOSITORY_NAME);
		if ((repositoryName == null) || (repositoryName.trim().length() == 0)) {
			errMsg.append("repositoryName not defined for rule;  ");
			valid = false;
		}

		/* Any or all */
		String anyOrAll = (String) propertyHash.get(ANY_OR_ALL);
		if ((anyOrAll == null) || (anyOrAll.trim().length() == 0)) {
			errMsg.append("anyOrAll not defined for rule;  ");
			valid = false;
		}

		/* Foreign and primary keys */
		int numKeys = 0;
		String[] foreignKeys = new String[MAX_KEYS];
		String[] primaryKeys = new String[MAX_KEYS];
		for (int i=0; i<MAX_KEYS; ++i) {
			String fKey = (String) propertyHash.get(FOREIGN_KEY+(i+1));
			String pKey = (String) propertyHash.get(PRIMARY_KEY+(i+1));
			if (((fKey == null) || (fKey.trim().length() <= 0)) ||
				((pKey == null) || (pKey.trim().length() <= 0))) {
				continue;
			}
			foreignKeys[numKeys] = fKey;
			primaryKeys[numKeys] = pKey;
			++numKeys;
		}
		if (numKeys == 0) {
			errMsg.append("At leaste one foreignKey and primaryKey must be defined;  ");
			valid = false;
		}

		if (debugEnabled) {
			StringBuffer keyBuf = new StringBuffer();
			for (int i=0; i<numKeys; ++i) {
				if (i > 0) {
					keyBuf.append(", ");
				}
				keyBuf.append("fKey("+i+")="+foreignKeys[i]+
				              " pKey("+i+")="+primaryKeys[i]);
			}
			log.info("ValidateLinkedDate.validate: operator="+operator+
			         " compareAttribute="+compareAttribute+
			         " compareDelta="+compareDelta+
			         " compareDeltaUnits="+compareDeltaUnits+
			         " errorMessage= "+errorMessage+
			         " dateFormat="+dateFormat+
			         " compareDateFormat="+compareDateFormat+
			         " repositoryName="+repositoryName+
			         " anyOrAll="+anyOrAll+
			         " numKeys="+numKeys+" keys: "+keyBuf);
		}

		/* Parse date string */
		Date dateVal = null;
		if (valid) {
			try {
				SimpleDateFormat cdf = new SimpleDateFormat(dateFormat);
				cdf.setLenient(false);
				dateVal = cdf.parse(attrValue);
			} catch (Exception e) {
				errMsg.append(attrName+"="+attrValue+" not a valid date.");
				valid = false;
			}
		}
		if (debugEnabled) {
			log.info("ValidateLinkedDate.validate: dateVal="+dateVal);
		}

		/* Look up the compare dates of the linked items */
		Date compareDateVal = null;
		if (valid) {
			SimpleDateFormat cdf = new SimpleDateFormat(compareDateFormat);
			cdf.setLenient(false);
			/* Build search criteria */
			SearchCondition[] searchConditions = new SearchCondition[numKeys];
			for (int i=0; i<numKeys; ++i) {
				String foreignKeyValue = itemData.getDataByFormatAttrName(foreignKeys[i]);
				searchConditions[i] = new SearchCondition(primaryKeys[i],"=",foreignKeyValue,"", new Boolean(false));
			}

			/* Retrieve foreign table info and compare */
			ArrayList pList = new ArrayList();
			if (!CURRENT.equals(compareAttribute)) {
				pList.add(compareAttribute);
			}
			for (int i=0; i<numKeys; ++i) {
				pList.add(primaryKeys[i]);
			}
			String[] projectionList = new String[pList.size()];
			for (int i=0; i<pList.size(); ++i) {
				projectionList[i] = (String) pList.get(i);
			}
			HashMap primaryKey = new HashMap();
			Hashtable[] items = epimHelper.getItems(repositoryName, projectionList, searchConditions);
			if ((items != null) && (items.length > 0)) {
				int conditionMetCount = 0;
				for (int item=0; item<items.length; ++item) {
					boolean validForItem = true;
					String compareDate = CURRENT.equals(compareAttribute) ? CURRENT : (String) items[item].get(compareAttribute);
					for (int i=0; i<numKeys; ++i) {
						primaryKey.put(primaryKeys[i], items[item].get(primaryKeys[i]));
					}
					if (debugEnabled) {
						log.info("ValidateLinkedDate.validate: compareKey = "+primaryKey+
						         "  compareDate="+compareDate);
					}
					if ((compareDate == null) || (compareDate.trim().length() == 0)) {
						errMsg.append("No value for compareAttribute (or CURRENT) in "+repositoryName+"("+primaryKey+");  ");
						validForItem = false;
					} else {
						try {
							compareDateVal = CURRENT.equals(compareAttribute) ? new Date() : cdf.parse(compareDate);
						} catch (Exception e) {
							errMsg.append(compareAttribute+"="+compareDate+
							              " in "+repositoryName+"("+primaryKey+
							              ") not a valid date.");
							validForItem = false;
						}
					}
					if (debugEnabled) {
						log.info("ValidateLinkedDate.validate: compareDateVal="+compareDateVal);
					}

					/* Adjust by delta if specified */
					if (validForItem && (deltaValue != 0)) {
						if (debugEnabled) {
							log.info("ValidateLinkedDate.validate: Adjusting compare date by "+deltaValue+" "+DELTA_UNITS[deltaUnitIndex]);
						}
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(compareDateVal);
						calendar.add(CALENDAR_UNITS[deltaUnitIndex],deltaValue);
						compareDateVal = calendar.getTime();
					}
					if (debugEnabled) {
						log.info("ValidateLinkedDate.validate: adjusted compareDateVal="+compareDateVal);
					}

					/* Perform comparison */
					if (validForItem) {
						int comparison = dateVal.compareTo(compareDateVal);
						if (comparison < 0) {
							if (debugEnabled) {
								log.info("ValidateLinkedDate.validate: date is less than compare date.");
							}
							if (operator.equals(OP_LT) || operator.equals(OP_LTEQ) || operator.equals(OP_NE)) {
								/* Nothing to do.  Condition met. */
							} else {
								errMsg.append(errorMessage+" in "+repositoryName+"("+primaryKey+");  ");
								validForItem = false;
							}
						} else if (comparison == 0) {
							if (debugEnabled) {
								log.info("ValidateLinkedDate.validate: date equals compare date.");
							}
							if (operator.equals(OP_LTEQ) || operator.equals(OP_EQ) || operator.equals(OP_GTEQ)) {
								/* Nothing to do.  Condition met. */
							} else {
								errMsg.append(errorMessage+" in "+repositoryName+"("+primaryKey+");  ");
								validForItem = false;
							}
						} else {
							if (debugEnabled) {
								log.info("ValidateLinkedDate.validate: date is greater than compare date.");
							}
							if (operator.equals(OP_GT) || operator.equals(OP_GTEQ) || operator.equals(OP_NE)) {
								/* Nothing to do.  Condition met. */
							} else {
								errMsg.append(errorMessage+" in "+repositoryName+"("+primaryKey+");  ");
								validForItem = false;
							}
						}
					}

					if (validForItem) {
						++conditionMetCount;
					}
				} /* For all items returned */

				if (conditionMetCount != items.length) {
					/* Only need a condition met when anyOrAll==ALL, or if none met */
					if ((conditionMetCount == 0) || anyOrAll.equalsIgnoreCase(ALL)) {
						valid = false;
					}
				}
			} else {
				errMsg.append("No items found in "+repositoryName);
				valid = false;
			}
		}

		/* Dump timing data if requested */
		if (debugEnabled) {
			elapsedTime = System.currentTimeMillis() - systemTime;
			log.info("ValidateLinkedDate:" + attrName + " valid=" + valid +
			         " errMsg=" + errMsg +
			         " Total Elapsed Time: " + elapsedTime);
		}

		return valid;
	}

	public static void main(String[] args) {
	}
}
