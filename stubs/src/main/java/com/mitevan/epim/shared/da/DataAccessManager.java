// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.da;

import java.sql.Connection;

public class DataAccessManager {
	public static Connection getPooledDBConnection() { return DataAccessHelper.getCurrentConnection(); }
}
