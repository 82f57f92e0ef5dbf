// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.model.extensions;

import java.util.HashMap;

public class MasterDetailObject extends MasterRepositoryObject {
	private HashMap pkNameMap = new HashMap();

	public HashMap getPkNameMap() { return pkNameMap; }
	public void setPkNameMap(HashMap pkNameMap) { this.pkNameMap = pkNameMap; }
}
