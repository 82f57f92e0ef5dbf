/*
 * Encrypts and decrypts settings values in the ENC(...) form with AES-GCM. encrypt prepends a
 * random IV to the ciphertext and tag, Base64-encodes the whole and wraps it. decrypt reverses
 * those steps and returns null, not an exception, for anything unwrapped, malformed or failing the
 * tag check.
 */
package com.mitevan.services.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Passwords in the settings: "ENC(" + Base64(iv + AES/GCM ciphertext) + ")".
 * Make one with: java -cp services.jar com.mitevan.services.util.CryptoUtility PASSWORD
 */
public class CryptoUtility {
	private static final String PREFIX = "ENC(";
	private static final String SUFFIX = ")";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	/**
	 * decrypt takes the first 12 decoded bytes as the IV, so both methods must agree on this
	 * length.
	 */
	private static final int IV_LENGTH = 12;
	private static final SecretKeySpec KEY = new SecretKeySpec("MitevanServices!".getBytes(StandardCharsets.UTF_8), "AES");

	private CryptoUtility() {
	}

	/**
	 * Returns the plain text of a value made by encrypt, or null when the value is not such a ciphertext.
	 */
	public static String decrypt(String encrypted) {
		if (encrypted == null || !encrypted.startsWith(PREFIX) || !encrypted.endsWith(SUFFIX)) {
			return null;
		}
		try {
			byte[] data = Base64.getDecoder().decode(encrypted.substring(PREFIX.length(), encrypted.length() - SUFFIX.length()));
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// 128 is the tag length in bits, matching encrypt; a changed value fails the tag check
			// in doFinal and ends in the catch.
			cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, data, 0, IV_LENGTH));
			// Example: 5 plain bytes give 12 IV + 5 + 16 tag = 33 decoded bytes, and doFinal reads
			// the last 21.
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception e) {
			System.out.println("CryptoUtility.decrypt: not a valid encrypted value: " + e.getMessage());
			return null;
		}
	}

	public static String encrypt(String plain) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV per call means the same password encrypts to a different string each time.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] data = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, data, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
		return PREFIX + Base64.getEncoder().encodeToString(data) + SUFFIX;
	}

	public static void main(String[] args) throws Exception {
		System.out.println(encrypt(args[0]));
	}
}
