-- Try data for the SQL and workflow callout BICs (SqlAndWorkflowCalloutBicTest); load after try-data.sql. May be run again: it replaces its own rows.
set client_min_messages = warning;
do $$ declare a text; i int := 0;
begin
  drop table if exists "CB Products";
  delete from B_MASTER_REPOSITORY_ITEM where REPOSITORY_ID = 981;
  delete from B_MASTER_REPOSITORY where MASTER_REPOSITORY_ID = 981 or NAME = 'CB Products';
  delete from B_FORMAT_ATTR where PROFILE_ID = 981;
  delete from B_PROFILE where PROFILE_ID = 981;
  insert into B_PROFILE values (981, 'CB Products');
  insert into B_MASTER_REPOSITORY values (981, 'CB Products', 981, 'CB Products');
  create table "CB Products" ("InternalRecordId" bigint primary key, "Data_Last_Updated" timestamp default now());
  foreach a in array array['SKU', 'Description', 'Price', 'Status'] loop
    i := i + 1;
    insert into B_FORMAT_ATTR (FORMAT_ATTR_ID, PROFILE_ID, NAME, SEQUENCE_NUM, PKEY_SEQ_NUM, CODE_SET_ID) values (98100 + i, 981, a, i, case when i = 1 then 1 else 0 end,
      case when a = 'Status' then 902 end);
    execute format('alter table "CB Products" add column %I text', a);
  end loop;
end $$;
insert into B_MASTER_REPOSITORY_ITEM (ITEM_ID, REPOSITORY_ID, PK_COL_1) values (98101, 981, 'SKU-1003'), (98102, 981, 'SKU-1004');
insert into "CB Products" ("InternalRecordId", "SKU", "Description", "Price", "Status") values (98101, 'SKU-1003', 'Old hammer', '12.50', 'Released'),
  (98102, 'SKU-1004', 'Saw', '30.00', 'Bogus');
delete from B_IMPORT_CONFIG where NAME = 'CB Import';
insert into B_IMPORT_CONFIG (NAME) values ('CB Import');
delete from B_GROUP_USER where USER_ID in (981, 982, 983) or GROUP_ID in (981, 982, 983);
delete from B_USER where USER_ID in (981, 982, 983) or LOGIN in ('cb_user', 'cb_sync', 'cb_stale');
delete from B_GROUP where GROUP_ID in (981, 982, 983) or NAME in ('CB Editors', 'CB Reviewers', 'CB Mailing');
insert into B_USER (USER_ID, LOGIN, EMAIL, FIRST_NAME, LAST_NAME) values (981, 'cb_user', 'cb_user@example.com', 'Cora', 'User'),
  (982, 'cb_sync', 'cb_sync@example.com', 'Sid', 'Sync'), (983, 'cb_stale', 'cb_stale@example.com', 'Stan', 'Stale');
insert into B_GROUP values (981, 'CB Editors'), (982, 'CB Reviewers'), (983, 'CB Mailing');
insert into B_GROUP_USER values (981, 981), (981, 982), (981, 983), (983, 982), (983, 983);
delete from B_WORK_ITEM_VERSION_ITEM where WORK_ITEM_VERSION_ID = 9831;
delete from B_WORK_ITEM_VERSION where WORK_ITEM_ID in (9831, 9832);
delete from B_WORK_ITEM where WORK_ITEM_ID in (9831, 9832);
insert into B_WORK_ITEM values (9831), (9832);
insert into B_WORK_ITEM_VERSION (WORK_ITEM_VERSION_ID, WORK_ITEM_ID) values (9831, 9831), (9832, 9832);
insert into B_WORK_ITEM_VERSION_ITEM (WORK_ITEM_VERSION_ID, ITEM_ID) values (9831, 9011);
-- the snapshot table of Scheduled Import Jobs (try-data.sql): F_<attribute id> columns of Parameter1 and Import Status
drop table if exists B_SNAPSHOT_962;
create table B_SNAPSHOT_962 (ITEM_ID bigint, F_96215 text, F_96203 text);
insert into B_SNAPSHOT_962 values (1, 'cb-uuid-1', 'Completed'), (2, 'cb-uuid-2', 'Running');

