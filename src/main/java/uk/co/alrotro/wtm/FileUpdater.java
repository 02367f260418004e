package uk.co.alrotro.wtm;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.conf.Settings;

/**
 * An auto-updater which downloads files listed by the specified Url or File for details of newer files.
 * Files will only be retrieved if they are newer then the local files.  If files updated include WTM components, then
 * WTM reloads its code.
 * @see uk.co.alrotro.wtm.conf.Settings
 */
public class FileUpdater extends TimerTask {
    private static final Logger log = Logger.getLogger(FileUpdater.class.getName());
    private boolean started;
    private SimpleDateFormat releaseTimeFormat = new SimpleDateFormat("yyyyMMddHHmm");
    private Reloader loader;
    private Timer timer;

    /**
     * Creates a new auto-updater.
     * As this is a timer task, start() is required to initiate the updater.
     * @param loader the loader to reset when reloading code for WTM components
     */
    public FileUpdater(Reloader loader) {
        this(loader, new Timer(true));
    }

    /**
     * Creates the next run of an auto-updater, on the timer of the runs before it.
     */
    private FileUpdater(Reloader loader, Timer timer) {
        this.loader = loader;
        this.timer = timer;
    }

    /**
     * Starts the auto-updater, it will update using the update list url specified in the settings file.
     * Throws an IllegalStateException if the auto-updater has already been started.
     */
    public void start() {
        if (started)
            throw new IllegalStateException("File updater already started");

        started = true;
        timer.schedule(new FileUpdater(loader, timer), new Date());
        log.info("File updater started");
    }


    /**
     * Returns if the auto-updater has been started.
     * @return true if the auto-updater has been started
     */
    public boolean hasStarted() {
        return started;
    }


    @Override
    public void run() {
        if (started)
            throw new IllegalStateException("File updater already started");

        started = true;
        Thread.currentThread().setName("FileUpdater");
        Date nextUpdateTime = new Date(System.currentTimeMillis() + Settings.FILE_UPDATE_PERIOD);
        try {
            nextUpdateTime = update(false);
        } catch (Exception ex) {
            log.log(Level.WARNING, "Failed to load classes required for update", ex);
        }
        timer.schedule(new FileUpdater(loader, timer), nextUpdateTime);
    }


    /**
     * Performs the actual update, to download and replace any newer files.
     * If any WTM components code was updated the loader will be reset.
     * If the core WTM code is updated and the old file cannot be replaced it is placed into wtm-core.jar.done instead
     * and a full restart will be required.
     *
     * @param forceReload true to reload the code even if no files were updated
     * @return the time of the next planned update, if any special release was listed for a time in the future within
     * the next update period
     * @throws ClassNotFoundException if required classes are not available, may be raised prior to update any files
     * @throws MalformedURLException if the supplied update list location is invalid
     */
    public Date update(boolean forceReload) throws ClassNotFoundException, MalformedURLException {
        Date nowTime = new Date();
        Date nextUpdateTime = new Date(System.currentTimeMillis() + Settings.FILE_UPDATE_PERIOD);
        String updateUrl = Settings.FILE_UPDATE_LIST_URL;
        if (forceReload || (updateUrl != null && updateUrl.trim().length() != 0)) {
            BufferedReader reader = null;
            try {
                boolean updateNow = true;
                boolean needShutdown = false;
                boolean needReload = forceReload;
                try {
                    try {
                        log.info("Downloading file update list from: " + updateUrl);
                        URL url = new URL(updateUrl);
                        reader = new BufferedReader(new InputStreamReader(url.openStream(), "utf8"));
                    } catch (MalformedURLException ex) {
                        File file = new File(updateUrl);
                        if (file.exists())
                            reader = new BufferedReader(new FileReader(file));
                        else
                            throw ex;
                    }
                    String line = reader.readLine();
                    String releaseTag = null;
                    if (line != null) {
                        try {
                            Date releaseDate = releaseTimeFormat.parse(line);
                            releaseTag = line;
                            if (releaseDate.after(nowTime)) {
                                updateNow = false;
                                if (releaseDate.before(nextUpdateTime))
                                    nextUpdateTime = releaseDate;
                                log.info("Planned update at " + releaseDate);
                            }
                            line = reader.readLine();
                        } catch (ParseException ex) {
                            log.severe("Invalid release tag in update file, assuming no tag");
                        }
                    }
                    if (updateNow)
                        while (line != null) {
                            int idx = line.indexOf("=");
                            if (idx != -1) {
                                String filePath = line.substring(0, line.indexOf("=")).trim();
                                if (filePath.contains("/") && releaseTag != null && filePath.endsWith("jar")) {
                                    int slashIdx = filePath.lastIndexOf("/");
                                    String fileName = filePath.substring(slashIdx + 1);
                                    filePath = filePath.substring(0, slashIdx) + "/" + releaseTag + "/" + fileName;
                                }
                                String fileUrl = line.substring(idx + 1).trim();
                                if (!isWithinWorkingDirectory(filePath)) {
                                    log.warning("Ignoring update entry outside the installation directory: " + filePath);
                                } else if (updateFile(filePath, fileUrl)) {
                                    needReload = true;
                                    if ("wtm-core.jar".equals(filePath))
                                        needShutdown = true;
                                }
                            }
                            line = reader.readLine();
                        }
                    log.info("File updater completed");
                    if (loader != null && needReload)
                        if (needShutdown) {
                            log.severe("CORE UPDATED - A FULL RESTART IS REQUIRED!!!");
                            log.severe("If wtm-core.jar.done exists, delete wtm-core.jar and rename wtm-core.jar.done to wtm-core.jar");
                        } else {
                            log.warning("Files were updated, reloading code...");
                            loader.reload();
                        }
                } catch (MalformedURLException mue) {
                    throw mue;
                } catch (ClassNotFoundException cnfe) {
                    throw cnfe;
                } catch (Exception ex) {
                    log.log(Level.WARNING, "Failed to update files", ex);
                }
            } finally {
                try {
                    reader.close();
                } catch (Exception ex) {

                }
            }
        } else {
            log.warning("No valid FILE_UPDATE_LIST_URL in settings.properties");
            log.warning("This installation of WTM and components may be out of date");
        }
        return nextUpdateTime;
    }


