// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.apps.agents.bic;

import com.mitevan.apps.agents.bic.datatype.Structure;
import com.mitevan.apps.agents.bic.meta.Data;

public class Work {
	public void addAttachments(Attachment[] attachments) { throw new UnsupportedOperationException("host stand-in"); }
	public Activity getActivity() { throw new UnsupportedOperationException("host stand-in"); }
	public String getName() throws BICException { throw new UnsupportedOperationException("host stand-in"); }
	public Data getProperty(String key) { throw new UnsupportedOperationException("host stand-in"); }
	public Structure getWorkItem() throws BICException { throw new UnsupportedOperationException("host stand-in"); }
	public String getWorkItemId() { throw new UnsupportedOperationException("host stand-in"); }
	public String getWorkItemProperty(String propertyName) { throw new UnsupportedOperationException("host stand-in"); }
	public byte[] getWorkItemPropertyBlob(String propertyName) { throw new UnsupportedOperationException("host stand-in"); }
}
