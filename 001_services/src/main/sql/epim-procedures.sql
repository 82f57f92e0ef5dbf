-- The services' own procedures in the epim database (called as select * from f(...)).
create extension if not exists dblink;

-- action LOCK (exclusive) or ATTACH (group) takes the named lock for the work item, FREE or DETACH gives it back
-- ('*' = any work item); locks older than maxLockMinutes are dropped first; returns SUCCESS or FAIL
create function LockWorkflowActivity(lockAction text, lock text, workItem text, maxLockMinutes bigint) returns table(action text) language plpgsql as $$
begin
  perform pg_advisory_xact_lock(hashtext(lock));
  if lockAction in ('LOCK', 'ATTACH') and maxLockMinutes > 0 then
    delete from WorkflowActivityLock l where l.lockName = lock and l.lockDatetime < now() - make_interval(mins => maxLockMinutes::int);
  end if;
  if lockAction = 'LOCK' then
    if exists (select from WorkflowActivityLock l where l.lockName = lock and not (l.lockType = 'LOCK' and l.workItemId = workItem)) then
      return query select 'FAIL';
      return;
    end if;
    delete from WorkflowActivityLock l where l.lockName = lock;
  elsif lockAction = 'ATTACH' then
    if exists (select from WorkflowActivityLock l where l.lockName = lock and l.lockType = 'LOCK') then
      return query select 'FAIL';
      return;
    end if;
    delete from WorkflowActivityLock l where l.lockName = lock and l.workItemId = workItem;
  elsif lockAction in ('FREE', 'DETACH') then
    delete from WorkflowActivityLock l where l.lockName = lock and l.lockType = case lockAction when 'FREE' then 'LOCK' else 'ATTACH' end
      and (workItem = '*' or l.workItemId = workItem);
    return query select case when found then 'SUCCESS' else 'FAIL' end;
    return;
  else
    return query select 'FAIL';
    return;
  end if;
  insert into WorkflowActivityLock(lockName, lockType, workItemId) values (lock, lockAction, workItem);
  return query select 'SUCCESS';
end $$;

create function "NextChangeNotificationSequence"() returns table(changeId bigint) language plpgsql as $$
begin
  return query select nextval('ChangeNotificationSequence');
end $$;

-- takes every queued change off the queue, oldest first
create function "CN_DequeueMessage"() returns setof "ChangeNotificationQueue" language plpgsql as $$
begin
  return query with d as (delete from "ChangeNotificationQueue" returning *) select * from d order by seqNumber;
end $$;

-- takes up to maxMessages messages of the stream off the queue, oldest first
create function "MQ_DequeueMessage"(stream text, maxMessages bigint) returns table(streamName varchar, message text, messageId varchar,
    seqNumber int, repositoryId int, internalRecordId int, savedSetId int) language plpgsql as $$
begin
  return query with d as (delete from MQ_MessageQueue q where q.seqNumber in (select m.seqNumber from MQ_MessageQueue m
      where m.streamName = stream and m.batchId is null order by m.seqNumber limit maxMessages) returning q.*)
    select d.streamName, d.message, d.messageId, d.seqNumber, d.repositoryId, d.internalRecordId, d.savedSetId from d order by d.seqNumber;
end $$;

-- marks up to maxMessages unbatched messages of the stream with a new batch id
create function MQ_DequeueMessageBatch(stream text, maxMessages int, out msgBatchId bigint, out msgCount bigint) language plpgsql as $$
begin
  msgBatchId := nextval('MQ_BatchSequence');
  update MQ_MessageQueue q set batchId = msgBatchId where q.seqNumber in (select m.seqNumber from MQ_MessageQueue m
    where m.streamName = stream and m.batchId is null order by m.seqNumber limit maxMessages);
  get diagnostics msgCount = row_count;
end $$;

-- records the syndication status of a record sent through the queue
create function "MQ_Update_Syndication_Status"(queue text, recordId bigint, syndicationStatus text) returns table(status varchar) language plpgsql as $$
begin
  return query insert into MQ_SyndicationStatus as s values (queue, recordId, syndicationStatus, now())
    on conflict (queueName, internalRecordId) do update set status = excluded.status, statusDatetime = excluded.statusDatetime returning s.status;
end $$;

