/*
 * Handles the server's reply to a group update started from ConversationListFragment. It keeps
 * that fragment and the group it acted on. On an error it parses the errors as a JSON array. If an
 * entry says the group id was not found, it flags the group deleted in ChatDatabase and reloads
 * the conversation list on the UI thread. On success the notification type picks the follow-up.
 * One type makes the fragment leave the group. The other refetches the group and posts a local
 * system message about the removal.
 */
package app.call.ui;

import android.util.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.controller.ApiResponse;
import app.controller.AppController;
import app.controller.JsonResponseCallback;
import app.data.ChatDatabase;
import app.chat.ChatMessage;
import app.model.GroupInfo;
import app.util.ServerEvent.NotificationType;

public class GroupUpdateCallback extends JsonResponseCallback {
    public final ConversationListFragment parentFragment;
    public final GroupInfo groupData;

    public GroupUpdateCallback(ConversationListFragment parentFragment, GroupInfo groupItem) {
        super();

        this.parentFragment = parentFragment;
        this.groupData = groupItem;
    }

    @Override
    public void onError(ApiResponse response, Object errors, final NotificationType notificationType) {
        if (errors != null) {
            try {
                // The errors object is cast to String and parsed as a JSON array; a non-String
                // value or malformed JSON throws, and the outer catch only prints it, so nothing
                // is marked deleted.
                JSONArray parsedErrors = new JSONArray((String) errors);

                for (int i = 0; i < parsedErrors.length(); i++) {
                    JSONObject error = parsedErrors.getJSONObject(i);

                    // Both keys must exist and match exactly, e.g. {"field":"id","cause":"not
                    // found"}; an entry with another field or cause is skipped. Several matching
                    // entries each repeat the delete and reload.
                    if (error.has("field") && error.has("cause") && error.getString("cause").equals("not found") && error.getString("field").equals("id")) {
                        // The deleted flag is written before the reload is posted, so
                        // loadConversations() reads the updated state.
                        ChatDatabase.instance.setGroupDeleted(this.groupData.id, true);

                        try {
                            // getActivity() returns null once the fragment is detached; the
                            // resulting exception is caught below, after the database flag is
                            // already set.
                            this.parentFragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GroupUpdateCallback.this.parentFragment.loadConversations();
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onSuccess(Object response, NotificationType notificationType) throws JSONException {
        if (AppController.debugLogging) {
            Log.d("ConversationListFrag", "updateGroup: onSuccess: " + response.toString());
        }

        // Any other notification type leaves onSuccess with no effect beyond the debug log.
        if (notificationType == NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY) {
            this.parentFragment.leaveGroup(this.groupData.id, this.parentFragment.controller.getLocalChannel());
        } else if (notificationType == NotificationType.NOTIFICATION_REMOVE_GROUP) {
            this.parentFragment.controller.fetchGroupInfo(this.groupData.id, null);
            // The text joins three string resources with single spaces, formatted with the default
            // locale.
            String text = String.format(Locale.getDefault(), "%s %s %s", this.parentFragment.getString(tv.ip.conectaai.R.string.you), this.parentFragment.getString(tv.ip.conectaai.R.string.removed), this.parentFragment.getString(tv.ip.conectaai.R.string.the_group));
            ChatMessage changeDescMessage = new ChatMessage();
            changeDescMessage.timestamp = AppController.instance.getServerTime();
            changeDescMessage.status = 1;
            changeDescMessage.text = text;
            changeDescMessage.type = 9;
            changeDescMessage.isSystem = true;
            changeDescMessage.groupId = this.groupData.id;
            changeDescMessage.sender = this.parentFragment.controller.getLocalChannel();
            changeDescMessage.timestamp = AppController.instance.getServerTime();
            // prepare() runs after every field is filled in, and before toEvent() turns the
            // message into the event that is both sent to notifyMessage and handed to
            // fetchGroupInfo.
            changeDescMessage.prepare();
            this.parentFragment.controller.notifyMessage(changeDescMessage.toEvent());
            this.parentFragment.controller.fetchGroupInfo(this.groupData.id, changeDescMessage.toEvent());
        }
    }
}
