package app.client.core.ui;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.ApiResponse;
import app.controller.AppController;
import app.controller.JsonResponseCallback;
import app.util.ServerEvent;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Reply of a member removal. The reply names the removed member: when that is the local user the
 * screen closes (leaving), otherwise the group is fetched again.
 */
public class RemoveMemberCallback extends JsonResponseCallback {
    public final MyGroupProfileActivity activity;

    public RemoveMemberCallback(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
        JSONObject body = ((JSONObject) response).optJSONObject("body");
        final String nick = body != null ? body.optString("nick", null) : null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgress();
                if (nick != null && nick.equalsIgnoreCase(activity.appController.getLocalChannel())) {
                    activity.finish();
                } else {
                    MyGroupProfileActivity.fetchGroupInfo(activity);
                }
            }
        });
    }

    @Override
    public void onError(final ApiResponse response, final Object errors, final ServerEvent.NotificationType type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgress();
                activity.handleError(errors);
                AppController.instance.handleResponse(response, type, null);
            }
        });
    }
}
