package com.mitevan.services.sort;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Represents one record (item) that gets involved in an instance of the Autosort process.
 *
 *
 * sortAttributes is a collection of the attributes that are involved in the
 * autosort definition, keyed by their order.
 *
 * The primary key contains the fields that can be used to identify the record being worked on for
 * this autosort instance.
 *
 * The tiebreak fields, direction, and datatype are parallel arrays. The tiebreaker contains the
 * field names used for the tiebreak, the direction contains values such as ASC or DESC, and the
 * datatype contains the data type of each field.
 *
 *
 */
public class SortRecord {

	/**
	 * Keys are the order as a string, so the TreeMap sorts them as text: "10" comes before "2".
	 */
	TreeMap <String, SortAttribute>sortAttributes    			= new TreeMap <String, SortAttribute>();
	/**
	 * Sorted by field name, so toString prints the key fields in name order.
	 */
	TreeMap <String, String>primaryKey	= new TreeMap <String, String>();
	/**
	 * The three tiebreak arrays are parallel by index. Directions or types that are missing fall
	 * back to defaults when printed.
	 */
	String [] 		tiebreaker						= null;
	String [] 		tiebreakerDirection				= null;
	String [] 		tiebreakerDataType				= null;
	String 			repeatSeparator					= null;
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	private boolean debugEnabled 		= servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase ("true");

