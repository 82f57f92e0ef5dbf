/*
 * Copies every row of a JDBC ResultSet into memory as one Object array per row, then offers a
 * cursor over that list with getters by column index or case-insensitive name. populate fills the
 * column names, SQL types and rows once at construction; add appends rows from another set with
 * matching columns; sort reorders the list with DBComparator. next, first and beforeFirst share
 * rowIterator and currentRow, and the getters need next or first to have set currentRow first.
 * Column indexes here are zero-based, unlike JDBC's one-based positions.
 */
package com.mitevan.services.db;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 *
 * <p><b>Description:</b> Class for representing database
 *    result sets.  The use of this class can consume a lot of
 *    memory and may take a while to load, since all rows are
 *    read into memory.
 */
public class DBResultSet {

    private int columnCount;
    /**
     * Each element is an Object[] of length columnCount, kept in the order the rows were read,
     * appended or last sorted.
     */
    private List rows;
    private int[] types;
    private String[] names;
    /**
     * Row the getters read; null means before the first row or past the last, and next takes null
     * as the cue to start a fresh iterator.
     */
    private Object[] currentRow;
    private Iterator rowIterator;
    public DBResultSet(ResultSet resultSet) throws SQLException {
        populate(resultSet,-1);
    }
    public DBResultSet(ResultSet resultSet, int maxRows) throws SQLException {
        populate(resultSet, maxRows);
    }
    /**
     * The direct flag has no effect on loading; rows are read exactly as by the two-argument
     * constructor.
     */
    public DBResultSet(ResultSet resultSet, int maxRows, boolean direct) throws SQLException {
        populate(resultSet, maxRows);
    }

    /**
     * Columns must match by position in count, case-insensitive name and SQL type code, else
     * SQLException; the other set's row arrays are then appended by reference after this set's
     * rows.
     */
    public void add(DBResultSet newResults) throws SQLException {
        if (newResults == null) {
            throw new SQLException("newResults is null");
        }
        if (getColumnCount() != newResults.getColumnCount()) {
            throw new SQLException("newResults has " + newResults.getColumnCount() +
                                   " columns while this has " + getColumnCount() + 
                                   " columns");
        }
        for (int i = 0; i < columnCount; i++) {
            if (! getColumnName(i).equalsIgnoreCase(newResults.getColumnName(i))) {
                throw new SQLException("Cannot add: column " + i + 
                        " has different names (" + getColumnName(i) +
                        " vs. " + newResults.getColumnName(i) + ")");
            }
            if (getColumnType(i) != newResults.getColumnType(i)) {
                throw new SQLException("Cannot add: column " + i + 
                        " has different types (" + getColumnType(i) +
                        " vs. " + newResults.getColumnType(i) + ")");
            }
        }
        rows.addAll(newResults.rows);
    }

    /**
     * Case-insensitive linear search returning the first matching zero-based index, so 'ID' finds
     * a column named 'id'.
     */
    public int findColumn(String name) throws SQLException {
        for (int i = 0; i < columnCount; i++) {
            if (names[i].equalsIgnoreCase(name)) return i;
        }
        throw new SQLException("column " + name + " not in result set");
    }

    /**
     * Starts a fresh iterator and moves onto the first row; with no rows it clears currentRow and
     * returns false.
     */
    public boolean first() {
        rowIterator = rows.iterator();
        if (rowIterator.hasNext()) {
            currentRow = (Object[]) rowIterator.next();
            return true;
        } else {
            currentRow = null;
            return false;
        }
    }

