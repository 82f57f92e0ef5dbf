/*
 * Runs callout classes of this package end to end and checks both what they print and the rows
 * they leave behind. Each test seeds or edits rows in the "epx" or "epim" database through HostDb,
 * then runs a callout through bic. Each callout takes input_x=value arguments, and each output_y=z
 * argument names the property z under which a result is printed. That is why the assertions look
 * for lines such as "z=true\n". The seed script is loaded once before any test, and the tests
 * depend on its rows.
 */
package com.mitevan.services.calloutbic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.HostDb;

class CalloutBicTest {

	@BeforeAll
	static void loadTryData() throws Exception {
		// The relative path is resolved against the working directory, so the run must start in a
		// directory that has stubs/db/try one level up.
		HostDb.runScript(Path.of("../stubs/db/try/try-data.sql"));
	}

	/** Runs the named callout of this package as the host does (stubs.Host bic); shared by this package's tests. */
	static String bic(String bic, String... args) throws Exception {
		// Prepends the command word and the fully qualified class name to the caller's arguments;
		// for example, bic("X", "a=1") becomes {"bic", "com.mitevan.services.calloutbic.X",
		// "a=1"}.
		String[] all = new String[args.length + 2];
		all[0] = "bic";
		all[1] = "com.mitevan.services.calloutbic." + bic;
		System.arraycopy(args, 0, all, 2, args.length);
		// Returns whatever the host run prints. The other test classes of this package import this
		// method statically, so its signature is shared.
		return Host.run(all);
	}

	@Test
	void cancelRoutesToTheCancelActivityOrDeletes() throws Exception {
		// The returning clauses hand back the generated ids, so the test does not depend on
		// sequence values: a new work item of process 901 with one version at activity 902.
		Object wi = HostDb.value("epx", "insert into P_WORK_ITEM (PROCESS_ID) values (901) returning WORK_ITEM_ID");
		Object v = HostDb.value("epx", "insert into P_WORK_ITEM_VERSION (WORK_ITEM_ID, ACTIVITY_ID) values (?, 902) returning WORK_VERSION_ID", wi);
		String[] args = { "input_workItemId=" + wi, "input_workflowName=Product Review", "input_wipName0=review.status", "input_wipValue0=Cancelled",
				"output_isCancelled=cancelled", "output_errorMsg=cancelError", "input_cancelActivityName=Start" };
		// Ending the match at the newline keeps it from also accepting a longer value that starts
		// with "true".
		assertTrue(bic("CancelWorkItem", args).contains("cancelled=true\n"));
		// With input_cancelActivityName=Start, the version is expected to move to activity 901 and
		// to carry review.status=Cancelled from the wipName0/wipValue0 pair.
		assertEquals(901, ((Number) HostDb.value("epx", "select ACTIVITY_ID from P_WORK_ITEM_VERSION where WORK_VERSION_ID = ?", v)).intValue());
		assertEquals("Cancelled", HostDb.value("epx", "select PROPERTY_VALUE from P_WORK_ITEM_PROPERTY where WORK_VERSION_ID = ? and PROPERTY_KEY = 'review.status'", v));
		// Replaces the cancel activity argument with input_activityName, so no cancel activity is
		// given; the second run is then expected to mark the same version deleted instead of
		// routing it.
		args[6] = "input_activityName=Start";
		assertTrue(bic("CancelWorkItem", args).contains("cancelled=true\n"));
		assertEquals(1, ((Number) HostDb.value("epx", "select DELETED_IND from P_WORK_ITEM_VERSION where WORK_VERSION_ID = ?", v)).intValue());
	}

	@Test
	void retrieveCopiesAttributesOfTheRecordFoundByKey() throws Exception {
		// The record is located by its SKU key. Each attrName/outputProperty pair with the same
		// index copies one attribute into the named output property.
		String out = bic("RetrieveRepositoryRecord", "input_repositoryName=Product Staging", "input_pkName0=SKU", "input_pkValue0=SKU-1002", "input_attrName0=Price",
				"input_outputProperty0=price", "input_attrName1=Status", "input_outputProperty1=status", "output_isRetrieved=found", "output_errorMsg=err");
		// Passing out as the assertion message shows the whole printed output when the check
		// fails.
		assertTrue(out.contains("price=19.90\n") && out.contains("status=New\n") && out.contains("found=true\n"), out);
	}

	@Test
	void rollbackRestoresFromProductionAndDeletesStagingOnlyRecord() throws Exception {
		// Record 9013 is first made to differ from the seeded value, so the rollback has something
		// to restore; the test expects 12.50 afterwards.
		HostDb.update("epim", "update \"Product Staging\" set \"Price\" = '15.00' where \"InternalRecordId\" = 9013");
		String[] args = { "input_repositoryName=Product Staging", "input_ID=9013", "output_isRolledBack=done", "output_errorMsg=err" };
		assertTrue(bic("RollbackRepositoryRecord", args).contains("done=true\n"));
		assertEquals("12.50", HostDb.value("epim", "select \"Price\" from \"Product Staging\" where \"InternalRecordId\" = 9013"));
		// Record 9011 is expected to have no production copy, so rolling it back removes the
		// staging row entirely.
		args[1] = "input_ID=9011";
		assertTrue(bic("RollbackRepositoryRecord", args).contains("done=true\n"));
		assertNull(HostDb.value("epim", "select \"SKU\" from \"Product Staging\" where \"InternalRecordId\" = 9011"));
	}

