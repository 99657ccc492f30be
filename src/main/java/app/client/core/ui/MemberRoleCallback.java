/*
 * Adds nothing to GroupRequestCallback, so the reply to an admin change is handled wholly by its
 * inherited methods.
 */
package app.client.core.ui;

import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Reply of making or dismissing an admin: the group is fetched again so the badges follow.
 */
public class MemberRoleCallback extends GroupRequestCallback {
    public MemberRoleCallback(MyGroupProfileActivity activity) {
        super(activity);
    }
}
