package uk.co.alrotro.wtm.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A stream which wraps up an existing stream, and updates a counter
 * once it has been written to.
 *
 */
public class MonitoredOutputStream extends OutputStream
{
    private OutputStream out;
    /**
     * The counter can be shared between streams. Bytes are added once the write returns.
     */
    private AtomicLong counter;
    /**
     * Whether an error page may still be written instead of a response: true until something is
     * written, after which an error page would land inside the response.
     */
    private boolean canRelayError = true;

    public MonitoredOutputStream(OutputStream out, AtomicLong counter)
    {
        this.out = out;
        this.counter = counter;
    }

    @Override
    public void write(int b) throws IOException
    {
        canRelayError = false;
        out.write(b);
        counter.incrementAndGet();
    }

    @Override
    public void write(byte[] data, int off, int len) throws IOException
    {
        canRelayError = false;
        out.write(data, off, len);
        counter.addAndGet(len);
    }

    @Override
    public void flush() throws IOException
    {
        out.flush();
    }

    @Override
    public void close() throws IOException
    {
        out.close();
    }

    public void setCanRelayError(boolean canRelayError)
    {
        this.canRelayError = canRelayError;
    }

    public boolean canRelayError()
    {
        return canRelayError;
    }
}
