package com.mitevan.services.mq;

import com.mitevan.services.logging.ServicesLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * This is the base class for EPIM (EP*) tiered MQ read operations.
 * <BR><BR>
 * Entry point to the custom processing of inbound messages - subclassing BaseMQ
 *
 * @see com.mitevan.services.mq.BaseMQ
 */
public abstract class BaseCustomReadMQ extends BaseMQ
{
    //----------------------------------------------------------------------------------------------------
    // Static attributes
    //----------------------------------------------------------------------------------------------------
    protected static final SimpleDateFormat fileTimestampFormat = new SimpleDateFormat( "yyyy-MM-dd_HH-mm-ss" );  // Formatter for file timestamps.

    //----------------------------------------------------------------------------------------------------
    // Instance attributes
    //----------------------------------------------------------------------------------------------------
    private           long           messagesRead      = 0L;    // Ongoing tally of all messages read for this connection
    /**
     * Totals accumulate for the life of this instance. They are reset only through the setters
     * below.
     */
    private           long           messagesProcessed = 0L;    // Ongoing tally of all messages processed for this connection
    private           Date           lastRead          = null;  // Ongoing tally of the last read
    private           Date           lastProcessed     = null;  // Ongoing tally of the last processed
    private           long           elapsedRead       = 0L;    // Ongoing sum of the statistics for the elapsed time incurred by reading
    private           long           elapsedProcessed  = 0L;    // Ongoing sum of the statistics for the processed time incurred by processing messages
    /**
     * Start time shared by read and process timing. startRead and startProcess both overwrite it,
     * so each stop must follow its own start with no overlapping timing.
     */
    private           long           elapsed           = 0L;    // Utility variable for tracking open processing times
    //----------------------------------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------------------------------
    // None, inherit only
    //----------------------------------------------------------------------------------------------------
    // Static methods
    //----------------------------------------------------------------------------------------------------

    /**
     * Static factory for the BaseCustomReadMQ objects based on processClass
     *
     * @param processClass    The String of the resolvable class name, ex. "com.enterwowks.demo.biz.mq.BaseCustomReadMQ"
     * @param mqRegistry      The attributes of the message queue entry in the database
     * @param args            The arguments configured for the message queue
     * @param logger          The servicesLogger to be used during processing
     * @param errors          Used to return error information
     *
     * @return The class reference to the BaseCustomReadMQ object to process the queue, null if failed
     */
    public static BaseCustomReadMQ getMQReadClass( String processClass, HashMap<String, String> mqRegistry, HashMap<String, String> args, ServicesLogger logger, StringBuffer errors )
    {
        BaseCustomReadMQ mqClass = null;
        // The loader of BaseCustomGenerateMQ is used, so processClass must be visible to it.
        ClassLoader classLoader = BaseCustomGenerateMQ.class.getClassLoader();
        try
        {
            Class aClass = classLoader.loadClass( processClass );
            mqClass = (BaseCustomReadMQ) aClass.newInstance();

            // Set in the configuration and resources
            mqClass.setMqRegistryMap( mqRegistry );
            mqClass.setArgsMap( args );
            mqClass.setLogger( logger );
            // initialize runs after the registry, args and logger are set, so it can use all
            // three. An exception from it also makes this factory return null.
            mqClass.initialize();
        }
        catch ( Exception e ) // LoadClass, NewInstance
        {
            e.printStackTrace();
            errors.append( "Failed to load class: " + mqClass + ": " + e.getMessage() );
            // Any failure, including one after instantiation, yields null, so null alone signals
            // failure here. The reason is in errors.
            mqClass = null;
        } // try

        return mqClass;
    }

    //----------------------------------------------------------------------------------------------------
    // Instance methods
    //----------------------------------------------------------------------------------------------------


    /**
     * <BR><BR>
     * ABSTRACT METHOD
     * <BR><BR>
     * This is the main business logic engine for the inbound message queue processing.
     * <BR><BR>
     * Use this method to set up the transaction and batch processing, invoke the
     * transactional processing method.  In a nutshell, this method must be implemented
     * by passing any required parameters to the transactional processing method processTransaction().
     *
     * @param batchId          The number representing the unique batch identification number
     * @param msgsProcessedCnt The number of messages processed for this transaction
     * @param msgProc          The processor that handles the inbound messages read
     * @param mqReadArgs       The values of arguments for the MQ
     * @param workingDataMap   the map of working data to hold object references between classes
     * @param errBuf           The errors that may have been reported/occurred during processing
     *
     * @return The outcome of the batch processing: 0 if processed okay, -1 if we encountered a
     * fatal error and should stop processing
     *
     * @see MQMessage
     * @see BaseCustomInboundMQMsgProc
     */
    public abstract long readAndProcessMessage( long batchId, long msgsProcessedCnt, BaseCustomInboundMQMsgProc msgProc, HashMap<String, String> mqReadArgs, HashMap<String, Object> workingDataMap, StringBuffer errBuf );

    /**
     * Override this method to provide a description of what your MQ file handler does
     *
     * @return The descriptionof the MQ interface
     */
    @Override
    public abstract String getDescription();

    /**
     * Override this method to add arguments that your class expects.  This method should contain the following kind of
     * calls depending on the need for your inbound queue processing:
     * <BR><BR>
     * addArgument( "argName", "Description of what the argument is for" );
     */
    @Override
    public abstract void getArguments();

    /**
     * Override this method to add the error codes your class can generate.
     */
    @Override
    public abstract void getErrorCodes();

    /**
     * Override this method to initialize any special processing logic or or objects.
     */
    public void initialize()
    {
    }

