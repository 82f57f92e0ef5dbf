package com.mitevan.services.logging;

import com.mitevan.epim.shared.logger.EPIMLogger;

/**
 * <br><br>
 * This class is the EPIM oriented implementation of the ServicesLogger.
 * <br><br>
 * Implementation class for asset management and information.  ServicesLogger is implementation specific
 * and must be customized to work with a specific asset management product.
 * <br><br>
 * As shipped, the ServicesLogger is subclassed out of the box to provide an EPIM oriented implementation (ServicesEpimLogger) and
 * an EPX oriented implementation for use with the processing code (ServicesEpxLogger).
 * <br><br>
 * Configured by properties
 */ 
public class ServicesEpimLogger extends ServicesLogger
{
    //----------------------------------------------------------------------------------------------------
    // Instance attributes
    //----------------------------------------------------------------------------------------------------
    
    /**
     * The application logger being used to store messages
     */
    protected        EPIMLogger       appLogger           = null;  
    
    
    //----------------------------------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------------------------------

    /**
     * Constructor requiring the reference to the application logger to use.
     *
     * @param appLogger The application logger being used to log messages
     */
    public ServicesEpimLogger( EPIMLogger appLogger )
    {
        // The logger is stored as given with no null check. A null here only fails later, with a
        // NullPointerException on the first log call.
        this.appLogger = appLogger;
    }
    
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
        // Errors are written unconditionally. They are not gated by isDebugEnabled or by any
        // channel.
        this.appLogger.severe( callerInfo + message );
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
        // Debug text goes to the same severe level as errors. Only the isDebugEnabled check keeps
        // it out when debug is off.
        if ( this.isDebugEnabled() ) this.appLogger.severe( callerInfo + message );
    }
    
    /**
     * Writes to the appropriate out, the passed message based on the passed channel name.
     * <br><br>
     * The channel name can be used to differentiate between different out streams
     * 
     * @param callerInfo The caller stack based information preformatted
     * @param channelName the name of the log to be used
     * @param message The message to write the out
     * 
     * @see #isChannelActive( String )
     */
    @Override
    public void logChannelWithCaller( String callerInfo, String channelName, String message )
    {
        // The channel name only decides whether anything is written. It is not added to the text,
        // so every channel ends up in the one appLogger at severe level.
        if ( this.isChannelActive( channelName ) ) this.appLogger.severe( callerInfo + message );
    }

}
