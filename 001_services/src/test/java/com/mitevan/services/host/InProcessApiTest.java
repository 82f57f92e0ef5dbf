/*
 * Calls service helpers and callouts directly in the test JVM, without the host driver, against
 * the stub epx and epim databases. Each test builds its own rows under the unique name field, so
 * it does not clash with seeded data or with other tests. One test drives BsessionEpimHelper
 * through create, read, update, validate and delete on a new repository. Another starts a work
 * item through EpxHelper, advances it with AdvanceWorkItem and purges it. A third runs
 * SetProperties on a Work that exists only in memory.
 */
package com.mitevan.services.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.edc.ebis.api.WorkItemVersion;
import com.mitevan.services.calloutbic.AdvanceWorkItem;
import com.mitevan.services.calloutbic.BaseCalloutBic;
import com.mitevan.services.calloutbic.SetProperties;
import com.mitevan.services.util.BsessionEpimHelper;
import com.mitevan.services.util.EpxHelper;

import stubs.HostDb;

class InProcessApiTest {

	/**
	 * JUnit creates a new instance for each test method by default, so each test gets its own
	 * random name.
	 */
	String name = "IPT " + UUID.randomUUID();

	/**
	 * Runs the three callout phases in order; && stops at the first phase that returns false, and
	 * the collected errors become the assertion message.
	 */
	static void runCallout(BaseCalloutBic bic, Work work) {
		HashMap<String, String> in = new HashMap<>(), out = new HashMap<>();
		StringBuffer errors = new StringBuffer();
		// Input resolution must run first because processWorkItem reads the in map it fills, and
		// the output phase writes back what processing put into out.
		assertTrue(bic.resolveInputParameters(work, in, errors) && bic.processWorkItem(work, in, out, errors)
				&& bic.resolveOutputParameters(work, out, errors), errors.toString());
	}

	@Test
	void repositoryItemLifecycleThroughBsessionEpimHelper() {
		// The returning clause hands back the generated key, which the rows below use as a foreign
		// key.
		Object codeSet = HostDb.value("epim", "insert into B_CODE_SET (NAME) values (?) returning CODE_SET_ID", name);
		HostDb.update("epim", "insert into B_CODE_SET_DETAIL (CODE_SET_ID, CODE) values (?, 'RED')", codeSet);
		Object profile = HostDb.value("epim", "insert into B_PROFILE (NAME) values (?) returning PROFILE_ID", name);
		HostDb.update("epim", "insert into B_MASTER_REPOSITORY (NAME, PROFILE_ID) values (?, ?)", name, profile);
		// SKU is the first primary-key column of the profile; Color is bound to the code set,
		// which holds only RED.
		HostDb.update("epim", "insert into B_FORMAT_ATTR (PROFILE_ID, NAME, PKEY_SEQ_NUM) values (?, 'SKU', 1)", profile);
		HostDb.update("epim", "insert into B_FORMAT_ATTR (PROFILE_ID, NAME, CODE_SET_ID) values (?, 'Color', ?)", profile, codeSet);
		// The repository's data table has the repository's own name, quoted because the name
		// contains spaces.
		HostDb.update("epim", "create table \"" + name + "\" (\"InternalRecordId\" bigint, \"SKU\" text, \"Color\" text, \"Data_Last_Updated\" timestamp)");
		// Inserts only when missing, so the system user exists once however often the tests run.
		HostDb.update("epim", "insert into B_USER (LOGIN) select 'system' where not exists (select 1 from B_USER where LOGIN = 'system')");

		BsessionEpimHelper helper = BsessionEpimHelper.getBsession();
		assertTrue(helper.getBsessionHibernateSession().isOpen());
		StringBuffer errors = new StringBuffer();
		// A positive return is the new item id; anything else means creation failed and errors
		// says why.
		long id = helper.createItem(name, Map.of("SKU", "A1", "Color", "RED"), false, errors);
		assertTrue(id > 0, errors.toString());
		assertEquals("RED", helper.getItemByKey(name, "SKU", "A1", new String[] { "Color" }).get("Color"));
		assertTrue(helper.updateItemByKey(name, "SKU", "A1", new HashMap<>(Map.of("Color", "BLUE")), false, false, errors), errors.toString());
		// The key value is also expected in PK_COL_1 of the master item row, keyed by the id
		// createItem returned.
		assertEquals("A1", HostDb.value("epim", "select PK_COL_1 from B_MASTER_REPOSITORY_ITEM where ITEM_ID = ?", id));
		assertEquals("BLUE", HostDb.value("epim", "select \"Color\" from \"" + name + "\""));
		// BLUE is not among the code set's values, which hold only RED, and the returned map is
		// expected to contain Color.
		assertTrue(helper.validateItem(name, "" + id).containsKey("Color"));
		assertTrue(helper.deleteItem(name, id));
		// No row is left, so the query yields null.
		assertNull(HostDb.value("epim", "select 1 from \"" + name + "\""));
		// The session is closed before the table it used is dropped.
		helper.close();
		HostDb.update("epim", "drop table \"" + name + "\"");
	}

