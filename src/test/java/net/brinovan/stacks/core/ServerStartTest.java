/*
 * Starts the desktop server in an empty directory and checks its home page, a PNG asset's content
 * type and its favicon. It then stores a media item, stops the process so the shutdown hook writes
 * data.json, and starts the same process again in the same directory. The item must still be
 * readable after the restart.
 */
package net.brinovan.stacks.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The desktop server starts from an empty working directory, answers its pages, and has
 * on a restart what was stored before.
 */
public class ServerStartTest {

    @Test(timeout = 120000)
    public void startsServesPagesAndKeepsDataOverRestart() throws Exception {
        ServerProcess server = new ServerProcess().start();
        try {
            assertTrue(server.get("/").body().contains("<html"));
            assertEquals("image/png", server.get("/assets/img/video.png").header("Content-Type"));
            assertEquals(200, server.get("/favicon.ico").status);
            String media = "{\"id\":\"media-kept\",\"label\":\"Kept\",\"dataUrl\":\"http://127.0.0.1:1/a.jpg\"}";
            assertEquals(200, server.request("POST", "/api/media", "application/json",
                    media.getBytes(StandardCharsets.UTF_8)).status);
            server.stop();
            // A non-empty data.json shows that stopping the process wrote the store out.
            assertTrue(new java.io.File(server.dir, "data.json").length() > 0);
            // The working directory is the same one, so the second start loads the saved
            // data.json.
            server.start();
            assertTrue(server.get("/api/media/media-kept").body().contains("\"Kept\""));
        } finally {
            server.stop();
            server.delete();
        }
    }
}
