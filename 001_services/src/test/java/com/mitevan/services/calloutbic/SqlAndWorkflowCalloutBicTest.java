/*
 * Runs the SQL-driven, email, user-sync and workflow callouts through bic and checks the results
 * in the epim and epx databases. Most output checks go through has. A plain name=value argument
 * such as owner=O'Brien acts as a property that queries reference as %owner% or {%cat%}. Query
 * columns are referenced in other inputs as ||column||. In the quoted-property tests the clause
 * '%owner%' = 'O''Brien' can only be true if the substituted literal reads 'O''Brien', so matching
 * rows show that the apostrophe was doubled. Some tests build work items in epx with workItem and
 * pass the returned id as the callout's only argument.
 */
package com.mitevan.services.calloutbic;

import static com.mitevan.services.calloutbic.CalloutBicTest.bic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitevan.apps.agents.bic.BICException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HostDb;

class SqlAndWorkflowCalloutBicTest {

	/**
	 * Both scripts run once for the whole class, before any test, in this order.
	 */
	@BeforeAll
	static void loadTryData() throws Exception {
		HostDb.runScript(Path.of("../stubs/db/try/try-data.sql"));
		HostDb.runScript(Path.of("../stubs/db/try/callouts-b.sql"));
	}

	private static void has(String out, String... lines) {
		// Each expected text must appear followed by a newline, and a failure reports the whole
		// output. The newline keeps "rows=1" from matching "rows=12".
		for (String line : lines) assertTrue(out.contains(line + "\n"), out);
	}

	private static Object epim(String sql, Object... args) {
		return HostDb.value("epim", sql, args);
	}

	private static Object epx(String sql, Object... args) {
		return HostDb.value("epx", sql, args);
	}

	/** A work item of process Callout Review at the activity, with the properties; returns its id. */
	private static String workItem(int activity, String... properties) {
		// Both inserts use returning, so the generated work item id feeds the version insert and
		// the version id feeds the property inserts.
		Object wi = epx("insert into P_WORK_ITEM (PROCESS_ID, NAME) values (981, 'CB batch') returning WORK_ITEM_ID");
		Object v = epx("insert into P_WORK_ITEM_VERSION (WORK_ITEM_ID, ACTIVITY_ID) values (?, ?) returning WORK_VERSION_ID", wi, activity);
		for (String p : properties) {
			// Each property is split at '=' and only the first two pieces are used, so a value is
			// cut at any further '='. For example, "ids=9011,9012,9013" stores key ids with value
			// 9011,9012,9013.
			HostDb.update("epx", "insert into P_WORK_ITEM_PROPERTY (WORK_VERSION_ID, PROPERTY_KEY, PROPERTY_VALUE) values (?, ?, ?)", v, p.split("=")[0], p.split("=")[1]);
		}
		return wi.toString();
	}

	/**
	 * Counts notifyRecipient properties equal to the bound login on versions at activity 985,
	 * which gives the number of notify work items for one recipient.
	 */
	private static final String NOTIFIED = "select count(*) from P_WORK_ITEM_PROPERTY p join P_WORK_ITEM_VERSION v on v.WORK_VERSION_ID = p.WORK_VERSION_ID"
			+ " where v.ACTIVITY_ID = 985 and p.PROPERTY_KEY = 'notifyRecipient' and p.PROPERTY_VALUE = ?";

	@Test
	void splitPropertyPopsTheLastValue() throws Exception {
		// From the end, "a;b;c" yields c as the single value and a;b as the rest.
		has(bic("SplitProperty", "input_delimitedList=a;b;c", "input_splitEnd=last", "input_delimiter=;", "output_singleValue=one", "output_remainingList=rest",
				"output_isListEmpty=empty"), "one=c", "rest=a;b", "empty=false");
	}

	@Test
	void splitPropertyKeepsTheRestWhenTheFirstValueIsEmpty() throws Exception {
		// An empty first value still removes one element: ",b,c" leaves b,c and the list is not
		// empty. The single value itself is not checked.
		has(bic("SplitProperty", "input_delimitedList=,b,c", "input_splitEnd=first", "input_delimiter=,", "output_singleValue=one", "output_remainingList=rest",
				"output_isListEmpty=empty"), "rest=b,c", "empty=false");
	}

