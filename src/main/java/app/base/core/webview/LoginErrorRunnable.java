/*
 * Shows a failed Google sign-in in an alert titled with the app name.
 */
package app.base.core.webview;

import tv.ip.conectaai.R;
import tv.ip.my.activities.CustomRegistrationActivity;

/**
 * Shows why a Google sign-in was refused.
 */
public class LoginErrorRunnable implements Runnable {
    private final CustomRegistrationActivity activity;
    private final Exception error;

    public LoginErrorRunnable(CustomRegistrationActivity activity, Exception error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        // An exception may carry no message; in that case the generic login-failed text is shown.
        String message = error.getMessage();
        activity.showAlert(activity.getString(R.string.app_name),
                message != null ? message : activity.getString(R.string.dialog_login_failed));
    }
}
