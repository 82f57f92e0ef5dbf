/*
 * Rejects an attribute value that contains any character from the rule's invalidCharacters
 * property. getPropertyKeyList advertises that single key, and validate decodes the property into
 * a character list (expanding 0xNN tokens, dropping spaces) and then scans the value for each
 * listed character. Empty values pass without the property being read, while a blank or
 * undecodable property fails the rule with a message in errMsg. Each offending character is
 * reported once with its hex code before validate returns false.
 */
package com.mitevan.services.validation;

import com.mitevan.epim.shared.validation.BaseCustomValidationAction;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.services.common.ServicesProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NoInvalidCharacters extends BaseCustomValidationAction
{
    private static final String INVALID_CHARACTERS = "invalidCharacters";

    private static final ServicesProperties mouserProperties   = ServicesProperties.getInstance();    

    private static Log     log                 = LogFactory.getLog(NoInvalidCharacters.class);
    /**
     * Read once when the class loads, so later changes to debug.enabled do not affect this class;
     * any value other than "true" (case-insensitive) turns logging off.
     */
    private static boolean debugEnabled        = mouserProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");    

    
    /**
     * Returns a one-element list naming the only property key that validate reads from
     * propertyHash.
     */
    public Collection getPropertyKeyList( ) throws Exception
    {
        ArrayList    propertyList = new ArrayList();
        
        propertyList.add( INVALID_CHARACTERS );
        
        return( propertyList );
    }

    public boolean validate( String attrName, String attrValue, ItemObject itemData, HashMap propertyHash, StringBuffer errMsg ) throws Exception
    {
        if (debugEnabled)
            log.info( "NoInvalidCharacters.validate(" + attrName + "=" + attrValue + " propertyHash=" + propertyHash );

        long systemTime        = System.currentTimeMillis();
        long elapsedTime       = 0;        
        boolean valid          = true;        
            
        // A null or empty value has nothing to check and passes before the property is consulted,
        // so a misconfigured rule is not reported for empty values.
        if (attrValue == null || attrValue.length() == 0)
        {
            return( true );
        }

        String invalidCharacters = (String) propertyHash.get( "invalidCharacters" );
        
        // trim() catches a property made only of whitespace; a property of just "0x20" passes here
        // but is caught after decoding by the later length check.
        if (invalidCharacters == null || invalidCharacters.trim().length() == 0)
        {
            errMsg.append ("No invalid characters defined for rule." );            
            return( false );            
                        
        }
        
        if (debugEnabled)
            log.info("NoInvalidCharacters.validate: invalidCharacters=" + invalidCharacters);
        
        // Allow for hex-encoded character codes - 0xNN; spaces are ignored
        StringBuffer buf = new StringBuffer();
        int index = 0;
        int code = -1;
        char c = ' ';
        while (index < invalidCharacters.length())
        {
            if (debugEnabled)
                log.info("NoInvalidCharacters.validate: checking character(" + index + ")=" + invalidCharacters.charAt(index) );
            // Example: ";0x41b" decodes to ";Ab". The ';' is copied, "0x" moves index past the
            // prefix, "41" parses as hex 65, and index advances two more to reach 'b'.
            if (invalidCharacters.startsWith( "0x", index ))
            {
                if (debugEnabled)
                    log.info("NoInvalidCharacters.validate: encoded character - extracting..." );
                index +=2;
                // Exactly two characters must follow the prefix; for "0x4" index becomes 2 and 2 +
                // 2 > 3, so the rule fails.
                if (index + 2 > invalidCharacters.length())
                {
                    errMsg.append( "Validation property: " + INVALID_CHARACTERS + "=" + invalidCharacters + " has invalid hex encoding." );        
                    return( false );                            
                }
                String codeString = invalidCharacters.substring( index, index+2 );
                if (debugEnabled) {
                	 log.info("NoInvalidCharacters.validate: codeString=" + codeString );
                }
                code = -1;
                try
                {
                    code = Integer.parseInt(codeString, 16);
                }
                catch (NumberFormatException e)
                {
                    log.error("NoInvalidCharacters.validate: Unable to parse: " + codeString );                    
                    errMsg.append( "Unable to parse: " + codeString + " in validation property: " + INVALID_CHARACTERS );        
                }
                // A failed parse leaves code at -1, which maps to a space that the filter below
                // drops; the parse message stays in errMsg and scanning continues.
                if (code >= 0)
                    c = (char) code;
                else
                {
                    c = ' ';
                }
                index+=2;
            } else
                c = invalidCharacters.charAt( index++ );
            
            if (c != ' ') 
                buf.append (c);
        }
        
        invalidCharacters = buf.toString();
        
        // Empty here only when every token decoded to a space, as with a property of just "0x20".
        if (invalidCharacters.length() == 0)
        {
            errMsg.append( "Validation property: " + INVALID_CHARACTERS + " not set." );        
            return( false );                        
        }
        
        // A set, so each offending character is reported once even if it is listed twice or occurs
        // many times in the value; HashSet order means the message need not follow property order.
        HashSet invalidCharactersSet = new HashSet();
        for (index = 0; index < invalidCharacters.length(); index++)
        {
            c = invalidCharacters.charAt( index );
            if (attrValue.indexOf( c ) >= 0)
                invalidCharactersSet.add( new Character( c ) );
        }
        
        if (invalidCharactersSet.size() > 0)
        {
            errMsg.append( "Value contains invalid characters: " );
            Iterator inv = invalidCharactersSet.iterator();
            while (inv.hasNext())
            {
                Character ch = (Character) inv.next();
                // Example: a value containing '<' appends "'<' (0x3c); " because toHexString gives
                // lowercase digits without padding.
                errMsg.append( "'" + ch + "' (0x" + Integer.toHexString( ch.charValue() ) + "); " );                
                valid = false;
            }
        }
        
        if (debugEnabled)
        {
            // Elapsed time is computed and logged only when debugging is on.
            elapsedTime = System.currentTimeMillis() - systemTime;
            log.info ("NoInvalidCharacters:" + attrName + " Total Elapsed Time: " + elapsedTime + "attrName=" + attrName + " attrValue=" + attrValue );
        }
        
        return( valid );        
    }
    
    
    public static void main(String[] args)
    {
                
    }
}
