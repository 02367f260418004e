package net.brinovan.stacks.core.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    /** Job 1: the core that MainService starts serves the local screen and the Android routes. */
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
}
