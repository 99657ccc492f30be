/*
 * onNewToken is where a fresh token arrives. It drops the token if no app controller exists yet,
 * parks it in ChatDatabase while there is no session, and otherwise calls register. register
 * builds one JSON body and posts it to the device's push path and sns path, each with its own
 * token callback.
 */
package tv.ip.my.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.AppController;
import app.controller.DeviceClient;
import app.controller.RequestSigner;
import app.data.ChatDatabase;
import app.push.MasTokenCallback;
import app.push.SnsTokenCallback;
import app.util.Logger;
import app.util.ServerEvent;
import okhttp3.RequestBody;

/**
 * Receives the device's push token and registers it with the app's server, once for its own
 * messages (MAS) and once for the topic notifications (SNS); each callback stores the token when
 * the server accepts it. A token that comes before a session is kept until one exists.
 */
public class MyFcmListenerService extends FirebaseMessagingService {
    /** The ChatDatabase key of a token that came before a session. */
    public static final String PENDING_TOKEN_KEY = "pending_push_token_key";

    @Override
    public void onNewToken(String token) {
        Logger.debug("FIREBASELOG", "New token: " + token);
        AppController controller = AppController.instance;
        // Before the controller exists the token is not parked, only logged.
        if (controller == null || token == null) {
            return;
        }
        DeviceClient client = controller.client;
        if (!client.hasSession()) {
            // Without a session there is no device to register the token for yet: AppController
            // registers it once a session exists.
            ChatDatabase.instance.setString(PENDING_TOKEN_KEY, token);
            return;
        }
        register(client, token);
    }

    /** Registers the token for the signed-in device, for its own messages and for the topics. */
    public static void register(DeviceClient client, String token) {
        // put throws only for a null key, which cannot happen with a literal key, so a failure
        // here is rethrown as an unchecked error.
        JSONObject json = new JSONObject();
        try {
            json.put("token", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The same body object is used for both posts.
        RequestBody body = RequestBody.create(RequestSigner.jsonType(), json.toString());
        // Both posts report under the same notification type; they differ only in path and
        // callback.
        client.post(String.format("/device/%s/push", client.deviceId), body,
                ServerEvent.NotificationType.NOTIFICATION_SET_PUSH_TOKEN, new MasTokenCallback(null, token));
        client.post(String.format("/device/%s/sns", client.deviceId), body,
                ServerEvent.NotificationType.NOTIFICATION_SET_PUSH_TOKEN, new SnsTokenCallback(null, token));
    }
}
