-- Try data for stubs.Host (README, HostTest): repositories with items, users, groups, code sets, a workflow; at the end the repositories
-- and workflows that the other try files (loaded after this one) share.
-- Run on database epim after scripts/db-setup.sh; it switches to epx half-way. May be run again: it replaces its own rows.
set client_min_messages = warning;
create sequence if not exists scheduled_job_number;
-- the try files' repositories (replaced, with their items, saved sets and attribute properties) and items: functions of epim, defined here for all
create or replace function try_repo(id int, repoName text, attrs text) returns void language plpgsql as $$
declare a text; i int := 0;
begin
  execute format('drop table if exists %I', repoName);
  delete from B_MASTER_REPOSITORY_ITEM where REPOSITORY_ID = id or REPOSITORY_ID in (select MASTER_REPOSITORY_ID from B_MASTER_REPOSITORY where NAME = repoName);
  delete from B_SAVED_SET_ITEM where SAVED_SET_ID in (select SAVED_SET_ID from B_SAVED_SET where MASTER_REPOSITORY_ID = id);
  delete from B_SAVED_SET where MASTER_REPOSITORY_ID = id;
  delete from B_MASTER_REPOSITORY where MASTER_REPOSITORY_ID = id or NAME = repoName;
  delete from B_PROPERTY_VALUE where PROPERTY_ID in (select PROPERTY_ID from B_PROPERTY where OBJECT_TYPE = 'Bprofile' and OBJECT_ID = id);
  delete from B_PROPERTY where OBJECT_TYPE = 'Bprofile' and OBJECT_ID = id;
  delete from B_FORMAT_ATTR where PROFILE_ID = id;
  delete from B_PROFILE where PROFILE_ID = id;
  insert into B_PROFILE values (id, repoName);
  insert into B_MASTER_REPOSITORY values (id, repoName, id, repoName);
  execute format('create table %I ("InternalRecordId" bigint primary key, "Data_Last_Updated" timestamp default now())', repoName);
  foreach a in array string_to_array(attrs, '|') loop
    i := i + 1;
    insert into B_FORMAT_ATTR (FORMAT_ATTR_ID, PROFILE_ID, NAME, SEQUENCE_NUM, PKEY_SEQ_NUM) values (id * 100 + i, id, a, i, case when i = 1 then 1 else 0 end);
    -- job numbers are the host's auto-numbered attributes, job states default to New, timeouts are numbers
    execute format('alter table %I add column %I %s', repoName, a, case when a like '% Job' then 'bigint default nextval(''scheduled_job_number'')'
      when a like '%Timeout (Minutes)' then 'int' when a in ('Import Status', 'Export Status', 'Promotion Status') then 'text default ''New''' else 'text' end);
  end loop;