	@Test
	void sendEmailQueuesTheAddressesOfLoginsAndGroups() throws Exception {
		has(bic("SendEmail", "input_email_to=x@example.com,cb_user", "input_email_cc=CB Mailing", "input_email_subject=CB hello", "input_email_body=Hi",
				"output_email_send_status=status", "output_email_send_message=msg"), "status=SUCCESS");
		assertEquals("x@example.com,cb_user@example.com", epim("select email_to from \"ServicesEmail\" where email_subject = 'CB hello'"));
		String cc = (String) epim("select email_cc from \"ServicesEmail\" where email_subject = 'CB hello'");
		assertTrue(cc.contains("cb_sync@example.com") && cc.contains("cb_stale@example.com"), cc);
	}

	@Test
	void safePurgeDeletesOnlyExpiredCompletedWorkItems() throws Exception {
		String out = bic("SafePurgeCompletedWorkItems", "input_processName=CB Purge", "input_expireMinutes=60", "output_messages=msg");
		assertTrue(out.contains("Found 1 expired work items.") && out.contains("Deleted 1 EPIM work items."), out);
		// Of the three seeded work items only 9831 goes, together with its epx versions and the
		// epim B_WORK_ITEM_VERSION_ITEM rows under the same number.
		assertEquals(2L, epx("select count(*) from P_WORK_ITEM where WORK_ITEM_ID in (9831, 9832, 9833)"));
		assertNull(epx("select 1 from P_WORK_ITEM_VERSION where WORK_ITEM_ID = 9831"));
		assertNull(epim("select 1 from B_WORK_ITEM_VERSION_ITEM where WORK_ITEM_VERSION_ID = 9831"));
		// A non-numeric expireMinutes such as "1;drop" must throw "invalid expireMinutes".
		assertTrue(assertThrows(BICException.class, () -> bic("SafePurgeCompletedWorkItems", "input_processName=CB Purge", "input_expireMinutes=1;drop",
				"output_messages=msg")).getMessage().contains("invalid expireMinutes"));
	}

	@Test
	void sqlCopyCreatesOrUpdatesTargetsWithOverridesAndFilters() throws Exception {
		// Each row gives the source id, the target id, which is null when the left join finds no
		// match, and the SKU. All 3 rows are copied. The Description override fills ||SKU|| per
		// row, and Status, named as a filter attribute, is not copied, so it stays null.
		has(bic("SqlCopyRepositoryRecordsBic", "input_sql_query=select s.\"InternalRecordId\", c.\"InternalRecordId\", s.\"SKU\" from \"Product Staging\" s"
				+ " left join \"CB Products\" c on c.\"SKU\" = s.\"SKU\"", "input_sourceRepoName=Product Staging", "input_targetRepoName=CB Products",
				"input_filterAttributes=Status", "input_attrName0=Description", "input_attrValue0=Copy of ||SKU||", "output_copyStatus=status",
				"output_copyMessage=msg", "output_sql_num_rows=rows", "output_copy_num_rows=copied"), "status=SUCCESS", "rows=3", "copied=3");
		assertEquals("Copy of SKU-1001", epim("select \"Description\" from \"CB Products\" where \"SKU\" = 'SKU-1001'"));
		assertNull(epim("select \"Status\" from \"CB Products\" where \"SKU\" = 'SKU-1001'"));
		// Record 98101 is an existing target that is updated in place rather than created.
		assertEquals("Copy of SKU-1003", epim("select \"Description\" from \"CB Products\" where \"InternalRecordId\" = 98101"));
	}

