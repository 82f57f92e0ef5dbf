package com.mitevan.services.util;

import com.mitevan.epim.shared.util.EnvironmentManager;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * This class is a helper for AMQP based communications and contains methods
 * that are used by various classes to manage AMQP communications.
 * 
 */
public class AMQPHelper implements Runnable
{
	/**
	 * One helper per queue name. getQueue fills and reads this map while holding the class lock.
	 */
	static HashMap<String, AMQPHelper> amqpQueues = new HashMap<String, AMQPHelper>();
	
	private String amqpConnectionString = EnvironmentManager.getInstance().getConfig("amqp.connectionString");
	private String amqpSSLEnabledStr = EnvironmentManager.getInstance().getConfig("amqp.sslEnabled", "false");
	/**
	 * Only the first character counts. "true", "Yes" and "1" turn SSL on; "false", "" and "0"
	 * leave it off. This is worked out once at construction, so a later setAmqpSSLEnabledStr does
	 * not change the flag.
	 */
	private boolean amqpSSLEnabled = (amqpSSLEnabledStr != null && !amqpSSLEnabledStr.isEmpty() &&
										(amqpSSLEnabledStr.charAt(0) == 't' || amqpSSLEnabledStr.charAt(0) == 'T' ||
										 amqpSSLEnabledStr.charAt(0) == '1' ||
										 amqpSSLEnabledStr.charAt(0) == 'y' || amqpSSLEnabledStr.charAt(0) == 'Y'));             
	/**
	 * Read only on the SSL path, where it goes through Integer.parseInt.
	 */
	private String amqpSSLPort = EnvironmentManager.getInstance().getConfig("amqp.rabbitSSLPort", "");    
	private String amqpTlsVersion = EnvironmentManager.getInstance().getConfig("amqp.tlsVersion", "");
	private String amqpClientPw = EnvironmentManager.getInstance().getConfig("amqp.clientPw", "");
	private String amqpClientCertType = EnvironmentManager.getInstance().getConfig("amqp.clienCertType", "");
	private String amqpClientCert = EnvironmentManager.getInstance().getConfig("amqp.clientCert", "");
	private String amqpServerPw = EnvironmentManager.getInstance().getConfig("amqp.serverPw", "");
	private String amqpserverCertType = EnvironmentManager.getInstance().getConfig("amqp.serverCertType", "");
	private String ampqserverCert = EnvironmentManager.getInstance().getConfig("amqp.serverCert", "");

	private ConnectionFactory factory = new ConnectionFactory();
	private Connection connection = null;
	private Channel channel = null;
	private Exception connectException = null;
	private boolean isOpen = false;
	private long lastSend = -1;
	private String amqpQueueName = EnvironmentManager.getInstance().getConfig("amqp.queueName");

	/**
	 * @return the amqpConnectionString
	 */
	public String getAmqpConnectionString()
	{
		return amqpConnectionString;
	}

	/**
	 * @param amqpConnectionString the amqpConnectionString to set
	 */
	public void setAmqpConnectionString(String amqpConnectionString)
	{
		this.amqpConnectionString = amqpConnectionString;
	}

	/**
	 * @return the amqpSSLEnabledStr
	 */
	public String getAmqpSSLEnabledStr()
	{
		return amqpSSLEnabledStr;
	}

	/**
	 * @param amqpSSLEnabledStr the amqpSSLEnabledStr to set
	 */
	public void setAmqpSSLEnabledStr(String amqpSSLEnabledStr)
	{
		this.amqpSSLEnabledStr = amqpSSLEnabledStr;
	}

	/**
	 * @return the amqpSSLEnabled
	 */
	public boolean isAmqpSSLEnabled()
	{
		return amqpSSLEnabled;
	}

	/**
	 * @param amqpSSLEnabled the amqpSSLEnabled to set
	 */
	public void setAmqpSSLEnabled(boolean amqpSSLEnabled)
	{
		this.amqpSSLEnabled = amqpSSLEnabled;
	}

	/**
	 * @return the amqpSSLPort
	 */
	public String getAmqpSSLPort()
	{
		return amqpSSLPort;
	}

