/*
 * Android-backed Configuration: settings live in the default SharedPreferences, data and cache
 * directories follow the "dataLocation" setting, and bundled zip assets are copied into the static
 * directory. getFilesDir feeds getJsonDataFile, getMediaDir, getStaticDir and the file-list route,
 * so changing dataLocation moves all of them. populateScreenSettings offers writable directories
 * found under /mnt as choices for dataLocation. addWtmRoutes adds routes for the APK, logcat,
 * installed apps and file listing. The constructor also sets server limits on Settings.
 */
package net.brinovan.stacks.core.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.android.logging.LogcatServlet;
import net.brinovan.stacks.core.android.service.servlet.AppListServlet;
import net.brinovan.stacks.core.dlna.DlnaService;
import net.brinovan.stacks.core.servlet.FileListServlet;
import net.brinovan.stacks.core.shared.dto.SettingDictionary;

import org.teleal.cling.binding.LocalServiceBindingException;
import org.teleal.cling.model.ValidationException;
import org.teleal.cling.registry.RegistrationException;

import uk.co.alrotro.wtm.common.Route;
import uk.co.alrotro.wtm.conf.Settings;

public class AndroidConfiguration extends Configuration {

    private Context context;
    private SharedPreferences prefs;

    public AndroidConfiguration(Context context) {
        super();

        this.context = context;

        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        // These Settings fields are static, so the values apply process-wide: one listener, 64
        // handlers and a 16 × 1024 × 1024 = 16,777,216-byte file cache.
        Settings.NUM_LISTENERS = 1;
        Settings.MAX_HANDLERS = 64;

        Settings.MAX_FILE_CACHE_SIZE = 16 * 1024 * 1024;
    }

    @Override
    protected void populateScreenSettings(SettingDictionary screenSettings) {
        super.populateScreenSettings(screenSettings);

        // Device data comes from the monitor. For the product "sabresd_6dq", the default for
        // transition becomes "disable".
        if ("sabresd_6dq".equals(getDeviceMonitor().getData().get("hardwareProduct"))) {
            screenSettings.setDefault("transition", "disable");
        }

        final List<File> files = new LinkedList<File>();

        populateMountPoints(new File("/mnt"), 0, files);

        for (File file : files) {
            screenSettings.addDefinedValue("dataLocation", file.getPath());
        }
    }

    private void populateMountPoints(File root, int depth, List<File> files) {

        // The walk stops at depth 3. The call on /mnt (depth 0) can reach /mnt/a, /mnt/a/b and
        // /mnt/a/b/c, and the call on /mnt/a/b/c returns at once.
        if (depth < 3) {
            File[] list = root.listFiles();
            if (list != null) {
                for (File file : list) {
                    // This is a prefix test, so the subtrees of "/mnt/sdcard" and also
                    // "/mnt/sdcard2" are skipped entirely.
                    if (!file.getPath().startsWith("/mnt/sdcard")) {
                        if (file.isDirectory()) {
                            if (file.canWrite()) {
                                files.add(file);
                            }
                            // It recurses whether or not the directory is writable, so a read-only
                            // mount can still yield writable subdirectories.
                            populateMountPoints(file, depth + 1, files);
                        }
                    }
                }
            }
        }
    }

    public File getFilesDir() {
        // dataLocation is "internal", "external" (the default) or any other string, which is taken
        // as a path.
        String dataLocation = getProperty("dataLocation", "external");

        File custom;

        if ("internal".equals(dataLocation)) {
            custom = context.getFilesDir();
        } else if ("external".equals(dataLocation)) {
            custom = context.getExternalFilesDir(null);

            // When external storage is unavailable, the internal files directory is used instead.
            if (custom == null || !custom.exists()) {
                custom = context.getFilesDir();
            }
        } else {
            custom = new File(dataLocation);
            // A custom path has its directories created on every call.
            custom.mkdirs();
        }

        return custom;
    }

