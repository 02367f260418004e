/*
 * Reads the wrapped stream until it meets a line consisting of a single period followed by CR LF,
 * and from then on reports end of stream.
 */
package uk.co.alrotro.wtm.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Inputstream that is terminated by a line containing only a period followed by 
 * the line end (CR LF).
 */
public class DotTerminatedInputStream extends InputStream {

    private boolean end = false;
    /**
     * Starts true, so a period as the very first byte also counts as being at the start of a line.
     */
    private boolean newLine = true;
    private InputStream in;

    public DotTerminatedInputStream(InputStream in) {
        // The one-byte BufferedInputStream supplies the mark and reset needed to look one byte
        // ahead.
        this.in = new BufferedInputStream(in, 1);
    }

    @Override
    public int read() throws IOException {

        int value;

        if (end) {
            value = -1;
        } else {
            value = in.read();

            if (newLine && value == '.') {
                newLine = false;
                if (in.read() == '\r') {
                    in.mark(1);
                    if (in.read() == '\n') {
                        end = true;
                        return -1;
                    }
                    // If the CR is not followed by LF, the byte read after it is pushed back.
                    in.reset();
                }
            }

            newLine = value == '\n';
        }

        return value;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
