/*
 * Relays GET and HEAD requests to one fixed URL, acting as a pass-through for a remote resource.
 * It opens a URLConnection and copies that resource's length, type and last-modified time into the
 * response headers. If the client's If-Modified-Since is not older than the resource at one-second
 * precision, it answers 304; otherwise it answers 200. For GET it then streams the body through a
 * fixed-size buffer. Any other method gets a 405 page from HttpError.
 */
package uk.co.alrotro.wtm.http.handler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import uk.co.alrotro.wtm.common.Headers;
import uk.co.alrotro.wtm.conf.Constants;
import uk.co.alrotro.wtm.conf.Settings;
import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.HttpResponse;

public class HttpURLStreamForwarder implements HttpRequestHandler {
	private static final long serialVersionUID = 1l;

	private final URL url;

	public HttpURLStreamForwarder(URL url) throws MalformedURLException {
		this(null, url);
	}

	public HttpURLStreamForwarder(String path, URL url) throws MalformedURLException {
		// A null URL is rejected here, so a handler never holds one; the path is only used as the
		// exception message.
		if (url == null) throw new MalformedURLException(path);
		this.url = url;
	}

	public void handleRequest(HttpRequest request, InputStream in, OutputStream out) throws IOException {
		if (url == null) throw new FileNotFoundException("URL not found");
		else if (!"GET".equals(request.method) && !"HEAD".equals(request.method)) {
			// HttpError writes the whole 405 response itself, so nothing else is written for this
			// request.
			HttpError error = new HttpError(HttpURLConnection.HTTP_BAD_METHOD, "Method not allowed", request);
			error.handleRequest(request, in, out);
		} else {
			URLConnection resConn = url.openConnection();
			// Timeouts must be set before the header getters below, because those getters open the
			// connection implicitly.
			resConn.setConnectTimeout(Settings.NODES_CONNECT_TIMEOUT);
			resConn.setReadTimeout(Settings.NODES_READ_WRITE_TIMEOUT);
			int len = resConn.getContentLength();
			String contentType = resConn.getContentType();
			long lastModified = resConn.getLastModified();

			String connection = "close";
			// The client's own Connection header is echoed back, so keep-alive or close follows
			// the request.
			if (request != null) connection = request.headers.getFirst("Connection");

			Headers responseHeaders = new Headers();
			responseHeaders.set("Server", Constants.HEADER_VALUE_SERVER);
			responseHeaders.setDate("Date", System.currentTimeMillis());
			responseHeaders.set("Connection", connection);

			if ("GET".equals(request.method) || "HEAD".equals(request.method)) {
				if (len >= 0) responseHeaders.set("Content-Length", "" + len);
				if (contentType != null) responseHeaders.set("Content-Type", contentType);
				if (lastModified > 0) responseHeaders.setDate("Last-Modified", lastModified);

				long ifModSince = request.headers.getFirstDate("If-Modified-Since");
				// HTTP dates carry whole seconds, so both sides are truncated to seconds:
				// last-modified 10999 ms and If-Modified-Since 10000 ms are both 10 s, giving 304.
				// A missing header returns -1 and skips this branch.
				if (ifModSince != -1 && lastModified / 1000L <= ifModSince / 1000L) {
					HttpResponse response = new HttpResponse(request, HttpURLConnection.HTTP_NOT_MODIFIED,
							responseHeaders);
					out.write(response.toString().getBytes("US-ASCII"));
					return;
				}
				HttpResponse response = new HttpResponse(request, HttpURLConnection.HTTP_OK, responseHeaders);
				// HEAD ends after this status line and these headers; only GET goes on to write a
				// body.
				out.write(response.toString().getBytes("US-ASCII"));
			}

			if ("GET".equals(request.method)) {
				InputStream resIn = null;
				try {
					resIn = resConn.getInputStream();
					byte[] buffer = new byte[Settings.NODES_RESPONSE_BUFFER_SIZE];
					int r;
					// Copies until read returns 0 or -1, writing only the r bytes filled on each
					// pass.
					for (r = resIn.read(buffer); r > 0; r = resIn.read(buffer))
						out.write(buffer, 0, r);
				} finally {
					try {
						resIn.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public String toString() {
		return String.valueOf(url);
	}
}
