/*
 * Publishes the media library over a UPnP content directory as one flat root folder. A METADATA
 * browse on any object id describes only that root folder. Any other browse lists every media
 * record, keeps those whose data source is local, and turns each into an image, video or audio
 * item that points at the source's network-visible URL, then pages the list. The configuration is
 * static and must be set through setConfig before browse runs. Any failure is reported as
 * CANNOT_PROCESS, and search is left to the base class.
 */
package net.brinovan.stacks.core.dlna;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.shared.dto.DataSource;
import net.brinovan.stacks.core.shared.dto.Media;

import org.teleal.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.teleal.cling.support.contentdirectory.ContentDirectoryErrorCode;
import org.teleal.cling.support.contentdirectory.ContentDirectoryException;
import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.BrowseResult;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.SortCriterion;
import org.teleal.cling.support.model.container.StorageFolder;
import org.teleal.cling.support.model.item.AudioItem;
import org.teleal.cling.support.model.item.ImageItem;
import org.teleal.cling.support.model.item.Item;
import org.teleal.cling.support.model.item.VideoItem;
import org.teleal.common.util.MimeType;

public class DlnaDirectoryService extends AbstractContentDirectoryService {

    /**
     * Shared by every instance of the service and set only through setConfig, which
     * DlnaMediaServer.create calls before the service is bound.
     */
    private static Configuration config;
    private final static Logger log = Logger
            .getLogger(DlnaDirectoryService.class.getName());

    public static void setConfig(Configuration c) {
        config = c;
    }

    @Override
    public BrowseResult browse(String objectID, BrowseFlag browseFlag,
            String filter, long firstResult, long maxResults,
            SortCriterion[] orderBy) throws ContentDirectoryException {
        try {
            int resultCount;
            int returnCount;
            DIDLContent didl = new DIDLContent();
            // Every flag other than METADATA lists media, and objectID is not consulted, so every
            // browse returns the same flat set of items.
            if (!BrowseFlag.METADATA.equals(browseFlag)) {
                List<Item> items = new LinkedList<Item>();
                List<Media> media = config.getDataAccess().getMediaDao().list();
                for ( Media m: media ) {
                    String path = m.dataUrl;
                    String type = m.dataContentType;
                    // With no data URL the item falls back to its image URL, and the type is
                    // guessed from the extension: ".png" gives image/png and anything else gives
                    // image/jpeg.
                    if ( path == null ) {
                        path = m.imageUrl;
                        type = "image/jpeg";
                        if ( path.endsWith(".png") ) {
                            type = "image/png";
                        }
                    }
                    DataSource ds = config.getDataAccess().getDataSourceDao().get(path);
                    // Only sources on this machine are offered, since only those have a URL that
                    // other devices can reach.
                    if ( config.getDataAccess().getDataSourceDao().isLocal(ds) ) {
                        String url = config.getDataAccess().getDataSourceDao().networkVisibleUrl(ds);
                        // The MIME string is split at its first slash, so "video/mp4" gives type
                        // "video" and subtype "mp4".
                        int sep = type.indexOf("/");
                        MimeType mime = new MimeType(type.substring(0, sep), type.substring(sep+1));
                        // Parent id "0" links each item to the root folder returned for METADATA
                        // browses; types other than image, video and audio are dropped.
                        if ( mime.getType().equals("image")) {
                            items.add(new ImageItem(m.id, "0", m.label, "TargetR", new Res(mime, ds.length, url)));
                        } else if (mime.getType().equals("video")) {
                            items.add(new VideoItem(m.id, "0", m.label, "TargetR", new Res(mime, ds.length, url)));
                        } else if (mime.getType().equals("audio")) {
                            items.add(new AudioItem(m.id, "0", m.label, "TargetR", new Res(mime, ds.length, url)));
                        }
                    }
                }
                // Paging: items before firstResult are skipped and the loop stops once maxResults
                // (0: all) are collected. For example, with 10 items, firstResult 2 and maxResults 3, items
                // 2 to 4 are returned.
                int index = 0;
                for (Item i: items) {
                    if ( index >= firstResult ) {
                        didl.addItem(i);
                    }
                    if ( maxResults > 0 && didl.getItems().size() >= maxResults ) {
                        break;
                    }
                    index++;
                }
                // resultCount is the total before paging and returnCount is the size of the page,
                // passed to BrowseResult as returned count and then total matches.
                resultCount = items.size();
                returnCount = didl.getItems().size();
            } else {
                // Root folder: id "0", parent "-1" and a child count of 1, whatever objectID was
                // asked for.
                didl.addContainer(new StorageFolder("0", "-1", "root", "TargetR", 1, null));
                returnCount = resultCount = 1;
            }
            // The DIDL XML is generated twice, once for the finest-level log and once for the
            // result.
            log.finest((new DIDLParser().generate(didl)));
            return new BrowseResult(new DIDLParser().generate(didl), returnCount, resultCount);
        } catch (Exception ex) {
            // Every failure, including data access errors, becomes CANNOT_PROCESS carrying the
            // exception's text.
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
        }
    }

    @Override
    public BrowseResult search(String containerId, String searchCriteria,
            String filter, long firstResult, long maxResults,
            SortCriterion[] orderBy) throws ContentDirectoryException {

        return super.search(containerId, searchCriteria, filter, firstResult,
                maxResults, orderBy);
    }
}