-- XML of each record of a message batch, from its repository table (a stored message wins over it in GenerateSqlMessageMQ)
create function MQ_BatchXMLRows(msgBatchId bigint, rootName text) returns table(id bigint, xml text) language plpgsql as $$
declare r record;
begin
  for r in select q.internalRecordId, mr.NAME from MQ_MessageQueue q join B_MASTER_REPOSITORY mr on mr.MASTER_REPOSITORY_ID = q.repositoryId
      where q.batchId = msgBatchId order by q.seqNumber loop
    id := r.internalRecordId;
    xml := '<' || rootName || '>' || query_to_xml(format('select * from %I where "InternalRecordId" = %s', r.NAME, r.internalRecordId), false, true, '')
      || '</' || rootName || '>';
    return next;
  end loop;
end $$;
create function RH_GetItemSKUXMLRows(itemId varchar, msgBatchId bigint, taxonomyCSId bigint, yesNoCSId bigint, skuProfileId bigint, itemProfileId bigint)
  returns table(id bigint, xml text) language plpgsql as $$ begin return query select * from MQ_BatchXMLRows(msgBatchId, 'ItemSKU'); end $$;
create function RH_GetPricingXMLRows(msgBatchId bigint, priceTypeCSId bigint, yesNoCSId bigint, pricingStatusCSId bigint)
  returns table(id bigint, xml text) language plpgsql as $$ begin return query select * from MQ_BatchXMLRows(msgBatchId, 'Pricing'); end $$;
create function RH_GetVendorSKUXMLRows(msgBatchId bigint, yesNoCSId bigint)
  returns table(id bigint, xml text) language plpgsql as $$ begin return query select * from MQ_BatchXMLRows(msgBatchId, 'VendorSKU'); end $$;
create function RH_GetSKULinkXMLRows(msgBatchId bigint, kitTypeCSId bigint)
  returns table(id bigint, xml text) language plpgsql as $$ begin return query select * from MQ_BatchXMLRows(msgBatchId, 'SKULink'); end $$;
create function RH_GetSurchargeXMLRows(msgBatchId bigint)
  returns table(id bigint, xml text) language plpgsql as $$ begin return query select * from MQ_BatchXMLRows(msgBatchId, 'Surcharge'); end $$;
create function RH_GetMDDHierarchyXMLRows(msgBatchId bigint)
  returns table(id bigint, xml text) language plpgsql as $$ begin return query select * from MQ_BatchXMLRows(msgBatchId, 'MDDHierarchy'); end $$;
create function RH_GetADCXMLRows(msgBatchId bigint)
  returns table(id bigint, xml text) language plpgsql as $$ begin return query select * from MQ_BatchXMLRows(msgBatchId, 'ADC'); end $$;

-- unlinks the item from the work item in the epim tables; once the work item has no item left it is deleted here and in the epx database
create function "DeleteWorkItemFromEnable"(workItemId bigint, internalRecordId bigint, epxDbName text) returns table(message text) language plpgsql as $$
declare n int; epx text := '';
begin
  delete from B_WORK_ITEM_VERSION_ITEM vi using B_WORK_ITEM_VERSION v
    where vi.WORK_ITEM_VERSION_ID = v.WORK_ITEM_VERSION_ID and v.WORK_ITEM_ID = workItemId and vi.ITEM_ID = internalRecordId;
  get diagnostics n = row_count;
  if not exists (select from B_WORK_ITEM_VERSION_ITEM vi join B_WORK_ITEM_VERSION v on v.WORK_ITEM_VERSION_ID = vi.WORK_ITEM_VERSION_ID
      where v.WORK_ITEM_ID = workItemId) then
    delete from B_WORK_ITEM_VERSION v where v.WORK_ITEM_ID = workItemId;
    delete from B_WORK_ITEM w where w.WORK_ITEM_ID = workItemId;
    perform dblink_exec('dbname=' || epxDbName, format('delete from P_WORK_ITEM_PROPERTY where WORK_VERSION_ID in (select WORK_VERSION_ID from P_WORK_ITEM_VERSION where WORK_ITEM_ID = %1$s);'
      || 'delete from P_VERSION_LINEAGE where CHILD_VERSION_ID in (select WORK_VERSION_ID from P_WORK_ITEM_VERSION where WORK_ITEM_ID = %1$s)'
      || ' or PARENT_VERSION_ID in (select WORK_VERSION_ID from P_WORK_ITEM_VERSION where WORK_ITEM_ID = %1$s);'
      || 'delete from P_VERSION_ATTACHMENT where WORK_VERSION_ID in (select WORK_VERSION_ID from P_WORK_ITEM_VERSION where WORK_ITEM_ID = %1$s);'
      || 'delete from P_WORK_ITEM_VERSION where WORK_ITEM_ID = %1$s; delete from P_WORK_ITEM where WORK_ITEM_ID = %1$s', workItemId));
    epx := ' Work item deleted from ' || epxDbName || '.';
  end if;
  return query select format('Removed %s link(s) of item %s from work item %s.', n, internalRecordId, workItemId) || epx;
