// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.facade;

public class ProfileFacade {
	public static ProfileFacade getNewInstance() { return new ProfileFacade(); }
}
