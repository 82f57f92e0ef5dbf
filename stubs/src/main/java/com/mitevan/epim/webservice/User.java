// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class User {
	private String firstName;
	private String lastName;
	private String login;
	private Long userId;

	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
	public String getLogin() { return login; }
	public void setLogin(String login) { this.login = login; }
	public Long getUserId() { return userId; }
	public void setUserId(Long userId) { this.userId = userId; }
}
