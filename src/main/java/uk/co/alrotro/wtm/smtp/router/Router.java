package uk.co.alrotro.wtm.smtp.router;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.cache.EndPoint;
import uk.co.alrotro.wtm.common.Route;
import uk.co.alrotro.wtm.common.RouteNotFoundException;
import uk.co.alrotro.wtm.conf.Settings;
import uk.co.alrotro.wtm.conf.Stats;
import uk.co.alrotro.wtm.io.DotTerminatedOutputStream;
import uk.co.alrotro.wtm.io.MonitoredInputStream;

/**
 * Routes each recipient by the first enabled route whose trigger matches its address, and relays
 * messages over SMTP to the next hops that the routes name.
 */
public class Router extends uk.co.alrotro.wtm.common.Router {
    private static final Logger log = Logger.getLogger(Router.class.getName());

    public Router() {
        super(new SmtpRoutes());
    }

    /**
     * Finds the next hop for a recipient.
     *
     * @param recipient the address, without angle brackets
     * @return the next hop of the first matching route
     * @throws RouteNotFoundException if no route matches the recipient
     */
    public EndPoint getNextHop(String recipient) throws RouteNotFoundException {
        // A copy, so routes applied meanwhile from the config page do not disturb the search.
        for (Route route : getRoutes().toArray(new Route[0])) {
            if (route.enabled && route.trigger.matcher(recipient).matches()) {
                return ((SmtpRoute) route).nextHop;
            }
        }
        throw new RouteNotFoundException(recipient);
    }

    /**
     * Relays a message to the next hop of each of its recipients, one relay per next hop.
     *
     * @param sender the reverse path, empty for the null sender
     * @param recipients the recipient addresses
     * @param message the message as read, without the dot-stuffing and without the CRLF that
     *                precedes the terminating dot
     */
    public void handleMessage(String sender, List<String> recipients, byte[] message) throws IOException {
        Map<EndPoint, List<String>> hops = new LinkedHashMap<EndPoint, List<String>>();
        for (String recipient : recipients) {
            EndPoint hop = getNextHop(recipient);
            if (!hops.containsKey(hop)) {
                hops.put(hop, new LinkedList<String>());
            }
            hops.get(hop).add(recipient);
        }
        for (Map.Entry<EndPoint, List<String>> hop : hops.entrySet()) {
            relay(hop.getKey(), sender, hop.getValue(), message);
        }
    }

    private void relay(EndPoint hop, String sender, List<String> recipients, byte[] message) throws IOException {
        log.info("Relaying message from <" + sender + "> to " + recipients + " via " + hop);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(hop.address, hop.port), Settings.NODES_CONNECT_TIMEOUT);
            socket.setSoTimeout(Settings.NODES_READ_WRITE_TIMEOUT);
            Stats.NODES_NUM_CONNECTIONS.getAndIncrement();
            InputStream in = new BufferedInputStream(new MonitoredInputStream(socket.getInputStream(), Stats.NODES_NUM_BYTES_READ));
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());

            expect(in, 220);
            command(in, out, "HELO " + Settings.SERVER_DOMAIN_NAME, 250);
            command(in, out, "MAIL FROM:<" + sender + ">", 250);
            for (String recipient : recipients) {
                command(in, out, "RCPT TO:<" + recipient + ">", 250, 251);
            }
            command(in, out, "DATA", 354);
            DotTerminatedOutputStream data = new DotTerminatedOutputStream(out);
            data.write(message);
            data.finish();
            expect(in, 250);
            Stats.NODES_NUM_TCP_ACTIONS.getAndIncrement();
            command(in, out, "QUIT", 221);
        } finally {
            socket.close();
        }
    }

    private static void command(InputStream in, OutputStream out, String command, int... codes) throws IOException {
        log.fine(">>> " + command);
        out.write((command + "\r\n").getBytes("US-ASCII"));
        out.flush();
        expect(in, codes);
    }

    /**
     * Reads a reply, following "nnn-" continuation lines to the last "nnn " line, and fails unless
     * its code is one of those given.
     */
    private static void expect(InputStream in, int... codes) throws IOException {
        String line;
        do {
            line = readLine(in);
            if (line == null) {
                throw new IOException("Next hop closed the connection");
            }
            log.fine("<<< " + line);
        } while (line.length() > 3 && line.charAt(3) == '-');
        for (int code : codes) {
            if (line.startsWith(String.valueOf(code))) {
                return;
            }
        }
        throw new IOException("Next hop replied: " + line);
    }

    /**
     * Reads one line ending in LF, dropping the line end (CR LF or LF).
     *
     * @return the line, or null at the end of the stream
     */
    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = in.read();
        if (b == -1) {
            return null;
        }
        while (b != -1 && b != '\n') {
            line.write(b);
            b = in.read();
        }
        String text = line.toString("ISO-8859-1");
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
