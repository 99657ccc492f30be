// Stand-in API server (stubs/server): the route table, by method and path pattern.
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Patterns are paths whose "{name}" segments match any one segment, and a last segment "*"
 * matches the rest of the path. The route with the most literal segments wins.
 */
public final class Router {

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.handler = handler;
        }

        int literals() {
            int n = 0;
            for (String s : segments) {
                if (!s.startsWith("{") && !s.equals("*")) {
                    n++;
                }
            }
            return n;
        }

        Map<String, String> match(String[] path) {
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < segments.length; i++) {
                String s = segments[i];
                if (s.equals("*") && i == segments.length - 1) {
                    params.put("*", String.join("/", java.util.Arrays.copyOfRange(path, i, path.length)));
                    return params;
                }
                if (i >= path.length) {
                    return null;
                }
                if (s.startsWith("{") && s.endsWith("}")) {
                    params.put(s.substring(1, s.length() - 1), path[i]);
                } else if (!s.equals(path[i])) {
                    return null;
                }
            }
            return segments.length == path.length ? params : null;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    public synchronized void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    public void get(String pattern, Handler handler) {
        on("GET", pattern, handler);
    }

    public void post(String pattern, Handler handler) {
        on("POST", pattern, handler);
    }

    public void patch(String pattern, Handler handler) {
        on("PATCH", pattern, handler);
    }

    public void delete(String pattern, Handler handler) {
        on("DELETE", pattern, handler);
    }

    /** The best route for method and path with its parameters, or null. */
    synchronized Object[] find(String method, String path) {
        String[] parts = split(path);
        Route best = null;
        Map<String, String> bestParams = null;
        for (Route r : routes) {
            if (!r.method.equals(method)) {
                continue;
            }
            Map<String, String> params = r.match(parts);
            if (params != null && (best == null || r.literals() > best.literals())) {
                best = r;
                bestParams = params;
            }
        }
        return best == null ? null : new Object[]{best.handler, bestParams};
    }

    static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String p : path.split("/")) {
            if (!p.isEmpty()) {
                parts.add(p);
            }
        }
        return parts.toArray(new String[0]);
    }
}
