/*
 * Tests HttpRoutes parsing directly, with no running process. Every bad line, including those in
 * an imported file, is reported in one Multiception in file order, and then no route is kept.
 * Comments, blank lines and disabled routes are written back as they were read.
 */
package uk.co.alrotro.wtm.http.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import uk.co.alrotro.wtm.common.BadActionException;
import uk.co.alrotro.wtm.common.Multiception;
import uk.co.alrotro.wtm.common.Route;

public class HttpRoutesTest {

    /**
     * The loader used to find the handler classes named in the routes text.
     */
    private final ClassLoader loader = getClass().getClassLoader();

    @Test
    public void badLinesAreAllReportedWithTheirTriggers() throws Exception {
        HttpRoutes routes = new HttpRoutes();
        // The file is named by a #import line, so its bad line is reported before the lines that
        // follow the import.
        File imported = File.createTempFile("imported", "_routes.txt");
        try {
            Files.write(imported.toPath(), "^/i -> no.such.Handler\n".getBytes("UTF-8"));
            // the imported file's bad line, then the rest of this file, a trigger that is no pattern included
            routes.importRoutes(new StringReader("#import " + imported + "\n^/a -> no.such.Handler\ntext:no trigger\n"
                    + "^/b -> error:abc\n^/( -> text:d\n^/c -> java.lang.String\n^/ok -> text:ok\n"), loader);
            // Reached only if the import throws nothing, which would fail the test.
            fail();
        } catch (Multiception e) {
            List<String> triggers = new ArrayList<>();
            for (Iterator<Throwable> i = e.iterator(); i.hasNext();) {
                // The trigger is null for a line with no arrow and for "^/(", which is not a valid
                // regex.
                triggers.add(String.valueOf(((BadActionException) i.next()).trigger));
            }
            assertEquals("[^/i, ^/a, null, ^/b, null, ^/c]", triggers.toString());
        } finally {
            imported.delete();
        }
        // One bad line is enough for nothing at all to be kept.
        assertTrue(routes.isEmpty());
    }

    @Test
    public void disabledRoutesAreKeptUnbuiltAndWrittenBackAsRead() throws Exception {
        // A comment line, a route, a blank line, a // disabled route with a class that does not
        // exist, another blank line and a static route. The route count is 3: the disabled route
        // counts, but comments and blank lines do not.
        String text = "# the api\r\n^/wtm/api/ -> uk.co.alrotro.wtm.http.api.ApiRequestHandler\r\n\r\n"
                + "// ^/gone -> no.such.Handler {size=1}\r\n\r\n^/files/ -> static {maxAge=60}\r\n";
        HttpRoutes routes = new HttpRoutes();
        routes.importRoutes(new StringReader(text), loader);
        assertEquals(3, routes.size());
        Route disabled = routes.get(1);
        assertFalse(disabled.enabled);
        // The keyword static builds a route to local files.
        assertTrue(routes.get(2) instanceof HttpRouteToLocalFile);
        // toString starts with CRLF and adds DISABLED after the disabled line's options; importing
        // that output again gives the same text.
        assertEquals("\r\n" + text.replace("{size=1}", "{size=1} DISABLED"), routes.toString());
        assertEquals(routes.toString(), new HttpRoutes() {
            {
                importRoutes(new StringReader(routes.toString()), loader);
            }
        }.toString());
    }
}
