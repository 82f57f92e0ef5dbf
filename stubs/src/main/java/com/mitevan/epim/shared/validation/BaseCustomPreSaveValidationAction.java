// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import org.hibernate.Session;

public abstract class BaseCustomPreSaveValidationAction {
	public abstract Collection<String> getPropertyKeyList() throws Exception;

	public abstract OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception;

	public abstract HashMap<String, CustomFormatAttrValue> validate(String attrName, String attrValue, ItemObject currentItem, HashMap<String, String> propertyHash,
			StringBuffer errMsg, Session hibernateSession, Connection conn) throws Exception;
}
