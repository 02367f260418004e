package net.brinovan.stacks.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.brinovan.stacks.core.io.JsonSerialiser;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.PeerGroup;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.Storable;
import net.brinovan.stacks.core.shared.security.Signer;

import org.junit.After;
import org.junit.Test;

/**
 * Peers: desktop servers in one JVM, as P2PTest runs them, each in a working directory of its own on
 * 127.0.0.1, in a peer group of their own (a passphrase of the test's) over 127.255.255.255.
 */
public class PeersTest {
    private final String passphrase = "peers-" + UUID.randomUUID();
    private final List<Main> mains = new ArrayList<>();
    private final List<ServerProcess> servers = new ArrayList<>();

    /** Starts a server in this JVM, in the working directory and on the port that s holds. */
    private ServerProcess start() throws Exception {
        ServerProcess s = new ServerProcess();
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
        mains.add(main);
        servers.add(s);
        return s;
    }

    private Main main(ServerProcess s) {
        return mains.get(servers.indexOf(s));
    }

    private String mac(ServerProcess s) {
        return main(s).getConfig().getLocalScreen().getMe().mac;
    }

    @After
    public void stop() throws Exception {
        for (Main main : mains) {
            main.stopService();
        }
        for (ServerProcess s : servers) {
            s.delete();
        }
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    @Test(timeout = 60000)
    public void twoServersFindEachOther() throws Exception {
        ServerProcess a = start(), b = start();
        await("a lists b", () -> a.get("/api/peers").body().contains(mac(b)));
        await("b lists a", () -> b.get("/api/peers").body().contains(mac(a)));
    }

    @Test(timeout = 60000)
    public void newPassphraseReachesThePeerWhichThenRefusesTheOldOne() throws Exception {
        ServerProcess a = start(), b = start();
        await("b lists a", () -> b.get("/api/peers").body().contains(mac(a)));
        PeerGroup group = main(a).getConfig().getDataAccess().getPeerGroup().copy();
        group.newPassphrase = passphrase + "-new";
        main(a).getConfig().getGwtServlet().updatePeerGroup(group, Signer.sign(group, passphrase));
        await("b takes the new passphrase", () -> group.newPassphrase.equals(main(b).getConfig().getProperty("passphrase")));
        assertEquals(group.newPassphrase, main(a).getConfig().getProperty("passphrase"));
        ServerProcess old = start();
        assertEquals(200, post(old, "/api/media", storable(new Media(), "media-old"), passphrase));
        assertEquals(200, post(a, "/api/media", storable(new Media(), "media-new"), group.newPassphrase));
        await("b has media-new", () -> has(b, "/api/media/media-new"));
        assertEquals(500, b.get("/api/media/media-old").status);
        assertFalse(b.get("/api/peers").body().contains(mac(old)));
    }

    /** Saves a media, sequence or screen on s through the API, signed with the group passphrase. */
    private int post(ServerProcess s, String path, Storable item, String passphrase) throws Exception {
        return s.request("POST", path + "?signature=" + Signer.sign(item, passphrase), "application/json",
                new JsonSerialiser().toBytes(item)).status;
    }

    private static <T extends Storable> T storable(T item, String id) {
        item.id = id;
        item.label = id;
        return item;
    }

    private boolean has(ServerProcess s, String path) throws Exception {
        return s.get(path).status == 200;
    }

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
        ServerProcess c = start();
        await("c caught up", () -> has(c, "/api/media/media-1") && has(c, "/api/sequences/sequence-1")
                && has(c, "/api/screens/screen-1"));
        // without its UDP listener, c hears of a new media only when told to sync from a
        main(c).getConfig().getMulticastListener().shutdown();
        assertEquals(200, post(a, "/api/media", storable(new Media(), "media-2"), passphrase));
        await("b has media-2", () -> has(b, "/api/media/media-2"));
        assertEquals(500, c.get("/api/media/media-2").status);
        main(c).triggerSyncFrom("127.0.0.1", a.port);
        await("c synced from a", () -> has(c, "/api/media/media-2"));
        assertTrue(c.get("/api/peers").body().contains(mac(a)));
    }
}
