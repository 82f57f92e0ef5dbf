/*
 * Drives the review, approval and DAM intake steps of HelperBic and DamHelperBic in workflow
 * order. Each test builds a BeanShell NameSpace of work-item properties, calls a step, and checks
 * the returned Hashtable, the staging table, the mail queue or the work items started. Steps are
 * chained by copying result keys such as files, startTime and action into the properties of the
 * next call. Try data is reloaded and the DAM drop folder is created before every test. Where the
 * DAM would take a file from the drop folder, the test deletes it itself.
 */
package com.mitevan.services.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.services.common.ServicesProperties;

import bsh.NameSpace;
import stubs.Host;
import stubs.HostDb;

class ReviewAndDamStepsTest {

	/**
	 * Folder the submit steps copy into; the tests check for files there and delete them.
	 */
	static final File DROP = new File("/tmp/services/dam/drop");

	@BeforeEach
	void loadTryData() throws Exception {
		StepsTryData.load();
		// mkdirs does nothing when the folder already exists.
		DROP.mkdirs();
	}

	// work-item properties as the BeanShell step sees them
	static NameSpace ns(String... kv) throws Exception {
		// A fresh root namespace with no parent, so no variables are shared between calls.
		NameSpace n = new NameSpace((NameSpace) null, "global");
		// Arguments come in name, value pairs; an odd count throws on the missing value.
		for (int i = 0; i < kv.length; i += 2) n.setVariable(kv[i], kv[i + 1], false);
		return n;
	}

	static NameSpace review(String... kv) throws Exception {
		// Adds the repository names every review step reads.
		NameSpace n = ns(kv);
		n.setVariable("repositoryName", "Catalog Staging", false);
		n.setVariable("repositoryDisplayName", "Catalog", false);
		return n;
	}

	static Object staging(String column, int id) {
		// The column is spliced into the SQL, while the record id is bound as a parameter.
		return HostDb.value("epim", "select \"" + column + "\" from \"Catalog Staging\" where \"InternalRecordId\" = ?", id);
	}

	@Test
	void validateRecordSendsInvalidItemsBackToTheChangeOwner() throws Exception {
		String out = Host.run("bsh", "com.mitevan.services.util.HelperBic", "validateRecord", "repositoryName=Catalog Staging", "itemIds=91101_0,91102_0",
				"reviewer=jsmith", "changedBy=jsmith", "repositoryDisplayName=Catalog");
		// validFlags 0,1 marks the first item invalid, so the action is error and the mail goes to
		// the change owner's address.
		assertTrue(out.contains("action=error\n") && out.contains("validFlags=0,1\n") && out.contains("email.to=jsmith@example.com\n")
				&& out.contains("task=correctValidationErrors\n"), out);
	}

	@Test
	void reviewRoundCommitsTheApprovedItem() throws Exception {
		// prepareForApproval stores the work-item uid 77 on the staging row; the next assertion
		// reads it back.
		Hashtable ht = new HelperBic().prepareForApproval(review("itemIds", "91101_0", "reviewGroup1", "kreview", "initiator", "admin", "sys_workitem_uid", "77"));
		assertEquals("kreview", ht.get("reviewer"));
		assertEquals("77", staging("WorkItem Id", 91101));
		ht = new HelperBic().prepareForReview(review("itemIds", "91101_0", "reviewer", "kreview", "initiator", "admin"));
		assertEquals("Catalog item: SKU=CAT-1 ready for review by kreview", ht.get("email.subject"));
		assertEquals("kreview@example.com", ht.get("email.to"));
		// A post value of 1 for the item counts as approval.
		ht = new HelperBic().checkResultsOfReview(review("itemIds", "91101_0", "reviewer", "kreview", "WorkFlowPost91101", "1"));
		assertEquals("approve", ht.get("action"));
		ht = new HelperBic().commitItemChange(review("itemIds", "91101_0", "approver", "kreview", "initiator", "admin", "WorkFlowPost91101", "1"));
		// After the commit no item ids are left pending.
		assertEquals(List.of("approve", "No", ""), List.of(ht.get("action"), ht.get("error"), ht.get("itemIds")));
		assertEquals("0", staging("WorkFlow Status", 91101));
		// Committing clears the staging row's work-item id.
		assertNull(staging("WorkItem Id", 91101));
	}

