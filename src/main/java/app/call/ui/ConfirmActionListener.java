/*
 * Carries out a confirmed delete or clean of one conversation: it wipes the local data for the
 * target, tells the server, and then refreshes the list. It reads the fragment and the
 * conversation from the ConversationMenuItemListener that created it, so it runs only as that
 * listener's dialog Yes button.
 */
package app.call.ui;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import app.controller.DeviceClient;
import app.data.ChatDatabase;
import app.util.ServerEvent;
import common.ext.ui.util.UiUtils;

public class ConfirmActionListener implements DialogInterface.OnClickListener {

    public final ConversationMenuItemListener menuListener;

    public ConfirmActionListener(ConversationMenuItemListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Local data is removed before any server call, so it is gone even when no server request
        // is sent.
        UiUtils.removeConversationData(menuListener.fragment.getActivity(), menuListener.conversation.target);
        if (menuListener.conversation.isGroup) {
            ChatDatabase cacheStore = ChatDatabase.instance;
            String groupName = menuListener.conversation.target;
            // Member rows and the my_groups row are deleted under the database singleton's lock,
            // the same monitor the search filter holds while it queries contacts.
            synchronized (cacheStore) {
                cacheStore.deleteGroupMembers(groupName);
                SQLiteDatabase db = cacheStore.getWritableDatabase();
                db.delete("my_groups", "id=?", new String[]{groupName});
            }
        }
        ChatDatabase.instance.setChatting(menuListener.conversation.target, false);
        menuListener.fragment.controller.clearLiveState(menuListener.conversation.target);
        if (menuListener.conversation.isGroup)
            menuListener.fragment.controller.client.clearHistory(menuListener.conversation.target, null);
        else {
            DeviceClient client = menuListener.fragment.controller.client;
            String username = menuListener.conversation.target;

            String deviceId = client.deviceId;
            ServerEvent.NotificationType type = ServerEvent.NotificationType.NOTIFICATION_CONFIRM_MESSAGES;
            // With no device id or no token the request cannot be addressed, so the session
            // handler is told the session is missing.
            if (deviceId == null || client.token == null)
                client.sessionHandler.onSessionMissing();
            else {
                String topic = "/device/%s/message/";
                String resource = String.format(topic, deviceId);

                // Example: device id "d1" and user "Bob" give "/device/d1/message/?with=bob". An
                // empty or null name leaves the path with no query.
                if (username != null && !username.isEmpty())
                    resource = String.format("%s?with=%s", resource, username.toLowerCase());
                client.delete(resource, type, null);
            }
        }
        menuListener.fragment.controller.fetchGroups();
        menuListener.fragment.loadConversations();
        dialog.dismiss();
    }
}
