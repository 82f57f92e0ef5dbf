package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;

import java.util.HashMap;

/**
 * Outputs a single value from a delimited list and a list of the remaining values.
 */
public class SplitProperty extends BaseCalloutBic {
	/**
	 * Name of parameter containing the delimited list.
	 */
	static private final String PARM_DELIMITED_LIST = "delimitedList"; //$NON-NLS-1$
	/**
	 * Name of the parameter that picks which end of the list the single value is taken from.
	 */
	static private final String PARM_SPLIT_END = "splitEnd"; //$NON-NLS-1$
	/**
	 * Values of parameter specifying which end of the list the single value is taken from.
	 */
	static private final String SPLIT_END_FIRST = "first"; //$NON-NLS-1$
	static private final String SPLIT_END_LAST = "last"; //$NON-NLS-1$
	static private final String[] SPLIT_END_OPTIONS = {
		SPLIT_END_FIRST, SPLIT_END_LAST
	};
	
	static private final String PARM_DELIMITER = "delimiter"; //$NON-NLS-1$
	static private final String PARM_SINGLE_VALUE = "singleValue"; //$NON-NLS-1$
	static private final String PARM_REMAINING_LIST = "remainingList"; //$NON-NLS-1$
	static private final String PARM_IS_LIST_EMPTY = "isListEmpty"; //$NON-NLS-1$
	
	static private final String COMMA = ",";
	
	/**
	 * Return a simple description of this callout.
	 * 
	 * @return the description of this callout.
	 */
	public String getDescription() {
		return "Splits a delimited property value into two values, pulling " +
		"a single value off from the  beginning or end of the delimited list with " +
		"the remaining value in a second property.";
	}
	
	/**
	 * Identify the input parameters for this BIC and designate whether
	 * each parameter is optional or required.
	 * {@inheritDoc}
	 */
	public void setInputParameters() {
		addInputParameter(PARM_DELIMITED_LIST, "Delimited list of values to be split.",
	         null, null, null, false, 1, null);
		addInputParameter(PARM_SPLIT_END, "Specifies whether value is removed from beginning " +
			"or end of delimited list.",
		         SPLIT_END_OPTIONS, null, SPLIT_END_FIRST, true, 1, null);
		addInputParameter(PARM_DELIMITER, "Identifies the delimiter to be used to separate " +
			"the values in the delimited list",
		         null, null, COMMA, true, 1, null);
	}
	
	/**
	 * Identify the output parameters for this BIC.
	 * {@inheritDoc}
	 */
	public void setOutputParameters() {
		addOutputParameter(PARM_SINGLE_VALUE, "Single value pulled from the delimited list.  Empty if list is empty.");
		addOutputParameter(PARM_REMAINING_LIST, "Remaining delimited list after pulling off one value.  Empty if no values remain.");
		addOutputParameter(PARM_IS_LIST_EMPTY, "Set to true if the delimited list is empty, otherwise false");
	}

	/**
	 * Main routine for processing work item.
	 * @param work {@inheritDoc}
	 * @param inputProperties {@inheritDoc}
	 * @param outputParameters {@inheritDoc}
	 * @param errors {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	public boolean processWorkItem(Work work,
			HashMap<String,String> inputProperties, HashMap<String,String> outputParameters,
			StringBuffer errors) {
		// Never reports an error. Every outcome, including an empty or absent list, is written to
		// the three output parameters and the method returns true.
		boolean noErrors = true;
		
		String delimitedList = getParameter(inputProperties, PARM_DELIMITED_LIST, null);
		if (delimitedList == null) {
			delimitedList = "";
		}

		String splitEnd = getParameter(inputProperties, PARM_SPLIT_END, SPLIT_END_FIRST);
		// Only the exact value "first" splits from the front. "last" or any other value, including
		// one with different case, splits from the end.
		boolean splitFirst = splitEnd.equals(SPLIT_END_FIRST);
		
		String delimiter = getParameter(inputProperties, PARM_DELIMITER, COMMA);
		
		String singleValue = "";
		String remainingList = "";
		String isListEmpty = Boolean.TRUE.toString();
		// A null, empty or whitespace-only list leaves all outputs at their defaults: empty single
		// value, empty remainder and isListEmpty true.
		if ((delimitedList != null) && (delimitedList.trim().length() > 0)) {
			int splitIndex = -1;
			if (splitFirst) {
				splitIndex = delimitedList.indexOf(delimiter);
			} else {
				splitIndex = delimitedList.lastIndexOf(delimiter);
			}
			// No delimiter found: the whole list becomes the single value and the remainder stays
			// empty.
			if (splitIndex < 0) {
				singleValue = delimitedList;
			} else if (splitFirst) {
					if (splitIndex >= 0) {
						// For "a,b,c" this gives single value "a" and remainder "b,c". For "a,"
						// the remainder stays empty because nothing follows the delimiter.
						singleValue = delimitedList.substring(0,splitIndex);
						if ((splitIndex+delimiter.length()) < delimitedList.length()) {
							remainingList = delimitedList.substring(splitIndex+delimiter.length());
						}
					}
			} else {
				// For "a,b,c" this gives single value "c" and remainder "a,b". For "a,b," the
				// single value stays empty and the remainder is "a,b".
				if ((splitIndex+delimiter.length()) < delimitedList.length()) {
					singleValue = delimitedList.substring(splitIndex+delimiter.length());
				}
				// A delimiter at index 0, as in ",a", leaves the remainder empty.
				if (splitIndex > 0) {
					remainingList = delimitedList.substring(0,splitIndex);
				}
			}
		}
		// isListEmpty reports on the remaining list, not the input. A one-value list such as "a"
		// yields single value "a" with isListEmpty true.
		if (remainingList.length() > 0) {
			isListEmpty = Boolean.FALSE.toString();
		}
		outputParameters.put(PARM_IS_LIST_EMPTY, isListEmpty);
		outputParameters.put(PARM_REMAINING_LIST, remainingList);
		outputParameters.put(PARM_SINGLE_VALUE, singleValue);
		return noErrors;
	}
}
