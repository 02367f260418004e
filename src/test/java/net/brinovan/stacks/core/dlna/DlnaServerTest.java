/*
 * Starts the desktop server in this JVM through Main. It uses a StandardConfiguration whose
 * overrides enable the DLNA setting on the local screen and capture the UpnpService that gets
 * created. Three files served by a local HTTP server are imported through the media API. The test
 * then browses the content directory directly and checks each item's class, URL and served bytes,
 * followed by the root container's metadata. After stopService, the captured registry must hold no
 * local devices.
 */
package net.brinovan.stacks.core.dlna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.Main;
import net.brinovan.stacks.core.ServerProcess;
import net.brinovan.stacks.core.StandardConfiguration;
import net.brinovan.stacks.core.shared.dto.PeerGroup;
import net.brinovan.stacks.core.shared.dto.Screen;
import uk.co.alrotro.wtm.WtmProcess;

import org.junit.Test;
import org.teleal.cling.UpnpService;
import org.teleal.cling.model.ValidationException;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.BrowseResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

/**
 * The desktop server, started in this JVM with the local screen's dlnaMediaServer
 * setting enabled, registers a media server that lists the media imported into it.
 */
public class DlnaServerTest {

    /**
     * The DIDL-Lite text is parsed from UTF-8 bytes with a default factory, which is not
     * namespace-aware, so names such as dc:title are matched with their prefix.
     */
    private static Document parse(BrowseResult result) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8)));
    }

    @Test(timeout = 120000)
    public void registersMediaServerListingLocalMediaAndUnregistersOnShutdown() throws Exception {
        // the files that the media are imported from
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each file's body is its own name, sent with the Content-Type given for its extension, so
        // a served resource can later be compared with its title.
        for (final String[] f : new String[][] { { "a.jpg", "image/jpeg" }, { "b.mp4", "video/mp4" },
                { "c.mp3", "audio/mpeg" } }) {
            files.createContext("/" + f[0], x -> {
                byte[] body = f[0].getBytes(StandardCharsets.UTF_8);
                x.getResponseHeaders().set("Content-Type", f[1]);
                x.sendResponseHeaders(200, body.length);
                try (OutputStream out = x.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        files.start();
        ServerProcess server = new ServerProcess(); // its working dir, port and requests, in this JVM
        final List<UpnpService> upnp = new ArrayList<UpnpService>();
        // The overrides set the label and the DLNA setting before the screen is stored, and record
        // the UpnpService that DlnaService creates.
        StandardConfiguration config = new StandardConfiguration(new File(server.dir, "config.properties")) {
            @Override
            public void setLocalScreen(Screen screen) { // the label and setting as the web back end sets them
                screen.label = "Lobby";
                screen.getSettings().put(Configuration.SCREEN_SETTING_DLNA_MEDIA_SERVER, "enable");
                super.setLocalScreen(screen);
            }

            @Override
            protected DlnaService createDlnaService() throws IOException, ValidationException {
                return new DlnaService(this) {
                    @Override
                    protected UpnpService createUpnpService() {
                        // If createUpnpService runs more than once, get(0) still returns the first
                        // service created, and that service's registry is the one checked after
                        // shutdown.
                        upnp.add(super.createUpnpService());
                        return upnp.get(0);
                    }
                };
            }
        };
        // The HTTP address, media directory and data file all point into the ServerProcess's port
        // and working directory.
        config.putProperty("http", "127.0.0.1:" + server.port);
        config.putProperty("staticDir", new File("static").getAbsolutePath());
        config.putProperty("mediaDir", new File(server.dir, "media").getPath());
        config.putProperty("dataFile", new File(server.dir, "data.json").getPath());
        config.putProperty("broadcastAddress", "127.255.255.255");
        server.ownPeerGroup(PeerGroup.EVALUATOR_JEXL);
        Main main = new Main(config);
        try {
            main.startService();
            // The first local device in the registry is taken as the media server, and its
            // friendly name must be the label set in setLocalScreen.
            LocalDevice device = upnp.get(0).getRegistry().getLocalDevices().iterator().next();
            assertEquals("Lobby", device.getDetails().getFriendlyName());
            assertEquals("urn:schemas-upnp-org:device:MediaServer:1", device.getType().toString());

            while (config.getP2PMediaFinder() == null) { // the peer group is joined in the background
                Thread.sleep(50);
            }
            for (String f : new String[] { "a.jpg", "b.mp4", "c.mp3" }) {
                String media = "{\"id\":\"media-" + f.charAt(0) + "\",\"label\":\"" + f + "\",\"remoteImport\":"
                        + "\"http://127.0.0.1:" + files.getAddress().getPort() + "/" + f + "\"}";
                server.request("POST", "/api/media", "application/json", media.getBytes(StandardCharsets.UTF_8));
            }

            // The first service's implementation is cast to DlnaDirectoryService so browse can be
            // called directly, without a UPnP request.
            DlnaDirectoryService directory = (DlnaDirectoryService) device.getServices()[0].getManager()
                    .getImplementation();
            // Asks for the direct children of object "0", starting at index 0 and returning at
            // most 10.
            BrowseResult children = directory.browse("0", BrowseFlag.DIRECT_CHILDREN, "*", 0, 10, null);
            assertEquals(3, children.getCount());
            NodeList items = parse(children).getElementsByTagName("item");
            String prefix = "http://127.0.0.1:" + server.port + "/media/";
            String[] classes = { "imageItem", "videoItem", "audioItem" };
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                String title = item.getElementsByTagName("dc:title").item(0).getTextContent();
                String url = item.getElementsByTagName("res").item(0).getTextContent();
                // The expected class comes from the title's first letter; for b.mp4,
                // "abc".indexOf('b') is 1, which selects videoItem.
                assertEquals("object.item." + classes["abc".indexOf(title.charAt(0))],
                        item.getElementsByTagName("upnp:class").item(0).getTextContent());
                assertTrue(url, url.startsWith(prefix));
                // the resource is served by this server
                assertArrayEquals(title.getBytes(StandardCharsets.UTF_8),
                        WtmProcess.readAll(new URL(url).openStream()));
            }

            // METADATA on "0" describes the root container itself rather than its children.
            BrowseResult root = directory.browse("0", BrowseFlag.METADATA, "*", 0, 0, null);
            Element folder = (Element) parse(root).getElementsByTagName("container").item(0);
            assertEquals("0", folder.getAttribute("id"));
            assertEquals("object.container.storageFolder",
                    folder.getElementsByTagName("upnp:class").item(0).getTextContent());
        } finally {
            // The finally block stops the service, stops the file server and deletes the working
            // directory even when an assertion fails.
            main.stopService();
            files.stop(0);
            server.delete();
        }
        // An empty set of local devices after stopService shows that the media server was
        // unregistered.
        assertTrue(upnp.get(0).getRegistry().getLocalDevices().isEmpty());
    }
}
