/*
 * Exercises fetchJson against loopback servers. A host that accepts connections and drops them is
 * retried a fixed number of times and then yields null. A body that is a JSON array or empty also
 * yields null. A third request shows how the form parameters travel in the request body.
 */
package com.quarevan.coinmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules every server call rests on: three attempts, and null for anything but a JSON object. */
@RunWith(RobolectricTestRunner.class)
public class JsonHttpClientTest {

    @Test
    public void aServerThatNeverAnswersIsTriedThreeTimesThenGivesNull() throws Exception {
        // Port 0 picks a free port. Closing the socket after the call makes accept throw, which
        // ends the thread's loop.
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final AtomicInteger attempts = new AtomicInteger();
        Thread closer = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Each connection is counted and closed without a reply, so every attempt
                        // the client makes is seen here.
                        Socket socket = server.accept();
                        attempts.incrementAndGet();
                        socket.close();
                    }
                } catch (IOException e) {
                    // the server socket was closed
                }
            }
        };
        closer.start();
        JSONObject answer = new JsonHttpClient().fetchJson(
                "http://127.0.0.1:" + server.getLocalPort() + "/x.php", new ArrayList<NameValuePair>());
        server.close();
        assertNull(answer);
        // Three attempts, each the HTTP client's request and its own three retries
        assertEquals(3 * 4, attempts.get());
    }

    @Test
    public void onlyAJsonObjectIsAnAnswer() throws Exception {
        // A one-element array lets the anonymous handler see the body change between requests,
        // since it can only capture effectively final locals.
        final String[] body = {"[1, 2]"};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // FORM in the body is replaced by the raw request body, so the third answer echoes
                // exactly what the client posted.
                byte[] out = body[0].replace("FORM", form).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, out.length);
                try (OutputStream stream = exchange.getResponseBody()) {
                    stream.write(out);
                }
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x.php";
        ArrayList<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("email", "a@b.c"));
        JsonHttpClient client = new JsonHttpClient();
        assertNull(client.fetchJson(url, form));
        body[0] = "";
        assertNull(client.fetchJson(url, form));
        body[0] = "{\"sent\": \"FORM\"}";
        // The @ arriving percent-encoded shows that the pairs are posted as a URL-encoded form
        // body of name=value.
        assertEquals("email=a%40b.c", client.fetchJson(url, form).getString("sent"));
        server.stop(0);
    }
}
