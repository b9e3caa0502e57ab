/*
 * Provides two static helpers. sha1 returns a hex digest of a string, and encryptTripleDesCBC
 * returns raw cipher bytes, which Base64.encodeBytes can turn into text.
 */
package com.dalbebex.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and encryption for the MyVoiceNation messages.
 */
public class Crypt {

	/** SHA-1 of the UTF-8 text, as 40 lower-case hex digits. */
	public static String sha1(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// For a Byte, %02x formats the unsigned value, so -1 becomes "ff". Each byte therefore
			// yields exactly two digits.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Triple DES in CBC mode with PKCS5 padding and a zero IV. The key is the 24 bytes of the
	 * given 24-character key.
	 */
	public static byte[] encryptTripleDesCBC(String data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		// Non-ASCII characters take several UTF-8 bytes, so a 24-character key is 24 bytes only
		// when it is ASCII.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "DESede"),
				new IvParameterSpec(new byte[8]));
		// PKCS5 padding always adds 1 to 8 bytes, so 5 bytes of data encrypt to 8 and 8 bytes
		// encrypt to 16.
		return cipher.doFinal(data.getBytes("UTF-8"));
	}
}
