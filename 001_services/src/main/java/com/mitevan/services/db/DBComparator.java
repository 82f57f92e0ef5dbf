/*
 * Orders rows held as Object arrays by the single cell at index, reading that cell as Integer,
 * Double, BigDecimal or its toString text according to type, and negates the result when direction
 * is DESC. In ascending order a null cell sorts after a non-null one; because DESC negates every
 * result, nulls come first in descending order.
 */
package com.mitevan.services.db;

import java.math.BigDecimal;
import java.util.Comparator;

public class DBComparator implements Comparator {
	private int type;
	private int index;
	
	private int direction;
	
	public final static int INTEGER    = 1;
	public final static int STRING     = 3;
	public final static int DOUBLE     = 2;
	public final static int BIG_DECIMAL= 4;
	
	public final static int ASC  = 1;
	public final static int DESC = 2;
	
	private DBComparator() {
		
	}
	
	public DBComparator (int type, int index, int direction) {
		this();
		this.type     = type;
		this.index   = index;
		this.direction = direction;
		
	}
	
	public DBComparator (int type, int index) {
		this(type, index, ASC);
		
		
	}
	
	/**
	 * A type code outside the four constants leaves retval at 0, so such rows compare as equal.
	 */
	public int compare(Object o1, Object o2) {
		int retval = 0;
		if (((Object[])o1)[index] != null && ((Object[])o2)[index] != null) {
			switch (type) {
				case INTEGER: {
					int i1 = ((Integer)(((Object[])o1)[index])).intValue();
					int i2 = ((Integer)(((Object[])o2)[index])).intValue();
					
					retval = i1 - i2;
					
					break;
				}
				case DOUBLE: {
					double d1   = ((Double)(((Object[])o1)[index])).doubleValue();
					double d2   = ((Double)(((Object[])o2)[index])).doubleValue();
					retval = Double.compare(d1, d2);
					break;
				}
				case STRING: {
					String s1   = ((Object[])o1)[index].toString();
					String s2   = ((Object[])o2)[index].toString();
					retval = s1.compareTo(s2);
					break;
				}
				case BIG_DECIMAL: {
					BigDecimal bd1   = (BigDecimal)(((Object[])o1)[index]);
					BigDecimal bd2   = (BigDecimal)(((Object[])o2)[index]);
					retval = bd1.compareTo(bd2);
					break;
				}
	
				default:
					
				
			}
		}
		else {
			// null values sort after non-null values
			int n1 = 0;
			int n2 = 0;
			
			if (((Object[])o1)[index] == null)
				n1 = 1;
			if (((Object[])o2)[index] == null)
				n2 = 1;
			// Example: o1 null and o2 holding 5 gives 1 - 0 = 1, putting o1 after o2; two nulls
			// give 0.
			retval = n1 - n2;
		}
	
		if (direction == DESC)
			retval *= -1;
		return retval;
			
	}
	
}
