-- Try data of the microservice endpoints (002 RPCTest): SQL_Registry queries, records, a scheduled import, workflows; loaded after try-data.sql. May be run again: it replaces its own rows.
set client_min_messages = warning;
delete from SQL_Registry where Query_Name like 'ep-%';
insert into SQL_Registry values ('ep-prices', 'select "SKU", "Price" from "Product Staging" where "Category" = ''||category||'' order by 1', 'EPIM', 'Administrators'),
  ('ep-users', 'select LOGIN from B_USER order by 1', 'EPIM', 'Product Managers');

drop table if exists "Endpoint Items";
delete from B_MASTER_REPOSITORY where MASTER_REPOSITORY_ID = 1202 or NAME = 'Endpoint Items';
delete from B_FORMAT_ATTR where PROFILE_ID = 1202;
delete from B_PROFILE where PROFILE_ID = 1202;
insert into B_PROFILE values (1202, 'Endpoint Items');
insert into B_MASTER_REPOSITORY values (1202, 'Endpoint Items', 1202, 'Endpoint Items');
insert into B_FORMAT_ATTR (FORMAT_ATTR_ID, PROFILE_ID, NAME, SEQUENCE_NUM, PKEY_SEQ_NUM) values (120201, 1202, 'Code', 1, 1), (120202, 1202, 'Name', 2, 0);
create table "Endpoint Items" ("InternalRecordId" bigint primary key, "Data_Last_Updated" timestamp default now(), "Code" text, "Name" text);
delete from B_MASTER_REPOSITORY_ITEM where REPOSITORY_ID = 1202;
insert into B_MASTER_REPOSITORY_ITEM (ITEM_ID, REPOSITORY_ID, PK_COL_1) values (12021, 1202, 'E1'), (12022, 1202, 'E2');
insert into "Endpoint Items" ("InternalRecordId", "Code", "Name") values (12021, 'E1', 'Widget'), (12022, 'E2', 'Gadget');
delete from B_MASTER_REPOSITORY_ITEM where ITEM_ID = 12001 or ITEM_ID in (select "InternalRecordId" from "Scheduled Import Jobs" where "Import Name" = 'Endpoint Import');
delete from "Scheduled Import Jobs" where "Import Name" = 'Endpoint Import';
delete from "Scheduled Imports" where "InternalRecordId" = 12001;
insert into B_MASTER_REPOSITORY_ITEM (ITEM_ID, REPOSITORY_ID, PK_COL_1) values (12001, 961, 'Endpoint Import');
insert into "Scheduled Imports" ("InternalRecordId", "Import Name", "Description") values (12001, 'Endpoint Import', 'Prices ImportWidget=[endpoints]');

\connect epx
-- the work items of the launched import, and a review workflow with one work item on a record
create temp table ep_wv as select WORK_VERSION_ID, WORK_ITEM_ID from P_WORK_ITEM_VERSION where ACTIVITY_ID in (12011, 12012) or WORK_VERSION_ID in
  (select WORK_VERSION_ID from P_WORK_ITEM_PROPERTY where PROPERTY_KEY = 'Import Name' and PROPERTY_VALUE = 'Endpoint Import');
delete from P_WORK_ITEM_PROPERTY where WORK_VERSION_ID in (select WORK_VERSION_ID from ep_wv);
delete from P_WORK_ITEM_VERSION where WORK_VERSION_ID in (select WORK_VERSION_ID from ep_wv);
delete from P_WORK_ITEM where WORK_ITEM_ID in (select WORK_ITEM_ID from ep_wv) or PROCESS_ID = 1201;
delete from P_ACTIVITY where PROCESS_ID = 1201;
delete from P_PROCESS where PROCESS_ID = 1201 or NAME = 'Endpoint Review';
insert into P_PROCESS values (1201, 'Endpoint Review');
insert into P_ACTIVITY (ACTIVITY_ID, PROCESS_ID, NAME, ACTIVITY_TYPE_CODE) values (12011, 1201, 'Start', 0), (12012, 1201, 'Review', 8);
insert into P_WORK_ITEM (WORK_ITEM_ID, PROCESS_ID, CREATED_BY) values (1201, 1201, 902);
insert into P_WORK_ITEM_VERSION (WORK_VERSION_ID, WORK_ITEM_ID, ACTIVITY_ID, OWNER_USER_ID) values (1201, 1201, 12012, 901);
insert into P_WORK_ITEM_PROPERTY (WORK_VERSION_ID, PROPERTY_KEY, PROPERTY_VALUE) values (1201, 'itemIds', '9012'), (1201, 'repositoryFriendlyName', 'Product Staging');
