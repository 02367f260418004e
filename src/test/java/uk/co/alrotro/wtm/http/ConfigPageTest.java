/*
 * Drives the config page with form posts and checks each action: Validate reports without
 * installing, Apply installs routes and filters, and Save writes them under conf. Failing input
 * must leave the running routes and settings unchanged. A routes file rewritten on disk must be
 * picked up while the process runs.
 */
package uk.co.alrotro.wtm.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Test;

import uk.co.alrotro.wtm.WtmProcess;

/**
 * The config page shows, validates, applies and saves; a touched routes file is reloaded.
 */
public class ConfigPageTest {

    /**
     * Keeps the settings field fixed at one valid line, so that only the routes and filters vary
     * between posts.
     */
    private static String post(WtmProcess wtm, String action, String routes, String filters) throws Exception {
        return post(wtm, action, "NUM_LISTENERS=2", routes, filters);
    }

    private static String post(WtmProcess wtm, String action, String settings, String routes, String filters) throws Exception {
        // Each field is URL-encoded, so the form is pure ASCII and its US-ASCII byte count is the
        // right Content-Length.
        String form = "do=" + action + "&settings.properties=" + URLEncoder.encode(settings, "UTF-8")
                + "&http_routes.txt=" + URLEncoder.encode(routes, "UTF-8")
                + "&http_filters.txt=" + URLEncoder.encode(filters, "UTF-8");
        byte[] body = form.getBytes("US-ASCII");
        return wtm.request("POST /wtm/config HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length, body);
    }

    @Test(timeout = 60000)
    public void showValidateApplySaveAndReload() throws Exception {
        WtmProcess wtm = new WtmProcess().start("http");
        try {
            String page = wtm.get("/wtm/config");
            assertTrue(page.contains("^/wtm/config -&gt; uk.co.alrotro.wtm.http.ui.ConfigRequestHandler"));
            assertTrue(page.contains("name='http_filters.txt'></textarea>"));
            assertTrue(page.contains("VELOCITY_MAX_CONNECTIONS_PER_IP=50"));

            String config = "^/wtm/config -> uk.co.alrotro.wtm.http.ui.ConfigRequestHandler\r\n";
            String filter = "uk.co.alrotro.wtm.http.filter.BlockByExtensionFilter {extension=exe}\r\n";
            // One bad route and one bad filter: both errors are reported, nothing is applied, and
            // /bad stays unrouted.
            String bad = post(wtm, "Apply", config + "^/bad -> no.such.Handler\r\n", "no.such.Filter\r\n");
            assertTrue(bad.contains("The route for pattern ^/bad can not be installed"));
            assertTrue(bad.contains("A filter was not installed"));
            assertFalse(bad.contains("applied at"));
            assertTrue(wtm.get("/bad").startsWith("HTTP/1.0 404"));

            // Validate checks the text but installs nothing, so /hello still gives 404 until
            // Apply.
            assertTrue(post(wtm, "Validate", config + "^/hello -> text:Hello\r\n", filter).contains("http validated at"));
            assertTrue(wtm.get("/hello").startsWith("HTTP/1.0 404"));
            assertTrue(post(wtm, "Apply", config + "^/hello -> text:Hello\r\n", filter).contains("http applied at"));
            assertTrue(WtmProcess.body(wtm.get("/hello")).equals("Hello"));
            // The filter applied with the routes now refuses the .exe path with a 500.
            assertTrue(wtm.get("/a.exe").startsWith("HTTP/1.0 500"));

            // Save writes both files into conf under the process directory, where they are read
            // back to check them.
            assertTrue(post(wtm, "Save", config + "^/hello -> text:Hello\r\n", filter).contains("http saved at"));
            String saved = new String(Files.readAllBytes(new File(wtm.dir, "conf/http_routes.txt").toPath()), "UTF-8");
            assertTrue(saved, saved.contains("^/hello -> text:Hello"));
            assertTrue(new String(Files.readAllBytes(new File(wtm.dir, "conf/http_filters.txt").toPath()), "UTF-8")
                    .contains("BlockByExtensionFilter {extension=exe}"));

            // VELOCITY_PERIOD=1s is refused, and the whole settings apply fails: the valid
            // VELOCITY_MAX_ACTIONS_PER_IP=7 is not applied either, so the page still shows 1000.
            String badSetting = post(wtm, "Apply", "VELOCITY_MAX_ACTIONS_PER_IP=7\nVELOCITY_PERIOD=1s", config + "^/hello -> text:Hello\r\n", filter);
            assertTrue(badSetting, badSetting.contains("Failed to set VELOCITY_PERIOD") && !badSetting.contains("Settings applied"));
            assertTrue(wtm.get("/wtm/config").contains("VELOCITY_MAX_ACTIONS_PER_IP=1000"));

            // The process must see the change on disk by itself, so /touched is polled up to 150
            // times, 100 ms apart, which is about 15 seconds, until it gives 200.
            wtm.write("conf/http_routes.txt", "^/touched -> text:Touched\r\n");
            String touched = wtm.get("/touched");
            for (int i = 0; i < 150 && !touched.startsWith("HTTP/1.0 200"); i++) {
                Thread.sleep(100);
                touched = wtm.get("/touched");
            }
            assertTrue(touched, WtmProcess.body(touched).equals("Touched"));
        } finally {
            wtm.stop();
        }
    }
}
