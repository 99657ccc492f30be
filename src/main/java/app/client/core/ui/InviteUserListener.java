/*
 * Handles the invite button of the group profile list: it shows the invite area at once and, only
 * when the cached group has no invite token yet, asks the server for one with an empty POST. The
 * token from the reply is stored in the shared GroupInfo, and the link text is built from it on
 * the UI thread. Later clicks and ShareInviteListener then use the same token without another
 * request.
 */
package app.client.core.ui;

import android.view.View;

import okhttp3.RequestBody;

import org.json.JSONObject;

import app.controller.ApiResponse;
import app.controller.AppController;
import app.controller.DeviceClient;
import app.controller.JsonResponseCallback;
import app.controller.RequestSigner;
import app.util.ServerEvent;
import tv.ip.conectaai.R;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Invite button: shows the invite link, asking the server for a token first when the group has none.
 */
public class InviteUserListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupListAdapter adapter;
    public final MyGroupProfileActivity.ViewHolder viewHolder;

    public InviteUserListener(MyGroupProfileActivity.GroupListAdapter adapter, MyGroupProfileActivity.ViewHolder viewHolder) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        final MyGroupProfileActivity activity = adapter.activity;
        // Shown before any check, so the area appears even when no request follows.
        viewHolder.inviteView.setVisibility(View.VISIBLE);
        // A known token means no request, and the link is not rebuilt here.
        if (activity.groupInfo.inviteToken != null) {
            return;
        }
        DeviceClient client = activity.appController.client;
        // Without a session the area is shown but no token is asked for.
        if (!client.checkSession()) {
            return;
        }
        String path = String.format("/device/%s/group/%s/invite", client.deviceId, activity.groupId);
        // The body is an empty JSON object; the path alone says what to create.
        client.post(path, RequestBody.create(RequestSigner.jsonType(), "{}"), ServerEvent.NotificationType.NOTIFICATION_UPDATE_GROUP, new JsonResponseCallback() {
            @Override
            public void onSuccess(Object response, ServerEvent.NotificationType type) {
                JSONObject body = ((JSONObject) response).optJSONObject("body");
                // A reply without a body object or without invite_token gives null, so the next
                // click asks again.
                final String token = body != null ? body.optString("invite_token", null) : null;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.groupInfo.inviteToken = token;
                        // The link is the group_url string followed by the group's inviteLink(),
                        // the same form ShareInviteListener sends.
                        viewHolder.inviteLink.setText(activity.getString(R.string.group_url).concat(activity.groupInfo.inviteLink()));
                    }
                });
            }

            @Override
            public void onError(final ApiResponse response, Object errors, final ServerEvent.NotificationType type) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the token stays null, so another click tries again.
                        AppController.instance.handleResponse(response, type, null);
                    }
                });
            }
        });
    }
}