\connect epx
delete from P_ROLE_MEMBER where OWNER_ROLE_ID in (981, 982);
delete from P_ROLE where ROLE_ID in (981, 982);
delete from S_USER where USER_ID = 983 or LOGIN in ('cb_user', 'cb_sync', 'cb_stale');
insert into P_ROLE (ROLE_ID, NAME, ROLE_TYPE_CODE) values (981, 'CB Editors', 3), (982, 'CB Reviewers', 3);
insert into S_USER (USER_ID, LOGIN, FIRST_NAME, LAST_NAME, VALID_IND, DELETED_IND) values (983, 'cb_stale', 'Stan', 'Stale', 1, 0);
insert into P_ROLE_MEMBER (MEMBER_ID, OWNER_ROLE_ID, USER_ID) values (981, 982, 983);
delete from P_WORK_ITEM_PROPERTY where WORK_VERSION_ID in (select v.WORK_VERSION_ID from P_WORK_ITEM_VERSION v join P_WORK_ITEM w on w.WORK_ITEM_ID = v.WORK_ITEM_ID
  where w.PROCESS_ID between 981 and 983);
delete from P_WORK_ITEM_VERSION where WORK_ITEM_ID in (select WORK_ITEM_ID from P_WORK_ITEM where PROCESS_ID between 981 and 983);
delete from P_WORK_ITEM where PROCESS_ID between 981 and 983;
delete from P_ACTIVITY_PROPERTY where ACTIVITY_ID between 981 and 986;
delete from P_ACTIVITY where PROCESS_ID between 981 and 983;
delete from P_PROCESS where PROCESS_ID between 981 and 983 or NAME in ('Callout Review', 'Workflow Notification', 'CB Purge');
delete from P_WORK_ITEM_FIELD where PARENT_TYPE_ID = 'CB-FORM';
delete from P_WORK_ITEM_TYPE where TYPE_ID = 'CB-FORM';
insert into P_PROCESS values (981, 'Callout Review'), (982, 'Workflow Notification'), (983, 'CB Purge');
insert into P_ACTIVITY (ACTIVITY_ID, PROCESS_ID, NAME) values (981, 981, 'Start'), (982, 981, 'Submit'), (983, 981, 'Check Submission'), (984, 981, 'Split'),
  (985, 982, 'Start'), (986, 983, 'End');
insert into P_WORK_ITEM_TYPE values ('CB-FORM', 'Change Request');
insert into P_WORK_ITEM_FIELD (PARENT_TYPE_ID, FIELD_KEY, DEFAULT_LABEL, DEFAULT_REQUIRED_IND) values ('CB-FORM', 'sku', 'SKU', 1), ('CB-FORM', 'reason', 'Reason', 1),
  ('CB-FORM', 'note', 'Note', 0);
insert into P_ACTIVITY_PROPERTY values (982, 'P_WORKITEM_ENABLE_PIM_TASK_WORK_ITEM_TYPE', 'CB-FORM'),
  (983, 'calloutBicClass', 'com.mitevan.services.calloutbic.ValidateSubmissionForm'), (983, 'input_activityName', 'Submit'),
  (983, 'output_isSubmissionValid', 'valid'), (983, 'output_submissionErrors', 'errors'),
  (984, 'calloutBicClass', 'com.mitevan.services.calloutbic.SplitWorkItem'), (984, 'input_userLogin', 'jsmith'), (984, 'input_repositoryName', 'Product Staging'),
  (984, 'input_ID', '%ids%'), (984, 'input_idName', 'ids'), (984, 'input_activityName', 'Start'), (984, 'output_itemIds', 'ids'), (984, 'output_isSplit', 'split');
insert into P_WORK_ITEM (WORK_ITEM_ID, PROCESS_ID, STATUS_CODE, LAST_UPDATE_DATETIME) values (9831, 983, 4, now() - interval '2 days'),
  (9832, 983, 4, now()), (9833, 983, 0, now() - interval '2 days');
insert into P_WORK_ITEM_VERSION (WORK_VERSION_ID, WORK_ITEM_ID, ACTIVITY_ID) values (9831, 9831, 986), (9832, 9832, 986), (9833, 9833, 986);
insert into P_WORK_ITEM_PROPERTY (WORK_VERSION_ID, PROPERTY_KEY, PROPERTY_VALUE) values (9831, 'sku', 'SKU-1001');
