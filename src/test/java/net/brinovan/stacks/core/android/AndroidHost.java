package net.brinovan.stacks.core.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.brinovan.stacks.core.android.service.AndroidConfiguration;
import net.brinovan.stacks.core.android.service.MainService;
import net.brinovan.stacks.core.android.view.SequenceView;
import net.brinovan.stacks.core.dao.DataAccess;
import net.brinovan.stacks.core.io.JsonSerialiser;
import net.brinovan.stacks.core.net.IpAddressMonitor;
import net.brinovan.stacks.core.shared.dto.DataSource;
import net.brinovan.stacks.core.shared.dto.Item;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.Stack;
import uk.co.alrotro.wtm.WtmProcess;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Android system for the player under Robolectric, as a device runs it: {@link #launch} starts
 * MainActivity as the launcher does; {@link #pump} creates, starts and stops MainService when the
 * app asks, brings up the activities it starts (one stack, the top one resumed) and closes those
 * that finish, and runs the main looper with its clock. The core's HTTP server binds 127.0.0.1 and
 * a free port through the "http" preference that AndroidConfiguration reads; data goes in through
 * the core's DAOs.
 */
public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final int port = WtmProcess.freePort();
    public final ServiceController<MainService> service = Robolectric.buildService(MainService.class);
    /** The activity stack, bottom first. */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Activities of other apps that the app started; the host runs none of them. */
    public final List<Intent> outside = new ArrayList<>();
    private boolean serviceUp;
    private ServiceController<MainDayDream> dream;
    private IDreamService dreamBinder;

    /**
     * Settings the core reads as preferences: its HTTP socket and where UDP broadcasts go; and a
     * store whose peer group has a free port of its own, so no other server here joins it; with
     * settings, the store holds the local screen with them, as the web back end left it. The
     * player's static fields are cleared, as a new process has them.
     */
    public AndroidHost(String... settings) throws IOException {
        ReflectionHelpers.setStaticField(MainPlayer.class, "pendingRestartIntent", null);
        ReflectionHelpers.setStaticField(MainPlayer.class, "wakelock", null);
        DataAccess store = new DataAccess();
        try (DatagramSocket udp = new DatagramSocket(0)) {
            store.getPeerGroup().port = udp.getLocalPort();
        }
        if (settings.length > 0) {
            Screen local = new Screen();
            local.id = IpAddressMonitor.getFirstMac() + "-127.0.0.1:" + port;
            for (int i = 0; i < settings.length; i += 2) {
                local.getSettings().put(settings[i], settings[i + 1]);
            }
            ReflectionHelpers.<Map<String, Screen>>getField(store.getScreenDao(), "storage").put(local.id, local);
        }
        Files.write(new File(app.getExternalFilesDir(null), "data.json").toPath(), new JsonSerialiser().toBytes(store));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("http", "127.0.0.1:" + port)
                .putString("broadcastAddress", "127.255.255.255").commit();
        // As on a device, a service that was asked to start is up before a connection to it is made.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.get().new TargetRBinder() {
                    @Override
                    public MainService getService() {
                        startAndStopServices();
                        return super.getService();
                    }
                });
    }

    /**
     * Starts MainActivity as the launcher does and waits until the core has its local screen, which
     * has the given settings from the start.
     */
    public static AndroidHost start(String... settings) throws IOException {
        AndroidHost host = new AndroidHost(settings);
        host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, MainActivity.class));
        host.waitFor(() -> host.serviceUp && host.screen() != null);
        return host;
    }

    /** Brings an activity of this app to the top: a new one, or a running one with the intent. */
    public Activity launch(Intent intent) {
        ActivityController<? extends Activity> top = top();
        for (ActivityController<? extends Activity> a : activities) {
            if (a.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                if (a == top) {
                    a.pause().newIntent(intent).resume();
                } else {
                    while (top() != a) {
                        top().get().finish();
                        remove(top());
                    }
                    a.newIntent(intent).restart().resume();
                }
                return a.get();
            }
        }
        if (top != null) {
            top.pause().stop();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) ReflectionHelpers
                .loadClass(app.getClassLoader(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> a = Robolectric.buildActivity(c, intent);
        activities.add(a);
        a.setup();
        return a.get();
    }

    /**
     * Starts dreaming as the system does: binds MainDayDream, attaches it, and launches the
     * DreamActivity that it asks the dream manager for, whose window it then fills.
     */
    public MainDayDream startDreaming() throws RemoteException {
        dream = Robolectric.buildService(MainDayDream.class).create();
        ReflectionHelpers.setField(dream.get(), "mDreamManager", Proxy.newProxyInstance(
                IDreamManager.class.getClassLoader(), new Class<?>[] { IDreamManager.class }, (proxy, m, args) -> {
                    if (m.getName().equals("startDreamActivity")) {
                        app.startActivity((Intent) args[0]);
                    }
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        dreamBinder = IDreamService.Stub.asInterface(dream.get().onBind(new Intent(DreamService.SERVICE_INTERFACE)));
        dreamBinder.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
            @Override
            public void sendResult(Bundle data) {
            }
        });
        pump();
        return dream.get();
    }

    /** Stops dreaming as the system does: detaches the dream, then unbinds and destroys it. */
    public void stopDreaming() throws RemoteException {
        dreamBinder.detach();
        pump();
        dream.unbind().destroy();
        pump();
    }

    public ActivityController<? extends Activity> top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** The running activity of a class, or null. */
    public <T extends Activity> T activity(Class<T> c) {
        for (ActivityController<? extends Activity> a : activities) {
            if (c.isInstance(a.get())) {
                return c.cast(a.get());
            }
        }
        return null;
    }

    /** Destroys an activity; only the top one is resumed, the others are stopped already. */
    private void remove(ActivityController<? extends Activity> a) {
        if (a == top()) {
            a.pause().stop();
        }
        a.destroy();
        activities.remove(a);
    }

    /** Closes a finished activity; the one below comes back when it was on top. */
    private void close(ActivityController<? extends Activity> a) {
        boolean wasTop = a == top();
        remove(a);
        if (wasTop && top() != null) {
            top().restart().resume();
        }
    }

    /** Does what the system does for the app's requests, then runs what is due on the main looper. */
    public void pump() {
        startAndStopServices();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(i);
            } else {
                outside.add(i);
            }
        }
        for (ActivityController<? extends Activity> a : new ArrayList<>(activities)) {
            if (a.get().isFinishing()) {
                close(a);
            }
        }
        startAndStopServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startAndStopServices() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(MainService.class.getName())) {
                if (!serviceUp) {
                    service.create();
                    serviceUp = true;
                }
                service.startCommand(0, 1);
            }
        }
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            if (serviceUp && i.getComponent().getClassName().equals(MainService.class.getName())) {
                service.destroy();
                serviceUp = false;
            }
        }
    }

    public boolean serviceUp() {
        return serviceUp;
    }

    /**
     * Pumps, with the main looper's clock going 100 ms a turn, until the condition holds; fails
     * after 20 seconds.
     */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses and releases a key on the top activity. */
    public void key(int keyCode) {
        Activity a = top().get();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        pump();
    }

    /** A one-finger swipe across the middle of the top activity, from x0 to x1. */
    public void swipe(float x0, float x1) {
        Activity a = top().get();
        float y = a.getWindow().getDecorView().getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y, 0));
        pump();
    }

    /** Draws the top activity's window, as the system does for a frame: its views' onDraw run. */
    public void draw() {
        View decor = top().get().getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Runs the main looper's clock on by the given time. */
    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    public AndroidConfiguration config() {
        return ReflectionHelpers.getField(service.get(), "config");
    }

    public DataAccess data() {
        return config().getDataAccess();
    }

    public Screen screen() {
        return serviceUp ? service.get().getLocalScreen() : null;
    }

    /** Stores the local screen with a display and settings, as an administrator does. */
    public void setDisplay(String displayId, String... settings) throws Exception {
        Screen s = data().getScreenDao().get(screen().id).copy();
        s.displayId = displayId;
        for (int i = 0; i < settings.length; i += 2) {
            s.getSettings().put(settings[i], settings[i + 1]);
        }
        data().getScreenDao().set(s);
        // The core takes the settings in the background; the player reads them when it next updates.
        long end = System.currentTimeMillis() + 5000;
        for (int i = 0; i < settings.length; i += 2) {
            while (!settings[i + 1].equals(config().getProperty(settings[i], null)) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
    }

    /** An image media of one colour, as a PNG file in the media directory. */
    public Media image(String id, int color, Integer duration) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(config().getMediaDir(), id + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DataSource ds = new DataSource();
        ds.uri = "/media/" + file.getName();
        ds.localUri = ds.uri;
        ds.localFilePath = file.getPath();
        ds.mediaId = id;
        data().getDataSourceDao().add(ds);
        Media m = new Media();
        m.id = id;
        m.imageUrl = ds.uri;
        m.dataUrl = ds.uri;
        m.dataContentType = "image/png";
        m.duration = duration;
        return data().getMediaDao().set(m);
    }

    /** A web page media, shown with an image of one colour until the page is up. */
    public Media webPage(String id, String url, Integer duration) throws IOException {
        Media m = image(id, Color.GRAY, duration);
        m.dataUrl = url;
        m.dataContentType = "text/html";
        return data().getMediaDao().set(m);
    }

    /** A sequence with one stack per media, shown in this order. */
    public Sequence sequence(String id, String... mediaIds) {
        Sequence seq = new Sequence();
        seq.id = id;
        for (String mediaId : mediaIds) {
            Item item = new Item();
            item.displayId = mediaId;
            Stack stack = new Stack();
            stack.getItems().add(item);
            seq.getStacks().add(stack);
        }
        return data().getSequenceDao().set(seq);
    }

    /** Plays a display: stores it on the local screen and waits until the player is on top. */
    public MainActivity play(String displayId, String... settings) throws Exception {
        setDisplay(displayId, settings);
        waitFor(() -> top().get() instanceof MainActivity && activities.size() == 1);
        return (MainActivity) top().get();
    }

    public SequenceView sequenceView() {
        return top().get().findViewById(R.id.sequenceView);
    }

    /**
     * What a sequence view shows in front: the URL of a web page, or the colour of an image as
     * "#aarrggbb"; null for nothing.
     */
    public static String shown(SequenceView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ViewFlipper) {
                ViewGroup front = (ViewGroup) ((ViewFlipper) view.getChildAt(i)).getCurrentView();
                for (int j = 0; j < front.getChildCount(); j++) {
                    View v = front.getChildAt(j);
                    if (v instanceof WebView) {
                        return ((WebView) v).getUrl();
                    }
                    if (v instanceof ImageView && v.getVisibility() == View.VISIBLE
                            && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
                        Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
                        return String.format("#%08x", b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
                    }
                }
            }
        }
        return null;
    }

    /** Waits until a sequence view shows what {@link #shown} gives and its transition is over. */
    public void waitShown(SequenceView view, String shown) {
        waitFor(() -> shown.equals(shown(view)) && !view.isTransitioning());
    }

    /** A GET to the core's HTTP server: the status, then the body. */
    public String[] get(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(30000);
        int status = conn.getResponseCode();
        byte[] body = WtmProcess.readAll(status < 400 ? conn.getInputStream() : conn.getErrorStream());
        return new String[] { String.valueOf(status), new String(body, StandardCharsets.UTF_8) };
    }

    /** Closes the activities and stops the service, as the system does when the app goes. */
    public void stop() {
        while (top() != null) {
            top().get().finish();
            close(top());
        }
        pump();
        if (serviceUp) {
            service.destroy();
            serviceUp = false;
        }
    }
}
