// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class UserPreference {
	private long userPreferenceId;

	public long getUserPreferenceId() { return userPreferenceId; }
	public void setUserPreferenceId(long userPreferenceId) { this.userPreferenceId = userPreferenceId; }
}
