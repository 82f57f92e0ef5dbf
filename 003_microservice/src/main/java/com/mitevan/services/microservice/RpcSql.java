package com.mitevan.services.microservice;

import com.mitevan.services.common.ServicesProperties;
import com.mitevan.services.db.DBCursorResultSet;
import com.mitevan.services.db.DBQuery;
import com.mitevan.services.db.DBQueryPool;
import com.mitevan.services.db.DBResultSet;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * This class provides the functionality of the "Sql" endpoint.  Its job is to process SQL-based queries against configured databases.
 * 
 * The request JSON should include
 * 
 * 	queryName = name of the registered query to execute.
 * 
 * Other keys in the request JSON are dependent on the specific query being executed.  These parameters are substituted into the query.
 * 
 * Response includes:
 * 
 * 	status = Success or Failed
 * 	message = message describing the status
 * 	columns = column names of the query results
 * 	rows = query result rows
 * 
 */
public class RpcSql extends RpcBase {
		
	// set up properties:
	protected static ServicesProperties servicesProperties = ServicesProperties.getInstance();
	
	// set up database connection:
	protected static String dbDriver = servicesProperties.getConfig("epim.db.driver", "notFound");
	/**
	 * Built once when the class loads and shared by every request; a missing setting reaches the
	 * pool as the literal "notFound".
	 */
	protected static String dbUrl = servicesProperties.getConfig("epim.db.url", "notFound");
	protected static String dbUserName = servicesProperties.getConfig("epim.db.userName", "notFound");
	protected static String dbUserPassword = servicesProperties.getConfig("epim.db.userPassword", "notFound");
	protected static DBQueryPool dbQueryPool = new DBQueryPool(dbDriver,dbUrl,dbUserName,dbUserPassword);
	
	// set up external database connection:
	protected final static String epxDbDriver = servicesProperties.getConfig("epx.db.driver", "notFound");
	protected final static String epxDbUrl = servicesProperties.getConfig("epx.db.url", "notFound");
	protected final static String epxDbUserName = servicesProperties.getConfig("epx.db.userName", "notFound");
	protected final static String epxDbUserPassword = servicesProperties.getConfig("epx.db.userPassword", "notFound");
	/**
	 * Second pool, used only when the registered query's Database column is exactly "EPX". Any
	 * other value, including null, runs against the EPIM pool.
	 */
	protected static DBQueryPool epxDbQueryPool = new DBQueryPool(epxDbDriver,epxDbUrl,epxDbUserName,epxDbUserPassword);

	protected RpcSql() {
	}
	
