// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class RepositoryLink {
	private Long linkId;
	private String name;

	public Long getLinkId() { return linkId; }
	public void setLinkId(Long linkId) { this.linkId = linkId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
