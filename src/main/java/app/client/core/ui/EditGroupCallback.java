package app.client.core.ui;

import org.json.JSONException;

import app.controller.ApiResponse;
import app.controller.AppController;
import app.controller.JsonResponseCallback;
import app.util.ServerEvent;
import tv.ip.conectaai.R;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Reply of the rename: the new name becomes the group's name, the send action hides again and the
 * group is fetched again.
 */
public class EditGroupCallback extends JsonResponseCallback {
    public final MyGroupProfileActivity activity;

    public EditGroupCallback(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgress();
                if (activity.groupInfo != null) {
                    activity.groupInfo.name = activity.editedName;
                }
                activity.groupName = activity.editedName;
                if (activity.menu != null) {
                    activity.menu.findItem(R.id.btn_send).setVisible(false);
                }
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
