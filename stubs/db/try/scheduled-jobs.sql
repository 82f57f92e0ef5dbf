-- Try data of the scheduled import, export and promotion pipelines (ScheduledJobsTest): their job repositories, a package of kits and parts,
-- and in epx the workflows the jobs start. Run on database epim after try-data.sql; may be run again: it replaces its own rows.
-- Job numbers are the host's auto-numbered attributes, job states default to New, timeouts are numbers.
set client_min_messages = warning;
create sequence if not exists scheduled_job_number;
create function pg_temp.repo(id int, repoName text, attrs text) returns void language plpgsql as $$
declare a text; i int := 0;
begin
  execute format('drop table if exists %I', repoName);
  delete from B_SAVED_SET_ITEM where SAVED_SET_ID in (select SAVED_SET_ID from B_SAVED_SET where MASTER_REPOSITORY_ID = id);
  delete from B_SAVED_SET where MASTER_REPOSITORY_ID = id;
  delete from B_MASTER_REPOSITORY_ITEM where REPOSITORY_ID = id;
  delete from B_MASTER_REPOSITORY where MASTER_REPOSITORY_ID = id or NAME = repoName;
  delete from B_FORMAT_ATTR where PROFILE_ID = id;
  delete from B_PROFILE where PROFILE_ID = id;
  insert into B_PROFILE values (id, repoName);
  insert into B_MASTER_REPOSITORY values (id, repoName, id, repoName);
  execute format('create table %I ("InternalRecordId" bigint primary key, "Data_Last_Updated" timestamp default now())', repoName);
  foreach a in array string_to_array(attrs, '|') loop
    i := i + 1;
    insert into B_FORMAT_ATTR (FORMAT_ATTR_ID, PROFILE_ID, NAME, SEQUENCE_NUM, PKEY_SEQ_NUM) values (id * 100 + i, id, a, i, case when i = 1 then 1 else 0 end);
    execute format('alter table %I add column %I %s', repoName, a, case when a like '% Job' then 'bigint default nextval(''scheduled_job_number'')'
      when a like '%Timeout (Minutes)' then 'int' when a in ('Import Status', 'Export Status', 'Promotion Status') then 'text default ''New''' else 'text' end);
  end loop;
end $$;
-- an item: its key in B_MASTER_REPOSITORY_ITEM, its values (attribute name to value) in the repository's table
create function pg_temp.item(id int, repoId int, vals json) returns void language plpgsql as $$
declare t text := (select NAME from B_MASTER_REPOSITORY where MASTER_REPOSITORY_ID = repoId); k text; v text;
begin
  insert into B_MASTER_REPOSITORY_ITEM (ITEM_ID, REPOSITORY_ID, PK_COL_1)
    values (id, repoId, vals->>(select NAME from B_FORMAT_ATTR where PROFILE_ID = repoId and PKEY_SEQ_NUM = 1));
  execute format('insert into %I ("InternalRecordId") values ($1)', t) using id;
  for k, v in select * from json_each_text(vals) loop
    execute format('update %I set %I = %L where "InternalRecordId" = $1', t, k, v) using id;
  end loop;
end $$;

