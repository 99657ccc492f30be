/*
 * Extends CreatingNameWatcher for an existing group, toggling the menu's send action after storing
 * editedName.
 */
package app.client.core.ui;

import android.text.Editable;

import tv.ip.conectaai.R;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Name field of an existing group (owner or admin): keeps editedName and shows the send action
 * while the text is a new, non-empty name.
 */
public class GroupNameWatcher extends CreatingNameWatcher {
    public GroupNameWatcher(MyGroupProfileActivity.GroupListAdapter adapter) {
        super(adapter);
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        MyGroupProfileActivity activity = adapter.activity;
        String text = s.toString();
        if (activity.menu != null) {
            // For example, with groupName Team, typing Team or only spaces hides send and Teams
            // shows it; the comparison is untrimmed, so Team with a trailing space also shows it.
            activity.menu.findItem(R.id.btn_send).setVisible(!text.trim().isEmpty() && !text.equals(activity.groupName));
        }
    }
}
