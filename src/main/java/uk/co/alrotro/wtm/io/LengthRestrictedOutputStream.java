/*
 * Caps how many bytes can pass to a wrapped stream, counting each write. A write made when the
 * count is already at the limit throws IllegalStateException. An array write that would go past
 * the limit is cut short, and its extra bytes are dropped without error.
 */
package uk.co.alrotro.wtm.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An accounting stream which wraps up an existing stream, and only allows a specified
 * number of bytes (restriction) to be written into it.
 *
 */
public class LengthRestrictedOutputStream extends OutputStream
{
    private long written;
    private OutputStream out;
    private long restriction;

    public LengthRestrictedOutputStream(OutputStream out, long len)
    {
        this.out = out;
        this.restriction = len;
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

    @Override
    public void write(int b) throws IOException
    {
        if (written >= restriction)
            throw new IllegalStateException("Attempt to write beyond specified length");
        // The count is raised only after the wrapped write returns, so a write that throws leaves
        // it unchanged.
        out.write(b);

        written += 1;
    }


    @Override
    public void write(byte[] buffer, int start, int length) throws IOException
    {
        if (written >= restriction)
            throw new IllegalStateException("Attempt to write beyond specified length");

        // With a limit of 100 and 98 written, a 10-byte write sends only its first 2 bytes, and
        // the count becomes 100.
        if (written + length > restriction)
            length = (int) (restriction-written);

        out.write(buffer, start, length);

        written += length;
    }

    @Override
    public String toString()
    {
        return super.toString() + ", " + out.toString();
    }
}
