-- Try data for the validations, triggers and change-notification rules (ValidationsTest, TriggersTest); run after try-data.sql.
set client_min_messages = warning;

do $$ begin
perform try_repo(4701, 'Rule Item', 'Code|Name|Price|Cost|Path|Other Path|Image|Notes|Status|Portal Status|Portal Modified By|Portal Modified Datetime');
perform try_repo(4702, 'WF Message', 'WF_Message_ID|WF_Data_Dictionary|WF_Message|WF_Message_HTML');
perform try_repo(4703, 'Taxonomy Mapping', 'Mapping ID|Hierarchy|Node|Product ID');
perform try_repo(4713, 'CN_Transformation_Registry', 'CN_Transformation_Name|CN_Transformation_Rule_Name|CN_Transformation_Rule_Sequence|'
  || 'CN_Transformation_Rule_Exclusive|CN_Target_Repository|CN_Target_Link_Relationship|CN_Target_SQL|CN_Delete_Target_From_SQL|'
  || 'CN_Target_Attribute_Name|CN_Target_Value_Literal|CN_Target_Value_Source_Repository|CN_Target_Value_Source_Attribute|'
  || 'CN_Target_Value_Source_Link_Relationship|CN_Target_Value_Source_SQL|CN_Target_Value_Source_Restricted_Name|CN_Target_Trigger|'
  || 'CN_Condition_Sequence|CN_Condition_Group|CN_Condition_AND_OR|CN_Condition_Repository|CN_Condition_Link_Relationship|CN_Condition_SQL|'
  || 'CN_Condition_Attribute|CN_Condition_Attribute_Restricted_Name|CN_Condition_Operator|CN_Condition_Data_Type|CN_Condition_Value_Literal|'
  || 'CN_Condition_Value_Repository|CN_Condition_Value_Link_Relationship|CN_Condition_Value_SQL|CN_Condition_Value_Attribute|'
  || 'CN_Condition_Value_Restricted_Name');

perform try_item(470101, 4701, '{"Code":"RI-1","Name":"Drill|x","Price":"100","Cost":"95.5","Path":"TOOLS.POWER.DRILLS","Other Path":"TOOLS.HAND","Image":"drill.png"}');
perform try_item(470102, 4701, '{"Code":"RI-2","Name":"Saw","Price":"20"}');
perform try_item(470201, 4702, '{"WF_Message_ID":"WF-1","WF_Data_Dictionary":"%FirstName%,||OrderNo||","WF_Message":"%Customer% ordered ||OrderNo|| for %FirstName%"}');
perform try_item(470202, 4702, '{"WF_Message_ID":"WF-2","WF_Data_Dictionary":"%First Name%,OrderNo","WF_Message":"Hi"}');
perform try_item(470203, 4702, '{"WF_Message_ID":"WF-3","WF_Data_Dictionary":"%FirstName%","WF_Message":"50\\% off for %Customer%"}');
perform try_item(470301, 4703, '{"Mapping ID":"TM-1","Hierarchy":"Category","Node":"PLUMBING","Product ID":"SKU-1009"}');
perform try_item(470302, 4703, '{"Mapping ID":"TM-2","Hierarchy":"Category","Node":"TOOLS","Product ID":"SKU-1001"}');
perform try_item(470401, 916, '{"Sort Attribute ID":"SA-1","Taxonomy Node ID":"TN-1","Attribute ID":"ATTR-1"}');
perform try_item(470402, 916, '{"Sort Attribute ID":"SA-2","Taxonomy Node ID":"TN-2","Attribute ID":"ATTR-2"}');
perform try_item(470501, 917, '{"Sort Group ID":"SG-1","Attribute ID":"ATTR-2"}');
perform try_item(470502, 917, '{"Sort Group ID":"SG-2","Attribute ID":"ATTR-9"}');
perform try_item(470601, 920, '{"Merge Spec ID":"5","Merge Spec Name":"Spring"}');
perform try_item(470701, 921, '{"Merge Node ID":"MN-1","Merge Spec ID":"5","Taxonomy Node ID":"70"}');
perform try_item(470702, 921, '{"Merge Node ID":"MN-2","Merge Spec ID":"6","Taxonomy Node ID":"71"}');
perform try_item(470801, 922, '{"Merge Attribute ID":"MA-1","Taxonomy Node ID":"71"}');
perform try_item(470802, 922, '{"Merge Attribute ID":"MA-2","Taxonomy Node ID":"72"}');
perform try_item(470901, 4709, '{"DAMLink ID":"L1","RepositoryName":"Product Staging","PK1":"SKU-1001","Image Context":"Front","Image Priority":"2","Created":"2024-01-01"}');
perform try_item(470902, 4709, '{"DAMLink ID":"L2","RepositoryName":"Product Staging","PK1":"SKU-1001","Image Context":"Back","Image Priority":"1","Created":"2024-01-02"}');
perform try_item(470903, 4709, '{"DAMLink ID":"L3","RepositoryName":"Product Staging","PK1":"SKU-1001","Image Context":"Front","Image Priority":"5","Created":"2024-01-03"}');
perform try_item(471001, 4710, '{"FileName":"drill-new.jpg","Original FileName":"drill.jpg","Portal Status":"Requires Review","Vendor":"ACME"}');
perform try_item(471002, 4710, '{"FileName":"drill.jpg","Original FileName":"drill.jpg","Portal Status":"Submitted - Request Pending"}');
perform try_item(471401, 906, '{"CN_ID":"CN-2","CN_Repository_Name":"Rule Item","CN_Active":"Yes","CN_Sequence":"2","CN_Attribute_Name":"Price",'
  || '"CN_Update_Only":"No","CN_Create_Only":"Yes","CN_Log_Changes":"Yes","CN_Send_Email":"Yes","CN_Email_To":"rules@example.com",'
  || '"CN_Email_Subject":"||Code|| created","CN_Email_Body":"Price ||Price_NEW_VALUE||","CN_Send_Work_Item":"Yes","CN_User_Name":"jsmith",'
  || '"CN_Workflow_Name":"Product Review","CN_Activity_Name":"Start","CN_Property_Name":"code","CN_Property_Value":"||Code||",'
  || '"CN_Update_Attribute_Name":"Status","CN_Update_Attribute_Value":"Logged","CN_Translation_Name":"RI-Translate","CN_Transformation_Name":"RI-Transform"}');
