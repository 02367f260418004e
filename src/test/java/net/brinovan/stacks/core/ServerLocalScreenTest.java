/*
 * Checks how the desktop server treats saves to its own local screen. The local screen is the
 * first one that /api/screens lists, and its "me" port must match this server's port. One test
 * saves a licence key that fails to verify on this screen and on another screen, and only the
 * local screen loses it. The other test saves an "exit" command and expects the process to end
 * normally without that command stored.
 */
package net.brinovan.stacks.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import net.brinovan.stacks.core.io.JsonSerialiser;
import net.brinovan.stacks.core.shared.dto.Screen;

/**
 * The local screen's licence key is dropped when it doesn't
 * verify, and an "exit" command stops the server.
 */
public class ServerLocalScreenTest {

    private final JsonSerialiser json = new JsonSerialiser();

    /**
     * The assertion makes sure the test is changing this server's own screen and not one learned
     * from a peer.
     */
    private Screen localScreen(ServerProcess server) throws Exception {
        Screen screen = json.fromBytes(server.get("/api/screens").bytes, Screen[].class)[0];
        assertEquals(server.port, screen.getMe().port);
        return screen;
    }

    /**
     * Each save posts the whole screen as JSON and returns the server's stored version, so the
     * test sees any field the server changed.
     */
    private Screen save(ServerProcess server, Screen screen) throws Exception {
        ServerProcess.Response r = server.request("POST", "/api/screens", "application/json", json.toBytes(screen));
        assertEquals(200, r.status);
        return json.fromBytes(r.bytes, Screen.class);
    }

    @Test(timeout = 120000)
    public void aLicenceKeyThatDoesNotVerifyIsDroppedFromTheLocalScreenOnly() throws Exception {
        ServerProcess server = new ServerProcess().start();
        try {
            Screen local = localScreen(server);
            local.licenceKey = "AAAA|unlicensed";
            // The key is dropped on save, so the response has null.
            assertEquals(null, save(server, local).licenceKey);
            Screen other = new Screen();
            other.id = "screen-other";
            other.licenceKey = "AAAA|unlicensed";
            // A screen with another id keeps the same key, so the check applies to the local
            // screen only.
            assertEquals("AAAA|unlicensed", save(server, other).licenceKey);
        } finally {
            server.stop();
            server.delete();
        }
    }

    @Test(timeout = 120000)
    public void anExitCommandStopsTheServer() throws Exception {
        ServerProcess server = new ServerProcess().start();
        try {
            Screen local = localScreen(server);
            local.command = "exit now";
            save(server, local);
            // A 30-second wait limit keeps a hung server from stalling the test. Exit code 0 means
            // a normal shutdown.
            assertTrue(server.process().waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, server.process().exitValue());
            // The stored data must not keep the command, or the server would run it again on its
            // next start.
            assertFalse(new String(java.nio.file.Files.readAllBytes(new java.io.File(server.dir, "data.json").toPath()),
                    StandardCharsets.UTF_8).contains("exit now"));
        } finally {
            server.stop();
            server.delete();
        }
    }
}
