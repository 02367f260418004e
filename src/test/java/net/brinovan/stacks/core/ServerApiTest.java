/*
 * Tests one desktop server through its HTTP API. The first test posts, lists, reads and deletes
 * each kind of item and edits a media's data fields. It then reads updates and transfers both
 * plain and in the encrypted egj form, accepts updates only when encrypted, checks CORS headers,
 * and restarts the server with another passphrase to check that writes need signatures. The second
 * test sends an inception from a peer whose clock is 30 minutes behind and checks that only items
 * older than it are removed. Both tests stop the server and delete its directory in finally.
 */
package net.brinovan.stacks.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import net.brinovan.stacks.core.io.JsonSerialiser;
import net.brinovan.stacks.core.security.EncryptedGzippedJsonSerialiser;
import net.brinovan.stacks.core.security.KeyManager;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.Peer;
import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.TransferLog;
import net.brinovan.stacks.core.shared.dto.Updates;
import net.brinovan.stacks.core.shared.security.Signer;

/**
 * The desktop server's REST API under /api/, plain and encrypted, open with the default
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
            // Each row holds the API path, the item id and extra JSON fields that kind needs.
            String[][] kinds = { { "media", "media-1", "\"dataUrl\":\"http://127.0.0.1:1/a.jpg\",\"source\":\"s1\"" },
                    { "composites", "composite-1", "\"duration\":5000" },
                    { "sequences", "sequence-1", "\"type\":\"stacks\",\"stacks\":[{\"label\":\"Stack 1\"}]" },
                    { "screens", "screen-1", "\"version\":0" } };
            for (String[] k : kinds) {
                String json = "{\"id\":\"" + k[1] + "\",\"label\":\"L" + k[1] + "\"," + k[2] + "}";
                assertEquals(200, server.request("POST", "/api/" + k[0], "application/json", utf8(json)).status);
                assertTrue(server.get("/api/" + k[0]).body().contains("\"" + k[1] + "\""));
                // The list is checked for the id and the single item for its label, "L" plus the
                // id.
                assertTrue(server.get("/api/" + k[0] + "/" + k[1]).body().contains("\"L" + k[1] + "\""));
            }
            // copies keep every field
            assertTrue(server.get("/api/media/media-1").body().contains("\"source\" : \"s1\""));
            assertTrue(server.get("/api/sequences/sequence-1").body().contains("\"label\" : \"Stack 1\""));
            // A deleted item then reads back as 500, the server's answer here for an item it does
            // not hold.
            for (String deleted : new String[] { "composites/composite-1", "screens/screen-1" }) {
                assertEquals(200, server.request("DELETE", "/api/" + deleted, null, null).status);
                assertEquals(500, server.get("/api/" + deleted).status);
            }
            // An exact match: the server's pretty-printed JSON writes an empty list as "[ ]".
            assertEquals("[ ]", server.get("/api/datasources").body());
            assertTrue(server.get("/api/transfers/0").body().contains("serverTime"));
            // Updates since time 0 include every item still held, such as sequence-1.
            assertTrue(server.get("/api/updates/0").body().contains("\"sequence-1\""));
            // Query parameters sent to /api/data become data fields on the item; an empty value
            // removes the key, as the next two checks show.
            assertTrue(server.request("POST", "/api/data/media-1?k=v", null, new byte[0]).body().contains("\"k\" : \"v\""));
            assertTrue(server.get("/api/media/media-1").body().contains("\"k\" : \"v\""));
            assertFalse(server.request("POST", "/api/data/media-1?k=", null, new byte[0]).body().contains("\"k\""));
            assertFalse(server.get("/api/media/media-1").body().contains("\"k\""));

            // the encrypted form, with the default passphrase's key
            StandardConfiguration local = new StandardConfiguration(new File(server.dir, "none")) {
                {
                    // The initializer sets the inherited keyManager from this configuration, which
                    // gives the key of the default passphrase that the server also uses.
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
            // The same updates sent as plain JSON get 500. Only the egj form made with the
            // passphrase's key is accepted, and it adds the sequence and lists the sender as a
            // peer.
            assertEquals(500, server.request("POST", "/api/updates", "application/json", local.getPlainSerialiser().toBytes(updates)).status);
            assertEquals(200, server.request("POST", "/api/updates", "application/targetr-egj", egj.toBytes(updates)).status);
            assertEquals(200, server.get("/api/sequences/sequence-synced").status);
            assertTrue(server.get("/api/peers").body().contains("peer-mac"));

            // Without an Origin header, the preflight answer allows any origin.
            ServerProcess.Response options = server.request("OPTIONS", "/api/media", null, null);
            assertEquals("*", options.header("Access-Control-Allow-Origin"));
            assertTrue(options.header("Access-Control-Allow-Methods").contains("POST"));
            // a page from another origin may read the API, but not with the user's credentials
            HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
            for (String method : new String[] { "OPTIONS", "GET" }) {
                HttpResponse<Void> cors = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port + "/api/media"))
                        .method(method, HttpRequest.BodyPublishers.noBody()).header("Origin", "http://127.0.0.1:1").build(),
                        HttpResponse.BodyHandlers.discarding());
                // With an Origin header the server echoes that origin and sends no
                // Allow-Credentials, for both the preflight and the GET.
                assertEquals("http://127.0.0.1:1", cors.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
                assertFalse(cors.headers().firstValue("Access-Control-Allow-Credentials").isPresent());
            }

            // another passphrase: writes must be signed with it
            server.stop();
            // The server restarts in the same directory, so media-1 and sequence-1 are still there
            // for the signed deletes below.
            server.start("-passphrase", "other");
            String media2 = "{\"id\":\"media-2\",\"dataUrl\":\"http://127.0.0.1:1/b.jpg\"}";
            // A signature that does not match is refused, and the error names SignatureException.
            ServerProcess.Response refused = server.request("POST", "/api/media?signature=00", "application/json", utf8(media2));
            assertEquals(500, refused.status);
            assertTrue(refused.body().contains("SignatureException"));
            // A signature made with the old passphrase fails. What is signed depends on the
            // request: the id for a delete, or the query "a=b" for a data edit.
            assertEquals(500, server.request("DELETE", "/api/media/media-1?signature=" + Signer.sign("media-1", "changeme!"), null, null).status);
            assertEquals(200, server.request("DELETE", "/api/media/media-1?signature=" + Signer.sign("media-1", "other"), null, null).status);
            assertEquals(500, server.request("POST", "/api/data/sequence-1?a=b&signature=00", null, new byte[0]).status);
            assertEquals(200, server.request("POST", "/api/data/sequence-1?a=b&signature=" + Signer.sign("a=b", "other"), null, new byte[0]).status);
            assertEquals(200, server.request("DELETE", "/api/sequences/sequence-1?signature=" + Signer.sign("sequence-1", "other"), null, null).status);
        } finally {
            // Runs even after a failed assertion, so the port and the directory are released.
            server.stop();
            server.delete();
        }
    }

    @Test(timeout = 120000)
    public void aPeersInceptionRemovesOnlyWhatIsOlder() throws Exception {
        ServerProcess server = new ServerProcess();
        server.ownPeerGroup(0);
        server.start();
        try {
            server.request("POST", "/api/sequences", "application/json", utf8("{\"id\":\"sequence-old\"}"));
            // The 1.5 s gap puts sequence-old's save well before media-new's, so an inception time
            // can fall between them.
            Thread.sleep(1500);
            // an import that fails leaves its data source linked to the media
            server.request("POST", "/api/media", "application/json",
                    utf8("{\"id\":\"media-new\",\"remoteImport\":\"http://127.0.0.1:1/new.png\"}"));
            // The failed import still left a data source naming media-new, which must also survive
            // the inception.
            assertTrue(server.get("/api/datasources").body().contains("\"mediaId\" : \"media-new\""));
            long saved = new JsonSerialiser().fromBytes(server.get("/api/media/media-new").bytes, Media.class).modified;

            // a peer whose clock is 30 minutes behind sends an inception just before media-new was saved
            StandardConfiguration local = new StandardConfiguration(new File(server.dir, "none")) {
                {
                    keyManager = new KeyManager(this);
                }
            };
            // In the peer's clock serverTime is now minus 30 minutes and the inception is
            // media-new's save minus 30 minutes minus 200 ms. Shifted by that 30 minutes, the
            // inception lands about 200 ms before media-new was saved and after sequence-old was
            // saved.
            long behind = 30 * 60 * 1000L;
            Updates updates = new Updates();
            updates.serverTime = System.currentTimeMillis() - behind;
            updates.inception = saved - behind - 200;
            updates.source = new Peer();
            updates.source.mac = "peer-mac";
            updates.source.host = "127.0.0.1";
            updates.source.port = 1;
            assertEquals(200, server.request("POST", "/api/updates", "application/targetr-egj",
                    new EncryptedGzippedJsonSerialiser(local).toBytes(updates)).status);
            // sequence-old predates the inception and is removed, while media-new and its data
            // source are kept.
            assertEquals(500, server.get("/api/sequences/sequence-old").status);
            assertEquals(200, server.get("/api/media/media-new").status);
            assertTrue(server.get("/api/datasources").body().contains("\"mediaId\" : \"media-new\""));
        } finally {
            server.stop();
            server.delete();
        }
    }
}
