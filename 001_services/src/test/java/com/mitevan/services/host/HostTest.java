/*
 * Runs service classes through stubs.Host.run in the host modes bic, bsh, validate, presave,
 * function and publish, passing a class name and then positional or key=value arguments. Each test
 * checks either the key=value lines the run returns or rows it leaves in the epx or epim database,
 * read back through HostDb.value. The seed script runs once for the whole class, so every test
 * starts from the same seeded rows, and changes made by one test stay visible to the others.
 */
package com.mitevan.services.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mitevan.apps.agents.bic.BICException;

import stubs.Host;
import stubs.HostDb;

class HostTest {

	/**
	 * Runs once before any test; the script path is relative to the working directory, so the
	 * tests must be started from the module directory.
	 */
	@BeforeAll
	static void loadTryData() throws Exception {
		HostDb.runScript(Path.of("../stubs/db/try/try-data.sql"));
	}

	// bic: the callout named on the work item's activity, through the driver; outputs saved to the work item
	@Test
	void bicSetsWorkItemPropertiesFromActivityProperties() throws Exception {
		// The match includes the trailing newline, so the value has to fill its whole output line;
		// the next assertion checks that the same value was stored for work version 901.
		assertTrue(Host.run("bic", "com.mitevan.services.calloutbic.SetProperties", "901").contains("review.status=Reviewed SKU-1001 by jsmith\n"));
		assertEquals("Reviewed SKU-1001 by jsmith", HostDb.value("epx", "select PROPERTY_VALUE from P_WORK_ITEM_PROPERTY where WORK_VERSION_ID = 901 and PROPERTY_KEY = 'review.status'"));
	}

	// bic on given values; the callout starts a work item at epx.URL, served while it runs
	@Test
	void bicCreatesWorkItemOverHttp() throws Exception {
		// The %sku% placeholders are expected to take the value of the sku input, so the work item
		// is named "Review SKU-1002" and its sku property is SKU-1002, which is what the join
		// below looks up.
		String out = Host.run("bic", "com.mitevan.services.calloutbic.CreateWorkItem", "sku=SKU-1002", "input_workflowName=Product Review", "input_activityName=Start",
				"input_workItemName=Review %sku%", "input_wipName0=sku", "input_wipValue0=%sku%", "output_isCreated=created", "output_errorMsg=createError");
		// The full output is passed as the failure message so a failed run shows what the callout
		// printed.
		assertTrue(out.contains("created=true\n"), out);
		// Walks from the work item to its versions and then to their properties, so the property
		// is found only if it was saved on a version of the item created above.
		assertEquals("SKU-1002", HostDb.value("epx", "select p.PROPERTY_VALUE from P_WORK_ITEM w join P_WORK_ITEM_VERSION v on v.WORK_ITEM_ID = w.WORK_ITEM_ID"
				+ " join P_WORK_ITEM_PROPERTY p on p.WORK_VERSION_ID = v.WORK_VERSION_ID where w.NAME = 'Review SKU-1002' and p.PROPERTY_KEY = 'sku'"));
	}

	@Test
	void driverReportsUnknownClassAndMissingRequiredInput() {
		// assertThrows returns the thrown exception, which lets the message be checked; a class
		// that cannot be loaded surfaces as a BICException rather than a plain class-loading
		// error.
		assertTrue(assertThrows(BICException.class, () -> Host.run("bic", "com.mitevan.services.calloutbic.NoSuch")).getMessage()
				.startsWith("Failed to load class: com.mitevan.services.calloutbic.NoSuch"));
		// UnLockWorkFlow runs with no inputs at all, so the driver stops at its required
		// input_unLockName.
		assertTrue(assertThrows(BICException.class, () -> Host.run("bic", "com.mitevan.services.calloutbic.UnLockWorkFlow")).getMessage()
				.contains("Required input parameter=input_unLockName, property=null is not defined"));
	}

	@Test
	void bshStepMergesQueuedEmailsOfTheDigest() throws Exception {
		// In bsh mode the argument after the class is the method to run; the key=value pairs that
		// follow become its inputs.
		String out = Host.run("bsh", "com.mitevan.services.util.ProcessEmailEpx", "checkForEmail", "sys.workitem.uid=901", "email.userPassword=secret");
		assertTrue(out.contains("email.body=\nSKU-1001 changed\nSKU-1002 changed\n") && out.contains("email.to=jsmith@example.com\n"), out);
	}

	@Test
	void validateComparesWithAnotherAttributeOfTheItem() throws Exception {
		// The output is compared exactly, so the valid and message lines must appear in this order
		// with nothing else.
		assertEquals("valid=false\nmessage=Must be >= Release Date\n", Host.run("validate", "com.mitevan.services.validation.ValidateDate", "Product Staging", "9012",
				"Launch Date", "compareOperator=>=", "compareAttribute (or CURRENT)=Release Date"));
	}

	@Test
	void presaveAppliesTheChangeNotificationRule() throws Exception {
		// The rule is expected to set one attribute to "Price Changed" and leave the message line
		// empty.
		assertEquals("F_90104=Price Changed\nmessage=\n", Host.run("presave", "com.mitevan.services.changenotification.ChangeNotificationPreSaveValidation",
				"Product Staging", "9011", "Price", "Price=99.00"));
	}

	@Test
	void functionDeletesTheNodesOfADeletedSortSpec() throws Exception {
		// string_agg over the whole table returning only NODE-3 means exactly one node row remains
		// after the trigger runs.
		Host.run("function", "com.mitevan.services.trigger.AutomatedSortSpecTrigger", "Automated Sort Spec", "9031", "3");
		assertEquals("NODE-3", HostDb.value("epim", "select string_agg(\"Sort Node ID\", ',') from \"Automated Sort Node\""));
	}

	@Test
	void publishRunsTheTablesProcedure() throws Exception {
		assertEquals("result=3\n", Host.run("publish", "com.mitevan.services.publish.PublishViaStoredProcedure", "Publish Product"));
	}
}
