/*
 * Runs after a portal item is created or updated and drives its portal status workflow. A create,
 * or an update with attribute differences, marks the item Submitted - Request Pending with
 * submitter and time. An update without differences moves a Requires Review item to Reviewed.
 * Change-notification results are merged in, and in the DAMMaster repository the trigger also
 * keeps the original file name and deletes a still-pending item left under an older file name. Any
 * changes are then written to the item, and a record describing the change is created in the
 * Portal_Changes table; items last changed by the "system" login are skipped entirely.
 */
package com.mitevan.services.portal;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.BaseExternalFunction;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.services.changenotification.ChangeNotificationTrigger;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.BsessionEpimHelper;
import com.mitevan.services.util.EpimHelper;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;

public class PortalDamCalloutTrigger  extends BaseExternalFunction {
	
	protected static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	protected static final boolean debugEnabled = servicesProperties.getConfig("debug.enabled","true").equalsIgnoreCase("true");
	protected boolean initFlag=false;
	protected SimpleDateFormat timestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
	protected static EpimHelper epimHelper = EpimHelper.getInstance();
	/**
	 * Computed once at class load, and used as the attribute list when fetching a DAMMaster item
	 * by file name.
	 */
	protected static final String[] damMasterProjectionList = epimHelper.allAttributesForRepository(Portal.DAM_INTERNAL_MODE_DAMMASTER);

	
	public void doWork(String repositoryName, long itemId, int action, ItemObject currentItem, List diffList, Session hibernateSession, Connection conn)
			throws Exception {
		if (debugEnabled) {
			appLogger.severe("PortalDamCalloutTrigger.doWork: Trigger for repository=" + repositoryName + " itemId=" + itemId + " action=" + action);
		}

		if (!this.initFlag)

		// initialize if called for the first time
		{
			this.initFlag = true;
		}

		CustomRepositoryItem itemData = (CustomRepositoryItem) currentItem;

		Bsession bSession = EpimCustomHelper.getAdminBsession();
		itemData.setCurSession(bSession);

		HashMap itemChanges = new HashMap();
		
		String lastModifiedBy = itemData.getLastUpdateByLogin();

		BsessionEpimHelper bsessionEpimHelper = BsessionEpimHelper.getInstance(bSession, conn, hibernateSession);

		HashMap diffMap = ChangeNotificationTrigger.getCurDiffMap(diffList);
		
		//Ignore any item last modified by the system user
		if (lastModifiedBy!=null && lastModifiedBy.equals("system")) {
			// Returns before any lookup or write, so changes made under the "system" login produce
			// no status change or Portal_Changes record.
			return;
		}
		
		//get the PK attribute names
		HashMap primaryKey = epimHelper.getPrimaryKeyForRepository(repositoryName);
		Iterator attr = primaryKey.keySet().iterator();
		 
		//Get the PK values
		while(attr.hasNext()) {
			 String attributeName = (String) attr.next();
			 String value = itemData.getDataByFormatAttrName(attributeName);
			 primaryKey.put(attributeName, value);
		}

		String portalStatus = itemData.getDataByFormatAttrName(Portal.ATTR_PORTAL_STATUS);
		
		// A missing status is treated as Approved, so such an item can never take the Requires
		// Review branch.
		if (portalStatus == null) {
			portalStatus = Portal.PORTAL_STATUS_APPROVED;
		}
		
		//Identify the portal member that is associated with this item
		String[] portalMemberAttributes = epimHelper.getAttributesWithProperty(repositoryName,Portal.IS_PORTAL_MEMBER_IDENTIFIER, "true");
		// Only the first attribute flagged as the member identifier is read; if none is flagged,
		// or its value is null, a fixed placeholder string is used.
		String portalMember = "uknown";
		if (portalMemberAttributes != null && portalMemberAttributes.length > 0 ) {
			portalMember = itemData.getDataByFormatAttrName(portalMemberAttributes[0]);
			if (portalMember == null) {
				portalMember = "unkonwn";
			}
		}
		 
		// Kept when no branch below sets a message; e.g. an update without differences on an
		// Approved item still produces a record with this text if change notifications return
		// entries.
		String portalChangeMessage = "unknown action for: " + primaryKey;
		
		

		//0 = create, 1 = update
		if ((action == 0) || (action == 1))
		{
			// The create and update-with-differences branches write the same four entries; only
			// the message text differs.
			if (action == 0) {
				
				   itemChanges.put(Portal.ATTR_PORTAL_STATUS, Portal.PORTAL_STATUS_SUBMITTED_REQUEST_PENDING);
				   portalChangeMessage = "New record: " + primaryKey + " submitted for review.";
				   
				   if (lastModifiedBy == null)
				    {
				      lastModifiedBy = "unknown";
				    }
				   itemChanges.put(Portal.ATTR_PORTAL_MODIFIED_BY, lastModifiedBy);
				   itemChanges.put(Portal.ATTR_PORTAL_MODIFIED_DATETIME, timestampFormat.format(new Date()));
				   itemChanges.put(Portal.ATTR_PORTAL_PENDING_APPROVAL_SUBMITTED_BY, lastModifiedBy);
				   itemChanges.put(Portal.ATTR_PORTAL_PENDING_APPROVAL_DATETIME, timestampFormat.format(new Date()));
				   
			} else if (action == 1) {
				
				if ((diffList != null) && (diffList.size() > 0))
				{

					itemChanges.put(Portal.ATTR_PORTAL_STATUS, Portal.PORTAL_STATUS_SUBMITTED_REQUEST_PENDING);
					
					portalChangeMessage = "Record: " + primaryKey + " submitted for review.";
					   
					
					
					if (lastModifiedBy == null)
					{
						lastModifiedBy = "unknown";
					}
					itemChanges.put(Portal.ATTR_PORTAL_MODIFIED_BY, lastModifiedBy);
					itemChanges.put(Portal.ATTR_PORTAL_MODIFIED_DATETIME, timestampFormat.format(new Date()));
					itemChanges.put(Portal.ATTR_PORTAL_PENDING_APPROVAL_SUBMITTED_BY, lastModifiedBy);
					itemChanges.put(Portal.ATTR_PORTAL_PENDING_APPROVAL_DATETIME, timestampFormat.format(new Date()));
					
				} else if (portalStatus.equals(Portal.PORTAL_STATUS_REQUIRES_REVIEW)) {
					// requires review reviewed
					itemChanges.put(Portal.ATTR_PORTAL_STATUS, Portal.PORTAL_STATUS_REVIEWED);
					
					// The reviewer is the item's last login, and the pending-approval fields are
					// left as they were.
					portalChangeMessage = "Record: " + primaryKey + " has been reviewed.";
					
					if (lastModifiedBy == null)
					{
						lastModifiedBy = "unknown";
					}
					itemChanges.put(Portal.ATTR_PORTAL_REVIEWED_BY, lastModifiedBy);
					itemChanges.put(Portal.ATTR_PORTAL_REVIEWED_DATETIME, timestampFormat.format(new Date()));
					
					
				}
			
			}
			
			//cover all diff records
	 		HashMap temp = ChangeNotificationTrigger.processChangeNotifications(repositoryName, itemId, itemData, action, bsessionEpimHelper, diffMap);  
	 		// Merged after the workflow entries, so returned values with the same keys replace
	 		// them.
	 		itemChanges.putAll(temp);
		}

			
			//DAM master 
			if (repositoryName.equals(Portal.DAM_INTERNAL_MODE_DAMMASTER)) {
				
				if (action == 0 || action == 1) {
					
					//Store the original file name
					String originalFileName = itemData.getDataByFormatAttrName(Portal.ATTR_ORIGINAL_FILE_NAME);
					String fileName = itemData.getDataByFormatAttrName("FileName");
					
					// if no original - set it to file name 
					if (originalFileName == null || originalFileName.trim().length() == 0) {
						// The first time the original file name is blank it is set to the current
						// file name, and later runs keep it.
						itemChanges.put(Portal.ATTR_ORIGINAL_FILE_NAME, fileName);
						
					} else if (!originalFileName.equals(fileName)) {						
						// original and file names are different, check for an object with that file name in the DAM_MASTER	and if it exists
						// and it is in request pending - delete it.
						
						//get the item using the file name.
						Hashtable damMasterItem = epimHelper.getItemByKey(Portal.DAM_INTERNAL_MODE_DAMMASTER, "FileName", originalFileName, damMasterProjectionList);
						//check to see if record exists	with the old file name
						if (damMasterItem != null) {
							// check the portal status - if pending delete
							String originalPortalStatus = (String) damMasterItem.get(Portal.ATTR_PORTAL_STATUS);
							// The older item is deleted only while it is still Submitted - Request
							// Pending or Submitted - Request in Progress; approved or reviewed
							// items are kept.
							if (originalPortalStatus != null && (originalPortalStatus.equals(Portal.PORTAL_STATUS_SUBMITTED_REQUEST_IN_PROGRESS) || originalPortalStatus.equals(Portal.PORTAL_STATUS_SUBMITTED_REQUEST_PENDING))) {
								// Stays 0 when the ID is missing or unparsable, which skips the
								// delete below.
								long id= 0;
								
								try {
									String idStr = (String) damMasterItem.get("itemId");
									id = Long.parseLong(idStr);
								} catch (Exception e) {
									appLogger.severe("Failed to parse ID for FileName=" + originalFileName) ;
								}
								
								if (id > 0) {
									//delete.
									StringBuffer errors = new StringBuffer();
									
									// Deletes from repositoryName, which equals DAMMaster inside
									// this block; a failed delete is only logged.
									if (epimHelper.deleteItem(repositoryName, id, errors) == false) {
										appLogger.severe("Failed to delete " + originalFileName + ": " + errors);
									}
								}
							}
						}	
					}
				}
				
					
				
			}
			


	  //save the updates
		try
		{
			// The Portal_Changes record is created only when the item itself received changes.
			if (itemChanges.size() > 0)
			{
				if (debugEnabled)
				{
					appLogger.severe("PortalDamCalloutTrigger.doWork: Updating Portal Status...");
				}
				// The item is updated before the change record is created, so a failure while
				// creating the record leaves the item already changed.
				itemData.updateItemDataByFormatAttrHash(itemChanges, false);
				
				//send a portal change message
				HashMap update = new HashMap();
		   
		   		update.put(Portal.ATTR_PORTAL_SEND_DATETIME, timestampFormat.format(new Date())); 
		   		update.put(Portal.ATTR_PORTAL_SEND_LEVEL, "1");
		   		update.put(Portal.ATTR_PORTAL_SEND_MESSAGE, portalChangeMessage);
		   		
		   		// lastModifiedBy is still null here when no workflow branch replaced it, e.g. a
		   		// DAMMaster rename on an update without differences.
		   		update.put(Portal.ATTR_PORTAL_PENDING_APPROVAL_SUBMITTED_BY, lastModifiedBy);
		   		update.put(Portal.ATTR_PORTAL_MEMBER, portalMember);
		   		update.put(Portal.ATTR_REPOSITORY_NAME, repositoryName);
		   	
		   		StringBuffer errors = new StringBuffer();
		   		
		   		if (debugEnabled) {
		   			appLogger.severe("update="+update);
		   		}
		   		
		   		// A return value of zero or less is treated as failure and logged with the
		   		// collected errors.
		   		if (epimHelper.createItem(Portal.PORTAL_CHANGES, update, errors) <= 0) {
		   			appLogger.severe("Failed to save portal changes: " + update + ": " + errors);
		   		}
			}
		}
		catch (Exception ex)
		{
			// Exceptions are logged rather than rethrown, so a failed save does not propagate out
			// of the trigger.
			appLogger.severe(ex);
		}

		if (debugEnabled)
		{
			appLogger.severe("PortalDamCalloutTrigger.doWork: Exit ......");
		}

	}

	
}