	@Test
	void sqlCopyReadsAQuotedPropertyThatHoldsAQuote() throws Exception {
		has(bic("SqlCopyRepositoryRecordsBic", "owner=O'Brien", "input_sql_query=select s.\"InternalRecordId\", c.\"InternalRecordId\" from \"Product Staging\" s"
				+ " join \"CB Products\" c on c.\"SKU\" = s.\"SKU\" where c.\"InternalRecordId\" = 98101 and '%owner%' = 'O''Brien'", "input_sourceRepoName=Product Staging",
				"input_targetRepoName=CB Products", "input_copyAttributes=SKU", "output_copyStatus=status", "output_copyMessage=msg", "output_sql_num_rows=rows",
				"output_copy_num_rows=copied"), "status=SUCCESS", "rows=1", "copied=1");
	}

	@Test
	void sqlCreateSavedSetHoldsTheQueriedItems() throws Exception {
		// The {%cat%} form sits inside the quotes of the SQL literal and becomes TOOLS, which
		// selects the two items checked below.
		has(bic("SqlCreateSavedSet", "cat=TOOLS", "input_sql_query=select \"InternalRecordId\" from \"Product Staging\" where \"Category\" = '{%cat%}'",
				"input_repositoryName=Product Staging", "input_savedSetName=CB Tools", "output_isCreated=created", "output_errorMsg=err",
				"output_sql_num_rows=rows", "output_savedSetId=id"), "created=true", "rows=2");
		assertEquals("9011,9013", epim("select string_agg(i.ITEM_ID::text, ',' order by i.ITEM_ID) from B_SAVED_SET s join B_SAVED_SET_ITEM i"
				+ " on i.SAVED_SET_ID = s.SAVED_SET_ID where s.NAME = 'CB Tools'"));
	}

	@Test
	void sqlCreateSavedSetReadsAQuotedPropertyThatHoldsAQuote() throws Exception {
		has(bic("SqlCreateSavedSet", "owner=O'Brien", "input_sql_query=select \"InternalRecordId\" from \"Product Staging\" where \"Category\" = 'TOOLS'"
				+ " and '%owner%' = 'O''Brien'", "input_repositoryName=Product Staging", "input_savedSetName=CB Owner Tools", "output_isCreated=created",
				"output_errorMsg=err", "output_sql_num_rows=rows", "output_savedSetId=id"), "created=true", "rows=2");
	}

	@Test
	void sqlCreateWorkItemStartsOneWorkItemPerRow() throws Exception {
		// One work item is started per query row, named "CB " plus its SKU. The price property
		// takes the row's Price, and copy_properties=Yes also carries the reviewer property onto
		// the work item.
		has(bic("SqlCreateWorkItem", "reviewer=cb_user", "input_sql_query=select \"SKU\", \"Price\" from \"Product Staging\" where \"Category\" = 'TOOLS'",
				"input_userName=jsmith", "input_workflowName=Callout Review", "input_activityName=Start", "input_workItemName=CB ||SKU||",
				"input_wipName0=price", "input_wipValue0=||Price||", "input_copy_properties=Yes", "output_isCreated=created", "output_errorMsg=err",
				"output_sql_num_rows=rows", "output_work_item_send_count=sent", "output_work_item_fail_count=failed"), "created=true", "rows=2", "sent=2");
		// Sorted by property key, price comes before reviewer, so the joined values read "89.90
		// cb_user".
		assertEquals("89.90 cb_user", epx("select string_agg(p.PROPERTY_VALUE, ' ' order by p.PROPERTY_KEY) from P_WORK_ITEM w join P_WORK_ITEM_VERSION v"
				+ " on v.WORK_ITEM_ID = w.WORK_ITEM_ID join P_WORK_ITEM_PROPERTY p on p.WORK_VERSION_ID = v.WORK_VERSION_ID where w.NAME = 'CB SKU-1001' and v.ACTIVITY_ID = 981"));
	}

	@Test
	void sqlCreateWorkItemReadsAQuotedPropertyThatHoldsAQuote() throws Exception {
		has(bic("SqlCreateWorkItem", "owner=O'Brien", "input_sql_query=select '%owner%' as owner", "input_userName=jsmith", "input_workflowName=Callout Review",
				"input_activityName=Start", "input_workItemName=CB ||owner||", "output_isCreated=created", "output_errorMsg=err", "output_sql_num_rows=rows",
				"output_work_item_send_count=sent", "output_work_item_fail_count=failed"), "created=true", "rows=1", "sent=1");
		// The stored name keeps a single apostrophe, CB O'Brien, which the doubled quote in this
		// lookup matches.
		assertEquals(1L, epx("select count(*) from P_WORK_ITEM where NAME = 'CB O''Brien'"));
	}

