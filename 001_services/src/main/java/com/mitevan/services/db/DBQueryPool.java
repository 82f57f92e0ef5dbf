/*
 * Hands out DBQuery objects that keep their connection open, reusing one whose entry is unlocked
 * before creating another. Each pool entry is a map holding the query under QUERY and a Boolean
 * under LOCKED; getQuery marks an entry locked and freeQuery unlocks it. Entries are never
 * removed, so the pool only grows. The password is decrypted once in the constructor and passed to
 * every new query.
 */
package com.mitevan.services.db;

import com.mitevan.services.util.CryptoUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class DBQueryPool {
	private ArrayList<HashMap<String, Object>> queryPool = new ArrayList<HashMap<String, Object>>();

	public static final String LOCKED = "locked";
	public static final String QUERY  = "query";

	protected String dbDriver       = null;
	protected String dbUrl          = null;
	protected String dbUserName     = null;
	protected String dbUserPassword = null;

	public DBQueryPool(String dbDriver, String dbUrl, String dbUserName, String dbUserPassword) {
		this.dbDriver = dbDriver;
		this.dbUrl = dbUrl;
		this.dbUserName = dbUserName;
		this.dbUserPassword = dbUserPassword;

		if (dbUserPassword == null || dbUserPassword.equalsIgnoreCase("notFound")) {
			// no stored password, so nothing to decrypt
			this.dbUserPassword = dbUserPassword;
		} else {
			// If decryption yields null, the value assigned above stays, so the undecrypted text
			// is used as the password.
			String decryptedPassword = CryptoUtility.decrypt(dbUserPassword) ;

			if( decryptedPassword != null) {
				this.dbUserPassword = decryptedPassword;
			} else {
				System.out.println("DBQueryPool: Failed to decrypt the password");
			}
		}
	}

	private synchronized DBQuery lockQuery() {
		DBQuery query = null;

		for (int i = 0; i < queryPool.size(); i++) {
			HashMap<String, Object> entry = queryPool.get(i);
			Boolean locked = (Boolean)entry.get(LOCKED);

			// Scans in order and takes the first free entry, setting its flag within the same
			// synchronized call so two threads cannot receive the same query.
			if (locked == false) {
				query = (DBQuery)entry.get(QUERY);
				entry.put(LOCKED, new Boolean(true));
				break;
			}

		}

		return query;
	}

	private synchronized void addQuery(DBQuery query) {
		if (query != null) {
			HashMap<String, Object> newEntry = new HashMap<String, Object> ();

			// New entries start locked because the caller that created the query is already using
			// it.
			newEntry.put(LOCKED, new Boolean(true));
			newEntry.put(QUERY, query);

			queryPool.add(newEntry);
		}
	}


	public DBQuery getQuery() {
		DBQuery query = lockQuery();

		if (query == null) {
			System.out.println("DBQueryPool.getQuery: adding query to pool(" + this +":" + queryPool.size() + ")");
			Thread.dumpStack();

			try {
				// The query starts with empty SQL and a retained connection, so its connection
				// survives between borrowers.
				query = new DBQuery(dbDriver, dbUrl, dbUserName, dbUserPassword, "");
				query.setRetainConnection(true);
			}
			catch (Exception e) { e.printStackTrace(); throw new RuntimeException("DBQueryPool.getQuery: failed to create query", e); }
			addQuery(query);
		}
		else {
			System.out.println("DBQueryPool.getQuery: re-using query from pool( " + this +":" + queryPool.size() + "): " + query);
		}

		return query;
	}

	public synchronized DBQuery freeQuery(DBQuery query) {
		if (query != null) {
			for (int i = 0; i < queryPool.size(); i++) {
				HashMap<String, Object> entry = queryPool.get(i);
				DBQuery entryQuery = (DBQuery)entry.get(QUERY);

				// DBQuery does not override equals, so this matches by identity; a query not in
				// the pool changes nothing.
				if (query.equals(entryQuery)) {
					entry.put(LOCKED, new Boolean(false));
					System.out.println("DBQueryPool.getQuery: returning query to pool(" + this +":" + queryPool.size() + " ): " + query);
					break;
				}
			}
		}

		// Always returns null, so assigning the result clears the caller's reference.
		return null;
	}
}
