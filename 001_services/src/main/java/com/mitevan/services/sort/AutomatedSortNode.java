package com.mitevan.services.sort;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Represents a node being worked on by the Automated Sort process. This node represents one row in
 * the Automated Sort Nodes table and contains the defined information for that node along with all
 * attributes (in the Automated Sort Attributes table) tied to this node. The node is tied to an
 * Automated Sort Specification using the node's Sort Spec ID field.
 *
 */
public class AutomatedSortNode {
    private String taxonomyNodeName     = null;
    private String sortSpecId           = null;
    private String taxonomyNodeId       = null;
    /**
     * Live list of AutomatedSortAttribute objects. getAttributes hands out this same list and the
     * methods below change it in place; setAttributes swaps in the caller's list as given.
     */
    private ArrayList attributes        = new ArrayList();
    private static final EpimHelper epimHelper = EpimHelper.getInstance();
    private AutomatedSortSpecification sortSpec = null;

    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /**
     * Read once when the class loads. Debug output is on when the "debug.enabled" key is absent.
     */
    private static boolean debugEnabled     =
                servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase ("true");
    /**
     * Connection settings are read once at class load and fall back to "notFound" when a key is
     * missing.
     */
    protected static String dbDriver        = servicesProperties.getConfig("epim.db.driver", "notFound");
    protected static String dbUrl           = servicesProperties.getConfig("epim.db.url", "notFound");
    protected static String dbUserName      = servicesProperties.getConfig("epim.db.userName", "notFound");
    protected static String dbUserPassword  = servicesProperties.getConfig("epim.db.userPassword", "notFound");
    private static DBQueryPool dbQueryPool  = new DBQueryPool (dbDriver, dbUrl, dbUserName, dbUserPassword);



    /**
     * Adds information for a new attribute that will be worked on during automated sort for this
     * node.
     *
     * @param attributeName
     * @param attributeId
     * @param sequence
     * @param taxonomyNodeId
     * @param sortSpec
     * @return
     */
    public AutomatedSortAttribute addAttribute (String attributeName, String attributeId, int sequence,
                String taxonomyNodeId, AutomatedSortSpecification sortSpec) {
        // Only adds to the in-memory list and stores nothing. No duplicate check is made, so two
        // attributes can share a name; getAttributeByName then returns the earlier one.
        AutomatedSortAttribute attribute =  new AutomatedSortAttribute();
        attribute.setSortSpec (sortSpec);
        attribute.setAttributeName (attributeName);
        attribute.setAttributeId (attributeId);
        attribute.setTaxonomyNodeId (taxonomyNodeId);
        attribute.setSequence (sequence);
        getAttributes().add (attribute);

        return (attribute);

    }

    /**
     * Create an attribute for this node.
     *
     * Return the auto sort attribute object created.
     *
     * @param attributeName
     * @param errors
     * @return
     */
    public AutomatedSortAttribute createAttribute (String attributeName, StringBuffer errors) {
        AutomatedSortAttribute sortAttribute    = null;
        Hashtable item                          = null;
        String[] projectionList                 = null;
        long id                                 = 0;

        HashMap create                          = new HashMap();
        create.put("Attribute Name", attributeName);
        create.put("Taxonomy Node ID", this.getTaxonomyNodeId());
        // The next sequence is one past the current list size. With 3 attributes held, the new one
        // gets "4". It is counted from the list, not from the sequences the attributes already
        // hold.
        create.put("SequenceNum", "" + (this.getAttributes().size() + 1) );
        // Only an id above zero counts as created. Otherwise nothing is added and null is
        // returned.
        if  ((id = epimHelper.createItem ("Automated Sort Attribute", create, errors)) >  0) {
            projectionList = epimHelper.allAttributesForRepository ("Automated Sort Attribute");
            // Re-reads the new item so that values set when it was created, such as Attribute ID,
            // can be used.
            item = epimHelper.getItemByKey ("Automated Sort Attribute", "itemId", "" + id, projectionList);
            if (item != null) {
                sortAttribute               = new AutomatedSortAttribute();
                String taxonomyNodeId       = (String) item.get("Taxonomy Node ID");
                String attributeId          = (String) item.get("Attribute ID");
                String sequenceStr          = (String) item.get("SequenceNum");
                int sequence = 0;

                try {
                    // If the stored sequence can't be parsed, it stays 0 and the attribute is
                    // still added.
                    sequence = Integer.parseInt(sequenceStr);

                }
                catch (Exception e) {
                    Debug.err.println("Failed to parse sequence: " + sequenceStr);
                }
                // Uses the name passed in, but the node id and attribute id come from the re-read
                // item.
                sortAttribute = this.addAttribute (attributeName, attributeId, sequence,
                                    taxonomyNodeId, this.getSortSpec());
            }
            else {
                // The item was created but could not be read back, so null is returned and the
                // node's list is left unchanged.
                errors.append ("Unable to retrieve newly created node.");
            }
        }

        return (sortAttribute);
    }

