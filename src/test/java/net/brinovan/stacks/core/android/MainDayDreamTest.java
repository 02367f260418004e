/*
 * Plays one red image, then starts dreaming through the host and checks that the dream's own
 * SequenceView shows red and that the dream is fullscreen and interactive. Stopping the dream must
 * then end every activity and the service.
 */
package net.brinovan.stacks.core.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import net.brinovan.stacks.core.android.view.SequenceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player as a daydream. */
@RunWith(RobolectricTestRunner.class)
public class MainDayDreamTest {

    /**
     * Null until the test assigns it, so tearDown skips the stop when start threw.
     */
    private AndroidHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /** While dreaming MainDayDream shows the player's display; when dreaming stops, all exit. */
    @Test(timeout = 120000)
    public void showsThePlayerWhileDreamingAndExitsWhenDreamingStops() throws Exception {
        host = AndroidHost.start();
        host.image("media-red", Color.RED, null);
        host.play("media-red");
        MainDayDream dream = host.startDreaming();
        SequenceView view = dream.findViewById(R.id.sequenceView);
        // The dream holds a SequenceView of its own, separate from MainActivity's, and it too must
        // reach red.
        host.waitShown(view, "#ffff0000");
        assertTrue(dream.isFullscreen() && dream.isInteractive());
        host.stopDreaming();
        // No host.stop comes before this wait, so ending the dream alone must close the player.
        host.waitFor(() -> host.activities.isEmpty() && !host.serviceUp());
    }
}