	@Test
	void deleteFindsTheRecordByKey() throws Exception {
		assertTrue(bic("DeleteRepositoryRecord", "input_repositoryName=Automated Sort Node", "input_pkName0=Sort Node ID", "input_pkValue0=NODE-3",
				"output_isDeleted=deleted", "output_errorMsg=err").contains("deleted=true\n"));
		assertNull(HostDb.value("epim", "select 1 from \"Automated Sort Node\" where \"Sort Node ID\" = 'NODE-3'"));
	}

	@Test
	void deleteTakesAZeroIdAsNoneAndFindsTheRecordByKey() throws Exception {
		// input_ID=0 must not stop the key lookup. This test deletes NODE-2 and the previous one
		// deletes NODE-3, so the two tests don't depend on each other's order.
		assertTrue(bic("DeleteRepositoryRecord", "input_repositoryName=Automated Sort Node", "input_ID=0", "input_pkName0=Sort Node ID", "input_pkValue0=NODE-2",
				"output_isDeleted=deleted", "output_errorMsg=err").contains("deleted=true\n"));
		assertNull(HostDb.value("epim", "select 1 from \"Automated Sort Node\" where \"Sort Node ID\" = 'NODE-2'"));
	}

	@Test
	void getCodeSetPropertyReadsTheCodesOption() throws Exception {
		// A single data-modifying statement inserts the Buyer property for the TOOLS code of code
		// set 901, then uses the returned PROPERTY_ID and OBJECT_ID to insert its value 'jsmith'.
		HostDb.update("epim", "with p as (insert into B_PROPERTY (OBJECT_ID, OBJECT_TYPE, PROPERTY_NAME) select CODE_SET_DETAIL_ID, 'BcodeSetDetail', 'Buyer'"
				+ " from B_CODE_SET_DETAIL where CODE_SET_ID = 901 and CODE = 'TOOLS' returning PROPERTY_ID, OBJECT_ID)"
				+ " insert into B_PROPERTY_VALUE (PROPERTY_ID, OBJECT_ID, PROPERTY_VALUE) select PROPERTY_ID, OBJECT_ID, 'jsmith' from p");
		String out = bic("GetCodeSetProperty", "input_codeSetName=Category", "input_codeSetCode=TOOLS", "input_codeSetProperty=Buyer",
				"output_isRetrieved=found", "output_propertyValue=buyer", "output_errorMsg=err");
		assertTrue(out.contains("buyer=jsmith\n") && out.contains("found=true\n"), out);
	}

	@Test
	void isMemberOfGroupChecksTheUsersGroups() throws Exception {
		// input_group takes a comma-separated list. The second run shows that the output is
		// printed as false rather than left out when the user is not in the group.
		assertTrue(bic("IsMemberOfGroup", "input_userLogin=admin", "input_group=Product Managers, Administrators", "input_exclusive=true",
				"output_isMember=member").contains("member=true\n"));
		assertTrue(bic("IsMemberOfGroup", "input_userLogin=jsmith", "input_group=Administrators", "output_isMember=member").contains("member=false\n"));
	}

	@Test
	void validateWorkItemPropertiesReportsMissingRequiredProperty() throws Exception {
		// A plain sku=... argument defines a work item property. reviewer is required by default
		// and missing, so it is reported; note is missing too, but input_wipRequired2=false keeps
		// it out of the error text, which ends in two spaces after each semicolon.
		String out = bic("ValidateWorkItemProperties", "sku=SKU-1001", "input_wipName0=sku", "input_wipName1=reviewer", "input_wipName2=note",
				"input_wipRequired2=false", "output_isValid=valid", "output_errorMsg=err");
		assertTrue(out.contains("valid=false\nerr=Required work item property: reviewer is not defined;  \n"), out);
	}

	@Test
	void exportDataMoveFileUnzipsTheExportToTheTargetFile() throws Exception {
		// The zip is written under export/epim, and the file the call produces is expected one
		// level up, in export.
		Path epim = Files.createDirectories(Path.of("/tmp/services/export/epim"));
		// The try-with-resources block closes the zip before the run, so the entry is complete on
		// disk when moveFile reads it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epim.resolve("calloutbic-test.zip").toFile()))) {
			zip.putNextEntry(new ZipEntry("calloutbic-test.csv"));
			zip.write("SKU\nSKU-1001\n".getBytes());
		}
		// This runs a "bsh" command naming the class and its moveFile method; its only expected
		// output is action=moved.
		assertEquals("action=moved\n", Host.run("bsh", "com.mitevan.services.util.ExportData", "moveFile", "fileName=calloutbic-test.zip", "targetFileName=moved.csv"));
		assertEquals("SKU\nSKU-1001\n", Files.readString(Path.of("/tmp/services/export/moved.csv")));
	}
}
