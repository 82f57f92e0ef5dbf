/*
 * Launches one scheduled export job per recipient group for a named change-notification report. It
 * checks the arguments, then reads the report record from CN_Reports and its registry record from
 * CN_Registry through EpimHelper. Next it runs a recipient query on the shared DBQuery and groups
 * e-mail addresses by owner group, or by the single group CN_All_Recipients when the report has no
 * owner attribute. For each group it builds a change-log SQL statement and launches a copy of the
 * template export, passing a reused map of attribute updates. Recipients and launched jobs are
 * written to the output file, and the file name is returned only when processing succeeded.
 */
package com.mitevan.services.changenotification;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.BaseCustomProcessFile;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.ScheduledActivitiesHelper;

import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/*********************************************************************
 * This export job launches one or more reports.  Multiple report jobs are needed if the
 * ownership attribute is defined.  Each launched job will inherit the
 * Email Body and Email Subject attributes from this export if they are defined.
 *
 * Expected parameters format:
 *   reportName=[name of the report in the CN_Reports repository]
 *   lastExportDatetime=[last export datetime identifies cutoff for new log messages]
 *   templateScheduledExport=[name of the scheduled export used as template for each report job]
 *   emailBody=[Override the Email Body attribute of the template scheduled export if defined (e.g., ||Email Body||)]
 *   emailSubject=[Override the Email Subject attribute of the template scheduled export if defined (e.g., ||Email Subject||)]
 *
 */

public class ProcessLaunchChangeNotificationReport extends BaseCustomProcessFile {

    private ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /**
     * True only when the configured value is exactly "true" (case-sensitive); the default is
     * "false".
     */
    private boolean debugEnabled = servicesProperties.getConfig("debug.ChangeNotificationEnabled", "false").equals("true");

    /**
     * These keys name the job arguments, both when they are registered in defineArguments and when
     * processFile reads them from args.
     */
    public static final String EMAIL_BODY = "emailBody";
    public static final String EMAIL_SUBJECT = "emailSubject";
    public static final String REPORT_NAME = "reportName";
    public static final String LAST_EXPORT_DATETIME = "lastExportDatetime";
    public static final String TEMPLATE_SCHEDULED_EXPORT = "templateScheduledExport";

    /**
     * One shared helper instance, used for repository lookups and for mapping attribute names to
     * column names.
     */
    public static final EpimHelper epimHelper = EpimHelper.getInstance();

    // Escapes single quotes so the value can be embedded in a SQL string literal
    private static String sqlLiteral(String value) {
        // Example: O'Brien becomes O''Brien, so the quote does not end the literal. Null is
        // returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    public String getDescription(){
        // The note about empty values matches processFile: blank emailBody or emailSubject values
        // are never put into the job updates, so the template's own values stay as they are.
        return "Launches one or more Change Notification report jobs for the named report.  Multiple report jobs are " +
                "needed if the ownership attribute is defined which means different report recipients will need to " +
                "receive reports containing only those records they own. If the owner attribute is not specified, " +
                "then a single report will be generated.  Each launched job will inherit the Email Body and Email " +
                "Subject attributes from this export if they are defined.  If they are empty, the Email Body and " +
                "Email Subject attributes in the designated template export will not be cleared.";
    }

    /**
     * Registers all five arguments, but processFile rejects only a missing reportName or
     * templateScheduledExport; the other three may be absent.
     */
    public void defineArguments(){
        addArgument(REPORT_NAME, "Name of the report in the CN_Reports repository.");
        addArgument(LAST_EXPORT_DATETIME, "Last export datetime identifies cutoff for new log messages.");
        addArgument(TEMPLATE_SCHEDULED_EXPORT, "Name of the scheduled export to be used as a template for each report job.");
        addArgument(EMAIL_BODY, "Override the Email Body attribute of the template scheduled export if defined (e.g., ||Email Body||).");
        addArgument(EMAIL_SUBJECT, "Override the Email Subject attribute of the template scheduled export if defined (e.g., ||Email Subject||).");
    }

