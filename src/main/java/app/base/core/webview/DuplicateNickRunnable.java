/*
 * Handles a taken nick on the registration screen. The nick hint switches to the error colour with
 * the unavailable text, the nick spinner is hidden, and focus returns to the nick field so another
 * nick can be typed.
 */
package app.base.core.webview;

import android.view.View;

import tv.ip.conectaai.R;
import tv.ip.my.activities.CustomRegistrationActivity;

/**
 * Tells the registration screen that the server refused the nick as taken.
 */
public class DuplicateNickRunnable implements Runnable {
    private final CustomRegistrationActivity activity;

    public DuplicateNickRunnable(CustomRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        CustomRegistrationActivity.showNickHint(activity, R.color.nick_hint_error, R.string.nick_hint_unavailable);
        activity.nickProgressBar.setVisibility(View.GONE);
        activity.nickInput.requestFocus();
    }
}
