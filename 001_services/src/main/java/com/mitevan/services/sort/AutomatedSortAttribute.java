package com.mitevan.services.sort;

import com.mitevan.epim.webservice.Attribute;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * AutomatedSortAttribute -- 
 * 
 * An attribute of an Automated Sort Specification, stored in the
 * "Automated Sort Attribute" repository.
 * 
 * It holds the source sort groups defined for the attribute and the actual
 * sort groups derived from them: source groups whose non-ignored fields are
 * identical share the same actual group.
 */
public class AutomatedSortAttribute {

	private String attributeName = null;
	private String attributeId = null;
	private ArrayList sourceGroups = new ArrayList();
	private ArrayList actualGroups = new ArrayList();
	/**
	 * Maps the field hash key of an actual group's non-ignored fields to that group's index in
	 * actualGroups. Only setActualGroupForSourceGroup adds entries.
	 */
	private HashMap groupHash = new HashMap(); // hash key to group number
	private String taxonomyNodeId = null;
	private int sequence = 0;
	private AutomatedSortSpecification sortSpec = null;

	private static final EpimHelper epimHelper = EpimHelper.getInstance();
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Debug output is on when the property is missing.
	 */
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");

	public AutomatedSortAttribute() {

	}
	
	/** Define an AutomatedSortGroup for this attribute
	 * @param groupName name of the Sort Group [get fields for group from Sort Spec] 
	 * @param sequence for "source" group 
	 * @return AutomatedSortGroup object
	 */
	public AutomatedSortGroup addSourceGroup(String groupName, int sequence) {
		AutomatedSortGroup group = new AutomatedSortGroup( );
		group.setGroupName( groupName );
		// The attribute id is copied at creation, so calling setAttributeId later does not change
		// groups already added.
		group.setAttributeId( getAttributeId( ) );
		group.setSequence( sequence );

		getSourceGroups( ).add(group);
		return group;
	}

	
	/** Define an AutomatedSortGroup for this attribute
	 * @param groupName name of the Sort Group [get fields for group from Sort Spec] 
	 * @param sequence for "actual" group 
	 * @return AutomatedSortGroup object
	 */
	public AutomatedSortGroup addActualGroup(String groupName, int sequence) {
		AutomatedSortGroup group = new AutomatedSortGroup( );
		group.setGroupName( groupName );
		group.setAttributeId( getAttributeId( ) );
		group.setSequence( sequence );

		getActualGroups().add(group);
		return group;
	}
	
	/**
	 * Get groups in order of precedence (ordered by their field hash key).
	 * @return AutomatedSortGroup[] sorted properly for processing
	 */
	public AutomatedSortGroup[] getSourceGroupsByPrecedence() {

		// Ordered by the natural String order of the field hash key. Source groups with the same
		// key overwrite each other, so the array can be shorter than the source group list.
		TreeMap sortedGroups = new TreeMap();
		for (Iterator i = getSourceGroups().iterator(); i.hasNext();) {
			AutomatedSortGroup sortGroup = (AutomatedSortGroup)i.next();
			sortedGroups.put( sortGroup.getFieldHashKey(), sortGroup);
		}
		AutomatedSortGroup[] groupsByPrecedence = new AutomatedSortGroup[sortedGroups.size()];
		int index = 0;
		for (Iterator i = sortedGroups.keySet().iterator(); i.hasNext();) {
			String key = (String)i.next();
			groupsByPrecedence[index++] = (AutomatedSortGroup)sortedGroups.get(key);
		}
		return groupsByPrecedence;
	}

