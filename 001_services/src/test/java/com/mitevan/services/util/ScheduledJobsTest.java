/*
 * Runs the scheduled import, export and promotion workflow steps end to end through stubs.Host.
 * Each step is called as a bsh class and method with key=value properties, and the test checks
 * both the step's printed key=value lines and the epim and epx stub databases. Shared data loads
 * once, and the scheduled-jobs script reruns before each test, so every test starts from the same
 * job tables. Some tests call ScheduledActivitiesHelper and EpimUtils directly to launch, abort or
 * clear jobs. WorkflowActivityLock rows show which work item holds a named lock between a lock
 * step and its unlock step.
 */
package com.mitevan.services.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mitevan.apps.agents.bic.BICException;

import bsh.NameSpace;
import stubs.Host;
import stubs.HostDb;
import stubs.HostHttpServer;

// The workflow steps of the scheduled import, export and promotion pipelines (stubs.Host kind bsh), the job launch and work-item admin API.
class ScheduledJobsTest {
	/**
	 * Parses the "Next Import Datetime" text and formats nextScheduledDatetime results, so
	 * expected times can be written as plain strings.
	 */
	static final SimpleDateFormat TIME = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	/**
	 * Runs once for the whole class, so the shared data script is not reloaded between tests and
	 * later tests must not rely on changes earlier tests make to it.
	 */
	@BeforeAll
	static void loadTryData() throws Exception {
		// The path is relative, so the tests expect to run with the module directory as the
		// working directory.
		HostDb.runScript(Path.of("../stubs/db/try/try-data.sql"));
		try {
			HostHttpServer.start(); // the job launch API starts work items over HTTP
		} catch (BindException e) {
			// another Host serves the endpoints
		}
	}

	/**
	 * Reloads the job tables before every test, so jobs, locks and statuses left by one test do
	 * not leak into the next.
	 */
	@BeforeEach
	void loadJobs() throws Exception {
		HostDb.runScript(Path.of("../stubs/db/try/scheduled-jobs.sql"));
	}

	/**
	 * Builds the Host argument list as kind "bsh", the fully qualified class in this package, the
	 * method name, and then each "key=value" property. It returns whatever the step printed, which
	 * the tests read back with get.
	 */
	static String step(String cls, String method, String... props) throws Exception {
		String[] args = new String[props.length + 3];
		args[0] = "bsh";
		args[1] = "com.mitevan.services.util." + cls;
		args[2] = method;
		System.arraycopy(props, 0, args, 3, props.length);
		return Host.run(args);
	}

	/**
	 * Returns the text after "key=" on the first output line that starts with it, or null when no
	 * line does; for "action=import\nfileName=a.csv" and key "action" it gives "import".
	 */
	static String get(String out, String key) {
		return Arrays.stream(out.split("\n")).filter(l -> l.startsWith(key + "=")).map(l -> l.substring(key.length() + 1)).findFirst().orElse(null);
	}

	/**
	 * A single value from the epim database; string_agg queries give null when no row matches,
	 * which is what the assertNull checks rely on.
	 */
	static Object value(String sql, Object... args) {
		return HostDb.value("epim", sql, args);
	}

	// the values of a property of the work items of a workflow (epx)
	static Object workItems(int processId, String key) {
		// Joins each work item of the process to its versions and their properties, then joins the
		// matching values with commas; two items with "Import Name" set would give "A,B".
		return HostDb.value("epx", "select string_agg(p.PROPERTY_VALUE, ',') from P_WORK_ITEM w join P_WORK_ITEM_VERSION v on v.WORK_ITEM_ID = w.WORK_ITEM_ID"
				+ " join P_WORK_ITEM_PROPERTY p on p.WORK_VERSION_ID = v.WORK_VERSION_ID where w.PROCESS_ID = ? and p.PROPERTY_KEY = ?", processId, key);
	}

	/**
	 * Gives the comma-joined work item ids holding the named lock, or null once it is freed, so a
	 * single holder shows up as "77".
	 */
	static Object lockHolder(String lock) {
		return value("select string_agg(workItemId, ',') from WorkflowActivityLock where lockName = ?", lock);
	}

