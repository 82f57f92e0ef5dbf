// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.util;

import java.util.LinkedHashMap;

public class OrderedHashMap<K, V> extends LinkedHashMap<K, V> {
}
