// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.edc.ebis.api;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import stubs.HostDb;

public class SessionHelper {
	private static final SessionHelper instance = new SessionHelper();

	public static SessionHelper getInstance() { return instance; }

	// A session for an S_USER login whose PSWD is empty or the SHA-256 (hex) of the password; null when the login fails.
	public Session createSession(String serverName, String userName, String userPassword, boolean reuse) {
		try {
			String hash = String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(userPassword.getBytes(StandardCharsets.UTF_8))));
			Object userId = HostDb.value("epx", "select USER_ID from S_USER where LOGIN = ? and (PSWD is null or upper(PSWD) = ?) and coalesce(DELETED_IND, 0) = 0", userName, hash);
			return userId == null ? null : new Session(((Number) userId).intValue());
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