	@Test
	void importPipelineLoadsTheDueImportAndQueuesItsDependentExport() throws Exception {
		// An import that is not yet due must print exactly "action=none" and nothing else.
		assertEquals("action=none\n", step("ImportData", "getScheduledImportJob"));
		// Of the three named imports only Daily Kits has a job row at this point, and the next
		// check shows its schedule was moved forward past now.
		assertEquals("Daily Kits", value("select string_agg(\"Import Name\", ',') from \"Scheduled Import Jobs\" where \"Import Name\" in ('Daily Kits', 'Later Kits', 'Kit Descriptions')"));
		assertTrue(TIME.parse((String) value("select \"Next Import Datetime\" from \"Scheduled Imports\" where \"Import Name\" = 'Daily Kits'")).after(new Date()));
		String out = step("ImportData", "getImportJob");
		// The work item uid is what lockImport records as the lock holder, which the check for
		// "77" on the lock "sj-Daily Kits" confirms.
		String job = get(out, "Import Job"), wi = "sys.workitem.uid=77", name = "Import Name=Daily Kits";
		assertEquals("import", get(out, "action"));
		out = step("ImportData", "initializeImport", name, "Import Job=" + job, wi);
		String fileName = get(out, "fileName");
		// The expected file name carries the current four-digit year, so the name template is
		// resolved at run time rather than fixed.
		assertEquals("Template|kits" + new SimpleDateFormat("yyyy").format(new Date()) + ".csv|jsmith@example.com", get(out, "action") + "|" + fileName + "|" + get(out, "email.to"));
		step("ImportData", "lockImport", name, "Import Job=" + job, wi);
		assertEquals("77", lockHolder("sj-Daily Kits"));
		assertEquals("file", get(step("ImportData", "prepareForFtpDownload", name, "Import Job=" + job), "action"));
		Path dir = Files.createDirectories(Path.of("/tmp/services/import/in"));
		// K1 already exists in staging and gets a new description while K9 is new, which gives the
		// 1 updated and 1 created counted below; K2 is absent from the file and stays unchanged.
		Files.writeString(dir.resolve(fileName), "Kit ID,Description\nK1,Drill kit v2\nK9,New kit\n");
		// jobId and reportName from this step's output feed the wait step, so the two must run in
		// this order.
		out = step("ImportData", "initiateEpimImport", name, "Import Job=" + job, "directoryName=" + dir, "fileName=" + fileName);
		out = step("ImportData", "waitForEpimImport", name, "Import Job=" + job, "fileName=" + fileName, "jobId=" + get(out, "jobId"), "reportName=" + get(out, "reportName"));
		assertTrue(out.contains("Records updated: 1;  Records created: 1;") && out.contains("sendEmail=Yes"), out);
		step("ImportData", "unlockImport", name, "Import Job=" + job, wi);
		assertNull(lockHolder("sj-Daily Kits"));
		// The job number comes back as text from the step output but the column is numeric, so it
		// is converted before binding.
		assertEquals("Completed", value("select \"Import Status\" from \"Scheduled Import Jobs\" where \"Import Job\" = ?", Long.valueOf(job)));
		assertEquals("K1 Drill kit v2,K2 Garden kit,K9 New kit", value("select string_agg(\"Kit ID\" || ' ' || \"Description\", ',' order by \"Kit ID\") from \"Kit Staging\""));
		// Finishing the import queues its dependent export, so getExportJob now finds a "Kit List"
		// job already in Processing.
		out = step("ExportData", "getExportJob");
		assertEquals("Kit List Processing", value("select \"Export Name\" || ' ' || \"Export Status\" from \"Scheduled Export Jobs\" where \"Export Job\" = ?",
				Long.valueOf(get(out, "Export Job"))));
	}

