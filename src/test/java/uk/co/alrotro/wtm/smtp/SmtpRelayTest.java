/*
 * Runs a TCP traffic manager inside the test, with two SMTP routes matched on the recipient. One
 * leads to a sink socket played by the test; the other leads to a port that the test leaves
 * without a listener. Each test opens a new client connection that has already read the 220
 * greeting. send() writes commands and returns the three-digit reply code. sinkOnce() plays one
 * next-hop session on the pool and returns the message lines it received.
 */
package uk.co.alrotro.wtm.smtp;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.alrotro.wtm.Reloader;
import uk.co.alrotro.wtm.TcpProtocolLoader;
import uk.co.alrotro.wtm.TcpTrafficManager;
import uk.co.alrotro.wtm.WtmProcess;

/**
 * The SMTP dialogue of a traffic manager whose one route leads to an SMTP sink in the test.
 */
public class SmtpRelayTest {
    /**
     * Runs the sink sessions; a cached pool starts a thread for each sinkOnce() call.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static ServerSocket sink;
    /**
     * Shared by all the tests; each test opens its own client connection to it.
     */
    private static TcpTrafficManager manager;
    private Socket client;
    private BufferedReader in;
    private Writer out;

    @BeforeClass
    public static void startManager() throws Exception {
        // Loopback only, with a backlog of 5, on a port chosen by the system.
        sink = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Reloader reloader = new Reloader();
        manager = new TcpTrafficManager("smtp", "127.0.0.1:0", 5, reloader);
        reloader.reload();
        ((TcpProtocolLoader) manager.getProtocolLoader()).importRoutes(
                new StringReader(".*@routed\\.example -> 127.0.0.1:" + sink.getLocalPort() + "\n"
                        + ".*@down\\.example -> 127.0.0.1:" + WtmProcess.freePort() + "\n"));
        // Patterns are regexes on the address, so the dots are escaped.
        manager.startAccepting(1);
    }

    @AfterClass
    public static void stopManager() throws Exception {
        // The sink is closed before the pool is shut down, so a session still blocked in accept()
        // fails instead of hanging.
        manager.stopListening();
        sink.close();
        pool.shutdownNow();
    }

    @Before
    public void connect() throws Exception {
        client = new Socket("127.0.0.1", manager.getServerSocket().getLocalPort());
        client.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        out = new OutputStreamWriter(client.getOutputStream(), "ISO-8859-1");
        // Only the code is checked, not the greeting text.
        assertEquals("220", in.readLine().substring(0, 3));
    }

    @After
    public void disconnect() throws Exception {
        client.close();
    }

    /** Sends lines and gives the code of the reply. */
    private String send(String lines) throws Exception {
        out.write(lines);
        out.flush();
        // Only the first line of the reply is read, and only its first three characters are
        // compared.
        return in.readLine().substring(0, 3);
    }

    /** Accepts one relay, answers it and gives the message lines as they came, dots and all. */
    private static Future<String> sinkOnce() {
        // Greets with 220 and answers 250 to each line, or 221 to QUIT. After DATA it answers 354
        // and collects lines, still dot-stuffed, up to the lone dot. It stops when the relay
        // closes the connection.
        return pool.submit(new Callable<String>() {
            public String call() throws Exception {
                try (Socket s = sink.accept()) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    Writer w = new OutputStreamWriter(s.getOutputStream(), "ISO-8859-1");
                    StringBuilder data = new StringBuilder();
                    w.write("220 sink\r\n");
                    w.flush();
                    for (String line = r.readLine(); line != null; line = r.readLine()) {
                        if (line.equals("DATA")) {
                            w.write("354 go on\r\n");
                            w.flush();
                            for (line = r.readLine(); !line.equals("."); line = r.readLine()) {
                                data.append(line).append("\r\n");
                            }
                        }
                        // After the data loop, line holds the lone dot, so the end of the message
                        // gets 250.
                        w.write(line.equals("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
                        w.flush();
                    }
                    return data.toString();
                }
            }
        });
    }

    @Test
    public void routedMessageArrivesIntact() throws Exception {
        Future<String> relayed = sinkOnce();
        // The lines are already dot-stuffed as a client must send them; the sink must receive them
        // exactly the same, doubled dots included.
        String message = "..first line starts with a dot\r\nSubject: test\r\n\r\nbody\r\n..\r\n...dots\r\n";
        assertEquals("250", send("EHLO client.example\r\n"));
        assertEquals("250", send("MAIL FROM:<alice@client.example>\r\n"));
        assertEquals("250", send("RCPT TO:<bob@routed.example>\r\n"));
        assertEquals("354", send("DATA\r\n"));
        // The message and then the lone dot that ends it, sent together in one write.
        assertEquals("250", send(message + ".\r\n"));
        assertEquals("221", send("QUIT\r\n"));
        // Waits at most 10 seconds for the sink session to end.
        assertEquals(message, relayed.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void unroutedRecipientIsRefused() throws Exception {
        assertEquals("250", send("HELO client.example\r\n"));
        assertEquals("250", send("MAIL FROM:<alice@client.example>\r\n"));
        // No route matches elsewhere.example, so the recipient is refused. With no recipient
        // accepted, DATA is then refused with 503.
        assertEquals("550", send("RCPT TO:<eve@elsewhere.example>\r\n"));
        assertEquals("503", send("DATA\r\n"));
    }

    @Test
    public void badCommandGetsAnErrorAndTheSessionGoesOn() throws Exception {
        // The unknown command gets 500, and NOOP's 250 shows the session is still open.
        assertEquals("500", send("FROB nicate\r\n"));
        assertEquals("250", send("NOOP\r\n"));
    }

    @Test
    public void unreachableNextHopFailsTheMessageAndTheSessionGoesOn() throws Exception {
        // The empty reverse path <> is accepted as the sender.
        assertEquals("250", send("MAIL FROM:<>\r\n"));
        assertEquals("250", send("RCPT TO:<bob@down.example>\r\n"));
        assertEquals("354", send("DATA\r\n"));
        // The next hop cannot be reached, so the message fails only after its end, with 451; the
        // session still answers NOOP.
        assertEquals("451", send("Subject: lost\r\n.\r\n"));
        assertEquals("250", send("NOOP\r\n"));
    }
}
