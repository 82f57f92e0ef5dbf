// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.util;

import java.util.HashMap;
import java.util.Map;
import stubs.HostDb;

public class DataCacheManager {
	// attribute name -> system name "F_" + FORMAT_ATTR_ID of the repository's attributes
	public static HashMap<String, String> getAttrNameToSysIdMap(Long masterRepositoryId) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Map<String, Object> row : HostDb.rows("epim", "select fa.NAME, 'F_' || fa.FORMAT_ATTR_ID as SYS_ID from B_FORMAT_ATTR fa"
				+ " join B_MASTER_REPOSITORY mr on mr.PROFILE_ID = fa.PROFILE_ID where mr.MASTER_REPOSITORY_ID = ?", masterRepositoryId)) {
			map.put((String) row.get("name"), (String) row.get("sys_id"));
		}
		return map;
	}
}
