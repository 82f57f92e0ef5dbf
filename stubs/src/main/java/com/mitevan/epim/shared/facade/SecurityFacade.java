// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.PrincipalCredential;
import com.mitevan.epim.shared.util.CatalogException;
import stubs.HostDb;

public class SecurityFacade {
	private static final SecurityFacade instance = new SecurityFacade();

	public static SecurityFacade getInstance() throws CatalogException { return instance; }

	// A session for a B_USER login (B_USER keeps no password: the single sign-on id is taken as given).
	public Bsession login(PrincipalCredential principalCredential, boolean allowExpire) {
		if (HostDb.value("epim", "select USER_ID from B_USER where LOGIN = ?", principalCredential.getLogin()) == null) {
			throw new IllegalArgumentException("Unknown user " + principalCredential.getLogin());
		}
		return new Bsession(principalCredential.getLogin());
	}

	// The stand-in keeps no server-side session state.
	public void logout(Bsession bsession) throws CatalogException {
	}
}
