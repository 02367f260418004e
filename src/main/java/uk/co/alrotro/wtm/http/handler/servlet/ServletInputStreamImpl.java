/*
 * Adapts a plain InputStream to the ServletInputStream type by passing single reads, bulk reads
 * and available straight to the wrapped stream.
 */
package uk.co.alrotro.wtm.http.handler.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * Gives a servlet the request body that follows the request head.
 */
public class ServletInputStreamImpl extends ServletInputStream
{
	private final InputStream in;

	public ServletInputStreamImpl(InputStream in)
	{
		this.in = in;
	}
	@Override public int read() throws IOException
	{
		return this.in.read();
	}
	@Override public int read(byte[] buffer, int start, int len) throws IOException
	{
		// Returns whatever the wrapped stream returns, including -1 at its end; nothing is counted
		// or limited here.
		return this.in.read(buffer, start, len);
	}
	@Override public int available() throws IOException
	{
		return this.in.available();
	}
}
