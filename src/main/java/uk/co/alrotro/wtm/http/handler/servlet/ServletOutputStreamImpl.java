package uk.co.alrotro.wtm.http.handler.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;

import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.HttpResponse;
import uk.co.alrotro.wtm.io.ChunkedOutputStream;
import uk.co.alrotro.wtm.io.LengthRestrictedOutputStream;

public class ServletOutputStreamImpl extends ServletOutputStream
{
	private static final Logger log = Logger.getLogger(ServletOutputStreamImpl.class.getName());
	private boolean commited;
	private OutputStream out;
	private HttpRequest req;
	private HttpResponse res;

	public ServletOutputStreamImpl(HttpRequest req, HttpResponse res, OutputStream out)
	{
		this.out = out;
		this.req = req;
		this.res = res;
	}
	@Override public void write(int b) throws IOException
	{
		if (! isCommitted())
			flushBuffer(false);

		this.out.write(b);
	}
	@Override public void write(byte[] buffer, int start, int len) throws IOException
	{
		if (! isCommitted())
			flushBuffer(false);

		this.out.write(buffer, start, len);
	}
	@Override public void flush() throws IOException
	{
		if (! isCommitted())
			flushBuffer(false);
		else
			this.out.flush();
	}
	public void setCommited(boolean commited)
	{
		this.commited = commited;
	}
	public boolean isCommitted()
	{
		return this.commited;
	}
	public void flushBuffer(boolean done) throws IOException
	{
		String clientConnAction = req.headers.getFirst("Connection");
		String serverConnAction = res.headers.getFirst("Connection");
		
		boolean clientCanKeepAlive = "Keep-Alive".equalsIgnoreCase(clientConnAction);
		boolean serverWantsClose = "close".equalsIgnoreCase(serverConnAction);
		boolean contentLengthKnown = res.headers.getFirst("Content-Length") != null ? true : false;
		
		// Closed before any body was written, so the body is empty (204 and 304 never have one)
		if (done && ! contentLengthKnown && res.code != 204 && res.code != 304)
		{
			res.headers.set("Content-Length", "0");
			contentLengthKnown = true;
		}
		
		// Force the server to respond with close if the length is not known
		if ("HTTP/1.0".equals(req.version) && ! serverWantsClose)
		{
			if (clientCanKeepAlive && contentLengthKnown)
				res.headers.set("Connection", "Keep-Alive");
			else
				res.headers.set("Connection", "close");
		}
		
		// If this is the last response, don't wrap the stream
		if (done)
		{
			out.write(res.toString().getBytes("ASCII"));
		}
		else
		{
    	boolean doChunking = false;
    	long length = -1;
    	
			if (contentLengthKnown)
			{
				// Get the length of the stream to write (if it has been set)
				length = Long.parseLong(res.headers.getFirst("Content-Length"));
			}
   		else
   		// If HTTP version is 1.0, just leave open, and close at the end
			if (! "HTTP/1.0".equals(req.version) && ! serverWantsClose)
			{
				// Otherwise, use chunked encoding
				res.headers.set("Transfer-Encoding", "chunked");
				doChunking = true;
			}

			// Write the header to the client
			if (log.isLoggable(Level.FINEST))
				log.finest("Returning servlet response: \r\n" + res);

			out.write(res.toString().getBytes("ASCII"));

			// Wrap the output stream if necessary
			if (length > 0)
				out = new LengthRestrictedOutputStream(out, length);
			else if (doChunking)
				out = new ChunkedOutputStream(out);
		}
		
		setCommited(true);
	}
	@Override public void close() throws IOException
	{
		if (! isCommitted())
			flushBuffer(true);

		String serverConnAction = res.headers.getFirst("Connection");
		
		// Use Connection header here, because it is set if the content length is unknown
		if ("close".equalsIgnoreCase(serverConnAction))
		{
			out.close();
		}
		else
		{
			// Flush any ChunkedOutputStream (only written to if Connection was not explicitly close)
			if (out instanceof ChunkedOutputStream)
				((ChunkedOutputStream) out).finish();

			// Flush here to be sure!
			out.flush();
		}
	}
}
