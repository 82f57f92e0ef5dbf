// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.PrincipalCredential;
import com.mitevan.epim.shared.util.CatalogException;

public class SecurityFacade {
	private static final SecurityFacade instance = new SecurityFacade();

	public static SecurityFacade getInstance() throws CatalogException { return instance; }
	public Bsession login(PrincipalCredential principalCredential, boolean allowExpire) { throw new UnsupportedOperationException("host stand-in"); }
	public void logout(Bsession bsession) throws CatalogException { throw new UnsupportedOperationException("host stand-in"); }
}