	@Test
	void sqlRepoDataCopyImportsTheQueryResultWithTheTemplate(@TempDir Path dir) throws Exception {
		// The description "Imported, new" contains a comma and must arrive whole. The second call
		// selects a column that does not exist, and the callout must report FAIL instead of
		// throwing.
		has(bic("SqlRepoDataCopyBicHelper", "input_sql_query=select 'SKU-9' as \"SKU\", 'Imported, new' as \"Description\"", "input_sourceDirectoryName=" + dir,
				"input_targetRepoName=CB Products", "input_targetRepoImportTemplateName=CB Import", "output_repoDataCopyStatus=status",
				"output_repoDataCopyMessage=msg", "output_sql_num_rows=rows"), "status=SUCCESS", "rows=1");
		assertEquals("Imported, new", epim("select \"Description\" from \"CB Products\" where \"SKU\" = 'SKU-9'"));
		has(bic("SqlRepoDataCopyBicHelper", "input_sql_query=select \"No Such\" from \"CB Products\"", "input_sourceDirectoryName=" + dir,
				"input_targetRepoName=CB Products", "input_targetRepoImportTemplateName=CB Import", "output_repoDataCopyStatus=status",
				"output_repoDataCopyMessage=msg", "output_sql_num_rows=rows"), "status=FAIL");
	}

	@Test
	void sqlRepoDataCopyReadsAQuotedPropertyThatHoldsAQuote(@TempDir Path dir) throws Exception {
		has(bic("SqlRepoDataCopyBicHelper", "owner=O'Brien", "input_sql_query=select 'SKU-10' as \"SKU\", 'Kept by %owner%' as \"Description\"",
				"input_sourceDirectoryName=" + dir, "input_targetRepoName=CB Products", "input_targetRepoImportTemplateName=CB Import",
				"output_repoDataCopyStatus=status", "output_repoDataCopyMessage=msg", "output_sql_num_rows=rows"), "status=SUCCESS", "rows=1");
		// Substituted inside a select literal, the apostrophe is doubled for SQL but stored as a
		// single one.
		assertEquals("Kept by O'Brien", epim("select \"Description\" from \"CB Products\" where \"SKU\" = 'SKU-10'"));
	}

	@Test
	void sqlSendEmailQueuesOneEmailPerRow() throws Exception {
		// The query selects LOGIN, but the templates refer to ||login||, the lower-case name under
		// which the database returns an unquoted column. Each login becomes an address, and there
		// is one email per row.
		has(bic("SqlSendEmail", "input_sql_query=select LOGIN from B_USER where LOGIN in ('cb_sync', 'cb_stale')", "input_email_to=||login||",
				"input_email_subject=CB check ||login||", "input_email_body=Please check", "output_email_send_status=status", "output_email_send_message=msg",
				"output_sql_num_rows=rows", "output_email_send_count=sent", "output_email_fail_count=failed"), "status=SUCCESS", "rows=2", "sent=2");
		assertEquals("cb_stale@example.com", epim("select email_to from \"ServicesEmail\" where email_subject = 'CB check cb_stale'"));
	}

	@Test
	void sqlSendEmailReadsAQuotedPropertyThatHoldsAQuote() throws Exception {
		has(bic("SqlSendEmail", "topic=Men's tools", "input_sql_query=select LOGIN, '%topic%' as topic from B_USER where LOGIN = 'cb_sync'",
				"input_email_to=||login||", "input_email_subject=CB topic ||topic||", "input_email_body=Please check", "output_email_send_status=status",
				"output_email_send_message=msg", "output_sql_num_rows=rows", "output_email_send_count=sent", "output_email_fail_count=failed"),
				"status=SUCCESS", "rows=1", "sent=1");
		// The subject, built from the topic column, keeps the apostrophe of "Men's tools".
		assertEquals("cb_sync@example.com", epim("select email_to from \"ServicesEmail\" where email_subject = 'CB topic Men''s tools'"));
	}

