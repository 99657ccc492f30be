// Stand-in API server (stubs/server): the app's API replaced by a small in-memory HTTP server on
// 127.0.0.1, plain JDK. Run: stubs/server/run [port]. Tests: ApiServer.start(0).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the requests that the areas' Routes classes (every *Routes class of this package)
 * register, over the shared Store.
 */
public final class ApiServer {
    public final Store store = new Store();
    public final Router router = new Router();
    private final Map<Class<?>, Routes> areas = new LinkedHashMap<>();
    private HttpServer http;
    private ExecutorService executor;

    private ApiServer() {
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port). */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer();
        server.registerAreas();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::serve);
        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.executor);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>", the base the app's settings point at. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The registered Routes object of that class (an area's state lives there). */
    public <T extends Routes> T area(Class<T> type) {
        return type.cast(areas.get(type));
    }

    private void registerAreas() {
        String self = ApiServer.class.getResource("ApiServer.class").getPath();
        File dir = new File(URLDecoder.decode(self, StandardCharsets.UTF_8)).getParentFile();
        String[] names = dir.list((d, name) -> name.endsWith("Routes.class") && !name.equals("Routes.class"));
        Arrays.sort(names);
        for (String file : names) {
            String name = ApiServer.class.getPackage().getName() + "." + file.substring(0, file.length() - 6);
            try {
                Class<?> type = Class.forName(name, true, ApiServer.class.getClassLoader());
                Routes routes = (Routes) type.getDeclaredConstructor().newInstance();
                routes.register(this, router);
                areas.put(type, routes);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot register " + name, e);
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        try {
            Object[] found = router.find(method, uri.getPath());
            if (found == null) {
                reply = Reply.error(404, "path", "not found");
            } else {
                @SuppressWarnings("unchecked")
                Map<String, String> params = (Map<String, String>) found[1];
                Request request = new Request(params, query(uri.getRawQuery()),
                        exchange.getRequestHeaders(), read(exchange.getRequestBody()));
                reply = ((Router.Handler) found[0]).handle(request);
            }
        } catch (HttpError e) {
            reply = Reply.of(e);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "server", String.valueOf(e));
        }
        System.out.println("stubs/server: " + method + " " + uri + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.data);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        ApiServer server = start(port);
        List<String> names = new ArrayList<>();
        for (Class<?> c : server.areas.keySet()) {
            names.add(c.getSimpleName());
        }
        System.out.println("stubs/server listening on " + server.url() + " " + names);
    }
}
