/*
 * Maps file paths and file contents to MIME content types using two tables read from classpath
 * resources beside this class. reload runs once from the static initialiser and reads extension
 * lists and hex signature patterns into fresh maps. It then assigns each map to its shared static
 * field, so a failed read leaves the previous table in place. getContentTypeFromFile tries the
 * path's extension first, then matches the file's first bytes, as an uppercase hex string, against
 * the signature patterns. Lookups that match nothing yield content/unknown.
 */
package uk.co.alrotro.wtm.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Mime {
	private static final String UNKNOWN_CONTENT_TYPE = "content/unknown";
	private static Map<String, String> mimeExtensions;
	private static Map<Pattern, String> mimeMagic;
	private static final Logger log = Logger.getLogger(Mime.class.getName());

	static {
		reload();
	}

	private Mime() {
	}

	public static void reload() {
		Map<String, String> newMime = new ConcurrentHashMap<String, String>();
		BufferedReader in = null;
		try {
			// Load mime type to extension mapping
			in = new BufferedReader(new InputStreamReader(Mime.class.getResourceAsStream("mime.properties"), "ASCII"));
			String line = in.readLine();
			while (line != null) {
				// Each line not starting with # has the form type=ext ext ...; every listed
				// extension maps to that type, and an extension listed on two lines keeps the type
				// of the later line.
				if (!line.startsWith("#")) {
					int idx = line.indexOf('=');
					if (idx > -1) {
						String type = line.substring(0, idx);
						String[] values = line.substring(idx + 1).split(" ");
						for (String value : values) {
							newMime.put(value, type);
						}
					}
				}
				line = in.readLine();
			}
			// Assigned only after the whole resource is read, so an IOException keeps the earlier
			// map.
			mimeExtensions = newMime;
		}
		catch (IOException e) {
			log.log(Level.SEVERE, "Failed to read mime.properties", e);
		}
		finally {
			try {
				in.close();
			}
			catch (Exception ignored) {
			}
		}

		// Load mime type to magic header recogniser mapping
		Map<Pattern, String> newMagic = new ConcurrentHashMap<Pattern, String>();
		try {
			in = new BufferedReader(new InputStreamReader(Mime.class.getResourceAsStream("mime-bin.properties"), "ASCII"));
			String line = in.readLine();
			while (line != null) {
				if (!line.startsWith("#")) {
					int idx = line.indexOf('=');
					if (idx > -1) {
						String type = line.substring(0, idx);
						// Spaces in the value are dropped before compiling; the result is a regex
						// searched for in the uppercase hex string built by toHex.
						newMagic.put(Pattern.compile(line.substring(idx + 1).replace(" ", "")), type);
					}
				}
				line = in.readLine();
			}
			mimeMagic = newMagic;
		}
		catch (IOException e) {
			log.log(Level.SEVERE, "Failed to read mime-bin.properties", e);
		}
		finally {
			try {
				in.close();
			}
			catch (Exception ignored) {
			}
		}
	}

	public static String getContentTypeFromFile(String name, File file) {
		// Initially assume contentType based on name
		String contentType = getContentTypeFromPath(file.getPath());
		// Content sniffing runs only when the extension gave no known type and the file is
		// readable, non-empty and not a directory.
		if ((contentType == null || contentType.equals(UNKNOWN_CONTENT_TYPE)) && file.canRead() && file.length() > 0 && !file.isDirectory()) {
			// Assume contentType still unknown - parse file header and compare with magic
			String header = readHeader(file, 100);
			if (null != header && header.length() > 0) {
				// A ConcurrentHashMap has no defined iteration order, so when several signatures
				// match, which type wins does not follow line order in mime-bin.properties.
				for (Map.Entry<Pattern, String> entry : mimeMagic.entrySet()) {
					if (entry.getKey().matcher(header).find()) {
						contentType = entry.getValue();
						break;
					}
				}
			}
		}

		return contentType;
	}

	/**
	 * @param file
	 * @param bytes
	 * @return hex string of the first bytes of the file, two characters per byte, or null if
	 *         the file could not be read
	 */
	private static String readHeader(File file, int bytes) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// Sized to the smaller of the request and the file: a 40-byte file with bytes=100
			// gives a 40-byte array and an 80-character hex string.
			byte[] data = new byte[(int) Math.min(bytes, file.length())];
			in.read(data);
			return toHex(data);
		}
		catch (IOException e) {
			log.log(Level.WARNING, "Failed to read file header to establish mime type", e);
		}
		finally {
			try {
				in.close();
			}
			catch (Exception ignored) {
			}
		}
		return null;
	}

	private static String toHex(byte[] bytes) {
		// Sign 1 reads the bytes as an unsigned magnitude, and the width of twice the length
		// zero-pads the result so leading zero bytes survive: {0x00, 0x1F} is 31 and formats as
		// 001F.
		BigInteger bi = new BigInteger(1, bytes);
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}

	public static String getContentTypeFromPath(String path) {
		String contentType;

		// The last dot anywhere in the path is used, so archive.tar.gz yields .gz, while a dot
		// only in a directory name, as in dir.v1/readme, yields v1/readme, which finds no entry.
		int idx = path.lastIndexOf('.');
		if (idx >= 0) {
			contentType = getContentTypeFromExtension(path.substring(idx));
		}
		else {
			contentType = UNKNOWN_CONTENT_TYPE;
		}

		return contentType;
	}

	public static String getContentTypeFromExtension(String extension) {
		// All leading dots are stripped, so .png and ..png both look up png; the lookup is
		// case-sensitive.
		while (extension.startsWith(".")) {
			extension = extension.substring(1);
		}

		String contentType = mimeExtensions.get(extension);
		if (contentType == null) {
			contentType = UNKNOWN_CONTENT_TYPE;
		}

		return contentType;
	}

	/**
	 * Prints the type detected for one fixed file path.
	 */
	public static void main(String[] args) {
		File file = new File("/Users/example/Downloads/videoplayback");
		System.out.println(getContentTypeFromFile(file.getName(), file));
	}
}
