package com.mitevan.services.publish;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.util.Debug;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Represents a dynamic attribute that will be included in a publication merge file.
 */
public class PublicationMergeAttribute {

	private String dynamicAttributeName = null;
	private String displayName = null;
	private String publicationElementName = null;
	private String taxonomyNodeId = null;
	private int sequence = 0;

	private static final EpimHelper epimHelper = EpimHelper.getInstance();
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /**
     * Read once at class load. A missing property counts as "true", so debug output is on by
     * default. Any value other than "true", in any case, turns it off.
     */
    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled","true").equalsIgnoreCase("true");

	/**
	 * Saves this publication merge attribute to the database.
	 * @return true if successfully updated database.
	 */
	public boolean save() {
		HashMap update = new HashMap();
		boolean savedAttribute = false;
		
		update.put("Dynamic Attribute Name",getDynamicAttributeName());
		// The store receives the sequence as text, so a sequence of 3 is saved as "3".
		update.put("SequenceNum",""+getSequence());
		update.put("Display Name",getDisplayName());
		update.put("Publication Element Name",getPublicationElementName());
		update.put("Taxonomy Node ID",getTaxonomyNodeId());
		
		StringBuffer errors = new StringBuffer();
		String[] projectionList = {"itemId"};
		// The node id plus the attribute name form the record key. delete() looks the record up
		// with the same pair, so changing either value after saving leaves that record unreachable
		// from this object.
		HashMap key = new HashMap();
		key.put("Taxonomy Node ID",getTaxonomyNodeId());
		key.put("Dynamic Attribute Name",getDynamicAttributeName());
		
		if (debugEnabled) { Debug.err.println("Saving merge attribute="+update+" using key: "+key); }
		// A rejected update returns false and logs the collected errors. Nothing is thrown to the
		// caller.
		if (epimHelper.updateItemByKey("Publication Merge Attribute",key,update,false, true, errors)) {
			savedAttribute=true;
		} else {
			Debug.err.println("Failed to create Dynamic Attribute for node="+taxonomyNodeId+" attribute="+getDynamicAttributeName()+": "+errors);
		}
		return savedAttribute;
	}

	/**
	 * Deletes this publication merge attribute from the database.
	 * @return true if successfully deleted from the database.
	 */
	public boolean delete() {
		boolean deletedAttribute = false;

		StringBuffer errors = new StringBuffer();
		String[] projectionList = {"itemId"};
		HashMap key = new HashMap();
		key.put("Taxonomy Node ID",getTaxonomyNodeId());
		key.put("Dynamic Attribute Name",getDynamicAttributeName());
		
		Hashtable item = epimHelper.getItemByKey("Publication Merge Attribute",key,projectionList);
		if (item != null) {
			// Stays 0 when itemId is missing or not a number. Long.parseLong throws in both cases,
			// and the catch swallows it.
			long id = 0L;
			String idStr = (String) item.get("itemId");
			try {
				id = Long.parseLong(idStr);
			} catch (Exception e) {
				Debug.err.println("Failed to parse internal id="+idStr);
			}
			// Only positive ids are deleted. Otherwise the method returns false, and only the
			// parse message has been logged.
			if (id > 0) {
				if (epimHelper.deleteItem("Publication Merge Attribute",id,errors)) {
					deletedAttribute=true;
				} else {
					Debug.err.println("Failed to delete Dynamic Attribute for node="+taxonomyNodeId+" attribute="+getDynamicAttributeName()+": "+errors);
				}
			}
		} else {
			Debug.err.println("Failed to delete Dynamic Attribute for node="+taxonomyNodeId+" attribute="+getDynamicAttributeName()+": record not found");
		}
		return deletedAttribute;
	}

	/**
	 * Returns a string representation of this <code>PublicationMergeAttribute</code> object.
	 * @param indent whitespace prefix of every line.
	 * @return a String.
	 */
	public String toString(String indent) {
		StringBuffer sb = new StringBuffer();
		
		// Each attribute line starts with the indent plus one tab. PublicationMergeNode passes its
		// own indent plus a tab, so attribute lines sit two tabs deeper than the node's lines; an
		// empty node indent gives attribute lines starting with two tabs.
		sb.append(indent+"\tDynamic Attribute Name: "+getDynamicAttributeName());
		sb.append(indent+"\tPublication Element Name: "+getPublicationElementName());
		sb.append(indent+"\tDisplay Name: "+getDisplayName());
		sb.append(indent+"\tSequence: "+getSequence());
		
		return sb.toString();
	}

	/**
	 * The id of the taxonomy node that this dynamic attribute belongs in.
	 * @return a String.
	 */
	public String getTaxonomyNodeId() {
		return (taxonomyNodeId);
	}

	/**
	 * The id of the taxonomy node that this dynamic attribute belongs in.
	 * @param taxonomyNodeId a String.
	 * @see #getTaxonomyNodeId()
	 */
	public void setTaxonomyNodeId(String taxonomyNodeId) {
		this.taxonomyNodeId = taxonomyNodeId;
	}

	/**
	 * A relative order number for this dynamic attribute.
	 * @return an int.
	 */
	public int getSequence() {
		return (sequence);
	}

	/**
	 * A relative order number for this dynamic attribute.
	 * @param sequence an int.
	 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * The name that uniquely defines the attribute.
	 * @return a String.
	 */
	public String getDynamicAttributeName() {
		return (dynamicAttributeName);
	}

	/**
	 * The name that uniquely defines the attribute.
	 * @param dynamicAttributeName a String.
	 * @see #getDynamicAttributeName()
	 */
	public void setDynamicAttributeName(String dynamicAttributeName) {
		this.dynamicAttributeName = dynamicAttributeName;
	}

	/**
	 * The display name of this attribute.
	 * @return a String.
	 */
	public String getDisplayName() {
		return (displayName);
	}

	/**
	 * The display name of this attribute.
	 * @param displayName a String.
	 * @see #getDisplayName()
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	/**
	 * The name of the Publication Element this attribute belongs to.
	 * @return a String.
	 */
	public String getPublicationElementName() {
		return (publicationElementName);
	}

	/**
	 * The name of the Publication Element this attribute belongs to.
	 * @param publicationElementName a String.
	 * @see #getPublicationElementName()
	 */
	public void setPublicationElementName(String publicationElementName) {
		this.publicationElementName = publicationElementName;
	}

}
