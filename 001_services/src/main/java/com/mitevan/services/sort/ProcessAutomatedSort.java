package com.mitevan.services.sort;

import bsh.NameSpace;
import bsh.UtilEvalError;

import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.publish.PublicationMergeAttribute;
import com.mitevan.services.publish.PublicationMergeNode;
import com.mitevan.services.publish.PublicationMergeSpecification;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.ImportData;
import com.mitevan.services.util.StringUtils;
import com.mitevan.util.Debug;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * This class contains methods used by Beanshell scripts to process Automated Sort jobs
 */
public class ProcessAutomatedSort {
	/**
	 * Script properties
	 */
	private HashMap properties = new HashMap();
	
	/**
	 * EPIM Helper object - used to make many common EPIM method calls
	 */
	private EpimHelper epimHelper = null;
    
    protected static final ServicesProperties servicesProperties =
        ServicesProperties.getInstance();
    protected static String dbDriver =
        servicesProperties.getConfig("epim.db.driver", "notFound");
    protected static String dbUrl =
        servicesProperties.getConfig("epim.db.url", "notFound");
    protected static String dbUserName =
        servicesProperties.getConfig("epim.db.userName", "notFound");
    protected static String dbUserPassword =
        servicesProperties.getConfig("epim.db.userPassword", "notFound");
    
