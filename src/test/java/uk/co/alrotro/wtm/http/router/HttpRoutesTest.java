package uk.co.alrotro.wtm.http.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import uk.co.alrotro.wtm.common.BadActionException;
import uk.co.alrotro.wtm.common.Multiception;
import uk.co.alrotro.wtm.common.Route;

public class HttpRoutesTest {

    private final ClassLoader loader = getClass().getClassLoader();

    @Test
    public void badLinesAreAllReportedWithTheirTriggers() throws Exception {
        HttpRoutes routes = new HttpRoutes();
        try {
            routes.importRoutes(new StringReader("^/a -> no.such.Handler\ntext:no trigger\n^/b -> error:abc\n"
                    + "^/c -> java.lang.String\n^/ok -> text:ok\n"), loader);
            fail();
        } catch (Multiception e) {
            List<String> triggers = new ArrayList<>();
            for (Iterator<Throwable> i = e.iterator(); i.hasNext();) {
                triggers.add(String.valueOf(((BadActionException) i.next()).trigger));
            }
            assertEquals("[^/a, null, ^/b, ^/c]", triggers.toString());
        }
        assertTrue(routes.isEmpty());
    }

    @Test
    public void disabledRoutesAreKeptUnbuiltAndWrittenBackAsRead() throws Exception {
        String text = "# the api\r\n^/wtm/api/ -> uk.co.alrotro.wtm.http.api.ApiRequestHandler\r\n\r\n"
                + "// ^/gone -> no.such.Handler {size=1}\r\n\r\n^/files/ -> static {maxAge=60}\r\n";
        HttpRoutes routes = new HttpRoutes();
        routes.importRoutes(new StringReader(text), loader);
        assertEquals(3, routes.size());
        Route disabled = routes.get(1);
        assertFalse(disabled.enabled);
        assertTrue(routes.get(2) instanceof HttpRouteToLocalFile);
        assertEquals("\r\n" + text.replace("{size=1}", "{size=1} DISABLED"), routes.toString());
        assertEquals(routes.toString(), new HttpRoutes() {
            {
                importRoutes(new StringReader(routes.toString()), loader);
            }
        }.toString());
    }
}
