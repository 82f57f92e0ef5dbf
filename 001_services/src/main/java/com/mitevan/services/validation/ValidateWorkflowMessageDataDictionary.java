package com.mitevan.services.validation;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.validation.BaseCustomValidationAction;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.services.common.ServicesProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 
 * Custom Validation
 * 
 * Can be used to validate field WF_Message or WF_Message_HTML for the use of inline
 * Data Dictionary reference variables for entries in field WF_Data_Dictionary.
 * 
 * If field WF_Message is empty, field WF_Message_HTML is validated instead.
 * 
 * Validation types:
 * names  - each WF_Data_Dictionary entry must be surrounded by a valid delimiter
 * ddref  - each WF_Data_Dictionary entry must appear in the message
 * msgref - each delimited reference in the attribute value must be listed in WF_Data_Dictionary
 * 
 */
public class ValidateWorkflowMessageDataDictionary extends BaseCustomValidationAction {
	private static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");	
	private static boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
	
	private static final String DELIMITER_PCT = "%";
	private static final String DELIMITER_PIPE = "||";
	/**
	 * With several delimiters, msgref takes whichever occurs first in the message, and names
	 * accepts the first in this array that wraps the entry.
	 */
	private static final String[] DELIMITERS = {DELIMITER_PCT, DELIMITER_PIPE};
	
