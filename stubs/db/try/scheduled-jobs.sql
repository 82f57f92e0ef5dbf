-- Try data of the scheduled import, export and promotion pipelines (ScheduledJobsTest): their jobs (in the repositories of try-data.sql),
-- a package of kits and parts, and in epx the workflows of the package. Run on database epim after try-data.sql; may be run again: it replaces its own rows.
set client_min_messages = warning;

do $$ begin
perform try_repo(967, 'Package Promotions', 'ID|Package Name|Status|Package Level|Repository Name|Parent ID|Parent Link Relationship Name|'
  || 'Promote Warnings|Package Dependent|Display Attributes|Promotion Configuration Name|Promotion Attribute|Promotion Property|Update Package Errors|'
  || 'Promotion Raise Validation Level');
perform try_repo(968, 'Kit Staging', 'Kit ID|Description|Status|Package Errors');
perform try_repo(969, 'Kit Production', 'Kit ID|Description|Status');
perform try_repo(970, 'Part Staging', 'Part ID|Kit ID|Description|Status|Package Errors');
perform try_repo(971, 'Part Production', 'Part ID|Kit ID|Description|Status');
end $$;
update B_FORMAT_ATTR set CODE_SET_ID = 902 where FORMAT_ATTR_ID = 97004;
-- the jobs' repositories start empty
do $$ declare t text; begin
foreach t in array array['Scheduled Imports', 'Scheduled Import Jobs', 'Scheduled Exports', 'Scheduled Export Jobs', 'Promotions', 'Promotion Jobs'] loop
  execute format('delete from %I', t);
end loop; end $$;
delete from B_MASTER_REPOSITORY_ITEM where REPOSITORY_ID between 961 and 966;

delete from B_LINK_JOIN_CONDITION where LINK_RELATIONSHIP_ID = 961;
delete from B_LINK_CHILD_REPOSITORY where LINK_RELATIONSHIP_ID = 961;
delete from B_LINK_RELATIONSHIP where LINK_RELATIONSHIP_ID = 961;
insert into B_LINK_RELATIONSHIP values (961, 'Kit Parts', 968);
insert into B_LINK_CHILD_REPOSITORY values (961, 970);
insert into B_LINK_JOIN_CONDITION values (961, 96801, 97002);
delete from B_PROMOTE_CONFIG where NAME in ('Kit Promote', 'Part Promote');
insert into B_PROMOTE_CONFIG (NAME, SOURCE_REPOSITORY_ID, TARGET_REPOSITORY_ID) values ('Kit Promote', 968, 969), ('Part Promote', 970, 971);
delete from B_IMPORT_CONFIG where IMPORT_CONFIG_ID = 961;
insert into B_IMPORT_CONFIG values (961, 'Kit Template', 0);
delete from B_CODE_SET_DETAIL where CODE_SET_ID = 961;
delete from B_CODE_SET where CODE_SET_ID = 961;
insert into B_CODE_SET values (961, 'Kit Types');
insert into B_CODE_SET_DETAIL (CODE_SET_ID, CODE, DESCRIPTION, SEQUENCE_NUM) values (961, 'TOOL', 'Tools', 1), (961, 'OLD', 'Old kits', 2);
delete from B_DYN_ASSOC_ATTR_MAP where DYN_ASSOC_ID = 961;
delete from B_DYN_ASSOC where DYN_ASSOC_ID = 961;
insert into B_DYN_ASSOC values (961, 'Kit Attributes');
insert into B_DYN_ASSOC_ATTR_MAP (DYN_ASSOC_ID, FORMAT_ATTR_ID, CODE_SET_DETAIL_CODE, SEQUENCE_NUM) select 961, min(FORMAT_ATTR_ID), 'OLD', 1 from B_FORMAT_ATTR where NAME = 'Description';
delete from WorkflowActivityLock where lockName like 'sj-%';
delete from PP_WorkTable;

do $$ begin
perform try_item(96101, 961, '{"Import Name": "Daily Kits", "Status": "Active", "Scheduled Import": "Yes", "Next Import Datetime": "01/01/2000 00:00:00",
  "Schedule Type": "Days", "Schedule Period": "1", "Import Priority": "1", "Import Type": "Template", "Template Name": "Kit Template",
  "Repository Name": "Kit Staging", "Import File Name": "kits||CURRENT_DATETIMEyyyy||.csv", "Manager Login": "jsmith", "Lock Action": "Acquire and Free",
  "Lock Name": "sj-||Import Name||", "Dependent Operation Type": "Export", "Dependent Operation": "Kit List"}');
