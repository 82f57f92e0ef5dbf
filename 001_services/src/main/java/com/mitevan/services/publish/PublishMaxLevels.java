/*
 * Custom publish action that makes sure the published table has eight subcategory columns: a name
 * and a sort column for each of four levels. It reads at most one row to learn the table's column
 * names and marks each required column it finds. It then runs ALTER TABLE ADD for each column
 * still marked missing, using type text on PostgreSQL and nvarchar(max) otherwise. Errors are
 * logged rather than thrown, both methods return 0, and the Writer overload does nothing.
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
import java.util.HashMap;
import java.util.Iterator;

public class PublishMaxLevels extends BaseCustomPublishAction {
	  protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();
	  protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
	  
	  //services environmental variables
	  private static ServicesProperties servicesProperties = ServicesProperties.getInstance();
		
		// database configuration
		static final String dbDriver=servicesProperties.getConfig("epim.db.driver", "notFound");
		static final String dbUrl=servicesProperties.getConfig("epim.db.url", "notFound");
		static final String dbUserName=servicesProperties.getConfig("epim.db.userName", "notFound");
		static final String dbUserPassword=servicesProperties.getConfig("epim.db.userPassword", "notFound");
		protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver, dbUrl, dbUserName, dbUserPassword);
	  
	  /**
	   * Column names are compared exactly as HashMap keys, so a column that differs only in letter
	   * case counts as missing.
	   */
	  static final String[] requiredColumns = {"SubCategory_1", "SubCategory_1_Sort", "SubCategory_2", "SubCategory_2_Sort", "SubCategory_3", "SubCategory_3_Sort", "SubCategory_4", "SubCategory_4_Sort"};

	  public long processPublishedData(String tableName)
	  {
		  try {
		  	  
			  // Every required column starts as "No", and the query below changes a column to
			  // "Yes" when the table has it.
			  HashMap hasColumns = new HashMap();
			  for (int i=0; i< requiredColumns.length; i++) {
				  hasColumns.put(requiredColumns[i], "No");
			  }
		  	  
		  	  writeLog("PublishMaxLevels: Table= "+tableName);
			  
			  //query the publish table's columns, marking each required column that is found as "Yes"
			  DBQuery dbQuery = dbQueryPool.getQuery();
			  // Fetches at most one row, using the topClause call at both positions; the point is
			  // only to learn the column names.
			  dbQuery.setSql("SELECT "+dbQuery.topClause(1, true)+"* FROM "+dbQuery.identifiers(tableName)+dbQuery.topClause(1, false));
			  DBResultSet results = null;
			  try {
				  writeLog("PublishMaxLevels: Retrieving table columns using sql="+dbQuery.getSql());			  
				  results = dbQuery.executeQuery();
				  if (results != null) {
					  // If the table has no rows, next() is false and no column is marked found,
					  // so ALTER is attempted for all eight.
					  if (results.next()) {
						  writeLog("PublishMaxLevels: Found "+results.getColumnCount()+" columns in table.");
						  for (int i=0; i< results.getColumnCount(); i++) {
							  if (hasColumns.containsKey(results.getColumnName(i))) {
								  hasColumns.put(results.getColumnName(i), "Yes");
							  }	
						  }
					  }
				  } else {
					  writeLog("PublishMaxLevels: failed to retrieve results for table: "+tableName);
				  }
			  } catch (Exception e) {
				  writeLog("PublishMaxLevels: failed to query table: "+tableName+":  "+e.getMessage());
			  }
			  
			  //now update the table to add any missing columns
			  writeLog("PublishMaxLevels: hasColumns="+hasColumns);
			  for (Iterator column=hasColumns.keySet().iterator(); column.hasNext();) {
				  String columnName = (String)column.next();
				  String columnPresent = (String)hasColumns.get(columnName);
				  // Every key was set to "No" or "Yes" above; a null would also be treated as
				  // missing.
				  if (columnPresent==null) {
					  columnPresent="No";
				  }
				  if (columnPresent.equals("No")) {
					  
					// add missing column to table
					  StringBuffer sql = new StringBuffer();
					  // Runs one ALTER per missing column, such as adding "SubCategory_3_Sort" as
					  // text when the database type is "PostgreSQL".
					  sql.append("ALTER TABLE "+dbQuery.identifiers(tableName)+" ADD "+dbQuery.identifiers(columnName)+(dbQuery.getDatabaseType().equals("PostgreSQL") ? " text" : " nvarchar(max)"));
					  dbQuery.setSql(sql.toString());
					  writeLog("PublishMaxLevels: adding missing column using sql="+sql);
					  try {
						  dbQuery.executeUpdate();
						  writeLog("PublishMaxLevels: column added");
					  } catch (Exception e) {
						  writeLog("PublishMaxLevels: failed add column: "+e.getMessage());
					  }					  
				  }
			  }
			  
			  //free up DB connection
			  dbQueryPool.freeQuery(dbQuery);
		  } catch (Exception e2) {
			  writeLog("PublishMaxLevels: Unexpected error during processing: "+e2.getMessage());
			  e2.printStackTrace();
		  }
		  
		  // 0 is returned whether or not any column was added or any step failed.
		  return 0;
	  }
	  
	  /**
	   * The Writer overload does no work and returns 0.
	   */
	  public long processPublishedData(Writer writer)
	  {
		  return 0;
	  }
	}