	@Test
	void missingImportFileFailsAndLaunchesTheErrorDependentImport() throws Exception {
		// These overrides make the job launch "Kit Descriptions" as its error-dependent import
		// immediately when it fails.
		Map<String, String> errorImport = Map.of("Error Dependent Operation Type", "Import", "Error Dependent Operation", "Kit Descriptions",
				"Error Dependent Operation Immediate", "Yes");
		StringBuffer errors = new StringBuffer();
		// Map.of is immutable, so a HashMap copy is passed; on failure the collected error text
		// becomes the assertion message.
		assertTrue(ScheduledActivitiesHelper.executeImportJob("Daily Kits", new HashMap<>(errorImport), false, errors), errors.toString());
		Object job = value("select \"Import Job\" from \"Scheduled Import Jobs\" where \"Import Name\" = 'Daily Kits'");
		// none.csv is not written anywhere, so the step hits the missing-file path.
		String out = step("ImportData", "initiateEpimImport", "Import Name=Daily Kits", "Import Job=" + job, "directoryName=/tmp/services/import", "fileName=none.csv");
		assertEquals("error|Yes", get(out, "action") + "|" + get(out, "sendEmail"));
		// A missing file still leaves the job "Completed", with the reason in "Import Errors".
		assertEquals("Completed Cannot find the file: /tmp/services/import/none.csv",
				value("select \"Import Status\" || ' ' || \"Import Errors\" from \"Scheduled Import Jobs\" where \"Import Job\" = ?", job));
		assertEquals("Processing", value("select \"Import Status\" from \"Scheduled Import Jobs\" where \"Import Name\" = 'Kit Descriptions'"));
		// The immediate error-dependent import also started a work item in process 961 that
		// carries the import's name.
		assertEquals("Kit Descriptions", workItems(961, "Import Name"));
		// An unknown import name returns false and appends its message to the same buffer, after
		// anything already in it.
		assertFalse(ScheduledActivitiesHelper.executeImportJob("No Such Import", null, true, errors));
		assertTrue(errors.toString().endsWith("Import named: No Such Import not found."));
	}

	// import types the services load themselves: the job's file goes to a work table and from there to the code set or the association
	static Object importByTheServices(String type, String fileName, String text) throws Exception {
		// Code Set Full Replacement "1" applies to the code set case; the association name applies
		// to the Cat Attr Assoc case.
		Map<String, String> job = Map.of("Import Type", type, "Code Set Name", "Kit Types", "Code Set Full Replacement", "1",
				"Category Attribute Association Name", "Kit Attributes");
		ScheduledActivitiesHelper.executeImportJob("Kit Descriptions", new HashMap<>(job), false, new StringBuffer());
		Object number = value("select \"Import Job\" from \"Scheduled Import Jobs\" where \"Import Name\" = 'Kit Descriptions'");
		Path dir = Files.createDirectories(Path.of("/tmp/services/import/in"));
		Files.writeString(dir.resolve(fileName), text);
		String out = step("ImportData", "initiateEpimImport", "Import Name=Kit Descriptions", "Import Job=" + number, "directoryName=" + dir, "fileName=" + fileName);
		assertEquals("valid", get(out, "action"));
		return value("select \"Import Status\" || ' ' || \"# Created\" || ' ' || \"# Updated\" || ' ' || \"# Deleted\" || ' ' || \"# Errors\""
				+ " from \"Scheduled Import Jobs\" where \"Import Job\" = ?", number);
	}

	@Test
	void codeSetImportAddsUpdatesAndDropsCodes() throws Exception {
		// TOOL gets a new description, NEW is added, and with full replacement any other code is
		// dropped, giving one of each action and no errors. The next line shows that only NEW and
		// TOOL remain.
		assertEquals("Completed 1/1 1/1 1/1 0", importByTheServices("Code Set", "types.csv", "Code,Description,Parent,Nav,Sequence\nTOOL,Power tools,,0,1\nNEW,New kits,,0,2\n"));
		assertEquals("NEW New kits,TOOL Power tools", value("select string_agg(CODE || ' ' || DESCRIPTION, ',' order by CODE) from B_CODE_SET_DETAIL where CODE_SET_ID = 961"));
	}

	@Test
	void categoryAttributeAssociationImportAddsAndDeletesMappings() throws Exception {
		// One Add, one Delete and one Add naming an unknown attribute give 1 created, 1 deleted
		// and 1 error.
		assertEquals("Completed 1 0/0 1 1", importByTheServices("Cat Attr Assoc", "assoc.csv", "Mode,Code,Attribute,Sequence\nAdd,TOOL,Description,1\nDelete,OLD,Description,\n"
				+ "Add,TOOL,No Such Attribute,2\n"));
		// Only the valid Add is left for association 961, at sequence 1.
		assertEquals("TOOL 1", value("select string_agg(CODE_SET_DETAIL_CODE || ' ' || SEQUENCE_NUM, ',') from B_DYN_ASSOC_ATTR_MAP where DYN_ASSOC_ID = 961"));
	}

