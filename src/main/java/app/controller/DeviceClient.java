/*
 * Builds HTTP requests against the settings' API base and sends them asynchronously through one
 * shared OkHttpClient. Each reply is turned into a callback outcome. The session-bound helpers
 * first call checkSession; when the session is missing they send nothing and the callback is never
 * invoked. Every request funnels through send, which attaches the bearer token when it is present.
 * The reply then goes to handleReply, which parses the body and routes it to onSuccess or onError.
 * When no callback is given, a failure goes to controller.handleResponse instead and a success is
 * dropped. deviceId and token are read at send time, so setting them must happen before any
 * request.
 */
package app.controller;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.util.Logger;
import app.util.ServerEvent;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The REST client of the app's API (AppSettings.masUrl). A request carries the device's access
 * token; its reply reaches the callback on an HTTP thread, never the UI thread: onSuccess with the
 * reply JSON (result under "body"), or onError with an ApiResponse and the reply's "errors" array as
 * text. Without a device id or token the callers ask sessionHandler to restore the session.
 */
public class DeviceClient {
    private static final String TAG = "DeviceClient";

    /** What the client does when a request needs a session that is missing. */
    public interface SessionHandler {
        void onSessionMissing();
    }

    public final AppController controller;
    /** The device's id on the API (the account login). */
    public String deviceId;
    /** The device's access token. */
    public String token;
    public final SessionHandler sessionHandler;
    /**
     * One client is shared by every request, with a 30-second limit each for connecting, reading
     * and writing.
     */
    public final OkHttpClient http;

    public DeviceClient(AppController controller) {
        this.controller = controller;
        this.http = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        // The controller itself acts as the SessionHandler, so a missing session is always
        // reported to it.
        this.sessionHandler = controller;
    }

    /** The API base the paths are put after, from the settings. */
    public String getBaseUrl() {
        String base = controller.settings.masUrl;
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    public boolean hasSession() {
        // Both values are required. A device id without a token, or a token without a device id,
        // counts as no session.
        return deviceId != null && token != null;
    }

    /** Whether the session is there; when it is missing, asks sessionHandler to restore it. */
    public boolean checkSession() {
        if (hasSession()) {
            return true;
        }
        sessionHandler.onSessionMissing();
        return false;
    }

    /** GET path. */
    public void request(String path, ServerEvent.NotificationType type, JsonResponseCallback callback) {
        send("GET", path, null, type, callback);
    }

    public void post(String path, RequestBody body, ServerEvent.NotificationType type, JsonResponseCallback callback) {
        send("POST", path, body, type, callback);
    }

    public void patch(String path, RequestBody body, ServerEvent.NotificationType type, JsonResponseCallback callback) {
        send("PATCH", path, body, type, callback);
    }

    public void delete(String path, ServerEvent.NotificationType type, JsonResponseCallback callback) {
        send("DELETE", path, null, type, callback);
    }

    // Requests of the app's jobs, built on the four above.

    /** A 404 reply (onError) means no account holds the nick. */
    public void checkNickAvailability(String nick, JsonResponseCallback callback) {
        // Unlike the other helpers, this one runs without a session check; when token is null,
        // send simply omits the Authorization header.
        request("/user/" + nick.toLowerCase(), ServerEvent.NotificationType.NOTIFICATION_CHECK_NICK, callback);
    }

    public void requestUserInfo(String nick, JsonResponseCallback callback) {
        if (!checkSession()) {
            return;
        }
        request(String.format("/device/%s/user/%s", deviceId, nick.toLowerCase()),
                ServerEvent.NotificationType.NOTIFICATION_GET_USER_INFO, callback);
    }

    public void getGroup(String groupId, boolean withMembers, JsonResponseCallback callback) {
        if (!checkSession()) {
            return;
        }
        // With withMembers set, the path gains the query "?members=true"; otherwise the path ends
        // at the group id.
        request(String.format("/device/%s/group/%s%s", deviceId, groupId, withMembers ? "?members=true" : ""),
                ServerEvent.NotificationType.NOTIFICATION_GET_GROUP_INFO, callback);
    }

    public void deleteGroup(String groupId, JsonResponseCallback callback) {
        if (!checkSession()) {
            return;
        }
        delete(String.format("/device/%s/group/%s", deviceId, groupId),
                ServerEvent.NotificationType.NOTIFICATION_REMOVE_GROUP, callback);
    }

    public void removeMember(String groupId, String nick, JsonResponseCallback callback) {
        if (!checkSession()) {
            return;
        }
        delete(String.format("/device/%s/group/%s/member/%s", deviceId, groupId, nick.toLowerCase()),
                ServerEvent.NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY, callback);
    }

    /** Gives the group's ownership (and admin role) to nick. */
    public void transferOwnership(String groupId, String nick, boolean owner, boolean admin, JsonResponseCallback callback) {
        if (!checkSession()) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("owner", owner);
            json.put("admin", admin);
        } catch (JSONException e) {
            // JSONObject.put declares JSONException. It is rethrown unchecked here, so callers do
            // not have to handle it.
            throw new IllegalStateException(e);
        }
        patch(String.format("/device/%s/group/%s/member/%s", deviceId, groupId, nick.toLowerCase()),
                RequestBody.create(RequestSigner.jsonType(), json.toString()),
                ServerEvent.NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY, callback);
    }

