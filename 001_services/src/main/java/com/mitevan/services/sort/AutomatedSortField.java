package com.mitevan.services.sort;

/**
 * One field of a sort group. The field type is Number, Text, Ignore or Literal, and a Literal
 * carries its text in the field value.
 */
public class AutomatedSortField {

	private String fieldType = null;
	private String sortDirection = null;
	private String fieldValue = null;
	private String sortSequence = null;

	public AutomatedSortField() {

	}
	
	/**
	 * Returns -1 only for exactly "DESC". Null or any other value gives 1.
	 */
	public int getSortDirectionMultiplier( )
	{
		int multiplier = 1;
		
		if ( sortDirection != null )
			if ( sortDirection.equals("DESC") )
				multiplier = -1;
		
		return multiplier;
	}
	
	/** Does not include the sort direction.
	 */
	public String toExportString() {

		String exportString = null;
		
		// The field type must be non-null. Types are matched here ignoring case.
		if (getFieldType().equalsIgnoreCase("Number")) {
			exportString = "[" + "Number" + "]";
		} else if (getFieldType().equalsIgnoreCase("Text")) {
			exportString = "[" + "Text" + "]";
		} else if (getFieldType().equalsIgnoreCase("Ignore")) {
			exportString = "[" + "Ignore" + "]";
		} else if (getFieldType().equalsIgnoreCase("Literal")) {
			// A literal is exported as its raw value without brackets, and may be null.
			exportString = getFieldValue();   // literal value as is
		} else {
			exportString = "[" + "UNKNOWN" + "]";
		}

		return exportString;
	}


	public String toString() {
		return  "T: " + getFieldType() + "  D: " + getSortDirection() + "  #: " + getSortSequence() + "  V: " + getFieldValue();
	}
	
	public String toString(String indent) {
		return indent + "Field Type: " + getFieldType() + "  Sort Direction: " + getSortDirection() + "  Sort Sequence: " + getSortSequence() + "  Field Value: " + getFieldValue();
	}

	/**
	 * @return Returns the fieldType.
	 */
	public String getFieldType() {
		return fieldType;
	}

	/**
	 * @param fieldType
	 *            The fieldType to set.
	 */
	protected void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	/**
	 * @return Returns the sortDirection.
	 */
	protected String getSortDirection() {
		return sortDirection;
	}

	/**
	 * @param sortDirection
	 *            The sortDirection to set.
	 */
	protected void setSortDirection(String sortDirection) {
		this.sortDirection = sortDirection;
	}

	/**
	 * @return Returns the fieldValue.
	 */
	protected String getFieldValue() {
		return fieldValue;
	}

	/**
	 * @param fieldValue
	 *            The fieldValue to set.
	 */
	protected void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	/**
	 * @return Returns the sortSequence.
	 */
	protected String getSortSequence() {
		return sortSequence;
	}

	/**
	 * @param sortSequence
	 *            The sortSequence to set.
	 */
	protected void setSortSequence(String sortSequence) {
		this.sortSequence = sortSequence;
	}

}
