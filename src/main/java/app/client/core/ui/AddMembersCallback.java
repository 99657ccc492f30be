/*
 * Uses GroupRequestCallback unchanged: success closes the progress and fetches the group again,
 * and errors are shown.
 */
package app.client.core.ui;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Reply of the members patch on an existing group: the group is fetched again.
 */
public class AddMembersCallback extends GroupRequestCallback {
    public AddMembersCallback(MyGroupProfileActivity activity) {
        super(activity);
    }
}
