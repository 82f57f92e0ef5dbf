/*
 * Tests RestApiHelper against the stub host's REST layer, using a repository created for this run.
 * Setup starts the HTTP server and inserts a profile, repository, two format attributes with SKU
 * as key, and a backing table under a random name. It also makes sure a system user exists, logs
 * in with basic auth and builds the shared helper from the returned token. Tests create, read,
 * update and delete items through the helper, collecting errors in a StringBuffer and checking the
 * database directly.
 */
package com.mitevan.services.microservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mitevan.services.common.ServicesProperties;

import stubs.HostDb;
import stubs.HostHttpServer;

class RestApiHelperTest {

	/**
	 * The random suffix gives each run its own repository and table name, so leftovers from
	 * earlier runs do not collide.
	 */
	static String repo = "RAH " + UUID.randomUUID();
	static RestApiHelper helper;

	@BeforeAll
	static void setUp() throws Exception {
		HostHttpServer.start();
		Object profile = HostDb.value("epim", "insert into B_PROFILE (NAME) values (?) returning PROFILE_ID", repo);
		HostDb.update("epim", "insert into B_MASTER_REPOSITORY (NAME, PROFILE_ID) values (?, ?)", repo, profile);
		// PKEY_SEQ_NUM 1 makes SKU the first key column, and 0 leaves Color a plain attribute. The
		// first test confirms SKU lands in PK_COL_1.
		HostDb.update("epim", "insert into B_FORMAT_ATTR (PROFILE_ID, NAME, PKEY_SEQ_NUM, SEQUENCE_NUM) values (?, 'SKU', 1, 1), (?, 'Color', 0, 2)", profile, profile);
		HostDb.update("epim", "create table \"" + repo + "\" (\"InternalRecordId\" bigint, \"SKU\" text, \"Color\" text, \"Data_Last_Updated\" timestamp)");
		// Inserts the user only if it is absent, so running setup again adds no duplicate.
		HostDb.update("epim", "insert into B_USER (LOGIN) select 'system' where not exists (select 1 from B_USER where LOGIN = 'system')");
		Response login = new RequestMaker("http://127.0.0.1/webcm/rest").DoBasicAuth("system", "CHANGE_ME");
		helper = RestApiHelper.getInstance(ServicesProperties.getInstance().getConfig("esms.baseUrl"), login.body.getString("access_token"));
	}

	/**
	 * Builds one condition in a mutable list. value1 is left out when null, for operators such as
	 * "is not null" that take no value.
	 */
	static ArrayList<HashMap<String, String>> condition(String key, String operator, String value1) {
		HashMap<String, String> c = new HashMap<>(Map.of("key", key, "operator", operator));
		if (value1 != null) {
			c.put("value1", value1);
		}
		return new ArrayList<>(List.of(c));
	}

	@Test
	void itemsAreCreatedReadUpdatedAndDeleted() {
		StringBuffer errors = new StringBuffer();
		long id = helper.createItem(repo, new HashMap<>(Map.of("SKU", "A1", "Color", "RED")), errors);
		long other = helper.createItem(repo, new HashMap<>(Map.of("SKU", "B2")), errors);
		// The second item gets a higher id than the first. Both calls share one errors buffer,
		// which serves as the failure message.
		assertTrue(id > 0 && other > id, errors.toString());
		assertEquals("A1", HostDb.value("epim", "select PK_COL_1 from B_MASTER_REPOSITORY_ITEM where ITEM_ID = ?", id));
		assertEquals("RED", helper.getItemByKey(repo, new HashMap<>(Map.of("SKU", "A1")), null, errors).get("Color"));
		assertTrue(helper.updateItem(repo, id, new HashMap<>(Map.of("Color", "BLUE")), errors), errors.toString());
		// When asked for Color only, the helper returns that field plus SF_ID as text.
		assertEquals(Map.of("SF_ID", "" + id, "Color", "BLUE"), helper.getItemById(repo, id, new java.util.HashSet<>(List.of("Color")), errors));
		assertEquals(1, helper.readItems(repo, 10, 1, condition("Color", "is not null", null), null, "AND", errors).size());
		// The "in" operator takes comma-separated ids, so both items match.
		assertEquals(2, helper.readItems(repo, 10, 1, condition("SF_ID", "in", id + "," + other), null, "AND", errors).size());
		// Asking for the SF_ERROR field on a good read returns the text "no error".
		assertEquals("no error", helper.readItems(repo, 10, 1, condition("SKU", "begins with", "A"), new java.util.HashSet<>(List.of("SF_ERROR")), "AND", errors)
				.get(0).get("SF_ERROR"));
		assertTrue(helper.deleteItems(repo, new long[] { id, other }, errors), errors.toString());
		assertNull(helper.getItemById(repo, id, null, errors));
		assertNull(HostDb.value("epim", "select 1 from B_MASTER_REPOSITORY_ITEM where ITEM_ID = ?", id));
	}

	@Test
	void unknownAttributeIsReportedAndIgnored() {
		StringBuffer errors = new StringBuffer();
		long id = helper.createItem(repo, new HashMap<>(Map.of("SKU", "C3", "Size", "XL")), errors);
		assertTrue(id > 0 && errors.toString().contains("Size = XL not valid attribute"), errors.toString());
		// A condition on an unknown attribute returns no items and adds a message to errors
		// instead of throwing.
		assertEquals(0, helper.readItems(repo, 10, 1, condition("Size", "=", "XL"), null, "AND", errors).size());
		assertTrue(errors.toString().contains("attribute Size not in repository"), errors.toString());
	}

	// a caller on another thread whose session has ended leaves this caller's session alone
	@Test
	void anotherThreadsSessionIsNotUsed() throws Exception {
		// The thread is joined before the create call, so its getInstance with another token has
		// finished by then.
		Thread other = new Thread(() -> RestApiHelper.getInstance(ServicesProperties.getInstance().getConfig("esms.baseUrl"), "ended-session"));
		other.start();
		other.join();
		StringBuffer errors = new StringBuffer();
		assertTrue(helper.createItem(repo, new HashMap<>(Map.of("SKU", "D4")), errors) > 0, errors.toString());
	}
}
