/*
 * Stores the followers switch state in the activity for a broadcast being created; nothing is sent
 * until creation.
 */
package app.client.core.ui;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Followers switch of a broadcast being created: sent with the creation.
 */
public class BroadcastFollowersListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupListAdapter adapter;
    public final MyGroupProfileActivity.ViewHolder viewHolder;

    public BroadcastFollowersListener(MyGroupProfileActivity.GroupListAdapter adapter, MyGroupProfileActivity.ViewHolder viewHolder) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        // A switch toggles before its click listener runs, so this reads the state after the tap.
        adapter.activity.followersEnabled = viewHolder.followersSwitch.isChecked();
    }
}
