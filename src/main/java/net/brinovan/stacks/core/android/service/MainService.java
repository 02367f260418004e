/*
 * Hosts the display engine inside an Android Service: onCreate takes a Wi-Fi multicast lock,
 * routes java.util.logging to the Android log, builds an AndroidConfiguration carrying a state
 * notifier and device monitor, starts Main from it, then sets up the analytics tracker. Bound
 * clients in the same process reach the instance through TargetRBinder.getService(). They call
 * execute to advance a PlayerState by one engine evaluation, which is preceded by a licence check
 * and followed by reporting the shown media type. The remaining public methods hand off to config
 * or main for settings, media, RSS, syncing and commands, so they depend on onCreate having set
 * those fields.
 */
package net.brinovan.stacks.core.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;

import net.brinovan.stacks.core.DeviceMonitor;
import net.brinovan.stacks.core.Main;
import net.brinovan.stacks.core.ScreenMonitor;
import net.brinovan.stacks.core.android.MainActivity;
import net.brinovan.stacks.core.android.controller.FaceData;
import net.brinovan.stacks.core.android.controller.TouchData;
import net.brinovan.stacks.core.android.controller.TriggerData;
import net.brinovan.stacks.core.android.logging.JavaUtilLoggingToAndroid;
import net.brinovan.stacks.core.dao.UpdateEvent;
import net.brinovan.stacks.core.dao.UpdateMonitor;
import net.brinovan.stacks.core.net.MediaFetcher;
import net.brinovan.stacks.core.security.licence.IncorrectLicenceKey;
import net.brinovan.stacks.core.security.licence.KeyVerifier;
import net.brinovan.stacks.core.servlet.GwtStacksMonitor;
import net.brinovan.stacks.core.shared.dto.Composite;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.Peer;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.engine.PlayerState;
import net.brinovan.stacks.core.shared.dto.engine.SequencePoint;
import net.brinovan.stacks.core.shared.dto.event.Action;
import net.brinovan.stacks.core.shared.dto.event.LaunchAppAction;
import net.brinovan.stacks.core.shared.dto.event.ShowMediaAction;
import net.brinovan.stacks.core.shared.dto.event.ShowSequenceAction;
import net.brinovan.stacks.core.shared.dto.event.ShowWebPageAction;
import net.brinovan.stacks.core.shared.dto.ex.EvaluationException;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;
import net.brinovan.stacks.core.shared.dto.rss.RssFeed;

/**
 * Main service class that manages the engine within the Android platform.
 */
public class MainService extends Service
{    
    /**
     * Property ID given to GoogleAnalytics.getTracker in setupUsageTracker.
     */
    private static final String GA_PROPERTY_ID = "UA-XXXXXXXX-X";
    /**
     * Enable debugging of the Google Analytics by making all dispatching a dry run
     */
    private static final boolean GA_IS_DRY_RUN = false;
    /**
     * The time in seconds to batch updates to the analytics server
     */
    private static final int GA_DISPATCH_PERIOD = 60;
    /**
     * Level applied to the analytics library's own logger, not to the app's java.util.logging
     * output.
     */
    private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.WARNING;
    /**
     * Peer count that checkLicence tolerates without a key: 4 peers skip verification, 5 or more
     * trigger it.
     */
    private static final int MAX_SCREENS = 4;
    // Binder given to clients
    private final IBinder binder = new TargetRBinder();
    /**
     * Engine host built from config in onCreate and stopped in onDestroy; stays non-null even if
     * startService failed.
     */
    private Main main;
    private AndroidServiceStateNotifier notifier;
    private AndroidConfiguration config;
    /**
     * Held from onCreate to onDestroy; stays null when no WifiManager is available.
     */
    private WifiManager.MulticastLock wifiLock;
    /**
     * Assigned at the end of onCreate; execute, trackEventData and the listeners registered in
     * setupUsageTracker all send through it.
     */
    private Tracker tracker;
    /**
     * Created on the first licence check that needs it and reused afterwards.
     */
    private KeyVerifier keyVerify;

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.i("MainService", MainService.class.getName() + " onCreate called");

