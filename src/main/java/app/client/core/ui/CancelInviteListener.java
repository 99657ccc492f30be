/*
 * Deletes the group's invite on the server and mirrors the result locally. Success clears
 * groupInfo.inviteToken, hides the invite row and schedules a list refresh, while a failure is
 * handed to AppController. Both reply paths post to the UI thread before touching the activity.
 */
package app.client.core.ui;

import android.view.View;

import app.controller.ApiResponse;
import app.controller.AppController;
import app.controller.DeviceClient;
import app.controller.JsonResponseCallback;
import app.util.ServerEvent;
import tv.ip.conectaai.R;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Cancel button of the invite: revokes the token on the server and hides the invite.
 */
public class CancelInviteListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupListAdapter adapter;

    public CancelInviteListener(MyGroupProfileActivity.GroupListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        final MyGroupProfileActivity activity = adapter.activity;
        DeviceClient client = activity.appController.client;
        // Without a valid session no request is sent and the tap does nothing.
        if (!client.checkSession()) {
            return;
        }
        // For example, device d1 and group g7 give /device/d1/group/g7/invite.
        String path = String.format("/device/%s/group/%s/invite", client.deviceId, activity.groupId);
        client.delete(path, ServerEvent.NotificationType.NOTIFICATION_UPDATE_GROUP, new JsonResponseCallback() {
            @Override
            public void onSuccess(Object response, ServerEvent.NotificationType type) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.groupInfo.inviteToken = null;
                        // The list holds only the rows currently on screen, so the row may be
                        // absent; the scheduled refresh covers that case.
                        View inviteView = activity.listView.findViewById(R.id.invite_user_view);
                        if (inviteView != null) {
                            inviteView.setVisibility(View.GONE);
                        }
                        activity.scheduleNotifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(final ApiResponse response, Object errors, final ServerEvent.NotificationType type) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On error the token and the invite row are left as they were.
                        AppController.instance.handleResponse(response, type, null);
                    }
                });
            }
        });
    }
}
