/*
 * Drives the player through AndroidHost in three Robolectric tests. One adds peers to the peer set
 * one at a time and expects the licence dialog only after the fifth. One reaches into the running
 * service by reflection, browses its DLNA directory, and checks that the UPnP device and the
 * connectivity receiver are registered and then gone after stop. One raises the analytics logger
 * level and dispatch rate, then searches the GAV3 log for expected hit fragments. Each test keeps
 * its host in a field, so the shared tearDown can stop it after a failed assertion too.
 */
package net.brinovan.stacks.core.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.android.view.SequenceView;
import net.brinovan.stacks.core.dlna.DlnaDirectoryService;
import net.brinovan.stacks.core.shared.dto.Peer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.teleal.cling.UpnpService;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.BrowseResult;

/** What MainService does beside playing: the licence check, the DLNA media server, usage tracking. */
@RunWith(RobolectricTestRunner.class)
public class LicenceDlnaAnalyticsTest {

    /**
     * Null until a test assigns it, so tearDown skips the stop when AndroidHost.start itself
     * threw.
     */
    private AndroidHost host;

    /**
     * Runs after every test, passed or failed, so a host still running is stopped before the next
     * test begins.
     */
    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * With 4 peers heard from the player plays on; with a fifth and no licence key on the
     * local screen, MainService sets the exit command, whose message the player shows.
     */
    @Test(timeout = 120000)
    public void moreThanFourPeersWithoutAKeyExitWithTheLicenceMessage() throws Exception {
        host = AndroidHost.start();
        // Short durations, against the 600000 used for still items elsewhere, keep the sequence
        // cycling so each pass below can see both colours well inside the timeout.
        host.image("media-red", Color.RED, 300);
        host.image("media-green", Color.GREEN, 300);
        host.sequence("sequence-1", "media-red", "media-green");
        host.play("sequence-1");
        SequenceView view = host.sequenceView();
        // Five passes, i from 1 to 5, each add a distinct mac and port (1001 to 1005) on the
        // loopback host, so the peer set holds five separate peers by the end.
        for (int i = 1; i <= 5; i++) {
            Peer peer = new Peer();
            peer.mac = "peer-" + i;
            peer.host = "127.0.0.1";
            peer.port = 1000 + i;
            host.data().getPeerSet().setPeerSyncTime(peer, host.config().getTime()); // as a sync from it does
            // Waiting for a full red then green cycle after each peer gives the service time to
            // react before the next peer is added or checked.
            host.waitShown(view, "#ffff0000");
            host.waitShown(view, "#ff00ff00");
            // After the fourth peer no dialog exists and the local screen has no command, so four
            // peers alone do not trigger the licence exit.
            if (i == 4) {
                assertNull(ShadowAlertDialog.getLatestAlertDialog());
                assertNull(host.screen().command);
            }
        }
        // The dialog may be created before it is shown, so the wait requires both that it exists
        // and that it is showing.
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("5 screens are active on local network. Licence permits a maximum of 4 screens.",
                shadowOf(alert).getMessage().toString());
    }

    /**
     * With dlnaMediaServer=enable on the local screen the core starts AndroidDlnaService,
     * whose media server lists the local media; on shutdown its device and receiver go.
     */
    @Test(timeout = 120000)
    public void dlnaMediaServerListsTheMediaAndGoesOnShutdown() throws Exception {
        // The extra arguments are a setting key and value pair for the local screen, here turning
        // the DLNA media server on.
        host = AndroidHost.start(Configuration.SCREEN_SETTING_DLNA_MEDIA_SERVER, "enable");
        host.image("media-red", Color.RED, null);
        // Follows the fields service to main to dlna, then takes the UPnP service from it; the
        // first local device in its registry is taken as the player's own.
        Object dlna = ReflectionHelpers.getField(ReflectionHelpers.getField(host.service.get(), "main"), "dlna");
        UpnpService upnp = ReflectionHelpers.getField(dlna, "upnpService");
        LocalDevice device = upnp.getRegistry().getLocalDevices().iterator().next();
        assertEquals(host.screen().id, device.getDetails().getFriendlyName());
        // Browses object "0" for its direct children with filter "*", start 0 and a requested
        // count of 0, which in UPnP ContentDirectory asks for every entry; one image was added, so
        // one entry is expected.
        BrowseResult list = ((DlnaDirectoryService) device.getServices()[0].getManager().getImplementation())
                .browse("0", BrowseFlag.DIRECT_CHILDREN, "*", 0, 0, null);
        assertEquals(1, list.getCount());
        // The result text is passed as the assertion message, so a failure prints the listing that
        // was returned.
        assertTrue(list.getResult(), list.getResult().contains("/media/media-red.png"));
        BroadcastReceiver router = ReflectionHelpers.getField(dlna, "receiver");
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(shadowOf(host.app).getReceiversForIntent(connectivity).contains(router));

        // The checks after stop reuse the registry and receiver captured before it, since the
        // service is no longer running to be asked.
        host.stop();
        assertTrue(upnp.getRegistry().getLocalDevices().isEmpty());
        assertFalse(shadowOf(host.app).getReceiversForIntent(connectivity).contains(router));
    }

    /**
     * The service sends an app view on start, events when media and sequences change and
     * a view of each kind of media shown; the analytics stand-in logs them when it dispatches.
     */
    @Test(timeout = 120000)
    public void sendsUsageHitsToTheAnalytics() throws Exception {
        host = AndroidHost.start();
        // INFO level makes the analytics logger write each dispatched hit to the log, and a
        // dispatch period of 1 sends queued hits about every second instead of at the default
        // interval.
        GoogleAnalytics.getInstance(host.app).getLogger().setLogLevel(Logger.LogLevel.INFO);
        GAServiceManager.getInstance().setLocalDispatchPeriod(1);
        host.image("media-red", Color.RED, null);
        host.sequence("sequence-1", "media-red");
        host.play("sequence-1");
        host.waitShown(host.sequenceView(), "#ffff0000");
        // The fragments are Measurement Protocol parameters, cd for the screen name and el for an
        // event label; the log is read afresh on every poll and only grows, so the order of checks
        // does not matter.
        for (String hit : new String[] { "&cd=Starting", "&el=Media updated", "&el=Sequence updated", "&cd=Image" }) {
            host.waitFor(() -> hits().contains(hit));
        }
        host.stop();
        // The Stopped view is sent during shutdown, so it is polled for after stop rather than
        // asserted at once.
        host.waitFor(() -> hits().contains("&cd=Stopped"));
    }

    /**
     * Joins every GAV3 log message with newlines into one string, so a contains check finds a
     * fragment in any hit logged since the test began.
     */
    private static String hits() {
        StringBuilder hits = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV3")) {
            hits.append(item.msg).append('\n');
        }
        return hits.toString();
    }
}
