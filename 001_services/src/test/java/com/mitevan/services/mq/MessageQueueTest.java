/*
 * Exercises the message-queue jobs end to end against a live ActiveMQ broker and the database.
 * Each test starts from freshly reloaded stream tables, then drives a job through the Host stub,
 * either as a BIC or as a BeanShell step, or calls the MQ classes directly. It then checks the
 * broker queue, the syndication and statistics tables, or the work items started. drain empties a
 * queue both before a job runs, so that messages left by earlier runs are not counted, and after
 * it runs, to collect what the job sent. Collect is registered as the inbound process class and
 * keeps the messages handed to it in a static list.
 */
package com.mitevan.services.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mitevan.services.logging.ServicesStdoutLogger;

import stubs.Host;
import stubs.HostDb;

// The MQ jobs as the workflow runs them (the BICs through the callout driver, the script steps), on the streams of
// stubs/db/try/mq.sql and the ActiveMQ broker of scripts/activemq-start.sh (127.0.0.1:61616).
class MessageQueueTest {

	/**
	 * Class name given to Host.run for the BeanShell steps; the argument after it names the helper
	 * method to call.
	 */
	static final String HELPER = "com.mitevan.services.mq.MessageQueueEPXHelper";

	/**
	 * Runs once for the class. createDirectories does nothing when the directory already exists,
	 * so repeated runs do not fail here.
	 */
	@BeforeAll
	static void loadTryData() throws Exception {
		HostDb.runScript(Path.of("../stubs/db/try/try-data.sql"));
		Files.createDirectories(Path.of("/tmp/services/mq"));
	}

	/**
	 * Reloads the stream tables before every test, so the registry edits and queued rows of one
	 * test don't reach the next.
	 */
	@BeforeEach
	void resetStreams() throws Exception {
		HostDb.runScript(Path.of("../stubs/db/try/mq.sql"));
	}

	// the messages now on a queue of the broker, taken off it
	static List<String> drain(String queue) throws Exception {
		List<String> got = new ArrayList<>();
		// Each call opens its own connection; closing it in the finally also closes the session
		// and receiver made from it.
		QueueConnection c = new ActiveMQConnectionFactory("tcp://127.0.0.1:61616").createQueueConnection();
		try {
			// Without start() the connection delivers nothing, and every receive would just time
			// out.
			c.start();
			// Non-transacted with auto-acknowledge, so each message received is taken off the
			// queue at once.
			QueueSession s = c.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
			QueueReceiver r = s.createReceiver(s.createQueue(queue));
			// Stops at the first 500 ms wait that brings nothing: an empty queue yields an empty
			// list after about half a second, and a message arriving later is left for the next
			// drain.
			for (Message m; (m = r.receive(500)) != null; ) {
				// Only text messages are expected; any other message type makes the cast throw and
				// fails the test.
				got.add(((TextMessage) m).getText());
			}
		} finally {
			c.close();
		}
		return got;
	}

	/**
	 * The column name is spliced into the SQL, while the stream name is bound as a parameter;
	 * toString gives the "1"-style strings the assertions compare.
	 */
	static String stat(String column, String stream) throws Exception {
		return HostDb.value("epim", "select " + column + " from MQ_Statistics where streamName = ?", stream).toString();
	}

	@Test
	void outboundBicSendsTheQueuedMessagesAndReschedulesTheStream() throws Exception {
		// Clears the queue first, so the single message asserted below can only come from this
		// run.
		drain("SERVICES.PRODUCT.OUT");
		// Queues one message for record 9011 of repository 901 on the Product Out stream; the BIC
		// run below picks it up.
		assertTrue(MQMessage.sendMessage("Product Out", "m1", "901", "9011", null, new ServicesStdoutLogger()));
		// The output_ arguments name the variables the BIC's status and error message are printed
		// under.
		String out = Host.run("bic", "com.mitevan.services.calloutbic.OutboundMQBicHelper", "input_workItemId=1", "output_OutboundMQStatus=status",
				"output_OutboundMQErrMsg=err");
		// An empty err line means the BIC reported no error.
		assertTrue(out.contains("err=\n"), out);
		assertEquals(List.of("<SKU>SKU-1001</SKU>"), drain("SERVICES.PRODUCT.OUT"));
		assertEquals("U", HostDb.value("epim", "select status from MQ_SyndicationStatus where queueName = 'SERVICES.PRODUCT.OUT' and internalRecordId = 9011"));
		assertEquals("1", stat("sent", "Product Out"));
		// A next-process time later than now shows the BIC rescheduled the stream after sending.
		assertEquals(true, HostDb.value("epim", "select \"MQ_Next_Process_Datetime\"::timestamp > now() from \"MQ_Registry\" where \"MQ_Stream_Name\" = 'Product Out'"));
	}

