// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.model.Bsession;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class ItemObject {
	protected Bsession curSession;

	public Bsession getCurSession() { return curSession; }

	public abstract String getDataByFormatAttrName(String attributeName);

	public HashMap getDataByFormatAttrName(ArrayList attributes) {
		HashMap values = new HashMap();
		for (Object name : attributes) {
			values.put(name, getDataByFormatAttrName((String) name));
		}
		return values;
	}
}
