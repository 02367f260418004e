/*
 * Answers POST by reading the whole body, counting the bytes and timing the read, then sleeping
 * for an optional delay before replying in plain text with the count, the read time and the delay.
 */
package uk.co.alrotro.wtm.http.handler.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReadAllServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		long startTime = System.currentTimeMillis();
		
		InputStream in = req.getInputStream();
		
		int count = 0;
		byte[] chunk = new byte[10240];
		
		int r = in.read(chunk);
		
		// read() returns -1 at the end of the stream, which ends the loop.
		while (r > 0)
		{
			count += r;
			r = in.read(chunk);
		}
		
		long endTime = System.currentTimeMillis();
		
		String[] pathParts = req.getRequestURI().split("/");
		int waitPeriod = 0;

		// The last path segment, if numeric, is a delay in ms before responding
		try
		{
			// For a URI ending /250 this sleeps 250 ms; a non-numeric last segment fails to parse
			// and leaves the delay at 0.
			waitPeriod = Integer.parseInt(pathParts[pathParts.length-1]);
			Thread.sleep(waitPeriod);
		}
		catch (Exception e)
		{
		}
		
		// Covers only the read, not the delay.
		long period = endTime - startTime;
		
		NumberFormat nf = NumberFormat.getInstance();
		
		res.setContentType("text/plain");
		res.getWriter().println(nf.format(count) + " bytes read");
		res.getWriter().println(nf.format(period) + " ms to read data");
		res.getWriter().println("Waited " + nf.format(waitPeriod) + " ms before returning response");
	}
}
