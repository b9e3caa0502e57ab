/*
 * Encodes bytes as text with java.util.Base64's standard alphabet and padding.
 */
package com.dalbebex.util;

/**
 * Base64 encoding for the MyVoiceNation messages.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
