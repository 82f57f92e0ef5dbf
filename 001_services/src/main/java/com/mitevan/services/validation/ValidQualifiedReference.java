/*
 * Checks an item's attribute value by running a rule-configured SQL count query against a linked
 * repository and comparing the count with an expected match of 0, 1 or MANY. getPropertyKeyList
 * names the rule properties that validate later reads from propertyHash. validate checks those
 * properties and looks up the named attributes' values on the item. It then turns each '?' in the
 * expression into a bind parameter and runs the query on a connection borrowed from a static pool
 * shared by all instances. Problems are reported by appending text to errMsg and returning false.
 */
package com.mitevan.services.validation;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.validation.BaseCustomValidationAction;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ValidQualifiedReference extends BaseCustomValidationAction
{
    private static final String SQL_EXPRESSION          = "sqlExpression";
    private static final String ATTRIBUTE_NAME          = "attributeName";
    /**
     * The rule property must be stored under this exact key, including the parenthesised list of
     * allowed values.
     */
    private static final String MATCH_RECORDS           = "matchRecords(0/1/MANY)";    
    /**
     * Both getPropertyKeyList and validate loop up to this count, so raising it adds
     * attributeName6 and so on in both places.
     */
    private static final int    NUM_ATTRIBUTES                        = 5;

    private static final String MATCH_NONE               = "0";        
    private static final String MATCH_ONE               = "1";    
    private static final String MATCH_MANY              = "MANY";
    
    private static final String LINKED_REPOSITORY        = "linkedRepository";
    
    private static final ServicesProperties servicesProperties = ServicesProperties.getInstance();    
    private static EPIMLogger logger            = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");    
    /**
     * Read once when the class is initialized, so a later change to debug.enabled is not seen by
     * this class.
     */
    private static boolean debugEnabled         = servicesProperties.getConfig("debug.enabled", "false").equalsIgnoreCase("true");            
    
    /**
     * A missing setting falls back to the text "notFound", which is passed unchanged to the pool.
     */
    static final String dbDriver                 = servicesProperties.getConfig("epim.db.driver","notFound");
    static final String dbUrl                 = servicesProperties.getConfig("epim.db.url","notFound");
    static final String dbUserName               = servicesProperties.getConfig("epim.db.userName","notFound");
    static final String dbUserPassword           = servicesProperties.getConfig("epim.db.userPassword","notFound");
    
    /**
     * Created at class load and shared by every instance; validate borrows a query with getQuery
     * and hands it back with freeQuery.
     */
    protected static DBQueryPool        dbQueryPool = new DBQueryPool( dbDriver, dbUrl, dbUserName, dbUserPassword );
    
    /**
     * Yields eight keys in this order: linkedRepository, sqlExpression, attributeName1 to
     * attributeName5, then the match key.
     */
    public Collection getPropertyKeyList( ) throws Exception
    {
        ArrayList    propertyList = new ArrayList();
        
        propertyList.add( LINKED_REPOSITORY );
        propertyList.add( SQL_EXPRESSION );
        for (int i = 0; i < NUM_ATTRIBUTES; i++)
        {
            propertyList.add( ATTRIBUTE_NAME + (i+1) );
        }
        propertyList.add( MATCH_RECORDS );
        
        return( propertyList );
    }

    /**
     * Returns true when the value passes; on failure the reason is appended to errMsg, which is
     * never cleared here.
     */
    public boolean validate( String attrName, String attrValue, ItemObject itemData, HashMap propertyHash, StringBuffer errMsg ) throws Exception
    {
        long systemTime = System.currentTimeMillis();
        long elapsedTime = 0;
        boolean valid = true;
            
        if (debugEnabled)
            logger.severe("ValidQualifiedReference.validate: attrName=" + attrName + " attrValue=" + attrValue + " itemData=" + itemData + " propertyHash = " + propertyHash);
            
        // An empty or null value passes without any database access.
        if (attrValue == null || attrValue.length() == 0)
        {
           return( true );
        }

        String linkedRepository = (String) propertyHash.get( LINKED_REPOSITORY );
        if (linkedRepository == null || linkedRepository.length() == 0)
        {
        	errMsg.append( "Property " + LINKED_REPOSITORY + " not defined in rule." );        
        	return( false );                        
        }
        
        String sqlExpression = (String) propertyHash.get( SQL_EXPRESSION );
        if (sqlExpression == null || sqlExpression.length() == 0)
        {
        	errMsg.append( "Property " + SQL_EXPRESSION + " not defined in rule." );        
        	return( false );                        
        }
        
        String matchRecords = (String) propertyHash.get( MATCH_RECORDS );
        
        if (matchRecords == null || matchRecords.trim().length() == 0)
        {
        	errMsg.append( "Property " + MATCH_RECORDS + " not defined in rule - must be " + MATCH_NONE + ", " + MATCH_ONE + ", or " + MATCH_MANY + "." );        
        	return( false );                        
        }
        
        // The check ignores case, so "many" is accepted; the later comparisons ignore case as
        // well.
        if (!matchRecords.equalsIgnoreCase( MATCH_NONE ) && !matchRecords.equalsIgnoreCase( MATCH_ONE ) && !matchRecords.equalsIgnoreCase( MATCH_MANY ))
        {
        	errMsg.append( "Property " + MATCH_RECORDS + " has invalid value (" + matchRecords + ") -  must be " + MATCH_NONE + ", " + MATCH_ONE + ", or " + MATCH_MANY + "." );        
        	return( false );                        
        }
        
        String[] attribute = new String[NUM_ATTRIBUTES];
        int actualAttributes = 0;
        
        // Stops at the first unset slot. If attributeName1 and attributeName3 are set but
        // attributeName2 is not, only one attribute is used and attributeName3 is ignored.
        for (int i = 0; i < NUM_ATTRIBUTES; i++)
        {
            attribute[i] = (String) propertyHash.get( ATTRIBUTE_NAME + (i+1) );
            if (attribute[i] == null || attribute[i].length() <= 0) break;
            actualAttributes++;
        }
        
        String[] attributeValue = new String[actualAttributes];
        
        ArrayList    attributes     = new ArrayList();
        StringBuffer badAttributesMsg   = new StringBuffer();
        
        for (int i = 0; i < actualAttributes; i++)
            attributes.add( attribute[i] );
        
        // Fetches all configured attributes in one call; the returned map is keyed by attribute
        // name.
        HashMap values = itemData.getDataByFormatAttrName( attributes );
        
        // Every missing name is collected before failing, giving for example "No value defined for
        // attributes: Color, Size".
        for (int i = 0; i < actualAttributes; i++)
        {
            attributeValue[i] = (String) values.get( attribute[i] );
            if (attributeValue[i] == null || attributeValue[i].length() == 0)
            {
                if (badAttributesMsg.length() > 0) badAttributesMsg.append( ", " );
                badAttributesMsg.append( attribute[i] );
            }
        }
        
        if (badAttributesMsg.length() > 0)
        {
        	errMsg.append( "No value defined for attributes: " + badAttributesMsg );            	            
        	return( false );                        
        }
        
        // Replace each '?' in the expression with a parameter for the next attribute value: a quoted '?' becomes the
        // parameter itself, a '?' inside a longer quoted literal is concatenated into it
        StringBuffer sql = new StringBuffer();
        int attributeIndex = 0;
        boolean quoted = false;
        // A lone quoted placeholder becomes a bare one; for example, "code = '?'" becomes "code =
        // ?". A pattern such as "'?%'" is left alone, because the '?' is not directly followed by
        // a closing quote.
        sqlExpression = sqlExpression.replaceAll( "(?<!')'\\?'(?!')", "?" );
        
        for (int i = 0; i < sqlExpression.length(); i++)
        {
            char c = sqlExpression.charAt( i );
            // Each apostrophe flips the state, so an escaped '' flips twice and leaves it
            // unchanged.
            if (c == '\'') quoted = !quoted;
            if (c == '?')
            {
                // The number of placeholders must equal actualAttributes exactly; this check
                // catches too many, and the check after the loop catches too few.
                if (attributeIndex >= actualAttributes)
                {
                	errMsg.append( "SQL Expression has more insert points than defined attributes."  );            	            
                	return( false );                        
                }
                attributeIndex++;
                // Inside a literal, the placeholder is spliced in by concatenation. For "LIKE
                // '?%'" this gives "LIKE '' || ? || '%'" when database.type is PostgreSQL, and
                // "LIKE '' + ? + '%'" otherwise. The default type is MSSQL, and the setting is
                // read again for each quoted placeholder.
                sql.append( !quoted ? "?" : servicesProperties.getConfig( "database.type", "MSSQL" ).equals( "PostgreSQL" ) ? "' || ? || '" : "' + ? + '" );
            } else
                sql.append( c );
        }
        
        if (attributeIndex < actualAttributes)
        {
        	errMsg.append( "SQL Expression has fewer insert points than defined attributes."  );            	            
        	return( false );                
        }
        
        DBQuery dbQuery = dbQueryPool.getQuery();
        DBResultSet results = null;
        long   rowCount  = 0;
        
        try
        {
	        if (debugEnabled)
	            logger.severe("ValidQualifiedReference: sql=" + sql);
	        
	        dbQuery.setSql( sql.toString() );
	        dbQuery.clearParameters();
	        // Values are bound in placeholder order, so the i-th '?' receives the value of
	        // attributeName(i+1).
	        for (int i = 0; i < attributeIndex; i++)
	            dbQuery.addParameter( attributeValue[i] );
	
	        results = dbQuery.executePreparedQuery( -1 );
	
	        if (results != null)
	        {
	            if (results.next())
	            {
	                try
	                {
	                    // The query must yield a number in column 0 of its first row, as a
	                    // COUNT(*) select does; non-numeric text fails validation.
	                    rowCount = Long.parseLong( results.getString(0) );            
	                } catch (Exception e) 
	                {
	                	errMsg.append("SQL Execution did not return a row count: " + e.getMessage());
	                    valid = false;
	                }
	            }
	        	else
	        	{
	        		errMsg.append( "SQL Execution did not return any results."  );        		
	        	}
	                
	        }
        }
        catch (Exception e)
        {
            // On failure the query is closed here and still handed back to the pool just below.
            logger.severe( "Failed to process deletion query: " + sql, e );
            dbQuery.close();
            errMsg.append( "SQL Execution Failed (see log)."  );        		
            valid = false;
        }
        // Runs after both the normal path and the caught-exception path.
        dbQueryPool.freeQuery( dbQuery );
        
        // Counts are compared only when the query succeeded. With MANY, a count of 3 passes; with
        // 1, a count of 2 fails with "found 2"; with 0, any positive count fails.
        if (valid)
        {
            if (matchRecords.equalsIgnoreCase( MATCH_NONE ))
            {
                if (rowCount > 0)
                {            	
                	errMsg.append( "Expected no linked records in: " + linkedRepository + " - found " + rowCount );
                	valid = false;
                }
            } else if (matchRecords.equalsIgnoreCase( MATCH_ONE ))
            {            
                if (rowCount != 1)
                {            
                	errMsg.append( "Expected one linked record in: " + linkedRepository + " - found " + rowCount );
                	valid = false;
                }
            } else if (rowCount == 0)
            {
            	errMsg.append( "Expected one or more linked records in: " + linkedRepository + " - found none." );
            	valid = false;
            }
        }
        
        if (debugEnabled)
        {
            // Measured from entry into validate, and computed only when debugging is enabled.
            elapsedTime = System.currentTimeMillis() - systemTime;
            logger.severe ("ValidQualifiedReference:" + attrName + " Total Elapsed Time: " + elapsedTime + "attrName=" + attrName + " attrValue=" + attrValue );
        }
        return( valid );
    }
    
    
    public static void main(String[] args)
    {
                
    }
}
