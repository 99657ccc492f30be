/*
 * Opens the member picker with request code 102 for a broadcast still being created, unlike the
 * 101 used by AddUserListener.
 */
package app.client.core.ui;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Member button of a broadcast being created: opens the member picker.
 */
public class BroadcastAddUserListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupListAdapter adapter;

    public BroadcastAddUserListener(MyGroupProfileActivity.GroupListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.activity.openMemberPicker(102);
    }
}
