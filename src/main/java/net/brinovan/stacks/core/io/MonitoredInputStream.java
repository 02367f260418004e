package net.brinovan.stacks.core.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an InputStream and provides a ReadMonitor facility to allow the
 * number of bytes read to be tallied.
 * 
 *
 */
public class MonitoredInputStream extends InputStream {

	private ReadMonitor monitor;
	private InputStream in;
	
	public MonitoredInputStream(InputStream in) {
		this.in = in;
	}
	
	public void setReadMonitor(ReadMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public int read() throws IOException {
		int r = in.read();
		// A read of -1 marks end of stream and is not counted. A null monitor means nothing is
		// tallied, and the monitor can be swapped at any time.
		if (monitor != null && r != -1) {
			monitor.bytesRead(1);
		}
		return r;
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException {
		int count = in.read(b, off, len);
		// Only a positive count is reported, so end of stream (-1) and zero-length reads add
		// nothing to the tally.
		if (monitor != null && count > 0) {
			monitor.bytesRead(count);
		}
		return count;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
