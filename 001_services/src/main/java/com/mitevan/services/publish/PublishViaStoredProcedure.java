/*
 * Given the name of a table built from a published file, this reads one row of that table to find
 * a procedure name, runs that procedure with the table name, and returns the number the procedure
 * gives back. The procedure name comes from a column named PUB-CALLOUT-SP and falls back to
 * PublicationCallout. Database settings are read once into static fields and a shared static query
 * pool. One pooled query object serves both statements and is returned to the pool at the end.
 */
package com.mitevan.services.publish;

import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.publish.BaseCustomPublishAction;
import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;

import java.io.Writer;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * PublishViaStoredProcedure
 * invokes a database procedure for each published table
 */
public class PublishViaStoredProcedure extends BaseCustomPublishAction {
	
	protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();
    protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance( );
 
    private static ServicesProperties servicesProperties = ServicesProperties.getInstance();

    protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
    protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
    protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
    protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
    
    /**
     * Built when the class loads; any key missing from the configuration reaches the pool as the
     * text notFound.
     */
    private static DBQueryPool dbQueryPool =  new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
	
	
	/** Execute a database procedure for the published table.
	 * The procedure name is read from the PUB-CALLOUT-SP column of the table, defaulting to PublicationCallout.
	 * @param tableName name of table created from file being published
	 * @return code returned by the procedure (return -1 on failure)
	 */
	@Override
	public long processPublishedData(String tableName) {
		long returnCode = -1;
		
		DBQuery dbQuery = dbQueryPool.getQuery( );
		// Only the first row is needed, so topClause is placed both before the column list and
		// after the table name.
		dbQuery.setSql("SELECT " + dbQuery.topClause(1, true) + "* FROM " + dbQuery.identifiers(tableName) + dbQuery.topClause(1, false));
        DBResultSet results = null; 	
        try {
            results = dbQuery.executeQuery( );
		} catch (Exception e) {
			writeLog("PublishViaStoredProcedure: failed to query table: " + tableName + ":  " + e.getMessage());
			dbQuery.close( );
		}
        
        String storedProcedureName = "PublicationCallout";
		// If the lookup failed, results stays null and the default procedure name is kept.
		if (results!=null && results.next()) {
			for (int i=0; i<results.getColumnCount(); i++) {
				try {
					if (results.getColumnName(i).equals("PUB-CALLOUT-SP")) {
						String sp = results.getString(i);
						if ((sp!=null) && (sp.trim().length()>0)) {
							// A blank value keeps the default, and if several columns match, the
							// last non-blank one wins.
							storedProcedureName = sp;
						}
					}
				} catch (SQLException e) {
					writeLog("PublishViaStoredProcedure: failed to retrieve procedure name - using default: " + storedProcedureName);
					e.printStackTrace();
				}
			}		
		}
		
		// RUN STORED PROCEDURE (EXEC form, or a select from a function of the same name)
		String tableLiteral = escapeLiteral(tableName);
		// Two statement forms are given, and DBQuery chooses which to run. Single quotes are
		// doubled first, so a table named a'b is written as 'a''b'.
		dbQuery.setSql(
			"EXEC " + dbQuery.identifiers(storedProcedureName) + " N'" + tableLiteral + "'",
			"select * from "+dbQuery.identifiers(storedProcedureName)+"('"+tableLiteral+"')");

		try {
			results = dbQuery.executeQuery( );
			if (results!=null && results.next()) {
				// The first column of the first row is the code. Text that is not numeric gives
				// -1, and so does an empty result.
				String code = results.getString(0);
				try {
					// expect NUMERIC
					returnCode = Long.parseLong(code);
				} catch (Exception e) {
					writeLog("PublishViaStoredProcedure: failed to parse return code from procedure="+code);
					returnCode = -1;
				}
			}
		} catch (Exception e) {
			writeLog("PublishViaStoredProcedure: failed to invoke storedProcedure: " + dbQuery.getSql() + ": "+e.getMessage());
			dbQuery.close();
		}
		
		// Reached on every path, including after close in either catch block.
		dbQueryPool.freeQuery(dbQuery);
		return returnCode;
	}

	/*
	 *  not defined (use table receiver above)
	 *  return -1
	 */
	@Override
	public long processPublishedData(Writer writer) {
		writeLog("PublishViaStoredProcedure:  publication configured for processing a file, not a table.");
		return -1L;
	}
	
	@Override    
	public Set getColumnNamesToBeRemovedFromCSVFile() {  
		// Empty, so no CSV columns are dropped.
		HashSet colNameSet = new HashSet();
		return colNameSet;
	}

	/**
	 * Null passes through unchanged.
	 */
	private static String escapeLiteral(String value) {
		return (value == null) ? null : value.replace("'", "''");
	}
	
}