	/**
	 * Adds an attribute (column) that we want to sort on to the overall list
	 * of attributes that will be involved in the autosort process.  The
	 * value is parsed using the first matching source group of the attribute;
	 * if no group matches, a text group is added to the attribute.
	 *
	 * @param attribute	The attribute that will be sortable
	 * @param value		The value to parse into sort values
	 * @param order		The order place for the ordered sortAttributes map
	 */
	public void addAttribute (AutomatedSortAttribute attribute, String value, int order) {

		SortAttribute sortAttribute = new SortAttribute();
		// The entry goes in before parsing, so a null or unparsed value still leaves an entry with
		// no values and group 0. A repeated order replaces the earlier entry.
		getSortAttributes().put("" + order, sortAttribute);
		AutomatedSortGroup[] groups = null;
		groups = attribute.getSourceGroupsByPrecedence();

		//parse the value and add the corresponding sort fields as determined by the attribute defn
		if (value != null) {
			boolean findGroup = true;
			ArrayList<SortValue> sortValues = null;
			int sourceGroup = -1;
			// Groups are tried in precedence order and the first one whose parse is not null wins;
			// the rest are not tried.
			for (int g = 0; g < groups.length && findGroup; g++) {
				if (debugEnabled) {
					Debug.err.println ("Checking against group: " + groups[g].getGroupName());
				}
				sortValues = groups[g].parseValues(value, attribute.getRepeatSeparator());
				if (sortValues != null) {
					if (debugEnabled) {
						Debug.err.println ("Match found for group: " + groups[g].getGroupName());
					}
					sortAttribute.setGroupNumber(groups[g].getActualSortGroup());
					sortAttribute.setSortValues(sortValues);
					// Kept only for the debug line below. It stays -1 when the fallback group was
					// used.
					sourceGroup = g;
					findGroup = false;
				} else if (debugEnabled) {
					Debug.err.println ("Match not found for group: " + groups[g].getGroupName());
				}
			}

			//if no group matched then add text group to attribute and
			//parse the value using this group
			if (findGroup) {
				if (debugEnabled) {
					Debug.err.println("Item not matched to any group - adding text group");
				}
				// The text group is added to the attribute itself, not just to this record.
				AutomatedSortGroup newGroup = attribute.addSourceGroup("TEXT", groups.length);
				// The fallback group holds one ascending text field under key "0".
				newGroup.addField("0", "Text", "ASC", null);
				attribute.setActualGroupForSourceGroup (newGroup);
				// Parses with this record's repeat separator.
				sortValues = newGroup.parseValues(value, this.getRepeatSeparator());
				// If even the text group can't parse the value, the attribute keeps no values and
				// group 0.
				if (sortValues != null) {
					if (debugEnabled) {
						Debug.err.println ("Match found for new group: " + newGroup.getGroupName());
					}
					sortAttribute.setGroupNumber(newGroup.getActualSortGroup());
					sortAttribute.setSortValues(sortValues);
				} else if (debugEnabled) {
					Debug.err.println ("Match not found for new group: " + newGroup.getGroupName());
				}

			}
			if (debugEnabled) {
				Debug.err.println ("Source group: " + sourceGroup + "  Actual group: " + sortAttribute.getGroupNumber());
			}
		} else if (debugEnabled) {
			Debug.err.println("Value not defined");
		}

	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString () {
		StringBuffer sb = new StringBuffer();
		sb.append ("Primary Key=" + this.getPrimaryKey());
		sb.append ("  Tiebreaker=" + this.getTiebreakerToString());
		sb.append ("  Attributes:");
		Iterator <String> attr = this.getSortAttributes().keySet().iterator ();
		String order 		= null;
		SortAttribute attribute		= null;
		while (attr.hasNext ()) {
			order = attr.next();
			attribute = this.getSortAttributes().get (order);
			sb.append (" {" + order + "}=" + attribute.toString ());
		}
		return (sb.toString ());
	}

	/**
	 * set a particular field in the primary key.
	 *
	 * @param attributeName
	 * @param value
	 */
	public void setPrimaryKeyField (String attributeName, String value) {
		primaryKey.put (attributeName, value);
	}

	/**
	 * Sets the tiebreak field names.
	 *
	 * @param value	A list of field names
	 */
	public void setTieBreaker (String [] value) {
		// setTieBreaker and the two setters after it store the caller's arrays as given.
		tiebreaker = value;
	}

	/**
	 * Sets the tiebreak directions.
	 *
	 * @param value
	 */
	public void setTieBreakerDirection (String [] value) {
		tiebreakerDirection = value;

	}

	/**
	 * Sets the tiebreak data types.
	 *
	 * @param value
	 */
	public void setTieBreakerDataType (String [] value) {
		tiebreakerDataType = value;

	}

	/**
	 * @return Returns the sortAttributes.
	 */
	public TreeMap <String, SortAttribute> getSortAttributes() {
		return sortAttributes;
	}
	/**
	 * @param sortAttributes The sortAttributes to set.
	 */
	public void setSortAttributes(TreeMap <String, SortAttribute> sortAttributes) {
		this.sortAttributes = sortAttributes;
	}
	/**
	 * @return Returns the primaryKey.
	 */
	public TreeMap <String, String> getPrimaryKey() {
		return primaryKey;
	}
	/**
	 * @return Returns the tiebreaker.
	 */
	public String[] getTiebreaker() {
		return tiebreaker;
	}
	/**
	 * @return Returns the tiebreakerDirection.
	 */
	public String[] getTiebreakerDirection() {
		return tiebreakerDirection;
	}
	/**
	 * @return Returns the tiebreakerDataType.
	 */
	public String[] getTiebreakerDataType() {
		return tiebreakerDataType;
	}

	/**
	 * method to return a string representing the tie-breaker information
	 *
	 * @return formatted tie-breaker information
	 */
	public String getTiebreakerToString () {
		// Returns "" when no tiebreaker is set. For example, names {"Name","Size"}, directions
		// {"DESC"} and no types print as "Name(DESC/Default),Size(ASC/Default)". Direction or type
		// entries beyond the name count are ignored.
		String tiebreakerString ="";
		String [] tb = getTiebreaker();
		String [] sd = getTiebreakerDirection();
		String [] st = getTiebreakerDataType();

		if (tb != null) {
			//loop over tie-breaker and create string of values
			for (int tba=0; tba<tb.length; tba++) {
				if (tba > 0){
					tiebreakerString = tiebreakerString + ",";
				}
				tiebreakerString = tiebreakerString + tb[tba];

				// direction defaults to ASC
				String direction = "ASC";
				if (sd != null && tba < sd.length){
					direction = sd[tba];
				}

				// datatype defaults to Default
				String datatype = "Default";
				if (st != null && tba < st.length){
					datatype = st[tba];
				}

				tiebreakerString = tiebreakerString + "(" + direction + "/" + datatype + ")";
			}
		}

		return tiebreakerString;
	}

	/**
	 * @param primaryKey The primaryKey to set.
	 */
	public void setPrimaryKey(TreeMap <String, String> primaryKey) {
		this.primaryKey = primaryKey;
	}

	/**
	 * @return Returns the repeatSeparator.
	 */
	protected String getRepeatSeparator() {
		return repeatSeparator;
	}

	/**
	 * @param repeatSeparator The repeatSeparator to set.
	 */
	protected void setRepeatSeparator(String repeatSeparator) {
		this.repeatSeparator = repeatSeparator;
	}
}
