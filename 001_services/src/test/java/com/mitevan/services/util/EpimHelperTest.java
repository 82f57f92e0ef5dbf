/*
 * Tests EpimHelper end to end against the host web service over the epim database. Class-wide
 * setup builds a status code set, then two repositories sharing the same SKU, Name and Status
 * layout, then a promotion config from the first to the second. Earlier copies are removed first,
 * so reruns start from the same state. All tests share the single helper instance, and each uses
 * its own SKUs, because items left by one test stay in the repositories.
 */
package com.mitevan.services.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mitevan.epim.webservice.CodeSetDetail;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.PromotionHelper;
import com.mitevan.epim.webservice.SyncInHelper;

import stubs.HostDb;

// EpimHelper against the host's web service (the stand-in over the epim database); the repositories are made here.
class EpimHelperTest {

	static final String STAGING = "EpimHelperTest Staging", PRODUCTION = "EpimHelperTest Production", CODES = "EpimHelperTest Status";
	static EpimHelper h;
	/**
	 * JUnit creates a new instance per test, so each test gets an empty buffer. Tests assert that
	 * it stays empty.
	 */
	StringBuffer errors = new StringBuffer();

	static Object sql(String sql, Object... args) {
		// The choice is made from the statement text: queries and statements with returning go
		// through value to get a result, and everything else goes through update.
		return sql.startsWith("select") || sql.contains("returning") ? HostDb.value("epim", sql, args) : HostDb.update("epim", sql, args);
	}

	static void repository(String name) {
		// Format attributes are found through the repository row, so they must be deleted before
		// that row is removed on the next line.
		sql("drop table if exists \"" + name + "\"");
		sql("delete from B_FORMAT_ATTR where PROFILE_ID in (select PROFILE_ID from B_MASTER_REPOSITORY where NAME = ?)", name);
		sql("delete from B_MASTER_REPOSITORY where NAME = ?", name);
		// Old B_PROFILE rows are never deleted, so each run adds another profile of the same name.
		// The generated id ties the repository and its attributes together.
		Object profile = sql("insert into B_PROFILE (NAME) values (?) returning PROFILE_ID", name);
		sql("insert into B_MASTER_REPOSITORY (NAME, PROFILE_ID, TAB_NAME) values (?, ?, ?)", name, profile, name);
		// SKU is the only key column, with PKEY_SEQ_NUM 1. Status points at the code set, so the
		// code set must exist before this method runs.
		sql("insert into B_FORMAT_ATTR (PROFILE_ID, NAME, SEQUENCE_NUM, PKEY_SEQ_NUM, CODE_SET_ID) values (?, 'SKU', 1, 1, null), (?, 'Name', 2, 0, null),"
				+ " (?, 'Status', 3, 0, (select CODE_SET_ID from B_CODE_SET where NAME = ?))", profile, profile, profile, CODES);
		// Besides the three attributes, the table holds the InternalRecordId key and a
		// Data_Last_Updated timestamp.
		sql("create table \"" + name + "\" (\"InternalRecordId\" bigint primary key, \"SKU\" text, \"Name\" text, \"Status\" text, \"Data_Last_Updated\" timestamp)");
	}

	@BeforeAll
	static void repositories() {
		// Inserted only when missing, so repeated runs keep a single admin user.
		sql("insert into B_USER (LOGIN) select 'admin' where not exists (select 1 from B_USER where LOGIN = 'admin')");
		// Details go first because they reference the code set deleted next.
		sql("delete from B_CODE_SET_DETAIL where CODE_SET_ID in (select CODE_SET_ID from B_CODE_SET where NAME = ?)", CODES);
		sql("delete from B_CODE_SET where NAME = ?", CODES);
		Object codeSet = sql("insert into B_CODE_SET (NAME) values (?) returning CODE_SET_ID", CODES);
		sql("insert into B_CODE_SET_DETAIL (CODE_SET_ID, CODE, DESCRIPTION) values (?, 'A', 'Active'), (?, 'B', 'Blocked')", codeSet, codeSet);
		repository(STAGING);
		repository(PRODUCTION);
		sql("delete from B_PROMOTE_CONFIG where NAME = 'EpimHelperTest'");
		// The cross join filtered by both names yields one row when each repository name exists
		// once.
		sql("insert into B_PROMOTE_CONFIG (NAME, SOURCE_REPOSITORY_ID, TARGET_REPOSITORY_ID) select 'EpimHelperTest', s.MASTER_REPOSITORY_ID, p.MASTER_REPOSITORY_ID"
				+ " from B_MASTER_REPOSITORY s, B_MASTER_REPOSITORY p where s.NAME = ? and p.NAME = ?", STAGING, PRODUCTION);
		h = EpimHelper.getInstance();
	}

	@Test
	void itemsAreCreatedFoundUpdatedAndDeleted() {
		// createItem returns the new item id, and the SKU is recorded in PK_COL_1 of that item's
		// B_MASTER_REPOSITORY_ITEM row.
		long id = h.createItem(STAGING, Map.of("SKU", "T-1", "Name", "Drill", "Status", "A"), errors);
		assertEquals("Drill", h.getItemByKey(STAGING, "SKU", "T-1", new String[] {"itemId", "Name"}).get("Name"));
		assertEquals("T-1", sql("select PK_COL_1 from B_MASTER_REPOSITORY_ITEM where ITEM_ID = ?", id));
		assertTrue(h.updateItemByKey(STAGING, "SKU", "T-1", new HashMap<>(Map.of("Name", "Hammer")), false, false, errors));
		Map<String, String> item = h.getItemByKey(STAGING, "SKU", "T-1", new String[] {"itemId", "Name"});
		assertEquals("Hammer", item.get("Name"));
		assertEquals(String.valueOf(id), item.get("itemId"));
		assertTrue(h.deleteItem(STAGING, id, errors));
		// Once the item is deleted, the lookup returns null rather than an empty map.
		assertNull(h.getItemByKey(STAGING, "SKU", "T-1", new String[] {"Name"}));
		assertEquals("", errors.toString());
	}

