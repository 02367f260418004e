/*
 * Progress callbacks for a transfer: total length, then absolute position or increments.
 */
package net.brinovan.stacks.core.io;

public interface MediaTransferMonitor {

    public void start(long length);
    public void setPosition(long pos);
    public void increment(long inc);
}
