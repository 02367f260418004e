/*
 * Fetches text either from a local file under a root directory or over HTTP(S), returning it as a
 * String or streaming it into a Writer. load chooses the path, getFile and getHttp copy characters
 * into a Writer and return a status, and their String-returning overloads buffer into a
 * StringWriter and return that text or the status. A status is "Y" on success and starts with "*"
 * on failure. Timeouts, the UTF-8 flag, the root directory and the JVM-wide default HTTPS socket
 * factory are static state shared by every call and thread.
 */
package net.brinovan.core.rules.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class HttpCall {
	
	/**
	 * When true, request bodies and responses are encoded and decoded as UTF-8 and the
	 * Content-Type defaults carry a utf-8 charset; when false, the platform default charset is
	 * used.
	 */
	private static boolean useUtf8 = true;
	
	static {
		// Redirect following is a static, JVM-wide HttpURLConnection setting, so this affects
		// every connection in the process, not just this class.
		HttpURLConnection.setFollowRedirects(true);
	}
	
	/**
	 * Prefixed verbatim to relative file names, so it must end with a separator: root "/tmp/" and
	 * "a.html" give "/tmp/a.html".
	 */
	private static String root = "/tmp/";
	
	/**
	 * Captured once at class load, before trustAll can replace the default, so defaultTrust can
	 * restore it later.
	 */
	private static SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

	/**
	 * Both values are milliseconds passed to HttpURLConnection; by that API, zero means no
	 * timeout.
	 */
	private static int connectTimeout = 10000;
	private static int fetchTimeout = 10000;
	
	public final static int getConnectTimeout() {
		return connectTimeout;
	}
	
	public final static void setConnectTimeout(int timeout) {
		connectTimeout = timeout;
	}
	
	public final static int getFetchTimeout() {
		return fetchTimeout;
	}
	
	public final static void setFetchTimeout(int timeout) {
		fetchTimeout = timeout;
	}
	
	
	public final static void setUTF8(boolean utf8) {
		useUtf8 = utf8;
	}
	
	/**
	 * A null argument is ignored, so the root can never become null and get "null" prepended to
	 * paths.
	 */
	public final static void setRoot(String url) {
		if (url != null)
			root = url;
	}
	
	/**
	 * Builds an SSL context from the trust managers of the platform's default algorithm with a
	 * null KeyStore, then installs its factory as the JVM-wide default for HTTPS connections
	 * opened afterwards. Any failure prints the stack trace and terminates the process.
	 */
	public static void trustAll() {
        try {
           TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
           tmf.init((java.security.KeyStore) null);
           TrustManager[] trustAllCerts = tmf.getTrustManagers();
           SSLContext sc = SSLContext.getInstance("SSL"); 
           sc.init(null, trustAllCerts, new java.security.SecureRandom()); 
           HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) { 
        	e.printStackTrace();
        	System.exit(1);
        } 
	}
	
	public static void defaultTrust() {
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
	}
	
	public final static String load(String url, boolean posting) {
		return load(url, root, posting, null);
	}
	
	public final static String load(String url, boolean posting, String moreinfo) {
		return load(url, root, posting, moreinfo);
	}
	
	public final static String load(String url, String rootdir, boolean posting) {
		return load(url, rootdir, posting, null);
	}
	
	/**
	 * Names with no slash or backslash are always treated as local files. With a separator, a
	 * parseable URL with the file protocol is reduced to its path, another protocol goes to
	 * getHttp, and an unparseable string such as "pages/a.html" stays local.
	 */
	public final static String load(String url, String rootdir, boolean posting, String moreinfo) {
		boolean islocal = true;
		if (url.indexOf("/") > -1 || url.indexOf("\\") > -1) {
			try {
				URL u = new URL(url);
				islocal = u.getProtocol().equalsIgnoreCase("file");
				if (islocal)
					url = u.getPath();
			} catch (MalformedURLException me) {
			}
		}
		return islocal ? getFile(url, rootdir) : getHttp(url, posting, moreinfo);
	}
	
	public final static String getFile(String url) {
		return getFile(url, root);
	}
	
	/**
	 * If getFile reports an error, the "*" status replaces any partial text copied before the
	 * failure.
	 */
	public final static String getFile(String url, String rootdir) {
		String res = null, ret = null;
		StringWriter outputStream = new StringWriter();
		res = getFile(url, rootdir, outputStream);
		ret = outputStream.toString();
		try {
			outputStream.close();
		} catch (IOException o) {
			return "*Output Stream String : "+ o;
		}
		if (res != null && res.startsWith("*"))
			ret = res;
		return ret;
	}
	
	public final static String getFile(String url, Writer outputStream) {
		return getFile(url, root, outputStream);
	}
	
	/**
	 * Accepts only relative names without ".." whose suffix occurs in the colon-separated list;
	 * the test is a substring search, and a name without a dot yields "####", which is rejected.
	 * Characters are copied one at a time, and the flush and close failures return immediately,
	 * overriding an earlier read error.
	 */
	public final static String getFile(String url, String rootdir, Writer outputStream) {
		if (url.indexOf("..") == -1 && !url.startsWith("/") && !url.startsWith("\\") && "html:htm:rul:rule:tmpl:tpl:tmp".indexOf(suffix(url)) != -1) {
			String path = rootdir + url;
			String result = "Y";
			BufferedReader inFile = null;
			try {
				inFile = new BufferedReader(new FileReader(path));
				for (int ch ; (inFile != null) && (ch = inFile.read()) != -1; outputStream.write(ch))
					;
			} catch(Exception f) {
				result = "*Exception : "+ f;
			} finally {
				try {
					outputStream.flush();
				} catch (Exception o2) {
					return "*Flushing Output Exception : "+ o2;
				}
				if (inFile != null) {
					try {
						inFile.close();
					} catch(Exception inclose) {
						return "*Closing Input Exception : "+ inclose;
					}
				}
			}			
			return result;
		}
		return "*SecurityException : File cannot be fetched";
	}
	
	public final static String getHttp(String url) {
		return getHttp(url, false, null);
	}
	
	public final static String getHttp(String url, boolean posting) {
		return getHttp(url, posting, null);
	}
	
	/**
	 * Same buffering pattern as getFile: the collected response text is returned unless the status
	 * starts with "*".
	 */
	public final static String getHttp(String url, boolean posting, String moreinfo) {
		String res = null, ret = null;
		StringWriter outputStream = new StringWriter();
		res = getHttp(url, outputStream, posting, moreinfo);
		ret = outputStream.toString();
		try {
			outputStream.close();
		} catch (IOException o) {
			return "*Output Stream String : "+ o;
		}
		if (res != null && res.startsWith("*"))
			ret = res;
		return ret;
	}
	
	/**
	 * moreinfo is a "|"-separated list. "compress=" takes one letter: y or b for both directions,
	 * o to send Accept-Encoding gzip, i to gzip the request body. "xml=y" and "soap=y" change the
	 * default Content-Type, and soap also sends an empty SOAPAction. Any other entry of exactly
	 * one "key:value" pair becomes a request header; values containing a colon split into three
	 * parts and are dropped.
	 */
	public final static String getHttp(String url, Writer outputStream, boolean posting, String moreinfo) {
		String result = "Y";
		HttpURLConnection con = null;
		Reader inStream = null;
		boolean acceptzipped = false, outzipped = false;
		boolean xml = false;
		boolean soap = false;
		Map<String, String> headers = null;
		if (moreinfo != null) {
			String [] l = moreinfo.split("\\|");
			for (int t = 0; t != l.length; t++) {
				if (l[t].startsWith("compress=")) {
					switch (l[t].charAt(9)) {
					case 'y': case 'Y':	case 'b': case 'B':
						acceptzipped = true;  outzipped = true;
						break;
					case 'o': case 'O':
						acceptzipped = true;
						break;
					case 'i': case 'I':
						outzipped = true;
						break;
					default:
						break;
					}
				} else if (l[t].startsWith("xml=") && (l[t].charAt(4) == 'y' || l[t].charAt(4) == 'Y')) {
					xml = true;
				} else if (l[t].startsWith("soap=") && (l[t].charAt(5) == 'y' || l[t].charAt(5) == 'Y')) {
					xml = true;
					soap = true;
				} else if (l[t].startsWith("form=") && (l[t].charAt(5) == 'y' || l[t].charAt(5) == 'Y')) {
					;
				} else {
					String [] m = l[t].split(":");
					if (m != null && m.length == 2) {
						if (headers == null)
							headers = new HashMap<String,String>();
						headers.put(m[0].trim(), m[1].trim());
					}
				}
			}
		}
		try {
			if (!posting) {
				URL urlobj = new URL(url);
				con = (HttpURLConnection) urlobj.openConnection();
				if (con != null) {
					con.setConnectTimeout(connectTimeout);
					con.setUseCaches(false);
					HttpURLConnection.setFollowRedirects(true);
					con.setReadTimeout(fetchTimeout);
					
					// Each default below is skipped if the caller supplied that header, and all
					// parsed headers are applied again afterwards, so caller headers always win.
					if (headers != null && headers.containsKey("Content-Type")) {
						con.setRequestProperty("Content-Type", headers.get("Content-Type"));
					} else if (useUtf8) {
						if (xml)
							con.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
						else
							con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=\"utf-8\"");
					} else {
						if (xml)
							con.setRequestProperty("Content-Type", "text/xml");
						else
							con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					}
					
					if (headers != null && headers.containsKey("SOAPAction")) {
						con.setRequestProperty("SOAPAction", headers.get("SOAPAction"));
					} else if (soap) {
						con.setRequestProperty("SOAPAction", "");
					}
					
					if (headers != null && headers.containsKey("Accept-Encoding")) {
						con.setRequestProperty("Accept-Encoding", headers.get("Accept-Encoding"));
					} else if (acceptzipped) {
						con.setRequestProperty("Accept-Encoding", "gzip");
					}
					
					if (headers != null) {
						for (String key : headers.keySet()) {
							con.setRequestProperty(key, headers.get(key));
						}
					}
					con.connect();
				} else {
					return "*Cannot open : "+ urlobj;
				}				
			} else {
				String encodeparms = null;
				int posq = url.indexOf('?');
				if (posq != -1) {
					encodeparms = url.substring(posq+1);
					url = url.substring(0, posq);
				}
				URL urlobj = new URL(url);
				con = (HttpURLConnection) urlobj.openConnection();
				if (con != null) {
					con.setRequestProperty("Content-Length" , Integer.toString((encodeparms == null ? "" : encodeparms).length()));
					if (headers != null && headers.containsKey("Content-Type")) {
						con.setRequestProperty("Content-Type", headers.get("Content-Type"));
					} else if (useUtf8) {
						if (xml)
							con.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
						else
							con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=\"utf-8\"");
					} else {
						if (xml)
							con.setRequestProperty("Content-Type", "text/xml");
						else
							con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					}
					if (headers != null && headers.containsKey("SOAPAction")) {
						con.setRequestProperty("SOAPAction", headers.get("SOAPAction"));
					} else if (soap)
						con.setRequestProperty("SOAPAction", "");
					if (headers != null && headers.containsKey("Accept-Encoding")) {
						con.setRequestProperty("Accept-Encoding", headers.get("Accept-Encoding"));
					} else if (acceptzipped)
						con.setRequestProperty("Accept-Encoding", "gzip");
					if (headers != null && headers.containsKey("Content-Encoding")) {
						con.setRequestProperty("Content-Encoding", headers.get("Content-Encoding"));
					} else if (outzipped)
						con.setRequestProperty("Content-Encoding", "gzip");
					con.setConnectTimeout(connectTimeout);
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					con.setDoInput(true);
					con.setDefaultUseCaches(false);
					con.setUseCaches(false);
					HttpURLConnection.setFollowRedirects(true);
					con.setReadTimeout(fetchTimeout);
					if (headers != null) {
						for (String key : headers.keySet()) {
							con.setRequestProperty(key, headers.get(key));
						}
					}
					con.connect();
					// The body is written only when the URL had a query part. Closing the writer
					// also finishes the gzip stream when compression is on.
					if (posq != -1) {
						OutputStreamWriter wr = null;
						try {
							OutputStream requestBody = con.getOutputStream();
							if (outzipped) requestBody = new GZIPOutputStream(requestBody);
							if (useUtf8)
								wr = new OutputStreamWriter(requestBody, "UTF8");
							else
								wr = new OutputStreamWriter(requestBody);
							wr.write(encodeparms == null ? "" : encodeparms);
						} finally {
							try {
								if (wr != null)
									wr.close();
							} catch (Exception q) {}
						}
					}
				} else {
					return "*Cannot open : "+ urlobj;
				}
			}
			InputStream theDocument = con.getInputStream();
			Map<String, List<String>> m = con.getHeaderFields();
			// Any Content-Encoding header in the response, whatever its value, causes the body to
			// be read through a gzip decoder.
			if (m != null && m.containsKey("Content-Encoding"))
				theDocument = new GZIPInputStream(theDocument);
			if (useUtf8)
				inStream = new BufferedReader(new InputStreamReader(theDocument, "UTF8"));
			else
				inStream = new BufferedReader(new InputStreamReader(theDocument));
			// failures while reading the body are reported without the response message
			try {
				for (int ch ; (inStream != null) && (ch = inStream.read()) != -1; outputStream.write(ch))
					;
			} catch(Exception readerr) {
				result = "*Exception : "+ readerr;
			}
		} catch(Exception f) {
			try {
				// con is still null if the URL failed to parse or open, so getResponseMessage then
				// throws and the inner catch reports that exception instead.
				result = "*Exception : "+ f.toString() + " : "+ con.getResponseMessage();
			} catch(Exception resperr) {
				result = "*Exception : "+ resperr;
			}
		} finally {
			try {
				// Flush and close failures return immediately, replacing any earlier status.
				outputStream.flush();
			} catch (Exception o2) {
				return "*Flushing Output Exception : "+ o2;
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch(Exception inclose) {
					return "*Closing Input Exception : "+ inclose;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the text after the last dot, e.g. "page.rule" gives "rule", or "####" when there is
	 * no dot.
	 */
	private static String suffix(String filename) {
		String n = "####";
		int pos = filename.lastIndexOf('.');
		if (pos != -1)
			n = filename.substring(pos+1);
		return n;
	}
	
}
