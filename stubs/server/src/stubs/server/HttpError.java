// Stand-in API server (stubs/server): thrown by a handler to answer with an error reply.
package stubs.server;

public class HttpError extends RuntimeException {
    public final int status;
    public final String field;
    public final String cause;

    public HttpError(int status, String field, String cause) {
        super(status + " " + field + " " + cause);
        this.status = status;
        this.field = field;
        this.cause = cause;
    }
}