	@Test
	void categoryAttributeAssociationImportThatStopsReadingIsNotCompleted() throws Exception {
		ScheduledActivitiesHelper.executeImportJob("Kit Descriptions", new HashMap<>(Map.of("Import Type", "Cat Attr Assoc",
				"Category Attribute Association Name", "Kit Attributes")), false, new StringBuffer());
		Object job = value("select \"Import Job\" from \"Scheduled Import Jobs\" where \"Import Name\" = 'Kit Descriptions'");
		Path dir = Files.createDirectories(Path.of("/tmp/services/import/in"));
		// The Delete row has three fields under a four-column header, and the valid Add after it
		// is expected to leave the job in Error rather than Completed.
		Files.writeString(dir.resolve("assoc.csv"), "Mode,Code,Attribute,Sequence\nDelete,OLD,Description\nAdd,TOOL,Description,1\n");
		String out = step("ImportData", "initiateEpimImport", "Import Name=Kit Descriptions", "Import Job=" + job, "directoryName=" + dir, "fileName=assoc.csv");
		assertEquals("error|Error", get(out, "action") + "|" + value("select \"Import Status\" from \"Scheduled Import Jobs\" where \"Import Job\" = ?", job));
	}

	@Test
	void ftpSourceSettingsAreHandedToTheWorkflow() throws Exception {
		// No port is given here, yet the step reports 21, so the step supplies that port itself.
		Map<String, String> ftp = Map.of("Source Type", "FTP", "Source FTP", "ftp.example.com", "Source FTP Path", "/out", "Source FTP File Name", "kits.csv",
				"Source FTP List Gaps", "No", "Import Directory Name", "/tmp/services/import/in");
		ScheduledActivitiesHelper.executeImportJob("Daily Kits", new HashMap<>(ftp), false, new StringBuffer());
		Object job = value("select \"Import Job\" from \"Scheduled Import Jobs\" where \"Import Name\" = 'Daily Kits'");
		// No Import Name is passed, so the step reads the FTP settings from the job row found by
		// "Import Job".
		String out = step("ImportData", "prepareForFtpDownload", "Import Job=" + job, "fileName=kits.csv", "directoryName=/tmp/services/import/in");
		assertEquals("ftp|ftp.example.com|21|Yes|kits.csv", get(out, "action") + "|" + get(out, "sourceFtp") + "|" + get(out, "sourceFtpPort") + "|"
				+ get(out, "sourceFtpDeleteFileFromServer") + "|" + get(out, "sourceFileName"));
		// With the source path cleared, the same preparation must fail.
		HostDb.update("epim", "update \"Scheduled Import Jobs\" set \"Source FTP Path\" = null where \"Import Job\" = ?", job);
		assertEquals("error", get(step("ImportData", "prepareForFtpDownload", "Import Job=" + job), "action"));
		// A work item version flagged with an error makes the download check report "error"
		// whatever the job row holds.
		assertEquals("error", get(step("ImportData", "checkFtpDownload", "Import Job=" + job, "sys.workitem.version.error=true"), "action"));
	}

