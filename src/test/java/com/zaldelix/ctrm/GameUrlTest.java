/*
 * Checks the game's URL loader against two local servers, one HTTP and one HTTPS, that share a set
 * of fixed routes. The blocking calls return the body and write the status into a one-element
 * array; a 404 or 401 gives null. The async calls are matched by their request ids in the engine
 * calls the harness records. Both servers are stopped in finally, even when an assertion fails.
 */
package com.zaldelix.ctrm;

import static com.zaldelix.ctrm.GameHarness.awaitEngine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sun.net.httpserver.HttpServer;
import com.zf.ZURLLoader;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameUrlTest {
    /**
     * A length of -1 tells the server there is no body; 0 would mean a body of unknown length, so
     * empty replies must use -1.
     */
    private static void answer(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /**
     * Shared by both servers' /note handlers; the test polls it to see a fire-and-forget post
     * arrive.
     */
    private static final BlockingQueue<String> sent = new LinkedBlockingQueue<>();

    /**
     * Both servers get identical routes, then start.
     */
    private static void routes(HttpServer server) {
        server.createContext("/hello", e -> answer(e, 200, "hello".getBytes()));
        server.createContext("/missing", e -> answer(e, 404, new byte[0]));
        // Redirects to /hello, so a loader that follows redirects ends with status 200 and
        // "hello".
        server.createContext("/moved", e -> {
            e.getResponseHeaders().add("Location", "/hello");
            answer(e, 302, new byte[0]);
        });
        server.createContext("/echo", e -> answer(e, 200, e.getRequestBody().readAllBytes()));
        server.createContext("/note", e -> {
            sent.add(new String(e.getRequestBody().readAllBytes()));
            answer(e, 200, new byte[0]);
        });
        // Answers 200 and "welcome" only for Basic credentials om:nom; any other header gets 401
        // and no body.
        server.createContext("/auth", e -> {
            String expected = "Basic " + Base64.getEncoder().encodeToString("om:nom".getBytes());
            boolean ok = expected.equals(e.getRequestHeaders().getFirst("Authorization"));
            answer(e, ok ? 200 : 401, (ok ? "welcome" : "").getBytes());
        });
        server.start();
    }

    @Test
    public void urlLoaderGetsPostsAndHandsAsyncAnswersToTheEngine() throws Exception {
        // Port 0 asks the system for a free port, read back when building the URLs.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        routes(http);
        // The HTTPS server uses keys from the store the JVM trusts through the
        // javax.net.ssl.trustStore property, so that store must hold a usable key entry.
        KeyStore keys = KeyStore.getInstance("JKS");
        keys.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        routes(https);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            GameHarness.startGame(null);
            ZURLLoader loader = new ZURLLoader();
            // One-element array the loader fills with the HTTP status of each call.
            int[] status = new int[1];
            assertArrayEquals("hello".getBytes(), loader.loadURLWithStatusCode(base + "/hello", status));
            assertEquals(200, status[0]);
            assertNull(loader.loadURLWithStatusCode(base + "/missing", status));
            assertEquals(404, status[0]);
            assertArrayEquals("redirect followed", "hello".getBytes(), loader.loadURLWithStatusCode(base + "/moved", status));
            assertEquals(200, status[0]);
            assertArrayEquals("{\"a\":1}".getBytes(), loader.postUrlWithDataAndStatusCode(base + "/echo", "{\"a\":1}".getBytes(), status));
            Map<String, String> params = new LinkedHashMap<>();
            params.put("level", "3");
            params.put("name", "Player One");
            // The LinkedHashMap keeps insertion order, so the form body is expected as level then
            // name, with the space in the name sent as %20.
            assertEquals("level=3&name=Player%20One", new String(loader.postUrlWithParamsAndStatusCode(base + "/echo", params, status)));
            assertNull(loader.postUrlWithDataAndStatusCode(base + "/missing", new byte[1], status));
            assertEquals(404, status[0]);
            // Static and returns nothing, so the body can only be checked through the queue; poll
            // waits up to five seconds and gives null if nothing came.
            ZURLLoader.sendPostRequest(base + "/note", "text/plain", "score=7".getBytes());
            assertEquals("a posted note reaches the server", "score=7", sent.poll(5, TimeUnit.SECONDS));
            String secure = "https://localhost:" + https.getAddress().getPort() + "/auth";
            assertArrayEquals("welcome".getBytes(), loader.loadAuthURLWithStatusCode(secure, "om", "nom", status));
            assertEquals(200, status[0]);
            assertNull(loader.loadAuthURLWithStatusCode(secure, "om", "wrong", status));
            assertEquals(401, status[0]);

            // Ids 7, 8 and 9 tag the async requests. The engine strings expected below give body
            // length, id and status; -1 bytes goes with the 404, which has no body.
            loader.loadURLAsync(base + "/hello", 7);
            loader.postUrlWithDataAsync(base + "/echo", "abc".getBytes(), 8);
            loader.postUrlWithParamsAsync(base + "/missing", params, 9);
            awaitEngine("ZURLLoader.nativeAsyncLoadFinished(5 bytes, 7, 200)", 1);
            awaitEngine("ZURLLoader.nativeAsyncLoadFinished(3 bytes, 8, 200)", 1);
            awaitEngine("ZURLLoader.nativeAsyncLoadFinished(-1 bytes, 9, 404)", 1);
        } finally {
            http.stop(0);
            https.stop(0);
        }
    }
}