        // The multicast lock makes the Wi-Fi interface pass multicast packets up instead of
        // filtering them; it is released in onDestroy.
        WifiManager wifi = ((WifiManager) getSystemService(Context.WIFI_SERVICE));
        if (wifi != null)
        {
            wifiLock = wifi.createMulticastLock("MainService");
            wifiLock.acquire();
        }

        // Reset removes the handlers of every logger, so the Android bridge added next is the root
        // logger's only handler.
        LogManager.getLogManager().reset();

        java.util.logging.Logger globalLogger = java.util.logging.LogManager.getLogManager().getLogger("");
        globalLogger.addHandler(new JavaUtilLoggingToAndroid());
        java.util.logging.Logger stacksLogger = java.util.logging.Logger.getLogger("net.brinovan");
        // FINER on the package logger lets detailed records from net.brinovan loggers propagate to
        // the root handler.
        stacksLogger.setLevel(Level.FINER);

        // The notifier and device monitor must be set on config before Main is built from it.
        this.config = new AndroidConfiguration(this);

        this.notifier = new AndroidServiceStateNotifier(this);
        this.config.setServiceStateNotifier(notifier);
        DeviceMonitor deviceMon = new AndroidDeviceMonitor(this.config, this);
        this.config.setDeviceMonitor(deviceMon);

        this.main = new Main(this.config);
        // A start failure is only logged, so the service keeps running and the tracker is still
        // set up afterwards.
        try
        {
            this.main.startService();
        }
        catch (Exception e)
        {
            Log.e("MainService", "Failed to start display stacks", e);
            e.printStackTrace();
        }

        setupUsageTracker();