	/** Determine the proper actual group for an provided source group.
	 * Source groups whose non-ignored fields are identical share one actual group;
	 * a new actual group is created when none matches yet.
	 * 
	 * @param sourceGroup the source group to be assigned an actual group
	 */
	public void setActualGroupForSourceGroup(AutomatedSortGroup sourceGroup) {

		// identify actual fields (ignore those that are not needed for this attribute)
		ArrayList actualFields = new ArrayList();
		for (int i=0; i<sourceGroup.getFields().size(); i++) {
			AutomatedSortField field = (AutomatedSortField)sourceGroup.getFields().get(i);
			// The field type must be non-null. The match is exact and case-sensitive, so "ignore"
			// would count as a real field.
			if ( ! field.getFieldType().equals("Ignore")) {
				actualFields.add(field);
			}
		}

		if (debugEnabled) Debug.err.println("source Fields=" + sourceGroup.getFields() + "  actualFields=" + actualFields + " groupHash=" +groupHash);

		// look up an existing actual group with the same fields
		int actualGroup = -1;
		// The hash covers only non-ignored fields, so groups that differ only in ignored fields
		// share one actual group.
		String actualHash = AutomatedSortGroup.getHashForFields(actualFields);
		if (getGroupHash().containsKey(actualHash)) {
			Integer ag = (Integer)getGroupHash().get(actualHash);
			if (ag != null) {
				actualGroup = ag.intValue();
			}
		}
		if (debugEnabled) Debug.err.println("actualGroup=" +actualGroup);
		
		if (actualGroup < 0) {
			// new group [actual to be added to spec]
			actualGroup = getActualGroups( ).size();

			AutomatedSortGroup newGroup = addActualGroup(sourceGroup.getGroupName(), actualGroup);
			// addFields
			for (int i=0; i<actualFields.size(); i++) {
				AutomatedSortField field = (AutomatedSortField)actualFields.get(i);
				// Fields are renumbered from "0" so gaps left by ignored fields close up. For
				// example, Text, Ignore, Number becomes "0" Text and "1" Number.
				newGroup.addField(""+i, field.getFieldType(), field.getSortDirection(), field.getFieldValue());
			}
			getGroupHash().put(actualHash, new Integer(actualGroup));

			if (debugEnabled) Debug.err.println("new actualGroup=" +actualGroup);
		}

			// notify source group of actual group 
		sourceGroup.setActualSortGroup(actualGroup);
	}
	
	
	/**
	 * Returns the repeat separator used for multi-valued attributes.
	 * @return the repeat separator used by the sort attribute under consideration
	 */
	public String getRepeatSeparator() {
		String separator = null;
		// The sort spec must be set before this call. Returns null when the attribute is not found
		// in the child repository.
		Attribute attribute = epimHelper.getAttribute(getSortSpec().getChildRepositoryName(), getAttributeName());
		if (attribute != null) {
			separator = attribute.getSeparator();
		} 
		return separator;
	}
	
	public String toString(String indent) {
		StringBuffer sb = new StringBuffer();

		sb.append(indent + "Attribute Name: " + getAttributeName());
		sb.append(indent + "\tAttribute Id:" + getAttributeId());
		sb.append(indent + "\tSource Sort Groups:");
		for (Iterator i = getSourceGroups().iterator(); i.hasNext();) {
			AutomatedSortGroup sortGroup = (AutomatedSortGroup)i.next();
			sb.append(sortGroup.toString(indent + "\t\t"));
		}
		sb.append(indent + "\tActual Sort Groups:");
		for (Iterator i = getActualGroups().iterator(); i.hasNext();) {
			AutomatedSortGroup sortGroup = (AutomatedSortGroup)i.next();
			sb.append(sortGroup.toString(indent + "\t\t"));
		}
		return sb.toString();
	}

	
	/**
	 *  Save an existing attribute (for parent node) or create a new one.
	 * @return true if the attribute was saved
	 */
	public boolean save() {
		HashMap update = new HashMap();
		boolean savedAttribute = false;

		update.put("Attribute Name", getAttributeName());
		// The sequence is stored as text.
		update.put("SequenceNum", "" + getSequence());
		update.put("Taxonomy Node ID", getTaxonomyNodeId());

		StringBuffer errors = new StringBuffer();

		String[] projectionList = { "itemId" };

		HashMap key = new HashMap();
		// Node id plus attribute name identify the record, so saving again updates the same record
		// instead of adding one.
		key.put("Taxonomy Node ID", getTaxonomyNodeId());
		key.put("Attribute Name", getAttributeName());
		
		if (debugEnabled) Debug.err.println("Saving sort attribute=" + update + " using key: " + key);

		if ( epimHelper.updateItemByKey("Automated Sort Attribute", key, update, false, true, errors) ) {
			savedAttribute = true;
		} else {
			Debug.err.println("Failed to create Attribute for node=" + taxonomyNodeId + " attribute=" + getAttributeName() + ": " + errors);
		} 
		return savedAttribute;
	}