	@Test
	void rejectedItemsGoBackToTheInitiatorAndChangesOfTheReviewerToValidation() throws Exception {
		// A post value of 2 sends the item back to be corrected.
		assertEquals("correct", new HelperBic().checkResultsOfReview(review("itemIds", "91101_0", "reviewer", "kreview", "WorkFlowPost91101", "2")).get("action"));
		// With no post value, the reviewer's own change goes to validation instead.
		assertEquals("validate", new HelperBic().checkResultsOfReview(review("itemIds", "91101_0", "reviewer", "jsmith")).get("action"));
		Hashtable ht = new HelperBic().checkResultsOfValidation(review("itemIds", "91101_0", "reviewer", "kreview", "WorkFlowPost91101", "2"));
		assertEquals(List.of("correct", "kreview"), List.of(ht.get("action"), ht.get("rejector")));
		ht = new HelperBic().correctItemChange(review("itemIds", "91101_0", "initiator", "admin", "rejector", "kreview", "comments91101", "Wrong voltage"));
		// The rejector's comment is keyed by "comments" plus the record id and appears in the mail
		// body.
		assertTrue(((String) ht.get("email.body")).startsWith("Item: SKU=CAT-1 comments: Wrong voltage\n"), (String) ht.get("email.body"));
		assertEquals("admin@example.com", ht.get("email.to"));
	}

	@Test
	void cancelledItemsRollBackToProductionOrAreDeleted() throws Exception {
		// A post value of 3 on the first item leads checkCorrections to rollback.
		NameSpace cancelled = review("itemIds", "91102_0,91103_0", "initiator", "kreview", "WorkFlowPost91102", "3");
		assertEquals("rollback", new HelperBic().checkCorrections(cancelled).get("action"));
		Hashtable ht = new HelperBic().rollbackItemChange(cancelled);
		assertEquals(List.of("cancel", "No"), List.of(ht.get("action"), ht.get("error")));
		// 91103 gets its Production values back, while 91102 is gone from staging.
		assertEquals("Shovel", staging("Description", 91103));
		assertNull(staging("SKU", 91102));
	}

	@Test
	void terminateReviewClearsThePendingState() throws Exception {
		// Without the terminateReview flag the item stays marked ready for review.
		new HelperBic().terminateReview(review("itemIds", "91101_0"));
		assertEquals(List.of("0", "Yes"), List.of(staging("WorkFlow Status", 91101), staging("Ready For Review", 91101)));
		new HelperBic().terminateReview(review("itemIds", "91102_0", "terminateReview", "Yes"));
		assertEquals("0", staging("WorkFlow Status", 91102));
		// With terminateReview set to Yes, the ready flag is cleared as well.
		assertNull(staging("Ready For Review", 91102));
	}

	@Test
	void saveAndSendStartsApprovalWorkItemsForItemsNotPending() throws Exception {
		// Groups the chosen properties of each work item of process 911 into one string, one row
		// per work item.
		String props = "select string_agg(p.PROPERTY_KEY || '=' || p.PROPERTY_VALUE, ';' order by p.PROPERTY_KEY) from P_WORK_ITEM_PROPERTY p join P_WORK_ITEM_VERSION v"
				+ " on v.WORK_VERSION_ID = p.WORK_VERSION_ID join P_WORK_ITEM w on w.WORK_ITEM_ID = v.WORK_ITEM_ID where w.PROCESS_ID = 911"
				+ " and p.PROPERTY_KEY in ('itemIds', 'reviewGroup1', 'Ready For Review') group by w.WORK_ITEM_ID order by w.WORK_ITEM_ID";
		new HelperBic().processSaveAndSend(ns("epimRepoName", "Catalog Staging", "itemIds", "91101", "epimUserLoginId", "admin", "repositoryOperation", "itemRegularChange"));
		// The record id gets the "_0" suffix in the started work item.
		assertEquals("Ready For Review=Yes;itemIds=91101_0;reviewGroup1=jsmith", HostDb.value("epx", props));
		// Marks 91103 as no longer pending, while 91101 is still pending from the call above.
		HostDb.update("epim", "update \"Catalog Staging\" set \"WorkFlow Status\" = '0' where \"InternalRecordId\" = 91103");
		new HelperBic().processSaveAndSend(ns("epimRepoName", "Catalog Staging", "itemIds", "91101,91103", "epimUserLoginId", "admin"));
		// The second work item holds only 91103, because 91101 was still pending.
		assertEquals("itemIds=91103_0;reviewGroup1=jsmith", HostDb.rows("epx", props).get(1).values().iterator().next());
		// An unknown repositoryOperation throws instead of starting work items.
		assertThrows(BICException.class, () -> new HelperBic().processSaveAndSend(ns("epimRepoName", "Catalog Staging", "itemIds", "91101", "repositoryOperation", "x")));
	}

