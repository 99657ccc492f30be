package app.client.core.ui;

import android.view.View;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.ApiResponse;
import app.controller.AppController;
import app.controller.DeviceClient;
import app.controller.JsonResponseCallback;
import app.controller.RequestSigner;
import app.util.ServerEvent;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Followers switch of a broadcast: sends the choice and keeps it in the group once the server takes it.
 */
public class FollowersSwitchListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupListAdapter adapter;
    public final MyGroupProfileActivity.ViewHolder viewHolder;

    public FollowersSwitchListener(MyGroupProfileActivity.GroupListAdapter adapter, MyGroupProfileActivity.ViewHolder viewHolder) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        final MyGroupProfileActivity activity = adapter.activity;
        final boolean checked = viewHolder.followersSwitch2.isChecked();
        DeviceClient client = activity.appController.client;
        if (client.deviceId == null || client.token == null) {
            client.sessionHandler.onSessionMissing();
            return;
        }
        String path = String.format("/device/%s/group/%s", client.deviceId, activity.groupId);
        try {
            String content = new JSONObject().put("followers", checked).toString();
            client.patch(path, RequestBody.create(RequestSigner.jsonType(), content), ServerEvent.NotificationType.NOTIFICATION_UPDATE_GROUP, new JsonResponseCallback() {
                @Override
                public void onSuccess(Object response, ServerEvent.NotificationType type) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.groupInfo.followers = checked;
                            MyGroupProfileActivity.fetchGroupInfo(activity);
                        }
                    });
                }

                @Override
                public void onError(final ApiResponse response, Object errors, final ServerEvent.NotificationType type) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.scheduleNotifyDataSetChanged();
                            AppController.instance.handleResponse(response, type, null);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
