/*
 * Routes whose actions are parsed by an SmtpRouteReader over the character stream that the base
 * Routes class supplies when it asks for a reader.
 */
package uk.co.alrotro.wtm.smtp.router;

import java.io.Reader;

import uk.co.alrotro.wtm.common.Routes;
import uk.co.alrotro.wtm.io.ActionReader;

/**
 * The SMTP routes, read from smtp_routes.txt.
 */
public class SmtpRoutes extends Routes {
    private static final long serialVersionUID = 1L;

    @Override
    protected ActionReader getReader(Reader in, ClassLoader classLoader) {
        return new SmtpRouteReader(in);
    }
}
