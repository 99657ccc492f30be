package common.ui.text.span;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.Locale;

/**
 * Colours every case-insensitive occurrence of a search query inside a text.
 */
public class TextHighlighter {

    public static CharSequence highlight(String text, String query, int color) {
        if (text == null || query == null || query.isEmpty()) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        String lowerText = text.toLowerCase(Locale.getDefault());
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        int start = lowerText.indexOf(lowerQuery);
        while (start >= 0 && start + lowerQuery.length() <= text.length()) {
            spannable.setSpan(new ForegroundColorSpan(color), start, start + lowerQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = lowerText.indexOf(lowerQuery, start + lowerQuery.length());
        }
        return spannable;
    }
}
