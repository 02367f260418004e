/*
 * Collects request parameters from an application/x-www-form-urlencoded POST body and from the URI
 * query string into one map of name to values. The body is read first and the query string is
 * appended after it, so for a repeated name the body values come ahead of the query values. Each
 * value is URL-decoded as UTF-8, while names are kept as they arrive.
 */
package uk.co.alrotro.wtm.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpParameters {
	
	/**
	 * Upper bound on a declared Content-Length, 16 MiB; a larger value raises
	 * IllegalArgumentException, which this class does not catch.
	 */
	private final static int MAX_HTTP_FORM_POST_SIZE = 16777216;
	private static final Logger log = Logger.getLogger(HttpParameters.class.getName());

	public static Map<String, String[]> readParameters(HttpRequest req, InputStream in) {
		Map<String, String[]> parameters = new HashMap<String, String[]>();
		boolean isPostedData = false;
		String encoding = "utf8";

		// Parameters come from the urlencoded POST body and from the query string

		String contentType = req.headers.getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			isPostedData = true;
			// Without a length the body is not read at all, since the reader below sizes its
			// buffer from this header.
			if (req.headers.getFirst("Content-Length") == null) {
				log.warning("Parameter data posted to HttpServlet with no content length");
				isPostedData = false;
			}
		}

		StringBuilder para = new StringBuilder();
		// Read form data
		if (isPostedData) {
			try {
				int len = Integer.parseInt(req.headers.getFirst("Content-Length"));
				if (len > MAX_HTTP_FORM_POST_SIZE) {
					throw new IllegalArgumentException("HTTP form POST too large");
				}

				byte[] content = new byte[len];
				int i = 0;
				int r;
				// Reads until len bytes have arrived or read returns 0 or -1, because a stream may
				// deliver the body in several chunks; a short body is kept and only logged.
				for (r = in.read(content, i, len-i); r > 0; r = in.read(content, i, len-i)) {
					i += r;
					if (i >= len) {
						break;
					}
				}
				if (i !=len) {
					log.warning("Posted form data did not match Content-Length");
				}
				log.fine("Form-data: " + new String(content, 0, i, "US-ASCII"));
				para.append(new String(content, 0, i, "US-ASCII"));
			} catch (IOException e) {
			    log.log(Level.WARNING, "Failed to read form post", e);
			}
		}

		// Separate the form data from the query string
		para.append("&").append(getQueryString(req));

		// Decode each key=value pair, collecting repeated keys into one array

		StringTokenizer t = new StringTokenizer(para.toString(),"&");

		// For body "a=1&b=2" and query "a=3" the joined string is "a=1&b=2&a=3", giving a=[1,3]
		// and b=[2]; StringTokenizer skips empty tokens, so an empty body adds no empty pair.
		while (t.hasMoreTokens()) {

			String pair = t.nextToken();
			int idx = pair.indexOf("=");

			// Needs a non-empty name before =, so pairs such as "=x" or "flag" are dropped.
			if (idx > 0) {
				String key = pair.substring(0,idx);
				String value; 

				try {
					value = URLDecoder.decode(pair.substring(idx+1),encoding);				
				} catch (UnsupportedEncodingException ex) {
					log.severe(ex.getMessage());
					value = pair.substring(idx+1);
				}

				String[] existingValues = parameters.get(key);
				String[] values;

				// A repeated name gets a copy of its array one slot longer, which keeps the values
				// in arrival order.
				if (existingValues == null) {
					values = new String[] { value }; 
				} else {
					values = new String[existingValues.length+1];
					System.arraycopy(existingValues,0,values,0,existingValues.length);
					values[existingValues.length] = value;
				}

				parameters.put(key,values);
			}
		}			
		return parameters;			
	}
	
	/**
	 * Returns everything after the first ?, or null when the URI has none.
	 */
	public static String getQueryString(HttpRequest req) {
		int idx = req.uri.indexOf('?');
		return (idx == -1) ? null : req.uri.substring(idx+1);
	}
	
    
}
