/*
 * Starts the server side of a Google sign-in. It clears any progress shown, opens a request dialog
 * that times out after 60 seconds with the screen as its listener, then sends the account's email,
 * ID token and display name with the given user type through the screen's AccountController.
 */
package app.base.core.webview;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.base.core.common.AppConstants;

import tv.ip.my.activities.CustomRegistrationActivity;

/**
 * Sends a Google account, with the user type its mail domain gave, to the account server; the
 * reply reaches the screen as onTermsAcceptedWithUser.
 */
public class GoogleLoginRunnable implements Runnable {
    private final CustomRegistrationActivity activity;
    private final GoogleSignInAccount account;
    private final String userType;

    public GoogleLoginRunnable(CustomRegistrationActivity activity, GoogleSignInAccount account, String userType) {
        this.activity = activity;
        this.account = account;
        this.userType = userType;
    }

    @Override
    public void run() {
        activity.dismissProgress();
        // The dialog is kept in the screen's requestDialog field, where the screen can reach it
        // when the reply arrives.
        AppConstants.show(activity.requestDialog = AppConstants.create(activity, activity,
                AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000), activity);
        activity.accountController.googleLogin(account.getEmail(), account.getIdToken(), account.getDisplayName(), userType);
    }
}
