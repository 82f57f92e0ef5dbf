-- Try data of the import pre-processors (ImportProcessorsTest), loaded after try-data.sql. May be run again: it replaces its own rows.
set client_min_messages = warning;
create function pg_temp.repo(id int, repoName text, attrs text) returns void language plpgsql as $$
declare a text; i int := 0;
begin
  execute format('drop table if exists %I', repoName);
  delete from B_MASTER_REPOSITORY_ITEM where REPOSITORY_ID = id;
  delete from B_SAVED_SET where MASTER_REPOSITORY_ID = id;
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
create function pg_temp.item(id int, repoName text, vals json) returns void language plpgsql as $$
declare k text;
begin
  execute format('delete from %I where "InternalRecordId" = $1', repoName) using id;
  delete from B_MASTER_REPOSITORY_ITEM where ITEM_ID = id;
  insert into B_MASTER_REPOSITORY_ITEM (ITEM_ID, REPOSITORY_ID) select id, MASTER_REPOSITORY_ID from B_MASTER_REPOSITORY where NAME = repoName;
  execute format('insert into %I ("InternalRecordId") values ($1)', repoName) using id;
  for k in select json_object_keys(vals) loop
    execute format('update %I set %I = %L where "InternalRecordId" = $1', repoName, k, vals->>k) using id;
  end loop;
end $$;
create function pg_temp.template(tname text, cols text) returns void language plpgsql as $$
declare d int;
begin
  delete from B_IMPORT_CONFIG_COLUMN where IMPORT_CONFIG_DETAIL_ID in (select IMPORT_CONFIG_DETAIL_ID from B_IMPORT_CONFIG_DETAIL
    where IMPORT_CONFIG_ID in (select IMPORT_CONFIG_ID from B_IMPORT_CONFIG where NAME = tname));
  delete from B_IMPORT_CONFIG_DETAIL where IMPORT_CONFIG_ID in (select IMPORT_CONFIG_ID from B_IMPORT_CONFIG where NAME = tname);
  delete from B_IMPORT_CONFIG where NAME = tname;
  with c as (insert into B_IMPORT_CONFIG (NAME) values (tname) returning IMPORT_CONFIG_ID)
    insert into B_IMPORT_CONFIG_DETAIL (IMPORT_CONFIG_ID) select IMPORT_CONFIG_ID from c returning IMPORT_CONFIG_DETAIL_ID into d;
  insert into B_IMPORT_CONFIG_COLUMN select d, unnest(string_to_array(cols, '|'));
end $$;

do $$ begin
perform pg_temp.repo(1101, 'IA Products', 'SKU|Description|Category|Color');
perform pg_temp.repo(1102, 'IA Parts', 'Part|SKU');
perform pg_temp.item(11011, 'IA Products', '{"SKU": "A1", "Description": "Drill", "Category": "TOOLS", "Color": "Red"}');
perform pg_temp.item(11012, 'IA Products', '{"SKU": "A2", "Description": "Hammer", "Category": "TOOLS", "Color": "Black"}');
perform pg_temp.item(11013, 'IA Products', '{"SKU": "A3", "Description": "Hose", "Category": "GARDEN", "Color": "Green"}');
perform pg_temp.item(11021, 'IA Parts', '{"Part": "P1", "SKU": "A1"}');
perform pg_temp.item(11031, 'Scheduled Imports', '{"Import Name": "IA Prices", "Import Directory Name": "/tmp", "Import File Name": "prices.csv", "Template Name": "IA Prices"}');
perform pg_temp.item(11051, 'DAMLink', '{"FileName": "a.jpg", "Image Caption": "cap A", "Image Priority": "1", "Image Context": "Main", "RepositoryId": "1101", "PK1": "A1"}');
perform pg_temp.item(11052, 'DAMLink', '{"FileName": "b.jpg", "Image Caption": "cap B", "Image Priority": "1", "Image Context": "Main", "RepositoryId": "1101", "PK1": "A2"}');
perform pg_temp.item(11053, 'DAMLink', '{"FileName": "c.jpg", "Image Caption": "cap C", "Image Priority": "1", "Image Context": "Main", "RepositoryId": "1101", "PK1": "A3"}');
perform pg_temp.item(11054, 'DAMLink', '{"FileName": "x.jpg", "Image Caption": "cap X", "Image Priority": "1", "Image Context": "Main", "RepositoryId": "1102", "PK1": "P1"}');
perform pg_temp.template('IA Main', 'SKU|Description');
perform pg_temp.template('IA Prices', 'SKU|Price');
perform pg_temp.template('IA Concat', 'SKU|Description|Color');
perform pg_temp.template('IA Part 1', 'SKU|Color');
perform pg_temp.template('IA Part 2', 'SKU|Width|Width_UOM');
end $$;
insert into B_SAVED_SET (NAME, MASTER_REPOSITORY_ID) values ('IA Set', 1101);

delete from B_CODE_SET_DETAIL where CODE_SET_ID in (1101, 1102);
delete from B_CODE_SET where CODE_SET_ID in (1101, 1102);
insert into B_CODE_SET values (1101, 'IA Colors'), (1102, 'IA Sizes');
insert into B_CODE_SET_DETAIL (CODE_SET_ID, CODE, DESCRIPTION, SEQUENCE_NUM) values (1101, 'RED', 'Red', 1), (1101, 'BLUE', 'Blue', 2), (1102, 'S', 'Small', 1);
delete from B_GROUP_USER where GROUP_ID = 1101 or USER_ID = 1101;
delete from B_GROUP where GROUP_ID = 1101 or NAME = 'Portal_Changes';
delete from B_USER where USER_ID = 1101 or LOGIN = 'ia.portal';
insert into B_USER (USER_ID, LOGIN, EMAIL) values (1101, 'ia.portal', 'ia.portal@example.com');
insert into B_GROUP values (1101, 'Portal_Changes');
insert into B_GROUP_USER values (1101, 1101);
