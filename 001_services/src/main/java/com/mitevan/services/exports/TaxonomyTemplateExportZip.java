package com.mitevan.services.exports;

import com.mitevan.services.common.EmailUtil;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Packages the TaxonomyTemplateExport files for the same batch into a single .zip file.  The
 * ProcessTaxonomyTemplatetNodeList processing block launches separate TaxonomyTemplateExport
 * jobs for each taxonomy node listed in the seed file, each being identfied as being part of 
 * the same batch in Parameter4.  This post-processing block collects the files from each job
 * for the same batch and packages them in a single .zip file.
 */

public class TaxonomyTemplateExportZip extends BaseCustomProcessFile {

	// Arguments
	public static final String DELIMITER = "delimiter";
	public static final String COMMA_DELIMITER = "COMMA";
	public static final String BATCH_NUMBER = "batchNumber";

	// Variables
	public static final int MAX_VARIANTS = 10;

    // Setup the epim connection parameters ***********************************
    protected static final ServicesProperties servicesProperties=ServicesProperties.getInstance();
    
	// debug?
	private static boolean debugEnabled=servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

    protected static final String epimDbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    protected static final String epimDbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
    protected static final String epimDbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    protected static final String epimDbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");

	/**
	 * Shared pool of database queries against the EPIM database, created
	 * when the class is loaded.
	 */
    protected static DBQueryPool dbQueryPool = new DBQueryPool(epimDbDriver, epimDbUrl, epimDbUserName, epimDbUserPassword);
    
	/**
	 * Return the description of this class
	 * 
	 * @return String
	 */
	public String getDescription() {
		return("Packages the TaxonomyTemplateExport files for the same batch into a single .zip file.  " +
			   "The ProcessTaxonomyTemplatetNodeList processing block launches separate TaxonomyTemplateExport " +
			   "jobs for each taxonomy node listed in the seed file, each being identfied as being part of " +
			   "the same batch in Parameter4.  This post-processing block collects the files from each job " +
			   "for the same batch and packages them in a single .zip file.");
	}

	/**
	 * Specify the arguments for this class
	 */
	public void defineArguments() {
		addArgument(DELIMITER,"Delimiter for export file (default is COMMA for: ','");
        addArgument(BATCH_NUMBER,"Batch number of the export.");
	}
    
