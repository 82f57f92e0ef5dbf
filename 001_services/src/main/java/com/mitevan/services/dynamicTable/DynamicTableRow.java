/*
 * Loads, edits and saves the rows of a dynamic table. Each row keeps up to MAX_COLUMNS cells,
 * described by ten parallel per-column property arrays plus row-level fields. getDynamicTableRows
 * builds a SELECT over the "Dynamic Table Row" view, orders the rows by Row Number, and splits
 * each pipe-delimited column property into those arrays. save joins the arrays back into
 * pipe-delimited strings and either creates or updates the item through EpimHelper, depending on
 * whether internalRecordId is set. addColumn, deleteColumn and moveColumn shift all ten arrays in
 * step, using the owning DynamicTable's column count as the live width, while the getColumnFinal
 * methods resolve a cell's shown text and style by falling back from the cell to the table column
 * or the row.
 */
package com.mitevan.services.dynamicTable;

import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.CryptoUtility;
import com.mitevan.services.util.EpimHelper;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Rows are either built by the constructor for a known table or produced in bulk by
 * getDynamicTableRows. All instances share the static query pool and helper below.
 */
public class DynamicTableRow {
	
	/**
	 * Bounds every per-column array and the save loop, so each stored property list always has
	 * exactly 30 slots separated by 29 pipes.
	 */
	static final int MAX_COLUMNS = 30;
	static final int MAX_LEVELS  = 5;
	
	static EnvironmentManager env = EnvironmentManager.getInstance();
    static ServicesProperties servicesProperties = ServicesProperties.getInstance();
    /**
     * Debug logging is on when the property is absent, because the default is "true"; any value
     * other than "true" (ignoring case) turns it off.
     */
    protected static final boolean debugEnabled = servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");

    static String dynamicTableRootRepository = servicesProperties.getConfig("DynamicTableRow.rootRepositoryName");

    /**
     * Each connection setting falls back to "notFound" when it is not configured. These values are
     * read once, when the class is initialised, and are used to build the shared pool below.
     */
    static String dbDriver 					 = env.getConfig("epim.connection.driver_class", "notFound");
    static String dbUrl                      = env.getConfig("epim.connection.url", "notFound");
    static String dbUserName                 = env.getConfig("epim.connection.username", "notFound");
    static String dbUserPassword             = env.getConfig("epim.connection.password", "notFound");
    static String decryptedPassword 		 = CryptoUtility.decrypt(dbUserPassword);
    
