-- The services' own tables and views in the epim database (only the columns the code uses).
-- Names the code quotes keep their case; unquoted names fold to lower case.
create table "ServicesEmail" (seqnumber serial primary key, email_from text, email_to text, email_cc text, email_subject text,
  email_body text, email_attachments text, work_item_id bigint);

create table MQ_MessageQueue (seqNumber serial primary key, streamName varchar(255), messageId varchar(255), repositoryId int,
  internalRecordId int, savedSetId int, messageTimestamp timestamp, message text, batchId bigint);
create sequence MQ_BatchSequence;
create table MQ_Statistics (streamName varchar(255) primary key,
  received bigint default 0, lastReceived timestamp, elapsedReceived bigint default 0,
  processed bigint default 0, lastProcessed timestamp, elapsedProcessed bigint default 0,
  retrieved bigint default 0, lastRetrieved timestamp, elapsedRetrieved bigint default 0,
  generated bigint default 0, lastGenerated timestamp, elapsedGenerated bigint default 0,
  sent bigint default 0, lastSent timestamp, elapsedSent bigint default 0);
create table MQ_SyndicationStatus (queueName varchar(255), internalRecordId bigint, status varchar(50), statusDatetime timestamp,
  primary key (queueName, internalRecordId));

-- change notifications: the triggers bind every value as a string
create sequence ChangeNotificationSequence;
create table "ChangeNotificationQueue" (seqNumber serial primary key, registryId text, changeId text, repositoryName text,
  internalRecordId text, changedby text, changedDatetime text, attributeName text, languageExt text, oldValue text, newValue text,
  dequeueInSyncOnly text, action text);
create table "ChangeNotificationWorkItemQueue" (changeId text, registryId text, repositoryName text, internalRecordId text, userName text,
  workflowName text, activityName text, workItemPropertyNames text, workItemPropertyValues text);
create table "ChangeNotificationTranslationQueue" (repositoryName text, translationName text, internalRecordId text, changedby text,
  changedDatetime text, attributeName text, languageExt text, oldTranslatedValue text, newValue text, translateLanguageExt text,
  dequeueInSyncOnly text);

create table PP_WorkTable (jobNumber bigint, packageId bigint, parentRepository varchar(255), parentRepositoryId int, parentId int,
  childRepository varchar(255), childRepositoryId int, childId int, childPrimaryKey text, childStatus int, rootRecordId bigint);

-- code set import staging: written as "ImportCodeSet"("CODE", ...), read as ImportCodeSet(code, ...)
create table "ImportCodeSet" ("CODE_SET_ID" int, "CODE" varchar(255), "DESCRIPTION" varchar(1000), "SEQUENCE_NUM" int,
  "PARENT_CODE" varchar(255), "NAVIGATION_ELEMENT_IND" int,
  key0 text, value0 text, key1 text, value1 text, key2 text, value2 text, key3 text, value3 text, key4 text, value4 text,
  key5 text, value5 text, key6 text, value6 text, key7 text, value7 text, key8 text, value8 text, key9 text, value9 text);
create view ImportCodeSet as select i.*, "CODE_SET_ID" as code_set_id, "CODE" as code, "DESCRIPTION" as description,
  "SEQUENCE_NUM" as sequence_num, "PARENT_CODE" as parent_code, "NAVIGATION_ELEMENT_IND" as navigation_element_ind from "ImportCodeSet" i;

-- ImportData creates it if missing; the results are read back unquoted (import_mode, ...)
create table "ImportCategoryAttributeAssociation" ("CATEGORY_ATTRIBUTE_ASSOCIATION_ID" bigint not null, "IMPORT_MODE" varchar(10) not null,
  "CODE" varchar(255) not null, "ATTRIBUTE_NAME" varchar(255) not null, "SEQUENCE_NUM" bigint, "IMPORT_RESULT" varchar(50),
  import_mode varchar(10) generated always as ("IMPORT_MODE") stored, code varchar(255) generated always as ("CODE") stored,
  attribute_name varchar(255) generated always as ("ATTRIBUTE_NAME") stored, import_result varchar(50) generated always as ("IMPORT_RESULT") stored,
  primary key ("CATEGORY_ATTRIBUTE_ASSOCIATION_ID", "CODE", "ATTRIBUTE_NAME"));

create table SQL_Registry (Query_Name varchar(255) primary key, SQL text, "Database" varchar(10) default 'EPIM', Authorized_Group text);

create table PIM_MasterItem_Staging_kv (InternalRecordId int, KeyName varchar(255), KeyValue text);

-- items of saved sets with their repository; columns asked for as item_id, "Item_id", RepositoryName and "RepositoryName"
create view "SavedSetFilter" as select ssi.ITEM_ID as item_id, ssi.ITEM_ID as "Item_id", mr.NAME as "RepositoryName", mr.NAME as RepositoryName,
  ss.NAME as "SavedSetName", ss.NAME as SavedSetName
  from B_SAVED_SET ss join B_SAVED_SET_ITEM ssi on ssi.SAVED_SET_ID = ss.SAVED_SET_ID
  join B_MASTER_REPOSITORY_ITEM mri on mri.ITEM_ID = ssi.ITEM_ID join B_MASTER_REPOSITORY mr on mr.MASTER_REPOSITORY_ID = mri.REPOSITORY_ID;

-- named workflow locks of LockWorkflowActivity: one 'LOCK' row (exclusive) or any number of 'ATTACH' rows (group) per name
create table WorkflowActivityLock (lockName varchar(255), lockType varchar(10), workItemId varchar(255), lockDatetime timestamp default now());
