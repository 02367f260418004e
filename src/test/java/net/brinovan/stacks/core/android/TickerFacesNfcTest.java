/*
 * Robolectric tests drive a player started through AndroidHost. Each test stores media, sequences
 * or screen data, plays a sequence, and then polls the shown view until an expected colour or link
 * appears. The ticker test serves an RSS feed and a PNG logo from a local HTTP server, then checks
 * the bottom text views and the time between items. The NFC test reads what the shadow NFC adapter
 * would push while each media is shown. The face test hands synthetic JPEG frames to the camera
 * preview, with ShadowFaceDetector supplying detection, and then calls the camera's face listener
 * directly. The host and server fields are shared so tearDown can stop whichever ones a test
 * started.
 */
package net.brinovan.stacks.core.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.brinovan.stacks.core.android.fd.CameraPreview;
import net.brinovan.stacks.core.android.fd.LegacyFaceDetector;
import net.brinovan.stacks.core.android.view.SequenceView;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.event.Event;
import net.brinovan.stacks.core.shared.dto.event.FaceDetectionTrigger;
import net.brinovan.stacks.core.shared.dto.event.FaceMoveForwardTrigger;
import net.brinovan.stacks.core.shared.dto.event.ShowMediaAction;
import net.brinovan.stacks.core.shared.dto.event.Trigger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

/** The player's extras: the RSS ticker at the bottom, face detection and NFC. */
@RunWith(RobolectricTestRunner.class)
public class TickerFacesNfcTest {

    private AndroidHost host;
    private HttpServer server;

    /**
     * Each field is null-checked because a test can fail before starting either one; stop(0) shuts
     * the HTTP server down without waiting for open exchanges.
     */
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
     * The screen's bottomTextRss feed runs along the bottom, item by item, with its logo,
     * at the screen's size, logo width and duration; a tap on it opens the item's link.
     */
    @Test(timeout = 120000)
    public void tickerShowsTheFeedAndATapOpensTheLink() throws Exception {
        host = AndroidHost.start();
        // The logo is a 40x20 solid blue PNG, and a later assertion expects the logo wrapper's
        // background to be this same blue.
        ByteArrayOutputStream logo = new ByteArrayOutputStream();
        Bitmap blue = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        blue.compress(Bitmap.CompressFormat.PNG, 100, logo);
        // Port 0 lets the system choose a free port, so base is built from the address the server
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String rss = "<rss version=\"2.0\"><channel><title>News</title><image><url>" + base + "/logo.png</url></image>"
                + "<item><title>First</title><link>" + base + "/first</link></item>"
                + "<item><title>Second</title><link>" + base + "/second</link></item></channel></rss>";
        // One handler answers every path: a path ending in .png gets the logo, and any other path,
        // including /feed.rss, /first and /second, gets the RSS text.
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
        host.waitShown(host.sequenceView(), "#ffff0000"); // the player has taken the screen as it was
        // The ticker settings are put on a copy of the stored screen and written back with set
        // while the player is already running, so the player has to pick up the change.
        Screen screen = host.data().getScreenDao().get(host.screen().id).copy();
        screen.getData().put("bottomTextRss", base + "/feed.rss");
        screen.getData().put("bottomTextSize", "40");
        screen.getData().put("bottomTextLogoWidth", "120");
        screen.getData().put("bottomTextDuration", "3000");
        host.data().getScreenDao().set(screen);

        TextView text = host.top().get().findViewById(R.id.bottomText);
        ImageView image = host.top().get().findViewById(R.id.bottomTextImage);
        // Each text change records its uptime, so the difference between the last two entries is
        // how long one item stayed on screen.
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
        // The wait polls until the first item's title and its logo are both visible.
        host.waitFor(() -> "First".equals(text.getText().toString()) && image.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, host.top().get().findViewById(R.id.bottomTextLayout).getVisibility());
        // The asserted 40 is the bottomTextSize value written above.
        assertEquals(40f, text.getTextSize(), 0f);
        assertEquals(120, image.getLayoutParams().width);
        assertEquals(Color.BLUE, ((ColorDrawable) host.top().get().findViewById(R.id.bottomTextImageWrapper)
                .getBackground()).getColor());
        host.waitFor(() -> "Second".equals(text.getText().toString()));
        long gap = shown.get(shown.size() - 1) - shown.get(shown.size() - 2); // the duration, then 500 ms
        // With bottomTextDuration 3000, the expected gap is 3000 + 500 = 3500 ms, and the 5000
        // upper bound leaves slack for polling and scheduling.
        assertTrue(String.valueOf(gap), gap >= 3500 && gap < 5000);

        // The click happens while Second is shown, so the view is expected to open Second's link,
        // base + "/second".
        host.top().get().findViewById(R.id.bottomTextLayout).performClick();
        host.waitShown(host.sequenceView(), base + "/second");
    }

