package com.mitevan.services.sort;

import com.mitevan.services.common.ServicesProperties;

/**
 * Represents one instance of a field in a sort value and groups.  An
 * abstract base class for the typed sort field subclasses.
 *
 *
 */
abstract public class SortField {

	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Kept per instance. Debug output is on when the key is absent.
	 */
	protected boolean debugEnabled 		= servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase ("true");
	/**
	 * 1 sorts ascending and -1 reverses. A 0 would make every comparison return 0.
	 */
	private int sortDirection			= 1;

	/**
	 * The sort order for a field type, used when comparing fields of different types.
	 * Must be implemented by subclasses.
	 *
	 * @return	The sort order for this field type
	 */
	public abstract int getSortOrder ();

	/**
	 * The comparison method for the subclass of SortField.  Must be implemented by subclasses.
	 *
	 * @param	secondField	The field to compare to.
	 * @return	The comparison value since each subclass knows how to compare itself
	 */
	protected abstract int subCompare (SortField secondField);

	/**
	*	Compare with the secondField
	*	@param	secondField	The field to compare to
	*	@return	The comparison value multiplied by this field's sort direction.
	*	Fields of different types are ordered by their sort order.
	*
	*/
	public int compareTo (SortField secondField) {
		int compareValue = 0;
		//first check if we're comparing same type or not
		if (this.getClass () == secondField.getClass ()) {
			compareValue = subCompare (secondField);
		} else if (this.getSortOrder () < secondField.getSortOrder ()) {
			compareValue = -1;
		} else
			compareValue = 1;

		//take into account the sort direction
		compareValue = compareValue * this.getSortDirection ();

		return (compareValue);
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
}
