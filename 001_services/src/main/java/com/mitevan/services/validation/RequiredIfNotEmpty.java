/*
 * Makes an attribute required whenever any of a list of other attributes on the same item holds a
 * value. validate reads the names attributeName1, attributeName2, and so on from the rule
 * properties and fetches their values from the item in a single call. It fails, naming the
 * non-blank ones, only when the checked value itself is blank.
 */
package com.mitevan.services.validation;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.validation.BaseCustomValidationAction;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.services.common.ServicesProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class RequiredIfNotEmpty extends BaseCustomValidationAction
{
    private static final String ATTRIBUTE_NAME = "attributeName";

    /**
     * Caps how many related attributes a rule can name; both the advertised keys and the lookup
     * loop in validate use this count.
     */
    private static final int NUM_KEYS = 20;

    private static final ServicesProperties mouserProperties   = ServicesProperties.getInstance();
    private static EPIMLogger               logger             = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");    
    private static boolean                  debugEnabled       = mouserProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");
    
    public Collection getPropertyKeyList( ) throws Exception
    {
        ArrayList    propertyList = new ArrayList();
        
        for (int i = 0; i < NUM_KEYS; i++)
        {
            propertyList.add( ATTRIBUTE_NAME + (i+1) );
        }
        
        return( propertyList );
    }
    
    public boolean validate( String attrName, String attrValue, ItemObject itemData, HashMap propertyHash, StringBuffer errMsg ) throws Exception
    {
        long systemTime = System.currentTimeMillis();
        long elapsedTime = 0;
        boolean valid = true;

        if (debugEnabled)
            logger.severe("RequiredIfNotEmpty.validate: attrName=" + attrName + " attrValue=" + attrValue + " itemData=" + itemData + " propertyHash = " + propertyHash);

        // A value with any non-whitespace content satisfies the rule at once; "  " counts as empty
        // and goes on to the checks.
        if (attrValue != null && attrValue.trim().length() > 0)
        {
            return( true );
        }
        String[] attributeName = new String[NUM_KEYS];
        int      actualNumKeys = 0;

        // Names are read in order and the scan stops at the first missing or empty key, so with
        // attributeName1 and attributeName3 set but attributeName2 missing, only attributeName1 is
        // checked.
        for (int i = 0; i < NUM_KEYS; i++)
        {
            attributeName[i] = (String) propertyHash.get( ATTRIBUTE_NAME + (i+1) );
            if (attributeName[i] == null || attributeName[i].length() <= 0) break;
            actualNumKeys++;
        }

        ArrayList attributes        = new ArrayList();
        StringBuffer requiredMsg    = new StringBuffer();

        for (int i = 0; i < actualNumKeys; i++)
            if (attributeName[i] != null && attributeName[i].length() > 0)
            {
                attributes.add( attributeName[i] );
            }

        // The returned map is looked up by the same names passed in; a name with no entry yields
        // null and is treated as empty.
        HashMap values = itemData.getDataByFormatAttrName( attributes );

        for (int i = 0; i < actualNumKeys; i++)
        {
            String value = (String) values.get( attributeName[i] );

            // Example: if Color is "red" and Size is " ", only Color is listed, giving "Required
            // since the following attributes are not empty: Color".
            if (value != null && value.trim().length() > 0)
            {
                if (requiredMsg.length() > 0) requiredMsg.append( ", " );
                requiredMsg.append( attributeName[i] );
            }
        }
        // When no related attribute holds a value, the blank value is allowed and the method falls
        // through to return true.
        if(requiredMsg.length()>0)
        {
        	errMsg.append( "Required since the following attributes are not empty: " + requiredMsg );
        	return false;
        }
        	
        
        
        if (debugEnabled)
        {
            elapsedTime = System.currentTimeMillis() - systemTime;
            logger.severe("RequiredIfNotEmpty:" + attrName + " Total Elapsed Time: " + elapsedTime + "attrName=" + attrName + " attrValue=" + attrValue );
        }
        
        return( valid );
    }
    
    
    public static void main(String[] args)
    {
                
    }
}
