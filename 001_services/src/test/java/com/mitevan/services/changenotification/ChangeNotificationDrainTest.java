/*
 * Checks the change-notification drain end to end: a row queued in epim's ChangeNotificationQueue
 * is run through checkForChangeNotifications on the bsh host, and the test expects a CN_Log record
 * for it and no queue row left behind.
 */
package com.mitevan.services.changenotification;

import static org.junit.jupiter.api.Assertions.assertEquals;


import org.junit.jupiter.api.Test;

import stubs.Host;
import com.mitevan.services.util.StepsTryData;

import stubs.HostDb;

class ChangeNotificationDrainTest {

	@Test
	void queuedChangesBecomeLogRecordsWithTheItemsKey() throws Exception {
		StepsTryData.load();
		HostDb.update("epim", "insert into \"ChangeNotificationQueue\" (registryId, changeId, repositoryName, internalRecordId, changedby, changedDatetime, attributeName,"
				+ " oldValue, newValue, action) values ('CN-1', 'CND-1', 'Product Staging', '9011', 'jsmith', '2024-01-01 10:00:00', 'Price', '89.90', '99.00', 'Update')");
		Host.run("bsh", "com.mitevan.services.changenotification.ProcessChangeNotificationEpx", "checkForChangeNotifications", "sys.workitem.uid=5");
		// concat_ws joins the log columns with single spaces. The trailing SKU-1001 is not in the
		// queued row, which carries only internal record 9011, so the item key is looked up for
		// that record from the loaded data.
		assertEquals("CN-1 Product Staging 9011 Price 89.90 99.00 jsmith Update SKU-1001", HostDb.value("epim", "select concat_ws(' ', \"CN_Registry_ID\","
				+ " \"CN_Repository_Name\", \"CN_Internal_Record_ID\", \"CN_Attribute_Name\", \"CN_Old_Value\", \"CN_New_Value\", \"CN_Changed_By\", \"CN_Action\", \"CN_PK1\")"
				+ " from \"CN_Log\" where \"CN_Change_ID\" = 'CND-1'"));
		// A count of zero for CND-1 shows the drained entry is deleted from the queue once it has
		// been logged.
		assertEquals(0L, HostDb.value("epim", "select count(*) from \"ChangeNotificationQueue\" where changeId = 'CND-1'"));
	}
}
