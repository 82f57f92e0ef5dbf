/*
 * Runs repository callouts end to end through the shared bic helper and checks what they leave
 * behind in the databases that the setup scripts seed. Each call passes input_ arguments for the
 * callout's inputs and output_ arguments that map each output to a short name. The returned text
 * is read as name=value lines, either with contains checks that include the trailing newline or
 * with prop. Database effects are read back through HostDb, mostly with value against epim.
 * Several tests touch the seeded item 9313, but each asserts a different column: Status, Price or
 * WORKFLOW_STATE.
 */
package com.mitevan.services.calloutbic;

import static com.mitevan.services.calloutbic.CalloutBicTest.bic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mitevan.apps.agents.bic.BICException;

import stubs.HostDb;

class RepositoryCalloutBicTest {

	/**
	 * The three scripts run once for the whole class, before any test and in the listed order,
	 * each resolved as ../stubs/db/try/<name>.sql relative to the working directory.
	 */
	@BeforeAll
	static void loadTryData() throws Exception {
		for (String file : new String[] { "try-data", "scheduled-jobs", "callouts-a" }) {
			HostDb.runScript(Path.of("../stubs/db/try/" + file + ".sql"));
		}
	}

	/**
	 * Finds the first line that starts with name plus '=' and returns the rest of that line, or
	 * null when there is none. For example, out "jobs=5:6\njob=42\n" with name "job" gives "42".
	 * The '=' in the prefix keeps "job" from matching the "jobs=" line.
	 */
	private static String prop(String out, String name) {
		return out.lines().filter(l -> l.startsWith(name + "=")).findFirst().map(l -> l.substring(name.length() + 1)).orElse(null);
	}

	/**
	 * Single-value query on the epim database. Tests treat a null result as no matching row, as in
	 * the assertNull checks.
	 */
	private static Object value(String sql, Object... args) {
		return HostDb.value("epim", sql, args);
	}

