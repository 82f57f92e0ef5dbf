// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.apps.util.corba;

import com.mitevan.util.propertyhash.TypeNotSupported;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

public class ClientPropertyHash extends LinkedHashMap<String, Object> {
	public Enumeration deepKeys() { return Collections.enumeration(keySet()); }
	public void putParseKey(String key, String value) throws TypeNotSupported { put(key, value); }
}
