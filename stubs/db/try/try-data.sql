-- Try data for stubs.Host (README, HostTest): repositories with items, users, groups, code sets, a workflow.
-- Run on database epim after scripts/db-setup.sh; it switches to epx half-way. May be run again: it replaces its own rows.
set client_min_messages = warning;
create function pg_temp.repo(id int, repoName text, attrs text) returns void language plpgsql as $$
declare a text; i int := 0;
begin
  execute format('drop table if exists %I', repoName);
  delete from B_MASTER_REPOSITORY_ITEM where REPOSITORY_ID in (select MASTER_REPOSITORY_ID from B_MASTER_REPOSITORY where MASTER_REPOSITORY_ID = id or NAME = repoName);
  delete from B_MASTER_REPOSITORY where MASTER_REPOSITORY_ID = id or NAME = repoName;
  delete from B_FORMAT_ATTR where PROFILE_ID = id;
  delete from B_PROFILE where PROFILE_ID = id;
  insert into B_PROFILE values (id, repoName);
  insert into B_MASTER_REPOSITORY values (id, repoName, id, repoName);
  execute format('create table %I ("InternalRecordId" bigint primary key, "Data_Last_Updated" timestamp default now())', repoName);
  foreach a in array string_to_array(attrs, '|') loop
    i := i + 1;
    insert into B_FORMAT_ATTR (FORMAT_ATTR_ID, PROFILE_ID, NAME, SEQUENCE_NUM, PKEY_SEQ_NUM) values (id * 100 + i, id, a, i, case when i = 1 then 1 else 0 end);
    execute format('alter table %I add column %I text', repoName, a);
  end loop;
end $$;
-- an item: its key (the first value) in B_MASTER_REPOSITORY_ITEM, its values in the repository's table, in attribute order
create function pg_temp.item(id int, repoId int, vals text[]) returns void language plpgsql as $$
declare t text := (select NAME from B_MASTER_REPOSITORY where MASTER_REPOSITORY_ID = repoId); a record;
begin
  insert into B_MASTER_REPOSITORY_ITEM (ITEM_ID, REPOSITORY_ID, PK_COL_1) values (id, repoId, vals[1]);
  execute format('insert into %I ("InternalRecordId") values ($1)', t) using id;
  for a in select NAME, SEQUENCE_NUM from B_FORMAT_ATTR where PROFILE_ID = repoId loop
    execute format('update %I set %I = $1 where "InternalRecordId" = $2', t, a.NAME) using vals[a.SEQUENCE_NUM], id;
  end loop;
end $$;

do $$ begin
perform pg_temp.repo(901, 'Product Staging', 'SKU|Description|Price|Status|Category|Launch Date|Release Date');
perform pg_temp.repo(902, 'Product Production', 'SKU|Description|Price|Status|Category|Launch Date|Release Date');
perform pg_temp.repo(903, 'Automated Sort Spec', 'Sort Spec ID|Automated Sort Name');
perform pg_temp.repo(904, 'Automated Sort Node', 'Sort Node ID|Sort Spec ID');
perform pg_temp.repo(905, 'Configuration', 'Key|Value');
perform pg_temp.repo(906, 'CN_Registry', 'CN_ID|CN_Repository_Name|CN_Active|CN_Sequence|CN_Attribute_Name|CN_Update_Only|CN_Update_Attribute_Name|'
  || 'CN_Update_Attribute_Value|CN_Activity_Name|CN_Attribute_All_Action|CN_Attribute_Language|CN_Attribute_Log_Always|CN_Condition_Attribute_Name|'
  || 'CN_Condition_Attribute_Value|CN_Condition_Grouping|CN_Condition_Operator|CN_Create_Only|CN_Delete_Only|CN_Email_Body|CN_Email_Group|'
  || 'CN_Email_Subject|CN_Email_To|CN_External_Attributes_SQL|CN_Log_Changes|CN_Log_Group|CN_Log_In_Sync_Only|CN_Property_Name|CN_Property_Value|'
  || 'CN_Send_Email|CN_Send_MQ|CN_Send_Work_Item|CN_Transformation_Name|CN_Translation_Name|CN_Update_Group|CN_User_Name|CN_Validate_Record|'
  || 'CN_Work_Item_Group|CN_Workflow_Name');
end $$;

delete from B_CODE_SET_DETAIL where CODE_SET_ID in (901, 902);
delete from B_CODE_SET where CODE_SET_ID in (901, 902);
insert into B_CODE_SET values (901, 'Category'), (902, 'Product Status');
insert into B_CODE_SET_DETAIL (CODE_SET_ID, CODE, DESCRIPTION, SEQUENCE_NUM) values (901, 'TOOLS', 'Tools', 1), (901, 'GARDEN', 'Garden', 2),
  (902, 'New', 'New', 1), (902, 'Price Changed', 'Price Changed', 2), (902, 'Released', 'Released', 3);
update B_FORMAT_ATTR set CODE_SET_ID = 901 where PROFILE_ID in (901, 902) and NAME = 'Category';
update B_FORMAT_ATTR set CODE_SET_ID = 902 where PROFILE_ID in (901, 902) and NAME = 'Status';

do $$ begin
perform pg_temp.item(9011, 901, '{SKU-1001,Cordless drill,89.90,New,TOOLS,2024/03/01 00:00:00,2024/01/15 00:00:00}');
perform pg_temp.item(9012, 901, '{SKU-1002,Garden hose,19.90,New,GARDEN,2024/01/10 00:00:00,2024/02/01 00:00:00}');
perform pg_temp.item(9013, 901, '{SKU-1003,Hammer,12.50,Released,TOOLS,2023/06/01 00:00:00,2023/05/01 00:00:00}');
perform pg_temp.item(9021, 902, '{SKU-1003,Hammer,12.50,Released,TOOLS,2023/06/01 00:00:00,2023/05/01 00:00:00}');
perform pg_temp.item(9031, 903, '{SPEC-1,Tools by price}');
perform pg_temp.item(9032, 903, '{SPEC-2,Garden by name}');
perform pg_temp.item(9041, 904, '{NODE-1,SPEC-1}');
perform pg_temp.item(9042, 904, '{NODE-2,SPEC-1}');
perform pg_temp.item(9043, 904, '{NODE-3,SPEC-2}');
perform pg_temp.item(9051, 905, '{email.digestMode,true}');
perform pg_temp.item(9061, 906, '{CN-1,Product Staging,Yes,1,Price,Yes,Status,Price Changed}');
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
