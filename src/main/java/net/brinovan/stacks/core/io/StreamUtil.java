package net.brinovan.stacks.core.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility methods associated with IO streams.
 * 
 *
 */
public class StreamUtil {

	/**
	 * Reads all of the bytes from an InputStream into a byte array.
	 * @param in
	 * @return byte array containing data
	 * @throws IOException on failure
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The chunk size affects only how many reads are made, not the result.
		byte buffer[] = new byte[4096];
		// Stops at -1. The stream is left open, so the caller still owns it.
		for (int r = in.read(buffer); r > 0; r = in.read(buffer)) {
			bout.write(buffer, 0, r);
		}
		return bout.toByteArray();
	}
}
