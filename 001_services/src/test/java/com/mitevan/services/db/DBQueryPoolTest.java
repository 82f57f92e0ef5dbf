/*
 * Checks DBQueryPool, DBPoolQuery and JDCConnectionPool against the database whose driver, URL and
 * credentials come from ServicesProperties. The pool must hand out distinct queries and give back
 * a freed query together with its connection. A query set to retain its connection must keep the
 * same one across executions. Closing the connection pool must close every connection it handed
 * out.
 */
package com.mitevan.services.db;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
		// Freeing returns first to the pool, so the next getQuery must give back that same object
		// instead of building a new one.
		pool.freeQuery(first);
		DBQuery again = pool.getQuery();
		assertSame(first, again);
		again.executeQuery();
		// The reused query runs on the connection it held before it was freed.
		assertSame(connection, again.getConnection());
		again.close();
		second.close();
	}

	@Test
	void poolQueryKeepsItsRetainedConnection() throws Exception {
		ServicesProperties p = ServicesProperties.getInstance();
		DBPoolQuery query = new DBPoolQuery(p.getConfig("epim.db.driver"), p.getConfig("epim.db.url"), p.getConfig("epim.db.userName"), p.getConfig("epim.db.userPassword"), "select 1", 10, 60000, 600000) { };
		// The retain flag is set before the first execution, so both executions can be compared
		// against one connection.
		query.setRetainConnection(true);
		query.executeQuery();
		java.sql.Connection connection = query.getConnection();
		query.executeQuery();
		assertSame(connection, query.getConnection());
		query.close();
	}

	@Test
	void closingTheConnectionPoolClosesEachConnection() throws Exception {
		ServicesProperties p = ServicesProperties.getInstance();
		JDCConnectionPool pool = new JDCConnectionPool(p.getConfig("epim.db.url"), p.getConfig("epim.db.userName"), p.getConfig("epim.db.userPassword"), 10, 60000, 600000, false);
		java.sql.Connection first = pool.getConnection();
		java.sql.Connection second = pool.getConnection();
		// Both connections are still checked out when the pool closes, so the assertion shows that
		// closeConnections reaches connections in use as well.
		pool.closeConnections();
		assertTrue(first.isClosed() && second.isClosed());
	}
}
