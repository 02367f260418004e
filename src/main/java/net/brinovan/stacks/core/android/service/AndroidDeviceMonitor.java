/*
 * Gathers device facts into one synchronized map and hands out string copies through getData.
 * Build fields are stored once in the constructor. A single-thread scheduler starts a wifi scan
 * and measures disk use every 60 s, and onReceive handles scan-result and connectivity broadcasts.
 * Location, display, memory and version are read afresh on each getData call. When the connection
 * moves from a non-wifi state to wifi, it shows a toast and asks the configuration, on its
 * executor, to recheck the network. shutdown stops the scheduler and unregisters the receiver.
 */
package net.brinovan.stacks.core.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.brinovan.stacks.core.DeviceMonitor;

public class AndroidDeviceMonitor extends BroadcastReceiver implements DeviceMonitor {

    /**
     * These are this class's own codes, returned by getConnectivityStatus, and not the
     * ConnectivityManager constants.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;

    /**
     * It starts false, so a wifi event before any mobile or disconnected state triggers no sync.
     */
    private boolean previouslyNotConnected = false;

    private Context context;
    private AndroidConfiguration config;
    private WifiManager mainWifi;
    private Map<String, Object> data;
    private ScheduledExecutorService executor;

    public AndroidDeviceMonitor(AndroidConfiguration config, MainService context) {
        super();

        this.config = config;
        this.context = context;
        // Single puts come from the broadcast thread, the scheduler and callers, but iterating
        // still needs a lock on the map, which getData takes.
        this.data = Collections.synchronizedMap(new HashMap<String, Object>());
        // A single thread means the scan task and the disk task never run at the same time.
        this.executor = Executors.newSingleThreadScheduledExecutor();

        data.put("hardware", Build.HARDWARE);
        data.put("hardwareDevice", Build.DEVICE);
        data.put("hardwareBoard", Build.BOARD);
        data.put("hardwareBrand", Build.BRAND);
        data.put("hardwareBuild", Build.DISPLAY);
        data.put("hardwareSerial", Build.SERIAL);
        data.put("hardwareType", Build.TYPE);
        data.put("hardwareId", Build.ID);
        data.put("hardwareModel", Build.MODEL);
        data.put("hardwareTags", Build.TAGS);
        data.put("hardwareProduct", Build.PRODUCT);
        data.put("hardwareBootloader", Build.BOOTLOADER);
        data.put("hardwareManufacturer", Build.MANUFACTURER);
        data.put("hardwareVersionCodename", Build.VERSION.CODENAME);
        data.put("androidSdk", Build.VERSION.SDK_INT);

        mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Without a WifiManager there is no scan receiver or scan task, and the wifi keys stay
        // absent.
        if (mainWifi != null) {
            final IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            // The same receiver is also registered below for connectivity, and onReceive does the
            // same work for either broadcast.
            context.registerReceiver(this, filter);
            // Scans start at once and then every 60 s. Their results arrive later as a broadcast
            // to onReceive.
            executor.scheduleAtFixedRate(scanWifi, 0, 60, TimeUnit.SECONDS);
        }

        data.put("supportedCommands",
                "restart,sync,install,update,mute,unmute,volume,next,previous,touch,exit,reboot,halt");

        data.put("supportedSettings",
                "autoRestart,autoStart,background,screenLabel,touchEvents,resumeDelay,systemUi,dataLocation,orientation,transition,dlnaMediaServer,player,faceDetection,cameraId,cameraMirror,cameraPreviewRotation,cameraPreviewPosition,cameraPreviewSize,faceDetectionMirror,bottomText");

        // With a fixed delay, each run starts 60 s after the previous one ends, so a slow
        // directory walk cannot stack runs.
        executor.scheduleWithFixedDelay(monitorDisk, 0, 60, TimeUnit.SECONDS);

        final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
    }

