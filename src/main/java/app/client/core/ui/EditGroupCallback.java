/*
 * Applies a successful rename locally before the base class fetches the group again.
 */
package app.client.core.ui;

import tv.ip.conectaai.R;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Reply of the rename: the new name becomes the group's name, the send action hides again and the
 * group is fetched again.
 */
public class EditGroupCallback extends GroupRequestCallback {
    public EditGroupCallback(MyGroupProfileActivity activity) {
        super(activity);
    }

    @Override
    protected void onApplied() {
        // groupInfo may not be loaded yet; groupName is updated either way, so GroupNameWatcher
        // compares later edits against the new name.
        if (activity.groupInfo != null) {
            activity.groupInfo.name = activity.editedName;
        }
        activity.groupName = activity.editedName;
        if (activity.menu != null) {
            activity.menu.findItem(R.id.btn_send).setVisible(false);
        }
    }
}
