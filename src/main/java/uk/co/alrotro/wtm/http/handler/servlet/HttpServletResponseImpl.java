/*
 * Presents the servlet response interface over an HttpResponse that holds status code, reason
 * phrase and headers, and writes the body through a ServletOutputStreamImpl onto the raw
 * connection stream. Header and status setters change the HttpResponse only until that stream
 * reports itself committed. The stream commits on its first write, flush or close, or after
 * sendError or sendRedirect hand the whole reply to another handler that writes straight to the
 * raw stream. The constructor must build the HttpResponse before calling reset() and the stream
 * after it.
 */
package uk.co.alrotro.wtm.http.handler.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import uk.co.alrotro.wtm.common.RFC822Date;
import uk.co.alrotro.wtm.conf.Constants;
import uk.co.alrotro.wtm.http.HttpCodes;
import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.HttpResponse;
import uk.co.alrotro.wtm.http.handler.HttpError;
import uk.co.alrotro.wtm.http.handler.HttpRedirect;
import uk.co.alrotro.wtm.http.handler.HttpRequestHandler;

public class HttpServletResponseImpl implements HttpServletResponse
{
	/**
	 * Created on the first getWriter() call and then reused; once it exists, flushBuffer() flushes
	 * it instead of the stream.
	 */
	private PrintWriter sprinter;
	/**
	 * Charset for the writer, read only when the writer is first made, so a later change does not
	 * reach a writer that already exists.
	 */
	private String enc = "utf8";
	private final HttpRequest req;
	/**
	 * The connection stream, shared by the output stream wrapper and by any handler that
	 * delegate() runs.
	 */
	private final OutputStream raw;
	private final HttpResponse res;
	/**
	 * Owns the commit flag that the setters consult.
	 */
	private final ServletOutputStreamImpl out;

