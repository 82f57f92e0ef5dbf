-- Try data for the import pre-processors of ImportProcessors2Test; run on epim after try-data.sql. May be run again.
set client_min_messages = warning;
-- an attribute property (true) of the attribute with the given id
create function pg_temp.prop(attrId int, propName text) returns void language plpgsql as $$
declare pid int;
begin
  insert into B_PROPERTY (OBJECT_ID, OBJECT_TYPE, PROPERTY_NAME) values (attrId / 100, 'Bprofile', propName) returning PROPERTY_ID into pid;
  insert into B_PROPERTY_VALUE values (pid, attrId, 'true');
end $$;

do $$ begin
perform try_repo(9601, 'IP2 Staging', 'SKU|Description|Price|Category|Portal Status|Item Id');
perform try_repo(9602, 'IP2 Production', 'SKU|Description|Price|Category|Portal Status|Item Id');
perform try_repo(9603, 'IP2 Members', 'Vendor Number|Notify Email');
perform try_repo(9604, 'File Transformations', 'FT_Id|FT_Name|FT_Column_Name|FT_Type|FT_Old_Value|FT_New_Value|FT_Sequence');
perform pg_temp.prop(960103, 'IsPortalEditable');
perform pg_temp.prop(960301, 'IsPortalMemberIdentifier');
perform pg_temp.prop(960302, 'IsPortalNotifyEmailAddress');
perform try_item(960101, 9601, '{A-1,Widget,10.50,TOOLS,Modified,1001}');
perform try_item(960102, 9601, '{A-2,Gadget,20.00,NOSUCH,Approved,1002}');
perform try_item(960103, 9601, '{A-3,Sprocket,30.00,TOOLS,NULL,1003}');
perform try_item(960201, 9602, '{A-3,Old sprocket,29.00,TOOLS,NULL,1003}');
perform try_item(960301, 9603, '{V-1,buyer@v1.example}');
perform try_item(960401, 9604, '{1,T1,Item Number,Header,NULL,SKU,1}');
perform try_item(960402, 9604, '{2,T1,Description,Value,wdg,Widget,1}');
perform try_item(960403, 9604, '{3,T1,Price,Integer,NULL,NULL,1}');
perform try_item(960404, 9604, '{4,T1,Category,Replace,^TL-,NULL,1}');
-- a merge spec (in the Publication Merge repositories of try-data.sql)
perform try_item(150601, 920, '{7,Catalog}');
perform try_item(150701, 921, '{MN-1,7,71,NODE-A,1}');
perform try_item(150801, 922, '{MA-1,71,Voltage,V,Pivot,1}');
perform try_item(150802, 922, '{MA-2,71,Weight,W,[Table Element],2}');
end $$;

delete from B_CODE_SET_DETAIL where CODE_SET_ID = 9601;
delete from B_CODE_SET where CODE_SET_ID = 9601;
insert into B_CODE_SET values (9601, 'IP2 Category');
insert into B_CODE_SET_DETAIL (CODE_SET_ID, CODE, DESCRIPTION, SEQUENCE_NUM) values (9601, 'TOOLS', 'Tools', 1);
update B_FORMAT_ATTR set CODE_SET_ID = 9601 where FORMAT_ATTR_ID in (960104, 960204);

delete from B_SAVED_SET_ITEM where SAVED_SET_ID = 9601;
delete from B_SAVED_SET where SAVED_SET_ID = 9601;
insert into B_SAVED_SET (SAVED_SET_ID, NAME, MASTER_REPOSITORY_ID) values (9601, 'IP2 Promote', 9601);
insert into B_SAVED_SET_ITEM values (9601, 960101), (9601, 960102);

delete from B_IMPORT_CONFIG_COLUMN where IMPORT_CONFIG_DETAIL_ID = 9601;
delete from B_IMPORT_CONFIG_DETAIL where IMPORT_CONFIG_DETAIL_ID = 9601;
delete from B_IMPORT_CONFIG where IMPORT_CONFIG_ID = 9601;
insert into B_IMPORT_CONFIG (IMPORT_CONFIG_ID, NAME) values (9601, 'IP2 Template');
insert into B_IMPORT_CONFIG_DETAIL values (9601, 9601);
insert into B_IMPORT_CONFIG_COLUMN values (9601, 'SKU'), (9601, 'Description'), (9601, 'Price'), (9601, 'Category');
