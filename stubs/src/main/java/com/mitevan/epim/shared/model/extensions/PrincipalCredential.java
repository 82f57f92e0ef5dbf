// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.model.extensions;

public class PrincipalCredential {
	private String login;
	private byte[] singleSignOnId;
	private String password;
	private String fromApp;
	private String externalSessionInfo;

	public PrincipalCredential(String login, byte[] singleSignOnId) {
		this.login = login;
		this.singleSignOnId = singleSignOnId;
	}

	public String getLogin() { return login; }
	public byte[] getSingleSignOnId() { return singleSignOnId; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getFromApp() { return fromApp; }
	public void setFromApp(String fromApp) { this.fromApp = fromApp; }
	public String getExternalSessionInfo() { return externalSessionInfo; }
	public void setExternalSessionInfo(String externalSessionInfo) { this.externalSessionInfo = externalSessionInfo; }
}
