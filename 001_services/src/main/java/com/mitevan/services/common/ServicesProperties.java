/*
 * Loads one Properties set when the class is initialised and serves lookups from it for the life
 * of the JVM. The folder given by the system property is tried first. If that property is unset or
 * blank, or the folder lacks the file, the class path is used. If both fail or reading throws, the
 * set stays empty or partly loaded, and getConfig then returns null or the given default.
 */
package com.mitevan.services.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the services, read once from Mitevan.properties in the folder named by the
 * system property application.properties.location, else from the class path.
 */
public class ServicesProperties
{
    public static final String PROPERTIES_FILE = "Mitevan.properties";
    public static final String LOCATION_PROPERTY = "application.properties.location";

    /**
     * Built eagerly during class initialisation, so the file is read once and later edits to it
     * are not seen.
     */
    private static final ServicesProperties instance = new ServicesProperties();

    private final Properties properties = new Properties();

    private ServicesProperties()
    {
        String location = System.getProperty(LOCATION_PROPERTY);
        String source = "class path";
        InputStream in = null;
        try
        {
            if (location != null && location.trim().length() > 0)
            {
                File file = new File(location, PROPERTIES_FILE);
                if (file.isFile())
                {
                    source = file.getPath();
                    in = new FileInputStream(file);
                }
                else
                {
                    System.err.println("ServicesProperties: " + file.getPath() + " not found, using the class path");
                }
            }
            // Also reached when the folder is set but holds no such file.
            if (in == null)
            {
                in = ServicesProperties.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE);
            }
            if (in == null)
            {
                System.err.println("ServicesProperties: " + PROPERTIES_FILE + " not found, using the defaults of the code");
            }
            else
            {
                // The try-with-resources closes the stream even when load throws.
                try (InputStream stream = in)
                {
                    properties.load(stream);
                }
                System.out.println("ServicesProperties: loaded " + PROPERTIES_FILE + " from " + source);
            }
        }
        catch (Exception e)
        {
            System.err.println("ServicesProperties: failed to read " + PROPERTIES_FILE + " from " + source + ": " + e.getMessage());
        }
    }

    public static ServicesProperties getInstance()
    {
        return instance;
    }

    public String getConfig(String key)
    {
        return properties.getProperty(key);
    }

    public String getConfig(String key, String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }
}
