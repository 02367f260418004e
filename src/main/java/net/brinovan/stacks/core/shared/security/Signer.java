package net.brinovan.stacks.core.shared.security;

import java.io.UnsupportedEncodingException;

import net.brinovan.stacks.core.shared.dto.HasFingerPrint;

/**
 * Signs plain text or an object's fingerprint with the group passphrase: the signature is the
 * lower case hex SHA-1 of the UTF-8 bytes of text + "|" + passphrase. Shared with the web client,
 * so the digest is computed here rather than with java.security.
 */
public class Signer {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String sign(HasFingerPrint item, String passphrase) {
		StringBuilder sb = new StringBuilder();
		item.fingerPrint(sb);
		return sign(sb.toString(), passphrase);
	}

	public static String sign(String raw, String passphrase) {
		try {
			return sha1Hex((raw + "|" + passphrase).getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * SHA-1 as FIPS 180-4 gives it.
	 */
	private static String sha1Hex(byte[] msg) {
		int[] h = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0 };
		// message, a 0x80 byte, zeros, then the bit length in the last 8 bytes of a 64 byte block
		int blocks = (msg.length + 8) / 64 + 1;
		byte[] padded = new byte[blocks * 64];
		System.arraycopy(msg, 0, padded, 0, msg.length);
		padded[msg.length] = (byte) 0x80;
		long bits = msg.length * 8L;
		for (int i = 0; i < 8; i++) {
			padded[padded.length - 1 - i] = (byte) (bits >>> (8 * i));
		}
		int[] w = new int[80];
		for (int b = 0; b < blocks; b++) {
			for (int t = 0; t < 16; t++) {
				int o = b * 64 + t * 4;
				w[t] = (padded[o] & 0xff) << 24 | (padded[o + 1] & 0xff) << 16 | (padded[o + 2] & 0xff) << 8 | (padded[o + 3] & 0xff);
			}
			for (int t = 16; t < 80; t++) {
				w[t] = rotl(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
			}
			int a = h[0], bb = h[1], c = h[2], d = h[3], e = h[4];
			for (int t = 0; t < 80; t++) {
				int f, k;
				if (t < 20) {
					f = (bb & c) | (~bb & d);
					k = 0x5A827999;
				} else if (t < 40) {
					f = bb ^ c ^ d;
					k = 0x6ED9EBA1;
				} else if (t < 60) {
					f = (bb & c) | (bb & d) | (c & d);
					k = 0x8F1BBCDC;
				} else {
					f = bb ^ c ^ d;
					k = 0xCA62C1D6;
				}
				int temp = rotl(a, 5) + f + e + k + w[t];
				e = d;
				d = c;
				c = rotl(bb, 30);
				bb = a;
				a = temp;
			}
			h[0] += a;
			h[1] += bb;
			h[2] += c;
			h[3] += d;
			h[4] += e;
		}
		StringBuilder hex = new StringBuilder(40);
		for (int v : h) {
			for (int s = 28; s >= 0; s -= 4) {
				hex.append(HEX[(v >>> s) & 0xf]);
			}
		}
		return hex.toString();
	}

	private static int rotl(int x, int n) {
		return (x << n) | (x >>> (32 - n));
	}
}
