-- Stands in for the host workflow server's (EPX) columns that its workflow API (edc.ebis.api, the BIC agent's Work) keeps.
alter table P_WORK_ITEM add column if not exists NAME varchar(255);
alter table P_WORK_ITEM_VERSION add column if not exists ERROR_MESSAGE text;
alter table P_WORK_ITEM_PROPERTY add column if not exists PROPERTY_BLOB bytea;
alter table P_VERSION_ATTACHMENT add column if not exists FILE_NAME varchar(255), add column if not exists FILE_SIZE bigint,
  add column if not exists ATTACH_DATETIME timestamp;
