package com.mitevan.services.sort;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.util.Debug;

import java.util.Comparator;
import java.util.Iterator;

/**
 * AutomatedSortComparator - compares two Sort Records
 * 
 * Compare the two Sort Records via the following logic:
 * - for each Sort Attribute
 * 		- compare the group numbers
 * 		- compare the two lists of SortValues in order
 * 		- compare the SortFields of each value per the field order 
 * If these are all equal, then compare the tiebreaker values if both records have them,
 * otherwise compare the primary key values.
 */
public class AutomatedSortComparator implements Comparator<SortRecord> {

	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();

	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");

	
	/** Compare two Sort records
	 * return a negative value if first precedes the second,
	 *		  0 if they are equivalent,
	 *		  a positive value if the first follows the second
	 *
	 */
	public int compare( SortRecord firstRecord, SortRecord secondRecord ) {

		if (debugEnabled) Debug.err.println("Compare record first=" + firstRecord + "  second=" + secondRecord);
		
		int compareValue = 0;


		for (int order=0; order<firstRecord.getSortAttributes().size() && compareValue==0; order++) {
			// compare related Attributes
			SortAttribute firstAttribute = firstRecord.getSortAttributes().get(""+order);
			SortAttribute secondAttribute = secondRecord.getSortAttributes().get(""+order);
			
			if (debugEnabled) Debug.err.println("Compare attribute first=" + firstAttribute + " second=" + secondAttribute);

			if ((firstAttribute != null) && (secondAttribute != null)) {
				// compare the group numbers
				compareValue = firstAttribute.getGroupNumber() - secondAttribute.getGroupNumber(); 
				if (compareValue == 0) {
					for (int v=0; (v<firstAttribute.getSortValues().size() || v<secondAttribute.getSortValues().size()) && compareValue==0; v++) {
						// per value order
						SortValue firstValue=null, secondValue=null;
						
						if (v<firstAttribute.getSortValues().size()) {
							firstValue = firstAttribute.getSortValues().get(v);
						}
						if (v<secondAttribute.getSortValues().size()) {
							secondValue = secondAttribute.getSortValues().get(v);
						}
						
						if ((firstValue!=null) && (secondValue!=null)) {
							for (Iterator<String> field=firstValue.getSortFields().keySet().iterator(); field.hasNext() && compareValue==0;) {
								String fieldOrder = field.next();
								SortField firstField = firstValue.getSortFields().get(fieldOrder);
								SortField secondField = secondValue.getSortFields().get(fieldOrder);
								
								if (debugEnabled) Debug.err.println("Compare field first=" + firstField + " second=" + secondField);
								
								if ((firstField!=null) && (secondField!=null)) {
									compareValue = firstField.compareTo(secondField);
								}
							}
						} else {
							// not equal when one is null and the other is not
							if (firstValue!=null) {
								compareValue = -1; 
							} else {
								compareValue = 1;
							}
						}
						
					}
				}
			}
		}
		if (compareValue == 0) {
		
			if ((firstRecord.getTiebreaker() != null) && (secondRecord.getTiebreaker() != null)) {
				String[] tbvFirst = firstRecord.getTiebreaker();
				String[] tbvSecond = secondRecord.getTiebreaker();
				String[] direction = firstRecord.getTiebreakerDirection();
				String[] datatype = firstRecord.getTiebreakerDataType();
				
				for (int tba=0; tba<tbvFirst.length && compareValue==0; tba++) {
					if (debugEnabled) Debug.err.println("Use tiebreaker first=" + tbvFirst[tba] + " second=" + tbvSecond[tba] + " datatype="+datatype[tba]);
					
					if (datatype[tba].equals("Number")) {
					
						// keep only digits, '.' and '-' before parsing
						String firstValue = tbvFirst[tba];
						if (firstValue == null) firstValue = "";
						firstValue = firstValue.replaceAll("[^0-9.\\-]", "");
						
						String secondValue = tbvSecond[tba];
						if (secondValue == null) secondValue = "";
						secondValue = secondValue.replaceAll("[^0-9.\\-]", "");
						
						double firstDouble=0.0d;
						double secondDouble=0.0d;
						try {
							firstDouble = Double.parseDouble(firstValue);
						}
						catch(Exception e) {
							Debug.err.println("Failed to parse first value=" + tbvFirst[tba] + " --> " + firstValue);
						}
						try {
							secondDouble = Double.parseDouble(secondValue);
						}
						catch(Exception e) {
							Debug.err.println("Failed to parse second value=" + tbvSecond[tba] + " --> " + secondValue);
						}
						compareValue = Double.compare(firstDouble,secondDouble);

						if (debugEnabled) Debug.err.println("Double compare first("+firstValue+")=" + firstDouble + " second("+secondValue+")=" + secondDouble + " compareValue=" + compareValue);
					}
					else {
						compareValue = tbvFirst[tba].compareTo(tbvSecond[tba]);
					}
					if (direction[tba].equals("DESC")) {
						compareValue *=-1;
					}
				} 
			}
			if (compareValue == 0) {
				// default to compare based on primary key values
				
				if (debugEnabled) Debug.err.println("Use primary key first=" + firstRecord.getPrimaryKey() + " second=" + secondRecord.getPrimaryKey());

				for (Iterator<String> attr=firstRecord.getPrimaryKey().keySet().iterator(); attr.hasNext() && compareValue==0;) {
					String attribute = attr.next();
					String firstValue = firstRecord.getPrimaryKey().get(attribute);
					String secondValue = secondRecord.getPrimaryKey().get(attribute);
					
					if (debugEnabled) Debug.err.println("Compare primaryKey first=" + firstValue + " second=" + secondValue);

					if ((firstValue!=null) && (secondValue!=null)) {
						compareValue = firstValue.compareTo(secondValue);
					} else {
						// a missing value sorts after a present one
						if (firstValue == null && secondValue == null) {
							compareValue = 0;
						} else if (firstValue == null) {
							compareValue = 1;
						} else {
							compareValue = -1;
						}
					}
				}
			}
		}

		if (debugEnabled) Debug.err.println("compareValue=" + compareValue);

		return compareValue;
	}
}
