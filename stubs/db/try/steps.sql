-- Try data of the workflow-script steps (HelperBic review, DAM intake, CN drain, sort, merge, dynamic table, portal); run after try-data.sql.
set client_min_messages = warning;

-- the host numbers some attributes itself (as when created with no value, and keeps the number): trigger args are the column and a prefix
create sequence if not exists steps_number start 1000;
create or replace function steps_numbered() returns trigger language plpgsql as $$
begin
  if to_jsonb(new) ->> tg_argv[0] is null then
    new := jsonb_populate_record(new, jsonb_build_object(tg_argv[0], coalesce(case when tg_op = 'UPDATE' then to_jsonb(old) ->> tg_argv[0] end,
      tg_argv[1] || nextval('steps_number'))));
  end if;
  return new;
end $$;

-- item approval review: a change in Staging is committed to, or rolled back from, Production
do $$ begin
perform try_repo(911, 'Catalog Staging', 'SKU|Description|Category|WorkFlow Status|WorkFlowPost|WorkItem Id|Last Changed By|Ready For Review|'
  || 'Approved|Approval Comment|Approval State|Comment History|Submitted By');
perform try_repo(912, 'Catalog Production', 'SKU|Description|Category|WorkFlow Status|WorkFlowPost|WorkItem Id|Last Changed By|Ready For Review');
perform try_item(91101, 911, '{CAT-1,Drill 18V,TOOLS,1,1,NULL,jsmith,NULL,Yes,Fine,NULL,NULL,kreview}');
perform try_item(91102, 911, '{CAT-2,Rake,NOPE,1,1,NULL,jsmith,NULL,No,NULL,NULL,NULL,kreview}');
perform try_item(91103, 911, '{CAT-3,Shovel new,GARDEN,1,3,NULL,jsmith}');
perform try_item(91201, 912, '{CAT-3,Shovel,GARDEN,0,0,NULL,admin}');
end $$;
update B_FORMAT_ATTR set CODE_SET_ID = 901 where PROFILE_ID in (911, 912) and NAME = 'Category';
-- the reviewer of a role: option Reviewer 1 of the role's code in the code set Reviewers
delete from B_PROPERTY_VALUE where PROPERTY_ID in (select PROPERTY_ID from B_PROPERTY where OBJECT_TYPE = 'BcodeSetDetail'
  and OBJECT_ID in (select CODE_SET_DETAIL_ID from B_CODE_SET_DETAIL where CODE_SET_ID = 991));
delete from B_PROPERTY where OBJECT_TYPE = 'BcodeSetDetail' and OBJECT_ID in (select CODE_SET_DETAIL_ID from B_CODE_SET_DETAIL where CODE_SET_ID = 991);
delete from B_CODE_SET_DETAIL where CODE_SET_ID = 991;
delete from B_CODE_SET where CODE_SET_ID = 991 or NAME = 'Reviewers';
insert into B_CODE_SET values (991, 'Reviewers');
with d as (insert into B_CODE_SET_DETAIL (CODE_SET_ID, CODE, DESCRIPTION, SEQUENCE_NUM) values (991, 'Catalog Reviewer', 'Catalog Reviewer', 1) returning CODE_SET_DETAIL_ID),
  p as (insert into B_PROPERTY (OBJECT_ID, OBJECT_TYPE, PROPERTY_NAME) select CODE_SET_DETAIL_ID, 'BcodeSetDetail', 'Reviewer 1' from d returning PROPERTY_ID, OBJECT_ID)
insert into B_PROPERTY_VALUE select PROPERTY_ID, OBJECT_ID, 'jsmith' from p;

-- DAM intake: IDGenerator hands out image ids as the host's numbering does (the DAM's records: DAMMaster of try-data.sql)
do $$ begin
perform try_repo(914, 'IDGenerator', 'ID|WorkFlow Comment');
end $$;
create trigger numbered before insert or update on "IDGenerator" for each row execute function steps_numbered('ID', 'IMG');

-- automated sort: the items of a family get their Sort Sequence by the node's Size numbers, ties broken by Color
do $$ begin
perform try_repo(918, 'Sort Family', 'Family ID|Family Node');
perform try_repo(919, 'Sort Item', 'Item ID|Family ID|Size|Color|Sort Sequence|Family Node|Weight');
perform try_item(90301, 903, '{SPEC-9,Items by size,Sort Family,Sort Item,Family Node,Sort Sequence,Color,DESC,Text,Drill Merge,3,Tools}');
perform try_item(90401, 904, '{NODE-9,SPEC-9,TN-9,Drills}');
perform try_item(91601, 916, '{A-9,TN-9,Size,1}');
perform try_item(91701, 917, '{G-9,A-9,[Number],1,1,Number,ASC,NULL}');
perform try_item(91801, 918, '{F-1,Drills}');
perform try_item(91901, 919, '{I-1,F-1,18,red,NULL,Drills}');
perform try_item(91902, 919, '{I-2,F-1,9,red,NULL,Drills}');
perform try_item(91903, 919, '{I-3,F-1,18,blue,NULL,Drills}');
perform try_item(91904, 919, '{I-4,F-2,1,red,NULL,Saws}');
end $$;

