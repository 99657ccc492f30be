/*
 * Handles the reply to removing a member, whether it comes from the admin list or from the leave
 * that LeaveGroupCallback chains. The removed nick is read off the reply's body before the switch
 * to the UI thread.
 */
package app.client.core.ui;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ServerEvent;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Reply of a member removal. The reply names the removed member: when that is the local user the
 * screen closes (leaving), otherwise the group is fetched again.
 */
public class RemoveMemberCallback extends GroupRequestCallback {
    public RemoveMemberCallback(MyGroupProfileActivity activity) {
        super(activity);
    }

    @Override
    public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
        JSONObject body = ((JSONObject) response).optJSONObject("body");
        // null when the body or its nick is missing; that counts as someone else and leads to a
        // refetch.
        final String nick = body != null ? body.optString("nick", null) : null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgress();
                // Compared ignoring case, so "Alice" in the reply matches a local nick "alice".
                if (nick != null && nick.equalsIgnoreCase(activity.appController.getLocalChannel())) {
                    activity.finish();
                } else {
                    MyGroupProfileActivity.fetchGroupInfo(activity);
                }
            }
        });
    }
}
