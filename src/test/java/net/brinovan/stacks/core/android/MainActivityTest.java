package net.brinovan.stacks.core.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.net.ConnectException;

import net.brinovan.stacks.core.android.controller.SingleItemSequenceController;
import net.brinovan.stacks.core.android.view.SequenceView;
import net.brinovan.stacks.core.shared.dto.Media;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Android player as its host starts it: MainActivity, the MainService it starts and binds,
 * and the core that the service runs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AndroidHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /** The core that MainService starts serves the local screen and the Android routes. */
    @Test(timeout = 120000)
    public void startsTheServiceWhoseCoreServesTheLocalScreenAndTheAndroidRoutes() throws Exception {
        host = AndroidHost.start();
        String[] screens = host.get("/api/screens");
        assertEquals("200", screens[0]);
        assertTrue(screens[1].contains("\"id\" : \"" + host.screen().id + "\""));
        assertTrue(host.screen().id.endsWith("-127.0.0.1:" + host.port));
        assertEquals(host.port, host.screen().getMe().port);
        for (String path : new String[] { "/stacks.apk", "/log", "/apps", "/files" }) {
            assertEquals(path, "200", host.get(path)[0]);
        }
        assertTrue(host.get("/log")[1].contains("MainService onCreate called"));
        assertTrue(host.get("/apps")[1].contains(host.app.getApplicationInfo().publicSourceDir));
        assertTrue(host.get("/files")[1].contains(new java.io.File(host.config().getFilesDir(), "data.json").getPath()));
    }

    /**
     * With no display the player opens ConfigureActivity with the admin URL and the MAC; with a
     * display it plays, Play brings the player back, and Exit closes all and stops the service and
     * its device monitor.
     */
    @Test(timeout = 120000)
    public void configureShowsTheAdminUrlThenPlayAndExit() throws Exception {
        host = AndroidHost.start();
        host.waitFor(() -> host.top().get() instanceof ConfigureActivity
                && !text(R.id.deviceMac).equals(host.app.getString(R.string.please_wait)));
        assertEquals("http://127.0.0.1:" + host.port + "/", text(R.id.adminUrl));
        assertEquals(host.screen().getMe().mac, text(R.id.deviceMac));
        assertFalse(host.top().get().findViewById(R.id.playButton).isEnabled());

        host.image("media-1", Color.RED, null);
        host.setDisplay("media-1");
        host.waitFor(() -> host.top().get() instanceof MainActivity && host.activities.size() == 1);

        host.key(KeyEvent.KEYCODE_C);
        Button play = host.top().get().findViewById(R.id.playButton);
        host.waitFor(() -> play.isEnabled());
        play.performClick();
        host.pump();
        assertTrue(host.top().get() instanceof MainActivity);
        assertEquals(1, host.activities.size());

        host.key(KeyEvent.KEYCODE_C);
        host.waitFor(() -> host.top().get() instanceof ConfigureActivity);
        host.top().get().findViewById(R.id.exitButton).performClick();
        host.waitFor(() -> host.activities.isEmpty() && !host.serviceUp());
        host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("device-monitor")));
        try {
            host.get("/api/screens");
            fail("still serving");
        } catch (ConnectException expected) {
        }
    }

    /**
     * A sequence of images and a web page is shown item by item with the screen's
     * transition; keys and swipes go to the next and the previous item.
     */
    @Test(timeout = 120000)
    public void playsASequenceWithTransitionsKeysAndSwipes() throws Exception {
        host = AndroidHost.start();
        host.image("media-red", Color.RED, 500);
        host.image("media-green", Color.GREEN, 600000);
        String page = "http://127.0.0.1:" + host.port + "/";
        host.webPage("media-page", page, 600000);
        host.sequence("sequence-1", "media-red", "media-green", "media-page");
        host.play("sequence-1", "transition", "fade");
        SequenceView view = host.sequenceView();
        host.waitShown(view, "#ffff0000");
        host.waitShown(view, "#ff00ff00");
        assertTrue(flipper(view).getInAnimation() instanceof AlphaAnimation);

        host.setDisplay("sequence-1", "transition", "slide");
        host.waitFor(() -> "slide".equals(host.service.get().getScreenSetting("transition")));
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.waitShown(view, page);
        assertTrue(flipper(view).getInAnimation() instanceof ScaleAnimation);
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        host.waitShown(view, "#ff00ff00");
        assertTrue(flipper(view).getInAnimation() instanceof TranslateAnimation);
        host.swipe(300, 50);
        host.waitShown(view, page);
        host.swipe(50, 300);
        host.waitShown(view, "#ff00ff00");
    }

    /** An item that cannot be prepared is passed over, and the sequence plays on. */
    @Test(timeout = 120000)
    public void playsOnPastAnItemThatCannotBePrepared() throws Exception {
        host = AndroidHost.start();
        host.image("media-red", Color.RED, 500);
        Media page = host.webPage("media-page", "http://127.0.0.1:" + host.port + "/", 500);
        page.imageUrl = null; // a page kept without a preview image
        host.data().getMediaDao().set(page);
        host.image("media-green", Color.GREEN, 600000);
        host.sequence("sequence-1", "media-red", "media-page", "media-green");
        host.play("sequence-1");
        host.waitShown(host.sequenceView(), "#ff00ff00");
    }

    /** Stopped while it still waits for its storage, the player has bound no service to unbind. */
    @Test(timeout = 120000)
    public void stopsWhileWaitingForTheStorage() throws Exception {
        host = new AndroidHost();
        File card = new File(host.app.getFilesDir(), "card"); // a file: no folder can be made in it, as on a card that is out
        assertTrue(card.createNewFile());
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("dataLocation", new File(card, "stacks").getPath()).commit();
        // any unbind now throws, as a device does for a connection it never bound
        shadowOf(host.app).setUnbindServiceShouldThrowIllegalArgument(true);
        host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, MainActivity.class));
        host.pump();
        assertFalse(host.serviceUp());
        host.stop();
    }

    /** A display of one media shows it, through the single item controller. */
    @Test(timeout = 120000)
    public void showsASingleMedia() throws Exception {
        host = AndroidHost.start();
        host.image("media-blue", Color.BLUE, null);
        host.play("media-blue");
        SequenceView view = host.sequenceView();
        host.waitShown(view, "#ff0000ff");
        assertTrue(view.getController() instanceof SingleItemSequenceController);
    }

    private static ViewFlipper flipper(SequenceView view) {
        return (ViewFlipper) view.getChildAt(view.getChildCount() - 1);
    }

    private String text(int id) {
        return ((TextView) host.top().get().findViewById(id)).getText().toString();
    }
}
