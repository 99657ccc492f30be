/*
 * Re-authenticates after an expired token. It replaces any progress with a request dialog that
 * times out after 60 seconds, then logs in again with the session's stored login and password.
 */
package app.base.core.webview;

import app.base.core.common.AppConstants;
import app.controller.UserProfile;

import tv.ip.my.activities.CustomRegistrationActivity;

/**
 * The access token expired: signs in again with the stored login and password; the reply reaches
 * the screen as onTermsAcceptedLogin, which renews the session.
 */
public class TokenExpiredRunnable implements Runnable {
    private final CustomRegistrationActivity activity;

    public TokenExpiredRunnable(CustomRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Read before the dialog opens; the stored credentials are sent again unchanged.
        UserProfile session = activity.appController.settings.session;
        activity.dismissProgress();
        AppConstants.show(activity.requestDialog = AppConstants.create(activity, activity,
                AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000), activity);
        activity.accountController.login(session.login, session.password);
    }
}
