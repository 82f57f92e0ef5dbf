// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.util;

import java.util.HashMap;

public class DataCacheManager {
	public static HashMap<String, String> getAttrNameToSysIdMap(Long masterRepositoryId) { throw new UnsupportedOperationException("host stand-in"); }
}
