/*
 * Writes the data model and locally stored media files into one zip, and merges such a zip back
 * in. Export serialises a copy of the data access object as data.json, then adds each local
 * /media/ file referenced by a media item under its bare file name. Import walks the entries:
 * data.json is deserialised and its media, composites, sequences and screens are set into the live
 * store, while every other entry becomes a /media/ data source whose bytes are transferred into
 * the media directory.
 */
package net.brinovan.stacks.core.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.dao.DataAccess;
import net.brinovan.stacks.core.shared.dto.Composite;
import net.brinovan.stacks.core.shared.dto.DataSource;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.Sequence;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * Exports data and local media to a zip file and imports them back.
 *
 */
public class ImportExport {

    private static final Logger log = Logger.getLogger(ImportExport.class.getName());

    private Configuration config;

    public ImportExport(Configuration config) {
        this.config = config;
    }


    public void doExport(OutputStream out) throws JsonGenerationException, JsonMappingException, IOException {
        ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(out));
        zip.setComment("Export from TargetR Display Stacks");
        // Level zero: entries are stored without compression.
        zip.setLevel(Deflater.NO_COMPRESSION);

        DataAccess da = config.getDataAccess();
        // The removal log and queued screen commands are emptied on the result of copy(), not on
        // da, before it is serialised into data.json.
        DataAccess export = config.getDataAccess().copy();
        export.getRemovalLog().clear();
        export.getScreenDao().clearCommands();
        byte[] data = config.getPlainSerialiser().toBytes(export);
        log.fine("Exporting data.json...");
        ZipEntry jsonEntry = new ZipEntry("data.json");
        zip.putNextEntry(jsonEntry);
        zip.write(data);

        // A set, so a URL shared by several media items or fields is exported once.
        Set<String> urls = new HashSet<String>();
        for (Media m : da.getMediaDao().list()) {
            urls.add(m.thumbUrl);
            urls.add(m.imageUrl);
            urls.add(m.dataUrl);
        }
        for (String url : urls) {
            DataSource ds = da.getDataSourceDao().get(url);
            exportDataSource(ds, zip);
        }
        // Closing the zip also closes the caller's stream.
        zip.close();
        log.fine("Export complete");
    }

    private void exportDataSource(DataSource ds, ZipOutputStream zip) throws IOException {

        // Only data sources whose URI starts with /media/ and that the data source DAO reports as
        // local are written; a null lookup result or a missing file adds nothing.
        if (ds != null && ds.uri.startsWith("/media/") && config.getDataAccess().getDataSourceDao().isLocal(ds)) {
                    byte[] buffer = new byte[64*1024];
                    File file = new File(ds.localFilePath);
                    if (file.exists()) {
                        int count;
                        FileInputStream fileIn = null;
                        try {
                            log.fine("Exporting " + file.getName() + "...");
                            fileIn = new FileInputStream(file);
                            // The entry takes the bare file name, which import maps back to
                            // /media/<name> in the media directory.
                            ZipEntry fileEntry = new ZipEntry(file.getName());
                            fileEntry.setTime(file.lastModified());
                            zip.putNextEntry(fileEntry);
                            count = fileIn.read(buffer);
                            // read returns -1 at end of file, ending the copy.
                            while (count > 0) {
                                zip.write(buffer, 0, count);
                                count = fileIn.read(buffer);
                            }
                        } finally {
                            // Also covers fileIn still being null when opening failed.
                            try { fileIn.close(); } catch (Exception e) {/*Ignore*/}
                        }
                    }
        }

    }


    public void doImport(File file) throws IOException {

        ZipFile zipFile = null;
        ZipInputStream zip = null;

        try {
            // Entries are listed in order through the stream below, while their bytes are read
            // through zipFile.
            zipFile = new ZipFile(file);

            zip = new ZipInputStream(new FileInputStream(file));

            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                String name = entry.getName();
                InputStream zipEntryIn = null;
                InputStream mediaIn;
                log.fine("Reading zip entry: " + name );
                if (name.equals("data.json")) {
                    log.fine("Importing data.json...");
                    try {
                        zipEntryIn = zipFile.getInputStream(entry);
                        byte[] data = StreamUtil.readAll(zipEntryIn);
                        // Only these four collections are merged, with set called for each item,
                        // so items from the zip are written into the live DAOs one by one.
                        DataAccess da = config.getPlainSerialiser().fromBytes(data, DataAccess.class);
                        for (Media m : da.getMediaDao().list())
                            config.getDataAccess().getMediaDao().set(m);
                        for (Composite c : da.getCompositeDao().list())
                            config.getDataAccess().getCompositeDao().set(c);
                        for (Sequence c : da.getSequenceDao().list())
                            config.getDataAccess().getSequenceDao().set(c);
                        for (Screen c : da.getScreenDao().list())
                             config.getDataAccess().getScreenDao().set(c);
                    } finally {
                        try { zipEntryIn.close(); } catch (Exception e) {/*Ignore*/}
                    }
                } else { // A media file is not imported if one already exists with an identical name.
                    File mediaFile = new File(config.getMediaDir(), name);
                    // Entry names that resolve outside the media directory, such as "../x.png",
                    // are skipped with a warning.
                    if (!isWithin(new File(config.getMediaDir(), "."), mediaFile)) {
                        log.warning("Skipping " + name + ", outside the media directory");
                    } else if (!mediaFile.exists()) {
                        log.fine("Importing " + name + "...");
                        mediaIn = null;
                        try {
                            DataSource ds = new DataSource();
                            ds.uri = "/media/" + name;
                            // The data source is registered in the downloading state before its
                            // bytes are transferred from the zip entry.
                            ds.length = entry.getSize();
                            ds.contentType = ContentTypeTool.get().getContentType(name);
                            ds.state = "downloading";
                            config.getDataAccess().getDataSourceDao().add(ds);
                            mediaIn = zipFile.getInputStream(entry);
                            config.getDataSourceManager().doTransfer(null, null, mediaIn, false, ds);
                        } finally {
                            try { mediaIn.close(); } catch (Exception e) {/*Ignore*/}
                        }
                    } else
                        log.fine("Skipping " + name + "...");
                }
            }
        } finally {
            // Either reader may be null if opening failed; close errors are ignored.
            try { zip.close(); } catch (Exception e) {/*Ignore*/}
            try { zipFile.close(); } catch (Exception e) {/*Ignore*/}
        }
    }

    /**
     * Compares canonical paths; the trailing separator keeps a sibling such as /data/media2 from
     * matching the base /data/media.
     */
    private static boolean isWithin(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

}
