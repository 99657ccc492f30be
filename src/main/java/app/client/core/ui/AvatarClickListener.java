/*
 * Decides what a tap on a group's image does, based on the viewer's role in groupInfo.
 */
package app.client.core.ui;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Tap on a group's image: owner and admin get the avatar picker, other members see the image.
 */
public class AvatarClickListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupListAdapter adapter;

    public AvatarClickListener(MyGroupProfileActivity.GroupListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        MyGroupProfileActivity activity = adapter.activity;
        String path = activity.appController.settings.getGroupAvatarUrl(activity.groupId);
        // While groupInfo is not yet loaded, the user is treated as a plain member and only sees
        // the image.
        if (activity.groupInfo != null && (activity.groupInfo.owner || activity.groupInfo.admin)) {
            MyGroupProfileActivity.showAvatarPicker(activity, path);
        } else {
            // Calls the picker's item 2 directly, with no dialog, so a null path makes the tap do
            // nothing.
            new AvatarOptionListener(activity, path).onClick(null, 2);
        }
    }
}
