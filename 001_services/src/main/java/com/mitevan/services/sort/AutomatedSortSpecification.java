/*
 * Loads an automated sort specification and its per-taxonomy-node sort definitions from repository
 * tables into memory. The static loaders fetch the spec item by name or id through the helper,
 * copy its fields into a new instance, and then call loadSortNodes. That method runs two queries
 * on one pooled query object: the first reads the spec's nodes, and the second is a joined query
 * that walks attributes, groups and pipe-separated field lists in sequence order.
 * sortSpecificationForNode goes the other way: it finds the spec linked to a taxonomy node id and
 * then loads that spec by name. When a node has no stored definition, getDefaultSortNode builds
 * one from the tiebreaker settings or the child repository's primary key. All instances share one
 * static query pool, helper and set of configuration values, read when the class loads.
 */
package com.mitevan.services.sort;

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

public class AutomatedSortSpecification
{
    private HashMap properties = new HashMap();

    /**
     * Shared helper that supplies item lookups, item creation and the mapping from repository
     * attributes to view column names used in every SQL string below.
     */
    private static final EpimHelper epimHelper = EpimHelper.getInstance();

    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();

    /**
     * Connection settings are read once at class load, with "notFound" passed as the fallback to
     * the config lookup, and every instance shares them through the pool below.
     */
    protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");

    protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");

    protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");

    protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
    
    /**
     * Single pool for all instances; each method takes a query with getQuery and hands it back
     * with freeQuery before returning.
     */
    private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

    protected static EmailUtil emailUtil = EmailUtil.getInstance();

