/*
 * Opens the member picker with request code 101 from an existing group's add button.
 */
package app.client.core.ui;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Add button of an existing group: opens the member picker.
 */
public class AddUserListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupListAdapter adapter;

    public AddUserListener(MyGroupProfileActivity.GroupListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // This code differs from the 102 that BroadcastAddUserListener passes, so the two results
        // can be told apart.
        adapter.activity.openMemberPicker(101);
    }
}
