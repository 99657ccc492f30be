/*
 * Click handler for one privacy option's single-choice dialog. onClick maps the option to its
 * activity field, local cache key and server action name. It saves the choice locally, closes the
 * dialog and redraws the screen, and only then talks to the server, so the local state changes
 * even without a session. Choice 0 deletes the action's block entry. 1 or 2 posts an entry whose
 * friends flag is true only for 1.
 */
package app.shared.core.ui;

import android.content.DialogInterface;

import org.json.JSONException;
import org.json.JSONObject;

import app.controller.DeviceClient;
import app.controller.RequestSigner;
import app.data.ChatDatabase;
import app.util.ServerEvent;
import okhttp3.RequestBody;
import tv.ip.my.activities.MyPrivacySettingsActivity;
import tv.ip.my.activities.MyPrivacySettingsActivity.PrivacyOption;

/**
 * Takes the index picked in the privacy dialog (0 everyone, 1 friends only, 2 nobody) for one
 * option: stores it in the screen's field and its cache key, sends the option's block entry to the
 * server (none for everyone) and refreshes the screen.
 */
public class PrivacyChoiceListener implements DialogInterface.OnClickListener {

    public final MyPrivacySettingsActivity activity;
    public final PrivacyOption option;

    public PrivacyChoiceListener(MyPrivacySettingsActivity activity, PrivacyOption option) {
        this.activity = activity;
        this.option = option;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String key;
        String action;
        // Every option not listed in a case takes the default branch and is stored as the
        // group-add setting.
        switch (option) {
            case PRIVATE_CHAT:
                activity.privateChatOption = which;
                key = "privacy_private_chat_key";
                action = "text";
                break;
            case VIDEO_CALL:
                activity.videoCallOption = which;
                key = "privacy_video_call_key";
                action = "video";
                break;
            case AUDIO_CALL:
                activity.audioCallOption = which;
                key = "privacy_audio_call_key";
                action = "audio";
                break;
            case CHANNEL_INVITE:
                activity.channelInviteOption = which;
                key = "privacy_channel_invite_key";
                action = "share";
                break;
            default:
                activity.groupAddOption = which;
                key = "privacy_group_add_key";
                action = "group-add";
                break;
        }
        // which is stored as given, 0 to 2, under the option's key.
        ChatDatabase.instance.setInt(key, which);
        dialog.dismiss();
        activity.updatePrivacyViews();

        DeviceClient client = activity.appController.client;
        // Without a valid session the choice stays local and nothing is sent.
        if (!client.checkSession()) {
            return;
        }
        // Everyone means no block entry, so the action's existing entry is deleted. For example, 0
        // for VIDEO_CALL deletes /device/<deviceId>/block/video.
        if (which == 0) {
            client.delete(String.format("/device/%s/block/%s", client.deviceId, action),
                    ServerEvent.NotificationType.NOTIFICATION_GENERIC, null);
            return;
        }
        JSONObject entry = new JSONObject();
        try {
            entry.put("action", action);
            // 1 gives friends true (friends only); 2 gives false (nobody).
            entry.put("friends", which == 1);
        } catch (JSONException e) {
            // put with a String key and these values does not throw, so the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        client.post(String.format("/device/%s/block", client.deviceId),
                RequestBody.create(RequestSigner.jsonType(), entry.toString()),
                ServerEvent.NotificationType.NOTIFICATION_GENERIC, null);
    }
}
