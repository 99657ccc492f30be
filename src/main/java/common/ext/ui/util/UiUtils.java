package common.ext.ui.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.Locale;

import app.data.ChatDatabase;

/**
 * Text and data helpers shared by the list screens.
 */
public class UiUtils {

    /**
     * Colours every occurrence of query in text, ignoring case.
     */
    public static CharSequence highlight(String text, String query, int color) {
        if (text == null) return "";
        SpannableString result = new SpannableString(text);
        if (query == null || query.isEmpty()) return result;
        String lower = text.toLowerCase(Locale.ROOT);
        String q = query.toLowerCase(Locale.ROOT);
        for (int i = lower.indexOf(q); i >= 0; i = lower.indexOf(q, i + q.length()))
            result.setSpan(new ForegroundColorSpan(color), i, i + q.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Removes a conversation's messages and its row from the local cache.
     */
    public static void removeConversationData(Context context, String target) {
        ChatDatabase.instance.deleteConversation(target);
    }
}
