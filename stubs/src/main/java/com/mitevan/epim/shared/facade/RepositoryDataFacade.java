// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.facade;

public class RepositoryDataFacade {
	private static final RepositoryDataFacade instance = new RepositoryDataFacade();

	public static RepositoryDataFacade getInstance() { return instance; }
	public static RepositoryDataFacade getNewInstance() { return new RepositoryDataFacade(); }
}
