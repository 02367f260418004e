/*
 * Starts one http process and checks the stats page and the JSON API: state, threads, the request
 * log with its paging, and which Origin gets a CORS header. All the checks share the process, so
 * later ones see the requests made by earlier ones.
 */
package uk.co.alrotro.wtm.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import uk.co.alrotro.wtm.WtmProcess;

/**
 * The stats page and the JSON API.
 */
public class ApiAndStatsTest {

    @Test(timeout = 60000)
    public void statsStateThreadsAndRecentRequests() throws Exception {
        WtmProcess wtm = new WtmProcess().start("http");
        try {
            // The stats page is the first request made after start, and it must show exactly one
            // TCP action counted.
            assertTrue(wtm.get("/wtm/stats").contains("<td>FRONTEND_NUM_TCP_ACTIONS</td><td>1</td>"));

            String state = wtm.get("/wtm/api/state");
            assertTrue(state, state.contains("Content-Type: application/json"));
            assertTrue(state, state.contains("\"handlerClass\" : \"uk.co.alrotro.wtm.http.ConnectionHandler\""));
            assertTrue(state, state.contains("\"trigger\" : \"^/wtm/api/\""));

            String threads = wtm.get("/wtm/api/thread");
            assertTrue(threads, threads.contains("\"threadName\" : \"wtm-http"));
            assertTrue(threads, threads.contains("\"methodName\" : \"run\""));

            // body() drops the response head, so the match is made on the JSON list alone; it must
            // hold the earlier state request and its 200.
            String requests = WtmProcess.body(wtm.get("/wtm/api/request/http"));
            assertTrue(requests, requests.contains("\"uri\" : \"/wtm/api/state\""));
            assertTrue(requests, requests.contains("\"code\" : 200"));
            // With /1/1 appended, the answer must hold the stats request that was made first.
            assertTrue(WtmProcess.body(wtm.get("/wtm/api/request/http/1/1")).contains("\"uri\" : \"/wtm/stats\""));
            // The process was started for http only, so asking for the smtp log must give Invalid
            // Request.
            assertTrue(wtm.get("/wtm/api/request/smtp").contains("Invalid Request"));

            String host = "Host: 127.0.0.1:" + wtm.port;
            // An Origin equal to the process's own address is echoed back; splitting at the blank
            // line checks the head only, not the body.
            String own = wtm.request("GET /wtm/api/thread HTTP/1.0\r\n" + host + "\r\nOrigin: http://127.0.0.1:" + wtm.port, null);
            assertTrue(own, own.split("\r\n\r\n")[0].contains("Access-Control-Allow-Origin: http://127.0.0.1:" + wtm.port));
            // An Origin from another host must get no Access-Control-Allow-Origin header at all.
            String other = wtm.request("GET /wtm/api/thread HTTP/1.0\r\n" + host + "\r\nOrigin: http://elsewhere.example", null);
            assertFalse(other, other.split("\r\n\r\n")[0].contains("Access-Control-Allow-Origin"));
        } finally {
            wtm.stop();
        }
    }
}
