// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.apps.agents.bic.datatype;

import com.mitevan.apps.util.corba.ClientPropertyHash;

public class Structure {
	private ClientPropertyHash table = new ClientPropertyHash();

	public ClientPropertyHash getTable() { return table; }
	public void setTable(ClientPropertyHash table) { this.table = table; }
}
