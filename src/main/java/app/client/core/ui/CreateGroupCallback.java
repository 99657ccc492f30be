package app.client.core.ui;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Reply of adding picked members to an existing group: the group is fetched again.
 */
public class CreateGroupCallback extends GroupRequestCallback {
    public CreateGroupCallback(MyGroupProfileActivity activity) {
        super(activity);
    }
}
