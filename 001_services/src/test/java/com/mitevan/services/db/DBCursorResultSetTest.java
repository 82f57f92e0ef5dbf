/*
 * Tests DBCursorResultSet, the row-by-row result of executeCursorQuery, and whether closing it
 * also closes the query's connection depending on setRetainConnection.
 */
package com.mitevan.services.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class DBCursorResultSetTest {

	@Test
	void walksRowsAndReleasesAConnectionNotRetained() throws Exception {
		DBQuery q = DBQueryTest.query("select g as n, null as e from generate_series(1, 3) g");
		DBCursorResultSet rs = q.executeCursorQuery();
		// Index 0 is rejected by the cursor, while DBResultSet in the other tests reads column 0.
		assertThrows(SQLException.class, () -> rs.getObject(0));
		int sum = 0;
		while (rs.next()) {
			// Upper-case N finds the lower-case alias n, and the rows 1, 2 and 3 add up to 6.
			sum += Integer.parseInt(rs.getString("N"));
			// Column e is null in every row, so the two-argument getString returns the given
			// default.
			assertEquals("-", rs.getString("e", "-"));
		}
		assertEquals(6, sum);
		assertNotNull(q.getConnection());
		rs.close();
		assertNull(q.getConnection());
	}

	@Test
	void keepsARetainedConnectionOnClose() throws Exception {
		DBQuery q = DBQueryTest.query("select 1");
		q.setRetainConnection(true);
		DBCursorResultSet rs = q.executeCursorQuery();
		rs.next();
		assertFalse(rs.next());
		rs.close();
		assertNotNull(q.getConnection());
		q.close();
	}
}