	@Test
	void exportPipelineRunsTheViewExportAndSkipsWhileBusy() throws Exception {
		Files.createDirectories(Path.of("/tmp/services/export"));
		// Creates a Processing job for "Kit List" submitted by jsmith and starts a work item in
		// process 962 that carries its number.
		step("ExportData", "getScheduledExportJob");
		Object job = value("select \"Export Job\" from \"Scheduled Export Jobs\" where \"Export Status\" = 'Processing' and \"Submitted By\" = 'jsmith'");
		assertEquals(job.toString(), workItems(962, "Export Job"));
		// Asking for an export now while the first job is still Processing must not add a second
		// job, so the count stays at 1.
		HostDb.update("epim", "update \"Scheduled Exports\" set \"Export Now\" = 'Yes' where \"Export Name\" = 'Kit List'");
		step("ExportData", "getScheduledExportJob");
		assertEquals(1L, value("select count(*) from \"Scheduled Export Jobs\" where \"Export Name\" = 'Kit List'"));
		String wi = "sys.workitem.uid=78";
		step("ExportData", "lockExport", "Export Job=" + job, wi);
		assertEquals("78", lockHolder("sj-kits"));
		String out = step("ExportData", "processExportJob", "Export Job=" + job, wi);
		assertEquals("Email|jsmith@example.com|/tmp/services/export/kits.csv", get(out, "action") + "|" + get(out, "email.to") + "|" + get(out, "attachFiles"));
		// The CSV holds the header and the two staging kits, which matches the "2" exported
		// counted below.
		assertEquals("Kit ID,Description\nK1,Drill kit\nK2,Garden kit\n", Files.readString(Path.of("/tmp/services/export/kits.csv")));
		// The email step takes the action, file name and recipient from the previous step's output
		// and turns them into subject and body.
		out = step("ExportData", "prepareExportEmail", "Export Job=" + job, "action=Email", "fileName=kits.csv", "email.to=jsmith@example.com");
		assertEquals("Successful Export: Kit List|Export file kits.csv sent via e-mail to: jsmith@example.com", get(out, "email.subject") + "|" + get(out, "email.body"));
		step("ExportData", "unlockExport", "Export Job=" + job, wi);
		assertNull(lockHolder("sj-kits"));
		assertEquals("Completed 2", value("select \"Export Status\" || ' ' || \"# Exported\" from \"Scheduled Export Jobs\" where \"Export Job\" = ?", job));
		// Only a completed unlock run stamps "Last Export Datetime" on the export definition.
		assertEquals(1L, value("select count(*) from \"Scheduled Exports\" where \"Export Name\" = 'Kit List' and \"Last Export Datetime\" is not null"));
	}

	@Test
	void repositoryExportIsCopiedToTheTargetFolder() throws Exception {
		Files.createDirectories(Path.of("/tmp/services/export/out"));
		// launchExportJob returns the new job number as text; null overrides keep the definition's
		// own settings.
		String job = ScheduledActivitiesHelper.launchExportJob("Kit Export", null, false, new StringBuffer());
		assertEquals("File", get(step("ExportData", "processExportJob", "Export Job=" + job), "action"));
		// Repository exports are tab separated and include the "Package Errors" column, empty here
		// for both kits.
		assertEquals("Kit ID\tDescription\tStatus\tPackage Errors\nK1\tDrill kit\tNew\t\nK2\tGarden kit\tNew\t\n", Files.readString(Path.of("/tmp/services/export/out/kit-export.txt")));
		assertEquals("Completed 2", value("select \"Export Status\" || ' ' || \"# Exported\" from \"Scheduled Export Jobs\" where \"Export Job\" = ?", Long.valueOf(job)));
	}

	@Test
	void deltaExportPutsTheExportDatetimeIntoTheAdditionalConditions() throws Exception {
		Files.createDirectories(Path.of("/tmp/services/export/out"));
		String job = ScheduledActivitiesHelper.launchExportJob("Kit Export", new HashMap<>(Map.of("Delta Export", "Full", "Saved Set", "Kit Delta",
				"Additional Conditions", "v.\"Kit ID\" = 'K1' and cast(i.CREATION_DATETIME as date) <= cast('[EXPORT_DATETIME]' as date)")), false, new StringBuffer());
		assertEquals("File", get(step("ExportData", "processExportJob", "Export Job=" + job), "action"));
		assertEquals("Kit ID\tDescription\tStatus\tPackage Errors\nK1\tDrill kit\tNew\t\n", Files.readString(Path.of("/tmp/services/export/out/kit-export.txt")));
	}

	@Test
	void lockActionWithoutALockNameFails() throws Exception {
		// An empty Lock Name combined with the lock step must raise instead of locking under an
		// empty name.
		String job = ScheduledActivitiesHelper.launchExportJob("Kit List", new HashMap<>(Map.of("Lock Name", "")), false, new StringBuffer());
		Exception e = assertThrows(BICException.class, () -> step("ExportData", "lockExport", "Export Job=" + job, "sys.workitem.uid=78"));
		assertEquals("Lock required but not named", e.getMessage());
	}

