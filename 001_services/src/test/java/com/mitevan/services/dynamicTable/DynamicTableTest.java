/*
 * Exercises DynamicTableEditor and DynamicTable on try data that is reloaded before each test. One
 * test adds, moves, deletes and saves an ad's tables, then reloads them to check their order,
 * columns and ids. Another adds, moves and deletes one table's columns and rows. A third moves a
 * column across a table widened to thirty columns. Positions are passed as strings, and each edit
 * reports its success as a boolean.
 */
package com.mitevan.services.dynamicTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mitevan.services.util.StepsTryData;

import stubs.HostDb;

class DynamicTableTest {

	@BeforeEach
	void loadTryData() throws Exception {
		// The first test deletes table T-1, which the other tests load, so the data must be
		// restored before every test.
		StepsTryData.load();
	}

	static List<String> names(DynamicTableEditor editor) {
		return Arrays.stream(editor.getDynamicTables()).map(DynamicTable::getTableName).toList();
	}

	// the ad's tables in sequence: a copy of Specs is added, the tables reordered, Specs and its row deleted
	@Test
	void editedTablesOfTheAdAreSavedInTheirNewOrder() throws Exception {
		DynamicTableEditor editor = new DynamicTableEditor("AD-1");
		assertEquals(List.of("Specs", "Prices"), names(editor));
		// Starting from Specs, Prices, a table added at 2 and moved to 0 gives Colors, Specs,
		// Prices, so deleting position 1 removes Specs.
		editor.addTable("2").setTable("Colors", "Grid", "No", "AD-1", "T-1");
		editor.moveTable("2", "0");
		assertTrue(editor.deleteTable("1"));
		StringBuffer errors = new StringBuffer();
		assertTrue(editor.save(errors), errors.toString());
		DynamicTableEditor saved = new DynamicTableEditor("AD-1");
		assertEquals(List.of("Colors", "Prices"), names(saved));
		DynamicTable colors = saved.getDynamicTable(0);
		assertEquals(List.of(1, "Size", "bold", 1), List.of(colors.getTableColumns(), colors.getColumnAttribute(0), colors.getColumnStyle(0), colors.getNumRows()));
		// The saved copy gets a fresh id with the same T- prefix, while T-1 and its rows are gone
		// from the database.
		assertTrue(colors.getTableId().startsWith("T-") && !colors.getTableId().equals("T-1"));
		assertNull(DynamicTable.loadTableForId("T-1"));
		assertNull(HostDb.value("epim", "select 1 from \"Dynamic Table Row\" where \"Table ID\" = 'T-1'"));
	}

	@Test
	void columnsMoveWithTheirDefinitions() throws Exception {
		DynamicTable table = DynamicTable.loadTableForId("T-1");
		assertTrue(table.addColumn("0") && table.addColumn("2"));
		table.setColumnAttribute(0, "Color");
		table.setColumnAttribute(2, "Price");
		// The columns run Color, Size, Price. Moving 0 to 2 gives Size, Price, Color, and deleting
		// 0 leaves Price, Color, so each attribute travels with its column.
		assertTrue(table.moveColumn("0", "2") && table.deleteColumn("0"));
		assertEquals(List.of(2, "Price", "Color"), List.of(table.getTableColumns(), table.getColumnAttribute(0), table.getColumnAttribute(1)));
		// One row plus a row added at 1 makes two; after the move and the delete of position 1,
		// one row is left.
		assertTrue(table.addRow("1") && table.moveRow("1", "0") && table.deleteRow("1"));
		assertEquals(1, table.getNumRows());
	}

	@Test
	void aColumnMovesInATableOfThirtyColumns() throws Exception {
		DynamicTable table = DynamicTable.loadTableForId("T-1");
		// Each column added at 0 pushes the existing ones right, so the move below spans the full
		// width, from index 0 to the last index, 29.
		while (table.getTableColumns() < 30) {
			assertTrue(table.addColumn("0"));
		}
		table.setColumnAttribute(0, "Color");
		assertTrue(table.moveColumn("0", "29"));
		assertEquals("Color", table.getColumnAttribute(29));
	}
}
