package net.brinovan.stacks.core.io;

import java.io.IOException;

/**
 * Base64 in the standard alphabet, with padding and no line breaks.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Line breaks and other whitespace in s are skipped.
	 * @throws IOException when s is not base64
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
