package net.brinovan.stacks.core.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.brinovan.stacks.core.StandardConfiguration;
import net.brinovan.stacks.core.dao.DataAccess;
import net.brinovan.stacks.core.shared.dto.DataSource;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.Screen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.teleal.cling.UpnpService;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.BrowseResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DlnaServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DataAccess data = new DataAccess();
    private StandardConfiguration config;

    @Before
    public void setUp() throws Exception {
        final Screen screen = new Screen();
        screen.id = "screen-1";
        screen.label = "Lobby & <Hall>";
        screen.getMe().host = "127.0.0.1";
        screen.getMe().port = 9080;
        config = new StandardConfiguration(new File(tmp.getRoot(), "config.properties")) {
            {
                dataAccess = data;
                localScreen = screen;
            }
        };
        data.setConfiguration(config);
        addMedia("m1", "Sunset & sea", "a.jpg", "image/jpeg", true);
        addMedia("m2", "Clip", "b.mp4", "video/mp4", true);
        addMedia("m3", "Song", "c.mp3", "audio/mpeg", true);
        addMedia("m4", "Notes", "d.txt", "text/plain", true);
        addMedia("m5", "Elsewhere", "e.jpg", "image/jpeg", false);
    }

    private void addMedia(String id, String label, String file, String type, boolean local) throws Exception {
        Media m = new Media();
        m.id = id;
        m.label = label;
        m.dataUrl = "http://127.0.0.1:1/" + file;
        m.dataContentType = type;
        data.getMediaDao().set(m);
        DataSource ds = new DataSource();
        ds.uri = m.dataUrl;
        ds.length = 3;
        if (local) {
            ds.localUri = "/media/" + file;
            ds.localFilePath = tmp.newFile(file).getPath();
        }
        data.getDataSourceDao().add(ds);
    }

    private static Document parse(BrowseResult result) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void registersMediaServerListingLocalMediaAndUnregistersOnShutdown() throws Exception {
        final List<UpnpService> upnp = new ArrayList<UpnpService>();
        DlnaService dlna = new DlnaService(config) {
            @Override
            protected UpnpService createUpnpService() {
                upnp.add(super.createUpnpService());
                return upnp.get(0);
            }
        };
        dlna.start();
        LocalDevice device = upnp.get(0).getRegistry().getLocalDevices().iterator().next();
        assertEquals("Lobby & <Hall>", device.getDetails().getFriendlyName());
        assertEquals("urn:schemas-upnp-org:device:MediaServer:1", device.getType().toString());
        DlnaDirectoryService directory = (DlnaDirectoryService) device.getServices()[0].getManager().getImplementation();

        BrowseResult children = directory.browse("0", BrowseFlag.DIRECT_CHILDREN, "*", 0, 10, null);
        assertEquals(3, children.getCount());
        NodeList items = parse(children).getElementsByTagName("item");
        List<String> listed = new ArrayList<String>();
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            listed.add(item.getElementsByTagName("dc:title").item(0).getTextContent() + "|"
                    + item.getElementsByTagName("upnp:class").item(0).getTextContent() + "|"
                    + item.getElementsByTagName("res").item(0).getTextContent());
        }
        assertTrue(listed.contains("Sunset & sea|object.item.imageItem|http://127.0.0.1:9080/media/a.jpg"));
        assertTrue(listed.contains("Clip|object.item.videoItem|http://127.0.0.1:9080/media/b.mp4"));
        assertTrue(listed.contains("Song|object.item.audioItem|http://127.0.0.1:9080/media/c.mp3"));

        BrowseResult root = directory.browse("0", BrowseFlag.METADATA, "*", 0, 0, null);
        Element folder = (Element) parse(root).getElementsByTagName("container").item(0);
        assertEquals("0", folder.getAttribute("id"));
        assertEquals("object.container.storageFolder", folder.getElementsByTagName("upnp:class").item(0).getTextContent());

        dlna.shutdown();
        assertTrue(upnp.get(0).getRegistry().getLocalDevices().isEmpty());
    }

    @Test
    public void browseWithMaxResultsZeroReturnsAllItems() throws Exception {
        DlnaDirectoryService.setConfig(config);
        BrowseResult result = new DlnaDirectoryService().browse("0", BrowseFlag.DIRECT_CHILDREN, "*", 0, 0, null);
        assertEquals(3, result.getCount());
        assertEquals(3, result.getTotalMatches());
    }
}
