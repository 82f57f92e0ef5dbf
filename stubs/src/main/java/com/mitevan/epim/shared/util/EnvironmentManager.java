// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.Blanguage;
import stubs.HostDb;

public class EnvironmentManager {
	private static final EnvironmentManager instance = new EnvironmentManager();

	public static EnvironmentManager getInstance() { return instance; }
	public String getConfig(String key) { return HostDb.config(key, null); }
	public String getConfig(String key, String defaultValue) { return HostDb.config(key, defaultValue); }

	public Blanguage getDefLanguageObj() {
		Object extension = HostDb.value("epim", "select EXTENSION from B_LANGUAGE where DEFAULT_IND = 1 order by SEQUENCE_NUM limit 1");
		if (extension == null) return null;
		Blanguage language = new Blanguage();
		language.setExtension((String) extension);
		return language;
	}
}
