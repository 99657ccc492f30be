package app.webview;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.ApiResponse;
import app.controller.JsonResponseCallback;
import app.data.ChatDatabase;
import app.util.ServerEvent;
import app.model.ChatSession;
import tv.ip.my.activities.MyUserListActivity;

/**
 * Reply of a user-info request for one row of the user list: keeps the name in my_user, fills the
 * row's name and redraws.
 */
public class UserInfoCallback extends JsonResponseCallback {
    public final MyUserListActivity activity;
    public final ChatSession user;

    public UserInfoCallback(MyUserListActivity activity, ChatSession user) {
        this.activity = activity;
        this.user = user;
    }

    @Override
    public void onSuccess(Object response, ServerEvent.NotificationType type) throws JSONException {
        JSONObject body = ((JSONObject) response).getJSONObject("body");
        final String name = body.optString("name", null);
        if (name != null && !name.isEmpty()) {
            ChatDatabase.instance.setUserName(user.nick, name);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (name != null && !name.isEmpty()) {
                    user.name = name;
                }
                activity.scheduleAdapterRefresh();
            }
        });
    }

    @Override
    public void onError(ApiResponse response, Object errors, ServerEvent.NotificationType type) {
    }
}
