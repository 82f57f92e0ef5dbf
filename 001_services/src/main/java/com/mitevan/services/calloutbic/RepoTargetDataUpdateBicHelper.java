/*
 * Asks the EPIM server to update records in a target repository, taking the values from attributes
 * of given source repository records. processWorkItem reads the source repository name, the item
 * ids and the source attribute that names the target repository. It then builds two JSON arrays of
 * up to five {nameAttr, valAttr} pairs, one for identifier attributes and one for update
 * attributes, and fails early if either array is empty. Otherwise it posts everything with a fixed
 * custom action to the custom JSP derived from the server URL and treats any reply status other
 * than OK as an error. Errors gather in a local buffer that decides SUCCESS or FAIL in the output
 * parameters, and the method returns true on every path.
 */
package com.mitevan.services.calloutbic;

import com.mitevan.apps.agents.bic.Work;
import com.mitevan.epim.webservice.Session;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.EpimHelper;
import com.mitevan.services.util.EpimUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepoTargetDataUpdateBicHelper extends BaseCalloutBic implements
		CustomCalloutBic {

	/**
	 * Input keys; the four pair keys are read back with an index suffix 0 to 4, e.g.
	 * "srcRepoAttrs_forTargetRepoIdentAttrs0".
	 */
	private static final String SRC_REPO_NAME = "srcRepoName";
	private static final String SRC_REPO_ITEM_IDS = "srcRepoItemIds";
	private static final String SRC_REPO_ATTR_FOR_TARGET_REPO_NAME = "srcRepoAttrForTargetRepoName";
	private static final String SRC_REPO_ATTRS_FOR_TARGET_REPO_IDENT_ATTRS = "srcRepoAttrs_forTargetRepoIdentAttrs";
	private static final String SRC_REPO_ATTRS_FOR_TARGET_REPO_IDENT_VALS = "srcRepoAttrs_forTargetRepoIdentVals";
	
	private static final String SRC_REPO_ATTRS_FOR_TARGET_REPO_UPDATE_ATTRS = "srcRepoAttrs_forTargetRepoUpdateAttrs";
	private static final String SRC_REPO_ATTRS_FOR_TARGET_REPO_UPDATE_VALS = "srcRepoAttrs_forTargetRepoUpdateVals";
	
	/**
	 * Each cap sets both the declared repeat count and the bound of the matching loop in
	 * processWorkItem.
	 */
	private static final int REPO_IDENT_ATTR_MAX_NUM = 5;
	private static final int REPO_UPDATE_ATTR_MAX_NUM = 5;
	private static final String REPO_IDENT_ATTR_NAMES_VALUES_GROUP = "ident_attr_names_values_group";
	private static final String REPO_UPDATE_ATTR_NAMES_VALUES_GROUP = "update_attr_names_values_group";

	private static final String REPO_TARGET_DATA_UPDATE_MESSAGE = "repo_target_data_update_message";
	private static final String REPO_TARGET_DATA_UPDATE_STATUS = "repo_target_data_update_status";
	
	private static final String CHANNEL_REPO_TAGET_DATA_UPDATE_BIC = "Repo Target Data Update BIC";

	@Override
	public String getDescription() {
		return "Update the target repository data by specifying the source repository name, itemids, using the source repository attributes to specified target repo name, the identify attribute name-value list, and the update attribute name-value list.";
	}

	/**
	 * The three source parameters are mandatory. The identifier and update slots repeat up to five
	 * times in separate groups, and processWorkItem requires at least one complete pair of each
	 * kind.
	 */
	@Override
	public void setInputParameters() {
		// mandatory
		addInputParameter(SRC_REPO_NAME,
				"Specify the source repository ",
				null, null, null, true, 1, null);
		
		addInputParameter(SRC_REPO_ITEM_IDS,
				"Specify the source repository itemIds ",
				null, null, null, true, 1, null);

		addInputParameter(SRC_REPO_ATTR_FOR_TARGET_REPO_NAME,
				"Specify the source repository attribute used to set the target repository name ",
				null, null, null, true, 1, null);
		

		// optional identifier and update attributes
		addInputParameter(
				SRC_REPO_ATTRS_FOR_TARGET_REPO_IDENT_ATTRS,
				"Specify the source repository attributes used to set the target repository identifier attribute names ",
				null,
				null,
				null,
				false,
				REPO_IDENT_ATTR_MAX_NUM,
				REPO_IDENT_ATTR_NAMES_VALUES_GROUP);
		addInputParameter(
				SRC_REPO_ATTRS_FOR_TARGET_REPO_IDENT_VALS,
				"Specify the source repository attributes used to set the target repository identifier attribute values ",
				null,
				null,
				null,
				false,
				REPO_IDENT_ATTR_MAX_NUM,
				REPO_IDENT_ATTR_NAMES_VALUES_GROUP);
		
		addInputParameter(
				SRC_REPO_ATTRS_FOR_TARGET_REPO_UPDATE_ATTRS,
				"Specify the source repository attributes used to set the target repository update attribute names ",
				null,
				null,
				null,
				false,
				REPO_UPDATE_ATTR_MAX_NUM,
				REPO_UPDATE_ATTR_NAMES_VALUES_GROUP);
		addInputParameter(
				SRC_REPO_ATTRS_FOR_TARGET_REPO_UPDATE_VALS,
				"Specify the source repository attributes used to set the target repository update attribute values. ",
				null,
				null,
				null,
				false,
				REPO_UPDATE_ATTR_MAX_NUM,
				REPO_UPDATE_ATTR_NAMES_VALUES_GROUP);
		

	}

	@Override
	public void setOutputParameters() {
		// mandatory
		addOutputParameter(REPO_TARGET_DATA_UPDATE_MESSAGE,
				"Detailed error message if target repo data update is FAIL");
		addOutputParameter(REPO_TARGET_DATA_UPDATE_STATUS,
				"Results of target repo data update operation (SUCCESS or FAIL)");
	}

	@Override
	public boolean processWorkItem(Work work,
			HashMap<String, String> inputProperties,
			HashMap<String, String> outputParameters, StringBuffer errors) {

		// Collects error texts for this run; its length alone decides the final status, and the
		// caller's errors buffer is not used.
		StringBuffer errorBuffer = new StringBuffer(); // for Job error message

		logDebug(CHANNEL_REPO_TAGET_DATA_UPDATE_BIC,
				"Inside Repo Target Data Update BIC RepoTargetDataUpdateBicHelper.processWorkItem.");
		

		String srcRepoName = getParameter( inputProperties, SRC_REPO_NAME, null );
		String srcRepoItemIds = getParameter( inputProperties, SRC_REPO_ITEM_IDS, null );
		 
		String srcRepoAttrForTargetRepoName = getParameter( inputProperties, SRC_REPO_ATTR_FOR_TARGET_REPO_NAME, null );
		 
		
		// Keys of each pair object, shared by both arrays, so an entry looks like
		// {"nameAttr":"A","valAttr":"B"}.
		String attrNameAttrKey = "nameAttr";
		String attrValAttrKey = "valAttr";
		String attrNameAttr = "";
		String attrValAttr = "";
		
		JSONObject jsonAttrValObj = null;
		JSONArray srcRepoAttrForTargetRepoIdentAttrAndValJson = new JSONArray();
		
		int attrNum = 0;
		
		// Reads identifier pairs in index order and stops at the first slot where either half is
		// blank. For example, slot 0 = ("Sku", "Code") and slot 1 with a name but no value yields
		// one pair only; slots after a gap are ignored.
		for (int i = 0; i < REPO_IDENT_ATTR_MAX_NUM; i ++){
			
			
			attrNameAttr = getParameter( inputProperties, SRC_REPO_ATTRS_FOR_TARGET_REPO_IDENT_ATTRS + String.valueOf(i), null);
			attrValAttr = getParameter( inputProperties, SRC_REPO_ATTRS_FOR_TARGET_REPO_IDENT_VALS + String.valueOf(i), null);
			
			logDebug(CHANNEL_REPO_TAGET_DATA_UPDATE_BIC, " ident attrNameAttr = " + attrNameAttr
					+ " attrValAttr = " + attrValAttr);
			if (attrNameAttr == null || attrNameAttr.equals("") ||
					attrValAttr == null || attrValAttr.equals("")) break; // to end the for loop
			
			attrNum ++;
			
			jsonAttrValObj = new JSONObject();
			jsonAttrValObj.put(attrNameAttrKey, attrNameAttr);
			jsonAttrValObj.put(attrValAttrKey, attrValAttr);
			srcRepoAttrForTargetRepoIdentAttrAndValJson.put(jsonAttrValObj);
			
		}
		

		// With no identifier pairs, the run fails without contacting the server and returns true.
		if (attrNum == 0) {
			outputParameters.put(REPO_TARGET_DATA_UPDATE_STATUS, "FAIL");
			outputParameters
					.put(REPO_TARGET_DATA_UPDATE_MESSAGE,
							"Failed to do target repo update. Error - no ident attributes specified.");
			logError("Failed to do repo update. Error - no ident attributes specified.");

			return true;
		}
		
		// Reset so the update pairs are counted on their own and not added to the identifier
		// count.
		attrNum = 0;
		
		JSONArray srcRepoAttrForTargetRepoUpdateAttrAndNewValJson = new JSONArray();
		
		// Same stopping rule as the identifier loop: both halves are required, and the first
		// incomplete slot ends the list.
		for (int i = 0; i < REPO_UPDATE_ATTR_MAX_NUM; i ++){
			
			
			attrNameAttr = getParameter( inputProperties, SRC_REPO_ATTRS_FOR_TARGET_REPO_UPDATE_ATTRS + String.valueOf(i), null);
			attrValAttr = getParameter( inputProperties, SRC_REPO_ATTRS_FOR_TARGET_REPO_UPDATE_VALS + String.valueOf(i), null);
			
			logDebug(CHANNEL_REPO_TAGET_DATA_UPDATE_BIC, " update attrNameAttr = " + attrNameAttr
					+ " attrValAttr = " + attrValAttr);
			if (attrNameAttr == null || attrNameAttr.equals("") ||
					attrValAttr == null || attrValAttr.equals("")) break; // to end the for loop
			
			attrNum ++;
			
			jsonAttrValObj = new JSONObject();
			jsonAttrValObj.put(attrNameAttrKey, attrNameAttr);
			jsonAttrValObj.put(attrValAttrKey, attrValAttr);
			srcRepoAttrForTargetRepoUpdateAttrAndNewValJson.put(jsonAttrValObj);
			
		}
		

		// At least one update pair is required; this check runs only after the identifier check
		// has passed.
		if (attrNum == 0) {
			outputParameters.put(REPO_TARGET_DATA_UPDATE_STATUS, "FAIL");
			outputParameters
					.put(REPO_TARGET_DATA_UPDATE_MESSAGE,
							"Failed to do target repo update. Error - no update attributes specified.");
			logError("Failed to do repo update. Error - no update attributes specified.");

			return true;
		}


	
		
		// Request parameters for the custom action; the current-value array is always sent empty
		// as "[]".
		HashMap<String,String> paramInfoMap = new HashMap<>();
									
		String custAction = "customUpdateTargetRepoRecords";
		paramInfoMap.put("custAction", custAction);
		
		paramInfoMap.put("srcRepoName", srcRepoName);
		paramInfoMap.put("srcRepoItemIds", srcRepoItemIds);
		paramInfoMap.put("srcRepoAttrForTargetRepoName", srcRepoAttrForTargetRepoName);
		paramInfoMap.put("srcRepoAttrForTargetRepoIdentAttrAndValJsonStr", srcRepoAttrForTargetRepoIdentAttrAndValJson.toString());
		paramInfoMap.put("srcRepoAttrForTargetRepoUpdateAttrAndNewValJsonStr", srcRepoAttrForTargetRepoUpdateAttrAndNewValJson.toString());
		paramInfoMap.put("srcRepoAttrForTargetRepoUpdateAttrAndCurValJsonStr", "[]");
		
		// Unlike the session handling elsewhere, the session is held through the request and freed
		// only after both try blocks.
		EpimHelper epimHelper = EpimHelper.getInstance(false);
		Session epimSession = null;
		try {
			epimSession = epimHelper.getSession();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (epimSession == null) {
			logError(" RepoTargetDataUpdateBicHelper - epimSession is invalid ");
		}

		try {

			String hostURL = ServicesProperties.getInstance().getConfig(
					"epim.serverURL");

			// The endpoint is the server URL cut at the first "services" plus the JSP path. If
			// "services" is absent, substring(0, -1) throws and the outer catch records it.
			int index = hostURL.indexOf("services");
			
			String epimCustomUrl = hostURL.substring(0,index) + "custom/ProcessCustReqs.jsp";

			logDebug(CHANNEL_REPO_TAGET_DATA_UPDATE_BIC, " epimCustomUrl = " + epimCustomUrl);
			
            // A null session throws here, and the outer catch puts that message in errorBuffer.
            String epimSessionId = String.valueOf(epimSession.getSessionId());
            String userId = String.valueOf(epimSession.getUserId());
            
            

            try {
                	
                String retString = EpimUtils.postCustomHttpCall( epimCustomUrl, epimSessionId, userId, paramInfoMap);
                logDebug(CHANNEL_REPO_TAGET_DATA_UPDATE_BIC, "Target repo data update result =  " + retString);
                
                
                // The reply must be JSON; a parse error lands in the inner catch.
                JSONObject retJsonObj = new JSONObject(retString);
                
                
                String status = "";
                String msg = "";
                if ( retJsonObj.has("status")) 
                    status = retJsonObj.getString("status");
                if ( retJsonObj.has("msg")) 
                	msg = retJsonObj.getString("msg");
                
                // A status other than OK, including a missing one, appends " " + msg. An empty msg
                // still leaves a space in the buffer, so the run still ends as FAIL.
                if (!status.equalsIgnoreCase("OK")) {
                   
                	 errorBuffer.append(" "); errorBuffer.append(msg);
                	 logError("Fail to update target repository msg =  " + msg);
                }
                
                 
                
            }
            catch (Exception ex) {
            	ex.printStackTrace();
            	errorBuffer.append(" "); errorBuffer.append(ex.getMessage());
            }

			

		} catch (Exception ex) {
			ex.printStackTrace();
			errorBuffer.append(" "); errorBuffer.append(ex.getMessage());
		}

		// Runs after both try blocks, so a session that was obtained is returned whether or not
		// the request succeeded.
		if ( epimSession != null ) {
			epimHelper.freeSession(epimSession);
		}
		
		// A non-empty buffer reports FAIL with all collected texts; otherwise SUCCESS.
		if (errorBuffer.length() > 0) {

			outputParameters.put(REPO_TARGET_DATA_UPDATE_STATUS, "FAIL");
			outputParameters
					.put(REPO_TARGET_DATA_UPDATE_MESSAGE,
							"Failed to do repo update. Error - "
									+ errorBuffer.toString());
			logError("Failed to do repo update. Error -"
					+ errorBuffer.toString());

		} 
		else {
          
     	 	 outputParameters.put(REPO_TARGET_DATA_UPDATE_STATUS, "SUCCESS");
             outputParameters.put(REPO_TARGET_DATA_UPDATE_MESSAGE, "target repo data update - SUCCESS! "); 

             
			logDebug(CHANNEL_REPO_TAGET_DATA_UPDATE_BIC, "target repo data update status - SUCCESS!");

		}

		// always true; the workflow reads the status from the output parameters
		return true;
	}
}
