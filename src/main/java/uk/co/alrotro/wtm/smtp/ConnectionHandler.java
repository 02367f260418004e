/*
 * Runs one SMTP client connection: run sets up the socket, applies the enabled connection filters,
 * sends the greeting, then reads one command line at a time until the client quits, the stream
 * ends or the handler is stopping. handleCommand answers each line and keeps the transaction state
 * in sender and recipients, which MAIL, RCPT and DATA must fill in that order, while reset clears
 * both. RCPT accepts only addresses for which the SMTP router finds a route, and DATA hands the
 * collected message to that router to relay before starting a fresh transaction. Replies are
 * single CR LF terminated lines, flushed at once.
 */
package uk.co.alrotro.wtm.smtp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.common.Filter;
import uk.co.alrotro.wtm.common.Filters;
import uk.co.alrotro.wtm.common.RouteNotFoundException;
import uk.co.alrotro.wtm.common.Router;
import uk.co.alrotro.wtm.common.RunningState;
import uk.co.alrotro.wtm.conf.Settings;
import uk.co.alrotro.wtm.conf.Stats;
import uk.co.alrotro.wtm.io.DotTerminatedInputStream;
import uk.co.alrotro.wtm.io.MonitoredInputStream;
import uk.co.alrotro.wtm.io.MonitoredOutputStream;
import uk.co.alrotro.wtm.net.ServerSocketListener;

/**
 * Holds the SMTP dialogue with one client: greeting, HELO/EHLO, MAIL FROM, RCPT TO, DATA, RSET,
 * NOOP and QUIT. Each recipient must match a route; the message is relayed by the Router.
 */
public class ConnectionHandler extends uk.co.alrotro.wtm.net.ConnectionHandler
{

    private static final Logger log = Logger.getLogger(ConnectionHandler.class.getName());
    /**
     * The reverse path of the current transaction, null when none is in progress.
     */
    private String sender;
    /**
     * Accepted recipients in the order given; a repeated address is added again. Never empty when
     * DATA relays.
     */
    private final List<String> recipients = new LinkedList<String>();

    public ConnectionHandler(ServerSocketListener listener, Socket socket, Router router, Filters filters)
    {
        super(listener, socket, router, filters);
    }

    @Override
    public void run()
    {
        // Set as the thread's context loader so that class lookups through it during this
        // connection use the traffic manager's loader.
        ClassLoader loader = this.getListener().getTrafficManager().getLoader().getClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        Socket socket = this.getSocket();
        Thread.currentThread().setName(this.generateThreadName(socket.getInetAddress().getHostAddress()));
        InputStream in = null;
        OutputStream out = null;
        try
        {
            // A client silent for longer than this times out the read, which ends the connection
            // through the SocketTimeoutException catch below.
            socket.setSoTimeout(Settings.FRONTEND_READ_WRITE_TIMEOUT);
            // Filters run before any byte is exchanged; if one throws, the catch blocks below
            // close the socket without a greeting.
            for (Iterator<Filter> i = this.getFilters().iterator(); i.hasNext(); )
            {
                Filter filter = i.next();
                if (filter.enabled)
                {
                    filter.filterConnection(socket);
                }
            }
            in = new BufferedInputStream(new MonitoredInputStream(socket.getInputStream(), Stats.FRONTEND_NUM_BYTES_READ));
            // Counts bytes written to the client; this stream is not buffered here, and reply
            // flushes after every line.
            out = new MonitoredOutputStream(socket.getOutputStream(), Stats.FRONTEND_NUM_BYTES_WRITTEN);

            reply(out, "220 " + Settings.SERVER_DOMAIN_NAME + " ESMTP ready");
            while (this.getState() != RunningState.STOPPING)
            {
                // WAITING marks the thread as blocked on the client, RUNNING as busy with a
                // command.
                this.setState(RunningState.WAITING);
                String line = uk.co.alrotro.wtm.smtp.router.Router.readLine(in);
                // readLine gives null only at end of stream, when the client has closed without
                // QUIT.
                if (line == null)
                {
                    break;
                }
                this.setState(RunningState.RUNNING);
                Stats.FRONTEND_NUM_TCP_ACTIONS.incrementAndGet();
                log.fine(line);
                if (!this.handleCommand(line, in, out))
                {
                    break;
                }
            }
        }
        catch (SocketTimeoutException ex)
        {
            log.log(Level.FINER, "Client connection timeout", ex);
        }
        catch (SocketException ex)
        {
            log.log(Level.FINEST, "Client connection problem", ex);
        }
        catch (Throwable ex)
        {
            log.log(Level.INFO, "Communication fault", ex);
        }
        finally
        {
            // Runs on every exit path, including QUIT and errors; a failure to close is ignored so
            // the state is still set to STOPPED.
            try
            {
                socket.close();
            }
            catch (Exception ex)
            {
            }
            this.stopHandling();
            this.setState(RunningState.STOPPED);
            log.finer("Client connection closed");
        }
    }