	/**
	 * @param amqpSSLPort the amqpSSLPort to set
	 */
	public void setAmqpSSLPort(String amqpSSLPort)
	{
		this.amqpSSLPort = amqpSSLPort;
	}

	/**
	 * @return the amqpTlsVersion
	 */
	public String getAmqpTlsVersion()
	{
		return amqpTlsVersion;
	}

	/**
	 * @param amqpTlsVersion the amqpTlsVersion to set
	 */
	public void setAmqpTlsVersion(String amqpTlsVersion)
	{
		this.amqpTlsVersion = amqpTlsVersion;
	}

	/**
	 * @return the amqpClientPw
	 */
	public String getAmqpClientPw()
	{
		return amqpClientPw;
	}

	/**
	 * @param amqpClientPw the amqpClientPw to set
	 */
	public void setAmqpClientPw(String amqpClientPw)
	{
		this.amqpClientPw = amqpClientPw;
	}

	/**
	 * @return the amqpClientCertType
	 */
	public String getAmqpClientCertType()
	{
		return amqpClientCertType;
	}

	/**
	 * @param amqpClientCertType the amqpClientCertType to set
	 */
	public void setAmqpClientCertType(String amqpClientCertType)
	{
		this.amqpClientCertType = amqpClientCertType;
	}

	/**
	 * @return the amqpClientCert
	 */
	public String getAmqpClientCert()
	{
		return amqpClientCert;
	}

	/**
	 * @param amqpClientCert the amqpClientCert to set
	 */
	public void setAmqpClientCert(String amqpClientCert)
	{
		this.amqpClientCert = amqpClientCert;
	}

	/**
	 * @return the amqpServerPw
	 */
	public String getAmqpServerPw()
	{
		return amqpServerPw;
	}

	/**
	 * @param amqpServerPw the amqpServerPw to set
	 */
	public void setAmqpServerPw(String amqpServerPw)
	{
		this.amqpServerPw = amqpServerPw;
	}

	/**
	 * @return the amqpserverCertType
	 */
	public String getAmqpserverCertType()
	{
		return amqpserverCertType;
	}

	/**
	 * @param amqpserverCertType the amqpserverCertType to set
	 */
	public void setAmqpserverCertType(String amqpserverCertType)
	{
		this.amqpserverCertType = amqpserverCertType;
	}

	/**
	 * @return the ampqserverCert
	 */
	public String getAmpqserverCert()
	{
		return ampqserverCert;
	}

	/**
	 * @param ampqserverCert the ampqserverCert to set
	 */
	public void setAmpqserverCert(String ampqserverCert)
	{
		this.ampqserverCert = ampqserverCert;
	}

	/**
	 * @return the factory
	 */
	public ConnectionFactory getFactory()
	{
		return factory;
	}

	/**
	 * @param factory the factory to set
	 */
	public void setFactory(ConnectionFactory factory)
	{
		this.factory = factory;
	}

	/**
	 * @return the connection
	 */
	public Connection getConnection()
	{
		return connection;
	}

	/**
	 * @param connection the connection to set
	 */
	public void setConnection(Connection connection)
	{
		this.connection = connection;
	}

	/**
	 * @return the channel
	 */
	public Channel getChannel()
	{
		return channel;
	}

	/**
	 * @param channel the channel to set
	 */
	public void setChannel(Channel channel)
	{
		this.channel = channel;
	}

	/**
	 * @return the connectException
	 */
	public Exception getConnectException()
	{
		return connectException;
	}

	/**
	 * @param connectException the connectException to set
	 */
	public void setConnectException(Exception connectException)
	{
		this.connectException = connectException;
	}

	/**
	 * @return the isOpen
	 */
	public boolean isOpen()
	{
		return isOpen;
	}

	/**
	 * @param isOpen the isOpen to set
	 */
	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	/**
	 * @return the lastSend
	 */
	public long getLastSend()
	{
		return lastSend;
	}

	/**
	 * @param lastSend the lastSend to set
	 */
	public void setLastSend(long lastSend)
	{
		this.lastSend = lastSend;
	}

	/**
	 * @return the amqpQueueName
	 */
	public String getAmqpQueueName()
	{
		return amqpQueueName;
	}