	// with approval attributes configured, a change that leaves them as they are in Production needs no review
	@Test
	void saveAndSendStartsNoReviewWhenTheApprovalAttributesAreUnchanged() throws Exception {
		String count = "select count(*) from P_WORK_ITEM_PROPERTY where PROPERTY_KEY = 'itemIds' and PROPERTY_VALUE = '91103_0'";
		Object before = HostDb.value("epx", count);
		// Sets the approval attributes directly in the private property set of the shared
		// ServicesProperties instance; the finally removes the setting so it cannot reach other
		// tests.
		Field f = ServicesProperties.class.getDeclaredField("properties");
		f.setAccessible(true);
		Properties p = (Properties) f.get(ServicesProperties.getInstance());
		p.setProperty("catalog.approval1Attributes", "Category");
		try {
			new HelperBic().processSaveAndSend(ns("epimRepoName", "Catalog Staging", "itemIds", "91103", "epimUserLoginId", "admin", "repositoryOperation", "itemRegularChange"));
		} finally {
			p.remove("catalog.approval1Attributes");
		}
		// An unchanged count means no approval work item was started for 91103.
		assertEquals(before, HostDb.value("epx", count));
	}

	@Test
	void genericSaveAndSendApprovesItemsAndMailsWhatFailed() throws Exception {
		// props[5] is the epimUserLoginId value, which is changed below.
		String[] props = { "epimRepoName", "Catalog Staging", "itemIds", "91101,91102", "epimUserLoginId", "kreview", "approvalStateAttribute", "Approval State",
				"approvalAttribute", "Approved", "approvalCommentAttribute", "Approval Comment", "commentHistoryAttribute", "Comment History",
				"initiatorAttribute", "Submitted By", "notifyInitiatorOfApproval", "Yes", "approvalGroups", "Catalog Approvers" };
		new HelperBic().processGenericSaveAndSend(ns(props));
		assertEquals("Approved", staging("Approval State", 91101));
		assertTrue(((String) staging("Comment History", 91101)).endsWith(": Approved by: kreview: Fine"));
		// 91102 could not be approved, so its approval state stays unset.
		assertNull(staging("Approval State", 91102));
		String mails = "select string_agg(email_subject, ';' order by seqnumber) from \"ServicesEmail\" where email_to = ? and work_item_id is null";
		// One mail for the approval and one for the failure go to the submitting user, in the
		// order they were queued.
		assertEquals("Change Approved;Appvroval Failed", HostDb.value("epim", mails, "kreview@example.com"));
		props[5] = "jsmith";
		// Under another login the same request is refused as invalid.
		new HelperBic().processGenericSaveAndSend(ns(props));
		assertTrue(((String) HostDb.value("epim", mails, "jsmith@example.com")).endsWith(";Invalid Approval Request"));
	}

	@Test
	void mailSettingsAndAttachmentStatus() throws Exception {
		Hashtable ht = new HelperBic().loadProperties(ns());
		assertEquals(List.of("127.0.0.1", "services@localhost", ""), List.of(ht.get("email.server"), ht.get("email.from"), ht.get("email.userPassword")));
		// A Failed status on the only attachment makes the whole check Failed.
		assertEquals("Failed", new DamHelperBic().verifyAttachment(ns("att_numberOfFiles", "1", "att_0_status", "Failed")).get("status"));
		// With no per-file status the attachment check is OK.
		assertEquals("OK", new HelperBic().verifyAttachment(ns("att_numberOfFiles", "1")).get("status"));
	}

