package com.mitevan.services.util;

import bsh.NameSpace;

import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;

public class ExportData {

	protected static final SimpleDateFormat timestampFormat3 = new SimpleDateFormat(ExportData.servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
	protected static final SimpleDateFormat timestampFormat = new SimpleDateFormat(ExportData.servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
	protected static final SimpleDateFormat timestampFormat2 = new SimpleDateFormat(ExportData.servicesProperties.getConfig("epim.timestamp2Format", "MM-dd-yyyy HH:mm:ss"));
	private static DBQueryPool dbQueryPool = new DBQueryPool(ExportData.dbDriver, ExportData.dbUrl, ExportData.dbUserName, ExportData.dbUserPassword);
	private HashMap<String,String> properties = null;
				
	private DBQuery dbQuery = null;
	private static boolean debugEnabled = ExportData.servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

	/********************************************************
	 * Return a scheduled export job.
	 * 
	 ********************************************************/
	
	public Hashtable<String,String> getScheduledExportJob(NameSpace nameSpace) {
		Hashtable<String,String> ht = new Hashtable<String,String>();
		properties = retrieveWorkItemProperties(nameSpace);
		String action = "none";
		
		dbQuery = dbQueryPool.getQuery();
		setServicesBuild();

		StringBuffer sql = new StringBuffer();		
		sql = new StringBuffer();
		sql.append("SELECT " + attributeName(dbQuery, "Scheduled Exports", "Export Name") + ", " +  dbQuery.identifiers("InternalRecordId"));
		sql.append(" FROM " + dbQuery.identifiers("Scheduled Exports") + " i " +  dbQuery.withNoLock());
		sql.append(" WHERE " + attributeName(dbQuery, "Scheduled Exports", "Status") + " = '" + "Active" + "'");
		sql.append(" AND (" + attributeName(dbQuery, "Scheduled Exports", "Export Now") + " = '" + "Yes" + "'");
		sql.append(" OR (" + attributeName(dbQuery, "Scheduled Exports", "Scheduled Export") + " = '" + "Yes" + "'");
		sql.append(" AND " + attributeName(dbQuery, "Scheduled Exports", "Next Export Datetime") + " <= '" + timestampFormat.format(new Date()) +"'");
		sql.append(")) ORDER BY " + attributeName(dbQuery, "Scheduled Exports", "Export Priority"));
		
		if (debugEnabled)
			Debug.err.println("Check export jobs SQL=" + sql);
		
		try {
			dbQuery.setSql(sql.toString(),true);
			DBResultSet results = dbQuery.executeQuery();
			if (results != null) {
				while (results.next()) {
					String exportName = results.getString(getEpimHelper().viewNameForAttribute("Scheduled Exports", "Export Name"));
					String id = results.getString("InternalRecordId"); 
					if (debugEnabled)
						Debug.err.println("Found export: " + exportName);
											
					StringBuilder exportErrors = new StringBuilder();
					
					TreeMap<String, String> validationErrors = getEpimHelper().validateItem("Scheduled Exports", id);
					if (validationErrors != null && validationErrors.size() > 0)
					{
						exportErrors.append("The export record: " + exportName + " has the following errors:  ");
						for (String attributeName : validationErrors.keySet()) {
							String errorMessage = validationErrors.get(attributeName);
							exportErrors.append(errorMessage + ";  ");
						}
						continue;
					}
					HashMap<String, String> update = new HashMap<String,String>();
					String [] projectionList = getEpimHelper().allAttributesForRepository("Scheduled Exports");
					Hashtable<String, String> exportItem = getEpimHelper().getItemByKey("Scheduled Exports","itemId", id, projectionList);
					if (exportItem != null) {
						String scheduled = exportItem.get("Scheduled Export");
						String exportNow = exportItem.get("Export Now");
						boolean scheduledExport = false;
						if ((scheduled != null && scheduled.equals("Yes")) ||
							(exportNow != null && exportNow.equals("Yes")))
							scheduledExport = true;
						
						String skipIfBusy = exportItem.get("Skip If Busy");
						boolean initiateJob = true;
						boolean updateJob = false;
						if (skipIfBusy != null && skipIfBusy.equals("Yes")) {							
							sql = new StringBuffer();
							sql.append("SELECT " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Job"));
							sql.append(" FROM " + dbQuery.identifiers("Scheduled Export Jobs") + dbQuery.withNoLock());
							// quotes in the export name are doubled so the literal stays intact
							sql.append(" WHERE " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Name") + " = '" + (exportName == null ? null : exportName.replace("'", "''")) + "'");
							sql.append(" AND (" + attributeName(dbQuery, "Scheduled Export Jobs", "Export Status") + " = '" + "New" + "'");
							sql.append(" OR " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Status") + " = '" + "Queued" + "'");
							sql.append(" OR " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Status") + " = '" + "Processing" + "')");
					
							if (debugEnabled)
								Debug.err.println("Check active jobs (for skip if busy) SQL=" + sql);
							try {
								dbQuery.setSql(sql.toString(),true);
								DBResultSet activeJobResults = dbQuery.executeQuery();
								if (activeJobResults != null && activeJobResults.getRowCount() > 0) 
								{
									initiateJob = false;
									updateJob = true;
								}
							}
							catch (Exception e) {
								Debug.err.println("Failed to process active job query: " + e.getMessage());
								dbQuery.close();
							}
						}
						
						if (initiateJob) {
							String [] jobAttributes = getEpimHelper().allAttributesForRepository("Scheduled Export Jobs");
							if (debugEnabled)
								Debug.err.println("Export job exportItem="+exportItem);
							for (String jobAttribute : jobAttributes) {
								if (getEpimHelper().isDataAttribute("Scheduled Export Jobs",jobAttribute)) {
									String value = exportItem.get(jobAttribute);
									if (value != null)
										update.put(jobAttribute, value);
								}
							}
							String managerLogin = ScheduledActivitiesHelper.getPropertyWithSubstitution(exportItem, "Manager Login");
							if (managerLogin != null)
								update.put("Submitted By", managerLogin);
							
							StringBuffer errors = new StringBuffer();
							if (debugEnabled)
								Debug.err.println("Copying job="+update);
							
							if (ScheduledActivitiesHelper.executeExportJob(exportName, update,true,errors))
								updateJob = true;
							else
								Debug.err.println("Unable to update Export: "+exportName+ ": " +errors);
							
							if (scheduledExport && updateJob)
								updateScheduleFields(exportName,exportItem);
						}
					}
					else
						Debug.err.println("Unable to retrieve Export "+exportName+" ID="+id);	
				}
			}
		} 
		catch (SQLException e2) {
			e2.printStackTrace();
			Debug.err.println("  Unable to create query: " + e2.getMessage());
			dbQuery.close();
		}
		if (dbQuery != null)
			dbQueryPool.freeQuery(dbQuery);
		
		ht.put("action", action);
		return ht;
	}

	private String attributeName(DBQuery dbQuery, String repositoryName, String attributeName) {
		return dbQuery.identifiers(EpimHelper.getInstance().viewNameForAttribute(repositoryName, attributeName));
	}
	
	
	/********************************************************
	 * Try to find an export job so that the workflow system can perform work.
	 * 
	 ********************************************************/
	
	public Hashtable<String,String> getExportJob(NameSpace nameSpace) {
		Hashtable<String,String> ht = new Hashtable<String,String>();
		properties = retrieveWorkItemProperties(nameSpace);
		String action = "none";
		
		dbQuery = dbQueryPool.getQuery();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM " + dbQuery.identifiers("Scheduled Export Jobs") + dbQuery.withNoLock());
		sql.append(" WHERE " + attributeName(dbQuery, "Scheduled Export Jobs", "Status") + " = '" + "Active" + "'");
		sql.append(" AND " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Status") + " = '" + "New" + "'");
		sql.append(" ORDER BY " + attributeName(dbQuery, "Scheduled Export Jobs", "Export Priority"));
		
		if (debugEnabled)
			Debug.err.println("Check export jobs SQL=" + sql);
		
		boolean jobFound = false;
		try {
			dbQuery.setSql(sql.toString(),true);
			DBResultSet results = dbQuery.executeQuery();
			if (results != null) {
			    while (results.next() && !jobFound) {
					String exportJob = results.getString(getEpimHelper().viewNameForAttribute("Scheduled Export Jobs", "Export Job"));
					if (debugEnabled)
						Debug.err.println("Found export: " + exportJob);					
					
					HashMap<String,String> update = new HashMap<String,String>();
					update.put("Export Status", "Processing");
					update.put("Export Errors", "");					
			        StringBuffer errors = new StringBuffer();   
			        
					if (getEpimHelper().updateItemByKey("Scheduled Export Jobs","Export Job",exportJob,update,false,false,errors)) {
						jobFound = true;
						action = "export";
						ht.put("Export Job", exportJob);
					}
					else
						Debug.err.println("Unable to update Export: "+exportJob+ ": " +errors);					
			    }
			}
		} 
		catch (SQLException e2) {
			dbQuery.close();
			e2.printStackTrace();
			Debug.err.println("  Unable to create query: " + e2.getMessage());
		}
		if (dbQuery != null)
			dbQueryPool.freeQuery(dbQuery);
		
		ht.put("action", action);
		return ht;		
	}

	// lock the export (prevent others from exporting until complete)
	
	public Hashtable<String,String> lockExport(NameSpace nameSpace) throws BICException {
		Hashtable<String,String> ht = new Hashtable<String,String>();
		properties = retrieveWorkItemProperties(nameSpace);
		
		String exportJob = (String) properties.get("Export Job");
		String workItemId = properties.get("sys.workitem.uid");

		String [] projectionList = getEpimHelper().allAttributesForRepository("Scheduled Export Jobs");
		Hashtable<String, String> exportItem = getEpimHelper().getItemByKey("Scheduled Export Jobs","Export Job", exportJob, projectionList);
		if (debugEnabled)
			Debug.err.println(" exportJob = " + exportJob + " exportItem="+exportItem);
		
		if (exportItem != null) {
			String lockAction = exportItem.get("Lock Action");
			if (lockAction != null && (lockAction.equals("Acquire") || lockAction.equals("Acquire and Free"))) {		
				String lockName = exportItem.get("Lock Name");
				if (lockName == null) 
					throw new BICException("Lock required but not named");
				else {
					lockName = ScheduledActivitiesHelper.substituteParameters(exportItem,"Lock Name",lockName);
				}
				WorkflowUtils workflowUtils = new WorkflowUtils();
				Hashtable<String,String> lockHt = workflowUtils.acquireLock(lockName, true, workItemId);
				if (debugEnabled)
					Debug.err.println("lockName="+lockName+" workItemId="+workItemId+ " lockHt="+lockHt);
				String lockStatus = (String) lockHt.get("action");
				if (lockStatus != null && lockStatus.equals("SUCCESS")) {
				} else {
					throw new BICException("Failed to acquire lock named: " + lockName);
				}
			}
			
			String grouplockAction = exportItem.get("Group Lock Action");
			if (grouplockAction != null && (grouplockAction.equals("Attach") || grouplockAction.equals("Attach and Free"))) {		
				String groupLockName = exportItem.get("Group Lock Name");
				if (groupLockName == null) 
					throw new BICException("Lock required but not named");
				else {
					groupLockName = ScheduledActivitiesHelper.substituteParameters(exportItem,"Group Lock Name",groupLockName);
				}
				WorkflowUtils workflowUtils = new WorkflowUtils();
				Hashtable<String,String> lockHt = workflowUtils.attachLock(groupLockName, true, workItemId);
				if (debugEnabled)
					Debug.err.println("groupLockName="+groupLockName+" workItemId="+workItemId+ " lockHt="+lockHt);
				String lockStatus = (String) lockHt.get("action");
				if (lockStatus != null && lockStatus.equals("SUCCESS")) {
				} else {
					throw new BICException("Failed to attach lock named: " + groupLockName);
				}
			}					
		} else
			throw new BICException("Failed to retrieve the export job.");
		
		return ht;
	}	

	// release the lock on the export
	
	public Hashtable<String,String> unlockExport(NameSpace nameSpace) throws BICException {
		Hashtable<String,String> ht = new Hashtable<String,String>();
		properties = retrieveWorkItemProperties(nameSpace);
		String exportName = properties.get("Export Name");
		String exportJob = (String) properties.get("Export Job");
		String workItemId = properties.get("sys.workitem.uid");
		
		boolean isNifiFlow = false;
		Hashtable<String, String> exportItem = null;
		String lockAction = "";
		String lockName = "";
		String groupLockAction = "";
		String groupLockName = "";
		
		if (properties.containsKey("Lock Action") || properties.containsKey("Group Lock Action")) {  // lock settings passed as work item properties
			isNifiFlow = true;
			lockAction = properties.get("Lock Action");
			lockName = properties.get("Lock Name");
			groupLockAction = properties.get("Group Lock Action");
			groupLockName = properties.get("Group Lock Name");
		}
		else {
			String [] projectionList = getEpimHelper().allAttributesForRepository("Scheduled Export Jobs");
			exportItem = getEpimHelper().getItemByKey("Scheduled Export Jobs","Export Job", exportJob, projectionList);
			if (debugEnabled)
				Debug.err.println(" exportJob = " + exportJob + " exportItem="+exportItem);	
			if (exportItem == null) {
				Debug.err.println("Failed to retrieve the export "+exportName+" job " +exportJob);
				return ht;
			}
			lockAction = exportItem.get("Lock Action");
			lockName = exportItem.get("Lock Name");
			groupLockAction = exportItem.get("Group Lock Action");
			groupLockName = exportItem.get("Group Lock Name");
		}
		
		if (debugEnabled)
			Debug.err.println(" exportJob = " + exportJob + " isNifiFlow="+isNifiFlow);
		
		if (lockAction != null && (lockAction.equals("Free") || lockAction.equals("Acquire and Free"))) {		
			if (lockName != null) {
				// free the named lock
				if (! isNifiFlow)
					lockName = ScheduledActivitiesHelper.substituteParameters(exportItem,"Lock Name",lockName);
				WorkflowUtils workflowUtils = new WorkflowUtils();
				Hashtable<String,String> lockHt = workflowUtils.freeLock(lockName, "*");		
				if (debugEnabled)
					Debug.err.println("unlockName="+lockName+" workItemId="+workItemId+ " lockHt="+lockHt);
				String lockStatus = (String) lockHt.get("action");
				if (lockStatus == null || ! lockStatus.equals("FAIL")) {
				} else {
					throw new BICException("Unable to free lock: " + lockName + " for work item: " + workItemId);
				}
			} else {
				Debug.err.println("exportJob = " + exportJob + " free lock not named.");
			}
		}
		
		if (groupLockAction != null && (groupLockAction.equals("Free") || groupLockAction.equals("Attach and Free"))) {		
			if (groupLockName != null) {
				// detach from the named group lock
				if (! isNifiFlow)
					groupLockName = ScheduledActivitiesHelper.substituteParameters(exportItem,"Group Lock Name",groupLockName);
				WorkflowUtils workflowUtils = new WorkflowUtils();
				Hashtable<String,String> lockHt = workflowUtils.detachLock(groupLockName, "*");		
				if (debugEnabled)
					Debug.err.println("unlockName="+groupLockName+" workItemId="+workItemId+ " lockHt="+lockHt);
				String lockStatus = (String) lockHt.get("action");
				if (lockStatus == null || ! lockStatus.equals("FAIL")) {
				} else {
					throw new BICException("Unable to free lock: " + groupLockName + " for work item: " + workItemId);
				}
			} else {
				Debug.err.println("exportJob = " + exportJob + " free lock not named.");
			}
		}
		
		ht.put("unlockStatus", "success");
		return ht;
		
	}		
	
	/********************************************************
	 * Update the export scheduling fields. 
	 ********************************************************/
	
	public void updateScheduleFields(String exportName,Hashtable<String,String> exportItem) {
		
		HashMap<String,String> update = new HashMap<String,String>();
		
		// update last export datetime
		
		Date exportDate = new Date();
		String currentTimeStr = ExportData.timestampFormat3.format(exportDate);
		update.put("Last Export Datetime", currentTimeStr);
		
		// if export now was set, just set to No else update next export datetime
		
		String exportNow = (String)exportItem.get("Export Now");
		if (exportNow != null && exportNow.equals("Yes")) {
			update.put("Export Now", "No");
		}
		else {
			String scheduled = (String)exportItem.get("Scheduled Export");
			if (scheduled != null && scheduled.equals("Yes")) {
		        
		        String nextExportDatetimeStr = exportItem.get("Next Export Datetime");
		        Date nextExportDatetime = null;
		        try {
		        	nextExportDatetime = timestampFormat3.parse(nextExportDatetimeStr);
		        }
		        catch (Exception e1) {
			        try {
			        	nextExportDatetime = timestampFormat.parse(nextExportDatetimeStr);
			        }
			        catch (Exception e2) {
				        try {
				        	nextExportDatetime = timestampFormat2.parse(nextExportDatetimeStr);
				        }
				        catch (Exception e3) {
				        	Debug.err.println("Failed to parse next export date time="+nextExportDatetimeStr);
				        	nextExportDatetime = exportDate;
				        }	        	
			        }
		        }
		        
		        String activeTimesOnly = exportItem.get("Active Times Only");
		        if (activeTimesOnly == null || activeTimesOnly.trim().length() == 0)
		        	activeTimesOnly = "No";
		        String activeDaysOnly = exportItem.get("Active Days Only");
		        if (activeDaysOnly == null || activeDaysOnly.trim().length() == 0)
		        	activeDaysOnly = "No";
		        String activeStartTime = exportItem.get("Active Start Time");
		        if (activeStartTime == null || activeStartTime.trim().length() == 0)
		        	activeStartTime = "00:00:00";
		        String activeEndTime = exportItem.get("Active End Time");
		        if (activeEndTime == null || activeEndTime.trim().length() == 0)
		        	activeEndTime = "23:59:59";		        
				nextExportDatetime = ScheduledActivitiesHelper.nextScheduledDatetime(nextExportDatetime,exportItem, "Next Export Datetime", "Scheduled Export", update,
						activeTimesOnly,
						activeDaysOnly,
						activeStartTime,
						activeEndTime);
				update.put("Next Export Datetime", ExportData.timestampFormat3.format(nextExportDatetime));
			}
		}
        StringBuffer errors = new StringBuffer();   
        if (!getEpimHelper().updateItemByKey("Scheduled Exports","Export Name",exportName,update,false,false,errors))
        	Debug.err.println("Failed to update export record: " +errors);		

	}

}
