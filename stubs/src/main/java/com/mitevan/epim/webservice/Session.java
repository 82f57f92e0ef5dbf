// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class Session {
	private String sessionId;
	private Long userId;

	public String getSessionId() { return sessionId; }
	public void setSessionId(String sessionId) { this.sessionId = sessionId; }
	public Long getUserId() { return userId; }
	public void setUserId(Long userId) { this.userId = userId; }
}
