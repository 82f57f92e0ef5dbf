package com.mitevan.services.util;

import bsh.NameSpace;

import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.services.db.DBCursorResultSet;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.util.Debug;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

public class ProcessPromotion {

	// Database Pool --------------------------------------------------------------------------
	/*
	 * This pool is shared by the ProcessPromotion class.
	 */
	protected static DBQueryPool dbQueryPool =
		new DBQueryPool( dbDriver, dbUrl, dbUserName, dbUserPassword);

	// Timestamp -------------------------------

	protected static final SimpleDateFormat timestampFormat =
		new SimpleDateFormat(servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));


	protected static final String VALIDATION_LEVELS[] =
	{ "",
	  "A",
	  "B",
	  "C",
	  "D",
	  "E"
	};

	private HashMap properties = null;
	private PrintWriter errorRecords = null;
	private EpimHelper epimHelper = null;
	private static boolean debugEnabled =
		servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");


	/*
	 * Display the Package Tree, recursively.
	 */
	private void printPackageTree( String indent, HashMap parentMap, String repoName, PrintWriter report) {
		report.println( indent + repoName);
		TreeSet children = (TreeSet) parentMap.get(repoName);
		if ( children != null) {
			for ( Iterator child = children.iterator(); child.hasNext();) {
				String childName = (String) child.next();
				printPackageTree( indent + "\t", parentMap, childName, report);
			}
		}
	}

	/*
	 * Quote a value as an SQL string literal.
	 */
	private static String sqlString( String value) {
		return "'" + value.replace( "'", "''") + "'";
	}

	/*
	 * Validates the package
	 */
	public Hashtable packagePromotionValidate( NameSpace nameSpace)
		throws BICException
	{
	    epimHelper = epimHelper.getInstance();
	    Hashtable ht = new Hashtable();

		properties = retrieveWorkItemProperties( nameSpace);
        String reportDirectoryName = getProperty("reportDirectoryName");
        String workingDirectoryName = getProperty("reportWorkingDirectoryName");
        String reportFileName = getProperty("reportFileName");

        String workflowComment = getProperty("workflowComment");
        if (debugEnabled) {
        	Debug.err.println("workflowComment="+workflowComment);
        }

        String jobNumber = getProperty( "jobId");
        String jobNumberSql = "null";

        ImportData importData = new ImportData();
        FileOutputStream reportFos = null;
        try {
        	reportFos = new FileOutputStream( workingDirectoryName + "/" + reportFileName, true);
        }
        catch( FileNotFoundException e) {
        	Debug.err.println( "Unable to open a file output stream for: " + workingDirectoryName + "/" + reportFileName + ": " + e.getMessage());
        }
        PrintWriter report = null;
        OutputStreamWriter reportOsw = null;
        if ( reportFos != null) {
        	try {
        		reportOsw = new OutputStreamWriter(reportFos,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (reportOsw != null) {
				report = new PrintWriter( reportOsw);
			}
        }
        String savedSetId = getProperty("savedSetId");
        int targetValidationLevel = 5;
        boolean raiseValidationLevel = false;
        if ( workflowComment !=null) {
        	for ( int i=1; i < VALIDATION_LEVELS.length; i++) {
        		if ( workflowComment.equalsIgnoreCase(VALIDATION_LEVELS[i])) {
                		targetValidationLevel = i;
                		report(report, "Raise validation level to: " + workflowComment.toUpperCase());
                		raiseValidationLevel = true;
                        break;
        		}
        	}
        }

        String action = "success";
        boolean processPromotion = true;
        DBQuery dbQuery = dbQueryPool.getQuery();
        HashMap update = null;
        PackagePromotionSpecification[] packagePromotionSpecs = null;
        HashMap ppsMap = new HashMap();
        HashMap ppsIdMap = new HashMap();
        String packageName = getProperty( "Package Name");
        if ( packageName != null) {
        	packagePromotionSpecs =
        		PackagePromotionSpecification.getPackagePromotionSpecification( packageName, report);
        }
        if ( debugEnabled) {
        	Debug.err.println( "packagePromotionSpecs="+packagePromotionSpecs);
        }
        if ( packagePromotionSpecs != null) {
        	for ( int i=0; i < packagePromotionSpecs.length; i++) {
        		ppsMap.put( packagePromotionSpecs[i].getChildRepositoryName(), packagePromotionSpecs[i]);
        		ppsIdMap.put( packagePromotionSpecs[i].getId(), packagePromotionSpecs[i]);
        	}
        }
        else {
        	// Error - could not get the top level promotion spec.
        	report( report, "No Package Promotion specification found for " + packageName);
        	Debug.err.println("Package Promotion Job Failed (13)");
        	action = "error";
        	processPromotion = false;
        }
        if ( processPromotion && jobNumber != null) {
        	try {
        		jobNumberSql = String.valueOf( Long.parseLong( jobNumber.trim()));
        	}
        	catch( NumberFormatException e) {
        		report( report, "Invalid job number: " + jobNumber);
        		Debug.err.println("Package Promotion Job Failed (13)");
        		action = "error";
        		processPromotion = false;
        	}
        }
        if ( debugEnabled) {
        	Debug.err.println( "Validate the groups");
        }
        /**
         *	Validate the saved set of each package promotion specification, starting with the last one.
         */
        if ( processPromotion) {
        	String repositoryName = null;
        	String savedSetName = null;
        	report( report, "\nValidate Saved Sets for Packages:\n");
        	for ( int i=packagePromotionSpecs.length-1; i>=0 && processPromotion; i--) {

        		update = new HashMap();
        		repositoryName = packagePromotionSpecs[i].getChildRepositoryName();
        		savedSetName = "PP" + savedSetId + packagePromotionSpecs[i].getChildRepositoryName() + packagePromotionSpecs[i].getId();
	   	   	   	if ( debugEnabled) {
					Debug.err.println("Validation repository: "+repositoryName+" saved set: "+savedSetName);
				}

				if ( jobNumber != null) {
					importData.updateImportJobStatus(jobNumber, "" + (i+1),"0", "0", "0", null, null, "Validate " + repositoryName, null);
				}

     	       	report( report, "\n\n\tValidate Repository: " + repositoryName + "  Saved Set: [" + savedSetName + "]\n");
     	       	if ( debugEnabled) {
     	       		Debug.err.println("Raise Validation Level " + packagePromotionSpecs[i].isRaiseValidationLevel());
     	       	}
	       	   	if ( packagePromotionSpecs[i].isRaiseValidationLevel() && raiseValidationLevel) {
	       	   		report( report, "\t\tRaise validation level to: " + VALIDATION_LEVELS[targetValidationLevel] + "\n");
	       	   	   	StringBuffer sql = new StringBuffer();
	       	   	   	sql.append("update B_MASTER_REPOSITORY_ITEM set VALIDATION_LEVEL_IND = " + targetValidationLevel + " ");
	       	   	   	sql.append("WHERE ITEM_ID IN ");
	       	   	   	sql.append("(select mi.ITEM_ID from B_MASTER_REPOSITORY_ITEM mi ");
	       	   	   	sql.append("join B_SAVED_SET_ITEM ssi on ssi.ITEM_ID = mi.ITEM_ID ");
	       	   	   	sql.append("join B_SAVED_SET ss on ss.SAVED_SET_ID = ssi.SAVED_SET_ID ");
	       	   	   	sql.append("where ss.NAME = " + sqlString( savedSetName) + " ");
	       	   	   	sql.append("AND (mi.VALIDATION_LEVEL_IND = 0 ");
	       	   	   	sql.append("OR mi.VALIDATION_LEVEL_IND > " + targetValidationLevel + "))");
	         		dbQuery.setSql( sql.toString());
	       	   	   	if ( debugEnabled) {
		   				Debug.err.println("Raise Validation Level SQL="+sql);
	         		}
	        		try {
	        			int numRows = dbQuery.executeUpdate();
	        			report( report, "\t\tRaised validation level on " + numRows + " records (" + timestampFormat.format( new Date()) + ").");
	        		}
	        		catch( Exception e) {
	        			Debug.err.println( "Failed to update validation level for items in repository " + repositoryName + ": " + e.getMessage());
	        			StringBuffer sb = new StringBuffer();
	        			sb.append( "Failed to update validation level for items in repository " + repositoryName + ": ");
	        			report.println(sb.toString()+e.getMessage());
	        			e.printStackTrace();
	        			dbQuery.close();
	        		}

	       	   	}
	       	   	if ( packagePromotionSpecs[i].isUpdatePackageErrors()) {
	       	   		// Clear any errors prior to processing the records.
    	 	 		report( report, "\tClearing Package Errors from " + repositoryName);
    	 	 		update = new HashMap();
    	 	 		update.put( "Package Errors", "");
    	 	 		updateRepository( repositoryName, savedSetName, update, report, jobNumber);
	         	}
     	       	report( report, "\t\tPerforming validation (" + timestampFormat.format( new Date()) + ").");
     	       	if ( debugEnabled) {
     	       		Debug.err.println( "Validate saved set.");
     	       	}
        		if ( !validateRepository( repositoryName, savedSetName, report, jobNumber, workingDirectoryName)) {
        			processPromotion = false;
        			Debug.err.println("Package Promotion Job Failed (14)");
        			action = "error";
        		}
    		}
        }

        if ( processPromotion) {
        	/**
        	 * Identify failing packages and fill a work table with the packages and their associated records.
        	 */
        	if ( debugEnabled) {
        		Debug.err.println( "Update package valid flags on top level records.");
        	}
        	report( report, "\nPackages with validation errors:");
	    	HashMap invalidPackages = new HashMap();
	    	for ( int i=0; i < packagePromotionSpecs.length; i ++) {
	    		HashMap promotionProperties = new HashMap();
	    		StringBuffer workSql = new StringBuffer();
 	    		String cAlias = packagePromotionSpecs[i].getChildRepositoryAlias();
 	   			String childRepositoryName = packagePromotionSpecs[i].getChildRepositoryName();
 	   			String cJoinSql = packagePromotionSpecs[i].getJoinSql();
 	   			String[] displayAttributes = packagePromotionSpecs[i].getDisplayAttributes();
 	   			String[] ssInternalPrimaryKey =
 	   				epimHelper.getPrimaryKeyForRepository( childRepositoryName);
 	   			StringBuffer primaryKeySql = new StringBuffer();
 	   			for ( int a=0; a < displayAttributes.length; a++) {
 	   				if ( primaryKeySql.length() > 0) {
 	   					primaryKeySql.append( "+'; '+");
 	   				}

 	   				primaryKeySql.append( "'"+displayAttributes[a]+
 	   						"=' + coalesce(cast("+cAlias+".["+epimHelper.viewNameForAttribute(childRepositoryName, displayAttributes[a])+
 	   						"] as VARCHAR), 'null')");

 	   			}
 	   			if ( i == 0) {
 	   				workSql.append("SELECT " + jobNumberSql + " as jobNumber," + packagePromotionSpecs[i].getId()+" as packageId, " +
 	   						"null as parentRepository, null as parentRepositoryId, ");
 	   				workSql.append("null as parentId, '" +
 	 	 	   				packagePromotionSpecs[i].getChildRepositoryName() + "' as childRepository, ");
 	   				workSql.append("null as childRepositoryId, " +
 	 	 	   			cAlias +".InternalRecordId as childId, ");
 	     	 	   	workSql.append(primaryKeySql + " as childPrimaryKey, ");
 	     	 	   	workSql.append("mri" + cAlias + ".HAS_ERROR_IND as childStatus ");
 	     	 	    workSql.append(" FROM B_SAVED_SET ss");
 	     	 	    workSql.append(" JOIN B_SAVED_SET_ITEM ssi ON ss.SAVED_SET_ID = ssi.SAVED_SET_ID");
 	     	 	    workSql.append(" JOIN B_MASTER_REPOSITORY_ITEM mrir0 "+dbQuery.withNoLock() +" ON ssi.ITEM_ID = mrir0.ITEM_ID");
 	     	 	    workSql.append(" JOIN ["+childRepositoryName+"] " + cAlias + " ON mri"+cAlias+".ITEM_ID = "+cAlias+".InternalRecordId");
 	   				workSql.append(" WHERE ss.NAME = " + sqlString("PP" + savedSetId + packagePromotionSpecs[0].getChildRepositoryName() + packagePromotionSpecs[0].getId()));

 	   			}
 	   			else {
  	   				PackagePromotionSpecification ppps = packagePromotionSpecs[i].getParent();
 	 	 	   		String parentId = "null";
 	 	 	   		String pAlias = "null";
 	 	 	   		String parentRepositoryName = "null";
 	 	 	   		if ( ppps != null) {
 	 	 	   			pAlias = ppps.getChildRepositoryAlias();
      	 	 	   		parentRepositoryName = ppps.getChildRepositoryName();
      	 	 	   		parentId = pAlias + ".InternalRecordId";
     	 	   			workSql.append("SELECT " + jobNumberSql + " as jobNumber," + packagePromotionSpecs[i].getId() + " as packageId, '" +
     	 	 	   				dbQuery.identifiers(parentRepositoryName)+"' as parentRepository, null as parentRepositoryId, ");
     	 	   			workSql.append(parentId+" as parentId, '" +
     	 	   					dbQuery.identifiers(packagePromotionSpecs[i].getChildRepositoryName()) + "' as childRepository, ");
     	 	   			workSql.append("null as childRepositoryId, " +
     	 	   				cAlias+"."+dbQuery.identifiers("InternalRecordId")+" as childId, ");
     	 	     	 	workSql.append(primaryKeySql + " as childPrimaryKey, ");
     	 	     	 	workSql.append("mri" + cAlias + ".HAS_ERROR_IND as childStatus ");
     	 	    	 	workSql.append(" FROM B_SAVED_SET ss");
     	 	    	 	workSql.append(" JOIN B_SAVED_SET_ITEM ssi ON ss.SAVED_SET_ID = ssi.SAVED_SET_ID");
     	 	    	 	workSql.append(" JOIN B_MASTER_REPOSITORY_ITEM mri" + pAlias + dbQuery.withNoLock() +" ON ssi.ITEM_ID = mri" + pAlias + ".ITEM_ID");
     	 	    	 	workSql.append(" JOIN "+dbQuery.identifiers(parentRepositoryName) + " "+pAlias+" ON mri"+pAlias+".ITEM_ID = "+pAlias+"."+dbQuery.identifiers("InternalRecordId"));
     	 	    	 	workSql.append(cJoinSql);
     	 	    	 	workSql.append(" JOIN B_SAVED_SET_ITEM ssi" + cAlias + " ON ssi" + cAlias + ".ITEM_ID = " + cAlias + "."+dbQuery.identifiers("InternalRecordId"));
     	 	    	 	workSql.append(" JOIN B_SAVED_SET ss"+cAlias+" ON ssi"+cAlias+".SAVED_SET_ID = ss"+cAlias+".SAVED_SET_ID");
     	 	    	 	workSql.append(" LEFT OUTER JOIN B_MASTER_REPOSITORY_ITEM mri" + cAlias + "" +dbQuery.withNoLock() +" ON mri"+cAlias+".ITEM_ID = "+cAlias+"."+dbQuery.identifiers("InternalRecordId"));
     	 	    	 	workSql.append(" WHERE ss.NAME = " + sqlString("PP" + savedSetId + ppps.getChildRepositoryName() + ppps.getId()));
     	 	    	 	workSql.append(" AND ss"+cAlias+".NAME = " +
     	 	    	 		sqlString("PP" + savedSetId + packagePromotionSpecs[i].getChildRepositoryName()+ packagePromotionSpecs[i].getId()));
 	 	 	   		}
	 	 	   		else {
	 	 	   			// Error, could not find the parent spec so we can't compute the child records.
	 	 	   			Debug.err.println("Parent Spec not found for child spec " + i + " id="+packagePromotionSpecs[i].getId());
	 	 	   		}
 	 	   		}
		 	 	try {
		 	   		dbQuery.setSql("INSERT INTO PP_WorkTable(jobNumber, packageId, parentRepository, parentRepositoryId, parentId, childRepository, childRepositoryId, childId, childPrimaryKey, childStatus) " + workSql);
					if ( debugEnabled) {
						Debug.err.println( "Updating work table with sql="+dbQuery.getSql());
					}
					int rowCount = dbQuery.executeUpdate();
        			if ( debugEnabled) {
        				Debug.err.println( "Inserted " + rowCount + " rows.");
        			}
		 	   	}
		 	   	catch( Exception e) {
		 	   		Debug.err.println( "Failed to insert records for Package ID=" + packagePromotionSpecs[i].getId() + ": " + e.getMessage());
		 	   		report.println( "Failed to insert records for Package ID=" + packagePromotionSpecs[i].getId() + ": "+e.getMessage());
		 	  		Debug.err.println("Package Promotion Job Failed (15)");
		 	  		action = "error";
		 	  		e.printStackTrace();
		 	   		dbQuery.close();
		 	   	}
	    	}
	    	// Set the packageParentRepository as the entry point to each package
	    	// unless the parent itself is a package (treat the grandparent as the entry point.)
	    	boolean identifyRootRecords = true;
	    	dbQuery.setSql( "update pp1 set pp1.parentId = pp2.parentId from PP_Worktable pp1 join PP_WorkTable pp2 on pp1.parentId = pp2.childId and pp1.jobNumber = pp2.jobNumber where pp2.parentRepository is not null and pp1.jobNumber = '"+jobNumberSql+"'");
			if ( debugEnabled) {
				Debug.err.println( "Updating work table records for grandparents with sql="+dbQuery.getSql());
			}
			while ( identifyRootRecords) {
				int rowCount = 0;
				try {
					rowCount = dbQuery.executeUpdate();
    	 			if ( debugEnabled) {
    	 				Debug.err.println( "Updated " + rowCount + " rows.");
    	 			}
				}
				catch( Exception e) {
					Debug.err.println( "Failed to update work table for jobNumber=" + jobNumber + ": " + e.getMessage());
	     	  		report.println( "Failed to update work table for jobNumber=" + jobNumber + ": "+e.getMessage());
	     	  		Debug.err.println("Package Promotion Job Failed (16)");
	     	  		action = "error";
	     	  		e.printStackTrace();
		     	   	dbQuery.close();

				}
				if ( rowCount == 0) {
					identifyRootRecords = false;
				}
			}
	    	dbQuery.setSql( "update PP_Worktable set parentId = childId WHERE parentId IS NULL AND jobNumber = " + jobNumberSql);
			if ( debugEnabled) {
				Debug.err.println( "Updating work table records for grandparents with sql="+dbQuery.getSql());
			}
   				int rowCount = 0;
   				try {
    	 			rowCount = dbQuery.executeUpdate();
    	 			if ( debugEnabled) {
    	 				Debug.err.println( "Updated " + rowCount + " root rows.");
    	 			}
    	 		}
    	 	   	catch( Exception e) {
    	 	   		Debug.err.println( "Failed to update root rows for jobNumber=" + jobNumber + ": " + e.getMessage());
	     	  		report.println( "Failed to update root rows for jobNumber=" + jobNumber + ": "+e.getMessage());
	     	  		Debug.err.println("Package Promotion Job Failed (17)");
	     	  		action = "error";
	     	  		e.printStackTrace();
		     	   	dbQuery.close();
    	 	   	}

    	 	update = new HashMap();
    	 	HashMap promotionProperties = packagePromotionSpecs[0].getPromotionProperties();
            if ( promotionProperties.size() > 0) {
            	for ( Iterator props = promotionProperties.keySet().iterator(); props.hasNext(); ) {
            		String attributeName = (String) props.next();
            		String propertyName = (String) promotionProperties.get( attributeName);
            		if ( attributeName != null && attributeName.trim().length() > 0 &&
            			propertyName != null && propertyName.trim().length() > 0) {
                			String propertyValue = getProperty( propertyName);
                			update.put( attributeName, propertyValue);
            		}
    	        }
            }
    	    /**
	    	 * Now, for each top-level record, apply any promotion properties and set to valid.
	    	 */
	    	dbQuery.setSql("select COUNT(parentId) from (select distinct parentId from PP_WorkTable where jobNumber = "+jobNumberSql+" AND childStatus > 0) v");
	    	DBResultSet countResults = null;
	    	String topLevelRows = "";
			if ( debugEnabled) {
				Debug.err.println( "Invalid Packages count SQL="+dbQuery.getSql());
	 	 	}
	        try {
	  			countResults = dbQuery.executeQuery();
	  			if ( countResults != null && countResults.next()) {
	  				topLevelRows = countResults.getString( 0);
	  				if (debugEnabled) {
	  					Debug.err.println( "Update final package records found=" + topLevelRows);
	  				}
	  	   		}
	  			else if ( debugEnabled) {
	  				Debug.err.println( "No final package records found");
	  			}
	        }
		   	catch( Exception e) {
		   		Debug.err.println( "Failed to retrieve count for items for package " + packagePromotionSpecs[0].getChildRepositoryName() + ": " + e.getMessage());
	     	  	report.println( "Failed to retrieve count for items for package " + packagePromotionSpecs[0].getChildRepositoryName() + ": "+e.getMessage());
	     	  	Debug.err.println("Package Promotion Job Failed (18)");
	     	  	action = "error";
	     	  	e.printStackTrace();
		     	dbQuery.close();
		   	}

		   	StringBuffer sql = new StringBuffer();
	    	sql.append("select * from");
	    	sql.append(" (select * from PP_WorkTable ");
	    	sql.append(" where jobNumber = " + jobNumberSql + " AND parentRepository is NULL");
	    	sql.append(" AND childId in (select parentId from PP_WorkTable where parentId is NOT NULL and childStatus > 0)");
	    	sql.append(" UNION");
	    	sql.append(" select * from PP_WorkTable where jobNumber = " + jobNumberSql + " AND childStatus > 0) v");
	    	sql.append(" order by v.parentId, v.packageId");
		   	dbQuery.setSql(sql.toString());
		   	if ( debugEnabled) {
	   			Debug.err.println( "New Invalid Packages SQL="+sql);
	   		}
		   	DBCursorResultSet results = null;
		   	try {
	  			results = dbQuery.executeCursorQuery();
	  			if ( results != null) {
	  				HashMap errorRecords = new HashMap();
	  				String oldPackageInternalId = null;
	  				String oldPrimaryKeyValue = null;
	  				String oldRepositoryName = null;
	  				long updateCount = 0;
	  		        long errorCount = 0;
	  		        String jobErrors = "";
	  				long updateStatusTime = System.currentTimeMillis();

			   	   	while ( results.next()) {
			   	   		if ( debugEnabled && oldPackageInternalId == null) {
			   	   			Debug.err.println("Found package error records.");
			   	   		}
			   	   		String packageId = (String) results.getString( "packageId");
			   	   		String parentRepository = (String) results.getString( "parentRepository");
			   	   		String parentId = (String) results.getString( "parentId");
			   	   		String childRepository = (String) results.getString( "childRepository");
			   	   		String childId = (String) results.getString( "childId");
			   	   		String childPrimaryKey = (String) results.getString( "childPrimaryKey");
			   	   		String childStatus = (String) results.getString( "childStatus");
			   	   		String rootRecordId = (String) results.getString( "rootRecordId");

			   	   		if (debugEnabled) {
			   	   			Debug.err.println( "Checking packageId="+packageId+", childRepository="+childRepository
			   	   					+", childId="+childId +", childStatus="+childStatus);
			   	   		}
			   	   		if ( parentRepository == null) {
			   	   			/**
				   	   		 * First, report and reset the values for the last record, if there was a row prior to this one.
				   	   		 */
			   	   			if ( oldPackageInternalId != null) {
			   	   				if ( debugEnabled) {
					   	   			Debug.err.println("Update package ID="+oldPackageInternalId+", key="+oldPrimaryKeyValue);
					   	   		}
			   	   				reportPackage(
			   	   					packagePromotionSpecs, errorRecords,
			   	   					oldRepositoryName, oldPackageInternalId, oldPrimaryKeyValue,
			   	   					invalidPackages, report, ppsIdMap);
					   	   		errorRecords = new HashMap();
			   	   			}
			   	   			oldPackageInternalId = childId;
			   	   			oldPrimaryKeyValue = childPrimaryKey;
			   	   			oldRepositoryName = childRepository;
			   	   		}

			   	   		HashMap packageIdErrors = (HashMap)errorRecords.get( packageId);
			   	   		if ( packageIdErrors == null) {
			   	   			packageIdErrors = new HashMap();
			   	   			errorRecords.put( packageId, packageIdErrors);
			   	   		}
			   	   		// Check if this record is valid or whether warnings are being promoted.
			   	   		PackagePromotionSpecification pps =
			   	   			(PackagePromotionSpecification)ppsIdMap.get( packageId);
			   	   		if ( !childStatus.equals("0") &&
			   	   			!(childStatus.equals("1") && pps.isPromoteWarnings()) &&
			   	   			!packageIdErrors.containsKey( childId)) {
			   	   			String errorCode = "UNKNOWN";
			   	   			if ( childStatus.equals("1")) {
			   	   				errorCode = "Warning";
			   	   			}
			   	   			else if ( childStatus.equals("2")) {
			   	   				errorCode = "Unknown";
			   	   			}
			   	   			else if ( childStatus.equals("3")) {
			   	   				errorCode = "Severe";
			   	   			}
			   	   			else {
			   	   				errorCode = childStatus;
			   	   			}
			   	   			packageIdErrors.put( childId, childPrimaryKey+"("+errorCode+")");
			   	   			if ( debugEnabled) {
			   	   				Debug.err.println( "This record has an error: " + " errorCode=" + errorCode);
			   	   			}
			   	   		}

			   	   		if ( System.currentTimeMillis() - updateStatusTime > 10000) {
							if ( jobNumber != null) {
								importData.updateImportJobStatus(jobNumber, topLevelRows, "" + updateCount, "0", "0", "" + errorCount, null, "Update Packages" , jobErrors);
							}
							updateStatusTime = System.currentTimeMillis();
					    }

			   	   	}
			   	   	results.close();
			   	   	dbQuery.close();
	   	   			if ( oldPackageInternalId != null) {
	   	   				if ( debugEnabled) {
				   	   			Debug.err.println("Update final package ID="+oldPackageInternalId+", key="+oldPrimaryKeyValue);
				   	   		}
		   	   			reportPackage(
		   	   					packagePromotionSpecs, errorRecords,
		   	   					oldRepositoryName, oldPackageInternalId, oldPrimaryKeyValue,
		   	   					invalidPackages, report, ppsIdMap);
	   	   			}
			   	   	if ( debugEnabled) {
			   	   		Debug.err.println( "Total Number of invalid packages: " + invalidPackages.size());
			   	   	}

			   	   	/**
		   	   		 * Build a saved set with all of the invalid packages.
		   	   		 */
			   	   	if ( invalidPackages.size() > 0) {
			   	   		report( report,  "\t\tSetting SEVERE error on " + invalidPackages.size() + " records.\n");
			   	   		if ( debugEnabled) {
			   	   			Debug.err.println( "Creating invalid saved set for " + packagePromotionSpecs[0].getChildRepositoryName() + " with " +
			   	   					invalidPackages.size() + " records.");
			   	   		}
     		   	   		long[] ids = new long[ invalidPackages.size()];
			   	   		int index = 0;
			   	   		String idStr = null;
			   	   		for ( Iterator id = invalidPackages.keySet().iterator(); id.hasNext(); index++) {
			   	   			idStr = (String) id.next();
			   	   			ids[index] = 0;
			   	   			try {
			   	   				ids[index] = Long.parseLong( idStr);
			   	   			}
			   	   			catch( Exception e) {
			   	   				Debug.err.println( "Failed to parse invalid id: " + idStr);
			   	   			}
			   	   		}
			   	   		if ( packagePromotionSpecs[0].isUpdatePackageErrors()) {
			   	   			action = createSavedSet(
     								"PPI" + savedSetId + packagePromotionSpecs[0].getChildRepositoryName() + packagePromotionSpecs[0].getId(),
     								report, ids, packagePromotionSpecs[0].getChildRepositoryName(), jobNumber, action);
			   	   			if ( !action.equals("error")) {
			   	   				if ( debugEnabled) {
						     		   	Debug.err.println("Set Package Errors = Yes on invalid saved set in "+packagePromotionSpecs[0].getChildRepositoryName());
						     		}
			   	   				HashMap setErrorUpdate = new HashMap();
			 	     		 	 	setErrorUpdate.put("Package Errors", "Yes");
			 	     		 	 	updateRepository(
 			 	     		 	 		packagePromotionSpecs[0].getChildRepositoryName(),
			         	     		 	"PPI" + savedSetId + packagePromotionSpecs[0].getChildRepositoryName() + packagePromotionSpecs[0].getId(),
			         	     		setErrorUpdate, report, jobNumber);
						     	}
			   	   			else {
			   	   				Debug.err.println("Package Promotion Job Failed (19)");
			   	   			}
			   	   		}
			  	   		String savedSetName = "PP" + savedSetId + packagePromotionSpecs[0].getChildRepositoryName() + packagePromotionSpecs[0].getId();
			  	   		if ( ids.length > 0) {
			  	   			if ( epimHelper.removeItemsFromSavedSet( packagePromotionSpecs[0].getChildRepositoryName(), savedSetName, ids)) {
			  	   				report.println("\n\t\t" + ids.length + " items removed from the saved set " + savedSetName);
			  	   			}
			  	   			else {
			  	   				Debug.err.println("\t\tFailed to remove " + ids.length + " items from the saved set " + savedSetName);
			  	   				report.println("\t\tFailed to remove " + ids.length + " items from the saved set " + savedSetName);
			  	   				Debug.err.println("Package Promotion Job Failed (20)");
			  	   				action = "error";
			  	   			}
			  	   		}
			   	   	}
			   	   	else {
			     	   	report( report, "\tNo Invalid packages found.");
			     	}
		   	   		/**
		   	   		 * Build a saved set with all of the packages that are valid.
		   	   		 */
		   	   		ArrayList validPackages = new ArrayList();
	     		   	/**
   					 *	Get all of the items that are part of the current saved set.
             	   	 */
     		   	   	long[] ids = epimHelper.getItemIdsForSavedSet( packagePromotionSpecs[0].getChildRepositoryName(), "PP" + savedSetId + packagePromotionSpecs[0].getChildRepositoryName() + packagePromotionSpecs[0].getId());
     		   		if ( ids != null && ids.length > 0) {
     		   			for ( int i=0; i < ids.length; i++) {
     		   				if ( !invalidPackages.containsKey( "" + ids[i])) {
     		   					validPackages.add( new Long( ids[i]));
     		   				}
     		   			}
     		   		}

	     		   	if ( debugEnabled) {
	     		   		Debug.err.println( "Total number of valid packages: " + validPackages.size() + " update="+update);
	     		   	}
	     		   	if ( validPackages.size() > 0 && update.size() > 0) {
     		   			ids = new long[ validPackages.size()];
     		   			Long packageId;
     		   			for ( int i=0; i < ids.length; i++) {
     		   				ids[i] = 0;
             		   		try {
             		   			 packageId = (Long) validPackages.get( i);
             		   			 ids[i] = packageId.longValue();
             		   		 }
             		   		catch( Exception e) {
             		   			Debug.err.println( "Failed to retrieve package ID: " + e.getMessage());
             		   		}

     		   			}
     		   			action = createSavedSetAndUpdate(
        		   			"PPV" + savedSetId + packagePromotionSpecs[0].getChildRepositoryName() + packagePromotionSpecs[0].getId(),
         	     		 	report, ids, update, packagePromotionSpecs[0].getChildRepositoryName(), jobNumber, action);
     		   		}

	  			}
	  			// No values found.
	  			else {
	  				report.println("\tNo package records found.");
	  				Debug.err.println("Package Promotion Job Failed (21)");
	  				action = "error";
	  			}
		   	}
		   	catch( Exception e) {
		 	   	Debug.err.println( "Failed to retrieve items for package " + packagePromotionSpecs[0].getChildRepositoryName() + ": " + e.getMessage());
		 	   	report.println( "Failed to retrieve items for package " + packagePromotionSpecs[0].getChildRepositoryName() + ": "+e.getMessage());
		 	   	e.printStackTrace( Debug.getErr());
		 	  	Debug.err.println("Package Promotion Job Failed (22)");
		 	  	action = "error";
		 	}

	   		if ( debugEnabled) {
	   			Debug.err.println("Update non-top-level records");
	   		}
	     	report( report, "\nRemove invalid records in non-top level repositories.");
     	    String packageRepositoryName = packagePromotionSpecs[0].getChildRepositoryName();
     	    String packageRepositoryAlias = packagePromotionSpecs[0].getChildRepositoryAlias();
     	    String packageId = packagePromotionSpecs[0].getId();

     		for ( int i=1; i < packagePromotionSpecs.length; i ++) {

     			report( report, "\n\tRepository: " + packagePromotionSpecs[i].getChildRepositoryName() +
     				"  Package Promotion Spec ID: " + packagePromotionSpecs[i].getId() +
     				"  Package-Dependent: " + packagePromotionSpecs[i].isPackageDependent() +
     				" (" + timestampFormat.format( new Date()) + ")\n");
     			sql = new StringBuffer();
     			StringBuffer countSql = new StringBuffer();
     			StringBuffer retrieveSql = new StringBuffer();
 	    		String cAlias = packagePromotionSpecs[i].getChildRepositoryAlias();
 	   			String childRepositoryName = packagePromotionSpecs[i].getChildRepositoryName();
 	   			String childId = packagePromotionSpecs[i].getId();
	   			String cJoinSql = packagePromotionSpecs[i].getJoinSql();
 	   			String[] displayAttrs = packagePromotionSpecs[i].getDisplayAttributes();
 	   			StringBuffer primaryKeySql = new StringBuffer();
 	   			for ( int a=0; a < displayAttrs.length; a++) {
 	   				if ( primaryKeySql.length() > 0) {
 	   					primaryKeySql.append( "+'; '+");
 	   				}
 	   				String attrName = displayAttrs[a];
 	   				primaryKeySql.append("'"+attrName+"=' + cast("+cAlias+".["+attrName+"] as VARCHAR)");
 	   			}

     			if ( jobNumber != null) {
					importData.updateImportJobStatus(jobNumber, topLevelRows, "0", "0", "0", "0", null,"Update " + childRepositoryName + " items", null);
				}
    			long updateCount = 0;
	            long errorCount = 0;
	            String jobErrors = "";
    			long updateStatusTime = System.currentTimeMillis();

	            retrieveSql.append("SELECT DISTINCT v.ITEM_ID,  pp.childId ,pp.childPrimaryKey, pp.childStatus");
 	            countSql.append("SELECT DISTINCT count(ppp.childId)");

                sql.append(" from PP_WorkTable pp");
                sql.append(" join PP_WorkTable ppp on pp.parentId = ppp.childId and pp.jobNumber = ppp.jobNumber");
     			sql.append(" left outer join (select ssi.* from  B_SAVED_SET_ITEM ssi");
     			sql.append(" join B_SAVED_SET ss on ss.SAVED_SET_ID = ssi.SAVED_SET_ID");
     			sql.append(" where ss.NAME = " + sqlString("PP" + savedSetId +packageRepositoryName+ packageId));
     			sql.append(") v on v.ITEM_ID = pp.parentId ");
     			sql.append(" where pp.jobNumber = "+jobNumberSql);
     			sql.append(" and pp.packageId = "+packagePromotionSpecs[i].getId());

     			countSql.append(sql);
     			dbQuery.setSql(countSql.toString());
     	    	countResults = null;
     	    	topLevelRows = "";
     			if ( debugEnabled) {
     				Debug.err.println( "Invalid " + packageRepositoryName + " records count for " + childRepositoryName + " SQL="+countSql);
     	 	 	}
     	        try {
     	  			countResults = dbQuery.executeQuery();
     	  			if ( countResults != null && countResults.next()) {
     	  				topLevelRows = countResults.getString( 0);
     	  				if (debugEnabled) {
     	  					Debug.err.println( "Update final package records for non-root level found=" + topLevelRows);
     	  				}
     	  	   		}
     	  			else if ( debugEnabled) {
     	  				Debug.err.println( "No final package records for non-root level found");
     	  			}
     	        }
     		   	catch( Exception e) {
     		   		Debug.err.println("\t\tFailed to retrieve item count for package child: " + e.getMessage());
     		   		report.println("\t\tFailed to retrieve item count for package child: " + e.getMessage());
     		   		Debug.err.println("Package Promotion Job Failed (23)");
     		   		action = "error";
     		   		e.printStackTrace();
     			   	dbQuery.close();
     		   	}
     		   	retrieveSql.append( sql);
				if ( debugEnabled) {
	     			Debug.err.println( "Invalid " + packageRepositoryName + " records for " + childRepositoryName + " SQL="+retrieveSql);
	     		}
				HashMap invalidRecords = new HashMap();
				results = null;
				dbQuery.setSql( retrieveSql.toString());
		   	   	try {
		  			results = dbQuery.executeCursorQuery();
		  			if ( results != null) {
		  				if (debugEnabled) {
			  	   			Debug.err.println( "Found " + childRepositoryName + " item error records.");
			  	   		}
				   	   	while ( results.next()) {
				   	   		String packageInternalRecordId = (String) results.getString( 0);
				   	   		String childItemId = (String) results.getString( 1);
				   	   		String childPrimaryKey = (String) results.getString( 2);
				   	   		String hasErrorIndVal = (String) results.getString( 3);
				   	   		int hasErrorInd = 0;
				   	   		try {
				   	   			hasErrorInd = Integer.parseInt( hasErrorIndVal);
				   	   		}
				   	   		catch( Exception e) {
				   	   			Debug.err.println( "failed to parse has error ind value="+hasErrorIndVal);
				   	   		}
			   	   			boolean hasError = false;

			   	   			if (debugEnabled) {
			   	   				Debug.err.println( "promoteWarnings="+packagePromotionSpecs[i].isPromoteWarnings()+
			   	   					"  hasErrorInd="+hasErrorInd+
			   	   					" childItemId="+childItemId+
			   	   					" childPrimaryKey="+childPrimaryKey+
			   	   					" packageInternalRecordId="+packageInternalRecordId +
			   	   					" packageDependent="+packagePromotionSpecs[i].isPackageDependent());
			   	   			}
			   	   		    /**
				   	   		 *  This record is invalid if it has an error (or a warning when warnings are not promoted),
				   	   		 *  or if it is package dependent and its package is not in the package saved set.
				   	   		 */
				   	   		if (
				   	   			(packagePromotionSpecs[i].isPromoteWarnings() && hasErrorInd > 1) ||
				   	   			(!packagePromotionSpecs[i].isPromoteWarnings() && hasErrorInd > 0)
				   	   			||   (     (packageInternalRecordId == null) &&    ( packagePromotionSpecs[i].isPackageDependent()) ) )
				   	   	{
    						report( report, "\t\t" + childPrimaryKey);
    						invalidRecords.put( childItemId, childPrimaryKey);
				   	   	}

				   	   	}
				   	if ( debugEnabled) {
				   		Debug.err.println("Total number of invalidRecords in child repository: " + invalidRecords.size());
				   	}
				   	if ( invalidRecords.size() > 0) {
				   		long[] ids = new long[ invalidRecords.size()];
			   	   		int index = 0;
			   	   		String idStr = null;
			   	   		for ( Iterator id = invalidRecords.keySet().iterator(); id.hasNext(); index++) {
			   	   			idStr = (String) id.next();
			   	   			ids[index] = 0;
			   	   			try {
			   	   				ids[index] = Long.parseLong( idStr);
			   	   			}
			   	   			catch( Exception e) {
			   	   				Debug.err.println( "Failed to parse child id["+index+"]=" + idStr);
			   	   			}
			   	   		}

			   	   		/**
			   	   		 *  Build a saved set with all of the children with error or errors.
			   	   		 */
				  		if ( packagePromotionSpecs[i].isUpdatePackageErrors()) {
     		   				report( report,  "\n\tSetting SEVERE error on " + invalidRecords.size() + " records.");
		   	   				if ( debugEnabled) {
			   	   				Debug.err.println( "Creating invalid saved set for " + childRepositoryName + " with " +
			   	   						invalidRecords.size() + "records.");
			   	   			}
				   	   	   	action = createSavedSet(
     								"PPI" + savedSetId + childRepositoryName + packagePromotionSpecs[i].getId(),
     								report, ids, childRepositoryName, jobNumber, action);
				   	   	   	if ( !action.equals("error")) {
				   	   	   		if ( debugEnabled) {
							     	Debug.err.println("Set Package Errors = Yes on invalid saved set in "+packagePromotionSpecs[i].getChildRepositoryName());
							     }
								 HashMap setErrorUpdate = new HashMap();
				     	 	 	 setErrorUpdate.put("Package Errors", "Yes");
				     	 	 	 updateRepository(
				     	 	 		childRepositoryName,
									"PPI" + savedSetId + childRepositoryName + packagePromotionSpecs[i].getId(),
									setErrorUpdate,
									report,
									jobNumber);
							 }
				   	   	   	else {
				   	   	   		Debug.err.println("Package Promotion Job Failed (24)");
				   	   	   	}
				  		}
					    String savedSetName = "PP" + savedSetId + packagePromotionSpecs[i].getChildRepositoryName() + packagePromotionSpecs[i].getId();
			  	   		if ( ids.length > 0) {
			  	   			if ( epimHelper.removeItemsFromSavedSet( packagePromotionSpecs[i].getChildRepositoryName(), savedSetName, ids)) {
			  	   				report.println("\n\t\t" + ids.length + " items removed from the saved set " + savedSetName);
			  	   			}
			  	   			else {
			  	   				Debug.err.println("\t\tFailed to remove " + ids.length + " items from the saved set " + savedSetName);
			  	   				report.println("\t\tFailed to remove " + ids.length + " items from the saved set " + savedSetName);
			  	   				Debug.err.println("Package Promotion Job Failed (25)");
			  	   				action = "error";
			  	   			}
			  	   		}
				   	}
						/**
		     		   	 *  Check against all of the items that are part of the current saved set to build list of valid items.
		     		   	 */
		     		   	ArrayList validRecords = new ArrayList();
		     		   	String savedSetName = "PP" + savedSetId + childRepositoryName + childId;
		     		   	if ( debugEnabled) {
					   	   	Debug.err.println("Getting ids for saved set=" + savedSetName+" in "+childRepositoryName);
					   	}
	     		   		long[] ids = epimHelper.getItemIdsForSavedSet( childRepositoryName, savedSetName);
	     		   		if ( ids != null && ids.length > 0) {
	     		   			for ( int c=0; c < ids.length; c++) {
	     		   				if ( debugEnabled) {
			     		   			Debug.err.println("Checking if invalid records includes id="+ids[c]);
			     		   	 	}
	     		   				if ( !invalidRecords.containsKey( "" + ids[c])) {
	     		   					if ( debugEnabled) {
			     		   				Debug.err.println("Record is valid");
			     		   			}
	     		   					validRecords.add( new Long( ids[c]));
	     		   				}
	     		   			}
	     		   		}

					    /**
	             		 * Retrieve the values of the attributes for the update if any.
	             		 */
						update = new HashMap();
						promotionProperties = packagePromotionSpecs[i].getPromotionProperties();
						if ( debugEnabled) {
							Debug.err.println("promotionProperties="+promotionProperties);
						}
						if ( promotionProperties.size() > 0) {
							for ( Iterator props = promotionProperties.keySet().iterator(); props.hasNext(); ) {
								String attributeName = (String) props.next();
								String propertyName = (String) promotionProperties.get( attributeName);
								if ( debugEnabled) {
									Debug.err.println("promotion properties attribute="+attributeName+" from property="+propertyName+" value="+getProperty( propertyName));
								}
								if ( attributeName != null && attributeName.trim().length() > 0 &&
									propertyName != null && propertyName.trim().length() > 0) {
										String propertyValue = getProperty( propertyName);
										update.put( attributeName, propertyValue);
								}
							}
						}
	     		   	    /**
	             		 *	Build a saved set with all of the records that are valid.
	             		 */
	             		if ( debugEnabled) {
	             			Debug.err.println("Total number of child repository valid package records: "+validRecords.size()+" update="+update);
	             		}
	             		if ( validRecords.size() > 0 && update.size() > 0) {
     		   			ids = new long[ validRecords.size()];
     		   			Long id;
     		   			for ( int c=0; c < ids.length; c++) {
     		   				ids[c] = 0;
             		   		try {
             		   			id = (Long) validRecords.get( c);
             		   			ids[c] = id.longValue();
             		   			 if ( debugEnabled) {
			     		   			Debug.err.println("Value="+validRecords.get( c)+" longValue="+ids[c]);
			     		   	 	 }
             		   		}
             		   		catch( Exception e) {
             		   			Debug.err.println( "Failed to retrieve valid id: " + e.getMessage());
             		   		}

     		   			}
     		   			if ( debugEnabled) {
             		   		Debug.err.println("Creating valid saved set");
             		   	}
     		   			action = createSavedSetAndUpdate(
        		   			"PPV" + savedSetId + packagePromotionSpecs[i].getChildRepositoryName() + packagePromotionSpecs[i].getId(),
         	     		 	report, ids, update, childRepositoryName, jobNumber, action);
     		   			if ( debugEnabled) {
     		   				Debug.err.println("action="+action);
     		   			}
     		   		}
		   	   		results.close();
     			   	dbQuery.close();

		  		}
		  		// No values found.
		  		else {
		  			report.println("\t\tNo package child records found");
		  			Debug.err.println("Package Promotion Job Failed (26)");
		  			action = "error";
		  			if ( jobNumber != null) {
						importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null, "Error", "No package child " + childRepositoryName + " records found");
					}
		  		}
		   	}
		   	catch( Exception e) {
		   		Debug.err.println( "\t\tFailed to retrieve items for package child: " + e.getMessage());
		   		e.printStackTrace( Debug.getErr());
		   		report.println( "\t\tFailed to retrieve items for package child: " + e.getMessage());
		   		e.printStackTrace( report);
		  		Debug.err.println("Package Promotion Job Failed (27)");
		  		action = "error";
		  		if ( jobNumber != null) {
					importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null,  "Error", "Failed to retrieve items for package child " + childRepositoryName);
				}
		   	}
    	}
        }
        dbQueryPool.freeQuery(dbQuery);
        ht.put( "action", action);
        if ( action.equals("error")) {
			ht.put( "email.body", "Package Promotion process failed on package " + packageName + ".  Please see the attached report for details.");
			ht.put( "email.subject", "Failed to process Package Promotion for " + packageName);
		}

		closeReport( report, reportFos);
    	return ht;
	}

}
