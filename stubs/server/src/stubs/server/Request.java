// Stand-in API server (stubs/server): one HTTP request as a route handler sees it.
package stubs.server;

import java.util.List;
import java.util.Map;

public final class Request {
    /** Values of the route's {name} segments ("*" holds the rest of a trailing-* route). */
    public final Map<String, String> params;
    public final Map<String, String> query;
    public final Map<String, List<String>> headers;
    public final String body;

    Request(Map<String, String> params, Map<String, String> query,
            Map<String, List<String>> headers, String body) {
        this.params = params;
        this.query = query;
        this.headers = headers;
        this.body = body;
    }

    public String param(String name) {
        return params.get(name);
    }

    public String query(String name) {
        return query.get(name);
    }

    public String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    /** The token of an "Authorization: Bearer ..." header, or null. */
    public String bearer() {
        String auth = header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    /** The body as a JSON object; a body that is not one is a 400 reply. */
    public Map<String, Object> json() {
        try {
            return Json.object(body == null || body.isEmpty() ? "{}" : body);
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "body", "invalid");
        }
    }

    /** The body as a JSON array; a body that is not one is a 400 reply. */
    @SuppressWarnings("unchecked")
    public List<Object> jsonArray() {
        try {
            Object v = Json.parse(body == null ? "" : body);
            if (v instanceof List) {
                return (List<Object>) v;
            }
        } catch (IllegalArgumentException ignored) {
            // answered below
        }
        throw new HttpError(400, "body", "invalid");
    }
}
