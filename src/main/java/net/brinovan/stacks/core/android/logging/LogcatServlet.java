/*
 * Streams the output of a logcat process to an HTTP client as plain text, with filter specs taken
 * from the request path. doGet turns the URI into a command, checks each extra segment, starts the
 * process and copies its lines to the response, flushing at most about once a second. The process
 * is destroyed when the loop ends, the client goes away or reading fails.
 */
package net.brinovan.stacks.core.android.logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogcatServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void doGet(HttpServletRequest httpReq, HttpServletResponse httpRes) throws IOException, ServletException {

        Process process = null;

        try {

            // path segments after the first become logcat filter specs (tag:priority); options are refused
            final String[] commands = httpReq.getRequestURI().substring(1).split("/");
            // The first path segment is replaced by the program name, so "/log/MyTag:W" splits
            // into ["log", "MyTag:W"] and runs as ["logcat", "MyTag:W"].
            commands[0] = "logcat";

            for (int i = 1; i < commands.length; i++) {
                // Each segment needs at least one character, so "/log//x" yields an empty segment
                // and a 400. "MyTag:E" and "*:S" pass, and "-d" fails on its first character.
                if (!commands[i].matches("[^-][^:]*(:[VDIWEFS])?")) {
                    httpRes.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a logcat filter spec: " + commands[i]);
                    return;
                }
            }

            // With an array, each segment becomes its own argument and no shell parses it.
            process = Runtime.getRuntime().exec(commands);

            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final PrintWriter writer = httpRes.getWriter();

            httpRes.setContentType("text/plain");

            String line = reader.readLine();
            // Starting at 0 makes the first line flush at once.
            long lastFlush = 0;

            while (line != null) {
                writer.println(line);

                long time = System.currentTimeMillis();

                // Lines written between checks stay buffered, so a flush only happens when a line
                // arrives more than 1000 ms after the last one.
                if (time > 1000 + lastFlush) {
                    // checkError flushes, and tells when the client has gone
                    if (writer.checkError()) {
                        break;
                    }
                    lastFlush = time;
                }

                line = reader.readLine();
            }

        } catch (IOException e) {
            throw new ServletException("Failed to read logcat", e);
        } finally {
            try {
                // process is still null when the request is refused or exec throws, and the catch
                // absorbs that case.
                process.destroy();
            } catch (Exception ignore) {}
        }

    }

}