	@Test
	void cleanupDeletesFinishedJobsAfterThreeDaysAndOthersAfterTwo() throws Exception {
		// One Kit List export job for each status, so the cleanup can be checked status by status.
		for (String status : new String[] {"Completed", "Processing", "New"})
			ScheduledActivitiesHelper.launchExportJob("Kit List", new HashMap<>(Map.of("Export Status", status)), false, new StringBuffer());
		ScheduledActivitiesHelper.executeImportJob("Daily Kits", null, false, new StringBuffer());
		ScheduledActivitiesHelper.executePromotionJob("Kits", null, false, new StringBuffer());
		// Completed is aged 4 days, Processing 3 days and New 1 day, placing them on either side
		// of the three-day and two-day limits in the test name.
		HostDb.update("epim", "update \"Scheduled Export Jobs\" set \"Data_Last_Updated\" = now() - case \"Export Status\" when 'Completed' then interval '4 days'"
				+ " when 'Processing' then interval '3 days' else interval '1 day' end");
		HostDb.update("epim", "update \"Scheduled Import Jobs\" set \"Data_Last_Updated\" = now() - interval '3 days'");
		HostDb.update("epim", "update \"Promotion Jobs\" set \"Data_Last_Updated\" = now() - interval '1 day'");
		step("ExportData", "cleanupExpiredJobs");
		// Only the one-day-old New export survives; the older Completed and Processing jobs are
		// removed.
		assertEquals("New", value("select string_agg(\"Export Status\", ',') from \"Scheduled Export Jobs\" where \"Export Name\" = 'Kit List'"));
		assertEquals(0L, value("select count(*) from \"Scheduled Import Jobs\" where \"Import Name\" = 'Daily Kits'"));
		// The one-day-old promotion job is kept, while the three-day-old import job above is
		// removed.
		assertEquals(1L, value("select count(*) from \"Promotion Jobs\""));
	}

	@Test
	void promotionPipelinePromotesTheSavedSetUnderAGroupLock() throws Exception {
		// Creates a Processing promotion job and a work item in process 963 that carries its
		// number.
		step("ProcessPromotion", "getPromotionJob");
		Object job = value("select \"Promotion Job\" from \"Promotion Jobs\" where \"Promotion Status\" = 'Processing'");
		assertEquals(job.toString(), workItems(963, "Promotion Job"));
		// As with exports, Promote Now while a job is running must not create a second job.
		HostDb.update("epim", "update \"Promotions\" set \"Promote Now\" = 'Yes'");
		step("ProcessPromotion", "getPromotionJob");
		assertEquals(1L, value("select count(*) from \"Promotion Jobs\""));
		// The same job, name and work item uid are passed to lock, start and unlock, so the unlock
		// frees the lock that uid 79 took.
		String[] props = {"Promotion Job=" + job, "Promotion Name=Kits", "sys.workitem.uid=79"};
		step("ProcessPromotion", "lockPromotion", props);
		assertEquals("79", lockHolder("sj-promote"));
		String out = step("ProcessPromotion", "startPromotionJob", props);
		// promotionJobId from the start step is the host job that the wait step polls.
		out = step("ProcessPromotion", "waitForPromotion", props[0], props[1], "promotionJobId=" + get(out, "promotionJobId"));
		assertEquals("Successful promotion Kits(" + job + ")", get(out, "email.subject"));
		step("ProcessPromotion", "unlockPromotion", props);
		assertNull(lockHolder("sj-promote"));
		// Both staging kits are counted and end up in production.
		assertEquals("Completed 2", value("select \"Promotion Status\" || ' ' || \"# Processed\" from \"Promotion Jobs\""));
		assertEquals("K1,K2", value("select string_agg(\"Kit ID\", ',' order by \"Kit ID\") from \"Kit Production\""));
	}