	/**
	 * The file names come from three sources: an explicit file that does not exist, a pattern in a
	 * subdirectory that matches nothing, and a glob that matches a1.txt and a2.txt. The run must
	 * report FAIL and a "Not a file" message for missing.txt while still counting 3 listed and 2
	 * attached files, so one bad name does not stop the others.
	 */
	@Test
	void attachFilesCopiesTheNamedAndMatchedFiles(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("a1.txt"), "1");
		Files.writeString(dir.resolve("a2.txt"), "2");
		String out = bic("AttachFiles", "input_directoryPath=" + dir, "input_fileName0=missing.txt", "input_fileName1=none/b*.txt", "input_fileNames=a*.txt", "output_attachStatus=status",
				"output_messages=msg", "output_filesListed=listed", "output_filesAttached=attached");
		assertTrue(out.contains("status=FAIL\n") && out.contains("missing.txt - Not a file") && out.contains("listed=3\n") && out.contains("attached=2\n"), out);
		// Attached copies land in a subfolder named 0 under the configured attachment.path, and
		// the content of a2.txt is read back from there.
		assertEquals("2", Files.readString(Path.of(HostDb.config("attachment.path", null), "0", "a2.txt")));
		// file names on lines of their own
		out = bic("AttachFiles", "input_directoryPath=" + dir, "input_fileNames=a1.txt\na2.txt", "output_attachStatus=status", "output_messages=msg",
				"output_filesListed=listed", "output_filesAttached=attached");
		// With the two names given on separate lines, each line is taken as its own file, so 2
		// files are listed and 2 are attached.
		assertTrue(out.contains("listed=2\n") && out.contains("attached=2\n"), out);
	}

	@Test
	void damUploadCopiesTheFileToTheSourceFolderAndLinksItToTheRecordsKey(@TempDir Path dir) throws Exception {
		// The source folder is a fixed shared path under /tmp and is created if it is missing. The
		// nanoTime in the file name keeps repeated runs from reusing a name in that folder.
		Path source = Files.createDirectories(Path.of("/tmp/services/dam/source"));
		Path file = Files.writeString(dir.resolve("rake-" + System.nanoTime() + ".jpg"), "jpg");
		String out = bic("DamUploadAndLinkFile", "input_repositoryName=Callout Items", "input_ID=9312", "input_filePath=" + file, "input_imageContext=Main",
				"output_uploadAndLinkStatus=status", "output_errorMsg=err");
		assertTrue(out.contains("status=SUCCESS\n"), out);
		assertTrue(Files.exists(source.resolve(file.getFileName())));
		// The DAMLink row found by file name must hold the record key C-2, repository id 931 and
		// the given image context, joined with '|'.
		assertEquals("C-2|931|Main", value("select concat_ws('|', \"PK1\", \"RepositoryId\", \"Image Context\") from \"DAMLink\" where \"FileName\" = ?",
				file.getFileName().toString()));
	}

	@Test
	void deleteSavedSetDeletesAnExistingSetOnly() throws Exception {
		HostDb.update("epim", "insert into B_SAVED_SET (NAME, MASTER_REPOSITORY_ID) values ('Old items', 931)");
		String[] args = { "input_repositoryName=Callout Items", "input_savedSetName=Old items", "output_isDeleted=deleted", "output_errorMsg=err" };
		// The first call deletes the set inserted just above. The second call, with the same
		// arguments, must throw BICException because the set no longer exists.
		assertTrue(bic("DeleteSavedSet", args).contains("deleted=true\n"));
		assertNull(value("select 1 from B_SAVED_SET where NAME = 'Old items'"));
		assertThrows(BICException.class, () -> bic("DeleteSavedSet", args));
	}

	@Test
	void exportUsingPreferenceWritesTheListedItems(@TempDir Path dir) throws Exception {
		String out = bic("ExportRepoDataUsingPref", "input_source_repo_name=Callout Items", "input_source_preference_name=Export All", "input_source_item_ids=9311",
				"input_targetDirectoryName=" + dir, "input_targetFileName=Items", "input_targetFileType=csv", "input_exportTimeoutSeconds=30",
				"output_exportStatus=status", "output_exportMessage=msg", "output_exportFilePath=path");
		assertTrue(out.contains("status=SUCCESS\n"), out);
		assertEquals(dir, Path.of(prop(out, "path")).getParent());
		// The export file is written directly into the target directory and holds the CSV header
		// plus the single row of item 9311.
		assertEquals(List.of("Item Code,Name,Price,Status", "C-1,Saw,10.00,New"), Files.readAllLines(Path.of(prop(out, "path"))));
	}

	@Test
	void initiateImageReportCreatesADamJob() throws Exception {
		String out = bic("InitiateImageReport", "input_epimDbServer=dam1", "output_jobIDNbr=job", "output_action=action", "output_errMsg=err");
		assertTrue(out.contains("action=SUCCESS\n"), out);
		// The job id in the output must name a B_JOB row, and that row must have STATUS 0.
		assertEquals(0, ((Number) value("select STATUS from B_JOB where JOB_ID = ?", Long.parseLong(prop(out, "job")))).intValue());
	}

	@Test
	void initiateRegenerateVariantCreatesAJobPerScheduledImport() throws Exception {
		String out = bic("InitiateRegenerateVariant", "input_epimDbServer=dam1", "input_ScheduledImports=Daily Kits,Later Kits",
				"output_ColonSeparatedJobIdsForRegenerateVariantJobs=jobs", "output_action=action", "output_errMsg=err");
		// Two scheduled imports must give two colon-separated job ids, and the second id must
		// exist in B_JOB with STATUS 0.
		String[] jobs = prop(out, "jobs").split(":");
		assertEquals(2, jobs.length, out);
		assertNotNull(value("select 1 from B_JOB where JOB_ID = ? and STATUS = 0", Long.parseLong(jobs[1])));
	}

	@Test
	void initiateScheduledExportStartsAJobWithTheOverriddenProperties() throws Exception {
		String out = bic("InitiateScheduledExport", "input_scheduledExportName=Kit List", "input_keyName0=Export File Name", "input_keyValue0=override.csv",
				"output_action=action", "output_errMsg=err");
		assertTrue(out.contains("action=SUCCESS\n"), out);
		// The overridden Export File Name identifies the job row in Processing state. Its Export
		// Job value is then matched in epx to a work item property, and that property's version
		// must carry Export Name equal to the scheduled export.
		Object job = value("select \"Export Job\" from \"Scheduled Export Jobs\" where \"Export File Name\" = 'override.csv' and \"Export Status\" = 'Processing'");
		assertEquals("Kit List", HostDb.value("epx", "select n.PROPERTY_VALUE from P_WORK_ITEM_PROPERTY j join P_WORK_ITEM_PROPERTY n on n.WORK_VERSION_ID = j.WORK_VERSION_ID"
				+ " and n.PROPERTY_KEY = 'Export Name' where j.PROPERTY_KEY = 'Export Job' and j.PROPERTY_VALUE = ?", String.valueOf(job)));
	}

	@Test
	void initiateScheduledImportTagsEachJobWithAUuidAndReportsUnknownImports() throws Exception {
		String out = bic("InitiateScheduledImport", "input_ScheduledImports=Daily Kits,Nope", "output_ScheduledImportsParameters=params", "output_action=action",
				"output_errMsg=err");
		// The unknown import Nope makes the whole action FAIL, but Daily Kits is still started.
		assertTrue(out.contains("action=FAIL\n") && out.contains("Import named: Nope not found."), out);
		// The second colon-separated field of the params output is used as the tag that finds the
		// Daily Kits job by its Parameter1 column.
		String uuid = prop(out, "params").split(":")[1];
		assertEquals("Processing", value("select \"Import Status\" from \"Scheduled Import Jobs\" where \"Parameter1\" = ?", uuid));
	}

	@Test
	void lockImportDataTakesTheJobsLockAndJoinsItsGroupLock() throws Exception {
		String out = bic("LockImportData", "input_importJob=93501", "input_workItemId=701", "output_lockName=lock", "output_lockActionStatus=status",
				"output_lockActionErrMsg=err");
		assertTrue(out.contains("lock=cb-Daily Kits\n") && out.contains("status=SUCCESS\n"), out);
		// Work item 701 must end up with two cb- locks, and read in lock name order their types
		// are LOCK then ATTACH.
		assertEquals("LOCK,ATTACH", value("select string_agg(lockType, ',' order by lockName) from WorkflowActivityLock where workItemId = '701' and lockName like 'cb-%'"));
	}

	@Test
	void lockExportDataTakesTheJobsLockAndFailsForAnUnknownJob() throws Exception {
		String[] args = { "input_exportJob=93701", "input_workItemId=702", "output_lockName=lock", "output_lockActionStatus=status", "output_lockActionErrMsg=err" };
		String out = bic("LockExportData", args);
		assertTrue(out.contains("lock=cb-kits\n") && out.contains("status=SUCCESS\n"), out);
		// The argument array is reused with only the job id changed to 0, and that call must throw
		// with the retrieval message.
		args[0] = "input_exportJob=0";
		assertTrue(assertThrows(BICException.class, () -> bic("LockExportData", args)).getMessage().contains("Failed to retrieve the export job."));
	}

	@Test
	void lockWorkFlowHoldsTheLockUntilUnlocked() throws Exception {
		// The nanoTime suffix gives every run a fresh lock name, so locks left over from earlier
		// runs cannot interfere.
		String lock = "cb-" + System.nanoTime();
		String[] args = { "input_lockName=" + lock, "input_lockAction=Lock", "input_waitForLock=No", "input_workItemId=801", "output_lockActionStatus=status",
				"output_lockActionErrMsg=err" };
		assertTrue(bic("LockWorkFlow", args).contains("status=SUCCESS\n"));
		// Switching to work item 802 while 801 holds the lock must fail at once, because
		// waitForLock is No. After 801 unlocks, the same call succeeds.
		args[3] = "input_workItemId=802";
		assertTrue(bic("LockWorkFlow", args).contains("status=FAIL\n"));
		assertTrue(bic("UnLockWorkFlow", "input_unLockName=" + lock, "input_unLockAction=Unlock", "input_workItemId=801", "output_unlockActionStatus=status",
				"output_unlockActionErrMsg=err").contains("status=SUCCESS\n"));
		assertTrue(bic("LockWorkFlow", args).contains("status=SUCCESS\n"));
	}

	@Test
	void promoteCopiesTheRecordToProductionThroughATemporarySavedSet() throws Exception {
		String out = bic("PromoteRepositoryRecord", "input_ID=9311", "input_promotionConfiguration=Callout Items Promotion", "input_repositoryName=Callout Items",
				"output_isPromoted=promoted", "output_errorMsg=err");
		assertTrue(out.contains("promoted=true\n"), out);
		assertEquals("10.00", value("select \"Price\" from \"Callout Items Copy\" where \"Item Code\" = 'C-1'"));
		// After promotion, no saved set with the PromoteRepositoryRecordBIC_ prefix may remain, so
		// the temporary set must be removed.
		assertNull(value("select 1 from B_SAVED_SET where NAME like 'PromoteRepositoryRecordBIC_%'"));
	}

	@Test
	void repoDataCopyExportsTheItemsAndImportsThemIntoTheTarget() throws Exception {
		String out = bic("RepoDataCopyBicHelper", "input_source_repo_name=Callout Items", "input_source_preference_name=Export All", "input_source_item_ids=9312",
				"input_target_repo_name=Callout Items Copy", "input_target_repo_import_template_name=Callout Items Copy Import",
				"output_repo_data_copy_status=status", "output_repo_data_copy_message=msg");
		assertTrue(out.contains("status=SUCCESS\n"), out);
		assertEquals("Rake", value("select \"Name\" from \"Callout Items Copy\" where \"Item Code\" = 'C-2'"));
	}

	@Test
	void repoDataEmailQueuesTheExportAheadOfTheOtherAttachments() throws Exception {
		String subject = "Items " + System.nanoTime();
		String out = bic("RepoDataEmailBicHelper", "input_email_to=cb@example.com", "input_email_subject=" + subject, "input_email_body=See file",
				"input_repo_name=Callout Items", "input_preference_name=Export All", "input_item_ids=9311", "input_export_file_name_prefix=Items",
				"input_export_file_type=csv", "input_email_attachment0=/tmp/extra.pdf", "output_email_send_status=status", "output_email_send_message=msg");
		assertTrue(out.contains("status=SUCCESS\n"), out);
		// The delete with returning both reads the queued email and removes it, and the nanoTime
		// subject picks out this run's row. The comma-separated attachments list the export file
		// first and the extra PDF second.
		String[] files = ((String) value("delete from \"ServicesEmail\" where email_subject = ? returning email_attachments", subject)).split(",");
		assertEquals("/tmp/extra.pdf", files[1]);
		assertEquals("C-1,Saw,10.00,New", Files.readAllLines(Path.of(files[0])).get(1));
	}

	@Test
	void repoDataUpdateSetsTheAttributesAndNeedsOne() throws Exception {
		String[] args = { "input_repo_name=Callout Items", "input_item_ids=9313", "input_update_attr_names0=Status", "input_update_attr_values0=Approved",
				"output_repo_data_update_status=status", "output_repo_data_update_message=msg" };
		assertTrue(bic("RepoDataUpdateBicHelper", args).contains("status=SUCCESS\n"));
		assertEquals("Approved", value("select \"Status\" from \"Callout Items\" where \"InternalRecordId\" = 9313"));
		// Overwriting the attribute name with the item-ids entry leaves only a value and no
		// attribute name, which the callout must report as "no update attributes specified".
		args[2] = args[1];
		assertTrue(bic("RepoDataUpdateBicHelper", args).contains("no update attributes specified"));
	}

	@Test
	void repoTargetDataUpdateUpdatesTheRecordTheRequestNames() throws Exception {
		String out = bic("RepoTargetDataUpdateBicHelper", "input_srcRepoName=Callout Requests", "input_srcRepoItemIds=9331",
				"input_srcRepoAttrForTargetRepoName=Target Repository", "input_srcRepoAttrs_forTargetRepoIdentAttrs0=Ident Attr",
				"input_srcRepoAttrs_forTargetRepoIdentVals0=Ident Value", "input_srcRepoAttrs_forTargetRepoUpdateAttrs0=Update Attr",
				"input_srcRepoAttrs_forTargetRepoUpdateVals0=Update Value", "output_repo_target_data_update_status=status", "output_repo_target_data_update_message=msg");
		assertTrue(out.contains("status=SUCCESS\n"), out);
		// Request 9331 names the target repository and the identifying and update attributes
		// through its own attributes, and the expected result is item 9312 with price 25.00.
		assertEquals("25.00", value("select \"Price\" from \"Callout Items\" where \"InternalRecordId\" = 9312"));
	}

	@Test
	void updateRepositoryRecordFindsTheRecordByKeyOrCreatesIt() throws Exception {
		String out = bic("UpdateRepositoryRecord", "input_repositoryName=Callout Items", "input_pkName0=Item Code", "input_pkValue0=C-3", "input_attrName0=Price",
				"input_attrValue0=33.00", "output_ID=id", "output_errorMsg=err");
		// Key C-3 resolves to the existing item 9313, which is updated. The second call, with
		// createRecord and no key, creates C-9, and the output id must equal that row's id as
		// text. The third call, with neither an id nor a key, must throw.
		assertTrue(out.contains("id=9313\n"), out);
		assertEquals("33.00", value("select \"Price\" from \"Callout Items\" where \"InternalRecordId\" = 9313"));
		out = bic("UpdateRepositoryRecord", "input_repositoryName=Callout Items", "input_createRecord=true", "input_attrName0=Item Code", "input_attrValue0=C-9",
				"output_ID=id", "output_errorMsg=err");
		assertEquals(prop(out, "id"), value("select \"InternalRecordId\"::text from \"Callout Items\" where \"Item Code\" = 'C-9'"));
		assertTrue(assertThrows(BICException.class, () -> bic("UpdateRepositoryRecord", "input_repositoryName=Callout Items", "output_ID=id", "output_errorMsg=err"))
				.getMessage().contains("Neither ID nor pkNamex defined."));
	}

	@Test
	void unlockRepositoryRecordClearsItsWorkflowState() throws Exception {
		// Setting WORKFLOW_STATE to 1 first gives the unlock something to clear, and afterwards it
		// must read 0.
		HostDb.update("epim", "update B_MASTER_REPOSITORY_ITEM set WORKFLOW_STATE = 1 where ITEM_ID = 9313");
		assertTrue(bic("UnlockRepositoryRecord", "input_repositoryName=Callout Items", "input_ID=9313", "output_isUnlocked=unlocked", "output_errorMsg=err")
				.contains("unlocked=true\n"));
		assertEquals(0, ((Number) value("select WORKFLOW_STATE from B_MASTER_REPOSITORY_ITEM where ITEM_ID = 9313")).intValue());
	}
}
