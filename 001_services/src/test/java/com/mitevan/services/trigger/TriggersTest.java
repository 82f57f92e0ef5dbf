/*
 * Runs each record trigger, and the publish-levels job, through the Host stub against the try data
 * and rule rows, which are reloaded before every test. Each test then checks the rows the trigger
 * removed or wrote, or the printed field values. function builds the class name under
 * com.mitevan.services and passes the repository, the record id and a numeric action code; the
 * tests use codes 0, 1 and 3.
 */
package com.mitevan.services.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.HostDb;

class TriggersTest {

	@BeforeEach
	void loadTryData() throws Exception {
		// The rules script runs after the base data, so it can use the records the base data
		// loads.
		HostDb.runScript(Path.of("../stubs/db/try/try-data.sql"));
		HostDb.runScript(Path.of("../stubs/db/try/rules.sql"));
	}

	/**
	 * Returns the printed output, which the tests search for "Name=value" lines.
	 */
	private static String function(String trigger, String repository, String itemId, String action) throws Exception {
		return Host.run("function", "com.mitevan.services." + trigger, repository, itemId, action);
	}

	/**
	 * Every lookup here reads the epim database.
	 */
	private static Object value(String sql) {
		return HostDb.value("epim", sql);
	}

	@Test
	void sortNodeTakesItsSortAttributes() throws Exception {
		function("trigger.AutomatedSortNodeTrigger", "Automated Sort Node", "9041", "3");
		// string_agg has no order here, so this check holds only while exactly one row is left.
		assertEquals("SA-2", value("select string_agg(\"Sort Attribute ID\", ',') from \"Automated Sort Attribute\""));
	}

	@Test
	void sortAttributeTakesItsSortGroups() throws Exception {
		function("trigger.AutomatedSortAttributeTrigger", "Automated Sort Attribute", "470402", "3");
		assertEquals("SG-2", value("select string_agg(\"Sort Group ID\", ',') from \"Automated Sort Group\""));
	}

	@Test
	void mergeNodeTakesItsMergeAttributesOnlyWhenDeleted() throws Exception {
		String attributes = "select string_agg(\"Merge Attribute ID\", ',' order by \"Merge Attribute ID\") from \"Publication Merge Attribute\"";
		function("trigger.PublicationMergeNodeTrigger", "Publication Merge Node", "470702", "1");
		// With action 1, both merge attributes stay.
		assertEquals("MA-1,MA-2", value(attributes));
		function("trigger.PublicationMergeNodeTrigger", "Publication Merge Node", "470702", "3");
		// With action 3, only MA-1 goes; MA-2 belongs elsewhere and stays.
		assertEquals("MA-2", value(attributes));
	}

	@Test
	void mergeSpecTakesItsMergeNodes() throws Exception {
		function("trigger.PublicationMergeSpecTrigger", "Publication Merge Spec", "470601", "3");
		assertEquals("MN-2", value("select string_agg(\"Merge Node ID\", ',') from \"Publication Merge Node\""));
	}

	@Test
	void autoSequenceGivesEachImageContextItsLowestPriority() throws Exception {
		assertTrue(function("trigger.AutoSequenceDamLinkByUniqueImageContext", "DAMLink", "470903", "1").contains("Image Priority=1\n"));
		// L1 keeps 100, while L2 and L3 get the lowest free priorities of their image contexts.
		assertEquals("L1=100,L2=2,L3=1", value("select string_agg(\"DAMLink ID\" || '=' || \"Image Priority\", ',' order by \"DAMLink ID\") from \"DAMLink\""));
	}

	@Test
	void autoSequenceGivesACreatedLinkWithoutRepositoryNameTheFirstPriority() throws Exception {
		// A created link with no RepositoryName still gets a priority: action 0 below yields 1.
		HostDb.update("epim", "update \"DAMLink\" set \"RepositoryName\" = null where \"InternalRecordId\" = 470903");
		assertTrue(function("trigger.AutoSequenceDamLinkByUniqueImageContext", "DAMLink", "470903", "0").contains("Image Priority=1\n"));
	}

	@Test
	void portalCalloutMarksTheItemModifiedAndRunsTheRules() throws Exception {
		String out = function("portal.PortalCalloutTrigger", "Rule Item", "470102", "0");
		// The three lines must appear in this order in the output.
		assertTrue(out.contains("Status=Logged\nPortal Status=Modified\nPortal Modified By=unknown\n"), out);
	}

	@Test
	void portalDamCalloutReviewsAndDropsThePendingOriginal() throws Exception {
		String out = function("portal.PortalDamCalloutTrigger", "DAMMaster", "471001", "1");
		assertTrue(out.contains("Portal Status=Reviewed\n") && out.contains("Portal Reviewed By=unknown\n"), out);
		// The pending original record, 471002, is deleted once its replacement is reviewed.
		assertNull(value("select 1 from \"DAMMaster\" where \"InternalRecordId\" = 471002"));
		assertEquals("ACME: Record: {FileName=drill-new.jpg} has been reviewed.", value("select \"Portal Member\" || ': ' || \"Portal Send Message\" from \"Portal_Changes\""));
	}

	@Test
	void changeNotificationAppliesTheRulesOfACreatedItem() throws Exception {
		String out = function("changenotification.ChangeNotificationTrigger", "Rule Item", "470101", "0");
		assertTrue(out.contains("Notes=Premium\nStatus=Logged\n"), out);
		// A single queued change for the created item: registry CN-2, attribute Price, new value
		// 100.
		assertEquals("CN-2 Price=100", value("select registryId || ' ' || attributeName || '=' || newValue from \"ChangeNotificationQueue\" where internalRecordId = '470101'"));
		assertEquals("Price 100", value("select email_body from \"ServicesEmail\" where email_subject = 'RI-1 created'"));
		assertEquals("jsmith Product Review code=RI-1", value("select userName || ' ' || workflowName || ' ' || workItemPropertyNames || '=' || workItemPropertyValues"
				+ " from \"ChangeNotificationWorkItemQueue\" where internalRecordId = '470101'"));
		// min picks one attribute/value, and the languages are sorted so that the check does not
		// depend on row order.
		assertEquals("Name=Drill|x:de,fr", value("select min(attributeName || '=' || newValue) || ':' || string_agg(translateLanguageExt, ',' order by translateLanguageExt)"
				+ " from \"ChangeNotificationTranslationQueue\" where internalRecordId = '470101'"));
	}

	@Test
	void publishMaxLevelsAddsTheMissingSubCategoryColumns() throws Exception {
		// The publish mode prints result=0 when the job succeeds.
		assertEquals("result=0\n", Host.run("publish", "com.mitevan.services.publish.PublishMaxLevels", "Publish Levels"));
		// Nine columns after the missing sub-category columns are added.
		assertEquals(9L, value("select count(*) from information_schema.columns where table_name = 'Publish Levels'"));
	}
}
