// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.facade;

public class SavedSetFacade {
	public static SavedSetFacade getNewInstance() { return new SavedSetFacade(); }
}
