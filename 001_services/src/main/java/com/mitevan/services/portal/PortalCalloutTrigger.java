/*
 * Runs after an item is created or updated and stamps it as Modified, with the login that last
 * changed it and the current time. It also merges in the attribute values returned by
 * change-notification processing, then writes all of them back through the item under an admin
 * session. A create (action 0) always triggers this; an update (action 1) triggers it only when
 * the diff list is non-empty, and any other action changes nothing. Exceptions from the update are
 * logged rather than rethrown.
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

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.hibernate.Session;

public class PortalCalloutTrigger  extends BaseExternalFunction {
	protected static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Read once at class load; debug output defaults to on and is written at severe level.
	 */
	protected static final boolean debugEnabled = servicesProperties.getConfig("debug.enabled","true").equalsIgnoreCase("true");
	protected boolean initFlag=false;
	/**
	 * The pattern comes from configuration with a US-style default, and each instance keeps its
	 * own formatter.
	 */
	protected SimpleDateFormat timestampFormat = new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));

	public void doWork(String repositoryName, long itemId, int action, ItemObject currentItem, List diffList, Session hibernateSession, Connection conn)
	   throws Exception
	{
	  if (debugEnabled)
	  {
	    appLogger.severe("PortalCalloutTrigger.doWork: Trigger for repository=" + repositoryName + " itemId=" + itemId + " action=" + action);
	  }
	  if (!this.initFlag)
	  {
		  //initialize if called for the first time
	      this.initFlag = true;
	  }

	  // currentItem must be a CustomRepositoryItem, or this cast throws before any change is made.
	  CustomRepositoryItem itemData = (CustomRepositoryItem)currentItem;

	  Bsession bSession = EpimCustomHelper.getAdminBsession();
	  itemData.setCurSession(bSession);

	  
	  HashMap itemChanges = new HashMap();
	  
	  
	  BsessionEpimHelper bsessionEpimHelper = BsessionEpimHelper.getInstance(bSession, conn, hibernateSession);

	  HashMap diffMap = ChangeNotificationTrigger.getCurDiffMap(diffList);

		// Example: action 1 with an empty or null diff list falls through with no update, while
		// action 0 updates even when diffList is null.
		if (((action == 1) && (diffList != null) && (diffList.size() > 0)) || (action == 0))
		{
			try
			{
				itemChanges.put(Portal.ATTR_PORTAL_STATUS, Portal.PORTAL_STATUS_MODIFIED);

				String lastModifiedBy = itemData.getLastUpdateByLogin();
				
				if (lastModifiedBy == null)
				{
					// A null login is recorded as "unknown" rather than leaving the attribute
					// empty.
					lastModifiedBy = "unknown";
				}
				
				itemChanges.put(Portal.ATTR_PORTAL_MODIFIED_BY, lastModifiedBy);
				itemChanges.put(Portal.ATTR_PORTAL_MODIFIED_DATETIME, timestampFormat.format(new Date()));
				
		 		// Merged after the trigger's own entries, so any of the same keys returned here
		 		// replace the Modified status or the stamps.
		 		HashMap temp = ChangeNotificationTrigger.processChangeNotifications(repositoryName, itemId, itemData, action, bsessionEpimHelper, diffMap);  
		 		itemChanges.putAll(temp);
				
				// At least three entries have already been put, so the update always runs when
				// this point is reached.
				if (itemChanges.size() > 0)
				{
					if (debugEnabled)
					{
					  appLogger.severe("PortalCalloutTrigger.doWork: Resetting item...");
					}
					itemData.updateItemDataByFormatAttrHash(itemChanges, false);
				}
			}
			catch (Exception ex)
			{
				appLogger.severe(ex);
			}

		}

	  if (debugEnabled)
	  {
	    appLogger.severe("PortalCalloutTrigger.doWork: Exit ......");
	  }
	}
}
