package com.mitevan.services.mq;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is the parent for all custom MQ writer objects.  This class
 * represents all objects for a unified concept (both read and write) as the user
 * defined MQ will be bi-directional.
 * <BR><BR>
 * This is customizable class in the processing infrastructure to the EPLM system.
 * The class is designed to be extended to create specialized processing code
 * for the custom message queues that are to be read and written to.  This
 * class supplies common and uniform utility methods that can be used to
 * assist in the management of file based inputs and outputs.
 */
public abstract class BaseCustomMQ_Old
{
    //----------------------------------------------------------------------------------------------------
    // Static attributes
    //----------------------------------------------------------------------------------------------------

    /*
     * The instantiation of servicesProperties to have access to the properties.
     */
    private static ServicesProperties servicesProperties = ServicesProperties.getInstance();

    /*
     * Flag indicating that we should include debug information.
     */
    private boolean debugEnabled = servicesProperties.getConfig( "debug.enabled", "false" ).equals( "true" );

    /*
     * The database driver
     */
    private static String dbDriver = servicesProperties.getConfig( "epim.db.driver", "notFound" );

    /*
     * The database url
     */
    private static String dbUrl = servicesProperties.getConfig( "epim.db.url", "notFound" );

    /*
     * The database user name
     */
    private static String dbUserName = servicesProperties.getConfig( "epim.db.userName", "notFound" );

    /*
     * The user password
     */
    private static String dbUserPassword = servicesProperties.getConfig( "epim.db.userPassword", "notFound" );

    /**
     * The Database Query Pool -- dbQueryPool
     */
    private static DBQueryPool dbQueryPool = new DBQueryPool( dbDriver, dbUrl, dbUserName, dbUserPassword );

    //----------------------------------------------------------------------------------------------------
    // Instance attributes
    //----------------------------------------------------------------------------------------------------
    private   ArrayList      argumentList  = new ArrayList();         // The list of arguments allowed to be configured on the MQ

    /* MESSAGE QUEUE-DEFINED PROPERTIES */

    protected String mqChannelName;
    /**
     * These fields are filled by getMQClass straight after instantiation. Until then they are
     * null.
     */
    protected String mqId;
    protected String mqDirection;
    protected String mqName;
    protected String mqManagerHostName;
    protected String mqPort;
    protected String mqQueueManagerName;
    protected String mqUserName;
    protected String mqPassword;

    /**
     * Maps each PrintWriter returned by newOutput to its FileOutputStream. Entries are removed
     * only by closeOutput, so writers that are never passed there stay referenced for the life of
     * this object.
     */
    private   HashMap        outputStreams = new HashMap();           // The list of all output streams pulled through this interface

    //----------------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------------
    /* FILE DEFINITIONS */
    protected static final String mqDirectoryName = servicesProperties.getConfig( "mq.directory", "mq.directory_not_defined" );

    //----------------------------------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------------------------------
    // None, inherit only
    //----------------------------------------------------------------------------------------------------
    // Static methods
    //----------------------------------------------------------------------------------------------------

