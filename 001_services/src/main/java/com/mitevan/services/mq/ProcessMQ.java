/*
 * Loads the class named by processClass, instantiates it and copies the queue connection settings
 * into it, reporting any failure through the caller's StringBuffer.
 */
package com.mitevan.services.mq;

public class ProcessMQ {
	
	private static ProcessMQ processMQ = new ProcessMQ();
	
	public static ProcessMQ getInstance() {
		return (processMQ);
	}
	
	public static BaseCustomMQ_Old getMQClass(String processClass,
										   String mqChannelName,
										   String mqId,
										   String mqDirection,
										   String mqName,
										   String mqManagerHostName,
										   String mqPort,
										   String mqQueueManagerName,
										   String mqUserName,
										   String mqPassword,
										   StringBuffer errors) {
		
		BaseCustomMQ_Old mqClass = null;
		ClassLoader classLoader = BaseCustomMQ_Old.class.getClassLoader();
		Class aClass;
		
		try {
			aClass = classLoader.loadClass(processClass);
			// newInstance needs an accessible no-argument constructor. The class must extend
			// BaseCustomMQ_Old, or the cast throws ClassCastException, which is caught below.
			mqClass = (BaseCustomMQ_Old) aClass.newInstance();
			
			mqClass.setMqChannelName(mqChannelName);
			mqClass.setMqId(mqId);
			mqClass.setMqDirection(mqDirection);
			mqClass.setMqName(mqName);
			mqClass.setMqManagerHostName(mqManagerHostName);
			mqClass.setMqPort(mqPort);
			mqClass.setMqQueueManagerName(mqQueueManagerName);
			mqClass.setMqUserName(mqUserName);
			mqClass.mqPassword = mqPassword;
			
		} catch (Exception e) {
			e.printStackTrace();
			
			// The reason goes into errors. Null is returned if loading or construction failed, but
			// if a setter threw, the instance is returned with only the settings applied before
			// the failure.
			errors.append("Failed to load class: " + processClass + ": " + e.getMessage());
		}
		
		return(mqClass);		
	}
}
