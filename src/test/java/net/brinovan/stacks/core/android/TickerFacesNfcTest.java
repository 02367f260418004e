package net.brinovan.stacks.core.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.brinovan.stacks.core.android.view.SequenceView;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.Sequence;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The player's extras: the RSS ticker at the bottom, face detection and NFC. */
@RunWith(RobolectricTestRunner.class)
public class TickerFacesNfcTest {

    private AndroidHost host;
    private HttpServer server;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Job 4: the screen's bottomTextRss feed runs along the bottom, item by item, with its logo,
     * at the screen's size, logo width and duration; a tap on it opens the item's link.
     */
    @Test(timeout = 120000)
    public void tickerShowsTheFeedAndATapOpensTheLink() throws Exception {
        host = AndroidHost.start();
        ByteArrayOutputStream logo = new ByteArrayOutputStream();
        Bitmap blue = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        blue.compress(Bitmap.CompressFormat.PNG, 100, logo);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String rss = "<rss version=\"2.0\"><channel><title>News</title><image><url>" + base + "/logo.png</url></image>"
                + "<item><title>First</title><link>" + base + "/first</link></item>"
                + "<item><title>Second</title><link>" + base + "/second</link></item></channel></rss>";
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? logo.toByteArray()
                    : rss.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host.image("media-red", Color.RED, 600000);
        host.sequence("sequence-1", "media-red");
        host.play("sequence-1");
        Screen screen = host.data().getScreenDao().get(host.screen().id).copy();
        screen.getData().put("bottomTextRss", base + "/feed.rss");
        screen.getData().put("bottomTextSize", "40");
        screen.getData().put("bottomTextLogoWidth", "120");
        screen.getData().put("bottomTextDuration", "3000");
        host.data().getScreenDao().set(screen);

        TextView text = host.top().get().findViewById(R.id.bottomText);
        ImageView image = host.top().get().findViewById(R.id.bottomTextImage);
        List<Long> shown = new ArrayList<>();
        text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(SystemClock.uptimeMillis());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        host.waitFor(() -> "First".equals(text.getText().toString()) && image.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, host.top().get().findViewById(R.id.bottomTextLayout).getVisibility());
        assertEquals(40f, text.getTextSize(), 0f);
        assertEquals(120, image.getLayoutParams().width);
        assertEquals(Color.BLUE, ((ColorDrawable) host.top().get().findViewById(R.id.bottomTextImageWrapper)
                .getBackground()).getColor());
        host.waitFor(() -> "Second".equals(text.getText().toString()));
        long gap = shown.get(shown.size() - 1) - shown.get(shown.size() - 2); // the duration, then 500 ms
        assertTrue(String.valueOf(gap), gap >= 3500 && gap < 5000);

        host.top().get().findViewById(R.id.bottomTextLayout).performClick();
        host.waitShown(host.sequenceView(), base + "/second");
    }

    /**
     * Job 6: what the player offers a device over NFC is the shown media's nfcTarget, else its
     * sequence's; the player takes NFC intents in the foreground once it offers.
     */
    @Test(timeout = 120000)
    public void nfcOffersTheMediaOrSequenceTarget() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        host = AndroidHost.start();
        Media red = host.image("media-red", Color.RED, 600000);
        red.getData().put("nfcTarget", "http://127.0.0.1/red");
        host.data().getMediaDao().set(red);
        host.image("media-green", Color.GREEN, 600000);
        Sequence seq = host.sequence("sequence-1", "media-red", "media-green");
        seq.getData().put("nfcTarget", "http://127.0.0.1/sequence");
        host.data().getSequenceDao().set(seq);
        MainActivity player = host.play("sequence-1");
        SequenceView view = host.sequenceView();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(player));

        host.waitShown(view, "#ffff0000");
        assertEquals("http://127.0.0.1/red", offered(nfc));
        assertEquals(player, nfc.getEnabledActivity());
        host.key(android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
        host.waitShown(view, "#ff00ff00");
        assertEquals("http://127.0.0.1/sequence", offered(nfc));
    }

    /** What the player gives the NFC adapter when a device comes near. */
    private static String offered(ShadowNfcAdapter nfc) {
        return nfc.getNdefPushMessageCallback().createNdefMessage(null).getRecords()[0].toUri().toString();
    }
}
