/*
 * Proxies every path to the in-test node and runs the filter chain on the answers. Checks blocking
 * by extension, text replacement for any type or for text/plain only, and embedding of images as
 * data URIs in HTML and CSS. A second server sends an image too large to embed.
 */
package uk.co.alrotro.wtm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import uk.co.alrotro.wtm.WtmProcess;

/**
 * The filters, on pages proxied from a node.
 */
public class FiltersTest {

    @Test(timeout = 60000)
    public void blockReplaceAndEmbed() throws Exception {
        HttpServer node = WtmProcess.node();
        WtmProcess wtm = new WtmProcess();
        try {
            // Every path matches ^/, so every request goes to the node; the filters are written in
            // the order they are listed.
            wtm.write("conf/http_routes.txt", "^/ -> http://127.0.0.1:" + node.getAddress().getPort() + "\n");
            wtm.write("conf/http_filters.txt", "uk.co.alrotro.wtm.http.filter.BlockByExtensionFilter {extension=.exe}\n"
                    + "uk.co.alrotro.wtm.http.filter.ReplaceTextInStreamFilter {find=World, replace=Earth}\n"
                    + "uk.co.alrotro.wtm.http.filter.ReplaceTextInStreamFilter {find=l, replace=L, Content-Type=text/plain}\n"
                    + "uk.co.alrotro.wtm.http.filter.EmbedSrcDataInHtmlFilter\n"
                    + "uk.co.alrotro.wtm.http.filter.EmbedUrlDataInCssFilter\n");
            wtm.start("http");

            // The filter is set with ".exe", but its message names the extension without the dot.
            String blocked = wtm.get("/setup.exe");
            assertTrue(blocked, blocked.startsWith("HTTP/1.0 500") && blocked.contains("The extension exe is not allowed"));
            // /setup.txt has no lowercase l, so the text/plain replacement leaves the node's echo
            // unchanged.
            assertEquals("node:GET /setup.txt", WtmProcess.body(wtm.get("/setup.txt")));
            // back-to-back occurrences are each replaced
            assertEquals("node:GET /aLL.txt", WtmProcess.body(wtm.get("/all.txt")));

            // The node's page links its image on the Host it is given; with the process's own
            // address, the image is fetched back through the same routes.
            String page = wtm.request("GET /page.html HTTP/1.0\r\nHost: 127.0.0.1:" + wtm.port, null);
            assertTrue(page, page.contains("X-WTM-Content-Modification: World replaced with Earth"));
            // The page is text/html, so the text/plain-only filter leaves "Hello" alone while
            // World is still replaced.
            assertEquals("<p>Hello Earth</p><img src='data:image/png;base64,iVBORw=='>", WtmProcess.body(page));

            // an image too large to embed stays a reference
            HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 1);
            images.createContext("/", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, 800 * 1024);
                exchange.getResponseBody().write(new byte[800 * 1024]);
                exchange.close();
            });
            images.start();
            String imagesHost = "127.0.0.1:" + images.getAddress().getPort();
            // With this Host, the image link points at the large-image server instead.
            String large = wtm.request("GET /page.html HTTP/1.0\r\nHost: " + imagesHost, null);
            images.stop(0);
            assertEquals("<p>Hello Earth</p><img src='http://" + imagesHost + "/img.png'>", WtmProcess.body(large));

            // The CSS url() reference is embedded in the same way as the HTML img src.
            String css = wtm.request("GET /style.css HTTP/1.0\r\nHost: 127.0.0.1:" + wtm.port, null);
            assertEquals("body{background:url('data:image/png;base64,iVBORw==')}", WtmProcess.body(css));
        } finally {
            wtm.stop();
            node.stop(0);
        }
    }
}
