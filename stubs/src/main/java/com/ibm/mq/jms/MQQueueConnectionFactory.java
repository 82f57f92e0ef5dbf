// Stand-in for IBM MQ's client class of this name: hands on to an ActiveMQ broker at tcp://hostName:port.
package com.ibm.mq.jms;

import org.apache.activemq.ActiveMQConnectionFactory;

public class MQQueueConnectionFactory extends ActiveMQConnectionFactory {
	private String hostName = "localhost";
	private int port = 1414;
	private String queueManager;
	private String channel;
	private int transportType;

	public MQQueueConnectionFactory() { setBrokerURL("tcp://" + hostName + ":" + port); }

	public void setHostName(String hostName) {
		this.hostName = hostName;
		setBrokerURL("tcp://" + hostName + ":" + port);
	}

	public void setPort(int port) {
		this.port = port;
		setBrokerURL("tcp://" + hostName + ":" + port);
	}

	/**
	 * Stored but never used to connect here; IBM MQ's class connects with them.
	 */
	public void setQueueManager(String queueManager) { this.queueManager = queueManager; }
	public void setChannel(String channel) { this.channel = channel; }
	public void setTransportType(int transportType) { this.transportType = transportType; }
}
