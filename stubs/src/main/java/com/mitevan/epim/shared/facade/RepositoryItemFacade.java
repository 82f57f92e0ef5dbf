// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import stubs.HostDb;

public class RepositoryItemFacade {
	public static RepositoryItemFacade getNewInstance() { return new RepositoryItemFacade(); }

	// Deletes the item from its repository's table and B_MASTER_REPOSITORY_ITEM; the stand-in runs no repository triggers.
	public CustomRepositoryItem deleteItem(CustomRepositoryItem item, boolean trigger, Bsession bsession) {
		HostDb.update("epim", "delete from " + item.getMasterDetailObject().table() + " where \"InternalRecordId\" = ?", item.getItemId());
		HostDb.update("epim", "delete from B_MASTER_REPOSITORY_ITEM where ITEM_ID = ?", item.getItemId());
		return item;
	}
}