	/**
	 * @param amqpQueueName the amqpQueueName to set
	 */
	public void setAmqpQueueName(String amqpQueueName)
	{
		this.amqpQueueName = amqpQueueName;
	}

	/**
	 * 
	 * @param queueName
	 * @return AMQPHelper
	 * @throws IOException
	 * @throws TimeoutException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws UnrecoverableKeyException
	 * @throws KeyManagementException
	 */
	public static synchronized AMQPHelper getQueue(String queueName) throws IOException, TimeoutException, NoSuchAlgorithmException, KeyStoreException, CertificateException, UnrecoverableKeyException, KeyManagementException
	{
		// initialize runs before the put. If it throws, nothing is cached and the next call for
		// the same name tries again.
		AMQPHelper qHelper = amqpQueues.get(queueName);
		if (qHelper == null)
		{
			qHelper = new AMQPHelper();
			qHelper.setAmqpQueueName(queueName);
			qHelper.initialize();
			amqpQueues.put(queueName, qHelper);
			// The amqpQueue didn't exist, so create a thread to monitor it
			// and close it based on inactivity.
			new Thread(qHelper).start();
		}
		return qHelper;
	}

	/**
	 * Monitors the status of the AMQP queue and if it hasn't been used for a period of time, closes the connection.
	 * The getQueue() method needs to be used by clients to get a queue, which invokes this as a thread if not started.
	 * 
	 */
	@Override
	public void run()
	{
        // Runs until the helper is closed, or until a whole 2-second watch passes with no send.
        // For example, with the last send at t=1000 and a watch starting at t=1500, then 1000 <
        // 1500 after the sleep, and the connection is closed. lastSend starts at -1, so a fresh
        // connection with no send in its first watch closes too.
        while (isOpen())
        {
            long startWatchMillis = System.currentTimeMillis();
           
            try
            {
            	// An interrupt is ignored. The idle check then runs early, against a shorter
            	// window.
            	Thread.sleep(2000);
            }
            catch (Exception e)
            {
            }

			if (getLastSend() < startWatchMillis)
			{
				System.out.println("AMQPHelper closing connection due to inactivity.");
				break;
			}
        }
        
        try {
        	// Reached even when the loop ended because the helper was already closed. close copes
        	// with null channel and connection.
        	close();
		} catch (Exception e) {
			System.out.println("AMQPHelper.close(): Unexpected Error: " + e.getMessage());
			e.printStackTrace();
		}
		
	}

	/**
	 * 
	 * Handles the creation of the ampq options for SSL and AMQP connections.
	 * 
	 * @throws IOException
	 * @throws TimeoutException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws UnrecoverableKeyException
	 * @throws KeyManagementException
	 */
	private synchronized void initialize() throws IOException, TimeoutException, NoSuchAlgorithmException, KeyStoreException, 
													CertificateException, UnrecoverableKeyException, KeyManagementException
	{
		// close sets the channel back to null, which lets sendMessage build a new connection here
		// after an idle shutdown.
		if (getChannel() == null)
		{
			if (isAmqpSSLEnabled())
			{
				setUserPwHost();
				 // Load the client keystore store, as described properties
		        char[] keyPassphrase = amqpClientPw.toCharArray();
		        KeyStore ks = KeyStore.getInstance(amqpClientCertType);
		        // The port is set only on the SSL path. Without SSL the factory's own port setting
		        // is kept.
		        getFactory().setPort(Integer.parseInt(getAmqpSSLPort()));
		        ks.load(new FileInputStream(getAmqpClientCert()), keyPassphrase);
	
		        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		        kmf.init(ks, keyPassphrase);
	
		        // Load the server keystore store , as described by the properties
		        char[] trustPassphrase = amqpServerPw.toCharArray();
		        KeyStore tks = KeyStore.getInstance(amqpserverCertType);
		        tks.load(new FileInputStream(ampqserverCert), trustPassphrase);
	
		        // The trust managers use the fixed "SunX509" algorithm, while the key managers
		        // above use the platform default.
		        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		        tmf.init(tks);
	
		        // The setting is used as the SSLContext protocol name, such as "TLSv1.2".
		        SSLContext c = SSLContext.getInstance(amqpTlsVersion);
		        c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		        getFactory().useSslProtocol(c);
			} else {
		    	setUserPwHost();
		    }
					
			// Use that to create a rabbitmq Client which will connect to the server.
			setConnection(getFactory().newConnection());
			// Create a channel to converse with the queue
			setChannel(getConnection().createChannel());
			// Declare the durable queue.
			getChannel().queueDeclare(getAmqpQueueName(), true, false, false, null);
			// If the queue is created, mark the queue as open so it is reused.
			setOpen(true);
			// Start a thread on this one which will monitor it and close it if idle too long.
			new Thread(this).start();
		}
	}
	
