package com.mitevan.services.validation;

import com.mitevan.epim.shared.validation.BaseCustomValidationAction;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.epim.webservice.CodeSetDetail;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.EpimHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Custom Validation
 * 
 * Used to validate that an item in a category hierarchy can be found.
 * 
 * Validation rule configuration is a non-nested property list (one-level deep) to define:
 * propertyList.add("mappingRepostoryName");  The repository that contains taxonomy mapping records
 * propertyList.add("hierarchyNameAttribute"); The attrName that contains the category name for the node value
 * propertyList.add("mappingNodeValueAttribute"); The attrName for which we will validate exists in a hierarchy
 * propertyList.add("mappingProductIdAttribute"); The attrName target product Id
 * propertyList.add("productRepostoryName"); The target product repository name we will validate the product Id
 * propertyList.add("productProductIdAttribute"); The attrName product Id field in the target product repository
 *
 */
public class ValidateTaxonomyMapping extends BaseCustomValidationAction {
	
	/**
	 * These strings are the keys read from propertyHash and listed by getPropertyKeyList. Renaming
	 * one means a rule configuration stored under the old name is no longer found.
	 */
	private static final String MAPPING_REPOSITORY_NAME = "mappingRepostoryName";
	private static final String MAPPING_HIERARCHY_NAME_ATTRIBUTE = "hierarchyNameAttribute";
	private static final String MAPPING_NODE_VALUE_ATTRIBUTE = "mappingNodeValueAttribute";
	private static final String MAPPING_PRODUCT_ID_ATTRIBUTE = "mappingProductIdAttribute";
	private static final String PRODUCT_REPOSITORY_NAME = "productRepostoryName";
	private static final String PRODUCT_PRODUCT_ID_ATTRIBUTE = "productProductIdAttribute";

