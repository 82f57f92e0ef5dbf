// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.apps.agents.bic;

import com.mitevan.apps.corba.agent.AgentException;

public class Activity {
	public String getFlowName() throws AgentException { throw new UnsupportedOperationException("host stand-in"); }
	public String getProperty(String propertyName) throws BICException { throw new UnsupportedOperationException("host stand-in"); }
}
