-- Try data for the repository callout BICs (RepositoryCalloutBicTest), loaded after try-data.sql and scheduled-jobs.sql.
-- May be run again: it replaces its own rows.
set client_min_messages = warning;

do $$ begin
perform try_repo(931, 'Callout Items', 'Item Code|Name|Price|Status');
perform try_repo(932, 'Callout Items Copy', 'Item Code|Name|Price|Status');
perform try_repo(933, 'Callout Requests', 'Request ID|Target Repository|Ident Attr|Ident Value|Update Attr|Update Value');
perform try_repo(938, 'DAMConfig', 'Key|Value');
perform try_item(9311, 931, '{C-1,Saw,10.00,New}');
perform try_item(9312, 931, '{C-2,Rake,20.00,New}');
perform try_item(9313, 931, '{C-3,Hammer,30.00,New}');
perform try_item(9321, 932, '{C-1,Saw,9.00,Old}');
perform try_item(9331, 933, '{R-1,Callout Items,Item Code,C-2,Price,25.00}');
perform try_item(9381, 938, '{SourceFolder,/tmp/services/dam/source}');
end $$;

delete from B_USER_PREFERENCE where MASTER_REPOSITORY_ID = 931;
insert into B_USER_PREFERENCE (MASTER_REPOSITORY_ID, NAME) values (931, 'Export All');
delete from B_IMPORT_CONFIG where NAME = 'Callout Items Copy Import';
insert into B_IMPORT_CONFIG (NAME) values ('Callout Items Copy Import');
delete from B_PROMOTE_CONFIG where NAME = 'Callout Items Promotion';
insert into B_PROMOTE_CONFIG (NAME, SOURCE_REPOSITORY_ID, TARGET_REPOSITORY_ID) values ('Callout Items Promotion', 931, 932);
delete from B_SAVED_SET_ITEM where SAVED_SET_ID in (select SAVED_SET_ID from B_SAVED_SET where MASTER_REPOSITORY_ID = 931);
delete from B_SAVED_SET where MASTER_REPOSITORY_ID = 931;
-- jobs of scheduled-jobs.sql's scheduled import and export, with their locks; an import job's Parameter1 tags it (InitiateScheduledImport)
delete from "Scheduled Import Jobs" where "InternalRecordId" = 93501;
delete from "Scheduled Export Jobs" where "InternalRecordId" = 93701;
delete from B_MASTER_REPOSITORY_ITEM where ITEM_ID in (93501, 93701);
insert into B_MASTER_REPOSITORY_ITEM (ITEM_ID, REPOSITORY_ID, PK_COL_1) values (93501, 962, '93501'), (93701, 964, '93701');
insert into "Scheduled Import Jobs" ("InternalRecordId", "Import Job", "Import Name", "Lock Action", "Lock Name", "Group Lock Action", "Group Lock Name")
  values (93501, '93501', 'Daily Kits', 'Acquire', 'cb-||Import Name||', 'Attach', 'cb-imports');
insert into "Scheduled Export Jobs" ("InternalRecordId", "Export Job", "Export Name", "Lock Action", "Lock Name") values (93701, '93701', 'Kit List', 'Acquire and Free', 'cb-kits');
delete from WorkflowActivityLock where lockName like 'cb-%';
