/*
 * Sends and receives messages on one IBM MQ queue through JMS. A single static factory is set up
 * on each connect with host, port, queue manager, channel and, optionally, user credentials. It
 * produces a connection, and from that a session, queue and sender or receiver, all held in
 * instance fields. Sending needs openConnection first. sendMessage then reuses the sender and,
 * after a JMS failure, rebuilds the whole chain once. The fetch methods build the connection,
 * session and receiver on first use, wait up to one second per message, and close everything when
 * the queue is empty or when persistConnection is false.
 */
package com.mitevan.services.mq;

import com.ibm.mq.jms.MQQueueConnectionFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Sends and receives messages on an IBM MQ queue through JMS.
 */
public class MQCommunicationsManager {

    /**
     * The queue manager to connect to
     */
    private String queueManager = "QM.ENABLEDEV.DEV";

    /**
     * The hostname on which the queue manager accepts connections
     */
    private String queueManagerHostname = "mq-dev.example";

    /**
     * The MQ connection object
     */
    private QueueConnection connection = null;

    /**
     * The MQ connection factory object
     */
    private static QueueConnectionFactory factory = null;

    /**
     * The MQ session object
     */
    private QueueSession session = null;

    /**
     * The MQ queue object that will be used
     */
    private Queue queue = null;

    /**
     * Created by openConnection and used by sendMessage; while it is null, sendMessage makes no
     * attempt and returns false.
     */
    private QueueSender queueSender = null;

    /**
     * Shared by fetchMessage and fetchMessageList; it is set to null whenever it is closed, so the
     * next fetch creates a new one.
     */
    private QueueReceiver queueReceiver = null;

    /**
     * The MQ queue name to be used.  Must be valid on the configured queue manager
     */
    private String queueName = "IN_QUEUE1";

    /**
     * Port of the queue manager to connect to.
     */
    private int queueMgrPort = 1414;

    /**
     * The MQ server channel name on the queue manager to use for connection.
     */
    private String channelName = "ENABLE.AUTO.SVRCONN";

    /**
     * Flag if queue connection and session will remain open for subsequent messages to be written.
     */
    private boolean persistConnection = true;

    /**
     * When true, closeQueueSession and the fetch cleanup blocks throw on purpose, so the fallback
     * that drops references without closing them can be exercised.
     */
    private boolean testing = false;

    /**
     * Chooses whether createConnection passes mMQUser and mMQPswd to the factory or connects
     * without credentials.
     */
    private boolean mEnabledPassword = true;

    private String mMQUser = "enable";

    private String mMQPswd = "<MQ_PASSWORD>";

    static {
        // One factory is shared by every instance, and createConnection rewrites its settings
        // before each connect. A connection therefore uses whatever settings were written last
        // before createQueueConnection runs.
        MQCommunicationsManager.setFactory(new MQQueueConnectionFactory());
    }