    /**
     * Connection settings are read once when the class loads, and this single pool is shared by
     * every instance.
     */
    private static DBQueryPool dbQueryPool =
        new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);

    protected static EmailUtil emailUtil = EmailUtil.getInstance();  
    
    protected static final SimpleDateFormat timestampFormat3 =
        new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat",
                                                          "MM/dd/yyyy HH:mm:ss"));
    protected static final SimpleDateFormat timestampFormat =
        new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat",
                                                          "MM/dd/yyyy HH:mm:ss"));
    protected static final SimpleDateFormat timestampFormat2 =
        new SimpleDateFormat(servicesProperties.getConfig("epim.timestamp2Format",
                                                          "MM-dd-yyyy HH:mm:ss"));
    protected static final SimpleDateFormat fileDateFormat =
			new SimpleDateFormat(servicesProperties.getConfig("epim.compactTimestampMsFormat", 
					"yyyyMMddHHmmssSS"));
	
    /**
     *  Debugging
     */
    private boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");
    
    /**
     * Comma delimiter for the list of item IDs
     */
    private static final String DELIMITER = ",";


    /**
     *  Determines the report directory and file name for an Automated Sort job.
     *
     * @param nameSpace   Beanshell name space
     *  
     * @throws BICException 
     * @return            Properties containing the report directory and file name
     */
    public Hashtable createReport(NameSpace nameSpace, String reportDirectoryName, String reportName) 
    throws BICException
    {
        // The report directory and name are only passed back here. The file itself is opened later
        // by processAutomatedSort.
        if (debugEnabled)
        {
            Debug.err.println("Start.");
        }
   		Hashtable ht = new Hashtable();
   		// The report name gets an underscore, the current time in the compact timestamp format and
   		// a .txt suffix, so repeated runs produce distinct files.
   		String actualReportName = reportName+"_"+
   			fileDateFormat.format(new Date())+".txt";
   		ht.put("reportDirectoryName", reportDirectoryName);
   		ht.put("reportFileName", actualReportName);
    	return ht;
    }


    /**
     *  Process Automated Sort sorts the child records of each selected parent record using the
     *  Automated Sort Specification and updates each child record with its sequence number.
     *
     * @param nameSpace   Beanshell name space
     * @return            Properties containing the e-mail recipients and notice
     */
    public Hashtable processAutomatedSort(NameSpace nameSpace) {
    	epimHelper = EpimHelper.getInstance();
        Hashtable ht = new Hashtable();
        retrieveWorkItemProperties(nameSpace);
        
        String automatedSortName = getProperty("Automated Sort Name");
        // The sort spec name is resolved in this order: the explicit property, then the repository
        // name, then the repository ID when it is positive. The last two look up the spec whose
        // parent repository matches.
        if (automatedSortName == null)
        {
            String repositoryName = getProperty("repositoryName");
            if (repositoryName == null)  
            {
		        String repositoryIdStr = getProperty("repositoryId");
		        long repositoryId = 0;
		        try
		        {
		            repositoryId = Long.parseLong(repositoryIdStr);
		        }
		        catch (Exception e)
		        {
		            Debug.err.println("Failed to parse repositoryId="+repositoryIdStr);
		        }
		        if (repositoryId > 0)
		        {
		        	repositoryName = epimHelper.getRepositoryNameById(repositoryId);
		        }
            }
            if (repositoryName != null)
            {
	            // Look for Sort Spec for the repository
	            DBQuery dbQuery = dbQueryPool.getQuery();
		        dbQuery.setSql("SELECT "+dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Spec", "Automated Sort Name"))+" FROM "+
		        		dbQuery.identifiers("Automated Sort Spec")+" WHERE "+
		        		dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Spec", "Parent Repository Name"))+" = '"+repositoryName.replace("'", "''")+"'");
		        
		        DBResultSet results = null;
		        try
		        {
		            results = dbQuery.executeQuery();
			        if (results != null)
			        {
			            if (debugEnabled)
			            {
			                Debug.err.println("Found "+results.getRowCount()+" sort spec.");
			            }
			            // Only the first matching spec is used, even when the row count shows more
			            // than one.
			            if (results.next())
			            {
				            automatedSortName = results.getString(0);
				        }
				        else
				        {
				            Debug.err.println("No Automated Sort Specification found for repository = "+repositoryName);
				        }
			        }
			        else
			        {
			            Debug.err.println("No Automated Sort Specification found for repository = "+repositoryName);
			        }
		        }
		        catch (Exception e)
		        {
		            Debug.err.println("Failed to retrieve Sort Spec for repository ="+repositoryName+": "+e.getMessage());
		            // On failure the query is closed before it is handed back to the pool below.
		            dbQuery.close();
		        }
		        dbQueryPool.freeQuery(dbQuery);
            }
        }
        String jobStatus = "Initializing";
    	String jobErrors = "";
	    String reportDirectoryName = getProperty("reportDirectoryName");
		String reportFileName = getProperty("reportFileName");
		FileOutputStream reportFos = null;
		try {
			// The report is opened in append mode. If the file cannot be opened, report() writes
			// the messages to the debug stream instead.
			reportFos = 
				new FileOutputStream(reportDirectoryName+"/"+reportFileName, true);
		} catch (FileNotFoundException e) {
			Debug.err.println("Unable to open a file output stream for: "+
					reportDirectoryName+"/"+reportFileName+
					": "+e.getMessage());
		}
		PrintWriter report = null;
		if (reportFos != null)
		{
			report = new PrintWriter(reportFos);
		}
	    String emailTo = null; 
	    String epimUserLoginId = getProperty("epimUserLoginId");
	    if (epimUserLoginId != null)
	    {
		    EmailUtil emailUtil = EmailUtil.getInstance();
		    emailTo = emailUtil.getEmailAddressesForUserOrRole(epimUserLoginId);
	    }
	    // The configured default address is used when no login ID is given or no address is found
	    // for it.
	    if (emailTo == null)
	    {
	    	emailTo = servicesProperties.getConfig("default.email", "DEFAULT_EMAIL_NOT_DEFINED");
	    }
        ht.put("email.to", emailTo);
        ht.put("email.notice", servicesProperties.getConfig("email.notice", ""));        
    		  
        StringBuffer errors = new StringBuffer();
        ImportData importData = new ImportData();
        long recordsProcessed = 0;
        long itemsUpdated = 0;
        long totalRecords = 0;
        long errorCount = 0;
        String downloadLink = null;
        
        // A failed job creation is logged but does not stop the sort. Every status update below is
        // skipped while jobNumber is null.
        String jobNumber = importData.createProcessingJob(automatedSortName, null, "admin",
        		"Automated Sort", "200", null, errors);
        
        if (debugEnabled)
        {
        	Debug.err.println("jobNumber="+jobNumber+" errors="+errors);
        }
        
        if (jobNumber == null)
        {
        	Debug.err.println("Failed to create Automated Sort job: "+errors);
        }
        String action = "success";
        AutomatedSortSpecification sortSpec = 
        	AutomatedSortSpecification.loadSpecification(automatedSortName);
        
        if (sortSpec != null)
        {
            if (debugEnabled)
            {
            	Debug.err.println("Sort Spec "+automatedSortName+" loaded: "+sortSpec);
            	if (sortSpec.getNodes() != null)
            	{
            		Debug.err.println("# of taxonomy nodes="+sortSpec.getNodes().length);
            	}
            	else
            	{
            		Debug.err.println("No nodes defined");
            	}
            }

            // Get the list of records to sort
            long[] itemIds = null;
            if (debugEnabled)
            {
            	Debug.err.println("Step 1 - Retrieve list of parent items to be sorted.");
            }
            String ids = getProperty("itemIds");
            String savedSetName = getProperty("savedSetName");
            String repositoryName = getProperty("repositoryName");
            String repositoryId = getProperty("repositoryId");
            if (debugEnabled)
            {
            	Debug.err.println("ids="+ids+
            			"  savedSetName="+savedSetName+
            			"  repositoryName="+repositoryName+
            			"  repositoryId="+repositoryId);
            }
            // When no repository name is given, it is looked up from the ID. An unparsable ID is
            // passed on as 0.
            if (repositoryName == null || repositoryName.trim().length() == 0)
            {
                long repoId = 0;
                try
                {
                    repoId = Long.parseLong(repositoryId);
                }
                catch (Exception e)
                {
                    Debug.err.println("Failed to parse repositoryId="+repositoryId);
                }
                repositoryName = epimHelper.getRepositoryNameById(repoId);
                if (repositoryName == null)
                {
                	report(report, "Repository Name not defined.");
                }
                if (debugEnabled)
                {
                	Debug.err.println("repositoryName="+repositoryName);
                }
            }
    		// Explicit item IDs take precedence over a saved set. With neither given, the job ends
    		// with an error and nothing is sorted.
    		if (ids != null && ids.trim().length() > 0)
    		{
    			// Parse the item IDs provided in input
    			String[] id = ids.split(DELIMITER);
    			if (id != null)
    			{
    				itemIds = new long[id.length];
    				for (int idIndex=0; idIndex<id.length; idIndex++)
    				{
        				// An ID that fails to parse stays 0 and is still processed as an item ID.
        				// Example: "1,abc,3" gives [1, 0, 3].
        				itemIds[idIndex] = 0;
    					try
    					{
    						itemIds[idIndex] = Long.parseLong(id[idIndex]);
    					}
    					catch (Exception e)
    					{
    						Debug.err.println("Failed to parse ID: "+id[idIndex]+": "+e.getMessage());
    					}
    				}
    			}
    		}
    		else if (savedSetName != null && savedSetName.trim().length() > 0)
    		{
    			if (debugEnabled)
    			{
    				Debug.err.println("Getting IDs from saved set.");
    			}
    			itemIds = epimHelper.getItemIdsForSavedSet(repositoryName, savedSetName);
    			// An empty saved set is handled the same as a missing one.
    			if (itemIds == null || itemIds.length == 0)
    			{
    				report(report, "Saved set "+savedSetName+" is not found.");
    				action = "error";
    				// Quit processing - there are no records for the specified saved set name
    			}
    		}
    		else
            {
				report(report, "\t\tNo records have been identified to be sorted.");
				jobErrors = "No records have been identified to be sorted.";
				action = "error";
            }
    		
    		if (action.equals("success"))
    		{
        		jobStatus = "Processing";
    	        // The total counts every entry in the list, including entries that failed to
    	        // parse.
    	        totalRecords = itemIds.length;
            if (debugEnabled)
            {
            	Debug.err.println("itemIds="+itemIds.length);
            }
            
        	HashMap parentPrimaryKey = epimHelper.getPrimaryKeyForRepository(sortSpec.getParentRepositoryName());
        	HashMap childPrimaryKey = epimHelper.getPrimaryKeyForRepository(sortSpec.getChildRepositoryName());

        	// Slot 0 holds the taxonomy attribute and the remaining slots hold the parent primary
        	// key attributes. With a 2-attribute key the array has length 3.
        	String[] projectionList = new String[parentPrimaryKey.size()+1];
        	int index = 0;
        	projectionList[index++] = sortSpec.getTaxonomyAttributeName();
        	Iterator attr = parentPrimaryKey.keySet().iterator();
        	while (attr.hasNext())
        	{
        		projectionList[index++] = (String)attr.next();
        	}
        	long timer = System.currentTimeMillis();
        	for (int i=0; i<itemIds.length; i++)
            {
        		recordsProcessed++;
        		// Job status is pushed at most once every 10000 ms (10 seconds), so long runs show
        		// progress without an update per record.
        		if (System.currentTimeMillis()-timer > 10000)
            	{
        			if (jobNumber != null) {
                        importData.updateImportJobStatus(jobNumber, recordsProcessed+"/"+totalRecords, 
                                ""+itemsUpdated, null, null, ""+errorCount, null, jobStatus, jobErrors);
                    }
        			timer = System.currentTimeMillis();
            	}

        		// Get the parent record data
              	Hashtable item = epimHelper.getItemByKey(sortSpec.getParentRepositoryName(), "itemId", 
              			""+itemIds[i], projectionList);
              	if (debugEnabled)
              	{
              		Debug.err.println("item="+item);
              	}
              	// A parent that cannot be retrieved is counted as an error and skipped. The same
              	// happens when no sort node matches.
              	if (item != null)
              	{
              		// Built as "k1=v1;  k2=v2". A missing key value prints as the text null.
              		String parentRecord = "";
                	attr = parentPrimaryKey.keySet().iterator();
                	while (attr.hasNext())
                	{
                		String attributeName = (String)attr.next();
                		String value = (String)item.get(attributeName);
                		if (parentRecord.length() > 0)
                		{
                			parentRecord += ";  ";
                		}
                		parentRecord += attributeName+"="+value;
                	}
          			// Determine the Taxonomy Node (used to determine which sort spec node to use)
              		String taxonomyNode = (String)item.get(sortSpec.getTaxonomyAttributeName());
              		report(report, "Processing record "+parentRecord+
              				" using Taxonomy Node: "+taxonomyNode);
              		if (debugEnabled)
              		{
              			Debug.err.println("Processing record "+parentRecord+
              					" using Taxonomy Node: "+taxonomyNode);
              		}
              		
              		// An exact match on the taxonomy node name is tried first, then the spec's
              		// default node for that taxonomy value.
              		AutomatedSortNode node = sortSpec.getNodeNamed(taxonomyNode);
              		if (node == null)
              		{
              			node = sortSpec.getDefaultSortNode(taxonomyNode);
              		}
              		
              		// Get the list of child records for the parent record - here we get the child record
              		// and include the appropriate attributes in the list of sort columns
              		if (node != null)
              		{
                		// Iteration order of this set decides the sequence numbers written later.
                		// Two records that the comparator ranks as equal are kept only once, so
                		// only one of them gets a sequence number.
                		TreeSet allChildren =
                			new TreeSet(new AutomatedSortComparator());
                		
                		// The set removes names that appear in more than one of these sources: the
                		// parent key, the child key, the sort attributes and the tiebreakers.
                		HashSet childAttributes = new HashSet();
                		// Append the attributes of the parent and child record primary keys
                      	attr = parentPrimaryKey.keySet().iterator();
                    	while (attr.hasNext())
                    	{
                    		childAttributes.add((String)attr.next());
                    	}
                      	attr = childPrimaryKey.keySet().iterator();
                    	while (attr.hasNext())
                    	{
                    		childAttributes.add((String)attr.next());
                    	}
                    	// Append the attributes from the sort spec attributes
                      	attr = node.getAttributes().iterator();
                      	while (attr.hasNext())
                      	{
                      		AutomatedSortAttribute attribute = (AutomatedSortAttribute)attr.next();
                      		childAttributes.add(attribute.getAttributeName());
                      	}
                      	childAttributes.add("itemId");
                      	if (sortSpec.getTiebreakerAttributeName() != null)
                      	{
	                    	// The tiebreaker setting is a comma-separated list of attribute names.
	                    	// Each name is added to the child projection so its value comes back
	                    	// with the child row.
	                    	String[] tb = sortSpec.getTiebreakerAttributeName().split(",");
	                      	if (tb != null)
	                      	{
	                      		for (int tba=0; tba < tb.length; tba++)
	                      		{
	                      			childAttributes.add(tb[tba]);
	                      		}
	                      	}
                      	}
                      	
                      	// The projection order is the set's iteration order, which is arbitrary.
                      	// Values are always read back by attribute name, never by position.
                      	String[] childProjectionList = new String[childAttributes.size()];
                      	attr = childAttributes.iterator();
                      	index = 0;
                      	while (attr.hasNext())
                      	{
                      		childProjectionList[index++] = (String)attr.next();
                      	}
                      	
                    	// Child records are fetched in pages of 1000: start=1 asks for rows 1 to
                    	// 1000, then start=1001 asks for rows 1001 to 2000, and so on.
                    	int start = 1;
            		  	boolean retrieveChildRecords = true;
                    	while (retrieveChildRecords)
                    	{
                    		// Append all the parent primary key fields to the child search condition
		                    SearchCondition[] searchConditions = new SearchCondition[parentPrimaryKey.size()];
		                    attr = parentPrimaryKey.keySet().iterator();
		                    index = 0;
		                   	while (attr.hasNext())
		                   	{
		                   		String attributeName = (String)attr.next();
		                   		String value = (String)item.get(attributeName);
		                   		searchConditions[index++] =
		                   			new SearchCondition(attributeName, "=", value, "INTEGER", new Boolean(false));
		                   	}
		                   	
                		Hashtable[] childItems = epimHelper.getItems(sortSpec.getChildRepositoryName(),
		                    		childProjectionList, searchConditions, start, start+999);
		                    
		                    if (childItems != null)
		                    {
		                    	for (int i2=0; i2<childItems.length; i2++)
		                    	{
		                    		String itemId = (String)childItems[i2].get("itemId");
		                    		SortRecord sortRecord = new SortRecord();
		                    		attr = childPrimaryKey.keySet().iterator();
		                    		while (attr.hasNext())
		                    		{
		                    			String attributeName = (String)attr.next();
		                    			String value = (String)childItems[i2].get(attributeName);
		                    			sortRecord.setPrimaryKeyField(attributeName, value);
		                    		}
		                    		if (sortSpec.getTiebreakerAttributeName() != null)
		                    		{
		                    			// Directions and data types are lists that run parallel to
		                    			// the tiebreaker names. Any position they don't cover
		                    			// defaults to ASC and Text. Example: names "A,B,C" with
		                    			// directions "DESC" give DESC, ASC, ASC.
		                    			String[] tb = sortSpec.getTiebreakerAttributeName().split(",");
			                    		if (tb != null)
			                    		{
			                    			String[] sd = null;
			                    			if (sortSpec.getTiebreakerSortDirection() != null)
			                    			{
			                    				sd = sortSpec.getTiebreakerSortDirection().split(",");
			                    			}
			                    			String[] st = null;
			                    			if (sortSpec.getTiebreakerDataType() != null)
			                    			{
			                    				st = sortSpec.getTiebreakerDataType().split(",");
			                    			}
			                    			// All three arrays have the tiebreaker name count as
			                    			// their length, so position n in each array describes
			                    			// the same attribute.
			                    			String[] tbv = new String[tb.length];
			                    			String[] tbsd = new String[tb.length];
			                    			String[] tbdt = new String[tb.length];
			                    			for (int tba=0; tba<tb.length; tba++)
			                    			{
				                        		String value = (String)childItems[i2].get(tb[tba]);
				                        		// A missing tiebreaker value becomes an empty
				                        		// string, so the comparator never sees null.
				                        		if (value == null)
				                        		{
				                        			value = "";
				                        		}
				                        		tbv[tba] = value;
				                        		if (sd == null || sd.length <= tba)
				                        		{
				                        			tbsd[tba] = "ASC";
				                        		}
				                        		else
				                        		{
				                        			tbsd[tba] = sd[tba];
				                        		}
				                        		if (st == null || st.length <= tba)
				                        		{
				                        			tbdt[tba] = "Text";
				                        		}
				                        		else
				                        		{
				                        			tbdt[tba] = st[tba];
				                        		}
			                    			}
		                        			sortRecord.setTieBreaker(tbv);
		                        			sortRecord.setTieBreakerDirection(tbsd);
		                        			sortRecord.setTieBreakerDataType(tbdt);
			                    		}
		                    		}
		                    		
		                    		if (debugEnabled)
		                    		{
		                    			Debug.err.println("Processing record: "+sortRecord.getPrimaryKey());
		                    		}
		                    		// Put the values for each sort attribute into the sort record
		                    		// Iterate thru the sort spec attributes (note we used the same iterator earlier
		                    		// so the order should be same as when we built the projection list earlier
		                    		int order = 0;
		                          	attr = node.getAttributes().iterator();
		                          	while (attr.hasNext())
		                          	{
		                          		AutomatedSortAttribute attribute = (AutomatedSortAttribute)attr.next();
		                          		String value = (String)childItems[i2].get(attribute.getAttributeName());
		                          		// A missing sort attribute value also becomes an empty
		                          		// string.
		                          		if (value == null)
		                          		{
		                          			value = "";
		                          		}
		                        		if (debugEnabled)
		                        		{
		                        			Debug.err.println("Adding attribute: "+attribute.getAttributeName()+
		                        					"="+value);
		                        		}
		                        		sortRecord.addAttribute(attribute, value, order++);
		                          	}
		                          	
		                          	// Add the sort Record to the list of sorted child entries
		                          	allChildren.add(sortRecord);
		                    	}
                    		
		                    	// A page shorter than 1000 rows ends the paging. A page of exactly
		                    	// 1000 rows always triggers one more request, which ends the loop
		                    	// when it returns fewer rows or null.
		                    	if (childItems.length < 1000)
		                    	{
			                    	retrieveChildRecords = false;
		                    	}
		                    	else
		                    	{
			                    	start += 1000;
		                    	}
                    	}
		                    else
		                    {
		                    	retrieveChildRecords = false;
		                    }
                    	}
			        	// Iterate over all of the child records in the sorted attribute list
			          	// and update each child with the sequence number so that the
			          	// sequence numbers are in the sorted order
			           	report(report, "\tFound "+allChildren.size()+" child records.");
			            	// REPORT RECORD CONTENTS
			            	report(report, "\nRecord Contents:");
			            	Iterator rec = allChildren.iterator();
			            	int recNumber = 0;
			            	while (rec.hasNext())
			            	{
			            		SortRecord record = (SortRecord)rec.next();
			            		report(report, "("+recNumber+")="+record);
			            		recNumber++;
			            	}
			        	// Sequence numbers start at 0 and follow the sorted order, so the first
			        	// child in the set gets 0, the next gets 1, and so on.
			        	int sequenceNum = 0;
			        	HashMap update = new HashMap();
			        	// The same map is reused for every child, and putAll replaces the values
			        	// under the same key names. This relies on every record carrying the same
			        	// child primary key attribute names.
			        	HashMap primaryKey = new HashMap();
			      	  	Iterator child = allChildren.iterator();
			      	  	while (child.hasNext())
			      	  	{
			      	  		SortRecord sortRecord = (SortRecord)child.next();
			      	  		update.put(sortSpec.getSequenceAttributeName(), ""+sequenceNum);
			      	  		primaryKey.putAll(sortRecord.getPrimaryKey());
    			      	  	
			      	  		report(report, "Updating"+sortRecord.getPrimaryKey()+" with sequence: "+sequenceNum);
            		        // A fresh buffer is used for each update, so a failure message reports
            		        // only this record's errors and not the text left from job creation.
            		        errors = new StringBuffer();
            		        if(epimHelper.updateItemByKey(sortSpec.getChildRepositoryName(),
            		        		primaryKey, update, false, false, errors))
	                        {
            		        	report(report, "\tRecord updated.");
            		           	itemsUpdated++;
	                        }
	                        else
	                        {
	                        	report(report, "\tFailed to update record: "+errors);
	                        	errorCount++;
	                        }
	                        sequenceNum++;
			      	  	}
				}
              		else
              		{
              			report(report, "\tTaxonomy node not defined in Sort Spec - skip sort for this record");
              			errorCount++;
              		}
				}
              	else
              	{
              		report(report, "Failed to retrieve parent item ID="+itemIds[i]);
              		errorCount++;
              	}
				
            }
            report(report, "Automated Sort Process Completed.");
    		}
    }
        else
        {
        	report(report, "Automated Sort Specification named "+
        			automatedSortName+" not found.");
        	jobErrors = "Automated Sort Specification named "+
	        			automatedSortName+" not found.";
        	action = "error";
        }
    	// The report is closed before the final status is written, on both the success path and
    	// the error path.
    	closeReport(report, reportFos);
    	// Per-record failures only raise errorCount. The job still ends as Completed unless action
    	// was set to error.
    	if (action.equals("error"))
    	{
    		jobStatus = "Error";
    	}
    	else
    	{
    		jobStatus = "Completed";
    	}
        if (jobNumber != null)
        {
            importData.updateImportJobStatus(jobNumber, recordsProcessed+"/"+totalRecords, 
                    ""+itemsUpdated, null, null, ""+errorCount, null, jobStatus, jobErrors);
        }
        return ht;
    }
    
	/**
	 * Escapes the characters . { } ( ) in the name with a backslash
	 */
	protected String escape(String name)
	{
		String escapedName = "";
		if (name != null)
		{
			// Example: "a.b(c)" becomes "a\.b\(c\)". A null name gives an empty string.
			escapedName = name.replaceAll("\\.", "\\\\.").replaceAll("\\{", "\\\\{").
				replaceAll("\\}", "\\\\}").replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)");	
			if (debugEnabled)
			{
				Debug.err.println("name="+name+" escapedName="+escapedName);
			}
		}
		return escapedName;
	}
    
    /**
    *  The prePopulateSortAttributes user task creates records in the Automated Sort Attribute
    *  repository for the attributes of the taxonomy node's mail merge specification, so the user
    *  can adjust the order of the attributes and the tie breakers.   
    *
    * @param nameSpace   Beanshell name space
    *  
    * @return            Properties returned by defineSortAttributesForNode
    */
   public Hashtable prePopulateSortAttributes(NameSpace nameSpace) 
   {
   	   epimHelper = EpimHelper.getInstance();
   	   Hashtable ht = new Hashtable();
       retrieveWorkItemProperties(nameSpace);
       String taxonomyNodeName = getProperty("Taxonomy Node Name");
       String taxonomyNodeId = getProperty("Taxonomy Node ID");
       
       HashSet tieBreakerAttributes = new HashSet();
       
       // Load the automated sort spec   
       AutomatedSortSpecification sortSpec =
    	   AutomatedSortSpecification.sortSpecificationForNode(taxonomyNodeId); 
       // The result stays empty unless both the sort spec and its merge spec load.
       // defineSortAttributesForNode itself always returns an empty table.
       if (sortSpec != null)
       {
		   // Load the mail merge specification
		   PublicationMergeSpecification mergeSpec =
		       PublicationMergeSpecification.loadSpecification(sortSpec.getPublicationMergeName());
		   if (mergeSpec != null)
		   {
			   ht.putAll(defineSortAttributesForNode(taxonomyNodeName, 
					   taxonomyNodeId, sortSpec.getMaxSortAttributes(), mergeSpec));
		   }
       }
       return ht;
   }
   
   /**
    * Retrieve the list of currently defined sort attributes and the mail merge spec attribute list
    * for the specified node, and if we have less  maximum number of sort attributes for the node, 
    * add up to the maximum number with the additional current mail merge attributes 
    * - if there are no new attributes, then no records will be added.
    * 
    * @param taxonomyNodeName
    * @param taxonomyNodeId
    * @param maxAttributes
    * @param mergeSpec
    * @return empty Hashtable
    */
   public Hashtable defineSortAttributesForNode(String taxonomyNodeName,
		   String taxonomyNodeId, int maxAttributes, PublicationMergeSpecification mergeSpec)
   {
	   epimHelper = EpimHelper.getInstance();
	   Hashtable ht = new Hashtable();
       HashSet existingAttributes = new HashSet();
       HashSet tieBreakerAttributes = new HashSet();
       ArrayList sortAttributes = new ArrayList();
       // Retrieve any existing sort attributes for the node with taxonomyNodeId -
       // also populate HashSet with existing attributes
       DBQuery dbQuery = dbQueryPool.getQuery();
       StringBuffer sql = new StringBuffer();
       sql.append("SELECT a."+
    		   dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Attribute", "Attribute Name")));
       sql.append(" FROM "+dbQuery.identifiers("Automated Sort Attribute")+" a");
       sql.append(" JOIN "+dbQuery.identifiers("Automated Sort Node")+" n on a."+
    		   dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Attribute", 
    				   "Taxonomy Node ID"))+" ");
       sql.append(" = n."+
    		   dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Node", 
  				   "Taxonomy Node ID")));
       sql.append(" WHERE n."+
    		   dbQuery.identifiers(epimHelper.viewNameForAttribute("Automated Sort Node", 
  				   "Taxonomy Node ID"))+" = '"+String.valueOf(taxonomyNodeId).replace("'", "''")+"'");
       dbQuery.setSql(sql.toString());
       if (debugEnabled)
       {
    	   Debug.err.println("Existing attributes SQL="+sql);
       }
       try
       {
           DBResultSet results = dbQuery.executeQuery();
           if (results != null)
           {
               while (results.next())
               {
	               String attribute = results.getString(0);
	               if (attribute != null && attribute.trim().length() > 0)
	               {
	                   existingAttributes.add(attribute);
	               }
               }
           }
       }
       catch (SQLException e)
       {
           Debug.err.println("Failed to retrieve existing attributes: "+
                   e.getMessage());
           // The query is closed on failure but is still returned to the pool at the end of the
           // method.
           dbQuery.close();
       }
       
       
       // Retrieve list of Parent Table and Sub-table Attributes from the mail Merge specification
       // for node named taxonomyNodeName
       // Populate Cartesian/Pivot attribute and Grid attributes - build a list of columns
       PublicationMergeNode mergeNode = mergeSpec.getNode(taxonomyNodeName);
       if (mergeNode != null)
       {
	       PublicationMergeAttribute[] pivot1Attributes = mergeNode.getAttributesForElement("Pivot");
	       PublicationMergeAttribute[] pivot2Attributes = mergeNode.getAttributesForElement("Pivot_2");
	       PublicationMergeAttribute[] tableAttributes = mergeNode.getAttributesForElement("[Table Element]");
	   
	       if (pivot1Attributes != null)
	       {
	           // The limit counts only the newly collected attributes, not the existing ones.
	           // Candidates come from Pivot first, then Pivot_2, then the table element, until
	           // maxAttributes are collected.
	           for (int i=0; i<pivot1Attributes.length && sortAttributes.size() < maxAttributes; i++)
	           {
	               if (!existingAttributes.contains(pivot1Attributes[i].getDynamicAttributeName()))
	               {
	                   sortAttributes.add(pivot1Attributes[i].getDynamicAttributeName());
	               }
	           }
	       }
	       if (pivot2Attributes != null)
	       {   
	           for (int i=0; i<pivot2Attributes.length && sortAttributes.size() < maxAttributes; i++)
	            {
	               if (!existingAttributes.contains(pivot2Attributes[i].getDynamicAttributeName()))
	               {
	                   sortAttributes.add(pivot2Attributes[i].getDynamicAttributeName());
	               }
	            }
	       }
	       if (tableAttributes != null)
	       {
	           for (int i=0; i<tableAttributes.length && sortAttributes.size() < maxAttributes; i++)
	            {
	               if (!existingAttributes.contains(tableAttributes[i].getDynamicAttributeName()))
	               {
	                   sortAttributes.add(tableAttributes[i].getDynamicAttributeName());
	               }
	            }
	       }
	       if (debugEnabled)
	       {
	           Debug.err.println("sortAttributes="+sortAttributes);
	       }
	       if (sortAttributes.size() > 0)
	       {
	          	// Create sort attributes for the node - only adding new sort attributes -
	          	// Note though, that the current set of sort attributes could have already been at the max, and
	          	// will be for the next time this runs, so this should handle cases when we're already at the max
		       Iterator attr = sortAttributes.iterator();
		       // One map is reused for all creates. Attribute Name and SequenceNum are overwritten
		       // on each pass, while Taxonomy Node ID stays fixed.
		       HashMap create = new HashMap();
		       create.put("Taxonomy Node ID", taxonomyNodeId);
		       // New attributes continue numbering after the existing ones. With 3 existing, new
		       // records get SequenceNum 3, 4, and so on.
		       int sequenceNum = existingAttributes.size();
		       while (attr.hasNext())
		       {
		           String attribute = (String)attr.next();
		           if (!existingAttributes.contains(attribute))
		           {
		               create.put("Attribute Name", attribute);
		               create.put("SequenceNum", ""+sequenceNum++);
		               StringBuffer errors = new StringBuffer();
		               if (debugEnabled)
		               {
		                   Debug.err.println("Create sort attribute: "+create);
		               }
		               // A result of 0 or less counts as a failed create. It is logged and the
		               // remaining attributes are still processed.
		               if (epimHelper.createItem("Automated Sort Attribute", create, errors)
		               		<= 0)
		               {
		                   Debug.err.println("Failed to create Sort Attribute for node="+
		                           taxonomyNodeId+" attribute="+attribute+": "+
		                           errors);
		               }
		           }
		       }
	       }
       }
       dbQueryPool.freeQuery(dbQuery);
       
       return ht;
   }

   /**
    * Print the report message to the report file
    * @param report
    * @param message
    */
   private void report(PrintWriter report, String message)
   {
		if (report != null)
		{
			report.println(message);
			// Flushing after every line keeps the file current while a long job is still running.
			report.flush();
		}
		else
		{
			Debug.err.println("REPORT: "+message);
		}
   }
   
   /**
    * Make sure that if we have an open file, that we close it down
    * @param report
    * @param reportFos
    */
   private void closeReport(PrintWriter report, FileOutputStream reportFos)
   {
		if (report != null)
		{
			report.close();
		}
		if (reportFos != null)
		{
			try {
				reportFos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
   }
  
	/**
	 * Retrieves the property value, 
	 * converting every '.' in the key to '_'
	 * @param key of the property to be retrieved.
	 * @return  value for the specified key
	 */
	public String getProperty (String key)
	{
	    // Dots in the key become underscores, so "a.b" looks up the variable a_b. Variables are
	    // stored under their names as given.
	    return (String)properties.get(key.replace('.', '_'));
	}

	/**
	 * Retrieves the property value, 
	 * converting every '.' in the key to '_';
	 * @param key of the property to be retrieved.
	 * @param defaultValue  default value to use if this key is missing. 
	 * @return value for the specified key
	 */
	public String getProperty(String key, String defaultValue)
	{
	    String value = (String)properties.get(key.replace('.', '_'));
	    if (value == null) value = defaultValue;
	    return value;
	}

	
	/**
	 * Stores properties used by this object.
	 */
	public void retrieveWorkItemProperties(NameSpace nameSpace)
	{
	    String[] variables = nameSpace.getVariableNames();
	    
	    for (int i = 0; i < variables.length; i++)
	    {
	        String value = null;
			try {
				// A variable that cannot be read is still stored, with a null value.
				value = (String) nameSpace.getVariable(variables[i]);
			} catch (UtilEvalError e) {
				e.printStackTrace();
			}
	        properties.put(variables[i], value);
	    }
	}

	/**
	 * Parses the header line of the input file into a list of attribute names using the supplied delimiter
	 * @param headerLine
	 * @param delimiter 
	 * @return List of field names or attributeNames
	 */
	public String[] parseHeader(String headerLine, String delimiter)
	{
		return StringUtils.parseCsvString(headerLine, delimiter);
	}
	
	/** 
	 * Parses a single line of the input file into a hash of field contents with keys for each
	 * field determined by the supplied header
	 *
	 * @param line
	 * @param header
	 * @param delimiter 
	 * @return  HashMap containing all columns parsed from the line
	 *            keyed by the column name defined in header
	 */
	public HashMap parseLine(String line, String[] header, String delimiter)
	{
		HashMap parsedLine = new HashMap();
		String[] columns = StringUtils.parseCsvString(line, delimiter);
		if (columns != null)
		{
			// Pairing stops at the shorter array, so extra columns or extra header names are
			// dropped.
			for (int i=0; i<columns.length && i<header.length; i++)
			{
				parsedLine.put(header[i], columns[i]);
			}
		}
		return parsedLine;
	}
	
	/**
	 * Formats the record primary key value as
	 * attrName1=attrValue1;  attrName2=attrValue2
	 * @param primaryKey
	 * @param item
	 * @return formatted primary key
	 */
	protected String formatPrimaryKey(HashMap primaryKey, Hashtable item)
	{
		StringBuffer sb = new StringBuffer();
        Iterator attr = primaryKey.keySet().iterator();
        while (attr.hasNext())
        {
            String attribute = (String)attr.next();
            String value = (String)item.get(attribute);
            // Unlike the inline formatting in processAutomatedSort, a missing value is shown here
            // as empty text rather than null.
            if (value == null)
            {
            	value = "";
            }
            if (sb.length() > 0)
            {
            	sb.append(";  ");
            }
            sb.append(attribute+"="+value);
        }
		return sb.toString();
	}
}