	@Override
	public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, String ewToken) {
		String respMessage = null;
		String respStatus = "Success";
		String queryName = null;
		JSONObject response = null;
		JSONArray rows = new JSONArray();  // rows of search results
		JSONArray columns = new JSONArray();  // columns of search results
 		
		try {
			
			// get request parameters:
			if (body != null) {
				if (body.has("queryName"))
					queryName = body.getString("queryName");
			} else {
				respMessage = "body not defined";
				respStatus = "Failed";
			}
			
			if (debugEnabled) System.out.println("RpcSql.processRequest:  queryName=" + queryName + "  requestUserLogin=" + requestUserLogin);

			// A null body leaves queryName null and lands here too, so its "body not defined"
			// message is replaced by the queryName failure.
			if (queryName != null && queryName.trim().length() > 0) {

				if (requestUserLogin != null && requestUserLogin.trim().length() > 0) {

					String sql = null;
					String database = null;
					String authorizedGroups = null;

					// This one pooled query serves the registry lookup, the group check and,
					// unless the target is EPX, the main query. It goes back to dbQueryPool after
					// those steps.
					DBQuery dbQuery = dbQueryPool.getQuery();
					DBResultSet results = null;

					// get the query and authorized groups from the SQL_Registry in the EPIM DB:
					dbQuery.setSql("select SQL, " + dbQuery.identifiers("Database") + ", Authorized_Group from SQL_Registry where Query_Name = '" +queryName.replace("'", "''")+ "'");
					if (debugEnabled) System.out.println("RpcSql.processRequest: get registered query SQL=" + dbQuery.getSql());
					try {
						results = dbQuery.executeQuery();
						// Only the first matching registry row is read. No match leaves sql null,
						// which gives the "not defined" failure.
						if (results != null && results.next()) {
							sql = results.getString("SQL");
							database = results.getString("Database");
							authorizedGroups = results.getString("Authorized_Group");
						}
					} catch (Exception e) {
						System.out.println("RpcSql.processRequest:  Failed to retrieve query using sql=" + dbQuery.getSql() + ": " +e.getMessage());
						e.printStackTrace();
						dbQuery.close();
					}

					if (debugEnabled) System.out.println("RpcSql.processRequest: registered SQL=" + sql);

					if (sql != null) {

						// This default is only reached when groups are configured. An empty
						// Authorized_Group rejects every user rather than allowing all.
						boolean isAuthorized = true;

						// check whether the user belongs to one of the configured authorized groups:
						if (authorizedGroups != null&& authorizedGroups.trim().length() > 0) {
							// Example: "Admins,Editors" becomes g.NAME in ('Admins', 'Editors').
							// Entries are not trimmed, so "Admins, Editors" looks for " Editors"
							// with a leading space.
							String[] groups = authorizedGroups.split(",");
							StringBuffer sb = new StringBuffer();
							sb.append("select count(g.NAME) as groupCount from B_GROUP g join "
									+ "B_GROUP_USER gu on g.GROUP_ID = gu.GROUP_ID join "
									+ "B_USER u on gu.USER_ID = u.USER_ID "
									+ "where u.login = '" + requestUserLogin.replace("'", "''") + "' and g.NAME in (");
							for (int i=0; i<groups.length; i++) {
								if (i > 0)
									sb.append(", ");
								sb.append("'" +groups[i]+ "'");
							}
							sb.append(")");

							if (debugEnabled) System.out.println("RpcSql.processRequest: authenticate user SQL=" + sb.toString());

							dbQuery.setSql(sb.toString());
							try {
								results = dbQuery.executeQuery();
								if (results != null && results.next()) {
									// The count is read by index as a string. Null or "0" means no
									// membership, and a failed lookup also denies.
									String groupCount = results.getString(0);
									if (groupCount == null || groupCount.equals("0"))
										isAuthorized = false; 
								}
							} catch (Exception e) {
								System.out.println("RpcSql.processRequest:  Failed to retrieve groups using sql: " + sb + ": " +e.getMessage());
								isAuthorized = false;
								e.printStackTrace();
								dbQuery.close();
							}

							if (debugEnabled) System.out.println("RpcSql.processRequest: isAuthorized=" + isAuthorized);
							// if user is authorized, build the query SQL with user-supplied parameters and run the query:
							if (isAuthorized) {

								// convert the body JSON to a parameters map and substitute the parameters into the query SQL:
								HashMap<String,Object> parameters = new Gson().fromJson(body.toString(), HashMap.class);
								if (debugEnabled) System.out.println("RpcSql.processRequest:  parameters=" + parameters);
								sql = substituteParameters(parameters, "SQL", sql);
								if (debugEnabled) System.out.println("RpcSql.processRequest:  resolved SQL=" + sql);

								// execute the query statement:
								DBQuery actualDbQuery = dbQuery;
								DBCursorResultSet cursorResults = null;
								if (database != null && database.equals("EPX")) {
									if (debugEnabled) System.out.println("RpcSql.processRequest:  query EPX database.");
									actualDbQuery = epxDbQueryPool.getQuery();
								}
								actualDbQuery.setSql(sql);
								try {
									cursorResults = actualDbQuery.executeCursorQuery();
									if (cursorResults != null) {
										if (debugEnabled) System.out.println("RpcSql.processRequest:  populate JSON from results");
										boolean firstRow = true;
										int rowCount = 0;

										// Column names are read once. Each row is keyed by name,
										// so duplicate column names collapse to one key per row.
										for (int c = 0; c < cursorResults.getColumnCount(); c++) {
											columns.put(cursorResults.getColumnName(c));
										}

										while(cursorResults.next()){
											rowCount++;
											if (debugEnabled && (rowCount % 100 == 0)) System.out.println("Processing row: " +rowCount);
											if (debugEnabled && firstRow) System.out.println("RpcSql.processRequest:  populate result row");
											
											// each row maps column name to value:
											JSONObject row = new JSONObject();
											// The row is added before it is filled. The array
											// holds the same object, so the later puts appear in
											// the output.
											rows.put(row);
											for (int c = 0; c < cursorResults.getColumnCount(); c++) {
												if (debugEnabled && firstRow)
													System.out.println("RpcSql.processRequest:  column=" +cursorResults.getColumnName(c)+ "  value=" +cursorResults.getString(c));
												// If getString returns null, org.json's put removes
												// the key, so that column is absent from the row
												// rather than present as null.
												row.put(cursorResults.getColumnName(c), cursorResults.getString(c));
											}
											firstRow = false;
										}
										cursorResults.close();
									}

								} catch (Exception e) {
									System.out.println("RpcSql.processRequest:  Failed to execute main query sql: " + sql + ": " +e.getMessage());
									respMessage = "Failed to execute query " + queryName + ": " + e.getMessage();
									respStatus = "Failed";
									e.printStackTrace();
									if (cursorResults != null)
										cursorResults.close();
									actualDbQuery.close();
								}
								// Only a query borrowed from the EPX pool is returned here; the
								// EPIM query is freed after the outer branches.
								if (database != null && database.equals("EPX")) {
									if (debugEnabled) System.out.println("RpcSql.processRequest:  free EPX query");
									epxDbQueryPool.freeQuery(actualDbQuery);
								}
							} else {  // user not authorized to execute the query:
								respMessage = "User " + requestUserLogin+ " not authorized to execute query " +queryName+ ".";
								respStatus = "Failed";							
							}
						} else {  // no authorized groups configured for the query:
							respMessage = "No Groups including User " + requestUserLogin+ " are authorized to execute query " +queryName+ ".";
							respStatus = "Failed";
						}
					} else {  // query not found:
						respMessage = "SQL for query " + queryName+ " not defined.";
						respStatus = "Failed";						
					}
					if (debugEnabled) System.out.println("RpcSql.processRequest:  free EPIM query");
					dbQueryPool.freeQuery(dbQuery);
				} else {  // userLogin not defined:
					respMessage = "Required parameter userLogin not defined.";
					respStatus = "Failed";
				}
			} else {  // queryName not defined:
				respMessage = "Required parameter queryName not defined.";
				respStatus = "Failed";
			}
			
		} catch (Exception e) {
			System.out.println("RpcSql.processRequest:  Unexpected error with SQL query processing: " +e.getMessage());
			e.printStackTrace();
			respMessage = "Unexpected error with download: " +e.getMessage();
			respStatus = "Failed";
		}
		
		if (debugEnabled) System.out.println("RpcSql.processRequest:  respStatus=" + respStatus + "  respMessage=" + respMessage);
		
		// build response:
		JSONObject resp = new JSONObject();
		resp.put("message", respMessage);
		resp.put("columns", columns);
		resp.put("rows", rows);
		resp.put("status", respStatus);
		response = new JSONObject();
		// Always 200, even on failure; callers must check status inside Body. Body is a JSON
		// string, not a nested object.
		response.put("StatusCode", 200); 
		response.put("Body", resp.toString());
		
		return response;
	}

}
