package net.brinovan.stacks.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.brinovan.stacks.core.io.JsonSerialiser;
import net.brinovan.stacks.core.security.DigestTool;
import net.brinovan.stacks.core.shared.dto.DataSource;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.PeerGroup;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.Storable;
import net.brinovan.stacks.core.shared.security.Signer;

import org.junit.After;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

/**
 * Peers: desktop servers in one JVM, as P2PTest runs them, each in a working directory of its own on
 * 127.0.0.1, in a peer group of their own (a passphrase of the test's) over 127.255.255.255.
 */
public class PeersTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh passphrase, and its
     * servers form a group apart from any others on the same broadcast address.
     */
    private final String passphrase = "peers-" + UUID.randomUUID();
    /**
     * mains and servers are parallel lists: the Main at index i runs the ServerProcess at index i,
     * which main(s) relies on.
     */
    private final List<Main> mains = new ArrayList<>();
    private final List<ServerProcess> servers = new ArrayList<>();

    private ServerProcess start() throws Exception {
        return start(new ServerProcess());
    }

    /** Starts a server in this JVM, in the working directory and on the port that s holds. */
    private ServerProcess start(ServerProcess s) throws Exception {
        // Data, media and configuration all live in s.dir, so servers keep separate stores; only
        // the static web files are shared.
        StandardConfiguration config = new StandardConfiguration(new File(s.dir, "config.properties"));
        config.putProperty("http", "127.0.0.1:" + s.port);
        config.putProperty("dataFile", new File(s.dir, "data.json").getPath());
        config.putProperty("mediaDir", new File(s.dir, "media").getPath());
        config.putProperty("staticDir", new File("static").getAbsolutePath());
        config.putProperty("broadcastAddress", "127.255.255.255");
        config.putProperty("passphrase", passphrase);
        config.setDeviceMonitor(new StandardDeviceMonitor(config));
        Main main = new Main(config);
        main.startService();
        // Both lists are filled before the wait below, so stop() still shuts this server down and
        // deletes its directory if the wait times out.
        mains.add(main);
        servers.add(s);
        // it joins the peer group in the background: the next server's first message must find it listening
        await("peer group joined", () -> config.getSynchroniser() != null);
        return s;
    }

    private Main main(ServerProcess s) {
        // A ServerProcess that was never passed to start gives index -1, and get then throws
        // IndexOutOfBoundsException.
        return mains.get(servers.indexOf(s));
    }

    private String mac(ServerProcess s) {
        // The MAC the server reports for itself, which the tests look for in another server's
        // /api/peers listing.
        return main(s).getConfig().getLocalScreen().getMe().mac;
    }

    /** The local web server that media and feeds come from, and the requests it had: "path Range". */
    private HttpServer web;
    /**
     * Synchronized because the web server's handler thread adds entries while the test thread
     * reads them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One seed per test instance, so bodies differ between runs but the handler and the assertions
     * compute the same bytes for a path.
     */
    private final long seed = new Random().nextLong();

    /** The bytes of a media file at path, of this test run alone. */
    private byte[] content(String path) {
        // For a given seed and path the bytes are fixed: "/cut.png" gives the same 98304 bytes to
        // the handler and to the assertions, half of which is 49152.
        byte[] bytes = new byte[96 * 1024];
        new Random(seed + path.hashCode()).nextBytes(bytes);
        return bytes;
    }

    /**
     * Serves /feed.xml (two items), and media: "/cut..." breaks off the first answer halfway and
     * answers a Range request, "/fail..." fails once, "/expiring..." expires in an hour and is not
     * modified since.
     */
    private String web(String path) throws IOException {
        if (web == null) {
            // Port 0 lets the system choose a free port; web(path) reads it back to build each
            // URL.
            web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            web.createContext("/", ex -> {
                String p = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("Range");
                // first is decided before this request is logged, so only the first request for a
                // path gets the fault; the trailing space keeps a path from matching a longer one
                // that starts with it.
                boolean first = !requests.stream().anyMatch(r -> r.startsWith(p + " "));
                requests.add(p + " " + range);
                // feed() calls web(), which only builds URLs now that web is set.
                byte[] body = p.endsWith(".xml") ? feed().getBytes(StandardCharsets.UTF_8) : content(p);
                ex.getResponseHeaders().set("Content-Type", p.endsWith(".xml") ? "application/rss+xml" : "image/png");
                // A length of -1 sends the 503 with no body.
                if (p.startsWith("/fail") && first) {
                    ex.sendResponseHeaders(503, -1);
                } else if (p.startsWith("/cut") && first) {
                    // A length of 0 starts a chunked body; after half of it is written, the thrown
                    // exception ends the exchange, so the client sees a broken transfer rather
                    // than a short one.
                    ex.sendResponseHeaders(200, 0);
                    ex.getResponseBody().write(body, 0, body.length / 2);
                    ex.getResponseBody().flush();
                    throw new IOException("Cut off");
                } else if (ex.getRequestHeaders().containsKey("If-Modified-Since")) {
                    ex.sendResponseHeaders(304, -1);
                } else if (range != null) {
                    // Removing the non-digits from "bytes=49152-" leaves 49152, so the reply sends
                    // bytes 49152 to 98303 of 98304 with status 206; only open-ended ranges parse
                    // this way.
                    int from = Integer.parseInt(range.replaceAll("\\D", ""));
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                    ex.sendResponseHeaders(206, body.length - from);
                    ex.getResponseBody().write(body, from, body.length - from);
                } else {
                    // An Expires an hour ahead marks these images as expiring, and a Last-Modified
                    // a day back gives the client a date to send as If-Modified-Since.
                    if (p.startsWith("/expiring")) {
                        ex.getResponseHeaders().set("Expires", DateTimeFormatter.RFC_1123_DATE_TIME
                                .format(ZonedDateTime.now(ZoneOffset.UTC).plusHours(1)));
                        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                                .format(ZonedDateTime.now(ZoneOffset.UTC).minusDays(1)));
                    }
                    ex.sendResponseHeaders(200, body.length);
                    ex.getResponseBody().write(body);
                }
                ex.close();
            });
            web.start();
        }
        return "http://127.0.0.1:" + web.getAddress().getPort() + path;
    }

    /**
     * Two items pointing at /expiring1.png and /expiring2.png, each lasting 5 seconds, in a
     * channel with a ttl of 5.
     */
    private String feed() throws IOException {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= 2; i++) {
            items.append("<item><title>Item " + i + "</title><media:content url=\"" + web("/expiring" + i + ".png")
                    + "\" type=\"image/png\" duration=\"5\"/></item>");
        }
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
                + "<channel><title>Local feed</title><ttl>5</ttl>" + items + "</channel></rss>";
    }

    /**
     * Hex digest in DigestTool's format; the tests compare it with the names of stored files under
     * /media/ and /cache/.
     */
    private static String sha1(byte[] bytes) {
        return DigestTool.bytesToHexString(DigestTool.getDigest().digest(bytes));
    }

    @After
    public void stop() throws Exception {
        if (web != null) {
            // stop(0) closes the web server without waiting for exchanges still in progress.
            web.stop(0);
        }
        // Services stop before their directories are deleted, so no server writes into a directory
        // that is being removed.
        for (Main main : mains) {
            main.stopService();
        }
        for (ServerProcess s : servers) {
            s.delete();
        }
    }

    /**
     * Polls every 100 ms for up to 30 s, well within the 60 s test timeouts. An exception thrown
     * by the condition fails the test at once instead of being retried.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Each lists the other under /api/peers. */
    @Test(timeout = 60000)
    public void twoServersFindEachOther() throws Exception {
        // Each direction is awaited on its own, since one server may list the other before it is
        // listed in return.
        ServerProcess a = start(), b = start();
        await("a lists b", () -> a.get("/api/peers").body().contains(mac(b)));
        await("b lists a", () -> b.get("/api/peers").body().contains(mac(a)));
    }

    /** A peer-group change with a new passphrase. */
    @Test(timeout = 60000)
    public void newPassphraseReachesThePeerWhichThenRefusesTheOldOne() throws Exception {
        ServerProcess a = start(), b = start();
        await("b lists a", () -> b.get("/api/peers").body().contains(mac(a)));
        // Works on a copy, so a's stored group changes only through updatePeerGroup.
        PeerGroup group = main(a).getConfig().getDataAccess().getPeerGroup().copy();
        group.newPassphrase = passphrase + "-new";
        // Signed with the old passphrase, the one a and b share at this point.
        main(a).getConfig().getGwtServlet().updatePeerGroup(group, Signer.sign(group, passphrase));
        await("b takes the new passphrase", () -> group.newPassphrase.equals(main(b).getConfig().getProperty("passphrase")));
        assertEquals(group.newPassphrase, main(a).getConfig().getProperty("passphrase"));
        // old starts with the test's first passphrase, so it is in no group with a and b any more:
        // its media-old never reaches b, and b does not list it.
        ServerProcess old = start();
        assertEquals(200, post(old, "/api/media", storable(new Media(), "media-old"), passphrase));
        assertEquals(200, post(a, "/api/media", storable(new Media(), "media-new"), group.newPassphrase));
        await("b has media-new", () -> has(b, "/api/media/media-new"));
        // 500 is how these servers answer for an item they do not hold, in these tests.
        assertEquals(500, b.get("/api/media/media-old").status);
        assertFalse(b.get("/api/peers").body().contains(mac(old)));
    }

    /** Saves on s a media imported from the local web server's path. */
    private Media importMedia(ServerProcess s, String id, String path) throws Exception {
        Media media = storable(new Media(), id);
        media.remoteImport = web(path);
        assertEquals(200, post(s, "/api/media", media, passphrase));
        // Reads back the stored media after the post, to see fields that the server fills in, such
        // as imageUrl.
        return new JsonSerialiser().fromBytes(s.get("/api/media/" + id).bytes, Media.class);
    }

    /** /p2p?uri= from a file held here, one held by the peer, an unknown one. */
    @Test(timeout = 60000)
    public void p2pAnswersFromHereFromThePeerOrNotAtAll() throws Exception {
        ServerProcess a = start(), b = start();
        await("b lists a", () -> b.get("/api/peers").body().contains(mac(a)));
        importMedia(a, "media-held", "/held.png");
        // The query names the media's original web URL, not a local file.
        String uri = "/p2p?uri=" + URLEncoder.encode(web("/held.png"), "UTF-8");
        ServerProcess.Response here = a.get(uri), peer = b.get(uri);
        // Stored media are named after the sha1 helper's digest of their bytes, with the source's
        // extension.
        String file = "/media/" + sha1(content("/held.png")) + ".png";
        // The final URL of each connection shows which server supplied the file: b has no copy and
        // ends up at a's file, the holder's.
        assertEquals("http://127.0.0.1:" + a.port + file, here.conn.getURL().toString());
        assertArrayEquals(content("/held.png"), here.bytes);
        assertEquals("http://127.0.0.1:" + a.port + file, peer.conn.getURL().toString());
        assertArrayEquals(content("/held.png"), peer.bytes);
        // A path that neither server holds gets 404.
        assertEquals(404, b.get("/p2p?uri=" + URLEncoder.encode("/media/unknown.png", "UTF-8")).status);
    }

    /** remoteImport into media/, transfers and data sources, the peer fetches from the holder. */
    @Test(timeout = 60000)
    public void remoteImportDownloadsIntoMediaAndThePeerFetchesItFromTheHolder() throws Exception {
        ServerProcess a = start(), b = start();
        await("b lists a", () -> b.get("/api/peers").body().contains(mac(a)));
        Media media = importMedia(a, "media-import", "/import.png");
        String file = "/media/" + sha1(content("/import.png")) + ".png";
        // imageUrl becomes the local path of the downloaded file rather than the web URL.
        assertEquals(file, media.imageUrl);
        assertArrayEquals(content("/import.png"), Files.readAllBytes(new File(a.dir, file).toPath()));
        // a's transfer log records the web URL it downloaded from, and its data sources list the
        // local file.
        assertTrue(a.get("/api/transfers").body().contains(web("/import.png")));
        assertTrue(a.get("/api/datasources").body().contains(file));
        await("b fetched it", () -> new File(b.dir, file).exists());
        // b's transfer log shows it fetched the file from a's HTTP port, not from the web server.
        assertTrue(b.get("/api/transfers").body().contains("http://127.0.0.1:" + a.port + file));
        assertArrayEquals(content("/import.png"), Files.readAllBytes(new File(b.dir, file).toPath()));
    }

    /** Range resume after an interruption, retry after a failure. */
    @Test(timeout = 60000)
    public void aBrokenDownloadResumesWithRangeAndAFailedOneIsRetried() throws Exception {
        ServerProcess a = start();
        // The cut-off leaves the first import without an imageUrl; posting the same id again
        // resumes it.
        assertEquals(null, importMedia(a, "media-cut", "/cut.png").imageUrl);
        Media media = importMedia(a, "media-cut", "/cut.png");
        // Exactly two requests for the path: the cut one with no Range, then one starting at half
        // the body, 49152, which shows that the partial file was kept.
        assertEquals(Arrays.asList("/cut.png null", "/cut.png bytes=" + content("/cut.png").length / 2 + "-"), requests);
        assertEquals("/media/" + sha1(content("/cut.png")) + ".png", media.imageUrl);
        assertArrayEquals(content("/cut.png"), Files.readAllBytes(new File(a.dir, media.imageUrl).toPath()));
        // /fail answers 503 first, so this import also ends without an imageUrl.
        assertEquals(null, importMedia(a, "media-fail", "/fail.png").imageUrl);
        String file = "/media/" + sha1(content("/fail.png")) + ".png";
        // The retry's request is the second for /fail.png, which gets the full body.
        main(a).getConfig().getDataSourceManager().retry(0);
        await("the retry", () -> new File(a.dir, file).exists());
        assertTrue(a.get("/api/datasources").body().contains(file));
    }

    /** An RSS sequence is fetched, stored and played; expiring images go to the cache directory. */
    @Test(timeout = 60000)
    public void rssSequencePlaysItsFeed() throws Exception {
        ServerProcess a = start();
        Sequence rss = storable(new Sequence(), "sequence-rss");
        rss.type = Sequence.SEQUENCE_TYPE_MEDIA_RSS;
        rss.mediaRssSource = web("/feed.xml");
        assertEquals(200, post(a, "/api/sequences", rss, passphrase));
        String play = a.get("/api/play/sequence-rss.json").body();
        // 5000 is the items' 5-second duration in milliseconds.
        assertTrue(play, play.contains("Item 1") && play.contains("Item 2") && play.contains("5000"));
        // The fetched feed is stored as one RSS record.
        assertEquals(1, main(a).getConfig().getDataAccess().getRssDao().list().size());
        String feed = a.get("/api/play/sequence-rss.rss").body();
        assertTrue(feed, feed.contains("<rss") && feed.contains("Item 2"));
        // the items' images expire, so they are kept in the cache directory
        String cached = "/cache/" + sha1(content("/expiring1.png")) + ".png";
        // Awaited because caching completes after the play request has been answered.
        await("the image cached", () -> a.get("/api/datasources").body().contains(cached));
        assertArrayEquals(content("/expiring1.png"), a.get(cached).bytes);
    }

    /** An expired source that its server has not changed is ready again after the refresh. */
    @Test(timeout = 60000)
    public void anUnchangedExpiredSourceIsReadyAfterItsRefresh() throws Exception {
        ServerProcess a = start();
        // Drives the data source manager directly rather than through a media, so the test chooses
        // when each transfer runs.
        DataSource ds = main(a).getConfig().getDataAccess().getDataSourceDao().getOrAddDataSource(web("/expiring3.png"));
        main(a).getConfig().getDataSourceManager().doTransfer(ds);
        assertEquals("ready", ds.state);
        // expiry 0 is long past, as an Expires would be an hour after the first transfer.
        ds.expiry = 0L; // as an hour later
        main(a).getConfig().getDataSourceManager().doTransfer(ds);
        // The refresh sent If-Modified-Since and got 304, yet the source stays ready with its
        // file.
        assertEquals(304, ds.code);
        assertEquals("ready", ds.state);
    }

    /** Saves a media, sequence or screen on s through the API, signed with the group passphrase. */
    private int post(ServerProcess s, String path, Storable item, String passphrase) throws Exception {
        // The item, signed with the given passphrase, goes in the signature query parameter; only
        // the status is returned.
        return s.request("POST", path + "?signature=" + Signer.sign(item, passphrase), "application/json",
                new JsonSerialiser().toBytes(item)).status;
    }

    /**
     * id and label are both set to the id, so listings and lookups can find the item by that
     * string.
     */
    private static <T extends Storable> T storable(T item, String id) {
        item.id = id;
        item.label = id;
        return item;
    }

    private boolean has(ServerProcess s, String path) throws Exception {
        return s.get(path).status == 200;
    }

    /** UDP updates, HTTP catch-up of a later server, Main.triggerSyncFrom. */
    @Test(timeout = 60000)
    public void updatesReachPeersOverUdpAndLaterServersCatchUpOverHttp() throws Exception {
        ServerProcess a = start(), b = start();
        await("b lists a", () -> b.get("/api/peers").body().contains(mac(a)));
        assertEquals(200, post(a, "/api/media", storable(new Media(), "media-1"), passphrase));
        assertEquals(200, post(a, "/api/sequences", storable(new Sequence(), "sequence-1"), passphrase));
        Screen screen = storable(new Screen(), "screen-1");
        screen.lastActive = System.currentTimeMillis();
        assertEquals(200, post(a, "/api/screens", screen, passphrase));
        for (String path : new String[] { "/api/media/media-1", "/api/sequences/sequence-1", "/api/screens/screen-1" }) {
            await("b has " + path, () -> has(b, path));
        }
        // c starts after all three items were saved, so it can only have them from an HTTP
        // catch-up.
        ServerProcess c = start();
        await("c caught up", () -> has(c, "/api/media/media-1") && has(c, "/api/sequences/sequence-1")
                && has(c, "/api/screens/screen-1"));
        // d, whose UDP port is its own, hears of a new media only when told to sync from a
        ServerProcess d = new ServerProcess();
        // d is given its own peer group before it starts, so UDP updates from a and b do not reach
        // it.
        d.ownPeerGroup(new PeerGroup().evaluator);
        start(d);
        assertEquals(200, post(a, "/api/media", storable(new Media(), "media-2"), passphrase));
        await("b has media-2", () -> has(b, "/api/media/media-2"));
        // b already has media-2, so d's 500 shows that the update passed it by.
        assertEquals(500, d.get("/api/media/media-2").status);
        // Syncing over HTTP from a's port brings media-2 to d and also makes d list a as a peer.
        main(d).triggerSyncFrom("127.0.0.1", a.port);
        await("d synced from a", () -> has(d, "/api/media/media-2"));
        assertTrue(d.get("/api/peers").body().contains(mac(a)));
    }
}