	// no broker listens on the stream's port: the send fails and the record's syndication status is not set
	@Test
	void outboundBicLeavesTheSyndicationStatusOfAMessageThatFailedToSend() throws Exception {
		// Port 1 has no broker listening, so the send for this stream cannot connect.
		HostDb.update("epim", "update \"MQ_Registry\" set \"MQ_Name\" = 'SERVICES.PRODUCT.CLOSED', \"MQ_Port\" = '1' where \"MQ_Stream_Name\" = 'Product Out'");
		assertTrue(MQMessage.sendMessage("Product Out", "m1", "901", "9011", null, new ServicesStdoutLogger()));
		Host.run("bic", "com.mitevan.services.calloutbic.OutboundMQBicHelper", "input_workItemId=1", "output_OutboundMQStatus=status", "output_OutboundMQErrMsg=err");
		// No status row for the queue name shows the failed send left the record unmarked.
		assertNull(HostDb.value("epim", "select status from MQ_SyndicationStatus where queueName = 'SERVICES.PRODUCT.CLOSED' and internalRecordId = 9011"));
	}

	@Test
	void singleStreamWithoutInternalQueueSendsOneMessagePerRow() throws Exception {
		drain("SERVICES.PRODUCT.LIST");
		Host.run("bsh", HELPER, "processSingleOutboundStream", "streamName=Product List");
		// Three rows give three messages, in row order, with no internal queue in between.
		assertEquals(List.of("<SKU>SKU-1001</SKU>", "<SKU>SKU-1002</SKU>", "<SKU>SKU-1003</SKU>"), drain("SERVICES.PRODUCT.LIST"));
	}

	@Test
	void byBatchesSendsTheStoredMessageElseTheRecordsXml() throws Exception {
		drain("SERVICES.SURCHARGE.OUT");
		// Two queued rows: 9011 has no stored message, 9012 has one.
		HostDb.update("epim", "insert into MQ_MessageQueue (streamName, repositoryId, internalRecordId, message) values ('Surcharge Single', 901, 9011, null),"
				+ " ('Surcharge Single', 901, 9012, '<Surcharge>stored</Surcharge>')");
		Host.run("bsh", HELPER, "processSingleOutboundStreamByBatches", "streamName=Surcharge Single");
		List<String> sent = drain("SERVICES.SURCHARGE.OUT");
		// The row without a stored message is sent as XML generated from record 9011.
		assertTrue(sent.get(0).startsWith("<Surcharge>") && sent.get(0).contains("<SKU>SKU-1001</SKU>"), sent.get(0));
		assertEquals("<Surcharge>stored</Surcharge>", sent.get(1));
		// Both rows leave the queue once sent.
		assertEquals(0L, HostDb.value("epim", "select count(*) from MQ_MessageQueue where streamName = 'Surcharge Single'"));
	}

	// without its messageColumn argument, or without the code sets of its stream, the batch fails to generate, and its message stays queued
	@Test
	void byBatchesKeepsTheBatchThatFailedToGenerate() throws Exception {
		// The message keys now lack messageColumn, so generation cannot pick the message column.
		HostDb.update("epim", "update \"MQ_Registry\" set \"MQ_Generate_Message_Keys\" = 'sqlString,internalRecordIdColumn', \"MQ_Generate_Message_Values\" = 'RH_GetSurchargeXMLRows,id'"
				+ " where \"MQ_Stream_Name\" = 'Surcharge Single'");
		HostDb.update("epim", "insert into MQ_MessageQueue (streamName, repositoryId, internalRecordId) values ('Surcharge Single', 901, 9011)");
		Host.run("bsh", HELPER, "processSingleOutboundStreamByBatches", "streamName=Surcharge Single");
		// The row is still queued because its batch failed to generate.
		assertEquals(1L, HostDb.value("epim", "select count(*) from MQ_MessageQueue where streamName = 'Surcharge Single'"));
		// an Item/SKU stream whose code sets are missing fails to generate too
		HostDb.update("epim", "update \"MQ_Registry\" set \"MQ_Stream_Name\" = 'Item/SKU Single', \"MQ_Generate_Message_Keys\" = 'sqlString,messageColumn,internalRecordIdColumn',"
				+ " \"MQ_Generate_Message_Values\" = 'RH_GetItemSKUXMLRows,body,id' where \"MQ_Stream_Name\" = 'Surcharge Single'");
		// Removes any row already queued for this stream name, so the count below sees only the
		// insert that follows.
		HostDb.update("epim", "delete from MQ_MessageQueue where streamName = 'Item/SKU Single'");
		HostDb.update("epim", "insert into MQ_MessageQueue (streamName, repositoryId, internalRecordId) values ('Item/SKU Single', 901, 9011)");
		Host.run("bsh", HELPER, "processSingleOutboundStreamByBatches", "streamName=Item/SKU Single");
		assertEquals(1L, HostDb.value("epim", "select count(*) from MQ_MessageQueue where streamName = 'Item/SKU Single'"));
	}

