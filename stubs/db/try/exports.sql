-- Try data for the export post-processors, the change-notification file processors and the EDI pre-processor
-- (ExportProcessorsTest); run on epim after try-data.sql. May be run again: it replaces its own rows.
set client_min_messages = warning;

-- its own repositories; the rows of scheduled exports and imports, DAMMaster and the CN_ repositories go to those of try-data.sql
do $$ begin
perform try_repo(775, 'DAMVariants', 'Variant Name|OutputPath');
perform try_repo(778, 'CN_Reports', 'CN_Name|CN_Registry_Name|CN_Recipients|CN_Owner_Attribute|CN_Change_Attributes|CN_Descriptive_Attributes|CN_Current_Attributes');
perform try_repo(779, 'Category Attributes', 'Voltage|Torque|Length');
perform try_repo(780, 'EDI_Target_File', 'Target_File_Name|Specification');
perform try_repo(781, 'EDI_Section', 'Section_ID|Specification|Target_File_Name|Data_Element_Name|Qualifier_Position|Qualifier_Value|Parent_Section|'
  || 'Is_Output_Row|Is_Numerated_Section');
perform try_repo(782, 'EDI_Field', 'Field_ID|Specification|Section_ID|Field_Name|Field_Position|Data_Element_Name|Qualifier_Position|Qualifier_Value|'
  || 'Is_Inherited|Data_Position|Literal_Value|Max_Length|Concatenate_Consecutive_Elements|Maximum_Consecutive_Elements|Repeating_Field_Delimiter|'
  || 'Should_Trim|Is_Numbered|Max_Numbered|Numbered_Group|Numbered_Sequence|Is_Recurring|Recurring_Interval|Recurring_Qualifier_Position|'
  || 'Recurring_Data_Offset|Recurring_Max_Values');
perform try_item(77101, 963, '{"Export Name": "TaxonomyTemplateExport", "Export Type": "Custom", "Target Path": "/tmp/services/export"}');
perform try_item(77102, 963, '{"Export Name": "TaxonomyTemplateExportZip", "Export Type": "Custom"}');
perform try_item(77103, 963, '{"Export Name": "Part Export", "Export Type": "Repository"}');
perform try_item(77104, 963, '{"Export Name": "CN Report", "Export Type": "View"}');
perform try_item(77301, 961, '{"Import Name": "Translation Import", "Repository Name": "Product Staging"}');
perform try_item(77501, 775, '{"Variant Name": "Original", "OutputPath": "/tmp/services/dam/Original"}');
perform try_item(77502, 775, '{"Variant Name": "Thumbnail", "OutputPath": "/tmp/services/dam/Thumbnail"}');
perform try_item(77601, 4710, '{"FileName": "a.tif", "FilePath": "exports-try/a.tif", "FileExtension": "tif"}');
perform try_item(77701, 4712, '{"CN_Translation_Name": "TR-DE", "CN_Repository_Name": "Product Staging",
  "CN_Descriptive_Attribute_Name": "Description", "CN_Import_Template_Name": "Product Translation"}');
perform try_item(77801, 778, '{"CN_Name": "Price Report", "CN_Registry_Name": "CN-Price", "CN_Recipients": "Product Managers",
  "CN_Owner_Attribute": "Category", "CN_Change_Attributes": "Price", "CN_Descriptive_Attributes": "Description", "CN_Current_Attributes": "Status"}');
perform try_item(77951, 915, '{"CN_Log_ID": "X771-1", "CN_Change_ID": "X771-1", "CN_Registry_ID": "CN-1", "CN_Repository_Name": "Product Staging",
  "CN_Internal_Record_ID": "9011", "CN_Attribute_Name": "Price", "CN_Old_Value": "89.90", "CN_New_Value": "99.00", "CN_Changed_By": "jsmith",
  "CN_Changed_Datetime": "2024-05-01 10:00:00", "Created": "2024-05-01 10:00:00"}');
perform try_item(77952, 915, '{"CN_Log_ID": "X771-2", "CN_Change_ID": "X771-1", "CN_Registry_ID": "CN-1", "CN_Repository_Name": "Product Staging",
  "CN_Internal_Record_ID": "9011", "CN_Attribute_Name": "Description", "CN_Old_Value": "Cordless drill", "CN_New_Value": "Cordless drill",
  "CN_Changed_By": "jsmith", "CN_Changed_Datetime": "2024-05-01 10:00:00", "Created": "2024-05-01 10:00:00"}');
perform try_item(77953, 915, '{"CN_Log_ID": "X771-3", "CN_Change_ID": "X771-3", "CN_Registry_ID": "CN-1", "CN_Repository_Name": "Product Staging",
  "CN_Internal_Record_ID": "9012", "CN_Attribute_Name": "Price", "CN_Old_Value": "19.90", "CN_New_Value": "21.00", "CN_Changed_By": "admin",
  "CN_Changed_Datetime": "2024-05-02 10:00:00", "Created": "2024-05-02 10:00:00"}');
