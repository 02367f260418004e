/*
 * Turns each SMTP route entry into an SmtpRoute: the trigger must be present, and the action is
 * split at its last colon into a next-hop host and port. Each failure, whether a missing trigger,
 * an empty host or a port that is not a number, is thrown as a BadActionException carrying the
 * trigger.
 */
package uk.co.alrotro.wtm.smtp.router;

import java.io.Reader;
import java.util.Map;
import java.util.regex.Pattern;

import uk.co.alrotro.wtm.cache.EndPoint;
import uk.co.alrotro.wtm.common.Action;
import uk.co.alrotro.wtm.common.BadActionException;
import uk.co.alrotro.wtm.io.ActionReader;

/**
 * Reads SMTP routes of the form "recipient pattern -> host:port".
 */
public class SmtpRouteReader extends ActionReader {

    public SmtpRouteReader(Reader reader) {
        super(reader);
    }

    @Override
    protected Action buildAction(boolean enabled, Pattern trigger, String action, Map<String, String> options, String comment) throws BadActionException {
        BadActionException error = null;
        if (trigger == null) {
            error = new BadActionException("Route to " + action + " has no recipient pattern");
        } else {
            try {
                // "host" or "host:port", the port defaulting to SMTP's own
                int idx = action.lastIndexOf(':');
                // Example: "relay:2525" gives host "relay" and port 2525; ":25" leaves an empty
                // host and is refused below.
                String host = idx == -1 ? action : action.substring(0, idx);
                int port = idx == -1 ? 25 : Integer.parseInt(action.substring(idx + 1));
                if (host.length() > 0) {
                    // Disabled routes are parsed and checked the same way as enabled ones.
                    return new SmtpRoute(enabled, trigger, action, options, comment, new EndPoint("smtp", host, port, 1));
                }
                error = new BadActionException("Route has no next hop: " + action);
            } catch (NumberFormatException ex) {
                error = new BadActionException("Bad next hop port: " + action, ex);
            }
        }
        // When the trigger is missing, this sets it to null.
        error.trigger = trigger;
        throw error;
    }
}
