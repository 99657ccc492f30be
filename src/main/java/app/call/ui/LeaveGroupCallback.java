/*
 * Handles the reply to leaving a group. On success the group is flagged deleted in the local
 * ChatDatabase and the controller fetches the groups again. On failure the controller's shared
 * handleResponse deals with the response. Either way, the fragment's conversations reload on its
 * UI thread.
 */
package app.call.ui;

import org.json.JSONException;

import app.controller.ApiResponse;
import app.controller.AppController;
import app.controller.JsonResponseCallback;
import app.data.ChatDatabase;
import app.util.ServerEvent;

/**
 * Reply to the conversation list's request that takes the local user out of a group: the group is
 * marked gone here and the list reloads.
 */
public class LeaveGroupCallback extends JsonResponseCallback {
    public final ConversationListFragment fragment;
    public final String groupId;

    public LeaveGroupCallback(ConversationListFragment fragment, String groupId) {
        this.fragment = fragment;
        this.groupId = groupId;
    }

    @Override
    public void onSuccess(Object response, ServerEvent.NotificationType notificationType) throws JSONException {
        // Flagged before the reload, so the reload already sees the group as deleted.
        ChatDatabase.instance.setGroupDeleted(groupId, true);
        fragment.controller.fetchGroups();
        reload();
    }

    @Override
    public void onError(ApiResponse response, Object errors, ServerEvent.NotificationType notificationType) {
        AppController.instance.handleResponse(response, notificationType, null);
        reload();
    }

    public void reload() {
        // Skipped when the fragment is detached, since there is no activity to run on.
        if (fragment.getActivity() != null)
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.loadConversations();
                }
            });
    }
}