	@Test
	void workItemStartedAdvancedByCalloutAndPurgedThroughEpxHelper() throws Exception {
		// Inserted only if no admin user exists yet, so repeated runs do not fail on the login.
		HostDb.update("epx", "insert into S_USER (USER_ID, LOGIN, PSWD) select 990001, 'admin', '8C6976E5B5410415BDE908BD4DEE15DFB167A9C873FC4BB8A81F6F2AB448A918'"
				+ " where not exists (select 1 from S_USER where LOGIN = 'admin')");
		Object process = HostDb.value("epx", "insert into P_PROCESS (NAME) values (?) returning PROCESS_ID", name);
		HostDb.update("epx", "insert into P_ACTIVITY (PROCESS_ID, NAME) values (?, 'Start')", process);
		Object review = HostDb.value("epx", "insert into P_ACTIVITY (PROCESS_ID, NAME) values (?, 'Review') returning ACTIVITY_ID", process);
		HostDb.update("epx", "insert into P_ACTIVITY (PROCESS_ID, NAME) values (?, 'End')", process);
		// These become the Review activity's properties: the inputs take the item's uid, the main
		// flow name and the requester property, and the outputs name the work item properties that
		// receive the result and any error.
		String[][] properties = { { "input_workItemId", "%sys.workitem.uid%" }, { "input_workflowName", "%sys.mainflow.name%" }, { "input_wipName0", "approvedBy" },
				{ "input_wipValue0", "%requester%" }, { "output_isAdvanced", "advanced" }, { "output_errorMsg", "advanceError" } };
		for (String[] p : properties) {
			HostDb.update("epx", "insert into P_ACTIVITY_PROPERTY values (?, ?, ?)", review, p[0], p[1]);
		}

		EpxHelper epx = EpxHelper.getInstance();
		// Creates a version of the new process at its Start activity; send submits it, after which
		// the item is expected to have moved to Review.
		WorkItemVersion wiv = epx.getSession().createWorkItemVersion(name, "Start", null, null);
		wiv.addProperty("requester", "jane");
		wiv.send();
		// Concatenating with "" turns the looked-up work item id into a String for the Work
		// constructor.
		String workItemId = "" + HostDb.value("epx", "select WORK_ITEM_ID from P_WORK_ITEM_VERSION where WORK_VERSION_ID = ?", wiv.getId());
		Work work = new Work(workItemId);
		assertEquals("Review", work.getActivity().getProperty("sys.activity.name"));
		runCallout(new AdvanceWorkItem(), work);
		// save writes the callout's changes back, and a fresh Work reloads them so the assertions
		// read stored state.
		work.save();
		Work done = new Work(workItemId);
		assertEquals("End", done.getActivity().getProperty("sys.activity.name"));
		assertEquals("jane", done.getWorkItemProperty("approvedBy"));
		assertEquals("true", done.getWorkItemProperty("advanced"));

		// Renames the item to the unique name so that purging by that name matches exactly this
		// item, hence the expected count of 1.
		HostDb.update("epx", "update P_WORK_ITEM set NAME = ? where WORK_ITEM_ID = ?", name, Long.parseLong(workItemId));
		assertEquals(1, epx.purgeWorkitem(name));
		assertEquals(0, epx.getAllWorkitemVersions(name, null, null, null).length);
	}

	@Test
	void calloutSubstitutesPropertiesOfAnInMemoryWorkItem() {
		// Built from an id, work item properties and activity properties; %sku% becomes A1, the
		// escaped \% stays a literal %, and %sys.workitem.uid% becomes the id 7, giving "like
		// 'A1%' for 7".
		Work work = new Work("7", Map.of("sku", "A1"), Map.of("input_inOutName0", "query", "input_inOutValue0", "like '%sku%\\%' for %sys.workitem.uid%"));
		runCallout(new SetProperties(), work);
		assertEquals("like 'A1%' for 7", work.getWorkItemProperty("query"));
	}
}
