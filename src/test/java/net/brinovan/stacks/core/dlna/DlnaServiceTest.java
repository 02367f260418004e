/*
 * Builds an in-memory data store of five media and their data sources, then browses the DLNA
 * directory root with a result limit of zero and checks the count and total matches. setUp points
 * a StandardConfiguration subclass at this test's DataAccess and local screen, and links the
 * DataAccess back to it. addMedia then stores each Media with a DataSource that repeats its URL,
 * and gives a local path only to media marked local. The test passes the same configuration to
 * DlnaDirectoryService before browsing.
 */
package net.brinovan.stacks.core.dlna;

import static org.junit.Assert.assertEquals;

import java.io.File;

import net.brinovan.stacks.core.StandardConfiguration;
import net.brinovan.stacks.core.dao.DataAccess;
import net.brinovan.stacks.core.shared.dto.DataSource;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.Screen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.BrowseResult;

/**
 * A browse with maxResults 0 asks for all items. The rest of the media server is tested
 * on the running server by DlnaServerTest.
 */
public class DlnaServiceTest {

    /**
     * A fresh directory per test holds the config file and the empty local media files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DataAccess data = new DataAccess();
    private StandardConfiguration config;

    @Before
    public void setUp() throws Exception {
        final Screen screen = new Screen();
        screen.id = "screen-1";
        screen.getMe().host = "127.0.0.1";
        screen.getMe().port = 9080;
        // The instance initializer of this anonymous subclass sets the inherited fields, so the
        // configuration uses this test's DataAccess and screen.
        config = new StandardConfiguration(new File(tmp.getRoot(), "config.properties")) {
            {
                dataAccess = data;
                localScreen = screen;
            }
        };
        // DataAccess and configuration refer to each other, and both links are in place before any
        // media is stored.
        data.setConfiguration(config);
        addMedia("m1", "Sunset & sea", "a.jpg", "image/jpeg", true);
        addMedia("m2", "Clip", "b.mp4", "video/mp4", true);
        addMedia("m3", "Song", "c.mp3", "audio/mpeg", true);
        addMedia("m4", "Notes", "d.txt", "text/plain", true);
        // Only m1 to m3 are both local and of an image, video or audio type, which is where the
        // expected count of 3 comes from.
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
        // The data source repeats the media's URL, which pairs the two in this test.
        ds.uri = m.dataUrl;
        ds.length = 3;
        if (local) {
            // Only local media get a local URI and a path; newFile creates the empty file, so that
            // path exists.
            ds.localUri = "/media/" + file;
            ds.localFilePath = tmp.newFile(file).getPath();
        }
        data.getDataSourceDao().add(ds);
    }

    @Test
    public void browseWithMaxResultsZeroReturnsAllItems() throws Exception {
        // The configuration goes in through a static setter, so it must be set before browse runs.
        DlnaDirectoryService.setConfig(config);
        // Browses object "0", the root, for its direct children, with filter "*", starting at 0,
        // with max results 0 and no sort order.
        BrowseResult result = new DlnaDirectoryService().browse("0", BrowseFlag.DIRECT_CHILDREN, "*", 0, 0, null);
        assertEquals(3, result.getCount()); // the text and the media not held here are left out
        assertEquals(3, result.getTotalMatches());
    }
}
