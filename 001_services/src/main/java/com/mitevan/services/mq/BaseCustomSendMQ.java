package com.mitevan.services.mq;

import com.mitevan.services.logging.ServicesLogger;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * This object is used to put the contents of a message onto a message queue.
 */
public abstract class BaseCustomSendMQ extends BaseMQ
{
	/**
	 * File-name timestamp pattern; its output has only digits, dashes and an underscore, with no
	 * colons or slashes.
	 */
	protected static final SimpleDateFormat fileTimestampFormat =
			new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

	/**
	 * @param processClass the Java class name to load
	 * @param mqRegistry the table items for this message queue
	 * @param args any args specified for this process
	 * @param logger the log file for this process
	 * @param errors used to return any error message
	 * @return the class loaded
	 */
	static public BaseCustomSendMQ getMQSendClass(
			String processClass,
			HashMap<String, String> mqRegistry,
			HashMap<String, String> args,
			ServicesLogger logger,
			StringBuffer errors)
	{
		BaseCustomSendMQ mqClass = null;

		// Get the class loader
		ClassLoader classLoader = BaseCustomGenerateMQ.class.getClassLoader();

		// Any failure to load, cast or initialize ends here: the reason is appended to errors and
		// null is returned, so callers must check for null.
		try {
			Class aClass = classLoader.loadClass(processClass);

			// Create an instance of the loaded class
			mqClass = (BaseCustomSendMQ)aClass.newInstance();

			new TreeMap();
	        // Registry, args and logger are set before initialize() so a subclass can read them
	        // there.
	        mqClass.setMqRegistryMap(mqRegistry);
	        mqClass.setArgsMap(args);
	        mqClass.setLogger(logger);
	        mqClass.initialize();

		} catch (Exception e) {
			e.printStackTrace();
			errors.append("Failed to load class: " + processClass + ": " + e.getMessage());
			mqClass = null;
		}

		return mqClass;
	}

	public abstract long processMessage(
	        HashMap<String, Object> batchDescriptor,
			boolean originator,
			HashMap<String, Object> outboundQMessage,
			StringBuffer errmsg);

	// These methods are exported as metadata to explain this message queue:
	@Override
	public abstract String getDescription();
	/**
	 * These redeclare BaseMQ's protected methods as public abstract, which Java allows because
	 * access may only widen; every concrete sender must implement all three.
	 */
	@Override
	public abstract void getArguments();
	@Override
	public abstract void getErrorCodes();

	// Sub classes can override this to implement their initialization
	public void initialize()
	{
	}
}
