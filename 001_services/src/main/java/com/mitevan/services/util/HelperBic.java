/*
 * Runs the steps of a staging-to-production item approval workflow, plus a file hand-off to a drop
 * directory and a record-level approve/reject step. Each public method taking a BeanShell
 * NameSpace first copies its variables into the properties map and returns a Hashtable of results
 * for the workflow; most read values such as itemIds through getProperty. Item lists are
 * comma-separated itemId_repositoryIndex tokens, and the index chooses one name from the
 * repositoryName list. getWorkflowStatus supplies each item's status code, which decides whether
 * the item is validated, approved, rolled back or sent back. readyForReview compares staging with
 * production through valuesDiffer before it starts an approval work item.
 */
package com.mitevan.services.util;

import bsh.NameSpace;
import bsh.UtilEvalError;

import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.Group;
import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class HelperBic
{
    /**
     * Work item values keyed by namespace variable name, filled by retrieveWorkItemProperties and
     * read through getProperty; entries persist across calls on the same instance until a later
     * namespace overwrites them.
     */
    private HashMap properties = new HashMap();
    /**
     * Shared repository helper taken from EpimHelper.getInstance in the constructor and used for
     * lookups, validation, updates, deletes and copies; processSaveAndSend alone also builds a
     * second helper for the initiating user.
     */
    private EpimHelper epimHelper = null;
    private static EmailUtil emailUtil = EmailUtil.getInstance();
	public static ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /**
     * Read once at class load and compared ignoring case, so true in any letter case turns on the
     * Debug.err tracing guarded throughout; logDebugMsg reads the setting again with a
     * case-sensitive test.
     */
    private static boolean debugEnabled= servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
    protected static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
    /**
     * Pattern for the timestamp that processGenericSaveAndSend puts in front of each comment
     * history entry; a single instance serves all HelperBic objects.
     */
    private static SimpleDateFormat lastModifiedByDateFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestamp3Format", "yyyy/MM/dd HH:mm:ss"));
    private static final int STAGING=0;
    private static final int PRODUCTION=1;
    private static final int KEY=2;
    private static final int DISPLAY=3;
	private static final int BATCH_SIZE = 100;
	private ArrayList queryPool = new ArrayList();
	public static final String LOCKED = "locked";
    public static final String QUERY = "query";
    /**
     * Connection settings read at class load; an absent key leaves the literal notFound, which is
     * handed to the pool unchanged.
     */
    protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
    protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
    /**
     * Created once when the class loads from the four settings above; processGenericSaveAndSend
     * borrows one DBQuery per valid request and gives it back with freeQuery.
     */
    private static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
    /**
     * DATE values in valuesDiffer and the Publish To Production date in validateAndPromote are
     * parsed with this pattern; valuesDiffer falls back to dateFormat2, so with the defaults a
     * slash-separated and a dash-separated spelling of the same month/day/year compare equal.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.dateFormat", "MM/dd/yyyy"));
    protected SimpleDateFormat dateFormat2 = new SimpleDateFormat(servicesProperties.getConfig("epim.date2Format", "MM-dd-yyyy"));
    /**
     * TIMESTAMP counterparts of the two date patterns, tried in the same order by valuesDiffer:
     * the slash form first, the dash form after a parse failure.
     */
    protected SimpleDateFormat timestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
    protected SimpleDateFormat timestampFormat2 = new SimpleDateFormat(servicesProperties.getConfig("epim.timestamp2Format", "MM-dd-yyyy HH:mm:ss"));
    /**
     * Cache of warning attribute sets per repository name, built on first use by getWarningMap and
     * shared by every instance; a later change to a warningAttributes setting does not reach a
     * repository already cached.
     */
    private static HashMap warningMaps = new HashMap();
	
    
    /**
     * Each instance keeps its own properties map and date formatters but shares the EpimHelper
     * singleton and all static configuration.
     */
    public HelperBic()
    {
    	epimHelper   = EpimHelper.getInstance();
    }
	
	/**
	 * Validates every non-cancelled item of the work item and reports per-item results in
	 * validFlags, a comma list in itemIds order where 1 marks an item with at least one error
	 * outside the warning set. If any item fails, action becomes error and the result also carries
	 * task fields routing the work item to the change owner plus an email to the last changer of
	 * the first item; otherwise action is valid.
	 */
	public Hashtable validateRecord(NameSpace nameSpace)
	throws BICException
	{
		if (debugEnabled) Debug.err.println("HelperBic.validateRecord:  start.");
		Hashtable ht = new Hashtable();

		// Must run before any getProperty call here, since those calls read the map it fills from
		// the namespace.
		retrieveWorkItemProperties(nameSpace);
        
		String action = "valid";
		String repositoryNames = getProperty("repositoryName");
		// The number after the underscore in each item token indexes this array, so a token ending
		// in _2 needs at least three names; names are separated by a comma followed by exactly one
		// space.
		String[] repositoryName = repositoryNames.split(", ");
		String reviewer = getProperty("reviewer");
		StringBuffer errMsg = new StringBuffer();
		

		// assignedTo is resolved from the changedBy work item property, whereas the changedBy
		// variable is replaced below by the first item's Last Changed By value, and that login
		// receives the error email.
		String changedBy = getProperty("changedBy");
		String assignedTo = emailUtil.getUserNameForLogin(changedBy);
		if (assignedTo == null ) 
		    assignedTo = "";
	
	    String itemIds = getProperty("itemIds");
	    if ( itemIds == null) itemIds = "";
		// Tokens look like 1234_0; extractItemId and extractRepositoryIndex split them at the
		// first underscore.
		String[] ids = itemIds.split("\\,");
		StringBuffer validFlags = new StringBuffer();
		boolean isValid = true;
		HashMap primaryKey = null;
		
		if (ids != null && ids.length>0)
		{
			for (int i=0;i<ids.length;i++)
		    {
				String validInd = "0";

				HashMap idKey = new HashMap();
				// Round-tripping through Long normalizes the id text, so a token 0012_1 queries
				// itemId 12; an id part that does not parse becomes 0.
				String id = new Long(extractItemId(ids[i])).toString();
				int repoIndex = extractRepositoryIndex(ids[i]);
				idKey.put("itemId", id);
				
				// The status may come from a WorkFlowPost<itemId> work item property rather than
				// from the stored item; see getWorkflowStatus.
				HashMap statusMap = getWorkflowStatus(repositoryName[repoIndex], idKey);
				String status   = (String)statusMap.get("WorkFlow Status");      
				// The first item supplies the primary key shown in the single-item email subject
				// and the login that receives the error email.
				if (i==0)
				{
					primaryKey = getPrimaryKeyForItem(id, repositoryName[repoIndex]);		
					changedBy =(String)statusMap.get("Last Changed By");
					
					if (debugEnabled) Debug.err.println("HelperBic.validateRecord:  item= "+formatPrimaryKey(primaryKey)+" (id="+id+") workflow status="+status+" changedBy="+changedBy);
				}
				
		    	// Cancelled items (status 3) are not validated and keep validInd 0, so they never
		    	// make the batch invalid.
		    	if (!status.equals("3"))  // cancelled
		    	{
		    		int numWarnings = 0;
		    		int numErrors = 0;
		    		
			    	// Cached per repository; an attribute listed there turns its validation error
			    	// into a warning that leaves isValid untouched.
			    	HashMap warningAttributeMap = getWarningMap(repositoryName[repoIndex]);
					
					// start validation
					TreeMap attributeErrors = epimHelper.validateItem(repositoryName[repoIndex], id);

					if ( attributeErrors != null && attributeErrors.size()>0)
					{
						if (debugEnabled) Debug.err.println("HelperBic.validateRecord:  errors found - checking for warnings only");
						Iterator errors = attributeErrors.keySet().iterator();
						while(errors.hasNext())
						{
							String attributeName = (String)errors.next();
							String error = (String)attributeErrors.get(attributeName);
							// check for warnings instead of errors
							if (debugEnabled) Debug.err.println("HelperBic.validateRecord: "+repositoryName[repoIndex]+
								" Item("+ids[i]+") "+attributeName+" - "+
								error+" warningAttributeMap="+warningAttributeMap+" warningAttribute?"+
								warningAttributeMap.get(attributeName));
							// Each failing attribute falls into one of three cases: a warning
							// attribute is counted but tolerated, an error on the WorkFlow Status
							// attribute itself is ignored, and any other error marks both this
							// item and the whole batch invalid.
							if (warningAttributeMap.get(attributeName)!=null)
								numWarnings++;
							else if ( ! attributeName.equals("WorkFlow Status"))
							{
								numErrors++;
								isValid = false;
								validInd = "1";
							}
							
						}	
					}
				}
				
		    	
				// For tokens 10_0,11_0 where only item 11 has a real error, validFlags ends as
				// 0,1.
				if (i>0) validFlags.append(",");
				validFlags.append(validInd);
		    }
		}
		if (debugEnabled) Debug.err.println("HelperBic.validateRecord:  isValid="+isValid);

		// Reassigns the work item to the Change Owner role with a correction task; assignedTo is
		// an empty string when changedBy has no user name.
		if (! isValid)
		{
			action = "error";
			String repositoryDisplayName = getProperty("repositoryDisplayName");
	        ht.put("role", "Change Owner");
	        ht.put("taskDisplay", "Correct "+repositoryDisplayName+" record(s)");
	        ht.put("task", "correctValidationErrors");
	        ht.put("taskDescription","Correct the validation error(s) in the "+repositoryDisplayName+" record(s).  Click the link to view/edit the details of the corresponding record to make corrections.  Click Send once correction is complete.");	
			ht.put("assignedTo", assignedTo);			
			
			
			String emailSubject = null;
			String emailBody = null;
			// More than one token gives a batch message naming the reviewer; a single token names
			// the item by its formatted primary key.
			if (ids.length>1)
			{
				emailSubject = repositoryDisplayName+" batch has validation errors "+reviewer;
				emailBody = "The "+repositoryDisplayName+" batch has one or more items with validation errors.\n\nYou will find the item in your In Box on the Workspace tab in Enable.";
			}
			else
			{
				emailSubject = repositoryDisplayName+" item: "+formatPrimaryKey(primaryKey)+" has validation errors";
				emailBody = "The "+repositoryDisplayName+" item: "+formatPrimaryKey(primaryKey)+" has validation errors\n\nYou will find the item in your In Box on the Workspace tab in Enable.";
			}
			
			// When the login has no address the mail goes to default.email and the body states
			// whose address was missing.
			String emailTo = emailUtil.getEmailAddressForLogin(changedBy);
			if (emailTo == null)
			{
				emailTo = servicesProperties.getConfig("default.email");
				emailBody = emailBody+"\n\nNo address found for user: "+changedBy;
			}
	        ht.put("email.body", emailBody);
	        ht.put("email.subject", emailSubject);	
	        ht.put("email.to", emailTo);	

			
		}

		
		// action, validFlags and errors are set on every call; the email and task keys appear only
		// on the error path.
		ht.put("validFlags", validFlags.toString());	
		ht.put("action", action);
		ht.put("errors", errMsg.toString());


        if (debugEnabled) Debug.err.println("HelperBic.validateRecord:  action="+action+" validationErrorMessage="+errMsg);
        
	    return ht;
	}
    
	/**
	 * Returns action rollback when every listed item has status 3 (cancelled), and none otherwise,
	 * so one live item keeps the work item going. Example: statuses 3,3 give rollback; statuses
	 * 3,1 give none.
	 */
	public Hashtable checkCorrections(NameSpace nameSpace)
	throws BICException
	{
		if (debugEnabled) Debug.err.println("HelperBic.prepareForInitiatorValidation:  start.");
		Hashtable ht = new Hashtable();

		retrieveWorkItemProperties(nameSpace);
        
		String action = "none";
		// Starts true so the loop only has to clear it; an item missing from the repository
		// reports status 0 and therefore counts as not cancelled.
		boolean allCancelled = true;
		String repositoryNames = getProperty("repositoryName");
		String[] repositoryName = repositoryNames.split(", ");
	    String itemIds = getProperty("itemIds");
	    if ( itemIds == null) 
	    {
	    	Debug.err.println("HelperBic.prepareForApproval: No itemIds defined.");
	    	itemIds = "";
	    }
	    
	    HashMap idKey = new HashMap();
		String[] ids = itemIds.split("\\,");

		if (ids != null && ids.length>0)
		{
			for (int i=0;i<ids.length;i++)
			{
				if (debugEnabled) Debug.err.println("HelperBic.checkCorrections:  processing id="+ids[i]);
				String id = new Long(extractItemId(ids[i])).toString();
				int repoIndex = extractRepositoryIndex(ids[i]);
				idKey.put("itemId", id);
				HashMap statusMap = getWorkflowStatus(repositoryName[repoIndex], idKey);
				String status   = (String)statusMap.get("WorkFlow Status");
				if (debugEnabled) Debug.err.println("HelperBic.checkCorrections:  status="+status);
				if (!status.equals("3"))			// cancelled
					allCancelled = false;
			}
		}
		if (allCancelled)
			action = "rollback";

		ht.put("action", action);	
	    return ht;
	}

	/**
	 * Marks each listed item as pending under this work item, then fills in the first review
	 * assignment: reviewGroup1, reviewGroup2, reviewer and, when the login resolves, assignedTo. A
	 * work item whose Ready For Review value is Preview also gets preview task texts.
	 */
	public Hashtable prepareForApproval(NameSpace nameSpace)
	throws BICException
	{
		if (debugEnabled) Debug.err.println("HelperBic.prepareForApproval:  start.");
		Hashtable ht = new Hashtable();

		retrieveWorkItemProperties(nameSpace);
        
		StringBuffer errMsg = new StringBuffer();
        String reviewer1 = getProperty("reviewGroup1");
        String reviewer2 = getProperty("reviewGroup2");
        String initiator = getProperty("initiator");
        String repositoryDisplayName = getProperty("repositoryDisplayName");
		String repositoryNames = (String) properties.get("repositoryName");
		String[] repositoryName = repositoryNames.split(", ");

		String workItemId = getProperty("sys.workitem.uid");
        
	    String itemIds = getProperty("itemIds");
	    if ( itemIds == null) 
	    {
	    	Debug.err.println("HelperBic.prepareForApproval: No itemIds defined.");
	    	itemIds = "";
	    }
	    
	    HashMap idKey = new HashMap();
		String[] ids = itemIds.split("\\,");

		if (ids != null && ids.length>0)
		{
			String id = new Long(extractItemId(ids[0])).toString();
			int repoIndex = extractRepositoryIndex(ids[0]);
			idKey.put("itemId", id);

			// mark all records as Pending
			HashMap itemUpdate = new HashMap();
			// The same update map is applied to every item: WorkFlow Status 1 (pending), the
			// stored WorkFlowPost reset to 0, and the work item uid so each record points at this
			// work item.
			itemUpdate.put("WorkFlow Status", "1");
			itemUpdate.put("WorkFlowPost", "0");
		    itemUpdate.put("WorkItem Id", workItemId);
		    
			for (int i=0;i<ids.length;i++)
			{
				long itemId = 0;
				itemId = extractItemId(ids[i]);
				repoIndex = extractRepositoryIndex(ids[i]);			
					
				if (debugEnabled) Debug.err.println("HelperBic.prepareForApproval: updating item="+ids[i]+" with: "+itemUpdate);
				StringBuffer errors = new StringBuffer();
				// A failed update is only logged; the loop goes on and the returned table carries
				// no trace of the failure.
				if ( epimHelper.updateItem(repositoryName[repoIndex], itemId, itemUpdate, errors))
				{
					if (debugEnabled) Debug.err.println("HelperBic.prepareForApproval: item updated");
				}
				else
				{
					Debug.err.println("HelperBic.prepareForApproval:  Unable to update item id="+ids[i]+": "+errors);
				}
			}
		}
		else
		{
			Debug.err.println("HelperBic.prepareForApproval:  No items defined.");
		}
		
		
 		// A missing initiator or the login system is replaced by default.login (admin when unset),
 		// and only then is initiator written into the result.
 		if (initiator==null || initiator.equals("system"))
		{
			initiator = servicesProperties.getConfig("default.login", "admin");	
			ht.put("initiator", initiator);
		}

		
		if (debugEnabled) Debug.err.println("HelperBic.prepareForApproval:  repositoryName="+repositoryName+" idKey="+idKey);
		String[] projectionList = { "itemId"};
		
		if (debugEnabled) Debug.err.println("HelperBic.prepareForApproval:  reviewer1="+reviewer1+" reviewer2 = "+reviewer2);

		// Without reviewGroup1 the first review falls to the default login; a missing reviewGroup2
		// becomes an empty string, which prepareForReview2 treats as no second review.
		String defaultUser = servicesProperties.getConfig("default.login", "admin"); 
		if (reviewer1 == null)
		{
			Debug.err.println("HelperBic.prepareForApproval: reviewer1 not defined.");
			reviewer1 = defaultUser;  
		}
		if (reviewer2 == null)
		{
			Debug.err.println("HelperBic.prepareForApproval: reviewer2 not defined.");
			reviewer2 = "";  
		}

		// prepare work item for first review
		ht.put("reviewGroup1", reviewer1);
		ht.put("reviewGroup2", reviewer2);
		// The reviewer key matches the property that prepareForReview and checkResultsOfReview
		// read.
		ht.put("reviewer", reviewer1);
		String assignedTo = emailUtil.getUserNameForLogin(reviewer1);
		if (assignedTo!=null)
			ht.put("assignedTo", assignedTo);

		// Read straight from the map, since the name has no dots; any value other than Preview
		// leaves the task fields unset here.
		String readyForReview = (String) properties.get("Ready For Review");
		if (readyForReview != null && readyForReview.equals("Preview"))
		{
            ht.put("task", "preview");
            ht.put("taskDisplay", "Preview "+repositoryDisplayName+" record(s)");
            ht.put("taskDescription","Preview, then approve/reject the "+repositoryDisplayName+" record(s).  Click the report icon to view the differences between the record in Staging and Production.  Click the link to view/edit the details of the corresponding record.  Click Send once preview is complete.");
		}

		return ht;
	}
	
	/**
	 * Returns changedBy set to the initiator, or to default.login when the initiator is missing or
	 * blank, so validation errors are routed back to whoever started the work item.
	 */
	public Hashtable prepareForInitiatorValidation(NameSpace nameSpace)
	throws BICException
	{
		if (debugEnabled) Debug.err.println("HelperBic.prepareForInitiatorValidation:  start.");
		Hashtable ht = new Hashtable();

		retrieveWorkItemProperties(nameSpace);
        
		String initiator = getProperty("initiator");
 		if (initiator==null || initiator.trim().length()==0)
			initiator = servicesProperties.getConfig("default.login");

		ht.put("changedBy", initiator);

		return ht;
	}

	
	/**
	 * Sets up the first review task: resolves display names for both review groups, falls back to
	 * default.userName for the first, and sets reviewer to the first group's login.
	 */
	public Hashtable prepareForReview1(NameSpace nameSpace)
	throws BICException
	{
		if (debugEnabled) Debug.err.println("HelperBic.prepareForReview1:  start.");
		Hashtable ht = new Hashtable();

		retrieveWorkItemProperties(nameSpace);
        

		// prepare work item for first review
		String reviewer1 = getProperty("reviewGroup1");
		String reviewer1UserName = emailUtil.getUserNameForLogin(reviewer1);
 		if (reviewer1UserName==null || reviewer1UserName.trim().length()==0)
			reviewer1UserName = servicesProperties.getConfig("default.userName");

		ht.put("reviewGroup1UserName", reviewer1UserName);

		String reviewer2 = getProperty("reviewGroup2");
		String reviewer2UserName = emailUtil.getUserNameForLogin(reviewer2);
		// The second group's name is added only when its login resolves, so a missing or unknown
		// reviewGroup2 leaves the key absent.
		if (reviewer2UserName!=null)
			ht.put("reviewGroup2UserName", reviewer2UserName);
		
        String repositoryDisplayName = getProperty("repositoryDisplayName");
        ht.put("role", "Review 1");
        ht.put("task", "review");
        ht.put("taskDisplay", "Review "+repositoryDisplayName+" record(s)");
        ht.put("taskDescription","Review, then approve/reject the "+repositoryDisplayName+" record(s).  Click the report icon to view the differences between the record in Staging and Production.  Click the link to view/edit the details of the corresponding record.  Select each record and click the Approve, or Reject buttons.  Enter a comment for each record being rejected.  Click Send once review is complete.");
		ht.put("reviewer", reviewer1);

		return ht;
	}
	
	/**
	 * Prepares the second review: the task texts are always filled, but action becomes review and
	 * reviewer is set only when reviewGroup2 is non-blank; otherwise action none lets the workflow
	 * skip the step.
	 */
	public Hashtable prepareForReview2(NameSpace nameSpace)
	throws BICException
	{
		if (debugEnabled) Debug.err.println("HelperBic.prepareForReview2:  start.");
		Hashtable ht = new Hashtable();

		retrieveWorkItemProperties(nameSpace);
        
		String action = "none";
		
		String reviewer = getProperty("reviewGroup2");
        String repositoryDisplayName = getProperty("repositoryDisplayName");
        ht.put("role", "Review 2");
        ht.put("task", "review");
        ht.put("taskDisplay", "Review "+repositoryDisplayName+" record(s)");
        ht.put("taskDescription","Review, then approve/reject the "+repositoryDisplayName+" record(s).  Click the report icon to view the differences between the record in Staging and Production.  Click the link to view/edit the details of the corresponding record.  Select each record and click the Approve, or Reject buttons.  Enter a comment for each record being rejected.  Click Send once review is complete.");
 
		// An empty string written by prepareForApproval counts as blank here, so no second review
		// follows.
		if (reviewer != null && reviewer.trim().length()>0)
		{
			ht.put("reviewer", reviewer);
			action = "review";
		}

		ht.put("action", action);	

		return ht;
	}
	
	/**
	 * Builds the notification telling the current reviewer that items await review, and assigns
	 * the work item to that reviewer's user name when one resolves.
	 */
	public Hashtable prepareForReview(NameSpace nameSpace)
	throws BICException
	{
		if (debugEnabled) Debug.err.println("HelperBic.prepareForReview:  start.");
		Hashtable ht = new Hashtable();

		retrieveWorkItemProperties(nameSpace);
        

	    String itemIds = getProperty("itemIds");

	    String emailSubject = null;
	    String emailBody = null;
	    
	    String reviewer = getProperty("reviewer");
		String emailTo = null;
		// reviewer may be a role or a single login: a role is mailed at the addresses returned for
		// the role, a login at its own address.
		if (emailUtil.isValidRole(reviewer))
			emailTo = emailUtil.getEmailAddressesForRole(reviewer);
		else
			emailTo = emailUtil.getEmailAddressForLogin(reviewer);
		String repositoryNames = getProperty("repositoryName");
		String[] repositoryName = repositoryNames.split(", ");
		String repositoryDisplayName = getProperty("repositoryDisplayName");
		String initiator = getProperty("initiator");
		String workItemId = getProperty("sys.workitem.uid");

		if ( itemIds == null) itemIds = "";
		String[] ids = itemIds.split("\\,");

		if (ids != null && ids.length>0)
		{
			String id = new Long(extractItemId(ids[0])).toString();
			int repoIndex = extractRepositoryIndex(ids[0]);
			HashMap primaryKey = getPrimaryKeyForItem(id, repositoryName[repoIndex]);
			// Several tokens produce a batch message; a single token names the item by its primary
			// key.
			if (ids.length>1)
			{
				emailSubject = repositoryDisplayName+" batch ready for review by "+
				reviewer;
				emailBody = "The "+repositoryDisplayName+" batch has been submitted for review by: "+
				emailUtil.getUserNameForLogin(initiator)+"\n\nYou will find the item in your In Box on the Workspace tab in Enable.";
			}
			else
			{
				emailSubject = repositoryDisplayName+" item: "+formatPrimaryKey(primaryKey)+
					" ready for review by "+reviewer;
					
				emailBody = "The "+repositoryDisplayName+" item: "+formatPrimaryKey(primaryKey)+
					" has been submitted for review by: "+emailUtil.getUserNameForLogin(initiator)+
					"\n\nYou will find the item in your In Box on the Workspace tab in Enable.";
			}
		}
		else
		{
			emailSubject = "Workflow error for "+repositoryDisplayName;
			emailBody = "The work item "+workItemId+
				" does not reference any items. This is an unexpected error.  Please contact your system administrator.";
		}
		
			
			
		// If no address was found, default.email receives the mail with a note naming the
		// reviewer.
		if (emailTo == null)
			{
				emailBody = emailBody + "\n\nEmail address(es) for "+reviewer+" not defined";
				emailTo = servicesProperties.getConfig("default.email");
			}
        ht.put("email.to", emailTo);
        ht.put("email.subject", emailSubject);
        ht.put("email.body", emailBody);

		String assignedTo = emailUtil.getUserNameForLogin(reviewer);
		if (assignedTo!=null)
			ht.put("assignedTo", assignedTo);


		return ht;
	}
	
	/**
	 * Decides what follows a review from each item's status. Any rejected item (status 2) gives
	 * correct; any item not rejected but last changed by the reviewer gives validate, which is
	 * checked later and so overrides correct; otherwise approve. Example: item A rejected and item
	 * B edited by the reviewer yields validate, with changedBy set to the reviewer.
	 */
	public Hashtable checkResultsOfReview(NameSpace nameSpace)
	throws BICException
	{
		if (debugEnabled) Debug.err.println("HelperBic.checkResultsOfReview:  start.");
		Hashtable ht = new Hashtable();

		retrieveWorkItemProperties(nameSpace);
        
		String action = "approve";
		boolean anyRejected = false;
		boolean anyChanged = false;
		String repositoryNames = getProperty("repositoryName");
		String[] repositoryName = repositoryNames.split(", ");
		String reviewer = getProperty("reviewer");
	    String itemIds = getProperty("itemIds");
	    if ( itemIds == null) itemIds = "";
	    
		String[] ids = itemIds.split("\\,");

		if (ids != null && ids.length>0)
		{
			for (int i=0;i<ids.length;i++)
			{
				String id = new Long(extractItemId(ids[i])).toString();
				int repoIndex = extractRepositoryIndex(ids[i]);
				HashMap idKey = new HashMap();

				idKey.put("itemId", id);
				HashMap statusMap = getWorkflowStatus(repositoryName[repoIndex], idKey);
				String status   = (String)statusMap.get("WorkFlow Status");
				String changedBy= (String)statusMap.get("Last Changed By");

				if (debugEnabled) Debug.err.println("HelperBic.checkResultsOfReview:  item="+idKey+" workflow status="+status+" changedBy="+changedBy);
				
		    	// A rejected item never counts as changed, even when the reviewer was its last
		    	// changer.
		    	if (status.equals("2"))  // rejected
					anyRejected = true;
				else if ( changedBy!=null && changedBy.equals(reviewer))
					anyChanged = true;
				
		    }
		}
		if (anyRejected)
			action = "correct";
		
		if ( anyChanged)
		{
			action = "validate";
			ht.put("changedBy", reviewer);
		}

		// approver and rejector are both set to the reviewer whatever the outcome.
		if ( reviewer != null)
		{
			ht.put("approver", reviewer);
			ht.put("rejector", reviewer);
		}
		
		ht.put("action", action);	

	    return ht;
	}
	
	/**
	 * Same status scan as checkResultsOfReview without the change test: any rejected item gives
	 * correct. rejector is set when at least one item is rejected and approver when at least one
	 * is not, so a mixed batch returns both, each holding the reviewer's login.
	 */
	public Hashtable checkResultsOfValidation(NameSpace nameSpace)
	throws BICException
	{
		if (debugEnabled) Debug.err.println("HelperBic.checkResultsOfValidation:  start.");
		Hashtable ht = new Hashtable();

		retrieveWorkItemProperties(nameSpace);
        
		String action = "approve";
		String repositoryNames = getProperty("repositoryName");
		String[] repositoryName = repositoryNames.split(", ");
		String reviewer = getProperty("reviewer");
		boolean anyRejected = false;
		String rejector = null;
		String approver = null;
	    String itemIds = getProperty("itemIds");
	    if ( itemIds == null) itemIds = "";
	    
		String[] ids = itemIds.split("\\,");

		if (ids != null && ids.length>0)
		{
			for (int i=0;i<ids.length;i++)
			{
				String id = new Long(extractItemId(ids[i])).toString();
				int repoIndex = extractRepositoryIndex(ids[i]);
		
				HashMap idKey = new HashMap();
				idKey.put("itemId", id);
				HashMap statusMap = getWorkflowStatus(repositoryName[repoIndex], idKey);
				String status   = (String)statusMap.get("WorkFlow Status");

				if (debugEnabled) Debug.err.println("HelperBic.checkResultsOfValidation:  item="+ids[i]+" workflow status="+status);
				
		    	if (status.equals("2"))  // rejected
				{
					anyRejected = true;
					rejector = reviewer;
				}
				else
				{
					approver = reviewer;
				}
		    }
		}
		if (anyRejected)
			action = "correct";
		
		ht.put("action", action);	

		if ( rejector != null)
			ht.put("rejector", rejector);

		if ( approver != null)
			ht.put("approver", approver);

	    return ht;
	}
	/**
	 * Finalizes approved items: each item still pending (status 1) has its workflow fields reset
	 * through updateItemByKey. Items that are not pending, or whose update fails, stay in the
	 * returned itemIds and set action to none; update failures also produce an email to the
	 * initiator and error Yes.
	 */
	public Hashtable commitItemChange(NameSpace nameSpace)
		throws BICException
	{
		if (debugEnabled) Debug.err.println("HelperBic.commitItemChange:  start.");
		Hashtable ht = new Hashtable();

		retrieveWorkItemProperties(nameSpace);
        
		String action = "approve";
		String error = "No";
        String repositoryDisplayName = getProperty("repositoryDisplayName");
		String repositoryNames = getProperty("repositoryName");
		String[] repositoryName = repositoryNames.split(", ");
        String approver = getProperty("approver");
        String initiator = getProperty("initiator");
		StringBuffer errMsg = new StringBuffer();
		StringBuffer newItemIds = new StringBuffer();

		// The approval update: WorkFlowPost 0, WorkItem Id cleared and WorkFlow Status 0,
		// releasing the record from this work item.
		HashMap approveItem = new HashMap();
		approveItem.put("WorkFlowPost", "0");
		approveItem.put("WorkItem Id", null);
		approveItem.put("WorkFlow Status", "0");
		
		// The same buffer is passed to every update call and never reset between items, so the
		// email body shows everything collected in it across the batch.
		StringBuffer errors = new StringBuffer();
		HashMap firstPrimaryKey = new HashMap();

	    String itemIds = getProperty("itemIds");
	    if ( itemIds == null) 
	    {
	    	Debug.err.println("HelperBic.commitItemChange: No itemIds defined.");
	    	itemIds = "";
	    }
	    
	    // One map reused for every item; only itemId is set, and it is overwritten on each pass.
	    HashMap idKey = new HashMap();
		String[] ids = itemIds.split("\\,");	
		if (ids != null && ids.length>0)
	    {
			for (int i=0;i<ids.length;i++)
		    {
				String id = new Long(extractItemId(ids[i])).toString();
				int repoIndex = extractRepositoryIndex(ids[i]);

				idKey.put("itemId", id);
				HashMap primaryKey = getPrimaryKeyForItem(id, repositoryName[repoIndex]);
				if (i==0)
					firstPrimaryKey = primaryKey;
				HashMap statusMap = getWorkflowStatus(repositoryName[repoIndex], idKey);
				String status   = (String)statusMap.get("WorkFlow Status");      
				
				if(debugEnabled) Debug.err.println("Processing record: "+i+" key="+primaryKey+" status="+status);
	
		    	// Only pending items are approved; any other status keeps the item in the list and
		    	// prevents action approve.
		    	if (status.equals("1"))  // Pending
		    	{
					// On failure the formatted key and error text go into errMsg, which triggers
					// the email below.
					if (epimHelper.updateItemByKey(repositoryName[repoIndex], primaryKey, approveItem, true, false, errors) )
						{
							if (debugEnabled) Debug.err.println("Item approved and updated in "+repositoryName[repoIndex]);
						}					
					else
					{	
						errMsg.append(formatPrimaryKey(primaryKey)+" - Unable to approve item: "+errors+"\n");
						if (newItemIds.length()>0)
							newItemIds.append(",");
						newItemIds.append(ids[i]);
						action = "none";
						Debug.err.println("Failed to update item: "+errMsg);
						
					}
					
		    	}
				else
				{
					if (newItemIds.length()>0)
						newItemIds.append(",");
					newItemIds.append(ids[i]);
					action = "none";
					if (debugEnabled) Debug.err.println("Item not approved.");
				}
	
		    }
	    }

		// Mail is sent only for update failures; items skipped for their status do not produce
		// one.
		if (errMsg.length()>0)
		{
			error = "Yes";
			String emailTo = emailUtil.getEmailAddressForLogin(initiator);
			String emailSubject = null;
			String emailBody = null;
			if (ids.length>1)
			{
				emailSubject = repositoryDisplayName+" One or more items: approved by "+emailUtil.getUserNameForLogin(approver)+" but failed to update.";
				emailBody = "The "+repositoryDisplayName+" has one or more items approved by: "+
					emailUtil.getUserNameForLogin(approver)+", but failed to set approved status: \n"+errors+"\n\nPlease make the necessary corrections and resubmit for approval.";
			}
			else
			{
				emailSubject = repositoryDisplayName+" item: "+formatPrimaryKey(firstPrimaryKey)+" approved by "+
					emailUtil.getUserNameForLogin(approver)+" but failed to update.";
				emailBody = "The "+repositoryDisplayName+" item: "+formatPrimaryKey(firstPrimaryKey)+
					" has been approved by: "+emailUtil.getUserNameForLogin(approver)+", but failed to set approved status: "+errors+"\n\nPlease make the necessary corrections and resubmit for approval.";
			}
			if (emailTo == null)
			{
				emailBody = emailBody + "\n\nEmail address for "+initiator+" not defined";
				emailTo = servicesProperties.getConfig("default.email");
			}
	        ht.put("email.to", emailTo);
	        ht.put("email.subject", emailSubject);
	        ht.put("email.body", emailBody);
		}
		ht.put("action", action);
		ht.put("error", error);
		
		String assignedTo = emailUtil.getUserNameForLogin(initiator);
		if (assignedTo!=null)
			ht.put("assignedTo", assignedTo);

		// The tokens still needing attention, in their original order; empty when every item was
		// approved.
		ht.put("itemIds", newItemIds.toString());

	    return ht;
	}

	/**
	 * Undoes cancelled changes: for each item with status 3 the staging record is deleted when
	 * production has no copy, or overwritten with production's data attribute values when it does.
	 * Items not cancelled set action none and, like failed rollbacks, remain in the returned
	 * itemIds; failures also add an email to the initiator.
	 */
	public Hashtable rollbackItemChange(NameSpace nameSpace)
	throws BICException
	{
		if (debugEnabled) Debug.err.println("HelperBic.rollbackItemChange:  start.");
		Hashtable ht = new Hashtable();

		retrieveWorkItemProperties(nameSpace);	    
		String action = "cancel";
		String error = "No";
		String repositoryDisplayName = getProperty("repositoryDisplayName");
		String repositoryNames = getProperty("repositoryName");
		String[] repositoryName = repositoryNames.split(", ");
		String initiator = getProperty("initiator");
 		// A placeholder keeps the email text and lookups from receiving a null or empty login.
 		if (initiator==null || initiator.length()==0)
			initiator ="NOT_DEFINED";
		
		StringBuffer errMsg = new StringBuffer();
		StringBuffer newItemIds = new StringBuffer();
		
		StringBuffer errors = new StringBuffer();
		HashMap firstPrimaryKey = new HashMap();

	    String itemIds = getProperty("itemIds");
	    if ( itemIds == null) 
	    {
	    	Debug.err.println("HelperBic.rollbackItemChange: No itemIds defined.");
	    	itemIds = "";
	    }
	    
	    HashMap idKey = new HashMap();
		String[] ids = itemIds.split("\\,");	
		if (ids != null && ids.length>0)
	    {
			for (int i=0;i<ids.length;i++)
		    {
				String idStr = new Long(extractItemId(ids[i])).toString();
				int repoIndex = extractRepositoryIndex(ids[i]);
				idKey.put("itemId", idStr);
				HashMap primaryKey = getPrimaryKeyForItem(idStr, repositoryName[repoIndex]);
				if (i==0)
					firstPrimaryKey = primaryKey;
				HashMap statusMap = getWorkflowStatus(repositoryName[repoIndex], idKey);
				String status   = (String)statusMap.get("WorkFlow Status");      

		    	if (status.equals("3"))  // Cancelled
		    	{
			    	// get attributes for this repository
					String[] attributes = epimHelper.allAttributesForRepository(repositoryName[repoIndex]);

					// find the production record, if any
					String productionRepositoryName = EpimUtils.productionRepositoryForStaging(repositoryName[repoIndex]);
					// The null projection list is passed through unchanged; both a null and an
					// empty result count as no production record.
					Hashtable productionItem = epimHelper.getItemByKey(productionRepositoryName, primaryKey, null);
					if (productionItem == null || productionItem.size() == 0)
					{
						if (debugEnabled) Debug.err.println("HelperBic.rollbackItemChange:  Production record not found for "+
							primaryKey+" - delete staging record.");
						// update Staging
						long id = extractItemId(ids[i]);
						// The guard skips the delete for item id 0, which is what a token with a
						// non-numeric id part yields.
						if (id>0) 
						{
							// A fresh buffer per attempt means the email body quotes only the last
							// failure's text, while errMsg collects all of them.
							errors = new StringBuffer();
							if ( ! epimHelper.deleteItem(repositoryName[repoIndex], id, errors))
							{
								errMsg.append("Item: "+formatPrimaryKey(primaryKey)+" - Failed to remove item: "+errors);
								if (newItemIds.length()>0)
									newItemIds.append(",");
								newItemIds.append(ids[i]);
							}
	
						}
					}
					else
					{
						if (debugEnabled) Debug.err.println("HelperBic.rollbackItemChange:  Production record found for "+
							primaryKey+" - updated staging record.");
						// Only data attributes are copied, each taking production's value even
						// when production holds none for it.
						HashMap rollbackItem = new HashMap();
						for (int attrIndex=0;attrIndex < attributes.length;attrIndex++)
						{
							if (epimHelper.isDataAttribute(repositoryName[repoIndex], attributes[attrIndex]))
								rollbackItem.put(attributes[attrIndex], productionItem.get(attributes[attrIndex]));
						}
						
						// update Staging
						rollbackItem.put("WorkFlowPost", "0");
						// With WorkFlowPost reset just above, clearing WorkItem Id detaches the
						// staging record from this work item.
						rollbackItem.put("WorkItem Id", null);
						if (debugEnabled) Debug.err.println("HelperBic.rollbackItemChange: rollbackItem="+rollbackItem);
						errors = new StringBuffer();
						if ( ! epimHelper.updateItemByKey(repositoryName[repoIndex], primaryKey, rollbackItem, false, false, errors))
						{
							errMsg.append("Item: "+formatPrimaryKey(primaryKey)+" - Failed to rollback item: "+errors);
							if (newItemIds.length()>0)
								newItemIds.append(",");
							newItemIds.append(ids[i]);
						}
						
					}
		    	}
				else
				{
					// A non-cancelled item stops the cancel action but does not keep the other
					// items from being rolled back.
					action = "none";
					if (newItemIds.length()>0)
						newItemIds.append(",");
					newItemIds.append(ids[i]);
				}
	
		    }
	    }

		if (errMsg.length()>0)
		{
			error = "Yes";
			String emailTo = emailUtil.getEmailAddressForLogin(initiator);
			String emailSubject = null;
			String emailBody = null;
			if (ids.length>1)
			{
				emailSubject = repositoryDisplayName+" One or more items: cancelled by "+
					emailUtil.getUserNameForLogin(initiator)+" but failed to update.";
				emailBody = "The "+repositoryDisplayName+" has one or more items cancelled by: "+
					emailUtil.getUserNameForLogin(initiator)+", but failed to be rolled back: \n"+
					errors+"\n\nPlease make the necessary corrections and resubmit for approval or cancellation.";
			}
			else
			{
				emailSubject = repositoryDisplayName+" item: "+formatPrimaryKey(firstPrimaryKey)+
					" cancelled by "+
					emailUtil.getUserNameForLogin(initiator)+" but failed to be rolled back.";
				emailBody = "The "+repositoryDisplayName+" item: "+formatPrimaryKey(firstPrimaryKey)+
					" has been cancelled by: "+emailUtil.getUserNameForLogin(initiator)+
					", but failed to be rolled back: "+errors+"\n\nPlease make the necessary corrections and resubmit for approval or cancellation.";
			}
			if (emailTo == null)
			{
				emailBody = emailBody + "\n\nEmail address for "+initiator+" not defined";
				emailTo = servicesProperties.getConfig("default.email");
			}
	        ht.put("email.to", emailTo);
	        ht.put("email.subject", emailSubject);
	        ht.put("email.body", emailBody);
		}

		ht.put("action", action);
		ht.put("error", error);
		ht.put("itemIds", newItemIds.toString());

	    return ht;
	}

	/**
	 * Returns the Initiator correction task and an email listing each item's primary key with the
	 * rejection comment recorded for it, addressed to the initiator or to default.email.
	 */
	public Hashtable correctItemChange(NameSpace nameSpace)
	throws BICException
	{
		if (debugEnabled) Debug.err.println("HelperBic.correctItemChange:  start.");
		Hashtable ht = new Hashtable();

		retrieveWorkItemProperties(nameSpace);
        
        String initiator = getProperty("initiator");
		String comments = null;
		String rejector = getProperty("rejector");
        String repositoryDisplayName = getProperty("repositoryDisplayName");
		String repositoryNames = getProperty("repositoryName");
		String[] repositoryName = repositoryNames.split(", ");

		String workItemId = getProperty("sys.workitem.uid");
        
		StringBuffer errMsg = new StringBuffer();
		
		HashMap firstPrimaryKey = new HashMap();

	    String itemIds = getProperty("itemIds");
	    if ( itemIds == null) 
	    {
	    	Debug.err.println("HelperBic.correctItemChange: No itemIds defined.");
	    	itemIds = "";
	    }
	    

		ht.put("role", "Initiator");
        ht.put("task", "correctRejections");
        ht.put("taskDisplay", "Correct "+repositoryDisplayName+" record(s)");
        ht.put("taskDescription","Review, then correct/cancel the "+repositoryDisplayName+" record(s).  Click the report icon to view the differences between the record in Staging and Production.  Click the link to view/edit the details of the corresponding record.  Select each record and click the Resubmit or Cancel buttons.  Click Send once correction is complete.");
	    
	    
	    HashMap idKey = new HashMap();
	    String emailTo = emailUtil.getEmailAddressForLogin(initiator);
		String emailSubject = null;
		String emailBody = null;

		
		String[] ids = itemIds.split("\\,");
		if (ids != null && ids.length>0)
	    {
			for (int i=0;i<ids.length;i++)
			{
				String id = new Long(extractItemId(ids[i])).toString();
				int repoIndex = extractRepositoryIndex(ids[i]);
				idKey.put("itemId", id);
				HashMap primaryKey = getPrimaryKeyForItem(id, repositoryName[repoIndex]);
				if (i==0)
					firstPrimaryKey = primaryKey;
				// Comments are read per item from a property named comments followed by the
				// normalized id, e.g. comments1234; a missing one prints as null.
				comments = getProperty("comments"+id);
				errMsg.append("Item: "+formatPrimaryKey(primaryKey)+" comments: "+comments+"\n");
			}
			// errMsg holds one line per item; batch and single mails differ only in the subject.
			if (ids.length>1)
			{
				emailSubject = repositoryDisplayName+" items require correction by "+
					emailUtil.getUserNameForLogin(initiator);
				emailBody = errMsg.toString()+"\n\nPlease make the necessary corrections and resubmit for approval.";
			}
			else
			{
				emailSubject = repositoryDisplayName+" item: "+formatPrimaryKey(firstPrimaryKey)+
					" requires correction by "+emailUtil.getUserNameForLogin(initiator);
				emailBody = errMsg.toString()+"\n\nPlease make the necessary corrections and resubmit for approval.";
			}
			
		}
		else
		{
				emailSubject = repositoryDisplayName+" items require correction but none found.";
				emailBody = "The work item "+workItemId+
					" indicates corrections are required for "+repositoryDisplayName+
					" but no items are identified.  Please report this to the system administrator.";
		}
		

		
		if (emailTo == null)
		{
			emailBody = emailBody + "\n\nEmail address for "+initiator+" not defined";
			emailTo = servicesProperties.getConfig("default.email");
		}
        ht.put("email.to", emailTo);
        ht.put("email.subject", emailSubject);
        ht.put("email.body", emailBody);

	    return ht;
	}


	/**
	 * Ends a review by resetting each listed item's workflow fields. When terminateReview is Yes
	 * the update runs with triggers off and leaves Ready For Review alone; otherwise Ready For
	 * Review is set to Yes and triggers run. Failures are only logged and the returned table is
	 * empty.
	 */
	public Hashtable terminateReview(NameSpace nameSpace)
	throws BICException
	{
		if (debugEnabled) Debug.err.println("HelperBic.terminateReview:  start.");
		Hashtable ht = new Hashtable();

		retrieveWorkItemProperties(nameSpace);

		String repositoryNames = (String) properties.get("repositoryName");
		String[] repositoryName = repositoryNames.split(", ");
		String terminateReview = (String)properties.get("terminateReview");
		boolean terminate = false;
		boolean trigger = true;
		if (terminateReview!=null && terminateReview.equals("Yes"))
		{
			terminate = true;
			trigger = false;
		}
	    String itemIds = getProperty("itemIds");
	    if ( itemIds == null) 
	    {
	    	Debug.err.println("HelperBic.terminateReview: No itemIds defined.");
	    	itemIds = "";
	    }
	    
	    HashMap idKey = new HashMap();
		String[] ids = itemIds.split("\\,");

		if (ids != null && ids.length>0)
		{
			String id = new Long(extractItemId(ids[0])).toString();
			int repoIndex = extractRepositoryIndex(ids[0]);
			idKey.put("itemId", id);

			// mark all records as Not Pending
			HashMap itemUpdate = new HashMap();
			// Status 0 and a cleared WorkItem Id release the records from this work item.
			itemUpdate.put("WorkFlow Status", "0");
			itemUpdate.put("WorkItem Id", null);
			if (!terminate)
				itemUpdate.put("Ready For Review", "Yes");
				

			String[] projectionList = { "itemId"};
			
			for (int i=0;i<ids.length;i++)
			{
				id = new Long(extractItemId(ids[i])).toString();
				repoIndex = extractRepositoryIndex(ids[i]);			

				// id was produced by Long.toString, so this parse always succeeds.
				long itemId = 0;
				try
				{
					itemId = Long.parseLong(id);
				}
				catch (Exception e)
				{
					Debug.err.println("HelperBic.terminateReview: Unable to parse id="+ids[i]);
				}
					
				HashMap primaryKey = getPrimaryKeyForItem(id, repositoryName[repoIndex]);

				String productionRepositoryName = EpimUtils.productionRepositoryForStaging(repositoryName[repoIndex]);
				Hashtable productionItem = epimHelper.getItemByKey(productionRepositoryName, primaryKey, projectionList);
				
				StringBuffer errors = new StringBuffer();
					
				if (debugEnabled) Debug.err.println("HelperBic.prepareForApproval: updating item="+ids[i]+" with: "+itemUpdate);
				// trigger is false exactly when terminateReview is Yes.
				if ( epimHelper.updateItemTriggerOption(repositoryName[repoIndex], itemId, itemUpdate, trigger, errors))
				{
					if (debugEnabled) Debug.err.println("HelperBic.terminateReview: item updated");
				}
				else
				{
					Debug.err.println("HelperBic.terminateReview:  Unable to update item id="+ids[i]+": "+errors);
				}
			}
		}
		else
		{
			Debug.err.println("HelperBic.terminateReview:  No items defined.");
		}
		return ht;
	}
	
	/**
	 * Entry point for a save-and-send request. A bulk change, or any request naming more than one
	 * id, collects the items that are not already pending and starts one Item Approval work item
	 * for them; a regular change passes its single id to readyForReview. Any other operation, and
	 * a false result from readyForReview, throws BICException.
	 */
	public Hashtable processSaveAndSend(NameSpace nameSpace)
	throws BICException
	{
		if (debugEnabled) Debug.err.println("HelperBic.prepareForApproval:  start.");
		Hashtable ht = new Hashtable();

		retrieveWorkItemProperties(nameSpace);
        
		
		String id = getProperty("itemIds");
		String repositoryName = getProperty("epimRepoName");
		// idStrs stays null when itemIds is absent, which sends the bulk path to the saved set.
		String[] idStrs = null;  // list of IDs
		if (id!=null)
			idStrs = id.split(",");
		String initiator = getProperty("epimUserLoginId");
		String repositoryOperation = getProperty("repositoryOperation");
		String savedSetName = getProperty("savedSetName");
		EpimHelper userEpimHelper = new EpimHelper(initiator);
			
		if (debugEnabled) Debug.err.println("repositoryOperation="+repositoryOperation+" id="+id+" repositoryName="+repositoryName+" initiator="+initiator+" savedSetName="+savedSetName);
		
		if (repositoryOperation==null)
			repositoryOperation = "";

		// A bulk operation with zero or one id reads its items from the saved set instead of the
		// id list.
		if ( repositoryOperation.equals("itemBulkChange") || (idStrs!=null && idStrs.length > 1))
		{
			long[] ids = null;		// IDs that require approval.
			
			// Tokens that fail to parse stay 0 and are then looked up as item 0.
			if (idStrs!=null && idStrs.length>1)			// actual list of item IDs specified directly
			{
				ids = new long[idStrs.length];
				for (int i=0;i<idStrs.length;i++)
				{
					ids[i] = 0;
					try 
					{
						ids[i] = Long.parseLong(idStrs[i]);
					} 
					catch (Exception e) 
					{
						Debug.err.println("Failed to parse ID="+idStrs[i]);
					}

				}
				
			}
			else
			{
				// Saved set ids are read through userEpimHelper, built for the initiator's login.
				ids = userEpimHelper.getItemIdsForSavedSet(repositoryName, savedSetName);  // use the list of items in the save set
			}
				
			StringBuffer itemIds = new StringBuffer();

			// A null array is logged as an empty saved set; no work item is created because
			// itemIds stays empty.
			if (ids == null)	
			{
				Debug.err.println("Saved set "+savedSetName+" is empty");
			}
			else
			{
				String itemProjectionList[] = {"WorkFlow Status" };
								
				for (int i=0;i<ids.length;i++)
				{	
					String itemId = new Long(ids[i]).toString();

					
					Hashtable item = userEpimHelper.getItemByKey(repositoryName, "itemId", itemId, itemProjectionList);
					
					if (debugEnabled) Debug.err.println("id="+itemId+" item="+item);
	
					if (item != null)
					{
						if (debugEnabled) Debug.err.println("Found saved set item ID=" + itemId +": " + item);

						// Items already at status 1 are left out, so only items not yet pending
						// join the new work item; each kept item becomes a token like 1234_0,
						// index 0 because this path uses a single repository name.
						String workflowStatus = (String) item.get("WorkFlow Status");
						// identify records that are NOT Pending
						if (workflowStatus == null || ! workflowStatus.equals("1"))
						{
							if (itemIds.length() > 0)
								itemIds.append(",");
							itemIds.append(itemId + "_0");
						}
					}
					else
					{
						Debug.err.println("Could not find record with ID="+itemId);
					}
					
				}
			}
			// now initiate work item of list
			if (itemIds.length() > 0)
			{
				// The work item properties mirror those readyForReview builds, except that
				// repositoryDisplayName is set to the repository name and identifier names the
				// saved set.
				HashMap wip = new HashMap();
				wip.put("eventType","Approval");
				wip.put("initiator",initiator);
				String fullUserName = emailUtil.getUserNameForLogin(initiator);
				if (fullUserName == null) fullUserName = "";
				wip.put("initiatorName",fullUserName);
				wip.put("repositoryName", repositoryName);
				
				StringBuffer displayAttrs = new StringBuffer();
				StringBuffer businessIds = new StringBuffer();
			    // displayAttributes lists the repository's primary key attribute names joined by
			    // commas, in the map's iteration order.
			    HashMap primaryKey = userEpimHelper.getPrimaryKeyForRepository(repositoryName);

				// this is a map of all the attributes which define the primary key for the indicated repository
				Iterator keys = primaryKey.keySet().iterator();
				boolean addComma=false;
				while (keys.hasNext())
				{
					String attributeName = (String) keys.next();
					if (addComma)
					{
						displayAttrs.append(",");
					}
					displayAttrs.append(attributeName);
					addComma=true;

				}
				// The business id label comes from the Business IDs code set entry for this
				// repository name, with NOTFOUND when none exists.
				String businessId = epimHelper.getCodeSetDescriptionForCode("Business IDs", repositoryName);
				if (businessId == null)
				{
					businessId = "NOTFOUND";
				}
				businessIds.append(businessId);
				
				wip.put("businessIdName", businessIds.toString());
				wip.put("displayAttributes", displayAttrs.toString());
								
				wip.put("itemIds", itemIds.toString());
				wip.put("repositoryDisplayName",repositoryName);
				
				wip.put("identifier","Saved Set="+savedSetName);
				
				// Without a configured prefix no reviewer roles are read, so no work item is
				// started and the request only logs.
				String prefix = EpimUtils.prefixForRepository(repositoryName);
				if (prefix != null)
				{
					String approval1Role = servicesProperties.getConfig(prefix + "approval1Role", "");
					String approval2role = servicesProperties.getConfig(prefix + "approval2Role", "");
					
					// Reviewers are resolved for the first id given, even if that item was left
					// out as pending.
					HashMap reviewers = EpimUtils.getReviewers(repositoryName, new Long(ids[0]).toString(), approval1Role, approval2role);	
					
					String reviewer1 = (String) reviewers.get("reviewGroup1");
					if (reviewer1 != null && reviewer1.trim().length() > 0)
					{
						wip.put("reviewGroup1", reviewer1);
					}
					
					String reviewer2 = (String) reviewers.get("reviewGroup2");
					if (reviewer2 != null && reviewer2.trim().length() > 0)
					{
						wip.put("reviewGroup2", reviewer2);
					}
					
					StringBuffer errors = new StringBuffer();
					
					// initiate the approval work item
					Debug.err.println("ImportData.importFile: wip="+wip);
					// The outcome is only logged; the method still returns an empty table.
					if (EpimUtils.newWorkItem(wip, "Item Approval", "Start", savedSetName, errors))
					{
						Debug.err.println("ImportData.importFile: Change Approval Review of "+
							savedSetName+" having: "+itemIds+" initiated.");
					}
					else
					{
						Debug.err.println("ImportData.importFile: Unable to initiate Change Approval Review of "+savedSetName+" having: "+itemIds+" Errors="+errors);
					}				
				}
				else
				{
					Debug.err.println("ImportData.importFile: Prefix for repository "+repositoryName+" not found - no review work item initiated.");
				}
							
			}
		}
		else if (repositoryOperation.equals("itemRegularChange"))	
		{
			StringBuffer errors = new StringBuffer();
			// start the review of the single item
			if ( ! readyForReview(repositoryName, id, initiator, "Yes", errors))
			{
				// A false result from readyForReview is turned into a BICException so the workflow
				// sees the failure.
				Debug.err.println("Failed to initiate review for "+id+" in "+repositoryName+": "+errors);
				throw new BICException("Failed to initiate review for "+id+" in "+repositoryName+": "+errors);
			}
		}
		else
		{
			// An empty or unknown operation with at most one id ends here with an exception.
			Debug.err.println("Unknown Repository Operation="+repositoryOperation);
			throw new BICException("Unknown Repository Operation="+repositoryOperation);
		}
		
		
		

		return ht;
		
	}

	/**
	 * Decides whether one staging item needs review and, if so, starts an Item Approval work item
	 * for it. The approval attributes configured under the repository prefix are compared between
	 * staging and production; each changed attribute pulls in its group's role, and a record
	 * missing from production pulls in every configured role. Reviewers equal to the initiator are
	 * dropped. Returns false only when creating the work item fails; a missing item or no needed
	 * review returns true.
	 */
	public boolean readyForReview(String repositoryName, String id, String initiator, String reviewFlag, StringBuffer errors)
		throws BICException
	{
		if (debugEnabled) Debug.err.println("id="+id);
		
		boolean readyForReview = true;

        HashMap approval1AttributeMap = new HashMap();
		String approval1Role = null;

        HashMap approval2AttributeMap = new HashMap();
		String approval2role = null;
		// The prefix keys every configuration lookup below. The production name is then derived by
		// replacing everything from Staging onward, so ItemStaging becomes ItemProduction; the
		// name must contain Staging.
		String prefix = EpimUtils.prefixForRepository(repositoryName);
		if (prefix == null)
		{
			Debug.err.println("Did not find prefix for repository: "+repositoryName);
			throw new BICException("Did not find prefix for repository: "+repositoryName);
		}

		// the production repository is named after the staging repository
		String promotionRepositoryName = repositoryName.substring(0, repositoryName.indexOf("Staging"))+"Production";
 
		// Comma-separated attribute names, trimmed; a name listed in both groups triggers both
		// roles when it changes.
		String approval1Attributes = servicesProperties.getConfig(prefix+"approval1Attributes");
		if (approval1Attributes != null && approval1Attributes.length() > 0)
		{
			String[] attrs = approval1Attributes.split(",");
			for (int i=0;i<attrs.length;i++)
				approval1AttributeMap.put(attrs[i].trim(), "Y");
		}

		approval1Role = servicesProperties.getConfig(prefix+"approval1Role", "");

		String approval2Attributes = servicesProperties.getConfig(prefix+"approval2Attributes");
		if (approval2Attributes != null && approval2Attributes.length() > 0)
		{
			String[] attrs = approval2Attributes.split(",");
			for (int i=0;i<attrs.length;i++)
				approval2AttributeMap.put(attrs[i].trim(), "Y");
		}

		approval2role = servicesProperties.getConfig(prefix+"approval2Role", "");
 
		// Comma-separated primary key attribute names, not trimmed; required whenever approval
		// attributes are configured or a review is started, since both paths loop over the
		// resulting array.
		String primaryKeyAttrs = servicesProperties.getConfig(prefix+"primaryKey");

		String repositoryDisplayName =  servicesProperties.getConfig(prefix+"displayName");
		String displayAttributes = servicesProperties.getConfig(prefix+"displayAttributes");
		String businessIdName = servicesProperties.getConfig(prefix+"businessId");
	
		if (debugEnabled) Debug.err.println("prefix="+prefix+" promotionRepositoryName="+promotionRepositoryName+" approval1Attributes="+approval1Attributes+
			" approval1Role="+approval1Role+" approval2Attributes="+approval2Attributes+" approval2role="+approval2role+" primaryKeyAttrs="+primaryKeyAttrs+
			" repositoryDisplayName="+repositoryDisplayName+" displayAttributes="+displayAttributes+" businessIdName="+businessIdName);

		String[] primaryKeyAttributes = null;
		
		if (primaryKeyAttrs != null)
		{
			primaryKeyAttributes = primaryKeyAttrs.split(",");
		}
					
		HashMap attributeMap = new HashMap();
		// Attribute definitions by name, so valuesDiffer can compare by data type; an approval
		// attribute absent here is treated as unchanged.
		Attribute[] attributes = epimHelper.getAttributeList(repositoryName);
		if (attributes != null)
		{
			for (int i=0;i<attributes.length;i++)
			{
				attributeMap.put(attributes[i].getName(), attributes[i]);
			}
		}
			
        String[] projectionList = epimHelper.allAttributesForRepository(repositoryName);
			
				// When the item is not found nothing else happens and the method returns true.
				Hashtable item = epimHelper.getItemByKey(repositoryName, "itemId", id, projectionList);

				if (item != null)
				{
						String assignedReviewer1 = null;
						String assignedReviewer2 = null;
						boolean reviewRequired = true;
										
						if (debugEnabled) Debug.err.println("HelperBic.approval1AttributeMap="+approval1AttributeMap+
							" approval2AttributeMap="+approval2AttributeMap);
								   	
						boolean noChanges = false;
										
						// With no approval attributes configured, noChanges stays false and the
						// item goes to review as long as reviewers remain.
						if (approval1AttributeMap.size() > 0 || approval2AttributeMap.size() > 0)
						{
							noChanges = true;  // initial assumption - update if change found
							HashMap approvalAttributeMap = new HashMap();
							approvalAttributeMap.putAll(approval1AttributeMap);
							approvalAttributeMap.putAll(approval2AttributeMap);
										
							HashMap primaryKey = new HashMap();
							// The staging item's key values locate the production record.
							for (int i=0;i<primaryKeyAttributes.length;i++)
								primaryKey.put(primaryKeyAttributes[i],(String)item.get(primaryKeyAttributes[i]));
										
							Hashtable productionItem = epimHelper.getItemByKey(promotionRepositoryName, primaryKey, projectionList);
							if (debugEnabled) Debug.err.println("HelperBic.readyForReview: production item="+productionItem);
							if (productionItem!=null)
							{
								Iterator attr = approvalAttributeMap.keySet().iterator();
								while (attr.hasNext())
								{
									String attributeName = (String) attr.next();
				   					String stagingValue = null;
									stagingValue = (String) item.get(attributeName);
									String productionValue = (String) productionItem.get(attributeName);
													
									if (debugEnabled) Debug.err.println("HelperBic.readyForReview: comparing attribute="+attributeName+" staging="+stagingValue+",production="+productionValue+".");
													
									Attribute attribute = (Attribute)attributeMap.get(attributeName);
													
									// For each changed attribute, membership in a group's list
									// sets that group's role as an assigned reviewer.
									if (valuesDiffer(attribute, attributeName, productionValue, stagingValue))
									{
										noChanges = false;
										if (approval1AttributeMap.get(attributeName) != null)						
											assignedReviewer1 = approval1Role;
										if (approval2AttributeMap.get(attributeName) != null)						
											assignedReviewer2 = approval2role;
									}
								}
							}
							else		// new record in staging - all attributes are new!
							{
								// A record absent from production is new, so every group that has
								// approval attributes is assigned.
								noChanges = false;
								if (approval1AttributeMap.size() > 0)						
									assignedReviewer1 = approval1Role;
								if (approval2AttributeMap.size() > 0)						
									assignedReviewer2 = approval2role;
												
							}
						}
									
						if (noChanges)
						{
							reviewRequired = false;
						}
									
						// An assigned role stays null when its group saw no change; the returned
						// map supplies the reviewGroup1 and reviewGroup2 entries read below.
						HashMap reviewers = EpimUtils.getReviewers(repositoryName, id, assignedReviewer1, assignedReviewer2);
	
						if (debugEnabled) Debug.err.println("HelperBic.readyForReview:  assigned reviewers:"+reviewers+" initiator="+initiator);
						
						// strip out initiator as a reviewer
						HashMap revisedReviewers = new HashMap();
						// Entries equal to the initiator's login, or null, are dropped so the
						// initiator never reviews their own change; with nothing left, review is
						// skipped.
						Iterator rv = reviewers.keySet().iterator();
						while (rv.hasNext())
						{
							String key = (String) rv.next();
							String reviewer = (String) reviewers.get(key);
							if (reviewer != null && !reviewer.equals(initiator))
							{
								revisedReviewers.put(key, reviewer);							
							}
						}
	
						reviewers = revisedReviewers;
	
						if (reviewers.size() == 0)
						{
							reviewRequired = false;
						}
	
						if (reviewRequired)
						{
							if (debugEnabled) Debug.err.println("HelperBic.readyForReview: "+repositoryDisplayName+" having: "+
														formatPrimaryKey(primaryKeyAttributes, item)+
														" requires review - assignedReviewer1 = "+assignedReviewer1+
														" assignedReviewer2 = "+assignedReviewer2); 							
							// build the work item properties
							HashMap wip = new HashMap();
							
							// reviewFlag is stored under the same Ready For Review name that
							// prepareForApproval checks for Preview.
							wip.put("Ready For Review", reviewFlag);
							wip.put("eventType","Approval");
							wip.put("initiator",initiator);
							EmailUtil emailUtil = EmailUtil.getInstance();
							String userName = emailUtil.getUserNameForLogin(initiator);
							if (userName == null) userName = "";
							wip.put("initiatorName",userName);
							wip.put("repositoryName", repositoryName);
							StringBuffer pKeyAttributes = new StringBuffer();
							StringBuffer pKey = new StringBuffer();
                            // Key attribute names joined with a pipe, e.g. Code|Region for a
                            // two-part key.
                            for (int i=0; i < primaryKeyAttributes.length;i++)
                            {
								if (i > 0)
								{
									pKeyAttributes.append("|");
									pKey.append("|");
								}
								pKeyAttributes.append(primaryKeyAttributes[i]);
								String value = (String) item.get(primaryKeyAttributes[i]);
								if ( value == null)
									value = "{null}";
								pKey.append(value);
                            }
							wip.put("identifier",formatPrimaryKey(primaryKeyAttributes, item));
							wip.put("primaryKeyAttributes", pKeyAttributes.toString());
							// A single token with repository index 0, matching the one
							// repositoryName set above.
							wip.put("itemIds", id+"_0");
							wip.put("displayAttributes", displayAttributes);
							wip.put("repositoryDisplayName", repositoryDisplayName);
							wip.put("businessIdName", businessIdName);
							
							// If only the second group has a reviewer, that reviewer moves into
							// reviewGroup1, so the first review step is not left empty while a
							// reviewer exists.
							String reviewer = (String) reviewers.get("reviewGroup1");
							if (reviewer != null && reviewer.trim().length() > 0)
							{
								wip.put("reviewGroup1", reviewer);
								reviewer = (String) reviewers.get("reviewGroup2");
								if (reviewer != null && reviewer.trim().length() > 0)
								{
									wip.put("reviewGroup2", reviewer);
								}
							}
							else
							{
								reviewer = (String) reviewers.get("reviewGroup2");
								if (reviewer != null && reviewer.trim().length() > 0)
								{
									wip.put("reviewGroup1", reviewer);
								}
							}
							
							wip.put("prefix", prefix);
	
							// Cleared so the caller's buffer holds only errors from creating this
							// work item.
							errors.setLength(0);
							// initiate the approval work item
	
							if (debugEnabled) Debug.err.println("HelperBic.readyForReview: initiating work item wip="+wip);
														
							if (EpimUtils.newWorkItem(wip, "Item Approval", "Start", null, errors))
							{
								Debug.err.println("HelperBic.readyForReview: Change Approval Review of "+
									repositoryDisplayName+" having: "+formatPrimaryKey(primaryKeyAttributes, item)+" initiated.");
							}
							else
							{
								// The only path that returns false.
								readyForReview = false;
								Debug.err.println("HelperBic.readyForReview: Unable to initiate Change Approval Review of "+
									repositoryDisplayName+" having: "+formatPrimaryKey(primaryKeyAttributes, item)+" Errors="+errors);
							}				
						}					
				}
	    	return readyForReview;
    }
	
	/**
	 * Formats key values as name=value pairs, each followed by a semicolon and two spaces, e.g.
	 * Code=A1;  Region=N;  with the trailing separator kept; a missing value prints as null.
	 */
	private String formatPrimaryKey(String[] primaryKeyAttributes, Map item)
	{
		StringBuffer key = new StringBuffer();
		
		for (int i=0; i < primaryKeyAttributes.length;i++)
		{
			String attributeName = primaryKeyAttributes[i];
			String value = (String) item.get(attributeName);
			key.append(attributeName+"="+value+";  ");
		}
		
		return key.toString();
	}
    
    /**
     * Returns true when the staging value differs from production for the attribute's data type.
     * NUMBER, DATE and TIMESTAMP values are parsed first, and a value that is blank or fails to
     * parse counts as absent, so two unparseable values compare equal. Any other type compares
     * trimmed strings, where null against blank differs. An attribute without a definition is
     * reported as unchanged.
     */
    protected boolean valuesDiffer(Attribute attribute, String attributeName, String oldValue, String newValue)
	{
		boolean valuesDiffer = true;

		if (attribute != null)
		{
		    String datatype = attribute.getDataType();
			// compareTo ignores scale, so 1.5 and 1.50 are equal, while a blank old value against
			// 0 is a difference.
			if (datatype.equals("NUMBER"))
			{
				BigDecimal oldDecimal = null, newDecimal = null;
				
				if (oldValue!= null && oldValue.trim().length() > 0)
				{
					try
					{
						oldDecimal = new BigDecimal(oldValue);
					}
					catch (Exception e)
					{
						Debug.err.println("HelperBic.valuesDiffer: Unable to convert decimal "+attributeName+" old value="+oldValue);
					}
				}
				if (newValue!= null && newValue.trim().length() > 0)
				{
					try
					{
						newDecimal = new BigDecimal(newValue);
					}
					catch (Exception e)
					{
						Debug.err.println("HelperBic.valuesDiffer: Unable to convert decimal "+attributeName+" new value="+newValue);
					}
				}
				
				if (oldDecimal==null && newDecimal==null
					||  (oldDecimal!=null && newDecimal!=null && oldDecimal.compareTo(newDecimal)==0))
				{
						// either both null or both equal
						valuesDiffer = false;
				}

			}
			else if (datatype.equals("DATE"))
			{
				// Each date is tried with dateFormat, then dateFormat2, so under the default
				// patterns a slash and a dash spelling of the same day are equal.
				Date oldDate = null, newDate = null;
				
				if (oldValue!= null && oldValue.trim().length() > 0)
				{
					try
					{
						oldDate = dateFormat.parse(oldValue);
					} 
					catch (Exception e) 
					{
						try
						{
							oldDate = dateFormat2.parse(oldValue);
						}
						catch (Exception e2)
						{
							Debug.err.println("HelperBic.valuesDiffer: Unable to convert "+attributeName+" old value="+oldValue);
						}
					}
				}
				if (newValue!= null && newValue.trim().length() > 0)
				{
					try
					{
						newDate = dateFormat.parse(newValue);
					} 
					catch (Exception e) 
					{
						try
						{
							newDate = dateFormat2.parse(newValue);
						}
						catch (Exception e2)
						{
							Debug.err.println("HelperBic.valuesDiffer: Unable to convert "+attributeName+" new value="+newValue);
						}
					}
				}
				if ((oldDate==null && newDate==null)
				   || (oldDate!=null && newDate!=null && oldDate.compareTo(newDate)==0))
				{
						// either both null or both equal
						valuesDiffer = false;
				}
			}
			else if (datatype.equals("TIMESTAMP"))
			{
				// The same two-pattern parse, here with the timestamp formats; the results are
				// compared as Date values.
				Date oldDate = null, newDate = null;
				
				if (oldValue!= null && oldValue.trim().length() > 0)
				{
					try
					{
						oldDate = timestampFormat.parse(oldValue);
					} 
					catch (Exception e) 
					{
						try
						{
							oldDate = timestampFormat2.parse(oldValue);
						}
						catch (Exception e2)
						{
							Debug.err.println("HelperBic.valuesDiffer: Unable to convert "+attributeName+" old value="+oldValue);
						}
					}
				}
				if (newValue!= null && newValue.trim().length() > 0)
				{
					try
					{
						newDate = timestampFormat.parse(newValue);
					} 
					catch (Exception e) 
					{
						try
						{
							newDate = timestampFormat2.parse(newValue);
						}
						catch (Exception e2)
						{
							Debug.err.println("HelperBic.valuesDiffer: Unable to convert "+attributeName+" new value="+newValue);
						}
					}
				}
				if ((oldDate==null && newDate==null)
				|| (oldDate!=null && newDate!=null && oldDate.compareTo(newDate)==0))
				{
						// either both null or both equal
						valuesDiffer = false;
				}
			}
			else if ((oldValue==null && newValue==null)
				|| (oldValue!=null && newValue!=null && oldValue.trim().equals(newValue.trim())))
			{
				// either both null or both equal
				valuesDiffer = false;
			}
		}
		else
		{
			// An unknown attribute name never forces a review.
			Debug.err.println("HelperBic.valuesDiffer:  Invalid Approval attribute: "+attributeName);
			valuesDiffer = false;			
		}
		
		return valuesDiffer;
	}
	
	/**
	 * Validates one staging item and, when it passes and its publication status allows, copies its
	 * data attributes into production. Errors on warning attributes are tolerated; any other error
	 * makes the item invalid. Status changes go into itemChanges for the caller: Published after a
	 * successful copy, and an Approved status otherwise turned into Pending. Returns the
	 * validation result rather than whether the copy happened, and false on any exception.
	 */
	protected boolean validateAndPromote(String repositoryName, String productionRepositoryName,
		String id, String primaryKeyAttributes[], Hashtable item,
		HashMap oldChanges, String newPublicationStatus,
		HashMap warningAttributeMap,
		HashMap overrideAttributeMap,
		HashMap suppressedAttributeMap,
		HashMap itemChanges)
	{
			boolean isValid = true;	
			boolean isOnlyApprovalRequired = true;
			boolean promotedToProduction = false;		
			
			int overrideableErrors = 0;
			int pricingErrors = 0;
			int nonPricingErrors = 0;
			int warnings = 0;
			
			// An explicit new status wins, then the item's stored one; a status still missing
			// defaults to Modified and is recorded, a value that does not qualify for promotion.
			String publicationStatus = newPublicationStatus;
			if (publicationStatus == null)
				publicationStatus = (String)item.get("Publication Status");
			if (publicationStatus == null)
			{
				publicationStatus = "Modified";
				itemChanges.put("Publication Status", publicationStatus);
			}

			StringBuffer validationErrorMessage = new StringBuffer();

			try
			{
				
				
				// start validation
				if (debugEnabled) Debug.err.println("HelperBic.validateAndPromote:  Validating "+id+" in "+repositoryName);
				TreeMap attributeErrors = epimHelper.validateItem(repositoryName, id);

				if ( attributeErrors != null && attributeErrors.size()>0)
				{
					if (debugEnabled) Debug.err.println("HelperBic.validateAndPromote:  errors found - checking for warnings only");
					Iterator errors = attributeErrors.keySet().iterator();
					while(errors.hasNext())
					{
						String warning = "";
						String attributeName = (String)errors.next();
						String error = (String)attributeErrors.get(attributeName);
						// check for warnings instead of errors
						if (debugEnabled) Debug.err.println("HelperBic.validateAndPromote: "+repositoryName+" Item("+id+") "+attributeName+" - "+error+" warningAttributeMap="+warningAttributeMap+" warningAttribute?"+warningAttributeMap.get(attributeName));
						// An attribute in the override map is tagged OVERRIDE in the message but
						// still counts as an error unless it is also a warning attribute.
						if ( overrideAttributeMap.get(attributeName)!= null)
						{
							overrideableErrors++;
							warning = warning + "(OVERRIDE) ";
						}
							
						if ( warningAttributeMap.get(attributeName)!= null)
						{
							warnings++;
							warning = warning + "(WARNING) ";
						}
						else
						{
							nonPricingErrors++;
							isValid = false;
						}
						
						validationErrorMessage.append(attributeName+": "+warning+error+";  \n");
					}	
				}

				if (debugEnabled) Debug.err.println("HelperBic.validateAndPromote:  isValid="+isValid);

				// Key values of the staging item, used to locate or create the production record.
				HashMap primaryKey = new HashMap();
				for (int i=0;i<primaryKeyAttributes.length;i++)
					primaryKey.put(primaryKeyAttributes[i],(String)item.get(primaryKeyAttributes[i]));
										
				if (debugEnabled) Debug.err.println("HelperBic.validateAndPromote:  Retrieve existing validation error record with itemId="+id);

				HashMap itemUpdate = new HashMap();
								
				HashMap oldItem = new HashMap();
				Iterator keys = primaryKey.keySet().iterator();
				while (keys.hasNext())
				{
					String attributeName = (String) keys.next();
					String value = (String) primaryKey.get(attributeName);
					itemUpdate.put(attributeName, value);
				}
				boolean isOverride = false;
				String overrideValidation = null;

				if (debugEnabled) Debug.err.println("HelperBic.validateAndPromote:  pricingErrors="+pricingErrors+
					" nonPricingErrors="+nonPricingErrors+" overrideableErrors="+overrideableErrors);
				if (overrideValidation != null && overrideValidation.trim().equals("1"))
				{
					if (overrideableErrors == pricingErrors+nonPricingErrors)
					{
						isOverride = true;
						if (debugEnabled) Debug.err.println("HelperBic.validateAndPromote:  Override specified and overrideable");
					}
					else
					{
						if (debugEnabled) Debug.err.println("HelperBic.validateAndPromote:  Override specified, but not all errors are overrideable");
					}
				}
				
				boolean deferred = false;
				
				// check for defer/effective date
				String publicationToProductionStr = (String)item.get("Publish To Production");
				// A Publish To Production date in the future defers promotion; a blank or
				// unparseable date does not.
				if (debugEnabled) Debug.err.println("HelperBic.validateAndPromote:  Publication To Production="+publicationToProductionStr);
				if ( publicationToProductionStr != null && publicationToProductionStr.trim().length() > 0)
				{
					Date publicationToProduction = null;
					
					try
					{
						publicationToProduction = dateFormat.parse(publicationToProductionStr);
					} 
					catch (Exception e) 
					{
						Debug.err.println("HelperBic.validateAndPromote:  Unable to parse date Publish To Production: "+e.getMessage());
					}									
					if (publicationToProduction != null && publicationToProduction.after(new Date()))
					{
						if (debugEnabled) Debug.err.println("HelperBic.validateAndPromote:  Publication To Production in future - deferr promotion");
						deferred = true;
					}
				}
				
				// if valid or overriden, and approved or pending, then update production
				if ( (isValid || isOverride) 
					&& ! deferred  // not a defer
					&& (publicationStatus.equals("Approved") || publicationStatus.equals("Pending")))
				{
					// Reached only when the item is valid or overridden, not deferred, and
					// Approved or Pending.
					if (debugEnabled) 
						if (isOverride)
							Debug.err.println("HelperBic.validateAndPromote:  Item is invalid but overridden - update Production.");
						else
							Debug.err.println("HelperBic.validateAndPromote:  Item is valid - update Production.");

					HashMap copyItem = new HashMap();
					
					String[] attr = epimHelper.allAttributesForRepository(repositoryName);
					if (debugEnabled) Debug.err.println("HelperBic.validateAndPromote:  attr="+attr);
					for (int i=0;i<attr.length;i++)
					{
						String key = attr[i];
						if (epimHelper.isDataAttribute(repositoryName, key)
							&& suppressedAttributeMap.get(key)==null)
						{
							// A key present in oldChanges takes its value from there, even a null
							// one; otherwise the staging item's value is used. Suppressed and
							// non-data attributes are left out.
							String value = null;
							if (oldChanges.containsKey(key))
								value = (String)oldChanges.get(key);
							else
								value = (String)item.get(key);
							copyItem.put(key, value);
						}					
					}	
					
					if (debugEnabled) Debug.err.println("HelperBic.validateAndPromote:  copying item to repository="+productionRepositoryName+" using primary key="+primaryKey);
					StringBuffer errors = new StringBuffer();

					// A failed copy is logged and leaves publicationStatus as it was.
					promotedToProduction = epimHelper.copyItem(copyItem, productionRepositoryName, primaryKey, true, errors);
					
					if (promotedToProduction)
					{
						publicationStatus = "Published";
						itemChanges.put("Publication Status", publicationStatus);					
					}
					else
					{
						Debug.err.println("HelperBic.validateAndPromote:  failed to promote record to="+productionRepositoryName+" using primary key="+primaryKey+" - errors: "+errors);						
					}
				}
				// An item still Approved here, because it was invalid, deferred or failed to copy,
				// drops back to Pending.
				if (publicationStatus.equals("Approved"))
				{
					publicationStatus = "Pending";
					itemChanges.put("Publication Status", publicationStatus);					
				}				

			} catch (Exception e) {
				// Any exception makes the item invalid; itemChanges keeps whatever was put in
				// before the failure.
				e.printStackTrace();
				isValid = false;
				Debug.err.println("HelperBic.validateAndPromote: Unexpected error: "+e.getMessage());
			}
			
			if (debugEnabled) Debug.err.println("HelperBic.validateAndPromote: Validation isValid="+isValid);

			return isValid;
	}

	/**
	 * Copies a submitted file into the DAMDrop directory and returns action copy with startTime in
	 * milliseconds, or action error. Before copying it records the DAMMaster record's current
	 * attrLastUpdateDatetime and creationDatetime, if present, so checkAssetStatus can tell when
	 * the record changes; a line about the outcome is appended to the report file.
	 */
	public Hashtable submitAsset(NameSpace nameSpace)
	throws BICException
	{
		if (debugEnabled) Debug.err.println("Start.");
		Hashtable ht = new Hashtable();

		retrieveWorkItemProperties(nameSpace);
	 
		String fileName = getProperty("fileName");
		String filePath = getProperty("filePath");
		String reportDirectoryName = getProperty("reportDirectoryName");				
		String reportFileName = getProperty("reportFileName");
		
		FileOutputStream reportFos = null;
		
		try 
		{
			// A report name that would resolve outside the report directory is refused and the
			// report output goes nowhere.
			if (!isInsideDirectory(reportDirectoryName, reportFileName))
				throw new FileNotFoundException(reportFileName+" is outside of "+reportDirectoryName);
			reportFos = new FileOutputStream(reportDirectoryName+"/"+reportFileName, true);
		} 
		catch (FileNotFoundException e) 
		{
			Debug.err.println("Unable to open a file output stream for: "+reportDirectoryName+"/"+reportFileName+": "+e.getMessage());
		}
		
		PrintWriter report = null;
		
		if (reportFos != null)
			report = new PrintWriter(reportFos);
	
		// Writing to a discarded StringWriter lets the rest of the method print without checking
		// for a missing report file.
		if (report == null)
			report = new PrintWriter(new StringWriter());
		String[] projectionList = { "attrLastUpdateDatetime", "creationDatetime", "FileName" };
		Hashtable item = epimHelper.getItemByKey("DAMMaster", "FileName", fileName, projectionList);
		if (item != null)
		{
			String oldUpdateDatetime = (String)item.get("attrLastUpdateDatetime");
			String oldCreationDatetime = (String)item.get("creationDatetime");
			if (oldUpdateDatetime != null)
				ht.put("attrLastUpdateDatetime", oldUpdateDatetime);
			if (oldCreationDatetime != null)
				ht.put("creationDatetime", oldCreationDatetime);
				
		}

		String directoryName = servicesProperties.getConfig("DAMDrop", "unknown");

		// The file name must stay inside the drop directory; a name like ../x fails the check and
		// no copy is attempted.
		if (isInsideDirectory(directoryName, fileName)
			&& EpimUtils.copyFile(filePath, directoryName+"/"+fileName, false))
		{
			ht.put("action", "copy");
			ht.put("startTime", new Long(System.currentTimeMillis()).toString());
			report.println("Successfully copied file "+filePath+" to "+directoryName+"/"+fileName);
		}
		else
		{
			ht.put("action", "error");
			report.println("Failed to copy file from "+filePath+" to "+directoryName+"/"+fileName);
			
		}
		
		// Closing the PrintWriter also closes the stream beneath it.
		report.close();
		try 
		{
			if (reportFos != null)
				reportFos.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return ht;
	}

	/**
	 * Polls for the drop file's processing and returns action processed, timeout or wait. The file
	 * counts as processed once it has left the drop directory and the DAMMaster record has
	 * appeared or changed its update timestamp compared with the values submitAsset saved;
	 * otherwise the time elapsed since startTime is checked.
	 */
	public Hashtable checkAssetStatus(NameSpace nameSpace)
	throws BICException
	{
		if (debugEnabled) Debug.err.println("Start.");

		Hashtable ht = new Hashtable();
		String action = "wait";
		retrieveWorkItemProperties(nameSpace);
		String fileName = getProperty("fileName");
		String oldUpdateDatetime = getProperty("attrLastUpdateDatetime");
		String oldCreateDatetime = getProperty("creationDatetime");

		boolean fileProcessed = false;
		
		String reportDirectoryName = getProperty("reportDirectoryName");		
		String reportFileName = getProperty("reportFileName");
		
		FileOutputStream reportFos = null;
		
		try 
		{
			if (!isInsideDirectory(reportDirectoryName, reportFileName))
				throw new FileNotFoundException(reportFileName+" is outside of "+reportDirectoryName);
			reportFos = new FileOutputStream(reportDirectoryName+"/"+reportFileName, true);
		} 
		catch (FileNotFoundException e) 
		{
			Debug.err.println("Unable to open a file output stream for: "+reportDirectoryName+"/"+reportFileName+": "+e.getMessage());
		}
		
		PrintWriter report = null;
		
		if (reportFos != null)
			report = new PrintWriter(reportFos);
	
		if (report == null)
			report = new PrintWriter(new StringWriter());
		String directoryName = servicesProperties.getConfig("DAMDrop", "unknown");

		File submittedFile = new File(directoryName+"/"+fileName);
		// While the file is still in the drop directory it is treated as unprocessed.
		if ( ! submittedFile.exists())  // check for removal due to failure or success.
		{
			String[] projectionList = { "attrLastUpdateDatetime", "creationDatetime", "FileName" };
			Hashtable item = epimHelper.getItemByKey("DAMMaster", "FileName", fileName, projectionList);
			if (item != null)
			{
				// Processed when a creation timestamp appears where none was saved, or when an
				// update timestamp is present and either none was saved or it differs from the
				// saved one; identical timestamps mean the record has not changed yet.
				String newUpdateDatetime = (String)item.get("attrLastUpdateDatetime");
				String newCreationDatetime = (String)item.get("creationDatetime");

				if (debugEnabled) Debug.err.println("oldCreateDatetime="+oldCreateDatetime+" newCreationDatetime="+newCreationDatetime+
					" oldUpdateDatetime="+oldUpdateDatetime+" newUpdateDatetime="+newUpdateDatetime);

	
				// if datetime is not null in the new record and is null in the old indicates record showed up		
				// if update datetime does not match old value, then the file has changed
				if ( (newCreationDatetime != null && oldCreateDatetime == null) 
				||   (newUpdateDatetime!=null && (oldUpdateDatetime==null || (oldUpdateDatetime!=null && !newUpdateDatetime.equals(oldUpdateDatetime)))))
					fileProcessed = true;
			}
		}
		
		if (fileProcessed)
		{
			action = "processed";
			report.println("File "+fileName+" processed by the DAM");
			
		}
		else
		{
			// check for timeout
			boolean timeout = false;
			// Compares now minus startTime with dam.uploadTimeoutMillis, default 600000 ms (ten
			// minutes): a job started at T times out when polled at T+700000 and waits when polled
			// at T+500000. A missing or unparseable start time counts as a timeout.
			String startTimeStr = getProperty("startTime");
			long startTime = 0;
			long timeoutMillis = 0;
			try
			{
				startTime = Long.parseLong(startTimeStr);
				timeoutMillis = Long.parseLong(servicesProperties.getConfig("dam.uploadTimeoutMillis", "600000"));
				if (System.currentTimeMillis()-startTime > timeoutMillis)
				{
					timeout = true;
				}					
			}
			catch (Exception e)
			{
				report.println("Failed to parse start time: "+startTimeStr);
				timeout = true;
			}
			
			if (timeout)
			{
				action = "timeout";
				report.println("Upload of file timed out");
			}
		}
		
		report.close();
		try 
		{
			if (reportFos != null)
				reportFos.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		ht.put("action", action);
        return ht;
	}

	/**
	 * Records approve/reject decisions that an approver has entered on records. The request must
	 * name all required attributes and the approver must belong to one of approvalGroups; the
	 * selected records, given as explicit ids or a saved set, are then queried, and each record's
	 * approval attribute sets its approval state and a comment history entry. Messages go to the
	 * submitter of the last record found and, on any failure, to the approver.
	 */
	public Hashtable processGenericSaveAndSend(NameSpace nameSpace)
	throws BICException
	{
		if (debugEnabled) Debug.err.println("Start.");
		Hashtable ht = new Hashtable();

		retrieveWorkItemProperties(nameSpace);
        
		
		String id = getProperty("itemIds");
		String workflowId = getProperty("sys.workitem.uid");
		String initiator = getProperty("epimUserLoginId");
		String repositoryOperation = getProperty("repositoryOperation");
		String repositoryName = getProperty("epimRepoName");
	 	// The repository comes from epimRepoName, then repositoryName, then a lookup by
	 	// repositoryId.
	 	if ( repositoryName == null || repositoryName.trim().length()==0)
		{
			Debug.err.println("Work item property epimRepoName not defined.");
			repositoryName = getProperty("repositoryName");	
		}		
		String repositoryIdStr = getProperty("repositoryId");
	 	if ( (repositoryName == null || repositoryName.trim().length()==0)
	 	   && repositoryIdStr != null && repositoryIdStr.trim().length()>0 )
	 	{
			repositoryName = epimHelper.getRepositoryNameById(repositoryIdStr);
		}
		
		String action = "success";
		HashMap primaryKey = new HashMap();
		
		primaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);
		
		boolean isValidRequest = true;
		
		StringBuffer initiatorMessage = new StringBuffer();
		StringBuffer approverMessage = new StringBuffer();
		String initiatorEmailSubject = null;
		String approverEmailSubject = null;
		String submittedBy = null;
		
		// Each required setting that is missing adds a line to the approver's message and marks
		// the request invalid; commentHistoryAttribute alone is optional.
		String approvalStateAttribute = getProperty("approvalStateAttribute");
		if (approvalStateAttribute ==null || approvalStateAttribute.trim().length()==0)
		{
			String msg = "approvalStateAttribute not defined in WorkflowConfigHandler.properties for "+repositoryName+" - please notify your System Administrator";
			Debug.err.println(msg);
			approverMessage.append(msg+";  ");
			isValidRequest = false;
		}

		String approvalAttribute = getProperty("approvalAttribute");
		if (approvalAttribute ==null || approvalAttribute.trim().length()==0)
		{
			String msg = "approvalAttribute not defined in WorkflowConfigHandler.properties for "+repositoryName+" - please notify your System Administrator";
			Debug.err.println(msg);
			approverMessage.append(msg+";  ");
			isValidRequest = false;
		}

		String approvalCommentAttribute = getProperty("approvalCommentAttribute");

		if (approvalCommentAttribute ==null || approvalCommentAttribute.trim().length()==0)
		{
			String msg = "approvalCommentAttribute not defined in WorkflowConfigHandler.properties for "+repositoryName+" - please notify your System Administrator";
			Debug.err.println(msg);
			approverMessage.append(msg+";  ");
			isValidRequest = false;
		}
		
		// When it is null no history is written; a blank value only logs here.
		String commentHistoryAttribute = getProperty("commentHistoryAttribute");
		if (commentHistoryAttribute ==null || commentHistoryAttribute.trim().length()==0)
		{
			String msg = "commentHistoryAttribute not defined in WorkflowConfigHandler.properties for "+repositoryName+" - please notify your System Administrator";
			Debug.err.println(msg);
		}
		
		String initiatorAttribute = getProperty("initiatorAttribute");
		if (initiatorAttribute ==null || initiatorAttribute.trim().length()==0)
		{
			String msg = "initiatorAttribute not defined in WorkflowConfigHandler.properties for "+repositoryName+" - please notify your System Administrator";
			Debug.err.println(msg);
			approverMessage.append(msg+";  ");
			isValidRequest = false;
		}
		
		String notifyInitiatorOfApproval = getProperty("notifyInitiatorOfApproval");
		if (notifyInitiatorOfApproval ==null || notifyInitiatorOfApproval.trim().length()==0)
		{
			String msg = "notifyInitiatorOfApproval not defined in WorkflowConfigHandler.properties for "+repositoryName+" - please notify your System Administrator";
			Debug.err.println(msg);
			approverMessage.append(msg+";  ");
			isValidRequest = false;
		}
		
		String approvalGroups = getProperty("approvalGroups");
		if (approvalGroups ==null || approvalGroups.trim().length()==0)
		{
			String msg = "approvalGroups not defined in WorkflowConfigHandler.properties for "+repositoryName+" - please notify your System Administrator";
			Debug.err.println(msg);
			approverMessage.append(msg+";  ");
			isValidRequest = false;	
		}
		
		if (debugEnabled) Debug.err.println("repositoryName="+repositoryName+" initiator="+initiator+" approvalStateAttribute="+
			approvalStateAttribute+" approvalAttribute="+approvalAttribute+" approvalCommentAttribute="+approvalCommentAttribute +
			" commentHistoryAttribute="+commentHistoryAttribute+
			" initiatorAttribute="+initiatorAttribute+" notifyInitiatorOfApproval="+notifyInitiatorOfApproval+
			" approvalGroups="+approvalGroups+" isValidRequest="+isValidRequest);

		String[] projectionList = null;

		// A repository that yields no attribute list is rejected before any database work.
		if (isValidRequest)
		{

			// get attributes for this repository
			projectionList = epimHelper.allAttributesForRepository(repositoryName);
			if (projectionList == null)
			{
				String msg = "Repository "+repositoryName+" specified in WorkFlowHandlerConfig.properties is not valid."; 
				Debug.err.println(msg);
				approverMessage.append(msg+";  ");
				isValidRequest = false;
			}
		}
		
		if (isValidRequest)
		{
	  		// The initiator here is the acting approver; their group names are collected for the
	  		// membership test.
	  		HashMap initiatorRoles = new HashMap();
	  		Group[] groups = epimHelper.getGroupsForUser(initiator);
	  		if(groups != null)
	  		{
	  			for(int g = 0; g < groups.length; g++)
	  			{
	  				initiatorRoles.put(groups[g].getName(),"Y");
	  			}
	  		}
		
			if (debugEnabled) Debug.err.println("Initiator="+initiator+" assigned to: "+initiatorRoles);

			
			// determine if initiator is assigned to the appropriate group

			// trim double quotes and split assigned groups
			String[] approverGroups = approvalGroups.replaceAll("\\\"","").split(",");

			// approvalGroups has its double quotes stripped and is split on commas without
			// trimming, so "A","B" matches groups A and B, while A, B would need a group whose
			// name starts with a space.
			boolean noGroupMatch = true;
			int i = 0;
			while (i<approverGroups.length)
			{
				if (debugEnabled) Debug.err.println("Checking group "+approverGroups[i]);

				if (initiatorRoles.get(approverGroups[i]) != null)
				{
					if (debugEnabled) Debug.err.println("Match found");
					noGroupMatch = false;
					break;
				}
				i++;
				
			}
			if (noGroupMatch)
			{
				String msg = "Must be a member of one of the following groups to approve a record: "+approvalGroups; 
				Debug.err.println(msg);
				approverMessage.append(msg+";  ");
				isValidRequest = false;
			}

		}
		if (isValidRequest)
		{
			// Borrowed for the rest of this branch and returned to the pool at its end.
			DBQuery dbQuery = dbQueryPool.getQuery();
	
			// check staging for approval
			String savedSetName = getProperty("savedSetName");
			String savedSetId = getProperty("savedSetId");
			// A saved set given only by id is resolved to its name, which is also stored in
			// properties for later calls on this instance.
			if ( (savedSetName == null || savedSetName.trim().length()==0)
			   && savedSetId != null && savedSetId.trim().length()>0)
			{
				savedSetName = epimHelper.getSavedSetNameForId(repositoryName, savedSetId);
				if (savedSetName != null)
				{
					properties.put("savedSetName", savedSetName);
				}
				else
				{
					Debug.err.println("Failed to identify saved set name for id="+savedSetId+" in repository="+repositoryName);
				}
			}
			long[] ids = null;
			
			StringBuffer sql = new StringBuffer();
			StringBuffer where = new StringBuffer();
			
			if (id == null || id.trim().length()==0)
			{
				approverMessage.append("Saved Set: "+savedSetName+"\n");
			}
			else
			{
				approverMessage.append("Selected records (IDs): "+id+"\n");
			}
			boolean hasErrors = false;
			// Selects the internal record id and the view column of each primary key attribute
			// from the repository's table, aliased s.
			sql.append("SELECT s."+dbQuery.identifiers("InternalRecordId"));
			
			Iterator keys = primaryKey.keySet().iterator();
			while (keys.hasNext())
			{
				String attributeName = (String) keys.next();
				sql.append(", s."+dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, attributeName)));
			}

			sql.append(" FROM "+dbQuery.identifiers(repositoryName)+" s ");

			// Without ids the rows come from the saved set filter, with the repository and saved
			// set names escaped as string literals; with ids, everything but digits and commas is
			// removed, so 12, 15x becomes 12,15 inside the IN list.
			if (id == null || id.trim().length()==0)
			{
				sql.append(" JOIN "+dbQuery.identifiers("SavedSetFilter")+" f");
				sql.append(" ON s."+dbQuery.identifiers("InternalRecordId")+" = f.item_id");
				where.append(" WHERE f."+dbQuery.identifiers("RepositoryName")+" = '"+escapeSqlLiteral(repositoryName)+"'");
				where.append(" AND f."+dbQuery.identifiers("SavedSetName")+" = '"+escapeSqlLiteral(savedSetName)+"'");
			}
			else
			{
				// only digits and commas are allowed in the ID list
				where.append(" WHERE s."+dbQuery.identifiers("InternalRecordId")+" IN ("+id.replaceAll("[^0-9,]", "")+")");				
			}

			sql.append(where);
			
			dbQuery.setSql(sql.toString());
			if (debugEnabled) Debug.err.println("Get selected SKUs SQL="+dbQuery.getSql());

			try
			{								
				DBResultSet results = dbQuery.executeQuery();
				if (results!= null)
				{
					if (debugEnabled) Debug.err.println("Found "+results.getRowCount()+" Records");
					approverMessage.append(results.getRowCount()+" records selected for approve/reject processing\n");
					// The same primaryKey map is refilled from each row before the item lookup, so
					// it holds the current row's key values.
					while(results.next())
					{
						keys = primaryKey.keySet().iterator();
						while (keys.hasNext())
						{
							String attributeName = (String) keys.next();
							String value = results.getString(epimHelper.viewNameForAttribute(repositoryName, attributeName));							
							primaryKey.put(attributeName, value);
						}
	
				
						HashMap update = new HashMap();
						approverMessage.append("Processing item: "+primaryKey);
								   
						Hashtable item = null;
						if (projectionList != null && projectionList.length> 0)
						{
							if (debugEnabled) Debug.err.println("Looking for record: "+primaryKey+" in "+repositoryName);
							item = epimHelper.getItemByKey(repositoryName, primaryKey, projectionList);
						
						}

						if (debugEnabled) Debug.err.println("item="+item);

						if (item != null)
						{
							submittedBy = (String)item.get(initiatorAttribute);
							String approved = (String)item.get(approvalAttribute);
							String approvalComment = (String)item.get(approvalCommentAttribute);
							if (approvalComment==null) approvalComment="";
							String commentHistory = null;
							if (commentHistoryAttribute != null)
							{
								commentHistory = (String)item.get(commentHistoryAttribute);
							}
							if (commentHistory == null) commentHistory = "";
							if (debugEnabled) Debug.err.println("submittedBy="+submittedBy+
								" approved="+approved+" approvalComment="+approvalComment);
								
							// Yes in any case approves; No rejects only with a comment, otherwise
							// the approver is told a reason is needed and the record is left
							// alone; any other value, or a blank one, fails with a message.
							if (approved != null && approved.trim().length()>0)
							{
								if (approved.equalsIgnoreCase("Yes"))
								{
									// notifyInitiatorOfApproval must be exactly Yes for approvals
									// to be reported to the submitter; rejections with a comment
									// are always reported.
									if (notifyInitiatorOfApproval.equals("Yes"))
									{
										if (debugEnabled) Debug.err.println("Change approved.");
										initiatorEmailSubject = "Change Approved";
										initiatorMessage.append("Repository: "+repositoryName+" Item="+primaryKey);	
										initiatorMessage.append("\nItem approved by "+initiator+"\n");	
										if (approvalComment.trim().length()>0)
											initiatorMessage.append("\nComments:"+approvalComment);
									}
									update.put(approvalStateAttribute, "Approved");
									if (commentHistoryAttribute != null)
									{
										// Newest entry first: a prior history H becomes <time>:
										// Approved by: <login>: <comment>|H, with no separator
										// when the history was empty.
										if (commentHistory.length() > 0)
											commentHistory = "|"+commentHistory;
										commentHistory = lastModifiedByDateFormat.format(new Date())+": Approved by: "+initiator+": "+approvalComment+commentHistory;
										update.put(commentHistoryAttribute, commentHistory);
									}									
								}
								else if (approved.equalsIgnoreCase("No"))
								{
									if (debugEnabled) Debug.err.println("Change not approved.");
									if (approvalComment.trim().length() > 0)
									{
										initiatorMessage.append("Repository: "+repositoryName+" Item="+primaryKey);	
										initiatorMessage.append("\nChange rejected by "+initiator+": "+approvalComment);	
										initiatorEmailSubject = "Change Rejected";							
										update.put(approvalStateAttribute, "Rejected");
										if (commentHistoryAttribute != null)
										{
											if (commentHistory.length() > 0)
												commentHistory = "|"+commentHistory;
											commentHistory = lastModifiedByDateFormat.format(new Date())+": Rejected by: "+initiator+": "+approvalComment+commentHistory;
											update.put(commentHistoryAttribute, commentHistory);
										}		
									}
									else
									{
										if (debugEnabled) Debug.err.println("Change rejection missing comment.");
										approverMessage.append("\nReason for rejection must be specified.");
										approverEmailSubject = "Appvroval Failed";
									}
								}
								else
								{
									Debug.err.println("Approval ("+approvalAttribute+"="+approved+" not set correctly.");
									approverMessage.append("\nMust set "+approvalAttribute+" to "+"Yes"+" or "+"No");
									approverEmailSubject = "Appvroval Failed";
								}
							}
							else
							{
								Debug.err.println("Approval attribute: "+approvalAttribute+" not set.");
								approverMessage.append("\nSave and Send rejected - approval attribute: "+approvalAttribute+" not set.");
								approverEmailSubject = "Appvroval Failed";
							}
						}
						else
						{
							// A row whose item lookup fails marks the run failed but does not stop
							// later rows.
							Debug.err.println("Could not find item.");
							approverMessage.append("\nCould not find item.");
							approverEmailSubject = "Approval Failed";
						}
						// Only records with a decided state are written; a failed write is
						// reported to the approver.
						if (update.size() > 0)
						{
							StringBuffer errors = new StringBuffer();
							if ( ! epimHelper.updateItemByKey(repositoryName, primaryKey, update, false, false, errors))
							{
								approverMessage.append("\nFailed to update item: "+primaryKey+" in repository "+repositoryName+": "+errors);
								approverEmailSubject = "Approval Failed";
							}
						}
					}
				}
				else
				{
					Debug.err.println("Failed to retrieve items.");
					approverMessage.append("Failed to retrieve items");
					approverEmailSubject = "Approval Failed";
				}
			}
			catch (Exception e)
			{
				Debug.err.println("Failed to query repository: "+repositoryName+": "+e.getMessage());
				approverMessage.append("Failed to query repository: "+repositoryName+": "+e.getMessage());
				e.printStackTrace();
				approverEmailSubject = "Approval Failed";
				// On an exception the query is closed and then still handed back to the pool.
				dbQuery.close();
			}
			dbQueryPool.freeQuery(dbQuery);
		}
		else
		{
			approverEmailSubject = "Invalid Approval Request";						
		}
				
		
		// The submitter comes from the last record read; without one, or without an address for
		// it, default.email is used and the message says so.
		if ( initiatorEmailSubject != null)
		{
			String emailTo = null;
			if (submittedBy != null)
				emailTo = emailUtil.getEmailAddressForLogin(submittedBy);
			else
				initiatorMessage.append("\nSubmitting User unkonwn\n"); 
			if (emailTo == null || emailTo.trim().length()==0)
			{
				emailTo = servicesProperties.getConfig("default.email");
				initiatorMessage.append("\nEmail address not defined - using default.");
			}
			
			if (debugEnabled) Debug.err.println("Sending e-mail to submitter: "+emailTo+" = "+initiatorEmailSubject+"/"+initiatorMessage);

			emailUtil.saveEmail(emailTo, initiatorEmailSubject, initiatorMessage.toString());				
		}

		// The approver mail is sent only when a failure subject was set, so a clean run sends no
		// approver mail.
		if (approverEmailSubject != null)
		{
			String emailTo = emailUtil.getEmailAddressForLogin(initiator);

			if (emailTo == null || emailTo.trim().length()==0)
			{
				emailTo = servicesProperties.getConfig("default.email");
				approverMessage.append("\nEmail address not defined for approver: "+initiator+" - using default.");
			}
			
			if (debugEnabled) Debug.err.println("Sending e-mail to approver: "+emailTo+" = "+approverEmailSubject+"/"+approverMessage);

			emailUtil.saveEmail(emailTo, approverEmailSubject, approverMessage.toString());				
		}
		
		return ht;
	}	

	// true if directoryName/fileName resolves to a location below directoryName
	private boolean isInsideDirectory(String directoryName, String fileName)
	{
		try
		{
			// String.valueOf turns a null directory into the text null rather than failing.
			String basePath = new File(String.valueOf(directoryName)).getCanonicalPath();
			String targetPath = new File(directoryName+"/"+fileName).getCanonicalPath();
			// The trailing separator prevents a sibling such as /data/drop2 from passing as inside
			// /data/drop.
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return targetPath.startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	// doubles single quotes for use inside an SQL string literal
	private String escapeSqlLiteral(String value)
	{
		// null stays null; concatenated into the query it becomes the text null.
		if (value == null)
			return null;
		return value.replace("'", "''");
	}

	/**
	 * Returns the repository's primary key map with each key attribute filled from the item whose
	 * itemId is id. The key names come from getPrimaryKeyForRepository, are fetched in one
	 * getItemByKey call, and are written back into that same map; when the item is not found the
	 * map keeps the values it already held, and a null or empty key map is returned as is.
	 */
	public HashMap getPrimaryKeyForItem(String id, String repositoryName)
	{
		HashMap primaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);
		if (primaryKey != null && primaryKey.size() >0 )
		{
			String[] projectionList = new String[primaryKey.size()];
			int index = 0;
			Iterator keys = primaryKey.keySet().iterator();
			while (keys.hasNext())
			{
				String key = (String) keys.next();
				projectionList[index++] = key;
			}
			Hashtable item = epimHelper.getItemByKey(repositoryName, "itemId", id, projectionList);
			if (item!= null)
			{
				// the key values only: the item also holds its itemId
				for (int i=0;i<projectionList.length;i++)
					primaryKey.put(projectionList[i], item.get(projectionList[i]));
			}
			else
			{
				Debug.err.println("HelperBic.getPrimaryKeyForItem: Did not find record for itemId="+id);
			}
		}
		return primaryKey;
	}
	
	/**
	 * Variable names are stored as the namespace gives them, so a dotted name such as
	 * sys.workitem.uid is looked up as sys_workitem_uid; a missing key returns null.
	 */
	public String getProperty(String key)
	{
		return (String)properties.get(key.replace('.', '_'));
	}
	
	/**
	 * Same lookup as the one-argument form, with defaultValue replacing a null result.
	 */
	public String getProperty(String key, String defaultValue)
	{
		String value = (String)properties.get(key.replace('.', '_'));
		if (value == null)
		{
			value = defaultValue;	
		}
		return value;	
	}
    
	/**
	 * Copies every namespace variable into properties under its own name. Each value must be a
	 * String or null, since it is cast; a variable whose value cannot be read is printed and
	 * stored as null.
	 */
	public void retrieveWorkItemProperties(NameSpace nameSpace)
	{
		String[] variables = nameSpace.getVariableNames();
		for (int i=0;i<variables.length;i++)
		{
			String value = null;
			try 
			{
				value = (String)nameSpace.getVariable(variables[i]);
			} 
			catch (UtilEvalError e) 
			{
				e.printStackTrace();
			}
			properties.put(variables[i], value);
		}
	}
	
	/**
	 * Returns the email server settings for the workflow's mail step; the password is decrypted
	 * when possible, otherwise passed on as configured, and an unset password becomes an empty
	 * string.
	 */
	public Hashtable loadProperties(NameSpace nameSpace)
	{
		Hashtable ht = new Hashtable();
		
		retrieveWorkItemProperties(nameSpace);
			
		String emailServer = servicesProperties.getConfig("email.server", "UNKNOWN");
		String emailUser = servicesProperties.getConfig("email.userName", "UNKNOWN");
		String emailPassword = servicesProperties.getConfig("email.password");
		if (emailPassword != null && emailPassword.length() > 0)
		{
			try
			{
				String decryptedPassword = CryptoUtility.decrypt(emailPassword);
				if (decryptedPassword != null) emailPassword = decryptedPassword;
			}
			catch (Exception e)
			{
			}
		}
		if (emailPassword == null) emailPassword = "";
		
		String emailFrom = servicesProperties.getConfig("email.from", "UNKNOWN");						
		String emailNotice = servicesProperties.getConfig("email.notice","");
		String emailCC = servicesProperties.getConfig("email.CC","");

		ht.put("email.server", emailServer);
		ht.put("email.userName", emailUser);
		ht.put("email.userPassword", emailPassword);
		ht.put("email.CC", emailCC);
		ht.put("email.from", emailFrom);						
		ht.put("email.notice", emailNotice);
				
		return ht;
	}
    
	/**
	 * Sets status to an error text unless exactly one attachment is reported, otherwise to
	 * att.0.status, or OK when that is absent. Example: att_numberOfFiles 2 gives Found 2
	 * attachments.  There should be only 1. A missing or non-numeric count leaves 0, so the count
	 * message replaces the parse message.
	 */
	public Hashtable verifyAttachment(NameSpace nameSpace)
	{
		Hashtable ht = new Hashtable();
		
		retrieveWorkItemProperties(nameSpace);
	    
		String id = getProperty("jobId");
		String att_numberOfFiles = getProperty("att.numberOfFiles");
		String att_0_status = getProperty("att.0.status");
		String error = "";
		int numberOfAttachments = 0;

		try
		{
			numberOfAttachments = Integer.parseInt(att_numberOfFiles);
		}
		catch (Exception e)
		{
			error = "Could not get attachment info: "+e.getMessage();
		}
		
		if (numberOfAttachments != 1)
		{
			error = "Found "+numberOfAttachments+" attachments.  There should be only 1.";
		}
		
		String status = "OK";
		if (att_0_status != null)
			status = att_0_status;
	
		if (error.length() > 0)
			status = error;
		ht.put("status", status);
	
		return ht;
	
	}
	
	/**
	 * Prints to standard output rather than Debug.err, and rereads debug.enabled on every call
	 * with an exact, case-sensitive match.
	 */
	void logDebugMsg(String message)
	{
		boolean debugEnabled = ServicesProperties.getInstance().getConfig("debug.enabled", "false").equals("true");
		if (debugEnabled)
			System.out.println(message);
	}
	
	/**
	 * Resolves a login for a user name: a null name uses default.userName, and an unresolved login
	 * uses default.login, with the literal not found when either setting is absent.
	 */
	private String getLoginForUser(String userName)
	{
		String login = null;
		if (userName == null)
		{
			userName = ServicesProperties.getInstance().getConfig("default.userName","not found");
		}
		login = emailUtil.getLoginForName(userName);

		if (login == null)
		{
			login = ServicesProperties.getInstance().getConfig("default.login","not found");			  
		}
		
		return login;
	}
	
	/**
	 * Returns the item's workflow status code and last changer. The status is taken from a work
	 * item property named WorkFlowPost followed by the item id when present, else from the item's
	 * stored WorkFlowPost; any value other than 0, 1, 2 or 3, and a missing item, yields 0.
	 * Example: with property WorkFlowPost1234 set to 2, item 1234 reports 2 whatever the
	 * repository holds.
	 */
	private HashMap getWorkflowStatus(String repositoryName, HashMap primaryKey)
	{
		HashMap statusMap = new HashMap();
		String status   = "0"; 
		String changedBy = null;
		String itemId = null;
		
		String projectionList[] = { "WorkFlowPost", "Last Changed By", "itemId"};

		
		Hashtable item = epimHelper.getItemByKey(repositoryName, primaryKey, projectionList);			
		if (debugEnabled) Debug.err.println("HelperBic.getWorkflowStatus: item="+item);

		if (item != null)
		{	
		    itemId = (String)item.get("itemId");
			status   = getProperty("WorkFlowPost"+itemId);      
			
			if (debugEnabled) Debug.err.println("HelperBic.getWorkflowStatus: status (wi)="+status);
			if (status == null)
				status   = (String)item.get("WorkFlowPost");      

			changedBy =(String)item.get("Last Changed By");
            if (debugEnabled) Debug.err.println("HelperBic.getWorkflowStatus: status="+status+" changedBy="+changedBy);

		}
    	if (status==null || ! (status.equals("1") || status.equals("2") || status.equals("3") || status.equals("0")))
			status = "0";
		
		if (debugEnabled) Debug.err.println("HelperBic.getWorkflowStatus: final status="+status);

		statusMap.put("WorkFlow Status", status);
		statusMap.put("Last Changed By", changedBy);
		
		return statusMap;	
	}

	/**
	 * Formats a key map as name=value pairs joined by a semicolon and a space, e.g. Code=A1;
	 * Region=N, with empty text for null values and a fixed message for a null map; order follows
	 * HashMap iteration.
	 */
	private String formatPrimaryKey(HashMap primaryKey)
	{
		StringBuffer formattedKey = new StringBuffer();
		
		if (primaryKey != null)
		{
		    Iterator keys = primaryKey.keySet().iterator();
		    while(keys.hasNext())
		    {
		    	String key = (String)keys.next();
		    	String value = (String)primaryKey.get(key);
		    	if (key == null) key = "keynotdefined";
		    	if (value == null) value = "";
		    	if (formattedKey.length()>0)
		    		formattedKey.append("; ");
		    	formattedKey.append(key+"="+value);
		    }
		}
		else
		{
			formattedKey.append("primaryKey not defined");
		}
		
	    return formattedKey.toString();		
	}
	
	/**
	 * Builds the warning set for a repository from warningAttributes.<repository> on first request
	 * and caches it, empty when the setting is absent, so later calls skip the configuration
	 * lookup.
	 */
	private HashMap getWarningMap(String repositoryName)
	{
		HashMap map = (HashMap)warningMaps.get(repositoryName);
		if (map == null)
		{
			map = new HashMap();
		    String mapStr = servicesProperties.getConfig("warningAttributes."+repositoryName);
		    if (mapStr != null && mapStr.length() > 0)
		    {
		    	// Names are not trimmed, so the list must be written without spaces after the
		    	// commas.
		    	String[] attributes = mapStr.split(",");
		    	if (attributes != null)
		    	{
		    		for (int i=0;i<attributes.length;i++)
		    		{
		    			map.put(attributes[i], "Y");
		    		}
		    	}
		    }
		    warningMaps.put(repositoryName, map);
		}
		return map;
	}

	/**
	 * Returns the number before the first underscore of a token such as 1234_0, or 0 when that
	 * part is not numeric. Every token must contain an underscore: without one, indexOf returns -1
	 * and substring throws StringIndexOutOfBoundsException.
	 */
	private long extractItemId(String idStr)
	{
		int uIndex = idStr.indexOf("_");
		long id = 0;
		idStr = idStr.substring(0, uIndex);
		try
		{
			id = Long.parseLong(idStr);
		}
		catch (Exception e)
		{
		}

		return id;

	}

	/**
	 * Returns the number after the first underscore, e.g. 1 for 1234_1, or 0 when that part is
	 * missing or non-numeric, so a token 1234_ selects the first repository name.
	 */
	private int extractRepositoryIndex(String idStr)
	{
		int uIndex = idStr.indexOf("_");
		int repositoryIndex = 0;
		String repositoryStr = idStr.substring(uIndex+1);
		idStr = idStr.substring(0, uIndex);
		try
		{
			repositoryIndex = Integer.parseInt(repositoryStr);
		}
		catch (Exception e)
		{
		}

		return repositoryIndex;

	}


}
