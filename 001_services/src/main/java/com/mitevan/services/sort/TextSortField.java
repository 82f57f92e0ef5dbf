package com.mitevan.services.sort;

import com.mitevan.util.Debug;

/**
 * Represents one instance of a field in a sort value and group that has a
 * Text data type.  These fields are sorted using regular string comparison.
 *
 *
 */
public class TextSortField extends SortField {

	private String textValue 					= null;

	public TextSortField() {
	}

	/**
	 * @see com.mitevan.services.sort.SortField#subCompare(com.mitevan.services.sort.SortField)
	 */
	protected int subCompare (SortField secondField) {
		int compareValue = 0;

		String firstValue = this.getTextValue ();
		// The cast holds because SortField.compareTo calls subCompare only for the same class.
		String secondValue = ((TextSortField) secondField).getTextValue ();

		if (debugEnabled) {
			Debug.err.println ("firstValue=" + firstValue + " secondValue = " + secondValue);
		}
		if ((firstValue != null) && (secondValue != null)) {
			// Case-sensitive comparison by character code, so "Zebra" sorts before "apple".
			compareValue = firstValue.compareTo (secondValue);
			if (debugEnabled) {
				Debug.err.println ("String compare: " + compareValue);
			}
		} else {
			// Two nulls are equal. A null sorts after any text when the direction is ascending.
			if ((firstValue == null) && (secondValue == null)) {
				compareValue = 0;
			} else if (firstValue == null)
				compareValue = 1;
			else
				compareValue = -1;
		}

		return (compareValue);
	}

	/**
	 * @see com.mitevan.services.sort.SortField#getSortOrder()
	 */
	public int getSortOrder() {
		// Text takes order 2, so it sorts after numbers when the types are mixed.
		return (2);
	}


	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return ("[" + this.getSortDirection() + "=" + this.getTextValue() + "]");
	}

	/**
	 * @return Returns the textValue.
	 */
	public String getTextValue() {
		return textValue;
	}
	/**
	 * @param textValue The textValue to set.
	 */
	public void setTextValue(String textValue) {
		this.textValue = textValue;
	}
}
