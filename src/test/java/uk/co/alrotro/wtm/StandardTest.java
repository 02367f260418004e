package uk.co.alrotro.wtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

/**
 * Job 1: the start command, with no arguments and with -http.
 */
public class StandardTest {

    @Test(timeout = 60000)
    public void usageWithoutArgumentsThenFirstStartWritesConf() throws Exception {
        WtmProcess wtm = new WtmProcess();
        assertEquals(1, wtm.run(Collections.<String>emptyList()));
        assertTrue(wtm.log().contains("Usage:"));
        assertTrue(wtm.log().contains("-http"));

        wtm.start("http");
        try {
            for (String name : new String[] { "http_routes.txt", "http_filters.txt", "smtp_routes.txt", "smtp_filters.txt", "settings.properties" }) {
                assertTrue(name, new File(wtm.dir, "conf/" + name).length() > 0);
            }
            assertTrue(new File(wtm.dir, "static").isDirectory());
            String stats = wtm.get("/wtm/stats");
            assertTrue(stats, stats.startsWith("HTTP/1.0 200 OK\r\n"));
            assertTrue(wtm.get("/nothing/here").startsWith("HTTP/1.0 404 Not Found"));
        } finally {
            wtm.stop();
        }
    }
}
