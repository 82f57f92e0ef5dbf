package com.mitevan.services.logging;

import com.mitevan.services.common.ServicesProperties;

/**
 * This class is the generic implementation of the logger for the core services.
 * <br><br>
 * This class provides basic logging services along with channel based filtering.
 * <br><br>
 * This class includes several debugging oriented methods such as log errors
 * and log debug information.  A familiar naming scheme is offered to mimic
 * logger or log4j for development.
 * <br><br>
 * Implementation class for asset management and information.  ServicesLogger is implementation specific
 * and must be customized to work with a specific asset management product.
 * <br><br>
 * As shipped, the ServicesLogger is subclassed out of the box to provide an EPIM oriented implementation (ServicesEpimLogger) and
 * an EPX oriented implementation for use with the processing code (ServicesEpxLogger).
 * <br><br>
 * Configured by properties
 */
public abstract class ServicesLogger
{
    //----------------------------------------------------------------------------------------------------
    // Instance attributes
    //----------------------------------------------------------------------------------------------------
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();               // holder for properties
    
    /**
     * Read once when the class loads and shared by every subclass and instance, so later property
     * changes have no effect. A missing property counts as enabled, and the comparison ignores
     * case, so "TRUE" also enables it.
     */
    protected static final boolean debugEnabled = servicesProperties.getConfig( "debug.enabled", "true" ).equalsIgnoreCase( "true" ); // flag indicating that debug is turned on
    
    //----------------------------------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------------------------------
    // Inherited only
    //----------------------------------------------------------------------------------------------------
    // Method implementations 
    //----------------------------------------------------------------------------------------------------
    
    /**
     * Writes to the logger, the passed message
     * <br><br>
     * The callerInfo parameter represents the prepared stack trace level information.
     * 
     * @param callerInfo The preformatted caller stack based information
     * @param message The message to write to the log
     */
    public abstract void logErrorWithCaller( String callerInfo, String message );
    
    /**
     * Writes to the logger, the passed error message
     * 
     * @param message The message to write to the servicesLogger using the configured logging levels
     * 
     * @see #logErrorWithCaller( String, String )
     */
    public void logError( String message )
    {
        // Level 4 skips getStackTrace (0), getCallerInfo (1), logErrorWithCaller(int, String) (2)
        // and logError (3). That leaves frame 4, the code that called logError.
        this.logErrorWithCaller( 4, message );
    }
    
    /**
     * Writes to the logger, the passed message
     * <br><br>
     * The level parameter represents the stack trace level where the caller resides.
     * 
     * @param level The level in the stack trace where the caller resides
     * @param message The message to write to the log
     */
    public void logErrorWithCaller( int level, String message )
    {
        // When this overload is called directly, level 3 names the calling method itself and level
        // 4 names that method's caller. A level beyond the stack depth gives an empty prefix.
        this.logErrorWithCaller( this.getCallerInfo( level ), message );
    }
    
    /**
     * Writes to the logger, the passed debug message
     * <br><br>
     * The callerInfo parameter represents the prepared stack trace level information.
     * 
     * @param callerInfo The preformatted caller stack based information
     * @param message The message to write to the debug log
     */
    public abstract void logDebugWithCaller( String callerInfo, String message );

    /**
     * Writes to the logger, the passed debug message
     * 
     * @param message The message to write to the servicesLogger using the configured logging levels
     * 
     * @see #logDebugWithCaller( String, String)
     */
    public void logDebug( String message )
    {
        // Same frame count as logError: frame 4 is whoever called logDebug. Adding another wrapper
        // in between would shift the reported caller by one.
        this.logDebugWithCaller( 4, message );
    }
    
    /**
     * Writes to the logger, the passed debug message
     * <br><br>
     * The level parameter represents the stack trace level where the caller resides.
     * 
     * @param level The level in the stack trace where the caller resides
     * @param message The message to write to the log
     */
    public void logDebugWithCaller( int level, String message )
    {
        // The caller info is built even when debug is disabled, because the subclass checks
        // isDebugEnabled only after this call.
        this.logDebugWithCaller( this.getCallerInfo( level ), message );
    }
    
