// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.model.extensions;

import java.util.ArrayList;

public class CustomRepositoryItemList {
	private ArrayList items = new ArrayList();

	public ArrayList getItems() { return items; }
	public void setItems(ArrayList items) { this.items = items; }
}