    /**
     * Static factory for the BaseCustomMQ_Old objects based on processClass
     *
     * @param processClass    The String of the resolvable class name, ex. "com.enterwowks.demo.biz.mq.CustomMQ"
     * @param mqChannelName
     * @param mqId
     * @param mqDirection
     * @param mqName
     * @param mqManagerHostName
     * @param mqPort
     * @param mqQueueManagerName
     * @param mqUserName
     * @param mqPassword
     * @param errors            Used to return error information
     *
     * @return The class reference to the CustomMQ object to process the queue, null if failed
     */
    public static BaseCustomMQ_Old getMQClass( String processClass,
                                           String mqChannelName, String mqId, String mqDirection, String mqName,
                                           String mqManagerHostName, String mqPort, String mqQueueManagerName, String mqUserName,
                                           String mqPassword, StringBuffer errors )
    {

        // On failure this stays null only if loading or instantiation failed. Errors thrown by the
        // setters still return the instance, with the message in errors.
        BaseCustomMQ_Old mqClass = null;
        // processClass must be resolvable by the loader that loaded this class.
        ClassLoader classLoader = BaseCustomMQ_Old.class.getClassLoader();
        try
        {
            Class aClass = classLoader.loadClass( processClass );
            // This requires an accessible no-argument constructor and a subclass of
            // BaseCustomMQ_Old. Anything else throws and is reported through errors.
            mqClass = (BaseCustomMQ_Old) aClass.newInstance();

            // Set in the configuration and resources
            mqClass.setMqChannelName( mqChannelName );                        // channel name
            mqClass.setMqId( mqId );                                            // unique mqId
            mqClass.setMqDirection( mqDirection );                            // direction of the queue (inbound/outbound)
            mqClass.setMqName( mqName );                                        // name provided by user
            mqClass.setMqManagerHostName( mqManagerHostName );                // host name
            mqClass.setMqPort( mqPort );                                        // port number
            mqClass.setMqQueueManagerName( mqQueueManagerName );              // mq manager name
            mqClass.setMqUserName( mqUserName );                              // user id
            // The password is assigned directly because there is no setter for it. toString leaves
            // it out of its output.
            mqClass.mqPassword = mqPassword;                                  // password
        }
        catch ( Exception e ) // LoadClass, NewInstance
        {
            e.printStackTrace();
            // errors is appended to, not reset, so it can carry messages from earlier calls.
            errors.append( "Failed to load class: " + mqClass + ": " + e.getMessage() );
        } // try

        return mqClass;
    }

    //----------------------------------------------------------------------------------------------------
    // Instance methods
    //----------------------------------------------------------------------------------------------------

    /**
     * This method is used to process the inbound messages.
     *
     * @param maxMsgsToProcess
     * @param errBuf
     */
    public abstract String processInboundQueue( long maxMsgsToProcess, StringBuffer errBuf );

    /**
     * This method is used to process for outbound message queue messages.
     *
     * @param message
     * @param destination
     * @param errBuf
     */
    public abstract boolean sendMessage( String message, String destination, StringBuffer errBuf );

    /**
     * This method assists in testing for the existance of a file.
     *
     * @param directoryName
     * @param filename
     *
     * @return boolean true if the file exists, false otherwise.
     */
    public boolean doesFileExist( String directoryName, String filename )
    {
        boolean fileExists = false;
        // With a null directoryName the file name is resolved on its own. exists() is also true
        // when the path names a directory.
        File sourceFile = new File( directoryName, filename );
        return sourceFile.exists();
    }

    /**
     * Method responsible for logging debugging information if debugging is turned on.
     *
     * @param logMessage The log message to add to the log
     */
    public void logDebug( String logMessage )
    {
        // This uses this class's own flag, which defaults to false and matches only the exact
        // lowercase "true". It can therefore differ from ServicesLogger, which defaults to true
        // and ignores case.
        if ( debugEnabled ) Debug.err.println( logMessage );
    }

    /**
     * This method is a helper method that is used by subclasses
     * of the AgileMQ to simplify the initial definitions and
     * configuration.
     *
     * @param argName String The name of the argument
     * @param desc    String The description of the argument
     *
     * @see #getArguments()
     */
    protected void addArgument( String argName, String desc )
    {
        // Each argument is stored as a two-element list, name at index 0 and description at index
        // 1.
        ArrayList arg = new ArrayList();
        arg.add( argName );
        arg.add( desc );
        argumentList.add( arg );
    }


    /**
     * This method is used to ask what arguments the MQ handler needs. The
     * method calls the defineArguments() method which is implemented by the
     * CustomMQ developer when no arguments have been defined yet.
     *
     * @return ArrayList The list of argument as defined by addArgument()
     *
     * @see #defineArguments()
     */
    public ArrayList getArguments()
    {
        // defineArguments runs only while the list is empty. If it adds nothing, it runs again on
        // every call. Otherwise the same stored list is returned each time, so changes made by
        // callers persist.
        if ( argumentList.size() == 0 ) defineArguments();
        return argumentList;
    }


