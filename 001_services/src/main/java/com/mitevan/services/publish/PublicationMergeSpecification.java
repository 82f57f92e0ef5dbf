/*
 * Loads a publication merge specification through the shared helper, either by ID or by name, and
 * copies its fields into a new instance. It splits the dynamic starting element into a non-digit
 * prefix and a numeric index. It then runs two SQL queries on a statically shared pool: the first
 * gets the spec's merge nodes, and the second gets their attributes, which are attached to each
 * node through a map keyed by taxonomy node ID. Both queries can be limited to one taxonomy node
 * name. loadMergeNodes builds its WHERE clauses from getMergeSpecId(), so the ID must be set
 * before it runs. createNode persists a new node and appends it to this spec, and getNode finds a
 * loaded node by name.
 */
package com.mitevan.services.publish;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.util.Debug;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class PublicationMergeSpecification {

	private HashMap properties = new HashMap();

	// EPIM environmental variables
	private static final EpimHelper epimHelper = EpimHelper.getInstance();
	/**
	 * Read once when the class is initialized, and shared by every instance; each database setting
	 * passes "notFound" as its fallback value.
	 */
	protected static final ServicesProperties servicesProperties = ServicesProperties
			.getInstance();
	protected static String dbDriver = servicesProperties.getConfig(
			"epim.db.driver", "notFound");
	protected static String dbUrl = servicesProperties.getConfig("epim.db.url",
			"notFound");
	protected static String dbUserName = servicesProperties.getConfig(
			"epim.db.userName", "notFound");
	protected static String dbUserPassword = servicesProperties.getConfig(
			"epim.db.userPassword", "notFound");
	/**
	 * Built once from the four settings above. loadMergeNodes borrows one query from it and hands
	 * that query back at the end of the method.
	 */
	private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl,
			dbUserName, dbUserPassword);

	protected static EmailUtil emailUtil = EmailUtil.getInstance();

	/**
	 * The patterns come from configuration, with the shown defaults; timestampFormat3 and
	 * timestampFormat read the same key and default.
	 */
	protected static final SimpleDateFormat timestampFormat3 = new SimpleDateFormat(
			servicesProperties.getConfig("epim.timestampFormat",
					"MM/dd/yyyy HH:mm:ss"));
	protected static final SimpleDateFormat timestampFormat = new SimpleDateFormat(
			servicesProperties.getConfig("epim.timestampFormat",
					"MM/dd/yyyy HH:mm:ss"));
	protected static final SimpleDateFormat timestampFormat2 = new SimpleDateFormat(
			servicesProperties.getConfig("epim.timestamp2Format",
					"MM-dd-yyyy HH:mm:ss"));
	protected static final SimpleDateFormat fileDateFormat = new SimpleDateFormat(
			servicesProperties.getConfig("epim.compactTimestampMsFormat",
					"yyyyMMddHHmmssSS"));

	// debug
	private boolean debugEnabled = servicesProperties.getConfig(
			"debug.enabled", "true").equalsIgnoreCase("true");

	// merge spec attributes
	private String mergeSpecId = null;
	private String publicationMergeName = null;
	private String dynamicRepositoryName = null;
	private String dynamicRepositoryShortName = null;
	private String dynamicTaxonomyName = null;
	private String dynamicTableElementPrefix = null;
	/**
	 * Numeric part of the Dynamic Starting Element; it stays 0 when that value has no digits or
	 * cannot be parsed.
	 */
	private int dynamicStartingElement = 0;
	/**
	 * Holds PublicationMergeNode objects in the order addNode received them; getNodes copies them
	 * into an array.
	 */
	private ArrayList nodes = new ArrayList();
	private String categorySpecificAssociation = null;
	
	public static PublicationMergeSpecification loadSpecificationById(
			String mergeSpecId) {
		return loadSpecificationByKey("Merge Spec ID", mergeSpecId, null);
	}

	// load spec that contains a specific root taxonomy node
	public static PublicationMergeSpecification loadSpecificationById(
			String mergeSpecId, String selectedTaxonomyNode) {
		return loadSpecificationByKey("Merge Spec ID", mergeSpecId,
				selectedTaxonomyNode);
	}

	public static PublicationMergeSpecification loadSpecification(
			String publicationMergeName) {
		return loadSpecificationByKey("Merge Spec Name", publicationMergeName,
				null);
	}

	public static PublicationMergeSpecification loadSpecification(
			String publicationMergeName, String selectedTaxonomyNode) {
		return loadSpecificationByKey("Merge Spec Name", publicationMergeName,
				selectedTaxonomyNode);
	}

	/**
	 * key is the repository attribute to match, either "Merge Spec ID" or "Merge Spec Name". When
	 * no item matches, a new, empty spec is still returned, with a null getMergeSpecId(), no
	 * nodes, and no queries run.
	 */
	public static PublicationMergeSpecification loadSpecificationByKey(
			String key, String value, String selectedTaxonomyNode) {

		PublicationMergeSpecification mergeSpec = new PublicationMergeSpecification();

		// Asks for every attribute of the repository, so the returned Hashtable holds all the
		// fields read below.
		String[] projectionList = epimHelper
				.allAttributesForRepository("Publication Merge Spec");
		Hashtable mergeSpecItem = epimHelper.getItemByKey(
				"Publication Merge Spec", key, value, projectionList);
		if (mergeSpecItem != null) {
			String mergeSpecId = (String) mergeSpecItem.get("Merge Spec ID");
			String publicationMergeName = (String) mergeSpecItem
					.get("Merge Spec Name");
			String dynamicRepositoryName = (String) mergeSpecItem
					.get("Dynamic Repository Name");
			String dynamicRepositoryShortName = (String) mergeSpecItem
					.get("Dynamic Repository Short Name");
			String dynamicTaxonomyName = (String) mergeSpecItem
					.get("Dynamic Taxonomy Name");
			// parse out the prefix and the index from the Dynamic Starting
			// Element
			String dynamicStartingElementStr = (String) mergeSpecItem
					.get("Dynamic Starting Element");

			// A missing value becomes empty, so the loop below runs zero times; the prefix stays
			// "" and parsing "" fails, which logs the error and leaves the index at 0.
			if (dynamicStartingElementStr == null) {
				dynamicStartingElementStr = "";
			}

			// category specific association field
			String categorySpecificAssociation = (String) mergeSpecItem.get("Category Specific Association");
			
			// parse out prefix and index
			String prefix = "";
			String startingIndexStr = "";
			// Each character goes to one of two buckets by Character.isDigit, whatever its
			// position. For example, "Attr12" gives prefix "Attr" and index "12"; "A1B2" gives
			// prefix "AB" and index "12".
			for (int c = 0; c < dynamicStartingElementStr.length(); c++) {
				if (Character.isDigit(dynamicStartingElementStr.charAt(c))) {
					startingIndexStr = startingIndexStr
							+ dynamicStartingElementStr.charAt(c);
				} else {
					prefix = prefix + dynamicStartingElementStr.charAt(c);
				}
			}

			// convert our starting element string to an int
			int dynamicStartingElement = 0;
			// Parsing fails when there are no digits, or when the digit string is larger than an
			// int (for example "99999999999"); the index then stays 0.
			try {
				dynamicStartingElement = Integer.parseInt(startingIndexStr);
			} catch (Exception e) {
				Debug.err
						.println("Failed to parse Dynamic Starting Element = "
								+ startingIndexStr);
			}

			mergeSpec.setMergeSpecId(mergeSpecId);
			mergeSpec.setPublicationMergeName(publicationMergeName);
			mergeSpec.setDynamicRepositoryName(dynamicRepositoryName);
			mergeSpec
					.setDynamicRepositoryShortName(dynamicRepositoryShortName);
			mergeSpec.setDynamicTaxonomyName(dynamicTaxonomyName);
			// set the parsed prefix and index
			mergeSpec.setDynamicTableElementPrefix(prefix);
			mergeSpec.setDynamicStartingElement(dynamicStartingElement);

			// Nodes are loaded only after the ID is set, because both queries in loadMergeNodes
			// filter on getMergeSpecId().
			mergeSpec.setCategorySpecificAssociation(categorySpecificAssociation);
			
			// load the spec's nodes and dynamic attributes
			mergeSpec.loadMergeNodes(selectedTaxonomyNode);
		}
		return mergeSpec;
	}

	public void loadMergeNodes(String selectedTaxonomyNode) {
		// Maps taxonomy node ID to its node, so the attribute rows from the second query can find
		// their node. If a node ID appears twice, the later row replaces the earlier one.
		HashMap taxonomyNodes = new HashMap();

		// load merge spec's nodes
		DBQuery dbQuery = dbQueryPool.getQuery();
		// The first query gets the name and ID of each merge node that belongs to this spec. Each
		// quoted value has its single quotes doubled so it stays one SQL string literal.
		StringBuffer sql = new StringBuffer();
		sql.append("select mn."
				+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
						"Publication Merge Node", "Taxonomy Node Name")) + ",");
		sql.append(" mn."
				+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
						"Publication Merge Node", "Taxonomy Node ID")));
		sql.append(" from " + dbQuery.identifiers("Publication Merge Spec")
				+ " ms");
		sql.append(" join " + dbQuery.identifiers("Publication Merge Node")
				+ " mn");
		sql.append(" on ms."
				+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
						"Publication Merge Spec", "Merge Spec ID")));
		sql.append(" = mn."
				+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
						"Publication Merge Node", "Merge Spec ID")));
		sql.append(" where ms."
				+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
						"Publication Merge Spec", "Merge Spec ID"))
				+ " = '"
				+ getMergeSpecId().replaceAll("'", "''") + "'");

		// check for specific root taxonomy node
		if (selectedTaxonomyNode != null
				&& selectedTaxonomyNode.trim().length() > 0) {
			// Added only when the name is not blank after trimming. The same filter is repeated in
			// the second query, so the attributes match the nodes loaded here.
			sql.append(" and mn."
					+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
							"Publication Merge Node", "Taxonomy Node Name"))
					+ " = '" + selectedTaxonomyNode.replaceAll("'", "''") + "'");
		}

		dbQuery.setSql(sql.toString());
		DBResultSet results = null;
		try {
			results = dbQuery.executeQuery();
			if (results != null) {
				if (debugEnabled) {
					Debug.err.println("Found " + results.getRowCount()
							+ " taxonomy nodes.");
				}
				while (results.next()) {
					// Result-set columns are read by zero-based position, in the order they were
					// selected.
					String taxonomyNodeName = results.getString(0);
					String taxonomyNodeId = results.getString(1);
					// create a new node object
					PublicationMergeNode node = new PublicationMergeNode();
					node.setTaxonomyNodeName(taxonomyNodeName);
					node.setTaxonomyNodeId(taxonomyNodeId);

					// add the new node to the hash of discovered nodes so we
					// can add the dynamic attributes
					taxonomyNodes.put(taxonomyNodeId, node);
				}
			} else {
				Debug.err.println("No records found for Merge Spec ID="
						+ getMergeSpecId());
			}
		} catch (Exception e) {
			// On failure the map keeps whatever rows were read before the error. The steps below
			// still run using those rows.
			Debug.err.println("Failed to retrieve taxonomy nodes: "
					+ e.getMessage());
			dbQuery.close();
		}

		// add the discovered nodes to this spec's list of nodes
		PublicationMergeNode[] nodes = new PublicationMergeNode[taxonomyNodes.size()];
		int index = 0;
		for (Iterator taxonomyNode = taxonomyNodes.keySet().iterator(); taxonomyNode
				.hasNext();) {
			String nodeId = (String) taxonomyNode.next();
			nodes[index++] = (PublicationMergeNode) taxonomyNodes.get(nodeId);
			addNode((PublicationMergeNode) taxonomyNodes.get(nodeId));
		}

		// get merge spec's nodes and dynamic attributes
		sql = new StringBuffer();
		// The second query gets every attribute of every node. The left outer join yields one row
		// with null attribute columns for a node that has no attributes.
		sql.append("select mn."
				+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
						"Publication Merge Node", "Taxonomy Node ID")) + ",");
		sql.append(" ma."
				+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
						"Publication Merge Attribute", "Dynamic Attribute Name"))
				+ ",");
		sql.append(" ma."
				+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
						"Publication Merge Attribute", "Display Name")) + ",");
		sql.append(" ma."
				+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
						"Publication Merge Attribute",
						"Publication Element Name")) + ",");
		sql.append(" ma."
				+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
						"Publication Merge Attribute", "SequenceNum")));
		sql.append(" from " + dbQuery.identifiers("Publication Merge Spec")
				+ " ms");
		sql.append(" join " + dbQuery.identifiers("Publication Merge Node")
				+ " mn");
		sql.append(" on ms."
				+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
						"Publication Merge Spec", "Merge Spec ID")));
		sql.append(" = mn."
				+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
						"Publication Merge Node", "Merge Spec ID")));
		sql.append(" left outer join "
				+ dbQuery.identifiers("Publication Merge Attribute") + " ma");
		sql.append(" on ma."
				+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
						"Publication Merge Attribute", "Taxonomy Node ID")));
		sql.append(" = mn."
				+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
						"Publication Merge Node", "Taxonomy Node ID")));
		sql.append(" where ms."
				+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
						"Publication Merge Spec", "Merge Spec ID"))
				+ " = '"
				+ getMergeSpecId().replaceAll("'", "''") + "'");

		// check for specific root taxonomy node
		if (selectedTaxonomyNode != null
				&& selectedTaxonomyNode.trim().length() > 0) {
			sql.append(" and mn."
					+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
							"Publication Merge Node", "Taxonomy Node Name"))
					+ " = '" + selectedTaxonomyNode.replaceAll("'", "''") + "'");
		}

		// now order by taxonomy_node_id and sequence
		sql.append(" order by ma."
				+ dbQuery.identifiers(epimHelper.viewNameForAttribute(
						"Publication Merge Attribute", "Taxonomy Node ID"))
				+ ", ma." + dbQuery.identifiers("SequenceNum"));

		// The same borrowed query is reused for the second statement.
		dbQuery.setSql(sql.toString());

		results = null;
		try {
			results = dbQuery.executeQuery();
			if (results != null) {
				if (debugEnabled) {
					Debug.err
							.println("Found " + results.getRowCount()
									+ " dynamic attributes.");
				}
				while (results.next()) {
					String taxonomyNodeId = results.getString(0);
					String attributeName = results.getString(1);
					String displayName = results.getString(2);
					String publicationElementName = results.getString(3);
					String sequenceStr = results.getString(4);
					// A null or non-numeric sequence, such as one from an outer-join row with no
					// attribute, logs an error and uses 0.
					int sequence = 0;
					try {
						sequence = Integer.parseInt(sequenceStr);
					} catch (Exception e) {
						Debug.err.println("Failed to parse sequence="
								+ sequenceStr);
					}

					// add attribute to its node
					PublicationMergeNode node = (PublicationMergeNode) taxonomyNodes
							.get(taxonomyNodeId);
					// This skips rows whose node ID was not loaded by the first query, and the
					// outer-join rows where the attribute name is null; both cases are only
					// logged.
					if (node != null && attributeName != null) {
						node.addAttribute(attributeName, displayName,
								publicationElementName, sequence,
								taxonomyNodeId);
					} else {
						Debug.err.println("Taxonomy Node " + taxonomyNodeId
								+ " not found for attribute: " + attributeName);
					}
				}
			} else {
				if (debugEnabled) {
					Debug.err
							.println("No Merge Attributes found for Merge Spec ID="
									+ getMergeSpecId());
				}
			}
		} catch (Exception e) {
			Debug.err.println("Failed to retrieve dynamic attribtues for "
					+ "Merge Spec ID=" + getMergeSpecId() + ": "
					+ e.getMessage());
			dbQuery.close();
		}

		// free up the DB connection
		dbQueryPool.freeQuery(dbQuery);
	}

	/**
	 * Saves a new node for this spec, with SequenceNum set to the current node count plus one; a
	 * spec with 3 nodes gives "4". If createItem does not return an ID above zero, null is
	 * returned and this method adds nothing to errors.
	 */
	public PublicationMergeNode createNode(String taxonomyNode,
			StringBuffer errors) {
		PublicationMergeNode mergeNode = null;
		HashMap create = new HashMap();
		create.put("Taxonomy Node Name", taxonomyNode);
		create.put("Merge Spec ID", getMergeSpecId());
		create.put("SequenceNum", "" + (getNodes().length + 1));
		long id = 0;
		if ((id = epimHelper.createItem("Publication Merge Node", create,
				errors)) > 0) {

			// itemId of new node was returned, retrieve the full node back
			String[] projectionList = epimHelper
					.allAttributesForRepository("Publication Merge Node");
			// The new item is read back by itemId because the create map had no Taxonomy Node ID,
			// and the node needs the stored one.
			Hashtable item = epimHelper.getItemByKey("Publication Merge Node",
					"itemId", "" + id, projectionList);
			if (item != null) {
				// create empty node
				mergeNode = new PublicationMergeNode();

				// set node attributes
				mergeNode.setTaxonomyNodeId((String) item
						.get("Taxonomy Node ID"));
				mergeNode.setTaxonomyNodeName((String) item
						.get("Taxonomy Node Name"));

				// add new node to this PublicationMergeSpecification merge spec
				// object
				addNode(mergeNode);
			} else {
				errors.append("Unable to retrieve newly created node.");
			}
		}

		return mergeNode;
	}

	/**
	 * getNode(String taxonomyNode) gets this specification's single
	 * PublicationMergeNode whose taxonomy node name matches that of the
	 * 'taxonomyNode' parameter
	 * 
	 * @param taxonomyNode
	 *            taxonomy node's name
	 * @return PublicationMergeNode with matching name or null if not found
	 */
	public PublicationMergeNode getNode(String taxonomyNode) {
		// Linear search that returns the first node whose name equals the argument. Nodes with a
		// null name are skipped, and a null argument matches nothing.
		PublicationMergeNode node = null;
		PublicationMergeNode nodes[] = this.getNodes();
		if (nodes != null) {
			for (int i = 0; i < nodes.length; i++) {
				if (nodes[i].getTaxonomyNodeName() != null
						&& nodes[i].getTaxonomyNodeName().equals(taxonomyNode)) {
					node = nodes[i];
					return node;
				}
			}
			return node;
		} else {
			return node;
		}
	}

	/**
	 * Appends without checking for duplicates, so adding the same node twice lists it twice.
	 */
	protected void addNode(PublicationMergeNode mergeNode) {
		nodes.add(mergeNode);
	}

	/**
	 * Gives the ID, the dynamic settings and the node count only; the merge name, category
	 * association and node details are left out.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Merge Spec ID: " + getMergeSpecId());
		sb.append("\nDynamic Repository Name: " + getDynamicRepositoryName());
		sb.append("\nDynamic Repository Short Name: "
				+ getDynamicRepositoryShortName());
		sb.append("\nDynamic Starting Element: " + getDynamicStartingElement());
		sb.append("\nDynamic Table Element Prefix: "
				+ getDynamicTableElementPrefix());
		sb.append("\nDynamic Taxonomy Name: " + getDynamicTaxonomyName());

		PublicationMergeNode nodes[] = getNodes();
		if (nodes != null) {
			sb.append("\nPublication Merge Nodes: " + nodes.length);
		} else {
			sb.append("\nNo nodes defined");
		}
		return sb.toString();
	}

	public String getPublicationMergeName() {
		return publicationMergeName;
	}

	protected void setPublicationMergeName(String publicationMergeName) {
		this.publicationMergeName = publicationMergeName;
	}

	public String getDynamicRepositoryName() {
		return dynamicRepositoryName;
	}

	protected void setDynamicRepositoryName(String dynamicRepositoryName) {
		this.dynamicRepositoryName = dynamicRepositoryName;
	}

	public String getDynamicRepositoryShortName() {
		return dynamicRepositoryShortName;
	}

	protected void setDynamicRepositoryShortName(
			String dynamicRepositoryShortName) {
		this.dynamicRepositoryShortName = dynamicRepositoryShortName;
	}

	public String getDynamicTaxonomyName() {
		return dynamicTaxonomyName;
	}

	protected void setDynamicTaxonomyName(String dynamicTaxonomyName) {
		this.dynamicTaxonomyName = dynamicTaxonomyName;
	}

	public String getDynamicTableElementPrefix() {
		return dynamicTableElementPrefix;
	}

	protected void setDynamicTableElementPrefix(
			String dynamicTableElementPrefix) {
		this.dynamicTableElementPrefix = dynamicTableElementPrefix;
	}

	public int getDynamicStartingElement() {
		return dynamicStartingElement;
	}

	protected void setDynamicStartingElement(int dynamicStartingElement) {
		this.dynamicStartingElement = dynamicStartingElement;
	}

	/**
	 * Returns a new array on each call. Changing the array leaves the list alone, but the node
	 * objects in it are the same ones the spec holds.
	 */
	public PublicationMergeNode[] getNodes() {
		PublicationMergeNode nodeArray[] = new PublicationMergeNode[nodes.size()];
		for (int i = 0; i < nodeArray.length; i++) {
			nodeArray[i] = (PublicationMergeNode) nodes.get(i);
		}
		return nodeArray;
	}

	/**
	 * Stores the given list reference as the node list; no copy is made here.
	 */
	protected void setNodes(ArrayList nodes) {
		this.nodes = nodes;
	}

	public String getMergeSpecId() {
		return mergeSpecId;
	}

	protected void setMergeSpecId(String mergeSpecId) {
		this.mergeSpecId = mergeSpecId;
	}

	/**
	 * Set from the "Category Specific Association" field when the spec is loaded.
	 */
	protected String getCategorySpecificAssociation() {
		return categorySpecificAssociation;
	}
	protected void setCategorySpecificAssociation(
			String categorySpecificAssociation) {
		this.categorySpecificAssociation = categorySpecificAssociation;
	}

}