    /**
     * What the player offers a device over NFC is the shown media's nfcTarget, else its
     * sequence's; the player takes NFC intents in the foreground once it offers.
     */
    @Test(timeout = 120000)
    public void nfcOffersTheMediaOrSequenceTarget() throws Exception {
        // NFC hardware and the FEATURE_NFC system feature are both switched on before the host
        // starts, so the player finds an adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        host = AndroidHost.start();
        Media red = host.image("media-red", Color.RED, 600000);
        // Only media-red gets its own nfcTarget, so while the targetless media-green is shown the
        // sequence's target is the one expected.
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
        // The enabled activity being the player shows that the player took foreground dispatch.
        assertEquals(player, nfc.getEnabledActivity());
        // DPAD_RIGHT moves the sequence on from red to green.
        host.key(android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
        host.waitShown(view, "#ff00ff00");
        assertEquals("http://127.0.0.1/sequence", offered(nfc));
    }

    /**
     * With faceDetection=legacy the software detector finds the face in each picture the
     * camera takes: a face fires the shown media's FaceDetection event, a face coming nearer its
     * FaceMoveForward event. With camera, the faces that the camera reports to the preview's
     * listener fire the events.
     */
    @Test(timeout = 120000)
    @Config(shadows = ShadowFaceDetector.class)
    public void facesFireFaceDetectionAndFaceMoveForwardEvents() throws Exception {
        // A front-facing camera is registered at index 0 so the preview has a camera to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        host = AndroidHost.start();
        // The three events form a cycle: on a face red shows green, on a face moving forward green
        // shows blue, and on a face blue shows red.
        faceEvent(host.image("media-red", Color.RED, 600000), new FaceDetectionTrigger(), "media-green");
        faceEvent(host.image("media-green", Color.GREEN, 600000), new FaceMoveForwardTrigger(), "media-blue");
        faceEvent(host.image("media-blue", Color.BLUE, 600000), new FaceDetectionTrigger(), "media-red");
        host.sequence("sequence-1", "media-red");
        host.play("sequence-1", "faceDetection", "legacy");
        SequenceView view = host.sequenceView();
        host.waitShown(view, "#ffff0000");
        host.waitFor(() -> cameraPreview() != null);
        CameraPreview preview = cameraPreview();
        // The legacy camera is kept so the test can check that it is released once detection is
        // disabled.
        Camera legacyCamera = ReflectionHelpers.getField(preview, "camera");
        // A 60-pixel square counts as a face, so red's FaceDetection event should bring up green;
        // the wait repeats picture until green shows.
        host.waitFor(() -> picture(preview, 60) && "#ff00ff00".equals(AndroidHost.shown(view)));
        // side is a one-element array so the lambda can change it between polls.
        int[] side = { 10 };
        // Each poll grows side by a fifth with integer division, giving 12, 14, 16, 19 and so on,
        // and wraps back to 10 once side has reached 200; a growing face is what moves green to
        // blue.
        host.waitFor(() -> picture(preview, side[0] = side[0] < 200 ? side[0] * 6 / 5 : 10)
                && "#ff0000ff".equals(AndroidHost.shown(view)));

        // Disabling detection is expected to remove the preview, and its camera must then be
        // released.
        host.setDisplay("sequence-1", "faceDetection", "disable");
        host.waitFor(() -> cameraPreview() == null);
        assertTrue(shadowOf(legacyCamera).isReleased());
        Camera device = Camera.open(0); // the device's camera finds faces itself
        device.getParameters().set("max-num-detected-faces-hw", "4");
        device.release();
        host.setDisplay("sequence-1", "faceDetection", "camera");
        host.waitFor(() -> cameraPreview() != null);
        CameraPreview cameraPreview = cameraPreview();
        // Robolectric makes no TextureView surface: the preview gets one here, as the system gives it
        ((TextureView) cameraPreview.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 240);
        Camera camera = ReflectionHelpers.getField(cameraPreview, "camera");
        // Previewing shows that the preview started the camera once it received the surface.
        assertTrue(shadowOf(camera).isPreviewing());
        // the camera reports faces to the listener set on it, as its driver does
        Camera.FaceDetectionListener listener = ReflectionHelpers.getField(camera, "mFaceListener");
        Camera.Face face = new Camera.Face();
        // Camera faces use coordinates from -1000 to 1000, so this is a 200x200 box in the middle
        // of the frame.
        face.rect = new Rect(-100, -100, 100, 100);
        face.score = 90;
        // Each poll reports the face again, then pumps and draws, until a FaceDetection event
        // brings red back.
        host.waitFor(() -> {
            listener.onFaceDetection(new Camera.Face[] { face }, camera);
            host.pump();
            host.draw();
            return "#ffff0000".equals(AndroidHost.shown(view));
        });
    }

    /**
     * Builds an event that pairs the trigger with a ShowMediaAction for mediaId, adds it to the
     * media's events and stores the media so the player sees it.
     */
    private void faceEvent(Media media, Trigger trigger, String mediaId) {
        Event event = new Event();
        event.trigger = trigger;
        ShowMediaAction show = new ShowMediaAction();
        show.mediaId = mediaId;
        event.action = show;
        media.getEvents().add(event);
        host.data().getMediaDao().set(media);
    }

    /**
     * Only the direct children of mainFrame are searched; null means no preview is present, which
     * the waits use to tell detection on from off.
     */
    private CameraPreview cameraPreview() {
        ViewGroup frame = host.top().get().findViewById(R.id.mainFrame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof CameraPreview) {
                return (CameraPreview) frame.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The camera's picture of a face, a white square of the given side on black, as it gives it to
     * the preview; true once the detector is done with it and the frame after it is drawn.
     */
    private boolean picture(CameraPreview preview, int side) {
        // Draws a 320x240 black frame with a white square centred at (160, 120); for side 60 the
        // square spans x 130 to 190 and y 90 to 150.
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(picture).drawRect(160 - side / 2, 120 - side / 2, 160 + side / 2, 120 + side / 2, white);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The JPEG is passed to onPictureTaken together with the preview's own camera.
        preview.onPictureTaken(jpeg.toByteArray(), ReflectionHelpers.getField(preview, "camera"));
        // The loop spins until LegacyFaceDetector reports ready, then pump and draw let any media
        // change triggered by the face reach the shown view.
        while (!LegacyFaceDetector.isReady()) {
            Thread.yield();
        }
        host.pump();
        host.draw();
        return true;
    }

    /**
     * The native side of android.media.FaceDetector, which Robolectric does not have: it finds one
     * face where the picture is bright, with the eyes a quarter of its width apart.
     */
    @Implements(FaceDetector.class)
    public static class ShadowFaceDetector {
        /**
         * Holds the left, top, right and bottom of the bright pixels found by the last fft_detect,
         * which fft_get_face then reads.
         */
        private int[] found;

        /**
         * Initialisation keeps no state and reports 0.
         */
        @Implementation
        protected int fft_initialize(int width, int height, int maxFaces) {
            return 0;
        }

        @Implementation
        protected int fft_detect(Bitmap bitmap) {
            // The bounds start inverted, left at the width and right at -1, so the first bright
            // pixel sets all four; when no pixel passes, right stays -1.
            int left = bitmap.getWidth(), top = bitmap.getHeight(), right = -1, bottom = -1;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    // Only the red channel is tested: white passes the threshold of 128 and black
                    // does not.
                    if (Color.red(bitmap.getPixel(x, y)) > 128) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            found = new int[] { left, top, right, bottom };
            // The result is the face count, 0 when nothing was bright and 1 otherwise.
            return right < 0 ? 0 : 1;
        }

        @Implementation
        protected void fft_get_face(FaceDetector.Face face, int i) {
            // For bright columns 130 to 189, for example, the midpoint x is 159.5 and the eye
            // distance is (189 - 130 + 1) / 4 = 15.
            ReflectionHelpers.setField(face, "mMidPointX", (found[0] + found[2]) / 2f);
            ReflectionHelpers.setField(face, "mMidPointY", (found[1] + found[3]) / 2f);
            ReflectionHelpers.setField(face, "mEyesDist", (found[2] - found[0] + 1) / 4f);
            ReflectionHelpers.setField(face, "mConfidence", 0.6f);
        }

        @Implementation
        protected void fft_destroy() {
        }
    }

    /** What the player gives the NFC adapter when a device comes near. */
    private static String offered(ShadowNfcAdapter nfc) {
        // Calls the registered NDEF push callback with a null event and returns the first record's
        // URI as a string.
        return nfc.getNdefPushMessageCallback().createNdefMessage(null).getRecords()[0].toUri().toString();
    }
}