    /**
     * NON-ABSTRACT METHOD
     * <BR><BR>
     * Override this method to add arguments that your class expects.  This method
     * should contain the following kind of calls depending on the need for your
     * inbound queue processing:
     * <BR><BR>
     * addArgument( "argName", "Description of what the argument is for" );
     */
    public void defineArguments()
    {
    }


    /**
     * Override this method to provide a description of what your MQ file
     * handler does
     *
     * @return String The description of the MQ interface
     */
    public String getDescription()
    {
        // The default description is empty. Subclasses override this to describe their handler.
        return "";
    }


    /**
     * This method is a utility used by the CustomMQ implementation to
     * set up the file used for output for the processing code.
     * <BR><BR>
     * By utilizing this method the underlying implementation, we are
     * able to incorporate and manage character set encodings in an
     * implementation neutral context.
     * <BR><BR>
     * Invoking classes will call the closeOutput() method to close the
     * PrintWriter object.
     *
     * @param directoryName The directory containing the file to be created.
     * @param fileName      The name of the file to be created.
     * @param encoding      The character encoding to write with.
     * @param appendFile    Flag indicating that data should be appended to the end of an existing file.
     *
     * @return PrintWriter A wrapper around byte output streams.
     * @see #closeOutput( PrintWriter )
     */
    public PrintWriter newOutput( String directoryName, String fileName, String encoding, boolean appendFile )
    {
        // Null is returned when the file cannot be opened, including when the directory does not
        // exist, so callers must check before writing.
        PrintWriter output = null;
        File file = null;
        // appendFile false truncates an existing file; true writes after its current end.
        file = new File( directoryName, fileName );                    // Prepare the file in the output directory.

        try
        {
            // The underlying stream is kept so that closeOutput() can close it explicitly.
            FileOutputStream fos = new FileOutputStream( file, appendFile );
            OutputStreamWriter osw = null;
            try
            {
                osw = new OutputStreamWriter( fos, encoding );
            }
            catch ( UnsupportedEncodingException e )
            {
                e.printStackTrace();
            }
            output = new PrintWriter( osw );
            // The key is the PrintWriter instance. PrintWriter keeps Object equality, so only the
            // exact writer returned here finds its stream again.
            outputStreams.put( output, fos );                                       // Store the output stream reference for easy access and removal.
        }
        catch ( FileNotFoundException io )
        {
            io.printStackTrace();                           // No file found?
        }
        return output;
    }


