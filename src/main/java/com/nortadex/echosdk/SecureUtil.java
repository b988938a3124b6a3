/*
 * Holds the two steps behind request signatures: hashing bytes and turning the resulting hash
 * bytes into text.
 */
package com.nortadex.echosdk;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The digest and encoding of the request signature (EchossManager.signParams).
 */
class SecureUtil {

	/** A new digest on each call, the one getSignatureHash takes. */
	static MessageDigest getDigest() {
		try {
			return MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {
			// Wraps the checked exception so that callers need no throws clause, and a runtime
			// without SHA stops signing here.
			throw new IllegalStateException(e);
		}
	}

	/** Base64 without line breaks: the value goes into a form field. */
	static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
