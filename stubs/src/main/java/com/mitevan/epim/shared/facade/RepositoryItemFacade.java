// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;

public class RepositoryItemFacade {
	public static RepositoryItemFacade getNewInstance() { return new RepositoryItemFacade(); }
	public CustomRepositoryItem deleteItem(CustomRepositoryItem item, boolean trigger, Bsession bsession) { throw new UnsupportedOperationException("host stand-in"); }
}
