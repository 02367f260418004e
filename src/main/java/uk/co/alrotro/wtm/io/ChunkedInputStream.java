/*
 * Decodes HTTP chunked transfer coding from the wrapped stream. For each chunk, the hex size line
 * is parsed and the whole chunk is read into a buffer. Reads are served from that buffer until it
 * is drained, and then the next chunk is fetched. A zero-size chunk or the end of the underlying
 * stream sets finished, after which every read returns -1.
 */
package uk.co.alrotro.wtm.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handles chunking of data on the read stream.
 * <p>
 * Not very tollerant to bad usage.
 */
public class ChunkedInputStream extends InputStream {

    /**
     * buffer holds the current chunk's data, and ptr is the index of the next unread byte in it.
     */
    private byte[] buffer = null;
    private int ptr = 0;
    private boolean finished = false;

    private InputStream in;

    public ChunkedInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {

        int value;

        if (finished) {
            value = -1;

        } else if (buffer == null || ptr >= buffer.length) {
            readChunk();
            // After the refill, the recursive call either serves a byte from the new buffer or, if
            // readChunk set finished, returns -1.
            value = read();

        } else {
            // Masking maps the signed byte into the 0 to 255 range that InputStream.read must
            // return.
            value = buffer[ptr++] & 0xff;
        }

        return value;
    }
    
    @Override
    public int read(byte[] data) throws IOException {
        return this.read(data, 0, data.length);
    }

    @Override
    public int read(byte[] data, int off, int len) throws IOException {

        if (finished) {
            len = -1;

        } else if (buffer == null || ptr >= buffer.length) {
            readChunk();
            len = read(data, off, len);

        } else {
            // A read never crosses a chunk boundary: with 10 bytes left in the chunk, a request
            // for 64 bytes returns 10.
            if (len >= buffer.length - ptr) {
                len = buffer.length - ptr;
            }
            System.arraycopy(buffer, ptr, data, off, len);
            ptr += len;
        }

        return len;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    // Read a chunk and returns false if unsuccessful
    private boolean readChunk() throws IOException {
        boolean chunkRead = false;

        int ch;
        StringBuilder sizeString = new StringBuilder();
        ch = in.read();
        while (ch != -1) {
            // Characters that are not hex digits are skipped, which also discards the CR LF after
            // the previous chunk's data. The size line ends at the first line feed that follows at
            // least one digit; for example, "\r\n1a\r\n" gives size 0x1a, which is 26.
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f')
                    || (ch >= 'A' && ch <= 'F')) {
                sizeString.append((char) ch);
            }
            if (sizeString.length() > 0 && ch == '\n') {
                break;
            }
            ch = in.read();
        }

        if (ch == -1) {
            finished = true;

        } else {
            int size = Integer.parseInt(sizeString.toString(), 16);

            if (size == 0) {
                finished = true;

            } else {
                buffer = new byte[size];
                int offset = 0;
                int count;
                // The loop is needed because a single read may return fewer bytes than were asked
                // for.
                while (offset < size) {
                    count = in.read(buffer, offset, size - offset);
                    if (count == -1) {
                        finished = true;
                        throw new ArrayIndexOutOfBoundsException(
                                "Chunk finished prematurely");
                    }
                    offset += count;
                }
                ptr = 0;
                chunkRead = true;
            }
        }

        return chunkRead;
    }
}
