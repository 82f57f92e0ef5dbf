package com.mitevan.services.util;

import bsh.NameSpace;
import com.mitevan.epim.webservice.PromotionHelper;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.util.Debug;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Process package promotion
 */
public class ProcessPromotion {
    protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl,
            dbUserName, dbUserPassword);
    protected static final SimpleDateFormat timestampFormat = new SimpleDateFormat(
            servicesProperties.getConfig("epim.timestampFormat", "MM/dd/yyyy HH:mm:ss"));
    protected static final String[] PROMOTION_SAVED_SETS = {"PP", "PPI", "PPV"};
    private HashMap properties = null;
    private EpimHelper epimHelper = null;

    private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");

    /**
     * Promote package
     */
    public Hashtable packagePromotionPromote(NameSpace nameSpace) {
        epimHelper = EpimHelper.getInstance();

        Hashtable     ht    = new Hashtable();
        properties = retrieveWorkItemProperties(nameSpace);

        getProperty("reportDirectoryName");
        String workingDirectoryName = getProperty("reportWorkingDirectoryName");
        String reportFileName = getProperty("reportFileName");
        String validateOnly = getProperty("validateOnly");

        if ( validateOnly == null ) {
            validateOnly = "No";
        }

        new ImportData();
        String jobNumber = getProperty("jobId");

        FileOutputStream reportFos = null;
        try {
            reportFos = new FileOutputStream(workingDirectoryName + "/" + reportFileName, true);
        } catch (FileNotFoundException e) {
            Debug.err.println("Unable to open a file output stream for: " + workingDirectoryName + "/" + reportFileName + ": " + e.getMessage());
        }

        PrintWriter report = null;
        OutputStreamWriter reportOsw = null;
        if (reportFos != null) {
            try {
                reportOsw = new OutputStreamWriter(reportFos, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (reportOsw != null) {
                report = new PrintWriter(reportOsw);
            }
        }

        String action = "success";
        String savedSetId = getProperty("savedSetId");

        boolean processPromotion = true;
        dbQueryPool.getQuery();

        PackagePromotionSpecification[] packagePromotionSpecs = null;
        HashMap ppsMap = new HashMap();

        String packageName = getProperty("Package Name");
        if ( packageName != null ) {
            packagePromotionSpecs = PackagePromotionSpecification.getPackagePromotionSpecification(packageName, report);
        }

        if ( packagePromotionSpecs != null ) {
            for ( int i=0; i<packagePromotionSpecs.length; i++ ) {
                ppsMap.put(packagePromotionSpecs[i].getChildRepositoryName(), packagePromotionSpecs[i]);
            }
        } else {
            report(report, "No Package Promotion specification found for " + packageName);
            Debug.err.println("Package Promotion Job Failed (28)");
            action = "error";
            processPromotion = false;
        }

        if ( processPromotion ) {
            String      repositoryName = null;
            String      savedSetName = null;

            if ( ! validateOnly.equalsIgnoreCase("Yes") ) {
                report(report, "\nPromote Saved Sets in Packages\n");

                for (int i = packagePromotionSpecs.length - 1; (i >= 0) && processPromotion; i -= 1) {
                    repositoryName = packagePromotionSpecs[i].getChildRepositoryName();
                    savedSetName = "PP" + savedSetId + packagePromotionSpecs[i].getChildRepositoryName() + packagePromotionSpecs[i].getId();
                    report(report, "\tPromote Repository: " + repositoryName + "  Saved Set: " + savedSetName + " in repository: " + repositoryName + " (" + timestampFormat.format(new Date()) + ")");

                    String      promotionConfigurationName = packagePromotionSpecs[i].getPromotionConfiguration();
                    if ( promotionConfigurationName != null && promotionConfigurationName.trim().length() > 0 ) {
                        int promotionLevel = PromotionHelper.PROMOTE_ONLY_VALIDATED_NO_ERROR;
                        if ( packagePromotionSpecs[i].isPromoteWarnings() ) {
                            promotionLevel = PromotionHelper.PROMOTE_ONLY_VALIDATED_NO_ERROR_OR_WARNING;
                        }

                        if (promoteRepository(promotionConfigurationName, repositoryName, savedSetName, promotionLevel, report, jobNumber)) {
                            report(report, "\t\tSaved set promoted successfully.");
                        } else {
                            report(report, "\t\tSaved set failed promotion.");
                            Debug.err.println("Package Promotion Job Failed (29)");
                            action = "error";
                        }
                    }
                }
            } else {
                report(report, "\tPromotion Skipped per user-direction.");
            }
        }

        ht.put("action", action);

        closeReport(report, reportFos);

        return ht;
    }

    /**
     * Clean up package
     */
    public Hashtable packagePromotionCleanup(NameSpace nameSpace) {
        epimHelper = EpimHelper.getInstance();

        Hashtable     ht    = new Hashtable();
        properties = retrieveWorkItemProperties(nameSpace);

        String reportDirectoryName = getProperty("reportDirectoryName");
        String workingDirectoryName = getProperty("reportWorkingDirectoryName");
        String reportFileName = getProperty("reportFileName");

        ImportData importData = new ImportData();
        String jobNumber = getProperty("jobId");

        FileOutputStream reportFos = null;
        try {
            reportFos = new FileOutputStream(workingDirectoryName + "/" + reportFileName, true);
        } catch (FileNotFoundException e) {
            Debug.err.println("Unable to open a file output stream for: " + workingDirectoryName + "/" + reportFileName + ": " + e.getMessage());
        }

        PrintWriter report = null;
        OutputStreamWriter reportOsw = null;
        if (reportFos != null) {
            try {
                reportOsw = new OutputStreamWriter(reportFos, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (reportOsw != null) {
                report = new PrintWriter(reportOsw);
            }
        }

        String action = getProperty("action");
        String savedSetId = getProperty("savedSetId");

        boolean processPromotion = true;
        DBQuery dbQuery = dbQueryPool.getQuery();

        PackagePromotionSpecification[] packagePromotionSpecs = null;
        HashMap ppsMap = new HashMap();

        String packageName = getProperty("Package Name");
        if ( packageName != null ) {
            packagePromotionSpecs = PackagePromotionSpecification.getPackagePromotionSpecification(packageName, report);
        }

        if ( packagePromotionSpecs != null ) {
            for ( int i=0; i<packagePromotionSpecs.length; i++ ) {
                ppsMap.put(packagePromotionSpecs[i].getChildRepositoryName(), packagePromotionSpecs[i]);
            }
        } else {
            report(report, "No Package Promotion specification found for " + packageName);
            Debug.err.println("Package Promotion Job Failed (30)");
            action = "error";
            processPromotion = false;
        }

        if ( processPromotion ) {
            String      repositoryName = null;
            String      savedSetName = null;

            report(report, "\nClean up member records for Packages\n");

            for (int i = packagePromotionSpecs.length - 1; (i >= 0) && processPromotion; i -= 1) {
                repositoryName = packagePromotionSpecs[i].getChildRepositoryName();
                savedSetName = "PP" + savedSetId + packagePromotionSpecs[i].getChildRepositoryName() + packagePromotionSpecs[i].getId();
                report(report, "\n\tClean up repository: " + repositoryName + " (" + timestampFormat.format(new Date()) + ")");

                for (int s=0; s<PROMOTION_SAVED_SETS.length; s++) {
                    savedSetName = PROMOTION_SAVED_SETS[s] + savedSetId + repositoryName + packagePromotionSpecs[i].getId();
                    SavedSet savedSet = epimHelper.getSavedSet(repositoryName, savedSetName);
                    if (savedSet != null) {
                        report(report, "\t\tRemoving saved set: " + savedSetName);
                        if (epimHelper.deleteSavedSet(repositoryName, savedSetName)) {
                            report(report, "\t\t\tSaved set removed.");
                        } else {
                            report(report, "\t\t\tFailed to remove Saved set.");
                            Debug.err.println("Package Promotion Job Failed (31)");
                            action = "error";
                        }
                    }
                }
            }
        }

        report(report, "\t\tCleanup Work Table (" + timestampFormat.format(new Date()) + ")");
        int rowCount = 0;

        try {
            dbQuery.setSql("delete from PP_WorkTable where jobNumber = " + (jobNumber == null ? null : Long.valueOf(jobNumber.trim())));
            rowCount = dbQuery.executeUpdate();
        } catch (Exception e) {
            report(report, "\t\t\tCleanup query failed using SQL=" + dbQuery.getSql() + ": " + e.getMessage());
            dbQuery.close();
            Debug.err.println("Package Promotion Job Failed (32)");
            action = "error";
        }

        report(report, "\t\t\tRemoved " + rowCount + " records from the work table (" + timestampFormat.format(new Date()) + ").");

        ht.put("action", action);

        if ( action.equals("success")) {
            ht.put("email.body", "Package Promotion processed successfully for package " + packageName + ".  Please see the attached report for details.");
            ht.put("email.subject", "Successfully processed Package Promotion for " + packageName);

            if ( jobNumber != null ) {
                importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null, "Completed", null);
            }
        } else if (action.equals("validate")) {
            ht.put("email.body", "Package Promotion (validate only) processed successfully for package " + packageName + ".  Please see the attached report for details.");
            ht.put("email.subject", "Successfully processed Package Promotion (validate only) for " + packageName);

            if ( jobNumber != null ) {
                importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null, "Completed", null);
            }
        } else {
            ht.put("email.body", "Package Promotion process failed on package " + packageName + ".  Please see the attached report for details.");
            ht.put("email.subject", "Failed to process Package Promotion for " + packageName);
            report(report, "\n\nPackage Promotion failed.");

            if ( jobNumber != null ) {
                importData.updateImportJobStatus(jobNumber, "0", "0", "0", "0", "0", null, "Error", null);
            }
        }

        String startTimeStr = getProperty("startTime");
        long   startTime    = 0;

        try {
            startTime = Long.parseLong(startTimeStr);
        } catch (Exception e) {
            Debug.err.println("Failed to parse startTimeStr=" + startTimeStr);
        }

        String      processingTime = null;

        if (startTime > 0) {
            long elapsedTime = System.currentTimeMillis() - startTime;
            long seconds     = elapsedTime / 1000;
            long minutes     = seconds / 60;
            seconds = seconds - (minutes * 60);

            long hours = minutes / 60;
            minutes = minutes - (hours * 60);

            if (hours == 1) {
                processingTime = hours + " hour, ";
            } else {
                processingTime = hours + " hours, ";
            }

            if (minutes == 1) {
                processingTime += minutes + " minute.";
            } else {
                processingTime += minutes + " minutes.";
            }
        } else {
            processingTime = "Unknown";
        }

        report(report, "\n\nEnd of Package Promotion process.  Processing time: " + processingTime);

        closeReport(report, reportFos);

        // When the report directory differs from the working directory, compress the working directory into a zip file in the report directory.
        if (! reportDirectoryName.equals(workingDirectoryName) ) {
            String zipFileName = null;
            int index = reportFileName.lastIndexOf('.');
            if (index > 0) {
                zipFileName = reportFileName.substring(0, index) + ".zip";
            } else {
                zipFileName = reportFileName + ".zip";
            }
            zipFileName = EpimUtils.compressDirectory(reportDirectoryName, workingDirectoryName, true, zipFileName);

            if (zipFileName != null) {
                ht.put("reportFileName", zipFileName);
            } else {
                Debug.err.println("Failed to create zip file.");
                if ( ! EpimUtils.copyFile(workingDirectoryName + "/" + reportFileName, reportDirectoryName, false) ) {
                    Debug.err.println("Failed to copy report file " + reportFileName + " from " + workingDirectoryName + " to " + reportDirectoryName);
                }

                ht.put("reportDirectoryName", workingDirectoryName);
            }
        }

        dbQueryPool.freeQuery(dbQuery);

        return ht;
    }

    /**
     * Helper method to report the package and associated records
     */
    protected void reportPackage(PackagePromotionSpecification[] packagePromotionSpecs, HashMap errorRecords, String oldRepositoryName, String oldPackageInternalId, String oldPrimaryKeyValue, HashMap invalidPackages, PrintWriter report, HashMap ppsIdMap) {
        StringBuffer errorMessage = new StringBuffer();
        boolean outputPackageName = true;
        errorMessage.append("This package has the following errors: ");
        boolean packageHasErrors = false;

        Iterator ep = errorRecords.keySet().iterator();
        while (ep.hasNext()) {
            String key = (String) ep.next();
            HashMap packageErrorRecords = (HashMap) errorRecords.get(key);
            PackagePromotionSpecification pps = (PackagePromotionSpecification) ppsIdMap.get(key);

            if (packageErrorRecords.size() > 0) {
                packageHasErrors = true;
                if ( outputPackageName ) {
                    report(report, "\n\tPackage: " + oldPrimaryKeyValue + " in repository " + oldRepositoryName + " has errors:");
                    outputPackageName = false;
                }

                report(report, "\t\t[REPOSITORY: " + pps.getChildRepositoryName() + "]: ");
                errorMessage.append(" [REPOSITORY: " + pps.getChildRepositoryName() + "]: ");

                Iterator ids = packageErrorRecords.keySet().iterator();
                while (ids.hasNext()) {
                    String id = (String) ids.next();
                    String pkey = (String) packageErrorRecords.get(id);

                    report(report, "\t\t\t" + pkey);
                    errorMessage.append(pkey + "; ");
                }
            }
        }

        String allErrors = null;

        if (packageHasErrors) {
            allErrors = errorMessage.toString();

            if ( debugEnabled ) {
                Debug.err.println("Saving invalid packages:  oldPackageInternalId=" + oldPackageInternalId + ", oldPrimaryKeyValue=" + oldPrimaryKeyValue);
            }
            invalidPackages.put(oldPackageInternalId, oldPrimaryKeyValue);
        } else {
            report(report, "\n\tPackage " + oldPrimaryKeyValue + " in repository " + oldRepositoryName + " has no errors.");
        }
    }

    /**
     * Helper method to create saved set of package member records and report activity.
     */
    protected String createSavedSet(String savedSetName, PrintWriter report, long[] ids, String repositoryName, String jobNumber, String action) {
        report(report, "\t\tCreating saved set " + savedSetName + " and adding " + ids.length + " records .");

        String actualSavedSetName = epimHelper.createSavedSetWithName(repositoryName, savedSetName, false);
        if (actualSavedSetName != null) {
            if (actualSavedSetName.equals(savedSetName)) {
                report(report, "\t\t\tAdding " + ids.length + " records.");

                if (epimHelper.addItemsToSavedSet(repositoryName, savedSetName, ids) ) {
                    report(report, "\t\t\tSuccessfully created and populated saved set.");
                } else {
                    report(report, "\t\t\tFailed to add " + ids.length + " items to saved set.");
                    Debug.err.println("Package Promotion Job Failed (33)");
                    action = "error";
                }
            } else {
                report(report, "\t\t\tSaved set created with different name: " + actualSavedSetName);
                Debug.err.println("Package Promotion Job Failed (34)");
                action = "error";
            }
        } else {
            report(report, "\t\t\tFailed to create saved set.");
            Debug.err.println("Package Promotion Job Failed (35)");
            action = "error";
        }

        return action;
    }

    /**
     * Helper method to update the repository and report activity.
     */
    protected String createSavedSetAndUpdate(String savedSetName, PrintWriter report, long[] ids, HashMap update, String repositoryName, String jobNumber, String action) {
        report(report, "\t\tUpdating " + ids.length + " records using " + update);

        String actualSavedSetName = epimHelper.createSavedSetWithName(repositoryName, savedSetName, false);

        if ( debugEnabled ) {
            Debug.err.println("Repository=" + repositoryName + " desired saved set=" + savedSetName + " actual saved set=" + actualSavedSetName);
        }
        if (actualSavedSetName != null) {
            if (actualSavedSetName.equals(savedSetName)) {
                report(report, "\t\tAdding " + ids.length + " records.");
                if ( epimHelper.addItemsToSavedSet(repositoryName, savedSetName, ids) ) {
                    report(report, "\t\t\tSuccessfully created and populated saved set.");

                    if ( debugEnabled ) {
                        Debug.err.println("Update saved set using: " + update);
                    }
                    if ( updateRepository(repositoryName, actualSavedSetName, update, report, jobNumber)) {
                        report(report, "\t\tSuccessfully updated repository");

                        if ( debugEnabled ) {
                            Debug.err.println("Success");
                        }
                    } else {
                        report(report, "\t\tFailed to update repository");
                        Debug.err.println("Package Promotion Job Failed (36)");
                        action = "error";

                        if ( debugEnabled ) {
                            Debug.err.println("Failed");
                        }
                    }
                } else {
                    report(report,"\t\t\tFailed to add " + ids.length + " items to saved set.");
                    Debug.err.println("Package Promotion Job Failed (37)");
                    action = "error";
                }
            } else {
                report(report,"\t\tSaved set created with different name: " + actualSavedSetName);
                Debug.err.println("Package Promotion Job Failed (38)");
                action = "error";
            }
        } else {
            report(report, "\t\tFailed to create saved set.");
            Debug.err.println("Package Promotion Job Failed (39)");
            action = "error";
        }

        return action;
    }
}
