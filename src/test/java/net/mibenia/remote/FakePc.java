/*
 * Runs a small HTTP server on the loopback interface at a port the system picks, logs every
 * request it receives and answers each one with a reply scripted for its method and path, or 200
 * with an empty JSON object when none was set. Tests call reply before the app acts, hand origin
 * to the app, then read the log through count and last. The server's handler thread and the test
 * thread share the two concurrent collections.
 */
package net.mibenia.remote;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test side of the PC program on 127.0.0.1: scripted replies, and a log of what the app sent. */
final class FakePc implements AutoCloseable {
    /** One request: "METHOD /path", its rotation header, token header and body. */
    static final class Request {
        final String line, rotation, authorization;
        final byte[] body;
        Request(String line, String rotation, String authorization, byte[] body) {
            this.line = line; this.rotation = rotation; this.authorization = authorization; this.body = body;
        }
    }

    /**
     * Appended from the server's handler thread and read from the test thread; a copy-on-write
     * list lets count and last iterate it without locking.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the same "METHOD /path" line that is logged; each value holds the status code as an
     * Integer and the body as a String, which the handler casts back.
     */
    private final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    private final HttpServer server;

    FakePc() throws Exception {
        // Port 0 makes the system choose a free port, which origin reads back; backlog 0 means the
        // default backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            requests.add(new Request(line, exchange.getRequestHeaders().getFirst("X-Thunder-Rotation"),
                    exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestBody().readAllBytes()));
            // The key uses getPath, so a query string is ignored: "GET /cam/stream?x=1" gets the
            // reply set for "GET /cam/stream".
            Object[] reply = replies.getOrDefault(line, new Object[] {200, "{}"});
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, not the character count, so a JSON body
            // with non-ASCII text still gets a correct Content-Length.
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    void reply(String line, int code, String json) { replies.put(line, new Object[] {code, json}); }

    String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    long count(String line) { return requests.stream().filter(r -> r.line.equals(line)).count(); }

    Request last(String line) {
        // Walks backwards so the newest matching request wins; returns null when no request had
        // that line.
        for (int i = requests.size() - 1; i >= 0; i--) if (requests.get(i).line.equals(line)) return requests.get(i);
        return null;
    }

    /**
     * A delay of 0 stops the server at once without waiting for exchanges in progress.
     */
    @Override public void close() { server.stop(0); }
}
