package net.brinovan.stacks.core.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.View;
import android.widget.ViewFlipper;

import net.brinovan.stacks.core.android.view.SequenceView;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.event.Action;
import net.brinovan.stacks.core.shared.dto.event.Event;
import net.brinovan.stacks.core.shared.dto.event.LaunchAppAction;
import net.brinovan.stacks.core.shared.dto.event.ShowMediaAction;
import net.brinovan.stacks.core.shared.dto.event.ShowSequenceAction;
import net.brinovan.stacks.core.shared.dto.event.ShowWebPageAction;
import net.brinovan.stacks.core.shared.dto.event.TouchAnywhereTrigger;
import net.brinovan.stacks.core.shared.dto.event.TouchRegionTrigger;
import net.brinovan.stacks.core.shared.dto.event.Trigger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's triggers, commands, settings and notifications, as MainActivity runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainPlayerTest {

    private AndroidHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Job 1 of the remaining ones: touches run the actions of TouchRegion and TouchAnywhere
     * triggers (a media, a web page, a sequence, an app); a touch with no action shakes.
     */
    @Test(timeout = 120000)
    public void touchTriggersRunTheirActions() throws Exception {
        host = AndroidHost.start();
        String page = "http://127.0.0.1:" + host.port + "/";
        ShowWebPageAction showPage = new ShowWebPageAction();
        showPage.url = page;
        TouchRegionTrigger leftHalf = new TouchRegionTrigger();
        leftHalf.vw = leftHalf.vh = leftHalf.y2 = 100;
        leftHalf.x2 = 50;
        ShowMediaAction showBlue = new ShowMediaAction();
        showBlue.mediaId = "media-blue";
        ShowSequenceAction showGreen = new ShowSequenceAction();
        showGreen.sequenceId = "sequence-green";
        LaunchAppAction launch = new LaunchAppAction();
        launch.appSpec = "org.example.app";
        ComponentName app = new ComponentName("org.example.app", "org.example.app.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(app, launcher);

        events(host.image("media-red", Color.RED, 600000), leftHalf, showBlue, new TouchAnywhereTrigger(), showPage);
        events(host.image("media-blue", Color.BLUE, 600000), new TouchAnywhereTrigger(), showGreen);
        events(host.image("media-green", Color.GREEN, 600000), new TouchAnywhereTrigger(), launch);
        host.image("media-plain", Color.BLACK, null);
        host.sequence("sequence-main", "media-red");
        host.sequence("sequence-green", "media-green");
        host.play("sequence-main", "resumeDelay", "10");
        SequenceView view = host.sequenceView();
        host.waitShown(view, "#ffff0000");

        tap(300);
        host.waitShown(view, page);
        // resumeDelay: the sequence goes on after 10 s
        host.waitShown(view, "#ffff0000");
        tap(20);
        host.waitShown(view, "#ff0000ff");
        tap(20);
        host.waitShown(view, "#ff00ff00");
        tap(20);
        host.waitFor(() -> !host.outside.isEmpty());
        assertEquals(app, host.outside.get(0).getComponent());

        host.play("media-plain");
        host.waitShown(view, "#ff000000");
        tap(20);
        View front = ((ViewFlipper) view.getChildAt(view.getChildCount() - 1)).getCurrentView();
        Animation shake = shadowOf(front).getAnimations().get(shadowOf(front).getAnimations().size() - 1);
        assertTrue(shake instanceof TranslateAnimation && shake.getInterpolator() instanceof CycleInterpolator);
    }

    private void events(Media m, Object... triggersAndActions) {
        for (int i = 0; i < triggersAndActions.length; i += 2) {
            Event e = new Event();
            e.trigger = (Trigger) triggersAndActions[i];
            e.action = (Action) triggersAndActions[i + 1];
            m.getEvents().add(e);
        }
        host.data().getMediaDao().set(m);
    }

    /** A tap at x, once the last action's throttle is over. */
    private void tap(float x) throws InterruptedException {
        Thread.sleep(600);
        host.swipe(x, x);
    }
}