    /**
     * Answers one command line.
     *
     * @return false once the client has quit
     */
    private boolean handleCommand(String line, InputStream in, OutputStream out) throws IOException
    {
        // Example: the line "mail FROM:<a@b>" gives verb "MAIL" and arg "FROM:<a@b>"; a line
        // shorter than four characters is its own verb and falls through to 500.
        String verb = (line.length() >= 4 ? line.substring(0, 4) : line).toUpperCase();
        String arg = line.length() > 4 ? line.substring(4).trim() : "";
        // The fifth character must be a space, so "HELOX" is not taken as HELO; a greeting also
        // ends any open transaction.
        if ((verb.equals("HELO") || verb.equals("EHLO")) && (line.length() == 4 || line.charAt(4) == ' '))
        {
            this.reset();
            reply(out, "250 " + Settings.SERVER_DOMAIN_NAME);
        }
        else if (verb.equals("MAIL") && arg.toUpperCase().startsWith("FROM:"))
        {
            // substring(5) skips "FROM:"; "MAIL FROM:<>" yields an empty path, which is accepted
            // as the null sender.
            String path = path(arg.substring(5));
            // The sender check comes first, so a second MAIL gets 503 even when its path is
            // malformed.
            if (this.sender != null)
            {
                reply(out, "503 Sender already given");
            }
            else if (path == null)
            {
                reply(out, "501 Syntax error in reverse path");
            }
            else
            {
                this.sender = path;
                reply(out, "250 OK");
            }
        }
        else if (verb.equals("RCPT") && arg.toUpperCase().startsWith("TO:"))
        {
            // substring(3) skips "TO:"; unlike MAIL, an empty path is refused here with 501.
            String path = path(arg.substring(3));
            if (this.sender == null)
            {
                reply(out, "503 Need MAIL first");
            }
            else if (path == null || path.length() == 0)
            {
                reply(out, "501 Syntax error in forward path");
            }
            else
            {
                // getNextHop is called only to prove a route exists, and the hop is looked up
                // again when the message is relayed; without a route the address is not added.
                try
                {
                    ((uk.co.alrotro.wtm.smtp.router.Router) this.getRouter()).getNextHop(path);
                    this.recipients.add(path);
                    reply(out, "250 OK");
                }
                catch (RouteNotFoundException ex)
                {
                    log.info("No route for <" + path + ">");
                    reply(out, "550 No route for <" + path + ">");
                }
            }
        }
        else if (line.equalsIgnoreCase("DATA"))
        {
            // Since RCPT needs MAIL first, a non-empty recipient list also means a sender is set.
            if (this.recipients.isEmpty())
            {
                reply(out, "503 Need RCPT first");
            }
            else
            {
                reply(out, "354 End data with <CR><LF>.<CR><LF>");
                // DotTerminatedInputStream gives the lines before the dot, each with its CR LF;
                // the relay adds the last line's CR LF back with the dot.
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                // Wraps the same buffered stream that readLine reads, so the command loop carries
                // on from this stream after the data.
                InputStream data = new DotTerminatedInputStream(in);
                int b;
                while ((b = data.read()) != -1)
                {
                    message.write(b);
                }
                byte[] bytes = message.toByteArray();
                int length = bytes.length;
                // Drops one final CR LF: a message of Hi plus CR LF, 4 bytes, becomes the 2 bytes
                // Hi; a body without it is kept whole and an empty body stays empty.
                if (length >= 2 && bytes[length - 2] == '\r' && bytes[length - 1] == '\n')
                {
                    length -= 2;
                }
                byte[] body = new byte[length];
                System.arraycopy(bytes, 0, body, 0, length);
                try
                {
                    ((uk.co.alrotro.wtm.smtp.router.Router) this.getRouter()).handleMessage(this.sender, this.recipients, body);
                    reply(out, "250 OK");
                }
                catch (IOException ex)
                {
                    log.log(Level.WARNING, "Failed to relay message", ex);
                    reply(out, "451 Relay failed: " + ex.getMessage());
                }
                // Runs whether the relay succeeded or was answered with 451, so the next message
                // needs a new MAIL; an unchecked exception skips it and ends the connection
                // through run.
                this.reset();
            }
        }
        else if (line.equalsIgnoreCase("RSET"))
        {
            this.reset();
            reply(out, "250 OK");
        }
        else if (verb.equals("NOOP") && (line.length() == 4 || line.charAt(4) == ' '))
        {
            reply(out, "250 OK");
        }
        else if (line.equalsIgnoreCase("QUIT"))
        {
            reply(out, "221 " + Settings.SERVER_DOMAIN_NAME + " closing connection");
            // Returning false makes run leave its loop, and its finally block closes the socket.
            return false;
        }
        else
        {
            reply(out, "500 Command not recognised");
        }
        return true;
    }

    /**
     * Ends the current transaction; used by HELO/EHLO, RSET and after each DATA.
     */
    private void reset()
    {
        this.sender = null;
        this.recipients.clear();
    }

    /**
     * Gives the address inside the angle brackets that start the argument, ignoring any
     * parameters after them, or null if there are none.
     */
    private static String path(String arg)
    {
        arg = arg.trim();
        // Example: " <a@b> SIZE=10" is trimmed, '>' is found at index 4 and "a@b" is returned;
        // "<>" gives the empty string, and "a@b" without brackets gives null.
        int end = arg.indexOf('>');
        if (!arg.startsWith("<") || end == -1)
        {
            return null;
        }
        return arg.substring(1, end);
    }

    private static void reply(OutputStream out, String reply) throws IOException
    {
        log.fine(reply);
        // Each reply is one line ending in CR LF, encoded as US-ASCII and flushed so the client
        // has it before the next command is read.
        out.write((reply + "\r\n").getBytes("US-ASCII"));
        out.flush();
    }
}