	@Test
	void damIntakeSubmitsRenamedFilesAndFlagsThemOnceTheDamHasThem(@TempDir Path dir) throws Exception {
		Path in = Files.createDirectory(dir.resolve("in")), stage = Files.createDirectory(dir.resolve("stage"));
		Files.writeString(in.resolve("drill.jpg"), "image");
		String[] report = { "reportDirectoryName", dir.toString(), "reportFileName", "report.txt" };
		// Finds the file in the intake folder, so the next step is move.
		Hashtable ht = new DamHelperBic().checkForFiles(ns(report), in.toString());
		assertEquals(List.of("move", "drill.jpg"), List.of(ht.get("action"), ht.get("files")));
		ht = new DamHelperBic().moveFiles(ns("files", "drill.jpg", report[0], report[1], report[2], report[3]), in.toString(), stage.toString());
		assertEquals("success", ht.get("action"));
		// The renamed file gets an IMG name; the result maps it back to the original name under
		// originalFileName_ plus the new name.
		ht = new DamHelperBic().renameFiles(ns("files", "drill.jpg", report[0], report[1], report[2], report[3]), stage.toString());
		String file = (String) ht.get("files");
		assertTrue(file.matches("IMG\\d+\\.jpg") && "drill.jpg".equals(ht.get("originalFileName_" + file)), ht.toString());
		ht = new DamHelperBic().submitFiles(ns("files", file, report[0], report[1], report[2], report[3]), stage.toString());
		assertEquals("submitted", ht.get("action"));
		// Acts as the DAM: takes the file out of the drop folder and creates the DAMMaster record
		// for it.
		assertTrue(new File(DROP, file).delete());
		EpimHelper.getInstance().createItem("DAMMaster", new HashMap<>(Map.of("FileName", file)), new StringBuffer());
		// Passes on the startTime returned by submitFiles, which the check measures its wait from.
		ht = new DamHelperBic().checkSubmittedFiles(ns("files", file, "startTime", (String) ht.get("startTime"), report[0], report[1], report[2], report[3]));
		assertEquals("processed", ht.get("action"));
		// The value "[ready]" is filled from the property named ready plus the file name with '.'
		// as '_', here Yes.
		ht = new DamHelperBic().setFlagsForFiles(ns("files", file, "ready" + file.replace('.', '_'), "Yes", report[0], report[1], report[2], report[3]),
				new HashMap<>(Map.of("Image Ready", "[ready]")));
		assertEquals("updated", ht.get("action"));
		assertEquals("Yes", HostDb.value("epim", "select \"Image Ready\" from \"DAMMaster\" where \"FileName\" = ?", file));
		// Compressing the report yields the zip name as the new report file name.
		assertEquals("report.zip", new DamHelperBic().compressReport(ns(report)).get("reportFileName"));
		assertTrue(Files.readString(dir.resolve("report.txt")).contains("\tFile " + file + " processed by the DAM"));
	}

	@Test
	void submittedFilesStillInTheDropWaitUntilTheTimeout(@TempDir Path dir) throws Exception {
		Files.writeString(new File(DROP, "waiting.jpg").toPath(), "image");
		// A start time of now leaves the check within its timeout.
		String[] props = { "files", "waiting.jpg", "reportDirectoryName", dir.toString(), "reportFileName", "report.txt", "startTime", "" + System.currentTimeMillis() };
		assertEquals("wait", new DamHelperBic().checkSubmittedFiles(ns(props)).get("action"));
		// A start time of 0 is long past any timeout, so the file still in the drop folder counts
		// as an error.
		props[7] = "0";
		Hashtable ht = new DamHelperBic().checkSubmittedFiles(ns(props));
		assertEquals(List.of("error", "Yes"), List.of(ht.get("action"), ht.get("hasError")));
		assertTrue(Files.readString(dir.resolve("report.txt")).contains("\tFile waiting.jpg NOT processed by the DAM"));
	}

	@Test
	void assetIsProcessedWhenItsDamRecordChanges(@TempDir Path dir) throws Exception {
		Path asset = Files.writeString(dir.resolve("P2.jpg"), "image");
		String[] props = { "fileName", "P2.jpg", "filePath", asset.toString(), "reportDirectoryName", dir.toString(), "reportFileName", "report.txt" };
		Hashtable ht = new DamHelperBic().submitAsset(ns(props));
		assertEquals("copy", ht.get("action"));
		// Acts as the DAM again, taking the copied asset out of the drop folder.
		assertTrue(new File(DROP, "P2.jpg").delete());
		EpimHelper.getInstance().updateItemByKey("DAMMaster", "FileName", "P2.jpg", new HashMap<>(Map.of("Image Ready", "Yes")), false, false, new StringBuffer());
		NameSpace check = ns(props);
		// Copies every result of submitAsset into the properties the status check reads.
		for (Object key : ht.keySet()) check.setVariable((String) key, (String) ht.get(key), false);
		assertEquals("processed", new DamHelperBic().checkAssetStatus(check).get("action"));
		// A file name that leads out of the drop folder is refused, and nothing is written to its
		// parent folder.
		props[1] = "../P2.jpg";
		assertEquals("error", new HelperBic().submitAsset(ns(props)).get("action"));
		assertFalse(new File(DROP.getParentFile(), "P2.jpg").exists());
		// A start time of 0 with no record for the file ends in timeout.
		assertEquals("timeout", new HelperBic().checkAssetStatus(ns("fileName", "none.jpg", "startTime", "0", props[4], props[5], props[6], props[7])).get("action"));
	}
}