    /**
     * Display this Sort Node to a string.
     *
     * @return node data as a string
     */
    public String toString (String indent) {
        // This overloads toString with an indent; it does not override Object.toString. No line
        // breaks are added, so each part runs on from the last, starting with the indent.
        StringBuffer sb             = new StringBuffer();
        AutomatedSortAttribute attribute = null;
        Iterator attr                   = null;

        sb.append (indent + "Taxonomy Node: " + getTaxonomyNodeName() + " ("
                        + getTaxonomyNodeId() + ")");

        sb.append (indent + "\tTaxonomy Node Id:" + getTaxonomyNodeId());
        sb.append (indent + "\tSort Spec Id:" + getSortSpecId());

        sb.append (indent + "\tAttributes:");
        attr = getAttributes().iterator();
        while (attr.hasNext()) {
            attribute = (AutomatedSortAttribute) attr.next();
            sb.append (attribute.toString (indent + "\t\t"));
        }

        return (sb.toString());
    }

    /**
     * Returns the attribute object for the given attribute name.  This looks through all the
     * attributes defined for the node and compares them to the name given.  Null is returned
     * if no match is found.  Error checking is not done within the method, so the user should
     * make sure the attributeName value is set to a valid value before calling this.
     *
     * @param attributeName
     * @return
     */
    public AutomatedSortAttribute getAttributeByName (String attributeName) {
        AutomatedSortAttribute namedSortAttribute    = null;
        Iterator attr                           = null;
        AutomatedSortAttribute sortAttribute         = null;

        attr = getAttributes().iterator();
        // Stops at the first match. The match is exact and case-sensitive. Attributes with a null
        // name are skipped, and a null attributeName never matches.
        while (attr.hasNext() && (namedSortAttribute == null)) {
            sortAttribute = (AutomatedSortAttribute) attr.next();
            if (   (sortAttribute.getAttributeName() != null)
                    && sortAttribute.getAttributeName().equals (attributeName)) {
                namedSortAttribute  = sortAttribute;

            }
    	}

        return (namedSortAttribute);
    }

    /**
     * Deletes the attribute given the attribute name. The user should check this is a valid
     * attribute name. The attribute is removed from this node even if the delete fails.
     *
     * @param attributeName
     * @return true - if the attribute deleted successfully
     */
    public boolean deleteAttribute (String attributeName) {
        boolean attributeDeleted = false;
        AutomatedSortAttribute sortAttribute = this.getAttributeByName(attributeName);
        if (sortAttribute != null) {
            attributeDeleted = sortAttribute.delete();
            // Removed from the list whatever delete() returned. Only the first attribute with this
            // name goes.
            getAttributes().remove (sortAttribute);
        }

        return (attributeDeleted);
    }
    /**
     * @return Returns the taxonomyNodeName.
     */
    public String getTaxonomyNodeName() {
        return taxonomyNodeName;
    }
    /**
     * @param nodeName The taxonomyNodeName to set.
     */
    public void setTaxonomyNodeName(String nodeName) {
        this.taxonomyNodeName = nodeName;
    }
    /**
     * @return Returns the taxonomyNodeId.
     */
    public String getTaxonomyNodeId() {
        return taxonomyNodeId;
    }
    /**
     * @param taxonomyNodeId The taxonomyNodeId to set.
     */
    public void setTaxonomyNodeId(String taxonomyNodeId) {
        this.taxonomyNodeId = taxonomyNodeId;
    }
    /**
     * @return Returns the attributes.
     */
    public ArrayList getAttributes() {
        return attributes;
    }
    /**
     * @param attributes The attributes to set.
     */
    public void setAttributes(ArrayList attributes) {
        this.attributes = attributes;
    }
    /**
     * @return Returns the sortSpecId.
     */
    public String getSortSpecId() {
        return sortSpecId;
    }
    /**
     * @param sortSpecId The sortSpecId to set.
     */
    public void setSortSpecId(String sortSpecId) {
        this.sortSpecId = sortSpecId;
    }

	/**
	 * @return Returns the sortSpec.
	 */
	protected AutomatedSortSpecification getSortSpec() {
		return sortSpec;
	}
	/**
	 * @param sortSpec The sortSpec to set.
	 */
	protected void setSortSpec(AutomatedSortSpecification sortSpec) {
		// The spec set here is the one given to attributes made by createAttribute.
		this.sortSpec = sortSpec;
	}
}
