/*
 * Runs PortalHelperBic methods through Host in bsh mode on try data reloaded before each test,
 * then checks the portal repositories, the feedback and change rows and the mail table. step
 * builds the argument array: bsh, the class, the method, and then name=value properties. column
 * joins one column of a repository in InternalRecordId order, writing '-' for null, and returns
 * null when the table is empty, which shows that a repository was emptied. feedback lists each
 * feedback row as its level and message.
 */
package com.mitevan.services.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.Host;
import com.mitevan.services.util.StepsTryData;

import stubs.HostDb;

class PortalSaveAndSendTest {

	@BeforeEach
	void loadTryData() throws Exception {
		StepsTryData.load();
		// mkdirs returns quietly when the folder already exists.
		new File("/tmp/services/portal/processed").mkdirs();
	}

	static String step(String method, String... props) throws Exception {
		// Three slots come first for the mode, class and method, then the properties are copied in
		// after them.
		String[] args = new String[props.length + 3];
		args[0] = "bsh";
		args[1] = "com.mitevan.services.portal.PortalHelperBic";
		args[2] = method;
		System.arraycopy(props, 0, args, 3, props.length);
		return Host.run(args);
	}

	static String column(String repository, String column) {
		// Names are spliced in double quotes; string_agg over no rows gives null, not an empty
		// string.
		return (String) HostDb.value("epim", "select string_agg(coalesce(\"" + column + "\", '-'), ',' order by \"InternalRecordId\") from \"" + repository + "\"");
	}

	static List<Object> feedback() {
		return HostDb.rows("epim", "select \"Portal Review Level\" || ' ' || \"Portal Review Message\" as m from \"Portal_Review_Feedback\" order by \"InternalRecordId\"")
				.stream().map(r -> r.get("m")).toList();
	}

	@Test
	void portalRecordsDifferingFromProductionAreSubmittedTheOthersReviewed() throws Exception {
		// V-1 matches production and is marked Reviewed, V-2 differs and is submitted, and V-3,
		// not in itemIds, keeps Approved.
		step("portalProcessSaveAndSend", "epimRepoName=Vendor Staging", "itemIds=92701,92702", "epimUserLoginId=kreview");
		assertEquals("V-1,V-2,V-3", column("Vendor Staging", "SKU"));
		assertEquals("Reviewed,Submitted - Request Pending,Approved", column("Vendor Staging", "Portal Status"));
		assertEquals("Record: {SKU=V-1} has been reviewed.,Record: {SKU=V-2} submitted for review.", column("Portal_Changes", "Portal Send Message"));
	}

	@Test
	void reviewedDamRecordsRequiringReviewBecomeReviewed() throws Exception {
		// Every DAMMaster row is set to Requires Review first, so the step has something to mark
		// Reviewed.
		HostDb.update("epim", "update \"DAMMaster\" set \"Portal Status\" = 'Requires Review'");
		step("portalDamProcessSaveAndSend", "epimRepoName=DAMMaster", "itemIds=93101", "epimUserLoginId=kreview");
		assertEquals("Reviewed kreview", HostDb.value("epim", "select \"Portal Status\" || ' ' || \"Portal Reviewed By\" from \"DAMMaster\""));
	}

	@Test
	void internalReviewAppliesApprovedChangesAndRejections() throws Exception {
		// Approved changes are applied to Vendor Staging and the prestaging rows removed; changes
		// are logged at level 4 and the rejection at level 3.
		step("internalProcessSaveAndSend", "epimRepoName=Vendor PreStaging", "itemIds=92601,92602", "epimUserLoginId=kreview");
		assertEquals("Saw,Nail box,Hinge", column("Vendor Staging", "Description"));
		assertEquals("Approved,Approved,Requires Review", column("Vendor Staging", "Portal Status"));
		assertEquals(null, column("Vendor PreStaging", "SKU"));
		assertTrue(feedback().containsAll(List.of("4 Description  Nail --> Nail box", "4 Price  1.00 --> 2.00", "3 Not Approved.  Blurry photo")), feedback().toString());
	}

	@Test
	void internalReviewRequestAsksThePortalMemberToReview() throws Exception {
		// Only 92602 is sent; the member is asked to review it with a level 1 feedback row.
		step("internalReviewSaveAndSend", "epimRepoName=Vendor PreStaging", "itemIds=92602", "epimUserLoginId=kreview");
		assertEquals("Submitted - Request Pending,Requires Review", column("Vendor PreStaging", "Portal Status"));
		assertEquals(List.of("1 Please review Vendor PreStaging record: {SKU=V-3}"), feedback());
	}

	@Test
	void approvedDamAssetGoesToTheDamDropAndRejectedAssetIsRemoved() throws Exception {
		// P1 is approved and P2 rejected; any old P1 in the drop folder is deleted first, so the
		// copied content is what gets checked.
		Path original = Files.createDirectories(Path.of("/tmp/services/portal/dam/Original"));
		Files.writeString(original.resolve("P1.jpg"), "red");
		Files.writeString(original.resolve("P2.jpg"), "blue");
		Files.createDirectories(Path.of("/tmp/services/dam/drop"));
		Files.deleteIfExists(Path.of("/tmp/services/dam/drop/P1.jpg"));
		step("internalDamMasterProcessSaveAndSend", "itemIds=93001,93002", "epimUserLoginId=kreview");
		assertEquals("red", Files.readString(Path.of("/tmp/services/dam/drop/P1.jpg")));
		assertFalse(Files.exists(original.resolve("P1.jpg")) || Files.exists(original.resolve("P2.jpg")));
		assertEquals("P1.jpg Sharp,P2.jpg Too dark", HostDb.value("epim", "select string_agg(\"FileName\" || ' ' || \"Internal Comment\", ',' order by \"FileName\")"
				+ " from \"DAMMaster\" where \"FileName\" like 'P_.jpg'"));
		assertEquals(null, column("DAMMaster_PreStaging", "FileName"));
	}

	@Test
	void damLinkToAMissingAssetStaysAndIsReported() throws Exception {
		// L-1 is approved into DAMLink; L-2 points to a missing asset, so it stays in prestaging
		// and the error mail carries a zip.
		step("internalDamLinkProcessSaveAndSend", "epimRepoName=DAMLink_PreStaging", "itemIds=93201,93202", "epimUserLoginId=kreview");
		assertEquals("L-1 Approved", HostDb.value("epim", "select string_agg(\"Link ID\" || ' ' || \"Portal Status\", ',') from \"DAMLink\""));
		assertEquals("L-2", column("DAMLink_PreStaging", "Link ID"));
		assertTrue(((String) HostDb.value("epim", "select email_attachments from \"ServicesEmail\" where email_to = 'kreview@example.com'"
				+ " and email_subject = 'Portal Processing Errors' order by seqnumber desc limit 1")).endsWith(".zip"));
	}
}
