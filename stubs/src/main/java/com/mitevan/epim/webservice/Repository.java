// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class Repository {
	private String dataPoolUserName;
	private String name;
	private long repositoryId;
	private Long repositoryType;

	public String getDataPoolUserName() { return dataPoolUserName; }
	public void setDataPoolUserName(String dataPoolUserName) { this.dataPoolUserName = dataPoolUserName; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public long getRepositoryId() { return repositoryId; }
	public void setRepositoryId(long repositoryId) { this.repositoryId = repositoryId; }
	public Long getRepositoryType() { return repositoryType; }
	public void setRepositoryType(Long repositoryType) { this.repositoryType = repositoryType; }
}
