package app.client.core.ui;

import android.text.Editable;
import android.text.TextWatcher;

import tv.ip.conectaai.R;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Name field of an existing group (owner or admin): keeps editedName and shows the send action
 * while the text is a new, non-empty name.
 */
public class GroupNameWatcher implements TextWatcher {
    public final MyGroupProfileActivity.GroupListAdapter adapter;

    public GroupNameWatcher(MyGroupProfileActivity.GroupListAdapter adapter) {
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
        MyGroupProfileActivity activity = adapter.activity;
        String text = s.toString();
        activity.editedName = text;
        if (activity.menu != null) {
            activity.menu.findItem(R.id.btn_send).setVisible(!text.trim().isEmpty() && !text.equals(activity.groupName));
        }
    }
}
