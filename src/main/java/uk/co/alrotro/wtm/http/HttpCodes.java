/*
 * Keeps a static table from HTTP status code to reason phrase, filled from the codes.properties
 * resource beside this class when the class is first loaded and again on each reload call.
 * HttpResponse asks it for the phrase when a response is built from a bare code.
 */
package uk.co.alrotro.wtm.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.conf.SettingsFile;

public class HttpCodes {

	private static Map<Integer, String> codes = null;
    private static final Logger log = Logger.getLogger(SettingsFile.class.getName());
	
    static {
    	HttpCodes.reload();
    }
    
	private HttpCodes() {
	}

	/**
	 * Builds the new table to one side and swaps it in only after the whole resource has been
	 * read, so an IOException leaves the previous table in place. Lines starting with # and lines
	 * without = are skipped; a line "404=Not Found" maps 404 to "Not Found".
	 */
	public static void reload() {
		Map<Integer, String> newCodes = new HashMap<Integer, String>();
		BufferedReader reader = null;
		InputStream in = null;
		try {
			in = HttpCodes.class.getResourceAsStream("codes.properties");
			reader = new BufferedReader(new InputStreamReader(in, "ASCII"));
	 		String line = reader.readLine();
			while (line != null) {
				if (!line.startsWith("#")) {
					int idx = line.indexOf('=');
					if (idx > -1) {
						String codeString = line.substring(0, idx);
						String valueString = line.substring(idx + 1);
						newCodes.put(Integer.parseInt(codeString), valueString);
					}
				}
				line = reader.readLine();
			}
			codes = newCodes;
			
		} catch (IOException e) {
            log.log(Level.SEVERE, "Failed to load HTTP response codes", e);
		} finally {
			try {
			    if(reader != null) {
			        reader.close();
			    }
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Falls back to a fixed text for codes missing from the table, so a missing code yields that
	 * text rather than null.
	 */
	public static String getInfoForCode(Integer code) {
		String info = codes.get(code);
		if (info == null) {
			info = "Unknown response code";
		}
		return info;
	}
	
}
