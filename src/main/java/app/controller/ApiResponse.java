/*
 * Immutable holder passed to JsonResponseCallback.onError and on to AppController.handleResponse,
 * which checks statusCode for 401, while fetchGroupInfo checks it for 404.
 */
package app.controller;

/**
 * A failed request's outcome: the HTTP status (0 when no reply came), the error text of a
 * transport or parse failure, and the reply body the server sent.
 */
public class ApiResponse {
    public final int statusCode;
    public final String error;
    public final Object body;

    public ApiResponse(int statusCode, String error, Object body) {
        this.statusCode = statusCode;
        this.error = error;
        this.body = body;
    }

    @Override
    public String toString() {
        // Logged as it is by handleResponse.
        return "ApiResponse{" + statusCode + ", " + error + ", " + body + "}";
    }
}
