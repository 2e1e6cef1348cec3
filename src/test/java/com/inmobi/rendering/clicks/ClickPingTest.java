/*
 * Starts a loopback HTTP server that logs each request's method, URI and X-Ad header. It runs
 * three click threads one after another against it and checks that the log holds one ping per
 * click, in start order, with the header only where a header map was given.
 */
package com.inmobi.rendering.clicks;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 20: each click thread hands its click to the click manager, which pings the click's URL. */
@RunWith(RobolectricTestRunner.class)
public class ClickPingTest {

    @Test
    public void eachClickThreadPingsItsUrl() throws Exception {
        final List<String> pings = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                pings.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + " " + exchange.getRequestHeaders().getFirst("X-Ad"));
                // Status 204 with a length of -1 sends no body, so each ping ends as soon as it is
                // logged.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/click?id=";
        c clicks = new c();
        Thread[] threads = {new c$1(clicks, url + "1", true),
                new c$2(clicks, url + "2", Collections.singletonMap("X-Ad", "banner")),
                new c$3(clicks, url + "3", false)};
        for (Thread thread : threads) {
            thread.start();
            // Joining before the next thread starts keeps the pings in order. The ten-second limit
            // stops a stuck thread from hanging the run, and the test then fails on the assertion.
            thread.join(10000);
        }
        server.stop(0);
        assertEquals("[GET /click?id=1 null, GET /click?id=2 banner, GET /click?id=3 null]", pings.toString());
    }
}