	@Test
	void promotionWhoseHostJobEndsInErrorIsMarkedError() throws Exception {
		step("ProcessPromotion", "getPromotionJob");
		Object job = value("select \"Promotion Job\" from \"Promotion Jobs\" where \"Promotion Status\" = 'Processing'");
		Object hostJob = value("insert into B_JOB (STATUS) values (3) returning JOB_ID"); // the host's promotion job threw
		// When the host job ends this way the wait step sends no success email and marks the
		// promotion "Error".
		String out = step("ProcessPromotion", "waitForPromotion", "Promotion Job=" + job, "Promotion Name=Kits", "promotionJobId=" + hostJob);
		assertNull(get(out, "email.subject"));
		assertEquals("Error", value("select \"Promotion Status\" from \"Promotion Jobs\""));
	}

	// parts P1 (kit K1) and P3 (kit K2, invalid status) are selected: their kits join the package, K2's package is held back
	@Test
	void packagePromotionPromotesOnlyTheValidPackages() throws Exception {
		// The list is mutable because the report step's properties and the jobId are added to it
		// as the steps run. Item ids 97001 and 97003 are the parts P1 and P3.
		List<String> props = new ArrayList<>(List.of("workflowType=Promote", "Package Name=Kit", "repositoryName=Part Staging", "itemIds=97001,97003",
				"epimUserLoginId=jsmith", "sys.workitem.uid=81", "action=success"));
		step("ProcessPromotion", "launchWorkItem", props.toArray(new String[0]));
		assertEquals("97001,97003", workItems(964, "itemIds"));
		// A bare global namespace holding only the work item uid, matching sys.workitem.uid=81 in
		// the properties, is enough for createReport.
		NameSpace nameSpace = new NameSpace((NameSpace) null, "global");
		nameSpace.setVariable("sys_workitem_uid", "81", false);
		new ProcessPromotion().createReport(nameSpace, Files.createDirectories(Path.of("/tmp/services/packages")).toString(), "Kit")
				.forEach((k, v) -> props.add(k + "=" + v));
		// Defining the saved sets yields the jobId that validate, promote and cleanup all need, so
		// these four steps must run in this order.
		String out = step("ProcessPromotion", "packagePromotionDefineSavedSets", props.toArray(new String[0]));
		assertEquals("success", get(out, "action"));
		props.add("jobId=" + get(out, "jobId"));
		String[] args = props.toArray(new String[0]);
		assertEquals("success", get(step("ProcessPromotion", "packagePromotionValidate", args), "action"));
		assertEquals("success", get(step("ProcessPromotion", "packagePromotionPromote", args), "action"));
		assertEquals("Successfully processed Package Promotion for Kit", get(step("ProcessPromotion", "packagePromotionCleanup", args), "email.subject"));
		assertEquals("K1", value("select string_agg(\"Kit ID\", ',') from \"Kit Production\""));
		assertEquals("P1", value("select string_agg(\"Part ID\", ',') from \"Part Production\""));
		// K2's package failed validation, so its kit stays in staging flagged with "Package
		// Errors" and its part is not promoted.
		assertEquals("K2", value("select string_agg(\"Kit ID\", ',') from \"Kit Staging\" where \"Package Errors\" = 'Yes'"));
		// Cleanup removes the temporary "PP" saved sets from repositories 968 and 970.
		assertEquals(0L, value("select count(*) from B_SAVED_SET where NAME like 'PP%' and MASTER_REPOSITORY_ID in (968, 970)"));
		assertEquals("Completed", value("select \"Import Status\" from \"Scheduled Import Jobs\" where \"Import Name\" like 'Promote Package Kit%'"));
	}

	@Test
	void nextRunFallsOnAScheduledDayAndInsideTheActiveTimes() throws Exception {
		Date friday = TIME.parse("01/02/2099 16:30:00");
		// With interval 1 over Monday and Thursday, the Friday 16:30 run moves to the next listed
		// day, Monday 01/05, at the same time.
		assertEquals("01/05/2099 16:30:00", TIME.format(ScheduledActivitiesHelper.nextScheduledDatetime(friday, "Days Of Week", "1", "Monday,Thursday", null)));
		// Adding 60 minutes gives 17:30, after the 17:00 end of the active window, and the weekend
		// is not listed, so the expected run is Monday at 08:30.
		assertEquals("01/05/2099 08:30:00", TIME.format(ScheduledActivitiesHelper.nextScheduledDatetime(friday, "Minutes", "60",
				"Monday,Tuesday,Wednesday,Thursday,Friday", null, "Yes", "Yes", "08:00:00", "17:00:00")));
	}

