/*
 * Runs the traffic manager's start command in its own process to check the usage text and the
 * config files and folder its first start writes. It then exercises Reloader and FileUpdater
 * inside this JVM. The reloader test leaves only lib.jar.done in a classpath folder and expects
 * reload to rename it and load from it. The updater test shortens Settings.FILE_UPDATE_PERIOD,
 * starts one updater twice and counts the threads named FileUpdater.
 */
package uk.co.alrotro.wtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

import uk.co.alrotro.wtm.conf.Settings;

/**
 * The start command, with no arguments and with -http, and the reloader and file updater that it starts.
 */
public class StandardTest {

    @Test(timeout = 60000)
    public void usageWithoutArgumentsThenFirstStartWritesConf() throws Exception {
        WtmProcess wtm = new WtmProcess();
        // With no arguments the command exits with status 1 and prints usage that mentions -http.
        assertEquals(1, wtm.run(Collections.<String>emptyList()));
        assertTrue(wtm.log().contains("Usage:"));
        assertTrue(wtm.log().contains("-http"));

        wtm.start("http");
        try {
            for (String name : new String[] { "http_routes.txt", "http_filters.txt", "smtp_routes.txt", "smtp_filters.txt", "settings.properties" }) {
                // length() is 0 for a missing file as well as an empty one, so this one check
                // requires each file to exist with content.
                assertTrue(name, new File(wtm.dir, "conf/" + name).length() > 0);
            }
            assertTrue(new File(wtm.dir, "static").isDirectory());
            String stats = wtm.get("/wtm/stats");
            assertTrue(stats, stats.startsWith("HTTP/1.0 200 OK\r\n"));
            // A path that no written route matches gets 404.
            assertTrue(wtm.get("/nothing/here").startsWith("HTTP/1.0 404 Not Found"));
        } finally {
            wtm.stop();
        }
    }

    /** The -cp folder holds only a pending lib.jar.done, as an update that could not replace lib.jar leaves it. */
    @Test(timeout = 60000)
    public void pendingJarIsRenamedAndLoaded() throws Exception {
        WtmProcess wtm = new WtmProcess();
        try {
            File done = new File(wtm.dir, "lib/lib.jar.done");
            done.getParentFile().mkdirs();
            // The jar holds one entry, so loading it can be checked through getResource.
            try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(done))) {
                jar.putNextEntry(new ZipEntry("pending-marker.txt"));
                jar.write('x');
            }
            Reloader reloader = new Reloader();
            reloader.addClassPath(done.getParentFile());
            reloader.reload();
            assertTrue(new File(wtm.dir, "lib/lib.jar").exists());
            // Finding the marker through the reloader's class loader shows that the renamed jar is
            // on its class path.
            assertNotNull(reloader.getClassLoader().getResource("pending-marker.txt"));
        } finally {
            wtm.stop();
        }
    }

    @Test(timeout = 60000)
    public void updaterStartsOnceAndRunsOnOneTimer() throws Exception {
        int period = Settings.FILE_UPDATE_PERIOD;
        // FILE_UPDATE_PERIOD is a static field, so it is restored in the finally block for the
        // tests that follow.
        Settings.FILE_UPDATE_PERIOD = 20;
        try {
            FileUpdater updater = new FileUpdater(null);
            updater.start();
            try {
                // A second start on the same updater must throw IllegalStateException.
                updater.start();
                fail("started twice");
            } catch (IllegalStateException expected) {
            }
            Thread.sleep(300);
        } finally {
            Settings.FILE_UPDATE_PERIOD = period;
        }
        int timers = 0;
        // Threads are counted by name across the whole JVM, and exactly one must be the updater's
        // timer.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("FileUpdater".equals(thread.getName())) {
                timers++;
            }
        }
        assertEquals(1, timers);
    }
}
