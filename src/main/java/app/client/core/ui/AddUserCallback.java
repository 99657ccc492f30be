/*
 * Relies entirely on GroupRequestCallback, whose empty onApplied means success only closes the
 * progress and fetches the group again.
 */
package app.client.core.ui;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Reply of adding the members picked with the add button (AddUserListener) to an existing group:
 * the group is fetched again.
 */
public class AddUserCallback extends GroupRequestCallback {
    public AddUserCallback(MyGroupProfileActivity activity) {
        super(activity);
    }
}
