/*
 * Drives the microservice end to end through RabbitMQ. Each request is JSON holding the URI and a
 * Base64 body, published to the ESMS queue with a private reply queue and the URI as correlation
 * id, and the reply is then polled from that queue. Setup loads database scripts, starts the stub
 * host HTTP server and starts RPC's receiver in this JVM before opening the test channel. Tests
 * check the status code and JSON body, and several read the database directly to confirm what
 * create, update, delete, import and workflow calls did. The last test calls a handler class
 * directly, bypassing the queue.
 */
package com.mitevan.services.microservice;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import stubs.HostDb;
import stubs.HostHttpServer;

// needs RabbitMQ as scripts/rabbitmq-setup.sh leaves it
class RPCTest {
	/**
	 * A single channel, opened in start, that every test publishes and polls on.
	 */
	private static Channel channel;

	@BeforeAll
	static void start() throws Exception {
		HostDb.runScript(Path.of("../stubs/db/try/try-data.sql"));
		HostDb.runScript(Path.of("../stubs/db/try/endpoints.sql"));
		// Only BindException is swallowed. Any other failure to start the server stops the whole
		// class.
		try {
			HostHttpServer.start();
		} catch (BindException e) {
			// another Host serves the endpoints there
		}
		// Starts the receiver of the code under test in this JVM, so the replies come from it. The
		// start happens before any request is published.
		RPC.getInstance().recv();
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		factory.setUsername("mq-user");
		factory.setPassword("CHANGE_ME");
		channel = factory.newConnection().createChannel();
	}

	private static JSONObject call(String uri, JSONObject body) throws Exception {
		// queueDeclare with no arguments gives a fresh server-named queue for each call. A reply
		// therefore cannot reach another call.
		String replyTo = channel.queueDeclare().getQueue();
		// The body object is turned into JSON text, encoded as UTF-8 bytes, then Base64, and
		// wrapped next to its URI.
		String request = new JSONObject().put("URI", uri).put("Body", Base64.getEncoder().encodeToString(body.toString().getBytes(UTF_8))).toString();
		// The default exchange, named by the empty string, routes the message straight to the
		// queue called ESMS.
		channel.basicPublish("", "ESMS", new AMQP.BasicProperties.Builder().replyTo(replyTo).correlationId(uri).build(), request.getBytes(UTF_8));
		GetResponse reply = null;
		// Polls up to 300 times, 100 ms apart, which is about 30 seconds. Auto-ack removes the
		// message it takes. If nothing arrives, reply stays null and the next line fails the test.
		for (int i = 0; i < 300 && reply == null; i++, Thread.sleep(100)) {
			reply = channel.basicGet(replyTo, true);
		}
		// The service must echo the correlation id back, and here that id is the URI.
		assertEquals(uri, reply.getProps().getCorrelationId());
		JSONObject response = new JSONObject(new String(reply.getBody(), UTF_8));
		// Each header maps to an array of values, and the first content-type value must be JSON.
		assertEquals("application/json", response.getJSONObject("Headers").getJSONArray("content-type").get(0));
		return response;
	}

	/**
	 * The assertion message is the whole response, which shows the body when the status differs.
	 * The reply's Body is parsed as plain JSON text, not Base64.
	 */
	private static JSONObject body(String uri, JSONObject body, int status) throws Exception {
		JSONObject response = call(uri, body);
		assertEquals(status, response.getInt("StatusCode"), response.toString());
		return new JSONObject(response.getString("Body"));
	}

	/**
	 * The delete test expects null for an id whose row was removed.
	 */
	private static Object name(Object id) {
		return HostDb.value("epim", "select \"Name\" from \"Endpoint Items\" where \"InternalRecordId\" = ?", id);
	}

	@Test
	void downloadGivesTheLinkOfAnExportFile() throws Exception {
		// Export files of this type are looked up under the epim folder. The link carries only the
		// file name, host and type, never the folder.
		Files.createDirectories(Path.of("/tmp/services/export/epim"));
		Files.writeString(Path.of("/tmp/services/export/epim/rpc-test.csv"), "SKU\n");
		JSONObject response = call("/services/api/download", new JSONObject().put("fileType", "exportFile").put("fileName", "rpc-test.csv"));
		assertEquals(200, response.getInt("StatusCode"));
		assertEquals("/webcm/DisplayFile.mvs?fileName=rpc-test.csv&serverJndi=127.0.0.1&fileType=exportFile",
				new JSONObject(response.getString("Body")).getString("url"));
	}

	@Test
	void readIsMappedToRpcReadAndSearchesTheHost() throws Exception {
		// Each condition is an object with key, operator and value1.
		JSONObject response = call("/services/api/read", new JSONObject().put("repositoryName", "Product Staging")
				.put("conditions", new JSONArray().put(new JSONObject().put("key", "Category").put("operator", "=").put("value1", "TOOLS"))));
		assertEquals(200, response.getInt("StatusCode"));
		JSONObject body = new JSONObject(response.getString("Body"));
		// The host holds two TOOLS items, and SKU-1001 comes first in the list.
		assertEquals(2, body.getInt("numItems"), body.toString());
		assertEquals("SKU-1001", body.getJSONArray("items").getJSONObject(0).getString("SKU"));
	}

