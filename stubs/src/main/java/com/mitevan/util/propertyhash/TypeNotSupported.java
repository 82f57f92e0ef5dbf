// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.util.propertyhash;

public class TypeNotSupported extends Exception {
	public TypeNotSupported(String message) { super(message); }
}
