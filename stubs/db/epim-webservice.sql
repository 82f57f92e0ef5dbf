-- Stands in for the host: what its web service (com.mitevan.epim.webservice) keeps beyond epim-host.sql.
alter table B_FORMAT_ATTR add column if not exists DATA_TYPE varchar(255) default 'VARCHAR';
alter table B_SAVED_SET add column if not exists MASTER_REPOSITORY_ID int;
alter table B_SAVED_SET add column if not exists SHARED_IND int default 0;
alter table B_SAVED_SET add column if not exists USER_ID int;
alter table B_LANGUAGE add column if not exists LANGUAGE_ID serial;
alter table B_LANGUAGE add column if not exists NAME varchar(255);
-- an item's values after each change, as JSON (row_to_json of the repository's table)
alter table B_REPOSITORY_ITEM_HISTORY add column if not exists ITEM_VALUES text;
-- a host job: STATUS 1 running, 2 completed, 3 error; its counts, file and log (file names in the job type's folder of host.properties)
alter table B_JOB add column if not exists JOB_TYPE varchar(255);
alter table B_JOB add column if not exists JOB_DATE timestamp default now();
alter table B_JOB add column if not exists FILE_NAME varchar(255);
alter table B_JOB add column if not exists LOG_FILE varchar(255);
alter table B_JOB add column if not exists TOTAL_ITEMS int;
alter table B_JOB add column if not exists PROCESSING_COUNT int;
alter table B_JOB add column if not exists NUM_INSERTS int;
alter table B_JOB add column if not exists NUM_UPDATES int;
alter table B_JOB add column if not exists NUM_ERRORS int;
create table if not exists B_USER_PREFERENCE (USER_PREFERENCE_ID serial primary key, MASTER_REPOSITORY_ID int, NAME varchar(255));
create table if not exists B_TEXT_SEARCH_CONFIG (TEXT_SEARCH_CONFIG_ID serial primary key, MASTER_REPOSITORY_ID int, NAME varchar(255));
create table if not exists B_VIEW_MAPPING (VIEW_ID serial primary key, MASTER_REPOSITORY_ID int, NAME varchar(255));
-- a promotion configuration: promoting a saved set copies its items from the source (staging) to the target (production) repository
create table if not exists B_PROMOTE_CONFIG (PROMOTE_CONFIG_ID serial primary key, NAME varchar(255), SOURCE_REPOSITORY_ID int, TARGET_REPOSITORY_ID int);
-- manual links between items of a link relationship
create table if not exists B_LINK_ITEM (LINK_RELATIONSHIP_ID int, PARENT_ITEM_ID int, CHILD_ITEM_ID int, SEQUENCE_NUM int);
