/*
 * Holds the ordered tables of one parent id as an array and edits that list in memory: tables are
 * added, moved, deleted and selected by string positions from callers, and column settings go to
 * the selected table. Nothing is stored until save, which writes each remaining table with its
 * array index as its sequence and then deletes every table queued by deleteTable. Each structural
 * change builds a new array and clears the selected index, since positions shift. A position that
 * fails to parse is logged and treated as -1, or for addTable as the end of the list.
 */
package com.mitevan.services.dynamicTable;

import java.util.ArrayList;
import java.util.HashMap;

public class DynamicTableEditor {

    /**
     * Current tables in display order; the array index is the sequence save writes.
     */
    DynamicTable[] dynamicTables = null;
    /**
     * Tables removed by deleteTable, held here until save deletes them from storage.
     */
    ArrayList deleteTables = new ArrayList();
    String parentId = null;
    /**
     * Index into dynamicTables of the selected table, or -1 for none.
     */
    int selectedTable = -1;

    /**
     * Create an editor for the given table definition
     * @param  id - Parent id as a String object
     */
    public DynamicTableEditor(String id) {
        this.parentId = id;
        // Loads at construction so the editor starts with the stored tables for this id.
        load();
    }

    /**
     * Load the table definition in the editor
     */
    public DynamicTable[] load() {
        // Replaces the in-memory array with the stored tables; pending deletions and the selected
        // index are left as they were.
        dynamicTables = DynamicTable.listTablesForParent(getParentId());
        return dynamicTables;
    }

    /**
     * Save updated table definitions
     */
    public boolean save(StringBuffer errors) {
        boolean changesSaved = true;
        // Saves every table even after a failure, appending each error and returning false if any
        // save or delete failed. The sequence is reset to the array index first, so the order made
        // by addTable and moveTable is what gets stored, e.g. the third table gets sequence '2'.
        for (int i = 0; i < getNumTables(); i++) {
            StringBuffer saveErrors = new StringBuffer();
            //Ensure sequence
            getDynamicTable(i).setTableSequence(i + "");
            if (!getDynamicTable(i).save(saveErrors)) {
                errors.append("Failed to save table: " +
                              getDynamicTable(i).getTableName() + ": " + saveErrors + ";  ");
                changesSaved = false;
            }
        }
        // Deletions run after all saves, using the tables queued by deleteTable.
        for (int i = 0; i < deleteTables.size(); i++) {
            DynamicTable deleteTable = (DynamicTable)deleteTables.get(i);
            StringBuffer deleteErrors = new StringBuffer();
            if (!deleteTable.delete(deleteErrors)) {
                errors.append("Failed to delete table: " + deleteTable.getTableName() + ": " + deleteErrors);
                changesSaved = false;
            }
        }
        return changesSaved;
    }
    /**
     * Add a new table at the specified position
     */
    public DynamicTable addTable(String position) {
        DynamicTable newTable = new DynamicTable();
        newTable.setTableParentId(getParentId());
        HashMap map = null;
        // Reuses the first table's item map when one exists, so data items are only loaded afresh
        // when the editor holds no tables.
        if (getNumTables() > 0) {
            map = getDynamicTable(0).getItemMap();
        }
        if (map != null) {
            newTable.setItemMap(map);
        } else {
            newTable.loadDataItems();
        }
        // Defaults to the end; a parsed position must lie between 0 and the table count, since it
        // indexes the new array directly.
        int newPosition = (getNumTables());
        try {
            newPosition = Integer.parseInt(position);
        }
        catch (Exception e) {
            //Ignore and use default position
            System.out.println("DynamicTableEditor.addTable: failed to parse " +
                               "position=" + position);
        }
        DynamicTable[] newTables = new DynamicTable[getNumTables() + 1];
        int index = 0;
        newTables[newPosition] = newTable;
        // Copies existing tables around the slot already filled, skipping it when reached. With
        // three tables and position 1: t0 goes to 0, index jumps past 1, t1 goes to 2 and t2 to 3.
        for (int i = 0; i < getNumTables(); i++) {
            if (newPosition == index) {
                index++;
            }
            newTables[index++] = getDynamicTable(i);
        }
        setDynamicTables(newTables);
        //Clear selected table
        clearSelected();
        return newTable;
    }

    /**
     * Move the specified table
     */
    public DynamicTable moveTable(String fromPosition, String toPosition) {
        DynamicTable fromTable = null;
        int from = -1;
        int to = -1;
        try {
            from = Integer.parseInt(fromPosition);
            to = Integer.parseInt(toPosition);
        }
        catch (Exception e) {
            //Ignore; invalid positions leave the tables unchanged
            System.out.println("DynamicTableEditor.addTable: " +
                               "failed to parse fromPosition=" + fromPosition +
                               " or toPosition=" + toPosition);
        }
        // Both positions must parse and be in range; otherwise nothing changes and null is
        // returned.
        if (from >= 0 && to >= 0 && from < getNumTables() && to < getNumTables()) {
            fromTable = getDynamicTable(from);
            DynamicTable[] newTables = new DynamicTable[getNumTables()];
            int index = 0;
            newTables[to] = getDynamicTable(from);
            // Places the moved table at to, then fills the other slots in order with the rest.
            // Moving 0 to 2 among t0, t1, t2: t1 goes to 0 and t2 to 1, giving t1, t2, t0.
            for (int i = 0; i < getNumTables(); i++) {
                if (i != from) {
                    if (index == to) {
                        index++;
                    }
                    newTables[index++] = getDynamicTable(i);
                }
            }
            setDynamicTables(newTables);
            //Clear selected table
            clearSelected();
        }
        return fromTable;
    }

