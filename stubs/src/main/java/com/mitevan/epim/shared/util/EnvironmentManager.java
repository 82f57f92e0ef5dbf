// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.Blanguage;

public class EnvironmentManager {
	private static final EnvironmentManager instance = new EnvironmentManager();

	public static EnvironmentManager getInstance() { return instance; }
	public String getConfig(String key) { throw new UnsupportedOperationException("host stand-in"); }
	public String getConfig(String key, String defaultValue) { throw new UnsupportedOperationException("host stand-in"); }
	public Blanguage getDefLanguageObj() { throw new UnsupportedOperationException("host stand-in"); }
}
