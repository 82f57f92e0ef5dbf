// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.apps.agents.bic;

import com.mitevan.apps.corba.agent.AgentException;
import java.util.Map;

// The activity a work item is at: its P_ACTIVITY_PROPERTY values and the system properties (sys.*) of the work item there.
public class Activity {
	private final Map<String, String> properties;

	Activity(Map<String, String> properties) { this.properties = properties; }

	public String getFlowName() throws AgentException { return properties.get("sys.mainflow.name"); }
	public String getProperty(String propertyName) throws BICException { return properties.get(propertyName); }
}
