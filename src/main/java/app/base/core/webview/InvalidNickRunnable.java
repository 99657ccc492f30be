/*
 * Reports an invalid nick in two places: the nick hint shows the invalid text in the error colour,
 * and an alert repeats that title with the longer explanatory message.
 */
package app.base.core.webview;

import tv.ip.conectaai.R;
import tv.ip.my.activities.CustomRegistrationActivity;

/**
 * Tells the registration screen that the server refused the nick as invalid.
 */
public class InvalidNickRunnable implements Runnable {
    private final CustomRegistrationActivity activity;

    public InvalidNickRunnable(CustomRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        CustomRegistrationActivity.showNickHint(activity, R.color.nick_hint_error, R.string.invalid_nick);
        activity.showAlert(activity.getString(R.string.invalid_nick), activity.getString(R.string.invalid_nick_message));
    }
}
