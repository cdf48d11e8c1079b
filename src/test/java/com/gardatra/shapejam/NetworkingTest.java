/*
 * Robolectric tests for Networking.send against a local HttpServer. /echo replies with the method,
 * URI, X-Player header and body it received, and adds an X-Reply header. /broken fails with 500
 * and a body, and /missing with 404 and no body. send waits for the n-th onResult callback and
 * returns url, success, status, body and error from its arguments. Requests in a test are
 * therefore numbered 1, 2, 3 in the order they are sent.
 */
package com.gardatra.shapejam;

import static com.gardatra.shapejam.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardatra.engine.Engine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back for base. A backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Player") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "yes");
            respond(exchange, 200, reply);
        });
        server.createContext("/broken", exchange -> respond(exchange, 500, "database down"));
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @After
    public void stopServer() {
        // stop(0) shuts down without delay, so each test gets its own server and port.
        server.stop(0);
    }

    /** Sends and returns the n-th result: url, success, status, body and error. */
    private static Object[] send(int n, String url, String method, String[] headers, Object data) throws Exception {
        Networking.send(n, url, method, headers, data);
        // until returns every onResult so far, and index n - 1 is this request's because each
        // earlier request gave exactly one. Argument 0 is the request number as a long. Argument
        // 5, the response headers, is skipped here and read by the first test.
        Object[] result = until("onResult", n).get(n - 1).args;
        assertEquals((long) n, result[0]);
        return new Object[] { result[1], result[2], result[3], result[4], result[6] };
    }

    @Test
    public void requestsCarryParametersHeadersAndBodies() throws Exception {
        String[] none = new String[0];
        // For GET, the data's name and value pairs are form-encoded into the query. "x y" becomes
        // "x+y" and is joined to the existing "a=1" with "&". The reported url is the final one,
        // and the missing X-Player header echoes as "null".
        assertEquals(Arrays.asList(base + "/echo?a=1&b=x+y", true, 200, "GET /echo?a=1&b=x+y null ", null),
                Arrays.asList(send(1, base + "/echo?a=1", "GET", none, new String[] { "b", "x y" })));
        // headers alternate name and value. For POST, the pairs become the form body "k=v&l=w".
        assertEquals(Arrays.asList(base + "/echo", true, 200, "POST /echo Ann k=v&l=w", null),
                Arrays.asList(send(2, base + "/echo", "POST", new String[] { "X-Player", "Ann" }, new String[] { "k", "v", "l", "w" })));
        // String data is sent as the body unchanged.
        assertEquals(Arrays.asList(base + "/echo", true, 200, "POST /echo null {\"score\":3}", null),
                Arrays.asList(send(3, base + "/echo", "POST", none, "{\"score\":3}")));
        // The third call's headers array holds the X-Reply value "yes"; only the value is checked.
        String[] headers = (String[]) Engine.calls().get(2).args[5];
        assertTrue(Arrays.asList(headers).contains("yes"));
    }

    @Test
    public void failuresAreReportedWithTheirStatus() throws Exception {
        String[] none = new String[0];
        // A failing status still delivers the body, with success false. The error is the reason
        // phrase with the status in brackets, then a newline and the body.
        assertEquals(Arrays.asList(base + "/broken", false, 500, "database down", "Internal Server Error (500)\ndatabase down"),
                Arrays.asList(send(1, base + "/broken", "GET", none, null)));
        // With no body, the body is "" and the error stops after the status.
        assertEquals(Arrays.asList(base + "/missing", false, 404, "", "Not Found (404)"),
                Arrays.asList(send(2, base + "/missing", "GET", none, null)));

        int closedPort;
        // Binds a free port and closes it again, so no listener should be waiting there.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        Object[] refused = send(3, "http://127.0.0.1:" + closedPort + "/", "GET", none, null);
        // A refused connection gives success false, status 0, a null body, and an error message
        // containing "refused".
        assertEquals(Arrays.asList(false, 0, null), Arrays.asList(refused[1], refused[2], refused[3]));
        assertTrue(((String) refused[4]).contains("refused"));
    }
}