end $$;
-- an item (replaced): its key (the first attribute's value) in B_MASTER_REPOSITORY_ITEM, its values in the repository's table; vals is
-- a JSON object (attribute name to value, the others keep their defaults) or an array literal (all the values, in attribute order)
create or replace function try_item(id int, repoId int, vals text) returns void language plpgsql as $$
declare t text := (select NAME from B_MASTER_REPOSITORY where MASTER_REPOSITORY_ID = repoId); o json; k text; v text;
begin
  o := case when vals ~ '^\{\s*"[^"]*"\s*:' then vals::json else (select json_object_agg(NAME, (vals::text[])[SEQUENCE_NUM] order by SEQUENCE_NUM)
    from B_FORMAT_ATTR where PROFILE_ID = repoId) end;
  delete from B_MASTER_REPOSITORY_ITEM where ITEM_ID = id;
  execute format('delete from %I where "InternalRecordId" = $1', t) using id;
  insert into B_MASTER_REPOSITORY_ITEM (ITEM_ID, REPOSITORY_ID, PK_COL_1)
    values (id, repoId, o->>(select NAME from B_FORMAT_ATTR where PROFILE_ID = repoId and PKEY_SEQ_NUM = 1));
  execute format('insert into %I ("InternalRecordId") values ($1)', t) using id;
  for k, v in select * from json_each_text(o) loop
    execute format('update %I set %I = %L where "InternalRecordId" = $1', t, k, v) using id;
  end loop;
end $$;

do $$ begin
perform try_repo(901, 'Product Staging', 'SKU|Description|Price|Status|Category|Launch Date|Release Date');
perform try_repo(902, 'Product Production', 'SKU|Description|Price|Status|Category|Launch Date|Release Date');
perform try_repo(903, 'Automated Sort Spec', 'Sort Spec ID|Automated Sort Name|Parent Repository Name|Child Repository Name|Taxonomy Attribute Name|'
  || 'Sequence Attribute Name|Sort Tiebreaker Attribute Name|Sort Tiebreaker Direction|Sort Tiebreaker Data Type|Merge Spec Name|Max Sort Attributes|Dynamic Taxonomy Name');
perform try_repo(904, 'Automated Sort Node', 'Sort Node ID|Sort Spec ID|Taxonomy Node ID|Taxonomy Node Name');
perform try_repo(905, 'Configuration', 'Key|Value');
perform try_repo(906, 'CN_Registry', 'CN_ID|CN_Repository_Name|CN_Active|CN_Sequence|CN_Attribute_Name|CN_Update_Only|CN_Update_Attribute_Name|'
  || 'CN_Update_Attribute_Value|CN_Activity_Name|CN_Attribute_All_Action|CN_Attribute_Language|CN_Attribute_Log_Always|CN_Condition_Attribute_Name|'
  || 'CN_Condition_Attribute_Value|CN_Condition_Grouping|CN_Condition_Operator|CN_Create_Only|CN_Delete_Only|CN_Email_Body|CN_Email_Group|'
  || 'CN_Email_Subject|CN_Email_To|CN_External_Attributes_SQL|CN_Log_Changes|CN_Log_Group|CN_Log_In_Sync_Only|CN_Property_Name|CN_Property_Value|'
  || 'CN_Send_Email|CN_Send_MQ|CN_Send_Work_Item|CN_Transformation_Name|CN_Translation_Name|CN_Update_Group|CN_User_Name|CN_Validate_Record|'
  || 'CN_Work_Item_Group|CN_Workflow_Name|CN_Name');
end $$;

delete from B_CODE_SET_DETAIL where CODE_SET_ID in (901, 902);
delete from B_CODE_SET where CODE_SET_ID in (901, 902);
insert into B_CODE_SET values (901, 'Category'), (902, 'Product Status');
insert into B_CODE_SET_DETAIL (CODE_SET_ID, CODE, DESCRIPTION, SEQUENCE_NUM) values (901, 'TOOLS', 'Tools', 1), (901, 'GARDEN', 'Garden', 2),
  (902, 'New', 'New', 1), (902, 'Price Changed', 'Price Changed', 2), (902, 'Released', 'Released', 3);
update B_FORMAT_ATTR set CODE_SET_ID = 901 where PROFILE_ID in (901, 902) and NAME = 'Category';
update B_FORMAT_ATTR set CODE_SET_ID = 902 where PROFILE_ID in (901, 902) and NAME = 'Status';

do $$ begin
perform try_item(9011, 901, '{SKU-1001,Cordless drill,89.90,New,TOOLS,2024/03/01 00:00:00,2024/01/15 00:00:00}');
perform try_item(9012, 901, '{SKU-1002,Garden hose,19.90,New,GARDEN,2024/01/10 00:00:00,2024/02/01 00:00:00}');
perform try_item(9013, 901, '{SKU-1003,Hammer,12.50,Released,TOOLS,2023/06/01 00:00:00,2023/05/01 00:00:00}');
perform try_item(9021, 902, '{SKU-1003,Hammer,12.50,Released,TOOLS,2023/06/01 00:00:00,2023/05/01 00:00:00}');
perform try_item(9031, 903, '{SPEC-1,Tools by price}');
perform try_item(9032, 903, '{SPEC-2,Garden by name}');
perform try_item(9041, 904, '{NODE-1,SPEC-1,TN-1}');
perform try_item(9042, 904, '{NODE-2,SPEC-1}');
perform try_item(9043, 904, '{NODE-3,SPEC-2}');
perform try_item(9051, 905, '{email.digestMode,true}');
perform try_item(9061, 906, '{CN-1,Product Staging,Yes,1,Price,Yes,Status,Price Changed}');
end $$;

delete from B_GROUP_USER where USER_ID in (select USER_ID from B_USER where USER_ID in (901, 902, 903) or LOGIN in ('admin', 'jsmith', 'system'));
delete from B_USER where USER_ID in (901, 902, 903) or LOGIN in ('admin', 'jsmith', 'system');
delete from B_GROUP where GROUP_ID in (901, 902) or NAME in ('Administrators', 'Product Managers');
insert into B_USER (USER_ID, LOGIN, EMAIL, FIRST_NAME, LAST_NAME) values (901, 'admin', 'admin@example.com', 'Ada', 'Admin'),
  (902, 'jsmith', 'jsmith@example.com', 'John', 'Smith'), (903, 'system', 'system@example.com', 'System', 'User');
insert into B_GROUP values (901, 'Administrators'), (902, 'Product Managers');
insert into B_GROUP_USER values (901, 901), (901, 903), (902, 902);

-- a published table as the host's publication leaves it (PublishViaStoredProcedure calls the procedure named in PUB-CALLOUT-SP)
drop table if exists "Publish Product";
create table "Publish Product" ("SKU" text, "Description" text, "PUB-CALLOUT-SP" text);
insert into "Publish Product" values ('SKU-1001', 'Cordless drill', ''), ('SKU-1002', 'Garden hose', ''), ('SKU-1003', 'Hammer', '');

delete from "ServicesEmail";
insert into "ServicesEmail" (email_to, email_subject, email_body) values ('jsmith@example.com', 'Products changed', 'SKU-1001 changed'),
  ('jsmith@example.com', 'Products changed', 'SKU-1002 changed');

-- The repositories that several job families' try files (stubs/db/try/*.sql) use: defined here once, the families add their own rows.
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
  portal text := '|Vendor|Portal Status|Review Action|Internal Comment|Portal Pending Approval Submitted By|Portal Pending Approval Datetime|Portal Reviewed By|'
    || 'Portal Reviewed Datetime|Portal Modified By|Portal Modified Datetime|Portal Approved By|Portal Approved Datetime|Portal Requires Review Requested By|'
    || 'Portal Requires Review Datetime|Status';
begin
perform try_repo(961, 'Scheduled Imports', 'Import Name|Description|' || imp);
perform try_repo(962, 'Scheduled Import Jobs', 'Import Job|Import Name|Import Status|Import Errors|Last Import Datetime|Last Submitted By|# Processed|'
  || '# Updated|# Created|# Deleted|# Errors|Job Log File|System Log File|System Log Directory|Parameter1|' || imp);
perform try_repo(963, 'Scheduled Exports', 'Export Name|' || exp);
perform try_repo(964, 'Scheduled Export Jobs', 'Export Job|Export Name|Export Status|Export Errors|Submitted By|# Processed|# Errors|# Exported|'
  || 'Export Execution Datetime|Last Export Update Datetime|Download Link|System Log Directory|System Log File|Parameter1|Parameter2|Parameter3|Parameter4|'
  || 'Parameter5|' || exp);
perform try_repo(965, 'Promotions', 'Promotion Name|' || pro);
perform try_repo(966, 'Promotion Jobs', 'Promotion Job|Promotion Name|Promotion Status|Promotion Errors|# Processed|# Errors|# Updated|' || pro);
perform try_repo(915, 'CN_Log', 'CN_Log_ID|CN_Change_ID|CN_Registry_ID|CN_Repository_Name|CN_Internal_Record_ID|CN_Attribute_Name|CN_Attribute_Language|'
  || 'CN_Old_Value|CN_New_Value|CN_Changed_By|CN_Action|CN_Changed_Datetime|CN_PK1|CN_PK2|CN_PK3|CN_PK4|CN_PK5|Created');
perform try_repo(4712, 'CN_Translation_Registry', 'CN_ID|CN_Translation_Name|CN_Active|CN_Sequence|CN_Attribute_Name|CN_Attribute_Language|'
  || 'CN_Translate_Language|CN_Translate_Language_Attribute_Name|CN_Translate_Language_Attribute_Delimiter|CN_Request_In_Sync_Only|'
  || 'CN_Attribute_Selection|CN_Attribute_Profile_Property|CN_Repository_Name|CN_Descriptive_Attribute_Name|CN_Import_Template_Name');
perform try_repo(916, 'Automated Sort Attribute', 'Attribute ID|Taxonomy Node ID|Attribute Name|SequenceNum|Sort Attribute ID');
perform try_repo(917, 'Automated Sort Group', 'Group ID|Attribute ID|Group Name|SequenceNum|Sort Sequence|Field Type|Sort Direction|Field Value|Sort Group ID');
perform try_repo(920, 'Publication Merge Spec', 'Merge Spec ID|Merge Spec Name|Dynamic Repository Name|Dynamic Repository Short Name|Dynamic Taxonomy Name|'
  || 'Dynamic Starting Element|Taxonomy Attribute Name');
perform try_repo(921, 'Publication Merge Node', 'Merge Node ID|Merge Spec ID|Taxonomy Node ID|Taxonomy Node Name|SequenceNum');
perform try_repo(922, 'Publication Merge Attribute', 'Merge Attribute ID|Taxonomy Node ID|Dynamic Attribute Name|Display Name|Publication Element Name|SequenceNum');
perform try_repo(925, 'Portal_Changes', 'Portal Send Id|Portal Send Datetime|Portal Send Level|Portal Send Message|Portal Pending Approval Submitted By|'
  || 'Portal Member|Repository Name');
perform try_repo(4709, 'DAMLink', 'DAMLink ID|RepositoryName|PK1|Image Context|Image Priority|Created|FileName|Image Caption|RepositoryId|DAMStatus|'
  || 'Link ID|Description' || portal);
perform try_repo(4710, 'DAMMaster', 'FileName|Original FileName|Description|Image Ready' || portal || '|FilePath|FileExtension');
end $$;
alter table "Promotion Jobs" add column "Created" timestamp default now();
-- the host's DAMLink view names these columns by the attributes' restricted names
update B_FORMAT_ATTR set RESTRICTED_NAME = replace(NAME, ' ', '_') where PROFILE_ID = 4709 and NAME in ('Image Context', 'Image Priority');
alter table "DAMLink" add column "Image_Context" text generated always as ("Image Context") stored,
  add column "Image_Priority" text generated always as ("Image Priority") stored;
-- the portal's attributes of DAMLink and DAMMaster: the vendor edits the Description, is named by Vendor, the staff comment in Internal Comment
delete from B_PROPERTY_VALUE where PROPERTY_ID in (select PROPERTY_ID from B_PROPERTY where OBJECT_TYPE = 'Bprofile' and OBJECT_ID in (4709, 4710));
delete from B_PROPERTY where OBJECT_TYPE = 'Bprofile' and OBJECT_ID in (4709, 4710);
with p as (insert into B_PROPERTY (OBJECT_ID, OBJECT_TYPE, PROPERTY_NAME) select r, 'Bprofile', n from unnest(array[4709, 4710]) r,
    unnest(array['IsPortalEditable', 'IsPortalMemberIdentifier', 'IsInternalComment']) n returning PROPERTY_ID, OBJECT_ID, PROPERTY_NAME)
  insert into B_PROPERTY_VALUE select PROPERTY_ID, FORMAT_ATTR_ID, 'true' from p join B_FORMAT_ATTR f on f.PROFILE_ID = p.OBJECT_ID
    and f.NAME = case PROPERTY_NAME when 'IsPortalEditable' then 'Description' when 'IsPortalMemberIdentifier' then 'Vendor' else 'Internal Comment' end;

\connect epx
delete from S_USER where USER_ID in (901, 902) or LOGIN in ('admin', 'jsmith');
insert into S_USER (USER_ID, LOGIN, FIRST_NAME, LAST_NAME, VALID_IND, DELETED_IND) values (901, 'admin', 'Ada', 'Admin', 1, 0), (902, 'jsmith', 'John', 'Smith', 1, 0);
delete from P_WORK_ITEM_PROPERTY where WORK_VERSION_ID = 901;
delete from P_WORK_ITEM_VERSION where WORK_ITEM_ID = 901;
delete from P_WORK_ITEM where WORK_ITEM_ID = 901;
delete from P_ACTIVITY_PROPERTY where ACTIVITY_ID in (901, 902);
delete from P_ACTIVITY where PROCESS_ID = 901;
delete from P_PROCESS where PROCESS_ID = 901 or NAME = 'Product Review';
insert into P_PROCESS values (901, 'Product Review');
insert into P_ACTIVITY (ACTIVITY_ID, PROCESS_ID, NAME) values (901, 901, 'Start'), (902, 901, 'Mark Reviewed');
insert into P_ACTIVITY_PROPERTY values (902, 'calloutBicClass', 'com.mitevan.services.calloutbic.SetProperties'),
  (902, 'input_inOutName0', 'review.status'), (902, 'input_inOutValue0', 'Reviewed %sku% by %reviewer%');
insert into P_WORK_ITEM (WORK_ITEM_ID, PROCESS_ID, CREATED_BY) values (901, 901, 902);
insert into P_WORK_ITEM_VERSION (WORK_VERSION_ID, WORK_ITEM_ID, ACTIVITY_ID, OWNER_USER_ID) values (901, 901, 902, 902);
insert into P_WORK_ITEM_PROPERTY (WORK_VERSION_ID, PROPERTY_KEY, PROPERTY_VALUE) values (901, 'sku', 'SKU-1001'), (901, 'reviewer', 'jsmith');
-- the workflows the scheduled jobs start
delete from P_WORK_ITEM_PROPERTY where WORK_VERSION_ID in (select v.WORK_VERSION_ID from P_WORK_ITEM_VERSION v join P_WORK_ITEM w on w.WORK_ITEM_ID = v.WORK_ITEM_ID
  where w.PROCESS_ID between 961 and 963);
delete from P_WORK_ITEM_VERSION where WORK_ITEM_ID in (select WORK_ITEM_ID from P_WORK_ITEM where PROCESS_ID between 961 and 963);
delete from P_WORK_ITEM where PROCESS_ID between 961 and 963;
delete from P_ACTIVITY where PROCESS_ID between 961 and 963;
delete from P_PROCESS where PROCESS_ID between 961 and 963 or NAME in ('Scheduled Import Process', 'Scheduled Export Process', 'Scheduled Promote Process');
insert into P_PROCESS values (961, 'Scheduled Import Process'), (962, 'Scheduled Export Process'), (963, 'Scheduled Promote Process');
insert into P_ACTIVITY (ACTIVITY_ID, PROCESS_ID, NAME, ACTIVITY_TYPE_CODE) values (9611, 961, 'Start', 0), (9621, 962, 'Start', 0), (9631, 963, 'Start', 0);
