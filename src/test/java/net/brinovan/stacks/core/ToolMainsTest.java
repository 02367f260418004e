/*
 * Runs several developer tools' main methods as separate Java processes and checks what they print
 * or write. Each tool runs in one scratch directory, taken from a ServerProcess that is never
 * started; its free port goes into a config file. The tools are the encrypting serializer, the RSS
 * writer, the P2P servlet's slow-write check and DataAccessOp. DataAccessOp reads a hand-made
 * data.json and must remove the screen outside 192.168.0.*.
 */
package net.brinovan.stacks.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The developer tools that need no public web service run to their end, each in a working
 * directory of its own.
 */
public class ToolMainsTest {

    /**
     * Output goes to out.log in the given directory and is returned for checks. A tool that runs
     * past 60 seconds is killed and fails the test, and so does any exit code other than 0, with
     * the output as the failure message.
     */
    private static String run(File dir, String mainClass) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), mainClass).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.log")).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        if (!ended) {
            // Killing the process here keeps it from outliving the test.
            p.destroyForcibly().waitFor();
        }
        assertTrue(mainClass + " did not end", ended);
        String out = new String(Files.readAllBytes(new File(dir, "out.log").toPath()), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.exitValue());
        return out;
    }

    private static byte[] read(File dir, String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    @Test(timeout = 300000)
    public void toolsRun() throws Exception {
        // Only the scratch directory and the free port are used; no server process is started.
        ServerProcess tmp = new ServerProcess();
        File dir = tmp.dir;
        try {
            // The expected ending is the base64 output's last characters followed by the decrypted
            // text on its own line.
            assertTrue(run(dir, "net.brinovan.stacks.core.security.EncryptedGzippedJsonSerialiser")
                    .endsWith("==\nOur object to gzip and encrypt\n"));
            assertTrue(run(dir, "net.brinovan.stacks.core.io.rss.RssWriterTest")
                    .contains("<media:content duration=\"10.0\" type=\"image/jpg\" url=\"http://www.example.com/image.jpg\"/>"));

            run(dir, "net.brinovan.stacks.core.servlet.P2PServlet");
            // The slow write must always produce exactly 1 MiB (1024 × 1024 bytes).
            assertEquals(1024 * 1024, read(dir, "slow-write.dat").length);
            // the copy follows the file while it is written; it is complete when it could open it in time
            assertTrue(!new File(dir, "cloned-slow-write.dat").exists()
                    || java.util.Arrays.equals(read(dir, "slow-write.dat"), read(dir, "cloned-slow-write.dat")));

            // removes the screens outside 192.168.0.*, this instance's own among them
            Files.write(new File(dir, "config.properties").toPath(), ("http=127.0.0.1:" + tmp.port
                    + "\nbroadcastAddress=127.255.255.255\n").getBytes(StandardCharsets.UTF_8));
            Files.write(new File(dir, "data.json").toPath(), ("{\"mediaDao\":{},\"sequenceDao\":{},\"compositeDao\":{},"
                    + "\"screenDao\":{\"storage\":{\"screen-a\":{\"id\":\"screen-a\",\"me\":{\"host\":\"192.168.0.5\"}},"
                    + "\"screen-b\":{\"id\":\"screen-b\",\"me\":{\"host\":\"10.0.0.1\"}}}},\"removalLog\":{},"
                    + "\"dataSourceDao\":{},\"rssDao\":{},\"peerGroup\":{},\"peerSet\":{}}").getBytes(StandardCharsets.UTF_8));
            run(dir, "net.brinovan.stacks.core.DataAccessOp");
            String screens = new String(read(dir, "data.json"), StandardCharsets.UTF_8);
            // Only the screenDao section, which ends where "removalLog" begins, is checked, so
            // matches elsewhere in the file don't count.
            screens = screens.substring(screens.indexOf("\"screenDao\""), screens.indexOf("\"removalLog\""));
            assertTrue(screens.contains("\"screen-a\""));
            assertFalse(screens.contains("\"screen-b\""));
            assertFalse(screens.contains("127.0.0.1"));
        } finally {
            // Deletes the scratch directory and everything the tools wrote there.
            tmp.delete();
        }
    }
}