perform try_item(78001, 780, '{"Target_File_Name": "Lines", "Specification": "PO"}');
perform try_item(78101, 781, '{"Section_ID": "S1", "Specification": "PO", "Target_File_Name": "Lines", "Data_Element_Name": "BEG",
  "Is_Output_Row": "0", "Is_Numerated_Section": "0"}');
perform try_item(78102, 781, '{"Section_ID": "S2", "Specification": "PO", "Target_File_Name": "Lines", "Data_Element_Name": "PO1",
  "Parent_Section": "S1", "Is_Output_Row": "1", "Is_Numerated_Section": "0"}');
perform try_item(78201, 782, '{"Field_ID": "F1", "Section_ID": "S1", "Field_Name": "PO Number", "Field_Position": "1", "Data_Element_Name": "BEG",
  "Data_Position": "3"}');
perform try_item(78202, 782, '{"Field_ID": "F2", "Section_ID": "S2", "Field_Name": "Line", "Field_Position": "2", "Data_Element_Name": "PO1",
  "Data_Position": "1"}');
perform try_item(78203, 782, '{"Field_ID": "F3", "Section_ID": "S2", "Field_Name": "SKU", "Field_Position": "3", "Data_Element_Name": "PO1",
  "Qualifier_Position": "6", "Qualifier_Value": "VP", "Data_Position": "7", "Should_Trim": "1"}');
end $$;
-- the EDI fields' specification, and the flags they leave unset are 0
update "EDI_Field" set "Specification" = 'PO', "Is_Inherited" = '0', "Concatenate_Consecutive_Elements" = '0', "Should_Trim" = coalesce("Should_Trim", '0'),
  "Is_Numbered" = '0', "Is_Recurring" = '0' where "InternalRecordId" between 78201 and 78203;

-- the change-notification registry CN-1 of try-data.sql is reported by name; Category values are owned by groups
update "CN_Registry" set "CN_Name" = 'CN-Price' where "InternalRecordId" = 9061;
update B_CODE_SET_DETAIL set OWNER = 'Product Managers', USER_GROUP_IND = 1 where CODE_SET_ID = 901 and CODE = 'TOOLS';
update B_CODE_SET_DETAIL set OWNER = 'Administrators', USER_GROUP_IND = 1 where CODE_SET_ID = 901 and CODE = 'GARDEN';

-- import templates: the translation log and the target repository's translation import
delete from B_IMPORT_CONFIG_COLUMN where IMPORT_CONFIG_DETAIL_ID in (771, 772);
delete from B_IMPORT_CONFIG_DETAIL where IMPORT_CONFIG_DETAIL_ID in (771, 772);
delete from B_IMPORT_CONFIG where IMPORT_CONFIG_ID in (771, 772);
insert into B_IMPORT_CONFIG (IMPORT_CONFIG_ID, NAME) values (771, 'Translation Log'), (772, 'Product Translation');
insert into B_IMPORT_CONFIG_DETAIL values (771, 771), (772, 772);
insert into B_IMPORT_CONFIG_COLUMN values (771, 'CN_PK1'), (771, 'CN_Attribute_Name'), (771, 'CN_Request_Status'), (771, 'CN_Translate_Language'),
  (772, 'SKU'), (772, 'Description'), (772, 'Status');

-- publication templates and the category-specific attributes of the taxonomy nodes TOOLS and TOOLS.DRILLS
delete from B_PUB_XML_ATTR where PUB_CONTEXT_MAP_REP_ID in (771, 772);
delete from B_PUB_CONTEXT_MAP_REP where PUB_CONTEXT_MAP_REP_ID in (771, 772);
delete from B_PUB_CONTEXT where PUB_CONTEXT_ID in (771, 772);
insert into B_PUB_CONTEXT (PUB_CONTEXT_ID, NAME) values (771, 'Taxonomy Globals'), (772, 'Web Catalog');
insert into B_PUB_CONTEXT_MAP_REP values (771, 771), (772, 772);
insert into B_PUB_XML_ATTR values (771, 90101, 1), (771, 90102, 2);
insert into B_PUB_XML_ATTR select 772, fa.FORMAT_ATTR_ID, 1 from B_FORMAT_ATTR fa join B_MASTER_REPOSITORY mr on mr.PROFILE_ID = fa.PROFILE_ID
  where mr.NAME = 'Category Attributes' and fa.NAME = 'Voltage';
delete from B_DYN_ASSOC_ATTR_MAP where DYN_ASSOC_ID = 771;
delete from B_DYN_ASSOC where DYN_ASSOC_ID = 771;
insert into B_DYN_ASSOC values (771, 'Category Associations');
insert into B_DYN_ASSOC_ATTR_MAP (DYN_ASSOC_ID, FORMAT_ATTR_ID, CODE_SET_DETAIL_CODE, SEQUENCE_NUM)
  select 771, fa.FORMAT_ATTR_ID, case fa.NAME when 'Length' then 'TOOLS' else 'TOOLS.DRILLS' end, fa.SEQUENCE_NUM
  from B_FORMAT_ATTR fa join B_MASTER_REPOSITORY mr on mr.PROFILE_ID = fa.PROFILE_ID where mr.NAME = 'Category Attributes';
