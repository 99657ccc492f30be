// Stand-in for the sponsored-connection SDK's back end: answers the session check on 127.0.0.1 and, like a licence server with no keys issued, refuses every account key.
package sdkbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class SdkBackend {
    private final HttpServer server;
    /** Session checks answered so far. */
    public final AtomicInteger checks = new AtomicInteger();

    public SdkBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/session", this::session);
    }

    public SdkBackend start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to put in the SDK's back-end setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void session(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        checks.incrementAndGet();
        int code = "POST".equals(exchange.getRequestMethod()) ? 403 : 405;
        byte[] body = "{\"allowed\":false,\"error\":\"invalid_key\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        SdkBackend backend = new SdkBackend(args.length > 0 ? Integer.parseInt(args[0]) : 8099).start();
        System.out.println("SDK back-end stand-in at " + backend.url());
    }
}