	@Test
	void referenceBeforeATrailingDelimiterIsResolved() {
		Hashtable<String, String> job = new Hashtable<>(Map.of("Import File Name", "file_||sku||.csv||", "sku", "A1"));
		// "||" surrounds a reference name, so "sku" becomes A1 and the trailing "||" is dropped.
		// The timeout fails the test if the substitution never returns.
		assertEquals("file_A1.csv", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> ScheduledActivitiesHelper.getPropertyWithSubstitution(job, "Import File Name")));
	}

	@Test
	void activeJobsMustBeAbortedBeforeTheyAreCleared() throws Exception {
		// Launched with the flag set to true, which here leaves the import active until it is
		// aborted.
		ScheduledActivitiesHelper.executeImportJob("Daily Kits", null, true, new StringBuffer());
		String job = value("select \"Import Job\" from \"Scheduled Import Jobs\" where \"Import Name\" = 'Daily Kits'").toString();
		StringBuffer errors = new StringBuffer();
		assertFalse(EpimUtils.clearImport(job, errors));
		// The buffer holds exactly this message, so clearImport wrote nothing else into it.
		assertEquals("Import " + job + " is currently active - it must be aborted first.", errors.toString());
		// Abort must also leave isImportActive false before clearing is allowed.
		assertTrue(EpimUtils.abortImport(job, errors) && !EpimUtils.isImportActive(job));
		assertTrue(EpimUtils.clearImport(job, errors));
		assertNull(value("select \"Import Job\" from \"Scheduled Import Jobs\" where \"Import Job\" = ?", Long.valueOf(job)));
	}

	@Test
	void workItemsAreRelinkedListedAndDeleted() throws Exception {
		// Builds a work item by hand in process 965, with one version at activity 9651 and the
		// three properties that the admin calls read.
		Object wi = HostDb.value("epx", "insert into P_WORK_ITEM (PROCESS_ID, CREATED_BY) values (965, 902) returning WORK_ITEM_ID");
		Object wiv = HostDb.value("epx", "insert into P_WORK_ITEM_VERSION (WORK_ITEM_ID, ACTIVITY_ID, OWNER_USER_ID) values (?, 9651, 902) returning WORK_VERSION_ID", wi);
		HostDb.update("epx", "insert into P_WORK_ITEM_PROPERTY (WORK_VERSION_ID, PROPERTY_KEY, PROPERTY_VALUE) values (?, 'itemIds', '96801'),"
				+ " (?, 'repositoryFriendlyName', 'Kit Staging'), (?, 'taskName', 'Review kit')", wiv, wiv, wiv);
		StringBuffer msg = new StringBuffer();
		EpimUtils.relinkWorkItem("Kit Review", wi.toString(), wiv.toString(), "96801", msg);
		// Results are keyed by work item version id; the nulls leave the other filters unset.
		Map<String, String> row = EpimUtils.getActiveWorkItems(false, "Kit Review", null, null, null, null, null, null, null, null, null).get(wiv.toString());
		assertEquals("Review jsmith Review kit 0", row.get("Activity") + " " + row.get("OwnerLogin") + " " + row.get("TaskName") + " " + row.get("WIVILink"));
		EpimUtils.deleteWorkItem("Kit Review", wi.toString(), "96801", msg);
		// Deleting the work item also removes its link to item 96801 and reports the count in the
		// message.
		assertTrue(msg.toString().contains("Removed 1 link(s) of item 96801"), msg.toString());
		assertNull(HostDb.value("epx", "select WORK_ITEM_ID from P_WORK_ITEM where WORK_ITEM_ID = ?", wi));
	}

	@Test
	void configurationPropertyComesFromTheConfigurationRepository() {
		// Reads the value from the configuration repository loaded by the data script, not from a
		// local file.
		assertEquals("true", ConfigurationHelper.getInstance().getProperty("email.digestMode"));
	}
}
