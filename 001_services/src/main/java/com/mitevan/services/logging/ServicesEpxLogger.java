package com.mitevan.services.logging;

/**
 * <br><br>
 * This class is the EPX oriented implementation of the ServicesLogger.
 * <br><br>
 * Implementation class for asset management and information.  ServicesLogger is implementation specific
 * and must be customized to work with a specific asset management product.
 * <br><br>
 * As shipped, the ServicesLogger is subclassed out of the box to provide an EPIM oriented implementation (ServicesEpimLogger) and
 * an EPX oriented implementation for use with the processing code (ServicesEpxLogger).
 * <br><br>
 * Configured by properties
 */ 
public class ServicesEpxLogger extends ServicesLogger
{
    //----------------------------------------------------------------------------------------------------
    // Instance attributes
    //----------------------------------------------------------------------------------------------------
    // None
    //----------------------------------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------------------------------
    // Inherited only
    //----------------------------------------------------------------------------------------------------
    // Method implementations
    //----------------------------------------------------------------------------------------------------
    
    /**
     * Writes to the logger, the passed message
     * 
     * @param callerInfo The caller stack based information preformatted
     * @param message The message to write to the log
     */
    @Override
    public void logErrorWithCaller( String callerInfo, String message ) 
    {
        // Errors always go to standard output, whatever the debug setting.
        System.out.println( callerInfo + message );
    }
    
    /**
     * Writes to the logger, the passed debug message
     * 
     * @param callerInfo The caller stack based information preformatted
     * @param message The message to write to the log
     */
    @Override
    public void logDebugWithCaller( String callerInfo, String message )
    {
        // Debug output is suppressed only by isDebugEnabled, which by default reflects the
        // "debug.enabled" property read once at class load.
        if ( this.isDebugEnabled() ) System.out.println( callerInfo + message );
    }
    
    /**
     * Writes to the appropriate log, the passed message based on the passed channel name.
     * <br><br>
     * The channel name can be used to differentiate between different log streams
     * 
     * @param callerInfo The caller stack based information preformatted
     * @param channelName the name of the log to be used
     * @param message The message to write the log
     * 
     * @see #isChannelActive( String )
     */
    @Override
    public void logChannelWithCaller( String callerInfo, String channelName, String message )
    {
        // The channel name only gates the write and does not appear in the output. All channels
        // share standard output, and by default they are active exactly when debug is enabled.
        if ( this.isChannelActive( channelName ) ) System.out.println( callerInfo + message );         
    }

}
