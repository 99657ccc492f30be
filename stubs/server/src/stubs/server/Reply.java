// Stand-in API server (stubs/server): what a route handler answers.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Reply {
    public final int status;
    public final String contentType;
    public final byte[] data;
    /** Further response headers. */
    public final Map<String, String> headers = new LinkedHashMap<>();

    public Reply(int status, String contentType, byte[] data) {
        this.status = status;
        this.contentType = contentType;
        this.data = data;
    }

    /** 200 with {"body": body}, the form the app's API client reads. */
    public static Reply ok(Object body) {
        return json(200, Json.obj("body", body));
    }

    public static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** An error reply: {"errors": [{"field": field, "cause": cause}]}. */
    public static Reply error(int status, String field, String cause) {
        List<Object> errors = new ArrayList<>();
        errors.add(Json.obj("field", field, "cause", cause));
        return json(status, Json.obj("errors", errors));
    }

    public static Reply text(int status, String contentType, String text) {
        return new Reply(status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Builds an error reply from the fields of a thrown HttpError. */
    static Reply of(HttpError e) {
        return error(e.status, e.field, e.cause);
    }
}
