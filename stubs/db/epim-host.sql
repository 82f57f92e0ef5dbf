-- Stands in for the host's own tables in the epim database (only the columns the services use).
-- Repository data: one table per repository, named after it, with "InternalRecordId" and one column per attribute.
create table B_PROFILE (PROFILE_ID serial primary key, NAME varchar(255));
create table B_MASTER_REPOSITORY (MASTER_REPOSITORY_ID serial primary key, NAME varchar(255), PROFILE_ID int, TAB_NAME varchar(255));
create table B_MASTER_REPOSITORY_ITEM (ITEM_ID serial primary key, REPOSITORY_ID int, PK_COL_1 varchar(255), PK_COL_2 varchar(255),
  PK_COL_3 varchar(255), PK_COL_4 varchar(255), PK_COL_5 varchar(255), HAS_ERROR_IND int default 0, VALIDATION_LEVEL_IND int default 0,
  WORKFLOW_STATE int, CREATION_DATETIME timestamp default now(), ATTR_LAST_UPDATE_DATETIME timestamp default now());
create table B_FORMAT_ATTR (FORMAT_ATTR_ID serial primary key, PROFILE_ID int, NAME varchar(255), RESTRICTED_NAME varchar(255), CODE_SET_ID int,
  SEQUENCE_NUM int, PKEY_SEQ_NUM int, MULTI_LANG_SUPPORT_IND int default 0, STATIC_IND int default 0, REPEATABLE_IND int default 0, REPEAT_SEPARATOR varchar(10));
create table B_CODE_SET (CODE_SET_ID serial primary key, NAME varchar(255));
create table B_CODE_SET_DETAIL (CODE_SET_DETAIL_ID serial primary key, CODE_SET_ID int, CODE varchar(255), DESCRIPTION varchar(1000),
  PARENT_CODE varchar(255), SEQUENCE_NUM int, NAVIGATION_ELEMENT_IND int default 0, OWNER varchar(255), USER_GROUP_IND int default 0);
create table B_PROPERTY (PROPERTY_ID serial primary key, OBJECT_ID int, OBJECT_TYPE varchar(50), PROPERTY_NAME varchar(255));
create table B_PROPERTY_VALUE (PROPERTY_ID int, OBJECT_ID int, PROPERTY_VALUE text);
create table B_DYN_ASSOC (DYN_ASSOC_ID serial primary key, NAME varchar(255));
create table B_DYN_ASSOC_ATTR_MAP (DYN_ASSOC_ATTR_MAP_ID serial primary key, DYN_ASSOC_ID int, FORMAT_ATTR_ID int, CODE_SET_DETAIL_CODE varchar(255), SEQUENCE_NUM int);
create table B_DAAM_SEQUENCE (DYN_ASSOC_ATTR_MAP_ID int, SEQ_NUM int);
create table B_USER (USER_ID serial primary key, LOGIN varchar(255), EMAIL varchar(255), FIRST_NAME varchar(255), LAST_NAME varchar(255),
  MIDDLE_NAME varchar(255), COMPANY_NAME varchar(255), CREATION_DATETIME timestamp default now(), LAST_UPDATE_DATETIME timestamp);
create table B_GROUP (GROUP_ID serial primary key, NAME varchar(255));
create table B_GROUP_USER (GROUP_ID int, USER_ID int);
create table B_LANGUAGE (EXTENSION varchar(10), ACTIVE_IND int default 1, DEFAULT_IND int default 0, SEQUENCE_NUM int);
create table B_SERVER_PROPERTY (PROPERTY_KEY varchar(255), PROPERTY_VALUE text);
insert into B_SERVER_PROPERTY values ('WebServerDataCacheCleanTimestamp', to_char(now(), 'YYYY-MM-DD HH24:MI:SS'));
create table B_SAVED_SET (SAVED_SET_ID serial primary key, NAME varchar(255));
create table B_SAVED_SET_ITEM (SAVED_SET_ID int, ITEM_ID int);
create table B_REPOSITORY_ITEM_HISTORY (REPOSITORY_ITEM_HISTORY_ID serial primary key, ITEM_ID int);
create table B_WORK_ITEM (WORK_ITEM_ID int primary key);
create table B_WORK_ITEM_VERSION (WORK_ITEM_VERSION_ID int primary key, WORK_ITEM_ID int, PROCESS_ID int, ACTIVITY_ID int,
  TASK_NAME varchar(255), STATUS int default 0, REPOSITORY_ID int);
create table B_WORK_ITEM_VERSION_ITEM (WORK_ITEM_VERSION_ITEM_ID serial primary key, WORK_ITEM_VERSION_ID int, ITEM_ID int, STATUS int default 0);
create table B_JOB (JOB_ID serial primary key, STATUS int default 0);
create table B_IMPORT_CONFIG (IMPORT_CONFIG_ID serial primary key, NAME varchar(255), REPOSITORY_REPLACEMENT_IND int default 0);
create table B_IMPORT_CONFIG_DETAIL (IMPORT_CONFIG_DETAIL_ID serial primary key, IMPORT_CONFIG_ID int);
create table B_IMPORT_CONFIG_COLUMN (IMPORT_CONFIG_DETAIL_ID int, SOURCE_COLUMN_NAME varchar(255));
create table B_PUB_CONTEXT (PUB_CONTEXT_ID serial primary key, NAME varchar(255), TYPE_CODE int);
create table B_PUB_CONTEXT_MAP_REP (PUB_CONTEXT_MAP_REP_ID serial primary key, PUB_CONTEXT_ID int);
create table B_PUB_XML_ATTR (PUB_CONTEXT_MAP_REP_ID int, FORMAT_ATTR_ID int, COLUMN_POSITION int);
create table B_TRANSMISSION_OPTION (TRANSMISSION_OPTION_ID serial primary key, NAME varchar(255));
create table B_LINK_RELATIONSHIP (LINK_RELATIONSHIP_ID serial primary key, NAME varchar(255), PARENT_REPOSITORY_ID int);
create table B_LINK_JOIN_CONDITION (LINK_RELATIONSHIP_ID int, PARENT_FORMAT_ATTR_ID int, CHILD_FORMAT_ATTR_ID int);
create table B_LINK_CHILD_REPOSITORY (LINK_RELATIONSHIP_ID int, CHILD_REPOSITORY_ID int);

-- The host's DAM jobs: a new B_JOB row (STATUS 0 = running, 1 = done) for the DAM job controller to run.
create function "DAM_CreateJob_ImageReport"(serverName text) returns table(job_id int) language sql as
$$ insert into B_JOB(STATUS) values (0) returning JOB_ID $$;
-- One job per scheduled import in the comma list; returns the job ids joined with ':'.
create function "DAM_CreateJob_RegenerateVariant"(scheduledImports text, serverName text) returns table(job_ids text) language plpgsql as $$
declare ids text[] := '{}'; s text; id int;
begin
  foreach s in array string_to_array(scheduledImports, ',') loop
    insert into B_JOB(STATUS) values (0) returning JOB_ID into id;
    ids := ids || id::text;
  end loop;
  return query select array_to_string(ids, ':');
end $$;