    /**
     * Patterns come from configuration, falling back to the defaults shown; these formats are
     * static and shared by all instances.
     */
    protected static final SimpleDateFormat timestampFormat3 = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));

    protected static final SimpleDateFormat timestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));

    protected static final SimpleDateFormat timestampFormat2 = new SimpleDateFormat(servicesProperties.getConfig("epim.timestamp2Format", "MM-dd-yyyy HH:mm:ss"));

    protected static final SimpleDateFormat fileDateFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.compactTimestampMsFormat", "yyyyMMddHHmmssSS"));

	/**
	 * Read once at class load and defaults to true when the key is absent, unlike the per-call
	 * read in sortSpecificationForNode, which defaults to false.
	 */
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");

    private String sortSpecId = null;

    private String automatedSortName = null;

    private String parentRepositoryName = null;

    private String childRepositoryName = null;

    private String dynamicTaxonomyName = null;
    
    /**
     * Ordered list of AutomatedSortNode objects; addNode appends to it, and getNodes copies it
     * into an array.
     */
    private ArrayList nodes = new ArrayList();

    private String sequenceAttributeName = null;

    private String taxonomyAttributeName = null;

    private String publicationMergeName = null;
    
    /**
     * Parsed from the spec item; stays 0 when the stored text is missing or not an integer.
     */
    private int maxSortAttributes = 0;
    
    /**
     * Comma-separated list read together with the direction and data-type lists by
     * getDefaultSortNode: entry n of each describes the n-th default sort attribute.
     */
    private String tiebreakerAttributeName = null;

    private String tiebreakerSortDirection = null;

    private String tiebreakerDataType = null;
    
    /**
     * Looks up the spec by its name and loads every one of its nodes; returns null when no item
     * matches.
     */
    public static AutomatedSortSpecification loadSpecification(String automatedSortName)
    {
        return loadSpecificationByKey("Automated Sort Name", automatedSortName, null);
    }
    
    /**
     * Same lookup by name, but loads only nodes whose taxonomy node name equals selectedNodeName;
     * a null or blank name loads all.
     */
    public static AutomatedSortSpecification loadSpecification(String automatedSortName, String selectedNodeName)
    {
        return loadSpecificationByKey("Automated Sort Name", automatedSortName, selectedNodeName);
    }
    
    /**
     * Looks up the spec by its Sort Spec ID and loads all of its nodes; null when no item matches.
     */
    public static AutomatedSortSpecification loadSpecificationById(String sortSpecId)
    {
        return loadSpecificationByKey("Sort Spec ID", sortSpecId, null);
    }
    
    /**
     * Lookup by Sort Spec ID limited to the named node; a null or blank name loads all nodes.
     */
    public static AutomatedSortSpecification loadSpecificationById(String sortSpecId, String selectedNodeName)
    {
        return loadSpecificationByKey("Sort Spec ID", sortSpecId, selectedNodeName);
    }
    
    /**
     * Fetches the spec item whose attribute named key equals value, copies its fields into a new
     * instance, and loads its nodes, attributes and groups. Returns null if the helper returns no
     * item, and in that case nothing is logged.
     */
    public static AutomatedSortSpecification loadSpecificationByKey(String key, String value, String selectedNodeName)
    {
        AutomatedSortSpecification sortSpec = null;

        // Requests every attribute of the repository so that each field read below is present in
        // the returned table.
        String[] projectionList = epimHelper.allAttributesForRepository("Automated Sort Spec");
        
        Hashtable sortSpecItem = epimHelper.getItemByKey("Automated Sort Spec", key, value, projectionList);
        if(sortSpecItem != null)
        {
            String automatedSortName = (String)sortSpecItem.get("Automated Sort Name");
            String sortSpecId = (String)sortSpecItem.get("Sort Spec ID");
            String childRepositoryName = (String)sortSpecItem.get("Child Repository Name");
            String parentRepositoryName = (String)sortSpecItem.get("Parent Repository Name");
            String dynamicTaxonomyName = (String)sortSpecItem.get("Dynamic Taxonomy Name");
            String sequenceAttributeName = (String)sortSpecItem.get("Sequence Attribute Name");
            String tieBreakerAttributeName = (String)sortSpecItem.get("Sort Tiebreaker Attribute Name");
            String tieBreakerDirection = (String)sortSpecItem.get("Sort Tiebreaker Direction");
            String tieBreakerDataType = (String)sortSpecItem.get("Sort Tiebreaker Data Type");
            String taxonomyAttributeName = (String)sortSpecItem.get("Taxonomy Attribute Name");
            String publicationMergeName = (String)sortSpecItem.get("Merge Spec Name");
            String maxSortAttributesStr = (String)sortSpecItem.get("Max Sort Attributes");
            
            // A missing or non-numeric value leaves the limit at 0, and the parse failure is
            // swallowed silently. For example, "12" gives 12, and null or "" gives 0.
            int maxAttributes = 0;
            try
            {
                maxAttributes = Integer.parseInt(maxSortAttributesStr);    
            }
            catch(Exception e)
            {
                
            }
            
            // Setters are protected, so instances are filled only through this loader or from
            // within the package and subclasses.
            sortSpec = new AutomatedSortSpecification();
            sortSpec.setAutomatedSortName(automatedSortName);
            sortSpec.setSortSpecId(sortSpecId);
            sortSpec.setParentRepositoryName(parentRepositoryName);
            sortSpec.setChildRepositoryName(childRepositoryName);
            sortSpec.setTaxonomyAttributeName(taxonomyAttributeName);
            sortSpec.setSequenceAttributeName(sequenceAttributeName);
            sortSpec.setTiebreakerAttributeName(tieBreakerAttributeName);
            sortSpec.setTiebreakerSortDirection(tieBreakerDirection);
            sortSpec.setTiebreakerDataType(tieBreakerDataType);
            sortSpec.setDynamicTaxonomyName(dynamicTaxonomyName);
            sortSpec.setPublicationMergeName(publicationMergeName);
            sortSpec.setMaxSortAttributes(maxAttributes);
            
            // Must run after setSortSpecId, because both node queries filter on getSortSpecId().
            sortSpec.loadSortNodes(selectedNodeName);
            
            if(debugEnabled)
            {
                Debug.err.println("Loaded Sort Spec: " + automatedSortName + " = " + sortSpec);
            }
        }

        return sortSpec;
    }
    
    /**
     * Joins spec to node on Sort Spec ID to find the spec that owns the given taxonomy node id,
     * then reloads that spec by name with all of its nodes. Returns null when no row matches, the
     * name column is null, or the query fails.
     */
    public static AutomatedSortSpecification sortSpecificationForNode(String taxonomyNodeId)
    {
        AutomatedSortSpecification sortSpec = null;

	    // This local flag shadows the static one and defaults to false when the key is absent.
	    boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
	    
	    DBQuery dbQuery = dbQueryPool.getQuery();
	    StringBuffer sql = new StringBuffer();
	    
	    // Column names come from viewNameForAttribute, which maps a repository attribute to its
	    // view column. They are passed through dbQuery.identifiers before being placed in the SQL.
	    sql.append("select ss." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Spec", "Automated Sort Name")));
	    sql.append(" from " + dbQuery.identifiers("Automated Sort Spec") + " ss");
	    sql.append(" join " + dbQuery.identifiers("Automated Sort Node") + " sn ON ss." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Spec", "Sort Spec ID")));
	    sql.append(" = sn." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Node", "Sort Spec ID")));
	    // sqlLiteral quotes the id and doubles any single quotes; a null id becomes the bare
	    // keyword null, and under SQL equality that matches no row.
	    sql.append(" where sn." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Node", "Taxonomy Node ID")) + " = " + sqlLiteral(taxonomyNodeId));
	    
	    dbQuery.setSql(sql.toString());
	    
	    DBResultSet results = null;
	    try
	    {
	        results = dbQuery.executeQuery();
	        if(results != null)
	        {
	    	    if(debugEnabled)
	    	    {
	    	        Debug.err.println("Found " + results.getRowCount() + " sort spec.");
	    	    }
	    	
		        // Only the first row is used; any further specs linked to the same node id are
		        // ignored.
		        if(results.next())
		        {
		            // Result columns are read with zero-based indexes, so 0 is the only selected
		            // column.
		            String sortSpecName = results.getString(0);
		            if(sortSpecName != null)
		            {
		                sortSpec = loadSpecification(sortSpecName);
		            }
		        }
		        else
		        {
		            Debug.err.println("No Automated Sort Specification found for taxonomy node = " + taxonomyNodeId);
		        }
	        }
	        else
	        {
	            Debug.err.println("No Automated Sort Specification found for taxonomy node = " + taxonomyNodeId);
	        }
	    }
	    catch(Exception e)
	    {
	        // On failure the query is closed and the method still returns the query to the pool
	        // and returns null.
	        Debug.err.println("Failed to retrieve Sort Spec for Taxonomy Node ID=" + taxonomyNodeId + ": " + e.getMessage());
	        dbQuery.close();
	    }
	    
	    dbQueryPool.freeQuery(dbQuery);

        return sortSpec;
    }
    
    /**
     * Builds this spec's node list in two queries on one pooled query object. The first reads the
     * nodes, optionally only one by name. The second, a joined query over nodes, attributes and
     * groups, fills those nodes. Detail rows are matched to nodes by taxonomy node id through the
     * local map.
     */
    public void loadSortNodes(String selectedNodeName)
    {
        // Keyed by taxonomy node id; a later row with the same id replaces the earlier node, so
        // each id yields one node.
        HashMap taxonomyNodes = new HashMap();
        
	    DBQuery dbQuery = dbQueryPool.getQuery();
	    StringBuffer sql = new StringBuffer();
	    
	    sql.append("select sn." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Node", "Taxonomy Node Name")) + ",");
	    sql.append(" sn." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Node", "Taxonomy Node ID")));
	    sql.append(" from " + dbQuery.identifiers("Automated Sort Node") + " sn");
	    sql.append(" where sn." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Node", "Sort Spec ID")) + " = " + sqlLiteral(getSortSpecId()));
	    
	    // A null or all-blank name loads every node of the spec; otherwise only nodes with exactly
	    // that name are loaded.
	    if(selectedNodeName != null && selectedNodeName.trim().length() > 0)
	    {
	        // Single quotes are doubled so the name stays one SQL string literal; for example,
	        // Kid's becomes 'Kid''s'.
	        sql.append(" and sn." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Node", "Taxonomy Node Name")) + " = '" + selectedNodeName.replaceAll("'", "''") + "'");
	    }
	    
	    dbQuery.setSql(sql.toString());
	    
	    DBResultSet results = null;
	    try
	    {
	        results = dbQuery.executeQuery();
	        if(results != null)
	        {
	    	    if(debugEnabled)
	    	    {
	    	        Debug.err.println("Found " + results.getRowCount() + " taxonomy nodes.");
	    	    }
	
		        while(results.next())
		        {
		            String taxonomyNodeName = results.getString(0);
		            String taxonomyNodeId = results.getString(1);
		            
		            AutomatedSortNode node = new AutomatedSortNode();
		            node.setSortSpecId(this.sortSpecId);
		            node.setSortSpec(this);
		            node.setTaxonomyNodeName(taxonomyNodeName);
		            node.setTaxonomyNodeId(taxonomyNodeId);
		            
		            taxonomyNodes.put(taxonomyNodeId, node);
		        }
	        }
	        else
	        {
	            Debug.err.println("No records found for Sort Spec ID=" + getSortSpecId());
	        }
	    }
	    catch(Exception e)
	    {
	        // If this first query fails, the map stays empty or partial, and the detail query
	        // below still runs on the same query object.
	        Debug.err.println("Failed to retrieve taxonomy nodes: " + e.getMessage());
	        dbQuery.close();
	    }
	    
	    // Iteration follows HashMap key order, so nodes reach the list in no fixed order rather
	    // than database order.
	    AutomatedSortNode[] nodes = new AutomatedSortNode[taxonomyNodes.size()];
	    int index = 0;
	    for(Iterator taxonomyNode = taxonomyNodes.keySet().iterator(); taxonomyNode.hasNext(); )
	    {
	        String nodeId = (String)taxonomyNode.next();
	        nodes[index++] = (AutomatedSortNode)taxonomyNodes.get(nodeId);
	        
	        // Appends without clearing the list, so each call adds its nodes after any nodes
	        // already held.
	        addNode((AutomatedSortNode)taxonomyNodes.get(nodeId));
	    }
	    
	    sql = new StringBuffer();
	    
	    // Selected columns by index: 0 node id, 1 attribute id, 2 attribute name, 3 attribute
	    // sequence, 4 group name, 5 group id, 6 group sequence, 7 sort sequence, 8 field type, 9
	    // sort direction, 10 field value. The loop below reads them by these positions.
	    sql.append("select sa." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Attribute", "Taxonomy Node ID")) + ",");
	    sql.append(" sa." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Attribute", "Attribute ID")) + ",");
	    sql.append(" sa." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Attribute", "Attribute Name")) + ",");
	    sql.append(" sa." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Attribute", "SequenceNum")) + ",");
	    sql.append(" sg." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Group", "Group Name")) + ",");
	    sql.append(" sg." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Group", "Group ID")) + ",");
	    sql.append(" sg." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Group", "SequenceNum")) + ",");
	    sql.append(" sg." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Group", "Sort Sequence")) + ",");
	    sql.append(" sg." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Group", "Field Type")) + ",");
	    sql.append(" sg." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Group", "Sort Direction")) + ",");
	    sql.append(" sg." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Group", "Field Value")));
	    sql.append(" from " + dbQuery.identifiers("Automated Sort Node") + " sn");
	    // The left joins keep attributes that have no groups, whose group columns come back null.
	    // The filter on attribute name below then drops node rows that have no attribute at all.
	    sql.append(" left outer join " + dbQuery.identifiers("Automated Sort Attribute") + " sa");
	    sql.append(" on sn." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Node", "Taxonomy Node ID")));
	    sql.append(" = sa." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Attribute", "Taxonomy Node ID")));
	    sql.append(" left outer join " + dbQuery.identifiers("Automated Sort Group") + " sg");
	    sql.append(" on sa." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Attribute", "Attribute ID")));
	    sql.append(" = sg." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Group", "Attribute ID")));
	    sql.append(" where sn." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Node", "Sort Spec ID")) + " = " + sqlLiteral(getSortSpecId()));
	    sql.append(" and sn." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Node", "Taxonomy Node ID")) + " is not null");
	    sql.append(" and sa." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Attribute", "Attribute Name")) + " is not null");
	    // Applies the same optional node-name filter as the first query, so details are fetched
	    // only for nodes that were loaded.
	    if(selectedNodeName != null && selectedNodeName.trim().length() > 0)
	    {
	        sql.append(" and sn." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Node", "Taxonomy Node Name")) + " = '" + selectedNodeName.replaceAll("'", "''") + "'");
	    }
	    // Sorting by node, then attribute sequence, then group sequence puts the rows for one
	    // attribute next to each other. The change checks on oldAttributeId and oldGroupId depend
	    // on that.
	    sql.append(" order by sn." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Node", "Taxonomy Node ID")) + ", sa." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Attribute", "SequenceNum")) + ", sg." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Group", "SequenceNum")));
	    
	    dbQuery.setSql(sql.toString());
	    
	    if(debugEnabled)
	    {
	        Debug.err.println("Retrieve sort spec details sql= " + dbQuery.getSql());
	    }
	    
	    results = null;
	    try
	    {
	        results = dbQuery.executeQuery();
	        if(results != null)
	        {
	            // Start as empty strings so the first row always counts as a new attribute and
	            // group, and equals is never called on null.
	            String oldAttributeId = "";
	            AutomatedSortAttribute attribute = null;
	            String oldGroupId = "";
	            AutomatedSortGroup group = null;
	            AutomatedSortField field = null;
	            
	    	    if(debugEnabled)
	    	    {
	    	        Debug.err.println("Found " + results.getRowCount() + " records.");
	    	    }
	
		        while(results.next())
		        {
		            String taxonomyNodeId = results.getString(0);
		            String attributeId = results.getString(1);
		            String attributeName = results.getString(2);
		            String attributeSequence = results.getString(3);
		            // A non-numeric or null sequence is logged and left at 0, and the row is still
		            // processed.
		            int sequence = 0;
		            try
		            {
		                sequence = Integer.parseInt(attributeSequence);
		            }
		            catch(Exception e)
		            {
		                Debug.err.println("Failed to parse attribute sequence=" + attributeSequence);
		            }
		            String groupName = results.getString(4);
		            String groupId = results.getString(5);
		            String groupSequenceStr = results.getString(6);
		            int groupSequence = 0;
		            try
		            {
		                groupSequence = Integer.parseInt(groupSequenceStr);
		            }
		            catch(Exception e)
		            {
		                Debug.err.println("Failed to parse group sequence=" + groupSequenceStr);
		            }
		            
		            String sortSequence = results.getString(7);
		            String fieldType = results.getString(8);
		            String sortDirection = results.getString(9);
		            String fieldValue = results.getString(10);
		            // Replacing a null field value with "" lets it be split below like the other
		            // lists.
		            if(fieldValue == null)
		            {
		                fieldValue = "";
		            }
		            
		            // Rows whose node id was not loaded in the first query are logged and skipped.
		            AutomatedSortNode node = (AutomatedSortNode)taxonomyNodes.get(taxonomyNodeId);
		            if(node != null && attributeId != null)
		            {
		                // A new attribute starts only when the id differs from the previous row;
		                // following rows with the same id add more groups to that same attribute.
		                if(!oldAttributeId.equals(attributeId))
		                {
		                    attribute = node.addAttribute(attributeName, attributeId, sequence, taxonomyNodeId, this);
		                    oldAttributeId = attributeId;
		                }
		                
		                // A row with a null group id adds only the attribute, and a group is
		                // started once for each change of group id.
		                if(groupId != null && !oldGroupId.equals(groupId))
		                {
		                    // attribute is null only if no attribute has been started yet in this
		                    // result set.
		                    if(attribute != null)
		                    {
		                        group = attribute.addSourceGroup(groupName, groupSequence);

		                        oldGroupId = groupId;
		                        
		                        // load the fields
		                        if(sortSequence != null)
		                        {
		                            // The four group columns hold parallel pipe-separated lists,
		                            // where entry f of each describes field f. For example, type
		                            // "Text|Number", direction "DESC" and sequence "2" give field
		                            // 0 as (2, Text, DESC, "") and field 1 as (1, Number, ASC,
		                            // ""). fieldType and sortDirection must be non-null whenever
		                            // sortSequence is; otherwise split throws and the outer catch
		                            // ends loading.
		                            String[] sortSequences = sortSequence.split("\\|");
		                            String[] fieldTypes = fieldType.split("\\|");
		                            String[] sortDirections = sortDirection.split("\\|");
		                            String[] fieldValues = fieldValue.split("\\|");
		                            
		                    	    if(debugEnabled)
		                    	    {
		                    	        Debug.err.println("group sortSequence=" + sortSequence + " fieldType=" + fieldType + " sortDirection=" + sortDirection + " fieldValue=" + fieldValue);
		                    	    }
		                            if(fieldTypes != null)
		                            {
		                                // The field-type list sets the number of fields. Shorter
		                                // lists fall back to sequence "1", direction "ASC" and an
		                                // empty value for the missing entries.
		                                for(int f=0; f< fieldTypes.length; f++)
		                                {
		                                    fieldType = fieldTypes[f];
		                                    
		                                    if(sortSequences != null && sortSequences.length > f)
		                                    {
		                                        sortSequence = sortSequences[f];
		                                    }
		                                    else
		                                    {
		                                        sortSequence = "1";
		                                    }

		                                    if(sortDirections != null && sortDirections.length > f)
		                                    {
		                                        sortDirection = sortDirections[f];
		                                    }
		                                    else
		                                    {
		                                        sortDirection = "ASC";
		                                    }
		                                    
		                                    if(fieldValues != null && fieldValues.length > f)
		                                    {
		                                        fieldValue = fieldValues[f];
		                                    }
		                                    else
		                                    {
		                                        fieldValue = "";
		                                    }
		                                    
		                                    group.addField(sortSequence, fieldType, sortDirection, fieldValue);
		                                }
		                                
		                                // Runs after the field loop, so the group passed in
		                                // already holds every one of its fields.
		                                attribute.setActualGroupForSourceGroup(group);
		                            }
		                        }
		                    }
		                    else
		                    {
		                        Debug.err.println("Group defined before Attribute");
		                    }
		                }
		            }
		            else
		            {
		                Debug.err.println("Taxonomy Node " + taxonomyNodeId + " not found for attribute: " + attributeName);
		            }
		        }
	        }
	        else
	        {
	    	    if(debugEnabled)
	    	    {
	    	        Debug.err.println("No Sort Attributes found for Sort Spec ID=" + getSortSpecId());
	    	    }
	        }
	    }
	    catch(Exception e)
	    {
	        // Any exception ends detail loading; nodes, attributes and groups added before the
	        // failing row remain in place.
	        Debug.err.println("Failed to retrieve attribtues for Sort Spec ID=" + getSortSpecId() + ": " + e.getMessage());
	        e.printStackTrace();
	        dbQuery.close();
	    }
	    dbQueryPool.freeQuery(dbQuery);
    }
    
    /**
     * Wraps a value as a SQL string literal with any single quotes doubled; null becomes the
     * unquoted keyword null. For example, ab'c gives 'ab''c'.
     */
    private static String sqlLiteral(String value)
    {
        if(value == null)
        {
            return "null";
        }
        return "'" + value.replaceAll("'", "''") + "'";
    }
    
    /**
     * Builds an unsaved node, with its id set to its name, for a taxonomy node that has no stored
     * definition. Its attributes come from the tiebreaker lists or, when there are none, from the
     * child repository's primary-key attributes. Each attribute gets one "[Text]" group holding
     * one field, which defaults to ASC and Text when the direction or type list is shorter.
     */
    public AutomatedSortNode getDefaultSortNode(String taxonomyNodeName)
    {
        AutomatedSortNode node = new AutomatedSortNode();
        node.setSortSpecId(this.sortSpecId);
        node.setSortSpec(this);
        node.setTaxonomyNodeName(taxonomyNodeName);
        node.setTaxonomyNodeId(taxonomyNodeName);
        
        // look for a tiebreaker attribute
        ArrayList sortAttributes = new ArrayList();
        ArrayList sortDirection = new ArrayList();
        ArrayList sortTypes = new ArrayList();
        
        if(getTiebreakerAttributeName() != null && getTiebreakerAttributeName().trim().length() > 0)
        {
            // Entries are split on commas but not trimmed, so spaces after commas stay in the
            // names. For example, attributes "Brand,Price" with direction "DESC" and a blank type
            // give Brand as DESC Text and Price as ASC Text.
            String[] tb = getTiebreakerAttributeName().split(",");
            if(tb != null)
            {
                for(int tba=0; tba < tb.length; tba++)
                {
                    sortAttributes.add(tb[tba]);
                }
            }
            
            // The direction and type lists are read only when a tiebreaker attribute list is
            // present.
            if(getTiebreakerSortDirection() != null && getTiebreakerSortDirection().trim().length() > 0)
            {
                String[] sd = getTiebreakerSortDirection().split(",");
                if(sd != null)
                {
                    for(int sda=0; sda < sd.length; sda++)
                    {
                        sortDirection.add(sd[sda]);
                    }
                }
            }
            
            if(getTiebreakerDataType() != null && getTiebreakerDataType().trim().length() > 0)
            {
                String[] st = getTiebreakerDataType().split(",");
                if(st != null)
                {
                    for(int sda=0; sda < st.length; sda++)
                    {
                        sortTypes.add(st[sda]);
                    }
                }
            }
        }
        
        // The fallback order follows the key set of the returned map, which a HashMap does not
        // fix.
        if(sortAttributes.size() == 0)
        {
            String repositoryName = getChildRepositoryName();
            if(repositoryName != null)
            {
                HashMap primaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);
                for(Iterator key = primaryKey.keySet().iterator(); key.hasNext(); )
                {
                    sortAttributes.add(key.next());
                }
            }
        }
        
        if(sortAttributes.size() > 0)
        {
            for(int a=0; a<sortAttributes.size(); a++)
            {
                // The loop index serves as both the attribute id, as text, and its sequence. The
                // node name is passed where stored nodes pass their taxonomy node id.
                AutomatedSortAttribute attribute = node.addAttribute((String)sortAttributes.get(a), ""+a, a, taxonomyNodeName, this);
                AutomatedSortGroup group = attribute.addSourceGroup("[Text]", 1);
                
                String direction = "ASC";
                if(a<sortDirection.size())
                {
                    direction = (String)sortDirection.get(a);
                }

                String dataType = "Text";
                if(a<sortTypes.size())
                {
                    dataType = (String)sortTypes.get(a);
                }

                group.addField("1", dataType, direction, "");
                attribute.setActualGroupForSourceGroup(group);
            }
        }
        
        if(debugEnabled)
        {
            Debug.err.println("Default sort node for taxonomy node: " + taxonomyNodeName + " = " + node);
        }

        return node;
    }
    
    /**
     * Linear search over a copy of the node list. Returns the first node whose name equals the
     * argument exactly, or null when none matches or the argument is null.
     */
    protected AutomatedSortNode getNodeNamed(String taxonomyNode)
    {
        AutomatedSortNode node = null;
        
        AutomatedSortNode[] nodes = getNodes();
        if(nodes != null)
        {
            for(int i=0; i<nodes.length; i++)
            {
                if(nodes[i].getTaxonomyNodeName() != null && nodes[i].getTaxonomyNodeName().equals(taxonomyNode))
                {
                    node = nodes[i];
                    break;
                }
            }
        }
        return node;
    }

    /**
     * Multi-line summary used in the loaders' debug output; it gives only the number of nodes, not
     * their contents.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append("Automated Sort Name: " + getAutomatedSortName());
        sb.append("\nSort Spec ID: " + getSortSpecId());
        sb.append("\nParent Repository Name: " + getParentRepositoryName());
        sb.append("\nChild RepositoryName: " + getChildRepositoryName());
        sb.append("\nDynamic Taxonomy Name: " + getDynamicTaxonomyName());
        sb.append("\nSequence Attribute Name: " + getSequenceAttributeName());
        sb.append("\nSort Tiebreaker Attribute Name: " + getTiebreakerAttributeName());
        sb.append("\nSort Tiebreaker Direction: " + getTiebreakerSortDirection());
        sb.append("\nSort Tiebreaker Data Type: " + getTiebreakerDataType());
        sb.append("\nTaxonomy Attribute Name: " + getTaxonomyAttributeName());
        
        AutomatedSortNode[] nodes = getNodes();
        if(nodes != null && nodes.length > 0)
        {
            sb.append("\nTaxonomy Nodes: " + nodes.length);
        }
        else
        {
            sb.append("\nNo Nodes Defined");
        }
        
        return sb.toString();
    }

    /**
     * Public counterpart with the same first-match search by exact taxonomy node name; returns
     * null when nothing matches.
     */
    public AutomatedSortNode getNode(String taxonomyNode)
    {
        AutomatedSortNode node = null;
        
        AutomatedSortNode[] nodes = getNodes();
        if(nodes != null)
        {
            for(int i=0; i<nodes.length; i++)
            {
                if(nodes[i].getTaxonomyNodeName() != null && nodes[i].getTaxonomyNodeName().equals(taxonomyNode))
                {
                    node = nodes[i];
                    break;
                }
            }
        }
        return node;
    }

    /**
     * Creates a node item linked to this spec, reads it back by item id to get its stored fields,
     * and appends the result to this spec's list. Returns null when creation does not give a
     * positive id or when the read-back finds nothing. errors is passed to createItem and also
     * receives a message when the read-back fails.
     */
    public AutomatedSortNode createNode(String taxonomyNode, StringBuffer errors)
    {
        AutomatedSortNode sortNode = null;
        
        // create the entry
        HashMap create = new HashMap();
        create.put("Taxonomy Node Name", taxonomyNode);
        create.put("Sort Spec ID", getSortSpecId());
        
        long id = 0;
        // A non-positive id counts as failure, and the node is neither read back nor added.
        if((id = epimHelper.createItem("Automated Sort Node", create, errors)) > 0)
        {
            String[] projectionList = epimHelper.allAttributesForRepository("Automated Sort Node");
            
            Hashtable item = epimHelper.getItemByKey("Automated Sort Node", "itemId", "" + id, projectionList);
            if(item != null)
            {
                sortNode = new AutomatedSortNode();
                // Only the id and name are set on this node, whereas loadSortNodes also sets the
                // spec and its id.
                sortNode.setTaxonomyNodeId((String)item.get("Taxonomy Node ID"));
                sortNode.setTaxonomyNodeName((String)item.get("Taxonomy Node Name"));
                
                addNode(sortNode);
            }
            else
            {
                errors.append("Unable to retrieve newly created node.");
            }
        }

        return sortNode;
    }

    public void addNode(AutomatedSortNode sortNode)
    {
        this.nodes.add(sortNode);
    }

    public String getAutomatedSortName()
    {
        return automatedSortName;
    }

    protected void setAutomatedSortName(String automatedSortName)
    {
        this.automatedSortName = automatedSortName;
    }

    public String getChildRepositoryName()
    {
        return childRepositoryName;
    }

    protected void setChildRepositoryName(String childRepositoryName)
    {
        this.childRepositoryName = childRepositoryName;
    }

    public String getDynamicTaxonomyName()
    {
        return dynamicTaxonomyName;
    }

    protected void setDynamicTaxonomyName(String dynamicTaxonomyName)
    {
        this.dynamicTaxonomyName = dynamicTaxonomyName;
    }

    /**
     * Returns a new array on every call, so changing the array does not change the list, but the
     * node objects themselves are shared.
     */
    public AutomatedSortNode[] getNodes()
    {
        AutomatedSortNode[] sortNodes = new AutomatedSortNode[nodes.size()];
        for(int i=0; i<sortNodes.length; i++)
        {
            sortNodes[i] = (AutomatedSortNode)nodes.get(i);
        }
        return sortNodes;
    }

    /**
     * Keeps the caller's list itself, so later addNode calls also change that list.
     */
    protected void setNodes(ArrayList nodes)
    {
        this.nodes = nodes;
    }
    public String getSortSpecId()
    {
        return sortSpecId;
    }

    protected void setSortSpecId(String sortSpecId)
    {
        this.sortSpecId = sortSpecId;
    }

    public String getParentRepositoryName()
    {
        return parentRepositoryName;
    }

    protected void setParentRepositoryName(String parentRepositoryName)
    {
        this.parentRepositoryName = parentRepositoryName;
    }

    public String getSequenceAttributeName()
    {
        return sequenceAttributeName;
    }

    protected void setSequenceAttributeName(String sequenceAttributeName)
    {
        this.sequenceAttributeName = sequenceAttributeName;
    }

    public String getTiebreakerAttributeName()
    {
        return tiebreakerAttributeName;
    }

    protected void setTiebreakerAttributeName(String tiebreakerAttributeName)
    {
        this.tiebreakerAttributeName = tiebreakerAttributeName;
    }

    public String getTiebreakerSortDirection()
    {
        return tiebreakerSortDirection;
    }

    protected void setTiebreakerSortDirection(String tiebreakerSortDirection)
    {
        this.tiebreakerSortDirection = tiebreakerSortDirection;
    }

    public String getTiebreakerDataType()
    {
        return tiebreakerDataType;
    }

    protected void setTiebreakerDataType(String tiebreakerDataType)
    {
        this.tiebreakerDataType = tiebreakerDataType;
    }

    public String getTaxonomyAttributeName()
    {
        return taxonomyAttributeName;
    }

    protected void setTaxonomyAttributeName(String taxonomyAttributeName)
    {
        this.taxonomyAttributeName = taxonomyAttributeName;
    }

    public String getPublicationMergeName()
    {
        return publicationMergeName;
    }

    protected void setPublicationMergeName(String publicationMergeName)
    {
        this.publicationMergeName = publicationMergeName;
    }

    /**
     * Value comes from the loader, and it is 0 when the stored text was not an integer.
     */
    public int getMaxSortAttributes()
    {
        return maxSortAttributes;
    }

    protected void setMaxSortAttributes(int maxSortAttributes)
    {
        this.maxSortAttributes = maxSortAttributes;
    }
}
