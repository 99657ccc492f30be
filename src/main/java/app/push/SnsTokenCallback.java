/*
 * Handles the server's answer to a request that registers the SNS push token. On success the token
 * is saved through settings.setSnsPushToken. On error the token is only logged, so the stored SNS
 * token is unchanged and nothing is passed to handleResponse.
 */
package app.push;

import org.json.JSONException;

import app.controller.ApiResponse;
import app.controller.AppController;
import app.controller.JsonResponseCallback;
import app.util.Logger;
import app.util.ServerEvent;

import tv.ip.my.gcm.MyFcmListenerService;

public class SnsTokenCallback extends JsonResponseCallback {

    public final String token;

    /**
     * The service argument is not kept; only the token is stored.
     */
    public SnsTokenCallback(MyFcmListenerService myFirebaseMessagingService, String t) {
        this.token = t;
    }

    @Override
    public void onError(ApiResponse apiResponse, Object response, ServerEvent.NotificationType requestId) {
        Logger.debug("FIREBASELOG", "ERROR on set SNS Token: " + this.token);
    }

    @Override
    public void onSuccess(Object response, ServerEvent.NotificationType requestId) throws JSONException {
        AppController.instance.settings.setSnsPushToken(this.token);
        Logger.debug("FIREBASELOG", "SNS Token updated: " + response.toString());
    }
}
