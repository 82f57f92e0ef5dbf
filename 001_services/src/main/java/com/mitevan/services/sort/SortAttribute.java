package com.mitevan.services.sort;

import java.util.ArrayList;

/**
 * Represents one instance of a Attribute that gets involved in an
 * instance of the Autosort process.  This is a collection of the unique
 * value (SortValues) tied to the attribute. The multiple value (if they
 * exist) should all map to one sourceGroup (grouping).
 *
 *
 */
public class SortAttribute {

	/**
	 * The values are kept in the order the group parsed them. setSortValues stores the caller's
	 * list itself.
	 */
	ArrayList <SortValue>sortValues			= new ArrayList <SortValue>();
	/**
	 * Stays 0 when the value was null or no group could parse it.
	 */
	int groupNumber						= 0;
	int sortDirection					= 0;

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString () {
		StringBuffer sb = new StringBuffer();
		sb.append ("Group: " + this.getGroupNumber() + "  Values:");
		for (int i = 0 ; i < this.getSortValues ().size() ; i++) {
			SortValue sortValue = this.getSortValues ().get (i);
			// Each value is tagged with its index in the list.
			sb.append ("  <" + i + ">=" + sortValue.toString ());
		}
		return (sb.toString ());
	}

	/**
	 * @return Returns the groupNumber.
	 */
	public int getGroupNumber() {
		return groupNumber;
	}
	/**
	 * @param groupNumber The groupNumber to set.
	 */
	public void setGroupNumber(int groupNumber) {
		this.groupNumber = groupNumber;
	}
	/**
	 * @return Returns the direction.
	 */
	public int getSortDirection() {
		return sortDirection;
	}
	/**
	 * @param direction The direction to set.
	 */
	public void setSortDirection(int direction) {
		this.sortDirection = direction;
	}
	/**
	 * @return Returns the sortValues.
	 */
	public ArrayList <SortValue>getSortValues() {
		return sortValues;
	}

	/**
	 * @param sortValues The sortValues to set.
	 */
	public void setSortValues (ArrayList <SortValue> sortValues) {
		this.sortValues = sortValues;
	}
}
