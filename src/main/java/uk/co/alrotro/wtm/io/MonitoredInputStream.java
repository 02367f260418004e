/*
 * Adds the bytes read through a wrapped stream to a shared AtomicLong, which other threads can
 * read while the stream is in use.
 */
package uk.co.alrotro.wtm.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A stream which wraps up an existing stream, and updates a counter
 * once it has been read.
 *
 */
public class MonitoredInputStream extends InputStream
{
    private InputStream in;
    private AtomicLong counter;

    public MonitoredInputStream(InputStream in, AtomicLong counter)
    {
        this.in = in;
        this.counter = counter;
    }

    @Override
    public int read() throws IOException
    {
        int i = in.read();
        if (i != -1)
            counter.incrementAndGet();
        return i;
    }

    @Override
    public int read(byte[] data, int off, int len) throws IOException
    {
        int r = in.read(data, off, len);
        // End of stream (-1) and zero-byte reads leave the counter unchanged;
        // InputStream.read(byte[]) also reaches this method, so those reads are counted too.
        if (r > 0)
            counter.addAndGet(r);
        return r;
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
