/*
 * Ties GroupSwitchListener to the followers key: it reads followersSwitch2 and writes the value
 * into groupInfo.followers.
 */
package app.client.core.ui;

import app.model.GroupInfo;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Followers switch of a broadcast: sends the choice and keeps it in the group once the server takes it.
 */
public class FollowersSwitchListener extends GroupSwitchListener {
    public FollowersSwitchListener(MyGroupProfileActivity.GroupListAdapter adapter, MyGroupProfileActivity.ViewHolder viewHolder) {
        super(adapter, viewHolder, "followers");
    }

    @Override
    protected boolean isChecked() {
        // Reads followersSwitch2, not the followersSwitch that BroadcastFollowersListener reads.
        return viewHolder.followersSwitch2.isChecked();
    }

    @Override
    protected void keep(GroupInfo groupInfo, boolean checked) {
        groupInfo.followers = checked;
    }
}