end $$;

-- links the item to the work item version at the task, which becomes the work item's only active version
create function "UpdateEnableWorkflowLink"(workflowName text, processId bigint, activityId bigint, taskName text, itemId bigint,
    workItemId bigint, workItemVersionId bigint) returns table(message text) language plpgsql as $$
begin
  insert into B_WORK_ITEM values (workItemId) on conflict do nothing;
  update B_WORK_ITEM_VERSION v set STATUS = 1 where v.WORK_ITEM_ID = workItemId and v.WORK_ITEM_VERSION_ID <> workItemVersionId;
  insert into B_WORK_ITEM_VERSION(WORK_ITEM_VERSION_ID, WORK_ITEM_ID, PROCESS_ID, ACTIVITY_ID, TASK_NAME, STATUS, REPOSITORY_ID)
    select workItemVersionId, workItemId, processId, activityId, taskName, 0, (select i.REPOSITORY_ID from B_MASTER_REPOSITORY_ITEM i where i.ITEM_ID = itemId)
    on conflict (WORK_ITEM_VERSION_ID) do update set WORK_ITEM_ID = excluded.WORK_ITEM_ID, PROCESS_ID = excluded.PROCESS_ID,
      ACTIVITY_ID = excluded.ACTIVITY_ID, TASK_NAME = excluded.TASK_NAME, STATUS = 0, REPOSITORY_ID = excluded.REPOSITORY_ID;
  delete from B_WORK_ITEM_VERSION_ITEM vi where vi.WORK_ITEM_VERSION_ID = workItemVersionId;
  insert into B_WORK_ITEM_VERSION_ITEM(WORK_ITEM_VERSION_ID, ITEM_ID, STATUS) values (workItemVersionId, itemId, 0);
  return query select format('Linked item %s to %s work item %s version %s at task %s', itemId, workflowName, workItemId, workItemVersionId, taskName);
end $$;

-- applies the staged rows of a category attribute association: IMPORT_MODE D... deletes the mapping, any other mode adds it;
-- rows that fail get an IMPORT_RESULT; returns the numbers added, deleted and failed
create function CategoryAttrAssocProcessImport(associationId text) returns table(added int, deleted int, errors int) language plpgsql as $$
declare r record; attrId int; n int;
begin
  added := 0; deleted := 0;
  for r in select * from "ImportCategoryAttributeAssociation" i where i."CATEGORY_ATTRIBUTE_ASSOCIATION_ID" = associationId::bigint loop
    select min(fa.FORMAT_ATTR_ID) into attrId from B_FORMAT_ATTR fa where fa.NAME = r."ATTRIBUTE_NAME";
    if attrId is null then
      r."IMPORT_RESULT" := 'Attribute not found';
    elsif upper(r."IMPORT_MODE") like 'D%' then
      delete from B_DYN_ASSOC_ATTR_MAP m where m.DYN_ASSOC_ID = r."CATEGORY_ATTRIBUTE_ASSOCIATION_ID" and m.FORMAT_ATTR_ID = attrId and m.CODE_SET_DETAIL_CODE = r."CODE";
      get diagnostics n = row_count;
      deleted := deleted + n;
      r."IMPORT_RESULT" := case when n = 0 then 'Association not found' end;
    else
      update B_DYN_ASSOC_ATTR_MAP m set SEQUENCE_NUM = r."SEQUENCE_NUM"
        where m.DYN_ASSOC_ID = r."CATEGORY_ATTRIBUTE_ASSOCIATION_ID" and m.FORMAT_ATTR_ID = attrId and m.CODE_SET_DETAIL_CODE = r."CODE";
      if not found then
        insert into B_DYN_ASSOC_ATTR_MAP(DYN_ASSOC_ID, FORMAT_ATTR_ID, CODE_SET_DETAIL_CODE, SEQUENCE_NUM)
          values (r."CATEGORY_ATTRIBUTE_ASSOCIATION_ID", attrId, r."CODE", r."SEQUENCE_NUM");
        added := added + 1;
      end if;
      r."IMPORT_RESULT" := null;
    end if;
    update "ImportCategoryAttributeAssociation" i set "IMPORT_RESULT" = r."IMPORT_RESULT"
      where i."CATEGORY_ATTRIBUTE_ASSOCIATION_ID" = r."CATEGORY_ATTRIBUTE_ASSOCIATION_ID" and i."CODE" = r."CODE" and i."ATTRIBUTE_NAME" = r."ATTRIBUTE_NAME";
  end loop;
  select count(*) into errors from "ImportCategoryAttributeAssociation" i
    where i."CATEGORY_ATTRIBUTE_ASSOCIATION_ID" = associationId::bigint and i."IMPORT_RESULT" is not null;
  return next;
