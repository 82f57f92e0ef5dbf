-- Stands in for the host: what its REST API and custom request page keep beyond epim-host.sql.
alter table B_MASTER_REPOSITORY_ITEM add column if not exists RECORD_STATE int default 0;
alter table B_MASTER_REPOSITORY_ITEM add column if not exists IS_DUPLICATE int default 0;
alter table B_JOB add column if not exists FILE_NAME varchar(255);
