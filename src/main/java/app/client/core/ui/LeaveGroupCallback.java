/*
 * Handles the server's reply to the owner leaving a group, choosing what to do by the reply's
 * notification type. A transfer of ownership chains a second request that removes the local user
 * through RemoveMemberCallback, which closes the screen itself. Any other type closes the screen
 * here. A group deletion first marks the group deleted and posts a local system message to the
 * listeners.
 */
package app.client.core.ui;

import java.util.Locale;

import org.json.JSONException;

import app.chat.ChatMessage;
import app.controller.AppController;
import app.data.ChatDatabase;
import app.util.ServerEvent;
import tv.ip.conectaai.R;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Reply of the owner's leave. After the ownership transfer the owner removes himself; after the
 * deletion of a group he was alone in, a local system message tells of it and the screen closes.
 */
public class LeaveGroupCallback extends GroupRequestCallback {
    public LeaveGroupCallback(MyGroupProfileActivity activity) {
        super(activity);
    }

    @Override
    public void onSuccess(Object response, final ServerEvent.NotificationType type) throws JSONException {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String self = activity.appController.getLocalChannel();
                // The progress stays up here because the removal request that follows is still
                // running; RemoveMemberCallback dismisses it.
                if (type == ServerEvent.NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY) {
                    activity.appController.client.removeMember(activity.groupId, self, new RemoveMemberCallback(activity));
                    return;
                }
                activity.dismissProgress();
                if (type == ServerEvent.NotificationType.NOTIFICATION_REMOVE_GROUP) {
                    ChatDatabase.instance.setGroupDeleted(activity.groupId, true);
                    ChatMessage message = new ChatMessage();
                    // Server time, so the message sorts among messages timestamped by the server.
                    message.timestamp = AppController.instance.getServerTime();
                    message.status = 1;
                    message.text = String.format(Locale.getDefault(), "%s %s %s", activity.getString(R.string.you),
                            activity.getString(R.string.removed), activity.getString(R.string.the_group));
                    message.type = 9;
                    message.isSystem = true;
                    message.groupId = activity.groupId;
                    message.sender = self;
                    // prepare is called after every field is set and before toEvent turns the
                    // message into the event the listeners get.
                    message.prepare();
                    activity.appController.notifyMessage(message.toEvent());
                }
                // Reached for the deletion and for every other type except the transfer.
                activity.finish();
            }
        });
    }
}
