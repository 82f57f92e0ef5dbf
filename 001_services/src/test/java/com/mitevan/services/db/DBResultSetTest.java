/*
 * Tests DBResultSet sorting by column name or index, and appending the rows of another result that
 * has matching columns.
 */
package com.mitevan.services.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class DBResultSetTest {

	static DBResultSet rows(String sql) throws SQLException {
		return DBQueryTest.query(sql).executeQuery();
	}

	@Test
	void sortsNumbersAsNumbersAndTextAsText() throws Exception {
		DBResultSet rs = rows("select * from (values (10, '10'), (9, '9'), (100, '100')) v(n, s)");
		// Sorting descending by number gives 100, 10, 9; compared as text, 9 would come first.
		rs.sort("N", DBComparator.DESC);
		rs.next();
		assertEquals(100, rs.getInteger("n"));
		// Index 1 is column s, sorted ascending as text: 10, 100, 9.
		rs.sort(1);
		rs.next();
		assertEquals("10", rs.getString("s"));
	}

	@Test
	void addsOnlyRowsOfTheSameColumns() throws Exception {
		DBResultSet rs = rows("select 1 as a");
		rs.add(rows("select 2 as a"));
		assertEquals(2, rs.getRowCount());
		// A changed column type and a changed column name are both rejected.
		assertThrows(SQLException.class, () -> rs.add(rows("select 'x' as a")));
		assertThrows(SQLException.class, () -> rs.add(rows("select 1 as b")));
	}
}
