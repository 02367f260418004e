package uk.co.alrotro.wtm.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Modifies an input stream such that a search byte array in the stream
 * will be replaced by a replacement byte array.
 *
 */
public class InputStreamModifier extends InputStream
{
    private byte[] search;
    private byte[] replacement;
    private int replacementIgnore = 0;
    private PushbackInputStream in;

    public InputStreamModifier(InputStream in, byte[] search, byte[] replacement)
    {
        this.search = search;
        this.replacement = replacement;
        // The pushback buffer must hold either a partial match plus its mismatching byte (at most
        // search.length bytes) or the whole replacement.
        int buf = Math.max(this.search.length, this.replacement.length);
        this.in = new PushbackInputStream(in, buf);
    }

    /**
     * Only the single-byte read is overridden, and InputStream's array reads call it, so they see
     * the replacement too.
     */
    @Override
    public int read() throws IOException
    {
        int read;

        // While positive, matching is skipped, so the pushed-back replacement bytes are not
        // searched again.
        if (replacementIgnore <= 0)
        {
            for (int i = 0; i < search.length; i++)
            {
                read = in.read();

                if (search[i] != (byte) read)
                {
                    if (i==0)
                        return read;
                    else
                    {
                        if (i > 0)
                        {
                            // Push back the mismatching byte, then the matched prefix ahead of it.
                            // For search "ab" and input "ax", this call returns 'a' and the next
                            // one starts matching at 'x'.
                            if (read != -1)
                                in.unread(read);
                            in.unread(search, 0, i);
                        }
                        else
                        {
                            if (read == -1)
                                return -1;
                        }
                    }
                    return in.read();
                }
            }

            replacementIgnore = replacement.length;
            // An empty replacement just drops the matched bytes. The replacement is read through
            // this method, so the byte after it is matched again.
            in.unread(replacement);
            return read();
        }

        replacementIgnore--;
        return in.read();
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