    /**
     * One pool serves every instance; getDynamicTableRows takes a query from it and returns it
     * with freeQuery on both the success and the failure path.
     */
    static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, decryptedPassword);
    static EpimHelper  epimHelper  = EpimHelper.getInstance();
    
    DBResultSet results    = null;
    /**
     * Repository item id of this row. Null or blank means the row has not been created yet, and
     * save uses exactly that test to choose between create and update.
     */
    String internalRecordId = null;
    String dataLastUpdated = null;
    
    /**
     * The ten arrays are parallel: index c in each one describes the same cell, so every operation
     * that moves one entry must move the matching entry in all ten. Only the first
     * getTableColumns() slots of the owning table carry meaning.
     */
    String[] columnDisplay     = new String[MAX_COLUMNS];
    String[] columnType        = new String[MAX_COLUMNS];
    String[] columnSpan        = new String[MAX_COLUMNS];
    String[] columnRowSpan     = new String[MAX_COLUMNS];
    String[] columnStyle       = new String[MAX_COLUMNS];
    String[] columnPrimaryKey  = new String[MAX_COLUMNS];
    String[] columnRepository  = new String[MAX_COLUMNS];
    String[] columnAttribute   = new String[MAX_COLUMNS];
    String[] columnRepeatingPosition   = new String[MAX_COLUMNS];
    String[] columnSection   = new String[MAX_COLUMNS];
    
    /**
     * Comma-separated key whose first three parts toString labels as Master Item ID, Marketing
     * Number and Business Unit; a non-blank value makes the row linked (see getRowLinked).
     */
    String primaryKey            = null;
    DynamicTable dynamicTable	 = null;
    String rowId                 = null;
    String rowNumber             = null;
    String rowStyle              = null;
    
    /**
     * The table reference is needed by save, the column edit methods, getTableId and the
     * getColumnFinal methods, all of which read from it.
     */
    public DynamicTableRow(DynamicTable dynamicTable) {
    	this.dynamicTable = dynamicTable;
    }
    
    /**
     * Passes no table, so the only filter is tableId matched against the Row ID column. The
     * returned row has a null table until setDynamicTable is called, and the result is null when
     * nothing matches or the query fails.
     */
    public static DynamicTableRow loadRowForId(String tableId) {
    	DynamicTableRow dynamicTableRow = null;
    	DynamicTableRow[] dynamicTableRows = getDynamicTableRows(null, tableId, null);
    	
    	// With several matches, the one with the lowest Row Number is taken, because the query
    	// orders by that column.
    	if (dynamicTableRows != null && dynamicTableRows.length > 0) dynamicTableRow = dynamicTableRows[0];
    	
    	return dynamicTableRow;
    }
    
	/**
	 * Filters by the table's ID when the table has a non-blank one, and by Row ID when rowId is
	 * non-blank; with neither filter every row in the view is returned. The result is null when
	 * there is no result set or an error occurs before the array is allocated, and otherwise has
	 * one entry per result row, in Row Number order.
	 */
	public static DynamicTableRow[] getDynamicTableRows(DynamicTable dynamicTable, String rowId, String rootRepositoryName) {
		DynamicTableRow[] dynamicTableRows = null;
    	int numTables = 0;
    		
    	StringBuffer sql = new StringBuffer();
    	DBQuery dbQuery   = dbQueryPool.getQuery();
    	// Attribute display names are mapped to view column names by
    	// epimHelper.viewNameForAttribute and then passed through dbQuery.identifiers, so the same
    	// mapping must also be used when reading the columns back from the result set below.
    	sql.append("SELECT dtr." + dbQuery.identifiers("InternalRecordId") + ", dtr." + dbQuery.identifiers("Data_Last_Updated") + ", ");
    	sql.append("dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Column Type")) + ", ");
    	sql.append("dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Column Display")) + ", ");
    	sql.append("dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Column Span")) + ", ");
    	sql.append("dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Column Row Span")) + ", ");
    	sql.append("dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Column Style")) + ", ");
    	sql.append("dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Column Primary Key")) + ", ");
    	sql.append("dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Column Repository")) + ", ");
    	sql.append("dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Column Attribute")) + ", ");
    	sql.append("dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Column Repeating Position")) + ", ");
    	sql.append("dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Column Section")) + ", ");
    	sql.append("dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Primary Key")) + ", ");
    	sql.append("dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Row ID")) + ", ");
    	sql.append("dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Row Linked")) + ", ");
    	sql.append("dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Row Number")) + ", ");
    	sql.append("dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Row Style")));
    	sql.append(" FROM " + dbQuery.identifiers("Dynamic Table Row") + " dtr ");
    	
    	// Starts as WHERE and switches to AND after the first condition, so the Row ID filter
    	// joins correctly whether or not a table filter came before it.
    	String whereAnd = "WHERE";
    	if (dynamicTable != null && dynamicTable.getTableId() != null && dynamicTable.getTableId().trim().length() > 0) {
    		// Single quotes inside the value are doubled so they stay inside the SQL string
    		// literal, e.g. O'Neil becomes 'O''Neil'.
    		sql.append(whereAnd + " dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Table ID")) + " = '" +
    				dynamicTable.getTableId().replace("'", "''") + "' ");
    		whereAnd = "AND";
    	}
    	
    	
    	if (rowId != null && rowId.trim().length() > 0) {
    		sql.append(whereAnd + " dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Row ID")) + " = '" +
    				rowId.replace("'", "''") + "' ");
    	}
    	
    	// Ordering by Row Number makes the array index order match the stored row order that
    	// callers display and renumber.
    	sql.append(" ORDER BY dtr." + dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table Row","Row Number")));
    	
    	dbQuery.setSql(sql.toString());

    	System.out.println("DynamicTableRow.getDynamicTables: retrieve table row sql=" + dbQuery.getSql());
    	
    	try {
    		DBResultSet results = dbQuery.executeQuery();
    		if (results != null) {
    			// The array is sized from getRowCount before iterating, and rowIndex fills it from
    			// 0 in result order.
    			numTables = results.getRowCount();
    			
    			dynamicTableRows = new DynamicTableRow[numTables];
    			int rowIndex = 0;
    			
    			while (results.next()) {
    				// Every row built here points to the same table object that was passed in,
    				// which may be null.
    				dynamicTableRows[rowIndex] = new DynamicTableRow(dynamicTable);
    				dynamicTableRows[rowIndex].setDataLastUpdated(results.getString("Data_Last_Updated"));
    				dynamicTableRows[rowIndex].setInternalRecordId(results.getString("InternalRecordId"));
    				dynamicTableRows[rowIndex].setRowId(results.getString(epimHelper.viewNameForAttribute("Dynamic Table Row","Row ID")));
    				dynamicTableRows[rowIndex].setRowNumber(results.getString(epimHelper.viewNameForAttribute("Dynamic Table Row","Row Number")));
    				dynamicTableRows[rowIndex].setRowStyle(results.getString(epimHelper.viewNameForAttribute("Dynamic Table Row","Row Style")));
    				dynamicTableRows[rowIndex].setPrimaryKey(results.getString(epimHelper.viewNameForAttribute("Dynamic Table Row","Primary Key")));
    				
    				// column properties are stored as pipe-delimited lists, one entry per column
    				String values = results.getString(epimHelper.viewNameForAttribute("Dynamic Table Row", "Column Type"));
    				// A null database value becomes "", and splitting "" yields a single empty
    				// entry, so the loop below still gets a valid array.
    				if (values == null) values = "";
    				// String.split drops trailing empty strings, so a stored "a|b|||" gives just
    				// ["a","b"]; the slots past the array length stay null and the getters later
    				// turn them into defaults.
    				String[] ct = values.split("\\|");
    				
    				values = results.getString(epimHelper.viewNameForAttribute("Dynamic Table Row", "Column Display"));
    				if (values == null) values = "";
    				String[] cd = values.split("\\|");
    				
    				values = results.getString(epimHelper.viewNameForAttribute("Dynamic Table Row", "Column Span"));
    				if (values == null) values = "";
    				String[] cs = values.split("\\|");
    				
    				values = results.getString(epimHelper.viewNameForAttribute("Dynamic Table Row", "Column Row Span"));
    				if (values == null) values = "";
    				String[] crs = values.split("\\|");
    				
    				values = results.getString(epimHelper.viewNameForAttribute("Dynamic Table Row", "Column Style"));
    				if (values == null) values = "";
    				String[] style = values.split("\\|");
    				
    				values = results.getString(epimHelper.viewNameForAttribute("Dynamic Table Row", "Column Primary Key"));
    				if (values == null) values = "";
    				String[] ck = values.split("\\|");
    				
    				values = results.getString(epimHelper.viewNameForAttribute("Dynamic Table Row", "Column Repository"));
    				if (values == null) values = "";
    				String[] cr = values.split("\\|");
    				
    				values = results.getString(epimHelper.viewNameForAttribute("Dynamic Table Row", "Column Attribute"));
    				if (values == null) values = "";
    				String[] ca = values.split("\\|");
    				
    				values = results.getString(epimHelper.viewNameForAttribute("Dynamic Table Row", "Column Repeating Position"));
    				if (values == null) values = "";
    				String[] crp = values.split("\\|");
    				
    				values = results.getString(epimHelper.viewNameForAttribute("Dynamic Table Row", "Column Section"));
    				if (values == null) values = "";
    				String[] csect = values.split("\\|");
    				
    				// Only the slots present in each split list are written, so one property list
    				// can be shorter than another without shifting any cell's position.
    				for (int c = 0; c < MAX_COLUMNS; ++c) {
    					if (c < ct.length)    dynamicTableRows[rowIndex].setColumnType(c, ct[c]);
    					if (c < cd.length)    dynamicTableRows[rowIndex].setColumnDisplay(c, cd[c]);
    					if (c < cs.length)    dynamicTableRows[rowIndex].setColumnSpan(c, cs[c]);
    					if (c < crs.length)   dynamicTableRows[rowIndex].setColumnRowSpan(c, crs[c]);
    					if (c < style.length) dynamicTableRows[rowIndex].setColumnStyle(c, style[c]);
    					if (c < ck.length) {
    						// The three-argument setter is used only when a table is attached and
    						// this slot names a repository; it also asks the table for the linked
    						// item. Without a table, or with a blank repository, only the key is
    						// stored.
    						if (dynamicTable != null && c < cr.length && cr[c] != null && cr[c].length() > 0) {
    							dynamicTableRows[rowIndex].setColumnPrimaryKey(c, cr[c], ck[c]);
    						} else {
    							dynamicTableRows[rowIndex].setColumnPrimaryKey(c, ck[c]);
    						}
    					}
    					if (c < cr.length)    dynamicTableRows[rowIndex].setColumnRepository(c, cr[c]);
    					if (c < ca.length)    dynamicTableRows[rowIndex].setColumnAttribute(c, ca[c]);
    					if (c < crp.length)  dynamicTableRows[rowIndex].setColumnRepeatingPosition(c, crp[c]);
    					if (c < csect.length)  dynamicTableRows[rowIndex].setColumnSection(c, csect[c]);
    				}
    				
    				++rowIndex;
    			}
    		}
    		
    	} catch (Exception e) {
    		// Any exception is logged and the query closed; rows already filled stay in the
    		// returned array, and the later entries remain null.
    		System.out.println("DynamicTableRow.getDynamicTables: Unexpected error: " + e.getMessage());
			e.printStackTrace();
			dbQuery.close();
		} 
		// Runs on both paths, so the query is always handed back to the shared pool before
		// returning.
		dbQueryPool.freeQuery(dbQuery);
		
		return dynamicTableRows;
    }    

	  /**
	   * Builds a map from attribute name to value, then updates the existing item when
	   * internalRecordId is non-blank or creates a new one otherwise. Returns true only when the
	   * helper reports success, and adds its messages to errors. Requires an attached table,
	   * because the column count comes from it.
	   */
	  protected boolean save(StringBuffer errors) {
	    	HashMap update = new HashMap();
	    	long   itemId  = 0;
	    	long   id      = 0;
	    	boolean recordSaved = false;
	    	
	    	EpimHelper epimHelper = EpimHelper.getInstance();
	    	
	    	update.put("Row ID", getRowId());
	    	// Row Linked is not stored as a field; it is derived from the primary key each time
	    	// and written out as "Yes" or "No".
	    	update.put("Row Linked", "" + getRowLinked());
	    	update.put("Row Number", getRowNumber());
	    	update.put("Row Style", getRowStyle());
	    	update.put("Table ID", getTableId());
	    	
	    	StringBuffer ct  = new StringBuffer();
	    	StringBuffer cd  = new StringBuffer();
	    	StringBuffer cs  = new StringBuffer();
	    	StringBuffer crs = new StringBuffer();
	    	StringBuffer style = new StringBuffer();
	    	StringBuffer ck  = new StringBuffer();
	    	StringBuffer cr  = new StringBuffer();
	    	StringBuffer ca  = new StringBuffer();
	    	StringBuffer crp  = new StringBuffer();
	    	StringBuffer csect  = new StringBuffer();
	    	
	    	// Live width of the table; only this many slots get values, and the rest are written
	    	// as empty entries.
	    	int numColumns = getDynamicTable().getTableColumns();

	    	for (int i = 0; i < MAX_COLUMNS; ++i) {
	    		// A separator goes before every slot except the first, giving 30 slots and 29
	    		// pipes, so positions line up with the split in getDynamicTableRows.
	    		if (i > 0) {
	    			ct.append("|");
	    			cd.append("|");
	    			cs.append("|");
	    			crs.append("|");
	    			style.append("|");
	    			ck.append("|");
	    			cr.append("|");
	    			ca.append("|");
	    			crp.append("|");
	    			csect.append("|");
	    		}
	    		
	    		// The getters replace null with a default, so the null checks never skip a slot.
	    		// For example, with numColumns 2 and types null and "Cell Label", the type list
	    		// starts "Column Data|Cell Label|" and is followed by 28 empty slots.
	    		if (i < numColumns) {
	    			if (getColumnType(i) != null) ct.append(getColumnType(i));
	    			if (getColumnDisplay(i) != null) cd.append(getColumnDisplay(i));
	    			if (getColumnSpan(i) != null) cs.append(getColumnSpan(i));
	    			if (getColumnRowSpan(i) != null) crs.append(getColumnRowSpan(i));
	    			if (getColumnStyle(i) != null) style.append(getColumnStyle(i));
	    			if (getColumnPrimaryKey(i) != null) ck.append(getColumnPrimaryKey(i));
	    			if (getColumnRepository(i) != null) cr.append(getColumnRepository(i));
	    			if (getColumnAttribute(i) != null) ca.append(getColumnAttribute(i));
	    			if (getColumnRepeatingPosition(i) != null) crp.append(getColumnRepeatingPosition(i));
	    			if (getColumnSection(i) != null) csect.append(getColumnSection(i));
	    		}
	    	}
	    	
	    	update.put("Column Type",  ct.toString());
	    	update.put("Column Display",  cd.toString());
	    	update.put("Column Span",  cs.toString());
	    	update.put("Column Row Span",  crs.toString());
	    	update.put("Column Style",  style.toString());
	    	update.put("Column Primary Key",  ck.toString());
	    	update.put("Column Repository",  cr.toString());
	    	update.put("Column Attribute",  ca.toString());
	    	update.put("Column Repeating Position",  crp.toString());
	    	update.put("Column Section",  csect.toString());
	    	
	    	update.put("Primary Key", getPrimaryKey());
	    	
	    	// A non-blank record id means the item already exists in the repository and is updated
	    	// in place.
	    	if (getInternalRecordId() != null &&
	    			getInternalRecordId().trim().length() > 0) {
	    		itemId = 0;
	    		
	    		try {
	    			// If parsing fails, itemId stays 0 and is passed to updateItem as it is.
	    			itemId = Long.parseLong(getInternalRecordId());
	    		} catch (Exception e) {
	    			System.out.println("DynamicTableRow.save: Failed to parse internalRecordId=" + getInternalRecordId());
	    		}
	    		
	    		if (debugEnabled) System.out.println("DynamicTableRow.save:  itemId=" + itemId + 
											    				" update=" + update);
	    		
	    		recordSaved = epimHelper.updateItem("Dynamic Table Row", itemId, update, errors);

	    	} else {
		    	// createItem returns the new item id; only a positive id counts as success.
		    	id = epimHelper.createItem("Dynamic Table Row", update, errors);

		    	if (id > 0) {
		    		// Storing the new id makes the next save call update this item instead of
		    		// creating a second one.
		    		setInternalRecordId("" + id);
		    		
		    		recordSaved = true;
		    	}
	    	}
	    	
	    	return recordSaved;
	    }

	  /**
	   * Acts only when internalRecordId is non-blank and parses to a positive number. Rows that
	   * were never saved return false and leave errors untouched, while a failed deleteItem call
	   * appends a message to errors.
	   */
	  protected boolean delete(StringBuffer errors) {
	    	HashMap update = new HashMap();
	    	long   id      = 0;
	    	boolean recordDeleted = false;
	    	
	    	EpimHelper epimHelper = EpimHelper.getInstance();
	    	
	    	if (getInternalRecordId() != null &&
	    			getInternalRecordId().trim().length() > 0) {
	    		
	    		id = 0;
	        	
	        	try {
	        		id = Integer.parseInt(getInternalRecordId());
	        	} catch (Exception e) {
	        		System.out.println("DynamicTableRow.delete: failed to parse internalRecordId=" + getInternalRecordId());
	        	}
	        	
	        	if (id > 0) {
	        		if (epimHelper.deleteItem("Dynamic Table Row", id) == false) {
	        			
	        			errors.append("Failed to delete row itemId=" + id);
	        		} else {
	        			recordDeleted = true;
	        		}
	        	}
	    	}

	    	return recordDeleted;
	    }

	    /**
	     * Inserts an empty cell at position p, where p ranges from 0 to tableColumns inclusive (p
	     * equal to tableColumns appends at the end). The insert is refused when the table already
	     * has MAX_COLUMNS columns or when position is not numeric. The table's own column count is
	     * not changed here.
	     */
	    public boolean addColumn(String position) {
	    	boolean columnAdded = false;
	    	int tableColumns = getDynamicTable().getTableColumns();
	    	
	    	int p = parseInt("position", position, -1);
	    	
	    	if (p >= 0 && p <= tableColumns &&
	    		  tableColumns < MAX_COLUMNS) {
	    		
	    		// Copies from the right end backwards so each value is moved before it is
	    		// overwritten. For example, with 3 columns and p=1, slot 3 gets slot 2 and slot 2
	    		// gets slot 1, so the old columns 0, 1 and 2 end up at 0, 2 and 3.
	    		for (int c = tableColumns; c > p; --c) {
	    			columnType[c] = columnType[c-1];
	    			columnDisplay[c] = columnDisplay[c-1];
	    			columnSpan[c] = columnSpan[c-1];
	    			columnRowSpan[c] = columnRowSpan[c-1];
	    			columnStyle[c] = columnStyle[c-1];
	    			columnPrimaryKey[c] = columnPrimaryKey[c-1];
	    			columnRepository[c] = columnRepository[c-1];
	    			columnAttribute[c] = columnAttribute[c-1];
	    			columnRepeatingPosition[c] = columnRepeatingPosition[c-1];
	    			columnSection[c] = columnSection[c-1];
	    		}
	    		
	  			// Clears the opened slot, so the new cell reads as defaults: "Column Data" for its
	  			// type and "" for every other property.
	  			columnType[p] = null;
    			columnDisplay[p] = null;
    			columnSpan[p] = null;
    			columnRowSpan[p] = null;
    			columnStyle[p] = null;
    			columnPrimaryKey[p] = null;
    			columnRepository[p] = null;
    			columnAttribute[p] = null;
    			columnRepeatingPosition[p] = null;
    			columnSection[p] = null;
    			
	  			columnAdded = true;
	    	}
	    	
	    	return columnAdded;
	    }

	    /**
	     * Removes the cell at p, which must be in the range 0 to tableColumns-1, by shifting the
	     * later cells one place left. For example, with 4 columns and p=1, slot 1 gets slot 2,
	     * slot 2 gets slot 3, and slot 3 is cleared.
	     */
	    public boolean deleteColumn(String position) {
	    	boolean columnDeleted = false;
	    	int tableColumns = getDynamicTable().getTableColumns();
	    	
	    	int p = parseInt("position", position, -1);

	    	if (p >= 0 && p < tableColumns) {
	    		
	    		for (int c = p; c < tableColumns - 1; ++c) {
	  			
	    			columnType[c] = columnType[c+1];
	    			columnDisplay[c] = columnDisplay[c+1];
	    			columnSpan[c] = columnSpan[c+1];
	    			columnRowSpan[c] = columnRowSpan[c+1];
	    			columnStyle[c] = columnStyle[c+1];
	    			columnPrimaryKey[c] = columnPrimaryKey[c+1];
	    			columnRepository[c] = columnRepository[c+1];
	    			columnAttribute[c] = columnAttribute[c+1];
	    			columnRepeatingPosition[c] = columnRepeatingPosition[c+1];
	    			columnSection[c] = columnSection[c+1];
	    			
	    		}
	    		
	    		// After the shift, the last used slot holds a duplicate of its right neighbour's
	    		// old value, so it is nulled to leave one fewer meaningful column.
	    		columnType[tableColumns - 1] = null;
    			columnDisplay[tableColumns - 1] = null;
    			columnSpan[tableColumns - 1] = null;
    			columnRowSpan[tableColumns - 1] = null;
    			columnStyle[tableColumns - 1] = null;
    			columnPrimaryKey[tableColumns - 1] = null;
    			columnRepository[tableColumns - 1] = null;
    			columnAttribute[tableColumns - 1] = null;
    			columnRepeatingPosition[tableColumns - 1] = null;
    			columnSection[tableColumns - 1] = null;
	    		
	    		columnDeleted = true;
	    	}
	    	
	    	return columnDeleted;
	    }

	    /**
	     * Moves one cell from index from to index to, keeping the other cells in their relative
	     * order; both indices must lie within the live width. For example, with 4 columns, from=0
	     * and to=2 turns A,B,C,D into B,C,A,D, and with 3 columns, from=2 and to=0 turns A,B,C
	     * into C,A,B.
	     */
	    public boolean moveColumn(String fromPosition, String toPosition) {
	    	boolean columnMoved = false;
	    	int tableColumns = getDynamicTable().getTableColumns();
	    	
	    	int from = parseInt("fromPosition", fromPosition, -1);
	    	int to = parseInt("toPosition", toPosition, -1);
	    	

	    	if (from >= 0 && to >= 0 &&
	    			from < tableColumns && to < tableColumns) {
	    		
	    		// Scratch arrays are sized to the live width; the result is built in them first so
	    		// that reading the old order is not disturbed while writing the new one.
	    		String[] newColumnType = new String[tableColumns];
		    	String[] newColumnDisplay     = new String[tableColumns];
		    	String[] newColumnSpan         = new String[tableColumns];
		    	String[] newColumnRowSpan         = new String[tableColumns];
		    	String[] newColumnStyle         = new String[tableColumns];
		    	String[] newColumnPrimaryKey         = new String[tableColumns];
		    	String[] newColumnRepository         = new String[tableColumns];
		    	String[] newColumnAttribute        = new String[tableColumns];
		    	String[] newColumnRepeatingPosition   = new String[tableColumns];
		    	String[] newColumnSection  = new String[tableColumns];
			

		    	// Clears the slot just past the live width when there is one, so nothing is left
		    	// in it after the reorder.
		    	if (tableColumns < MAX_COLUMNS) {
		    	columnType[tableColumns] = null;
    			columnDisplay[tableColumns] = null;
    			columnSpan[tableColumns] = null;
    			columnRowSpan[tableColumns] = null;
    			columnStyle[tableColumns] = null;
    			columnPrimaryKey[tableColumns] = null;
    			columnRepository[tableColumns] = null;
    			columnAttribute[tableColumns] = null;
    			columnRepeatingPosition[tableColumns] = null;
    			columnSection[tableColumns] = null;
		    	}
    			
	    		// The moved cell is placed first, at its target index.
	    		newColumnType[to] = columnType[from];
	    		newColumnDisplay[to] = columnDisplay[from];
	    		newColumnSpan[to] = columnSpan[from];
	    		newColumnRowSpan[to] = columnRowSpan[from];
	    		newColumnStyle[to] = columnStyle[from];
	    		newColumnPrimaryKey[to] = columnPrimaryKey[from];
	    		newColumnRepository[to] = columnRepository[from];
	    		newColumnAttribute[to] = columnAttribute[from];
	    		newColumnRepeatingPosition[to] = columnRepeatingPosition[from];
	    		newColumnSection[to] = columnSection[from];
	    		
		    	int index = 0;
	    		// The remaining cells fill the other indices in their original order; index jumps
	    		// over to, so the moved cell is not overwritten.
	    		for (int c = 0; c < tableColumns; ++c) {
	    			if (c != from) {
	    				if (index == to) ++index;
	    				
		    			newColumnType[index] = columnType[c];
		    			newColumnDisplay[index] = columnDisplay[c];
		    			newColumnSpan[index] = columnSpan[c];
		    			newColumnRowSpan[index] = columnRowSpan[c];
		    			newColumnStyle[index] = columnStyle[c];
		    			newColumnPrimaryKey[index] = columnPrimaryKey[c];
		    			newColumnRepository[index] = columnRepository[c];
		    			newColumnAttribute[index] = columnAttribute[c];
		    			newColumnRepeatingPosition[index] = columnRepeatingPosition[c];
		    			newColumnSection[index] = columnSection[c];
	    				
	    				++index;
	    			}
	    			
	    		}
	    		
	    		// Copies the reordered cells back into the long-lived arrays; slots at or beyond
	    		// tableColumns are not touched by this loop.
	    		for (int c = 0; c < tableColumns; ++c) {
	    			columnDisplay[c] = newColumnDisplay[c];
	    			columnType[c] = newColumnType[c];
	    			columnDisplay[c] = newColumnDisplay[c];
	    			columnSpan[c] = newColumnSpan[c];
	    			columnRowSpan[c] = newColumnRowSpan[c];
	    			columnStyle[c] = newColumnStyle[c];
	    			columnPrimaryKey[c] = newColumnPrimaryKey[c];
	    			columnRepository[c] = newColumnRepository[c];
	    			columnAttribute[c] = newColumnAttribute[c];
	    			columnRepeatingPosition[c] = newColumnRepeatingPosition[c];
	    			columnSection[c] = newColumnSection[c];
	    		}

	    		columnMoved = true;
	    	}
	    	
	    	return columnMoved;
	    }

		/**
		 * Builds a one-line summary of the row. The key is split on commas and its first three
		 * parts are labelled; a blank key is shown as "(not linked)".
		 */
		@Override
		public String toString() {
			StringBuffer s = new StringBuffer();
			s.append("ID=" + getRowId());
			s.append("  Table ID=" + getTableId());
			s.append("  Row Number=" + getRowNumber());
			s.append("  Linked=" + getRowLinked());
			s.append("  Primary Key:");
			
			if (getPrimaryKey() == null || getPrimaryKey().trim().length() == 0) {
				s.append(" (not linked)");
			} else {
				String[] keys = getPrimaryKey().split("\\,");
				
				if (keys.length > 0) s.append("  Master Item ID=" +
											   keys[0]);
				   
				if (keys.length > 1) s.append("  Marketing Number=" +
						                       keys[1]);
					
				if (keys.length > 2) s.append("  Business Unit=" +
						                       keys[2]);
					
			}
			
			return s.toString();
		}
		
		/**
		 * Returns defaultValue for null or non-numeric input and logs the name given. Callers pass
		 * -1 as the default, so bad input fails their range checks and the edit is refused.
		 */
		protected static int parseInt(String name, String stringValue, int defaultValue) {
			int parsedValue  = defaultValue;
			
			try {
				parsedValue = Integer.parseInt(stringValue);
			} catch (Exception e) {
				System.out.println("DynamicTableRow.parseInt: failed to parse " + name + ": " + stringValue);
			}
			
			return parsedValue;
		}
		
		/**
		 * Stores the raw comma-separated key as it is; a null or blank value is what makes
		 * getRowLinked return "No".
		 */
		protected void setPrimaryKey(String value) {
			primaryKey = value;
			
			if (primaryKey != null && primaryKey.trim().length() > 0) {
				String[] pkey = primaryKey.split("\\,");
				
				HashMap key = new HashMap();
				
				String masterItemId = null;
				if (pkey != null && pkey.length > 0) masterItemId = pkey[0];

				String marketingNumber = null;
				if (pkey != null && pkey.length > 1) marketingNumber = pkey[1];

				String businessUnit = null;
				if (pkey != null && pkey.length > 2) businessUnit = pkey[2];
				
				key.put("Master Item ID", masterItemId);
				key.put("Marketing Number", marketingNumber);
				key.put("Business Unit", businessUnit);

				
			}
		}
		
		/**
		 * Stores the key, then asks the table for the linked item in repositoryName with that key;
		 * the item is only printed, and only when debug is enabled. Requires an attached table.
		 */
		protected void setColumnPrimaryKey(int position, String repositoryName, String primaryKey) {
			setColumnPrimaryKey(position, primaryKey);
			
			Hashtable item = getDynamicTable().getLinkedItem(repositoryName, primaryKey);
			
			if (debugEnabled) System.out.println("DynamicTableRow.setColumnPrimaryKey: position=" + position +
					                             " repositoryName=" + repositoryName +
					                             " primaryKey=" + primaryKey +
					                             " item=" + item);
		}
		
		public String getPrimaryKey() {
			return primaryKey;
		}
		
		/**
		 * True only when this slot's repository is "Marketing Ad" and its key equals the table's
		 * parent id. The getters return "" rather than null for empty slots, so the equals calls
		 * always have a receiver.
		 */
		public boolean isLinkedToRoot(int position) {
			boolean linkedToRoot = false;
			
			if (getColumnRepository(position).equals("Marketing Ad") &&
					getColumnPrimaryKey(position).equals(getDynamicTable().getTableParentId())) {
					
				linkedToRoot = true;
			}
			
			return linkedToRoot;
		}


		
		/**
		 * Joins the first two comma-separated parts of the key with a space, e.g. "123,AB,X" gives
		 * "123 AB", and a one-part key gives "123 " with a trailing space. A null key stays null.
		 */
		public String getDisplayKey() {
			String displayKey = primaryKey;
			
			if (displayKey != null) {
				String[] pkey = displayKey.split("\\,");
				
				String masterItemId = "";
				String marketingNumber = "";
				
				if (pkey != null && pkey.length > 0) masterItemId = pkey[0];
				if (pkey != null && pkey.length > 1) marketingNumber = pkey[1];
				
				displayKey = masterItemId + " " + marketingNumber;
			}
			return displayKey;
		}
		
		/**
		 * Returns a fixed FROM clause over the Dynamic Table with alias dt; it is not used by
		 * getDynamicTableRows, which builds its own clause.
		 */
		public static String getFromClause() {
  		   return " FROM [Dynamic Table] dt";
  		}

		/**
		 * Header rows are exactly the linked rows, meaning those with a non-blank primary key.
		 */
		public boolean isHeader() {
			boolean isHeader = false;
			
			if (isLinkedRow()) isHeader = true;
			
			return isHeader;
		}
		
		public String getInternalRecordId() {
			return internalRecordId;
		}

		protected void setInternalRecordId(String internalRecordId) {
			this.internalRecordId = internalRecordId;
		}


		public String getDataLastUpdated() {
			return dataLastUpdated;
		}


		protected void setDataLastUpdated(String dataLastUpdated) {
			this.dataLastUpdated = dataLastUpdated;
		}

		/**
		 * Reads the ID from the owning table, so it needs setDynamicTable or the constructor to
		 * have supplied one.
		 */
		public String getTableId() {
			return dynamicTable.getTableId();
		}

		/**
		 * getRowLinked never returns null, so this compares its "Yes" or "No" directly.
		 */
		public boolean isLinkedRow() {
			return getRowLinked().equals("Yes");
		}

		/**
		 * The setters write straight into the arrays; position must be between 0 and MAX_COLUMNS-1
		 * or the array access throws.
		 */
		protected void setColumnType(int position, String value) {
			columnType[position] = value;
		}

		protected void setColumnDisplay(int position, String value) {
			columnDisplay[position] = value;
		}

		protected void setColumnSpan(int position, String value) {
			columnSpan[position] = value;
		}

		protected void setColumnRowSpan(int position, String value) {
			columnRowSpan[position] = value;
		}

		protected void setColumnStyle(int position, String value) {
			columnStyle[position] = value;
		}

		protected void setColumnPrimaryKey(int position, String value) {
			columnPrimaryKey[position] = value;
		}

		
		protected void setColumnRepository(int position, String value) {
			columnRepository[position] = value;
		}

		protected void setColumnAttribute(int position, String value) {
			columnAttribute[position] = value;
		}

		protected void setColumnRepeatingPosition(int position, String value) {
			columnRepeatingPosition[position] = value;
		}

		protected void setColumnSection(int position, String value) {
			columnSection[position] = value;
		}

		/**
		 * Returns "Column Data" for an unset slot or for a position at or beyond the array length.
		 * getColumnFinalDisplay and getColumnFinalStyle treat that type as taking its values from
		 * the table's column definition.
		 */
		public String getColumnType(int position) {
			String value = null;
			
			if (position < columnType.length) value = columnType[position];
			
			if (value == null) value = "Column Data";
			
			return value;
		}

		/**
		 * This getter and the ones below return "" for an unset slot, so callers can call String
		 * methods on the result without a null check.
		 */
		public String getColumnDisplay(int position) {
			String value = null;
			
			if (position < columnDisplay.length)  value = columnDisplay[position];
			
			if (value == null) value = "";
			
			return value;
		}

		public String getColumnSpan(int position) {
			String value = null;
			
			if (position < columnSpan.length) value = columnSpan[position];
			
			if (value == null) value = "";
			
			return value;
		}

		public String getColumnRowSpan(int position) {
			String value = null;
			
			if (position < columnRowSpan.length)  value = columnRowSpan[position];
			
			if (value == null) value = "";
			
			return value;
		}

		public String getColumnStyle(int position) {
			String value = null;
			
			if (position < columnStyle.length)	value = columnStyle[position];
			
			if (value == null) value = "";
			
			return value;
		}
		
		/**
		 * The cell's own style wins when it is non-empty. Otherwise a "Column Data" cell takes the
		 * table column's style and any other type takes the row style. For example, an empty cell
		 * style with type "Cell Label" and row style "bold" gives "bold"; a null fallback becomes
		 * "".
		 */
		public String getColumnFinalStyle(int position) {
			String value = getColumnStyle(position);
			
			if (debugEnabled) System.out.println("DynamicTableRow.getColumnFinalStyle: position=" + position + 
											     " cell style=" + value +
					                             " column type=" + getColumnType(position) +
					                             " column style=" + getDynamicTable().getColumnStyle(position) + 
					                             " row style=" + getRowStyle());
			
			if (value.length() == 0) {
				if (getColumnType(position).equals("Column Data")) {
					value = getDynamicTable().getColumnStyle(position);
				} else {
					value = getRowStyle();
				}
			}
			
			if (value == null) value = "";
			
			return value;
		}

		public String getColumnPrimaryKey(int position) {
			String value = null;
			
			if (position < columnPrimaryKey.length) value = columnPrimaryKey[position];
			
			if (value == null) value = "";
			
			return value;
		}

		public String getColumnRepository(int position) {
			String value = null;
			
			if (position< columnRepository.length) value = columnRepository[position];
			
			if (value == null) value = "";
			
			return value;
		}

		public String getColumnAttribute(int position) {
			String value = null;
			
			if (position < columnAttribute.length) value = columnAttribute[position];
			
			if (value == null) value = "";
			
			return value;
		}

		public String getColumnRepeatingPosition(int position) {
			String value = null;
			
			if (position < columnRepeatingPosition.length) value = columnRepeatingPosition[position];
			
			if (value == null) value = "";
			
			return value;
		}
		

		public String getColumnSection(int position) {
			String value = null;
			
			if (position < columnSection.length) value = columnSection[position];
			
			if (value == null) value = "";
			
			return value;
		}
		

		/**
		 * Chooses the text for a cell by its type. "Column Label" and "Column Data" come from the
		 * table's column definition, "Cell Label" and "Cell Data" come from this row's own slot,
		 * and any other type yields a visible "unknown Column Type" text.
		 */
		public String getColumnFinalDisplay(int position) {
			String value = null;
			
			String type = getColumnType(position);
			
			// getColumnType never returns null, but a blank stored type is still treated as
			// "Column Data".
			if (type == null || type.trim().length() == 0) type = "Column Data";
			
			if (type.equals("Column Label")) {
				value = getDynamicTable().getColumnLabel(position);
				
			} else if (type.equals("Column Data")) {
				String columnRepository = getDynamicTable().getColumnRepository(position);
				String columnAttribute = getDynamicTable().getColumnAttribute(position);
				
				if (columnRepository != null && columnRepository.length() > 0 &&
					columnAttribute != null && columnAttribute.length() > 0) {
					
					// "Marketing Ad" columns are keyed by the table's parent id, while any other
					// repository uses this row's own key (see getPrimaryKey(String)).
					String key = getPrimaryKey(columnRepository);
					
					value = getDynamicTable().getLinkedItemAttributeValue(columnRepository, key, columnAttribute);
					
					String repeatSeparator = getDynamicTable().getRepeatSeparator(columnRepository, columnAttribute);

					// For attributes holding several values, the 1-based repeating position picks
					// one part. For example, "red;green;blue" with separator ";" and position "2"
					// gives colPos 1 and so "green".
					if (repeatSeparator != null && value != null && value.trim().length() > 0) {
						String columnPosition = getDynamicTable().getColumnRepeatingPosition(position);
						
						int colPos = -1;
						if (columnPosition != null && columnPosition.trim().length() > 0) {
							try {
								colPos = Integer.parseInt(columnPosition) - 1;
							} catch (Exception e) {
								System.out.println("DynamicTableRow.getColumnFinalDisplay: Failed to parse " + "columnPosition=" + columnPosition);
							}
							
							if (colPos >= 0) {
								// The separator is prefixed with a backslash so that a punctuation
								// separator such as | or . is matched literally by the regex
								// split.
								String[] values = value.split("\\" + repeatSeparator);
								
								// A position beyond the number of parts, or one that fails to
								// parse, leaves the whole unsplit value in place.
								if (values != null && values.length > colPos) value = values[colPos];
								
							}
						}
					}
				}
			} else if (type.equals("Cell Label")) {
				// Uses the raw array entry rather than getColumnDisplay, so an unset slot gives
				// null here, which becomes "" at the end of the method.
				if (columnDisplay != null && position < columnDisplay.length) value = columnDisplay[position];
				
				
			} else if (type.equals("Cell Data")) {
				// Unlike "Column Data", the repository, attribute and key all come from this row's
				// own slot. These getters return "" rather than null for unset slots.
				String columnRepository = getColumnRepository(position);
				String columnAttribute = getColumnAttribute(position);
				String columnPrimaryKey = getColumnPrimaryKey(position);
				
				if (columnRepository != null &&
					columnAttribute != null &&
					columnPrimaryKey != null) {
					
					value = getDynamicTable().getLinkedItemAttributeValue(columnRepository, columnPrimaryKey, columnAttribute);

					if (debugEnabled) System.out.println("DynamicTableRow.getColumnFinalDisplay: " +
							                              " columnRepository=" + columnRepository +
							                              " columnAttribute=" + columnAttribute +
							                              " columnPrimaryKey=" + columnPrimaryKey +
							                              " value=" + value);
					
					String repeatSeparator = getDynamicTable().getRepeatSeparator(columnRepository, columnAttribute);
					
					if (repeatSeparator != null && value != null && value.trim().length() > 0) {
						// The repeating position also comes from this cell, not from the table
						// column, and follows the same 1-based rule as the "Column Data" case.
						String columnPosition = getColumnRepeatingPosition(position);
						
						int colPos = -1;
						if (columnPosition != null && columnPosition.trim().length() > 0) {
							try {
								colPos = Integer.parseInt(columnPosition) - 1;
							} catch (Exception e) {
								System.out.println("DynamicTableRow.getColumnFinalDisplay: Failed to parse " + "cell columnPosition=" + columnPosition);
							}
							
							if (colPos >= 0) {
								String[] values = value.split("\\" + repeatSeparator);
								
								if (values != null && values.length > colPos) value = values[colPos];
							}
						}
					}
				}
			} else {
				// An unrecognised type is returned as the displayed text itself, so a bad type
				// shows up in the output.
				value = "unknown Column Type=" + type;
			}
			
			// Every path ends with a non-null string, so callers can render the result directly.
			if (value == null) value = "";
			
			return value;
		}
		
		/**
		 * "Marketing Ad" keys come from the table's parent id, and any other repository uses this
		 * row's key. repositoryName must not be null, because equals is called on it.
		 */
		public String getPrimaryKey(String repositoryName) {
			String key = null;
			
			if (repositoryName.equals("Marketing Ad")) {
				key = getDynamicTable().getTableParentId();
			} else {
				key = getPrimaryKey();
			}
			
			return key;
		}

		public String getRowId() {
			return rowId;
		}

		protected void setRowId(String rowId) {
			this.rowId = rowId;
		}

		public String getRowNumber() {
			return rowNumber;
		}

		protected void setRowNumber(String rowNumber) {
			this.rowNumber = rowNumber;
		}

		/**
		 * Derived each time from the primary key: "Yes" when it is non-blank and "No" otherwise.
		 * save writes this value to the Row Linked attribute.
		 */
		public String getRowLinked() {
			String rowLinked = "No";
			
			if (getPrimaryKey() != null && 
					getPrimaryKey().trim().length() > 0) rowLinked = "Yes";
			
			return rowLinked;
		}

		protected DynamicTable getDynamicTable() {
			return dynamicTable;
		}

		protected void setDynamicTable(DynamicTable dynamicTable) {
			this.dynamicTable = dynamicTable;
		}

		/**
		 * May be null; getColumnFinalStyle turns a null result into "".
		 */
		public String getRowStyle() {
			return rowStyle;
		}

		public void setRowStyle(String rowStyle) {
			this.rowStyle = rowStyle;
		}
		
		
}
