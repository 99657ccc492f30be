/*
 * Opens an alert with the server_error string; it makes no request and changes no state.
 */
package app.base.core.webview;

import tv.ip.conectaai.R;
import tv.ip.my.activities.CustomRegistrationActivity;

/**
 * Shows the generic server error on the registration screen, for replies it could not read.
 */
public class ServerErrorRunnable implements Runnable {
    private final CustomRegistrationActivity activity;

    public ServerErrorRunnable(CustomRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showAlert("", activity.getString(R.string.server_error));
    }
}
