// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class ImportConfig {
	private Long contentsReplacementInd;
	private long importConfigId;

	public Long getContentsReplacementInd() { return contentsReplacementInd; }
	public void setContentsReplacementInd(Long contentsReplacementInd) { this.contentsReplacementInd = contentsReplacementInd; }
	public long getImportConfigId() { return importConfigId; }
	public void setImportConfigId(long importConfigId) { this.importConfigId = importConfigId; }
}