    /**
     * Returns fileName when at least the recipient lookup succeeded and every job launch
     * succeeded. Otherwise it returns null, and problems are appended to msgs through logError.
     */
    public String processFile(String directoryName, String fileName,
        HashMap args, HashMap inactiveRecords, TreeMap primaryKey,
        StringBuffer msgs) {


        // The same query object runs the recipient lookup and supplies database type, identifier
        // quoting and isNull text for the per-group SQL. It is released by freeQuery on every
        // path.
        DBQuery dbQuery = getQuery();
        String line = null;

        // This becomes the return value; it is set to null at the end when processReport is false.
        String newFileName = fileName;
        // Start the job by recording the current date/time
        Date jobStart = new Date();

        logReport("Process Launch Change Notification Report.");
        logReport("directory = " + directoryName);
        logReport("file = " + fileName);
        logReport("arguments = " + args);

        // Collect and validate arguments
        boolean validArgs = true;

        // Every argument is checked before validArgs is tested, so all missing arguments are
        // reported together.
        String reportName = (String) args.get(REPORT_NAME);
        if (reportName == null || reportName.trim().length() == 0){
            logError(msgs, "Argument " + REPORT_NAME + " not set");
            validArgs = false;
        }

        String lastExportDatetime = (String) args.get(LAST_EXPORT_DATETIME);

        String templateScheduledExport = (String) args.get(TEMPLATE_SCHEDULED_EXPORT);
        if (templateScheduledExport == null || templateScheduledExport.trim().length() == 0){
            logError(msgs, "Argument " + TEMPLATE_SCHEDULED_EXPORT + " not set");
            validArgs = false;
        }

        // Blank overrides are turned into null so that they are not added to the updates and
        // cannot clear the template's Email Body or Email Subject.
        String emailBody = (String) args.get(EMAIL_BODY);
        if (emailBody != null && emailBody.trim().length() == 0){
            emailBody = null;
        }
        String emailSubject = (String) args.get(EMAIL_SUBJECT);
        if (emailSubject != null && emailSubject.trim().length() == 0){
            emailSubject = null;
        }

        // Becomes true only once the report definition is valid. It is cleared when the recipient
        // query fails or returns null, and when any job launch fails.
        boolean processReport = false;

        if(validArgs){

            // Lookup report definition in cn_report
            // build report parameters
            boolean validReport = true;
            String registryName = null;
            Hashtable registry = null;
            String recipients = null;
            String ownerAttribute = null;
            String changeAttributes = null;
            String changeAttr[] = null;
            String descriptiveAttributes = null;
            String descriptiveAttr[] = null;
            String currentAttributes = null;
            String currentAttr[] = null;
            String repositoryName = null;
            String registryId = null;

            // A null or empty Hashtable means no CN_Reports record has this CN_Name.
            Hashtable report = epimHelper.getItemByKey("CN_Reports", "CN_Name", reportName, null);
            if(report != null && report.size() != 0) {
                registryName = (String) report.get("CN_Registry_Name");
                if(registryName != null && registryName.trim().length() != 0){
                    registry = epimHelper.getItemByKey("CN_Registry", "CN_Name", registryName, null);
                    if (registry == null){
                        logError(msgs, "Attribute CN_Registry_Name not defined in report registry record.");
                        validReport = false;
                    }else{
                        repositoryName = (String) registry.get("CN_Repository_Name");
                        if (repositoryName == null || repositoryName.trim().length() == 0){
                            logReport("CN_Repository_Name = " + repositoryName);
                            logError(msgs, "Attribute CN_Repository_Name not defined in registry record.");
                            validReport = false;
                        }
                        // If CN_ID is missing, "00000" is used. In the WHERE clause it is quoted
                        // for PostgreSQL ('00000') and left bare otherwise (00000).
                        registryId = (String) registry.get("CN_ID");
                        if (registryId == null){
                            registryId = "00000";
                        }
                    }
                }else{
                    logReport("CN_Registry_Name = " + registryName);
                    logError(msgs, "Attribute CN_Registry_Name not defined in report registry record.");
                    validReport = false;
                }
                recipients = (String) report.get("CN_Recipients");
                logReport("Report recipient groups = " + recipients);
                if (recipients == null || recipients.trim().length() == 0){
                    logError(msgs, "Attribute CN_Recipients not defined in report registry record.");
                    validReport = false;
                }
                // When this is blank, all recipients get one combined report; when it is set, one
                // report goes to each owner group.
                ownerAttribute = (String) report.get("CN_Owner_Attribute");
                if (ownerAttribute == null || ownerAttribute.trim().length() <= 0) {
                    logReport("No Owner Attribute - single report for all recipients");
                }else {
                    logReport("Owner Attribute = " + ownerAttribute + " - Separate report for each owner group.");
                }
                changeAttributes = (String)report.get("CN_Change_Attributes");
                logReport("Report change attributes = " +  changeAttributes);
                if (changeAttributes == null || changeAttributes.trim().length() <=0) {
                    logError(msgs, "Attribute CN_Change_Attributes not defined in report registry record.");
                    validReport = false;
                } else {
                    logReport("Change attributes = " + changeAttributes);
                    // Entries are split on commas and not trimmed, so "Price, Cost" yields " Cost"
                    // with its leading space kept.
                    changeAttr = changeAttributes.split(",");
                }
                descriptiveAttributes = (String) report.get("CN_Descriptive_Attributes");
                if (descriptiveAttributes == null || descriptiveAttributes.trim().length() <=0) {
                    logReport("No Descriptive attributes");
                } else {
                    logReport("Descriptive attributes = " + descriptiveAttributes);
                    descriptiveAttr = descriptiveAttributes.split(",");
                }
                currentAttributes = (String) report.get("CN_Current_Attributes");
                // Current attributes are read from the repository record joined as r, while
                // descriptive attributes come from the change log itself.
                if (currentAttributes == null || currentAttributes.trim().length() <=0) {
                    // No current attributes is OK
                    logReport("No Current Attributes");
                } else {
                    logReport("Current Attributes = " + currentAttributes);
                    currentAttr = currentAttributes.split(",");
                }

                ownerAttribute = (String) report.get("CN_Owner_Attribute");
            } else {
                logError(msgs, "Report named " + reportName + " not found.");
                validReport = false;
            }

            // For each owner group in the report,
            //   Change the EXPORT_NAME attribute of the templateScheduledExport job to be the report name with the group name
            //   Change the TARGET_EMAIL attribute of the templateScheduledExport job to be the email address
            //   Schedule the job
            if (validReport){
                // reportCount and errorCount feed the export status "launched/total" that is set
                // after the launch loop.
                int reportCount = 0;
                int errorCount = 0;
                processReport = true;
                // The output file is opened before the recipient query runs, so it is still
                // written and closed when that query fails, even though null is returned.
                PrintWriter output = newOutput(directoryName, newFileName);

                // recipients is a comma separated list of groups, we need it as a comma separated list of quoted strings
                String[] recipientGroups = recipients.split(",");
                StringBuffer recipientList = new StringBuffer();
                for (int i = 0; i < recipientGroups.length; i++) {
                    if (i > 0) recipientList.append(",");
                    recipientList.append("'"+sqlLiteral(recipientGroups[i])+"'");
                }
                output.println("Messages");
                output.println("Recipient List=" + recipientList);

                // Build sql using db-specific identifier delimiters
                if(ownerAttribute != null && ownerAttribute.trim().length() > 0){
                    dbQuery.setSql(
                    "select distinct csd.OWNER, u.EMAIL " +
                    "from " + dbQuery.identifiers("CN_Registry") + " reg " +
                        "join B_MASTER_REPOSITORY mr on mr.name = reg." + dbQuery.identifiers("CN_Repository_Name") + " " +
                        "join B_FORMAT_ATTR fa on mr.PROFILE_ID = fa.PROFILE_ID " +
                        "join B_CODE_SET cs on cs.CODE_SET_ID = fa.CODE_SET_ID " +
                        "join B_CODE_SET_DETAIL csd on csd.CODE_SET_ID = cs.CODE_SET_ID " +
                        "join B_GROUP grp on grp.name = csd.owner and csd.USER_GROUP_IND = 1 " +
                        "join B_GROUP_USER gu on gu.GROUP_ID = grp.GROUP_ID " +
                        "join B_USER u on gu.USER_ID = u.USER_ID " +
                    "where reg." + dbQuery.identifiers("CN_Name") + " = '" + sqlLiteral(registryName) + "' " +
                        "and fa.name = '" + sqlLiteral(ownerAttribute) + "' " +
                        "and " + dbQuery.isNull("u.EMAIL, ''") + "  <> '' " +
                        "and u.login in ( " +
                            "select distinct u.login " +
                            "from B_USER u " +
                                "join B_GROUP_USER gu on u.USER_ID = gu.USER_ID " +
                                "join B_GROUP g on g.GROUP_ID = gu.GROUP_ID " +
                            "where g.name in (" + recipientList + ")) " +
                    "order by csd.OWNER");

                } else {
                    // Without an owner attribute every row has the fixed owner CN_All_Recipients,
                    // which makes exactly one report group holding all distinct e-mails of the
                    // recipient groups' members.
                    dbQuery.setSql(
                            "select distinct 'CN_All_Recipients' as owner, u.EMAIL " +
                                    "from B_USER u " +
                                    "join B_GROUP_USER gu on u.USER_ID = gu.USER_ID " +
                                    "join B_GROUP g on g.GROUP_ID = gu.GROUP_ID " +
                                    "where g.name in (" + recipientList + ") " +
                                    "and  " + dbQuery.isNull("u.EMAIL, ''") + "  <> '' ");
                }
                logReport("Retrieve Recipients sql=" + dbQuery.getSql());
                // Maps each owner group to its comma-separated e-mail list. Because it is a
                // HashMap, jobs launch in hash order, not in the query's ORDER BY order.
                HashMap<String, StringBuffer> reportRecipients = new HashMap<String, StringBuffer>();
                // Retrieve list of owner groups and emails
                DBResultSet results = null;
                try{
                    results = dbQuery.executeQuery();
                    // A null result set is treated as having no recipients. A non-null result with
                    // zero rows leaves processReport true, so no jobs are launched and the status
                    // becomes "0/0".
                    if(results != null){
                        while(results.next()){
                            // DBResultSet columns are read by zero-based index: 0 is the owner
                            // group and 1 is the e-mail.
                            String reportGroup = results.getString(0);
                            String email = results.getString(1);
                            logDebug("reportGroup=" + reportGroup + " email=" +email);
                            StringBuffer emailList = reportRecipients.get(reportGroup);
                            if (emailList == null){
                                emailList = new StringBuffer();
                                reportRecipients.put(reportGroup, emailList);
                            }
                            // Example: rows (Buyers, e1) and (Buyers, e2) give Buyers the list
                            // "e1,e2".
                            if(emailList.length() > 0)  emailList.append(",");
                            emailList.append(email);

                            output.println("Group=" + reportGroup + ";  Email=" + email);
                        }
                    }else{
                        logError(msgs, "No e-mail recipients found for report");
                        processReport = false;
                    }
                }catch(Exception e){
                    logReport("Failed to retrieve list of reports and e-mails using SQL=" + dbQuery.getSql() + ": " + e.getMessage());
                    logError(msgs, "Failed to retrieve list of reports and e-mails using SQL=" + dbQuery.getSql() + ": " + e.getMessage());
                    // The query is closed here as well as freed at the end; processReport is
                    // cleared so no jobs are launched.
                    dbQuery.close();
                    processReport = false;
                }

                logReport("reportRecipients=" + reportRecipients);

                // For each report group, launch a job to generate a notification report
                if (processReport){
                    logReport("Launching " + reportRecipients.size() + " reports.");
                    Iterator<String> rpt = reportRecipients.keySet().iterator();
                    // One map is shared by all groups. The keys set here stay the same for every
                    // job, while Parameter2, Target Email, Export Name and View SQL are
                    // overwritten on each pass.
                    HashMap<String, String> updates = new HashMap<String, String>();
                    updates.put("Parameter1", reportName);

                    // Like the e-mail overrides, a blank lastExportDatetime is left out, so the
                    // template keeps its own Last Export Datetime.
                    if (lastExportDatetime != null && lastExportDatetime.trim().length() > 0){
                        updates.put("Last Export Datetime", lastExportDatetime);
                    }
                    if (emailBody != null && emailBody.trim().length() > 0){
                        updates.put("Email Body", emailBody);
                    }
                    if (emailSubject != null && emailSubject.trim().length() > 0){
                        updates.put("Email Subject", emailSubject);
                    }

                    while(rpt.hasNext()){
                        String reportGroup = rpt.next();
                        StringBuffer emailList = reportRecipients.get(reportGroup);
                        logReport("Report group: " + reportGroup + " recipients: " + emailList);
                        // Parameter2 carries the group name, so the launched job can tell which
                        // owner group it is reporting for.
                        updates.put("Parameter2", reportGroup);
                        updates.put("Target Email", emailList.toString());

                        // Name each report after the template export and the report group
                        updates.put("Export Name", templateScheduledExport + "_" + reportGroup);


                        // The statement is rebuilt for each group, but only the owner condition
                        // near the end depends on reportGroup.
                        StringBuffer sql1 = new StringBuffer();
                        // Holds "" before the first WHERE condition and "AND" after one has been
                        // added, so conditions join correctly.
                        String and = "";
                        // PostgreSQL: the CN_Log repository's columns under the unquoted names used below
                        if (dbQuery.getDatabaseType().equals("PostgreSQL")) sql1.append("with CN_Log as (select \"CN_Change_ID\" as CN_Change_ID, \"CN_Registry_ID\" as CN_Registry_ID, "
                            + "\"CN_Repository_Name\" as CN_Repository_Name, cast(\"CN_Internal_Record_ID\" as bigint) as CN_Internal_Record_ID, \"CN_Attribute_Name\" as CN_Attribute_Name, "
                            + "\"CN_Old_Value\" as CN_Old_Value, \"CN_New_Value\" as CN_New_Value, \"CN_Changed_By\" as CN_Changed_By, \"CN_Changed_Datetime\" as CN_Changed_Datetime, \"Created\" from \"CN_Log\") ");
                        // Column names containing spaces go through identifiers() so that they are
                        // delimited in the way the database expects.
                        sql1.append("select l.CN_Changed_By as " + dbQuery.identifiers("User") + ", CN_Changed_Datetime as " + dbQuery.identifiers("Change Date") + ", ");
                        sql1.append("CN_Repository_Name as Repository, ");

                        // Descriptive attributes
                        if (descriptiveAttr != null) {
                            for (int i = 0; i < descriptiveAttr.length; i++) {
                                // Each descriptive attribute comes from the pivot subquery c, with
                                // null replaced by '' and the attribute name used as the column
                                // alias.
                                sql1.append(dbQuery.isNull("c." + dbQuery.identifiers(descriptiveAttr[i]) + ", ''") + " as " + dbQuery.identifiers(descriptiveAttr[i]) + ", ");
                            }
                        }
                        // Current attributes
                        if (currentAttr != null) {
                            for (int i = 0; i < currentAttr.length; i++) {
                                // viewNameForAttribute turns the attribute name into its column in
                                // the repository view r, and the result is aliased back to the
                                // plain attribute name.
                                sql1.append(dbQuery.isNull("r." + dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, currentAttr[i])) + ", ''") + " as " + dbQuery.identifiers(currentAttr[i]) + ", ");
                            }
                        }


                        sql1.append("CN_Attribute_Name as Attribute, " + dbQuery.isNull("CN_Old_Value, ''") + " as " + dbQuery.identifiers("Prior Value") + ", " + dbQuery.isNull("CN_New_Value, ''") + " as " + dbQuery.identifiers("New Value") + " ");
                        sql1.append("from CN_Log l ");
                        // Descriptive attributes are pivoted into columns and joined by change id
                        if (descriptiveAttr != null) {
                            // Builds subquery c with one row per CN_Change_ID and one column per
                            // descriptive attribute, holding that attribute's CN_New_Value from
                            // the same change. PostgreSQL does this with max(case ...) and group
                            // by; other databases use a PIVOT clause.
                            sql1.append("left outer join (");
                            sql1.append("Select CN_Change_ID, ");
                            for (int i = 0; i < descriptiveAttr.length; i++) {
                                if(i > 0) sql1.append(", ");
                                // Example on PostgreSQL for attribute Color: max(case when
                                // CN_Attribute_Name = 'Color' then CN_New_Value end) as the
                                // delimited name Color. On other databases only the delimited name
                                // is listed, because PIVOT supplies the column.
                                if (dbQuery.getDatabaseType().equals("PostgreSQL")) sql1.append("max(case when CN_Attribute_Name = '" + sqlLiteral(descriptiveAttr[i]) + "' then CN_New_Value end) as ");
                                sql1.append(dbQuery.identifiers(descriptiveAttr[i]));
                            }
                            sql1.append(" from ");

                            // Pivot the descriptive attributes
                            sql1.append("(SELECT CN_Change_ID, CN_Attribute_Name, CN_New_Value ");
                            sql1.append("FROM (select CN_Change_ID, CN_Attribute_Name, CN_New_Value ");
                            sql1.append("from CN_Log where CN_Attribute_Name in (");
                            for (int i = 0; i < descriptiveAttr.length; i++) {
                                if(i > 0) sql1.append(", ");
                                sql1.append("'" + sqlLiteral(descriptiveAttr[i]) + "'");
                            }
                            sql1.append(")) e ");
                            // On PostgreSQL the group by follows the alias X and closes c. On
                            // other databases the PIVOT clause is applied to X instead.
                            sql1.append(") AS X ");
                            if (dbQuery.getDatabaseType().equals("PostgreSQL")) sql1.append("group by CN_Change_ID) c "); else {
                            sql1.append("PIVOT ");
                            sql1.append("( ");
                            sql1.append("MAX (CN_New_Value) " );
                            sql1.append("FOR CN_Attribute_Name IN (");
                            for (int i = 0; i < descriptiveAttr.length; i++) {
                                if(i > 0) sql1.append(", ");
                                // PIVOT column names are written in square brackets, not through
                                // identifiers().
                                sql1.append("[" + descriptiveAttr[i] + "]");
                            }
                            sql1.append(") ");
                            sql1.append(") AS PivotTable) c ");
                            }

                            sql1.append("on c.CN_Change_ID = l.CN_Change_ID ");

                        }
                        // The repository record is joined only when something uses r. With an
                        // owner attribute, the WHERE condition on r drops log rows that have no
                        // matching record, despite the outer join.
                        if(currentAttr != null || (ownerAttribute != null && ownerAttribute.trim().length() > 0)) {
                            sql1.append("left outer join " + dbQuery.identifiers(repositoryName) + " r on l.CN_Internal_Record_ID = r." + dbQuery.identifiers("InternalRecordId") + " ");
                        }

                        sql1.append("where ");
                        and = "";
                        // Exclude descriptive attributes where old value = new value
                        if(descriptiveAttr != null){
                            // Drops log rows for descriptive attributes whose old and new values
                            // are equal; those attributes still show as columns through c.
                            sql1.append(and + " not (l.CN_Attribute_Name in (");
                            for (int i = 0; i < descriptiveAttr.length; i++) {
                                if(i > 0) sql1.append(", ");
                                sql1.append("'" + sqlLiteral(descriptiveAttr[i]) + "'");
                            }
                            sql1.append(") AND l.CN_Old_Value = l.CN_New_Value) ");
                            and = "AND";
                        }
                        // Exclude records logged before the last export datetime
                        if (lastExportDatetime != null && lastExportDatetime.trim().length() > 0) {
                            // The cutoff is compared as a quoted literal against Created, in
                            // whatever format the caller passed in.
                            sql1.append(and + " l." + dbQuery.identifiers("Created") + " > '" + sqlLiteral(lastExportDatetime) + "' ");
                            and = "AND";
                        }
                        // Limit the log to the selected change attributes unless all are selected
                        if (changeAttr != null && (changeAttr.length > 0) && (! changeAttributes.equals("--All--"))){
                            sql1.append(and + " l.CN_Attribute_Name in (");
                            boolean addComma = false;
                            for(int i = 0; i < changeAttr.length; i++) {
                                if(! changeAttr[i].equals("--All--")) {
                                    if (addComma) sql1.append(", ");
                                    sql1.append("'" + sqlLiteral(changeAttr[i]) + "'");
                                    addComma = true;
                                }
                            }
                            sql1.append(") ");
                            and = "AND";
                        }
                        // This condition is always added, which is why "where " can be written
                        // earlier without checking whether any condition follows.
                        sql1.append(and + " l.CN_Registry_ID = " + (dbQuery.getDatabaseType().equals("PostgreSQL") ? "'" + sqlLiteral(registryId) + "'" : registryId) + " ");
                        and = "AND";
                        if (ownerAttribute != null && ownerAttribute.trim().length() > 0) {
                            // Limit the log to those records where the owner of the attribute value matches the report group
                            sql1.append(and + " r." + dbQuery.identifiers(epimHelper.viewNameForAttribute(repositoryName, ownerAttribute)) + " in (select csd.CODE from B_CODE_SET_DETAIL csd ");
                            sql1.append("join B_CODE_SET cs on cs.CODE_SET_ID = csd.CODE_SET_ID join B_FORMAT_ATTR fa on fa.CODE_SET_ID = cs.CODE_SET_ID ");
                            sql1.append("join B_MASTER_REPOSITORY mr on mr.PROFILE_ID = fa.PROFILE_ID where fa.name = '" + sqlLiteral(ownerAttribute) + "' ");
                            sql1.append("and mr.name = '" + sqlLiteral(repositoryName) + "' and csd.OWNER = '" + sqlLiteral(reportGroup) + "') ");
                            and = "AND";
                        }

                        // Sorting by change id and then attribute keeps all attribute changes of
                        // one change together in the report.
                        sql1.append("order by l.CN_Change_ID, CN_Attribute_Name");

                        // The launched job receives the finished statement as its View SQL
                        // attribute, together with the recipients and names set above.
                        updates.put("View SQL", sql1.toString());

                        StringBuffer errors = new StringBuffer();
                        // On failure the reason is collected in errors and logged. The loop
                        // continues, so later groups are still launched.
                        if (! ScheduledActivitiesHelper.executeExportJob(templateScheduledExport, updates, true, errors)){
                            logReport("Failed to launch generate report job: " + errors);
                            // One failed launch makes the method return null, even if other jobs
                            // have already been launched.
                            processReport = false;
                            errorCount++;
                        } else {
                            logReport("Successfully launched generate report job.");
                            output.println("Launched report: " + updates);
                            reportCount++;
                        }
                    }
                    // Example: 2 of 3 groups launched gives status "2/3" with error count "1".
                    updateExportStatus("" + reportCount + "/" + reportRecipients.size(), "" + errorCount, null, null);
                }

                closeOutput(output);
            }

        }

        // A null return marks the run as not processed, although the output file may already have
        // been written.
        if (! processReport) newFileName = null;

        // Runs on every path, including invalid arguments and an invalid report, where no SQL was
        // executed.
        freeQuery(dbQuery);

        return(newFileName);
    }


}