    /** Deletes the group's message history on the server. */
    public void clearHistory(String groupId, JsonResponseCallback callback) {
        if (!checkSession()) {
            return;
        }
        delete(String.format("/device/%s/group/%s/message", deviceId, groupId),
                ServerEvent.NotificationType.NOTIFICATION_CONFIRM_MESSAGES, callback);
    }

    private void send(String method, String path, RequestBody body, final ServerEvent.NotificationType type,
                      final JsonResponseCallback callback) {
        Request.Builder builder = new Request.Builder().url(getBaseUrl() + path);
        // Without a token the request still goes out, just with no Authorization header.
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        if (body == null && ("POST".equals(method) || "PATCH".equals(method))) {
            // OkHttp rejects a POST or PATCH built with a null body, so an empty JSON object is
            // sent in its place. GET and DELETE keep their null body.
            body = RequestBody.create(RequestSigner.jsonType(), "{}");
        }
        builder.method(method, body);
        Logger.debug(TAG, method + " " + path);
        // The call is asynchronous, and both callbacks below run on OkHttp's worker threads, never
        // on the UI thread.
        http.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure has no HTTP status, so it is reported with code 0, the
                // exception text, and no server errors.
                deliverError(callback, new ApiResponse(0, e.toString(), null), null, type);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                // Try-with-resources closes the body whether or not reading succeeds. A missing
                // body becomes "", which then fails JSON parsing in handleReply.
                try (ResponseBody responseBody = response.body()) {
                    text = responseBody == null ? "" : responseBody.string();
                } catch (IOException e) {
                    deliverError(callback, new ApiResponse(response.code(), e.toString(), null), null, type);
                    return;
                }
                handleReply(response.code(), text, type, callback);
            }
        });
    }

    /** Hands a reply to the callback: a 2xx JSON object to onSuccess, anything else to onError. */
    void handleReply(int code, String text, ServerEvent.NotificationType type, JsonResponseCallback callback) {
        JSONObject json;
        try {
            // Parsing comes before the status check, so any text that is not a JSON object is an
            // error even on a 2xx. For example, a 204 with an empty body gives a JSONException and
            // an onError call with code 204.
            json = new JSONObject(text);
        } catch (JSONException e) {
            deliverError(callback, new ApiResponse(code, e.toString(), text), null, type);
            return;
        }
        if (code < 200 || code >= 300) {
            // A missing or non-array "errors" yields null. Otherwise the same JSON text goes both
            // into the ApiResponse and into the errors argument.
            JSONArray errors = json.optJSONArray("errors");
            String errorsText = errors == null ? null : errors.toString();
            deliverError(callback, new ApiResponse(code, null, errorsText), errorsText, type);
            return;
        }
        // A success with no callback is dropped, whereas a failure with no callback goes to the
        // controller in deliverError.
        if (callback == null) {
            return;
        }
        try {
            callback.onSuccess(json, type);
        } catch (JSONException e) {
            Logger.error(TAG, "onSuccess " + type, e);
        }
    }

    private void deliverError(JsonResponseCallback callback, ApiResponse response, Object errors,
                              ServerEvent.NotificationType type) {
        Logger.debug(TAG, "error " + type + ": " + response);
        // The controller's handleResponse is only the fallback: a non-null callback that does not
        // override onError swallows the failure.
        if (callback != null) {
            callback.onError(response, errors, type);
        } else {
            controller.handleResponse(response, type, errors);
        }
    }
}
