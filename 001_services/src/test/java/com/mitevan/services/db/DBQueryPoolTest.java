/*
 * Checks that DBQueryPool hands out distinct queries while they are in use and, after freeQuery,
 * returns the same DBQuery again, still holding the connection it had opened.
 */
package com.mitevan.services.db;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.mitevan.services.common.ServicesProperties;

class DBQueryPoolTest {

	@Test
	void reusesAFreedQueryWithItsConnection() throws Exception {
		ServicesProperties p = ServicesProperties.getInstance();
		DBQueryPool pool = new DBQueryPool(p.getConfig("epim.db.driver"), p.getConfig("epim.db.url"), p.getConfig("epim.db.userName"), p.getConfig("epim.db.userPassword"));
		DBQuery first = pool.getQuery();
		DBQuery second = pool.getQuery();
		assertNotSame(first, second);
		first.setSql("select 1");
		first.executeQuery();
		java.sql.Connection connection = first.getConnection();
		pool.freeQuery(first);
		DBQuery again = pool.getQuery();
		assertSame(first, again);
		again.executeQuery();
		// The reused query runs on the connection captured before it was freed, so freeing it
		// leaves that connection open.
		assertSame(connection, again.getConnection());
		again.close();
		second.close();
	}
}