do $$
declare
  dep text := 'Dependent Operation Type|Dependent Operation|Dependent Operation Immediate|Dependent Keys|Dependent Values|Error Dependent Operation Type|'
    || 'Error Dependent Operation|Error Dependent Operation Immediate|Error Dependent Keys|Error Dependent Values|Lock Action|Lock Name|Group Lock Action|'
    || 'Group Lock Name|Schedule Type|Schedule Period|Schedule Days|Schedule Exclude Dates Code Set|Active Times Only|Active Days Only|Active Start Time|'
    || 'Active End Time|Manager Login|Email To|Email Notify Success|Email Notify Failure|Email Subject|Email Body';
  imp text := 'Status|Import Now|Scheduled Import|Next Import Datetime|Last Scheduled Import Datetime|Import Priority|Import Type|Run As Manager Login|'
    || 'Import Directory Name|Import File Name|Import File Sort|Ignore Missing File|Move Import File|Skip File Check|Saved Set|Delete Saved Set|'
    || 'Repository Name|Repository View Mapping|Template Name|Import Language|Import Option Name|Import Option Value|Code Set Name|Code Set Full Replacement|'
    || 'Category Attribute Association Name|Preprocess File|Preprocess Class|Preprocess Keys|Preprocess Values|Include Timestamp|Inactive Records|Inactive View|Repository Timeout (Minutes)|'
    || 'Template Timeout (Minutes)|Source Type|Source FTP|Source FTP Port|Source FTP User|Source FTP User Password|Source FTP Path|Source FTP File Name|'
    || 'Source FTP List Gaps|Source FTP Delete File From Server|Source S3 Access Key|Source S3 Secret Key|Source S3 Is Role Based Auth|Source S3 Region|'
    || 'Source S3 Endpoint|Source S3 Bucket Name|Source S3 Path|Source S3 File Name|Source S3 Delete File From Server|Source Azure Connection String|'
    || 'Source Azure Container|Source Azure Path|Source Azure Delete File From Server|' || dep;
  exp text := 'Status|Export Now|Scheduled Export|Next Export Datetime|Last Export Datetime|Last Scheduled Export Datetime|Export Priority|Skip If Busy|'
    || 'Export Type|Export File Name|View SQL|View Format|Delta Export|Delta Export Offset|Export Encoding|Compress File|Empty File Action|Postprocess File|'
    || 'Postprocess Class|Postprocess Keys|Postprocess Values|Include Timestamp|Custom Source File Name|Repository Name|Saved Set|Repository Preference|'
    || 'Repository Format|Export Language|Transmission Option|Separate Files for Category Attributes|Additional Conditions|Additional Conditions (AND/OR)|'
    || 'Run As Manager Login|Repository Timeout (Minutes)|Email Attach Logs|Target Type|'
    || 'Target Path|Target Overwrite File|Target Email|Target Email Attach Logs|Target FTP|Target FTP Port|Target FTP User|Target FTP User Password|'
    || 'Target S3 Access Key|Target S3 Secret Key|Target S3 Is Role Based Auth|Target S3 Region|Target S3 Endpoint|Target S3 Bucket Name|'
    || 'Target Azure Connection String|Target Azure Container|' || dep;
  pro text := 'Promote Now|Scheduled Promotion|Next Promotion Datetime|Last Promotion Datetime|Promotion Timeout (Minutes)|Promotion Priority|'
    || 'Promotion Configuration Name|Promotion Staging Repository|Promotion Production Repository|Saved Set|Promotion Option|Promote Warnings|'
    || 'Promotion Skip Validation|' || dep;
begin
perform pg_temp.repo(961, 'Scheduled Imports', 'Import Name|' || imp);
perform pg_temp.repo(962, 'Scheduled Import Jobs', 'Import Job|Import Name|Import Status|Import Errors|Last Import Datetime|Last Submitted By|# Processed|'
  || '# Updated|# Created|# Deleted|# Errors|Job Log File|System Log File|System Log Directory|' || imp);
perform pg_temp.repo(963, 'Scheduled Exports', 'Export Name|' || exp);
perform pg_temp.repo(964, 'Scheduled Export Jobs', 'Export Job|Export Name|Export Status|Export Errors|Submitted By|# Processed|# Errors|# Exported|'
  || 'Export Execution Datetime|Last Export Update Datetime|Download Link|System Log Directory|System Log File|' || exp);
perform pg_temp.repo(965, 'Promotions', 'Promotion Name|' || pro);
perform pg_temp.repo(966, 'Promotion Jobs', 'Promotion Job|Promotion Name|Promotion Status|Promotion Errors|# Processed|# Errors|# Updated|' || pro);
perform pg_temp.repo(967, 'Package Promotions', 'ID|Package Name|Status|Package Level|Repository Name|Parent ID|Parent Link Relationship Name|'
  || 'Promote Warnings|Package Dependent|Display Attributes|Promotion Configuration Name|Promotion Attribute|Promotion Property|Update Package Errors|'
  || 'Promotion Raise Validation Level');
perform pg_temp.repo(968, 'Kit Staging', 'Kit ID|Description|Status|Package Errors');
perform pg_temp.repo(969, 'Kit Production', 'Kit ID|Description|Status');
perform pg_temp.repo(970, 'Part Staging', 'Part ID|Kit ID|Description|Status|Package Errors');
perform pg_temp.repo(971, 'Part Production', 'Part ID|Kit ID|Description|Status');
end $$;
alter table "Promotion Jobs" add column "Created" timestamp default now();
update B_FORMAT_ATTR set CODE_SET_ID = 902 where FORMAT_ATTR_ID = 97004;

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
perform pg_temp.item(96101, 961, '{"Import Name": "Daily Kits", "Status": "Active", "Scheduled Import": "Yes", "Next Import Datetime": "01/01/2000 00:00:00",
  "Schedule Type": "Days", "Schedule Period": "1", "Import Priority": "1", "Import Type": "Template", "Template Name": "Kit Template",
  "Repository Name": "Kit Staging", "Import File Name": "kits||CURRENT_DATETIMEyyyy||.csv", "Manager Login": "jsmith", "Lock Action": "Acquire and Free",
  "Lock Name": "sj-||Import Name||", "Dependent Operation Type": "Export", "Dependent Operation": "Kit List"}');
