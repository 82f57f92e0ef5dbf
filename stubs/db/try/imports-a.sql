-- Try data of the import pre-processors (ImportProcessorsTest), loaded after try-data.sql. May be run again: it replaces its own rows.
set client_min_messages = warning;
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
perform try_repo(1101, 'IA Products', 'SKU|Description|Category|Color');
perform try_repo(1102, 'IA Parts', 'Part|SKU');
perform try_item(11011, 1101, '{"SKU": "A1", "Description": "Drill", "Category": "TOOLS", "Color": "Red"}');
perform try_item(11012, 1101, '{"SKU": "A2", "Description": "Hammer", "Category": "TOOLS", "Color": "Black"}');
perform try_item(11013, 1101, '{"SKU": "A3", "Description": "Hose", "Category": "GARDEN", "Color": "Green"}');
perform try_item(11021, 1102, '{"Part": "P1", "SKU": "A1"}');
perform try_item(11031, 961, '{"Import Name": "IA Prices", "Import Directory Name": "/tmp", "Import File Name": "prices.csv", "Template Name": "IA Prices"}');
perform try_item(11051, 4709, '{"FileName": "a.jpg", "Image Caption": "cap A", "Image Priority": "1", "Image Context": "Main", "RepositoryId": "1101", "PK1": "A1"}');
perform try_item(11052, 4709, '{"FileName": "b.jpg", "Image Caption": "cap B", "Image Priority": "1", "Image Context": "Main", "RepositoryId": "1101", "PK1": "A2"}');
perform try_item(11053, 4709, '{"FileName": "c.jpg", "Image Caption": "cap C", "Image Priority": "1", "Image Context": "Main", "RepositoryId": "1101", "PK1": "A3"}');
perform try_item(11054, 4709, '{"FileName": "x.jpg", "Image Caption": "cap X", "Image Priority": "1", "Image Context": "Main", "RepositoryId": "1102", "PK1": "P1"}');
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
