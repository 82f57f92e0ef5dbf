/*
 * Tests DBQuery against the epim database: updates, plain and prepared queries, when a statement
 * closes its connection, and the helpers that build database-specific SQL. The static query helper
 * builds a DBQuery from the epim.db settings and is shared by the other db tests.
 */
package com.mitevan.services.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import com.mitevan.services.common.ServicesProperties;

public class DBQueryTest {

	public static DBQuery query(String sql) throws SQLException {
		ServicesProperties p = ServicesProperties.getInstance();
		return new DBQuery(p.getConfig("epim.db.driver"), p.getConfig("epim.db.url"), p.getConfig("epim.db.userName"), p.getConfig("epim.db.userPassword"), sql);
	}

	@Test
	void updatesAndQueriesThenClosesItsConnection() throws Exception {
		DBQuery q = query("create temp table t(id int, name varchar(9))");
		// A temp table exists only on the connection that created it, so the connection is
		// retained to keep the table for the statements that follow.
		q.setRetainConnection(true);
		q.executeUpdate();
		q.setSql("insert into t values (1, 'a'), (2, 'b'), (3, 'c')");
		assertEquals(3, q.executeUpdate());
		q.setSql("select id from t where name > ? order by id");
		q.addParameter("a");
		// Two rows match (b and c) but only one comes back, so the argument caps the rows read.
		DBResultSet rs = q.executePreparedQuery(1);
		assertEquals(1, rs.getRowCount());
		q.setRetainConnection(false);
		q.setSql("select count(*) from t");
		rs = q.executeQuery();
		rs.next();
		assertEquals(3, rs.getInteger(0));
		// With retain switched off, the query closes its connection once it has run, and the count
		// of 3 is still read from the result.
		assertNull(q.getConnection());
	}

	@Test
	void failedStatementClosesOnlyAConnectionNotRetained() throws Exception {
		DBQuery q = query("select * from no_such_table");
		assertThrows(SQLException.class, q::executeQuery);
		assertNull(q.getConnection());
		q.setRetainConnection(true);
		assertThrows(SQLException.class, q::executeUpdate);
		// A retained connection stays open even when its statement fails; close releases it.
		assertNotNull(q.getConnection());
		q.close();
	}

	@Test
	void postgresFormsRunOnPostgres() throws Exception {
		DBQuery q = query(null);
		// Each name is wrapped in double quotes, an embedded quote is doubled, and the names are
		// joined with a comma and a space.
		assertEquals("\"a\"\"b\", \"Name\"", q.identifiers("a\"b", "Name"));
		// Of the two statements, the second one is the one run here. topClause limits the two
		// values to one row, and isNull turns the null first value into none.
		q.setSql("select 1 from t", "select " + q.topClause(1, true) + q.isNull("v." + q.identifiers("Name") + ", 'none'")
				+ " from (values (null), ('x')) v(" + q.identifiers("Name") + ")" + q.withNoLock() + q.topClause(1, false));
		DBResultSet rs = q.executeQuery();
		assertEquals(1, rs.getRowCount());
		rs.next();
		assertEquals("none", rs.getString(0));
	}
}
