/*
 * Serves one local file, read through FastFile, over HTTP. GET and HEAD build a response with
 * caching, gzip and single-range headers, and GET then streams the chosen bytes; PUT and DELETE
 * replace or remove the file, but only when configure has enabled them. handleRequest first builds
 * the common headers and a max age for this request, then branches on the method; doPut and
 * doDelete write their own status lines. configure sets the instance fields (write and delete
 * switches, max age, range support, gzip types) that every later request reads, and 405 and 416
 * answers are handed to HttpError.
 */
package uk.co.alrotro.wtm.http.handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import uk.co.alrotro.wtm.cache.FastFile;
import uk.co.alrotro.wtm.common.Configurable;
import uk.co.alrotro.wtm.common.Headers;
import uk.co.alrotro.wtm.conf.Constants;
import uk.co.alrotro.wtm.conf.Settings;
import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.HttpResponse;
import uk.co.alrotro.wtm.io.ChunkedOutputStream;

/**
 * Reads and writes a local file.
 */
public class HttpLocalFileLink implements HttpRequestHandler, Configurable {
    /**
     * One week in seconds: 60*60*24*7 = 604800.
     */
    private static final long DEFAULT_CACHE_PERIOD = 60L * 60L * 24L * 7L;
    /**
     * Ten years in seconds, ignoring leap days: 315360000.
     */
    private static final long LONG_CACHE_PERIOD = 60L * 60L * 24L * 365L * 10L;
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(HttpLocalFileLink.class.getName());
    private boolean enableWrite = false;
    private boolean enableDelete = false;
    private boolean acceptRange = true;
    /**
     * Content types sent gzipped when the client allows it; the constructor fills in four text
     * types, and the gzipTypes option replaces them.
     */
    private Set<String> gzipTypes = new HashSet<String>();
    /**
     * Configured max age in seconds; 0 makes responses carry no-cache and no-store instead of
     * Expires.
     */
    private long maxAgeInSeconds;
    private FastFile fastFile;

    /**
     * Sets up the default gzip types and the one-week max age; the given FastFile is used for
     * every request this handler serves.
     */
    public HttpLocalFileLink(FastFile file)
            throws IOException {
        gzipTypes.add("text/plain");
        gzipTypes.add("text/html");
        gzipTypes.add("text/css");
        gzipTypes.add("text/javascript");
        maxAgeInSeconds = DEFAULT_CACHE_PERIOD;
        this.fastFile = file;
    }

