/*
 * Sends the sign-up and sign-in requests as JSON bodies through the app's shared DeviceClient and
 * turns each reply into exactly one screen callback. Every request gets a Reply subclass. Its
 * onSuccess builds a ServerEvent from the reply body and stores any returned token on the client,
 * then posts success; onError posts failure. Both are posted to the activity's UI thread. The
 * client is looked up fresh for each request, so a token saved by one reply is sent with the next
 * request.
 */
package app.base.core.common;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.ApiResponse;
import app.controller.AppController;
import app.controller.DeviceClient;
import app.controller.JsonResponseCallback;
import app.controller.RequestSigner;
import app.shared.core.ui.BaseActivity;
import app.util.ServerEvent;
import okhttp3.RequestBody;

/**
 * The account requests of the sign-up and sign-in screens: register a nick, log in with user and
 * password or a Google account, and read the account's user info. They go to the API server
 * through the controller's DeviceClient; each reply is handed to the screen's account callbacks
 * on its UI thread.
 */
public class AccountController {
    /**
     * The screen that receives every reply and whose UI thread runs it; it is fixed for this
     * controller's life.
     */
    public final BaseActivity activity;
    /**
     * Holds the read requests. As an inner instance it shares activity, client() and Reply with
     * this controller.
     */
    public final Api api = new Api();

    public AccountController(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Gives the account of login (a new one when login is null) the nick and name. Answered by
     * onTermsAccepted(login, nick, password) or, on failure, onServerError with the server's errors.
     */
    public void register(String nick, String name, String email, String login, String password, String device) {
        // Android's org.json removes a key whose value is null, so a null login or email is left
        // out of the body instead of being sent as null.
        JSONObject json = new JSONObject();
        try {
            json.put("nick", nick).put("name", name).put("email", email)
                    .put("login", login).put("password", password).put("device", device);
        } catch (JSONException e) {
            // Only put's checked exception lands here. It is rethrown unchecked, so callers need
            // no throws clause and a half-built body is never posted.
            throw new IllegalStateException(e);
        }
        // Posted with the generic notification type, which Reply copies into the event it builds.
        client().post("/account/register", body(json), ServerEvent.NotificationType.NOTIFICATION_GENERIC, new Reply() {
            @Override
            void success(JSONObject account, ServerEvent event) {
                // Fields missing from the reply body arrive as null, not as empty strings. The
                // last null is the ApiResponse slot, which is empty on success.
                activity.onTermsAccepted(account.optString("login", null), account.optString("nick", null),
                        account.optString("password", null), event, null);
            }

            @Override
            void failure(ApiResponse response) {
                // A failed reply carries no event of its own, so a fresh generic one is made for
                // the screen.
                activity.onServerError(new ServerEvent(ServerEvent.NotificationType.NOTIFICATION_GENERIC), response);
            }
        });
    }

    /**
     * Logs in with a login (or nick) and password. Answered by onTermsAcceptedLogin, with the
     * server's refusal as its ApiResponse; without any reply by onServerError.
     */
    public void login(String user, String password) {
        JSONObject json = new JSONObject();
        try {
            json.put("login", user).put("password", password);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        client().post("/account/login", body(json), ServerEvent.NotificationType.NOTIFICATION_GENERIC, new Reply() {
            @Override
            void success(JSONObject account, ServerEvent event) {
                activity.onTermsAcceptedLogin(account.optString("login", null), account.optString("nick", null),
                        account.optString("password", null), event, null);
            }

            @Override
            void failure(ApiResponse response) {
                ServerEvent event = new ServerEvent(ServerEvent.NotificationType.NOTIFICATION_GENERIC);
                // A status of 0 means no HTTP reply came back at all, so it counts as a server
                // error. A real status, for example 401, goes to onTermsAcceptedLogin with null
                // login, nick and password plus the response, so the screen can show the refusal.
                if (response.statusCode == 0) {
                    activity.onServerError(event, response);
                } else {
                    activity.onTermsAcceptedLogin(null, null, null, event, response);
                }
            }
        });
    }

    /**
     * Logs in with a Google account; the server opens an account for a mail it does not know yet,
     * with no nick. Answered by onTermsAcceptedWithUser.
     */
    public void googleLogin(String email, String idToken, String displayName, String userType) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email).put("id_token", idToken).put("name", displayName).put("type", userType);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        client().post("/account/google", body(json), ServerEvent.NotificationType.NOTIFICATION_GENERIC, new Reply() {
            @Override
            void success(JSONObject account, ServerEvent event) {
                activity.onTermsAcceptedWithUser(account.optString("login", null), account.optString("nick", null),
                        account.optString("password", null), event, null);
            }

            @Override
            void failure(ApiResponse response) {
                // Unlike register and login, failure passes a null event, so the callback must
                // recognise failure by the non-null response.
                activity.onTermsAcceptedWithUser(null, null, null, null, response);
            }
        });
    }