	/**
	 *  Delete an existing attribute (for parent node).
	 * @return true if the attribute was deleted
	 */
	public boolean delete() {
		boolean deletedAttribute = false;

		StringBuffer errors = new StringBuffer();

		String[] projectionList = { "itemId" };

		HashMap key = new HashMap();
		key.put("Taxonomy Node ID", getTaxonomyNodeId());
		key.put("Attribute Name", getAttributeName());

		// The lookup uses the same key as save(), and only the item id is fetched.
		Hashtable item = epimHelper.getItemByKey("Automated Sort Attribute", key, projectionList);

		if ( item != null ) {
			long id = 0;
			String idStr = (String)item.get("itemId");
			try {
				id = Long.parseLong(idStr);
			}
			catch(Exception e) {
				Debug.err.println("Failed to parse internal id=" + idStr);
			}

			// id stays 0 when itemId is missing or not numeric. In that case nothing is deleted
			// and false is returned.
			if (id > 0) {
				if (epimHelper.deleteItem("Automated Sort Attribute", id, errors)) {
					deletedAttribute = true;
				} else {
					Debug.err.println("Failed to delete Attribute for node=" + taxonomyNodeId + " attribute=" + getAttributeName() + ": " + errors);
				}
			}
		}
		else {
			Debug.err.println("Failed to delete Sort Attribute for node=" + taxonomyNodeId + " attribute=" + getAttributeName() + ": record not found");
		}
		return deletedAttribute;
	}

	/** Get AutomatedSortGroup by group name
	 * @param groupName value of the "Group Name" attribute
	 * @return AutomatedSortGroup object
	 */
	public AutomatedSortGroup getSourceGroup(String groupName) {
		AutomatedSortGroup sortGroup = null;
		AutomatedSortGroup namedGroup = null;

		// Stops at the first exact, case-sensitive name match. Groups with a null name never
		// match.
		for (Iterator i = getSourceGroups().iterator(); i.hasNext() && (namedGroup == null);) {
			sortGroup = (AutomatedSortGroup)i.next();

			if (sortGroup.getGroupName() != null && sortGroup.getGroupName().equals(groupName)) {
				namedGroup = sortGroup;
			}
		}

		return namedGroup;
	}

	/**
	 * @return Returns the attributeName.
	 */
	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * @param attributeName
	 *            The attributeName to set.
	 */
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	/**
	 * @return Returns the groups.
	 */
	public ArrayList getSourceGroups() {
		return sourceGroups;
	}

	/**
	 * @param groups
	 *            The groups to set.
	 */
	public void setSourceGroups(ArrayList groups) {
		this.sourceGroups = groups;
	}

	/**
	 * @return Returns the Actual Groups.
	 */
	public ArrayList getActualGroups() {
		return actualGroups;
	}

	/**
	 * @param groups
	 *            The Actual Groups to set.
	 */
	public void setActualGroups(ArrayList groups) {
		this.actualGroups = groups;
	}

	/**
	 * @return Returns the taxonomyNodeId.
	 */
	public String getTaxonomyNodeId() {
		return taxonomyNodeId;
	}

	/**
	 * @param taxonomyNodeId
	 *            The taxonomyNodeId to set.
	 */
	public void setTaxonomyNodeId(String taxonomyNodeId) {
		this.taxonomyNodeId = taxonomyNodeId;
	}

	/**
	 * @return Returns the sequence.
	 */
	public int getSequence() {
		return sequence;
	}

	/**
	 * @param sequence
	 *            The sequence to set.
	 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * @return Returns the attributeId.
	 */
	public String getAttributeId() {
		return attributeId;
	}

	/**
	 * @param attributeId
	 *            The attributeId to set.
	 */
	public void setAttributeId(String attributeId) {
		this.attributeId = attributeId;
	}

	protected AutomatedSortSpecification getSortSpec() {
		return sortSpec;
	}

	protected void setSortSpec(AutomatedSortSpecification sortSpec) {
		this.sortSpec = sortSpec;
	}

	protected HashMap getGroupHash() {
		return groupHash;
	}

	protected void setGroupHash(HashMap groupHash) {
		this.groupHash = groupHash;
	}

}