    /**
     * Delete the specified table
     */
    public boolean deleteTable(String fromPosition) {
        boolean tableDeleted = false;
        DynamicTable fromTable = null;
        int from = -1;
        try {
            from = Integer.parseInt(fromPosition);
        }
        catch (Exception e) {
            //Ignore; an invalid position deletes nothing
            System.out.println("DynamicTableEditor.addTable: " +
                               "failed to parse fromPosition=" + fromPosition);
        }
        // The removed table is queued in deleteTables rather than deleted at once, so it stays in
        // storage until save.
        if (from >= 0 && from < getNumTables()) {
            fromTable = getDynamicTable(from);
            DynamicTable[] newTables = new DynamicTable[getNumTables() - 1];
            int index = 0;
            for (int i = 0; i < getNumTables(); i++) {
                if (from != i) {
                    newTables[index++] = getDynamicTable(i);
                }
            }
            setDynamicTables(newTables);
            deleteTables.add(fromTable);
            tableDeleted = true;
            //Clear selected table
            clearSelected();
        }
        return tableDeleted;
    }

    /**
     * Select a table
     */
    public DynamicTable selectTable(String selectedPosition) {
        DynamicTable selectedTable = null;
        int selected = -1;
        try {
            selected = Integer.parseInt(selectedPosition);
        }
        catch (Exception e) {
            //Ignore; an invalid position selects nothing
            System.out.println("DynamicTableEditor.addTable: " +
                               "failed to parse selectedPosition=" +
                               selectedPosition);
        }
        // An out-of-range or unparsable position leaves any earlier selection unchanged and
        // returns null.
        if (selected >= 0 && selected < getNumTables()) {
            setSelectedTableIndex(selected);
            selectedTable = getDynamicTable(selected);
        }
        return selectedTable;
    }

    /**
     * Get the selected table
     */
    public DynamicTable getSelectedTable() {
        DynamicTable selected = null;
        // Checks the index against the current array, so an index beyond it yields null rather
        // than an error.
        if (selectedTable >= 0 && dynamicTables != null && selectedTable < getNumTables()) {
            selected = getDynamicTable(selectedTable);
        }
        return selected;
    }

    /**
     * Set a column definition
     */
    public boolean setColumn(String columnNumber, String columnRepository, String columnAttribute, String columnDisplay, String columnRepeatingPosition, String columnStyle) {
        boolean columnSet = false;
        DynamicTable dt = getSelectedTable();
        int position = -1;
        try {
            position = Integer.parseInt(columnNumber);
        }
        catch (Exception e) {
            System.out.println("DynamicTableEditor.setColumn: failed to parse columnNumber=" + columnNumber);
        }
        // Needs a selected table; the position is only checked to be non-negative before it goes
        // to each column setter.
        if (dt != null && position >= 0) {
            dt.setColumnRepository(position, columnRepository);
            dt.setColumnAttribute(position, columnAttribute);
            dt.setColumnDisplay(position, columnDisplay);
            dt.setColumnRepeatingPosition(position, columnRepeatingPosition);
            dt.setColumnStyle(position, columnStyle);
            columnSet = true;
        }
        return columnSet;
    }

    /**
     * Dump the editor to a string as formatted text
     */
    @Override
    public String toString() {
        // Null entries in either list are shown as an error line rather than skipped.
        StringBuffer s = new StringBuffer();
        s.append("Parent ID=" + parentId);
        if (dynamicTables != null) {
            for (int i = 0; i < getNumTables(); i++) {
                s.append("\n\tTable " + i + ": ");
                if (getDynamicTable(i) != null) {
                    s.append(getDynamicTable(i).toString());
                } else {
                    s.append("ERROR: Not defined!");
                }
            }
        } else {
            s.append("\n\tNo Tables");
        }
        if (deleteTables.size() > 0) {
            for (int i = 0; i < deleteTables.size(); i++) {
                s.append("\n\tDelete Table " + i + ": ");
                DynamicTable dt = (DynamicTable)deleteTables.get(i);
                if (dt != null) {
                    s.append(dt.toString());
                } else {
                    s.append("ERROR: Not defined!");
                }
            }
        } else {
            s.append("\n\tNo Deleted Tables");
        }
        s.append("\nSelected table: " + selectedTable);
        return s.toString();
    }

    public int getNumTables() {
        int numTables = 0;
        if (dynamicTables != null) {
            numTables = dynamicTables.length;
        }
        return numTables;
    }

    public DynamicTable getDynamicTable(int position) {
        DynamicTable table = null;
        // Positions at or past the end give null instead of throwing.
        if (dynamicTables != null && position < dynamicTables.length) {
            table = dynamicTables[position];
        }
        return table;
    }

    public String getParentId() {
        return parentId;
    }

    protected void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public DynamicTable[] getDynamicTables() {
        return dynamicTables;
    }

    protected void setDynamicTables(DynamicTable[] dynamicTables) {
        this.dynamicTables = dynamicTables;
    }

    public int getSelectedTableIndex() {
        return selectedTable;
    }

    protected void setSelectedTableIndex(int selectedTable) {
        this.selectedTable = selectedTable;
    }

    protected void clearSelected() {
        selectedTable = -1;
    }
}