	@Test
	void sqlSetPropertiesReadsTheFirstRowOfTheEpxQuery() throws Exception {
		// input_databaseName=EPX sends the query to the epx database. The full column of the first
		// row sets reviewerName, which then appears in the output under that name.
		has(bic("SqlSetProperties", "reviewer=jsmith", "input_databaseName=EPX", "input_sql_query=select FIRST_NAME || ' ' || LAST_NAME as full from S_USER"
				+ " where LOGIN = '%reviewer%'", "input_inOutName0=reviewerName", "input_inOutValue0=||full||", "output_sql_num_rows=rows",
				"output_set_property_status=status", "output_set_property_message=msg"), "rows=1", "status=SUCCESS", "reviewerName=John Smith");
	}

	@Test
	void sqlSetPropertiesReadsAQuotedPropertyThatHoldsAQuote() throws Exception {
		// No database name is given here, and the property still resolves from the query.
		has(bic("SqlSetProperties", "owner=O'Brien", "input_sql_query=select '%owner%' as owner", "input_inOutName0=ownerName", "input_inOutValue0=||owner||",
				"output_sql_num_rows=rows", "output_set_property_status=status", "output_set_property_message=msg"), "rows=1", "status=SUCCESS", "ownerName=O'Brien");
	}

	@Test
	void sqlUpdateUpdatesRowsWithAnIdAndCreatesTheOthers() throws Exception {
		// The union adds a row with a null id, which leads to a record being created. The other
		// rows carry an id and are updated, and Status is filled from each row's Price.
		String out = bic("SqlUpdateRepositoryRecords", "input_sqlQuery=select \"InternalRecordId\", \"Price\" from \"CB Products\" where \"SKU\" = 'SKU-1003'"
				+ " union all select null, '5.00'", "input_repositoryName=CB Products", "input_validateRecord=false", "input_attrName0=Status",
				"input_attrValue0=Priced ||Price||", "output_ID=ids", "output_updateStatus=status", "output_updateMessage=msg", "output_sqlNumRows=rows",
				"output_updateNumRows=updated", "output_createNumRows=created");
		has(out, "status=SUCCESS", "updated=2", "created=1");
		assertEquals("Priced 12.50", epim("select \"Status\" from \"CB Products\" where \"InternalRecordId\" = 98101"));
		Object id = epim("select \"InternalRecordId\" from \"CB Products\" where \"Status\" = 'Priced 5.00'");
		// The ids output lists 98101 and then the newly created id, separated by a comma.
		has(out, "ids=98101," + id);
	}

	@Test
	void sqlUpdateReadsAQuotedPropertyThatHoldsAQuote() throws Exception {
		has(bic("SqlUpdateRepositoryRecords", "owner=O'Brien", "input_sqlQuery=select \"InternalRecordId\", '%owner%' as owner from \"CB Products\" where \"SKU\" = 'SKU-1004'",
				"input_repositoryName=CB Products", "input_validateRecord=false", "input_attrName0=Description", "input_attrValue0=Saw for ||owner||", "output_ID=ids",
				"output_updateStatus=status", "output_updateMessage=msg", "output_sqlNumRows=rows", "output_updateNumRows=updated", "output_createNumRows=created"),
				"status=SUCCESS", "updated=1");
		assertEquals("Saw for O'Brien", epim("select \"Description\" from \"CB Products\" where \"SKU\" = 'SKU-1004'"));
	}

	@Test
	void workflowNotificationsStartNotifyWorkItems() throws Exception {
		// A single notification starts one notify work item for cb_user. The SQL variant then
		// starts one per row, resolving the recipient from ||who||.
		has(bic("WorkflowNotification", "input_notifyRecipient=cb_user", "input_repositoryName=Product Staging", "input_repositoryId=901",
				"input_workItemId=901", "output_notifySent=sent", "output_errorMsg=err"), "sent=true");
		assertEquals(1L, epx(NOTIFIED, "cb_user"));
		has(bic("SqlWorkflowNotification", "input_sql_query=select LOGIN as who from B_USER where LOGIN in ('cb_sync', 'cb_stale')",
				"input_notifyRecipient=||who||", "input_repositoryName=Product Staging", "input_repositoryId=901", "input_workItemId=901",
				"output_sql_num_rows=rows", "output_notifySentCount=count", "output_notifySent=sent", "output_errorMsg=err"), "rows=2", "count=2", "sent=true");
		assertEquals(1L, epx(NOTIFIED, "cb_stale"));
	}