    /**
     * Only clears currentRow; the following call to next then builds a fresh iterator and returns
     * the first row.
     */
    public void beforeFirst() {
        currentRow = null;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public String getColumnName(int index) throws SQLException {
        validateIndex(index);
        return names[index];
    }

    public int getColumnType(int index) throws SQLException {
        validateIndex(index);
        return types[index];
    }

    /**
     * The current row is checked before the index, so calling this before next or first fails with
     * 'no current row' whatever the index.
     */
    public Object getObject(int index) throws SQLException {
        if (currentRow == null) {
            throw new SQLException("no current row");
        }
        validateIndex(index);
        return currentRow[index];
    }

    public Object getObject(String name) throws SQLException {
        return getObject(findColumn(name));
    }

    public int getRowCount() {
        return rows.size();
    }

    public String getString(int index) throws SQLException {
        return getString(index,null);
    }

    /**
     * Uses the value's toString, so numbers and dates come back in their Java text form; a SQL
     * NULL returns nullValue.
     */
    public String getString(int index, String nullValue) throws SQLException {
        Object column = getObject(index);
        if (column != null) {
            return column.toString();
        } else {
            return nullValue;
        }
    }

    public String getString(String name) throws SQLException {
        return getString(findColumn(name));
    }

    public String getString(String name, String nullValue) throws SQLException {
        return getString(findColumn(name), nullValue);
    }

    public Integer getInteger(int index) throws SQLException {
        return getInteger(index,null);
    }

    /**
     * Parses the value's text form, so an INTEGER column or a string '42' gives 42, while '12.5'
     * or other text fails and is rethrown as SQLException; a SQL NULL returns nullValue.
     */
    public Integer getInteger(int index, Integer nullValue) throws SQLException {
        Integer valueReturn = nullValue;
        Object column = getObject(index);
        if (column != null) {
            String value = column.toString();
            try {
                valueReturn = new Integer(value);
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException("Failed to convert " + value + " to Integer");
            }
        }
        return valueReturn;
    }

    public Integer getInteger(String name) throws SQLException {
        return getInteger(findColumn(name));
    }

    public Integer getInteger(String name, Integer nullValue) throws SQLException {
        return getInteger(findColumn(name), nullValue);
    }

    /**
     * A null currentRow, whether at the start, after beforeFirst, after sort or after running off
     * the end, makes this start over from the first row; reaching the end clears currentRow and
     * returns false.
     */
    public boolean next() {
        if (currentRow == null) {
            rowIterator = rows.iterator();
        }
        if (rowIterator.hasNext()) {
            currentRow = (Object[]) rowIterator.next();
            return true;
        } else {
            currentRow = null;
            return false;
        }
    }
    /**
     * Reads the metadata into names and types, then each row; JDBC positions are one-based, hence
     * i + 1. A negative maxRows keeps every row, otherwise at most maxRows rows, e.g. maxRows 2
     * keeps rows 0 and 1.
     */
    private void populate(ResultSet resultSet, int maxRows) throws SQLException {
        ResultSetMetaData rsmd = resultSet.getMetaData();
        columnCount = rsmd.getColumnCount();
        names = new String[columnCount];
        types = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            names[i] = rsmd.getColumnName(i + 1);
            types[i] = rsmd.getColumnType(i + 1);
        }
        rows = new ArrayList();
        int row = 0;
        while (resultSet.next() && (maxRows < 0 || row < maxRows)) {
            Object[] columns = new Object[columnCount];
            for (int i = 0; i < columnCount; i++) {
                // CLOB values are read in full into a String, so the row holds plain text rather
                // than the Clob; the length is cast to int for getSubString.
                if (types[i] == Types.CLOB) {
                    Clob clob = (Clob) resultSet.getObject(i + 1);
                    if (clob != null) {
                        columns[i] = clob.getSubString(1, (int) clob.length());
                    } else {
                        columns[i] = null;
                    }
                } else {
                    columns[i] = resultSet.getObject(i + 1);
                }
            }
            rows.add(columns);
            row++;
        }
    }
    /**
     * Chooses the DBComparator code from the column's SQL type: TINYINT, SMALLINT and INTEGER as
     * INTEGER, NUMERIC as BIG_DECIMAL, DECIMAL, FLOAT, REAL and DOUBLE as DOUBLE, and every other
     * type, BIGINT and dates included, as STRING. Sorting clears currentRow so the next call to
     * next starts at the new first row.
     */
    public void sort(int index, int direction) throws SQLException {
        validateIndex(index);
        // comparator type codes as understood by DBComparator
        int comparatorType;
        switch (types[index]) {
        case Types.TINYINT: case Types.INTEGER: case Types.SMALLINT:
            comparatorType = DBComparator.INTEGER;
            break;
        case Types.NUMERIC:
            comparatorType = DBComparator.BIG_DECIMAL;
            break;
        case Types.DECIMAL: case Types.FLOAT: case Types.REAL: case Types.DOUBLE:
            comparatorType = DBComparator.DOUBLE;
            break;
        default:
            comparatorType = DBComparator.STRING;
            break;
        }
        Comparator comparator = new DBComparator(comparatorType, index, direction);
        Collections.sort(rows, comparator);
        currentRow = null;
    }
    public void sort(int index) throws SQLException {
        // Sorts in DBComparator.ASC direction.
        sort(index, DBComparator.ASC);
    }

    public void sort(String name) throws SQLException {
        sort(findColumn(name));
    }

    public void sort(String name, int direction) throws SQLException {
        sort(findColumn(name), direction);
    }

    /**
     * Valid indexes run from 0 to columnCount - 1.
     */
    private void validateIndex(int index) throws SQLException {
        if (index < 0 || index >= columnCount) {
            throw new SQLException("index " + index + " out of bounds");
        }
    }
}
