package net.brinovan.stacks.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.brinovan.stacks.core.dao.DataAccess;
import net.brinovan.stacks.core.io.JsonSerialiser;
import uk.co.alrotro.wtm.WtmProcess;

/**
 * Runs the desktop server as the README starts it, in an empty working directory of its own, on
 * 127.0.0.1 and a free port, with the repository's static files and UDP kept on this machine.
 */
public class ServerProcess {
    public final File dir;
    public final int port = WtmProcess.freePort();
    private Process process;

    public ServerProcess() throws IOException {
        dir = Files.createTempDirectory("stacks").toFile();
    }

    /**
     * Writes a data.json whose peer group, with the given evaluator, is on a free UDP port of its own, so
     * that no other server on this machine joins it, syncs into it or changes it.
     */
    public void ownPeerGroup(int evaluator) throws IOException {
        DataAccess data = new DataAccess();
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            data.getPeerGroup().port = udp.getLocalPort();
        }
        data.getPeerGroup().evaluator = evaluator;
        Files.write(new File(dir, "data.json").toPath(), new JsonSerialiser().toBytes(data));
    }

    /** Starts the server with extra "-key value" arguments and waits until it answers. */
    public ServerProcess start(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Djava.util.logging.config.file=" + new File("logging.properties").getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), Server.class.getName(),
                "-http", "127.0.0.1:" + port, "-staticDir", new File("static").getAbsolutePath(),
                "-broadcastAddress", "127.255.255.255"));
        cmd.addAll(Arrays.asList(args));
        process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "out.log"))).start();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                if (request("GET", "/api/screens", null, null).status == 200) {
                    return this;
                }
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("Not started:\n" + log());
                }
            }
            Thread.sleep(200);
        }
    }

    /** Stops the server as a signal does, so that its shutdown hook stores data.json. */
    public int stop() throws InterruptedException {
        process.destroy();
        return process.waitFor();
    }

    public Process process() {
        return process;
    }

    public String log() throws IOException {
        return new String(Files.readAllBytes(new File(dir, "out.log").toPath()), StandardCharsets.UTF_8);
    }

    /** Removes the working directory. */
    public void delete() throws IOException {
        WtmProcess.delete(dir);
    }

    /** A response: status, headers and body. */
    public static class Response {
        public int status;
        public HttpURLConnection conn;
        public byte[] bytes;

        public String body() {
            return new String(bytes, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return conn.getHeaderField(name);
        }
    }

    public Response get(String path) throws IOException {
        return request("GET", path, null, null);
    }

    /** Sends one request to this server; headers are "Name: value" pairs. */
    public Response request(String method, String path, String contentType, byte[] body, String... headers)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(30000);
        for (String h : headers) {
            conn.setRequestProperty(h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim());
        }
        if (body != null) {
            conn.setDoOutput(true);
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        Response r = new Response();
        r.conn = conn;
        r.status = conn.getResponseCode();
        InputStream in = r.status < 400 ? conn.getInputStream() : conn.getErrorStream();
        r.bytes = in == null ? new byte[0] : WtmProcess.readAll(in);
        return r;
    }
}
