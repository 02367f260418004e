/*
 * Presents an HttpRequest through the HttpServletRequest interface. Headers come from the
 * request's header map. Path and query come from splitting the URI at its first '?'. Socket
 * addresses and ports come from the connection handler. Parameters are parsed from the raw stream
 * on first use and cached. Sessions are found or created through the shared session manager, which
 * needs the response set by setHttpServletResponseImpl before a new session is made.
 * Authentication, dispatch, async and multipart calls throw NotImplementedException.
 */
package uk.co.alrotro.wtm.http.handler.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import uk.co.alrotro.wtm.http.HttpParameters;
import uk.co.alrotro.wtm.http.HttpRequest;

public class HttpServletRequestImpl implements HttpServletRequest {
	private String enc;
	private Map<String, String[]> parameters;
	private HttpSession session;
	private BufferedReader sreader;
	private HttpServletResponseImpl sres;
	/**
	 * Case-insensitive keys, so setAttribute("Key") and getAttribute("key") name the same
	 * attribute.
	 */
	private Map<String, Object> attributes = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	private final HttpRequest req;
	private final InputStream raw;
	private final HttpSessionManager sessionMan;
	private final ServletInputStreamImpl in;

	public HttpServletRequestImpl(HttpRequest req, InputStream raw, HttpSessionManager sessionMan) throws Exception {
		this.req = req;
		this.raw = raw;
		this.sessionMan = sessionMan;
		this.in = new ServletInputStreamImpl(raw);
	}

	public String getAuthType() {
		return null;
	}

	public String getContextPath() {
		// The context path comes from the shared contextPath init parameter and defaults to "".
		String contextPath = getServletContext().getInitParameter("contextPath");
		if (contextPath == null) {
			contextPath = "";
		}
		return contextPath;
	}

	public Cookie[] getCookies() {
		Cookie[] cookies = new Cookie[0];
		String cookieString = getHeader("Cookie");
		if (cookieString != null && cookieString.length() > 0) {
			// Array slots are filled in order only for pairs containing '='. With "a=1; b" the
			// array has length 2, holds cookie a=1 at index 0 and leaves index 1 null. "c=" gives
			// a null value.
			String[] nvps = cookieString.split(";");
			cookies = new Cookie[nvps.length];
			int i = 0;
			for (String nvp : nvps) {
				int idx = nvp.indexOf("=");
				if (idx > -1) {
					String name = nvp.substring(0, idx).trim();
					String value = null;
					if (idx < (nvp.length() - 1)) {
						value = nvp.substring(idx + 1).trim();
					}
					cookies[i++] = new Cookie(name, value);
				}
			}
		}
		return cookies;
	}

	public long getDateHeader(String name) {
		return req.headers.getFirstDate(name);
	}

