package common.ext.ui.util;

import android.content.Context;

import app.data.ChatDatabase;

/**
 * Data helpers shared by the list screens.
 */
public class UiUtils {

    /**
     * Removes a conversation's messages and its row from the local cache.
     */
    public static void removeConversationData(Context context, String target) {
        ChatDatabase.instance.deleteConversation(target);
    }
}