        Log.i("StacksService", MainService.class.getName() + " onCreate completed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        /**
         * Return start sticky so that we get restarted if we are killed, by
         * delivering a null intent.
         */
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onDestroy()
    {
        Log.i("MainService", MainService.class.getName() + " onDestroy called");

        if (this.main != null)
        {
            this.main.stopService();
        }

        if (tracker != null)
        {
            // Final app view with screen name "Stopped"; "&sc"="end" closes the analytics session
            // opened in setupUsageTracker.
            tracker.send(MapBuilder.createAppView().set("&cd", "Stopped").set("&sc", "end").build());
        }

        if (wifiLock != null)
        {
            wifiLock.release();
        }

        super.onDestroy();
    }

    public String getScreenSetting(String name)
    {
        // The configuration property is passed to getSafeSetting as the default for the screen
        // setting dictionary lookup.
        String lowPriority = this.config.getProperty(name, null);
        return this.config.getScreenSettingDictionary().getSafeSetting(name, lowPriority);
    }

    public int getScreenIntSetting(String name)
    {
        int intVal = 0;
        // Any parse failure yields 0, including a null or non-numeric setting: "12" gives 12,
        // "abc" gives 0.
        try
        {
            intVal = Integer.parseInt(getScreenSetting(name));
        }
        catch (Exception e)
        {
        }
        return intVal;
    }

    public void setScreenMonitor(ScreenMonitor monitor)
    {
        this.main.setScreenMonitor(monitor);
    }

    public Media getMedia(String id) throws ObjectNotFoundException
    {
        return this.config.getDataAccess().getMediaDao().get(id);
    }

    public PlayerState execute(PlayerState state, String sequenceId)
    {
        checkLicence();

        // An empty point stack is seeded with sequenceId at stack 0; otherwise sequenceId is
        // ignored and evaluation resumes from the top point.
        if (state.peekPoint() == null)
        {
            state.getPoints().clear();

            // Setup the initial state of the engine
            SequencePoint sp = new SequencePoint();
            sp.sequenceId = sequenceId;
            sp.stackNum = 0;
            state.pushPoint(sp);
        }

        long startTime = System.currentTimeMillis();

        Log.i("MainService", "Evaluating " + state.peekPoint().sequenceId);

        try
        {
            // The engine returns the next state; on EvaluationException the state passed in is
            // returned unchanged, while ObjectNotFoundException returns a fresh PlayerState.
            state = this.main.getEngine().execute(state);
        }
        catch (ObjectNotFoundException e)
        {
            // Return a blank state to restart execution
            state = new PlayerState();

            e.printStackTrace();
        }
        catch (EvaluationException e)
        {
            e.printStackTrace();
        }

        // currentMedia may be null, in which case nothing is tracked.
        trackDisplayedMedia(state.currentMedia);

        long endTime = System.currentTimeMillis();
        // Wall-clock duration of the licence check and engine evaluation together.
        Log.i("MainService", "Sequence evaluation took " + (endTime - startTime) + "ms");

        return state;
    }

    /**
     * When more screens than the unlicensed maximum are active on the local
     * network, verifies the local screen's licence key and, if it is invalid,
     * sets an exit command on the local screen.
     */
    private void checkLicence()
    {
        // If controlling peers on network, additional peers will cause problems
        if (config.getPeerMonitor() != null)
        {
            // The licence check only runs when a peer monitor exists; the peer list is read from
            // data access.
            List<Peer> peers = config.getDataAccess().getPeerSet().getPeers();

            // If there are more than x number, check licence
            if (peers.size() > MAX_SCREENS)
            {
                Screen local = config.getLocalScreen();

                try
                {
                    if (keyVerify == null)
                    {
                        keyVerify = new KeyVerifier();
                    }
                    keyVerify.verify(local.id, local.licenceKey);
                }
                catch (IncorrectLicenceKey e)
                {
                    Log.w("MainService", "Incorrect or missing licence ID", e);
                    // With 6 peers the command reads "exit 6 screens are active on local network.
                    // Licence permits a maximum of 4 screens."; it is stored through the screen
                    // DAO. Other exceptions are only logged and set no command.
                    local.command = "exit " + peers.size() + " screens are active on local network. Licence permits a maximum of " + MAX_SCREENS + " screens.";
                    config.getDataAccess().getScreenDao().set(local);
                }
                catch (Exception e)
                {
                    Log.e("MainService", "Failed to check licence", e);
                }
            }
        }
    }

    public void sync()
    {
        this.config.sync();
    }

    public Screen getLocalScreen()
    {
        return this.config.getLocalScreen();
    }

    public MediaFetcher getMediaFetcher()
    {
        return this.config.getDataSourceManager().getMediaFetcher();
    }

    public RssFeed getRss(String address) throws IOException
    {
        return this.config.getDataAccess().getRssDao().get(address);
    }

    public void clearCommand()
    {
        this.main.clearCommand();
        // Syncing right after clearing lets config.sync() run with the command already cleared.
        sync();
    }

    public void triggerSyncFrom(String uri) throws MalformedURLException
    {
        // Throws MalformedURLException for text that is not a URL with a known protocol.
        URL url = new URL(uri);
        int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
        this.main.triggerSyncFrom(url.getHost(), port);
    }

    public void restart()
    {
        Log.w("MainService", "Setting wake up alarm");

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Alarm time is five seconds after now, measured on the since-boot clock that
        // ELAPSED_REALTIME_WAKEUP uses, which also wakes the device.
        long when = SystemClock.elapsedRealtime();
        when += 5000;

        Intent startIntent = new Intent(this, MainActivity.class);
        PendingIntent wakeupIntent;
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so repeated
        // restarts leave one alarm target.
        wakeupIntent = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, wakeupIntent);

        Log.w("MainService", "Terminating process");

        // Run pending finalizers before the process exits.
        System.runFinalization();
        // Ends the whole process, so onDestroy does not run; the alarm set above relaunches
        // MainActivity.
        System.exit(0);
    }

    public void showPlayerActiveNotification(boolean visible)
    {
        // The notifier is created in onCreate, so this must not be called before it.
        notifier.showPlayerNotification(visible);
    }

