/*
 * Runs a process with low velocity limits and checks both limits. On one keep-alive connection,
 * the fourth action gets a 400 and the connection is closed. Among three new connections, exactly
 * one gets 429. The counts are kept per peer address, not per X-Forwarded-For.
 */
package uk.co.alrotro.wtm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.Test;

import uk.co.alrotro.wtm.WtmProcess;

/**
 * A client past the connection or action velocity gets the status ConnectionHandler gives.
 */
public class VelocityTest {

    /**
     * Reads one whole answer: the head byte by byte, then exactly Content-Length body bytes, so
     * the next answer on the same connection starts clean. The (?s) regex turns the whole head
     * into just the length digits; an answer without Content-Length would make parseInt throw.
     */
    private static String readResponse(InputStream in) throws Exception {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.read());
        }
        int length = Integer.parseInt(head.toString().replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
        for (int i = 0; i < length; i++) {
            head.append((char) in.read());
        }
        return head.toString();
    }

    @Test(timeout = 60000)
    public void tooManyActionsThenTooManyConnections() throws Exception {
        WtmProcess wtm = new WtmProcess();
        try {
            // Each limit is 3; the periods are 600000 ms, ten minutes, so no count runs out during
            // the test.
            wtm.write("conf/settings.properties", "VELOCITY_MAX_ACTIONS_PER_IP=3\nVELOCITY_MAX_CONNECTIONS_PER_IP=3\n"
                    + "VELOCITY_PERIOD=600000\nVELOCITY_PENALTY_PERIOD=600000\n");
            wtm.write("conf/http_routes.txt", "^/ -> text:ok\n");
            wtm.start("http");

            try (Socket s = new Socket("127.0.0.1", wtm.port)) {
                s.setSoTimeout(20000);
                OutputStream out = s.getOutputStream();
                InputStream in = s.getInputStream();
                // each action says it is forwarded for another client; they are counted as one
                for (int i = 1; i <= 3; i++) {
                    out.write(("GET / HTTP/1.1\r\nHost: x\r\nX-Forwarded-For: client" + i + "\r\n\r\n").getBytes("US-ASCII"));
                    assertTrue(readResponse(in).startsWith("HTTP/1.1 200"));
                }
                out.write("GET / HTTP/1.1\r\nHost: x\r\nX-Forwarded-For: client4\r\n\r\n".getBytes("US-ASCII"));
                String exceeded = readResponse(in);
                assertTrue(exceeded, exceeded.startsWith("HTTP/1.1 400") && exceeded.contains("<h1>Velocity Exceeded</h1>"));
                // After the velocity answer the server closes the connection, so the next read
                // gives end of stream.
                assertEquals(-1, in.read());
            }

            // the fourth connection is refused; handlers may check the three new ones in any order
            Socket[] sockets = { new Socket("127.0.0.1", wtm.port), new Socket("127.0.0.1", wtm.port),
                    new Socket("127.0.0.1", wtm.port) };
            // The three sockets are all opened before any is written to, so all of them count at
            // once. Which one is refused is not fixed, so the refusals are counted instead of
            // checking a given socket.
            int refusedCount = 0;
            for (Socket s : sockets) {
                try (Socket socket = s) {
                    socket.setSoTimeout(20000);
                    socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
                    // readAll works here because an HTTP/1.0 request with no keep-alive is closed
                    // after its answer.
                    String response = new String(WtmProcess.readAll(socket.getInputStream()), "US-ASCII");
                    if (response.startsWith("HTTP/1.0 429 Too Many Requests")) {
                        assertTrue(response, response.contains("Too many connections"));
                        refusedCount++;
                    }
                }
            }
            assertEquals(1, refusedCount);
        } finally {
            wtm.stop();
        }
    }
}