	@Test
	void savedSetItemsAreUpdatedByAHostJob() {
		long a = h.createItem(STAGING, Map.of("SKU", "S-1", "Status", "A"), errors), b = h.createItem(STAGING, Map.of("SKU", "S-2", "Status", "A"), errors);
		assertTrue(h.createSavedSet(STAGING, "EpimHelperTest Set", false));
		assertTrue(h.addItemsToSavedSet(STAGING, "EpimHelperTest Set", new long[] {a, b}));
		// updateItemsBySavedSet returns a job reference, which waitForCompletedJobStatus turns
		// into the finished job's properties. processingCount of 2 matches the two items in the
		// set.
		Map<String, String> job = h.waitForCompletedJobStatus(h.updateItemsBySavedSet(STAGING, new HashMap<>(Map.of("Status", "B")), "EpimHelperTest Set", null, false), 1, errors);
		assertEquals("2", job.get("status"));
		assertEquals("2", job.get("processingCount"));
		assertEquals("B", h.getItemByKey(STAGING, "SKU", "S-2", new String[] {"Status"}).get("Status"));
		assertTrue(h.removeItemsFromSavedSet(STAGING, "EpimHelperTest Set", new long[] {a}));
		// After a is removed, b is the only id left in the set.
		assertArrayEquals(new long[] {b}, h.getItemIdsBySavedSetName("EpimHelperTest Set", STAGING));
		assertTrue(h.deleteSavedSet(STAGING, "EpimHelperTest Set"));
		assertNull(h.getSavedSet(STAGING, "EpimHelperTest Set"));
	}

	@Test
	void codeSetDetailsAreAddedUpdatedAndDeleted() {
		CodeSetDetail detail = new CodeSetDetail();
		detail.setCode("C");
		detail.setDescription("Closed");
		detail.setPropertyArray(new KeyValuePair[] {new KeyValuePair("Color", "Red")});
		// The property array travels with the detail and is read back as a map by
		// getCodeSetDetailOptionForCode.
		assertTrue(h.addCodeSetDetail(CODES, detail));
		assertEquals("Closed", h.getCodeSetDescriptionForCode(CODES, "C"));
		assertEquals("Red", h.getCodeSetDetailOptionForCode(CODES, "C").get("Color"));
		detail.setDescription("Shut");
		// The same detail object is sent again with only its description changed, and the code C
		// identifies which detail to update.
		assertTrue(h.updateCodeSetDetail(CODES, detail));
		assertEquals("Shut", h.getCodeSetDetailForCode(CODES, "C").getDescription());
		assertTrue(h.deleteCodeSetDetail(CODES, "C"));
		assertNull(h.getCodeSetDetailForCode(CODES, "C"));
	}

	// sync-in a file, validate the new saved set, promote its valid items, export the production repository
	@Test
	void hostJobsSyncInValidatePromoteAndExport(@TempDir Path dir) throws Exception {
		h.createItem(STAGING, Map.of("SKU", "J-1", "Name", "Saw", "Status", "A"), errors);
		// J-1 already exists, so its file row updates the item and J-2 is inserted, giving one
		// insert and one update. J-1 now has Status Z, which is not a code of the set.
		Path file = Files.write(dir.resolve("in.txt"), "SKU\tName\tStatus\nJ-1\tPlane\tZ\nJ-2\tFile\tA\n".getBytes());
		SyncInHelper syncIn = new SyncInHelper(h.getRepository(STAGING), 0, true, true, "EpimHelperTest Sync", null);
		syncIn.setFilename(file.toString());
		Map<String, String> job = h.waitForCompletedJobStatus(h.syncIn(syncIn.toXml(), errors), 1, errors);
		assertEquals("1", job.get("numInserts"));
		assertEquals("1", job.get("numUpdates"));
		assertEquals("Plane", h.getItemByKey(STAGING, "SKU", "J-1", new String[] {"Name"}).get("Name"));

		// Validation runs over the saved set that the sync-in filled. Only J-1 fails, and the job
		// names its log file.
		job = h.waitForCompletedJobStatus(h.validate(STAGING, "EpimHelperTest Sync", false, false, 3, errors), 1, errors);
		assertEquals("1", job.get("numItemErrors"));
		// The log file name is relative to validation.output.path from the host configuration.
		String log = new String(Files.readAllBytes(Paths.get(HostDb.config("validation.output.path", null), job.get("logfile"))));
		assertTrue(log.contains("ERROR: SKU[J-1]\n\tStatus: value 'Z' not found in code set list"), log);

		// Only items validated without errors are promoted. J-2 counts as an update in production
		// and J-1 counts as an error.
		job = h.waitForCompletedJobStatus(h.promoteRepositoryBySavedSet("EpimHelperTest", STAGING, "EpimHelperTest Sync", PromotionHelper.PROMOTE_ONLY_VALIDATED_NO_ERROR, errors), 1, errors);
		assertEquals("1", job.get("numItemUpdates"));
		assertEquals("1", job.get("numItemErrors"));

		job = h.waitForCompletedJobStatus(h.exportRepository(PRODUCTION, null, true, null, 0, errors), 1, errors);
		// The export holds only J-2, showing that J-1 was held back. The output is a tab-separated
		// file under export.output.path.
		assertEquals("SKU\tName\tStatus\nJ-2\tFile\tA\n", new String(Files.readAllBytes(Paths.get(HostDb.config("export.output.path", null), job.get("filename")))));
		assertEquals("", errors.toString());
	}
}
