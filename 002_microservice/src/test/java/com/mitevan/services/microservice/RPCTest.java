package com.mitevan.services.microservice;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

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
	private static Channel channel;

	@BeforeAll
	static void start() throws Exception {
		HostDb.runScript(Path.of("../stubs/db/try/try-data.sql"));
		HostHttpServer.start();
		RPC.getInstance().recv();
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		factory.setUsername("mq-user");
		factory.setPassword("CHANGE_ME");
		channel = factory.newConnection().createChannel();
	}

	private static JSONObject call(String uri, JSONObject body) throws Exception {
		String replyTo = channel.queueDeclare().getQueue();
		String request = new JSONObject().put("URI", uri).put("Body", Base64.getEncoder().encodeToString(body.toString().getBytes(UTF_8))).toString();
		channel.basicPublish("", "ESMS", new AMQP.BasicProperties.Builder().replyTo(replyTo).correlationId(uri).build(), request.getBytes(UTF_8));
		GetResponse reply = null;
		for (int i = 0; i < 300 && reply == null; i++, Thread.sleep(100)) {
			reply = channel.basicGet(replyTo, true);
		}
		assertEquals(uri, reply.getProps().getCorrelationId());
		JSONObject response = new JSONObject(new String(reply.getBody(), UTF_8));
		assertEquals("application/json", response.getJSONObject("Headers").getJSONArray("content-type").get(0));
		return response;
	}

	@Test
	void downloadGivesTheLinkOfAnExportFile() throws Exception {
		Files.createDirectories(Path.of("/tmp/services/export/epim"));
		Files.writeString(Path.of("/tmp/services/export/epim/rpc-test.csv"), "SKU\n");
		JSONObject response = call("/services/api/download", new JSONObject().put("fileType", "exportFile").put("fileName", "rpc-test.csv"));
		assertEquals(200, response.getInt("StatusCode"));
		assertEquals("/webcm/DisplayFile.mvs?fileName=rpc-test.csv&serverJndi=127.0.0.1&fileType=exportFile",
				new JSONObject(response.getString("Body")).getString("url"));
	}

	@Test
	void readIsMappedToRpcReadAndSearchesTheHost() throws Exception {
		JSONObject response = call("/services/api/read", new JSONObject().put("repositoryName", "Product Staging")
				.put("conditions", new JSONArray().put(new JSONObject().put("key", "Category").put("operator", "=").put("value1", "TOOLS"))));
		assertEquals(200, response.getInt("StatusCode"));
		JSONObject body = new JSONObject(response.getString("Body"));
		assertEquals(2, body.getInt("numItems"), body.toString());
		assertEquals("SKU-1001", body.getJSONArray("items").getJSONObject(0).getString("SKU"));
	}

	@Test
	void unknownEndpointIsNotFound() throws Exception {
		JSONObject response = call("/services/api/noSuch", new JSONObject());
		assertEquals(404, response.getInt("StatusCode"));
		assertEquals("API Not found.", new JSONObject(response.getString("Body")).getString("Error"));
	}
}
