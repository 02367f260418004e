/*
 * Scans a byte stream for a search pattern followed by a quote, and replaces the quoted reference
 * with an inline base64 data URI when it points to an image fetched over HTTP. read() works byte
 * by byte on a PushbackInputStream: unmatched bytes are pushed back and re-read, and the rewritten
 * token is pushed back in front of the stream while replacementIgnore counts the bytes to pass
 * through unscanned. A static synchronized weak map shared by all instances caches results by
 * absolute URL.
 */
package uk.co.alrotro.wtm.http.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.common.Base64;

public class GenericDataEmbeddingInputStreamModifier
        extends InputStream {
    private static final Logger log = Logger.getLogger(GenericDataEmbeddingInputStreamModifier.class.getName());
    /**
     * 1 MiB of pushback; a rewritten token larger than this cannot be pushed back, which caps the
     * size of embedded data.
     */
    private static final int PUSHBACK_SIZE = 1024 * 1024;
    private static Map<String, byte[]> cache = Collections.synchronizedMap(new WeakHashMap<String, byte[]>());

    private int replacementIgnore = 0;
    private final byte[] search;
    private final PushbackInputStream in;
    private final String baseHref;

    public GenericDataEmbeddingInputStreamModifier(byte[] search, InputStream in, String baseHref) {
        this.search = search;
        this.in = new PushbackInputStream(in, PUSHBACK_SIZE);
        this.baseHref = baseHref;
    }

    @Override
    public int read() throws IOException {
        if (replacementIgnore > 0) {
            replacementIgnore--;
            return in.read();
        } else {

            int r = -1;
            // Runs one step past the pattern so the byte after a full match can be checked for a
            // quote.
            for (int i = 0; i <= search.length; i++) {
                r = in.read();
                if (i == search.length) {
                    // compare character after match is a quote
                    if (r == '\'' || r == '\"')
                        break;
                    else {
                        if (r != -1) in.unread(r);
                        in.unread(search, 0, i);
                        return in.read();
                    }
                }
                // A mismatch on the first byte returns that byte, or -1 at end of stream; a later
                // mismatch pushes back the partial match and the failing byte and returns only the
                // first pattern byte, so the rest is scanned again.
                if (search[i] != (byte) r) {
                    if (i != 0) {
                        if (i > 0) {
                            if (r != -1) in.unread(r);
                            in.unread(search, 0, i);
                        } else if (r == -1) {
                            return -1;
                        }
                        r = in.read();
                    }
                    return r;
                }
            }

            int last = r;
            StringBuilder urlBuilder = new StringBuilder();
            // Each byte is cast to char on its own, so multi-byte characters are not decoded.
            for (int c = in.read(); c != -1 && c != last; c = in.read())
                urlBuilder.append((char) c);
            byte[] data = null;
            String uri = urlBuilder.toString().trim();
            if (uri.startsWith("data:")) {
                data = uri.getBytes();
            }

            String url = uri;
            url = url.replace("&amp;", "&");
            if (url.startsWith("/"))
                url = baseHref.substring(0, baseHref.indexOf("/", 10)) + url;
            if (!url.contains("://"))
                url = baseHref + url;

            if (data == null) data = cache.get(url);

            if (data == null) {
                log.fine("Fetching data: " + url);
                data = getSrc(url, uri);
                if (data != null)
                    log.fine("Embedding data: " + url);
            }

            // data that can not be pushed back in front of the stream is left as a reference
            if (data == null || data.length + 2 + search.length > PUSHBACK_SIZE) {
                data = url.getBytes();
                log.fine("Skipping: " + url);
            }

            // The count covers the pattern, both quotes and the data, which is exactly what the
            // four unread calls put back; pushback is last in, first out, so they are unread in
            // reverse order.
            replacementIgnore = data.length + 2 + search.length;
            in.unread(last);
            in.unread(data);
            in.unread(last);
            in.unread(search);
            // read through this method, so that the count covers the first byte too
            return read();
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    public byte[] getSrc(String url, String uri) {
        InputStream in = null;
        try {
            URL target = new URL(url);
            String protocol = target.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                // Non-HTTP URLs are cached as the original text, so later hits emit the reference
                // as written.
                cache.put(url, uri.getBytes());
                return null;
            }
            URLConnection urlConn = target.openConnection();
            String contentType = urlConn.getContentType();
            if (contentType == null || !contentType.startsWith("image/")) {
                cache.put(url, uri.getBytes());
                return null;
            } else {
                in = urlConn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int r = in.read(buffer); r > 0; r = in.read(buffer))
                    out.write(buffer, 0, r);
                byte[] bytes = ("data:" + contentType + ";base64," + Base64.encodeBytes(out.toByteArray())).getBytes();
                cache.put(url, bytes);
                return bytes;
            }
        } catch (Exception e) {
            cache.put(url, uri.getBytes());
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e2) {
            }
        }
    }
}
