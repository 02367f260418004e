/*
 * Starts one process for the whole class, with a route to each kind of handler, and the tests
 * share it. The node is an HTTP server inside the test that echoes the method and path. The tests
 * cover local files with ranges, gzip and cache headers; fixed answers; reverse, forward and
 * CONNECT proxies; and servlets with cookie sessions. The last test starts its own process in
 * front of a raw socket node that closes early or stalls.
 */
package uk.co.alrotro.wtm.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import uk.co.alrotro.wtm.WtmProcess;

/**
 * A route to each kind of handler that the routes file can name.
 */
public class RoutesTest {
    /**
     * Shared by every test and started once in start(); each answer it gives starts with "node:"
     * and then the request line.
     */
    private static HttpServer node;
    /**
     * One process for all the tests, so the order in which tests run must not matter to the
     * checks.
     */
    private static WtmProcess wtm;

    @BeforeClass
    public static void start() throws Exception {
        node = WtmProcess.node();
        String nodeUrl = "http://127.0.0.1:" + node.getAddress().getPort();
        wtm = new WtmProcess();
        // a.txt repeats its text, which gzip can compress; b.bin holds 10 bytes, which the range
        // checks count on.
        wtm.write("www/a.txt", "a text file, a text file, a text file");
        wtm.write("www/b.bin", "0123456789");
        wtm.write("conf/http_routes.txt", "^/files/ -> www {maxAge=60}\n"
                + "^/redirect -> redirect:http://127.0.0.1/moved {code=301}\n"
                + "^/text -> text:Hello\n"
                + "^/raw -> uk.co.alrotro.wtm.http.handler.HttpRawData {size=16}\n"
                + "^/error -> error:403\n"
                + "^/node/ -> " + nodeUrl + "\n"
                + "^/res -> resource:/uk/co/alrotro/wtm/http/codes.properties\n"
                + "^/url -> url:" + nodeUrl + "/u\n"
                + "^/servlet/test -> uk.co.alrotro.wtm.http.handler.servlet.TestServlet\n"
                + "^/servlet/read -> uk.co.alrotro.wtm.http.handler.servlet.ReadAllServlet\n"
                + "^/servlet/session -> uk.co.alrotro.wtm.http.SessionCountServlet\n"
                + "^http:// -> uk.co.alrotro.wtm.http.handler.HttpProxy\n"
                + "^[^/] -> uk.co.alrotro.wtm.http.handler.HttpsProxy\n");
        wtm.start("http");
    }

    @AfterClass
    public static void stop() throws Exception {
        wtm.stop();
        node.stop(0);
    }

    @Test(timeout = 30000)
    public void localFilesWithRangesGzipAndCacheHeaders() throws Exception {
        String file = wtm.get("/files/a.txt");
        // maxAge=60 in the route appears as max-age=60 in the answer.
        assertTrue(file, file.startsWith("HTTP/1.0 200 OK\r\n") && file.contains("max-age=60") && file.contains("Content-Type: text/plain"));
        assertEquals("a text file, a text file, a text file", WtmProcess.body(file));

        // Bytes 2 to 4, both included, of "0123456789" are "234"; the total after the slash is the
        // file's 10 bytes.
        String range = wtm.request("GET /files/b.bin HTTP/1.0\r\nRange: bytes=2-4", null);
        assertTrue(range, range.startsWith("HTTP/1.0 206") && range.contains("Content-Range: bytes 2-4/10"));
        assertEquals("234", WtmProcess.body(range));
        // The file ends at byte 9, so a range from 5 to 20 must be refused with 416.
        assertTrue(wtm.request("GET /files/b.bin HTTP/1.0\r\nRange: bytes=5-20", null).startsWith("HTTP/1.0 416"));
        // A suffix range of 3 means the last three bytes: 10 - 3 = 7, so bytes 7-9, "789".
        String suffix = wtm.request("GET /files/b.bin HTTP/1.0\r\nRange: bytes=-3", null);
        assertTrue(suffix, suffix.contains("Content-Range: bytes 7-9/10"));
        assertEquals("789", WtmProcess.body(suffix));

        // HttpURLConnection does not decompress gzip by itself, so the body is wrapped in a
        // GZIPInputStream to check it.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + wtm.port + "/files/a.txt").openConnection();
        conn.setRequestProperty("Accept-Encoding", "gzip");
        assertEquals("gzip", conn.getHeaderField("Content-Encoding"));
        try (InputStream in = new GZIPInputStream(conn.getInputStream())) {
            assertEquals("a text file, a text file, a text file", new String(WtmProcess.readAll(in), "UTF-8"));
        }

        assertTrue(wtm.get("/files/missing.txt").startsWith("HTTP/1.0 404"));
        // A directory path, a path that uses .. to climb out of www, and a path with no route must
        // all give 404.
        assertTrue(wtm.get("/files/").startsWith("HTTP/1.0 404"));
        assertTrue(wtm.get("/files/../conf/http_routes.txt").startsWith("HTTP/1.0 404"));
        assertTrue(wtm.get("/elsewhere").startsWith("HTTP/1.0 404"));
    }

