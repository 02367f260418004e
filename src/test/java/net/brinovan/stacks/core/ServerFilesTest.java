/*
 * Checks the desktop server's file listings, byte-range downloads and log page against one running
 * server process. The test writes one file into the server's media folder and one into the shared
 * cache folder under the system temporary folder. It then reads them back as listings (/media/,
 * /cache/, /files) and as partial downloads, and checks that the log shows the start message.
 */
package net.brinovan.stacks.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;

/**
 * The desktop server's media and cache folders and the working directory are listed, their
 * files served in ranges, and the log served at /log.
 */
public class ServerFilesTest {

    @Test(timeout = 120000)
    public void listsFilesServesRangesAndTheLog() throws Exception {
        ServerProcess server = new ServerProcess().start();
        // the server's cache folder is targetr-cache in the temporary folder
        File cached = new File(System.getProperty("java.io.tmpdir"), "targetr-cache/" + UUID.randomUUID() + ".txt");
        try {
            Files.write(new File(server.dir, "media/m.txt").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
            Files.write(cached.toPath(), "abcdefghij".getBytes(StandardCharsets.UTF_8));
            assertTrue(server.get("/media/").body().contains("m.txt\n"));
            assertTrue(server.get("/cache/").body().contains(cached.getName() + "\n"));
            String files = server.get("/files").body();
            // /files lists paths rather than bare names, so the media file is matched with the
            // separator in front of it.
            assertTrue(files, files.contains(File.separator + "m.txt\n") && files.contains(cached.getName() + "\n"));

            // For the 10-byte content "0123456789", the inclusive range 2-4 gives the three bytes
            // "234", status 206 and "bytes 2-4/10".
            ServerProcess.Response media = server.request("GET", "/media/m.txt", null, null, "Range: bytes=2-4");
            assertEquals(206, media.status);
            assertEquals("234", media.body());
            assertEquals("bytes 2-4/10", media.header("Content-Range"));
            // An open-ended range runs to the last byte: from offset 7 of "abcdefghij" it gives
            // "hij".
            ServerProcess.Response cache = server.request("GET", "/cache/" + cached.getName(), null, null, "Range: bytes=7-");
            assertEquals(206, cache.status);
            assertEquals("hij", cache.body());

            assertTrue(server.get("/log").body().contains("Main service started"));
        } finally {
            // This is removed on its own because server.delete() only clears the server's working
            // directory.
            cached.delete();
            server.stop();
            server.delete();
        }
    }
}
