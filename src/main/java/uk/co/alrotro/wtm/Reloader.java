/*
 * Builds a fresh class loader from configured jar files and directories, then creates one
 * ProtocolLoader per registered protocol through it. Callers register paths with addClassPath and
 * protocol names with addProtocol, then call reload; getClassLoader and getProtocolLoader return
 * what the last completed reload built. Inside a directory, sub-directories whose names parse as
 * yyyyMMddHHmm times count as releases, and the jars of the newest one go ahead of top-level jars
 * with the same names, which are left out. Each reload also extracts new or changed files from zip
 * archives in the static directory.
 */
package uk.co.alrotro.wtm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import uk.co.alrotro.wtm.conf.Settings;

/**
 * This loader determines which jar files are most up to
 * date by looking at release directories.
 * The most recent directory will be used as the protocols' classpath.
 *
 */
public class Reloader implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(Reloader.class.getName());

    /**
     * Names release sub-directories by a twelve-digit time; parse(String) needs only the start of
     * a name to match, so text after the timestamp is ignored.
     */
    private static final SimpleDateFormat RELEASE_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmm");

    /**
     * Not serialized, so it is null after deserialization until reload runs again; otherwise it is
     * the loader the last completed reload built, or this class's own loader when no jar was
     * found.
     */
    private transient ClassLoader classLoader;
    /**
     * Protocol name to loader; null until the first reload completes, then replaced as a whole by
     * each completed reload.
     */
    private Map<String, ProtocolLoader> protocolLoaders;

    /**
     * Milliseconds since the epoch, set partway through reload, before static resources are
     * unzipped and protocol loaders are built, so a reload that fails while building them still
     * updates it.
     */
    private long reloadTime;

    /**
     * Files or directories scanned on every reload; adding the same File twice has no effect, and
     * iteration order is not the order of adding.
     */
    private Set<File> classPaths = new HashSet<>();
    /**
     * Each name is handed to ProtocolLoader.create on every reload.
     */
    private Set<String> protocols = new HashSet<>();

    public void addClassPath(File classPath) throws MalformedURLException {
        classPaths.add(classPath);
    }

    public void addProtocol(String protocol) {
        protocols.add(protocol);
    }

    /**
     * Rebuilds the URL list from scratch on each call, so paths and jars added since the last call
     * are picked up.
     */
    public void reload() throws ClassNotFoundException {
        List<URL> urlClassPaths = new LinkedList<>();
        for (File file : classPaths) {
            try {
                if (file.isDirectory()) {
                    // Names taken from the newest release, so same-named files lying directly in
                    // the directory can be skipped below.
                    HashSet<String> releasedJars = new HashSet<>();
                    // first add the jars of the latest release directory
                    if (containsReleases(file)) {
                        log.info(file + " contains releases");
                        File releaseDir = latestRelease(file);
                        log.info("Latest release " + releaseDir);
                        // Every file in the release directory goes through addJarToClassPath, and
                        // its name is recorded even when it is not a jar.
                        for (File subFile : releaseDir.listFiles()) {
                            releasedJars.add(subFile.getName());
                            addJarToClassPath(subFile, urlClassPaths);
                        }
                    }
                    // now any jars that aren't more recently released
                    for (File subFile : file.listFiles()) {
                        // Matched by name only, e.g. a top-level a.jar is skipped when the newest
                        // release holds a.jar.
                        if (releasedJars.contains(subFile.getName())) {
                            log.warning("Released jar assumed more recent than " + subFile);
                        } else {
                            // Sub-directories, including the release directories themselves, pass
                            // through here too but are dropped because their names don't end in
                            // .jar.
                            addJarToClassPath(subFile, urlClassPaths);
                        }
                    }
                } else {
                    // A plain file entry is kept only if it is a jar, or a .jar.done that can be
                    // renamed to one.
                    addJarToClassPath(file, urlClassPaths);

                }
            } catch (MalformedURLException e) {
                // A bad URL abandons the rest of this entry only; the other entries are still
                // scanned.
                log.severe("Failed to add classpath: " + file.getAbsolutePath());
            }
        }

        ClassLoader newClassLoader;
        // With no jars found, the loader that loaded this class is used instead, so protocol
        // classes are looked up on its path.
        if (urlClassPaths.size() > 0) {
            URL[] cp = urlClassPaths.toArray(new URL[urlClassPaths.size()]);
            // URLClassLoader searches its URLs in list order, so within a directory the newest
            // release's jars are found before top-level ones.
            newClassLoader = new URLClassLoader(cp);
        } else {
            newClassLoader = getClass().getClassLoader();
        }
        reloadTime = System.currentTimeMillis();

        // Runs on every reload, before the protocol loaders are built.
        unzipStaticResources();

        Map<String, ProtocolLoader> newProtocolLoaders = new HashMap<>();
        for (String protocol : protocols) {
            // A ClassNotFoundException here leaves reload before protocolLoaders and classLoader
            // are replaced, so callers keep the previous ones.
            ProtocolLoader protocolLoader = ProtocolLoader.create(protocol, newClassLoader);
            if (protocolLoader instanceof TcpProtocolLoader) {
                // Set on the calling thread and left set after reload returns, so route and filter
                // imports resolve classes through the new loader.
                Thread.currentThread().setContextClassLoader(newClassLoader);
                TcpProtocolLoader tcpLoader = (TcpProtocolLoader) protocolLoader;
                // Uses the lower-cased protocol name, e.g. HTTP reads http_routes.txt from the
                // config directory; a missing file is skipped.
                File routesFile = new File(Settings.getConfigDir(), protocol.toLowerCase() + "_routes.txt");
                if (routesFile.exists()) {
                    tcpLoader.importRoutesFromFile(routesFile);
                }
                File filtersFile = new File(Settings.getConfigDir(), protocol.toLowerCase() + "_filters.txt");
                if (filtersFile.exists()) {
                    tcpLoader.importFiltersFromFile(filtersFile);
                }
            }
            newProtocolLoaders.put(protocol, protocolLoader);
        }
        // Both fields are replaced only after every protocol loader has been built.
        protocolLoaders = newProtocolLoaders;
        classLoader = newClassLoader;
    }

    private void addJarToClassPath(File subFile, List<URL> urlClassPaths) throws MalformedURLException {
        // A .jar.done file is a jar not yet renamed; dropping the last five characters turns
        // a.jar.done into a.jar.
        if (subFile.getName().endsWith(".jar.done")) {
            log.info("Found a updated jar that was not renamed, renaming...");
            File target = new File(subFile.getPath().substring(0, subFile.getPath().length() - 5));
            if (target.exists()) {
                // The old jar is deleted first so the rename has a free target; a failed delete is
                // only logged.
                if (!target.delete()) {
                    log.warning("Failed to update " + target + ". It might be locked.");
                    log.warning("Please delete " + target + " and rename " + subFile + " to " + target + ".");
                }
            }
            // If the rename fails, subFile keeps its .jar.done name and the check below leaves it
            // off the class path.
            if (subFile.renameTo(target)) {
                subFile = target;
            }
        }
        // Anything else, such as other files or directories, is ignored.
        if (subFile.getName().endsWith(".jar")) {
            URL cp = subFile.toURI().toURL();
            log.info("Adding jar to classpath: " + cp);
            urlClassPaths.add(cp);
        }
    }

    /**
     * True as soon as one sub-directory name parses as a release time; plain files are not
     * considered.
     */
    private boolean containsReleases(File dir) {
        for (File subFile : dir.listFiles()) {
            if (subFile.isDirectory()) {
                try {
                    RELEASE_TIME_FORMAT.parse(subFile.getName());
                    return true;
                } catch (ParseException e) {
                    // not a release dir
                }
            }
        }
        return false;
    }

    /**
     * Keeps the directory with the strictly latest parsed time, so of equal times the first listed
     * wins; reload calls this only after containsReleases has returned true.
     */
    private File latestRelease(File dir) {
        Date latestDate = new Date(0);
        File latestFile = null;
        for (File subFile : dir.listFiles()) {
            if (subFile.isDirectory()) {
                try {
                    Date d = RELEASE_TIME_FORMAT.parse(subFile.getName());
                    if (d.after(latestDate)) {
                        latestDate = d;
                        latestFile = subFile;
                    }
                } catch (ParseException e) {
                    // not a release dir
                }
            }
        }
        return latestFile;
    }

    /**
     * For each .zip directly in the static directory, writes each file entry beneath that
     * directory at its relative path; nothing happens when the static directory does not exist.
     */
    private void unzipStaticResources() {
        if (Settings.getStaticDir().exists()) {
            for (File file : Settings.getStaticDir().listFiles()) {
                if (file.getName().endsWith(".zip")) {
                    ZipFile zip = null;
                    try {
                        zip = new ZipFile(file);
                        Enumeration<? extends ZipEntry> enumeration = zip.entries();
                        while (enumeration.hasMoreElements()) {
                            ZipEntry zipEntry = enumeration.nextElement();
                            // Parent directories are created from file entries below, so directory
                            // entries need no work.
                            if (zipEntry.isDirectory()) { continue; }
                            // e.g. an entry ../x resolves above the static directory and is
                            // skipped; the separator added to the prefix stops a sibling such as
                            // static2 from passing as static.
                            File extractedFile = new File(Settings.getStaticDir(), zipEntry.getName());
                            // never write outside the static directory
                            if (!extractedFile.getCanonicalPath().startsWith(
                                    Settings.getStaticDir().getCanonicalPath() + File.separator)) {
                                log.warning("Skipping zipped file outside static directory: " + zipEntry.getName());
                                continue;
                            }
                            // An existing file is kept when at least as new as the entry; getTime
                            // returns -1 when the zip has no time, so then any existing file
                            // counts as up to date.
                            if (extractedFile.exists() && extractedFile.lastModified() >= zipEntry.getTime()) {
                                log.fine("Zipped file: " + zipEntry.getName() + " is up to date");
                                continue;
                            }
                            log.info("Unzipping: " + zipEntry.getName());
                            BufferedInputStream bis = null;
                            FileOutputStream fos = null;
                            // Creates missing parent directories for nested entries.
                            extractedFile.getParentFile().mkdirs();
                            boolean extracted = false;
                            try {
                                bis = new BufferedInputStream(zip.getInputStream(zipEntry));
                                // Copies in 2048-byte chunks until read reports end of stream.
                                byte data[] = new byte[2048];
                                fos = new FileOutputStream(extractedFile);
                                int r;
                                while ((r = bis.read(data)) > 0) {
                                    fos.write(data, 0, r);
                                }
                                extracted = true;
                            } finally {
                                // If getInputStream threw, bis is still null; that close fails
                                // into the ignored catch, as does closing a null fos.
                                try { bis.close(); } catch (Exception ignore) {}
                                try { fos.close(); } catch (Exception ignore) {}
                                // Stamping the entry time on the file lets the check above skip it
                                // on the next reload. A partly written file is removed instead, so
                                // the next reload extracts it again.
                                long lastModified = zipEntry.getTime();
                                if (!extracted) {
                                    extractedFile.delete();
                                } else if (lastModified != -1) {
                                    extractedFile.setLastModified(lastModified);
                                }
                            }
                        }
                    } catch (IOException ex) {
                        // An IOException stops the rest of this archive, but the loop goes on with
                        // the next zip.
                        log.severe(ex.getMessage());
                    } finally {
                        if (zip != null) {
                            try { zip.close(); } catch (Exception ignore) {}
                        }
                    }
                }
            }
        }
    }

    public String[] getProtocols() {
        // A new array whose order follows the set, not the order protocols were added.
        return protocols.toArray(new String[protocols.size()]);
    }

    public ProtocolLoader getProtocolLoader(String protocol) {
        // Null for a protocol that was not registered at the last completed reload.
        return protocolLoaders.get(protocol);
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public long getReloadTime() {
        return reloadTime;
    }
}