    @Test(timeout = 30000)
    public void redirectTextRawDataErrorResourceAndUrl() throws Exception {
        String redirect = wtm.get("/redirect");
        assertTrue(redirect, redirect.startsWith("HTTP/1.0 301") && redirect.contains("Location: http://127.0.0.1/moved\r\n"));
        assertEquals("Hello", WtmProcess.body(wtm.get("/text")));
        // A request line with no HTTP version is answered as HTTP/1.0, and the body follows the
        // blank line.
        String noVersion = wtm.request("GET /text", null);
        assertTrue(noVersion, noVersion.startsWith("HTTP/1.0 200") && noVersion.endsWith("\r\n\r\nHello"));
        // A Content-Length that is not a number gives 400, and the text handler's "Hello" is never
        // written.
        String badLength = wtm.request("GET /text HTTP/1.0\r\nContent-Length: five", null);
        assertTrue(badLength, badLength.startsWith("HTTP/1.0 400") && !badLength.endsWith("Hello"));
        // size=16 gives 16 zero bytes; ISO-8859-1 maps each char back to exactly one byte, so the
        // bytes can be compared.
        assertArrayEquals(new byte[16], WtmProcess.body(wtm.get("/raw")).getBytes("ISO-8859-1"));
        assertTrue(wtm.get("/error").startsWith("HTTP/1.0 403 Forbidden"));
        assertTrue(WtmProcess.body(wtm.get("/res")).contains("404=Not Found"));
        assertEquals("node:GET /u", WtmProcess.body(wtm.get("/url")));
    }

    @Test(timeout = 30000)
    public void reverseForwardAndConnectProxies() throws Exception {
        // The reverse proxy keeps the full path and the query, and names the node it forwarded
        // from in X-WTM.
        String reverse = wtm.get("/node/x?y=1");
        assertTrue(reverse, reverse.contains("X-WTM: Forwarded from 127.0.0.1:" + node.getAddress().getPort()));
        assertEquals("node:GET /node/x?y=1", WtmProcess.body(reverse));

        String target = "127.0.0.1:" + node.getAddress().getPort();
        assertEquals("node:GET /fwd", WtmProcess.body(wtm.get("http://" + target + "/fwd")));

        // The 200 head is read one byte at a time, up to the blank line, so that no tunnelled byte
        // is taken from the stream.
        try (Socket s = new Socket("127.0.0.1", wtm.port)) {
            s.setSoTimeout(20000);
            OutputStream out = s.getOutputStream();
            out.write(("CONNECT " + target + " HTTP/1.1\r\n\r\n").getBytes("US-ASCII"));
            InputStream in = s.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                head.append((char) in.read());
            }
            assertTrue(head.toString(), head.toString().startsWith("HTTP/1.1 200"));
            out.write("GET /tunnel HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
            // readAll needs the tunnel to close at the end of the HTTP/1.0 answer.
            assertEquals("node:GET /tunnel", WtmProcess.body(new String(WtmProcess.readAll(in), "US-ASCII")));
        }
    }

