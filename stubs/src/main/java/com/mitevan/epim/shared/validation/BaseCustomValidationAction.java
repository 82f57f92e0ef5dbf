// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.validation;

import java.util.Collection;
import java.util.HashMap;

public abstract class BaseCustomValidationAction {
	public abstract Collection getPropertyKeyList() throws Exception;

	public abstract boolean validate(String attrName, String attrValue, ItemObject itemData, HashMap propertyHash, StringBuffer errMsg) throws Exception;
}
