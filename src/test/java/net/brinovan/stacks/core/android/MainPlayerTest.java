/*
 * Exercises the running player by writing media, events, sequences, screen settings and commands
 * into the local data store, then waiting on what the Android shadows report: shown colours,
 * alarms, notifications, audio state, dialogs and launched intents. Commands go through command(),
 * which writes one command onto the local screen and waits for the player to clear it, so commands
 * run strictly one after another. Root work is checked by reading the su log from the length it
 * had when the test began, after suLog confirms that the first su on PATH is the one under
 * stubs/bin. Downloads come from a JDK HttpServer on a free loopback port.
 */
package net.brinovan.stacks.core.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.brinovan.stacks.core.android.view.SequenceView;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.event.Action;
import net.brinovan.stacks.core.shared.dto.event.Event;
import net.brinovan.stacks.core.shared.dto.event.LaunchAppAction;
import net.brinovan.stacks.core.shared.dto.event.ShowMediaAction;
import net.brinovan.stacks.core.shared.dto.event.ShowSequenceAction;
import net.brinovan.stacks.core.shared.dto.event.ShowWebPageAction;
import net.brinovan.stacks.core.shared.dto.event.TouchAnywhereTrigger;
import net.brinovan.stacks.core.shared.dto.event.TouchRegionTrigger;
import net.brinovan.stacks.core.shared.dto.event.Trigger;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The player's triggers, commands, settings and notifications, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainPlayerTest {

    /**
     * Null until a test assigns it, so tearDown skips the stop when start threw.
     */
    private AndroidHost host;

    /**
     * Runs after every test, passed or failed, so a player left running does not carry over into
     * the next test.
     */
    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Touches run the actions of TouchRegion and TouchAnywhere
     * triggers (a media, a web page, a sequence, an app); a touch with no action shakes.
     */
    @Test(timeout = 120000)
    public void touchTriggersRunTheirActions() throws Exception {
        host = AndroidHost.start();
        String page = "http://127.0.0.1:" + host.port + "/";
        ShowWebPageAction showPage = new ShowWebPageAction();
        showPage.url = page;
        TouchRegionTrigger leftHalf = new TouchRegionTrigger();
        // With x1 and y1 left at their defaults, the region ends at 50 of a width of 100 and at
        // 100 of a height of 100.
        leftHalf.vw = leftHalf.vh = leftHalf.y2 = 100;
        leftHalf.x2 = 50;
        ShowMediaAction showBlue = new ShowMediaAction();
        showBlue.mediaId = "media-blue";
        ShowSequenceAction showGreen = new ShowSequenceAction();
        showGreen.sequenceId = "sequence-green";
        LaunchAppAction launch = new LaunchAppAction();
        launch.appSpec = "org.example.app";
        // Registers a launchable activity for the package in the shadow package manager, so
        // LaunchAppAction can find it; the intent the player starts is read later from
        // host.outside.
        ComponentName app = new ComponentName("org.example.app", "org.example.app.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(app, launcher);

        // Red carries two events in this order: the left region shows blue, and a touch anywhere
        // shows the page.
        events(host.image("media-red", Color.RED, 600000), leftHalf, showBlue, new TouchAnywhereTrigger(), showPage);
        events(host.image("media-blue", Color.BLUE, 600000), new TouchAnywhereTrigger(), showGreen);
        events(host.image("media-green", Color.GREEN, 600000), new TouchAnywhereTrigger(), launch);
        host.image("media-plain", Color.BLACK, null);
        host.sequence("sequence-main", "media-red");
        host.sequence("sequence-green", "media-green");
        // resumeDelay 10 makes the sequence return from the page to red on its own, which the
        // third wait below relies on.
        host.play("sequence-main", "resumeDelay", "10");
        SequenceView view = host.sequenceView();
        host.waitShown(view, "#ffff0000");

        // x 300 is expected to miss the left region, so the TouchAnywhere event brings up the
        // page; taps at x 20 fall inside it.
        tap(300);
        host.waitShown(view, page);
        // resumeDelay: the sequence goes on after 10 s
        host.waitShown(view, "#ffff0000");
        tap(20);
        host.waitShown(view, "#ff0000ff");
        tap(20);
        host.waitShown(view, "#ff00ff00");
        tap(20);
        // The launch goes to an app outside the player, so it is seen as a started intent rather
        // than as a shown colour.
        host.waitFor(() -> !host.outside.isEmpty());
        assertEquals(app, host.outside.get(0).getComponent());

        // media-plain has no events, so the next tap finds no action and should shake the item.
        host.play("media-plain");
        host.waitShown(view, "#ff000000");
        tap(20);
        // The last child of the SequenceView is its ViewFlipper, and the current view is the item
        // on screen; the shake is the last animation started on it.
        View front = ((ViewFlipper) view.getChildAt(view.getChildCount() - 1)).getCurrentView();
        Animation shake = shadowOf(front).getAnimations().get(shadowOf(front).getAnimations().size() - 1);
        assertTrue(shake instanceof TranslateAnimation && shake.getInterpolator() instanceof CycleInterpolator);
    }

    /**
     * The commands set on the local screen, each cleared once acted on; those that need
     * root run through the root shell stand-in (never a real one), and downloads come from a local
     * server. restart, which ends the process, is trapped at its exit.
     */
    @Test(timeout = 180000)
    public void actsOnScreenCommands() throws Exception {
        File suLog = suLog();
        // Only lines written after this length count, so earlier runs and tests that share the log
        // do not affect the checks.
        long suStart = suLog.length();
        List<String> requested = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back below to build the server URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            requested.add(x.getRequestURI().getPath());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Only /update.zip carries an update.sh; any other zip carries just readme.txt, which
            // the second update relies on.
            if (x.getRequestURI().getPath().endsWith(".zip")) {
                try (ZipOutputStream zip = new ZipOutputStream(body)) {
                    zip.putNextEntry(new ZipEntry(x.getRequestURI().getPath().equals("/update.zip") ? "update.sh" : "readme.txt"));
                    zip.write("echo updated\n".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                body.write("apk".getBytes(StandardCharsets.UTF_8));
            }
            // The length is sent up front from the finished body, so the whole body is built
            // before any of it is written.
            x.sendResponseHeaders(200, body.size());
            x.getResponseBody().write(body.toByteArray());
            x.close();
        });
        http.start();
        String server = "http://127.0.0.1:" + http.getAddress().getPort();
        // The finally stops the HTTP server even when an assertion fails or the restart exit
        // escapes.
        try {
            host = AndroidHost.start();
            playRedGreenTouchingToBlue();
            SequenceView view = host.sequenceView();
            host.waitShown(view, "#ffff0000");
            command("next");
            host.waitShown(view, "#ff00ff00");
            command("previous");
            host.waitShown(view, "#ffff0000");
            command("touch");
            host.waitShown(view, "#ff0000ff");

            AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
            command("mute");
            assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
            command("unmute");
            assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
            command("volume 50");
            // The expected volume uses integer division, so a maximum of 15 would give 7.
            assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

            command("reboot");
            command("halt");
            command("install " + server + "/app.apk");
            command("update " + server + "/update.zip");
            File cache = host.app.getCacheDir();
            // One su line each for reboot, halt, install and update, in that order; containsAll
            // checks only presence, since the commands may finish in any order.
            String[] ran = { "-c reboot", "-c reboot -p", "-c pm install -r " + new File(cache, "install.apk"),
                    "-c cd " + new File(cache, "update") + " && sh update.sh" };
            host.waitFor(() -> suRan(suLog, suStart).containsAll(Arrays.asList(ran)));
            assertTrue(new File(cache, "update/update.sh").isFile());
            // a later update runs only its own zip's update.sh: this one has none
            int ranBefore = suRan(suLog, suStart).size();
            command("update " + server + "/readme.zip");
            host.waitFor(() -> ShadowLog.getLogsForTag("UpdateTool").stream().anyMatch(l -> l.msg.startsWith("No update.sh")) || suRan(suLog, suStart).size() > ranBefore);
            assertEquals(ranBefore, suRan(suLog, suStart).size());
            // The player is expected to ask the given server for /api/updates/0, which the handler
            // records.
            command("sync " + server);
            host.waitFor(() -> requested.contains("/api/updates/0"));

            // restart sets its wake-up alarm, then exits: the exit is trapped, with the alarms then
            AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
            List<ScheduledAlarm> atExit = new ArrayList<>();
            // checkPermission allows everything, including removing this manager later; checkExit
            // copies the scheduled alarms and throws, so System.exit cannot end the test JVM.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    atExit.addAll(shadowOf(alarms).getScheduledAlarms());
                    throw new SecurityException("exit " + status);
                }
            });
            try {
                // Reaching fail means the command was cleared without an exit; the exit's
                // exception is expected to surface through this call.
                command("restart");
                fail("no exit");
            } catch (SecurityException e) {
                assertEquals("exit 0", e.getMessage());
            } finally {
                // Removing the manager here keeps it from applying to the rest of this test and to
                // later tests in the JVM.
                System.setSecurityManager(null);
            }
            assertEquals(MainActivity.class.getName(), shadowOf(atExit.get(0).operation).getSavedIntent().getComponent().getClassName());
            // The wake-up alarm must fire no later than 5000 ms after now.
            assertTrue(atExit.get(0).triggerAtTime <= SystemClock.elapsedRealtime() + 5000);

            command("exit 5 screens are active");
            assertEquals("5 screens are active", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // The dialog is dismissed before the plain exit, which is expected to close every
            // activity and stop the service.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            command("exit");
            host.waitFor(() -> host.activities.isEmpty() && !host.serviceUp());
        } finally {
            http.stop(0);
        }
    }

    /**
     * The screen settings: the info banner with label and admin URL (hidden after its time,
     * or always shown or hidden), orientation, background, system UI (hidden, or removed through
     * the root shell and brought back on stop), touch events, the restart alarm after resumeDelay,
     * and player=disable, which closes the player.
     */
    @Test(timeout = 180000)
    public void appliesScreenSettings() throws Exception {
        File suLog = suLog();
        long suStart = suLog.length();
        host = AndroidHost.start();
        MainActivity main = playRedGreenTouchingToBlue();
        SequenceView view = host.sequenceView();
        View banner = main.findViewById(R.id.infoView);
        host.waitFor(() -> banner.isShown() && text(banner, R.id.addressInfo).equals("http://127.0.0.1:" + host.port + "/"));
        assertEquals(host.screen().id, text(banner, R.id.labelView));
        host.waitFor(() -> (main.findViewById(R.id.mainFrame).getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // Idling 11000 ms runs past the banner's display time, after which it is expected to hide.
        host.idleFor(11000);
        host.waitFor(() -> !banner.isShown());

        // The arguments are setting key and value pairs applied to the local screen.
        host.setDisplay("sequence-1", "screenLabel", "alwaysShow", "orientation", "landscape", "background", "white",
                "systemUi", "rootRemove", "touchEvents", "disableAll", "autoRestart", "enable", "resumeDelay", "120");
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Both the banner and the alarm are waited for, since the settings take effect
        // asynchronously.
        host.waitFor(() -> banner.isShown() && shadowOf(alarms).peekNextScheduledAlarm() != null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertEquals(Color.WHITE, view.getBackgroundColor());
        assertEquals(Color.WHITE, ((ColorDrawable) main.findViewById(R.id.mainFrame).getBackground()).getColor());
        // rootRemove is expected to remove the system UI through su with this exact command line.
        assertTrue(suRan(suLog, suStart).contains(
                "-c LD_LIBRARY_PATH=/vendor/lib:/system/lib service call activity 42 s16 com.android.systemui"));
        // resumeDelay 120 is taken as 120 s, so the alarm is expected about 125000 ms ahead,
        // 120000 plus 5000, within 1000 either way.
        assertEquals(125000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        host.idleFor(11000);
        // alwaysShow keeps the banner up past the 11000 ms that hid it before.
        assertTrue(banner.isShown());
        host.waitShown(view, "#ffff0000");
        tap(20);
        // With disableAll a tap starts no transition, even though red carries a touch event.
        assertFalse(view.isTransitioning());

        // disableSwipe blocks swipes only, so the tap below still shows blue, and autoRestart
        // disable is expected to clear the alarm.
        host.setDisplay("sequence-1", "screenLabel", "alwaysHide", "touchEvents", "disableSwipe", "autoRestart", "disable");
        host.waitFor(() -> !banner.isShown() && shadowOf(alarms).peekNextScheduledAlarm() == null);
        host.swipe(300, 50);
        assertFalse(view.isTransitioning());
        tap(20);
        host.waitShown(view, "#ff0000ff");

        host.setDisplay("sequence-1", "player", "disable");
        host.waitFor(() -> host.activities.isEmpty());
        // Closing the player is expected to restart the system UI through su, undoing the
        // rootRemove above.
        assertTrue(suRan(suLog, suStart).contains(
                "-c LD_LIBRARY_PATH=/vendor/lib:/system/lib am startservice -n com.android.systemui/.SystemUIService"));
        // enabled again, a new player starts with the banner hidden
        host.setDisplay("sequence-1", "player", "enable");
        host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, MainActivity.class));
        host.waitShown(host.sequenceView(), "#ffff0000");
        // A null from findViewById means the new MainActivity has no info view at all, not merely
        // a hidden one.
        assertNull(host.top().get().findViewById(R.id.infoView));
    }

    /**
     * The server notification shows the admin address and opens the configuration; the
     * player notification resumes playback, and goes with the player; none stay when the service
     * stops.
     */
    @Test(timeout = 120000)
    public void notificationsShowTheAdminAddressAndResumePlayback() throws Exception {
        host = AndroidHost.start();
        host.image("media-red", Color.RED, null);
        host.play("media-red");
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications are expected: index 0 for the server and index 1 for the player.
        host.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2);
        Notification server = shadowOf(nm).getNotification(0);
        assertEquals("http://127.0.0.1:" + host.port, server.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Click to resume playback.", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));

        server.contentIntent.send();
        host.waitFor(() -> host.top().get() instanceof ConfigureActivity);
        // each update of the player posts its notification anew, with a new intent
        shadowOf(nm).getNotification(1).contentIntent.send();
        host.waitFor(() -> host.top().get() instanceof MainActivity && host.activities.size() == 1);
        host.waitShown(host.sequenceView(), "#ffff0000");

        host.setDisplay("media-red", "player", "disable");
        // Disabling the player is expected to remove its notification along with the activity.
        host.waitFor(() -> host.activities.isEmpty() && shadowOf(nm).getNotification(1) == null);
        host.stop();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** Sets a command on the local screen and waits until the player has cleared it (or exited). */
    private void command(String command) throws Exception {
        // The command is set on a copy of the stored screen and written back through set.
        Screen s = host.data().getScreenDao().get(host.screen().id).copy();
        s.command = command;
        host.data().getScreenDao().set(s);
        host.waitFor(() -> {
            try {
                // A stopped service also ends the wait, since exit and restart may end it without
                // clearing the command.
                return !host.serviceUp() || host.data().getScreenDao().get(s.id).command == null;
            } catch (ObjectNotFoundException e) {
                // The lookup's checked exception is rethrown as an AssertionError, so a missing
                // screen fails the test at once instead of timing out.
                throw new AssertionError(e);
            }
        });
    }

    /** The log of the root shell stand-in, which must be the su that the player finds first. */
    private static File suLog() throws IOException {
        File su = null;
        // PATH entries are scanned in order and only the first executable su is kept, matching the
        // one a shell would run.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (su == null && new File(dir, "su").canExecute()) {
                su = new File(dir, "su").getCanonicalFile();
            }
        }
        // Both sides are canonical paths, so symlinks or relative PATH entries still compare
        // equal; with no su on PATH the value is null and the assertion fails.
        assertEquals("the root shell must be the stand-in", new File("stubs/bin/su").getCanonicalFile(), su);
        return new File(System.getenv("SU_LOG"));
    }

    /** What the root shell stand-in was asked to run since the given length of its log. */
    private static List<String> suRan(File log, long from) {
        try {
            byte[] all = Files.readAllBytes(log.toPath());
            // Decodes only the bytes after from and splits on newlines; when nothing new was
            // written the list holds a single empty string.
            return Arrays.asList(new String(all, (int) from, all.length - (int) from, StandardCharsets.UTF_8).split("\n"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Plays a sequence of red and green, where a touch on red shows the blue media. */
    private MainActivity playRedGreenTouchingToBlue() throws Exception {
        ShowMediaAction showBlue = new ShowMediaAction();
        showBlue.mediaId = "media-blue";
        events(host.image("media-red", Color.RED, 600000), new TouchAnywhereTrigger(), showBlue);
        host.image("media-green", Color.GREEN, 600000);
        host.image("media-blue", Color.BLUE, 600000);
        host.sequence("sequence-1", "media-red", "media-green");
        // Returns the MainActivity from host.play, so callers can look up its views.
        return host.play("sequence-1");
    }

    private void events(Media m, Object... triggersAndActions) {
        // Arguments must come in trigger, action pairs; each pair becomes one Event appended to
        // the media's list in order, and the media is written back once after all are added.
        for (int i = 0; i < triggersAndActions.length; i += 2) {
            Event e = new Event();
            e.trigger = (Trigger) triggersAndActions[i];
            e.action = (Action) triggersAndActions[i + 1];
            m.getEvents().add(e);
        }
        host.data().getMediaDao().set(m);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A tap at x, once the last action's throttle is over. */
    private void tap(float x) throws InterruptedException {
        // Waits 600 ms so the previous action's throttle has passed, then sends a swipe that
        // starts and ends at the same x, which the player takes as a tap.
        Thread.sleep(600);
        host.swipe(x, x);
    }
}
