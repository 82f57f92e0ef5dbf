package com.mitevan.services.sort;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Represents one instance of a Attribute value.  In the case of
 * a potentially multi value attribute possible values need
 * evaluating.
 *
 *
 */
public class SortValue {

	/**
	 * Fields are keyed by string order in a TreeMap, so "10" sorts before "2". toString prints
	 * them in that key order.
	 */
	TreeMap<String, SortField> sortFields    			= new TreeMap<String, SortField>();

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString () {

		StringBuffer sb = new StringBuffer();
		Iterator<String> field = this.getSortFields().keySet().iterator ();
		String order 		= null;
		SortField sortField	= null;
		while (field.hasNext ()) {
			order = field.next();
			sortField = this.getSortFields().get (order);
			// Each field is printed with its key in parentheses.
			sb.append ("  (" + order + ")=" + sortField.toString ());
		}
		return (sb.toString ());
	}

	/**
	 * @return Returns the sortFields.
	 */
	public TreeMap<String, SortField> getSortFields() {
		return sortFields;
	}

	/**
	 * @param sortFields The sortFields to set.
	 */
	public void setSortFields(TreeMap<String, SortField> sortFields) {
		this.sortFields = sortFields;
	}
}