    /**
     * Returns if the specified local path resolves to a location inside the current working directory.
     *
     * @param path the local path of the file
     * @return true if the path stays inside the working directory
     * @throws IOException if the path cannot be resolved
     */
    private static boolean isWithinWorkingDirectory(String path) throws IOException {
        File base = new File("").getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        String basePath = base.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return target.getPath().startsWith(prefix);
    }


    /**
     * Recieves, and replaces the specified file if and only if it is newer then the existing file.
     *
     * @param fileName the local path of the file
     * @param fileUrl the url to download from
     * @return true if the file was out of date and hence replaced
     */
    protected boolean updateFile(String fileName, String fileUrl) {
        FileOutputStream output = null;
        InputStream input = null;
        boolean changed = false;
        try {
            File file = new File(fileName);
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs(); // force dir creation
            File tmpFile = new File(fileName + ".tmp");
            URL url = new URL(fileUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setIfModifiedSince(file.lastModified());
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                log.info("File " + file + " is already up to date");
            } else if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.warning("Code " + conn.getResponseCode() +
                        " (" + conn.getResponseMessage() + ") returned from server");
            } else {
                long remoteModified = conn.getLastModified();
                if (remoteModified > file.lastModified()) {
                    log.info("Downloading " + url + "...");
                    input = new BufferedInputStream(url.openStream());
                    output = new FileOutputStream(tmpFile);
                    byte[] buffer = new byte[1024];
                    int b = input.read(buffer);
                    while (b > 0) {
                        output.write(buffer, 0, b);
                        b = input.read(buffer);
                    }
                    output.close();

                    if (!file.exists() || file.delete()) {
                        tmpFile.renameTo(file);
                        file.setLastModified(remoteModified);
                        log.info("File " + file + " updated");
                        changed = true;
                    } else {
                        log.warning("Failed to delete old file " + file + " update failed, restart required");
                        File done = new File(fileName + ".done");
                        done.delete();
                        tmpFile.renameTo(done);
                        changed = true;
                    }
                } else {
                    log.info("File " + file + " is already up to date");
                }
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Failed to update files", ex);
        } finally {
            try {
                output.close();
            } catch (Exception ex) {

            }
            try {
                input.close();
            } catch (Exception ex) {

            }
        }
        return changed;
    }

}
