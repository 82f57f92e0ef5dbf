/*
 * Checks that decrypt reverses encrypt and returns null, without throwing, for plain text, an
 * unknown value and a wrapped value that does not decrypt.
 */
package com.mitevan.services.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CryptoUtilityTest {

	@Test
	void decryptsItsCiphertextOnly() throws Exception {
		String encrypted = CryptoUtility.encrypt("s3cret");
		assertEquals("s3cret", CryptoUtility.decrypt(encrypted));
		assertNull(CryptoUtility.decrypt("s3cret"));
		assertNull(CryptoUtility.decrypt("notFound"));
		assertNull(CryptoUtility.decrypt("ENC(" + "A".repeat(40) + ")"));
	}
}
