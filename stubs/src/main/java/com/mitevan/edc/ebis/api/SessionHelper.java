// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.edc.ebis.api;

public class SessionHelper {
	private static final SessionHelper instance = new SessionHelper();

	public static SessionHelper getInstance() { return instance; }
	public Session createSession(String serverName, String userName, String userPassword, boolean reuse) { throw new UnsupportedOperationException("host stand-in"); }
}
