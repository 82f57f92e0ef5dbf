// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.validation.ItemObject;
import java.sql.Connection;
import java.util.List;
import org.hibernate.Session;

public class BaseExternalFunction {
	public void doWork(String repositoryName, long itemId, int action, ItemObject currentItem, List diffList) throws Exception {
	}

	public void doWork(String repositoryName, long itemId, int action, ItemObject currentItem, List diffList, Session hibernateSession, Connection conn) throws Exception {
		doWork(repositoryName, itemId, action, currentItem, diffList);
	}
}