    /** The account API's reads. */
    public class Api {
        /**
         * Reads the user info of the device's account, answered by onAccountCreated. offset and
         * limit page the account's extra data, which the screen does not ask for (0, 0).
         */
        public void requestUserInfo(String deviceKey, String serverName, int offset, int limit) {
            // deviceKey and serverName are inserted as given. For example, "abc", "s1", 0 and 0
            // give /account/abc/info?server=s1&offset=0&limit=0.
            String path = String.format("/account/%s/info?server=%s&offset=%d&limit=%d", deviceKey, serverName, offset, limit);
            // This read goes through request() rather than post(), and uses the user-info
            // notification type.
            client().request(path, ServerEvent.NotificationType.NOTIFICATION_GET_USER_INFO, new Reply() {
                @Override
                void success(JSONObject info, ServerEvent event) {
                    // A missing name becomes "" while the other strings become null, and a missing
                    // skip_sms reads as false.
                    activity.onAccountCreated(info.optString("name", ""), info.optString("email", null),
                            info.optString("picture", null), info.optString("phone", null),
                            info.optString("channel", null), info.optString("password", null),
                            info.optString("push", null), info.optBoolean("skip_sms"), event, null);
                }

                @Override
                void failure(ApiResponse response) {
                    // On failure every field is null or false and the event is null, so only the
                    // response tells the screen what happened.
                    activity.onAccountCreated(null, null, null, null, null, null, null, false, null, response);
                }
            });
        }
    }

    /**
     * Read on every call rather than kept in a field, so requests always use the controller's
     * current client.
     */
    DeviceClient client() {
        return AppController.instance.client;
    }

    static RequestBody body(JSONObject json) {
        // The request body is the JSON text, tagged with RequestSigner's JSON media type.
        return RequestBody.create(RequestSigner.jsonType(), json.toString());
    }

    /**
     * Turns a DeviceClient reply into one call on the UI thread: success with the reply's body and
     * an event carrying its name, verified flag and token, or failure with the ApiResponse. A
     * successful reply's token becomes the client's, so the next requests carry it.
     */
    abstract class Reply extends JsonResponseCallback {
        abstract void success(JSONObject body, ServerEvent event);

        abstract void failure(ApiResponse response);

        @Override
        public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
            // A reply without a body object throws JSONException here, before any event exists, so
            // this method calls neither success nor failure.
            final JSONObject body = ((JSONObject) response).getJSONObject("body");
            final ServerEvent event = new ServerEvent(type);
            event.payload = body;
            // A missing name or token stays null, and a missing verified flag reads as false.
            event.name = body.optString("name", null);
            event.verified = body.optBoolean("verified");
            event.token = body.optString("token", null);
            // This runs on the reply's thread before success is posted, so the client already
            // carries the new token when the screen's callback runs. A login in the body also
            // replaces the client's deviceId; without one the old id stays.
            if (event.token != null) {
                client().deviceId = body.optString("login", client().deviceId);
                client().token = event.token;
            }
            // The screen callbacks update views, so they are moved onto the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    success(body, event);
                }
            });
        }

        @Override
        public void onError(final ApiResponse response, Object errors, ServerEvent.NotificationType type) {
            // The errors object is dropped; failure only receives the ApiResponse.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    failure(response);
                }
            });
        }
    }
}
