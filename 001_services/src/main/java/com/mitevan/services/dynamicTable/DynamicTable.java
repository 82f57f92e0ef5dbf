package com.mitevan.services.dynamicTable;

import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.mitevan.services.util.CryptoUtility;
import com.mitevan.services.util.EpimHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/****************************************************************************************************************

 * Class:		DynamicTable
 * Description:	Represent a dynamic table with header, body and footer sections.
 *              The actual data for the table is stored in table-dependent attributes in the Dynamic Table table.
 * Instantiation:
 *              Instantiate using the loadTableForId and listTablesForParent
 *
 */

public class DynamicTable {
    /* constants */
	static final int MAX_COLUMNS = 30;
	static final int MAX_LEVELS = 5;
	/**
	 * getEditorShading compares cell types against the two Cell constants to choose a shading
	 * prefix.
	 */
	static final String CELL_TYPE_COLUMN_LABEL = "Column Label";
	static final String CELL_TYPE_COLUMN_DATA = "Column Data";
	static final String CELL_TYPE_CELL_LABEL = "Cell Label";
	static final String CELL_TYPE_CELL_DATA = "Cell Data";
	/**
	 * The section checks compare against the literals "Body" and "Footer", so these values must
	 * stay equal to them.
	 */
	static final String SECTION_TYPE_HEADER = "Head";
	static final String SECTION_TYPE_BODY = "Body";
	static final String SECTION_TYPE_FOOTER = "Footer";
	
	/* configuration */
	static EnvironmentManager env = EnvironmentManager.getInstance();
	static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	/**
	 * Debug output is on unless debug.enabled is set to something other than true.
	 */
	protected static final boolean debugEnabled = 
		servicesProperties.getConfig("debug.enabled", "true").equalsIgnoreCase("true");
	static String dynamicTableRootRepository = 
		servicesProperties.getConfig("dynamicTable.rootRepositoryName");
	
	/**
	 * Unset connection settings reach the pool as the text notFound.
	 */
	static String dbDriver = 			env.getConfig("epim.connection.driver_class",	"notFound");
	static String dbUrl = 				env.getConfig("epim.connection.url",			"notFound");
	static String dbUserName = 			env.getConfig("epim.connection.username",		"notFound");
	static String dbUserPassword = 		env.getConfig("epim.connection.password",		"notFound");
	/**
	 * Read and decrypted once, when the class loads, so a changed password takes effect only after
	 * a restart.
	 */
	static String decryptedPassword = 	CryptoUtility.decrypt(dbUserPassword);

