/*
 * Copies every edit of a new group's name field into activity.editedName; the before-change and
 * on-change hooks stay empty.
 */
package app.client.core.ui;

import android.text.Editable;
import android.text.TextWatcher;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Name field of a group being created: keeps editedName in step with the text.
 */
public class CreatingNameWatcher implements TextWatcher {
    public final MyGroupProfileActivity.GroupListAdapter adapter;

    public CreatingNameWatcher(MyGroupProfileActivity.GroupListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Stored untrimmed; BroadcastCreateListener trims the name when the create button is
        // pressed.
        adapter.activity.editedName = s.toString();
    }
}
