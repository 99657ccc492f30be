/*
 * Sends one boolean group setting to the server as a PATCH and, once the server accepts it, keeps
 * it in the shared GroupInfo of the profile screen. A subclass gives the JSON key through the
 * constructor, reads the switch in isChecked and writes the accepted value in keep. onClick reads
 * the state, builds the request and hands it to the client. Both reply paths move onto the UI
 * thread before they touch the activity.
 */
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
import app.model.GroupInfo;
import app.util.ServerEvent;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * A switch in the group header: sends its state under the given key and keeps it in the group
 * once the server takes it; on error the list is redrawn from the group.
 */
public abstract class GroupSwitchListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupListAdapter adapter;
    public final MyGroupProfileActivity.ViewHolder viewHolder;
    /**
     * JSON key of the single field sent, for example "mute" for MuteSwitchListener.
     */
    private final String key;

    public GroupSwitchListener(MyGroupProfileActivity.GroupListAdapter adapter, MyGroupProfileActivity.ViewHolder viewHolder, String key) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
        this.key = key;
    }

    /** The switch's state at the click. */
    protected abstract boolean isChecked();

    /** Keeps the state the server took in the group. */
    protected abstract void keep(GroupInfo groupInfo, boolean checked);

    @Override
    public void onClick(View v) {
        final MyGroupProfileActivity activity = adapter.activity;
        // Read once at the click and captured, so the value kept on success is exactly the one
        // sent, even if the switch moves again before the reply.
        final boolean checked = isChecked();
        DeviceClient client = activity.appController.client;
        // Without a session nothing is sent, and the switch keeps whatever state the user gave it.
        if (!client.checkSession()) {
            return;
        }
        String path = String.format("/device/%s/group/%s", client.deviceId, activity.groupId);
        try {
            // For key "mute" and a checked switch the body is {"mute":true}, patched to
            // /device/<deviceId>/group/<groupId>.
            String content = new JSONObject().put(key, checked).toString();
            client.patch(path, RequestBody.create(RequestSigner.jsonType(), content), ServerEvent.NotificationType.NOTIFICATION_UPDATE_GROUP, new JsonResponseCallback() {
                @Override
                public void onSuccess(Object response, ServerEvent.NotificationType type) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            keep(activity.groupInfo, checked);
                            // The cached group is updated first so the screen is right at once;
                            // then the group is fetched again from the server.
                            MyGroupProfileActivity.fetchGroupInfo(activity);
                        }
                    });
                }

                @Override
                public void onError(final ApiResponse response, Object errors, final ServerEvent.NotificationType type) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // keep is never called on this path, so the group still holds the old
                            // value and redrawing the list puts the switch back to it.
                            activity.scheduleNotifyDataSetChanged();
                            AppController.instance.handleResponse(response, type, null);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            // The key is fixed per subclass and the value is a boolean, so this catch only logs;
            // no request is sent.
            e.printStackTrace();
        }
    }
}