	@Test
	void sqlWorkflowNotificationReadsAQuotedPropertyThatHoldsAQuote() throws Exception {
		has(bic("SqlWorkflowNotification", "owner=O'Brien", "input_sql_query=select LOGIN as who from B_USER where LOGIN = 'cb_sync' and '%owner%' = 'O''Brien'",
				"input_notifyRecipient=||who||", "input_repositoryName=Product Staging", "input_repositoryId=901", "input_workItemId=901",
				"output_sql_num_rows=rows", "output_notifySentCount=count", "output_notifySent=sent", "output_errorMsg=err"), "rows=1", "count=1", "sent=true");
	}

	@Test
	void statusChecksWaitForTheDamJobs() throws Exception {
		// Both new jobs have STATUS 1, and with a polling interval of 1 the image report and
		// regenerate variant checks must report SUCCESS for them.
		Object a = epim("insert into B_JOB (STATUS) values (1) returning JOB_ID"), b = epim("insert into B_JOB (STATUS) values (1) returning JOB_ID");
		has(bic("StatusCheckImageReport", "input_action=SUCCESS", "input_jobIDNbr=" + a, "input_pollingInterval=1", "output_action=action",
				"output_errMsg=err"), "action=SUCCESS");
		has(bic("StatusCheckRegenerateVariant", "input_ColonSeparatedJobIdsForRegenerateVariantJobs=" + a + ":" + b, "input_pollingInterval=1",
				"output_action=action", "output_errMsg=err"), "action=SUCCESS");
		// With input_action=FAIL the check reports FAIL and the "not submitted" message, even
		// though the job id is valid.
		has(bic("StatusCheckImageReport", "input_action=FAIL", "input_jobIDNbr=" + a, "output_action=action", "output_errMsg=err"),
				"action=FAIL", "err=image report operation not submitted. ");
	}

	@Test
	void statusCheckScheduledImportTimesOutWhileAJobIsNotCompleted() throws Exception {
		String[] args = { "input_ScheduledImportsParameters=cb-uuid-1", "input_pollingInterval=1", "input_maxTimeout=1", "output_action=action", "output_errMsg=err" };
		// The single uuid succeeds. Adding cb-uuid-2 makes the check run past maxTimeout 1 and
		// report the timeout message, so that job is expected not to be complete in the seeded
		// data.
		has(bic("StatusCheckScheduledImport", args), "action=SUCCESS");
		args[0] = "input_ScheduledImportsParameters=cb-uuid-1:cb-uuid-2";
		has(bic("StatusCheckScheduledImport", args), "action=FAIL", "err=Check Status of ScheduledImportJobs operation timed out. ");
	}

	@Test
	void syncEpxUsersAddsUsersAndMatchesRolesToGroups() throws Exception {
		String out = bic("SyncEPXUsersWithEnable", "output_messages=msg");
		// One sync run must add cb_sync, assign it to CB Editors and remove CB Reviewers from
		// cb_stale. Afterwards user 983 keeps only role 981.
		assertTrue(out.contains("Added user cb_sync\n") && out.contains("Assigned EPX user cb_sync to role CB Editors.\n")
				&& out.contains("Removed role CB Reviewers from user cb_stale.\n"), out);
		assertEquals("981", epx("select string_agg(OWNER_ROLE_ID::text, ',') from P_ROLE_MEMBER where USER_ID = 983"));
	}

