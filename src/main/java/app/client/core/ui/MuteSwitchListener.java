/*
 * Binds GroupSwitchListener to the mute switch: the switch's state goes out under the key "mute"
 * and, once accepted, lands in GroupInfo.muted, the same field saveGroup fills from the group's
 * "mute" value.
 */
package app.client.core.ui;

import app.model.GroupInfo;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Mute switch of a group: sends the choice and keeps it in the group once the server takes it.
 */
public class MuteSwitchListener extends GroupSwitchListener {
    public MuteSwitchListener(MyGroupProfileActivity.GroupListAdapter adapter, MyGroupProfileActivity.ViewHolder viewHolder) {
        super(adapter, viewHolder, "mute");
    }

    @Override
    protected boolean isChecked() {
        return viewHolder.muteSwitch.isChecked();
    }

    @Override
    protected void keep(GroupInfo groupInfo, boolean checked) {
        groupInfo.muted = checked;
    }
}
