/*
 * Caps how many bytes can be taken from a wrapped stream. Every read adds what it got to a running
 * count. Once the count reaches the limit, each read returns -1 without touching the wrapped
 * stream.
 */
package uk.co.alrotro.wtm.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An accounting stream which wraps up an existing stream, and terminates
 * it with an EOF after reading a specified number of bytes.
 *
 */
public class LengthRestrictedInputStream extends InputStream

{
    private long read;
    private InputStream in;
    private long restriction;

    public LengthRestrictedInputStream(InputStream in, long len)
    {
        this.in = in;
        this.restriction = len;
    }

    @Override
    public int read() throws IOException
    {
        if (read >= restriction)
            return -1;

        int i = in.read();

        if (i != -1)
        {
            read += 1l;
            return i;
        }
        else
            return -1;

    }

    @Override
    public int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int start, int len) throws IOException
    {
        if (read >= restriction)
            return -1;

        // Clamps the request to the bytes left; with a limit of 10 and 8 already read, a request
        // for 5 asks the wrapped stream for only 2.
        if (read + len > restriction)
            len = (int) (restriction - read);

        int r = in.read(buffer, start, len);

        // End of stream or a zero-byte result pins the count to the limit, so every later call
        // returns -1 at once.
        if (r <= 0)
        {
            read = restriction;
            return -1;
        }
        else
        {
            read += r;
            return r;
        }
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
