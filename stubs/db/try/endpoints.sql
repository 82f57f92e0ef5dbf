-- Try data of the microservice endpoints (002 RPCTest): SQL_Registry queries, records, a scheduled import, workflows; loaded after try-data.sql. May be run again: it replaces its own rows.
-- Scheduled Imports and Scheduled Import Jobs (also defined by other try files) are made only if missing and get the missing attributes.
set client_min_messages = warning;
delete from SQL_Registry where Query_Name like 'ep-%';
insert into SQL_Registry values ('ep-prices', 'select "SKU", "Price" from "Product Staging" where "Category" = ''||category||'' order by 1', 'EPIM', 'Administrators'),
  ('ep-users', 'select LOGIN from B_USER order by 1', 'EPIM', 'Product Managers');

create function pg_temp.repo(id int, repoName text, attrs text) returns void language plpgsql as $$
declare p int := (select PROFILE_ID from B_MASTER_REPOSITORY where NAME = repoName); a text; i int := 0;
begin
  if p is null then
    delete from B_FORMAT_ATTR where PROFILE_ID = id;
    delete from B_PROFILE where PROFILE_ID = id;
    insert into B_PROFILE values (id, repoName);
    insert into B_MASTER_REPOSITORY values (id, repoName, id, repoName);
    execute format('drop table if exists %I', repoName);
    execute format('create table %I ("InternalRecordId" bigint primary key, "Data_Last_Updated" timestamp default now())', repoName);
    p := id;
  end if;
  foreach a in array string_to_array(attrs, '|') loop
    i := i + 1;
    if not exists (select from B_FORMAT_ATTR where PROFILE_ID = p and NAME = a) then
      insert into B_FORMAT_ATTR (PROFILE_ID, NAME, SEQUENCE_NUM, PKEY_SEQ_NUM) values (p, a, i, case when i = 1 and p = id then 1 else 0 end);
      execute format('alter table %I add column if not exists %I text', repoName, a);
    end if;
  end loop;
end $$;
do $$ begin
perform pg_temp.repo(961, 'Scheduled Imports', 'Import Name|Import File Name|Manager Login|Description');
perform pg_temp.repo(962, 'Scheduled Import Jobs', 'Import Job|Import Name|Import Status|Import File Name|Manager Login');
perform pg_temp.repo(1202, 'Endpoint Items', 'Code|Name');
end $$;
delete from B_MASTER_REPOSITORY_ITEM where REPOSITORY_ID = 1202;
delete from "Endpoint Items";
insert into B_MASTER_REPOSITORY_ITEM (ITEM_ID, REPOSITORY_ID, PK_COL_1) values (12021, 1202, 'E1'), (12022, 1202, 'E2');
insert into "Endpoint Items" ("InternalRecordId", "Code", "Name") values (12021, 'E1', 'Widget'), (12022, 'E2', 'Gadget');
-- the host numbers the jobs (as scheduled-jobs.sql does)
create sequence if not exists scheduled_job_number;
alter table "Scheduled Import Jobs" alter column "Import Job" set default nextval('scheduled_job_number');
delete from B_MASTER_REPOSITORY_ITEM where ITEM_ID = 12001 or ITEM_ID in (select "InternalRecordId" from "Scheduled Import Jobs" where "Import Name" = 'Endpoint Import');
delete from "Scheduled Import Jobs" where "Import Name" = 'Endpoint Import';
delete from "Scheduled Imports" where "InternalRecordId" = 12001;
insert into B_MASTER_REPOSITORY_ITEM (ITEM_ID, REPOSITORY_ID, PK_COL_1) select 12001, MASTER_REPOSITORY_ID, 'Endpoint Import' from B_MASTER_REPOSITORY where NAME = 'Scheduled Imports';
insert into "Scheduled Imports" ("InternalRecordId", "Import Name", "Description") values (12001, 'Endpoint Import', 'Prices ImportWidget=[endpoints]');

\connect epx
-- the workflow the launched imports start (as scheduled-jobs.sql makes it), and a review workflow with one work item on a record
insert into P_PROCESS select 961, 'Scheduled Import Process' where not exists (select from P_PROCESS where NAME = 'Scheduled Import Process');
insert into P_ACTIVITY (ACTIVITY_ID, PROCESS_ID, NAME) select 9611, 961, 'Start' where not exists (select from P_ACTIVITY where ACTIVITY_ID = 9611);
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
