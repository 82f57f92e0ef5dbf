// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

// The SOAP binding answers as the in-process server does.
public class ServerSoapBindingStub extends EJBServer implements Server {
	public ItemHistoryDiff[] getItemHistoryAttrDiffList(Session session, ItemHistory arg1, ItemHistory arg2, boolean arg3) { throw new UnsupportedOperationException("host stand-in"); }
}