	@Test
	void updateUserGroupAssignmentsMovesTheUserAndReportsMissedChanges() throws Exception {
		String[] args = { "input_userLogin=cb_user", "input_addGroup0=CB Reviewers", "input_removeGroup0=CB Editors", "output_groupAssignmentChanged=changed",
				"output_groupAssignmentErrors=err" };
		// The first call moves cb_user from CB Editors to CB Reviewers, leaving group 982.
		// Repeating the same call changes nothing, so it reports FAIL with counts of 0 added and 0
		// removed.
		has(bic("UpdateUserGroupAssignments", args), "changed=SUCCESS");
		assertEquals("982", epim("select string_agg(GROUP_ID::text, ',') from B_GROUP_USER where USER_ID = 981"));
		has(bic("UpdateUserGroupAssignments", args), "changed=FAIL",
				"err=Expected to add 1 groups but only added 0;  Expected to remove 1 groups but only removed 0;  ");
	}

	@Test
	void validateRepositoryRecordReportsErrorsOfTheListedAttributes() throws Exception {
		String[] args = { "input_repositoryName=CB Products", "input_ID=98102", "input_attribute_name0=Status", "output_isValid=valid", "output_errorMsg=err",
				"output_errorMsgHtml=html" };
		// Record 98102 holds Status Bogus, which is not in the code set. Validating only
		// Description passes.
		has(bic("ValidateRepositoryRecord", args), "valid=false", "err=Status - value 'Bogus' not found in code set list");
		args[2] = "input_attribute_name0=Description";
		has(bic("ValidateRepositoryRecord", args), "valid=true");
	}

	@Test
	void validateSubmissionFormReportsMissingRequiredFields() throws Exception {
		// The work item at activity 983 has sku but no reason, so the form check reports the
		// missing Reason field.
		has(bic("ValidateSubmissionForm", workItem(983, "sku=SKU-1001")), "valid=false",
				"errors=Submission form required field: Reason was not specified;  ");
	}

	@Test
	void splitWorkItemStartsOneWorkItemPerFurtherId() throws Exception {
		// The callout keeps the first id, 9011, on this work item and starts new work items at
		// activity 981 for 9012 and 9013.
		has(bic("SplitWorkItem", workItem(984, "ids=9011,9012,9013", "sku=x")), "ids=9011", "split=true");
		assertEquals("9012,9013", epx("select string_agg(p.PROPERTY_VALUE, ',' order by p.PROPERTY_VALUE) from P_WORK_ITEM_PROPERTY p join P_WORK_ITEM_VERSION v"
				+ " on v.WORK_VERSION_ID = p.WORK_VERSION_ID where v.ACTIVITY_ID = 981 and p.PROPERTY_KEY = 'ids'"));
	}

	@Test
	void testCalloutResolvesDefaultsAndRequiresItsRequiredInputs() throws Exception {
		// The arguments are the four inputs, 23 outputs, 10 multi key and value output pairs, and
		// one output for each entry of BaseCalloutBic.SYSTEM_PROPERTIES. Unset inputs are expected
		// to resolve to "default" or to the noMultiKey0Specified marker.
		List<String> args = new ArrayList<String>(List.of("input_argument=arg", "input_reqArgument=req", "input_reqOptions=Two", "input_reqCodeSet=X"));
		String[] outputs = { "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen",
				"fifteen", "sixteen", "seventeen", "eighteen", "nineteen", "twenty", "reqMulti0", "reqMulti1", "reqMulti2" };
		for (String o : outputs) args.add("output_" + o + "=" + o);
		for (int i = 0; i < 10; i++) args.addAll(List.of("output_multiKey" + i + "=k" + i, "output_multiValue" + i + "=v" + i));
		for (String p : BaseCalloutBic.SYSTEM_PROPERTIES) args.add("output_SP_" + p + "=" + p);
		has(bic("TestCallout", args.toArray(new String[0])), "one=arg", "two=default", "seven=req", "eight=default", "k0=noMultiKey0Specified", "reqMulti0=View");
		// Removing the entry at index 1 drops input_reqArgument, so the call must throw and name
		// that parameter as required.
		args.remove(1);
		assertTrue(assertThrows(BICException.class, () -> bic("TestCallout", args.toArray(new String[0]))).getMessage()
				.contains("Required input parameter=input_reqArgument"));
	}
}
