/*
 * Starts the host HTTP server once for the class and checks three helpers against it and the host
 * databases: starting a work item, custom JSP requests that export and update items, and DAM image
 * validation. Each test instance gets a random name. The processes, profiles, repositories and
 * tables it creates therefore do not clash with those of earlier runs.
 */
package com.mitevan.services.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bsh.NameSpace;
import stubs.HostDb;
import stubs.HostHttpServer;

class HostHttpTest {

	/**
	 * JUnit builds a new instance per test, so every test draws its own UUID.
	 */
	String name = "HHT " + UUID.randomUUID();

	@BeforeAll
	static void start() throws Exception {
		HostHttpServer.start();
	}

	@Test
	void newWorkItemStartsAtTheActivityOfTheProcess() {
		// The process gets a single activity named Start, which newWorkItem is later asked to use.
		Object process = HostDb.value("epx", "insert into P_PROCESS (NAME) values (?) returning PROCESS_ID", name);
		HostDb.update("epx", "insert into P_ACTIVITY (PROCESS_ID, NAME) values (?, 'Start')", process);
		// S_USER ids are not generated here, so the next id is computed as the current maximum
		// plus one. Admin is added only if missing.
		HostDb.update("epx", "insert into S_USER (USER_ID, LOGIN) select (select coalesce(max(USER_ID), 0) + 1 from S_USER), 'admin'"
				+ " where not exists (select 1 from S_USER where LOGIN = 'admin')");
		StringBuffer errors = new StringBuffer();
		assertTrue(EpimUtils.newWorkItem(new HashMap<>(Map.of("savedSetName", "Set A")), name, "Start", "WI", errors), errors.toString());
		// Joining the work item to its version, activity and properties proves that the item sits
		// at Start and carries savedSetName.
		assertEquals("Set A", HostDb.value("epx", "select p.PROPERTY_VALUE from P_WORK_ITEM w join P_WORK_ITEM_VERSION v on v.WORK_ITEM_ID = w.WORK_ITEM_ID"
				+ " join P_ACTIVITY a on a.ACTIVITY_ID = v.ACTIVITY_ID join P_WORK_ITEM_PROPERTY p on p.WORK_VERSION_ID = v.WORK_VERSION_ID"
				+ " where w.PROCESS_ID = ? and w.NAME = 'WI' and a.NAME = 'Start' and p.PROPERTY_KEY = 'savedSetName'", process));
		// The process has no activity named Review, so the call returns false. errors then gets
		// text that starts with Status= and names the activity.
		assertFalse(EpimUtils.newWorkItem(null, name, "Review", null, errors));
		assertTrue(errors.toString().startsWith("Status=") && errors.toString().contains("Review"), errors.toString());
	}

	@Test
	void customRequestsExportAndUpdateItems() throws Exception {
		Object profile = HostDb.value("epim", "insert into B_PROFILE (NAME) values (?) returning PROFILE_ID", name);
		Object repo = HostDb.value("epim", "insert into B_MASTER_REPOSITORY (NAME, PROFILE_ID) values (?, ?) returning MASTER_REPOSITORY_ID", name, profile);
		// SKU is the key column and Color is a plain attribute.
		HostDb.update("epim", "insert into B_FORMAT_ATTR (PROFILE_ID, NAME, PKEY_SEQ_NUM, SEQUENCE_NUM) values (?, 'SKU', 1, 1), (?, 'Color', 0, 2)", profile, profile);
		HostDb.update("epim", "create table \"" + name + "\" (\"InternalRecordId\" bigint, \"SKU\" text, \"Color\" text, \"Data_Last_Updated\" timestamp)");
		// The new item id is reused as InternalRecordId, linking the repository row to the item.
		Object id = HostDb.value("epim", "insert into B_MASTER_REPOSITORY_ITEM (REPOSITORY_ID, PK_COL_1) values (?, 'A1') returning ITEM_ID", repo);
		HostDb.update("epim", "insert into \"" + name + "\" values (?, 'A1', 'RED, dark')", id);
		String url = "http://127.0.0.1/webcm/custom/ProcessCustReqs.jsp";

		JSONObject export = new JSONObject(EpimUtils.postCustomHttpCall(url, "s1", "1", new HashMap<>(Map.of("custAction", "exportRepoRecordsBySavedSetIdOrItemIds",
				"repoName", name, "itemIds", "" + id, "exportFileName", "HHT", "fileFormat", "csv"))));
		// fileDir is joined directly with HHT/HHT.csv, so it has to end with a separator. The
		// comma in RED, dark forces quotes in the CSV.
		assertEquals(List.of("SKU,Color", "A1,\"RED, dark\""), Files.readAllLines(new File(export.getString("fileDir") + "HHT/HHT.csv").toPath()));
		// The job row must be in status 2 and record the file name relative to fileDir.
		assertEquals("HHT/HHT.csv", HostDb.value("epim", "select FILE_NAME from B_JOB where JOB_ID = ? and STATUS = 2", Integer.valueOf(export.getString("jobId"))));

		JSONObject update = new JSONObject(EpimUtils.postCustomHttpCall(url, "s1", "1", new HashMap<>(Map.of("custAction", "makeUpdatAllJob",
				"repoName", name, "itemIds", "" + id, "attrNameValListJsonStr", "[{\"name\":\"Color\",\"val\":\"BLUE\"}]"))));
		assertEquals("OK", update.getString("status"));
		assertEquals("BLUE", HostDb.value("epim", "select \"Color\" from \"" + name + "\""));
		// Appending ? to the repository name makes it unknown, and the reply carries status Error
		// with a message containing not found.
		JSONObject wrong = new JSONObject(EpimUtils.postCustomHttpCall(url, "s1", "1", new HashMap<>(Map.of("custAction", "makeUpdatAllJob",
				"repoName", name + "?", "attrNameValListJsonStr", "[]"))));
		assertTrue(wrong.getString("status").equals("Error") && wrong.getString("msg").contains("not found"), wrong.toString());
	}

	@Test
	void damValidationMovesImagesSmallerThanTheMinimum() throws Exception {
		File dir = Files.createTempDirectory("hht").toFile(), invalid = new File(dir, "invalid");
		invalid.mkdir();
		// Both images are 200 wide, one 100 high and one 50 high.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "big.png"));
		ImageIO.write(new BufferedImage(200, 50, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "small.png"));
		NameSpace nameSpace = new NameSpace((NameSpace) null, "global");
		nameSpace.setVariable("files", "big.png,small.png", false);
		nameSpace.setVariable("reportDirectoryName", dir.getPath(), false);
		nameSpace.setVariable("reportFileName", "report.txt", false);
		// Only the 50-pixel-high image is moved into invalid, so files lists just big.png and
		// hasError is Yes.
		Hashtable result = new DamHelperBic().validateFiles(nameSpace, dir.getPath(), "png", "150", "80", "", invalid.getPath());
		assertEquals("big.png", result.get("files"));
		assertEquals("Yes", result.get("hasError"));
		assertTrue(new File(invalid, "small.png").exists());
	}
}
