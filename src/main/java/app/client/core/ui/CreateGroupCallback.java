package app.client.core.ui;

import org.json.JSONException;

import app.controller.ApiResponse;
import app.controller.AppController;
import app.controller.JsonResponseCallback;
import app.util.ServerEvent;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Reply of adding picked members to an existing group: the group is fetched again.
 */
public class CreateGroupCallback extends JsonResponseCallback {
    public final MyGroupProfileActivity activity;

    public CreateGroupCallback(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgress();
                MyGroupProfileActivity.fetchGroupInfo(activity);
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
