// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

public class Language {
	private String extension;
	private Long languageId;
	private String name;

	public String getExtension() { return extension; }
	public void setExtension(String extension) { this.extension = extension; }
	public Long getLanguageId() { return languageId; }
	public void setLanguageId(Long languageId) { this.languageId = languageId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
