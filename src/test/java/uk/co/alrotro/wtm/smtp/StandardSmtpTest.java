/*
 * Runs the Standard entry point in a child JVM with HTTP and SMTP listeners on loopback. It then
 * checks from outside that the child starts, logs the default SMTP route, answers an SMTP session
 * and serves /wtm/stats. WtmProcess supplies the HTTP port, the working directory, log reading and
 * HTTP requests. The finally block ends the child before stopping the helper.
 */
package uk.co.alrotro.wtm.smtp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.Test;

import uk.co.alrotro.wtm.Standard;
import uk.co.alrotro.wtm.WtmProcess;

/**
 * The start command with -smtp beside -http, in a working directory of its own.
 */
public class StandardSmtpTest {

    @Test(timeout = 60000)
    public void smtpStartsBesideHttp() throws Exception {
        WtmProcess wtm = new WtmProcess();
        int smtp = WtmProcess.freePort();
        // The child uses this JVM's java binary and classpath, and both its output and errors go
        // to wtm.log in the helper's directory.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Standard.class.getName(),
                "-http", "127.0.0.1:" + wtm.port, "-smtp", "127.0.0.1:" + smtp)
                .directory(wtm.dir).redirectErrorStream(true).redirectOutput(new File(wtm.dir, "wtm.log")).start();
        try {
            while (!wtm.log().contains("Startup completed")) {
                // Fails at once, with the log as message, if startup failed or the child exited,
                // rather than looping until the 60-second timeout.
                assertFalse(wtm.log(), wtm.log().contains("Failed to start") || !process.isAlive());
                Thread.sleep(50);
            }
            // the default routes file was written and read
            assertTrue(wtm.log(), wtm.log().contains("SmtpRoute .*@example\\.com -> 127.0.0.1:25"));
            try (Socket socket = new Socket("127.0.0.1", smtp)) {
                // A silent server then fails the read after 10 seconds instead of hanging the
                // test.
                socket.setSoTimeout(10000);
                // QUIT is written before anything is read, so the two lines expected are the 220
                // greeting and then the 221 reply to QUIT.
                socket.getOutputStream().write("QUIT\r\n".getBytes("US-ASCII"));
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                assertTrue(in.readLine().startsWith("220 "));
                assertTrue(in.readLine().startsWith("221 "));
            }
            assertTrue(wtm.get("/wtm/stats").startsWith("HTTP/1.0 200 OK\r\n"));
        } finally {
            process.destroy();
            // Waiting for exit makes sure the child is gone before the helper is stopped.
            process.waitFor();
            wtm.stop();
        }
    }
}
