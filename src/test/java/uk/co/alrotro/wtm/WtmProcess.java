package uk.co.alrotro.wtm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the traffic manager as its start command does, in a working directory of its own,
 * and speaks plain HTTP/1.0 to it.
 */
public class WtmProcess {
    public final File dir;
    public final int port = freePort();
    private Process process;

    public WtmProcess() throws IOException {
        dir = Files.createTempDirectory("wtm").toFile();
    }

    public static int freePort() {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a file under the working directory. */
    public File write(String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs Standard with the given JVM options and arguments and waits for its exit. */
    public int run(List<String> jvmOptions, String... args) throws Exception {
        process = start(jvmOptions, args);
        return process.waitFor();
    }

    /** Starts Standard with one protocol option on 127.0.0.1 and this port, and waits until it listens. */
    public WtmProcess start(String protocol, String... jvmOptions) throws Exception {
        process = start(Arrays.asList(jvmOptions), "-" + protocol, "127.0.0.1:" + port);
        long end = System.currentTimeMillis() + 30000;
        // logged once the listeners accept; no test connection is made, so none is counted
        while (!log().contains("Startup completed")) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("Not started:\n" + log());
            }
            Thread.sleep(50);
        }
        return this;
    }

    private Process start(List<String> jvmOptions, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(jvmOptions);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(Standard.class.getName());
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "wtm.log")).start();
    }

    public String log() throws IOException {
        return new String(Files.readAllBytes(new File(dir, "wtm.log").toPath()), StandardCharsets.UTF_8);
    }

    /** Stops the process and removes its working directory. */
    public void stop() throws IOException, InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
        delete(dir);
    }

    /** Removes a directory with all that it holds. */
    public static void delete(File dir) throws IOException {
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
            paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    /** Sends one request (head lines and body) and returns the whole response as ISO-8859-1 text. */
    public String request(String head, byte[] body) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(20000);
            OutputStream out = s.getOutputStream();
            out.write((head + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) {
                out.write(body);
            }
            out.flush();
            return new String(readAll(s.getInputStream()), StandardCharsets.ISO_8859_1);
        }
    }

    public String get(String path) throws IOException {
        return request("GET " + path + " HTTP/1.0", null);
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int r = i.read(buffer); r != -1; r = i.read(buffer)) {
                bytes.write(buffer, 0, r);
            }
            return bytes.toByteArray();
        }
    }

    /** The body of a response read by request. */
    public static String body(String response) {
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    /**
     * A backend node on 127.0.0.1: /page.html, /style.css and /img.png (a PNG header), anything
     * else answers "node:METHOD URI".
     */
    public static HttpServer node() throws IOException {
        HttpServer node = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
        node.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String type = "text/plain";
            byte[] body = ("node:" + exchange.getRequestMethod() + " " + exchange.getRequestURI()).getBytes("UTF-8");
            if (path.endsWith(".html")) {
                type = "text/html";
                body = "<p>Hello World</p><img src='/img.png'>".getBytes("UTF-8");
            } else if (path.endsWith(".css")) {
                type = "text/css";
                body = "body{background:url('/img.png')}".getBytes("UTF-8");
            } else if (path.endsWith(".png")) {
                type = "image/png";
                body = new byte[] { (byte) 0x89, 'P', 'N', 'G' };
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        node.start();
        return node;
    }
}
