/*
 * Stand-in for the AR SDK's server: a small HTTP server on loopback with the three paths that
 * com.jalvolix.ar.IndexController calls. /api/DTGap answers the gap between its clock and the iat
 * sent, /api/LogSDKUNApps keeps each posted log and answers it back, and /api/SDKUNCheck, the
 * licence check, always answers expired.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SdkServer implements AutoCloseable {

    /** One request as the server got it. */
    public static class Request {
        public final String path, query, authorization, body;

        Request(String path, String query, String authorization, String body) {
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.body = body;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    /** While false the log path answers 503, as a server that is down for maintenance. */
    public volatile boolean acceptingLogs = true;

    private final HttpServer server;

    public SdkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/DTGap", exchange -> {
            long iat = Long.parseLong(record(exchange).query.replace("iat=", ""));
            reply(exchange, 200, "{\"DTGap\":" + (System.currentTimeMillis() / 1000L - iat) + "}");
        });
        server.createContext("/api/LogSDKUNApps", exchange -> {
            Request request = record(exchange);
            if (!acceptingLogs) {
                reply(exchange, 503, "");
                return;
            }
            logs.add(request.body);
            reply(exchange, 200, request.body);
        });
        server.createContext("/api/SDKUNCheck", exchange -> {
            record(exchange);
            reply(exchange, 200, "{\"isExpired\":true}");
        });
        server.start();
    }

    /** The address to point IndexController.SERVERIP at. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The requests made so far to the path. */
    public List<Request> requestsTo(String path) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    private Request record(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(),
                exchange.getRequestHeaders().getFirst("Authorization"),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        requests.add(request);
        return request;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