    /**
     * Writes to the log, the passed message based on the passed channel name.
     * <br><br>
     * The channel name can be used to differentiate between different log streams
     * 
     * @param callerInfo The preformatted caller stack based information
     * @param channelName The name of the channel to log the message under
     * @param message The message to write the log
     * 
     * @see #isChannelActive( String )
     */
    public abstract void logChannelWithCaller( String callerInfo, String channelName, String message );
    
    /**
     * Writes to the logger, the passed message to the given channel
     * 
     * @param channelName The channel(category) that the message should be written under
     * @param message The message to write to the servicesLogger using the configured logging levels
     * 
     * @see #logChannelWithCaller( String ,String ,String )
     */
    public void logChannel( String channelName, String message )
    {
        // Frame 4 is the caller of logChannel. Whether anything is written is decided later by
        // isChannelActive in the subclass.
        this.logChannelWithCaller( 4, channelName, message );
    }
    
    /**
     * Writes to the logger, the passed channel message
     * <br><br>
     * The level parameter represents the stack trace level where the caller resides.
     * 
     * @param level The level in the stack trace where the caller resides
     * @param channelName The name of the channel to log the message under
     * @param message The message to write to the log
     */
    public void logChannelWithCaller( int level, String channelName, String message )
    {
        // The stack is captured before the channel is checked, so inactive channels still pay for
        // getStackTrace.
        this.logChannelWithCaller( this.getCallerInfo( level ), channelName, message);
    }
    
    
    /**
     * Method used by subclasses to define when the debug layer of the service is enabled
     * <br><br>
     * This method is used as an application specific hook for handling different debug enable levels.
     * 
     * @return True if debug is enabled or we should output debugging information; false otherwise
     * 
     * @see #isChannelActive( String )
     */
    protected boolean isDebugEnabled()
    {
        // Subclasses override this to change debug gating. The default isChannelActive follows it
        // too, so one override switches both.
        return ServicesLogger.debugEnabled;
    }
    
    /**
     * Method used by subclasses to determine what channels are enabled and need to have information logged to it
     * <br></br>
     * This method is used as an application specific hook for handling the defined channels and their active settings. Default implementation is to utilize debugEnabled.
     * 
     * @param channel The name of the channel being evaluated
     * 
     * @return True if the channel is active and information can/should be logged to it
     * 
     * @see #isDebugEnabled()
     */
    protected boolean isChannelActive( String channel )
    {
        // Default implementation is to mirror debug state
        return this.isDebugEnabled();
    }
    
    /**
     * Method used to retrieve caller information and format it in the stack trace level 
     * representing some number of stack trace lines prior to the current.
     * 
     * @param level The number of lines prior to the current call to offset for
     * 
     * @return The class.method(line) string matching the level requested
     */
    public String getCallerInfo( int level )
    {
        // With the usual frame layout, index 0 is getStackTrace and index 1 is this method.
        Thread t = Thread.currentThread();
        StackTraceElement[] ste = t.getStackTrace();
        String callerInfo = "";
        // Only the upper bound is checked; a negative level throws ArrayIndexOutOfBoundsException.
        // Out of range gives an empty string, so the message is logged without a prefix.
        if ( level < ste.length )
        {
            String className = ste[ level ].getClassName();
            // A class in the default package has no dot and is kept whole. A nested class keeps
            // its '$' part, e.g. "a.b.Outer$Inner" becomes "Outer$Inner".
            int lastIndex = className.lastIndexOf( '.' );
            if ( lastIndex > 0 ) className = className.substring( lastIndex + 1 );
            callerInfo = className + "." + ste[ level ].getMethodName() + "(" + ste[ level ].getLineNumber() + "): ";
        }
        return callerInfo;
    }

}
