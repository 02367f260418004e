package uk.co.alrotro.wtm.smtp.router;

import java.util.Map;
import java.util.regex.Pattern;

import uk.co.alrotro.wtm.cache.EndPoint;
import uk.co.alrotro.wtm.common.Route;

/**
 * A Route whose trigger matches recipient addresses and whose action names the next hop, an SMTP
 * server given as "host:port" (port 25 when left out).
 */
public class SmtpRoute extends Route {
    private static final long serialVersionUID = 1L;

    public final EndPoint nextHop;

    public SmtpRoute(boolean enabled, Pattern trigger, String action, Map<String, String> options, String comment, EndPoint nextHop) {
        super(enabled, trigger, action, options, comment);
        this.nextHop = nextHop;
    }
}