    @Override
    public File getCacheDir() {
        // Only "external" uses the external cache. "internal" and custom paths both use the
        // internal cache directory.
        String dataLocation = getProperty("dataLocation", "external");

        if ("external".equals(dataLocation)) {
            File custom = context.getExternalCacheDir();

            if (custom == null || !custom.exists()) {
                custom = context.getCacheDir();
            }

            return custom;
        } else {
            return context.getCacheDir();
        }
    }

    @Override
    public void moveStaticResources(File staticDir) throws IOException {

        // extractAsset copies each archive byte for byte to staticDir under the same name, with no
        // unpacking here.
        extractAsset("wtm-targetr-stacks.zip", staticDir);
        extractAsset("wtm-targetr-stacks-assets.zip", staticDir);
    }

    public void extractAsset(String name, File staticDir) throws IOException {
        File file = new File(staticDir + "/" + name);

        FileOutputStream out = null;
        InputStream in = null;

        try {
            // The output file is created, or truncated, before the asset is opened.
            out = new FileOutputStream(file);
            in = context.getAssets().open(name);

            byte[] buffer = new byte[4096];
            int r = in.read(buffer);
            // read returns -1 at the end of the stream, which ends the loop.
            while (r > 0) {
                out.write(buffer, 0, r);
                r = in.read(buffer);
            }
        } finally {
            // Either stream is null if opening failed, and the catches absorb that.
            try { out.close(); } catch (Exception ignore) {}
            try { in.close(); } catch (Exception ignore) {}
        }
    }

    @Override
    public String getProperty(String name, String def) {
        return prefs.getString(name, def);
    }

    @Override
    public String getProperty(String name) {
        return prefs.getString(name, null);
    }

    @Override
    public void putProperty(String name, String value) {
        // commit writes synchronously before returning.
        prefs.edit().putString(name, value).commit();
    }

    @Override
    public void putProperties(Map<String, String> settings) {
        // A single editor and a single commit write all the entries together.
        final SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    @Override
    public void addWtmRoutes(LinkedList<Route> routeList) throws IOException {

        File apk = searchForApk();

        if (apk != null) {
            routeList.add(createFileRoute("^/stacks.apk$", apk, 1L));
        }

        // With no end anchor, "/log/Tag:E" also reaches LogcatServlet, which turns the rest of the
        // path into filters.
        routeList.add(createServletRoute("^/log", new LogcatServlet()));
        routeList.add(createServletRoute("^/apps$", new AppListServlet(context)));

        // This repeats getFilesDir's external fallback, but it ignores dataLocation.
        File externalDir = context.getExternalFilesDir(null);

        if (externalDir == null || !externalDir.exists()) {
            externalDir = context.getFilesDir();
        }

        // getMediaDir and getCacheDir follow dataLocation, while the first two entries do not.
        File[] dirs = new File[]{
                context.getFilesDir(),
                externalDir,
                getAssetsDir(),
                getMediaDir(),
                getCacheDir()
                };

        routeList.add(createServletRoute("^/files", new FileListServlet(dirs, true, true)));
    }

    private File searchForApk() {
        // It checks the fixed name first, then the suffixes "-0" to "-9", returns the first file
        // that exists and returns null if none does.
        File apk = new File("/data/app/net.brinovan.stacks.core.android.apk");

        if (!apk.exists()) {
            for (int i=0; i<10;i++) {
                apk = new File("/data/app/net.brinovan.stacks.core.android-" + i + ".apk");

                if (apk.exists()) {
                    return apk;
                }
            }

            return null;
        } else {
            return apk;
        }
    }

    @Override
    public File getJsonDataFile() {
        return new File(getFilesDir(), "data.json");
    }

    @Override
    public File getMediaDir() {
        return new File(getFilesDir(), "media");
    }

    @Override
    public File getStaticDir() {
        return new File(getFilesDir(), "static");
    }

    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }

    @Override
    protected DlnaService createDlnaService() throws RegistrationException, LocalServiceBindingException, ValidationException,
            IOException {
        return new AndroidDlnaService(this, context);
    }

}