    /**
     * Closes & flushes the given output stream along with its underlying file stream.
     *
     * @param output The PrintWriter to be closed.
     */
    public void closeOutput( PrintWriter output )
    {
        if ( output != null )
        {
            // Writers not created by newOutput are still closed, but they have no map entry and
            // skip the lookup below.
            output.close(); // Flush and close.
            FileOutputStream fos = (FileOutputStream) outputStreams.get( output );
            if ( fos != null )
            {
                try
                {
                    // Closing the writer already closed this stream through the chain. Closing a
                    // FileOutputStream again has no further effect.
                    fos.close();                                                        // Close the actual source objects here (Output will chain it)
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
                // The entry is removed even if close threw, so the map does not hold a stream that
                // cannot be closed again.
                outputStreams.remove( output );                                         // Remove it from the stream list.
            }
        }
    }

    /**
     * Get the mqChannelName property.
     *
     * @return String The property as it stands
     */
    protected String getMqChannelName()
    {
        return mqChannelName;
    }

    /**
     * Set the mqChannelName property.
     *
     * @param str String The new property
     */
    protected void setMqChannelName( String str )
    {
        mqChannelName = str;
    }

    /**
     * Get the mqId property.
     *
     * @return String The property as it stands
     */
    protected String getMqId()
    {
        return mqId;
    }

    /**
     * Set the mqId property.
     *
     * @param str String The new property
     */
    protected void setMqId( String str )
    {
        mqId = str;
    }

    /**
     * Get the mqDirection property.
     *
     * @return String The property as it stands
     */
    protected String getMqDirection()
    {
        return mqDirection;
    }

    /**
     * Set the mqDirection property.
     *
     * @param str String The new property
     */
    protected void setMqDirection( String str )
    {
        mqDirection = str;
    }

    /**
     * Get the mqName property.
     *
     * @return String The property as it stands
     */
    protected String getMqName()
    {
        return mqName;
    }

    /**
     * Set the mqName property.
     *
     * @param str String The new property
     */
    protected void setMqName( String str )
    {
        mqName = str;
    }

    /**
     * Get the mqManagerHostName property.
     *
     * @return String The property as it stands
     */
    protected String getMqManagerHostName()
    {
        return mqManagerHostName;
    }

    /**
     * Set the mqManagerHostName property.
     *
     * @param str String The new property
     */
    protected void setMqManagerHostName( String str )
    {
        mqManagerHostName = str;
    }

    /**
     * Get the mqPort property.
     *
     * @return String The property as it stands
     */
    protected String getMqPort()
    {
        return mqPort;
    }

    /**
     * Get the mqPort property as an integral value.
     *
     * @return int The property as it was defined (or default value)
     */
    protected int getMqPortNumber()
    {
        // Zero is the result whenever mqPort is not a plain integer. Example: "1414" gives 1414,
        // but null, "", " 1414" (parseInt does not trim) or "99999999999" (beyond int) all give 0.
        int portNumber = 0;

        try
        {
            portNumber = Integer.parseInt( mqPort );
        }
        catch ( Exception e )
        {
            // Don't care, return the default value of 0 as defined...
        }

        return portNumber;
    }

    /**
     * Set the mqPort property.
     *
     * @param str String The new property
     */
    protected void setMqPort( String str )
    {
        mqPort = str;
    }

    /**
     * Get the mqQueueManagerName property.
     *
     * @return String The property as it stands
     */
    protected String getMqQueueManagerName()
    {
        return mqQueueManagerName;
    }

    /**
     * Set the mqQueueManagerName property.
     *
     * @param str String The new property
     */
    protected void setMqQueueManagerName( String str )
    {
        mqQueueManagerName = str;
    }

    /**
     * Get the mqUserName property.
     *
     * @return String The property as it stands
     */
    protected String getMqUserName()
    {
        return mqUserName;
    }

    /**
     * Get the mqPassword property.
     *
     * @return String The property as it stands
     */
    protected String getMqPassword()
    {
        return mqPassword;
    }

    /**
     * Returns a boolean value to indicate whether or not there is a password set in the MQ config
     *
     * @return boolean True if the mqPassword exists and is not empty
     */
    protected boolean hasPassword()
    {
        boolean hasPassword = false;

        // An empty string counts as no password. A password of only spaces counts as set.
        if ( mqPassword != null && mqPassword.length() > 0 ) hasPassword = true;
        return hasPassword;
    }

    /**
     * Set the mqUserName property.
     *
     * @param str String The new property
     */
    protected void setMqUserName( String str )
    {
        mqUserName = str;
    }

    /**
     * Return the string representation of this object.
     *
     * @return String
     */
    @Override
    public String toString()
    {
        // Every connection setting except the password is listed, so this string can go to logs.
        return " mqId = " + mqId +
                " mqName = " + mqName +
                " mqChannelName = " + mqChannelName +
                " mqDirection = " + mqDirection +
                " mqManagerHostName = " + mqManagerHostName +
                " mqPort = " + mqPort +
                " mqQueueManagerName = " + mqQueueManagerName +
                " mqUserName = " + mqUserName;
    }
}