	//Allowable values for the validationType property
	private static final String VALIDATION_TYPE_NAMES = "names";
	private static final String VALIDATION_TYPE_DD_REF = "ddref";
	private static final String VALIDATION_TYPE_MSG_REF = "msgref";
	/**
	 * The whole string, including the parenthesised list, is the configuration key. Its value is
	 * matched case-insensitively against the three types above; any other value runs no check and
	 * passes.
	 */
	private static final String VALIDATION_TYPE = "validationType (names,ddref,msgref)";
	
	
	public Collection getPropertyKeyList() throws Exception
	{
		ArrayList propertyList = new ArrayList();
		propertyList.add(VALIDATION_TYPE);
		return propertyList;  
	}
	
	
	public boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap propertyHash, StringBuffer errMsg) throws Exception
	{
		long lStartSystemTime = System.currentTimeMillis();
		long lElapsedTime = 0;
		boolean result = true;

		
		if (debugEnabled) {
			logger.severe("WorkflowMessageValidDataDictionary.validate: attrName=" + attrName + " attrValue=" + attrValue + " itemData=" + itemData+ " propertyHash = " + propertyHash);
		}

		String validationType = (String)propertyHash.get(VALIDATION_TYPE);
		
		String[] references = null;
		String dataDictionary = itemData.getDataByFormatAttrName("WF_Data_Dictionary");
		if (dataDictionary != null && dataDictionary.trim().length() > 0) {
			// Entries are split on commas without trimming, so a space after a comma becomes part
			// of the entry and of every comparison.
			references = dataDictionary.split(",");
		}
		
		//Workflow message references may be placed on WF_Message or WF_Message_HTML
		String message = itemData.getDataByFormatAttrName("WF_Message");
		// WF_Message_HTML is used only when WF_Message is null or blank. ddref checks the chosen
		// field; msgref ignores both and checks attrValue.
		if (message == null || message.trim().length() == 0) {
			message = itemData.getDataByFormatAttrName("WF_Message_HTML");
		}
		
		//Set the message field to an empty string if we don't find any values in WF_Message or in WF_Message_HTML
		if (message == null) {
			message = "";
		}
		
		if (validationType.equalsIgnoreCase(VALIDATION_TYPE_DD_REF)) {

			StringBuffer missingReferences = new StringBuffer();
			if (references != null) {
				//Loop through each dataDictionary listed for this entity
				for (int i=0; i<references.length; i++) {
					// Plain substring test: an entry passes if it occurs anywhere, including
					// inside a longer reference.
					if(message.contains(references[i]) == false) {
						if (missingReferences.length() > 0) {
							missingReferences.append(", ");
						}
						missingReferences.append(references[i]);
					}
				}
				
				if (missingReferences.length() > 0) {
					errMsg.append("The following references were not found in the WF_Message value: " + missingReferences.toString());
					result = false;
				}
			}
		} else if (validationType.equalsIgnoreCase(VALIDATION_TYPE_NAMES)) {


			if (references != null) {
				//Loop through each dataDictionary listed for this entity
				for (int i=0; i<references.length; i++) {
					
					boolean isValidDelimiter = false;
					String delimiter = null;
					String reference = null;
					for (int d=0; d<DELIMITERS.length; d++) {
						// The length must exceed both delimiters together so at least one
						// character sits between them. '%a%' (3 > 2) and '||a||' (5 > 4) pass;
						// '%%' and '||||' do not.
						if (references[i].length() > (DELIMITERS[d].length() * 2) && references[i].startsWith(DELIMITERS[d]) && references[i].endsWith(DELIMITERS[d])) {
							isValidDelimiter = true;
							delimiter = DELIMITERS[d];
							reference = references[i].substring(delimiter.length(), (references[i].length() - delimiter.length()));
							break;
						}
					}
					if (isValidDelimiter) {
						
						// Only letters, digits and periods may appear between the delimiters. The
						// msgref scan also accepts underscore, so a name with one can pass msgref
						// and fail here.
						if (reference.matches(".*[^a-zA-Z\\d\\.].*")) {
							errMsg.append("Reference: " + references[i] + " has at least one invalid character.  Only alphanumeric plus periods are permitted;  ");
							result = false;
						}
						
					} else {
						errMsg.append("Reference: " + references[i] + " not surrounded by valid delimiter: ");
						for (int d=0; d<DELIMITERS.length; d++) {
							if (d > 0) {
								errMsg.append(", ");
							}
							errMsg.append("'" + DELIMITERS[d] + "'");
						}
						errMsg.append(";  ");
						result = false;
					}
				}
			}
			
		} else if (validationType.equalsIgnoreCase(VALIDATION_TYPE_MSG_REF)) {

			
			//Get the entire contents of the message.
			message = attrValue;
			if (message == null) {
				message = "";
			}
			StringBuffer badReferences = new StringBuffer();
			
			HashSet dictSet = new HashSet();
			if (references != null) {
				//Loop through each dataDictionary listed for this entity
				for (int i=0; i<references.length; i++) {
					dictSet.add(references[i]);
				}
			}
			
			//Parse out delimited values pairs
			//	1. Identify a DELIMITED String
			//	2. Fail the rule if there is not a closing delimiter right after the name
			//  3. Validate these references against the WF_Data_Dictionary
			
			int index = 0;
			int dIndex = 0;
			int nextDIndex = 0;
			int eIndex = 0;
			String delimiter = null;
			String referenceName = null;
			while(index < message.length()) {
				//Initialize for each loop
				referenceName = null;
				nextDIndex = message.length();
				delimiter = null;
				//Find the next reference (if there is one)
				for (int d=0; d<DELIMITERS.length; d++) {
					
					dIndex = message.indexOf(DELIMITERS[d], index);
					// A delimiter preceded by a backslash is skipped and the search continues
					// after it. The dIndex > 0 test keeps charAt from reading index -1.
					while (dIndex > 0 && message.charAt(dIndex-1) == '\\') {
						dIndex = message.indexOf(DELIMITERS[d], dIndex + DELIMITERS[d].length());
					}
					//Skip delimiters that are escaped with a preceding backslash
					if (dIndex >= 0 && (dIndex == 0 || message.charAt(dIndex-1) != '\\')) { 
						// Across all delimiters the earliest occurrence wins. nextDIndex starts at
						// message.length(), so any match found is lower.
						if (dIndex < nextDIndex) {
							nextDIndex = dIndex;
							delimiter = DELIMITERS[d];
						}
						
					}
				}
				
				// Ends the scan when no unescaped delimiter remains at or after index.
				if (nextDIndex < index || delimiter == null) {
					//No more references exist 
					//Set index to the end of the message so we trigger the end of the while loop
					index = message.length();
				} else { //otherwise...
					
					//Find text enclosed by valid delimiter pair
					eIndex = nextDIndex + delimiter.length();
					// Name characters are letters, digits, underscore and period; the scan stops
					// at the first other character.
					while (eIndex < message.length() && 
							(message.charAt(eIndex) == '_'
						  || message.charAt(eIndex) == '.'
							|| Character.isLetterOrDigit(message.charAt(eIndex)))) {
						//Build our named reference until we either run out of message content,
						//or encounter an invalid character.
						eIndex += 1;
					}
					//We have a valid reference only if the closing delimiter follows the name right away
					if(eIndex >= message.length() || message.indexOf(delimiter, eIndex) != eIndex) {
						// A missing closing delimiter reports the text from the opening delimiter
						// up to the stop point and resumes scanning there. For '%Abc def%' it
						// reports '%Abc', then '%', because the trailing '%' is taken as a new
						// opening with nothing after it.
						if (eIndex < message.length()) {
							referenceName = message.substring(nextDIndex, eIndex);
						} else {
							referenceName = message.substring(nextDIndex); //append the rest of this string from this starting point
						}
						
						if (badReferences.length() > 0 ) {
							badReferences.append(", ");
						}
						badReferences.append(referenceName);
						
						//Resume scanning at the failing position
						index = eIndex;
						
					} else {
						// The name kept for lookup includes both delimiters, so a reference
						// written '%A.b%' must appear in WF_Data_Dictionary as '%A.b%'.
						referenceName = message.substring(nextDIndex, eIndex + delimiter.length());
						
						//Validate this name for the dataDictionary
						if (dictSet.contains(referenceName) == false) {
							if (badReferences.length() > 0 ) {
								badReferences.append(", ");
							}
							badReferences.append(referenceName);
						}
						
						//Moves index to start just beyond the end of the delimiter
						index = eIndex + delimiter.length();
						
					}
				}
			} //end while()
			
			if (badReferences.length() > 0) {
				errMsg.append("The following references were not found in the WF_Data_Dictionary value: " + badReferences.toString());
				result = false;				
			}
			
		}
		
		
		if(debugEnabled) {
			lElapsedTime = System.currentTimeMillis() - lStartSystemTime;
			logger.severe("WorkflowMessageValidDataDictionary:"+ attrName +" Total Elapsed Time: "+ lElapsedTime + 
					"attrName="+ attrName+" attrValue="+ attrValue);
		}
		
		return result;
	}
}
