// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.model;

// A logged-in host user (B_USER login).
public class Bsession {
	private String login;

	public Bsession(String login) { this.login = login; }

	public String getLogin() { return login; }
	public String toString() { return "Bsession[" + login + "]"; }
}