-- publication merge: the Drills node of the merge spec puts its attributes into the mapping file's Pivot and table elements
do $$ begin
perform try_item(92001, 920, '{9,Drill Merge,Sort Item,item,Tools,Table2,Family Node}');
perform try_item(92101, 921, '{MN-1,9,TN-9,Drills,0}');
perform try_item(92201, 922, '{MA-1,TN-9,Size,Size (V),Pivot,1}');
perform try_item(92202, 922, '{MA-2,TN-9,Color,NULL,[Table Element],2}');
perform try_item(92203, 922, '{MA-3,TN-9,Torque.Max,Torque,[Table Element],3}');
end $$;
create or replace trigger numbered before insert or update on "Publication Merge Node" for each row execute function steps_numbered('Taxonomy Node ID', '');

-- the dynamic taxonomy Tools and the attributes the host's dynamic associations give its nodes
delete from B_CODE_SET_DETAIL where CODE_SET_ID = 992;
delete from B_CODE_SET where CODE_SET_ID = 992 or NAME = 'Tools';
insert into B_CODE_SET values (992, 'Tools');
insert into B_CODE_SET_DETAIL (CODE_SET_ID, CODE, DESCRIPTION, SEQUENCE_NUM) values (992, 'Drills', 'Drills', 1), (992, 'Saws', 'Saws', 2);
insert into B_DYN_ASSOC (NAME) select 'Dynamic Associations' where not exists (select 1 from B_DYN_ASSOC where NAME = 'Dynamic Associations');
delete from B_DYN_ASSOC_ATTR_MAP where FORMAT_ATTR_ID between 91900 and 91999;
insert into B_DYN_ASSOC_ATTR_MAP (DYN_ASSOC_ID, FORMAT_ATTR_ID, CODE_SET_DETAIL_CODE) select min(DYN_ASSOC_ID), a, c from B_DYN_ASSOC,
  (values (91901, 'Drills'), (91907, 'Drills'), (91903, 'Saws'), (91904, 'Saws')) v(a, c) where NAME = 'Dynamic Associations' group by a, c;

-- dynamic tables of the marketing ad AD-1 (the host numbers Table ID and Row ID)
do $$ begin
perform try_repo(923, 'Dynamic Table', 'Table ID|Table Parent ID|Table Name|Table Sequence|Table Type|Table Vertical|Table Columns|'
  || 'Column Style|Column Attribute|Column Repository|Column Display|Column Repeating Position');
perform try_repo(924, 'Dynamic Table Row', 'Row ID|Table ID|Row Number|Row Style|Row Linked|Primary Key|Column Type|Column Display|Column Span|'
  || 'Column Row Span|Column Style|Column Primary Key|Column Repository|Column Attribute|Column Repeating Position|Column Section');
perform try_item(92301, 923, '{T-1,AD-1,Specs,0,Grid,No,1,bold,Size,Master Item,Size,NULL}');
perform try_item(92302, 923, '{T-2,AD-1,Prices,1,Grid,No,0}');
perform try_item(92401, 924, '{R-1,T-1,0,plain,0,NULL,Column Data,Size}');
end $$;
create trigger numbered before insert or update on "Dynamic Table" for each row execute function steps_numbered('Table ID', 'T-');
create trigger numbered before insert or update on "Dynamic Table Row" for each row execute function steps_numbered('Row ID', 'R-');
drop table if exists pim_marketingad_staging, pim_marketingitem_staging, pim_marketingadtoitem_staging, pim_masteritem_staging;
create table pim_marketingad_staging ("InternalRecordId" bigint, "Marketing Ad ID" text, "Ad Title" text);
create table pim_marketingitem_staging ("InternalRecordId" bigint, "Master Item ID" text, "Marketing Number" text, "Business Unit" text);
create table pim_marketingadtoitem_staging ("Marketing Ad ID" text, "Master Item ID" text, "Marketing Number" text, "Business Unit" text, "SeqNumber" int);
create table pim_masteritem_staging ("InternalRecordId" bigint, "Master Item ID" text, "Size" text);
insert into pim_marketingad_staging values (1, 'AD-1', 'Spring tools');

