// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.da;

import java.sql.Connection;
import org.hibernate.Session;

public class DataAccessHelper {
	public static Connection getCurrentConnection() { throw new UnsupportedOperationException("host stand-in"); }
	public static Session openSession() { throw new UnsupportedOperationException("host stand-in"); }
}
