/*
 * Tests the callouts and the file processor that talk to a RabbitMQ broker on the local host and
 * to Azure Blob storage through the development-storage connection string. Every test tags its
 * queue name or blob folder with a random UUID prefix, so runs don't see each other's leftovers.
 * Local files are kept in a per-test temporary directory. Each test checks what the callout
 * printed and then reads the broker or container directly to confirm the effect.
 */
package com.mitevan.services.calloutbic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.mitevan.apps.agents.bic.BICException;
import com.mitevan.services.util.ProcessFile;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import stubs.Host;

// The callouts and the file processor that use an outside service: RabbitMQ (scripts/rabbitmq-setup.sh, amqp.* of host.properties)
// and Azure Blob storage (azurite of scripts/azurite-start.sh, UseDevelopmentStorage=true).
class OutsideServicesCalloutTest {

	/**
	 * JUnit injects a new temporary directory for each test and removes it afterwards.
	 */
	@TempDir
	Path dir;
	/**
	 * JUnit creates a new instance for each test method by default, so every test gets its own
	 * prefix.
	 */
	final String prefix = UUID.randomUUID().toString();

	static CloudBlobContainer container() throws Exception {
		// Parses the development-storage connection string and returns the "services" container,
		// creating it first if it does not exist. It is called before each transfer and again to
		// look at blobs.
		CloudBlobContainer c = CloudStorageAccount.parse("UseDevelopmentStorage=true").createCloudBlobClient().getContainerReference("services");
		c.createIfNotExists();
		return c;
	}

	@Test
	void sendRabbitMQPublishesOnTheQueueAsXmlByDefault() throws Exception {
		String queue = "services.test." + prefix;
		// %sku% in the message is replaced from the sku=SKU-1001 property, so the published body
		// is expected to be <SKU>SKU-1001</SKU>.
		assertTrue(Host.run("bic", "com.mitevan.services.calloutbic.SendRabbitMQ", "sku=SKU-1001", "input_queueName=" + queue, "input_message=<SKU>%sku%</SKU>",
				"output_messageSent=sent", "output_messageSendStatus=status").contains("sent=true\n"));
		ConnectionFactory f = new ConnectionFactory();
		f.setHost("127.0.0.1");
		try (Connection c = f.newConnection(); Channel ch = c.createChannel()) {
			// basicGet with auto-acknowledge takes one message off the queue; the queue is deleted
			// right away, before any assertion can fail.
			GetResponse r = ch.basicGet(queue, true);
			ch.queueDelete(queue);
			assertEquals("<SKU>SKU-1001</SKU>", new String(r.getBody()));
			// No content type was passed, so application/xml is the default under test.
			assertEquals("application/xml", r.getProps().getContentType());
		}
		// Without input_queueName, the callout is expected to throw instead of printing a failure
		// status.
		assertThrows(BICException.class, () -> Host.run("bic", "com.mitevan.services.calloutbic.SendRabbitMQ", "input_message=x", "output_messageSent=sent",
				"output_messageSendStatus=status"));
	}

	@Test
	void azureBlobUploadsTheMatchingFilesThenDownloadsAndDeletesThem() throws Exception {
		Files.createDirectories(dir.resolve("up"));
		Files.createDirectories(dir.resolve("down"));
		Files.writeString(dir.resolve("up/prices.csv"), "SKU,Price\nSKU-1001,89.90\n");
		// Only prices.csv matches the *.csv pattern, so found and moved are both expected to be 1
		// and notes.txt stays local.
		Files.writeString(dir.resolve("up/notes.txt"), "not sent");
		String[] args = { "bic", "com.mitevan.services.calloutbic.AzureBlobBicCallout", "input_azureConnectionString=UseDevelopmentStorage=true",
				"input_azureBlobContainer=services", "input_sourceFileName=*.csv", "input_sourceDirectoryName=" + dir.resolve("up"), "input_targetDirectoryName=" + prefix,
				"input_transferDirection=upload", "input_deleteAfterTransfer=false", "input_maxFiles=5", "output_transferStatus=status", "output_filesFound=found",
				"output_filesTransferred=moved", "output_errorMessage=err" };
		container();
		// Matching the three lines together also fixes their order: status, then found, then
		// moved.
		assertTrue(Host.run(args).contains("status=SUCCESS\nfound=1\nmoved=1\n"));
		assertTrue(container().getBlockBlobReference(prefix + "/prices.csv").exists());
		// Reuses the argument array for the reverse trip: the blob folder becomes the source, the
		// local down directory becomes the target, and deleteAfterTransfer=true must remove the
		// blob once it is downloaded.
		args[5] = "input_sourceDirectoryName=" + prefix;
		args[6] = "input_targetDirectoryName=" + dir.resolve("down");
		args[7] = "input_transferDirection=download";
		args[8] = "input_deleteAfterTransfer=true";
		assertTrue(Host.run(args).contains("status=SUCCESS\nfound=1\nmoved=1\n"));
		assertEquals("SKU,Price\nSKU-1001,89.90\n", Files.readString(dir.resolve("down/prices.csv")));
		assertFalse(container().getBlockBlobReference(prefix + "/prices.csv").exists());
	}

	// run as ExportData runs its post-processor: the export file goes up; a blob that is not there fails the step
	@Test
	void processAzureBlobFileUploadsTheExportFile() throws Exception {
		Files.writeString(dir.resolve("export.csv"), "SKU\nSKU-1002\n");
		// The map is copied into a HashMap because Map.of is immutable, and putAll below changes
		// it.
		HashMap<String, String> args = new HashMap<>(Map.of("azureConnectionString", "UseDevelopmentStorage=true", "azureBlobContainer", "services",
				"sourceDirectoryName", dir.toString(), "targetDirectoryName", prefix, "transferDirection", "upload", "deleteAfterTransfer", "true"));
		StringBuffer msgs = new StringBuffer();
		// The report writer is discarded; only the return value and the files are checked.
		PrintWriter report = new PrintWriter(new StringWriter());
		container();
		// On success, processFile is expected to return the file name. With
		// deleteAfterTransfer=true, the local export.csv must be gone once the upload is done.
		assertEquals("export.csv", ProcessFile.getInstance().processFile("1", dir.toString(), "export.csv", "com.mitevan.services.util.ProcessAzureBlobFile",
				args, null, new TreeMap(), msgs, report, "No"));
		assertEquals("SKU\nSKU-1002\n", container().getBlockBlobReference(prefix + "/export.csv").downloadText());
		assertFalse(Files.exists(dir.resolve("export.csv")));
		// Switches the same settings to downloading a blob that does not exist; the processor is
		// then expected to return null.
		args.putAll(Map.of("transferDirection", "download", "sourceFileName", "missing.csv", "sourceDirectoryName", prefix, "targetDirectoryName", dir.toString()));
		assertNull(ProcessFile.getInstance().processFile("1", dir.toString(), "export.csv", "com.mitevan.services.util.ProcessAzureBlobFile",
				args, null, new TreeMap(), msgs, report, "No"));
	}
}