-- portal save-and-send: vendors edit the PreStaging repositories, the staff review into Staging (DAMMaster, DAMLink: those of try-data.sql),
-- Production holds what is published
create function pg_temp.portal(id int, repoName text, attrs text) returns void language plpgsql as $$
declare v text[] := '{Description,IsPortalEditable,Price,IsPortalEditable,Vendor,IsPortalMemberIdentifier,Internal Comment,IsInternalComment}';
begin
  perform try_repo(id, repoName, attrs || '|Vendor|Portal Status|Review Action|Internal Comment|Portal Pending Approval Submitted By|'
    || 'Portal Pending Approval Datetime|Portal Reviewed By|Portal Reviewed Datetime|Portal Modified By|Portal Modified Datetime|Portal Approved By|'
    || 'Portal Approved Datetime|Portal Requires Review Requested By|Portal Requires Review Datetime|Status');
  delete from B_PROPERTY_VALUE where PROPERTY_ID in (select PROPERTY_ID from B_PROPERTY where OBJECT_ID = id and OBJECT_TYPE = 'Bprofile');
  delete from B_PROPERTY where OBJECT_ID = id and OBJECT_TYPE = 'Bprofile';
  for i in 1..4 loop
    with p as (insert into B_PROPERTY (OBJECT_ID, OBJECT_TYPE, PROPERTY_NAME) values (id, 'Bprofile', v[2 * i]) returning PROPERTY_ID)
    insert into B_PROPERTY_VALUE select PROPERTY_ID, f.FORMAT_ATTR_ID, 'true' from p, B_FORMAT_ATTR f where f.PROFILE_ID = id and f.NAME = v[2 * i - 1];
  end loop;
end $$;
do $$ begin
perform pg_temp.portal(926, 'Vendor PreStaging', 'SKU|Description|Price');
perform pg_temp.portal(927, 'Vendor Staging', 'SKU|Description|Price');
perform pg_temp.portal(928, 'Vendor Production', 'SKU|Description|Price');
perform pg_temp.portal(930, 'DAMMaster_PreStaging', 'FileName|Original FileName|Description');
perform try_item(93101, 4710, '{P2.jpg,P2.jpg,Blue saw,No,ACME,Approved}');
perform pg_temp.portal(934, 'DAMLink_PreStaging', 'Link ID|FileName|Description');
perform try_item(93201, 934, '{L-1,P2.jpg,Main view,ACME,Submitted - Request Pending,Approved,Fine,kreview}');
perform try_item(93202, 934, '{L-2,NOFILE.jpg,Side view,ACME,Submitted - Request Pending,Approved,Fine,kreview}');
perform try_repo(929, 'Portal_Review_Feedback', 'Portal Review Datetime|Portal Review Level|Portal Review Message|Portal Pending Approval Submitted By|Portal Member|Repository Name');
perform try_item(92601, 926, '{V-2,Nail box,2.00,ACME,Submitted - Request Pending,Approved,Checked,kreview,2024/05/01 10:00:00}');
perform try_item(92602, 926, '{V-3,Hinge,4.00,ACME,Submitted - Request Pending,Rejected - Request Update,Blurry photo,kreview}');
perform try_item(92701, 927, '{V-1,Saw,10.00,ACME,Approved}');
perform try_item(92702, 927, '{V-2,Nail,1.00,ACME,Approved}');
perform try_item(92703, 927, '{V-3,Hinge,4.00,ACME,Approved}');
perform try_item(92801, 928, '{V-1,Saw,10.00,ACME}');
perform try_item(92802, 928, '{V-2,Nail,0.90,ACME}');
perform try_item(93001, 930, '{P1.jpg,p1.png,Red saw,ACME,Submitted - Request Pending,Approved,Sharp,kreview}');
perform try_item(93002, 930, '{P2.jpg,P2.jpg,Blue saw,ACME,Submitted - Request Pending,Rejected - Reset Portal,Too dark,kreview}');
end $$;
delete from B_USER where USER_ID = 911 or LOGIN = 'kreview';
insert into B_USER (USER_ID, LOGIN, EMAIL, FIRST_NAME, LAST_NAME) values (911, 'kreview', 'kreview@example.com', 'Kim', 'Review');
delete from B_GROUP_USER where USER_ID = 911 or GROUP_ID = 911;
delete from B_GROUP where GROUP_ID = 911;
insert into B_GROUP values (911, 'Catalog Approvers');
insert into B_GROUP_USER values (911, 911);
delete from "ServicesEmail" where email_to = 'kreview@example.com';

\connect epx
delete from P_WORK_ITEM_PROPERTY where WORK_VERSION_ID in (select v.WORK_VERSION_ID from P_WORK_ITEM_VERSION v join P_WORK_ITEM w on w.WORK_ITEM_ID = v.WORK_ITEM_ID where w.PROCESS_ID = 911);
delete from P_WORK_ITEM_VERSION where WORK_ITEM_ID in (select WORK_ITEM_ID from P_WORK_ITEM where PROCESS_ID = 911);
delete from P_WORK_ITEM where PROCESS_ID = 911;
delete from P_ACTIVITY where PROCESS_ID = 911;
delete from P_PROCESS where PROCESS_ID = 911 or NAME = 'Item Approval';
insert into P_PROCESS values (911, 'Item Approval');
insert into P_ACTIVITY (ACTIVITY_ID, PROCESS_ID, NAME) values (911, 911, 'Start');
