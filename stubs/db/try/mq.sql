-- Try data for the MQ jobs (MessageQueueTest), loaded after try-data.sql: the repository MQ_Registry with its streams
-- (queues on the ActiveMQ of scripts/activemq-start.sh) and in epx the workflow MQ Process. May be run again: it replaces its own rows.
set client_min_messages = warning;
do $$
declare a text; i int := 0;
begin
  drop table if exists "MQ_Registry";
  delete from B_MASTER_REPOSITORY_ITEM where REPOSITORY_ID = 1701;
  delete from B_MASTER_REPOSITORY where MASTER_REPOSITORY_ID = 1701 or NAME = 'MQ_Registry';
  delete from B_FORMAT_ATTR where PROFILE_ID = 1701;
  delete from B_PROFILE where PROFILE_ID = 1701;
  insert into B_PROFILE values (1701, 'MQ_Registry');
  insert into B_MASTER_REPOSITORY values (1701, 'MQ_Registry', 1701, 'MQ_Registry');
  create table "MQ_Registry" ("InternalRecordId" bigint primary key, "Data_Last_Updated" timestamp default now());
  foreach a in array string_to_array('MQ_Stream_Name|MQ_Name|MQ_Direction|MQ_Active|MQ_Scheduled_Queue|MQ_Next_Process_Datetime|MQ_Schedule_Type|'
      || 'MQ_Schedule_Period|MQ_Schedule_Days|MQ_Max_Messages|MQ_Batch_Size|MQ_Skip_Stale_Message|MQ_Generate_Use_Internal_Queue|MQ_Generate_Message_Class|'
      || 'MQ_Generate_Message_Keys|MQ_Generate_Message_Values|MQ_Send_Class|MQ_Send_Keys|MQ_Send_Values|MQ_Receive_Class|MQ_Receive_Keys|MQ_Receive_Values|'
      || 'MQ_Process_Message_Class|MQ_Process_Message_Keys|MQ_Process_Message_Values|MQ_Manager_Host_Name|MQ_Port|MQ_Queue_Manager_Name|MQ_Channel_Name|'
      || 'MQ_User_Name|MQ_Password|MQ_Send_Enabled|MQ_Logging_Enabled', '|') loop
    i := i + 1;
    insert into B_FORMAT_ATTR (FORMAT_ATTR_ID, PROFILE_ID, NAME, SEQUENCE_NUM, PKEY_SEQ_NUM) values (170100 + i, 1701, a, i, case when i = 1 then 1 else 0 end);
    execute format('alter table "MQ_Registry" add column %I text', a);
  end loop;
end $$;

insert into B_MASTER_REPOSITORY_ITEM (ITEM_ID, REPOSITORY_ID, PK_COL_1) values (170101, 1701, 'Product Out'), (170102, 1701, 'Surcharge Single'),
  (170103, 1701, 'Product List'), (170104, 1701, 'Product In');
-- Product Out: the queued messages, each made by a SQL (a scheduled stream, due); Surcharge Single: by batches, the XML of the records;
-- Product List: no internal queue, one message per SKU; Product In: read from the queue SERVICES.PRODUCT.IN
insert into "MQ_Registry" ("InternalRecordId", "MQ_Stream_Name", "MQ_Name", "MQ_Direction", "MQ_Active", "MQ_Scheduled_Queue", "MQ_Next_Process_Datetime",
  "MQ_Schedule_Type", "MQ_Schedule_Period", "MQ_Max_Messages", "MQ_Batch_Size", "MQ_Generate_Use_Internal_Queue", "MQ_Generate_Message_Class",
  "MQ_Generate_Message_Keys", "MQ_Generate_Message_Values", "MQ_Send_Class", "MQ_Send_Keys", "MQ_Send_Values", "MQ_Receive_Class",
  "MQ_Manager_Host_Name", "MQ_Port", "MQ_Send_Enabled", "MQ_Logging_Enabled") values
  (170101, 'Product Out', 'SERVICES.PRODUCT.OUT', 'Out', 'Yes', 'Yes', '01/01/2024 00:00:00', 'Minutes', '60', '10', '5', 'Yes',
    'com.mitevan.services.mq.GenerateSqlMessageMQ', 'sqlString,messageColumn,internalRecordIdColumn',
    '"select item_id as id, concat(''<SKU>'', pk_col_1, ''</SKU>'') as body from B_MASTER_REPOSITORY_ITEM where item_id = ||internalRecordId||",body,id',
    'com.mitevan.services.mq.SendMuleMQ', 'messageBodyName,internalRecordIdName', 'body,id', null, '127.0.0.1', '61616', 'Yes', 'Yes'),
  (170102, 'Surcharge Single', 'SERVICES.SURCHARGE.OUT', 'Out', 'No', 'No', null, null, null, '10', '10', 'Yes',
    'com.mitevan.services.mq.GenerateSqlMessageMQ', 'sqlString,messageColumn,internalRecordIdColumn', 'RH_GetSurchargeXMLRows,body,id',
    'com.mitevan.services.mq.SendMuleMQ', 'messageBodyName,internalRecordIdName', 'body,id', null, '127.0.0.1', '61616', 'Yes', 'No'),
  (170103, 'Product List', 'SERVICES.PRODUCT.LIST', 'Out', 'No', 'No', null, null, null, '1', '1', 'No',
    'com.mitevan.services.mq.GenerateSqlMessageMQ', 'sqlString,messageColumn,internalRecordIdColumn',
    '"select item_id as id, concat(''<SKU>'', pk_col_1, ''</SKU>'') as body from B_MASTER_REPOSITORY_ITEM where repository_id = 901 order by item_id",body,id',
    'com.mitevan.services.mq.SendMuleMQ', 'messageBodyName,internalRecordIdName', 'body,id', null, '127.0.0.1', '61616', 'Yes', 'No'),
  (170104, 'Product In', 'SERVICES.PRODUCT.IN', 'In', 'Yes', 'No', null, null, null, '10', '1', null, null, null, null, null, null, null,
    'com.mitevan.services.mq.ReadMuleMQ', '127.0.0.1', '61616', null, null);
delete from MQ_MessageQueue where streamName in (select "MQ_Stream_Name" from "MQ_Registry");
delete from MQ_Statistics where streamName in (select "MQ_Stream_Name" from "MQ_Registry");
delete from MQ_SyndicationStatus where queueName in (select "MQ_Name" from "MQ_Registry");

\connect epx
delete from P_WORK_ITEM_PROPERTY where WORK_VERSION_ID in (select v.WORK_VERSION_ID from P_WORK_ITEM_VERSION v join P_WORK_ITEM w on w.WORK_ITEM_ID = v.WORK_ITEM_ID
  where w.PROCESS_ID = 1701);
delete from P_WORK_ITEM_VERSION where WORK_ITEM_ID in (select WORK_ITEM_ID from P_WORK_ITEM where PROCESS_ID = 1701);
delete from P_WORK_ITEM where PROCESS_ID = 1701;
delete from P_ACTIVITY where PROCESS_ID = 1701;
delete from P_PROCESS where PROCESS_ID = 1701 or NAME = 'MQ Process';
insert into P_PROCESS values (1701, 'MQ Process');
insert into P_ACTIVITY (ACTIVITY_ID, PROCESS_ID, NAME) values (1701, 1701, 'Single Queue Start'), (1702, 1701, 'Single Queue Batches Start');