	@Test
	void launchStartsAWorkItemForEachDueStream() throws Exception {
		// Only Product Out is due in the stream data, so a single work item is expected.
		Host.run("bsh", HELPER, "launchWorkItemsForQueues");
		// The aggregate joins each work-item version to its activity and its streamName property
		// for process 1701, giving "activity:stream" pairs.
		assertEquals("Single Queue Batches Start:Product Out", HostDb.value("epx", "select string_agg(a.NAME || ':' || p.PROPERTY_VALUE, ',') from P_WORK_ITEM_VERSION v"
				+ " join P_ACTIVITY a on a.ACTIVITY_ID = v.ACTIVITY_ID join P_WORK_ITEM_PROPERTY p on p.WORK_VERSION_ID = v.WORK_VERSION_ID"
				+ " where a.PROCESS_ID = 1701 and p.PROPERTY_KEY = 'streamName'"));
	}

	// no process class ships with the services: the inbound stream fails without one, and reads the queue into a given one
	@Test
	void inboundBicReadsTheQueueIntoTheProcessClass() throws Exception {
		// The same arguments are used for both runs, before and after a process class is
		// registered.
		String[] args = { "bic", "com.mitevan.services.calloutbic.InboundMQBicHelper", "output_GeneratedImportFileName=file", "output_InboundMQStatus=status",
				"output_InboundMQErrMsg=err" };
		// With no process class registered for the stream, the BIC reports FAILED.
		assertTrue(Host.run(args).contains("status=FAILED\n"));
		drain("SERVICES.PRODUCT.IN");
		// Puts two messages on the inbound queue directly, the way an outside sender would.
		MQCommunicationsManager mq = new MQCommunicationsManager();
		mq.setQueueManagerHostname("127.0.0.1");
		mq.setQueueMgrPort(61616);
		mq.setQueueName("SERVICES.PRODUCT.IN");
		assertTrue(mq.openConnection() && mq.sendMessage("<Item>1</Item>") && mq.sendMessage("<Item>2</Item>"));
		mq.closeConnection();
		// Registers Collect by class name, so the BIC loads it to process what it reads.
		HostDb.update("epim", "update \"MQ_Registry\" set \"MQ_Process_Message_Class\" = ? where \"MQ_Stream_Name\" = 'Product In'", Collect.class.getName());
		assertTrue(Host.run(args).contains("status=OK\n"));
		// Both messages arrive in the order they were sent.
		assertEquals(List.of("<Item>1</Item>", "<Item>2</Item>"), Collect.got);
		assertEquals("2", stat("received", "Product In"));
	}

	@Test
	void inboundBicReadsTheTestFileOnce(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("in.xml"), "<Item>1</Item>");
		// The readFile receive key points the stream at the temporary file instead of the broker.
		HostDb.update("epim", "update \"MQ_Registry\" set \"MQ_Process_Message_Class\" = ?, \"MQ_Receive_Keys\" = 'readFile', \"MQ_Receive_Values\" = ?"
				+ " where \"MQ_Stream_Name\" = 'Product In'", Collect.class.getName(), file.toString());
		Collect.got.clear();
		assertTrue(Host.run("bic", "com.mitevan.services.calloutbic.InboundMQBicHelper", "output_GeneratedImportFileName=file",
				"output_InboundMQStatus=status", "output_InboundMQErrMsg=err").contains("status=OK\n"));
		// Copies the list before clearing it, so the static list is empty again for other tests.
		List<String> got = new ArrayList<>(Collect.got);
		Collect.got.clear();
		assertEquals(List.of("<Item>1</Item>"), got);
		// The single file read counts as one received message.
		assertEquals("1", stat("received", "Product In"));
	}

	@Test
	void statisticsAddUpUntilCleared() throws Exception {
		ServicesStdoutLogger log = new ServicesStdoutLogger();
		for (int sent = 2; sent <= 3; sent++) {
			// The fourteenth argument is the sent count; the calls with 2 and then 3 must leave 5,
			// so updates add to the stored figure rather than replace it.
			assertTrue(BaseMQ.updateStatistics("Product List", 0, null, 0, 0, null, 0, 0, null, 0, 0, null, 0, sent, new Date(), 10, log));
		}
		assertEquals("5", stat("sent", "Product List"));
		BaseMQ.clearStatistics(log);
		HashMap<String, String>[] all = BaseMQ.retrieveAllStatistics(log);
		// One row for each of the four streams in the statistics table, all back at zero.
		assertEquals(4, all.length);
		for (HashMap<String, String> s : all) {
			assertEquals("0", s.get("sent"), s.toString());
		}
	}

	/**
	 * Inbound process class the tests register in the registry; the BIC creates its own instance
	 * of it from the class name.
	 */
	public static class Collect extends BaseCustomInboundMQMsgProc {
		/**
		 * Static, so messages collected by the BIC's instance are visible to the test that reads
		 * them.
		 */
		static final List<String> got = new ArrayList<>();

		/**
		 * Ignores the range, reprocess and dry-run flags and reports every message as processed by
		 * returning the list size.
		 */
		public long processInboundMsgs(ArrayList messages, long first, long last, boolean reprocess, boolean dryRun, HashMap<String, String> registry,
				HashMap<String, Object> properties, PrintWriter output, StringBuffer errmsg) {
			got.addAll(messages);
			return messages.size();
		}

		public String getDescription() {
			return "collects the messages read";
		}

		public void getArguments() {
		}

		public void getErrorCodes() {
		}
	}
}
