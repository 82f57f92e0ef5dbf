// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.apps.agents.bic;

public class AsynchBIC {
	public String getBaseFileAttachmentPath() { throw new UnsupportedOperationException("host stand-in"); }
	public String getRelativeFileAttachmentPath(Work work) { throw new UnsupportedOperationException("host stand-in"); }
}