	public HttpServletResponseImpl(HttpRequest req, OutputStream raw) throws Exception
	{
		this.req = req;
		this.raw = raw;
		this.res = new HttpResponse(req);
		
		// Fills in 200 OK and the default headers; out is still null at this point, which
		// isCommitted() allows for.
		reset();
		
		this.out = new ServletOutputStreamImpl(req, this.res, this.raw);
	}
	/**
	 * Builds a Set-Cookie value from the name, the value and whichever of Domain, Path, Expires
	 * and Secure are present; a null or empty value gives just "name=". Because it goes through
	 * addHeader, it throws IllegalStateException once the response is committed.
	 */
	@Override public void addCookie(Cookie cookie)
	{
		StringBuilder cookieText = new StringBuilder();
		cookieText.append(cookie.getName());
		cookieText.append("=");
		
		if (cookie.getValue() != null && cookie.getValue().length() > 0)
			cookieText.append(cookie.getValue());
		
		if (cookie.getDomain() != null)
		{
			cookieText.append("; Domain=");
			cookieText.append(cookie.getDomain());
		}
		if (cookie.getPath() != null)
		{
			cookieText.append("; Path=");
			cookieText.append(cookie.getPath());
		}
		// A max age of -1 leaves out Expires, so no expiry is sent; 0 gives an expiry of now.
		if (cookie.getMaxAge() != -1)
		{
			cookieText.append("; Expires=");
			// The 1000L makes the product a long, so even the largest int max age fits; for
			// example 3600 seconds gives now plus 3,600,000 ms.
			long expiry = System.currentTimeMillis() + cookie.getMaxAge() * 1000L;
			cookieText.append(RFC822Date.formatCookieDate(expiry));
		}
		if (cookie.getSecure())
			cookieText.append("; Secure");
		
		addHeader("Set-Cookie", cookieText.toString());
	}
	@Override public void addDateHeader(String name, long value)
	{
		checkNotCommited();
		res.headers.setDate(name, value);
	}
	@Override public void addHeader(String name, String value)
	{
		checkNotCommited();
		res.headers.add(name, value);
	}
	@Override public void addIntHeader(String name, int value)
	{
		checkNotCommited();
		res.headers.add(name, ""+value);
	}
	/**
	 * True when the header map holds any entry for the name.
	 */
	@Override public boolean containsHeader(String name)
	{
		return res.headers.get(name) != null;
	}
	@Override public String encodeRedirectURL(String url)
	{
		throw new NotImplementedException();
	}
	@Override public String encodeRedirectUrl(String url)
	{
		throw new NotImplementedException();
	}
	@Override public String encodeURL(String url)
	{
		throw new NotImplementedException();
	}
	@Override public String encodeUrl(String url)
	{
		throw new NotImplementedException();
	}
	@Override public void sendError(int code) throws IOException
	{
		// Uses the same message whatever the code.
		sendError(code, "Server error");
	}
	@Override public void sendError(int code, String message) throws IOException
	{
		// The error handler is given the headers set so far, and delegate() lets it write the
		// reply to the raw stream.
		delegate(new HttpError(code, message, res.headers, null, null));
	}
	@Override public void sendRedirect(String location) throws IOException
	{
		delegate(new HttpRedirect(location, res.headers));
	}
	@Override public void setDateHeader(String name, long value)
	{
		checkNotCommited();
		res.headers.setDate(name, value);
	}
	@Override public void setHeader(String name, String value)
	{
		checkNotCommited();
		res.headers.set(name, value);
	}
	@Override public void setIntHeader(String name, int value)
	{
		checkNotCommited();
		res.headers.set(name, ""+value);
	}
	@Override public void setStatus(int code)
	{
		checkNotCommited();
		// The reason phrase is looked up from the code, so the two stay in step.
		res.code = code;
		res.info = HttpCodes.getInfoForCode(code);
	}
	@SuppressWarnings("deprecation")
	@Override public void setStatus(int code, String info)
	{
		checkNotCommited();
		res.code = code;
		res.info = info;
	}
	@Override public void flushBuffer() throws IOException
	{
		// flushing writes the head first if it is not yet sent, which commits the response
		if (this.sprinter != null)
			this.sprinter.flush();
		else
			this.out.flush();
	}
	/**
	 * Reports no buffer, because the first write to the stream sends the head at once.
	 */
	@Override public int getBufferSize()
	{
		return 0;
	}
	@Override public String getCharacterEncoding()
	{
		return enc;
	}
	@Override public String getContentType()
	{
		return res.headers.getFirst("Content-Type");
	}
	@Override public Locale getLocale()
	{
		// Always the JVM default; the response holds no locale of its own.
		return Locale.getDefault();
	}
	@Override public ServletOutputStream getOutputStream() throws IOException
	{
		return out;
	}
	/**
	 * The writer and getOutputStream() both write through the same stream, but the writer keeps
	 * characters in its own buffer until it is flushed.
	 */
	@Override public PrintWriter getWriter() throws IOException
	{
		if (this.sprinter == null)
			this.sprinter = new PrintWriter(new OutputStreamWriter(out, enc));
		
		return this.sprinter;
	}
	@Override public boolean isCommitted()
	{
		// The output stream is not yet assigned while the constructor calls reset()
		return out == null ? false : out.isCommitted();
	}
	/**
	 * Throws once committed. It drops every header set so far, including cookies and content type,
	 * and then puts back the defaults.
	 */
	@Override public void reset()
	{
		checkNotCommited();
		
		// One timestamp feeds both Date and X-WTM-Millis so the two headers agree; for example,
		// 1,000,000 ms gives an X-WTM-Millis value of 1000000.
		long millis = System.currentTimeMillis();
		
		res.code = 200;
		res.info = "OK";
		res.headers.clear();

		res.headers.setDate("Date", millis);
		res.headers.set("Server", Constants.HEADER_SERVER_NAME);
			
		// Records the name of the thread that built the response.
		res.headers.set("X-WTM-Thread", Thread.currentThread().getName());
		res.headers.set("X-WTM-Millis", String.valueOf(millis));
	}
	@Override public void resetBuffer()
	{
		throw new NotImplementedException();
	}
	@Override public void setBufferSize(int size)
	{
		throw new NotImplementedException();
	}
	@Override public void setCharacterEncoding(String charset)
	{
		checkNotCommited();
		
		// Takes effect on output only if it is set before getWriter() is first called.
		enc = charset;
	}
	@Override public void setContentLength(int len)
	{
		// Goes through setHeader, so it throws once committed; when the stream sends the head, it
		// reads this header to choose a fixed-length body over chunking.
		setHeader("Content-Length", "" + len);
	}
	@Override public void setContentType(String type)
	{
		setHeader("Content-Type", type);
	}
	@Override public void setLocale(Locale loc)
	{
		throw new NotImplementedException();
	}
	/**
	 * Hands the whole reply to a request handler that writes to the raw stream, passing null as
	 * its second argument, then marks the stream committed so later setters throw. Any failure
	 * comes back as an IOException whose cause is the original exception, and the stream is then
	 * left uncommitted.
	 */
	private void delegate(final HttpRequestHandler handler) throws IOException
	{
		checkNotCommited();
		
		try
		{
			handler.handleRequest(req, null, raw);
			
			this.out.setCommited(true);
		}
		catch (Exception ex)
		{
			IOException ioe = new IOException("Delegation failed");
			ioe.initCause(ex);
			throw ioe;
		}
	}
	/**
	 * Guard used by the header, status, encoding and reset methods.
	 */
	private void checkNotCommited() throws IllegalStateException
	{
		if (isCommitted())
			throw new IllegalStateException("HttpResponse already commited");
	}
	@Override public String getHeader(String name)
	{
		return res.headers.getFirst(name);
	}
	@Override public Collection<String> getHeaderNames()
	{
		return res.headers.keySet();
	}
	@Override public Collection<String> getHeaders(String name)
	{
		// Returns whatever the header map holds for the name; containsHeader() treats a null
		// result as absent.
		return res.headers.get(name);
	}
	@Override public int getStatus()
	{
		return res.code;
	}
	/**
	 * Exposes the HttpResponse with the status and headers built here.
	 */
	public HttpResponse getResponse()
	{
		return res;
	}
}
