package net.brinovan.stacks.core.io;

/**
 * Interface used to update a tally of input read from
 * a stream.
 * 
 *
 */
public interface ReadMonitor {
	/**
	 * Called after each successful read. MonitoredInputStream always passes a positive count.
	 */
	void bytesRead(int numBytes);
}