	/**
	 * Copy the files of all completed TaxonomyTemplateExport jobs of the batch
	 * into a working directory and compress it into a single .zip file.
	 * 
	 */
	public String processFile(String directoryName,String fileName,HashMap args,HashMap inactiveRecords, TreeMap primaryKey, StringBuffer msgs) {
		String newFileName=fileName;
		String originalFileName=fileName;
		EpimHelper epimHelper=EpimHelper.getInstance();
		// The pooled query is handed back by freeQuery just before the return, and every branch
		// below falls through to that point.
		DBQuery dbQuery=dbQueryPool.getQuery();

        // The zip takes the incoming name with its last extension replaced, e.g. "seed.csv"
        // becomes "seed.zip" and "seed" becomes "seed.zip".
        int index=newFileName.lastIndexOf('.');
        if (index<0) {
            newFileName+=".zip";
        } else {
            newFileName=newFileName.substring(0,index)+".zip";
        }
        String uncompressDirectory=directoryName;
		EmailUtil emailUtil=EmailUtil.getInstance();

        logReport("Package TaxonomyTemplateExport files into .zip file.");
        logReport("directory = "+directoryName);
        logReport("file = "+fileName);
        logReport("arguments = "+args);

        String line=null;
		
		boolean validArgs=true;
        String delimiter=(String) args.get(DELIMITER);
		// Only a missing value or the word COMMA maps to ","; any other value is used as given.
		if (delimiter==null || delimiter.equals(COMMA_DELIMITER)) {
            delimiter=",";
		}
        logReport("delimiter = "+delimiter);

        String batchNumber=(String) args.get(BATCH_NUMBER);
        // An empty batch number passes this check; only a missing one stops processing and returns
        // null.
        if (batchNumber==null) {
			logError("Argument "+BATCH_NUMBER+" must be defined.");
			validArgs=false;
        }
        logReport("Batch Number: "+batchNumber);
        
		if (validArgs) {
			// Create a working directory
			String workingDirectoryName=directoryName+"/"+batchNumber;
			File workingDirectory=new File(workingDirectoryName);
			// mkdir returns false if the directory already exists, so rerunning a batch gives no
			// zip. The files are still copied, but the null name blocks compression.
			if (workingDirectory.mkdir()) {
				logReport("Working directory: "+workingDirectoryName);
			} else {
				logReport("Failed to create working directory: "+workingDirectoryName);
				newFileName=null;
			}

			// Get the details of the files for this batch, and their location
			int recordsProcessed=0;
			int recordsWithErrors=0;
	        int recordCount=0;
	        
	        StringBuffer sql=new StringBuffer();
	        sql.append("select sej."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Scheduled Export Jobs","Target Path"))+",");
	        sql.append("sej."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Scheduled Export Jobs","Export File Name"))+" ");
	        sql.append("from "+dbQuery.identifiers("Scheduled Export Jobs")+" sej ");
	        // Single quotes are doubled so the batch number stays one SQL string literal, e.g. A'1
	        // becomes 'A''1'.
	        sql.append("where sej."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Scheduled Export Jobs","Parameter4"))+" = '"+batchNumber.replace("'","''")+"' ");
	        sql.append("and sej."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Scheduled Export Jobs","Export Name"))+" = 'TaxonomyTemplateExport' ");
	        // Jobs of the batch that are not yet Completed are left out of the package.
	        sql.append("and sej."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Scheduled Export Jobs","Export Status"))+" = '"+"Completed"+"' ");
			
			try {
				// Execute the Query and process the result set
				dbQuery.setSql(sql.toString());
				logDebug("Attempting to retrieve TaxonomyTemplateExport batch details = "+dbQuery.getSql());
				DBResultSet queryResult=dbQuery.executeQuery();
				
				// Determine the total number of elements to process
				recordCount=queryResult.getRowCount();
                logReport("Retrieved "+recordCount+" jobs for batch.");
				
				while (queryResult.next()) {
					// Retrieve the location and name of the exported file
					String templateDirectoryName=queryResult.getString(0);
					String taxonomyTemplateFileName=queryResult.getString(1);
					
					// Copy the files from the location to a directory
					logReport("Copying File: "+taxonomyTemplateFileName+" from "+templateDirectoryName+" to "+workingDirectoryName);
					if (EpimUtils.copyFile(templateDirectoryName+"/"+taxonomyTemplateFileName,workingDirectoryName+"/"+taxonomyTemplateFileName,false)) {
						logReport("\tFile copied.");
					} else {
						logReport("\tFailed to copy file.");
						// A failed copy still counts as processed, so the zip is built from the
						// files that did copy.
						recordsWithErrors++;
					}
					recordsProcessed++;
				}
			} catch (SQLException e) {
				logReport("Failed to retrieve file details: "+e.getMessage());
				logError("Failed to retrieve file details: "+e.getMessage());
				msgs.append("SQL Error= "+e.getMessage());
				recordsWithErrors++;
				String jobErrors=msgs.toString();
				String jobStatus="Error";
				updateExportStatus(Integer.toString(recordsProcessed),Integer.toString(recordsWithErrors),jobStatus,jobErrors);
				// On a query error, recordsProcessed holds only the rows read before the failure.
				dbQuery.close();
			}

			// Needs at least one matched job and a newly created working directory.
			if (recordsProcessed>0 && newFileName!=null) {
				// Create a single ZIP package of the files.
				logReport("Creating ZIP of "+workingDirectoryName+" into "+newFileName+" in "+directoryName);
				// The returned name replaces the computed one and becomes this block's output.
				newFileName=EpimUtils.compressDirectoryTree(directoryName,workingDirectoryName,newFileName);
				logReport("Final output: "+newFileName);
			} else {
				logError("Unable to read file "+fileName);
				newFileName=null;
			}
            // Progress is reported as processed over matched, e.g. "4/4" when every row was read.
            updateExportStatus(recordsProcessed+"/"+recordCount,Integer.toString(recordsWithErrors),null,null);
		} else {
			// Can't process file
			newFileName=null;
		}

		// return dbQuery object to pool
		dbQueryPool.freeQuery(dbQuery);
		return newFileName;
	}
}