	@Test
	void readFailsWhenAStateFieldConditionLacksItsOperator() throws Exception {
		// The condition has a key but no operator. The service answers 500 with status Failed
		// instead of skipping it.
		JSONObject body = body("/services/api/read", new JSONObject().put("repositoryName", "Product Staging")
				.put("conditions", new JSONArray().put(new JSONObject().put("key", "SF_ERROR"))), 500);
		assertEquals("Failed", body.getString("status"));
	}

	@Test
	void unknownEndpointIsNotFound() throws Exception {
		JSONObject response = call("/services/api/noSuch", new JSONObject());
		assertEquals(404, response.getInt("StatusCode"));
		assertEquals("API Not found.", new JSONObject(response.getString("Body")).getString("Error"));
	}

	@Test
	void createAddsARecord() throws Exception {
		JSONObject body = body("/services/api/create", new JSONObject().put("repositoryName", "Endpoint Items")
				.put("attributes", new JSONObject().put("Code", "E9").put("Name", "Gizmo")), 200);
		// Reads Name directly from the table for the returned id, which confirms the record was
		// created.
		assertEquals("Gizmo", name(body.getLong("internalRecordId")));
	}

	@Test
	void createInAnUnknownRepositoryIsNotFound() throws Exception {
		JSONObject body = body("/services/api/create", new JSONObject().put("repositoryName", "No Such").put("attributes", new JSONObject()), 404);
		assertEquals("Repository No Such not found.", body.getString("message"));
	}

	@Test
	void updateChangesARecord() throws Exception {
		// Ids 12021 and 12022 are expected to exist from the setup scripts. Each test changes a
		// different row.
		body("/services/api/update", new JSONObject().put("repositoryName", "Endpoint Items").put("internalRecordId", 12021)
				.put("attributes", new JSONObject().put("Name", "Widget 2")), 200);
		assertEquals("Widget 2", name(12021));
	}

	@Test
	void deleteRemovesRecords() throws Exception {
		body("/services/api/delete", new JSONObject().put("repositoryName", "Endpoint Items").put("internalRecordIds", new JSONArray().put(12022)), 200);
		assertNull(name(12022));
	}

	@Test
	void sqlRunsARegisteredQueryWithItsParameters() throws Exception {
		// The query parameter category is passed beside queryName. Each row comes back as an
		// object keyed by column name, with Price as the text "12.50". Index 1 is the second row.
		JSONObject body = body("/services/api/sql", new JSONObject().put("queryName", "ep-prices").put("category", "TOOLS"), 200);
		assertEquals("[\"SKU\",\"Price\"]", body.getJSONArray("columns").toString());
		assertEquals(Map.of("SKU", "SKU-1003", "Price", "12.50"), body.getJSONArray("rows").getJSONObject(1).toMap());
	}

	@Test
	void sqlRefusesAUserOutsideTheQuerysGroups() throws Exception {
		// A refusal still returns status 200. It shows up as a message with an empty rows array.
		JSONObject body = body("/services/api/sql", new JSONObject().put("queryName", "ep-users"), 200);
		assertEquals("User system not authorized to execute query ep-users.", body.getString("message"));
		assertEquals(0, body.getJSONArray("rows").length());
	}

	// a group name holding a quote breaks the membership query: the user is refused, not let through
	@Test
	void sqlRefusesTheUserWhenTheGroupQueryFails() throws Exception {
		// SQL stores the doubled quote as a single quote in the group value.
		HostDb.update("epim", "insert into SQL_Registry values ('ep-desk', 'select LOGIN from B_USER order by 1', 'EPIM', 'Buyer''s Desk')");
		JSONObject body = body("/services/api/sql", new JSONObject().put("queryName", "ep-desk"), 200);
		assertEquals(0, body.getJSONArray("rows").length());
		assertEquals("User system not authorized to execute query ep-desk.", body.getString("message"));
	}

	@Test
	void scheduledImportListsTheImportsOfAWidget() throws Exception {
		// With only importWidget, the call lists the import names and does not start anything.
		JSONObject body = body("/services/api/scheduledImport", new JSONObject().put("importWidget", "endpoints"), 200);
		assertEquals("[\"Endpoint Import\"]", body.getJSONArray("imports").toString());
	}

