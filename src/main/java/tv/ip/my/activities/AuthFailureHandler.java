/*
 * Adapts the AuthBase listener to the registration screen: a reported authentication failure is
 * shown as an alert on that activity, titled with the app name.
 */
package tv.ip.my.activities;

import android.content.Context;

import app.controller.AuthBase;

import tv.ip.conectaai.R;

public class AuthFailureHandler extends AuthBase {
    private final CustomRegistrationActivity activity;

    public AuthFailureHandler(CustomRegistrationActivity customRegistrationActivity, Context context) {
        super(context);
        this.activity = customRegistrationActivity;
    }

    @Override
    public void showAuthError() {
        this.activity.showAlert(
                this.activity.getString(R.string.app_name), "Falha na autentica\u00e7\u00e3o");
    }
}