    @Override
    public Map<String, String> getData() {

        try {
            final PackageInfo info = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            // For example, versionName "1.2" is stored as "A1.2". If the package is not found, the
            // earlier value stays.
            data.put("version", "A" + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Get GPS location from location manager
        LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The last GPS fix is preferred and the network fix is the fallback. Keys are never
        // removed, so with no fix the previous coordinates remain.
        Location location = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            data.put("gpsLatitude", location.getLatitude());
            data.put("gpsLongitude", location.getLongitude());
            data.put("gpsAltitude", location.getAltitude());
            data.put("gpsBearing", location.getBearing());
            data.put("gpsSpeed", location.getSpeed());
        }

        data.put("timeZone", TimeZone.getDefault().getID());

        // display density and size
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();

        if (metrics != null) {
            data.put("screenDpiX", String.valueOf(metrics.xdpi));
            data.put("screenDpiY", String.valueOf(metrics.ydpi));
            data.put("screenWidth", String.valueOf(metrics.widthPixels));
            data.put("screenHeight", String.valueOf(metrics.heightPixels));
        }

        // These figures are for this process's Java heap, not for device memory.
        data.put("memFree", Runtime.getRuntime().freeMemory());
        data.put("memTotal", Runtime.getRuntime().totalMemory());
        data.put("memMax", Runtime.getRuntime().maxMemory());

        // the disk monitor and the receiver write the map meanwhile
        synchronized (data) {
            // stringify builds a new HashMap, so callers get a copy that later updates don't
            // change.
            return stringify(data);
        }
    }

    /**
     * Keys with null values are kept and map to null strings.
     */
    public static Map<String, String> stringify(Map<String, Object> input) {
        final Map<String, String> output = new HashMap<String, String>();

        for (Map.Entry<String, Object> entry : input.entrySet()) {
            final String name = entry.getKey();
            final Object value = entry.getValue();

            String stringValue = null;

            if (value != null) {
                stringValue = value.toString();
            }

            output.put(name, stringValue);
        }

        return output;
    }

    @Override
    public void onReceive(Context c, Intent intent) {

        try {
            if (mainWifi != null) {
                final List<ScanResult> results = mainWifi.getScanResults();
                // Being the current connection's BSSID, it may be null, and then no scan result
                // matches.
                final String bssid = mainWifi.getConnectionInfo().getBSSID();

                data.put("wifiSpeed", mainWifi.getConnectionInfo().getLinkSpeed());

                // If several results share the BSSID, the last one's values win.
                for (ScanResult result : results) {
                    if (result.BSSID.equals(bssid)) {
                        // With 100 levels, the RSSI maps to 0–99.
                        final int level = WifiManager.calculateSignalLevel(mainWifi.getConnectionInfo().getRssi(), 100);
                        data.put("wifiSignalLevel", level);
                        data.put("wifiSsid", result.SSID);
                    }
                }
            }

            int state = getConnectivityStatus(context);

            // Only a change from mobile or no connection to wifi triggers the toast and network
            // recheck. Repeated wifi events do nothing until the state leaves wifi again.
            if (state == TYPE_WIFI) {
                if (previouslyNotConnected) {
                    previouslyNotConnected = false;

                    Toast.makeText(context, "WiFi connected. Sync started.", Toast.LENGTH_LONG).show();

                    // notifyNetworkMayHaveChanged runs on the configuration's executor, off the
                    // broadcast thread.
                    config.getConcurrentExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            config.notifyNetworkMayHaveChanged();
                        }
                    });


                }
            } else if (state == TYPE_NOT_CONNECTED || state == TYPE_MOBILE) {
                previouslyNotConnected = true;
            }

        } catch (Throwable e) {
        }

    }

    /**
     * Any other network type, such as ethernet, counts as TYPE_NOT_CONNECTED and so sets
     * previouslyNotConnected.
     */
    private int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }

    private Runnable scanWifi = new Runnable() {

        @Override
        public void run() {
            Thread.currentThread().setName("device-monitor-wifi");
            // The scan completes asynchronously, and SCAN_RESULTS_AVAILABLE_ACTION then invokes
            // onReceive.
            mainWifi.startScan();
        }
    };

    /**
     * The result is available blocks × block size on the file system that holds the path, so 1000
     * blocks of 4096 bytes gives 4,096,000 bytes.
     */
    private long cacheFree(File file) {
        StatFs stat = new StatFs(file.getAbsolutePath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * It adds up file lengths and recurses into directories.
     */
    private long sizeOf(File[] files) {
        long result = 0;

        // listFiles() returns null for unreadable directories
        if (files == null) {
            return result;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                result += sizeOf(file.listFiles());
            } else {
                result += file.length();
            }
        }

        return result;
    }

    private Runnable monitorDisk = new Runnable() {

        @Override
        public void run() {
            Thread.currentThread().setName("device-monitor-disk");

            // getFilesDir follows dataLocation, so a custom path is created on each run.
            long diskUsed = sizeOf(config.getFilesDir().listFiles());

            long diskFree = cacheFree(config.getFilesDir());

            data.put("diskUsed", diskUsed);
            data.put("diskFree", diskFree);
        }

    };

    @Override
    public void shutdown() {
        // shutdownNow interrupts a running task, and a single unregister removes both of this
        // receiver's registrations.
        executor.shutdownNow();
        context.unregisterReceiver(this);
    }

}
