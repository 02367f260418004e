package net.brinovan.stacks.core.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests and their hex form, which names the files under media/.
 */
public class DigestTool {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * A fresh SHA-1 digest, so each caller has its own.
	 */
	public static MessageDigest getDigest() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lower case hex, two characters a byte.
	 */
	public static String bytesToHexString(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
			chars[i * 2 + 1] = HEX[bytes[i] & 0xf];
		}
		return new String(chars);
	}

	/**
	 * SHA-1 of the UTF-8 bytes of s.
	 */
	public static byte[] getSha1(String s) {
		try {
			return getDigest().digest(s.getBytes("utf8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String getSha1String(String s) {
		return bytesToHexString(getSha1(s));
	}
}