perform try_item(96102, 961, '{"Import Name": "Later Kits", "Status": "Active", "Scheduled Import": "Yes", "Next Import Datetime": "12/31/2999 00:00:00"}');
perform try_item(96103, 961, '{"Import Name": "Kit Descriptions", "Status": "Active", "Import Type": "Custom", "Manager Login": "jsmith"}');
perform try_item(96301, 963, '{"Export Name": "Kit List", "Status": "Active", "Export Now": "Yes", "Export Priority": "1", "Export Type": "View",
  "Export File Name": "kits.csv", "View SQL": "select \"Kit ID\", \"Description\" from \"Kit Staging\" order by 1", "Target Type": "Email",
  "Target Email": "||Manager Login||@example.com", "Manager Login": "jsmith", "Skip If Busy": "Yes", "Lock Action": "Acquire and Free", "Lock Name": "sj-kits"}');
perform try_item(96302, 963, '{"Export Name": "Kit Export", "Status": "Active", "Export Type": "Repository", "Repository Name": "Kit Staging",
  "Export File Name": "kit-export.txt", "Target Type": "File", "Target Path": "/tmp/services/export/out", "Target Overwrite File": "Yes"}');
perform try_item(96501, 965, '{"Promotion Name": "Kits", "Promote Now": "Yes", "Promotion Priority": "1", "Promotion Configuration Name": "Kit Promote",
  "Promotion Staging Repository": "Kit Staging", "Promotion Production Repository": "Kit Production", "Saved Set": "Kits to promote",
  "Promotion Option": "Valid", "Group Lock Action": "Attach and Free", "Group Lock Name": "sj-promote"}');
perform try_item(96701, 967, '{"ID": "1", "Package Name": "Kit", "Status": "Active", "Package Level": "0", "Repository Name": "Kit Staging",
  "Promotion Configuration Name": "Kit Promote", "Update Package Errors": "Yes"}');
perform try_item(96702, 967, '{"ID": "2", "Package Name": "Kit", "Status": "Active", "Package Level": "1", "Repository Name": "Part Staging",
  "Parent ID": "1", "Parent Link Relationship Name": "Kit Parts", "Promotion Configuration Name": "Part Promote", "Package Dependent": "Yes"}');
perform try_item(96801, 968, '{"Kit ID": "K1", "Description": "Drill kit", "Status": "New"}');
perform try_item(96802, 968, '{"Kit ID": "K2", "Description": "Garden kit", "Status": "New"}');
perform try_item(97001, 970, '{"Part ID": "P1", "Kit ID": "K1", "Description": "Drill", "Status": "New"}');
perform try_item(97002, 970, '{"Part ID": "P2", "Kit ID": "K1", "Description": "Bits", "Status": "Released"}');
perform try_item(97003, 970, '{"Part ID": "P3", "Kit ID": "K2", "Description": "Hose", "Status": "Broken"}');
end $$;
with s as (insert into B_SAVED_SET (NAME, MASTER_REPOSITORY_ID) values ('Kits to promote', 968) returning SAVED_SET_ID)
  insert into B_SAVED_SET_ITEM select SAVED_SET_ID, i from s, unnest(array[96801, 96802]) i;

\connect epx
-- no work items in the jobs' workflows (try-data.sql) and the package's
create temp table sj_process as select PROCESS_ID from P_PROCESS where PROCESS_ID between 961 and 965 or NAME in ('Package Promotions', 'Kit Review');
delete from P_WORK_ITEM_PROPERTY where WORK_VERSION_ID in (select v.WORK_VERSION_ID from P_WORK_ITEM_VERSION v join P_WORK_ITEM w on w.WORK_ITEM_ID = v.WORK_ITEM_ID
  where w.PROCESS_ID in (select PROCESS_ID from sj_process));
delete from P_WORK_ITEM_VERSION where WORK_ITEM_ID in (select WORK_ITEM_ID from P_WORK_ITEM where PROCESS_ID in (select PROCESS_ID from sj_process));
delete from P_WORK_ITEM where PROCESS_ID in (select PROCESS_ID from sj_process);
delete from P_ACTIVITY where PROCESS_ID in (select PROCESS_ID from sj_process where PROCESS_ID > 963);
delete from P_PROCESS where PROCESS_ID in (select PROCESS_ID from sj_process where PROCESS_ID > 963);
drop table sj_process;
insert into P_PROCESS values (964, 'Package Promotions'), (965, 'Kit Review');
insert into P_ACTIVITY (ACTIVITY_ID, PROCESS_ID, NAME, ACTIVITY_TYPE_CODE) values (9641, 964, 'Start', 0), (9651, 965, 'Review', 8);
