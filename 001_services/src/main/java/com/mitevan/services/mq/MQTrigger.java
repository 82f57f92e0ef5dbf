/*
 * Defines a trigger entry point that receives a changed repository item together with its
 * Hibernate session and JDBC connection, and supplies a shared logger, configuration flags and
 * constants. The doWork body is empty, so calling it has no effect unless a subclass overrides it.
 */
package com.mitevan.services.mq;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.util.BaseExternalFunction;
import com.mitevan.epim.shared.validation.ItemObject;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.util.BsessionEpimHelper;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

import org.hibernate.Session;

public class MQTrigger extends BaseExternalFunction
{
	protected static final EPIMLogger appLogger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	protected static final ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Unlike the flag in MQMessage, this one defaults to true and accepts any casing.
	 */
	protected static final boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");

	protected BsessionEpimHelper bsessionEpimHelper = null;
	protected static final String REFERENCE_DELIMITER					= "||";

	// constants for Insertion of Timestamp on the items
	public static final String CURRENT_DATETIME							= "CURRENT_DATETIME";
	
	public static final String INTERNAL_ID								= "InternalRecordId";
	
	/**
	 * These maps are static, so every instance and every subclass shares the same contents.
	 */
	public static HashMap allAttributes = new HashMap();
	public static HashMap codeSetProperties = new HashMap();

	public void doWork(String repositoryName, long itemId, int action, ItemObject currentItem, List diffList, Session hibernateSession, Connection conn)
					throws Exception
	{
		
	}
}
