// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.webservice;

import java.net.URL;
import javax.xml.rpc.ServiceException;

public class ServerServiceLocator {
	public Server getserver(URL url) throws ServiceException { return new ServerSoapBindingStub(); }
}
