// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.model;

public class BmasterRepository {
	private Long masterRepositoryId;
	private String name;
	private Long repositoryId;

	public Long getMasterRepositoryId() { return masterRepositoryId; }
	public void setMasterRepositoryId(Long masterRepositoryId) { this.masterRepositoryId = masterRepositoryId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Long getRepositoryId() { return repositoryId; }
	public void setRepositoryId(Long repositoryId) { this.repositoryId = repositoryId; }
}