    public void handleRequest(HttpRequest request, InputStream in, OutputStream out)
            throws IOException {
        long maxAgeInSeconds = this.maxAgeInSeconds; // this request's own, the configured one stays
        String connection = "close";
        if (request != null) {
            // The client's Connection header is echoed back; close stays only when there is no
            // request object.
            connection = request.headers.getFirst("Connection");
        }
        Headers responseHeaders = new Headers();
        responseHeaders.set("Server", Constants.HEADER_VALUE_SERVER);
        responseHeaders.setDate("Date", System.currentTimeMillis());
        responseHeaders.set("Connection", connection);
        // A name containing .nocache. turns caching off and .cache. gives ten years; the
        // smartCache query below overrides both, so app.nocache.js?smartCache=1 gets the long
        // period.
        if (fastFile.getName().contains(".nocache.")) {
            maxAgeInSeconds = 0;
        } else if (fastFile.getName().contains(".cache.")) {
            maxAgeInSeconds = LONG_CACHE_PERIOD;
        }
        if (request.uri.contains("?smartCache=")) {
            maxAgeInSeconds = LONG_CACHE_PERIOD;
        }
        if (maxAgeInSeconds == 0) {
            responseHeaders.set("Cache-Control", "no-cache", "no-store");
        } else {
            // Expires is now plus the max age in milliseconds, e.g. 604800 s adds 604800000 ms.
            long expires = System.currentTimeMillis() + (maxAgeInSeconds * 1000);
            responseHeaders.setDate("Expires", expires);
            responseHeaders.set("Cache-Control", "public", "max-age=" + maxAgeInSeconds);
        }
        // Clients that send the getcontentFeatures.dlna.org header get streaming headers for DLNA
        // in reply.
        if (request.headers.containsKey("getcontentFeatures.dlna.org")) {
            responseHeaders.set("transferMode.dlna.org", "Streaming");
            responseHeaders.set("contentFeatures.dlna.org", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=017000 00000000000000000000000000");
        }
        // PUT and DELETE get 405 unless the PUT or DELETE configure option has turned them on.
        if ("PUT".equals(request.method)) {
            if (!enableWrite) {
                HttpError error = new HttpError(405, request);
                error.handleRequest(request, in, out);
            } else {
                doPut(request, in, fastFile, responseHeaders, out);
            }
        } else if ("DELETE".equals(request.method)) {
            if (!enableDelete) {
                HttpError error = new HttpError(405, request);
                error.handleRequest(request, in, out);
            } else {
                doDelete(request, in, fastFile, responseHeaders, out);
            }
        } else {
            // len is the number of bytes to send, skip the first offset and end the last offset,
            // inclusive; for the whole file skip=0 and end=len-1.
            long len = 0;
            long skip = 0;
            long end = 0;
            boolean gzip = false;
            if ("GET".equals(request.method) || "HEAD".equals(request.method)) {
                len = fastFile.length();
                end = len - 1;
                String contentType = fastFile.getContentType();
                long lastModified = fastFile.lastModified();
                // Gzip is used only for a listed content type, an Accept-Encoding that contains
                // gzip, and a request that is not HTTP/1.0.
                if (gzipTypes.contains(contentType)) {
                    boolean gzipSupported = false;
                    String acceptEncoding = request.headers.getFirst("Accept-Encoding");
                    if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
                        gzipSupported = true;
                    }
                    if (request.version.equals("HTTP/1.0")) {
                        // Although acceptable with HTTP/1.1, a gzipped response without content length is invalid HTTP/1.0
                        gzipSupported = false;
                    }
                    if (gzipSupported) {
                        gzip = true;
                        responseHeaders.set("Vary", "Accept-Encoding");
                    }
                }
                boolean rangeAccepted;
                // Ranges are honoured only when enabled and the body is not gzipped, since skip
                // and end index the uncompressed file.
                if (acceptRange && !gzip) {
                    rangeAccepted = true;
                } else {
                    rangeAccepted = false;
                }
                // If-Range is compared in whole seconds; a file changed after that date ignores
                // Range and is sent in full.
                long ifRange = request.headers.getFirstDate("If-Range");
                if (ifRange != -1 && ((lastModified / 1000) > (ifRange / 1000))) {
                    //no shortcut range, send from start
                    rangeAccepted = false;
                }
                // More than one Range header gets 416; a single one is parsed from its bytes=
                // part.
                List<String> ranges = request.headers.get("Range");
                if (rangeAccepted && ranges != null) {
                    if (ranges.size() > 1) {
                        HttpError error = new HttpError(416, "Only a single range per request is supported", request);
                        error.handleRequest(request, in, out);
                        return;
                    } else {
                        String rs = ranges.get(0);
                        try {
                            // For bytes=100-199: skip=100, end=199, len=100. For bytes=100-: end
                            // stays len-1. For bytes=-50 on a 1000-byte file: skip=950, end=999,
                            // len=50. A value without bytes= keeps the whole file but still gets a
                            // Content-Range.
                            int idx = rs.indexOf("bytes=");
                            if (idx > -1) {
                                rs = rs.substring(idx + 6);
                                idx = rs.indexOf('-');
                                if (idx > 0) {
                                    skip = Long.parseLong(rs.substring(0, idx));
                                }
                                if (rs.length() > (idx + 1)) {
                                    end = Long.parseLong(rs.substring(idx + 1));
                                    if (idx == 0) {
                                        // bytes=-N asks for the last N bytes
                                        skip = Math.max(len - end, 0);
                                        end = len - 1;
                                    }
                                }
                                len = end - skip + 1;
                            }
                            if (end <= -1) {
                                end = len - 1;
                            }
                            // e.g. bytes=0-1000 on a 1000-byte file is refused because end 1000 is
                            // not below the length 1000.
                            if (skip < 0 || end >= fastFile.length() || skip > (end + 1)) {
                                // RFC2616, 10.4.17: If none of the ranges
                                // specified in the request-range header
                                // field overlap the current extent
                                // of the selected resource, the server
                                // SHOULD return a 416 (Requested range not
                                // satisfiable) response.
                                HttpError error = new HttpError(416, "Requested range can not be satisfied", request);
                                error.handleRequest(request, in, out);
                                return;
                            }
                            String cr = "bytes " + skip + "-" + end + "/" + fastFile.length();
                            responseHeaders.set("Content-Range", cr);
                        } catch (Exception ex) {
                            log.log(Level.WARNING, "Invalid Range header: " + rs, ex);
                            skip = 0;
                            len = fastFile.length();
                            end = len - 1;
                        }
                    }
                }
                if (contentType != null) {
                    responseHeaders.set("Content-Type", contentType);
                }
                // Last-Modified is left out when caching is off or the file date is 0 or less.
                if (maxAgeInSeconds > 0 && lastModified > 0) {
                    responseHeaders.setDate("Last-Modified", lastModified);
                }
                if (rangeAccepted) {
                    responseHeaders.set("Accept-Ranges", "bytes");
                }
                // Gzipped output has no length known in advance, so it is sent chunked instead of
                // with Content-Length.
                if (len >= 0) {
                    if (gzip) {
                        responseHeaders.set("Transfer-Encoding", "chunked");
                        responseHeaders.set("Content-Encoding", "gzip");
                    } else {
                        responseHeaders.set("Content-Length", "" + len);
                    }
                }
                long ifModSince = request.headers.getFirstDate("If-Modified-Since");
                // Compared in whole seconds; an unchanged file gets 304 with headers only, and the
                // early return also skips the GET body.
                if (ifModSince != -1 && ((lastModified / 1000) <= (ifModSince / 1000))) {
                    //not changed
                    responseHeaders.remove("Content-Length");
                    HttpResponse response = new HttpResponse(request, 304, responseHeaders);
                    log.finest("Not modified response:\r\n" + response.toString());
                    out.write(response.toString().getBytes("US-ASCII"));
                    return;
                }
                String cached;
                // Reports whether FastFile already held the content in its cache.
                if (fastFile.isCached()) {
                    cached = "HIT";
                } else {
                    cached = "MISS";
                }
                responseHeaders.set("X-WTM-FastFileCache", cached);
                // A Content-Range header, which only a parsed range sets, selects 206 over 200.
                if (responseHeaders.containsKey("Content-Range")) {
                    HttpResponse response = new HttpResponse(request, 206, responseHeaders);
                    log.finest("Partial content response:\r\n" + response);
                    out.write(response.toString().getBytes("US-ASCII"));
                } else {
                    HttpResponse response = new HttpResponse(request, 200, responseHeaders);
                    log.finest("OK response:\r\n" + response);
                    out.write(response.toString().getBytes("US-ASCII"));
                }
            }
            // Only GET sends a body; HEAD ends after the headers.
            if ("GET".equals(request.method)) {
                InputStream resIn = null;
                try {
                    ChunkedOutputStream cout = null;
                    // Gzip output goes through GZIPOutputStream into a ChunkedOutputStream over
                    // the socket stream; both are finished below, gzip first, so the gzip trailer
                    // and the final chunk get written.
                    if (gzip) {
                        cout = new ChunkedOutputStream(out);
                        out = new GZIPOutputStream(cout);
                    }
                    int bufferSize = Settings.NODES_RESPONSE_BUFFER_SIZE;
                    // The buffer never exceeds the bytes to send, e.g. a 100-byte range uses a
                    // 100-byte buffer.
                    if (len < bufferSize) {
                        bufferSize = (int) len;
                    }
                    byte[] buffer = new byte[bufferSize];
                    resIn = fastFile.getInputStream();
                    resIn.skip(skip);
                    long p = skip;
                    int r = resIn.read(buffer);
                    while (r > 0) {
                        // Each read is clipped so no byte past end is written; with a 4096-byte
                        // buffer and skip=0, end=9999, reads give 4096, 4096, then 4096 clipped to
                        // 1808, and p=10000=end+1 stops the loop.
                        if ((r + p) > end) {
                            r = (int) (end - p + 1);
                        }
                        out.write(buffer, 0, r);
                        p += r;
                        if (p == (end + 1)) {
                            break;
                        }
                        r = resIn.read(buffer);
                    }
                    log.finer("Total bytes transferred: " + (p - skip));
                    if (out instanceof GZIPOutputStream) {
                        ((GZIPOutputStream) out).finish();
                        cout.finish();
                    }
                } finally {
                    try {
                        resIn.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Removes the file through FastFile and answers 204 No Content, with no body, using the
     * headers built in handleRequest.
     */
    private void doDelete(HttpRequest request, InputStream in, FastFile file, Headers responseHeaders, OutputStream out)
            throws UnsupportedEncodingException, IOException {
        file.delete();
        HttpResponse response = new HttpResponse(request, 204, responseHeaders);
        log.finest("Delete response:\r\n" + response.toString());
        out.write(response.toString().getBytes("US-ASCII"));
    }

    /**
     * Copies the request body into a sibling .tmp file, then deletes the target and renames the
     * temp file onto its path. The status is 202 when the file already existed and 201 when it is
     * new. The body is read until the stream gives no more bytes.
     */
    private void doPut(HttpRequest request, InputStream in, FastFile file, Headers responseHeaders, OutputStream out)
            throws UnsupportedEncodingException, IOException {
        int code;
        if (file.exists()) {
            code = 202;
        } else {
            code = 201;
        }
        File tempFile = new File(file.getPath() + ".tmp");
        OutputStream resOut = null;
        try {
            resOut = new FileOutputStream(tempFile);
            byte[] buffer = new byte[Settings.NODES_RESPONSE_BUFFER_SIZE];
            int r = in.read(buffer);
            while (r > 0) {
                resOut.write(buffer, 0, r);
                r = in.read(buffer);
            }
        } finally {
            try {
                resOut.close();
            } catch (Exception ex) {
            }
        }
        file.delete();
        tempFile.renameTo(new File(file.getPath()));
        HttpResponse response = new HttpResponse(request, code, responseHeaders);
        log.finest("Put response:\r\n" + response.toString());
        out.write(response.toString().getBytes("US-ASCII"));
    }

    public String toString() {
        // Shows the file path with forward slashes.
        return crossPlatformPath(fastFile.getPath());
    }

    public static String crossPlatformPath(String xPlatPath) {
        return File.separator.equals("\\") ? xPlatPath.replace("\\", "/") : xPlatPath;
    }

    /**
     * Only options that are present and non-empty apply. Their order sets max age:
     * dataNeverChanges gives ten years, nocache then overrides it with 0, and an explicit maxAge
     * overrides both. gzipTypes replaces the whole set with its comma-separated entries, taken as
     * written.
     */
    public void configure(Map<String, String> options) {
        String putString = options.get("PUT");
        if (putString != null && putString.length() > 0) {
            enableWrite = Boolean.parseBoolean(putString);
        }
        String deleteString = options.get("DELETE");
        if (deleteString != null && deleteString.length() > 0) {
            enableDelete = Boolean.parseBoolean(deleteString);
        }
        String dataNeverChangesString = options.get("dataNeverChanges");
        if (dataNeverChangesString != null && dataNeverChangesString.length() > 0) {
            if (Boolean.parseBoolean(dataNeverChangesString)) {
                // never changes
                maxAgeInSeconds = LONG_CACHE_PERIOD;
            }
        }
        String nocacheString = options.get("nocache");
        if (nocacheString != null && nocacheString.length() > 0) {
            if (Boolean.parseBoolean(nocacheString)) {
                // never cache
                maxAgeInSeconds = 0;
            }
        }
        String maxAgeString = options.get("maxAge");
        if (maxAgeString != null && maxAgeString.length() > 0) {
            maxAgeInSeconds = Long.parseLong(maxAgeString);
        }
        String acceptRangeString = options.get("acceptRange");
        if (acceptRangeString != null && acceptRangeString.length() > 0) {
            acceptRange = Boolean.parseBoolean(acceptRangeString);
        }
        String gzipTypesString = options.get("gzipTypes");
        if (gzipTypesString != null) {
            gzipTypes.clear();
            for (String type : gzipTypesString.split(",")) {
                gzipTypes.add(type);
            }
        }
    }

    public Map<String, String> getConfiguration() {
        // Reports only the PUT and DELETE switches, not max age, range support or gzip types.
        Map<String, String> map = new HashMap<String, String>();
        map.put("PUT", String.valueOf(enableWrite));
        map.put("DELETE", String.valueOf(enableDelete));
        return map;
    }

}
