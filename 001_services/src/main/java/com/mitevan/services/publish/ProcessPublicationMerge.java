/*
 * Runs as scripted workflow steps, each public entry point receiving a BeanShell NameSpace whose
 * variables it first copies into the instance property map and then reads back with getProperty.
 * processPublicationMerge reads a comma-delimited publication map, keeps its header, root and
 * default-root mapping lines, then for every node of a loaded merge specification re-emits the
 * default-root lines as child lines with formulas and the node name filled in. It writes the
 * merged file, copies it to a download directory and reports progress and the outcome through
 * ExportData job status updates. prePopulateTaxonomyNodes and defineAttributesForNode query the
 * database through one shared static pool and create the missing merge nodes and merge attributes
 * through EpimHelper.
 */
package com.mitevan.services.publish;

import bsh.NameSpace;
import bsh.UtilEvalError;

import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;
import com.mitevan.services.util.ExportData;
import com.mitevan.services.util.StringUtils;
import com.mitevan.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class ProcessPublicationMerge
{
    /**
     * Filled by retrieveWorkItemProperties and never cleared, so a value set by an earlier call on
     * the same instance stays visible unless the namespace supplies the same variable again.
     */
    private HashMap properties = new HashMap();
    /**
     * Reassigned from EpimHelper.getInstance() at the start of every entry point that uses it.
     */
    private EpimHelper epimHelper = null;
    
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /**
     * Connection settings are read once at class load, and each falls back to the literal
     * "notFound" when the key is absent.
     */
    protected static String dbDriver   = servicesProperties.getConfig("epim.db.driver",  "notFound");
    protected static String dbUrl      = servicesProperties.getConfig("epim.db.url", "notFound");
    protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
    /**
     * Static, so every instance draws from one pool; each method takes a query with getQuery and
     * hands it back with freeQuery when done.
     */
    private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl,  dbUserName, dbUserPassword);
    
    protected static EmailUtil emailUtil = EmailUtil.getInstance();
    
    /**
     * Built from the same key and default as timestampFormat, so the two formats are identical.
     */
    protected static final SimpleDateFormat timestampFormat3 =
		new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat",
		"MM/dd/yyyy HH:mm:ss"));
    
    protected static final SimpleDateFormat timestampFormat =
    	new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat",
    	"MM/dd/yyyy HH:mm:ss"));
    
    protected static final SimpleDateFormat timestampFormat2 =
    	new SimpleDateFormat(servicesProperties.getConfig("epim.timestamp2Format",
    	"MM-dd-yyyy HH:mm:ss"));
    
    /**
     * Used only to make report file names unique; the pattern gives year through seconds followed
     * by milliseconds, all as digits.
     */
    protected static final SimpleDateFormat fileDateFormat =
    	new SimpleDateFormat(servicesProperties.getConfig("epim.compactTimestampMsFormat",
    	"yyyyMMddHHmmssSS"));
    
    /**
     * Read per instance, and any value other than "true" in any letter case turns the debug output
     * off; an absent key means on.
     */
    private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");
    
    /**
     * Used both to split incoming lines and to join the columns of generated lines, so parsing and
     * writing stay consistent.
     */
    private static final String DELIMITER = ",";

    public ProcessPublicationMerge()
    {
    }

    /**
     * Only builds the report location and returns it under the same key names that
     * processPublicationMerge later reads through getProperty; no file is created here.
     */
    public Hashtable createReport(NameSpace nameSpace, 
    		String reportDirectoryName, 
    		String reportName) throws BICException {
    	
    	if (debugEnabled)
    		Debug.err.println("Start.");
    	
    	Hashtable ht = new Hashtable();
    	
    	// For reportName "merge" the result is "merge_" followed by the timestamp digits and
    	// ".txt".
    	String actualReportName = reportName + "_" + fileDateFormat.format(new Date()) + ".txt";
    	ht.put("reportDirectoryName", reportDirectoryName);
    	ht.put("reportFileName", actualReportName);
    	
    	return ht;
    }
    
    /**
     * Reads the merge spec name and the mapping file name from the namespace properties, then
     * writes baseDirectory/<name>_merged<ext>. It copies that file to mergedDirectory and records
     * the outcome on the processing job. The returned table is always empty; results are reported
     * only through the job status and the report file.
     */
    public Hashtable processPublicationMerge(NameSpace nameSpace) {
    	epimHelper = EpimHelper.getInstance();
    	
    	Hashtable ht = new Hashtable();
    	
    	retrieveWorkItemProperties(nameSpace);
    	
    	String publicationMergeName = getProperty("Merge Spec Name");
    	String publicationMappingFileName = getProperty("fileName");
    	// Directories and the download prefix come from service configuration, not from the
    	// namespace.
    	String baseDirectory = servicesProperties.getConfig("publicationMerge.baseDirectory", "notFound");
    	String mergedDirectory = servicesProperties.getConfig("publicationMerge.mergedDirectory", "notFound");
    	String downloadUrl = servicesProperties.getConfig("publicationMerge.downloadUrl", "notFound");
    	
    	// jobStatus moves from Initiated to Processing and then to Completed, or to Error at
    	// whichever step fails; jobErrors carries the message sent with the final update.
    	String jobStatus = "Initiated";
    	String jobErrors = "";
    	
    	String publicationMergeFileName = null;
    	
    	// The "_merged" suffix goes before the last dot, so "map.csv" becomes "map_merged.csv",
    	// while a name without a dot such as "map" becomes "map_merged".
    	int extensionIndex = publicationMappingFileName.lastIndexOf(".");
    	if (extensionIndex >= 0)
    		publicationMergeFileName = publicationMappingFileName.substring(0, extensionIndex) + 
    			"_merged" + publicationMappingFileName.substring(extensionIndex);
    	else
    		publicationMergeFileName = publicationMappingFileName + "_merged";
    	
    	String reportDirectoryName = getProperty("reportDirectoryName");
    	String reportFileName = getProperty("reportFileName");
    	FileOutputStream reportFos = null;
    	try {
    		// Opened in append mode, so repeated runs with the same report name add to one file.
    		reportFos = new FileOutputStream(reportDirectoryName + "/" + reportFileName, true);
    	}
    	catch (FileNotFoundException e) {
    		// On failure report stays null and report() falls back to the debug stream instead.
    		Debug.err.println("Unable to open a file output stream for: " + reportDirectoryName + "/" + reportFileName + ": " + e.getMessage());
    	}
    	
    	PrintWriter report = null;
    	if (reportFos != null)
    		report = new PrintWriter(reportFos);
    	
    	StringBuffer errors = new StringBuffer();
    	
    	ExportData exportData = new ExportData();
    	
    	long nodesProcessed = 0;
    	long totalNodes = 0;
    	long errorCount = 0;
    	
    	String downloadLink = null;
    	
    	String jobNumber = null;
    	
    	// When job creation fails jobNumber is null and every later status update is skipped, but
    	// the merge still runs.
    	jobNumber = exportData.createProcessingJob(publicationMergeName, publicationMergeFileName, "admin", "Publication Merge", "200", null, errors);
    	
    	if (debugEnabled)
    		Debug.err.println("jobNumber=" + jobNumber + " errors=" + errors);
    	
    	if (jobNumber == null) {
    		Debug.err.println("Failed to create Publication Merge job: " + errors);
    	}
    	
    	String action = "success";
    	
    	// A null result means no spec of that name, which takes the else branch that reports the
    	// error and marks the job Error.
    	PublicationMergeSpecification mergeSpec = PublicationMergeSpecification.loadSpecification(publicationMergeName);
    	if (mergeSpec != null) {
    		
    		if (debugEnabled) {
    			Debug.err.println("Merge Spec " + publicationMergeName + " loaded with: " +
    					" short name=" + mergeSpec.getDynamicRepositoryShortName() +
    					"  table prefix=" + mergeSpec.getDynamicTableElementPrefix() + 
    					"  starting element=" + mergeSpec.getDynamicStartingElement() + 
    					"  taxonomy=" + mergeSpec.getDynamicTaxonomyName());
    			PublicationMergeNode nodes[] = mergeSpec.getNodes();
    			if (mergeSpec.getNodes() != null)
    				Debug.err.println("# of merge nodes=" + nodes.length);
    			else
    				Debug.err.println("No nodes defined");
    		}
    		
    		// Start of the throttle window so intermediate status updates go out at most about
    		// every two seconds.
    		long jobStatusTimer = System.currentTimeMillis();
    		
    		// Retrieve the Publication Map file
    		BufferedReader br = null;
    		// The mapping file is always read from the configured baseDirectory, never from a path
    		// given by the caller.
    		File file = new File(baseDirectory, publicationMappingFileName);
    		InputStreamReader isr = null;
    		FileInputStream fis = null;
    		
        	try {
        		fis = new FileInputStream(file);
        		try {
        			isr = new InputStreamReader(fis);
        		}
        		catch (Exception e) {
        			e.printStackTrace();
        		}
        	} catch (FileNotFoundException e) {
        		e.printStackTrace();
        	}
        	
        	// br is set only when both the file stream and the reader were created; otherwise the
        	// job ends as Error with the open-failure message.
        	if (isr != null)
        		br = new BufferedReader(isr);
        	
        	if (br != null)
        	{
        		try {
        			String headerLine = null;
        			String[] headerColumns = null;
        			
        			String line = null;
        			PrintWriter output = null;
        			FileOutputStream fos = null;
        			
            		// The first line is treated as the header and its column names become the keys
            		// of every parsed line.
            		headerLine = br.readLine();
            		
            		if (headerLine != null)
            			headerColumns = parseHeader(headerLine, DELIMITER);
            		
            		// The merged file is created only for a non-empty header; otherwise output
            		// stays null and the job fails with "Failed to Create Merged Template File".
            		if (headerColumns != null && headerColumns.length > 0) {
                		File mergeFile = new File(baseDirectory, publicationMergeFileName);
                		try {
                			// Not in append mode, so an existing merged file of the same name is
                			// overwritten.
                			fos = new FileOutputStream(mergeFile);	
                			OutputStreamWriter osw = null;
                			try {
                				osw = new OutputStreamWriter(fos);
                			} catch (Exception e) {
                				e.printStackTrace();
                			}
                			output = new PrintWriter(osw);
                		} catch (FileNotFoundException e) {
                			e.printStackTrace();
                		}
            		}
            		
            		if (output != null)
            		{
            			// write out the header line
            			output.println(headerLine);
            			
            			boolean processRootLines = true;
            			boolean processFile = true;
            			
            			// Parsed maps of the default-root lines, kept as the template that is
            			// copied once per merge node below.
            			ArrayList rootMappingLines = new ArrayList();
            			// Process each line until the first child line is encountered
            			while (processFile) {
            				
            				// A line with a non-blank rootRepoName is copied as is, and a line
            				// with defaultRootInd "1" is copied and saved as a template. The first
            				// line matching neither ends the loop, and that line and all lines
            				// after it are not written to the merged file.
            				line = br.readLine();
            				if (line != null) {
            					
            					HashMap values = parseLine(line, headerColumns, DELIMITER);
            					String rootRepoName = (String) values.get("rootRepoName");
            					if (rootRepoName != null && rootRepoName.trim().length() > 0)
            					{
            						if (debugEnabled)
            							Debug.err.println("Root line: " + line);
            						
    		    					output.println(line);
            					}
            					else {
            						// if this is a root mapping line
            						String defaultRootInd = (String) values.get("defaultRootInd");
                					if (defaultRootInd != null && 
                							defaultRootInd.equals("1")) {
                						rootMappingLines.add(values);
                						
                						output.println(line);
                						
                						if (debugEnabled)
                							Debug.err.println("Root mapping: " + line);
                					} else
                						processFile = false;
        					}
            					
            				} else {
            					// EOF
            					processFile = false;
            				}
            			}
            			
            			// Reached once the header and root section are done; this is the status
            			// sent in the throttled updates.
            			jobStatus = "Processing";
            			
            			PublicationMergeNode[] mergeNodes = mergeSpec.getNodes();
            			if (mergeNodes != null) {
            				totalNodes = mergeNodes.length;
                			// iterate through each node
            				for (int i = 0; i < mergeNodes.length; i++) {
                				
            					if (debugEnabled)
                					Debug.err.println("Merging node: " + mergeNodes[i].getTaxonomyNodeName());
            							
            					// Checked once per node, so a single slow node can still delay an
            					// update beyond two seconds.
            					if (System.currentTimeMillis() - jobStatusTimer > 2000) {
        							if (jobNumber != null)
        	    						exportData.updateExportJobStatus(jobNumber, "" + nodesProcessed + "/" + totalNodes, "" + errorCount, jobStatus, null);
        							jobStatusTimer = System.currentTimeMillis();
        						}
            					
                				// The node's attributes are split so that named ones can be
                				// matched by element name and table ones can be handed out in
                				// order.
                				HashMap nonTableAttributes = new HashMap();
                				ArrayList tableAttributes = new ArrayList();
                				
                				ArrayList mergeAttributes = mergeNodes[i].getAttributes();
                				if (mergeAttributes != null) {
                					
                					if (debugEnabled)
                						Debug.err.println("# Merge attributes: " + mergeAttributes.size());
                					
                					// identify the table and non table attributes
                					for (int a = 0; a < mergeAttributes.size(); a++) {
                						PublicationMergeAttribute attribute = (PublicationMergeAttribute) mergeAttributes.get(a);
                						// Attributes whose publication element name is the literal
                						// "[Table Element]" go to the ordered table list. All
                						// others are keyed by element name, so with duplicate
                						// names only the last one is kept.
                						if (attribute.getPublicationElementName().equals("[Table Element]"))
                							tableAttributes.add(attribute);
                						else
                							nonTableAttributes.put(attribute.getPublicationElementName(), attribute);
                					}
                				}
                				
                				if (debugEnabled)
                					Debug.err.println("Table attributes=" + tableAttributes + "  nonTableAttributes=" + nonTableAttributes);
                				
                				// Table elements numbered below this value keep their template
                				// values.
                				int startingElement = mergeSpec.getDynamicStartingElement();
                				
                				// Add the merge attributes as children in proper sequence
                				int attributeIndex = 0;
                				for (int n = 0; n < rootMappingLines.size(); n++) {
                					HashMap lineValues = (HashMap) rootMappingLines.get(n);
                					HashMap values = new HashMap();
                					
                					// Copying the template into a fresh map keeps the saved root
                					// lines unchanged for the next node.
                					values.putAll(lineValues);
                					
                					String lineElement = (String) values.get("elementName");
                					if (lineElement != null) {
                						// A matching named attribute sets the formula, for example
                						// short name "Prod" and attribute "Size.Width" give
                						// "${Prod.Size\.Width}". The display name falls back to
                						// the dynamic attribute name when it is blank.
                						if (nonTableAttributes.containsKey(lineElement)) {
                							PublicationMergeAttribute attribute = (PublicationMergeAttribute) nonTableAttributes.get(lineElement);
                							values.put("elementFormula", "${" + mergeSpec.getDynamicRepositoryShortName() + 
                								"." + escape(attribute.getDynamicAttributeName()) + "}");
                							
                							String displayName = attribute.getDisplayName();
                							if (displayName != null && displayName.trim().length() > 0)
                								values.put("elementDisplayName", displayName);
                							else
                								values.put("elementDisplayName", attribute.getDynamicAttributeName());
                						}
                						else {
                							// if we still have attributes available
                							if (attributeIndex < tableAttributes.size()) {
                								String prefix = mergeSpec.getDynamicTableElementPrefix();
                								// if the element name matches the format <prefix><number>
                								if (lineElement.startsWith(prefix) &&
                									lineElement.length() > prefix.length() && 
                									Character.isDigit(lineElement.charAt(prefix.length()))) {
                									
                									String tableIndexStr = lineElement.substring(prefix.length());
                									
                									// if the number >= the starting table element for this merge spec
                									int lineTableIndex = -1;
                									try {
                										// A tail such as "12a" fails to parse, leaving -1,
                										// so with a non-negative starting element that line
                										// is skipped.
                										lineTableIndex = Integer.parseInt(tableIndexStr);
                									}
                									catch (Exception e) {
                										Debug.err.println("Failed to parse table index: " + tableIndexStr + " from element: " + lineElement);
                									}
                									// For example, with starting element 10, "Table12"
                									// takes the next table attribute, while "Table5"
                									// keeps its template formula and does not consume
                									// one.
                									if (lineTableIndex >= startingElement) {
                										PublicationMergeAttribute attribute = (PublicationMergeAttribute) tableAttributes.get(attributeIndex++);
                										
                										values.put("elementFormula", "${" + mergeSpec.getDynamicRepositoryShortName() + 
                												"." + escape(attribute.getDynamicAttributeName()) + "}");
                										
                										String displayName = attribute.getDisplayName();
                										if (displayName != null && displayName.trim().length() > 0)
                											values.put("elementDisplayName", displayName);
                										else
                											values.put("elementDisplayName", attribute.getDynamicAttributeName());
                									}
                								}
                							}  // set the element formula to the next available attribute
                						}
                					} // if elementName != null
                					
                					// set defaultRootInd
                					values.put("defaultRootInd", "0");
                					
                					// set the code set node value
                					values.put("codeSetNodeValue", mergeNodes[i].getTaxonomyNodeName());
                					
                					if (debugEnabled)
                						Debug.err.println("Merged line values=" + values);
                					
                					// print out the row
                					for (int c = 0; c < headerColumns.length; c++) {
                						if (c > 0)
                							output.print(DELIMITER);
                						String value =  (String) values.get(headerColumns[c]);
                						if (value == null)
                							value = "";
                						
                						// A value containing a quote or comma is quoted CSV style:
                						// a"b becomes "a""b" and x,y becomes "x,y".
                						if (value.indexOf('"') >= 0 || value.indexOf(',') >= 0) {
                							
                							// double quote any embedded quotes
                							value = value.replaceAll("\\\"", "\"\"");
                							
                							// place quotes around entire value if 
                							// commas or quotes exist in the value
                							value = "\"" + value + "\"";
                						}
                							
                						output.print(value);
                					}
                					
                					output.println();
                				}
                				
                				// Increment # of nodes processed
                				nodesProcessed++;
                			}
            			} else
            				Debug.err.println("Merge Spec has no nodes defined");
            			
            			// The writer is closed before its underlying stream so buffered rows are
            			// flushed into the file first.
            			output.close();
            			fos.close();
            			
            			jobStatus = "Completed";
            		} else {
            			jobStatus = "Error";
            			jobErrors = "Failed to Create Merged Template File";
            		}
        		} catch (Exception e) {
        			e.printStackTrace();
        			jobStatus = "Error";
        			jobErrors = "Unexpected error during processing: " + e.getMessage();
        		}
        		// Runs after both success and failure of the processing block; a close failure is
        		// ignored.
        		try {
					br.close();
					fis.close();
				} catch (IOException e) {
				}
        		
        		// copy the final merged file to the download directory and set the download link
        		if (EpimUtils.copyFile(baseDirectory + "/" + publicationMergeFileName, mergedDirectory + "/" + publicationMergeFileName, false))
					downloadLink = downloadUrl + publicationMergeFileName;
				else {
					Debug.err.println("Failed to copyy merged file " + publicationMergeFileName + " from " + baseDirectory + " to " + mergedDirectory);
					jobStatus = "Error";
	    			jobErrors = "Failed to copyy merged file " + publicationMergeFileName + " from " + baseDirectory + " to " + mergedDirectory;
				}
        	} // if (br != null)
        	else {
        		jobStatus = "Error";
        		jobErrors = "Failed to open Publication Mapping File " + publicationMappingFileName + " in " + baseDirectory;
        	}
    	} else {
    		// Record an error in the report
    		report(report, "Publication Merge Specification named " + publicationMergeName + " not found.");
    		jobStatus = "Error";
			jobErrors = "Publication Merge Specification named " + publicationMergeName + " not found.";
    	}
    	
    	// The final update uses the overload that also carries the download link and the error
    	// text; downloadLink is null unless the copy succeeded.
    	if (jobNumber != null)
			exportData.updateExportJobStatus(jobNumber, "" + nodesProcessed + "/" + totalNodes, "" + errorCount, jobStatus, downloadLink, jobErrors);
    	
    	return ht;
    }
    
    /**
     * Backslash-escapes dots, braces and parentheses in an attribute name so it can sit inside a
     * ${short.name} formula. For example, "Width (mm)" becomes "Width \(mm\)"; a null name gives
     * an empty result.
     */
    protected String escape(String name) {
    	String escapedName = "";
    	if (name != null) {
    		// In a replaceAll replacement a backslash is special, so "\\\\." is needed to emit one
    		// backslash followed by the dot.
    		escapedName = name.replaceAll("\\.", "\\\\.");
    		escapedName = escapedName.replaceAll("\\{", "\\\\{");
    		escapedName = escapedName.replaceAll("\\}", "\\\\}");
    		escapedName = escapedName.replaceAll("\\(", "\\\\(");
    		escapedName = escapedName.replaceAll("\\)", "\\\\)");
    		
    		if (debugEnabled)
    			Debug.err.println("name=" + name + " escapedName=" + escapedName);
    	}
    	return escapedName;
    }
    
    // Doubles single quotes so a value can be embedded in a quoted SQL literal
    private String sqlEscape(String value) {
    	return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Creates a Publication Merge Node for every taxonomy code that the spec does not yet have.
     * Depending on the "Pre-Populate Taxonomy Nodes" property, it also creates merge attributes
     * for each new node.
     */
    public Hashtable prePopulateTaxonomyNodes(NameSpace nameSpace) {
    	epimHelper = EpimHelper.getInstance();
    	
    	Hashtable ht = new Hashtable();
    	
    	retrieveWorkItemProperties(nameSpace);
    	
    	String mergeSpecId = getProperty("Merge Spec ID");
    	String taxonomyName = getProperty("Dynamic Taxonomy Name");
    	
    	String populationMode = getProperty("Pre-Populate Taxonomy Nodes");
    	// Any mode other than "All Attributes" or "Populated Attributes", including this default,
    	// creates nodes only.
    	if (populationMode == null)
    		populationMode = "No Attribtes";
    	
    	// Retrieve existing merge taxonomy nodes
    	HashSet existingNodes = new HashSet();
    	// One pooled query object is reused for both statements and returned to the pool at the
    	// end.
    	DBQuery dbQuery = dbQueryPool.getQuery();
		StringBuffer sql = new StringBuffer();
		// Column names are resolved through viewNameForAttribute and passed through identifiers,
		// while the table names are passed through identifiers directly.
		sql.append("SELECT t." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Publication Merge Node", "Taxonomy Node Name")));
		sql.append(" FROM " + dbQuery.identifiers("Publication Merge Spec") + " s");
		sql.append(" JOIN " + dbQuery.identifiers("Publication Merge Node") + " t on");
		sql.append(" s." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Publication Merge Spec", "Merge Spec ID"))); 
		sql.append(" = t." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Publication Merge Node", "Merge Spec ID")));
		// The spec ID is embedded as a quoted literal, with its single quotes doubled by
		// sqlEscape.
		sql.append(" WHERE s." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Publication Merge Spec", "Merge Spec ID"))
				+ " = '" + sqlEscape(mergeSpecId) + "'");
		
		dbQuery.setSql(sql.toString());
		
		if (debugEnabled)
			Debug.err.println("Existing taxonomy nodes SQL=" + sql);
		
		try {
			DBResultSet results = dbQuery.executeQuery();
			if (results != null) {
				while (results.next()) {
					// Column positions are zero-based in DBResultSet as used throughout this
					// class.
					String node = results.getString(0);
					if (node != null && node.trim().length() > 0)
						existingNodes.add(node);
				}
			}
		} catch (SQLException e2) {
			Debug.err.println("Failed to retrieve existing nodes: " + e2.getMessage());
			dbQuery.close();
		}
    	
		HashMap create = new HashMap();
    	create.put("Merge Spec ID", mergeSpecId);
    	
		// New nodes continue numbering after the existing ones; with 3 existing nodes the first
		// new one gets SequenceNum 3.
		int sequenceNum = existingNodes.size();
		
		// Create merge taxonomy nodes for those not existing
		sql = new StringBuffer();
		// Lists every non-navigation code of the named code set in code order; these codes are the
		// candidate node names.
		sql.append("SELECT csd.CODE");
		sql.append(" FROM B_CODE_SET cs");
		sql.append(" JOIN B_CODE_SET_DETAIL csd ON cs.CODE_SET_ID = csd.CODE_SET_ID");
		sql.append(" WHERE cs.NAME = '" + sqlEscape(taxonomyName) + "'");
		sql.append(" AND csd.NAVIGATION_ELEMENT_IND = 0");
		sql.append(" ORDER BY csd.CODE");
		
		dbQuery.setSql(sql.toString());
		
		long id = 0;
		
		if (debugEnabled)
			Debug.err.println("All taxonomy nodes SQL=" + sql);
		
		try {
			DBResultSet results = dbQuery.executeQuery();
			if (results != null) {
				while (results.next()) {
					String node = results.getString(0);
					// Existing names are skipped, so a rerun creates only the nodes still missing.
					if (node != null && node.trim().length() > 0 && !existingNodes.contains(node)) {
						// The same map is reused for every node, with the name and sequence
						// overwritten each time while the spec ID stays set.
						create.put("Taxonomy Node Name", node);
						create.put("SequenceNum", "" + sequenceNum++);
						StringBuffer errors = new StringBuffer();
						// A positive return is the new item's id, used to read back the Taxonomy
						// Node ID that attribute creation needs.
						if ((id = epimHelper.createItem("Publication Merge Node", create, errors)) > 0) {
							if (populationMode.equals("All Attributes") || populationMode.equals("Populated Attributes")) {
								// Retrieve the taxonomy node id of the newly created node
								String[] projectionList = {"Taxonomy Node ID"};
								Hashtable item = epimHelper.getItemByKey("Publication Merge Node", "itemId", "" + id, projectionList);
								if (item != null) {
									String taxonomyNodeId = (String) item.get("Taxonomy Node ID");
									if (taxonomyNodeId != null && taxonomyNodeId.trim().length() > 0) {
										// Create merge attributes for the node
										ht.putAll(defineAttributesForNode(taxonomyNodeId, populationMode));
									}
								}
							}
						}
						else
							Debug.err.println("Failed to create Publication Merge Node for spec=" + mergeSpecId + " node=" + node + ": " + errors);
					}
				}
			}
		} catch (SQLException e2) {
			Debug.err.println("Failed to retrieve defined nodes: " + e2.getMessage());
			dbQuery.close();
		}
    	
    	dbQueryPool.freeQuery(dbQuery);
		
    	return ht;
    }
    
    /**
     * Runs the attribute step for one node named by the "Taxonomy Node ID" property, using the
     * "Pre-Populate Dynamic Attributes" value as the mode.
     */
    public Hashtable prePopulateDynamicAttributes(NameSpace nameSpace)     {
    	
    	epimHelper = EpimHelper.getInstance();
    	
    	Hashtable ht = new Hashtable();
    	
    	retrieveWorkItemProperties(nameSpace);
    	
    	String populationMode = getProperty("Pre-Populate Dynamic Attributes");
    	String taxonomyName = getProperty("Dynamic Taxonomy Name");
    	String taxonomyNodeId = getProperty("Taxonomy Node ID");
    	
    	HashSet existingAttributes = new HashSet();
    	
    	ht.putAll(defineAttributesForNode(taxonomyNodeId, populationMode));
    	
		return ht;
    }
    
    /**
     * Finds the dynamic attributes mapped to the node's code that the node does not have yet, and
     * creates a Publication Merge Attribute for each. In "Populated Attributes" mode it keeps only
     * those that hold a non-blank value on at least one item of the node. The returned table is
     * always empty.
     */
    public Hashtable defineAttributesForNode(String taxonomyNodeId, String populationMode) {
    	
    	epimHelper = EpimHelper.getInstance();
    	
    	Hashtable ht = new Hashtable();
    	
    	// Retrieve existing attributes for the node
    	HashSet existingAttributes = new HashSet();
    	// createAttributes is the membership test for creation, and newAttributes keeps the query
    	// order used for sequencing.
    	HashSet createAttributes = new HashSet();
    	
    	// Retrieve the defined Merge Attributes and associate them to the taxonomy node
    	ArrayList newAttributes = new ArrayList();
    	
    	DBQuery dbQuery = dbQueryPool.getQuery();
    	StringBuffer sql = new StringBuffer();
		// Names of attributes already attached to the node, used to avoid duplicates and to start
		// numbering.
		sql.append("SELECT a." + dbQuery.identifiers("Dynamic Attribute Name"));
		sql.append(" FROM " + dbQuery.identifiers("Publication Merge Attribute") + " a");
		sql.append(" JOIN " + dbQuery.identifiers("Publication Merge Node") + " n on a." + dbQuery.identifiers("Taxonomy Node ID") +
				" = n." + dbQuery.identifiers("Taxonomy Node ID"));
		sql.append(" WHERE n." + dbQuery.identifiers("Taxonomy Node ID") + " = '" + sqlEscape(taxonomyNodeId) + "'");
		
		dbQuery.setSql(sql.toString());
		
		if (debugEnabled)
			Debug.err.println("Existing taxonomy nodes SQL=" + sql);
		
		try {
			DBResultSet results = dbQuery.executeQuery();
			if (results != null) {
				while (results.next()) {
					String attribute = results.getString(0);
					if (attribute != null && attribute.trim().length() > 0)
						existingAttributes.add(attribute);
				}
			}
		} catch (SQLException e2) {
			Debug.err.println("Failed to retrieve existing attributes: " + e2.getMessage());
			dbQuery.close();
		}

		sql = new StringBuffer();
		// Candidates are the format attributes mapped under 'Dynamic Associations' to the node's
		// code. The outer join keeps attributes that have no sequence row, and the result is
		// ordered by sequence, then name.
		sql.append("SELECT f.NAME");
		sql.append(" FROM B_DYN_ASSOC_ATTR_MAP dm");
		sql.append(" join B_DYN_ASSOC d on dm.DYN_ASSOC_ID = d.DYN_ASSOC_ID");
		sql.append(" join B_FORMAT_ATTR f on dm.FORMAT_ATTR_ID = f.FORMAT_ATTR_ID");
		sql.append(" join " + dbQuery.identifiers("Publication Merge Node") + " n on n." + 
				dbQuery.identifiers("Taxonomy Node Name") + " = dm.CODE_SET_DETAIL_CODE");
		sql.append(" left outer join B_DAAM_SEQUENCE daam on dm.DYN_ASSOC_ATTR_MAP_ID = daam.DYN_ASSOC_ATTR_MAP_ID");
		sql.append(" where d.NAME = 'Dynamic Associations'");
		sql.append(" and n." + dbQuery.identifiers("Taxonomy Node ID") + " = '" + sqlEscape(taxonomyNodeId) + "'");
		
		sql.append(" order by daam.SEQ_NUM, f.NAME");
		
		dbQuery.setSql(sql.toString());
		
		if (debugEnabled)
			Debug.err.println("All taxonomy nodes SQL=" + sql);
		
		try {
			DBResultSet results = dbQuery.executeQuery();
			if (results != null) {
				while (results.next()) {
					String attribute = results.getString(0);
					if (attribute != null && attribute.trim().length() > 0 && !existingAttributes.contains(attribute))
					{
						createAttributes.add(attribute);
						newAttributes.add(attribute);
					}
				}
			}
		} catch (SQLException e2) {
			Debug.err.println("Failed to retrieve assigned attributes: " + e2.getMessage());
			dbQuery.close();
		}
		
		if (debugEnabled)
			Debug.err.println("createAttributes=" + createAttributes);
		
		// Populate attributes which have values
		if (populationMode.equals("Populated Attributes")) {
			
			// Every candidate attribute becomes a projected column in the item fetch.
			String[] projectionList = new String[createAttributes.size()];
			int index = 0;
			for (Iterator attr = createAttributes.iterator(); attr.hasNext(); )
				projectionList[index++] = (String) attr.next();
			
			// Retrieve the dynamic repository and taxonomy attribute used for the taxonomy node
			String dynamicRepositoryName = null;
			String taxonomyNodeName = null;
			String taxonomyAttributeName = null;
	    	
	    	sql = new StringBuffer();
			// The repository and taxonomy attribute come from the node's spec; if several rows
			// match, the last one read wins.
			sql.append("SELECT s." + dbQuery.identifiers("Dynamic Repository Name") + 
					", n." + dbQuery.identifiers("Taxonomy Node Name") + 
					", s." + dbQuery.identifiers("Taxonomy Attribute Name"));
			sql.append(" FROM " + dbQuery.identifiers("Publication Merge Spec") + " s");
			sql.append(" JOIN " + dbQuery.identifiers("Publication Merge Node") + " n on s." + dbQuery.identifiers("Merge Spec ID") +
					" = n." + dbQuery.identifiers("Merge Spec ID"));
			sql.append(" WHERE n." + dbQuery.identifiers("Taxonomy Node ID") + " = '" + sqlEscape(taxonomyNodeId) + "'");
			
			dbQuery.setSql(sql.toString());
			
			if (debugEnabled)
				Debug.err.println("Existing taxonomy nodes SQL=" + sql);
			
			try {
				DBResultSet results = dbQuery.executeQuery();
				if (results != null) {
					while (results.next()) {
						dynamicRepositoryName = results.getString(0);
						taxonomyNodeName = results.getString(1);
						taxonomyAttributeName = results.getString(2);
					}
				}
			} catch (SQLException e2) {
				Debug.err.println("Failed to retrieve existing attributes: " + e2.getMessage());
				dbQuery.close();
			}
			
			if (debugEnabled)
				Debug.err.println("dynamicRepositoryName = " + dynamicRepositoryName + 
						" taxonomyNodeName=" + taxonomyNodeName + 
						" taxonomyAttributeName=" + taxonomyAttributeName);
			
			SearchCondition searchConditions[] = new SearchCondition[1];
			
			// match the taxonomy node name against the taxonomy attribute
			searchConditions[0] = new SearchCondition(taxonomyAttributeName, "=", taxonomyNodeName, "", new Boolean(true));
			
			boolean retrieveItems = true;
			int startIndex = 1;
			int endIndex = 0;
			
			HashSet nonEmptyAttributes = new HashSet();
			
			while (retrieveItems) {
				
				// Fetches in inclusive batches of 1000: items 1 to 1000, then 1001 to 2000, until
				// a batch comes back null or empty.
				endIndex = startIndex + 999;
				
				Hashtable packageItems[] = epimHelper.getItems(dynamicRepositoryName, projectionList, searchConditions, 
						null, true, startIndex, endIndex);
				
				// for each item in the package, returned for the batch
				if (packageItems != null && packageItems.length > 0) {
					
					if (debugEnabled)
						Debug.err.println("Found " + packageItems.length + " items.");

					for (int i = 0; i < packageItems.length; i++) {
						// add the attribute name to the set of non-empty attributes
						for (int a = 0; a < projectionList.length; a++) {
							String value = (String) packageItems[i].get(projectionList[a]);
							if (value != null && value.trim().length() > 0)
								nonEmptyAttributes.add(projectionList[a]);
						}
					}
					
					startIndex += 1000;
				}
				else
					retrieveItems = false;
			}
			
			// The result holds only projected names, so it is a subset of the candidates.
			createAttributes = nonEmptyAttributes;
			
			if (debugEnabled)
				Debug.err.println("Non-empty attributes: " + createAttributes);
		}
		
		// Numbering continues after the attributes already attached, as with nodes.
		int sequenceNum = existingAttributes.size();
		
		// Walking the ordered list rather than the set keeps the sequence numbers in query order.
		for (Iterator attr = newAttributes.iterator(); attr.hasNext(); ) {
			String attribute = (String) attr.next();
			
			// if the attribute is being created
			if (createAttributes.contains(attribute)) {
				HashMap create = new HashMap();
		    	create.put("Taxonomy Node ID", taxonomyNodeId);
			
				create.put("Dynamic Attribute Name", attribute);
				create.put("SequenceNum", "" + sequenceNum++);
				StringBuffer errors = new StringBuffer();
				// A non-positive return means creation failed; the error is logged and the loop
				// continues with the next attribute.
				if (epimHelper.createItem("Publication Merge Attribute", create, errors) <= 0) {
					Debug.err.println("Failed to create Dynamic Attribute for node=" + taxonomyNodeId + 
							" attribute=" + attribute + ": " + errors);
				}
			}
		}
    	
    	dbQueryPool.freeQuery(dbQuery);
    	
    	return ht;
    }
    
	/**
	 * Writes and flushes each message at once so the report is readable while the job runs.
	 */
	private void report(PrintWriter report, String message) {
		if (report != null) {
			report.println(message);
			report.flush();
		}
		else {
			Debug.err.println("REPORT: " + message);
		}
	}
	
	/**
	 * Closes the writer before its underlying stream; a close error on the stream is only printed.
	 */
	private void closeReport(PrintWriter report, FileOutputStream reportFos) {
		if (report != null) {
			report.close();
		}
		
		if (reportFos != null) {
			try {
				reportFos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Dots in the key become underscores, so getProperty("a.b") reads the variable "a_b"; an
	 * absent key gives null.
	 */
	public String getProperty(String key) {
		return (String) properties.get(key.replace('.', '_'));
	}
	
	public String getProperty(String key, String defaultValue) {
		String value = (String) properties.get(key.replace('.', '_'));
		if (value == null)
			value = defaultValue;
		return value;
	}
	
	/**
	 * Copies every namespace variable into the property map under its own name. Values are cast to
	 * String, and a variable that cannot be read is stored as null.
	 */
	public void retrieveWorkItemProperties(NameSpace nameSpace) {
		String variables[] = nameSpace.getVariableNames();
		for (int i = 0; i < variables.length; i++) {
			String value = null;
			try {
				value = (String) nameSpace.getVariable(variables[i]);
			} catch (UtilEvalError e) {
				e.printStackTrace();
			}
			properties.put(variables[i], value);
		}
	}
	
	public String[] parseHeader(String headerLine, String delimiter) {
		
		String[] header = StringUtils.parseCsvString(headerLine, delimiter);
		
		return header;
	}
	
	/**
	 * Maps values to header names by position. Columns past the header are dropped, and header
	 * names without a column are absent from the map, so looking them up gives null.
	 */
	public HashMap parseLine(String line, String[] header, String delimiter) {
		
		HashMap parsedLine = new HashMap();
		
		String[] columns = StringUtils.parseCsvString(line, delimiter);
    	
		// map each column value to its header name
		if (columns != null) {
			for (int i = 0; i < columns.length && i < header.length; i++) {
				parsedLine.put(header[i], columns[i]);
			}
		}
		
		return parsedLine;
	}
	
}
