/*
 * Opens the avatar picker for a group still being created, previewing the avatar uploaded so far.
 */
package app.client.core.ui;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Upload button of a group being created: opens the avatar picker, with the image uploaded so far.
 */
public class AvatarUploadListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupListAdapter adapter;

    public AvatarUploadListener(MyGroupProfileActivity.GroupListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        MyGroupProfileActivity activity = adapter.activity;
        // path stays null until an avatar has been uploaded, so there is nothing to preview before
        // that.
        String path = activity.avatarId != null ? activity.appController.settings.getAvatarUrl(activity.avatarId) : null;
        MyGroupProfileActivity.showAvatarPicker(activity, path);
    }
}
