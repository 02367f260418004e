package uk.co.alrotro.wtm.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.conf.Settings;

/**
 * An OutputStream that can write chunks.
 */
public class ChunkedOutputStream extends OutputStream {

    private static final Logger log =
        Logger.getLogger(ChunkedOutputStream.class.getName());
    
    private byte[] buffer = null;
    private int ptr = 0;

    /**Time in Nanoseconds of the last write*/
    private long lastWrite = System.nanoTime();

    private boolean finished = false;

    private OutputStream out;

    public ChunkedOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        if (buffer == null) {
            buffer = new byte[Settings.CHUNKING_BUFFER_SIZE];
        }

        buffer[ptr++] = (byte) b;

        long time = System.nanoTime();
        long chunkPeriod = Settings.CHUNKING_WRITE_DELAY * 1000000;

        if (ptr == buffer.length || time - lastWrite > chunkPeriod) {
            endChunk();
            lastWrite = time;
        }
    }

    /**
     * Writes a chunk of data.
     * <p>
     * If there is any buffered data then a new chunk is created.
     */
    @Override
    public void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int off, int len) throws IOException {
        if (ptr > 0) {
            endChunk();
        }

        // An empty chunk would mark the end of the stream
        if (len > 0) {
            writeChunk(data, off, len);
        }
    }

    @Override
    public void close() throws IOException {
        finish();
        out.close();
    }

    @Override
    public void flush() throws IOException {
        if (ptr > 0) {
            endChunk();
        }

        out.flush();
    }

    /**
     * Writes any buffered data and then the finishing empty chunk, only once.
     */    
    public void finish() throws IOException {
        if (!finished) {
            if (ptr > 0) {
                endChunk();
            }

            writeChunk(new byte[0], 0, 0);
            finished = true;
        }
    }

    private void endChunk() throws IOException {
        writeChunk(buffer, 0, ptr);
        ptr = 0;
    }

    private void writeChunk(byte[] data, int off, int len) throws IOException {
        if (log.isLoggable(Level.FINEST)) log.finest("Writing chunk of size: "+len);
        
        // Write the length of the chunk
        out.write((Integer.toString(len, 16) + "\r\n").getBytes());

        // Then write the contents followed by the line end
        out.write(data, off, len);
        out.write("\r\n".getBytes());
    }
    
    @Override
    public String toString() {
        return super.toString() + ", "+out.toString();
    }
}
