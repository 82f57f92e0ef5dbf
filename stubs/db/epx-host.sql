-- Stands in for the host workflow server's (EPX) own tables in the epx database (only the columns the services use).
create table P_PROCESS (PROCESS_ID serial primary key, NAME varchar(255));
create table P_ACTIVITY (ACTIVITY_ID serial primary key, PROCESS_ID int, NAME varchar(255), ARC_ACTOR_ID int, ARC_ACTOR_NAME varchar(255), ACTIVITY_TYPE_CODE int);
create table P_ACTIVITY_PROPERTY (ACTIVITY_ID int, PROPERTY_KEY varchar(255), PROPERTY_VALUE text);
create table P_WORK_ITEM (WORK_ITEM_ID serial primary key, PROCESS_ID int, STATUS_CODE int default 0, CREATION_DATETIME timestamp default now(),
  CREATED_BY int, LAST_UPDATE_DATETIME timestamp default now());
create table P_WORK_ITEM_VERSION (WORK_VERSION_ID serial primary key, WORK_ITEM_ID int, ACTIVITY_ID int, OWNER_USER_ID int, CURRENT_IND int default 1,
  DELETED_IND int default 0, STATUS_CODE int default 0, LAST_UPDATE_DATETIME timestamp default now());
create table P_WORK_ITEM_PROPERTY (WORK_PROPERTY_ID serial primary key, WORK_VERSION_ID int, PROPERTY_KEY varchar(255), PROPERTY_VALUE text);
create table P_VERSION_LINEAGE (LINEAGE_ID serial primary key, CHILD_VERSION_ID int, PARENT_VERSION_ID int);
create table P_VERSION_ATTACHMENT (VERSION_ATTACHMENT_ID serial primary key, WORK_VERSION_ID int);
-- form type ids are text: the activity property P_WORKITEM_ENABLE_PIM_TASK_WORK_ITEM_TYPE holds one
create table P_WORK_ITEM_TYPE (TYPE_ID varchar(50) primary key, NAME varchar(255));
create table P_WORK_ITEM_FIELD (PARENT_TYPE_ID varchar(50), FIELD_KEY varchar(255), DEFAULT_LABEL varchar(255), DEFAULT_REQUIRED_IND int default 0, REFERENCE_TYPE_ID int);
create table S_REFERENCE_TYPE (REFERENCE_TYPE_ID int primary key);
create table P_ROLE (ROLE_ID serial primary key, NAME varchar(255), ROLE_TYPE_CODE int, ROLE_RESOLUTION_CLOB text);
create table P_ROLE_MEMBER (MEMBER_ID int primary key, OWNER_ROLE_ID int, USER_ID int, ROLE_MEMBER_ID int, ENABLED_IND int, ROLE_ORDER int, RECLOCK int);
create table S_USER (USER_ID int primary key, SERVER_ID int, LOGIN varchar(255), PSWD varchar(255), FIRST_NAME varchar(255), LAST_NAME varchar(255),
  MIDDLE_NAME varchar(255), COMPANY_NAME varchar(255), EMAIL_NOTIFY_IND int, EMAIL_OVERRIDE_IND int, LOGGED_IN_IND int, APPLICATION_USER_IND int default 0,
  CREATION_DATETIME timestamp, CREATED_BY int, LAST_UPDATE_DATETIME timestamp, LAST_UPDATE_BY int, VALID_IND int, LOCKOUT_IND int, DELETED_IND int,
  HAS_DB_ACCOUNT_IND int, RECLOCK int, PASSWORD_EXPIRY timestamp, MULTIPLE_SESSION_IND int, AUDIT_ADMIN_IND int, PKI_AUTH_IND int, PKI_AUTH_ONLY int);
-- ids of S_USER and P_ROLE_MEMBER are handed out by hand from here
create table S_SEQUENCE (TABLE_NAME varchar(255) primary key, SEQUENCE_NUMBER int);
insert into S_SEQUENCE values ('S_USER', 1000), ('P_ROLE_MEMBER', 1000);
create table S_SERVER (ATTACHMENT_MAX_SIZE int);
insert into S_SERVER values (0);
