package com.mitevan.services.util;

import com.mitevan.services.common.ServicesProperties;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This class is used locate messages defined in resource bundles.  It is a singleton.
 */
public class MessageHelper {
    //============================================================
    //======================= CONSTANTS ==========================
    //============================================================
    /**
     * The ServicesProperties instance to access global property
     * values for the Services application
     */
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /** Determines if debugging statements should be logged */
    protected static final boolean debugEnabled = servicesProperties.getConfig("debug.ChangeNotificationEnabled", "false").equalsIgnoreCase("true");  
    
    /**
     * Bundle contents cached by locale string and touched only inside the synchronized
     * propertiesForLocale. Failed loads are not cached, so a missing locale is retried on every
     * call.
     */
    protected static HashMap<String, Properties> propertiesByLocale = new HashMap<String, Properties>();
    
    //============================================================
    //======================= MEMBERS ============================
    //============================================================
    /** The one and only instance of this class */
    private static MessageHelper instance = new MessageHelper();

    /** The base name of the message bundle, not including the .properties extension */
    private final static String CONFIG_BUNDLE_NAME = "sfMessages";       

    
    synchronized Properties propertiesForLocale(final String locale) {
    	Properties properties = propertiesByLocale.get(locale);
    	
    	if (debugEnabled)
            System.out.println("MessageHelper.propertiesForLocale("+locale+")="+properties);
    	
    	if(properties == null){
    		ResourceBundle configBundle = safeGetBundle(CONFIG_BUNDLE_NAME, locale);
                if (debugEnabled)
                    System.out.println("MessageHelper.propertiesForLocale: configBundle="+configBundle);
    		if(configBundle != null){
    			properties = new Properties();
    			// The entry is stored before it is filled; this is only safe because the method is
    			// synchronized and no other caller can read it half filled.
    			propertiesByLocale.put(locale, properties);
    			Enumeration keys = configBundle.getKeys();
    			while(keys.hasMoreElements()){
    				final String key = (String)keys.nextElement();
    				properties.put(key, configBundle.getString(key));
    			}
    		}
    	}
        
        if (debugEnabled)
            System.out.println("MessageHelper.propertiesForLocale: properties="+properties);
    	
    	return properties;
    }
    
    //============================================================
    //======================= METHODS ============================
    //============================================================
    /**
     * Formats a message using the specified resource name and key.  The message must be
     * present in the sfMessages_<locale>.properties file.
     *
     * @param locale The locale suffix of the bundle.
     * @param propertyName The name of the resource to look for in the bundle.
     * @param objs The values to replace into the parameterized message.
     * @return The formatted message.
     */
    public String formatMessage(final String locale, final String propertyName, Object... objs) {
        // Falls back to the key itself when the locale has no bundle or the key is missing; the
        // arguments are then not applied.
        String msg = propertyName;
        
        if (debugEnabled)
            System.out.println("MessageHelper.formatMessage: propertyName="+propertyName);
        
        Properties properties = propertiesForLocale(locale);
        if(properties != null){
        	String property = (String)properties.get(propertyName);
                if (debugEnabled)
                    System.out.println("MessageHelper.formatMessage: property="+property);
        	if(property != null)
        		msg = formatMessage(property, objs);
        }
        
        if (debugEnabled)
            System.out.println("MessageHelper.formatMessage: msg="+msg);
        
        return msg;
    }

    /**
     * Formats a message to replace parameter references using the supplied objects.
     *
     * @param msg The unresolved message text.
     * @param objs The objects containing the parameter values.
     * @return The resolved message.
     */
    @SuppressWarnings("static-access")
    public String formatMessage(final String msg, Object... objs) {
        String result = null;
        
        if (debugEnabled)
            System.out.println("MessageHelper.formatMessage: msg="+msg+" objs="+objs);
        
        if(msg != null){
            if(objs != null && objs.length != 0) {
                final String[] vars = new String[objs.length];
                int i = 0;
                for(final Object obj : objs){
                    if(obj != null)
                        vars[i] = obj.toString();
                    else
                        vars[i] = "";
                    if (debugEnabled)
                        System.out.println("MessageHelper.formatMessage: obj["+i+"]="+vars[i]);
                    i++;
                }
                // Arguments are turned into strings first, so numbers and dates are not
                // locale-formatted, e.g. 1234 prints as "1234" rather than "1,234". Null arguments
                // become empty strings.
                result = MessageFormat.format(msg, (Object[])vars);
                if (debugEnabled)
                    System.out.println("MessageHelper.formatMessage: result1="+result);
            }
            else{
                // MessageFormat still runs without arguments, so quoting rules apply: "it''s"
                // becomes "it's" and "{0}" is left as written.
                result = MessageFormat.format(msg, (Object[])null);
                if (debugEnabled)
                    System.out.println("MessageHelper.formatMessage: result2="+result);
            }
        }
        
        return result;
    }
    
    /**
     * Gets a resource bundle based on the Java resource name and locale name.
     *
     * @param resource The base Java resource name of the bundle.
     * @param localeStr The suffix for the base resource name defining the locale.
     * @return The resource bundle or null if not found.
     */
    private ResourceBundle safeGetBundle(String resource, final String localeStr) {
        if (debugEnabled)
            System.out.println("MessageHelper.safeGetBundle: resource="+resource+",localeStr="+localeStr);
        
        ResourceBundle result = null;
        try {
            Locale l = Locale.getDefault();
            // The locale string is appended to the base name, e.g. "fr_CA" loads
            // "sfMessages_fr_CA". The default locale's candidates for that name are still tried
            // first.
            if(localeStr != null && localeStr.trim().length() != 0) {
                resource += "_" + localeStr;
                result = ResourceBundle.getBundle(resource);
            } else {
                result = ResourceBundle.getBundle(resource, l);
            }
        }
        catch(final RuntimeException e){
            //
        	// Fall back to loading the bundle from the configured properties location.
        	//
            System.out.println("MessageHelper.safeGetBundle: Failed to open "+resource+"_"+localeStr+": "+e.getMessage());
            e.printStackTrace();

        	try {
        		Locale l = Locale.getDefault();
                if(localeStr != null && localeStr.trim().length() != 0) {
                    l = new Locale(localeStr);
                }
        		// If application.properties.location is unset, new File(null) throws and the
        		// method returns null.
        		String propertyFileLocation = System.getProperty("application.properties.location");
        		File file = new File(propertyFileLocation); 
        		URL[] urls = {file.toURI().toURL()};
        		ClassLoader loader = new URLClassLoader(urls);
                result = ResourceBundle.getBundle(resource, l, loader);
        	}
        	catch(final Exception ex) {
	            System.out.println("MessageHelper.safeGetBundle: resource not found:" + resource);
	            ex.printStackTrace();            
                result = null;
        	}
        }
        return result;
    }

    /**
     * Gets the single instance of this class.
     *
     * @return The single instance of this class.
     */
    public static MessageHelper getInstance() {
        return MessageHelper.instance;
    }
}