	/* session */
	static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, decryptedPassword);
	static EpimHelper epimHelper = EpimHelper.getInstance();
	
	DBResultSet results = null;
	/**
	 * Static: written by getCodeSetList and shared by every instance.
	 */
	static String[] repositoryList = null;
	/**
	 * Loaded on first use by getRepositoryMap and kept for the life of this instance.
	 */
	HashMap repositoryMap = null;
	/**
	 * Caches getGlobalAttributes results by logical repository name.
	 */
	HashMap globalAttributes = new HashMap();
	String internalRecordId = null;
	String dataLastUpdated = null;
	/**
	 * Column settings live in fixed arrays of MAX_COLUMNS. Only the first tableColumns entries
	 * belong to the table.
	 */
	String[] columnStyle = new String[MAX_COLUMNS];
	String[] columnAttribute = new String[MAX_COLUMNS];
	String[] columnRepository = new String[MAX_COLUMNS];
	String[] columnDisplay = new String[MAX_COLUMNS];
	String[] columnRepeatingPosition = new String[MAX_COLUMNS];
	/**
	 * null until rows are set; getNumRows treats null as no rows.
	 */
	DynamicTableRow[] dynamicTableRow = null;
	/**
	 * Maps repository name to a map of primary key to a Hashtable of field values. It may be
	 * shared with other tables loaded in the same call.
	 */
	HashMap itemMap = new HashMap();
	/**
	 * Keyed by actual repository name, "|" and attribute name. Non-repeatable attributes are
	 * stored with a null value.
	 */
	HashMap repeatSeparatorCache = new HashMap();
	/**
	 * Rows removed by deleteRow that already had a record id; save deletes them from the database.
	 */
	ArrayList deletedRows = new ArrayList();
    /**
     * Number of used column slots, from 0 to MAX_COLUMNS.
     */
    int tableColumns = 0;
    String tableId = null;
    String tableName = null;
    String tableParentId = null;
    String tableSequence = null;
    String tableType = null;
    String tableVertical = null;
			
    /* static methods which return instances of this class */
    
   /**************************************************************************************************************
    *                      listTablesForParent
    * 
    * listTablesForParent - search the database for all dynamic tables for the specified item/marketing Ad id
    * 
    *@param parentId - the internal record id of the item/marketing ad to retrieve dynamic tables for
    *@return DynamicTable[] - the list of dynamic tables.
    * 
    */
   public static DynamicTable[] listTablesForParent(String parentId) {
       DynamicTable[] dynamicTables = null;           // returned array
       // A null or blank parentId yields no tables, through the 1=0 clause in getDynamicTables.
       if (debugEnabled) {System.out.println("DynamicTable.listTablesForParent: parentId="+parentId);}
       
       // retrieve all dynamic tables for this tableParentId
       dynamicTables = getDynamicTables(parentId, null);
	
       return dynamicTables;
   }



   /************************************************************************************************************************************
    * 
    *                                                                      loadTableForId
    * 
    * loadTableForId - search the database for the specified Dynamic Table with the specified PIM table id
    * 
    *@param tableId - the PIM table id to retrieve the dynamic table for
    *@return DynamicTable - the DynamicTable for this id or null if none found.
    * 
    */
	public static DynamicTable loadTableForId(String tableId) {
		DynamicTable dynamicTable = null;
		
	    if (debugEnabled) {System.out.println("DynamicTable.loadTableForId: tableId="+tableId);}

	    // retrieve all dynamic tables for this PIM table id
	    DynamicTable[] dynamicTables = getDynamicTables(null, tableId);
	    // With several matches, the first in Table Sequence order is returned; null when nothing
	    // matches.
	    if ((dynamicTables != null) && (dynamicTables.length > 0)) {
	    	dynamicTable = dynamicTables[0];
	    }
		
        return dynamicTable;
	}
	

	/************************************************************************************************************************************
	 * 
	 *                                                                      getDynamicTables
	 * 
	 * getDynamicTables - retrieve a set of DynamicTable objects for the specified parentId, tableId, or both.
	 * 
	 *@param parentId - the PIM table parentId or null if not search by parentId
	 *@param tableId - the PIM table id or null if note searching by id
	 *@return DynamicTable[] - the array of dynamic tables
	 * 
	 */
	public static DynamicTable[] getDynamicTables(String parentId, String tableId) {
		DynamicTable[] dynamicTables = null;
		
		// query construction variables
		int numTables = 0;					   			// number of tables returned
        StringBuffer sql = new StringBuffer();			// SQL statement
        DBQuery dbQuery = dbQueryPool.getQuery();

		// load all dynamic tables on the item detail page.
        sql.append("SELECT dt."+dbQuery.identifiers("InternalRecordId")+", dt."+dbQuery.identifiers("Data_Last_Updated")+", ");
        // Columns are selected and later read back under the names viewNameForAttribute returns,
        // so both places must use the same attribute names.
        sql.append("dt."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Table Parent ID"))+", ");
          
        // the follow columns are stored as |-delimeted lists
        sql.append("dt."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Column Style"))+", ");
        sql.append("dt."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Column Attribute"))+", ");
        sql.append("dt."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Column Repository"))+", ");
        sql.append("dt."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Column Display"))+", ");
        sql.append("dt."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Column Repeating Position"))+", ");

        // single-valued columns
        sql.append("dt."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Table Columns"))+", ");
        sql.append("dt."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Table ID"))+", ");
        sql.append("dt."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Table Name"))+", ");
        sql.append("dt."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Table Sequence"))+", ");
        sql.append("dt."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Table Type"))+", ");
        sql.append("dt."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Table Vertical")));
       
        sql.append(" FROM "+dbQuery.identifiers("Dynamic Table")+" dt ");

        // AND with any criteria specified
        String whereAnd = "WHERE";
        boolean noWhereClause = true;
        // A null or whitespace-only id counts as not given. Single quotes are doubled so the value
        // stays inside its SQL string literal.
        if ((parentId != null) && (parentId.trim().length() > 0)) {
        	sql.append(whereAnd+" dt."
        			+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Table Parent ID"))
        			+" = '"+parentId.replaceAll("'", "''")+"' ");
        	whereAnd = "AND";
        	noWhereClause = false;
        }
        
        if ((tableId != null) && (tableId.trim().length() > 0)) {
        	sql.append(whereAnd+" dt."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Table ID"))
        			+" = '"+tableId.replaceAll("'", "''")+"' ");
        	noWhereClause = false;
        }
        
        // With neither id given, 1=0 makes the query return no rows. A blank id therefore yields
        // no tables rather than every table.
        if (noWhereClause) {
        	// if no where clause at all, don't return anything (i.e. create a where clause that cannot be satisfied)
        	System.out.println("DynamicTable.getDynamicTables: no ID specified - returning no tables.");
        	sql.append(whereAnd+" 1=0 ");
        }
        // Table Sequence order is the order of the returned array, and the order loadTableForId
        // takes its first entry from.
        sql.append(" ORDER BY dt."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Table Sequence")));
        
        Hashtable parentItem = null;
        dbQuery.setSql(sql.toString());
        if (debugEnabled) {System.out.println("DynamicTable.getDynamicTables: retrieve table sql="+dbQuery.getSql());}
        try {
	        DBResultSet results = dbQuery.executeQuery();
	        if (results != null) {
	        	numTables = results.getRowCount();
	        	// The array is sized from getRowCount before the loop, so that count must match
	        	// the rows next() returns. If an exception stops the loop, the partly filled array
	        	// is returned with null entries at the end.
	        	dynamicTables = new DynamicTable[numTables];
	        	HashMap map = null;
	        	int tableIndex = 0;
	        	
	        	while (results.next()) {
	        		dynamicTables[tableIndex] = new DynamicTable();
	        		
	            	dynamicTables[tableIndex].setDataLastUpdated(results.getString("Data_Last_Updated"));
	            	dynamicTables[tableIndex].setInternalRecordId(results.getString("InternalRecordId"));
	            	
		    		dynamicTables[tableIndex].setTableParentId(results.getString(
		    				epimHelper.viewNameForAttribute("Dynamic Table", "Table Parent ID")));
		    		String tableColumns = results.getString(
		    				epimHelper.viewNameForAttribute("Dynamic Table", "Table Columns"));
		    		// A missing or unparsable Table Columns value gives 0 columns, and then none
		    		// of the column lists is read.
		    		int numColumns = 0;
		    		if ((tableColumns != null) && (tableColumns.length() > 0)) {
		    			try {
		    				numColumns = Integer.parseInt(tableColumns);
		    			} catch (Exception e) {
		    				System.out.println("DynamicTable.getDynamicTables: failed to parse tableColumns="+tableColumns);
		    			}
		    		}
		    		dynamicTables[tableIndex].setTableColumns(numColumns);
		    		dynamicTables[tableIndex].setTableId(
		    				results.getString(epimHelper.viewNameForAttribute("Dynamic Table", "Table ID")));
		    		dynamicTables[tableIndex].setTableName(
		    				results.getString(epimHelper.viewNameForAttribute("Dynamic Table", "Table Name")));
		    		dynamicTables[tableIndex].setTableSequence(
		    				results.getString(epimHelper.viewNameForAttribute("Dynamic Table", "Table Sequence")));
		    		dynamicTables[tableIndex].setTableType(
		    				results.getString(epimHelper.viewNameForAttribute("Dynamic Table", "Table Type")));
		    		dynamicTables[tableIndex].setTableVertical(
		    				results.getString(epimHelper.viewNameForAttribute("Dynamic Table", "Table Vertical")));

                    // load the data items for this Dynamic Table
		    		dynamicTables[tableIndex].loadDataItems();
		    		
		    		String columnStyle = results.getString(
		    				epimHelper.viewNameForAttribute("Dynamic Table", "Column Style"));
		    		if (columnStyle == null) columnStyle = "";
		    		// The pipe is escaped because split takes a regular expression. split drops
		    		// trailing empty strings: "a||c" gives a, "" and c, but "a|b||" gives only a
		    		// and b. Columns past the last non-empty value stay null.
		    		String[] style = columnStyle.split("\\|");

		    		String columnRepository = results.getString(
		    				epimHelper.viewNameForAttribute("Dynamic Table", "Column Repository"));
		    		if (columnRepository == null) columnRepository = "";
		    		String[] cr = columnRepository.split("\\|");

		    		String columnAttribute = results.getString(
		    				epimHelper.viewNameForAttribute("Dynamic Table", "Column Attribute"));
		    		if (columnAttribute == null) columnAttribute = "";
		    		String[] ca = columnAttribute.split("\\|");

		    		String columnDisplay = results.getString(
		    				epimHelper.viewNameForAttribute("Dynamic Table", "Column Display"));
		    		if (columnDisplay == null) columnDisplay = "";
		    		String[] cd = columnDisplay.split("\\|");

		    		String columnRepeatingPosition = results.getString(
		    				epimHelper.viewNameForAttribute("Dynamic Table", "Column Repeating Position"));
		    		if (columnRepeatingPosition == null) columnRepeatingPosition = "";
		    		String[] crp = columnRepeatingPosition.split("\\|");

		    		// numColumns must not exceed MAX_COLUMNS, the length of the column arrays. A
		    		// list shorter than numColumns leaves its remaining columns null.
		    		for (int c = 0; c < numColumns; c++) {
		    			if (c < style.length) {
		    				dynamicTables[tableIndex].setColumnStyle(c, style[c]);
		    			}
			    		if (c < cr.length) {
			    			dynamicTables[tableIndex].setColumnRepository(c, cr[c]);
			    		}
  			    		if (c < ca.length) {
  			    			dynamicTables[tableIndex].setColumnAttribute(c, ca[c]);
  			    		}
  			    		if (c < cd.length) {
  			    			dynamicTables[tableIndex].setColumnDisplay(c, cd[c]);
		    			}
		    			if (c < crp.length) {
		    				dynamicTables[tableIndex].setColumnRepeatingPosition(c, crp[c]);
		    			}
		    		}
		    		
		    		// store the item map in the first table object returned and store
		    		// pointers to that hashmap in the rest of the tables.
		    		if (tableIndex == 0) {
		    			// Every table from one call shares the first table's itemMap. Later tables
		    			// drop the map their own loadDataItems just filled, so an item saved
		    			// through any of them is seen by all.
		    			map = dynamicTables[tableIndex].getItemMap();
		    		} else {
			    		dynamicTables[tableIndex].setItemMap(map);
		    		}
		    		
		    		// load the dynamic table rows
		    		dynamicTables[tableIndex].setDynamicTableRow(
		    				DynamicTableRow.getDynamicTableRows(dynamicTables[tableIndex], 
		    				        null, "Marketing Ad"));

		    		tableIndex++;
	        	}
	        }
        } catch (Exception e) {
        	System.out.println("DynamicTable.getDynamicTables: Unexpected error: "+e.getMessage());
        	e.printStackTrace();
        	// After close, the query still goes back to the pool through freeQuery below, which
        	// runs on the success path too.
        	dbQuery.close();
        }
         
        // return the object to the pool for reuse 
        dbQueryPool.freeQuery(dbQuery);
		
		return dynamicTables;
	}


    /********************************************************************************************************************************
     * 
     *                                                              save
     * 
     * save - update the attributes of this table in the database and all rows and columns in this table
     * 
     * @param errors - buffer for storing any error messages which were encountered
     * @return - true if the table and all of its rows were saved, false otherwise
     * 
     */
	protected boolean save(StringBuffer errors) {
		HashMap update = new HashMap();			    // the hashmap of attributes to update and their new values.
		EpimHelper epimHelper = EpimHelper.getInstance();
		boolean recordSaved = false;
		
		// format this table as an hashmap of name/value pairs
		update.put("Table Parent ID", getTableParentId());
		// Stored as text; getDynamicTables parses it back with Integer.parseInt.
		update.put("Table Columns", ""+getTableColumns());
		update.put("Table ID", getTableId());
		update.put("Table Name", getTableName());
		update.put("Table Sequence", getTableSequence());
		update.put("Table Type", getTableType());
		update.put("Table Vertical", getTableVertical());
		
    	// create |-delimeted lists of the table columns
    	StringBuffer style = new StringBuffer();
    	StringBuffer ca = new StringBuffer();
    	StringBuffer cr = new StringBuffer();
    	StringBuffer cd = new StringBuffer();
    	StringBuffer crp = new StringBuffer();
    	// All MAX_COLUMNS slots are written, so each list has 30 entries and 29 separators. Slots
    	// at or beyond tableColumns, and null values, are written empty. Example: tableColumns=2
    	// with styles A and B gives "A|B" followed by 28 "|". Read back through split, the unused
    	// trailing slots return as null, while an empty slot inside the used range returns as "".
    	for (int i = 0; i < MAX_COLUMNS; i++) {
    		if (i > 0) {
    			style.append("|");
    			ca.append("|");
    			cr.append("|");
    			cd.append("|");
    			crp.append("|");
    		}

    		if (i < getTableColumns()) {
    			if (getColumnStyle(i) != null)
    				style.append(getColumnStyle(i));
    			if (getColumnAttribute(i) != null)
    				ca.append(getColumnAttribute(i));
    			if (getColumnRepository(i) != null)
    				cr.append(getColumnRepository(i));
    			if (getColumnDisplay(i) != null)
    				cd.append(getColumnDisplay(i));
    			if (getColumnRepeatingPosition(i) != null)
    				crp.append(getColumnRepeatingPosition(i));
    		}
    	}

    	update.put("Column Style", style.toString());
    	update.put("Column Attribute", ca.toString());
    	update.put("Column Repository", cr.toString());
    	update.put("Column Display", cd.toString());
    	update.put("Column Repeating Position", crp.toString());
    	
    	// if an internal record id already exists, update the existing record
    	if ((getInternalRecordId() != null) && (getInternalRecordId().trim().length() > 0)) {
    		// A stored record id means update; otherwise a new record is created. An unparsable id
    		// is logged, and updateItem is called with 0.
    		long itemId = 0;
    		try {
    			itemId = Long.parseLong(getInternalRecordId());
    		} catch (Exception e) {
    			System.out.println("DynamicTable.save: Failed to parse internalRecordId="+getInternalRecordId());
    		}
    		
    		recordSaved = epimHelper.updateItem("Dynamic Table", itemId, update, errors);
    	} else {
    		// create a new record
    		long id = epimHelper.createItem("Dynamic Table", update, errors);
    		// If createItem returns 0 or less, recordSaved stays false, so no rows are saved and
    		// the table id stays unset.
    		if (id > 0) {
    			setInternalRecordId("" + id);
    			
    			// each newly-create record will have a new table id which needs to be
    			// saved here.
    			String[] projectionList = new String[1];
    			projectionList[0] = "Table ID";
    			Hashtable item = epimHelper.getItemByKey("Dynamic Table", "itemId", "" + id, projectionList);
    			// If the new item cannot be read, the table id is left as it was. If it has no
    			// Table ID, the marker FAILED-TO-SET is stored. Either way recordSaved becomes
    			// true.
    			if (item != null) {
    				String tableId = (String)item.get("Table ID");
    				if (tableId != null) {
    					setTableId(tableId);
    				} else {
    					System.out.println("DynamicTable.save: failed to retrieve Table ID");
    					setTableId("FAILED-TO-SET");
    				}
    			}
    			
    			recordSaved = true;
    		}
    	}
    	
    	// if the record saved OK, save all of the table rows out
    	if (recordSaved) {
		    // Each row's number is reset to its array index before saving, so inserts, deletes and
		    // moves are stored as positions 0 to n-1. Every row is tried even after one fails, and
		    // the errors are collected.
		    for (int r = 0; r < getNumRows(); r++) {
		    	dynamicTableRow[r].setRowNumber(""+r);
		    	StringBuffer rowErrors = new StringBuffer();
		    	if (!dynamicTableRow[r].save(rowErrors)) {
		    		errors.append("Failed to save row("+r+"): "+rowErrors+";  ");
		    		recordSaved = false;
		    	}
		    }
    	}
    	
    	// delete the rows that were removed from the table
		for (int r = 0; r < deletedRows.size(); r++) {
			// Removed rows are deleted even when the table or a row failed to save. A failed
			// delete also makes the result false.
			DynamicTableRow row = (DynamicTableRow)deletedRows.get(r);
			StringBuffer rowErrors = new StringBuffer();
			if (!row.delete(rowErrors)) {
				errors.append("Failed to delete table row: "+row.getRowId()+": "+rowErrors);
				recordSaved = false;
			}
		}
    	
    	return recordSaved;
	}
	


    /********************************************************************************************************************************
     * 
     *                                                              delete
     * 
     * delete - delete the attributes of this table in the database and all rows and columns in this table
     * 
     * @param errors - buffer for storing any error messages which were encountered
     * @return - true if the table and all of its rows were deleted, false otherwise
     * 
     */
	protected boolean delete(StringBuffer errors) {
		HashMap update = new HashMap();
		boolean recordDeleted = false;
		EpimHelper epimHelper = EpimHelper.getInstance();
		
    	// dont' attempt to delete the record if it doesn't exist!
    	if ((getInternalRecordId() != null) && (getInternalRecordId().trim().length() > 0)) {
    		// A missing or unparsable record id, or an id of 0, leaves recordDeleted false with no
    		// error text, and no rows are deleted.
    		long id = 0;
    		try {
    			id = Integer.parseInt(getInternalRecordId());
    		} catch (Exception e) {
    			System.out.println("DynamicTable.delete: failed to pars internalRecordId="+getInternalRecordId());
    		}
    		
    		if (id > 0) {
    			if (!epimHelper.deleteItem("Dynamic Table", id)) {
        			recordDeleted = false;
        			errors.append("Failed to delete record.");
        		} else {
        			recordDeleted = true;
        		}
    		}
    	}
    	
    	// if the record deleted OK, delete the table rows as well.
    	if (recordDeleted) {
		    // Rows are deleted only after the table record is gone. Rows waiting in deletedRows
		    // are not handled here.
		    for (int r = 0; r < getNumRows(); r++) {
		    	StringBuffer rowErrors = new StringBuffer();
		    	if (!dynamicTableRow[r].delete(rowErrors)) {
		    		errors.append("Failed to delete row("+r+"): "+rowErrors+";  ");
		    		recordDeleted = false;
		    	}
		    }
    	}
    	
    	return recordDeleted;
	}



	
	
    /***********************************************************************************************************************************
     * 
     *                                                                  addColumn
     * 
     * addColumn - insert a column into the user interface and shift all data after that columnt to the right.
     * 
     * @param position - the column to insert the new column before
     * @return boolean - true for success, false for failure
     * 
     */
	public boolean addColumn(String position) {
		boolean columnAdded = false;
		int p = parseInt("position", position, -1);
		// p may equal tableColumns, which appends. tableColumns must be below MAX_COLUMNS because
		// the shift writes slot tableColumns.
		if ((p >= 0) && (p <= tableColumns) && (tableColumns < MAX_COLUMNS)) {
			// shift any columns to the right as needed.
			for (int c = tableColumns; c > p; c--) {
				// Shifting from the right copies each value before it is overwritten. Example:
				// tableColumns=3 and p=1 moves slot 2 to 3 and slot 1 to 2, then clears slot 1.
				columnStyle[c] = columnStyle[c-1];
				columnAttribute[c] = columnAttribute[c-1];
				columnDisplay[c] = columnDisplay[c-1];
				columnRepository[c] = columnRepository[c-1];
				columnRepeatingPosition[c] = columnRepeatingPosition[c-1];
			}
			
			// clear the values of the newly-inserted column
			columnStyle[p] = null;
			columnAttribute[p] = null;
			columnDisplay[p] = null;
			columnRepository[p] = null;
			columnRepeatingPosition[p] = null;
			
			// tell all rows to add a column at this position as well.
			for (int r = 0; r < getNumRows(); r++) {
				// Rows receive the original position string, not p. A row that fails is only
				// logged, and the column is still added to the table.
				if (!dynamicTableRow[r].addColumn(position))
					System.out.println("DynamicTable.addColumn: Failed to add column to row("+r+")");
			}
			tableColumns++;
			columnAdded = true;
		}
		
		return columnAdded;
	}
	

    /************************************************************************************************************************************
     * 
     *                                                                      deleteColumn
     * 
     * deleteColumn - remove a column from the user interface and shift all data after that column to the left.
     * 
     * @param position - the column to remove
     * @return boolean - true for success, false for failure
     * 
     */
	public boolean deleteColumn(String position) {
		boolean columnDeleted = false;
		int p = parseInt("position", position, -1);
		if ((p >= 0) && (p < tableColumns)) {
			// shift any columns to the left as needed.
			for (int c = p; c < tableColumns - 1; c++) {
				// Shifting from the left. Example: tableColumns=4 and p=1 copies slot 2 to 1 and
				// slot 3 to 2; after the decrement, slot 3 is cleared.
				columnStyle[c] = columnStyle[c+1];
				columnAttribute[c] = columnAttribute[c+1];
				columnDisplay[c] = columnDisplay[c+1];
				columnRepository[c] = columnRepository[c+1];
				columnRepeatingPosition[c] = columnRepeatingPosition[c+1];
			}
			
			// tell all rows to delete a column at this position as well.
			for (int r = 0; r < getNumRows(); r++) {
				if (!dynamicTableRow[r].deleteColumn(position))
					System.out.println("DynamicTable.addColumn: Failed to delete column from row("+r+")");
			}			tableColumns--;

			// Clearing the slot that fell off the end keeps entries at or beyond tableColumns
			// null. A getColumn* call there then does not return a copy of the old last column.
			columnStyle[tableColumns] = null;
			columnAttribute[tableColumns] = null;
			columnDisplay[tableColumns] = null;
			columnRepository[tableColumns] = null;
			columnRepeatingPosition[tableColumns] = null;

			columnDeleted = true;
		}
		
		return columnDeleted;
	}
	

    /*****************************************************************************************************************************
     * 
     *                                                              moveColumn
     * 
     * moveColumn - take a column from a position in the table and move it to a new position, shifting all columns in between
     * 
     * @param fromPosition - the position to move the column from
     * @param toPosition - the new position for this column
     * @return boolean - true for success, false for failure
     * 
     */
	public boolean moveColumn(String fromPosition, String toPosition) {
		boolean columnMoved = false;
		int from = parseInt("fromPosition", fromPosition, -1);
		int to = parseInt("toPosition", toPosition, -1);
		
		// Both positions must name existing columns. This is a move, not an insert, so to may not
		// equal tableColumns.
		if ((from >= 0) && (to >= 0) && (from < tableColumns) && (to < tableColumns)) {
			// New arrays are filled first because an in-place shift would overwrite values still
			// to be read.
			String[] newColumnStyle = new String[tableColumns];
			String[] newColumnRepository = new String[tableColumns];
			String[] newColumnAttribute = new String[tableColumns];
			String[] newColumnDisplay = new String[tableColumns];
			String[] newColumnRepeatingPosition = new String[tableColumns];
			
			// move the column
			newColumnStyle[to] = columnStyle[from];
			newColumnRepository[to] = columnRepository[from];
			newColumnAttribute[to] = columnAttribute[from];
			newColumnDisplay[to] = columnDisplay[from];
			newColumnRepeatingPosition[to] = columnRepeatingPosition[from];
			
			// copy all other columns to their new positions
			int index = 0;
			// Every column except from is copied in order, skipping the slot to. Example: A B C D
			// with from=0 and to=2 puts A at 2, then B at 0, C at 1 and D at 3, giving B C A D.
			for (int c = 0; c < tableColumns; c++) {
				if (c != from) {
					if (index == to) {
						index++;
					}
					
					newColumnStyle[index] = columnStyle[c];
					newColumnRepository[index] = columnRepository[c];
					newColumnAttribute[index] = columnAttribute[c];
					newColumnDisplay[index] = columnDisplay[c];
					newColumnRepeatingPosition[index] = columnRepeatingPosition[c];
					
					index++;
				}
			}
			
			// now copy the new arrays to the main arrays
			for (int c = 0; c < tableColumns; c++) {
				columnStyle[c] = newColumnStyle[c];
				columnRepository[c] = newColumnRepository[c];
				columnAttribute[c] = newColumnAttribute[c];
				columnDisplay[c] = newColumnDisplay[c];
				columnRepeatingPosition[c] = newColumnRepeatingPosition[c];
			}
			
			
			// tell all rows to move the columns as well.
			for (int r = 0; r < getNumRows(); r++) {
				// Rows receive the original position strings. A row that fails is only logged, and
				// the table's columns are still moved.
				if (!dynamicTableRow[r].moveColumn(fromPosition, toPosition))
					System.out.println("DynamicTable.addColumn: Failed to move column on row("+r+")");
			}			
			
			columnMoved = true;
		}
			
		return columnMoved;
	}
	

    /****************************************************************************************************************************
     * 
     *                                                          addRow
     * 
     * addRow - add a row (data item) to the body of the table
     * 
     * @param position - the position in the table to insert the new row
     * @return boolean - true for success, false for failure
     * 
     */
	public boolean addRow(String position) {
		boolean rowAdded = false;
		int p = parseInt("position", position, -1);
		int rows = getNumRows();
		
		// p may equal the row count, which appends. Example: rows=2 and p=1 puts the new row at 1,
		// old row 0 at 0 and old row 1 at 2.
		if ((p >= 0) && (p <= rows)) {
			 DynamicTableRow[] newRows = new DynamicTableRow[rows+1];
			 int index = 0;
			 newRows[p] = new DynamicTableRow(this);
			 
			 for (int r = 0; r < rows; r++) {
				 if (index == p) {
					 index++;
				 }
				 newRows[index++] = dynamicTableRow[r];
			 }
			 
			 // replace old pointer with new pointer to new row array which now includes the new row.
			 setDynamicTableRow(newRows);
			 rowAdded = true;
		}
		
		return rowAdded;
	}
	

    /*****************************************************************************************************************************
     * 
     *                                                      deleteRow
     * 
     * deleteRow - remove a row (data item) from the body of the table
     * 
     * @param position - the position of the row to delete
     * @return boolean - true for success, false for failure
     * 
     */
	public boolean deleteRow(String position) {
		boolean rowDeleted = false;
		int p = parseInt("position", position, -1);
		int rows = getNumRows();
		
		if ((p >= 0) && (p < rows)) {
			 // Deleting the only row leaves an empty array, not null.
			 DynamicTableRow[] newRows = new DynamicTableRow[rows-1];
			 int index = 0;
			 
			 for (int r = 0; r < rows; r++) {
				 if (r == p) {
					 // Only rows with a record id are queued in deletedRows, for save to delete. A
					 // row that was never saved is simply dropped, and nothing is deleted from the
					 // database here.
					 if ((dynamicTableRow[r].getInternalRecordId() != null) && 
					     (dynamicTableRow[r].getInternalRecordId().trim().length() > 0)) {
						 deletedRows.add(dynamicTableRow[r]);
					 }
				 } else {
				     newRows[index++] = dynamicTableRow[r];
				 }
			 }
			 
			 // replace old pointer with new pointer to new row array today which doesn't include the deleted row.
			 setDynamicTableRow(newRows);
 			 rowDeleted = true;
		}
		
		return rowDeleted;
	}
	
	
    /******************************************************************************************************************************
     * 
     *                                                              moveRow
     * 
     * moveRow - move a row (data item) within the table
     * 
     * @param fromPosition - the postion to move from
     * @param to position - the postion to move to
     * @return boolean - true for success, false for failure
     * 
     */
	public boolean moveRow(String fromPosition, String toPosition) {
		boolean rowMoved = false;
		int from = parseInt("fromPosition", fromPosition, -1);
		int to = parseInt("toPosition", toPosition, -1);
		int rows = getNumRows();
		
		if ((from >= 0) && (to >= 0) && (from < rows) && (to < rows)) {
			 DynamicTableRow[] newRows = new DynamicTableRow[rows];

			 // move the row
			 newRows[to] = dynamicTableRow[from];

			 // copy all other rows to their new positions.
			 int index = 0;
			 // Same placement as moveColumn. Example: rows R0 R1 R2 with from=2 and to=0 put R2 at
			 // 0, R0 at 1 and R1 at 2.
			 for (int r = 0; r < rows; r++) {
				 if (r != from) {
					 if (index == to) {
						 index++;
					 }
					 
					 newRows[index] = dynamicTableRow[r];
					 index++;
				 }
			 }
			 
			 setDynamicTableRow(newRows);

			rowMoved = true;
		}
		
		return rowMoved;
	}
	
	
    /*************************************************************************************************************************
     * 
     *                                                                  setRow
     * 
     * setRow - update the data item for this row, which may require an additional row if the primary key is "ALL"
     *          and there are multiple data items for this row.
     * 
     * @param position - the position to update.
     * @param primaryKey - the primary key of the item to store in this row.
     * @param rowStyle - the style to apply to this row.
     * @return boolean - true for sucess, false for failure
     * 
     */
	public boolean setRow(String position, String primaryKey, String rowStyle) {
		boolean rowSet = false;
		
		// get the internal row id for the row being updated.
		int p = parseInt("position", position, -1);
		// An invalid position gives a null row, so nothing changes and false is returned.
		DynamicTableRow row = getDynamicTableRow(p);
		if (row != null) {
			row.setRowStyle(rowStyle);
			if ((primaryKey != null) && (primaryKey.equals("ALL"))) {
				// loop through all of the data items available for linking and add rows for each until they have all
				// been added
				// get array of available items 
				String[][] items = getAvailableLinkedItemList(primaryKey);
				// The list is built once, with "ALL" as selectedKey, so an in-use item is kept
				// only if its key is "ALL". Items used by any row, this one included, are left
				// out. Rows added below do not change the list.
				if (items != null) {
    				for (int r = 0; r < items.length; r++) {
						// The first available item fills this row only when the row has no key
						// yet. Every other item gets a new row inserted right after the last one,
						// keeping list order. Example: p=2 with an empty row and 3 items puts them
						// in rows 2, 3 and 4.
						if ((r == 0) && ((row.getPrimaryKey() == null) || (row.getPrimaryKey().length() == 0))) {
							row.setPrimaryKey(items[r][0]);
						} else {
							if (addRow(""+(++p))) {
						    	row = getDynamicTableRow(p);
						    	if (row != null) {
            					   row.setRowStyle(rowStyle);
						    	   row.setPrimaryKey(items[r][0]);
						    	}
							}
						}
					}
				}
			} else {
				row.setPrimaryKey(primaryKey);
			}

			// true is returned even when no items were available for "ALL".
			rowSet = true;
			if (debugEnabled)
    			System.out.println("DynamicTable.setRow: updated row: "+row+
    				" with primaryKey="+primaryKey+" and style="+rowStyle);
		}
		
		return rowSet;
	}
	

    /**********************************************************************************************************************
     * 
     *                                                      getRepositoryList
     * 
     * getRepositoryList - retrieve the list of repositories with the attributes
     *                     that can be stored in the Dynamic Table.
     *                     
     * @return String[] - the list of repositories
     * 
     */
	public synchronized String[] getRepositoryList() {
		return getCodeSetList("Dynamic Table Repository");
	}
	

    /*********************************************************************************************************************
     * 
     *                                                          getTableTypeList
     * 
     * getTableTypeList - retrieve the list of valid table types
     * 
     */
	public synchronized String[] getTableTypeList() {
		return getCodeSetList("Dynamic Table Type");
	}
	

    /*********************************************************************************************************************
     * 
     *                                                          getCodeSetList
     * 
     * getCodeSetList - retrieve the codes of the specified code set, in sequence order
     * 
     */
	public synchronized String[] getCodeSetList(String codeSetName) {
		
		// query construction variables
		StringBuffer sql = new StringBuffer();			// SQL statement

		// build the SQL
		sql.append("SELECT csd.Code ");
		sql.append(" FROM B_CODE_SET_DETAIL csd  ");
		sql.append(" JOIN B_CODE_SET cs ON csd.CODE_SET_ID = cs.CODE_SET_ID  ");
		sql.append(" WHERE cs.NAME = '"+codeSetName.replaceAll("'", "''")+"'");
		sql.append(" ORDER BY csd.SEQUENCE_NUM  ");
		
		DBQuery dbQuery = dbQueryPool.getQuery();
        dbQuery.setSql(sql.toString());
        if (debugEnabled) {System.out.println("DynamicTable.getCodeSetList: retrieve list sql="+dbQuery.getSql());}
        try {
	        DBResultSet results = dbQuery.executeQuery();
	        if (results != null) {
	        	// repositoryList is static, so every instance shares it, and it holds the last
	        	// code set read, whichever that was. If the query fails, the list from the
	        	// previous call is returned.
	        	repositoryList = new String[results.getRowCount()]; 
	        	int index = 0;
	        	while (results.next()) {
	        		// DBResultSet columns are addressed by 0-based index here.
	        		String name = results.getString(0);
	        		repositoryList[index++] = name;
	        	}
	        }
        } catch (Exception e) {
        	System.out.println("DynamicTable.getRepositoryList: Unexpected error: "+e.getMessage());
        	e.printStackTrace();
        	dbQuery.close();
        }
		
        // return the object to the pool for reuse 
        dbQueryPool.freeQuery(dbQuery);

		
		return repositoryList;
	}

	
    /*****************************************************************************************************************
     * 
     *                                                              getActualRepository
     * 
     * getActualRepository - get the actual repository name for the logical repository name.
     * 
     * @return String - the actual repository name, or an empty string if none is mapped
     * 
     */
    public String getActualRepository(String repositoryName) {
	    String actualName = (String)getRepositoryMap().get(repositoryName);
	    // An unmapped logical name gives "" instead of null.
	    if (actualName == null) {
	    	actualName = "";
        }

	    return actualName;
	}

	
    /*****************************************************************************************************************
     * 
     *                                                              getRepositoryMap
     * 
     * getRepositoryMap - retrieve the map of logical repository names to actual repository names.
     * 
     * @return HashMap- the map of logical to actual repository names
     * 
     */
	public synchronized HashMap getRepositoryMap() {
		// if the map hasn't been retrieved, retrieve it now.
		if (repositoryMap == null) {
			
			// query construction variables
			int numTables = 0;					   				// number of tables returned
			// The map is assigned before the query runs. A failed query therefore leaves an empty
			// map, which is not reloaded for this instance.
			repositoryMap = new HashMap();
			StringBuffer sql = new StringBuffer();				// SQL statement

			// build the SQL
			sql.append("SELECT csd.Code,csd.Description ");
			sql.append(" FROM B_CODE_SET_DETAIL csd  ");
			sql.append(" JOIN B_CODE_SET cs ON csd.CODE_SET_ID = cs.CODE_SET_ID  ");
			sql.append(" WHERE cs.NAME = 'Dynamic Table Repository'");
			sql.append(" ORDER BY csd.SEQUENCE_NUM  ");
		
			DBQuery dbQuery = dbQueryPool.getQuery();
		    dbQuery.setSql(sql.toString());
		    if (debugEnabled) {System.out.println("DynamicTable.getRepositoryMap: retrieve list sql="+dbQuery.getSql());}
		    try {
			    DBResultSet results = dbQuery.executeQuery();
			    if (results != null) {
			    	int index = 0;
			    	
			    	while (results.next()) {
			    		String name = results.getString(0);
			    		String repositoryName = results.getString(1);
			    		// Code holds the logical name and Description the actual repository name.
			    		repositoryMap.put(name, repositoryName);
			    	}
			    }
		    } catch (Exception e) {
		    	System.out.println("DynamicTable.getRepositoryMap: Unexpected error: "+e.getMessage());
		    	e.printStackTrace();
		    	dbQuery.close();
		    }
		
		    // return the object to the pool for reuse 
		    dbQueryPool.freeQuery(dbQuery);
		}
		
		return repositoryMap;
	}
	
	
	
    /*****************************************************************************************************************
     * 
     *                                                              getGlobalAttributes
     * 
     * getGlobalAttributes - retrieve the list of global attribute names in this repository.
     *                     
     * @return String[] - the list of global attributes
     * 
     */
	public synchronized String[] getGlobalAttributes(String repositoryName) {
		String[] attributes = (String[])globalAttributes.get(repositoryName);
		
		// A cached null reads as a miss, so only non-null lists are effectively cached. After a
		// query error nothing is stored, and the next call queries again.
		if (attributes == null) {
			String actualRepositoryName = getActualRepository(repositoryName);
			
			// query construction variables
			int numTables = 0;					   				// number of tables returned
			StringBuffer sql = new StringBuffer();				// SQL statement

			// build the SQL to retrieve all of the global attribute names for this repository.
			sql.append("select a.Name from B_FORMAT_ATTR a ");
			sql.append("join B_MASTER_REPOSITORY m on m.PROFILE_ID = a.PROFILE_ID ");
			// Only attributes flagged STATIC_IND = 1 in the repository's profile are listed.
			sql.append("where a.STATIC_IND = 1 ");
			sql.append("AND m.NAME = '"+actualRepositoryName.replaceAll("'", "''")+"' ");
			sql.append("order by a.NAME");
		
			DBQuery dbQuery = dbQueryPool.getQuery();
		    dbQuery.setSql(sql.toString());
		    if (debugEnabled) {System.out.println("DynamicTable.getGlobalAttributes: retrieve list sql="+dbQuery.getSql());}
		    try {
			    DBResultSet results = dbQuery.executeQuery();
			    if (results != null) {
			    	attributes = new String[results.getRowCount()];
			    	int index = 0;
			    	
			    	while (results.next()) {
			    		attributes[index++] = results.getString(0);
			    	}
			    }
			    globalAttributes.put(repositoryName, attributes);
		    } catch (Exception e) {
		    	System.out.println("DynamicTable.getGlobalAttributes: Unexpected error: "+e.getMessage());
		    	e.printStackTrace();
		    	dbQuery.close();
		    }
		
		    // return the object to the pool for reuse 
		    dbQueryPool.freeQuery(dbQuery);
		}
		
		return attributes;
	}
	
	

    /*****************************************************************************************************************
     * 
     *                                                              getCategoryAttributes
     * 
     * getCategoryAttributes - retrieve the list of category attribute names for the classifications of the master
     *                         items linked to this table's Marketing Ad (only for the master item repository).
     *                     
     * @return String[] - the list of category attributes, or null if not applicable
     * 
     */
	public synchronized String[] getCategoryAttributes(String repositoryName) {
		String[] attributes = null;
		String actualRepositoryName = getActualRepository(repositoryName);
		// Only the logical name that maps to PIM_MasterItem_Staging gets a list; every other
		// repository returns null. The result is not cached, so each call queries again.
		if (actualRepositoryName.equals("PIM_MasterItem_Staging")) {

			// query construction variables
			int numTables = 0;					   				// number of tables returned
			StringBuffer sql = new StringBuffer();				// SQL statement
			DBQuery dbQuery = dbQueryPool.getQuery();

			// build the SQL to retrieve the category attribute names for the linked items' classifications.
			sql.append("select distinct fa.NAME ");
			sql.append("from B_FORMAT_ATTR fa ");
			sql.append("join B_DYN_ASSOC_ATTR_MAP daam on fa.FORMAT_ATTR_ID = daam.FORMAT_ATTR_ID ");
			sql.append("join B_DYN_ASSOC da on daam.DYN_ASSOC_ID = da.DYN_ASSOC_ID ");
		    sql.append("left outer join B_DAAM_SEQUENCE daam_seq on daam.DYN_ASSOC_ATTR_MAP_ID = daam_seq.DYN_ASSOC_ATTR_MAP_ID ");
			sql.append("where da.NAME = 'Dynamic Associations' ");
			sql.append("and daam.CODE_SET_DETAIL_CODE in ( ");
			sql.append("select distinct i.Classification ");
			sql.append("from PIM_MasterItem_Staging i ");
			sql.append("join PIM_MarketingItem_Staging mi on i."+dbQuery.identifiers("Master Item ID")+" = mi."+dbQuery.identifiers("Master Item ID")+" ");
			sql.append("join PIM_MarketingAdToItem_Staging mia on mi."+dbQuery.identifiers("Master Item ID")+" = mia."+dbQuery.identifiers("Master Item ID")+" ");
		    sql.append("and mi."+dbQuery.identifiers("Marketing Number")+" = mia."+dbQuery.identifiers("Marketing Number")+" ");
		    sql.append("and mi."+dbQuery.identifiers("Business Unit")+" = mia."+dbQuery.identifiers("Business Unit")+" ");
		    sql.append("join PIM_MarketingAd_Staging ma on ma."+dbQuery.identifiers("Marketing Ad ID")+" = mia."+dbQuery.identifiers("Marketing Ad ID")+" ");
			// A table parent id is required here. The classifications of the master items linked
			// to that Marketing Ad decide which category attributes are listed.
			sql.append("where ma."+dbQuery.identifiers("Marketing Ad ID")+" = '"+getTableParentId().replaceAll("'", "''")+"' ");
			sql.append(") ");
			sql.append("order by fa.NAME ");
			dbQuery.setSql(sql.toString());
			if (debugEnabled) {System.out.println("DynamicTable.getCategoryAttributes: retrieve list sql="+dbQuery.getSql());}
			try {
				DBResultSet results = dbQuery.executeQuery();
				if (results != null) {
					attributes = new String[results.getRowCount()];
					int index = 0;

					while (results.next()) {
						attributes[index++] = results.getString(0);
					}
				}
			} catch (Exception e) {
				System.out.println("DynamicTable.getGlobalAttributes: Unexpected error: "+e.getMessage());
				e.printStackTrace();
				dbQuery.close();
			}

			// return the object to the pool for reuse 
			dbQueryPool.freeQuery(dbQuery);
		}
		
		return attributes;
	}
	
	
    /*****************************************************************************************************************
     * 
     *                                                              getDynamicTableList
     * 
     * getDynamicTableList - create an array of available dynamic tables that could be copied.
     * 
     *@param tableParentId - the id of the item/marketing ad on which the new table is created
     *
     */
    public String[][] getDynamicTableList(String tableParentId) {
       String[][] dynamicTableList = null;

       StringBuffer sql = new StringBuffer();
       DBQuery dbQuery = dbQueryPool.getQuery();
       sql.append("select t."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Table ID"))+", ");
       sql.append("t."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Table Type"))+", ");
       sql.append("t."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Table Name"))+" ");
       sql.append("from "+dbQuery.identifiers("Dynamic Table")+" t ");
       sql.append("where t."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Table Parent ID"))+
    		   " = '"+tableParentId.replaceAll("'", "''")+"' ");
       sql.append("order by t."+dbQuery.identifiers(epimHelper.viewNameForAttribute("Dynamic Table", "Table Sequence")));

       dbQuery.setSql(sql.toString());
       if (debugEnabled) {System.out.println("DynamicTable.getDynamicTableList: retrieve list sql="+dbQuery.getSql());}
       try {
           DBResultSet results = dbQuery.executeQuery();
           if (results != null) {

               // Each entry is the table id and "type - name". tableParentId must not be null.
               dynamicTableList = new String[results.getRowCount()][2];
               int index = 0;
               while (results.next()) {
                   dynamicTableList[index][0] = results.getString(0);
                   dynamicTableList[index][1] = results.getString(1)+" - "+results.getString(2);
    		           index++;
               }
           }
       } catch (Exception e) {
           System.out.println("DynamicTable.getDynamicTableList: Unexpected error: "+e.getMessage());
           e.printStackTrace();
           dbQuery.close();
       }

       // return the object to the pool for reuse 
       dbQueryPool.freeQuery(dbQuery);


       return dynamicTableList;
   }
	
	
	
    /******************************************************************************************************************
     * 
     *                                                          getLinkedItemList
     * 
     * getLinkedItemList - retrieve the list of Marketing Items linked to the current Marketing Ad
     * 
     */
	public String[][] getLinkedItemList() {
		String[][] linkedItemList = null;
		
		// query construction variables
		StringBuffer sql = new StringBuffer();			// SQL statement

		// build the SQL

		// create list of Marketing Items in an SQL fragment.
		DBQuery dbQuery = dbQueryPool.getQuery();
		// PostgreSQL builds the same two columns with || and double quotes; other databases use +
		// and brackets. Column 0 is the key "Master Item ID,Marketing Number,Business Unit" used
		// as a row primary key, and column 1 is the label.
		if (dbQuery.getDatabaseType().equals("PostgreSQL")) {
			sql.append("select mi.\"Master Item ID\" || ',' || mi.\"Marketing Number\" || ',' || mi.\"Business Unit\", ");
			sql.append("mi.\"Master Item ID\" || ' - ' || mi.\"Marketing Number\" || ' - ' || mi.\"Business Unit\" || '-' || i.\"Item Name\" ");
		} else {
		sql.append("select mi.[Master Item ID] + ',' + mi.[Marketing Number] + ',' + mi.[Business Unit], ");
		sql.append("mi.[Master Item ID] + ' - ' + mi.[Marketing Number] + ' - ' + ");
		sql.append("mi.[Business Unit] + '-' +i.[Item Name] ");
		}
		sql.append("from PIM_MarketingItem_Staging mi ");
		sql.append("join PIM_MasterItem_Staging i on i."+dbQuery.identifiers("Master Item ID")+" = mi."+dbQuery.identifiers("Master Item ID")+" ");
		sql.append("join PIM_MarketingAdToItem_Staging mia on ");
		sql.append("mi."+dbQuery.identifiers("Master Item ID")+" = mia."+dbQuery.identifiers("Master Item ID")+" AND ");
		sql.append("mi."+dbQuery.identifiers("Marketing Number")+" = mia."+dbQuery.identifiers("Marketing Number")+" AND ");
		sql.append("mi."+dbQuery.identifiers("Business Unit")+" = mia."+dbQuery.identifiers("Business Unit")+" ");
		sql.append("where mia."+dbQuery.identifiers("Marketing Ad ID")+" = '"+getTableParentId().replaceAll("'", "''")+"' ");
		// Ordered by the link's SeqNumber. This is the order setRow follows when it fills rows for
		// "ALL".
		sql.append("order by mia."+dbQuery.identifiers("SeqNumber"));
		
		dbQuery.setSql(sql.toString());
		
        if (debugEnabled) {System.out.println("DynamicTable.getLinkedItemList: retrieve list sql="+dbQuery.getSql());}
        try {
	        DBResultSet results = dbQuery.executeQuery();
	        if (results != null) {
	        	linkedItemList = new String[results.getRowCount()][2];
	        	int index = 0;
	        	while (results.next()) {
	        		linkedItemList[index][0] = results.getString(0);
	        		linkedItemList[index][1] = results.getString(1); 
	        		index++;
	        	}
	        }
        } catch (Exception e) {
        	System.out.println("DynamicTable.getLinkedItemList: Unexpected error: "+e.getMessage());
        	e.printStackTrace();
        	dbQuery.close();
        }
		
        // return the object to the pool for reuse 
        dbQueryPool.freeQuery(dbQuery);

		
		return linkedItemList;
	}
	

    /****************************************************************************************************************************
     * 
     *                                                      getAvailableLinkedItemList
     * 
     * getAvailableLinkedItemList - retrieve the list of Marketing Items linked to the current Marketing Ad which are not
     *                              yet used in a row on this table.
     * 
     */
	public String[][] getAvailableLinkedItemList(String selectedKey) {
		String[][] availableLinkedItemList = null;
		
		// get the master list of linked items first
		String[][] linkedItemList = getLinkedItemList();
		ArrayList availableKey = new ArrayList();
		ArrayList availableItem = new ArrayList();
		
		// travers the list of linked items and save only those not currently in one of the table's 
		// rows or that are the currently selected one (which don't have to be removed from the
		// pick list).
	    if ((linkedItemList != null) && (linkedItemList.length > 0)) {
	    	for (int i = 0; i < linkedItemList.length; i++) {
	    		boolean itemAvailable = true;
	    		
	    		// eliminate this item from the list if it is in use by another row but doesn't match
	    		// the currently selected item for a given row.
	    		for (int r = 0; r < getNumRows(); r++) {
	    			// An item stays available if no row uses it, or if it is selectedKey, so the
	    			// row being edited keeps its own item in its pick list.
	    			if (linkedItemList[i][0].equals(getDynamicTableRow(r).getPrimaryKey()) &&
	    				!linkedItemList[i][0].equals(selectedKey)) { 
	    				itemAvailable = false;
	    				break;
	    			}
	    		}
	    		
	    		// if the item is "still" available, then save it in the list
	    		if (itemAvailable) {
	    			availableKey.add(linkedItemList[i][0]);
	    			availableItem.add(linkedItemList[i][1]);
	    		}
	    	}
	    	
	    	// save the available items in an array to return to the client
	    	availableLinkedItemList = new String[availableKey.size()][2];
	    	for (int i = 0; i < availableKey.size(); i++) {
	    		availableLinkedItemList[i][0] = (String)availableKey.get(i);
	    		availableLinkedItemList[i][1] = (String)availableItem.get(i);
	    	}
	    }
	    
		return availableLinkedItemList;
	}

	
	
    /****************************************************************************************************************************
     * 
     *                                                      getEditorShading
     * 
     * getEditorShading - create a 2-dimensional array of shading codes which identifies how each cell should
     *                    be shaded.  Each code is prefixed with "1" for cell label or "2" for cell data cells,
     *                    followed by 0=no span, 1/2=alternating column span shading, 3/4=alternating row span shading.
     */
	public String[][] getEditorShading() {
		// Cells outside any span get "0" in the first pass. Every row must be present, because
		// each one is asked for its type and span.
		String[][] shading = new String[getNumRows()][getTableColumns()];
		int shadeIndex = 0;
		int spanCount = 0;
		String span = null;
		String columnRow = null;
		String columnType = null;
		String overrideCell = "";
		
		// traverse the shading array horizontally first, to set the "cellType" of each cell
		// and identify any horizontal bands in the grid.
		for (int r = 0; r < getNumRows(); r++) {
			for (int c = 0; c < getTableColumns(); c++) {
				columnType = getDynamicTableRow(r).getColumnType(c);
			    // Only Cell Label and Cell Data get a prefix. Column types and unset types get
			    // none, so their code is the bare digit.
			    if ((columnType != null) && (columnType.equals(CELL_TYPE_CELL_LABEL))) {
					overrideCell = "1";	
			    } else if ((columnType != null) && (columnType.equals(CELL_TYPE_CELL_DATA))) {
				    overrideCell = "2";	
			    } else {
			    	overrideCell = "";
			    }
				shading[r][c] = overrideCell+"0";
				// spanCount counts the cells of the current column span still to shade, the
				// starting cell included. It is decremented after every cell.
				if (spanCount > 0) {
					shading[r][c] = overrideCell+(1+shadeIndex);
				} else {
					span = getDynamicTableRow(r).getColumnSpan(c);
					columnRow = getDynamicTableRow(r).getColumnRowSpan(c);
					if ((span != null) && (span.trim().length() > 0) &&
					    (columnRow != null) && (columnRow.equals("Column"))) {
						// Each span toggles shadeIndex, so back-to-back spans alternate between 2
						// and 1. A plain cell resets it to 0, so the next span starts at 2 again.
						// Example: a span of "3" starting at c=1 gives c=1, 2 and 3 the digit 2
						// after the type prefix.
						shadeIndex = 1-shadeIndex;
						try {
							// An unparsable span is logged and leaves spanCount at 0, so only the
							// starting cell is shaded.
							spanCount = Integer.parseInt(span);
						} catch (Exception e) {
							System.out.println("DynamicTable.getEditorShading: failed to parse span count for row="+r+" column="+c);
						}
						shading[r][c] = overrideCell+(1+shadeIndex);
					} else {
						shadeIndex = 0;
					}
				}
				
				if (spanCount > 0) spanCount--;
			}
		}

		// traverse the shading array the other direction, to set the "cellType" of each cell
		// and identify any vertical bands in the grid.
		shadeIndex = 0;
		spanCount = 0;
		for (int c = 0; c < getTableColumns(); c++) {
			for (int r = 0; r < getNumRows(); r++) {
				columnType = getDynamicTableRow(r).getColumnType(c);
			    if ((columnType != null) && (columnType.equals(CELL_TYPE_CELL_LABEL))) {
					overrideCell = "1";	
			    } else if ((columnType != null) && (columnType.equals(CELL_TYPE_CELL_DATA))) {
				    overrideCell = "2";	
			    } else {
			    	overrideCell = "";
			    }
			    
				if (spanCount > 0) {
					// Row spans use 3 and 4 in the same way, walking down each column. This pass
					// writes only cells inside a row span, so a cell covered by both kinds of span
					// ends with the row-span code.
					shading[r][c] = overrideCell+(3+shadeIndex);
				} else {
						
					span = getDynamicTableRow(r).getColumnSpan(c);
					columnRow = getDynamicTableRow(r).getColumnRowSpan(c);
					if ((span != null) && (span.trim().length() > 0) &&
					    (columnRow != null) && (columnRow.equals("Row"))) {
						shadeIndex = 1-shadeIndex;
						try {
							spanCount = Integer.parseInt(span);
						} catch (Exception e) {
							System.out.println("DynamicTable.getEditorShading: failed to parse span count for"+
									"  column="+c+" row="+r);
						}
						shading[r][c] = overrideCell+(3+shadeIndex);
					} else {
						shadeIndex = 0;
					}
				}
				
				if (spanCount > 0) spanCount--;
			}
		}

		return shading;
	}
	


    /************************************************************************************************************************
     * 
     *                                                  getHtml
     * 
     * getHtml - construct an HTML version of this table
     * 
     */
	public String getHtml(boolean forPreview) {
	    StringBuffer html = new StringBuffer();
	    boolean inHeader = true;
	    boolean inBody = false;
	    boolean inFooter = false;
	    
	    html.append("<table");
		// Preview mode adds a visible border and writes &nbsp; into empty cells so they still
		// render.
		if (forPreview) {
			html.append(" border=\"1\"");
		}
		html.append(">\n");
		// With no rows, or with no columns in a vertical table, the result is an empty <thead>
		// inside the table.
		html.append("<thead>\n");
	    
		// if this is a vertical table
	    if (isVerticalTable()) {
	    	// In a vertical table each table column becomes an HTML <tr> and each table row
	    	// becomes a cell, so the span kinds swap. A "Row" span writes colspan and a "Column"
	    	// span writes rowspan. colspans[r] counts how many more table columns the cell of row
	    	// r still covers.
	    	int[] colspans = new int[getNumRows()];
	    	for (int r = 0; r < colspans.length; r++) {
	    		colspans[r] = 0;
	    	}
	    	
	    	// travers the table columns first
	        for (int c = 0; c < getTableColumns(); c++) {
	        	if (inHeader && !isColumnHeader(c)) {
	        		html.append("</thead>\n");
	    			html.append("<tbody>\n");
	        		inHeader = false;
	        		inBody = true;
	        	} else if (inBody && isColumnFooter(c)) {
	        		html.append("</tbody>\n");
	    			html.append("<tfoot>\n");
	    			inBody = false;
	    			inFooter = true;
	        	}
	        	
	 		    html.append("<tr>\n");
			    // Because the table is transposed, rowspan here holds the HTML colspan count
			    // (cells still to fold along this <tr>) and colspan the HTML rowspan count.
			    int rowspan = 0;	// column span in a multi-column cell
			    int colspan = 0;	// row span in a multi-row cell
			    for (int r = 0; r < getNumRows(); r++) {
			    	DynamicTableRow row = getDynamicTableRow(r);
			    	int combineCol = 0;
				    String style = row.getColumnFinalStyle(c);
				    
				    // if this cell is not currently in a row span, then process normally.
				    if (colspans[r] == 0) {
				    	// if this cell is not in a row span, then output its header and value
 	 				    if (rowspan == 0) {
					        html.append("<td");
					        if ((style != null) && (style.trim().length() > 0)) {
					            html.append(" style=\""+style+"\"");
					        }
					        
 					        // see if this cell is actually a column span or row span
					        String colRowSpan = row.getColumnRowSpan(c);
					        String columnspanStr = row.getColumnSpan(c);
			    		    if ((colRowSpan != null) && (colRowSpan.equals("Row"))) {
			 	    	        rowspan = 0;
			    		        if ((columnspanStr != null) && (columnspanStr.trim().length() > 0)) {
			    		            try {
			    		        	    rowspan = Integer.parseInt(columnspanStr);
			    		            } catch (Exception e) {
			    		        	    System.out.println("DynamicTable.getHtml: Failed to parse colspan="+
			    		        	    		columnspanStr+" for Row="+r+" Col="+c);
			    		            }
			    		        }
			    		        if (rowspan > 0) {
			    		        	html.append(" colspan=\""+(rowspan)+"\"");
			    		        }
			    		    } else if ((colRowSpan != null) && (colRowSpan.equals("Column"))) {
			    		    	colspan = 0;
			    		    	if ((columnspanStr != null) && (columnspanStr.trim().length() > 0)) {
			    		    		try {
			    		    			colspan = Integer.parseInt(columnspanStr);
			    		    		} catch (Exception e) {
			    		    			System.out.println("DynamicTable.getHtml: Failed to parse rowspan="+
			    		    					columnspanStr+" for Row="+r+" Col="+c);
			    		    		}
			    		    	}
			    		    	if (colspan > 0) {
			    		    		combineCol = colspan;
			    		    		colspans[r] = colspan;
			    		    		html.append(" rowspan=\""+colspan+"\"");
			    		    	}
			    		    }

					        // mark with opening bracket
				    	    html.append(">");
 				        }

				        // cell value - allow up to the next X columns to be combined into this column if
 				        // a column span > 1 was specified.
				        StringBuffer value = new StringBuffer();
				 	    value.append(row.getColumnFinalDisplay(c));
				 	    if (combineCol > 0) {
				 		    // For a "Column" span, the same row's values in the next combineCol-1
				 		    // table columns are appended, stopping at the last column.
				 		    for (int cr = 1; (cr < combineCol && (cr+c) < getTableColumns()); cr++) {
				 			    value.append(getDynamicTableRow(r).getColumnFinalDisplay(c+cr));
				 		    }
				 	    }
				        
					    // in preview mode, show a non-breaking space for an empty cell
					    if ((value.length() == 0) && forPreview) {
					         html.append("&nbsp;");
					    } else {
						    html.append(value);
					    }
					    if (rowspan > 0) rowspan--;
					    if (rowspan == 0) {
						    // mark with closing bracket
							html.append("</td>\n");
                        }
				    }

				    // decrement the number of remaining columns to span if this row is in a span
				    if (colspans[r] > 0) {
							colspans[r]--;
				    }
			    }
			    html.append("</tr>\n");
	        }
	    } else {
	    	// rowspans[c] counts how many rows, the current one included, column c is still
	    	// covered by a row span from above. Example: a span of 2 set at r=0 drops to 1 after
	    	// r=0. Row 1 then emits nothing for column c, and the count is back to 0 for r=2.
	    	int[] rowspans = new int[getTableColumns()];
	    	for (int r = 0; r < rowspans.length; r++) {
	    		rowspans[r] = 0;
	    	}

	    	// traverse the table rows first
	        for (int r = 0; r < getNumRows(); r++) {
	        	DynamicTableRow row = getDynamicTableRow(r);
	        	// Output starts inside <thead>. The first row with any Body cell switches to
	        	// <tbody>. Only from the body can a row with any Footer cell switch to <tfoot>,
	        	// and there is no way back. Sections therefore come out in header, body, footer
	        	// order.
	        	if (inHeader && !isRowHeader(r)) {
	        		html.append("</thead>\n");
	    			html.append("<tbody>\n");
	        		inHeader = false;
	        		inBody = true;
	        	} else if (inBody && isRowFooter(r)) {
	        		html.append("</tbody>\n");
	    			html.append("<tfoot>\n");
	    			inBody = false;
	    			inFooter = true;
	        	}
	        	
	 		    html.append("<tr>\n");
	        	      
			    // colspan counts the cells still to be folded into the open <td>. While it is
			    // above 0, no new <td> is opened and the cell's text goes into the previous one.
			    // It is reset for every row, so a column span never runs into the next row.
			    // Example: a "Column" span of "3" at c=1 opens <td colspan="3">, the values of
			    // c=1, 2 and 3 are written into it, and </td> follows c=3.
			    int colspan = 0;	// column span in a multi-column cell
			    int rowspan = 0;	// row span in a multi-row cell
			    for (int c = 0; c < getTableColumns(); c++) {
				    String style = row.getColumnFinalStyle(c);
				    int combineRow = 0;
				    
				    // if this cell is not currently in a row span, then process normally.
				    if (rowspans[c] == 0) {
				    	// if this cell is not in a row of column span, then output its header and value
 	 				    if (colspan == 0) {
					        html.append("<td");
					        if ((style != null) && (style.trim().length() > 0)) {
					            html.append(" style=\""+style+"\"");
					        }
					        
 					        // see if this cell is actually a column span or row span
					        String colRowSpan = row.getColumnRowSpan(c);
					        String colspanStr = row.getColumnSpan(c);
			    		    // The span kind alone picks the attribute: "Column" writes colspan and
			    		    // "Row" writes rowspan. An empty or unparsable span leaves the count
			    		    // at 0, and no attribute is written.
			    		    if ((colRowSpan != null) && (colRowSpan.equals("Column"))) {
			 	    	        colspan = 0;
			    		        if ((colspanStr != null) && (colspanStr.trim().length() > 0)) {
			    		            try {
			    		        	    colspan = Integer.parseInt(colspanStr);
			    		            } catch (Exception e) {
			    		        	    System.out.println("DynamicTable.getHtml: Failed to parse colspan="+colspanStr+" for Row="+r+" Col="+c);
			    		            }
			    		        }
			    		        if (colspan > 0) {
			    		        	html.append(" colspan=\""+(colspan)+"\"");
			    		        }
			    		    } else if ((colRowSpan != null) && (colRowSpan.equals("Row"))) {
			    		    	rowspan = 0;
			    		    	if ((colspanStr != null) && (colspanStr.trim().length() > 0)) {
			    		    		try {
			    		    			rowspan = Integer.parseInt(colspanStr);
			    		    		} catch (Exception e) {
			    		    			System.out.println("DynamicTable.getHtml: Failed to parse rowspan="+
			    		    					colspanStr+" for Row="+r+" Col="+c);
			    		    		}
			    		    	}
			    		    	if (rowspan > 0) {
			    		    		// The values of the next rowspan-1 rows in this column are
			    		    		// appended into this cell, stopping at the last row. Those
			    		    		// rows emit no cell of their own for this column.
			    		    		combineRow = rowspan;
			    		    		rowspans[c] = rowspan;
			    		    		html.append(" rowspan=\""+rowspan+"\"");
			    		    	}
			    		    }

					        // mark with opening bracket
				    	    html.append(">");
 				        }

				        // cell value
				        StringBuffer value = new StringBuffer();
				 	    value.append(row.getColumnFinalDisplay(c));
				 	    if (combineRow > 0) {
				 		    for (int cr = 1; (cr < combineRow && (cr+r) < getNumRows()); cr++) {
				 			    value.append(getDynamicTableRow(r+cr).getColumnFinalDisplay(c));
				 		    }
				 	    }
				        
					    // in preview mode, show a non-breaking space for an empty cell
					    if ((value.length() == 0) && forPreview) {
					         html.append("&nbsp;");
					    } else {
						    html.append(value);
					    }
					    // A plain cell has colspan 0 and is closed at once. A spanning cell stays
					    // open until its count reaches 0.
					    if (colspan > 0) colspan--;
					    if (colspan == 0) {
						    // mark with closing bracket
							html.append("</td>\n");
                        }
				    }

				    // decrement the number of remaining rows to span if this column is in a row span
				    if (rowspans[c] > 0) {
							rowspans[c]--;
				    }
			    }
			    html.append("</tr>\n");
	        }
	    }

	    // close any open table definitions
	    if (inHeader) html.append("</thead>\n");
	    else if (inBody) html.append("</tbody>\n");
	    else if (inFooter) html.append("</tfoot>\n");
	    html.append("</table>");

	    if (debugEnabled) {
	    	System.out.println("DynamicTable.getHtml: html="+html);
	    }
	    
	    return html.toString();
	}
	

    /****************************************************************************************************************************
     * 
     *                                                      getAvailableStyles
     * 
     * getAvailableStyles - retrieve the list of available styles for table cells
     * 
     * @return - array of available styles
     * 
     */
	public String[] getAvailableStyles() {
		String[] availableStyles = null;
		
		// query construction variables
		StringBuffer sql = new StringBuffer();			// SQL statement

		// build the SQL
		DBQuery dbQuery = dbQueryPool.getQuery();
		// Only the column name needs database-specific quoting; PostgreSQL gets the unquoted CODE.
		sql.append("select cd."+(dbQuery.getDatabaseType().equals("PostgreSQL") ? "CODE" : "[Code]")+" ");
		sql.append("from B_CODE_SET_DETAIL cd ");
		sql.append("join B_CODE_SET cs on cs.CODE_SET_ID = cd.CODE_SET_ID ");
		sql.append("where cs.NAME = 'Dynamic Table Style' ");
		sql.append("order by cd.SEQUENCE_NUM");
		
		dbQuery.setSql(sql.toString());
		
        if (debugEnabled) {System.out.println("DynamicTable.getAvailableStyles: retrieve list sql="+dbQuery.getSql());}
        try {
	        DBResultSet results = dbQuery.executeQuery();
	        if (results != null) {
	        	availableStyles = new String[results.getRowCount()];
	        	int index = 0;
	        	while (results.next()) {
	        		availableStyles[index] = results.getString(0);
	        		index++;
	        	}
	        }
        } catch (Exception e) {
        	System.out.println("DynamicTable.getAvailableStyles: Unexpected error: "+e.getMessage());
        	e.printStackTrace();
        	dbQuery.close();
        }
		
        // return the object to the pool for reuse 
        dbQueryPool.freeQuery(dbQuery);

		return availableStyles;
	}


    /****************************************************************************************************************************
     * 
     *                                                      getRepeatSeparator
     * 
     * getRepeatSeparator - retrieve the repeating separator character for the specified attribute name.
     * 
     * @param repositoryName - the name of the repository that this attribute is in
     *
     * @param attributeName - the name of the attribute to get the repeat separator for
     * 
     * @return - the repating separator, or null if the attribute is not repeating in the repository.
     * 
     */
	public synchronized String getRepeatSeparator(String repositoryName, String attributeName) {
		String actualRepositoryName = getActualRepository(repositoryName);

		// first check the cache to see whether that particular repeat separator has been retrieved
		String key = actualRepositoryName+"|"+attributeName;
		// The key uses the actual repository name, so logical names mapped to the same repository
		// share entries.
		String repeatSeparator = (String)repeatSeparatorCache.get(key);
		// The check uses containsKey rather than the value, so a null result is cached too and not
		// queried again. The put comes after the try, so the result of a failed query is cached as
		// well.
		if (!repeatSeparatorCache.containsKey(key)) {
			
		    // query construction variables
		    StringBuffer sql = new StringBuffer();			// SQL statement

		    // build the SQL to retrieve the repeat separator of this attribute if it is repeatable.
		    sql.append("select fa.REPEAT_SEPARATOR ");
		    sql.append("from B_FORMAT_ATTR fa ");
		    sql.append("join B_MASTER_REPOSITORY m on fa.PROFILE_ID = m.PROFILE_ID ");
		    sql.append("where m.name = '"+actualRepositoryName.replaceAll("'", "''")+"' ");
		    sql.append("and fa.NAME = '"+attributeName.replaceAll("'", "''")+"' ");
		    // Only repeatable attributes match. A non-repeatable one yields no row and a null
		    // separator.
		    sql.append("and fa.REPEATABLE_IND = 1");
		    
		    DBQuery dbQuery = dbQueryPool.getQuery();
		    dbQuery.setSql(sql.toString());
		    if (debugEnabled) {System.out.println("DynamicTable.getRepeatSeparator: retrieve separator sql="+dbQuery.getSql());}
		    try {
			    DBResultSet results = dbQuery.executeQuery();
			    if (results != null) {
			    	// results should have 1 row or 0 rows if no repeat separator exists
			    	if (results.next()) {
			    		repeatSeparator = results.getString(0);
			    	}
			    }
		    } catch (Exception e) {
		    	System.out.println("DynamicTable.getAvailableStyles: Unexpected error: "+e.getMessage());
		    	e.printStackTrace();
		    	dbQuery.close();
		    }
		
		    // return the object to the pool for reuse 
		    dbQueryPool.freeQuery(dbQuery);
		    
		    // save the repeat separator in the cache so there's no need to retrieve it again
		    repeatSeparatorCache.put(actualRepositoryName+"|"+attributeName, repeatSeparator);
		}
		
		return repeatSeparator;
	}

	
    /****************************************************************************************************************************
     * 
     *                                                      getAvailableCellTypes
     * 
     * getAvailableCellTypes - retrieve the list of available possible cell types
     * 
     * @return - array of available cell types
     * 
     */
	public String[] getAvailableCellTypes() {
		String[] availableCellTypes = {CELL_TYPE_COLUMN_LABEL, CELL_TYPE_COLUMN_DATA, CELL_TYPE_CELL_LABEL, CELL_TYPE_CELL_DATA};
		return availableCellTypes;
	}

	
    /****************************************************************************************************************************
     * 
     *                                                      getAvailableSectionTypes
     * 
     * getAvailableSectionTypes - retrieve the list of available possible section types
     * 
     * @return - array of available section types
     * 
     */
	public String[] getAvailableSectionTypes() {
		String[] sections = {SECTION_TYPE_HEADER, SECTION_TYPE_BODY, SECTION_TYPE_FOOTER};
		return sections;
	}

	
    /****************************************************************************************************************************
     * 
     *                                                      loadDataItems
     * 
     * loadDataItems - load all of the Data Items for the linked Marketing Ad and Marketing Items which might appear in this
     *                 dynamic table.  These are then available to all DynamicTableRows as well.
     * 
     */
	public void loadDataItems() {
		Hashtable item = null;
		StringBuffer sql = new StringBuffer();
		// One DBQuery serves all four queries and goes back to the pool once, at the end.
		DBQuery dbQuery = dbQueryPool.getQuery();
		// parent id with quotes escaped for use in the SQL statements
		String parentId = (getTableParentId() != null) ? getTableParentId().replaceAll("'", "''") : null;
		
		// first load the Marketing Ad DI for this table
		sql.append("SELECT ma.* ");
		sql.append("FROM PIM_MarketingAd_Staging ma ");
		// parentId has its quotes doubled for the SQL. The unescaped id is used as the cache key.
		sql.append("WHERE ma."+dbQuery.identifiers("Marketing Ad ID")+" = '"+parentId+"'");
		dbQuery.setSql(sql.toString());
		// The Marketing Ad entry is cached under the parent id even when no ad row is found, as an
		// empty Hashtable.
		item = new Hashtable();
		if (debugEnabled) {System.out.println("DynamicTable.loadDataItems: marketing ad sql="+dbQuery.getSql());}
		try {
			DBResultSet results = dbQuery.executeQuery();
			if (results != null) {
				if (results.next()) {
					// copy all of the attributes from this Marketing Ad DI into the table
					for (int c = 0; c < results.getColumnCount(); c++) {
						String value = results.getString(c);
						if (value != null) {
                            // Null values are skipped because Hashtable does not accept null
                            // values.
                            item.put(results.getColumnName(c), value);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("DynamicTable.loadDataItems: Unexpected error: "+e.getMessage());
			e.printStackTrace();
			dbQuery.close();
		}
		
		// save the marketing ad DI into the cache
		saveLinkedItem("Marketing Ad", getTableParentId(), item);
        
		// next load every marketing item associated with the parent Marketing Ad
		sql = new StringBuffer();
		sql.append("SELECT mi.* ");
		sql.append("FROM PIM_MarketingItem_Staging mi ");
		sql.append("JOIN PIM_MarketingAdToItem_Staging mai ");
		sql.append("ON mi."+dbQuery.identifiers("Master Item ID")+" = mai."+dbQuery.identifiers("Master Item ID")+" ");
		sql.append("AND mi."+dbQuery.identifiers("Marketing Number")+" = mai."+dbQuery.identifiers("Marketing Number")+" ");
		sql.append("AND mi."+dbQuery.identifiers("Business Unit")+" = mai."+dbQuery.identifiers("Business Unit")+" ");
		sql.append("WHERE mai."+dbQuery.identifiers("Marketing Ad ID")+" = '"+parentId+"'");
		dbQuery.setSql(sql.toString());
		if (debugEnabled) {System.out.println("DynamicTable.loadDataItems: marketing Items sql="+dbQuery.getSql());}
		try {
			DBResultSet results = dbQuery.executeQuery();
			if (results != null) {
				// loop through all rows in the results to create a hashtable of field/value pairs, one for each Marketing Item
				while (results.next()) {
					item = new Hashtable();
					
					// copy all of the attributes from this Marketing Item DI into the table
					for (int c = 0; c < results.getColumnCount(); c++) {
						String value = results.getString(c);
						if (value != null) {
                            item.put(results.getColumnName(c), value);
						}
					}
                    
					// determine the primary key from the current column values and save this Marketing Item in the cache by table and primary key
					String masterItemId = (String)item.get("Master Item ID");
					String marketingNumber = (String)item.get("Marketing Number");
					String businessUnit = (String)item.get("Business Unit");
					// The key is Master Item ID, Marketing Number and Business Unit joined by
					// commas. This is the same form getLinkedItemList returns in column 0, so a
					// row key picked from that list finds its item here.
					String primaryKey = masterItemId+","+marketingNumber+","+businessUnit;
					saveLinkedItem("Marketing Item", primaryKey, item);
				}
			}
		} catch (Exception e) {
			System.out.println("DynamicTable.loadDataItems: Unexpected error: "+e.getMessage());
			e.printStackTrace();
			dbQuery.close();
		}
        
		// next load every master item associated with the parent Marketing Ad
		HashMap masterItems = new HashMap();
		sql = new StringBuffer();
		sql.append("SELECT i.*, mi."+dbQuery.identifiers("Marketing Number")+", mi."+dbQuery.identifiers("Business Unit")+" ");
		sql.append("FROM PIM_MasterItem_Staging i ");
		sql.append("JOIN PIM_MarketingItem_Staging mi on i."+dbQuery.identifiers("Master Item ID")+" = mi."+dbQuery.identifiers("Master Item ID")+" ");
		sql.append("JOIN PIM_MarketingAdToItem_Staging mai ");
		sql.append("ON mi."+dbQuery.identifiers("Master Item ID")+" = mai."+dbQuery.identifiers("Master Item ID")+" ");
		sql.append("AND mi."+dbQuery.identifiers("Marketing Number")+" = mai."+dbQuery.identifiers("Marketing Number")+" ");
		sql.append("AND mi."+dbQuery.identifiers("Business Unit")+" = mai."+dbQuery.identifiers("Business Unit")+" ");
		sql.append("WHERE mai."+dbQuery.identifiers("Marketing Ad ID")+" = '"+parentId+"'");
		dbQuery.setSql(sql.toString());
		if (debugEnabled) {System.out.println("DynamicTable.loadDataItems: master Items sql="+dbQuery.getSql());}
		try {
			DBResultSet results = dbQuery.executeQuery();
			if (results != null) {
				// loop through all rows in the results to create a hashtable of field/value pairs, one for each Item
				while (results.next()) {
					// InternalRecordId indexes masterItems for the key/value query below. The same
					// Hashtable is also cached under the three-part key, so values added below
					// show up in the cache.
					String itemId = results.getString("InternalRecordId");
					String masterItemId = results.getString("Master Item ID");
					String marketingNumber = results.getString("Marketing Number");
					String businessUnit = results.getString("Business Unit");
					item = new Hashtable();
					
					// copy all of the attributes from this DI into the table
					for (int c = 0; c < results.getColumnCount(); c++) {
						String value = results.getString(c);
						if (value != null) {
                            item.put(results.getColumnName(c), value);
						}
					}
                    
					// save this item in the master item list so that it can be populated with key-value pairs later
					masterItems.put(itemId, item);

					// save this master item the cache by key so it can be retrieved by primary key
					saveLinkedItem("Master Item", masterItemId+","+marketingNumber+","+businessUnit, item);
				}
			}
		} catch (Exception e) {
			System.out.println("DynamicTable.loadDataItems: Unexpected error: "+e.getMessage());
			e.printStackTrace();
			dbQuery.close();
		}
        
		// next load every master Item's extended attributes
		sql = new StringBuffer();
		sql.append("SELECT cs.InternalRecordId, cs.KeyName, cs.KeyValue ");
		sql.append("FROM PIM_MasterItem_Staging_kv cs ");
		sql.append("JOIN PIM_MasterItem_Staging i on i."+dbQuery.identifiers("InternalRecordId")+" = cs.InternalRecordId ");
		sql.append("JOIN PIM_MarketingItem_Staging mi on i."+dbQuery.identifiers("Master Item ID")+" = mi."+dbQuery.identifiers("Master Item ID")+" ");
		sql.append("JOIN PIM_MarketingAdToItem_Staging mai ");
		sql.append("ON mi."+dbQuery.identifiers("Master Item ID")+" = mai."+dbQuery.identifiers("Master Item ID")+" ");
		sql.append("AND mi."+dbQuery.identifiers("Marketing Number")+" = mai."+dbQuery.identifiers("Marketing Number")+" ");
		sql.append("AND mi."+dbQuery.identifiers("Business Unit")+" = mai."+dbQuery.identifiers("Business Unit")+" ");
		sql.append("WHERE mai."+dbQuery.identifiers("Marketing Ad ID")+" = '"+parentId+"' ");
		// Ordering by InternalRecordId lets the loop look up the item only when the id changes.
		sql.append("ORDER BY cs.InternalRecordId");
		dbQuery.setSql(sql.toString());
		if (debugEnabled) {System.out.println("DynamicTable.loadDataItems: master Item kvs sql="+dbQuery.getSql());}
		try {
			DBResultSet results = dbQuery.executeQuery();
			if (results != null) {
				// loop through all rows in the results to add the key/value pairs to each master item
				String oldId = "";
				item = null;
				while (results.next()) {
					String itemId = results.getString(0);
					String key = results.getString(1);
					String value = results.getString(2);
					if (!itemId.equals(oldId) || (item == null)) {
						item = (Hashtable)masterItems.get(itemId);
					}

					// if the master item for these values is found, store them in it.
					if (item != null) {
						if (value != null)
                            item.put(key, value);
					} else {
						// Key/value rows whose master item was not loaded above are logged and
						// skipped.
						System.out.println("DynamicTable.loadDataItems: cannot find item: "+itemId);
					}
					
					oldId = itemId;
				}
			}
		} catch (Exception e) {
			System.out.println("DynamicTable.loadDataItems: Unexpected error: "+e.getMessage());
			e.printStackTrace();
			dbQuery.close();
		}
		
		// return the object to the pool for reuse 
        dbQueryPool.freeQuery(dbQuery);
	}

	
    /****************************************************************************************************************************
     * 
     *                                                      saveLinkedItem
     * 
     * saveLinkedItem - this table has a cache of linked Items which can be used to populate the cells
     *                  in this table.  Save the specified Item to this cache.
     *                  
     * @param repositoryName - the repository name for this item
     * @param primaryKey - the primary key for this item
     * @param item - hashtable of all field/value pairs for this item.
     * 
     */
	public void saveLinkedItem(String repositoryName, String primaryKey, Hashtable item) {
		// first check the table's itemMap cache to see whether a hashmap for this repository exists.
		HashMap repositoryMap = (HashMap)itemMap.get(repositoryName);
		
		// if it doesn't create one now
		if (repositoryMap == null) {
			repositoryMap = new HashMap();
			itemMap.put(repositoryName, repositoryMap);
		}
		
		// now store the specified item in the repository map, using the specified primary key
		repositoryMap.put(primaryKey, item);
	}

	
    /****************************************************************************************************************************
     * 
     *                                                      getLinkedItem
     * 
     * getLinkedItem - retrieve a hashtable of all the fields values for the specified linked item
     * 
     * @param repositoryName - the repository name for this item
     * @param primaryKey - the primary key for this item
     * 
     */
	public Hashtable getLinkedItem(String repositoryName, String primaryKey) {
		Hashtable item = null;
		
		// get the repository map from the cache
		HashMap repositoryMap = (HashMap)itemMap.get(repositoryName);
		if (repositoryMap != null) {
			
			// get the item from the repositoryMap
			item = (Hashtable)repositoryMap.get(primaryKey);
		}
		
		return item;
	}

	
    /****************************************************************************************************************************
     * 
     *                                                      getLinkedItemAttributeValue
     * 
     * getLinkedItemAttributeValue - retrieve a single attribute from the cache.
     * 
     */
	public String getLinkedItemAttributeValue(String repositoryName, String primaryKey, String attributeName) {
		String value = null;
		Hashtable item = getLinkedItem(repositoryName, primaryKey);
		if (item != null) {
			value = (String)item.get(attributeName);
		}
		if (value == null) value = "";
		
		return value;
	}
	
	
    /******************************************************************************************************************************
     * 
     *                                                          debugging methods
     * 
     */
	
    @Override
    public String toString() {
    	StringBuffer s = new StringBuffer();
    	s.append("Name="+getTableName());
    	s.append("  ID="+getTableId());
    	s.append("  Parent ID="+getTableParentId());
    	s.append("  # Cols="+getTableColumns());
    	s.append("  Type="+getTableType());
    	s.append("  # Rows="+getNumRows());
    	
    	return s.toString();
    }

	
    /******************************************************************************************************************************
     * 
     *                                                          utility methods
     * 
     */

    /*************************************************************************************************************************
     * 
     *                                                     parseInt
     * 
     * parseInt - parse a string (presumably an integer, but checking to ensure)
     * 
     * @param name - the name of the field being parsed (only used to report errors).
     * @param stringValue - the string to parse
     * @param defaultValue - the default value
     * 
     */
    protected static int parseInt(String name, String stringValue, int defaultValue) {
        int parsedValue = defaultValue;

        try {
            // null, blank, non-numeric or padded text such as " 1" makes Integer.parseInt throw.
            // The failure is logged and defaultValue is returned.
            parsedValue = Integer.parseInt(stringValue);
        } catch (Exception e) {
        	System.out.println("DynamicTable.parseInt: failed to parse "+name+": "+stringValue);
        }

        return parsedValue;
    }


    /************************************************************************************************************************************
     *	
     *                                                  getFromClause
     * 
     * getFromClause - create the SQL "FROM" clause for selecting Dynamic Tables
     * 
     * @return - the from clause
     * 
     */
 	public static String getFromClause() {
 		StringBuffer sql = new StringBuffer();

 		// Bracket quoting is written directly here rather than through dbQuery.identifiers.
 		sql.append(" FROM [Dynamic Table] dt");
 		
 		return sql.toString();
 	}

 	
     /*******************************************************************************************************************************
  	 * 
     *                                                          setTable
     * 
     * setTable - set the name, type, vertical and definition of the dynamic table
     * 
     * @param name - the table name
     * @param type - the table type
     * @param vertical - "Yes" if the table is laid out vertically, "No" if otherwise.
     * @param copyParentId - the parent id of the table to copy or blank of no table to copy
     * @param copyTableId - the table id of the table to copy or blank of no table to copy
     * 
     */
	public void setTable(String name, String type, String vertical, String copyParentId, String copyTableId) {
		setTableName(name);
		setTableType(type);
		setTableVertical(vertical);

		// copyParentId and copyTableId must not be null. Copying happens only when both are
		// non-empty.
		if ((copyParentId.length() > 0) && (copyTableId.length() > 0)) {
		    if (debugEnabled) {System.out.println("DynamicTable.setTable: copyParentId="+
		    		copyParentId+" copyTableId="+copyTableId);}

		    // retrieve the table to be copied
			DynamicTable[] copyFrom = getDynamicTables(copyParentId, copyTableId);
			// The source is loaded with getDynamicTables, which also loads its data items and
			// rows.
			if ((copyFrom != null) && (copyFrom.length > 0)) {
				DynamicTable from = copyFrom[0];
				
				// copy all of the columns from the "copyFrom" table
				int startingColumn = getTableColumns();
				// Columns are appended after any existing ones. addColumn must run before the set
				// calls because it clears the slot it inserts.
				for (int c = 0; c < from.getTableColumns(); c++) {
					// add a column, which also adds the column to every table row
					addColumn(""+startingColumn);
					
					// copy that column data now
					setColumnRepository(startingColumn, from.getColumnRepository(c));
					setColumnAttribute(startingColumn, from.getColumnAttribute(c));
					setColumnDisplay(startingColumn, from.getColumnDisplay(c));
					setColumnRepeatingPosition(startingColumn, from.getColumnRepeatingPosition(c));
					setColumnStyle(startingColumn, from.getColumnStyle(c));
					
					startingColumn++;
				}
				
				// copy all of the rows from the "copyFrom" table
			    int startingRow = getNumRows();
				// Rows are appended after any existing ones. setRow gives each one the source
				// row's key and style, and the cell properties are then copied column by column.
				for (int r = 0; r < from.getNumRows(); r++) {
					DynamicTableRow fromRow = from.getDynamicTableRow(r);
					
					// add a row (including cells for all columns) which will automatically add cells for any columns
					// already added.
					addRow(""+startingRow);
					setRow(""+startingRow, fromRow.getPrimaryKey(), fromRow.getRowStyle());
					DynamicTableRow toRow = getDynamicTableRow(startingRow);
					for (int c = 0; c < from.getTableColumns(); c++) {
						toRow.setColumnAttribute(c, fromRow.getColumnAttribute(c));
						toRow.setColumnDisplay(c, fromRow.getColumnDisplay(c));
						toRow.setColumnRepeatingPosition(c, fromRow.getColumnRepeatingPosition(c));
						toRow.setColumnRepository(c, fromRow.getColumnRepository(c));
						toRow.setColumnRowSpan(c, fromRow.getColumnRowSpan(c));
						toRow.setColumnSection(c, fromRow.getColumnSection(c));
						toRow.setColumnSpan(c, fromRow.getColumnSpan(c));
						toRow.setColumnStyle(c, fromRow.getColumnStyle(c));
						toRow.setColumnType(c, fromRow.getColumnType(c));
					}
					startingRow++;
				}
			}
		}
	}

	
    /*******************************************************************************************************************************
     * 
     *                                                          setCell
     * 
     * setCell - update the definition of an individual cell
     * 
     */
	public boolean setCell(String row, String column, String value, String colSpan, String colRowSpan, String colType, 
			               String cellRepository, String cellAttribute, String colSection, String colStyle, String cellRepeatingPosition, String cellPrimaryKey) {
		boolean cellUpdated = false;
		
	    // Both the row and the column must exist; otherwise nothing changes and false is returned.
	    int r = parseInt("Cell Row", row, -1);
	    int c = parseInt("Cell Column", column, -1);

	    // make sure the specified position is valid.
		if ((r >= 0) && (r < getNumRows()) && (c >= 0) && (c < tableColumns)) {
			dynamicTableRow[r].setColumnDisplay(c, value);
			dynamicTableRow[r].setColumnSpan(c, colSpan);
			dynamicTableRow[r].setColumnRowSpan(c, colRowSpan);
			dynamicTableRow[r].setColumnType(c, colType);
			dynamicTableRow[r].setColumnRepository(c, cellRepository);
			dynamicTableRow[r].setColumnAttribute(c, cellAttribute);
			dynamicTableRow[r].setColumnSection(c, colSection);
 			dynamicTableRow[r].setColumnStyle(c, colStyle);
			dynamicTableRow[r].setColumnRepeatingPosition(c, cellRepeatingPosition);
			// The primary key is set together with the cell repository it belongs to.
			dynamicTableRow[r].setColumnPrimaryKey(c, cellRepository, cellPrimaryKey);
			
			cellUpdated = true;
		}
		
		return cellUpdated;
	}

	
    /****************************************************************************************************************************
     * 
     *                                                      isRowHeader
     * 
     * isRowHeader - determine if the specified row belongs to the header of this table, i.e. none of its
     *               cells is in the "Body" section.
     *                 
     * @param row - the row to attempt to determine is a row header or not
     * 
     * @returns boolean - true if this row is part of the header, false if otherwise
     * 
     */
    public boolean isRowHeader(int row) {
    	boolean isHeader = true;
    	
    	// A row with no columns, or with no Body cell, counts as header. getColumnSection must not
    	// return null for any column.
    	for (int c = 0; c < getTableColumns(); c++) {
    		if (getDynamicTableRow(row).getColumnSection(c).equals("Body")) {
    			isHeader = false;
    			break;
    		}
    	}
    	
    	return isHeader;
    }
    
        
    /****************************************************************************************************************************
     * 
     *                                                      isRowFooter
     * 
     * isRowFooter - determine if the specified row is (the leading rows of) the footer of this table.  A rowFooter
     *               is footer if ANY cells are in the "Footer" section
     *                 
     * @param row - the row to attempt to determine is a row footer or not
     * 
     * @returns boolean - true if this row is part of the footer, false if otherwise
     * 
     */
    public boolean isRowFooter(int row) {
    	boolean isFooter = false;
    	
    	// Any single Footer cell makes the row a footer row. getColumnSection must not return
    	// null.
    	for (int c = 0; c < getTableColumns(); c++) {
    		String footer = getDynamicTableRow(row).getColumnSection(c);
    		if ((footer.length() > 0) && footer.equals("Footer")) {
    			isFooter = true;
    			break;
    		}
    	}
    	
    	return isFooter;
    }
    

       
    /****************************************************************************************************************************
     * 
     *                                                      isColumnHeader
     * 
     * isColumnHeader - determine if the specified column belongs to the header of this table, i.e. none of its
     *                  cells is in the "Body" section.
     *                 
     * @param column - the column to attempt to determine is a column header or not
     * 
     * @returns boolean - true if this column is part of the header, false if otherwise
     * 
     */
    public boolean isColumnHeader(int column) {
    	boolean isHeader = true;
    	
    	// Same rule as isRowHeader, applied down a column for vertical tables.
    	for (int r = 0; r < getNumRows(); r++) {
    		if (getDynamicTableRow(r).getColumnSection(column).equals("Body")) {
    			isHeader = false;
    			break;
    		}
    	}
    	
    	return isHeader;
    }
    
        
    /****************************************************************************************************************************
     * 
     *                                                      isColumnFooter
     * 
     * isColumnFooter - determine if the specified column is (the leading columns of) the footer of this table.  A column
     *               is footer if ANY cells are in the "Footer" section
     *                 
     * @param column - the Column to attempt to determine is a Column footer or not
     * 
     * @returns boolean - true if this Column is part of the footer, false if otherwise
     * 
     */
    public boolean isColumnFooter(int column) {
    	boolean isFooter = false;
    	
    	// Same rule as isRowFooter, applied down a column for vertical tables.
    	for (int r = 0; r < getNumRows(); r++) {
    		String footer = getDynamicTableRow(r).getColumnSection(column);
    		if ((footer.length() > 0) && footer.equals("Footer")) {
    			isFooter = true;
    			break;
    		}
    	}
    	
    	return isFooter;
    }
    
    
    /****************************************************************************************************************************
     * 
     *                                                          getters and setters
     * 
     */

    /************************************************************************************************************************************
     * 
     *                                                      getInternalRecordId
     *
     * getInternalRecordId - retrieve this field's value.
     * 
     * @return String - the requested value
     * 
     */
	public String getInternalRecordId() {
		return internalRecordId;
	}

	/************************************************************************************************************************************
     * 
     *                                                      setInternalRecordId
     * 
     * set the value of this field
     * 
     */
	protected void setInternalRecordId(String internalRecordId) {
		this.internalRecordId = internalRecordId;
	}

	
    /************************************************************************************************************************************
     * 
     *                                                      getDataLastUpdated
     *
     * getDataLastUpdated - retrieve this field's value.
     * 
     * @return String - the requested value
     * 
     */
	public String getDataLastUpdated() {
		return dataLastUpdated;
	}

	/************************************************************************************************************************************
     * 
     *                                                      setDataLastUpdated
     * 
     * set the value of this field
     * 
     */
	protected void setDataLastUpdated(String dataLastUpdated) {
		this.dataLastUpdated = dataLastUpdated;
	}

	
    /************************************************************************************************************************************
     * 
     *                                                      getTableColumns
     *
     * getTableColumns - retrieve this field's value.
     * 
     * @return int - the requested value
     * 
     */
	public int getTableColumns() {
		return tableColumns;
	}

	/************************************************************************************************************************************
     * 
     *                                                      setTableColumns
     * 
     * set the value of this field
     * 
     */
	protected void setTableColumns(int tableColumns) {
		this.tableColumns = tableColumns;
	}

	
    /************************************************************************************************************************************
     * 
     *                                                      getTableId
     *
     * getTableId - retrieve this field's value.
     * 
     * @return String - the requested value
     * 
     */
	public String getTableId() {
		return tableId;
	}

	/************************************************************************************************************************************
     * 
     *                                                      setTableId
     * 
     * set the value of this field
     * 
     */
	protected void setTableId(String tableId) {
		this.tableId = tableId;
	}

	
    /************************************************************************************************************************************
     * 
     *                                                      getTableName
     *
     * getTableName - retrieve this field's value.
     * 
     * @return String - the requested value
     * 
     */
	public String getTableName() {
		return tableName;
	}

	/************************************************************************************************************************************
     * 
     *                                                      setTableName
     * 
     * set the value of this field
     * 
     */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}


    /************************************************************************************************************************************
     * 
     *                                                      getTableSequence
     *
     * getTableSequence - retrieve this field's value.
     * 
     * @return String - the requested value
     * 
     */
	public String getTableSequence() {
		return tableSequence;
	}

	/************************************************************************************************************************************
     * 
     *                                                      setTableSequence
     * 
     * set the value of this field
     * 
     */
	public void setTableSequence(String tableSequence) {
		this.tableSequence = tableSequence;
	}

	
    /************************************************************************************************************************************
     * 
     *                                                      getTableType
     *
     * getTableType - retrieve this field's value.
     * 
     * @return String - the requested value
     * 
     */
	public String getTableType() {
		return tableType;
	}

	/************************************************************************************************************************************
     * 
     *                                                      setTableType
     * 
     * set the value of this field
     * 
     */
	public void setTableType(String tableType) {
		this.tableType = tableType;
	}

	
    /************************************************************************************************************************************
     * 
     *                                                      isVerticalTable
     * 
     * determines if this is a vertical table
     * 
     */
	public boolean isVerticalTable() {
		boolean isVertical = false;
		
		// Only "Yes", in any case, makes the table vertical. null or anything else lays it out by
		// rows.
		if ((tableVertical != null) && tableVertical.equalsIgnoreCase("Yes")) {
			isVertical = true;
		}
		
		return isVertical;
	}
	
    /************************************************************************************************************************************
     * 
     *                                                      getTableVertical
     *
     * getTableVertical - retrieve this field's value.
     * 
     * @return String - the requested value
     * 
     */
	public String getTableVertical() {
		return tableVertical;
	}

	/************************************************************************************************************************************
     * 
     *                                                      setTableVertical
     * 
     * set the value of this field
     * 
     */
	public void setTableVertical(String tableVertical) {
		this.tableVertical = tableVertical;
	}

	

    /************************************************************************************************************************************
     * 
     *                                                      getTableParentId
     *
     * getTableParentId - retrieve this field's value.
     * 
     * @return String - the requested value
     * 
     */
	public String getTableParentId() {
		return tableParentId;
	}

	/************************************************************************************************************************************
     * 
     *                                                      setTableParentId
     * 
     * set the value of this field
     * 
     */
	protected void setTableParentId(String tableParentId) {
		this.tableParentId = tableParentId;
	}


    /************************************************************************************************************************************
     * 
     *                                                      setColumnStyle
     * 
     * set the value of this field
     * 
     */
	protected void setColumnStyle(int position, String value) {
		columnStyle[position] = value;
	}

	/************************************************************************************************************************************
     * 
     *                                                      setColumnAttribute
     * 
     * set the value of this field
     * 
     */
	protected void setColumnAttribute(int position, String value) {
		columnAttribute[position] = value;
	}

	
    /************************************************************************************************************************************
     * 
     *                                                      setColumnRepository
     * 
     * set the value of this field
     * 
     */
	protected void setColumnRepository(int position, String value) {
		columnRepository[position] = value;
	}

	
    /************************************************************************************************************************************
     * 
     *                                                      setColumnDisplay
     * 
     * set the value of this field
     * 
     */
	protected void setColumnDisplay(int position, String value) {
		columnDisplay[position] = value;
	}


    /************************************************************************************************************************************
     * 
     *                                                      setColumnRepeatingPosition
     * 
     * set the value of this field
     * 
     */
	protected void setColumnRepeatingPosition(int position, String value) {
		columnRepeatingPosition[position] = value;
	}


    /************************************************************************************************************************************
     * 
     *                                                      getColumnLabel
     * 
     * getColumnLabel - get this column's label (i.e. value to be shown at the top of the column.
     * 
     * If this field's value is defined, return it.  Otherwise return the column's Attribute value if defined.
     *     
     * @param position - the 0-based position of the column for which we're retrieving the label
     * 
     * @return the requested value
     * 
     */
	public String getColumnLabel(int position) {
		String value = getColumnDisplay(position);
		
		// if the column's display value isn't defined, then retrieve the Attribute value
		if ((value == null) || (value.trim().length() == 0)) {
			value = getColumnAttribute(position);
		}
		
		if (value == null) value = "";
		
		return value;
	}
	
	/************************************************************************************************************************************
     * 
     *                                                      getColumnStyle
     *
     * getColumnStyle - retrieve this field's value.
     * 
     * @return String - the requested value
     * 
     */
	public String getColumnStyle(int position) {
		String value = null;
		// As in the other column getters, only the upper bound is checked, so position must not be
		// negative. Positions from tableColumns up to MAX_COLUMNS-1 return the stored slot.
		if ((columnStyle != null) && (position < columnStyle.length)) {
			value = columnStyle[position];
		}
		
		return value;
	}

	
    /************************************************************************************************************************************
     * 
     *                                                      getColumnAttribute
     *
     * getColumnAttribute - retrieve this field's value.
     * 
     * @return String - the requested value
     * 
     */
	public String getColumnAttribute(int position) {
		String value = null;
		if ((columnAttribute != null) && (position < columnAttribute.length)) {
			value = columnAttribute[position];
		}
		
		return value;
	}

	
    /************************************************************************************************************************************
     * 
     *                                                      getColumnRepository
     *
     * getColumnRepository - retrieve this field's value.
     * 
     * @return String - the requested value
     * 
     */
	public String getColumnRepository(int position) {
		String value = null;
		if ((columnRepository != null) && (position < columnRepository.length)) {
			value = columnRepository[position];
		}
		
		return value;
	}

	
    /************************************************************************************************************************************
     * 
     *                                                      getColumnDisplay
     *
     * getColumnDisplay - retrieve this field's value.
     * 
     * @return String - the requested value
     * 
     */
	public String getColumnDisplay(int position) {
		String value = null;
		if ((columnDisplay != null) && (position < columnDisplay.length)) {
			value = columnDisplay[position];
		}
		
		return value;
	}

	
    /************************************************************************************************************************************
     * 
     *                                                      getColumnRepeatingPosition
     *
     * getColumnRepeatingPosition - retrieve this field's value.
     * 
     * @return String - the requested value
     * 
     */
	public String getColumnRepeatingPosition(int position) {
		String value = null;
		if ((columnRepeatingPosition != null) && (position < columnRepeatingPosition.length)) {
			value = columnRepeatingPosition[position];
		}
		
		return value;
	}

	
    /************************************************************************************************************************************
     * 
     *                                                      getNumRows
     * 
     * getNumRows - return the number of rows in this table
     * 
     * @return int - the number of rows
     * 
     */
	public int getNumRows() {
		int numRows = 0;
		
		// A table whose rows were never set counts as 0 rows.
		if (dynamicTableRow != null) {
			numRows = dynamicTableRow.length;
		}
		
		return numRows;
	}

	
    /**********************************************************************************************************************
     * 
     *                                                      getDynamicTableRow
     * 
     * getDynamicTableRow - get the requested row of this table.
     * 
     * @param position - the 0-based position of the row to retrieve.
     * 
     */
	public DynamicTableRow getDynamicTableRow(int position) {
		DynamicTableRow row = null;
		
		// An out-of-range position, negative included, gives null rather than an exception.
		if ((position >= 0) && (position < getNumRows())) {
			row = dynamicTableRow[position];
		}
		
		return row;
	}
	
	
    /************************************************************************************************************************************
     * 
     *                                                      getItemMap
     * 
     * getItemMap - get this field's value
     * 
     */
	public HashMap getItemMap() {
		return itemMap;
	}
	
	
    /************************************************************************************************************************************
     * 
     *                                                      setItemMap
     * 
     * set  this field's value
     * 
     * @param map - the new map
     * 
     */
	public void setItemMap(HashMap map) {
		// Replaces the map rather than merging into it. getDynamicTables uses this to make several
		// tables share one item cache.
		itemMap = map;
	}
	
	
    /**********************************************************************************************************************
     * 
     *                                                      getDynamicTableRow
     * 
     * getDynamicTableRow - get the list of all rows in this table.
     * 
     * @return the array of DynamicRows for this table
     * 
     */
	public DynamicTableRow[] getDynamicTableRow() {
		return dynamicTableRow;
	}

	/************************************************************************************************************************************
     * 
     *                                                      setDynamicTableRow
     * 
     * setDynamicTableRow - set the list of all rows in this table.
     * 
     * @param dynamicTableRow = array of DynamicRows to be associated with this table
     * 
     */
	protected void setDynamicTableRow(DynamicTableRow[] dynamicTableRow) {
		// addRow, deleteRow and moveRow each pass a new array here. An array obtained earlier from
		// getDynamicTableRow() keeps the old rows and order.
		this.dynamicTableRow = dynamicTableRow;
	}

}
