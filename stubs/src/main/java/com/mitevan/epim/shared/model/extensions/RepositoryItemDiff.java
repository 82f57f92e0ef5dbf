// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.model.extensions;

public class RepositoryItemDiff {
	private String name;
	private String oldValue;
	private String newValue;
	private String languageExt;
	private String languageName;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getOldValue() { return oldValue; }
	public void setOldValue(String oldValue) { this.oldValue = oldValue; }
	public String getNewValue() { return newValue; }
	public void setNewValue(String newValue) { this.newValue = newValue; }
	public String getLanguageExt() { return languageExt; }
	public void setLanguageExt(String languageExt) { this.languageExt = languageExt; }
	public String getLanguageName() { return languageName; }
	public void setLanguageName(String languageName) { this.languageName = languageName; }
}