	@Test
	void scheduledImportCreatesAJobAndStartsItsWorkItem() throws Exception {
		body("/services/api/scheduledImport", new JSONObject().put("importName", "Endpoint Import").put("fileName", "ep.csv"), 200);
		// The job row must show the given file, the calling user system and status Processing. Its
		// job id is then looked up as a work item property in the work item tables.
		Map<String, Object> job = HostDb.rows("epim", "select \"Import Job\" as job, \"Import File Name\" as file, \"Manager Login\" as login,"
				+ " \"Import Status\" as status from \"Scheduled Import Jobs\" where \"Import Name\" = 'Endpoint Import'").get(0);
		assertEquals(List.of("ep.csv", "system", "Processing"), List.of(job.get("file"), job.get("login"), job.get("status")));
		assertEquals("Scheduled Import Process", HostDb.value("epx", "select p.NAME from P_WORK_ITEM_PROPERTY wp join P_WORK_ITEM_VERSION v on v.WORK_VERSION_ID = wp.WORK_VERSION_ID"
				+ " join P_WORK_ITEM w on w.WORK_ITEM_ID = v.WORK_ITEM_ID join P_PROCESS p on p.PROCESS_ID = w.PROCESS_ID"
				+ " where wp.PROPERTY_KEY = 'Import Job' and wp.PROPERTY_VALUE = ?", job.get("job").toString()));
	}

	@Test
	void sendToWorkflowStartsAWorkItem() throws Exception {
		// Each entry under properties becomes a work item property, so sku can be read back by the
		// work item's name.
		body("/services/api/sendToWorkflow", new JSONObject().put("userLogin", "jsmith").put("processFlowName", "Endpoint Review").put("activityName", "Start")
				.put("workItemName", "ep-send").put("properties", new JSONObject().put("sku", "SKU-1002")), 200);
		assertEquals("SKU-1002", HostDb.value("epx", "select wp.PROPERTY_VALUE from P_WORK_ITEM w join P_WORK_ITEM_VERSION v on v.WORK_ITEM_ID = w.WORK_ITEM_ID"
				+ " join P_WORK_ITEM_PROPERTY wp on wp.WORK_VERSION_ID = v.WORK_VERSION_ID where w.NAME = 'ep-send' and wp.PROPERTY_KEY = 'sku'"));
	}

	@Test
	void sendToWorkflowFailsWhenTheHostRefusesTheActivity() throws Exception {
		// Activity Nowhere makes the launch fail. The reply is 500 with status Failed and a launch
		// error in the message.
		JSONObject body = body("/services/api/sendToWorkflow", new JSONObject().put("processFlowName", "Endpoint Review").put("activityName", "Nowhere"), 500);
		assertEquals("Failed", body.getString("status"));
		assertTrue(body.getString("message").contains("Failed to launch work item"), body.toString());
	}

	@Test
	void viewActiveWorkItemsListsTheWorkItemsOfAWorkflow() throws Exception {
		// All fields come back as strings, including the record id, and WIVILink reads "Not
		// Linked".
		JSONArray items = body("/services/api/viewActiveWorkItems", new JSONObject().put("workflowName", "Endpoint Review"), 200).getJSONArray("workItems");
		assertEquals(1, items.length());
		assertEquals(List.of("Review", "9012", "jsmith", "Not Linked"), List.of(items.getJSONObject(0).getString("Activity"),
				items.getJSONObject(0).getString("InternalRecordId"), items.getJSONObject(0).getString("Initiator"), items.getJSONObject(0).getString("WIVILink")));
	}

	@Test
	void getProcessFileArgumentsDescribesAFileProcessor() throws Exception {
		// The description ends with a space, and the third argument entry is headerLine.
		JSONObject body = body("/services/api/getProcessFileArguments", new JSONObject().put("processingClassName", "com.mitevan.services.imports.PreProcessAddHeader"), 200);
		assertEquals("Adds a header line to the CSV import file before loading. ", body.getString("description"));
		assertEquals("headerLine", body.getJSONArray("args").getJSONObject(2).getString("arg"));
	}

	@Test
	void rpcDownloadLinksOnlyFilesInsideTheTypesFolder() throws Exception {
		Files.createDirectories(Path.of("/tmp/services/export/epim"));
		Files.writeString(Path.of("/tmp/services/export/epim/rpc-in.csv"), "SKU\n");
		Files.writeString(Path.of("/tmp/services/export/rpc-out.csv"), "SKU\n");
		// Builds the handler from its class name and calls processRequest directly, bypassing the
		// queue.
		RpcBase download = RpcBase.getProcessClass("com.mitevan.services.microservice.RpcDownload", new StringBuffer());
		JSONObject in = new JSONObject(download.processRequest(new JSONObject().put("fileType", "exportFile").put("fileName", "rpc-in.csv"), "system", 0, null).getString("Body"));
		// The name ../rpc-out.csv points outside the epim folder at a file that does exist. The
		// handler still answers url "#" and status Failed.
		JSONObject out = new JSONObject(download.processRequest(new JSONObject().put("fileType", "exportFile").put("fileName", "../rpc-out.csv"), "system", 0, null).getString("Body"));
		assertEquals("/webcm/DisplayFile.mvs?fileName=rpc-in.csv&serverJndi=127.0.0.1&fileType=exportFile", in.getString("url"));
		assertEquals(List.of("#", "Failed"), List.of(out.getString("url"), out.getString("status")));
	}
}
