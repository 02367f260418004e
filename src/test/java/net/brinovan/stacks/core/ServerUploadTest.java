/*
 * Checks signed uploads and backup restores on the desktop server. On the first server, an upload
 * signed with the wrong passphrase is refused, and a correctly signed data URL is stored as
 * media/<sha1>.png and linked to its media. The test then takes /api/export, stops the first
 * server, and uploads that zip to a fresh server against a different media item. The fresh server
 * must end up with the backup's data and media file, and without the item created just before the
 * restore.
 */
package net.brinovan.stacks.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

import net.brinovan.stacks.core.shared.MultiPartBuilder;
import net.brinovan.stacks.core.shared.MultiPartBuilder.Part;
import net.brinovan.stacks.core.shared.security.Signer;

/**
 * A signed upload to the desktop server stores its data under media/ by SHA-1 and updates its
 * media; a backup from /api/export uploaded to a fresh server restores the data and the media files.
 */
public class ServerUploadTest {

    private static ServerProcess.Response createMedia(ServerProcess server, String id) throws Exception {
        return server.request("POST", "/api/media", "application/json",
                ("{\"id\":\"" + id + "\",\"label\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    @Test(timeout = 120000)
    public void signedUploadStoresMediaAndABackupRestoresOnAFreshServer() throws Exception {
        byte[] png = "\u0089PNG\r\n\u001a\nnot really an image".getBytes(StandardCharsets.ISO_8859_1);
        StringBuilder sha1 = new StringBuilder();
        // Two lowercase hex digits per byte turn the 20-byte digest into the 40-character name the
        // server gives the file.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(png)) {
            sha1.append(String.format("%02x", b));
        }
        String stored = "/media/" + sha1 + ".png";
        ServerProcess first = new ServerProcess().start();
        ServerProcess fresh = new ServerProcess();
        try {
            createMedia(first, "media-up");
            MultiPartBuilder form = new MultiPartBuilder();
            // The signed text is "<id>|0"; signing it with "wrong" in place of "changeme!" makes
            // the server answer 500.
            form.addPart(new Part("signature", Signer.sign("media-up|0", "wrong")));
            form.addPart(new Part("id", "media-up"));
            assertEquals(500, first.request("POST", "/upload", form.getContentType(), form.getBody().getBytes(StandardCharsets.UTF_8)).status);
            form = new MultiPartBuilder();
            form.addPart(new Part("signature", Signer.sign("media-up|0", "changeme!")));
            form.addPart(new Part("id", "media-up"));
            form.addPart(new Part("data", "data:image/png;base64," + Base64.getEncoder().encodeToString(png)));
            ServerProcess.Response r = first.request("POST", "/upload", form.getContentType(), form.getBody().getBytes(StandardCharsets.UTF_8));
            assertEquals("OK", r.body());
            assertTrue(new File(first.dir, stored).isFile());
            // The media's dataUrl now points at the stored file's path.
            assertTrue(first.get("/api/media/media-up").body().contains("\"dataUrl\" : \"" + stored + "\""));

            byte[] backup = first.get("/api/export").bytes;
            first.stop(); // else the fresh server would have it from its peer
            fresh.start();
            createMedia(fresh, "media-zip");
            String boundary = "backup-boundary";
            // This body is written by hand as raw bytes. MultiPartBuilder's String body, turned
            // into UTF-8, would change zip bytes that are not valid UTF-8.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"signature\"\r\n\r\n"
                    + Signer.sign("media-zip|0", "changeme!") + "\r\n--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\nmedia-zip\r\n--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"backup.zip\"\r\n"
                    + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(backup);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            // The boundary in the Content-Type must match the one written into the body.
            r = fresh.request("POST", "/upload", "multipart/form-data; boundary=" + boundary, body.toByteArray());
            assertEquals("OK", r.body());
            assertTrue(fresh.get("/api/media/media-up").body().contains("\"dataUrl\" : \"" + stored + "\""));
            assertTrue(new File(fresh.dir, stored).isFile());
            // The restored file has the same length as the original bytes.
            assertEquals(png.length, fresh.get(stored).bytes.length);
            // The uploaded zip is recorded as a data source whose length is the backup's size.
            assertTrue(fresh.get("/api/datasources").body().contains("\"length\" : " + backup.length + ","));
            // The restore replaces the fresh server's data with the backup's, which never had
            // media-zip.
            assertFalse(fresh.get("/api/media").body().contains("\"media-zip\""));
        } finally {
            first.stop();
            first.delete();
            // If the test failed before fresh.start(), there is no process to stop.
            if (fresh.process() != null) {
                fresh.stop();
            }
            fresh.delete();
        }
    }
}
