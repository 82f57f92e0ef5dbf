// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class SavedSet {
	private String name;
	private long savedSetId;
	private long masterRepositoryId;
	private long sharedInd;
	private Long userId;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public long getSavedSetId() { return savedSetId; }
	public void setSavedSetId(long savedSetId) { this.savedSetId = savedSetId; }
	public long getMasterRepositoryId() { return masterRepositoryId; }
	public void setMasterRepositoryId(long masterRepositoryId) { this.masterRepositoryId = masterRepositoryId; }
	public long getSharedInd() { return sharedInd; }
	public void setSharedInd(long sharedInd) { this.sharedInd = sharedInd; }
	public Long getUserId() { return userId; }
	public void setUserId(Long userId) { this.userId = userId; }
}
