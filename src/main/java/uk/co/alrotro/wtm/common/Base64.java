package uk.co.alrotro.wtm.common;

/**
 * Base64 encoding (RFC 4648, with padding and no line breaks).
 */
public class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
