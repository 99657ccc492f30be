/*
 * Builds a plain-text ACTION_SEND intent holding the group's invite link and opens it through the
 * system chooser titled share_link. It reads the shared GroupInfo of the profile screen, so the
 * token InviteUserListener stored is the one shared.
 */
package app.client.core.ui;

import android.content.Intent;
import android.view.View;

import tv.ip.conectaai.R;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Share button of the invite: hands the invite link to the system's share chooser.
 */
public class ShareInviteListener implements View.OnClickListener {
    public final MyGroupProfileActivity.GroupListAdapter adapter;

    public ShareInviteListener(MyGroupProfileActivity.GroupListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        MyGroupProfileActivity activity = adapter.activity;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // Same link form as the one InviteUserListener shows: group_url followed by inviteLink().
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.group_url).concat(activity.groupInfo.inviteLink()));
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_link)));
    }
}