    public boolean isTesting() {
        return testing;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    /**
     * Open the connection, session and a sender on the configured queue.
     *
     * @return true if the connection was opened
     */
    public boolean openConnection() {
        // Stays false if any step throws; objects created by earlier steps stay in their fields.
        boolean connectionOpened = false;
        try {
            logDebug("Queue: " + this.getQueueName() + " Creating a QueueConnectionFactory");
            // The order is fixed: the session needs the connection, and the queue and sender need
            // the session.
            createConnection();
            logDebug("Queue: " + this.getQueueName() + " Creating a session");
            // Non-transacted, so each send is delivered without a commit.
            createSession(false);
            logDebug("Queue: " + this.getQueueName() + " Creating a queue");
            this.setQueue(getSession().createQueue(getQueueName()));
            logDebug("Queue: " + this.getQueueName() + " Creating a QueueSender to " + this.getQueue());
            // Kept in a field so that sendMessage can reuse it across calls until closeConnection.
            queueSender = session.createSender(this.getQueue());
            connectionOpened = true;
        }
        catch (JMSException e) {
            logError(e);
            logError("Queue: " + this.getQueueName() + " failed to open connection: " + e.getMessage());
            e.printStackTrace();
        }
        return connectionOpened;
    }

    public void closeConnection() {
        try {
            // Closes in reverse order of creation: sender, then session, then connection.
            if (queueSender != null) {
                logDebug("Queue: " + this.getQueueName() + " Closing QueueSender");
                queueSender.close();
            }
            // If closing the session throws, as it always does in testing mode, the connection is
            // not closed and queueSender is not cleared; the exception is logged and not rethrown.
            closeQueueSession();
            closeQueueConection();
            queueSender = null;
        }
        catch (JMSException e) {
            logError(e);
        }
    }

    /**
     * Send a text message, reopening the connection and retrying once on failure.
     *
     * @param message
     * @return true if the message was sent
     */
    public boolean sendMessage(String message) {
        boolean messageSent = false;
        // Allows at most two attempts. For example, if the first send throws, retry drops to 1,
        // the connection is rebuilt and the second send runs; if that also throws, retry reaches 0
        // and false is returned.
        int retry = 2;
        while (retry > 0) {
            try {
                if (queueSender != null) {
                    logDebug("Queue: " + this.getQueueName() + " Creating a TextMessage");
                    TextMessage outMessage = session.createTextMessage();
                    logDebug("Queue: " + this.getQueueName() + " Adding Text");
                    outMessage.setText(message);
                    logDebug("Queue: " + this.getQueueName() + " Sending the message to " + this.getQueue().getQueueName());
                    queueSender.send(outMessage);
                    messageSent = true;
                    retry = 0;
                } else {
                    // No sender means openConnection was not called or did not reach creating the
                    // sender, so the loop ends without sending.
                    retry = 0;
                }
            }
            catch (JMSException e) {
                this.logError("Failed to send message: " + message + " on queue: " + this.getQueueName() + ": " + e.getMessage());
                e.printStackTrace();
                // Errors from close and reopen are swallowed. If reopening fails before the sender
                // is created, queueSender stays null (closeConnection cleared it), so the next
                // pass leaves through the else branch.
                try {
                    this.closeConnection();
                }
                catch (Exception eCloseMq) {
                }
                try {
                    this.openConnection();
                }
                catch (Exception eOpenMq) {
                }
                retry--;
            }
        }
        return messageSent;
    }

    public boolean isLoggingDebug() {
        // Always true, so every logDebug call prints to standard output.
        return true;
    }

    void logDebug(String msg) {
        if (isLoggingDebug()) {
            System.out.println(msg);
        }
    }

    void logError(String msg) {
        System.out.println(msg);
    }

    void logError(Exception e) {
        // Prints only the stack trace; the string overload is needed to log a description.
        e.printStackTrace();
    }

    void logInfo(String msg) {
        System.out.println(msg);
    }

    /**
     * Create a JMS queue session
     *
     * @param transacted
     * @throws JMSException
     */
    protected void createSession(boolean transacted) throws JMSException {
        // Reads the connection field, so createConnection must have run first. With
        // AUTO_ACKNOWLEDGE, JMS acknowledges a message once receive returns it, so later
        // processing errors do not put it back on the queue.
        logDebug("Creating a Session");
        setSession(this.getConnection().createQueueSession(transacted,
                QueueSession.AUTO_ACKNOWLEDGE));
    }

    /**
     * Create the queue connection and start the connection for receiving messages.
     *
     * @throws JMSException
     */
    protected void createConnection() throws JMSException {
        ((MQQueueConnectionFactory) getFactory()).setQueueManager(this.getQueueManager());
        ((MQQueueConnectionFactory) getFactory()).setHostName(this.getQueueManagerHostname());
        // 1 = client transport over TCP/IP
        ((MQQueueConnectionFactory) getFactory()).setTransportType(1);
        ((MQQueueConnectionFactory) getFactory()).setPort(getQueueMgrPort());
        // Sets the channel only when the name is non-null and non-empty. Otherwise the shared
        // factory keeps any channel set by an earlier call.
        if (!StringUtils.isEmpty(getChannelName())) {
            ((MQQueueConnectionFactory) getFactory()).setChannel(getChannelName());
        }
        logDebug("Creating a Connection");
        // Credentials are sent only when password use is enabled, which is the default.
        if (!isEnabledPassword()) {
            this.setConnection(getFactory().createQueueConnection());
        } else {
            this.setConnection(getFactory().createQueueConnection(getMQUser(), getMQPswd()));
        }
        logDebug("Starting the Connection");
        // JMS delivers messages to receivers only after the connection is started; sending works
        // either way.
        this.getConnection().start();
    }

    /**
     * Test get to confirm that message can be retrieved after put
     *
     * @throws JMSException
     */
    public void testGet() throws JMSException {
        // A local receiver that hides the field. The queue comes from getQueue, so openConnection
        // or a fetch must have set it already.
        QueueReceiver queueReceiver = null;
        try {
            logDebug("Creating a QueueConnectionFactory");
            // Replaces the connection and session fields with new ones, which the finally block
            // closes.
            createConnection();
            createSession(false);
            logDebug("Creating a QueueReceiver");
            queueReceiver = session.createReceiver(this.getQueue());
            logDebug("Reading the message back again");
            // Waits up to 1000 ms; a null result means no message arrived in that time.
            Message inMessage = queueReceiver.receive(1000);
            if (inMessage == null) {
                logDebug("The attempt to read the message back again failed, apparently because it wasn't there");
                throw new JMSException("Failed to get message back again");
            }
            logDebug("\nGot message: " + inMessage);
            if (!(inMessage instanceof TextMessage)) {
                logDebug("Reply message was not a TextMessage");
                throw new JMSException("Retrieved the wrong type of message");
            }
            // The text is only logged; success is signalled by returning without an exception.
            String replyString = ((TextMessage) inMessage).getText();
            logDebug("Reply string = '" + replyString + "'");
            logDebug("Closing QueueReceiver");
        }
        catch (JMSException e) {
            logError(e);
            throw e;
        }
        finally {
            // Runs on both the success and failure paths, so the receiver, session and connection
            // created here are always closed.
            if (queueReceiver != null) {
                queueReceiver.close();
            }
            closeQueueSession();
            closeQueueConection();
        }
    }

    /**
     * Fetch a single message from the queue
     *
     * @return the message text, or null if none was available
     */
    public String fetchMessage() {
        String message = null;
        try {
            // A null connection marks the "not set up" state, because every close path sets the
            // field to null.
            if (this.getConnection() == null) {
                createConnection();
                createSession(false);
                setQueue(getSession().createQueue(getQueueName()));
                logDebug("Creating queue receiver");
                queueReceiver = getSession().createReceiver(getQueue());
            }
            // Covers a connection left open by openConnection or by an earlier error path: the
            // receiver is created on the existing session and queue.
            if (queueReceiver == null) {
                logDebug("Creating queue receiver");
                queueReceiver = getSession().createReceiver(getQueue());
            }
            logDebug("Retrieving message");
            Message inMessage = queueReceiver.receive(1000);
            // An empty queue tears everything down, so the next call reconnects from scratch.
            if (inMessage == null) {
                logInfo("No more messages in the queue");
                queueReceiver.close();
                queueReceiver = null;
                closeQueueSession();
                closeQueueConection();
                return null;
            } else {
                logDebug("message class=" + inMessage.getClass().getName());
                if (inMessage instanceof TextMessage) {
                    logDebug("Getting text from message");
                    message = ((TextMessage) inMessage).getText();
                    logDebug("Got message");
                } else if (inMessage instanceof BytesMessage) {
                    logDebug("Getting bytes from message");
                    BytesMessage msg = (BytesMessage) inMessage;
                    // Sizes the buffer to the body length, cast to int, and readBytes fills it.
                    // The Java platform always supports UTF-8, so the catch branch does not run
                    // for this charset.
                    byte[] data = new byte[(int) msg.getBodyLength()];
                    long bytes = msg.readBytes(data);
                    try {
                        message = new String(data, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // unescapeHtml4 turns HTML entities in the logged text into the characters
                    // they stand for before printing.
                    logError(StringEscapeUtils.unescapeHtml4("Message is of wrong type: " + inMessage.toString()));
                    throw new JMSException("Retrieved the wrong type of message");
                }
                // With the default persistConnection of true, the receiver, session and connection
                // stay open for the next call.
                if (!isPersistConnection()) {
                    queueReceiver.close();
                    queueReceiver = null;
                    closeQueueSession();
                    closeQueueConection();
                }
            }
        }
        catch (JMSException e) {
            // The method still returns message. For example, if closing after a read throws in
            // non-persistent mode, the text already read is returned.
            logError(e);
            try {
                if (isTesting()) {
                    throw new JMSException("Test Exception Handling in Exception handling");
                }
                // Each resource is checked for null first, because closeQueueConection does not
                // check its field itself.
                if (null != queueReceiver) {
                    queueReceiver.close();
                    queueReceiver = null;
                }
                if (null != getSession()) {
                    closeQueueSession();
                }
                if (null != getConnection()) {
                    closeQueueConection();
                }
            }
            catch (Exception x) {
                // If cleanup throws, references are dropped without closing them, so the next
                // fetch rebuilds everything.
                queueReceiver = null;
                session = null;
                connection = null;
                logError(x);
            }
        }
        return message;
    }

    /**
     * Fetch up to batchSize messages from the queue
     *
     * @return the messages read
     */
    public ArrayList<String> fetchMessageList(long batchSize) {
        // Returned even on failure, holding the messages read before the error.
        ArrayList<String> msgList = new ArrayList<String>();
        String message = null;
        try {
            if (this.getConnection() == null) {
                createConnection();
                createSession(false);
                setQueue(getSession().createQueue(getQueueName()));
                logDebug("Creating queue receiver");
                queueReceiver = getSession().createReceiver(getQueue());
            }
            if (queueReceiver == null) {
                logDebug("Creating queue receiver");
                queueReceiver = getSession().createReceiver(getQueue());
            }
            logDebug("Retrieving message");
            long curCount = 0;
            // A batchSize of zero or less reads nothing. For example, with batchSize 3 and five
            // messages waiting, three are returned and two stay on the queue. With one message
            // waiting, the second receive times out after one second and the list holds one entry.
            while (curCount < batchSize) {
                Message inMessage = queueReceiver.receive(1000);
                if (inMessage == null) {
                    logInfo("No more messages in the queue");
                    break;
                } else {
                    if (inMessage instanceof TextMessage) {
                        logDebug("Getting text from message");
                        message = ((TextMessage) inMessage).getText();
                        logDebug("Got message");
                        curCount++;
                        msgList.add(message);
                    } else if (inMessage instanceof BytesMessage) {
                        logDebug("Getting bytes from message");
                        BytesMessage msg = (BytesMessage) inMessage;
                        byte[] data = new byte[(int) msg.getBodyLength()];
                        long bytes = msg.readBytes(data);
                        try {
                            message = new String(data, "UTF-8");
                        }
                        catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        logDebug("Got message");
                        curCount++;
                        msgList.add(message);
                    } else {
                        // Throws after earlier messages were added; the catch path returns those.
                        // The unreadable message was already acknowledged on receive.
                        logError(StringEscapeUtils.unescapeHtml4("Message is of wrong type: " + inMessage.getClass().getName() + ": " + inMessage.toString()));
                        throw new JMSException("Retrieved the wrong type of message");
                    }

                }
            }
            // The finally block below closes everything anyway, so here persistConnection only
            // changes which block does the closing.
            if (!isPersistConnection()) {
                queueReceiver.close();
                queueReceiver = null;
                closeQueueSession();
                closeQueueConection();
            }
        }
        catch (JMSException e) {
            logError(e);
            try {
                if (isTesting()) {
                    throw new JMSException("Test Exception Handling in Exception handling");
                }
                if (null != queueReceiver) {
                    queueReceiver.close();
                    queueReceiver = null;
                }
                if (null != getSession()) {
                    closeQueueSession();
                }
                if (null != getConnection()) {
                    closeQueueConection();
                }
            }
            catch (Exception x) {
                queueReceiver = null;
                session = null;
                connection = null;
                logError(x);
            }
        }
        finally {
            // Runs after both the try and the catch. Every call therefore ends with the receiver,
            // session and connection closed or dropped, whatever persistConnection says. Fields
            // already set to null by earlier blocks are skipped.
            try {
                if (isTesting()) {
                    throw new JMSException("Test Exception Handling in Exception handling");
                }
                if (null != queueReceiver) {
                    queueReceiver.close();
                    queueReceiver = null;
                }
                if (null != getSession()) {
                    closeQueueSession();
                }
                if (null != getConnection()) {
                    closeQueueConection();
                }
            }
            catch (Exception x) {
                queueReceiver = null;
                session = null;
                connection = null;
                logError(x);
            }
        }
        return msgList;
    }

    /**
     * Assumes connection is non-null. Setting it to null afterwards is what tells the fetch
     * methods to reconnect.
     */
    protected void closeQueueConection() throws JMSException {
        logDebug("Queue: " + this.getQueueName() + " Closing Connection");
        connection.close();
        connection = null;
    }

    protected void closeQueueSession() throws JMSException {
        logDebug("Queue: " + this.getQueueName() + " Closing Session");
        // Throws before closing, so in testing mode the session field stays set.
        if (isTesting()) {
            throw new JMSException("Test Exception Handling");
        }
        session.close();
        session = null;
    }

    public String getQueueManager() {
        return queueManager;
    }

    public void setQueueManager(String queueManager) {
        this.queueManager = queueManager;
    }

    public String getQueueManagerHostname() {
        return queueManagerHostname;
    }

    public void setQueueManagerHostname(String queueManagerHostname) {
        this.queueManagerHostname = queueManagerHostname;
    }

    public QueueConnection getConnection() {
        return connection;
    }

    public void setConnection(QueueConnection connection) {
        this.connection = connection;
    }

    public static QueueConnectionFactory getFactory() {
        return factory;
    }

    /**
     * A replacement factory must be an MQQueueConnectionFactory, because createConnection casts to
     * that type.
     */
    public static void setFactory(QueueConnectionFactory nFactory) {
        MQCommunicationsManager.factory = nFactory;
    }

    public QueueSession getSession() {
        return session;
    }

    public void setSession(QueueSession session) {
        this.session = session;
    }

    public Queue getQueue() {
        return queue;
    }

    /**
     * openConnection and the fetch methods overwrite this each time they set up a session.
     */
    public void setQueue(Queue ioQueue) {
        this.queue = ioQueue;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public int getQueueMgrPort() {
        return queueMgrPort;
    }

    public void setQueueMgrPort(int queueMgrPort) {
        this.queueMgrPort = queueMgrPort;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public boolean isPersistConnection() {
        return persistConnection;
    }

    public void setPersistConnection(boolean persistConnection) {
        this.persistConnection = persistConnection;
    }

    public boolean isEnabledPassword() {
        return mEnabledPassword;
    }

    public void setEnabledPassword(boolean pEnabledPassword) {
        mEnabledPassword = pEnabledPassword;
    }

    public String getMQUser() {
        return mMQUser;
    }

    public void setMQUser(String pMQUser) {
        mMQUser = pMQUser;
    }

    /**
     * Read by createConnection only when password use is enabled.
     */
    public String getMQPswd() {
        return mMQPswd;
    }

    public void setMQPswd(String pMQPswd) {
        mMQPswd = pMQPswd;
    }

    /**
     * Gives subclasses access to the sender that openConnection created.
     */
    protected QueueSender getQueueSender() {
        return queueSender;
    }

    protected void setQueueSender(QueueSender queueSender) {
        this.queueSender = queueSender;
    }
}
