/*
 * Replaces the base class's success path: instead of fetching again, it parses the fetched group
 * and rebuilds the screen on the UI thread. Errors still go through GroupRequestCallback.
 */
package app.client.core.ui;

import org.json.JSONException;

import app.util.ServerEvent;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Reply of the group fetch: merges the group into the screen and the cache, then redraws the list.
 */
public class GroupInfoCallback extends GroupRequestCallback {
    public GroupInfoCallback(MyGroupProfileActivity activity) {
        super(activity);
    }

    @Override
    public void onSuccess(final Object response, ServerEvent.NotificationType type) throws JSONException {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A parse failure is only logged; the steps below still run with whatever
                    // state parsing left.
                    MyGroupProfileActivity.parseGroupInfo(activity, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A name the user is still editing is kept; otherwise the server's name is shown.
                if (activity.groupInfo != null && (activity.editedName == null || activity.editedName.isEmpty()
                        || activity.editedName.equals(activity.groupName))) {
                    // For example, with groupName Team, an editedName of Team or an empty one
                    // takes the server's name, while a draft such as Team2 is kept.
                    activity.editedName = activity.groupInfo.name;
                }
                // The progress closes only after the member list and the views have been updated.
                activity.loadMembersList();
                activity.updateViewData();
                activity.dismissProgress();
            }
        });
    }
}
