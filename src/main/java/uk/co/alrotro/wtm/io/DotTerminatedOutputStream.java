package uk.co.alrotro.wtm.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Perform conversion of dot terminated stream content into escaped data.
 *
 * If a FULLSTOP follows the sequence CR LF, or starts the stream, then it is written twice.
 *
 */
public class DotTerminatedOutputStream extends OutputStream {
    
    private OutputStream out;

    private int len = 2;
    // the stream starts as though a CR LF had just been sent
    private int[] previous = {'\r', '\n'};
    private int sent = len;

    public DotTerminatedOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {

        if (sent >= len &&
                b == '.' && 
                previous[(sent-1)%len] == '\n' && 
                previous[(sent-2)%len] == '\r') {
            previous[sent%len] = b;
            sent++;
            out.write(b);
        }
        
        previous[sent%len] = b;
        sent++;
        out.write(b);
    }

    public void finish() throws IOException {
        out.write('\r');
        out.write('\n');
        out.write('.');
        out.write('\r');
        out.write('\n');
        
        this.flush();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
    
    @Override
    public String toString() {
        return super.toString() + ", "+out.toString();
    }
}