end $$;

-- the attributes of the publication template that the category-specific association maps to the taxonomy node
create function GetPublicationTableAttributesForTaxonomyNode(repositoryName text, publicationName text, taxonomyNode text)
    returns table(name varchar) language plpgsql as $$
begin
  return query select distinct fa.NAME from B_PUB_CONTEXT pc
    join B_PUB_CONTEXT_MAP_REP pcm on pcm.PUB_CONTEXT_ID = pc.PUB_CONTEXT_ID
    join B_PUB_XML_ATTR pxa on pxa.PUB_CONTEXT_MAP_REP_ID = pcm.PUB_CONTEXT_MAP_REP_ID
    join B_FORMAT_ATTR fa on fa.FORMAT_ATTR_ID = pxa.FORMAT_ATTR_ID
    join B_MASTER_REPOSITORY mr on mr.PROFILE_ID = fa.PROFILE_ID and mr.NAME = repositoryName
    join B_DYN_ASSOC_ATTR_MAP daam on daam.FORMAT_ATTR_ID = fa.FORMAT_ATTR_ID and daam.CODE_SET_DETAIL_CODE = taxonomyNode
    where pc.NAME = publicationName;
end $$;

-- default callout of PublishViaStoredProcedure: returns the number of rows published into the table
create function "PublicationCallout"(tableName text) returns table(code bigint) language plpgsql as $$
begin
  return query execute format('select count(*) from %I', tableName);
end $$;

-- the target files, sections and fields of an EDI specification, from the repositories EDI_Target_File, EDI_Section and EDI_Field
create function EDIGetSpecificationDetails(specification text) returns table(Target_File_ID text, Target_File_Name text, Section_ID text,
    sec_Data_Element_Name text, sec_Qualifier_Position text, sec_Qualifier_Value text, Parent_Section text, Is_Output_Row text,
    Is_Numerated_Section text, Field_ID text, Field_Name text, Field_Position text, fd_Data_Element_Name text, fd_Qualifier_Position text,
    fd_Qualifier_Value text, fd_Is_Inherited text, fd_Data_Position text, fd_Literal_Value text, fd_Max_Length text,
    Concatenate_Consecutive_Elements text, Maximum_Consecutive_Elements text, Repeating_Field_Delimiter text, Should_Trim text,
    Is_Numbered text, Max_Numbered text, Numbered_Group text, Numbered_Sequence text, Is_Recurring text, Recurring_Interval text,
    Recurring_Qualifier_Position text, Recurring_Data_Offset text, Recurring_Max_Values text) language plpgsql as $$
begin
  return query select t."InternalRecordId"::text, t."Target_File_Name"::text, s."Section_ID"::text, s."Data_Element_Name"::text,
    s."Qualifier_Position"::text, s."Qualifier_Value"::text, s."Parent_Section"::text, s."Is_Output_Row"::text, s."Is_Numerated_Section"::text,
    f."Field_ID"::text, f."Field_Name"::text, f."Field_Position"::text, f."Data_Element_Name"::text, f."Qualifier_Position"::text,
    f."Qualifier_Value"::text, f."Is_Inherited"::text, f."Data_Position"::text, f."Literal_Value"::text, f."Max_Length"::text,
    f."Concatenate_Consecutive_Elements"::text, f."Maximum_Consecutive_Elements"::text, f."Repeating_Field_Delimiter"::text, f."Should_Trim"::text,
    f."Is_Numbered"::text, f."Max_Numbered"::text, f."Numbered_Group"::text, f."Numbered_Sequence"::text, f."Is_Recurring"::text,
    f."Recurring_Interval"::text, f."Recurring_Qualifier_Position"::text, f."Recurring_Data_Offset"::text, f."Recurring_Max_Values"::text
    from "EDI_Target_File" t
    join "EDI_Section" s on s."Specification" = t."Specification" and s."Target_File_Name" = t."Target_File_Name"
    join "EDI_Field" f on f."Specification" = s."Specification" and f."Section_ID" = s."Section_ID"
    where t."Specification" = specification
    order by t."InternalRecordId", s."Section_ID", f."Field_Position";
end $$;
