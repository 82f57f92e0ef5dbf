package com.mitevan.services.mq;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.logging.ServicesLogger;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * This class is the parent for all custom MQ outbound message generation objects.  It
 * extends the BaseMQ class.
 * <BR><BR>
 * Entry point to the custom generation of outbound messages - subclassing BaseMQ
 *
 * @see com.mitevan.services.mq.BaseMQ
 */
public abstract class BaseCustomGenerateMQ extends BaseMQ
{
    //----------------------------------------------------------------------------------------------------
    // Static attributes
    //----------------------------------------------------------------------------------------------------

    /**
     * Holder for properties
     */
    protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();

    //----------------------------------------------------------------------------------------------------
    // Instance attributes
    //----------------------------------------------------------------------------------------------------
    // None
    //----------------------------------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------------------------------
    // None (Inherited default constructor)
    //----------------------------------------------------------------------------------------------------
    // Static methods
    //----------------------------------------------------------------------------------------------------

    /**
     * Static factory for the BaseCustomGenerateMQ objects based on processClass
     *
     * @param processClass    The String of the resolvable class name, ex. "com.enterwowks.demo.biz.mq.CustomGenerateMQ"
     * @param mqRegistry      The attributes of the message queue entry in the database
     * @param args            The arguments configured for the message queue
     * @param logger          The servicesLogger to be used during processing
     * @param errors          Used to return error information
     *
     * @return The class reference to the CustomGenerateMQ object to process the queue, null if failed
     */
    public static BaseCustomGenerateMQ getMQGenerateClass( String processClass, HashMap<String, String> mqRegistry, HashMap<String, String> args, ServicesLogger logger, StringBuffer errors )
    {
        BaseCustomGenerateMQ mqClass = null;
        // The class named by processClass must be visible to this class's loader, or loadClass
        // fails and the error is reported through errors.
        ClassLoader classLoader = BaseCustomGenerateMQ.class.getClassLoader();
        try
        {
            // A ClassNotFoundException for an unknown name is caught below and reported in errors.
            Class aClass = classLoader.loadClass( processClass );
            // The class needs an accessible no-argument constructor. A class that is not a
            // BaseCustomGenerateMQ fails here with ClassCastException, which is also caught below.
            mqClass = (BaseCustomGenerateMQ) aClass.newInstance();
            new TreeMap();
            // This logs through the logger argument because the instance has no logger yet. A null
            // logger throws here and is reported through errors.
            logger.logDebug( "getMQGenerateClass: mqRegistry=" + mqRegistry + " args=" + args );

            // Set in the configuration and resources
            mqClass.setMqRegistryMap( mqRegistry );
            // The registry, args and logger must all be set before the instance is handed back,
            // since processMessage implementations depend on them.
            mqClass.setArgsMap( args );
            mqClass.setLogger( logger );
        }
        catch ( Exception e ) // LoadClass, NewInstance
        {
            // mqClass is not reset to null here. If instantiation succeeded and a later step
            // threw, the instance is still returned and errors holds the message, so callers need
            // to check errors as well as null.
            e.printStackTrace();
            // errors is appended to, not cleared, so messages from earlier calls stay in the
            // buffer.
            errors.append( "Failed to load class: " + mqClass + ": " + e.getMessage() );
        } // try

        // This is null only when loading or instantiation itself failed.
        return mqClass;
    }

    //----------------------------------------------------------------------------------------------------
    // Instance methods
    //----------------------------------------------------------------------------------------------------

    /**
     * Override this method to provide a description of what your MQ file
     * handler does.
     *
     * @return The description of the MQ interface...must not be null
     */
    @Override
    public abstract String getDescription();

    /**
     * Override this method to add arguments that your class expects.  This method
     * should contain the following kind of calls depending on the need for your
     * queue processing:
     * <BR><BR>
     * addArgument( "argName", "Description of what the argument is for" );
     */
    @Override
    public abstract void getArguments();

    /**
     * Override this method to add error codes that your MQ handling class can send
     * to the outbound queue.  This method should contain the following kind of
     * calls depending on the number of message queue errors that can occur:
     * <BR><BR>
     * addErrorCode( 1, "Oracle Error Code 1 - Unique Value Constraint Violated" );
     */
    @Override
    public abstract void getErrorCodes();

    /**
     * ABSTRACT METHOD
     * <BR><BR>
     * Sets up the message queued processing for this unique type of message.
     * <BR><BR>
     * Use this method to set up the transaction and batch processing, invoke the
     * transactional processing method.  In a nutshell, this method must be implemented
     * by passing any required parameters to the transactional processing method
     * processTransaction().
     * <BR><BR>
     * This method allows the generation of message files inside the database using
     * any archetypal method used in other interfaces.
     * <BR><BR>
     * It is required that the classes reference the MessageQueue message class.
     *
     * @param messages        The Array of MQMessages to be processed in this batch
     * @param isFirstBatch    true if this is the first batch for this run
     * @param workingDataMap  The Map of working resources to be used for processing
     * @param errBuf          The buffer for errors to be returned to the calling instance
     *
     * @return The return message id or -1 if we should not continue processing
     */
    public abstract long processMessage( MQMessage messages[], boolean isFirstBatch, HashMap<String, Object> workingDataMap, StringBuffer errBuf );

    /**
     * Sets up the message queued processing for this unique type of message.
     * <BR><BR>
     * Use this method to set up the transaction and batch processing, invoke the
     * transactional processing method.  In a nutshell, this method must be implemented
     * by passing any required parameters to the transactional processing method
     * processTransaction().
     * <BR><BR>
     * This method allows the generation of message files inside the database using
     * any archetypal method used in other interfaces.
     * <BR><BR>
     * It is required that the classes reference the MessageQueue message class.  This
     * allows the capture and any other processing to occur as necessary.
     *
     * @param message             The XML message to be delivered (obsolete)
     * @param batchId             The id of the batch we are processing for this message
     * @param isLastBatch         true if the last batch for this message queue process
     * @param providerWorkingData The outboundWorking HashMap of classes that are to persist through the life of this process
     * @param errBuf              Used to return error information
     *
     * @return The return message id or -1 if we should not continue processing
     */
    public abstract long processMessage( String message, long batchId, boolean isLastBatch, HashMap<String, Object> providerWorkingData, StringBuffer errBuf );

    /**
     * Called when we successfully outbound messages in this batch in a transaction.
     *
     * @param messageQueueKeys The id of the batch whose messages are removed
     */
    public abstract void deleteMsgsFromMessageQueueTableByBatchId( Long messageQueueKeys );
}