perform try_item(471402, 906, '{"CN_ID":"CN-3","CN_Repository_Name":"Rule Item","CN_Active":"Yes","CN_Sequence":"3","CN_Update_Only":"No","CN_Create_Only":"Yes",'
  || '"CN_Condition_Attribute_Name":"Code","CN_Condition_Operator":"Begin With","CN_Condition_Attribute_Value":"XX",'
  || '"CN_Update_Attribute_Name":"Notes","CN_Update_Attribute_Value":"Wrong"}');
perform try_item(471201, 4712, '{"CN_ID":"T-1","CN_Translation_Name":"RI-Translate","CN_Active":"Yes","CN_Sequence":"1","CN_Attribute_Name":"Name","CN_Translate_Language":"fr,de"}');
perform try_item(471301, 4713, '{"CN_Transformation_Name":"RI-Transform","CN_Transformation_Rule_Name":"R1","CN_Transformation_Rule_Sequence":"1",'
  || '"CN_Target_Repository":"Rule Item","CN_Target_Attribute_Name":"Notes","CN_Target_Value_Literal":"Premium","CN_Condition_Sequence":"1",'
  || '"CN_Condition_Attribute":"Price","CN_Condition_Operator":">","CN_Condition_Data_Type":"Number","CN_Condition_Value_Literal":"50"}');
end $$;

-- what the rules of "Rule Item" queued before
delete from "ChangeNotificationQueue" where repositoryName = 'Rule Item';
delete from "ChangeNotificationWorkItemQueue" where repositoryName = 'Rule Item';
delete from "ChangeNotificationTranslationQueue" where repositoryName = 'Rule Item';
delete from "ServicesEmail" where email_to = 'rules@example.com';
-- a published table without all the sub-category levels (PublishMaxLevels)
drop table if exists "Publish Levels";
create table "Publish Levels" ("SKU" text, "SubCategory_1" text);
insert into "Publish Levels" values ('SKU-1001', 'TOOLS');
