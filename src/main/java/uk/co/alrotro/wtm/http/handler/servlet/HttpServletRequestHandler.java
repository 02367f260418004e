/*
 * Adapts an HttpServlet to the handler interface. Each request is wrapped in servlet request and
 * response objects, which are linked so that session creation can set a cookie. The request is
 * passed to service(). On an exception, a 500 page is written if the response is not yet
 * committed, and the exception is rethrown. Writer and stream are always closed afterwards. The
 * servlet config and session manager are static, so every instance shares one set of init
 * parameters and sessions. Calling configure on any instance changes them for all.
 */
package uk.co.alrotro.wtm.http.handler.servlet;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import uk.co.alrotro.wtm.common.Configurable;
import uk.co.alrotro.wtm.http.ConnectionHandler;
import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.handler.HttpError;
import uk.co.alrotro.wtm.http.handler.HttpRequestHandler;

public class HttpServletRequestHandler implements HttpRequestHandler, Configurable {
	private static final long serialVersionUID = 1l;
	private static final Logger log = Logger.getLogger(HttpServletRequestHandler.class.getName());
	/**
	 * Static, so init parameters set through configure on any instance are seen by every servlet
	 * and every request.
	 */
	private static ServletConfigImpl config = new ServletConfigImpl();
	private static HttpSessionManager sessionMan = new HttpSessionManager(config.getServletContext());
	private transient HttpServlet servlet;

	public HttpServletRequestHandler(Object obj) {
		if (!(obj instanceof HttpServlet)) {
			throw new IllegalArgumentException("HttpServlet expected");
		}
		this.servlet = (HttpServlet) obj;
		try {
			// An init failure is only logged; the handler is still constructed and will pass
			// requests to the servlet.
			this.servlet.init(config);
		} catch (Exception e) {
			log.log(Level.SEVERE, "Failed to create and initialise HttpServlet", e);
		}
	}

	public void handleRequest(HttpRequest req, InputStream in, OutputStream out) throws Exception {
		// A configured removeHeader init parameter strips that header from every request before
		// the servlet sees it.
		String removeHeader = config.getServletContext().getInitParameter("removeHeader");
		if (removeHeader != null) {
			log.warning("Removing header named: " + removeHeader);
			req.headers.remove(removeHeader);
		}

		HttpServletRequestImpl sreq = new HttpServletRequestImpl(req, in, sessionMan);
		HttpServletResponseImpl sres = new HttpServletResponseImpl(req, out);
		// The request needs its response before getSession(true), which writes the session cookie
		// through it.
		sreq.setHttpServletResponseImpl(sres);
		sreq.setAttribute(ConnectionHandler.class.getName(), req.connHandler);

		try {
			log.finer("Delegating request to HttpServlet: " + servlet.getClass().getName());
			servlet.service(sreq, sres);
		} catch (Exception ex) {
			// An error page is written only while nothing is committed; otherwise the client
			// already has part of a response and only the rethrow remains.
			if (!sres.isCommitted()) {
				HttpError error = new HttpError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "HttpServlet Exception", req, ex);
				error.handleRequest(req, in, out);
				((ServletOutputStreamImpl) sres.getOutputStream()).setCommited(true); // the error page is the response
			}
			throw ex;
		} finally {
			try {
				// The writer is closed before the stream so any characters it buffers are flushed
				// into the stream first. Each close swallows its own failure so the other still
				// runs.
				sres.getWriter().close();
			} catch (Exception e) {
			}
			try {
				sres.getOutputStream().close();
			} catch (Exception e) {
			}
		}
	}

	public String toString() {
		return servlet.toString();
	}

	public void configure(Map<String, String> options) {
		config.getServletContext().putInitParameters(options);
	}

	public Map<String, String> getConfiguration() {
		return config.getServletContext().getInitParameters();
	}
}