    /**
     * Return a binder suitable for talking back to this AndroidService.
     */
    public class TargetRBinder extends Binder
    {
        /**
         * Returns the outer service directly, which works only for clients bound in the same
         * process.
         */
        public MainService getService()
        {
            return MainService.this;
        }
    }

    private void setupUsageTracker()
    {
        // Hits are queued locally and dispatched in batches every 60 seconds.
        GAServiceManager.getInstance().setLocalDispatchPeriod(GA_DISPATCH_PERIOD);

        // Create tracker singleton.
        GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
        // With dry run off, hits are really sent.
        ga.setDryRun(GA_IS_DRY_RUN);
        ga.getLogger().setLogLevel(GA_LOG_VERBOSITY);
        tracker = ga.getTracker(GA_PROPERTY_ID);
        // Opening app view; "&sc"="start" begins the session that onDestroy ends.
        tracker.send(MapBuilder.createAppView().set("&cd", "Starting").set("&sc", "start").build());

        // The servlet calls interfaceLoaded when the web administration page loads, which sends
        // one administration event.
        config.getGwtServlet().setGwtStacksMonitor(new GwtStacksMonitor()
        {
            @Override
            public void interfaceLoaded()
            {
                tracker.send(MapBuilder.createEvent("Administration", "Interface", "Web administration interface loaded", null).build());
            }
        });

        // Only Media, Sequence and Composite updates produce events; other storables are ignored.
        config.getDataAccess().addUpdateMonitor(new UpdateMonitor()
        {
            @Override
            public void update(UpdateEvent evt)
            {
                if (evt.getStorable() instanceof Media)
                {
                    tracker.send(MapBuilder.createEvent("Administration", "Media", "Media updated", null).build());
                }
                else if (evt.getStorable() instanceof Sequence)
                {
                    tracker.send(MapBuilder.createEvent("Administration", "Sequence", "Sequence updated", null).build());
                }
                else if (evt.getStorable() instanceof Composite)
                {
                    tracker.send(MapBuilder.createEvent("Administration", "Composite", "Composite updated", null).build());
                }
            }
        });
    }

    private void trackDisplayedMedia(Media media)
    {
        if (media != null)
        {
            // A missing content type counts as an image: "image/png" gives Image, "video/mp4"
            // gives Video, "text/html; charset=utf-8" gives Webpage, and "audio/mpeg" sends
            // nothing.
            if (media.dataContentType == null || media.dataContentType.startsWith("image/"))
            {
                tracker.send(MapBuilder.createAppView().set("&cd", "Image").build());
            }
            else if (media.dataContentType.startsWith("video/"))
            {
                tracker.send(MapBuilder.createAppView().set("&cd", "Video").build());
            }
            else if (media.dataContentType.startsWith("text/html"))
            {
                tracker.send(MapBuilder.createAppView().set("&cd", "Webpage").build());
            }
        }
    }

    public void trackEventData(TriggerData data, Action action)
    {
        // Trigger data of any other type, or null, sends no event.
        if (data instanceof FaceData)
        {
            tracker.send(createEvent("Face detection", action));
        }
        else if (data instanceof TouchData)
        {
            tracker.send(createEvent("Screen touch", action));
        }
    }

    private Map<String, String> createEvent(String action, Action data)
    {
        // The trigger name is both the event action and the start of its label, e.g. "Face
        // detection" with an unrecognised action gives the label "Face detection triggered unknown
        // action".
        return MapBuilder.createEvent("Interaction", action, action + " triggered " + createActionString(data), null).build();
    }

    private String createActionString(Action action)
    {
        // Kept for a null action or any type not matched below, since instanceof is false for
        // null.
        String actionStr = "unknown action";
        if (action instanceof ShowMediaAction)
        {
            actionStr = " media";
        }
        else if (action instanceof ShowSequenceAction)
        {
            actionStr = " sequence";
        }
        else if (action instanceof ShowWebPageAction)
        {
            actionStr = " webpage";
        }
        else if (action instanceof LaunchAppAction)
        {
            actionStr = " app";
        }
        return actionStr;

    }
}
