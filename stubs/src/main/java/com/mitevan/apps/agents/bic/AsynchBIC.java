// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.apps.agents.bic;

import stubs.HostDb;

// Work item attachments sit in <attachment.path>/<work item id>/.
public class AsynchBIC {
	public String getBaseFileAttachmentPath() { return HostDb.config("attachment.path", null); }
	public String getRelativeFileAttachmentPath(Work work) { return work.getWorkItemId(); }
}