    /**
     * Tracking method to note when a new read operation has started
     */
    protected void startRead()
    {
        // Wall-clock milliseconds. A clock change during a read would skew the measured elapsed
        // time.
        elapsed = System.currentTimeMillis();
    }

    /**
     * Tracking method to note when a read operation has ended
     *
     * @param readCount The number of messages read since the start of this read operation
     */
    protected void stopRead( long readCount )
    {
        // Example: startRead at 1000 and stopRead at 1250 adds 250 ms. Calling stopRead without a
        // prior start adds the whole current epoch time, since elapsed starts at 0.
        elapsedRead += ( System.currentTimeMillis() - elapsed );    // Accumulate measure and turn the clock off
        // readCount is added to the running total, not stored as the new total.
        messagesRead += readCount;                                // Capture total messages read
        lastRead = new Date();
    }

    /**
     * Tracking method to note when a process operation has started
     */
    protected void startProcess()
    {
        elapsed = System.currentTimeMillis();
    }

    /**
     * Tracking method to note when a process operation has ended
     *
     * @param processCount The number of messages processed since the last written
     */
    protected void stopProcess( long processCount )
    {
        // Same arithmetic as stopRead, but elapsed must have been set by startProcess and not by a
        // later startRead.
        elapsedProcessed += ( System.currentTimeMillis() - elapsed );    // Accumulate measure and turn the clock off
        messagesProcessed += processCount;                             // Capture total messages processed
        lastProcessed = new Date();
    }

    /**
     * Method that updates the statistics on the MQ message read config table; logs an error if the update fails.
     *
     * @param mqStreamName The name of the MQ to update
     * @param logger    The servicesLogger that is in use by this session
     *
     * @see BaseMQ#updateStatistics
     */
    protected void updateStatistics( String mqStreamName, ServicesLogger logger )
    {
        logger.logDebug( "processInboundMessages: stream=" + mqStreamName + " messagesRead=" + messagesRead + " messagesProcessed=" + messagesProcessed );
        // Only the read and process totals are supplied; the remaining arguments are passed as
        // zero or null. The totals are cumulative and are not reset after the update.
        boolean updateRegistryStatisticsOkay = BaseMQ.updateStatistics( mqStreamName, messagesRead, lastRead, elapsedRead, messagesProcessed, lastProcessed, elapsedProcessed, 0, null, 0, 0, null, 0, 0, null, 0, logger );

        if ( updateRegistryStatisticsOkay == false )
        {
            // A failed update is only logged; the caller is not told and carries on.
            logger.logError( "Failed to update statistics." );
        }
    }

    /**
     * Method to get the total messages received by this inbound queue process.
     *
     * @return the messagesRead
     */
    protected long getMessagesRead()
    {
        return messagesRead;
    }


    /**
     * Method to set the total messages received by this inbound queue process.
     *
     * @param messagesRead the messagesRead to set
     */
    protected void setMessagesRead( long messagesRead )
    {
        // Setting this to 0 restarts the read tally that updateStatistics reports.
        this.messagesRead = messagesRead;
    }

    /**
     * Method to get the total messages processed by this inbound queue process.
     *
     * @return the messagesProcessed
     */
    protected long getMessagesProcessed()
    {
        return messagesProcessed;
    }

    /**
     * Method to set the total messages processed by this inbound queue process.
     *
     * @param messagesProcessed the messagesProcessed to set
     */
    protected void setMessagesProcessed( long messagesProcessed )
    {
        this.messagesProcessed = messagesProcessed;
    }

    /**
     * Method to get the last read by this inbound queue process.
     *
     * @return the lastRead
     */
    protected Date getLastRead()
    {
        return lastRead;
    }

    /**
     * Method to set the last read by this inbound queue process.
     *
     * @param lastRead the lastRead to set
     */
    protected void setLastRead( Date lastRead )
    {
        this.lastRead = lastRead;
    }

    /**
     * Method to get the last processed by this inbound queue process.
     *
     * @return the lastProcessed
     */
    protected Date getLastProcessed()
    {
        return lastProcessed;
    }

    /**
     * Method to set the last processed by this inbound queue process.
     *
     * @param lastProcessed the lastProcessed to set
     */
    protected void setLastProcessed( Date lastProcessed )
    {
        this.lastProcessed = lastProcessed;
    }

    /**
     * Method to get the total elapsed reading by this inbound queue process.
     *
     * @return the elapsedRead
     */
    protected long getElapsedRead()
    {
        return elapsedRead;
    }

    /**
     * Method to set the total elapsed reading by this inbound queue process.
     *
     * @param elapsedRead the elapsedRead to set
     */
    protected void setElapsedRead( long elapsedRead )
    {
        this.elapsedRead = elapsedRead;
    }

    /**
     * Method to get the total elapsed processing by this inbound queue process.
     *
     * @return the elapsedProcessed
     */
    protected long getElapsedProcessed()
    {
        return elapsedProcessed;
    }

    /**
     * Method to set the total elapsed processing by this inbound queue process.
     *
     * @param elapsedProcessed the elapsedProcessed to set
     */
    protected void setElapsedProcessed( long elapsedProcessed )
    {
        this.elapsedProcessed = elapsedProcessed;
    }

    /**
     * Method to get the current elapsed time by this process.
     *
     * @return the elapsed
     */
    protected long getElapsed()
    {
        return elapsed;
    }

    /**
     * Method to set the current elapsed time by this process.
     *
     * @param elapsed the elapsed to set
     */
    protected void setElapsed( long elapsed )
    {
        // This overwrites the start time used by the next stopRead or stopProcess.
        this.elapsed = elapsed;
    }
}