perform pg_temp.item(96102, 961, '{"Import Name": "Later Kits", "Status": "Active", "Scheduled Import": "Yes", "Next Import Datetime": "12/31/2999 00:00:00"}');
perform pg_temp.item(96103, 961, '{"Import Name": "Kit Descriptions", "Status": "Active", "Import Type": "Custom", "Manager Login": "jsmith"}');
perform pg_temp.item(96301, 963, '{"Export Name": "Kit List", "Status": "Active", "Export Now": "Yes", "Export Priority": "1", "Export Type": "View",
  "Export File Name": "kits.csv", "View SQL": "select \"Kit ID\", \"Description\" from \"Kit Staging\" order by 1", "Target Type": "Email",
  "Target Email": "||Manager Login||@example.com", "Manager Login": "jsmith", "Skip If Busy": "Yes", "Lock Action": "Acquire and Free", "Lock Name": "sj-kits"}');
perform pg_temp.item(96302, 963, '{"Export Name": "Kit Export", "Status": "Active", "Export Type": "Repository", "Repository Name": "Kit Staging",
  "Export File Name": "kit-export.txt", "Target Type": "File", "Target Path": "/tmp/services/export/out", "Target Overwrite File": "Yes"}');
perform pg_temp.item(96501, 965, '{"Promotion Name": "Kits", "Promote Now": "Yes", "Promotion Priority": "1", "Promotion Configuration Name": "Kit Promote",
  "Promotion Staging Repository": "Kit Staging", "Promotion Production Repository": "Kit Production", "Saved Set": "Kits to promote",
  "Promotion Option": "Valid", "Group Lock Action": "Attach and Free", "Group Lock Name": "sj-promote"}');
perform pg_temp.item(96701, 967, '{"ID": "1", "Package Name": "Kit", "Status": "Active", "Package Level": "0", "Repository Name": "Kit Staging",
  "Promotion Configuration Name": "Kit Promote", "Update Package Errors": "Yes"}');
perform pg_temp.item(96702, 967, '{"ID": "2", "Package Name": "Kit", "Status": "Active", "Package Level": "1", "Repository Name": "Part Staging",
  "Parent ID": "1", "Parent Link Relationship Name": "Kit Parts", "Promotion Configuration Name": "Part Promote", "Package Dependent": "Yes"}');
perform pg_temp.item(96801, 968, '{"Kit ID": "K1", "Description": "Drill kit", "Status": "New"}');
perform pg_temp.item(96802, 968, '{"Kit ID": "K2", "Description": "Garden kit", "Status": "New"}');
perform pg_temp.item(97001, 970, '{"Part ID": "P1", "Kit ID": "K1", "Description": "Drill", "Status": "New"}');
perform pg_temp.item(97002, 970, '{"Part ID": "P2", "Kit ID": "K1", "Description": "Bits", "Status": "Released"}');
perform pg_temp.item(97003, 970, '{"Part ID": "P3", "Kit ID": "K2", "Description": "Hose", "Status": "Broken"}');
end $$;
with s as (insert into B_SAVED_SET (NAME, MASTER_REPOSITORY_ID) values ('Kits to promote', 968) returning SAVED_SET_ID)
  insert into B_SAVED_SET_ITEM select SAVED_SET_ID, i from s, unnest(array[96801, 96802]) i;

\connect epx
create temp table sj_process as select PROCESS_ID from P_PROCESS where PROCESS_ID between 961 and 965
  or NAME in ('Scheduled Import Process', 'Scheduled Export Process', 'Scheduled Promote Process', 'Package Promotions', 'Kit Review');
delete from P_WORK_ITEM_PROPERTY where WORK_VERSION_ID in (select v.WORK_VERSION_ID from P_WORK_ITEM_VERSION v join P_WORK_ITEM w on w.WORK_ITEM_ID = v.WORK_ITEM_ID
  where w.PROCESS_ID in (select PROCESS_ID from sj_process));
delete from P_WORK_ITEM_VERSION where WORK_ITEM_ID in (select WORK_ITEM_ID from P_WORK_ITEM where PROCESS_ID in (select PROCESS_ID from sj_process));
delete from P_WORK_ITEM where PROCESS_ID in (select PROCESS_ID from sj_process);
delete from P_ACTIVITY where PROCESS_ID in (select PROCESS_ID from sj_process);
delete from P_PROCESS where PROCESS_ID in (select PROCESS_ID from sj_process);
drop table sj_process;
insert into P_PROCESS values (961, 'Scheduled Import Process'), (962, 'Scheduled Export Process'), (963, 'Scheduled Promote Process'), (964, 'Package Promotions'),
  (965, 'Kit Review');
insert into P_ACTIVITY (ACTIVITY_ID, PROCESS_ID, NAME, ACTIVITY_TYPE_CODE) values (9611, 961, 'Start', 0), (9621, 962, 'Start', 0), (9631, 963, 'Start', 0),
  (9641, 964, 'Start', 0), (9651, 965, 'Review', 8);
