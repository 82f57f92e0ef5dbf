// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;

public class RepositoryFacade {
	private static final RepositoryFacade instance = new RepositoryFacade();

	public static RepositoryFacade getInstance() { return instance; }
	public static RepositoryFacade getNewInstance() { return new RepositoryFacade(); }
	public MasterDetailObject getMasterDetail(Long repositoryId, Bsession bsession) { return MasterDetailObject.read("mr.MASTER_REPOSITORY_ID = ?", repositoryId); }

	public BmasterRepository getMasterRepository(String repositoryName, Bsession bsession) {
		MasterDetailObject repository = MasterDetailObject.read("mr.NAME = ?", repositoryName);
		return repository == null ? null : repository.getMasterRepository();
	}
}
