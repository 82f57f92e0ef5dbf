// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.util;

public class CatalogException extends Exception {
	public CatalogException(String message) { super(message); }
}
