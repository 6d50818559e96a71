/*
 * Computes hex digests of the string given at construction; sha512 and sha256 both delegate to
 * hash with an algorithm name.
 */
package ru.selnevia.android.util.security;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Our crypto hash functions
public class Hash {
	private final String mInput;

	public Hash(String input) {
		this.mInput = input;
	}

	private String hash(String algorithm) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
			byte[] bytes = mInput.getBytes();
			messageDigest.update(bytes, 0, bytes.length);
			// Signum 1 keeps the digest positive, and toString(16) drops leading zeros, so the hex
			// may be shorter than twice the digest length.
			String rvalue = new BigInteger(1, messageDigest.digest()).toString(16);
			return rvalue;
		} catch (NoSuchAlgorithmException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	public String sha512() {
		return hash("SHA-512");
	}

	public String sha256() {
		return hash("SHA-256");
	}
}