	public String getHeader(String name) {
		return req.headers.getFirst(name);
	}

	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(req.headers.keySet());
	}

	public Enumeration<String> getHeaders(String name) {
		return Collections.enumeration(req.headers.get(name));
	}

	public int getIntHeader(String name) {
		String value = getHeader(name);
		// A missing header gives -1; a non-numeric value throws NumberFormatException.
		return value == null ? -1 : Integer.parseInt(value);
	}

	public String getMethod() {
		return req.method;
	}

	public String getPathInfo() {
		// Returns the URI without its query, the same value as getRequestURI: "/a/b?x=1" gives
		// "/a/b".
		int idx = req.uri.indexOf('?');
		return idx == -1 ? req.uri : req.uri.substring(0, idx);
	}

	public String getPathTranslated() {
		throw new NotImplementedException();
	}

	public String getQueryString() {
		int idx = req.uri.indexOf('?');
		// Everything after the first '?': "/a?x=1" gives "x=1", "/a?" gives "", and no '?' gives
		// null.
		return idx == -1 ? null : req.uri.substring(idx + 1);
	}

	public String getRemoteUser() {
		throw new NotImplementedException();
	}

	public String getRequestURI() {
		int idx = req.uri.indexOf('?');
		return idx == -1 ? req.uri : req.uri.substring(0, idx);
	}

	public StringBuffer getRequestURL() {
		StringBuffer r = new StringBuffer();
		String scheme = req.connHandler.getListener().getTrafficManager().getProtocol().toLowerCase() + "://";
		r.append(scheme);
		r.append(this.getHeader("host"));
		r.append(getRequestURI());
		return r;
	}

	public String getRequestedSessionId() {
		throw new NotImplementedException();
	}

	public String getServletPath() {
		return "";
	}

	public HttpSession getSession() {
		return getSession(true);
	}

	public HttpSession getSession(boolean create) {
		// The first resolved session is cached, so later calls return it without asking the
		// manager again.
		if (session != null) {
			return session;
		}
		String sessionId = sessionMan.getSessionId(this);
		session = sessionMan.getSession(sessionId);
		// With create false and no stored session for the id, null is returned and no cookie is
		// set.
		if (create && session == null) {
			// a new session takes a new id, never one that the client chose
			sessionId = sessionMan.setupCookie(this, sres);
			session = sessionMan.createSession(sessionId);
		}
		return session;
	}

	public Principal getUserPrincipal() {
		throw new NotImplementedException();
	}

	public boolean isRequestedSessionIdFromCookie() {
		throw new NotImplementedException();
	}

	public boolean isRequestedSessionIdFromURL() {
		throw new NotImplementedException();
	}

	public boolean isRequestedSessionIdFromUrl() {
		throw new NotImplementedException();
	}

	public boolean isRequestedSessionIdValid() {
		throw new NotImplementedException();
	}

	public boolean isUserInRole(String role) {
		throw new NotImplementedException();
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	public String getCharacterEncoding() {
		String s = null;
		String contentType = this.getContentType();
		if (contentType != null) {
			String tag = "charset=";
			int charsetIdx = contentType.indexOf(tag);
			// Takes everything after "charset=": "text/html; charset=UTF-8" gives "UTF-8". Without
			// a Content-Type or tag, the result is null.
			if (charsetIdx != -1) {
				s = contentType.substring(charsetIdx + tag.length());
			}
		}
		return s;
	}

	public int getContentLength() {
		String ls = getHeader("Content-Length");
		return ls == null ? -1 : Integer.parseInt(ls);
	}

	public String getContentType() {
		return getHeader("Content-Type");
	}

	public ServletInputStream getInputStream() throws IOException {
		// Wraps raw. getReader and parameter parsing are handed the same raw stream, so they share
		// the one request body.
		return in;
	}

	public String getLocalAddr() {
		return req.connHandler.getSocket().getLocalAddress().getHostAddress();
	}

	public String getLocalName() {
		return req.connHandler.getSocket().getLocalAddress().getHostName();
	}

	public int getLocalPort() {
		return req.connHandler.getSocket().getLocalPort();
	}

	public Locale getLocale() {
		// Always the JVM default locale; the Accept-Language header is not consulted.
		return Locale.getDefault();
	}

	public Enumeration<Locale> getLocales() {
		return Collections.enumeration(Arrays.asList(Locale.getAvailableLocales()));
	}

	public String getParameter(String name) {
		// Parsed from the request and raw stream once and cached; the four parameter getters share
		// this map.
		if (parameters == null) {
			parameters = HttpParameters.readParameters(req, raw);
		}
		// Only the first value of a repeated parameter is returned.
		return parameters.get(name) != null ? parameters.get(name)[0] : null;
	}

	public Map<String, String[]> getParameterMap() {
		if (parameters == null) {
			parameters = HttpParameters.readParameters(req, raw);
		}
		return parameters;
	}

	public Enumeration<String> getParameterNames() {
		if (parameters == null) {
			parameters = HttpParameters.readParameters(req, raw);
		}
		return Collections.enumeration(parameters.keySet());
	}

	public String[] getParameterValues(String name) {
		if (parameters == null) {
			parameters = HttpParameters.readParameters(req, raw);
		}
		return parameters.get(name);
	}

	public String getProtocol() {
		return req.version;
	}

	public BufferedReader getReader() throws IOException {
		if (sreader == null) {
			// The encoding comes from setCharacterEncoding first, then the Content-Type charset,
			// then "UTF8". The reader is built once, so setting an encoding after the first
			// getReader call does not change it.
			if (enc == null) {
				enc = getCharacterEncoding();
			}
			if (enc == null) {
				enc = "UTF8";
			}
			sreader = new BufferedReader(new InputStreamReader(raw, enc));
		}
		return sreader;
	}

	public String getRealPath(String path) {
		// The path argument is not used; the result is always the request URI without its query.
		return getRequestURI();
	}

	public String getRemoteAddr() {
		return req.connHandler.getSocket().getInetAddress().getHostAddress();
	}

	public String getRemoteHost() {
		return req.connHandler.getSocket().getInetAddress().getHostName();
	}

	public int getRemotePort() {
		return req.connHandler.getSocket().getPort();
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		throw new NotImplementedException();
	}

	public String getScheme() {
		return req.connHandler.getListener().getTrafficManager().getProtocol().toLowerCase();
	}

	public String getServerName() {
		// The server name is the socket's local host name, not the Host header.
		return getLocalName();
	}

	public int getServerPort() {
		return getLocalPort();
	}

	public boolean isSecure() {
		// True only when the listener's protocol, lowercased, is exactly "https".
		return getScheme().equals("https");
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
		this.enc = encoding;
	}

	public ServletContext getServletContext() {
		// This is the session manager's context, which HttpServletRequestHandler builds from its
		// static config, so init parameters are the shared ones.
		return sessionMan.getServletContext();
	}

	public AsyncContext getAsyncContext() {
		throw new NotImplementedException();
	}

	public DispatcherType getDispatcherType() {
		throw new NotImplementedException();
	}

	public boolean isAsyncStarted() {
		return false;
	}

	public boolean isAsyncSupported() {
		return false;
	}

	public AsyncContext startAsync() {
		throw new NotImplementedException();
	}

	public AsyncContext startAsync(ServletRequest request, ServletResponse response) {
		throw new NotImplementedException();
	}

	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
		throw new NotImplementedException();
	}

	public Part getPart(String name) throws IOException, IllegalStateException, ServletException {
		throw new NotImplementedException();
	}

	public Collection<Part> getParts() throws IOException, IllegalStateException, ServletException {
		throw new NotImplementedException();
	}

	public void login(String username, String password) throws ServletException {
		throw new NotImplementedException();
	}

	public void logout() throws ServletException {
		throw new NotImplementedException();
	}

	public void setHttpServletResponseImpl(HttpServletResponseImpl sres) {
		// Must be called before getSession(true), which passes this response to the session
		// manager to set the session cookie.
		this.sres = sres;
	}

	public HttpRequest getHttpRequest() {
		return req;
	}
}