	private static final ServicesProperties mouserProperties = ServicesProperties.getInstance();
	/**
	 * Read once when the class loads, so changing debug.enabled takes effect only when the class
	 * is loaded again.
	 */
	private static boolean debugEnabled = mouserProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
	private static Log log = LogFactory.getLog(ValidateTaxonomyMapping.class);
	


	
	/**
	 * Lists the six configuration keys that validate reads from propertyHash; all are required.
	 */
	public Collection getPropertyKeyList() throws Exception
	{
		ArrayList propertyList = new ArrayList();
		//Repository
		propertyList.add(MAPPING_REPOSITORY_NAME);
		//Attr for hierarchy name
		propertyList.add(MAPPING_HIERARCHY_NAME_ATTRIBUTE);
		//Attr for node value
		propertyList.add(MAPPING_NODE_VALUE_ATTRIBUTE);
		//Attr for product Id key
		propertyList.add(MAPPING_PRODUCT_ID_ATTRIBUTE);
		//Repository
		propertyList.add(PRODUCT_REPOSITORY_NAME);
		//Attr for product ID
		propertyList.add(PRODUCT_PRODUCT_ID_ATTRIBUTE);
		return propertyList;
	}
	
	
	/**
	 * Configuration checks all run, appending to errMsg without returning early, so one failure
	 * message names every missing property. Item attributes are read only when the configuration
	 * is complete, and lookups run only when all three item values are present. attrValue takes no
	 * part in the result; it appears only in the debug log.
	 */
	public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap propertyHash, StringBuffer errMsg) throws Exception
	{
		long lStartSystemTime = System.currentTimeMillis();
		long lElapsedTime = 0;
		boolean result = true;
		
		EpimHelper epimHelper = EpimHelper.getInstance(true);
		
		//Repository name
		String mappingRepositoryName = (String)propertyHash.get(MAPPING_REPOSITORY_NAME);
		if (mappingRepositoryName == null || mappingRepositoryName.trim().length() == 0) {
			errMsg.append("Validation rule configuration property " + MAPPING_REPOSITORY_NAME + " not defined.  ");
			result = false;
		}
		
		//Attr for node's hierarchy name
		String mappingHierarchyNameAttribute = (String)propertyHash.get(MAPPING_HIERARCHY_NAME_ATTRIBUTE);
		if (mappingHierarchyNameAttribute == null || mappingHierarchyNameAttribute.trim().length() == 0) {
			errMsg.append("Validation rule configuration property " + MAPPING_HIERARCHY_NAME_ATTRIBUTE + " not defined.  ");
			result = false;
		}
		
		//Attr for node value
		String mappingNodeValueAttribute = (String)propertyHash.get(MAPPING_NODE_VALUE_ATTRIBUTE);
		if (mappingNodeValueAttribute == null || mappingNodeValueAttribute.trim().length() == 0) {
			errMsg.append("Validation rule configuration property " + MAPPING_NODE_VALUE_ATTRIBUTE + " not defined.  ");
			result = false;
		}
		
		//Attr for product ID reference
		String mappingProductIdAttribute = (String)propertyHash.get(MAPPING_PRODUCT_ID_ATTRIBUTE);
		if (mappingProductIdAttribute == null || mappingProductIdAttribute.trim().length() == 0) {
			errMsg.append("Validation rule configuration property " + MAPPING_PRODUCT_ID_ATTRIBUTE + " not defined.  ");
			result = false;
		}
		
		//Product repository
		String productRepositoryName = (String)propertyHash.get(PRODUCT_REPOSITORY_NAME);
		if (productRepositoryName == null || productRepositoryName.trim().length() == 0) {
			errMsg.append("Validation rule configuration property " + PRODUCT_REPOSITORY_NAME + " not defined.  ");
			result = false;
		}
		//Attr for product ID
		String productProductIdAttribute = (String)propertyHash.get(PRODUCT_PRODUCT_ID_ATTRIBUTE);
		if (productProductIdAttribute == null || productProductIdAttribute.trim().length() == 0) {
			errMsg.append("Validation rule configuration property " + PRODUCT_PRODUCT_ID_ATTRIBUTE + " not defined.  ");
			result = false;
		}
		
		//Only continue if we got all the configuration values
		if (result == true) {
			
			//Get the product ID and hierarchy/node info for this taxonomy mapping record to process
			String hierarchyName = itemData.getDataByFormatAttrName(mappingHierarchyNameAttribute);
			// A blank or whitespace-only value counts as missing, the same as null.
			if (hierarchyName == null || hierarchyName.trim().length() == 0) {
				errMsg.append("Mapping Hierarchy Name Attribute: " + mappingHierarchyNameAttribute + " not defined.  ");
				result = false;
			}
			String nodeValue = itemData.getDataByFormatAttrName(mappingNodeValueAttribute);
			if (nodeValue == null || nodeValue.trim().length() == 0) {
				errMsg.append("Node Value Attribute: " + mappingNodeValueAttribute + " not defined.  ");
				result = false;
			}
			String productId = itemData.getDataByFormatAttrName(mappingProductIdAttribute);
			if (productId == null || productId.trim().length() == 0) {
				errMsg.append("Product ID Attribute: " + mappingProductIdAttribute + " not defined.  ");
				result = false;
			}

			// Both lookups run even when the product lookup fails, so a record with a bad product
			// ID and a missing node reports both problems.
			if (result == true) {
				//Validate the product id is found by doing a getItem by key
				String[] productAttributesToReturn = {productProductIdAttribute};
				Hashtable item = epimHelper.getItemByKey(productRepositoryName, productProductIdAttribute, productId, productAttributesToReturn);
				if (item == null) {
					errMsg.append("Unable to find record in " + productRepositoryName + " having " + productProductIdAttribute + "="+ productId);
					result = false;
				}
				

				//Validate the node is found
				CodeSetDetail codeSetDetail = epimHelper.getCodeSetDetailForCode(hierarchyName, nodeValue);
				if (codeSetDetail == null) {
					errMsg.append("Unable to find node: " + nodeValue + " in " + hierarchyName);
					result = false;
				}

			}
		}
		
		
		// Elapsed time is computed only when debugging is on; otherwise the start timestamp goes
		// unused.
		if(debugEnabled) {
			lElapsedTime = System.currentTimeMillis() - lStartSystemTime;
			log.debug("ValidateExtended:"+ attrName +" Total Elapsed Time: "+ lElapsedTime +"attrName="+ attrName+" attrValue="+ attrValue);
		}
		
		return result;
	}


	public static void main(String[] args)
	{

	}

}
