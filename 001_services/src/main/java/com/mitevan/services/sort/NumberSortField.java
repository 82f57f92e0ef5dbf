package com.mitevan.services.sort;

import com.mitevan.util.Debug;

/**
 * Represents one instance of a field in a sort value and sourceGroup that has a
 * Number data type.  These fields are sorted using regular number comparison.
 *
 *
 */
public class NumberSortField extends SortField {

	double numberValue						= 0;

	/**
	 * Constructor for NumberSortField.
	 * Takes a numeric string value and converts it to a double
	 * @param value	The value to convert
	 */
	public NumberSortField (String value) {
		String wholeNumber = value;
		String fraction = null;
		// Splits on single spaces, so "2 3/4" gives a whole part of 2 and a fraction of 3/4, which
		// is 2.75. Any fields after the second are ignored.
		String [] fields = value.split(" ");

		//will be >1 if the numeric value has a whole and fractional part
		if (fields != null && fields.length > 1) {
			// e.g. "2 3/4"
			wholeNumber = fields[0];
			fraction = fields[1];
		} else if (value.indexOf("/") > 0){
			fraction = value;
			wholeNumber = "0";
		}

		double d = 0d;
		try {
			// Commas are stripped only from the whole part: "1,250" gives 1250. If parsing fails
			// the whole part is 0, and any fraction is still added.
			d = Double.parseDouble(wholeNumber.replaceAll(",", ""));
		} catch (Exception e) {
			Debug.err.println("Failed to parse wholeNumber=" + wholeNumber + "  without commas=" + wholeNumber.replaceAll(",", ""));
		}

		if (fraction != null) {
			String [] f = fraction.split("/");
			if (f != null && f.length > 1) {
				double numerator = 0d;
				double denominator = 0d;
				try {
					numerator = Double.parseDouble(f[0]);
					denominator = Double.parseDouble(f[1]);
					// A zero denominator adds nothing, so "2 3/0" gives 2.
					if (denominator != 0d) {
						d += numerator/denominator;
					}
				} catch (Exception e) {
					Debug.err.println("Failed to parse numerator=" + f[0] + " or denominator=" + f[1] + ": " + e.getMessage());
				}
			}
		}

		setNumberValue(d);
	}

	/**
	 * @see com.mitevan.services.sort.SortField#subCompare(com.mitevan.services.sort.SortField)
	 */
	protected int subCompare(SortField secondField) {
		int compareValue = 0;

        Double firstValue = new Double(this.getNumberValue ());
        Double secondValue = new Double(((NumberSortField) secondField).getNumberValue ());

		if (debugEnabled) {
			Debug.err.println ("first number=" + firstValue + " secondNumber=" +
                secondValue + " sortdir=" + this.getSortDirection()) ;
		}

        // Uses Double ordering: NaN sorts above every number, and -0.0 sorts below 0.0.
        compareValue = firstValue.compareTo (secondValue);

		if (debugEnabled) {
			Debug.err.println ("Number compare: " + compareValue);
		}

		return (compareValue);
	}

	/**
	 * @see com.mitevan.services.sort.SortField#getSortOrder()
	 */
	public int getSortOrder() {
		// Numbers take order 1, so they sort before text (order 2) when the types are mixed.
		return (1);
	}


	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		return ("[" + this.getSortDirection() + "=" + this.getNumberValue() + "]");
	}

	/**
	 * @return Returns the numberValue.
	 */
	public double getNumberValue() {
		return numberValue;
	}
	/**
	 * @param numberValue The numberValue to set.
	 */
	public void setNumberValue(double numberValue) {
		this.numberValue = numberValue;
	}
}
