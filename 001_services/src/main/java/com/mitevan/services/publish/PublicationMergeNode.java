package com.mitevan.services.publish;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.util.EpimHelper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A taxonomy node holding a list of <code>PublicationMergeAttribute</code>s.
 * @see PublicationMergeAttribute
 */
public class PublicationMergeNode {

	private String taxonomyNodeName  = null;
	private String taxonomyNodeId = null;
	/**
	 * Must hold only PublicationMergeAttribute objects. Every loop below casts each element and
	 * would throw ClassCastException on anything else.
	 */
	private ArrayList attributes = new ArrayList(); // Array of PublicationMergeAttribute

	private EpimHelper epimHelper = null;

    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();

    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled","true").equalsIgnoreCase("true");

	/**
	 * These are read once at class load. A missing property leaves the literal value "notFound".
	 */
	protected static String dbDriver     = servicesProperties.getConfig("epim.db.driver","notFound");
	protected static String dbUrl        = servicesProperties.getConfig("epim.db.url","notFound");
	protected static String dbUserName   = servicesProperties.getConfig("epim.db.userName","notFound");
	protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword","notFound");

	/**
	 * One pool is shared by all nodes and built when the class loads, from the settings above.
	 */
	private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver,dbUrl,dbUserName,dbUserPassword);

	/**
	 * Adds to the in-memory list only; nothing is saved. Names are not checked for duplicates, so
	 * a repeated name hides the later entry from getAttributeByName and deleteAttribute.
	 */
	protected void addAttribute(String attributeName, String displayName, String publicationElementName, int sequence, String taxonomyNodeId) {
		PublicationMergeAttribute attribute = new PublicationMergeAttribute();
		attribute.setDisplayName(displayName);
		attribute.setDynamicAttributeName(attributeName);
		attribute.setPublicationElementName(publicationElementName);
		attribute.setSequence(sequence);
		attribute.setTaxonomyNodeId(taxonomyNodeId);
		getAttributes().add(attribute);
	}

	/**
	 * Retrieves this node's attributes belonging to the given Publication Element.
	 * @param elementName the name of the Publication Element.
	 * @return an array of PublicationMergeAttribute objects.
	 */
	public PublicationMergeAttribute[]getAttributesForElement(String elementName) {
		PublicationMergeAttribute[] attributes = null;
		ArrayList matchingAttributes = new ArrayList();
		Iterator attr = getAttributes().iterator();
		while (attr.hasNext()) {
			PublicationMergeAttribute attribute = (PublicationMergeAttribute)attr.next();
			if (attribute.getPublicationElementName().equals(elementName)) {
				matchingAttributes.add(attribute);
			}
		}
		// Copies the matches in list order. When nothing matches, the result is an empty array,
		// never null.
		attributes = new PublicationMergeAttribute[matchingAttributes.size()];
		for(int a=0; a<attributes.length; a++) {
			attributes[a] = (PublicationMergeAttribute)matchingAttributes.get(a);
		}
		return attributes;
	}

	/**
	 * Looks up one of this node's attributes by name.
	 * @param attributeName the name that uniquely identifies the attribute.
	 * @return a PublicationMergeAttribute object if found, or null.
	 */
	public PublicationMergeAttribute getAttributeByName(String attributeName) {
		PublicationMergeAttribute namedMergeAttribute = null;
		Iterator attr = getAttributes().iterator();

		// Stops at the first match. Entries with a null name are skipped, and a null attributeName
		// matches nothing.
		while(attr.hasNext() && namedMergeAttribute == null) {
			PublicationMergeAttribute mergeAttribute = (PublicationMergeAttribute)attr.next();
			if (mergeAttribute.getDynamicAttributeName() != null) {
				if (mergeAttribute.getDynamicAttributeName().equals(attributeName)) {
					namedMergeAttribute = mergeAttribute;
				}
			}
		}
		return namedMergeAttribute;
	}

	/**
	 * Removes an attribute from this node.
	 * @param attributeName the name that uniquely identifies the attribute to be deleted.
	 * @return true if the attribute is successfully deleted.
	 */
	public boolean deleteAttribute(String attributeName) {
		boolean attributeDeleted = false;
		PublicationMergeAttribute mergeAttribute = getAttributeByName(attributeName);
		if (mergeAttribute != null) {
			attributeDeleted = mergeAttribute.delete();
			// The entry leaves the list even when the store delete fails. The return value
			// reflects only the store result, and it is false when no attribute has that name.
			getAttributes().remove(mergeAttribute);
		}
		return attributeDeleted;
	}

	/**
	 * Returns a string representation of this <code>PublicationMergeNode</code> object.
	 * @param indent whitespace prefix of every line.
	 * @return a String.
	 */
	public String toString(String indent) {
		StringBuffer sb = new StringBuffer();
		
		sb.append(indent+"Taxonomy Node Name: "+getTaxonomyNodeName());
		sb.append(indent+"Taxonomy Node Id: "+getTaxonomyNodeId());

		sb.append(indent+"Dynamic Attributes:");
		Iterator attr = getAttributes().iterator();
		while (attr.hasNext()) {
			PublicationMergeAttribute attribute = (PublicationMergeAttribute)attr.next();
			sb.append(attribute.toString(indent+"\t"));
		}
		
		return sb.toString();
	}

	/**
	 * The name of this node.
	 * @return a String.
	 */
	public String getTaxonomyNodeName() {
		return taxonomyNodeName;
	}
	/**
	 * The name of this node.
	 * @param taxonomyNodeName a String.
	 * @see #getTaxonomyNodeName()
	 */
	protected void setTaxonomyNodeName(String taxonomyNodeName) {
		this.taxonomyNodeName = taxonomyNodeName;
	}

	/**
	 * The Item Id of this node.
	 * @return a String.
	 */
	public String getTaxonomyNodeId() {
		return taxonomyNodeId;
	}
	/**
	 * The Item Id of this node.
	 * @param taxonomyNodeId a String.
	 * @see #getTaxonomyNodeId()
	 */
	protected void setTaxonomyNodeId(String taxonomyNodeId) {
		this.taxonomyNodeId = taxonomyNodeId;
	}

	/**
	 * The attributes belonging to this node.
	 * @return an ArrayList.
	 */
	public ArrayList getAttributes() {
		// Returns the live list, so changes made by callers alter this node directly.
		return attributes;
	}
	/**
	 * The attributes belonging to this node.
	 * @param attributes an ArrayList.
	 * @see #getAttributes()
	 */
	protected void setAttributes(ArrayList attributes) {
		this.attributes = attributes;
	}

}