	/**
	 * Parses the amqpConnectionString to set the user name, password and host.
	 */
	private void setUserPwHost()
	{
	    // Set up the queue information
	    if (getAmqpConnectionString() == null)
	    	setAmqpConnectionString("localhost");
	    // Both defaults apply only to null. An empty setting is kept as it is.
	    if (amqpQueueName == null)
	    	setAmqpQueueName("enableStoreItem");
	    
		// The format is "user:password@host". "guest:pw@mq1" sets user, password and host;
		// "guest@mq1" sets user and host; "mq1" sets the host only. Only the first two parts of
		// each split are used, so "a:b:c@h" gives password "b".
		String[] splits = getAmqpConnectionString().split("@");
		if (splits.length > 1)
		{
			getFactory().setHost(splits[1]);
			String[] userPassSplit = splits[0].split(":");
			if (userPassSplit.length > 1)
			{
				getFactory().setUsername(userPassSplit[0]);
				getFactory().setPassword(userPassSplit[1]);
			} else {
				getFactory().setUsername(splits[0]);
			}
		} else {
			getFactory().setHost(getAmqpConnectionString());
		}		
	}

	/**
	 * 
	 * Closes the channel and connection if open.
	 */
	public synchronized void close()
	{
    	 // Errors while closing are swallowed. The finally block always clears both references and
    	 // isOpen, which ends the monitor loop and makes the next send reconnect.
    	 try
    	 {
			if (getChannel() != null)
				getChannel().close();
			if (getConnection() != null)
				getConnection().close();
		} catch (Exception e)
		{
		} finally {
			setConnection(null);
			setChannel(null);
			setOpen(false);
		}
	}
	
	/**
	 * Initializes if needed and sends the message to the amqp server "as-is".
	 * 
	 * @param messageStr
	 * @param contentType
	 * @throws IOException
	 * @throws TimeoutException 
	 * @throws KeyManagementException 
	 * @throws UnrecoverableKeyException 
	 * @throws CertificateException 
	 * @throws KeyStoreException 
	 * @throws NoSuchAlgorithmException 
	 */
	public synchronized void sendMessage(String messageStr, String contentType) throws IOException, TimeoutException, NoSuchAlgorithmException, KeyStoreException, CertificateException, UnrecoverableKeyException, KeyManagementException
	{
		// On the caught exceptions, the helper closes, reconnects once and publishes again. A
		// second failure is thrown to the caller. A TimeoutException is not caught here and is
		// thrown without a retry. Publishing to the default exchange "" with the queue name as
		// routing key delivers straight to that queue. getBytes() encodes with the platform
		// default charset. lastSend is updated even when the send fails.
		try
		{
			if (!isOpen())
				initialize();
			getChannel().basicPublish("", amqpQueueName,
					new AMQP.BasicProperties.Builder().contentType(contentType).build(), messageStr.getBytes());
			
		} catch (IOException | NoSuchAlgorithmException | KeyStoreException | CertificateException | UnrecoverableKeyException | KeyManagementException e) {
			// Closing and re-opening, then retrying might result in success.  
			// if that fails, throw the exception.
			close();
			initialize();
			getChannel().basicPublish("", amqpQueueName,
					new AMQP.BasicProperties.Builder().contentType(contentType).build(), messageStr.getBytes());    
		} finally {
			// Always reset the last message time so it doesn't close this connection while in use.
			setLastSend(System.currentTimeMillis());
		}
	}

}
