/*
 * Opens the avatar picker for an existing group, previewing the image at the group's avatar URL.
 */
package app.client.core.ui;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Upload button of an existing group (owner or admin): opens the avatar picker for the group's image.
 */
public class GroupAvatarUploadListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupListAdapter adapter;

    public GroupAvatarUploadListener(MyGroupProfileActivity.GroupListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        MyGroupProfileActivity activity = adapter.activity;
        // Unlike AvatarUploadListener, the preview comes from groupId rather than from an uploaded
        // avatarId.
        MyGroupProfileActivity.showAvatarPicker(activity, activity.appController.settings.getGroupAvatarUrl(activity.groupId));
    }
}
