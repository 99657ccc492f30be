/*
 * Handles the server's answer to a request that registers a push token. On success the token is
 * saved through settings.setPushToken, so it is stored only after the server accepts it. On error
 * the token is logged and the failure is passed to AppController.handleResponse with null as the
 * extra argument.
 */
package app.push;

import org.json.JSONException;

import app.controller.ApiResponse;
import app.controller.AppController;
import app.controller.JsonResponseCallback;
import app.util.Logger;
import app.util.ServerEvent;

import tv.ip.my.gcm.MyFcmListenerService;

public class MasTokenCallback extends JsonResponseCallback {

    public final String token;

    /**
     * The service argument is not kept; only the token is stored.
     */
    public MasTokenCallback(MyFcmListenerService myFirebaseMessagingService, String t) {
        this.token = t;
    }

    @Override
    public void onError(ApiResponse apiResponse, Object response, ServerEvent.NotificationType requestId) {
        Logger.debug("FIREBASELOG", "ERROR on set MAS Token: " + this.token);
        AppController.instance.handleResponse(apiResponse, requestId, null);
    }

    @Override
    public void onSuccess(Object response, ServerEvent.NotificationType requestId) throws JSONException {
        AppController.instance.settings.setPushToken(this.token);
        Logger.debug("FIREBASELOG", "MAS Token updated: " + response.toString());
    }
}