    @Test(timeout = 30000)
    public void servletsWithSessionKeptByCookie() throws Exception {
        assertEquals("HelloWorld", WtmProcess.body(wtm.get("/servlet/test")));
        // All 999 posted bytes must be read by the servlet before it answers.
        String read = wtm.request("POST /servlet/read HTTP/1.0\r\nContent-Length: 999", new byte[999]);
        assertTrue(read, WtmProcess.body(read).startsWith("999 bytes read"));

        String first = wtm.get("/servlet/session");
        // The first request has no cookie, so a new session starts at 1, and its id comes back in
        // Set-Cookie.
        assertEquals("1 new", WtmProcess.body(first));
        Matcher cookie = Pattern.compile("Set-Cookie: (JSESSIONID=\\d+)").matcher(first);
        assertTrue(first, cookie.find());
        // Sending the cookie back continues the same session, so the count is 2 and no longer new.
        assertEquals("2", WtmProcess.body(wtm.request("GET /servlet/session HTTP/1.0\r\nCookie: " + cookie.group(1), null)));
        assertEquals("1 new", WtmProcess.body(wtm.get("/servlet/session")));
        // An id the server never issued is not taken on; a fresh id is set instead.
        String chosen = wtm.request("GET /servlet/session HTTP/1.0\r\nCookie: JSESSIONID=12345", null);
        assertTrue(chosen, chosen.contains("Set-Cookie: JSESSIONID=") && !chosen.contains("JSESSIONID=12345"));

        // The servlet closes its output with nothing written, which is expected as Content-Length:
        // 0.
        String forgot = wtm.request("DELETE /servlet/session HTTP/1.1\r\nConnection: close", null);
        assertTrue(forgot, forgot.startsWith("HTTP/1.1 200") && forgot.contains("Content-Length: 0\r\n"));

        // Two requests sent in one write: the first, HTTP/1.1 with a length of 5, keeps the
        // connection open. The second has no Content-Length, so shutdownOutput ends its body after
        // "abc" and gives 3 bytes.
        try (Socket s = new Socket("127.0.0.1", wtm.port)) {
            s.setSoTimeout(20000);
            s.getOutputStream().write(("POST /servlet/read HTTP/1.1\r\nContent-Length: 5\r\n\r\nhello"
                    + "POST /servlet/read HTTP/1.0\r\n\r\nabc").getBytes("US-ASCII"));
            s.shutdownOutput();
            String both = new String(WtmProcess.readAll(s.getInputStream()), "US-ASCII");
            assertTrue(both, both.contains("5 bytes read") && both.contains("3 bytes read"));
        }

        // what the servlet flushes arrives before it reads the body
        try (Socket s = new Socket("127.0.0.1", wtm.port)) {
            // The one body byte is sent only after "flushed" has arrived; 'x' is then read by the
            // servlet as 120.
            s.setSoTimeout(10000);
            s.getOutputStream().write("POST /servlet/session HTTP/1.0\r\nContent-Length: 1\r\n\r\n".getBytes("US-ASCII"));
            InputStream in = s.getInputStream();
            StringBuilder flushed = new StringBuilder();
            while (!flushed.toString().endsWith("flushed")) {
                flushed.append((char) in.read());
            }
            s.getOutputStream().write('x');
            assertEquals(" then read 120", new String(WtmProcess.readAll(in), "US-ASCII"));
        }
    }

    /** Accepts the proxy's connection to a node, reads the request head and writes the answer. */
    private static Socket answer(ServerSocket node, String answer) throws Exception {
        // Reads only up to the blank line after the request head and returns the socket still
        // open, so the caller can close it or let it stall.
        Socket s = node.accept();
        s.setSoTimeout(10000);
        InputStream in = s.getInputStream();
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.read());
        }
        s.getOutputStream().write(answer.getBytes("US-ASCII"));
        return s;
    }

    @Test(timeout = 60000)
    public void nodeAnswersThatCloseOrStall() throws Exception {
        // A separate process with a 1000 ms node read and write timeout. The 30 s keep-alive means
        // a closed client connection comes from the node's close, not from idle time.
        WtmProcess proxy = new WtmProcess();
        ExecutorService client = Executors.newSingleThreadExecutor();
        try (ServerSocket node = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            proxy.write("conf/settings.properties", "NODES_MAX_RETRYS=1\nNODES_READ_WRITE_TIMEOUT=1000\nCLIENT_KEEP_ALIVE_PERIOD=30000\n");
            proxy.write("conf/http_routes.txt", "^/ -> http://127.0.0.1:" + node.getLocalPort() + "\n");
            proxy.start("http");

            // a status line without a reason phrase; the node's close closes the client's connection too
            Future<String> closed = client.submit(() -> proxy.request("GET /closes HTTP/1.1\r\nHost: x", null));
            answer(node, "HTTP/1.1 404\r\nConnection: close\r\nContent-Length: 0\r\n\r\n").close();
            // With no reason phrase, the status line is passed on as "404 " with the trailing
            // space, and the node's close ends the client's read.
            assertTrue(closed.get(), closed.get().startsWith("HTTP/1.1 404 \r\n"));

            // a node that stalls before its answer or within its body is let go once it times out
            for (String stall : new String[] { "", "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n12345" }) {
                Future<String> response = client.submit(() -> proxy.request("GET /stalls HTTP/1.1\r\nHost: x\r\nConnection: close", null));
                try (Socket s = answer(node, stall)) {
                    assertEquals(-1, s.getInputStream().read());
                }
                // Waits for the client's request to end before the next pass; its answer is not
                // checked.
                response.get();
            }
        } finally {
            client.shutdownNow();
            proxy.stop();
        }
    }
}
