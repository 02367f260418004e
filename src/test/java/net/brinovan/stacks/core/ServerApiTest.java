package net.brinovan.stacks.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import net.brinovan.stacks.core.security.EncryptedGzippedJsonSerialiser;
import net.brinovan.stacks.core.security.KeyManager;
import net.brinovan.stacks.core.shared.dto.Peer;
import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.TransferLog;
import net.brinovan.stacks.core.shared.dto.Updates;
import net.brinovan.stacks.core.shared.security.Signer;

/**
 * Job 2 of the desktop server: the REST API under /api/, plain and encrypted, open with the default
 * passphrase and signed with another.
 */
public class ServerApiTest {

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test(timeout = 120000)
    public void apiListsGetsPostsDeletesSyncsAndChecksSignatures() throws Exception {
        ServerProcess server = new ServerProcess().start();
        try {
            String[][] kinds = { { "media", "media-1", "\"dataUrl\":\"http://127.0.0.1:1/a.jpg\"" },
                    { "composites", "composite-1", "\"duration\":5000" },
                    { "sequences", "sequence-1", "\"type\":\"stacks\"" }, { "screens", "screen-1", "\"version\":0" } };
            for (String[] k : kinds) {
                String json = "{\"id\":\"" + k[1] + "\",\"label\":\"L" + k[1] + "\"," + k[2] + "}";
                assertEquals(200, server.request("POST", "/api/" + k[0], "application/json", utf8(json)).status);
                assertTrue(server.get("/api/" + k[0]).body().contains("\"" + k[1] + "\""));
                assertTrue(server.get("/api/" + k[0] + "/" + k[1]).body().contains("\"L" + k[1] + "\""));
            }
            for (String deleted : new String[] { "composites/composite-1", "screens/screen-1" }) {
                assertEquals(200, server.request("DELETE", "/api/" + deleted, null, null).status);
                assertEquals(500, server.get("/api/" + deleted).status);
            }
            assertEquals("[ ]", server.get("/api/datasources").body());
            assertTrue(server.get("/api/transfers/0").body().contains("serverTime"));
            assertTrue(server.get("/api/updates/0").body().contains("\"sequence-1\""));
            assertTrue(server.request("POST", "/api/data/media-1?k=v", null, new byte[0]).body().contains("\"k\" : \"v\""));
            assertTrue(server.get("/api/media/media-1").body().contains("\"k\" : \"v\""));

            // the encrypted form, with the default passphrase's key
            StandardConfiguration local = new StandardConfiguration(new File(server.dir, "none")) {
                {
                    keyManager = new KeyManager(this);
                }
            };
            EncryptedGzippedJsonSerialiser egj = new EncryptedGzippedJsonSerialiser(local);
            ServerProcess.Response r = server.get("/api/updates/0.egj");
            assertEquals("application/targetr-egj", r.header("Content-Type"));
            assertTrue(egj.fromBytes(r.bytes, Updates.class).getUpdates().size() >= 3);
            assertTrue(egj.fromBytes(server.get("/api/transfers/0.egj").bytes, TransferLog.class).serverTime > 0);
            Updates updates = new Updates();
            updates.serverTime = System.currentTimeMillis();
            updates.source = new Peer();
            updates.source.mac = "peer-mac";
            updates.source.host = "127.0.0.1";
            updates.source.port = 1;
            Sequence seq = new Sequence();
            seq.id = "sequence-synced";
            seq.modified = updates.serverTime;
            updates.getUpdates().add(seq);
            assertEquals(500, server.request("POST", "/api/updates", "application/json", local.getPlainSerialiser().toBytes(updates)).status);
            assertEquals(200, server.request("POST", "/api/updates", "application/targetr-egj", egj.toBytes(updates)).status);
            assertEquals(200, server.get("/api/sequences/sequence-synced").status);
            assertTrue(server.get("/api/peers").body().contains("peer-mac"));

            ServerProcess.Response options = server.request("OPTIONS", "/api/media", null, null);
            assertEquals("*", options.header("Access-Control-Allow-Origin"));
            assertTrue(options.header("Access-Control-Allow-Methods").contains("POST"));

            // another passphrase: writes must be signed with it
            server.stop();
            server.start("-passphrase", "other");
            String media2 = "{\"id\":\"media-2\",\"dataUrl\":\"http://127.0.0.1:1/b.jpg\"}";
            ServerProcess.Response refused = server.request("POST", "/api/media?signature=00", "application/json", utf8(media2));
            assertEquals(500, refused.status);
            assertTrue(refused.body().contains("SignatureException"));
            assertEquals(500, server.request("DELETE", "/api/media/media-1?signature=" + Signer.sign("media-1", "changeme!"), null, null).status);
            assertEquals(200, server.request("DELETE", "/api/media/media-1?signature=" + Signer.sign("media-1", "other"), null, null).status);
            assertEquals(500, server.request("POST", "/api/data/sequence-1?a=b&signature=00", null, new byte[0]).status);
            assertEquals(200, server.request("POST", "/api/data/sequence-1?a=b&signature=" + Signer.sign("a=b", "other"), null, new byte[0]).status);
            assertEquals(200, server.request("DELETE", "/api/sequences/sequence-1?signature=" + Signer.sign("sequence-1", "other"), null, null).status);
        } finally {
            server.stop();
            server.delete();
        }
    }
}
